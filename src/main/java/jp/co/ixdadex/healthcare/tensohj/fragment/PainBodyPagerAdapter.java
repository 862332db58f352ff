/*
 * Pages through pain history records, building one PainBodyView per record, or a single
 * placeholder page when the list is empty. setPainRecords must be called before the pager asks for
 * pages, because getCount and instantiateItem read items without a null check. Each page is told
 * whether a page exists before and after it, and it receives the shared listener.
 */
package jp.co.ixdadex.healthcare.tensohj.fragment;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayList;

import jp.co.ixdadex.healthcare.tensohj.R;
import jp.co.ixdadex.healthcare.tensohj.analytics.PainHistoryStore;
import jp.co.ixdadex.healthcare.tensohj.fragment.view.PainBodyView;
import jp.co.ixdadex.healthcare.tensohj.fragment.view.PainBodyView.PainBodyListener;

/**
 * Pain body pager adapter
 */
public final class PainBodyPagerAdapter extends PagerAdapter {

    /** コンテキスト */
    private Context context;

    /** List of pain data */
    ArrayList<PainHistoryStore.PainRecord> items;

    /** Listener */
    private PainBodyListener listener;

    /**
     * コンストラクタ
     *
     * @param context
     */
    public PainBodyPagerAdapter(Context context) {
        this.context = context;
    }

    /**
     * 痛み履歴データを設定
     *
     * @param painHistoryStore 痛み履歴
     */
    public void setPainRecords(ArrayList<PainHistoryStore.PainRecord> painHistoryStore, PainBodyListener _listener) {
        // The list is kept by reference, and the same listener is handed to every page built
        // afterwards.
        this.items = painHistoryStore;
        this.listener = _listener;
    }

    /*
     * (非 Javadoc)
     * @see androidx.viewpager.widget.PagerAdapter#instantiateItem(android.view.ViewGroup, int)
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view;
        // An empty list gets the placeholder layout; getCount reports 1 in that case, so only
        // position 0 is ever requested.
        if (items.size() > 0) {
            // The two flags say whether a previous or next page exists. With 3 records, page 0
            // gets (false, true), page 1 gets (true, true) and page 2 gets (true, false); a single
            // record gets (false, false).
            view = new PainBodyView(context, items.get(position), position != 0, position != getCount() - 1, listener);
        } else {
            view = View.inflate(context, R.layout.no_data_pain_body_view_layout, null);
        }
        // The page view itself is returned as the key object, which isViewFromObject matches by
        // equals and destroyItem casts back to View.
        container.addView(view);
        return view;
    }

    /*
     * (非 Javadoc)
     * @see androidx.viewpager.widget.PagerAdapter#destroyItem(android.view.ViewGroup, int, java.lang.Object)
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    /*
     * (非 Javadoc)
     * @see androidx.viewpager.widget.PagerAdapter#getCount()
     */
    @Override
    public int getCount() {
        if (items.size() == 0) {
            // データなしの場合は、1ページモードで開く
            return 1;
        }
        return items.size();
    }

    /*
     * (非 Javadoc)
     * @see androidx.viewpager.widget.PagerAdapter#isViewFromObject(android.view.View, java.lang.Object)
     */
    @Override
    public boolean isViewFromObject(View view, Object obj) {
        return view.equals(obj);
    }

}
