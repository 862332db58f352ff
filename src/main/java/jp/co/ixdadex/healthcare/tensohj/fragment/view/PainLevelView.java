/*
 * Shows five pain-level rows from select_feeling_layout and lets the user confirm one of them.
 * Each row's click handler turns the earlier pick off and the tapped row on, and keeps the pick in
 * selectedView; the OK handler reads that pick later. OK reports the pick to the listener and then
 * detaches the view from its parent, while Cancel only detaches it. The row handlers use okButton
 * although it is looked up after the loop, which works because no click can arrive while the
 * constructor runs.
 */
package jp.co.ixdadex.healthcare.tensohj.fragment.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import jp.co.ixdadex.healthcare.tensohj.R;

/**
 * 痛みレベル選択画面。
 *
 */
public final class PainLevelView extends RelativeLayout {

    /**
     * 痛みレベル選択画面リスナー。
     */
    public interface PainLevelListener {

        /**
         * 痛みレベル選択完了通知。
         * @param level 痛みレベル
         */
        void onPainLevelSelected(final byte level);
    }

    /** 痛みレベル選択画面リソースIDリスト。 */
    private static final int[][] levelResources = new int[][] {
        { R.id.painNo1, R.color.selectFeelingLv1, R.drawable.pain_icon_level_1_off, R.drawable.pain_icon_level_1_on },
        { R.id.painNo2, R.color.selectFeelingLv2, R.drawable.pain_icon_level_2_off, R.drawable.pain_icon_level_2_on },
        { R.id.painNo3, R.color.selectFeelingLv3, R.drawable.pain_icon_level_3_off, R.drawable.pain_icon_level_3_on },
        { R.id.painNo4, R.color.selectFeelingLv4, R.drawable.pain_icon_level_4_off, R.drawable.pain_icon_level_4_on },
        { R.id.painNo5, R.color.selectFeelingLv5, R.drawable.pain_icon_level_5_off, R.drawable.pain_icon_level_5_on }
    };

    /** 痛みレベル選択画面リスナー。 */
    private PainLevelListener listener;

    /** 痛みレベル選択ボタン選択済View。 */
    private View selectedView;

    /** 痛みレベル選択OKボタンView。 */
    private View okButton;

    /**
     * コンストラクタ。
     * @param context コンテキスト
     * @param listener 痛みレベル選択画面リスナー
     */
    public PainLevelView(final Context context, final PainLevelListener listener) {
        super(context);

        this.listener = listener;
        LayoutInflater.from(context).inflate(R.layout.select_feeling_layout, this);

        for (int i = 0; i < levelResources.length; i++) {
            // Each id in column 0 must exist in the inflated layout, or setTag below throws.
            final View painView = findViewById(levelResources[i][0]);
            // The tag is the row index: it selects the levelResources row used for styling and
            // becomes the reported level.
            painView.setTag(Integer.valueOf(i));
            painView.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(final View v) {
                    // 初期表示時以外
                    if (selectedView != null) {
                        // Index of the earlier pick, needed to restore its off icon from column 2.
                        final int selectedIndex = ((Integer) selectedView.getTag()).intValue();

                        // 選択済みボタン非選択状態へ
                        selectedView.setSelected(false);
                        // Removes the pain_base highlight added when the row was picked, and the
                        // three texts go back to gray.
                        selectedView.setBackground(null);
                        ((ImageView) selectedView.findViewById(R.id.painImage)).setImageResource(
                                levelResources[selectedIndex][2]);
                        ((TextView) selectedView.findViewById(R.id.no)).setTextColor(
                                ContextCompat.getColor(getContext(), R.color.selectFeelingGray));
                        ((TextView) selectedView.findViewById(R.id.painName)).setTextColor(
                                ContextCompat.getColor(getContext(), R.color.selectFeelingGray));
                        ((TextView) selectedView.findViewById(R.id.painSuffix)).setTextColor(
                                ContextCompat.getColor(getContext(), R.color.selectFeelingGray));
                    // 初期表示時
                    } else {
                        // Only the first pick enables OK, which starts faded and disabled; later
                        // taps leave it enabled.
                        okButton.setAlpha(1.0f);
                        okButton.setEnabled(true);
                    }

                    // Tapping the row that is already picked resets it above and restyles it here,
                    // so it stays picked.
                    selectedView = v;
                    final int index = ((Integer) selectedView.getTag()).intValue();

                    // タップ選択ボタン選択状態へ
                    selectedView.setSelected(true);
                    // On styling uses the column 3 icon and puts the column 1 level color on all
                    // three texts.
                    selectedView.setBackgroundResource(R.drawable.pain_base);
                    ((ImageView) selectedView.findViewById(R.id.painImage)).setImageResource(
                            levelResources[index][3]);
                    ((TextView) selectedView.findViewById(R.id.no)).setTextColor(
                            ContextCompat.getColor(getContext(), levelResources[index][1]));
                    ((TextView) selectedView.findViewById(R.id.painName)).setTextColor(
                            ContextCompat.getColor(getContext(), levelResources[index][1]));
                    ((TextView) selectedView.findViewById(R.id.painSuffix)).setTextColor(
                            ContextCompat.getColor(getContext(), levelResources[index][1]));
                }
            });
        }

        okButton = findViewById(R.id.okButton);
        // OK stays unusable until a row is picked, so selectedView is never null when its handler
        // runs.
        okButton.setEnabled(false);
        okButton.setAlpha(0.2f);
        okButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(final View v) {
                if (PainLevelView.this.listener != null) {
                    // The level is the zero-based row index, so the first row reports 0 and the
                    // fifth reports 4.
                    PainLevelView.this.listener.onPainLevelSelected(((Integer) selectedView.getTag()).byteValue());
                }

                // Detaching from the parent closes the chooser; with no parent, nothing is
                // removed.
                if ((ViewGroup) getParent() != null) {
                    ((ViewGroup) getParent()).removeView(PainLevelView.this);
                }
            }
        });

        final View cancelButton = findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(final View v) {
                // Cancel closes the chooser without notifying the listener.
                if ((ViewGroup) getParent() != null) {
                    ((ViewGroup) getParent()).removeView(PainLevelView.this);
                }
            }
        });
    }
}
