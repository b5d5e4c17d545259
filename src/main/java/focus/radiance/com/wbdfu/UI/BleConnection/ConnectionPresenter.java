/*
 * Declares the calls a UI uses to connect, disconnect, query connection state and stop the
 * watchdog.
 */
package focus.radiance.com.wbdfu.UI.BleConnection;

import android.bluetooth.BluetoothDevice;

public interface ConnectionPresenter {

    void onConnectionInitiate(BluetoothDevice device);

    void onDisConnectionInitiate(int deviceStatus);

    int getDeviceStatus();

    void onStopTimer();
}
