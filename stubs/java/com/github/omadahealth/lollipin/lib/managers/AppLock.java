/*
 * Stand-in for the PIN-lock library com.github.omadahealth.lollipin, which no registry here serves:
 * the PIN and the lock settings, kept in the app's shared preferences. Written from its callers.
 */
package com.github.omadahealth.lollipin.lib.managers;

import android.content.Context;
import android.content.SharedPreferences;

public class AppLock {

	/** Values of the "type" extra of the lock screen. */
	public static final int ENABLE_PINLOCK = 0;
	public static final int DISABLE_PINLOCK = 1;
	public static final int UNLOCK_PIN = 4;
	public static final String EXTRA_TYPE = "type";

	private static final String PREFS = "pin_lock";
	private static final String KEY_PIN = "pin";
	private static final String KEY_LAST_ACTIVE = "last_active";

	private final SharedPreferences preferences;
	private final Class<? extends AppLockActivity> activityClass;
	private int logoId;
	private long timeout;

	AppLock(Context context, Class<? extends AppLockActivity> activityClass) {
		this.preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		this.activityClass = activityClass;
	}

	public void setLogoId(int logoId) {
		this.logoId = logoId;
	}

	int getLogoId() {
		return logoId;
	}

	public void setTimeout(long timeout) {
		this.timeout = timeout;
	}

	/**
	 * The time is counted from the moment a screen of the app was left; this stand-in knows only
	 * that way, the one the app asks for.
	 */
	public void setOnlyBackgroundTimeout(boolean onlyBackgroundTimeout) {
	}

	/** The lock screen of this stand-in offers no "forgot PIN". */
	public void setShouldShowForgot(boolean shouldShowForgot) {
	}

	/** Removes the PIN, so nothing is locked until a new one is set. */
	public void disableAndRemoveConfiguration() {
		preferences.edit().remove(KEY_PIN).remove(KEY_LAST_ACTIVE).apply();
	}

	public Class<? extends AppLockActivity> getActivityClass() {
		return activityClass;
	}

	boolean isPasscodeSet() {
		return preferences.contains(KEY_PIN);
	}

	void setPasscode(String pin) {
		preferences.edit().putString(KEY_PIN, pin).apply();
	}

	boolean checkPasscode(String pin) {
		return isPasscodeSet() && preferences.getString(KEY_PIN, "").equals(pin);
	}

	public void setLastActive(long millis) {
		preferences.edit().putLong(KEY_LAST_ACTIVE, millis).apply();
	}

	/**
	 * A set PIN locks once more than the timeout has passed since a screen of the app was last
	 * left.
	 */
	public boolean shouldLock(long now) {
		return isPasscodeSet() && now - preferences.getLong(KEY_LAST_ACTIVE, 0) > timeout;
	}
}
