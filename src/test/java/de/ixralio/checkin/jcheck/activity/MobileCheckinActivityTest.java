package de.ixralio.checkin.jcheck.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;

import com.github.omadahealth.lollipin.lib.managers.LockManager;
import com.symbol.emdk.barcode.ScanDataCollection;
import com.symbol.emdk.barcode.Scanner;
import com.symbol.emdk.barcode.ScannerResults;

import de.ixralio.checkin.jcheck.R;
import de.ixralio.checkin.jcheck.model.ChangeLog;
import de.ixralio.checkin.jcheck.model.Guest;
import de.ixralio.checkin.jcheck.util.Config;
import de.ixralio.checkin.jcheck.util.DatabaseHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MobileCheckinActivityTest extends AppTestBase {

	private static String text(MobileCheckinActivity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private static List<ChangeLog> changes() {
		return ChangeLog.listAll(ChangeLog.class);
	}

	@Test
	public void startShowsFrontPageAndOpensScanner() {
		settings.setEventTitle("Summer Reception");
		guest(1, "SR-1", "Anna", "Berger", 0);

		MobileCheckinActivity screen = launch();

		assertEquals(View.VISIBLE, screen.findViewById(R.id.front_page).getVisibility());
		assertEquals("Summer Reception", screen.getSupportActionBar().getSubtitle());
		assertEquals(1, Guest.count(Guest.class));
		assertNotNull(LockManager.getInstance().getAppLock());
		Intent scanner = shadowOf(screen).getNextStartedActivity();
		assertEquals(CustomScannerActivity.class.getName(), scanner.getComponent().getClassName());
	}

	@Test
	public void scannedCodeChecksGuestIn() {
		guest(1, "SR-1", "Anna", "Berger", 0);
		guest(2, "SR-2", "Carl", "Dorn", 0);
		MobileCheckinActivity screen = launch();

		cameraScan(screen, "SR-1");
		assertEquals(1, Guest.getGuestByCode("SR-1").getGst());
		assertEquals("Anna Berger", text(screen, R.id.name));
		assertEquals("Anna Berger checked in", ShadowToast.getTextOfLatestToast());
		assertEquals(1, changes().size());

		// the app prefix is stripped
		shadowOf(screen).clickMenuItem(R.id.menuScan);
		cameraScan(screen, "APP-SR-2");
		assertEquals(1, Guest.getGuestByCode("SR-2").getGst());
	}

	@Test
	public void scanReportsUnknownAndPresentGuestsAndHonoursCheckinOnScan() {
		guest(1, "SR-1", "Anna", "Berger", 1);
		guest(2, "SR-2", "Carl", "Dorn", 0);
		settings.setCheckinOnScan(false);
		MobileCheckinActivity screen = launch();

		screen.scanCode("XX-9");
		assertEquals("Unknown code: XX-9", ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.front_page).getVisibility());

		screen.scanCode("SR-1");
		assertEquals("Anna Berger is already present", ShadowToast.getTextOfLatestToast());

		screen.scanCode("SR-2");
		assertEquals(0, Guest.getGuestByCode("SR-2").getGst());
		assertTrue(screen.findViewById(R.id.checkin).isEnabled());
		assertTrue(changes().isEmpty());
	}

	@Test
	public void nfcTagIdIsReadAsHexInTheSetByteOrder() {
		guest(1, "01020A", "Anna", "Berger", 0);
		guest(2, "0B0201", "Carl", "Dorn", 0);
		settings.setReverseIso15693(true);
		MobileCheckinActivity screen = launch();

		// ISO 14443 (NfcA) as read; ISO 15693 (NfcV) reversed by its own setting
		screen.onNewIntent(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG,
				Tag.createMockTag(new byte[]{0x01, 0x02, 0x0A}, new int[]{1}, new Bundle[]{new Bundle()}, 0)));
		assertEquals(1, Guest.getGuestByCode("01020A").getGst());
		screen.onNewIntent(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG,
				Tag.createMockTag(new byte[]{0x01, 0x02, 0x0B}, new int[]{5}, new Bundle[]{new Bundle()}, 0)));
		assertEquals(1, Guest.getGuestByCode("0B0201").getGst());
	}

	@Test
	public void searchPickOpensGuest() {
		guest(1, "SR-1", "Anna", "Berger", 0);
		guest(2, "SR-2", "Carl", "Dorn", 0);
		MobileCheckinActivity screen = launch();
		idle();

		SearchView search = (SearchView) shadowOf(screen).getOptionsMenu().findItem(R.id.menuSearch).getActionView();
		search.setQuery("Ber", false);
		assertEquals(1, search.getSuggestionsAdapter().getCount());
		View row = search.getSuggestionsAdapter().getView(0, null, new FrameLayout(screen));
		assertEquals("Anna Berger", ((TextView) row.findViewById(R.id.name)).getText().toString());

		ReflectionHelpers.callInstanceMethod(search, "onItemClicked", ClassParameter.from(int.class, 0),
				ClassParameter.from(int.class, KeyEvent.KEYCODE_UNKNOWN), ClassParameter.from(String.class, null));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.guest_panel).getVisibility());
		assertEquals("Anna Berger", text(screen, R.id.name));
	}

	@Test
	public void guestFromListIsCheckedInByHandAndPageResets() {
		Guest anna = guest(1, "SR-1", "Anna", "Berger", 0);
		Guest escort = guest(4, "SR-4", "Greta", "Falk", 0);
		escort.setGpi(1);
		escort.save();
		MobileCheckinActivity screen = Robolectric.buildActivity(MobileCheckinActivity.class,
				new Intent(app, MobileCheckinActivity.class).putExtra(Guest.EXTRA_GUEST, anna)).setup().get();

		assertEquals("1 escorts", text(screen, R.id.escorts));
		screen.findViewById(R.id.checkin).performClick();
		assertEquals(1, Guest.getGuestByCode("SR-1").getGst());
		assertEquals(1, changes().size());
		assertFalse(screen.findViewById(R.id.checkin).isEnabled());

		screen.findViewById(R.id.escorts).performClick();
		Intent escorts = shadowOf(screen).getNextStartedActivity();
		assertEquals(GuestListActivity.class.getName(), escorts.getComponent().getClassName());
		assertEquals(1, escorts.getIntExtra(GuestListActivity.PARENT_ID, 0));

		ShadowLooper.idleMainLooper(Config.RESET_TIMEOUT, java.util.concurrent.TimeUnit.MILLISECONDS);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.front_page).getVisibility());

		screen.scanCode("SR-4");
		assertEquals("Escort of Anna Berger", text(screen, R.id.parent_name));
	}

	@Test
	public void feedbackFollowsSettings() {
		guest(1, "SR-1", "Anna", "Berger", 0);
		settings.setToast(false);
		MobileCheckinActivity screen = launch();

		screen.scanCode("SR-1");
		assertNull(ShadowToast.getLatestToast());
		assertEquals("Anna Berger checked in", snackbarText(screen));
		View bar = (View) screen.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_text).getParent().getParent();
		assertEquals(app.getColor(R.color.result_ok), ((ColorDrawable) bar.getBackground()).getColor());
		assertEquals(100, shadowOf(app.getSystemService(Vibrator.class)).getMilliseconds());
	}

	@Test
	public void hardwareScannersCheckGuestsIn() {
		guest(1, "SR-1", "Anna", "Berger", 0);
		guest(2, "SR-2", "Carl", "Dorn", 0);
		ShadowBuild.setManufacturer("Zebra Technologies");
		MobileCheckinActivity screen = launch();
		idle();

		assertEquals("Waiting for trigger press", text(screen, R.id.scan_status));
		Scanner scanner = ReflectionHelpers.getField(screen, "scanner");
		List<Scanner.DataListener> listeners = ReflectionHelpers.getField(scanner, "dataListeners");
		listeners.get(0).onData(new ScanDataCollection(ScannerResults.SUCCESS,
				new ArrayList<>(Collections.singletonList(new ScanDataCollection.ScanData("SR-1")))));
		idle();
		assertEquals(1, Guest.getGuestByCode("SR-1").getGst());

		ShadowBuild.setManufacturer("Urovo");
		MobileCheckinActivity urovo = launch();
		idle();
		byte[] code = "SR-2".getBytes();
		urovo.sendBroadcast(new Intent("android.intent.ACTION_DECODE_DATA").setPackage(app.getPackageName())
				.putExtra("barcode", code).putExtra("length", code.length));
		idle();
		assertEquals(1, Guest.getGuestByCode("SR-2").getGst());
	}

	@Test
	public void exportThenImportRestoresDatabase() {
		guest(1, "SR-1", "Anna", "Berger", 0);
		MobileCheckinActivity screen = launch();

		shadowOf(screen).clickMenuItem(R.id.menuExport);
		assertEquals("Database exported", snackbarText(screen));
		assertTrue(DatabaseHelper.databaseBackupExists());

		guest(2, "SR-2", "Carl", "Dorn", 0);
		shadowOf(screen).clickMenuItem(R.id.menuImport);
		assertEquals("Database imported", snackbarText(screen));
		assertEquals(1, Guest.count(Guest.class));
	}

	@Test
	public void importWithoutBackupTakesPickedFile() {
		guest(1, "SR-1", "Anna", "Berger", 0);
		MobileCheckinActivity screen = launch();
		shadowOf(screen).clickMenuItem(R.id.menuExport);
		File picked = new File(app.getCacheDir(), "picked.db");
		assertTrue(DatabaseHelper.getBackupFile().renameTo(picked));
		guest(2, "SR-2", "Carl", "Dorn", 0);
		shadowOf(screen).clickMenuItem(R.id.menuImport);
		Intent picker = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
		shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		assertEquals("Database imported", snackbarText(screen));
		assertEquals(1, Guest.count(Guest.class));
	}

	@Test
	public void aboutShowsVersion() {
		MobileCheckinActivity screen = launch();
		shadowOf(screen).clickMenuItem(R.id.menuAbout);
		AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Version 2025-06-12 (2)", shadowOf(about).getMessage().toString());
	}

	@Test
	public void debugModeOpensRandomGuest() {
		guest(1, "SR-1", "Anna", "Berger", 0);
		settings.setDebug(true);
		MobileCheckinActivity screen = launch();
		idle();

		assertTrue(shadowOf(screen).getOptionsMenu().findItem(R.id.menuDebugGuest).isVisible());
		shadowOf(screen).clickMenuItem(R.id.menuDebugGuest);
		assertEquals("Anna Berger", text(screen, R.id.name));
	}
}
