package de.ixralio.checkin.jcheck.activity;

import com.github.omadahealth.lollipin.lib.managers.AppLockActivity;

/**
 * The PIN lock screen of the app: JcheckApp hands it to the lock manager and SettingsActivity starts
 * it to set or remove the PIN; the lock screen base does the work.
 */
public class PinCodeActivity extends AppLockActivity {
}
