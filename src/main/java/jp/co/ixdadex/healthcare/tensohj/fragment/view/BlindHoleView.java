package jp.co.ixdadex.healthcare.tensohj.fragment.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import jp.co.ixdadex.healthcare.tensohj.R;

/**
 * The Class BlindHoleView : view that removes itself from its parent when
 * clicked.
 */
public final class BlindHoleView extends LinearLayout {

    /**
     * Instantiates a new blind hole view.
     *
     * @param context the context
     */
    private BlindHoleView(Context context) {
        // Private, so a BlindHoleView is always built with both spacer heights.
        super(context);
    }

    /**
     * Instantiates a new blind hole view.
     *
     * @param context
     *            the context
     * @param topSpacerHeight
     *            the top spacer height
     * @param bottomSpacerHeight
     *            the bottom spacer height
     */
    public BlindHoleView(Context context, int topSpacerHeight, int bottomSpacerHeight) {
        this(context);

        // Inflated with this as root, so the layout's views become children of this LinearLayout.
        View thisView = LayoutInflater.from(context).inflate(R.layout.blind_hole_layout, this);

        View topView = thisView.findViewById(R.id.topView);
        // Heights are in pixels, the unit LayoutParams takes.
        topView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, topSpacerHeight));

        // The bottom spacer is the view with id middleView.
        View bottomView = thisView.findViewById(R.id.middleView);

        bottomView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, bottomSpacerHeight));

         setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewGroup parent = (ViewGroup) BlindHoleView.this.getParent();
                parent.removeView(BlindHoleView.this);
            }
        });
    }


}
