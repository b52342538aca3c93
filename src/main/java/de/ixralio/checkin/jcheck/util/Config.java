/*
 * Holds app-wide constants: the default connection values that Settings falls back to, request
 * codes for permission and file-pick results, timeouts, and the backup file name.
 */
package de.ixralio.checkin.jcheck.util;

public class Config {
    public static final String TOKEN = "YOUR_TOKEN";
    public static final String URL = "https://sync.example/event/exchange/sync";

    public static final String PROXY_ID = "demo";
    public static final String CONTINGENT = "ACME";

    public static String LOG_TAG = "jcheck-android";

    public static final int PERMISSIONS_CAMERA = 0x32F;

    /**
     * Package-private; DatabaseHelper passes it when asking for storage write permission.
     */
    static final int PERMISSIONS_WRITE_EXTERNAL_STORAGE = 0x330;

    public static final int PICK_BACKUP_FILE = 2;

    // two minutes in milliseconds
    public static final int PINCODE_TIMEOUT = 2 * 60 * 1000;

    public static final int RESET_TIMEOUT = 10000;

    public static final int REQUEST_TIMEOUT = 180;

    /**
     * Name of the backup inside the public Downloads folder, used for both export and import.
     */
    public static final String BACKUP_FILE = "jcheck.backup.db";

    public static final int DEBUG_CLICK_COUNT = 10;
}
