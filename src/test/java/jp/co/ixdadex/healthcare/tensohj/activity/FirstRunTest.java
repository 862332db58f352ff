/*
 * Launches the app through AppHost with a VersionServer answering the version check and checks
 * which fragments show, or which dialog stops the flow, at each step of a launch. Each test calls
 * serve() first: it starts the server, points tensohj.config.base at it, optionally grants
 * location and binds the service, and a null document stops the server at once so nothing answers
 * the check. shown() turns the shown fragments into class names for comparison, and
 * answerLocationPrompt() walks the advance notice, the permission request and its result callback
 * in the order a launch delivers them.
 */
package jp.co.ixdadex.healthcare.tensohj.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import jp.co.ixdadex.healthcare.host.AppHost;
import jp.co.ixdadex.healthcare.host.VersionServer;
import jp.co.ixdadex.healthcare.tensohj.R;
import jp.co.ixdadex.healthcare.tensohj.analytics.HttpFetcher;
import jp.co.ixdadex.healthcare.tensohj.settings.DevicePreferences;

/** The first-run flow from the launcher: version check, location permission, tutorial, policy, pairing. */
@RunWith(RobolectricTestRunner.class)
public class FirstRunTest {
    /**
     * Left null when serve() has already stopped the server, so stopServer skips it.
     */
    private VersionServer versions;

    /**
     * Serves the version document (null: the server is gone, unreachable). HttpFetcher reads its
     * base once per Robolectric sandbox, which all tests share, so each test sets the field.
     */
    private void serve(String json, boolean locationGranted) throws Exception {
        Path document = Files.createTempFile("app-version", ".json");
        // String.valueOf writes the text null for a null document; the server is stopped below
        // before the app can ask for it.
        Files.writeString(document, String.valueOf(json));
        document.toFile().deleteOnExit();
        versions = new VersionServer(document);
        versions.start();
        // Each server gets its own URL, so the property is updated before bindService and every
        // launch.
        System.setProperty("tensohj.config.base", versions.baseUrl());
        // The URL was published first, so the app still has a base to call, but nothing answers
        // there.
        if (json == null) {
            versions.stop();
            versions = null;
        }
        if (locationGranted) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION);
        }
        AppHost.bindService();
        // a device with animations off (the app then plays its looping pairing animations once)
        ValueAnimator.setDurationScale(0f);
    }

    @After
    public void stopServer() {
        if (versions != null) {
            versions.stop();
        }
    }

    private static List<String> shown(Activity activity) {
        List<String> names = new ArrayList<>();
        for (Fragment fragment : AppHost.shownFragments((FragmentActivity) activity)) {
            names.add(fragment.getClass().getSimpleName());
        }
        return names;
    }

    @Test
    public void firstRunGoesFromTutorialThroughPolicyToPairingAndThenToSearch() throws Exception {
        serve("{\"android\":[{\"version\":[{\"code\":\"1\",\"min\":\"23\"}]}]}", true);
        ActivityController<Activity> first = AppHost.launch();
        // Location is granted and the served code is 1, lower than the 2 that forces an update in
        // the next test, so the tutorial is the first screen.
        assertEquals(List.of("TutorialFragment"), shown(first.get()));

        first.get().findViewById(R.id.tutorialClose).performClick();
        // The fragment swap runs after the click returns, so the shown list is only read after
        // settling.
        AppHost.settle(0);
        assertEquals(List.of("UserPolicyFragment"), shown(first.get()));

        first.get().findViewById(R.id.btn_agreement).performClick();
        AppHost.settle(0);
        assertEquals(List.of("ConnectDeviceFragment"), shown(first.get()));

        // a unit registered, as the service saves it; the next launch goes to the search splash
        DevicePreferences.saveDevice(first.get(), 0, "BLESmart_00000001", "00:11:22:33:44:01");
        // The first activity is torn down before the second launch, so only the new one reads the
        // saved unit.
        first.pause().stop().destroy();
        assertEquals(List.of("DeviceSearchFragment"), shown(AppHost.launch().get()));
    }

    @Test
    public void newerRequiredVersionShowsForceUpdateAndStopsThere() throws Exception {
        // Code 2 here, against 1 in the first-run test, makes the launch show the force-update
        // dialog.
        serve("{\"android\":[{\"version\":[{\"code\":\"2\",\"min\":\"23\"}]}]}", true);
        Activity activity = AppHost.launch().get();
        // The dialog appears only after the version check has answered, so this waits longer than
        // settle(0).
        AppHost.settle(2000);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.force_version_up_dialog_title), shadowOf(dialog).getTitle().toString());
        assertTrue(dialog.isShowing());
        // No service was started and no fragment is shown: the flow stops at the dialog.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        assertEquals(List.of(), shown(activity));
    }

    @Test
    public void refusedLocationPermissionStopsBeforeTheInitialScreen() throws Exception {
        // No server and no location permission, so the launch asks for location before anything
        // else.
        serve(null, false);
        ActivityController<Activity> controller = answerLocationPrompt(PackageManager.PERMISSION_DENIED);
        assertEquals(List.of(), shown(controller.get()));
        assertEquals(controller.get().getString(R.string.permission_warning_location),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void locationGrantedAtALaunchWithARegisteredUnitLeadsToTheSearchSplash() throws Exception {
        serve(null, false);
        // Policy agreed with a stored policy version and a unit saved, so once location is granted
        // the app skips the tutorial and policy screens.
        RuntimeEnvironment.getApplication().getSharedPreferences("settings", 0).edit()
                .putBoolean("KEY_USER_POLICY_AGREEMENT", true).commit();
        RuntimeEnvironment.getApplication().getSharedPreferences("user_policy", 0).edit()
                .putString("KEY_USER_POLICY_VERSION", "JP/2,").commit();
        DevicePreferences.saveDevice(RuntimeEnvironment.getApplication(), 0, "BLESmart_00000001", "00:11:22:33:44:01");
        ActivityController<Activity> controller = answerLocationPrompt(PackageManager.PERMISSION_GRANTED);
        assertEquals(List.of("DeviceSearchFragment"), shown(controller.get()));
    }

    /** Launches without location permission; the system's prompt covers the activity while the user answers it. */
    private static ActivityController<Activity> answerLocationPrompt(int answer) throws Exception {
        ActivityController<Activity> controller = AppHost.launch();
        // The app's own notice comes before the system request; tapping its positive button
        // triggers that request.
        AlertDialog inAdvance = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(controller.get().getString(R.string.permission_warning_in_advance_location),
                shadowOf(inAdvance).getMessage().toString());
        inAdvance.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.settle(0);
        // Reads the permissions the activity requested, so the grant and the result carry the same
        // list.
        String[] asked = shadowOf(controller.get()).getLastRequestedPermission().requestedPermissions;
        // Paused before the answer and resumed after it, as when the system prompt covers the
        // activity.
        controller.pause();
        if (answer == PackageManager.PERMISSION_GRANTED) {
            // For a grant the permissions are granted in the shadow first, so checks made from the
            // result callback see them.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
        }
        // Request code 1, and one answer per requested permission; the array holds two entries for
        // the two location permissions.
        controller.get().onRequestPermissionsResult(1, asked, new int[] {answer, answer});
        controller.resume();
        AppHost.settle(2000);
        return controller;
    }

    @Test
    public void padManagementLinkOpensPadManagementWithFooter() throws Exception {
        serve(null, true);
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("tensohj://open?custom_param=pad_management_from_dialog"));
        // Resolving through the package manager confirms that the manifest routes this tensohj
        // link to CustomUrlActivity.
        String name = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(link, 0).activityInfo.name;
        assertEquals(CustomUrlActivity.class.getName(), name);
        link.setClassName(RuntimeEnvironment.getApplication(), name);
        Activity relay = Robolectric.buildActivity(CustomUrlActivity.class, link).setup().get();
        // CustomUrlActivity only relays: the next activity it starts must be RootActivity, and
        // that intent is launched next.
        Intent boot = shadowOf(relay).getNextStartedActivity();
        assertEquals(RootActivity.class.getName(), boot.getComponent().getClassName());

        RootActivity root = Robolectric.buildActivity(RootActivity.class, boot).setup().get();
        AppHost.settle(0);
        assertEquals("PadManagementFragment", shown(root).get(0));
        // The footer tabs must be visible when the pad-management screen is opened from the link.
        assertEquals(View.VISIBLE, root.footerLayout.getVisibility());
    }
}
