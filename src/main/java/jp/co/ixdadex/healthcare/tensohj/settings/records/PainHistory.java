package jp.co.ixdadex.healthcare.tensohj.settings.records;

import android.content.Context;

import io.realm.an;
import io.realm.internal.n;
import io.realm.z;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;

import jp.co.ixdadex.healthcare.tensohj.R;
import jp.co.ixdadex.healthcare.tensohj.settings.RegionSettings;

/**
 * Pain levels per body part for a single date, held as one byte per part.
 */
public class PainHistory extends z implements an {
    private long date;
    private byte[] bodyPartPainLevels;

    public PainHistory() {
        if (this instanceof n) {
            ((n) this).b();
        }
    }

    /**
     * The array is cloned on the way in and copied on the way out, so no caller can change the
     * stored levels through its own reference. A null argument throws NullPointerException.
     */
    public final void setBodyPartPainLevels(byte[] bArr) {
        a((byte[]) bArr.clone());
    }

    public final byte[] getBodyPartPainLevels() {
        // Throws NullPointerException if levels were never set.
        return Arrays.copyOf(d(), d().length);
    }

    public final String formatDate(Context context) {
        Calendar calendar = Calendar.getInstance();
        // The date is epoch milliseconds.
        calendar.setTimeInMillis(a());
        // The pattern comes from resources and the locale from RegionSettings, so the output
        // follows both. A new formatter is built on every call.
        return new SimpleDateFormat(context.getResources().getString(R.string.pain_history_date_format), RegionSettings.getInstance().locale).format(calendar.getTime());
    }

    @Override // io.realm.z
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("PainHistory{ ");
        sb.append("Date=");
        sb.append(a());
        sb.append(" ");
        sb.append("BodyPartPainLevels=");
        // Bytes print as signed ints, for example "[0]:3 [1]:-1" for the bytes 0x03 and 0xFF. This
        // also throws if the levels are unset.
        for (int i = 0; i < d().length; i++) {
            StringBuilder sb2 = new StringBuilder();
            sb2.append("[" + i + "]:" + ((int) d()[i]));
            sb.append(sb2.toString());
            sb.append(" ");
        }
        sb.append("}");
        return new String(sb);
    }

    @Override // io.realm.an
    public long a() {
        return this.date;
    }

    @Override // io.realm.an
    public void a(long j) {
        this.date = j;
    }

    @Override // io.realm.an
    public void a(byte[] bArr) {
        this.bodyPartPainLevels = bArr;
    }

    @Override // io.realm.an
    public byte[] d() {
        return this.bodyPartPainLevels;
    }
}
