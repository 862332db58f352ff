// Stand-in for the accessor interface that Realm's annotation processor (the Realm database library)
// generates for TreatmentCourseLink; it declares the model's accessors.
package io.realm;

public interface jp_co_ixdadex_healthcare_tensohj_settings_records_TreatmentCourseLinkRealmProxyInterface {
    long getDate();
    void setTreatmentCourseMode(int treatmentCourseMode);
    void setDate(long date);
    void setTreatmentTimeMin(int treatmentTimeMin);
    int getTreatmentCourseMode();
    int getTreatmentTimeMin();
}
