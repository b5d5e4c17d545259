/*
 * Runs a repeated Bluetooth LE firmware-update loop on one screen. A scanner presenter finds a
 * device and a connection presenter connects and checks it. On disconnect the activity either
 * restarts scanning through a Bluetooth off/on cycle, or starts a DFU scan and then the Nordic DFU
 * service for the device that scan finds. One progress dialog, held in the sweetAlertDialog field,
 * is changed from presenter callbacks and DFU progress events by posting to the main-thread
 * handler. The flags isCancel, isDfuEnabled, isDfuRunning, isSelfToggle and isOS decide whether
 * each callback resumes the loop or stops it, and on stop the shared DeviceDfuStatus rows are
 * exported to a CSV file and listed.
 */
package focus.radiance.com.wbdfu.UI.BlePresenter;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import focus.radiance.com.wbdfu.Common.CsvFile;
import focus.radiance.com.wbdfu.Common.Protocol;
import focus.radiance.com.wbdfu.Common.TextFile;
import focus.radiance.com.wbdfu.Common.Utils;
import focus.radiance.com.wbdfu.R;
import focus.radiance.com.wbdfu.UI.BleConnection.ConnectionPresenter;
import focus.radiance.com.wbdfu.UI.BleConnection.ConnectionPresenterImpl;
import focus.radiance.com.wbdfu.UI.BleConnection.ConnectionView;
import focus.radiance.com.wbdfu.UI.BleConnection.DeviceDfuStatus;
import focus.radiance.com.wbdfu.UI.ConfigPresenter.ConfigActivity;
import focus.radiance.com.wbdfu.UI.Dfu.DFUService;
import focus.radiance.com.wbdfu.UI.Dfu.DfuPresenter;
import focus.radiance.com.wbdfu.UI.Dfu.DfuPresenterImpl;
import focus.radiance.com.wbdfu.UI.Dfu.DfuView;
import cn.pedant.SweetAlert.SweetAlertDialog;

import java.util.Timer;
import java.util.TimerTask;

import no.nordicsemi.android.dfu.DfuProgressListener;
import no.nordicsemi.android.dfu.DfuServiceController;
import no.nordicsemi.android.dfu.DfuServiceInitiator;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;

import org.json.JSONException;

public class MainActivity extends AppCompatActivity implements ScannerView, ConnectionView, DfuView, View.OnClickListener {
    private String TAG = getClass().getSimpleName();
    private ScannerPresenter scannerPresenter;
    private ConnectionPresenter connectionPresenter;
    private DfuPresenter dfuPresenter;
    private BluetoothOnOff bluetoothOnOff;
    private Context context;
    private Handler handler;
    private SweetAlertDialog sweetAlertDialog;
    /**
     * Set by the dialog's cancel button and never reset in this class, so afterwards disconnects,
     * DFU results and scan timeouts end the loop instead of restarting it.
     */
    private boolean isCancel = false;
    /**
     * Holds the last answer from isDfuEnable; onDisconnected uses it to choose a DFU scan over a
     * Bluetooth restart, and onDfuDeviceFound clears it so only one upload starts per flagged
     * device.
     */
    private boolean isDfuEnabled = false;
    /**
     * True from onDfuProcessStarted until onDfuStatus or STATE_OFF; while true the cancel button
     * only shows a toast, so onStopProcess does not run in the middle of a transfer.
     */
    private boolean isDfuRunning = false;
    /**
     * Counters for the three statistics buttons; they only grow, and their text is always set
     * through the handler.
     */
    int attemptedCount = 0;
    int passedCount = 0;
    int ignoredCount = 0;
    private TextView tvNoData;
    private RecyclerView recyclerViewStatistics;
    private LinearLayout linearLayout;
    private Button btnAttempted;
    private Button btnPassed;
    private Button btnIgnored;
    /**
     * Address of the last device reported by the scanner; DFU progress texts and the success row
     * use it rather than the address the DFU service reports.
     */
    private String deviceMacAddress;
    /**
     * Controller of the last started DFU service, kept so onStopProcess can abort an upload; null
     * until the first start.
     */
    private DfuServiceController controller;
    private DeviceDfuStatus deviceDfuStatus;
    /**
     * Adapter captured by onOffBT, so the receiver's delayed enable() acts on the adapter that was
     * disabled.
     */
    private BluetoothAdapter ba;
    /**
     * Watchdog pair; startDfuTimer replaces both together and stopDfuTimer cancels both together.
     */
    private Timer timer;
    private DfuIssue dfuIssue;
    /**
     * True from onOffBT until STATE_ON is handled; while true, DFU abort and error events are not
     * treated as results.
     */
    private boolean isSelfToggle = false;
    /**
     * Starts true, so a Bluetooth-on that this activity did not cause also resumes scanning;
     * onOffBT clears it and STATE_ON sets it again.
     */
    private boolean isOS = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        TextFile.addData("onCreate(): ");
        // The screen stays on while this window is shown, so the loop keeps running with no user
        // input.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_main);
        context = MainActivity.this;
        // Bound to the main looper; the TimerTask runs on its own thread, and every view or dialog
        // change in this class is posted here.
        handler = new Handler(Looper.getMainLooper());

        Button btnStart = findViewById(R.id.btnStart);
        linearLayout = findViewById(R.id.llStatistics);
        btnAttempted = findViewById(R.id.btnAttempted);
        btnPassed = findViewById(R.id.btnPassed);
        btnIgnored = findViewById(R.id.btnIgnored);
        tvNoData = findViewById(R.id.tvNoData);
        recyclerViewStatistics = findViewById(R.id.recyclerStatistics);

        btnStart.setOnClickListener(this);

        bluetoothOnOff = new BluetoothOnOff();
        // Registered here and unregistered in onDestroy; its STATE_OFF and STATE_ON handling
        // drives the self-restart cycle.
        registerReceiver(bluetoothOnOff, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        // The scanner and connection presenters share this instance, which onDfuCompleted also
        // writes to and storeInCsv and onDisplayStatistics read.
        deviceDfuStatus = new DeviceDfuStatus();
        scannerPresenter = new ScannerPresenterImpl(this, context, deviceDfuStatus);
        connectionPresenter = new ConnectionPresenterImpl(this, this, context, deviceDfuStatus);
        dfuPresenter = new DfuPresenterImpl(this, context, this);

        // Scanning starts at once on launch, without the isBleEnabled check that onStartProcess
        // makes.
        if (!scannerPresenter.isScanningRunning()) {
            scannerPresenter.onStartScanning();
        }
    }

    @Override
    public void onDeviceFound(BluetoothDevice device) {

        Log.e(TAG, "onDeviceFound: " + device);
        // Stored before the connection starts, so later progress texts and the success row refer
        // to this device.
        deviceMacAddress = device.getAddress();
        if (connectionPresenter != null)
            connectionPresenter.onConnectionInitiate(device);
    }

    @Override
    public void onBluetoothOff() {
        TextFile.addData("onBluetoothOff()");
        // Scanning stops before the prompt; onActivityResult calls this again for request code 1
        // while the adapter is still off.
        if (scannerPresenter != null) {
            if (scannerPresenter.isScanningRunning()) {
                scannerPresenter.onStopScanning();
            }
        }
        Utils.showBluetoothDialog(getString(R.string.alert), getString(R.string.turnonBluetooth), this);
    }

    @Override
    public boolean isBleEnabled() {
        // False both when the device has no adapter (getAdapter returns null) and when the adapter
        // is off.
        BluetoothManager bm = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter ba = bm.getAdapter();
        return ba != null && ba.isEnabled();
    }

    @Override
    public void onShowProgress(final String title, final String content, final String cancel) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Each call builds a new dialog and replaces the field, so later update and hide
                // calls act on the newest dialog.
                sweetAlertDialog = new SweetAlertDialog(MainActivity.this, SweetAlertDialog.PROGRESS_TYPE);
                sweetAlertDialog.setTitleText(title);
                sweetAlertDialog.setContentText(content);
                sweetAlertDialog.setCancelText(cancel);
                sweetAlertDialog.setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sDialog) {

                        TextFile.addData("onShowProgress() setCancelClickListener: " + isDfuRunning + ", " + isCancel);

                        // Set before the branch, so even when only the toast is shown the DFU
                        // result later reaches the stop branch of onDfuStatus.
                        isCancel = true;

                        if (!isDfuRunning) {
                            onStopProcess();
                        } else {
                            Toast.makeText(context, getString(R.string.wait_till), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                // Back press and outside touches do not close it; the cancel button is the only
                // way out.
                sweetAlertDialog.setCancelable(false);
                // show() can throw this when the activity window is gone by the time the post
                // runs; the error is only printed.
                try {
                    sweetAlertDialog.show();
                } catch (WindowManager.BadTokenException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onHideProgress() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Only dismisses; the field still refers to this dialog until onShowProgress or
                // showCsvSuccessDialog replaces it.
                if (sweetAlertDialog != null) {
                    sweetAlertDialog.dismissWithAnimation();
                }
            }
        });
    }

    @Override
    public void onUpdateProgress(final String title, final String content, final String cancel) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Does nothing until a dialog exists; each call changes only the texts of the
                // current dialog instead of building a new one.
                if (sweetAlertDialog != null) {
                    TextFile.addData("onUpdateProgress(): " + title + ", " + content);
                    sweetAlertDialog.setTitleText(title);
                    sweetAlertDialog.setContentText(content);
                    sweetAlertDialog.setCancelText(cancel);

                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        TextFile.addData("onDestroy(): ");
        // Unregistering stops STATE_OFF from calling onStopProcess after destruction, and stopping
        // the timer keeps the watchdog from toggling Bluetooth afterwards.
        unregisterReceiver(bluetoothOnOff);
        stopDfuTimer();
        if (scannerPresenter != null) {
            if (scannerPresenter.isScanningRunning()) {
                scannerPresenter.onStopScanning();
            }
        }
        onHideProgress();
    }

    @Override
    public void onConnected(final BluetoothGatt gatt) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // onUpdateProgress posts again by itself, so the text changes one more handler
                // turn later.
                onUpdateProgress(context.getString(R.string.connected), context.getString(R.string.connection_successful) + " " + gatt.getDevice().getAddress(), context.getString(R.string.stop));
            }
        });
    }

    @Override
    public void onDisconnected() {

        // Cancelled: nothing, since onStopProcess handles the stop. Not flagged for DFU: onOffBT
        // cycles the adapter, and STATE_ON restarts scanning. Flagged: a DFU scan starts, ending
        // in onDfuDeviceFound or onDfuScanningTimeOut.
        if (!isCancel) {
            if (!isDfuEnabled) {
                TextFile.addData("onDisconnected(): Start again");
                onOffBT();
            } else {
                Log.e(TAG, "onDisconnected: start DFU scanning");
                TextFile.addData("onDisconnected(): start DFU scanning");
                dfuPresenter.onStartDfuScanning();
            }
        }
    }

    @Override
    public void onServiceDiscovered() {
        // The counter is raised on the calling thread; only the button text is posted.
        attemptedCount++;
        handler.post(new Runnable() {
            @Override
            public void run() {
                btnAttempted.setText(attemptedCount + "");
            }
        });
    }

    @Override
    public void isDfuEnable(boolean isEnable, String address) {
        // Kept for onDisconnected; the address goes to Utils only when true, so a false answer
        // leaves the stored address unchanged.
        isDfuEnabled = isEnable;
        if (isEnable) {
            Utils.setDeviceDfuAddress(address);
        }

        Log.e(TAG, "isDfuEnable: " + isEnable);

    }

    @Override
    public void onModelError() {
        // The three ignore callbacks share one counter; the CSV export tells them apart by the
        // status codes MODEL_ERROR, VERSION_SAME and VERSION_ERROR.
        ignoredCount++;
        handler.post(new Runnable() {
            @Override
            public void run() {
                btnIgnored.setText(ignoredCount + "");
            }
        });
    }

    @Override
    public void onVersionSame() {
        ignoredCount++;
        handler.post(new Runnable() {
            @Override
            public void run() {
                btnIgnored.setText(ignoredCount + "");
            }
        });
    }

    @Override
    public void onVersionError() {
        ignoredCount++;
        handler.post(new Runnable() {
            @Override
            public void run() {
                btnIgnored.setText(ignoredCount + "");
            }
        });
    }

    private void onStartProcess() {

        // Hides a showing dialog before the restart; when Bluetooth is off it returns silently,
        // and the receiver's STATE_ON restarts later.
        if (sweetAlertDialog != null && sweetAlertDialog.isShowing()) {
            onHideProgress();
        }

        if (!isBleEnabled())
            return;

        // The guard avoids starting a second scan while one is running.
        if (!scannerPresenter.isScanningRunning()) {
            scannerPresenter.onStartScanning();
        }
    }

    private void onStopProcess() {

        if (scannerPresenter != null) {
            if (scannerPresenter.isScanningRunning()) {
                scannerPresenter.onStopScanning();
            }
        }
        onHideProgress();
        // Cleared before disconnecting, so a disconnect reported after this does not start a DFU
        // scan.
        isDfuEnabled = false;
        // The presenter's own device status is passed back so it can disconnect the current
        // device.
        connectionPresenter.onDisConnectionInitiate(connectionPresenter.getDeviceStatus());
        dfuPresenter.onStopDfuScanning();

        // isSelfToggle is true only while this activity is itself cycling Bluetooth. The statistics
        // and CSV export are skipped during that cycle so a self-triggered restart does not export
        // early. An explicit cancel still exports.
        if (!isSelfToggle || isCancel) {
            linearLayout.setVisibility(View.VISIBLE);
            storeInCsv();
            onDisplayStatistics();
        }

        // Abort comes after the export, so the rows already recorded are written whatever the
        // abort reports.
        if (controller != null) {
            controller.abort();
        }
        Log.e(TAG, "onStopProcess: " + deviceDfuStatus.getDeviceStatistics().toString());
    }

    private void onDisplayStatistics() {
        TextFile.addData("onDisplayStatistics(): " + deviceDfuStatus.getDeviceStatistics().toString());
        // An empty array shows the no-data text instead; with three rows, for example, the list
        // gets an adapter of three items. A new adapter and layout manager are made on each call.
        if (deviceDfuStatus.getDeviceStatistics().length() > 0) {
            recyclerViewStatistics.setHasFixedSize(true);
            StatisticsAdapter statisticsAdapter = new StatisticsAdapter(this, deviceDfuStatus.getDeviceStatistics());
            RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this);
            recyclerViewStatistics.setLayoutManager(mLayoutManager);
            recyclerViewStatistics.setAdapter(statisticsAdapter);
        } else {
            tvNoData.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onDfuDeviceFound(BluetoothDevice device) {
        Log.e(TAG, "onDfuDeviceFound: " + device.getName() + ", " + isDfuEnabled);
        TextFile.addData("onDfuDeviceFound(): " + device.getName() + ", " + isDfuEnabled);
        // Acts only when the last connected device was flagged; clearing the flag makes repeated
        // scan results for the same device do nothing.
        if (isDfuEnabled) {
            // The listener is registered before the service starts, so early events arrive here;
            // completion, abort and error unregister it.
            DfuServiceListenerHelper.registerProgressListener(this, dfuProgressListener);
            isDfuEnabled = false;
            onUpdateProgress(context.getString(R.string.dfu_device_found), context.getString(R.string.trying_to_connect) + " " + deviceMacAddress, context.getString(R.string.stop));

            TextFile.addData("onDfuDeviceFound getUriFileName: " + Utils.getUriFileName());
            TextFile.addData("onDfuDeviceFound getFileName: " + Utils.getFileName(context));

            Log.e(TAG, "onDfuDeviceFound getUriFileName: " + Utils.getUriFileName());
            Log.e(TAG, "onDfuDeviceFound getFileName: " + Utils.getFileName(context));

            // Service settings: no bond is kept, no notification is shown, DFU is forced, receipt
            // notifications are on, the zip is given as both a Uri and a file path, buttonless
            // secure DFU is allowed, and only the application part of the zip is sent.
            final DfuServiceInitiator starter = new DfuServiceInitiator(device.getAddress());
            starter.setKeepBond(false);
            starter.setDisableNotification(true);
            starter.setForceDfu(true);
            starter.setPacketsReceiptNotificationsEnabled(true);
            starter.setZip(Utils.getUriFileName(), Utils.getFileName(context));
            starter.setUnsafeExperimentalButtonlessServiceInSecureDfuEnabled(true);
            starter.setScope(DfuServiceInitiator.SCOPE_APPLICATION);
            // On Android 8 and above the service's notification needs a channel created before
            // start.
            if (Utils.checkIfVersionIsOreoOrAbove()) {
                DfuServiceInitiator.createDfuNotificationChannel(this);
            }
            // The returned controller is what onStopProcess aborts.
            controller = starter.start(this, DFUService.class);

            TextFile.addData("onDfuDeviceFound DFU Service Start: ");
        }
    }

    @Override
    public void onDfuScanningTimeOut() {

        TextFile.addData("onDfuScanningTimeOut(): ");
        // No device was found within the DFU scan time; the loop restarts unless the user
        // cancelled.
        if (!isCancel) {
            onStartProcess();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 re-checks the adapter after the Bluetooth prompt; if it is still off, the
        // prompt is shown again.
        if (requestCode == 1) {
            if (!isBleEnabled()) {
                onBluetoothOff();
            }
        }
    }

    /**
     * Shared end of every DFU run: the watchdog stops, isDfuRunning clears so cancel stops at once
     * again, and the outcome text is shown. The loop then restarts through onStartProcess, or on
     * cancel the stop path exports the statistics.
     */
    private void onDfuStatus(String title, String content, String stop) {
        stopDfuTimer();
        isDfuRunning = false;
        onUpdateProgress(title, content, stop);

        if (!isCancel) {
            onStartProcess();
        } else {
            onHideProgress();
            onStopProcess();
            Log.e(TAG, "onDfuStatus: " + deviceDfuStatus.getDeviceStatistics().toString());
        }
    }

    /**
     * Turns adapter state broadcasts into the self-restart cycle; transitional and error states
     * are only logged.
     */
    public class BluetoothOnOff extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (action != null && action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // A missing extra gives ERROR, which falls to the default branch and is logged.
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        TextFile.addData("BluetoothAdapter.STATE_OFF");
                        // onStopProcess runs before the timers are stopped. It disconnects, stops
                        // DFU scanning, aborts any controller and, unless isSelfToggle, exports
                        // statistics.
                        onStopProcess();
                        stopDfuTimer();
                        isDfuRunning = false;
                        scannerPresenter.onStopTimer();
                        connectionPresenter.onStopTimer();
                        // The adapter is re-enabled only when this activity disabled it. The 500
                        // ms delay gives the adapter time to settle in STATE_OFF first. ba is set
                        // only in onOffBT, and that call also sets isSelfToggle, so ba is non-null
                        // here.
                        if (isSelfToggle) {
                            handler.postDelayed(new Runnable() {

                                @Override
                                public void run() {
                                    TextFile.addData("Go for BT enable: ");
                                    ba.enable();
                                }
                            }, 500);

                        }
                        break;
                    case BluetoothAdapter.STATE_ON:
                        TextFile.addData("BluetoothAdapter.STATE_ON");
                        // Resumes only when not cancelled; both flags are reset here, so the next
                        // toggle must be marked by onOffBT again, and the Bluetooth prompt is
                        // dismissed first.
                        if (!isCancel) {
                            if (isSelfToggle || isOS) {
                                isSelfToggle = false;
                                isOS = true;
                                Utils.DismissBLEDialog();
                                onStartProcess();
                            }
                        }
                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:
                        TextFile.addData("BluetoothAdapter.STATE_TURNING_ON");
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        TextFile.addData("BluetoothAdapter.STATE_TURNING_OFF");
                        break;
                    default:
                        TextFile.addData("BluetoothAdapter.ERROR: " + state);
                        break;
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnStart:

                TextFile.addData("onClick btnStart: ");

                // Returns to ConfigActivity with AGAIN set to 1 and finishes, so onDestroy then
                // stops scanning and the watchdog.
                Intent i = new Intent(this, ConfigActivity.class);
                i.putExtra(Protocol.AGAIN, 1);
                startActivity(i);
                finish();
                break;
        }
    }

    /**
     * Receives events from the DFU service started in onDfuDeviceFound; it is registered once per
     * run and unregistered when the run completes, aborts or fails.
     */
    DfuProgressListener dfuProgressListener = new DfuProgressListener() {

        @Override
        public void onDeviceConnecting(String deviceAddress) {
            TextFile.addData("onDeviceConnecting(): " + deviceAddress);
        }

        @Override
        public void onDeviceConnected(String deviceAddress) {
            // Cleared again so a late DFU scan result cannot start a second upload for this run.
            isDfuEnabled = false;

            TextFile.addData("onDeviceConnected(): " + deviceAddress);
            onUpdateProgress(context.getString(R.string.dfu_connected), context.getString(R.string.connection_successful) + " " + deviceMacAddress, context.getString(R.string.stop));
        }

        @Override
        public void onDfuProcessStarting(String deviceAddress) {
            TextFile.addData("onDfuProcessStarting(): " + deviceAddress);
        }

        @Override
        public void onDfuProcessStarted(String deviceAddress) {
            // From here on the cancel button waits for the result instead of stopping at once.
            isDfuRunning = true;
            isDfuEnabled = false;

            TextFile.addData("onDfuProcessStarted(): " + deviceAddress);
            onUpdateProgress(context.getString(R.string.dfu_process), context.getString(R.string.dfu_process_start) + " " + deviceMacAddress, context.getString(R.string.stop));
        }

        @Override
        public void onEnablingDfuMode(String deviceAddress) {
            TextFile.addData("onEnablingDfuMode(): " + deviceAddress);
        }

        @Override
        public void onProgressChanged(String deviceAddress, int percent, float speed, float avgSpeed, int currentPart, int partsTotal) {

            TextFile.addData("onProgressChanged(): " + deviceAddress + ", " + percent);
            onUpdateProgress(context.getString(R.string.dfu_process), context.getString(R.string.uploading) + " " + percent + " %", context.getString(R.string.stop));
            // Each progress event restarts the 20-second watchdog; events every few seconds keep
            // pushing it back, and 20 s with no event lets DfuIssue cycle Bluetooth. No watchdog
            // runs before the first progress event.
            startDfuTimer();
        }

        @Override
        public void onFirmwareValidating(String deviceAddress) {
            TextFile.addData("onFirmwareValidating(): " + deviceAddress);
        }

        @Override
        public void onDeviceDisconnecting(String deviceAddress) {
            // Logging is skipped while the activity is cycling Bluetooth, but the dialog text
            // still changes.
            if (!isSelfToggle)
                TextFile.addData("onDeviceDisconnecting(): " + deviceAddress);

            onUpdateProgress(context.getString(R.string.dfu_process), context.getString(R.string.disconnected), context.getString(R.string.stop));
        }

        @Override
        public void onDeviceDisconnected(String deviceAddress) {
            TextFile.addData("onDeviceDisconnected(): " + deviceAddress);
        }

        @Override
        public void onDfuCompleted(String deviceAddress) {
            TextFile.addData("onDfuCompleted() SUCCESS: " + deviceAddress);
            // Unregistered first, so no more events from this run reach the listener.
            DfuServiceListenerHelper.unregisterProgressListener(MainActivity.this, dfuProgressListener);
            // The status code SUCCESS here must match the SUCCESS branch in storeInCsv.
            deviceDfuStatus.insertData(deviceMacAddress, Utils.getDeviceModel(), Utils.getUriFileNameLoad(), Protocol.SUCCESS, Utils.getDeviceFwVersion(), Utils.getVersionNo(context));
            // A successful DFU is also counted as an attempt through onServiceDiscovered, besides
            // passedCount. The row is stored with status SUCCESS, which storeInCsv maps to
            // "passed".
            onServiceDiscovered();
            // onDfuStatus runs before passedCount is raised; the button text is posted afterwards.
            onDfuStatus(context.getString(R.string.dfu_process), context.getString(R.string.dfu_process_completed), context.getString(R.string.stop));
            passedCount++;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    btnPassed.setText(passedCount + "");
                }
            });
        }

        @Override
        public void onDfuAborted(String deviceAddress) {
            DfuServiceListenerHelper.unregisterProgressListener(MainActivity.this, dfuProgressListener);
            TextFile.addData("onDfuAborted(): " + deviceAddress);
            // While isSelfToggle is set, the receiver's STATE_ON restarts the loop, so onDfuStatus
            // is skipped here.
            if (!isSelfToggle)
                onDfuStatus(context.getString(R.string.dfu_process), context.getString(R.string.dfu_process_aborted), context.getString(R.string.stop));
        }

        @Override
        public void onError(String deviceAddress, int error, int errorType, String message) {
            TextFile.addData("onError(): " + deviceAddress + ", " + error + ", " + errorType + ", " + message);
            // Same rule as for aborts; here the listener is unregistered only after onDfuStatus.
            if (!isSelfToggle)
                onDfuStatus(context.getString(R.string.dfu_process), context.getString(R.string.dfu_error) + " " + message, context.getString(R.string.stop));
            DfuServiceListenerHelper.unregisterProgressListener(MainActivity.this, dfuProgressListener);
        }
    };

    private void onOffBT() {
        // When called from DfuIssue on the timer thread, this cancels the running timer; the
        // current run finishes and no more runs follow.
        stopDfuTimer();
        // isSelfToggle marks the coming STATE_OFF/STATE_ON as self-triggered. The receiver then
        // re-enables the adapter after STATE_OFF and resumes scanning on STATE_ON. isOS=false
        // records that the OS did not start this toggle.
        isSelfToggle = true;
        isOS = false;
        // The adapter is fetched fresh; disable() returns at once, and STATE_OFF later arrives
        // through the receiver.
        BluetoothManager bm = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        ba = bm.getAdapter();
        TextFile.addData("Go for BT disable: ");
        ba.disable();
    }

    /**
     * Synchronized with stopDfuTimer, so progress events and the timer thread never interleave
     * while replacing or cancelling the pair.
     */
    private synchronized void startDfuTimer() {
        stopDfuTimer();
        TextFile.addData("startDfuTimer: ");
        Log.e(TAG, "startDfuTimer: ");
        timer = new Timer();
        dfuIssue = new DfuIssue();
        // First run after 20000 ms, then every 20000 ms until cancelled; because run calls
        // onOffBT, which stops the timer, it fires once per start.
        timer.scheduleAtFixedRate(dfuIssue, 20000, 20000);
    }

    class DfuIssue extends TimerTask {
        public void run() {
            TextFile.addData("stopDfuTimer run(): ");
            onOffBT();
        }
    }

    public synchronized void stopDfuTimer() {
        // The null check makes repeated calls harmless; dfuIssue is set whenever timer is, since
        // both are assigned together.
        if (timer != null) {
            TextFile.addData("stopDfuTimer: ");
            Log.e(TAG, "stopDfuTimer: ");
            timer.cancel();
            dfuIssue.cancel();
            timer = null;
        }
    }

    private void storeInCsv() {


        // The file is created before any row is added, and closeBuffer runs after the last one.
        CsvFile.createStatisticsDatafile();

        try {
            int status;

            String deviceAddress, deviceModel, deviceFileName, deviceUpdateVersion, deviceVersion, deviceResult, deviceReason;

            for (int i = 0; i < deviceDfuStatus.getDeviceStatistics().length(); i++) {

                // Reset on each row so values from the previous row do not carry over.
                deviceResult = null;
                deviceReason = null;
                deviceUpdateVersion = null;

                deviceAddress = deviceDfuStatus.getDeviceStatistics().getJSONObject(i).getString(DeviceDfuStatus.ADDRESS);
                deviceModel = deviceDfuStatus.getDeviceStatistics().getJSONObject(i).getString(DeviceDfuStatus.MODEL);
                deviceFileName = deviceDfuStatus.getDeviceStatistics().getJSONObject(i).getString(DeviceDfuStatus.FILE_NAME);
                status = deviceDfuStatus.getDeviceStatistics().getJSONObject(i).getInt(DeviceDfuStatus.STATUS);
                deviceVersion = deviceDfuStatus.getDeviceStatistics().getJSONObject(i).getString(DeviceDfuStatus.DEVICE_VERSION);
                deviceUpdateVersion = deviceDfuStatus.getDeviceStatistics().getJSONObject(i).getString(DeviceDfuStatus.UPDATE_VERSION);

                Log.e(TAG, "storeInCsv: " + deviceVersion + ", " + deviceUpdateVersion);

                // The stored update version is converted by Utils before it is written.
                deviceUpdateVersion = Utils.parseUserVersionString(deviceUpdateVersion);

                // Maps the status code to result and reason; for example a VERSION_SAME row
                // becomes ignored with the firmware-same reason, and a SUCCESS row becomes passed
                // with reason "-".
                switch (status) {
                    case Protocol.MODEL_ERROR:
                        deviceResult = getString(R.string.ignored);
                        deviceReason = getString(R.string.model_not_match);
                        break;
                    case Protocol.VERSION_SAME:
                        deviceResult = getString(R.string.ignored);
                        deviceReason = getString(R.string.firmware_same);
                        break;
                    case Protocol.VERSION_ERROR:
                        deviceResult = getString(R.string.ignored);
                        deviceReason = getString(R.string.device_already_updated);
                        break;
                    case Protocol.SUCCESS:
                        deviceResult = getString(R.string.passed);
                        deviceReason = "-";
                        break;
                }

                // One line per row, joined with comma and space: address, model, file name,
                // result, reason, device version, update version.
                CsvFile.addStatisticsData(deviceAddress + ", " + deviceModel + ", " + deviceFileName + ", " + deviceResult + ", " + deviceReason + ", " + deviceVersion + ", " + deviceUpdateVersion);
            }

            // The success dialog is shown only when a file exists; it is posted, so it appears
            // after closeBuffer has run.
            if (CsvFile.getFile() != null) {
                showCsvSuccessDialog(CsvFile.getFile().toString());
            }

            CsvFile.closeBuffer();

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    private void showCsvSuccessDialog(final String fileLocation) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Replaces the shared field, so a later onUpdateProgress or onHideProgress acts on
                // this success dialog.
                sweetAlertDialog = new SweetAlertDialog(MainActivity.this, SweetAlertDialog.SUCCESS_TYPE);
                sweetAlertDialog.setTitleText(getString(R.string.success));
                sweetAlertDialog.setContentText(getString(R.string.export, fileLocation));
                sweetAlertDialog.setConfirmText(getString(R.string.ok));
                sweetAlertDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sDialog) {
                        sDialog.dismissWithAnimation();
                    }
                });
                sweetAlertDialog.setCancelable(false);

                try {
                    sweetAlertDialog.show();
                } catch (WindowManager.BadTokenException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
