/*
 * Runs one BLE session that decides whether a device should be put into firmware update (DFU)
 * mode. onConnectionInitiate opens a GATT client. On connect, a watchdog timer starts and services
 * are discovered. Discovery caches the device-information and custom characteristics and reads the
 * model number. onCharacteristicRead checks the model against the loaded firmware file name, then
 * either reads the firmware version or writes 0x01 to start DFU. A rejected model or version is
 * recorded in the shared DeviceDfuStatus, reported to ConnectionView and followed by a disconnect.
 * A confirmed DFU write is reported, then the device is disconnected after 2000 ms.
 * isConnectionInitiate blocks overlapping connect requests until a disconnect, the watchdog or
 * onStopTimer clears it.
 */
package focus.radiance.com.wbdfu.UI.BleConnection;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import focus.radiance.com.wbdfu.Common.Protocol;
import focus.radiance.com.wbdfu.Common.TextFile;
import focus.radiance.com.wbdfu.Common.Utils;
import focus.radiance.com.wbdfu.R;
import focus.radiance.com.wbdfu.UI.BlePresenter.ScannerView;

import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

public class ConnectionPresenterImpl extends BluetoothGattCallback implements ConnectionPresenter {

    /**
     * Set when a connect attempt starts; cleared on STATE_DISCONNECTED, by the watchdog task or by
     * onStopTimer, and while set further connect requests are dropped.
     */
    private boolean isConnectionInitiate = false;
    private ConnectionView connectionView;
    /**
     * Current GATT client; replaced on each connect and set to null by close(), and the watchdog
     * task reads it before disconnecting.
     */
    private BluetoothGatt mBluetoothGatt;
    /**
     * Filled by onServicesDiscovered; each stays null when its service or characteristic is absent
     * on the device.
     */
    private BluetoothGattCharacteristic mBluetoothGattCharacteristicFirmwareVersion, mBluetoothGattCharacteristicModelNo;
    private BluetoothGattCharacteristic mGattCharacteristicWrite, mGattCharacteristicRead, mGattCharacteristicNotify;
    private Context context;
    private String TAG = getClass().getSimpleName();
    /**
     * Holds the int default 0, which equals BluetoothProfile.STATE_DISCONNECTED, until the first
     * connection.
     */
    private int deviceStatus;
    private ScannerView scannerView;
    /**
     * Non-null only between startGattTimer and stopGattTimer, which is how stopGattTimer knows
     * there is something to cancel.
     */
    private Timer timer;
    private GattIssue gattIssue;
    private DeviceDfuStatus deviceDfuStatus;

    public ConnectionPresenterImpl(ConnectionView connectionView, ScannerView scannerView, Context context, DeviceDfuStatus deviceDfuStatus) {
        this.connectionView = connectionView;
        this.context = context;
        this.scannerView = scannerView;
        this.deviceDfuStatus = deviceDfuStatus;
    }

    @Override
    public void onConnectionInitiate(BluetoothDevice device) {
        // Connects only if Bluetooth is on, the address is present and no attempt is in flight; a
        // second call while a connection is pending just logs.
        if (scannerView.isBleEnabled() && device.getAddress() != null && !isConnectionInitiate) {
            isConnectionInitiate = true;
            TextFile.addData("onConnectionInitiate: " + device.getAddress());
            // Releases any earlier client before opening a new one, so at most one client is held.
            close();
            // autoConnect false requests a direct connection; every result comes back through the
            // callback overrides below, since this object is the callback.
            mBluetoothGatt = device.connectGatt(context, false, this);
        } else {
            Log.e(TAG, "BluetoothAdapter not initialized or unspecified address.");
        }
    }

    @Override
    public void onDisConnectionInitiate(int deviceStatus) {
        // Only asks the stack to disconnect; closing the client and clearing the guard happen
        // later when STATE_DISCONNECTED arrives, and nothing happens if no client exists.
        if (mBluetoothGatt != null) {
            TextFile.addData("onDisConnectionInitiate: ");
            mBluetoothGatt.disconnect();
        }
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        super.onConnectionStateChange(gatt, status, newState);
        switch (newState) {
            case BluetoothProfile.STATE_CONNECTED:
                TextFile.addData("STATE_CONNECTED: " + gatt.getDevice().getAddress());
                // Clears any stored firmware version so a previous device's value is not seen
                // before this device's version is read.
                Utils.setDeviceFwVersion(null);
                // The watchdog starts before any GATT exchange, so a stalled discovery or read
                // still ends in a disconnect after 60 s.
                startGattTimer();
                connectionView.onConnected(gatt);
                // STATE_CONNECTED is set on connect and never reset here, so getDeviceStatus keeps
                // returning it after a disconnect.
                deviceStatus = BluetoothProfile.STATE_CONNECTED;
                Log.e(TAG, "onConnectionStateChange: STATE_CONNECTED " + gatt.getDevice().getAddress());
                // Starts the chain of service discovery, then model read, then version read or DFU
                // write.
                gatt.discoverServices();
                break;
            case BluetoothProfile.STATE_CONNECTING:
                Log.e(TAG, "onConnectionStateChange: STATE_CONNECTING");
                break;
            case BluetoothProfile.STATE_DISCONNECTED:
                // Stops the watchdog first so it cannot fire against a connection that is already
                // gone.
                stopGattTimer();
                TextFile.addData("STATE_DISCONNECTED: " + gatt.getDevice().getAddress());
                isConnectionInitiate = false;
                // Closing the Gatt
                close();
                Log.e(TAG, "onConnectionStateChange: STATE_DISCONNECTED " + gatt.getDevice().getAddress());
                // The view is told only after close(), so mBluetoothGatt is already null when it
                // reacts.
                connectionView.onDisconnected();
                break;
            case BluetoothProfile.STATE_DISCONNECTING:
                Log.e(TAG, "onConnectionStateChange: STATE_DISCONNECTING");
                break;
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        super.onServicesDiscovered(gatt, status);
        Log.e(TAG, "onServicesDiscovered: ");
        // Resets every cached characteristic so ones from an earlier device do not survive when a
        // service is missing on this one.
        mBluetoothGattCharacteristicModelNo = mBluetoothGattCharacteristicFirmwareVersion = null;
        mGattCharacteristicWrite = mGattCharacteristicRead = mGattCharacteristicNotify = null;
        BluetoothGattService mGattServiceDeviceInformation = gatt.getService(Protocol.DEVICE_INFORMATION_UUID);
        if (mGattServiceDeviceInformation != null) {
            mBluetoothGattCharacteristicModelNo = mGattServiceDeviceInformation.getCharacteristic(Protocol.MODEL_NO_UUID);
            mBluetoothGattCharacteristicFirmwareVersion = mGattServiceDeviceInformation.getCharacteristic(Protocol.FIRMWARE_VERSION_UUID);
        }
        BluetoothGattService mGattServiceCustom = gatt.getService(Protocol.WB_APP_UUID);
        if (mGattServiceCustom != null) {
            mGattCharacteristicWrite = mGattServiceCustom.getCharacteristic(Protocol.WRITE_UUID);
            mGattCharacteristicRead = mGattServiceCustom.getCharacteristic(Protocol.READ_UUID);
            mGattCharacteristicNotify = mGattServiceCustom.getCharacteristic(Protocol.NOTIFY_UUID);
        }

        TextFile.addData("onServicesDiscovered: " + gatt.getDevice().getAddress());

        // First step of the check; the model value arrives in onCharacteristicRead.
        gatt.readCharacteristic(mBluetoothGattCharacteristicModelNo);
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicRead(gatt, characteristic, status);
        // Handles the two reads this class issues, matched by UUID string: the model number first,
        // then the firmware version.
        if (characteristic.getUuid().toString().equals(Protocol.MODEL_NO_UUID.toString())) {

            byte[] modelData = characteristic.getValue();
            Log.e(TAG, "onCharacteristicRead Model: " + Utils.convertUtf8(modelData));
            Utils.setDeviceModel(Utils.convertUtf8(modelData));
            String strFile;
            // Uses the stored file name when there is one, else the name from the loaded URI.
            if (Utils.getFileName(context) == null) {
                strFile = Utils.getUriFileNameLoad();
            } else {
                strFile = Utils.getFileName(context);
            }
            // Looks only at the text after the last '/', so "dir/name.bin" gives "name.bin". A
            // name starting with the pir_0b_ resource goes to the PIR check, any other name to the
            // other model family.
            if (strFile.substring(strFile.lastIndexOf("/") + 1).startsWith(context.getString(R.string.pir_0b_))) {
                onPirSensorModel(modelData, gatt);
            } else {
                onCr809OrWbModel(modelData, gatt);
            }
        } else if (characteristic.getUuid().toString().equals(Protocol.FIRMWARE_VERSION_UUID.toString())) {
            byte[] versionData = characteristic.getValue();
            Log.e(TAG, "onCharacteristicRead Firmware: " + Utils.convertUtf8(versionData));
            TextFile.addData("onCharacteristicRead: " + Utils.convertUtf8(versionData));
            // Stores the version, which the comparisons below and the status record both read
            // back.
            Utils.setDeviceFwVersion(Objects.requireNonNull(Utils.convertUtf8(versionData)));
            // Same version leads to VERSION_SAME and a disconnect. With force-down set, or when
            // compareDeviceVersionForGreater returns false, DFU starts. Otherwise the record is
            // VERSION_ERROR and the device is disconnected.
            if (Utils.compareVersionForSame(Utils.getDeviceFwVersion(), Utils.getVersionNo(context))) {
                Log.e(TAG, "onCharacteristicRead: Disconnect because version same");
                TextFile.addData("onCharacteristicRead: Disconnect because version same");
                onTakeActionBasedOnVersionNumber(Utils.getDeviceFwVersion(), gatt, Protocol.VERSION_SAME);
            } else if (Utils.getForceDown(context) || !Utils.compareDeviceVersionForGreater(Utils.getDeviceFwVersion(), Utils.getVersionNo(context))) {
                goForDFU(gatt);
            } else {
                Log.e(TAG, "onCharacteristicRead: Disconnect because version");
                TextFile.addData("onCharacteristicRead: Disconnect because version");
                onTakeActionBasedOnVersionNumber(Utils.getDeviceFwVersion(), gatt, Protocol.VERSION_ERROR);
            }
        }


    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicWrite(gatt, characteristic, status);
        // Reacts only to the DFU command write, meaning a WRITE_UUID write whose value begins with
        // 1 as set by goForDFU.
        if (characteristic.getUuid().toString().equals(Protocol.WRITE_UUID.toString()) && isDfuWrite(characteristic)) {
            TextFile.addData("onCharacteristicWrite: ");
            Log.e(TAG, "onCharacteristicWrite: ");
            connectionView.isDfuEnable(true, gatt.getDevice().getAddress());
            // The disconnect is posted to the main looper 2000 ms later rather than made inside
            // the callback.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    gatt.disconnect();
                }
            }, 2000);
        }

    }

    /**
     * True only when the characteristic and its cached value exist and the first byte is 1; a null
     * characteristic or null value gives false.
     */
    private boolean isDfuWrite(BluetoothGattCharacteristic characteristic) {
        if (characteristic == null)
            return false;
        byte[] data = characteristic.getValue();
        if (data != null) {
            return data[0] == 1;
        }
        return false;
    }

    /**
     * Repeated calls are harmless: a null client returns at once. An exception from close() is
     * printed and swallowed, and the field is cleared either way so the next connect starts fresh.
     */
    private void close() {
        if (mBluetoothGatt == null) {
            return;
        }
        try {
            mBluetoothGatt.close();
            TextFile.addData("close(): ");
        } catch (Exception e) {
            e.printStackTrace();
        }
        mBluetoothGatt = null;
    }

    @Override
    public int getDeviceStatus() {
        return deviceStatus;
    }

    @Override
    public void onStopTimer() {
        isConnectionInitiate = false;
        stopGattTimer();
    }

    /**
     * Synchronized with stopGattTimer because the task runs on the Timer's own thread. Stopping
     * first keeps at most one timer; the first run is after 60000 ms, and the task stops the timer
     * when it runs.
     */
    private synchronized void startGattTimer() {
        stopGattTimer();
        TextFile.addData("startGattTimer(): ");
        Log.e(TAG, "startGattTimer: ");
        timer = new Timer();
        gattIssue = new GattIssue();
        timer.scheduleAtFixedRate(gattIssue, 60000, 60000);
    }

    private synchronized void stopGattTimer() {
        if (timer != null) {
            TextFile.addData("stopGattTimer(): ");
            Log.e(TAG, "stopGattTimer: ");
            timer.cancel();
            gattIssue.cancel();
            // Nulling the field makes later stopGattTimer calls no-ops until the next start.
            timer = null;
        }
    }

    // Drops the connection if the GATT exchange has not finished within the timeout
    class GattIssue extends TimerTask {

        @Override
        public void run() {
            // Runs on the Timer thread and stops its own timer so it acts once. It then frees the
            // connect guard and disconnects, and the usual STATE_DISCONNECTED path closes the
            // client.
            stopGattTimer();
            isConnectionInitiate = false;
            TextFile.addData("stopGattTimer run(): ");
            // Copies the field once so a concurrent close() nulling it between the check and the
            // call cannot cause a NullPointerException.
            BluetoothGatt gatt = mBluetoothGatt;
            if (gatt != null)
                gatt.disconnect();
        }
    }

    /**
     * For a PIR file, any model other than strDeviceModel_pir is rejected as a model error; a
     * match goes on to read the firmware version.
     */
    private void onPirSensorModel(byte[] modelData, BluetoothGatt gatt) {
        if (isOtherModel(modelData, Protocol.strDeviceModel_pir)) {
            onTakeActionBasedOnModelNumber(modelData, gatt);
        } else {
            TextFile.addData("onPirSensorModel: " + Utils.convertUtf8(modelData));
            Log.e(TAG, "onPirSensorModel Model: " + Utils.convertUtf8(modelData));
            gatt.readCharacteristic(mBluetoothGattCharacteristicFirmwareVersion);
        }
    }

    private void onCr809OrWbModel(byte[] modelData, BluetoothGatt gatt) {
        // Rejected only when the model equals none of strDeviceModel, strDeviceModel_cr and
        // strDeviceModel_wb.
        if (isOtherModel(modelData, Protocol.strDeviceModel) && isOtherModel(modelData, Protocol.strDeviceModel_cr) && isOtherModel(modelData, Protocol.strDeviceModel_wb)) {
            onTakeActionBasedOnModelNumber(modelData, gatt);
        } else {
            TextFile.addData("onCr809OrWbModel: " + Utils.convertUtf8(modelData));
            Log.e(TAG, "onCr809OrWbModel Model: " + Utils.convertUtf8(modelData));
            // When the file matches this model, the version comparison decides; when a known model
            // is paired with another model's file, DFU starts without reading the version.
            if (isFileForModel(Utils.convertUtf8(modelData))) {
                gatt.readCharacteristic(mBluetoothGattCharacteristicFirmwareVersion);
            } else {
                goForDFU(gatt);
            }
        }
    }

    /**
     * Pairs file prefixes with models: cr_809_ or wb_07 with strDeviceModel, wb_10 or wb_0010 with
     * strDeviceModel_cr, and wb_0a with strDeviceModel_wb. True when the name after the last '/'
     * fits the pair for this model.
     */
    private boolean isFileForModel(String model) {
        String strFile;
        if (Utils.getFileName(context) == null) {
            strFile = Utils.getUriFileNameLoad();
        } else {
            strFile = Utils.getFileName(context);
        }
        return (strFile.substring(strFile.lastIndexOf("/") + 1).startsWith(context.getString(R.string.cr_809_)) && model.equals(Protocol.strDeviceModel)) || (strFile.substring(strFile.lastIndexOf("/") + 1).startsWith(context.getString(R.string.wb_07)) && model.equals(Protocol.strDeviceModel)) ||
                ((strFile.substring(strFile.lastIndexOf("/") + 1).startsWith(context.getString(R.string.wb_10)) || strFile.substring(strFile.lastIndexOf("/") + 1).startsWith(context.getString(R.string.wb_0010))) && model.equals(Protocol.strDeviceModel_cr)) ||
                (strFile.substring(strFile.lastIndexOf("/") + 1).startsWith(context.getString(R.string.wb_0a)) && model.equals(Protocol.strDeviceModel_wb));
    }

    private boolean isOtherModel(byte[] data, String name) {
        // Exact, case-sensitive comparison of the decoded model text against name.
        return !(Objects.requireNonNull(Utils.convertUtf8(data)).equals(name));
    }

    /**
     * Records MODEL_ERROR with a null device version, which DeviceDfuStatus stores as N_A. Then it
     * notifies the view, marks DFU disabled for this address and disconnects.
     */
    private void onTakeActionBasedOnModelNumber(byte[] modelData, BluetoothGatt gatt) {
        TextFile.addData("onCharacteristicRead: " + Utils.convertUtf8(modelData));
        TextFile.addData("onCharacteristicRead: Disconnect because model");
        Log.e(TAG, "onCharacteristicRead: Disconnect because model");
        connectionView.onServiceDiscovered();
        deviceDfuStatus.insertData(gatt.getDevice().getAddress(), Utils.getDeviceModel(), Utils.getUriFileNameLoad(), Protocol.MODEL_ERROR, null, Utils.getVersionNo(context));
        connectionView.onModelError();
        connectionView.isDfuEnable(false, gatt.getDevice().getAddress());
        gatt.disconnect();
    }

    /**
     * Writes the single byte 0x01. Its completion in onCharacteristicWrite is what reports DFU
     * enabled and schedules the disconnect.
     */
    private void goForDFU(BluetoothGatt gatt) {
        mGattCharacteristicWrite.setValue(new byte[]{0x01});
        gatt.writeCharacteristic(mGattCharacteristicWrite);
        TextFile.addData("onCharacteristicRead: Go For DFU");
        Log.e(TAG, "onCharacteristicRead: Go For DFU");
    }

    /**
     * status is the status stored in the record: VERSION_ERROR means the device version is higher,
     * and VERSION_SAME means it is the same.
     */
    private void onTakeActionBasedOnVersionNumber(String versionData, BluetoothGatt gatt, int status) {
        // The record is written before the view callbacks. A status other than the two handled
        // values gets no specific callback but still disables DFU and disconnects.
        connectionView.onServiceDiscovered();
        deviceDfuStatus.insertData(gatt.getDevice().getAddress(), Utils.getDeviceModel(), Utils.getUriFileNameLoad(), status, versionData, Utils.getVersionNo(context));
        switch (status) {
            case Protocol.VERSION_ERROR:
                connectionView.onVersionError();
                break;
            case Protocol.VERSION_SAME:
                connectionView.onVersionSame();
                break;
        }
        connectionView.isDfuEnable(false, gatt.getDevice().getAddress());
        gatt.disconnect();
    }
}
