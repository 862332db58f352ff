/*
 * Completes an attribute-based retrieve: it frees the local name in the manager's retrievers map
 * and forwards the result, wrapping the found connector in a PeripheralCommander.
 */
package jp.co.ixdadex.healthcare.oc.device.accesslib;

final class RetrieveResultAdapter implements DeviceRetriever.RetrieveCallback {
    final BleDeviceManager manager;
    final String localName;
    final BleDeviceManager.RetrieveCallback callback;

    RetrieveResultAdapter(BleDeviceManager aManager, String aLocalName,
                          BleDeviceManager.RetrieveCallback aCallback) {
        manager = aManager;
        localName = aLocalName;
        callback = aCallback;
    }

    @Override
    public void onRetrieved(DeviceConnector peripheral, AccessLibException aError) {
        ConnectLog.logEntry("localName:" + localName);
        // Removed before either outcome, so a later retrieve for the same local name is accepted
        // even when this one failed instead of being rejected as already in progress.
        manager.retrievers.remove(localName);
        if (null != aError) {
            ConnectLog.logWarning(aError.getMessage());
            callback.onRetrieved(null, aError);
            return;
        }

        PeripheralCommander commander =
                PeripheralCommander.create(peripheral, manager.looper, manager.context);

        callback.onRetrieved(commander, null);
    }
}
