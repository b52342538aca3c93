/*
 * Stand-in for Zebra's EMDK, a device SDK that no registry serves: lets the project's scanner code
 * run without a Zebra device. Written for this project from its callers.
 */
package com.symbol.emdk.barcode;

public class StatusData {

	public enum ScannerStates { IDLE, WAITING, SCANNING, ERROR, DISABLED }

	private final ScannerStates state;

	public StatusData(ScannerStates state) {
		this.state = state;
	}

	public ScannerStates getState() {
		return state;
	}

	public String getFriendlyName() {
		return "Scanner";
	}
}
