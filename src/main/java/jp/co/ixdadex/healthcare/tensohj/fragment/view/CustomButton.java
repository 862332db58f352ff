/*
 * Button that fades to pressedAlpha while a touch is held and returns to enabledAlpha when the
 * touch ends, is cancelled, or moves more than touchSlop outside its bounds. Both alpha values
 * come from dimension resources. The pressed flag tracks the current touch, and every path then
 * passes the event to the superclass so normal click handling still runs.
 */
package jp.co.ixdadex.healthcare.tensohj.fragment.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import androidx.appcompat.widget.AppCompatButton;

import jp.co.ixdadex.healthcare.tensohj.R;

/**
 * ボタンアニメーション（押下時に半透明化）を含むボタン<br>
 * ビュー
 */
public class CustomButton extends AppCompatButton {

    /** 押下フラグ */
    private boolean pressed;

    /** 押下時アルファ値 */
    private float pressedAlpha;

    /** 有効時アルファ値 */
    private float enabledAlpha;

    /** タッチ感度 */
    private int touchSlop;

    /**
     * 【コンストラクタ】
     *
     * @param context
     */
    public CustomButton(Context context) {
        super(context);
        pressed = false;
        init();
    }

    /**
     * 【コンストラクタ】
     *
     * @param context
     * @param attrs
     */
    public CustomButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        pressed = false;
        init();
    }

    /**
     * 【コンストラクタ】
     *
     * @param context
     * @param attrs
     * @param defStyleAttr
     */
    public CustomButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        pressed = false;
        init();
    }

    /**
     * 初期化
     */
    private void init() {
        TypedValue outValue = new TypedValue();
        // getFloat reads these dimens, so they must be defined as float values; the same
        // TypedValue is reused for both reads.
        getResources().getValue(R.dimen.pressed_alpha, outValue, true);
        pressedAlpha = outValue.getFloat();

        getResources().getValue(R.dimen.enable_alpha, outValue, true);
        enabledAlpha = outValue.getFloat();

        // Clears the default state-driven animator, so pressing changes only the alpha.
        setStateListAnimator(null);

        ViewConfiguration vc = ViewConfiguration.get(getContext());
        // The slop is in pixels and scaled for the screen density.
        touchSlop = vc.getScaledTouchSlop();
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Disabling mid-press restores the normal alpha, but pressed stays set until the next UP
        // or CANCEL.
        if (!enabled && pressed) {
            setAlpha(enabledAlpha);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // A disabled button does not fade on touch down.
                if (isEnabled()) {
                    setAlpha(pressedAlpha);
                    pressed = true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // pressed is cleared first, so the check that follows depends only on isEnabled.
                pressed = false;
                if (!pressed && isEnabled()) {
                    setAlpha(enabledAlpha);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                float x = event.getX();
                float y = event.getY();

                // The hit area is the view's size grown by the slop on each side; with width 100
                // and slop 8, x from -8 up to just below 108 counts as inside.
                boolean isInView = ((x >= -touchSlop)
                        && (y >= -touchSlop)
                        && (x < ((getRight() - getLeft()) + touchSlop))
                        && (y < ((getBottom() - getTop()) + touchSlop)));

                // Once the finger leaves, pressed stays false even if it comes back, so the fade
                // returns only on the next DOWN.
                if (!isInView) {
                    pressed = false;
                }

                if (!pressed && isEnabled()) {
                    setAlpha(enabledAlpha);
                }
                break;
            default:
                // getAction is not masked, so secondary-pointer and other unlisted actions land
                // here and restore the alpha unless a press is held.
                if (!pressed && isEnabled()) {
                    setAlpha(enabledAlpha);
                }
                break;
        }
        return super.onTouchEvent(event);
    }
}
