/*
 * Appends text lines to size-limited rotating files in two folders under the app's files
 * directory. log() stamps a message with the current time and sends it to the debug folder, where
 * files are named tensDebug_yyyyMMddNN.log and hold up to 1536000; writeLog with errorLog set uses
 * the log folder, where files are named yyyyMMddNN.txt and hold up to 10240. For each write, the
 * newest two files in the folder are listed, and the one whose date and sequence count as newer is
 * picked. When the line would not fit, the older of the two is deleted and a file with the next
 * sequence for today is started. The public context must be set before log() writes anything.
 */
package jp.co.ixdadex.healthcare.tensohj.analytics;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import jp.co.ixdadex.healthcare.tensohj.dialog.Logger;

public final class DebugLogger {
    /**
     * Read-only lookup from each LogEvent to a label equal to its constant name, built once in the
     * static block below.
     */
    private static final Map<LogEvent, String> eventNames;
    /**
     * Lazily created shared logger; volatile so a reference set by one thread is seen by others.
     */
    private static volatile DebugLogger instance;
    // "yyyyMMdd" followed by a two-digit sequence number
    private static final int prefixLength = 10;
    /**
     * End of the date and sequence digits in debug file names: the ten characters of "tensDebug_"
     * plus prefixLength.
     */
    private static final int prefixEnd = 20;
    /**
     * While this is null, each log() call reports through Logger and writes nothing.
     */
    public Context context = null;
    /**
     * Set while this thread writes a line. A failure logged through Logger during the write comes
     * back to log and is dropped instead of being written (and failing) again.
     */
    private final ThreadLocal<Boolean> writing = new ThreadLocal<Boolean>();
    /**
     * Length of the yyyyMMdd part alone, used to tell whether the current file belongs to today.
     */
    private static final int dateLength = prefixLength - 2;

    public enum LogEvent {
        Scan,
        Connect,
        StartTreatment,
        StopTreatment,
        GetLogData,
        ChangeTensTreatment,
        GetDeviceStatus,
        PauseTreatment,
        RestartTreatment,
        DeviceLedFlash,
        App,
        Backup,
        Restore,
        Unknown
    }

    static {
        // Filled once, then wrapped read-only so the labels can't be changed later.
        HashMap hashMap = new HashMap();
        hashMap.put(LogEvent.Scan, "Scan");
        hashMap.put(LogEvent.Connect, "Connect");
        hashMap.put(LogEvent.StartTreatment, "StartTreatment");
        hashMap.put(LogEvent.StopTreatment, "StopTreatment");
        hashMap.put(LogEvent.GetLogData, "GetLogData");
        hashMap.put(LogEvent.ChangeTensTreatment, "ChangeTensTreatment");
        hashMap.put(LogEvent.GetDeviceStatus, "GetDeviceStatus");
        hashMap.put(LogEvent.PauseTreatment, "PauseTreatment");
        hashMap.put(LogEvent.RestartTreatment, "RestartTreatment");
        hashMap.put(LogEvent.DeviceLedFlash, "DeviceLedFlash");
        hashMap.put(LogEvent.App, "App");
        hashMap.put(LogEvent.Backup, "Backup");
        hashMap.put(LogEvent.Restore, "Restore");
        hashMap.put(LogEvent.Unknown, "Unknown");
        eventNames = Collections.unmodifiableMap(hashMap);
    }

    /**
     * Creates the logger on a call that finds none stored, otherwise returns the stored one;
     * context still has to be assigned on it before logging.
     */
    public static DebugLogger getInstance() {
        if (instance == null) {
            instance = new DebugLogger();
        }
        return instance;
    }

    /**
     * Prefixes the message with the current time, to the millisecond, and a space, then appends it
     * as one line to the current debug file.
     */
    public final void log(String str) {
        if (this.context == null) {
            Logger.logEnd("context null");
            return;
        }
        Date date = new Date();
        String format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(date);
        if (Boolean.TRUE.equals(writing.get())) {
            return;
        }
        // The flag is raised before the write and lowered in finally, so an exception from
        // writeLog can't leave this thread unable to log.
        writing.set(Boolean.TRUE);
        try {
            writeLog(this.context, String.format("%s %s", format, str), false);
        } finally {
            writing.set(Boolean.FALSE);
        }
    }

    // Returns at most the two files with the highest names
    public final File[] listLogFiles(Context context) {
        // A missing directory or failed listing gives null; two files or fewer come back in
        // listing order, unsorted, which is why the pickers compare both names themselves.
        File logDir = getLogDir(context);
        File[] listFiles = logDir == null ? null : logDir.listFiles();
        if (listFiles == null || listFiles.length <= 2) {
            return listFiles;
        }
        // Descending by name, so with fixed-width date-and-sequence names the newest comes first,
        // except that a wrapped 01 sorts below the same day's 99.
        Arrays.sort(listFiles, new Comparator<File>() {
            @Override
            public int compare(File file, File file2) {
                return file2.getName().compareTo(file.getName());
            }
        });
        ArrayList arrayList = new ArrayList(Arrays.asList(listFiles));
        // Each pass removes index 2 and shifts the rest down, so only the first two remain; five
        // files loop three times.
        for (int i = 2; i < listFiles.length; i++) {
            arrayList.remove(2);
        }
        return (File[]) arrayList.toArray(new File[0]);
    }

    // Returns at most the two files with the highest names
    public final File[] listDebugFiles(Context context) {
        // Same selection as listLogFiles for the debug folder; every name there shares the
        // "tensDebug_" prefix, so order is set by the digits after it.
        File debugDir = getDebugDir(context);
        File[] listFiles = debugDir == null ? null : debugDir.listFiles();
        if (listFiles == null || listFiles.length <= 2) {
            return listFiles;
        }
        Arrays.sort(listFiles, new Comparator<File>() {
            @Override
            public int compare(File file, File file2) {
                return file2.getName().compareTo(file.getName());
            }
        });
        ArrayList arrayList = new ArrayList(Arrays.asList(listFiles));
        for (int i = 2; i < listFiles.length; i++) {
            arrayList.remove(2);
        }
        return (File[]) arrayList.toArray(new File[0]);
    }

    /**
     * errorLog picks the log folder and its rules, otherwise the debug folder. If the folder can't
     * be made the message is dropped, and the append result is not passed back.
     */
    public final void writeLog(Context context, String message, boolean errorLog) {
        File logDir = errorLog ? getLogDir(context) : getDebugDir(context);
        if (logDir != null) {
            File pickLogFile = errorLog ? pickLogFile(context, logDir, message) : pickDebugFile(context, logDir, message);
            appendToFile(pickLogFile, message);
        }
    }

    /**
     * Locale.US keeps the digits ASCII, so names built from this parse back with Integer.parseInt.
     */
    public static String formatDate(String str) {
        return new SimpleDateFormat(str, Locale.US).format(new Date());
    }

    /**
     * Gives "tenslog", a 14-digit yyyyMMddHHmmss stamp and ".zip"; two calls in the same second
     * give the same name.
     */
    public static String createArchiveName() {
        return "tenslog" + new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date()) + ".zip";
    }

    /**
     * Returns the "log" folder under the files directory, creating it if absent; mkdir makes only
     * this last level. Null when it can't be made. context must not be null here.
     */
    private static File getLogDir(Context context) {
        File file = new File(context.getFilesDir().getPath() + "/log");
        if ((file.exists() && file.isDirectory()) || file.mkdir()) {
            return file;
        }
        Logger.logError("create Error Log directory failed");
        return null;
    }

    /**
     * Like getLogDir for the "debug" folder, but also returns null when context or its files
     * directory is null.
     */
    private static File getDebugDir(Context context) {
        if (context != null && context.getFilesDir() != null) {
            File file = new File(context.getFilesDir().getPath() + "/debug");
            if ((file.exists() && file.isDirectory()) || file.mkdir()) {
                return file;
            }
            Logger.logError("create Debug Log directory failed");
            return null;
        }
        return null;
    }

    /**
     * With no files it names today's sequence 01 (yyyyMMdd01.txt); with one it reuses it; with two
     * it compares their ten-digit yyyyMMddNN prefixes to choose the current one.
     */
    private File pickLogFile(Context context, File directory, String message) {
        File logFile;
        File[] listLogFiles = listLogFiles(context);
        if (listLogFiles == null || listLogFiles.length == 0) {
            logFile = new File(directory.getAbsolutePath() + "/" + formatDate("yyyyMMdd") + "01.txt");
        } else {
            File oldFile;
            if (listLogFiles.length < 2) {
                logFile = listLogFiles[0];
                oldFile = null;
            } else {
                oldFile = listLogFiles[0];
                logFile = listLogFiles[1];
                int left;
                try {
                    // A prefix that isn't all digits counts as 0, so the other file wins the
                    // comparison.
                    left = Integer.parseInt(oldFile.getName().substring(0, prefixLength));
                } catch (NumberFormatException e) {
                    Logger.logError("no integer string : " + oldFile.getName().substring(0, prefixLength));
                    left = 0;
                }
                int right;
                try {
                    right = Integer.parseInt(logFile.getName().substring(0, prefixLength));
                } catch (NumberFormatException e) {
                    Logger.logError("no integer string : " + logFile.getName().substring(0, prefixLength));
                    right = 0;
                }
                // keep writing to the file with the higher date and sequence; a same-day 01 next
                // to 99 comes after the wrap and counts as higher, in either order
                if (left >= right != (Math.abs(left - right) == 98 && Math.max(left, right) % 100 == 99)) {
                    File swap = oldFile;
                    oldFile = logFile;
                    logFile = swap;
                }
            }
            // The limit counts the newline and the message. The older file is deleted first, so
            // the folder keeps the current file and the new one.
            if (logFile.length() + ("\n".concat(String.valueOf(message))).length() > 10240L) {
                if (oldFile != null && !oldFile.delete()) {
                    Logger.logError("old file delete failed.");
                }
                int next;
                // Today's file continues its sequence, e.g. 07 gives 08 and 99 wraps to 01; a file
                // from an earlier day restarts at 01.
                if (logFile.getName().substring(0, dateLength).equals(formatDate("yyyyMMdd"))) {
                    String sequence = logFile.getName().substring(dateLength, prefixLength);
                    try {
                        next = Integer.parseInt(sequence) + 1;
                        if (next > 99) {
                            next = 1;
                        }
                    } catch (NumberFormatException e) {
                        Logger.logError("no integer string : ".concat(String.valueOf(sequence)));
                        next = 1;
                    }
                } else {
                    next = 1;
                }
                // Only the File is named here; appendToFile creates it on the first write.
                logFile = new File(directory.getAbsolutePath() + "/" + formatDate("yyyyMMdd")
                        + String.format(Locale.US, "%02d.txt", Integer.valueOf(next)));
            }
        }
        return logFile;
    }

    /**
     * Same choice and rotation as pickLogFile, but digits are read from characters 10 to 20, after
     * "tensDebug_", and files rotate past 1536000.
     */
    private File pickDebugFile(Context context, File directory, String message) {
        File logFile;
        File[] listDebugFiles = listDebugFiles(context);
        if (listDebugFiles == null || listDebugFiles.length == 0) {
            logFile = new File(directory.getAbsolutePath() + "/tensDebug_" + formatDate("yyyyMMdd") + "01.log");
        } else {
            File oldFile;
            if (listDebugFiles.length < 2) {
                logFile = listDebugFiles[0];
                oldFile = null;
            } else {
                oldFile = listDebugFiles[0];
                logFile = listDebugFiles[1];
                int left;
                try {
                    left = Integer.parseInt(oldFile.getName().substring(10, prefixEnd));
                } catch (NumberFormatException e) {
                    Logger.logError("no integer string : " + oldFile.getName().substring(10, prefixEnd));
                    left = 0;
                }
                int right;
                try {
                    right = Integer.parseInt(logFile.getName().substring(10, prefixEnd));
                } catch (NumberFormatException e) {
                    Logger.logError("no integer string : " + logFile.getName().substring(10, prefixEnd));
                    right = 0;
                }
                // keep writing to the file with the higher date and sequence; a same-day 01 next
                // to 99 comes after the wrap and counts as higher, in either order
                if (left >= right != (Math.abs(left - right) == 98 && Math.max(left, right) % 100 == 99)) {
                    File swap = oldFile;
                    oldFile = logFile;
                    logFile = swap;
                }
            }
            if (logFile.length() + ("\n".concat(String.valueOf(message))).length() > 1536000L) {
                if (oldFile != null && !oldFile.delete()) {
                    Logger.logError("old file delete failed.");
                }
                int next;
                // Characters 10 to 18 hold the date and 18 to 20 the sequence.
                if (logFile.getName().substring(10, dateLength + 10).equals(formatDate("yyyyMMdd"))) {
                    String sequence = logFile.getName().substring(dateLength + 10, prefixEnd);
                    try {
                        next = Integer.parseInt(sequence) + 1;
                        if (next > 99) {
                            next = 1;
                        }
                    } catch (NumberFormatException e) {
                        Logger.logError("no integer string : ".concat(String.valueOf(sequence)));
                        next = 1;
                    }
                } else {
                    next = 1;
                }
                logFile = new File(directory.getAbsolutePath() + "/tensDebug_" + formatDate("yyyyMMdd")
                        + String.format(Locale.US, "%02d.log", Integer.valueOf(next)));
            }
        }
        return logFile;
    }

    /**
     * Opens in append mode and puts a newline before the text only when the file already exists,
     * so the first line has none and the file never ends with one. Returns false after logging an
     * IOException; an opened writer is closed in every case.
     */
    private static boolean appendToFile(File file, String str) {
        FileWriter fileWriter = null;
        try {
            if (file.exists()) {
                str = "\n".concat(String.valueOf(str));
            }
            fileWriter = new FileWriter(file, true);
            fileWriter.write(str);
            return true;
        } catch (IOException e) {
            Logger.logError("IOException");
            return false;
        } finally {
            if (fileWriter != null) {
                try {
                    fileWriter.close();
                } catch (IOException e) {
                    Logger.logError("IOException close failed.");
                }
            }
        }
    }
}
