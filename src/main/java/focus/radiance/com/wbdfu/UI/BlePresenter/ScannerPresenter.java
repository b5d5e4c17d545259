/*
 * Controls a device scan: starting and stopping it, reporting whether it runs, and cancelling its
 * retry timer.
 */
package focus.radiance.com.wbdfu.UI.BlePresenter;

public interface ScannerPresenter {
    void onStartScanning();
    void onStopScanning();
    boolean isScanningRunning();
    void onStopTimer();
}
