/*
 * Completes a connect request: the manager calls cancelConnect on the device's registered
 * connector, and this adapter turns that result into the caller's ConnectCallback.
 */
package jp.co.ixdadex.healthcare.oc.device.accesslib;

final class ConnectCancelAdapter implements DeviceConnector.CancelCallback {
    final BleDeviceManager manager;
    final PeripheralDevice peripheral;
    final BleDeviceManager.ConnectCallback callback;
    final DeviceConnector connector;

    ConnectCancelAdapter(BleDeviceManager aManager, PeripheralDevice aDevice,
                         BleDeviceManager.ConnectCallback aCallback, DeviceConnector aConnector) {
        manager = aManager;
        peripheral = aDevice;
        callback = aCallback;
        connector = aConnector;
    }

    @Override
    public void onResult(AccessLibException aError) {
        ConnectLog.logEntry("localName:" + peripheral.localName);
        if (null != aError) {
            ConnectLog.logWarning(aError.getMessage());
            callback.onConnected(null, aError);
            return;
        }

        // The connector itself is handed back as the connected PeripheralDevice, so the caller
        // gets the registry's object rather than the one it passed in.
        callback.onConnected(connector, null);
    }
}
