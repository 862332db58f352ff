/*
 * Renders favourite treatment records as rows. A record with a real treatment shows the course
 * name, coloured by treatment type, and its intensity value beside a clock image. A record whose
 * treatment is Unknown shows a no-data placeholder instead. The public items list is assigned by
 * callers; a null list yields zero rows and bare, unfilled row views.
 */
package jp.co.ixdadex.healthcare.tensohj.fragment;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;

import jp.co.ixdadex.healthcare.tensohj.R;
import jp.co.ixdadex.healthcare.tensohj.dialog.AppUtils;
import jp.co.ixdadex.healthcare.tensohj.settings.records.TreatmentRecord;
import jp.co.ixdadex.healthcare.tensohj.settings.DeviceController.TreatmentType;

/**
 * お気に入りリスト<br>
 * アダプタ
 */
public final class FavoriteAdapter extends BaseAdapter {

    /** インフレーター */
    private LayoutInflater inflater;

    /** お気に入りリスト */
    public ArrayList<TreatmentRecord> items;

    /**
     * 【コンストラクタ】
     *
     * @param context コンテキスト
     */
    public FavoriteAdapter(Context context) {
        super();
        inflater = null;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the list can be attached before the records are loaded.
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int index) {
        // An index at or past the end, or a null list, returns null instead of throwing; a
        // negative index still reaches get and throws.
        if (items == null || !(items.size() > index)) {
            return null;
        }
        return items.get(index);
    }

    @Override
    public long getItemId(int index) {
        return index;
    }

    @Override
    public View getView(int index, View convertView, ViewGroup parent) {
        View view = convertView;

        if (view == null) {
            view = inflater.inflate(R.layout.favorite_list_item, parent, false);
        }
        // Returns the inflated row unfilled when no records are set.
        if (items == null) {
            return view;
        }
        Context context = parent.getContext();

        if (context == null) {
            return view;
        }

        TreatmentType treatment = items.get(index).treatment;
        TextView courseText = ((TextView) view.findViewById(R.id.course));
        // Unknown marks an empty favourite slot. Both branches set text, size, colour and every
        // visibility, so a recycled row never keeps the other branch's state.
        if(treatment == TreatmentType.Unknown) {
            // お気に入りが未登録の場合
            courseText.setText(R.string.no_data);
            // The size is given in raw pixels from a dimension resource, so the dimen already
            // carries its density scaling.
            courseText.setTextSize(TypedValue.COMPLEX_UNIT_PX, parent.getContext().getResources().getDimension(R.dimen.no_data_font_size));
            courseText.setTextColor((ContextCompat.getColor(context, R.color.black)));
            view.findViewById(R.id.clockImage).setVisibility(View.GONE);
            // INVISIBLE keeps the time field's space in the layout, while the clock and unit
            // labels are removed with GONE.
            view.findViewById(R.id.time).setVisibility(View.INVISIBLE);
            view.findViewById(R.id.min).setVisibility(View.GONE);
        } else {
            // The course label comes from converting the treatment type to a CourseMode and
            // looking up that mode's string id.
            courseText.setText(AppUtils.getCourseModeStringId(AppUtils.toCourseMode(treatment)));
            courseText.setTextSize(TypedValue.COMPLEX_UNIT_PX, parent.getContext().getResources().getDimension(R.dimen.treatment_setting_list_font_size));
            // Microcurrent is coloured microCurrentGreen, and every other known treatment is
            // coloured tensPink.
            if (treatment == TreatmentType.Microcurrent) {
                // マイクロカレント
                ((TextView) view.findViewById(R.id.course)).setTextColor(ContextCompat.getColor(parent.getContext(), R.color.microCurrentGreen));
            } else {
                // TENS
                ((TextView) view.findViewById(R.id.course)).setTextColor(ContextCompat.getColor(parent.getContext(), R.color.tensPink));
            }

            // Restores views that a placeholder row may have hidden before this row was recycled.
            view.findViewById(R.id.clockImage).setVisibility(View.VISIBLE);
            ((TextView) view.findViewById(R.id.time)).setText(Integer.toString(items.get(index).intensity));
            view.findViewById(R.id.time).setVisibility(View.VISIBLE);
            view.findViewById(R.id.min).setVisibility(View.VISIBLE);
        }


        return view;
    }

}
