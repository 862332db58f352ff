/*
 * An image view that loops a hand gesture hint. It slides up for 1 s, waits 4.5 s, fades out over
 * 1.5 s, then stays invisible for 2 s, so one cycle lasts 9 s before playCycle runs again.
 * Playback needs both start() and layoutAt(), and whichever is called second begins the first
 * cycle. The started flag lets stop() end the loop. Window visibility changes and focus loss while
 * the screen is off pause the running set; detaching stops it and drops the listener.
 */
package jp.co.ixdadex.healthcare.tensohj.fragment.view;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.PowerManager;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

import java.util.ArrayList;
import java.util.List;

import jp.co.ixdadex.healthcare.tensohj.dialog.AppUtils;
import jp.co.ixdadex.healthcare.tensohj.dialog.Logger;

/**
 * ハンドアニメーションレイアウトクラス。
 * ・アニメーションデータはXMLではなくJavaコードでのみ対応している
 */
public class HandAnimationLayout extends AppCompatImageView {

    private float offsetY = 0;
    private float targetTop = 0;

    private HandAnimationListener listener;
    private AnimatorSet animatorSet;
    /**
     * started and positioned together gate playback. pausedByScreenOff records that a pause came
     * from screen-off, so only a focus return resumes it.
     */
    private boolean started = false;
    private boolean positioned = false;
    private boolean pausedByScreenOff = false;
    /**
     * Listener
     */
    public interface HandAnimationListener {
        /**
         * onSlideEnd
         */
        void onSlideEnd();
        /**
         * onFadeEnd
         */
        void onFadeEnd();
    }

    /**
     * Constructor
     * @param context Context
     */
    public HandAnimationLayout(final Context context) {
        super(context);
    }

    /**
     * Constructor
     * @param context Context
     * @param attrs AttributeSet
     */
    public HandAnimationLayout(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Constructor
     * @param context Context
     * @param attrs AttributeSet
     * @param defStyle int
     */
    public HandAnimationLayout(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * アニメーションイベントリスナを設定する。
     * @param listener HandAnimationListener
     */
    public void setListener(final HandAnimationListener listener) {
        this.listener = listener;
    }

    /**
     * 指定Y座標にレイアウトを移動する。
     * @param offsetY 移動時のY位置のオフセット
     * @param topY 移動後のY座標(親コンポーネントの上端からの距離)
     */
    public final void layoutAt(final float offsetY, final float topY) {
        Logger.logStart();
        this.offsetY = offsetY;
        // For example, offsetY 100 and topY 500 give targetTop 400. The slide in playCycle then
        // moves by -300, so the view ends with its visual top at offsetY, 100 px below the
        // parent's top.
        targetTop = topY - this.offsetY;

        setTop((int) targetTop);
        positioned = true;

        // If start() came first, positioning is the last precondition and launches a cycle.
        if (started) {
            playCycle();
        }

        Logger.logEnd();
    }

    @Override
    protected void onLayout(final boolean changed, final int left, final int top, final int right, final int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // The parent's layout pass sets the frame before onLayout, so the stored top is reapplied
        // after each pass once layoutAt has run.
        if (positioned) {
            setTop((int) targetTop);
        }
    }

    @Override
    public void onWindowFocusChanged(final boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);

        // 画面OFFの時はその状態を保持し、画面復帰でフォーカスが戻った時にアニメーションを再開する
        if (getContext() != null) {
            final PowerManager powerManager = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
            // Focus lost while the device is still interactive, such as behind a dialog, does not
            // pause the animation.
            if (!hasWindowFocus && !powerManager.isInteractive()) {
                pausedByScreenOff = true;
                if (this.animatorSet != null && !this.animatorSet.isPaused()) {
                    this.animatorSet.pause();
                }
            }
        }

        // Only a pause recorded on screen-off is resumed here. A pause from window visibility is
        // left to onWindowVisibilityChanged.
        if (hasWindowFocus && pausedByScreenOff) {
            pausedByScreenOff = false;
            if (this.animatorSet != null && this.animatorSet.isPaused()) {
                this.animatorSet.resume();
            }
        }
    }

    @Override
    protected void onWindowVisibilityChanged(final int visibility) {
        super.onWindowVisibilityChanged(visibility);

        if (animatorSet != null) {
            // Works on the same animatorSet as the focus handling: any non-visible window state
            // pauses it, and a visible one resumes it.
            if (visibility == View.VISIBLE) {
                if (animatorSet.isPaused()) {
                    animatorSet.resume();
                }
            } else if (!animatorSet.isPaused()) {
                animatorSet.pause();
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stopping cancels the loop, and clearing the listener keeps later callbacks from reaching
        // the caller, since both callbacks check it for null.
        stop();
        listener = null;
    }

    /**
     * アニメーションを停止する。
     */
    public final void stop() {
        Logger.logStart();
        // started must be cleared before cancel. Cancelling the set also ends it, and its end
        // listener calls playCycle, which then returns at its started check.
        this.started = false;
        if (this.animatorSet != null) {
            this.animatorSet.cancel();
            this.animatorSet = null;
        }
        Logger.logEnd();
    }

    /**
     * アニメーションを開始する。
     */
    public final void start() {
        this.started = true;
        if (positioned) {
            playCycle();
        }
    }

    /**
     * アニメーションを再生する。
     */
    private void playCycle() {
        if (!started) {
            return;
        }

        Logger.logStart();
        setTop((int) targetTop);
        // Alpha is reset because the previous cycle ends at 0 after the hide step.
        setAlpha(1.0f);

        // Translate Animation
        if (this.animatorSet != null) {
            // Listeners are removed before cancel so the old set's end callback does not start a
            // second, overlapping cycle.
            this.animatorSet.removeAllListeners();
            this.animatorSet.cancel();
        }
        this.animatorSet = new AnimatorSet();
        List<Animator> animatorList = new ArrayList<Animator>();
        ObjectAnimator translateAnimator = ObjectAnimator.ofFloat(this, "translationY", 0.0f,
                -(targetTop - offsetY));
        translateAnimator.setDuration(1000);
        translateAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(final Animator animation) {
            }

            @Override
            public void onAnimationEnd(final Animator animation) {
                if (listener != null) {
                    listener.onSlideEnd();
                }
            }

            @Override
            public void onAnimationCancel(final Animator animation) {
            }

            @Override
            public void onAnimationRepeat(final Animator animation) {
            }
        });

        // FadeOut Animation
        ObjectAnimator fadeOutAnimator = ObjectAnimator.ofFloat(this, "alpha", 1.0f, 0.0f);
        fadeOutAnimator.setDuration(1500);
        // The delay counts from the end of the slide, because playSequentially starts each
        // animator after the previous one ends.
        fadeOutAnimator.setStartDelay(4500);
        fadeOutAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(final Animator animation) {
            }

            @Override
            public void onAnimationEnd(final Animator animation) {
                if (listener != null) {
                    listener.onFadeEnd();
                }
            }

            @Override
            public void onAnimationCancel(final Animator animation) {
            }

            @Override
            public void onAnimationRepeat(final Animator animation) {
            }
        });

        // Hide Animation
        ObjectAnimator hideAnimator = ObjectAnimator.ofFloat(this, "alpha", 0.0f, 0.0f);
        // Holds alpha at 0 for 2 s as a gap before the next cycle.
        hideAnimator.setDuration(2000);


        animatorList.add(translateAnimator);  // 1.0秒
        animatorList.add(fadeOutAnimator);    // 1.5秒
        animatorList.add(hideAnimator);       // 2.0秒

        this.animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(final Animator animation) {
            }

            @Override
            public void onAnimationEnd(final Animator animation) {
                // Each finished cycle starts the next one, forming the loop, unless
                // AppUtils.isAnimationDisabled() returns true.
                if (!AppUtils.isAnimationDisabled()) {
                    playCycle();
                }
            }

            @Override
            public void onAnimationCancel(final Animator animation) {
            }

            @Override
            public void onAnimationRepeat(final Animator animation) {
            }
        });
        this.animatorSet.playSequentially(animatorList);

        animatorSet.start();
        Logger.logEnd();
    }

}
