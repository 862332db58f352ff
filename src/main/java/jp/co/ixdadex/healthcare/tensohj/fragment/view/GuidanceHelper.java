/*
 * Holds the state for a guidance pager. selectedIndex picks one of nine rows of guidance images
 * and titles, and pageListener recolours the progress dots in dotLayout as pages change. clear()
 * notifies the callback and then strips the backgrounds of every view collected in views. Callers
 * must set selectedIndex and dotLayout, and give the dots their string tags, before any page is
 * selected.
 */
package jp.co.ixdadex.healthcare.tensohj.fragment.view;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;

import jp.co.ixdadex.healthcare.tensohj.R;

public final class GuidanceHelper {
	public int selectedIndex;
	
	public LinearLayout dotLayout;
	
	public GuidanceCallback callback;

	/**
	 * Rows are indexed by selectedIndex, so it must stay between 0 and 8. Pairs of rows share the
	 * same images, and a row's length sets how many dots get recoloured.
	 */
	public int imageIds[][] = {
			{R.drawable.guidance_image_shoulder_1, R.drawable.guidance_image_shoulder_2, R.drawable.guidance_image_shoulder_3},
			{R.drawable.guidance_image_shoulder_1, R.drawable.guidance_image_shoulder_2, R.drawable.guidance_image_shoulder_3},
			{R.drawable.guidance_image_elbow_1, R.drawable.guidance_image_elbow_2},
			{R.drawable.guidance_image_elbow_1, R.drawable.guidance_image_elbow_2},
			{R.drawable.guidance_image_lback_1, R.drawable.guidance_image_lback_2, R.drawable.guidance_image_lback_3},
			{R.drawable.guidance_image_knee_1, R.drawable.guidance_image_knee_2},
			{R.drawable.guidance_image_knee_1, R.drawable.guidance_image_knee_2},
			{R.drawable.guidance_image_calf_1},
			{R.drawable.guidance_image_calf_1},
	};

	/**
	 * Parallel to imageIds: entry n is the title for image row n.
	 */
	public int titleIds[] = {
	    R.string.shoulder_guidance,
	    R.string.shoulder_guidance,
	    R.string.elbow_guidance,
	    R.string.elbow_guidance,
	    R.string.lower_back_guidance,
	    R.string.knee_guidance,
	    R.string.knee_guidance,
	    R.string.leg_guidance,
	    R.string.leg_guidance
	};

    public ArrayList<View> views = new ArrayList<>();

    public void clear() {
    	
    	// The callback runs before the backgrounds are reset and the list is emptied, so it still
    	// sees the views as shown.
    	if(callback != null) {
    		callback.onCleared();
    	}
    	
        for (View view : views) {
            view.setBackgroundResource(0);
        }
        views.clear();
    }
    
    // highlights the progress dot whose tag matches the given page
    public ViewPager.SimpleOnPageChangeListener pageListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageScrollStateChanged(int position) {}

        @Override
        public void onPageSelected(int position) {
            // Dots are looked up by tag "0", "1", and so on. For selectedIndex 4 (three images)
            // and position 1, dot "1" turns black and dots "0" and "2" turn white. Tags that are
            // not found are skipped.
            for (int i = 0; i < imageIds[selectedIndex].length; i++) {
                ImageView img = (ImageView) dotLayout.findViewWithTag(String.valueOf(i));
                if (img != null) {
                    if (i == position) {
                        img.setImageResource(R.drawable.progress_dot_black);
                    } else {
                        img.setImageResource(R.drawable.progress_dot_white);
                    }
                }
            }
        }
    };
    
    public interface GuidanceCallback {
    	void onCleared();
    }
}
