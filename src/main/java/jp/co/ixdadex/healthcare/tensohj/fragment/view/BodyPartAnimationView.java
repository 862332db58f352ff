/*
 * Draws a layered treatment figure for one body part and loops a pulsing animation over it. The
 * constructor picks one row of LayerSpec entries by the part's ordinal. It converts each entry's
 * dimension resources into margins and sizes for seven ImageViews from tens_animation_layout, and
 * sets their drawables. show() makes the animated layers visible and calls buildAnimations(),
 * which plays a cycle of about six seconds and, from its end listener, builds and starts the next
 * cycle while the animating flag is set; hide() clears that flag, cancels the running set and
 * leaves the resting muscle image showing. Window focus, screen state and window visibility pause
 * and resume the current cycle, and detaching hides the view and drops its drawables.
 */
package jp.co.ixdadex.healthcare.tensohj.fragment.view;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.content.res.Resources;
import android.os.PowerManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import jp.co.ixdadex.healthcare.tensohj.R;
import jp.co.ixdadex.healthcare.tensohj.dialog.AppUtils;
import jp.co.ixdadex.healthcare.tensohj.dialog.AppUtils.BodyPart;
import jp.co.ixdadex.healthcare.tensohj.dialog.Logger;

/**
 * ビジュアルのアニメーション表示用ビュー
 */
public final class BodyPartAnimationView extends AnimatedFrameLayout {

    /**
     * Image views found in tens_animation_layout. They are assigned only in the constructor and
     * only when the part is not Unknown; otherwise they stay null.
     */
    private ImageView bodyImage;
    private ImageView backLightImage;
    private ImageView musclePauseImage;
    private ImageView musclePeakImage;
    private ImageView muscleImage;
    private ImageView waveImage;
    private ImageView waveImage2;
    
    /**
     * Part chosen at construction; its ordinal selects the row of layersByPart.
     */
    private BodyPart bodyPart = BodyPart.Unknown;

    /**
     * Parent set that plays the four child sets and the two scale animators together for one
     * cycle. Each buildAnimations() call replaces it, and hide() sets it to null when it had
     * started.
     */
    private AnimatorSet mainAnimator;
    /**
     * Child sets are kept in fields but driven only through mainAnimator; each build replaces all
     * four.
     */
    private AnimatorSet backLightAnimator;
    private AnimatorSet peakAnimator;
    private AnimatorSet waveAnimator;
    private AnimatorSet waveAnimator2;

    /**
     * True from show() until hide(). buildAnimations() checks it, so the end-of-cycle listener
     * stops looping once hide() has run.
     */
    private boolean animating = false;
    /**
     * Set when the window loses focus with the screen off, so that only a pause made for that
     * reason is undone when focus returns.
     */
    private boolean pausedByScreen = false;

    /**
     * Eight entries per part, read by LayerIndex minus one: body, backlight, resting muscle, peak
     * muscle, animated muscle, two wave layers at one shared position, and a last entry whose left
     * and top fields hold width and height dimens, with -1 as its drawable. The body entry's -1
     * offsets are never read, because the constructor sets no margins on the body image.
     */
    private static final LayerSpec[] shoulderLeftLayers = new LayerSpec[]{
            new LayerSpec(-1, -1, R.drawable.treatment_tens_body_shoulder_left),
            new LayerSpec(R.dimen.treatment_tens_left_shoulder_animation_back_left, R.dimen.treatment_tens_left_shoulder_animation_back_top, R.drawable.treatment_tens_backlight),
            new LayerSpec(R.dimen.treatment_tens_left_shoulder_muscle_left, R.dimen.treatment_tens_left_shoulder_muscle_top, R.drawable.treatment_tens_muscle_pause_shoulder_left),
            new LayerSpec(R.dimen.treatment_tens_left_shoulder_muscle_left, R.dimen.treatment_tens_left_shoulder_muscle_top, R.drawable.treatment_tens_muscle_peak_shoulder_left),
            new LayerSpec(R.dimen.treatment_tens_left_shoulder_muscle_left, R.dimen.treatment_tens_left_shoulder_muscle_top, R.drawable.treatment_tens_muscle_shoulder_left),
            new LayerSpec(R.dimen.treatment_tens_left_shoulder_wave_left, R.dimen.treatment_tens_left_shoulder_wave_top, R.drawable.treatment_tens_wave),
            new LayerSpec(R.dimen.treatment_tens_left_shoulder_wave_left, R.dimen.treatment_tens_left_shoulder_wave_top, R.drawable.treatment_tens_wave),
            new LayerSpec(R.dimen.treatment_left_shoulder_muscle_width, R.dimen.treatment_left_shoulder_muscle_height, -1) // Defines actual image size
    };

    /**
     * Same eight-entry layout as shoulderLeftLayers, using the right-shoulder resources.
     */
    private static final LayerSpec[] shoulderRightLayers = new LayerSpec[]{
            new LayerSpec(-1, -1, R.drawable.treatment_tens_body_shoulder_right),
            new LayerSpec(R.dimen.treatment_tens_right_shoulder_animation_back_left, R.dimen.treatment_tens_right_shoulder_animation_back_top, R.drawable.treatment_tens_backlight),
            new LayerSpec(R.dimen.treatment_tens_right_shoulder_muscle_left, R.dimen.treatment_tens_right_shoulder_muscle_top, R.drawable.treatment_tens_muscle_pause_shoulder_right),
            new LayerSpec(R.dimen.treatment_tens_right_shoulder_muscle_left, R.dimen.treatment_tens_right_shoulder_muscle_top, R.drawable.treatment_tens_muscle_peak_shoulder_right),
            new LayerSpec(R.dimen.treatment_tens_right_shoulder_muscle_left, R.dimen.treatment_tens_right_shoulder_muscle_top, R.drawable.treatment_tens_muscle_shoulder_right),
            new LayerSpec(R.dimen.treatment_tens_right_shoulder_wave_left, R.dimen.treatment_tens_right_shoulder_wave_top, R.drawable.treatment_tens_wave),
            new LayerSpec(R.dimen.treatment_tens_right_shoulder_wave_left, R.dimen.treatment_tens_right_shoulder_wave_top, R.drawable.treatment_tens_wave),
            new LayerSpec(R.dimen.treatment_right_shoulder_muscle_width, R.dimen.treatment_right_shoulder_muscle_height, -1) // Defines actual image size
    };

    /**
     * Same eight-entry layout, using the left-elbow resources.
     */
    private static final LayerSpec[] elbowLeftLayers = new LayerSpec[]{
            new LayerSpec(-1, -1, R.drawable.treatment_tens_body_elbow_left),
            new LayerSpec(R.dimen.treatment_tens_left_elbow_animation_back_left, R.dimen.treatment_tens_left_elbow_animation_back_top, R.drawable.treatment_tens_backlight),
            new LayerSpec(R.dimen.treatment_tens_left_elbow_muscle_left, R.dimen.treatment_tens_left_elbow_muscle_top, R.drawable.treatment_tens_muscle_pause_elbow_left),
            new LayerSpec(R.dimen.treatment_tens_left_elbow_muscle_left, R.dimen.treatment_tens_left_elbow_muscle_top, R.drawable.treatment_tens_muscle_peak_elbow_left),
            new LayerSpec(R.dimen.treatment_tens_left_elbow_muscle_left, R.dimen.treatment_tens_left_elbow_muscle_top, R.drawable.treatment_tens_muscle_elbow_left),
            new LayerSpec(R.dimen.treatment_tens_left_elbow_wave_left, R.dimen.treatment_tens_left_elbow_wave_top, R.drawable.treatment_tens_wave),
            new LayerSpec(R.dimen.treatment_tens_left_elbow_wave_left, R.dimen.treatment_tens_left_elbow_wave_top, R.drawable.treatment_tens_wave),
            new LayerSpec(R.dimen.treatment_left_elbow_muscle_width, R.dimen.treatment_left_elbow_muscle_height, -1) // Defines actual image size
    };

    /**
     * Same eight-entry layout, using the lower-back resources.
     */
    private static final LayerSpec[] lowerBackLayers = new LayerSpec[]{
            new LayerSpec(-1, -1, R.drawable.treatment_tens_body_lback),
            new LayerSpec(R.dimen.treatment_tens_lower_back_animation_back_left, R.dimen.treatment_tens_lower_back_animation_back_top, R.drawable.treatment_tens_backlight),
            new LayerSpec(R.dimen.treatment_tens_lower_back_muscle_left, R.dimen.treatment_tens_lower_back_muscle_top, R.drawable.treatment_tens_muscle_pause_lback),
            new LayerSpec(R.dimen.treatment_tens_lower_back_muscle_left, R.dimen.treatment_tens_lower_back_muscle_top, R.drawable.treatment_tens_muscle_peak_lback),
            new LayerSpec(R.dimen.treatment_tens_lower_back_muscle_left, R.dimen.treatment_tens_lower_back_muscle_top, R.drawable.treatment_tens_muscle_lback),
            new LayerSpec(R.dimen.treatment_tens_lower_back_wave_left, R.dimen.treatment_tens_lower_back_wave_top, R.drawable.treatment_tens_wave),
            new LayerSpec(R.dimen.treatment_tens_lower_back_wave_left, R.dimen.treatment_tens_lower_back_wave_top, R.drawable.treatment_tens_wave),
            new LayerSpec(R.dimen.treatment_lower_back_muscle_width, R.dimen.treatment_lower_back_muscle_height, -1) // Defines actual image size
    };

    /**
     * Same eight-entry layout, using the right-elbow resources.
     */
    private static final LayerSpec[] elbowRightLayers = new LayerSpec[]{
            new LayerSpec(-1, -1, R.drawable.treatment_tens_body_elbow_right),
            new LayerSpec(R.dimen.treatment_tens_right_elbow_animation_back_left, R.dimen.treatment_tens_right_elbow_animation_back_top, R.drawable.treatment_tens_backlight),
            new LayerSpec(R.dimen.treatment_tens_right_elbow_muscle_left, R.dimen.treatment_tens_right_elbow_muscle_top, R.drawable.treatment_tens_muscle_pause_elbow_right),
            new LayerSpec(R.dimen.treatment_tens_right_elbow_muscle_left, R.dimen.treatment_tens_right_elbow_muscle_top, R.drawable.treatment_tens_muscle_peak_elbow_right),
            new LayerSpec(R.dimen.treatment_tens_right_elbow_muscle_left, R.dimen.treatment_tens_right_elbow_muscle_top, R.drawable.treatment_tens_muscle_elbow_right),
            new LayerSpec(R.dimen.treatment_tens_right_elbow_wave_left, R.dimen.treatment_tens_right_elbow_wave_top, R.drawable.treatment_tens_wave),
            new LayerSpec(R.dimen.treatment_tens_right_elbow_wave_left, R.dimen.treatment_tens_right_elbow_wave_top, R.drawable.treatment_tens_wave),
            new LayerSpec(R.dimen.treatment_right_elbow_muscle_width, R.dimen.treatment_right_elbow_muscle_height, -1) // Defines actual image size
    };

    /**
     * Same eight-entry layout, using the left-knee resources.
     */
    private static final LayerSpec[] kneeLeftLayers = new LayerSpec[]{
            new LayerSpec(-1, -1, R.drawable.treatment_tens_body_knee_left),
            new LayerSpec(R.dimen.treatment_tens_left_knee_animation_back_left, R.dimen.treatment_tens_left_knee_animation_back_top, R.drawable.treatment_tens_backlight),
            new LayerSpec(R.dimen.treatment_tens_left_knee_muscle_left, R.dimen.treatment_tens_left_knee_muscle_top, R.drawable.treatment_tens_muscle_pause_knee_left),
            new LayerSpec(R.dimen.treatment_tens_left_knee_muscle_left, R.dimen.treatment_tens_left_knee_muscle_top, R.drawable.treatment_tens_muscle_peak_knee_left),
            new LayerSpec(R.dimen.treatment_tens_left_knee_muscle_left, R.dimen.treatment_tens_left_knee_muscle_top, R.drawable.treatment_tens_muscle_knee_left),
            new LayerSpec(R.dimen.treatment_tens_left_knee_wave_left, R.dimen.treatment_tens_left_knee_wave_top, R.drawable.treatment_tens_wave),
            new LayerSpec(R.dimen.treatment_tens_left_knee_wave_left, R.dimen.treatment_tens_left_knee_wave_top, R.drawable.treatment_tens_wave),
            new LayerSpec(R.dimen.treatment_left_knee_muscle_width, R.dimen.treatment_left_knee_muscle_height, -1) // Defines actual image size
    };

    /**
     * Same eight-entry layout, using the right-knee resources.
     */
    private static final LayerSpec[] kneeRightLayers = new LayerSpec[]{
            new LayerSpec(-1, -1, R.drawable.treatment_tens_body_knee_right),
            new LayerSpec(R.dimen.treatment_tens_right_knee_animation_back_left, R.dimen.treatment_tens_right_knee_animation_back_top, R.drawable.treatment_tens_backlight),
            new LayerSpec(R.dimen.treatment_tens_right_knee_muscle_left, R.dimen.treatment_tens_right_knee_muscle_top, R.drawable.treatment_tens_muscle_pause_knee_right),
            new LayerSpec(R.dimen.treatment_tens_right_knee_muscle_left, R.dimen.treatment_tens_right_knee_muscle_top, R.drawable.treatment_tens_muscle_peak_knee_right),
            new LayerSpec(R.dimen.treatment_tens_right_knee_muscle_left, R.dimen.treatment_tens_right_knee_muscle_top, R.drawable.treatment_tens_muscle_knee_right),
            new LayerSpec(R.dimen.treatment_tens_right_knee_wave_left, R.dimen.treatment_tens_right_knee_wave_top, R.drawable.treatment_tens_wave),
            new LayerSpec(R.dimen.treatment_tens_right_knee_wave_left, R.dimen.treatment_tens_right_knee_wave_top, R.drawable.treatment_tens_wave),
            new LayerSpec(R.dimen.treatment_right_knee_muscle_width, R.dimen.treatment_right_knee_muscle_height, -1) // Defines actual image size
    };

    /**
     * Same eight-entry layout, using the left-calf resources.
     */
    private static final LayerSpec[] calfLeftLayers = new LayerSpec[]{
            new LayerSpec(-1, -1, R.drawable.treatment_tens_body_calf_left),
            new LayerSpec(R.dimen.treatment_tens_left_calf_animation_back_left, R.dimen.treatment_tens_left_calf_animation_back_top, R.drawable.treatment_tens_backlight),
            new LayerSpec(R.dimen.treatment_tens_left_calf_muscle_left, R.dimen.treatment_tens_left_calf_muscle_top, R.drawable.treatment_tens_muscle_pause_calf_left),
            new LayerSpec(R.dimen.treatment_tens_left_calf_muscle_left, R.dimen.treatment_tens_left_calf_muscle_top, R.drawable.treatment_tens_muscle_peak_calf_left),
            new LayerSpec(R.dimen.treatment_tens_left_calf_muscle_left, R.dimen.treatment_tens_left_calf_muscle_top, R.drawable.treatment_tens_muscle_calf_left),
            new LayerSpec(R.dimen.treatment_tens_left_calf_wave_left, R.dimen.treatment_tens_left_calf_wave_top, R.drawable.treatment_tens_wave),
            new LayerSpec(R.dimen.treatment_tens_left_calf_wave_left, R.dimen.treatment_tens_left_calf_wave_top, R.drawable.treatment_tens_wave),
            new LayerSpec(R.dimen.treatment_left_calf_muscle_width, R.dimen.treatment_left_calf_muscle_height, -1) // Defines actual image size
    };

    /**
     * Same eight-entry layout, using the right-calf resources.
     */
    private static final LayerSpec[] calfRightLayers = new LayerSpec[]{
            new LayerSpec(-1, -1, R.drawable.treatment_tens_body_calf_right),
            new LayerSpec(R.dimen.treatment_tens_right_calf_animation_back_left, R.dimen.treatment_tens_right_calf_animation_back_top, R.drawable.treatment_tens_backlight),
            new LayerSpec(R.dimen.treatment_tens_right_calf_muscle_left, R.dimen.treatment_tens_right_calf_muscle_top, R.drawable.treatment_tens_muscle_pause_calf_right),
            new LayerSpec(R.dimen.treatment_tens_right_calf_muscle_left, R.dimen.treatment_tens_right_calf_muscle_top, R.drawable.treatment_tens_muscle_peak_calf_right),
            new LayerSpec(R.dimen.treatment_tens_right_calf_muscle_left, R.dimen.treatment_tens_right_calf_muscle_top, R.drawable.treatment_tens_muscle_calf_right),
            new LayerSpec(R.dimen.treatment_tens_right_calf_wave_left, R.dimen.treatment_tens_right_calf_wave_top, R.drawable.treatment_tens_wave),
            new LayerSpec(R.dimen.treatment_tens_right_calf_wave_left, R.dimen.treatment_tens_right_calf_wave_top, R.drawable.treatment_tens_wave),
            new LayerSpec(R.dimen.treatment_right_calf_muscle_width, R.dimen.treatment_right_calf_muscle_height, -1) // Defines actual image size
    };

    /**
     * Rows are indexed by BodyPart.ordinal(), so ordinal 0 selects shoulderLeftLayers and ordinal
     * 8 selects calfRightLayers. Reordering either this array or the enum changes which images a
     * part shows.
     */
    private static final LayerSpec[][] layersByPart = new LayerSpec[][]{
            shoulderLeftLayers, shoulderRightLayers, elbowLeftLayers, elbowRightLayers,
            lowerBackLayers, kneeLeftLayers, kneeRightLayers, calfLeftLayers, calfRightLayers
    };

    /**
     * Holder for one layer: two dimension resource ids and a drawable resource id, where -1 marks
     * a value that is not used.
     */
    static final class LayerSpec {
        /**
         * Resource id of the left margin, or of the width in the size entry.
         */
        public int leftDimen;
        /**
         * Resource id of the top margin, or of the height in the size entry.
         */
        public int topDimen;
        public int drawableRes;

        public LayerSpec(int left, int top, int drawable) {
            this.leftDimen = left;
            this.topDimen = top;
            this.drawableRes = drawable;
        }
    }

    /**
     * One-based positions of the entries in each LayerSpec row. Every use subtracts one, so
     * bodyLayer 1 reads index 0 and sizeLayer 8 reads index 7.
     */
    static final class LayerIndex {
        public static final int bodyLayer = 1;
        public static final int backLightLayer = 2;
        public static final int musclePauseLayer = 3;
        public static final int musclePeakLayer = 4;
        public static final int muscleLayer = 5;
        public static final int waveLayer = 6;
        public static final int waveLayer2 = 7;
        public static final int sizeLayer = 8;

        private static final int[] layers = new int[] {
                bodyLayer,
                backLightLayer,
                musclePauseLayer,
                musclePeakLayer,
                muscleLayer,
                waveLayer,
                waveLayer2,
                sizeLayer
        };

        protected LayerIndex() {}
    }

    /**
     * ビジュアルのアニメーション表示用ビュー
     * 
     * @param context context
     * @param part BodyPart
     */
    public BodyPartAnimationView(Context context, BodyPart part) {
        super(context);

        bodyPart = part;

        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflates the layer images directly into this layout, so the findViewById calls below
        // find them as children of this view.
        inflater.inflate(R.layout.tens_animation_layout, this);

        // For Unknown, no row is loaded, no image field is set and resetViews() is not called.
        if (bodyPart != BodyPart.Unknown) {
            // Load layers for selected body part
            LayerSpec[] layers = layersByPart[bodyPart.ordinal()];

            // Converts each dimension id to pixels. getDimension returns a float, so every margin
            // and size is rounded to the nearest whole pixel.
            Resources res = this.getContext().getResources();

            // The body image keeps the margins from the layout; only its drawable comes from the
            // row.
            bodyImage = (ImageView)findViewById(R.id.bodyImage);
            bodyImage.setImageResource(layers[LayerIndex.bodyLayer - 1].drawableRes);

            backLightImage = (ImageView)findViewById(R.id.backLightImage);
            // The cast requires the layout to give these views margin-capable params. The
            // backlight is sized with the shared wave width and height, not from the row's size
            // entry.
            ViewGroup.MarginLayoutParams backLightParams = (ViewGroup.MarginLayoutParams) backLightImage.getLayoutParams();
            backLightParams.leftMargin = Math.round(res.getDimension(layers[LayerIndex.backLightLayer - 1].leftDimen));
            backLightParams.topMargin = Math.round(res.getDimension(layers[LayerIndex.backLightLayer - 1].topDimen));
            backLightParams.width = Math.round(res.getDimension(R.dimen.treatment_tens_wave_width));
            backLightParams.height = Math.round(res.getDimension(R.dimen.treatment_tens_wave_height));
            backLightImage.setImageResource(layers[LayerIndex.backLightLayer - 1].drawableRes);

            musclePauseImage = (ImageView)findViewById(R.id.musclePauseImage);
            ViewGroup.MarginLayoutParams musclePauseParams = (ViewGroup.MarginLayoutParams) musclePauseImage.getLayoutParams();
            musclePauseParams.leftMargin = Math.round(res.getDimension(layers[LayerIndex.musclePauseLayer - 1].leftDimen));
            musclePauseParams.topMargin = Math.round(res.getDimension(layers[LayerIndex.musclePauseLayer - 1].topDimen));

            // When the size entry has a width id, the muscle image gets exactly that width and
            // height at scale 1. When the entry holds -1, the layout size is kept and the pivot
            // moves to the top-left corner, so any scaling grows from there. In every row shown,
            // the size entry carries real ids, so this first branch runs.
            if (layers[LayerIndex.sizeLayer - 1].leftDimen != -1) {
                musclePauseParams.width = Math.round(res.getDimension(layers[LayerIndex.sizeLayer - 1].leftDimen));
                musclePauseParams.height = Math.round(res.getDimension(layers[LayerIndex.sizeLayer - 1].topDimen));

                musclePauseImage.setScaleX(1.0f);
                musclePauseImage.setScaleY(1.0f);
            } else {
                musclePauseImage.setPivotX(0.0f);
                musclePauseImage.setPivotY(0.0f);
            }
            musclePauseImage.setImageResource(layers[LayerIndex.musclePauseLayer - 1].drawableRes);

            // The peak muscle uses the same offsets and the same size choice as the resting one,
            // so fading it in overlays the same spot.
            musclePeakImage = (ImageView)findViewById(R.id.musclePeakImage);
            ViewGroup.MarginLayoutParams musclePeakParams = (ViewGroup.MarginLayoutParams) musclePeakImage.getLayoutParams();
            musclePeakParams.leftMargin = Math.round(res.getDimension(layers[LayerIndex.musclePeakLayer - 1].leftDimen));
            musclePeakParams.topMargin = Math.round(res.getDimension(layers[LayerIndex.musclePeakLayer - 1].topDimen));

            if (layers[LayerIndex.sizeLayer - 1].leftDimen != -1) {
                musclePeakParams.width = Math.round(res.getDimension(layers[LayerIndex.sizeLayer - 1].leftDimen));
                musclePeakParams.height = Math.round(res.getDimension(layers[LayerIndex.sizeLayer - 1].topDimen));

                musclePeakImage.setScaleX(1.0f);
                musclePeakImage.setScaleY(1.0f);
            } else {
                musclePeakImage.setPivotX(0.0f);
                musclePeakImage.setPivotY(0.0f);
            }
            musclePeakImage.setImageResource(layers[LayerIndex.musclePeakLayer - 1].drawableRes);

            // The animated muscle also shares those offsets; it is the layer that show() makes
            // visible and hide() sets to GONE.
            muscleImage = (ImageView)findViewById(R.id.muscleImage);
            ViewGroup.MarginLayoutParams muscleParams = (ViewGroup.MarginLayoutParams) muscleImage.getLayoutParams();
            muscleParams.leftMargin = Math.round(res.getDimension(layers[LayerIndex.muscleLayer - 1].leftDimen));
            muscleParams.topMargin = Math.round(res.getDimension(layers[LayerIndex.muscleLayer - 1].topDimen));

            if (layers[LayerIndex.sizeLayer - 1].leftDimen != -1) {
                muscleParams.width = Math.round(res.getDimension(layers[LayerIndex.sizeLayer - 1].leftDimen));
                muscleParams.height = Math.round(res.getDimension(layers[LayerIndex.sizeLayer - 1].topDimen));

                muscleImage.setScaleX(1.0f);
                muscleImage.setScaleY(1.0f);
            } else {
                muscleImage.setPivotX(0.0f);
                muscleImage.setPivotY(0.0f);
            }
            muscleImage.setImageResource(layers[LayerIndex.muscleLayer - 1].drawableRes);

            // In every row both wave layers use the same offsets and the shared wave size. They
            // overlap exactly and differ only in the timing set up in buildAnimations().
            waveImage = (ImageView)findViewById(R.id.waveImage);
            ViewGroup.MarginLayoutParams waveLayerParams = (ViewGroup.MarginLayoutParams) waveImage.getLayoutParams();
            waveLayerParams.leftMargin = Math.round(res.getDimension(layers[LayerIndex.waveLayer - 1].leftDimen));
            waveLayerParams.topMargin = Math.round(res.getDimension(layers[LayerIndex.waveLayer - 1].topDimen));
            waveLayerParams.width = Math.round(res.getDimension(R.dimen.treatment_tens_wave_width));
            waveLayerParams.height = Math.round(res.getDimension(R.dimen.treatment_tens_wave_height));
            waveImage.setImageResource(layers[LayerIndex.waveLayer - 1].drawableRes);

            waveImage2 = (ImageView)findViewById(R.id.waveImage2);
            ViewGroup.MarginLayoutParams wave2LayerParams = (ViewGroup.MarginLayoutParams) waveImage2.getLayoutParams();
            wave2LayerParams.leftMargin = Math.round(res.getDimension(layers[LayerIndex.waveLayer2 - 1].leftDimen));
            wave2LayerParams.topMargin = Math.round(res.getDimension(layers[LayerIndex.waveLayer2 - 1].topDimen));
            wave2LayerParams.width = Math.round(res.getDimension(R.dimen.treatment_tens_wave_width));
            wave2LayerParams.height = Math.round(res.getDimension(R.dimen.treatment_tens_wave_height));
            waveImage2.setImageResource(layers[LayerIndex.waveLayer2 - 1].drawableRes);


            // Puts the peak and wave layers at alpha 0 and scale 1, and the backlight at 0.2,
            // before any animation runs.
            resetViews();
        }
    }

    /**
     * Starting state for a cycle. Each new cycle calls this, so the scale and alpha left by the
     * previous cycle do not carry over. The backlight's 0.2 matches the value its first fade
     * starts from.
     */
    private void resetViews() {
        musclePeakImage.setAlpha(0.0f);
        waveImage.setAlpha(0.0f);
        waveImage.setScaleX(1.0f);
        waveImage.setScaleY(1.0f);
        waveImage2.setAlpha(0.0f);
        waveImage2.setScaleX(1.0f);
        waveImage2.setScaleY(1.0f);

        backLightImage.setAlpha(0.2f);
    }

    /**
     * Pauses the current cycle when the window loses focus while the screen is not interactive,
     * and resumes it when focus returns after such a pause. Losing focus with the screen still on
     * pauses nothing. Example: the screen turns off, giving hasFocus false and isInteractive
     * false, so pausedByScreen becomes true and mainAnimator pauses. When focus returns, the flag
     * is cleared and mainAnimator resumes if it is still paused.
     */
    @Override
    public final void onWindowFocusChanged(boolean hasFocus) {
        boolean focus = hasFocus;
        super.onWindowFocusChanged(focus);

        // フォーカスを失い画面がオフになった場合はアニメーションを一時停止し、
        // フォーカスが戻った時に再開する
        if (this.getContext() != null) {

            // PowerManager.isInteractive() reports whether the device is in an interactive
            // (screen-on) state.
            PowerManager manager = (PowerManager)this.getContext().getSystemService(Context.POWER_SERVICE);
            if (!hasFocus && !manager.isInteractive()) {
                pausedByScreen = true;
                if (mainAnimator != null && !mainAnimator.isPaused()) {
                    mainAnimator.pause();
                }
            }
        }

        // This check sits outside the context block, so clearing the flag and resuming depend only
        // on the focus value and the earlier pause.
        if (hasFocus && pausedByScreen) {
            pausedByScreen = false;
            if (mainAnimator != null && mainAnimator.isPaused()) {
                mainAnimator.resume();
            }
        }
    }

    /**
     * Pauses the cycle whenever the window is not VISIBLE (INVISIBLE or GONE) and resumes it when
     * the window becomes VISIBLE again. Unlike the focus path, this keeps no flag, so it also
     * resumes a cycle that the screen-off path paused. Nothing happens before the first show(),
     * while mainAnimator is still null.
     */
    @Override
    protected final void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);

        if (mainAnimator != null) {
            if (visibility == View.VISIBLE) {
                if (mainAnimator.isPaused()) {
                    mainAnimator.resume();
                }
            } else {
                if (!mainAnimator.isPaused()) {
                    mainAnimator.pause();
                }
            }
        }
    }


    @Override
    protected final void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // hide() runs first, so the end listener sees animating as false and no new cycle is built
        // after the drawables are cleared.
        hide();

        // Viewの画像を解放する
        // NullPointerException検出時は何もせずにエラーを出力する
        try {
            bodyImage.setImageDrawable(null);
            backLightImage.setImageDrawable(null);
            musclePauseImage.setImageDrawable(null);
            musclePeakImage.setImageDrawable(null);
            muscleImage.setImageDrawable(null);
            waveImage.setImageDrawable(null);
            waveImage2.setImageDrawable(null);
        } catch (NullPointerException e) {
            // ログだけ出力しておく
            Logger.logError("NullPointerException");
        }
    }

    /**
     * Starts the looping animation; a second call while already animating returns without
     * rebuilding. The resting muscle image is made transparent rather than hidden. The animated
     * muscle, backlight and wave layers, which hide() sets to GONE, are made visible again before
     * the first cycle is built.
     */
    @Override
    public final void show() {
        if (this.animating) {
            return;
        }
        animating = true;

        musclePauseImage.setAlpha(0.0f);
        musclePeakImage.setAlpha(0.0f);

        muscleImage.setVisibility(VISIBLE);

        backLightImage.setVisibility(VISIBLE);

        waveImage.setVisibility(VISIBLE);
        waveImage2.setVisibility(VISIBLE);

        buildAnimations();
    }

    /**
     * Builds and starts one cycle and is called again from the cycle's end listener to loop. All
     * children of mainAnimator start together, so a cycle ends with the longest children: the peak
     * set (1000 ms delay + 1000 ms fade in + 4000 ms fade out) and the backlight set (4 × 1500
     * ms), both 6000 ms. The first wave finishes at 2000 ms; the second, delayed by 1000 ms,
     * finishes at 3000 ms.
     */
    private void buildAnimations() {
        // This guard ends the loop. After hide() sets animating to false, the end callback that
        // follows cancel() does nothing here.
        if (!animating) {
            return;
        }

        // Resets alpha and scale so each cycle starts from the same values, whatever the previous
        // cycle left behind.
        resetViews();

        List<Animator> animators = new ArrayList<>();
        List<Animator> waveAnimators = new ArrayList<>();

        // The first wave fades in over 1000 ms and out over 500 ms, so its alpha finishes at 1500
        // ms while its shrink continues to 2000 ms.
        ObjectAnimator wave1 = ObjectAnimator.ofFloat(waveImage, "alpha", 0.0f, 1.0f);
        wave1.setDuration(1000);
        waveAnimators.add(wave1);
        ObjectAnimator wave2 = ObjectAnimator.ofFloat(waveImage, "alpha", 1.0f, 0.0f);
        wave2.setDuration(500);
        waveAnimators.add(wave2);

        waveAnimator = new AnimatorSet();
        waveAnimator.playSequentially(waveAnimators);

        // Also wave needs to be scaled
        PropertyValuesHolder pvhWaveScaleX = PropertyValuesHolder.ofFloat("scaleX", 1.0f, 0.3f);
        // Shrinks both axes from full size to 30% over 2000 ms around the view's pivot, in
        // parallel with the fade.
        PropertyValuesHolder pvhWaveScaleY = PropertyValuesHolder.ofFloat("scaleY", 1.0f, 0.3f);
        ObjectAnimator waveScaleAnim = ObjectAnimator.ofPropertyValuesHolder(waveImage, pvhWaveScaleX, pvhWaveScaleY);
        waveScaleAnim.setDuration(2000);

        animators.add(waveAnimator);
        animators.add(waveScaleAnim);


        // The second wave repeats the first one's fade with a 1000 ms delay on its first step: it
        // fades in from 1000 to 2000 ms and out from 2000 to 2500 ms.
        List<Animator> wave2Animators = new ArrayList<>();

        ObjectAnimator waveb1 = ObjectAnimator.ofFloat(waveImage2, "alpha", 0.0f, 1.0f);
        waveb1.setStartDelay(1000);
        waveb1.setDuration(1000);
        wave2Animators.add(waveb1);
        ObjectAnimator waveb2 = ObjectAnimator.ofFloat(waveImage2, "alpha", 1.0f, 0.0f);
        waveb2.setDuration(500);
        wave2Animators.add(waveb2);

        waveAnimator2 = new AnimatorSet();
        waveAnimator2.playSequentially(wave2Animators);

        // Also wave needs to be scaled
        PropertyValuesHolder pvhWaveScaleXb = PropertyValuesHolder.ofFloat("scaleX", 1.0f, 0.3f);
        PropertyValuesHolder pvhWaveScaleYb = PropertyValuesHolder.ofFloat("scaleY", 1.0f, 0.3f);
        ObjectAnimator waveScaleAnimb = ObjectAnimator.ofPropertyValuesHolder(waveImage2, pvhWaveScaleXb, pvhWaveScaleYb);
        waveScaleAnimb.setDuration(2000);
        // The shrink gets the same 1000 ms delay, so it runs from 1000 to 3000 ms alongside the
        // delayed fade.
        waveScaleAnimb.setStartDelay(1000);

        animators.add(waveAnimator2);
        animators.add(waveScaleAnimb);


        // The peak muscle fades in from 1000 to 2000 ms, then fades out slowly until 6000 ms.
        List<Animator> peakAnimators = new ArrayList<>();

        ObjectAnimator muscle1 = ObjectAnimator.ofFloat(musclePeakImage, "alpha", 0.0f, 1.0f);
        muscle1.setStartDelay(1000);
        muscle1.setDuration(1000);
        peakAnimators.add(muscle1);
        ObjectAnimator muscle5 = ObjectAnimator.ofFloat(musclePeakImage, "alpha", 1.0f, 0.0f);
        muscle5.setDuration(4000);
        peakAnimators.add(muscle5);

        peakAnimator = new AnimatorSet();
        peakAnimator.playSequentially(peakAnimators);

        animators.add(peakAnimator);

        // The backlight pulses from its 0.2 base up to 1.0 and back, then up to 0.5 and back, at
        // 1500 ms per step. Each step starts from the value where the previous one ended, so there
        // is no jump.
        List<Animator> backLightAnimators = new ArrayList<>();

        ObjectAnimator backLight1 = ObjectAnimator.ofFloat(backLightImage, "alpha", 0.2f, 1.0f);
        backLight1.setDuration(1500);
        backLightAnimators.add(backLight1);
        ObjectAnimator backLight2 = ObjectAnimator.ofFloat(backLightImage, "alpha", 1.0f, 0.2f);
        backLight2.setDuration(1500);
        backLightAnimators.add(backLight2);

        ObjectAnimator backLight3 = ObjectAnimator.ofFloat(backLightImage, "alpha", 0.2f, 0.5f);
        backLight3.setDuration(1500);
        backLightAnimators.add(backLight3);
        ObjectAnimator backLight4 = ObjectAnimator.ofFloat(backLightImage, "alpha", 0.5f, 0.2f);
        backLight4.setDuration(1500);
        backLightAnimators.add(backLight4);

        backLightAnimator = new AnimatorSet();
        backLightAnimator.playSequentially(backLightAnimators);

        animators.add(backLightAnimator);

        // Parent set. Its end listener turns a single cycle into a loop.
        mainAnimator = new AnimatorSet();
        mainAnimator.playTogether(animators);
        mainAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public final void onAnimationStart(Animator animation) {}

            @Override
            public final void onAnimationRepeat(Animator animation) {}

            // Runs when the cycle finishes and also after cancel(). buildAnimations() then creates
            // fresh child animators and a new mainAnimator instead of restarting this one. When
            // AppUtils.isAnimationDisabled() returns true, no new cycle is built and the views
            // keep their final values.
            @Override
            public final void onAnimationEnd(Animator animation) {

                // アニメーションが無効にされている場合は再構築しない
                if (!AppUtils.isAnimationDisabled()) {
                    buildAnimations();
                }
            }

            @Override
            public final void onAnimationCancel(Animator animation) {}
        });

        mainAnimator.start();
    }

    /**
     * Stops the loop and shows the resting state. The body image and the fully opaque resting
     * muscle stay visible, the peak muscle remains in the layout at alpha 0, and the other layers
     * are set to GONE.
     */
    @Override
    public final void hide() {
        // This is cleared before cancel() because cancelling calls the end listener, and
        // buildAnimations() would otherwise start a new cycle.
        animating = false;

        // A started set is cancelled and its reference dropped. After that, the focus and
        // visibility callbacks do nothing until show() builds a new set.
        if (mainAnimator != null && mainAnimator.isStarted()) {
            mainAnimator.cancel();
            mainAnimator = null;
        }

        // Restores the resting muscle that show() made transparent, so the still figure shows the
        // muscle in its paused look.
        musclePauseImage.setAlpha(1.0f);

        muscleImage.setVisibility(GONE);
        musclePeakImage.setAlpha(0.0f);

        backLightImage.setVisibility(GONE);

        waveImage.setVisibility(GONE);
        waveImage2.setVisibility(GONE);
    }
}
