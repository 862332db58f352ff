package jp.co.ixdadex.healthcare.tensohj.fragment.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * The Class TreatmentViewPager : view pager for treatment screen.
 * 
 */
public class TreatmentViewPager extends ViewPager {

    //  swipe lock flag
    public boolean swipeLocked = false;
    
    /**
     * Instantiates a new treatment view pager.
     * 
     * @param context the context
     */
    public TreatmentViewPager(Context context) {
        super(context);
    }

    /**
     * Instantiates a new treatment view pager.
     * 
     * @param context the context
     * @param attrs the attrs
     */
    public TreatmentViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * androidx.viewpager.widget.ViewPager#onInterceptTouchEvent(android.view.
     * MotionEvent)
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        // While locked, the pager intercepts no touches, so swipes cannot change the page and
        // child views still receive the events.
        if (swipeLocked == true) {
            return false;
        } else {
            return super.onInterceptTouchEvent(e);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see androidx.viewpager.widget.ViewPager#onTouchEvent(android.view.MotionEvent)
     */
    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // Returning false also refuses the gesture stream, so no drag can start while locked.
        if (swipeLocked == true) {
            return false;
        } else {
            return super.onTouchEvent(e);
        }
    }

    /**
     * Sets the lock or unlock the swipe.
     * 
     * @param lock true, to lock
     */
    public void setSwipeLock(boolean lock) {
    	// Takes effect on the next touch event. The public field gives the same control.
    	swipeLocked = lock;
    }
    
    //  end class
}
