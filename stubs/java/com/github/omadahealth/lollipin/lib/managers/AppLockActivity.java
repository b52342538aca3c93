/*
 * Stand-in for the PIN-lock library com.github.omadahealth.lollipin, which no registry here serves:
 * the lock screen. Its "type" extra says what it does: ENABLE_PINLOCK asks for a new PIN twice and
 * stores it when both match, DISABLE_PINLOCK removes the PIN when the current one is given,
 * UNLOCK_PIN lets the user back in only with the right PIN. Written from its callers.
 */
package com.github.omadahealth.lollipin.lib.managers;

import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class AppLockActivity extends AppCompatActivity {

	private AppLock appLock;
	private int type;
	private String firstPin;
	private TextView message;
	private EditText pin;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		appLock = LockManager.getInstance().getAppLock();
		type = getIntent().getIntExtra(AppLock.EXTRA_TYPE, AppLock.UNLOCK_PIN);

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setGravity(Gravity.CENTER_HORIZONTAL);
		layout.setPadding(48, 48, 48, 48);
		ImageView logo = new ImageView(this);
		logo.setImageResource(appLock.getLogoId());
		message = new TextView(this);
		message.setTextSize(20);
		pin = new EditText(this);
		pin.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
		Button ok = new Button(this);
		ok.setText(android.R.string.ok);
		ok.setOnClickListener(v -> onPin(pin.getText().toString()));
		layout.addView(logo);
		layout.addView(message);
		layout.addView(pin, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		layout.addView(ok);
		setContentView(layout);

		message.setText(type == AppLock.ENABLE_PINLOCK ? "Enter a new PIN" : "Enter your PIN");
	}

	private void onPin(String entered) {
		pin.setText("");
		if (type == AppLock.ENABLE_PINLOCK) {
			if (firstPin == null) {
				firstPin = entered;
				message.setText("Enter the new PIN again");
			} else if (firstPin.equals(entered) && !entered.isEmpty()) {
				appLock.setPasscode(entered);
				done();
			} else {
				firstPin = null;
				message.setText("The PINs do not match. Enter a new PIN");
			}
		} else if (appLock.checkPasscode(entered)) {
			if (type == AppLock.DISABLE_PINLOCK) {
				appLock.disableAndRemoveConfiguration();
			}
			done();
		} else {
			message.setText("Wrong PIN");
		}
	}

	private void done() {
		appLock.setLastActive(System.currentTimeMillis());
		setResult(RESULT_OK);
		finish();
	}

	/**
	 * The locked app is not reached by going back: the task goes to the background instead.
	 */
	@Override
	public void onBackPressed() {
		if (type == AppLock.UNLOCK_PIN) {
			moveTaskToBack(true);
		} else {
			super.onBackPressed();
		}
	}
}
