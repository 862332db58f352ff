/*
 * Robolectric tests of the settings tab. Before each test, openTab launches RootActivity with a
 * pad-management link bundle and clicks the settings footer button. Each test then drives
 * preference rows by key through tap and checks what AppPreferences and TerminalPreferences hold
 * and what the screen shows. tap is package-private and is also called by TreatmentScreenTest on
 * its own activity. openTab pauses the Choreographer and the @After method resumes it, so the two
 * stay paired. Every tap and back is followed by a settle, so the next step starts after the
 * screen has reacted.
 */
package jp.co.ixdadex.healthcare.tensohj.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.ListView;
import android.widget.SeekBar;

import androidx.fragment.app.Fragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;

import jp.co.ixdadex.healthcare.host.AppHost;
import jp.co.ixdadex.healthcare.tensohj.R;
import jp.co.ixdadex.healthcare.tensohj.activity.RootActivity;
import jp.co.ixdadex.healthcare.tensohj.settings.AppPreferences;
import jp.co.ixdadex.healthcare.tensohj.settings.TerminalPreferences;

/**
 * The settings tab, reached through the footer of the app as a pad-management link launches it
 * (the launch that sets up the footer buttons).
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {
    /**
     * Set fresh by openSettings before each test; back() and the tests read views and preferences
     * through it.
     */
    private RootActivity app;

    /** Launches the app from the pad reminder link and taps the footer tab. */
    static RootActivity openTab(int footerButton) throws Exception {
        // Permissions are granted on the shadow application before the activity exists, so they
        // are already held when the launch runs.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // frames only as the clock goes on, so the pairing screen's endless animations let the looper idle
        ShadowChoreographer.setPaused(true);
        // bindService comes before launch, the same order TreatmentScreenTest uses for its
        // launches.
        AppHost.bindService();
        Bundle link = new Bundle();
        link.putString("custom_param", "pad_management_from_dialog");
        // launch returns a controller; get() yields the activity, cast to RootActivity for the
        // view lookups and preference reads that follow.
        RootActivity app = (RootActivity) AppHost.launch(link).get();
        AppHost.settle(600);
        // The footer button id is the caller's choice; openSettings passes
        // R.id.footerSettingButton.
        app.findViewById(footerButton).performClick();
        AppHost.settle(600);
        return app;
    }

    /** Taps the row of the shown preference list that holds the key, then waits out the tap guard. */
    static void tap(RootActivity app, String key) {
        // Each shown fragment is checked in turn and non-preference fragments give null. The first
        // fragment holding the key wins, so a key present on two shown lists is tapped only on the
        // first.
        for (Fragment fragment : AppHost.shownFragments(app)) {
            Preference row = fragment instanceof PreferenceFragmentCompat
                    ? ((PreferenceFragmentCompat) fragment).findPreference(key) : null;
            if (row != null) {
                row.performClick();
                AppHost.settle(600);
                return;
            }
        }
        // Reaching here means no shown preference fragment had the key; the message lists the
        // shown fragments to tell which screen was up.
        throw new AssertionError("no row " + key + " on " + AppHost.shownFragments(app));
    }

    /**
     * True only when one visible text equals the string exactly, unlike TreatmentScreenTest.shows,
     * which accepts substrings and also reads the latest dialog.
     */
    static boolean shows(RootActivity app, String text) {
        return AppHost.visibleTexts(app.getWindow().getDecorView()).contains(text);
    }

    /** The summary of a row of the shown preference lists, drawn or scrolled off. */
    static CharSequence summary(RootActivity app, String key) {
        // Returns null when no shown list holds the key, which an assertEquals against a string
        // then reports as a mismatch.
        for (Fragment fragment : AppHost.shownFragments(app)) {
            if (fragment instanceof PreferenceFragmentCompat && ((PreferenceFragmentCompat) fragment).findPreference(key) != null) {
                return ((PreferenceFragmentCompat) fragment).findPreference(key).getSummary();
            }
        }
        return null;
    }

    /** Lets the last tap guard end, as it does between two people's uses of the app. */
    @After
    public void waitOutGuard() {
        AppHost.settle(600);
        // Unpauses the Choreographer that openTab paused, after the final settle, so the pause
        // does not carry into the next test.
        ShadowChoreographer.setPaused(false);
    }

    private void back() {
        // The first shown fragment is taken as the top screen. If it has no view or no header back
        // button, this line throws.
        AppHost.shownFragments(app).get(0).getView().findViewById(R.id.headerBackButton).performClick();
        AppHost.settle(600);
    }

    @Before
    public void openSettings() throws Exception {
        app = openTab(R.id.footerSettingButton);
    }

    @Test
    public void maximumIntensityIsStoredAndSummarised() {
        tap(app, "max_intensity");
        // After set_max_intensity the seek bar must be enabled before it can be moved.
        tap(app, "set_max_intensity");
        SeekBar seekBar = app.findViewById(R.id.seekbar);
        assertTrue(seekBar.isEnabled());
        // Position 4 is stored as value 5: the stored maximum is one above the seek bar progress,
        // as the assertions below check.
        seekBar.setProgress(4);
        // The stored value is checked only after the listener's onStopTrackingTouch runs; it is
        // called directly because no touch gesture happens.
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        assertTrue(AppPreferences.isMaximumIntensityEnabled(app));
        assertEquals(5, AppPreferences.getMaximumIntensityValue(app));

        back();
        // Back on the settings list, a row must show the R.string.on text for the enabled maximum.
        assertTrue(shows(app, app.getString(R.string.on)));
    }

    @Test
    public void alarmSwitchIsStoredAndSoundGoesToTheChannelSettings() {
        tap(app, "alarm");
        tap(app, "notification");
        // The first tap on notification leaves the alarm setting false and the second makes it
        // true, so each tap flips it.
        assertFalse(AppPreferences.isAlarmOnTreatmentEnd(app));
        tap(app, "notification");
        assertTrue(AppPreferences.isAlarmOnTreatmentEnd(app));

        // from Android O the sound is the notification channel's: the row opens its system settings
        tap(app, "channelSetting");
        // getNextStartedActivity gives the intent the row started, or null if none, in which case
        // getAction throws.
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, opened.getAction());
        // The channel id is compared as a literal, so renaming the app's notification channel
        // breaks this check.
        assertEquals("ixdadexNotificationChannelId", opened.getStringExtra(Settings.EXTRA_CHANNEL_ID));
    }

    @Test
    public void guidanceAndTerminalModeAreStored() {
        tap(app, "guidance");
        // One tap on guidance turns popup guidance off, so it starts on.
        assertFalse(AppPreferences.isPopupGuidanceEnabled(app));

        tap(app, "terminal");
        ListView modes = app.findViewById(R.id.listView);
        // The third child view is clicked with position and id 2; that item must be
        // terminal_mode_mode2, so the list order has to keep it at index 2.
        modes.performItemClick(modes.getChildAt(2), 2, 2);
        assertEquals(app.getString(R.string.terminal_mode_mode2), TerminalPreferences.getMode(app));
        back();
        // The pair-again row's text is the sign that the settings list is showing again after
        // back.
        assertTrue(shows(app, app.getString(R.string.pref_pair_unit_again)));
        // The terminal row's summary becomes the chosen mode's text.
        assertEquals(app.getString(R.string.terminal_mode_mode2), summary(app, "terminal"));
    }

    @Test
    public void pairAgainAsksThenOpensPairingInResetMode() {
        tap(app, "pair_unit_again");
        // The latest AlertDialog is taken to be the pair-again question, and its positive button
        // confirms it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.settle(600);
        List<Fragment> shown = AppHost.shownFragments(app);
        assertEquals(ConnectDeviceFragment.class, shown.get(0).getClass());
        // The pairing screen is compared by the ordinal of ResetRegistration stored as mode_type,
        // so reordering ModeType changes the int this checks.
        assertEquals(ConnectDeviceFragment.ModeType.ResetRegistration.ordinal(),
                shown.get(0).getArguments().getInt("mode_type"));
    }
}
