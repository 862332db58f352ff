/*
 * Preference whose row contains a caution pad, and the pad's visibility can be set before or after
 * the row is bound. setPadVisibility stores the value and applies it once the pad view exists, and
 * each bind reapplies the stored value. After each bind the code waits for the row's next global
 * layout, then notifies listener once with this preference so callers can work with the laid-out
 * preferenceView.
 */
package jp.co.ixdadex.healthcare.tensohj.fragment.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import jp.co.ixdadex.healthcare.tensohj.R;

/**
 * 注意表示を含む<br>
 * プリファレンス
 */
public class CautionPreference extends Preference {

    /** Callbacks for CautionPreference */
    public interface Listener {
        /** Called when the layout of the preference view is ready. */
        void onReady(CautionPreference preference);
    }

    /** Listeners */
    public CautionPreference.Listener listener;

    /** 注意パッドの表示状態（GONEまたはVISIBLE） */
    private int padVisibility = View.GONE;

    /** 注意パッドの表示部 */
    private View padView;

    /** プリファレンスのビュー */
    public View preferenceView;

    /** サマリ */
    private TextView summaryView;

    /**
     * コンストラクタ
     *
     * @param context
     */
    public CautionPreference(Context context) {
        super(context);
    }

    /**
     * コンストラクタ
     *
     * @param context
     */
    public CautionPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * コンストラクタ
     *
     * @param context
     */
    public CautionPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /*
     * (非 Javadoc)
     * @see androidx.preference.Preference#onBindViewHolder(androidx.preference.PreferenceViewHolder)
     */
    @Override
    public void onBindViewHolder(final PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        padView     = holder.findViewById(R.id.cautionPad);
        // The stored value is reapplied because a bind may supply a different row view than the
        // last one.
        setPadVisibility(padVisibility);
        summaryView = (TextView) holder.findViewById(android.R.id.summary);
        preferenceView = holder.itemView;
        preferenceView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The layout listener removes itself first, so each bind produces at most one
                // onReady call.
                preferenceView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                // The listener is read when layout happens, not at bind time, so one assigned
                // between binding and layout is still called.
                if (CautionPreference.this.listener != null) {
                    CautionPreference.this.listener.onReady(CautionPreference.this);
                }
            }
        });
    }

    /**
     * 注意パッドの表示設定
     */
    public void setPadVisibility(int visibility) {
        // Before the first bind only the value is stored, and onBindViewHolder applies it later.
        if (padView != null) {
            padView.setVisibility(visibility);
        }
        padVisibility = visibility;
    }
}
