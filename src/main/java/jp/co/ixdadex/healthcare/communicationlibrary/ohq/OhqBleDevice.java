/*
 * Drives one BLE health device through connecting, secure setup and command exchange by turning
 * GATT callbacks and caller requests into events for a hierarchical state machine. The machine is
 * built lazily in getStateMachine from Action, DoAction, Condition and Count fields that share
 * mutable state: retry counters, block maps, the pending command and the cancel reason. With
 * encryption mode 1, setup toggles notifications, confirms encryption and registers or
 * authenticates the user before CONNECTED. In CONNECTED, commands are split into 16-byte blocks
 * over four out characteristics, answers are rebuilt from four in characteristics, and results are
 * posted to listeners on a handler thread.
 */
package jp.co.ixdadex.healthcare.communicationlibrary.ohq;

import android.bluetooth.BluetoothGattDescriptor;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.service.notification.StatusBarNotification;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import jp.co.ixdadex.healthcare.communicationlibrary.ble.BleManager;
import jp.co.ixdadex.healthcare.communicationlibrary.ble.CharacteristicInfo;
import jp.co.ixdadex.healthcare.communicationlibrary.ble.DescriptorInfo;
import jp.co.ixdadex.healthcare.communicationlibrary.ble.GattCommunicator;
import jp.co.ixdadex.healthcare.communicationlibrary.ble.common.BleResults;
import jp.co.ixdadex.healthcare.communicationlibrary.ble.common.BleUuids.CharacteristicUuids;
import jp.co.ixdadex.healthcare.communicationlibrary.ble.common.BleUuids.DefaultUuids;
import jp.co.ixdadex.healthcare.communicationlibrary.ble.common.BleUuids.DescriptorUuids;
import jp.co.ixdadex.healthcare.communicationlibrary.ble.listener.BleEventListener;
import jp.co.ixdadex.healthcare.communicationlibrary.ble.listener.BleResultListener;
import jp.co.ixdadex.healthcare.communicationlibrary.ohq.common.CommandResultFactory;
import jp.co.ixdadex.healthcare.communicationlibrary.ohq.common.DeviceInfoKeys;
import jp.co.ixdadex.healthcare.communicationlibrary.ohq.listener.CommandCallback;
import jp.co.ixdadex.healthcare.communicationlibrary.ohq.listener.CommandResultListener;
import jp.co.ixdadex.healthcare.communicationlibrary.ohq.listener.MeasurementListener;
import jp.co.ixdadex.healthcare.communicationlibrary.ohq.listener.OnEventListener;
import jp.co.ixdadex.healthcare.communicationlibrary.ohq.listener.OnWlResponseListener;
import jp.co.ixdadex.healthcare.communicationlibrary.statemachine.CompositeState;
import jp.co.ixdadex.healthcare.communicationlibrary.statemachine.FinalState;
import jp.co.ixdadex.healthcare.communicationlibrary.statemachine.ForkState;
import jp.co.ixdadex.healthcare.communicationlibrary.statemachine.Region;
import jp.co.ixdadex.healthcare.communicationlibrary.statemachine.SimpleState;
import jp.co.ixdadex.healthcare.communicationlibrary.statemachine.StateMachine;
import jp.co.ixdadex.healthcare.communicationlibrary.statemachine.callback.Action;
import jp.co.ixdadex.healthcare.communicationlibrary.statemachine.callback.Condition;
import jp.co.ixdadex.healthcare.communicationlibrary.statemachine.callback.Count;
import jp.co.ixdadex.healthcare.communicationlibrary.statemachine.callback.DoAction;
import jp.co.ixdadex.healthcare.communicationlibrary.statemachine.callback.ResultCallback;
import jp.co.ixdadex.healthcare.communicationlibrary.statemachine.result.EventResult;
import jp.co.ixdadex.healthcare.communicationlibrary.util.BundleUtil;
import jp.co.ixdadex.healthcare.communicationlibrary.util.ByteUtil;
import jp.co.ixdadex.healthcare.communicationlibrary.util.FlagNode;
import jp.co.ixdadex.healthcare.communicationlibrary.util.FileLogger;
import jp.co.ixdadex.healthcare.communicationlibrary.util.WeakLruCache;
import jp.co.ixdadex.healthcare.upload.RequestParams;

/**
 * An OHQ BLE device driven by a connection / communication state machine.
 */
public class OhqBleDevice implements
    BleEventListener, BleResultListener,
    OhqDeviceInfo, OhqConnectionCallback
{
    // Log tag.
    private static final String TAG;

    // Devices already created, by address.
    private static final WeakLruCache<String, OhqBleDevice> deviceCache;

    /**
     * Default parameters. Used for a new device, if user does not set
     * parameter explicitly.
     */
    private static final Bundle defaultParameters;

    // Block communication (write) characteristics.
    private static final UUID[] comOutUuids;

    // Block communication (read) characteristics.
    private static final UUID[] comInUuids;


    // Initial static variables.
    static
    {
        // Shared by static logging and by stateCallback; each instance builds its own logTag by
        // appending its device address to this value.
        TAG = "a";
        // Keyed by device address, so repeated calls to createOHQBleDevice with one address return
        // the same instance while the cache still holds it.
        deviceCache = new WeakLruCache<String, OhqBleDevice>();

        // Initialize default parameters.
        defaultParameters = getDefaultParameter();

        // Index i is the characteristic for outgoing block i: receiveWlCommand stores block i
        // under comOutUuids[i], writeComOut walks the array in this order, and requestUseCheck
        // always writes to index 0.
        comOutUuids = new UUID[]{
            CharacteristicUuids.COM_OUT_1,
            CharacteristicUuids.COM_OUT_2,
            CharacteristicUuids.COM_OUT_3,
            CharacteristicUuids.COM_OUT_4
        };
        // Index order matters: callbackWlResponse concatenates blocks in this order,
        // isWlBlocksReady and readMissComIn scan it from index 0, and block 0 carries the length
        // byte of the whole response.
        comInUuids = new UUID[]{
            CharacteristicUuids.COM_IN_1,
            CharacteristicUuids.COM_IN_2,
            CharacteristicUuids.COM_IN_3,
            CharacteristicUuids.COM_IN_4
        };
    }


    // Methods for parameters default values.
    /**
     * Gets the default parameter
     *
     * @return Parameters used when user does not set parameter explicitly.
     */
    private static Bundle getDefaultParameter()
    {
        // This key set is also the whitelist for later changes: setDefaultParameters and
        // applyParameters copy only keys already present, so a key that is not put here can never
        // be set afterwards.
        Bundle ret = new Bundle();
        ret.putInt("ohqBlockComWriteTimeInterval", 150);
        // Both timeouts are in seconds; timeoutPrep and timeoutSysCom multiply by 1000, and a
        // value of zero or less makes them return -1 instead of a delay.
        ret.putInt("bleCommunicationPreparationTimeOut", 60);
        ret.putInt("bleSystemCommunicationTimeOut", 10);
        // Compared with retryCount by confirmingEncryption, registerUser and authenticateUser;
        // with the default 3, three writes are attempted and the fourth timed run reports
        // BleResults code 20 instead of writing.
        ret.putInt("bleSystemCommunicationRetryCount", 3);
        // Read by registerUser and authenticateUser only before their first attempt, when
        // retryCount is 0, and passed straight to waitStop.
        ret.putInt("ohqUserAuthenticationDelayTime", 50);
        ret.putInt("ohqUserRegistrationDelayTime", 50);
        // When true, onCharacteristicChanged first offers every notification as
        // EVT_CHECK_OTHER_APP_CONNECTING, BRANCH_USE_CHECKING_MODE enters USE_CHECKING, and the
        // connect action turns off bleForcedRemovebondForDisconnectTimeout on the communicator.
        ret.putBoolean("ohqUseCheckFlag", false);
        OhqLog.info(TAG, "getDefaultParameter", ret);

        return ret;
    }// getDefaultParameter

    /**
     * Gets the default parameter (specified bundle)
     *
     * @param keys Target Keys
     * @return Parameters used when user does not set parameter explicitly.
     */
    public static Bundle getDefaultParameters(Collection<String> keys)
    {
        // Starts from the communicator defaults for the requested keys and then overlays this
        // class's defaults for the same keys, so a key known to both takes the value held here.
        Bundle ret = GattCommunicator.getDefaultParameters(keys);

        ret.putAll(BundleUtil.copyKeys(defaultParameters, keys));
        return ret;
    }

    /**
     * Gets the device for the BLE device, creating it if not cached.
     *
     * @param device  BLE device.
     * @param context context.
     * @return device, or null if the BLE device is null.
     */
    protected static OhqBleDevice createOHQBleDevice(GattCommunicator device, Context context)
    {
        // A null communicator yields null rather than a device, and nothing is cached.
        if (device == null)
        {
            return null;
        }

        // A cached device is returned as is; the context passed in this call is then ignored,
        // because context and listeners are set only in the constructor.
        OhqBleDevice cached = deviceCache.get(device.getAddress());
        if (cached != null)
        {
            return cached;
        }

        OhqLog.info(TAG, "createOHQBleDevice", "new OHEBleDevice(", device.getAddress(), ")");
        OhqBleDevice created = new OhqBleDevice(device, context);
        // Cached under the same address string used for the lookup above, so the next call for
        // this address returns this instance.
        deviceCache.put(device.getAddress(), created);
        return created;
    }

    /**
     * Sets the default parameter.
     *
     * @param newParam new Parameter Bundle to set. (All parameter is ok to be
     *                 in bundle).
     */
    public static void setDefaultParameters(Bundle newParam)
    {
        // Only keys known to the defaults are taken.
        defaultParameters.putAll(BundleUtil.copyKeys(newParam, defaultParameters.keySet()));

        // The whole bundle goes to the communicator, which keeps the keys it knows. Existing
        // devices hold their own deep copies, so only devices created afterwards, or reset by
        // unregisterReceivers at disconnect, see the new defaults.
        GattCommunicator.setDefaultParameters(newParam);
    }

    // Random source for the use check payload.
    private static Random createRandom()
    {
        // The seed is wall-clock milliseconds plus current free heap bytes; requestUseCheck builds
        // a new generator this way for each request.
        long currentTimeMillis = System.currentTimeMillis();
        long freeMemory = Runtime.getRuntime().freeMemory();
        return new Random(currentTimeMillis + freeMemory);
    }


    /**
     * Private so that instances come only from createOHQBleDevice, which keeps one per address.
     */
    private OhqBleDevice(GattCommunicator device, Context context)
    {
        // Prefixing the address lets log lines from several connected devices be told apart.
        logTag = TAG + "(" + device.getAddress() + ")";

        bleDevice = device;
        this.context = context;

        // Register listeners.
        bleDevice.resultListener = this;
        // With this object as both result listener and connection listener, every GATT callback
        // from the communicator arrives in the methods below and is turned into a state machine
        // event.
        bleDevice.connectionListener = this;

        // get ble management class object
        bleManager = BleManager.getOrCreate(context);

        // set values to filter
        callIntentFilter.addAction("android.intent.action.PHONE_STATE");
        // These actions feed telephonyReceiver, which is registered on the context only while a
        // connection is in progress, from CMD_CONNECT until disconnect.
        callIntentFilter.addAction("android.provider.Telephony.SMS_RECEIVED");

        // Used with LocalBroadcastManager, so only broadcasts sent inside this process reach
        // notificationReceiver.
        notificationIntentFilter.addAction("ACTION_NOTIFICATION_POSTED");
    }


    // Inherited methods.
    @Override
    public final void onWriteDescriptorResult(DescriptorInfo descriptor,
                                              FlagNode result)
    {
        // Queued without a result callback; only STP_MODE declares EVT_ON_WRITE_DESCRIPTOR, where
        // it is forwarded to the command listener.
        postEvent("EVT_ON_WRITE_DESCRIPTOR", descriptor, result);
    }


    @Override
    public final void onDescriptorChanged(DescriptorInfo bleDescriptor, byte[] value,
                                          FlagNode result)
    {
        // Queued with the descriptor, the new value and the result in that order, the argument
        // shape descriptorChangedAction checks for.
        postEvent("EVT_ON_DESCRIPTOR_CHANGED", bleDescriptor, value, result);
    }


    @Override
    public final void onCharacteristicChanged(CharacteristicInfo bleCharacteristic, byte[] value,
                                              FlagNode result)
    {
        // With use check, a notification consumed by the use check is not forwarded.
        if (!parameters.getBoolean("ohqUseCheckFlag", false)
            || !sendEvent("EVT_CHECK_OTHER_APP_CONNECTING", bleCharacteristic, value, result))
        {
            // Reached when use check is off, or when the synchronous check was not handled with
            // SUCCESS; only SETTING_WL, USE_CHECKING and WLP_MODE declare that check event here.
            // The check runs on the caller's thread before anything is queued, so a notification
            // it consumes never reaches the ordinary handlers.
            postEvent("EVT_ON_CHARACTERISTIC_CHANGED", bleCharacteristic, value, result);
        }
    }// onCharacteristicChanged


    @Override
    public final void onWriteCharacteristicResult(
        CharacteristicInfo bleCharacteristic, FlagNode result)
    {
        // Argument order (characteristic, result) matches what isSysSucceeded, isSysFailed and
        // callbackWlFail check for.
        postEvent("EVT_ON_WRITE_CHARACTERISTIC", bleCharacteristic, result);
    }// onWriteCharacteristicResult


    /**
     * handles "EVT_ON_SET_NOTIFICATION".
     * @param characteristic bleCharacteristic of notification setting result.
     * @param result         result according value of notification setting.
     */
    @Override
    public final void onSetNotificationResult(CharacteristicInfo characteristic, FlagNode result)
    {
        // The enable and disable chain in SETTING_WL and the channel switches in WLP_MODE advance
        // only on this event with an empty result.
        postEvent("EVT_ON_SET_NOTIFICATION", characteristic, result);
    }// onSetNotificationResult


    /**
     * handles "EVT_BLE_CONNECTING" and
     * "EVT_BLE_CONNECTED" and
     * "EVT_BLE_DISCONNECTING" and
     * "EVT_BLE_DISCONNECTED".
     * @param oldState prior step state.
     * @param newState after step state.
     * @param result   result cording event.
     */
    @Override
    public final void onConnectionStateChanged(int oldState, int newState, FlagNode result)
    {
        // Only these four newState values become events; any other value is dropped, and oldState
        // is not forwarded. The logged variant passes each outcome to stateCallback, which records
        // whether the event changed state.
        switch (newState)
        {
            case 16:
                postEventWithLog("EVT_BLE_DISCONNECTED", result);
                break;

            case 32:
                postEventWithLog("EVT_BLE_CONNECTING", result);
                break;

            case 48:
                postEventWithLog("EVT_BLE_CONNECTED", result);
                break;

            case 64:
                postEventWithLog("EVT_BLE_DISCONNECTING", result);
                break;

            default:
                break;
        }
    }// onConnectionStateChanged


    /**
     * Updates the device parameters.
     *
     * @param bundle setting parameters
     */
    public final FlagNode updateParameters(Bundle bundle)
    {
        FlagNode result;

        // Only DISCONNECTED and CONNECTED declare CMD_SET_DEVICE_PARAMETER here; whenever
        // issueEventSync reports anything other than SUCCESS, the caller gets code 12 instead of
        // 0.
        if (sendEventWithLog("CMD_SET_DEVICE_PARAMETER", bundle))
        {
            result = CommandResultFactory.create(0);
        }
        else
        {
            result = CommandResultFactory.create(12);
        } // if . else

        return result;
    }


    // Methods.
    private void postEvent(Object event, Object... args)
    {
        // Queued with a null result callback, so these events leave no log trace. Any first event
        // also builds and starts the machine and its handler thread through getStateMachine.
        getStateMachine().issueEventAsync(event, null, args);
    }


    private void postEventWithLog(Object event, Object... args)
    {
        // Same as postEvent, but stateCallback logs whether each event changed state.
        getStateMachine().issueEventAsync(event, stateCallback, args);
    }


    public final Boolean sendEvent(Object event, Object... args)
    {
        // Blocks until the machine has handled the event; any outcome other than SUCCESS reads as
        // false.
        boolean ret = getStateMachine().issueEventSync(event, args) == EventResult.SUCCESS;
        return ret;
    }


    public final Boolean sendEventWithLog(Object event, Object... args)
    {
        EventResult result = getStateMachine().issueEventSync(event, args);
        boolean ret = result == EventResult.SUCCESS;
        // The log callback runs on the caller's thread, after the machine has finished handling
        // the event.
        stateCallback.onResult(event, result);

        return ret;
    }


    private void resetSendPosition()
    {
        // sendPosition is the index into comOutUuids of the next block writeComOut will send.
        sendPosition = 0;
    }


    private void resetRetryCount()
    {
        // retryCount is shared: encryption, registration and authentication count attempts in it,
        // and sysCommandSending counts system command sends.
        retryCount = 0;
    }


    private void resetWlRetryCount()
    {
        // wlRetryCount counts send attempts of the current WL command, including the first, and is
        // compared with wlCommand.secondaryId.
        wlRetryCount = 0;
    }


    private void initStatistics()
    {
        // The report keeps references, not copies: later putAll changes to parameters by
        // applyParameters show up when unregisterReceivers builds it at disconnect.
        statistics = new DeviceStatistics();
        statistics.defaultBundle = OhqBleManager.parameters;
        statistics.parameters = parameters;
    }


    private void unregisterNotificationReceivers()
    {
        try
        {
            // Exceptions are swallowed so that disconnecting without a prior CMD_CONNECT, or a
            // second time, does not throw out of the state machine action.
            context.unregisterReceiver(telephonyReceiver);
            LocalBroadcastManager.getInstance(context).unregisterReceiver(notificationReceiver);
        }
        catch (Exception e)
        {
            // Ignored: the receivers may not be registered.
        }
    }


    private synchronized StateMachine getStateMachine()
    {
        // Synchronized so that concurrent first events build only one machine and one handler
        // thread.
        if (stateMachine != null)
        {
            return stateMachine;
        }

        // The thread is started before its looper is read; HandlerThread.getLooper returns null
        // for a thread that has not started. Every listener callback is posted to this handler, so
        // callbacks run on this thread, not on the caller's or the machine's.
        HandlerThread thread = new HandlerThread("OHQ_DEVICE_CALLBACK");
        thread.start();

        handler = new Handler(thread.getLooper());

        // The address in the machine name is what stateCallback prints when it logs the machine.
        stateMachine = new StateMachine(
            "OHQBLE:" + bleDevice.getAddress()
        );

        // Each of the four top-level states gets connectionCallbackFilter in its first action
        // slot; that filter works out which of them is active and notifies deviceStateCallback on
        // a change.
        disconnectedState = new CompositeState(
            stateMachine,
            connectionCallbackFilter,
            null, null,
            "DISCONNECTED"
        );

        connectingState = new CompositeState(
            stateMachine,
            connectionCallbackFilter,
            null, null,
            "CONNECTING"
        );

        connectedState = new CompositeState(
            stateMachine,
            connectionCallbackFilter,
            null, null,
            "CONNECTED"
        );

        disconnectingState = new CompositeState(
            stateMachine,
            connectionCallbackFilter,
            null, null,
            "DISCONNECTING"
        );

        // Both EVT_CONNECT_FAILED and EVT_BLE_DISCONNECTED funnel through this junction, whose
        // completion transition returns to DISCONNECTED and runs unregisterReceivers exactly on
        // that path.
        SimpleState waitDisconnect = new SimpleState(
            stateMachine,
            "DISCONNECT_JUNCTION"
        );

        Region r0 = connectingState.addRegion();
        // Its action slot holds onConnectFailed, which expects the CMD_CONNECT payload (Integer,
        // byte[], Integer, Integer) and starts the BLE connection; EVT_BLE_CONNECTED then leads to
        // BRANCH_WL_SETTING.
        CompositeState waitBleConnect = new CompositeState(
            r0, onConnectFailed, null, null,
            "WAIT_BLE_CONNECTED"
        );

        // Entered only when encryption mode is 1; its region runs the notification chain and the
        // user confirmation, and a timed transition with timeoutPrep bounds the whole region.
        CompositeState confirmWlSetting = new CompositeState(
            r0, null, null, null,
            "SETTING_WL"
        );

        ForkState fConfirmWlSetting = new ForkState(
            r0,
            "BRANCH_WL_SETTING"
        );

        // Holds waitForCharacteristic as its DoAction and readDeviceName in the following slot, so
        // the name read is requested first and then applied to the alias.
        CompositeState readingDeviceName = new CompositeState(
            r0,
            null, waitForCharacteristic, readDeviceName,
            "READING_DEVICE_NAME"
        );

        FinalState stopConnecting = new FinalState(
            r0, "END_CONNECTING"
        );

        // The SETTING_WL chain: block 1 and system notifications on, user confirmation, system
        // off, blocks 2 to 4 on, then the optional use check.
        Region r1 = confirmWlSetting.addRegion();

        CompositeState enableBlockCom1 = new CompositeState(
            r1,
            this.enableBlockCom1, null, null,
            "ENABLE_BLOCK_COM_1"
        );

        CompositeState enableBlockCom2 = new CompositeState(
            r1,
            this.enableBlockCom2, null, null,
            "ENABLE_BLOCK_COM_2"
        );

        CompositeState enableBlockCom3 = new CompositeState(
            r1,
            this.enableBlockCom3, null, null,
            "ENABLE_BLOCK_COM_3"
        );

        CompositeState enableBlockCom4 = new CompositeState(
            r1,
            this.enableBlockCom4, null, null,
            "ENABLE_BLOCK_COM_4"
        );

        CompositeState enableSysCom = new CompositeState(
            r1,
            this.enableSystemCom, null, null,
            "ENABLE_SYSTEM_COM"
        );

        CompositeState disableSysCom = new CompositeState(
            r1,
            this.disableSystemCom, null, null,
            "DISABLE_SYSTEM_COM"
        );

        // The use-check request is sent from its action slot, and the timed self transition
        // re-enters the state every timeoutUseCheck milliseconds, so a new request with a new
        // random payload goes out each time.
        CompositeState useChecking = new CompositeState(
            r1, this.requestUseCheck, null, null,
            "USE_CHECKING"
        );

        // Its action confirmWlUser zeroes retryCount on each entry, so the encryption attempts in
        // region r2 start from 0.
        CompositeState confirmWlCommand = new CompositeState(
            r1,
            this.confirmWlUser, null, null,
            "CONFIRM_WL_USER"
        );

        FinalState stopSettingWl = new FinalState(
            r1, "END_SETTING_WL"
        );

        ForkState fUseCheckingMode = new ForkState(
            r1, "BRANCH_USE_CHECKING_MODE"
        );

        // The user confirmation region: confirm encryption over SYS_COM, then register in pairing
        // mode or authenticate otherwise, with each step retried on its system-communication
        // timeout.
        Region r2 = confirmWlCommand.addRegion();

        CompositeState confirmingEnc = new CompositeState(
            r2, null, confirmingEncryption,
            null, "CONFIRMING_ENCRYPTION"
        );

        ForkState fEncrypted = new ForkState(
            r2, "BRANCH_ENCRYPTED"
        );

        CompositeState registerUser = new CompositeState(
            r2, null, this.registerUser,
            null, "REGISTER_USER"
        );

        ForkState fRegistered = new ForkState(
            r2, "BRANCH_REGISTERED"
        );

        CompositeState authUser = new CompositeState(
            r2, null, authenticateUser,
            null, "AUTHENTICATE_USER"
        );

        ForkState fAuthenticated = new ForkState(
            r2, "BRANCH_AUTHENTICATED"
        );

        ForkState fPairingMode = new ForkState(
            r2, "BRANCH_PAIRING_MODE"
        );

        // Reached after onRegisterFailed or onAuthenticateFailed has reported the failure to the
        // communicator; no transition leaves this state, so only outer transitions such as
        // EVT_BLE_DISCONNECTING on CONNECTING still apply.
        CompositeState confirmFailure = new CompositeState(
            r2, null, null, null,
            "CONFIRM_FAILED"
        );

        FinalState stopConfirmWlUser = new FinalState(
            r2, "END_CONFIRM_WL_USER"
        );


        // CONNECTED starts at BRANCH_CONNECT_MODE, which picks WLP_MODE for encryption mode 1 and
        // STP_MODE otherwise; GET_DEVICE_DETAILS returns there through the same branch.
        Region r3 = connectedState.addRegion();

        ForkState fConnectMode = new ForkState(
            r3, "BRANCH_CONNECT_MODE"
        );

        // Kept in a public field, unlike the other nested states.
        wlpModeState = new CompositeState(
            r3, null, null, null, "WLP_MODE"
        );

        CompositeState stpMode = new CompositeState(
            r3, null, null, null, "STP_MODE"
        );

        // Its first action, getDeviceDetails, captures the CMD_GET_DEVICE_DETAILS arguments before
        // the nested reading state starts.
        CompositeState getDeviceDetailsState = new CompositeState(
            r3, getDeviceDetails,
            null, null, "GET_DEVICE_DETAILS"
        );


        // The WL command region: wait, make sure the right channel has notifications on, send,
        // then receive or retry, and always come back to WAIT_WL_COMMAND.
        Region r4 = wlpModeState.addRegion();

        // resetWlState in its action slot clears the command, blocks and counters each time the
        // region returns here, which is why callbacks capture wlCommand and sysCommand in finals
        // before posting.
        CompositeState waitCommand = new CompositeState(
            r4, resetWlState, null, null,
            "WAIT_WL_COMMAND"
        );

        // Its DoAction retries enabling COM_IN_4 notifications until the request is accepted or
        // the state is left.
        CompositeState switchSysToBlockCom4State = new CompositeState(
            r4,
            null, this.switchSysToBlockCom4, null,
            "SWITCH_SYS_COM_TO_BLOCK_COM4"
        );

        ForkState fBlockCom4Enabled = new ForkState(
            r4, "BRANCH_BLOCK_COM4_ENABLE"
        );

        CompositeState switchBlockCom4ToSysState = new CompositeState(
            r4,
            null, this.switchBlockCom4ToSys, null,
            "SWITCH_BLOCK_COM4_TO_SYS_COM"
        );

        ForkState fSysComEnabled = new ForkState(
            r4, "BRANCH_SYSTEM_COM_ENABLE"
        );

        // sendingWlCommand runs on every entry, including resends from BRANCH_RETRY_WL_COMMAND, so
        // each entry counts one more attempt and restarts from block 0.
        CompositeState sendWlCommand = new CompositeState(
            r4, sendingWlCommand, null, null,
            "WL_COMMAND_SENDING"
        );

        ForkState fWlResendCommand = new ForkState(
            r4, "BRANCH_RETRY_WL_COMMAND"
        );

        // On entry waitWlReceiving requests a read of COM_IN_1, and the nested region collects
        // blocks until all are present.
        CompositeState waitWlReceivingState = new CompositeState(
            r4, this.waitWlReceiving, null,
            null, "WL_COMMAND_RECEIVING"
        );

        // On each entry sysCommandSending raises retryCount, which BRANCH_RETRY_SYS_COMMAND
        // compares with sysCommand.index.
        CompositeState sysCommandSendingState = new CompositeState(
            r4, sysCommandSending, null, null,
            "SYS_COMMAND_SENDING"
        );

        ForkState fSysResendCommand = new ForkState(
            r4, "BRANCH_RETRY_SYS_COMMAND"
        );


        // WRITING_COM_OUT writes one block per entry and re-enters itself on each successful write
        // result, advancing sendPosition.
        Region r5 = sendWlCommand.addRegion();

        CompositeState sendComOut = new CompositeState(
            r5, this.writeComOut, null,
            null, "WRITING_COM_OUT"
        );

        // The receiving region loops over COM_IN notifications until COM_IN_1 has arrived, then
        // checks completeness and re-reads missing blocks.
        Region r6 = waitWlReceivingState.addRegion();

        // Has no actions; it only waits for notifications, each stored by storeBlock on the way to
        // BRANCH_WL_BLOCK_END.
        CompositeState waitComIn = new CompositeState(
            r6, null, null,
            null, "READING_COM_IN"
        );

        ForkState fReceivedEnd = new ForkState(
            r6, "BRANCH_WL_BLOCK_END"
        );

        ForkState fAllReceived = new ForkState(
            r6, "BRANCH_READ_COMPLETED"
        );

        // readMissComIn requests one missing block per entry; the answer goes back to
        // BRANCH_READ_COMPLETED, which re-enters this state while any needed block is still
        // absent.
        CompositeState retryReceive = new CompositeState(
            r6,
            this.readMissComIn, null, null,
            "READING_MISS_COM_IN"
        );

        FinalState stopWlReceiving = new FinalState(
            r6, "END_WL_COMMAND_RECEIVING"
        );


        // WRITING_SYSTEM_COM writes sysCommand to SYS_COM on entry; the answer is handled on the
        // parent SYS_COMMAND_SENDING.
        Region r7 = sysCommandSendingState.addRegion();

        CompositeState sendSysData = new CompositeState(
            r7, this.writeSysCommand, null,
            null, "WRITING_SYSTEM_COM"
        );


        // READING_DEVICE_INFORMATION re-enters itself after each stored value, reading the next
        // pending key, until a completion guard ends the region.
        Region r8 = getDeviceDetailsState.addRegion();

        CompositeState readingDeviceDetails = new CompositeState(
            r8, readDeviceInformation, null,
            null, "READING_DEVICE_INFORMATION"
        );

        FinalState stopGetDeviceDetails = new FinalState(
            r8, "END_GET_DEVICE_DETAILS"
        );


        // TRANSITION
        disconnectedState.addEventTransaction(
            "CMD_CONNECT", null,
            connectingState, registerReceivers
        );

        // An internal transition with no target, so parameters can change while disconnected
        // without any state change or notification.
        disconnectedState.addEventTransaction(
            "CMD_SET_DEVICE_PARAMETER", null,
            null, applyParameters
        );

        connectingState.addEventTransaction(
            "EVT_BLE_DISCONNECTING", null,
            disconnectingState, null
        );

        // A completion transition: it fires once region r0 reaches END_CONNECTING, after the name
        // step in both encryption paths.
        connectingState.addTransaction(
            null, connectedState, null
        );

        // Posted by the connect action when bleDevice.connect fails at once; setCancelReason
        // stores the failure result before the junction returns to DISCONNECTED.
        connectingState.addEventTransaction(
            "EVT_CONNECT_FAILED", null,
            waitDisconnect, setCancelReason
        );

        // Cancelling passes the caller's result to the communicator through reportResult; the
        // state changes later only through the connection events that follow.
        connectingState.addEventTransaction(
            "CMD_CONNECT_CANCEL", null,
            null, cancelConnect
        );

        connectedState.addEventTransaction(
            "EVT_BLE_DISCONNECTING", null,
            disconnectingState, null
        );

        connectedState.addEventTransaction(
            "CMD_CONNECT_CANCEL", null,
            null, cancelConnect
        );

        connectedState.addEventTransaction(
            "CMD_SET_DEVICE_PARAMETER", null,
            null, applyParameters
        );

        // The disconnect result given with EVT_BLE_DISCONNECTED becomes the cancel reason that
        // deviceStateCallback receives and unregisterReceivers reports.
        disconnectingState.addEventTransaction(
            "EVT_BLE_DISCONNECTED", null,
            waitDisconnect, setCancelReason
        );

        waitDisconnect.addTransaction(
            null, disconnectedState, unregisterReceivers
        );

        // Leaves WAIT_BLE_CONNECTED only on the connected event; failure arrives instead as
        // EVT_CONNECT_FAILED or a disconnect on CONNECTING.
        waitBleConnect.addEventTransaction(
            "EVT_BLE_CONNECTED", null,
            fConfirmWlSetting, null
        );

        // Encryption mode 1 runs the full SETTING_WL setup first; any other mode goes straight to
        // reading the device name.
        fConfirmWlSetting.addTransactions(
            isEncryptionRequired, confirmWlSetting, null,
            readingDeviceName, null
        );

        // Completion of SETTING_WL, reached when its region ends at END_SETTING_WL.
        confirmWlSetting.addTransaction(
            null, readingDeviceName, null
        );

        // SETTING_WL
        confirmWlSetting.addEventTransaction(
            "EVT_CHECK_OTHER_APP_CONNECTING",
            isCommandCharacteristic, null,
            recordAppCheck
        );

        // READING_DEVICE_NAME.
        readingDeviceName.addEventTransaction(
            "EVT_ON_CHARACTERISTIC_CHANGED", isDeviceNameMatched,
            stopConnecting, null
        );

        // A guardless completion transition alongside the name-matched event, so END_CONNECTING is
        // also reached once the name read finishes without an event, as when the name is already
        // cached.
        readingDeviceName.addTransaction(null, stopConnecting, null);

        // The setup chain moves one toggle at a time: each state requests a change in its action
        // and advances only on an EVT_ON_SET_NOTIFICATION with an empty result. A failed result
        // matches nothing, leaving SETTING_WL to its preparation timeout.
        enableBlockCom1.addEventTransaction(
            "EVT_ON_SET_NOTIFICATION", isResultOk,
            enableSysCom, null
        );

        // System notifications must be on before CONFIRM_WL_USER, because encryption, registration
        // and authentication answers arrive as SYS_COM notifications.
        enableSysCom.addEventTransaction(
            "EVT_ON_SET_NOTIFICATION", isResultOk,
            confirmWlCommand, null
        );

        // After the user is confirmed, SYS_COM notifications are turned off again before blocks 2
        // to 4 are enabled.
        confirmWlCommand.addTransaction(
            null,
            disableSysCom, null
        );

        // Blocks 2 to 4 are enabled only after the system channel has been turned off; each step
        // waits for its own success result.
        disableSysCom.addEventTransaction("EVT_ON_SET_NOTIFICATION",
            isResultOk, enableBlockCom2, null);
        enableBlockCom2.addEventTransaction("EVT_ON_SET_NOTIFICATION",
            isResultOk, enableBlockCom3, null);
        enableBlockCom3.addEventTransaction("EVT_ON_SET_NOTIFICATION",
            isResultOk, enableBlockCom4, null);
        enableBlockCom4.addEventTransaction("EVT_ON_SET_NOTIFICATION",
            isResultOk, fUseCheckingMode, null);

        // With use check off, SETTING_WL ends right after COM_IN_4 is enabled.
        fUseCheckingMode.addTransactions(isUseCheckEnabled,
            useChecking, null,
            stopSettingWl, null);

        // Ends the use check only when isUseCheckResponse matches the pending payload; other
        // answers leave the state to its one-second re-send.
        useChecking.addEventTransaction(
            "EVT_CHECK_OTHER_APP_CONNECTING", isUseCheckResponse,
            stopSettingWl, null
        );

        // CONFIRMING_ENCRYPTION -> BRANCH_ENCRYPTED
        confirmingEnc.addEventTransaction(
            "EVT_ON_CHARACTERISTIC_CHANGED", isUseCheckResponse1,
            fEncrypted, this.confirmWlUser
        );

        // confirmWlUser runs on every matching answer and zeroes retryCount, so a rejected answer
        // restarts the count when CONFIRMING_ENCRYPTION is re-entered; only timed re-entries use
        // up bleSystemCommunicationRetryCount.
        fEncrypted.addTransactions(
            isEncryptionResultOk, fPairingMode, null,
            confirmingEnc, null
        );

        // pairingMode 0 on the communicator selects registration; any other value selects
        // authentication with the same key.
        fPairingMode.addTransactions(
            this.isPairingMode, registerUser, null,
            authUser, null
        );

        registerUser.addEventTransaction(
            "EVT_ON_CHARACTERISTIC_CHANGED", isUseCheckResponse2,
            fRegistered, null
        );

        // A failed registration goes to CONFIRM_FAILED with onRegisterFailed, which maps the
        // status byte to a result code and reports it.
        fRegistered.addTransactions(
            isRegistered, stopConfirmWlUser, null,
            confirmFailure, onRegisterFailed
        );

        authUser.addEventTransaction(
            "EVT_ON_CHARACTERISTIC_CHANGED", isUseCheckResponse3,
            fAuthenticated, null
        );

        // Mirrors the registration branch; onAuthenticateFailed maps the status byte with its own
        // code for status 1.
        fAuthenticated.addTransactions(
            isAuthenticated, stopConfirmWlUser, null,
            confirmFailure, onAuthenticateFailed
        );

        // connected and communication
        fConnectMode.addTransactions(
            isEncryptionRequired, wlpModeState, null,
            stpMode, null
        );

        // In STP_MODE, device details can be requested at any time; after reading,
        // BRANCH_CONNECT_MODE returns here because the encryption mode is unchanged.
        stpMode.addEventTransaction(
            "CMD_GET_DEVICE_DETAILS", null,
            getDeviceDetailsState, null
        );

        // A completion transition taken when the nested reading region reaches
        // END_GET_DEVICE_DETAILS.
        getDeviceDetailsState.addTransaction(
            null, fConnectMode, deviceDetailsCallback
        );

        // While details are read without encryption, notifications are still forwarded to the
        // command listener as an internal transition, as STP_MODE does.
        getDeviceDetailsState.addEventTransaction(
            "EVT_ON_CHARACTERISTIC_CHANGED", isNoEncryption,
            null, characteristicChangedAction
        );

        // In STP_MODE each generic GATT request or result is an internal transition that either
        // performs the operation, reporting only an immediate failure, or forwards the later
        // result to commandCallback.
        stpMode.addEventTransaction(
            "EVT_READ_DESCRIPTOR", null,
            null, readDescriptorAction
        );

        stpMode.addEventTransaction(
            "EVT_WRITE_DESCRIPTOR", null,
            null, writeDescriptorAction
        );

        stpMode.addEventTransaction(
            "EVT_READ_CHARACTERISTIC", null,
            null, readCharacteristicAction
        );

        stpMode.addEventTransaction(
            "EVT_WRITE_CHARACTERISTIC", null,
            null, writeCharacteristicAction
        );

        stpMode.addEventTransaction(
            "EVT_SET_NOTIFICATION", null,
            null, setNotificationAction
        );

        stpMode.addEventTransaction(
            "EVT_ON_DESCRIPTOR_CHANGED", null,
            null, descriptorChangedAction
        );

        stpMode.addEventTransaction(
            "EVT_ON_WRITE_DESCRIPTOR", null,
            null, writeDescriptorResultAction
        );

        stpMode.addEventTransaction(
            "EVT_ON_CHARACTERISTIC_CHANGED", null,
            null, characteristicChangedAction
        );

        stpMode.addEventTransaction(
            "EVT_ON_WRITE_CHARACTERISTIC", null,
            null, writeCharacteristicResultAction
        );

        // Notification results in STP_MODE are forwarded through connectResultAction, which
        // reports them with onNotify.
        stpMode.addEventTransaction(
            "EVT_ON_SET_NOTIFICATION", null,
            null, connectResultAction
        );

        // Guarded by isWlCommandReceived: a COM_IN_1 notification that is a use-check command, or
        // that arrives with no pending command, or that does not match the pending request, goes
        // to handleAppCheckResponse.
        wlpModeState.addEventTransaction(
            "EVT_CHECK_OTHER_APP_CONNECTING",
            isWlCommandReceived, null, handleAppCheckResponse
        );

        // receiveWlCommand runs during the transition, so comOutBlocks is filled before
        // BRANCH_BLOCK_COM4_ENABLE and WL_COMMAND_SENDING read it.
        waitCommand.addEventTransaction(
            "EVT_SEND_WL_COMMAND", null,
            fBlockCom4Enabled, receiveWlCommand
        );

        // sendSysCommand stores the frame during the transition, so writeSysCommand and the send
        // timeout can read it on entry.
        waitCommand.addEventTransaction(
            "EVT_SEND_SYS_COMMAND", null,
            fSysComEnabled, sendSysCommand
        );

        waitCommand.addEventTransaction(
            "CMD_GET_DEVICE_DETAILS", null,
            getDeviceDetailsState, null
        );

        // If COM_IN_4 notifications are already on, the command is sent at once; otherwise the
        // channel is switched first.
        fBlockCom4Enabled.addTransactions(
            isNotifyEnabledBlock, sendWlCommand, null,
            switchSysToBlockCom4State, null
        );

        // The success result must also come from COM_IN_4, checked by the added isComIn01 guard,
        // so a late result for another characteristic cannot start sending.
        switchSysToBlockCom4State.addEventTransaction(
            "EVT_ON_SET_NOTIFICATION", isResultOk,
            sendWlCommand, null
        ).addGuard(isComIn01);

        // Once every block has been written, the first COM_IN notification moves to receiving and
        // is stored on the way, so it counts as a received block.
        sendWlCommand.addEventTransaction(
            "EVT_ON_CHARACTERISTIC_CHANGED", allWlSent,
            waitWlReceivingState, storeBlock
        );

        // The child WRITING_COM_OUT declares the same event guarded by isSysSucceeded; this
        // unguarded parent transition leads to callbackWlFail, which hands the write result to the
        // WL listener.
        sendWlCommand.addEventTransaction(
            "EVT_ON_WRITE_CHARACTERISTIC", null,
            waitCommand, callbackWlFail
        );

        // A completion transition taken when the receiving region reaches
        // END_WL_COMMAND_RECEIVING; callbackWlResponse assembles and checks the answer first.
        waitWlReceivingState.addTransaction(null, waitCommand, callbackWlResponse);

        // Reached from the send timeout: resend while attempts remain, otherwise report a timeout
        // and go back to waiting.
        fWlResendCommand.addTransactions(
            hasMoreWlBlocks, sendWlCommand, null,
            waitCommand, callbackWlTimeout
        );

        // Mirrors the WL branch for the system channel: send directly if SYS_COM notifications are
        // on, else switch them first.
        fSysComEnabled.addTransactions(
            isNotifyEnabledSys, sysCommandSendingState, null,
            switchBlockCom4ToSysState, null
        );

        // As with the block switch, the success result must come from SYS_COM itself, checked by
        // the isSysComChar guard.
        switchBlockCom4ToSysState.addEventTransaction(
            "EVT_ON_SET_NOTIFICATION", isResultOk,
            sysCommandSendingState, null
        ).addGuard(isSysComChar);

        // Only a SYS_COM notification counts as the answer; notifications from other
        // characteristics are ignored in this state.
        sysCommandSendingState.addEventTransaction(
            "EVT_ON_CHARACTERISTIC_CHANGED", isSysComChar,
            waitCommand, callbackSysResponse
        );

        // Only a failed write result ends the system command here; a successful write keeps
        // waiting for the SYS_COM answer.
        sysCommandSendingState.addEventTransaction(
            "EVT_ON_WRITE_CHARACTERISTIC", isSysFailed,
            waitCommand, callbackSysFail
        );

        // Resends while retryCount is below sysCommand.index, otherwise reports a timeout and
        // returns to WAIT_WL_COMMAND.
        fSysResendCommand.addTransactions(
            hasMoreSysRetries, sysCommandSendingState, null,
            waitCommand, callbackSysTimeout
        );

        // A successful write result re-enters this state, and writeComOut sends the next block at
        // sendPosition; after the last block it only marks commandStatus.
        sendComOut.addEventTransaction(
            "EVT_ON_WRITE_CHARACTERISTIC", isSysSucceeded,
            sendComOut, null
        );

        // Every notification is stored before the branch decides, so the map holds all blocks
        // received so far.
        waitComIn.addEventTransaction(
            "EVT_ON_CHARACTERISTIC_CHANGED", null,
            fReceivedEnd, storeBlock
        );

        // Only the COM_IN_1 notification ends collection; notifications on the other block
        // characteristics loop back to READING_COM_IN.
        fReceivedEnd.addTransactions(
            isWlLastBlock, fAllReceived, null,
            waitComIn, null
        );

        // After COM_IN_1 arrives, the length byte decides how many blocks are needed; if any is
        // missing, READING_MISS_COM_IN re-reads it.
        fAllReceived.addTransactions(
            isWlBlocksReady, stopWlReceiving, null,
            retryReceive, null
        );

        // If data does not reach, the missing block is read again.
        retryReceive.addEventTransaction(
            "EVT_ON_CHARACTERISTIC_CHANGED", null,
            fAllReceived, storeBlock
        );

        // Ends reading once every requested key has been stored.
        readingDeviceDetails.addTransaction(
            hasNoPendingInfo, stopGetDeviceDetails, null
        );

        // Also ends reading when the last read request failed at once, so a rejected read does not
        // leave the state waiting.
        readingDeviceDetails.addTransaction(
            hasNoLastResult, stopGetDeviceDetails, null
        );

        // Each value from the device information service is stored and the state re-entered, which
        // issues the read for the next pending key.
        readingDeviceDetails.addEventTransaction(
            "EVT_ON_CHARACTERISTIC_CHANGED", isDeviceInfoCharacteristic,
            readingDeviceDetails, storeDeviceInformation
        );

        // TIMEOUT
        confirmingEnc.addTimedTransaction(
            null, confirmingEnc, null, timeoutSysCom, timeoutSysCom, stateCallback,
            "TIMEOUT_SYSTEM_COM"
        );

        // Each timeout re-enters REGISTER_USER, whose DoAction writes again until
        // bleSystemCommunicationRetryCount is used up and then reports code 20.
        registerUser.addTimedTransaction(
            null, registerUser, null, timeoutSysCom, timeoutSysCom, stateCallback,
            "TIMEOUT_SYSTEM_COM"
        );

        // Same retry pattern as registration, for the authentication write.
        authUser.addTimedTransaction(
            null, authUser, null, timeoutSysCom, timeoutSysCom, stateCallback,
            "TIMEOUT_SYSTEM_COM"
        );

        // With no target, expiry only runs cancelSettingWl, which reports code 19 to the
        // communicator; the defaults give 60 seconds for the whole setup region.
        confirmWlSetting.addTimedTransaction(
            null, null, cancelSettingWl, timeoutPrep, null,
            stateCallback, "TIMEOUT_SETTING_WL"
        );

        // The send timeout counts one timeout in the statistics and then lets
        // BRANCH_RETRY_WL_COMMAND decide between a resend and a timeout callback.
        sendComOut.addTimedTransaction(
            null, fWlResendCommand, countCommandTimeout,
            timeoutWlSending, null, stateCallback,
            "TIMEOUT_WL_COMMAND_SENDING"
        );

        // The system send timeout comes from the frame itself through timeoutSysSending, so each
        // frame can carry its own limit.
        sendSysData.addTimedTransaction(
            null,
            fSysResendCommand, null,
            timeoutSysSending, null,
            stateCallback,
            "TIMEOUT_SYS_COMMAND_SENDING"
        );

        // Re-entering every second sends a fresh request with a new random payload, until a
        // matching answer arrives or SETTING_WL times out.
        useChecking.addTimedTransaction(
            null, useChecking, null, timeoutUseCheck, null,
            stateCallback, "TIMEOUT_USE_CHECK_COMMAND_SENDING"
        );

        // Started only after every state and transition exists, so no event is handled against a
        // partly built graph.
        stateMachine.start();

        return stateMachine;
    }// getStateMachine


    // Definition of an instance variable.
    /** Log tag. */
    public String logTag;

    /**
     * Keys still to be read; readDeviceInformation picks the first present of SYSTEM_ID,
     * FIRMWARE_REVISION and SOFTWARE_REVISION, and storeDeviceInformation removes each key once
     * stored.
     */
    private ArrayList<String> pendingDeviceInfo;

    /**
     * Result of the last read request in the details flow; hasNoLastResult ends the flow when it
     * is non-empty.
     */
    private FlagNode lastResult;

    /**
     * Collects hex strings of the device information values, keyed by DeviceInfoKeys.
     */
    private Bundle detailBundle;

    /**
     * Created with its thread in getStateMachine; every listener callback in this class is posted
     * through it.
     */
    private Handler handler;

    /**
     * Each filter's label is compared case-insensitively with a broadcast action or a
     * notification's package name; the first match builds the alert.
     */
    ArrayList<OhqDeviceAttributes> deviceFilters = null;

    /**
     * Holds the previous phone state so NewAlert.fromPhoneCall can compare it with the state in
     * the new broadcast.
     */
    private String lastCallState = "";

    private IntentFilter callIntentFilter = new IntentFilter();

    // receiver for getting call states
    private BroadcastReceiver telephonyReceiver = new BroadcastReceiver()
    {
        @Override
        public final void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            NewAlert notification = null;

            // Broadcasts are ignored until filters are set, and only the first filter whose label
            // equals the action is used, because of the break after the switch.
            if (deviceFilters != null && action != null)
            {
                for (OhqDeviceAttributes filter : deviceFilters)
                {
                    if (action.equalsIgnoreCase(filter.label))
                    {
                        switch (action)
                        {
                            case "android.intent.action.PHONE_STATE":

                                notification = NewAlert.fromPhoneCall(context, intent, filter, lastCallState);

                                // Updated after the alert is built, so fromPhoneCall sees the
                                // state from the previous matching broadcast; broadcasts that
                                // match no filter do not update it.
                                lastCallState = intent.getStringExtra("state");

                                break;

                            case "android.provider.Telephony.SMS_RECEIVED":

                                notification = NewAlert.fromSms(context, intent, filter);

                                break;
                            default:
                                break;
                        }

                        break;
                    }
                }
            }

            // send notification if available
            if (null != notification)
            {
                // Alerts are sent through the shared BleManager to this device's communicator, not
                // through the state machine, so they go out in any state.
                bleManager.sendNotification(DefaultUuids.SERVICE_NOTIFY,
                    CharacteristicUuids.SEND_NOTIFICATION, notification.toBytes(), bleDevice);
            }
        }
    }; // BroadcastReceiver

    private IntentFilter notificationIntentFilter = new IntentFilter();

    private BroadcastReceiver notificationReceiver = new BroadcastReceiver()
    {
        @Override
        public final void onReceive(Context context, Intent intent)
        {
            // Expects the posted notification under the statusBarNotification extra; a broadcast
            // without it is logged and dropped.
            StatusBarNotification sbn = (StatusBarNotification) intent.getParcelableExtra(
                "statusBarNotification");

            if (null == sbn)
            {
                OhqLog.error(logTag, "mNotificationServiceReceiver", "StatusBarNotification is null");
                return;
            }

            String packageName = sbn.getPackageName();

            if (null == packageName)
            {
                OhqLog.error(logTag, "mNotificationServiceReceiver", "packageName is null");
                return;
            }

            NewAlert notification = null;

            // The first filter whose label equals the package name, ignoring case, builds the
            // alert; later matches are not used.
            for (OhqDeviceAttributes filter : deviceFilters)
            {
                if (packageName.equalsIgnoreCase(filter.label))
                {
                    notification = NewAlert.fromNotification(sbn, filter);
                    break;
                }
            }

            // send notification if available
            if (null != notification)
            {
                bleManager.sendNotification(DefaultUuids.SERVICE_NOTIFY,
                    CharacteristicUuids.SEND_NOTIFICATION, notification.toBytes(), bleDevice);
            }
        }
    }; // BroadcastReceiver


    private Context context = null;

    private GattCommunicator bleDevice = null;

    private BleManager bleManager = null;

    /** Connection callback. */
    public MeasurementListener deviceStateCallback = null;
    /** Command result callback. */
    public CommandResultListener commandCallback = null;

    /**
     * Receives each WL command outcome: the parsed response, a send failure or a timeout.
     */
    public OnWlResponseListener wlCommandCallback = null;

    /**
     * Receives each system frame outcome: the answer, a write failure or a timeout.
     */
    public OnEventListener sysCommandCallback = null;

    /**
     * Set from the CMD_GET_DEVICE_DETAILS arguments by getDeviceDetails.
     */
    private CommandCallback deviceDetailCallback = null;

    /**
     * 1 to 4 for DISCONNECTED, CONNECTING, CONNECTED and DISCONNECTING as set by
     * connectionCallbackFilter; 0 until that filter first finds an active state.
     */
    public int stateIndex = 0;

    /**
     * 0 after reset, 1 while sending, 2 when no block is left to write, 3 once a response block
     * has been stored.
     */
    private int commandStatus = 0;

    /** Last reason for "call back" */
    private FlagNode cancelReason = CommandResultFactory.create(0);

    /**
     * Created when CMD_CONNECT is handled; the counters incremented by the actions below assume a
     * connection has been started.
     */
    private DeviceStatistics statistics = null;

    /**
     * Each device gets its own deep copy, so changes through applyParameters do not touch the
     * shared defaults.
     */
    public Bundle parameters = BundleUtil.deepCopy(defaultParameters);

    private StateMachine stateMachine = null;

    private CompositeState disconnectedState = null;

    private CompositeState connectingState = null;

    private CompositeState connectedState = null;

    private CompositeState disconnectingState = null;

    public CompositeState wlpModeState = null;

    /**
     * The top-level state seen on the last run of connectionCallbackFilter, used to detect a
     * change.
     */
    private CompositeState currentState = null;

    /**
     * Set from the CMD_CONNECT payload and copied into bytes 1 onward of the 17-byte registration
     * and authentication writes, so it must be non-null and at most 16 bytes long.
     */
    private byte[] deviceKey = null;

    /**
     * Set from the CMD_CONNECT payload; the value 1 selects the encryption path in every condition
     * that reads it.
     */
    private int encryptionMode = 2;

    /**
     * The system frame being sent; resetWlState clears it when the region returns to
     * WAIT_WL_COMMAND.
     */
    private OhqFrame sysCommand = null;

    private int retryCount = 0;

    /**
     * The WL command being sent; its request holds the outgoing bytes and its response is filled
     * by callbackWlResponse.
     */
    private OhqCommand wlCommand = null;

    private int wlRetryCount = 0;

    /**
     * Outgoing blocks keyed by out characteristic; its size is the number of blocks to send.
     */
    private Map<UUID, byte[]> comOutBlocks = new HashMap<UUID, byte[]>();

    /**
     * Incoming blocks keyed by in characteristic; a later notification on the same characteristic
     * replaces the earlier block.
     */
    private Map<UUID, byte[]> comInBlocks = new HashMap<UUID, byte[]>();

    // Payload of the pending use check request.
    private byte[] expectedResponse = null;

    /**
     * Index of the next block writeComOut sends; equal to comOutBlocks.size() once all have been
     * written.
     */
    private int sendPosition = 0;

    // Notifies the device state callback when the top level state changes.
    private Action connectionCallbackFilter = new Action()
    {
        @Override
        public final void execute(Object... args)
        {
            final int oldIndex = stateIndex;

            CompositeState newState;

            // Checked in a fixed order and the first active state wins; if none is active,
            // newState stays null.
            if (disconnectedState.isActive())
            {
                newState = disconnectedState;
                stateIndex = 1;
            }
            else if (connectingState.isActive())
            {
                newState = connectingState;
                stateIndex = 2;
            }
            else if (connectedState.isActive())
            {
                newState = connectedState;
                stateIndex = 3;
            }
            else if (disconnectingState.isActive())
            {
                newState = disconnectingState;
                stateIndex = 4;
            }
            else
            {
                newState = null;
            }

            // Nothing is posted on the first run or when no top state is active; such a run also
            // stores null, so the change after it is recorded without a callback.
            if (currentState != null && newState != null && currentState != newState)
            {
                final int newIndex = stateIndex;
                OhqLog.info(logTag, "notifyState", newIndex, " <- ", oldIndex);
                // The indexes are captured as finals, but cancelReason is read when the runnable
                // runs, so it reflects the reason current at delivery time.
                handler.post(new Runnable()
                {
                    @Override
                    public final void run()
                    {
                        if (deviceStateCallback != null)
                        {
                            deviceStateCallback.onMeasurement(oldIndex, newIndex, cancelReason);
                            return;
                        }
                        OhqLog.warn(logTag, "notifyState", "mOnDeviceStateChangeCallback is null");
                    }// run
                });
            }

            currentState = newState;
        }// execute
    };


    private Action applyParameters = new Action()
    {
        @Override
        public final void execute(Object... args)
        {
            // Bundles of the wrong shape are ignored without a log entry.
            if (!StateMachine.checkEventArgs(new Class<?>[]{Bundle.class}, args))
            {
                return;
            }

            Bundle bundle = (Bundle) args[0];

            // Only keys already in this device's parameters are taken, so unknown keys never enter
            // it; the full bundle still goes to the communicator.
            parameters.putAll(BundleUtil.copyKeys(bundle, parameters.keySet()));
            bleDevice.applyParameters(bundle);
        }// execute
    };


    private Action registerReceivers = new Action()
    {
        @Override
        public final void execute(Object... args)
        {
            // Both broadcast detections are added for this address at connect time;
            // unregisterReceivers removes them and clears their counters at disconnect.
            OhqAppDetector.getInstance(context).addDetection(
                bleDevice.getAddress(),
                OhqAppDetector.DetectionType.BROADCAST_ACTION_UUID
            );

            OhqAppDetector.getInstance(context).addDetection(
                bleDevice.getAddress(),
                OhqAppDetector.DetectionType.BROADCAST_ACL_CONNECTED
            );

            // The telephony receiver is registered on the context, while the notification receiver
            // uses the in-process LocalBroadcastManager.
            context.registerReceiver(telephonyReceiver, callIntentFilter);
            LocalBroadcastManager.getInstance(context).registerReceiver(notificationReceiver, notificationIntentFilter);

            // Resetting to code 0 means a connection that ends without setCancelReason reports the
            // default result.
            cancelReason = CommandResultFactory.create(0);

            statistics = new DeviceStatistics();
            initStatistics();
        }// execute
    };


    private Action unregisterReceivers = new Action()
    {
        @Override
        public final void execute(Object... args)
        {
            // Receivers are removed first, so no alert is sent while the report is built.
            unregisterNotificationReceivers();

            // Find entry for address or create it
            OhqAppDetector tracker = OhqAppDetector.getInstance(context);
            String address = bleDevice.getAddress();

            // Makes sure a stored entry exists for the address before getDeviceInfo is read below.
            if (address != null && !tracker.prefs.contains(address))
            {
                tracker.saveDeviceInfo(new OhqAppDetector.DeviceInfo(address));
            }

            // Attach the statistics to the cancel reason.
            OhqAppDetector.DeviceInfo flags = OhqAppDetector.getInstance(context).getDeviceInfo(bleDevice.getAddress());

            // The statistics are attached only when there is both a cancel reason and a stored
            // entry for the address.
            if (cancelReason != null && flags != null)
            {
                OhqLog.info(logTag, "finalize", "broadcast detected : (actionUuid:", flags.actionUuidCount,
                    ", aclConnected:", flags.aclConnectedCount);
                statistics.connectionCounts.aclConnected = flags.aclConnectedCount;
                statistics.connectionCounts.actionUuid = flags.actionUuidCount;

                FlagNode reason = cancelReason;

                DeviceStatistics stat = statistics;

                RequestParams params = new RequestParams();

                Bundle bundle = new Bundle();

                // The per-device parameters are added first and the manager-wide bundle second, so
                // a key in both is reported with the manager-wide value.
                if (stat.parameters != null)
                {
                    bundle.putAll(stat.parameters);
                }

                if (stat.defaultBundle != null)
                {
                    bundle.putAll(stat.defaultBundle);
                }

                if (bundle.size() > 0)
                {
                    // Each bundle entry becomes a key and value item in the param array of the
                    // report.
                    ArrayList<?> nodes = ByteUtil.bundleToItems(bundle, "key", "value");
                    params.putParamsArray(Arrays.asList(nodes.toArray()).toArray(new RequestParams[nodes.size()]), "param");
                }

                // The report holds the version, peripheral broadcast counts, WL command counts and
                // the interference count, attached to the cancel reason under ohq.
                params.putLong(stat.version, "version");

                DeviceStatistics.ConnectionCounts cc = stat.connectionCounts;

                RequestParams connParams = new RequestParams();

                connParams.putLong(cc.aclConnected, "cntAclConnected");
                connParams.putLong(cc.actionUuid, "cntActionUuid");

                params.putParams(connParams, "peripheral");

                DeviceStatistics.CommandCounts cm = stat.commandCounts;

                RequestParams wlCommandParams = new RequestParams();

                wlCommandParams.putLong(cm.requestCount, "requestCnt");
                wlCommandParams.putLong(cm.responseCount, "responseCnt");
                wlCommandParams.putLong(cm.timeoutCount, "timeoutCnt");
                wlCommandParams.putLong(cm.rspLossCount, "rspLossCnt");
                wlCommandParams.putLong(cm.mtu, "mtu");

                params.putParams(wlCommandParams, "wlCommand");

                params.putLong(stat.interferenceCount, "interferenceCnt");

                reason.attach(params, "ohq");
            }

            // clear all flags
            OhqAppDetector tracker2 = OhqAppDetector.getInstance(context);

            // The counters are zeroed and saved, so the next connection counts broadcasts from
            // zero.
            String address2 = bleDevice.getAddress();

            OhqAppDetector.DeviceInfo entry = tracker2.getDeviceInfo(address2);

            if (entry != null)
            {
                entry.actionUuidCount = 0;
                entry.aclConnectedCount = 0;
                tracker2.saveDeviceInfo(entry);
            }

            // Removes exactly the two detections that registerReceivers added at connect.
            OhqAppDetector.getInstance(context).removeDetection(bleDevice.getAddress(), OhqAppDetector.DetectionType.BROADCAST_ACTION_UUID);
            OhqAppDetector.getInstance(context).removeDetection(bleDevice.getAddress(), OhqAppDetector.DetectionType.BROADCAST_ACL_CONNECTED);

            // initialize parameters
            parameters = BundleUtil.deepCopy(defaultParameters);
        }// execute
    };


    // Connects to the device.
    private Action onConnectFailed = new Action()
    {
        @Override
        public final void execute(Object... args)
        {
            // Runs on entering WAIT_BLE_CONNECTED with the CMD_CONNECT payload; a payload of
            // another shape leaves the state without starting a connection.
            if (!StateMachine.checkEventArgs(
                new Class<?>[]{Integer.class, byte[].class, Integer.class, Integer.class},
                args))
            {
                return;
            }

            // Connection type.
            int connectionType = (Integer) args[0];

            // deviceKey and encryptionMode are set here, before any condition reads them during
            // setup.
            deviceKey = (byte[]) args[1];

            encryptionMode = (Integer) args[2];

            // Timeout.
            int timeout = (Integer) args[3];

            // In encryption mode 1, SYS_COM and the four in characteristics are registered with
            // their notification descriptor and the four out characteristics with none, before
            // connecting.
            if (encryptionMode == 1)
            {
                bleDevice.registerAttribute(DefaultUuids.SERVICE_OHQ, CharacteristicUuids.SYS_COM,
                    DescriptorUuids.NOTIFICATION_VALUE);
                bleDevice.registerAttribute(DefaultUuids.SERVICE_OHQ, CharacteristicUuids.COM_IN_1,
                    DescriptorUuids.NOTIFICATION_VALUE);
                bleDevice.registerAttribute(DefaultUuids.SERVICE_OHQ, CharacteristicUuids.COM_IN_2,
                    DescriptorUuids.NOTIFICATION_VALUE);
                bleDevice.registerAttribute(DefaultUuids.SERVICE_OHQ, CharacteristicUuids.COM_IN_3,
                    DescriptorUuids.NOTIFICATION_VALUE);
                bleDevice.registerAttribute(DefaultUuids.SERVICE_OHQ, CharacteristicUuids.COM_IN_4,
                    DescriptorUuids.NOTIFICATION_VALUE);
                bleDevice.registerAttribute(DefaultUuids.SERVICE_OHQ, CharacteristicUuids.COM_OUT_1,
                    null);
                bleDevice.registerAttribute(DefaultUuids.SERVICE_OHQ, CharacteristicUuids.COM_OUT_2,
                    null);
                bleDevice.registerAttribute(DefaultUuids.SERVICE_OHQ, CharacteristicUuids.COM_OUT_3,
                    null);
                bleDevice.registerAttribute(DefaultUuids.SERVICE_OHQ, CharacteristicUuids.COM_OUT_4,
                    null);
            }

            // Reads the flag without a default; a missing key reads as false.
            if (parameters.getBoolean("ohqUseCheckFlag"))
            {
                Bundle ohqParams = new Bundle();
                ohqParams.putBoolean("bleForcedRemovebondForDisconnectTimeout", false);

                bleDevice.applyParameters(ohqParams);
            }

            // Only an immediate failure is handled here; the later outcome arrives through
            // onConnectionStateChanged.
            FlagNode result = bleDevice.connect(connectionType, timeout);

            if (!result.isEmpty())
            {
                // Posted rather than sent, because this action runs inside the machine while it is
                // handling the current event.
                postEventWithLog("EVT_CONNECT_FAILED", result);
            }
        }// execute
    };


    private Action cancelConnect = new Action()
    {
        @Override
        public final void execute(Object... args)
        {
            // The caller's result is reported to the communicator; a payload of another shape is
            // ignored.
            if (!StateMachine.checkEventArgs(new Class<?>[]
                {FlagNode.class}, args))
            {
                return;
            }

            FlagNode result = (FlagNode) args[0];

            bleDevice.reportResult(result);
        }// execute
    };


    private Action recordAppCheck = new Action()
    {
        @Override
        public final void execute(Object... args)
        {
            // Any notification on a COM_IN characteristic during SETTING_WL counts as interference
            // and cancels the connection with code 25.
            statistics.interferenceCount += 1L;

            // cancel connect
            FlagNode result = CommandResultFactory.create(25);

            bleDevice.reportResult(result);
        }
    };


    private Action handleAppCheckResponse = new Action()
    {
        @Override
        public final void execute(Object... args)
        {
            // Counted as interference even when the notification is a use-check command that is
            // then ignored.
            statistics.interferenceCount += 1L;

            CharacteristicInfo bleCharacteristic = (CharacteristicInfo) args[0];

            byte[] value = (byte[]) args[1];

            // A use-check command on COM_IN_1 does not cancel; any other notification that reached
            // this action ends the connection with code 25.
            if (bleCharacteristic.getUuid().compareToIgnoreCase(CharacteristicUuids.COM_IN_1.toString()) == 0
                && true == OhqCommand.isUseCheckCommand(value))
            {
                return;
            }

            // If other result arrived, cancel connect
            FlagNode result = CommandResultFactory.create(25);

            bleDevice.reportResult(result);
        }
    };


    private Action enableBlockCom1 = new Action()
    {
        @Override
        public final void execute(Object... args)
        {
            // Turns on COM_IN_1 notifications; an empty result means the request was accepted and
            // completion comes later as EVT_ON_SET_NOTIFICATION, while a non-empty one is reported
            // to the communicator.
            FlagNode result =
                bleDevice.setNotification(
                    DefaultUuids.SERVICE_OHQ,
                    CharacteristicUuids.COM_IN_1, true
                );

            if (!result.isEmpty())
            {
                bleDevice.reportResult(result);
            }
        }// execute
    };


    private Action enableBlockCom2 = new Action()
    {
        @Override
        public final void execute(Object... args)
        {
            // Same pattern for COM_IN_2: report only an immediate failure and let the result event
            // advance the chain.
            FlagNode result =
                bleDevice.setNotification(
                    DefaultUuids.SERVICE_OHQ,
                    CharacteristicUuids.COM_IN_2, true
                );

            if (!result.isEmpty())
            {
                bleDevice.reportResult(result);
            }
        }// execute
    };


    private Action enableBlockCom3 = new Action()
    {
        @Override
        public final void execute(Object... args)
        {
            // Same pattern for COM_IN_3.
            FlagNode result =
                bleDevice.setNotification(
                    DefaultUuids.SERVICE_OHQ,
                    CharacteristicUuids.COM_IN_3, true
                );

            if (!result.isEmpty())
            {
                bleDevice.reportResult(result);
            }
        }// execute
    };


    private Action enableBlockCom4 = new Action()
    {
        @Override
        public final void execute(Object... args)
        {
            // Same pattern for COM_IN_4, the last toggle before the use-check branch.
            FlagNode result =
                bleDevice.setNotification(
                    DefaultUuids.SERVICE_OHQ,
                    CharacteristicUuids.COM_IN_4, true
                );

            if (!result.isEmpty())
            {
                bleDevice.reportResult(result);
            }
        }// execute
    };


    private Action enableSystemCom = new Action()
    {
        @Override
        public final void execute(Object... args)
        {
            // Same pattern for SYS_COM, enabled so that the user confirmation answers can arrive.
            FlagNode result =
                bleDevice.setNotification(
                    DefaultUuids.SERVICE_OHQ,
                    CharacteristicUuids.SYS_COM, true
                );

            if (!result.isEmpty())
            {
                bleDevice.reportResult(result);
            }
        }// execute
    };


    private Action disableSystemCom = new Action()
    {
        @Override
        public final void execute(Object... args)
        {
            // Turns SYS_COM notifications off after the user is confirmed; the result event leads
            // to enabling COM_IN_2.
            FlagNode result =
                bleDevice.setNotification(
                    DefaultUuids.SERVICE_OHQ,
                    CharacteristicUuids.SYS_COM, false
                );

            if (!result.isEmpty())
            {
                bleDevice.reportResult(result);
            }
        }// execute
    };


    /** change alias. (Set device name) */
    private Action readDeviceName = new Action()
    {
        @Override
        public final void execute(Object... args)
        {
            // Uses the value cached on the characteristic, which waitForCharacteristic has
            // requested in this state.
            CharacteristicInfo bleCharacteristic = bleDevice.findCharacteristic(
                DefaultUuids.SERVICE_DEVICE_NAME,
                CharacteristicUuids.DEVICE_NAME);

            if (null == bleCharacteristic)
            {
                OhqLog.warn(logTag, "changeAliasName", "characteristic is null");

                return;
            }

            byte[] value = bleCharacteristic.getValue();

            if (null == value || 0 == value.length)
            {
                OhqLog.warn(logTag, "changeAliasName", "characteristic value is null or empty");

                return;
            }

            String oldName = bleDevice.getAlias();

            // The alias is replaced only when none is set or it still equals the default name, so
            // a name the user has set is kept.
            if (oldName != null && !oldName.equalsIgnoreCase(bleDevice.defaultName))
            {
                OhqLog.info(logTag, "changeAliasName", "alias is already changed");
                return;
            }

            try
            {
                // Decoded as UTF-8; if that charset is unsupported, the platform default charset
                // is used instead.
                bleDevice.setAlias(new String(value, "UTF-8"));
            }
            catch (UnsupportedEncodingException ex)
            {
                OhqLog.error(logTag, "changeAliasName", ex.getMessage());

                bleDevice.setAlias(new String(value));
            }

            OhqLog.info(logTag, "changeAliasName", "changed alias ");
        }// execute
    };


    private DoAction waitForCharacteristic = new DoAction()
    {
        @Override
        public final void doAction(DoAction.Stopper waiter, Object arg)
        {
            // A read is requested only when the characteristic exists and has no cached value; the
            // stopper then waits up to 3000 before the DoAction returns.
            CharacteristicInfo readCharacteristic = bleDevice.findCharacteristic(
                DefaultUuids.SERVICE_DEVICE_NAME,
                CharacteristicUuids.DEVICE_NAME);

            if (null == readCharacteristic)
            {
                return;
            }
            else if (null != readCharacteristic.getValue())
            {
                return;
            }

            // Read characteristic value.
            bleDevice.readCharacteristic(
                DefaultUuids.SERVICE_DEVICE_NAME,
                CharacteristicUuids.DEVICE_NAME);

            waiter.waitStop(3000L);
        }// doAction
    };


    private DoAction switchSysToBlockCom4 = new DoAction()
    {
        @Override
        public final void doAction(DoAction.Stopper w, Object arg)
        {
            // On SDK 18 and lower, SYS_COM notifications are turned off first, so only one of the
            // two channels stays enabled there.
            if (Build.VERSION.SDK_INT <= 18)
            {
                bleDevice.setNotification(
                    DefaultUuids.SERVICE_OHQ,
                    CharacteristicUuids.SYS_COM, false
                );
            }

            // Starting from a non-empty result makes the loop request at least once.
            FlagNode result = BleResults.create(3);

            // Retry until the notification request is accepted.
            while (!w.isStopped() && !result.isEmpty())
            {
                // Repeats the request every 50 until the communicator accepts it or the stopper
                // ends when the state is left.
                result = bleDevice.setNotification(
                    DefaultUuids.SERVICE_OHQ,
                    CharacteristicUuids.COM_IN_4, true
                );

                w.waitStop(50L);
            }
        }// doAction
    };


    private DoAction switchBlockCom4ToSys = new DoAction()
    {
        @Override
        public final void doAction(DoAction.Stopper w, Object arg)
        {
            // Mirror of switchSysToBlockCom4: on SDK 18 and lower, COM_IN_4 is turned off before
            // SYS_COM is turned on.
            if (Build.VERSION.SDK_INT <= 18)
            {
                bleDevice.setNotification(
                    DefaultUuids.SERVICE_OHQ,
                    CharacteristicUuids.COM_IN_4, false
                );
            }

            FlagNode result = BleResults.create(3);

            // Retry until the notification request is accepted.
            while (!w.isStopped() && !result.isEmpty())
            {
                result = bleDevice.setNotification(
                    DefaultUuids.SERVICE_OHQ,
                    CharacteristicUuids.SYS_COM, true
                );

                w.waitStop(50L);
            }
        }// doAction
    };


    private Action confirmWlUser = new Action()
    {
        @Override
        public final void execute(Object... args)
        {
            // Runs on entering CONFIRM_WL_USER and on every matching encryption answer, so each
            // step of region r2 starts counting from zero.
            resetRetryCount();
        }
    };


    private DoAction confirmingEncryption = new DoAction()
    {
        @Override
        public final void doAction(DoAction.Stopper w, Object arg)
        {
            // Each timed re-entry writes once more until the limit; with the default 3, the fourth
            // entry reports code 20 to the communicator instead.
            if (retryCount < parameters.getInt("bleSystemCommunicationRetryCount"))
            {
                FlagNode result = bleDevice.writeCharacteristic(
                    DefaultUuids.SERVICE_OHQ,
                    CharacteristicUuids.SYS_COM,
                    new byte[]{2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                    1
                );

                ++retryCount;

                if (!result.isEmpty())
                {
                    bleDevice.reportResult(result);
                }// if
            }
            else
            {
                bleDevice.reportResult(BleResults.create(20));
            }// if . else
        }// doAction
    };


    private DoAction registerUser = new DoAction()
    {
        @Override
        public final void doAction(DoAction.Stopper w, Object arg)
        {
            if (retryCount < parameters.getInt("bleSystemCommunicationRetryCount"))
            {
                // 17 bytes: the command byte, then the device key from byte 1; longer keys would
                // overflow the array copy.
                byte[] value = new byte[17];

                // User registration command.
                value[0] = 0;

                System.arraycopy(deviceKey, 0, value, 1, deviceKey.length);

                // Delay before the first request.
                if (retryCount == 0)
                {
                    // The delay happens only before the first attempt; if the state is left during
                    // it, nothing is written and retryCount is not raised.
                    w.waitStop(parameters.getInt("ohqUserRegistrationDelayTime", 50));

                    if (w.isStopped())
                    {
                        return;
                    }
                }

                FlagNode result =
                    bleDevice.writeCharacteristic(
                        DefaultUuids.SERVICE_OHQ,
                        CharacteristicUuids.SYS_COM,
                        value,
                        1);

                // Counted even when the write fails at once, so an immediate failure also uses up
                // one attempt.
                ++retryCount;

                // write failed, return error
                if (!result.isEmpty())
                {
                    bleDevice.reportResult(result);
                }// if
            }
            else
            {
                bleDevice.reportResult(BleResults.create(20));
            }// if . else
        }// doAction
    };


    private Action onRegisterFailed = new Action()
    {
        @Override
        public final void execute(Object... args)
        {
            if (!StateMachine.checkEventArgs(new Class<?>[]
                {CharacteristicInfo.class, byte[].class, FlagNode.class}, args))
            {
                // An answer of the wrong shape is reported as code 11.
                bleDevice.reportResult(CommandResultFactory.create(11));
                return;
            }

            byte[] value = (byte[]) args[1];

            FlagNode result = (FlagNode) args[2];

            if (result != null && value != null)
            {
                if (!result.isEmpty())
                {
                    // A transport error in the answer is reported as is, before the status byte is
                    // looked at.
                    bleDevice.reportResult(result);
                }
                else
                {
                    int code;
                    // value[1] is the status byte, so the answer must be at least two bytes long;
                    // statuses 1, 2 and 4 map to codes 9, 10 and 13, and any other to 15.
                    switch (value[1])
                    {
                        case 1:
                            OhqLog.warn(logTag, "cancelByRegisterFailed", "Failure By Com mode");
                            code = 9;
                            break;

                        case 2:
                            OhqLog.warn(logTag, "cancelByRegisterFailed", "Failure By HardWare");
                            code = 10;
                            break;

                        case 4:
                            OhqLog.warn(logTag, "cancelByRegisterFailed", "Failure By Encryption Unfinished");
                            code = 13;
                            break;

                        default:
                            OhqLog.error(logTag, "cancelByRegisterFailed", "Failure By Other : ",
                                ByteUtil.toHex(value));
                            code = 15;
                            break;
                    }// switch

                    // The mapped code is reported through BleResults, unlike the argument error
                    // above, which uses CommandResultFactory.
                    bleDevice.reportResult(BleResults.create(code));
                }
            }
            else
            {
                bleDevice.reportResult(CommandResultFactory.create(11));
            }
        }// execute
    };


    private DoAction authenticateUser = new DoAction()
    {
        @Override
        public final void doAction(DoAction.Stopper w, Object arg)
        {
            // Same retry scheme as registerUser; with the default 3, the fourth timed run reports
            // code 20.
            if (retryCount < parameters.getInt("bleSystemCommunicationRetryCount"))
            {
                byte[] value = new byte[17];

                // User authentication command.
                value[0] = 1;

                System.arraycopy(deviceKey, 0, value, 1, deviceKey.length);

                // Delay before the first request.
                if (retryCount == 0)
                {
                    w.waitStop(parameters.getInt("ohqUserAuthenticationDelayTime", 50));

                    if (w.isStopped())
                    {
                        return;
                    }
                }

                FlagNode result =
                    bleDevice.writeCharacteristic(
                        DefaultUuids.SERVICE_OHQ,
                        CharacteristicUuids.SYS_COM,
                        value,
                        1
                    );

                // Counted even when the write fails at once.
                ++retryCount;

                // write failed, return error
                if (!result.isEmpty())
                {
                    bleDevice.reportResult(result);
                }// if
            }
            else
            {
                bleDevice.reportResult(BleResults.create(20));
            }// if . else
        }// doAction
    };


    private Action onAuthenticateFailed = new Action()
    {
        @Override
        public final void execute(Object... args)
        {
            if (!StateMachine.checkEventArgs(new Class<?>[]
                {CharacteristicInfo.class, byte[].class, FlagNode.class}, args))
            {
                bleDevice.reportResult(CommandResultFactory.create(11));
                return;
            }

            byte[] value = (byte[]) args[1];

            FlagNode result = (FlagNode) args[2];

            if (result != null && value != null)
            {
                if (!result.isEmpty())
                {
                    bleDevice.reportResult(result);
                }
                else
                {
                    int code;
                    // Same mapping as registration except status 1, which maps to code 8 instead
                    // of 9.
                    switch (value[1])
                    {
                        case 1:
                            OhqLog.error(logTag, "cancelByAuthenticateFailed", "Failure By Registration");
                            code = 8;
                            break;

                        case 2:
                            OhqLog.error(logTag, "cancelByAuthenticateFailed", "Failure By HardWare");
                            code = 10;
                            break;

                        case 4:
                            OhqLog.error(logTag, "cancelByAuthenticateFailed", "Failure By Encryption Unfinished");
                            code = 13;
                            break;

                        default:
                            OhqLog.error(logTag, "cancelByAuthenticateFailed",
                                "Failure By Other : " + ByteUtil.toHex(value));
                            code = 15;
                            break;
                    }// switch

                    bleDevice.reportResult(BleResults.create(code));
                }
            }
            else
            {
                bleDevice.reportResult(CommandResultFactory.create(11));
            }
        }// execute
    };


    private Action cancelSettingWl = new Action()
    {
        @Override
        public final void execute(Object... args)
        {
            // Runs when the timed transition on SETTING_WL expires, after
            // bleCommunicationPreparationTimeOut seconds.
            bleDevice.reportResult(BleResults.create(19));
        }// execute
    };


    private Action countCommandTimeout = new Action()
    {
        @Override
        public final void execute(Object... args)
        {
            // Counted on every WL send timeout, including those that lead to a resend.
            statistics.commandCounts.timeoutCount += 1L;
        }// execute
    };


    private Action readDescriptorAction = new Action()
    {
        @Override
        public final void execute(Object... args)
        {
            // A descriptor of the wrong shape is ignored; the callback is posted only when the
            // read fails at once, since a successful read later arrives as
            // EVT_ON_DESCRIPTOR_CHANGED and is reported through descriptorChangedAction.
            if (!StateMachine.checkEventArgs(new Class<?>[]
                {DescriptorInfo.class}, args))
            {
                return;
            }

            final DescriptorInfo descriptor = (DescriptorInfo) args[0];

            final FlagNode result = bleDevice.readDescriptor(descriptor);

            if (!result.isEmpty())
            {
                handler.post(new Runnable()
                {
                    @Override
                    public final void run()
                    {
                        if (commandCallback != null)
                        {
                            commandCallback.onRead(descriptor, result);
                        }// if
                    }// run
                });
            }// if
        }// execute
    };


    private Action descriptorChangedAction = new Action()
    {
        @Override
        public final void execute(Object... args)
        {
            if (!StateMachine.checkEventArgs(new Class<?>[]
                {DescriptorInfo.class, byte[].class, FlagNode.class}, args))
            {
                return;
            }

            final DescriptorInfo descriptor = (DescriptorInfo) args[0];

            // The value argument is not passed on; the listener receives the descriptor and the
            // result.
            final FlagNode result = (FlagNode) args[2];

            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    if (commandCallback != null)
                    {
                        commandCallback.onRead(descriptor, result);
                    }// if
                }// run
            });
        }// execute
    };


    private Action writeDescriptorAction = new Action()
    {
        @Override
        public final void execute(Object... args)
        {
            if (!StateMachine.checkEventArgs(new Class<?>[]
                {DescriptorInfo.class, byte[].class}, args))
            {
                return;
            }

            final DescriptorInfo descriptor = (DescriptorInfo) args[0];

            byte[] value = (byte[]) args[1];

            // Only an immediate failure is reported here; the outcome of an accepted write comes
            // through writeDescriptorResultAction.
            final FlagNode result = bleDevice.writeDescriptor(descriptor, value);

            if (!result.isEmpty())
            {
                handler.post(new Runnable()
                {
                    @Override
                    public final void run()
                    {
                        if (commandCallback != null)
                        {
                            commandCallback.onWrite(descriptor, result);
                        }// if
                    }// run
                });
            }
        }// execute
    };


    private Action writeDescriptorResultAction = new Action()
    {
        @Override
        public final void execute(Object... args)
        {
            if (!StateMachine.checkEventArgs(new Class<?>[]
                {DescriptorInfo.class, FlagNode.class}, args))
            {
                return;
            }

            final DescriptorInfo descriptor = (DescriptorInfo) args[0];

            final FlagNode result = (FlagNode) args[1];

            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    if (commandCallback != null)
                    {
                        commandCallback.onWrite(descriptor, result);
                    }// if
                }// run
            });
        }// execute
    };


    private Action readCharacteristicAction = new Action()
    {
        @Override
        public final void execute(Object... args)
        {
            if (!StateMachine.checkEventArgs(new Class<?>[]
                {CharacteristicInfo.class}, args))
            {
                return;
            }

            final CharacteristicInfo characteristic = (CharacteristicInfo) args[0];

            // An immediate failure is reported through onConnect, the same method that
            // characteristicChangedAction uses for the later value.
            final FlagNode result = bleDevice.readCharacteristic(characteristic);

            if (!result.isEmpty())
            {
                handler.post(new Runnable()
                {
                    @Override
                    public final void run()
                    {
                        if (commandCallback != null)
                        {
                            commandCallback.onConnect(characteristic, result);
                        }// if
                    }// run
                });
            }
        }// execute
    };


    private Action characteristicChangedAction = new Action()
    {
        @Override
        public final void execute(Object... args)
        {
            if (!StateMachine.checkEventArgs(new Class<?>[]
                {CharacteristicInfo.class, byte[].class, FlagNode.class}, args))
            {
                return;
            }

            final CharacteristicInfo characteristic = (CharacteristicInfo) args[0];

            // Posted for every notification in STP_MODE and, without encryption, in
            // GET_DEVICE_DETAILS; the value is not passed to the listener.
            final FlagNode result = (FlagNode) args[2];

            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    if (commandCallback != null)
                    {
                        commandCallback.onConnect(characteristic, result);
                    }// if
                }// run
            });
        }// execute
    };


    private Action writeCharacteristicAction = new Action()
    {
        @Override
        public final void execute(Object... args)
        {
            if (!StateMachine.checkEventArgs(new Class<?>[]
                {CharacteristicInfo.class, byte[].class, Integer.class}, args))
            {
                return;
            }

            final CharacteristicInfo characteristic = (CharacteristicInfo) args[0];

            byte[] value = (byte[]) args[1];

            int writeType = (Integer) args[2];

            // The write type from the request is passed through; only an immediate failure is
            // reported, through onDisconnect.
            final FlagNode result = bleDevice.writeCharacteristic(characteristic, value, writeType);

            if (!result.isEmpty())
            {
                handler.post(new Runnable()
                {
                    @Override
                    public final void run()
                    {
                        if (commandCallback != null)
                        {
                            commandCallback.onDisconnect(characteristic, result);
                        }// if
                    }// run
                });
            }
        }// execute
    };


    private Action writeCharacteristicResultAction = new Action()
    {
        @Override
        public final void execute(Object... args)
        {
            if (!StateMachine.checkEventArgs(new Class<?>[]
                {CharacteristicInfo.class, FlagNode.class}, args))
            {
                return;
            }

            final CharacteristicInfo characteristic = (CharacteristicInfo) args[0];

            // The outcome of an accepted write is reported through the same onDisconnect method as
            // an immediate failure.
            final FlagNode result = (FlagNode) args[1];

            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    if (commandCallback != null)
                    {
                        commandCallback.onDisconnect(characteristic, result);
                    }// if
                }// run
            });
        }// execute
    };


    private Action setNotificationAction = new Action()
    {
        @Override
        public final void execute(Object... args)
        {
            if (!StateMachine.checkEventArgs(new Class<?>[]
                {CharacteristicInfo.class, Boolean.class}, args))
            {
                return;
            }

            final CharacteristicInfo characteristic = (CharacteristicInfo) args[0];

            Boolean enable = (Boolean) args[1];

            // Only an immediate failure is reported; an accepted request completes through
            // connectResultAction.
            final FlagNode result = bleDevice.setNotification(characteristic, enable.booleanValue());

            if (!result.isEmpty())
            {
                handler.post(new Runnable()
                {
                    @Override
                    public final void run()
                    {
                        if (commandCallback != null)
                        {
                            commandCallback.onNotify(characteristic, result);
                        }// if
                    }// run
                });
            }
        }// execute
    };


    private Action connectResultAction = new Action()
    {
        @Override
        public final void execute(Object... args)
        {
            if (!StateMachine.checkEventArgs(new Class<?>[]
                {CharacteristicInfo.class, FlagNode.class}, args))
            {
                return;
            }

            final CharacteristicInfo characteristic = (CharacteristicInfo) args[0];

            // Reports the later result of an accepted notification request through onNotify.
            final FlagNode result = (FlagNode) args[1];

            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    if (commandCallback != null)
                    {
                        commandCallback.onNotify(characteristic, result);
                    }// if
                }// run
            });
        }// execute
    };


    private Action resetWlState = new Action()
    {
        @Override
        public final void execute(Object... args)
        {
            // Clearing both commands here is why every callback that posts them first copies the
            // reference into a final.
            wlCommand = null;

            sysCommand = null;

            resetWlRetryCount();

            resetRetryCount();

            comOutBlocks.clear();

            comInBlocks.clear();

            // Returning to WAIT_WL_COMMAND zeroes both retry counters and both block maps, so the
            // next command starts clean.
            commandStatus = 0;
        }// execute
    };


    private Action receiveWlCommand = new Action()
    {
        @Override
        public final void execute(Object... args)
        {
            if (!StateMachine.checkEventArgs(new Class<?>[]
                {OhqCommand.class}, args))
            {
                return;
            }

            // A null command is accepted by the argument check but sends nothing, leaving the
            // block map empty.
            wlCommand = (OhqCommand) args[0];

            if (null == wlCommand)
            {
                return;
            }// if

            // Split the command into blocks of 16 bytes.
            byte[] data = wlCommand.getRequest();

            // The first request byte is the total length; for example 40 gives blocks of 16, 16
            // and 8 bytes stored under COM_OUT_1 to COM_OUT_3.
            int dataLen = data[0];

            int index = 0;

            while (dataLen != 0)
            {
                int length = 16;
                if (dataLen < 16)
                {
                    length = dataLen;
                }

                byte[] block = new byte[length];

                // Block i starts at byte i times 16 of the request, so the request must hold at
                // least as many bytes as its length byte states.
                System.arraycopy(data, index * 16, block, 0, length);

                dataLen -= length;

                // Only four out characteristics exist, so the length byte must not exceed 64.
                comOutBlocks.put(comOutUuids[index], block);

                index++;
            }

            // Counted once per command, not per resend.
            statistics.commandCounts.requestCount += 1L;
        }// execute
    };


    private Action sendingWlCommand = new Action()
    {
        @Override
        public final void execute(Object... args)
        {
            // Each attempt starts again from block 0 and counts one more attempt; the first entry
            // sets wlRetryCount to 1.
            resetSendPosition();
            wlRetryCount++;
            commandStatus = 1;
        }// execute
    };


    private Action writeComOut = new Action()
    {
        @Override
        public final void execute(Object... args)
        {
            // Both UUID arrays hold four entries, so this stops after the fourth block.
            if (sendPosition >= comInUuids.length)
            {
                commandStatus = 2;
                return;
            }// if

            // A missing block ends writing; with three blocks, the fourth entry finds nothing and
            // sets commandStatus to 2.
            byte[] sendData = comOutBlocks.get(comOutUuids[sendPosition]);

            if (null == sendData)
            {
                commandStatus = 2;
                return;
            }

            // The last block is written with response, the others without.
            if (sendPosition == comOutBlocks.size() - 1)
            {
                // With three blocks, positions 0 and 1 use write type 2 and position 2 uses write
                // type 1.
                bleDevice.writeCharacteristic(DefaultUuids.SERVICE_OHQ,
                    comOutUuids[sendPosition], sendData, 1);
            }// if
            else
            {
                bleDevice.writeCharacteristic(DefaultUuids.SERVICE_OHQ,
                    comOutUuids[sendPosition], sendData, 2);
            }// if . else

            // Raised after each write, so allWlSent holds once sendPosition equals the number of
            // blocks.
            ++sendPosition;
        }// execute
    };


    private Action waitWlReceiving = new Action()
    {
        @Override
        public final void execute(Object... args)
        {
            // COM_IN_1 is read on entry, since its block carries the length and its notification
            // ends collection.
            bleDevice.readCharacteristic(DefaultUuids.SERVICE_OHQ,
                CharacteristicUuids.COM_IN_1);
        }
    };


    private Action readMissComIn = new Action()
    {
        @Override
        public final void execute(Object... args)
        {
            // Counted once per entry, so each re-read of a single block adds one loss.
            statistics.commandCounts.rspLossCount += 1L;

            for (int i = 0; i < comInUuids.length; i++)
            {
                // Read the first block not received yet.
                if (comInBlocks.get(comInUuids[i]) == null)
                {
                    OhqLog.warn(logTag, "readMissComIn", "re-read miss blockComIn[", i, "]");

                    bleDevice.readCharacteristic(DefaultUuids.SERVICE_OHQ, comInUuids[i]);
                    // Only the first missing block is requested; its answer leads back through
                    // BRANCH_READ_COMPLETED, so missing blocks are read one by one in index order.
                    break;
                }// if
            }// for i
        }// execute
    };


    private Action storeBlock = new Action()
    {
        @Override
        public final void execute(Object... args)
        {
            if (!StateMachine.checkEventArgs(new Class<?>[]
                {CharacteristicInfo.class, byte[].class, FlagNode.class}, args))
            {
                return;
            }// if

            CharacteristicInfo bleCharacteristic = (CharacteristicInfo) args[0];

            byte[] value = (byte[]) args[1];

            // Set even when the arguments are null, so it shows that a notification arrived, not
            // that it was stored.
            commandStatus = 3;

            if (bleCharacteristic != null && value != null)
            {
                // Keyed by the characteristic UUID, so isWlBlocksReady and callbackWlResponse find
                // each block by its position in comInUuids.
                comInBlocks.put(bleCharacteristic.getCharacteristic().getUuid(), value);
            }
            else
            {
                OhqLog.warn(logTag, "storeBlock", "read miss");
            }// if . else
        }// execute
    };


    private Action callbackWlResponse = new Action()
    {
        @Override
        public final void execute(Object... args)
        {
            statistics.commandCounts.responseCount += 1L;

            // A 64-byte buffer takes up to four 16-byte blocks; copying stops at the first missing
            // block.
            byte[] bytes = new byte[comInUuids.length * 16];
            int dstPos = 0;
            for (int i = 0; i < comInUuids.length; i++)
            {
                byte[] comValue = comInBlocks.get(comInUuids[i]);
                if (comValue == null)
                {
                    break;
                }

                // Capping the copy keeps an oversized block from writing past the buffer.
                int copyLength = Math.min(comValue.length, bytes.length - dstPos);
                System.arraycopy(comValue, 0, bytes, dstPos, copyLength);
                dstPos += copyLength;
            }

            // The first byte holds the response length.
            int length = Math.min(ByteUtil.byteToInt(bytes[0]), bytes.length);
            // For example, a length byte of 20 copies 16 bytes from block 0 and 4 from block 1; a
            // length above 64 is capped at 64.
            byte[] wlResponse = new byte[length];
            System.arraycopy(bytes, 0, wlResponse, 0, length);

            FlagNode result = CommandResultFactory.create(0);

            // A bad BCC gives code 2, a response the command rejects gives 26, and otherwise the
            // result is 0.
            if (!OhqCommand.verifyBcc(wlResponse))
            {
                OhqLog.warn(logTag, "callbackWLResponse", "wlCommand bcc check error");
                result = CommandResultFactory.create(2);
            }
            else if (!wlCommand.setResponse(wlResponse))
            {
                result = CommandResultFactory.create(26);
            }// if . else

            // Captured before posting, because the completion transition re-enters WAIT_WL_COMMAND
            // and resetWlState clears wlCommand before the runnable runs.
            final OhqCommand command = wlCommand;
            final FlagNode commandResult = result;

            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    if (wlCommandCallback != null)
                    {
                        wlCommandCallback.onWlResponse(command, commandResult);
                    }// if
                }// run
            });
        }// execute
    };


    private Action callbackWlTimeout = new Action()
    {
        @Override
        public final void execute(Object... args)
        {
            OhqLog.info(logTag, "callbackWLTimeout", "WL command send timeout.");

            // Captured for the same reason as in callbackWlResponse; the timeout is reported as
            // code 9.
            final OhqCommand command = wlCommand;

            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    if (wlCommandCallback != null)
                    {
                        wlCommandCallback.onWlResponse(command, CommandResultFactory.create(9));
                    }
                }// run
            });
        }// execute
    };


    private Action callbackWlFail = new Action()
    {
        @Override
        public final void execute(Object... args)
        {
            OhqLog.info(logTag, "callbackWLFail", "WL command send fail.");

            // Read before the argument check; with arguments of the wrong shape nothing is posted.
            final OhqCommand command = wlCommand;

            if (!StateMachine.checkEventArgs(new Class<?>[]
                {CharacteristicInfo.class, FlagNode.class}, args))
            {
                return;
            }

            // The listener receives the write result as the command outcome.
            final FlagNode result = (FlagNode) args[1];

            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    if (wlCommandCallback != null)
                    {
                        wlCommandCallback.onWlResponse(command, result);
                    }// if
                }// run
            });
        }// execute
    };


    private Action sendSysCommand = new Action()
    {
        @Override
        public final void execute(Object... args)
        {
            if (!StateMachine.checkEventArgs(new Class<?>[]
                {OhqFrame.class}, args))
            {
                return;
            }

            // Only stores the frame; the send happens when SYS_COMMAND_SENDING is entered.
            sysCommand = (OhqFrame) args[0];
        }// execute
    };


    private Action sysCommandSending = new Action()
    {
        @Override
        public final void execute(Object... args)
        {
            // Raised on every entry, so the first send sets retryCount to 1 and hasMoreSysRetries
            // compares attempts made.
            ++retryCount;
        }// execute
    };


    private Action writeSysCommand = new Action()
    {
        @Override
        public final void execute(Object... args)
        {
            byte[] data = sysCommand.getData();

            // Written with write type 0 to SYS_COM; an immediate failure is reported to the
            // communicator.
            FlagNode result = bleDevice.writeCharacteristic(
                DefaultUuids.SERVICE_OHQ,
                CharacteristicUuids.SYS_COM, data, 0);

            if (!result.isEmpty())
            {
                bleDevice.reportResult(result);
            }// if
        }// execute
    };


    private Action callbackSysResponse = new Action()
    {
        @Override
        public final void execute(Object... args)
        {
            if (!StateMachine.checkEventArgs(new Class<?>[]
                {CharacteristicInfo.class, byte[].class, FlagNode.class}, args))
            {
                return;
            }// if

            byte[] response = (byte[]) args[1];

            final FlagNode result = (FlagNode) args[2];

            // The answer is stored in the frame only when the result is empty; the listener is
            // told either way.
            if (result.isEmpty())
            {
                sysCommand.buffer = response;
            }// if

            final OhqFrame command = sysCommand;

            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    if (sysCommandCallback != null)
                    {
                        sysCommandCallback.onEvent(command, result);
                    }// if
                }// run
            });
        }// execute
    };


    private Action callbackSysTimeout = new Action()
    {
        @Override
        public final void execute(Object... args)
        {
            OhqLog.info(logTag, "callbackSysTimeout", "SYS command send timeout.");

            // Captured before the return to WAIT_WL_COMMAND clears sysCommand; the timeout is
            // reported as code 9.
            final OhqFrame command = sysCommand;

            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    if (sysCommandCallback != null)
                    {
                        sysCommandCallback.onEvent(command, CommandResultFactory.create(9));
                    }
                }// run
            });
        }// execute
    };


    private Action callbackSysFail = new Action()
    {
        @Override
        public final void execute(Object... args)
        {
            OhqLog.info(logTag, "callbackSysFail", "SYS command send fail.");

            // Read before the argument check; the write result becomes the outcome given to the
            // listener.
            final OhqFrame command = sysCommand;

            if (!StateMachine.checkEventArgs(new Class<?>[]
                {CharacteristicInfo.class, FlagNode.class}, args))
            {
                return;
            }

            final FlagNode result = (FlagNode) args[1];

            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    if (sysCommandCallback != null)
                    {
                        sysCommandCallback.onEvent(command, result);
                    }// if
                }// run
            });
        }// execute
    };


    private Action getDeviceDetails = new Action()
    {
        @Override
        @SuppressWarnings("unchecked")
        public final void execute(Object... args)
        {
            if (!StateMachine.checkEventArgs(
                new Class<?>[]{CommandCallback.class, ArrayList.class}, args))
            {
                return;
            }

            // The key list is kept by reference, so the caller's list is emptied as values arrive.
            deviceDetailCallback = (CommandCallback) args[0];

            detailBundle = new Bundle();
            // Starting from an empty result lets the first read run; a later non-empty result ends
            // reading through hasNoLastResult.
            lastResult = CommandResultFactory.create(0);
            pendingDeviceInfo = (ArrayList<String>) args[1];
        }
    };


    private Action readDeviceInformation = new Action()
    {
        @Override
        public final void execute(Object... args)
        {
            // Reads one key per entry in a fixed order, so pending SYSTEM_ID and FIRMWARE_REVISION
            // give a SYSTEM_ID read first and a FIRMWARE_REVISION read on the next entry.
            if (pendingDeviceInfo.contains(DeviceInfoKeys.SYSTEM_ID))
            {
                lastResult = bleDevice.readCharacteristic(
                    DefaultUuids.SERVICE_DEVICE_INFO,
                    CharacteristicUuids.SYSTEM_ID
                );
            }
            else if (pendingDeviceInfo.contains(DeviceInfoKeys.FIRMWARE_REVISION))
            {
                lastResult = bleDevice.readCharacteristic(
                    DefaultUuids.SERVICE_DEVICE_INFO,
                    CharacteristicUuids.FIRMWARE_REVISION
                );
            }
            else if (pendingDeviceInfo.contains(DeviceInfoKeys.SOFTWARE_REVISION))
            {
                lastResult = bleDevice.readCharacteristic(
                    DefaultUuids.SERVICE_DEVICE_INFO,
                    CharacteristicUuids.SOFTWARE_REVISION
                );
            }
        }
    };


    private Action deviceDetailsCallback = new Action()
    {
        @Override
        public final void execute(Object... args)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    if (deviceDetailCallback != null)
                    {
                        CommandCallback callback = deviceDetailCallback;
                    }
                }
            });
        }
    };


    private Action setCancelReason = new Action()
    {
        @Override
        public final void execute(Object... args)
        {
            if (!StateMachine.checkEventArgs(new Class<?>[]
                {FlagNode.class}, args))
            {
                return;
            }

            // Stored here and read when the top state changes and when the disconnect report is
            // built.
            cancelReason = (FlagNode) args[0];
        }// execute
    };


    private Action storeDeviceInformation = new Action()
    {
        @Override
        public final void execute(Object... args)
        {
            if (!StateMachine.checkEventArgs(new Class<?>[]
                {CharacteristicInfo.class, byte[].class, FlagNode.class}, args))
            {
                return;
            }// if

            CharacteristicInfo bleCharacteristic = (CharacteristicInfo) args[0];

            byte[] value = (byte[]) args[1];

            if (null != bleCharacteristic && null != value)
            {
                UUID characteristic = bleCharacteristic.getCharacteristic().getUuid();

                String key = null;

                // These characteristics are read from the same service but leave key null, so they
                // are logged as ignored and removed from nothing.
                if (characteristic.equals(CharacteristicUuids.SKIP_A)
                    || characteristic.equals(CharacteristicUuids.SKIP_B)
                    || characteristic.equals(CharacteristicUuids.SKIP_C)
                    || characteristic.equals(CharacteristicUuids.SKIP_D))
                {
                    // Not stored.
                }
                else if (characteristic.equals(CharacteristicUuids.FIRMWARE_REVISION))
                {
                    // Each value is stored as a hex string, not decoded.
                    detailBundle.putString(
                        DeviceInfoKeys.FIRMWARE_REVISION,
                        ByteUtil.toHex(value));
                    key = DeviceInfoKeys.FIRMWARE_REVISION;
                }
                else if (characteristic.equals(CharacteristicUuids.SOFTWARE_REVISION))
                {
                    detailBundle.putString(
                        DeviceInfoKeys.SOFTWARE_REVISION,
                        ByteUtil.toHex(value));
                    key = DeviceInfoKeys.SOFTWARE_REVISION;
                }
                else if (characteristic.equals(CharacteristicUuids.SYSTEM_ID))
                {
                    detailBundle.putString(
                        DeviceInfoKeys.SYSTEM_ID,
                        ByteUtil.toHex(value));
                    key = DeviceInfoKeys.SYSTEM_ID;
                }

                if (null != key)
                {
                    OhqLog.info(logTag, "storeDeviceInformation", "got ", key, " : ", ByteUtil.toHex(value));
                    // Removing the key lets the self transition's next entry read the next pending
                    // value; an empty list then ends reading through hasNoPendingInfo.
                    pendingDeviceInfo.remove(key);
                }
                else
                {
                    OhqLog.warn(logTag, "storeDeviceInformation", "ignore ", characteristic);
                }
            }
        }// execute
    };


    // Sends a use check request with a random payload.
    private Action requestUseCheck = new Action()
    {
        @Override
        public final void execute(Object... args)
        {
            // A bounded random number is turned into big-endian bytes; isUseCheckResponse later
            // compares the first three of them.
            byte[] payload = ByteUtil.longToBytes(createRandom().nextInt(1048575),
                ByteUtil.Endianness.ORDER_BIG);
            byte[] request = OhqCommand.createUseCheckCommand(payload);

            bleDevice.writeCharacteristic(DefaultUuids.SERVICE_OHQ, comOutUuids[0],
                request, 1);

            // Replaced on every re-entry of USE_CHECKING, so only the answer to the latest request
            // can match.
            expectedResponse = payload;
        }
    };


    // Conditions
    private Condition isEncryptionRequired = new Condition()
    {
        @Override
        public final boolean check(Object... args)
        {
            // Read after connect has set encryptionMode from the CMD_CONNECT payload.
            return encryptionMode == 1;
        }// check
    };


    private Condition isNoEncryption = new Condition()
    {
        @Override
        public final boolean check(Object... args)
        {
            return encryptionMode != 1;
        }// check
    };


    private Condition isPairingMode = new Condition()
    {
        @Override
        public final boolean check(Object... args)
        {
            // Zero selects user registration; any other value selects authentication.
            return bleDevice.pairingMode == 0;
        }// check
    };


    private Condition isResultOk = new Condition()
    {
        @Override
        public final boolean check(Object... args)
        {
            // Decided by the first FlagNode among the arguments, wherever it sits; with none, the
            // result is false.
            if (args == null)
            {
                return false;
            }// if

            for (Object arg : args)
            {
                if (arg instanceof FlagNode)
                {
                    return ((FlagNode) arg).isEmpty();
                }// if
            }// foreach

            return false;
        }// check
    };

    // Response to the encryption confirmation (0x82).
    private Condition isUseCheckResponse1 = new Condition()
    {
        @Override
        public final boolean check(Object... args)
        {
            if (args == null)
            {
                return false;
            }// if

            // args[0] and args[1] are cast before the scan, so the event must carry the
            // characteristic and value in those positions.
            CharacteristicInfo bleCharacteristic = (CharacteristicInfo) args[0];

            byte[] value = (byte[]) args[1];

            for (Object arg : args)
            {
                if (arg instanceof FlagNode)
                {
                    // The byte is compared as a signed Java byte, and the check also requires a
                    // SYS_COM notification with a non-empty value and an empty result.
                    return true == ((FlagNode) arg).isEmpty()
                        && bleCharacteristic.getUuid().compareToIgnoreCase(CharacteristicUuids.SYS_COM.toString()) == 0
                        && value.length > 0
                        && -126 == value[0];
                }// if
            }// foreach

            return false;
        }
    };

    // Response to the user registration (0x80).
    private Condition isUseCheckResponse2 = new Condition()
    {
        @Override
        public final boolean check(Object... args)
        {
            if (args == null)
            {
                return false;
            }// if

            CharacteristicInfo bleCharacteristic = (CharacteristicInfo) args[0];

            byte[] value = (byte[]) args[1];

            for (Object arg : args)
            {
                if (arg instanceof FlagNode)
                {
                    // Same check as the encryption answer, with a different first byte.
                    return true == ((FlagNode) arg).isEmpty()
                        && bleCharacteristic.getUuid().compareToIgnoreCase(CharacteristicUuids.SYS_COM.toString()) == 0
                        && value.length > 0
                        && -128 == value[0];
                }// if
            }// foreach

            return false;
        }
    };

    // Response to the user authentication (0x81).
    private Condition isUseCheckResponse3 = new Condition()
    {
        @Override
        public final boolean check(Object... args)
        {
            if (args == null)
            {
                return false;
            }// if

            CharacteristicInfo bleCharacteristic = (CharacteristicInfo) args[0];

            byte[] value = (byte[]) args[1];

            for (Object arg : args)
            {
                if (arg instanceof FlagNode)
                {
                    // Same check again, for the authentication answer byte.
                    return true == ((FlagNode) arg).isEmpty()
                        && bleCharacteristic.getUuid().compareToIgnoreCase(CharacteristicUuids.SYS_COM.toString()) == 0
                        && value.length > 0
                        && -127 == value[0];
                }// if
            }// foreach

            return false;
        }
    };

    private Condition isUseCheckEnabled = new Condition()
    {
        @Override
        public final boolean check(Object... args)
        {
            // Read at branch time, so a change through applyParameters before setup reaches the
            // branch takes effect.
            return parameters.getBoolean("ohqUseCheckFlag", false);
        }// check
    };


    private Condition isDeviceNameMatched = new Condition()
    {
        @Override
        public final boolean check(Object... args)
        {
            if (!StateMachine.checkEventArgs(new Class<?>[]
                {CharacteristicInfo.class, byte[].class, FlagNode.class}, args))
            {
                return false;
            }

            CharacteristicInfo characteristic = (CharacteristicInfo) args[0];

            if (null == characteristic)
            {
                OhqLog.warn(logTag, "isDeviceName", "characteristic is null");

                return false;
            }

            // Compared as strings ignoring case, so any notification other than the device name
            // keeps the state waiting.
            if (!characteristic.getUuid().equalsIgnoreCase(
                CharacteristicUuids.DEVICE_NAME.toString()))
            {
                OhqLog.warn(logTag, "isDeviceName", "not match characteristic "
                    + characteristic.getUuid());

                return false;
            }
            return true;
        }// check
    };


    private Condition isEncryptionResultOk = new Condition()
    {
        @Override
        public final boolean check(Object... args)
        {
            if (!StateMachine.checkEventArgs(new Class<?>[]
                {CharacteristicInfo.class, byte[].class, FlagNode.class}, args))
            {
                return false;
            }

            boolean success = false;

            byte[] value = (byte[]) args[1];
            FlagNode result = (FlagNode) args[2];

            if (null != result && result.isEmpty() && null != value)
            {
                // value[1] of 0, 8 or 23 counts as success; 1, 15 and any other value send the
                // flow back to CONFIRMING_ENCRYPTION.
                switch (value[1])
                {
                    case 0:
                        success = true;
                        break;

                    case 1:
                        OhqLog.warn(logTag, "Encryption Failure By Cancel");
                        break;

                    case 8:
                        OhqLog.warn(logTag, "Encryption Failure By Loss Info iPhone5");
                        success = true;
                        break;

                    case 15:
                        OhqLog.warn(logTag, "Encryption Failure By Time Out");
                        break;

                    case 23:
                        OhqLog.warn(logTag, "Encryption Failure By Loss Info iPhone4S");
                        success = true;
                        break;

                    default:
                        OhqLog.error(logTag, "Encryption Failure By Other : "
                            + ByteUtil.toHex(value));
                        break;
                }
            }

            return success;
        }// check
    };


    private Condition isRegistered = new Condition()
    {
        @Override
        public final boolean check(Object... args)
        {
            if (!StateMachine.checkEventArgs(
                new Class<?>[]{CharacteristicInfo.class, byte[].class, FlagNode.class},
                args))
            {
                return false;
            }

            boolean success = false;

            byte[] value = (byte[]) args[1];

            FlagNode result = (FlagNode) args[2];

            if (null != result && result.isEmpty() && null != value)
            {
                // Only status 0 counts as registered; any other status is logged and goes to
                // CONFIRM_FAILED.
                if (value[1] == 0)
                {
                    success = true;
                }
                else
                {
                    OhqLog.warn(logTag, "isRegistered", "result = ", value[1]);
                }
            }

            return success;
        }// check
    };


    private Condition isAuthenticated = new Condition()
    {
        @Override
        public final boolean check(Object... args)
        {
            if (!StateMachine.checkEventArgs(
                new Class<?>[]{CharacteristicInfo.class, byte[].class, FlagNode.class},
                args))
            {
                return false;
            }

            boolean success = false;

            byte[] value = (byte[]) args[1];

            FlagNode result = (FlagNode) args[2];

            if (null != result && result.isEmpty() && null != value)
            {
                // Only status 0 counts as authenticated; any other status goes to CONFIRM_FAILED.
                if (value[1] == 0)
                {
                    success = true;
                }
                else
                {
                    OhqLog.warn(logTag, "isAuthenticated", "result = ", value[1]);
                }
            }

            return success;
        }// check
    };


    private Condition hasMoreWlBlocks = new Condition()
    {
        @Override
        public final boolean check(Object... args)
        {
            // With secondaryId 3: attempt 1 times out, 1 < 3 resends; 2 < 3 resends; after attempt
            // 3, 3 < 3 fails and the timeout is reported, so secondaryId is the total number of
            // attempts.
            return wlRetryCount < wlCommand.secondaryId;
        }// check
    };


    private Condition hasMoreSysRetries = new Condition()
    {
        @Override
        public final boolean check(Object... args)
        {
            // retryCount is raised on each entry of SYS_COMMAND_SENDING, so sysCommand.index
            // bounds the total sends of one frame.
            return retryCount < sysCommand.index;
        }// check
    };


    private Condition isNotifyEnabledBlock = new Condition()
    {
        @Override
        public final boolean check(Object... args)
        {
            // Compares the descriptor value held locally for COM_IN_4 with the platform's
            // enable-notification bytes.
            Boolean ret = Arrays.equals(
                bleDevice.getDescriptor(
                    DefaultUuids.SERVICE_OHQ,
                    CharacteristicUuids.COM_IN_4,
                    DescriptorUuids.NOTIFICATION_VALUE)
                    .getValue(),
                BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);

            return ret;
        }// check
    };

    private Condition isNotifyEnabledSys = new Condition()
    {
        @Override
        public final boolean check(Object... args)
        {
            // Same check for the SYS_COM descriptor.
            Boolean ret = Arrays.equals(
                bleDevice.getDescriptor(
                    DefaultUuids.SERVICE_OHQ,
                    CharacteristicUuids.SYS_COM,
                    DescriptorUuids.NOTIFICATION_VALUE)
                    .getValue(),
                BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);

            return ret;
        }// check
    };

    private Condition isComIn01 = new Condition()
    {
        @Override
        public final boolean check(Object... args)
        {
            CharacteristicInfo bleCharacteristic = (CharacteristicInfo) args[0];
            // True when the event's characteristic is COM_IN_4, compared as UUID strings ignoring
            // case.
            Boolean ret = bleCharacteristic.getUuid().compareToIgnoreCase(
                CharacteristicUuids.COM_IN_4.toString()) == 0;

            return ret;
        }// check
    };


    private Condition isSysComChar = new Condition()
    {
        @Override
        public final boolean check(Object... args)
        {
            CharacteristicInfo bleCharacteristic = (CharacteristicInfo) args[0];
            // Compared as strings ignoring case, like the other UUID checks.
            Boolean ret = bleCharacteristic.getUuid().compareToIgnoreCase(
                CharacteristicUuids.SYS_COM.toString()) == 0;

            return ret;
        }// check
    };


    private Condition isSysFailed = new Condition()
    {
        @Override
        public final boolean check(Object... args)
        {
            if (!StateMachine.checkEventArgs(new Class<?>[]
                {CharacteristicInfo.class, FlagNode.class}, args))
            {
                return false;
            }

            FlagNode result = (FlagNode) args[1];

            // Used on write results: a missing result is not a failure here.
            return result != null && !result.isEmpty();
        }// check
    };


    private Condition isSysSucceeded = new Condition()
    {
        @Override
        public final boolean check(Object... args)
        {
            if (!StateMachine.checkEventArgs(new Class<?>[]
                {CharacteristicInfo.class, FlagNode.class}, args))
            {
                return false;
            }

            FlagNode result = (FlagNode) args[1];

            // Guards WRITING_COM_OUT's self transition, so only a successful block write advances
            // to the next block.
            return result != null && result.isEmpty();
        }// check
    };


    private Condition isWlBlocksReady = new Condition()
    {
        @Override
        public final boolean check(Object... args)
        {
            // Without block 0 there is no length yet, so nothing counts as ready.
            byte[] data = comInBlocks.get(comInUuids[0]);

            if (data == null)
            {
                return false;
            }// if

            // Number of blocks needed for the length in the first byte.
            int blockCount = (ByteUtil.byteToInt(data[0]) - 1) / 16 + 1;

            // Block count is (length - 1) / 16 + 1: 20 gives 2 and 16 gives 1; the loop never
            // checks past the four known blocks.
            for (int i = 1; i < blockCount && i < comInUuids.length; i++)
            {
                if (comInBlocks.get(comInUuids[i]) == null)
                {
                    return false;
                }
            }// for i

            return true;
        }// check
    };


    private Condition isWlLastBlock = new Condition()
    {
        @Override
        public final boolean check(Object... args)
        {
            if (!StateMachine.checkEventArgs(new Class<?>[]
                {CharacteristicInfo.class, byte[].class, FlagNode.class}, args))
            {
                return false;
            }

            CharacteristicInfo bleCharacteristic = (CharacteristicInfo) args[0];

            if (null == bleCharacteristic)
            {
                OhqLog.error(logTag, "isWLLastBlock", "bleCharacteristic is null");

                // Reports code 11 to the communicator and still returns false, so collection goes
                // back to waiting.
                bleDevice.reportResult(CommandResultFactory.create(11));
                return false;
            }

            // Compared as UUID objects; only a COM_IN_1 notification ends collection.
            return comInUuids[0].equals(bleCharacteristic.getCharacteristic().getUuid());
        }// check
    };


    private Condition isWlCommandReceived = new Condition()
    {
        @Override
        public final boolean check(Object... args)
        {
            CharacteristicInfo bleCharacteristic = (CharacteristicInfo) args[0];

            byte[] comData = (byte[]) args[1];

            // Only COM_IN_1 matters; a use-check command, any notification with no pending
            // command, or one whose data does not match the pending request passes to
            // handleAppCheckResponse.
            if (bleCharacteristic.getUuid().compareToIgnoreCase(CharacteristicUuids.COM_IN_1.toString()) != 0)
            {
                return false;
            }

            if (true == OhqCommand.isUseCheckCommand(comData))
            {
                return true;
            }

            if (wlCommand == null)
            {
                return true;
            }

            if (true == OhqCommand.matchesRequest(wlCommand.getRequest(), comData))
            {
                return false;
            }

            return true;
        }// check
    };


    private Condition allWlSent = new Condition()
    {
        @Override
        public final boolean check(Object... args)
        {
            // Blocks are counted after the write is requested, so this holds once the last write
            // has been issued.
            return sendPosition == comOutBlocks.size();
        }// check
    };


    private Condition isUseCheckResponse = new Condition()
    {
        @Override
        public final boolean check(Object... args)
        {
            CharacteristicInfo bleCharacteristic = (CharacteristicInfo) args[0];

            byte[] comDataReceived = (byte[]) args[1];

            // Compared case-sensitively, unlike the other UUID checks.
            if (bleCharacteristic.getUuid().compareTo(CharacteristicUuids.COM_IN_1.toString()) != 0)
            {
                return false;
            }

            // Answers whose first byte is below the use-check code are not use-check answers.
            if (comDataReceived[0] < OhqCommand.getUseCheckCode())
            {
                return false;
            }

            if (expectedResponse == null)
            {
                return false;
            }

            // Only the low four bits of byte 2 are compared with the first payload byte; bytes 3
            // and 4 must equal the next two. The answer must be at least seven bytes long.
            if ((comDataReceived[2] & 0xf) == expectedResponse[0]
                && comDataReceived[3] == expectedResponse[1]
                && comDataReceived[4] == expectedResponse[2])
            {
                // Cleared on match, so a repeated copy of the same answer cannot match again.
                expectedResponse = null;

                return -25 == comDataReceived[6];
            }

            return false;
        }// check
    };


    private Condition isCommandCharacteristic = new Condition()
    {
        @Override
        public final boolean check(Object... args)
        {
            CharacteristicInfo bleCharacteristic = (CharacteristicInfo) args[0];

            // Any of the four in characteristics counts, compared as strings ignoring case.
            boolean ret = bleCharacteristic.getUuid()
                .compareToIgnoreCase(CharacteristicUuids.COM_IN_1.toString()) == 0
                || bleCharacteristic.getUuid()
                .compareToIgnoreCase(CharacteristicUuids.COM_IN_2.toString()) == 0
                || bleCharacteristic.getUuid()
                .compareToIgnoreCase(CharacteristicUuids.COM_IN_3.toString()) == 0
                || bleCharacteristic.getUuid()
                .compareToIgnoreCase(CharacteristicUuids.COM_IN_4.toString()) == 0;

            return ret;
        }// check
    };


    private Condition hasNoPendingInfo = new Condition()
    {
        @Override
        public final boolean check(Object... args)
        {
            // A null list counts as nothing pending.
            return pendingDeviceInfo == null || pendingDeviceInfo.size() == 0;
        }// check
    };


    private Condition hasNoLastResult = new Condition()
    {
        @Override
        public final boolean check(Object... args)
        {
            // A non-empty result means the last read request was rejected at once.
            return !lastResult.isEmpty();
        }// check
    };


    private Condition isDeviceInfoCharacteristic = new Condition()
    {
        @Override
        public final boolean check(Object... args)
        {
            if (!StateMachine.checkEventArgs(new Class<?>[]
                {CharacteristicInfo.class, byte[].class, FlagNode.class}, args))
            {
                return false;
            }

            CharacteristicInfo bleCharacteristic = (CharacteristicInfo) args[0];

            // Matches by service, so any characteristic of the device information service is
            // handed to storeDeviceInformation.
            return bleCharacteristic != null
                && bleCharacteristic.getService().getUuid()
                .equalsIgnoreCase(DefaultUuids.SERVICE_DEVICE_INFO.toString());
        }// check
    };


    // Counts (milliseconds, -1 for no timeout)
    private Count timeoutSysCom = new Count()
    {
        @Override
        public final int getValue()
        {
            // For example, 10 seconds gives 10000; zero or less gives -1.
            int time = parameters.getInt("bleSystemCommunicationTimeOut") * 1000;

            return time <= 0 ? -1 : time;
        }// getValue
    };


    private Count timeoutPrep = new Count()
    {
        @Override
        public final int getValue()
        {
            int time = parameters.getInt("bleCommunicationPreparationTimeOut") * 1000;

            return time <= 0 ? -1 : time;
        }// getValue
    };


    private Count timeoutWlSending = new Count()
    {
        @Override
        public final int getValue()
        {
            // For example, primaryId 5 gives 5000; there is no mapping to -1 here, so the value
            // comes straight from the command.
            return wlCommand.primaryId * 1000;
        }// getValue
    };


    private Count timeoutSysSending = new Count()
    {
        @Override
        public final int getValue()
        {
            // The frame's length value is taken as seconds and turned into milliseconds.
            return sysCommand.length * 1000;
        }// getValue
    };


    private Count timeoutUseCheck = new Count()
    {
        @Override
        public final int getValue()
        {
            // One second between use-check requests, bounded in turn by the preparation timeout on
            // SETTING_WL.
            return 1000;
        }// getValue
    };


    private ResultCallback stateCallback = new ResultCallback()
    {
        @Override
        public final void onResult(Object event, EventResult result)
        {
            // SUCCESS is logged as a change and every other outcome as keep, with the machine
            // printed as the state.
            if (result == EventResult.SUCCESS)
            {
                OhqLog.info(TAG, "eventCallback", "change : state=", stateMachine, " / ", event);
            }
            else
            {
                OhqLog.info(TAG, "eventCallback", "keep   : state=", stateMachine, " / ", event);
            }
        }// onResult
    };


    private FileLogger logContext = new FileLogger();
}
