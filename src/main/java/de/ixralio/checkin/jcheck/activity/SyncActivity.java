/*
 * Lets the user type or scan a server URL, proxy id, token and optional contingent, then syncs
 * check-in data with that server. Pressing sync checks the fields, writes them to settings and
 * starts SyncAsyncTask. The task builds the endpoint from settings, posts new and changed guests
 * as JSON, and parses the reply into a SyncResponse. On success save rewrites the local tables off
 * the UI thread and opens MobileCheckinActivity. onResume draws the stored settings as a QR code
 * with the same keys scanCode reads, so one device's screen can configure another.
 */
package de.ixralio.checkin.jcheck.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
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

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.zxing.BarcodeFormat;

import de.ixralio.checkin.jcheck.R;
import de.ixralio.checkin.jcheck.activity.base.BaseActivity;
import de.ixralio.checkin.jcheck.model.ChangeLog;
import de.ixralio.checkin.jcheck.model.Code;
import de.ixralio.checkin.jcheck.model.Guest;
import de.ixralio.checkin.jcheck.model.SyncResponse;
import de.ixralio.checkin.jcheck.util.Config;
import de.ixralio.checkin.jcheck.util.QRCode;
import de.ixralio.checkin.jcheck.util.ShortcutHelper;
import de.ixralio.checkin.jcheck.util.Validator;

import java.lang.ref.WeakReference;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.ResponseBody;

import org.json.JSONObject;

public class SyncActivity extends BaseActivity {
    /**
     * View fields bound in onCreate; the background task reaches sync through its weak reference
     * to this activity, and save updates the progress views through runOnUiThread.
     */
    EditText url;
    EditText proxyId;
    EditText token;
    EditText contingent;
    Button sync;
    ProgressBar progressBar;
    TextView progressText;
    TextView syncStatus;
    ImageView qrcode;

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
            // Fills the status line with the stored guest count; any failure is only printed,
            // leaving the status text as the layout defines it.
            long guestCount = Guest.count(Guest.class, "", null);
            syncStatus.setText(String.format(getString(R.string.num_records), guestCount));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Checks run in order URL, proxy id, token, and only the first failing field gets focus
        // and an error; contingent is never validated and may be empty.
        sync.setOnClickListener(view -> {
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
                if (!url.getText().toString().endsWith("/"))
                    url.setText(url.getText().toString() + "/");
                settings.setUrl(url.getText().toString());
                settings.setProxyId(proxyId.getText().toString());
                settings.setToken(token.getText().toString());
                settings.setContingent(contingent.getText().toString());

                // Settings are written first because the task reads settings, not the text fields.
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

        // The QR code exists only once a sync has set the configured flag; its JSON uses keys u,
        // p, t and c at 300 by 300 pixels, and any failure keeps the previous image.
        if (settings.isConfigured()) {
            try {
                JSONObject jsonInner = new JSONObject();
                jsonInner.put("u", settings.getUrl());
                jsonInner.put("p", settings.getProxyId());
                jsonInner.put("t", settings.getToken());
                jsonInner.put("c", settings.getContingent());

                qrcode.setImageBitmap(QRCode.encodeAsBitmap(jsonInner.toString(), BarcodeFormat.QR_CODE, 300, 300));
            } catch (Exception e) {
                /* ignore */
            }
        }

        // Scanners are set up on resume and released in onPause, so the two calls stay paired
        // across the activity's visible lifetime.
        initScanners();
    }

    @Override
    protected void onPause() {
        super.onPause();
        releaseScanners();
    }

    @Override
    protected String getScanPrompt() {
        return getString(R.string.scan_config_code);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.sync_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every item, including unknown ones, returns true; the QR menu item only makes the image
        // visible and never hides it again.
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
     * Called from SyncAsyncTask.doInBackground, so every view change here is posted with
     * runOnUiThread. The change log and guest tables are cleared before the response is written.
     */
    public void save(SyncResponse syncResponse) {
        ChangeLog.deleteAll(ChangeLog.class);
        Guest.deleteAll(Guest.class);

        try {
            int countGuests = syncResponse.getCount();
            int countCodes = syncResponse.getCodeCount();
            final int total = countGuests + countCodes;

            // Example: 3 guests and 2 codes give total 5; with an empty response the progress
            // views stay hidden.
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

                // Progress is the zero-based index of the item just saved, so with 3 guests and 2
                // codes the guest loop posts 0, 1, 2 and the code loop posts 3, 4, each against 5.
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
                // A fresh Code is built from the code string alone, so only that value of each
                // response entry is stored.
                Code code = new Code(c.getCode());
                code.save();

                final int progress = countGuests + iCode;
                runOnUiThread(() -> {
                    progressBar.setProgress(progress);
                    progressText.setText(String.format(getString(R.string.num_records_overview_short), progress,
                            total));
                });
            }

            // Reached only if every save succeeded; the posted block shows the new count, opens
            // MobileCheckinActivity and finishes this activity.
            final long guestCount = Guest.count(Guest.class, "", null);
            runOnUiThread(() -> {
                Toast.makeText(getApplicationContext(), String.format(getString(R.string.num_records), guestCount),
                        Toast.LENGTH_LONG).show();
                syncStatus.setText(String.format(getString(R.string.num_records), guestCount));

                startActivity(new Intent(getApplicationContext(), MobileCheckinActivity.class));
                finish();
            });
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Hides the progress views whether or not saving threw; it is posted after the success
            // block, so it runs after it.
            runOnUiThread(() -> {
                progressBar.setVisibility(View.GONE);
                progressText.setText("");
                progressText.setVisibility(View.GONE);
            });
        }

        // These settings are written after the try, so the event id, title and configured flag are
        // set even when saving threw.
        settings.setEventId(syncResponse.getEventId());
        settings.setEventTitle(syncResponse.getEventTitle());
        settings.setConfigured(true);
        runOnUiThread(this::updateActionBar);
        ShortcutHelper.updateShortcuts(getApplicationContext());
    }

    /**
     * Asks for confirmation; yes clears guests, codes and change log, resets event id, title,
     * debug and configured, refreshes the count and subtitle, and disables all listed shortcuts,
     * while no does nothing.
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
     * Builds the upload body as {"event": id, "data": [...]}: every new guest, then for each
     * change log entry the guest it points to, serialised with the true flag; entries whose guest
     * lookup returns null are skipped.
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

    /**
     * Shows the event title as subtitle; after reset the title is null.
     */
    private void updateActionBar() {
        if (getSupportActionBar() != null)
            getSupportActionBar().setSubtitle(settings.getEventTitle());
    }

    /**
     * Fills the fields from a config code using the same keys u, p, t and c that onResume writes
     * into the QR image. Text that is not a JSON object is reported invalid. Keys that are
     * present are applied even when the code is reported invalid. The values reach settings only
     * when sync is pressed.
     */
    @Override
    protected void scanCode(String code) {
        JsonObject jObject;
        try {
            // JsonParseException covers malformed text, and getAsJsonObject throws
            // IllegalStateException for valid JSON that is not an object, such as "[1]".
            jObject = new JsonParser().parse(code).getAsJsonObject();
        } catch (JsonParseException | IllegalStateException e) {
            showSnackbar(R.string.invalid_config_code);
            return;
        }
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
     * Holds the activity only weakly so a closed activity is not kept alive by a running sync;
     * each step checks the reference before use.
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
                // Disabling the button prevents a second sync from starting while this one runs;
                // onPostExecute enables it again.
                ctx.sync.setEnabled(false);
            }
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            SyncActivity ctx = activityReference.get();
            if (ctx == null) {
                // A null result tells onPostExecute that the activity was already gone, so it
                // skips re-enabling the button.
                return null;
            }

            String syncReturn = null;
            try {
                String url = ctx.settings.getUrl();
                if (!url.endsWith("/"))
                    url += "/";
                url += "proxy/" + ctx.settings.getProxyId() + "/token/" + ctx.settings.getToken();
                if (ctx.settings.getContingent() != null && !ctx.settings.getContingent().isEmpty())
                    url += "/contingent/" + ctx.settings.getContingent();

                if (ctx.settings.getDebug())
                    Log.i(Config.LOG_TAG, url.replace("/token/" + ctx.settings.getToken(), "/token/***"));

                OkHttpClient client = ctx.getNewHttpClient();

                // In debug mode getSyncData runs twice, once for the log and once for the body, so
                // each call queries the database separately.
                if (ctx.settings.getDebug())
                    Log.i(Config.LOG_TAG, "JSON: " + ctx.getSyncData());

                FormBody formBody = new FormBody.Builder().add("json", ctx.getSyncData().toString()).build();

                // Posts the JSON as form field "json" with an X-Requested-With header; a URL that
                // OkHttp cannot parse throws IllegalArgumentException here.
                Request request = new Request.Builder().url(url).addHeader("X-Requested-With", "XMLHttpRequest")
                        .post(formBody).build();
                // execute blocks, which is allowed on this background thread; a null body leaves
                // syncReturn null.
                ResponseBody responseBody = client.newCall(request).execute().body();
                if (responseBody != null)
                    syncReturn = responseBody.string();
            } catch (Exception e) {
                // Any exception leaves an empty reply for the parse step below, but only
                // IllegalArgumentException shows a message at this point.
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
                // Gson returns null for null or empty input, so isSuccess then throws and the
                // catch below shows the connection error.
                SyncResponse syncResponse = gson.fromJson(syncReturn, SyncResponse.class);

                // save runs on this background thread and posts its own UI updates.
                if (syncResponse.isSuccess()) {
                    // clear old data and save new data
                    ctx.save(syncResponse);
                } else {
                    ctx.showSnackbar(syncResponse.getMessage());
                }
            } catch (Exception e) {
                ctx.showSnackbar(R.string.connection_error);
            }

            // Once the activity was present at the start, the result is always true, so the button
            // is enabled again whatever the outcome.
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

}
