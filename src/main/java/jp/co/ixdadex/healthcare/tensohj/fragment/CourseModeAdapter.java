/*
 * Supplies course-mode rows to a list. Each row shows an item's modeName, and its title is tinted
 * by the item's selected flag and mode: mensGreen for a selected Microcurrent item, tensPink for
 * any other selected item, and textWhite when unselected. The items list is assigned directly by
 * package code after construction and must be set before the list asks for a count. Each bound row
 * is also stored in viewCache under its position, and the tint is applied through that cached
 * entry.
 */
package jp.co.ixdadex.healthcare.tensohj.fragment;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;

import jp.co.ixdadex.healthcare.tensohj.R;
import jp.co.ixdadex.healthcare.tensohj.dialog.AppUtils;
import jp.co.ixdadex.healthcare.tensohj.settings.records.ListModeItem;

/**
 * コース選択リスト サブクラス<br>
 * アダプタ
 *
 */
public final class CourseModeAdapter extends BaseAdapter {

    /** インフレーター */
    private LayoutInflater inflater;

    /** コース選択リスト */
    ArrayList<ListModeItem> items;

    /** ビュー一時保存 */
    private SparseArray<View> viewCache;

    /**
     * 【コンストラクタ】
     *
     * @param context コンテキスト
     */
    public CourseModeAdapter(Context context) {
        super();
        this.inflater = null;
        this.viewCache = new SparseArray<>();
        // Only the inflater is kept from the constructor's context; colours are resolved later
        // from the parent's context.
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        // No null check here, so items must be assigned before the adapter is attached, or this
        // throws NullPointerException.
        return items.size();
    }

    @Override
    public Object getItem(int index) {
        return items.get(index);
    }

    @Override
    public long getItemId(int index) {
        // The position doubles as the id, so ids follow row order rather than the items
        // themselves.
        return index;
    }

    @Override
    public View getView(int index, View convertView, ViewGroup parent) {
        View view = convertView;

        // A recycled row is reused as is, so every field it shows must be rewritten below.
        if (view == null) {
            view = inflater.inflate(R.layout.course_mode_list_item, parent, false);
        }

        String strName;
        strName = items.get(index).modeName;

        ((TextView) view.findViewById(R.id.title)).setText(strName);
        // This overwrites any earlier entry for the position, so viewCache.get(index) below
        // returns the view just bound; one recycled view can end up stored under several
        // positions.
        viewCache.put(index, view);

        // Both branches set a text colour because a recycled row may still carry the previous
        // row's tint.
        if (items.get(index).selected) {
            Context context = parent.getContext();
            items.get(index).selected = true;
            if (context != null) {
                if (items.get(index).mode == AppUtils.CourseMode.Microcurrent) {
                    // マイクロカレント
                    ((TextView) viewCache.get(index).findViewById(R.id.title)).setTextColor(ContextCompat.getColor(context, R.color.mensGreen));
                } else {
                    // TENS
                    ((TextView) viewCache.get(index).findViewById(R.id.title)).setTextColor(ContextCompat.getColor(context, R.color.tensPink));

                }
            }
        } else {
            Context context = parent.getContext();
            items.get(index).selected = false;
            // Without a context the colour step is skipped and the row keeps whatever colour it
            // last had.
            if (context != null) {
                // 選択解除
                ((TextView) viewCache.get(index).findViewById(R.id.title)).setTextColor(ContextCompat.getColor(context, R.color.textWhite));
            }
        }

        return view;
    }

}
