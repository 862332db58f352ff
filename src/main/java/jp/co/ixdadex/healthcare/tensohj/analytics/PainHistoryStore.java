/*
 * Saves pain level readings to a Realm database named "PainHistory" and reads them back. The save,
 * load and count methods each open their own Realm through openRealm and close it on their normal
 * path, so no Realm is held between calls. The configuration is built on first use and deletes the
 * stored data when the schema no longer matches instead of migrating it. A failed open shows an
 * application error dialog and makes the caller return null or 0.
 */
package jp.co.ixdadex.healthcare.tensohj.analytics;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import io.realm.RealmResults;
import io.realm.Sort;
import io.realm.Realm;
import io.realm.RealmConfiguration;

import java.util.ArrayList;
import java.util.Arrays;

import jp.co.ixdadex.healthcare.tensohj.R;
import jp.co.ixdadex.healthcare.tensohj.dialog.AppUtils;
import jp.co.ixdadex.healthcare.tensohj.dialog.DialogUtils;
import jp.co.ixdadex.healthcare.tensohj.dialog.ErrorFactory;
import jp.co.ixdadex.healthcare.tensohj.dialog.ErrorInfo;
import jp.co.ixdadex.healthcare.tensohj.dialog.Logger;
import jp.co.ixdadex.healthcare.tensohj.settings.records.PainHistory;

public final class PainHistoryStore {
    /**
     * Lazily created shared store; volatile so a reference set by one thread is seen by others.
     */
    private static volatile PainHistoryStore instance;
    /**
     * Built on the first open and reused for later opens.
     */
    private RealmConfiguration realmConfig;

    /**
     * Plain holder for one reading; its fields are set by the constructor.
     */
    public static final class PainReading {
        public int code;
        private String label;
        public long timestamp;
        public AppUtils.BodyPart type;

        public PainReading(long timestamp, String label, AppUtils.BodyPart bodyPart, int code) {
            this.timestamp = timestamp;
            this.label = label;
            this.type = bodyPart;
            this.code = code;
        }
    }

    /**
     * Detached copy of one stored record that stays usable after the Realm is closed.
     */
    public static final class PainRecord {
        public String label;
        private byte[] data;
        public long timestamp;

        public PainRecord(long timestamp, String label, byte[] data) {
            this.timestamp = timestamp;
            this.label = label;
            // Cloned so later changes to the caller's array don't reach the record; data must not
            // be null.
            this.data = (byte[]) data.clone();
        }

        public final byte[] getData() {
            // Returns a copy for the same reason, so the stored bytes can't be changed from
            // outside.
            return Arrays.copyOf(this.data, this.data.length);
        }
    }

    private PainHistoryStore() {
    }

    public static PainHistoryStore getInstance() {
        if (instance == null) {
            instance = new PainHistoryStore();
        }
        return instance;
    }

    /**
     * Returns a Realm the caller must close, or null when Realm.getInstance throws.
     */
    public final Realm openRealm(Context context) {
        if (this.realmConfig == null) {
            this.realmConfig = new RealmConfiguration.Builder().deleteRealmIfMigrationNeeded().migration(new PainHistoryMigration()).name("PainHistory").build();
        }
        Realm realm = null;
        try {
            realm = Realm.getInstance(this.realmConfig);
        } catch (RuntimeException e) {
            final ErrorInfo createApplicationError = ErrorFactory.createApplicationError(R.string.error_dialog_media_io_error, "(APL01)");
            // The dialog is shown only if no application error dialog with this code is listed, so
            // repeated failures don't stack dialogs; its OK button removes it.
            if (!DialogUtils.containsDialog(-1, createApplicationError.errCode, DialogUtils.DialogType.ApplicationError)) {
                DialogUtils.showErrorDialog(context, createApplicationError, DialogUtils.DialogType.ApplicationError, R.string.ok, 0, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int i) {
                        DialogUtils.removeDialog((Dialog) dialogInterface);
                    }
                }, null);
            }
            Logger.logError("RealmException RuntimeException");
        }
        return realm;
    }

    /**
     * Returns null only when there is no context or the open failed. After an OutOfMemoryError the
     * record is still returned, even though cancelTransaction() ran.
     */
    public final PainHistory savePainData(Context context, byte[] painLevels) {
        Logger.logStart();
        if (context == null) {
            Logger.logEnd("no context");
            return null;
        }
        Realm openRealm = openRealm(context);
        if (openRealm == null) {
            Logger.logError("realm instance is null");
            return null;
        }
        long currentTimeMillis = System.currentTimeMillis();
        PainHistory painHistory = new PainHistory();
        painHistory.setBodyPartPainLevels(painLevels);
        painHistory.setDate(currentTimeMillis);
        openRealm.beginTransaction();
        try {
            // copyToRealm stores a managed copy; the returned painHistory is the unmanaged object,
            // which can still be read after close().
            openRealm.copyToRealm(painHistory);
            openRealm.commitTransaction();
        } catch (OutOfMemoryError e) {
            // Rolling back the open transaction lets the Realm be closed below; the dialog here
            // uses code (APL02).
            openRealm.cancelTransaction();
            final ErrorInfo createApplicationError = ErrorFactory.createApplicationError(R.string.error_dialog_media_io_error, "(APL02)");
            if (!DialogUtils.containsDialog(-1, createApplicationError.errCode, DialogUtils.DialogType.ApplicationError)) {
                DialogUtils.showErrorDialog(context, createApplicationError, DialogUtils.DialogType.ApplicationError, R.string.ok, 0, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int i) {
                        DialogUtils.removeDialog((Dialog) dialogInterface);
                    }
                }, null);
            }
            Logger.logError("OutOfMemoryError");
        }
        openRealm.close();
        Logger.logEnd();
        return painHistory;
    }

    // Returns up to ten records older than the date, newest first
    public final ArrayList<PainRecord> loadPainData(Context context, long date) {
        Logger.logStart();
        if (context == null) {
            Logger.logEnd("no context");
            return null;
        }
        Realm openRealm = openRealm(context);
        if (openRealm == null) {
            Logger.logError("realm instance is null");
            return null;
        }
        int i = 0;
        // lessThan makes the bound exclusive, so passing the date of the oldest returned record
        // yields the next older ones without repeating it.
        RealmResults results = openRealm.where(PainHistory.class).lessThan("date", date).sort("date", Sort.DESCENDING).findAll();
        int min = Math.min(10, results.size());
        ArrayList<PainRecord> arrayList = new ArrayList<>();
        // Values are copied out before close(), because the managed results can't be read once the
        // Realm is closed.
        while (i < min) {
            arrayList.add(new PainRecord(((PainHistory) results.get(i)).getDate(), ((PainHistory) results.get(i)).formatDate(context), ((PainHistory) results.get(i)).getBodyPartPainLevels()));
            i++;
        }
        openRealm.close();
        Logger.logEnd();
        return arrayList;
    }

    /**
     * Returns 0 for a missing context or a failed open, the same as for an empty store.
     */
    public final int countPainData(Context context) {
        Logger.logStart();
        if (context == null) {
            Logger.logEnd("no context");
            return 0;
        }
        Realm openRealm = openRealm(context);
        if (openRealm == null) {
            Logger.logError("realm instance is null");
            return 0;
        }
        int count = (int) openRealm.where(PainHistory.class).count();
        openRealm.close();
        Logger.logEnd("count:" + count);
        return count;
    }
}
