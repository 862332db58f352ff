/*
 * Drives one BLE unit through connect, service discovery, attribute requests and disconnect.
 * connect moves to state 32 and queues openGatt through BleManager. The platform callback then
 * schedules discoverServices, checks the registered attributes (refreshing the service cache once
 * if one is missing) and moves to state 48. Every path that ends a connection, whether
 * reportResult, a link loss or a timeout, goes through finishDisconnect, which closes the
 * BluetoothGatt and clears per-connection state. Requests record their target in pending; the
 * matching platform callback clears it in complete and posts the result to the listeners. All
 * mutable state is guarded by the instance lock.
 */
package jp.co.ixdadex.healthcare.communicationlibrary.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.UUID;

import jp.co.ixdadex.healthcare.communicationlibrary.ble.common.BleResults;
import jp.co.ixdadex.healthcare.communicationlibrary.ble.common.BleUuids.DescriptorUuids;
import jp.co.ixdadex.healthcare.communicationlibrary.ble.listener.BleEventListener;
import jp.co.ixdadex.healthcare.communicationlibrary.ble.listener.BleResultListener;
import jp.co.ixdadex.healthcare.communicationlibrary.statemachine.callback.Action;
import jp.co.ixdadex.healthcare.communicationlibrary.util.BundleUtil;
import jp.co.ixdadex.healthcare.communicationlibrary.util.DualQueue;
import jp.co.ixdadex.healthcare.communicationlibrary.util.FlagNode;
import jp.co.ixdadex.healthcare.communicationlibrary.util.ReflectionUtil;

/**
 * GATTクライアント. There is one instance per device address. Connection states are 16
 * (disconnected), 32 (connecting), 48 (connected, services discovered) and 64 (disconnecting);
 * a connection always ends through 64. GATT requests run one at a time: a request made while
 * another waits for its callback gets result 3. Listeners are called on BleManager's handler
 * thread, in the order the events happened.
 */
public class GattCommunicator {
    private static final String TAG = "g";

    /**
     * Keyed by device address and guarded by synchronizing on the map itself; entries are never
     * removed here, so each address keeps its communicator.
     */
    private static final HashMap<String, GattCommunicator> communicators = new HashMap<>();

    /**
     * Shared by every device; applyParameters overrides keys for one device. Times are in ms.
     */
    protected static Bundle defaults;
    static {
        defaults = new Bundle();
        // 0 for the first-connection wait means discovery is posted without delay; 0 for the
        // discovery timeout means no timeout is armed.
        defaults.putInt("bleFirstConnectionWaitTimeOut", 0);
        defaults.putInt("bleDiscoverServiceTimeout", 0);
        // False makes connect refuse, with result 7, a unit the system already reports as
        // GATT-connected.
        defaults.putBoolean("bleDuplicateConnection", false);
        defaults.putBoolean("bleCallRefreshFlag", false);
        defaults.putBoolean("bleCallCreateBondFlag", false);
        defaults.putBoolean("bleCallRemoveBondFlag", false);
        defaults.putBoolean("bleForcedRemovebondForDisconnectTimeout", true);
    }

    /** A request the platform refuses is tried again this many times, 100 ms apart. */
    private static final int GATT_RETRY_LIMIT = 3;
    /**
     * How long reportResult waits for the disconnect callback before disconnectTimeout finishes
     * the disconnect itself.
     */
    private static final long DISCONNECT_TIMEOUT = 5000L;

    private static final int READ = 1;
    private static final int WRITE = 2;
    /**
     * NOTIFY is a CCCD descriptor write; it has its own kind only so that report can call
     * onSetNotificationResult instead of onWriteDescriptorResult.
     */
    private static final int NOTIFY = 3;

    interface GattCommunicationCallback {
        void onGattCommunication(CharacteristicInfo characteristic, byte[] value, int status);
    }

    /** A characteristic value (read result or notification) waiting to be delivered. */
    static final class PendingCharacteristicCall {
        final GattCommunicator me;
        final CharacteristicInfo characteristic;
        final byte[] value;
        final int status;

        PendingCharacteristicCall(GattCommunicator me, CharacteristicInfo characteristic, byte[] value, int status) {
            this.me = me;
            this.characteristic = characteristic;
            this.value = value;
            this.status = status;
        }
    }

    public final BluetoothDevice device;
    public String logTag;
    /** Name the unit had when found; the alias starts as this name. */
    public String defaultName;
    /** Type of the last connect: 0 registration (pairing mode), 1 authentication. */
    public int pairingMode = 1;
    public BleResultListener resultListener = null;
    public BleEventListener connectionListener = null;

    /**
     * Turns the raw GATT status into a FlagNode with gattResult before passing it on; it does
     * nothing when no resultListener is set.
     */
    GattCommunicationCallback gattCallback = new GattCommunicationCallback() {
        @Override
        public final void onGattCommunication(CharacteristicInfo characteristic, byte[] value, int status) {
            if (resultListener != null) {
                resultListener.onCharacteristicChanged(characteristic, value, gattResult(status));
            }
        }
    };

    private final Context context;
    private final BleManager manager;
    /**
     * Per-device overrides, limited to keys that exist in defaults; getParameters lays them over
     * the shared defaults.
     */
    private final Bundle parameters = new Bundle();
    /**
     * Triples of service, characteristic and descriptor UUIDs (descriptor may be null) that
     * onServicesDiscovered requires.
     */
    private final ArrayList<UUID[]> attributes = new ArrayList<>();
    /**
     * Rebuilt from the platform on each successful discovery and cleared by finishDisconnect;
     * every find method searches only this list.
     */
    private final ArrayList<GattServiceInfo> services = new ArrayList<>();
    private BluetoothGatt gatt = null;
    /**
     * True once the platform reports the link up; reportResult uses it to decide between waiting
     * for a disconnect callback and finishing at once.
     */
    private boolean linkConnected = false;
    /**
     * Limits each connect attempt to one cache refresh followed by a second discovery.
     */
    private boolean refreshed = false;
    private int state = 16;
    /**
     * Set by reportResult and reused as the reported reason when the disconnect callback or
     * disconnectTimeout arrives later.
     */
    private FlagNode disconnectReason = null;
    private String alias = null;
    /** Attribute of the request waiting for its callback, and its kind. */
    private Object pending = null;
    private int pendingKind = 0;
    /**
     * Reset to 0 by each new request and counted up by retryOrFail.
     */
    private int retryCount = 0;

    private GattCommunicator(BluetoothDevice device, String name, Context context) {
        this.device = device;
        this.defaultName = name;
        this.context = context;
        this.logTag = TAG + "(" + device.getAddress() + ")";
        this.manager = BleManager.getOrCreate(context);
    }

    /**
     * Returns the communicator of the device's address, creating it on first use.
     *
     * @param foundTime when the unit was found (elapsedRealtime ms, 0 when not scanned); logged
     */
    public static GattCommunicator create(BluetoothDevice device, String name, long foundTime, Context context) {
        synchronized (communicators) {
            // A second create for the same address returns the existing instance; the new name
            // only fills a null defaultName, and the new context is not used.
            GattCommunicator communicator = communicators.get(device.getAddress());
            if (communicator == null) {
                communicator = new GattCommunicator(device, name, context);
                communicators.put(device.getAddress(), communicator);
                BleLogger.debug(TAG, "create", communicator.logTag, name, foundTime);
            } else if (communicator.defaultName == null) {
                communicator.defaultName = name;
            }
            return communicator;
        }
    }

    /** Only keys already in the defaults are taken. */
    public static void setParameter(Bundle params) {
        synchronized (defaults) {
            defaults.putAll(BundleUtil.copyKeys(params, defaults.keySet()));
        }
    }

    /**
     * Does the same as setParameter.
     */
    public static void setDefaultParameters(Bundle params) {
        setParameter(params);
    }

    public static Bundle getDefaultParameters(Collection<String> keys) {
        synchronized (defaults) {
            return BundleUtil.copyKeys(defaults, keys);
        }
    }

    public final synchronized void applyParameters(Bundle params) {
        parameters.putAll(BundleUtil.copyKeys(params, defaults.keySet()));
    }

    /**
     * Returns a new Bundle: the defaults are copied under their own lock, then this device's
     * overrides are laid over them. For example, defaults with bleCallRefreshFlag false plus
     * applyParameters setting it true gives true for this device only.
     */
    private synchronized Bundle getParameters() {
        Bundle params;
        synchronized (defaults) {
            params = new Bundle(defaults);
        }
        params.putAll(parameters);
        return params;
    }

    public final String getAddress() {
        return device.getAddress();
    }

    public final synchronized String getAlias() {
        return alias != null ? alias : defaultName;
    }

    public final synchronized void setAlias(String alias) {
        this.alias = alias;
    }

    public final synchronized boolean isBusy() {
        // Busy means one request is waiting for its platform callback (or for a retry); it does
        // not reflect the connection state.
        return pending != null;
    }

    /**
     * Declares an attribute the connection needs (descriptor may be null). A connection whose
     * discovered services lack one is refreshed and discovered once more, then given up.
     */
    public final synchronized void registerAttribute(UUID service, UUID characteristic, UUID descriptor) {
        UUID[] attribute = {service, characteristic, descriptor};
        for (UUID[] registered : attributes) {
            // Arrays.equals treats two null descriptors as equal, so the same characteristic-only
            // registration is not added twice.
            if (Arrays.equals(registered, attribute)) {
                return;
            }
        }
        attributes.add(attribute);
    }

    /**
     * Starts a connection; the outcome arrives through connectionListener (48, or 64 then 16).
     *
     * @param type    0 registration (pairing mode), 1 authentication
     * @param timeout seconds until the attempt is given up with result 18; 0 for none
     */
    public final synchronized FlagNode connect(int type, int timeout) {
        BleLogger.debug(logTag, "connect", type, timeout, getParameters());
        // The checks run in this order: not idle gives 3, Bluetooth state other than 2 gives 2,
        // and an existing system GATT connection gives 7; none of them changes state.
        if (state != 16) {
            return BleResults.create(3);
        }
        if (manager.getBluetoothState() != 2) {
            return BleResults.create(2);
        }
        if (!getParameters().getBoolean("bleDuplicateConnection")) {
            BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager.getConnectionState(device, BluetoothProfile.GATT) == BluetoothProfile.STATE_CONNECTED) {
                return BleResults.create(7);
            }
        }
        pairingMode = type;
        // Clearing these per attempt keeps a reason or refresh left over from the previous
        // connection from leaking into this one.
        disconnectReason = null;
        refreshed = false;
        // The state is set before the GATT open is queued, so openGatt's check for state 32 passes
        // and listeners see 16 -> 32 first.
        changeState(32, BleResults.create(0));
        sendBroadcast("ACTION_DEVICE_CONNECTING");
        if (timeout > 0) {
            // timeout is in seconds, so 10 gives a 10000 ms delay; connectTimeout acts only while
            // the state is still 32.
            manager.handler.postDelayed(connectTimeout, timeout * 1000L);
        }
        // The platform connect is not started here; BleManager runs openGatt when this device's
        // turn comes in its connection queue.
        manager.handler.post(new AddConnectionDeviceTask(manager, this, DualQueue.Priority.HIGH, openGatt));
        return BleResults.create(0);
    }

    /**
     * Ends the connection (or the attempt) with the given reason, which is reported with states 64
     * and 16.
     */
    public final synchronized void reportResult(FlagNode reason) {
        BleLogger.debug(logTag, "reportResult", reason, state);
        // Calls made while already disconnecting or idle are ignored, so the first reason given is
        // the one reported.
        if (state == 16 || state == 64) {
            return;
        }
        disconnectReason = reason != null ? reason : BleResults.create(0);
        changeState(64, disconnectReason);
        // With a live link the state stays 64 until the disconnect callback or the 5000 ms
        // fallback. Otherwise, for example during an attempt whose link never came up, the GATT is
        // closed and state 16 is reached at once.
        if (gatt != null && linkConnected) {
            manager.handler.postDelayed(disconnectTimeout, DISCONNECT_TIMEOUT);
            gatt.disconnect();
        } else {
            finishDisconnect(disconnectReason);
        }
    }

    public final synchronized CharacteristicInfo findCharacteristic(UUID service, UUID characteristic) {
        for (GattServiceInfo serviceInfo : services) {
            // Service UUIDs are compared as strings ignoring case, and the first service holding
            // the characteristic wins; the result is null before discovery or after a disconnect.
            if (serviceInfo.getUuid().equalsIgnoreCase(service.toString())) {
                CharacteristicInfo[] found = serviceInfo.findCharacteristics(new UUID[]{characteristic});
                if (found.length > 0) {
                    return found[0];
                }
            }
        }
        return null;
    }

    public final synchronized DescriptorInfo getDescriptor(UUID service, UUID characteristic, UUID descriptor) {
        CharacteristicInfo characteristicInfo = findCharacteristic(service, characteristic);
        // An unknown characteristic gives no descriptors, so the result is null rather than an
        // exception.
        DescriptorInfo[] found = characteristicInfo == null
                ? new DescriptorInfo[0] : characteristicInfo.findDescriptors(new UUID[]{descriptor});
        return found.length > 0 ? found[0] : null;
    }

    public final FlagNode readCharacteristic(UUID service, UUID characteristic) {
        // An unknown UUID pair gives a null info, which request turns into result 4.
        return readCharacteristic(findCharacteristic(service, characteristic));
    }

    /** The value arrives through resultListener.onCharacteristicChanged. */
    public final synchronized FlagNode readCharacteristic(CharacteristicInfo characteristic) {
        return request(READ, gattRead, characteristic);
    }

    public final FlagNode writeCharacteristic(UUID service, UUID characteristic, byte[] value, int writeType) {
        return writeCharacteristic(findCharacteristic(service, characteristic), value, writeType);
    }

    /**
     * @param writeType 1 with response, 2 without; 0 keeps the characteristic's own type
     */
    public final synchronized FlagNode writeCharacteristic(CharacteristicInfo characteristic, byte[] value, int writeType) {
        return request(WRITE, gattWrite, characteristic, value, writeType);
    }

    /** The value arrives through resultListener.onDescriptorChanged. */
    public final synchronized FlagNode readDescriptor(DescriptorInfo descriptor) {
        return request(READ, gattRead, descriptor);
    }

    public final synchronized FlagNode writeDescriptor(DescriptorInfo descriptor, byte[] value) {
        return request(WRITE, gattWrite, descriptor, value, 0);
    }

    public final FlagNode setNotification(UUID service, UUID characteristic, boolean enable) {
        return setNotification(findCharacteristic(service, characteristic), enable);
    }

    /**
     * Turns notification (or indication, for a characteristic that only indicates) on or off
     * locally and in the unit's CCCD; the outcome arrives through onSetNotificationResult.
     */
    public final synchronized FlagNode setNotification(CharacteristicInfo characteristic, boolean enable) {
        DescriptorInfo[] cccd = characteristic == null
                ? new DescriptorInfo[0] : characteristic.findDescriptors(new UUID[]{DescriptorUuids.NOTIFICATION_VALUE});
        // Result 4 covers both a null characteristic and one without a CCCD, and is checked before
        // the connection state.
        if (cccd.length == 0) {
            return BleResults.create(4);
        }
        if (state != 48 || pending != null) {
            return BleResults.create(3);
        }
        // Local notification routing is switched on or off first; if the platform refuses, no
        // descriptor write is sent and a failure result is returned at once.
        if (!gatt.setCharacteristicNotification(characteristic.getCharacteristic(), enable)) {
            return gattResult(BluetoothGatt.GATT_FAILURE);
        }
        byte[] value = BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE;
        // Notification is preferred when the characteristic supports it; indication is used only
        // without the notify property, and disabling always writes the disable value.
        if (enable && (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
            value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE;
        } else if (enable) {
            value = BluetoothGattDescriptor.ENABLE_INDICATION_VALUE;
        }
        return request(NOTIFY, gattWrite, cccd[0], value, 0);
    }

    private FlagNode request(int kind, Action action, Object... args) {
        // args[0] is the target attribute: a null target gives result 4 before the connection or
        // busy checks.
        if (args[0] == null) {
            return BleResults.create(4);
        }
        if (state != 48 || pending != null) {
            return BleResults.create(3);
        }
        // pending is set before the platform call, so a callback arriving on another thread can
        // already match it in complete.
        pending = args[0];
        pendingKind = kind;
        retryCount = 0;
        // The first attempt runs synchronously on the caller's thread while this instance's lock
        // is held; only retries are posted to the handler.
        action.execute(args);
        return BleResults.create(0);
    }

    /** args: characteristic or descriptor info. */
    private final Action gattRead = new Action() {
        @Override
        public final void execute(Object... args) {
            synchronized (GattCommunicator.this) {
                // A retry arriving after its request was completed, or after finishDisconnect
                // cleared pending, stops here without touching the GATT.
                if (pending != args[0]) {
                    return;
                }
                // Descriptor and characteristic reads share this action; the type of the target
                // decides which platform read is called.
                boolean accepted = args[0] instanceof CharacteristicInfo
                        ? gatt.readCharacteristic(((CharacteristicInfo) args[0]).getCharacteristic())
                        : gatt.readDescriptor(((DescriptorInfo) args[0]).getDescriptor());
                retryOrFail(this, accepted, args);
            }
        }
    };

    /** args: characteristic or descriptor info, value, write type. */
    private final Action gattWrite = new Action() {
        @Override
        public final void execute(Object... args) {
            synchronized (GattCommunicator.this) {
                if (pending != args[0]) {
                    return;
                }
                boolean accepted;
                if (args[0] instanceof CharacteristicInfo) {
                    BluetoothGattCharacteristic characteristic = ((CharacteristicInfo) args[0]).getCharacteristic();
                    characteristic.setValue((byte[]) args[1]);
                    // Write type 1 or 2 replaces the characteristic's type; any other value,
                    // including 0, keeps its current one. Descriptor writes ignore this argument.
                    if ((Integer) args[2] == 1) {
                        characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                    } else if ((Integer) args[2] == 2) {
                        characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                    }
                    accepted = gatt.writeCharacteristic(characteristic);
                } else {
                    BluetoothGattDescriptor descriptor = ((DescriptorInfo) args[0]).getDescriptor();
                    descriptor.setValue((byte[]) args[1]);
                    accepted = gatt.writeDescriptor(descriptor);
                }
                retryOrFail(this, accepted, args);
            }
        }
    };

    private void retryOrFail(Action action, boolean accepted, Object[] args) {
        if (accepted) {
            return;
        }
        // A request is tried at most four times: the first call plus three retries 100 ms apart.
        // When retryCount is already 3, the next refusal clears pending and reports GATT_FAILURE.
        if (retryCount < GATT_RETRY_LIMIT) {
            retryCount++;
            manager.handler.postDelayed(new GattRetryRunnable(this, action, args), 100L);
        } else {
            int kind = pendingKind;
            pending = null;
            report(kind, args[0], null, BluetoothGatt.GATT_FAILURE);
        }
    }

    /** Completes the waiting request if the callback is for its attribute. */
    private synchronized void complete(Object attribute, byte[] value, int status) {
        Object target = pending;
        // Matching uses the identity of the platform object, so a callback for a different
        // attribute, or a late one after the request was cleared, is logged and dropped.
        boolean same = target instanceof CharacteristicInfo
                ? ((CharacteristicInfo) target).getCharacteristic() == attribute
                : target instanceof DescriptorInfo && ((DescriptorInfo) target).getDescriptor() == attribute;
        if (!same) {
            BleLogger.warning(logTag, "complete", "no request for", attribute);
            return;
        }
        // kind is read before pending is cleared so the result goes to the right listener method.
        int kind = pendingKind;
        pending = null;
        report(kind, target, value, status);
    }

    private void report(final int kind, final Object attribute, final byte[] value, final int status) {
        // Characteristic read results and notifications take the PendingCharacteristicCall path;
        // all other results are delivered by the inline runnable below.
        if (kind == READ && attribute instanceof CharacteristicInfo) {
            manager.handler.post(new PendingCharacteristicRunnable(
                    new PendingCharacteristicCall(this, (CharacteristicInfo) attribute, value, status)));
            return;
        }
        manager.handler.post(new Runnable() {
            @Override
            public final void run() {
                // The listener is read when the runnable runs, not when the result was posted, so
                // a listener cleared in between gets nothing.
                BleResultListener listener = resultListener;
                if (listener == null) {
                    return;
                }
                FlagNode result = gattResult(status);
                // NOTIFY has to be tested before the write branches because its target is a
                // descriptor.
                if (kind == NOTIFY) {
                    listener.onSetNotificationResult(((DescriptorInfo) attribute).getCharacteristic(), result);
                } else if (kind == READ) {
                    listener.onDescriptorChanged((DescriptorInfo) attribute, value, result);
                } else if (attribute instanceof CharacteristicInfo) {
                    listener.onWriteCharacteristicResult((CharacteristicInfo) attribute, result);
                } else {
                    listener.onWriteDescriptorResult((DescriptorInfo) attribute, result);
                }
            }
        });
    }

    /** GATT status 0 is success; others are platform results 0x1000000000 | status. */
    private static FlagNode gattResult(int status) {
        return status == BluetoothGatt.GATT_SUCCESS ? BleResults.create(0) : new BigQueryCommunicator(0x1000000000L, status);
    }

    private synchronized CharacteristicInfo findInfo(BluetoothGattCharacteristic characteristic) {
        // Searches every characteristic of every discovered service by object identity; it returns
        // null once services has been cleared.
        for (GattServiceInfo serviceInfo : services) {
            for (CharacteristicInfo info : serviceInfo.findCharacteristics(null)) {
                if (info.getCharacteristic() == characteristic) {
                    return info;
                }
            }
        }
        return null;
    }

    private void changeState(final int newState, final FlagNode result) {
        // state changes at once under the caller's lock. The listener runs later on the handler
        // with the captured old and new values, so it may see a transition that has already been
        // superseded.
        final int oldState = state;
        state = newState;
        BleLogger.debug(logTag, "changeState", oldState, " -> ", newState, result);
        manager.handler.post(new Runnable() {
            @Override
            public final void run() {
                if (connectionListener != null) {
                    connectionListener.onConnectionStateChanged(oldState, newState, result);
                }
            }
        });
    }

    private void sendBroadcast(String action) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(action));
    }

    private void finishDisconnect(FlagNode reason) {
        // All three timers are cancelled so none of them fires into the next connection of this
        // instance.
        manager.handler.removeCallbacks(connectTimeout);
        manager.handler.removeCallbacks(discoverServices);
        manager.handler.removeCallbacks(disconnectTimeout);
        if (gatt != null) {
            // Closing and clearing gatt makes any later platform callback from this BluetoothGatt
            // fail the identity checks.
            gatt.close();
            gatt = null;
        }
        linkConnected = false;
        services.clear();
        // Clearing pending makes the instance usable for requests on the next connection.
        pending = null;
        if (getParameters().getBoolean("bleCallRemoveBondFlag")) {
            removeBond();
        }
        // Carries the connection telemetry that the layers above attach on the way up.
        FlagNode result = new BigQueryCommunicator(reason.getValue(), 0);
        result.setContext(context);
        // The listener sees state 16 before RemoveConnectionDeviceTask runs, since both are posted
        // to the same handler in this order.
        changeState(16, result);
        sendBroadcast("ACTION_DEVICE_DISCONNECTED");
        manager.handler.post(new RemoveConnectionDeviceTask(manager, this));
    }

    private void removeBond() {
        try {
            // removeBond is not public API, so it is called through reflection, and only when some
            // bond exists; a failure is only logged.
            if (device.getBondState() != BluetoothDevice.BOND_NONE) {
                ReflectionUtil.invokeMethod(device, "removeBond", new Class<?>[0], new Object[0]);
            }
        } catch (Exception e) {
            BleLogger.warning(logTag, "removeBond", e);
        }
    }

    /** Run by BleManager when this device's turn to connect comes. */
    private final BleManager.Callback openGatt = new BleManager.Callback() {
        @Override
        public final void execute() {
            synchronized (GattCommunicator.this) {
                // Does nothing if the attempt ended while it was queued or if a GATT is already
                // open.
                if (state != 32 || gatt != null) {
                    return;
                }
                // autoConnect false asks for a direct connect over LE only; a null BluetoothGatt
                // ends the attempt with result 15.
                gatt = device.connectGatt(context, false, gattEventCallback, BluetoothDevice.TRANSPORT_LE);
                if (gatt == null) {
                    reportResult(BleResults.create(15));
                }
            }
        }
    };

    private final Runnable discoverServices = new Runnable() {
        @Override
        public final void run() {
            synchronized (GattCommunicator.this) {
                // Runs after the first-connection wait; it returns if the connection ended or
                // moved on in the meantime.
                if (state != 32 || gatt == null) {
                    return;
                }
                if (getParameters().getBoolean("bleCallRefreshFlag")) {
                    refresh();
                }
                if (!gatt.discoverServices()) {
                    // A refused discovery request ends the connection with a GATT failure result.
                    reportResult(gattResult(BluetoothGatt.GATT_FAILURE));
                }
            }
        }
    };

    private void refresh() {
        try {
            // The non-public refresh method of BluetoothGatt is called through reflection; a
            // failure is only logged and discovery goes on.
            ReflectionUtil.invokeMethod(gatt, "refresh", new Class<?>[0], new Object[0]);
        } catch (Exception e) {
            BleLogger.warning(logTag, "refresh", e);
        }
    }

    private final Runnable connectTimeout = new Runnable() {
        @Override
        public final void run() {
            synchronized (GattCommunicator.this) {
                // Used both as the connect timeout and as the discovery timeout; it acts only
                // while connecting, so a timer left over after state 48 does nothing.
                if (state == 32) {
                    reportResult(BleResults.create(18));
                }
            }
        }
    };

    private final Runnable disconnectTimeout = new Runnable() {
        @Override
        public final void run() {
            synchronized (GattCommunicator.this) {
                // If the disconnect callback already finished the connection, the state is no
                // longer 64 and this returns.
                if (state != 64) {
                    return;
                }
                BleLogger.warning(logTag, "disconnectTimeout", "no disconnection callback");
                if (getParameters().getBoolean("bleForcedRemovebondForDisconnectTimeout")) {
                    removeBond();
                }
                // Without a callback the disconnect is completed locally, with the reason stored
                // by reportResult.
                finishDisconnect(disconnectReason);
            }
        }
    };

    private final BluetoothGattCallback gattEventCallback = new BluetoothGattCallback() {
        @Override
        public final void onConnectionStateChange(BluetoothGatt bluetoothGatt, int status, int newState) {
            synchronized (GattCommunicator.this) {
                BleLogger.debug(logTag, "onConnectionStateChange", status, newState, state);
                if (gatt == null && state == 32) {
                    // The callback may come before connectGatt has returned.
                    gatt = bluetoothGatt;
                }
                // A callback from a BluetoothGatt that is not the current one (for example from an
                // earlier connection) closes that object and is otherwise ignored.
                if (bluetoothGatt != gatt) {
                    bluetoothGatt.close();
                } else if (newState == BluetoothProfile.STATE_CONNECTED && state == 32) {
                    linkConnected = true;
                    Bundle params = getParameters();
                    // A bond is started only in registration mode (pairingMode 0), with the flag
                    // set and the unit not already bonded.
                    if (pairingMode == 0 && params.getBoolean("bleCallCreateBondFlag")
                            && device.getBondState() == BluetoothDevice.BOND_NONE) {
                        device.createBond();
                    }
                    manager.handler.postDelayed(discoverServices, params.getInt("bleFirstConnectionWaitTimeOut"));
                    int discoverTimeout = params.getInt("bleDiscoverServiceTimeout");
                    if (discoverTimeout > 0) {
                        // The discovery timeout is counted from link-up and includes the wait. For
                        // example, a 1000 ms wait plus a 5000 ms timeout fires 6000 ms after the
                        // link comes up. removeCallbacks at state 48 cancels this and any connect
                        // timeout together.
                        manager.handler.postDelayed(connectTimeout, params.getInt("bleFirstConnectionWaitTimeOut") + discoverTimeout);
                    }
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    // A link lost before connect completed keeps the platform status as reason.
                    FlagNode reason = disconnectReason;
                    if (reason == null) {
                        // With no stored reason, a failed link while connecting reports the
                        // platform status, for example 133 through gattResult(133); any other
                        // loss, such as a drop in state 48, reports result 5.
                        reason = state == 32 && status != BluetoothGatt.GATT_SUCCESS ? gattResult(status) : BleResults.create(5);
                    }
                    // reportResult already reported state 64, so it is sent again only when the
                    // loss was unexpected.
                    if (state != 64) {
                        changeState(64, reason);
                    }
                    finishDisconnect(reason);
                }
            }
        }

        @Override
        public final void onServicesDiscovered(BluetoothGatt bluetoothGatt, int status) {
            synchronized (GattCommunicator.this) {
                // Callbacks for another BluetoothGatt, or arriving after the attempt ended or
                // completed, are ignored.
                if (bluetoothGatt != gatt || state != 32) {
                    return;
                }
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    reportResult(gattResult(status));
                    return;
                }
                // The list is rebuilt on each successful discovery, so a rediscovery after refresh
                // replaces the stale entries.
                services.clear();
                for (BluetoothGattService service : bluetoothGatt.getServices()) {
                    services.add(new GattServiceInfo(service));
                }
                for (UUID[] attribute : attributes) {
                    // An attribute registered without a descriptor needs only its characteristic
                    // to be present.
                    boolean found = attribute[2] == null
                            ? findCharacteristic(attribute[0], attribute[1]) != null
                            : getDescriptor(attribute[0], attribute[1], attribute[2]) != null;
                    if (!found && !refreshed) {
                        // The platform may hold a stale service cache: refresh and discover again.
                        refreshed = true;
                        // The same attribute loop runs again when this second discovery calls
                        // back.
                        refresh();
                        if (!bluetoothGatt.discoverServices()) {
                            reportResult(gattResult(BluetoothGatt.GATT_FAILURE));
                        }
                        return;
                    } else if (!found) {
                        BleLogger.error(logTag, "onServicesDiscovered", "missing", attribute[1]);
                        reportResult(BleResults.create(15));
                        return;
                    }
                }
                // Removing connectTimeout here covers both the connect timeout and the discovery
                // timeout.
                manager.handler.removeCallbacks(connectTimeout);
                changeState(48, BleResults.create(0));
                sendBroadcast("ACTION_DEVICE_CONNECTED");
                manager.handler.post(new TransitToConnectedTask(manager, GattCommunicator.this));
            }
        }

        @Override
        public final void onCharacteristicRead(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic characteristic, int status) {
            // The older callback carries no value argument, so the value is taken from the
            // characteristic.
            complete(characteristic, characteristic.getValue(), status);
        }

        @Override
        public final void onCharacteristicRead(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
            // The newer callback passes the value separately; storing it keeps getValue consistent
            // for code that reads the characteristic afterwards.
            characteristic.setValue(value);
            complete(characteristic, value, status);
        }

        @Override
        public final void onCharacteristicWrite(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic characteristic, int status) {
            complete(characteristic, null, status);
        }

        @Override
        public final void onDescriptorRead(BluetoothGatt bluetoothGatt, BluetoothGattDescriptor descriptor, int status) {
            complete(descriptor, descriptor.getValue(), status);
        }

        @Override
        public final void onDescriptorRead(BluetoothGatt bluetoothGatt, BluetoothGattDescriptor descriptor, int status, byte[] value) {
            descriptor.setValue(value);
            complete(descriptor, value, status);
        }

        @Override
        public final void onDescriptorWrite(BluetoothGatt bluetoothGatt, BluetoothGattDescriptor descriptor, int status) {
            complete(descriptor, null, status);
        }

        @Override
        public final void onCharacteristicChanged(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic characteristic) {
            // The older form delegates to the value-carrying form, so both platform paths deliver
            // notifications the same way.
            onCharacteristicChanged(bluetoothGatt, characteristic, characteristic.getValue());
        }

        @Override
        public final void onCharacteristicChanged(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic characteristic, byte[] value) {
            characteristic.setValue(value);
            // A notification is matched against discovered services, not against pending, so it
            // never completes or blocks a request.
            CharacteristicInfo info = findInfo(characteristic);
            if (info != null && value != null) {
                // The value is cloned so the posted result cannot change if the platform reuses
                // the array; it is sent as a READ so it arrives through onCharacteristicChanged.
                report(READ, info, value.clone(), BluetoothGatt.GATT_SUCCESS);
            }
        }
    };

    @Override
    public String toString() {
        return logTag;
    }
}
