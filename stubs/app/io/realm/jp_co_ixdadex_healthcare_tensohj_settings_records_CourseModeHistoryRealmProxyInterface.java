// Stand-in for the accessor interface that Realm's annotation processor (the Realm database library)
// generates for CourseModeHistory; it declares the model's accessors.
package io.realm;

public interface jp_co_ixdadex_healthcare_tensohj_settings_records_CourseModeHistoryRealmProxyInterface {
    int getTreatmentType();
    void setCourseMode(int courseMode);
    void setCourseModeStartDate(long courseModeStartDate);
    long getTimeStamp();
}
