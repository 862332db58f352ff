/*
 * Runs the phone-side GATT servers that connected units read from and subscribe to. startServer
 * opens one platform server per type and adds a single-characteristic service to it, closing any
 * earlier server of the same type first. Both servers share one callback, which uses the service
 * UUID to find the server that must answer. A read of the time characteristic is answered with the
 * clock at the moment of the request. CCCD writes on the notification service maintain
 * notifyDevices, and disconnects remove units from it.
 */
package jp.co.ixdadex.healthcare.communicationlibrary.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArraySet;

import jp.co.ixdadex.healthcare.communicationlibrary.ble.common.BleUuids.CharacteristicUuids;
import jp.co.ixdadex.healthcare.communicationlibrary.ble.common.BleUuids.DefaultUuids;
import jp.co.ixdadex.healthcare.communicationlibrary.ble.common.BleUuids.DescriptorUuids;

/**
 * GATTサーバ. Serves Current Time (CTS, mainServer) and Alert Notification (CANS, notifyServer)
 * to connected units; BleManager sends New Alert notifications through notifyServer.
 */
final class BleGattServer {
    private static final String TAG = "BLEGattServer";

    final Context context;
    /**
     * Null until startServer(1) succeeds; any later start closes the old instance before replacing
     * it.
     */
    BluetoothGattServer mainServer = null;
    BluetoothGattServer notifyServer = null;
    /** Units that enabled New Alert notifications. */
    final Set<BluetoothDevice> notifyDevices = new CopyOnWriteArraySet<>();

    /**
     * One callback object serves both servers, so each handler must look up the owning server by
     * service UUID rather than keep a reference of its own.
     */
    private final BluetoothGattServerCallback serverCallback = new BluetoothGattServerCallback() {
        @Override
        public final void onConnectionStateChange(BluetoothDevice device, int status, int newState) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Dropping the unit on disconnect keeps notifyDevices from holding units that can
                // no longer receive notifications, even if they never wrote the CCCD back to
                // disabled.
                notifyDevices.remove(device);
            }
        }

        @Override
        public final void onCharacteristicReadRequest(BluetoothDevice device, int requestId, int offset,
                                                      BluetoothGattCharacteristic characteristic) {
            BluetoothGattServer server = serverOf(characteristic.getService().getUuid());
            // The time characteristic is computed on every read, so a unit never gets a stale
            // value; any other characteristic answers with whatever value it currently holds.
            byte[] value = CharacteristicUuids.CURRENT_TIME.equals(characteristic.getUuid())
                    ? currentTime() : characteristic.getValue();
            // serverOf can return null when the matching server was never started or has been
            // closed; the request then gets no response.
            if (server != null) {
                server.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, value);
            }
        }

        @Override
        public final void onDescriptorWriteRequest(BluetoothDevice device, int requestId,
                                                   BluetoothGattDescriptor descriptor, boolean preparedWrite,
                                                   boolean responseNeeded, int offset, byte[] value) {
            BluetoothGattServer server = serverOf(descriptor.getCharacteristic().getService().getUuid());
            // Storing the written value lets a later read of the CCCD return what the unit wrote.
            descriptor.setValue(value);
            if (DefaultUuids.SERVICE_NOTIFY.equals(descriptor.getCharacteristic().getService().getUuid())) {
                // Any value other than the disable pattern counts as a subscription, so enabling
                // indications also adds the unit.
                if (Arrays.equals(value, BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE)) {
                    notifyDevices.remove(device);
                } else {
                    notifyDevices.add(device);
                }
            }
            if (responseNeeded && server != null) {
                server.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, value);
            }
        }
    };

    BleGattServer(Context context) {
        this.context = context;
    }

    /**
     * @param type 1 = Current Time Service, 2 = Alert Notification Service
     */
    void startServer(int type) {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        // A missing BluetoothManager and a refused openGattServer are handled the same way: the
        // error is logged and the existing servers stay unchanged.
        BluetoothGattServer server = manager == null ? null : manager.openGattServer(context, serverCallback);
        if (server == null) {
            BleLogger.error(TAG, "startServer", "openGattServer failed", type);
            return;
        }
        // Any type other than 1 is treated as the Alert Notification server.
        if (type == 1) {
            mainServer = closeServer(mainServer);
            server.addService(createService(DefaultUuids.SERVICE_CURRENT_TIME, CharacteristicUuids.CURRENT_TIME,
                    BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY));
            mainServer = server;
        } else {
            notifyServer = closeServer(notifyServer);
            server.addService(createService(DefaultUuids.SERVICE_NOTIFY, CharacteristicUuids.SEND_NOTIFICATION,
                    BluetoothGattCharacteristic.PROPERTY_NOTIFY));
            notifyServer = server;
        }
    }

    /** Closes the server and returns null for the field that held it. */
    BluetoothGattServer closeServer(BluetoothGattServer server) {
        // Returning null lets callers close and clear a field in one assignment, as in mainServer
        // = closeServer(mainServer).
        if (server != null) {
            server.close();
        }
        return null;
    }

    private BluetoothGattServer serverOf(UUID serviceUuid) {
        return DefaultUuids.SERVICE_NOTIFY.equals(serviceUuid) ? notifyServer : mainServer;
    }

    private static BluetoothGattService createService(UUID serviceUuid, UUID characteristicUuid, int properties) {
        BluetoothGattService service = new BluetoothGattService(serviceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(characteristicUuid, properties,
                BluetoothGattCharacteristic.PERMISSION_READ);
        BluetoothGattDescriptor cccd = new BluetoothGattDescriptor(DescriptorUuids.NOTIFICATION_VALUE,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE);
        // The CCCD starts in the disabled state, so no unit counts as subscribed until it writes
        // to it.
        cccd.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        characteristic.addDescriptor(cccd);
        service.addCharacteristic(characteristic);
        return service;
    }

    /** Current Time characteristic value: year (LE), month, day, h, m, s, weekday (Mon=1), 0, 0. */
    private static byte[] currentTime() {
        Calendar now = Calendar.getInstance();
        int year = now.get(Calendar.YEAR);
        // DAY_OF_WEEK counts Sunday=1 to Saturday=7; the formula shifts this to Monday=1 to
        // Sunday=7. For example, Monday 2 gives (2+5)%7+1 = 1, and Sunday 1 gives (1+5)%7+1 = 7.
        int weekday = (now.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1;
        return new byte[]{(byte) year, (byte) (year >> 8), (byte) (now.get(Calendar.MONTH) + 1),
                (byte) now.get(Calendar.DAY_OF_MONTH), (byte) now.get(Calendar.HOUR_OF_DAY),
                (byte) now.get(Calendar.MINUTE), (byte) now.get(Calendar.SECOND), (byte) weekday, 0, 0};
    }
}
