package jp.co.ixdadex.healthcare.tensohj.dialog;

import android.animation.ValueAnimator;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import java.lang.reflect.Method;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import jp.co.ixdadex.healthcare.tensohj.R;
import jp.co.ixdadex.healthcare.tensohj.activity.RootActivity;
import jp.co.ixdadex.healthcare.tensohj.activity.receiver.AlarmReceiver;
import jp.co.ixdadex.healthcare.tensohj.settings.DeviceController.TreatmentType;
import jp.co.ixdadex.healthcare.tensohj.fragment.BaseFragment;

/**
 * Application Useful Functions.
 */
public final class AppUtils {

    /**
     * Operation Mode.
     */
    public static final class Mode {
        /**
         * Values start at 1, so they cannot be used directly as ordinals or array indexes.
         */
        public static final int MODE_1 = 1;
        public static final int MODE_2 = 2;
        public static final int MODE_3 = 3;

        private static final int[] modeValues = {MODE_1, MODE_2, MODE_3};

        protected Mode() {
            //nop
        }
    }

    /**
     * Operation Step.
     */
    public static final class Step {
        public static final int STEP_1 = 1;
        public static final int STEP_2 = 2;
        public static final int STEP_3 = 3;

        private static final int[] stepValues = {STEP_1, STEP_2, STEP_3};

        protected Step() {
            //nop
        }
    }

    /**
     * Operation Phase.
     */
    public static final class Phase {
        /**
         * Phase has four values, unlike Mode and Step, which have three.
         */
        public static final int PHASE_1 = 1;
        public static final int PHASE_2 = 2;
        public static final int PHASE_3 = 3;
        public static final int PHASE_4 = 4;

        private static final int[] phaseValues = {PHASE_1, PHASE_2, PHASE_3, PHASE_4};

        protected Phase() {
            //nop
        }
    }

    /**
     * Level.
     */
    public static final class Level {
        /**
         * Level runs from 1 to 5.
         */
        public static final int LEVEL_1 = 1;
        public static final int LEVEL_2 = 2;
        public static final int LEVEL_3 = 3;
        public static final int LEVEL_4 = 4;
        public static final int LEVEL_5 = 5;

        private static final int[] levelValues = {LEVEL_1, LEVEL_2, LEVEL_3, LEVEL_4, LEVEL_5};

        protected Level() {
            //nop
        }
    }

    /**
     * On/Off Status.
     */
    public static final class OnOffStatus {
        public static final int OFF = 0;
        public static final int ON = 1;
        public static final int UNKNOWN = 2;

        protected OnOffStatus() {
            //nop
        }
    }

    /**
     * Treatment Course Mode.
     */
    public enum CourseMode {
        /** Steady */
        Steady,
        /** Acupuncture Like */
        AcupunctureLike,
        /** Knead */
        Knead,
        /** Tap */
        Tap,
        /** Lower Back Mode */
        LowerBack,
        /** Shoulder Mode */
        Shoulder,
        /** Joint Mode */
        Joint,
        /** Arm Mode */
        Arm,
        /** Leg Mode */
        Leg,
        /** Microcurrent Mode */
        Microcurrent,
        /** Unknown */
        Unknown
    }

    /**
     * Treatment Body Part.
     */
    public enum BodyPart {
        /** Shoulder Left */
        ShoulderLeft,
        /** Shoulder Right */
        ShoulderRight,
        /** Elbow Left */
        ElbowLeft,
        /** Elbow Right */
        ElbowRight,
        /** Lower Back */
        LowerBack,
        /** Knee Left */
        KneeLeft,
        /** Knee Right */
        KneeRight,
        /** Leg Left */
        LegLeft,
        /** Leg Right */
        LegRight,
        /** Unknown */
        Unknown
    }

    /**
     * Cloud Request Result.
     */
    public enum CloudResult {
        /** Success */
        Success,

        /** ConnectionFailed. Just Retry */
        ConnectionFailedToRetry,

        /** SignIn Failed. */
        SignInFailed,

        /** Create Folder Failed. */
        CreateFolderFailed,

        /** New Contents Failed. */
        newContentsFailed,

        /** Create File Failed. */
        CreateFileFailed,

        /** Search File Failed. */
        SearchFileFailed,

        /** File not found */
        FileNotFound,

        /** File is in an illegal area */
        FileIllegalArea,

        /** Retrieve File was illegal */
        InvalidRetrieveFile,

        /** internal file IO error */
        InternalFileError,

        /** Download Failed */
        DownloadFailed,

        /** Unknown Error */
        UnknownError
    }

    /**
     * Device Command
     */
    public enum DeviceCommand {
        /** 0x00: Treatment Start Command */
        StartTreatment((byte) 0x00),

        /** 0x01: Treatment Stop Command */
        StopTreatment((byte) 0x01),

        /** 0x02: Get Log Command */
        GetLogData((byte) 0x02),

        /** 0x03: Change TENS Treatment Command */
        ChangeTensTreatment((byte) 0x03),

        /** 0x04: Get Device Status Command */
        GetDeviceStatus((byte) 0x04),

        /** 0x05: Pause Treatment */
        PauseTreatment((byte) 0x05),

        /** 0x06: Restart Treatment */
        RestartTreatment((byte) 0x06),

        /** 0x07: Device Led Flash Command */
        DeviceLedFlash((byte) 0x07),

        /** Unknown Command */
        Unknown((byte) 0xFF);

        /** Command Code. */
        public byte code;

        /**
         * Command construction.
         *
         * @param code command code.
         */
        DeviceCommand(byte code) {
            // Codes are signed Java bytes, so Unknown's (byte) 0xFF reads back as -1. Compare
            // codes against (byte) casts, not int literals.
            this.code = code;
        }
    }

    /**
     * Connecting State.
     */
    public enum ConnectionState {
        /** Idle */
        Idle,
        /** Registering */
        Registration,
        /** Authenticating */
        Authentication,
        /** Authentication Add */
        AuthenticationAdd,
        /** Searching Devices */
        DeviceSearch,
        /** Auto Reconnecting */
        AutoReConnecting,
        /** Connecting without scan */
        NoScanConnecting;

        /**
         * Analyze Connection State From Int.
         *
         * @param index connection state id.
         * @return ConnectionState analyzed from int, Idle if none matches.
         */
        public static ConnectionState fromOrdinal(int index) {
            // Any index outside 0..values().length-1 gives Idle. enumAt on this enum would give
            // NoScanConnecting instead.
            for (ConnectionState state : values()) {
                if (state.ordinal() == index) {
                    return state;
                }
            }
            return Idle;
        }
    }

    /**
     * Device Mode
     */
    public enum DeviceMode {
        /** Stand By Mode */
        Standby,
        /** TENS Treatment Mode */
        Tens,
        /** MENS Treatment Mode */
        Mens,
        /** Unknown Mode */
        Unknown
    }

    /**
     * Guard : Judgment of operation prohibition of buttons.
     *
     * @param isLong whether guard is long.
     * @return true: guarded (operation prohibited), false: not guarded.
     */
    public static boolean tryGuard(boolean isLong) {
        // A call made while the window is open returns true and does not extend the window.
        if (guarded) {
            Logger.logDebug("guard!");
            return true;
        }

        guarded = true;
        // The no-argument Handler binds to the calling thread's Looper. It throws on a thread
        // without one, so call this from a Looper thread such as the main thread. The reset runs
        // on that same thread.
        new Handler().postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        guarded = false;
                        Logger.logDebug("guard off");
                    }
                },
                isLong ? 500 : 300
        );
        Logger.logDebug("no guard isLong:" + isLong);
        return false;
    }

    /**
     * Substring from index to end.
     *
     * @param original   original string
     * @param beginIndex the beginning index, inclusive.
     * @return the specified substring. null if original is null or index is out of range.
     */
    public static String substringFrom(String original, int beginIndex) {
        // A beginIndex equal to the length gives null, not "". For "abc", 1 gives "bc" and 3 gives
        // null. A negative beginIndex throws StringIndexOutOfBoundsException.
        if (original == null || beginIndex >= original.length()) {
            return null;
        }

        return original.substring(beginIndex);
    }

    /**
     * Substring Specified Range of Parameter.
     *
     * @param original   original string.
     * @param beginIndex the beginning index, inclusive.
     * @param size       substring length.
     * @return the specified substring. null if original is null or range is out of bounds.
     */
    public static String substringRange(String original, int beginIndex, int size) {
        // The range may end exactly at the length: "abcdef", 2, 3 gives "cde". A negative
        // beginIndex or size throws rather than returning null.
        if (original == null || (beginIndex + size) > original.length()) {
            return null;
        }

        return original.substring(beginIndex, beginIndex + size);
    }

    /**
     * Bytes to Short.
     *
     * @param low  low byte.
     * @param high high byte.
     * @return data short format.
     */
    public static short bytesToShort(byte low, byte high) {
        // Little-endian. Masking stops sign extension of the low byte, so low 0x34 and high 0x12
        // give 0x1234. A high byte of 0x80 or more gives a negative short.
        return (short) ((low & 0xFF) | ((high & 0xFF) << 8));
    }

    /**
     * Bytes to Minutes.
     *
     * @param hoursLow  low byte of hours.
     * @param hoursHigh high byte of hours.
     * @param minutes   minutes.
     * @return total minutes, 0 if any byte is 0xFF.
     */
    public static int bytesToMinutes(byte hoursLow, byte hoursHigh, byte minutes) {
        long min = 0;

        // If any one byte is 0xFF, the whole value is reported as 0.
        if (hoursLow != (byte) 0xFF && hoursHigh != (byte) 0xFF && minutes != (byte) 0xFF) {
            // Hours are little-endian, like bytesToShort, but unsigned. For example, hoursLow
            // 0x02, hoursHigh 0x00 and minutes 30 give 2*60+30 = 150. The largest possible value,
            // 0xFEFE*60+254, fits in an int.
            min = ((hoursHigh & 0xFF) << 8 | (hoursLow & 0xFF)) * 60L + (minutes & 0xFF);
        }
        return (int) min;
    }

    /**
     * Convert Mode Treatment Course.
     *
     * @param type ble course type.
     * @return treatment course mode.
     * @see CourseMode
     */
    public static CourseMode toCourseMode(TreatmentType type) {
        // A null type throws NullPointerException. The default branch is reached only by
        // TreatmentType constants not listed here.
        switch (type) {
            case Steady:
                return CourseMode.Steady;
            case AcupunctureLike:
                return CourseMode.AcupunctureLike;
            case Knead:
                return CourseMode.Knead;
            case Tap:
                return CourseMode.Tap;
            case LowerBack:
                return CourseMode.LowerBack;
            case Shoulder:
                return CourseMode.Shoulder;
            case Joint:
                return CourseMode.Joint;
            case Arm:
                return CourseMode.Arm;
            case Leg:
                return CourseMode.Leg;
            case Microcurrent:
                return CourseMode.Microcurrent;
            case Unknown:
                return CourseMode.Unknown;
            default:
                Logger.logError("illegal ble treatment course:" + type);
                return CourseMode.Unknown;
        }
    }

    /**
     * Get Resource Id of String By Parameter of CourseMode.
     *
     * @param courseMode treatment course mode.
     * @return course mode string resource id.
     * @see CourseMode
     */
    public static int getCourseModeStringId(CourseMode courseMode) {
        int resId;
        switch (courseMode) {
            case Steady:
                resId = R.string.list_mode_steady;
                break;
            case AcupunctureLike:
                resId = R.string.list_mode_acupuncture_like;
                break;
            case Knead:
                resId = R.string.list_mode_knead;
                break;
            case Tap:
                resId = R.string.list_mode_tap;
                break;
            case LowerBack:
                resId = R.string.list_mode_lower_back;
                break;
            case Shoulder:
                resId = R.string.list_mode_shoulder;
                break;
            case Joint:
                resId = R.string.list_mode_joint;
                break;
            case Arm:
                resId = R.string.list_mode_arm;
                break;
            case Leg:
                resId = R.string.list_mode_leg;
                break;
            case Microcurrent:
                resId = R.string.list_mode_microcurrent;
                break;
            // There is no break here on purpose. It logs and then falls through to Unknown, so
            // resId is always assigned.
            default:
                Logger.logError("illegal courseMode:" + courseMode);
            case Unknown:
                resId = R.string.unknown;
                break;
        }
        return resId;
    }

    /**
     * Get Course Mode From Resource Id of String.
     *
     * @param resId course mode name string resource id.
     * @return course mode.
     */
    public static CourseMode courseModeFromStringId(int resId) {
        CourseMode courseMode = CourseMode.Unknown;
        // R.string ids must be compile-time constants to appear in case labels. R.string.unknown
        // and any other id fall to the default branch, which logs an error and returns Unknown.
        switch (resId) {
            case R.string.list_mode_acupuncture_like:
                courseMode = CourseMode.AcupunctureLike;
                break;
            case R.string.list_mode_arm:
                courseMode = CourseMode.Arm;
                break;
            case R.string.list_mode_joint:
                courseMode = CourseMode.Joint;
                break;
            case R.string.list_mode_knead:
                courseMode = CourseMode.Knead;
                break;
            case R.string.list_mode_leg:
                courseMode = CourseMode.Leg;
                break;
            case R.string.list_mode_lower_back:
                courseMode = CourseMode.LowerBack;
                break;
            case R.string.list_mode_microcurrent:
                courseMode = CourseMode.Microcurrent;
                break;
            case R.string.list_mode_shoulder:
                courseMode = CourseMode.Shoulder;
                break;
            case R.string.list_mode_steady:
                courseMode = CourseMode.Steady;
                break;
            case R.string.list_mode_tap:
                courseMode = CourseMode.Tap;
                break;
            default:
                Logger.logError("illegal resource id:" + resId);
                break;
        }
        return courseMode;
    }

    /**
     * Get Resource ID of String By Parameter of BodyPart.
     *
     * @param bodyPart treatment body part.
     * @return bodyPart string resource id.
     * @see BodyPart
     */
    public static int getBodyPartStringId(BodyPart bodyPart) {
        int resId;
        switch (bodyPart) {
            case ShoulderLeft:
                resId = R.string.area_shoulder_left;
                break;
            case ShoulderRight:
                resId = R.string.area_shoulder_right;
                break;
            case ElbowLeft:
                resId = R.string.area_elbow_left;
                break;
            case LowerBack:
                resId = R.string.area_lower_back;
                break;
            case ElbowRight:
                resId = R.string.area_elbow_right;
                break;
            case KneeLeft:
                resId = R.string.area_knee_left;
                break;
            case KneeRight:
                resId = R.string.area_knee_right;
                break;
            case LegLeft:
                resId = R.string.area_leg_left;
                break;
            case LegRight:
                resId = R.string.area_leg_right;
                break;
            case Unknown:
            default:
                resId = R.string.unknown;
                break;
        }
        return resId;
    }

    /**
     * Get Resource Id of Icon.
     *
     * @param bodyParts treatment body part.
     * @return bodyPart icon resource id.
     * @see BodyPart
     */
    public static int getBodyPartIconId(BodyPart bodyParts) {
        // Unknown and unlisted parts keep this lower-back icon. Only the default branch logs.
        int resId = R.drawable.icon_bodyparts_lback;
        switch (bodyParts) {
            case ShoulderLeft:
                resId = R.drawable.icon_bodyparts_shoulder_l;
                break;
            case ShoulderRight:
                resId = R.drawable.icon_bodyparts_shoulder_r;
                break;
            case ElbowLeft:
                resId = R.drawable.icon_bodyparts_elbow_l;
                break;
            case LowerBack:
                resId = R.drawable.icon_bodyparts_lback;
                break;
            case ElbowRight:
                resId = R.drawable.icon_bodyparts_elbow_r;
                break;
            case KneeLeft:
                resId = R.drawable.icon_bodyparts_knee_l;
                break;
            case KneeRight:
                resId = R.drawable.icon_bodyparts_knee_r;
                break;
            case LegLeft:
                resId = R.drawable.icon_bodyparts_calf_l;
                break;
            case LegRight:
                resId = R.drawable.icon_bodyparts_calf_r;
                break;
            case Unknown:
                break;
            default:
                Logger.logError("illegal body part type:" + bodyParts);
                break;
        }
        return resId;
    }

    /**
     * Returns the enum at the specified position in this enumeration.
     *
     * @param enumClass the class of enum.
     * @param ordinal   the ordinal of the enum constant to return.
     * @return the enum at the specified position in this enumeration.
     */
    public static <E extends Enum<E>> E enumAt(Class<E> enumClass, int ordinal) {
        // getEnumConstants returns null for a class that is not an enum, so the result is null. An
        // enum with no constants would throw at values[values.length - 1].
        E[] values = enumClass.getEnumConstants();
        if (values == null) {
            return null;
        }

        // any invalid ordinal returns last.
        E result;
        // For CourseMode, BodyPart, DeviceMode and DeviceCommand the last constant is Unknown, and
        // for CloudResult it is UnknownError. For ConnectionState it is NoScanConnecting.
        if (ordinal < 0 || values.length <= ordinal) {
            result = values[values.length - 1];
        } else {
            result = values[ordinal];
        }

        return result;
    }

    /**
     * Wait for Next Send Termination Change Minutes with Processing Time.
     *
     * @param startTime  processing start time. If the time is less than 0, the wait does not occur.
     * @param waitMilSec waiting time.
     */
    public static void waitNextRequest(long startTime, long waitMilSec) {
        // This blocks the calling thread with Thread.sleep for up to waitMilSec.
        if (startTime < 0) {
            Logger.logDebug("waitNextRequest no wait");
            return;
        }
        // If the clock moved backwards, the elapsed time is clamped to 0, so the sleep never
        // exceeds waitMilSec.
        long procTime = System.currentTimeMillis() - startTime;
        if (procTime < 0) {
            procTime = 0;
        }
        long sleep = 0;
        // Only the remainder is slept. For example, a start 1000 ms ago with waitMilSec 1500
        // sleeps 500 ms.
        if (procTime < waitMilSec) {
            sleep = waitMilSec - procTime;
        }
        if (sleep > 0) {
            Logger.logDebug("waitNextRequest start wait:" + sleep);
            try {
                Thread.sleep(sleep);
            } catch (InterruptedException e) {
                // An interrupt ends the wait early. The method still returns normally.
                Logger.logError("waitNextRequest wait interrupted");
            }
            Logger.logDebug("waitNextRequest end");
        } else {
            Logger.logDebug("waitNextRequest no wait");
        }
    }

    /**
     * Set Up Alarm Event.
     *
     * @param context context.
     * @param state   alarm channel number
     * @param timeSec seconds until the alarm
     * @see AlarmReceiver
     */
    public static void scheduleAlarm(Context context, int state, int timeSec) {
        Logger.logStart("channelNo:" + state + " timeSec:" + timeSec);

        if (context == null || context.getPackageName() == null) {
            Logger.logEnd("context or package name null");
            return;
        }

        Intent alarmIntent = new Intent(context, AlarmReceiver.class);
        alarmIntent.putExtra("ChannelNo", state);
        // The request code is the channel number, so each channel has its own PendingIntent.
        // Scheduling the same channel again replaces that channel's earlier alarm.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, state, alarmIntent, 0);

        // This System call is not affected by device sleep/wake.
        long expireSec = SystemClock.elapsedRealtime() + TimeUnit.SECONDS.toMillis(timeSec);
        // For example, timeSec 90 fires 90000 ms after the current elapsedRealtime.
        // ELAPSED_REALTIME_WAKEUP wakes the device to deliver it.
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // From API 23, setExactAndAllowWhileIdle lets the alarm fire while the device is in
            // Doze.
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, expireSec, pendingIntent);
        } else {
            alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, expireSec, pendingIntent);
        }

        Logger.logEnd();
    }

    /**
     * Stop Alarm by Specified State.
     *
     * @param context applicationContext
     * @param state   alarm channel number
     * @see AlarmReceiver
     */
    public static void cancelAlarm(Context context, int state) {
        Logger.logStart();

        if (context == null || context.getPackageName() == null) {
            Logger.logEnd("context or package name null");
            return;
        }

        // This matches the alarm set by scheduleAlarm through the same request code and receiver.
        // Intent extras are ignored when PendingIntents are matched, so the missing ChannelNo
        // extra does not matter.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, state, new Intent(context, AlarmReceiver.class), 0);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);

        Logger.logEnd();
    }

    /**
     * Send State.
     *
     * @param isSend trigger send ?
     */
    public static void setPending(boolean isSend) {
        // These flags are process-wide statics and start false each time the process starts.
        pending = isSend;
    }

    /**
     * Send State.
     *
     * @return send state
     */
    public static boolean getPending() {
        return pending;
    }

    /** true : guarding */
    private static boolean guarded = false;

    /** whether send operation on foreground. */
    private static boolean active = false;

    /** whether cloud request sending   */
    private static boolean pending = false;

    /** whether connection success or not. */
    private static boolean connected = false;

    /**
     * Connected success or fail.
     *
     * @param isConnected connected success or fail state.
     */
    public static void setConnected(boolean isConnected) {
        connected = isConnected;
    }

    /**
     * Get Connection State.
     *
     * @return Connection State.
     */
    public static boolean getConnected() {
        return connected;
    }

    /**
     * Set Active.
     *
     * @param isActive active or not
     */
    public static void setActive(boolean isActive) {
        active = isActive;
    }

    /**
     * Get Active.
     *
     * @return active true: on foreground.
     */
    public static boolean getActive() {
        return active;
    }

    /**
     * Get Whether is Animation Disabled or not
     */
    public static boolean isAnimationDisabled() {
        boolean result = false;
        try {
            // getDurationScale is invoked reflectively. Any failure is logged and reported as not
            // disabled.
            Method getDurationScale = ValueAnimator.class.getMethod("getDurationScale");
            Object object = getDurationScale.invoke(ValueAnimator.class.getDeclaredConstructor().newInstance());
            Float value = (Float) object;
            // A scale of 0 means animators finish at once. That is the only case reported as
            // disabled.
            if (value <= 0) {
                result = true;
            }
        } catch (Exception e) {
            Logger.logError(e.toString());
        }

        return result;
    }

    /**
     * Get Application Version Code.
     *
     * @param context app context.
     * @return version code.
     */
    public static int getVersionCode(Context context) {
        // Stays -1 if the package is not found.
        int versionCode = -1;
        PackageManager packageManager = context.getPackageManager();
        PackageInfo packageInfo;
        try {
            packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            // API 28 is Android P. getLongVersionCode is cast to int, so only its lower 32 bits
            // are kept.
            if (Build.VERSION.SDK_INT < 28) {
                versionCode = packageInfo.versionCode;
            } else {
                versionCode = (int) packageInfo.getLongVersionCode();
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return versionCode;
    }

    /**
     * Open Play Store Page.
     *
     * @param context app context.
     */
    public static void openPlayStore(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + context.getPackageName()));
        // Limits the intent to the Play Store app. If that app is not installed, startActivity
        // throws ActivityNotFoundException.
        intent.setPackage("com.android.vending");
        // No FLAG_ACTIVITY_NEW_TASK is set, so context should be an Activity.
        context.startActivity(intent);
    }

    /**
     * Get Application Version Name.
     *
     * @param activity main activity.
     * @return version name.
     */
    public static String getAppVersionName(RootActivity activity) {
        // A null activity gives "".
        String versionName = "";

        if (activity != null) {
            try {
                PackageManager packageManager = activity.getPackageManager();
                PackageInfo packageInfo;
                packageInfo = packageManager.getPackageInfo(activity.getPackageName(), 0);
                // String.valueOf turns a null versionName into the text "null", not "".
                versionName = String.valueOf(packageInfo.versionName);
            } catch (PackageManager.NameNotFoundException e) {
                Logger.logError("NameNotFoundException");
            }
        }

        return versionName;
    }

    /**
     * Get Top Screen of Title.
     *
     * @param activity main activity.
     * @return screen title.
     */
    public static String getCurrentFragmentTitle(FragmentActivity activity) {
        String title = "";

        FragmentManager fragmentManager = activity.getSupportFragmentManager();

        List<Fragment> fragmentsList = fragmentManager.getFragments();
        if (fragmentsList != null) {
            // The list is walked from the end, so the latest added visible BaseFragment wins.
            // Returns "" if there is none. The activity must not be null.
            for (int i = fragmentsList.size() - 1; i >= 0; i--) {
                Fragment fragment = fragmentsList.get(i);
                if (fragment != null && fragment instanceof BaseFragment && !fragment.isHidden()) {
                    title = ((BaseFragment) fragment).getScreenName();
                    break;
                }
            }
        }

        return title;
    }

    /**
     * Get Application Version Tag.
     *
     * @return version tag.
     */
    public static String getVersionTag() {
        return "7_g2814cf6";
    }

    /**
     * Retention Timing Judgment.
     *
     * @param context aplication context.
     * @return true: last start was before yesterday.
     */
    public static boolean isRetentionDue(Context context) {
        final String dateFormat = "yyyyMMdd";
        boolean result = false;

        try {
            SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
            Date nowDate = new Date(System.currentTimeMillis());
            // Formatting and then parsing with yyyyMMdd drops the time of day, leaving today's
            // local midnight.
            Date date = sdf.parse(sdf.format(nowDate));

            long lastStartTime = 0L;

            if (context != null) {
                SharedPreferences sp = context.getSharedPreferences("retention_event", Context.MODE_PRIVATE);
                // A null context or a missing key leaves 0, the epoch, so the result is true.
                lastStartTime = sp.getLong("KEY_LAST_START", 0L);
            }

            Date lastStartDate = new Date(lastStartTime);

            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            // The threshold is yesterday's midnight. If today is the 15th, a last start on the
            // 13th at 23:00 gives true, and one on the 14th at 08:00 gives false.
            calendar.add(Calendar.DATE, -1);

            result = lastStartDate.before(calendar.getTime());
        } catch (ParseException e) {
            // A parse failure gives false.
            e.printStackTrace();
        }

        return result;
    }
}
