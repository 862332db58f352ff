/*
 * Holds two public string key constants, each initialized to null.
 */
package jp.co.ixdadex.healthcare.tensohj;

public final class AnalyticsKeys {
    public static final String KEY_PRIMARY = null;

    public static final String KEY_SECONDARY = null;
}
