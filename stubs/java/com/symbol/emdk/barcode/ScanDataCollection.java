/*
 * Stand-in for Zebra's EMDK, a device SDK that no registry serves: lets the project's scanner code
 * run without a Zebra device. Written for this project from its callers.
 */
package com.symbol.emdk.barcode;

import java.util.ArrayList;

public class ScanDataCollection {

	public static class ScanData {
		private final String data;

		public ScanData(String data) {
			this.data = data;
		}

		public String getData() {
			return data;
		}
	}

	private final ScannerResults result;
	private final ArrayList<ScanData> scanData;

	public ScanDataCollection(ScannerResults result, ArrayList<ScanData> scanData) {
		this.result = result;
		this.scanData = scanData;
	}

	public ScannerResults getResult() {
		return result;
	}

	public ArrayList<ScanData> getScanData() {
		return scanData;
	}
}
