/*
 * Click listener that clears its GuidanceHelper on any click, firing the helper's callback and
 * resetting the tracked view backgrounds.
 */
package jp.co.ixdadex.healthcare.tensohj.fragment.view;

import android.view.View;

public final class GuidanceCloseListener implements View.OnClickListener {
    
	final GuidanceHelper helper;

	public GuidanceCloseListener(GuidanceHelper helper) {
		this.helper = helper;
	}
	
	@Override
    public void onClick(View v) {
		helper.clear();
    }

};
