/*
 * Stand-in for Zebra's EMDK, a device SDK that no registry serves: lets the project's scanner code
 * run without a Zebra device. Written for this project from its callers.
 */
package com.symbol.emdk.barcode;

public class ScannerConfig {

	public static class ScanParams {
		public boolean decodeHapticFeedback;
	}

	public final ScanParams scanParams = new ScanParams();

	public boolean isParamSupported(String param) {
		return param.equals("config.scanParams.decodeHapticFeedback");
	}
}
