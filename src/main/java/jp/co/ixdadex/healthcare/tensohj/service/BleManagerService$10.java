/*
 * Forwards a finished connection attempt to BleManagerService's eventHandler as message 300
 * carrying the device, while the exception is only logged. The disconnect callback sends the same
 * code 300 with the same kind of object, so the handler receives both events in the same form.
 */
package jp.co.ixdadex.healthcare.tensohj.service;

import android.os.Message;

import jp.co.ixdadex.healthcare.oc.device.accesslib.AccessLibException;
import jp.co.ixdadex.healthcare.oc.device.accesslib.BleDeviceManager;
import jp.co.ixdadex.healthcare.oc.device.accesslib.PeripheralDevice;
import jp.co.ixdadex.healthcare.tensohj.dialog.Logger;

public final class BleManagerService$10 implements BleDeviceManager.ConnectCallback {
    final BleManagerService this$0;

    public BleManagerService$10(BleManagerService this$0) {
        this.this$0 = this$0;
    }

    @Override
    public final void onConnected(PeripheralDevice peripheralDevice, AccessLibException accessLibException) {
        Message obtainMessage;
        Logger.logStart();
        obtainMessage = this.this$0.eventHandler.obtainMessage(300, peripheralDevice);
        this.this$0.eventHandler.sendMessage(obtainMessage);
        Logger.logEnd("ex:"+ accessLibException);
    }
}
