/*
 * Drives MainActivity under Robolectric, with Ble standing in for the radio. LocalBroadcastManager
 * intents stand in for the DFU service's progress and error reports. Each test starts from setUp's
 * stored file path and version 1.2.3. start builds the activity, check advertises and connects a
 * device, and toDfu moves the clock on so the trigger and the wait for DFU mode follow. Stop is a
 * click on the progress dialog's cancel button, after which the tests read the statistics views
 * and the CSV file.
 */
package focus.radiance.com.wbdfu.UI.BlePresenter;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import cn.pedant.SweetAlert.SweetAlertDialog;
import focus.radiance.com.wbdfu.Ble;
import focus.radiance.com.wbdfu.Common.CsvFile;
import focus.radiance.com.wbdfu.Common.Utils;
import focus.radiance.com.wbdfu.R;
import focus.radiance.com.wbdfu.UI.ConfigPresenter.ConfigActivity;
import focus.radiance.com.wbdfu.UI.Dfu.DFUService;
import no.nordicsemi.android.dfu.DfuBaseService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The scan, check and DFU loop, Bluetooth recovery, Stop with the statistics and the CSV, and
 * Start again; the test plays the phone's Bluetooth, the devices and the DFU service.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Four addresses, so each device in a test gets its own statistics entry.
     */
    private static final String A1 = "AA:BB:CC:DD:EE:01", A2 = "AA:BB:CC:DD:EE:02", A3 = "AA:BB:CC:DD:EE:03", A4 = "AA:BB:CC:DD:EE:04";
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() {
        Ble.on();
        // The full path is stored in preferences; the bare name below is kept only in memory and
        // is what the CSV and the config screen show.
        Utils.setFileName("/sdcard/Download/wb_07_fw.zip", app);
        Utils.setUriFileNameLoad("wb_07_fw.zip");
        Utils.setVersionNo("001002003", app);
    }

    /**
     * Stop ends the loop, so that none of its timers acts on a later test.
     */
    @After
    public void tearDown() {
        // progress() casts the latest dialog, so this check avoids a ClassCastException when
        // another kind of dialog is on top.
        if (ShadowDialog.getLatestDialog() instanceof SweetAlertDialog) {
            stop();
        }
        // Takes the activity down fully, so its receivers and callbacks are released before the
        // next test.
        controller.pause().stop().destroy();
    }

    private void start() {
        // setup brings the activity to resumed; the idle lets work it posted, such as starting the
        // scan, run.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        Ble.idle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private SweetAlertDialog progress() {
        // Callers must know that the latest dialog is the SweetAlertDialog.
        return (SweetAlertDialog) ShadowDialog.getLatestDialog();
    }

    private void bluetooth(int state) {
        // Sent as the system's adapter-state broadcast; the adapter's own enabled flag is set
        // separately through its shadow.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
        Ble.idle();
    }

    /**
     * The phone's part of the app's own Bluetooth off and on.
     */
    private void cycleBluetooth() {
        // By this point the app has turned Bluetooth off itself.
        assertFalse(Ble.adapter().isEnabled());
        bluetooth(BluetoothAdapter.STATE_OFF);
        // 500 ms of fake clock is enough for the app to turn the adapter back on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(Ble.adapter().isEnabled());
        bluetooth(BluetoothAdapter.STATE_ON);
    }

    private void check(String address, String model, String firmware) {
        Ble.device(address, model, firmware);
        // "WB" is the name accepted for the default device type, and -50 is above the default -110
        // threshold.
        Ble.advertise(address, "WB", -50);
        Ble.connect(address);
    }

    /**
     * Checks a device that takes the update, up to the scan for it in DFU mode.
     */
    private void toDfu(String address) {
        check(address, "CR809-01", "1.0.0");
        // Two seconds lets the delayed disconnect run and the scan for the device in DFU mode
        // start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    private void dfu(String action, String extra, int value, String address) {
        // Sent locally, as the DFU service would report; the idle delivers it, since local
        // broadcasts go through the main looper.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(action)
                .putExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS, address).putExtra(extra, value));
        Ble.idle();
    }

    private void stop() {
        // The progress dialog's cancel button is the Stop control.
        progress().findViewById(cn.pedant.SweetAlert.R.id.cancel_button).performClick();
        Ble.idle();
    }

    @Test
    public void scanStartsAtOnceAndConnectsTheFirstMatchingDevice() {
        start();
        // One scan is running straight after start, with no user action.
        assertEquals(1, Ble.scans().size());
        assertTrue(progress().isShowing());
        assertEquals(activity.getString(R.string.scanning), progress().getTitleText());

        // A device named "MT" is not connected to while the default device type is set.
        Ble.advertise(A1, "MT", -50);
        assertNull(Ble.gatt(A1));
        Ble.advertise(A1, "WB", -50);
        assertNotNull(Ble.gatt(A1));
        // The scan is stopped once a device is chosen.
        assertTrue(Ble.scans().isEmpty());
    }

    @Test
    public void bluetoothOffAsksToTurnItOn() {
        // Bluetooth off before start, so no scan begins and the Bluetooth dialog shows instead.
        shadowOf(Ble.adapter()).setEnabled(false);
        start();
        assertTrue(Ble.scans().isEmpty());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Ble.idle();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
        // Request code 1 from Utils.showBluetoothDialog.
        assertEquals(1, request.requestCode);

        shadowOf(Ble.adapter()).setEnabled(true);
        // The STATE_ON broadcast closes the dialog and starts the scan.
        bluetooth(BluetoothAdapter.STATE_ON);
        assertFalse(dialog.isShowing());
        assertEquals(1, Ble.scans().size());
    }

    @Test
    public void aDeviceThatTakesTheUpdateIsPutInDfuMode() {
        start();
        toDfu(A1);
        assertEquals(0x01, shadowOf(Ble.gatt(A1)).getLatestWrittenBytes()[0]);
        // A device sent to DFU is not counted as ignored.
        assertEquals("0", text(R.id.btnIgnored));
        // On the DFU path the adapter stays on, and one scan looks for the device in DFU mode.
        assertTrue(Ble.adapter().isEnabled());
        assertEquals(1, Ble.scans().size());
        assertEquals(activity.getString(R.string.dfu_scanning), progress().getTitleText());
    }

    @Test
    public void dfuRunsOnTheDeviceInDfuModeAndCountsAPass() {
        start();
        toDfu(A1);
        // A DFU-mode name from another address does not start the service; the address must match
        // the device that was triggered.
        Ble.advertise(A2, "DFU_WB:1", -50);
        assertNull(shadowOf(app).getNextStartedService());
        Ble.advertise(A1, "DFU_WB:1", -50);
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(DFUService.class.getName(), service.getComponent().getClassName());
        assertEquals(A1, service.getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS));
        // The service gets the full path stored in preferences, not the bare name.
        assertEquals("/sdcard/Download/wb_07_fw.zip", service.getStringExtra(DfuBaseService.EXTRA_FILE_PATH));

        dfu(DfuBaseService.BROADCAST_PROGRESS, DfuBaseService.EXTRA_DATA, 50, A1);
        // Progress is shown as the uploading text followed by the percentage.
        assertEquals(activity.getString(R.string.uploading) + " 50 %", progress().getContentText());
        // A completed upload counts as one pass and one attempt, and scanning goes on.
        dfu(DfuBaseService.BROADCAST_PROGRESS, DfuBaseService.EXTRA_DATA, DfuBaseService.PROGRESS_COMPLETED, A1);
        assertEquals("1", text(R.id.btnPassed));
        assertEquals("1", text(R.id.btnAttempted));
        assertEquals(1, Ble.scans().size());

        // an error ends the run without a pass, and scanning goes on
        toDfu(A3);
        // A device advertising as DFU_PIR also starts the service here.
        Ble.advertise(A3, "DFU_PIR:1", -50);
        assertNotNull(shadowOf(app).getNextStartedService());
        // The error report from the DFU service ends this run.
        dfu(DfuBaseService.BROADCAST_ERROR, DfuBaseService.EXTRA_DATA, DfuBaseService.ERROR_DEVICE_DISCONNECTED, A3);
        assertEquals("1", text(R.id.btnPassed));
        assertEquals(1, Ble.scans().size());
        assertEquals(activity.getString(R.string.scanning), progress().getTitleText());
    }

    @Test
    public void bluetoothIsCycledAfterEachDeviceAndAnOutsideSwitchOffStops() {
        start();
        // The rejected model is counted both as ignored and as attempted.
        check(A1, "CR809-99", "1.0.0");
        assertEquals("1", text(R.id.btnIgnored));
        assertEquals("1", text(R.id.btnAttempted));
        cycleBluetooth();
        // The statistics panel is hidden while the loop runs.
        assertEquals(View.GONE, activity.findViewById(R.id.llStatistics).getVisibility());
        assertEquals(1, Ble.scans().size());

        // a device already in the statistics is passed over
        BluetoothGatt first = Ble.gatt(A1);
        Ble.advertise(A1, "WB", -50);
        // No new connection is made; the newest connection to A1 is still the first one.
        assertSame(first, Ble.gatt(A1));
        assertEquals(1, Ble.scans().size());

        // Bluetooth turned off from outside the app: the shadow is disabled before the broadcast,
        // unlike in cycleBluetooth.
        shadowOf(Ble.adapter()).setEnabled(false);
        bluetooth(BluetoothAdapter.STATE_OFF);
        // An outside switch-off ends the loop and shows the statistics.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.llStatistics).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // After a second of fake clock the app has not turned Bluetooth back on.
        assertFalse(Ble.adapter().isEnabled());
    }

    @Test
    public void stopShowsTheStatisticsAndExportsThem() throws Exception {
        start();
        check(A1, "CR809-99", "1.0.0");
        cycleBluetooth();
        stop();
        // Stop also ends the scan.
        assertTrue(Ble.scans().isEmpty());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.llStatistics).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.tvNoData).getVisibility());
        assertEquals(1, ((RecyclerView) activity.findViewById(R.id.recyclerStatistics)).getAdapter().getItemCount());
        // The header plus one row. A rejected model gives N/A as the device version, and the
        // update version comes from the stored digits as 1.2.3.
        assertEquals(Arrays.asList("MAC address, Model, File name, Result, Reason, Device version, Update version",
                A1 + ", CR809-99, wb_07_fw.zip, Ignored, Model does not match, N/A, 1.2.3"), Files.readAllLines(CsvFile.getFile().toPath()));
        // The dialog's text reports the CSV file's path.
        assertEquals(activity.getString(R.string.export, CsvFile.getFile().toString()), progress().getContentText());
    }

    @Test
    public void stopWithNoDeviceShowsNoData() {
        start();
        stop();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tvNoData).getVisibility());
        // With no device checked, the list gets no adapter at all.
        assertNull(((RecyclerView) activity.findViewById(R.id.recyclerStatistics)).getAdapter());
    }

    @Test
    public void everyStatusHasItsCsvColumnsAndItsRow() throws Exception {
        start();
        // One device per outcome: rejected model, same version, newer device, then a passed
        // update. Bluetooth is cycled after each ignored device.
        check(A1, "CR809-99", "1.0.0");
        cycleBluetooth();
        check(A2, "CR809-01", "1.2.3");
        cycleBluetooth();
        check(A3, "CR809-01", "1.10.0");
        cycleBluetooth();
        toDfu(A4);
        Ble.advertise(A4, "DFU_WB:1", -50);
        dfu(DfuBaseService.BROADCAST_PROGRESS, DfuBaseService.EXTRA_DATA, DfuBaseService.PROGRESS_COMPLETED, A4);
        stop();

        List<String> csv = Files.readAllLines(CsvFile.getFile().toPath());
        // csv.get(0) is the header, so the rows start at index 1 and keep the order in which the
        // devices were checked.
        assertEquals(Arrays.asList(A1 + ", CR809-99, wb_07_fw.zip, Ignored, Model does not match, N/A, 1.2.3",
                A2 + ", CR809-01, wb_07_fw.zip, Ignored, Firmware is the same, 1.2.3, 1.2.3",
                A3 + ", CR809-01, wb_07_fw.zip, Ignored, Device already updated, 1.10.0, 1.2.3",
                A4 + ", CR809-01, wb_07_fw.zip, Passed, -, 1.0.0, 1.2.3"), csv.subList(1, csv.size()));

        RecyclerView list = activity.findViewById(R.id.recyclerStatistics);
        StatisticsAdapter adapter = (StatisticsAdapter) list.getAdapter();
        // Null marks the passed row, which shows no reason.
        String[] reasons = {"Model does not match", "Firmware is the same", "Device already updated", null};
        for (int i = 0; i < 4; i++) {
            StatisticsAdapter.ViewHolder row = adapter.onCreateViewHolder(list, 0);
            adapter.onBindViewHolder(row, i);
            // The first 17 characters of each CSV row are the MAC address.
            assertEquals("MAC: " + csv.get(i + 1).substring(0, 17), row.tvMac.getText().toString());
            // Counters are numbered from 1.
            assertEquals(String.valueOf(i + 1), row.btnCounter.getText().toString());
            assertEquals(reasons[i] == null ? "Status: Passed" : "Status: Ignored", row.tvStatus.getText().toString());
            // Passed rows show green and ignored rows show orange.
            assertEquals(activity.getResources().getColor(reasons[i] == null ? R.color.green : R.color.orange), row.tvStatus.getCurrentTextColor());
            assertEquals(reasons[i] == null ? View.GONE : View.VISIBLE, row.tvReason.getVisibility());
            if (reasons[i] != null) {
                assertEquals("Reason: " + reasons[i], row.tvReason.getText().toString());
            }
        }
        // a row bound again for an entry with no status keeps nothing of its last one
        StatisticsAdapter.ViewHolder row = adapter.onCreateViewHolder(list, 0);
        adapter.onBindViewHolder(row, 0);
        // A new adapter over one empty entry binds the same holder, checking that a status-less
        // entry clears the text, reason and colour left by the last bind.
        new StatisticsAdapter(activity, new JSONArray("[{}]")).onBindViewHolder(row, 0);
        assertEquals("", row.tvStatus.getText().toString());
        assertEquals(View.GONE, row.tvReason.getVisibility());
        assertEquals(activity.getResources().getColor(R.color.grey), ((ColorDrawable) row.btnCounter.getBackground()).getColor());
    }

    @Test
    public void startAgainReopensTheFormFilledIn() {
        // Stored before start, so the config screen opened by Start can show them.
        Utils.setForceDown(true, app);
        Utils.setDeviceType(2, app);
        Utils.setRssiValue(-70, app);
        start();
        stop();
        // Start finishes MainActivity and starts ConfigActivity.
        activity.findViewById(R.id.btnStart).performClick();
        assertTrue(activity.isFinishing());
        Intent again = shadowOf(activity).getNextStartedActivity();
        assertEquals(ConfigActivity.class.getName(), again.getComponent().getClassName());

        // Built with the intent that MainActivity started, so any extras it carries reach the
        // config screen.
        ConfigActivity config = Robolectric.buildActivity(ConfigActivity.class, again).setup().get();
        assertEquals(View.VISIBLE, config.findViewById(R.id.ll).getVisibility());
        assertEquals(View.VISIBLE, config.findViewById(R.id.btnSubmit).getVisibility());
        // The stored version comes back as three zero-padded parts, one per field.
        assertEquals("001", ((TextView) config.findViewById(R.id.etVersion1)).getText().toString());
        assertEquals("002", ((TextView) config.findViewById(R.id.etVersion2)).getText().toString());
        assertEquals("003", ((TextView) config.findViewById(R.id.etVersion3)).getText().toString());
        // The config screen shows the bare name set in setUp.
        assertEquals("wb_07_fw.zip", ((TextView) config.findViewById(R.id.tvFileName)).getText().toString());
        assertTrue(((CheckBox) config.findViewById(R.id.checkForceDown)).isChecked());
        // Device type 2, stored above, shows as the MT choice.
        assertTrue(((RadioButton) config.findViewById(R.id.rdMT)).isChecked());
        assertEquals("-70", ((TextView) config.findViewById(R.id.tvRssiValue)).getText().toString());
    }
}
