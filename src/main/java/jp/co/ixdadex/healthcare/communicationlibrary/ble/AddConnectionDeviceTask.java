/*
 * Registers a GATT communicator as waiting to connect with the shared BleManager. When run, it
 * first checks whether the manager already has the communicator queued, connecting or connected.
 * Only if it has none of these does it enqueue the communicator and store its connect callback. It
 * then always asks the manager to start the next waiting connection.
 */
package jp.co.ixdadex.healthcare.communicationlibrary.ble;

import jp.co.ixdadex.healthcare.communicationlibrary.util.DualQueue;

/**
 * 接続待ちデバイスを追加するクラス。
 */
final class AddConnectionDeviceTask implements Runnable {
    final BleManager manager;
    final GattCommunicator communicator;
    final DualQueue.Priority priority;
    final BleManager.Callback callback;

    @Override
    public final void run() {
        final DualQueue<GattCommunicator> queue = manager.connectWaitQueue;
        boolean find = queue.highPriority.contains(communicator) || queue.lowPriority.contains(communicator);
        boolean isConnecting = manager.isConnecting(communicator);
        boolean isConnected = manager.connectedDevices.contains(communicator);
        boolean exists = find || isConnecting || isConnected;

        if (!exists) {
            // A null priority leaves the communicator out of both queues, yet its callback is
            // still stored below. A duplicate never replaces the callback already stored.
            if (priority != null) {
                switch (priority) {
                    case HIGH:
                        queue.highPriority.add(communicator);
                        break;
                    case LOW:
                        queue.lowPriority.add(communicator);
                        break;
                    default:
                        break;
                }
            }
            manager.deviceCallbacks.put(communicator, callback);
        }
        BleManager.connectNextDevice(manager);
    }

    AddConnectionDeviceTask(BleManager manager, GattCommunicator communicator, DualQueue.Priority priority, BleManager.Callback callback) {
        super();
        this.manager = manager;
        this.communicator = communicator;
        this.priority = priority;
        this.callback = callback;
    }
}
