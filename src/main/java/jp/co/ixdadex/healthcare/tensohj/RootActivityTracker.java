/*
 * Listens to activity lifecycle callbacks and keeps two public fields for other code to read:
 * whether a RootActivity is currently resumed, and the most recently created activity. Resume and
 * pause of a RootActivity set and clear the flag. Creating an activity records it, and destroying
 * that same activity clears the reference.
 */
package jp.co.ixdadex.healthcare.tensohj;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import jp.co.ixdadex.healthcare.tensohj.activity.RootActivity;

/**
 * ルートアクティビティの表示状態と現在のアクティビティを追跡する.
 */
public final class RootActivityTracker implements Application.ActivityLifecycleCallbacks {
    ////////////////////////////////////////////////////////////////
    // Public variable.
    ////////////////////////////////////////////////////////////////

    /**
     * Is root activity resumed flag.
     */
    public boolean rootActivityResumed;

    /**
     * The current activity Context.
     */
    public Context currentActivity;

    ////////////////////////////////////////////////////////////////
    // Constructor
    ////////////////////////////////////////////////////////////////

    /**
     * Constructor.
     */
    RootActivityTracker() {
        rootActivityResumed = false;
        currentActivity = null;
    }

    ////////////////////////////////////////////////////////////////
    // Override the ActivityLifecycleCallback.
    ////////////////////////////////////////////////////////////////

    @Override
    public final void onActivityCreated(final Activity activity, final Bundle bundle) {
        // Set on creation, not on resume, so after returning to an older activity this still names
        // the last one created.
        currentActivity = activity;
    }

    @Override
    public final void onActivityStarted(final Activity activity) {
    }

    @Override
    public final void onActivityResumed(final Activity activity) {
        // instanceof also matches subclasses of RootActivity; other activities leave the flag
        // unchanged.
        if (activity instanceof RootActivity) {
            rootActivityResumed = true;
        }
    }

    @Override
    public final void onActivityPaused(final Activity activity) {
        if (activity instanceof RootActivity) {
            // Pausing a RootActivity clears the flag, so it is true only between that activity's
            // resume and its pause.
            rootActivityResumed = false;
        }
    }

    @Override
    public final void onActivityStopped(final Activity activity) {
    }

    @Override
    public final void onActivitySaveInstanceState(final Activity activity, final Bundle bundle) {
    }

    @Override
    public final void onActivityDestroyed(final Activity activity) {
        // Cleared only when the current activity itself is destroyed.
        if (currentActivity == activity) {
            currentActivity = null;
        }
    }
}
