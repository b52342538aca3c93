/*
 * Stand-in for Zebra's EMDK, a device SDK that no registry serves: lets the project's scanner code
 * run without a Zebra device. Written for this project from its callers.
 */
package com.symbol.emdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.symbol.emdk.barcode.BarcodeManager;

public class EMDKManager {

	public enum FEATURE_TYPE { BARCODE }

	public interface EMDKListener {
		void onOpened(EMDKManager emdkManager);

		void onClosed();
	}

	private BarcodeManager barcodeManager = new BarcodeManager();

	/** Opens the manager and reports it to the listener on the main thread, as the device does. */
	public static EMDKResults getEMDKManager(Context context, EMDKListener listener) {
		new Handler(Looper.getMainLooper()).post(() -> listener.onOpened(new EMDKManager()));
		return new EMDKResults(EMDKResults.STATUS_CODE.SUCCESS);
	}

	public Object getInstance(FEATURE_TYPE type) {
		return type == FEATURE_TYPE.BARCODE ? barcodeManager : null;
	}

	public void release() {
		barcodeManager = null;
	}
}
