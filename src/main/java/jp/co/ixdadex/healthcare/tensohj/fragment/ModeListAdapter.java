/*
 * Shows a list whose entries are Android string resource ids, inflating one row per entry and
 * writing the resolved string into its title. The values list is public and starts empty, so
 * callers fill it directly.
 */
package jp.co.ixdadex.healthcare.tensohj.fragment;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import jp.co.ixdadex.healthcare.tensohj.R;

/**
 * コースリスト<br>
 * アダプタ
 */
public final class ModeListAdapter extends BaseAdapter {

    /** インフレーター */
    private LayoutInflater inflater;

    /** コースリスト */
    public ArrayList<Integer> values;

    /**
     * 【コンストラクタ】
     *
     * @param context コンテキスト
     */
    public ModeListAdapter(Context context) {
        super();
        inflater = null;
        // Starting with an empty list lets getCount return 0 instead of throwing before callers
        // add entries.
        values = new ArrayList<>();
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return values.size();
    }

    @Override
    public Object getItem(int index) {
        return values.get(index);
    }

    @Override
    public long getItemId(int index) {
        return index;
    }

    @Override
    public View getView(int index, View convertView, ViewGroup parent) {
        View view = convertView;

        if (view == null) {
            view = inflater.inflate(R.layout.mode_list_item, parent, false);
        }

        // The value goes to setText(int), which resolves it as a string resource, so each entry
        // must be a valid resource id and not a number meant for display.
        int value = values.get(index);
        ((TextView) view.findViewById(R.id.title)).setText(value);

        return view;
    }

}
