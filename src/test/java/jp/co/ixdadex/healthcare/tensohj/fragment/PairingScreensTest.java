package jp.co.ixdadex.healthcare.tensohj.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import jp.co.ixdadex.healthcare.communicationlibrary.ble.GattCommunicator;
import jp.co.ixdadex.healthcare.host.AppHost;
import jp.co.ixdadex.healthcare.host.BigQueryServer;
import jp.co.ixdadex.healthcare.host.TensUnit;
import jp.co.ixdadex.healthcare.oc.device.accesslib.BleDeviceManager;
import jp.co.ixdadex.healthcare.tensohj.R;
import jp.co.ixdadex.healthcare.tensohj.settings.DevicePreferences;

/** The pairing and reconnect screens, through RootActivity as launched, on simulated units. */
@RunWith(RobolectricTestRunner.class)
public class PairingScreensTest {
    private static int addresses;
    private final BigQueryServer telemetry = new BigQueryServer();
    private final List<TensUnit> units = new ArrayList<>();
    private final List<ActivityController<Activity>> launched = new ArrayList<>();
    private final Context app = RuntimeEnvironment.getApplication();

    private final String telemetryBase = System.getProperty("tensohj.bigquery.base");

    @Before
    public void setUp() throws Exception {
        // Each disconnect uploads connection telemetry: it goes to the local stand-in.
        telemetry.start();
        System.setProperty("tensohj.bigquery.base", telemetry.baseUrl());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION);
        TensUnit.setBluetooth(true);
        AppHost.newProcess();
        // Frames run as the clock goes on, so the screens' endless animations leave the looper idle.
        ShadowChoreographer.setPaused(true);
    }

    @After
    public void tearDown() {
        // The app of this test leaves the screen, so none of its dialogs shows over the next test's.
        for (ActivityController<Activity> controller : launched) {
            controller.pause().stop().destroy();
        }
        for (TensUnit unit : units) {
            unit.powerOff();
        }
        AppHost.settle(1000);
        telemetry.stop();
        System.setProperty("tensohj.bigquery.base", telemetryBase);
        ShadowChoreographer.setPaused(false);
        AppHost.newProcess();
    }


    @Test
    public void firstRunPairsAUnitFlashesItsLedThenOpensTreatment() throws Exception {
        TensUnit unit = unit(true);
        Activity activity = firstRunPaired();
        assertEquals(unit.address(), DevicePreferences.getUuid(app, 0));
        // Not now (no second unit): the paired unit's light flashes, OK opens the treatment screen.
        tap(activity, app.getString(R.string.pair_skip));
        assertTrue(await(activity, app.getString(R.string.led_flashing_comment)));
        assertTrue(ledFlashReached(unit));
        tap(activity, app.getString(R.string.ok));
        assertTrue(awaitScreen(activity, TreatmentFragment.class));
    }

    @Test
    public void secondUnitPairsOnChannelTwo() throws Exception {
        unit(true);
        Activity activity = firstRunPaired();
        tap(activity, app.getString(R.string.pair_now));
        TensUnit second = unit(true);
        assertTrue(await(activity, app.getString(R.string.pairing_finished)));
        assertEquals(second.address(), DevicePreferences.getUuid(app, 1));
        tap(activity, app.getString(R.string.ok));
        assertTrue(await(activity, app.getString(R.string.led_flashing_comment)));
        tap(activity, app.getString(R.string.ok));
        assertTrue(awaitScreen(activity, TreatmentFragment.class));
    }

    @Test
    public void registeredUnitReconnectsThroughTheSplashAtLaunch() throws Exception {
        TensUnit unit = unit(false);
        // Registered before: the unit keeps the access library's key, the app the unit's name and address.
        String hash = ReflectionHelpers.getStaticField(BleDeviceManager.class, "HASH_ID");
        byte[] key = new byte[16];
        for (int i = 0; i < key.length; i++) {
            key[i] = (byte) Integer.parseInt(hash.substring(2 * i, 2 * i + 2), 16);
        }
        ReflectionHelpers.setField(unit, "key", key);
        DevicePreferences.saveDevice(app, 0, "BLEsmart" + unit.localName().substring(8), unit.address());
        Activity activity = launch();
        assertTrue(awaitScreen(activity, DeviceSearchFragment.class));
        // The splash authenticates the unit and flashes its light; a unit found idle before that may first be
        // asked to be switched off and on (which of the two comes first depends on the unit's status timing).
        String turnOff = app.getString(R.string.error_dialog_turn_off_and_try_again);
        String flashing = app.getString(R.string.led_flashing_comment);
        assertTrue(await(activity, turnOff, flashing));
        if (!texts(activity).stream().anyMatch(shown -> shown.contains(flashing))) {
            unit.powerOff();
            assertTrue(awaitScreen(activity, ConnectDeviceFragment.class));
            unit.advertise(false);
            assertTrue(await(activity, flashing));
        }
        tap(activity, app.getString(R.string.ok));
        assertTrue(awaitScreen(activity, TreatmentFragment.class));
    }

    @Test
    public void noUnitInRangeEndsInTheScanTimeoutDialog() throws Exception {
        Activity activity = firstRun();
        // The scan gives up after 60 s: the clock goes on a second at a time while the app's threads work.
        for (int i = 0; i < 65; i++) {
            AppHost.settle(1000);
        }
        assertTrue(await(activity, app.getString(R.string.error_dialog_device_not_found)));
        assertTrue(await(activity, "(EWL02)"));
    }

    @Test
    public void bluetoothOffShowsItsDialog() throws Exception {
        Activity activity = firstRun();
        TensUnit.setBluetooth(false);
        assertTrue(await(activity, app.getString(R.string.error_dialog_switch_on_bluetooth)));
        assertTrue(await(activity, "(EWL06)"));
    }

    /** Bond settings: the shipped table's row for this model is stored in "terminal" and given to the access library. */
    @Test
    public void terminalTableIsParsedAndApplied() {
        ShadowBuild.setModel("DEFAULT");
        Bundle defaults = ReflectionHelpers.getStaticField(GattCommunicator.class, "defaults");
        defaults.putBoolean("bleCallCreateBondFlag", false);
        AppHost.bindService();
        for (int i = 0; i < 50 && !defaults.getBoolean("bleCallCreateBondFlag"); i++) {
            AppHost.settle(100);
        }
        assertEquals("true", app.getSharedPreferences("terminal", 0).getString("KEY_CREATE_BOND", null));
        assertEquals("false", app.getSharedPreferences("terminal", 0).getString("KEY_REMOVE_BOND", null));
        assertTrue(defaults.getBoolean("bleCallCreateBondFlag"));
        assertFalse(defaults.getBoolean("bleCallRemoveBondFlag"));
    }

    /** Each unit has an address of its own: the access library keeps one GATT communicator per address. */
    private TensUnit unit(boolean pairingMode) {
        TensUnit unit = new TensUnit(String.format("00:11:22:33:55:%02X", ++addresses), "0300");
        units.add(unit);
        unit.advertise(pairingMode);
        return unit;
    }

    /** A launch after the tutorial was closed and the policy agreed, as those screens store it. */
    private Activity launch() throws Exception {
        app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putBoolean("KEY_SETTING_FIRST_STARTED", true)
                .putBoolean("KEY_USER_POLICY_AGREEMENT", true).commit();
        app.getSharedPreferences("user_policy", Context.MODE_PRIVATE).edit().putString("KEY_USER_POLICY_VERSION", "JP/2,").commit();
        AppHost.bindService();
        launched.add(AppHost.launch());
        return launched.get(launched.size() - 1).get();
    }

    /** The first run: nothing registered yet. */
    private Activity firstRun() throws Exception {
        Activity activity = launch();
        assertTrue(awaitScreen(activity, ConnectDeviceFragment.class));
        return activity;
    }

    private Activity firstRunPaired() throws Exception {
        Activity activity = firstRun();
        String channelA = app.getResources().getStringArray(R.array.entries_channel_name)[0];
        assertTrue(await(activity, app.getString(R.string.success_paired, channelA)));
        return activity;
    }

    private static Fragment shown(Activity activity) {
        List<Fragment> fragments = AppHost.shownFragments((FragmentActivity) activity);
        return fragments.isEmpty() ? null : fragments.get(0);
    }

    private static boolean awaitScreen(Activity activity, Class<? extends Fragment> screen) {
        for (int i = 0; i < 200 && !screen.isInstance(shown(activity)); i++) {
            AppHost.settle(100);
        }
        return screen.isInstance(shown(activity));
    }

    /** The texts on the screen and in the dialog on top. */
    private static List<String> texts(Activity activity) {
        List<String> texts = AppHost.visibleTexts(activity.getWindow().getDecorView());
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            texts.addAll(AppHost.visibleTexts(dialog.getWindow().getDecorView()));
        }
        return texts;
    }

    /** Lets the app and the units work (up to 20 s of the clock) until the text shows. */
    private static boolean await(Activity activity, String... anyOf) {
        for (int i = 0; i < 200; i++) {
            if (texts(activity).stream().anyMatch(shown -> Arrays.stream(anyOf).anyMatch(shown::contains))) {
                return true;
            }
            AppHost.settle(100);
        }
        System.out.println("not shown: " + Arrays.toString(anyOf) + " in " + texts(activity));
        return false;
    }

    private static void tap(Activity activity, String label) {
        View button = find(activity.getWindow().getDecorView(), label);
        if (button == null) {
            Dialog dialog = ShadowDialog.getLatestDialog();
            button = dialog == null ? null : find(dialog.getWindow().getDecorView(), label);
        }
        assertTrue(label, button != null && button.performClick());
        // A person taps again no sooner than the app's 300 ms click guard.
        AppHost.settle(500);
    }

    private static View find(View view, String label) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && label.contentEquals(((TextView) view).getText())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), label);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** A request frame [len][0x30][task]... with task 0x07 (LED flash) was written to the unit. */
    private static boolean ledFlashReached(TensUnit unit) {
        for (int i = 0; i < 50; i++) {
            for (BluetoothGatt gatt : shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(unit.address())).getBluetoothGatts()) {
                byte[] written = shadowOf(gatt).getLatestWrittenBytes();
                if (written != null && written.length > 2 && written[1] == 0x30 && written[2] == 0x07) {
                    return true;
                }
            }
            AppHost.settle(100);
        }
        return false;
    }
}
