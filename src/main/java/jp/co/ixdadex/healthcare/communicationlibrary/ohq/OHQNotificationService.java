/*
 * Forwards every posted status-bar notification as a local broadcast with action
 * ACTION_NOTIFICATION_POSTED, carrying the StatusBarNotification under the extra
 * statusBarNotification. Which LocalBroadcastManager sends it depends on the static context that
 * OhqBleManager's constructor sets through setContext. The other listener callbacks do nothing
 * beyond the superclass.
 */
package jp.co.ixdadex.healthcare.communicationlibrary.ohq;

import android.content.Context;
import android.content.Intent;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class OHQNotificationService extends NotificationListenerService {

    /**
     * Shared by every instance of the service in the process, and null until setContext is first
     * called.
     */
    private static Context context = null;

    protected static void setContext(Context context) {
        OHQNotificationService.context = context;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onListenerConnected() {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        Intent intent = new Intent("ACTION_NOTIFICATION_POSTED");
        intent.putExtra("statusBarNotification", sbn);
        // Uses the static context, or this service when no OhqBleManager has set one yet.
        LocalBroadcastManager.getInstance(OHQNotificationService.context != null
                ? OHQNotificationService.context : this).sendBroadcast(intent);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
    }
}
