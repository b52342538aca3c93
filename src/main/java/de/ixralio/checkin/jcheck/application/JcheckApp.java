/*
 * Application object that starts the Sugar ORM app and turns on the PIN lock, with PinCodeActivity
 * as the lock screen, a logo and a timeout. It also provides helpers: a device id lookup, starting
 * the sync and guest-list screens from a non-activity context, and PendingIntent flag builders
 * that add an explicit mutability flag on newer Android.
 */
package de.ixralio.checkin.jcheck.application;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;

import androidx.multidex.MultiDex;

import com.github.omadahealth.lollipin.lib.managers.LockManager;
import com.orm.SugarApp;

import de.ixralio.checkin.jcheck.R;
import de.ixralio.checkin.jcheck.activity.GuestListActivity;
import de.ixralio.checkin.jcheck.activity.PinCodeActivity;
import de.ixralio.checkin.jcheck.activity.SyncActivity;
import de.ixralio.checkin.jcheck.util.Config;

public class JcheckApp extends SugarApp {

	@Override
	public void onCreate() {
		super.onCreate();
		LockManager<PinCodeActivity> lockManager = LockManager.getInstance();
		lockManager.enableAppLock(this, PinCodeActivity.class);
		lockManager.getAppLock().setLogoId(R.mipmap.logo);
		// With the next setting the timeout is counted only while the app is in the background.
		lockManager.getAppLock().setTimeout(Config.PINCODE_TIMEOUT);
		lockManager.getAppLock().setOnlyBackgroundTimeout(true);
		lockManager.getAppLock().setShouldShowForgot(false);
	}

	public static String getDeviceId(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public void menuSync() {
		// FLAG_ACTIVITY_NEW_TASK is required because an Application context has no task to start
		// an activity into.
		startActivity(new Intent(this, SyncActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}

	public void menuGuestList() {
		startActivity(new Intent(getApplicationContext(), GuestListActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}

	public static int getPendingIntentFlagUpdateCurrent() {
		return getPendingIntentImmutableFlag(PendingIntent.FLAG_UPDATE_CURRENT);
	}

	public static int getPendingIntentImmutableFlag(int flags) {
		// An SDK above R means Android 12 and newer, where a PendingIntent must state mutable or
		// immutable; older versions get the flags unchanged, for example FLAG_UPDATE_CURRENT
		// alone.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
			return flags | PendingIntent.FLAG_IMMUTABLE;
		} else {
			return flags;
		}
	}

	public static int getPendingIntentMutableFlag(int flags) {
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
			return flags | PendingIntent.FLAG_MUTABLE;
		} else {
			return flags;
		}
	}

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// Runs right after the base context is attached, before classes from secondary dex files
		// are needed.
		MultiDex.install(this);
	}
}
