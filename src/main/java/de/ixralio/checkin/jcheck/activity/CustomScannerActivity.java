package de.ixralio.checkin.jcheck.activity;

import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.Button;

import com.journeyapps.barcodescanner.CaptureManager;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import de.ixralio.checkin.jcheck.R;
import de.ixralio.checkin.jcheck.activity.base.BaseActivity;

/**
 * Camera scanner with a button that switches the torch on and off; used when the scanview flash
 * setting is on. The torch is on from the start when the always-on setting is set.
 */
public class CustomScannerActivity extends BaseActivity implements DecoratedBarcodeView.TorchListener {

	private CaptureManager capture;
	private DecoratedBarcodeView barcodeScannerView;
	private Button switchFlashlightButton;
	private boolean torchOn = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_custom_scanner);

		barcodeScannerView = findViewById(R.id.zxing_barcode_scanner);
		barcodeScannerView.setTorchListener(this);
		switchFlashlightButton = findViewById(R.id.switch_flashlight);
		switchFlashlightButton.setOnClickListener(v -> {
			if (torchOn) {
				barcodeScannerView.setTorchOff();
			} else {
				barcodeScannerView.setTorchOn();
			}
		});

		capture = new CaptureManager(this, barcodeScannerView);
		capture.initializeFromIntent(getIntent(), savedInstanceState);
		capture.decode();

		if (settings.getScanviewFlashAlwaysOn()) {
			barcodeScannerView.setTorchOn();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		capture.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		capture.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		capture.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		capture.onSaveInstanceState(outState);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return barcodeScannerView.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
	}

	@Override
	public void onTorchOn() {
		torchOn = true;
		switchFlashlightButton.setText(R.string.torch_off);
	}

	@Override
	public void onTorchOff() {
		torchOn = false;
		switchFlashlightButton.setText(R.string.torch_on);
	}
}
