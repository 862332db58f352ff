/*
 * Turns the result of a connect-by-local-name request into a RetrieveCallback: an error passes
 * through with no commander, and success wraps the connector in a PeripheralCommander.
 */
package jp.co.ixdadex.healthcare.oc.device.accesslib;

final class ConnectToRetrieveAdapter implements DeviceConnector.ConnectCallback {
    final BleDeviceManager manager;
    final String localName;
    final BleDeviceManager.RetrieveCallback callback;
    final DeviceConnector connector;

    ConnectToRetrieveAdapter(BleDeviceManager aManager, String aLocalName,
                             BleDeviceManager.RetrieveCallback aCallback, DeviceConnector aConnector) {
        manager = aManager;
        localName = aLocalName;
        callback = aCallback;
        connector = aConnector;
    }

    @Override
    public void onResult(AccessLibException aError) {
        ConnectLog.logEntry("localName:" + localName);
        // This path never adds an entry to the manager's retrievers map, so nothing is removed
        // here.
        if (null != aError) {
            ConnectLog.logWarning(aError.getMessage());
            callback.onRetrieved(null, aError);
            return;
        }

        // The commander is given the manager's worker looper and context.
        PeripheralCommander commander =
            PeripheralCommander.create(connector, manager.looper, manager.context);

        callback.onRetrieved(commander, null);
    }
}
