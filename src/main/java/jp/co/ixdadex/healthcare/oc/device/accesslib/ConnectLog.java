package jp.co.ixdadex.healthcare.oc.device.accesslib;

import jp.co.ixdadex.healthcare.communicationlibrary.util.FileLogger;

/**
 * Logger of the access library. Every call goes to FileLogger with "[ACL]" as the first tag, the
 * calling class as the second and the calling method as the method name. The same levels are
 * reachable under the two sets of names the library's files use: enter/debug/... and logEntry/
 * logDebug/....
 */
public final class ConnectLog {
    private static final String TAG = "[ACL]";

    private ConnectLog() {
    }

    public static void enter(Object... args) { write('I', "Start ", args); }
    public static void exit(Object... args) { write('I', "End ", args); }
    public static void mark(Object... args) { write('I', "", args); }
    public static void debug(Object... args) { write('I', "", args); }
    public static void info(Object... args) { write('I', "", args); }
    public static void warn(Object... args) { write('W', "", args); }
    public static void error(Object... args) { write('E', "", args); }

    public static void logEntry(Object... args) { write('I', "Start ", args); }
    public static void logDebug(Object... args) { write('I', "", args); }
    public static void logInfo(Object... args) { write('I', "", args); }
    public static void logWarning(Object... args) { write('W', "", args); }
    public static void logError(Object... args) { write('E', "", args); }
    public static void logFatal(Object... args) { write('E', "", args); }

    // The first stack frame outside this class is the caller.
    private static void write(char level, String mark, Object... args) {
        String tag = "";
        String method = "";
        for (StackTraceElement element : new Throwable().getStackTrace()) {
            if (!ConnectLog.class.getName().equals(element.getClassName())) {
                tag = element.getClassName().substring(element.getClassName().lastIndexOf('.') + 1);
                method = element.getMethodName();
                break;
            }
        }
        Object[] entry = new Object[args.length + 1];
        entry[0] = mark;
        System.arraycopy(args, 0, entry, 1, args.length);
        if ('E' == level) {
            FileLogger.error(TAG, tag, method, entry);
        } else if ('W' == level) {
            FileLogger.warn(TAG, tag, method, entry);
        } else {
            FileLogger.info(TAG, tag, method, entry);
        }
    }
}
