/*
 * Builds and loops a layered treatment animation for one body part: a pulsing back light, a muscle
 * image that fades in and out, an inner light flash, and two dots that slide toward each other and
 * then fade. The constructor picks the part's row from static tables of FrameSpec entries, dot
 * start positions and dot travel distances, all indexed by the BodyPart ordinal, and uses them to
 * set margins, sizes and drawables on views inflated from the layout. show() makes the images
 * visible and calls buildAnimations(), which resets the views, plays one 7000 ms cycle and
 * rebuilds itself from the end listener while the running flag stays set. hide() clears that flag
 * before cancelling, and the window focus and visibility callbacks pause and resume whichever set
 * is current.
 */
package jp.co.ixdadex.healthcare.tensohj.fragment.view;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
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
 * View for displaying an animation of a treatment being performed on a body part.
 */
public final class MensAnimationView extends AnimatedFrameLayout {
    
    /** 1-based indexes into a body part's {@link FrameSpec} array. */
    static final class ImageLayer
    {
        /**
         * Each constant minus one gives the array position, so backLightLayer reads element 0 and
         * dotLayer element 6; every table below has exactly seven entries to match.
         */
        public static final int backLightLayer = 1;
        public static final int musclePauseLayer = 2;
        public static final int muscleLayer = 3;
        public static final int insideLightLayer = 4;
        /**
         * The foreground slot carries the body drawable shown by animationForegroundImage; the
         * constructor reads only its drawableRes, not its 0 offsets.
         */
        public static final int foregroundLayer = 5;
        /**
         * In the body slot, leftDimen and topDimen hold width and height dimens rather than
         * offsets, and drawableRes is -1; the constructor sizes the muscle and muscle-pause images
         * from it.
         */
        public static final int bodyLayer = 6;
        public static final int dotLayer = 7;
        
        private static final int[] allLayers =
        {
            backLightLayer, musclePauseLayer, muscleLayer, insideLightLayer, foregroundLayer, bodyLayer, dotLayer
        };
    }
    
    /**
     * One row of a body part table: two dimension resource ids and a drawable resource id,
     * resolved to pixels and images only in the constructor. A drawableRes of -1 marks a slot that
     * carries sizes instead of an image.
     */
    static final class FrameSpec
    {
        public int leftDimen;
        public int topDimen;
        public int drawableRes;
        
        public FrameSpec(int left, int top, int resId)
        {
            super();
            this.leftDimen = left;
            this.topDimen = top;
            this.drawableRes = resId;
        }
    }
    
    /**
     * Each part table lists the seven slots in ImageLayer order; the muscle-pause, muscle and
     * inside-light entries share one pair of offset dimens, and the last two entries repeat the
     * same width and height dimens.
     */
    private static final FrameSpec[] leftShoulderFrames = { new FrameSpec(R.dimen.treatment_mens_left_shoulder_animation_back_left,
                                                                          R.dimen.treatment_mens_left_shoulder_animation_back_top,
                                                                          R.drawable.treatment_mcr_backlight_shoulder_left),
        new FrameSpec(R.dimen.treatment_mens_left_shoulder_muscle_left, R.dimen.treatment_mens_left_shoulder_muscle_top,
                      R.drawable.treatment_mcr_muscle_pause_shoulder_left),
        new FrameSpec(R.dimen.treatment_mens_left_shoulder_muscle_left, R.dimen.treatment_mens_left_shoulder_muscle_top,
                      R.drawable.treatment_mcr_muscle_shoulder_left),
        new FrameSpec(R.dimen.treatment_mens_left_shoulder_muscle_left, R.dimen.treatment_mens_left_shoulder_muscle_top,
                      R.drawable.treatment_mcr_insidelight_shoulder_left),
        new FrameSpec(0, 0, R.drawable.treatment_mcr_body_shoulder_left),
        new FrameSpec(R.dimen.treatment_left_shoulder_muscle_width, R.dimen.treatment_left_shoulder_muscle_height, -1),
        new FrameSpec(R.dimen.treatment_left_shoulder_muscle_width, R.dimen.treatment_left_shoulder_muscle_height, -1) };
    private static final FrameSpec[] rightShoulderFrames = { new FrameSpec(R.dimen.treatment_mens_right_shoulder_animation_back_left,
                                                                           R.dimen.treatment_mens_right_shoulder_animation_back_top,
                                                                           R.drawable.treatment_mcr_backlight_shoulder_right),
        new FrameSpec(R.dimen.treatment_mens_right_shoulder_muscle_left, R.dimen.treatment_mens_right_shoulder_muscle_top,
                      R.drawable.treatment_mcr_muscle_pause_shoulder_right),
        new FrameSpec(R.dimen.treatment_mens_right_shoulder_muscle_left, R.dimen.treatment_mens_right_shoulder_muscle_top,
                      R.drawable.treatment_mcr_muscle_shoulder_right),
        new FrameSpec(R.dimen.treatment_mens_right_shoulder_muscle_left, R.dimen.treatment_mens_right_shoulder_muscle_top,
                      R.drawable.treatment_mcr_insidelight_shoulder_right),
        new FrameSpec(0, 0, R.drawable.treatment_mcr_body_shoulder_right),
        new FrameSpec(R.dimen.treatment_right_shoulder_muscle_width, R.dimen.treatment_right_shoulder_muscle_height, -1),
        new FrameSpec(R.dimen.treatment_right_shoulder_muscle_width, R.dimen.treatment_right_shoulder_muscle_height, -1) };
    private static final FrameSpec[] leftElbowFrames = {
        new FrameSpec(R.dimen.treatment_mens_left_elbow_animation_back_left, R.dimen.treatment_mens_left_elbow_animation_back_top,
                      R.drawable.treatment_mcr_backlight_elbow_left),
        new FrameSpec(R.dimen.treatment_mens_left_elbow_muscle_left, R.dimen.treatment_mens_left_elbow_muscle_top,
                      R.drawable.treatment_mcr_muscle_pause_elbow_left),
        new FrameSpec(R.dimen.treatment_mens_left_elbow_muscle_left, R.dimen.treatment_mens_left_elbow_muscle_top,
                      R.drawable.treatment_mcr_muscle_elbow_left),
        new FrameSpec(R.dimen.treatment_mens_left_elbow_muscle_left, R.dimen.treatment_mens_left_elbow_muscle_top,
                      R.drawable.treatment_mcr_insidelight_elbow_left), new FrameSpec(0, 0, R.drawable.treatment_mcr_body_elbow_left),
        new FrameSpec(R.dimen.treatment_left_elbow_muscle_width, R.dimen.treatment_left_elbow_muscle_height, -1),
        new FrameSpec(R.dimen.treatment_left_elbow_muscle_width, R.dimen.treatment_left_elbow_muscle_height, -1) };
    /**
     * lowerBackFrames is declared before rightElbowFrames, but framesByPart places
     * rightElbowFrames at index 3 and lowerBackFrames at index 4; only the framesByPart order
     * decides which table a BodyPart receives.
     */
    private static final FrameSpec[] lowerBackFrames = {
        new FrameSpec(R.dimen.treatment_mens_lower_back_animation_back_left, R.dimen.treatment_mens_lower_back_animation_back_top,
                      R.drawable.treatment_mcr_backlight_lback),
        new FrameSpec(R.dimen.treatment_mens_lower_back_muscle_left, R.dimen.treatment_mens_lower_back_muscle_top,
                      R.drawable.treatment_mcr_muscle_pause_lback),
        new FrameSpec(R.dimen.treatment_mens_lower_back_muscle_left, R.dimen.treatment_mens_lower_back_muscle_top,
                      R.drawable.treatment_mcr_muscle_lback),
        new FrameSpec(R.dimen.treatment_mens_lower_back_muscle_left, R.dimen.treatment_mens_lower_back_muscle_top,
                      R.drawable.treatment_mcr_insidelight_lback), new FrameSpec(0, 0, R.drawable.treatment_mcr_body_lback),
        new FrameSpec(R.dimen.treatment_lower_back_muscle_width, R.dimen.treatment_lower_back_muscle_height, -1),
        new FrameSpec(R.dimen.treatment_lower_back_muscle_width, R.dimen.treatment_lower_back_muscle_height, -1) };
    private static final FrameSpec[] rightElbowFrames = {
        new FrameSpec(R.dimen.treatment_mens_right_elbow_animation_back_left, R.dimen.treatment_mens_right_elbow_animation_back_top,
                      R.drawable.treatment_mcr_backlight_elbow_right),
        new FrameSpec(R.dimen.treatment_mens_right_elbow_muscle_left, R.dimen.treatment_mens_right_elbow_muscle_top,
                      R.drawable.treatment_mcr_muscle_pause_elbow_right),
        new FrameSpec(R.dimen.treatment_mens_right_elbow_muscle_left, R.dimen.treatment_mens_right_elbow_muscle_top,
                      R.drawable.treatment_mcr_muscle_elbow_right),
        new FrameSpec(R.dimen.treatment_mens_right_elbow_muscle_left, R.dimen.treatment_mens_right_elbow_muscle_top,
                      R.drawable.treatment_mcr_insidelight_elbow_right),
        new FrameSpec(0, 0, R.drawable.treatment_mcr_body_elbow_right),
        new FrameSpec(R.dimen.treatment_right_elbow_muscle_width, R.dimen.treatment_right_elbow_muscle_height, -1),
        new FrameSpec(R.dimen.treatment_right_elbow_muscle_width, R.dimen.treatment_right_elbow_muscle_height, -1) };
    private static final FrameSpec[] leftKneeFrames = {
        new FrameSpec(R.dimen.treatment_mens_left_knee_animation_back_left, R.dimen.treatment_mens_left_knee_animation_back_top,
                      R.drawable.treatment_mcr_backlight_knee_left),
        new FrameSpec(R.dimen.treatment_mens_left_knee_muscle_left, R.dimen.treatment_mens_left_knee_muscle_top,
                      R.drawable.treatment_mcr_muscle_pause_knee_left),
        new FrameSpec(R.dimen.treatment_mens_left_knee_muscle_left, R.dimen.treatment_mens_left_knee_muscle_top,
                      R.drawable.treatment_mcr_muscle_knee_left),
        new FrameSpec(R.dimen.treatment_mens_left_knee_muscle_left, R.dimen.treatment_mens_left_knee_muscle_top,
                      R.drawable.treatment_mcr_insidelight_knee_left),
        new FrameSpec(0, 0, R.drawable.treatment_mcr_body_knee_left),
        new FrameSpec(R.dimen.treatment_left_knee_muscle_width, R.dimen.treatment_left_knee_muscle_height, -1),
        new FrameSpec(R.dimen.treatment_left_knee_muscle_width, R.dimen.treatment_left_knee_muscle_height, -1) };
    private static final FrameSpec[] rightKneeFrames = {
        new FrameSpec(R.dimen.treatment_mens_right_knee_animation_back_left, R.dimen.treatment_mens_right_knee_animation_back_top,
                      R.drawable.treatment_mcr_backlight_knee_right),
        new FrameSpec(R.dimen.treatment_mens_right_knee_muscle_left, R.dimen.treatment_mens_right_knee_muscle_top,
                      R.drawable.treatment_mcr_muscle_pause_knee_right),
        new FrameSpec(R.dimen.treatment_mens_right_knee_muscle_left, R.dimen.treatment_mens_right_knee_muscle_top,
                      R.drawable.treatment_mcr_muscle_knee_right),
        new FrameSpec(R.dimen.treatment_mens_right_knee_muscle_left, R.dimen.treatment_mens_right_knee_muscle_top,
                      R.drawable.treatment_mcr_insidelight_knee_right),
        new FrameSpec(0, 0, R.drawable.treatment_mcr_body_knee_right),
        new FrameSpec(R.dimen.treatment_right_knee_muscle_width, R.dimen.treatment_right_knee_muscle_height, -1),
        new FrameSpec(R.dimen.treatment_right_knee_muscle_width, R.dimen.treatment_right_knee_muscle_height, -1) };
    private static final FrameSpec[] leftCalfFrames = {
        new FrameSpec(R.dimen.treatment_mens_left_calf_animation_back_left, R.dimen.treatment_mens_left_calf_animation_back_top,
                      R.drawable.treatment_mcr_backlight_calf_left),
        new FrameSpec(R.dimen.treatment_mens_left_calf_muscle_left, R.dimen.treatment_mens_left_calf_muscle_top,
                      R.drawable.treatment_mcr_muscle_pause_calf_left),
        new FrameSpec(R.dimen.treatment_mens_left_calf_muscle_left, R.dimen.treatment_mens_left_calf_muscle_top,
                      R.drawable.treatment_mcr_muscle_calf_left),
        new FrameSpec(R.dimen.treatment_mens_left_calf_muscle_left, R.dimen.treatment_mens_left_calf_muscle_top,
                      R.drawable.treatment_mcr_insidelight_calf_left), new FrameSpec(0, 0, R.drawable.treatment_mcr_body_calf_left),
        new FrameSpec(R.dimen.treatment_left_calf_muscle_width, R.dimen.treatment_left_calf_muscle_height, -1),
        new FrameSpec(R.dimen.treatment_left_calf_muscle_width, R.dimen.treatment_left_calf_muscle_height, -1) };
    /**
     * framesByPart below holds nine tables in BodyPart ordinal order, so a part whose ordinal is 9
     * or more throws ArrayIndexOutOfBoundsException in the constructor, and reordering the
     * BodyPart constants would show another part's images; the same ordinal also indexes
     * dotEdgeDimens and dotTranslationDimens.
     */
    private static final FrameSpec[] rightCalfFrames = {
        new FrameSpec(R.dimen.treatment_mens_right_calf_animation_back_left, R.dimen.treatment_mens_right_calf_animation_back_top,
                      R.drawable.treatment_mcr_backlight_calf_right),
        new FrameSpec(R.dimen.treatment_mens_right_calf_muscle_left, R.dimen.treatment_mens_right_calf_muscle_top,
                      R.drawable.treatment_mcr_muscle_pause_calf_right),
        new FrameSpec(R.dimen.treatment_mens_right_calf_muscle_left, R.dimen.treatment_mens_right_calf_muscle_top,
                      R.drawable.treatment_mcr_muscle_calf_right),
        new FrameSpec(R.dimen.treatment_mens_right_calf_muscle_left, R.dimen.treatment_mens_right_calf_muscle_top,
                      R.drawable.treatment_mcr_insidelight_calf_right),
        new FrameSpec(0, 0, R.drawable.treatment_mcr_body_calf_right),
        new FrameSpec(R.dimen.treatment_right_calf_muscle_width, R.dimen.treatment_right_calf_muscle_height, -1),
        new FrameSpec(R.dimen.treatment_right_calf_muscle_width, R.dimen.treatment_right_calf_muscle_height, -1) };
    /* Indexed by BodyPart ordinal */
    private static final FrameSpec[][] framesByPart = {
        leftShoulderFrames, rightShoulderFrames, leftElbowFrames,
        rightElbowFrames, lowerBackFrames, leftKneeFrames, rightKneeFrames,
        leftCalfFrames, rightCalfFrames };
    
    /**
     * Per part, the dot pair's starting X positions as dimension ids, element 0 for the left dot
     * and element 1 for the right. Rows follow the framesByPart order, so row 1 is the right
     * shoulder, rows 2 and 3 the elbows and row 4 the lower back; the left shoulder, knees and
     * calves share the common pair.
     */
    private int[][] dotEdgeDimens = new int[][]
    {
        { R.dimen.treatment_mens_dot_common_left, R.dimen.treatment_mens_dot_common_right },
        { R.dimen.treatment_mens_dot_rightshoulder_left, R.dimen.treatment_mens_dot_rightshoulder_right },
        { R.dimen.treatment_mens_dot_leftelbow_left, R.dimen.treatment_mens_dot_leftelbow_right },
        { R.dimen.treatment_mens_dot_rightelbow_left, R.dimen.treatment_mens_dot_rightelbow_right },
        { R.dimen.treatment_mens_dot_lower_back_left, R.dimen.treatment_mens_dot_lower_back_right },
        { R.dimen.treatment_mens_dot_common_left, R.dimen.treatment_mens_dot_common_right },
        { R.dimen.treatment_mens_dot_common_left, R.dimen.treatment_mens_dot_common_right },
        { R.dimen.treatment_mens_dot_common_left, R.dimen.treatment_mens_dot_common_right },
        { R.dimen.treatment_mens_dot_common_left, R.dimen.treatment_mens_dot_common_right } };
    
    /**
     * Per part, the dimen for how far each dot slides inward, in the same ordinal order: elbows
     * use width_1, the lower back width_3, and every other part width_2.
     */
    private int[] dotTranslationDimens = new int[]
    {
        R.dimen.treatment_mens_dot_translation_width_2,
        R.dimen.treatment_mens_dot_translation_width_2,
        R.dimen.treatment_mens_dot_translation_width_1,
        R.dimen.treatment_mens_dot_translation_width_1,
        R.dimen.treatment_mens_dot_translation_width_3,
        R.dimen.treatment_mens_dot_translation_width_2,
        R.dimen.treatment_mens_dot_translation_width_2,
        R.dimen.treatment_mens_dot_translation_width_2,
        R.dimen.treatment_mens_dot_translation_width_2
    };
    
    private BodyPart bodyPart = BodyPart.Unknown;
    
    /**
     * Views found in the inflated layout; the constructor assigns all seven before resetViews(),
     * so each findViewById must find its id in mens_animation_layout.
     */
    private ImageView leftDotImage;
    private ImageView rightDotImage;
    private ImageView animationForegroundImage;
    private ImageView backLightImage;
    private ImageView musclePauseImage;
    private ImageView muscleImage;
    private ImageView muscleInsideLightImage;
    
    /**
     * Dot size in whole pixels, truncated from the dimension value.
     */
    private int dotWidth;
    /**
     * Inward slide distance in pixels; the (int) cast in the constructor drops the fraction first,
     * so a 37.8 px dimension becomes 37.0.
     */
    private float dotTravel;
    
    /**
     * Starting X positions in pixels, kept as unrounded floats; resetViews() places the dots here
     * and the slide animators start from the same values.
     */
    private float leftDotStartX;
    private float rightDotStartX;
    
    /**
     * The set playing the current cycle; replaced on each rebuild and set to null by hide() only
     * when it had started. The focus and visibility callbacks pause and resume whichever set is
     * stored here.
     */
    private AnimatorSet mainAnimationSet;
    
    /* Various sub-animations */
    private AnimatorSet muscleFadeSet;
    /**
     * Component sets of the current cycle, reassigned on each buildAnimations() call; only
     * mainAnimationSet is paused, resumed or cancelled directly, and these follow it as its
     * children.
     */
    private AnimatorSet insideLightFadeSet;
    private AnimatorSet backLightSet;
    private AnimatorSet dotMoveSet;
    private AnimatorSet dotFadeSet;
    private AnimatorSet dotSequenceSet;
    
    /**
     * True between show() and hide(); buildAnimations() returns early while it is false, which is
     * what ends the rebuild loop.
     */
    private boolean running = false;
    /**
     * Set when focus is lost with the screen off, so that the focus-gain branch resumes only after
     * that kind of pause.
     */
    private boolean pausedByWindow = false;
    
    /** 
     * Creates the animation view for the given body part.
     * @param context - Context used to inflate the layout and retrieve resources
     * @param bdyPart - body part whose images are displayed
     */
    public MensAnimationView(final Context context, final BodyPart bdyPart)
    {
        super(context);
        
        this.bodyPart = bdyPart;
        // Inflating with this view as root attaches the layout's children directly to it, which
        // the findViewById calls below rely on.
        LayoutInflater.from(context).inflate(R.layout.mens_animation_layout, this);
        
        // bodyPart must already be assigned here because its ordinal selects the seven-slot table.
        final FrameSpec[] frames = framesByPart[this.bodyPart.ordinal()];
        
        // Children are not clipped, so images pushed partly outside the bounds by their margins or
        // by the dot translation stay visible.
        setClipChildren(false);
        setClipToPadding(false);
        
        Resources resources = getContext().getResources();
        
        backLightImage = findViewById(R.id.backLightImage);
        // Layout params are edited in place before the first layout pass; getDimension returns
        // pixels as a float and Math.round takes the nearest whole pixel, so 12.6 px becomes a 13
        // px margin.
        final ViewGroup.MarginLayoutParams backLightLayout = (ViewGroup.MarginLayoutParams) backLightImage.getLayoutParams();
        backLightLayout.leftMargin =
            Math.round(resources.getDimension(frames[ImageLayer.backLightLayer - 1].leftDimen));
        backLightLayout.topMargin =
            Math.round(resources.getDimension(frames[ImageLayer.backLightLayer - 1].topDimen));
        
        backLightImage.setImageResource(frames[ImageLayer.backLightLayer - 1].drawableRes);
        
        musclePauseImage = findViewById(R.id.musclePauseImage);
        final ViewGroup.MarginLayoutParams musclePauseLayout =
            (ViewGroup.MarginLayoutParams) musclePauseImage.getLayoutParams();
        musclePauseLayout.leftMargin =
            Math.round(resources.getDimension(frames[ImageLayer.musclePauseLayer - 1].leftDimen));
        musclePauseLayout.topMargin =
            Math.round(resources.getDimension(frames[ImageLayer.musclePauseLayer - 1].topDimen));
        
        // The body slot supplies the width and height when its leftDimen is not -1; every table
        // above holds width and height dimens there, so the explicit size branch runs for each of
        // them.
        if (frames[ImageLayer.bodyLayer - 1].leftDimen != -1)
        {
            musclePauseLayout.width =
                Math.round(resources.getDimension(frames[ImageLayer.bodyLayer - 1].leftDimen));
            musclePauseLayout.height =
                Math.round(resources.getDimension(frames[ImageLayer.bodyLayer - 1].topDimen));
            
            // Scale is reset to 1 so the image is drawn at exactly the explicit size.
            musclePauseImage.setScaleX(1.0f);
            musclePauseImage.setScaleY(1.0f);
            
        }
        else
        {
            // Without an explicit size the pivot moves to the top-left corner, so any scaling
            // keeps that corner fixed at the margin position.
            musclePauseImage.setPivotX(0);
            musclePauseImage.setPivotY(0);
        }
        musclePauseImage.setImageResource(frames[ImageLayer.musclePauseLayer - 1].drawableRes);
        
        muscleImage = findViewById(R.id.muscleImage);
        final ViewGroup.MarginLayoutParams muscleLayout = (ViewGroup.MarginLayoutParams) muscleImage.getLayoutParams();
        muscleLayout.leftMargin = Math.round(resources.getDimension(frames[ImageLayer.muscleLayer - 1].leftDimen));
        muscleLayout.topMargin = Math.round(resources.getDimension(frames[ImageLayer.muscleLayer - 1].topDimen));
        
        // Same sizing rule as the pause image, so both muscle images cover the same rectangle at
        // the same offset.
        if (frames[ImageLayer.bodyLayer - 1].leftDimen != -1)
        {
            muscleLayout.width = Math.round(resources.getDimension(frames[ImageLayer.bodyLayer - 1].leftDimen));
            muscleLayout.height = Math.round(resources.getDimension(frames[ImageLayer.bodyLayer - 1].topDimen));
            
            muscleImage.setScaleX(1.0f);
            muscleImage.setScaleY(1.0f);
            
        }
        else
        {
            muscleImage.setPivotX(0);
            muscleImage.setPivotY(0);
        }
        muscleImage.setImageResource(frames[ImageLayer.muscleLayer - 1].drawableRes);
        
        muscleInsideLightImage = findViewById(R.id.muscleInsideLightImage);
        // The inside light takes the muscle slot's offsets, which every table repeats in the
        // inside-light slot, and it keeps the layout's own width and height.
        final ViewGroup.MarginLayoutParams musclInsideLayout =
            (ViewGroup.MarginLayoutParams) muscleInsideLightImage.getLayoutParams();
        musclInsideLayout.leftMargin =
            Math.round(resources.getDimension(frames[ImageLayer.muscleLayer - 1].leftDimen));
        musclInsideLayout.topMargin =
            Math.round(resources.getDimension(frames[ImageLayer.muscleLayer - 1].topDimen));
        
        muscleInsideLightImage.setImageResource(frames[ImageLayer.insideLightLayer - 1].drawableRes);
        
        // Both dot sizes are truncated to whole pixels; dotTravel is stored as a float but holds a
        // whole number.
        this.dotWidth = (int) resources.getDimension(R.dimen.treatment_mens_dot_width);
        this.dotTravel = (int) resources.getDimension(dotTranslationDimens[this.bodyPart.ordinal()]);
        
        // Read without rounding, unlike the margins, because they are used directly as X positions
        // and animation start values.
        this.leftDotStartX = resources.getDimension(dotEdgeDimens[this.bodyPart.ordinal()][0]);
        this.rightDotStartX = resources.getDimension(dotEdgeDimens[this.bodyPart.ordinal()][1]);
        
        this.leftDotImage = findViewById(R.id.leftDotImage);
        final ViewGroup.MarginLayoutParams leftDotLayout = (ViewGroup.MarginLayoutParams) leftDotImage.getLayoutParams();
        leftDotLayout.width = this.dotWidth;
        leftDotLayout.height = (int) resources.getDimension(R.dimen.treatment_mens_dot_height);
        // Dots sit treatment_dot_y_margin above the muscle's top edge and the difference is
        // rounded once; for example a 120.0 px muscle top and an 18.4 px margin give a 102 px top
        // margin.
        leftDotLayout.topMargin = Math.round(resources.getDimension(frames[ImageLayer.muscleLayer - 1].topDimen)
                                             - resources.getDimension(R.dimen.treatment_dot_y_margin));
        
        // Elbows raise the dots further by treatment_dot_y_margin_offset, rounding again after the
        // subtraction.
        if (bodyPart == BodyPart.ElbowLeft || bodyPart == BodyPart.ElbowRight)
        {
            leftDotLayout.topMargin =
                Math.round(leftDotLayout.topMargin - resources.getDimension(R.dimen.treatment_dot_y_margin_offset));
        }
        
        // Dots stay GONE until show(), so nothing of them appears before the animation starts.
        this.leftDotImage.setVisibility(View.GONE);
        
        this.rightDotImage = findViewById(R.id.rightDotImage);
        final ViewGroup.MarginLayoutParams rightDotLayout =
            (ViewGroup.MarginLayoutParams) this.rightDotImage.getLayoutParams();
        rightDotLayout.width = this.dotWidth;
        rightDotLayout.height = (int) resources.getDimension(R.dimen.treatment_mens_dot_height);
        rightDotLayout.topMargin = Math.round(resources.getDimension(frames[ImageLayer.muscleLayer - 1].topDimen)
                                              - resources.getDimension(R.dimen.treatment_dot_y_margin));
        
        // Same elbow adjustment as the left dot, keeping both dots on one horizontal line.
        if (bodyPart == BodyPart.ElbowLeft || bodyPart == BodyPart.ElbowRight)
        {
            rightDotLayout.topMargin =
                Math.round(rightDotLayout.topMargin - resources.getDimension(R.dimen.treatment_dot_y_margin_offset));
        }
        
        rightDotImage.setVisibility(View.GONE);
        
        // The foreground shows the body slot's drawable and keeps the position given by the
        // layout.
        this.animationForegroundImage = findViewById(R.id.animationForegroundImage);
        this.animationForegroundImage.setImageResource(frames[ImageLayer.foregroundLayer - 1].drawableRes);
        
        // Sets the starting alpha and X values so the view already matches the first animation
        // frame before show() is called.
        resetViews();
    }
    
    /** 
     * {@inheritDoc}
     */
    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus)
    {
        super.onWindowFocusChanged(hasWindowFocus);
        
        if (getContext() != null)
        {
            // PowerManager.isInteractive() is false when the screen is off, so losing focus to
            // another window while the screen is on does not pause here.
            final PowerManager powerManager = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
            
            if (!hasWindowFocus && !powerManager.isInteractive())
            {
                // The flag is set even when no set exists yet; it is cleared only by the next
                // focus gain.
                pausedByWindow = true;
                if (mainAnimationSet != null && !mainAnimationSet.isPaused())
                {
                    mainAnimationSet.pause();
                }
            }
        }
        
        // Focus gain resumes only after a screen-off pause recorded above; a set paused by
        // onWindowVisibilityChanged with the flag clear stays paused until visibility returns.
        if (hasWindowFocus && pausedByWindow)
        {
            pausedByWindow = false;
            if (mainAnimationSet != null && mainAnimationSet.isPaused())
            {
                mainAnimationSet.resume();
            }
        }
    }
    
    /** 
     * {@inheritDoc}
     */
    @Override
    protected void onWindowVisibilityChanged(int visibility)
    {
        super.onWindowVisibilityChanged(visibility);
        
        // Any visibility other than VISIBLE pauses the current set and VISIBLE resumes it; the
        // isPaused checks keep a pause or resume from being applied twice.
        if (mainAnimationSet != null)
        {
            if (visibility == View.VISIBLE)
            {
                if (mainAnimationSet.isPaused())
                {
                    mainAnimationSet.resume();
                }
                
            }
            else
            {
                if (!mainAnimationSet.isPaused())
                {
                    mainAnimationSet.pause();
                }
            }
        }
    }
    
    /** 
     * {@inheritDoc}
     */
    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        
        // hide() clears running and cancels the set first, so the end callback fired by the cancel
        // does not rebuild the animation after detach.
        this.hide();
        try
        {
            // Releasing the drawables drops the image views' references to their bitmaps once the
            // view leaves the window; show() does not set the images again.
            leftDotImage.setImageDrawable(null);
            rightDotImage.setImageDrawable(null);
            animationForegroundImage.setImageDrawable(null);
            backLightImage.setImageDrawable(null);
            musclePauseImage.setImageDrawable(null);
            muscleImage.setImageDrawable(null);
            muscleInsideLightImage.setImageDrawable(null);
        }
        catch (NullPointerException e)
        {
            // A NullPointerException while clearing is logged instead of being thrown from the
            // detach callback, and views after the failing one keep their drawables.
            Logger.logError("NullPointerException");
        }
    }
    
    /** 
     * Shows the animated images of the body part and starts the animation, which repeats until
     * {@link #hide()} is called.
     */
    @Override
    public final void show()
    {
        // Repeated calls while running return here, so only one rebuild loop exists per show and
        // hide pair.
        if (this.running)
            return;
        
        this.running = true;
        
        // Restores visibility for the views hide() set to GONE; the muscle image is never set to
        // GONE and is hidden through its alpha instead.
        leftDotImage.setVisibility(View.VISIBLE);
        rightDotImage.setVisibility(View.VISIBLE);
        muscleInsideLightImage.setVisibility(View.VISIBLE);
        backLightImage.setVisibility(View.VISIBLE);
        
        buildAnimations();
    }
    
    /** 
     * Build and run animations
     */
    private void buildAnimations()
    {
        // Checked again because onAnimationEnd also calls this method; after hide() the flag is
        // false and the loop stops here.
        if (!this.running)
            return;
        // Restores the start values the previous cycle left at their end values, such as dot alpha
        // 0 and the shifted dot positions.
        resetViews();
        
        final List<Animator> subAnims = new ArrayList<Animator>();
        
        List<Animator> sequence = new ArrayList<Animator>();
        // The back light pulses from 0.2 to 1 and back twice in four 1750 ms steps, 7000 ms in
        // total, which is the longest sub-animation and so sets the cycle length.
        ObjectAnimator fadeIn = ObjectAnimator.ofFloat(backLightImage, "alpha", 0.2f, 1);
        fadeIn.setDuration(1750);
        sequence.add(fadeIn);
        ObjectAnimator fadeOut = ObjectAnimator.ofFloat(backLightImage, "alpha", 1, 0.2f);
        fadeOut.setDuration(1750);
        sequence.add(fadeOut);
        fadeIn = ObjectAnimator.ofFloat(backLightImage, "alpha", 0.2f, 1);
        fadeIn.setDuration(1750);
        sequence.add(fadeIn);
        fadeOut = ObjectAnimator.ofFloat(backLightImage, "alpha", 1, 0.2f);
        fadeOut.setDuration(1750);
        sequence.add(fadeOut);
        
        /* backLightImage gets its own AnimatorSet */
        backLightSet = new AnimatorSet();
        backLightSet.playSequentially(sequence);
        subAnims.add(backLightSet);
        
        sequence = new ArrayList<Animator>();
        /* First for the muscles to come in */
        fadeIn = ObjectAnimator.ofFloat(muscleImage, "alpha", 0, 1);
        // The muscle waits 2000 ms, fades in until 4000 ms, then fades out until 7000 ms,
        // finishing together with the back light.
        fadeIn.setStartDelay(2000);
        fadeIn.setDuration(2000);
        sequence.add(fadeIn);
        
        /* Fade muscles out */
        fadeOut = ObjectAnimator.ofFloat(muscleImage, "alpha", 1, 0);
        fadeOut.setDuration(3000);
        sequence.add(fadeOut);
        muscleFadeSet = new AnimatorSet();
        muscleFadeSet.playSequentially(sequence);
        subAnims.add(muscleFadeSet);
        
        /* Fade in/out the inside light for the muscles */
        sequence = new ArrayList<Animator>();
        fadeIn = ObjectAnimator.ofFloat(muscleInsideLightImage, "alpha", 0, 1);
        // The inside light waits 3000 ms, peaks at 4000 ms just as the muscle reaches full alpha,
        // and is dark again at 5000 ms.
        fadeIn.setStartDelay(3000);
        fadeIn.setDuration(1000);
        sequence.add(fadeIn);
        fadeOut = ObjectAnimator.ofFloat(muscleInsideLightImage, "alpha", 1, 0);
        fadeOut.setDuration(1000);
        sequence.add(fadeOut);
        insideLightFadeSet = new AnimatorSet();
        insideLightFadeSet.playSequentially(sequence);
        subAnims.add(insideLightFadeSet);
        
        /* Move the dots in towards the muscle, then fade them out */
        List<Animator> sequence2 = new ArrayList<Animator>(); // Animators played together
        // The set duration below overrides both children, so each dot slides for 4000 ms; the left
        // dot moves right by dotTravel and the right dot left by it, for example starts of 100 and
        // 300 with travel 40 end at 140 and 260.
        int SPEED = 4000;
        final ObjectAnimator slideToMuscle = ObjectAnimator.ofFloat(leftDotImage, "translationX", leftDotStartX,
                                                                    leftDotStartX + dotTravel);
        final ObjectAnimator slideToMuscleRight =
            ObjectAnimator.ofFloat(rightDotImage, "translationX", rightDotStartX, rightDotStartX - dotTravel);
        
        sequence2.add(slideToMuscle);
        sequence2.add(slideToMuscleRight);
        
        dotMoveSet = new AnimatorSet();
        dotMoveSet.setDuration(SPEED);
        dotMoveSet.playTogether(sequence2);
        
        sequence2 = new ArrayList<Animator>();
        // The dots then fade from alpha 1 to 0 together over 1000 ms, finishing at 5000 ms into
        // the cycle.
        SPEED = 1000;
        final ObjectAnimator fadeDotLeft = ObjectAnimator.ofFloat(leftDotImage, "alpha", 1, 0);
        fadeDotLeft.setDuration(SPEED);
        sequence2.add(fadeDotLeft);
        
        final ObjectAnimator fadeDotRight = ObjectAnimator.ofFloat(rightDotImage, "alpha", 1, 0);
        fadeDotRight.setDuration(SPEED);
        sequence2.add(fadeDotRight);
        
        dotFadeSet = new AnimatorSet();
        dotFadeSet.setDuration(SPEED);
        dotFadeSet.playTogether(sequence2);
        
        // Playing the move set and fade set sequentially makes the fade begin exactly when the
        // slide ends.
        sequence2 = new ArrayList<Animator>();
        sequence2.add(dotMoveSet);
        sequence2.add(dotFadeSet);
        dotSequenceSet = new AnimatorSet();
        dotSequenceSet.playSequentially(sequence2);
        
        subAnims.add(dotSequenceSet);
        
        this.mainAnimationSet = new AnimatorSet();
        // All four sub-sets start together, so the main set ends when the 7000 ms back light and
        // muscle sequences finish.
        this.mainAnimationSet.playTogether(subAnims);
        this.mainAnimationSet.addListener(new Animator.AnimatorListener()
        {
            public void onAnimationStart(Animator animation)
            {
                
            }
            
            public void onAnimationRepeat(Animator animation)
            {
                
            }
            
            // Each end builds fresh animators and starts the next cycle unless
            // AppUtils.isAnimationDisabled() returns true; cancel() from hide() also reaches this
            // callback, where the running check in buildAnimations() stops the loop.
            public void onAnimationEnd(Animator animation)
            {
                if (!AppUtils.isAnimationDisabled())
                {
                    buildAnimations();
                }
            }
            
            public void onAnimationCancel(Animator animation)
            {
                
            }
        });
        
        this.mainAnimationSet.start();
    }
    
    /** 
     * Reset pre-animation values of the images
     */
    private void resetViews()
    {
        // These match the values each animator starts from: back light 0.2, muscle and inside
        // light 0, and both dots fully opaque at their start X.
        backLightImage.setAlpha(0.20f);
        
        muscleImage.setAlpha(0.0f);
        
        // setX stores the given X minus the view's layout left as translationX, while the slide
        // animators write translationX starting from leftDotStartX.
        leftDotImage.setX(leftDotStartX);
        leftDotImage.setAlpha(1.0f);
        
        rightDotImage.setX(rightDotStartX);
        rightDotImage.setAlpha(1.0f);
        
        muscleInsideLightImage.setAlpha(0.0f);
    }
    
    /** 
     * Stop the running animation and hide the animated images.
     */
    @Override
    public void hide()
    {
        // Cleared before cancel() so the end callback that cancel triggers does not start another
        // cycle.
        this.running = false;
        // A set that exists but has not started is neither cancelled nor cleared here.
        if ((this.mainAnimationSet != null) && (this.mainAnimationSet.isStarted()))
        {
            this.mainAnimationSet.cancel();
            this.mainAnimationSet = null;
        }
        
        leftDotImage.setVisibility(View.GONE);
        rightDotImage.setVisibility(View.GONE);
        
        // The muscle image is not set to GONE, so zero alpha is what keeps it invisible after
        // hiding.
        muscleImage.setAlpha(0.0f);
        muscleInsideLightImage.setVisibility(View.GONE);
        backLightImage.setVisibility(View.GONE);
    }
}
