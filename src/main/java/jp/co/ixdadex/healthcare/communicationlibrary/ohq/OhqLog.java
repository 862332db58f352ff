/*
 * Thin static wrappers that forward each call to FileLogger with the fixed "[OHQ]" prefix, so
 * every message from this package is grouped under it.
 */
package jp.co.ixdadex.healthcare.communicationlibrary.ohq;

import jp.co.ixdadex.healthcare.communicationlibrary.util.FileLogger;

public final class OhqLog {
    public static void info(String tag, String method, Object... objects) {
        FileLogger.info("[OHQ]", tag, method, objects);
    }

    public static void warn(String tag, String method, Object... objects) {
        FileLogger.warn("[OHQ]", tag, method, objects);
    }

    public static void error(String tag, String method, Object... objects) {
        FileLogger.error("[OHQ]", tag, method, objects);
    }
}
