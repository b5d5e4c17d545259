/*
 * Validates the submitted fields and answers through ConfigView, calling onSuccess or onError
 * exactly once per onValidate call. It holds only the view reference passed at construction.
 */
package focus.radiance.com.wbdfu.UI.ConfigPresenter;

import android.net.Uri;
import android.widget.CheckBox;

public class ConfigPresenterImpl implements ConfigPresenter {
    private ConfigView view;

    ConfigPresenterImpl(ConfigView view) {
        this.view = view;
    }

    @Override
    public void onValidate(String fileName, Uri uri, String versionName, CheckBox checkForceDown) {
        // Fails when neither a path nor a URI was picked, or when the version is null or not
        // exactly nine characters; "001002003" with a URI passes.
        if ((fileName == null && uri == null) || (versionName == null || versionName.length() != 9)) {
            view.onError();
        } else {
            view.onSuccess();
        }


    }
}
