package focus.radiance.com.wbdfu.Common;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The run's log file in the app's folder on external storage. addData is called from the main,
 * Binder and Timer threads, and before any file exists; it never throws.
 */
public class TextFile {
    private static final String TAG = "TextFile";
    private static File file;

    /**
     * A new file in the app's folder, named by the given prefix, the time and the suffix; null
     * when the folder can't be made.
     */
    static File newFile(String prefix, String suffix) {
        // Without storage access, mkdirs fails and no file is made.
        File folder = new File(Environment.getExternalStorageDirectory(), "WB_DFU");
        // A missing folder is made with its parents; one already there is used as it is.
        if (!folder.isDirectory() && !folder.mkdirs()) {
            Log.e(TAG, "newFile: can't make " + folder);
            return null;
        }
        // Names carry the time only to the second, so two files with the same prefix made within
        // one second share a name.
        return new File(folder, prefix + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + suffix);
    }

    /**
     * When the folder fails, file stays null and addData writes nothing for the whole run.
     */
    public static synchronized void createDatafile() {
        file = newFile("log_", ".txt");
    }

    public static synchronized void addData(String data) {
        if (file == null) {
            return;
        }
        // Each call opens in append mode and closes, so every line is on disk when the call
        // returns.
        try (FileWriter writer = new FileWriter(file, true)) {
            // Each line is prefixed with the time of day to the millisecond, e.g. "14:05:09.123
            // text".
            writer.write(new SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(new Date()) + " " + data + "\n");
        } catch (IOException e) {
            Log.e(TAG, "addData: " + e.getMessage());
        }
    }
}
