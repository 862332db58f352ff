/*
 * Single frame view that walks the user through choosing a treatment for one channel, one step per
 * ViewType: body part, course, then mode or favorite, then time, then a start screen. Every screen
 * change goes through showView. It hides all sections and the wait popup, shows the ones for the
 * requested type, then reports the new type to the listener. Click handlers store the choices in
 * fields (selectedPartIndex, course, modeIndex, time), and getters read them back. Outside code
 * sets the channel, the other channel's part, pad state and enable flags, and receives each choice
 * through TreatmentSelectionListener.
 */
package jp.co.ixdadex.healthcare.tensohj.fragment.view;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.os.PowerManager;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import jp.co.ixdadex.healthcare.tensohj.R;
import jp.co.ixdadex.healthcare.tensohj.dialog.AppUtils;
import jp.co.ixdadex.healthcare.tensohj.dialog.Logger;
import jp.co.ixdadex.healthcare.tensohj.analytics.TreatmentRecordStore;
import jp.co.ixdadex.healthcare.tensohj.fragment.CourseListAdapter;
import jp.co.ixdadex.healthcare.tensohj.fragment.FavoriteAdapter;
import jp.co.ixdadex.healthcare.tensohj.fragment.ModeListAdapter;
import jp.co.ixdadex.healthcare.tensohj.settings.AppPreferences;
import jp.co.ixdadex.healthcare.tensohj.settings.RegionSettings;
import jp.co.ixdadex.healthcare.tensohj.settings.records.TreatmentRecord;

/**
 * 治療選択画面を表示するクラス
 */
public final class TreatmentChooseView extends FrameLayout {

    /** 画面種別 */
    public enum ViewType {
        /** 部位選択 */
        ChooseBody,
        /** コース選択 */
        ChooseCourse,
        /** お気に入り選択 */
        ChooseFavorite,
        /** モード選択 */
        ChooseMode,
        /** 時間選択 */
        ChooseTime,
        /** 開始選択 */
        ChooseStart,
        /** 治療 */
        Treatment,
    }

    /** 治療選択View イベントリスナー */
    public interface TreatmentSelectionListener {
        /** 開始ボタン押下を通知 */
        void onStart(int ch);

        /** 前画面への遷移を通知 */
        void onBack();

        /** 治療部位の変更を通知 */
        boolean onBodyPartSelected(int ch, AppUtils.BodyPart bodyParts);

        /** 治療時間の変更を通知 */
        void onTimeChanged(int ch, int iTimes);

        /** お気に入り選択を通知 */
        void onFavoriteSelected(int ch, AdapterView<?> parent, int position);

        /** お気に入りの長押しを通知 */
        boolean onFavoriteLongClicked(int ch, AdapterView<?> parent, int position);

        /** コース変更を通知 */
        void onCourseChanged(int ch, AppUtils.DeviceMode course);

        /** モード変更を通知 */
        void onModeChanged(int ch, AppUtils.CourseMode course);

        /** 画面変更を通知 */
        void onViewTypeChanged(int ch, ViewType viewType);

        /** 「ご使用になる前のお願い」ボタン押下を通知 */
        void onGuidanceClicked();

        /** ポップアップが閉じられた時に呼ばれる */
        void onPopupDismissed();

        /** コース選択の「？」ボタン選択時に呼ばれる */
        void onCourseHelpClicked();

        /** モード選択の「？」ボタン選択時に呼ばれる */
        void onModeHelpClicked();
    }

    /**
     * Package-private so PopupDismissListener can notify it; while null, every event is dropped,
     * and onDetachedFromWindow resets it to null.
     */
    TreatmentSelectionListener listener = null;

    /**
     * Non-null while a guidance popup is shown; isPopupShowing tests it, and both dismissPopup and
     * PopupDismissListener set it back to null.
     */
    public GuidanceHelper popupController;

    public ImageView      bodyImage;
    public TextView       titleText;
    private View          bodyPartsView;
    private ListView      chooseCourseListView;
    private ListView      favoriteListView;
    private ListView      chooseModeListView;
    private CustomNumberPicker timePicker;
    private View          setButton;
    private View          startButton;
    private ImageButton   guidanceButton;
    public  View          settingButton;
    private TreatmentWaitPopup popupView;

    /**
     * Each row holds the viewId, the BodyPart ordinal, and integer resource ids for the zoom pivot
     * X and Y. The row index is also the button's tag, its bodyPartButtons slot, and the value
     * kept in selectedPartIndex and highlightedIndex.
     */
    private static final int[][] BODY_PART_TABLE = {
        // viewId, BodyPart, pivotX, pivotY
        {R.id.shoulderLeft,  AppUtils.BodyPart.ShoulderLeft.ordinal(),
                R.integer.treatment_left_shoulder_zoom_pivot_x, R.integer.treatment_left_shoulder_zoom_pivot_y,},
        {R.id.shoulderRight, AppUtils.BodyPart.ShoulderRight.ordinal(),
                R.integer.treatment_right_shoulder_zoom_pivot_x, R.integer.treatment_right_shoulder_zoom_pivot_y,},
        {R.id.elbowLeft,     AppUtils.BodyPart.ElbowLeft.ordinal(),
                R.integer.treatment_left_elbow_zoom_pivot_x, R.integer.treatment_left_elbow_zoom_pivot_y},
        {R.id.elbowRight,    AppUtils.BodyPart.ElbowRight.ordinal(),
                R.integer.treatment_right_elbow_zoom_pivot_x, R.integer.treatment_right_elbow_zoom_pivot_y},
        {R.id.lowerBack,     AppUtils.BodyPart.LowerBack.ordinal(),
                R.integer.treatment_lower_back_zoom_pivot_x, R.integer.treatment_lower_back_zoom_pivot_y},
        {R.id.kneeLeft,      AppUtils.BodyPart.KneeLeft.ordinal(),
                R.integer.treatment_left_knee_zoom_pivot_x, R.integer.treatment_left_knee_zoom_pivot_y},
        {R.id.kneeRight,     AppUtils.BodyPart.KneeRight.ordinal(),
                R.integer.treatment_right_knee_zoom_pivot_x, R.integer.treatment_right_knee_zoom_pivot_y},
        {R.id.legLeft,       AppUtils.BodyPart.LegLeft.ordinal(),
                R.integer.treatment_left_calf_zoom_pivot_x, R.integer.treatment_left_calf_zoom_pivot_y},
        {R.id.legRight,      AppUtils.BodyPart.LegRight.ordinal(),
                R.integer.treatment_right_calf_zoom_pivot_x, R.integer.treatment_right_calf_zoom_pivot_y},
    };
    /**
     * Indexed by channelNo, so its length of two limits the channels setChannelNo accepts; used to
     * paint this view's own selected part.
     */
    private static final int[] REGION_DRAWABLES = {
            R.drawable.region_01,
            R.drawable.region_02,
    };
    /**
     * Also indexed by channelNo, for the part highlighted for the other channel; channel 0 pairs
     * region_01 for its own part with region_02_selected for the highlight, and channel 1 the
     * reverse.
     */
    private static final int[] REGION_SELECTED_DRAWABLES = {
            R.drawable.region_02_selected,
            R.drawable.region_01_selected,
    };

    public ImageButton[]  bodyPartButtons = new ImageButton[BODY_PART_TABLE.length];
    /**
     * -1 means no part is chosen; getCurrentBodyParts then returns Unknown and updatePopup leaves
     * the popup invisible.
     */
    public int            selectedPartIndex = -1;
    public AppUtils.DeviceMode course = AppUtils.DeviceMode.Standby;
    /**
     * Position in the mode list, which equals the entries_mode_name index because the adapter is
     * filled from that array in order; -1 until a mode is picked or set.
     */
    public int            modeIndex = -1;
    /**
     * Minutes; reset to the region default when the time screen opens, and set to the parsed
     * picker value when OK is pressed.
     */
    public int            time = -1;
    int                   channelNo;
    public ViewType       viewType = ViewType.ChooseBody;
    /**
     * Start-button flag from setEnabledState, separate from the View's own enabled state.
     */
    private boolean       enabled = true;
    /**
     * True forces the disabled start button; it changes only through showView.
     */
    public boolean        invalidChannel = false;
    /**
     * Button index of the part highlighted for the other channel, or -1; clicks on that button are
     * ignored.
     */
    private int           highlightedIndex = -1;
    public float          bodyScale;
    private float         disabledAlpha;
    public float          enabledAlpha;
    public boolean        guidanceShown;
    /**
     * True while titleText should blink; the focus and visibility handlers read it to pause and
     * resume the blink.
     */
    private boolean       startCommentShown;
    public boolean        padConnected;
    /**
     * False forces the black, disabled start button whatever the course.
     */
    public boolean        startable = true;
    /**
     * Once a pad is connected, any type other than MODE_2 shows the blinking pad-pasting comment.
     */
    public int            padType = AppUtils.Mode.MODE_3;

    /**
     * コンストラクタ
     * @param context
     */
    public TreatmentChooseView(final Context context) {
        super(context);
        initViews(context);
    }

    /**
     * View 初期化
     * @param context
     */
    private void initViews(final Context context) {
        // Inflating with this view as root attaches the layout to it, so later findViewById calls
        // on this view reach the same children.
        View view = LayoutInflater.from(context).inflate(R.layout.treatment_choose_layout, this);

        TypedValue tv = new TypedValue();
        // The dimension resources hold plain floats; one TypedValue is reused for each read, with
        // references resolved.
        getResources().getValue(R.dimen.body_scale, tv, true);
        bodyScale = tv.getFloat();
        getResources().getValue(R.dimen.disable_button_alpha, tv, true);
        disabledAlpha = tv.getFloat();
        getResources().getValue(R.dimen.enable_alpha, tv, true);
        enabledAlpha = tv.getFloat();

        settingButton    = view.findViewById(R.id.treatmentSettingButton);
        // BODY画像
        bodyImage        = view.findViewById(R.id.body);
        titleText        = view.findViewById(R.id.title);
        bodyPartsView    = view.findViewById(R.id.bodyParts);

        startButton      = view.findViewById(R.id.startButton);
        guidanceButton   = view.findViewById(R.id.guidanceButton);


        // 設定ボタン
        settingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Acts only on the body screen: it reports onBack, then moves to the course
                // screen; with no listener the click does nothing.
                if ((listener != null) && (viewType == ViewType.ChooseBody)) {
                    listener.onBack();
                    switchView(ViewType.ChooseCourse);
                }
            }
        });

        // スタートボタン
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Start is reported only from the start screen, with this view's channel.
                if (viewType != ViewType.ChooseStart) {
                    return;
                }
                if (listener != null) {
                    listener.onStart(channelNo);
                }
            }
        });


        // 「ご使用になる前のお願い」ボタン
        guidanceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if ((listener != null) && ((viewType == ViewType.ChooseBody) || (viewType == ViewType.ChooseStart))) {
                    listener.onGuidanceClicked();
                }
            }
        });


        // 施術部位ボタン
        int index = 0;
        // Binds each table row's button and tags it with its row index, so the shared click logic
        // can find its BODY_PART_TABLE entry.
        for (final int[] parts : BODY_PART_TABLE) {
            bodyPartButtons[index] = view.findViewById(parts[0]);
            bodyPartButtons[index].setTag(Integer.valueOf(index));
            bodyPartButtons[index].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // Part clicks count only on the body and start screens.
                    if ((viewType != ViewType.ChooseBody) && (viewType != ViewType.ChooseStart)) {
                        return;
                    }

                    final int newIndex = (Integer)v.getTag();
                    // Blocks choosing the part that is highlighted for the other channel.
                    if (newIndex == highlightedIndex) {
                        return;
                    }
                    if (listener != null) {
                        // The listener is told first; its boolean answer is not used, and the
                        // selection below changes either way.
                        listener.onBodyPartSelected(channelNo,
                                AppUtils.enumAt(AppUtils.BodyPart.class, BODY_PART_TABLE[newIndex][1]));
                    }
                    // The previous choice returns to the plain image before the new button gets
                    // this channel's image, so only one part looks selected.
                    if (selectedPartIndex >= 0) {
                        bodyPartButtons[selectedPartIndex].setImageResource(R.drawable.region_base);
                    }
                    ((ImageButton)v).setImageResource(REGION_DRAWABLES[channelNo]);
                    selectedPartIndex = newIndex;

                    if (viewType == ViewType.ChooseBody) {
                        showBodyPartComment();
                    }

                    guidanceButton.setVisibility(View.VISIBLE);

                    // The guidance call layout is shown on the first part click after the user
                    // policy is agreed, and guidanceShown stops it from being shown again.
                    if (AppPreferences.isUserPolicyAgreed(getContext())
                            && !guidanceShown) {
                        findViewById(R.id.guidanceCallLayout).setVisibility(View.VISIBLE);
                        guidanceShown = true;
                    }
                }
            });
            ++index;
        }


        // コース選択リスト
        CourseListAdapter chooseCourseAdapter = new CourseListAdapter(context);
        // Course entries are string resource ids: tens always, microcurrent when the region
        // supports it, and favorite, added later, only if stored records exist.
        ArrayList<Integer> values = new ArrayList<Integer>();

        values.add(Integer.valueOf(R.string.tens));
        if (RegionSettings.getInstance().flags.microcurrentSupported) {
            values.add(Integer.valueOf(R.string.microcurrent));
        }

        chooseCourseListView = view.findViewById(R.id.chooseCourseListView);
        chooseCourseListView.setAdapter(chooseCourseAdapter);
        chooseCourseListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view_, final int position, final long id) {
                if (viewType != ViewType.ChooseCourse) {
                    return;
                }
                // Defaults to the current screen, so an unrecognised item reports the unchanged
                // course and shows the course screen again.
                ViewType toViewType = viewType;

                final int strId = (Integer) parent.getAdapter().getItem(position);
                // Tens leads to mode selection and microcurrent goes straight to time; favorite
                // sets the course to Standby and opens the favorites list.
                switch (strId) {
                case R.string.tens:
                    course = AppUtils.DeviceMode.Tens;
                    toViewType = ViewType.ChooseMode;
                    break;
                case R.string.microcurrent:
                    course = AppUtils.DeviceMode.Mens;
                    toViewType = ViewType.ChooseTime;
                    break;
                case R.string.favorite:
                    course = AppUtils.DeviceMode.Standby;
                    toViewType = ViewType.ChooseFavorite;
                    break;
                default:
                    break;
                }
                if (listener != null) {
                    listener.onCourseChanged(channelNo, course);
                }
                // 表示切替は post で遅延させる
                final ViewType tmpViewType = toViewType;
                // Posting runs the switch after this click handler returns, so viewType is still
                // ChooseCourse when onCourseChanged is called.
                post(new Runnable() {
                    @Override
                    public void run() {
                        switchView(tmpViewType);
                    }
                });
            }
        });


        // コース選択の？ボタン 
        final View courseHelpButton = view.findViewById(R.id.courseHelpButton);

        courseHelpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (viewType != ViewType.ChooseCourse) {
                    return;
                }

                if (listener != null) {
                    listener.onCourseHelpClicked();
                }
            }
        });


        // お気に入りリスト
        favoriteListView = view.findViewById(R.id.chooseFavoriteListView);
        FavoriteAdapter favoriteAdapter = new FavoriteAdapter(context);
        // Records are loaded once here, and refreshLists reloads them whenever the course screen
        // opens. A null or empty result keeps favorite out of the course list.
        ArrayList<TreatmentRecord> records = TreatmentRecordStore.getInstance().getTreatmentRecords(context);
        favoriteAdapter.items = records;
        if ((records != null) && (records.size() > 0)) {
            values.add(Integer.valueOf(R.string.favorite));
        }
        // Assigned only at this point, so the favorite entry, which depends on the records, is
        // already in the list.
        chooseCourseAdapter.items = values;
        favoriteListView.setAdapter(favoriteAdapter);
        // When the adapter has no items, the list shows the no_data view instead.
        favoriteListView.setEmptyView(view.findViewById(R.id.no_data));
        favoriteListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view_, final int position, final long id) {
                if (viewType != ViewType.ChooseFavorite) {
                    return;
                }
                if (listener != null) {
                    listener.onFavoriteSelected(channelNo, parent, position);
                }
            }
        });
        favoriteListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(final AdapterView<?> parent, final View view_, final int position, final long id) {
                // Outside the favorites screen, or with no listener, false leaves the long press
                // unconsumed.
                if (viewType != ViewType.ChooseFavorite) {
                    return false;
                }
                if (listener != null) {
                    return listener.onFavoriteLongClicked(channelNo, parent, position);
                }
                return false;
            }
        });


        // モードリスト
        chooseModeListView = view.findViewById(R.id.chooseMode);
        ModeListAdapter chooseModeAdapter = new ModeListAdapter(context);
        ArrayList<Integer> entries = new ArrayList<Integer>();

        // リストのヘッダー、フッターは ListViewを初期化する前に addすること
        final LayoutInflater inflater = LayoutInflater.from(context);
        final View modeListFooter = inflater.inflate(R.layout.treatment_mode_setting_footer, null);
        chooseModeListView.addFooterView(modeListFooter);

        // モード選択の？ボタン 
        final View modeHelpButton = modeListFooter.findViewById(R.id.modeHelpButton);

        modeHelpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (viewType != ViewType.ChooseMode) {
                    return;
                }

                if (listener != null) {
                    listener.onModeHelpClicked();
                }
            }
        });

        // Mode entries come from the entries_mode_name array in order; an item with no resource id
        // falls back to R.string.unknown.
        TypedArray typeArray = getResources().obtainTypedArray(R.array.entries_mode_name);

        for (int i = 0; i < typeArray.length(); ++i) {
            entries.add(Integer.valueOf(typeArray.getResourceId(i, R.string.unknown)));
        }
        // recycle releases the TypedArray, so it must not be read after this point.
        typeArray.recycle();
        chooseModeAdapter.values = entries;
        chooseModeListView.setAdapter(chooseModeAdapter);
        chooseModeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view_, final int position, final long id) {
                if (viewType != ViewType.ChooseMode) {
                    return;
                }

                @SuppressWarnings("unchecked")
                final ModeListAdapter adapter = (ModeListAdapter)((HeaderViewListAdapter)parent.getAdapter()).getWrappedAdapter();
                final int prefixedStrId = ((Integer) adapter.getItem(position)).intValue();
                final AppUtils.CourseMode courseMode = AppUtils.courseModeFromStringId(prefixedStrId);

                // An id that maps to Unknown leaves modeIndex unchanged, sends no callback and
                // stays on the mode screen.
                if (courseMode != AppUtils.CourseMode.Unknown) {
                    modeIndex = position;

                    if (listener != null) {
                        listener.onModeChanged(channelNo, courseMode);
                    }
                    // 表示切替は post で遅延させる
                    post(new Runnable() {
                        @Override
                        public void run() {
                            switchView(ViewType.ChooseTime);
                        }
                    });
                }
            }
        });


        // 時間ピッカー
        timePicker = view.findViewById(R.id.timerPicker);
        // Blocking descendant focus keeps the picker's inner text field from taking focus, so
        // values are chosen by scrolling; wrapping lets the wheel move from the last entry to the
        // first.
        timePicker.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        timePicker.setWrapSelectorWheel(true);


        // 時間OKボタン
        setButton = view.findViewById(R.id.setButton);
        setButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (viewType != ViewType.ChooseTime) {
                    return;
                }

                final int pos = timePicker.getValue();
                final String[] texts = timePicker.getDisplayedValues();
                // populateTimeList builds each entry as the number followed by the min string, so
                // removing that string leaves the digits, e.g. 15 plus the suffix becomes 15.
                // replaceAll treats the min string as a regular expression, and parseInt throws if
                // anything other than digits remains.
                final String text = texts[pos].replaceAll(getContext().getString(R.string.min), "");

                time = Integer.parseInt(text);

                if (listener != null) {
                    listener.onTimeChanged(channelNo, time);
                }
                // The start screen must come first because showView hides the popup; in the
                // reverse order the popup would end up hidden.
                switchView(ViewType.ChooseStart);
                updatePopup(true);
            }
        });


        // No listener is set yet during construction, so this first switch to the body screen
        // sends no onViewTypeChanged.
        hideGuidanceCall();

        switchView(ViewType.ChooseBody);
    }


    /**
     * フォーカス変化の検出
     * この View がロックスクリーンなどで隠れるときに呼ばれる
     *
     * @param hasFocus
     *   true  : フォーカスが ON になったとき
     *   false : フォーカスが OFF になったとき
     */
    @Override
    public void onWindowFocusChanged(final boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if (getContext() != null) {
            // フォーカスがロストし、画面が非操作状態の場合は点滅を解除
            PowerManager pm = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
            // The blink stops only when focus is lost and the screen is not interactive, for
            // example when the device is locked; losing focus to another window with the screen on
            // keeps it running.
            if (!hasFocus && !pm.isInteractive()) {
                if (startCommentShown) {
                    animateBlink(titleText, false);
                }
            }
        }

        // フォーカスが ONになった場合
        if (hasFocus) {
            // animateBlink ignores a start request while an animation is attached, so repeated
            // focus gains do not restart the blink.
            if (startCommentShown) {
                animateBlink(titleText, true);
            }
        }
    }

    /**
     * View が他の View で隠れたり、戻ったりしたときに呼ばれる
     *
     * @param visibility 表示状態
     */
    @Override
    protected void onWindowVisibilityChanged(final int visibility) {
        super.onWindowVisibilityChanged(visibility);

        // Pauses the blink while the window is not visible and resumes it once visible, but only
        // while a blinking comment is active.
        if (visibility == View.VISIBLE) {
            if (startCommentShown) {
                animateBlink(titleText, true);
            }
        } else {
            if (startCommentShown) {
                animateBlink(titleText, false);
            }
        }
    }

    /**
     * Viewが破棄される時に呼ばれる
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // No callbacks are sent after detach; the listener has to be set again if the view is
        // attached later.
        listener = null;
    }


    /**
     * 時間ピッカーに選択肢を設定する
     */
    private void populateTimeList() {
        ArrayList<String> values = new ArrayList<String>();
        int timeMin;
        int timeMax;
        int timeStep;
        int defaultValue;

        // Microcurrent uses its own min, max, step and default from the region's time table entry;
        // every other course uses the standard set.
        if (course == AppUtils.DeviceMode.Mens) {
            timeMin      = RegionSettings.timeSettings[RegionSettings.getInstance().flags.timeTableIndex].timeMinMicroCurrent;
            timeMax      = RegionSettings.timeSettings[RegionSettings.getInstance().flags.timeTableIndex].timeMaxMicroCurrent;
            timeStep     = RegionSettings.timeSettings[RegionSettings.getInstance().flags.timeTableIndex].timeStepMicroCurrent;
            defaultValue = RegionSettings.timeSettings[RegionSettings.getInstance().flags.timeTableIndex].defTimeMicroCurrent;
        } else {
            timeMin      = RegionSettings.timeSettings[RegionSettings.getInstance().flags.timeTableIndex].timeMin;
            timeMax      = RegionSettings.timeSettings[RegionSettings.getInstance().flags.timeTableIndex].timeMax;
            timeStep     = RegionSettings.timeSettings[RegionSettings.getInstance().flags.timeTableIndex].timeStep;
            defaultValue = RegionSettings.timeSettings[RegionSettings.getInstance().flags.timeTableIndex].defTime;
        }

        // The range is inclusive, e.g. min 5, max 30 and step 5 give six entries, 5 to 30;
        // timeStep must be positive or the loop never ends.
        for (int value = timeMin; value <= timeMax; value += timeStep) {
            values.add(Integer.toString(value) + getContext().getResources().getString(R.string.min));
        }

        timePicker.setMaxValue(0); // setMinValue() の呼び出しに合わせて最大、最小を下げておく
        // The displayed array must cover the whole min-to-max range, so the range stays collapsed
        // until the new values are in place and is widened only afterwards.
        timePicker.setDisplayedValues(values.toArray(new String[values.size()]));
        timePicker.setMaxValue(values.size() - 1); // setMaxValue() は setMinValue() より後に呼ぶ
        timePicker.setMinValue(0);

        // Each entry to the time screen resets time to the region default, dropping any earlier
        // value until OK is pressed again.
        time = defaultValue;

        // 時間の表示位置は、設定時間の前の項目
        // ただし表示位置は最小値の前の項目にはしない（表示位置が不正になる）
        int position = time / timeStep;
        if (position > 0) {
            position -= 1;
        }
        timePicker.setValue(position);
    }


    /**
     * 戻る処理
     */
    public void goBack() {
        Logger.logStart();
        // Microcurrent skips mode selection on the way forward, so it returns straight to course
        // selection; the body, start and treatment screens are left unchanged.
        if (viewType == ViewType.ChooseTime) {
            if (course == AppUtils.DeviceMode.Mens) {
                switchView(ViewType.ChooseCourse);
            } else {
                switchView(ViewType.ChooseMode);
            }
        } else if (viewType == ViewType.ChooseFavorite) {
            switchView(ViewType.ChooseCourse);
        } else if (viewType == ViewType.ChooseMode) {
            switchView(ViewType.ChooseCourse);
        } else if (viewType == ViewType.ChooseCourse) {
            switchView(ViewType.ChooseBody);
        }
        Logger.logEnd();
    }

    /**
     * イベントリスナーを設定する
     */
    public void setOnClickListener(final TreatmentSelectionListener listener) {
        // This overload takes the selection listener and is separate from View's
        // setOnClickListener(OnClickListener), which still sets a plain click listener on the
        // frame.
        this.listener = listener;
    }


    /**
     * チャネル番号の指定
     * @param channelNo チャネル番号
     */
    public void setChannelNo(final int channelNo) {
        Logger.logStart();
        // Valid channels are 0 and 1, the REGION_DRAWABLES indexes; any other value is logged and
        // the current channel, 0 by default, is kept.
        if ((channelNo < 0) || (channelNo >= REGION_DRAWABLES.length)) {
            Logger.logEnd("parameter error channelNo:" + channelNo);
            return;
        }
        this.channelNo = channelNo;
        Logger.logEnd();
    }


    /**
     * コメント表示
     * 「治療部位コメント」を表示する。
     *
     */
    private void showBodyPartComment() {
        titleText.setText(R.string.choose_place_pad_comment);
    }


    /**
     * 他チャネルの部位設定
     * 他チャネルで選択中の部位を表示する
     * @param bodyParts 部位
     */
    public void setOtherChannelBodyParts(final AppUtils.BodyPart bodyParts) {
        // Unknown means the other channel has no part: this channel's own selection is repainted
        // with its own image, and an existing highlight is not cleared here.
        if (bodyParts == AppUtils.BodyPart.Unknown) {
            if (selectedPartIndex >= 0) {
                bodyPartButtons[selectedPartIndex].setImageResource(REGION_DRAWABLES[channelNo]);
                if (viewType == ViewType.ChooseBody) {
                    showBodyPartComment();
                }
            }
        } else {
            // Otherwise the old highlight is reset first, then the matching row gets the other
            // channel's selected image; a part that matches no row leaves no highlight.
            clearHighlight();
            for (int index = 0; index < BODY_PART_TABLE.length; ++index) {
                if (bodyParts.ordinal() == BODY_PART_TABLE[index][1]) {
                    highlightedIndex = index;
                    break;
                }
            }
            if (highlightedIndex >= 0) {
                bodyPartButtons[highlightedIndex].setImageResource(REGION_SELECTED_DRAWABLES[channelNo]);
            }
        }
    }


    /**
     *  他チャネルの部位ハイライトをクリア
     */
    public void clearHighlight() {
        if (highlightedIndex >= 0) {
            bodyPartButtons[highlightedIndex].setImageResource(R.drawable.region_base);
        }
        highlightedIndex = -1;
    }


    /**
     * 選択された部位の再表示
     * @param bodyPartType 部位グループタイプ
     */
    public void setBodyPartType(final AppUtils.BodyPart bodyPartType) {
        Logger.logStart("bodyPartType:" + bodyPartType);

        // If the part matches no row, e.g. Unknown, selectedPartIndex keeps its old value, so that
        // button is reset here and then repainted below.
        if (selectedPartIndex >= 0) {
            bodyPartButtons[selectedPartIndex].setImageResource(R.drawable.region_base);
        }

        for (int index = 0; index < BODY_PART_TABLE.length; ++index) {
            if (bodyPartType.ordinal() == BODY_PART_TABLE[index][1]) {
                selectedPartIndex = index;
                break;
            }
        }
        if (selectedPartIndex >= 0) {
            bodyPartButtons[selectedPartIndex].setImageResource(REGION_DRAWABLES[channelNo]);

            if (viewType == ViewType.ChooseBody) {
                showBodyPartComment();
            }
        }
        Logger.logEnd();
    }


    /**
     * 治療部位タイプ取得
     * @return 治療部位
     */
    public AppUtils.BodyPart getCurrentBodyParts() {
        // Column 1 of the selected row, the stored ordinal, is passed to AppUtils.enumAt.
        return ((selectedPartIndex < 0) ? AppUtils.BodyPart.Unknown
                        : AppUtils.enumAt(AppUtils.BodyPart.class, BODY_PART_TABLE[selectedPartIndex][1]));
    }


    /**
     * コース取得
     * @return コースグループ
     */
    public AppUtils.DeviceMode getCurrentCourse() {
        return course;
    }


    /**
     * コースモード取得
     * 表示されている文字列から現在のコースモードを特定する
     * @return コースモード
     */
    public AppUtils.CourseMode getCurrentCourseMode() {
        AppUtils.CourseMode mode;

        // Microcurrent has no mode list, so it always reports Microcurrent; other courses read the
        // mode back from the list entry at modeIndex.
        if (course == AppUtils.DeviceMode.Mens) {
            mode = AppUtils.CourseMode.Microcurrent;
        } else if (modeIndex < 0) {
            mode = AppUtils.CourseMode.Unknown;
        } else {
            @SuppressWarnings("unchecked")
            ModeListAdapter    adapter  = (ModeListAdapter)((HeaderViewListAdapter)chooseModeListView.getAdapter()).getWrappedAdapter();
            int                strId = ((Integer) adapter.getItem(modeIndex)).intValue();

            mode = AppUtils.courseModeFromStringId(strId);
        }
        return mode;
    }


    /**
     * 治療時間取得
     * @return 時間
     */
    public int getCurrentTime() {
        return time;
    }


    /**
     * コース/モード設定
     * @param mode 設定するモード
     * @param time 設定する時間
     */
    public void setCourseMode(final AppUtils.CourseMode mode, final int time) {
        Logger.logStart("courseMode:" + mode + " time:" + time);

        // If the mode is not in entries_mode_name, the mode list's array, findModeIndex returns
        // the current modeIndex unchanged.
        modeIndex = findModeIndex(mode);
        // Microcurrent sets the Mens course and any other known mode sets Tens. time is stored
        // whatever the mode, and nothing on screen is refreshed.
        if (mode == AppUtils.CourseMode.Microcurrent) {
            course = AppUtils.DeviceMode.Mens;
        } else if (mode != AppUtils.CourseMode.Unknown) {
            // UNKNOWNの場合はコースを変更しない
            course = AppUtils.DeviceMode.Tens;
        }
        this.time = time;
        Logger.logEnd();
    }


    /**
     * モードに対応するindex検索
     * @param mode 検索するモード
     */
    private int findModeIndex(final AppUtils.CourseMode mode) {
        // Starts from the current modeIndex, so a mode not in the array leaves it unchanged; the
        // -1 fallback stops entries without a resource id from matching.
        int                foundIndex = modeIndex;
        TypedArray         typeArray  = getResources().obtainTypedArray(R.array.entries_mode_name);
        final int          strId      = AppUtils.getCourseModeStringId(mode);

        for (int i = 0; i < typeArray.length(); ++i) {
            if (strId == typeArray.getResourceId(i, -1)) {
                foundIndex = i;
                break;
            }
        }
        typeArray.recycle();
        return foundIndex;
    }


    /**
     * 部位ボタン活性・非活性状態切り替え
     * @param enabled
     *     true  : ボタンを活性化
     *     false : ボタンを非活性化
     */
    private void setBodyButtonsEnabled(boolean enabled) {
        // Called by showView: enabled on the body screen, disabled on the start screen, where the
        // parts stay visible.
        for (ImageButton button: bodyPartButtons) {
            button.setEnabled(enabled);
        }
    }


    /**
     * 「ご使用になる前のお願い」ボタンを非表示
     */
    public void hideGuidanceButton() {
        guidanceButton.setVisibility(View.GONE);
    }


    /**
     * 設定ボタン無効化
     */
    public void disableSettingButton() {
        // Disabled and dimmed with the same alpha as a disabled start button; nothing in this
        // class turns it back on.
        settingButton.setEnabled(false);
        settingButton.setAlpha(disabledAlpha);
    }


    /**
     * 点滅開始/解除
     * @param v View
     * @param animate
     *   true  : 点滅
     *   false : 解除
     */
    private static void animateBlink(View v, boolean animate) {
        // Starting is skipped while any animation is attached, which keeps a single blink running.
        if (animate) {
            if (v.getAnimation() != null) {
                // 既に点滅中
                return;
            }

            // 点滅
            AlphaAnimation alphaAnimation = new AlphaAnimation(1, 0f);
            alphaAnimation.setDuration(800);
            alphaAnimation.setRepeatCount(Animation.INFINITE);
            alphaAnimation.setRepeatMode(Animation.REVERSE);
            v.startAnimation(alphaAnimation);
        } else {
            // Stopping cancels, clears and nulls the animation, so getAnimation returns null and a
            // later start is not skipped.
            Animation anim = v.getAnimation();
            if (anim != null) {
                anim.cancel();
            }
            v.clearAnimation();
            v.setAnimation(null);
        }
    }


    /**
     * 開始コメント設定
     * パッドの装着状態を画面表示する。<br>
     * 未接続の場合はパッドの装着を促すメッセージを点滅表示する。<br>
     * 接続中かつ MODE2 の場合のみ、開始コメントを点滅させずに表示する。
     * @param view パッド装着状態を表示する View
     */
    public void setStartComment(TextView view) {

        if (padConnected) {
            // 接続 ON
            if (padType == AppUtils.Mode.MODE_2) {
                // MODE2
                view.setText(R.string.start_comment);
                startCommentShown = false;
            } else {
                // MODE2 以外
                view.setText(R.string.start_pad_pasting_comment);
                startCommentShown = true;
            }

        } else {
            // 接続 OFF
            view.setText(R.string.start_disconnect_comment);
            startCommentShown = true;
        }

        // The same flag tells the focus and visibility handlers whether to resume blinking; the
        // connected MODE_2 case stops any blink.
        animateBlink(view, startCommentShown);
    }


    /**
     * 表示切替
     * @param type 切り替え先画面
     */
    private void switchView(final ViewType type) {
        // Keeps the current invalidChannel; only a direct call to showView changes it.
        showView(type, invalidChannel);
    }


    /**
     * 表示する
     * @param type  画面の種類
     * @param draw  true  : 無効なチャネル
     *              false : 有効なチャネル
     */
    public void showView(final ViewType type, final boolean draw) {
        Logger.logStart("viewType:" + type + " isInvalidChannel:" + draw);
        // Stored before anything else, so updateStartButton in the start branch already sees the
        // new value.
        invalidChannel = draw;

        final View              chooseBodyLayout     = findViewById(R.id.chooseBody);
        final FrameLayout       chooseSettingBg      = findViewById(R.id.chooseSettingBackground);
        final LinearLayout      chooseSettingLayout  = findViewById(R.id.chooseSetting);
        final View              coursesLayout        = findViewById(R.id.courseLayout);
        final ListView          modeLayout           = findViewById(R.id.chooseMode);
        final RelativeLayout    timeLayout           = findViewById(R.id.chooseTime);
        final View              favoriteLayout       = findViewById(R.id.favoriteLayout);
        final TextView          settingTitle         = findViewById(R.id.settingTitle);

        // いったん全てを非表示に設定し、後段にて各遷移画面ごとに表示非表示を設定する
        chooseBodyLayout.setVisibility(View.GONE);
        // Alpha is reset to fully opaque on every switch.
        chooseBodyLayout.setAlpha(1.0f);
        titleText.setVisibility(View.GONE);
        // Clearing the flag and the blink here means only the start branch can turn blinking back
        // on, through setStartComment.
        startCommentShown = false;
        animateBlink(titleText, false);
        chooseSettingBg.setVisibility(View.GONE);
        chooseSettingLayout.setVisibility(View.GONE);
        coursesLayout.setVisibility(View.GONE);
        modeLayout.setVisibility(View.GONE);
        timeLayout.setVisibility(View.GONE);
        settingTitle.setVisibility(View.GONE);
        favoriteLayout.setVisibility(View.GONE);

        // ポップアップも非表示とする
        updatePopup(false);

        // Buttons and the parts overlay are hidden as well; each branch below shows again only
        // what it needs.
        settingButton.setVisibility(View.GONE);
        guidanceButton.setVisibility(View.GONE);
        startButton.setVisibility(View.GONE);
        setButton.setVisibility(View.GONE);

        bodyPartsView.setVisibility(View.GONE);


        if (type == ViewType.ChooseBody) {
            chooseBodyLayout.setVisibility(View.VISIBLE);

            titleText.setVisibility(View.VISIBLE);
            titleText.setText(R.string.choose_body_part_comment);

            settingButton.setVisibility(View.VISIBLE);
            bodyPartsView.setVisibility(View.VISIBLE);
            setBodyButtonsEnabled(true);

            // When returning to the body screen with a part already chosen, the part comment and
            // the guidance button are restored.
            if (selectedPartIndex >= 0) {
                showBodyPartComment();

                guidanceButton.setVisibility(View.VISIBLE);
            }
        } else if (type == ViewType.ChooseCourse) {
            settingTitle.setText(R.string.course_setting);

            settingTitle.setVisibility(View.VISIBLE);
            chooseSettingBg.setVisibility(View.VISIBLE);
            chooseSettingLayout.setVisibility(View.VISIBLE);
            coursesLayout.setVisibility(View.VISIBLE);
            // Course entries and favorites are rebuilt each time this screen opens, so a favorite
            // saved since construction appears.
            refreshLists();

        } else if (type == ViewType.ChooseFavorite) {
            settingTitle.setText(R.string.favorite_setting);

            settingTitle.setVisibility(View.VISIBLE);
            favoriteLayout.setVisibility(View.VISIBLE);
            chooseSettingBg.setVisibility(View.VISIBLE);
            chooseSettingLayout.setVisibility(View.VISIBLE);
            favoriteListView.setVisibility(View.VISIBLE);

        } else if (type == ViewType.ChooseMode) {
            settingTitle.setText(R.string.mode_setting);

            settingTitle.setVisibility(View.VISIBLE);
            chooseSettingBg.setVisibility(View.VISIBLE);
            chooseSettingLayout.setVisibility(View.VISIBLE);
            modeLayout.setVisibility(View.VISIBLE);

        } else if (type == ViewType.ChooseTime) {
            // The picker is filled before the screen is shown, which also resets time to the
            // default.
            populateTimeList();

            // Only the microcurrent title gets a pixel text size, from
            // treatment_setting_list_font_size; the other branches set no size.
            if (course == AppUtils.DeviceMode.Mens) {
                settingTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                            getContext().getResources().getDimension(R.dimen.treatment_setting_list_font_size));
                settingTitle.setText(R.string.time_setting_mens);
            } else {
                settingTitle.setText(R.string.time_setting);
            }

            settingTitle.setVisibility(View.VISIBLE);
            chooseSettingBg.setVisibility(View.VISIBLE);
            chooseSettingLayout.setVisibility(View.VISIBLE);
            timeLayout.setVisibility(View.VISIBLE);
            setButton.setVisibility(View.VISIBLE);

        } else if (type == ViewType.ChooseStart) {
            // The body image is set back to normal scale and its animation removed before the
            // start screen appears.
            bodyImage.setScaleX(1f);
            bodyImage.setScaleY(1f);
            bodyImage.setAnimation(null);

            titleText.setVisibility(View.VISIBLE);

            setStartComment(titleText);

            bodyPartsView.setVisibility(View.VISIBLE);
            // Parts stay visible but disabled, so they cannot be clicked on the start screen.
            setBodyButtonsEnabled(false);
            chooseBodyLayout.setVisibility(View.VISIBLE);
            guidanceButton.setVisibility(View.VISIBLE);
            startButton.setVisibility(View.VISIBLE);

            updateStartButton();

        } else if (type == ViewType.Treatment) {
            // 治療中は全て非表示のまま
        } else {
            // Every enum value has its own branch, so only a null type reaches here; it is logged,
            // and the method returns without changing viewType or notifying the listener.
            Logger.logError("unknown viewType:" + type);
            Logger.logEnd();
            return;
        }
        // viewType changes only after the layout is updated, so click handlers gated on it follow
        // the old screen's rules until this point.
        viewType = type;
        if (listener != null) {
            listener.onViewTypeChanged(channelNo, viewType);
        }
        Logger.logEnd();
    }


    /**
     * 開始ボタン表示状態
     * @param isEnabled
     *  true  : 活性状態
     *  false : 非活性状態
     */
    public void setEnabledState(final boolean isEnabled) {
        Logger.logStart("isEnabled:" + isEnabled);

        enabled = isEnabled;
        // Repainted at once, even off the start screen, where the button is hidden.
        updateStartButton();
        Logger.logEnd();
    }


    /**
     * 開始ボタン更新
     * 背景を、緑、赤、または黒に設定する
     */
    public void updateStartButton() {
        // Checks run in order: disabled wins, then an invalid channel or not startable, then the
        // course colour. For example, enabled, valid and startable gives red with enabledAlpha for
        // Tens and green for Mens.
        if (!enabled) {
            startButton.setBackgroundResource(R.drawable.btn_130_black);
            startButton.setEnabled(false);
            startButton.setAlpha(disabledAlpha);
        } else if (invalidChannel || !startable) {
            startButton.setBackgroundResource(R.drawable.btn_130_black);
            startButton.setEnabled(false);
            startButton.setAlpha(disabledAlpha);
        } else if (course == AppUtils.DeviceMode.Mens) {
            startButton.setBackgroundResource(R.drawable.btn_130_green);
            startButton.setEnabled(true);
            startButton.setAlpha(enabledAlpha);
        } else {
            startButton.setBackgroundResource(R.drawable.btn_130_red);
            startButton.setEnabled(true);
            startButton.setAlpha(enabledAlpha);
        }
    }


    /**
     * コース、お気に入りリスト更新
     */
    public void refreshLists() {
        // コース選択のお気に入り表示切替
        FavoriteAdapter        favoriteAdapter  = (FavoriteAdapter)favoriteListView.getAdapter();
        CourseListAdapter      adapter          = (CourseListAdapter)chooseCourseListView.getAdapter();
        ArrayList<Integer>     courseList       = new ArrayList<Integer>();

        // Same order as in initViews: tens, microcurrent when supported, favorite when records
        // exist.
        courseList.add(Integer.valueOf(R.string.tens));
        if (RegionSettings.getInstance().flags.microcurrentSupported) {
            courseList.add(Integer.valueOf(R.string.microcurrent));
        }

        ArrayList<TreatmentRecord> records = TreatmentRecordStore.getInstance().getTreatmentRecords(getContext());
        favoriteAdapter.items = records;
        if ((records != null) && (records.size() > 0)) {
            courseList.add(Integer.valueOf(R.string.favorite));
        }
        adapter.items = courseList;
        favoriteAdapter.items = records;
        // Both adapters are notified after their data is replaced, so the lists redraw.
        adapter.notifyDataSetChanged();
        favoriteAdapter.notifyDataSetChanged();
    }


    /**
     * ズーム中心取得
     * @param out 画面幅、高さ基準でのズーム中心X座標、Y座標を返す
     */
    public void getZoomPivot(float[] out) {
        // ナビゲーションバーの高さ取得
        int resourceId = Resources.getSystem().getIdentifier("config_showNavigationBar", "bool", "android");

        // config_showNavigationBar is a framework bool looked up by name. When it is true, the Y
        // pivot is reduced by the treatment_right_calf_zoom_navi_y integer; if the name is not
        // found, the id is 0 and getBoolean throws.
        boolean showNavigationBar = getContext().getResources().getBoolean(resourceId);
        int naviHeight = 0;

        if (showNavigationBar ) {
            //  ナビゲーションバー表示時オフセット値
            naviHeight = getResources().getInteger(R.integer.treatment_right_calf_zoom_navi_y);
        }

        // 画面構成調整用の追加高さを求めておく
        int actualDisplayHeight = 0; // 表示領域の差分による補正値

        // The extra correction applies only on API 23 and later, when
        // scale_animation_height_adjust is set and the context is an Activity.
        if (Build.VERSION.SDK_INT >= 23) {
            if (getResources().getBoolean(R.bool.scale_animation_height_adjust)) {
                // 実際の表示領域と画面の実サイズとの差分を補正する
                if (getContext() instanceof Activity) {
                    Rect rect = new Rect();
                    ((Activity) getContext()).getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
                    Display dis = ((Activity) getContext()).getWindowManager().getDefaultDisplay();
                    Point   smallPoint = new Point();
                    Point   realPoint = new Point();
                    // realPoint first receives the largest size from getCurrentSizeRange. If the
                    // visible frame is no taller, realPoint is overwritten with the real display
                    // size, and a sixth of the gap below the frame's bottom is used, e.g. real
                    // height 1920 and bottom 1800 give 120 / 6 = 20.
                    dis.getCurrentSizeRange(smallPoint, realPoint);
                    if (rect.height() <= realPoint.y) {
                        dis.getRealSize(realPoint);
                        actualDisplayHeight = (realPoint.y - rect.bottom) / 6;
                    }
                }
            }
        }

        // 割合指定
        out[0] = getResources().getInteger(BODY_PART_TABLE[selectedPartIndex][2]) / 1000f;
        // Pivot resources are in thousandths of the screen size, and a part must be selected,
        // since a selectedPartIndex of -1 makes the table lookup throw. E.g. a Y resource of 600,
        // offset 30 and correction 20 give (600 - 30 - 20) / 1000 = 0.55; X is its resource
        // divided by 1000.
        out[1] = (getResources().getInteger(BODY_PART_TABLE[selectedPartIndex][3]) - naviHeight -
                actualDisplayHeight) / 1000f;
    } // getZoomPivot


    /**
     * 完了ポップアップ表示/非表示を設定する
     * @param show
     *   true  : 表示する
     *   false : 表示しない
     */
    private void updatePopup(final boolean show) {
        if (show) {
            // The popup is created on first show, added once to popupLayout, and reused after
            // that.
            if (popupView == null) {
                popupView = new TreatmentWaitPopup(getContext());

                ((ViewGroup)findViewById(R.id.popupLayout)).addView(popupView);
            }

            // Made invisible before the check, so a call with no valid part hides any earlier
            // popup.
            popupView.setVisibility(View.INVISIBLE);

            // For a valid part, showPopup receives the mode's string id, the minutes, whether the
            // part is in rows 0 to 4 (shoulders, elbows, lower back) and the part's button.
            if ((selectedPartIndex < 0) || (selectedPartIndex >= bodyPartButtons.length)) {
                // 透明化された状態にする
                return;
            }

            // ポップアップ表示
            popupView.showPopup(
                    AppUtils.getCourseModeStringId(getCurrentCourseMode()),
                    time,
                    (selectedPartIndex < 5),
                    bodyPartButtons[selectedPartIndex]);
        } else {
            // Hiding keeps the popup attached for reuse.
            if (popupView != null) {
                popupView.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * ボタン群表示切替
     *
     * @param show
     *   true  : ボタン表示
     *   false : ボタン非表示
     */
    public void setControlsVisible(final boolean show) {
        startButton.setVisibility((show ? View.VISIBLE : View.GONE));
        bodyPartsView.setVisibility((show ? View.VISIBLE : View.GONE));

        // Showing also redraws the popup for the current part, mode and time; hiding makes it
        // invisible.
        updatePopup(show);
    }


    /**
     * ポップアップ表示中判定
     * @return  true  : 表示中
     */
    public boolean isPopupShowing() {
        // Stays true until dismissPopup or PopupDismissListener resets popupController.
        return (popupController != null);
    }


    /**
     * ポップアップ非表示
     */
    public void dismissPopup() {
        if (popupController != null) {
            popupController.clear();
        }

        // Set to null even when there was no controller, so a second call does nothing.
        popupController = null;
    }


    /**
     * 図説呼び出しボタン非表示
     */
    public void hideGuidanceCall() {
        final View call = findViewById(R.id.guidanceCallLayout);

        // The null check lets this run when the layout has no guidance call view.
        if (call != null) {
            call.setVisibility(View.GONE);
        }
    }


    /**
     * 画面種別取得
     * @return 表示中の画面種別
     */
    public ViewType getCurrentViewType() {
        return viewType;
    }
} // TreatmentChooseView
