/*
 * Sends single-task commands to a connected peripheral and hands each reply to a callback supplied
 * by the caller. sendCommand wraps a task code and its parameters into a checksummed frame and
 * posts it to a CommandHandler on the given looper. That handler checks the connector's state,
 * sends the frame through the driver and keeps the callback in pendingCallback. The driver's reply
 * comes back through responseListener, which posts it to the same handler, so sends and replies
 * run on one looper thread. There the reply is checked, its parameters are cut out and passed to
 * the waiting callback, pendingCallback is cleared, and the connector's ResponseTracker, when
 * present, is told the outcome.
 */
package jp.co.ixdadex.healthcare.oc.device.accesslib;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;
import java.util.Arrays;

import jp.co.ixdadex.healthcare.communicationlibrary.ohq.OhqCommand;
import jp.co.ixdadex.healthcare.oc.device.connection.DeviceConnection;
import jp.co.ixdadex.healthcare.oc.device.ohq.CommandSender;
import jp.co.ixdadex.healthcare.oc.device.ohq.CommandWrapper;
import jp.co.ixdadex.healthcare.oc.device.ohq.OnResponseListener;
import jp.co.ixdadex.healthcare.oc.device.core.ble.ForwardingCallback;
import jp.co.ixdadex.healthcare.oc.device.core.ble.OhqCharacteristic;

/**
 * Instances come only from create, because the constructor is private.
 */
public final class PeripheralCommander extends PeripheralDevice {

    /**
     * Callback of the single request that was sent and still awaits its reply, or null when idle.
     * It is read and written only on the handler's looper thread: it is set after a successful
     * send and cleared whenever a reply or error is handed to it.
     */
    ResponseCallback pendingCallback;

    /**
     * The driver calls this with each reply; it forwards the wrapper and result as message 1, so
     * reply handling runs on the looper thread and is queued behind any sends already posted.
     */
    private final OnResponseListener responseListener = new OnResponseListener() {
        @Override
        public final void onResponse(CommandWrapper commandWrapper, ForwardingCallback response) {
            ConnectLog.enter();
            Object[] param = new Object[] { commandWrapper,response };
            messageHandler.sendMessage(messageHandler.obtainMessage(1, param));
        }
    };

    final Handler messageHandler;

    private PeripheralCommander(Looper looper) {
        super();
        messageHandler = new CommandHandler(this, looper);
    }

    /**
     * Returns null when looper is null or when copying state from base fails, signalled by copy
     * returning null. On success the driver, which must be a CommandSender, gets the listener, so
     * its replies reach this commander's handler.
     */
    static PeripheralCommander create(PeripheralDevice base, Looper looper, Context context) {
        if(looper == null) {
            return null;
        }
        PeripheralCommander newObj = new PeripheralCommander(looper);
        if(newObj.copy(base) != null) {
            ((CommandSender)newObj.driver).setResponseListener(newObj.responseListener);
            newObj.pendingCallback = null;
            DeviceConnection.setContext(context);
        }
        else {
            newObj = null;
        }
        return newObj;
    }

    /**
     * Throws IllegalArgumentException when parameters exceed 64 bytes or the finished frame
     * exceeds 64 bytes. Because the frame adds 8 bytes, the real limit is 56 parameter bytes. Null
     * parameters send the task code alone. The result arrives later, on the looper thread, through
     * callback, which is not called on the throw paths.
     */
    public final void sendCommand(
            byte taskCode,
            byte[] parameters,
            ResponseCallback callback) {
        ConnectLog.debug(uuid);
        byte[] ohqData = null;
        int ohqParamLen = 0;

        if(parameters != null) {
            if(64 < parameters.length) {
                ConnectLog.warn("argument size cannot be greater than 64 bytes");
                throw new IllegalArgumentException("argument size cannot be greater than 64 bytes");
            }
            ohqParamLen = parameters.length;
        }
        // Payload layout: byte 0 is the task code, bytes 1 to 3 stay zero and parameters start at
        // byte 4, so 3 parameters give a 7-byte payload.
        ohqData = new byte[4 + ohqParamLen];
        Arrays.fill(ohqData, (byte)0);
        // Task Code
        ohqData[0] = (byte)(taskCode & 0x0FF);
        if(parameters != null && 0 < parameters.length) {
            System.arraycopy(
                    parameters,
                    0,
                    ohqData,
                    4,
                    parameters.length);
        }

        // The frame is the payload plus 4 bytes, so 3 parameters give an 11-byte frame, while 57
        // parameters give 61 + 4 = 65 bytes and are rejected here.
        byte[] data = buildFrame(SingleTaskCommand.SingleTaskRequestPayload, ohqData);
        if(data == null || 64 < data.length) {
            ConnectLog.warn("argument size cannot be greater than 56 bytes");
            throw new IllegalArgumentException("argument size cannot be greater than 56 bytes");
        }

        // The timeout is fixed at 5, which the handler maps to timeout index 0.
        Object[] msgObj = new Object[] {
                data,
                Integer.valueOf(5),
                callback
        };
        messageHandler.sendMessage(messageHandler.obtainMessage(0, msgObj));
    }

    /**
     * Frame layout: byte 0 is the total length, byte 1 the command code, the payload starts at
     * byte 2, the byte before the last stays zero and the last byte is the XOR of all bytes before
     * those two. Returns null when the total would reach 255 or more. Example: a 7-byte payload
     * gives 11 bytes with result[0] = 11, result[1] = 0x30, result[9] = 0 and result[10] the XOR
     * of result[0] to result[8].
     */
    private static byte[] buildFrame(SingleTaskCommand commandCode, byte[] payload) {
        byte[] result = null;
        int payloadLength = payload.length;
        int rsltLen = payloadLength + 2 + 2;
        if(255 > rsltLen) {
            result = new byte[rsltLen];
            Arrays.fill(result, (byte)0);
            // Payload Size
            result[0] = (byte)(rsltLen & 0x0FF);
            // Command Code
            result[1] = commandCode.commandCode;
            if(0 < payload.length) {
                System.arraycopy(
                        payload,
                        0,
                        result,
                        2,
                        payload.length);
            }
            byte checksum = (byte)0x00;
            // The loop stops before rsltLen - 2, so neither the zero byte nor the checksum slot
            // feeds the checksum.
            for(int index = 0; index < rsltLen - 2; ++index) {
                checksum ^= result[index];
            }
            // Check Sum field
            result[rsltLen - 1] = checksum;
        }
        return result;
    }

    /**
     * Called on the looper thread. On failure responseTaskCode is -1, parameters are null and
     * exception is set; on success exception is null, and parameters are null when the reply
     * carried none.
     */
    public interface ResponseCallback {
        void onResult(byte responseTaskCode, byte[] parameters, AccessLibException exception);
    }

    /**
     * Holds the commander weakly so queued messages don't keep it alive; once it is collected,
     * messages are dropped without a callback.
     */
    static final class CommandHandler extends Handler {
        private final WeakReference<PeripheralCommander> outer;

        public CommandHandler(PeripheralCommander outer, Looper looper) {
            super(looper);
            this.outer = new WeakReference<PeripheralCommander>(outer);
        }

        @Override
        public final void handleMessage(Message msg) {
            ConnectLog.enter();
            final PeripheralCommander outerObj = outer.get();
            if(outerObj == null) {
                return;
            }

            switch(msg.what) {
                // Message 0 carries the frame, the timeout and the callback from sendCommand.
                case 0: {
                    final Object[] msgObj = (Object[])msg.obj;
                    final byte[] data = (byte[])msgObj[0];
                    final int aTimeoutInterval = ((Integer)msgObj[1]).intValue();
                    final ResponseCallback callback = (ResponseCallback)msgObj[2];
                    ConnectLog.debug(outerObj.uuid + " aTimeoutInterval:" + aTimeoutInterval);

                    DeviceConnector deviceConnector = ConnectorRegistry.getInstance()
                            .getConnector(outerObj.uuid);
                    // Each refusal calls the callback at once with code -1 and leaves
                    // pendingCallback unchanged.
                    if(deviceConnector == null || 2 == deviceConnector.getState()) {
                        ConnectLog.warn("Peripheral is not connected.");
                        callback.onResult((byte)-1,
                                null,
                                AccessLibException.createWlapi(
                                        ErrorCodes.OperationError.PeripheralDisconnected));
                        break;
                    }
                    if(16 == deviceConnector.getState()) {
                        ConnectLog.warn("Peripheral is disconnect processing.");
                        callback.onResult((byte)-1,
                                null,
                                AccessLibException.createWlapi(
                                        ErrorCodes.OperationError.InvalidOperation));
                        break;
                    }
                    ConnectLog.debug(deviceConnector.uuid);
                    // When the connector's own handler has a message 1 queued, this request skips
                    // the send branch and fails with InvalidOperation below.
                    boolean empty = deviceConnector.messageHandler.hasMessages(1);
                    if(16 == deviceConnector.getState()) {
                        empty = true;
                    }
                    ConnectLog.info(String.valueOf(empty));
                    if(!empty) {
                        // Only one request may be outstanding; a second one sent before the reply
                        // fails as busy and does not replace the first callback.
                        if(null != outerObj.pendingCallback) {
                            ConnectLog.warn("Communication busy.");
                            callback.onResult((byte)-1,
                                    null,
                                    AccessLibException.createWlapi(
                                            ErrorCodes.OperationError.CommunicationBusy));
                            break;
                        }
                        // round the timeout up to a multiple of 5 and turn it into an index
                        int modval = aTimeoutInterval % 5;
                        long timeout = aTimeoutInterval;
                        // Worked values: 7 gives modval 2, so timeout 10 and index 1; 5 gives
                        // index 0; 0 is treated as 5 and also gives index 0.
                        if(0 < modval || 0 == aTimeoutInterval) {
                            timeout = (timeout - modval) + 5;
                        }
                        int timeoutIndex = ((int)(timeout / 5)) - 1;
                        CommandWrapper command = new CommandWrapper(timeoutIndex);
                        command.command.setRequest(data);

                        // data[2] is the first payload byte, the task code from sendCommand. The
                        // tracker keeps the uuid and task code of the latest request, and the
                        // bundle defaults keep its previous values if a key is missing.
                        ResponseTracker tracker = deviceConnector.getTracker();
                        if(null != tracker) {
                            Bundle bundle = new Bundle();
                            bundle.putString("deviceuuid", outerObj.uuid);
                            bundle.putByte("runtaskcode", data[2]);
                            ConnectLog.mark("Start");
                            tracker.lastData = bundle.getString("deviceuuid", tracker.lastData);
                            tracker.lastCommand = bundle.getByte("runtaskcode", tracker.lastCommand);
                            ConnectLog.info("(" + tracker.lastData + ", " + (int)tracker.lastCommand + ")");
                            ConnectLog.mark("End");
                        }
                        // An empty result means the send was accepted, and only then is the
                        // callback kept to await the reply. On failure the callback gets the
                        // converted error at once and the tracker is told as well.
                        ForwardingCallback result = ((CommandSender)outerObj.driver).sendWlCommand(command);
                        if(result.isEmpty()) {
                            outerObj.pendingCallback = callback;
                        }
                        else {
                            ConnectLog.warn("send command failed.");
                            callback.onResult((byte)-1,
                                    null,
                                    AccessLibException.fromOclError(result));
                            if(null != tracker) {
                                tracker.onResponse(result);
                            }
                        }
                        ConnectLog.exit();
                        break;
                    }
                    ConnectLog.warn("Peripheral is disconnect processing.");
                    callback.onResult((byte)-1,
                            null,
                            AccessLibException.createWlapi(ErrorCodes.OperationError.InvalidOperation));
                    break;
                }
                // Message 1 carries the command wrapper and the driver result from
                // responseListener.
                case 1: {
                    Object[] durationArgs = (Object[])msg.obj;
                    CommandWrapper command = (CommandWrapper)durationArgs[0];
                    ForwardingCallback responseResult = (ForwardingCallback)durationArgs[1];
                    ConnectLog.debug("localName:" + outerObj.localName);
                    DeviceConnector deviceConnector = ConnectorRegistry.getInstance()
                            .getConnector(outerObj.uuid);
                    AccessLibException rslt = AccessLibException.fromOclError(responseResult);
                    // A non-null value means the driver reported an error. A result whose value is
                    // COMMAND_CODE_21 is reported as InvalidDataReceived; any other error is
                    // passed on as converted.
                    if(rslt != null) {
                        ConnectLog.warn("receive response error.");
                        if(null != outerObj.pendingCallback) {
                            if(OhqCharacteristic.COMMAND_CODE_21 == responseResult.getValue()) {
                                ConnectLog.warn("The received data has wrong response command code.");
                                AccessLibException acception = AccessLibException.createWlapi(
                                        ErrorCodes.OperationError.InvalidDataReceived);
                                outerObj.pendingCallback.onResult(
                                        (byte)-1,
                                        null,
                                        acception);
                            }
                            else {
                                outerObj.pendingCallback.onResult(
                                        (byte)-1,
                                        null,
                                        rslt);
                            }
                            outerObj.pendingCallback = null;
                        }
                        if(null != deviceConnector) {
                            ResponseTracker tracker = deviceConnector.getTracker();
                            if(null != tracker) {
                                tracker.onResponse(responseResult);
                            }
                        }
                        break;
                    }
                    OhqCommand result = command.command;
                    Object[] infomsg = new Object[]{
                            "Start/End return ",
                            result.response
                            };
                    // A usable reply is at least 8 bytes long and has 0xB0 at byte 1; null or
                    // shorter replies go to the too-short handling further down.
                    if(null != result.response && 8 <= result.response.length) {
                        if(SingleTaskCommand.SingleTaskResponseCommandCode.commandCode != result.response[1]) {
                            ConnectLog.warn("The received data has wrong response command code.");
                            AccessLibException acception = AccessLibException.createWlapi(ErrorCodes.OperationError.InvalidDataReceived);
                            if(outerObj.pendingCallback != null) {
                                outerObj.pendingCallback.onResult(
                                        (byte)-1,
                                        null,
                                        acception);
                                outerObj.pendingCallback = null;
                            }
                            if(null != deviceConnector) {
                                ResponseTracker tracker = deviceConnector.getTracker();
                                if(null != tracker) {
                                    ErrorCodes.OperationError error =
                                            ErrorCodes.OperationError.InvalidDataReceived;
                                    tracker.onResponse(responseResult);
                                }
                            }
                            break;
                        }
                        // Reply layout read here: byte 2 is the response task code, the parameters
                        // run from byte 6 up to length - 2, and byte length - 2 is the result task
                        // code. Example: a 10-byte reply gives parameters data[6] and data[7] and
                        // result code data[8].
                        byte[] data = result.response;
                        int length = data.length;
                        byte responseTaskCode = (byte)(data[2] & 0x0FF);
                        byte resultTaskCode = (byte)(data[length - 2] & 0x0FF);
                        int length1 = length - 8;
                        byte[] paramBuff = null;
                        if(0 < length1) {
                            // if present parameters
                            paramBuff = new byte[length1];
                            System.arraycopy(
                                    data,
                                    6,
                                    paramBuff,
                                    0,
                                    length1);
                        }
                        if(outerObj.pendingCallback != null) {
                            // The callback receives the result task code, not the response task
                            // code.
                            outerObj.pendingCallback.onResult((byte)resultTaskCode, paramBuff, null);
                            outerObj.pendingCallback = null;
                        }
                        if(null != deviceConnector) {
                            ResponseTracker tracker = deviceConnector.getTracker();
                            if(null != tracker) {
                                // A reply without parameters makes no task record and the tracker
                                // is not told.
                                if(null == paramBuff) {
                                    ConnectLog.error("Parameter Error");
                                    break;
                                }

                                ConnectLog.info("ResponseTaskCode" + String.format("0x%02X", Byte.valueOf(responseTaskCode)));
                                ConnectLog.info("ResultTaskCode" + String.format("0x%02X", Byte.valueOf(resultTaskCode)));
                                StatusReport.TaskRecord record = tracker.createTaskRecord(
                                        responseTaskCode,
                                        resultTaskCode,
                                        paramBuff);
                                // createTaskRecord returns null for replies that need no record.
                                if(null == record) {
                                        ConnectLog.info("not required.");
                                }
                                else {
                                    tracker.status.addTask(record);
                                }
                            }
                        }
                        break;
                    }
                    // Reached for a null reply or one shorter than 8 bytes.
                    ConnectLog.warn("The received data is too short");
                    AccessLibException acception = AccessLibException.createWlapi(ErrorCodes.OperationError.InvalidDataReceived);
                    if(null != outerObj.pendingCallback) {
                        outerObj.pendingCallback.onResult(
                                (byte)-1,
                                null,
                                acception);
                        outerObj.pendingCallback = null;
                    }
                    if(null != deviceConnector) {
                        ResponseTracker tracker = deviceConnector.getTracker();
                        if(null != tracker) {
                            ErrorCodes.OperationError error =
                                    ErrorCodes.OperationError.InvalidDataReceived;
                            tracker.onResponse(responseResult);
                        }
                    }
                    break;
                }
                // Any other message code is logged and ignored.
                default: {
                    ConnectLog.info("unknown msg " + msg.what);
                    return;
                }
            }
        }
    }

    /**
     * Command codes carried in byte 1 of frames: 0x30 for requests built by sendCommand, and 0xB0
     * expected in replies.
     */
    enum SingleTaskCommand {

        SingleTaskRequestPayload((byte)0x30),

        SingleTaskResponseCommandCode((byte)0xB0);

        private final byte commandCode;

        private SingleTaskCommand(byte commandCode) {
            this.commandCode = commandCode;
        }
    }
}
