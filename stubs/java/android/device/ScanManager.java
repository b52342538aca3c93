/*
 * Stand-in for Urovo's android.device.ScanManager, a device SDK that no registry serves: lets the
 * project's scanner code run without a Urovo device. Its scanner gives no parameter strings, so the
 * app listens for the default decode action. Written for this project from its callers.
 */
package android.device;

public class ScanManager {

	private boolean open;

	public boolean getScannerState() {
		return open;
	}

	/** The decoded text always goes out as a broadcast here. */
	public boolean switchOutputMode(int mode) {
		return true;
	}

	public boolean openScanner() {
		open = true;
		return true;
	}

	public String[] getParameterString(int[] ids) {
		return new String[ids.length];
	}

	public boolean stopDecode() {
		return open;
	}
}
