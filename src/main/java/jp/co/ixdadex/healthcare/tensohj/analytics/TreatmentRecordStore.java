/*
 * Stores and queries treatment records in a Realm named "Favorite", each pairing a treatment
 * course with a duration in minutes and a save time. Every public operation opens its own Realm
 * through openRealm, runs one query or write on TreatmentCourseLink objects, and closes the Realm
 * before returning. Courses are stored and matched by their TreatmentType ordinal. When the Realm
 * cannot be opened, openRealm shows an application error dialog and returns null, and callers
 * return null or false. Realm must already be initialized, which TensApplication.onCreate does.
 */
package jp.co.ixdadex.healthcare.tensohj.analytics;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.ArrayList;

import jp.co.ixdadex.healthcare.tensohj.R;
import jp.co.ixdadex.healthcare.tensohj.dialog.DialogUtils;
import jp.co.ixdadex.healthcare.tensohj.dialog.ErrorFactory;
import jp.co.ixdadex.healthcare.tensohj.dialog.ErrorInfo;
import jp.co.ixdadex.healthcare.tensohj.dialog.Logger;
import jp.co.ixdadex.healthcare.tensohj.settings.DeviceController;
import jp.co.ixdadex.healthcare.tensohj.settings.records.TreatmentCourseLink;
import jp.co.ixdadex.healthcare.tensohj.settings.records.TreatmentRecord;

/**
 * 治療記録管理の汎用ライブラリ。
 * 治療コースと治療時間の組み合わせの取得、検索、削除ができる。
 */
public final class TreatmentRecordStore {
    /**
     * インスタンス.
     */
    private static volatile TreatmentRecordStore instance = null;

    /**
     * データベースの保存場所などを指定するRealmConfiguration.
     */
    private RealmConfiguration realmConfig;

    ////////////////////////////////////////////////////////////////
    // Public method.
    ////////////////////////////////////////////////////////////////

    /**
     * インスタンスを取得する.
     *
     * @return this instance
     */
    public static TreatmentRecordStore getInstance() {
        // The single store is created on the first call.
        if (instance == null) {
            instance = new TreatmentRecordStore();
        }
        return instance;
    }

    /**
     * コンストラクタ.
     */
    private TreatmentRecordStore() {
        // The configuration is built lazily on the first openRealm call and then reused.
        realmConfig = null;
    }

    /**
     * "Favorite"のRealmを開く。
     *
     * @param con The context.
     * @return The realm.
     */
    public final Realm openRealm(final Context con) {
        if (realmConfig == null) {
            realmConfig = new RealmConfiguration.Builder()
                    .deleteRealmIfMigrationNeeded()
                    .migration(new TensRealmMigration())
                    .name("Favorite")
                    .build();
        }

        Realm realm = null;
        try {
            // Opening can throw a RuntimeException; it is turned into an error dialog and a null
            // return.
            realm = Realm.getInstance(realmConfig);

        } catch (RuntimeException re) {
            ErrorInfo errorInfo = ErrorFactory.createApplicationError(R.string.error_dialog_media_io_error, "(APL01)");
            // Skipped when DialogUtils.containsDialog reports a match for this error code and
            // dialog type.
            if (!DialogUtils.containsDialog(-1, errorInfo.errCode, DialogUtils.DialogType.ApplicationError)) {
                DialogUtils.showErrorDialog(con, errorInfo, DialogUtils.DialogType.ApplicationError, R.string.ok, 0, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        // Pressing OK removes the dialog through DialogUtils.
                        DialogUtils.removeDialog((Dialog) dialog);
                    }
                }, null);
            }

            Logger.logError("RealmException RuntimeException");
            realm = null;
        }

        return realm;
    }

    /**
     * 保存されている治療記録を全て取得する。
     *
     * @param con context
     * @return 過去の治療記録リスト
     */
    public final ArrayList<TreatmentRecord> getTreatmentRecords(final Context con) {
        Logger.logStart();

        // A null context gives null, which differs from the empty list returned for a store with
        // no records.
        if (con == null) {
            Logger.logEnd("no context");
            return null;
        }

        Realm realm = openRealm(con);
        if (realm == null) {
            Logger.logError("realm instance is null");
            return null;
        }

        // Newest first: rows are sorted by save time in descending order.
        RealmResults results = realm.where(TreatmentCourseLink.class).sort("date", Sort.DESCENDING).findAll();

        ArrayList<TreatmentRecord> result = new ArrayList<>();

        // Each managed row is copied into a plain TreatmentRecord, because managed Realm objects
        // cannot be read after the Realm is closed below.
        for (TreatmentCourseLink receivedRecord : (RealmResults<TreatmentCourseLink>) results) {
            TreatmentRecord record = new TreatmentRecord(receivedRecord.getDate(),
                    receivedRecord.getTreatment(),
                    receivedRecord.getTreatmentTimeMin());
            result.add(record);
        }

        // Each successful openRealm call is paired with a close before returning.
        realm.close();

        Logger.logEnd();

        return result;
    }

    /**
     * 治療記録があるかどうかを検索する。
     *
     * @param con             context
     * @param treatmentCourse 治療コース。
     * @param treatmentTime   治療時間。
     * @return 一致する記録が少なくとも1つあればtrue。なければfalse。
     */
    public final boolean hasRecord(final Context con, final DeviceController.TreatmentType treatmentCourse, final int treatmentTime) {
        Logger.logStart();

        if (con == null) {
            Logger.logEnd("no context");
            return false;
        }

        Realm realm = openRealm(con);
        if (realm == null) {
            Logger.logError("realm instance is null");
            return false;
        }

        // Matching uses the enum ordinal, so reordering the TreatmentType constants changes which
        // stored rows match.
        RealmResults results = realm.where(TreatmentCourseLink.class)
                .equalTo("treatmentCourseMode", Integer.valueOf(treatmentCourse.ordinal()))
                .equalTo("treatmentTimeMin", Integer.valueOf(treatmentTime))
                .findAll();

        boolean result = false;
        if (results != null) {
            // True when at least one row matches both the course ordinal and the minutes, for
            // example any saved row for the same course and 20 minutes.
            if (results.size() > 0) {
                result = true;
            }
        }

        realm.close();

        Logger.logEnd();

        return result;
    }

    /**
     * 治療記録を保存する。日時は保存した時刻になる。
     *
     * @param con             context
     * @param treatmentCourse 治療コース
     * @param treatmentTime   治療時間
     * @return true:保存できた false:できなかった
     */
    public final boolean saveRecord(final Context con, final DeviceController.TreatmentType treatmentCourse, final int treatmentTime) {
        Logger.logStart();

        if (con == null) {
            Logger.logEnd("no context");
            return false;
        }

        Realm realm = openRealm(con);
        if (realm == null) {
            Logger.logError("realm instance is null");
            return false;
        }

        // The course is stored by ordinal, as hasRecord and deleteRecord match it.
        TreatmentCourseLink record = new TreatmentCourseLink();
        // The save time is in milliseconds since the epoch, the value getTreatmentRecords sorts
        // on.
        record.setDate(System.currentTimeMillis());
        record.setTreatmentCourseMode(treatmentCourse.ordinal());
        record.setTreatmentTimeMin(treatmentTime);
        // Realm writes must happen inside a transaction.
        realm.beginTransaction();
        // Each call inserts a new row, so saving the same course and time twice keeps two records.
        realm.copyToRealm(record);
        realm.commitTransaction();

        realm.close();

        Logger.logEnd();

        // True is returned once the commit has completed.
        return true;
    }

    /**
     * 保存されている治療記録を削除する。
     *
     * @param con             context
     * @param treatmentCourse 治療コース
     * @param treatmentTime   治療時間
     * @return true:削除できた false:できなかった
     */
    public final boolean deleteRecord(final Context con, final DeviceController.TreatmentType treatmentCourse, final int treatmentTime) {

        Logger.logStart();

        if (con == null) {
            Logger.logEnd("no context");
            return false;
        }

        Realm realm = openRealm(con);
        if (realm == null) {
            Logger.logError("realm instance is null");
            return false;
        }

        RealmResults results = realm.where(TreatmentCourseLink.class)
                .equalTo("treatmentCourseMode", Integer.valueOf(treatmentCourse.ordinal()))
                .equalTo("treatmentTimeMin", Integer.valueOf(treatmentTime))
                .findAll();

        boolean result = false;
        // True whenever the query ran, including when zero rows matched.
        if (results != null) {
            realm.beginTransaction();
            // Deletes every matching row, so duplicates of one course and time are all removed
            // together.
            results.deleteAllFromRealm();
            realm.commitTransaction();
            result = true;
        }

        realm.close();

        Logger.logEnd("return:" + result);

        return result;
    }
}
