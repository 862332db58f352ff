package jp.co.ixdadex.healthcare.tensohj.fragment;

import android.view.View;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;
import android.widget.LinearLayout;

import jp.co.ixdadex.healthcare.tensohj.activity.RootActivity;
import jp.co.ixdadex.healthcare.tensohj.analytics.AnalyticsScreenTracker;
import jp.co.ixdadex.healthcare.tensohj.dialog.AppUtils;
import jp.co.ixdadex.healthcare.tensohj.settings.records.ListModeItem;

/**
 * Describe a class to handle the selection of a course mode in the list.
 */
final class CourseModeItemClickListener implements AdapterView.OnItemClickListener
{
    /** Transition source object of Source */
    final TreatmentFragment fragment;
    /** Position of the running layout. */
    final int position;
    /** LinearLayout object passed on with the selection. */
    final LinearLayout layout;
    /**
     * Create class instance.
     *
     * @param fragment Transition source object of Source
     * @param position Position of the running layout.
     * @param layout LinearLayout object passed on with the selection.
     */
    CourseModeItemClickListener(
            TreatmentFragment fragment,
            int position,
            LinearLayout layout)
    {
        this.fragment = fragment;
        // position identifies the running layout that receives the selected mode, not the clicked
        // row.
        this.position = position;
        this.layout   = layout;
    }

    /**
     * A mode in the list was selected.
     *
     * @param parent parent.
     * @param view View.
     * @param posdlg Position of the selected item.
     * @param actionId Row ID.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int posdlg, long actionId)
    {
        // Both casts assume the list's adapter is a HeaderViewListAdapter wrapping a
        // CourseModeAdapter. Any other adapter makes them throw ClassCastException.
        HeaderViewListAdapter wrappedAdapter = ((HeaderViewListAdapter) parent.getAdapter());

        CourseModeAdapter modeAdapter = ((CourseModeAdapter) wrappedAdapter.getWrappedAdapter());

        // The clicked row's item must be a ListModeItem, whose mode field is passed on.
        ListModeItem selectedMode = (ListModeItem) modeAdapter.getItem(posdlg);

        AppUtils.CourseMode selectedModeInfo = selectedMode.mode;

        // The selected mode is applied to the running layout at position, together with the layout
        // given to this listener.
        fragment.setModeSelection(position, selectedModeInfo, layout);

        fragment.tabLayout.showInfoButton();
        RootActivity activity = (RootActivity) fragment.getActivity();
        // The Treatment screen event is sent after each selection.
        AnalyticsScreenTracker.sendScreenEvent(activity, AnalyticsScreenTracker.TreatmentScreen.Treatment);
    }
}
