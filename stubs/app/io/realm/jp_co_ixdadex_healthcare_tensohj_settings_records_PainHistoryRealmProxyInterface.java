// Stand-in for the accessor interface that Realm's annotation processor (the Realm database library)
// generates for PainHistory; it declares the model's accessors.
package io.realm;

public interface jp_co_ixdadex_healthcare_tensohj_settings_records_PainHistoryRealmProxyInterface {
    long getDate();
    void setDate(long date);
    void realmSet$bodyPartPainLevels(byte[] bodyPartPainLevels);
    byte[] realmGet$bodyPartPainLevels();
}
