/*
 * Drives the access library end to end on Robolectric. connect() registers one bonded unit through
 * BleDeviceManager.getDevice, posts message 3 to open it, and keeps the returned
 * PeripheralCommander in static fields that later tests reuse. The nested Unit reassembles request
 * frames written in 16-byte blocks and, when a test calls answer, splits a response back into
 * notifications. Tests check the frame layout (length, command, parameters, XOR check byte), that
 * only one command runs at a time, the rejection of bad responses, scan patterns and keys, and how
 * result codes map to exception domains.
 */
package jp.co.ixdadex.healthcare.oc.device.accesslib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import jp.co.ixdadex.healthcare.communicationlibrary.ble.common.BleUuids.CharacteristicUuids;
import jp.co.ixdadex.healthcare.communicationlibrary.ble.common.BleUuids.DefaultUuids;
import jp.co.ixdadex.healthcare.communicationlibrary.ble.common.BleUuids.DescriptorUuids;
import jp.co.ixdadex.healthcare.communicationlibrary.util.FlagNode;
import jp.co.ixdadex.healthcare.oc.device.ocl.result.OclResultCodes;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * The access library as the app drives it: a bonded unit is registered with getDevice, connected
 * with message 3 and commanded through the PeripheralCommander. The unit is played by Unit below,
 * at the GATT level of Robolectric's Bluetooth shadows. A plain Application hosts the library.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PeripheralCommanderTest {
    private static final String ADDRESS = "00:11:22:33:AA:BB";
    /**
     * NAME is given both to the shadow device and to the Device Name characteristic. The part
     * after the underscore yields GroupID 000C and GroupIncludedGroupID 0300 in the connector
     * bundle.
     */
    private static final String NAME = "BLEsmart_000C0300ABCD";

    // The manager and the communicators are process-wide, so one connection serves every test.
    private static BleDeviceManager manager;
    /**
     * Set once by connect() and shared by every test; connect() returns early when it is non-null.
     */
    private static PeripheralCommander commander;
    /**
     * Created by the GATT connection interceptor when the library opens the link.
     */
    private static Unit unit;

    @Test
    public void commandFramesTravelInBlocksBothWays() throws Exception {
        connect();
        // The 30 parameter bytes 1..30 make a 38-byte frame: 6 header bytes, 30 parameters, one
        // zero byte and the check byte.
        byte[] params = new byte[30];
        for (int i = 0; i < params.length; i++) {
            params[i] = (byte) (i + 1);
        }
        BlockingQueue<Object[]> results = new ArrayBlockingQueue<>(4);
        commander.sendCommand((byte) 0x04, params, callback(results));

        // Unit reassembles the frame from writes of 16, 16 and 6 bytes over COM_OUT_1..3, 38 bytes
        // in all.
        byte[] request = await(unit.requests, 10);
        assertEquals(Arrays.asList(CharacteristicUuids.COM_OUT_1 + "/16", CharacteristicUuids.COM_OUT_2 + "/16",
                CharacteristicUuids.COM_OUT_3 + "/6"), unit.blocks);
        // In the expected layout, byte 0 is the frame length 38, byte 1 is 0x30, byte 2 is the
        // command, bytes 3-5 are zero, bytes 6-35 are the parameters, byte 36 is zero and byte 37
        // is the XOR of the bytes before it. Because byte 36 is zero, XOR over 36 or 37 bytes
        // gives the same value.
        byte[] expected = new byte[38];
        expected[0] = 38;
        expected[1] = 0x30;
        expected[2] = 0x04;
        System.arraycopy(params, 0, expected, 6, 30);
        expected[37] = xor(expected, 36);
        assertArrayEquals(expected, request);

        // One command at a time: a second one is refused while the first waits for its answer.
        commander.sendCommand((byte) 0x04, null, callback(results));
        assertEquals(ErrorCodes.OperationError.CommunicationBusy, error(await(results, 10)));

        // The response reuses the request with byte 1 set to 0xB0 and byte 36 set to 0x07, then
        // recomputes the check byte over the first 37 bytes.
        byte[] response = request.clone();
        response[1] = (byte) 0xB0;
        response[36] = 0x07;
        response[37] = xor(response, 37);
        unit.answer(response);
        // The callback gets byte 36 as the task value, bytes 6-35 back as the parameters, and no
        // exception.
        Object[] result = await(results, 10);
        assertEquals((byte) 0x07, result[0]);
        assertArrayEquals(params, (byte[]) result[1]);
        assertNull(result[2]);
    }

    @Test
    public void badResponsesAreReported() throws Exception {
        connect();
        BlockingQueue<Object[]> results = new ArrayBlockingQueue<>(4);
        // A 10-byte response for two parameters: 6 header bytes, the values 1 and 2, a zero byte,
        // then a check byte with its lowest bit flipped so that it no longer matches.
        byte[] bad = {10, (byte) 0xB0, 0x04, 0, 0, 0, 1, 2, 0, 0};
        bad[9] = (byte) (xor(bad, 9) ^ 1);
        commander.sendCommand((byte) 0x04, new byte[]{1, 2}, callback(results));
        await(unit.requests, 10);
        unit.answer(bad);
        assertEquals(ErrorCodes.TransferError.InvalidBcc, error(await(results, 10)));

        // The response command must be the request's with bit 7 set (0x30 -> 0xB0).
        bad[1] = (byte) 0xB1;
        // The check byte is correct this time, so the rejection comes from the command byte alone.
        bad[9] = xor(bad, 9);
        commander.sendCommand((byte) 0x04, new byte[]{1, 2}, callback(results));
        await(unit.requests, 10);
        unit.answer(bad);
        assertEquals(ErrorCodes.OperationError.InvalidDataReceived, error(await(results, 10)));

        // 57 parameter bytes would make a 65-byte frame. The call throws instead of calling back,
        // so a null callback is enough here.
        assertThrows(IllegalArgumentException.class, () -> commander.sendCommand((byte) 0x04, new byte[57], null));
    }

    @Test
    public void scanAndConnectRejectBadPatterns() throws Exception {
        connect();
        // An empty pattern list and a pattern that does not compile (an unclosed group) are both
        // refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> manager.startScan(new ArrayList<String>(), 0, null));
        assertThrows(IllegalArgumentException.class,
                () -> manager.startScan(new ArrayList<>(Arrays.asList("BLEsmart_.+", "BLE(s|S")), 0, null));

        DeviceConnector connector = ConnectorRegistry.getInstance().getConnector(ADDRESS);
        assertEquals("000C", connector.toBundle().getString("GroupID"));
        assertEquals("0300", connector.toBundle().getString("GroupIncludedGroupID"));
        // The key must be 32 hex characters; a key of 31 characters and a key ending in the
        // non-hex G are both refused.
        assertThrows(IllegalArgumentException.class, () -> connector.connect2(
                ErrorCodes.AuthenticationType.Authentication, "00112233445566778899AABBCCDDEEF", 15, null));
        assertThrows(IllegalArgumentException.class, () -> connector.connect2(
                ErrorCodes.AuthenticationType.Authentication, "00112233445566778899AABBCCDDEEFG", 15, null));
    }

    @Test
    public void resultCodesAreClassedByDomain() {
        // A code whose lower word is zero is a success and yields no exception.
        assertNull(AccessLibException.fromOclError(new FlagNode(0x100000000L)));
        assertDomain(OclResultCodes.OHQ_INVALID_BCC, "OHQ", ErrorCodes.TransferError.InvalidBcc);
        assertDomain(OclResultCodes.BLE_CONNECT_TIMEOUT, "BLE", ErrorCodes.ConnectionError.ConnectTimeout);
        // Equipment codes carry the OHQ and the BLE bit both.
        assertDomain(OclResultCodes.EQUIPMENT_TASK_RUNNING_ERROR, "Equipment", ErrorCodes.ProtocolError.TaskRunningError);
        assertDomain(OclResultCodes.PLATFORM_GATT_FAILURE, "Platform", ErrorCodes.GattError.GattFailure);
    }

    /**
     * Maps a code through fromOclError and checks the domain suffix and the ErrorCodes value that
     * it picks.
     */
    private static void assertDomain(long code, String domain, Object expected) {
        AccessLibException e = AccessLibException.fromOclError(new FlagNode(code));
        assertEquals("jp.co.ixdadex.healthcare.OCL." + domain, e.domain);
        assertEquals(expected, e.code);
    }

    private static void connect() throws Exception {
        // After the first test the manager holds its Application, so permissions are granted on
        // that instance, which the manager keeps using across tests.
        Application app = manager != null ? (Application) manager.context : RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        // Permissions are granted on every call, but the adapter, the device and the connection
        // are set up only once.
        if (commander != null) {
            return;
        }
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
        BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
        shadowOf(device).setName(NAME);
        // When the library opens GATT to this device, a new Unit takes over the shadow connection.
        shadowOf(device).setGattConnectionInterceptor(gatt -> unit = new Unit(gatt));
        // The device is listed as bonded, and getDevice is expected to find it among the bonded
        // devices.
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));

        manager = BleDeviceManager.getInstance(app);
        // The prefix BLEsmart_000C matches NAME, so exactly one device is registered.
        assertEquals(1, manager.getDevice(new ArrayList<>(Collections.singletonList("BLEsmart_000C"))).size());
        BlockingQueue<Object[]> retrieved = new ArrayBlockingQueue<>(1);
        BleDeviceManager.RetrieveCallback callback = (aCommander, aError) -> retrieved.add(new Object[]{aCommander, aError});
        // Message 3 carries the authentication type, the device name, 40 and the callback. The
        // callback receives the commander and a null error.
        manager.handler.sendMessage(manager.handler.obtainMessage(3,
                new Object[]{ErrorCodes.AuthenticationType.Authentication, NAME, 40, callback}));
        // Waits up to 20 s for the retrieve callback; a null result means the callback never came.
        Object[] result = await(retrieved, 20);
        assertNotNull("not connected", result);
        assertNull(result[1]);
        commander = (PeripheralCommander) result[0];
    }

    // Local broadcasts run on the main looper and the library's timers on the shadow clock, so
    // both move on while the test waits.
    private static <T> T await(BlockingQueue<T> queue, int seconds) throws InterruptedException {
        // Each round idles the main looper by 20 ms of shadow time and polls for 20 ms of real
        // time, so 10 seconds means 500 rounds. null comes back when nothing arrived.
        for (int i = 0; i < seconds * 50; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            T item = queue.poll(20, TimeUnit.MILLISECONDS);
            if (item != null) {
                return item;
            }
        }
        return null;
    }

    private static PeripheralCommander.ResponseCallback callback(BlockingQueue<Object[]> results) {
        // Each response lands as {task, parameters, exception}, which is the order the tests
        // index.
        return (task, parameters, exception) -> results.add(new Object[]{task, parameters, exception});
    }

    private static Object error(Object[] result) {
        // Valid only when the callback received an exception; result[0] and result[1] are ignored.
        return ((AccessLibException) result[2]).code;
    }

    /**
     * XOR of the first count bytes, which is the check byte the frames carry.
     */
    private static byte xor(byte[] data, int count) {
        byte bcc = 0;
        for (int i = 0; i < count; i++) {
            bcc ^= data[i];
        }
        return bcc;
    }

    /**
     * The unit's side of the GATT link: it offers the OHQ and Generic Access services, answers the
     * SYS_COM handshake with success, and gathers each frame written over COM_OUT_1..4. Frames are
     * answered over COM_IN_1..4 (COM_IN_1 last) when the test calls answer.
     */
    private static final class Unit extends BluetoothGattCallback {
        /**
         * Complete request frames, one entry per frame.
         */
        final BlockingQueue<byte[]> requests = new ArrayBlockingQueue<>(4);
        /**
         * The UUID and length of each block of the current frame, used to check how the library
         * split it.
         */
        final List<String> blocks = new ArrayList<>();
        /**
         * Collects blocks until the length given in the frame's first byte is reached.
         */
        final ByteArrayOutputStream frame = new ByteArrayOutputStream();
        final BluetoothGatt gatt;
        /**
         * The library's callback, captured before Unit replaces it, so that events can be
         * forwarded to the library.
         */
        final BluetoothGattCallback app;
        /**
         * Declared before sysCom and comIn because notifying() adds each characteristic to this
         * service while the fields are initialised.
         */
        final BluetoothGattService ohq = new BluetoothGattService(DefaultUuids.SERVICE_OHQ, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        final BluetoothGattCharacteristic sysCom = notifying(CharacteristicUuids.SYS_COM);
        final BluetoothGattCharacteristic[] comIn = {notifying(CharacteristicUuids.COM_IN_1), notifying(CharacteristicUuids.COM_IN_2),
                notifying(CharacteristicUuids.COM_IN_3), notifying(CharacteristicUuids.COM_IN_4)};

        Unit(BluetoothGatt gatt) {
            this.gatt = gatt;
            ShadowBluetoothGatt shadow = shadowOf(gatt);
            app = shadow.getGattCallback();
            for (UUID uuid : new UUID[]{CharacteristicUuids.COM_OUT_1, CharacteristicUuids.COM_OUT_2,
                    CharacteristicUuids.COM_OUT_3, CharacteristicUuids.COM_OUT_4}) {
                ohq.addCharacteristic(new BluetoothGattCharacteristic(uuid, BluetoothGattCharacteristic.PROPERTY_WRITE
                        | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE));
            }
            BluetoothGattService access = new BluetoothGattService(DefaultUuids.SERVICE_DEVICE_NAME, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            BluetoothGattCharacteristic name = new BluetoothGattCharacteristic(CharacteristicUuids.DEVICE_NAME,
                    BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
            name.setValue(NAME);
            access.addCharacteristic(name);
            shadow.addDiscoverableService(ohq);
            shadow.addDiscoverableService(access);
            shadow.allowCharacteristicNotification(sysCom);
            for (BluetoothGattCharacteristic characteristic : comIn) {
                shadow.allowCharacteristicNotification(characteristic);
            }
            // From here on the shadow calls Unit, which answers writes and forwards each event to
            // the library; the connected report then goes straight to the library's callback.
            shadow.setGattCallback(this);
            app.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        }

        private BluetoothGattCharacteristic notifying(UUID uuid) {
            BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid, BluetoothGattCharacteristic.PROPERTY_NOTIFY
                    | BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE,
                    BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
            characteristic.addDescriptor(new BluetoothGattDescriptor(DescriptorUuids.NOTIFICATION_VALUE,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
            ohq.addCharacteristic(characteristic);
            return characteristic;
        }

        void answer(byte[] response) {
            // Rounds up to whole 16-byte blocks, so 38 bytes give blocks of 16, 16 and 6 stored on
            // COM_IN_1..3. The four COM_IN characteristics limit responses to 64 bytes.
            byte[][] blocks = new byte[(response.length + 15) / 16][];
            for (int i = 0; i < blocks.length; i++) {
                blocks[i] = Arrays.copyOfRange(response, i * 16, Math.min(response.length, i * 16 + 16));
                comIn[i].setValue(blocks[i]);
            }
            // Notifications go from the last block to the first, so COM_IN_1 is delivered last.
            for (int i = blocks.length - 1; i >= 0; i--) {
                app.onCharacteristicChanged(gatt, comIn[i], blocks[i]);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            app.onDescriptorWrite(g, descriptor, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
            app.onCharacteristicRead(g, characteristic, value, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            // The library hears of the write first, and only then does the unit react.
            app.onCharacteristicWrite(g, characteristic, status);
            byte[] value = characteristic.getValue();
            if (characteristic == sysCom) {
                // SYS_COM writes are answered at once with the first byte's bit 7 set, followed by
                // a zero; for example, 0x02 gives 0x82 0x00.
                app.onCharacteristicChanged(g, sysCom, new byte[]{(byte) (value[0] | 0x80), 0});
            } else if (characteristic.getService() == ohq) {
                // An empty buffer means a new frame starts, so the previous frame's block list is
                // cleared.
                if (frame.size() == 0) {
                    blocks.clear();
                }
                blocks.add(characteristic.getUuid() + "/" + value.length);
                frame.write(value, 0, value.length);
                byte[] received = frame.toByteArray();
                // The frame is complete once the buffered length reaches the length in byte 0, and
                // the buffer is then reset for the next request.
                if (received.length >= received[0]) {
                    frame.reset();
                    requests.add(received);
                }
            }
        }
    }
}
