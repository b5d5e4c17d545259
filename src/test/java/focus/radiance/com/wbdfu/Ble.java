/*
 * Test helper that uses Robolectric shadows as the phone's Bluetooth adapter and its BLE
 * peripherals. on() resets state for a test. device() sets a GATT connection interceptor that adds
 * the Device Information service and the app's own service once the app connects. advertise()
 * feeds a scan result to the app's running scan callbacks. connect() completes the app's latest
 * connection. advertise and connect both run the main looper before returning, so the app's
 * reaction is complete when they return. The device map is static and shared by every test until
 * on() clears it.
 */
package focus.radiance.com.wbdfu;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import focus.radiance.com.wbdfu.Common.Protocol;

import static org.robolectric.Shadows.shadowOf;

/**
 * The test's part of the phone's Bluetooth and of the BLE devices, on Robolectric's shadows.
 */
public class Ble {
    /**
     * Robolectric keeps a device's state on the object, so each address keeps one object.
     */
    private static final Map<String, BluetoothDevice> devices = new HashMap<>();

    /**
     * Bluetooth on, no devices yet.
     */
    public static void on() {
        // Dropping the cached devices also drops their interceptors, so one test's model and
        // firmware cannot answer in the next.
        devices.clear();
        shadowOf(adapter()).setEnabled(true);
    }

    public static BluetoothAdapter adapter() {
        return BluetoothAdapter.getDefaultAdapter();
    }

    public static void idle() {
        // Runs the main-looper tasks due now without moving the clock, so delayed work such as
        // timers stays queued.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static List<ScanCallback> scans() {
        // Copied, so a callback that stops its scan while being called does not change the list
        // being iterated.
        return new ArrayList<>(shadowOf(adapter().getBluetoothLeScanner()).getScanCallbacks());
    }

    /**
     * Delivers an advertisement with the given name to every scan running now.
     */
    public static void advertise(String address, String name, int rssi) {
        // Builds one advertising structure: a length byte counting the type byte plus the name,
        // the complete-local-name type 0x09, then the UTF-8 name. "WB" gives {3, 0x09, 'W', 'B'}.
        byte[] bytes = name.getBytes(StandardCharsets.UTF_8);
        byte[] adv = new byte[bytes.length + 2];
        adv[0] = (byte) (bytes.length + 1);
        adv[1] = 0x09;
        System.arraycopy(bytes, 0, adv, 2, bytes.length);
        // parseFromBytes is hidden API, so it is called by reflection.
        ScanRecord record = ReflectionHelpers.callStaticMethod(ScanRecord.class, "parseFromBytes", ClassParameter.from(byte[].class, adv));
        // The rssi argument is the value the app compares with its threshold; the timestamp is
        // taken from the same clock the system uses for scan results.
        ScanResult result = new ScanResult(device(address), 1, 1, 0, 255, 127, rssi, 0, record, SystemClock.elapsedRealtimeNanos());
        for (ScanCallback callback : scans()) {
            // Every registered callback gets the result and no scan filters are applied here, so
            // the app's own checks decide whether to connect.
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
        // Lets work that the app posts from onScanResult run before advertise returns.
        idle();
    }

    private static BluetoothGattCharacteristic characteristic(UUID uuid, String value) {
        // Readable, so the app can read model and firmware, and writable, so it can send its
        // trigger.
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid, BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        if (value != null) {
            // A null value leaves the characteristic empty; the write characteristic is made that
            // way.
            c.setValue(value.getBytes(StandardCharsets.UTF_8));
        }
        return c;
    }

    /**
     * A device that reports the given model number and firmware revision, with the app's write
     * characteristic.
     */
    public static BluetoothDevice device(String address, final String model, final String firmware) {
        BluetoothDevice device = device(address);
        // Runs when the app calls connectGatt on this device and adds the services that discovery
        // will find. A later call for the same address sets a new interceptor on the same cached
        // object.
        shadowOf(device).setGattConnectionInterceptor(gatt -> {
            BluetoothGattService info = new BluetoothGattService(Protocol.DEVICE_INFORMATION_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            info.addCharacteristic(characteristic(Protocol.MODEL_NO_UUID, model));
            info.addCharacteristic(characteristic(Protocol.FIRMWARE_VERSION_UUID, firmware));
            BluetoothGattService custom = new BluetoothGattService(Protocol.WB_APP_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            custom.addCharacteristic(characteristic(Protocol.WRITE_UUID, null));
            shadowOf(gatt).addDiscoverableService(info);
            shadowOf(gatt).addDiscoverableService(custom);
        });
        return device;
    }

    private static BluetoothDevice device(String address) {
        if (!devices.containsKey(address)) {
            devices.put(address, adapter().getRemoteDevice(address));
        }
        return devices.get(address);
    }

    /**
     * The latest connection the app opened to the device, or null.
     */
    public static BluetoothGatt gatt(String address) {
        List<BluetoothGatt> gatts = shadowOf(device(address)).getBluetoothGatts();
        // The shadow lists connections in the order they were opened, so the last one is the
        // newest.
        return gatts.isEmpty() ? null : gatts.get(gatts.size() - 1);
    }

    /**
     * The device accepts the app's latest connection; the app's GATT exchange follows at once.
     */
    public static BluetoothGatt connect(String address) {
        // A connection must already have been opened by the app; with none, gatt is null and the
        // shadow lookup fails.
        BluetoothGatt gatt = gatt(address);
        // Reports the link as connected to the app's callback; the idle that follows lets
        // discovery, reads and the decision all run.
        shadowOf(gatt).notifyConnection(address);
        idle();
        return gatt;
    }
}
