/*
 * Exercises PainHistoryStore, TreatmentHistoryStore and TreatmentRecordStore through their
 * singletons with the Robolectric application as context. Each test saves through a store and
 * reads back, checking newest-first order, paging by timestamp, lookup by verification id and
 * deletion by type and intensity. The history test also edits a saved row in a transaction on a
 * Realm opened from the store, then sets stale before reading.
 */
package jp.co.ixdadex.healthcare.tensohj.analytics;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.co.ixdadex.healthcare.tensohj.dialog.AppUtils;
import jp.co.ixdadex.healthcare.tensohj.settings.DeviceController.TreatmentType;
import jp.co.ixdadex.healthcare.tensohj.settings.records.CourseModeHistory;
import jp.co.ixdadex.healthcare.tensohj.settings.records.TreatmentHistoryData;
import jp.co.ixdadex.healthcare.tensohj.settings.records.TreatmentRecord;

/**
 * The three Realm stores as HistoryFragment, ChannelModel, SettingsFragment and TreatmentFragment call
 * them. The pain and favourite stores close every instance they open, so each call reads the file anew;
 * the treatment history is read anew through stale, as after a restored backup. Saves are stamped
 * with the real clock, so a short sleep keeps them apart.
 */
@RunWith(RobolectricTestRunner.class)
public class RealmStoresTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void painDiaryPagesNewestFirstTenAtATime() throws Exception {
        PainHistoryStore store = PainHistoryStore.getInstance();
        // Twelve saves of {i, 3}, each followed by a 2 ms sleep so their timestamps differ.
        for (int i = 0; i < 12; i++) {
            store.savePainData(context, new byte[]{(byte) i, 3});
            Thread.sleep(2);
        }
        assertEquals(12, store.countPainData(context));
        // Paging from now returns the ten newest, data 11 down to 2.
        ArrayList<PainHistoryStore.PainRecord> page = store.loadPainData(context, System.currentTimeMillis());
        assertEquals(10, page.size());
        assertArrayEquals(new byte[]{11, 3}, page.get(0).getData());
        assertArrayEquals(new byte[]{2, 3}, page.get(9).getData());
        // Using the page's oldest timestamp as the bound returns the two older records, {1, 3}
        // then {0, 3}, so the bound record itself is not repeated.
        ArrayList<PainHistoryStore.PainRecord> older = store.loadPainData(context, page.get(9).timestamp);
        assertEquals(2, older.size());
        assertArrayEquals(new byte[]{0, 3}, older.get(1).getData());
    }

    @Test
    public void treatmentKeepsCourseChangesAndLogDataByVerificationId() throws Exception {
        TreatmentHistoryStore store = TreatmentHistoryStore.getInstance();
        store.saveTreatment(context, 7, AppUtils.BodyPart.ShoulderRight, 1, 15);
        Thread.sleep(2);
        store.saveTreatment(context, 8, AppUtils.BodyPart.LowerBack, 2, 20);
        // ChannelModel: a course-mode change appends to the row, the log data updates it
        Realm realm = store.openRealm(context, true);
        TreatmentHistoryData data = realm.where(TreatmentHistoryData.class).equalTo("verificationIdentifier", Integer.valueOf(8)).findFirst();
        realm.beginTransaction();
        CourseModeHistory history = new CourseModeHistory();
        history.setCourseMode(3);
        data.getCourseModeHistories().add(history);
        data.setIntensity(9);
        realm.commitTransaction();
        realm.close();
        // stale makes the next load read the file again and pick up the edit above.
        store.stale = true;
        // With -1 for all three filters both rows come back, the newer one (id 8) first.
        RealmResults<TreatmentHistoryData> all = store.loadTreatments(context, -1L, -1, -1);
        assertEquals(2, all.size());
        assertEquals(8, all.get(0).getVerificationIdentifier());
        // The arguments 0, 8, 1 narrow the result to the single row with id 8.
        RealmResults<TreatmentHistoryData> found = store.loadTreatments(context, 0, 8, 1);
        assertEquals(1, found.size());
        assertEquals(AppUtils.BodyPart.LowerBack, found.get(0).getBodyPartTreatment());
        assertEquals(20, found.get(0).getTreatmentTimeMin());
        assertEquals(9, found.get(0).getIntensity());
        // Two course entries: the one stored with the treatment and the appended one, whose
        // setCourseMode(3) reads back as treatment type 3.
        assertEquals(2, found.get(0).getCourseModeHistories().size());
        assertEquals(3, found.get(0).getCourseModeHistories().get(1).getTreatmentType());
    }

    @Test
    public void favouritesAreListedNewestFirstAndDeleted() throws Exception {
        TreatmentRecordStore store = TreatmentRecordStore.getInstance();
        store.saveRecord(context, TreatmentType.Knead, 10);
        Thread.sleep(2);
        store.saveRecord(context, TreatmentType.Shoulder, 20);
        // Newest first: Shoulder at 20 comes before Knead at 10.
        ArrayList<TreatmentRecord> records = store.getTreatmentRecords(context);
        assertEquals(2, records.size());
        assertEquals(TreatmentType.Shoulder, records.get(0).treatment);
        assertEquals(20, records.get(0).intensity);
        assertTrue(store.hasRecord(context, TreatmentType.Knead, 10));
        // hasRecord matches type and intensity together, so Knead at 20 is not found.
        assertFalse(store.hasRecord(context, TreatmentType.Knead, 20));
        // deleteRecord returns true for the existing pair, and one record remains afterwards.
        assertTrue(store.deleteRecord(context, TreatmentType.Knead, 10));
        assertFalse(store.hasRecord(context, TreatmentType.Knead, 10));
        assertEquals(1, store.getTreatmentRecords(context).size());
    }
}
