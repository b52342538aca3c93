/*
 * Stand-in for Urovo's android.device.ScanManager, a device SDK that no registry serves: lets the
 * project's scanner code run without a Urovo device. Its scanner gives no parameter strings, so the
 * app listens for the default decode action. Written for this project from its callers.
 */
package android.device;

public class ScanManager {

	private boolean open;
	private int outputMode;

	public boolean getScannerState() {
		return open;
	}

	public boolean switchOutputMode(int mode) {
		outputMode = mode;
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
