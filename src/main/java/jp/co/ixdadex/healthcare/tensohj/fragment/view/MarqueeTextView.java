package jp.co.ixdadex.healthcare.tensohj.fragment.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * A TextView that always reports itself as focused, so that its marquee
 * keeps scrolling, and ignores focus losses.
 */
public class MarqueeTextView extends AppCompatTextView {

    /**
     * Constructor.
     * @param context Context
     * @param attrs AttributeSet
     * @param defStyle int
     */
    public MarqueeTextView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Constructor.
     * @param context Context
     * @param attrs AttributeSet
     */
    public MarqueeTextView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Constructor.
     * @param context Context
     */
    public MarqueeTextView(final Context context) {
        super(context);
    }

    @Override
    protected void onFocusChanged(final boolean focused, final int direction, final Rect previouslyFocusedRect) {
        // Focus losses are not forwarded, so the view never leaves its focused state.
        if(focused) {
            super.onFocusChanged(focused, direction, previouslyFocusedRect);
        }
    }

    @Override
    public void onWindowFocusChanged(final boolean focused) {
        if(focused) {
            super.onWindowFocusChanged(focused);
        }
    }

    /**
     * Always reporting focus keeps the marquee scrolling even when the view has no real focus.
     */
    @Override
    public boolean isFocused() {
        return true;
    }
}
