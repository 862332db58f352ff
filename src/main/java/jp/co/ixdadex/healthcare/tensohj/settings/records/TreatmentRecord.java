/*
 * Holds one treatment entry in memory rather than in Realm: a long start time, a TreatmentType and
 * an intensity, all set by the constructor.
 */
package jp.co.ixdadex.healthcare.tensohj.settings.records;

import jp.co.ixdadex.healthcare.tensohj.settings.DeviceController.TreatmentType;

public final class TreatmentRecord {
    private long startTime;
    public TreatmentType treatment;
    public int intensity = 0;

    public TreatmentRecord(long j, TreatmentType treatmentType, int i) {
        this.startTime = j;
        this.treatment = treatmentType;
        this.intensity = i;
    }
}
