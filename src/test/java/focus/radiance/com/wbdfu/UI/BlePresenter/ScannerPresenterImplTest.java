/*
 * Drives ScannerPresenterImpl through one advertisement at a time and checks which ones reach the
 * view's onDeviceFound. Each check builds a fresh presenter, starts a scan, has Ble advertise one
 * device, reads whether scanning is still running and then stops it. The shared found list records
 * which addresses arrived. The device type and RSSI threshold are stored through Utils on the
 * application context, and the DeviceDfuStatus field holds devices already counted, so all three
 * carry over between the checks of one test.
 */
package focus.radiance.com.wbdfu.UI.BlePresenter;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import focus.radiance.com.wbdfu.Ble;
import focus.radiance.com.wbdfu.Common.Protocol;
import focus.radiance.com.wbdfu.Common.Utils;
import focus.radiance.com.wbdfu.UI.BleConnection.DeviceDfuStatus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Which advertisements the scan hands on: device type, RSSI threshold, devices already counted.
 */
@RunWith(RobolectricTestRunner.class)
public class ScannerPresenterImplTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final DeviceDfuStatus status = new DeviceDfuStatus();
    private final List<String> found = new ArrayList<>();

    @Before
    public void setUp() {
        Ble.on();
    }

    /**
     * Returns true when the advertised address reached onDeviceFound; found is cleared first so
     * only this scan counts.
     */
    private boolean found(String address, String name, int rssi) {
        found.clear();
        ScannerPresenterImpl presenter = new ScannerPresenterImpl(new ScannerView() {
            public boolean isBleEnabled() {
                return true;
            }

            public void onDeviceFound(BluetoothDevice device) {
                found.add(device.getAddress());
            }

            public void onShowProgress(String title, String message, String buttonText) {
            }

            public void onHideProgress() {
            }

            public void onUpdateProgress(String title, String message, String enabled) {
            }

            public void onBluetoothOff() {
            }
        }, context, status);
        presenter.onStartScanning();
        Ble.advertise(address, name, rssi);
        boolean scanning = presenter.isScanningRunning();
        presenter.onStopScanning();
        // A taken device must end the scan, and an ignored one must leave it running: when found
        // holds one address, isEmpty() is false, so isScanningRunning() had to be false before
        // onStopScanning().
        assertEquals(found.isEmpty(), scanning);
        return !found.isEmpty();
    }

    @Test
    public void deviceTypeSelectsTheAdvertisedNames() {
        String a = "AA:BB:CC:DD:EE:01";
        assertTrue(found(a, "WB", -50));
        // The default type takes WB in either letter case but not MT.
        assertTrue(found(a, "wb", -50));
        assertFalse(found(a, "MT", -50));
        Utils.setDeviceType(Protocol.MT_TYPE, context);
        assertTrue(found(a, "MT", -50));
        assertFalse(found(a, "WB", -50));
        Utils.setDeviceType(Protocol.BOTH_TYPE, context);
        assertTrue(found(a, "WB", -50));
        assertTrue(found(a, "MT", -50));
        // Even with both types selected, a name such as DFU_WB:1 is passed over.
        assertFalse(found(a, "DFU_WB:1", -50));
    }

    @Test
    public void onlyDevicesAboveTheThresholdAndNotYetCountedAreTaken() {
        // With the default threshold, -109 still counts.
        assertTrue(found("AA:BB:CC:DD:EE:01", "WB", -109));
        Utils.setRssiValue(-70, context);
        // The threshold is strict: at -70 the device is refused, and at -69 it is taken.
        assertFalse(found("AA:BB:CC:DD:EE:01", "WB", -70));
        assertTrue(found("AA:BB:CC:DD:EE:01", "WB", -69));

        status.insertData("AA:BB:CC:DD:EE:01", "CR809-01", "wb_07_fw.zip", 3, "1.2.3", "001002003");
        // Once an address is inserted into status it is skipped, while another address with the
        // same name and RSSI is still taken.
        assertFalse(found("AA:BB:CC:DD:EE:01", "WB", -50));
        assertTrue(found("AA:BB:CC:DD:EE:02", "WB", -50));
    }
}
