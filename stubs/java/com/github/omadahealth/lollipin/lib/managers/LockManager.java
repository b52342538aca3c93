/*
 * Stand-in for the PIN-lock library com.github.omadahealth.lollipin, which no registry here serves:
 * holds the one AppLock of the app. Written for this project from its callers.
 */
package com.github.omadahealth.lollipin.lib.managers;

import android.content.Context;

public class LockManager<T extends AppLockActivity> {

	private static final LockManager<?> INSTANCE = new LockManager<>();

	private AppLock appLock;

	@SuppressWarnings("unchecked")
	public static <T extends AppLockActivity> LockManager<T> getInstance() {
		return (LockManager<T>) INSTANCE;
	}

	/**
	 * Every PinCompatActivity is locked through the given lock screen from now on.
	 */
	public void enableAppLock(Context context, Class<T> activityClass) {
		appLock = new AppLock(context.getApplicationContext(), activityClass);
	}

	public AppLock getAppLock() {
		return appLock;
	}
}
