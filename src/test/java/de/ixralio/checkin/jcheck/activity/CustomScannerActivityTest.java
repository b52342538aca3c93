package de.ixralio.checkin.jcheck.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.Button;

import com.journeyapps.barcodescanner.CaptureActivity;

import de.ixralio.checkin.jcheck.R;

import org.junit.Test;

public class CustomScannerActivityTest extends AppTestBase {

	@Test
	public void flashScannerOpensWithTorchOnWhenAlwaysOnAndPlainScannerOtherwise() {
		settings.setScanviewFlashAlwaysOn(true);
		MobileCheckinActivity checkin = launch();

		CustomScannerActivity scanner = follow(checkin, CustomScannerActivity.class);
		Button torch = scanner.findViewById(R.id.switch_flashlight);
		assertEquals("Torch off", torch.getText().toString());
		torch.performClick();
		assertEquals("Torch on", torch.getText().toString());

		settings.setScanviewFlash(false);
		shadowOf(checkin).clickMenuItem(R.id.menuScan);
		follow(checkin, CaptureActivity.class);
	}
}
