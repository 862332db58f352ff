/*
 * Realm model holding one course-mode entry as an int mode and a long start value. The mode is
 * read back through getTreatmentType and the start value through getTimeStamp.
 */
package jp.co.ixdadex.healthcare.tensohj.settings.records;

import io.realm.jp_co_ixdadex_healthcare_tensohj_settings_records_CourseModeHistoryRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;
import io.realm.RealmObject;

/**
 * Records one course-mode change: which mode was used and when it started.
 */
public class CourseModeHistory extends RealmObject implements jp_co_ixdadex_healthcare_tensohj_settings_records_CourseModeHistoryRealmProxyInterface {
    private int courseMode;
    private long courseModeStartDate;

    public CourseModeHistory() {
        // Only a Realm-managed proxy subclass passes this check and gets its object context
        // injected. A plain new CourseModeHistory keeps ordinary fields.
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    @Override // io.realm.RealmObject
    public String toString() {
        // Example: mode 2 and start 1500 give "CourseModeHistory{ CourseMode=2
        // CourseModeStartDate=1500 }", with a space before the closing brace.
        StringBuilder sb = new StringBuilder();
        sb.append("CourseModeHistory{ ");
        sb.append("CourseMode=");
        sb.append(getTreatmentType());
        sb.append(" ");
        sb.append("CourseModeStartDate=");
        sb.append(getTimeStamp());
        sb.append(" ");
        sb.append("}");
        return new String(sb);
    }

    /**
     * Returns courseMode, the value written by setCourseMode.
     */
    @Override // io.realm.jp_co_ixdadex_healthcare_tensohj_settings_records_CourseModeHistoryRealmProxyInterface
    public int getTreatmentType() {
        return this.courseMode;
    }

    @Override // io.realm.jp_co_ixdadex_healthcare_tensohj_settings_records_CourseModeHistoryRealmProxyInterface
    public void setCourseMode(int i) {
        this.courseMode = i;
    }

    @Override // io.realm.jp_co_ixdadex_healthcare_tensohj_settings_records_CourseModeHistoryRealmProxyInterface
    public void setCourseModeStartDate(long j) {
        this.courseModeStartDate = j;
    }

    /**
     * Returns courseModeStartDate, the value written by setCourseModeStartDate.
     */
    @Override // io.realm.jp_co_ixdadex_healthcare_tensohj_settings_records_CourseModeHistoryRealmProxyInterface
    public long getTimeStamp() {
        return this.courseModeStartDate;
    }
}
