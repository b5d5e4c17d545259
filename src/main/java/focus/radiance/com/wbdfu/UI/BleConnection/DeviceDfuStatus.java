/*
 * Collects one JSON record per insertData call in memory and hands out the whole array through
 * getDeviceStatistics.
 */
package focus.radiance.com.wbdfu.UI.BleConnection;

import focus.radiance.com.wbdfu.Common.Protocol;
import focus.radiance.com.wbdfu.Common.TextFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceDfuStatus {
    public static String ADDRESS = "ADDRESS";
    public static String MODEL = "MODEL";
    public static String FILE_NAME = "FILE_NAME";
    public static String STATUS = "STATUS";
    public static String DEVICE_VERSION = "DEVICE_VERSION";
    public static String UPDATE_VERSION = "UPDATE_VERSION";
    private JSONArray jsonArray = new JSONArray();

    /**
     * With the org.json library, putting a null value removes the key, so a null address, model,
     * file or update version leaves that key out. A JSONException drops the record after logging.
     */
    public void insertData(String address, String model, String file, int status, String deviceVersion, String versionNo) {
        try {
            TextFile.addData("insertData(): "+address + ", " + status);
            JSONObject mainJsonObject = new JSONObject();
            mainJsonObject.put(ADDRESS, address);
            mainJsonObject.put(MODEL, model);
            mainJsonObject.put(FILE_NAME, file);
            mainJsonObject.put(STATUS, status);
            // A null device version, as in model errors, is stored as Protocol.N_A instead of
            // leaving the key out.
            mainJsonObject.put(DEVICE_VERSION, deviceVersion != null ? deviceVersion : Protocol.N_A);
            mainJsonObject.put(UPDATE_VERSION, versionNo);
            jsonArray.put(mainJsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public JSONArray getDeviceStatistics() {
        // Returns the array itself, not a copy, so callers see later inserts and their own changes
        // alter the stored results.
        return jsonArray;
    }
}
