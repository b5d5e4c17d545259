/*
 * Runs ConfigActivity under Robolectric from launch to submit and checks what the screen shows,
 * asks for and stores. The helpers share the activity field. open() builds the activity and runs
 * the main looper for three seconds so its startup steps finish, answer() replays a permission
 * result, clickOk() presses the latest dialog's positive button, and pick() drives the document
 * picker through a simulated result. Location is turned on before each test, so a test that wants
 * it off must call location(false) before opening. Stored settings are read back through Utils,
 * and the log test reads the file written under external storage.
 */
package focus.radiance.com.wbdfu.UI.ConfigPresenter;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import focus.radiance.com.wbdfu.Common.TextFile;
import focus.radiance.com.wbdfu.Common.Utils;
import focus.radiance.com.wbdfu.R;
import focus.radiance.com.wbdfu.UI.BlePresenter.MainActivity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The config screen: splash, permissions, location, the firmware pick, the form and submit.
 */
@RunWith(RobolectricTestRunner.class)
public class ConfigActivityTest {
    /**
     * Order matters: answer() gives results in this order, and the launch test expects this exact
     * array with request code 76.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE};
    private final Application app = RuntimeEnvironment.getApplication();
    private ConfigActivity activity;

    @Before
    public void setUp() {
        // With GPS on, opening with permissions granted goes straight to the form instead of the
        // turn-on-location dialog.
        location(true);
    }

    private void location(boolean on) {
        shadowOf((LocationManager) app.getSystemService(Application.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
    }

    private void idleFor(int millis) {
        // Moves the paused main looper's clock forward and runs everything posted up to then,
        // including delayed messages.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private ConfigActivity open() {
        activity = Robolectric.buildActivity(ConfigActivity.class).setup().get();
        // Three seconds of looper time let the delayed startup work run, so the permission request
        // already exists when open() returns.
        idleFor(3000);
        return activity;
    }

    private boolean formShown() {
        // The form counts as shown only when both the field container and the submit button are
        // visible.
        return activity.findViewById(R.id.ll).getVisibility() == View.VISIBLE && activity.findViewById(R.id.btnSubmit).getVisibility() == View.VISIBLE;
    }

    private void answer(int... results) {
        // Results follow the PERMISSIONS order, and 0 is PERMISSION_GRANTED, so answer(0, 0, 0, 0)
        // grants all four; idling then runs whatever the activity posts in response.
        activity.onRequestPermissionsResult(76, PERMISSIONS, results);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void clickOk() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void pick(Intent data) {
        activity.findViewById(R.id.btnFileSelect).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        assertEquals(100, picker.requestCode);
        // A start for a result is also recorded as a plain started activity; popping it here keeps
        // later getNextStartedActivity checks, such as the MainActivity and null asserts, from
        // seeing the picker.
        shadowOf(activity).getNextStartedActivity();
        // A null data intent comes back as a cancel, and anything else as RESULT_OK.
        shadowOf(activity).receiveResult(picker.intent, data == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, data);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void pickFile(String name) {
        // A file: URI under /sdcard/Download; the file is never created, because only its name and
        // path are checked.
        pick(new Intent().setData(Uri.fromFile(new File("/sdcard/Download/" + name))));
    }

    private void version(String v1, String v2, String v3) {
        ((TextView) activity.findViewById(R.id.etVersion1)).setText(v1);
        ((TextView) activity.findViewById(R.id.etVersion2)).setText(v2);
        ((TextView) activity.findViewById(R.id.etVersion3)).setText(v3);
    }

    private void grantedForm() {
        // Permissions are granted before open(), so the form, or the location dialog when GPS is
        // off, follows without answering any request.
        shadowOf(app).grantPermissions(PERMISSIONS);
        open();
    }

    @Test
    public void launchAsksForPermissionsThenShowsTheForm() {
        open();
        // Before the grant, tvName shows the mestech string; after it, tvName shows the app name.
        assertEquals(activity.getString(R.string.mestech), text(R.id.tvName));
        assertEquals("Version 1.0", text(R.id.tvVersion));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(76, request.requestCode);
        assertArrayEquals(PERMISSIONS, request.requestedPermissions);
        assertFalse(formShown());

        shadowOf(app).grantPermissions(PERMISSIONS);
        answer(0, 0, 0, 0);
        assertEquals(activity.getString(R.string.permission_allow), ShadowToast.getTextOfLatestToast());
        assertTrue(formShown());
        assertEquals(activity.getString(R.string.app_name), text(R.id.tvName));
        // The version fields stay disabled until a firmware file is picked.
        assertFalse(activity.findViewById(R.id.etVersion1).isEnabled());
    }

    @Test
    public void aDenialAsksAgainOrSendsToTheAppSettings() {
        open();
        // With a rationale to show, a denial makes the activity request again with code 76 and no
        // dialog; without one, it shows a dialog whose OK opens the app details settings with code
        // 101.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        ShadowActivity.PermissionsRequest first = shadowOf(activity).getLastRequestedPermission();
        answer(PackageManager.PERMISSION_DENIED, 0, 0, 0);
        assertNotSame(first, shadowOf(activity).getLastRequestedPermission());
        assertEquals(76, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertNull(ShadowDialog.getLatestDialog());

        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, false);
        answer(PackageManager.PERMISSION_DENIED, 0, 0, 0);
        clickOk();
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.getAction());
        assertEquals(101, settings.requestCode);

        shadowOf(app).grantPermissions(PERMISSIONS);
        // Coming back from settings with everything granted shows the form at once, with no looper
        // idle needed.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        assertTrue(formShown());
    }

    @Test
    public void aGrantAfterARepeatedRequestShowsTheForm() {
        open();
        // A denial of coarse location, the second permission, also leads to a new request, and
        // granting that request shows the form.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION, true);
        answer(0, PackageManager.PERMISSION_DENIED, 0, 0);
        shadowOf(app).grantPermissions(PERMISSIONS);
        answer(0, 0, 0, 0);
        assertTrue(formShown());
    }

    @Test
    public void locationOffAsksToTurnItOnFirst() {
        location(false);
        grantedForm();
        assertFalse(formShown());
        clickOk();
        ShadowActivity.IntentForResult gps = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, gps.intent.getAction());
        assertEquals(105, gps.requestCode);

        location(true);
        shadowOf(activity).receiveResult(gps.intent, Activity.RESULT_OK, null);
        // The form appears only after the looper clock moves on, so a second is idled after the
        // result.
        idleFor(1000);
        assertTrue(formShown());
    }

    @Test
    public void aFirmwareZipIsPickedByItsName() throws Exception {
        grantedForm();
        pick(null);
        assertEquals(activity.getString(R.string.please_select_file_zip), ShadowToast.getTextOfLatestToast());

        pickFile("wb_07_fw.zip");
        assertEquals("wb_07_fw.zip", text(R.id.tvFileName));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tvFileName).getVisibility());
        assertTrue(activity.findViewById(R.id.etVersion1).isEnabled());

        // a content: URI is checked by the display name that its provider gives
        Robolectric.setupContentProvider(Documents.class, "docs");
        pick(new Intent().setData(Uri.parse("content://docs/1")));
        // the loader queries on a background thread
        long end = System.currentTimeMillis() + 10000;
        while (!"pir_0b_sensor.zip".equals(text(R.id.tvFileName)) && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("pir_0b_sensor.zip", text(R.id.tvFileName));
    }

    @Test
    public void onlyKnownPrefixesAndZipFilesAreTaken() {
        grantedForm();
        for (String name : new String[]{"cr_809_a.zip", "wb_07a.zip", "wb_10a.zip", "wb_0010a.zip", "wb_0aa.zip", "pir_0b_a.zip"}) {
            pickFile(name);
            assertEquals(name, text(R.id.tvFileName));
        }
        // Refused for three reasons in turn: an unknown prefix, a .bin extension, and .zip that is
        // not at the end of the name.
        for (String name : new String[]{"xx_07a.zip", "wb_07a.bin", "fw/wb_07a.zip.txt"}) {
            // Clears earlier toasts so the assertion sees the one raised by this pick.
            ShadowToast.reset();
            pickFile(name);
            assertEquals(activity.getString(R.string.please_select_valid_file_zip), ShadowToast.getTextOfLatestToast());
            assertEquals(View.GONE, activity.findViewById(R.id.tvFileName).getVisibility());
        }
    }

    @Test
    public void submitStoresTheSettingsAndOpensTheLoop() throws Exception {
        grantedForm();
        pickFile("wb_07_fw.zip");
        version("001", "002", "003");
        // Choosing MT stores device type 2, as read back below.
        activity.findViewById(R.id.rdMT).performClick();
        activity.findViewById(R.id.checkForceDown).performClick();
        View bar = activity.findViewById(R.id.seekBarRSSI);
        long t = SystemClock.uptimeMillis();
        // Drags the thumb from the middle of the bar to its right end, with every event stamped
        // with the same time t.
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            float x = action == MotionEvent.ACTION_DOWN ? bar.getWidth() / 2f : bar.getWidth();
            bar.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, bar.getHeight() / 2f, 0));
        }
        // At the right end the bar reads 0, and 0 is what submit stores as the RSSI threshold.
        assertEquals("0", text(R.id.tvRssiValue));
        activity.findViewById(R.id.btnSubmit).performClick();

        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The stored file name is the full path from the picked URI, and the version is the three
        // fields joined: 001, 002 and 003 give 001002003.
        assertEquals("/sdcard/Download/wb_07_fw.zip", Utils.getFileName(activity));
        assertEquals("001002003", Utils.getVersionNo(activity));
        assertTrue(Utils.getForceDown(activity));
        assertEquals(2, Utils.getDeviceType(activity));
        assertEquals(0, Utils.getRssiValue(activity));
    }

    @Test
    public void submitRefusesAMissingFileAndAWrongVersion() {
        grantedForm();
        // All-zero version fields are refused with please_fill_up_version before the missing file
        // is reported.
        version("000", "000", "000");
        activity.findViewById(R.id.btnSubmit).performClick();
        assertEquals(activity.getString(R.string.please_fill_up_version), ShadowToast.getTextOfLatestToast());
        version("001", "002", "003");
        activity.findViewById(R.id.btnSubmit).performClick();
        assertEquals(activity.getString(R.string.please_fill_up), ShadowToast.getTextOfLatestToast());

        pickFile("wb_07_fw.zip");
        // A two-digit field such as 03 is refused with please_fill_up, the same as a missing file.
        version("001", "002", "03");
        activity.findViewById(R.id.btnSubmit).performClick();
        assertEquals(activity.getString(R.string.please_fill_up), ShadowToast.getTextOfLatestToast());
        // a refused pick leaves no file to submit, even after a valid one
        pickFile("xx_07_fw.zip");
        version("001", "002", "003");
        activity.findViewById(R.id.btnSubmit).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void theLogFileThatSubmitStartsGetsEveryStep() throws Exception {
        grantedForm();
        pickFile("wb_07_fw.zip");
        version("001", "002", "003");
        activity.findViewById(R.id.btnSubmit).performClick();
        // Creating MainActivity adds its own lines, onCreate and onBluetoothOff, to the log that
        // submit opened.
        Robolectric.buildActivity(MainActivity.class).setup();
        // TextFile.addData appends to the same file, so its text must be the last line.
        TextFile.addData("one more step");

        // Exactly one log_ file under WB_DFU on external storage means submit started one file and
        // every later step went into it.
        File[] logs = new File(Environment.getExternalStorageDirectory(), "WB_DFU").listFiles((dir, name) -> name.startsWith("log_"));
        assertEquals(1, logs.length);
        String log = new String(Files.readAllBytes(logs[0].toPath()));
        // Each entry checked here has a space before its text and ends with a newline.
        assertTrue(log.contains(" Application version: 1.0\n"));
        assertTrue(log.contains("strVersionName: 001002003\n"));
        assertTrue(log.contains(" onCreate(): \n"));
        assertTrue(log.contains(" onBluetoothOff()\n"));
        assertTrue(log.endsWith(" one more step\n"));
    }

    /**
     * A document provider that names its one document pir_0b_sensor.zip.
     */
    public static class Documents extends ContentProvider {
        /**
         * Returning true marks the provider as loaded, so setupContentProvider can register it
         * under the docs authority.
         */
        public boolean onCreate() {
            return true;
        }

        /**
         * Answers every query with the same one-row cursor, whatever the URI or projection, giving
         * the display name pir_0b_sensor.zip and a size of 1024.
         */
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            cursor.addRow(new Object[]{"pir_0b_sensor.zip", 1024});
            return cursor;
        }

        public String getType(Uri uri) {
            return "application/zip";
        }

        /**
         * Writes are not supported: insert returns null, and delete and update report zero rows.
         */
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
