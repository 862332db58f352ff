/*
 * Callback given to a GuidanceHelper that, once cleared, removes the popup view from its frame
 * layout and hides it. It then sets the owning TreatmentChooseView's popupController to null, so
 * isPopupShowing turns false, and calls the view's listener when one is set.
 */
package jp.co.ixdadex.healthcare.tensohj.fragment.view;

import android.view.View;
import android.widget.FrameLayout;

public final class PopupDismissListener implements GuidanceHelper.GuidanceCallback {
    final TreatmentChooseView chooseView;
    final FrameLayout layout;
    final View popup;

    public PopupDismissListener(TreatmentChooseView owner, FrameLayout fl, View v) {
        chooseView = owner;
        layout = fl;
        popup = v;
    }

    @Override
    public void onCleared() {
        layout.removeView(popup);
        popup.setVisibility(View.GONE);
        chooseView.popupController = null;

        if (chooseView.listener != null) {
            chooseView.listener.onPopupDismissed();
        }
    }
}
