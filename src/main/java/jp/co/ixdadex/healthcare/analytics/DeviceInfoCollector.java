/*
 * Gathers a snapshot of device, app, user and runtime state into nested RequestParams groups and
 * merges them into a RequestParams the caller supplies. Build fields always go under "android".
 * The "app", "user" and "device" groups are built only when a Context is given; they read the
 * package manager, the application UUID from UploadManager, the power service, the sticky battery
 * broadcast, the boot clock and the default time zone. Nothing is kept between calls: each call
 * starts from fresh objects and touches the caller's map only at the very end.
 */
package jp.co.ixdadex.healthcare.analytics;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemClock;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import jp.co.ixdadex.healthcare.upload.RequestParams;
import jp.co.ixdadex.healthcare.upload.UploadManager;

/**
 * 端末情報収集クラス
 */
public final class DeviceInfoCollector {

    /**
     * 端末情報の収集
     */
    public static void collectDeviceInfo(Context appliationContext, RequestParams analyticsRequestParams) {

        // Everything is built in this separate object and merged last, so the caller's params stay
        // untouched until every group is complete; an exception thrown outside the try block below
        // leaves them unchanged.
        RequestParams analyticsData  = new RequestParams();
        RequestParams analyticsData_android_info = new RequestParams();
        analyticsData_android_info.putString(Build.BRAND,        "brand");
        analyticsData_android_info.putString(Build.DEVICE,       "device");
        analyticsData_android_info.putString(Build.HARDWARE,     "hardware");
        analyticsData_android_info.putString(Build.MANUFACTURER, "manufacture");
        analyticsData_android_info.putString(Build.MODEL,        "model");
        analyticsData_android_info.putString(Build.PRODUCT,      "product");
        analyticsData_android_info.putString(Build.VERSION.INCREMENTAL,"incremental");
        analyticsData_android_info.putString(Build.VERSION.RELEASE,"release");
        // SDK_INT is stored as a number, unlike the other Build fields, which are stored as
        // strings.
        analyticsData_android_info.putLong(Build.VERSION.SDK_INT, "sdk_int");

        analyticsData.putParams(analyticsData_android_info, "android");
        // With a null Context the result holds only the "android" group.
        if (appliationContext!= null) {
            RequestParams analyticsData_app_info = new RequestParams();
            try {
                PackageManager packageManager = appliationContext.getPackageManager();
                ApplicationInfo applicationInfo   = appliationContext.getApplicationInfo();
                String          applicationPackge = applicationInfo.packageName;
                // Flags 0 request no optional package details; only versionName is read from the
                // result.
                PackageInfo packageInfo = packageManager.getPackageInfo(applicationPackge, 0);

                analyticsData_app_info.putString(applicationInfo.loadLabel(packageManager).toString(),"name");
                analyticsData_app_info.putString(packageInfo.versionName, "version");
                analyticsData_app_info.putString(applicationPackge, "id");
                Runtime runtime    = Runtime.getRuntime();
                // Example: a heap total of 8,388,608 bytes is stored as 8192; the cast drops any
                // fractional kilobyte.
                double totalMemory = runtime.totalMemory();
                analyticsData_app_info.putLong((long) (totalMemory / 1024.0), "totalMemKB");
                // This is the percentage of the currently allocated heap that is in use, not of
                // the maximum heap. With 8,388,608 total and 2,097,152 free, (6,291,456 /
                // 8,388,608) × 100 = 75.
                double totalUsedRate = ((double) (runtime.totalMemory() - runtime.freeMemory()) / runtime.totalMemory()) * 100.0;
                analyticsData_app_info.putLong((long) totalUsedRate, "usedMem");
            } catch (Exception e) {
                e.printStackTrace();
            }
            analyticsData.putParams(analyticsData_app_info, "app");
            RequestParams analyticsData_user_info = new RequestParams();
            String uuid = UploadManager.getApplicationUuid(appliationContext);
            analyticsData_user_info.putString(uuid,"uuid");

            analyticsData.putParams(analyticsData_user_info, "user");
            RequestParams analyticsData_device_info = new RequestParams();
            PowerManager powerManage = (PowerManager) appliationContext.getSystemService(Context.POWER_SERVICE);
            if (powerManage != null) {
                boolean isScreenOn;
                // isInteractive exists from API 20 onward; older releases fall back to isScreenOn.
                if (Build.VERSION.SDK_INT >= 20) {
                    isScreenOn = powerManage.isInteractive();
                } else {
                    isScreenOn = powerManage.isScreenOn();
                }
                String displayState;
                if (isScreenOn) {
                    displayState = "on";
                } else {
                    displayState = "off";
                }
                analyticsData_device_info.putString(displayState, "screenState");
            }
            // Passing a null receiver registers nothing and returns the last sticky battery
            // broadcast. If there is none the result is null, and no battery keys are written.
            Intent intent = appliationContext.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            if (intent != null) {
                int scale        = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                int level        = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                // The level becomes a percentage of scale, truncated by the cast: level 45 of
                // scale 100 gives 45, and level 87 of scale 200 gives 43 (43.5 truncated).
                float baterryFloat   = (level / (float) scale) * 100.0f;
                analyticsData_device_info.putLong((long) baterryFloat,"batteryLevel");

                String chargeState;
                // Four platform statuses collapse into three labels. Any other value, including
                // the -1 default when the extra is absent, writes no chargeState key.
                switch (intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1)) {
                    case BatteryManager.BATTERY_STATUS_CHARGING:
                        chargeState = "charging";
                        analyticsData_device_info.putString(chargeState,"chargeState");
                        break;
                    case BatteryManager.BATTERY_STATUS_UNKNOWN:
                    case BatteryManager.BATTERY_STATUS_DISCHARGING:
                    case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
                        chargeState = "unplugged";
                        analyticsData_device_info.putString(chargeState,"chargeState");
                        break;
                    case BatteryManager.BATTERY_STATUS_FULL:
                        chargeState = "full";
                        analyticsData_device_info.putString(chargeState,"chargeState");
                        break;
                    default:
                        break;
                }
            }
            // SystemClock.elapsedRealtime is ・・ "elapsed" between the last boot
            long elapsedRealtimeMsec    = SystemClock.elapsedRealtime();

            // Milliseconds since boot, including time spent in deep sleep.
            analyticsData_device_info.putLong(elapsedRealtimeMsec, "bootMs");

            Calendar gmtCalendar = Calendar.getInstance();
            gmtCalendar.setTimeInMillis(System.currentTimeMillis());
            // timeUTC and timeLocal describe the same instant because both come from this one
            // Calendar.
            analyticsData_device_info.putDate(gmtCalendar, "timeUTC");

            TimeZone timezone   = TimeZone.getDefault();
            String   timezoneID = timezone.getID();
            analyticsData_device_info.putString(timezoneID, "timezone");
            // SimpleDateFormat formats in the default time zone, so timeLocal is the device's
            // wall-clock time to the millisecond; Locale.US keeps the digits ASCII.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);

            String timeLocal = simpleDateFormat.format(gmtCalendar.getTime());
            analyticsData_device_info.putString(timeLocal,"timeLocal");


            analyticsData.putParams(analyticsData_device_info, "device");
        }
        // Map.putAll replaces any entries the caller already had under "android", "app", "user" or
        // "device". With a null target the collected data is discarded.
        if (analyticsRequestParams != null) {
            analyticsRequestParams.params.putAll(analyticsData.params);
        }
    }
}
