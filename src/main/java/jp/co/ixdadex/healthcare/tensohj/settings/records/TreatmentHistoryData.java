package jp.co.ixdadex.healthcare.tensohj.settings.records;

import io.realm.ap;
import io.realm.internal.n;
import io.realm.v;
import io.realm.z;

import jp.co.ixdadex.healthcare.tensohj.dialog.AppUtils;

/**
 * One treatment session together with its course-mode changes. Numeric fields default to 0, and
 * courseModeHistories starts out null.
 */
public class TreatmentHistoryData extends z implements ap {
    private v<CourseModeHistory> courseModeHistories;
    private int verificationId = 0;
    private long startDate = 0;
    private int treatmentTimeMin = 0;
    private int bodyPartType = 0;
    private int intensity = 0;
    private int finishedReason = 0;
    private int deviceStatus = 0;
    private int runDurationSeconds = 0;

    public TreatmentHistoryData() {
        if (this instanceof n) {
            ((n) this).b();
        }
    }

    /**
     * bodyPartType is turned into AppUtils.BodyPart through AppUtils.enumAt, so its meaning
     * depends on that mapping.
     */
    public final AppUtils.BodyPart getBodyPartTreatment() {
        return AppUtils.enumAt(AppUtils.BodyPart.class, d());
    }

    @Override // io.realm.z
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("TreatmentHistoryData{ ");
        sb.append("VerificationId=");
        sb.append(a());
        sb.append(" ");
        sb.append("BodyPartType=");
        sb.append(d());
        sb.append(" ");
        sb.append("Intensity=");
        sb.append(e());
        sb.append(" ");
        sb.append("StartDate=");
        sb.append(f());
        sb.append(" ");
        sb.append("TreatmentTimeMin=");
        sb.append(g());
        sb.append(" ");
        sb.append("FinishedReason=");
        sb.append(h());
        sb.append(" ");
        // toString requires courseModeHistories to be set first, because size() is called on it
        // without a null check.
        sb.append("CourseModeHistories[" + i().size() + "]");
        sb.append(i());
        sb.append(" ");
        sb.append("DeviceStatus=");
        sb.append(j());
        sb.append(" ");
        sb.append("RunDurationSeconds=");
        sb.append(k());
        sb.append(" ");
        sb.append("}");
        return new String(sb);
    }

    @Override // io.realm.ap
    public int a() {
        return this.verificationId;
    }

    /**
     * setVerificationId and setCourseModeHistories are plain setters outside the interface. The
     * other fields are written only through the lettered methods.
     */
    public void setVerificationId(int i) {
        this.verificationId = i;
    }

    @Override // io.realm.ap
    public void a(long j) {
        this.startDate = j;
    }

    public void setCourseModeHistories(v vVar) {
        this.courseModeHistories = vVar;
    }

    /**
     * Setter and getter letters do not line up. b(int) sets bodyPartType, d(int) sets
     * treatmentTimeMin, and d() returns bodyPartType, so check the field each method touches
     * before calling it.
     */
    @Override // io.realm.ap
    public void b(int i) {
        this.bodyPartType = i;
    }

    @Override // io.realm.ap
    public void c(int i) {
        this.intensity = i;
    }

    @Override // io.realm.ap
    public int d() {
        return this.bodyPartType;
    }

    @Override // io.realm.ap
    public void d(int i) {
        this.treatmentTimeMin = i;
    }

    @Override // io.realm.ap
    public int e() {
        return this.intensity;
    }

    @Override // io.realm.ap
    public void e(int i) {
        this.finishedReason = i;
    }

    @Override // io.realm.ap
    public long f() {
        return this.startDate;
    }

    @Override // io.realm.ap
    public int g() {
        return this.treatmentTimeMin;
    }

    @Override // io.realm.ap
    public void f(int i) {
        this.deviceStatus = i;
    }

    @Override // io.realm.ap
    public void g(int i) {
        this.runDurationSeconds = i;
    }

    @Override // io.realm.ap
    public v i() {
        return this.courseModeHistories;
    }

    @Override // io.realm.ap
    public int h() {
        return this.finishedReason;
    }

    @Override // io.realm.ap
    public int j() {
        return this.deviceStatus;
    }

    @Override // io.realm.ap
    public int k() {
        return this.runDurationSeconds;
    }
}
