package jp.co.ixdadex.healthcare.tensohj.fragment;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;

import jp.co.ixdadex.healthcare.tensohj.R;

/**
 * Adapter for the list of course titles.
 */
public final class CourseListAdapter extends BaseAdapter
{
    /** Inflater object. */
    private LayoutInflater inflater = null;
    /** List to course items type. */
    public ArrayList<Integer> items = new ArrayList<Integer>();

    /**
     * Create class instance.
     *
     * @see BaseAdapter
     *
     * @param context Context when called.
     */
    public CourseListAdapter(Context context)
    {
        // Only the inflater is kept; the adapter holds no reference to the context itself.
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Get data set size.
     *
     * @see BaseAdapter
     *
     * @return Item count.
     */
    @Override
    public int getCount()
    {
        // items holds string resource ids. Each id is both the row text and the key that picks the
        // row's color and icon.
        return items.size();
    }

    /**
     * Get data corresponding to position.
     *
     * @see BaseAdapter
     *
     * @param position Position.
     * @return Title string resource id.
     */
    @Override
    public Object getItem(int position)
    {
        return items.get(position);
    }

    /**
     * Get position ID.
     *
     * @see BaseAdapter
     *
     * @param position Position.
     * @return Position ID.
     */
    @Override
    public long getItemId(int position)
    {
        // The item id is the position, so ids are not stable when items is changed.
        return position;
    }

    /**
     * Get the view for the data at position and set it.
     *
     * @see BaseAdapter
     *
     * @param position Position.
     * @param convertView View to represent the data of the indicated location.
     * @param parent  Parent ViewGroup.
     * @return View created.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View view = convertView;
        // Rows are recycled through convertView, so each branch below sets the icon visibility
        // explicitly instead of relying on the layout default.
        if (view == null)
        {
            view = inflater.inflate(R.layout.course_list_item, parent, false);
        }

        int titleId = items.get(position);
        TextView textTitle = (TextView) view.findViewById(R.id.title);
        View favoriteImage = (View) view.findViewById(R.id.favoriteIcon);

        textTitle.setText(titleId);
        textTitle.setVisibility(View.VISIBLE);

        // Only the microcurrent, tens and favorite ids get a color. The favorite icon is shown
        // only on the favorite row.
        switch (titleId)
        {
            case R.string.microcurrent:
                textTitle.setTextColor(ContextCompat.getColor(parent.getContext(), R.color.mensGreen));
                favoriteImage.setVisibility(View.GONE);
                break;

            case R.string.tens:
                textTitle.setTextColor(ContextCompat.getColor(parent.getContext(), R.color.tensPink));
                favoriteImage.setVisibility(View.GONE);
                break;

            case R.string.favorite:
                textTitle.setTextColor(ContextCompat.getColor(parent.getContext(), R.color.favoriteBlack));
                favoriteImage.setVisibility(View.VISIBLE);
                break;

            default:
                // Any other resource id hides both the title and the icon.
                textTitle.setVisibility(View.GONE);
                favoriteImage.setVisibility(View.GONE);
                break;
        }

        return view;
    }
}
