/*
 * Realm model for one treatment session. It holds a primary-key verification id, a start value,
 * planned minutes, body part, intensity, finish reason, device status, a run-duration count and a
 * list of course-mode entries. Int codes are kept raw, and only getBodyPartTreatment turns one
 * into an enum. toString gathers every field, including the nested CourseModeHistory list, into
 * one line.
 */
package jp.co.ixdadex.healthcare.tensohj.settings.records;

import io.realm.jp_co_ixdadex_healthcare_tensohj_settings_records_TreatmentHistoryDataRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;
import io.realm.RealmList;
import io.realm.annotations.PrimaryKey;
import io.realm.RealmObject;

import jp.co.ixdadex.healthcare.tensohj.dialog.AppUtils;

public class TreatmentHistoryData extends RealmObject implements jp_co_ixdadex_healthcare_tensohj_settings_records_TreatmentHistoryDataRealmProxyInterface {
    /**
     * Has no initializer, so on a new unmanaged instance it is null until setCourseModeHistories
     * is called. toString calls size() on it and needs it set first.
     */
    private RealmList<CourseModeHistory> courseModeHistories;
    /**
     * As the Realm primary key, this value must be unique among stored TreatmentHistoryData
     * objects. Every new instance starts at 0, so two stored records both left at 0 would collide.
     */
    @PrimaryKey
    private int verificationIdentifier = 0;
    private long startDate = 0;
    private int treatmentTimeMin = 0;
    private int bodyPartType = 0;
    private int intensity = 0;
    private int finishedReason = 0;
    private int deviceStatus = 0;
    /**
     * Written by setRemainingMinutes, and read by getRunTime and toString.
     */
    private int runDurationSeconds = 0;

    public TreatmentHistoryData() {
        // Managed proxies get their Realm object context injected; plain instances keep the field
        // defaults above.
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    public final AppUtils.BodyPart getBodyPartTreatment() {
        // Converts the raw bodyPartType through AppUtils.enumAt. The default 0 maps to whatever
        // that helper returns for 0.
        return AppUtils.enumAt(AppUtils.BodyPart.class, getBodyPartType());
    }

    @Override // io.realm.RealmObject
    public String toString() {
        // Fields print in a fixed order, for example "TreatmentHistoryData{ VerificationId=5
        // BodyPartType=1 Intensity=3 ...". The history count appears in brackets, followed by the
        // list's own string form.
        StringBuilder sb = new StringBuilder();
        sb.append("TreatmentHistoryData{ ");
        sb.append("VerificationId=");
        sb.append(getVerificationIdentifier());
        sb.append(" ");
        sb.append("BodyPartType=");
        sb.append(getBodyPartType());
        sb.append(" ");
        sb.append("Intensity=");
        sb.append(getIntensity());
        sb.append(" ");
        sb.append("StartDate=");
        // StartDate is read through getStartTime, which returns startDate.
        sb.append(getStartTime());
        sb.append(" ");
        sb.append("TreatmentTimeMin=");
        sb.append(getTreatmentTimeMin());
        sb.append(" ");
        sb.append("FinishedReason=");
        sb.append(getFinishStatus());
        sb.append(" ");
        sb.append("CourseModeHistories[" + getCourseModeHistories().size() + "]");
        sb.append(getCourseModeHistories());
        sb.append(" ");
        sb.append("DeviceStatus=");
        sb.append(getDeviceStatus());
        sb.append(" ");
        sb.append("RunDurationSeconds=");
        sb.append(getRunTime());
        sb.append(" ");
        sb.append("}");
        return new String(sb);
    }

    @Override // io.realm.jp_co_ixdadex_healthcare_tensohj_settings_records_TreatmentHistoryDataRealmProxyInterface
    public int getVerificationIdentifier() {
        return this.verificationIdentifier;
    }

    /**
     * setVerificationId and setCourseModeHistories are plain setters outside the interface.
     */
    public void setVerificationId(int i) {
        this.verificationIdentifier = i;
    }

    @Override // io.realm.jp_co_ixdadex_healthcare_tensohj_settings_records_TreatmentHistoryDataRealmProxyInterface
    public void setStartDate(long j) {
        this.startDate = j;
    }

    /**
     * Accepts a raw RealmList type. The assigned list feeds getCourseModeHistories and the count
     * that toString prints.
     */
    public void setCourseModeHistories(RealmList vVar) {
        this.courseModeHistories = vVar;
    }

    @Override // io.realm.jp_co_ixdadex_healthcare_tensohj_settings_records_TreatmentHistoryDataRealmProxyInterface
    public void setBodyPartType(int i) {
        this.bodyPartType = i;
    }

    @Override // io.realm.jp_co_ixdadex_healthcare_tensohj_settings_records_TreatmentHistoryDataRealmProxyInterface
    public void setIntensity(int i) {
        this.intensity = i;
    }

    @Override // io.realm.jp_co_ixdadex_healthcare_tensohj_settings_records_TreatmentHistoryDataRealmProxyInterface
    public int getBodyPartType() {
        return this.bodyPartType;
    }

    @Override // io.realm.jp_co_ixdadex_healthcare_tensohj_settings_records_TreatmentHistoryDataRealmProxyInterface
    public void setTreatmentTimeMin(int i) {
        this.treatmentTimeMin = i;
    }

    @Override // io.realm.jp_co_ixdadex_healthcare_tensohj_settings_records_TreatmentHistoryDataRealmProxyInterface
    public int getIntensity() {
        return this.intensity;
    }

    @Override // io.realm.jp_co_ixdadex_healthcare_tensohj_settings_records_TreatmentHistoryDataRealmProxyInterface
    public void setFinishedReason(int i) {
        this.finishedReason = i;
    }

    /**
     * Returns startDate, as written by setStartDate.
     */
    @Override // io.realm.jp_co_ixdadex_healthcare_tensohj_settings_records_TreatmentHistoryDataRealmProxyInterface
    public long getStartTime() {
        return this.startDate;
    }

    @Override // io.realm.jp_co_ixdadex_healthcare_tensohj_settings_records_TreatmentHistoryDataRealmProxyInterface
    public int getTreatmentTimeMin() {
        return this.treatmentTimeMin;
    }

    @Override // io.realm.jp_co_ixdadex_healthcare_tensohj_settings_records_TreatmentHistoryDataRealmProxyInterface
    public void setDeviceStatus(int i) {
        this.deviceStatus = i;
    }

    /**
     * The int goes into runDurationSeconds, the same field that getRunTime returns and toString
     * prints as RunDurationSeconds.
     */
    @Override // io.realm.jp_co_ixdadex_healthcare_tensohj_settings_records_TreatmentHistoryDataRealmProxyInterface
    public void setRemainingMinutes(int i) {
        this.runDurationSeconds = i;
    }

    @Override // io.realm.jp_co_ixdadex_healthcare_tensohj_settings_records_TreatmentHistoryDataRealmProxyInterface
    public RealmList<CourseModeHistory> getCourseModeHistories() {
        return this.courseModeHistories;
    }

    /**
     * Returns finishedReason, as written by setFinishedReason.
     */
    @Override // io.realm.jp_co_ixdadex_healthcare_tensohj_settings_records_TreatmentHistoryDataRealmProxyInterface
    public int getFinishStatus() {
        return this.finishedReason;
    }

    @Override // io.realm.jp_co_ixdadex_healthcare_tensohj_settings_records_TreatmentHistoryDataRealmProxyInterface
    public int getDeviceStatus() {
        return this.deviceStatus;
    }

    @Override // io.realm.jp_co_ixdadex_healthcare_tensohj_settings_records_TreatmentHistoryDataRealmProxyInterface
    public int getRunTime() {
        return this.runDurationSeconds;
    }
}
