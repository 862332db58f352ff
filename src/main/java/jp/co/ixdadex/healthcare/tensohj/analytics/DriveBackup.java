/*
 * Backs up and restores app data through the Google Drive REST API. A few local history files and
 * a JSON snapshot of settings are zipped with a password and uploaded under an area-specific name;
 * later they are found, downloaded, unzipped and moved back into place. The public entry points
 * start an AsyncTask subclass of DriveTask. Its background step checks the scopes of the last
 * signed-in Google account, builds the shared Drive client, and only then runs the task's own
 * operation. Each Drive request is a Callable on a shared executor, awaited synchronously from the
 * AsyncTask thread so each step is checked before the next. Results reach the caller through
 * BackupListener.onComplete on the main thread.
 */
package jp.co.ixdadex.healthcare.tensohj.analytics;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.Scopes;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.FileContent;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.FileList;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

import jp.co.ixdadex.healthcare.tensohj.dialog.AppUtils;
import jp.co.ixdadex.healthcare.tensohj.dialog.AppUtils.CloudResult;
import jp.co.ixdadex.healthcare.tensohj.dialog.Logger;
import jp.co.ixdadex.healthcare.tensohj.dialog.ZipUtils;
import jp.co.ixdadex.healthcare.tensohj.settings.AppPreferences;
import jp.co.ixdadex.healthcare.tensohj.settings.RegionSettings;
import jp.co.ixdadex.healthcare.tensohj.settings.TerminalPreferences;

/**
 * A singleton class for backup and restore operation using google drive API
 */
public final class DriveBackup {

    /**
     * A file kind class for determine directory information
     */
    static final class FileLocation {
        /**
         * Location kinds read by BackupItem.toFile, where only ROOT_DIR selects the tmp
         * subdirectory and every other value resolves directly under the files directory.
         */
        public static final int TEMP_DIR = 1;
        public static final int ROOT_DIR = 2;

        /**
         * Holds both kinds; kept private so that getKinds can hand out copies.
         */
        private static final int[] KINDS = {
                TEMP_DIR,
                ROOT_DIR
        };

        /**
         * Returns a clone, so a caller that changes the returned array cannot alter KINDS.
         */
        public static int[] getKinds() {
            return KINDS.clone();
        }
        /** A constructor for disabling instance */
        protected FileLocation() {

        }
    }

    /** a item class contains backup items information */
    static final class BackupItem {
        /**
         * One of the FileLocation values, compared against ROOT_DIR in toFile and against both
         * kinds in the restore loop.
         */
        int type;
        String fileName;

        BackupItem(int type, String fileName) {
            this.type = type;
            this.fileName = fileName;
        }

        /**
         * Builds the local path from the app's internal files directory. For example, the settings
         * item TENS_backup.json (ROOT_DIR) becomes <filesDir>/tmp/TENS_backup.json, while
         * PainHistory (TEMP_DIR) becomes <filesDir>/PainHistory. Upload zips these paths, and
         * restore moves unzipped files onto them.
         */
        final @NonNull File toFile(@NonNull Context context) {
            final String path = (this.type == FileLocation.ROOT_DIR) ? (context.getFilesDir().getPath() + "/tmp/" + this.fileName)
                                                                     : (context.getFilesDir().getPath() + "/" + this.fileName);
            return new File(path);
        }
    }

    /** Backup items information */
    static final BackupItem[] backupItems = {
            new BackupItem(FileLocation.TEMP_DIR, "PainHistory"),
            new BackupItem(FileLocation.TEMP_DIR, "TreatmentHistory"),
            new BackupItem(FileLocation.TEMP_DIR, "Favorite"),
            new BackupItem(FileLocation.ROOT_DIR, "TENS_backup.json")
    };

    /** Drive SDK */
    Drive driveService = null;

    /** Runs the Drive calls; its threads end after a minute unused. */
    private final ExecutorService driveExecutor = Executors.newCachedThreadPool();

    // ****************************************
    // Singleton
    // ****************************************
    /** instance entity of interface class */
    private static volatile DriveBackup instance = null;

    /**
     * get instance of interface class
     *
     * @return instance of this class
     */
    public static @NonNull DriveBackup getInstance() {
        // Creates the instance lazily on the first call, and later calls return the same object,
        // so the Drive client field and the executor are shared by every task.
        if (instance == null) {
            instance = new DriveBackup();
        }
        return instance;
    }

    // ****************************************
    // Public
    // ****************************************
    /**
     * SignIn Launcher
     */
    public static final class SignInLauncher {
        /**
         * Package-private constructor; callers use the static launchSignIn.
         */
        SignInLauncher() {
        }

        /**
         * launch default account sign in view
         * @param activity activity to start the sign in view from
         * @param requestCode request code for the activity result
         */
        public static void launchSignIn(@NonNull Activity activity, int requestCode) {
            // DriveのScope情報指定（AppFolder以外も使う場合に指定）
            if (activity == null) {
                // A null activity is reported as ActivityNotFoundException, because no sign-in
                // view can be started without one.
                throw new ActivityNotFoundException("activity null");
            }
            // Asks for Drive file and app-data access plus the email on top of the default
            // sign-in. The scopes granted here are what DriveTask checks on the cached account
            // before it runs any operation.
            @NonNull GoogleSignInClient client = GoogleSignIn.getClient(
                    activity,
                    new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                            .requestScopes(new Scope(DriveScopes.DRIVE_FILE))
                            .requestScopes(new Scope(DriveScopes.DRIVE_APPDATA))
                            .requestEmail()
                            .build()
            );
            @NonNull Intent signInIntent = client.getSignInIntent();
            // The chosen account comes back through the activity's onActivityResult with the given
            // requestCode; this method does not wait for it.
            activity.startActivityForResult(signInIntent, requestCode);
        }
    }

    /** interface for call in success/failed state */
    public interface BackupListener {
        /** called when the operation completed */
        void onComplete(@Nullable AppUtils.CloudResult drive_result, @Nullable BackupInfo info);
        /**
         * Supplies the result a task reports when the account lacks the required scopes or Drive
         * says sign-in is required; it is called on the background thread inside doInBackground.
         */
        @NonNull AppUtils.CloudResult getStatus();
    }

    /**
     * Contain query information to request or receive data
     */
    public static final class BackupInfo {
        /**
         * Written directly by the tasks in this class, while outside callers read it through
         * getModifiedDate; null means no modification time was obtained.
         */
        Date modifiedDate;    ///< Date file modified to backup server

        /**
         * Returns a copy, so callers cannot change the stored date; null stays null.
         */
        public final @Nullable Date getModifiedDate() {
            return (modifiedDate != null) ? (Date)modifiedDate.clone() : null;
        }
    }


    /** Backup method to upload app settings information to Google Drive */
    public final boolean uploadBackup(@NonNull Activity activity,
                                      @NonNull BackupListener listener) {

        // Returns false only for a null activity. True means the task was queued, not that the
        // upload worked; the outcome comes later through listener.
        if (activity == null) {
            Logger.logError("no context");
            return false;
        }

        // The activity serves both as the Context for sign-in checks and as the Activity whose
        // files directory and finishing state the task uses. execute runs AsyncTasks one after
        // another on a single background thread, so a second call waits for the first.
        new UploadBackupTask(activity, activity, listener).execute((Void) null);
        return true;
    }

    /**
     * Restore method to download the backup file from Google Drive.
     */
    public final boolean restoreBackup(@NonNull Activity activity,
                                       @NonNull BackupListener listener) {
        // Unlike the other entry points, a null activity here returns false without logging.
        if (activity == null) {
            return false;
        }

        // On success the restore replaces local history files and settings; the outcome arrives
        // through listener.onComplete on the main thread.
        new RestoreBackupTask(activity, activity, listener).execute((Void) null);
        return true;
    }

    /**
     * Search backup file in Google Drive
     * @param activity base context
     * @param listener methods to receive success/failed callback
     * @return false if activity is null
     */
    public final boolean findLatestBackup(@NonNull Activity activity,
                                          @NonNull BackupListener listener) {
        if (activity == null) {
            Logger.logError("no context");
            return false;
        }
        // Only looks up the newest backup's modification time and downloads nothing; the date
        // arrives in the BackupInfo passed to onComplete.
        new FindBackupTask(activity, activity, listener).execute((Void) null);
        return true;
    }

    /**
     * delete backup files with the same name on Google Drive
     *  except the file to keep
     * @param keepFileId file Id to keep
     * @return false if the search query failed
     */
    final boolean deleteOtherBackups(@NonNull String keepFileId) {
        // Blocks on Tasks.await, which may not be called on the main thread; it is called from the
        // upload task's background work after a new file was created.
        Logger.logStart();
        // Lists every zip with the current backup name, with no trashed filter, so files already
        // in the trash are also returned and deleted. For example, if the query finds ids A, B and
        // C and keepFileId is B, then A and C are deleted.
        final Task<FileList> backupFilesTask = Tasks.call(driveExecutor, new Callable<FileList>() {
            @Override
            public FileList call() throws IOException {
                return driveService.files().list()
                        .setQ("mimeType = 'application/zip' and name = '" + getBackupFileName() + "'")
                        .setSpaces("drive")
                        .setFields("files(id, name, trashed)")
                        .execute();
            }
        });
        // Errors while waiting are only printed; success is read from the task state just below.
        try {
            Tasks.await(backupFilesTask);
        } catch (ExecutionException | InterruptedException e) {
            e.printStackTrace();
        }

        // visit files
        if (!backupFilesTask.isSuccessful()) {
            // A failed listing returns false, and nothing is deleted.
            Logger.logEnd("query failed:" + ((backupFilesTask.getException() != null) ? backupFilesTask.getException().getMessage() : "no exception"));
            return false;
        }

        // A null result or an empty list counts as success, because there is nothing to delete.
        if (backupFilesTask.getResult() == null || (backupFilesTask.getResult()).getFiles() == null) {
            Logger.logEnd("backup file search result is null");
            return true;
        } else {
            if ((backupFilesTask.getResult()).getFiles().size() == 0) {
                Logger.logEnd("not found backup file");
                return true;
            }

            for (final com.google.api.services.drive.model.File file : (backupFilesTask.getResult()).getFiles()) {
                final String id = file.getId();
                // Only the id of the just-uploaded file is spared; any other file with this name
                // is removed.
                if (!id.equals(keepFileId)) {
                    // delete
                    Logger.logDebug("delete name=" + file.getName() + ", Id=" + file.getId() +
                            ", Trashed=" + file.getTrashed());
                    Task<Void> deleteFileTask = Tasks.call(driveExecutor, new Callable<Void>() {
                        @Override
                        public Void call() throws IOException {
                            return driveService.files().delete(id).execute();
                        }
                    });
                    // Each delete is awaited before the next one starts. A failed delete is
                    // printed, the loop goes on, and the method still returns true.
                    try {
                        Tasks.await(deleteFileTask);
                    } catch (ExecutionException | InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        Logger.logEnd();
        return true;
    }

    // ****************************************
    // Backup task
    // ****************************************
    abstract class DriveTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
        /**
         * Context used for the sign-in lookup, for the credential and for revoking access.
         */
        private Context context;
        /**
         * Holds the fallback result when sign-in is missing; the normal path returns its result
         * directly without storing it here.
         */
        private Result result;

        /** Run the Drive operation after the sign in check */
        protected abstract Result runInBackground();
        /**
         * Checked once after the sign-in probe; a finishing activity makes doInBackground return
         * null, and no operation runs.
         */
        protected abstract boolean isActivityFinishing();
        /**
         * Result used when the account cannot be used. All three tasks take it from the listener,
         * or use UnknownError when there is none.
         */
        protected abstract Result getFallbackResult();

        DriveTask(@NonNull Context context) {
            this.context = context;
        }

        /**
         * First requires both Drive scopes on the last signed-in account. It then builds the
         * shared Drive client for that account, probes it with a small file listing, and runs
         * runInBackground. Any result other than Success revokes the app's Google access for the
         * account.
         */
        @Override
        protected final Result doInBackground(Params... params) {
            Logger.logDebug("DriveApiClientAsyncTask - in background");
            // Stays null when the activity is finishing, so onPostExecute hands null to the
            // listener.
            Result cloudResult = null;
            // StartCheck Scopes
            Set<Scope> reqScopeList = new HashSet<>(2);
            // Both scopes must be granted; an account with only one of them goes to the fallback
            // branch.
            reqScopeList.add(new Scope(Scopes.DRIVE_FILE));
            reqScopeList.add(new Scope(Scopes.DRIVE_APPFOLDER));
            // Reads the cached account without network or UI; null means nobody has signed in.
            GoogleSignInAccount lastSignedInAccount = GoogleSignIn.getLastSignedInAccount(context);

            if (lastSignedInAccount != null && lastSignedInAccount.getGrantedScopes().containsAll(reqScopeList)) {
                // Already Signed in by same account
                GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(context, Collections.singleton(DriveScopes.DRIVE_FILE));
                // The credential requests only the Drive file scope, for the account that passed
                // the scope check.
                credential.setSelectedAccount(lastSignedInAccount.getAccount());

                // Stored in the outer field. The callables of every task read it from there.
                // The system property "tensohj.drive.base" (scheme, host, port) replaces Drive's address.
                driveService = new Drive.Builder(new NetHttpTransport(), JacksonFactory.getDefaultInstance(), credential)
                        .setRootUrl(System.getProperty("tensohj.drive.base", Drive.DEFAULT_ROOT_URL)).build();

                // Verify Log-In Status
                final Task<FileList> checkloginTask = Tasks.call(driveExecutor, new Callable<FileList>() {
                    // The cheapest listing request, returning ids only, used just to see whether
                    // the account can reach Drive.
                    @Override
                    public FileList call() throws IOException {
                        return driveService.files().list()
                                .setSpaces("drive")
                                .setFields("files(id)")
                                .execute();
                    }
                });
                try {
                    Tasks.await(checkloginTask);
                } catch (ExecutionException | InterruptedException e) {
                    e.printStackTrace();
                }

                // Only an ApiException with SIGN_IN_REQUIRED ends the task here; other failures of
                // this probe are passed over and the operation still runs.
                if (!checkloginTask.isSuccessful()) {
                    if (checkloginTask.getException() instanceof ApiException) {
                        ApiException apiEx = (ApiException) checkloginTask.getException();
                        if (apiEx != null && apiEx.getStatusCode() == GoogleSignInStatusCodes.SIGN_IN_REQUIRED) {
                            new SignInLauncher();
                            // Stored in the result field as well as returned, and no operation
                            // runs.
                            result = getFallbackResult();
                            return result;
                        }
                    }
                }

                Logger.logDebug("DriveApiClientAsyncTask - sign in");
                // Checked after the probe, so a screen closed during the sign-in check does not
                // start an upload or restore.
                if (isActivityFinishing()) {
                    Logger.logDebug("Activity did Finishing:");
                    return null;
                } else {
                    try {
                        // Runs on this same background thread, so every await in the task's own
                        // operation happens here.
                        cloudResult = runInBackground();

                        // failed all operation except success at the result
                        if (cloudResult != AppUtils.CloudResult.Success) {
                            // revoke access
                            GoogleSignInClient client = GoogleSignIn.getClient(context, new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail().build());
                            // Uses plain default options for the client; the revoke call is not
                            // awaited.
                            client.revokeAccess();
                        }
                    } finally {
                        Logger.logDebug("DriveApiClientAsyncTask - finish");
                    }
                }
            } else {
                // not signed in with the required scopes
                new SignInLauncher();
                // The whole Drive flow is skipped, and the listener still gets onComplete with
                // this result.
                result = getFallbackResult();
                return result;
            }
            return cloudResult;
        }
    }

    /**
     * for a backup file name created in this application.
     * @return file name
     */
    public static String getBackupFileName() {
        // The name depends on the area currently held by RegionSettings. Upload, restore, search
        // and cleanup therefore all target the same name, as long as the area does not change
        // between them.
        return getFileNameFor(RegionSettings.getInstance().area);
    }

    /**
     * for a backup file name created in this application.
     * @param area area value contains postfix name
     * @return file name
     */
    static String getFileNameFor(@NonNull RegionSettings.Area area) {
        // The default area uses the plain name TENS_backup.zip; any other area adds its code, so
        // an area with code X gives TENS_backup_X.zip. Restore calls this for each area to tell a
        // backup from another area apart from a missing one.
        return (RegionSettings.Area.getDefault().equals(area)) ? ("TENS_backup.zip") : ("TENS_backup_" + area.code + ".zip");
    }

    /**
     * Task to upload backup file into Google Drive
     */
    final class UploadBackupTask extends DriveTask<Void, Void, AppUtils.CloudResult> {
        final Activity activity;
        final BackupListener listener;
        /**
         * Filled with the new file's modification time after upload. It is passed to onComplete
         * even on failure, when its date is null.
         */
        private BackupInfo info = new BackupInfo();

        UploadBackupTask(@NonNull Context context, @NonNull Activity activity, BackupListener listener) {
            super(context);
            this.activity = activity;
            this.listener = listener;
        }

        @Override
        protected final AppUtils.CloudResult runInBackground() {
            return createBackupFile();
        }

        /**
         * Runs on the main thread after doInBackground; a null result means the activity was
         * finishing.
         */
        @Override
        protected final void onPostExecute(AppUtils.CloudResult drive_result) {
            super.onPostExecute(drive_result);
            if (listener != null) {
                listener.onComplete(drive_result, info);
            }
        }
        // ****************************************
        // Private
        // ****************************************
        private @NonNull AppUtils.CloudResult createBackupFile() {
            // Makes the tmp directory and writes the settings JSON into it, then zips the three
            // history files with that JSON. Finally it uploads the zip and deletes older Drive
            // copies with the same name.
            Logger.logDebug("new contents");

            // create directory
            File dir = new File(activity.getFilesDir().getPath() + "/tmp");
            // The tmp directory must exist before writeSettings, because the settings item
            // resolves inside it; mkdir creates only this last level.
            if (!dir.exists() || !dir.isDirectory()) {
                if (!dir.mkdir()) {
                    Logger.logError("create directory failed");
                    return CloudResult.CreateFolderFailed;
                }
            }

            // create zipped file
            File zipFile = new File(dir.getPath() + "/" + getBackupFileName());
            // An old zip is removed before the new archive is written; if the delete fails, the
            // method only logs and continues.
            if (zipFile.exists()) {
                if (!zipFile.delete()) {
                    Logger.logError("delete file failed");
                }
            }
            // Index 3 is TENS_backup.json, which resolves to <filesDir>/tmp/TENS_backup.json.
            if (!writeSettings(activity, DriveBackup.backupItems[3].toFile(activity))) {
                Logger.logError("failed create settings file");
                return CloudResult.CreateFileFailed;
            }
            // Items 0 to 2 are the history files under the files directory, and item 3 is the
            // settings JSON just written. Restore unzips with the same password, so both places
            // must use the same value.
            if (!ZipUtils.zipFilesWithPassword(zipFile.getAbsolutePath(), "tens2017",
                                               DriveBackup.backupItems[0].toFile(activity),
                                               DriveBackup.backupItems[1].toFile(activity),
                                               DriveBackup.backupItems[2].toFile(activity),
                                               DriveBackup.backupItems[3].toFile(activity)
                    )) {
                Logger.logError("failed create zip file:" + zipFile.getAbsolutePath());
                return CloudResult.CreateFileFailed;
            }

            // create new file with contents and metadata
            final File zipFile2 = zipFile;
            // The upload runs on driveExecutor and asks only for the id and modification time of
            // the created file.
            final Task<com.google.api.services.drive.model.File> createFileTask = Tasks.call(driveExecutor, new Callable<com.google.api.services.drive.model.File>() {
                @Override
                public com.google.api.services.drive.model.File call() throws IOException {
                    // The zip is streamed from local storage as the file's content.
                    FileContent mediaContent = new FileContent("application/zip", zipFile2);

                    // create metadata
                    com.google.api.services.drive.model.File body = new com.google.api.services.drive.model.File().setName(getBackupFileName())
                                           .setMimeType("application/zip");
                    // upload
                    return driveService.files().create(body, mediaContent)
                            .setFields("id, modifiedTime")
                            .execute();
                }
            });
            try {
                Tasks.await(createFileTask);
            } catch (InterruptedException | ExecutionException e) {
                // result is checked below
            }

            // check result
            if (!createFileTask.isSuccessful()) {
                // Any upload failure is reported as CreateFileFailed.
                Logger.logError("failed create file:" + createFileTask.getException().getMessage());
                return CloudResult.CreateFileFailed;
            } else {
                final com.google.api.services.drive.model.File result = createFileTask.getResult();
                String newFileId;
                // A successful call that returns no file body is treated as a failed upload.
                if (result == null) {
                    Logger.logEnd("backup file result is null");
                    return CloudResult.CreateFileFailed;
                }

                // Cleanup runs only when an id came back, so older copies are deleted only when
                // there is a new file to keep. The false result of deleteOtherBackups does not
                // change the outcome.
                if ((newFileId = result.getId()) != null) {
                    DriveBackup.this.deleteOtherBackups(newFileId);
                }
                // modifiedTime
                if (result.getModifiedTime() != null) {
                    // Converts the DateTime's millisecond value into the Date given to the
                    // listener.
                    info.modifiedDate = new Date(result.getModifiedTime().getValue());
                }
                Logger.logDebug("complete driveId:" + newFileId);
            }
            // Success is returned even when the response had no id or time; info then carries a
            // null date.
            return CloudResult.Success;
        }

        @Override
        protected final boolean isActivityFinishing() {
            return activity.isFinishing();
        }

        @Override
        protected final CloudResult getFallbackResult() {
            if (listener != null) {
                return listener.getStatus();
            } else {
                return CloudResult.UnknownError;
            }
        }
    }

    /**
     * Downloads the newest backup for the current area and restores its files and settings.
     */
    final class RestoreBackupTask extends DriveTask<Void, Void, CloudResult> {
        final Activity activity;
        final BackupListener listener;
        /**
         * Receives the modification time of the restored file, and only on success.
         */
        private BackupInfo info = new BackupInfo();

        RestoreBackupTask(@NonNull Context context, @NonNull Activity activity, @NonNull BackupListener listener) {
            super(context);
            this.activity = activity;
            this.listener = listener;
        }

        @Override
        protected final CloudResult runInBackground() {
            return downloadAndRestore();
        }

        @Override
        protected final void onPostExecute(CloudResult drive_result) {
            super.onPostExecute(drive_result);
            if (listener != null) {
                listener.onComplete(drive_result, info);
            }
        }
        // ****************************************
        // Private
        // ****************************************
        private @Nullable CloudResult downloadAndRestore() {
            // get file infomations for backup file
            Task<FileList> findBackupFileTask = Tasks.call(driveExecutor, new Callable<FileList>() {
                // Looks only for zips that are not trashed and have the exact current name, asking
                // for modifiedTime so that the newest can be picked.
                @Override
                public FileList call() throws IOException {
                    return driveService.files().list()
                            .setQ("mimeType = 'application/zip' and trashed=false and name = '" + getBackupFileName() + "'")
                            .setSpaces("drive")
                            .setFields("files(id, name, modifiedTime, trashed)")
                            .execute();
                }
            });
            // Errors while waiting are printed; the task state checked next decides the path.
            try {
                Tasks.await(findBackupFileTask);
            } catch (ExecutionException | InterruptedException e) {
                e.printStackTrace();
            }

            // A failure of the listing itself maps to SearchFileFailed, which is distinct from
            // finding no file.
            if (!findBackupFileTask.isSuccessful()) {
                Logger.logError("query failed:" + findBackupFileTask.getException().getMessage());
                return CloudResult.SearchFileFailed;
            } else {
                if (findBackupFileTask.getResult() == null || (findBackupFileTask.getResult()).getFiles() == null) {
                    Logger.logEnd("backup file search result is null");
                    return CloudResult.SearchFileFailed;
                }
                // No exact match starts a second search, to tell a missing backup apart from one
                // made for another area.
                if (((FileList)findBackupFileTask.getResult()).getFiles().size() == 0) {
                    Logger.logError("file not found");
                    // check other country backup or not
                    @NonNull Task<FileList> listFileTask = Tasks.call(driveExecutor, new Callable<FileList>() {
                        // Matches any zip that is not trashed and whose name contains the common
                        // prefix, which covers every area's name.
                        @Override
                        public FileList call() throws IOException {
                            return driveService.files().list()
                                    .setQ("mimeType='application/zip' and trashed=false and name contains 'TENS_backup'")
                                    .setSpaces("drive")
                                    .setFields("files(id, name, modifiedTime, trashed)")
                                    .execute();
                        }
                    });
                    try {
                        Tasks.await(listFileTask);
                    } catch (ExecutionException | InterruptedException e) {
                        e.printStackTrace();
                    }

                    // Same mapping as the first query: a failed request gives SearchFileFailed.
                    if (!listFileTask.isSuccessful()) {
                        Logger.logError("query failed:" + listFileTask.getException().getMessage());
                        return CloudResult.SearchFileFailed;
                    } else {
                        if (listFileTask.getResult() == null || (listFileTask.getResult()).getFiles() == null) {
                            Logger.logEnd("backup file search result is null");
                            return CloudResult.SearchFileFailed;
                        } else {
                            // No zip with the prefix at all gives FileNotFound.
                            if ((listFileTask.getResult()).getFiles().size() == 0) {
                                Logger.logError("other country file not found");
                                return CloudResult.FileNotFound;
                            }

                            // check
                            for (com.google.api.services.drive.model.File file : ((FileList)listFileTask.getResult()).getFiles()) {
                                // check other file
                                for (RegionSettings.Area area : RegionSettings.Area.values()) {
                                    // An exact match for any area's name means a backup exists,
                                    // but not for the current area, since the first query found
                                    // none. Restore then refuses with FileIllegalArea. For
                                    // example, with a non-default area current, a file named
                                    // TENS_backup.zip matches the default area here.
                                    if (file.getName().equals(getFileNameFor(area))) {
                                        return CloudResult.FileIllegalArea;
                                    }
                                }
                            }
                        }
                        // Names that only contain the prefix, without equalling any area's name,
                        // still count as not found.
                        return CloudResult.FileNotFound;
                    }
                } else {
                    // if have multiple file, download latest file.
                    String driveId = null;
                    // Newest modification time seen so far; null until a file with a time has been
                    // seen.
                    Date latest = null;
                    // Keeps the file with the largest modifiedTime and skips files without one.
                    // For example, times 10:00, 12:00 and 11:00 select the 12:00 file. A later
                    // file with an equal time does not replace the earlier one, because before is
                    // strict.
                    for (com.google.api.services.drive.model.File file : ((FileList)findBackupFileTask.getResult()).getFiles()) {
                        Logger.logDebug("metadata name=" + file.getName() + ", driveId=" + file.getId() +
                                ", isTrashed=" + file.getTrashed());
                        // modifiedTime
                        if (file.getModifiedTime() != null) {
                            Date date = new Date(file.getModifiedTime().getValue());
                            if (latest == null || latest.before(date)) {
                                driveId = file.getId();
                                latest = date;
                            }
                        }
                    }
                    // Reached when every listed file lacked a modification time.
                    if (driveId == null) {
                        Logger.logError("file not found");
                        return CloudResult.FileNotFound;
                    }
                    Logger.logDebug("driveId=" + driveId);

                    // get file contents
                    final String driveId2 = driveId;
                    // executeMediaAsInputStream returns the file body as a stream, which the code
                    // that receives it has to close.
                    Task<InputStream> driveContentsResultTask = Tasks.call(driveExecutor, new Callable<InputStream>() {
                        @Override
                        public InputStream call() throws IOException {
                            return driveService.files().get(driveId2).executeMediaAsInputStream();
                        }
                    });
                    try {
                        // The wait is limited to 60 seconds, unlike the other awaits in this
                        // class.
                        Tasks.await(driveContentsResultTask, 60, TimeUnit.SECONDS);
                    } catch (ExecutionException | InterruptedException | TimeoutException e) {
                        Logger.logDebugMessage("Download failed");
                    }

                    if (!driveContentsResultTask.isSuccessful()) {
                        Logger.logDebug("Download : failed : status=" + ((driveContentsResultTask.getException() != null) ? driveContentsResultTask.getException().getMessage() : "no exception"));
                        // After a timeout, the download may still succeed later; this listener
                        // closes that late stream. It runs on the AsyncTask pool, not on the main
                        // thread.
                        driveContentsResultTask.addOnSuccessListener(AsyncTask.THREAD_POOL_EXECUTOR, new OnSuccessListener<InputStream>() {
                            @Override
                            public void onSuccess(InputStream stream) {
                                if (stream != null) {
                                    try {
                                        stream.close();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        });
                        return CloudResult.DownloadFailed;
                    } else {
                        // create directory
                        File dir = new File(activity.getFilesDir().getPath() + "/tmp");
                        // Created here as in upload, because both the download and the unzip go
                        // into tmp.
                        if (!dir.exists() || !dir.isDirectory()) {
                            if (!dir.mkdir()) {
                                Logger.logError("create directory failed");
                                return CloudResult.CreateFolderFailed;
                            }
                        }

                        // create temp file of backup
                        File tempFile = new File(dir + "/" + getBackupFileName());
                        // A leftover zip that cannot be deleted stops the restore before anything
                        // local changes.
                        if (tempFile.exists()) {
                            if (!tempFile.delete()) {
                                Logger.logDebug("driveContentsResult : temp file delete failed : path=" + tempFile.getAbsolutePath());
                                return CloudResult.InternalFileError;
                            }
                        }

                        // get contents and create backup tmp file
                        InputStream inputStream = driveContentsResultTask.getResult();
                        // A null body is treated as a local file error, not as a download failure.
                        if (inputStream == null) {
                            Logger.logDebug("InputStream is null");
                            return CloudResult.InternalFileError;
                        }

                        // Declared outside try, so that finally can close it even when opening or
                        // writing fails.
                        FileOutputStream fileOutputStream = null;
                        try {
                            fileOutputStream = new FileOutputStream(tempFile);

                            int read = 0;
                            // 4 KB buffer: each pass writes exactly the bytes read, until read
                            // returns -1 at end of stream.
                            byte[] bytes = new byte[1024 * 4];
                            while ((read = inputStream.read(bytes)) != -1) {
                                fileOutputStream.write(bytes, 0, read);
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                            Logger.logDebug("read failed : " + e.getMessage());
                            return CloudResult.DownloadFailed;
                        } finally {
                            // Both streams are closed on every path, including the DownloadFailed
                            // return inside catch.
                            if (fileOutputStream != null) {
                                try {
                                    fileOutputStream.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }

                            // close the downloaded contents
                            if (inputStream != null) {
                                try {
                                    inputStream.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        // unzip
                        if (!ZipUtils.unzipFile(tempFile.getAbsolutePath(), dir.getAbsolutePath(), "tens2017")) {
                            // A zip that cannot be opened with the password, or is damaged, is
                            // reported as InvalidRetrieveFile; history files and settings have not
                            // been changed yet.
                            return CloudResult.InvalidRetrieveFile;
                        }

                        // rename all files and verify
                        if (activity.isFinishing()) {
                            // Gives a null result if the screen closed meanwhile, and the unzipped
                            // files stay in tmp.
                            return null;
                        } else {
                            // Handles items in array order, so the three history files come before
                            // settings. A failure returns at once and leaves earlier items already
                            // restored.
                            for(BackupItem item : backupItems) {
                                // Unzipped entries land directly in tmp under their item names.
                                File file = new File(dir + "/" + item.fileName);
                                if (file.exists()) {
                                    // The settings JSON is read where it was unzipped, because
                                    // toFile for ROOT_DIR also points into tmp.
                                    if (item.type == FileLocation.ROOT_DIR) {
                                        // read to settings
                                        if (!readSettings(activity, item.toFile(activity))) {
                                            Logger.logDebug("settings restoration fail:" + item.toFile(activity).getAbsolutePath());
                                            return CloudResult.InternalFileError;
                                        }
                                    } else if(item.type == FileLocation.TEMP_DIR) {
                                        // Moves the unzipped history file from tmp to its location
                                        // under the files directory.
                                        if (!file.renameTo(item.toFile(activity))) {
                                            Logger.logDebug("rename fail:" + item.toFile(activity).getAbsolutePath());
                                            return CloudResult.InternalFileError;
                                        }
                                    }
                                } else {
                                    // delete old files for same name
                                    if (item.type == FileLocation.TEMP_DIR) {
                                        // A history file missing from the backup is deleted
                                        // locally, so the restored state matches the backup rather
                                        // than keeping local data.
                                        File targetFile = item.toFile(activity);
                                        if (targetFile.exists()) {
                                            if (!targetFile.delete()) {
                                                Logger.logError("delete failed");
                                                return CloudResult.InternalFileError;
                                            }
                                        }
                                    }
                                }
                            }

                            // Treatment history is on memory
                            TreatmentHistoryStore.getInstance().stale = true;

                            // Reports the time of the file that was chosen and restored.
                            info.modifiedDate = latest;
                            Logger.logEnd();
                            return CloudResult.Success;
                        }
                    }
                }
            }
        }

        @Override
        protected final boolean isActivityFinishing() {
            return activity.isFinishing();
        }

        @Override
        protected final CloudResult getFallbackResult() {
            // Logs an empty error message before falling back; otherwise it behaves like the other
            // tasks.
            Logger.logError("");
            if (listener != null) {
                return listener.getStatus();
            } else {
                return CloudResult.UnknownError;
            }
        }
    }

    /**
     * Task to search the latest backup file in Google Drive
     */
    final class FindBackupTask extends DriveTask<Void, Void, CloudResult> {
        final Activity activity;
        final BackupListener listener;
        /**
         * Receives the newest modification time seen, and stays null if none of the found files
         * had one.
         */
        private BackupInfo info = new BackupInfo();

        FindBackupTask(@NonNull Context context, @NonNull Activity activity, @NonNull BackupListener listener) {
            super(context);
            this.activity = activity;
            this.listener = listener;
        }

        @Override
        protected final CloudResult runInBackground() {
            return queryLatestFile();
        }

        /**
         * info is passed even when the search failed; its date is then null.
         */
        @Override
        protected final void onPostExecute(final @Nullable CloudResult drive_result) {
            super.onPostExecute(drive_result);
            if (listener != null) {
                listener.onComplete(drive_result, info);
            }
        }

        // ****************************************
        // Private
        // ****************************************
        private @NonNull CloudResult queryLatestFile() {
            // DriveId find
            Task<FileList> findBackupFileTask = Tasks.call(driveExecutor, new Callable<FileList>() {
                // Same exact-name query as restore, excluding trashed files, but without the
                // other-area fallback.
                @Override
                public FileList call() throws IOException {
                    return driveService.files().list()
                            .setQ("mimeType='application/zip' and trashed=false and name = '" + getBackupFileName() + "'")
                            .setSpaces("drive")
                            .setFields("files(id, name, trashed, modifiedTime)")
                            .execute();
                }
            });
            try {
                Tasks.await(findBackupFileTask);
            } catch (ExecutionException | InterruptedException e) {
                e.printStackTrace();
            }

            // visit files
            if (!findBackupFileTask.isSuccessful()) {
                // Errors map as in restore: a failed or null listing gives SearchFileFailed, and
                // an empty list gives FileNotFound.
                Logger.logError("query failed:" + findBackupFileTask.getException().getMessage());
                return CloudResult.SearchFileFailed;
            } else {
                if (findBackupFileTask.getResult() == null || (findBackupFileTask.getResult()).getFiles() == null) {
                    Logger.logEnd("backup file search result is null");
                    return CloudResult.SearchFileFailed;
                }
                if ((findBackupFileTask.getResult()).getFiles().size() == 0) {
                    Logger.logError("file not found");
                    return CloudResult.FileNotFound;
                }

                for (com.google.api.services.drive.model.File file : findBackupFileTask.getResult().getFiles()) {
                    Logger.logDebug("File name=" + file.getName() + ", Id=" + file.getId() +
                            ", trashed=" + file.getTrashed());
                    // modifiedTime
                    if (file.getModifiedTime() != null) {
                        Date date = new Date(file.getModifiedTime().getValue());
                        // getModifiedDate returns a copy, so these comparisons only read the
                        // field; a new date is stored only if it is strictly later.
                        if (info.getModifiedDate() == null || info.getModifiedDate().before(date)) {
                            info.modifiedDate = date;
                        }
                    }
                }
            }
            Logger.logEnd();
            // Success as soon as at least one matching file exists, even if no date was found.
            return CloudResult.Success;
        }

        @Override
        protected final boolean isActivityFinishing() {
            return activity.isFinishing();
        }

        @Override
        protected final CloudResult getFallbackResult() {
            if (listener != null) {
                return listener.getStatus();
            } else {
                return CloudResult.UnknownError;
            }
        }
    }

    // ****************************************
    // Private
    // ****************************************
    /**
     * write settings
     * @param context using context
     * @param settingsFile write target
     * @return true if written successfully
     */
    private static boolean writeSettings(@NonNull Context context, @NonNull File settingsFile) {
        // write settings info to file
        FileWriter write = null;

        try {
            // The settings snapshot is one JSON object, whose keys must match the ones
            // readSettings reads. JSONObject.toString writes no line breaks, which matters because
            // readSettings reads only the first line.
            JSONObject obj = new JSONObject();
            obj.put("intensity", AppPreferences.isMaximumIntensityEnabled(context));
            obj.put("intensity_max", AppPreferences.getMaximumIntensityValue(context));
            // Stored as the value TerminalPreferences.getMode returns, and read back with
            // getString.
            obj.put("connection_mode", TerminalPreferences.getMode(context));
            // Read from the verificationIdentifier preferences file, with 0 when the key is absent
            // or context is null.
            obj.put("verificationIdentifier", ((context != null) ? context.getSharedPreferences("verificationIdentifier", Context.MODE_PRIVATE).getInt("KEY_VERIFICATION_IDENTIFIER", 0) : 0));
            // FileWriter replaces any earlier content at this path.
            write = new FileWriter(settingsFile);
            write.write(obj.toString());
        } catch (IOException io) {
            Logger.logError("IOException");
            return false;
        } catch (JSONException e) {
            Logger.logError("JSONException");
            return false;
        } finally {
            // Closing in finally flushes the text; an error while closing is only logged, and the
            // method still returns true.
            if (write != null) {
                try {
                    write.close();
                } catch (IOException io) {
                    Logger.logError("IOException close failed.");
                }
            }
        }
        // True only if the object was built and written without an exception.
        return true;
    }

    /**
     * read settings
     * @param context using context
     * @param settingsFile read target
     * @return true if read successfully
     */
    static boolean readSettings(@NonNull Context context, @NonNull File settingsFile) {
        // read settings info from file
        FileInputStream in = null;
        // Wraps in, and both are closed in finally, reader first.
        BufferedReader reader = null;
        try {
            in = new FileInputStream(settingsFile.getAbsolutePath());
            // Uses the platform default charset, as FileWriter does on the write side.
            reader = new BufferedReader(new InputStreamReader(in));

            String line = reader.readLine();
            // An empty file leaves every setting unchanged, and the method returns true.
            if (line != null) {
                JSONObject obj = new JSONObject(line);
                // Keys are applied in order. A missing or mistyped key throws JSONException, so
                // the settings before it are already changed and the method returns false.
                AppPreferences.setMaximumIntensityEnabled(context, obj.getBoolean("intensity"));
                AppPreferences.setMaximumIntensityValue(context, obj.getInt("intensity_max"));
                TerminalPreferences.setMode(context, obj.getString("connection_mode"));
                int verificationIdentifier = obj.getInt("verificationIdentifier");
                // Same preferences file and key that writeSettings reads.
                SharedPreferences preferences = (context != null) ? context.getSharedPreferences("verificationIdentifier", Context.MODE_PRIVATE) : null ;
                if (preferences != null) {
                    SharedPreferences.Editor edit = preferences.edit();
                    edit.putInt("KEY_VERIFICATION_IDENTIFIER" , verificationIdentifier);
                    // apply saves to disk asynchronously, while the in-memory preferences hold the
                    // new value at once.
                    edit.apply();
                }
            }
        } catch (IOException io) {
            Logger.logError("IOException");
            return false;
        } catch (JSONException e) {
            Logger.logError("JSONException");
            return false;
        } finally {
            // Closing the reader also closes in; the second close below is then a no-op.
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException io) {
                    Logger.logError("IOException close failed.");
                }
            }
            if (in != null) {
                try {
                    in.close();
                } catch (IOException io) {
                    Logger.logError("IOException close failed.");
                }
            }
        }
        // True even when the file was empty.
        return true;
    }
}
