/*
 * Shows a balloon popup with a course label and a minute count, whose arrow points at an anchor
 * view. showPopup resets the layout params, re-inflates the content, places the arrow and
 * registers layoutListener. The listener is registered on the anchor's observer if the anchor has
 * no height yet, and on the popup's own observer otherwise. After layout the listener sets the
 * popup's height and margins and the arrow's offset, then removes itself, and onLayout then posts
 * showRunnable. The popup must already sit in a parent that gives it MarginLayoutParams.
 */
package jp.co.ixdadex.healthcare.tensohj.fragment.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import jp.co.ixdadex.healthcare.tensohj.R;

/**
 * 治療待機中ポップアップ。
 *
 */
public final class TreatmentWaitPopup extends RelativeLayout {

    /** アンカーView。 */
    private View anchorView;

    /** 矢印ギミック。 */
    private ImageView arrowView;

    /** 矢印方向。 */
    private boolean arrowAbove;

    /** アンカーレイアウト未完了フラグ。 */
    private boolean anchorLayoutPending;

    /** 表示用ランナブル。 */
    private Runnable showRunnable = new Runnable() {

        @Override
        public void run() {
            // Posted from onLayout, so the popup becomes visible after the layout pass that placed
            // it.
            setVisibility(VISIBLE);
        }
    };

    /** レイアウトリスナー。 */
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener =
        new ViewTreeObserver.OnGlobalLayoutListener() {

        @Override
        public void onGlobalLayout() {
            final int[] location = new int[2];
            final int screenWidth = getMeasuredWidth();
            final int arrowDiff = Math.round(getContext().getResources().getDimension(
                    R.dimen.treatment_wait_popup_arrow_difference));
            final int sideMargin = Math.round(getContext().getResources().getDimension(
                    R.dimen.treatment_wait_side_margin));

            // 横向き時は処理を行わない
            if (getRootView().getWidth() > getRootView().getHeight()) {
                // In landscape the listener returns before it removes itself, so it runs again on
                // each later layout.
                return;
            }

            // ウィンドウ全幅で描画しているので、全幅指定の左右マージンだけを変更して
            // 位置とサイズを変更する

            final MarginLayoutParams popupLayout = (MarginLayoutParams) getLayoutParams();

            // 縦幅を設定
            if (arrowAbove) {
                // Popup本体の高さは矢印上端からフキダシ下端まで
                popupLayout.height = findViewById(R.id.balloon).getBottom()
                        - findViewById(R.id.arrow).getTop();
            } else {
                // Popup本体の高さはフキダシ上端から矢印下端まで
                popupLayout.height = findViewById(R.id.arrow).getBottom()
                        - findViewById(R.id.balloon).getTop();
            }

            // Popup本体の幅の半分
            final int popupHalfWidth = findViewById(R.id.frame).getWidth() / 2;

            // A screen x outside 0..screenWidth is shifted by one width: with a width of 1080, x
            // 1200 becomes 120 and x -100 becomes 980.
            anchorView.getLocationOnScreen(location);
            // 画面外の座標を画面内に補正する
            if (location[0] > screenWidth) {
                location[0] -= screenWidth;
            } else if (location[0] < 0) {
                location[0] += screenWidth;
            }
            // The anchor's horizontal centre, which both balloon and arrow aim at: x 100 with
            // width 80 gives 140.
            final int balloonLeft = location[0] + anchorView.getWidth() / 2;

            // アンカー中心に合わせたポップアップが画面内に収まるか？
            if (balloonLeft >= popupHalfWidth + sideMargin
                    && balloonLeft + popupHalfWidth + sideMargin <= screenWidth) {

                // ポップアップをアンカー中心に合わせる
                popupLayout.leftMargin = balloonLeft - popupHalfWidth;
            } else {

                // With a screen of 1080, a half popup of 300 and a margin of 20, centring needs a
                // centre between 320 and 760. A centre of 140 misses the middle band of 500..580
                // and gets leftMargin 20.
                final int gimmickHalfWidth = screenWidth / 2;
                final int anchorHalfWidth = anchorView.getWidth() / 2;

                // アンカーが画面中央にかかっているか？
                if (balloonLeft >= gimmickHalfWidth - anchorHalfWidth
                        && balloonLeft <= gimmickHalfWidth + anchorHalfWidth) {

                    // フキダシはセンター位置に表示
                    popupLayout.leftMargin = gimmickHalfWidth - popupHalfWidth;
                } else if (balloonLeft < gimmickHalfWidth) {

                    // Balloonの左端がScreen内に収まるように変更
                    popupLayout.leftMargin = sideMargin;
                } else {

                    // Balloonの右端がScreen内に収まるように変更
                    popupLayout.leftMargin = screenWidth - popupHalfWidth * 2 - sideMargin;
                }
            }

            // 上マージンを設定
            if (arrowAbove) {
                // With the arrow above, the popup starts at the anchor's bottom, raised by
                // arrowDiff so the arrow overlaps it.
                popupLayout.topMargin = location[1] + anchorView.getHeight() - arrowDiff;
            } else {
                // With the arrow below, the popup ends at the anchor's top plus arrowDiff, which
                // is why the height is set first.
                popupLayout.topMargin = location[1] - popupLayout.height + arrowDiff;
            }

            // 矢印ギミックの表示位置を反映
            final MarginLayoutParams arrowLayout =
                    (MarginLayoutParams) arrowView.getLayoutParams();
            // The arrow's offset is relative to the popup and keeps its centre on the anchor: 140
            // - 20 - half the arrow width.
            arrowLayout.leftMargin = balloonLeft - popupLayout.leftMargin - arrowView.getWidth() / 2;

            // リスナーを削除
            (anchorLayoutPending
                    ? anchorView.getViewTreeObserver() : getViewTreeObserver()).removeOnGlobalLayoutListener(this);

            // The listener is removed from the observer chosen by anchorLayoutPending, the same
            // one showPopup used; the new layout applies the margins.
            requestLayout();
        }
    };

    /**
     * コンストラクタ。
     * @param context コンテキスト
     */
    public TreatmentWaitPopup(final Context context) {
        super(context);

        // Initial content only; showPopup discards it and inflates again on each call.
        LayoutInflater.from(context).inflate(R.layout.treatment_popup_layout, this);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onLayout(final boolean changed, final int l, final int t, final int r, final int b) {
        super.onLayout(changed, l, t, r, b);

        // 位置確定後に表示
        if (changed && t > 0) {
            // Shown only after a changed layout whose top is above zero, that is, once the
            // computed top margin has moved the popup down.
            post(showRunnable);
        }
    }

    /**
     * ポップアップを表示する。
     * @param courseMode コースモード
     * @param timeMin 時間(分)
     * @param arrowAbove 矢印方向
     * @param anchorView アンカーView
     */
    public void showPopup(final int courseMode, final int timeMin,
            final boolean arrowAbove, final View anchorView) {

        // Height and side margins go back to full-window values so measuring starts from the full
        // width again; the listener recomputes topMargin.
        final MarginLayoutParams popupLayout = (MarginLayoutParams) getLayoutParams();
        // 再設定
        popupLayout.height = MarginLayoutParams.MATCH_PARENT;
        popupLayout.leftMargin = 0;
        popupLayout.rightMargin = 0;

        // いったん全削除
        removeAllViews();
        // レイアウトを再読み込み
        LayoutInflater.from(getContext()).inflate(R.layout.treatment_popup_layout, this);

        // コースモード表示
        final TextView courseModeView = (TextView) findViewById(R.id.courseMode);
        // courseMode is a string resource id, and the same id picks the color: green for
        // microcurrent, pink for any other.
        courseModeView.setText(courseMode);
        if (courseMode == R.string.list_mode_microcurrent) {
            courseModeView.setTextColor(ContextCompat.getColor(getContext(), R.color.mensGreen));
        } else {
            courseModeView.setTextColor(ContextCompat.getColor(getContext(), R.color.tensPink));
        }

        // 時間表示
        final TextView timeView = (TextView) findViewById(R.id.timeMin);
        timeView.setText(String.valueOf(timeMin));

        // 矢印ギミックを取得
        arrowView = (ImageView) findViewById(R.id.arrow);

        // 矢印方向を記録
        this.arrowAbove = arrowAbove;

        // アンカーView
        this.anchorView = anchorView;

        // 矢印方向でギミックを置く位置とギミック画像を決める
        if (this.arrowAbove) {
            // With the arrow above, the balloon is pushed down by the up margin to make room for
            // it.
            arrowView.setImageResource(R.drawable.fukidasi_arrow_ue);
            final MarginLayoutParams balloonLayout =
                    (MarginLayoutParams) findViewById(R.id.balloon).getLayoutParams();
            balloonLayout.topMargin = Math.round(getContext().getResources().getDimension(
                    R.dimen.treatment_wait_popup_up_margin));
        } else {
            // With the arrow below, the arrow is placed under the balloon with the down margin.
            arrowView.setImageResource(R.drawable.fukidasi_arrow_sita);
            final MarginLayoutParams arrowLayout =
                    (MarginLayoutParams) arrowView.getLayoutParams();
            arrowLayout.topMargin = Math.round(getContext().getResources().getDimension(
                    R.dimen.treatment_wait_popup_down_margin));
            final RelativeLayout.LayoutParams relLayout =
                    (RelativeLayout.LayoutParams) arrowLayout;
            relLayout.addRule(RelativeLayout.BELOW, R.id.balloon);
        }

        // アンカーViewのレイアウト完了を待つ
        if (this.anchorView.getHeight() == 0) { // 未完の場合
            // A zero height means the anchor is not laid out yet; the flag tells the listener
            // which observer to detach from.
            anchorLayoutPending = true;
            this.anchorView.getViewTreeObserver().
                        addOnGlobalLayoutListener(layoutListener);
        } else { // 完了の場合
            getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        }
    }
}
