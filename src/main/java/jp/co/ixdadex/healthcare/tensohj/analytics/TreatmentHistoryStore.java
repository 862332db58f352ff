/*
 * Records treatment sessions in a Realm database named "TreatmentHistory" and queries them back.
 * Saves go through a freshly opened Realm that is closed afterwards, while loads share one cached
 * Realm that is left open, so the live RealmResults handed back remain readable. Setting stale
 * makes the next load close and replace the cached Realm, and setting writeProtect turns saves
 * into no-ops that still report success. The configuration is built on first use and deletes
 * stored data when the schema no longer matches.
 */
package jp.co.ixdadex.healthcare.tensohj.analytics;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import io.realm.RealmResults;
import io.realm.Sort;
import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmList;

import jp.co.ixdadex.healthcare.tensohj.R;
import jp.co.ixdadex.healthcare.tensohj.dialog.AppUtils;
import jp.co.ixdadex.healthcare.tensohj.dialog.DialogUtils;
import jp.co.ixdadex.healthcare.tensohj.dialog.ErrorFactory;
import jp.co.ixdadex.healthcare.tensohj.dialog.ErrorInfo;
import jp.co.ixdadex.healthcare.tensohj.dialog.Logger;
import jp.co.ixdadex.healthcare.tensohj.settings.DeviceController;
import jp.co.ixdadex.healthcare.tensohj.settings.records.CourseModeHistory;
import jp.co.ixdadex.healthcare.tensohj.settings.records.TreatmentHistoryData;

public final class TreatmentHistoryStore {
    /**
     * Lazily created shared store; volatile so a reference set by one thread is seen by others.
     */
    private static volatile TreatmentHistoryStore instance;
    /**
     * Realm shared by loads; loadTreatments closes it only when stale is set.
     */
    private Realm cachedRealm;
    private RealmConfiguration realmConfig;
    /**
     * When true, the next loadTreatments discards cachedRealm, opens a new one and clears this
     * flag.
     */
    boolean stale;
    /**
     * When true, saveTreatment writes nothing and returns true.
     */
    public boolean writeProtect;

    private TreatmentHistoryStore() {
    }

    public static TreatmentHistoryStore getInstance() {
        if (instance == null) {
            instance = new TreatmentHistoryStore();
        }
        return instance;
    }

    // fresh: open a new instance instead of the cached one
    public final Realm openRealm(Context context, boolean fresh) {
        Realm realm;
        if (this.realmConfig == null) {
            this.realmConfig = new RealmConfiguration.Builder().deleteRealmIfMigrationNeeded().migration(new TreatmentHistoryMigration()).name("TreatmentHistory").build();
        }
        Realm result = null;
        try {
            // A fresh instance must be closed by the caller, as saveTreatment does.
            if (fresh) {
                realm = Realm.getInstance(this.realmConfig);
            } else {
                // If this open throws, the cache stays null and the next call tries again.
                if (this.cachedRealm == null) {
                    this.cachedRealm = Realm.getInstance(this.realmConfig);
                }
                realm = this.cachedRealm;
            }
            result = realm;
        } catch (RuntimeException e) {
            final ErrorInfo createApplicationError = ErrorFactory.createApplicationError(R.string.error_dialog_media_io_error, "(APL01)");
            // Shown only when no application error dialog with this code is already listed; OK
            // removes it. The caller then gets null.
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
        return result;
    }

    /**
     * Builds one record for a treatment starting now, with intensity 0, finish reason Unknown,
     * device status 0 and one course mode entry starting at the same time. Returns false only for
     * a missing context or failed open; write protection and the OutOfMemoryError path both return
     * true.
     */
    public final boolean saveTreatment(Context context, int verificationId, AppUtils.BodyPart bodyPart, int courseMode, int treatmentTimeMin) {
        Logger.logStart();
        if (this.writeProtect) {
            Logger.logEnd("writeProtect");
            return true;
        } else if (context == null) {
            Logger.logEnd("no context");
            return false;
        } else {
            Realm openRealm = openRealm(context, true);
            if (openRealm == null) {
                return false;
            }
            long currentTimeMillis = System.currentTimeMillis();
            TreatmentHistoryData treatmentHistoryData = new TreatmentHistoryData();
            treatmentHistoryData.setVerificationId(verificationId);
            // Stored by ordinal, so reordering AppUtils.BodyPart changes the meaning of rows
            // already saved; the same holds for the finish reason below.
            treatmentHistoryData.setBodyPartType(bodyPart.ordinal());
            treatmentHistoryData.setIntensity(0);
            treatmentHistoryData.setStartDate(currentTimeMillis);
            treatmentHistoryData.setTreatmentTimeMin(treatmentTimeMin);
            treatmentHistoryData.setFinishedReason(DeviceController.EndReason.Unknown.ordinal());
            CourseModeHistory courseModeHistory = new CourseModeHistory();
            courseModeHistory.setCourseMode(courseMode);
            courseModeHistory.setCourseModeStartDate(currentTimeMillis);
            treatmentHistoryData.setCourseModeHistories(new RealmList(new CourseModeHistory[]{courseModeHistory}));
            treatmentHistoryData.setDeviceStatus(0);
            openRealm.beginTransaction();
            try {
                Logger.logDebug("copyToRealmOrUpdate execute: " + String.valueOf(treatmentHistoryData));
                // copyToRealmOrUpdate replaces a stored object with the same primary key instead
                // of failing on the duplicate.
                openRealm.copyToRealmOrUpdate(treatmentHistoryData);
                openRealm.commitTransaction();
            } catch (OutOfMemoryError e) {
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
            return true;
        }
    }

    /**
     * Returns live results from the cached Realm, newest startDate first, or null for no context,
     * a failed open or no match. With startDate >= 0, requestType 1 selects every record with the
     * given verificationId whatever its date, other types select records starting at or after
     * startDate; a negative startDate selects all records.
     */
    public final RealmResults<TreatmentHistoryData> loadTreatments(Context context, long startDate, int verificationId, int requestType) {
        RealmResults<TreatmentHistoryData> results;
        Logger.logStart();
        if (context == null) {
            Logger.logEnd("no context");
            return null;
        }
        Realm openRealm = openRealm(context, false);
        if (openRealm == null) {
            return null;
        }
        // reopen the cached instance when it has been marked stale
        if (this.stale) {
            // The close is skipped if the instance is already closed, then the cache is cleared so
            // openRealm(context, false) opens a new one.
            if (!openRealm.isClosed()) {
                openRealm.close();
            }
            this.cachedRealm = null;
            // Cleared before reopening, so a failed reopen leaves no flag set; the empty cache
            // makes the next call open again.
            this.stale = false;
            openRealm = openRealm(context, false);
            if (openRealm == null) {
                return null;
            }
        }
        if (startDate >= 0) {
            if (requestType == 1) {
                results = openRealm.where(TreatmentHistoryData.class).equalTo("verificationIdentifier", Integer.valueOf(verificationId)).sort("startDate", Sort.DESCENDING).findAll();
            } else {
                results = openRealm.where(TreatmentHistoryData.class).greaterThanOrEqualTo("startDate", startDate).sort("startDate", Sort.DESCENDING).findAll();
            }
        } else {
            results = openRealm.where(TreatmentHistoryData.class).sort("startDate", Sort.DESCENDING).findAll();
        }
        if (results != null && results.size() > 0) {
            // For requestType 1 or lower any match is returned. For higher types the results are
            // dropped only when there is exactly one and its start time and verification id both
            // equal the arguments: requestType 2 with one such record gives null, while two
            // records give both.
            if (requestType <= 1 || results.get(0).getStartTime() != startDate || results.get(0).getVerificationIdentifier() != verificationId || results.size() - 1 > 0) {
                Logger.logEnd();
                return results;
            }
            Logger.logEnd("same 1 data");
            return null;
        }
        Logger.logEnd("no match data verification id:" + verificationId + " startDate:" + startDate);
        return null;
    }
}
