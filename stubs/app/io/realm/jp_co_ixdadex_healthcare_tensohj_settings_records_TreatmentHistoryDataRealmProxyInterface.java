// Stand-in for the accessor interface that Realm's annotation processor (the Realm database library)
// generates for TreatmentHistoryData; it declares the model's accessors.
package io.realm;

public interface jp_co_ixdadex_healthcare_tensohj_settings_records_TreatmentHistoryDataRealmProxyInterface {
    int getVerificationIdentifier();
    void setStartDate(long startDate);
    void setBodyPartType(int bodyPartType);
    void setIntensity(int intensity);
    int getBodyPartType();
    void setTreatmentTimeMin(int treatmentTimeMin);
    int getIntensity();
    void setFinishedReason(int finishedReason);
    long getStartTime();
    int getTreatmentTimeMin();
    void setDeviceStatus(int deviceStatus);
    void setRemainingMinutes(int runDurationSeconds);
    RealmList getCourseModeHistories();
    int getFinishStatus();
    int getDeviceStatus();
    int getRunTime();
}
