/*
 * Realm model for one pain record: a date and a byte array of per-body-part pain levels. The array
 * is copied on the way in and on the way out, so a caller's array and the stored one never share
 * later edits. formatDate renders the date with a resource pattern and the RegionSettings locale.
 */
package jp.co.ixdadex.healthcare.tensohj.settings.records;

import android.content.Context;

import io.realm.jp_co_ixdadex_healthcare_tensohj_settings_records_PainHistoryRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;
import io.realm.RealmObject;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;

import jp.co.ixdadex.healthcare.tensohj.R;
import jp.co.ixdadex.healthcare.tensohj.settings.RegionSettings;

public class PainHistory extends RealmObject implements jp_co_ixdadex_healthcare_tensohj_settings_records_PainHistoryRealmProxyInterface {
    private long date;
    private byte[] bodyPartPainLevels;

    public PainHistory() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    public final void setBodyPartPainLevels(byte[] bArr) {
        // Cloning keeps later edits to bArr from reaching the stored levels. A null bArr throws
        // NullPointerException at clone.
        realmSet$bodyPartPainLevels((byte[]) bArr.clone());
    }

    public final byte[] getBodyPartPainLevels() {
        // Returns a fresh copy of the whole array. A null stored array makes this throw.
        return Arrays.copyOf(realmGet$bodyPartPainLevels(), realmGet$bodyPartPainLevels().length);
    }

    public final String formatDate(Context context) {
        Calendar calendar = Calendar.getInstance();
        // The date is taken as epoch milliseconds and shown in the default time zone of
        // Calendar.getInstance.
        calendar.setTimeInMillis(getDate());
        return new SimpleDateFormat(context.getResources().getString(R.string.pain_history_date_format), RegionSettings.getInstance().locale).format(calendar.getTime());
    }

    @Override // io.realm.RealmObject
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("PainHistory{ ");
        sb.append("Date=");
        sb.append(getDate());
        sb.append(" ");
        sb.append("BodyPartPainLevels=");
        for (int i = 0; i < realmGet$bodyPartPainLevels().length; i++) {
            StringBuilder sb2 = new StringBuilder();
            // Each level is widened to a signed int, so levels {0, 3} print as "[0]:0 [1]:3 ". A
            // byte with its high bit set prints as a negative number, such as -56.
            sb2.append("[" + i + "]:" + ((int) realmGet$bodyPartPainLevels()[i]));
            sb.append(sb2.toString());
            sb.append(" ");
        }
        sb.append("}");
        return new String(sb);
    }

    @Override // io.realm.jp_co_ixdadex_healthcare_tensohj_settings_records_PainHistoryRealmProxyInterface
    public long getDate() {
        return this.date;
    }

    @Override // io.realm.jp_co_ixdadex_healthcare_tensohj_settings_records_PainHistoryRealmProxyInterface
    public void setDate(long j) {
        this.date = j;
    }

    @Override // io.realm.jp_co_ixdadex_healthcare_tensohj_settings_records_PainHistoryRealmProxyInterface
    public void realmSet$bodyPartPainLevels(byte[] bArr) {
        this.bodyPartPainLevels = bArr;
    }

    @Override // io.realm.jp_co_ixdadex_healthcare_tensohj_settings_records_PainHistoryRealmProxyInterface
    public byte[] realmGet$bodyPartPainLevels() {
        return this.bodyPartPainLevels;
    }
}
