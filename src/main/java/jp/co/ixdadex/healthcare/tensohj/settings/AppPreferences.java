/*
 * Reads and writes app settings and retention markers in two private SharedPreferences files,
 * "settings" and "retention_event". Each static method opens its file by name, so the class itself
 * holds no state. With a null context, setters return silently and getters return a fixed
 * fallback; getters also return a default when the key has never been written. A setter and its
 * getter must use the same file name and key string, because a mismatch silently reads the
 * default. The two date helpers cut the time down to local midnight of its day before storing it.
 */
package jp.co.ixdadex.healthcare.tensohj.settings;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import jp.co.ixdadex.healthcare.tensohj.dialog.AppUtils;

public final class AppPreferences {
    /**
     * 選択されたエリアを保存する.
     * <pre>
     * エリアの序数を保存する.
     * </pre>
     *
     * @param ctx アプリケーションコンテキスト
     * @param area 選択されたエリア
     */
    public static void setSelectedArea(final Context ctx, final RegionSettings.Area area) {
        // A null context makes the save a no-op; area must be non-null because its ordinal is read
        // below.
        if (ctx == null) {
            return;
        }
        SharedPreferences data = ctx.getSharedPreferences("settings",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = data.edit();

        // Only the ordinal is stored, so reordering or inserting RegionSettings.Area constants
        // changes which area an existing saved value maps back to.
        editor.putInt("KEY_SELECTED_AREA", area.ordinal());
        // apply updates the in-memory preferences at once and writes to disk in the background.
        editor.apply();
    }

    /**
     * 選択されたエリアを取得する.
     *
     * @param ctx アプリケーションコンテキスト
     * @return 選択されているエリア.
     */
    public static RegionSettings.Area getSelectedArea(final Context ctx) {
        // With no context the fallback is Japan directly, rather than Area.getDefault(), which is
        // used below when the key is absent.
        if (ctx == null) {
            return RegionSettings.Area.Japan;
        }
        SharedPreferences data = ctx.getSharedPreferences(
                "settings", Context.MODE_PRIVATE);
        int index = data.getInt("KEY_SELECTED_AREA",
                RegionSettings.Area.getDefault().ordinal());
        // The stored ordinal is turned back into an Area constant via AppUtils.enumAt.
        return AppUtils.enumAt(RegionSettings.Area.class, index);
    }

    /**
     * 利用規約に同意したかどうかを取得する.
     *
     * @param ctx アプリケーションコンテキスト
     * @return 利用規約に同意していればtrue,同意していなければfalse
     */
    public static boolean isUserPolicyAgreed(final Context ctx) {
        if (ctx == null) {
            return false;
        }
        // Defaults to false when the key is absent, so the policy counts as not agreed until true
        // has been saved under this key.
        return ctx.getSharedPreferences("settings", Context.MODE_PRIVATE)
                .getBoolean("KEY_USER_POLICY_AGREEMENT", false);
    }

    /**
     * マーケティング情報のチェック状態を保存する.
     *
     * @param ctx アプリケーションコンテキスト
     * @param check チェック状態
     */
    public static void setMarketingInfoChecked(final Context ctx , final boolean check) {
        if (ctx == null) {
            return;
        }
        SharedPreferences data = ctx.getSharedPreferences("settings",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor =  data.edit();
        editor.putBoolean("KEY_MARKETING_INFO_CHECK", check);
        // commit writes synchronously on the calling thread, unlike apply used by the other
        // setters; its boolean result is ignored here.
        editor.commit();
    }

    /**
     * 最大強さ設定フラグを保存する.
     *
     * @param ctx アプリケーションコンテキスト
     * @param maximumIntensity trueの場合に最大強さ設定を行う
     */
    public static void setMaximumIntensityEnabled(final Context ctx, final boolean maximumIntensity) {
        if (ctx == null) {
            return;
        }
        SharedPreferences data = ctx.getSharedPreferences("settings",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor =  data.edit();
        editor.putBoolean("KEY_MAXIMUM_INTENSITY", maximumIntensity);
        editor.apply();
    }

    /**
     * 最大強さ設定フラグを返す.
     *
     * @param ctx アプリケーションコンテキスト
     * @return 最大強さ設定を行う場合true
     */
    public static boolean isMaximumIntensityEnabled(final Context ctx) {
        if (ctx == null) {
            return false;
        }

        return ctx.getSharedPreferences("settings", Context.MODE_PRIVATE)
                .getBoolean("KEY_MAXIMUM_INTENSITY", false);

    }

    /**
     * 最大強さ数値を保存する.
     *
     * @param ctx アプリケーションコンテキスト
     * @param value 最大強さ数値
     */
    public static void setMaximumIntensityValue(final Context ctx, final int value) {
        if (ctx == null) {
            return;
        }
        SharedPreferences data = ctx.getSharedPreferences("settings",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor =  data.edit();
        editor.putInt("KEY_MAXIMUM_INTENSITY_VALUE", value);
        editor.apply();
    }

    /**
     * 最大強さ数値を返す.
     *
     * @param ctx アプリケーションコンテキスト
     * @return 設定した最大強さ数値. 初期値は20
     */
    public static int getMaximumIntensityValue(final Context ctx) {
        if (ctx == null) {
            // 20 is both the null-context fallback and the default for a missing key, so both
            // paths agree.
            return 20;
        }
        return ctx.getSharedPreferences("settings", Context.MODE_PRIVATE)
                .getInt("KEY_MAXIMUM_INTENSITY_VALUE", 20);
    }

    /**
     * 施療終了時のアラーム設定.
     *
     * @param ctx アプリケーションコンテキスト
     * @return 施療終了時のアラーム設定の場合は true
     */
    public static boolean isAlarmOnTreatmentEnd(final Context ctx) {
        if (ctx == null) {
            // The alarm, alarm sound, popup guidance and guidance-type flags all default to true
            // when unset or when there is no context.
            return true;
        }
        return ctx.getSharedPreferences("settings", Context.MODE_PRIVATE)
                .getBoolean("KEY_ALARM_ON_THE_END_OF_TREATMENT", true);
    }

    /**
     * アラーム音設定.
     *
     * @param ctx アプリケーションコンテキスト
     * @return アラーム音が有効の場合は{@code true}
     */
    public static boolean isAlarmSoundEnabled(final Context ctx) {
        if (ctx == null) {
            return true;
        }
        return ctx.getSharedPreferences("settings", Context.MODE_PRIVATE)
                .getBoolean("KEY_ALARM_SOUND", true);
    }

    /**
     * ポップアップガイダンス設定.
     *
     * @param ctx アプリケーションコンテキスト
     * @return ポップアップガイダンスが有効の場合は{@code true}
     */
    public static boolean isPopupGuidanceEnabled(final Context ctx) {
        if (ctx == null) {
            return true;
        }
        return ctx.getSharedPreferences("settings", Context.MODE_PRIVATE)
                .getBoolean("KEY_POPUP_GUIDANCE", true);
    }
    /**
     * ガイダンス種別が強さかどうかを返す.
     *
     * @param ctx アプリケーションコンテキスト
     * @return 強さガイダンスの場合は{@code true}
     */
    public static boolean isGuidanceTypeIntensity(final Context ctx) {
        if (ctx == null) {
            return true;
        }
        return ctx.getSharedPreferences("settings", Context.MODE_PRIVATE)
                .getBoolean("KEY_GUIDANCE_TYPE_INTENSITY", true);
    }

    /**
     * チュートリアルのフラグを立てる.
     *
     * @param ctx アプリケーションコンテキスト
     */
    public static void markRetentionTutorialShown(final Context ctx) {
        if (ctx == null) {
            return;
        }
        // Retention flags live in the separate "retention_event" file, not in "settings".
        SharedPreferences data = ctx.getSharedPreferences("retention_event",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor =  data.edit();
        editor.putBoolean("KEY_RETENTION_TUTORIAL", false);
        editor.apply();
    }



    /**
     * チュートリアルのフラグを返す.
     *
     * @param ctx アプリケーションコンテキスト
     * @return フラグが立っている場合{@code true}
     */
    public static boolean isRetentionTutorialShown(final Context ctx) {
        if (ctx == null) {
            return false;
        }
        return ctx.getSharedPreferences("retention_event", Context.MODE_PRIVATE)
                .getBoolean("KEY_RETENTION_TUTORIAL", true);

    }

    /**
     * 規約のフラグを立てる.
     *
     * @param ctx アプリケーションコンテキスト
     */
    public static void markRetentionTurms(final Context ctx) {
        if (ctx == null) {
            return;
        }
        SharedPreferences data = ctx.getSharedPreferences("retention_event",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor =  data.edit();
        editor.putBoolean("KEY_RETENTION_TURMS", true);
        editor.apply();
    }

    /**
     * リダイレクトのフラグを保存する.
     *
     * @param ctx アプリケーションコンテキスト
     * @param redirect フラグ値
     */
    public static void setRetentionRairing(final Context ctx , final boolean redirect) {
        if (ctx == null) {
            return;
        }
        SharedPreferences data = ctx.getSharedPreferences("retention_event",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = data.edit();
        // Stored under KEY_RETENTION_RAIRING1, the same key isRetentionRairing reads.
        editor.putBoolean("KEY_RETENTION_RAIRING1", redirect);
        editor.apply();
    }

    /**
     * リダイレクトのフラグを返す.
     *
     * @param ctx アプリケーションコンテキスト
     * @return フラグ値
     */
    public static boolean isRetentionRairing(final Context ctx) {
        if (ctx == null) {
            return false;
        }
        return ctx.getSharedPreferences("retention_event", Context.MODE_PRIVATE)
                .getBoolean("KEY_RETENTION_RAIRING1", true);
    }

    /**
     * 初回フォアグラウンド表示の記録を取得する.
     *
     * @param ctx アプリケーションコンテキスト
     * @return 保存された文字列. 未保存の場合は空文字
     */
    public static String getFirstAppForeground(final Context ctx) {
        if (ctx == null) {
            // An empty string comes back both for a null context and for a missing key, so callers
            // cannot tell the two apart.
            return "";
        }
        return ctx.getSharedPreferences("retention_event", Context.MODE_PRIVATE)
                .getString("KEY_FIRST_APP_FOREGROUND", "");
    }

    /**
     * 最後に起動した日付を保存する.
     *
     * @param ctx アプリケーションコンテキスト
     */
    public static void saveLastStartDate(final Context ctx) {
        if (ctx == null) {
            return;
        }

        SharedPreferences data = ctx.getSharedPreferences("retention_event",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor =  data.edit();
        // SimpleDateFormat uses the default locale and time zone, so the day boundary is local.
        DateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        Date date = new Date(System.currentTimeMillis());
        long dateTime;
        // Formatting to yyyyMMdd and parsing back drops the time of day: 14:35 local becomes 00:00
        // of the same day, and getTime gives that midnight in epoch milliseconds.
        try {
            //時刻を切り捨てて日付のみにする
            dateTime = sdf.parse(sdf.format(date)).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
            // On a parse failure nothing is written, and any earlier value stays stored.
            return; // saving failed
        }
        // Stored as a long in milliseconds under KEY_LAST_START.
        editor.putLong("KEY_LAST_START", dateTime);
        editor.apply();
    }

    /**
     * 初回施療を行った年月日を保存する.
     *
     * @param ctx アプリケーションコンテキスト
     * @param date 初回施療開始日時
     */
    public static void saveFirstTherapyStart(final Context ctx, final Date date) {
        if (ctx == null) {
            return;
        }

        SharedPreferences data = ctx.getSharedPreferences("retention_event",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor =  data.edit();

        // date must be non-null, since it is passed straight to format.
        DateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        Date dateTime;
        try {
            // Same round trip as in saveLastStartDate: the given time becomes local midnight of
            // its day.
            dateTime = sdf.parse(sdf.format(date));
        } catch (ParseException e) {
            e.printStackTrace();
            return;
        }
        // String.valueOf on a Date yields its Date.toString text, not a yyyyMMdd string or
        // milliseconds, and getFirstTherapyStart returns that same text.
        editor.putString("KEY_FIRST_THERAPY_START", String.valueOf(dateTime));
        editor.apply();
    }

    /** 初回施療を行った年月日を取得する.
     *
     * @param ctx アプリケーションコンテキスト
     * @return 初回施療を行った年月日の文字列. 未保存の場合は空文字
     */
    public static String getFirstTherapyStart(final Context ctx) {
        if (ctx == null) {
            return "";
        }

        // An empty string means nothing has been saved under this key, or there is no context.
        return ctx.getSharedPreferences("retention_event", Context.MODE_PRIVATE)
                .getString("KEY_FIRST_THERAPY_START", "");
    }
}
