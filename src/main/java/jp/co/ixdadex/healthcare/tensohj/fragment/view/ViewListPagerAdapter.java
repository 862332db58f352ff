package jp.co.ixdadex.healthcare.tensohj.fragment.view;

import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * The Class ViewListPagerAdapter : the adapter for page view .
 */
public final class ViewListPagerAdapter extends androidx.viewpager.widget.PagerAdapter {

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
     * @see androidx.viewpager.widget.PagerAdapter#instantiateItem(android.view.ViewGroup,
     * int)
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = views.get(position);
        // The view itself is returned as the page key. It must not already have a parent when
        // added.
        container.addView(view);
        return view;
    }

    /*
     * (non-Javadoc)
     *
     * @see androidx.viewpager.widget.PagerAdapter#destroyItem(android.view.ViewGroup,
     * int, java.lang.Object)
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {

        container.removeView((View) object);
    }

    /*
     * (non-Javadoc)
     *
     * @see androidx.viewpager.widget.PagerAdapter#getCount()
     */
    @Override
    public int getCount() {
        return views.size();
    }

    /*
     * (non-Javadoc)
     *
     * @see androidx.viewpager.widget.PagerAdapter#isViewFromObject(android.view.View,
     * java.lang.Object)
     */
    @Override
    public boolean isViewFromObject(View arg0, Object arg1) {
        // Keys are the views themselves, so a page matches only its own view.
        return arg0.equals(arg1);
    }
    //  end class
}
