/*
 * Drives the launched RootActivity through the pad-management and help tabs under Robolectric,
 * using the open, tap and text-lookup helpers shared from SettingsScreensTest, and AppHost to
 * advance the clock and to list shown fragments and texts. Each test seeds or changes stored state
 * (the pad_used or settings preferences, the RegionSettings singleton), acts through taps and
 * dialog buttons, then checks stored values, the URL a WebView loaded, or the intent the app
 * started. The After hook runs after every test, so each test starts with the click guard expired
 * and the area reread from storage.
 */
package jp.co.ixdadex.healthcare.tensohj.fragment;

import static jp.co.ixdadex.healthcare.tensohj.fragment.SettingsScreensTest.openTab;
import static jp.co.ixdadex.healthcare.tensohj.fragment.SettingsScreensTest.shows;
import static jp.co.ixdadex.healthcare.tensohj.fragment.SettingsScreensTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import jp.co.ixdadex.healthcare.host.AppHost;
import jp.co.ixdadex.healthcare.tensohj.R;
import jp.co.ixdadex.healthcare.tensohj.activity.RootActivity;
import jp.co.ixdadex.healthcare.tensohj.settings.PadUsage;
import jp.co.ixdadex.healthcare.tensohj.settings.RegionSettings;

/** The pads and help tabs: pad count, pages from the app's assets, contact by mail and phone. */
@RunWith(RobolectricTestRunner.class)
public class HelpScreensTest {
    /** Lets the last tap guard end and puts back the stored area the app settings hold (none). */
    @After
    public void waitOutGuardAndArea() {
        // 600 ms is longer than the app's 300 ms click guard, so a tap early in the next test is
        // not ignored.
        AppHost.settle(600);
        // Rereads the area from the application's settings, so an area set by a test, such as
        // China in the mail test, does not stay in the singleton for the next test.
        RegionSettings.getInstance().refreshArea(RuntimeEnvironment.getApplication());
    }

    /**
     * Scans every fragment AppHost reports as shown and keeps the last one whose root view is a
     * WebView; returns null when none is.
     */
    private static WebView page(RootActivity app) {
        WebView shown = null;
        for (Fragment fragment : AppHost.shownFragments(app)) {
            if (fragment.getView() instanceof WebView) {
                shown = (WebView) fragment.getView();
            }
        }
        return shown;
    }

    @Test
    public void padCountAndFirstUseAreShownThenReset() throws Exception {
        // three treatments started, counted as the service counts each start from the first one's date
        long firstUse = 1_700_000_000_000L;
        // commit() writes synchronously before the tab opens, so the pad screen reads a count of 3
        // and the first-use time when it builds its rows.
        RuntimeEnvironment.getApplication().getSharedPreferences("pad_used", 0).edit()
                .putInt("KEY_PAD_USED_COUNTER", 3).putLong("KEY_PAD_FIRST_USE_DATE", firstUse).commit();
        RootActivity app = openTab(R.id.footerPadManageButton);
        // The expected date uses the app's own format resource and the region's locale, so the
        // check follows whatever locale the singleton holds.
        String date = new SimpleDateFormat(app.getString(R.string.pad_use_start_date_format),
                RegionSettings.getInstance().locale).format(firstUse);
        assertTrue(shows(app, date));
        // The count row's text starts with the number and a newline, so "3\n" matches a count of 3
        // but not 13 or 30.
        assertTrue(AppHost.visibleTexts(app.getWindow().getDecorView()).stream()
                .anyMatch(text -> text.startsWith("3\n")));

        tap(app, "pad_use_count_reset");
        // Confirms the reset dialog; the settle gives the app time to zero the count and the date
        // before PadUsage reads them.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.settle(600);
        assertEquals(0, PadUsage.getPadUsageCount(app));
        assertEquals(0, PadUsage.getFirstUseDate(app));
        // the list redraws the changed rows on the next frames
        AppHost.settle(600);
        // After the reset the first-use row shows the summary text in place of a date.
        assertTrue(shows(app, app.getString(R.string.pad_use_start_summary)));
    }

    @Test
    public void pagesLoadFromAssetsAndOutsideLinksGoToTheBrowser() throws Exception {
        RootActivity app = openTab(R.id.footerPadManageButton);
        tap(app, "pad_maintenance");
        // The maintenance row loads a page bundled in the assets folder through a file URL.
        assertEquals("file:///android_asset/web/cleaning.html", shadowOf(page(app)).getLastLoadedUrl());

        app.findViewById(R.id.footerHelpButton).performClick();
        AppHost.settle(600);
        tap(app, "instruction_manual");
        WebView manual = page(app);
        assertEquals("file:///android_asset/web/manual.html", shadowOf(manual).getLastLoadedUrl());

        WebViewClient client = shadowOf(manual).getWebViewClient();
        // A link to another asset page returns false, so the WebView loads it itself; an https
        // link returns true and is sent out as the ACTION_VIEW intent checked next.
        assertFalse(client.shouldOverrideUrlLoading(manual, "file:///android_asset/web/help.html"));
        assertTrue(client.shouldOverrideUrlLoading(manual, "https://www.example.com/pads"));
        // getNextStartedActivity returns the oldest intent not yet read, here the browser one.
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse("https://www.example.com/pads"), browser.getData());
    }

    @Test
    public void emailSendsZippedLogsThroughTheFileProviderAndCallDials() throws Exception {
        RootActivity app = openTab(R.id.footerHelpButton);
        tap(app, "email_us");
        Intent mail = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        ArrayList<Uri> logs = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // The log archive is attached as a content URI whose authority is the package name, and
        // its path ends in .zip.
        assertEquals("content", logs.get(0).getScheme());
        assertEquals(app.getPackageName(), logs.get(0).getAuthority());
        assertTrue(logs.get(0).getPath().endsWith(".zip"));

        // the same person in China, where the help offers a call only: the app applies a stored area at its start
        app.getSharedPreferences("settings", 0).edit()
                .putInt("KEY_SELECTED_AREA", RegionSettings.Area.China.ordinal()).commit();
        // Applies the stored China area to the singleton; the footer round trip through Settings
        // then shows the help tab again under that area.
        RegionSettings.getInstance().refreshArea(app);
        app.findViewById(R.id.footerSettingButton).performClick();
        AppHost.settle(600);
        app.findViewById(R.id.footerHelpButton).performClick();
        AppHost.settle(600);
        tap(app, "call_us");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.settle(600);
        Intent dial = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The dial intent carries "tel:" plus the supportPhone of the region now applied.
        assertEquals("tel:" + RegionSettings.getInstance().flags.supportPhone, dial.getDataString());
    }
}
