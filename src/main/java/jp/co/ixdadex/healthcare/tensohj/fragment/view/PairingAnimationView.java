/*
 * Shows five dots placed at per-side dimension offsets and fades them in one after another in an
 * endless loop. The constructor positions and colours the dots. show() makes them visible at zero
 * alpha and starts animateDots(), which rebuilds and restarts a sequential AnimatorSet each time
 * one ends. hide(), also called when the view leaves the window, stops the loop. The animator
 * field is shared state: while it is non-null, each finished cycle starts the next.
 */
package jp.co.ixdadex.healthcare.tensohj.fragment.view;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import jp.co.ixdadex.healthcare.tensohj.R;
import jp.co.ixdadex.healthcare.tensohj.dialog.AppUtils;
import jp.co.ixdadex.healthcare.tensohj.dialog.Logger;

/**
 * The Class PairingAnimationView : the pairing dot animation view.
 * 
 */
public final class PairingAnimationView extends AnimatedFrameLayout {

    // class memebers
    private static final DotPosition[] LEFT_DOTS = {
        new DotPosition(R.dimen.left_pairing_dot1_left, R.dimen.left_pairing_dot1_top),
        new DotPosition(R.dimen.left_pairing_dot2_left, R.dimen.left_pairing_dot2_top),
        new DotPosition(R.dimen.left_pairing_dot3_left, R.dimen.left_pairing_dot3_top),
        new DotPosition(R.dimen.left_pairing_dot4_left, R.dimen.left_pairing_dot4_top),
        new DotPosition(R.dimen.left_pairing_dot5_left, R.dimen.left_pairing_dot5_top)
    };

    /**
     * The same five dots as LEFT_DOTS, with offsets for the other side.
     */
    private static final DotPosition[] RIGHT_DOTS = {
        new DotPosition(R.dimen.right_pairing_dot1_left, R.dimen.right_pairing_dot1_top),
        new DotPosition(R.dimen.right_pairing_dot2_left, R.dimen.right_pairing_dot2_top),
        new DotPosition(R.dimen.right_pairing_dot3_left, R.dimen.right_pairing_dot3_top),
        new DotPosition(R.dimen.right_pairing_dot4_left, R.dimen.right_pairing_dot4_top),
        new DotPosition(R.dimen.right_pairing_dot5_left, R.dimen.right_pairing_dot5_top)
    };

    /**
     * Indexed by the constructor's drawableIndex: 0 gives the green dot and 1 the gray one.
     */
    private static final int[] DOT_DRAWABLES = {
        R.drawable.pairing_dot_green,
        R.drawable.pairing_dot_gray
    };

    /**
     * Indexed by side: 0 selects LEFT_DOTS and 1 selects RIGHT_DOTS. Any other side throws
     * ArrayIndexOutOfBoundsException in the constructor.
     */
    private static final DotPosition[][] DOTS_BY_SIDE = {
        LEFT_DOTS,
        RIGHT_DOTS
    };

    // dot index
    static final class DotIndex
    {
        /**
         * Dot numbers are 1-based, so callers subtract 1 to index a DotPosition array; DOT3 reads
         * element 2.
         */
        public static final int DOT1 = 1;
        public static final int DOT2 = 2;
        public static final int DOT3 = 3;
        public static final int DOT4 = 4;
        public static final int DOT5 = 5;
        private static final int[] VALUES = {DOT1, DOT2, DOT3, DOT4, DOT5};

        protected DotIndex() {
        }
    }
    
    // dot position
    static final class DotPosition {
        /**
         * Both fields hold dimension resource IDs, not pixel values. The constructor resolves them
         * through Resources.getDimension.
         */
        public int leftDimen;
        public int topDimen;
		public DotPosition(int leftDimen, int topDimen) {
			super();
			this.leftDimen = leftDimen;
			this.topDimen = topDimen;
		}
    }

    // dot image view
    private ImageView dot1;
    private ImageView dot2;
    private ImageView dot3;
    private ImageView dot4;
    private ImageView dot5;
    
    // animator set
    private AnimatorSet animator;
    
    // side index into the dot position table
    private int side = 0;
    
    /**
     * Instantiates a new pairing animation view.
     * 
     * @param context the context
     * @param side the side index
     * @param drawableIndex the drawable index
     */
    public PairingAnimationView(Context context, int side, int drawableIndex) {
        super(context);
        this.side = side;

        LayoutInflater.from(context).inflate(R.layout.pairing_animation_layout, this);
        
        // Only this side's table is used, and drawableIndex applies the same image to all five
        // dots.
        DotPosition[] dots = DOTS_BY_SIDE[this.side];
        
        Resources res = getContext().getResources();

        // set Dot1 position
        this.dot1 = (ImageView) findViewById(R.id.pairingDot1);
        ViewGroup.LayoutParams layoutParams = dot1.getLayoutParams();
        // The margins are written into the dot's existing layout params in place. Because this
        // runs in the constructor, the first layout pass picks them up.
        ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) dot1.getLayoutParams();
        // getDimension returns pixels as a float, which is rounded to the nearest int: an offset
        // of 12.6 px becomes a margin of 13.
        marginParams.leftMargin = Math.round(res.getDimension(dots[DotIndex.DOT1 - 1].leftDimen));
        marginParams.topMargin = Math.round(res.getDimension(dots[DotIndex.DOT1 - 1].topDimen));
        dot1.setImageResource(DOT_DRAWABLES[drawableIndex]);

        // set Dot2 position
        dot2 = (ImageView) findViewById(R.id.pairingDot2);
        marginParams = (ViewGroup.MarginLayoutParams) dot2.getLayoutParams();
        marginParams.leftMargin = Math.round(res.getDimension(dots[DotIndex.DOT2 - 1].leftDimen));
        marginParams.topMargin = Math.round(res.getDimension(dots[DotIndex.DOT2 - 1].topDimen));
        dot2.setImageResource(DOT_DRAWABLES[drawableIndex]);

        // set Dot3 position
        dot3 = (ImageView) findViewById(R.id.pairingDot3);
        marginParams = (ViewGroup.MarginLayoutParams) dot3.getLayoutParams();
        marginParams.leftMargin = Math.round(res.getDimension(dots[DotIndex.DOT3 - 1].leftDimen));
        marginParams.topMargin = Math.round(res.getDimension(dots[DotIndex.DOT3 - 1].topDimen));
        dot3.setImageResource(DOT_DRAWABLES[drawableIndex]);

        // set Dot4 position
        dot4 = (ImageView) findViewById(R.id.pairingDot4);
        marginParams = (ViewGroup.MarginLayoutParams) dot4.getLayoutParams();
        marginParams.leftMargin = Math.round(res.getDimension(dots[DotIndex.DOT4 - 1].leftDimen));
        marginParams.topMargin = Math.round(res.getDimension(dots[DotIndex.DOT4 - 1].topDimen));
        dot4.setImageResource(DOT_DRAWABLES[drawableIndex]);

        // set Dot5 position
        dot5 = (ImageView) findViewById(R.id.pairingDot5);
        marginParams = (ViewGroup.MarginLayoutParams) dot5.getLayoutParams();
        marginParams.leftMargin = Math.round(res.getDimension(dots[DotIndex.DOT5 - 1].leftDimen));
        marginParams.topMargin = Math.round(res.getDimension(dots[DotIndex.DOT5 - 1].topDimen));
        dot5.setImageResource(DOT_DRAWABLES[drawableIndex]);

    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Release the references to the dot images
        try {
			// Dropping the drawables and calling hide() clears the animator field, so the looping
			// animation stops once the view leaves the window. Any NullPointerException here is
			// logged instead of thrown.
			dot1.setImageDrawable(null);
			dot2.setImageDrawable(null);
			dot3.setImageDrawable(null);
			dot4.setImageDrawable(null);
			dot5.setImageDrawable(null);
			hide();
		} catch (NullPointerException e) {
			Logger.logError("NullPointerException");
		}
    }

    @Override
    public void show() {
        // initialize animation
        dot1.setAlpha(0f);
        dot2.setAlpha(0f);
        dot3.setAlpha(0f);
        dot4.setAlpha(0f);
        dot5.setAlpha(0f);
        // The dots are made visible only after their alpha is zeroed, so none flashes at full
        // opacity before its fade starts.
        dot1.setVisibility(View.VISIBLE);
        dot2.setVisibility(View.VISIBLE);
        dot3.setVisibility(View.VISIBLE);
        dot4.setVisibility(View.VISIBLE);
        dot5.setVisibility(View.VISIBLE);

        animateDots();
    }

    /**
     * Animate dots.
     */
    private void animateDots() {

        // Each call builds a fresh set of five 280 ms alpha fades from 0 to 1, played one after
        // another. One cycle therefore lasts 5 × 280 = 1400 ms, and each dot stays fully shown
        // until the cycle ends.
        ObjectAnimator animation = null;
        List<Animator> animatorList = new ArrayList<Animator>();

        // Dot-1 animation
        animation = ObjectAnimator.ofFloat(dot1, "alpha", 0.0f, 1.0f);
        animation.setDuration(280);
        animatorList.add(animation);

        // Dot-2 animation
        animation = ObjectAnimator.ofFloat(dot2, "alpha", 0.0f, 1.0f);
        animation.setDuration(280);
        animatorList.add(animation);

        // Dot-3 animation
        animation = ObjectAnimator.ofFloat(dot3, "alpha", 0.0f, 1.0f);
        animation.setDuration(280);
        animatorList.add(animation);

        // Dot-4 animation
        animation = ObjectAnimator.ofFloat(dot4, "alpha", 0.0f, 1.0f);
        animation.setDuration(280);
        animatorList.add(animation);

        // Dot-5 animation
        animation = ObjectAnimator.ofFloat(dot5, "alpha", 0.0f, 1.0f);
        animation.setDuration(280);
        animatorList.add(animation);

        // The new set replaces the field, which both the end listener and hide() read to decide
        // whether the loop continues.
        animator = new AnimatorSet();
        animator.playSequentially(animatorList);
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // At the end of each cycle every dot goes back to alpha 0, so the next cycle
                // starts from blank.
                dot1.setAlpha(0f);
                dot2.setAlpha(0f);
                dot3.setAlpha(0f);
                dot4.setAlpha(0f);
                dot5.setAlpha(0f);
                // repeat the sequence until stopped
                if (!AppUtils.isAnimationDisabled() && animator != null) {
                    // Here animation is the finished set passed to the callback, not the local
                    // ObjectAnimator. Its listener is removed before a new set is built.
                    animation.removeAllListeners();
                    animateDots();
                }
            }

            // Unused methods
            @Override
            public void onAnimationCancel(Animator animation) {}
            @Override
            public void onAnimationRepeat(Animator animation) {}
            @Override
            public void onAnimationStart(Animator animation) {}
        });
        animator.start();
    }

    @Override
    public void hide() {
        // Hide all dots
        dot1.setVisibility(View.GONE);
        dot2.setVisibility(View.GONE);
        dot3.setVisibility(View.GONE);
        dot4.setVisibility(View.GONE);
        dot5.setVisibility(View.GONE);

        // The field is cleared before cancel() because cancelling an AnimatorSet also fires
        // onAnimationEnd. With animator already null, the end listener does not start another
        // cycle. A set that never started is left as it is.
        if ((animator != null) && (animator.isStarted())) {
            AnimatorSet running = animator;
            animator = null;
            running.cancel();
        }
    }
	//  end class
}
