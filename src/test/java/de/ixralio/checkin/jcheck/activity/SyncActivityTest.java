/*
 * Runs the sync screen against a SyncServer on localhost that serves and rewrites a copy of an
 * event JSON file, so each test starts from the same server data and can read back what the app
 * sent. Tests cover the first sync, upload of offline changes, refused input and server errors,
 * sharing the setup as a QR code and filling it from camera, Zebra and Urovo scans, and the reset.
 * sync fills URL, proxy id and token, clicks and waits until the button is enabled again.
 */
package de.ixralio.checkin.jcheck.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.symbol.emdk.barcode.ScanDataCollection;
import com.symbol.emdk.barcode.Scanner;
import com.symbol.emdk.barcode.ScannerResults;

import de.ixralio.checkin.jcheck.R;
import de.ixralio.checkin.jcheck.model.ChangeLog;
import de.ixralio.checkin.jcheck.model.Code;
import de.ixralio.checkin.jcheck.model.Guest;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import syncserver.SyncServer;

/**
 * Native graphics give the QR bitmap real pixels for the ZXing decoder to read.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SyncActivityTest extends AppTestBase {

	/**
	 * 32 hex characters, a form the screen accepts; the server accepts this token too.
	 */
	private static final String TOKEN = "0123456789abcdef0123456789abcdef";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private Path data;
	private SyncServer server;

	@Before
	public void startServer() throws Exception {
		// A fresh copy per test, so the server's writes in one test never reach the next.
		data = folder.newFile("event.json").toPath();
		Files.copy(Paths.get("stubs/sync-server/event.json"), data, StandardCopyOption.REPLACE_EXISTING);
		// Port 0 lets the system pick a free port; getPort returns the one in use.
		server = new SyncServer(data, 0);
		server.start();
		settings.setOpenBarcodescanner(false);
	}

	@After
	public void stopServer() {
		server.stop();
	}

	private JsonObject serverData() throws Exception {
		return JsonParser.parseString(new String(Files.readAllBytes(data), StandardCharsets.UTF_8)).getAsJsonObject();
	}

	private SyncActivity openSync(MobileCheckinActivity checkin) {
		shadowOf(checkin).clickMenuItem(R.id.menuSync);
		return follow(checkin, SyncActivity.class);
	}

	private void sync(SyncActivity screen, String token) throws Exception {
		screen.url.setText("http://127.0.0.1:" + server.getPort() + "/event/exchange/sync");
		screen.proxyId.setText("12");
		screen.token.setText(token);
		screen.sync.performClick();
		// The button is disabled while the request runs, so its re-enabling marks the end of the
		// sync.
		waitFor(() -> screen.sync.isEnabled());
	}

	@Test
	public void firstSyncStoresEventGuestsAndCodes() throws Exception {
		SyncActivity screen = openSync(launch());
		sync(screen, TOKEN);

		assertEquals("Summer Reception", settings.getEventTitle());
		assertEquals(7, settings.getEventId());
		assertTrue(settings.isConfigured());
		// only the guests of the contingent set (ACME by default), and all free codes
		assertEquals(3, Guest.count(Guest.class));
		assertEquals(3, Code.count(Code.class));
		// The sync also publishes the two shortcuts and, on a first sync, closes the screen and
		// starts the main screen.
		assertEquals(2, app.getSystemService(ShortcutManager.class).getDynamicShortcuts().size());
		assertTrue(screen.isFinishing());
		follow(screen, MobileCheckinActivity.class);
	}

	@Test
	public void offlineChangesReachServer() throws Exception {
		MobileCheckinActivity checkin = launch();
		sync(openSync(checkin), TOKEN);

		checkin.scanCode("SR-1");
		shadowOf(checkin).clickMenuItem(R.id.menuAdd);
		AddGuestActivity add = follow(checkin, AddGuestActivity.class);
		((android.widget.EditText) add.findViewById(R.id.lastname)).setText("Kurz");
		add.findViewById(R.id.save).performClick();
		// Checking in SR-1 logs a gst row; adding Kurz logs the two rows with other keys counted
		// here.
		assertEquals(2, ChangeLog.count(ChangeLog.class, "key != 'gst'", null));

		sync(openSync(checkin), TOKEN);
		JsonObject guest1 = serverData().getAsJsonArray("guests").get(0).getAsJsonObject();
		assertEquals(1, guest1.get("gst").getAsInt());
		// The added guest is read at index 6 of the server's list, with the code SR-50 it took
		// offline.
		JsonObject added = serverData().getAsJsonArray("guests").get(6).getAsJsonObject();
		assertEquals("Kurz", added.get("pln").getAsString());
		assertEquals("SR-50", added.get("gbc").getAsString());
		// Of three free codes, SR-50 is used, leaving 2; the change log is emptied and 3 synced
		// guests plus Kurz make 4.
		assertEquals(2, serverData().getAsJsonArray("free_codes").size());
		assertEquals(0, ChangeLog.count(ChangeLog.class));
		assertEquals(4, Guest.count(Guest.class));
	}

	@Test
	public void invalidSetupIsRefusedAndServerAnswersShown() throws Exception {
		SyncActivity screen = openSync(launch());
		String before = new String(Files.readAllBytes(data), StandardCharsets.UTF_8);

		screen.url.setText("no url");
		screen.sync.performClick();
		assertEquals("Invalid URL", screen.url.getError().toString());
		screen.url.setText("http://127.0.0.1:" + server.getPort() + "/");
		screen.proxyId.setText("twelve");
		screen.sync.performClick();
		assertEquals("Invalid proxy id", screen.proxyId.getError().toString());
		screen.proxyId.setText("12");
		screen.token.setText("short");
		screen.sync.performClick();
		assertEquals("Invalid token", screen.token.getError().toString());
		// Each bad field is caught before sending: the server file stays unchanged.
		assertEquals(before, new String(Files.readAllBytes(data), StandardCharsets.UTF_8));

		// 32 characters pass the local check, but the server refuses this token; its answer shows
		// in a snackbar and nothing is configured.
		sync(screen, "ffffffffffffffffffffffffffffffff");
		assertEquals("Invalid token", snackbarText(screen));
		assertFalse(settings.isConfigured());

		server.stop();
		// With the server stopped the request cannot connect.
		sync(screen, TOKEN);
		assertEquals("Connection error", snackbarText(screen));
	}

	@Test
	public void setupIsSharedAsQrCodeAndFilledFromScans() throws Exception {
		settings.setConfigured(true);
		settings.setUrl("http://127.0.0.1:9/");
		settings.setProxyId("12");
		settings.setToken(TOKEN);
		SyncActivity screen = openSync(launch());

		shadowOf(screen).clickMenuItem(R.id.menuQRCode);
		assertEquals(View.VISIBLE, screen.qrcode.getVisibility());
		Bitmap qr = ((BitmapDrawable) screen.qrcode.getDrawable()).getBitmap();
		int[] pixels = new int[qr.getWidth() * qr.getHeight()];
		qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
		// The shown bitmap is decoded back to its JSON: u is the URL, t the token, c the
		// contingent, ACME here.
		String shared = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
				new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)))).getText();
		JsonObject setup = JsonParser.parseString(shared).getAsJsonObject();
		assertEquals("http://127.0.0.1:9/", setup.get("u").getAsString());
		assertEquals(TOKEN, setup.get("t").getAsString());
		assertEquals("ACME", setup.get("c").getAsString());

		shadowOf(screen).clickMenuItem(R.id.menuScan);
		// A complete setup code fills URL, proxy id, token and contingent.
		cameraScan(screen, "{\"u\":\"http://a.example/\",\"p\":\"3\",\"t\":\"" + TOKEN + "\",\"c\":\"PRESS\"}");
		assertEquals("http://a.example/", screen.url.getText().toString());
		assertEquals("PRESS", screen.contingent.getText().toString());

		shadowOf(screen).clickMenuItem(R.id.menuScan);
		cameraScan(screen, "{\"u\":\"http://b.example/\"}");
		assertEquals("Invalid configuration code", snackbarText(screen));

		shadowOf(screen).clickMenuItem(R.id.menuScan);
		cameraScan(screen, "SR-1");
		// A scan that is not JSON is refused and leaves the URL field holding the value from the
		// code before it.
		assertEquals("http://b.example/", screen.url.getText().toString());
		assertEquals("Invalid configuration code", snackbarText(screen));
	}

	@Test
	public void hardwareScannersFillSetup() throws Exception {
		// As Zebra, the screen uses the EMDK Scanner; its first data listener is reached through
		// private fields and fed one successful scan.
		ShadowBuild.setManufacturer("Zebra Technologies");
		SyncActivity zebra = openSync(launch());
		idle();
		Scanner scanner = ReflectionHelpers.getField(zebra, "scanner");
		List<Scanner.DataListener> listeners = ReflectionHelpers.getField(scanner, "dataListeners");
		listeners.get(0).onData(new ScanDataCollection(ScannerResults.SUCCESS, new ArrayList<>(Collections.singletonList(
				new ScanDataCollection.ScanData("{\"u\":\"http://z.example/\",\"p\":\"4\",\"t\":\"" + TOKEN + "\"}")))));
		idle();
		assertEquals("4", zebra.proxyId.getText().toString());

		ShadowBuild.setManufacturer("Urovo");
		SyncActivity urovo = openSync(launch());
		byte[] code = ("{\"u\":\"http://u.example/\",\"p\":\"5\",\"t\":\"" + TOKEN + "\"}").getBytes();
		// Urovo scans arrive as a broadcast of the default decode action carrying the code bytes
		// and their length.
		urovo.sendBroadcast(new Intent("android.intent.ACTION_DECODE_DATA").setPackage(app.getPackageName())
				.putExtra("barcode", code).putExtra("length", code.length));
		idle();
		assertEquals("5", urovo.proxyId.getText().toString());
		urovo.onPause();
	}

	@Test
	public void resetWipesGuestsCodesChangelogAndEvent() throws Exception {
		MobileCheckinActivity checkin = launch();
		SyncActivity screen = openSync(checkin);
		sync(screen, TOKEN);
		checkin.scanCode("SR-1");
		screen = openSync(checkin);

		shadowOf(screen).clickMenuItem(R.id.menuReset);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// Counts are never negative, so a zero sum means guests, codes and change log are all
		// empty.
		assertEquals(0, Guest.count(Guest.class) + Code.count(Code.class) + ChangeLog.count(ChangeLog.class));
		assertEquals("", settings.getEventTitle());
		assertFalse(settings.isConfigured());
	}
}
