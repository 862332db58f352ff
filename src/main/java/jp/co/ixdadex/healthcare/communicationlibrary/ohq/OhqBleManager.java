/*
 * Singleton wrapper around BleManager that runs OHQ device scans, filters advertisements by their
 * manufacturer specific data (MSD) and passes results to OnDataReceivedListener callbacks on its
 * own handler thread. The constructor sets service-UUID scan filters, starts the handler thread,
 * runs OhqInitializer, hands the context to OHQNotificationService, builds the screen state
 * machine and registers for screen on/off broadcasts. Those broadcasts become state machine
 * events. The machine's actions reapply the BLE scan mode and hold a wake lock through a shallow
 * screen-off period before a deep state. The static parameters, scan mode and shallow timeout, are
 * shared by all callers and changed through setParameters.
 */
package jp.co.ixdadex.healthcare.communicationlibrary.ohq;

import android.bluetooth.le.ScanFilter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.ParcelUuid;
import android.os.PowerManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import jp.co.ixdadex.healthcare.communicationlibrary.ble.BleManager;
import jp.co.ixdadex.healthcare.communicationlibrary.ble.GattCommunicator;
import jp.co.ixdadex.healthcare.communicationlibrary.ble.listener.BluetoothStateListener;
import jp.co.ixdadex.healthcare.communicationlibrary.ble.listener.ScanCallback;
import jp.co.ixdadex.healthcare.communicationlibrary.ble.uuid.BleUuids;
import jp.co.ixdadex.healthcare.communicationlibrary.ohq.listener.IntValueListener;
import jp.co.ixdadex.healthcare.communicationlibrary.ohq.listener.OnDataReceivedListener;
import jp.co.ixdadex.healthcare.communicationlibrary.ohq.common.CommandResultFactory;
import jp.co.ixdadex.healthcare.communicationlibrary.statemachine.CompositeState;
import jp.co.ixdadex.healthcare.communicationlibrary.statemachine.ForkState;
import jp.co.ixdadex.healthcare.communicationlibrary.statemachine.Region;
import jp.co.ixdadex.healthcare.communicationlibrary.statemachine.StateMachine;
import jp.co.ixdadex.healthcare.communicationlibrary.statemachine.callback.Action;
import jp.co.ixdadex.healthcare.communicationlibrary.statemachine.callback.Condition;
import jp.co.ixdadex.healthcare.communicationlibrary.statemachine.callback.Count;
import jp.co.ixdadex.healthcare.communicationlibrary.statemachine.callback.ResultCallback;
import jp.co.ixdadex.healthcare.communicationlibrary.statemachine.result.EventResult;
import jp.co.ixdadex.healthcare.communicationlibrary.util.BundleUtil;
import jp.co.ixdadex.healthcare.communicationlibrary.util.ByteUtil;
import jp.co.ixdadex.healthcare.communicationlibrary.util.Defaults;
import jp.co.ixdadex.healthcare.communicationlibrary.util.FlagNode;

public class OhqBleManager implements BluetoothStateListener {
    /**
     * Log tag for every OhqLog call here, also used as the wake-lock tag.
     */
    private static final String TAG = "b";
    /**
     * Obtained from BleManager.getOrCreate for the constructor's context.
     */
    public BleManager bleManager;
    /**
     * Every OnDataReceivedListener call is posted through this handler, so listeners run on
     * handlerThread rather than on the thread that delivered the scan result.
     */
    private Handler handler;
    private HandlerThread handlerThread;
    private Context context;
    /**
     * Receives the converted Bluetooth state in onBluetoothStateChanged. If it is null, no one is
     * told.
     */
    public IntValueListener bluetoothStateListener = null;
    /**
     * Created lazily by getInstance and never reset.
     */
    private static OhqBleManager instance;
    /**
     * Level 1 is PowerManager.PARTIAL_WAKE_LOCK. It is acquired when SHALLOW is entered and
     * released when SHALLOW is left.
     */
    private PowerManager.WakeLock wakeLock;
    private Defaults defaults = new Defaults();
    /**
     * Maps each listener to the ScanCallback registered with BleManager. It also serves as the
     * lock for both maps in startScan, stopScan and the scan callback.
     */
    private HashMap<OnDataReceivedListener, ScanCallback> scanCallbacks = new HashMap<>();
    /**
     * Per-listener filter for checkMSDWithFilter. startScan always stores null here, and
     * checkMSDWithFilter passes every advertisement when the filter is null.
     */
    private HashMap<OnDataReceivedListener, Bundle> scanFilterBundles = new HashMap<>();
    /**
     * Static defaults come from the static initializer: scan mode 3 and shallow timeout 60000.
     * setParameters updates them for every instance.
     */
    protected static final Bundle parameters;
    /**
     * Turns system screen broadcasts into asynchronous EVT_SCREEN_OFF and EVT_SCREEN_ON state
     * machine events. Other actions are ignored.
     */
    private BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("android.intent.action.SCREEN_OFF")) {
                OhqBleManager.this.issueEvent("EVT_SCREEN_OFF", new Object[0]);
                return;
            }
            if (action.equals("android.intent.action.SCREEN_ON")) {
                OhqBleManager.this.issueEvent("EVT_SCREEN_ON", new Object[0]);
            }
        }
    };
    private StateMachine stateMachine = null;
    /**
     * Runs on entry to SCREEN_ON and DEEP, and on the fork's transition into SCREEN_OFF, so the
     * scan mode follows the screen state.
     */
    private Action applyScanModeAction = new Action() {
        @Override
        public final void execute(Object... args) {
            OhqBleManager.this.applyScanMode();
        }
    };
    /**
     * The wake lock is requested for twice the shallow timeout. For example, 60000 gives
     * acquire(120000), so the lock expires on its own even if SHALLOW is never left. A timeout of
     * 0 or less holds the lock with no limit.
     */
    private Action acquireWakeLockAction = new Action() {
        @Override
        public final void execute(Object... args) {
            int timeout = OhqBleManager.parameters.getInt("ohqShallowScreenOffTimeout");
            if (timeout > 0) {
                OhqBleManager.this.wakeLock.acquire(timeout * 2);
            } else {
                OhqBleManager.this.wakeLock.acquire();
            }
        }
    };
    private Action releaseWakeLockAction = new Action() {
        @Override
        public final void execute(Object... args) {
            // The timed acquire may already have expired, and releasing a lock that is not held
            // throws a RuntimeException, so the lock is checked first.
            if (OhqBleManager.this.wakeLock.isHeld()) {
                OhqBleManager.this.wakeLock.release();
            }
        }
    };
    private Condition isScreenOnCondition = new Condition() {
        @Override
        public final boolean check(Object... args) {
            // "power" is the PowerManager system service name. The fork uses this result to choose
            // SCREEN_ON or SCREEN_OFF.
            return ((PowerManager) OhqBleManager.this.context.getSystemService("power")).isScreenOn();
        }
    };
    /**
     * Delay for SHALLOW's timed move to DEEP, from the same parameter that sizes the wake lock.
     * Negative values are clamped, so -5 becomes 0 and 60000 stays 60000.
     */
    private Count shallowTimeoutCount = new Count() {
        @Override
        public final int getValue() {
            int timeout = OhqBleManager.parameters.getInt("ohqShallowScreenOffTimeout");
            return timeout < 0 ? 0 : timeout;
        }
    };
    /**
     * Logs each event's outcome. SUCCESS is logged as a state change, and any other result as
     * keeping the current state.
     */
    private ResultCallback eventCallback = new ResultCallback() {
        @Override
        public final void onResult(Object event, EventResult result) {
            String tag;
            Object[] logArgs;
            if (result == EventResult.SUCCESS) {
                Defaults currentDefaults = OhqBleManager.this.defaults;
                tag = TAG;
                logArgs = new Object[]{"change : state=", OhqBleManager.this.stateMachine, " / ", event};
            } else {
                Defaults currentDefaults = OhqBleManager.this.defaults;
                tag = TAG;
                logArgs = new Object[]{"keep   : state=", OhqBleManager.this.stateMachine, " / ", event};
            }
            OhqLog.info(tag, "eventCallback", logArgs);
        }
    };

    /**
     * Private so that getInstance can keep one manager per process. A null context throws
     * IllegalArgumentException before any other work is done.
     */
    private OhqBleManager(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context = null");
        }
        this.context = context;
        this.wakeLock = ((PowerManager) this.context.getSystemService("power")).newWakeLock(1, TAG);
        this.bleManager = BleManager.getOrCreate(context);
        BleManager manager = this.bleManager;

        // service UUIDs the BLE scan is filtered by
        List<ScanFilter> filters = new ArrayList<>();
        // ScanFilter exists only from API 21. On older versions the filter list stays empty.
        if (21 <= Build.VERSION.SDK_INT) {
            ParcelUuid uuid = new ParcelUuid(BleUuids.DefaultUuids.FIRST_FILTER_SERVICE);
            filters.add(new ScanFilter.Builder().setServiceUuid(uuid).build());
            uuid = new ParcelUuid(BleUuids.DefaultUuids.SECOND_FILTER_SERVICE);
            filters.add(new ScanFilter.Builder().setServiceUuid(uuid).build());
            uuid = new ParcelUuid(BleUuids.DefaultUuids.THIRD_FILTER_SERVICE);
            filters.add(new ScanFilter.Builder().setServiceUuid(uuid).build());
            uuid = new ParcelUuid(BleUuids.DefaultUuids.FOURTH_FILTER_SERVICE);
            filters.add(new ScanFilter.Builder().setServiceUuid(uuid).build());
            uuid = new ParcelUuid(BleUuids.DefaultUuids.FIFTH_FILTER_SERVICE);
            filters.add(new ScanFilter.Builder().setServiceUuid(uuid).build());
        }

        // Sets the filters on the shared BleManager instance, so they apply to every scan it runs.
        manager.scanFilters = filters;

        // The thread must be started before getLooper, which returns null for a thread that is not
        // alive.
        this.handlerThread = new HandlerThread("OHQBLEManagerHandler");
        this.handlerThread.start();
        this.handler = new Handler(this.handlerThread.getLooper());
        OhqInitializer.initialize(this.context);
        // Makes OHQNotificationService broadcast through this manager's context instead of its
        // own.
        OHQNotificationService.setContext(this.context);
        // Creates and starts the state machine eagerly. Otherwise issueEvent would create it
        // lazily on the first screen broadcast.
        this.getStateMachine();
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.intent.action.SCREEN_ON");
        filter.addAction("android.intent.action.SCREEN_OFF");
        context.registerReceiver(this.screenReceiver, filter);
    }

    /**
     * Synchronized so that concurrent first calls create only one manager. The context argument is
     * used only on the first call, and later calls ignore it.
     */
    public static synchronized OhqBleManager getInstance(Context context) {
        if (instance == null) {
            instance = new OhqBleManager(context);
        }
        return instance;
    }

    /**
     * Forwards the whole bundle to BleManager. BundleUtil.copyKeys is given the current key set,
     * ohqDeviceScanMode and ohqShallowScreenOffTimeout, to select what is merged into the shared
     * parameters.
     */
    public static void setParameters(Bundle bundle) {
        BleManager.setParameter(bundle);
        parameters.putAll(BundleUtil.copyKeys(bundle, parameters.keySet()));
        if (instance != null) {
            // Reapplies the scan mode at once, so a new ohqDeviceScanMode takes effect without
            // waiting for a screen change.
            instance.applyScanMode();
        }
        OhqLog.info(TAG, "setParameter", parameters);
    }

    /**
     * Queues the event without waiting. eventCallback logs whether it changed the state.
     */
    private void issueEvent(Object event, Object... args) {
        String.valueOf(event);
        getStateMachine().issueEventAsync(event, eventCallback, args);
    }

    /**
     * Returns whether an advertisement passes the given filter, judged by its manufacturer specific data.
     */
    public static boolean checkMSDWithFilter(Bundle filter, Bundle advertisementData) {
        // Every missing piece lets the advertisement pass: a null advertisementData, parseDatas,
        // filter or MSD, or an empty filter. Only MSD that is present can cause a rejection.
        if (advertisementData != null) {
            Bundle parseDatas = advertisementData.getBundle("parseDatas");
            if (parseDatas != null) {
                byte[] msd = parseDatas.getByteArray("MSD");
                if (filter != null && filter.size() > 0 && msd != null) {
                    boolean accepted;
                    // Byte layout used here: bytes 0–1 are a little-endian word that must equal
                    // 526, byte 2 is the data type and byte 3 is the flags.
                    if (msd.length >= 4
                            && ByteUtil.readWord(Arrays.copyOfRange(msd, 0, 2), ByteUtil.Endianness.ORDER_LITTLE) == 526) {
                        byte dataType = msd[2];
                        byte flags = msd[3];
                        switch (dataType) {
                            case 1:
                            case 2: {
                                // The low two flag bits give the user count minus one, so flags
                                // 0x01 means 2 users. User n's little-endian sequence number is at
                                // bytes 4+3(n-1) and 5+3(n-1). For user 2 that is bytes 7–8, which
                                // are read only if msd.length is at least 9.
                                int userCount = (flags & 3) + 1;
                                int index = 0;
                                while (true) {
                                    if (index >= userCount) {
                                        accepted = false;
                                        break;
                                    }
                                    int userNo = index + 1;
                                    int offset = index * 3;
                                    // Passes as soon as any user's sequence number differs from
                                    // that user's NOT_EQUAL_SEQUENCE_NO_n value. Users with no
                                    // key, or with too few bytes, are skipped.
                                    if (filter.containsKey("NOT_EQUAL_SEQUENCE_NO_" + userNo) && offset + 6 <= msd.length) {
                                        int sequenceNo = filter.getInt("NOT_EQUAL_SEQUENCE_NO_" + userNo);
                                        if (ByteUtil.readShort(Arrays.copyOfRange(msd, offset + 4, offset + 6),
                                                ByteUtil.Endianness.ORDER_LITTLE) != sequenceNo) {
                                            accepted = true;
                                            break;
                                        }
                                    }
                                    index = userNo;
                                }
                                // If no sequence differs, the advertisement can still pass when
                                // flag bit 0x04 matches INVALID_TIME, or when bit 0x08 matches
                                // PAIRING_MODE. For example, PAIRING_MODE=true with flags 0x08
                                // passes.
                                if (!accepted && filter.containsKey("INVALID_TIME")) {
                                    accepted = filter.getBoolean("INVALID_TIME") == ((flags & 4) != 0);
                                }
                                if (!accepted && filter.containsKey("PAIRING_MODE")) {
                                    accepted = filter.getBoolean("PAIRING_MODE") == ((flags & 8) != 0);
                                }
                                break;
                            }
                            case 3:
                                // Type 3 has no sequence check, so only the INVALID_TIME flag and
                                // then the PAIRING_MODE flag can admit it.
                                accepted = filter.containsKey("INVALID_TIME")
                                        && filter.getBoolean("INVALID_TIME") == ((flags & 4) != 0);
                                if (!accepted && filter.containsKey("PAIRING_MODE")) {
                                    accepted = filter.getBoolean("PAIRING_MODE") == ((flags & 8) != 0);
                                }
                                break;
                            default:
                                // Any other data type passes.
                                accepted = true;
                                break;
                        }
                    } else if (msd.length >= 2
                            && ByteUtil.readWord(Arrays.copyOfRange(msd, 0, 2), ByteUtil.Endianness.ORDER_LITTLE) == 76) {
                        accepted = false;
                    } else {
                        accepted = true;
                    }
                    return accepted;
                }
                return true;
            }
            OhqLog.warn(TAG, "checkMSDWithFilter", "adDataParse is null.");
            return true;
        }
        OhqLog.warn(TAG, "checkMSDWithFilter", "advertisementData is null.");
        return true;
    }

    /**
     * Maps 1 to 1 and 2 to 2. Any other input is logged as an error and becomes 0, so 3 gives 0.
     */
    public static int convertOHQBluetoothState(int state) {
        int converted;
        if (state != 1) {
            if (state != 2) {
                OhqLog.error(TAG, "convertOHQBluetoothState", "Other state : " + Integer.toString(state));
                converted = 0;
            } else {
                converted = 2;
            }
        } else {
            converted = 1;
        }
        return converted;
    }

    /**
     * Returns an empty bundle unless the MSD starts with word 526 and has data type 3.
     */
    public static Bundle parseMsd(Bundle advertisementData) {
        Bundle parsed = new Bundle();
        Bundle parseDatas;
        byte[] msd;
        if (advertisementData != null && (parseDatas = advertisementData.getBundle("parseDatas")) != null) {
            msd = parseDatas.getByteArray("MSD");
        } else {
            msd = null;
        }

        // Checking length > 3 only covers bytes 0–3. A 4-byte MSD fails when byte 4 is read, and
        // the catch below returns an empty bundle.
        if (msd != null && msd.length > 3) {
            try {
                if (ByteUtil.readWord(Arrays.copyOfRange(msd, 0, 2), ByteUtil.Endianness.ORDER_LITTLE) == 526
                        && msd[2] == 3) {
                    byte flags = msd[3];
                    // Unlike checkMSDWithFilter, the count is the raw low two bits with no 1
                    // added. For example, flags 0x1D gives count 1, INVALID_TIME true,
                    // PAIRING_MODE true and GUIDANCE_MODE 1.
                    int userRegisterCount = flags & 3;
                    boolean invalidTime = (flags & 4) != 0;
                    boolean pairingMode = false;
                    if ((flags & 8) != 0) {
                        pairingMode = true;
                    }

                    // Masking makes the byte unsigned, so -1 becomes 255.
                    long resultIdentifier = msd[4] & 0xff;
                    parsed.putInt("USER_REGISTER_COUNT", userRegisterCount);
                    parsed.putBoolean("INVALID_TIME", invalidTime);
                    parsed.putBoolean("PAIRING_MODE", pairingMode);
                    parsed.putInt("GUIDANCE_MODE", (flags & 0x30) >> 4);
                    parsed.putLong("RESULT_IDENTIFIER_NUM", resultIdentifier);
                }
            } catch (ArrayIndexOutOfBoundsException | IllegalArgumentException | NullPointerException e) {
                // Clearing on any parse failure means callers get either all five keys or none.
                parsed.clear();
            }
        }
        return parsed;
    }

    /**
     * Maps ohqDeviceScanMode to BleManager's bleScanMode and sets it as a BleManager parameter.
     * Modes 0 and 1 pass through, while 2 and unknown values become 2. Mode 3 follows the screen:
     * 2 when the screen is on and 0 when it is off. The default mode 3 with the screen off
     * therefore gives 0.
     */
    private void applyScanMode() {
        int scanMode = parameters.getInt("ohqDeviceScanMode");
        Bundle bundle = new Bundle();

        int bleScanMode;
        switch (scanMode) {
            case 0:
            case 1:
                bleScanMode = scanMode;
                break;
            case 2:
            default:
                bleScanMode = 2;
                break;
            case 3:
                if (((PowerManager) this.context.getSystemService("power")).isScreenOn()) {
                    bleScanMode = 2;
                } else {
                    bleScanMode = 0;
                }
        }

        bundle.putInt("bleScanMode", bleScanMode);
        BleManager.setParameter(bundle);
    }

    /**
     * Synchronized lazy build. The fork chooses SCREEN_ON or SCREEN_OFF with isScreenOnCondition.
     * SCREEN_OFF holds a region with SHALLOW, which holds the wake lock, and DEEP, which reapplies
     * the scan mode. SHALLOW moves to DEEP after shallowTimeoutCount. With the defaults, scanning
     * keeps its screen-on mode under a wake lock while in SHALLOW, and applyScanMode picks 0 only
     * on entering DEEP.
     */
    private synchronized StateMachine getStateMachine() {
        if (this.stateMachine == null) {
            this.stateMachine = new StateMachine("OHQBleManager");
            ForkState branch = new ForkState(this.stateMachine, "BRANCH_SCREEN_STATE");
            CompositeState screenOn = new CompositeState(this.stateMachine, this.applyScanModeAction, null, null, "SCREEN_ON");
            CompositeState screenOff = new CompositeState(this.stateMachine, null, null, null, "SCREEN_OFF");
            Region screenOffRegion = screenOff.addRegion();
            CompositeState shallow = new CompositeState(screenOffRegion, this.acquireWakeLockAction, null, this.releaseWakeLockAction, "SHALLOW");
            CompositeState deep = new CompositeState(screenOffRegion, this.applyScanModeAction, null, null, "DEEP");
            branch.addTransactions(this.isScreenOnCondition, screenOn, null, screenOff, this.applyScanModeAction);
            // These screen-change transitions have no action. The scan mode is next reapplied on
            // entry to SCREEN_ON or DEEP.
            screenOn.addEventTransaction("EVT_SCREEN_OFF", null, screenOff, null);
            screenOff.addEventTransaction("EVT_SCREEN_ON", null, screenOn, null);
            shallow.addTimedTransaction(null, deep, null, this.shallowTimeoutCount, null, this.eventCallback, null);
            this.stateMachine.start();
        }
        return this.stateMachine;
    }

    /**
     * The targets are passed straight to BleManager. A null listener returns
     * CommandResultFactory.create(8) without scanning. A listener that is already scanning reuses
     * its existing callback.
     */
    public final FlagNode startScan(String[] targets, final OnDataReceivedListener listener) {
        OhqLog.info(TAG, "startScan", "(", null, ", ", listener, ")");
        if (listener == null) {
            OhqLog.error(TAG, "startScan", "scanListener is null");
            return CommandResultFactory.create(8);
        }

        FlagNode result;
        synchronized (this.scanCallbacks) {
            ScanCallback callback = this.scanCallbacks.get(listener);
            if (callback == null) {
                callback = new ScanCallback() {
                    @Override
                    public final void onScanResult(GattCommunicator communicator, final int status,
                            final Bundle advertisementData, final FlagNode scanResult) {
                        synchronized (OhqBleManager.this.scanCallbacks) {
                            // The device is created before filtering. A null device bypasses the
                            // MSD filter and is still delivered.
                            final OhqDeviceBase device = OhqBleDevice.createOHQBleDevice(communicator, OhqBleManager.this.context);
                            // A non-empty scanResult drops the listener's mapping. This matches
                            // startScan, where an empty FlagNode counts as success.
                            if (scanResult != null && !scanResult.isEmpty()) {
                                OhqBleManager.this.scanCallbacks.remove(listener);
                            }

                            Bundle filter = OhqBleManager.this.scanFilterBundles.get(listener);
                            if (device == null || OhqBleManager.checkMSDWithFilter(filter, advertisementData)) {
                                if (advertisementData != null) {
                                    // Adds the parsed MSD under parseMsd, so listeners need not
                                    // decode it themselves.
                                    advertisementData.putBundle("parseMsd", OhqBleManager.parseMsd(advertisementData));
                                }

                                OhqBleManager.this.handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        listener.onDataReceived(device, status, advertisementData, scanResult);
                                    }
                                });
                            }
                        }
                    }
                };
            }

            result = this.bleManager.startScan(null, targets, callback);
            if (result.isEmpty()) {
                // The listener is recorded only when BleManager reports success, so a failed start
                // leaves both maps unchanged.
                this.scanCallbacks.put(listener, callback);
                this.scanFilterBundles.put(listener, null);
            }
        }

        OhqLog.info(TAG, "startScan", result);
        return result;
    }

    /**
     * With a listener, stops that listener's scan and removes its entries from both maps. With
     * null, asks BleManager to stop using a null callback and leaves the maps untouched.
     */
    public final void stopScan(final OnDataReceivedListener listener) {
        OhqLog.info(TAG, "stopScan", "(", listener, ")");
        if (listener != null) {
            synchronized (this.scanCallbacks) {
                ScanCallback callback = this.scanCallbacks.get(listener);
                if (callback == null) {
                    OhqLog.warn(TAG, "stopScan", "scan is not running.");
                    // When no scan is recorded for the listener, a new callback is built that
                    // forwards results with a null device and is passed to BleManager.
                    callback = new ScanCallback() {
                        @Override
                        public final void onScanResult(GattCommunicator communicator, final int status,
                                final Bundle advertisementData, final FlagNode scanResult) {
                            OhqBleManager.this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    listener.onDataReceived(null, status, advertisementData, scanResult);
                                }
                            });
                        }
                    };
                }

                this.bleManager.stopScan(callback);
                this.scanCallbacks.remove(listener);
                this.scanFilterBundles.remove(listener);
            }
        } else {
            this.bleManager.stopScan((ScanCallback) null);
        }
    }

    /**
     * Returns null when BleManager has no communicator for the address. Otherwise it wraps that
     * communicator in a new OhqBleDevice.
     */
    public final OhqDeviceBase getOhqBleDevice(String address) {
        GattCommunicator communicator = this.bleManager.getRemoteDevice(address);
        OhqBleDevice device;
        if (communicator != null) {
            device = OhqBleDevice.createOHQBleDevice(communicator, this.context);
        } else {
            OhqLog.info(TAG, "getOhqBleDevice", "not found the device :" + address);
            device = null;
        }
        return device;
    }

    @Override
    public final void onBluetoothStateChanged(int state) {
        // Converted with convertOHQBluetoothState, so listeners only ever see 0, 1 or 2.
        int converted = convertOHQBluetoothState(state);
        OhqLog.info(TAG, "onBluetoothStateChange", converted);
        if (this.bluetoothStateListener != null) {
            this.bluetoothStateListener.onValue(converted);
        }
    }

    static {
        // Runs at class initialization, so the defaults exist before any instance or setParameters
        // call.
        Bundle bundle = new Bundle();
        bundle.putInt("ohqDeviceScanMode", 3);
        bundle.putInt("ohqShallowScreenOffTimeout", 60000);
        parameters = bundle;
    }
}
