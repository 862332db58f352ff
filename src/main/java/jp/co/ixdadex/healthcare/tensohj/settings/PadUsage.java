/*
 * Reads and resets a pad usage counter and reads a first-use time, all kept under fixed keys in
 * the private "pad_used" SharedPreferences file; with a null context, the readers return false or
 * 0.
 */
package jp.co.ixdadex.healthcare.tensohj.settings;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * パッド使用状況アクセスクラス.
 */
public final class PadUsage {

    /**
     * パッドの使用回数が上限に達しているかを確認する.
     * @param ctx アプリケーションコンテキスト.
     * @return  {@code true} 使用回数が到達している場合 {@code false} 使用制限を越えていない場合
     */
    public static boolean isPadUsageLimitReached(final Context ctx) {

        if (ctx == null) {
            return false;
        }

        SharedPreferences data = ctx.getSharedPreferences("pad_used",
                Context.MODE_PRIVATE);
        int pd = data.getInt("KEY_PAD_USED_COUNTER", 0);
        // The limit is 30 uses: a stored count of 30 or more gives true and 29 gives false, and an
        // unset counter reads as 0.
        if (pd >= 30) {
            return true;
        }

        return false;
    }

    /**
     * パッド使用回数のリセットを行う.
     *
     * @param ctx アプリケーションコンテキスト
     */
    public static void resetPadUsage(final Context ctx) {
        // Unlike the readers, this method has no null check, so ctx must be non-null.
        SharedPreferences pd = ctx.getSharedPreferences("pad_used",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pd.edit();
        // Only the counter is reset; KEY_PAD_FIRST_USE_DATE keeps its value.
        edit.putInt("KEY_PAD_USED_COUNTER", 0);
        edit.apply();
    }

    /**
     * パッド使用回数を取得する.
     *
     * @param ctx アプリケーションコンテキスト
     * @return パッド使用回数. コンテキストがない場合は0
     */
    public static int getPadUsageCount(final Context ctx) {

        if (ctx == null) {
            return 0;
        }

        SharedPreferences data = ctx.getSharedPreferences("pad_used",
                Context.MODE_PRIVATE);

        return  data.getInt("KEY_PAD_USED_COUNTER", 0);
    }

    /**
     * パッドの最初の使用日時を取得する.
     *
     * @param ctx アプリケーションコンテキスト
     * @return 最初の使用日時
     */
    public static long getFirstUseDate(final Context ctx) {

        if (ctx == null) {
            return 0;
        }

        SharedPreferences data = ctx.getSharedPreferences("pad_used",
                Context.MODE_PRIVATE);
        // Returns 0 when nothing has been saved, the same value as for a null context.
        long pd = data.getLong("KEY_PAD_FIRST_USE_DATE", 0);
        return pd;
    }
}
