package jp.co.ixdadex.healthcare.tensohj.fragment.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import jp.co.ixdadex.healthcare.tensohj.R;
import jp.co.ixdadex.healthcare.tensohj.dialog.AppUtils;
import jp.co.ixdadex.healthcare.tensohj.dialog.Logger;
import jp.co.ixdadex.healthcare.tensohj.settings.AppPreferences;

/**
 * Provide a treatment running control layout with various control buttons
 * and status displays of such as remaining treatment time, intensity level etc.
 */
public class TreatmentRunningControlLayout extends FrameLayout implements View.OnClickListener {

    private ImageButton minusButton;
    ImageButton pauseAndRestartButton;
    ImageButton quitButton;
    TextView remainTimeText;
    private TextView intensityText;
    ProgressBar progressBar;
    private View plusButton;
    View intensityLine;
    private View balloonArea;
    private View controlScale;
    private View intensityShadow;
    private View guidanceIntensityCallLayout;
    /**
     * The value sent to onPauseClick and the gate in setMinusPlusEnabled both come from this flag.
     */
    boolean paused;
    private int intensity;
    private int treatmentSeconds;
    private int remainSeconds;
    private TreatmentRunningControlListener listener = null;
    /**
     * The default is Unknown, so the Tens-only paths (marker, guidance, minus/plus in setPaused)
     * do nothing until deviceType is assigned.
     */
    AppUtils.DeviceMode deviceType = AppUtils.DeviceMode.Unknown;

    /**
     * Define the interface for handling the click events of the various
     * treatment control operations.
     */
    public interface TreatmentRunningControlListener {
        /**
         * Event listener for play pause clicked.
         * @param isPause the play state to indicate whether the play is paused or not
         */
        void onPauseClick(final boolean isPause);
        /**
         * Event listener for minus buttons being clicked.
         */
        void onMinusClick();
        /**
         * Event listener for plus buttons being clicked.
         */
        void onPlusClick();
        /**
         * Event listener for treatment end buttons being clicked.
         */
        void onQuitClick();
    }

    /**
     * Constructor.
     * @param context Context
     */
    public TreatmentRunningControlLayout(final Context context) {
        super(context);

        initViews(context);
    }

    /**
     * Constructor.
     * @param context Context
     * @param attrs AttributeSet
     */
    public TreatmentRunningControlLayout(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        initViews(context);
    }

    /**
     * Constructor.
     * @param context {@link android.content.Context}
     * @param attrs {@link android.util.AttributeSet}.
     * @param defStyle int
     */
    public TreatmentRunningControlLayout(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);

        initViews(context);
    }

    /**
     * Initialize the child views in the treatment control layout.
     * @param context Context
     */
    private void initViews(final Context context) {
        // The layout is inflated into this view. Every id looked up below must exist in it, or the
        // setOnClickListener calls throw on null.
        final View view = LayoutInflater.from(context).inflate(R.layout.treatment_running_control_layout, this);

        minusButton = (ImageButton) view.findViewById(R.id.minusButton);
        minusButton.setOnClickListener(this);
        plusButton = view.findViewById(R.id.plusButton);
        plusButton.setOnClickListener(this);
        quitButton = (ImageButton) view.findViewById(R.id.quitButton);
        quitButton.setOnClickListener(this);
        pauseAndRestartButton = (ImageButton) view.findViewById(R.id.pauseAndRestartButton);
        pauseAndRestartButton.setOnClickListener(this);

        progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
        remainTimeText = (TextView) view.findViewById(R.id.remainTime);
        intensityLine = view.findViewById(R.id.intensityLine);
        balloonArea = view.findViewById(R.id.balloonArea);
        intensityText = (TextView) view.findViewById(R.id.intensity);
        controlScale = view.findViewById(R.id.controlScale);
        intensityShadow = view.findViewById(R.id.intensityShadow);

        guidanceIntensityCallLayout = (View) view.findViewById(R.id.guidanceIntensityCallLayout);

        // The balloon stays hidden until the first setIntensity.
        balloonArea.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void onLayout(final boolean changed, final int left, final int top, final int right, final int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // The marker depends on controlScale's X, so it is recomputed only when the bounds change.
        if (changed) {
            moveIntensityMarker();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Clearing the shared active flag lets setGuidanceVisible show the guidance again later.
        AppUtils.setActive(false);
        listener = null;
    }

    /**
     * Sets a listener to be invoked when a treatment control button being clicked.
     * @param listener TreatmentRunningControlListener
     */
    public void setOnClickListener(final TreatmentRunningControlListener listener) {
        this.listener = listener;
    }

    /**
     * Sets whether the pause/resume button being pressed
     * This method adjusts the pause/resume button UI appearance and the treatment 
     * control button states accordingly.
     * @param paused A flag indicating whether the pause/resume button is pressed
     */
    public void setPaused(final boolean paused) {
        // The flag is set first because setMinusPlusEnabled reads it and refuses to enable while
        // paused.
        this.paused = paused;

        if (this.paused) {
            if (deviceType == AppUtils.DeviceMode.Tens) {
                pauseAndRestartButton.setImageResource(R.drawable.icon_start_white);
                setMinusPlusEnabled(false);
            } else {
                // Outside Tens mode, the minus/plus buttons are left as they are; instead,
                // mens_telop is hidden while paused.
                pauseAndRestartButton.setImageResource(R.drawable.icon_start_black);
                findViewById(R.id.mens_telop).setVisibility(View.GONE);
            }
        } else {
            if (deviceType == AppUtils.DeviceMode.Tens) {
                pauseAndRestartButton.setImageResource(R.drawable.icon_pause_white);
                setMinusPlusEnabled(true);
            } else {
                pauseAndRestartButton.setImageResource(R.drawable.icon_pause_black);
                findViewById(R.id.mens_telop).setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Set the treatment time in minutes.
     * @param treatmentTimeMinutes value in minutes
     */
    public void setTreatmentTime(final int treatmentTimeMinutes) {
        // Minutes become seconds, so 30 gives 1800, which is the progress maximum.
        treatmentSeconds = (int) TimeUnit.MINUTES.toSeconds(treatmentTimeMinutes);
        progressBar.setMax(treatmentSeconds);

        setRemainTimeText(treatmentSeconds);
    }

    /**
     * Set remaining treatment time in seconds.
     * @param remainSeconds value in seconds
     */
    public void setRemainTime(final int remainSeconds) {
        this.remainSeconds = remainSeconds;
        // Progress counts elapsed seconds: 1800 total and 600 remaining give 1200.
        // setTreatmentTime must run first, or the total is 0.
        progressBar.setProgress(treatmentSeconds - remainSeconds);

        setRemainTimeText(this.remainSeconds);
    }

    /**
     * Update the current guidance inside the treatment controller.
     */
    public final void updateGuidance() {
        if (deviceType == AppUtils.DeviceMode.Tens) {
            setGuidanceVisible(true);
        } else {
            setGuidanceVisible(false);
        }
    }

    /**
     * Hide the intensity guidance.
     */
    public final void hideGuidance() {
        if (guidanceIntensityCallLayout != null) {
            AppUtils.setActive(false);
            guidanceIntensityCallLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Set the intensity guidance visibility property.
     * @param isVisible a flag indicating guidance visibility
     */
    private void setGuidanceVisible(final boolean isVisible) {
        if (guidanceIntensityCallLayout != null) {
            // The guidance is shown only while AppUtils.getActive() is false, and showing it sets
            // the flag. Hiding it always clears the flag.
            if (isVisible && (AppPreferences.isGuidanceTypeIntensity(getContext()))) {
                if (!AppUtils.getActive()) {
                    AppUtils.setActive(true);
                    guidanceIntensityCallLayout.setVisibility(View.VISIBLE);
                }
            } else {
                AppUtils.setActive(false);
                guidanceIntensityCallLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Set the remaining treatment time displayed in the treatment controller.
     * @param seconds treatment remaining time in seconds
     */
    private void setRemainTimeText(final int seconds) {
        // 3725 s shows as 1 h 2 min 5 s, and 125 s shows as 2 min 5 s. A negative value shows
        // remain_time_none and resets the progress to 0.
        if(seconds >= (int) TimeUnit.HOURS.toSeconds(1)){
            int hours = seconds / 3600;
            int minutes = seconds % 3600 / 60;
            int remainSeconds = seconds % 60;

            remainTimeText.setText(getContext().getString(R.string.remain_time_hour, hours, minutes, remainSeconds));
        }
        else if (seconds < 0) {
            remainTimeText.setText(getContext().getString(R.string.remain_time_none));
            progressBar.setProgress(0);
        }else {
            remainTimeText.setText(getContext().getString(R.string.remain_time_min, seconds / 60, seconds % 60));
        }
    }

    /**
     * Sets current treatment power intensity value.
     * @param intensity treatment intensity value
     */
    public void setIntensity(final int intensity) {
        Logger.logStart("intensity:" + intensity);
        // Only 0 to 20 inclusive is accepted. Out-of-range values leave the previous intensity and
        // display unchanged.
        if (intensity < 0 || 20 < intensity) {
            Logger.logEnd("Illegal intensity:" + intensity);
            return;
        }
        this.intensity = intensity;
        intensityText.setText(Integer.toString(intensity));

        // move intensity line
        moveIntensityMarker();

        // fade out balloon
        balloonArea.setVisibility(View.VISIBLE);
        // The balloon appears at full alpha, fades over 1 s, and is set INVISIBLE when the fade
        // ends.
        AlphaAnimation animation = new AlphaAnimation(1.0f, 0.0f);
        animation.setDuration(1000);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(final Animation animation) {
            }

            @Override
            public void onAnimationEnd(final Animation animation) {
                balloonArea.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(final Animation animation) {
            }
        });
        balloonArea.setAnimation(animation);
        Logger.logEnd();
    }

    /**
     * Get the current treatment intensity power value
     * @return an intensity power value
     */
    public int getIntensity() {
        return intensity;
    }

    /**
     * Move the intensity marker in response to the intensity power value
     * changes.
     */
    private void moveIntensityMarker() {
        if (deviceType != AppUtils.DeviceMode.Tens) {
            return;
        }

        // For example, scale X 40, zero offset 20, step 10 and intensity 5 put the line at 110 and
        // make the shadow 50 wide.
        float zeroMarkerPositionX = controlScale.getX() + controlScale.getContext().getResources().getDimension(R.dimen.treatment_intensity_scale_zero_x);
        float newPositionOffsetX = intensity
                * controlScale.getContext().getResources().getDimension(R.dimen.treatment_intensity_move_width);
        // An X of 0 means controlScale has not been placed yet. The position is computed once more
        // after the next global layout, and the listener then removes itself.
        if (controlScale.getX() == 0.0f) {
            controlScale.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    moveIntensityMarker();

                    controlScale.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });
        }

        float newXposition = zeroMarkerPositionX + newPositionOffsetX;
        ViewGroup.LayoutParams params = intensityShadow.getLayoutParams();
        params.width = (int) newPositionOffsetX;
        intensityShadow.requestLayout();
        intensityLine.setX(newXposition);
    }

    @Override
    public void onClick(final View view) {
        // Clicks are matched by view identity; with no listener set they are ignored.
        if (view == minusButton) {
            if (listener != null) {
                listener.onMinusClick();
            }
        } else if (view == plusButton) {
            if (listener != null) {
                listener.onPlusClick();
            }
        } else if (view == quitButton) {
            if (listener != null) {
                listener.onQuitClick();
            }
        } else if (view == pauseAndRestartButton) {
            if (listener != null) {
                // This passes the requested state. The paused flag changes only when setPaused is
                // called.
                listener.onPauseClick(!paused);
            }
        }
    }

    /**
     * Sets if the whole control is enable for clicking.
     * @param enabled a flag indicating click interactivity
     */
    public final void setControlsEnabled(final boolean enabled) {
        // If this is called with true while paused, quit and pause/restart are enabled but
        // minus/plus stay disabled.
        setMinusPlusEnabled(enabled);
        quitButton.setEnabled(enabled);
        pauseAndRestartButton.setEnabled(enabled);
    }

    /**
     * Sets if all intensity control buttons are enabled.
     * @param enabled a flag to indicate enabled state
     */
    private void setMinusPlusEnabled(final boolean enabled) {
        // While paused, minus/plus cannot be enabled; disabling always goes through.
        if (paused && enabled) return;

        minusButton.setEnabled(enabled);
        plusButton.setEnabled(enabled);
    }
}
