/*
 * Sends one GetLogData request for a channel on its own thread, after waiting for the given
 * interval since the last send.
 */
package jp.co.ixdadex.healthcare.tensohj.service;

import jp.co.ixdadex.healthcare.oc.device.accesslib.PeripheralCommander;
import jp.co.ixdadex.healthcare.tensohj.dialog.AppUtils;
import jp.co.ixdadex.healthcare.tensohj.dialog.Logger;
import jp.co.ixdadex.healthcare.tensohj.settings.ChannelModel;

final class BleManagerService$8$1 implements Runnable {
    final long lastSendTimeMillis;
    final long interval;
    final PeripheralCommander commander;
    final ChannelModel mChannel;
    final BleManagerService$8 commandTask;

    BleManagerService$8$1(BleManagerService$8 commandTask, long lastSendTimeMillis, long interval, PeripheralCommander commander, ChannelModel channel) {
        this.commandTask = commandTask;
        this.lastSendTimeMillis = lastSendTimeMillis;
        this.interval = interval;
        this.commander = commander;
        this.mChannel = channel;
    }

    @Override
    public final void run() {
        // The wait comes before the connection check, so it is spent even when the request is then
        // dropped.
        AppUtils.waitNextRequest(this.lastSendTimeMillis, this.interval);
        // A null or disconnected commander drops the request silently, and no response callback
        // runs for it.
        if (this.commander == null || !this.commander.isConnected()) {
            Logger.logDebug("not play runSingleTaskWithTaskCode peripheralCommunicator null or not connect");
            return;
        }
        Logger.logInfo("runSingleTask GetLogData:channelNo:" + this.mChannel.channelNo);
        // The request has no payload; BleManagerService$8$1$1 receives the reply.
        this.commander.sendCommand(AppUtils.DeviceCommand.GetLogData.code, null, new BleManagerService$8$1$1(this));
    }
}
