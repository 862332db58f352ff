/*
 * Starts the GetLogData send for a channel on a new thread and returns true at once, so true only
 * means the thread was started, not that the command was sent or answered.
 */
package jp.co.ixdadex.healthcare.tensohj.service;

import jp.co.ixdadex.healthcare.oc.device.accesslib.PeripheralCommander;
import jp.co.ixdadex.healthcare.tensohj.dialog.Logger;
import jp.co.ixdadex.healthcare.tensohj.settings.ChannelModel;

final class BleManagerService$8 implements ChannelModel.CommandTask {

    final BleManagerService this$0;

    BleManagerService$8(BleManagerService this$0) {
        this.this$0 = this$0;
    }

    @Override
    public final boolean sendCommand(PeripheralCommander commander, ChannelModel channel, long lastSendTimeMillis, long interval) {

        Logger.logStart("runSingleTaskGetTensDeviceLogData:channelNo:" + channel.channelNo);
        new Thread(new BleManagerService$8$1(this, lastSendTimeMillis, interval, commander, channel)).start();
        Logger.logEnd();
        return true;
    }
}
