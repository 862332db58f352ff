/*
 * Forwards utility log calls to FileLogger under the fixed caller name [UTIL], passing the varargs
 * array straight through as the message arguments.
 */
package jp.co.ixdadex.healthcare.communicationlibrary.util;

public final class UtilLogger {

    private static final String CALLER_CLASS = "[UTIL]";

    public static void logError(String logTag, String methodName, Throwable tr, Object... e) {
        FileLogger.errorWithThrowable(CALLER_CLASS, logTag, methodName, tr, e);
    }

    public static void logWarn(String logTag, String methodName, Object... e) {
        FileLogger.warn(CALLER_CLASS, logTag, methodName, e);
    }


}
