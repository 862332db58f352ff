/*
 * Hands each GetLogData reply's code, data and exception to a newly started
 * BleManagerService$8$1$1$1 thread, so processing leaves the callback's thread at once.
 */
package jp.co.ixdadex.healthcare.tensohj.service;

import jp.co.ixdadex.healthcare.oc.device.accesslib.AccessLibException;
import jp.co.ixdadex.healthcare.oc.device.accesslib.PeripheralCommander;

final class BleManagerService$8$1$1 implements PeripheralCommander.ResponseCallback {
    final BleManagerService$8$1 task;

    BleManagerService$8$1$1(BleManagerService$8$1 task) {
        this.task = task;
    }

    @Override
    public final void onResult(byte responseCode, byte[] responseData, AccessLibException exception) {
        new Thread(new BleManagerService$8$1$1$1(this, responseCode, responseData, exception)).start();
    }
}
