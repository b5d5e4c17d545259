/*
 * Drives a setup screen. After a splash delay it checks storage and location permissions and GPS,
 * then shows a form where the user picks a zip file, types a nine-digit version into three
 * three-character fields, and sets a device type, a force flag and an RSSI threshold. Picked files
 * come back through onActivityResult: file URIs are checked at once, while content URIs are
 * resolved to a display name by a CursorLoader whose callback feeds checkFileAndSetOnUI. Submit
 * hands the fields to ConfigPresenterImpl, which calls back onSuccess or onError; onSuccess saves
 * everything through Utils and opens MainActivity. The fields strFileName, uriFileName, intent and
 * isIntent carry state between these callbacks.
 */
package focus.radiance.com.wbdfu.UI.ConfigPresenter;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.LoaderManager;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.xw.repo.BubbleSeekBar;

import focus.radiance.com.wbdfu.Common.Protocol;
import focus.radiance.com.wbdfu.Common.Sharedpreferences;
import focus.radiance.com.wbdfu.Common.TextFile;
import focus.radiance.com.wbdfu.Common.Utils;
import focus.radiance.com.wbdfu.R;
import focus.radiance.com.wbdfu.UI.BlePresenter.MainActivity;

public class ConfigActivity extends AppCompatActivity implements TextWatcher, View.OnClickListener, ConfigView, LoaderManager.LoaderCallbacks<Cursor> {

    private EditText etVersion1, etVersion2, etVersion3;
    private TextView tvFileName, tvVersion, tvName;
    private Button btnSubmit;
    private CheckBox checkForceDown;
    private RadioButton wbRadioButton, mtRadioButton, bothRadioButton;
    private RadioGroup radioGroup;
    private ConfigPresenter configPresenter;
    /**
     * strFileName holds a file-scheme path and uriFileName a content URI; the presenter accepts
     * the pick if either is non-null, and both are nulled whenever a pick is cleared or refused.
     */
    private String strFileName, strVersionName, version;
    private CardView cardView;
    private Uri uriFileName;
    /**
     * isIntent makes onIntentNextScreen act only once until request code 105 clears it;
     * isCheckIntent limits the "permission allowed" toast to one per permission result.
     */
    private boolean isIntent = false, isCheckIntent = false;
    private BubbleSeekBar seekBarRSSI;
    private TextView tvRssiValue;
    /**
     * Starts at -110, the seek bar's minimum, and is replaced by the stored value once the form is
     * shown.
     */
    private int rssiProgress = -110;
    /**
     * Stays null until a file chooser is built, so onGetUserDetail starts with the version fields
     * disabled; once set, later calls restore the saved values instead.
     */
    private Intent intent = null;
    private String TAG = getClass().getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_config);
        cardView = findViewById(R.id.ll);
        tvName = findViewById(R.id.tvName);
        tvVersion = findViewById(R.id.tvVersion);
        seekBarRSSI = findViewById(R.id.seekBarRSSI);
        tvRssiValue = findViewById(R.id.tvRssiValue);
        // If the package lookup fails, version stays null and onSuccess writes "null" to the data
        // file.
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            version = pInfo.versionName;
            tvVersion.setText(getString(R.string.version, version));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        tvName.setText(R.string.mestech);
        btnSubmit = findViewById(R.id.btnSubmit);
        configPresenter = new ConfigPresenterImpl(this);
        // A launch carrying AGAIN == 1 skips both the delay and the permission check, and passes
        // the non-null launch intent so saved values are restored.
        if (getIntent().getIntExtra(Protocol.AGAIN, 0) == 1) {
            onIntentNextScreen(getIntent());
        } else {
            // After three seconds the form opens only if all permissions are already held;
            // otherwise the request result or the settings screen continues the flow.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (onPermissionCheck())
                        onIntentNextScreen(intent);
                }
            }, 3000);
        }

    }

    /**
     * Returns true only if all four of write storage, read storage, coarse location and fine
     * location are granted; one missing permission gives false.
     */
    public boolean checkIfAlreadyHavePermission() {
        //Getting the permission status
        int result1 = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int result2 = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
        int result3 = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION);
        int result4 = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);

        return result1 == PackageManager.PERMISSION_GRANTED &&
                result2 == PackageManager.PERMISSION_GRANTED &&
                result3 == PackageManager.PERMISSION_GRANTED &&
                result4 == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Returns true without asking when Utils.checkIfVersionIsMarshMallowOrAbove() is false.
     * Otherwise, when permissions are missing, it stores the current RSSI default, requests all
     * four under code 76 and returns false, so the caller waits for onRequestPermissionsResult.
     */
    private boolean onPermissionCheck() {

        if (Utils.checkIfVersionIsMarshMallowOrAbove()) {
            if (!checkIfAlreadyHavePermission()) {
                Utils.setRssiValue(rssiProgress, this);
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE}, 76);
                } else {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE}, 76);
                }
                return false;
            } else {
                return true;
            }
        } else {
            return true;
        }

    }

    /**
     * Shows the form only when location is on; otherwise Utils shows its no-GPS alert. isIntent is
     * set in both cases, so a later call does nothing until code 105 clears it.
     */
    private void onIntentNextScreen(Intent intent) {
        if (!isIntent) {
            if (isLocationEnabled()) {
                cardView.setVisibility(View.VISIBLE);
                btnSubmit.setVisibility(View.VISIBLE);
                tvName.setText(R.string.app_name);
                onGetUserDetail(intent);
            } else {
                Utils.buildAlertMessageNoGps(this);
            }
            isIntent = true;
        }

    }

    /**
     * Only when Utils.checkIfVersionIsNougatOrAbove() holds does this check the GPS provider;
     * otherwise location counts as enabled.
     */
    private boolean isLocationEnabled() {
        if (Utils.checkIfVersionIsNougatOrAbove()) {
            LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
            return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        }
        return true;


    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    @Override
    public void onRequestPermissionsResult(final int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        /*
        PERMISSION_GRANTED : 0
        PERMISSION_DENIED : -1
         */

        switch (requestCode) {
            case 76: {
                isCheckIntent = false;

                // The loop stops at the first denied permission. If the system will no longer show
                // a rationale, it sends the user to app settings; if not, it asks again. For
                // example, results [0, 0, -1, 0] toast at index 0, fail the all-granted check
                // because fine location is missing, then stop at index 2.
                for (int i = 0; i < permissions.length; i++) {
                    String permission = permissions[i];
                    if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                        boolean showRationale = shouldShowRequestPermissionRationale(permission);
                        if (!showRationale) {
                            onSettingScreenIntent(getString(R.string.permission_msg), getString(R.string.ok));
                            return;
                        } else {
                            onPermissionCheck();
                            return;
                        }
                    } else {
                        if (!isCheckIntent) {
                            Toast.makeText(ConfigActivity.this, getString(R.string.permission_allow), Toast.LENGTH_SHORT).show();
                            isCheckIntent = true;
                            // The result array can include granted entries while another is
                            // denied, so the form opens only if all four are held.
                            if (checkIfAlreadyHavePermission()) {
                                onIntentNextScreen(intent);
                            }
                        }
                    }

                }
            }
            break;
        }
    }

    /**
     * Opens this app's details page in system settings under request code 101; on return,
     * onActivityResult checks permissions again. The dialog cannot be cancelled, so the user must
     * take this path.
     */
    private void onSettingScreenIntent(String msg, String button) {

        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(msg).setCancelable(false).setPositiveButton(button, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int id) {
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package", getPackageName(), null);
                intent.setData(uri);
                ConfigActivity.this.startActivityForResult(intent, 101);
            }
        });

        final AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Code 100 is the zip picker started in onFileSelectIntent.
            case 100:
                checkFileValidation(resultCode, data);
                break;
            case 101:
                if (onPermissionCheck())
                    onIntentNextScreen(intent);
                break;
            // Code 105 reopens the form after one second, with isIntent cleared so the one-time
            // guard lets it run again.
            case 105:
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        isIntent = false;
                        onIntentNextScreen(intent);
                    }
                }, 1000);

                break;
        }

    }

    private void checkFileValidation(int resultCode, Intent data) {
        switch (resultCode) {
            case RESULT_OK:
                try {
                    Uri mFileStreamUri = data.getData();
                    Log.e("checkFileValidation", "checkFileValidation: " + mFileStreamUri);
                    if (mFileStreamUri != null) {
                        // Only the read and write grant bits of the returned intent are kept,
                        // which is what takePersistableUriPermission accepts, so access to the
                        // file survives after this result.
                        final int flags = data.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        final ContentResolver resolver = getContentResolver();
                        resolver.takePersistableUriPermission(mFileStreamUri, flags);

                        if (mFileStreamUri.getScheme().equals("file")) {
                            strFileName = mFileStreamUri.getPath();
                            // An encoded path separator in the path is turned back into "/" so the
                            // last segment is the bare file name.
                            strFileName = strFileName.replace("%2F", "/");
                        } else if (mFileStreamUri.getScheme().equals("content")) {
                            uriFileName = mFileStreamUri;
                            Bundle bundle = new Bundle();
                            bundle.putParcelable("URI", mFileStreamUri);

                            // The file name of a content uri is checked once the loader has queried it
                            getLoaderManager().restartLoader(1, bundle, this);
                        }

                        String str;
                        // onFileSelectIntent nulled strFileName, so it is non-null here only for a
                        // file-scheme URI, whose last path segment is validated at once. A content
                        // URI only logs its text here.
                        if (strFileName != null) {
                            Log.e("checkFileValidation", "strFileName: " + strFileName);
                            str = strFileName;
                            checkFileAndSetOnUI(str.substring(str.lastIndexOf("/") + 1));
                        } else {
                            Log.e("checkFileValidation", "uriFileName: " + uriFileName);
                            str = uriFileName.toString();
                        }
                        Log.e("checkFileValidation", "checkFileValidation str :" + str.substring(str.lastIndexOf("/") + 1));

                    } else {
                        Toast.makeText(ConfigActivity.this, R.string.please_select_file_zip, Toast.LENGTH_SHORT).show();
                    }
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
                break;
            case RESULT_CANCELED:
                Toast.makeText(ConfigActivity.this, R.string.please_select_file_zip, Toast.LENGTH_SHORT).show();
                break;
            default:
                break;
        }
    }

    /**
     * Binds the form views, preselects the stored device type, restores the previous pick and
     * version when intent is non-null, and attaches listeners. Listeners are attached after the
     * restored text is set.
     */
    private void onGetUserDetail(Intent intent) {
        etVersion1 = findViewById(R.id.etVersion1);
        etVersion2 = findViewById(R.id.etVersion2);
        etVersion3 = findViewById(R.id.etVersion3);
        tvFileName = findViewById(R.id.tvFileName);
        radioGroup = findViewById(R.id.radioGroup);
        wbRadioButton = findViewById(R.id.rdWB);
        mtRadioButton = findViewById(R.id.rdMT);
        bothRadioButton = findViewById(R.id.rdWB_MT);
        Button btnSelectFile = findViewById(R.id.btnFileSelect);
        checkForceDown = findViewById(R.id.checkForceDown);

        // Device type: 1 = WB, 2 = MT, 3 = both
        switch (Utils.getDeviceType(ConfigActivity.this)) {
            case Protocol.WB_TYPE:
                radioGroup.check(wbRadioButton.getId());
                break;
            case Protocol.MT_TYPE:
                radioGroup.check(mtRadioButton.getId());
                break;
            case Protocol.BOTH_TYPE:
                radioGroup.check(bothRadioButton.getId());
                break;
        }

        if (intent == null) {
            etVersion1.setEnabled(false);
            etVersion2.setEnabled(false);
            etVersion3.setEnabled(false);
        } else {
            strFileName = Utils.getFileName(this);
            uriFileName = Utils.getUriFileName();
            strVersionName = Utils.getVersionNo(this);
            tvFileName.setVisibility(View.VISIBLE);
            // The display name saved by checkFileAndSetOnUI wins. Without it the path is shown, or
            // else the raw URI text, which fails if uriFileName is also null.
            if (Utils.getUriFileNameLoad() != null && !Utils.getUriFileNameLoad().isEmpty()) {
                tvFileName.setText(Utils.getUriFileNameLoad());
            } else {
                tvFileName.setText(strFileName != null && !strFileName.equals("") ? strFileName : uriFileName.toString());
            }
            etVersion1.setText(Utils.getSubstringVersion1(this));
            etVersion2.setText(Utils.getSubstringVersion2(this));
            etVersion3.setText(Utils.getSubstringVersion3(this));

        }
        if (Sharedpreferences.getBooleanPref(Protocol.IS_FORCE_DOWN, this)) {
            checkForceDown.setChecked(true);
        }
        etVersion1.addTextChangedListener(this);
        etVersion2.addTextChangedListener(this);
        etVersion3.addTextChangedListener(this);
        btnSelectFile.setOnClickListener(this);
        btnSubmit.setOnClickListener(this);
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            @SuppressLint("ResourceType")
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                RadioButton rb = group.findViewById(checkedId);
                // checkedId is -1 when the group is cleared, so the stored device type changes
                // only for a real selection.
                if (null != rb && checkedId > -1) {
                    switch (rb.getId()) {
                        case R.id.rdWB:
                            Utils.setDeviceType(Protocol.WB_TYPE, ConfigActivity.this);
                            break;
                        case R.id.rdMT:
                            Utils.setDeviceType(Protocol.MT_TYPE, ConfigActivity.this);
                            break;
                        case R.id.rdWB_MT:
                            Utils.setDeviceType(Protocol.BOTH_TYPE, ConfigActivity.this);
                            break;
                    }
                }
            }
        });
        // The RSSI threshold comes back from storage, so a value saved by an earlier onSuccess or
        // by onPermissionCheck is shown.
        rssiProgress = Utils.getRssiValue(this);
        setValueOnSeekBar(rssiProgress);
        tvRssiValue.setText(String.valueOf(rssiProgress));
        Log.e(TAG, "onGetUserDetail: "+ rssiProgress);
    }


    /**
     * Clears the previous pick first, so submitting fails validation until a new file is accepted.
     * The picker asks for local openable zip documents with a persistable grant, which
     * checkFileValidation later takes.
     */
    private void onFileSelectIntent() {
        strFileName = null;
        uriFileName = null;
        tvFileName.setVisibility(View.GONE);
        Intent mediaIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        mediaIntent.setType("application/zip");
        mediaIntent.addCategory(Intent.CATEGORY_OPENABLE);
        mediaIntent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        mediaIntent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
        mediaIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        intent = Intent.createChooser(mediaIntent, "Choose a file");
        try {
            // The plain document intent is launched, not the chooser stored in the field; the
            // field only marks that a pick was started.
            startActivityForResult(mediaIntent, 100);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            // Without any app to handle the request the screen closes.
            Utils.toast(this, "Please Install File Manager");
            finish();
        }

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    /**
     * All three fields share this listener, so each edit re-evaluates every field. Filling three
     * characters enables and focuses the next field: typing "001" in the first moves to the
     * second. A third full field hides the keyboard.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

        if (etVersion1.getText().toString().trim().length() == 3) {
            etVersion2.setEnabled(true);
            etVersion2.requestFocus();
        }
        if (etVersion2.getText().toString().trim().length() == 3) {
            etVersion3.setEnabled(true);
            etVersion3.requestFocus();
        }

        if (etVersion3.getText().toString().trim().length() == 3) {
            Log.e("", "onTextChanged: " + etVersion1.getText().toString().trim() + ", " + etVersion2.getText().toString().trim() + ", " + etVersion3.getText().toString().trim());
            hideSoftKeyboard(etVersion3);
        }

        // An empty second or third field that has lost focus is disabled again, which forces entry
        // in order.
        if (etVersion2.getText().toString().trim().length() == 0 && !etVersion2.hasFocus()) {
            etVersion2.setEnabled(false);
        }
        if (etVersion3.getText().toString().trim().length() == 0 && !etVersion3.hasFocus()) {
            etVersion3.setEnabled(false);

        }

    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    public void hideSoftKeyboard(EditText editText) {
        if (editText == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnFileSelect:
                onFileSelectIntent();
                break;
            case R.id.btnSubmit:
                // The parts are joined without separators, e.g. "001" + "002" + "003" gives
                // "001002003". The presenter then requires exactly nine characters and a picked
                // file.
                strVersionName = etVersion1.getText().toString().trim() + etVersion2.getText().toString().trim() + etVersion3.getText().toString().trim();
                // A version of all zeros is refused here before validation.
                if (!strVersionName.equals("000000000")) {
                    configPresenter.onValidate(strFileName, uriFileName, strVersionName, checkForceDown);
                } else {
                    Toast.makeText(ConfigActivity.this, R.string.please_fill_up_version, Toast.LENGTH_SHORT).show();
                }

                break;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // finishAffinity also closes the other activities of this task with the same affinity, not
        // just this screen.
        finishAffinity();
    }

    /**
     * The settings are saved through Utils before MainActivity is started. A data file is then
     * written with the app version and the chosen values.
     */
    @Override
    public void onSuccess() {
        Utils.setFileName(strFileName, this);
        Utils.setUriFileName(uriFileName);
        Utils.setVersionNo(strVersionName, this);
        Utils.setForceDown(checkForceDown.isChecked(), this);
        Utils.setRssiValue(rssiProgress, this);

        Log.e("", "onCheckValidation: " + strFileName);
        Log.e("", "onCheckValidation: " + strVersionName);
        Log.e(TAG, "onCheckValidation: "+ rssiProgress);
        Log.e("", "onCheckValidation: " + checkForceDown.isChecked());

        TextFile.createDatafile();
        TextFile.addData("Application version: " + version);
        TextFile.addData("strFileName: " + strFileName + "\n" + "uriFileName: " + uriFileName + "\n" + "strVersionName: " + strVersionName + "\n" + "checkForceDown: " + checkForceDown.isChecked() + "\n");

        Intent intent = new Intent(ConfigActivity.this, MainActivity.class);
        startActivity(intent);

    }

    @Override
    public void onError() {
        Toast.makeText(ConfigActivity.this, R.string.please_fill_up, Toast.LENGTH_SHORT).show();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Returns a new CursorLoader
        Uri uri = args.getParcelable("URI");
        // A null projection returns every column of the picked document, including the
        // OpenableColumns name and size read in onLoadFinished.
        return new CursorLoader(
                this,   // Parent activity context
                uri,   // Content to query
                null,     // Projection to return
                null,            // No selection clause
                null,            // No selection arguments
                null             // Default sort order
        );
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {


        // Only the first row is read. A null or empty cursor leaves the pick unvalidated and
        // tvFileName hidden.
        if (data != null && data.moveToNext()) {

            String fileName = data.getString(data.getColumnIndex(OpenableColumns.DISPLAY_NAME));
            int fileSize = data.getInt(data.getColumnIndex(OpenableColumns.SIZE));

            String path = null;
            // The DATA column is often missing from document providers, giving -1; the path is
            // only logged in any case.
            int dataIndex = data.getColumnIndex(MediaStore.Images.Media.DATA);
            Log.e("onLoadFinished", "onLoadFinished dataIndex : " + dataIndex);
            if (dataIndex != -1)
                path = data.getString(dataIndex);

            Log.e("onLoadFinished", "onLoadFinished: " + path);
            Log.e("onLoadFinished", "onLoadFinished fileName: " + fileName);
            Log.e("onLoadFinished", "onLoadFinished fileSize : " + fileSize);
            checkFileAndSetOnUI(fileName);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    /**
     * Accepts a name only if it starts with one of the known firmware prefixes and ends in ".zip";
     * then it records the name and enables the version fields. A refused name clears the pick.
     */
    private void checkFileAndSetOnUI(String fileName) {
        // Matching is case-sensitive and the prefix test runs before the extension test. Both
        // refusals clear the pick and show the same toast. An accepted name is saved so
        // onGetUserDetail can show it on a later visit.
        if (fileName.startsWith(getString(R.string.cr_809_)) ||
                fileName.startsWith(getString(R.string.wb_07)) ||
                fileName.startsWith(getString(R.string.wb_10)) ||
                fileName.startsWith(getString(R.string.wb_0010)) ||
                fileName.startsWith(getString(R.string.wb_0a)) ||
                fileName.startsWith(getString(R.string.pir_0b_))) {
            if (fileName.endsWith(".zip")) {
                Utils.setUriFileNameLoad(fileName);
                tvFileName.setVisibility(View.VISIBLE);
                tvFileName.setText(fileName);
                etVersion1.setEnabled(true);
                etVersion2.setEnabled(true);
                etVersion3.setEnabled(true);
            } else {
                strFileName = null;
                uriFileName = null;
                Toast.makeText(ConfigActivity.this, R.string.please_select_valid_file_zip, Toast.LENGTH_SHORT).show();
            }
        } else {
            strFileName = null;
            uriFileName = null;
            Toast.makeText(ConfigActivity.this, R.string.please_select_valid_file_zip, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The bar spans -110 to 0 in 100 sections. The builder has to finish before the listener is
     * set so the restored progress shows at once.
     */
    private void setValueOnSeekBar(int rssiBLE) {
        seekBarRSSI.getConfigBuilder()
                .min(-110)
                .max(0)
                .progress(rssiBLE)
                .sectionCount(100)
                .trackColor(ContextCompat.getColor(ConfigActivity.this, R.color.grey))
                .secondTrackColor(ContextCompat.getColor(ConfigActivity.this, R.color.colorAccent))
                .thumbColor(ContextCompat.getColor(ConfigActivity.this, R.color.colorAccent))
                .bubbleColor(ContextCompat.getColor(ConfigActivity.this, R.color.success_stroke_color))
                .bubbleTextSize(18)
                .thumbRadius(8)
                .touchToSeek()
                .autoAdjustSectionMark()
                .build();
        seekBarRSSI.setOnProgressChangedListener(new BubbleSeekBar.OnProgressChangedListener() {
            @Override
            public void onProgressChanged(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat) {
            }

            @Override
            public void getProgressOnActionUp(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat) {
                // Only the value at touch release is kept and shown. It is saved to storage only
                // in onSuccess.
                rssiProgress = progress;
                tvRssiValue.setText(String.valueOf(progress));
            }

            @Override
            public void getProgressOnFinally(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat) {
            }
        });

    }
}
