/*
 * Scans over Bluetooth LE for a device whose advertised name starts with "DFU_WB:" or "DFU_PIR:"
 * and whose address equals Utils.deviceDfuAddress, then tells the DfuView that the device was
 * found or that the scan timed out. A start call checks BLE through the ScannerView, begins a
 * low-latency scan and arms a 30 second timer. The scan callback and the timer task share
 * isDfuFound, mScanning and the timer, and both read or change them under the presenter's monitor.
 * Either path stops the scan and the timer before it notifies the view.
 */
package focus.radiance.com.wbdfu.UI.Dfu;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.util.Log;

import focus.radiance.com.wbdfu.Common.TextFile;
import focus.radiance.com.wbdfu.Common.Utils;
import focus.radiance.com.wbdfu.R;
import focus.radiance.com.wbdfu.UI.BlePresenter.ScannerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * DfuPresenterImpl is class which provide implementation of {@link DfuPresenter}
 */

public class DfuPresenterImpl implements DfuPresenter {

    private final BluetoothAdapter bluetoothAdapter;
    /**
     * Keeps a second start from opening another scan; it is set after startScan and cleared by
     * every stop call.
     */
    private boolean mScanning = false;
    private Context context;
    private String TAG = getClass().getSimpleName();
    /**
     * Reset on each start; once set, later matching results are ignored and the timer task returns
     * without reporting.
     */
    private boolean isDfuFound = false; // flag for dfu found during scanning

    private DfuScanningTimer dfuScanningTimer;
    /**
     * Replaced on each start and nulled on stop; a null timer makes stopDfuScanningTimer do
     * nothing.
     */
    private Timer timer;
    private DfuView dfuView;
    private ScannerView scannerView;

    /**
     * This construction initialise dfuview, context, scanner view and bluetooth adapter
     */
    public DfuPresenterImpl(DfuView dfuView, Context context, ScannerView scannerView) {
        this.dfuView = dfuView;
        this.context = context;
        this.scannerView = scannerView;
        final BluetoothManager bluetoothManager = (BluetoothManager) context
                .getSystemService(Context.BLUETOOTH_SERVICE);
        // The adapter is fixed here, but the LE scanner is fetched from it again on each start and
        // stop.
        bluetoothAdapter = bluetoothManager.getAdapter();
    }

    /**
     * On Start scanning method.
     */
    @Override
    public void onStartDfuScanning() {
        // When BLE is off, the view is told and nothing starts, so mScanning, isDfuFound and the
        // timer keep their values.
        if (scannerView != null && !scannerView.isBleEnabled()) {
            scannerView.onBluetoothOff();
            return;
        }
        if (!mScanning) {
            TextFile.addData("onStartDfuScanning(): ");
            Log.e(TAG, "onStartDfuScanning: ");
            //START SCANNING DEVICE
            ScanSettings scanSettings = new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                    .build();

            // A filter with no criteria does not narrow the results; name and address matching
            // happens in onScanResult.
            ScanFilter.Builder builder = new ScanFilter.Builder();
            ScanFilter filter = builder.build();

            List<ScanFilter> filters = new ArrayList<>();
            filters.add(filter);
            bluetoothAdapter.getBluetoothLeScanner().startScan(filters, scanSettings, scanCallback);
            mScanning = true;
            // isDfuFound is cleared before the timer is armed, so a find from an earlier scan
            // cannot silence this scan's timeout.
            isDfuFound = false;
            startDfuScanningTimer();
            scannerView.onUpdateProgress(context.getString(R.string.dfu_scanning), context.getString(R.string.scanning_run_dfu), context.getString(R.string.stop));
        }
    }

    /**
     * On Stop scanning method.
     */
    @Override
    public void onStopDfuScanning() {
        // The scan is stopped only while the adapter is on, since switching it off ends the scan;
        // either way mScanning is cleared so that the next start scans again.
        if (mScanning && bluetoothAdapter.isEnabled()) {
            TextFile.addData("onStopDfuScanning(): ");
            Log.e(TAG, "onStopDfuScanning: ");
            bluetoothAdapter.getBluetoothLeScanner().stopScan(scanCallback);
        }
        mScanning = false;
    }

    private ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            Log.e(TAG, "onScanResult: " + result.getDevice().getName());

            // check for dfu result null pointer, dfu name and dfu address
            synchronized (DfuPresenterImpl.this) {
                // Matches on the name in the scan record, not on the device name logged above, and
                // needs all four conditions to hold.
                if (result.getScanRecord() != null && result.getScanRecord().getDeviceName() != null &&
                        (result.getScanRecord().getDeviceName().startsWith("DFU_WB:") ||result.getScanRecord().getDeviceName().startsWith("DFU_PIR:")) && !isDfuFound &&
                        Utils.deviceDfuAddress.equals(result.getDevice().getAddress())) {
                    Log.e(TAG, "onScanResult if: " + result.getScanRecord().getDeviceName());
                    // Scanning and the timeout are stopped before the view is told, and the
                    // timeout task ends at isDfuFound, so onDfuScanningTimeOut cannot follow a
                    // found device.
                    onStopDfuScanning();
                    stopDfuScanningTimer();
                    isDfuFound = true;
                    Log.e(TAG, "onDfuDeviceFound: " + result.getScanRecord().getDeviceName());
                    // Called while the presenter's monitor is held, on the thread that delivers
                    // scan callbacks.
                    dfuView.onDfuDeviceFound(result.getDevice());

                }
            }
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
        }

        @Override
        public void onScanFailed(int errorCode) {
        }
    };


    // start dfu scanning timer
    private synchronized void startDfuScanningTimer() {
        stopDfuScanningTimer();
        TextFile.addData("startDfuScanningTimer: ");
        Log.e(TAG, "startDfuScanningTimer: ");
        timer = new Timer();
        dfuScanningTimer = new DfuScanningTimer();
        // The first run comes 30000 ms after start. The period only matters if the task returns
        // early, because a timeout run cancels the timer.
        timer.scheduleAtFixedRate(dfuScanningTimer, 30000, 30000);
    }

    // stop dfu scanning timer
    private synchronized void stopDfuScanningTimer() {
        if (timer != null) {
            TextFile.addData("stopDfuScanningTimer: ");
            Log.e(TAG, "stopDfuScanningTimer: ");
            timer.cancel();
            // The Timer and its task are both cancelled; dfuScanningTimer is not nulled, but it is
            // read only while timer is non-null.
            dfuScanningTimer.cancel();
            timer = null;
        }
    }

    class DfuScanningTimer extends TimerTask {

        @Override
        public void run() {
            synchronized (DfuPresenterImpl.this) {
                if (isDfuFound)
                    return;
                // Java locks are reentrant, so the synchronized stop method can be called here
                // while the monitor is held. Cancelling the timer from its own task makes this run
                // its last.
                stopDfuScanningTimer();
                onStopDfuScanning();
                TextFile.addData("stopDfuScanningTimer run(): ");
                // Runs on the Timer's background thread, so the view must switch threads itself
                // before it touches the UI.
                dfuView.onDfuScanningTimeOut();
            }
        }
    }
}
