/*
 * A sliding message banner. The constructor inflates a themed layout, fills the message into the
 * layout chosen by type and into the portrait text, and wires tap-to-dismiss handlers. show()
 * measures the view, places it above its slot and slides it down over 500 ms, then schedules a
 * slide-out 5000 ms later. A tap made after the slide-in ends triggers the slide-out at once.
 * slideOut() finishes by notifying the DismissListener and removing the view. Orientation changes
 * swap the portrait and landscape views.
 */
package jp.co.ixdadex.healthcare.tensohj.fragment.view;

import android.animation.Animator;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import jp.co.ixdadex.healthcare.tensohj.R;

/**
 * The Class InformationView : infoemation view.
 * 
 */
public final class InformationView extends FrameLayout {
    private int channel;
    private int orientation;
    /**
     * Slide distance in pixels, computed by show(). The tap handlers and the delayed dismissal
     * both pass it to slideOut().
     */
    private int height;
    /**
     * True only from the end of the slide-in until the first dismissal. Each tap handler therefore
     * acts at most once, and not before show() finishes.
     */
    private boolean autoDismissPending;

    private View portraitView;
    private View landscapeView;
    
    /**
     * Instantiates a new information view.
     * 
     * @param context the context
     * @param type the type
     * @param theme the theme
     * @param message the message
     * @param listener the dismiss listener
     */
    public InformationView(Context context, int type, int theme, String message, DismissListener listener) {
        super(context);

        View thisView;
        if (theme == Theme.WHITE) {
            thisView = LayoutInflater.from(context).inflate(R.layout.information_white_layout, this);
        } else {
            thisView = LayoutInflater.from(context).inflate(R.layout.information_black_layout, this);
        }
        
        portraitView = thisView.findViewById(R.id.portrait);
        landscapeView = thisView.findViewById(R.id.landscape);

        // Type 0 shows the first channel layout and any other type shows the second. Only the
        // visible one gets the message and a tap handler.
        if (type == 0) {
            thisView.findViewById(R.id.ch1Layout).setVisibility(View.VISIBLE);
            thisView.findViewById(R.id.ch2Layout).setVisibility(View.INVISIBLE);
            TextView textView = (TextView)thisView.findViewById(R.id.informationText);
            textView.setText(message);
            thisView.findViewById(R.id.ch1Layout).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (autoDismissPending) {
                        autoDismissPending = false;
                        animate().cancel();
                        slideOut(height);
                    }
                }
            });
        } else {
            thisView.findViewById(R.id.ch1Layout).setVisibility(View.INVISIBLE);
            thisView.findViewById(R.id.ch2Layout).setVisibility(View.VISIBLE);
            TextView textView2 = (TextView)thisView.findViewById(R.id.informationText2);
            textView2.setText(message);
            thisView.findViewById(R.id.ch2Layout).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (autoDismissPending) {
                        autoDismissPending = false;
                        animate().cancel();
                        slideOut(height);
                    }
                }
            });
        }

        // The portrait text always receives the message as well, because updateOrientation() may
        // show the portrait view whatever the type.
        TextView portraitTextView = (TextView)thisView.findViewById(R.id.informationPortraitText);
        portraitTextView.setText(message);
        portraitView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (autoDismissPending) {
                    autoDismissPending = false;
                    animate().cancel();
                    slideOut(height);
                }
            }
        });
        
        this.channel = type;
        setListener(listener);
    }

    public void setListener(DismissListener listener) {
    	dismissListener = listener;
    }
    
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        dismissListener = null;
    }
    
    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // The stored orientation is set by show(), so views are swapped only when the device
        // orientation differs from the one last applied.
        if (newConfig.orientation != orientation) {
            orientation = newConfig.orientation;
            updateOrientation();
        }
    }

    private void updateOrientation() {
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
        	portraitView.setVisibility(View.VISIBLE);
        	landscapeView.setVisibility(View.GONE);
        } else {
        	portraitView.setVisibility(View.GONE);
        	landscapeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows the view.
     */
    public void show() {
        // A MeasureSpec of 0 is UNSPECIFIED with no size, so the view is measured at its natural
        // content height.
        this.measure(0, 0);
        // The margin dimension is truncated to an int before doubling. A measured height of 120 px
        // with a 16.5 px margin gives 120 + 16 × 2 = 152.
        height = this.getMeasuredHeight() +
        		((int) getResources().getDimension(R.dimen.information_margin_text) * 2);
        orientation = getResources().getConfiguration().orientation;
        updateOrientation();

        // Starting at translationY -height puts the view fully above its laid-out position, so the
        // 500 ms animation to 0 slides it into place.
        setTranslationY(-height);

        animate()
        .setDuration(500)
        .translationY(0)
        .setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                autoDismissPending = true;
                // getHandler() is null once the view is detached; in that case no auto-dismiss is
                // scheduled and the flag stays set.
                Handler handler = getHandler();
                if (handler == null) return;
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Clearing the flag first disables the tap handlers, so a later tap cannot
                        // start a second slide-out.
                        autoDismissPending = false;
                        slideOut(height);
                    }
                }, 5000);
            }
            @Override
            public void onAnimationCancel(Animator animation) {}
            @Override
            public void onAnimationRepeat(Animator animation) {}
            @Override
            public void onAnimationStart(Animator animation) {}
        })
        .start();
    }

    private void slideOut(float height) {
        ViewGroup parent = (ViewGroup) getParent();
        // A view already removed from its parent has nothing to slide out of, so a repeat call
        // returns here.
        if (parent == null) return;
        // Animating the absolute y to -height moves the view's top edge height pixels above its
        // parent's top. A ViewPropertyAnimator starts on its own without start().
        animate().setDuration(500).y(-height).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                Handler handler = getHandler();
                if (handler == null) return;
                // The dismissal is posted instead of running inside the animation callback, and
                // the listener is called before the view leaves its parent. The removal then
                // detaches the view, which nulls dismissListener.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (dismissListener != null) {
                        	dismissListener.onDismiss();
                        }
                        setVisibility(View.GONE);
                        ((ViewGroup)getParent()).removeView(InformationView.this);
                    }
                });
            }
            @Override
            public void onAnimationCancel(Animator animation) {}
            @Override
            public void onAnimationRepeat(Animator animation) {}
            @Override
            public void onAnimationStart(Animator animation) {}
        });
    }

    /**
     * A listener object to receive the InformationView dismiss event.
     */
    public interface DismissListener {
    	/**
    	 * Invoked when the information view has been dismissed.
    	 */
    	void onDismiss();
    }
    
    private DismissListener dismissListener = null;
    
    public static final class Theme {
    	protected Theme() {};
        public static final int BLACK = 1;
        public static final int WHITE = 2;
        private static final int[] VALUES = {BLACK, WHITE};
    }
}
