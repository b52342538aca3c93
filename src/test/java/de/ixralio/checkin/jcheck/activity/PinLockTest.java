/*
 * Drives the PIN lock end to end: a PIN is set through the settings screen, the main screen goes
 * to the background for a chosen time on Robolectric's clock, and the test checks whether the lock
 * screen is started on return. enter types into the lock screen by view position, setPin runs the
 * enable flow once and leaves the settings screen open, and returnAfter drains started intents to
 * find the lock screen. The second test removes the PIN in debug mode and through the settings
 * reset.
 */
package de.ixralio.checkin.jcheck.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.github.omadahealth.lollipin.lib.managers.AppLock;

import de.ixralio.checkin.jcheck.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

// The lock reads the wall clock; instrumented, it reads Robolectric's clock.
@Config(instrumentedPackages = "com.github.omadahealth.lollipin")
public class PinLockTest extends AppTestBase {

	/** Types a PIN into the lock screen and confirms it; returns what the screen says then. */
	private static String enter(PinCodeActivity lock, String pin) {
		// Child 0 of the content view is taken as the lock layout, and children 1, 2 and 3 as
		// message, PIN field and OK button, the order in which AppLockActivity adds them; another
		// order breaks every call.
		ViewGroup layout = (ViewGroup) ((ViewGroup) lock.findViewById(android.R.id.content)).getChildAt(0);
		((EditText) layout.getChildAt(2)).setText(pin);
		// The click handler clears the field and rewrites the message before it returns, so the
		// text read next already answers this PIN.
		layout.getChildAt(3).performClick();
		return ((TextView) layout.getChildAt(1)).getText().toString();
	}

	private SettingsActivity setPin(MobileCheckinActivity checkin) {
		shadowOf(checkin).clickMenuItem(R.id.menuSettings);
		SettingsActivity screen = follow(checkin, SettingsActivity.class);
		screen.findViewById(R.id.enablePincode).performClick();
		// Peeking leaves the intent queued, so the follow call can still reach the lock screen,
		// and the same intent is later handed to receiveResult.
		Intent request = shadowOf(screen).peekNextStartedActivity();
		// The default of -1 makes a missing extra fail here instead of matching ENABLE_PINLOCK
		// (0).
		assertEquals(AppLock.ENABLE_PINLOCK, request.getIntExtra("type", -1));
		PinCodeActivity lock = follow(screen, PinCodeActivity.class);
		enter(lock, "1234");
		// A second entry that differs from the first resets the flow, so 1234 must then be entered
		// twice more.
		assertEquals("The PINs do not match. Enter a new PIN", enter(lock, "9999"));
		enter(lock, "1234");
		enter(lock, "1234");
		assertTrue(lock.isFinishing());
		// The settings screen learns the outcome only through this result, which the test delivers
		// itself.
		shadowOf(screen).receiveResult(request, Activity.RESULT_OK, null);
		return screen;
	}

	/** The screen leaves the foreground for the given time and comes back; the lock screen shown, or null. */
	private static PinCodeActivity returnAfter(ActivityController<MobileCheckinActivity> controller, Duration away) {
		controller.pause().stop();
		// Works because the lollipin package is instrumented: its System.currentTimeMillis then
		// reads this advanced clock, both in onPause and in shouldLock.
		ShadowSystemClock.advanceBy(away);
		controller.restart().resume();
		Intent next;
		// Every intent started since is drained; the first lock screen found is returned and other
		// started screens are dropped.
		while ((next = shadowOf(controller.get()).getNextStartedActivity()) != null) {
			if (next.getComponent().getClassName().equals(PinCodeActivity.class.getName())) {
				return Robolectric.buildActivity(PinCodeActivity.class, next).setup().get();
			}
		}
		// Null when no lock screen was started, as when no PIN is stored or the time away is not
		// above the timeout.
		return null;
	}

	@Test
	public void pinIsAskedAfterTwoMinutesInTheBackground() {
		ActivityController<MobileCheckinActivity> controller = Robolectric.buildActivity(MobileCheckinActivity.class,
				app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
		SettingsActivity settingsScreen = setPin(controller.get());
		assertTrue(settings.getEnablePinCode());
		// Outside debug mode the switch is disabled once a PIN is set.
		assertFalse(settingsScreen.findViewById(R.id.enablePincode).isEnabled());

		// Away 90 s, now minus last active is 90000 ms, not above the timeout, so no lock; 3
		// minutes, 180000 ms, is above it.
		assertNull(returnAfter(controller, Duration.ofSeconds(90)));
		PinCodeActivity lock = returnAfter(controller, Duration.ofMinutes(3));
		assertEquals("Wrong PIN", enter(lock, "0000"));
		assertFalse(lock.isFinishing());
		enter(lock, "1234");
		// The right PIN finishes the lock screen and stores a new last-active time.
		assertTrue(lock.isFinishing());
	}

	@Test
	public void pinIsRemovedInDebugModeAndByReset() {
		ActivityController<MobileCheckinActivity> controller = Robolectric.buildActivity(MobileCheckinActivity.class,
				app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
		setPin(controller.get());
		settings.setDebug(true);
		// Built after the debug flag is set; in debug mode the switch stays usable with a PIN set.
		SettingsActivity screen = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		assertTrue(screen.findViewById(R.id.enablePincode).isEnabled());
		// Backing out of the lock screen changes nothing, whether removing or setting the PIN.
		screen.findViewById(R.id.enablePincode).performClick();
		shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
		assertTrue(settings.getEnablePinCode());
		screen.findViewById(R.id.enablePincode).performClick();
		Intent request = shadowOf(screen).peekNextStartedActivity();
		PinCodeActivity lock = follow(screen, PinCodeActivity.class);
		assertEquals("Wrong PIN", enter(lock, "4321"));
		enter(lock, "1234");
		shadowOf(screen).receiveResult(request, Activity.RESULT_OK, null);
		// RESULT_OK after the right PIN turns the setting off and the PIN is removed.
		assertFalse(settings.getEnablePinCode());
		// With no PIN stored, shouldLock is false however long the app was away.
		assertNull(returnAfter(controller, Duration.ofMinutes(3)));
		screen.findViewById(R.id.enablePincode).performClick();
		// With no PIN, the click starts setting one; cancelling keeps the setting off.
		shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
		assertFalse(settings.getEnablePinCode());

		setPin(controller.get());
		// Reset runs on the earlier settings screen once its dialog is confirmed, and must also
		// drop the PIN just set.
		shadowOf(screen).clickMenuItem(R.id.menuReset);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(settings.getEnablePinCode());
		assertNull(returnAfter(controller, Duration.ofMinutes(3)));
	}
}
