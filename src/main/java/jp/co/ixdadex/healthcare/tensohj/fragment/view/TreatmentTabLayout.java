package jp.co.ixdadex.healthcare.tensohj.fragment.view;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import jp.co.ixdadex.healthcare.tensohj.R;
import jp.co.ixdadex.healthcare.tensohj.dialog.AppUtils;

/**
 * タブレイアウトクラス
 */
public class TreatmentTabLayout extends FrameLayout {
    private static final int[] tabIds = new int[]{R.id.tab1, R.id.tab2};
    private static final int[] inactiveIcons = new int[]{R.drawable.icon_device_1st_gray, R.drawable.icon_device_2nd_gray};
    private static final int[] activeIcons = new int[]{R.drawable.icon_device_1st_black, R.drawable.icon_device_2nd_black};
    private static final int[] batteryIcons = new int[]{
            R.drawable.icon_battery_black_01, R.drawable.icon_battery_black_02, R.drawable.icon_battery_black_03, R.drawable.icon_battery_black_base
    };
    /**
     * Indexed by DeviceMode ordinal in updateUnderline. The entries must follow the enum's
     * declaration order and cover every constant, or the lookup throws.
     */
    private static final int[] underlineDrawables = new int[]{R.drawable.tab_under_line_gray,R.drawable.tab_under_line_red, R.drawable.tab_under_line_green, R.drawable.tab_under_line_gray};

    private ArrayList<FrameLayout> tabLayouts = new ArrayList<>();
    private TabListener listener = null;

    /**
     * These arrays and the icon arrays are indexed by tab position. Their length must match
     * tabIds.
     */
    private int[] tabPower = new int[2];
    private AppUtils.DeviceMode[] tabStatuses = new AppUtils.DeviceMode[2];
    private boolean[] tabActiveFlags = new boolean[2];

    private ImageButton backButton;
    // クリアボタン View
    private View clearButton;
    private ImageButton infoButton;
    private View changeButton;

    // 画面の向き
    private int orientation = Configuration.ORIENTATION_PORTRAIT;

    /**
     * コンストラクタ
     * @param context コンテキスト
     * @brief 要素生成
     * @pre なし
     * @post なし
     */
    public TreatmentTabLayout(Context context) {
        super(context);
        setupViews(context);
    }

    /**
     * コンストラクタ
     * @param context コンテキスト
     * @param attrs アトリビュート
     * @brief 要素生成
     * @pre なし
     * @post なし
     */
    public TreatmentTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupViews(context);
    }

    /**
     * コンストラクタ
     * @param context コンテキスト
     * @param attrs アトリビュート
     * @param defStyle デフォルトスタイル
     * @brief 要素生成
     * @pre なし
     * @post なし
     */
    public TreatmentTabLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupViews(context);
    }

    /**
     * タブビューセットアップ
     *
     * @param context コンテキスト
     * @brief レイアウト定義から要素取得
     * @pre なし
     * @post なし
     */
    private void setupViews(Context context) {
        View layout = LayoutInflater.from(context).inflate(R.layout.tab_layout, this);
        orientation = context.getResources().getConfiguration().orientation;

        backButton = (ImageButton)layout.findViewById(R.id.headerBackButton);
        clearButton = layout.findViewById(R.id.headerClearButton);
        infoButton = (ImageButton)layout.findViewById(R.id.headerInformationButton);
        changeButton = layout.findViewById(R.id.changeButton);
        for (int i = 0; i < tabIds.length; i++) {
            tabLayouts.add(i, (FrameLayout) layout.findViewById(tabIds[i]));

            // A final copy of the loop index is captured, so each listener reports its own tab.
            final int tabIndex = i;
            tabLayouts.get(i).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onTabClick(tabIndex);
                    }
                }
            });

            // Each tab starts at PHASE_4, which keeps its battery icon hidden until a real level
            // arrives through updateTab.
            tabPower[i] = AppUtils.Phase.PHASE_4;
            tabStatuses[i] = AppUtils.DeviceMode.Unknown;
        }
        if (backButton != null) {
            backButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onBackClick(v);
                    }
                }
            });
        }
        if (clearButton != null) {
            clearButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onClearClick(v);
                    }
                }
            });
        }
        if (infoButton != null) {
            infoButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onInfoClick(v);
                    }
                }
            });
        }
        if (changeButton != null) {
            changeButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onChangeClick();
                    }
                }
            });
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // The listener is cleared on detach, so callers must set it again after re-attaching the
        // view.
        super.onDetachedFromWindow();
        //リスナーの解放
        listener = null;
    }

    /**
     * クリックリスナー設定
     * @param listener リスナー
     * @brief クリックリスナーを設定する
     * @pre なし
     * @post なし
     */
    public void setOnClickListener(TabListener listener) {
        this.listener = listener;
    }

    /**
     * タブ更新
     * @param index タブインデックス
     * @param isActiveTab タブアクティブ
     * @param modeChannel チャンネルステータス
     * @param power 電池残量
     * @param isTreatmentDevice 治療機器判定
     * @param courseMode 治療タイプ
     * @brief タブ情報更新
     * @pre なし
     * @post なし
     */
    public final void updateTab(int index, boolean isActiveTab, AppUtils.DeviceMode modeChannel, int power, boolean isTreatmentDevice, AppUtils.CourseMode courseMode) {
        // No bounds check here, unlike setTabBodyPart and setTabStatus. index must be 0 or 1, or
        // the array and list lookups throw.
        tabStatuses[index] = modeChannel;
        tabActiveFlags[index] = isTreatmentDevice;
        tabStatuses[index] = modeChannel;
        tabPower[index] = power;

        updateDeviceLed(index, isActiveTab, isTreatmentDevice, modeChannel);
        // Runs after updateDeviceLed and may replace the tab background that setTabStatus drew via
        // updateUnderline.
        updateDeviceBody(index, isActiveTab, courseMode);
        updateBatteryIcon(index, isActiveTab, power);
    }

    /**
     * タブ部位設定
     * @param index タブインデックス
     * @param bodyPart 治療部位
     * @brief タブ部位を設定する
     * @pre なし
     * @post なし
     */
    public final void setTabBodyPart(int index, AppUtils.BodyPart bodyPart) {
        if (index < 0 || index >= tabIds.length) {
            return;
        }

        TextView typeView = (TextView) tabLayouts.get(index).findViewById(R.id.tab_name);
        if (typeView != null) {
            if (bodyPart == AppUtils.BodyPart.Unknown) {
                typeView.setVisibility(GONE);
            } else {
                typeView.setText(AppUtils.getBodyPartStringId(bodyPart));
                typeView.setVisibility(VISIBLE);
            }
        }
    }

    /**
     * タブステータス設定
     * @param index タブインデックス
     * @param modeChannel タブチャンネル
     * @brief タブ状態を設定する
     * @pre なし
     * @post なし
     */
    public final void setTabStatus(int index, AppUtils.DeviceMode modeChannel) {
        if (index < 0 || index >= tabIds.length) {
            return;
        }

        tabStatuses[index] = modeChannel;
        updateUnderline(index);
    }

    /**
     * アンダーライン表示更新
     * @param index タブインデックス
     * @brief アンダーラインの表示更新を行う
     * @pre なし
     * @post なし
     */
    private void updateUnderline(int index) {
        tabLayouts.get(index).setBackground(getContext().getDrawable(underlineDrawables[tabStatuses[index].ordinal()]));
    }

    /**
     * タブ表示制御
     * @param index タブインデックス
     * @param visibility タブ可視設定
     * @brief タブの表示状態を登録する
     * @pre なし
     * @post なし
     */
    public final void setTabVisibility(int index, int visibility) {
        tabLayouts.get(index).setVisibility(visibility);
    }

    /**
     * タブ表示制御
     * @return タブ可視値(2タブ目デフォルト)
     * @brief タブ表示状態を返却する
     * @pre なし
     * @post なし
     */
    public final int getTabVisibility() {
        // Only the second tab's visibility is reported. The first tab is not checked.
        return tabLayouts.get(1).getVisibility();
    }


    /**
     * デバイスLED制御
     * @param index タブインデックス
     * @param isActiveTab タブアクティブ
     * @param isTreatmentDevice 治療機器です
     * @param modeChannel チャンネルステータス
     * @brief デバイスLEDの制御を行う
     * @pre なし
     * @post なし
     */
    private void updateDeviceLed(int index, boolean isActiveTab, boolean isTreatmentDevice, AppUtils.DeviceMode modeChannel) {
        ImageView view = (ImageView) tabLayouts.get(index).findViewById(R.id.headerDeviceLed);
        // In landscape every tab is drawn as active, so the LED reflects the device state on all
        // tabs. In portrait only the active tab does.
        if ((isActiveTab || orientation != Configuration.ORIENTATION_PORTRAIT) && isTreatmentDevice)
        {
            if (modeChannel == AppUtils.DeviceMode.Standby) {
                view.setImageResource(R.drawable.icon_device_led_green);
            } else if (modeChannel != AppUtils.DeviceMode.Unknown) {
                view.setImageResource(R.drawable.icon_device_led_white);
            } else {
                view.setImageResource(R.drawable.icon_device_led_gray);
            }
        } else {
            view.setImageResource(R.drawable.icon_device_led_gray);
        }
    }

    /**
     *デバイスボディアイコン制御
     * @param index タブインデックス
     * @param isActiveTab タブアクティブ
     * @param courseMode 治療メニュー
     * @brief デバイスボディアイコンを制御する
     * @pre なし
     * @post なし
     */
    private void updateDeviceBody(int index, boolean isActiveTab, AppUtils.CourseMode courseMode) {
        FrameLayout tab = tabLayouts.get(index);
        ImageView view = (ImageView) tab.findViewById(R.id.headerDeviceBody);
        if (isActiveTab || orientation != Configuration.ORIENTATION_PORTRAIT) {
            // The body icon is swapped to its active version only in portrait. In landscape it
            // keeps whatever image it already had.
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                view.setImageResource(activeIcons[index]);
            }
            // An Unknown course leaves the previous background in place. Microcurrent gets the
            // green underline and any other course the red one.
            if (courseMode != AppUtils.CourseMode.Unknown) {
                if (courseMode == AppUtils.CourseMode.Microcurrent) {
                    tab.setBackground(getContext().getDrawable(R.drawable.tab_under_line_green));
                } else {
                    tab.setBackground(getContext().getDrawable(R.drawable.tab_under_line_red));
                }
            }
        } else {
            view.setImageResource(inactiveIcons[index]);
            // Inactive tabs lose their background entirely, including any underline set by
            // setTabStatus.
            tab.setBackgroundColor(Color.TRANSPARENT);
            tab.setBackground(null);
        }
    }

    /**
     * バッテリーアイコン制御
     * @param index タブインデックス
     * @param isActiveTab タブアクティブ
     * @param power 電池残量
     * @brief 電池残量の表示制御を行う
     * @pre なし
     * @post なし
     */
    private void updateBatteryIcon(int index, boolean isActiveTab, int power) {
        ImageView view = (ImageView) tabLayouts.get(index).findViewById(R.id.headerDevicePower);
        if (power == AppUtils.Phase.PHASE_4) {
            view.setVisibility(GONE);
        } else if (isActiveTab || orientation != Configuration.ORIENTATION_PORTRAIT) {
            // Levels other than PHASE_4 must be between 1 and batteryIcons.length, since level n
            // shows icon n-1.
            view.setImageResource(batteryIcons[power - 1]);
            view.setVisibility(VISIBLE);
        } else {
            view.setVisibility(GONE);
        }
    }

    /**
     * 警告透過アニメーション生成
     * @return 警告文言表示アニメーション
     * @brief  警告文言を表示するためのアニメーションの設定
     * @pre なし
     * @post なし
     */
    private Animation getWarningAlphaAnimation() {
        // Fades from fully opaque to transparent over 1000 ms and repeats without end.
        AlphaAnimation alphaAnimation = new AlphaAnimation(1, 0);
        alphaAnimation.setDuration(1000);
        alphaAnimation.setRepeatCount(Animation.INFINITE);
        alphaAnimation.setRepeatMode(Animation.INFINITE);
        return alphaAnimation;
    }

    /**
     * 戻るボタン非表示
     *
     * @brief 戻るボタン非表示制御
     * @pre なし
     * @post なし
     */
    public final void hideBackButton() {
        if (backButton != null) {
            backButton.setVisibility(GONE);
        }
    }
    /**
     * 戻るボタン表示
     *
     * @brief 戻るボタン表示制御
     * @pre なし
     * @post なし
     */
    public final void showBackButton() {
        if (backButton != null) {
            backButton.setVisibility(VISIBLE);
        }
    }

    /**
     * クリアボタン非表示
     *
     * @brief クリアボタン非表示制御
     * @pre なし
     * @post なし
     */
    public final void hideClearButton() {
        if (clearButton != null) {
            clearButton.setVisibility(GONE);
        }
    }
    /**
     * クリアボタン表示
     *
     * @brief クリアボタン表示制御
     * @pre なし
     * @post なし
     */
    public final void showClearButton() {
        if (clearButton != null) {
            clearButton.setVisibility(VISIBLE);
        }
    }

    /**
     * 情報ボタン非表示
     *
     * @brief 情報ボタン非表示制御
     * @pre なし
     * @post なし
     */
    public final void hideInfoButton() {
        if (infoButton != null) {
            infoButton.setVisibility(GONE);
        }
    }
    /**
     * 情報ボタン表示
     *
     * @brief 情報ボタン表示制御
     * @pre なし
     * @post なし
     */
    public final void showInfoButton() {
        if (infoButton != null) {
            infoButton.setVisibility(VISIBLE);
        }
    }

    /**
     * 情報ボタン画像変更
     * @param modeChannel チャンネルステータス
     * @brief 状態に応じた情報ボタンを表示する
     * @pre なし
     * @post なし
     */
    public void setInformationResource(AppUtils.DeviceMode modeChannel) {
        // infoButton is used without a null check here, so the layout must contain
        // headerInformationButton before this is called.
        if(modeChannel == AppUtils.DeviceMode.Tens) {
            infoButton.setImageResource(R.drawable.icon_info_android_white);
        } else {
            infoButton.setImageResource(R.drawable.icon_info_android_black);
        }
    }

    public interface TabListener {
        void onBackClick(View view);
        void onTabClick(int index);
        void onInfoClick(View view);
        void onClearClick(View view);
        void onChangeClick();
    }
}
