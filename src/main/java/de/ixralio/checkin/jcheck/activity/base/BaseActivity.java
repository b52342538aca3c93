/*
 * Shared base for the app's PIN-locked screens: reloads settings on each resume to apply the
 * keep-screen-on choice, shows snackbars and a version dialog, builds HTTP clients, and routes
 * barcodes from three sources into the subclass hook scanCode. The camera path runs through
 * callBarcodeScanner, a permission request when needed, and the ScanContract launcher. On Zebra
 * devices initScanners opens EMDK asynchronously, and its callback creates the barcode manager and
 * scanner and re-arms reads whenever the scanner goes idle. On Urovo devices it opens the scanner
 * and registers a broadcast receiver. Subclasses pair initScanners in onResume with
 * releaseScanners in onPause.
 */
package de.ixralio.checkin.jcheck.activity.base;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.device.ScanManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.activity.result.ActivityResultLauncher;
import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.github.omadahealth.lollipin.lib.PinCompatActivity;
import com.google.android.material.snackbar.Snackbar;
import com.journeyapps.barcodescanner.CaptureActivity;
import com.journeyapps.barcodescanner.ScanContract;
import com.journeyapps.barcodescanner.ScanOptions;
import com.symbol.emdk.EMDKManager;
import com.symbol.emdk.EMDKResults;
import com.symbol.emdk.barcode.BarcodeManager;
import com.symbol.emdk.barcode.ScanDataCollection;
import com.symbol.emdk.barcode.Scanner;
import com.symbol.emdk.barcode.ScannerConfig;
import com.symbol.emdk.barcode.ScannerException;
import com.symbol.emdk.barcode.ScannerResults;
import com.symbol.emdk.barcode.StatusData;

import de.ixralio.checkin.jcheck.R;
import de.ixralio.checkin.jcheck.activity.CustomScannerActivity;
import de.ixralio.checkin.jcheck.util.Config;
import de.ixralio.checkin.jcheck.util.DeviceHelper;
import de.ixralio.checkin.jcheck.util.Settings;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

public abstract class BaseActivity extends PinCompatActivity {

	/**
	 * Set from onCreate onward and rebuilt on every resume, so values changed on another screen
	 * apply when this one returns.
	 */
	protected Settings settings;

	/**
	 * Urovo scanner handle and its decode receiver; both stay null on other devices, which is why
	 * registerReceiver checks scanManager before touching either.
	 */
	private ScanManager scanManager;
	private BroadcastReceiver mReceiver;
	/**
	 * Zebra EMDK objects, filled in asynchronously by the EMDK open callback and cleared again on
	 * release or on an unexpected close.
	 */
	private EMDKManager emdkManager = null;
	private BarcodeManager barcodeManager = null;
	private Scanner scanner = null;
	/**
	 * Registered in a field initializer so registration happens during construction, before the
	 * activity starts, as registerForActivityResult requires; a null result means the scan was
	 * cancelled and is ignored.
	 */
	private final ActivityResultLauncher<ScanOptions> barcodeLauncher = registerForActivityResult(new ScanContract(),
			result -> {
				if (result.getContents() != null) {
					scanCode(result.getContents());
				}
			});

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		settings = new Settings(getApplicationContext());
	}

	@Override
	protected void onResume() {
		super.onResume();
		settings = new Settings(getApplicationContext());
		if (settings.getKeepOn()) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} else {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}

	/**
	 * Prefers the first child of the content frame so the snackbar anchors inside the layout;
	 * falls back to the decor view's root when no layout has been set yet.
	 */
	private View getRootView() {
		ViewGroup contentViewGroup = this.findViewById(android.R.id.content);
		View rootView = null;

		if (contentViewGroup != null) {
			rootView = contentViewGroup.getChildAt(0);
		}

		if (rootView == null) {
			rootView = getWindow().getDecorView().getRootView();
		}

		return rootView;
	}

	/**
	 * backgroundColor is a color resource id, not a color value; it is resolved through
	 * ContextCompat.getColor in the two-argument String overload.
	 */
	protected void showSnackbar(int message, int backgroundColor) {
		this.showSnackbar(this.getString(message), backgroundColor);
	}

	protected void showSnackbar(int message) {
		this.showSnackbar(this.getString(message), R.color.colorPrimary);
	}

	protected void showSnackbar(String message) {
		this.showSnackbar(message, R.color.colorPrimary);
	}

	protected void showSnackbar(String message, int backgroundColor) {
		// A null or empty message shows nothing.
		if (message != null && !message.isEmpty()) {
			Snackbar snackbar = Snackbar.make(this.getRootView(), message, Snackbar.LENGTH_LONG);

			// The primary color id doubles as "keep the default background", so passing it skips
			// recoloring the snackbar view.
			if (backgroundColor != R.color.colorPrimary) {
				View snackbarView = snackbar.getView();
				snackbarView.setBackgroundColor(ContextCompat.getColor(this, backgroundColor));
			}

			snackbar.show();
		}
	}

	/**
	 * Same long snackbar with an action button added; this variant has no background color option.
	 */
	protected void showSnackbar(String message, String buttonText, View.OnClickListener listener) {
		if (message != null && !message.isEmpty()) {
			Snackbar snackbar = Snackbar.make(this.getRootView(), message, Snackbar.LENGTH_LONG);
			snackbar.setAction(buttonText, listener);
			snackbar.show();
		}
	}

	protected boolean checkPermissionCamera() {
		return ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
	}

	protected void about() {
		// Any failure, such as a missing package entry, is swallowed, so the user sees no dialog
		// and no message.
		try {
			PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);

			// getLongVersionCode exists only from Android P; its long value is cast to int for
			// display, and older versions read the int field directly.
			int versionCode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ?
					(int)info.getLongVersionCode() : info.versionCode;

			String versionText = getString(R.string.version) + " " + info.versionName + " (" + versionCode + ")";

			AlertDialog.Builder builder = new AlertDialog.Builder(this)
					.setTitle(getString(R.string.app_name))
					.setMessage(versionText)
					.setPositiveButton(android.R.string.yes, (dialog, which) -> dialog.dismiss())
					.setIcon(R.mipmap.ic_info);

			builder.show();
		} catch (Exception ignored) {
		}
	}

	/**
	 * Each call builds a fresh client with no response cache; the REQUEST_TIMEOUT limit applies
	 * separately to connect, write and read.
	 */
	protected OkHttpClient getNewHttpClient() {
		// Redirects between HTTP and HTTPS are followed as well, and a failed connection is
		// retried before the call reports an error.
		OkHttpClient.Builder builder = new OkHttpClient.Builder()
				.followRedirects(true)
				.followSslRedirects(true)
				.retryOnConnectionFailure(true)
				.cache(null)
				.connectTimeout(Config.REQUEST_TIMEOUT, TimeUnit.SECONDS)
				.writeTimeout(Config.REQUEST_TIMEOUT, TimeUnit.SECONDS)
				.readTimeout(Config.REQUEST_TIMEOUT, TimeUnit.SECONDS);

		return enableTls12OnPreLollipop(builder).build();
	}

	/**
	 * Returns the builder as given; getNewHttpClient passes every client through it before
	 * build().
	 */
	public static OkHttpClient.Builder enableTls12OnPreLollipop(OkHttpClient.Builder client) {
		return client;
	}

	/**
	 * What a scanned code does on this screen.
	 */
	protected void scanCode(String code) {
	}

	/**
	 * The prompt the camera scanner shows on this screen.
	 */
	protected String getScanPrompt() {
		return "";
	}

	/**
	 * A screen that scans sets up the hardware scanner in onResume.
	 */
	protected void initScanners() {
		// Both checks run independently; on a device matching neither, no hardware scanner is set
		// up and only the camera path can deliver codes.
		if (DeviceHelper.isZebra())
			initZebra();
		if (DeviceHelper.isUrovo()) {
			initUrovo();
			// The receiver's registration reads parameters from the ScanManager created in
			// initUrovo, so it has to come second.
			registerReceiver(true);
		}
	}

	/**
	 * A screen that scans releases the hardware scanner in onPause.
	 */
	protected void releaseScanners() {
		// Tears down in reverse of setup: scanner first, then the EMDK manager, which is nulled so
		// a later initZebra starts clean; errors are only printed so onPause can finish.
		if (DeviceHelper.isZebra()) {
			try {
				this.deInitScanner();
				if (this.scanner != null)
					this.scanner.release();
				if (this.emdkManager != null) {
					this.emdkManager.release();
					this.emdkManager = null;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		if (DeviceHelper.isUrovo()) {
			// Stops decoding and unregisters the receiver registered in initScanners.
			registerReceiver(false);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
										   @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// The request code matches the one passed in callBarcodeScanner, and a grant starts the scan
		// directly.
		if (requestCode == Config.PERMISSIONS_CAMERA) {
			// permissions and grantResults are parallel arrays, so index i pairs each permission
			// name with its outcome.
			for (int i = 0; i < permissions.length; i++) {
				String permission = permissions[i];
				int result = grantResults[i];

				if (permission.equals(Manifest.permission.CAMERA)) {
					if (result == PackageManager.PERMISSION_GRANTED) {
						callBarcodeScanner();
					} else {
						showSnackbar(R.string.no_permission);
					}
				}
			}
		}
	}

	protected void callBarcodeScanner() {
		if (checkPermissionCamera()) {
			ScanOptions options = new ScanOptions();
			// Orientation stays locked; beep and the choice of capture screen follow the user's
			// settings.
			options.setOrientationLocked(true);
			options.setBeepEnabled(settings.getBeep());
			options.setPrompt(getScanPrompt());

			// CustomScannerActivity is used when the scan-view flash setting is on, the library's
			// CaptureActivity otherwise.
			if (settings.getScanviewFlash())
				options.setCaptureActivity(CustomScannerActivity.class);
			else
				options.setCaptureActivity(CaptureActivity.class);

			barcodeLauncher.launch(options);
		} else {
			// The answer arrives in onRequestPermissionsResult, which calls this method again on a
			// grant.
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, Config.PERMISSIONS_CAMERA);
		}
	}

	private void initZebra() {
		// getEMDKManager returns at once; the manager itself arrives later in onOpened, which
		// builds the barcode manager before the scanner because initScanner needs barcodeManager.
		EMDKResults results = EMDKManager.getEMDKManager(getApplicationContext(), new EMDKManager.EMDKListener() {
			@Override
			public void onOpened(EMDKManager emdkManager) {
				BaseActivity.this.emdkManager = emdkManager;
				initBarcodeManager();
				initScanner();
			}

			@Override
			public void onClosed() {
				if (BaseActivity.this.emdkManager != null) {
					BaseActivity.this.emdkManager.release();
					BaseActivity.this.emdkManager = null;
				}
				// The reference is cleared first, so releaseScanners later skips releasing a
				// manager that has already been closed.
				updateStatus(BaseActivity.this.getString(R.string.zebra_emdk_closed_unexpectedly));
			}
		});

		// SUCCESS only means the request was accepted; actual readiness is signalled later through
		// onOpened.
		if (results.statusCode == EMDKResults.STATUS_CODE.SUCCESS) {
			updateStatus(this.getString(R.string.zebra_emdk_initialization_is_in_progress));
		} else {
			updateStatus(this.getString(R.string.zebra_emdk_object_request_failed));
		}
	}

	/**
	 * Turns on haptic feedback on decode where the device supports it; it runs on every IDLE
	 * state, so the setting is applied before each read.
	 */
	private void setConfig() {
		if (this.scanner != null) {
			try {
				ScannerConfig scannerConfig = this.scanner.getConfig();
				if (scannerConfig.isParamSupported("config.scanParams.decodeHapticFeedback")) {
					scannerConfig.scanParams.decodeHapticFeedback = true;
				}
				this.scanner.setConfig(scannerConfig);
			} catch (ScannerException e) {
				updateStatus("Set config: " + e.getMessage());
			}
		}
	}

	private void initBarcodeManager() {
		// Without a barcode feature the screen closes via finish(), and initScanner then does
		// nothing because barcodeManager stays null.
		barcodeManager = (BarcodeManager) this.emdkManager.getInstance(EMDKManager.FEATURE_TYPE.BARCODE);
		if (barcodeManager == null) {
			updateStatus(this.getString(R.string.zebra_barcode_scanning_not_supported));
			finish();
		}
	}

	/**
	 * Does nothing if a scanner already exists or the device offers no barcode feature. If enable()
	 * fails, everything is torn down and initZebra starts over, so each failure triggers a new
	 * attempt.
	 */
	private void initScanner() {
		if (this.scanner == null && barcodeManager != null) {
			this.scanner = barcodeManager.getDevice(BarcodeManager.DeviceIdentifier.DEFAULT);
			if (this.scanner != null) {
				// One callback can carry several codes; each is handed to scanCode separately on
				// the UI thread, in the order received.
				this.scanner.addDataListener(scanDataCollection -> {
					if ((scanDataCollection != null) && (scanDataCollection.getResult() == ScannerResults.SUCCESS)) {
						ArrayList<ScanDataCollection.ScanData> scanData = scanDataCollection.getScanData();
						for (ScanDataCollection.ScanData data : scanData) {
							String dataString = data.getData();
							Log.e(Config.LOG_TAG, dataString);
							runOnUiThread(() -> scanCode(dataString));
						}
					}
				});

				// Issuing read() on each IDLE state re-arms the scanner, so each trigger press
				// after a finished read can decode again.
				this.scanner.addStatusListener((StatusData statusData) -> {
					StatusData.ScannerStates state = statusData.getState();
					// States not listed leave status empty, and the empty string is still passed
					// to updateStatus.
					String status = "";
					switch (state) {
						case IDLE:
							status = statusData.getFriendlyName() + getString(R.string.zebra_is_enabled_and_idle);
							setConfig();
							try {
								this.scanner.read();
							} catch (ScannerException e) {
								updateStatus("Read: " + e.getMessage());
							}

							break;
						case WAITING:
							status = getString(R.string.zebra_is_waiting_for_trigger_press);
							break;
						case SCANNING:
							status = getString(R.string.zebra_scanning);
							break;
						case ERROR:
							status = getString(R.string.zebra_error_has_occurred);
							break;
						default:
							break;
					}

					updateStatus(status);
				});

				// HARD ties reads to the physical trigger rather than starting them from software.
				this.scanner.triggerType = Scanner.TriggerType.HARD;

				try {
					this.scanner.enable();
				} catch (ScannerException e) {
					updateStatus("Init scanner: " + e.getMessage());
					e.printStackTrace();

					try {
						this.deInitScanner();
						if (this.scanner != null)
							this.scanner.release();
						if (this.emdkManager != null) {
							this.emdkManager.release();
							this.emdkManager = null;
						}
					} catch (Exception releaseException) {
						releaseException.printStackTrace();
					}
					this.initZebra();
				}
			} else {
				updateStatus(this.getString(R.string.zebra_failed_to_initialize));
			}
		}
	}

	/**
	 * The scanner field is nulled even when release throws, so initScanner can create a fresh one
	 * later.
	 */
	private void deInitScanner() {
		if (this.scanner != null) {
			try {
				this.scanner.release();
			} catch (Exception e) {
				updateStatus("DeInitScanner: " + e.getMessage());
			}
			this.scanner = null;
		}
	}

	/**
	 * Status text is logged; a screen that shows it overrides this.
	 */
	protected void updateStatus(final String status) {
		runOnUiThread(() -> Log.e(Config.LOG_TAG, status));
	}

	private void initUrovo() {
		mReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Runs on the main thread because it is registered without a handler; the first
				// len bytes of the barcode extra are decoded with the platform default charset and
				// passed to scanCode.
				String action = intent.getAction();
				Log.e(Config.LOG_TAG, "Action: " + action);
				byte[] bs = intent.getByteArrayExtra("barcode");
				int len = intent.getIntExtra("length", 0);
				byte barcodeType = intent.getByteExtra("barcodeType", (byte) 0);
				String barcodeStr = intent.getStringExtra("barcode_string");
				Log.e(Config.LOG_TAG, "barcode type:" + barcodeType);
				String s = new String(bs, 0, len);
				scanCode(s);
				// The hex form is logged next to the decoded text to show the raw bytes.
				String szLog = " length：" + len + "\nbarcode：" + s + "\nbytesToHexString：" + bytesToHexString(bs) + "\nbarcodeStr:" + barcodeStr;
				Log.e(Config.LOG_TAG, szLog);
			}
		};

		scanManager = new ScanManager();
		initScan();
	}

	private void initScan() {
		boolean state = scanManager.getScannerState();
		// The output mode is set whether or not the scanner was already open; openScanner runs
		// only when getScannerState reports it closed, and a failure shows a dialog while the
		// receiver is still registered afterwards.
		scanManager.switchOutputMode(0);

		if (!state) {
			boolean isSuccess = scanManager.openScanner();
			if (!isSuccess) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage("Scanner cannot be turned on!");
				builder.setPositiveButton("OK", (dialog, which) -> dialog.dismiss());
				builder.create().show();
			}
		}
	}

	/**
	 * Returns null for null or empty input; otherwise two lowercase hex digits per byte.
	 */
	public static String bytesToHexString(byte[] src) {
		StringBuilder stringBuilder = new StringBuilder();
		if (src == null || src.length <= 0) {
			return null;
		}
		for (byte b : src) {
			// Masking with 0xFF drops sign extension, since byte -1 would otherwise print as
			// ffffffff; one-digit values get a leading 0, so {0x0A, -1} yields "0aff".
			String hex = Integer.toHexString(b & 0xFF);
			if (hex.length() < 2) {
				stringBuilder.append(0);
			}
			stringBuilder.append(hex);
		}
		return stringBuilder.toString();
	}

	private void registerReceiver(boolean open) {
		if (open) {
			if (scanManager != null) {
				IntentFilter filter = new IntentFilter();
				// scanner wedge properties: intent action name and data string tag
				int[] idbuf = new int[]{200000, 200002};
				String[] value_buf = scanManager.getParameterString(idbuf);

				// A non-empty action name configured on the scanner replaces the default decode
				// action; the capture-image action is added in both cases.
				if (value_buf != null && value_buf[0] != null && !value_buf[0].equals("")) {
					filter.addAction(value_buf[0]);
				} else {
					filter.addAction("android.intent.ACTION_DECODE_DATA");
				}

				filter.addAction("scanner_capture_image_result");

				// The export-flag overload exists from Android 13, and there the receiver is
				// registered as not exported.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
					registerReceiver(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
				else
					registerReceiver(mReceiver, filter);
			}
		} else {
			if (scanManager != null) {
				scanManager.stopDecode();
				unregisterReceiver(mReceiver);
			}
		}
	}
}
