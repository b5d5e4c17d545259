/*
 * Callbacks ConfigPresenterImpl uses to report validation results back to ConfigActivity.
 */
package focus.radiance.com.wbdfu.UI.ConfigPresenter;

public interface ConfigView {
    void onSuccess();

    void onError();
}
