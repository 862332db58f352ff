/*
 * Formats log lines with a level prefix and a tag giving the caller's simple class name, method
 * and line number, and passes them to DebugLogger. Nothing is sent to Android's Log itself. write
 * drops INFO-level lines and the start/end trace lines, so only debug and error messages are
 * recorded.
 */
package jp.co.ixdadex.healthcare.tensohj.dialog;

import android.util.Log;

import jp.co.ixdadex.healthcare.tensohj.analytics.DebugLogger;

public final class Logger {

    public static void logStart() {
        write(Log.DEBUG, "[S] " + callerTag());
    }

    public static void logStart(String message) {
        write(Log.DEBUG, "[S] " + callerTag() + " " + message);
    }

    public static void logEnd() {
        write(Log.DEBUG, "[E] " + callerTag());
    }

    public static void logEnd(String message) {
        write(Log.DEBUG, "[E] " + callerTag() + " " + message);
    }

    public static void logDebug(String message) {
        write(Log.DEBUG, "[DEBUG] " + callerTag() + " " + message);
    }

    public static void logDebugMessage(String message) {
        write(Log.DEBUG, "[DEBUG] " + callerTag() + " " + message);
    }

    public static void logInfo(String message) {
        write(Log.INFO, "[INFO] " + callerTag() + " " + message);
    }

    public static void logError(String message) {
        write(Log.ERROR, "[ERROR] " + callerTag() + " " + message);
    }

    /**
     * Index 4 is taken as the frame of the code that called the public Logger method. This holds
     * only while each log method calls callerTag directly, and adding another wrapper layer would
     * shift it.
     */
    private static String callerTag() {
        StackTraceElement[] stacks = Thread.currentThread().getStackTrace();
        StackTraceElement stack = stacks[4];
        String className = stack.getClassName();
        className = className.substring(className.lastIndexOf(".") + 1);
        String method = stack.getMethodName();
        int line = stack.getLineNumber();
        String tag = className + "#" + method + ":" + line;
        return tag;
    }

    /**
     * logInfo passes Log.INFO, which is not in the list below, so its lines are discarded.
     */
    private static void write(int priority, String message) {
        // Only DEBUG, WARN, ERROR and ASSERT are written to the debug log.
        if (priority == Log.DEBUG
                || priority == Log.WARN
                || priority == Log.ERROR
                || priority == Log.ASSERT) {
            // [S]/[E] trace lines are not written
            if (!message.startsWith("[S]") && !message.startsWith("[E]")) {
                DebugLogger.getInstance().log(message);
            }
        }

    }
}
