/*
 * Forgets a communicator completely. It is dropped from whichever wait queue holds it, from the
 * callback map and the connected list, and from the connecting slot if it holds it. The manager is
 * then asked to start the next waiting connection.
 */
package jp.co.ixdadex.healthcare.communicationlibrary.ble;

import jp.co.ixdadex.healthcare.communicationlibrary.util.DualQueue;

/**
 * 接続待ちデバイスから削除するクラス。
 */
final class RemoveConnectionDeviceTask implements Runnable {
    final BleManager manager;
    final GattCommunicator communicator;

    @Override
    public final void run() {
        DualQueue<GattCommunicator> queue = manager.connectWaitQueue;
        // The low queue is touched only when the high queue did not contain the communicator.
        if (!queue.highPriority.remove(communicator)) {
            queue.lowPriority.remove(communicator);
        }
        manager.deviceCallbacks.remove(communicator);
        manager.connectedDevices.remove(communicator);
        if (manager.isConnecting(communicator)) {
            manager.connectingDevice = null;
        }
        BleManager.connectNextDevice(manager);
    }

    RemoveConnectionDeviceTask(BleManager manager, GattCommunicator communicator) {
        super();
        this.manager = manager;
        this.communicator = communicator;
    }
}
