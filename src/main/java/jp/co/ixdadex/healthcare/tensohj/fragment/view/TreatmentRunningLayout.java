/*
 * Shows one treatment channel's running screen as a FrameLayout and forwards its clicks to a
 * RunningListener, tagging each callback with the stored channel number. Construction inflates the
 * layout. In portrait with a known body part, it also adds an animated body view. It then runs
 * setChannelStatus, which recolours this view and the embedded TreatmentRunningControlLayout for
 * the current device mode. Later calls to setChannelStatus read courseMode and
 * controlLayout.paused, so set the course before the status if the colours should follow it. The
 * channelStatus and isDeviceActive values written there then decide what setPaused and
 * setControlEnabled are allowed to change.
 */
package jp.co.ixdadex.healthcare.tensohj.fragment.view;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import jp.co.ixdadex.healthcare.tensohj.R;
import jp.co.ixdadex.healthcare.tensohj.dialog.AppUtils;
import jp.co.ixdadex.healthcare.tensohj.dialog.Logger;
import jp.co.ixdadex.healthcare.tensohj.settings.AppPreferences;

/**
 * 治療実行中レイアウトクラス
 */
public class TreatmentRunningLayout extends FrameLayout implements View.OnClickListener {

    /**
     * Optional in the layout: every use is null-checked, so a layout without favoriteButton simply
     * has no favourite feature.
     */
    private ImageButton favoriteButton;

    /**
     * Receives every click from this view and, through controlListener, from controlLayout; it is
     * cleared when the view is detached.
     */
    private RunningListener listener = null;
    /**
     * Cached favourite flag: it is sent with onFavoriteClick and blocks the favourite guidance
     * when true, even if favoriteButton is absent.
     */
    private boolean isFavorite;
    /**
     * Required in the layout: it is dereferenced without a null check in setupViews,
     * setChannelStatus, setPaused and setCourseMode.
     */
    private ViewGroup modeSelectView;
    /**
     * Optional like favoriteButton; its icon colour follows the device mode and its enabled state
     * is set by setChangeButtonEnabled.
     */
    private ImageButton changeButton;

    /**
     * Defaults to 0 until setChannelNo is called; it is only logged and passed to listener
     * callbacks, never shown.
     */
    private int channelNo;

    /**
     * 治療タイプ
     */
    private AppUtils.CourseMode courseMode = AppUtils.CourseMode.Unknown;
    /**
     * デバイス状態
     */
    private AppUtils.DeviceMode channelStatus = AppUtils.DeviceMode.Unknown;

    /**
     * Read only inside setupViews, so only the constructor taking a BodyPart can produce an
     * animation; a later setBodyPartType does not rebuild it.
     */
    private AppUtils.BodyPart bodyPartType = AppUtils.BodyPart.Unknown;

    /**
     * 治療コントロールレイアウト
     */
    public TreatmentRunningControlLayout controlLayout;

    /**
     * True after setChannelStatus runs with Tens or Mens and false for any other mode;
     * setControlEnabled leaves controlLayout untouched while it is false.
     */
    private boolean isDeviceActive;

    /**
     * Stays null in landscape or when the body part is Unknown, and startAnimation and
     * stopAnimation then do nothing.
     */
    private AnimatedFrameLayout animationView;

    /**
     * ラウンド表示用レイアウト
     */
    private RelativeLayout roundIndicator;

    //治療終了種別
    public enum FinishStatus {
        /**
         * Stored by setTreatmentFinishStatus and returned by its getter; nothing in this class
         * branches on the value.
         */
        None,
        Quit,
        Animation;
    }

    // 治療完了状態 デフォルトはNone
    private FinishStatus treatmentFinishStatus = FinishStatus.None;

    /**
     * コンストラクタ
     *
     * @param context コンテキスト
     * @brief 要素生成
     * @pre なし
     * @post なし
     */
    public TreatmentRunningLayout(Context context) {
        super(context);

        setupViews(context);
    }

    /**
     * コンストラクタ
     *
     * @param context コンテキスト
     * @param attrs   アトリビュート
     * @brief 要素生成
     * @pre なし
     * @post なし
     */
    public TreatmentRunningLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        setupViews(context);
    }

    /**
     * コンストラクタ
     *
     * @param context  コンテキスト
     * @param attrs    アトリビュート
     * @param defStyle デフォルトスタイル
     * @brief 要素生成
     * @pre なし
     * @post なし
     */
    public TreatmentRunningLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        setupViews(context);
    }

    /**
     * コンストラクタ
     *
     * @param context     コンテキスト
     * @param bodyPart    部位タイプ
     * @param modeChannel チャンネル情報
     * @brief 要素生成
     * @pre なし
     * @post なし
     */
    public TreatmentRunningLayout(Context context, AppUtils.BodyPart bodyPart, AppUtils.DeviceMode modeChannel) {
        super(context);

        // Both fields are assigned after super() but before setupViews, so the animation choice
        // and the first setChannelStatus pass see these values instead of Unknown.
        this.bodyPartType = bodyPart;
        this.channelStatus = modeChannel;
        setupViews(context);
    }

    /**
     * ビュー初期化
     * @param context コンテキスト
     * @brief layout内要素の初期化
     * @pre なし
     * @post なし
     */
    private void setupViews(Context context) {
        // Inflating with this as the root attaches the layout's children directly, so the
        // findViewById calls below search this view's own tree.
        LayoutInflater.from(context).inflate(R.layout.treatment_running_layout, this);
        favoriteButton = (ImageButton)findViewById(R.id.favoriteButton);
        if ( null != favoriteButton ) {
            favoriteButton.setOnClickListener(this);
        }
        modeSelectView = (ViewGroup)findViewById(R.id.modeSelect);
        modeSelectView.setOnClickListener(this);
        controlLayout = (TreatmentRunningControlLayout)findViewById(R.id.control);
        changeButton = (ImageButton)findViewById(R.id.changeButton);
        if ( null != changeButton ) {
            changeButton.setOnClickListener(this);
        }
        roundIndicator = (RelativeLayout)findViewById(R.id.roundIndicator);

        // アニメーション表示可否
        // An Unknown body part has no images to animate, so no animation view is made for it.
        if(context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT
                && bodyPartType != AppUtils.BodyPart.Unknown) {
            //縦
            FrameLayout animationContainer = (FrameLayout) findViewById(R.id.animationLayout);
            //本体部位アニメーションのフレームを作成
            if(channelStatus == AppUtils.DeviceMode.Tens) {
                // Only Tens uses BodyPartAnimationView; every other mode, including Mens, Standby
                // and Unknown, gets MensAnimationView.
                animationView = new BodyPartAnimationView(getContext(), bodyPartType);
            } else {
                animationView = new MensAnimationView(getContext(), bodyPartType);
            }
            //ViewGroupのコンテナにAnimatedFrameLayoutを追加
            animationContainer.addView(animationView);
        }

        // Hides any favourite guidance left visible by the inflated layout before setChannelStatus
        // decides whether Mens mode should show it again.
        hideFavoriteGuidance();
        // Applies the initial colours and visibility. With the shorter constructors channelStatus
        // is still Unknown, so the view starts in the inactive, Mens-coloured look with disabled
        // controls.
        setChannelStatus(channelStatus);

    }

    @Override
    protected void onDetachedFromWindow() {
        // After detaching, clicks reach no one until setOnClickListener is called again;
        // reattaching does not restore the old listener.
        super.onDetachedFromWindow();
        //リスナーの解放
        listener = null;
    }

    /**
     * 部位タイプ設定
     * @param bodyPartType 部位タイプ
     * @brief 部位タイプを設定する
     * @pre なし
     * @post なし
     */
    public void setBodyPartType(AppUtils.BodyPart bodyPartType) {
        // Stores the value only; the animation view built in setupViews keeps the body part it was
        // created with.
        this.bodyPartType = bodyPartType;
    }

    /**
     * チャンネル番号設定
     * @param channel チャンネル番号
     * @brief チャンネル番号を設定する
     * @pre なし
     * @post なし
     */
    public void setChannelNo(int channel){
        channelNo = channel;
    }

    /**
     * チャンネル番号取得
     * @return チャンネル番号
     * @brief チャンネル番号を取得する
     * @pre なし
     * @post なし
     */
    public int getChannelNo (){
        return channelNo;
    }

    /**
     * コースモード設定
     * @param course コースモード
     * @brief コースモードを設定する
     * @pre なし
     * @post なし
     */
    public void setCourseMode(AppUtils.CourseMode course) {
        this.courseMode = course;
        // Only the label changes here; colours that depend on the course in inactive modes update
        // on the next setChannelStatus call.
        TextView modeText = (TextView)modeSelectView.findViewById(R.id.mode);
        modeText.setText(AppUtils.getCourseModeStringId(course));
    }

    /**
     * コースモード取得
     * @return コースモード
     * @brief コースモードを取得する
     * @pre なし
     * @post なし
     */
    public AppUtils.CourseMode getCourseMode() {
        return courseMode;
    }

    /**
     * アニメーション表示開始
     *
     * @brief アニメーション表示開始
     * @pre なし
     * @post なし
     */
    public final void startAnimation() {
        if(null != animationView) {
            animationView.show();
        }
    }

    /**
     * アニメーション表示停止
     *
     * @brief アニメーション表示停止
     * @pre なし
     * @post なし
     */
    public final void stopAnimation() {
        if(null != animationView) {
            animationView.hide();
        }
    }


    /**
     * チャンネルステータス設定
     * @param channelStatus デバイス状態
     * @brief チャンネルステータスを設定する
     * @pre なし
     * @post なし
     */
    public void setChannelStatus(AppUtils.DeviceMode channelStatus) {
        // Logs the channel number together with the incoming status; Logger.logEnd at the end
        // closes this entry.
        Logger.logStart("channelNo:" + channelNo + " status:" + channelStatus);
        this.channelStatus = channelStatus;
        if (channelStatus == AppUtils.DeviceMode.Tens) {
            modeSelectView.setVisibility(View.VISIBLE);
            // In Tens mode the mode selector is visible and enabled; in Mens mode it is visible
            // but disabled and its dropdown button is hidden.
            modeSelectView.setEnabled(true);

            //治療向け機器の場合のみスイッチ表示
            if ( null != favoriteButton ) {
                favoriteButton.setVisibility(View.VISIBLE);
            }

            //TENS
            this.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.treatmentTensBackground));
            findViewById(R.id.tabHeader).setBackgroundColor(ContextCompat.getColor(getContext(), R.color.headerBackgroundTens));

            TextView modeText = (TextView) modeSelectView.findViewById(R.id.mode);
            modeText.setTextColor(ContextCompat.getColor(getContext(), R.color.textWhite));
            modeSelectView.findViewById(R.id.mode_button).setVisibility(VISIBLE);
                ((ImageButton)modeSelectView.findViewById(R.id.mode_button)).setImageResource(R.drawable.icon_tri_down_white_3);
            if(changeButton != null) {
                changeButton.setImageResource(R.drawable.icon_change_white);
            }

            isDeviceActive = true;
            // Re-applies the current pause state so the selector's clickability and alpha match it
            // under the new mode.
            setPaused(controlLayout.paused);
        } else if (channelStatus == AppUtils.DeviceMode.Mens) {
            modeSelectView.setVisibility(View.VISIBLE);
            modeSelectView.setEnabled(false);

            //治療向け機器の場合のみスイッチ表示
            if ( null != favoriteButton ) {
                favoriteButton.setVisibility(View.VISIBLE);
            }

            //MENS
            this.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.treatmentMensBackground));
            findViewById(R.id.tabHeader).setBackgroundColor(ContextCompat.getColor(getContext(), R.color.headerBackgroundMens));

            TextView modeText = (TextView) modeSelectView.findViewById(R.id.mode);
            modeText.setTextColor(ContextCompat.getColor(getContext(), R.color.textBlack));
            modeSelectView.findViewById(R.id.mode_button).setVisibility(GONE);

            if(changeButton != null) {
                changeButton.setImageResource(R.drawable.icon_change_black);
            }

            isDeviceActive = true;

            // The guidance is only attempted once a course is known; showFavoriteGuidance applies
            // its own further conditions.
            if(courseMode != AppUtils.CourseMode.Unknown) {
                showFavoriteGuidance();
            }
            setPaused(controlLayout.paused);

        } else {
            modeSelectView.setVisibility(View.GONE);
            //治療向け機器以外にはスイッチ非表示
            if ( null != favoriteButton ) {
                favoriteButton.setVisibility(View.GONE);
            }

            // With no active device, the background follows the course: for example Microcurrent
            // or Unknown gives the Mens colour, while any other course gives the Tens colour.
            if (courseMode == AppUtils.CourseMode.Microcurrent || courseMode == AppUtils.CourseMode.Unknown) {
                this.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.treatmentMensBackground));
            } else {
                this.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.treatmentTensBackground));
            }

            // Only Standby disables the controls at this point; the inactive branch further down
            // disables them again for every non-Tens, non-Mens mode.
            if (channelStatus == AppUtils.DeviceMode.Standby) {
                controlLayout.setControlsEnabled(false);
            }

            isDeviceActive = false;
        }

        // The second half mirrors the same three-way split onto controlLayout, writing its public
        // fields directly after copying deviceType into it.
        TreatmentRunningControlLayout controls = controlLayout;
        AppUtils.CourseMode course = courseMode;
        controls.deviceType = channelStatus;
        if (controls.deviceType == AppUtils.DeviceMode.Tens) {
            controls.findViewById(R.id.tens_control).setVisibility(VISIBLE);
            controls.findViewById(R.id.mens_control).setVisibility(GONE);

            controls.findViewById(R.id.control_under).setBackgroundColor(ContextCompat.getColor(controls.getContext(), R.color.treatmentControlTensBackground));
            controls.quitButton.setImageResource(R.drawable.btn_quit_white);
            controls.intensityLine.setVisibility(VISIBLE);
            controls.remainTimeText.setTextColor(ContextCompat.getColor(controls.getContext(), R.color.textWhite));
            Drawable progressDrawable = controls.getContext().getDrawable(R.drawable.progress_tens_pink);
            controls.progressBar.setProgressDrawable(progressDrawable);
            controls.setControlsEnabled(true);
            // Enables first, then re-applies the unchanged pause flag so the control layout
            // redraws its pause state for the new mode.
            controls.setPaused(controls.paused);

        } else if (controls.deviceType == AppUtils.DeviceMode.Mens) {
            controls.findViewById(R.id.tens_control).setVisibility(GONE);
            controls.findViewById(R.id.mens_control).setVisibility(VISIBLE);

            controls.findViewById(R.id.control_under).setBackgroundColor(ContextCompat.getColor(controls.getContext(), R.color.treatmentControlMensBackground));
            controls.quitButton.setImageResource(R.drawable.btn_quit_black);
            controls.intensityLine.setVisibility(GONE);
            controls.remainTimeText.setTextColor(ContextCompat.getColor(controls.getContext(), R.color.textBlack));
            Drawable progressDrawable = controls.getContext().getDrawable(R.drawable.progress_mens_green);
            controls.progressBar.setProgressDrawable(progressDrawable);
            controls.setControlsEnabled(true);
            controls.setPaused(controls.paused);
        } else {
            // For example, Standby with a non-Microcurrent, known course hides mens_control
            // entirely. It makes tens_control INVISIBLE so that it keeps its space, and uses the
            // pink progress bar with white icons.
            if (course == AppUtils.CourseMode.Microcurrent || course == AppUtils.CourseMode.Unknown) {
                controls.findViewById(R.id.tens_control).setVisibility(GONE);
                controls.findViewById(R.id.mens_control).setVisibility(INVISIBLE);

                controls.findViewById(R.id.control_under).setBackgroundColor(ContextCompat.getColor(controls.getContext(), R.color.treatmentControlMensBackground));
                controls.quitButton.setImageResource(R.drawable.btn_quit_black);
                controls.pauseAndRestartButton.setImageResource(R.drawable.icon_pause_black);
                controls.remainTimeText.setTextColor(ContextCompat.getColor(controls.getContext(), R.color.textBlack));
                Drawable progressDrawable = controls.getContext().getDrawable(R.drawable.progress_mens_green);
                controls.progressBar.setProgressDrawable(progressDrawable);
            } else {
                controls.findViewById(R.id.tens_control).setVisibility(INVISIBLE);
                controls.findViewById(R.id.mens_control).setVisibility(GONE);

                controls.findViewById(R.id.control_under).setBackgroundColor(ContextCompat.getColor(controls.getContext(), R.color.treatmentControlTensBackground));
                controls.quitButton.setImageResource(R.drawable.btn_quit_white);
                controls.pauseAndRestartButton.setImageResource(R.drawable.icon_pause_white);
                controls.remainTimeText.setTextColor(ContextCompat.getColor(controls.getContext(), R.color.textWhite));
                Drawable progressDrawable = controls.getContext().getDrawable(R.drawable.progress_tens_pink);
                controls.progressBar.setProgressDrawable(progressDrawable);
            }

            controls.intensityLine.setVisibility(GONE);
            // With no active device, the remaining time is replaced by the placeholder string and
            // the intensity line is hidden, whichever course colours were chosen.
            controls.remainTimeText.setText(controls.getContext().getString(R.string.remain_time_none));
            controls.setControlsEnabled(false);
        }
        Logger.logEnd();
    }

    /**
     * 治療時間設定
     * @param time 治療時間(分)
     * @brief 治療時間を設定する
     * @pre なし
     * @post なし
     */
    public void setTreatmentTime(int time) {
        // Delegates to controlLayout; this layout keeps no copy of the time.
        controlLayout.setTreatmentTime(time);
    }

    /**
     * 残り時間設定
     * @param time 残り時間(秒)
     * @brief 残り時間を設定する
     * @pre なし
     * @post なし
     */
    public void setRemainTime(int time) {
        controlLayout.setRemainTime(time);
    }

    /**
     * 治療レベル設定
     * @param level 治療レベル
     * @brief 治療レベルを設定する
     * @pre なし
     * @post なし
     */
    public void setIntensity(int level) {
        controlLayout.setIntensity(level);
    }

    /**
     * 治療レベル取得
     * @return 治療レベル
     * @brief 治療レベルを取得する
     * @pre なし
     * @post なし
     */
    public int getIntensity() {
        // Returns whatever level controlLayout currently holds, including changes made through its
        // own buttons.
        return controlLayout.getIntensity();
    }

    /**
     * 一時停止設定
     * @param paused 一時停止
     * @brief 一時停止状態を設定する
     * @pre なし
     * @post なし
     */
    public void setPaused(boolean paused) {
        controlLayout.setPaused(paused);
        // Only Tens dims and blocks the mode selector while paused; in other modes only
        // controlLayout reacts.
        if (channelStatus == AppUtils.DeviceMode.Tens) {
            if (paused) {
                modeSelectView.setClickable(false);
                modeSelectView.setAlpha(0.5f);
            } else {
                modeSelectView.setClickable(true);
                modeSelectView.setAlpha(1.0f);
            }
        }
    }


    /**
     * 治療種別設定
     * @param visibility 表示
     * @brief 治療種別の表示処理
     * @pre なし
     * @post なし
     */
    public void setModeSelectVisibility(boolean visibility) {
        // INVISIBLE rather than GONE keeps the selector's space in the layout, so hiding it does
        // not shift the views around it.
        modeSelectView.setVisibility(visibility?VISIBLE:INVISIBLE);
    }

    /**
     * コントロール有効設定
     * @param enabled コントロール有効
     * @brief コントロールの有効状態を設定する
     * @pre なし
     * @post なし
     */
    public final void setControlEnabled(boolean enabled) {
        // Inactive modes keep the controls disabled that setChannelStatus applied, whatever value
        // is passed here.
        if (isDeviceActive) {
            controlLayout.setControlsEnabled(enabled);
        }

        if (channelStatus == AppUtils.DeviceMode.Tens) {
            // The mode selector follows the flag only in Tens mode, since Mens mode keeps it
            // disabled and other modes hide it.
            modeSelectView.setEnabled(enabled);
        }
    }


    /**
     * お気に入りボタン設定
     *
     * @param isFavorite お気に入り
     * @brief お気に入りボタンの状態を設定する
     * @pre なし
     * @post なし
     */
    public void setIsFavorite(boolean isFavorite) {
        this.isFavorite = isFavorite;
        // The flag is stored first, so onClick and showFavoriteGuidance still see it when no
        // favourite button exists.
        if ( null != favoriteButton ) {
            if ( this.isFavorite ) {
                favoriteButton.setImageResource(R.drawable.icon_favorite_red);
            } else {
                favoriteButton.setImageResource(R.drawable.icon_favorite_red_off);
            }
        }
    }

    /**
     * お気に入り登録誘導を非表示する
     *
     * @brief 非表示処理
     * @pre なし
     * @post なし
     */
    public final void hideFavoriteGuidance() {
        View guidanceLayout = findViewById(R.id.guidanceFavoriteCallLayout);
        // The guidance layout may be missing from the inflated layout, so hiding it is skipped
        // rather than failing.
        if ( null != guidanceLayout ) {
            guidanceLayout.setVisibility(GONE);
        }
    }

    /**
     * クリックリスナーを設定します。
     *
     * @param listener リスナー。設定解除する場合は null
     * @brief クリックリスナーを設定します。
     * @pre なし
     * @post なし
     */
    public void setOnClickListener(RunningListener listener) {
        this.listener = listener;
        if (this.listener != null) {
            // Routes control clicks through controlListener, which adds channelNo before calling
            // the RunningListener.
            controlLayout.setOnClickListener(controlListener);
        } else {
            // The cast picks the control-listener overload of setOnClickListener rather than the
            // View.OnClickListener one, which a bare null would make ambiguous.
            controlLayout.setOnClickListener((TreatmentRunningControlLayout.TreatmentRunningControlListener)null);
        }
    }

    /**
     * ラウンドインジケーターの表示設定
     * @param visibility 表示
     * @brief ラウンドインジケーター表示処理
     * @pre なし
     * @post なし
     */
    public void setRoundIndicatorVisibility(boolean visibility) {
        if (visibility) {
            roundIndicator.setVisibility(VISIBLE);
        } else {
            roundIndicator.setVisibility(GONE);
        }
    }

    /**
     * 治療機器判定
     *
     * @return 判定結果
     * @brief 治療機器か否かを返す
     * @pre なし
     * @post なし
     */
    public final boolean isTreatmentDevice() {
        // メンズ・テンスかどうかだけで判断する
        return channelStatus == AppUtils.DeviceMode.Mens || channelStatus == AppUtils.DeviceMode.Tens;
    }

    /**
     * お気に入り登録誘導の表示
     * @brief 条件判定の後、表示処理を行う
     * @pre なし
     * @post なし
     */
    public final void showFavoriteGuidance() {
        // お気に入り登録誘導の表示条件
        // ① アプリ設定でポップアップ表示フラグをONにしている
        if (!AppPreferences.isPopupGuidanceEnabled(getContext())) {
            // Each condition returns early, so the guidance appears only when all five hold.
            return;
        }

        // ② 治療待機中のとき
        // ③ 未接続のとき
        // ④ 縦画面のとき
        if (!(AppUtils.getPending() && !AppUtils.getConnected() && getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)) {
            // Reads the shared pending and connected flags from AppUtils along with the current
            // orientation; for example, a connected device or landscape skips the guidance.
            return;
        }

        // ⑤ 現在の治療をお気に入り登録していない
        if (!isFavorite) {
            // Unlike hideFavoriteGuidance, this assumes the guidance layout is present in the
            // inflated layout.
            findViewById(R.id.guidanceFavoriteCallLayout).setVisibility(VISIBLE);
            // 通知表示状態にする
            AppUtils.setConnected(true);
        }
    }

    @Override
    public void onClick(View v) {
        // Views are matched by identity against the stored references, so a click from any other
        // view is ignored.
        if (v == favoriteButton) {
            if (listener != null) {
                listener.onFavoriteClick(channelNo, isFavorite);
            }
        } else if (v == modeSelectView) {
            if (listener != null) {
                listener.onModeClick(channelNo);
            }
        } else if (v == changeButton) {
            if (listener != null) {
                listener.onChangeClick(channelNo);
            }
        }
    }

    public interface RunningListener {
        void onModeClick(int channelNo);
        void onFavoriteClick(int channelNo, boolean isFavorite);
        void onChangeClick(int channelNo);
        void onControlToggled(int channelNo, boolean paused);
        void onStopClick(int channelNo);
        void onPauseClick(int channelNo);
        void onResumeClick(int channelNo);
    }

    /**
     * The control callbacks map to listener methods under different names: quit to onStopClick,
     * plus to onResumeClick, minus to onPauseClick, pause/restart to onControlToggled with the
     * requested pause state.
     */
    private TreatmentRunningControlLayout.TreatmentRunningControlListener controlListener = new TreatmentRunningControlLayout.TreatmentRunningControlListener() {
        @Override
        public void onQuitClick() {
            if (listener != null) {
                listener.onStopClick(channelNo);
            }
        }

        @Override
        public void onMinusClick() {
            if (listener != null) {
                listener.onPauseClick(channelNo);
            }
        }

        @Override
        public void onPlusClick() {
            if (listener != null) {
                listener.onResumeClick(channelNo);
            }
        }

        @Override
        public void onPauseClick(boolean restart) {
            if (listener != null) {
                listener.onControlToggled(channelNo, restart);
            }
        }
    };

    /**
     *
     * @param b 変更可能有効
     */
    public void setChangeButtonEnabled(boolean b) {
        // The change button is optional in the layout, so the call does nothing when it is absent.
        if(null != changeButton) {
            changeButton.setEnabled(b);
        }
    }

    // タッチ操作を遮断するためのビュー
    private View touchBlocker;
    public final void addTouchBlocker() {
        // addView without layout parameters gives a FrameLayout child MATCH_PARENT in both
        // directions. Added last, this clickable view lies on top and consumes touches meant for
        // the views beneath.
        touchBlocker = new View(getContext());
        touchBlocker.setClickable(true);
        addView(touchBlocker);
    }
    public final void removeTouchBlocker() {
        // Only the most recent blocker is referenced, so each addTouchBlocker should be paired
        // with one removeTouchBlocker.
        if(touchBlocker != null) {
            removeView(touchBlocker);
            touchBlocker = null;
        }
    }

    //治療完了状態 set
    public void setTreatmentFinishStatus(FinishStatus status) {
        // The value persists until set again; this class never resets it to None.
        treatmentFinishStatus = status;
    }

    //治療完了状態 get
    public FinishStatus getTreatmentFinishStatus() {
        return treatmentFinishStatus;
    }

}
