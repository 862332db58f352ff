/*
 * Turns a treatment-end alarm broadcast into a status-bar notification for one channel. It returns
 * without notifying when the context or package name is null, when the end alarm is off in
 * AppPreferences, or when the application's activity tracker reports RootActivity as resumed.
 * Otherwise it builds a notification whose text names the channel, adds sound and vibration only
 * when alarm sound is enabled, and posts it under the channel number while holding a wake lock.
 */
package jp.co.ixdadex.healthcare.tensohj.activity.receiver;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;

import jp.co.ixdadex.healthcare.tensohj.R;
import jp.co.ixdadex.healthcare.tensohj.TensApplication;
import jp.co.ixdadex.healthcare.tensohj.activity.RootActivity;
import jp.co.ixdadex.healthcare.tensohj.dialog.Logger;
import jp.co.ixdadex.healthcare.tensohj.settings.AppPreferences;

/**
 * 処置終了アラームブロードキャスト受信レシーバー
 */
public class AlarmReceiver extends BroadcastReceiver {

    @SuppressWarnings("deprecation")
    @Override
    public void onReceive(final Context context, final Intent intent) {
        Logger.logStart();

        // Checked first because every later step, from preference reads to system services, needs
        // the context.
        if (null == context || null == context.getPackageName()) {
            Logger.logEnd("context null or package name null");
            return;
        }

        // アラームOFFの場合は、ここでreturnする
        if (!AppPreferences.isAlarmOnTreatmentEnd(context)) {
            Logger.logEnd("application notification off settings");
            return;
        }

        // アプリがフォアグラウンド時の場合は、通知を出さない
        if ((null != context.getApplicationContext())
                && (((TensApplication) context.getApplicationContext()).activityTracker.rootActivityResumed)) {
            // Reached while RootActivity is resumed; the cast in the condition requires the
            // application context to be a TensApplication, or it throws ClassCastException.
            Logger.logEnd("application foreground");
            return;
        }

        // チャンネルを取得
        int channel = intent.getIntExtra("ChannelNo", 0);

        // 通知領域をタッチした時の動作を指定
        Intent contentIntent = new Intent(context, RootActivity.class);
         contentIntent.setAction("intent_action");
         // SINGLE_TOP lets a RootActivity already on top receive the tap through onNewIntent
         // instead of a new instance being stacked.
         contentIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // The channel number is the request code, so each channel gets its own PendingIntent and
        // FLAG_UPDATE_CURRENT makes a repeat alarm for the same channel update that one; without a
        // ChannelNo extra the channel is 0.
        PendingIntent contentPendingIntent = PendingIntent.getActivity(
                context,
                channel,
                contentIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(context, "ixdadexNotificationChannelId");

        // ロック画面での表示範囲を指定
        builder.setVisibility(NotificationCompat.VISIBILITY_PRIVATE);

        // 通知ウィンドウ引き出し時のタイトル
        builder.setContentTitle(context.getString(R.string.treatment_notification_title));

        // 通知ウィンドウ引き出し時のテキストを、チャンネル名から指定
        TypedArray channelNames = context.getResources().obtainTypedArray(R.array.entries_channel_name);
        // Only indexes inside entries_channel_name get a text: with a four-entry array, channel 3
        // shows the fourth name, while -1 or 4 only logs an error and the notification still goes
        // out without content text.
        if (0 <= channel && channel < channelNames.length()) {
            builder.setContentText(context.getString(R.string.treatment_will_end_soon,
                    channelNames.getString(channel)));
        } else {
            Logger.logError("failed channelNo:" + channel);
        }

        // Recycled on both branches, after its last use.
        channelNames.recycle();

        // 通知ウィンドウ引き出し時のアイコン
        builder.setSmallIcon(R.drawable.statusbar);

        // タッチ時に通知を消す
        builder.setAutoCancel(true);

        // 音設定があれば付加
        if (AppPreferences.isAlarmSoundEnabled(context)) {
            // 通知音、標準の「通知音」
            Uri soundUri =
                    RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            // Plays on the default notification stream with notification audio attributes.
            builder.setSound(soundUri);

            // バイブレーションとライトを付加
            builder.setDefaults(NotificationCompat.DEFAULT_VIBRATE | NotificationCompat.DEFAULT_LIGHTS);

        } else {
            // 音設定OFFの場合は、ライトのみ有効とする
            builder.setDefaults(NotificationCompat.DEFAULT_LIGHTS);
        }

        // 通知ウィンドウタッチ時の動作指定
        builder.setContentIntent(contentPendingIntent);

        // ロックを取得
        PowerManager.WakeLock wakeLock = ((PowerManager) context.getSystemService(Context.POWER_SERVICE))
            .newWakeLock((PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE), context.getString(R.string.app_name));
        // The wake lock is held only around the notify call and released right after it.
        wakeLock.acquire();

        // 通知を表示
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Using the channel as notification id means a new alarm for the same channel replaces its
        // earlier notification, while different channels stack side by side.
        notificationManager.notify(channel, builder.build());

        // ロックを解除
        wakeLock.release();

        Logger.logEnd();
        return;
    }
}
