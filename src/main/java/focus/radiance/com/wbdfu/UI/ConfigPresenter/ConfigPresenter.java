/*
 * Contract through which ConfigActivity asks for the chosen file, version and force flag to be
 * validated.
 */
package focus.radiance.com.wbdfu.UI.ConfigPresenter;

import android.net.Uri;
import android.widget.CheckBox;

public interface ConfigPresenter {
    void onValidate(String fileName, Uri uri, String versionName, CheckBox checkForceDown);
}
