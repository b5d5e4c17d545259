/*
 * Reads and writes single string, boolean and int values in one app-private SharedPreferences
 * file. Each call looks the file up again from the Context it is given. Writes use apply, so the
 * value is visible to reads at once and reaches disk in the background.
 */
package focus.radiance.com.wbdfu.Common;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's stored settings, kept in one private preferences file.
 */
public class Sharedpreferences {
    private static final String PREF_NAME = "wbdfu_settings";

    private static SharedPreferences getPref(Context context) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public static void setStringPref(String key, String value, Context context) {
        getPref(context).edit().putString(key, value).apply();
    }

    public static String getStringPref(String key, Context context) {
        // A key never set gives null, so callers that parse the result need a value stored first.
        return getPref(context).getString(key, null);
    }

    public static void setBooleanPref(String key, boolean value, Context context) {
        getPref(context).edit().putBoolean(key, value).apply();
    }

    public static boolean getBooleanPref(String key, Context context) {
        // A key never set reads as false.
        return getPref(context).getBoolean(key, false);
    }

    public static void setIntPref(String key, int value, Context context) {
        getPref(context).edit().putInt(key, value).apply();
    }

    public static int getIntPref(String key, int defaultValue, Context context) {
        return getPref(context).getInt(key, defaultValue);
    }
}
