/*
 * Wraps one private SharedPreferences file with typed getters and setters for the app's options.
 * Each getter supplies its own default when the key is absent, and connection values fall back to
 * Config constants. All writes go through the saveValue overloads, which apply asynchronously and
 * swallow exceptions, so setters never report failure. setConfigured(false) also resets the stored
 * event, and clear removes every key so later reads return defaults.
 */
package de.ixralio.checkin.jcheck.util;

import android.content.Context;
import android.content.SharedPreferences;

public class Settings {
    private static final String PREFS = "jcheck";

    /**
     * Kept only so isDebug can inspect the package signature.
     */
    private final Context context;
    private final SharedPreferences settings;

    /**
     * Preference keys; renaming one orphans values already stored under the old name, which then
     * read back as the getter's default.
     */
    private final String KEY_VIBRATE = "vibrate";
    private final String KEY_BEEP = "beep";
    private final String KEY_KEEPON = "keepon";
    private final String KEY_TOAST = "toast";
    private final String KEY_FRONTPAGE = "frontpage";
    private final String KEY_REVERSE = "reverse";
    private final String KEY_REVERSE_ISO14443 = "reverse_iso14443";
    private final String KEY_REVERSE_ISO15693 = "reverse_iso15693";
    private final String KEY_URL = "url";
    private final String KEY_PROXY_ID = "proxy_id";
    private final String KEY_TOKEN = "token";
    private final String KEY_CONTINGENT = "contingent";
    private final String KEY_DEBUG = "debug";
    private final String KEY_SEARCH_COMPANY = "searchCompany";
    private final String KEY_CHECKIN_ON_SCAN = "checkinOnScan";
    private final String KEY_SHOW_SNACKBAR = "showSnackbar";
    private final String KEY_SHOW_TITLE_HONOR = "showTitleHonor";
    private final String KEY_SHOW_EXTRA_1 = "showExtra1";
    private final String KEY_SHOW_EXTRA_2 = "showExtra2";
    private final String KEY_SHOW_EXTRA_3 = "showExtra3";
    private final String KEY_SHOW_EXTRA_4 = "showExtra4";
    private final String KEY_SHOW_EXTRA_5 = "showExtra5";
    private final String KEY_SHOW_EXTRA_6 = "showExtra6";
    private final String KEY_SHOW_EXTRA_7 = "showExtra7";
    private final String KEY_SHOW_EXTRA_8 = "showExtra8";
    private final String KEY_SHOW_EXTRA_9 = "showExtra9";
    private final String KEY_SHOW_EXTRA_10 = "showExtra10";
    private final String KEY_SCANVIEW_FLASH = "scanviewFlash";
    private final String KEY_SCANVIEW_FLASH_ALWAYS_ON = "scanviewFlashAlwaysOn";
    private final String KEY_OPEN_BARCODESCANNER = "openBarcodescanner";
    private final String KEY_ENABLE_PIN = "enablePin";
    private final String KEY_CONFIGURED = "configured";
    private final String KEY_EVENT_ID = "event_id";
    private final String KEY_EVENT_TITLE = "event_title";
    private final String KEY_SHOW_SCANNER_STATUS = "showScannerStatus";

    public Settings(Context ctx) {
        this.context = ctx;
        // Every instance opens the same named file, so instances see each other's writes.
        this.settings = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public void setVibrate(boolean enabled) {
        saveValue(KEY_VIBRATE, enabled);
    }

    public boolean getVibrate() {
        // Absent key means on, so a fresh install vibrates until the user turns it off.
        return settings.getBoolean(KEY_VIBRATE, true);
    }

    public void setBeep(boolean enabled) {
        saveValue(KEY_BEEP, enabled);
    }

    public boolean getBeep() {
        return settings.getBoolean(KEY_BEEP, true);
    }

    public boolean getKeepOn() {
        return settings.getBoolean(KEY_KEEPON, true);
    }

    public void setKeepOn(boolean enabled) {
        saveValue(KEY_KEEPON, enabled);
    }

    public boolean getToast() {
        return settings.getBoolean(KEY_TOAST, true);
    }

    public void setToast(boolean enabled) {
        saveValue(KEY_TOAST, enabled);
    }

    public boolean getFrontpage() {
        return settings.getBoolean(KEY_FRONTPAGE, true);
    }

    public void setFrontpage(boolean enabled) {
        saveValue(KEY_FRONTPAGE, enabled);
    }

    public boolean getReverse() {
        // Unlike the feedback options, the byte-reversal flags default to off.
        return settings.getBoolean(KEY_REVERSE, false);
    }

    public void setReverse(boolean enabled) {
        saveValue(KEY_REVERSE, enabled);
    }

    public boolean getReverseIso14443() {
        return settings.getBoolean(KEY_REVERSE_ISO14443, false);
    }

    public void setReverseIso14443(boolean enabled) {
        saveValue(KEY_REVERSE_ISO14443, enabled);
    }

    public boolean getReverseIso15693() {
        return settings.getBoolean(KEY_REVERSE_ISO15693, false);
    }

    public void setReverseIso15693(boolean enabled) {
        saveValue(KEY_REVERSE_ISO15693, enabled);
    }

    public void setUrl(String url) {
        saveValue(KEY_URL, url);
    }

    public String getUrl() {
        // Falls back to Config.URL until a value is stored; storing null removes the key, so this
        // returns Config.URL again.
        return settings.getString(KEY_URL, Config.URL);
    }

    public void setProxyId(String id) {
        saveValue(KEY_PROXY_ID, id);
    }

    public String getProxyId() {
        return settings.getString(KEY_PROXY_ID, Config.PROXY_ID);
    }

    public void setToken(String key) {
        saveValue(KEY_TOKEN, key);
    }

    public String getToken() {
        // The same fallback rule applies to token, proxy id and contingent, each with its own
        // Config constant.
        return settings.getString(KEY_TOKEN, Config.TOKEN);
    }

    public void setContingent(String key) {
        saveValue(KEY_CONTINGENT, key);
    }

    public String getContingent() {
        return settings.getString(KEY_CONTINGENT, Config.CONTINGENT);
    }

    public void setCheckinOnScan(boolean enabled) {
        saveValue(KEY_CHECKIN_ON_SCAN, enabled);
    }

    public boolean getCheckinOnScan() {
        // Defaults to true, so a scan triggers check-in unless it is disabled.
        return settings.getBoolean(KEY_CHECKIN_ON_SCAN, true);
    }

    public void setShowSnackbar(boolean enabled) {
        saveValue(KEY_SHOW_SNACKBAR, enabled);
    }

    public boolean getShowSnackbar() {
        return settings.getBoolean(KEY_SHOW_SNACKBAR, true);
    }

    public void setSearchCompany(boolean value) {
        saveValue(KEY_SEARCH_COMPANY, value);
    }

    public boolean getSearchCompany() {
        return settings.getBoolean(KEY_SEARCH_COMPANY, false);
    }

    public void setShowTitleHonor(boolean value) {
        saveValue(KEY_SHOW_TITLE_HONOR, value);
    }

    public boolean getShowTitleHonor() {
        return settings.getBoolean(KEY_SHOW_TITLE_HONOR, false);
    }

    public void setShowExtra1(boolean value) {
        saveValue(KEY_SHOW_EXTRA_1, value);
    }

    public boolean getShowExtra1() {
        // All ten extra-field flags default to hidden.
        return settings.getBoolean(KEY_SHOW_EXTRA_1, false);
    }

    public void setShowExtra2(boolean value) {
        saveValue(KEY_SHOW_EXTRA_2, value);
    }

    public boolean getShowExtra2() {
        return settings.getBoolean(KEY_SHOW_EXTRA_2, false);
    }

    public void setShowExtra3(boolean value) {
        saveValue(KEY_SHOW_EXTRA_3, value);
    }

    public boolean getShowExtra3() {
        return settings.getBoolean(KEY_SHOW_EXTRA_3, false);
    }

    public void setShowExtra4(boolean value) {
        saveValue(KEY_SHOW_EXTRA_4, value);
    }

    public boolean getShowExtra4() {
        return settings.getBoolean(KEY_SHOW_EXTRA_4, false);
    }

    public void setShowExtra5(boolean value) {
        saveValue(KEY_SHOW_EXTRA_5, value);
    }

    public boolean getShowExtra5() {
        return settings.getBoolean(KEY_SHOW_EXTRA_5, false);
    }

    public void setShowExtra6(boolean value) {
        saveValue(KEY_SHOW_EXTRA_6, value);
    }

    public boolean getShowExtra6() {
        return settings.getBoolean(KEY_SHOW_EXTRA_6, false);
    }

    public void setShowExtra7(boolean value) {
        saveValue(KEY_SHOW_EXTRA_7, value);
    }

    public boolean getShowExtra7() {
        return settings.getBoolean(KEY_SHOW_EXTRA_7, false);
    }

    public void setShowExtra8(boolean value) {
        saveValue(KEY_SHOW_EXTRA_8, value);
    }

    public boolean getShowExtra8() {
        return settings.getBoolean(KEY_SHOW_EXTRA_8, false);
    }

    public void setShowExtra9(boolean value) {
        saveValue(KEY_SHOW_EXTRA_9, value);
    }

    public boolean getShowExtra9() {
        return settings.getBoolean(KEY_SHOW_EXTRA_9, false);
    }

    public void setShowExtra10(boolean value) {
        saveValue(KEY_SHOW_EXTRA_10, value);
    }

    public boolean getShowExtra10() {
        return settings.getBoolean(KEY_SHOW_EXTRA_10, false);
    }

    public void setEnablePinCode(boolean value) {
        saveValue(KEY_ENABLE_PIN, value);
    }

    public boolean getEnablePinCode() {
        return settings.getBoolean(KEY_ENABLE_PIN, false);
    }

    public void setScanviewFlash(boolean value) {
        saveValue(KEY_SCANVIEW_FLASH, value);
    }

    public boolean getScanviewFlash() {
        // The flash option defaults to on, while the always-on variant below defaults to off.
        return settings.getBoolean(KEY_SCANVIEW_FLASH, true);
    }

    public void setScanviewFlashAlwaysOn(boolean value) {
        saveValue(KEY_SCANVIEW_FLASH_ALWAYS_ON, value);
    }

    public void setOpenBarcodescanner(boolean value) {
        saveValue(KEY_OPEN_BARCODESCANNER, value);
    }

    public boolean getOpenBarcodescanner() {
        return settings.getBoolean(KEY_OPEN_BARCODESCANNER, true);
    }

    public boolean getScanviewFlashAlwaysOn() {
        return settings.getBoolean(KEY_SCANVIEW_FLASH_ALWAYS_ON, false);
    }

    public void setEventId(int eventId) {
        saveValue(KEY_EVENT_ID, eventId);
    }

    public int getEventId() {
        // Default 0 equals the value setConfigured(false) writes, so a never-set id and a cleared
        // id read the same.
        return settings.getInt(KEY_EVENT_ID, 0);
    }

    public void setEventTitle(String title) {
        saveValue(KEY_EVENT_TITLE, title);
    }

    public String getEventTitle() {
        // An empty string is both the default and the reset value, as with the event id.
        return settings.getString(KEY_EVENT_TITLE, "");
    }
    
    public void setShowScannerStatus(boolean value) {
        saveValue(KEY_SHOW_SCANNER_STATUS, value);
    }

    public boolean getShowScannerStatus() {
        return settings.getBoolean(KEY_SHOW_SCANNER_STATUS, true);
    }
    
    public boolean getDebug() {
        // Reads only the stored flag; isDebug also considers the signing certificate.
        return settings.getBoolean(KEY_DEBUG, false);
    }

    public void setDebug(boolean value) {
        saveValue(KEY_DEBUG, value);
    }

    public boolean isDebug() {
        // The stored flag is checked first, so the certificate parsing in Debug.isDebugBuild runs
        // only when the flag is off.
        return getDebug() || Debug.isDebugBuild(this.context);
    }

    /**
     * Turning configuration off resets the event id to 0 and the title to empty before writing the
     * flag. These are three separate apply calls, not one atomic edit.
     */
    public void setConfigured(boolean value) {
        if (!value) {
            setEventId(0);
            setEventTitle("");
        }

        saveValue(KEY_CONFIGURED, value);
    }

    public boolean isConfigured() {
        return settings.getBoolean(KEY_CONFIGURED, false);
    }

    /**
     * Removes every key, including configured, so isConfigured turns false and every getter
     * returns its default. The change is applied asynchronously, like the setters.
     */
    public void clear() {
        SharedPreferences.Editor editor = settings.edit();
        editor.clear();
        editor.apply();
    }

    /**
     * apply updates the in-memory values at once and writes to disk in the background; any
     * exception is ignored, so the caller cannot tell a write failed.
     */
    private void saveValue(String key, boolean value) {
        try {
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean(key, value);
            editor.apply();
        } catch (Exception e) {
            // write failures are ignored
        }
    }

    /**
     * String variant; a null value removes the key rather than storing null.
     */
    private void saveValue(String key, String value) {
        try {
            SharedPreferences.Editor editor = settings.edit();
            editor.putString(key, value);
            editor.apply();
        } catch (Exception e) {
            // write failures are ignored
        }
    }

    /**
     * Int variant, used only for the event id.
     */
    private void saveValue(String key, int value) {
        try {
            SharedPreferences.Editor editor = settings.edit();
            editor.putInt(key, value);
            editor.apply();
        } catch (Exception e) {
            // write failures are ignored
        }
    }
}
