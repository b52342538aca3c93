package de.ixralio.checkin.jcheck.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.zxing.client.android.Intents;

import de.ixralio.checkin.jcheck.model.Guest;
import de.ixralio.checkin.jcheck.util.Settings;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

/**
 * Starts the app as Android does and walks its screens the way a user does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	protected Application app;
	protected Settings settings;

	@Before
	public void setUpApp() {
		app = RuntimeEnvironment.getApplication();
		settings = new Settings(app);
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
	}

	/** The launcher screen, from the manifest's launcher intent. */
	protected MobileCheckinActivity launch() {
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(MobileCheckinActivity.class.getName(), launch.getComponent().getClassName());
		return Robolectric.buildActivity(MobileCheckinActivity.class, launch).setup().get();
	}

	/** The screen of that class that the app started next, started the same way. */
	protected static <T extends Activity> T follow(Activity from, Class<T> screen) {
		Intent next;
		do {
			next = shadowOf(from).getNextStartedActivity();
		} while (next != null && !screen.getName().equals(next.getComponent().getClassName()));
		assertNotNull(screen.getName() + " started", next);
		return Robolectric.buildActivity(screen, next).setup().get();
	}

	/** Hands a scanned text back to the camera scanner that the screen opened last. */
	protected static void cameraScan(Activity screen, String text) {
		Intent scanner = shadowOf(screen).getNextStartedActivity();
		shadowOf(screen).receiveResult(scanner, Activity.RESULT_OK, new Intent().putExtra(Intents.Scan.RESULT, text));
		idle();
	}

	protected static Guest guest(int gid, String code, String first, String last, int gst) {
		Guest guest = new Guest();
		guest.setGid(gid);
		guest.setGbc(code);
		guest.setPfn(first);
		guest.setPln(last);
		guest.setGst(gst);
		guest.save();
		return guest;
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds, for work done on other threads. */
	protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
			idle();
		}
	}

	/** The text of the snackbar on screen, or null. */
	protected static String snackbarText(Activity screen) {
		idle();
		TextView text = find(screen.getWindow().getDecorView(), com.google.android.material.R.id.snackbar_text);
		return text != null ? text.getText().toString() : null;
	}

	private static TextView find(View view, int id) {
		if (view.getId() == id && view instanceof TextView) {
			return (TextView) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				TextView found = find(((ViewGroup) view).getChildAt(i), id);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
