/*
 * Keeps settings that outlive a screen (file path, nine-digit version, force flag, RSSI threshold,
 * device type) in preferences, and values of the current run in static fields that are lost when
 * the process ends. The version checks turn the device's dotted revision and the stored nine-digit
 * string into int arrays and compare them part by part, so "1.10" ranks above "1.9". The Bluetooth
 * dialog is held in a field so that a new one replaces the old; the location dialog is not held.
 */
package focus.radiance.com.wbdfu.Common;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import java.nio.charset.StandardCharsets;

import focus.radiance.com.wbdfu.R;

/**
 * Settings kept across screens (stored), values of the current run (in memory), version
 * comparisons and the Bluetooth and location dialogs.
 */
public class Utils {
    /**
     * The address of the device that was put into DFU mode; set by setDeviceDfuAddress.
     */
    public static String deviceDfuAddress;
    private static Uri uriFileName;
    private static String uriFileNameLoad;
    private static String deviceModel;
    private static String deviceFwVersion;
    private static AlertDialog bluetoothDialog;

    public static void setFileName(String fileName, Context context) {
        Sharedpreferences.setStringPref(Protocol.FILE_NAME, fileName, context);
    }

    public static String getFileName(Context context) {
        return Sharedpreferences.getStringPref(Protocol.FILE_NAME, context);
    }

    /**
     * Nine digits, three for each part: "001002003" is version 1.2.3.
     */
    public static void setVersionNo(String versionNo, Context context) {
        Sharedpreferences.setStringPref(Protocol.VERSION_NO, versionNo, context);
    }

    public static String getVersionNo(Context context) {
        return Sharedpreferences.getStringPref(Protocol.VERSION_NO, context);
    }

    /**
     * Needs a stored version of at least nine characters; with none stored, getVersionNo returns
     * null and this throws. The part keeps its zeros: "001002003" gives "001".
     */
    public static String getSubstringVersion1(Context context) {
        return getVersionNo(context).substring(0, 3);
    }

    public static String getSubstringVersion2(Context context) {
        return getVersionNo(context).substring(3, 6);
    }

    public static String getSubstringVersion3(Context context) {
        return getVersionNo(context).substring(6, 9);
    }

    public static void setForceDown(boolean isForceDown, Context context) {
        Sharedpreferences.setBooleanPref(Protocol.IS_FORCE_DOWN, isForceDown, context);
    }

    public static boolean getForceDown(Context context) {
        return Sharedpreferences.getBooleanPref(Protocol.IS_FORCE_DOWN, context);
    }

    public static void setRssiValue(int rssi, Context context) {
        Sharedpreferences.setIntPref(Protocol.RSSI_VALUE, rssi, context);
    }

    /**
     * Defaults to the seek bar's minimum, -110.
     */
    public static int getRssiValue(Context context) {
        return Sharedpreferences.getIntPref(Protocol.RSSI_VALUE, -110, context);
    }

    public static void setDeviceType(int deviceType, Context context) {
        Sharedpreferences.setIntPref(Protocol.DEVICE_TYPE, deviceType, context);
    }

    public static int getDeviceType(Context context) {
        // Falls back to Protocol.WB_TYPE when no type was ever stored.
        return Sharedpreferences.getIntPref(Protocol.DEVICE_TYPE, Protocol.WB_TYPE, context);
    }

    /**
     * Kept only in memory, unlike the stored file name, so it is null again after the process
     * restarts.
     */
    public static void setUriFileName(Uri uri) {
        uriFileName = uri;
    }

    public static Uri getUriFileName() {
        return uriFileName;
    }

    public static void setUriFileNameLoad(String fileName) {
        uriFileNameLoad = fileName;
    }

    public static String getUriFileNameLoad() {
        return uriFileNameLoad;
    }

    public static void setDeviceModel(String model) {
        deviceModel = model;
    }

    public static String getDeviceModel() {
        return deviceModel;
    }

    public static void setDeviceFwVersion(String version) {
        deviceFwVersion = version;
    }

    public static String getDeviceFwVersion() {
        return deviceFwVersion;
    }

    public static void setDeviceDfuAddress(String address) {
        // deviceDfuAddress is public, so it can also be read or written directly without this
        // setter.
        deviceDfuAddress = address;
    }

    public static String convertUtf8(byte[] data) {
        // Null gives null; bytes that are not valid UTF-8 become replacement characters rather
        // than an error.
        return data == null ? null : new String(data, StandardCharsets.UTF_8);
    }

    /**
     * The device's dot-separated firmware revision, e.g. "1.2.3", as numbers.
     */
    private static int[] deviceVersionParts(String deviceVersion) {
        // Surrounding spaces are trimmed before the split on literal dots, so " 1.2 " gives {1,
        // 2}. An empty or non-numeric part, as in "1..2" or "1.2a", makes parseInt throw
        // NumberFormatException.
        String[] parts = deviceVersion.trim().split("\\.");
        int[] numbers = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            numbers[i] = Integer.parseInt(parts[i].trim());
        }
        return numbers;
    }

    /**
     * The stored nine-digit version, e.g. "001002003", as numbers.
     */
    private static int[] userVersionParts(String userVersion) {
        // Takes fixed three-character slices, so a string shorter than nine characters throws.
        // "010000255" gives {10, 0, 255}.
        return new int[]{Integer.parseInt(userVersion.substring(0, 3)), Integer.parseInt(userVersion.substring(3, 6)), Integer.parseInt(userVersion.substring(6, 9))};
    }

    /**
     * Compares number by number; a missing part counts as 0.
     */
    private static int compareVersions(String deviceVersion, String userVersion) {
        int[] device = deviceVersionParts(deviceVersion);
        int[] user = userVersionParts(userVersion);
        for (int i = 0; i < Math.max(device.length, user.length); i++) {
            int d = i < device.length ? device[i] : 0;
            int u = i < user.length ? user[i] : 0;
            if (d != u) {
                // Only the sign is returned; the first differing part decides. "1.10.0" against
                // "001009009" stops at i = 1 because 10 > 9.
                return d < u ? -1 : 1;
            }
        }
        return 0;
    }

    public static boolean compareVersionForSame(String deviceVersion, String userVersion) {
        // "1.2" counts as equal to "001002000" because the device's missing third part is 0.
        return compareVersions(deviceVersion, userVersion) == 0;
    }

    public static boolean compareDeviceVersionForGreater(String deviceVersion, String userVersion) {
        // True only when the device is strictly newer; an equal version gives false.
        return compareVersions(deviceVersion, userVersion) > 0;
    }

    /**
     * "001002003" gives "1.2.3".
     */
    public static String parseUserVersionString(String userVersion) {
        int[] parts = userVersionParts(userVersion);
        // Leading zeros go with the int conversion: "010000255" gives "10.0.255".
        return parts[0] + "." + parts[1] + "." + parts[2];
    }

    public static boolean checkIfVersionIsMarshMallowOrAbove() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public static boolean checkIfVersionIsNougatOrAbove() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

    public static boolean checkIfVersionIsOreoOrAbove() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    public static void toast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Asks to turn Bluetooth on; OK starts the system's enable request with request code 1. Its
     * callers include scan and GATT threads, so the dialog is made on the UI thread.
     */
    public static void showBluetoothDialog(final String title, final String message, final Activity activity) {
        // runOnUiThread runs the code at once when already on the UI thread and otherwise posts it
        // there.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Closes and forgets any earlier Bluetooth dialog, so repeated calls leave at most
                // one on screen.
                DismissBLEDialog();
                // Not cancelable and with only a positive button, so back or a touch outside does
                // not close it.
                bluetoothDialog = new AlertDialog.Builder(activity).setTitle(title).setMessage(message).setCancelable(false)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The answer comes back to the activity's onActivityResult with
                                // request code 1, which the handler there has to match.
                                activity.startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 1);
                            }
                        }).create();
                bluetoothDialog.show();
            }
        });
    }

    /**
     * Safe to call with no dialog; the field is cleared whether or not a dialog was showing.
     */
    public static void DismissBLEDialog() {
        if (bluetoothDialog != null && bluetoothDialog.isShowing()) {
            bluetoothDialog.dismiss();
        }
        bluetoothDialog = null;
    }

    /**
     * Asks to turn location on; OK opens the location settings with request code 105.
     */
    public static void buildAlertMessageNoGps(final Activity activity) {
        // Unlike showBluetoothDialog, this is not moved to the UI thread and not kept in a field.
        // It must be called on the UI thread, and repeated calls stack dialogs.
        new AlertDialog.Builder(activity).setMessage(R.string.gps_off).setCancelable(false)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The result comes back with request code 105; the location settings
                        // screen itself does not say whether location was turned on.
                        activity.startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 105);
                    }
                }).create().show();
    }
}
