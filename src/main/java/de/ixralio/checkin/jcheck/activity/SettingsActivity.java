/*
 * Settings screen where each switch maps to one setting. initViews inflates the layout, sets each
 * switch from the stored value, and then attaches a listener that writes every toggle straight
 * back. initViews runs again after PIN results and debug toggles, which rebuilds every view and
 * rebinds every listener. The Save menu item writes the switches once more and closes the screen.
 * Reset asks for confirmation before wiping guest data, restoring connection defaults, and
 * removing the PIN and shortcuts. onPause tells BackupManager the data changed.
 */
package de.ixralio.checkin.jcheck.activity;

import android.app.AlertDialog;
import android.app.backup.BackupManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.github.omadahealth.lollipin.lib.managers.AppLock;
import com.github.omadahealth.lollipin.lib.managers.LockManager;
import com.google.android.material.switchmaterial.SwitchMaterial;

import de.ixralio.checkin.jcheck.R;
import de.ixralio.checkin.jcheck.activity.base.BaseActivity;
import de.ixralio.checkin.jcheck.model.ChangeLog;
import de.ixralio.checkin.jcheck.model.Guest;
import de.ixralio.checkin.jcheck.util.Config;
import de.ixralio.checkin.jcheck.util.DeviceHelper;
import de.ixralio.checkin.jcheck.util.ShortcutHelper;

public class SettingsActivity extends BaseActivity {

    /**
     * Request codes that let onActivityResult tell which PIN screen request has returned.
     */
    private static final int REQUEST_CODE_ENABLE = 11;
    private static final int REQUEST_CODE_DISABLE = 12;

    SwitchMaterial vibrate;
    SwitchMaterial beep;
    SwitchMaterial keepon;
    SwitchMaterial reverse;
    SwitchMaterial reverseIso14443;
    SwitchMaterial reverseIso15693;
    SwitchMaterial scanviewFlash;
    SwitchMaterial scanviewFlashAlwaysOn;
    SwitchMaterial openBarcodescanner;
    SwitchMaterial frontpage;
    SwitchMaterial searchCompany;
    SwitchMaterial debugOff;
    SwitchMaterial checkinOnScan;
    SwitchMaterial toast;
    SwitchMaterial showSnackbar;
    SwitchMaterial showTitleHonor;
    SwitchMaterial showExtra1;
    SwitchMaterial showExtra2;
    SwitchMaterial showExtra3;
    SwitchMaterial showExtra4;
    SwitchMaterial showExtra5;
    SwitchMaterial showExtra6;
    SwitchMaterial showExtra7;
    SwitchMaterial showExtra8;
    SwitchMaterial showExtra9;
    SwitchMaterial showExtra10;
    SwitchMaterial enablePincode;
    ViewGroup settingsView;
    TextView headerDebug;
    TextView headerZebra;
    SwitchMaterial showScannerStatus;

    /**
     * Counts taps on the general header across rebuilds, since initViews never resets it. It goes
     * back to 0 each time it reaches Config.DEBUG_CLICK_COUNT.
     */
    int debugClickCounter = 0;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Notify BackupManager that the settings have changed
        new BackupManager(getApplicationContext()).dataChanged();
    }

    /**
     * The pin flag changes only when the pin screen reports success; backing out leaves it as it
     * was. data is not read.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_CODE_ENABLE:
                // Example: the user switches PIN on and then cancels the PIN screen, so the flag
                // is stored as false. The switch has already flipped visually, so initViews
                // redraws it from the stored flag.
                settings.setEnablePinCode(resultCode == RESULT_OK);
                initViews();
                break;

            case REQUEST_CODE_DISABLE:
                // RESULT_OK means the PIN was removed, so the flag becomes false; any other result
                // keeps it true.
                settings.setEnablePinCode(resultCode != RESULT_OK);
                initViews();
                break;

            default:
                break;
        }
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.settings_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case android.R.id.home:
                onBackPressed();
                break;

            case R.id.menuSave:
                saveSettings();
                break;

            case R.id.menuReset:
                reset();
                break;
        }
        return true;
    }

    /**
     * setContentView replaces the whole layout on each call, so every field is reassigned to a
     * fresh view. Old listeners are discarded together with the old views.
     */
    private void initViews() {
        setContentView(R.layout.activity_settings);

        settingsView = findViewById(R.id.settings);
        headerDebug = findViewById(R.id.header_debug);

        vibrate = findViewById(R.id.vibrate);
        // setChecked comes before the listener is attached. Loading the stored value therefore
        // does not fire a write, and this order holds for every switch below.
        vibrate.setChecked(settings.getVibrate());
        vibrate.setOnCheckedChangeListener((buttonView, isChecked) -> settings.setVibrate(isChecked));

        beep = findViewById(R.id.beep);
        beep.setChecked(settings.getBeep());
        beep.setOnCheckedChangeListener((buttonView, isChecked) -> settings.setBeep(isChecked));

        keepon = findViewById(R.id.keepon);
        keepon.setChecked(settings.getKeepOn());
        keepon.setOnCheckedChangeListener((buttonView, isChecked) -> settings.setKeepOn(isChecked));

        reverse = findViewById(R.id.reverse);
        reverse.setChecked(settings.getReverse());
        reverse.setOnCheckedChangeListener((buttonView, isChecked) -> settings.setReverse(isChecked));

        reverseIso14443 = findViewById(R.id.reverse_iso14443);
        reverseIso14443.setChecked(settings.getReverseIso14443());
        reverseIso14443.setOnCheckedChangeListener((buttonView, isChecked) -> settings.setReverseIso14443(isChecked));

        reverseIso15693 = findViewById(R.id.reverse_iso15693);
        reverseIso15693.setChecked(settings.getReverseIso15693());
        reverseIso15693.setOnCheckedChangeListener((buttonView, isChecked) -> settings.setReverseIso15693(isChecked));

        scanviewFlash = findViewById(R.id.scanview_flash);
        scanviewFlash.setChecked(settings.getScanviewFlash());
        // Turning flash off disables the always-on switch and unchecks it, which fires that
        // switch's listener and stores false. The lambda reads the scanviewFlashAlwaysOn field at
        // click time, so assigning the field further down is enough.
        scanviewFlash.setOnCheckedChangeListener((buttonView, isChecked) -> {
            settings.setScanviewFlash(isChecked);
            scanviewFlashAlwaysOn.setEnabled(isChecked);
            if (!isChecked) {
                scanviewFlashAlwaysOn.setChecked(false);
            }
        });


        headerZebra = findViewById(R.id.header_zebra);
        // The scanner-specific header and switch are shown only when the DeviceHelper device check
        // passes, and are removed from the layout otherwise.
        headerZebra.setVisibility((DeviceHelper.isZebra()) ? View.VISIBLE : View.GONE);

        showScannerStatus = findViewById(R.id.scanner_status);
        showScannerStatus.setChecked(settings.getShowScannerStatus());
        showScannerStatus.setOnCheckedChangeListener((buttonView, isChecked) ->
                settings.setShowScannerStatus(isChecked));
        showScannerStatus.setVisibility((DeviceHelper.isZebra()) ? View.VISIBLE : View.GONE);


        scanviewFlashAlwaysOn = findViewById(R.id.scanview_flash_always_on);
        scanviewFlashAlwaysOn.setChecked(settings.getScanviewFlashAlwaysOn());
        scanviewFlashAlwaysOn.setOnCheckedChangeListener((buttonView, isChecked) ->
                settings.setScanviewFlashAlwaysOn(isChecked));

        openBarcodescanner = findViewById(R.id.open_barcodescanner);
        openBarcodescanner.setChecked(settings.getOpenBarcodescanner());
        openBarcodescanner.setOnCheckedChangeListener((buttonView, isChecked) ->
                settings.setOpenBarcodescanner(isChecked));

        toast = findViewById(R.id.toast);
        toast.setChecked(settings.getToast());
        toast.setOnCheckedChangeListener((buttonView, isChecked) -> settings.setToast(isChecked));

        frontpage = findViewById(R.id.frontpage);
        // The frontpage label is formatted with the fixed number 10.
        frontpage.setText(String.format(getString(R.string.label_frontpage), 10));
        frontpage.setChecked(settings.getFrontpage());
        frontpage.setOnCheckedChangeListener((buttonView, isChecked) -> settings.setFrontpage(isChecked));

        searchCompany = findViewById(R.id.searchCompany);
        searchCompany.setChecked(settings.getSearchCompany());
        searchCompany.setOnCheckedChangeListener((buttonView, isChecked) -> settings.setSearchCompany(isChecked));

        checkinOnScan = findViewById(R.id.checkinOnScan);
        checkinOnScan.setChecked(settings.getCheckinOnScan());
        checkinOnScan.setOnCheckedChangeListener((buttonView, isChecked) -> settings.setCheckinOnScan(isChecked));

        showSnackbar = findViewById(R.id.showSnackbar);
        showSnackbar.setChecked(settings.getShowSnackbar());
        showSnackbar.setOnCheckedChangeListener((buttonView, isChecked) -> settings.setShowSnackbar(isChecked));

        showTitleHonor = findViewById(R.id.title_honor);
        showTitleHonor.setChecked(settings.getShowTitleHonor());
        showTitleHonor.setOnCheckedChangeListener((buttonView, isChecked) -> settings.setShowTitleHonor(isChecked));

        showExtra1 = findViewById(R.id.extra1);
        showExtra1.setChecked(settings.getShowExtra1());
        showExtra1.setOnCheckedChangeListener((buttonView, isChecked) -> settings.setShowExtra1(isChecked));

        showExtra2 = findViewById(R.id.extra2);
        showExtra2.setChecked(settings.getShowExtra2());
        showExtra2.setOnCheckedChangeListener((buttonView, isChecked) -> settings.setShowExtra2(isChecked));

        showExtra3 = findViewById(R.id.extra3);
        showExtra3.setChecked(settings.getShowExtra3());
        showExtra3.setOnCheckedChangeListener((buttonView, isChecked) -> settings.setShowExtra3(isChecked));

        showExtra4 = findViewById(R.id.extra4);
        showExtra4.setChecked(settings.getShowExtra4());
        showExtra4.setOnCheckedChangeListener((buttonView, isChecked) -> settings.setShowExtra4(isChecked));

        showExtra5 = findViewById(R.id.extra5);
        showExtra5.setChecked(settings.getShowExtra5());
        showExtra5.setOnCheckedChangeListener((buttonView, isChecked) -> settings.setShowExtra5(isChecked));

        showExtra6 = findViewById(R.id.extra6);
        showExtra6.setChecked(settings.getShowExtra6());
        showExtra6.setOnCheckedChangeListener((buttonView, isChecked) -> settings.setShowExtra6(isChecked));

        showExtra7 = findViewById(R.id.extra7);
        showExtra7.setChecked(settings.getShowExtra7());
        showExtra7.setOnCheckedChangeListener((buttonView, isChecked) -> settings.setShowExtra7(isChecked));

        showExtra8 = findViewById(R.id.extra8);
        showExtra8.setChecked(settings.getShowExtra8());
        showExtra8.setOnCheckedChangeListener((buttonView, isChecked) -> settings.setShowExtra8(isChecked));

        showExtra9 = findViewById(R.id.extra9);
        showExtra9.setChecked(settings.getShowExtra9());
        showExtra9.setOnCheckedChangeListener((buttonView, isChecked) -> settings.setShowExtra9(isChecked));

        showExtra10 = findViewById(R.id.extra10);
        showExtra10.setChecked(settings.getShowExtra10());
        showExtra10.setOnCheckedChangeListener((buttonView, isChecked) -> settings.setShowExtra10(isChecked));

        enablePincode = findViewById(R.id.enablePincode);
        enablePincode.setChecked(settings.getEnablePinCode());
        // The switch is usable only when debug is on or no PIN is set. With a PIN active and debug
        // off, the PIN cannot be turned off here.
        enablePincode.setEnabled(checkDisablePin());
        // Toggling does not store the flag. Instead it opens PinCodeActivity with the lock type,
        // and onActivityResult stores the outcome. Because setChecked runs before this listener,
        // the rebuild after the result does not reopen the PIN screen.
        enablePincode.setOnCheckedChangeListener((buttonView, isChecked) -> {
            Intent intent = new Intent(getApplicationContext(), PinCodeActivity.class);
            if (isChecked) {
                intent.putExtra("type", AppLock.ENABLE_PINLOCK);
                startActivityForResult(intent, REQUEST_CODE_ENABLE);
            } else {
                intent.putExtra("type", AppLock.DISABLE_PINLOCK);
                startActivityForResult(intent, REQUEST_CODE_DISABLE);
            }
        });

        TextView headerGeneral = findViewById(R.id.header_general);
        // Tapping the header Config.DEBUG_CLICK_COUNT times flips the debug flag and rebuilds the
        // screen. It then shows a snackbar whose action, labelled with the opposite state, flips
        // the flag back and rebuilds again.
        headerGeneral.setOnClickListener(v -> {
            debugClickCounter++;
            Log.i(Config.LOG_TAG, getString(R.string.debug) + " " + debugClickCounter);
            if (debugClickCounter == Config.DEBUG_CLICK_COUNT) {
                settings.setDebug(!settings.getDebug());
                settingsView.invalidate();
                initViews();
                showSnackbar(getString(settings.getDebug() ? R.string.debug_on : R.string.debug_off),
                        getString(settings.getDebug() ? R.string.debug_off : R.string.debug_on),
                        listener -> {
                            settings.setDebug(!settings.getDebug());
                            settingsView.invalidate();
                            initViews();
                        });
                debugClickCounter = 0;
            }
        });

        // The debug switch appears only while debug is on. Turning it off stores false and
        // rebuilds, which hides the switch and its header again.
        if (settings.getDebug()) {
            headerDebug.setVisibility(View.VISIBLE);
            debugOff = findViewById(R.id.debug_off);
            debugOff.setVisibility(View.VISIBLE);
            debugOff.setChecked(settings.getDebug());
            debugOff.setOnCheckedChangeListener((buttonView, isChecked) -> {
                settings.setDebug(isChecked);
                settingsView.invalidate();
                initViews();
            });
        }

        setTitle(R.string.settings);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        if (getSupportActionBar() != null) {
            getSupportActionBar().setIcon(R.mipmap.ic_launcher);
        }
    }

    /**
     * Writes values that the listeners have already stored, then closes the screen. Always-on
     * flash, debug, and PIN are not written here; they rely on their own listeners and
     * onActivityResult.
     */
    private void saveSettings() {
        settings.setVibrate(vibrate.isChecked());
        settings.setBeep(beep.isChecked());
        settings.setKeepOn(keepon.isChecked());
        settings.setReverse(reverse.isChecked());
        settings.setReverseIso14443(reverseIso14443.isChecked());
        settings.setReverseIso15693(reverseIso15693.isChecked());
        settings.setScanviewFlash(scanviewFlash.isChecked());
        settings.setOpenBarcodescanner(openBarcodescanner.isChecked());
        settings.setToast(toast.isChecked());
        settings.setFrontpage(frontpage.isChecked());
        settings.setSearchCompany(searchCompany.isChecked());
        settings.setCheckinOnScan(checkinOnScan.isChecked());
        settings.setShowSnackbar(showSnackbar.isChecked());
        settings.setShowTitleHonor(showTitleHonor.isChecked());
        settings.setShowExtra1(showExtra1.isChecked());
        settings.setShowExtra2(showExtra2.isChecked());
        settings.setShowExtra3(showExtra3.isChecked());
        settings.setShowExtra4(showExtra4.isChecked());
        settings.setShowExtra5(showExtra5.isChecked());
        settings.setShowExtra6(showExtra6.isChecked());
        settings.setShowExtra7(showExtra7.isChecked());
        settings.setShowExtra8(showExtra8.isChecked());
        settings.setShowExtra9(showExtra9.isChecked());
        settings.setShowExtra10(showExtra10.isChecked());
        settings.setShowScannerStatus(showScannerStatus.isChecked());
        finish();
    }

    private void reset() {
        AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
        // Both dialog buttons share this listener, but only the positive button acts. The negative
        // button just dismisses the dialog.
        DialogInterface.OnClickListener dialogClickListener = (dialog, which) -> {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                // Delete guest data
                Guest.deleteAll(Guest.class);
                ChangeLog.deleteAll(ChangeLog.class);

                // reset settings
                settings.setEventId(0);
                settings.setEventTitle(null);
                settings.setDebug(false);
                settings.setConfigured(false);
                settings.setUrl("https://cluster1.sync-server.example/event/exchange/sync");
                settings.setProxyId("demo");
                settings.setToken("YOUR_TOKEN");

                // reset pincode
                LockManager.getInstance().getAppLock().disableAndRemoveConfiguration();
                // The lock configuration is removed before the flag is cleared, so the stored flag
                // matches the library's state.
                settings.setEnablePinCode(false);

                // remove shortcuts
                ShortcutHelper.disableShortcuts(getApplicationContext(), ShortcutHelper.getShortcutIdList());
            }
        };
        builder.setMessage(getText(R.string.menuReset) + "?")
                .setTitle(R.string.app_name)
                .setPositiveButton(getText(android.R.string.yes), dialogClickListener)
                .setNegativeButton(getText(android.R.string.no), dialogClickListener)
                .show();
    }

    /**
     * True when debug is on or no PIN is set. It decides whether the PIN switch can be used.
     */
    private boolean checkDisablePin() {
        return settings.isDebug() || !settings.getEnablePinCode();
    }
}
