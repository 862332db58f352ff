/*
 * Replays one GATT action with the arguments it was built with, logging a warning under the
 * communicator's tag first; the communicator is used only for that tag.
 */
package jp.co.ixdadex.healthcare.communicationlibrary.ble;

import jp.co.ixdadex.healthcare.communicationlibrary.statemachine.callback.Action;

/**
 * GATT通信を再試行する Runnable
 */

final class GattRetryRunnable implements Runnable {

    final GattCommunicator communicator;
    final Action           action;
    final Object[]         args;

    GattRetryRunnable(GattCommunicator communicator, Action action, Object[] args) {
        this.communicator = communicator;
        this.action = action;
        this.args = args;
    }


    @Override
    public final void run() {
        BleLogger.warning(communicator.logTag, "mReCallGattAction.run", "retry gatt communication.");
        // The same args array is passed again, because it was stored without copying, so the retry
        // sees any changes made to it after construction.
        action.execute(args);
    }
}
