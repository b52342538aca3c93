/*
 * Stand-in for the PIN-lock library com.github.omadahealth.lollipin, which no registry here serves:
 * the AppCompatActivity that every screen extends. Written for this project from its callers.
 */
package com.github.omadahealth.lollipin.lib;

import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;

import com.github.omadahealth.lollipin.lib.managers.AppLock;
import com.github.omadahealth.lollipin.lib.managers.LockManager;

public abstract class PinCompatActivity extends AppCompatActivity {

	/**
	 * With a PIN set and the timeout run out, the lock screen comes first; only the right PIN
	 * closes it.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		AppLock appLock = LockManager.getInstance().getAppLock();
		if (appLock != null && appLock.shouldLock(System.currentTimeMillis())) {
			startActivity(new Intent(this, appLock.getActivityClass()).putExtra(AppLock.EXTRA_TYPE, AppLock.UNLOCK_PIN));
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		AppLock appLock = LockManager.getInstance().getAppLock();
		if (appLock != null) {
			appLock.setLastActive(System.currentTimeMillis());
		}
	}
}
