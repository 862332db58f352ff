/*
 * Adapts a communication-library OhqBleDevice to this package's OhqDevice interfaces. The
 * constructor installs four callbacks into the library device, and each one reads this object's
 * listener fields when an event arrives, so a listener set after construction still takes effect.
 * The command methods connect, cancelConnect and sendWlCommand turn the library's boolean send
 * outcome into FlagNode result codes from CommandResultFactory and return them wrapped in
 * ForwardingCallback. The static parameter methods pass straight through to the library class's
 * defaults, and a private reflection helper reads the library device's bleDevice field.
 */
package jp.co.ixdadex.healthcare.oc.device.ohq;

import android.os.Bundle;

import java.lang.reflect.Field;
import java.util.List;

import jp.co.ixdadex.healthcare.communicationlibrary.ble.CharacteristicInfo;
import jp.co.ixdadex.healthcare.communicationlibrary.ble.DescriptorInfo;
import jp.co.ixdadex.healthcare.communicationlibrary.ble.GattCommunicator;
import jp.co.ixdadex.healthcare.communicationlibrary.ohq.OhqFrame;
import jp.co.ixdadex.healthcare.communicationlibrary.ohq.OhqLog;
import jp.co.ixdadex.healthcare.communicationlibrary.ohq.OhqCommand;
import jp.co.ixdadex.healthcare.communicationlibrary.ohq.common.CommandResultFactory;
import jp.co.ixdadex.healthcare.communicationlibrary.ohq.listener.CommandResultListener;
import jp.co.ixdadex.healthcare.communicationlibrary.ohq.listener.MeasurementListener;
import jp.co.ixdadex.healthcare.communicationlibrary.ohq.listener.OnEventListener;
import jp.co.ixdadex.healthcare.communicationlibrary.ohq.listener.OnWlResponseListener;
import jp.co.ixdadex.healthcare.communicationlibrary.util.ByteUtil;
import jp.co.ixdadex.healthcare.communicationlibrary.util.FileLogger;
import jp.co.ixdadex.healthcare.communicationlibrary.util.FlagNode;
import jp.co.ixdadex.healthcare.oc.device.core.ble.BluetoothDeviceAdapter;
import jp.co.ixdadex.healthcare.oc.device.core.ble.CharacteristicConverter;
import jp.co.ixdadex.healthcare.oc.device.core.ble.ForwardingCallback;
import jp.co.ixdadex.healthcare.oc.device.core.ble.ValueConverter;

public class OhqBleDevice implements ExtendedOhqDevice, CommandSender {

    /**
     * Tag under which getFieldValue logs reflection failures.
     */
    private static final String LOG_TAG = "a";

    /**
     * Adapter built at construction around the GattCommunicator read from the wrapped device; it
     * wraps null when that field cannot be read.
     */
    private BluetoothDeviceAdapter device = null;
    /**
     * The wrapped library device, which has the same simple name as this class. The command
     * methods, toResult and getStatus all delegate to it, and the constructor writes four
     * callbacks into its public fields.
     */
    private jp.co.ixdadex.healthcare.communicationlibrary.ohq.OhqBleDevice ohqDevice = null;
    /**
     * Listener slots read by the callbacks installed in the constructor. A callback that finds its
     * slot null at event time does nothing further.
     */
    private OnConnectListener connectListener = null;
    private OnDisconnectListener disconnectListener = null;
    private OnNotifyListener notifyListener = null;
    private OnReadListener readListener = null;
    private OnWriteListener writeListener = null;
    /**
     * Set by setMeasureListener and read on each measurement event.
     */
    private OnMeasurementListener measureListener = null;
    /**
     * Set by setResponseListener and read on each WL response.
     */
    private OnResponseListener responseListener = null;
    private OnRequestListener requestListener = null;

    // コンストラクタ
    OhqBleDevice(jp.co.ixdadex.healthcare.communicationlibrary.ohq.OhqBleDevice in) {
        FileLogger.init();
        ohqDevice = in;

        // Each callback copies its slot to a local only after the null check, then runs the info
        // object through its converter and wraps the flag.
        CommandResultListener commandListener = new CommandResultListener() {
            @Override public final void onConnect(CharacteristicInfo chInfo, FlagNode inFlag) {
                if (connectListener != null) {
                    OnConnectListener listener = connectListener;
                    CharacteristicConverter.convert(chInfo);
                    ForwardingCallback.wrap(inFlag);
                }
            }

            @Override public final void onDisconnect(CharacteristicInfo chInfo, FlagNode inFlag) {
                if (disconnectListener != null) {
                    OnDisconnectListener listener = disconnectListener;
                    CharacteristicConverter.convert(chInfo);
                    ForwardingCallback.wrap(inFlag);
                }
            }

            @Override public final void onNotify(CharacteristicInfo chInfo, FlagNode inFlag) {
                if (notifyListener != null) {
                    OnNotifyListener listener = notifyListener;
                    CharacteristicConverter.convert(chInfo);
                    ForwardingCallback.wrap(inFlag);
                }
            }

            @Override public final void onRead(DescriptorInfo dInfo, FlagNode inFlag) {
                if (readListener != null) {
                    OnReadListener listener = readListener;
                    ValueConverter.convert(dInfo);
                    ForwardingCallback.wrap(inFlag);
                }
            }

            @Override public final void onWrite(DescriptorInfo dInfo, FlagNode inFlag) {
                if (writeListener != null) {
                    OnWriteListener listener = writeListener;
                    ValueConverter.convert(dInfo);
                    ForwardingCallback.wrap(inFlag);
                }
            }
        };
        // A plain field assignment, so it replaces whatever command callback the library device
        // held before.
        ohqDevice.commandCallback = commandListener;


        OnWlResponseListener wlResponseListener = new OnWlResponseListener() {
            @Override
            public void onWlResponse(OhqCommand ohqWlCommand, FlagNode inFlag) {
                // responseListener is read when the response arrives, so setResponseListener may
                // run before or after construction; with no listener set, the response goes
                // nowhere.
                if (responseListener != null) {
                    responseListener.onResponse(
                            CommandWrapper.wrap(ohqWlCommand),
                            ForwardingCallback.wrap(inFlag));
                }
            }
        };
        // Replaces any WL response callback the library device already had.
        ohqDevice.wlCommandCallback = wlResponseListener;

        OnEventListener eventListener = new OnEventListener() {
            @Override public final void onEvent(OhqFrame frame, FlagNode inFlag) {
                if (requestListener != null) {
                    OnRequestListener listener = requestListener;
                    // A null frame skips building the OhqHandleHolder, but the flag is still
                    // wrapped.
                    if (frame != null) {
                        new OhqHandleHolder(frame);
                    }
                    ForwardingCallback.wrap(inFlag);
                }
            }
        };
        // Replaces any system command callback the library device already had.
        ohqDevice.sysCommandCallback = eventListener;

        MeasurementListener measurementListener = new MeasurementListener() {
            @Override public final void onMeasurement(int eventCode, int measurementId, FlagNode inFlag) {
                // The event code and measurement id pass through unchanged; only the FlagNode is
                // wrapped as a ForwardingCallback.
                if (measureListener != null) {
                    measureListener.onMeasurement(eventCode, measurementId, ForwardingCallback.wrap(inFlag));
                }
            }
        };
        // Replaces any device state callback the library device already had.
        ohqDevice.deviceStateCallback = measurementListener;

        // bleDevice is read by reflection. If the field cannot be read, getFieldValue returns
        // null, and that null is what gets wrapped.
        device = BluetoothDeviceAdapter.wrap((GattCommunicator)getFieldValue(in, "bleDevice"));
        FileLogger.init();
    }

    // Setパラメーターメソッド
    public static void setParameters(Bundle param) {
        FileLogger.init();
        // Static, so this changes the library class's default parameters rather than any one
        // wrapped device; per-device changes go through toResult.
        jp.co.ixdadex.healthcare.communicationlibrary.ohq.OhqBleDevice.setDefaultParameters(param);
        FileLogger.init();
    }

    // Getパラメーターメソッド
    public static Bundle getParameters(List<String> uuids) {
        FileLogger.init();
        // Returns the library defaults for the given uuids as the library hands them back.
        Bundle ret = jp.co.ixdadex.healthcare.communicationlibrary.ohq.OhqBleDevice.getDefaultParameters(uuids);
        FileLogger.init();
        return ret;
    }

    /**
     * Applies param to this wrapped device only, through updateParameters, and wraps the library's
     * FlagNode result.
     */
    public final ForwardingCallback toResult(Bundle param) {
        return ForwardingCallback.wrap(ohqDevice.updateParameters(param));
    }

    /**
     * Sends a CMD_CONNECT event to the library device. The result code is 0 when sendEventWithLog
     * returns true and 12 otherwise. Any non-zero discoverServiceMode is sent as 1, so mode 5 or
     * -1 becomes 1 while 0 stays 0. The two trailing values are always 1 and 0.
     */
    @Override public final ForwardingCallback connect(int discoverServiceMode, byte[] appData) {
        jp.co.ixdadex.healthcare.communicationlibrary.ohq.OhqBleDevice target = ohqDevice;
        // appData is logged in hex, followed by the same fixed 1 and 0 that the event carries.
        OhqLog.info(target.logTag, "connect", "(", discoverServiceMode, ", ",
                ByteUtil.toHex(appData), ", ", 1, ", ", 0, ")");
        OhqLog.info(target.logTag, "connect", "Param : ", target.parameters);
        FlagNode result;
        if (target.sendEventWithLog("CMD_CONNECT", Integer.valueOf(discoverServiceMode == 0 ? 0 : 1), appData,
                Integer.valueOf(1), Integer.valueOf(0))) {
            result = CommandResultFactory.create(0);
        } else {
            OhqLog.error(target.logTag, "connect", "can not call");
            result = CommandResultFactory.create(12);
        }
        return ForwardingCallback.wrap(result);
    }

    /**
     * Sends CMD_CONNECT_CANCEL carrying the caller's result, or a new result 0 when the caller
     * passes null. It returns 0 if the event was accepted and 12 if not, and logs the value it
     * returns.
     */
    @Override public final ForwardingCallback cancelConnect(ForwardingCallback result) {
        jp.co.ixdadex.healthcare.communicationlibrary.ohq.OhqBleDevice target = ohqDevice;
        OhqLog.info(target.logTag, "connectCancel", result);
        FlagNode ret;
        if (target.sendEventWithLog("CMD_CONNECT_CANCEL", result == null ? CommandResultFactory.create(0) : result)) {
            ret = CommandResultFactory.create(0);
        } else {
            OhqLog.error(target.logTag, "connect", "can not call");
            ret = CommandResultFactory.create(12);
        }
        OhqLog.info(target.logTag, "connectCancel", "return ", ret);
        return ForwardingCallback.wrap(ret);
    }

    /**
     * Null is allowed: the installed MeasurementListener checks the field on every event, so null
     * stops measurement forwarding.
     */
    @Override public final void setMeasureListener(OnMeasurementListener measureListener) {
        this.measureListener = measureListener;
    }

    /**
     * Checks the command before sending it. A null command or a null request gives 8. A 65-byte
     * request gives 1, while a 64-byte one is sent. A send the library refuses gives 6 when the
     * GATT communicator reports busy and 12 otherwise. A send the library accepts gives 0.
     */
    @Override public final ForwardingCallback sendWlCommand(CommandWrapper ohqWlCommand) {
        jp.co.ixdadex.healthcare.communicationlibrary.ohq.OhqBleDevice target = ohqDevice;
        OhqCommand command = CommandWrapper.unwrap(ohqWlCommand);
        FlagNode result;
        // A null from unwrap maps to 8, the same code as a command without a request.
        if (command == null) {
            OhqLog.error(target.logTag, "sendWlCommand", "ohqWlCommad is null");
            result = CommandResultFactory.create(8);
        } else if (command.getRequest() != null) {
            // requests longer than 64 bytes are rejected
            if (command.getRequest().length > 64) {
                OhqLog.warn(target.logTag, "sendWlCommand", "ohqWlCommad request size is too long");
                result = CommandResultFactory.create(1);
            } else {
                // Uses sendEvent, not the logging variant used by connect, and passes the command
                // object itself as the event data.
                if (target.sendEvent("EVT_SEND_WL_COMMAND", command)) {
                    result = CommandResultFactory.create(0);
                } else {
                    int code;
                    // The busy state is read from the wrapped device's own bleDevice field at the
                    // moment of failure, and it decides between the two failure codes.
                    if (((GattCommunicator) getFieldValue(target, "bleDevice")).isBusy()) {
                        OhqLog.error(target.logTag, "sendWlCommand", "communication busy");
                        code = 6;
                    } else {
                        OhqLog.error(target.logTag, "sendWlCommand", "illegal mode");
                        code = 12;
                    }
                    result = CommandResultFactory.create(code);
                }
            }
        } else {
            OhqLog.error(target.logTag, "sendWlCommand", "ohqWlCommad request is null");
            result = CommandResultFactory.create(8);
        }
        return ForwardingCallback.wrap(result);
    }

    /**
     * Applies from the next WL response onward; null stops forwarding.
     */
    @Override public final void setResponseListener(OnResponseListener responseListener) {
        this.responseListener = responseListener;
    }

    /**
     * Returns the library device's stateIndex field unchanged, with no mapping.
     */
    @Override public final int getStatus() {
        jp.co.ixdadex.healthcare.communicationlibrary.ohq.OhqBleDevice target = ohqDevice;
        return target.stateIndex;
    }

    /**
     * Reads a field by name through reflection. getDeclaredField looks only at fields declared by
     * the target's exact runtime class, so a field inherited from a superclass gives null. Any
     * exception, including the one a null target causes, is logged under LOG_TAG and also gives
     * null.
     */
    private static Object getFieldValue(Object target, String fieldName) {
        FileLogger.init();
        Object ret = null;

        try {
            Field f = target.getClass().getDeclaredField(fieldName);
            f.setAccessible(true);
            ret = f.get(target);
            // Turns accessibility back off once the value has been read.
            f.setAccessible(false);
        } catch (Exception e) {
            // The log text is the exception's simple class name, then its cause, then its message;
            // a null cause prints as "null".
            FileLogger.logDeleteForward(LOG_TAG, String.format("%s : %s, %s", e.getClass().getSimpleName(), e.getCause(), e.getMessage()));
        }
        FileLogger.init();
        return ret;
    }
}
