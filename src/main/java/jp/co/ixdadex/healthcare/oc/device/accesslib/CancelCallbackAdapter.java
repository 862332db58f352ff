/*
 * Relays the scanner's cancel completion for a scan-cancel request to the caller's CancelCallback,
 * logging the entry before passing it on.
 */
package jp.co.ixdadex.healthcare.oc.device.accesslib;

final class CancelCallbackAdapter implements BleDeviceManager.CancelCallback {
    final BleDeviceManager manager;
    final BleDeviceManager.CancelCallback callback;

    CancelCallbackAdapter(BleDeviceManager aManager, BleDeviceManager.CancelCallback aCallback) {
        manager = aManager;
        callback = aCallback;
    }

    @Override
    public void onCancelled() {
        ConnectLog.logEntry();
        callback.onCancelled();
    }
}
