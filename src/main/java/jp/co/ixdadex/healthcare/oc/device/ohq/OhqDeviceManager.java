/*
 * Singleton front end over the library's OhqBleManager that hands out OhqDevice wrappers.
 * getInstance must run first, because it fills the static ohqInstance that scanning, listener
 * removal, status and lookup all dereference. Each scan listener is adapted once and cached in
 * listenerMap, so stopScan later receives the same adapter that startScan got. Each library device
 * is wrapped once and cached in deviceMap, so repeated lookups return the same OhqBleDevice.
 */
package jp.co.ixdadex.healthcare.oc.device.ohq;

import android.content.Context;
import android.os.Bundle;

import java.util.HashMap;
import java.util.WeakHashMap;

import jp.co.ixdadex.healthcare.communicationlibrary.ohq.OhqBleManager;
import jp.co.ixdadex.healthcare.communicationlibrary.ohq.OhqDeviceBase;
import jp.co.ixdadex.healthcare.communicationlibrary.ohq.common.CommandResult;
import jp.co.ixdadex.healthcare.communicationlibrary.ohq.listener.OnDataReceivedListener;
import jp.co.ixdadex.healthcare.communicationlibrary.util.FileLogger;
import jp.co.ixdadex.healthcare.communicationlibrary.util.FlagNode;
import jp.co.ixdadex.healthcare.oc.device.core.ble.ForwardingCallback;

public class OhqDeviceManager extends CommandResult {

    /**
     * Public and static. It stays null until the first getInstance call and is overwritten by
     * every later call.
     */
    public static OhqBleManager ohqInstance;
    private static final String LOG_TAG = "b";
    /**
     * Created when the class loads; getInstance returns this same object whatever Context it is
     * given.
     */
    private static final OhqDeviceManager INSTANCE = new OhqDeviceManager();
    /**
     * Strong keys keep each registered listener and its adapter in the map until removeListener
     * takes them out.
     */
    private HashMap<OnWlCommandListener, OnDataReceivedListener> listenerMap = new HashMap<OnWlCommandListener, OnDataReceivedListener>();
    /**
     * Holds one wrapper per library device, keyed weakly by the device object through its equals
     * and hashCode.
     */
    private WeakHashMap<OhqDeviceBase, OhqDevice> deviceMap = new WeakHashMap<OhqDeviceBase, OhqDevice>();

    private OhqDeviceManager() {
        // This is a singleton pattern class.
    }

    /**
     * This is the only place ohqInstance gets set, so call it before any instance method or
     * getStatus.
     */
    public static OhqDeviceManager getInstance(Context context) {
        FileLogger.init();
        ohqInstance = OhqBleManager.getInstance(context);
        FileLogger.init();
        return INSTANCE;
    }

    /**
     * Passes the Bundle to OhqBleManager statically and never touches ohqInstance.
     */
    public static void setParameters(Bundle param) {
        FileLogger.init();
        OhqBleManager.setParameters(param);
        FileLogger.init();
    }

    /**
     * Starts the scan with the cached adapter for listener, or with null when listener is null,
     * and wraps the library's result.
     */
    public final ForwardingCallback scanDevices(String[] serviceUuids, OnWlCommandListener listener) {
        return ForwardingCallback.wrap(ohqInstance.startScan(serviceUuids, wrapListener(listener)));
    }

    /**
     * The first call with a listener creates its adapter and stores it; later calls with an equal
     * listener return the stored adapter.
     */
    private OnDataReceivedListener wrapListener(final OnWlCommandListener listener) {
        if (listener == null) {
            return null;
        } else if (listenerMap.containsKey(listener)) {
            return listenerMap.get(listener);
        } else {
            OnDataReceivedListener data = new OnDataReceivedListener() {
                @Override public final void onDataReceived(OhqDeviceBase ohqDeviceBase, int category, Bundle bundle, FlagNode inFlag) {
                    // The library device is mapped through getDevice, so the caller receives the
                    // cached wrapper, or null for a null device.
                    listener.onWlCommandResult(getDevice(ohqDeviceBase), category, bundle, ForwardingCallback.wrap(inFlag));
                }
            };
            listenerMap.put(listener, data);
            return data;
        }
    }

    /**
     * Removes the adapter from the cache and stops the scan with it. A null or unregistered
     * listener makes stopScan receive null.
     */
    public final void removeListener(OnWlCommandListener listener) {
        OnDataReceivedListener data = listener != null ? listenerMap.remove(listener) : null;
        ohqInstance.stopScan(data);
    }

    /**
     * Reads the Bluetooth state through ohqInstance.bleManager and converts it with
     * convertOHQBluetoothState; this needs getInstance to have run first.
     */
    public static int getStatus() {
        OhqBleManager manager = OhqDeviceManager.ohqInstance;
        int state = manager.bleManager.getBluetoothState();
        return OhqBleManager.convertOHQBluetoothState(state);
    }

    /**
     * Null in gives null out. On the first lookup, the cast means any OhqDeviceBase that is not
     * the library OhqBleDevice throws ClassCastException. Building the wrapper installs its
     * callbacks on the device, which happens once per cached device.
     */
    public final OhqDevice getDevice(OhqDeviceBase ohqDevice) {
        if (ohqDevice == null) {
            return null;
        } else if (deviceMap.containsKey(ohqDevice)) {
            return deviceMap.get(ohqDevice);
        } else {
            OhqBleDevice device = new OhqBleDevice((jp.co.ixdadex.healthcare.communicationlibrary.ohq.OhqBleDevice)ohqDevice);
            deviceMap.put(ohqDevice, device);
            return device;
        }
    }

    /**
     * Returns null when BleManager knows no device for the id.
     */
    public final OhqDevice findDevice(DeviceId id) {
        // Looks the device up by id.address in ohqInstance, then goes through getDevice, so it
        // returns the cached wrapper.
        return getDevice(ohqInstance.getOhqBleDevice(id.address));
    }

    /**
     * Identifies a device by its Bluetooth address, the uuid of a scanned peripheral.
     */
    public static final class DeviceId {
        /**
         * Package-private so findDevice can read it; fromString stores any string unchecked,
         * including null.
         */
        final String address;

        private DeviceId(String address) {
            this.address = address;
        }

        public static DeviceId fromString(String address) {
            return new DeviceId(address);
        }
    }
}
