/*
 * Robolectric tests of connection telemetry posting to a local BigQueryServer; setUp points the
 * tensohj.bigquery.base property at it and tearDown restores the earlier value. The first test
 * pairs a TensUnit through BleDeviceManager's handler, moves it out of range and checks the row
 * the disconnect posts. The second sends rows by hand through a BleResults FlagNode while the
 * server refuses them, then counts attempts and the rows kept in shared preferences. until is the
 * shared wait: it sleeps in real time for the app's threads and steps the main looper's clock.
 */
package jp.co.ixdadex.healthcare.upload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BooleanSupplier;

import jp.co.ixdadex.healthcare.communicationlibrary.ble.BleManager;
import jp.co.ixdadex.healthcare.communicationlibrary.ble.common.BleResults;
import jp.co.ixdadex.healthcare.communicationlibrary.ohq.OhqBleManager;
import jp.co.ixdadex.healthcare.communicationlibrary.util.FlagNode;
import jp.co.ixdadex.healthcare.host.BigQueryServer;
import jp.co.ixdadex.healthcare.host.TensUnit;
import jp.co.ixdadex.healthcare.oc.device.accesslib.BleDeviceManager;
import jp.co.ixdadex.healthcare.oc.device.accesslib.ConnectorRegistry;
import jp.co.ixdadex.healthcare.oc.device.accesslib.ErrorCodes;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * Connection telemetry: each disconnect hands its tracking row to BigQueryCommunicator, which queues
 * it (TankingStore) and posts it (HttpUploader) to the BigQuery stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class TelemetryUploadTest {
    private final BigQueryServer server = new BigQueryServer();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The property's value before setUp, put back in tearDown.
     */
    private String base;

    @Before
    public void setUp() throws Exception {
        server.start();
        // setProperty returns the previous value, which is kept for tearDown.
        base = System.setProperty("tensohj.bigquery.base", server.baseUrl());
    }

    @After
    public void tearDown() {
        server.stop();
        System.setProperty("tensohj.bigquery.base", base);
    }

    @Test
    public void aDisconnectFromTheUnitEndsInARowWithTheDeviceAndAppFields() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT);
        TensUnit.setBluetooth(true);
        // The device stack keeps one instance per process: start from a fresh one, as the app does.
        ReflectionHelpers.setStaticField(BleDeviceManager.class, "instance", null);
        ReflectionHelpers.setStaticField(OhqBleManager.class, "instance", null);
        ReflectionHelpers.setStaticField(BleManager.class, "instance", null);
        // The registry's connectors map is emptied too, so no connector left from an earlier test
        // meets this unit.
        ReflectionHelpers.<Map<?, ?>>getField(ConnectorRegistry.getInstance(), "connectors").clear();
        BleDeviceManager manager = BleDeviceManager.getInstance(app);
        TensUnit unit = new TensUnit("00:11:22:33:77:01", "0300");
        unit.advertise(true);

        // Scan and pair as BleManagerService does (message 3: mode, local name, timeout, callback).
        BlockingQueue<Bundle> found = new LinkedBlockingQueue<>();
        // Only answers that carry an attribute bundle are queued; error-only answers are dropped.
        manager.startScan(new ArrayList<>(Collections.singletonList(unit.localName())), 5,
                (name, attribute, error) -> {
                    if (attribute != null) {
                        found.add(attribute);
                    }
                });
        // The bundle's LocalName is the name the pairing message then uses.
        String name = await(found).getString("LocalName");
        // The scan is cancelled before pairing, with an empty callback.
        manager.cancelScan(() -> { });
        BlockingQueue<Object[]> paired = new LinkedBlockingQueue<>();
        BleDeviceManager.RetrieveCallback callback = (commander, error) -> paired.add(new Object[]{commander, error});
        // Message 3's Object[] is ordered mode, name, timeout 40, callback; the callback queues
        // the commander and the error as a pair.
        manager.handler.sendMessage(manager.handler.obtainMessage(3,
                new Object[]{ErrorCodes.AuthenticationType.Registration, name, 40, callback}));
        // A null error in slot 1 means the pairing succeeded.
        assertNull(await(paired)[1]);

        // Going out of range produces the disconnect whose row the server must receive.
        unit.moveOutOfRange();
        until(() -> !server.inserts.isEmpty());
        BigQueryServer.Insert insert = server.inserts.get(0);
        assertEquals("ds_TENS/tbl_TENS", insert.table);
        // The credentials arrive as the id and secret joined by a colon.
        assertEquals("YOUR_CREDENTIAL_ID:YOUR_CREDENTIAL_SECRET", insert.credentials);
        JSONObject access = insert.row.getJSONObject("accesslib");
        assertEquals("Pairing", access.getString("ConnectionMode"));
        // deviceID is the unit's 0300 string with a 0x prefix.
        assertEquals("0x0300", access.getString("deviceID"));
        assertEquals("jp.co.ixdadex.healthcare.OCL.BLE:Disconnected", access.getString("errorCode"));
        assertTrue(insert.row.getJSONObject("ohq").has("wlCommand"));
        assertEquals(app.getPackageName(), insert.row.getJSONObject("app").getString("id"));
        assertEquals(Build.MODEL, insert.row.getJSONObject("android").getString("model"));
        assertEquals(UploadManager.getApplicationUuid(app), insert.row.getJSONObject("user").getString("uuid"));
    }

    @Test
    public void refusedRowsAreTriedThreeTimesKeptUpToTwentyAndSentWithTheNextRow() throws Exception {
        // With the server refusing, each row is tried three times, so after row n the count must
        // be 3n (e.g. 9 after row 3), with nothing left in the |cache file.
        server.refuse(500);
        for (int n = 1; n <= 21; n++) {
            // tries is copied into a local because the lambda needs an effectively final value.
            int tries = 3 * n;
            upload(n);
            until(() -> server.attempts.get() == tries && queued("|cache") == 0);
        }
        // 21 rows × 3 tries = 63 attempts, and 20 rows stay queued, matching the 20 passed to
        // canHandle.
        assertEquals(63, server.attempts.get());
        assertEquals(20, queued(""));

        // Accepted again: the new row goes first, then the kept ones, oldest first; row 1 was dropped.
        server.refuse(0);
        upload(22);
        // 21 inserts are row 22 plus the 20 kept rows, and the queue must be empty afterwards.
        until(() -> server.inserts.size() == 21 && queued("") == 0);
        List<Integer> sent = new ArrayList<>();
        for (BigQueryServer.Insert insert : server.inserts) {
            sent.add(insert.row.getJSONObject("accesslib").getInt("n"));
        }
        // The expected order is 22, then 2 through 21; row 1, the oldest, is absent.
        List<Integer> expected = new ArrayList<>(Collections.singletonList(22));
        for (int n = 2; n <= 21; n++) {
            expected.add(n);
        }
        assertEquals(expected, sent);
    }

    /** As DeviceConnector hands a disconnect's tracking row to the final disconnect reason. */
    private void upload(int n) {
        // The row holds one long field n, attached under accesslib so each insert can be matched
        // back to its row.
        RequestParams row = new RequestParams();
        row.putLong(n, "n");
        // The reason node gets the app context before attach and the two calls below.
        FlagNode reason = BleResults.create(5);
        reason.setContext(app);
        reason.attach(row, "accesslib");
        // canHandle gets the same project, dataset and table plus 20; sendBigQuery then gets the
        // credential id and secret.
        reason.canHandle("ohq-mat-comm-tracking", "ds_TENS", "tbl_TENS", 20);
        reason.sendBigQuery("ohq-mat-comm-tracking", "ds_TENS", "tbl_TENS", "YOUR_CREDENTIAL_ID", "YOUR_CREDENTIAL_SECRET");
    }

    private int queued(String part) {
        // The queue lives in shared preferences named project|dataset|table. part picks the main
        // file ("") or the |cache file, and the entry count is taken as the number of rows.
        return app.getSharedPreferences("ohq-mat-comm-tracking|ds_TENS|tbl_TENS" + part, 0).getAll().size();
    }

    private static <T> T await(BlockingQueue<T> answers) throws InterruptedException {
        // until fails the test before poll could find the queue empty.
        until(() -> !answers.isEmpty());
        return answers.poll();
    }

    /** Lets the app's threads work, running the main looper and the clock in 50 ms steps. */
    private static void until(BooleanSupplier condition) throws InterruptedException {
        // At most 1200 steps: about 12 s of real sleep and 60 s of looper clock (1200 × 50 ms).
        for (int i = 0; i < 1200 && !condition.getAsBoolean(); i++) {
            // The sleep gives real time to threads that the main looper does not run.
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertTrue(condition.getAsBoolean());
    }
}
