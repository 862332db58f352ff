/*
 * Runs as a bound, foreground Android service that scans for, connects to and sends treatment
 * commands to the devices in two registered-device slots, and reports events to client Messengers.
 * Scans are queued as a ScanTask through startScan; scan results and connection completions from
 * the access library are posted to eventHandler on the main looper, where handleScanResult decides
 * whether to connect or reconnect and handleConnectCompletion creates or updates the ChannelModel
 * for that device. Each device command is a CommandTask handed to ChannelModel.enterState; it
 * sends from a worker thread, passes the response to channel.receiveResponse on a further thread,
 * and some responses chain the next command. registeredDevices, channels, scannedDevices and the
 * connecting flags are shared by these threads, and a channel's deviceType is an index into
 * registeredDevices. Clients must register a reply Messenger by sending what 0 or 1 to
 * replyMessenger before broadcastMessage can reach them.
 */
package jp.co.ixdadex.healthcare.tensohj.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import jp.co.ixdadex.healthcare.oc.device.accesslib.AccessLibException;
import jp.co.ixdadex.healthcare.oc.device.accesslib.BleDeviceManager;
import jp.co.ixdadex.healthcare.oc.device.accesslib.ConnectLog;
import jp.co.ixdadex.healthcare.oc.device.accesslib.ConnectorRegistry;
import jp.co.ixdadex.healthcare.oc.device.accesslib.DeviceConnector;
import jp.co.ixdadex.healthcare.oc.device.accesslib.ErrorCodes.AuthenticationType;
import jp.co.ixdadex.healthcare.oc.device.accesslib.ErrorCodes.ConnectionError;
import jp.co.ixdadex.healthcare.oc.device.accesslib.ErrorCodes.OperationError;
import jp.co.ixdadex.healthcare.oc.device.accesslib.ErrorCodes.PowerState;
import jp.co.ixdadex.healthcare.oc.device.accesslib.PeripheralCommander;
import jp.co.ixdadex.healthcare.oc.device.accesslib.PeripheralCommander.ResponseCallback;
import jp.co.ixdadex.healthcare.oc.device.accesslib.PeripheralDevice;
import jp.co.ixdadex.healthcare.oc.device.ohq.OhqDevice;
import jp.co.ixdadex.healthcare.oc.device.ohq.OhqDeviceManager;
import jp.co.ixdadex.healthcare.tensohj.R;
import jp.co.ixdadex.healthcare.tensohj.analytics.InfoMessageQueue;
import jp.co.ixdadex.healthcare.tensohj.dialog.AppUtils;
import jp.co.ixdadex.healthcare.tensohj.dialog.AppUtils.BodyPart;
import jp.co.ixdadex.healthcare.tensohj.dialog.AppUtils.ConnectionState;
import jp.co.ixdadex.healthcare.tensohj.dialog.AppUtils.DeviceCommand;
import jp.co.ixdadex.healthcare.tensohj.dialog.AppUtils.DeviceMode;
import jp.co.ixdadex.healthcare.tensohj.dialog.ErrorFactory;
import jp.co.ixdadex.healthcare.tensohj.dialog.ErrorInfo;
import jp.co.ixdadex.healthcare.tensohj.dialog.Logger;
import jp.co.ixdadex.healthcare.tensohj.settings.AppPreferences;
import jp.co.ixdadex.healthcare.tensohj.settings.ChannelModel;
import jp.co.ixdadex.healthcare.tensohj.settings.ChannelModel.ChannelListener;
import jp.co.ixdadex.healthcare.tensohj.settings.ChannelModel.ChannelStatus;
import jp.co.ixdadex.healthcare.tensohj.settings.ChannelModel.CommandTask;
import jp.co.ixdadex.healthcare.tensohj.settings.ChannelModel.StatusCallback;
import jp.co.ixdadex.healthcare.tensohj.settings.DeviceController;
import jp.co.ixdadex.healthcare.tensohj.settings.DeviceController.OperationState;
import jp.co.ixdadex.healthcare.tensohj.settings.DeviceController.SwitchState;
import jp.co.ixdadex.healthcare.tensohj.settings.DeviceController.TreatmentType;
import jp.co.ixdadex.healthcare.tensohj.settings.DevicePreferences;
import jp.co.ixdadex.healthcare.tensohj.settings.IntensityState.IntensityMode;
import jp.co.ixdadex.healthcare.tensohj.settings.RegionSettings;
import jp.co.ixdadex.healthcare.tensohj.settings.ServiceHolder;

/**
 * Implements ChannelListener because every ChannelModel is built with this service as its listener
 * (see handleConnectCompletion), so channel events come back through onError, onStatusDeferred,
 * onPollingStarted and the other overrides at the end of the class.
 */
public class BleManagerService extends Service implements ChannelListener {
    /**
     * Sizes the connecting array and limits registration: ScanTask adds the pairing-mode pattern
     * to authentication scans only while fewer than this many devices are registered.
     */
    private static final int channelCount = 2;
    /**
     * Set by stopIfNoConnections when it ends the service; the first-registration disconnect
     * handler checks it so a late library callback does nothing after shutdown.
     */
    private boolean serviceStopped;
    /**
     * Two client slots, both null at start. ReplyHandler fills slot 0 or 1 from the message's what
     * value, and broadcastMessage sends every event to each non-null slot, so two clients can
     * listen at once.
     */
    private ArrayList<Messenger> replyMessengers = new ArrayList<Messenger>(
            Arrays.asList(new Messenger[] {null, null}));
    /**
     * Created with the looper of the thread that constructs the service; broadcastMessage compares
     * that looper with the current one to avoid spinning on the thread that has to apply the
     * registration.
     */
    private ReplyHandler replyHandler = new ReplyHandler();
    /**
     * Handed out by LocalBinder.getBinder and getMessenger; registration and unregistration
     * messages sent to it are processed by replyHandler.
     */
    private final Messenger replyMessenger = new Messenger(replyHandler);

    /**
     * Non-null while a pairing-mode check is scheduled or has run; startPairingModeTimer will not
     * schedule a new one until handleScanResult or resetScan shuts it down and sets it back to
     * null.
     */
    public ScheduledExecutorService pairingModeTimer;

    /**
     * True from the moment a ScanTask begins configuring a scan until a scan result carries an
     * exception, startScan throws, or a NoScanConnecting pass finishes; a new ScanTask waits while
     * it is true.
     */
    private boolean scanning = false;
    /**
     * Set by stopScan and cleared either by the cancel callback (when scanning is already false)
     * or by handleScanResult when the scan reports Canceled.
     */
    private boolean stopScanPending = false;

    /**
     * Prepares and starts one scan off the main thread. channelNo is copied into every result
     * message as arg1, so the error and reconnect logic in handleScanResult knows which channel
     * asked; startScan may pass -1 when no channel did.
     */
    final class ScanTask extends AsyncTask<Void, Void, Void> {
        private final int channelNo;
        private final ConnectionState scanKind;

        ScanTask(ConnectionState scanKind, int channelNo) {
            this.scanKind = scanKind;
            this.channelNo = channelNo;
        }

        /**
         * Builds the name filters and timeout for scanKind, then calls accessManager.startScan;
         * results arrive on the library's thread and are reposted to eventHandler.
         * NoScanConnecting is the exception: it posts results itself and never starts a library
         * scan.
         */
        @Override
        protected Void doInBackground(Void... args) {
            // do not proceed without stopScan when already scanning.
            while (scanning) {
                Logger.logDebug("when scanning then waiting stop scan");
                // Each pass of the outer loop sends a new cancel. The loop ends only when scanning
                // turns false, which handleScanResult does when the running scan reports its
                // exception, so this task stays here until the previous scan has really ended.
                stopScan();
                // wait until stopScan response or wait must be end when 5 seconds
                int count = 0;
                // The inner wait stops when stopScanPending clears or after 5000 one-millisecond
                // sleeps (at least five seconds, since sleep can overrun), or when interrupted.
                while (stopScanPending) {
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException e) {
                        Logger.logError("Exception");
                        break;
                    }
                    count++;
                    if (count >= 5000) {
                        break;
                    }
                }
            }

            Logger.logDebug("startScan in Thread kind=" + scanKind);

            // Setting scanning before the scan call makes any ScanTask queued after this one wait
            // in the loop above; scanState is what scanStarter checks to refuse a second
            // AutoReConnecting scan.
            scanning = true;
            scanState = scanKind;

            // Default timeout handed to accessManager.startScan; DeviceSearch and AutoReConnecting
            // replace it below, and an unknown kind sets it to 0.
            int timeout = 60;
            // localNames and uuids are collected for each kind and attached to every result
            // message posted from this task.
            ArrayList<String> localNames = new ArrayList<String>();
            ArrayList<String> uuids = new ArrayList<String>();
            // Regular expressions for advertised names; the library scan only reports peripherals
            // whose name matches one of these.
            ArrayList<String> filteringList = new ArrayList<String>();
            switch (scanKind) {
                case Registration:
                    // Registration looks only for devices advertising the pairing-mode name of the
                    // configured model.
                    filteringList.add(pairingModePattern);
                    break;
                case AuthenticationAdd:
                case Authentication:
                case NoScanConnecting:
                    timeout = 60;
                    for (int i = 0; i < registeredDevices.size(); i++) {
                        // AuthenticationAdd leaves out registered devices that already have a
                        // channel, so only the not-yet-connected device is searched for.
                        if (scanKind == ConnectionState.AuthenticationAdd) {
                            if (hasDeviceNo(i)) {
                                continue;
                            }
                        }
                        String localName = DeviceEntry.getLocalName(
                                registeredDevices.get(i));
                        // Matches the registered device in either spelling. suffixLength is 13,
                        // the length of "BLESmart_000C", so the tail of the stored name is
                        // appended; a stored "BLEsmart_000CXYZ" gives the pattern
                        // "BLE(s|S)mart_000CXYZ", which matches "BLESmart_000CXYZ" and
                        // "BLEsmart_000CXYZ".
                        String pattern = String.format("BLE(s|S)mart_000C%s",
                                AppUtils.substringFrom(localName, suffixLength));
                        // The collected name uses the "BLESmart" spelling, not the lowercase
                        // "BLEsmart" spelling that isBleSmartName and the pairing-mode checks look
                        // for.
                        localName = localName.replaceAll("BLEsmart", "BLESmart");
                        localNames.add(localName);
                        uuids.add(
                                DeviceEntry.getUuid(
                                        registeredDevices.get(i)
                                )
                        );
                        filteringList.add(pattern);
                        Logger.logDebug(
                                "startScan Kind:Auth:"
                                        + pattern);

                        if (scanKind == ConnectionState.Authentication) {
                            Logger.logDebug(
                                    "startScan Kind:Auth:"
                                            + pattern);
                        } else if (scanKind == ConnectionState.NoScanConnecting) {
                            Logger.logDebug(
                                    "startScan Kind:NoScanConnecting:"
                                            + pattern);
                        } else {
                            Logger.logDebug(
                                    "startScan Kind:AuthAdd:"
                                            + pattern);
                        }
                    }
                    // While a slot is free and no channel is waiting on a first registration, the
                    // scan also accepts a device in pairing mode, and a 10 second check is armed
                    // to stop the scan once such a device has been seen.
                    if (registeredDevices.size() < channelCount
                            && !hasFirstRegistration()) {
                        filteringList.add(pairingModePattern);
                        startPairingModeTimer();
                    }

                    // NoScanConnecting reconnects without scanning: for each registered device
                    // whose channel still has statusDeferred set, it builds a PeripheralDevice
                    // from the driver cached for that UUID and posts it as if it had been scanned.
                    if (scanKind == ConnectionState.NoScanConnecting) {
                        for (int i = 0; i < registeredDevices.size(); i++) {
                            boolean startReconnect = false;
                            for (ChannelModel channel : channels) {
                                // channel.deviceType holds the index of the channel's device in
                                // registeredDevices, so this compares device indexes, not channel
                                // numbers.
                                if (i == channel.deviceType && channel.statusDeferred) {
                                    startReconnect = true;
                                    break;
                                }
                            }
                            if (startReconnect) {
                                // start re-connect
                                String localName = DeviceEntry.getLocalName(
                                        registeredDevices.get(i))
                                        .replaceAll("BLEsmart", "BLESmart");
                                String uuid = DeviceEntry.getUuid(
                                        registeredDevices.get(i));
                                Logger.logDebug(
                                        "getPeripheral(reg) localName:"
                                                + localName);
                                Logger.logDebug(
                                        "getPeripheral(reg) UUID:"
                                                + uuid);

                                // keep detail information
                                BleDeviceManager manager = accessManager;
                                ConnectLog.logEntry();
                                // If the library has no cached driver for this UUID, peripheral
                                // stays null and no result is posted for that device.
                                OhqDevice driver = OhqDeviceManager.getInstance(manager.context)
                                        .findDevice(OhqDeviceManager.DeviceId.fromString(uuid));
                                PeripheralDevice peripheral;
                                if (driver != null) {
                                    Bundle bundle = new Bundle();
                                    bundle.putString("localName", localName);
                                    bundle.putString("uuid", uuid);
                                    bundle.putByteArray("datas", null);
                                    peripheral = new PeripheralDevice().fromBundle(driver, bundle, -20);
                                    // A connector already registered for this UUID is updated in
                                    // place with the new name, RSSI and driver; otherwise a new
                                    // one is created and added, and a failure at either step
                                    // clears peripheral so nothing is posted.
                                    DeviceConnector connector = ConnectorRegistry.getInstance().getConnector(peripheral.uuid);
                                    if (connector != null) {
                                        connector.setLocalName(peripheral.localName);
                                        connector.rssi = peripheral.rssi;
                                        connector.setDriver(peripheral.driver);
                                    } else {
                                        DeviceConnector newConnector = DeviceConnector.create(
                                                peripheral, manager.looper);
                                        if (newConnector == null) {
                                            ConnectLog.logInfo("Initialize connector failed.");
                                            peripheral = null;
                                        } else if (ConnectorRegistry.getInstance().addConnector(newConnector) == null) {
                                            ConnectLog.logError("Add connector failed.");
                                            peripheral = null;
                                        }
                                    }
                                } else {
                                    peripheral = null;
                                }

                                if (peripheral != null) {
                                    // Emptied so the duplicate check in handleScanResult does not
                                    // drop this result as already seen.
                                    scannedDevices.clear();

                                    // callback resultHandler with success
                                    ScanResultMessage message = new ScanResultMessage();
                                    message.scanKind = scanKind;
                                    message.localName = localName;
                                    // handleScanResult reads the "UUID", "LocalName" and "RSSI"
                                    // keys from this bundle.
                                    message.bundle = peripheral.toBundle();
                                    message.exception = null;
                                    //for callback localName check
                                    message.localNames = localNames;
                                    message.uuids = uuids;
                                    Message postMessage
                                            = eventHandler.obtainMessage(
                                            MSG_SCAN_RESULT, channelNo, 0, message);
                                    eventHandler.sendMessage(postMessage);
                                }
                            }
                        }

                        // No library scan was started, so no result with an exception will come
                        // back to clear scanning; it is cleared here before returning.
                        scanning = false;
                        return null;
                    }
                    break;
                case DeviceSearch: {
                    // DeviceSearch is a short scan for the model's pairing-mode pattern, with all
                    // registered names and UUIDs attached and a countdown timer started for the
                    // progress events.
                    timeout = 5;
                    for (DeviceEntry entry : registeredDevices) {
                        localNames.add(DeviceEntry.getLocalName(entry));
                        uuids.add(DeviceEntry.getUuid(entry));
                    }
                    String pattern = pairingModePattern;
                    filteringList.add(pattern);
                    startDeviceSearchTimer();
                    Logger.logDebug(
                            "startScan Kind:DeviceSearch:"
                                    + pattern);
                    break;
                }
                case AutoReConnecting: {
                    // AutoReConnecting scans for every registered device regardless of whether it
                    // already has a channel.
                    timeout = 7;

                    for (DeviceEntry entry : registeredDevices) {
                        String localName = DeviceEntry.getLocalName(entry);
                        String pattern = String.format("BLE(s|S)mart_000C%s",
                                AppUtils.substringFrom(localName, suffixLength));
                        localNames.add(DeviceEntry.getLocalName(entry));
                        uuids.add(DeviceEntry.getUuid(entry));
                        filteringList.add(pattern);
                        Logger.logDebug(
                                "startScan Kind:AutoReconnect:"
                                        + pattern);
                    }
                    // With no registered device the filter list stays empty, so the scan is
                    // abandoned and scanning is reset before returning.
                    if (filteringList.size() == 0) {
                        scanning = false;
                        Logger.logError("registered device is empty. Did not start to scan");
                        return null;
                    }
                    // Counts one more attempt for each disconnected channel; handleScanError
                    // reports a failure only when a channel's count is exactly 1, and
                    // handleConnectCompletion sets it back to 0 on a successful reconnect.
                    for (int i = 0; i < channels.size(); i++) {
                        if (!isChannelConnected(i)) {
                            channels.get(i).retries += 1;
                        }
                    }
                    Logger.logDebug("startScan Kind:AutoReConnecting:" + filteringList);
                    break;
                }
                // An unknown kind still reaches startScan below with timeout 0 and an empty filter
                // list.
                default:
                    Logger.logError("scan no kind:" + scanKind);
                    timeout = 0;
                    break;
            }

            // for when changed registered device(s)
            scannedDevices.clear();

            // Results are delivered by the library on its own thread; each onScanned call is
            // wrapped into a ScanResultMessage and posted to eventHandler.
            Logger.logDebug(
                    "startScanWithFilteringList start:" + filteringList);
            try {
                accessManager.startScan(
                        filteringList,
                        timeout,
                        new BleDeviceManager.ScanCallback() {
                            @Override
                            public void onScanned(
                                    String serviceUuid,
                                    Bundle bundle,
                                    AccessLibException exception) {
                                Logger.logStart();
                                ScanResultMessage message = new ScanResultMessage();
                                message.scanKind = scanKind;
                                message.localName = serviceUuid;
                                message.bundle = bundle;
                                message.exception = exception;
                                //for callback localName check
                                message.localNames = localNames;
                                message.uuids = uuids;
                                Message postMessage
                                        = eventHandler.obtainMessage(
                                        MSG_SCAN_RESULT, channelNo, 0, message);
                                eventHandler.sendMessage(postMessage);
                                Logger.logEnd();
                            }
                        });
            }

            catch (IllegalArgumentException e) {
                Logger.logError("IllegalArgumentException");
                scanning = false;
            }

            return null;
        }
    }

    /**
     * The "%s" is filled once in onCreate with the model pattern (RegionSettings.modelPatterns has
     * one entry, for every area). The trailing ".+" lets any name tail follow.
     */
    private static String pairingModePattern = "BLE(s|S)mart_000C%s.+";
    /**
     * The library singleton obtained in onCreate; it is used for scanning, cancelling and
     * connecting, and its handler, looper and context fields are used directly when queuing
     * connect requests.
     */
    public BleDeviceManager accessManager;
    /**
     * 13 is the length of "BLESmart_000C"; name patterns append whatever follows that head in a
     * stored name.
     */
    private static final int suffixLength = 13; // BLESmart_000C%s
    /**
     * 8 is the length of "BLESmart"; the DeviceSearch filter compares the first 8 characters
     * against both spellings and the remainder for identity.
     */
    private static final int prefixLength = 8; // BLESmart_000C%s
    /**
     * Non-null while the DeviceSearch countdown runs; deviceSearchCheck returns at once when it is
     * null.
     */
    public ScheduledExecutorService deviceSearchTimer;
    public Context context;

    /**
     * One device as known to the service: advertised name, library UUID, RSSI and deviceNo. For
     * registered entries deviceNo is the verification identifier of the last treatment start;
     * scanned entries get 65535 (0xFFFF), the value hasPendingNotification treats as no
     * identifier.
     */
    public final class DeviceEntry implements
            Cloneable {
        int deviceNo;
        private String localName;
        private String uuid;
        /**
         * signal strength between communication partners
         */
        private int rssi;

        /**
         * The parameter names do not match the fields: serviceUuid is stored as the local name and
         * deviceUuid as deviceNo.
         */
        private DeviceEntry(String serviceUuid, String uuid, int deviceUuid,
                int rssi) {
            this.localName = serviceUuid;
            this.uuid = uuid;
            this.deviceNo = deviceUuid;
            this.rssi = rssi;
        }

        /**
         * Static accessors; the entry must not be null.
         */
        public static String getUuid(DeviceEntry entry) {
            return entry.uuid;
        }

        public static String getLocalName(DeviceEntry entry) {
            return entry.localName;
        }

        /**
         * Field-by-field copy through Object.clone; every field is a String or int, so changing
         * the copy's name, as DeviceSearch does, leaves the registered entry untouched.
         */
        public DeviceEntry copy() {
            Object result;
            try {
                result = super.clone();

            } catch (CloneNotSupportedException e) {
                Logger.logError("CloneNotSupportedException");
                result = new DeviceEntry("", "", 0, 0);
            }
            return (DeviceEntry)result;
        }
        @Override
        public Object clone() {
            return this.copy();
        }
    }

    /**
     * what codes for eventHandler; each one carries its own payload type in obj.
     */
    public static final int MSG_SCAN_RESULT = 100;
    private static final int MSG_CONNECT_COMPLETION = 200;
    private static final int MSG_DISCONNECT_NOTIFY = 300;
    private static final int MSG_DISCONNECT_FIRST_REGISTRATION_NOTIFY = 400;

    /**
     * Index in this list is the device number used by DevicePreferences, connecting and
     * channel.deviceType; onCreate loads it from stored slots 0 and 1.
     */
    public ArrayList<DeviceEntry> registeredDevices =
            new ArrayList<DeviceEntry>();
    /**
     * Devices reported by the current scan; used to drop repeated reports and by the pairing-mode
     * check, and cleared whenever a new scan is set up.
     */
    public ArrayList<DeviceEntry> scannedDevices =
            new ArrayList<DeviceEntry>();

    /**
     * Kind of the scan last started; stopScan, handleScanError and resetScan set it back to Idle.
     */
    public ConnectionState scanState = ConnectionState.Idle;

    /**
     * Bound to the main looper, so scan results, connection completions and disconnect notices are
     * handled one at a time on the main thread whatever thread the library used.
     */
    public final Handler eventHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);
            switch (message.what) {
                case MSG_SCAN_RESULT: {
                    ScanResultMessage result = (ScanResultMessage) message.obj;
                    // arg1 is the channel number the ScanTask was created with, possibly -1.
                    handleScanResult(result.scanKind, result.bundle, result.exception, message.arg1);
                    break;
                }
                case MSG_CONNECT_COMPLETION: {
                    ConnectCompletion completion = (ConnectCompletion) message.obj;
                    // completion.channelNo actually holds the device index set in
                    // connectPeripheral; arg1 is the channel number and arg2 the ordinal of the
                    // failure kind.
                    handleConnectCompletion(completion.peripheral, completion.device, completion.channelNo,
                            message.arg1, ConnectionState.fromOrdinal(message.arg2), completion.exception);
                    break;
                }
                case MSG_DISCONNECT_NOTIFY: {
                    Logger.logStart("MSG_DISCONNECT_NOTIFY");
                    // Finds the channel whose peripheral has this UUID; the counter counts
                    // channels passed before the match, so it equals that channel's index in the
                    // Disconnect event.
                    PeripheralDevice peripheral = (PeripheralDevice) message.obj;
                    int channelNo = 0;
                    for (ChannelModel channel : channels) {
                        if (channel.peripheralCommunicator != null && peripheral != null) {
                            Logger.logDebug("ch uuid:" + channel.peripheralCommunicator.uuid
                                    + "peripheral uuid:" + peripheral.uuid);
                            if (channel.peripheralCommunicator.uuid.equals(peripheral.uuid)) {
                                // Dropping the peripheral, marking the task not running and
                                // clearing the device's connecting flag lets a later reconnect for
                                // that device proceed.
                                channel.setPeripheral(null);
                                Logger.logStart("isRun:false");
                                channel.taskRunning = false;
                                Logger.logEnd();
                                connecting[channel.deviceType] = false;
                                sendMessageWithArg(ServiceEvent.Disconnect.ordinal(), channelNo, 0);
                                break;
                            }
                        }
                        channelNo++;
                    }
                    // With no client bound, the service may end now if no channel still has a
                    // peripheral.
                    if (!bound) {
                        stopIfNoConnections();
                    }
                    break;
                }
                case MSG_DISCONNECT_FIRST_REGISTRATION_NOTIFY: {
                    Logger.logStart("MSG_DISCONNECT_FIRST_REGISTRATION_NOTIFY");
                    // Ignored once stopIfNoConnections has ended the service.
                    if (serviceStopped) {
                        Logger.logEnd("all ready stopped service");
                        return;
                    }
                    PeripheralDevice peripheral = (PeripheralDevice) message.obj;
                    for (ChannelModel channel : channels) {
                        if (channel.peripheralCommunicator != null
                                && channel.peripheralCommunicator.uuid.equals(peripheral.uuid)) {
                            // Every channel holding this peripheral's UUID loses it; if its first
                            // registration is still pending, a NoScanConnecting pass reconnects
                            // using the cached driver.
                            channel.setPeripheral(null);
                            Logger.logDebug("First Registration device disconnected!");
                            if (channel.statusDeferred) {
                                startScan(ConnectionState.NoScanConnecting, -1);
                            }
                        }
                    }
                    break;
                }
                default:
                    Logger.logError("illegal message id:" + message.what);
                    break;
            }
            Logger.logEnd();
        }
    };

    /**
     * Order matters: context and accessManager must be set before the threads and loops below use
     * them.
     */
    @Override
    public void onCreate() {
        Logger.logStart();
        super.onCreate();
        this.context = getApplicationContext();
        accessManager = BleDeviceManager.getInstance(context);
        // Bond settings for this phone model; the table is read from assets off the main thread.
        new Thread(new TerminalParameterTask(this)).start();

        //regionSettings
        RegionSettings regionSettings = RegionSettings.getInstance();
        pairingModePattern = String.format(
                pairingModePattern,
                (RegionSettings.modelPatterns[0]));

        // Queries the library for devices named with the "BLESmart" filter on a separate thread; a
        // rejected argument is only logged.
        new Thread(new Runnable() {
            @Override
            public void run() {
                ArrayList<String> filteringList = new ArrayList<String>();
                filteringList.add("BLESmart");
                try {
                    accessManager.getDevice(filteringList);
                }
                catch (IllegalArgumentException e) {
                    Logger.logError("IllegalArgumentException");
                    //ignored
                }
            }
        }).start();

        // Placeholders for the DeviceSearch de-duplication start empty for each new service.
        connectingUuids.clear();
        // Loads stored slots 0 and 1 in order and stops at the first missing one, so list index
        // equals stored slot; if slot 0 is empty, slot 1 is not loaded even when it holds a
        // device.
        for (int i = 0; i < 2; i++) {
            String name = DevicePreferences.getLocalName(context, i);
            String uuid = DevicePreferences.getUuid(context, i);
            if (name != null && uuid != null) {
                // The verification identifier of the last treatment start becomes the entry's
                // deviceNo so hasPendingNotification can compare it after restart.
                int verificationId = DevicePreferences.getVerificationIdentifier(context, i);
                this.registeredDevices.add(new DeviceEntry(name, uuid, verificationId, 0));
            }
            else {
                break;
            }
        }
        Logger.logEnd();
    }

    /**
     * Cancels a running scan and then kills the app process, so all in-memory state, including the
     * static pairingModePattern, is rebuilt on the next creation.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.logStart();
        if (scanning) {
            stopScan();
        }
        android.os.Process.killProcess(android.os.Process.myPid());
        Logger.logEnd();
    }

    /**
     * True while a client is bound; it decides whether a pending connect keeps the service alive
     * in stopIfNoConnections and whether a disconnect may end it.
     */
    private boolean bound = false;

    /**
     * Binding makes this a foreground service: the ongoing notification is built, notification
     * channels are created on Android O and later, the notification is posted and startForeground
     * is called with the same id 1000 so both refer to one notification.
     */
    @Override
    public IBinder onBind(Intent intent) {
        Logger.logStart();

        Intent notificationIntent = new Intent(this, BleManagerService.class);
        PendingIntent pendingIntent = PendingIntent.getService(this, 0, notificationIntent, 0);
        androidx.core.app.NotificationCompat.Builder builder = new androidx.core.app.NotificationCompat.Builder(getApplicationContext(),
                NOTIFICATION_SERVICE_CHANNEL_ID);
        builder.setVisibility(Notification.VISIBILITY_PRIVATE);
        builder.setContentIntent(pendingIntent);
        builder.setContentTitle(getString(R.string.foreground_service_title));
        builder.setContentText(getString(R.string.foreground_service_comment));
        builder.setSmallIcon(R.drawable.statusbar);

        // Android8以降用チャネル設定処理（通知を受け取る前に実施必須）
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // (1)サービス起動通知
            NotificationChannel serviceChannel = new NotificationChannel(NOTIFICATION_SERVICE_CHANNEL_ID,
                    getString(R.string.foreground_service_channel_id_title), NotificationManager.IMPORTANCE_LOW);
            serviceChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            serviceChannel.setShowBadge(false);
            notificationManager.createNotificationChannel(serviceChannel);
            // (2)治療終了通知
            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                    getString(R.string.treatment_notification_channel_id_title), NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.enableLights(true);
            if (AppPreferences.isAlarmSoundEnabled(getApplicationContext())) {
                // バイブ有効
                notificationChannel.enableVibration(true);
            } else {
                // バイブ/サウンドを無効化
                notificationChannel.enableVibration(false);
                notificationChannel.setSound(null, null);
            }
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        notificationManager.notify(1000, builder.build());
        startForeground(1000, builder.build());

        // Set only after startForeground so stopIfNoConnections sees the bound state for this
        // client.
        bound = true;
        return new LocalBinder();
    }

    @Override
    public void onRebind(Intent intent) {
        Logger.logStart();
        bound = true;
    }

    /**
     * Returning true asks the platform to call onRebind for later binds; once unbound the service
     * ends itself if nothing is connected.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        Logger.logStart();
        bound = false;
        stopIfNoConnections();
        return true;
    }

    /**
     * Case-sensitive: "BLEsmart_000C12" returns true, "BLESmart_000C12" and null return false; the
     * code uses the lowercase spelling as the sign of a device in pairing mode.
     */
    public static boolean isBleSmartName(String localName) {
        if (localName != null && localName.startsWith("BLEsmart")) {
            return true;
        }
        return false;
    }

    /**
     * True while any channel has statusDeferred, which handleConnectCompletion sets for a newly
     * registered device and clears when that device reconnects.
     */
    private boolean hasFirstRegistration() {
        for (ChannelModel channel : channels) {
            if (channel.statusDeferred) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the first index whose UUID equals the argument, or -1.
     */
    private int findRegisteredIndex(String uuid) {
        int registeredIndex = -1;
        for (int i = 0; i < this.registeredDevices.size(); i++) {
            if (DeviceEntry.getUuid(registeredDevices.get(i)).equals(uuid)) {
                registeredIndex = i;
                break;
            }
        }
        return registeredIndex;
    }

    /**
     * GetDeviceStatus task used by requestDeviceStatus, onPollingStarted and enterBackground.
     * sendCommand returns true at once; the wait, the send and the response handling all happen on
     * new threads.
     */
    CommandTask statusCallback = new CommandTask() {
        @Override
        public boolean sendCommand(
                final PeripheralCommander commander,
                final ChannelModel channel,
                final long waitFrom,
                final long waitUntil) {
            Logger.logStart("runSingleTaskGetTensDeviceStatus:channelNo:"
                    + channel.channelNo);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Holds the worker until the timing window the channel passed is satisfied, so
                    // commands are not sent too close together.
                    AppUtils.waitNextRequest(waitFrom, waitUntil);
                    // Checked after the wait because the link can drop meanwhile; in that case the
                    // command is dropped and receiveResponse is not called.
                    if (commander == null || !commander.isConnected()) {
                        Logger.logDebug(
                                "not play runSingleTaskWithTaskCode peripheralCommunicator null or not connect");
                        return;
                    }
                    Logger.logInfo(
                            "runSingleTask GetDeviceStatus:channelNo:"
                                    + channel.channelNo);
                    commander.sendCommand(
                            DeviceCommand.GetDeviceStatus.code,
                            null,
                            new ResponseCallback() {
                                @Override
                                public void onResult(
                                        final byte packet,
                                        final byte[] response,
                                        final AccessLibException exception) {
                                    // for not stop UI
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // The channel updates its status first, so the checks
                                            // below see the state from this response.
                                            channel.receiveResponse(
                                                    DeviceCommand.GetDeviceStatus, packet, response, exception);

                                            // Cleared before chaining so the log fetch is
                                            // requested once per cancelled notification.
                                            if (channel.localNotificationCancelled) {
                                                channel.localNotificationCancelled = false;

                                                channel.enterState(ChannelStatus.GettingDeviceLogData,
                                                        DeviceCommand.GetLogData,
                                                        logDataCallback);
                                            }
                                            else if (swapInProgress) {
                                                // During a swap every status response tries
                                                // swapChannels, which proceeds only once both
                                                // channels report Standby.
                                                swapChannels();
                                            }
                                        }
                                    }).start();
                                }
                            }
                    );
                }
            }).start();

            Logger.logEnd();
            return true;
        }
    };

    /**
     * StartTreatment task. Before sending it resets intensity, allocates and stores the next
     * verification identifier, counts pad use, stores this treatment's settings per device, and
     * builds a 10-byte payload.
     */
    public CommandTask startTreatmentCallback = new CommandTask() {
        @Override
        public boolean sendCommand(
                final PeripheralCommander commander,
                final ChannelModel channel,
                final long waitFrom,
                final long waitUntil) {
            Logger.logStart(
                    "runSingleTaskSetTensDeviceStart:channelNo:"
                            + channel.channelNo);
            DeviceController controller = channel.controller;
            if (!(controller.status.powerState == DeviceController.PowerState.On
                    && controller.status.operationState == OperationState.Standby)) {
                Logger.logEnd(
                        "runSingleTaskSetTensDeviceStart disabled");
                //fall through
            }

            new Thread(new Runnable() {
                @Override
                public void run() {
                    // A new treatment always starts at level 1 in Treatment mode.
                    channel.intensity.level = 1;
                    channel.intensity.mode = IntensityMode.Treatment;

                    Calendar calendar = Calendar.getInstance();

                    //set verification identifier
                    SharedPreferences prefs = context.getSharedPreferences("verificationIdentifier", 0);
                    SharedPreferences.Editor editor = prefs.edit();
                    // The identifier read here is the one sent and saved for this start; the
                    // stored value is advanced for the next start, and commit writes it before
                    // continuing.
                    int verificationIdentifier = prefs.getInt("KEY_VERIFICATION_IDENTIFIER", 0);
                    int nextIdentifier = verificationIdentifier + 1;
                    // Wraps so 0xFFFF is never handed out: after 65534 is used, 0 is stored next,
                    // keeping 0xFFFF free as the no-identifier value.
                    if (nextIdentifier >= 0xFFFF) {
                        nextIdentifier = 0;
                    }
                    editor.putInt("KEY_VERIFICATION_IDENTIFIER", nextIdentifier);
                    editor.commit();

                    //set padCounter
                    boolean badge = false;
                    Context padContext = context;
                    if (padContext != null) {
                        SharedPreferences padPrefs = padContext.getSharedPreferences("pad_used", 0);
                        // Every start adds one; once the count reaches 30 each further start sends
                        // PadChangeWarning with channel -1.
                        int padUsedCount = padPrefs.getInt("KEY_PAD_USED_COUNTER", 0) + 1;
                        badge = padUsedCount >= 30;
                        SharedPreferences.Editor padEditor = padPrefs.edit();
                        padEditor.putInt("KEY_PAD_USED_COUNTER", padUsedCount);
                        // The first counted start of a pad is its first-use date (pad management shows it).
                        if (padPrefs.getLong("KEY_PAD_FIRST_USE_DATE", 0) == 0) {
                            padEditor.putLong("KEY_PAD_FIRST_USE_DATE", System.currentTimeMillis());
                        }
                        padEditor.apply();
                    }

                    if (badge) {
                        sendMessageWithData(ServiceEvent.PadChangeWarning.ordinal(), -1, 0, null);
                    }

                    DevicePreferences.saveVerificationIdentifier(
                            context, channel.deviceType, verificationIdentifier);
                    DevicePreferences.saveChannel(
                            context, channel.deviceType, channel.channelNo);
                    Context bodyPartContext = context;
                    int bodyPartDeviceNo = channel.deviceType;
                    BodyPart bodyPart = channel.intensity.bodyPart;
                    if (bodyPartContext != null) {
                        SharedPreferences.Editor deviceEditor =
                                bodyPartContext.getSharedPreferences("device", 0).edit();
                        // Key built from the device index, for example device 1 gives
                        // "KEY_DEVICE_1_TREATMENT_BODY_PART"; the enum ordinal is stored, so
                        // reordering BodyPart would change what stored values mean.
                        deviceEditor.putInt(String.format("KEY_DEVICE_%1$d_TREATMENT_BODY_PART",
                                Integer.valueOf(bodyPartDeviceNo)), bodyPart.ordinal());
                        deviceEditor.apply();
                    }
                    Context timeContext = context;
                    int timeDeviceNo = channel.deviceType;
                    int minutes = channel.intensity.minutes;
                    if (timeContext != null) {
                        SharedPreferences.Editor deviceEditor =
                                timeContext.getSharedPreferences("device", 0).edit();
                        deviceEditor.putInt(String.format("KEY_DEVICE_%1$d_TREATMENT_TIME_MIN",
                                Integer.valueOf(timeDeviceNo)), minutes);
                        deviceEditor.apply();
                    }
                    DevicePreferences.saveCourseMode(context, channel.deviceType
                            ,channel.intensity.course);
                    // The in-memory registered entry gets the same identifier so
                    // hasPendingNotification can match the device's report without reading
                    // preferences.
                    registeredDevices.get(channel.deviceType).deviceNo = verificationIdentifier;

                    // Layout: year minus 2000, month (Calendar months start at 0, hence +1), day,
                    // hour, minute, identifier low then high byte, course code, minutes low then
                    // high byte; identifier 0x0102 becomes 0x02, 0x01 and 30 minutes becomes 30,
                    // 0.
                    byte[] data = new byte[] {
                            (byte)(calendar.get(Calendar.YEAR)-2000),
                            (byte)(calendar.get(Calendar.MONTH)+1),
                            (byte)(calendar.get(Calendar.DATE)),
                            (byte)(calendar.get(Calendar.HOUR_OF_DAY)),
                            (byte)(calendar.get(Calendar.MINUTE)),
                            (byte)(verificationIdentifier & 0x00FF),
                            (byte)((verificationIdentifier>>8) & 0x00FF),
                            (byte)channel.intensity.course.code,
                            (byte)(channel.intensity.minutes & 0x00FF),
                            (byte)((channel.intensity.minutes>>8) & 0x00FF)
                    };
                    // The payload was built before this wait, so its time is from before the
                    // delay.
                    AppUtils.waitNextRequest(waitFrom, waitUntil);
                    Logger.logDebug(
                            "SetTensDeviceStart:channelNo."
                                    + channel.channelNo
                                    + " data:"
                                    + Arrays.toString(data));

                    if (commander == null || !commander.isConnected()) {
                        Logger.logDebug(
                                "not play runSingleTaskWithTaskCode peripheralCommunicator null or not connect");
                        return;
                    }
                    Logger.logInfo(
                            "runSingleTask StartTreatment:channelNo:"
                                    + channel.channelNo
                                    + " data:"
                                    + Arrays.toString(data));
                    commander.sendCommand(
                            DeviceCommand.StartTreatment.code,
                            data,
                            new ResponseCallback() {
                                @Override
                                public void onResult(
                                        final byte packet,
                                        final byte[] response,
                                        final AccessLibException exception) {
                                    // for not stop UI
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            channel.receiveResponse(
                                                    DeviceCommand.StartTreatment, packet, response, exception);

                                            // During a swap each StartTreatment response is
                                            // counted; when the count equals swapCount the swap
                                            // ends and TreatmentSwapFinished is sent with channel
                                            // -1.
                                            if (swapInProgress) {
                                                //swap request
                                                swapFinishedCount++;
                                                if (swapFinishedCount == swapCount) {
                                                    swapInProgress = false;
                                                    sendMessageWithData(
                                                            ServiceEvent.TreatmentSwapFinished.ordinal(), -1, 0, null);
                                                }
                                            }
                                        }
                                    }).start();
                                }
                            }
                    );
                }
            }).start();

            Logger.logEnd();
            return true;
        }
    };

    /**
     * GetLogData task, chained after a status response with localNotificationCancelled set and
     * after StopTreatment during a swap; its response only updates the channel.
     */
    private CommandTask logDataCallback = new CommandTask() {
        @Override
        public boolean sendCommand(
                final PeripheralCommander commander,
                final ChannelModel channel,
                final long waitFrom,
                final long waitUntil) {
            Logger.logStart(
                    "runSingleTaskGetTensDeviceLogData:channelNo:"
                            + channel.channelNo);

            new Thread(new Runnable() {
                @Override
                public void run() {
                    AppUtils.waitNextRequest(waitFrom, waitUntil);
                    if (commander == null || !commander.isConnected()) {
                        Logger.logDebug(
                                "not play runSingleTaskWithTaskCode peripheralCommunicator null or not connect");
                        return;
                    }
                    Logger.logInfo(
                            "runSingleTask GetLogData:channelNo:"
                                    + channel.channelNo);
                    commander.sendCommand(
                            DeviceCommand.GetLogData.code,
                            null,
                            new ResponseCallback() {
                                @Override
                                public void onResult(
                                        final byte packet,
                                        final byte[] response,
                                        final AccessLibException exception) {
                                    // for not stop UI
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            channel.receiveResponse(
                                                    DeviceCommand.GetLogData, packet, response, exception);
                                        }
                                    }).start();
                                }
                            }
                    );
                }
            }).start();
            Logger.logEnd();
            return true;
        }
    };

    /**
     * DeviceLedFlash task used by flashLed; the channel reports the outcome through onLedFlashDone
     * or onLedFlashAborted.
     */
    private CommandTask ledFlashCallback = new CommandTask() {
        @Override
        public boolean sendCommand(
                final PeripheralCommander commander,
                final ChannelModel channel,
                final long waitFrom,
                final long waitUntil) {
            Logger.logStart(
                    "SetTensDeviceLedFlash:channelNo:"
                            + channel.channelNo);

            new Thread(new Runnable() {
                @Override
                public void run() {
                    AppUtils.waitNextRequest(waitFrom, waitUntil);
                    if (commander == null || !commander.isConnected()) {
                        Logger.logDebug(
                                "not play runSingleTaskWithTaskCode peripheralCommunicator null or not connect");
                        return;
                    }
                    Logger.logInfo(
                            "runSingleTask DeviceLedFlash:channelNo:"
                            + channel.channelNo);
                    commander.sendCommand(
                            DeviceCommand.DeviceLedFlash.code,
                            null,
                            new ResponseCallback() {
                                @Override
                                public void onResult(
                                        final byte packet,
                                        final byte[] response,
                                        final AccessLibException exception) {
                                    // for not stop UI
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            channel.receiveResponse(
                                                    DeviceCommand.DeviceLedFlash, packet, response, exception);
                                        }
                                    }).start();
                                }
                            }
                    );
                }
            }).start();

            Logger.logEnd();
            return true;
        }
    };

    /**
     * StopTreatment task; during a swap its response is followed by a log fetch on the same
     * channel.
     */
    public CommandTask stopTreatmentCallback = new CommandTask() {
        @Override
        public boolean sendCommand(
                final PeripheralCommander commander,
                final ChannelModel channel,
                final long waitFrom,
                final long waitUntil) {
            Logger.logStart(
                    "runSingleTaskSetTensDeviceStop:channelNo:"
                            + channel.channelNo);

            // The result is only logged; the command is sent either way.
            boolean validStatus
                    = channel.controller.hasValidStatus()
                    && channel.controller.status.operationState != OperationState.Standby;
            if (!validStatus) {
                Logger.logEnd("no treatment status");
                //fall through
            }

            new Thread(new Runnable() {
                @Override
                public void run() {
                    AppUtils.waitNextRequest(waitFrom, waitUntil);
                    if (commander == null || !commander.isConnected()) {
                        Logger.logDebug(
                                "not play runSingleTaskWithTaskCode peripheralCommunicator null or not connect");
                        return;
                    }
                    Logger.logInfo(
                            "runSingleTask StopTreatment:channelNo:"
                                    + channel.channelNo);
                    commander.sendCommand(
                            DeviceCommand.StopTreatment.code,
                            null,
                            new ResponseCallback() {
                                @Override
                                public void onResult(
                                        final byte packet,
                                        final byte[] response,
                                        final AccessLibException exception) {
                                    // for not stop UI
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            channel.receiveResponse(
                                                    DeviceCommand.StopTreatment, packet, response, exception);

                                            if (swapInProgress) {
                                                channel.enterState(ChannelStatus.GettingDeviceLogData,
                                                        DeviceCommand.GetLogData,
                                                        logDataCallback);
                                            }
                                        }
                                    }).start();
                                }
                            }
                    );
                }
            }).start();

            Logger.logEnd();
            return true;
        }
    };

    /**
     * PauseTreatment task; unlike the other tasks, a missing or disconnected commander returns
     * without logging.
     */
    public CommandTask pauseTreatmentCallback = new CommandTask() {
        @Override
        public boolean sendCommand(
                final PeripheralCommander commander,
                final ChannelModel channel,
                final long waitFrom,
                final long waitUntil) {
            Logger.logStart(
                    "runSingleTaskSetTensDevicePause:channelNo:"
                            + channel.channelNo);

            boolean validStatus
                    = channel.controller.isTreatmentRunning();
            if (!validStatus) {
                Logger.logEnd("no treatment status");
                //fall through
            }

            new Thread(new Runnable() {
                @Override
                public void run() {
                    AppUtils.waitNextRequest(waitFrom, waitUntil);
                    if (commander == null || !commander.isConnected()) {
                        return;
                    }
                    Logger.logInfo(
                            "runSingleTask PauseTreatment:channelNo:"
                                    + channel.channelNo);
                    commander.sendCommand(
                            DeviceCommand.PauseTreatment.code,
                            null,
                            new ResponseCallback() {
                                @Override
                                public void onResult(
                                        final byte packet,
                                        final byte[] response,
                                        final AccessLibException exception) {
                                    // for not stop UI
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            channel.receiveResponse(
                                                    DeviceCommand.PauseTreatment, packet, response, exception);
                                        }
                                    }).start();
                                }
                            }
                    );
                }
            }).start();

            Logger.logEnd();
            return true;
        }
    };

    /**
     * RestartTreatment task; the Paused or MicroCurrentPaused check is only logged and the command
     * is sent either way.
     */
    public CommandTask restartTreatmentCallback = new CommandTask() {
        @Override
        public boolean sendCommand(
                final PeripheralCommander commander,
                final ChannelModel channel,
                final long waitFrom,
                final long waitUntil) {
            Logger.logStart(
                    "runSingleTaskSetTensDeviceRestart:channelNo:"
                            + channel.channelNo);

            boolean validStatus
                    = channel.controller.status.operationState == OperationState.Paused
                    || channel.controller.status.operationState == OperationState.MicroCurrentPaused;
            if (!validStatus) {
                Logger.logEnd("no treatment status");
                //fall through
            }

            new Thread(new Runnable() {
                @Override
                public void run() {
                    AppUtils.waitNextRequest(waitFrom, waitUntil);
                    if (commander == null || !commander.isConnected()) {
                        Logger.logDebug(
                                "not play runSingleTaskWithTaskCode peripheralCommunicator null or not connect");
                        return;
                    }
                    Logger.logInfo(
                            "runSingleTask RestartTreatment:channelNo:"
                                    + channel.channelNo);
                    commander.sendCommand(
                            DeviceCommand.RestartTreatment.code,
                            null,
                            new ResponseCallback() {
                                @Override
                                public void onResult(
                                        final byte packet,
                                        final byte[] response,
                                        final AccessLibException exception) {
                                    // for not stop UI
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            channel.receiveResponse(
                                                    DeviceCommand.RestartTreatment, packet, response, exception);
                                        }
                                    }).start();
                                }
                            }
                    );
                }
            }).start();

            Logger.logEnd();
            return true;
        }
    };

    /**
     * ChangeTensTreatment task, used by changeTreatment and by onRecoveryStarted.
     */
    private CommandTask changeTreatmentCallback = new CommandTask() {
        @Override
        public boolean sendCommand(
                final PeripheralCommander commander,
                final ChannelModel channel,
                final long waitFrom,
                final long waitUntil) {
            Logger.logStart(
                    "runSingleTaskSetTensDeviceTreatmentStatus:channelNo:"
                            + channel.channelNo);

            // In Treatment mode a status outside Running, Paused or Mute sets intensity.enabled to
            // false; the command is still sent.
            if (channel.intensity.mode == IntensityMode.Treatment) {
                boolean validStatus
                        = channel.controller.hasValidStatus()
                        && (channel.controller.status.operationState == OperationState.Running
                        || channel.controller.status.operationState == OperationState.Paused
                        || channel.controller.status.operationState == OperationState.Mute);
                if (!validStatus) {
                    channel.intensity.enabled = false;
                    Logger.logEnd("setTensDeviceTreatmentStatus disabled");
                    //fall through
                }
            }

            new Thread(new Runnable() {
                @Override
                public void run() {
                    TreatmentType course = channel.intensity.course;
                    // Treatment mode sends the chosen level; any other mode sends
                    // alternateIntensity, which onRecoveryStarted raises by one before each send.
                    // The payload is two bytes: course code, intensity.
                    byte intensity = channel.intensity.mode == IntensityMode.Treatment
                            ? channel.intensity.level
                            : channel.intensity.alternateIntensity;

                    byte[] data = new byte[] {
                            course.code,
                            intensity,
                    };

                    AppUtils.waitNextRequest(waitFrom, waitUntil);
                    if (commander == null || !commander.isConnected()) {
                        Logger.logDebug(
                                "not play runSingleTaskWithTaskCode peripheralCommunicator null or not connect");
                        return;
                    }
                    Logger.logInfo(
                            "runSingleTask ChangeTensTreatment:channelNo:"
                                    + channel.channelNo
                                    + " data:"
                                    + Arrays.toString(data));
                    commander.sendCommand(
                            DeviceCommand.ChangeTensTreatment.code,
                            data,
                            new ResponseCallback() {
                                @Override
                                public void onResult(
                                        final byte packet,
                                        final byte[] response,
                                        final AccessLibException exception) {
                                    // for not stop UI
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            channel.receiveResponse(
                                                    DeviceCommand.ChangeTensTreatment, packet, response, exception);
                                        }
                                    }).start();
                                }
                            }
                    );
                }
            }).start();

            Logger.logEnd();
            return true;
        }
    };

    /**
     * Public entry point; the same scanStarter object is handed to channels through
     * reconnectWithScan so they can request scans themselves.
     */
    public final CommandResult startScan(ConnectionState kind, int channelNo) {
        return scanStarter.requestAutoReconnect(kind, channelNo);
    }

    /**
     * Decides whether a scan may start and queues a ScanTask; the returned result says whether it
     * was queued, not whether the scan succeeded.
     */
    private StatusCallback scanStarter = new StatusCallback() {
        @Override
        public CommandResult requestAutoReconnect(
                ConnectionState kind,
                int channelNo) {
            Logger.logStart("BleManager.startScan kind:" + kind);

            // check Bluetooth off.
            if (accessManager.bluetoothState == PowerState.Off) {
                Logger.logDebug("Now Bluetooth Off, channelNo:" + channelNo);
                return CommandResult.BluetoothOff;
            }

            // Only a running AutoReConnecting scan refuses a new request; a scan of any other kind
            // is cancelled by the new ScanTask before it starts.
            boolean redundant =
                    scanState == ConnectionState.AutoReConnecting
                            && scanning;
            if (redundant) {
                // If already connecting do not use concurrent execution.
                return CommandResult.PendingScan;
            }

            // Before a DeviceSearch, connectingUuids gets one empty placeholder per device
            // currently connecting; handleConnectCompletion later writes the connected UUID into
            // the first placeholder, and isDeviceSearchNotified then makes DeviceSearch ignore
            // that UUID.
            if (kind == ConnectionState.DeviceSearch) {
                // initialize
                if (countConnecting() > 0) {
                    connectingUuids.clear();
                    // 2 matches the length of the connecting array.
                    for (int i = 0; i < 2; i++) {
                        if (connecting[i]) {
                            connectingUuids.add("");
                        }
                    }
                }
                else {
                    connectingUuids.clear();
                }
            }

            // AsyncTask.execute uses the shared serial executor, so a ScanTask waiting for an
            // earlier scan to stop delays every later AsyncTask.
            new ScanTask(kind, channelNo).execute();

            Logger.logEnd();
            return CommandResult.Success;
        }};

    /**
     * countdown of the device search scan, ticked every second
     */
    private Runnable deviceSearchCheck = new Runnable() {
        @Override
        public void run() {
            //reach that timing causes when sleeping
            if (deviceSearchTimer == null) {
                return;
            }

            // Starts at 5; ticks every second give 4, 3, 2 (UpdateProgress 20, three seconds in),
            // 1, 0 (UpdateProgress 100, five seconds in) and then -1, which stops the timer.
            deviceSearchCountdown -= 1;
            if (deviceSearchCountdown < 0) {
                stopDeviceSearchTimer();
            }
            else if (deviceSearchCountdown == 2) {
                sendMessageWithArg(
                        ServiceEvent.UpdateProgress.ordinal(),
                        20,
                        0);
            }
            else if (deviceSearchCountdown == 0) {
                sendMessageWithArg(
                        ServiceEvent.UpdateProgress.ordinal(),
                        100,
                        0);
            }
        }
    };

    /**
     * runs once, 10 seconds after the pairing mode timer starts
     */
    private Runnable pairingModeCheck = new Runnable() {
        @Override
        public void run() {
            if (pairingModeCheck == null) {
                return;
            }

            // Runs on the main thread via eventHandler; the first device seen with the
            // pairing-mode spelling stops both the scan and the DeviceSearch timer.
            for (DeviceEntry entry : scannedDevices) {
                if (isBleSmartName(DeviceEntry.getLocalName(entry))) {
                    Logger.logDebug("found pairing mode device stop scan");
                    stopScan();
                    stopDeviceSearchTimer();
                    return;
                }
            }
        }
    };

    /**
     * Requests cancellation from the library and marks the scan Idle at once, without waiting for
     * the library to confirm.
     */
    public final void stopScan() {
        Logger.logStart();
        stopScanPending = true;
        accessManager.cancelScan(
                new BleDeviceManager.CancelCallback() {
                    @Override
                    public void onCancelled() {
                        Logger.logDebug("onStopScan() response");
                        // If the scan result with the cancel exception has not arrived yet,
                        // scanning is still true and stopScanPending stays set until
                        // handleScanResult clears it.
                        if (!scanning) {
                            stopScanPending = false;
                        }
                    }
                }
        );

        scanState = ConnectionState.Idle;
        Logger.logEnd();
    }

    /**
     * For AutoReConnecting the failure is reported only for disconnected channels whose retry
     * count is 1 and that do not have needsRefresh set, and another scan is started while a
     * channel is disconnected or a registered device has no channel; other kinds go Idle and
     * report the error for channelNo.
     */
    private void handleScanError(ConnectionState scanKind, int channelNo, AccessLibException exception) {
        if (scanKind == ConnectionState.AutoReConnecting) {
            boolean startReScan = false;

            for (int i = 0; i < channels.size(); i++) {
                if (!isChannelConnected(i)) {
                    if (!channels.get(i).needsRefresh) {
                        if (channels.get(i).retries == 1) {
                            ErrorInfo info = ErrorFactory.createScanError(scanKind, i, exception);
                            sendMessageWithData(ServiceEvent.Error.ordinal(), i, 0, info);
                        }
                    }
                    startReScan = true;
                }
            }

            // Two registered devices but one channel means the second device still needs a
            // channel, so scanning goes on even when the existing channel is connected.
            if (channels.size() < registeredDevices.size()) {
                startReScan = true;
            }

            if (startReScan) {
                startScan(ConnectionState.AutoReConnecting, channelNo);
            }
        }
        else {
            scanState = ConnectionState.Idle;
            ErrorInfo info = ErrorFactory.createScanError(scanKind, channelNo, exception);
            sendMessageWithData(ServiceEvent.Error.ordinal(), channelNo, 0, info);
        }
    }

    /**
     * Same search as findRegisteredIndex, with the match logged.
     */
    private int findDeviceIndex(String uuid) {
        int deviceNo = -1;

        for (int i = 0; i < this.registeredDevices.size(); i++) {
            if (DeviceEntry.getUuid(this.registeredDevices.get(i)).equals(uuid)) {
                deviceNo = i;
                Logger.logDebug("getDeviceNo uuId:" + uuid + " (" +deviceNo + ")");
                break;
            }
        }
        return deviceNo;
    }

    /**
     * Connects only a registered UUID; channel -1 is passed, so on failure handleConnectCompletion
     * uses the Authentication error kind instead of checking a channel for pending registration.
     */
    public final boolean connectAndAuthenticate(DeviceEntry device) {
        Logger.logStart();
        int deviceNo = findDeviceIndex(DeviceEntry.getUuid(device));
        if (deviceNo == -1) {
            Logger.logEnd("connectAndAuthentication");
            return false;
        }
        Logger.logDebug(
                "connectPeripheralWithMode(Authentication):"
                + DeviceEntry.getLocalName(device));

        boolean result = connectPeripheral(AuthenticationType.Authentication, device, -1, deviceNo, ConnectionState.Authentication);

        return result;
    }

    /**
     * Reconnects the device already bound to a channel. It returns without doing anything for an
     * invalid channel or device index, while the old link is still up, or while the same device is
     * already connecting.
     */
    private void reconnectChannel(int channelNo) {
        Logger.logStart();

        if (channelNo < 0 || channelNo >= channels.size()) {
            Logger.logEnd("invalid channelNo." + channelNo);
            return;
        }

        int deviceNo = channels.get(channelNo).deviceType;
        if (deviceNo >= registeredDevices.size()) {
            Logger.logEnd("invalid deviceNo." + deviceNo);
            return;
        }

        if (channels.get(channelNo).peripheralCommunicator != null) {
            PeripheralDevice peripheral = channels.get(channelNo).peripheralCommunicator;

            boolean disconnected = false;
            if (peripheral.driver != null) {
                OhqDevice driver = (OhqDevice) peripheral.driver;
                int status = driver.getStatus();
                // Only driver status 0 or 1 counts as disconnected here; any other value waits for
                // the disconnect notice.
                disconnected = status == 0
                        || 1 == status;
            }
            if (!disconnected) {
                // now this channel is connected. wait for disconnected.
                Logger.logEnd("now this channel is connected. wait for disconnected" + channelNo);
                return;
            }
        }

        if (connecting[deviceNo]) {
            //another channel is processing the reconnect of the same device
            Logger.logEnd("This channel is now connecting. channelNo." + channelNo);
            return;
        }

        channels.get(channelNo).changeState(ChannelStatus.ReConnecting);

        DeviceEntry device = registeredDevices.get(deviceNo);
        Logger.logDebug(
                "connectPeripheralWithMode(ReConnect):"
                +  DeviceEntry.getLocalName(device));

        connectPeripheral(AuthenticationType.Authentication, device, channelNo, deviceNo, ConnectionState.AutoReConnecting);

        Logger.logEnd();
    }

    /**
     * True when any channel is bound to this registered-device index.
     */
    private boolean hasDeviceNo(int deviceNo) {
        boolean hasDeviceNo = false;
        for (int i = 0; i < channels.size(); i++) {
            if (channels.get(i).deviceType == deviceNo) {
                hasDeviceNo = true;
                break;
            }
        }
        return hasDeviceNo;
    }

    /**
     * One flag per device index, set while a connect request is outstanding and cleared by its
     * completion, a disconnect notice, or a rejected request; connectPeripheral refuses a device
     * whose flag is set.
     */
    private boolean[] connecting = new boolean[channelCount];
    /**
     * Placeholders and UUIDs of devices connected during a DeviceSearch; see scanStarter.
     */
    private ArrayList<String> connectingUuids = new ArrayList<String>();
    /**
     * Queues an asynchronous connect. Returns true when the request was queued and false for an
     * invalid or busy device index or rejected arguments; the result arrives later on eventHandler
     * as MSG_CONNECT_COMPLETION.
     */
    public final boolean connectPeripheral(
            AuthenticationType authType,
            DeviceEntry device,
            final int channelNo,
            final int deviceNo,
            final ConnectionState failKind) {
        if (deviceNo < connecting.length
                && deviceNo >= 0
                && !connecting[deviceNo]) {
            // Already connecting same device do not connect.
            try {
                // The flag is set before validation so a concurrent call is refused; the catch
                // below clears it again.
                connecting[deviceNo] = true;
                BleDeviceManager manager = accessManager;
                String localName = DeviceEntry.getLocalName(device);
                BleDeviceManager.RetrieveCallback callback = new BleDeviceManager.RetrieveCallback() {
                    @Override
                    public void onRetrieved(
                            PeripheralCommander peripheral,
                            AccessLibException exception) {
                        Logger.logStart();
                        ConnectCompletion connectCompletion
                                = new ConnectCompletion();
                        connectCompletion.peripheral
                                = peripheral;
                        connectCompletion.device
                                = device;
                        // The completion's channelNo field carries the device index, while arg1
                        // carries the real channel number; eventHandler unpacks them in that
                        // order.
                        connectCompletion.channelNo
                                = deviceNo;
                        connectCompletion.exception
                                = exception;
                        Message message
                                = eventHandler.obtainMessage(
                                MSG_CONNECT_COMPLETION,
                                channelNo,
                                failKind.ordinal(),
                                connectCompletion);
                        eventHandler.sendMessage(message);

                        Logger.logEnd();
                    }};
                ConnectLog.logEntry();
                if (authType == null) {
                    ConnectLog.logError("aMode cannot be null");
                    throw new IllegalArgumentException("aMode cannot be null");
                }
                if (localName == null || localName.length() == 0) {
                    ConnectLog.logError("aLocalName cannot be empty");
                    throw new IllegalArgumentException("aLocalName cannot be empty");
                }
                // The request is posted to the access manager's handler, so nothing is connected
                // yet when this method returns.
                Object[] params = {authType, localName, 40, callback};
                manager.handler.sendMessage(manager.handler.obtainMessage(3, params));
            }
            catch (IllegalArgumentException e) {
                connecting[deviceNo] = false;
                Logger.logError("IllegalArgumentException");

                return false;
            }

            return true;
        }
        else {
            Logger.logDebug(
                    "connecting same device or illegal device. deviceNo:" + deviceNo);
            return false;
        }
    }

    /**
     * Runs on the main thread for every scan report. Errors end the scan and are routed by error
     * domain and code; otherwise the device is filtered, recorded in scannedDevices, and then
     * registered, connected or reconnected depending on scanKind.
     */
    private void handleScanResult(ConnectionState scanKind, Bundle bundle, AccessLibException exception,
            int channelNo) {
        Logger.logStart("scanKind:" + scanKind);
        if (exception != null) {
            Logger.logDebug("exception:" + exception.toString());
            if (scanKind == ConnectionState.DeviceSearch) {
                stopDeviceSearchTimer();
            } else if (scanKind == ConnectionState.Authentication
                    || scanKind == ConnectionState.NoScanConnecting) {
                Logger.logStart();
                if (pairingModeTimer == null) {
                    Logger.logEnd("mFindPairingModeCheckTimer null");
                } else {
                    Logger.logDebug("stopFindPairingModeTimer stop");
                    pairingModeTimer.shutdownNow();
                    pairingModeTimer = null;
                }
            }
            // This is what lets a ScanTask waiting for the previous scan to stop continue.
            scanning = false;
            // Errors from a domain other than WLAPI go to handleScanError, except an Internal
            // error in the OCL.BLE domain during a scan other than DeviceSearch, which is reported
            // straight to the channel without rescanning.
            if (!"jp.co.ixdadex.healthcare.WLAPI".equals(exception.domain)) {
                if (scanKind != ConnectionState.DeviceSearch
                        && "jp.co.ixdadex.healthcare.OCL.BLE".equals(exception.domain)
                        && ConnectionError.Internal.equals(exception.code)) {
                    ErrorInfo info = ErrorFactory.createScanError(scanKind, channelNo, exception);
                    sendMessageWithData(ServiceEvent.Error.ordinal(), channelNo, 0, info);
                    return;
                }
                handleScanError(scanKind, channelNo, exception);
                return;
            }
            // Within the WLAPI domain a Timeout or any code other than Canceled is handled like a
            // failure; Canceled comes from stopScan.
            if (exception.code == OperationError.Timeout) {
                handleScanError(scanKind, channelNo, exception);
                return;
            }
            if (exception.code != OperationError.Canceled) {
                handleScanError(scanKind, channelNo, exception);
                return;
            }
            stopScanPending = false;
            scanState = ConnectionState.Idle;
            // Grouping: (Authentication, AuthenticationAdd or NoScanConnecting with no first
            // registration pending) or Registration. So a cancelled Registration always sends an
            // error event, while a cancelled Authentication during a first registration does not.
            if ((scanKind == ConnectionState.Authentication
                    || scanKind == ConnectionState.AuthenticationAdd
                    || scanKind == ConnectionState.NoScanConnecting) && !hasFirstRegistration()
                    || scanKind == ConnectionState.Registration) {
                ErrorInfo info = ErrorFactory.createScanError(scanKind, channelNo, exception);
                sendMessageWithData(ServiceEvent.Error.ordinal(), channelNo, 0, info);
                return;
            }
            return;
        }

        String uuid = bundle.getString("UUID");
        String localName = bundle.getString("LocalName");
        int rssi = bundle.getInt("RSSI");
        Logger.logDebug("UUID:" + uuid + " LocalName:" + localName);
        // Reports with Integer.MIN_VALUE as RSSI are dropped before any bookkeeping.
        if (rssi == Integer.MIN_VALUE) {
            Logger.logDebug("Invalid RSSI ignore this peripheral");
            return;
        }
        // Repeated reports with the same name and UUID only refresh the RSSI; the same UUID under
        // a different name, such as the other spelling, counts as a new sighting.
        for (DeviceEntry entry : scannedDevices) {
            if (entry.localName != null && entry.uuid != null
                    && entry.localName.equals(localName) && entry.uuid.equals(uuid)) {
                entry.rssi = rssi;
                Logger.logEnd("already scan device. ignore this device");
                return;
            }
        }
        // With both slots registered, unregistered devices are ignored, so a third device cannot
        // be registered.
        if (registeredDevices.size() == 2) {
            boolean registered = false;
            for (DeviceEntry entry : registeredDevices) {
                if (DeviceEntry.getUuid(entry).equals(uuid)) {
                    Logger.logDebug("already registered device");
                    registered = true;
                    break;
                }
            }
            if (!registered) {
                Logger.logEnd("In two registered, since the registered device is not detected, ignore");
                return;
            }
        }

        switch (scanKind) {
            case Registration:
                if (findRegisteredIndex(uuid) != -1) {
                    Logger.logDebug("1\u53f0\u767b\u9332\u6e08\u307f\u3067\u3001\u767b\u9332\u6e08\u307f\u6a5f\u5668\u304c\u898b\u3064\u304b\u3063\u305f\u305f\u3081\u3001\u7121\u8996");
                    return;
                }
                break;
            case AuthenticationAdd:
            case Authentication:
            case NoScanConnecting:
            case AutoReConnecting: {
                int registeredIndex = findRegisteredIndex(uuid);
                if (registeredIndex == -1) {
                    // An unregistered UUID is still recorded in scannedDevices, but no registered
                    // entry is updated.
                    Logger.logDebug("\u767b\u9332\u6a5f\u5668\u3068\u7570\u306a\u308bLocalName\u3092\u691c\u51fa");
                    break;
                }
                // A registered device advertising the pairing-mode spelling during an
                // authentication or reconnect scan produces a ScanFoundPairingMode error, unless a
                // first registration is in progress.
                if (isBleSmartName(localName)) {
                    Logger.logDebug("found pairing mode device");
                    if (hasFirstRegistration()) {
                        Logger.logEnd("ignore because during first register device");
                        return;
                    }
                    // Starts at 0 and ends as the last channel bound to that device, or 0 when
                    // none is.
                    int errorChannelNo = 0;
                    for (int i = 0; i < channels.size(); i++) {
                        if (channels.get(i).deviceType == registeredIndex) {
                            errorChannelNo = i;
                        }
                    }
                    int messageId = errorChannelNo == -1
                            ? R.string.error_dialog_library_communication_no_channel
                            : R.string.error_dialog_library_communication;
                    ErrorInfo info = new ErrorInfo(errorChannelNo,
                            ErrorInfo.ErrorKind.ScanFoundPairingMode, messageId, "(APL07)",
                            DeviceCommand.Unknown);
                    Logger.logError("errCode=" + info.errCode);
                    sendMessageWithData(ServiceEvent.Error.ordinal(), errorChannelNo, 0, info);
                    return;
                }
                // AuthenticationAdd ignores devices that already have a channel.
                if (scanKind == ConnectionState.AuthenticationAdd && hasDeviceNo(registeredIndex)) {
                    Logger.logInfo("found already existing channel. ignored");
                    return;
                }
                Logger.logDebug("get RSSI:" + rssi);
                // The device may now advertise the other spelling, so the new name is kept in
                // memory and in preferences for the next scan pattern.
                registeredDevices.get(registeredIndex).rssi = rssi;
                registeredDevices.get(registeredIndex).localName = localName;
                DevicePreferences.saveDevice(context, registeredIndex, localName, uuid);
                break;
            }
            case DeviceSearch: {
                // A report counts as a registered device when its first 8 characters are either
                // spelling and the rest equals the rest of the registered name, for example
                // "BLEsmart_000C12" against stored "BLESmart_000C12"; such a device in pairing
                // mode is skipped.
                for (int i = 0; i < registeredDevices.size(); i++) {
                    String registeredName = DeviceEntry.getLocalName(registeredDevices.get(i));
                    boolean sameDevice;
                    if (localName != null && registeredName != null) {
                        String prefix = AppUtils.substringRange(localName, 0, prefixLength);
                        if (prefix != null && (prefix.equals("BLEsmart") || prefix.equals("BLESmart"))) {
                            String suffix = AppUtils.substringFrom(localName, prefixLength);
                            String registeredSuffix = AppUtils.substringFrom(registeredName, prefixLength);
                            sameDevice = suffix != null && registeredSuffix != null
                                    && suffix.equals(registeredSuffix);
                        } else {
                            sameDevice = false;
                        }
                    } else {
                        sameDevice = false;
                    }
                    if (sameDevice && isBleSmartName(localName)) {
                        Logger.logEnd("pairing mode device through");
                        return;
                    }
                }
                // A UUID already connected during this DeviceSearch is not reported again.
                if (isDeviceSearchNotified(uuid)) {
                    Logger.logEnd("\u65e2\u306bDeviceSearch\u306b\u901a\u77e5\u3055\u308c\u305f\u70ba\u3001\u7121\u8996");
                    return;
                }
                break;
            }
            default:
                Logger.logError("Invalid scanKind =" + scanKind);
                break;
        }

        // 65535 is the 0xFFFF no-identifier value, so scanned entries never match a device's
        // finished-treatment report.
        scannedDevices.add(new DeviceEntry(localName, uuid, 65535, rssi));
        Logger.logDebug("scannedDevices:" + scannedDevices);

        switch (scanKind) {
            case Registration:
                // Registration ends the scan once a pairing-mode device is seen; the device stays
                // in scannedDevices.
                if (isBleSmartName(localName)) {
                    stopScan();
                    return;
                }
                break;
            case AuthenticationAdd:
            case Authentication:
            case NoScanConnecting: {
                // For the reported device, a channel waiting on its first registration is
                // reconnected and ConnectStart is sent; a waiting channel bound to another device
                // sets otherDeviceRegistering, and the last waiting channel examined decides the
                // final value.
                boolean otherDeviceRegistering = false;
                for (int i = 0; i < registeredDevices.size(); i++) {
                    if (DeviceEntry.getUuid(registeredDevices.get(i)).equals(uuid)) {
                        for (int j = 0; j < channels.size(); j++) {
                            if (channels.get(j).statusDeferred) {
                                if (channels.get(j).deviceType == i) {
                                    Logger.logDebug("\u521d\u56de\u767b\u9332 \u518d\u63a5\u7d9a\u958b\u59cb");
                                    sendMessageWithData(ServiceEvent.ConnectStart.ordinal(), i, 0, null);
                                    reconnectChannel(j);
                                    otherDeviceRegistering = false;
                                } else {
                                    otherDeviceRegistering = true;
                                }
                            }
                        }
                    }
                }
                // Unless another device's first registration is pending, the scan stops as soon as
                // a registered device with this exact name is seen; otherwise scanning continues.
                if (!otherDeviceRegistering) {
                    for (int i = 0; i < registeredDevices.size(); i++) {
                        if (DeviceEntry.getLocalName(registeredDevices.get(i)).equals(localName)) {
                            stopScan();
                        }
                    }
                    return;
                }
                break;
            }
            case DeviceSearch:
                for (DeviceEntry entry : registeredDevices) {
                    if (DeviceEntry.getUuid(entry).equals(uuid)) {
                        // Connects with a copy carrying the name just seen, so the registered
                        // entry keeps its stored name; ConnectStart (channel -1) is sent only when
                        // the request was queued.
                        DeviceEntry copied = entry.copy();
                        copied.localName = localName;
                        if (connectAndAuthenticate(copied)) {
                            sendMessageWithData(ServiceEvent.ConnectStart.ordinal(), -1, 0, null);
                        }
                        stopDeviceSearchTimer();
                    }
                }
                return;
            case AutoReConnecting:
                // Every channel bound to the device is reconnected; a registered device without a
                // channel is connected as a new one. The scan is not stopped here.
                for (int i = 0; i < registeredDevices.size(); i++) {
                    if (DeviceEntry.getUuid(registeredDevices.get(i)).equals(uuid)) {
                        boolean hasChannel = false;
                        for (int j = 0; j < channels.size(); j++) {
                            if (channels.get(j).deviceType == i) {
                                reconnectChannel(j);
                                hasChannel = true;
                            }
                        }
                        if (!hasChannel) {
                            connectAndAuthenticate(registeredDevices.get(i));
                        }
                    }
                }
                return;
            default:
                Logger.logDebug("not scan stop kind:" + scanKind);
                break;
        }
    }

    /**
     * Called on the main thread with the device index first and the channel number second. On
     * success it hands the peripheral to the library with a disconnect callback and binds it to a
     * channel; on failure it maps the failure kind to an error event.
     */
    private void handleConnectCompletion(PeripheralCommander peripheral, DeviceEntry device, int deviceNo,
            int channelNo, ConnectionState failKind, AccessLibException exception) {
        Logger.logStart();
        // Cleared first so a later connect for this device is accepted, whatever the outcome.
        connecting[deviceNo] = false;
        String uuid = DeviceEntry.getUuid(device);
        // Fills the first DeviceSearch placeholder with this UUID.
        for (int i = 0; i < connectingUuids.size(); i++) {
            if ("".equals(connectingUuids.get(i))) {
                connectingUuids.set(i, uuid);
                break;
            }
        }
        if (exception == null) {
            Logger.logDebug("handleConnectCompletionBlock connectPeripheral success! channelNo:"
                    + channelNo + " peripheral=" + peripheral);
            boolean notifyConnected;
            try {
                BleDeviceManager manager = accessManager;
                // Each call of this callback is posted as MSG_DISCONNECT_NOTIFY, whose handler
                // clears the channel that holds this peripheral.
                BleDeviceManager.ConnectCallback disconnectCallback = new BleDeviceManager.ConnectCallback() {
                    @Override
                    public void onConnected(
                            final PeripheralDevice disconnected,
                            final AccessLibException error) {
                        Message message = eventHandler.obtainMessage(MSG_DISCONNECT_NOTIFY, disconnected);
                        eventHandler.sendMessage(message);
                    }
                };
                ConnectLog.logEntry();
                // Either failure returns without sending any event and without creating or
                // updating a channel.
                if (peripheral == null) {
                    ConnectLog.logError("aPeripheral cannot be null.");
                    throw new IllegalArgumentException("aPeripheral cannot be null.");
                }
                if (ConnectorRegistry.getInstance().getConnector(peripheral.uuid) == null) {
                    ConnectLog.logError("Connector cannot be null.");
                    throw AccessLibException.createWlapi(OperationError.PeripheralNotFound);
                }
                Object[] params = new Object[2];
                params[0] = disconnectCallback;
                // Starts true; a newly registered device sends RegisterSuccess instead of
                // ConnectSuccess.
                notifyConnected = true;
                params[1] = peripheral;
                manager.handler.sendMessage(manager.handler.obtainMessage(5, params));
            } catch (IllegalArgumentException e) {
                Logger.logError("IllegalArgumentException");
                return;
            } catch (AccessLibException e) {
                Logger.logError("WLAPIException");
                return;
            }

            // If the device is not registered, registeredIndex ends equal to the list size, the
            // index it gets when added below; with one device registered a new one gets index 1.
            int registeredIndex = 0;
            boolean isNewDevice = true;
            for (DeviceEntry entry : registeredDevices) {
                if (DeviceEntry.getUuid(entry).equals(DeviceEntry.getUuid(device))) {
                    deviceNo = registeredIndex;
                    isNewDevice = false;
                    break;
                }
                registeredIndex++;
            }

            // With no channel bound to that index, channelIndex ends equal to channels.size(), the
            // index of the channel about to be added.
            int channelIndex = 0;
            boolean noChannel = true;
            if (channels.size() > 0) {
                for (ChannelModel channel : channels) {
                    if (channel.deviceType == registeredIndex) {
                        noChannel = false;
                        break;
                    }
                    channelIndex++;
                }
            }

            if (noChannel) {
                // A device without a channel gets a new channel. A known device only has its RSSI
                // refreshed; a new device is registered, marked as waiting for first registration,
                // and its status is requested without polling.
                ChannelModel channel = new ChannelModel(eventHandler, peripheral, deviceNo, channelIndex, this);
                channels.add(channel);
                if (!isNewDevice) {
                    registeredDevices.get(registeredIndex).rssi = device.rssi;
                } else {
                    registeredDevices.add(device);
                    channels.get(channelIndex).statusDeferred = true;
                    requestDeviceStatus(channelIndex, false);
                    notifyConnected = false;
                }
                // Stored under deviceNo, the index passed by the caller, not registeredIndex.
                DevicePreferences.saveDevice(context, deviceNo, DeviceEntry.getLocalName(device),
                        DeviceEntry.getUuid(device));
                if (isNewDevice) {
                    sendMessageWithArg(ServiceEvent.RegisterSuccess.ordinal(), channelIndex, 0);
                }
            } else {
                // A known channel gets the new peripheral, returns to Idle, resets its retry count
                // and, if it was waiting for first registration, stops waiting.
                channels.get(channelIndex).channelNo = channelIndex;
                channels.get(channelIndex).setPeripheral(peripheral);
                channels.get(channelIndex).enterState(ChannelStatus.Idle, DeviceCommand.Unknown, null);
                ChannelModel channel = channels.get(channelIndex);
                channel.retries = 0;
                Logger.logDebug("resetRetry count:" + channel.retries);
                if (channels.get(channelIndex).statusDeferred) {
                    channels.get(channelIndex).statusDeferred = false;
                }
            }
            if (notifyConnected) {
                sendMessageWithData(ServiceEvent.ConnectSuccess.ordinal(), channelIndex, 0, null);
            }
            return;
        }
        Logger.logDebug("handleConnectCompletionBlock connectPeripheral ex:" + exception);
        Logger.logDebug("error type:" + exception.code);
        // A failure on a channel still waiting for first registration is reported as a
        // Registration error; channel -1 from connectAndAuthenticate always uses failKind.
        ConnectionState kind = -1 != channelNo && channels.size() > channelNo && channels.get(channelNo).statusDeferred
                ? ConnectionState.Registration : failKind;
        ErrorFactory.OperationType phase;
        // Only Registration, Authentication, DeviceSearch and AutoReConnecting have an error type;
        // any other kind sends Error with no data.
        switch (kind) {
            case Registration:
                phase = ErrorFactory.OperationType.ConnectRegistration;
                break;
            case Authentication:
                phase = ErrorFactory.OperationType.ConnectAuthentication;
                break;
            case DeviceSearch:
                phase = ErrorFactory.OperationType.ConnectDeviceSearch;
                break;
            case AutoReConnecting:
                phase = ErrorFactory.OperationType.ConnectAutoReconnect;
                break;
            default:
                Logger.logError("Invalid status");
                sendMessageWithData(ServiceEvent.Error.ordinal(), channelNo, 0, null);
                return;
        }
        // The channel number travels in info.code; resolveErrorCode fills the rest of info, and a
        // null code means Error is sent without data.
        ErrorInfo info = new ErrorInfo();
        info.kind = ErrorInfo.ErrorKind.None;
        info.code = channelNo;
        String errorCode = ErrorFactory.resolveErrorCode(phase, exception, info);
        if (errorCode != null) {
            Logger.logError("errCode=" + errorCode);
            sendMessageWithData(ServiceEvent.Error.ordinal(), channelNo, 0, info);
            return;
        }
        sendMessageWithData(ServiceEvent.Error.ordinal(), channelNo, 0, null);
    }

    /**
     * Passes the two bond flags to the library's configuration; if the library refuses them with
     * IllegalStateException the failure is only logged.
     */
    static void setBondParameters(boolean createBond, boolean removeBond) {
        Logger.logStart("isCreateBond:" + createBond + " isRemoveBond:" + removeBond);
        Bundle bundle = new Bundle();
        bundle.putBoolean("bleCallCreateBondFlag", createBond);
        bundle.putBoolean("bleCallRemoveBondFlag", removeBond);
        try {
            BleDeviceManager.setConfig(bundle);
        } catch (IllegalStateException e) {
            Logger.logError("setParameter is fail:" + e.getMessage());
        }
    }

    /**
     * Lets the channel decide when to scan; it calls back through scanStarter.
     */
    public final void reconnectWithScan(int channelNo) {
        Logger.logStart();
        if (channelNo < 0 || channelNo >= channels.size()) {
            Logger.logEnd("invalid channelNo." + channelNo);
            return;
        }

        channels.get(channelNo).requestReconnect(ChannelStatus.ReConnecting, scanStarter);
        Logger.logEnd();
    }

    /**
     * One-shot check 10 seconds after start. It does not re-arm while an earlier executor is still
     * held, even one whose check has already run.
     */
    private void startPairingModeTimer() {
        Logger.logStart();
        if (pairingModeTimer != null) {
            Logger.logEnd("mFindPairingModeCheckTimer is not null");
            return;
        }
        Logger.logDebug("startFindPairingModeTimer start");
        pairingModeTimer = Executors.newSingleThreadScheduledExecutor();
        pairingModeTimer.schedule(new Runnable() {
            @Override
            public void run() {
                // scannedDevices is filled on the main thread, so the check runs there too.
                eventHandler.post(pairingModeCheck);
            }
        }, 10L, TimeUnit.SECONDS);
        Logger.logEnd();
    }

    /**
     * Resets the countdown to 5 and ticks deviceSearchCheck every second, the first tick one
     * second after starting.
     */
    private void startDeviceSearchTimer() {
        Logger.logStart();
        if (deviceSearchTimer != null) {
            Logger.logEnd("mDeviceSearchCheckTimer is not null");
            return;
        }
        deviceSearchCountdown = 5;
        Logger.logDebug("startScanCheckDeviceSearchTimer start");
        deviceSearchTimer = Executors.newSingleThreadScheduledExecutor();
        deviceSearchTimer.scheduleAtFixedRate(deviceSearchCheck, 1L, 1L, TimeUnit.SECONDS);
        Logger.logEnd();
    }

    /**
     * stop the device search countdown timer
     */
    private void stopDeviceSearchTimer() {
        Logger.logStart();
        if (deviceSearchTimer == null) {
            //reach that timing causes when sleeping
            Logger.logEnd("mDeviceSearchCheckTimer null");
            return;
        }
        // shutdownNow cancels pending ticks, and setting the field to null makes a tick already
        // running return early.
        deviceSearchCountdown = 0;
        Logger.logDebug("stopScanCheckDeviceSearchTimer stop");
        deviceSearchTimer.shutdownNow();
        deviceSearchTimer = null;
    }

    public final void sendMessage(int eventCode, int channelNo) {
        broadcastMessage(eventCode, channelNo,  0, null);
    }

    private void sendMessageWithArg(int eventCode, int channelNo, int channelStatus) {
        broadcastMessage(eventCode, channelNo, channelStatus, null);
    }

    public final void sendMessageWithData(int eventCode, int channelNo, int channelStatus, Object data) {
        broadcastMessage(eventCode, channelNo, channelStatus, data);
    }

    public final void broadcastMessage(int eventCode, int channelNo, int channelStatus, Object data) {
        final long MSG_WAITING_LIMIT = 3000;
        // Both slots are tried in turn. If a slot's registration message is still queued in
        // replyHandler, this spins for at most 3000 ms, waiting for it to be applied, before
        // sending. On replyHandler's own thread the send is instead queued behind it.
        for (int i = 0; i < replyMessengers.size(); i++) {
            if (replyMessengers.get(i) == null
                    && replyHandler.hasMessages(i)) {
                if (Looper.myLooper() == replyHandler.getLooper()) {
                    final int slot = i;
                    replyHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Runs after the queued registration on the same looper, so the slot
                            // is filled by then.
                            sendToSlot(slot, eventCode, channelNo, channelStatus, data);
                        }
                    });
                    continue;
                }
                Logger.logDebug("not reached replyMessenger wait.");
                long start = System.currentTimeMillis();
                while (replyMessengers.get(i) == null) {
                    long span = System.currentTimeMillis() - start;
                    if (span > MSG_WAITING_LIMIT) {
                        // fail safe
                        Logger.logDebug(
                                "fail safe not reached replyMessenger wait time out.");
                        break;
                    }
                }
                Logger.logDebug("replyMessenger wait end.");
            }

            sendToSlot(i, eventCode, channelNo, channelStatus, data);
        }
    }

    /**
     * Empty slots are skipped. A RemoteException from a client that has gone away only logs and
     * lets the service end if nothing is connected.
     */
    private void sendToSlot(int slot, int eventCode, int channelNo, int channelStatus, Object data) {
        Messenger messenger = replyMessengers.get(slot);
        if (messenger != null) {
            try {
                messenger.send(
                        Message.obtain(
                                null,
                                eventCode,
                                channelNo,
                                channelStatus,
                                data));
            }
            catch (RemoteException e2) {
                Logger.logError("RemoteException");
                stopIfNoConnections();
            }
        }
    }

    /**
     * Ends the service when no channel holds a peripheral and no connect is outstanding while
     * bound; when unbound, outstanding connects do not keep it alive.
     */
    public final void stopIfNoConnections() {
        Logger.logStart();

        boolean shouldEnd = true;
        for (ChannelModel channel : channels) {
            if (channel.peripheralCommunicator != null) {
                shouldEnd = false;
                break;
            }
        }

        for (int i = 0; i < connecting.length; i++) {
            if (connecting[i] && bound) {
                // When connection is in progress, should not commit suicide
                shouldEnd = false;
                break;
            }
        }

        if (shouldEnd) {

            Logger.logDebug("service end.");

            // serviceStopped is set before stopSelf so handlers that run later see the service as
            // ended.
            serviceStopped = true;
            ServiceHolder.getInstance().clear();
            InfoMessageQueue.getInstance().messageQueue.clear();

            //stop using notification
            stopForeground(true);
            stopSelf();

            // cancel treatment status polling
            for (ChannelModel channel : channels) {
                channel.polling = false;
                channel.resetTreatment();
            }
        }

        Logger.logEnd();
    }

    /**
     * Sets the channel's polling flag and asks the channel to enter GettingDeviceStatus; the
     * channel's result is returned, or InvalidOperation for an unknown channel.
     */
    public final CommandResult requestDeviceStatus(int channelNo, boolean withPolling) {
        Logger.logStart("channelNo:" + channelNo + " withPolling:" + withPolling);

        if (channelNo < 0 || channelNo >= channels.size()) {
            Logger.logEnd("channelNo error : " + channelNo);
            return CommandResult.InvalidOperation;
        }

        channels.get(channelNo).polling = withPolling;
        CommandResult result =
                channels.get(channelNo).enterState(ChannelStatus.GettingDeviceStatus,
                        DeviceCommand.GetDeviceStatus,
                        statusCallback);
        Logger.logEnd();
        return result;
    }

    public final CommandResult changeTreatment(int channelNo, TreatmentType course, byte intensity) {
        Logger.logStart("channelNo:" + channelNo + " course:" + course + " intensity:" + intensity);

        if (channelNo < 0 || channelNo >= channels.size()) {
            Logger.logEnd("no channel");
            return CommandResult.InvalidOperation;
        }

        // Outside Treatment mode nothing is sent; the mode becomes Recovery and
        // RecoveringIntensity is returned.
        if (channels.get(channelNo).intensity.mode != IntensityMode.Treatment) {
            // cancel changing treatment because already did not run
            channels.get(channelNo).intensity.mode = IntensityMode.Recovery;
            Logger.logDebug("changeTreatment process cancel channelNo:" + channelNo);
            return CommandResult.RecoveringIntensity;
        }

        // A course other than the one the device reports running is a mode change, whose response
        // appends to the treatment history.
        channels.get(channelNo).intensity.statusUpdatePending =
                channels.get(channelNo).controller.status.treatmentType != course;
        // Course and level are stored in the channel before enterState because
        // changeTreatmentCallback reads them when it builds its payload.
        channels.get(channelNo).intensity.course = course;
        channels.get(channelNo).intensity.level = intensity;

        DevicePreferences.saveCourseMode(context, channels.get(channelNo).deviceType, course);

        Logger.logEnd();
        return channels.get(channelNo).enterState(ChannelStatus.SettingTensDeviceTreatmentStatus,
                DeviceCommand.ChangeTensTreatment,
                changeTreatmentCallback);
    }

    /**
     * Clears the scan bookkeeping and both timers; it does not cancel a running library scan.
     */
    public final void resetScan() {
        Logger.logStart();

        scannedDevices.clear();
        scanState = ConnectionState.Idle;

        if (deviceSearchTimer != null) {
            deviceSearchTimer.shutdownNow();
            deviceSearchTimer = null;
        }

        if (pairingModeTimer != null) {
            pairingModeTimer.shutdownNow();
            pairingModeTimer = null;
        }
        Logger.logEnd();
    }

    /**
     * clear information with status polling
     */
    public final void resetChannels() {
        Logger.logStart();
        resetScan();
        // Each channel is shut down and the list replaced; registeredDevices and the connecting
        // flags are left as they are.
        for (ChannelModel channel : channels) {
            channel.shutdown();
        }

        channels = new ArrayList<ChannelModel>();
        Logger.logEnd();
    }

    /**
     * Prepares channels for a foreground or background change and returns a ForegroundStatus
     * value: empty with no channels or when startForeground is false, allDisconnected when no
     * channel is connected, otherwise active.
     */
    public final int enterBackground(boolean startForeground) {
        Logger.logStart("BleManager.startForeground");

        if (channels.size() == 0) {
            return ForegroundStatus.empty;
        }

        int disconnectedCount = 0;
        for (int i = 0; i < channels.size(); i++) {
            if (channels.get(i).peripheralCommunicator == null 
                    || !channels.get(i).peripheralCommunicator.isConnected()) {
                disconnectedCount += 1;
            }
        }
        // With every channel disconnected, pending work is cleared and no channel is marked
        // recovering.
        if (disconnectedCount == channels.size()) {
            // nothing have to do anymore because already all disconnected.
            for (ChannelModel channel : channels) {
                channel.clearPending();
            }
            return ForegroundStatus.allDisconnected;
        }

        // Every channel is marked recovering. Connected channels whose intensity mode is not
        // Normal request status in Background state only when startForeground is true;
        // disconnected channels send Disconnect with status 1.
        for (int channelNo = 0; channelNo < channels.size(); channelNo++) {
            channels.get(channelNo).recovering = true;

            if (channels.get(channelNo).peripheralCommunicator != null
                    && channels.get(channelNo).peripheralCommunicator.isConnected()) {
                if (startForeground
                        && channels.get(channelNo).intensity.mode != IntensityMode.Normal) {
                    channels.get(channelNo).enterState(
                            ChannelStatus.Background,
                            DeviceCommand.GetDeviceStatus,
                            statusCallback);
                }
            }
            else {
                sendMessageWithArg(ServiceEvent.Disconnect.ordinal(), channelNo, 1);
            }
        }

        if (!startForeground) {
            return ForegroundStatus.empty;
        }

        return ForegroundStatus.active;
    }

    /**
     * Plain int codes returned by enterBackground; getValues returns a copy so callers cannot
     * change the shared array.
     */
    public static final class ForegroundStatus {
        public static final int allDisconnected = 2;
        public static final int active = 1;
        public static final int empty = 3;
        public static int[] getValues() {
            return values.clone();
        }
        private static final int[] values = new int[] {active, allDisconnected, empty};
        protected ForegroundStatus() {
        }
    }

    /**
     * Stores whether the LED should keep blinking, which onLedFlashAborted uses to flash again,
     * then enables flashing and queues the command.
     */
    public final void flashLed(int channelNo, boolean withBlinking) {
        Logger.logStart();
        if (channelNo < 0 || channelNo >= channels.size()) {
            Logger.logEnd("ERROR No channel no:" + channelNo);
            return;
        }

        channels.get(channelNo).ledBlinking = withBlinking;

        channels.get(channelNo).setLedFlashEnabled(true);
        channels.get(channelNo).enterState(ChannelStatus.FlashingLED,
                DeviceCommand.DeviceLedFlash,
                ledFlashCallback);
        Logger.logEnd();
    }

    /**
     * Binder for clients in the same process: getService returns the service object itself,
     * getBinder the reply messenger's binder.
     */
    public final class LocalBinder extends Binder {
        public BleManagerService getService() {
            return BleManagerService.this;
        }

        /**
         * The binder of the messenger clients send their registrations to.
         */
        public IBinder getBinder() {
            return getMessenger(BleManagerService.this).getBinder();
        }
    }

    public static Messenger getMessenger(BleManagerService service) {
        Messenger messenger = service.replyMessenger;
        return messenger;
    }

    /**
     * False for an unknown channel, a channel without a peripheral, or one whose peripheral
     * reports it is not connected.
     */
    public final boolean isChannelConnected(int channelNo) {
        Logger.logStart("channelNo:" + channelNo);
        if (channelNo < 0 || channelNo >= channels.size()) {
            Logger.logEnd("no channelNo false");
            return false;
        }

        return channels.get(channelNo).peripheralCommunicator != null
                && channels.get(channelNo).peripheralCommunicator.isConnected();
    }

    /**
     * Number of devices with an outstanding connect request, from 0 to the length of connecting.
     */
    public final int countConnecting() {
        int count = 0;
        for (int i = 0; i < connecting.length; i++) {
            if (connecting[i]) {
                count++;
            }
        }
        return count;
    }
    /**
     * True when the UUID is already listed; a null UUID is never listed.
     */
    private boolean isDeviceSearchNotified(String uuid) {
        boolean iscontain = false;
        for (int i = 0; i < connectingUuids.size(); i++) {
            if (uuid != null && uuid.equals(connectingUuids.get(i))) {
                iscontain = true;
                break;
            }
        }
        return iscontain;
    }

    /**
     * List index is the channel number used in events; each channel's deviceType points into
     * registeredDevices. resetChannels replaces the whole list.
     */
    public ArrayList<ChannelModel> channels = new ArrayList<ChannelModel>();
    private int lastChannelNo = -1;

    /**
     * Seconds left in the DeviceSearch countdown; set to 5 on start and to 0 on stop.
     */
    private int deviceSearchCountdown = 0;

    /**
     * True only for a valid channel whose device reports its switch as On.
     */
    public final boolean isPowerOn(int channelNo) {
        boolean modeNotify = false;
        if (channelNo >= 0 && channelNo < channels.size()) {
            modeNotify = channels.get(channelNo).controller.status.switchState
                    == SwitchState.On;
        }
        return modeNotify;
    }

    public final boolean isBluetoothOff() {
        PowerState state = accessManager.bluetoothState;
        if (state == PowerState.Off) {
            return true;
        }
        return false;
    }

    /**
     * Running, Paused and Mute count as Tens; MicroCurrentRunning and MicroCurrentPaused as Mens;
     * any other state of a valid channel as Standby; an invalid channel gives Unknown.
     */
    public final DeviceMode getChannelMode(int channelNo) {
        Logger.logStart("channelNo:" + channelNo);
        if (channelNo >= 0 && channelNo < channels.size()) {
            OperationState operation = channels.get(channelNo).controller.status.operationState;
            if (operation == OperationState.Running
                    || operation == OperationState.Paused
                    || operation == OperationState.Mute) {
                Logger.logEnd("Tens");
                return DeviceMode.Tens;
            }
            else if (operation == OperationState.MicroCurrentRunning
                    || operation == OperationState.MicroCurrentPaused) {
                Logger.logEnd("Mens");
                return DeviceMode.Mens;
            }

            Logger.logEnd("Standby");
            return DeviceMode.Standby;
        }
       
        Logger.logEnd("no channelNo Unknown");
        return DeviceMode.Unknown;
    }

    public final TreatmentType getCurrentCourse(int channelNo) {
        if (channelNo >= 0 && channelNo < channels.size()) {
            return channels.get(channelNo).controller.status.treatmentType;
        }
        return TreatmentType.Unknown;
    }

    /**
     * getChannelType returns the channel's in-memory body part, getDeviceType the one stored for
     * the channel's device.
     */
    public final BodyPart getChannelType(int channelNo) {
        if (channelNo >= 0 && channelNo < channels.size()) {
            return channels.get(channelNo).intensity.bodyPart;
        }
        return BodyPart.Unknown;
    }
    public final BodyPart getDeviceType(int channelNo) {
        if (channelNo >= 0 && channelNo < channels.size()) {
            int deviceNo = channels.get(channelNo).deviceType;
            return DevicePreferences.getBodyPart(context, deviceNo);
        }
        return BodyPart.Unknown;
    }

    /**
     * getSelectedCourse returns the channel's in-memory course, getDeviceCourse the one stored for
     * its device, and getCurrentCourse the one the device reports.
     */
    public final TreatmentType getSelectedCourse(int channelNo) {
        if (channelNo >= 0 && channelNo < channels.size()) {
            return channels.get(channelNo).intensity.course;
        }
        return TreatmentType.Unknown;
    }

    public final TreatmentType getDeviceCourse(int channelNo) {
        TreatmentType course = TreatmentType.Unknown;
        if (channelNo >= 0 && channelNo < channels.size()) {
            int deviceNo = channels.get(channelNo).deviceType;
            course = DevicePreferences.getCourseMode(context, deviceNo);
        }
        return course;
    }

    /**
     * Stored treatment minutes for the channel's device, or -1 for an unknown channel.
     */
    public final int getStoredValue(int channelNo) {
        if (channelNo >= 0 && channelNo < channels.size()) {
            int deviceNo = channels.get(channelNo).deviceType;
            return DevicePreferences.getTreatmentTimeMin(context, deviceNo);
        }
        return -1;
    }

    public final boolean isRunning(int channelNo) {
        if (channelNo >= 0 && channelNo < channels.size()) {
            return channels.get(channelNo).controller.isDeviceActive();           
        }
        Logger.logEnd("unknown channel no : " + channelNo);
        return false;
    }

    /**
     * Returns the controller's isTreatmentRunning result; isForegroundRecovering uses this method.
     */
    public final boolean isPaused(int channelNo) {
        if (channelNo >= 0 && channelNo < channels.size()) {
            return channels.get(channelNo).controller.isTreatmentRunning();
        }
        Logger.logEnd("unknown channel no : " + channelNo);
        return false;
    }

    /**
     * Carries one scan report from a scan thread to eventHandler; eventHandler reads scanKind,
     * bundle and exception.
     */
    static final class ScanResultMessage {
        ConnectionState scanKind;
        String localName;
        Bundle bundle;
        AccessLibException exception;
        ArrayList<String> localNames;
        ArrayList<String> uuids;
    }


    /**
     * channelNo here is filled with the device index by connectPeripheral.
     */
    static final class ConnectCompletion {
        PeripheralCommander peripheral;
        DeviceEntry device;
        int channelNo;
        AccessLibException exception;
    }

    //BLE access event
    public enum ServiceEvent {
        /**
         * Clients receive ordinal() as Message.what, so the order of these constants is the code
         * clients see; inserting or reordering them changes every later code.
         */
        ScanSuccess,
        UpdateProgress,
        BluetoothON,
        ConnectStart,
        ConnectSuccess,
        Disconnect,
        RegisterSuccess,
        GetStatusForeground,
        TabChangeEnabled,
        PeriodicMonitoringTimeout,
        GetDeviceStatus,
        ChangeDeviceStatus,
        TreatmentTimerCountDown,
        TreatmentFinished,
        SetLocalNotification,
        CancelLocalNotification,
        SingleTaskKeyEnabled,
        Background,
        BackKeyPressed,
        BackToStandby,
        TreatmentSwapStart,
        TreatmentSwapFinished,
        ClearStack,
        DirectHelpClose,
        PadChangeWarning,
        RecoveryIntensityFinished,
        RecoveryIntensityContinue,
        TabMoved,
        FullScreenGuidanceClosed,
        UpdateFavoriteDataBase,
        Error,
        Unknown
    }

    public enum CommandResult {
        /**
         * Returned by startScan, requestDeviceStatus, changeTreatment and the channels'
         * enterState.
         */
        Success,
        Authenticated,
        InvalidArea,
        PendingScan,
        InvalidOperation,
        BluetoothOff,
        PendingSingleTask,
        PendingSingleTaskError,
        Disconnected,
        RecoveringIntensity
    }

    /**
     * Keeps the two client slots. what 0 or 1 names the slot; a message with replyTo set registers
     * or replaces that client, and one without replyTo clears the slot only when obj equals the
     * current client, so an old client's unregister cannot remove a newer one.
     */
    private class ReplyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                case 1:
                    final int index = msg.what;
                    if (msg.replyTo == null) {
                        // remove reply destination
                        if (replyMessengers.get(index) != null
                                && replyMessengers.get(index).equals(msg.obj)) {
                            replyMessengers.set(index, null);
                        }
                    }
                    else {
                        // add reply destination
                        replyMessengers.set(index, msg.replyTo);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Swaps the devices of channels A and B once every expected channel is ready and both report
     * Standby: peripheral, last response time and device index change places, so each channel
     * number now drives the other device; notifications are cancelled and treatment restarted on
     * the flagged channels.
     */
    private void swapChannels() {
        if (swapReadyCount == swapCount
                && channels.get(swapChannelA).controller.status.operationState == OperationState.Standby
                && channels.get(swapChannelB).controller.status.operationState == OperationState.Standby) {
            PeripheralCommander commanderA = channels.get(swapChannelA).peripheralCommunicator;
            PeripheralCommander commanderB = channels.get(swapChannelB).peripheralCommunicator;
            long commandTimeA = channels.get(swapChannelA).lastResponseTime;
            long commandTimeB = channels.get(swapChannelB).lastResponseTime;
            int deviceNoA = channels.get(swapChannelA).deviceType;
            int deviceNoB = channels.get(swapChannelB).deviceType;
            channels.get(swapChannelA).setPeripheral(commanderB);
            channels.get(swapChannelB).setPeripheral(commanderA);
            channels.get(swapChannelA).lastResponseTime = commandTimeB;
            channels.get(swapChannelB).lastResponseTime = commandTimeA;
            channels.get(swapChannelA).deviceType = deviceNoB;
            channels.get(swapChannelB).deviceType = deviceNoA;
            sendMessageWithData(ServiceEvent.CancelLocalNotification.ordinal(), swapChannelA, 0, null);
            sendMessageWithData(ServiceEvent.CancelLocalNotification.ordinal(), swapChannelB, 0, null);
            if (startTreatmentA) {
                channels.get(swapChannelA).enterState(ChannelStatus.StartingTreatment,
                        DeviceCommand.StartTreatment,
                        startTreatmentCallback);
            }
            if (startTreatmentB) {
                channels.get(swapChannelB).enterState(ChannelStatus.StartingTreatment,
                        DeviceCommand.StartTreatment,
                        startTreatmentCallback);
            }
        }
    }

    /**
     * Read by the command response threads to decide whether to swap, stop and fetch logs, or
     * count finished starts.
     */
    boolean swapInProgress = false;
    int swapReadyCount = 0;
    private int swapCount = 0;
    /**
     * Counts StartTreatment responses during a swap; the swap ends when it equals swapCount.
     */
    private int swapFinishedCount = 0;

    private int swapChannelA = -1;
    private int swapChannelB = -1;
    private boolean startTreatmentA = false;
    private boolean startTreatmentB = false;

    /**
     * Forwards a channel's error to all clients unchanged.
     */
    @Override
    public final void onError(
            int eventCode,
            int channelNo,
            int channelStatus,
            ErrorInfo info) {
        sendMessageWithData(eventCode,channelNo, channelStatus, info);
    }

    /**
     * Hands the channel's peripheral to accessManager.connect; every callback from it is posted as
     * MSG_DISCONNECT_FIRST_REGISTRATION_NOTIFY, whose handler clears the peripheral and, while the
     * registration is still pending, starts a NoScanConnecting pass.
     */
    @Override
    public final void onStatusDeferred(int channelNo) {
        Logger.logStart("channelNo:" + channelNo);

        if (channelNo < 0 || channelNo >= channels.size()) {
            Logger.logEnd("no channel");
            return;
        }

        if (channels.get(channelNo).peripheralCommunicator != null) {
            accessManager.connect(
                    channels.get(channelNo).peripheralCommunicator,
                    new BleDeviceManager.ConnectCallback() {
                        @Override
                        public void onConnected(
                                final PeripheralDevice peripheral,
                                final AccessLibException exception) {
                            Logger.logStart();
                            Message message = eventHandler.obtainMessage(
                                    MSG_DISCONNECT_FIRST_REGISTRATION_NOTIFY,
                                    peripheral);
                            eventHandler.sendMessage(message);
                            Logger.logEnd("ex:" + exception);
                        }
                    }
            );
        }
        else {
            Logger.logError("peripheralCommunicator is already null.");
        }
    }

    /**
     * Only checks the channel number and logs.
     */
    @Override
    public final void onLedFlashDone(int channelNo) {
        Logger.logStart("channelNo:" + channelNo);
        if (channelNo < 0 || channelNo >= channels.size()) {
            Logger.logEnd("no channel");
            return;
        }

        Logger.logEnd();
    }

    /**
     * When blinking was requested, an aborted flash is requested again, so the LED keeps flashing
     * until flashLed is called with withBlinking false.
     */
    @Override
    public final void onLedFlashAborted(int channelNo) {
        Logger.logStart("channelNo:" + channelNo);
        if (channelNo < 0 || channelNo >= channels.size()) {
            Logger.logEnd("no channel");
            return;
        }

        if (channels.get(channelNo).ledBlinking) {
            flashLed(channelNo, true);
        }

        Logger.logEnd();
    }

    /**
     * During a swap status polling is skipped so swapChannels is driven only by the swap's own
     * responses.
     */
    @Override
    public final void onPollingStarted(int channelNo) {
        Logger.logStart("channelNo:" + channelNo);
        if (swapInProgress) {
            return;
        }
        if (channelNo < 0 || channelNo >= channels.size()) {
            Logger.logEnd("no channel");
            return;
        }

        channels.get(channelNo).enterState(ChannelStatus.GettingDeviceStatus,
                DeviceCommand.GetDeviceStatus,
                statusCallback);

        Logger.logEnd();
    }

    /**
     * Raises alternateIntensity by one and sends ChangeTensTreatment in RestartingTreatment state;
     * with the channel outside Treatment mode the payload carries the raised value, for example 4
     * after 3.
     */
    @Override
    public final void onRecoveryStarted(int channelNo) {
        Logger.logStart("channelNo:" + channelNo);

        CommandResult result = CommandResult.Success;

        Logger.logStart("channelNo:" + channelNo);
        if (channelNo < 0 || channelNo >= channels.size()) {
            Logger.logEnd("no channel");
            result = CommandResult.InvalidOperation;
        }
        else {
            channels.get(channelNo).intensity.alternateIntensity += 1;
            Logger.logEnd();
            result = channels.get(channelNo).enterState(ChannelStatus.RestartingTreatment, DeviceCommand.ChangeTensTreatment, changeTreatmentCallback);
        }

        Logger.logEnd();
    }

    /**
     * For a channel in Standby, compares the device's elapsedSeconds field with the verification
     * identifier saved at the last start; a match other than 0xFFFF sends TreatmentFinished and
     * returns true.
     */
    @Override
    public final boolean hasPendingNotification(int channelNo) {
        Logger.logStart("chanelNo:" + channelNo);
        boolean needsNotify = false;
        if (channelNo < 0 || channelNo >= channels.size()) {
            Logger.logEnd("no channelNo");
        }
        else if (channels.get(channelNo).controller.status.operationState ==
                OperationState.Standby) {
            int deviceNo = channels.get(channelNo).deviceType;

            int prevVerificationIdentifier = registeredDevices.get(deviceNo).deviceNo;
            if (prevVerificationIdentifier != 0xFFFF
                    && channels.get(channelNo).controller.status.elapsedSeconds ==
                    prevVerificationIdentifier) {
                needsNotify = true;
                Logger.logEnd("treatment finished!"
                        + " verificationId:" + prevVerificationIdentifier);
            }
            else {
                Logger.logEnd("verificationId is different: ch:" + channelNo
                        + " verificationId "
                        + channels.get(channelNo).controller.status.elapsedSeconds
                        + " <> " + prevVerificationIdentifier);
            }
        }

        if (needsNotify) {
            sendMessageWithData(ServiceEvent.TreatmentFinished.ordinal(), channelNo,  0, null);
        }

        return needsNotify;
    }

    @Override
    public final boolean isForegroundRecovering(int channelNo) {
        Logger.logDebug("channelNo:" + channelNo);
        return isPaused(channelNo);
    }

    /**
     * The application context taken in onCreate, used by channels and preferences.
     */
    @Override
    public final Context getContext() {
        return context;
    }

    /**
     * Channel ids for the foreground-service notification and the treatment notifications, created
     * in onBind.
     */
    private static final String NOTIFICATION_SERVICE_CHANNEL_ID = "ixdadexServiceChannelId";
    private static final String NOTIFICATION_CHANNEL_ID = "ixdadexNotificationChannelId";
}
