/*
 * Singleton that drives Bluetooth LE scanning, the local GATT servers and a one-at-a-time outgoing
 * connection queue through a hierarchical state machine. System Bluetooth broadcasts, local
 * connection broadcasts and scanner hits become events, and public calls become commands. All of
 * them are issued to the state machine, whose states run the Action, Condition and Count objects
 * held in fields. While Bluetooth is on, one region cycles scanning between running and breaking
 * phases, and another starts, runs and restarts the servers. Entering SERVER_RUNNING tries the
 * next queued connection. The wait queue, connecting slot, callback map and connected list are
 * package-visible and shared with the connection task classes, and each task ends by calling
 * connectNextDevice.
 */
package jp.co.ixdadex.healthcare.communicationlibrary.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.PowerManager;
import android.os.SystemClock;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import jp.co.ixdadex.healthcare.communicationlibrary.ble.listener.BluetoothStateListener;
import jp.co.ixdadex.healthcare.communicationlibrary.ble.listener.ScanCallback;
import jp.co.ixdadex.healthcare.communicationlibrary.ble.common.BleUuids;
import jp.co.ixdadex.healthcare.communicationlibrary.ble.common.BleResults;
import jp.co.ixdadex.healthcare.communicationlibrary.statemachine.CompositeState;
import jp.co.ixdadex.healthcare.communicationlibrary.statemachine.FinalState;
import jp.co.ixdadex.healthcare.communicationlibrary.statemachine.ForkState;
import jp.co.ixdadex.healthcare.communicationlibrary.statemachine.Region;
import jp.co.ixdadex.healthcare.communicationlibrary.statemachine.StateMachine;
import jp.co.ixdadex.healthcare.communicationlibrary.statemachine.callback.Action;
import jp.co.ixdadex.healthcare.communicationlibrary.statemachine.callback.Condition;
import jp.co.ixdadex.healthcare.communicationlibrary.statemachine.callback.Count;
import jp.co.ixdadex.healthcare.communicationlibrary.statemachine.callback.DoAction;
import jp.co.ixdadex.healthcare.communicationlibrary.statemachine.callback.ResultCallback;
import jp.co.ixdadex.healthcare.communicationlibrary.statemachine.result.EventResult;
import jp.co.ixdadex.healthcare.communicationlibrary.util.BundleUtil;
import jp.co.ixdadex.healthcare.communicationlibrary.util.Defaults;
import jp.co.ixdadex.healthcare.communicationlibrary.util.DualQueue;
import jp.co.ixdadex.healthcare.communicationlibrary.util.FlagNode;

import static jp.co.ixdadex.healthcare.communicationlibrary.ble.BleLogger.debug;
import static jp.co.ixdadex.healthcare.communicationlibrary.ble.BleLogger.error;
import static jp.co.ixdadex.healthcare.communicationlibrary.ble.BleLogger.verbose;
import static jp.co.ixdadex.healthcare.communicationlibrary.ble.BleLogger.warning;

/**
 * Obtain the shared instance through getOrCreate. getInstance returns null until that has run
 * once.
 */
public class BleManager {
    final static String TAG = "e";

    private static BleManager instance = null;

    public BluetoothStateListener callback = null;

    private Context context = null;

    private BleScanner scanner = null;
    private List<ScanFilter> activeScanFilters = null;

    public List<ScanFilter> scanFilters = null;
    /**
     * Addresses whose EVT_FIND_DEVICE event is still pending, used to drop repeat hits from the
     * same device. It is locked on itself wherever it is read or changed.
     */
    private List<String> confirmingAddresses = new ArrayList<String>();

    /**
     * Scan mode of the running hardware scan. isRunTimeout compares it with the current setting,
     * so a change made through setParameter forces the scan to restart.
     */
    private int scanMode = defaults.getInt("bleScanMode");

    /**
     * Bluetooth ON/OFFの変更を通知するレシーバ
     */
    private BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            // A missing extra yields BluetoothAdapter.ERROR, which falls to the default branch and
            // is only logged.
            final int bluetoothState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
            debug(TAG, "mBluetoothStateReceiver", bluetoothState);

            switch (bluetoothState) {
                case BluetoothAdapter.STATE_ON:
                    dispatchEvent("EVT_BLUETOOTH_ON");
                    break;
                // Turning off already counts as off, so the OFF event is issued before the adapter
                // has finished shutting down.
                case BluetoothAdapter.STATE_TURNING_OFF:
                case BluetoothAdapter.STATE_OFF:
                    dispatchEvent("EVT_BLUETOOTH_OFF");
                    break;
                case BluetoothAdapter.STATE_TURNING_ON:
                    // 無処理
                    break;
                default:
                    error(TAG, "mBluetoothStateReceiver", "Bluetooth STATE_CHANGED: UNKNOWN");
            }
        }
    };

    /**
     * Connecting reports minus disconnect reports, kept at zero or above. Dropping to zero marks
     * the manager idle.
     */
    private int connectionCount = 0;
    /**
     * Set when connectionCount reaches zero, and cleared by a new connecting report or by server
     * startup. SERVER_RUNNING moves to SERVER_BREAKING while it is true.
     */
    private boolean isIdle = false;

    /**
     * Maps the three local connection broadcasts to state machine events and ignores any other
     * action. It is registered through LocalBroadcastManager, so only in-process broadcasts arrive
     * here.
     */
    private BroadcastReceiver connectionReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case "ACTION_DEVICE_CONNECTING":
                    dispatchEvent("EVT_DEVICE_CONNECTING");
                    break;
                case "ACTION_DEVICE_CONNECTED":
                    dispatchEvent("EVT_DEVICE_CONNECTED");
                    break;
                case "ACTION_DEVICE_DISCONNECTED":
                    dispatchEvent("EVT_DEVICE_DISCONNECTED");
                    break;
            }
        }
    };

    private BleScanner.DeviceFoundCallback deviceFoundCallback = new BleScanner.DeviceFoundCallback() {
        @Override
        public final void onDeviceFound(BluetoothDevice device, int rssi, byte[] scanRecord) {
            if (device == null) {
                warning(TAG, "mDeviceFoundCallback", "scan device is null");
            } else {
                // While an address is listed, further hits from it are dropped. onDeviceFound
                // removes the address only after ScanSession has handled it without a
                // NullPointerException. Otherwise it stays listed until applyScanFilters clears
                // the list.
                synchronized (confirmingAddresses) {
                    if (confirmingAddresses.contains(device.getAddress())) {
                        return;
                    }
                    confirmingAddresses.add(device.getAddress());
                }
                // The record is copied before the asynchronous dispatch so the queued event keeps
                // its own bytes. An absent or empty record travels as null.
                byte[] scanRecordCopy = null;
                if (scanRecord != null && scanRecord.length > 0) {
                    scanRecordCopy = Arrays.copyOf(scanRecord, scanRecord.length);
                }
                dispatchEventAsync("EVT_FIND_DEVICE", new Object[]{device, rssi, scanRecordCopy});
            }
        }
    };

    /**
     * Communicators waiting to connect. connectNextDevice serves the high-priority queue before
     * the low one.
     */
    DualQueue<GattCommunicator> connectWaitQueue = new DualQueue<>();
    /**
     * The single connection in progress. While it is non-null, connectNextDevice starts nothing
     * else.
     */
    GattCommunicator connectingDevice = null;
    /**
     * Connect callback for each communicator. connectNextDevice only starts a queue head that has
     * an entry here.
     */
    HashMap<GattCommunicator, Callback> deviceCallbacks = new HashMap<GattCommunicator, Callback>();
    /**
     * Connected communicators. Its size is compared with bleConnectionLimit before another
     * connection is started.
     */
    ArrayList<GattCommunicator> connectedDevices = new ArrayList<>();

    private Defaults queue = new Defaults();
    private StateMachine stateMachine = null;

    private Action onBluetoothOn = new Action() {
        @Override
        public final void execute(Object... args) {
            // The cached state is set before the listener is notified, so getBluetoothState
            // already returns 2 when the posted callback runs. The listener field is read on the
            // handler thread at run time, so a null listener there skips the call.
            bluetoothState = 2;
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    if (callback != null) {
                        callback.onBluetoothStateChanged(2);
                    }
                }
            });
        }
    };
    private Action onBluetoothOff = new Action() {
        @Override
        public final void execute(Object... args) {
            // Same as onBluetoothOn, but it caches and reports 1 for the off state.
            bluetoothState = 1;
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    if (callback != null) {
                        callback.onBluetoothStateChanged(1);
                    }
                }
            });
        }
    };

    /**
     * 接続カウンタをリセットする。
     */
    private Action resetCounters = new Action() {
        @Override
        public void execute(Object... args) {
            // Runs on entering BLUETOOTH_ON through addEntryAction, so counts from before a
            // Bluetooth restart are dropped.
            connectionCount = 0;
            connectedCount = 0;
        }
    };

    private Action applyScanFilters = new Action() {
        @Override
        public final void execute(Object... args) {
            synchronized (confirmingAddresses) {
                // Forgets pending addresses so devices seen earlier can be reported again. It then
                // takes scanFilters into activeScanFilters, which means filter changes only reach
                // the scanner when this action runs.
                confirmingAddresses.clear();
            }
            activeScanFilters = scanFilters;
        }
    };

    private Action startScanAction = new Action() {
        @Override
        public final void execute(Object... args) {
            // The arguments arrive in the order startScan builds them: service strings, device
            // addresses, scan mode and callback. Any other order throws ClassCastException.
            String[] services = (String[]) args[0];
            String[] devices = (String[]) args[1];
            int scanMode = (int) args[2];
            ScanCallback callback = (ScanCallback) args[3];
            // A timeout is sent back as an event rather than handled here, so
            // ScanSession.handleTimeout runs from onScanTimeout inside the state machine while
            // SCANNING.
            ScanSession.TimeoutListener timeoutAction = new ScanSession.TimeoutListener() {
                @Override
                public final void onScanTimeout(ScanCallback callback, ScanSession result) {
                    dispatchEvent("EVT_SCAN_TIMEOUT", callback, result);
                }
            };
            ScanSession.start(callback, services, devices, scanMode, timeoutAction);
        }
    };
    private Action stopScanAction = new Action() {
        @Override
        public final void execute(Object... args) {
            // A missing or mistyped callback argument becomes null before ScanSession.stop is
            // called.
            Boolean checkEvent = StateMachine.checkEventArgs(new Class[]{ScanCallback.class}, args);
            ScanCallback callback = checkEvent ? (ScanCallback) args[0] : null;
            ScanSession.stop(callback, 14);
        }
    };
    private Action endScanAction = new Action() {
        @Override
        public final void execute(Object... args) {
            ScanSession.stopAll();
        }
    };

    private Action startScanning = new Action() {
        @Override
        public final void execute(Object... args) {
            try {
                // The mode is re-read on every start and kept for isRunTimeout. The start time
                // recorded below feeds that method's elapsed-time check.
                scanMode = defaults.getInt("bleScanMode");
                scanner.startScan(getBluetoothAdapter(), activeScanFilters, scanMode);
                scanStartTime = SystemClock.elapsedRealtime();
            } catch (IllegalStateException e) {
                BleLogger.warning(TAG, "callStartScan", e.getMessage());
            }
        }
    };
    private Action stopScanning = new Action() {
        @Override
        public final void execute(Object... args) {
            try {
                scanner.stopScan(getBluetoothAdapter());
            } catch (IllegalStateException e) {
                BleLogger.warning(TAG, "callStopScan", e.getMessage());
            }
        }
    };

    private Action reportScanTimeout = new Action() {
        @Override
        public final void execute(Object... args) {
            ScanSession.stop(null, 2);
        }
    };
    private Action acquireWakeLock = new Action() {
        @Override
        public final void execute(Object... args) {
            // Example: with bleWakeLockForScan true and the default timeout of 0, the lock is
            // taken with no timeout and held until releaseWakeLock. A positive value such as 30000
            // lets it lapse after 30 seconds.
            boolean aquiringWakelok = defaults.getBoolean("bleWakeLockForScan");
            if (aquiringWakelok) {
                int wakeLockForScanTimeout = defaults.getInt("bleWakeLockForScanTimeout");
                if (wakeLockForScanTimeout > 0) {
                    wakeLock.acquire(wakeLockForScanTimeout);
                } else {
                    wakeLock.acquire();
                }
            }
        }
    };
    private Action releaseWakeLock = new Action() {
        @Override
        public final void execute(Object... args) {
            // Checked first because releasing a lock that is not held throws, for example when
            // bleWakeLockForScan kept it from being acquired.
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
        }
    };

    private Action onDeviceFound = new Action() {
        @Override
        public final void execute(final Object... args) {
            // The arguments must match the device, rssi and record array built by
            // deviceFoundCallback. On a mismatch the event is ignored.
            if (!StateMachine.checkEventArgs(new Class[]{BluetoothDevice.class, Integer.class, byte[].class}, args)) {
                return;
            }
            BluetoothDevice device = (BluetoothDevice) args[0];
            int rssi = (int) args[1];
            byte[] scanRecord = (byte[]) args[2];
            // The raw record is parsed once here, and ScanSession receives both the raw bytes and
            // the parsed Bundle.
            Bundle advData = BleScanner.parseScanRecord(scanRecord);
            try {
                ScanSession.onDeviceFound(device, rssi, scanRecord, advData, context);
                synchronized (confirmingAddresses) {
                    confirmingAddresses.remove(device.getAddress());
                }
            } catch (NullPointerException e) {
                verbose(TAG, "findDevice", e, e.getMessage());
            }
        }
    };

    private Action onScanTimeout = new Action() {
        @Override
        public final void execute(Object... args) {
            if (!StateMachine.checkEventArgs(new Class[]{ScanCallback.class, ScanSession.class}, args)) {
                return;
            }
            ScanCallback callback = (ScanCallback) args[0];
            ScanSession result = (ScanSession) args[1];
            ScanSession.handleTimeout(callback, result);
        }
    };

    private Action incrementConnecting = new Action() {
        @Override
        public final void execute(Object... args) {
            connectionCount++;
            isIdle = false;
        }
    };

    private Action decrementConnecting = new Action() {
        @Override
        public final void execute(Object... args) {
            // Example: going from 1 to 0 sets isIdle. A stray disconnect at 0 gives -1, which is
            // clamped back to 0 without touching isIdle.
            connectionCount--;
            if (connectionCount == 0) {
                isIdle = true;
            } else if (connectionCount < 0) {
                connectionCount = 0;
            }
        }
    };

    private Action incrementConnected = new Action() {
        @Override
        public final void execute(Object... args) {
            connectedCount++;
        }
    };

    private Action sendNotificationAction = new Action() {
        @Override
        public final void execute(Object... args) {
            // The arguments are built by sendNotification. The device may be null, which means
            // every device in the server's notifyDevices.
            if (!StateMachine.checkEventArgs(new Class[]{UUID.class, UUID.class, byte[].class, BluetoothDevice.class}, args)) {
                return;
            }
            UUID serviceUUID = (UUID) args[0];
            UUID charaUUID = (UUID) args[1];
            byte[] sendData = (byte[]) args[2];
            BluetoothDevice notifyDevice = (BluetoothDevice) args[3];
            BleGattServer server = gattServer;
            if (serviceUUID != null && charaUUID != null && sendData != null) {
                BluetoothGattServer notifyServer = server.notifyServer;
                BluetoothGattCharacteristic characteristic = null;
                if (notifyServer == null) {
                    error("BLEGattServer", "getNotifyCharacteristic", "GattServer is stopped");
                } else {
                    BluetoothGattService service = server.notifyServer.getService(serviceUUID);
                    if (service != null) {
                        characteristic = service.getCharacteristic(charaUUID);
                    }
                }
                // A stopped notify server, an unknown service and an unknown characteristic all
                // end in this one error.
                if (characteristic == null) {
                    error("BLEGattServer", "sendNotification", "BluetoothGattCharacteristic is null");
                } else {
                    BluetoothGattDescriptor descriptor = characteristic.getDescriptor(
                            BleUuids.DescriptorUuids.NOTIFICATION_VALUE);
                    // The local descriptor records whether the client enabled notifications. Only
                    // an exact disable value suppresses sending; any other value, including none,
                    // goes on to send.
                    if (descriptor == null) {
                        error("BLEGattServer", "sendNotification", "BluetoothGattDescriptor is null");
                    } else if (Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE)) {
                        // 通知が無効なので送信しない
                    } else {
                        BluetoothManager bluetoothManager = (BluetoothManager) server.context.getSystemService(Context.BLUETOOTH_SERVICE);
                        if (bluetoothManager != null) {
                            // The value is set once and shared by every device notified below.
                            characteristic.setValue(sendData);
                            if (notifyDevice != null) {
                                try {
                                    server.notifyServer.notifyCharacteristicChanged(notifyDevice, characteristic, false);
                                } catch (IllegalArgumentException | NullPointerException e) {
                                    verbose("BLEGattServer", "sendNotification", e, e.getMessage());
                                }
                            } else if (server.notifyDevices == null || server.notifyDevices.isEmpty()) {
                                // 通知先デバイスなし
                            } else {
                                // 接続中のデバイスすべてに通知する
                                for (BluetoothDevice device : server.notifyDevices) {
                                    // Only devices the GATT server still reports as connected are
                                    // notified. A failure for one device is logged, and the loop
                                    // moves on to the next.
                                    int connectionState = bluetoothManager.getConnectionState(device, BluetoothProfile.GATT_SERVER);
                                    if (connectionState == BluetoothProfile.STATE_CONNECTED) {
                                        try {
                                            server.notifyServer.notifyCharacteristicChanged(device, characteristic, false);
                                        } catch (IllegalArgumentException | NullPointerException e) {
                                            verbose("BLEGattServer", "sendNotification", e, e.getMessage());
                                        }
                                    }
                                }
                            }
                        } else {
                            error("BLEGattServer", "sendNotification", "bluetoothManager is null");
                        }
                    }
                }
            } else {
                error("BLEGattServer", "sendNotification", "argument is null");
            }
        }
    };

    private DoAction startServerAction = new DoAction() {

        @Override
        public final void doAction(DoAction.Stopper stopper, Object event) {
            // Cleared first so the idle check in SERVER_RUNNING does not send the region straight
            // back to SERVER_BREAKING.
            isIdle = false;
            // Each enabled server is followed by a 500 ms pause through the stopper, which returns
            // early if the state is left. With both flags at their default of false, nothing is
            // started.
            if (defaults.getBoolean("bleCTSServerEnabled")) {
                gattServer.startServer(1);
                stopper.waitStop(500L);
            }
            // If SERVER_STARTUP is left during the first pause, the second server is never
            // started.
            if (stopper.isStopped()) {
                return;
            }
            if (defaults.getBoolean("bleCANSServerEnabled")) {
                gattServer.startServer(2);
                stopper.waitStop(500L);
            }
        }
    };

    private BleGattServer gattServer = null;
    private Action stopServerAction = new Action() {
        @Override
        public final void execute(Object... args) {
            BleGattServer server = gattServer;
            // Each field is replaced with what closeServer returns. The notify targets are cleared
            // along with the servers.
            server.mainServer = server.closeServer(server.mainServer);
            server.notifyServer = server.closeServer(server.notifyServer);
            server.notifyDevices.clear();
        }
    };

    private Action connectNextAction = new Action() {
        @Override
        public final void execute(Object... args) {
            // Attached to SERVER_RUNNING. connectNextDevice refuses to start anything while that
            // state is inactive, so connections queued in the meantime get their chance here.
            connectNextDevice(BleManager.this);
        }
    };

    private Condition isBluetoothEnabled = new Condition() {
        @Override
        public final boolean check(Object... args) {
            // Uses the cached state, so it reflects the last ON or OFF action, or the adapter's
            // state on first use.
            boolean bluetoothEnabled = (getBluetoothState() == 2);
            return bluetoothEnabled;
        }
    };

    private Condition isScanStopped = new Condition() {
        @Override
        public final boolean check(Object... args) {
            boolean stopped = !ScanSession.isScanning();
            return stopped;
        }
    };

    private Condition isServerIdle = new Condition() {
        @Override
        public final boolean check(Object... args) {
            return isIdle;
        }
    };

    private Condition isRunTimeout = new Condition() {
        @Override
        public final boolean check(Object... args) {
            // A scan mode changed through setParameter ends the current run at once, so the next
            // run uses the new mode.
            if (scanMode != defaults.getInt("bleScanMode")) {
                return true;
            }
            long elapsed = (SystemClock.elapsedRealtime() - scanStartTime);
            PowerManager pm = (PowerManager) context.getSystemService(context.POWER_SERVICE);
            boolean isScreenOn = true;
            // Below API 24 the screen always counts as on, so the shorter bleScanRunTimeout
            // applies.
            if (Build.VERSION.SDK_INT >= 24) {
                isScreenOn = pm.isScreenOn();
            }
            int timeout;
            if (!isScreenOn) {
                timeout = defaults.getInt("bleScanRunTimeoutScreenOff");
            } else {
                timeout = defaults.getInt("bleScanRunTimeout");
            }
            // Example with the defaults: with the screen on, 12000 ms elapsed exceeds 10000, so
            // the scan moves to SCAN_BREAKING. With the screen off, a run may last 1200000 ms,
            // which is 20 minutes.
            return (elapsed > timeout);
        }
    };

    private Count reportInterval = new Count() {
        @Override
        public final int getValue() {
            int interval = defaults.getInt("bleScanReportInterval");
            // The interval has a floor of one second, so a setting of 500 yields 1000. The default
            // is 60000.
            if (interval < 1000) {
                interval = 1000;
            }
            return interval;
        }
    };
    private Count pollingInterval = new Count() {
        @Override
        public final int getValue() {
            int interval = defaults.getInt("bleScanRunPollingInterval");
            // A polling interval of zero or less is passed on as -1. The default is 5000.
            if (interval <= 0) {
                interval = -1;
            }
            return interval;
        }
    };
    private Count scanBreakTimeout = new Count() {
        @Override
        public final int getValue() {
            int breakTimeout = defaults.getInt("bleScanBreakTimeout");
            // A negative break time is clamped to 0. The default is 2000 ms.
            if (breakTimeout < 0) {
                breakTimeout = 0;
            }
            return breakTimeout;
        }
    };
    private Count serverBreakTimeout = new Count() {
        @Override
        public final int getValue() {
            int breakTimeout = defaults.getInt("bleServerBreakTimeout");
            if (breakTimeout < 0) {
                breakTimeout = 0;
            }
            return breakTimeout;
        }
    };

    private Count randomDelay = new Count() {
        @Override
        public final int getValue() {
            // nextInt(1000) gives 0 to 999, so the delay falls between 1000 and 1999 ms.
            int interval = new Random().nextInt(1000) + 1000;
            return interval;
        }
    };

    private CompositeState serverState = null;

    private ResultCallback eventNotifier = new ResultCallback() {
        @Override
        public void onResult(Object event, EventResult result) {
            // Logging only: SUCCESS is logged as a state change, and any other result as the state
            // being kept.
            if (result == EventResult.SUCCESS) {
                debug(TAG, "eventCallback", "change : state=", stateMachine, " / ", event);
            } else {
                debug(TAG, "eventCallback", "keep   : state=", stateMachine, " / ", event);
            }
        }
    };

    /**
     * SystemClock.elapsedRealtime at the last successful scan start, in milliseconds.
     */
    private long scanStartTime = 0;

    /**
     * Incremented on each connected event and reset together with connectionCount on entering
     * BLUETOOTH_ON.
     */
    int connectedCount = 0;
    /**
     * Creation time in milliseconds, taken from the monotonic nanoTime clock.
     */
    long startTimeMillis = 0;

    /**
     * 0 before the first read or when no adapter exists, 1 when off, 2 when on. It is written by
     * getBluetoothState and by the ON and OFF actions.
     */
    private int bluetoothState = 0;

    /**
     * Runs on the BLEManagerHandler thread created in the constructor. Listener callbacks are
     * posted to it.
     */
    Handler handler;

    /**
     * Shared tunables, read at each use, so changes made by setParameter apply on the next read.
     * Values that feed timers and SystemClock comparisons are in milliseconds.
     */
    protected static Bundle defaults;
    static {
        defaults = new Bundle();
        defaults.putInt("bleParallelConnectionLimit", 1);
        // connectNextDevice stops starting connections once connectedDevices reaches this count.
        defaults.putInt("bleConnectionLimit", 3);
        defaults.putInt("bleScanReportInterval", 60*1000);
        defaults.putInt("bleScanRunPollingInterval", 5*1000);
        defaults.putInt("bleScanRunTimeout", 10*1000);
        defaults.putInt("bleScanRunTimeoutScreenOff", 20*60*1000);
        defaults.putInt("bleScanBreakTimeout", 2000);
        defaults.putInt("bleServerBreakTimeout", 2000);
        defaults.putInt("bleWakeLockForScanTimeout", 0);
        defaults.putInt("bleScanMode", ScanSettings.SCAN_MODE_LOW_LATENCY);
        defaults.putBoolean("bleOsMessageFromBluetooth", false);
        defaults.putBoolean("bleCTSServerEnabled", false);
        defaults.putBoolean("bleCANSServerEnabled", false);
        defaults.putBoolean("bleWakeLockForScan", true);
    }

    private PowerManager.WakeLock wakeLock;

    /**
     * Run by connectNextDevice after its communicator has left the queue and taken the connecting
     * slot.
     */
    interface Callback {
        void execute();
    }

    /**
     * Throws IllegalArgumentException for a null context. Otherwise it starts the handler thread,
     * prepares a partial wake lock and registers the system Bluetooth state receiver and the local
     * connection receiver. It also creates the scanner and the GATT server, but the state machine
     * is only built by the first event.
     */
    private BleManager(Context context) {
        super();
        debug(TAG, "init", "Start");
        if (context == null) {
            throw new IllegalArgumentException("context = " + context);
        }
        this.context = context;

        HandlerThread handlerThread = new HandlerThread("BLEManagerHandler");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());

        PowerManager manager = (PowerManager) this.context.getSystemService(Context.POWER_SERVICE);
        this.wakeLock = manager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);

        startTimeMillis = System.nanoTime()/1000000;

        IntentFilter stateFilter = new IntentFilter();
        stateFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        context.registerReceiver(stateReceiver, stateFilter);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ACTION_DEVICE_DISCONNECTED");
        intentFilter.addAction("ACTION_DEVICE_CONNECTING");
        intentFilter.addAction("ACTION_DEVICE_CONNECTED");
        LocalBroadcastManager.getInstance(this.context).registerReceiver(connectionReceiver, intentFilter);

        this.scanner = BleScanner.create(deviceFoundCallback);
        this.gattServer = new BleGattServer(context);
        debug(TAG, "init", "End");
    }

    public static synchronized BleManager getInstance() {
        return instance;
    }

    /**
     * Locked on the class, so concurrent first calls build a single instance. The context passed
     * on later calls is ignored.
     */
    public static synchronized BleManager getOrCreate(Context context) {
        if (instance == null) {
            instance = new BleManager(context);
        }
        return instance;
    }

    public static void setParameter(Bundle params) {
        Set<String> keys = defaults.keySet();
        // The current key set is handed to BundleUtil.copyKeys and the result is merged over
        // defaults. The full params bundle still goes on to GattCommunicator.
        defaults.putAll(BundleUtil.copyKeys(params, keys));
        GattCommunicator.setParameter(params);
        debug(TAG, "setParameter", defaults);
    }

    private void dispatchEvent(Object event, Object... args) {
        // Asynchronous. eventNotifier logs whether the event changed state.
        getStateMachine().issueEventAsync(event, eventNotifier, args);
    }

    boolean isConnecting(GattCommunicator communicator) {
        boolean connecting = communicator != null && communicator.equals(this.connectingDevice);
        return connecting;
    }

    private void dispatchEventAsync(Object event, Object[] args) {
        // Asynchronous with no result callback; deviceFoundCallback uses it for scan hits.
        getStateMachine().issueEventAsync(event, null, args);
    }

    /**
     * 接続待ちキューの先頭デバイスについて、条件を満たせば接続を開始する。
     */
    static void connectNextDevice(BleManager manager) {
        // A connection starts only if all of these hold: the queue has an entry, no connection is
        // in progress, connectedDevices is below bleConnectionLimit, the head has a stored
        // callback and SERVER_RUNNING is active. Example with the default limit of 3: two
        // connected plus one queued starts the queued one, while three connected leaves it
        // waiting.
        DualQueue<GattCommunicator> waitQueue = manager.connectWaitQueue;
        if (!(waitQueue.highPriority.isEmpty() && waitQueue.lowPriority.isEmpty())) {
            boolean connecting = manager.connectingDevice != null;
            if (!connecting) {
                boolean limitReached = defaults.getInt("bleConnectionLimit") <= manager.connectedDevices.size();
                if (!limitReached) {
                    HashMap<GattCommunicator, Callback> callbacks = manager.deviceCallbacks;
                    DualQueue<GattCommunicator> queue = manager.connectWaitQueue;
                    Object next;
                    // The head is only peeked at this point. A head without a callback therefore
                    // stays in place and blocks every entry behind it, including the whole low
                    // queue when it sits in the high one.
                    if (queue.highPriority.size() > 0) {
                        next = queue.highPriority.peek();
                    } else if (queue.lowPriority.size() <= 0) {
                        next = null;
                    } else {
                        next = queue.lowPriority.peek();
                    }
                    if (callbacks.get(next) != null && manager.isServerRunning()) {
                        Object polled = null;
                        // Polls the same queue the peek used, so polled is the head that was just
                        // checked.
                        if (queue.highPriority.size() > 0) {
                            polled = queue.highPriority.poll();
                        } else if (queue.lowPriority.size() > 0) {
                            polled = queue.lowPriority.poll();
                        }
                        manager.connectingDevice = (GattCommunicator) polled;
                        // The callback runs synchronously with the slot already taken, so a nested
                        // call to connectNextDevice from inside it starts nothing more.
                        manager.deviceCallbacks.get(manager.connectingDevice).execute();
                        debug(TAG, "execNextConnectDevice", "connected:", manager.connectedDevices,
                                ", connecting:", manager.connectingDevice, ", wait:", manager.connectWaitQueue,
                                ", serverRunning:", manager.isServerRunning());
                        return;
                    }
                }
            }
        }
        debug(TAG, "execNextConnectDevice", "connected:", manager.connectedDevices,
                ", connecting:", manager.connectingDevice, ", wait:", manager.connectWaitQueue,
                ", serverRunning:", manager.isServerRunning());
    }

    /**
     * Returns null when the system provides no Bluetooth service.
     */
    private BluetoothAdapter getBluetoothAdapter() {
        BluetoothAdapter adapter = null;
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        if (manager != null) {
            adapter = manager.getAdapter();
        }
        return adapter;
    }

    final Boolean isServerRunning() {
        // Returns false before the state machine has been built, because serverState is only
        // assigned there.
        return serverState != null && serverState.isActive();
    }

    /**
     * Built and started once, under the instance lock, on first use. The root forks into
     * BLUETOOTH_ON or BLUETOOTH_OFF by the current adapter state. BLUETOOTH_ON holds two regions:
     * one for scanning, with WAIT_SCAN and SCANNING, and one for the servers, which move from
     * WAIT_RANDOM to SERVER_STARTUP, SERVER_RUNNING and SERVER_BREAKING, and back to
     * SERVER_STARTUP.
     */
    private synchronized StateMachine getStateMachine() {
        if (this.stateMachine == null) {
            this.stateMachine = new StateMachine("BLEManager");

            // Bluetooth
            ForkState bluetoothForkState = new ForkState(this.stateMachine, "BRANCH_BLUETOOTH_STATE");
            CompositeState bluetoothOff = new CompositeState(this.stateMachine, onBluetoothOff, null, null, "BLUETOOTH_OFF");
            CompositeState bluetoothOn = new CompositeState(this.stateMachine, onBluetoothOn, null, stopServerAction, "BLUETOOTH_ON")
                    .addEntryAction(resetCounters);

            // ON
            Region bluetoothOnRegion;
            bluetoothOnRegion = bluetoothOn.addRegion();
            CompositeState waitScan = new CompositeState(bluetoothOnRegion, null, null, applyScanFilters, "WAIT_SCAN");
            CompositeState scanning = new CompositeState(bluetoothOnRegion, null, null, reportScanTimeout, "SCANNING");

            Region serverStateRegion = bluetoothOn.addRegion();
            CompositeState waitRandom = new CompositeState(serverStateRegion, null, null, null, "WAIT_RANDOM");
            CompositeState serverStartup = new CompositeState(serverStateRegion, null, startServerAction, null, "SERVER_STARTUP");
            CompositeState serverRunning = new CompositeState(serverStateRegion, connectNextAction, null, null, "SERVER_RUNNING");
            CompositeState serverBreaking = new CompositeState(serverStateRegion, stopServerAction, null, null, "SERVER_BREAKING");
            // Kept so that isServerRunning can ask whether this state is active.
            serverState = serverRunning;

            Region scanningRegion = scanning.addRegion();
            CompositeState scanRunning = new CompositeState(scanningRegion, startScanning, null, stopScanning, "SCAN_RUNNING");
            CompositeState scanBreaking = new CompositeState(scanningRegion, acquireWakeLock, null, releaseWakeLock, "SCAN_BREAKING");
            FinalState endScanning = new FinalState(scanningRegion, "END_SCANNING");

            // Transitions
            bluetoothForkState.addTransactions(isBluetoothEnabled, bluetoothOn, null, bluetoothOff, null);

            bluetoothOff.addEventTransaction("EVT_BLUETOOTH_ON", null, bluetoothOn, null);

            bluetoothOn.addEventTransaction("EVT_BLUETOOTH_OFF", null, bluetoothOff, null);
            // These three events have no target state, so only their counter actions run.
            bluetoothOn.addEventTransaction("EVT_DEVICE_CONNECTING", null, null, incrementConnecting);
            bluetoothOn.addEventTransaction("EVT_DEVICE_DISCONNECTED", null, null, decrementConnecting);
            bluetoothOn.addEventTransaction("EVT_DEVICE_CONNECTED", null, null, incrementConnected);

            serverRunning.addEventTransaction("CMD_SEND_NOTIFICATION", null, null, sendNotificationAction);
            // Leaves for SERVER_BREAKING once no connection is counted as connecting.
            serverRunning.addTransaction(isServerIdle, serverBreaking, null);

            serverStartup.addTransaction(null, serverRunning, null);

            waitScan.addEventTransaction("CMD_START_SCAN", null, scanning, startScanAction);
            waitScan.addEventTransaction("CMD_STOP_SCAN", null, null, stopScanAction);

            scanning.addEventTransaction("EVT_SCAN_TIMEOUT", null, null, onScanTimeout);
            scanning.addEventTransaction("EVT_FIND_DEVICE", null, null, onDeviceFound);
            scanning.addEventTransaction("CMD_START_SCAN", null, null, startScanAction);
            scanning.addEventTransaction("CMD_STOP_SCAN", null, null, stopScanAction);
            // Returns to WAIT_SCAN running endScanAction. The inner SCAN_RUNNING and SCAN_BREAKING
            // states both lead to END_SCANNING once ScanSession reports that no scan is active.
            scanning.addTransaction(null, waitScan, endScanAction);

            scanRunning.addTransaction(isScanStopped, endScanning, null);
            scanBreaking.addTransaction(isScanStopped, endScanning, null);

            // Every reportInterval, 60 s by default, endScanAction runs with no change of state.
            scanning.addTimedTransaction(null, null, endScanAction, reportInterval, reportInterval, eventNotifier, "TIMEOUT_SCAN_REPORT");

            // Checked every pollingInterval. Once isRunTimeout holds, scanning pauses in
            // SCAN_BREAKING for scanBreakTimeout and then runs again.
            scanRunning.addTimedTransaction(isRunTimeout, scanBreaking, null, pollingInterval, pollingInterval, "TIMEOUT_RUN_SCAN");
            scanBreaking.addTimedTransaction(null, scanRunning, null, scanBreakTimeout, null, "TIMEOUT_BREAK_SCAN");

            // After serverBreakTimeout, 2000 ms by default, the stopped servers are started again.
            serverBreaking.addTimedTransaction(null, serverStartup, null, serverBreakTimeout, null, eventNotifier, "TIMEOUT_BREAK_SERVER");

            // SERVER_STARTUP begins after the random 1 to 2 second delay from randomDelay.
            waitRandom.addTimedTransaction(null, serverStartup, null, randomDelay, null, eventNotifier, "TIMEOUT_RANDOM_1_2_SEC");

            this.stateMachine.start();
        }
        return this.stateMachine;
    }

    /**
     * デバイス通信のために {@link GattCommunicator} のインスタンスを取得する。<br>
     * 返値は {@code BluetoothDevice} クラスのインスタンスをラップしたものである。
     *
     * @param address デバイスのMACアドレス
     * @return {@code GattCommunicator} クラスのインスタンス
     */
    public final GattCommunicator getRemoteDevice(String address) {
        BluetoothAdapter bluetoothAdapter = this.getBluetoothAdapter();
        final BluetoothDevice bluetoothDevice;
        if (bluetoothAdapter == null) {
            warning(TAG, "getRemoteDevice", "bluetoothAdapter is null");
            bluetoothDevice = null;
        } else {
            // BluetoothAdapter.getRemoteDevice throws IllegalArgumentException for an invalid
            // address, and the exception is not caught here.
            bluetoothDevice = bluetoothAdapter.getRemoteDevice(address);
        }
        GattCommunicator device = null;
        if (bluetoothDevice != null) {
            // The name is read from the device and 0 is passed for the long argument.
            device = GattCommunicator.create(bluetoothDevice, bluetoothDevice.getName(), 0L, this.context);
        }
        return device;
    }

    /**
     * Bluetoothデバイスのスキャンを開始する。
     *
     * @param services  受信するデバイスが公開しているサービスUUIDのリスト
     * @param devices   受信するデバイスのMACアドレスリスト
     * @param callback  スキャン結果の通知先インスタンス
     * @return {@link jp.co.ixdadex.healthcare.communicationlibrary.util.FlagNode} 結果コード
     */
    public final FlagNode startScan(String[] services, String[] devices, ScanCallback callback) {
        debug(TAG, "startScan", "(", services, ", ", devices, ", ", 0, ")");
        // These checks run before any event is issued: no adapter returns code 1, and a null
        // callback returns code 4.
        boolean util = this.getBluetoothAdapter() != null;
        if (!util) {
            error(TAG, "startScan", "bluetooth unsupported");
            return BleResults.create(1);
        }
        if (callback == null) {
            error(TAG, "startScan", "illegal argument");
            return BleResults.create(4);
        }
        // The scan mode is passed as 0 here. startScanAction reads these four values by position.
        Object[] eventArgs = new Object[] {services, devices, 0, callback};
        // Issued synchronously so the result can be mapped: SUCCESS gives code 0 and anything else
        // gives code 2. eventNotifier is called by hand because this call takes no result
        // callback.
        EventResult result = getStateMachine().issueEventSync("CMD_START_SCAN", eventArgs);
        boolean success = (result == EventResult.SUCCESS);
        eventNotifier.onResult("CMD_START_SCAN", result);
        FlagNode code;
        if (success) {
            code = BleResults.create(0);
        } else {
            code = BleResults.create(2);
        }
        debug(TAG, "startScan", code);
        return code;
    }

    public final void sendNotification(UUID serviceUUID, UUID charaUUID, byte[] sendData, GattCommunicator bleDevice) {
        BluetoothDevice notifyDevice = null;
        // A null communicator leads the action to notify every subscribed, connected device.
        if (bleDevice != null) {
            notifyDevice = bleDevice.device;
        }
        dispatchEvent("CMD_SEND_NOTIFICATION", serviceUUID, charaUUID, sendData, notifyDevice);
    }

    public final void stopScan(ScanCallback callback) {
        // Handled by stopScanAction in both WAIT_SCAN and SCANNING. A null callback is passed
        // straight through to ScanSession.stop.
        dispatchEvent("CMD_STOP_SCAN", callback);
    }

    public final int getBluetoothState() {
        BluetoothAdapter adapter = getBluetoothAdapter();
        if (adapter == null) {
            debug(TAG, "getBluetoothState", "bluetooth is not available");
            return 0;
        }
        // Seeds the cache from the adapter on first read. Later changes come only from the ON and
        // OFF actions.
        if (this.bluetoothState == 0) {
            if (adapter.isEnabled()) {
                this.bluetoothState = 2;
            } else {
                this.bluetoothState = 1;
            }
        }
        return this.bluetoothState;
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            this.context.unregisterReceiver(stateReceiver);
        } finally {
            super.finalize();
        }
    }
}
