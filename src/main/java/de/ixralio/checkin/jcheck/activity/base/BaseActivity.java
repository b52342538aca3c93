package de.ixralio.checkin.jcheck.activity.base;

import android.Manifest;
import android.app.AlertDialog;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;

import com.github.omadahealth.lollipin.lib.PinCompatActivity;
import com.google.android.material.snackbar.Snackbar;

import de.ixralio.checkin.jcheck.R;
import de.ixralio.checkin.jcheck.util.Settings;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

public abstract class BaseActivity extends PinCompatActivity {

	protected Settings settings;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		settings = new Settings(getApplicationContext());
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Settings are rebuilt on every resume so a keep-screen-on change made elsewhere applies
		// on return; the flag is cleared explicitly because the window keeps it otherwise.
		settings = new Settings(getApplicationContext());
		if (settings.getKeepOn()) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} else {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}

	/**
	 * Prefers the first child of the content frame so the Snackbar attaches inside the activity
	 * layout; falls back to the decor root when no content has been set.
	 */
	private View getRootView() {
		ViewGroup contentViewGroup = this.findViewById(android.R.id.content);
		View rootView = null;

		if (contentViewGroup != null) {
			rootView = contentViewGroup.getChildAt(0);
		}

		if (rootView == null) {
			rootView = getWindow().getDecorView().getRootView();
		}

		return rootView;
	}

	protected void showSnackbar(int message, int backgroundColor) {
		this.showSnackbar(this.getString(message), backgroundColor);
	}

	protected void showSnackbar(int message) {
		this.showSnackbar(this.getString(message), R.color.colorPrimary);
	}

	protected void showSnackbar(String message) {
		this.showSnackbar(message, R.color.colorPrimary);
	}

	protected void showSnackbar(String message, int backgroundColor) {
		// Null or empty messages show nothing.
		if (message != null && !message.isEmpty()) {
			Snackbar snackbar = Snackbar.make(this.getRootView(), message, Snackbar.LENGTH_LONG);

			// Passing the primary-color id keeps the Snackbar's default background.
			if (backgroundColor != R.color.colorPrimary) {
				View snackbarView = snackbar.getView();
				snackbarView.setBackgroundColor(backgroundColor);
			}

			snackbar.show();
		}
	}

	protected void showSnackbar(String message, String buttonText, View.OnClickListener listener) {
		if (message != null && !message.isEmpty()) {
			Snackbar snackbar = Snackbar.make(this.getRootView(), message, Snackbar.LENGTH_LONG);
			snackbar.setAction(buttonText, listener);
			snackbar.show();
		}
	}

	protected boolean checkPermissionCamera() {
		return ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * Any failure while building the dialog is swallowed, so nothing is shown.
	 */
	protected void about() {
		try {
			PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);

			// From API 28 the long version code is used; the cast to int keeps only its lower 32
			// bits.
			int versionCode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ?
					(int)info.getLongVersionCode() : info.versionCode;

			String versionText = getString(R.string.version) + " " + info.versionName + " (" + versionCode + ")";

			AlertDialog.Builder builder = new AlertDialog.Builder(this)
					.setTitle(getString(R.string.app_name))
					.setMessage(versionText)
					.setPositiveButton(android.R.string.yes, (dialog, which) -> dialog.dismiss())
					.setIcon(R.mipmap.ic_info);

			AlertDialog alertDialog = builder.show();
		} catch (Exception ignored) {
		}
	}

	/**
	 * Each call builds a fresh client with no response cache; the 180 s limit applies separately
	 * to connect, write and read.
	 */
	protected OkHttpClient getNewHttpClient() {
		OkHttpClient.Builder builder = new OkHttpClient.Builder()
				.followRedirects(true)
				.followSslRedirects(true)
				.retryOnConnectionFailure(true)
				.cache(null)
				.connectTimeout(180, TimeUnit.SECONDS)
				.writeTimeout(180, TimeUnit.SECONDS)
				.readTimeout(180, TimeUnit.SECONDS);

		return enableTls12OnPreLollipop(builder).build();
	}

	public static OkHttpClient.Builder enableTls12OnPreLollipop(OkHttpClient.Builder client) {
		return client;
	}
}
