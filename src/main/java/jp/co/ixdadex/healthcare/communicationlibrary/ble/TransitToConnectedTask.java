/*
 * Moves the communicator in the connecting slot to the connected list and frees the slot. If the
 * communicator is not the one connecting, nothing changes. Either way, the next waiting connection
 * is tried.
 */
package jp.co.ixdadex.healthcare.communicationlibrary.ble;

/**
 * 接続中デバイスとして追加するクラス。
 */
final class TransitToConnectedTask implements Runnable {
    final BleManager manager;
    final GattCommunicator communicator;

    TransitToConnectedTask(BleManager manager, GattCommunicator communicator) {
        super();
        this.manager = manager;
        this.communicator = communicator;
    }

    @Override
    public final void run() {
        if (manager.isConnecting(communicator)) {
            manager.connectedDevices.add(manager.connectingDevice);
            manager.connectingDevice = null;
        }
        BleManager.connectNextDevice(manager);
    }
}
