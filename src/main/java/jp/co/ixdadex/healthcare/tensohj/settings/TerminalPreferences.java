/*
 * Persists terminal-level Bluetooth bond values and a terminal mode in the SharedPreferences file
 * named "terminal", opened in private mode 0. Bond values are stored and returned verbatim. The
 * mode is translated between display strings and saved strings in both directions, so setMode and
 * getMode must keep the same resource pairs. Every method does nothing, or returns null, when the
 * context is null.
 */
package jp.co.ixdadex.healthcare.tensohj.settings;

import android.content.Context;
import android.content.SharedPreferences;

import jp.co.ixdadex.healthcare.tensohj.R;

public final class TerminalPreferences {
    public static String createBondValue;

    public static void setCreateBond(Context context, String str) {
        if (context == null) {
            return;
        }
        // commit writes synchronously and its boolean result is dropped. A null str removes the
        // key, so getCreateBond then returns null.
        context.getSharedPreferences("terminal", 0).edit().putString("KEY_CREATE_BOND", str).commit();
    }

    public static void setRemoveBond(Context context, String str) {
        if (context == null) {
            return;
        }
        context.getSharedPreferences("terminal", 0).edit().putString("KEY_REMOVE_BOND", str).commit();
    }

    public static String getCreateBond(Context context) {
        if (context != null) {
            // Returns null both when nothing was saved and when the context is null, so callers
            // cannot tell the two apart.
            return context.getSharedPreferences("terminal", 0).getString("KEY_CREATE_BOND", null);
        }
        return null;
    }

    public static String getRemoveBond(Context context) {
        if (context != null) {
            return context.getSharedPreferences("terminal", 0).getString("KEY_REMOVE_BOND", null);
        }
        return null;
    }

    // Stores the display mode name as its saved (persisted) counterpart
    public static void setMode(Context context, String str) {
        String string3;
        if (context == null) {
            return;
        }
        SharedPreferences.Editor edit = context.getSharedPreferences("terminal", 0).edit();
        // For example, a str equal to the mode1 display string saves the mode1 save string. Any
        // other str, including null, saves the automatic save string.
        if (context.getString(R.string.terminal_mode_mode1).equals(str)) {
            string3 = context.getString(R.string.terminal_mode_save_mode1);
        } else if (context.getString(R.string.terminal_mode_mode2).equals(str)) {
            string3 = context.getString(R.string.terminal_mode_save_mode2);
        } else {
            string3 = context.getString(R.string.terminal_mode_save_automatic);
        }
        // apply writes asynchronously, unlike the bond setters, which use commit.
        edit.putString("KEY_MODE", string3).apply();
    }

    // Maps the saved mode back to its display name
    public static String getMode(Context context) {
        String string3;
        if (context != null) {
            // When nothing is saved, the default is the automatic display string, not a save
            // string. Unless it equals one of the two save strings, it reaches the final else, so
            // an empty preference yields the automatic display name.
            String string4 = context.getSharedPreferences("terminal", 0).getString("KEY_MODE", context.getString(R.string.terminal_mode_automatic));
            if (context.getString(R.string.terminal_mode_save_mode1).equals(string4)) {
                string3 = context.getString(R.string.terminal_mode_mode1);
            } else if (context.getString(R.string.terminal_mode_save_mode2).equals(string4)) {
                string3 = context.getString(R.string.terminal_mode_mode2);
            } else {
                string3 = context.getString(R.string.terminal_mode_automatic);
            }
            return string3;
        }
        return null;
    }
}
