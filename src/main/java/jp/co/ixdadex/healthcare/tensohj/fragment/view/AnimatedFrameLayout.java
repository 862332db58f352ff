package jp.co.ixdadex.healthcare.tensohj.fragment.view;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * Subclasses put their start and stop logic in show() and hide(), as PairingAnimationView does for
 * its dot loop.
 */
public abstract class AnimatedFrameLayout extends FrameLayout {

    /**
     * Instantiates a new animated frame layout.
     *
     * @param context the context
     */
    public AnimatedFrameLayout(Context context) {
        super(context);
    }

    /**
     * Shows the layout.
     */
    public abstract void show();

    /**
     * Hides the layout.
     */
    public abstract void hide();

    //  End of class
}
