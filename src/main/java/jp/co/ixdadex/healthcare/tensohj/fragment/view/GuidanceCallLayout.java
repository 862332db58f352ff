/*
 * A RelativeLayout that, when built from XML, inflates a guidance popup layout chosen by the
 * guidanceLayout attribute and adds it as its child. With the close attribute (default true), taps
 * on the popup's arrowComment, or on an optional closeButton, hide the whole layout. setVisibility
 * also forwards the state to the popup's arrowAnimationLayout, so hiding the container hides that
 * view too.
 */
package jp.co.ixdadex.healthcare.tensohj.fragment.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import jp.co.ixdadex.healthcare.tensohj.R;

/**
 * Provides a layout that shows a guidance popup inflated from the guidanceLayout attribute.
 */
public class GuidanceCallLayout extends RelativeLayout {

    private View arrowAnimationLayout;
    /**
     * Constructor.
     * @param context Context
     */
    public GuidanceCallLayout(final Context context) {
        // Without attributes nothing is inflated, so this instance has no popup and
        // arrowAnimationLayout stays null.
        super(context);
    }

    /**
     * Constructor.
     * @param context Context
     * @param attrs AttributeSet
     */
    public GuidanceCallLayout(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        inflateGuidance(attrs);
    }

    /**
     * Constructor.
     * @param context {@link android.content.Context}
     * @param attrs {@link android.util.AttributeSet}.
     * @param defStyle int
     */
    public GuidanceCallLayout(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        inflateGuidance(attrs);
    }

    @Override
    public void setVisibility(final int visibility) {
        super.setVisibility(visibility);

        // arrowAnimationLayout is null when no popup was inflated or the popup has no view with
        // that id.
        if (arrowAnimationLayout != null) {
            arrowAnimationLayout.setVisibility(visibility);
        }
    }

    /**
     * Inflate guidance layout according to the attributes.
     * @param attrs AttributeSet
     */
    private void inflateGuidance(final AttributeSet attrs) {
        // Falls back to guidance_popup_layout when the attribute is absent.
        int layout = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res-auto", "guidanceLayout", R.layout.guidance_popup_layout);
        boolean close = attrs.getAttributeBooleanValue("http://schemas.android.com/apk/res-auto", "close", true);
        // Inflating with a null parent drops the popup root's layout_* attributes. addView below
        // gives it default layout params.
        View rootView = LayoutInflater.from(getContext()).inflate(layout, null);

        if (close) {
            // When close is true, the popup layout must contain arrowComment, since the lookup
            // result is used without a null check.
            rootView.findViewById(R.id.arrowComment).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(final View view) {
                    GuidanceCallLayout.this.setVisibility(View.GONE);
                }
            });
            // closeButton is optional, so it is wired only when the popup contains it.
            if (rootView.findViewById(R.id.closeButton) != null) {
                rootView.findViewById(R.id.closeButton).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(final View view) {
                        GuidanceCallLayout.this.setVisibility(View.GONE);
                    }
                });
            }
        }

        arrowAnimationLayout = rootView.findViewById(R.id.arrowAnimationLayout);
        addView(rootView);
    }

}
