/*
 * Opens Settings > Backup in RootActivity and drives backup, restore and sign-in against a
 * DriveServer whose file list the tests read directly. Taps go through confirm() or click(), which
 * settle for a second first so the tap guard from the previous tap has ended. Each sign-in screen
 * the app starts is answered by signIn(), whose returned request code shows which step asked for
 * it, and result or error dialogs are read by awaitDialogMessage(). setUp revokes Google access
 * and points tensohj.drive.base at the server; tearDown restores the property after a final
 * settle.
 */
package jp.co.ixdadex.healthcare.tensohj.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Status;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import jp.co.ixdadex.healthcare.host.AppHost;
import jp.co.ixdadex.healthcare.host.DriveServer;
import jp.co.ixdadex.healthcare.tensohj.R;
import jp.co.ixdadex.healthcare.tensohj.dialog.AppUtils;
import jp.co.ixdadex.healthcare.tensohj.dialog.DialogUtils;
import jp.co.ixdadex.healthcare.tensohj.settings.AppPreferences;
import jp.co.ixdadex.healthcare.tensohj.settings.DeviceController.TreatmentType;
import jp.co.ixdadex.healthcare.tensohj.settings.TerminalPreferences;

/**
 * Settings > Backup through RootActivity: each test opens the screen as a user does (footer Settings tab,
 * then the Backup row) and answers the sign-in screens the app starts (request codes 1-3) as the sign-in
 * UI would; the drive is the DriveServer stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class DriveBackupTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final DriveServer drive = new DriveServer();
    /**
     * Read before setUp overwrites the property, so tearDown can put it back.
     */
    private final String driveBase = System.getProperty("tensohj.drive.base");
    private Activity activity;

    @Before
    public void openBackupScreen() throws Exception {
        drive.start();
        System.setProperty("tensohj.drive.base", drive.baseUrl());
        // Revokes access so each test starts signed out, and the first sign-in screen the tests
        // answer carries request code 1.
        GoogleSignIn.getClient(app, GoogleSignInOptions.DEFAULT_SIGN_IN).revokeAccess();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION);
        AppHost.bindService();
        // opened by the pad-expiry link, the launch that shows the footer tabs without a unit
        Bundle link = new Bundle();
        link.putString("custom_param", "pad_management_from_dialog");
        activity = AppHost.launch(link).get();
        AppHost.settle(0);
        // The Settings tab must be tapped and settled before the Backup row exists to be found.
        activity.findViewById(R.id.footerSettingButton).performClick();
        AppHost.settle(0);
        // Opening the Backup row starts the first sign-in screen, which each test answers first.
        click(app.getString(R.string.settings_title_backup));
    }

    @After
    public void tearDown() {
        // the tap guard opened by the last tap ends
        AppHost.settle(1000);
        drive.stop();
        System.setProperty("tensohj.drive.base", driveBase);
    }

    @Test
    public void backupThenRestoreBringsHistoryAndSettingsBack() throws Exception {
        // Request code 1 is the sign-in started when the screen opens.
        assertEquals(1, signIn(Activity.RESULT_OK));
        PainHistoryStore.getInstance().savePainData(app, new byte[]{4, 2});
        TreatmentHistoryStore.getInstance().saveTreatment(app, 7, AppUtils.BodyPart.LowerBack, 1, 15);
        TreatmentRecordStore.getInstance().saveRecord(app, TreatmentType.Knead, 10);
        AppPreferences.setMaximumIntensityEnabled(app, true);
        AppPreferences.setMaximumIntensityValue(app, 12);
        TerminalPreferences.setMode(app, app.getString(R.string.terminal_mode_mode1));
        verification().edit().putInt("KEY_VERIFICATION_IDENTIFIER", 7).commit();
        // The other area's file is added with its id kept, to check below that it stays after two
        // backups.
        String china = drive.addFile("TENS_backup_CN.zip", "application/zip", new byte[]{1}, 1000);

        // the date lookup found nothing and gave the account up, so backup signs in again; a second backup
        // replaces the first, the other area's file stays
        confirm(R.id.backupButton);
        // Request code 2 is the sign-in that backup starts.
        assertEquals(2, signIn(Activity.RESULT_OK));
        assertEquals("Backup done.", awaitDialogMessage());
        confirm(R.id.backupButton);
        assertEquals("Backup done.", awaitDialogMessage());
        // Two files: the other area's at index 0 and a single TENS_backup.zip, so the second
        // backup replaced the first instead of adding one.
        assertEquals(2, drive.files.size());
        assertEquals(china, drive.files.get(0).id);
        assertEquals("TENS_backup.zip", drive.files.get(1).name);
        // Only the Last backup: 20 prefix is checked, because the stamp comes from the real clock.
        assertTrue(((TextView) activity.findViewById(R.id.whenData)).getText().toString().startsWith("Last backup: 20"));

        // Deleting the three store files and resetting every setting makes each restored value
        // show in the checks below.
        for (String name : new String[]{"PainHistory", "TreatmentHistory", "Favorite"}) {
            assertTrue(new File(app.getFilesDir(), name).delete());
        }
        AppPreferences.setMaximumIntensityEnabled(app, false);
        AppPreferences.setMaximumIntensityValue(app, 3);
        TerminalPreferences.setMode(app, null);
        verification().edit().clear().commit();
        // Confirms the pain data is really gone before restoring.
        assertEquals(0, PainHistoryStore.getInstance().countPainData(app));

        confirm(R.id.restorationButton);
        assertEquals(app.getString(R.string.backup_restoration_success), awaitDialogMessage());
        assertEquals(1, PainHistoryStore.getInstance().countPainData(app));
        // The first loaded treatment carries verification id 7 again, as saved before the backup.
        assertEquals(7, TreatmentHistoryStore.getInstance().loadTreatments(app, -1L, -1, -1).get(0).getVerificationIdentifier());
        assertTrue(TreatmentRecordStore.getInstance().hasRecord(app, TreatmentType.Knead, 10));
        assertTrue(AppPreferences.isMaximumIntensityEnabled(app));
        assertEquals(12, AppPreferences.getMaximumIntensityValue(app));
        assertEquals(app.getString(R.string.terminal_mode_mode1), TerminalPreferences.getMode(app));
        assertEquals(7, verification().getInt("KEY_VERIFICATION_IDENTIFIER", 0));
    }

    @Test
    public void restoreWithoutBackupOfThisAreaShowsItsError() throws Exception {
        assertEquals(1, signIn(Activity.RESULT_OK));
        confirm(R.id.restorationButton);
        // Request code 3 is the sign-in that restore starts.
        assertEquals(3, signIn(Activity.RESULT_OK));
        assertEquals("No backup found.", awaitDialogMessage());
        // Besides the text, the dialog must be registered as BAK26 in the BackupAndRestore group.
        assertTrue(DialogUtils.containsDialog(0, "BAK26", DialogUtils.DialogType.BackupAndRestore));

        // only the other area's backup: told apart from none at all
        drive.addFile("TENS_backup_CN.zip", "application/zip", new byte[]{1}, 1000);
        confirm(R.id.restorationButton);
        assertEquals(3, signIn(Activity.RESULT_OK));
        // With only the other area's file on the drive, the message differs from the no-backup
        // case above and the dialog is BAK31.
        assertEquals(app.getString(R.string.backup_error_m17), awaitDialogMessage());
        assertTrue(DialogUtils.containsDialog(0, "BAK31", DialogUtils.DialogType.BackupAndRestore));
    }

    @Test
    public void failedSignInShowsItsErrorAndCancelledOneNothing() throws Exception {
        Dialog before = ShadowDialog.getLatestDialog();
        // The latest dialog is the same object before and after, so this cancelled sign-in opens
        // no dialog.
        assertEquals(1, signIn(Activity.RESULT_CANCELED, 12501));
        assertTrue(before == ShadowDialog.getLatestDialog());

        confirm(R.id.backupButton);
        // Status 7 instead leads to the sign-in error dialog, and nothing is uploaded to the
        // drive.
        assertEquals(2, signIn(Activity.RESULT_CANCELED, 7));
        assertEquals("Could not sign in.", awaitDialogMessage());
        assertTrue(DialogUtils.containsDialog(0, "BAK10", DialogUtils.DialogType.BackupAndRestore));
        assertTrue(drive.files.isEmpty());
    }

    private android.content.SharedPreferences verification() {
        return app.getSharedPreferences("verificationIdentifier", Context.MODE_PRIVATE);
    }

    /** Waits for the sign-in screen the app starts and answers it; returns its request code. */
    private int signIn(int resultCode, int... status) {
        ShadowActivity shadow = shadowOf(activity);
        await(() -> shadow.peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
        // On success the started intent itself is passed back as the result data; on failure a new
        // intent carries a Status built from the first status argument, so a failing call must
        // pass one.
        Intent result = resultCode == Activity.RESULT_OK ? started.intent
                : new Intent().putExtra("googleSignInStatus", new Status(status[0]));
        shadow.receiveResult(started.intent, resultCode, result);
        AppHost.settle(0);
        return started.requestCode;
    }

    /** Taps the button and OK on the confirmation it shows. */
    private void confirm(int button) {
        // Waits a second first so the guard from the previous tap has ended and this tap is not
        // ignored.
        AppHost.settle(1000);
        activity.findViewById(button).performClick();
        AppHost.settle(0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.settle(0);
    }

    /** Waits for a dialog with only an OK button (a result or an error), reads its message and closes it. */
    private String awaitDialogMessage() {
        await(() -> message(ShadowDialog.getLatestDialog()) != null);
        String message = message(ShadowDialog.getLatestDialog());
        ShadowDialog.getLatestDialog().dismiss();
        return message;
    }

    private static String message(Dialog dialog) {
        // A hidden or missing dialog gives null, and so does one with a visible negative button,
        // since that is a confirmation rather than a result.
        if (dialog == null || !dialog.isShowing() || ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility() == View.VISIBLE) {
            return null;
        }
        TextView message = dialog.findViewById(android.R.id.message);
        // The message is read only when its view is visible, so a dialog showing no message also
        // counts as not ready.
        return message != null && message.getVisibility() == View.VISIBLE ? message.getText().toString() : null;
    }

    private void await(BooleanSupplier condition) {
        // At most 40 settles; the condition is checked again after the loop so a timeout fails
        // with timed out.
        for (int i = 0; i < 40 && !condition.getAsBoolean(); i++) {
            AppHost.settle(0);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** Taps the shown row or button that carries the text, as a finger does. */
    private void click(String text) {
        AppHost.settle(1000);
        View view = find(activity.getWindow().getDecorView(), text);
        // Climbs from the matching text to the nearest clickable ancestor, as a tap on a label
        // reaches its row.
        while (!view.isClickable()) {
            view = (View) view.getParent();
        }
        view.performClick();
        AppHost.settle(0);
    }

    private static View find(View view, String text) {
        // Depth-first, first match in child order; only shown TextViews count, so hidden views
        // with the same text are skipped.
        if (view.isShown() && view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
