/*
 * Stand-in for Zebra's EMDK, a device SDK that no registry serves: lets the project's scanner code
 * run without a Zebra device. Written for this project from its callers.
 */
package com.symbol.emdk.barcode;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the listeners it is given: scan data handed to them reaches the app as from a device, and
 * enable() and read() report the states IDLE and WAITING as a scanner does.
 */
public class Scanner {

	public enum TriggerType { HARD, SOFT }

	public interface DataListener {
		void onData(ScanDataCollection scanDataCollection);
	}

	public interface StatusListener {
		void onStatus(StatusData statusData);
	}

	public TriggerType triggerType = TriggerType.SOFT;

	private final List<DataListener> dataListeners = new ArrayList<>();
	private final List<StatusListener> statusListeners = new ArrayList<>();
	private ScannerConfig config = new ScannerConfig();
	private boolean enabled;

	public void addDataListener(DataListener listener) {
		dataListeners.add(listener);
	}

	public void addStatusListener(StatusListener listener) {
		statusListeners.add(listener);
	}

	public void enable() throws ScannerException {
		enabled = true;
		status(StatusData.ScannerStates.IDLE);
	}

	public void read() throws ScannerException {
		if (!enabled) {
			throw new ScannerException("The scanner is not enabled");
		}
		status(StatusData.ScannerStates.WAITING);
	}

	public void release() throws ScannerException {
		enabled = false;
		dataListeners.clear();
		statusListeners.clear();
	}

	public ScannerConfig getConfig() throws ScannerException {
		return config;
	}

	public void setConfig(ScannerConfig config) throws ScannerException {
		this.config = config;
	}

	/** Status changes arrive later, as from the device. */
	private void status(StatusData.ScannerStates state) {
		for (StatusListener listener : new ArrayList<>(statusListeners)) {
			new Handler(Looper.getMainLooper()).post(() -> listener.onStatus(new StatusData(state)));
		}
	}
}
