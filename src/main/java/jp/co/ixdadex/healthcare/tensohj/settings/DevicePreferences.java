/*
 * Stores and reads per-device values in the private SharedPreferences file "device", one key per
 * value built from the device number, such as KEY_DEVICE_2_UUID for viewId 2. Every method first
 * checks the context: savers then do nothing, and getters return the same default they give for a
 * missing key. Enum values are kept as ordinals and turned back into constants with
 * AppUtils.enumAt.
 */
package jp.co.ixdadex.healthcare.tensohj.settings;

import android.content.Context;
import android.content.SharedPreferences;

import jp.co.ixdadex.healthcare.tensohj.dialog.AppUtils;

/**
 * デバイスプリファレンス
 */
public final class DevicePreferences {

    /**
     * デバイスの情報を保存する。
     *
     * @param context application context
     * @param viewId デバイス番号
     * @param localName ローカル名
     * @param uuid UUID
     */
    public static void saveDevice(final Context context, final int viewId, final String localName, final String uuid) {
        if (context == null) {
            return;
        }

        // Both strings go into one editor so they land in a single apply(); apply updates memory
        // at once and writes the file in the background, so a following getLocalName already sees
        // the new value.
        SharedPreferences.Editor editor = context.getSharedPreferences("device", Context.MODE_PRIVATE).edit();
        // A null localName or uuid passed here removes that key, since Editor.putString treats
        // null as a removal.
        editor.putString(String.format("KEY_DEVICE_%1$d_LOCALNAME", viewId), localName);
        editor.putString(String.format("KEY_DEVICE_%1$d_UUID", viewId), uuid);
        editor.apply();
    }

    /**
     * LocalNameを取得。
     *
     * @param context application context
     * @param viewId デバイス番号
     * @return LocalName
     */
    public static String getLocalName(final Context context, final int viewId) {
        if (context == null) {
            return null;
        }

        SharedPreferences preferences = context.getSharedPreferences("device", Context.MODE_PRIVATE);
        // Returns null both when nothing was saved for this viewId and when context is null.
        return preferences.getString(String.format("KEY_DEVICE_%1$d_LOCALNAME", viewId), null);
    }

    /**
     * UUIDを取得。
     *
     * @param context application context
     * @param viewId デバイス番号
     * @return UUID
     */
    public static String getUuid(final Context context, final int viewId) {
        if (context == null) {
            return null;
        }

        SharedPreferences preferences = context.getSharedPreferences("device", Context.MODE_PRIVATE);
        return preferences.getString(String.format("KEY_DEVICE_%1$d_UUID", viewId), null);
    }

    /**
     * CHANNEL情報を保存する。
     *
     * @param context application context
     * @param viewId デバイス番号
     * @param channel チャンネル
     */
    public static void saveChannel(final Context context, final int viewId, final int channel) {
        if (context == null) {
            return;
        }

        SharedPreferences.Editor editor = context.getSharedPreferences("device", Context.MODE_PRIVATE).edit();
        // Stored as an int under KEY_DEVICE_n_CHANNEL, the same key getChannel reads.
        editor.putInt(String.format("KEY_DEVICE_%1$d_CHANNEL", viewId), channel);
        editor.apply();
    }

    /**
     * チャンネル番号を取得。
     *
     * @param context application context
     * @param viewId デバイス番号
     */
    public static int getChannel(final Context context, final int viewId) {
        if (context == null) {
            // -1 means no channel: it is returned for a null context and for a viewId whose
            // channel was never saved.
            return -1;
        }

        SharedPreferences preferences = context.getSharedPreferences("device", Context.MODE_PRIVATE);
        return preferences.getInt(String.format("KEY_DEVICE_%1$d_CHANNEL", viewId), -1);
    }

    /**
     * 端末識別子情報を保存する。
     *
     * @param context application context
     * @param viewId デバイス番号
     * @param verificationIdentifier 端末識別子
     */
    public static void saveVerificationIdentifier(final Context context, final int viewId, final int verificationIdentifier) {
        if (context == null) {
            return;
        }

        SharedPreferences.Editor editor = context.getSharedPreferences("device", Context.MODE_PRIVATE).edit();
        editor.putInt(String.format("KEY_DEVICE_%1$d_VERIFICATIONIDENTIFIER", viewId), verificationIdentifier);
        editor.apply();
    }

    /**
     * 端末識別子を取得。
     *
     * @param context application context
     * @param viewId デバイス番号
     */
    public static int getVerificationIdentifier(final Context context, final int viewId) {
        if (context == null) {
            // 0xFFFF is returned both for a null context and when no identifier is stored, so
            // callers can't tell the two apart.
            return 0xFFFF;
        }

        SharedPreferences preferences = context.getSharedPreferences("device", Context.MODE_PRIVATE);
        return preferences.getInt(String.format("KEY_DEVICE_%1$d_VERIFICATIONIDENTIFIER", viewId), 0xFFFF);
    }

    /**
     * 治療時間を取得。
     *
     * @param context application context
     * @param viewId デバイス番号
     */
    public static int getTreatmentTimeMin(final Context context, final int viewId) {
        if (context == null) {
            return -1;
        }

        SharedPreferences preferences = context.getSharedPreferences("device", Context.MODE_PRIVATE);
        // -1 here likewise stands for no stored time.
        return preferences.getInt(String.format("KEY_DEVICE_%1$d_TREATMENT_TIME_MIN", viewId), -1);
    }

    /**
     * 治療部位を取得。
     *
     * @param context application context
     * @param viewId デバイス番号
     * @return 部位
     */
    public static AppUtils.BodyPart getBodyPart(final Context context, final int viewId) {
        if (context == null) {
            return AppUtils.BodyPart.Unknown;
        }

        SharedPreferences preferences = context.getSharedPreferences("device", Context.MODE_PRIVATE);
        // The stored int is an ordinal, so reordering the BodyPart constants would change what
        // already saved values decode to; a missing key decodes to Unknown.
        int value = preferences.getInt(String.format("KEY_DEVICE_%1$d_TREATMENT_BODY_PART", viewId), AppUtils.BodyPart.Unknown.ordinal());
        return AppUtils.enumAt(AppUtils.BodyPart.class, value);
    }

    /**
     * 治療モードを保存する。
     *
     * @param courseMode 治療モード
     */
    public static void saveCourseMode(final Context context, final int viewId, DeviceController.TreatmentType courseMode) {
        if (context == null) {
            return;
        }

        SharedPreferences.Editor editor = context.getSharedPreferences("device", Context.MODE_PRIVATE).edit();
        // courseMode must be non-null, since ordinal() is called on it; this ordinal is what
        // getCourseMode maps back.
        editor.putInt(String.format("KEY_DEVICE_%1$d_TREATMENT_COURSE_MODE", viewId), courseMode.ordinal());
        editor.apply();
    }

    /**
     * 治療モードを取得。
     *
     * @param context application context
     * @param viewId デバイス番号
     * @return 治療モード
     */
    public static DeviceController.TreatmentType getCourseMode(final Context context, final int viewId) {
        if (context == null) {
            return DeviceController.TreatmentType.Unknown;
        }

        SharedPreferences preferences = context.getSharedPreferences("device", Context.MODE_PRIVATE);
        // Unknown's ordinal is the default, so a device with no saved mode, like a null context,
        // comes back as TreatmentType.Unknown.
        int value = preferences.getInt(String.format("KEY_DEVICE_%1$d_TREATMENT_COURSE_MODE", viewId), DeviceController.TreatmentType.Unknown.ordinal());
        return AppUtils.enumAt(DeviceController.TreatmentType.class, value);
    }
}
