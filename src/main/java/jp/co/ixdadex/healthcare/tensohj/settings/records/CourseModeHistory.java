package jp.co.ixdadex.healthcare.tensohj.settings.records;

import io.realm.aj;
import io.realm.internal.n;
import io.realm.z;

/**
 * Records one course-mode change: which mode was used and when it started. Note that a(int) stores
 * the mode and a(long) stores the start date. The overload is picked by argument type, so an int
 * passed where a long was meant stores a mode.
 */
public class CourseModeHistory extends z implements aj {
    private int courseMode;
    private long courseModeStartDate;

    public CourseModeHistory() {
        if (this instanceof n) {
            ((n) this).b();
        }
    }

    @Override // io.realm.z
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("CourseModeHistory{ ");
        sb.append("CourseMode=");
        sb.append(a());
        sb.append(" ");
        sb.append("CourseModeStartDate=");
        sb.append(d());
        sb.append(" ");
        sb.append("}");
        return new String(sb);
    }

    @Override // io.realm.aj
    public int a() {
        return this.courseMode;
    }

    @Override // io.realm.aj
    public void a(int i) {
        this.courseMode = i;
    }

    @Override // io.realm.aj
    public void a(long j) {
        this.courseModeStartDate = j;
    }

    @Override // io.realm.aj
    public long d() {
        return this.courseModeStartDate;
    }
}
