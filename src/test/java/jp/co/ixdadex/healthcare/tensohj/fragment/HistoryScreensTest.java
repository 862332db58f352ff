/*
 * Exercises the History tab's pain diary and the Settings tab's treatment log under Robolectric,
 * launching RootActivity through AppHost with location permissions granted and the pad-expiry
 * custom_param. Tests seed records straight into PainHistoryStore or TreatmentHistoryStore (adding
 * course changes through Realm), then drive the screens with taps that each settle 500 ms, and
 * read back counts, stored bytes, pager state and visible texts. The pager helpers pick the child
 * whose left edge matches the pager's scroll offset and read the level of the record at the
 * adapter's current item, so pager checks follow the adapter's items list.
 */
package jp.co.ixdadex.healthcare.tensohj.fragment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.preference.PreferenceFragmentCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import io.realm.Realm;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import jp.co.ixdadex.healthcare.host.AppHost;
import jp.co.ixdadex.healthcare.tensohj.R;
import jp.co.ixdadex.healthcare.tensohj.activity.RootActivity;
import jp.co.ixdadex.healthcare.tensohj.analytics.PainHistoryStore;
import jp.co.ixdadex.healthcare.tensohj.analytics.TreatmentHistoryStore;
import jp.co.ixdadex.healthcare.tensohj.dialog.AppUtils;
import jp.co.ixdadex.healthcare.tensohj.settings.records.CourseModeHistory;
import jp.co.ixdadex.healthcare.tensohj.settings.records.TreatmentHistoryData;

/**
 * The pain diary (History tab) and the treatment log (Settings tab), reached by the footer. The
 * footer shows without a unit when the app is opened by the pad-expiry link (custom_param
 * "pad_management_from_dialog", as CustomUrlActivity passes it on).
 */
@RunWith(RobolectricTestRunner.class)
public class HistoryScreensTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The diary singleton the screens write to; the tests count and load records through it to see
     * what the UI saved.
     */
    private final PainHistoryStore diary = PainHistoryStore.getInstance();

    @Test
    public void recordedPainIsSavedAndLogged() throws Exception {
        RootActivity activity = open(R.id.footerHistoryButton);
        // Left shoulder at level 3 and lower back at level 5 are stored as 2 at index 0 and 4 at
        // index 4, so a level is saved as its button number minus one, and -1 marks a part left
        // unpicked.
        pick(activity, R.id.shoulderLeft, R.id.painNo3);
        pick(activity, R.id.lowerBack, R.id.painNo5);
        tap(activity.findViewById(R.id.registrationButton));

        assertEquals(1, diary.countPainData(context));
        assertArrayEquals(new byte[]{2, -1, -1, -1, 4, -1, -1, -1, -1},
                diary.loadPainData(context, Long.MAX_VALUE).get(0).getData());
        // Counts analytics log lines that start with "logEvent Pain "; the two picked parts give
        // 2.
        int events = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseAnalytics")) {
            events += item.msg.startsWith("logEvent Pain ") ? 1 : 0;
        }
        assertEquals(2, events);
    }

    @Test
    public void diaryPagesNewestFirstAndLoadsOlderPages() throws Exception {
        // Seeds 12 records with levels i % 5, that is 0,1,2,3,4,0,1,2,3,4,0,1, so the newest (i =
        // 11) has level 1.
        for (int i = 0; i < 12; i++) {
            seed(i);
        }
        RootActivity activity = open(R.id.footerHistoryButton);
        tap(activity.findViewById(R.id.painTab2));
        ViewPager pager = activity.findViewById(R.id.viewPager);
        // The pager first holds 10 records, newest first, so item 0 is record 11 with level 11 % 5
        // = 1.
        assertEquals(10, pager.getAdapter().getCount());
        assertEquals(11 % 5, shownLevel(pager));
        // Eleven taps on the right button walk to item 11; the two older records are loaded on the
        // way, so the count reaches 12 and the last item is record 0 with level 0.
        for (int page = 0; page < 11; page++) {
            tap(currentPage(pager).findViewById(R.id.rightButton));
            // Without these frames the pager would not settle, and currentPage could not find the
            // page at the new scroll position.
            frames(activity);
        }
        assertEquals(11, pager.getCurrentItem());
        assertEquals(12, pager.getAdapter().getCount());
        assertEquals(0, shownLevel(pager));

        // the list view: one row per body part, newest first (levels 0..4 read 2..10)
        tap(activity.findViewById(R.id.listViewButton));
        ListView list = activity.findViewById(R.id.listView);
        // Texts 2 and 3 of a row are the part name and the score: the newest record, level 1,
        // reads 4, and the next, level 0, reads 2.
        assertEquals(Arrays.asList("Left shoulder", "4"), AppHost.visibleTexts(list.getChildAt(0)).subList(2, 4));
        assertEquals(Arrays.asList("Left shoulder", "2"), AppHost.visibleTexts(list.getChildAt(1)).subList(2, 4));
    }

    @Test
    public void longPressDeletesTheRecord() throws Exception {
        seed(0);
        seed(1);
        RootActivity activity = open(R.id.footerHistoryButton);
        tap(activity.findViewById(R.id.painTab2));
        ViewPager pager = activity.findViewById(R.id.viewPager);
        // performLongClick returns true only when a handler consumed the press; the delete then
        // needs two positive taps.
        assertTrue(currentPage(pager).findViewById(R.id.body).performLongClick());
        confirm();
        confirm();
        // The newest record (level 1) is removed, leaving record 0 with level 0 at the current
        // item.
        assertEquals(1, diary.countPainData(context));
        assertEquals(1, pager.getAdapter().getCount());
        assertEquals(0, shownLevel(pager));
    }

    @Test
    public void emptyDiaryShowsNoData() throws Exception {
        RootActivity activity = open(R.id.footerHistoryButton);
        tap(activity.findViewById(R.id.painTab2));
        List<String> texts = AppHost.visibleTexts(activity.findViewById(R.id.viewPager));
        // The texts list is the assertion message, so a failure prints what the pager showed.
        assertTrue(texts.toString(), texts.contains("No data"));
        tap(activity.findViewById(R.id.listViewButton));
        // In list mode the empty case is a separate no_data view rather than a row.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.no_data).getVisibility());
    }

    @Test
    public void treatmentLogListsTreatmentsAndOpensTheirCourseChanges() throws Exception {
        AppHost.newProcess();
        TreatmentHistoryStore store = TreatmentHistoryStore.getInstance();
        store.saveTreatment(context, 7, AppUtils.BodyPart.ShoulderRight, 1, 15);
        // The 2 ms gap gives the two treatments distinct times, so the log lists the lower-back
        // one (identifier 8) first.
        Thread.sleep(2);
        store.saveTreatment(context, 8, AppUtils.BodyPart.LowerBack, 2, 20);
        // ChannelModel: a course-mode change appends to the row, the log data ends it
        Realm realm = store.openRealm(context, true);
        // Finds the row saved with identifier 8 and changes it inside a write transaction; commit
        // and close come before the screen opens, so its own read sees the change.
        TreatmentHistoryData data = realm.where(TreatmentHistoryData.class).equalTo("verificationIdentifier", Integer.valueOf(8)).findFirst();
        realm.beginTransaction();
        CourseModeHistory history = new CourseModeHistory();
        history.setCourseMode(0);
        history.setCourseModeStartDate(System.currentTimeMillis());
        data.getCourseModeHistories().add(history);
        data.setFinishedReason(1);
        data.setRemainingMinutes(600);
        realm.commitTransaction();
        realm.close();

        RootActivity activity = open(R.id.footerSettingButton);
        RecyclerView settings = ((PreferenceFragmentCompat) activity.getSupportFragmentManager()
                .findFragmentByTag("SettingsPreferenceFragment")).getListView();
        // The treatment log row is at the end of the preference list; scrolling there and settling
        // makes the RecyclerView bind it, so row() can find it among the children.
        settings.scrollToPosition(settings.getAdapter().getItemCount() - 1);
        AppHost.settle(0);
        tap(row(settings, "Treatment log"));
        ListView log = activity.findViewById(R.id.treatmentLogList);
        assertEquals(Arrays.asList("Lower back", "10 min"), AppHost.visibleTexts(log.getChildAt(0)).subList(2, 4));
        assertEquals(Arrays.asList("Right shoulder"), AppHost.visibleTexts(log.getChildAt(1)).subList(2, 3));
        // A click on position 0 opens the detail fragment for the newest row; the 500 ms settle
        // lets that fragment show before it is looked up by tag.
        assertTrue(log.performItemClick(log.getChildAt(0), 0, 0));
        AppHost.settle(500);
        View detail = activity.getSupportFragmentManager().findFragmentByTag("TreatmentLogDetailFragment").getView();
        assertEquals(Arrays.asList("Lower back", "10 min", "Shoulder", "Knead", "Pad came off"),
                AppHost.visibleTexts(detail).subList(1, 6));
    }

    /**
     * Only the first body part gets a level, level % 5; the others are -1. The 2 ms sleep keeps
     * consecutive save times apart.
     */
    private void seed(int level) throws InterruptedException {
        diary.savePainData(context, new byte[]{(byte) (level % 5), -1, -1, -1, -1, -1, -1, -1, -1});
        Thread.sleep(2);
    }

    /**
     * Grants location permissions and binds the service before launching with the custom_param,
     * then taps the given footer button.
     */
    private RootActivity open(int footerButton) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION);
        AppHost.bindService();
        Bundle link = new Bundle();
        link.putString("custom_param", "pad_management_from_dialog");
        RootActivity activity = (RootActivity) AppHost.launch(link).get();
        tap(activity.findViewById(footerButton));
        return activity;
    }

    /**
     * A part, then a level button, then OK; each tap settles 500 ms.
     */
    private static void pick(RootActivity activity, int part, int level) {
        tap(activity.findViewById(part));
        tap(activity.findViewById(level));
        tap(activity.findViewById(R.id.okButton));
    }

    private static void tap(View view) {
        // performClick returns false when no click handler ran, so a tap on a view without one
        // fails at once; 500 ms passes the 300 ms click guard.
        assertTrue(view.performClick());
        AppHost.settle(500);
    }

    /** Draws two frames, as the display does while the pager settles on its page. */
    private static void frames(RootActivity activity) {
        View root = activity.getWindow().getDecorView();
        for (int i = 0; i < 2; i++) {
            // Each frame draws into a bitmap the size of the decor view, then the clock settles.
            root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
            AppHost.settle(0);
        }
    }

    private static void confirm() {
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.settle(500);
    }

    /**
     * Returns the first child whose visible texts include the text, else fails; only bound
     * children are searched, hence the scroll before the call.
     */
    private static View row(ViewGroup list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (AppHost.visibleTexts(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + text);
    }

    private static View currentPage(ViewPager pager) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            // ViewPager lays pages side by side and scrolls to show one, so the shown page is the
            // child whose left edge equals the scroll offset.
            if (page.getLeft() == pager.getScrollX()) {
                return page;
            }
        }
        throw new AssertionError("no page at " + pager.getScrollX());
    }

    private static int shownLevel(ViewPager pager) {
        // Byte 0 of the record at the current item is the first part's level as seed stores it,
        // read straight from the adapter's items list.
        return ((PainBodyPagerAdapter) pager.getAdapter()).items.get(pager.getCurrentItem()).getData()[0];
    }
}
