package jp.co.ixdadex.healthcare.tensohj.fragment.view;

import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * The Class ViewListPagerAdapter : the adapter for page view .
 */
public final class ViewListPagerAdapter extends androidx.viewpager.widget.a_2 {

    // list of views
    private ArrayList<View> views = new ArrayList<View>();

    /**
     * Adds the view.
     *
     * @param view
     *            the view
     */
    public void addView(View view) {
        // Appends a page. List order is page order, and nothing removes entries.
        views.add(view);
    }

    /*
     * (non-Javadoc)
     *
     * @see androidx.viewpager.widget.a_2#a(android.view.ViewGroup,
     * int)
     */
    @Override
    public Object a(ViewGroup container, int position) {
        View view = views.get(position);
        // The view itself is returned as the page key. It must not already have a parent when
        // added.
        container.addView(view);
        return view;
    }

    /*
     * (non-Javadoc)
     *
     * @see androidx.viewpager.widget.a_2#a(android.view.ViewGroup,
     * java.lang.Object)
     */
    @Override
    public void a(ViewGroup container, Object object) {

        container.removeView((View) object);
    }

    /*
     * (non-Javadoc)
     *
     * @see androidx.viewpager.widget.a_2#a()
     */
    @Override
    public int a() {
        return views.size();
    }

    /*
     * (non-Javadoc)
     *
     * @see androidx.viewpager.widget.a_2#a(android.view.View,
     * java.lang.Object)
     */
    @Override
    public boolean a(View arg0, Object arg1) {
        // Keys are the views themselves, so a page matches only its own view.
        return arg0.equals(arg1);
    }
    //  end class
}
