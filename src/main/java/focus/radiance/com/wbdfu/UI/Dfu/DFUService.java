package focus.radiance.com.wbdfu.UI.Dfu;

import android.app.Activity;

import focus.radiance.com.wbdfu.UI.BlePresenter.MainActivity;

import no.nordicsemi.android.dfu.DfuBaseService;

/**
 * The Nordic DFU service that MainActivity starts; its notification opens MainActivity.
 */
public class DFUService extends DfuBaseService {

    @Override
    protected Class<? extends Activity> getNotificationTarget() {
        // A tap on the DFU progress notification brings up MainActivity.
        return MainActivity.class;
    }
}
