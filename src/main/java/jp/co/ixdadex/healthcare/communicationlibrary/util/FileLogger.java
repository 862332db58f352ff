/*
 * Writes timestamped log lines to a rotating set of files in app-private storage without making
 * callers wait on file I/O. Each public level method checks logLevel and builds a "caller [thread]
 * tag#method" prefix and a message from its varargs. It then hands both to writeEntry, which
 * formats the line and queues it in pending under lock. Only the call that finds the queue empty
 * submits a drain task to a single-thread executor, and that task appends every queued line and
 * rotates among three files near 1 MiB. Lines drained while no Context is set are discarded.
 */
package jp.co.ixdadex.healthcare.communicationlibrary.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FileLogger {
    /**
     * The current target file. The drain task resolves it lazily and replaces it on rotation, and
     * it stays null while no Context is available.
     */
    private static File logFile;
    /**
     * Index of the active file, from 0 to 2. The starting 1 is overwritten by the persisted value
     * when the file is first resolved.
     */
    private static int fileIndex = 1;
    /**
     * Preferences that keep the index under FileNumber, so the rotation position survives
     * restarts.
     */
    private static SharedPreferences prefs;
    /**
     * Formatted lines waiting for the drain task. Every access is under lock, because caller
     * threads and the executor thread both use the queue.
     */
    private static LinkedList<String> pending = new LinkedList<String>();
    private static final Object lock = new Object();
    /**
     * The executor has one worker thread, so drain tasks run one at a time, and logFile, fileIndex
     * and prefs are touched only from that thread.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();
    private static Context context = null;
    /**
     * The threshold is compared with android.util.Log priorities. At Log.INFO, the info, warn and
     * error checks all let entries through.
     */
    private static int logLevel =  Log.INFO;

    @Deprecated
    public static void init() {
    }

    /**
     * The drain task reads this Context to find the files directory and the preferences.
     */
    public static void setContext(Context context) {
        FileLogger.context = context;
    }


    /**
     * Renders an array inside brackets, recursing into nested Object arrays and following each
     * element with a comma separator.
     */
    private static String arrayToString(Object[] array) {
        StringBuffer buf = new StringBuffer();

        buf.append("[");
        for(Object o : array) {
            if(o instanceof Object[]) {
                buf.append(arrayToString((Object[]) o));
            } else {
                buf.append(o);
            }
            buf.append(", ");
        }
        buf.append("null").append("]");
        return buf.toString();
    }

    /**
     * As a static synchronized method it locks on the FileLogger class, so prefix building and
     * queueing from different threads happen one call at a time. The level letter is prepended,
     * giving for example "I/Caller [main] tag#method".
     */
    public static synchronized void info(String callerClass, String tag, String methodName, Object... args) {

        if (logLevel > Log.INFO) {
            return;
        }

        String level = "I";

        String buffer = buildPrefix(callerClass, tag, methodName);
        String logMessage = joinArgs(args);

        String concat = level + "/" + buffer;
        writeEntry(concat, logMessage, null);
    }


    /**
     * Delegates with a null throwable, so no exception line is added.
     */
    public static synchronized void warn(String callerClass, String tag, String methodName, Object... args) {

        warnWithThrowable(callerClass, tag, methodName, null, args);
    }

    /**
     * Follows the same path as info at Log.WARN. When a throwable is given, only its getMessage
     * text is logged on a following line, without a stack trace.
     */
    public static synchronized void warnWithThrowable(String callerClass, String tag, String methodName, Throwable throwable, Object... args) {

        if (logLevel > Log.WARN) {
            return;
        }

        String level = "W";

        String buffer = buildPrefix(callerClass, tag, methodName);
        String logMessage = joinArgs(args);

        String concat = level + "/" + buffer;
        writeEntry(concat, logMessage, throwable);
    }

    /**
     * Has no logLevel check, so status lines are queued at any threshold.
     */
    public static synchronized void status(String callerClass, String tag, String methodName, Object... args) {

        String level = "S";

        String buffer = buildPrefix(callerClass, tag, methodName);
        String logMessage = joinArgs(args);

        String concat = level + "/" + buffer;
        writeEntry(concat, logMessage, null);
    }

    /**
     * Delegates to errorWithThrowable with no throwable.
     */
    public static synchronized void error(String callerClass, String tag, String methodName, Object... args) {

        errorWithThrowable(callerClass, tag, methodName, null, args);
    }

    public static synchronized void errorWithThrowable(String callerClass, String tag, String methodName, Throwable throwable, Object... args) {

        if (logLevel > Log.ERROR) {
            return;
        }

        String level = "E";

        String buffer = buildPrefix(callerClass, tag, methodName);
        String logMessage = joinArgs(args);

        String concat = level + "/" + buffer;
        writeEntry(concat, logMessage, throwable);
    }

    @Deprecated
    private static synchronized void logDelete(String tag,Object...args ) {

        if (logLevel > Log.ERROR) {
            return;
        }

        String level = "E";

        String logMessage = joinArgs(args);
        logMessage = "DEL LOG" + logMessage;

        String concat = level + "/" + tag;
        writeEntry(concat, logMessage, null);
    }


    @Deprecated
    public static void logDeleteForward(String tag, Object... args) {

        logDelete(tag, args);
    }

    /**
     * Keeps only the part of the thread name after its last dot, so "a.b.Worker" becomes "Worker".
     * A name with no dot stays whole, because lastIndexOf returns -1 and substring then starts at
     * 0. An empty name is first replaced by the numeric thread id.
     */
    private static String buildPrefix(String callerClass, String tag, String methodName) {

        String threadName = Thread.currentThread().getName();
        if(TextUtils.isEmpty(threadName)) {
            threadName = Long.toString(Thread.currentThread().getId());
        }
        threadName = threadName.substring(threadName.lastIndexOf(".") + 1);
        StringBuffer res = new StringBuffer();
        res.append(callerClass);
        res.append(" [");
        res.append(threadName);
        res.append("] ");
        res.append(tag);
        res.append("#").append(methodName);
        return res.toString();
    }

    /**
     * A null array gives an empty string, and a single non-null argument goes through
     * arrayToString or toString. Otherwise the arguments are joined with no separator, nested
     * arrays go through arrayToString and byte arrays become 0x plus hex. Hex formatting therefore
     * applies only when more than one argument is passed.
     */
    private static String joinArgs(Object... args) {

        if(args == null) {
            return "";
        } else if(args.length == 1 && args[0] != null) {
            if(args[0] instanceof Object[]) {
                return arrayToString((Object[])args[0]);
            } else {
                return args[0].toString();
            }
        }

        StringBuffer res = new StringBuffer();
        for(Object arg : args) {
            String chunk;
            if(arg instanceof Object[]) {
                chunk = arrayToString((Object[])arg);
            } else if((arg instanceof byte[])) {
                chunk = "0x" + ByteUtil.toHex((byte[])arg);
            } else {
                res.append(arg);
                continue;
            }
            res.append(chunk);
        }
        return res.toString();
    }

    /**
     * Builds "MM-dd HH:mm:ss.SSS: prefix: msg" with a trailing newline, every field zero-padded,
     * and then queues the line and starts a drain if needed.
     */
    private static synchronized void writeEntry(final String prefix, final String msg, final Throwable tr) {

        StringBuffer buf = new StringBuffer();
        Calendar today = Calendar.getInstance();

        // Calendar.MONTH is zero-based, hence the +1 so that the first month prints as 01.
        buf.append(String.format(Locale.US, "%1$02d", (today.get(Calendar.MONTH) + 1)));
        buf.append("-");
        buf.append(String.format(Locale.US, "%1$02d", today.get(Calendar.DAY_OF_MONTH)));
        buf.append(" ");
        buf.append(String.format(Locale.US, "%1$02d", today.get(Calendar.HOUR_OF_DAY)));
        buf.append(":");
        buf.append(String.format(Locale.US, "%1$02d", today.get(Calendar.MINUTE)));
        buf.append(":");
        buf.append(String.format(Locale.US, "%1$02d", today.get(Calendar.SECOND)));
        buf.append(".");
        buf.append(String.format(Locale.US, "%1$03d", today.get(Calendar.MILLISECOND)));
        buf.append(": ");

        buf.append(prefix);
        buf.append(": ");

        if (msg != null) {
            buf.append(msg);
        }

        buf.append("\n");

        // Only the throwable's message is written, on its own line; a null message prints as
        // "null".
        if (tr != null) {

            buf.append(tr.getMessage());

            buf.append("\n");
        }

        boolean doStart;

        // pending is shared with the drain task, so the offer and the size check happen together
        // under lock.
        synchronized (lock) {
            pending.offer(buf.toString());
            //Starting write
            doStart = pending.size() < 2;
        }

        // A size of one after the offer means the queue had been empty, so no drain is pending and
        // one must be started. If lines were already queued, the running or waiting drain will
        // take this one in its poll loop.
        if (doStart) {
            executor.submit(new Runnable() {
                @Override
                public void run() {
                    PrintWriter out = null;
                    OutputStreamWriter streamWriter = null;
                    FileOutputStream outputStream = null;
                    try {
                        // Runs on the first drain, or after rotation left logFile null, and
                        // resolves the file from the persisted index.
                        if (logFile == null) {

                            // With no Context there is no directory to write to, so the queued
                            // lines are dropped; a later entry starts another attempt.
                            if (context == null) {

                                synchronized (lock) {
                                    pending.clear();
                                }
                                return;
                            }

                            prefs = context.getSharedPreferences("prefer", 0);

                            // A missing key defaults to 0, so a fresh install writes to
                            // ogsc_ble_debug_0.log.
                            fileIndex = prefs.getInt("FileNumber", 0);
                            String logFilename = String.format(Locale.US, "ogsc_ble_debug_%d.log", fileIndex);
                            String logPath = null;
                            File Dir = context.getFilesDir();
                            logPath = Dir.getPath() + File.separator + "ocl";
                            File logDir = new File(logPath);
                            // If the ocl subdirectory is missing and cannot be created, the file
                            // goes straight into the files directory instead.
                            if (!logDir.exists() && !logDir.mkdir()) {

                                String errorMessage = "create dir error: " + logPath;
                                logPath = Dir.getPath();

                                logFile = new File(logPath, logFilename);
                            } else {
                                logFile = new File(logPath, logFilename);
                            }
                        }

                        // An existing path must be a writable regular file, and a missing one is
                        // created. If neither holds, outputStream stays null and lines are taken
                        // from the queue but not written.
                        if (logFile != null && (logFile.exists() ? (logFile.isFile() && logFile.canWrite()) : logFile.createNewFile())) {

                            outputStream = new FileOutputStream(logFile, true);
                        }

                        // Takes one line at a time under lock, so callers can keep queueing while
                        // the file is written. The loop ends only when it finds the queue empty.
                        while (true) {

                            String current = null;
                            synchronized (lock) {
                                current = pending.poll();
                            }
                            if (current == null) {
                                break;
                            }

                            // When the size limit is exceeded, rotate to the next log file
                            if (logFile != null && exceedsSizeLimit(logFile, current)) {

                                // Cycles 0, 1, 2, 0: from index 2, (2 + 1) % 3 gives 0, so at most
                                // three files are in use and the oldest one is reused.
                                fileIndex = (fileIndex + 1) % 3;

                                SharedPreferences.Editor edit = prefs.edit();

                                edit.putInt("FileNumber", fileIndex);

                                // commit writes synchronously on this worker thread, so the new
                                // index is stored before the file is reused.
                                edit.commit();


                                if (context == null) {

                                    logFile = null;
                                } else {

                                    String logFilename = String.format(Locale.US, "ogsc_ble_debug_%d.log", fileIndex);
                                    String logPath = null;
                                    File Dir = context.getFilesDir();
                                    logPath = Dir.getPath() + File.separator + "ocl";
                                    File logDir = new File(logPath);
                                    if (!logDir.exists() && !logDir.mkdir()) {

                                        String errorMessage = "create dir error: " + logPath;
                                        logPath = Dir.getPath();

                                        logFile = new File(logPath, logFilename);
                                    } else {
                                        logFile = new File(logPath, logFilename);
                                    }
                                }

                                if (logFile != null) {
                                    // Deleting the target first makes the reused file start empty,
                                    // because it is opened again in append mode.
                                    logFile.delete();
                                }

                                if (context == null) {

                                    logFile = null;
                                } else {

                                    String logFilename = String.format(Locale.US, "ogsc_ble_debug_%d.log", fileIndex);
                                    String logPath = null;
                                    File Dir = context.getFilesDir();
                                    logPath = Dir.getPath() + File.separator + "ocl";
                                    File logDir = new File(logPath);
                                    if (!logDir.exists() && !logDir.mkdir()) {

                                        String errorMessage = "create dir error: " + logPath;
                                        logPath = Dir.getPath();

                                        logFile = new File(logPath, logFilename);
                                    } else {
                                        logFile = new File(logPath, logFilename);
                                    }
                                }

                                // Flush and drop the writer bound to the old stream
                                if (out != null) {
                                    out.close();
                                    out = null;
                                    streamWriter = null;
                                }

                                if (outputStream != null) {
                                    outputStream.close();
                                }
                                outputStream = null;

                                // The line that triggered rotation goes into the new file, not the
                                // old one.
                                if (logFile != null && (logFile.exists() ? (logFile.isFile() && logFile.canWrite()) : logFile.createNewFile())) {

                                    outputStream = new FileOutputStream(logFile, true);
                                }
                            }

                            // Without a usable stream the line, already removed from the queue, is
                            // discarded.
                            if (outputStream == null) {
                                continue;
                            }
                            // The writer is created lazily, so it always wraps the current stream,
                            // including right after a rotation.
                            if (out == null) {
                                streamWriter = new OutputStreamWriter(outputStream, "UTF-8");
                                out = new PrintWriter(streamWriter);
                            }
                            out.append(current);

                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        // Discard what could not be written so the next entry starts a new drain.
                        synchronized (lock) {
                            pending.clear();
                        }
                    } finally {
                        // Closing the PrintWriter also closes the writer and stream it wraps; the
                        // later closes cover the case where out was never created.
                        if (out != null) {
                            out.close();
                        }
                        if (streamWriter != null) {
                            try {
                                streamWriter.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        if (outputStream != null) {
                            try {
                                outputStream.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            });
        }
    }


    /**
     * Adds the UTF-8 size of the pending line to the file length and reports true at or above 1
     * MiB (1,048,576 bytes). A 1,048,500-byte file plus a 100-byte line totals 1,048,600, so
     * rotation happens before that line is written.
     */
    private static boolean exceedsSizeLimit(File file, String message) {

        long currentContentSize = file != null ? file.length() : 0;
        try {
            String msg = message;
            // Counts UTF-8 bytes rather than chars, so multi-byte characters count in full toward
            // the limit.
            byte[] contents = msg.getBytes("UTF-8");
            currentContentSize += contents.length;
        } catch (UnsupportedEncodingException e) {
        }

        final long MAX_LOG_FILE_SIZE = 1024 * 1024;

        boolean b = (!(MAX_LOG_FILE_SIZE > currentContentSize));
        return b;
    }
}
