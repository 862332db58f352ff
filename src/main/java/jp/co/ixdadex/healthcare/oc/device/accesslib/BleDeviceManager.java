package jp.co.ixdadex.healthcare.oc.device.accesslib;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import jp.co.ixdadex.healthcare.communicationlibrary.ble.BleManager;
import jp.co.ixdadex.healthcare.communicationlibrary.ohq.OhqBleManager;
import jp.co.ixdadex.healthcare.oc.device.ohq.OhqBleDevice;
import jp.co.ixdadex.healthcare.oc.device.ohq.OhqDeviceManager;
import jp.co.ixdadex.healthcare.oc.device.ohq.StateListenerAdapter;
import jp.co.ixdadex.healthcare.oc.device.ohq.OnStateChangeListener;

/**
 * This class is responsible for BLE peripheral device operation.
 * <ul>
 * <li>Performs search operation of peripheral device using regular expression filters</li>
 * <li>Connects to peripheral devices</li>
 * </ul>
 * <p/>
 * All operations are executed exclusively on a dedicated worker thread.
 * If Bluetooth is not available, the error is notified through the callback interface.
 */
public final class BleDeviceManager {
    /* Location permissions required for scanning */
    private static final String[] LOCATION_PERMISSIONS = new String[]{
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
    };

    /* Hash ID used when connecting and retrieving */
    private static final String HASH_ID = "00112233445566778899AABBCCDDEEFF";

    /* Singleton pattern */
    private static BleDeviceManager instance = null;

    /**
     * Started once in the constructor. Its looper backs the manager handler, the scan controller,
     * connectors, commanders and retrievers.
     */
    private final HandlerThread workerThread;
    /**
     * Messages posted here run one at a time on the worker thread, so the state below is read and
     * written without locks. ScanStopTask also posts messages 7 and 9 here from its own threads.
     */
    public final Handler handler;
    public final Looper looper;
    /**
     * Set from the power status in the constructor, then changed only by message 10. Every
     * operation except disconnect checks it before doing any work.
     */
    public ErrorCodes.PowerState bluetoothState = ErrorCodes.PowerState.Off;

    public final Context context;
    final ScanController peripheralScanner;
    /**
     * Keyed by local name, which allows at most one retrieve per name. Message 6 adds entries,
     * RetrieveResultAdapter removes one when its retrieve finishes, and message 7 clears them all.
     */
    final HashMap<String, DeviceRetriever> retrievers;

    // Callbacks of the stop operations that are in progress
    private StopCallback pendingStopCallback;
    private RetrieveStopCallback retrieveStopCallback;

    /**
     * Callback interface for the scan cancel operation.
     */
    public interface CancelCallback {
        /**
         * Notifies the normal result of the scan cancel operation.
         */
        void onCancelled();
    }

    /**
     * Callback interface for stopping the scan and connection operation of peripheral device.
     */
    public interface StopCallback {
        /**
         * Notifies the normal result of stopping the scan and connection operation.
         */
        void onStopped();
    }

    /**
     * Callback interface for stopping the retrieve operation of peripheral device.
     */
    public interface RetrieveStopCallback {
        /**
         * Notifies the normal result of stopping the retrieve operation.
         */
        void onStopped();
    }

    /**
     * Specify the scan result notification destination.
     */
    public interface ScanCallback {
        /**
         * Notifies the results of the scan operation.
         *
         * @param aLocalName Local name.
         * @param aAttribute Attribute.
         * @param aError Error.
         *               null if a normal result.
         *               If an error occurs, see AccessLibException.
         */
        void onScanned(String aLocalName, Bundle aAttribute, AccessLibException aError);
    }

    /**
     * Callback interface for peripheral device retrieving.
     */
    public interface RetrieveCallback {
        /**
         * Notifies the result of retrieving operation.
         *
         * @param aCommander {@link PeripheralCommander}.
         * @param aError {@link jp.co.ixdadex.healthcare.oc.device.accesslib.AccessLibException}.
         *               null if a normal result.
         *               If an error occurs, see AccessLibException.
         */
        void onRetrieved(PeripheralCommander aCommander, AccessLibException aError);
    }

    /**
     * Callback interface for connecting operation.
     */
    public interface ConnectCallback {
        /**
         * Notifies the result of connecting operation.
         *
         * @param aDevice {@link PeripheralDevice}.
         * @param aError {@link jp.co.ixdadex.healthcare.oc.device.accesslib.AccessLibException}.
         *               null if a normal result.
         *               If an error occurs, see AccessLibException.
         */
        void onConnected(PeripheralDevice aDevice, AccessLibException aError);
    }

    /**
     * Callback interface for disconnecting.
     */
    public interface DisconnectCallback {
        /**
         * Notifies the result of disconnecting operation.
         *
         * @param aDevice {@link PeripheralDevice}.
         * @param aError {@link jp.co.ixdadex.healthcare.oc.device.accesslib.AccessLibException}.
         *               null if a normal result.
         *               If an error occurs, see AccessLibException.
         */
        void onDisconnected(PeripheralDevice aDevice, AccessLibException aError);
    }

    /**
     * Dispatches on msg.what: 1 scan, 2 scan cancel, 3 connect to retrieve, 4 connect, 5
     * disconnect, 6 retrieve by attribute, 7 retrieve stop, 8 stop scan and connecting, 9 all
     * stopped, 10 Bluetooth state changed. msg.obj is an Object[] read with unchecked casts, so
     * each sender must fill the slots in exactly the order read here.
     */
    static final class ManagerHandler extends Handler {
        /**
         * Weak, so queued messages do not keep the manager alive.
         */
        private final WeakReference<BleDeviceManager> managerRef;

        public ManagerHandler(BleDeviceManager aManager, Looper aLooper) {
            super(aLooper);
            managerRef = new WeakReference<BleDeviceManager>(aManager);
        }

        @Override
        @SuppressWarnings("unchecked")
        public final void handleMessage(Message msg) {
            BleDeviceManager manager = managerRef.get();
            // Once the manager is gone, messages are dropped and no callback is invoked.
            if (null == manager) {
                return;
            }
            switch (msg.what) {
                case 1: { // scan
                    Object[] objs = (Object[])msg.obj;
                    ArrayList<String> filteringList  = (ArrayList<String>) objs[0];
                    int timeout      = (Integer) objs[1];
                    ScanCallback callback    = (ScanCallback) objs[2];

                    ConnectLog.logEntry();

                    // With Bluetooth off, each operation reports the failure through its callback
                    // instead of throwing.
                    if (false == manager.isBluetoothOn()) {
                        ConnectLog.logWarning("Bluetooth is not available.");
                        callback.onScanned(null, null,
                                           AccessLibException.createWlapi(ErrorCodes.OperationError.BluetoothNotWork));
                        break;
                    }

                    // While a stop of scan and connecting is pending, pendingStopCallback is
                    // non-null, and new scans are refused until message 9 clears it.
                    if (null != manager.pendingStopCallback) {
                        ConnectLog.logWarning("Operation canceled by other operation.");
                        callback.onScanned(null, null,
                                AccessLibException.createWlapiWithMessage(ErrorCodes.OperationError.InvalidOperation,
                                                                           "Operation canceled by other operation."));
                        break;
                    }

                    // 0 means the default timeout
                    if (0 == timeout) {
                        timeout = 15;
                    }

                    // ScanCompletionAdapter reports each result and registers a connector for
                    // every device found.
                    manager.peripheralScanner.start(filteringList, timeout,
                            new ScanCompletionAdapter(manager, callback));
                    break;
                }

                case 2: { // scan cancel
                    CancelCallback callback = (CancelCallback) ((Object[]) msg.obj)[0];

                    ConnectLog.logEntry();

                    // With Bluetooth off there is nothing to stop, so the cancel reports success
                    // at once.
                    if (false == manager.isBluetoothOn()) {
                        ConnectLog.logWarning("Bluetooth is not available.");
                        callback.onCancelled();
                        break;
                    }

                    manager.peripheralScanner.stop(ErrorCodes.OperationError.Canceled,
                                                   new CancelCallbackAdapter(manager, callback));
                    break;
                }

                case 3: { // connect to retrieve by local name
                    Object[] objs = (Object[])msg.obj;
                    final ErrorCodes.AuthenticationType mode = (ErrorCodes.AuthenticationType) objs[0];
                    final String localName                   = (String) objs[1];
                    final int timeout                        = (Integer) objs[2];
                    RetrieveCallback callback2               = (RetrieveCallback) objs[3];

                    ConnectLog.logEntry("localName:" + localName + " aMode:" + mode + " aTimeoutInterval:" + timeout);

                    if (false == manager.isBluetoothOn()) {
                        ConnectLog.logWarning("Bluetooth is not available.");
                        callback2.onRetrieved(null,
                                              AccessLibException.createWlapi(ErrorCodes.OperationError.BluetoothNotWork));
                        break;
                    }

                    // Only a device whose connector is already in the registry can be found here.
                    // Scan results are what add connectors to the registry.
                    final DeviceConnector connector =
                            ConnectorRegistry.getInstance().findConnectorByLocalName(localName);
                    if (null == connector) {
                        String errMsg = "Not found specified peripheral that named " + localName + ".";
                        ConnectLog.logWarning(errMsg);
                        callback2.onRetrieved(null,
                                              AccessLibException.createWlapiWithMessage(ErrorCodes.OperationError.PeripheralNotFound, errMsg));
                        break;
                    }

                    // A retrieve under the same local name blocks this request, including one
                    // started by message 6.
                    if (manager.retrievers.containsKey(localName)) {
                        ConnectLog.logWarning("Operation already in progress.");
                        callback2.onRetrieved(null,
                                      AccessLibException.createWlapi(ErrorCodes.OperationError.InvalidOperation));
                        break;
                    }

                    if (null != manager.pendingStopCallback) {
                        ConnectLog.logWarning("Operation canceled by other operation.");
                        callback2.onRetrieved(null,
                                      AccessLibException.createWlapiWithMessage(ErrorCodes.OperationError.InvalidOperation,
                                                                                 "Operation canceled by other operation."));
                        break;
                    }

                    // 0 means the default timeout
                    int t = (0 == timeout)? 15 : timeout;
                    // On success, ConnectToRetrieveAdapter wraps this connector in a
                    // PeripheralCommander.
                    connector.connect2(mode, HASH_ID, t,
                            new ConnectToRetrieveAdapter(manager, localName, callback2, connector));
                    break;
                }

                case 4: { // connect
                    Object[] objs = (Object[])msg.obj;
                    final PeripheralDevice peripheral = (PeripheralDevice) objs[0];
                    ConnectCallback callback3         = (ConnectCallback) objs[1];

                    ConnectLog.logEntry("localName:" + peripheral.localName);

                    if (false == manager.isBluetoothOn()) {
                        ConnectLog.logWarning("Bluetooth is not available.");
                        callback3.onConnected(null,
                                              AccessLibException.createWlapi(ErrorCodes.OperationError.BluetoothNotWork));
                        break;
                    }

                    DeviceConnector connector2 =
                            ConnectorRegistry.getInstance().getConnector(peripheral.uuid);

                    if (null == connector2) {
                        ConnectLog.logWarning("Connector cannot be null.");
                        callback3.onConnected(null,
                                              AccessLibException.createWlapi(ErrorCodes.OperationError.PeripheralNotFound));
                        break;
                    }

                    connector2.cancelConnect(new ConnectCancelAdapter(manager, peripheral, callback3, connector2));
                    break;
                }

                case 5: { // disconnect
                    Object[] objs = (Object[]) msg.obj;
                    final ConnectCallback disconnectCallback = (ConnectCallback) objs[0];
                    final PeripheralDevice peripheralDevice = (PeripheralDevice) objs[1];

                    ConnectLog.logEntry("localName:" + peripheralDevice.localName);

                    DeviceConnector connector3 = ConnectorRegistry.getInstance().getConnector(peripheralDevice.uuid);

                    // With no connector, the request ends here and disconnectCallback is never
                    // invoked.
                    if (null == connector3) {
                        ConnectLog.logWarning("Connector cannot be null.");
                        break;
                    }

                    // Disconnect only registers the listener on the connector, and null clears it.
                    // It makes no Bluetooth check and gives no immediate result.
                    if (null != disconnectCallback) {
                        connector3.setDisconnectListener(disconnectCallback);
                    } else {
                        connector3.setDisconnectListener(null);
                    }
                    break;
                }

                case 6: { // retrieve by attribute
                    Object[] objs = (Object[])msg.obj;

                    final String localName3 = (String) objs[0];
                    final Bundle attribute  = (Bundle) objs[1];
                    int timeout3            = (Integer) objs[2];
                    final RetrieveCallback callback4 = (RetrieveCallback) objs[3];

                    ConnectLog.logEntry("localName:" + localName3 + " aTimeoutInterval:" + timeout3);

                    if (false == manager.isBluetoothOn()) {
                        ConnectLog.logWarning("Bluetooth is not available.");
                        callback4.onRetrieved(null,
                                              AccessLibException.createWlapi(ErrorCodes.OperationError.BluetoothNotWork));
                        break;
                    }

                    // One retrieve per local name at a time.
                    if (manager.retrievers.containsKey(localName3)) {
                        ConnectLog.logWarning("Operation already in progress.");
                        callback4.onRetrieved(null,
                                              AccessLibException.createWlapi(ErrorCodes.OperationError.InvalidOperation));
                        break;
                    }

                    DeviceConnector connector4 = ConnectorRegistry.getInstance().findConnectorByLocalName(localName3);
                    // A device never scanned has no connector, and skips these checks.
                    if (null != connector4) {
                        if (connector4.isConnecting()) {
                            ConnectLog.logWarning("Operation already in progress.");
                            callback4.onRetrieved(null,
                                                  AccessLibException.createWlapi(ErrorCodes.OperationError.InvalidOperation));
                            break;
                        }

                        // A connector in state 8 is reported to the caller as already connected.
                        if (8 == connector4.getState()) {
                            ConnectLog.logWarning("Already connected.");
                            callback4.onRetrieved(null,
                                    AccessLibException.createWlapiWithMessage(ErrorCodes.OperationError.InvalidOperation,
                                                                               "Already connected."));
                            break;
                        }
                    }

                    // A pending stop of either kind blocks new retrieves.
                    if (null != manager.retrieveStopCallback || null != manager.pendingStopCallback) {
                        ConnectLog.logWarning("Operation canceled by other operation.");
                        callback4.onRetrieved(null,
                                              AccessLibException.createWlapiWithMessage(ErrorCodes.OperationError.InvalidOperation,
                                                                                         "Operation canceled by other operation."));
                        break;
                    }

                    // Create the retriever for the local name
                    Context retrieverContext = manager.context;
                    // The retriever shares the manager's looper, so its handler runs on this
                    // worker thread and the direct doRetrieve call below is the branch taken.
                    Looper retrieverLooper = manager.looper;
                    ConnectLog.logEntry();
                    DeviceRetriever retriever;
                    // A missing context, name or looper fails through the callback with Unknown
                    // instead of throwing.
                    if (null == retrieverContext) {
                        ConnectLog.logWarning("aContext cannot be null");
                        retriever = null;
                    } else if (null == localName3) {
                        ConnectLog.logWarning("aLocalName cannot be null");
                        retriever = null;
                    } else if (null != retrieverLooper) {
                        retriever = new DeviceRetriever();
                        retriever.context = retrieverContext;
                        retriever.localName = localName3;
                        retriever.looper = retrieverLooper;
                        retriever.handler = new DeviceRetriever.RetrieveHandler(retriever, retrieverLooper);
                    } else {
                        ConnectLog.logWarning("aLooper cannot be null");
                        retriever = null;
                    }
                    if (null == retriever) {
                        ConnectLog.logWarning("Initialize retriever failed.");
                        callback4.onRetrieved(null,
                                      AccessLibException.createWlapiWithMessage(ErrorCodes.OperationError.Unknown,
                                                                                 "Initialize retriever failed."));
                        break;
                    }

                    // 0 means the default timeout
                    if (0 == timeout3) {
                        timeout3 = 15;
                    }
                    // The adapter removes this name from retrievers when the retrieve finishes, on
                    // success or error.
                    RetrieveResultAdapter resultAdapter = new RetrieveResultAdapter(manager, localName3, callback4);

                    ConnectLog.logEntry();
                    if (32 != HASH_ID.length() || !HexUtils.isHex(HASH_ID)) {
                        ConnectLog.logWarning("aHashIDHexString must be a hexadecimal string of 32 characters");
                        throw new IllegalArgumentException("aHashIDHexString must be a hexadecimal string of 32 characters");
                    }
                    if (0 > timeout3) {
                        ConnectLog.logWarning("aTimeoutInterval cannot be negative value");
                        throw new IllegalArgumentException("aTimeoutInterval cannot be negative value");
                    }

                    // Run directly on the retriever thread, otherwise post to it
                    if (Thread.currentThread() == retriever.handler.getLooper().getThread()) {
                        retriever.retrieve(HASH_ID, attribute, timeout3, resultAdapter);
                    } else {
                        Object[] retrieveObjs = new Object[4];
                        retrieveObjs[0] = HASH_ID;
                        retrieveObjs[1] = attribute;
                        retrieveObjs[2] = timeout3;
                        retrieveObjs[3] = resultAdapter;
                        retriever.handler.sendMessage(retriever.handler.obtainMessage(0, retrieveObjs));
                    }
                    manager.retrievers.put(localName3, retriever);
                    break;
                }

                case 7: { // retrieve stop
                    RetrieveStopCallback callback5 = (RetrieveStopCallback) ((Object[]) msg.obj)[0];

                    ConnectLog.logEntry();

                    if (false == manager.isBluetoothOn()) {
                        ConnectLog.logWarning("Bluetooth is not available.");
                        callback5.onStopped();
                        break;
                    }

                    if (null != manager.retrieveStopCallback) {
                        ConnectLog.logDebug("Operation already in progress.");
                        RetrieveStopCallback lastRetrieveStopCallback = manager.retrieveStopCallback;
                        manager.retrieveStopCallback = new RetrieveStopChain(manager, lastRetrieveStopCallback, callback5);
                    } else {
                        int count_retrievers = manager.retrievers.size();
                        // No retrieves are running, so the stop reports success right away.
                        if (0 == count_retrievers) {
                            ConnectLog.logDebug("retrieve is already stopped.");
                            callback5.onStopped();
                            break;
                        }

                        // The count is one per retriever. CancelRetrieveTask waits on it on its
                        // own thread, so the worker thread is never blocked.
                        CountDownLatch latch = new CountDownLatch(count_retrievers);
                        new Thread(new CancelRetrieveTask(manager, latch, callback5)).start();
                        for (final DeviceRetriever rt : manager.retrievers.values()) {
                            RetrieverCancelCallback cancelCallback = new RetrieverCancelCallback(manager, rt, latch);
                            ConnectLog.logEntry();
                            // Run directly on the retriever thread, otherwise post to it
                            if (Thread.currentThread() == rt.handler.getLooper().getThread()) {
                                rt.cancelRetrieving(cancelCallback);
                            } else {
                                Object[] cancelObjs = new Object[1];
                                cancelObjs[0] = cancelCallback;
                                rt.handler.sendMessage(rt.handler.obtainMessage(1, cancelObjs));
                            }
                        }
                        // The map is cleared at once, without waiting for the cancellations to
                        // report, so a new retrieve for the same name is not refused because of
                        // them.
                        manager.retrievers.clear();
                    }
                    break;
                }

                case 8: { // stop scan and connecting
                    StopCallback callback6 = (StopCallback) ((Object[]) msg.obj)[0];

                    ConnectLog.logEntry();

                    if (false == manager.isBluetoothOn()) {
                        ConnectLog.logWarning("Bluetooth is not available.");
                        callback6.onStopped();
                        break;
                    }

                    // A second stop request joins the first. Both callbacks run once, in request
                    // order, when message 9 arrives.
                    if (null != manager.pendingStopCallback) {
                        ConnectLog.logDebug("Operation already in progress.");
                        StopCallback lastStopCallback = manager.pendingStopCallback;
                        manager.pendingStopCallback = new StopCallbackChain(manager, lastStopCallback, callback6);
                        break;
                    }

                    // Set before the task starts, so scans, connects to retrieve and retrieves
                    // that arrive meanwhile are refused.
                    manager.pendingStopCallback = callback6;
                    ArrayList<DeviceConnector> connecting_connectors = new ArrayList<DeviceConnector>();
                    // Only connectors that are connecting at this moment are cancelled.
                    ArrayList<DeviceConnector> connectors = ConnectorRegistry.getInstance().getAllConnectors();
                    for (DeviceConnector c : connectors) {
                        if (c.isConnecting()) {
                            connecting_connectors.add(c);
                        }
                    }

                    // Stopping blocks for up to 15 seconds, so it runs on its own thread. It posts
                    // message 9 when done.
                    new Thread(new ScanStopTask(manager, connecting_connectors)).start();

                    break;
                }

                case 9: // all stopped
                    ConnectLog.logEntry();

                    // Message 9 is posted only by ScanStopTask, which only message 8 starts after
                    // setting this field. Clearing it after the call lets new operations through
                    // again.
                    manager.pendingStopCallback.onStopped();
                    manager.pendingStopCallback = null;
                    break;

                case 10: { // Bluetooth state changed
                    final ErrorCodes.PowerState newState = (ErrorCodes.PowerState) ((Object[]) msg.obj)[0];

                    ConnectLog.logEntry();

                    // A repeated state is ignored, so one broadcast is sent per real change.
                    if (manager.bluetoothState != newState) {
                        ConnectLog.logInfo("old : " + manager.bluetoothState + ", new : " + newState);

                        manager.bluetoothState = newState;
                        // On power on, every registered connector is dropped under the registry's
                        // lock. Devices must be scanned again before they can be found by local
                        // name.
                        if (ErrorCodes.PowerState.On == manager.bluetoothState) {
                            ConnectorRegistry registry = ConnectorRegistry.getInstance();
                            synchronized (registry) {
                                registry.connectors.clear();
                                ConnectLog.logInfo("Clear connector list.");
                            }
                        }

                        // Sent through LocalBroadcastManager, so it stays inside the app. The
                        // extra carries the new PowerState.
                        Intent intent = new Intent("jp.co.ixdadex.healthcare.WLAPI.BluetoothStateChanged");
                        intent.putExtra("BluetoothState", newState);
                        LocalBroadcastManager.getInstance(manager.context).sendBroadcast(intent);
                    }
                    break;
                }

                default:
                    ConnectLog.logWarning("unknown msg " + msg.what);
                    break;
            }
        }
    }

    private BleDeviceManager(final Context aContext) {
        context = aContext;

        /* Worker thread on which all operations are executed. */
        workerThread = new HandlerThread("jp.co.omrom.healthcare.WLAPI");
        // Must run before getLooper, which waits until the thread's looper is ready.
        workerThread.start();

        looper = workerThread.getLooper();
        handler = new ManagerHandler(this, looper);

        // Set OhqDevice Parameters
        Bundle param = new Bundle();
        param.putInt("bleConnectionOptimizationTimeOut", 5);
        param.putBoolean("bleCTSServerEnabled", false);
        OhqDeviceManager.setParameters(param);
        OhqDeviceManager manager = OhqDeviceManager.getInstance(aContext);

        // Initialize helper classes.
        peripheralScanner = ScanController.create(aContext, looper);

        retrievers = new HashMap<String, DeviceRetriever>();

        // Read once here; later changes arrive only through message 10.
        this.bluetoothState = ErrorCodes.PowerState.fromValue(OhqDeviceManager.getStatus());

        // Forward Bluetooth state changes to the worker thread.
        final Handler mgr_handler = handler;
        // This listener only posts to the worker thread, so bluetoothState is written on that
        // thread alone.
        OnStateChangeListener stateListener = new OnStateChangeListener() {
            @Override
            public final void onStateChanged(int aState) {
                Object[] objs = new Object[1];
                objs[0] = ErrorCodes.PowerState.fromValue(aState);
                mgr_handler.sendMessage(mgr_handler.obtainMessage(10, objs));
            }
        };
        // Chains BleManager to OhqBleManager, then to StateListenerAdapter, then to stateListener,
        // replacing the listeners previously held in those fields.
        OhqBleManager ohqBleManager = OhqDeviceManager.ohqInstance;
        StateListenerAdapter forwarder = new StateListenerAdapter(manager, stateListener);
        ohqBleManager.bluetoothStateListener = forwarder;
        BleManager bleManager = ohqBleManager.bleManager;
        bleManager.callback = ohqBleManager;
    }

    /**
     * Gets an instance this class.
     *
     * @param aContext Context. (Can not be null)
     * @return Instance of BleDeviceManager.
     * @throws IllegalArgumentException aContext is null.
     */
    public synchronized static BleDeviceManager getInstance(Context aContext) {
        ConnectLog.logEntry();

        if (null == aContext) {
            ConnectLog.logFatal("Invalid context.");
            throw new IllegalArgumentException("Invalid context.");
        }

        // The first context passed is kept for the life of the instance; contexts passed on later
        // calls are ignored.
        if (null == instance) {
            instance = new BleDeviceManager(aContext);
        }

        return instance;
    }

    /**
     * Starts to search peripheral devices that match the filter list.
     * <b>Permission required : ACCESS_COARSE_LOCATION and ACCESS_FINE_LOCATION</b>
     *
     * @param aFilteringList Regular expression patterns used to filter devices.
     * @param aTimeoutInterval Timeout for finish scanning. 0 means the default value.
     * @param aCallback Callback interface for the scan results.
     * @throws IllegalArgumentException Argument is incorrect.
     *                                  aFilteringList is empty.
     *                                  The pattern of a regular expression element is wrong.
     *                                          For details, refer to java.util.regex.Pattern.
     *                                  aTimeoutInterval is negative value.
     * @throws SecurityException In case of no permission, this exception will be thrown.
     */
    @SuppressLint("NewApi")
    public void startScan(ArrayList<String> aFilteringList, int aTimeoutInterval, ScanCallback aCallback) {
        ConnectLog.logEntry();

        boolean checkAllPermissionGranted = true;
        int currentVersion = Build.VERSION.SDK_INT;

        // Runtime permissions only exist from Android 6.0 (M).
        if (Build.VERSION_CODES.M <= currentVersion) {
            for (String permission: LOCATION_PERMISSIONS) {
                if (PackageManager.PERMISSION_DENIED == context.checkSelfPermission(permission)) {
                    checkAllPermissionGranted = false;
                    break;
                }
            }
        }

        /* Verifies the necessity permission was granted. */
        if (!checkAllPermissionGranted) {
            ConnectLog.logWarning("Permission denied.");
            throw new SecurityException("Permission denied.");
        }

        /* Verifies the parameter of search condition. */
        if (0 == aFilteringList.size()) {
            ConnectLog.logWarning("aFilteringList cannot be empty");
            throw new IllegalArgumentException("aFilteringList cannot be empty");
        }
        for (int idx = 0; idx < aFilteringList.size(); ++idx) {
            try {
                Pattern.compile(aFilteringList.get(idx));
            } catch (PatternSyntaxException pse) {
                ConnectLog.logWarning("aFilteringList contains the wrong regular expression pattern");
                throw new IllegalArgumentException("aFilteringList contains the wrong " +
                                                   "regular expression pattern");
            }
        }

        // Zero is allowed and becomes the default of 15 on the worker thread.
        if (0 > aTimeoutInterval) {
            ConnectLog.logWarning("aTimeoutInterval cannot be negative value");
            throw new IllegalArgumentException("aTimeoutInterval cannot be negative value");
        }

        // Slot order must match what message 1 reads: list, timeout, callback.
        Object[] objs = new Object[3];
        objs[0] = aFilteringList;
        objs[1] = aTimeoutInterval;
        objs[2] = aCallback;
        /* Executed exclusively on the worker thread. */
        handler.sendMessage(handler.obtainMessage(1, objs));
    }

    /**
     * Stops the scan that is in progress.
     *
     * @param aCallback Callback interface for the scan cancel results.
     */
    public void cancelScan(CancelCallback aCallback) {
        ConnectLog.logEntry();

        Object[] objs = new Object[1];
        objs[0] = aCallback;
        handler.sendMessage(handler.obtainMessage(2, objs));
    }

    /**
     * Connects to a specified peripheral device.
     *
     * @param aPeripheral {@link PeripheralDevice}.
     * @param aCallback ConnectCallback Callback interface for connect result.
     * @throws IllegalArgumentException aPeripheral is null.
     */
    public void connect(PeripheralDevice aPeripheral, ConnectCallback aCallback) {
        ConnectLog.logEntry();

        if (null == aPeripheral) {
            ConnectLog.logWarning("aPeripheral cannot be null");
            throw new IllegalArgumentException("aPeripheral cannot be null");
        }

        // Slot order must match what message 4 reads: peripheral, callback.
        Object[] objs = new Object[2];
        objs[0] = aPeripheral;
        objs[1] = aCallback;
        handler.sendMessage(handler.obtainMessage(4, objs));
    }

    /**
     * Set the options for BLE peripheral device operation.
     * <h3>Available key and argument data type</h3>
     * <table>
     *     <tr><th>Key</th><th>Data type</th><th>Description</th></tr>
     *     <tr><td>"bleCallCreateBondFlag"</td><td>Boolean</td><td>Enable createBond.</td></tr>
     *     <tr><td>"bleCallRemoveBondFlag"</td><td>Boolean</td><td>Enable removeBond.</td></tr>
     * </table>
     * The createBond limit and the unstable connection timeout are always set to fixed values.
     *
     * @param aConfig Specify a key-value pair at aConfig.
     * @throws IllegalArgumentException aConfig is empty.
     */
    public static void setConfig(Bundle aConfig) {
        ConnectLog.logEntry();
        // A null aConfig throws NullPointerException here; only an empty Bundle gets the
        // IllegalArgumentException.
        if (aConfig.isEmpty()) {
            ConnectLog.logWarning("Config cannot be null");
            throw new IllegalArgumentException("Config cannot be null");
        }

        ConnectLog.logDebug(String.valueOf(aConfig));

        // Set BleDeviceManager configuration
        Bundle bleConfig = new Bundle();
        bleConfig.clear();
        if (aConfig.containsKey("bleCallCreateBondFlag")) {
            bleConfig.putBoolean(
                "bleCallCreateBondFlag",
                aConfig.getBoolean("bleCallCreateBondFlag"));
        }

        if (aConfig.containsKey("bleCallRemoveBondFlag")) {
            bleConfig.putBoolean(
                "bleCallRemoveBondFlag",
                aConfig.getBoolean("bleCallRemoveBondFlag"));
        }

        // The bond limit of 5 and the timeout of 1200 are sent on every call, whatever aConfig
        // holds.
        bleConfig.putInt(
            "bleCallCreateBondLimit",
            5);

        bleConfig.putInt(
            "bleUnstableConnectionTimeout",
            1200);

        // Set the parameter to OhqBleDevice.
        OhqBleDevice.setParameters(bleConfig);
    }

    /**
     * Registers a connector for every bonded device whose name matches one of the filters, so a
     * device paired before can be connected by local name without a scan first.
     *
     * @param aFilteringList Regular expression patterns matched against the device names.
     * @return The peripherals registered.
     * @throws IllegalArgumentException aFilteringList is empty or holds a wrong pattern.
     */
    @SuppressLint("MissingPermission")
    public ArrayList<PeripheralDevice> getDevice(ArrayList<String> aFilteringList) {
        ConnectLog.logEntry();
        if (0 == aFilteringList.size()) {
            ConnectLog.logWarning("aFilteringList cannot be empty");
            throw new IllegalArgumentException("aFilteringList cannot be empty");
        }
        ArrayList<Pattern> patterns = new ArrayList<Pattern>();
        try {
            for (String filter : aFilteringList) {
                patterns.add(Pattern.compile(filter));
            }
        } catch (PatternSyntaxException pse) {
            ConnectLog.logWarning("aFilteringList contains the wrong regular expression pattern");
            throw new IllegalArgumentException("aFilteringList contains the wrong regular expression pattern");
        }

        ArrayList<PeripheralDevice> result = new ArrayList<PeripheralDevice>();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (null == adapter || !isBluetoothOn()) {
            ConnectLog.logWarning("Bluetooth is not available.");
            return result;
        }
        for (BluetoothDevice device : adapter.getBondedDevices()) {
            String name = device.getName();
            for (Pattern pattern : patterns) {
                if (null == name || !pattern.matcher(name).find()) {
                    continue;
                }
                Bundle bundle = new Bundle();
                bundle.putString("uuid", device.getAddress());
                bundle.putString("localName", name);
                // A bonded device has no RSSI; 127 is the Bluetooth value for "not available".
                PeripheralDevice peripheral = new PeripheralDevice().fromBundle(OhqDeviceManager.getInstance(context)
                        .findDevice(OhqDeviceManager.DeviceId.fromString(device.getAddress())), bundle, 127);
                if (null != peripheral && (null != ConnectorRegistry.getInstance().getConnector(peripheral.uuid)
                        || null != ConnectorRegistry.getInstance().addConnector(DeviceConnector.create(peripheral, looper)))) {
                    result.add(peripheral);
                }
                break;
            }
        }
        return result;
    }

    /**
     * Asks the peripheral for its status (task 0x04). The response parameters reach
     * aCallback.onSuccess; an error reaches onError with the ordinal of the error code.
     *
     * @param aCommander The connected peripheral.
     * @param aCallback Callback interface for the result.
     */
    public void execute(PeripheralCommander aCommander, final ICompletionCallback aCallback) {
        ConnectLog.logEntry();
        aCommander.sendCommand((byte) 0x04, null, new PeripheralCommander.ResponseCallback() {
            @Override
            public void onResult(byte responseTaskCode, byte[] parameters, AccessLibException exception) {
                if (null == exception) {
                    aCallback.onSuccess(parameters);
                } else {
                    aCallback.onError(((Enum<?>) exception.code).ordinal());
                }
            }
        });
    }

    // Whether Bluetooth is on
    private boolean isBluetoothOn() {
        return ErrorCodes.PowerState.On == bluetoothState;
    }
}
