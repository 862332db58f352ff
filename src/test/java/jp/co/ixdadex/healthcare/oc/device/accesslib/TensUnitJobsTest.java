/*
 * Drives BleDeviceManager and PeripheralCommander against simulated TENS units under Robolectric:
 * unit() creates an advertising unit, scan() finds it, retrieve() connects through handler message
 * 3, and send() exchanges commands with it. Every callback result is pushed onto a BlockingQueue,
 * and await() alternates short polls with advancing the main looper clock, because the manager's
 * handler messages and callbacks only run when that looper moves. setUp starts the telemetry
 * server and calls AppHost.newProcess before the manager is fetched. tearDown disconnects, powers
 * units off, lets pending work run and restores the property, so no state carries into the next
 * test.
 */
package jp.co.ixdadex.healthcare.oc.device.accesslib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import jp.co.ixdadex.healthcare.host.AppHost;
import jp.co.ixdadex.healthcare.host.BigQueryServer;
import jp.co.ixdadex.healthcare.host.TensUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The device jobs, through BleDeviceManager and PeripheralCommander as BleManagerService calls them. */
@RunWith(RobolectricTestRunner.class)
public class TensUnitJobsTest {
    /**
     * Accepts both the lower- and upper-case 's' spelling and three suffixes after the group
     * prefix; the registration test builds its second pattern from the same prefix.
     */
    private static final String PAIRING_PATTERN = "BLE(s|S)mart_000C0(000|001|300).+";
    /**
     * Static and only ever incremented, so addresses stay distinct across all tests in a run: the
     * first unit gets 00:11:22:33:44:01, the second :02, and so on.
     */
    private static int units;
    private BleDeviceManager manager;
    /**
     * Every unit created by unit(), kept so that tearDown can power each one off.
     */
    private final ArrayList<TensUnit> made = new ArrayList<>();
    private final BigQueryServer telemetry = new BigQueryServer();
    /**
     * Read when the instance is built, before setUp overwrites the property, so tearDown can put
     * the earlier value back.
     */
    private final String telemetryBase = System.getProperty("tensohj.bigquery.base");

    @Before
    public void setUp() throws IOException {
        // Each disconnect uploads connection telemetry: it goes to the local stand-in.
        telemetry.start();
        // Points the telemetry base at the server just started; this happens before newProcess and
        // getInstance below.
        System.setProperty("tensohj.bigquery.base", telemetry.baseUrl());
        Application app = RuntimeEnvironment.getApplication();
        // Grants both location and both Bluetooth runtime permissions before the manager exists,
        // so scanning and connecting here run without any permission prompt.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT);
        // Bluetooth starts on in every test; the broadcast test depends on this when it switches
        // it off and on.
        TensUnit.setBluetooth(true);
        AppHost.newProcess();
        // Fetched only after newProcess, so the manager belongs to the new process rather than to
        // the previous test's.
        manager = BleDeviceManager.getInstance(app);
    }

    /** Ends the links through the app and lets its threads finish, so no work is left for the next test. */
    @After
    public void tearDown() throws InterruptedException {
        // Any connector still in state 8 is passed to connect(), which this class uses to
        // disconnect (see the registration test), and each call is awaited so the link is down
        // before the units power off.
        for (DeviceConnector connector : ConnectorRegistry.getInstance().getAllConnectors()) {
            if (connector.getState() == 8) {
                BlockingQueue<Object> done = new LinkedBlockingQueue<>();
                manager.connect(connector, (device, error) -> done.add(connector));
                await(done);
            }
        }
        for (TensUnit unit : made) {
            // Runs after the disconnects; a unit already switched off by a test is powered off a
            // second time here.
            unit.powerOff();
        }
        // An empty queue never answers, so this simply runs 40 steps of 50 ms, two seconds of
        // looper time, for pending work to finish.
        await(new LinkedBlockingQueue<>(), 40);
        // The server stops and the property is restored before newProcess, so the next test starts
        // from the value captured in the field.
        telemetry.stop();
        System.setProperty("tensohj.bigquery.base", telemetryBase);
        AppHost.newProcess();
    }


    @Test
    public void scanFindsTheUnitByItsPairingName() throws InterruptedException {
        // A pairing-mode unit; the scan Bundle must carry its name under LocalName, its address
        // under UUID and 000C as GroupID.
        TensUnit unit = unit(true);
        Bundle found = scan(PAIRING_PATTERN);
        assertEquals(unit.localName(), found.getString("LocalName"));
        assertEquals(unit.address(), found.getString("UUID"));
        assertEquals("000C", found.getString("GroupID"));
    }

    @Test
    public void registrationInPairingModeThenAuthenticationWithTheSameKey() throws InterruptedException {
        unit(true);
        String pairingName = scan(PAIRING_PATTERN).getString("LocalName");
        // Registration mode with the name seen in pairing mode; retrieved() fails the test on any
        // error.
        PeripheralCommander commander = retrieved(retrieve(ErrorCodes.AuthenticationType.Registration, pairingName));
        assertTrue(commander.isConnected());

        // The app disconnects through connect(); the registered unit leaves pairing mode.
        BlockingQueue<Object[]> disconnected = new LinkedBlockingQueue<>();
        manager.connect(commander, (device, error) -> disconnected.add(new Object[]{device, error}));
        // Slot 1 of the callback array is the error; null means the disconnect went through
        // cleanly.
        assertNull(await(disconnected)[1]);
        // substring(13) keeps what follows the 13-character prefix BLESmart_000C, so this pattern
        // finds the same unit under either spelling of 's'.
        String name = scan("BLE(s|S)mart_000C" + pairingName.substring(13)).getString("LocalName");
        // substring(8) drops the 8-character BLEsmart or BLESmart, so after registration the rest
        // of the name must be unchanged and the upper-case 'S' spelling is required.
        assertEquals("BLESmart" + pairingName.substring(8), name);
        // Authentication with the name advertised after registration now connects.
        assertTrue(retrieved(retrieve(ErrorCodes.AuthenticationType.Authentication, name)).isConnected());
    }

    @Test
    public void authenticationWithoutRegistrationIsRefused() throws InterruptedException {
        // Not in pairing mode, so the unit was never registered; its exact local name is used as
        // the scan pattern.
        TensUnit unit = unit(false);
        Object[] result = retrieve(ErrorCodes.AuthenticationType.Authentication, scan(unit.localName()).getString("LocalName"));
        // No commander comes back, and the error carries WLAuthenticationFailed.
        assertNull(result[0]);
        assertEquals(ErrorCodes.ConnectionError.WLAuthenticationFailed, ((AccessLibException) result[1]).code);
    }

    @Test
    public void treatmentCommandsReachTheUnitAndItsAnswersComeBack() throws InterruptedException {
        PeripheralCommander commander = paired();
        // Before any treatment the first byte of the reply to task 0x04 is 0; answer() has already
        // checked a null error and result code 0.
        assertEquals(0, answer(send(commander, 0x04, null))[0]);

        // StartTreatment: 2026-12-16 10:30, verification id 300, course 2, 15 minutes.
        byte[] start = {26, 12, 16, 10, 30, 0x2C, 0x01, 2, 15, 0};
        // In the start parameters the bytes 0x2C, 0x01 read little-endian as 0x012C, which is the
        // 300 named in the comment above.
        assertArrayEquals(new byte[]{1}, answer(send(commander, 0x00, start)));
        assertArrayEquals(new byte[]{1}, answer(send(commander, 0x03, new byte[]{2, 5})));
        byte[] status = answer(send(commander, 0x04, null));
        // Only bytes 0, 3 and 4 of the 0x04 reply are compared: after the start and the 0x03
        // command with {2, 5} they read 1, 2, 5, echoing those two parameters.
        assertArrayEquals(new byte[]{1, 2, 5}, new byte[]{status[0], status[3], status[4]});
        assertArrayEquals(new byte[]{2}, answer(send(commander, 0x05, null)));
        assertArrayEquals(new byte[]{1}, answer(send(commander, 0x06, null)));
        assertArrayEquals(new byte[]{0}, answer(send(commander, 0x01, null)));
        // the log data of the treatment (id 300), 14 bytes in two blocks
        byte[] log = answer(send(commander, 0x02, null));
        // Bytes 6 and 7 of the log reply carry the same 0x2C, 0x01 as the start command, tying the
        // log to that treatment.
        assertArrayEquals(new byte[]{0x2C, 0x01}, new byte[]{log[6], log[7]});
    }

    @Test
    public void switchingTheUnitOffEndsTheLink() throws InterruptedException {
        PeripheralCommander commander = paired();
        BlockingQueue<Object[]> lost = new LinkedBlockingQueue<>();
        BleDeviceManager.ConnectCallback listener = (device, error) -> lost.add(new Object[]{device, error});
        // Message 5 carries {listener, commander} in the same Object[] form as message 3; the
        // assertion below expects the listener to receive the commander's device once the unit
        // powers off.
        manager.handler.sendMessage(manager.handler.obtainMessage(5, new Object[]{listener, commander}));
        // made is a per-instance list, so index 0 is the unit paired() just created.
        made.get(0).powerOff();
        assertEquals(commander.uuid, ((PeripheralDevice) await(lost)[0]).uuid);
        // With the link gone, a command's callback reports PeripheralDisconnected in slot 2.
        assertEquals(ErrorCodes.OperationError.PeripheralDisconnected, ((AccessLibException) send(commander, 0x04, null)[2]).code);
    }

    @Test
    public void bluetoothOffAndOnAreBroadcastInTheApp() throws InterruptedException {
        BlockingQueue<Object> states = new LinkedBlockingQueue<>();
        // Registered with the app's LocalBroadcastManager, so only in-app broadcasts of this
        // action reach the queue.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                states.add(intent.getSerializableExtra("BluetoothState"));
            }
        }, new IntentFilter("jp.co.ixdadex.healthcare.WLAPI.BluetoothStateChanged"));
        // setUp left Bluetooth on, so switching it off and then on should produce Off and then On,
        // taken from the queue in that order.
        TensUnit.setBluetooth(false);
        assertEquals(ErrorCodes.PowerState.Off, await(states));
        TensUnit.setBluetooth(true);
        assertEquals(ErrorCodes.PowerState.On, await(states));
    }

    private TensUnit unit(boolean pairingMode) {
        // %02X prints the counter as two upper-case hex digits; for example the tenth unit gets
        // 00:11:22:33:44:0A.
        TensUnit unit = new TensUnit(String.format("00:11:22:33:44:%02X", ++units), "0300");
        made.add(unit);
        // Pairing mode decides which name the unit advertises, and so which scan pattern finds it.
        unit.advertise(pairingMode);
        return unit;
    }

    private PeripheralCommander paired() throws InterruptedException {
        unit(true);
        // The path the command and disconnect tests share: a pairing-mode unit registered under
        // the name the scan reports.
        return retrieved(retrieve(ErrorCodes.AuthenticationType.Registration, scan(PAIRING_PATTERN).getString("LocalName")));
    }

    private Bundle scan(String pattern) throws InterruptedException {
        BlockingQueue<Object[]> found = new LinkedBlockingQueue<>();
        // The first callback ends the wait, and the scan is cancelled before the error is checked,
        // so a failing assertion still leaves no scan running.
        manager.startScan(new ArrayList<>(Collections.singletonList(pattern)), 5,
                (name, attribute, error) -> found.add(new Object[]{attribute, error}));
        Object[] result = await(found);
        manager.cancelScan(() -> { });
        assertNull(result[1]);
        return (Bundle) result[0];
    }

    /** As BleManagerService.connectPeripheral: message 3 {mode, local name, 40, callback}. */
    private Object[] retrieve(ErrorCodes.AuthenticationType mode, String localName) throws InterruptedException {
        BlockingQueue<Object[]> done = new LinkedBlockingQueue<>();
        BleDeviceManager.RetrieveCallback callback = (commander, error) -> done.add(new Object[]{commander, error});
        // The message is only handled when the main looper runs, which await() drives.
        manager.handler.sendMessage(manager.handler.obtainMessage(3, new Object[]{mode, localName, 40, callback}));
        return await(done);
    }

    private static PeripheralCommander retrieved(Object[] result) {
        assertNull(result[1]);
        return (PeripheralCommander) result[0];
    }

    /** {result task code, response parameters, error}. */
    private static Object[] send(PeripheralCommander commander, int task, byte[] params) throws InterruptedException {
        BlockingQueue<Object[]> done = new LinkedBlockingQueue<>();
        // The task code is narrowed to a byte; every task used here lies between 0x00 and 0x06.
        commander.sendCommand((byte) task, params, (result, answer, error) -> done.add(new Object[]{result, answer, error}));
        return await(done);
    }

    private static byte[] answer(Object[] sent) {
        assertNull(sent[2]);
        // The expected value is boxed as a Byte, so the callback's result code must also be a Byte
        // equal to 0 for the check to pass.
        assertEquals((byte) 0, sent[0]);
        return (byte[]) sent[1];
    }

    /** Lets the app's threads work, running the main looper and the clock in 50 ms steps. */
    private static <T> T await(BlockingQueue<T> answers) throws InterruptedException {
        // 1200 steps, each polling up to 10 ms of real time and then advancing the clock 50 ms,
        // allow up to 60 seconds of looper time before failing.
        T answer = await(answers, 1200);
        if (answer == null) {
            throw new AssertionError("no answer");
        }
        return answer;
    }

    private static <T> T await(BlockingQueue<T> answers, int steps) throws InterruptedException {
        for (int i = 0; i < steps; i++) {
            // Polling before advancing means an answer already delivered returns without moving
            // the clock.
            T answer = answers.poll(10, TimeUnit.MILLISECONDS);
            if (answer != null) {
                return answer;
            }
            // Runs main-looper work due within the next 50 ms of simulated time, so delayed
            // messages such as timeouts come due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        // Null once all steps are spent; the one-argument await turns that into an AssertionError,
        // while tearDown uses it as a plain pause.
        return null;
    }
}
