package jp.co.ixdadex.healthcare.tensohj.fragment;

import android.view.View;
import android.widget.LinearLayout;

import jp.co.ixdadex.healthcare.tensohj.activity.RootActivity;
import jp.co.ixdadex.healthcare.tensohj.analytics.AnalyticsScreenTracker;
import jp.co.ixdadex.healthcare.tensohj.fragment.view.TreatmentRunningLayout;

/**
 * Describe a class that removes a layout and shows the mode selection again.
 *
 *
 * @see View.OnClickListener
 */
final class RemoveRunningLayoutListener implements View.OnClickListener
{
    /** TreatmentFragment object of transition */
    final TreatmentFragment fragment;
    /** Position of the running layout. */
    final int position;
    /** LinearLayout object to remove. */
    final LinearLayout layout;
    /**
     * Create class instance.
     *
     * @param fragment TreatmentFragment object of transition
     * @param position Position of the running layout.
     * @param layout LinearLayout object to remove.
     */
    RemoveRunningLayoutListener(
            TreatmentFragment fragment,
            int position,
            LinearLayout layout)
    {
        this.fragment = fragment;
        // position is an index into fragment.runningLayouts and must be valid when the click
        // happens.
        this.position = position;
        this.layout   = layout;
    }

    /**
     * Remove the LinearLayout and show the mode selection.
     *
     * @param v View.
     */
    @Override
    public void onClick(View v)
    {
        TreatmentRunningLayout runningLayout =
                (TreatmentRunningLayout) fragment.runningLayouts.get(position);
        // The running layout at the same position is looked up again after the removal. Its mode
        // selection is then shown so the user can choose a mode again.
        runningLayout.removeView(layout);

        TreatmentRunningLayout nextRunningLayout =
                (TreatmentRunningLayout) fragment.runningLayouts.get(position);
        nextRunningLayout.setModeSelectVisibility(true);
        fragment.tabLayout.showInfoButton();
        RootActivity activity = (RootActivity) fragment.getActivity();
        // The Treatment screen event is sent again, because the user is back on the mode
        // selection.
        AnalyticsScreenTracker.sendScreenEvent(activity, AnalyticsScreenTracker.TreatmentScreen.Treatment);
    }
}
