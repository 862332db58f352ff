/*
 * Reads terminal settings shipped as a zip in the app's assets. The zip's XML entries are unpacked
 * into the app's data directory, each unpacked file is parsed by TerminalSettingsParser, and every
 * BleDeviceState it yields is gathered into one list. loadSettings drives the flow through
 * findNewestSettingZip, which wraps extractZipFromAssets and turns its IOException into a null
 * result. Most I/O failures are logged and also reported through an application error dialog with
 * code "(APL03)". The Context passed in is the only shared state, used for asset access, the data
 * directory path and the dialogs.
 */
package jp.co.ixdadex.healthcare.tensohj.settings;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.res.AssetManager;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import jp.co.ixdadex.healthcare.tensohj.R;
import jp.co.ixdadex.healthcare.tensohj.dialog.DialogUtils;
import jp.co.ixdadex.healthcare.tensohj.dialog.DialogUtils.DialogType;
import jp.co.ixdadex.healthcare.tensohj.dialog.ErrorFactory;
import jp.co.ixdadex.healthcare.tensohj.dialog.ErrorInfo;
import jp.co.ixdadex.healthcare.tensohj.dialog.Logger;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Holds no state besides the Context, so each loadSettings call extracts the zip and parses the
 * files again from scratch.
 */
public final class NewestSettingLoader {
    /** Context */
    private Context    context;

    /***********************************************************************************************
     * Constructor
     * 
     * @param context
     **********************************************************************************************/
    public NewestSettingLoader(Context context) {
        // The context is dereferenced when the asset is opened, so a null context fails with
        // NullPointerException inside extractZipFromAssets.
        this.context = context;
    }

    /***********************************************************************************************
     * load setting from zip file
     * 
     * @return ArrayList<BleDeviceState> - settings read from the extracted XML files,
     *         or null if the zip could not be extracted
     **********************************************************************************************/
    public ArrayList<BleDeviceState> loadSettings() {
        Logger.logStart();

        // Null here means extraction threw. An empty list, such as from a zip with no .xml
        // entries, falls through and yields an empty result rather than null.
        ArrayList<String> fileNames = findNewestSettingZip();
        if (fileNames == null) {
            Logger.logEnd();
            return null;
        }
        String            fileName    = null;
        FileInputStream   inputStream = null;
        ErrorInfo         errInfo;

        // Despite its name, this list collects BleDeviceState entries from all files, in file
        // order and then in parser order.
        ArrayList<BleDeviceState> osVersions = new ArrayList<BleDeviceState> ();
        // A failure on any file ends the whole loop. Entries gathered from earlier files are still
        // returned, and later files are not read.
        try {
            for(Iterator<String> iter = fileNames.iterator(); iter.hasNext(); ) {
                fileName = iter.next();
                Logger.logDebug("fileName:"+fileName);

                inputStream = new FileInputStream(fileName);

                TerminalSettingsParser para = new TerminalSettingsParser(inputStream);
                para.parse();
                // The stream is closed and nulled right after parsing, so the finally block only
                // closes a stream left open by an exception mid-parse.
                inputStream.close();
                inputStream = null;
                // A null list from the parser is skipped rather than failing the load.
                if (para.osVersions != null) {

                    for (int i = 0; i < para.osVersions.size(); i++) {
                        osVersions.add(para.osVersions.get(i));
                    }
                }
            }

        } catch (FileNotFoundException exception) {
            // FileNotFoundException is an IOException subclass, so this clause must stay ahead of
            // the IOException one. A missing extracted file is only logged, with no dialog.
            Logger.logError("XML file not found " + exception.getMessage());

        } catch (IOException exception) {
            Logger.logError("IOException" + exception.getMessage());

            // Both branches only log, and the dialog below is shown whatever the message says.
            // getMessage may return null, hence the null check before contains.
            if (exception.getMessage() != null && exception.getMessage().contains("No space left on device")) {
                Logger.logError("no space left " + exception.getMessage());
            }else {
                Logger.logError("IO error " + exception.getMessage());
            }
            errInfo = ErrorFactory.createApplicationError(R.string.error_dialog_media_io_error,
                    "(APL03)");
            // The dialog is shown only if containsDialog finds no ApplicationError dialog for this
            // code. The OK listener removes the dialog through DialogUtils when tapped.
            if (!DialogUtils.containsDialog(-1, errInfo.errCode,
                    DialogType.ApplicationError)) {
                DialogUtils.showErrorDialog(context, errInfo,
                        DialogType.ApplicationError, R.string.ok, 0,
                        new OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                DialogUtils.removeDialog((Dialog) dialog);
                            }
                        }, null);
            }

        } catch (XmlPullParserException exception) {
            // A malformed XML file is only logged; as with the other failures, entries from
            // earlier files are kept.
            Logger.logError("XmlPullParserException" + exception.getMessage());

        } finally {
            // A failure on this close shows the same dialog but is not rethrown, so the collected
            // list is still returned.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException exception) {
                    Logger.logError("inputStream.close() exception" + exception.getMessage());
                    errInfo = ErrorFactory.createApplicationError(R.string.error_dialog_media_io_error,
                            "(APL03)");
                    if (!DialogUtils.containsDialog(-1, errInfo.errCode,
                            DialogType.ApplicationError)) {
                        DialogUtils.showErrorDialog(context, errInfo,
                                DialogType.ApplicationError, R.string.ok, 0,
                                new OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        DialogUtils.removeDialog((Dialog) dialog);
                                    }
                                }, null);
                    }
                }
            }
        }

        Logger.logEnd();
        return osVersions;
    }

    /**
     * Returns null only when extraction throws. A missing asset is logged without a dialog, while
     * any other I/O error also shows the APL03 dialog before null is returned.
     */
    private ArrayList<String> findNewestSettingZip() {

        Logger.logStart();
        ArrayList<String> fileName = null;

        try {
            // local zip
            fileName = extractZipFromAssets("Term_Commu_Newest_Set.zip");

        } catch (FileNotFoundException exception) {
            fileName = null;
            Logger.logError("file not found " + exception.getMessage());
        } catch (IOException exception) {
            fileName = null;
            Logger.logError("IOException" + exception.getMessage());

            if (exception.getMessage() != null && exception.getMessage().contains("No space left on device")) {
                Logger.logError("no space left " + exception.getMessage());
            }else {
                Logger.logError("IO error " + exception.getMessage());
            }
            ErrorInfo errInfo = ErrorFactory.createApplicationError(R.string.error_dialog_media_io_error,
                    "(APL03)");
            if (!DialogUtils.containsDialog(-1, errInfo.errCode,
                    DialogType.ApplicationError)) {
                DialogUtils.showErrorDialog(context, errInfo,
                        DialogType.ApplicationError, R.string.ok, 0,
                        new OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                DialogUtils.removeDialog((Dialog) dialog);
                            }
                        }, null);
            }
        }

        Logger.logEnd();
        return fileName;
    }

    /**
     * Extracts every non-directory entry whose name ends in ".xml" from the named asset zip into
     * the app data directory, and returns the written paths in entry order. An empty name, or one
     * not ending in ".zip", returns an empty list without opening anything. IOExceptions from
     * opening, reading or writing are rethrown to the caller, while failures when closing streams
     * are only logged and shown by dialog.
     */
    private ArrayList<String> extractZipFromAssets(String fileName) throws IOException {
        Logger.logStart();
        ArrayList<String> filePathArray  = new ArrayList<String> ();


        if (fileName.isEmpty()) {
            // failed: invalid parameter
            Logger.logEnd("extractZipFromLocal() parameter error");
            return filePathArray;
        }

        if (!fileName.endsWith(".zip")) {
            // failed: the extension is not zip
            Logger.logEnd("extractZipFromLocal() end" + fileName + " is not zip");
            return filePathArray;
        }
        InputStream     inputStream     = null;
        ZipInputStream  zipInputStream  = null;
        ZipEntry        zipEntry;
        BufferedOutputStream out = null;
        ErrorInfo errInfo;

        try {
            // ACCESS_STREAMING opens the asset for sequential reads, which matches the single
            // forward pass ZipInputStream makes.
            inputStream = context.getResources().getAssets().open(fileName, AssetManager.ACCESS_STREAMING);

            // the location to decompression
            String filePath = context.getApplicationInfo().dataDir;

            // An entry "a/b.xml" is written to "<app data dir>/a/b.xml".
            zipInputStream = new ZipInputStream(inputStream);
            // getNextEntry returns null after the last entry. Entries skipped below (directories
            // and non-.xml files) are passed over by the next getNextEntry call without their data
            // being read.
            while ((zipEntry = zipInputStream.getNextEntry()) != null) {
                Logger.logDebug("zipEntryName:"+ zipEntry.getName());
                if (zipEntry.isDirectory()) {
                    // DO NOTHING
                } else {
                    String zipEntryName = zipEntry.getName();
                    Logger.logDebug("zipEntryName:" + zipEntryName + " filePath:" + filePath);
                    if (zipEntryName != null && zipEntryName.endsWith(".xml")) {
                        // Directory entries need no handling of their own, since the parent
                        // directories are created from each file's path below.
                        File entFile = new File(filePath + "/" + zipEntryName);

                        // not exist the directory, create it.
                        if (!entFile.getParentFile().exists()) {
                            // A mkdirs failure is thrown as IOException and rethrown by the catch
                            // below, so findNewestSettingZip returns null and nothing is loaded.
                            if (!entFile.getParentFile().mkdirs()) {
                                throw new IOException("I can not create a directory. path:"
                                                     + entFile.getParentFile().getPath());
                            }
                        }

                        // FileOutputStream opens without append, so a file left by an earlier call
                        // at the same path is overwritten.
                        out = new BufferedOutputStream(new FileOutputStream(entFile));
                        byte[] buffer = new byte[1024];
                        int len;
                        // read returns -1 at the end of the current entry, not of the whole zip,
                        // so only this entry's bytes are copied. For example, a 2500-byte entry is
                        // written in chunks of 1024, 1024 and 452.
                        while ((len = zipInputStream.read(buffer)) != -1) {
                            out.write(buffer, 0, len);
                        }

                        // out is nulled after closing so the finally block does not close it
                        // twice, and the path is added only after a complete write.
                        zipInputStream.closeEntry();
                        out.close();
                        out = null;

                        filePathArray.add(entFile.getPath());
                    }
                }
            }

        } catch (IOException e) {
            // Rethrown so findNewestSettingZip decides how to report it; no dialog is shown here
            // for errors during the extraction itself.
            Logger.logError("IOException " + e.getMessage());
            throw e;
        } finally {
            // Streams are closed output first, then the zip stream, then the raw asset stream.
            // Each close failure is caught separately, so a failure on one still lets the next
            // close run.
            if (out != null) {
                try {
                    out.close();
                } catch (IOException exception) {
                    Logger.logError("out.close() IOException" + exception.getMessage());

                    errInfo = ErrorFactory.createApplicationError(
                            R.string.error_dialog_media_io_error,
                            "(APL03)");

                    if (!DialogUtils.containsDialog(-1, errInfo.errCode,
                            DialogType.ApplicationError)) {
                        DialogUtils.showErrorDialog(context, errInfo,
                                DialogType.ApplicationError, R.string.ok, 0,
                                new OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        DialogUtils.removeDialog((Dialog) dialog);
                                    }
                                }, null);
                    }
                }
            }

            if (zipInputStream != null) {
                try {
                    zipInputStream.close();
                } catch (IOException exception) {
                    Logger.logError("out.close() IOException" + exception.getMessage());

                    errInfo = ErrorFactory.createApplicationError(
                            R.string.error_dialog_media_io_error,
                            "(APL03)");

                    if (!DialogUtils.containsDialog(-1, errInfo.errCode,
                            DialogType.ApplicationError)) {
                        DialogUtils.showErrorDialog(context, errInfo,
                                DialogType.ApplicationError, R.string.ok, 0,
                                new OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        DialogUtils.removeDialog((Dialog) dialog);
                                    }
                                }, null);
                    }
                }
            }

            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException exception) {
                    Logger.logError("inputStream.close() IOException" + exception.getMessage());

                    errInfo = ErrorFactory.createApplicationError(
                            R.string.error_dialog_media_io_error,
                            "(APL03)");

                    if (!DialogUtils.containsDialog(-1, errInfo.errCode,
                            DialogType.ApplicationError)) {
                        DialogUtils.showErrorDialog(context, errInfo,
                                DialogType.ApplicationError, R.string.ok, 0,
                                new OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        DialogUtils.removeDialog((Dialog) dialog);
                                    }
                                }, null);
                    }
                }
            }
        }

        // On success the list holds one path per extracted .xml entry, and it is empty when the
        // zip has no such entries.
        Logger.logEnd();
        return filePathArray;
    }
}
