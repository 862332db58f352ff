/*
 * Pages through a fixed list of views that callers append with addView. Each view is added to the
 * pager's container when its page is needed and removed when the pager drops it, while the list
 * keeps every view alive. getPage returns a view by index and records that index in currentIndex.
 */
package jp.co.ixdadex.healthcare.tensohj.fragment;

import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayList;

/**
 * ページ切替型のリスト<br>
 * アダプタ
 */
public final class ViewListPagerAdapter extends PagerAdapter {

    /** ビューリスト */
    ArrayList<View> views;

    /** getPageで最後に取得したインデックス */
    int currentIndex;

    boolean enabled;

    /**
     * 【コンストラクタ】
     */
    public ViewListPagerAdapter() {
        views = new ArrayList<>();
    }

    /**
     * ページビューを追加
     */
    public void addView(View view) {
        // Append order sets page order.
        views.add(view);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The same instance is reused each time a page comes back, which works because destroyItem
        // detaches it first and a view can have only one parent.
        View view = views.get(position);
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object view) {
        container.removeView((View) view);
    }

    @Override
    public int getCount() {
        return views.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object obj) {
        return view.equals(obj);
    }

    /**
     * ページビュー取得
     */
    public View getPage(int index) {
        // An index at or past the end returns null and leaves currentIndex unchanged; a negative
        // index still throws from get.
        if (index >= views.size()) {
            return null;
        }
        currentIndex = index;
        return views.get(index);
    }

}
