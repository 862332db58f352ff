/*
 * Forwards a disconnection to BleManagerService's eventHandler as message 300 with the device
 * attached, while the exception reaches only the log. The connect callback posts the same code and
 * kind of object, so both events arrive at the handler in the same form.
 */
package jp.co.ixdadex.healthcare.tensohj.service;

import android.os.Message;

import jp.co.ixdadex.healthcare.oc.device.accesslib.AccessLibException;
import jp.co.ixdadex.healthcare.oc.device.accesslib.BleDeviceManager;
import jp.co.ixdadex.healthcare.oc.device.accesslib.PeripheralDevice;
import jp.co.ixdadex.healthcare.tensohj.dialog.Logger;

final class BleManagerService$17 implements BleDeviceManager.DisconnectCallback {
    final BleManagerService this$0;

    BleManagerService$17(BleManagerService this$0) {
        this.this$0 = this$0;
    }

    @Override
    public final void onDisconnected(PeripheralDevice peripheralDevice, AccessLibException accessLibException) {
        Message obtainMessage;
        Logger.logStart();
        obtainMessage = this.this$0.eventHandler.obtainMessage(300, peripheralDevice);
        this.this$0.eventHandler.sendMessage(obtainMessage);
        Logger.logEnd("ex:"+ accessLibException);
    }
}
