/*
 * Turns each scan completion into a ScanCallback report and makes sure the found device has a
 * connector in the shared ConnectorRegistry, so later requests can find it by UUID or local name.
 */
package jp.co.ixdadex.healthcare.oc.device.accesslib;

final class ScanCompletionAdapter implements ScanController.ScanCompletionCallback {
    final BleDeviceManager manager;
    final BleDeviceManager.ScanCallback callback;

    ScanCompletionAdapter(BleDeviceManager aManager, BleDeviceManager.ScanCallback aCallback) {
        manager = aManager;
        callback = aCallback;
    }

    @Override
    public void onCompleted(PeripheralDevice peripheral, AccessLibException aError) {
        // Scan errors go straight through with no name or attributes.
        if (null != aError) {
            ConnectLog.logDebug(aError.getMessage());
            callback.onScanned(null, null, aError);
            return;
        }

        /* Reuse the registered connector of the device, or create a new one. */
        DeviceConnector connector =
            ConnectorRegistry.getInstance().getConnector(peripheral.uuid);
        // No connector yet for this UUID, so one is created on the worker looper and registered.
        if (null == connector) {
            connector = DeviceConnector.create(peripheral, manager.looper);
            if (null == connector) {
                ConnectLog.logError("Initialize connector failed.");
                return;
            }

            // Create success, add into registry
            connector = ConnectorRegistry.getInstance().addConnector(connector);
            // The connector returned by addConnector is used from here on, so a null result is
            // reported as an Unknown error.
            if (null == connector) {
                ConnectLog.logWarning("Add connector failed.");
                callback.onScanned(null, null,
                                   AccessLibException.createWlapiWithMessage(ErrorCodes.OperationError.Unknown,
                                                                              "Add connector failed."));
                return;
           }
        } else {
            // connector is already exists, just update fields
            connector.setLocalName(peripheral.localName);
            // Along with the name update above, the existing connector takes this scan's signal
            // strength and driver while keeping its registry entry.
            connector.rssi = peripheral.rssi;
            connector.setDriver(peripheral.driver);
        }

        // connector should always non-null here
        callback.onScanned(connector.localName, connector.toBundle(), null);
    }
}
