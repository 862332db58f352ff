/*
 * A Runnable holding a preference list, a parent view group and an overlay view; running it
 * removes the overlay from the group. The preference list posts it with a 3000 ms delay after
 * adding the overlay.
 */
package jp.co.ixdadex.healthcare.tensohj.fragment;

import android.view.ViewGroup;

import jp.co.ixdadex.healthcare.tensohj.fragment.view.BlindHoleView;

final class ViewRemovalTask implements Runnable {
    final PadManagementFragment.PadManagePreferenceFragment fragment;
    final ViewGroup group;
    final BlindHoleView blindView;

    ViewRemovalTask(PadManagementFragment.PadManagePreferenceFragment fragment, ViewGroup group, BlindHoleView blindView) {
        this.fragment = fragment;
        this.group = group;
        this.blindView = blindView;
    }

    @Override
    public final void run() {
        group.removeView(blindView);
    }
}
