package focus.radiance.com.wbdfu.UI.Dfu;

import android.bluetooth.BluetoothDevice;

/**
 * Dfu view provide methods for updating activity view
 */

public interface DfuView {
    /**
     * On DFU scanning timeout
     */
    void onDfuScanningTimeOut();

    /**
     * On DFU device found
     */
    void onDfuDeviceFound(BluetoothDevice bluetoothDevice);
}
