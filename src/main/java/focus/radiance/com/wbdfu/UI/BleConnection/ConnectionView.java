/*
 * Callbacks the connection presenter uses to report connection, check results and DFU enablement
 * per address.
 */
package focus.radiance.com.wbdfu.UI.BleConnection;

import android.bluetooth.BluetoothGatt;

public interface ConnectionView {
    void onConnected(BluetoothGatt gatt);

    void onDisconnected();

    void onServiceDiscovered();

    void onModelError();

    void onVersionError();

    void onVersionSame();

    void isDfuEnable(boolean isEnable, String address);
}
