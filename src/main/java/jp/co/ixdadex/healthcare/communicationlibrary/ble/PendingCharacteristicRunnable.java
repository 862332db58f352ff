/*
 * When run, delivers a stored characteristic result (characteristic, value and status) to the
 * owning GattCommunicator's callback.
 */
package jp.co.ixdadex.healthcare.communicationlibrary.ble;

/**
 * GATT通信結果をコールバックへ通知する Runnable
 */

final class PendingCharacteristicRunnable implements Runnable {

    final GattCommunicator.PendingCharacteristicCall workaround;

    PendingCharacteristicRunnable(GattCommunicator.PendingCharacteristicCall workaround) {
        this.workaround = workaround;
    }

    @Override
    public final void run() {
        // The callback is read when the runnable runs, not when it is built, so if the callback
        // was cleared in between, a warning is logged instead of the delivery.
        if (workaround.me.gattCallback != null) {
            workaround.me.gattCallback.onGattCommunication(workaround.characteristic, workaround.value, workaround.status);
        } else {
            BleLogger.warning(workaround.me.logTag, "BLECharacteristicCache", "mOnGattCommunicationCallback is null");
        }
    }
}
