/*
 * Image view that shows an up or down arrow picked from XML attributes and bounces it along the Y
 * axis. One cycle moves the view by arrowHeight and back over two seconds, then builds a fresh
 * cycle when it ends. Bouncing starts on layout or when the view is shown. Hiding the view, or
 * losing focus while the screen is not interactive, pauses the animator, and showing or refocusing
 * resumes it. Detaching cancels and drops the animator and removes the drawable, which is restored
 * on reattach; a null animator field is what lets a new bounce start.
 */
package jp.co.ixdadex.healthcare.tensohj.fragment.view;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.PowerManager;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

import java.util.ArrayList;
import java.util.List;

import jp.co.ixdadex.healthcare.tensohj.R;
import jp.co.ixdadex.healthcare.tensohj.dialog.AppUtils;
import jp.co.ixdadex.healthcare.tensohj.dialog.Logger;

/**
 * 上下に動く矢印のアニメーション<br>
 * ビュー
 */
public class ArrowAnimationLayout extends AppCompatImageView {

    /** 再生フラグ */
    private boolean running;

    /** 上向きフラグ */
    private boolean upArrow = true;

    /** アニメーター */
    private AnimatorSet animator;

    /** 矢印の高さ */
    private float arrowHeight;

    /** スクリーンOFF・ロック画面一時停止中フラグ */
    private boolean pausedByFocus = false;

    /** デタッチ中に外した矢印画像 */
    private Drawable detachedDrawable;

    /**
     * 【コンストラクタ】
     *
     * @param context
     */
    public ArrowAnimationLayout(Context context) {
        // When built from code no attributes are read, so no arrow image is set and upArrow keeps
        // its default of true.
        super(context);
    }

    /**
     * 【コンストラクタ】
     *
     * @param context
     * @param attrs
     */
    public ArrowAnimationLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(attrs);
    }

    /**
     * 【コンストラクタ】
     *
     * @param context
     * @param attrs
     * @param defStyleAttr
     */
    public ArrowAnimationLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(attrs);
    }

    /**
     * 独自属性値を読み込み
     *
     * @param attrs
     */
    private void readAttributes(AttributeSet attrs) {

        // Both flags are read by name from the app's res-auto namespace, defaulting to an up arrow
        // and the short image.
        upArrow = attrs.getAttributeBooleanValue("http://schemas.android.com/apk/res-auto", "upArrow", true);
        boolean arrowLong = attrs.getAttributeBooleanValue("http://schemas.android.com/apk/res-auto", "arrowLong", false);

        Resources resour = getContext().getResources();

        if (upArrow) {
            if (arrowLong) {
                // 長い矢印
                setImageResource(R.drawable.pop_arrow_up_long);
            } else {
                // 短い矢印（通常）
                setImageResource(R.drawable.pop_arrow_up);
            }
        } else {
            if (arrowLong) {
                // 長い矢印
                setImageResource(R.drawable.pop_arrow_down_long);
            } else {
                // 短い矢印（通常）
                setImageResource(R.drawable.pop_arrow_down);
            }
        }

        // arrowHeight, in pixels, is the bounce distance used by playBounce.
        arrowHeight = resour.getDimension(R.dimen.arrow_animation_height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Starts only on the first layout while visible; later layouts see the kept animator and
        // do nothing.
        if (this.animator == null
            && getVisibility() == View.VISIBLE) {
            startBounce();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);

        if (getContext() != null) {
            PowerManager pm = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);

            // Pauses only when focus is lost and the screen is not interactive, so focus taken by
            // another window while the screen is on leaves the bounce running.
            if (!hasWindowFocus && !pm.isInteractive()) {
                // スクリーンOFF時のみ停止
                this.pausedByFocus = true;
                if (animator != null && !animator.isPaused()) {
                    animator.pause();
                }
            }
        }

        // Resumes only a pause made above, recorded in pausedByFocus, so a pause caused by hiding
        // the view is not undone by focus returning.
        if (hasWindowFocus && pausedByFocus) {
            this.pausedByFocus = false;
            if (animator != null && animator.isPaused()) {
                animator.resume();
            }
        }
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        // Window visibility changes go through the same pause and resume logic as the view's own
        // visibility.
        handleVisibility(visibility);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Restores the image removed on detach.
        if (detachedDrawable != null) {
            setImageDrawable(detachedDrawable);
            detachedDrawable = null;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        Logger.logStart();
        // running is cleared before cancel because cancelling fires onAnimationEnd, and the
        // playBounce call there must return without building a new animator.
        running = false;
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        Logger.logEnd();
        // The drawable is held aside and removed from the view while it is detached.
        detachedDrawable = getDrawable();
        setImageDrawable(null);
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        handleVisibility(visibility);
    }

    /**
     * 表示状態を処理
     *
     * @param visibility 表示状態
     */
    private void handleVisibility(int visibility) {
        // An existing animator is only paused or resumed, never rebuilt. Without one, a new bounce
        // starts only when both the view and the reported visibility are VISIBLE, so a visible
        // window does not start a hidden arrow.
        if (animator != null) {
            if (visibility == VISIBLE) {
                // 表示時
                if (animator.isPaused()) {
                    animator.resume();
                }
            } else {
                // 非表示時
                if (!animator.isPaused()) {
                    animator.pause();
                }
            }
        } else if (getVisibility() == View.VISIBLE && visibility == View.VISIBLE) {
            // 表示時、アニメーター未作成の場合は開始
            startBounce();
        }
    }

    /**
     * アニメーションを開始
     */
    private void startBounce() {
        // running must be true first, or playBounce returns at once.
        running = true;
        this.playBounce();
    }

    /**
     * 矢印アニメーション
     */
    private void playBounce() {
        if (!running) {
            return;
        }
        Logger.logStart();

        // アニメーター作成
        animator = new AnimatorSet();
        List<Animator> animatorList = new ArrayList<>();

        // The offset is negated for an up arrow because a negative translationY moves the view up;
        // with arrowHeight 20 px an up arrow goes 0 to -20 to 0.
        float dy = arrowHeight;
        if (upArrow) {
            dy *= -1;
        }

        // goUp runs from rest to dy and goDown runs back, each for 1000 ms and played in sequence,
        // so one cycle lasts 2000 ms whatever the direction.
        ObjectAnimator goUp = ObjectAnimator.ofFloat(this, "translationY", 0, dy);
        goUp.setDuration(1000);
        ObjectAnimator goDown = ObjectAnimator.ofFloat(this, "translationY", dy, 0);
        goDown.setDuration(1000);

        animatorList.add(goUp);
        animatorList.add(goDown);

        animator.playSequentially(animatorList);
        animator.start();

        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Listeners are removed from the finished set so it cannot call back again, and
                // playBounce replaces the field with a new set. When
                // AppUtils.isAnimationDisabled() returns true, the loop stops and the ended set
                // stays in the field, so onLayout does not restart it.
                if (animator != null) {
                    animator.removeAllListeners();
                }
                if (!AppUtils.isAnimationDisabled()) {
                    playBounce();
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }
        });

        Logger.logEnd();
    }
}
