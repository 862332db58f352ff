/*
 * Realm model storing a treatment course mode as an int, a treatment duration in minutes and a
 * long date. getTreatment converts the stored mode into a TreatmentType through AppUtils.enumAt,
 * so the stored int is the value resolved against that enum.
 */
package jp.co.ixdadex.healthcare.tensohj.settings.records;

import io.realm.jp_co_ixdadex_healthcare_tensohj_settings_records_TreatmentCourseLinkRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;
import io.realm.RealmObject;

import jp.co.ixdadex.healthcare.tensohj.dialog.AppUtils;
import jp.co.ixdadex.healthcare.tensohj.settings.DeviceController.TreatmentType;

/**
 * Links a treatment course mode to a treatment time, with a date.
 */
public class TreatmentCourseLink extends RealmObject implements jp_co_ixdadex_healthcare_tensohj_settings_records_TreatmentCourseLinkRealmProxyInterface {
    private int treatmentTimeMin;
    private long date;
    private int treatmentCourseMode;

    public TreatmentCourseLink() {
        // Realm-managed proxies get their object context injected here; plain instances skip this
        // step.
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    public final TreatmentType getTreatment() {
        // The mapping is done by AppUtils.enumAt from the raw int. How a value outside
        // TreatmentType's range is handled depends on that helper.
        return AppUtils.enumAt(TreatmentType.class, getTreatmentCourseMode());
    }

    /**
     * No unit or epoch is fixed by this class; callers set and read the raw long.
     */
    @Override // io.realm.jp_co_ixdadex_healthcare_tensohj_settings_records_TreatmentCourseLinkRealmProxyInterface
    public long getDate() {
        return this.date;
    }

    /**
     * setTreatmentCourseMode and setTreatmentTimeMin set the two halves of the link.
     */
    @Override // io.realm.jp_co_ixdadex_healthcare_tensohj_settings_records_TreatmentCourseLinkRealmProxyInterface
    public void setTreatmentCourseMode(int i) {
        this.treatmentCourseMode = i;
    }

    @Override // io.realm.jp_co_ixdadex_healthcare_tensohj_settings_records_TreatmentCourseLinkRealmProxyInterface
    public void setDate(long j) {
        this.date = j;
    }

    @Override // io.realm.jp_co_ixdadex_healthcare_tensohj_settings_records_TreatmentCourseLinkRealmProxyInterface
    public void setTreatmentTimeMin(int i) {
        this.treatmentTimeMin = i;
    }

    @Override // io.realm.jp_co_ixdadex_healthcare_tensohj_settings_records_TreatmentCourseLinkRealmProxyInterface
    public int getTreatmentCourseMode() {
        return this.treatmentCourseMode;
    }

    /**
     * Minutes as written by setTreatmentTimeMin; a new unmanaged instance starts at 0.
     */
    @Override // io.realm.jp_co_ixdadex_healthcare_tensohj_settings_records_TreatmentCourseLinkRealmProxyInterface
    public int getTreatmentTimeMin() {
        return this.treatmentTimeMin;
    }
}
