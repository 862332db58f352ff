/*
 * Robolectric tests that drive the treatment screen against TensUnit simulations. setUp starts the
 * BigQueryServer and points the tensohj.bigquery.base property at it. launchWithUnits registers
 * units in DevicePreferences and walks the launch through the turn-off message and the connect
 * screen until TreatmentFragment shows. Each test then clicks through chooser and running views
 * and reads the unit's private fields (state, minutes, intensity, course, verificationId,
 * ranMillis) to see what reached it. Timing rests on AppHost.settle, wrapped by await and work.
 * Stored results are read back from shared preferences, the history and record stores, the alarm
 * and notification shadows, and the FirebaseAnalytics log tag.
 */
package jp.co.ixdadex.healthcare.tensohj.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.animation.ValueAnimator;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.util.ReflectionHelpers;

import jp.co.ixdadex.healthcare.host.AppHost;
import jp.co.ixdadex.healthcare.host.BigQueryServer;
import jp.co.ixdadex.healthcare.host.TensUnit;
import jp.co.ixdadex.healthcare.oc.device.accesslib.BleDeviceManager;
import jp.co.ixdadex.healthcare.tensohj.R;
import jp.co.ixdadex.healthcare.tensohj.activity.RootActivity;
import jp.co.ixdadex.healthcare.tensohj.analytics.TreatmentHistoryStore;
import jp.co.ixdadex.healthcare.tensohj.analytics.TreatmentRecordStore;
import jp.co.ixdadex.healthcare.tensohj.dialog.AppUtils;
import jp.co.ixdadex.healthcare.tensohj.fragment.view.TreatmentChooseView;
import jp.co.ixdadex.healthcare.tensohj.fragment.view.TreatmentRunningLayout;
import jp.co.ixdadex.healthcare.tensohj.settings.AppPreferences;
import jp.co.ixdadex.healthcare.tensohj.settings.DeviceController;
import jp.co.ixdadex.healthcare.tensohj.settings.DevicePreferences;
import jp.co.ixdadex.healthcare.tensohj.settings.PadUsage;
import jp.co.ixdadex.healthcare.tensohj.settings.records.ListModeItem;
import jp.co.ixdadex.healthcare.tensohj.settings.records.TreatmentHistoryData;

/** The treatment screen's jobs on simulated units, from the launch through the search splash. */
@RunWith(RobolectricTestRunner.class)
public class TreatmentScreenTest {
    /** Each test's units have new addresses, as TensUnitJobsTest's. */
    private static int made;
    /**
     * Started in setUp and stopped in tearDown; its base URL sits in the tensohj.bigquery.base
     * system property for the length of each test.
     */
    private final BigQueryServer telemetry = new BigQueryServer();
    /**
     * Every unit launchWithUnits made, in channel order (index i was saved as device i); tearDown
     * powers each one off.
     */
    private final List<TensUnit> units = new ArrayList<>();
    /**
     * Null until a launch. tearDown only pauses, stops and destroys it when set. The restart test
     * replaces it with a second launch.
     */
    private ActivityController<android.app.Activity> controller;
    private RootActivity activity;
    /**
     * Kept once launchWithUnits ends; chooser and running read it, and the restart test reassigns
     * it after its second launch.
     */
    private TreatmentFragment screen;

    @Before
    public void setUp() throws Exception {
        telemetry.start();
        System.setProperty("tensohj.bigquery.base", telemetry.baseUrl());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION);
        TensUnit.setBluetooth(true);
        // newProcess is called here and again at the end of tearDown, bracketing each test.
        AppHost.newProcess();
        // a device with animations off (the app then plays its looping pairing animations once)
        ValueAnimator.setDurationScale(0f);
    }

    @After
    public void tearDown() {
        // controller stays null if a test failed before its launch, and the guard keeps teardown
        // from throwing in that case.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        for (TensUnit unit : units) {
            unit.powerOff();
        }
        // The units power off and 2000 ms of clock run before the server stops, so work the app
        // does in that time can still reach it.
        AppHost.settle(2000);
        telemetry.stop();
        // The property is cleared rather than restored, unlike TelemetryUploadTest, which puts
        // back the earlier value.
        System.clearProperty("tensohj.bigquery.base");
        AppHost.newProcess();
    }


    /**
     * Units registered as after pairing (the unit keeps the access library's key, the app its
     * pairing name and address), then the launch: the splash finds them idle and asks to switch
     * them off and on, the connect screen authenticates them, OK opens the treatment screen.
     */
    private void launchWithUnits(int count) throws Exception {
        Context app = app();
        // HASH_ID is read from the access library by reflection and turned into the 16-byte key
        // each simulated unit holds.
        String hash = ReflectionHelpers.getStaticField(BleDeviceManager.class, "HASH_ID");
        byte[] key = new byte[16];
        // Byte i is parsed as hex from characters 2i and 2i+1, so HASH_ID must hold at least 32
        // hex digits or substring throws.
        for (int i = 0; i < key.length; i++) {
            key[i] = (byte) Integer.parseInt(hash.substring(2 * i, 2 * i + 2), 16);
        }
        for (int i = 0; i < count; i++) {
            // made is static and only grows, so addresses differ across tests in one JVM: the
            // first unit made ends in 01, the next in 02. Past 255, %02X prints three digits.
            TensUnit unit = new TensUnit(String.format("00:11:22:33:44:%02X", ++made), "0300");
            units.add(unit);
            unit.advertise(false);
            // The same key array is set on every unit by reflection.
            ReflectionHelpers.setField(unit, "key", key);
            // Channel i is stored with the pairing name BLEsmart plus the unit's local name from
            // its ninth character on, together with the unit's address.
            DevicePreferences.saveDevice(app, i, "BLEsmart" + unit.localName().substring(8), unit.address());
        }
        // These flags and the policy version below are written with commit, which is synchronous,
        // so they are stored before AppHost.launch runs.
        app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
                .putBoolean("KEY_SETTING_FIRST_STARTED", true).putBoolean("KEY_USER_POLICY_AGREEMENT", true).commit();
        app.getSharedPreferences("user_policy", Context.MODE_PRIVATE).edit().putString("KEY_USER_POLICY_VERSION", "JP/2,").commit();
        AppHost.bindService();
        controller = AppHost.launch();
        activity = (RootActivity) controller.get();
        // The awaits must come in this order: the turn-off message, then the connect screen once
        // the units go off, then the LED message once they advertise again. Each fails the test if
        // its step does not come within 200 settles.
        await(() -> shows(app.getString(R.string.error_dialog_turn_off_and_try_again)));
        for (TensUnit unit : units) {
            unit.powerOff();
        }
        await(() -> activity.getSupportFragmentManager().findFragmentByTag(ConnectDeviceFragment.TAG) != null);
        for (TensUnit unit : units) {
            unit.advertise(false);
        }
        await(() -> shows(app.getString(R.string.led_flashing_comment)));
        // find returns null if no TextView reads exactly the OK string, and the click then throws.
        find(activity.getWindow().getDecorView(), app.getString(R.string.ok)).performClick();
        // Both the tag lookup and isVisible must hold before the fragment is kept as screen.
        await(() -> screen() != null && screen().isVisible());
        screen = screen();
    }

    private TreatmentFragment screen() {
        // Looked up by tag on each call, so it finds whatever fragment currently holds the tag; it
        // returns null before the screen is added.
        return (TreatmentFragment) activity.getSupportFragmentManager().findFragmentByTag(TreatmentFragment.TAG);
    }

    /** The text shows on the screen or in the dialog on top. */
    private boolean shows(String text) {
        List<String> texts = AppHost.visibleTexts(activity.getWindow().getDecorView());
        // Dialog texts are added only while the latest dialog is still showing, so a dismissed one
        // cannot satisfy the check.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            texts.addAll(AppHost.visibleTexts(dialog.getWindow().getDecorView()));
        }
        // Matches substrings, so a longer message that contains the text counts.
        return texts.stream().anyMatch(shown -> shown.contains(text));
    }

    /** Lets the app and the units work (up to 20 s of the clock) until the condition holds. */
    private static void await(java.util.function.BooleanSupplier condition) {
        // The condition is checked before every settle, so one already true costs no clock. The
        // final check turns a timeout into a failed assertion.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            AppHost.settle(100);
        }
        assertTrue(condition.getAsBoolean());
    }

    private TreatmentChooseView chooser(int ch) {
        // chooseViews is read from the screen by reflection; ch indexes it by channel.
        return ((List<TreatmentChooseView>) ReflectionHelpers.getField(screen, "chooseViews")).get(ch);
    }

    private TreatmentRunningLayout running(int ch) {
        // Holds null for a channel with nothing running, which the quit and run-out tests assert.
        return (TreatmentRunningLayout) screen.runningLayouts.get(ch);
    }

    private static <T> T unitField(TensUnit unit, String name) {
        // The read holds the unit's monitor, so it waits for any synchronized code of TensUnit
        // that is running on another thread.
        synchronized (unit) {
            return ReflectionHelpers.getField(unit, name);
        }
    }

    /** Body part, TENS course, a mode and the first time, then start. */
    private void start(int ch, int bodyPart, int mode) {
        TreatmentChooseView chooser = chooser(ch);
        chooser.findViewById(bodyPart).performClick();
        chooser.settingButton.performClick();
        AppHost.settle(1000);
        ((ListView) chooser.findViewById(R.id.chooseCourseListView)).performItemClick(null, 0, 0);
        AppHost.settle(1000);
        ((ListView) chooser.findViewById(R.id.chooseMode)).performItemClick(null, mode, mode);
        AppHost.settle(1000);
        // setButton confirms the choice before startButton. The work() that follows lets the start
        // reach the unit before callers read its fields.
        chooser.findViewById(R.id.setButton).performClick();
        AppHost.settle(1000);
        chooser.findViewById(R.id.startButton).performClick();
        work();
    }

    @Test
    public void chosenCourseStartsTheUnitAndIsCounted() throws Exception {
        launchWithUnits(1);
        start(0, R.id.lowerBack, 2);
        TensUnit unit = units.get(0);
        // State 1 is a started unit; the intensity test shows 2 after a pause and 0 after a quit.
        assertEquals(1, (int) unitField(unit, "state"));
        assertEquals(30, (int) unitField(unit, "minutes"));
        // The remaining time must read 29:ss, so the display has counted down below 30:00 during
        // work().
        assertTrue(AppHost.visibleTexts(running(0)).stream().anyMatch(left -> left.matches("29:\\d\\d")));
        // the first start sends identifier 0 and keeps 1 for the next; one pad use; one history row
        assertEquals(0, (int) unitField(unit, "verificationId"));
        // A missing key reads as 0 here, so 1 proves the counter was written.
        assertEquals(1, app().getSharedPreferences("verificationIdentifier", 0).getInt("KEY_VERIFICATION_IDENTIFIER", 0));
        assertEquals(1, PadUsage.getPadUsageCount(app()));
        // The third argument follows the treatment's verification identifier across the tests: 0
        // here, 5 and 1 below.
        TreatmentHistoryData row = TreatmentHistoryStore.getInstance().loadTreatments(app(), 0, 0, 1).get(0);
        assertEquals(AppUtils.BodyPart.LowerBack.ordinal(), row.getBodyPartType());
        assertEquals(30, row.getTreatmentTimeMin());
        // the first treatment start is the date the Therapy_start event carries
        String first = AppPreferences.getFirstTherapyStart(app());
        // The stored date is the failure message. The first Therapy_start log line must contain
        // FirstTimestamp= followed by that date.
        assertTrue(first, !first.isEmpty() && firebase("Therapy_start").get(0).contains("FirstTimestamp=" + first));
    }

    @Test
    public void intensityPauseModeAndQuitReachTheUnit() throws Exception {
        // Maximum intensity is turned on and capped at 3 before the launch.
        app().getSharedPreferences("settings", 0).edit()
                .putBoolean("KEY_MAXIMUM_INTENSITY", true).putInt("KEY_MAXIMUM_INTENSITY_VALUE", 3).commit();
        // The identifier counter starts at 5, so this treatment is recorded under 5.
        app().getSharedPreferences("verificationIdentifier", 0).edit().putInt("KEY_VERIFICATION_IDENTIFIER", 5).commit();
        launchWithUnits(1);
        start(0, R.id.lowerBack, 2);
        TensUnit unit = units.get(0);
        for (int i = 0; i < 4; i++) {
            running(0).findViewById(R.id.plusButton).performClick();
            // work() after each tap lets every step reach the unit before the next one.
            work();
        }
        assertEquals(3, (int) unitField(unit, "intensity")); // the fourth step stops at the maximum
        running(0).findViewById(R.id.minusButton).performClick();
        work();
        assertEquals(2, (int) unitField(unit, "intensity"));

        // One button toggles: the first click pauses (state 2), the second restarts (state 1).
        running(0).findViewById(R.id.pauseAndRestartButton).performClick();
        work();
        assertEquals(2, (int) unitField(unit, "state"));
        running(0).findViewById(R.id.pauseAndRestartButton).performClick();
        work();
        assertEquals(1, (int) unitField(unit, "state"));

        running(0).findViewById(R.id.modeSelect).performClick();
        AppHost.settle(1000);
        // The mode list is found by type inside the running layout; find returns the first
        // ListView in depth-first order.
        ListView modes = (ListView) find(running(0), ListView.class);
        modes.performItemClick(null, 0, 0);
        work();
        assertEquals(((ListModeItem) modes.getAdapter().getItem(0)).mode, running(0).getCourseMode());
        // After the mode change the unit's intensity reads 1.
        assertEquals(1, (int) unitField(unit, "intensity"));
        // The unit's course must equal the code BaseFragment.toTreatmentType gives for the new
        // mode.
        assertEquals(BaseFragment.toTreatmentType(running(0).getCourseMode()).code, (int) unitField(unit, "course"));

        // Three minutes of clock run before the quit. The row's run time must equal ranMillis /
        // 1000 with integer division, e.g. 185 400 ms gives 185.
        AppHost.settle(180_000);
        running(0).findViewById(R.id.quitButton).performClick();
        work();
        assertEquals(0, (int) unitField(unit, "state"));
        assertNull(running(0));
        // the unit's log of the quit treatment (identifier 5) gives its row the time it ran
        TreatmentHistoryData row = TreatmentHistoryStore.getInstance().loadTreatments(app(), 0, 5, 1).get(0);
        assertEquals((long) unitField(unit, "ranMillis") / 1000, row.getRunTime());
    }

    @Test
    public void tabsSwitchBetweenTwoUnits() throws Exception {
        launchWithUnits(2);
        // The pager comes from the screen's own view; tab2 moves it to page 1 and tab1 back to
        // page 0.
        ViewPager pager = screen.getView().findViewById(R.id.viewPager);
        start(0, R.id.lowerBack, 2);
        screen.tabLayout.findViewById(R.id.tab2).performClick();
        AppHost.settle(1000);
        assertEquals(1, pager.getCurrentItem());
        start(1, R.id.kneeLeft, 1);
        assertEquals(1, (int) unitField(units.get(1), "state"));
        screen.tabLayout.findViewById(R.id.tab1).performClick();
        AppHost.settle(1000);
        assertEquals(0, pager.getCurrentItem());
        // Unit 0 still reads state 1, so starting channel 1 left channel 0 running.
        assertEquals(1, (int) unitField(units.get(0), "state"));
    }

    /** Unit A ran treatment 0 before; unit B's treatment 1 runs out while A stays idle. */
    @Test
    public void treatmentThatRunsOutEndsInTheFinishedDialog() throws Exception {
        // Channel 0 keeps identifier 0 and the counter is at 1, so channel 1's new treatment takes
        // identifier 1.
        DevicePreferences.saveVerificationIdentifier(app(), 0, 0);
        app().getSharedPreferences("verificationIdentifier", 0).edit().putInt("KEY_VERIFICATION_IDENTIFIER", 1).commit();
        launchWithUnits(2);
        screen.tabLayout.findViewById(R.id.tab2).performClick();
        AppHost.settle(1000);
        start(1, R.id.lowerBack, 2);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
        // Starting one treatment schedules exactly one alarm; once it runs out, the list must be
        // empty again.
        assertEquals(1, alarms.getScheduledAlarms().size());
        // 31 settles of 60 000 ms give 31 minutes, one more than the 30-minute course.
        for (int i = 0; i < 31; i++) {
            AppHost.settle(60_000);
        }
        work();
        assertNull(running(1));
        String[] names = activity.getResources().getStringArray(R.array.entries_channel_name);
        // names[1] is the finished channel and names[0] the standby one, in the order the format
        // string takes them.
        String finished = activity.getString(R.string.treatment_message_finished_other_is_standby_dialog, names[1], names[0]);
        // Each shown dialog with a text containing "treatment finished" counts once; exactly one
        // must exist, so a second finished dialog fails the test.
        int dialogs = 0;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            dialogs += AppHost.visibleTexts(dialog.getWindow().getDecorView()).stream().anyMatch(text -> text.contains("treatment finished")) ? 1 : 0;
        }
        assertEquals(1, dialogs);
        // The latest alert's first visible text must be the whole formatted message.
        assertEquals(finished, AppHost.visibleTexts(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView()).get(0));
        // the unit's log completes the row: end reason completed, the 30 minutes it ran, the last intensity
        TreatmentHistoryData row = TreatmentHistoryStore.getInstance().loadTreatments(app(), 0, 1, 1).get(0);
        assertEquals(DeviceController.EndReason.Completed.code, row.getFinishStatus());
        assertEquals(30 * 60, row.getRunTime());
        assertEquals(1, row.getIntensity());
        assertEquals(0, alarms.getScheduledAlarms().size());
        // Exactly one Therapy event, and it carries SessionTime=30.
        List<String> therapy = firebase("Therapy");
        assertEquals(1, therapy.size());
        assertTrue(therapy.get(0), therapy.get(0).contains("SessionTime=30"));
    }

    @Test
    public void endOfTreatmentAlarmNotifiesOnlyInTheBackgroundWithTheSettingOn() throws Exception {
        launchWithUnits(1);
        start(0, R.id.lowerBack, 2);
        ShadowNotificationManager notifications = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE));
        // The alarm start scheduled is fired by hand three times, under different foreground and
        // setting states.
        PendingIntent alarm = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm().operation;
        int before = notifications.size();
        alarm.send();
        AppHost.settle(0);
        assertEquals(before, notifications.size()); // in the foreground

        // pause and stop send the activity to the background while the controller stays for
        // tearDown to destroy.
        controller.pause().stop();
        // The setting is committed straight to the settings preferences before each send.
        app().getSharedPreferences("settings", 0).edit().putBoolean("KEY_ALARM_ON_THE_END_OF_TREATMENT", false).commit();
        alarm.send();
        AppHost.settle(0);
        assertEquals(before, notifications.size()); // the setting is off
        app().getSharedPreferences("settings", 0).edit().putBoolean("KEY_ALARM_ON_THE_END_OF_TREATMENT", true).commit();
        alarm.send();
        AppHost.settle(0);
        assertEquals(before + 1, notifications.size());
    }

    @Test
    public void runningCourseSavedAsFavouriteStartsAgain() throws Exception {
        launchWithUnits(1);
        start(0, R.id.lowerBack, 1);
        // The course mode is taken before saving, to compare with the restarted treatment.
        AppUtils.CourseMode course = running(0).getCourseMode();
        running(0).findViewById(R.id.favoriteButton).performClick();
        AppHost.settle(1000);
        assertEquals(1, TreatmentRecordStore.getInstance().getTreatmentRecords(app()).size());
        running(0).findViewById(R.id.quitButton).performClick();
        work();
        // After the quit, the positive button of the latest alert is clicked.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // a fresh choice: body part, then the favourite from the course list
        screen.tabLayout.findViewById(R.id.headerClearButton).performClick();
        AppHost.settle(1000);
        TreatmentChooseView chooser = chooser(0);
        chooser.findViewById(R.id.kneeRight).performClick();
        chooser.settingButton.performClick();
        AppHost.settle(1000);
        ListView courses = chooser.findViewById(R.id.chooseCourseListView);
        // The favourite entry is the last item: with N items it sits at N - 1, and its item is the
        // R.string.favorite resource id.
        int favourites = courses.getAdapter().getCount() - 1;
        assertEquals(R.string.favorite, (int) (Integer) courses.getAdapter().getItem(favourites));
        courses.performItemClick(null, favourites, favourites);
        AppHost.settle(1000);
        ((ListView) chooser.findViewById(R.id.chooseFavoriteListView)).performItemClick(null, 0, 0);
        AppHost.settle(1000);
        chooser.findViewById(R.id.startButton).performClick();
        work();
        assertEquals(1, (int) unitField(units.get(0), "state"));
        assertEquals(course, running(0).getCourseMode());
        // The favourite restarts with the same mode and 30 minutes.
        assertEquals(30, (int) unitField(units.get(0), "minutes"));
    }

    /** The unit runs on, but the app holds no body part for it, as after its data was cleared: the launch shows it running. */
    @Test
    public void treatmentRunningWithNoStoredBodyPartShowsAtTheNextLaunch() throws Exception {
        launchWithUnits(1);
        start(0, R.id.lowerBack, 2);
        // Only channel 0's body-part key is removed; the rest of the device preferences stay.
        app().getSharedPreferences("device", 0).edit().remove("KEY_DEVICE_0_TREATMENT_BODY_PART").commit();
        // The activity is destroyed and the process reset while the unit keeps running, then the
        // app launches fresh.
        controller.pause().stop().destroy();
        AppHost.newProcess();
        AppHost.bindService();
        controller = AppHost.launch();
        activity = (RootActivity) controller.get();
        // The wait lasts until channel 0 has a running layout, not just until the screen is
        // visible.
        await(() -> screen() != null && screen().isVisible() && screen().runningLayouts.get(0) != null);
        screen = screen();
        assertTrue(AppHost.visibleTexts(running(0)).stream().anyMatch(left -> left.matches("29:\\d\\d")));
    }

    @Test
    public void connectedUnitIsAskedToBeTurnedOffBeforePairingAgain() throws Exception {
        launchWithUnits(1);
        AppHost.settle(600);
        // performClick returns true only when a click listener ran, so this asserts the footer
        // button is wired.
        assertTrue(activity.findViewById(R.id.footerSettingButton).performClick());
        AppHost.settle(600);
        // This reuses SettingsScreensTest.tap on this activity. The text is then checked by this
        // class's shows, which also reads the dialog.
        SettingsScreensTest.tap(activity, "pair_unit_again");
        assertTrue(shows(app().getString(R.string.dialog_message_turn_off_try_again)));
    }

    /** The analytics events of that name the app logged, with their parameters. */
    private static List<String> firebase(String event) {
        List<String> events = new ArrayList<>();
        // The trailing space after the event name keeps "Therapy" from matching "Therapy_start"
        // lines.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseAnalytics")) {
            if (item.msg.startsWith("logEvent " + event + " ")) {
                events.add(item.msg);
            }
        }
        return events;
    }

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The first view of the class, or with the label. */
    private static View find(View view, Object typeOrLabel) {
        // A Class argument matches by instanceof. Any other argument is cast to String only when a
        // TextView is reached, and must equal its whole text.
        if (typeOrLabel instanceof Class ? ((Class<?>) typeOrLabel).isInstance(view)
                : view instanceof TextView && ((String) typeOrLabel).contentEquals(((TextView) view).getText())) {
            return view;
        }
        // Depth-first: the view itself, then each child in order. A view that is not a ViewGroup
        // ends the loop at once.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), typeOrLabel);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Lets the app, the unit and the service's polling work for a few seconds. */
    private static void work() {
        // Each call runs 10 × 500 ms = 5 s of clock.
        for (int i = 0; i < 10; i++) {
            AppHost.settle(500);
        }
    }
}
