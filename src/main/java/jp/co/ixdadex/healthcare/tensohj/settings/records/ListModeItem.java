/*
 * Pairs a localized course-mode label with the AppUtils.CourseMode it names, plus a selection flag
 * for list display.
 */
package jp.co.ixdadex.healthcare.tensohj.settings.records;

import android.content.Context;
import android.content.res.Resources;

import jp.co.ixdadex.healthcare.tensohj.R;
import jp.co.ixdadex.healthcare.tensohj.dialog.AppUtils;

public final class ListModeItem {
    public AppUtils.CourseMode mode;
    public String modeName;
    /**
     * Starts false, and this class never changes it.
     */
    public boolean selected = false;

    // Resolves the course mode from its localized list label
    public ListModeItem(Context context, String str) {
        AppUtils.CourseMode courseMode;
        // str must not be null, because each comparison calls equals on modeName.
        this.modeName = str;
        Resources resources = context.getResources();
        // Fallback when the label equals none of the ten list_mode resource strings. For example,
        // an arbitrary "foo" gives Unknown.
        AppUtils.CourseMode courseMode2 = AppUtils.CourseMode.Unknown;
        // Comparisons run in order and the first equal resource string wins, so the text of
        // list_mode_knead yields Knead. Matching is exact, so any difference in case or whitespace
        // falls through to Unknown.
        if (this.modeName.equals(resources.getString(R.string.list_mode_steady))) {
            courseMode = AppUtils.CourseMode.Steady;
        } else if (this.modeName.equals(resources.getString(R.string.list_mode_acupuncture_like))) {
            courseMode = AppUtils.CourseMode.AcupunctureLike;
        } else if (this.modeName.equals(resources.getString(R.string.list_mode_knead))) {
            courseMode = AppUtils.CourseMode.Knead;
        } else if (this.modeName.equals(resources.getString(R.string.list_mode_tap))) {
            courseMode = AppUtils.CourseMode.Tap;
        } else if (this.modeName.equals(resources.getString(R.string.list_mode_shoulder))) {
            courseMode = AppUtils.CourseMode.Shoulder;
        } else if (this.modeName.equals(resources.getString(R.string.list_mode_lower_back))) {
            courseMode = AppUtils.CourseMode.LowerBack;
        } else if (this.modeName.equals(resources.getString(R.string.list_mode_joint))) {
            courseMode = AppUtils.CourseMode.Joint;
        } else if (this.modeName.equals(resources.getString(R.string.list_mode_arm))) {
            courseMode = AppUtils.CourseMode.Arm;
        } else if (this.modeName.equals(resources.getString(R.string.list_mode_leg))) {
            courseMode = AppUtils.CourseMode.Leg;
        } else {
            courseMode = this.modeName.equals(resources.getString(R.string.list_mode_microcurrent)) ? AppUtils.CourseMode.Microcurrent : courseMode2;
        }
        this.mode = courseMode;
    }
}
