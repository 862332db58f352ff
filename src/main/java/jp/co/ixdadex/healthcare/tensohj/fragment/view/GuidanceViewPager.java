package jp.co.ixdadex.healthcare.tensohj.fragment.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * Provides a ViewPager for guidance pages whose height can be fixed.
 */
public class GuidanceViewPager extends ViewPager {
    /**
     * Fixed height in pixels; 0 means the pager measures normally.
     */
    private float pagerHeight = 0;

    /**
     * Constructor.
     * @param context Context
     */
    public GuidanceViewPager(final Context context) {
        super(context);
    }

    /**
     * Constructor.
     * @param context Context
     * @param attrs AttributeSet
     */
    public GuidanceViewPager(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Set a fixed page height; 0 keeps the measured height.
     * @param pagerHeight Height value in pixel 
     */
    public void setPagerHeight(final float pagerHeight) {
        this.pagerHeight = pagerHeight;
    }

    @Override
    public void onMeasure(final int widthMeasureSpec, int heightMeasureSpec) {
        // A nonzero height replaces the parent's height spec with EXACTLY. The cast truncates the
        // value, so 120.7f becomes 120 px.
        if (pagerHeight != 0) {
            heightMeasureSpec = View.MeasureSpec.makeMeasureSpec((int) pagerHeight, View.MeasureSpec.EXACTLY);
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

}
