/*
 * Runs a Bluetooth LE scan and hands the first suitable device to the ScannerView. onStartScanning
 * starts an unfiltered low-latency scan and a 15 second timer. In scanCallback each result is
 * checked by advertised name against the chosen device type. onDeviceFound then checks it against
 * the addresses already in the DeviceDfuStatus statistics and against the RSSI threshold. The
 * first result to pass stops the scan and the timer and goes to the view, and if no name-matched
 * result arrives within 15 seconds the timer task restarts the scan. The timer task runs on the
 * Timer's own thread, so every change to mScanning, isFound, matchCount and the timer happens
 * while holding the presenter's lock.
 */
package focus.radiance.com.wbdfu.UI.BlePresenter;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.util.Log;

import focus.radiance.com.wbdfu.Common.Protocol;
import focus.radiance.com.wbdfu.Common.TextFile;
import focus.radiance.com.wbdfu.Common.Utils;
import focus.radiance.com.wbdfu.R;
import focus.radiance.com.wbdfu.UI.BleConnection.DeviceDfuStatus;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScannerPresenterImpl implements ScannerPresenter {
    private final BluetoothAdapter ba;
    private ScannerView scannerView;
    /**
     * True from a started scan until onStopScanning; it keeps the same callback from being
     * registered for a second scan.
     */
    private boolean mScanning = false;
    private Context context;
    private String TAG = getClass().getSimpleName();
    private DeviceDfuStatus deviceDfuStatus;
    /**
     * Set once a device has been handed to the view; later results are ignored until the next
     * onStartScanning clears it.
     */
    private boolean isFound = false;
    /**
     * Timer for the no-result check; it is null whenever no check is scheduled.
     */
    private Timer timer;
    private ScanningIssue scanningIssue;
    /**
     * Counts name-matched results in the current scan before a device is found, including ones
     * rejected for a past address or a weak signal; the timer restarts the scan only while this is
     * zero.
     */
    private int matchCount = 0;

    ScannerPresenterImpl(ScannerView scannerView, Context context, DeviceDfuStatus deviceDfuStatus) {
        this.scannerView = scannerView;
        this.context = context;
        this.deviceDfuStatus = deviceDfuStatus;

        // The adapter is taken once from the system Bluetooth service and reused for every scan
        // start and stop.
        BluetoothManager bm = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        this.ba = bm.getAdapter();

    }

    @Override
    public synchronized void onStartScanning() {
        // Check whether Bluetooth is enabled
        if (scannerView != null && !scannerView.isBleEnabled()) {
            scannerView.onBluetoothOff();
            return;
        }

        // A repeated call while a scan is running does nothing.
        if (!mScanning) {
            Log.e(TAG, "onStartScanning: ");

            //for setting scan mode of device
            ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();

            //for applying filters
            ScanFilter.Builder builder = new ScanFilter.Builder();

            // A filter with no criteria matches every advertisement, so device selection happens
            // by name in scanCallback.
            ScanFilter filter = builder.build();

            //make the filters as a list
            List<ScanFilter> filters = new ArrayList<>();
            filters.add(filter);

            // Start the scanning
            ba.getBluetoothLeScanner().startScan(filters, settings, scanCallback);
            mScanning = true;
            // Clearing isFound lets results through again after a previous scan stopped on a found
            // device, and matchCount restarts at zero for this scan's timer check.
            isFound = false;
            scannerView.onShowProgress(context.getString(R.string.scanning), context.getString(R.string.scanning_run), context.getString(R.string.stop));
            matchCount = 0;
            TextFile.addData("onStartScanning");
            // Replaces any existing timer, so each started scan gets its own 15 second check.
            startScanTimer();
        }
    }

    @Override
    public synchronized void onStopScanning() {
        // The scan is stopped only while the adapter is on, since switching it off ends the scan;
        // either way mScanning is cleared so that a later start scans again.
        if (mScanning && ba.isEnabled()) {
            Log.e(TAG, "onStopScanning: ");
            // stop the scanning
            ba.getBluetoothLeScanner().stopScan(scanCallback);
            TextFile.addData("onStopScanning");
            stopScanTimer();
        }
        mScanning = false;
    }

    /**
     * A name-matched result is accepted only if no device has been found yet in this scan, its
     * address is not already in the statistics, and its RSSI is strictly above the threshold from
     * Utils.getRssiValue. Example: with a threshold of -70, a result at -65 is accepted, while one
     * at -70 is skipped but still counted in matchCount.
     */
    private synchronized void onDeviceFound(ScanResult result) {
        if (!isFound) {
            matchCount++;

            if (!checkPast(result.getDevice().getAddress())) {
                if (result.getRssi() > Utils.getRssiValue(context)) {
                    TextFile.addData("onScanResult checkPast: " + result.getDevice().getAddress() + ", " + result.getRssi());
                    // The scan and the timer are stopped before the view is told, so no restart
                    // follows the chosen device; isFound then turns away any result already on its
                    // way.
                    onStopScanning();
                    isFound = true;
                    Log.e(TAG, "onDeviceFound: " + result.getDevice().getName() + ", " + result.getRssi());
                    scannerView.onUpdateProgress(context.getString(R.string.device_found), context.getString(R.string.trying_to_connect) + " " + result.getDevice().getAddress(), context.getString(R.string.stop));
                    scannerView.onDeviceFound(result.getDevice());
                }
            }
        }
    }

    @Override
    public boolean isScanningRunning() {
        return mScanning;
    }

    @Override
    public void onStopTimer() {
        stopScanTimer();
    }

    /**
     * For fetching the past device details
     */
    private boolean checkPast(String mac) {
        JSONArray jsonArray = deviceDfuStatus.getDeviceStatistics();
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                if (jsonObject.optString(DeviceDfuStatus.ADDRESS).equals(mac)) {
                    return true;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                return false;
            }
        }
        return false;
    }

    /**
     * callback when scanned device present
     */
    private ScanCallback scanCallback = new ScanCallback() {
        // Selects results by the advertised name in the scan record. The type from
        // Utils.getDeviceType decides whether R.string.wb, R.string.mt or either name is accepted,
        // compared ignoring case. Results with no scan record or no name are dropped before any
        // check.
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);

            Log.e(TAG, "onScanResult: " + result.getDevice().getAddress() + "," + isFound + ", " + result.getRssi());
            TextFile.addData("onScanResult: " + result.getDevice().getAddress() + "," + isFound);

            if (result.getScanRecord() != null && result.getScanRecord().getDeviceName() != null) {
                int type = Utils.getDeviceType(context);
                if (type == Protocol.WB_TYPE && result.getScanRecord().getDeviceName().equalsIgnoreCase(context.getString(R.string.wb))) {
                    onDeviceFound(result);
                } else if (type == Protocol.MT_TYPE && result.getScanRecord().getDeviceName().equalsIgnoreCase(context.getString(R.string.mt))) {
                    onDeviceFound(result);
                } else if (type == Protocol.BOTH_TYPE && (result.getScanRecord().getDeviceName().equalsIgnoreCase(context.getString(R.string.wb)) || result.getScanRecord().getDeviceName().equalsIgnoreCase(context.getString(R.string.mt)))) {
                    onDeviceFound(result);
                }
            }
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            super.onBatchScanResults(results);
        }

        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
        }
    };

    /**
     * call when no devices found
     */
    class ScanningIssue extends TimerTask {
        /**
         * With matchCount above zero the scan keeps running after this check, with no further
         * timer.
         */
        @Override
        public void run() {
            // Cancels its own timer first, so each scan gets one 15 second check; onStartScanning
            // schedules the next. The lock keeps a device from being found in between.
            synchronized (ScannerPresenterImpl.this) {
                stopScanTimer();
                Log.e(TAG, "run: " + matchCount);
                if (matchCount <= 0) {
                    TextFile.addData("ScanningIssue run");
                    scannerView.onHideProgress();
                    // The stop must come first, since onStartScanning does nothing while mScanning
                    // is true; the restart resets the counters and schedules a new timer.
                    onStopScanning();
                    onStartScanning();
                }
            }
        }
    }


    /**
     * The first run comes 15 seconds after the scan starts, and the fixed-rate repeat does not
     * fire because run cancels the timer on its first execution. It is called only from
     * onStartScanning, under the presenter's lock.
     */
    private void startScanTimer() {
        // Cancelling first keeps a single timer alive, so an older one cannot restart the scan on
        // its own schedule.
        stopScanTimer();
        TextFile.addData("startScanTimer");
        Log.e(TAG, "startScanTimer: ");
        timer = new Timer();
        scanningIssue = new ScanningIssue();
        timer.scheduleAtFixedRate(scanningIssue, 15000, 15000);
    }

    /**
     * Does nothing when no timer is set, so callers need not check. Cancelling the Timer ends its
     * thread, and nulling the field marks that no check is pending.
     */
    private synchronized void stopScanTimer() {
        if (timer != null) {
            TextFile.addData("stopScanTimer");
            Log.e(TAG, "stopScanTimer: ");
            timer.cancel();
            scanningIssue.cancel();
            timer = null;
        }
    }
}
