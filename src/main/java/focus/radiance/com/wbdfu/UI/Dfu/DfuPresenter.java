package focus.radiance.com.wbdfu.UI.Dfu;

/**
 * DFU Presenter interface provides all of the contract methods of DFU activity.
 */

public interface DfuPresenter {
    /**
     * On start scanning for DFU device.
     */
    void onStartDfuScanning();
    /**
     * On Stop scanning for DFU device.
     */
    void onStopDfuScanning();
}
