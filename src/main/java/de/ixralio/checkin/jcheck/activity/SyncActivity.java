package de.ixralio.checkin.jcheck.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.device.ScanManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.zxing.BarcodeFormat;
import com.journeyapps.barcodescanner.CaptureActivity;
import com.journeyapps.barcodescanner.ScanContract;
import com.journeyapps.barcodescanner.ScanOptions;
import com.symbol.emdk.EMDKManager;
import com.symbol.emdk.EMDKResults;
import com.symbol.emdk.barcode.BarcodeManager;
import com.symbol.emdk.barcode.ScanDataCollection;
import com.symbol.emdk.barcode.Scanner;
import com.symbol.emdk.barcode.ScannerException;

import de.ixralio.checkin.jcheck.R;
import de.ixralio.checkin.jcheck.activity.base.BaseActivity;
import de.ixralio.checkin.jcheck.model.ChangeLog;
import de.ixralio.checkin.jcheck.model.Code;
import de.ixralio.checkin.jcheck.model.Guest;
import de.ixralio.checkin.jcheck.model.SyncResponse;
import de.ixralio.checkin.jcheck.util.Config;
import de.ixralio.checkin.jcheck.util.DeviceHelper;
import de.ixralio.checkin.jcheck.util.QRCode;
import de.ixralio.checkin.jcheck.util.ShortcutHelper;
import de.ixralio.checkin.jcheck.util.Validator;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.ResponseBody;

import org.json.JSONObject;

public class SyncActivity extends BaseActivity {
    EditText url;
    EditText proxyId;
    EditText token;
    EditText contingent;
    Button sync;
    ProgressBar progressBar;
    TextView progressText;
    TextView syncStatus;
    ImageView qrcode;

    private ScanManager scanManager;
    private BroadcastReceiver mReceiver;
    private EMDKManager emdkManager = null;
    private BarcodeManager barcodeManager = null;
    private com.symbol.emdk.barcode.Scanner scanner = null;
    /**
     * Registered at construction because result launchers must be registered before the activity
     * starts. Null contents means the scan was cancelled.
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

        setContentView(R.layout.activity_sync);
        url = findViewById(R.id.url);
        proxyId = findViewById(R.id.proxyy_id);
        token = findViewById(R.id.token);
        contingent = findViewById(R.id.contingent);
        syncStatus = findViewById(R.id.sync_status);
        sync = findViewById(R.id.sync);
        progressBar = findViewById(R.id.progress);
        progressText = findViewById(R.id.progress_text);
        qrcode = findViewById(R.id.qrcode);

        url.setText(settings.getUrl());
        proxyId.setText(settings.getProxyId());
        token.setText(settings.getToken());
        contingent.setText(settings.getContingent());
        try {
            // The count is only for display. If it fails, the status text stays as it was.
            long guestCount = Guest.count(Guest.class, "", null);
            syncStatus.setText(String.format(getString(R.string.num_records), guestCount));
        } catch (Exception e) {
            e.printStackTrace();
        }
        sync.setOnClickListener(view -> {
            // The first invalid field gets focus and an error, and no sync starts.
            if (!Validator.isValidUrl(url.getText())) {
                url.requestFocus();
                url.setError(getString(R.string.error_invalid_url));
            } else if (!Validator.isValidProxyId(proxyId.getText())) {
                proxyId.requestFocus();
                proxyId.setError(getString(R.string.error_invalid_proxy));
            } else if (!Validator.isValidToken(token.getText())) {
                token.requestFocus();
                token.setError(getString(R.string.error_invalid_token));
            } else {
                // Guarantees a trailing slash so the path segments join correctly.
                if (!url.getText().toString().endsWith("/"))
                    url.setText(url.getText().toString() + "/");
                // Settings are written before the task starts because the background sync reads
                // from settings, not from the fields.
                settings.setUrl(url.getText().toString());
                settings.setProxyId(proxyId.getText().toString());
                settings.setToken(token.getText().toString());
                settings.setContingent(contingent.getText().toString());

                // onPreExecute disables the button until the task finishes, so a second tap cannot
                // start a parallel sync.
                new SyncAsyncTask(this).execute();
            }
        });
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        if (getSupportActionBar() != null)
            getSupportActionBar().setIcon(R.mipmap.ic_launcher);
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateActionBar();

        if (settings.isConfigured()) {
            try {
                JSONObject jsonInner = new JSONObject();
                jsonInner.put("u", settings.getUrl());
                jsonInner.put("p", settings.getProxyId());
                jsonInner.put("t", settings.getToken());
                jsonInner.put("c", settings.getContingent());

                // The payload uses the keys read by scanCode, so another device can scan this
                // image to copy the configuration. On any failure the image is left unchanged.
                qrcode.setImageBitmap(QRCode.encodeAsBitmap(jsonInner.toString(), BarcodeFormat.QR_CODE, 300, 300));
            } catch (Exception e) {
                /* ignore */
            }
        }

        // Scanner hardware is set up on every resume and released in onPause, so it is held only
        // while the screen is visible.
        if (DeviceHelper.isZebra())
            initZebra();
        if (DeviceHelper.isUrovo()) {
            initUrovo();
            registerReceiver(true);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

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
            registerReceiver(false);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.sync_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.menuScan:
                callBarcodeScanner();
                break;
            case R.id.menuQRCode:
                qrcode.setVisibility(View.VISIBLE);
                break;
            case R.id.menuReset:
                reset();
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Runs on the sync worker thread, so every view change is posted with runOnUiThread. Only
     * ChangeLog and Guest rows are deleted before inserting; Code rows are cleared only in
     * reset(). The changelog can be emptied because getSyncData already sent its entries in this
     * request.
     */
    public void save(SyncResponse syncResponse) {
        ChangeLog.deleteAll(ChangeLog.class);
        Guest.deleteAll(Guest.class);

        try {
            int countGuests = syncResponse.getCount();
            int countCodes = syncResponse.getCodeCount();
            final int total = countGuests + countCodes;

            // The progress views appear only when there is at least one record to save.
            if ((countGuests + countCodes) > 0) {
                runOnUiThread(() -> {
                    progressBar.setVisibility(View.VISIBLE);
                    progressBar.setMax(total);
                    progressText.setVisibility(View.VISIBLE);
                });
            }

            // save all guests
            for (int iGuest = 0; iGuest < countGuests; iGuest++) {
                Guest g = syncResponse.getGuest(iGuest);
                g.save();

                // The copy is needed because the lambda can only capture an effectively final
                // value. Progress is the zero-based index, so with 3 guests and 2 codes total is 5
                // and the bar shows 0, 1, 2, 3, 4.
                final int progress = iGuest;
                runOnUiThread(() -> {
                    progressBar.setProgress(progress);
                    progressText.setText(String.format(getString(R.string.num_records_overview_short), progress,
                            total));
                });
            }

            // save all codes
            for (int iCode = 0; iCode < countCodes; iCode++) {
                Code c = syncResponse.getCode(iCode);
                // Only the code string is kept. A fresh Code is built from it and saved, not the
                // parsed object.
                Code code = new Code(c.getCode());
                code.save();

                // Codes continue the count after the guests, so a single bar covers both loops.
                final int progress = countGuests + iCode;
                runOnUiThread(() -> {
                    progressBar.setProgress(progress);
                    progressText.setText(String.format(getString(R.string.num_records_overview_short), progress,
                            total));
                });
            }

            final long guestCount = Guest.count(Guest.class, "", null);
            runOnUiThread(() -> {
                Toast.makeText(getApplicationContext(), String.format(getString(R.string.num_records), guestCount),
                        Toast.LENGTH_LONG).show();
                syncStatus.setText(String.format(getString(R.string.num_records), guestCount));

                // After a successful save this screen is replaced by the check-in screen.
                startActivity(new Intent(getApplicationContext(), MobileCheckinActivity.class));
                finish();
            });
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            runOnUiThread(() -> {
                progressBar.setVisibility(View.GONE);
                progressText.setText("");
                progressText.setVisibility(View.GONE);
            });
        }

        // These lines sit after the finally block, so the event and the configured flag are stored
        // even when saving threw partway.
        settings.setEventId(syncResponse.getEventId());
        settings.setEventTitle(syncResponse.getEventTitle());
        settings.setConfigured(true);
        updateActionBar();
        ShortcutHelper.updateShortcuts(getApplicationContext());
    }

    /**
     * Asks for confirmation, then clears all three tables and the event settings and disables the
     * shortcuts.
     */
    private void reset() {
        DialogInterface.OnClickListener dialogClickListener = (dialog, which) -> {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    Guest.deleteAll(Guest.class);
                    Code.deleteAll(Code.class);
                    ChangeLog.deleteAll(ChangeLog.class);
                    settings.setEventId(0);
                    settings.setEventTitle(null);
                    settings.setDebug(false);
                    settings.setConfigured(false);
                    long guestCount = Guest.count(Guest.class, "", null);
                    syncStatus.setText(String.format(getString(R.string.num_records), guestCount));
                    updateActionBar();

                    ShortcutHelper.disableShortcuts(getApplicationContext(), ShortcutHelper.getShortcutIdList());
                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                    break;
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getText(R.string.menuReset) + "?").setTitle(R.string.app_name)
                .setPositiveButton(getText(android.R.string.yes), dialogClickListener)
                .setNegativeButton(getText(android.R.string.no), dialogClickListener).show();
    }

    /**
     * Sends new guests plus the guest behind each changelog entry, in the full form with the true
     * flag, together with the stored event id. A changelog entry whose guest is no longer found is
     * skipped.
     */
    private JsonObject getSyncData() {
        JsonArray guests = new JsonArray();
        for (Guest g : Guest.getNewGuests())
            guests.add(g.getJsonObject());

        for (ChangeLog changeLog : ChangeLog.listAll(ChangeLog.class)) {
            Guest g = Guest.getGuestByChangelog(changeLog.getGuest());
            if (g != null)
                guests.add(g.getJsonObject(true));
        }

        JsonObject json = new JsonObject();
        json.addProperty("event", settings.getEventId());
        json.add("data", guests);

        if (settings.getDebug())
            Log.i(Config.LOG_TAG, "SyncData: " + json);

        return json;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 815 matches the request code passed in callBarcodeScanner, and a grant starts the scan
        // directly.
        if (requestCode == 815) {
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

    private void callBarcodeScanner() {
        if (checkPermissionCamera()) {
            ScanOptions options = new ScanOptions();
            options.setOrientationLocked(true);
            options.setBeepEnabled(settings.getBeep());
            options.setPrompt(getString(R.string.scan_config_code));

            // The flash setting selects the custom capture screen.
            if (settings.getScanviewFlash())
                options.setCaptureActivity(CustomScannerActivity.class);
            else
                options.setCaptureActivity(CaptureActivity.class);

            barcodeLauncher.launch(options);
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 815);
        }
    }

    private void updateActionBar() {
        if (getSupportActionBar() != null)
            getSupportActionBar().setSubtitle(settings.getEventTitle());
    }

    /**
     * Fills the fields from a config code using the same keys u, p, t and c that onResume writes
     * into the QR image. Text that is not a JSON object throws out of this method. Keys that are
     * present are applied even when the code is reported invalid. The values reach settings only
     * when sync is pressed.
     */
    private void scanCode(String code) {
        JsonObject jObject = new JsonParser().parse(code).getAsJsonObject();
        // url, proxy id and token are all required for a valid config code
        boolean ok = true;
        if (jObject.has("u")) {
            url.setText(jObject.get("u").getAsString());
        } else {
            ok = false;
        }
        if (jObject.has("p")) {
            proxyId.setText(jObject.get("p").getAsString());
        } else {
            ok = false;
        }
        if (jObject.has("t")) {
            token.setText(jObject.get("t").getAsString());
        } else {
            ok = false;
        }
        if (jObject.has("c")) {
            contingent.setText(jObject.get("c").getAsString());
        }

        if (!ok)
            showSnackbar(R.string.invalid_config_code);
    }

    /**
     * Holds the activity only through a WeakReference so the running task does not keep it alive.
     * Each step checks the reference and returns if it is null.
     */
    private static class SyncAsyncTask extends AsyncTask<Void, Void, Boolean> {
        private final WeakReference<SyncActivity> activityReference;

        SyncAsyncTask(SyncActivity context) {
            activityReference = new WeakReference<>(context);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            SyncActivity ctx = activityReference.get();
            if (ctx == null) {
                return;
            } else {
                ctx.sync.setEnabled(false);
            }
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            SyncActivity ctx = activityReference.get();
            if (ctx == null) {
                return null;
            }

            String syncReturn = null;
            try {
                String url = ctx.settings.getUrl();
                if (!url.endsWith("/"))
                    url += "/";
                // The result has the form base/proxy/12/token/abc, with /contingent/3 added only
                // when a contingent is set.
                url += "proxy/" + ctx.settings.getProxyId() + "/token/" + ctx.settings.getToken();
                if (ctx.settings.getContingent() != null && !ctx.settings.getContingent().isEmpty())
                    url += "/contingent/" + ctx.settings.getContingent();

                if (ctx.settings.getDebug())
                    Log.i(Config.LOG_TAG, url.replace("/token/" + ctx.settings.getToken(), "/token/***"));

                OkHttpClient client = ctx.getNewHttpClient();

                // Builds the sync data a second time just for logging, which queries the database
                // again.
                if (ctx.settings.getDebug())
                    Log.i(Config.LOG_TAG, "JSON: " + ctx.getSyncData());

                FormBody formBody = new FormBody.Builder().add("json", ctx.getSyncData().toString()).build();

                Request request = new Request.Builder().url(url).addHeader("X-Requested-With", "XMLHttpRequest")
                        .post(formBody).build();
                ResponseBody responseBody = client.newCall(request).execute().body();
                if (responseBody != null)
                    syncReturn = responseBody.string();
            } catch (Exception e) {
                // Any failure leaves an empty string. Gson turns that into a null response,
                // isSuccess then throws, and the catch below shows connection_error.
                syncReturn = "";
                if (e instanceof IllegalArgumentException) {
                    String msg = e.getMessage() != null ? e.getMessage() : "";
                    Log.e(Config.LOG_TAG, msg);
                    ctx.showSnackbar(R.string.connection_error);
                }
                e.printStackTrace();
            }

            Gson gson = new GsonBuilder().create();

            try {
                SyncResponse syncResponse = gson.fromJson(syncReturn, SyncResponse.class);

                if (syncResponse.isSuccess()) {
                    // clear old data and save new data
                    ctx.save(syncResponse);
                } else {
                    ctx.showSnackbar(syncResponse.getMessage());
                }
            } catch (Exception e) {
                ctx.showSnackbar(R.string.connection_error);
            }

            // True is returned whenever the activity still existed, even after a failed sync, so
            // onPostExecute re-enables the button. Null means the activity was gone.
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result == null) {
                return;
            }

            SyncActivity ctx = activityReference.get();
            if (ctx == null) {
                return;
            } else {
                ctx.sync.setEnabled(true);
            }
        }
    }

    /**
     * Opening is asynchronous: the barcode manager and scanner are set up only in onOpened. The
     * status code only reports whether the request was accepted.
     */
    private void initZebra() {
        EMDKResults results = EMDKManager.getEMDKManager(getApplicationContext(), new EMDKManager.EMDKListener() {
            @Override
            public void onOpened(EMDKManager emdkManager) {
                SyncActivity.this.emdkManager = emdkManager;
                initBarcodeManager();
                initScanner();
            }

            @Override
            public void onClosed() {
                if (SyncActivity.this.emdkManager != null) {
                    SyncActivity.this.emdkManager.release();
                    SyncActivity.this.emdkManager = null;
                }
                updateStatus(SyncActivity.this.getString(R.string.zebra_emdk_closed_unexpectedly));
            }
        });

        if (results.statusCode == EMDKResults.STATUS_CODE.SUCCESS) {
            updateStatus(this.getString(R.string.zebra_emdk_initialization_is_in_progress));
        } else {
            updateStatus(this.getString(R.string.zebra_emdk_object_request_failed));
        }
    }

    private void setConfig() {
        if (this.scanner != null) {
            try {
                com.symbol.emdk.barcode.ScannerConfig scannerConfig = this.scanner.getConfig();
                // Haptic feedback is set only where the scanner reports the parameter as
                // supported.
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
        // Closes the screen when the device offers no barcode feature.
        barcodeManager = (BarcodeManager) this.emdkManager.getInstance(EMDKManager.FEATURE_TYPE.BARCODE);
        if (barcodeManager == null) {
            updateStatus(this.getString(R.string.zebra_barcode_scanning_not_supported));
            finish();
        }
    }

    /**
     * Does nothing if a scanner already exists. If enable() fails, everything is torn down and
     * initZebra starts over, so each failure triggers a new attempt.
     */
    private void initScanner() {
        if (this.scanner == null) {
            com.symbol.emdk.barcode.BarcodeManager.DeviceIdentifier deviceIdentifier;
            deviceIdentifier = com.symbol.emdk.barcode.BarcodeManager.DeviceIdentifier.DEFAULT;
            this.scanner = barcodeManager.getDevice(deviceIdentifier);
            if (this.scanner != null) {
                this.scanner.addDataListener(scanDataCollection -> {
                    if ((scanDataCollection != null) && (scanDataCollection.getResult() == com.symbol.emdk.barcode.ScannerResults.SUCCESS)) {
                        ArrayList<com.symbol.emdk.barcode.ScanDataCollection.ScanData> scanData = scanDataCollection.getScanData();
                        for (ScanDataCollection.ScanData data : scanData) {
                            String dataString = data.getData();
                            Log.e(Config.LOG_TAG, dataString);
                            // Data arrives on a scanner thread, so filling the fields is posted to
                            // the UI thread.
                            runOnUiThread(() -> scanCode(dataString));
                        }
                    }
                });

                this.scanner.addStatusListener((com.symbol.emdk.barcode.StatusData statusData) -> {
                    com.symbol.emdk.barcode.StatusData.ScannerStates state = statusData.getState();
                    String status = "";
                    switch (state) {
                        case IDLE:
                            status = statusData.getFriendlyName() + getString(R.string.zebra_is_enabled_and_idle);
                            setConfig();
                            try {
                                // Each IDLE state re-applies the config and arms another read().
                                // This keeps the scanner listening after every scan.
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

                // With a hard trigger, a read completes only when the physical trigger is pressed.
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
                    } catch (Exception lException2) {
                        lException2.printStackTrace();
                    }
                    this.initZebra();
                }
            } else {
                updateStatus(this.getString(R.string.zebra_failed_to_initialize));
            }
        }
    }

    /**
     * Leaves scanner null, so a null-checked release() by the caller afterwards does nothing.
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
     * Status text is only logged, never shown.
     */
    private void updateStatus(final String status) {
        runOnUiThread(() -> Log.e(Config.LOG_TAG, status));
    }

    /**
     * The receiver decodes only the first length bytes of the barcode extra, using the platform
     * default charset, and hands the text to scanCode.
     */
    private void initUrovo() {
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                Log.e(Config.LOG_TAG, "Action: " + action);
                byte[] bs = intent.getByteArrayExtra("barcode");
                int len = intent.getIntExtra("length", 0);
                byte temp = intent.getByteExtra("barcodeType", (byte) 0);
                String barcodeStr = intent.getStringExtra("barcode_string");
                Log.e(Config.LOG_TAG, "barcode type:" + temp);
                String s = new String(bs, 0, len);
                scanCode(s);
                String szLog = " length：" + len + "\nbarcode：" + s + "\nbytesToHexString：" + bytesToHexString(bs) + "\nbarcodeStr:" + barcodeStr;
                Log.e(Config.LOG_TAG, szLog);
            }
        };

        scanManager = new ScanManager();
        initScan();
    }

    private void initScan() {
        boolean state = scanManager.getScannerState();
        scanManager.switchOutputMode(0);

        // The scanner is opened only when it is not already on. A failed open shows a dialog, and
        // scanning stays unavailable.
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
     * Returns null for a null or empty array. Each byte becomes two lowercase hex digits, so
     * {0x0A, 0xFF} gives "0aff". The & 0xFF stops negative bytes from turning into "ffffffff".
     */
    public static String bytesToHexString(byte[] src) {
        StringBuilder stringBuilder = new StringBuilder();
        if (src == null || src.length <= 0) {
            return null;
        }
        for (byte b : src) {
            String hex = Integer.toHexString(b & 0xFF);
            if (hex.length() < 2) {
                stringBuilder.append(0);
            }
            stringBuilder.append(hex);
        }
        return stringBuilder.toString();
    }

    /**
     * true registers the scan receiver and false stops decoding and unregisters it. onResume and
     * onPause call them in pairs.
     */
    private void registerReceiver(boolean bROpen) {
        if (bROpen) {
            if (scanManager != null) {
                IntentFilter filter = new IntentFilter();
                // scanner wedge properties: intent action name and data string tag
                int[] idbuf = new int[]{200000, 200002};
                String[] value_buf = scanManager.getParameterString(idbuf);

                // The action name comes from the scanner's own settings, with a default used when
                // it is empty.
                if (value_buf != null && value_buf[0] != null && !value_buf[0].equals("")) {
                    filter.addAction(value_buf[0]);
                } else {
                    filter.addAction("android.intent.ACTION_DECODE_DATA");
                }

                filter.addAction("scanner_capture_image_result");

                // The three-argument form with an export flag exists from API 33. Older versions
                // use the two-argument call.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU)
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
