/*
 * Groups the static constants the app shares: UUIDs for the device's service and characteristics,
 * device model strings, result and device-type codes, Intent extra keys and Android permission
 * names; it holds no other state and is only read statically.
 */
package focus.radiance.com.wbdfu.Common;

import java.util.UUID;

public class Protocol
{
    //This is the APP UUID
    public static final UUID WB_APP_UUID = new UUID(0x07a2715c3b284f7fL, 0x8824ba18255b2fd7L);

    //WRITE/READ/NOTIFY is form APP UUID
    public static final UUID WRITE_UUID = new UUID(0x07a2715d3b284f7fL, 0x8824ba18255b2fd7L);
    /**
     * WRITE, READ and NOTIFY share the app UUID's low 64 bits; only the high half differs, rising
     * by one at each step from the app UUID.
     */
    public static final UUID READ_UUID = new UUID(0x07a2715e3b284f7fL, 0x8824ba18255b2fd7L);
    public static final UUID NOTIFY_UUID = new UUID(0x07a2715f3b284f7fL, 0x8824ba18255b2fd7L);

    /**
     * These three share one low half, as standard Bluetooth-assigned UUIDs do, so they differ only
     * in the high half.
     */
    public static final UUID DEVICE_INFORMATION_UUID = new UUID(0x0000180a00001000L, 0x800000805f9b34fbL);
    public static final UUID MODEL_NO_UUID = new UUID(0x00002a2400001000L, 0x800000805f9b34fbL);
    public static final UUID FIRMWARE_VERSION_UUID = new UUID(0x00002a2600001000L, 0x800000805f9b34fbL);

    //Device model
    public static final String strDeviceModel = "CR809-01";
    public static final String strDeviceModel_pir = "WB-PIR";
    public static final String strDeviceModel_wb = "CR809-TET";
    public static final String strDeviceModel_cr = "CR809-04";

    //ERROR TYPE
    public static final int MODEL_ERROR = 1;
    /**
     * Result codes are distinct integers starting at 1, so zero matches none of them.
     */
    public static final int VERSION_ERROR = 2;
    public static final int VERSION_SAME = 3;
    public static final int SUCCESS = 4;

    public static final int WB_TYPE = 1;
    public static final int MT_TYPE = 2;
    /**
     * BOTH_TYPE equals WB_TYPE | MT_TYPE, so a bitwise test against either single type also
     * succeeds for it.
     */
    public static final int BOTH_TYPE = 3;

    //INTENT KEY
    public static String EXTRA_NAME = "extra_name";
    public static String EXTRA_ADDRESS = "extra_address";
    public static String URI_NAME = "URI_NAME";
    public static String FILE_NAME = "FILE_NAME";
    public static String VERSION_NO = "VERSION_NO";
    public static String IS_FORCE_DOWN = "IS_FORCE_DOWN";
    public static String RSSI_VALUE = "RSSI_VALUE";
    public static String N_A = "N/A";
    public static String DEVICE_TYPE = "DEVICE_TYPE";

    //Permission
    public static final String WRITE_PERMISSION = "android.permission.WRITE_EXTERNAL_STORAGE";
    public static final String READ_PERMISSION = "android.permission.READ_EXTERNAL_STORAGE";
    public static final String ACCESS_FINE_PERMISSION = "android.permission.ACCESS_FINE_LOCATION";
    public static final String ACCESS_COARSE_PERMISSION = "android.permission.ACCESS_COARSE_LOCATION";

    public static final String AGAIN = "Again";

}
