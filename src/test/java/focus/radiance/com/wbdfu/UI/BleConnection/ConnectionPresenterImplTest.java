/*
 * Runs ConnectionPresenterImpl through one whole connection per check, using Ble's simulated
 * device. It reads the outcome from three places: the status the presenter stores in
 * DeviceDfuStatus, the view calls that Recorder logs into calls, and whether exactly one 0x01 byte
 * was written. In these tests, check returns 1 alongside onModelError, 2 alongside onVersionError
 * (device newer) and 3 alongside onVersionSame. It returns 0 when nothing was stored, which is the
 * case where the trigger is written. Every check uses the same address with a fresh presenter and
 * status.
 */
package focus.radiance.com.wbdfu.UI.BleConnection;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import focus.radiance.com.wbdfu.Ble;
import focus.radiance.com.wbdfu.Common.Utils;
import focus.radiance.com.wbdfu.UI.BlePresenter.ScannerView;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The model, file-name and version rules that decide between ignoring a device and sending it the
 * DFU trigger.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectionPresenterImplTest {
    private static final String ADDRESS = "AA:BB:CC:DD:EE:01";
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Shared by both Recorder instances, so calls from the connection view and the scanner view
     * land in one list.
     */
    private final List<String> calls = new ArrayList<>();
    private DeviceDfuStatus status;
    private BluetoothGatt gatt;

    @Before
    public void setUp() {
        Ble.on();
        // The stored update version for every check is 1.2.3.
        Utils.setVersionNo("001002003", context);
    }

    /**
     * Connects a device with the given model and firmware while the given file is chosen; returns
     * the status stored for it, or 0 when none was.
     */
    private int check(String file, String model, String firmware) throws Exception {
        calls.clear();
        // Stored in preferences, so it stays in effect for later checks in the same test until the
        // next check overwrites it.
        Utils.setFileName("/sdcard/Download/" + file, context);
        status = new DeviceDfuStatus();
        // One Recorder serves as the ConnectionView and another as the ScannerView.
        ConnectionPresenterImpl presenter = new ConnectionPresenterImpl(new Recorder(), new Recorder(), context, status);
        BluetoothDevice device = Ble.device(ADDRESS, model, firmware);
        presenter.onConnectionInitiate(device);
        // Returns only after discovery, the reads and the presenter's decision have run.
        gatt = Ble.connect(ADDRESS);
        presenter.onStopTimer();
        int n = status.getDeviceStatistics().length();
        // Reads the newest statistics entry; a device sent to DFU leaves none, giving 0.
        return n == 0 ? 0 : status.getDeviceStatistics().getJSONObject(n - 1).getInt(DeviceDfuStatus.STATUS);
    }

    private boolean triggered() {
        // Null when the app wrote nothing on this connection.
        byte[] written = shadowOf(gatt).getLatestWrittenBytes();
        // The trigger is exactly one byte of value 0x01; any other write does not count.
        return written != null && written.length == 1 && written[0] == 0x01;
    }

    @Test
    public void modelIsCheckedAgainstTheFileName() throws Exception {
        // A model the wb file does not accept is stored as 1 and nothing is written.
        assertEquals(1, check("wb_07_fw.zip", "CR809-99", "1.1.0"));
        assertTrue(calls.contains("onModelError") && calls.contains("isDfuEnable false"));
        assertFalse(triggered());

        // The pir file rejects a CR809 model but accepts WB-PIR, which then goes on to the version
        // check.
        assertEquals(1, check("pir_0b_fw.zip", "CR809-01", "1.1.0"));
        assertEquals(3, check("pir_0b_fw.zip", "WB-PIR", "1.2.3"));

        // a known model that the file is not made for goes to DFU without a version check
        assertEquals(0, check("wb_10_fw.zip", "CR809-01", "1.2.3"));
        // Unlike the rejected model at the start, this device gets the trigger.
        assertTrue(triggered());
        // Further file and model pairs that pass the model check; with version 1.2.3 each ends as
        // 3.
        assertEquals(3, check("wb_10_fw.zip", "CR809-04", "1.2.3"));
        assertEquals(3, check("wb_0a_fw.zip", "CR809-TET", "1.2.3"));
        assertEquals(3, check("cr_809_fw.zip", "CR809-01", "1.2.3"));
    }

    @Test
    public void versionDecidesBetweenIgnoreAndDfu() throws Exception {
        // With the same version the device's reported text is stored as its version.
        assertEquals(3, check("wb_07_fw.zip", "CR809-01", "1.2.3"));
        assertTrue(calls.contains("onVersionSame"));
        assertEquals("1.2.3", status.getDeviceStatistics().getJSONObject(0).getString(DeviceDfuStatus.DEVICE_VERSION));

        // 1.10.0 is newer than 1.2.3 because 10 > 2, so the result is 2 and no trigger is written.
        assertEquals(2, check("wb_07_fw.zip", "CR809-01", "1.10.0"));
        assertTrue(calls.contains("onVersionError") && calls.contains("isDfuEnable false"));
        assertFalse(triggered());

        // An older device, 1.2.0, gets the trigger and leaves no entry.
        assertEquals(0, check("wb_07_fw.zip", "CR809-01", "1.2.0"));
        assertTrue(triggered());

        Utils.setForceDown(true, context);
        // With force on, even the newer 1.10.0 is sent the trigger.
        assertEquals(0, check("wb_07_fw.zip", "CR809-01", "1.10.0"));
        assertTrue(triggered());
        Utils.setForceDown(false, context);
    }

    @Test
    public void triggerWriteReportsDfuThenDisconnects() throws Exception {
        check("wb_07_fw.zip", "CR809-01", "1.0.0");
        // The single trigger byte is the last thing written on the connection.
        assertArrayEquals(new byte[]{0x01}, shadowOf(gatt).getLatestWrittenBytes());
        assertTrue(calls.contains("isDfuEnable true " + ADDRESS));
        // The disconnect waits on a timer, so it has not happened straight after the write.
        assertFalse(calls.contains("onDisconnected"));

        // Moving the fake clock on by 2 s lets the delayed disconnect run, and the connection is
        // closed.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(calls.contains("onDisconnected"));
        assertTrue(shadowOf(gatt).isClosed());
        // A device sent to DFU has no statistics entry at this point.
        assertNull(status.getDeviceStatistics().optJSONObject(0));
    }

    @Test
    public void aNewConnectionClosesTheOneBeforeIt() {
        ConnectionPresenterImpl presenter = new ConnectionPresenterImpl(new Recorder(), new Recorder(), context, new DeviceDfuStatus());
        // Only opens the connection; Ble.connect is never called here.
        presenter.onConnectionInitiate(Ble.device(ADDRESS, "CR809-01", "1.0.0"));
        BluetoothGatt old = Ble.gatt(ADDRESS);
        presenter.onStopTimer();
        presenter.onConnectionInitiate(Ble.device("AA:BB:CC:DD:EE:02", "CR809-01", "1.0.0"));
        // Opening the second device's connection closes the first one's.
        assertTrue(shadowOf(old).isClosed());
    }

    /**
     * Logs each callback by name. isDfuEnable is logged twice, with and without the address, so a
     * test can match either form.
     */
    private class Recorder implements ConnectionView, ScannerView {
        public void onConnected(BluetoothGatt gatt) {
            calls.add("onConnected");
        }

        public void onDisconnected() {
            calls.add("onDisconnected");
        }

        public void onServiceDiscovered() {
            calls.add("onServiceDiscovered");
        }

        public void onModelError() {
            calls.add("onModelError");
        }

        public void onVersionError() {
            calls.add("onVersionError");
        }

        public void onVersionSame() {
            calls.add("onVersionSame");
        }

        public void isDfuEnable(boolean b, String address) {
            calls.add("isDfuEnable " + b);
            calls.add("isDfuEnable " + b + " " + address);
        }

        public boolean isBleEnabled() {
            return true;
        }

        public void onDeviceFound(BluetoothDevice device) {
        }

        public void onShowProgress(String title, String message, String buttonText) {
        }

        public void onHideProgress() {
        }

        public void onUpdateProgress(String title, String message, String enabled) {
        }

        public void onBluetoothOff() {
        }
    }
}
