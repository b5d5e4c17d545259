/*
 * Callbacks the scanner presenter uses to check Bluetooth state, drive a progress display and hand
 * over the chosen device.
 */
package focus.radiance.com.wbdfu.UI.BlePresenter;

import android.bluetooth.BluetoothDevice;

public interface ScannerView {

    boolean isBleEnabled();

    void onDeviceFound(BluetoothDevice device);

    void onShowProgress(String title, String message, String buttonText);

    void onHideProgress();

    void onUpdateProgress(String title, String message, String buttonText);

    void onBluetoothOff();
}
