/*
 * Stands in for the Android system that hosts the app under Robolectric: it launches the manifest's
 * launcher activity, creates BleManagerService and hands its binder to the app's bindService (Robolectric
 * binds nothing by itself), lets the main looper and background tasks run, and reads back the screen
 * that shows: its fragment, its visible texts and a PNG of it.
 */
package jp.co.ixdadex.healthcare.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.util.LruCache;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import jp.co.ixdadex.healthcare.communicationlibrary.ble.BleManager;
import jp.co.ixdadex.healthcare.communicationlibrary.ble.GattCommunicator;
import jp.co.ixdadex.healthcare.communicationlibrary.ohq.OhqBleDevice;
import jp.co.ixdadex.healthcare.communicationlibrary.ohq.OhqBleManager;
import jp.co.ixdadex.healthcare.oc.device.accesslib.BleDeviceManager;
import jp.co.ixdadex.healthcare.oc.device.accesslib.ConnectorRegistry;
import jp.co.ixdadex.healthcare.tensohj.analytics.TreatmentHistoryStore;
import jp.co.ixdadex.healthcare.tensohj.analytics.TreatmentRecordStore;
import jp.co.ixdadex.healthcare.tensohj.dialog.DialogUtils;

import jp.co.ixdadex.healthcare.tensohj.service.BleManagerService;

public final class AppHost {
    private AppHost() {
    }

    /**
     * Forgets what the app keeps per process (the device stack bound to its first context, its per-address
     * communicators and devices, its connectors, the open dialogs, the stores' cached Realm), as a new process
     * would: each test starts on its own.
     */
    public static void newProcess() {
        ReflectionHelpers.setStaticField(BleDeviceManager.class, "instance", null);
        ReflectionHelpers.setStaticField(OhqBleManager.class, "instance", null);
        ReflectionHelpers.setStaticField(BleManager.class, "instance", null);
        ((Map<?, ?>) ReflectionHelpers.getStaticField(GattCommunicator.class, "communicators")).clear();
        Object deviceCache = ReflectionHelpers.getStaticField(OhqBleDevice.class, "deviceCache");
        ((Map<?, ?>) ReflectionHelpers.getField(deviceCache, "weakValues")).clear();
        ((LruCache<?, ?>) ReflectionHelpers.getField(deviceCache, "strongCache")).evictAll();
        ((Map<?, ?>) ReflectionHelpers.getField(ConnectorRegistry.getInstance(), "connectors")).clear();
        ReflectionHelpers.setStaticField(DialogUtils.class, "activeDialogs", new ArrayList<>());
        ReflectionHelpers.setStaticField(TreatmentHistoryStore.class, "instance", null);
        ReflectionHelpers.setStaticField(TreatmentRecordStore.class, "instance", null);
    }

    /** Creates the service the app starts and binds, and answers its bindService with the service's binder. */
    public static BleManagerService bindService() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BleManagerService.class);
        ServiceController<BleManagerService> controller = Robolectric.buildService(BleManagerService.class, intent).create();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), BleManagerService.class),
                controller.get().onBind(intent));
        return controller.get();
    }

    /** Launches the manifest's MAIN/LAUNCHER activity, as the home screen does. */
    public static ActivityController<Activity> launch() throws ClassNotFoundException {
        return launch(new Bundle());
    }

    /** Launches it with these intent extras, as a link into the app does (CustomUrlActivity). */
    @SuppressWarnings("unchecked")
    public static ActivityController<Activity> launch(Bundle extras) throws ClassNotFoundException {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName()).putExtras(extras);
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
        String name = found.get(0).activityInfo.name;
        main.setClassName(RuntimeEnvironment.getApplication(), name);
        ActivityController<Activity> controller = Robolectric.buildActivity((Class<Activity>) Class.forName(name), main);
        controller.setup();
        settle(0);
        return controller;
    }

    /** Lets background tasks finish and the main looper run, then lets the clock go on by millis. */
    public static void settle(long millis) {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        if (millis > 0) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The fragments that show in the activity, innermost last. */
    public static List<Fragment> shownFragments(FragmentActivity activity) {
        List<Fragment> shown = new ArrayList<>();
        collect(activity.getSupportFragmentManager().getFragments(), shown);
        return shown;
    }

    private static void collect(List<Fragment> fragments, List<Fragment> shown) {
        for (Fragment fragment : fragments) {
            if (fragment.isVisible()) {
                shown.add(fragment);
                collect(fragment.getChildFragmentManager().getFragments(), shown);
            }
        }
    }

    /** The texts a person sees, in layout order. */
    public static List<String> visibleTexts(View view) {
        List<String> texts = new ArrayList<>();
        collectTexts(view, texts);
        return texts;
    }

    private static void collectTexts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** Draws the window as a 1080 x 1920 screen into a PNG file. */
    public static void screenshot(Activity activity, File file) throws IOException {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
