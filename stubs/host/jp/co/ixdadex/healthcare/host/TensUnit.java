/*
 * Stands in for the two-channel TENS unit (BLEsmart_000C..., models 0000/0001/0300) that the app
 * finds, pairs with and drives over Bluetooth LE. It advertises and answers through Robolectric's
 * Bluetooth shadows: its advertisement is a ScanResult of ShadowBluetoothLeScanner, each gatt the
 * app opens to it is taken from ShadowBluetoothDevice's connection interceptor, given the unit's
 * services, and its callback is wrapped so the unit sees every write and answers with
 * notifications. Every answer is computed from the unit's own state and the Robolectric clock.
 */
package jp.co.ixdadex.healthcare.host;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import jp.co.ixdadex.healthcare.communicationlibrary.ble.common.BleUuids.CharacteristicUuids;
import jp.co.ixdadex.healthcare.communicationlibrary.ble.common.BleUuids.DefaultUuids;
import jp.co.ixdadex.healthcare.communicationlibrary.ble.common.BleUuids.DescriptorUuids;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.util.ReflectionHelpers;

/**
 * One unit. {@link #advertise} switches it on (in pairing mode or not), {@link #powerOff} and
 * {@link #moveOutOfRange} end its link and advertisement, {@link #setBluetooth} turns the phone's
 * Bluetooth off or on. Operation states, end reasons and result bytes use the codes the app reads.
 */
public final class TensUnit {
    private static final UUID[] COM_OUT = {CharacteristicUuids.COM_OUT_1, CharacteristicUuids.COM_OUT_2,
            CharacteristicUuids.COM_OUT_3, CharacteristicUuids.COM_OUT_4};
    private static final UUID[] COM_IN = {CharacteristicUuids.COM_IN_1, CharacteristicUuids.COM_IN_2,
            CharacteristicUuids.COM_IN_3, CharacteristicUuids.COM_IN_4};
    private static final int STANDBY = 0, RUNNING = 1, PAUSED = 2;
    private static final int COMPLETED = 0, POWER_OFF = 2;
    /** Result byte of a task the unit refuses in its present state. */
    private static final byte REFUSED = (byte) 0xB0;
    private static final List<TensUnit> units = new ArrayList<>();

    private final BluetoothDevice device;
    private final String model;
    private final Handler processor;
    private boolean on;
    private boolean inRange;
    private boolean pairingMode;
    private boolean registeredOnLink;
    private byte[] key;
    private ScanResult advertisement;
    private BluetoothGatt link;
    private BluetoothGattCallback app;
    private final byte[][] blocks = new byte[COM_OUT.length][];
    /** Notifications to send once the unit's lock is released; used on the unit's thread only. */
    private final List<Object[]> outbox = new ArrayList<>();

    private int state = STANDBY;
    private int course;
    private int intensity;
    private int startIntensity;
    private int maxIntensity;
    private int minutes;
    private int verificationId;
    private int endReason = -1;
    /** The last treatment ended and its log data has not been read yet. */
    private boolean logUnread;
    private long ranMillis;
    private long runningSince;
    private int treatments;

    /**
     * @param address Bluetooth address, e.g. "00:11:22:AA:BB:CC"; its digits end the local name
     * @param model   model code after "000C", one of "0000", "0001", "0300"
     */
    public TensUnit(String address, String model) {
        this.device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        this.model = model;
        HandlerThread thread = new HandlerThread("TENS unit " + address);
        thread.start();
        processor = new Handler(thread.getLooper());
        shadowOf(device).setGattConnectionInterceptor(this::attach);
        synchronized (units) {
            units.add(this);
        }
    }

    /** The name it advertises now: "BLEsmart_..." in pairing mode, "BLESmart_..." otherwise. */
    public synchronized String localName() {
        return "BLE" + (pairingMode ? "s" : "S") + "mart_000C" + model + device.getAddress().replace(":", "");
    }

    public String address() {
        return device.getAddress();
    }

    /**
     * Switches the unit on (if off) and into range, and advertises, in pairing mode or not; the phone
     * sees it while its Bluetooth is on ({@link #setBluetooth}; Robolectric's adapter starts off).
     */
    public void advertise(boolean pairingMode) {
        synchronized (this) {
            on = true;
            inRange = true;
            this.pairingMode = pairingMode;
        }
        refreshAdvertisement();
    }

    /** The unit is switched off: a running treatment ends (reason power off), the link drops. */
    public void powerOff() {
        synchronized (this) {
            tick();
            if (state != STANDBY) {
                finish(POWER_OFF);
            }
            on = false;
        }
        leave();
    }

    /** The unit goes out of reach: the link drops and it is not seen, its treatment goes on. */
    public void moveOutOfRange() {
        synchronized (this) {
            inRange = false;
        }
        leave();
    }

    /**
     * Turns the phone's Bluetooth off or on: the adapter state changes, links to all units drop when
     * it goes off, and ACTION_STATE_CHANGED is broadcast as the platform does.
     */
    public static void setBluetooth(boolean enabled) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        int previous = adapter.getState();
        List<TensUnit> all;
        synchronized (units) {
            // Units of an earlier test (another adapter) are gone.
            units.removeIf(unit -> adapter.getRemoteDevice(unit.address()) != unit.device);
            all = new ArrayList<>(units);
        }
        if (!enabled) {
            for (TensUnit unit : all) {
                unit.dropLink();
            }
        }
        shadowOf(adapter).setState(enabled ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, previous)
                .putExtra(BluetoothAdapter.EXTRA_STATE, adapter.getState()));
        if (enabled) {
            for (TensUnit unit : all) {
                unit.refreshAdvertisement();
            }
        }
    }

    private void leave() {
        refreshAdvertisement();
        processor.post(this::dropLink);
    }

    /**
     * Advertising: the record (the service the app's scans filter on, local name, manufacturer data:
     * company 526 LE, type 1, flags with users-1 in bits 0-1 and pairing mode in bit 3, the user's
     * sequence number LE) is kept by the scanner for every scan started later, and given to the
     * matching scans running now.
     */
    private void refreshAdvertisement() {
        BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        if (scanner == null) {
            return;
        }
        ShadowBluetoothLeScanner shadow = shadowOf(scanner);
        ScanResult result;
        synchronized (this) {
            Set<ScanResult> kept = ReflectionHelpers.getField(shadow, "scanResults");
            kept.remove(advertisement);
            if (on && inRange) {
                String name = localName();
                shadowOf(device).setName(name);
                byte[] msd = {0x0E, 0x02, 1, (byte) (pairingMode ? 8 : 0), (byte) treatments, (byte) (treatments >> 8)};
                ByteArrayOutputStream record = new ByteArrayOutputStream();
                UUID service = DefaultUuids.FIRST_FILTER_SERVICE;
                record.write(17);
                record.write(0x07);
                for (int i = 0; i < 16; i++) {
                    record.write((int) ((i < 8 ? service.getLeastSignificantBits() : service.getMostSignificantBits())
                            >> (i % 8 * 8)));
                }
                record.write(name.length() + 1);
                record.write(0x09);
                record.write(name.getBytes(StandardCharsets.US_ASCII), 0, name.length());
                record.write(msd.length + 1);
                record.write(0xFF);
                record.write(msd, 0, msd.length);
                advertisement = new ScanResult(device, ScanRecord.parseFromBytes(record.toByteArray()), -60,
                        SystemClock.elapsedRealtimeNanos());
                shadow.addScanResult(advertisement);
            } else {
                advertisement = null;
            }
            result = advertisement;
        }
        if (result == null) {
            return;
        }
        for (ShadowBluetoothLeScanner.ScanParams scan : new ArrayList<>(shadow.getActiveScans())) {
            List<ScanFilter> filters = scan.scanFilters();
            if (scan.scanCallback() != null && (filters == null || filters.isEmpty()
                    || filters.stream().anyMatch(filter -> filter.matches(result)))) {
                scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        }
    }

    /** A gatt the app opened to this unit: answered only while the unit is on and in range. */
    private void attach(BluetoothGatt gatt) {
        synchronized (this) {
            if (!on || !inRange) {
                return;
            }
        }
        BluetoothGattCallback appCallback = shadowOf(gatt).getGattCallback();
        shadowOf(gatt).setGattCallback(new Link(appCallback));
        for (BluetoothGattService service : services()) {
            shadowOf(gatt).addDiscoverableService(service);
            for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                    shadowOf(gatt).allowCharacteristicNotification(characteristic);
                }
            }
        }
        processor.post(() -> {
            synchronized (TensUnit.this) {
                link = gatt;
                app = appCallback;
                registeredOnLink = false;
            }
            shadowOf(gatt).notifyConnection(device.getAddress());
        });
    }

    private void dropLink() {
        BluetoothGatt gatt;
        synchronized (this) {
            gatt = link;
        }
        if (gatt != null) {
            shadowOf(gatt).notifyDisconnection(device.getAddress());
        }
    }

    private synchronized void linkEnded(BluetoothGatt gatt) {
        if (gatt != link) {
            return;
        }
        link = null;
        // A registration ends the pairing mode once its link is over.
        if (registeredOnLink) {
            pairingMode = false;
            processor.post(this::refreshAdvertisement);
        }
    }

    private List<BluetoothGattService> services() {
        BluetoothGattService ohq = new BluetoothGattService(DefaultUuids.SERVICE_OHQ,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        ohq.addCharacteristic(characteristic(CharacteristicUuids.SYS_COM,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY));
        for (UUID uuid : COM_OUT) {
            ohq.addCharacteristic(characteristic(uuid, BluetoothGattCharacteristic.PROPERTY_WRITE
                    | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE));
        }
        for (UUID uuid : COM_IN) {
            ohq.addCharacteristic(characteristic(uuid,
                    BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY));
        }
        BluetoothGattService access = new BluetoothGattService(DefaultUuids.SERVICE_DEVICE_NAME,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic deviceName = characteristic(CharacteristicUuids.DEVICE_NAME,
                BluetoothGattCharacteristic.PROPERTY_READ);
        deviceName.setValue(localName().getBytes(StandardCharsets.US_ASCII));
        access.addCharacteristic(deviceName);
        return Arrays.asList(ohq, access);
    }

    private static BluetoothGattCharacteristic characteristic(UUID uuid, int properties) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid, properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
            BluetoothGattDescriptor cccd = new BluetoothGattDescriptor(DescriptorUuids.NOTIFICATION_VALUE,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE);
            cccd.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            characteristic.addDescriptor(cccd);
        }
        return characteristic;
    }

    /** A write from the app, handled on the unit's own thread after the app has its write result. */
    private void receive(BluetoothGatt gatt, UUID uuid, byte[] value) {
        synchronized (this) {
            if (gatt == link && value.length > 0) {
                if (uuid.equals(CharacteristicUuids.SYS_COM)) {
                    answerSystem(value);
                } else {
                    collect(uuid, value);
                }
            }
        }
        for (Object[] message : outbox) {
            ((BluetoothGattCallback) message[0]).onCharacteristicChanged(gatt,
                    (BluetoothGattCharacteristic) message[1], (byte[]) message[2]);
        }
        outbox.clear();
    }

    /** COM_OUT_1..4 blocks (byte 0 of the first is the frame length) gathered into one frame. */
    private void collect(UUID uuid, byte[] value) {
        int index = Arrays.asList(COM_OUT).indexOf(uuid);
        if (index < 0) {
            return;
        }
        if (index == 0) {
            Arrays.fill(blocks, null);
        }
        blocks[index] = value;
        if (blocks[0] == null) {
            return;
        }
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        int length = blocks[0][0] & 0xFF;
        for (int i = 0; i * 16 < length; i++) {
            if (i >= blocks.length || blocks[i] == null) {
                return;
            }
            frame.write(blocks[i], 0, blocks[i].length);
        }
        Arrays.fill(blocks, null);
        answerFrame(Arrays.copyOf(frame.toByteArray(), length));
    }

    /** SYS_COM: 0x02 encryption check, 0x00 registration (pairing mode only), 0x01 authentication. */
    private void answerSystem(byte[] value) {
        byte[] offered = Arrays.copyOfRange(value, 1, Math.max(1, value.length));
        byte result;
        switch (value[0]) {
            case 0x02:
                result = 0;
                break;
            case 0x00:
                result = 1;
                if (pairingMode && offered.length == 16) {
                    key = offered;
                    registeredOnLink = true;
                    result = 0;
                }
                break;
            case 0x01:
                result = (byte) (key != null && Arrays.equals(key, offered) ? 0 : 1);
                break;
            default:
                return;
        }
        send(CharacteristicUuids.SYS_COM, new byte[]{(byte) (value[0] | 0x80), result});
    }

    /**
     * A request frame [len][0x30][task][0][0][0][params][0][bcc] is answered with
     * [len][0xB0][task][0][0][0][params][result][bcc] in COM_IN_1..4 blocks; a frame with a wrong
     * BCC is not answered.
     */
    private void answerFrame(byte[] frame) {
        if (frame.length < 8 || frame[1] != 0x30 || xor(frame, frame.length - 1) != frame[frame.length - 1]) {
            return;
        }
        byte[] params = perform(frame[2], Arrays.copyOfRange(frame, 6, frame.length - 2));
        int length = 8 + (params == null ? 0 : params.length);
        byte[] response = new byte[length];
        response[0] = (byte) length;
        response[1] = (byte) 0xB0;
        response[2] = frame[2];
        if (params != null) {
            System.arraycopy(params, 0, response, 6, params.length);
        }
        response[length - 2] = params == null ? REFUSED : 0;
        response[length - 1] = xor(response, length - 1);
        for (int i = 0; i * 16 < length; i++) {
            send(COM_IN[i], Arrays.copyOfRange(response, i * 16, Math.min(length, i * 16 + 16)));
        }
    }

    private static byte xor(byte[] data, int count) {
        byte bcc = 0;
        for (int i = 0; i < count; i++) {
            bcc ^= data[i];
        }
        return bcc;
    }

    /** Runs a task; returns its response parameters, or null when refused. */
    private byte[] perform(byte task, byte[] p) {
        tick();
        switch (task) {
            case 0x00: // start: yy-2000, month, day, hour, minute, idLo, idHi, course, minLo, minHi
                if (state != STANDBY || p.length < 10) {
                    return null;
                }
                verificationId = (p[5] & 0xFF) | (p[6] & 0xFF) << 8;
                course = p[7];
                minutes = (p[8] & 0xFF) | (p[9] & 0xFF) << 8;
                intensity = startIntensity = maxIntensity = 1;
                ranMillis = 0;
                endReason = -1;
                runningSince = SystemClock.uptimeMillis();
                state = RUNNING;
                return new byte[]{(byte) state};
            case 0x01: // stop
                if (state == STANDBY) {
                    return null;
                }
                finish(COMPLETED);
                return new byte[]{(byte) state};
            case 0x02: // log data of the last treatment; 8-10 the time it ran, min LE + s
                if (minutes == 0) {
                    return null;
                }
                if (state == STANDBY) {
                    logUnread = false;
                }
                int seconds = ranSeconds();
                return new byte[]{(byte) state, (byte) course, (byte) 0xFF, (byte) startIntensity,
                        (byte) maxIntensity, (byte) minutes, (byte) verificationId, (byte) (verificationId >> 8),
                        (byte) (seconds / 60), (byte) (seconds / 60 >> 8), (byte) (seconds % 60), 0, (byte) intensity,
                        (byte) endReason};
            case 0x03: // change course and intensity
                if (state == STANDBY || p.length < 2) {
                    return null;
                }
                course = p[0];
                intensity = p[1];
                maxIntensity = Math.max(maxIntensity, intensity);
                return new byte[]{(byte) state};
            case 0x04: { // status: state, elapsed s LE, course, intensity, battery, power, switch, left min LE + s;
                // in standby the elapsed bytes carry the id of the ended treatment whose log is unread, else 0xFFFF
                int ran = state != STANDBY ? ranSeconds() : logUnread ? verificationId : 0xFFFF;
                int rest = state == STANDBY ? 0 : secondsLeft();
                return new byte[]{(byte) state, (byte) ran, (byte) (ran >> 8), (byte) course,
                        (byte) (state == STANDBY ? 0 : intensity), 2, 1, 1,
                        (byte) (rest / 60), (byte) (rest / 60 >> 8), (byte) (rest % 60)};
            }
            case 0x05: // pause
                if (state != RUNNING) {
                    return null;
                }
                ranMillis += SystemClock.uptimeMillis() - runningSince;
                state = PAUSED;
                return new byte[]{(byte) state};
            case 0x06: // restart
                if (state != PAUSED) {
                    return null;
                }
                runningSince = SystemClock.uptimeMillis();
                state = RUNNING;
                return new byte[]{(byte) state};
            case 0x07: // LED flash
                return new byte[]{(byte) state, (byte) course, (byte) intensity};
            default:
                return null;
        }
    }

    /** Ends a running treatment whose time is up. */
    private void tick() {
        if (state == RUNNING && ranMillis + SystemClock.uptimeMillis() - runningSince >= minutes * 60000L) {
            ranMillis = minutes * 60000L;
            runningSince = SystemClock.uptimeMillis();
            finish(COMPLETED);
        }
    }

    private void finish(int reason) {
        if (state == RUNNING) {
            ranMillis += SystemClock.uptimeMillis() - runningSince;
        }
        state = STANDBY;
        endReason = reason;
        logUnread = true;
        treatments++;
        processor.post(this::refreshAdvertisement);
    }

    private int ranSeconds() {
        return (int) ((ranMillis + (state == RUNNING ? SystemClock.uptimeMillis() - runningSince : 0)) / 1000);
    }

    private int secondsLeft() {
        return Math.max(0, minutes * 60 - ranSeconds());
    }

    /** Sets the value, and notifies it if the app enabled notification (CCCD) on it. */
    private void send(UUID uuid, byte[] value) {
        BluetoothGattCharacteristic characteristic = link.getService(DefaultUuids.SERVICE_OHQ).getCharacteristic(uuid);
        characteristic.setValue(value);
        BluetoothGattDescriptor cccd = characteristic.getDescriptor(DescriptorUuids.NOTIFICATION_VALUE);
        if (Arrays.equals(cccd.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
            outbox.add(new Object[]{app, characteristic, value.clone()});
        }
    }

    /** The app's gatt callback, with the unit looking at each write and at the link's end. */
    private final class Link extends BluetoothGattCallback {
        private final BluetoothGattCallback app;

        Link(BluetoothGattCallback app) {
            this.app = app;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                linkEnded(gatt);
            }
            app.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            app.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            byte[] value = characteristic.getValue().clone();
            app.onCharacteristicWrite(gatt, characteristic, status);
            processor.post(() -> receive(gatt, characteristic.getUuid(), value));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            app.onCharacteristicRead(gatt, characteristic, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
                byte[] value, int status) {
            app.onCharacteristicRead(gatt, characteristic, value, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            app.onDescriptorWrite(gatt, descriptor, status);
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            app.onDescriptorRead(gatt, descriptor, status);
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status,
                byte[] value) {
            app.onDescriptorRead(gatt, descriptor, status, value);
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            app.onMtuChanged(gatt, mtu, status);
        }
    }
}
