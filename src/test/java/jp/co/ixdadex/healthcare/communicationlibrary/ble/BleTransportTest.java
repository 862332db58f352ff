/*
 * Runs BleManager's scan and a GattCommunicator session against Robolectric's Bluetooth shadows,
 * with every callback pushed as an Object[] onto one queue that next() drains in order. The
 * @Before method resets the process-wide BleManager instance and communicator map so each test
 * builds its own. The scan test feeds two advertisements and checks that only the one whose name
 * matches the pattern is reported, followed by the scan-end report. The session test walks through
 * connect, enabling notification, a write and an incoming notification, then ends the session and
 * checks the states reported.
 */
package jp.co.ixdadex.healthcare.communicationlibrary.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import jp.co.ixdadex.healthcare.communicationlibrary.ble.common.BleUuids.CharacteristicUuids;
import jp.co.ixdadex.healthcare.communicationlibrary.ble.common.BleUuids.DefaultUuids;
import jp.co.ixdadex.healthcare.communicationlibrary.ble.common.BleUuids.DescriptorUuids;
import jp.co.ixdadex.healthcare.communicationlibrary.ble.listener.BleResultListener;
import jp.co.ixdadex.healthcare.communicationlibrary.util.FlagNode;

/** Scanning through BleManager and a GATT session through GattCommunicator, on Robolectric's Bluetooth shadows. */
@RunWith(RobolectricTestRunner.class)
public class BleTransportTest {
    /**
     * Every listener in both tests appends one Object[] here, so assertions read events strictly
     * in the order the library delivered them.
     */
    private final LinkedBlockingQueue<Object[]> events = new LinkedBlockingQueue<>();
    private Application app;
    private BluetoothAdapter adapter;

    @Before
    public void bluetoothOn() {
        app = RuntimeEnvironment.getApplication();
        // Scan and connect permissions are granted on the shadowed Application before any library
        // call checks them.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        // The shadow adapter is switched on before any scan or connect is attempted.
        shadowOf(adapter).setEnabled(true);
        // Both keep one instance per process; each test starts from a fresh one.
        ReflectionHelpers.setStaticField(BleManager.class, "instance", null);
        ReflectionHelpers.<Map<?, ?>>getStaticField(GattCommunicator.class, "communicators").clear();
    }

    /**
     * Waits up to 10 seconds for the next event and fails with "no event" if none arrives, so a
     * missing callback shows up as a failure rather than a hang.
     */
    private Object[] next() throws InterruptedException {
        Object[] event = events.poll(10, TimeUnit.SECONDS);
        assertTrue("no event", event != null);
        return event;
    }

    /**
     * Builds a scan record holding one AD structure: a length byte counting the type byte plus the
     * name, type 0x09 (complete local name), then the UTF-8 name. For the 21-byte name
     * "BLESmart_000C0001ABCD" the record is 23 bytes with record[0] = 22. RSSI is fixed at -60,
     * which the scan test reads back.
     */
    private ScanResult advertisement(String address, String name) {
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        byte[] record = new byte[nameBytes.length + 2];
        record[0] = (byte) (nameBytes.length + 1);
        record[1] = 0x09;
        System.arraycopy(nameBytes, 0, record, 2, nameBytes.length);
        return new ScanResult(adapter.getRemoteDevice(address), ScanRecord.parseFromBytes(record), -60, 0L);
    }

    @Test
    public void scanReportsUnitsWhoseLocalNameMatches() throws Exception {
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(advertisement("00:11:22:33:44:55", "BLESmart_000C0001ABCD"));
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(advertisement("00:11:22:33:44:66", "OtherUnit_1234"));
        BleManager manager = BleManager.getOrCreate(app);
        jp.co.ixdadex.healthcare.communicationlibrary.ble.listener.ScanCallback callback =
                (communicator, rssi, data, result) -> events.add(new Object[]{communicator, rssi, data, result});

        // The pattern BLE(s|S)mart_000C.+ matches the first advertised name but not
        // OtherUnit_1234; an empty result means the scan started. Stopping right after starting is
        // enough, because the test then expects the matching result and the stop report to be
        // queued in that order.
        assertTrue(manager.startScan(null, new String[]{"BLE(s|S)mart_000C.+"}, callback).isEmpty());
        manager.stopScan(callback);

        Object[] found = next();
        // The callback arguments are the communicator, the RSSI, a Bundle of advertisement data
        // and a result node; an empty node means success.
        assertEquals("00:11:22:33:44:55", ((GattCommunicator) found[0]).getAddress());
        assertEquals(-60, found[1]);
        assertEquals("BLESmart_000C0001ABCD", ((android.os.Bundle) found[2]).getString("localName"));
        assertTrue(((FlagNode) found[3]).isEmpty());
        // The other unit was dropped: the next report is the end of the scan (BLE result 14).
        Object[] stopped = next();
        // The stop report carries no communicator, and its result code is checked by its full
        // 64-bit value.
        assertNull(stopped[0]);
        assertEquals(0x20000000EL, ((FlagNode) stopped[3]).getValue());
    }

    @Test
    public void communicatorConnectsDiscoversWritesAndReceivesNotification() throws Exception {
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:77");
        BluetoothGattService service = new BluetoothGattService(DefaultUuids.SERVICE_OHQ, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic sysCom = new BluetoothGattCharacteristic(CharacteristicUuids.SYS_COM,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        sysCom.addDescriptor(new BluetoothGattDescriptor(DescriptorUuids.NOTIFICATION_VALUE, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(sysCom);
        BluetoothGatt[] unit = new BluetoothGatt[1];
        // The interceptor runs when the library opens the GATT link. It keeps the shadow
        // BluetoothGatt for later assertions and injected notifications, offers the OHQ service
        // with SYS_COM and its notification descriptor, and reports the link as connected.
        shadowOf(device).setGattConnectionInterceptor(gatt -> {
            unit[0] = gatt;
            shadowOf(gatt).addDiscoverableService(service);
            shadowOf(gatt).allowCharacteristicNotification(sysCom);
            shadowOf(gatt).notifyConnection(device.getAddress());
        });

        GattCommunicator communicator = GattCommunicator.create(device, "BLESmart_000C0001ABCD", 0L, app);
        // Listeners are assigned to public fields before connect, so the first state change
        // already reaches the queue.
        communicator.connectionListener = (oldState, newState, result) -> events.add(new Object[]{newState, result});
        communicator.resultListener = new BleResultListener() {
            @Override public void onCharacteristicChanged(CharacteristicInfo c, byte[] value, FlagNode result) { events.add(new Object[]{"changed", value, result}); }
            @Override public void onWriteCharacteristicResult(CharacteristicInfo c, FlagNode result) { events.add(new Object[]{"written", result}); }
            @Override public void onSetNotificationResult(CharacteristicInfo c, FlagNode result) { events.add(new Object[]{"notifying", result}); }
            @Override public void onDescriptorChanged(DescriptorInfo d, byte[] value, FlagNode result) { }
            @Override public void onWriteDescriptorResult(DescriptorInfo d, FlagNode result) { }
        };
        // Registers the same service, characteristic and descriptor UUIDs that the later
        // setNotification, getDescriptor and write calls use.
        communicator.registerAttribute(DefaultUuids.SERVICE_OHQ, CharacteristicUuids.SYS_COM, DescriptorUuids.NOTIFICATION_VALUE);

        // connect returns an empty result when the request is taken. The first state reported is
        // 32, and 48 follows only after the delayed step below.
        assertTrue(communicator.connect(1, 0).isEmpty());
        assertEquals(32, next()[0]);
        // The connection waits until BleManager's GATT server region runs (1-2 s after the first event).
        shadowOf(Looper.getMainLooper()).idle();
        // Idling the main looper runs the posted work, and moving the shadow clock on by 2 s
        // covers the whole 1-2 s wait, so the next state can be reported.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        assertEquals(48, next()[0]);

        // Enabling notification writes the descriptor, and the test then checks that the stored
        // descriptor value equals ENABLE_NOTIFICATION_VALUE.
        assertTrue(communicator.setNotification(DefaultUuids.SERVICE_OHQ, CharacteristicUuids.SYS_COM, true).isEmpty());
        assertEquals("notifying", next()[0]);
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, communicator.getDescriptor(DefaultUuids.SERVICE_OHQ,
                CharacteristicUuids.SYS_COM, DescriptorUuids.NOTIFICATION_VALUE).getValue());

        byte[] request = {0x02, 0, 0};
        // The write is confirmed by the "written" event, and the shadow's latest written bytes
        // show that the request went out unchanged.
        assertTrue(communicator.writeCharacteristic(DefaultUuids.SERVICE_OHQ, CharacteristicUuids.SYS_COM, request, 0).isEmpty());
        assertEquals("written", next()[0]);
        assertArrayEquals(request, shadowOf(unit[0]).getLatestWrittenBytes());

        // Calls the library's own GATT callback as the unit would. 0x82 is the request's first
        // byte, 0x02, with bit 7 set, and the bytes arrive unchanged in onCharacteristicChanged.
        shadowOf(unit[0]).getGattCallback()
                .onCharacteristicChanged(unit[0], sysCom, new byte[]{(byte) 0x82, 0});
        Object[] changed = next();
        assertEquals("changed", changed[0]);
        assertArrayEquals(new byte[]{(byte) 0x82, 0}, (byte[]) changed[1]);

        // Passing null to reportResult ends the session; the listener then reports state 64
        // followed by 16.
        communicator.reportResult(null);
        assertEquals(64, next()[0]);
        assertEquals(16, next()[0]);
    }
}
