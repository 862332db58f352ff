/*
 * Lets another stop-all request join one already running: the pending callback becomes a chain
 * that fires the earlier callback, then the new one, when message 9 arrives.
 */
package jp.co.ixdadex.healthcare.oc.device.accesslib;

final class StopCallbackChain implements BleDeviceManager.StopCallback {
    final BleDeviceManager manager;
    final BleDeviceManager.StopCallback previous;
    final BleDeviceManager.StopCallback next;

    StopCallbackChain(BleDeviceManager aManager, BleDeviceManager.StopCallback aPrevious,
                      BleDeviceManager.StopCallback aNext) {
        manager = aManager;
        previous = aPrevious;
        next = aNext;
    }

    @Override
    public void onStopped() {
        ConnectLog.logEntry();
        previous.onStopped();
        next.onStopped();
    }
}
