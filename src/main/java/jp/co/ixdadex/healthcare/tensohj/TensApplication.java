/*
 * Initializes app-wide services when the process starts: the debug logger context, Realm, the
 * region area and a display locale. It then registers the RootActivityTracker. It also hands out
 * one lazily created FirebaseAnalytics instance.
 */
package jp.co.ixdadex.healthcare.tensohj;

import android.app.Application;

import com.google.firebase.analytics.FirebaseAnalytics;

import io.realm.Realm;

import java.util.Locale;

import jp.co.ixdadex.healthcare.tensohj.analytics.DebugLogger;
import jp.co.ixdadex.healthcare.tensohj.settings.RegionSettings;

public class TensApplication extends Application {

    /**
     * Root activity tracker object.
     */
    public RootActivityTracker activityTracker;

    /**
     * The firebase analytics variable;
     */
    private FirebaseAnalytics analytics;

    @Override
    public void onCreate() {
        super.onCreate();

        // Logger writes its lines through DebugLogger, which drops them until it has a context.
        DebugLogger.getInstance().context = this;

        // Realm must be initialized here before any Realm.getInstance call, such as the one in
        // TreatmentRecordStore.openRealm.
        Realm.init(this);

        RegionSettings.getInstance().refreshArea(this);

        // サポートしている言語か否かを確認し、サポートしていない言語の場合は英語にする。
        RegionSettings regionSettings = RegionSettings.getInstance();

        Locale locale = Locale.getDefault();
        boolean isSupport = false;
        // Only the language code is compared: with a default of fr_CA and some Area whose language
        // is "fr", the full default locale, country included, is kept.
        for (RegionSettings.Area area : RegionSettings.Area.values()) {
            if (area.language.equals(locale.getLanguage())) {
                // サポートしている言語の場合はその言語にする。
                regionSettings.locale = Locale.getDefault();
                isSupport = true;
                break;
            }
        }

        // No Area language matched, so English with the US locale is used.
        if (!isSupport) {
            // 英語.
            regionSettings.locale = Locale.US;
        }

        // activityTracker stays null until this point in onCreate.
        activityTracker = new RootActivityTracker();
        this.registerActivityLifecycleCallbacks(activityTracker);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();

        this.unregisterActivityLifecycleCallbacks(activityTracker);
    }

    ////////////////////////////////////////////////////////////////
    // Public method.
    ////////////////////////////////////////////////////////////////

    /**
     * Get a firebase analytics instance.
     *
     * @return The firebase analytics instance.
     */
    public final synchronized FirebaseAnalytics getFirebaseAnalytics() {
        // Created on the first call; synchronized so concurrent callers all get the same instance.
        if (analytics == null) {
            analytics = FirebaseAnalytics.getInstance(this);
        }
        return analytics;
    }
}
