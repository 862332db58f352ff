package jp.co.ixdadex.healthcare.tensohj.settings.records;

import io.realm.al;
import io.realm.internal.n;
import io.realm.z;

import jp.co.ixdadex.healthcare.tensohj.dialog.AppUtils;
import jp.co.ixdadex.healthcare.tensohj.settings.TreatmentType;

/**
 * Links a treatment id to a course id, with a timestamp.
 */
public class TreatmentCourseLink extends z implements al {
    private int courseId;
    private long timestamp;
    private int treatmentId;

    public TreatmentCourseLink() {
        if (this instanceof n) {
            ((n) this).b();
        }
    }

    /**
     * The stored int becomes a TreatmentType through AppUtils.enumAt, so what a stored id means
     * depends on that mapping.
     */
    public final TreatmentType getTreatment() {
        return AppUtils.enumAt(TreatmentType.class, d());
    }

    @Override // io.realm.al
    public long a() {
        return this.timestamp;
    }

    /**
     * a(int) sets treatmentId and b(int) sets courseId. Swapping the two calls silently swaps the
     * link.
     */
    @Override // io.realm.al
    public void a(int i) {
        this.treatmentId = i;
    }

    @Override // io.realm.al
    public void a(long j) {
        this.timestamp = j;
    }

    @Override // io.realm.al
    public void b(int i) {
        this.courseId = i;
    }

    @Override // io.realm.al
    public int d() {
        return this.treatmentId;
    }

    @Override // io.realm.al
    public int e() {
        return this.courseId;
    }
}
