/*
 * Lets a second retrieve-stop request join one already running: the stored callback is replaced by
 * a chain that fires the earlier callback, then the new one.
 */
package jp.co.ixdadex.healthcare.oc.device.accesslib;

final class RetrieveStopChain implements BleDeviceManager.RetrieveStopCallback {
    final BleDeviceManager manager;
    final BleDeviceManager.RetrieveStopCallback previous;
    final BleDeviceManager.RetrieveStopCallback next;

    RetrieveStopChain(BleDeviceManager aManager, BleDeviceManager.RetrieveStopCallback aPrevious,
                      BleDeviceManager.RetrieveStopCallback aNext) {
        manager = aManager;
        previous = aPrevious;
        next = aNext;
    }

    @Override
    public void onStopped() {
        ConnectLog.logEntry();
        // Nested chains keep this order, so callbacks run in request order.
        previous.onStopped();
        next.onStopped();
    }
}
