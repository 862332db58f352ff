/*
 * Collects per-device therapy session parameters as strings in the private SharedPreferences file
 * "firebase_preference", then sends them together as one Firebase Analytics "Therapy" event. Each
 * preference key is a parameter key plus a device suffix. saveTherapySession clears and refills
 * one device's keys when a session starts. logIntensityChange and saveMaxIntensity update the mode
 * history and intensity while it runs, and sendTherapySummary reads every parameter, logs the
 * event, and clears the keys again. The other methods send single events (pain, operation, review,
 * foreground, therapy start, pad reset, Therapy_JP/CN) through the application's
 * FirebaseAnalytics, and keep a pad-expiry dialog flag and timestamp in the same file.
 */
package jp.co.ixdadex.healthcare.tensohj.analytics;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import jp.co.ixdadex.healthcare.tensohj.TensApplication;
import jp.co.ixdadex.healthcare.tensohj.dialog.AppUtils;
import jp.co.ixdadex.healthcare.tensohj.dialog.Logger;
import jp.co.ixdadex.healthcare.tensohj.settings.AppPreferences;
import jp.co.ixdadex.healthcare.tensohj.settings.DevicePreferences;
import jp.co.ixdadex.healthcare.tensohj.settings.RegionSettings;

/**
 * Firebaseイベントの送信・管理を行う
 */
@SuppressWarnings("ConstantConditions")
public final class EventLogger {

    /**
     * Each constant is one field of the Therapy event. Both sendTherapySummary and
     * clearTherapyParams iterate values(), so a new constant needs entries in both paramKeys and
     * paramNames; otherwise get returns null, and string concatenation turns a missing key into a
     * key starting with "null".
     */
    enum TherapyParam {
        TREATMENT_COURSE,
        FAVORITE,
        TREATMENT_PART,
        START_MODE,
        MODE_HISTORY,
        SESSION_TIME,
        STARTING_TIME,
        REGISTERED_DEVICE,
        DEVICE_TYPE,
        COUNTRY,
        DEVICE_ID,
        MAX_INTENSITY_LEVEL,
        INTENSITY_LEVEL
    }

    /**
     * Stored preference key prefix for each parameter; the device suffix from keySuffixes is
     * appended, e.g. FAVORITE on device 0 becomes "favorite_param_A".
     */
    private static final Map<TherapyParam, String> paramKeys;
    /**
     * Parameter name used in the Bundle of the sent Therapy event, as opposed to the storage key
     * above.
     */
    private static final Map<TherapyParam, String> paramNames;

    //@formatter:off
    static {
        Map<TherapyParam, String> _paramKeys = new HashMap<>();
        _paramKeys.put(TherapyParam.TREATMENT_COURSE,    "treatment_course_param");
        _paramKeys.put(TherapyParam.FAVORITE,            "favorite_param");
        _paramKeys.put(TherapyParam.TREATMENT_PART,      "treatment_part_param");
        _paramKeys.put(TherapyParam.START_MODE,          "start_mode_param");
        _paramKeys.put(TherapyParam.MODE_HISTORY,        "mode_history_param");
        _paramKeys.put(TherapyParam.SESSION_TIME,        "session_time_param");
        _paramKeys.put(TherapyParam.STARTING_TIME,       "starting_time_param");
        _paramKeys.put(TherapyParam.REGISTERED_DEVICE,   "registered_device_param");
        _paramKeys.put(TherapyParam.DEVICE_TYPE,         "device_type_param");
        _paramKeys.put(TherapyParam.COUNTRY,             "country_param");
        _paramKeys.put(TherapyParam.DEVICE_ID,           "device_id_param");
        _paramKeys.put(TherapyParam.MAX_INTENSITY_LEVEL, "max_intensity_level_param");
        _paramKeys.put(TherapyParam.INTENSITY_LEVEL,     "intensity_level_param");
        paramKeys = Collections.unmodifiableMap(_paramKeys);

        Map<TherapyParam, String> _paramNames = new HashMap<>();
        _paramNames.put(TherapyParam.TREATMENT_COURSE,    "TreatmentCourse");
        _paramNames.put(TherapyParam.FAVORITE,            "Favorite");
        _paramNames.put(TherapyParam.TREATMENT_PART,      "TreatmentPart");
        _paramNames.put(TherapyParam.START_MODE,          "StartMode");
        _paramNames.put(TherapyParam.MODE_HISTORY,        "ModeHistory");
        _paramNames.put(TherapyParam.SESSION_TIME,        "SessionTime");
        _paramNames.put(TherapyParam.STARTING_TIME,       "StartingTime");
        _paramNames.put(TherapyParam.REGISTERED_DEVICE,   "RegisteredDevice");
        _paramNames.put(TherapyParam.DEVICE_TYPE,         "DeviceType");
        _paramNames.put(TherapyParam.COUNTRY,             "Country");
        _paramNames.put(TherapyParam.DEVICE_ID,           "DeviceID");
        _paramNames.put(TherapyParam.MAX_INTENSITY_LEVEL, "MaxIntensityLevel");
        _paramNames.put(TherapyParam.INTENSITY_LEVEL,     "IntensityLevel");
        paramNames = Collections.unmodifiableMap(_paramNames);
    }
    //@formatter:on

    enum PainParam {
        PAIN_AREA,
        PAIN_LEVEL,
        COUNTRY
    }

    /**
     * Bundle names for the Pain event; the COUNTRY entry is also reused by logOperation for its
     * Country parameter.
     */
    private static final Map<PainParam, String> painParamNames;

    //@formatter:off
    static {
        Map<PainParam, String> _paramNames = new HashMap<>();
        _paramNames.put(PainParam.PAIN_AREA,     "PainArea");
        _paramNames.put(PainParam.PAIN_LEVEL,    "PainLevel");
        _paramNames.put(PainParam.COUNTRY,       "Country");
        painParamNames = Collections.unmodifiableMap(_paramNames);
    }
    //@formatter:on

    enum ReviewParam {
        COUNTRY,
        REVIEW_RESULT
    }

    /**
     * Bundle names for the Review event built in logReview.
     */
    private static final Map<ReviewParam, String> reviewParamNames;

    //@formatter:off
    static {
        Map<ReviewParam, String> _paramNames = new HashMap<>();
        _paramNames.put(ReviewParam.COUNTRY,        "Country");
        _paramNames.put(ReviewParam.REVIEW_RESULT,  "ReviewResult");
        reviewParamNames = Collections.unmodifiableMap(_paramNames);
    }
    //@formatter:on

    enum EventType {
        THERAPY,
        PAIN,
        OPERATION,
        REVIEW
    }

    /**
     * Event names passed to logEvent by sendTherapySummary, logPainAreas, logOperation and
     * logReview.
     */
    private static final Map<EventType, String> eventNames;
    private static final Map<EventType, String> testEventNames;

    static {
        //@formatter:off
        Map<EventType, String> _eventNames = new HashMap<>();
        _eventNames.put(EventType.THERAPY,     "Therapy");
        _eventNames.put(EventType.PAIN,        "Pain");
        _eventNames.put(EventType.OPERATION,   "Operation");
        _eventNames.put(EventType.REVIEW,      "Review");
        eventNames = Collections.unmodifiableMap(_eventNames);

        Map<EventType, String> _testEventNames = new HashMap<>();
        _testEventNames.put(EventType.THERAPY,     "TherapyTest");
        _testEventNames.put(EventType.PAIN,        "PainTest");
        _testEventNames.put(EventType.OPERATION,   "OperationTest");
        _testEventNames.put(EventType.REVIEW,      "ReviewTest");
        testEventNames = Collections.unmodifiableMap(_testEventNames);
        //@formatter:on
    }

    /**
     * 治療種別(TENS/MENS)のFirebase上の表記
     */
    enum TherapyMode {
        /**
         * Labels stored in therapyTypeNames; saveTherapySession compares against the MENS label to
         * choose the starting intensity.
         */
        TENS("TENS"), MENS("MENS"), UNDEFINED("Unknown");

        private String label;

        TherapyMode(String s) {
            label = s;
        }

        @Override
        public final String toString() {
            return label;
        }
    }

    /**
     * Groups every course mode into a TENS/MENS/Unknown label for TREATMENT_COURSE; only
     * Microcurrent maps to MENS.
     */
    private static final Map<AppUtils.CourseMode, String> therapyTypeNames;

    //@formatter:off
    static {
        Map<AppUtils.CourseMode, String> _therapyTypeNames = new HashMap<>();
        _therapyTypeNames.put(AppUtils.CourseMode.Steady,         TherapyMode.TENS.toString());
        _therapyTypeNames.put(AppUtils.CourseMode.AcupunctureLike,TherapyMode.TENS.toString());
        _therapyTypeNames.put(AppUtils.CourseMode.Knead,          TherapyMode.TENS.toString());
        _therapyTypeNames.put(AppUtils.CourseMode.Tap,            TherapyMode.TENS.toString());
        _therapyTypeNames.put(AppUtils.CourseMode.LowerBack,      TherapyMode.TENS.toString());
        _therapyTypeNames.put(AppUtils.CourseMode.Shoulder,       TherapyMode.TENS.toString());
        _therapyTypeNames.put(AppUtils.CourseMode.Joint,          TherapyMode.TENS.toString());
        _therapyTypeNames.put(AppUtils.CourseMode.Arm,            TherapyMode.TENS.toString());
        _therapyTypeNames.put(AppUtils.CourseMode.Leg,            TherapyMode.TENS.toString());
        _therapyTypeNames.put(AppUtils.CourseMode.Microcurrent,   TherapyMode.MENS.toString());
        _therapyTypeNames.put(AppUtils.CourseMode.Unknown,        TherapyMode.UNDEFINED.toString());
        therapyTypeNames = Collections.unmodifiableMap(_therapyTypeNames);
    }
    //@formatter:on

    private static final Map<AppUtils.BodyPart, String> bodyPartNames;

    //@formatter:off
    static {
        // Labels for TREATMENT_PART and for the PainArea parameter; logPainAreas uses the Unknown
        // label for any part missing here.
        Map<AppUtils.BodyPart, String> _partNames = new HashMap<>();
        _partNames.put(AppUtils.BodyPart.ShoulderLeft,       "LEFT Shoulder");
        _partNames.put(AppUtils.BodyPart.ShoulderRight,      "RIGHT Shoulder");
        _partNames.put(AppUtils.BodyPart.ElbowLeft,          "LEFT Elbow");
        _partNames.put(AppUtils.BodyPart.ElbowRight,         "RIGHT Elbow");
        _partNames.put(AppUtils.BodyPart.LowerBack,          "Lower back");
        _partNames.put(AppUtils.BodyPart.KneeLeft,           "LEFT Knee");
        _partNames.put(AppUtils.BodyPart.KneeRight,          "RIGHT Knee");
        _partNames.put(AppUtils.BodyPart.LegLeft,            "LEFT Calf");
        _partNames.put(AppUtils.BodyPart.LegRight,           "RIGHT Calf");
        _partNames.put(AppUtils.BodyPart.Unknown,            "Unknown");
        bodyPartNames = Collections.unmodifiableMap(_partNames);
    }
    //@formatter:on

    private static final Map<AppUtils.CourseMode, String> startModeNames;

    //@formatter:off
    static {
        // Full mode name saved as START_MODE, the mode chosen when the session starts.
        Map<AppUtils.CourseMode, String> _startModeNames = new HashMap<>();
        _startModeNames.put(AppUtils.CourseMode.Steady,         "Steady");
        _startModeNames.put(AppUtils.CourseMode.AcupunctureLike,"AcupunctureLike");
        _startModeNames.put(AppUtils.CourseMode.Knead,          "Knead");
        _startModeNames.put(AppUtils.CourseMode.Tap,            "Tap");
        _startModeNames.put(AppUtils.CourseMode.LowerBack,      "LowerBack");
        _startModeNames.put(AppUtils.CourseMode.Shoulder,       "Shoulder");
        _startModeNames.put(AppUtils.CourseMode.Joint,          "Joint");
        _startModeNames.put(AppUtils.CourseMode.Arm,            "Arm");
        _startModeNames.put(AppUtils.CourseMode.Leg,            "Leg");
        _startModeNames.put(AppUtils.CourseMode.Microcurrent,   "Microcurrent");
        _startModeNames.put(AppUtils.CourseMode.Unknown,        "Unknown");
        startModeNames = Collections.unmodifiableMap(_startModeNames);
    }
    //@formatter:on

    private static final Map<AppUtils.CourseMode, String> modeCodes;

    //@formatter:off
    static {
        // One-letter code per mode, concatenated without separator by appendModeHistory. Starting
        // in Steady and then switching to Knead and Microcurrent stores "ACJ"; Unknown appends the
        // whole word "Unknown".
        Map<AppUtils.CourseMode, String> _modeCodes = new HashMap<>();
        _modeCodes.put(AppUtils.CourseMode.Steady,          "A");
        _modeCodes.put(AppUtils.CourseMode.AcupunctureLike, "B");
        _modeCodes.put(AppUtils.CourseMode.Knead,           "C");
        _modeCodes.put(AppUtils.CourseMode.Tap,             "D");
        _modeCodes.put(AppUtils.CourseMode.LowerBack,       "E");
        _modeCodes.put(AppUtils.CourseMode.Shoulder,        "F");
        _modeCodes.put(AppUtils.CourseMode.Joint,           "G");
        _modeCodes.put(AppUtils.CourseMode.Arm,             "H");
        _modeCodes.put(AppUtils.CourseMode.Leg,             "I");
        _modeCodes.put(AppUtils.CourseMode.Microcurrent,    "J");
        _modeCodes.put(AppUtils.CourseMode.Unknown,         "Unknown");
        modeCodes = Collections.unmodifiableMap(_modeCodes);
    }
    //@formatter:on

    private static final Map<Integer, String> timeSlotLabels;

    //@formatter:off
    static {
        // Maps Calendar.HOUR_OF_DAY (0–23) to a three-hour bucket, e.g. hour 14 → "12PM-2:59PM".
        // Key -1 is the fallback label read when an hour has no entry.
        Map<Integer, String> _timeSlotLabels = new HashMap<>();
        _timeSlotLabels.put( 0, "0AM-2:59AM");
        _timeSlotLabels.put( 1, "0AM-2:59AM");
        _timeSlotLabels.put( 2, "0AM-2:59AM");
        _timeSlotLabels.put( 3, "3AM-5:59AM");
        _timeSlotLabels.put( 4, "3AM-5:59AM");
        _timeSlotLabels.put( 5, "3AM-5:59AM");
        _timeSlotLabels.put( 6, "6AM-8:59AM");
        _timeSlotLabels.put( 7, "6AM-8:59AM");
        _timeSlotLabels.put( 8, "6AM-8:59AM");
        _timeSlotLabels.put( 9, "9AM-11:59AM");
        _timeSlotLabels.put(10, "9AM-11:59AM");
        _timeSlotLabels.put(11, "9AM-11:59AM");
        _timeSlotLabels.put(12, "12PM-2:59PM");
        _timeSlotLabels.put(13, "12PM-2:59PM");
        _timeSlotLabels.put(14, "12PM-2:59PM");
        _timeSlotLabels.put(15, "3PM-5:59PM");
        _timeSlotLabels.put(16, "3PM-5:59PM");
        _timeSlotLabels.put(17, "3PM-5:59PM");
        _timeSlotLabels.put(18, "6PM-8:59PM");
        _timeSlotLabels.put(19, "6PM-8:59PM");
        _timeSlotLabels.put(20, "6PM-8:59PM");
        _timeSlotLabels.put(21, "9PM-11:59PM");
        _timeSlotLabels.put(22, "9PM-11:59PM");
        _timeSlotLabels.put(23, "9PM-11:59PM");
        _timeSlotLabels.put(-1, "Unknown");
        timeSlotLabels = Collections.unmodifiableMap(_timeSlotLabels);
    }
    //@formatter:on

    private static final Map<Integer, String> deviceTypeNames;

    //@formatter:off
    static {
        // Device index to type label for DEVICE_TYPE; the -1 entry is the fallback for any other
        // index.
        Map<Integer, String> _names = new HashMap<>();
        _names.put( 0, "A");
        _names.put( 1, "B");
        _names.put( -1, "UnDefined");
        deviceTypeNames = Collections.unmodifiableMap(_names);
    }
    //@formatter:on

    private static final Map<Integer, String> keySuffixes;

    //@formatter:off
    static {
        // Device index to key suffix, so devices 0 and 1 keep separate parameter sets in one
        // preference file. Only these two indexes have entries.
        Map<Integer, String> _suffixes = new HashMap<>();
        _suffixes.put( 0, "_A");
        _suffixes.put( 1, "_B");
        keySuffixes = Collections.unmodifiableMap(_suffixes);
    }
    //@formatter:on

    private static final Map<Integer, String> intensityValues;

    //@formatter:off
    static {
        // Pain byte value to reported level string: 0→"2", 1→"4", 2→"6", 3→"8", 4→"10"; -1 gives
        // "0", the fallback for values outside 0–4.
        Map<Integer, String> _values = new HashMap<>();
        _values.put( 0,   "2");
        _values.put( 1,   "4");
        _values.put( 2,   "6");
        _values.put( 3,   "8");
        _values.put( 4,   "10");
        _values.put( -1,  "0");
        intensityValues = Collections.unmodifiableMap(_values);
    }
    //@formatter:on

    /**
     * 保存済みの治療パラメータをTherapyイベントとして送信し、保存値を消去する
     *
     * @param context Context
     * @param deviceId int DeviceA or DeviceB
     */
    public static void sendTherapySummary(Context context, int deviceId) {
        // The cast requires context to be the TensApplication instance itself, not an Activity or
        // other Context.
        FirebaseAnalytics mFirebaseAnalytics = ((TensApplication) context).getFirebaseAnalytics();

        SharedPreferences eventModelPreferences
            = context.getSharedPreferences("firebase_preference", Context.MODE_PRIVATE);

        // Device 0 gives "_A", so keys like "country_param_A" are read.
        String suffix = keySuffixes.get(deviceId);
        Bundle b = new Bundle();

        // Reads all thirteen parameters. Keys never written, or cleared to "", come back as "", so
        // the event always carries every parameter name, some possibly empty.
        for (TherapyParam param : TherapyParam.values()) {
            String paramName = paramNames.get(param);

            String update = eventModelPreferences.getString(paramKeys.get(param) + suffix, "");
            b.putString(paramName, update);
        }

        //firebaseへの即時送信
        mFirebaseAnalytics.logEvent(eventNames.get(EventType.THERAPY), b);
        // Clearing after sending makes the next session start empty; without it the mode history
        // of this session would survive until the next saveTherapySession.
        clearTherapyParams(context, deviceId);
    }

    /**
     * 痛み領域と痛みレベルのイベント送信
     */
    public static void logPainAreas(Fragment fragment, byte[] painAreas) {
        // painAreas is indexed by body part position; an entry of -1 means that part is skipped.
        // One Pain event is sent per remaining entry.
        if (null == fragment || null == painAreas) {
            return;
        }
        // One Bundle is reused, and each iteration overwrites the same three keys before sending,
        // so each event carries the current area's values.
        Bundle bundle = new Bundle();
        for (int i = 0; i < painAreas.length; i++) {
            if (painAreas[i] == -1) {
                continue;
            }
            // The part comes from AppUtils.enumAt with index i; if bodyPartNames has no label for
            // it, the Unknown label is sent.
            AppUtils.BodyPart part = AppUtils.enumAt(AppUtils.BodyPart.class, i);
            String arePart
                = bodyPartNames.containsKey(part) ? bodyPartNames.get(part) : bodyPartNames.get(
                    AppUtils.BodyPart.Unknown);
            bundle.putString(painParamNames.get(PainParam.PAIN_AREA), arePart);
            // The byte is widened to int for the lookup; a byte of 2 sends "6", and any value
            // outside 0–4 sends "0".
            String painLevel = intensityValues.containsKey((int) painAreas[i]) ? intensityValues.get(
                (int) painAreas[i]) : intensityValues.get(-1);
            bundle.putString(painParamNames.get(PainParam.PAIN_LEVEL), painLevel);
            // The country is read again on every iteration from the fragment's context.
            String country = AppPreferences.getSelectedArea(fragment.getContext()).code;
            bundle.putString(painParamNames.get(PainParam.COUNTRY), country);

            logFragmentEvent(fragment, eventNames.get(EventType.PAIN), bundle);
        }
    }

    /**
     * 操作イベントの送信
     */
    public static void logOperation(Fragment fragment) {
        // logFragmentEvent dereferences getActivity().getApplication() without checks, so these
        // null guards keep it from being reached with a detached fragment.
        if ((null == fragment) || (null == fragment.getActivity()) || null == fragment.getActivity()
            .getApplication()) {
            return;
        }
        Bundle bundle = new Bundle();
        // Reuses the pain "Country" name, so Operation events have the same country parameter name
        // as Pain events.
        bundle.putString(painParamNames.get(PainParam.COUNTRY),
            AppPreferences.getSelectedArea(fragment.getContext()).code);

        logFragmentEvent(fragment, eventNames.get(EventType.OPERATION), bundle);
    }

    /**
     * レビュー結果のイベント送信
     */
    public static void logReview(Fragment fragment, String result) {
        // Same detached-fragment guard as logOperation; result is sent unchanged as ReviewResult.
        if ((null == fragment) || null == fragment.getActivity() || null == fragment.getActivity()
            .getApplication()) {
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putString(reviewParamNames.get(ReviewParam.COUNTRY),
            AppPreferences.getSelectedArea(fragment.getContext()).code);
        bundle.putString(reviewParamNames.get(ReviewParam.REVIEW_RESULT), result);

        logFragmentEvent(fragment, eventNames.get(EventType.REVIEW), bundle);
    }

    /**
     * アプリのフォアグラウンド遷移イベントの送信
     */
    public static void logAppForeground(Context context, Activity activity) {
        // Only context is checked here; a null activity is caught by logActivityEvent, which logs
        // an error and sends nothing.
        if (null == context) {
            return;
        }
        Bundle bundle = new Bundle();
        String key = AppPreferences.getFirstAppForeground(context);
        // The parameter is named FirstTimestamp and holds the value from
        // AppPreferences.getFirstAppForeground.
        bundle.putString("FirstTimestamp", key);

        logActivityEvent(activity, "App_foreground", bundle);
    }

    /**
     * 治療開始イベントの送信
     */
    public static void logTherapyStart(Fragment fragment) {
        // Same guard as logOperation; the timestamp is read from AppPreferences through the
        // fragment's context.
        if ((null == fragment) || (null == fragment.getActivity()) || null == fragment.getActivity()
            .getApplication()) {
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putString("FirstTimestamp", AppPreferences.getFirstTherapyStart(fragment.getContext()));

        logFragmentEvent(fragment, "Therapy_start", bundle);
    }

    /**
     * パッドの使用回数リセットイベントの送信
     */
    public static void logPadCountReset(Fragment fragment, int count) {
        if ((null == fragment) || (null == fragment.getActivity()) || null == fragment.getActivity()
            .getApplication()) {
            return;
        }
        Bundle bundle = new Bundle();
        // Every parameter in this class is sent as a string, so the count is converted here.
        bundle.putString("PadUsedCount", String.valueOf(count));
        // The country here comes from RegionSettings, while the other events take it from
        // AppPreferences.getSelectedArea.
        bundle.putString("Country", RegionSettings.getInstance().area.code);
        logFragmentEvent(fragment, "pad_count_reset", bundle);
    }

    /**
     * Therapy_JPイベントの送信
     */
    public static void logTherapyJp(Context context) {
        if (null == context) {
            return;
        }
        // Sent with no parameters; context must be the TensApplication instance for the cast to
        // succeed.
        FirebaseAnalytics mFirebaseAnalytics = ((TensApplication) context).getFirebaseAnalytics();
        mFirebaseAnalytics.logEvent("Therapy_JP", null);
    }

    /**
     * Therapy_CNイベントの送信
     */
    public static void logTherapyCn(Context context) {
        // Same as logTherapyJp but with the event name "Therapy_CN".
        if (null == context) {
            return;
        }

        FirebaseAnalytics mFirebaseAnalytics = ((TensApplication) context).getFirebaseAnalytics();
        mFirebaseAnalytics.logEvent("Therapy_CN", null);
    }


    /**
     * 治療開始時のパラメータを機器ごとに保存する
     *
     * @param fragment Fragment
     * @param courseMode CourseMode
     * @param bodyPartId BodyPart
     * @param treatmentTime 時間
     * @param favorite お気に入り情報
     * @param deviceUsedCount 登録機器情報
     * @param deviceId DeviceID
     */
    public static void saveTherapySession(Fragment fragment, AppUtils.CourseMode courseMode, AppUtils.BodyPart bodyPartId, int treatmentTime,
        boolean favorite, int deviceUsedCount, int deviceId) {
        // Every value below is written by its own apply call. The order matters: clearing first
        // removes the previous session's values, including the mode history, so the history then
        // starts with just the start mode code.
        Logger.logStart();
        Context context = fragment.getContext();
        clearTherapyParams(context, deviceId);

        // s_tmp is reused for each value in turn.
        String s_tmp = therapyTypeNames.get(courseMode); // TENS, MENS, Unknown
        saveTherapyParam(context, paramKeys.get(TherapyParam.TREATMENT_COURSE), s_tmp, deviceId);

        // Stored as the strings "TRUE" or "FALSE", since all parameters are sent as strings.
        if (favorite) {
            saveTherapyParam(context, paramKeys.get(TherapyParam.FAVORITE), "TRUE", deviceId);
        } else {
            saveTherapyParam(context, paramKeys.get(TherapyParam.FAVORITE), "FALSE", deviceId);
        }

        s_tmp = bodyPartNames.get(bodyPartId);
        saveTherapyParam(context, paramKeys.get(TherapyParam.TREATMENT_PART), s_tmp, deviceId);

        s_tmp = startModeNames.get(courseMode);
        saveTherapyParam(context, paramKeys.get(TherapyParam.START_MODE), s_tmp, deviceId);

        // Appended rather than overwritten; after the clear above, the history now holds only this
        // start code.
        s_tmp = modeCodes.get(courseMode);
        appendModeHistory(context, s_tmp, deviceId);

        s_tmp = String.valueOf(treatmentTime);
        saveTherapyParam(context, paramKeys.get(TherapyParam.SESSION_TIME), s_tmp, deviceId);

        // Uses local device time; the else branch is reached only if the map lacks the current
        // hour.
        Calendar today = Calendar.getInstance();
        int hour = today.get(Calendar.HOUR_OF_DAY);
        if (timeSlotLabels.containsKey(hour)) {
            s_tmp = timeSlotLabels.get(hour);
            saveTherapyParam(context, paramKeys.get(TherapyParam.STARTING_TIME), s_tmp, deviceId);
        } else {
            s_tmp = timeSlotLabels.get(-1);
            saveTherapyParam(context, paramKeys.get(TherapyParam.STARTING_TIME), s_tmp, deviceId);
        }

        s_tmp = String.valueOf(deviceUsedCount);
        saveTherapyParam(context, paramKeys.get(TherapyParam.REGISTERED_DEVICE), s_tmp, deviceId);

        // Device 0 stores "A", device 1 "B"; any other index stores "UnDefined".
        if (deviceTypeNames.containsKey(deviceId)) {
            s_tmp = deviceTypeNames.get(deviceId);
            saveTherapyParam(context, paramKeys.get(TherapyParam.DEVICE_TYPE), s_tmp, deviceId);
        } else {
            s_tmp = deviceTypeNames.get(-1);
            saveTherapyParam(context, paramKeys.get(TherapyParam.DEVICE_TYPE), s_tmp, deviceId);
        }

        // Country code of the area currently selected in AppPreferences.
        s_tmp = AppPreferences.getSelectedArea(context).code;
        saveTherapyParam(context, paramKeys.get(TherapyParam.COUNTRY), s_tmp, deviceId);

        // The device's stored local name is the source of DEVICE_ID.
        s_tmp = DevicePreferences.getLocalName(context, deviceId);
        // AppUtils.substringRange with 13 and 4 picks the portion of the local name kept as the
        // identifier.
        s_tmp = AppUtils.substringRange(s_tmp, 13, 4);
        // 先頭に0xを付加する
        s_tmp = "0x" + String.valueOf(s_tmp);
        saveTherapyParam(context, paramKeys.get(TherapyParam.DEVICE_ID), s_tmp, deviceId);

        // MENSの場合は強度を-1、それ以外は1で初期化する
        s_tmp = therapyTypeNames.get(courseMode);
        // For a Microcurrent session this -1 stays as the max until saveMaxIntensity is called;
        // the first such call with level 1 raises the stored max to "1".
        if (TextUtils.equals(s_tmp, TherapyMode.MENS.toString())) {
            saveIntensityLevels(context, "-1", deviceId);
        } else {
            saveIntensityLevels(context, "1", deviceId);
        }
        Logger.logEnd();
    }

    /**
     * モード変更時にモード履歴を追記し、強度を1として保存する
     *
     * @param fragment Fragment
     * @param courseMode CourseMode
     * @param deviceId DeviceId
     */
    public static void logIntensityChange(Fragment fragment, AppUtils.CourseMode courseMode, int deviceId) {
        Logger.logStart();
        String s_tmp;

        // A negative device index returns before any preference is touched.
        if (deviceId < 0) {
            return;
        }
        // Appends the new mode's code, so a session started in Steady that switches to Tap holds
        // "AD".
        s_tmp = modeCodes.get(courseMode);
        appendModeHistory(fragment.getContext(), s_tmp, deviceId);
        // Resets the current intensity to 1; the stored max only changes if it is below 1, e.g.
        // the -1 set for MENS.
        saveMaxIntensity(fragment, 1, deviceId);
    }

    /**
     * 最大強度と現在の強度(IntensityLevel)を保存する
     *
     * @param fragment Fragment
     * @param intensityLevel int new level
     * @param deviceId DeviceId
     */
    public static void saveMaxIntensity(Fragment fragment, int intensityLevel, int deviceId) {
        Logger.logStart();
        // Only a null fragment is guarded here; deviceId is used as given for the suffix lookup.
        if (null == fragment) {
            return;
        }
        String maxLevelKey;

        Context context = fragment.getContext();
        String s_tmp = keySuffixes.get(deviceId);

        SharedPreferences eventModelPreferences
            = context.getSharedPreferences("firebase_preference", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = eventModelPreferences.edit();

        // The max intensity key for this device, e.g. "max_intensity_level_param_B" for device 1.
        maxLevelKey = paramKeys.get(TherapyParam.MAX_INTENSITY_LEVEL) + s_tmp;
        Integer.parseInt("1");

        try {
            // A missing key parses as 1. A key cleared to "" throws NumberFormatException, which
            // is caught and logged, and the max is left unchanged.
            int dbLevel = Integer.parseInt(eventModelPreferences.getString(maxLevelKey, "1"));
            // A stored max of 20 is never replaced. Otherwise the max only grows: stored 5 with
            // new level 3 stays 5, and new level 8 stores "8".
            if (dbLevel != 20) {
                // 保存値が20の場合は更新しない
                if (dbLevel < intensityLevel) {
                    editor.putString(maxLevelKey, String.valueOf(intensityLevel));
                }
            }
        } catch (NumberFormatException nfe) {
            Logger.logError("no integer string : " + eventModelPreferences.getString(maxLevelKey, "1"));
        }
        // The current intensity is written whatever happened to the max, including after a parse
        // failure, and both go out in the same apply.
        editor.putString(paramKeys.get(TherapyParam.INTENSITY_LEVEL) + s_tmp,
            String.valueOf(intensityLevel));
        editor.apply();
        Logger.logEnd();
    }

    /**
     * 指定機器の治療パラメータをすべて消去する
     */
    private static void clearTherapyParams(Context context, int deviceId) {
        // Writes "" rather than removing keys; readers with a "" default see the same result
        // either way. A null context or negative device index changes nothing.
        Logger.logStart();
        if (null == context || deviceId < 0) {
            return;
        }

        String s_tmp = keySuffixes.get(deviceId);
        SharedPreferences eventModelPreferences
            = context.getSharedPreferences("firebase_preference", Context.MODE_PRIVATE);
        SharedPreferences.Editor e = eventModelPreferences.edit();
        // Covers every TherapyParam, so all parameters of the device, including the history and
        // both intensities, are reset together.
        for (TherapyParam param : TherapyParam.values()) {
            e.putString(paramKeys.get(param) + s_tmp, "");
        }
        e.apply();
        Logger.logEnd("Therapy Event Parameter All Delete.");
    }

    /**
     * 治療パラメータを機器ごとに保存する
     */
    private static void saveTherapyParam(Context context, String SETTINGS_KEY, String input, int deviceId) {
        // Silently ignores null context and negative device indexes, as the other private helpers
        // do.
        Logger.logStart();
        if (null == context || deviceId < 0) {
            return;
        }

        String suffix = keySuffixes.get(deviceId);
        SharedPreferences eventModelPreferences
            = context.getSharedPreferences("firebase_preference", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = eventModelPreferences.edit();
        // apply updates the in-memory preferences at once and writes to disk later, so the
        // getString in the log message below already sees the new value.
        editor.putString(SETTINGS_KEY + suffix, input);
        editor.apply();
        Logger.logEnd("Add TherapyEventParameter " + SETTINGS_KEY + " : " + eventModelPreferences.getString(SETTINGS_KEY + suffix,
            "No Data"));
    }

    /**
     * 履歴だけは別処理で取り扱う。追記なので。
     */
    private static void appendModeHistory(Context context, String input, int deviceId) {
        Logger.logStart();
        if (null == context || deviceId < 0) {
            return;
        }

        String suffix = keySuffixes.get(deviceId);
        String SETTINGS_KEY = paramKeys.get(TherapyParam.MODE_HISTORY);
        SharedPreferences eventModelPreferences
            = context.getSharedPreferences("firebase_preference", Context.MODE_PRIVATE);

        // Read-append-write: the existing history (empty after a clear) is prefixed to the new
        // code, e.g. "A" + "D" → "AD".
        String history = eventModelPreferences.getString(SETTINGS_KEY + suffix, "");

        SharedPreferences.Editor editor = eventModelPreferences.edit();
        editor.putString(SETTINGS_KEY + suffix, history + input);
        editor.apply();
        Logger.logEnd("Add TherapyEventParameter " + SETTINGS_KEY + " : " + eventModelPreferences.getString(SETTINGS_KEY + suffix,
            "No Data"));
    }

    /**
     * 最大強度と強度を同じ値で初期化する
     */
    private static void saveIntensityLevels(Context context, String input, int deviceId) {
        Logger.logStart();
        if (null == context || deviceId < 0) {
            return;
        }

        String suffix = keySuffixes.get(deviceId);
        SharedPreferences eventModelPreferences
            = context.getSharedPreferences("firebase_preference", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = eventModelPreferences.edit();

        // Max and current intensity are set to the same value in one editor, so both change in a
        // single apply.
        editor.putString(paramKeys.get(TherapyParam.MAX_INTENSITY_LEVEL) + suffix, input);
        editor.putString(paramKeys.get(TherapyParam.INTENSITY_LEVEL) + suffix, input);
        editor.apply();
        Logger.logEnd();
    }


    /**
     * パッドの使用期限ダイアログの表示フラグを保存する
     *
     * @param context Context
     * @param on boolean フラグ
     */
    public static void setPadExpireDialog(Context context, boolean on) {
        // Stored in the same preferences file as the therapy parameters, but under a key that
        // clearTherapyParams never touches.
        if (null == context) {
            return;
        }

        SharedPreferences eventModelPreferences
            = context.getSharedPreferences("firebase_preference", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = eventModelPreferences.edit();
        editor.putBoolean("PAD_EXPIRE_DIALOG", on);
        editor.apply();
    }

    /**
     * パッドの使用期限ダイアログの表示フラグを取得する
     *
     * @param context Context
     * @return boolean 保存されたフラグ（未保存時はfalse）
     */
    public static boolean isPadExpireDialog(Context context) {
        if (null == context) {
            return false;
        }

        SharedPreferences eventModelPreferences
            = context.getSharedPreferences("firebase_preference", Context.MODE_PRIVATE);

        // Returns false when the flag was never saved.
        boolean ret = eventModelPreferences.getBoolean("PAD_EXPIRE_DIALOG", false);
        return ret;
    }

    /**
     * パッドの使用期限のダイアログ表示した時間（つまり現在）を記録する
     *
     * @param context Context
     */
    public static void markPadExpireDialogShown(Context context) {
        // Current time in milliseconds since the epoch; wrapping it in a Date does not change the
        // value.
        long date = (new Date(System.currentTimeMillis())).getTime();
        savePadExpireDate(context, date);
    }

    /**
     * パッドの使用期限ダイアログの表示日時を保存する
     *
     * @param context Context
     * @param date long date
     */
    private static void savePadExpireDate(Context context, long date) {
        if (null == context) {
            return;
        }

        SharedPreferences eventModelPreferences
            = context.getSharedPreferences("firebase_preference", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = eventModelPreferences.edit();
        // Milliseconds since the epoch; 0 is the cleared state that daysSincePadExpireDate reads
        // as "not saved".
        editor.putLong("PAD_EXPIRE_DIALOG_SHOW_DATE", date);
        editor.apply();
    }

    /**
     * パッドの使用期限ダイアログの表示日時を消去する
     *
     * @param context Context
     */
    public static void clearPadExpireDate(Context context) {
        // Writing 0 makes daysSincePadExpireDate return -1 afterwards.
        savePadExpireDate(context, 0);
    }

    /**
     * 現在の日付と「パッドの使用期限のダイアログ表示日時」の差（日数）を求める
     *
     * @param context Context
     * @return int 経過日数（未保存時は-1）
     */
    public static int daysSincePadExpireDate(Context context) {
        // Returns -1 both for a null context and when no positive timestamp is stored.
        if (null == context) {
            return -1;
        }

        SharedPreferences eventModelPreferences
            = context.getSharedPreferences("firebase_preference", Context.MODE_PRIVATE);

        long lastDizzy
            = eventModelPreferences.getLong("PAD_EXPIRE_DIALOG_SHOW_DATE", 0);
        // Any value of 0 or below, including the default for a missing key, counts as no saved
        // date.
        if ((long) 0 >= lastDizzy) {
            // 日付データが未保存
            return -1;
        }

        final Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(lastDizzy);

        Calendar current = Calendar.getInstance();
        int currentYear = current.get(Calendar.YEAR);
        int lastDizzyYear = cal.get(Calendar.YEAR);

        int extractDayOfYear = 0;
        // Counts calendar days, not 24-hour periods. It adds the length of each year from the
        // saved year up to (not including) the current year, then the current day-of-year, and
        // subtracts the saved day-of-year. Example: saved on day 364 of a 365-day year and now on
        // January 2 of the next year: 365 + 2 − 364 = 3.
        if (lastDizzyYear < currentYear) {
            for (int i = 0; i < (currentYear - lastDizzyYear); i++) {
                // 年跨ぎ対応
                final Calendar specifyYear = Calendar.getInstance();
                // specifyYear starts at the current time. Moving it to the last day of December of
                // the given year makes DAY_OF_YEAR equal that year's length, 365 or 366.
                specifyYear.set(Calendar.YEAR, (lastDizzyYear + i));
                specifyYear.set(Calendar.MONTH, Calendar.DECEMBER);
                specifyYear.set(Calendar.DAY_OF_MONTH, specifyYear.getActualMaximum(Calendar.DAY_OF_MONTH));

                // その年末の年日数を足し込む。そして今年の日数を足し込めば出来る。
                extractDayOfYear += specifyYear.get(Calendar.DAY_OF_YEAR);
            }
        }
        extractDayOfYear += current.get(Calendar.DAY_OF_YEAR);

        // Within the same year this is just the day-of-year difference; a saved date later in the
        // year than today gives a negative number.
        return (extractDayOfYear - cal.get(Calendar.DAY_OF_YEAR));
    }

    /**
     * イベントを送る
     *
     * @param activity Activity
     * @param reason String イベント名
     * @param bundle Bundle
     */
    public static void logActivityEvent(Activity activity, String reason, Bundle bundle) {
        // Rejects a null activity or a null or empty event name, logging an error. The bundle is
        // passed through as given, so it may be null.
        if (null == activity || TextUtils.isEmpty(reason)) {
            Logger.logError("activity or message null fail to send event");
            return;
        }

        // Requires the activity's application to be TensApplication for the cast.
        FirebaseAnalytics analytics = ((TensApplication) activity.getApplication()).getFirebaseAnalytics();
        analytics.logEvent(reason, bundle);
    }

    /**
     * イベントを送る
     *
     * @param fragment Fragment
     * @param reason String イベント名
     * @param bundle Bundle
     */
    private static void logFragmentEvent(Fragment fragment, String reason, Bundle bundle) {
        // Same name check as logActivityEvent. Only fragment is null-checked here; the public
        // callers other than logPainAreas check getActivity() and its application before calling.
        if (null == fragment || TextUtils.isEmpty(reason)) {
            Logger.logError("fragment or message null fail to send event");
            return;
        }

        // Needs the fragment attached to an activity whose application is TensApplication, or this
        // line throws.
        FirebaseAnalytics analytics = ((TensApplication) fragment.getActivity().getApplication()).getFirebaseAnalytics();
        analytics.logEvent(reason, bundle);
    }

}
