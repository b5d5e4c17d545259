/*
 * Writes one CSV file of statistics, one line per call, through a buffered writer kept in static
 * fields. createStatisticsDatafile must run first: it takes a file from TextFile.newFile, opens
 * the writer and writes the header. Until it succeeds, addStatisticsData and closeBuffer return
 * without doing anything. Rows can stay in the buffer until closeBuffer closes the writer. getFile
 * still gives the path after that, so the finished file can be shown or read.
 */
package focus.radiance.com.wbdfu.Common;

import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * The statistics export: one CSV file a Stop, in the same folder as the log file.
 */
public class CsvFile {
    private static final String TAG = "CsvFile";
    private static final String HEADER = "MAC address, Model, File name, Result, Reason, Device version, Update version";
    private static File file;
    private static BufferedWriter writer;

    /**
     * Starts a new file with its header row; on failure getFile gives null.
     */
    public static void createStatisticsDatafile() {
        file = TextFile.newFile("statistics_", ".csv");
        if (file == null) {
            return;
        }
        try {
            // FileWriter opens without append, so a file of the same name would be overwritten;
            // names only differ by the second they were made in.
            writer = new BufferedWriter(new FileWriter(file));
            writer.write(HEADER + "\n");
        } catch (IOException e) {
            Log.e(TAG, "createStatisticsDatafile: " + e.getMessage());
            // Both fields are cleared, so getFile reports null and later rows are dropped instead
            // of written to a half-made file.
            file = null;
            writer = null;
        }
    }

    /**
     * The row is written as given with a newline added. The caller must put the columns in
     * HEADER's order, joined the same way.
     */
    public static void addStatisticsData(String row) {
        if (writer == null) {
            return;
        }
        try {
            writer.write(row + "\n");
        } catch (IOException e) {
            // A failed write is only logged; that row is lost and later rows are still tried.
            Log.e(TAG, "addStatisticsData: " + e.getMessage());
        }
    }

    public static File getFile() {
        return file;
    }

    public static void closeBuffer() {
        if (writer == null) {
            return;
        }
        try {
            writer.close();
        } catch (IOException e) {
            Log.e(TAG, "closeBuffer: " + e.getMessage());
        }
        // Cleared even when close failed, so a second closeBuffer returns at once. Rows added
        // before the next createStatisticsDatafile are dropped.
        writer = null;
    }
}
