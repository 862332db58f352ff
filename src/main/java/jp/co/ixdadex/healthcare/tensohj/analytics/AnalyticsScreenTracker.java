/*
 * Maps screens to the names reported to Firebase Analytics. Fragments are looked up by their
 * class's simple name, and treatment screens by a TreatmentScreen constant. The send methods fetch
 * the application's shared FirebaseAnalytics and set the current screen when a name is found, only
 * logging otherwise. The getter methods return the mapped name or "Unknown". Both tables are built
 * once in static initializers and wrapped as unmodifiable.
 */
package jp.co.ixdadex.healthcare.tensohj.analytics;

import androidx.fragment.app.Fragment;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import jp.co.ixdadex.healthcare.tensohj.TensApplication;
import jp.co.ixdadex.healthcare.tensohj.activity.RootActivity;
import jp.co.ixdadex.healthcare.tensohj.dialog.Logger;

/**
 * アクセス解析用ツール.
 */
public final class AnalyticsScreenTracker {
    ////////////////////////////////////////////////////////////////
    // Public static variable.
    ////////////////////////////////////////////////////////////////

    /**
     * The Treatment Screen.
     */
    public enum TreatmentScreen {
        /**
         * Treatment Settings Screen.
         */
        TreatmentSettings,

        /**
         * Treatment Screen.
         */
        Treatment,

        /**
         * Landscape Treatment Screen.
         */
        TreatmentLandScape
    }

    /**
     * fragmentと対応するFirebaseアナリティクス用画面名.
     */
    private static final Map<String, String> fragmentNames;

    static {
        // Keys must equal Class.getSimpleName() exactly, so a renamed fragment class or a subclass
        // with its own name is not reported.
        Map<String, String> memoNames = new HashMap<>();
        memoNames.put("ConnectDeviceFragment", "Pairing/Connecting");
        memoNames.put("DeviceSearchFragment", "Searching Device");
        memoNames.put("HelpFragment", "Help top");
        memoNames.put("HelpWebViewFragment", "Help WEB");
        // Both help web view fragments report the same screen name.
        memoNames.put("HelpDirectWebViewFragment", "Help WEB");
        memoNames.put("SettingsFragment", "Settings");
        memoNames.put("AddPainFragment", "Pain Diary");
        memoNames.put("PainHistoryBodyViewFragment", "Pain History");
        memoNames.put("TreatmentHistoryFragment", "Session Log");
        // Shares "Setup Session" with TreatmentScreen.TreatmentSettings, so both paths report as
        // one screen.
        memoNames.put("TreatmentFragment", "Setup Session");
        memoNames.put("TutorialFragment", "Tutorial");
        memoNames.put("UserPolicyFragment", "Agreement");
        memoNames.put("PadManagementFragment", "Pad Management");
        memoNames.put("AreaSelectFragment", "Area Select");

        // Unmodifiable, so the table cannot change after class initialization.
        fragmentNames = Collections.unmodifiableMap(memoNames);
    }

    /**
     * 画面遷移enumと対応するFirebaseアナリティクス用画面名.
     */
    private static final Map<TreatmentScreen, String> enumNames;

    static {
        Map<TreatmentScreen, String> memoNames = new HashMap<>();
        memoNames.put(TreatmentScreen.TreatmentSettings, "Setup Session");
        memoNames.put(TreatmentScreen.Treatment, "During Session");
        memoNames.put(TreatmentScreen.TreatmentLandScape, "During session LandScape");
        enumNames = Collections.unmodifiableMap(memoNames);
    }

    ////////////////////////////////////////////////////////////////
    // Public static method.
    ////////////////////////////////////////////////////////////////

    /**
     * 現在の画面イベントを送信する.
     *
     * @param activity A activity.
     * @param screen   The screen.
     */
    public static void sendScreenEvent(final RootActivity activity, final TreatmentScreen screen) {
        if (activity != null) {
            // The cast requires the application to be a TensApplication; any other Application
            // type throws ClassCastException.
            FirebaseAnalytics analytics = ((TensApplication) activity.getApplication()).getFirebaseAnalytics();
            // A null screen is not a key in the HashMap, so it takes the not-found branch and
            // nothing is sent.
            if (enumNames.containsKey(screen)) {
                Logger.logDebug("FirebaseManager found:" + enumNames.get(screen));
                // Passing null as the class override leaves Firebase to use the activity's own
                // class name.
                analytics.setCurrentScreen(activity, enumNames.get(screen), null /* class override */);

            } else {
                Logger.logDebug("FirebaseManager not found:" + enumNames.get(screen));
            }
        } else {
            Logger.logError("activity null fail to send event");
        }
    }

    /**
     * 現在の画面イベントを送信する.
     *
     * @param fragment A fragment.
     */
    public static void sendFragmentScreenEvent(final Fragment fragment) {
        // The fragment itself must not be null; only a missing activity or application is handled,
        // by logging an error.
        if (fragment.getActivity() != null && fragment.getActivity().getApplication() != null) {
            FirebaseAnalytics analytics = ((TensApplication) fragment.getActivity().getApplication()).getFirebaseAnalytics();
            String fragmentClassName = fragment.getClass().getSimpleName();
            if (fragmentNames.containsKey(fragmentClassName)) {
                Logger.logDebug("FirebaseManager Fragment found:" + fragmentClassName);
                // Reported against the fragment's host activity, under the mapped name.
                analytics.setCurrentScreen(fragment.getActivity(), fragmentNames.get(fragmentClassName), null /* class override */);

            } else {
                Logger.logDebug("FirebaseManager Fragment not found:" + fragmentClassName);
            }
        } else {
            Logger.logError("fragment or activity null fail to send event");
        }
    }

    /**
     * 画面名を取得する.
     *
     * @param fragment a fragment.
     * @return screen name.
     */
    public static String getFragmentScreenName(final Fragment fragment) {
        // Returned when the fragment is null or its class name is not in the table.
        String result = "Unknown";

        if (fragment != null) {
            String fragmentClassName = fragment.getClass().getSimpleName();
            if (fragmentNames.containsKey(fragmentClassName)) {
                Logger.logDebug("Fragment found:" + fragmentClassName);
                result = fragmentNames.get(fragmentClassName);

            } else {
                Logger.logDebug("Fragment not found:" + fragmentClassName);
            }
        } else {
            Logger.logError("fragment or activity null fail");
        }
        return result;
    }

    /**
     * 画面名を取得する.
     *
     * @param screen treatment screen enum.
     * @return screen name.
     */
    public static String getScreenName(final TreatmentScreen screen) {
        // Also returned for a null or unmapped screen; for example, getScreenName(Treatment) gives
        // "During Session".
        String result = "Unknown";
        if (enumNames.containsKey(screen)) {
            Logger.logDebug("found:" + enumNames.get(screen));
            result = enumNames.get(screen);

        } else {
            Logger.logDebug("not found:" + enumNames.get(screen));
        }
        return result;
    }
}
