/*
 * Runs a pain-history screen with two tabs. One tab adds a pain entry; the other reviews past
 * entries either as a list or as pages of body views. RootActivity shows each tab's nested
 * fragment. The outer fragment owns one ArrayList of PainRecord, and the list and body-view
 * fragments adopt it by reference once they find the outer fragment by its TAG, so records loaded
 * or cleared in one mode show up in the other. Records are paged in from PainHistoryStore by
 * timestamp. Saving a new entry switches the outer fragment to the history tab. Children call
 * sendMessage so the header info button is visible in body view only.
 */
package jp.co.ixdadex.healthcare.tensohj.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import io.realm.Realm;
import io.realm.RealmResults;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import jp.co.ixdadex.healthcare.tensohj.R;
import jp.co.ixdadex.healthcare.tensohj.activity.RootActivity;
import jp.co.ixdadex.healthcare.tensohj.analytics.AnalyticsScreenTracker;
import jp.co.ixdadex.healthcare.tensohj.analytics.EventLogger;
import jp.co.ixdadex.healthcare.tensohj.analytics.PainHistoryStore;
import jp.co.ixdadex.healthcare.tensohj.analytics.PainHistoryStore.PainReading;
import jp.co.ixdadex.healthcare.tensohj.analytics.PainHistoryStore.PainRecord;
import jp.co.ixdadex.healthcare.tensohj.dialog.AppUtils;
import jp.co.ixdadex.healthcare.tensohj.dialog.DialogUtils;
import jp.co.ixdadex.healthcare.tensohj.dialog.Logger;
import jp.co.ixdadex.healthcare.tensohj.fragment.view.PainBodyView;
import jp.co.ixdadex.healthcare.tensohj.fragment.view.PainLevelView;
import jp.co.ixdadex.healthcare.tensohj.settings.RegionSettings;
import jp.co.ixdadex.healthcare.tensohj.settings.records.PainHistory;

/**
 * {@link Fragment} for pain history.
 */
public class HistoryFragment extends BaseFragment implements View.OnClickListener {

	/**
	 * The nested fragments look up this fragment through the activity's support fragment manager
	 * by this tag, so it must match the tag under which the fragment is added.
	 */
	public static final String TAG = HistoryFragment.class.getName();

	// add pain or pain history list button on tab
	private View tabButtons[] = new View[2];

	/**
	 * sendMessage dereferences this field without a null check, so it must be assigned in
	 * onCreateView, which only happens when an activity is attached, before any sendMessage call.
	 */
	private View headerInfoButton;

	/**
	 * The background drawable of this container and the colors of its two labels show which tab is
	 * selected.
	 */
	private View tabContainer;

	/**
	 * Set true each time this fragment is shown again and cleared after every switch to the
	 * history tab, so only the first tap on the history tab after the screen reappears animates.
	 */
	private boolean animateSwitch;
	
	/**
	 * This single list is shared. HistoryListFragment and PainHistoryBodyViewFragment assign it to
	 * their own records field, so a load or clear in either mode changes the other's cache. It is
	 * package-private so those nested classes can reach it.
	 */
	ArrayList<PainRecord> painRecords = new ArrayList<>();

	public HistoryFragment() {
		// fragmentName is a BaseFragment field; it gets the same value that serves as the fragment
		// manager tag.
		this.fragmentName = TAG;
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// When the base class has flagged a pending restart, the method returns before the service
		// connection is attempted.
		if(this.restartPending) return;
				
		this.connectService(false);
	}

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		
		// create view
        final View view = inflater.inflate(R.layout.history_layout, container, false);

        // selection buttons on tab
        this.tabContainer = view.findViewById(R.id.painHistoryTab);
        // The selected tab's button is kept disabled so tapping it again fires nothing. The
        // add-pain tab starts selected, so button 0 is disabled and button 1 enabled, matching the
        // child that is shown below.
        this.tabButtons[0] = view.findViewById(R.id.painTab1);
        this.tabButtons[1] = view.findViewById(R.id.painTab2);
        this.tabButtons[0].setOnClickListener(this);
        this.tabButtons[0].setEnabled(false);
        this.tabButtons[1].setOnClickListener(this);
        this.tabButtons[1].setEnabled(true);

        // tab selection
        if (this.getActivity() != null) {
            final RootActivity activity = (RootActivity)getActivity();
            // Shows the add-pain child without animation, so the initial button states above agree
            // with what is on screen.
            activity.showPainHistory(AddPainFragment.TAG, false, true);
            
            this.headerInfoButton = view.findViewById(R.id.headerInformationButton);
            // Opens the same full-screen guidance level that PainHistoryBodyViewFragment shows
            // once on first use. The guard runs first and a true result cancels the click.
            this.headerInfoButton.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View view) {
	        		if(getActivity() != null) {
	        			if(AppUtils.tryGuard(false)) return;
	        			activity.showFullScreenGuidance(AppUtils.Level.LEVEL_4);
	        		}
	            }
	        });
        }
        
        // The header info button starts hidden. Only PainHistoryBodyViewFragment passes true to
        // make it visible.
        this.sendMessage(false);

        return view;
    }

	@Override
    public void onDestroyView() {
		super.onDestroyView();
    }

	@Override
	public final String getScreenName() {
		// Reports the add-pain fragment's screen name while it is visible. Otherwise it falls back
		// to the body-view fragment's tag, whichever history mode is actually showing.
		Fragment currentFragment = getFragmentManager().findFragmentByTag(AddPainFragment.TAG);
		if(currentFragment != null && currentFragment.isVisible()) return AnalyticsScreenTracker.getFragmentScreenName(currentFragment);
		return AnalyticsScreenTracker.getFragmentScreenName(getFragmentManager().findFragmentByTag(PainHistoryBodyViewFragment.TAG));
	}

	@Override
    public void onClick(final View v) {
		// select add pain or pain history list
        if (v == this.tabButtons[0]) {
            // Switching to add pain never animates. Switching to history animates only while
            // animateSwitch is armed.
            this.switchTab(true, false);
        } else if (v == this.tabButtons[1]) {
            this.switchTab(false, this.animateSwitch);
        }
	}

	/**
	 * A true addsPain selects the left (add pain) tab; false selects the right (history) tab and
	 * always shows the body-view fragment, not the list. Each branch disables the chosen button,
	 * enables the other, and paints the chosen label white and the other black. Nothing changes
	 * while the fragment is detached from an activity.
	 */
	public final void switchTab(final boolean addsPain, final boolean animate) {
		final RootActivity activity = (RootActivity) this.getActivity();
		if(activity != null) {
			if (addsPain) {
				this.tabContainer.setBackgroundResource(R.drawable.tab_left);
				this.tabButtons[0].setEnabled(false);
				this.tabButtons[1].setEnabled(true);
				((TextView) this.tabContainer.findViewById(R.id.textAddYourPain)).setTextColor(ContextCompat.getColor(this.getContext(), R.color.textWhite));
				((TextView) this.tabContainer.findViewById(R.id.textPainHistory)).setTextColor(ContextCompat.getColor(this.getContext(), R.color.textBlack));
				activity.showPainHistory(AddPainFragment.TAG, animate, false);
			} else {
				this.tabContainer.setBackgroundResource(R.drawable.tab_right);
				this.tabButtons[1].setEnabled(false);
				this.tabButtons[0].setEnabled(true);
				((TextView) this.tabContainer.findViewById(R.id.textAddYourPain)).setTextColor(ContextCompat.getColor(this.getContext(), R.color.textBlack));
				((TextView) this.tabContainer.findViewById(R.id.textPainHistory)).setTextColor(ContextCompat.getColor(this.getContext(), R.color.textWhite));
				activity.showPainHistory(PainHistoryBodyViewFragment.TAG, animate, false);
				// Disarms the animation, so later taps on the history tab switch instantly until
				// onHiddenChanged arms it again.
				this.animateSwitch = false;
			}
		}
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// When this fragment becomes visible again while either history child is not hidden, it
		// resets to the add-pain tab with animation, so the screen always comes back on the add
		// tab. It then arms animateSwitch for the next history tap.
		if(!hidden) {
			if(this.getActivity() != null) {
				FragmentManager fragmentManager = this.getActivity().getSupportFragmentManager();
				Fragment bodyFragment = fragmentManager.findFragmentByTag(PainHistoryBodyViewFragment.TAG);
				Fragment listFragment = fragmentManager.findFragmentByTag(HistoryListFragment.TAG);
				if((bodyFragment != null && !bodyFragment.isHidden()) || (listFragment != null && !listFragment.isHidden()))
					this.switchTab(true, true);
				this.animateSwitch = true;
			}
			// The header button is hidden again because the add-pain tab is the one showing at
			// this point.
			this.sendMessage(false);
		}
	}

	/**
	 * A true value shows the header info button. A false value sets it to GONE rather than
	 * INVISIBLE, so it takes no space in the header.
	 */
	public final void sendMessage(boolean frombodyView) {
		if(frombodyView) this.headerInfoButton.setVisibility(View.VISIBLE);
		else this.headerInfoButton.setVisibility(View.GONE);
	}

	/**
	 * Shows the history as rows, one row per body part that has a level in each record. Records
	 * are flattened ten at a time as the user scrolls to the end.
	 */
	public static class HistoryListFragment extends Fragment {

		/**
		 * This tag is a fixed literal, unlike the other tags that come from class names, so
		 * renaming or moving the class does not change it. The body-view fragment passes it to
		 * switchHistoryView.
		 */
		public static final String TAG = "jp.co.ixdadex.healthcare.tensohj.fragment.HistoryFragment$a";

		/**
		 * Number of records from records already flattened into entries, which is also the index
		 * of the next record to flatten. It is rewound to zero when the fragment is hidden.
		 */
		private int loadedCount;

		/**
		 * Replaced in onCreateView by the outer fragment's shared painRecords when that fragment
		 * is found; otherwise this private list is used.
		 */
		private ArrayList<PainRecord> records = new ArrayList<>();

        /**
         * The adapter holds this same list object, so appendPage adds rows to it directly. The
         * adapter still needs setEntries to refresh its cached count.
         */
        ArrayList<PainReading> entries = new ArrayList<>();

        @SuppressWarnings("synthetic-access")
		private HistoryListAdapter adapter;

        private ListView listView;

        /**
         * Called when the last row is rendered. setEntries must run before notifyDataSetChanged
         * because the adapter's count is only updated there, not read from the list.
         */
        private HistoryListAdapter.DataChangeListener adapterListener = new HistoryListAdapter.DataChangeListener() {
            @Override
            public final void onNearEnd() {
                if (HistoryListFragment.this.appendPage()) {
					HistoryListFragment.this.adapter.setEntries(HistoryListFragment.this.entries);
                    HistoryListFragment.this.adapter.notifyDataSetChanged();
                }
            }
        };

		@Override
	    public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
		}

	    @Override
	    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
			super.onCreateView(inflater, container, savedInstanceState);
			
			// create view
	        final ViewGroup view = (ViewGroup) inflater.inflate(R.layout.pain_history_list_view_layout, container, false);

	        // list view and shared records
	        this.listView = view.findViewById(R.id.listView);
	        if (this.getActivity() != null) {
	            final HistoryFragment fragment = (HistoryFragment)this.getActivity().getSupportFragmentManager().findFragmentByTag(HistoryFragment.TAG);
	            if (fragment != null) {
	                // Adopts the shared cache, so records the body view has already loaded can be
	                // flattened without another store query.
	                this.records = fragment.painRecords;
	                fragment.sendMessage(false);
	            }
	        }
	        
	        // The first page must be appended before the adapter is built, because its constructor
	        // snapshots the row count.
	        this.appendPage();
	        this.adapter = new HistoryListAdapter(this.getContext(), this.entries, this.adapterListener);
	        this.listView.setAdapter(this.adapter);
	        // The empty view is shown whenever the adapter's count is zero.
	        this.listView.setEmptyView(view.findViewById(R.id.no_data));

	        // The list button is disabled because list mode is the current mode; only the
	        // body-view button switches.
	        view.findViewById(R.id.listViewButton).setEnabled(false);
	        view.findViewById(R.id.bodyViewButton).setOnClickListener(new View.OnClickListener() {
				@Override
	            public void onClick(final View v) {
	        		if (HistoryListFragment.this.getActivity() != null) {
	            		((RootActivity) HistoryListFragment.this.getActivity()).switchHistoryView(PainHistoryBodyViewFragment.TAG);
	        		}
	            }
			});

	        return view;
	    }

		@Override
		public void onHiddenChanged(boolean hidden) {
			super.onHiddenChanged(hidden);
			if(!hidden) {
				// When shown again after a hide, entries and loadedCount start from zero, so this
				// flattens the first page from the kept records cache and scrolls back to the top.
				this.appendPage();
	            this.adapter.setEntries(this.entries);
	            this.adapter.notifyDataSetChanged();
	            this.listView.setSelection(0);
	            if(this.getActivity() != null) {
	                HistoryFragment fragment = (HistoryFragment)this.getActivity().getSupportFragmentManager().findFragmentByTag(HistoryFragment.TAG);
	                if (fragment != null) { fragment.sendMessage(false); }
	            }
			}
			else {
				// When hidden, the rows are dropped and loading is rewound. The shared records
				// cache is kept, so the next show reuses it.
				this.entries.clear();
				this.adapter.setEntries(this.entries);
				this.adapter.notifyDataSetChanged();
				this.loadedCount = 0;
			}
		}

	    /**
	     * Returns false when the store's count is not above loadedCount. When the cache holds no
	     * unflattened record, it loads the next batch, starting from the timestamp of the last
	     * flattened record, or from now on the first page. It then flattens up to ten cached
	     * records. Example: with a cache of 12 records, the first call flattens 0–9 (loadedCount
	     * 10), the second flattens 10–11 without loading (min(12, 20) = 12), and the third loads
	     * from record 11's timestamp. The method returns true whenever the store count is higher,
	     * even if the load added nothing.
	     */
	    private boolean appendPage() {
			// load data
	        final int total = PainHistoryStore.getInstance().countPainData(this.getContext());
	        if (total <= this.loadedCount) {
	            return false;
	        }
	        if (this.records.size() <= this.loadedCount) {
	            // load the next page
	            final long startDate;
	            if (0 < this.loadedCount) {
	                startDate = this.records.get(this.loadedCount - 1).timestamp;
	            } else {
	                startDate = System.currentTimeMillis();
	            }
	            final ArrayList<PainRecord> list = PainHistoryStore.getInstance().loadPainData(this.getContext(), startDate);
	            this.records.addAll(list);
	        }

			// Counts records, not rows. Each record can add up to one row per body part.
			final int TOTAL_PAGE = 10;
			final int endIndex = Math.min(this.records.size(), this.loadedCount + TOTAL_PAGE);
			for(int index = this.loadedCount; index < endIndex; index++) {
				ArrayList<PainReading> readings = toEntries(this.records.get(index));
				this.entries.addAll(readings);
				this.loadedCount ++;
			}
	        
	        return true;
		}

		// one entry per body part that has a level (-1 means not entered)
		private static ArrayList<PainReading> toEntries(PainRecord record) {
			// Index i of the record's byte array becomes the BodyPart constant at position i, so
			// the stored byte order must line up with the enum order. Example: data {-1, 2, -1, …}
			// gives a single reading for the second constant with code 2.
			final byte values[] = record.getData();
			final ArrayList<PainReading> entries = new ArrayList<>();
			for (int i = 0; i < values.length; i++) {
				final byte value = values[i];
				if (value == -1) {
					continue;
				}
				entries.add(new PainReading(record.timestamp, record.label, AppUtils.enumAt(AppUtils.BodyPart.class, i), value));
			}
			return entries;
		}

		@SuppressWarnings("all")
		static final class HistoryListAdapter extends BaseAdapter {
	        private LayoutInflater inflater = null;

	        /**
	         * Held by reference from setEntries, so it is the fragment's own entries list and not
	         * a copy.
	         */
	        private ArrayList<PainReading> entries = new ArrayList<>();

	        private DataChangeListener listener;

	        /**
	         * A snapshot of the entries size taken in setEntries. getCount returns this value, so
	         * list changes are invisible to the ListView until setEntries runs again.
	         */
	        private int count;

	        HistoryListAdapter(final Context context, final ArrayList<PainReading> entries, final DataChangeListener listener) {
	            super();
	            this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	            this.listener = listener;
	            this.setEntries(entries);
	        }

	        /**
	         * Assigns the reference and caches its size. Callers repeat this before every
	         * notifyDataSetChanged.
	         */
	        final void setEntries(final ArrayList<PainReading> entries) {
	            this.entries = entries;
	            this.count = entries.size();
	        }

	        @Override
	        public final int getCount() {
	            return this.count;
	        }

	        @Override
	        public final Object getItem(final int position) {
	            return this.entries.get(position);
	        }

	        @Override
	        public final long getItemId(final int position) {
	            // Positions serve as ids, so ids are not stable across reloads.
	            return position;
	        }

	        @Override
	        public final View getView(final int position, final View convertView, final ViewGroup parent) {
	            // create view
	            final View view;
	            // Reuses a recycled row when one is offered and inflates a new one only otherwise.
	            if (convertView == null) {
	                view = this.inflater.inflate(R.layout.pain_history_list_view_list_item, parent, false);
	            } else {
	                view = convertView;
	            }

	            // check position
	            if (0 < position && (position + 1) >= this.entries.size()) {
	                if (this.listener != null) {
	                    this.listener.onNearEnd();
	                }
	            }

	            // get entry
	            PainReading entry = this.entries.get(position);

	            // set date and time
	            Calendar date = Calendar.getInstance();
	            // The formatted date is split on single spaces, and the -1 limit keeps trailing
	            // empty parts. With at least three parts, the first two are joined without a space
	            // for the date label and the third is the time. A fourth part is appended to the
	            // time after a space, so "A B C D" gives date "AB" and time "C D". With fewer than
	            // three parts, both labels stay a single space.
	            date.setTimeInMillis(entry.timestamp);
	            String dateTimeFormat = this.inflater.getContext().getResources().getString(R.string.treatment_history_date_format);
	            SimpleDateFormat dateFormat = new SimpleDateFormat(dateTimeFormat, RegionSettings.getInstance().locale);
	            String dateTime = dateFormat.format(date.getTime());
	            String dateValue = " ";
	            String timeValue = " ";
	            String values[] = dateTime.split(" ", -1);
	            if (values.length >= 3) {
	                dateValue = values[0] + values[1];
	                timeValue = values[2];
	                if (values.length == 4) {
	                    timeValue = timeValue + " " + values[3];
	                }
	            }
	            ((TextView)view.findViewById(R.id.dateLabel)).setText(dateValue);
	            ((TextView)view.findViewById(R.id.timeLabel)).setText(timeValue);

	            // set body parts
	            ((ImageView)view.findViewById(R.id.bodyPartTypeImage)).setImageResource((AppUtils.getBodyPartIconId(entry.type)));
	            ((TextView)view.findViewById(R.id.bodyLabel)).setText(AppUtils.getBodyPartStringId(entry.type));

	            // set level
	            int level = entry.code;
	            // The code is a row index into levelTable, so 0–4 are shown. Codes at or above the
	            // table length clear the level image and text instead.
	            if (level < levelTable.length) {
                    ((ImageView)view.findViewById(R.id.painLevelImage)).setImageResource(levelTable[level][0]);
                    ((TextView)view.findViewById(R.id.painLevel)).setText(levelTable[level][2]);
                    ((TextView)view.findViewById(R.id.painLevel)).setTextColor(ContextCompat.getColor(parent.getContext(), levelTable[level][1]));
	            } else {
	                ((ImageView)view.findViewById(R.id.painLevelImage)).setImageDrawable(null);
	                ((TextView)view.findViewById(R.id.painLevel)).setText(null);
	            }

	            return view;
	        }

	        /**
	         * Rows are display-only; returning false makes every row non-clickable.
	         */
	        @Override
	        public final boolean isEnabled(final int position) {
	            return false;
	        }

	        /**
	         * Implemented by the fragment to append the next page when getView binds the last row.
	         */
	        interface DataChangeListener {
	            void onNearEnd();
	        }
	    }

		// icon, color and label per pain level
		private static final int levelTable[][] = {
	        { R.drawable.pain_icon_level_2_s , R.color.selectFeelingLv1, R.string.two   }
	      , { R.drawable.pain_icon_level_4_s , R.color.selectFeelingLv2, R.string.four  }
	      , { R.drawable.pain_icon_level_6_s , R.color.selectFeelingLv3, R.string.six   }
	      , { R.drawable.pain_icon_level_8_s , R.color.selectFeelingLv4, R.string.eight }
	      , { R.drawable.pain_icon_level_10_s, R.color.selectFeelingLv5, R.string.ten   }
	    };
	}

	/**
	 * Shows pain history records as body view pages.
	 */
	public static class PainHistoryBodyViewFragment extends Fragment {

	    /**
	     * Shows one record per ViewPager page. It loads further records from the store when the
	     * user settles on the second-to-last page and deletes a record after a long press and
	     * confirmation.
	     */
	    public static final String TAG = PainHistoryBodyViewFragment.class.getName();

	    // body view pager
	    @SuppressWarnings("synthetic-access")
		private PainBodyPagerAdapter pagerAdapter;
		private ViewPager viewPager;
	    private ViewGroup bodyContainer;
        /**
         * Holds whichever dialog is open, either the delete question or the confirmation after
         * deleting, so onPause can dismiss it.
         */
        private AlertDialog deleteDialog;

	    // pain history records
	    private ArrayList<PainRecord> records = new ArrayList<>();

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			AnalyticsScreenTracker.sendFragmentScreenEvent(this);
		}

	    @Override
		@SuppressWarnings("synthetic-access")
	    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
			super.onCreateView(inflater, container, savedInstanceState);
			
			// create view
	        this.bodyContainer = (ViewGroup) inflater.inflate(R.layout.pain_history_body_view_layout, container, false);

	        // setup body view
	        this.viewPager = this.bodyContainer.findViewById(R.id.viewPager);
	        // Built before records is replaced by the shared list. setPainRecords below hands over
	        // the final list.
	        this.pagerAdapter = new PainBodyPagerAdapter(this.getContext());

	        if (this.getActivity() != null) {
	            // Adopts the shared cache and shows the header info button, which is only visible
	            // in body mode.
	            final HistoryFragment fragment = (HistoryFragment)this.getActivity().getSupportFragmentManager().findFragmentByTag(HistoryFragment.TAG);
	            if (fragment != null) {
	                this.records = fragment.painRecords;
	                fragment.sendMessage(true);
	            }
	        }
	        
	        // Appends a batch starting from now onto the shared list, after any records that list
	        // mode cached earlier.
	        final ArrayList<PainRecord> list = PainHistoryStore.getInstance().loadPainData(this.getContext(), System.currentTimeMillis());
            this.records.addAll(list);

	        this.pagerAdapter.setPainRecords(this.records, this.bodyListener);
	        this.viewPager.setAdapter(this.pagerAdapter);
	        this.viewPager.addOnPageChangeListener(this.pageChangeListener);
	        // Keeps three pages on each side of the current one alive in the ViewPager.
	        this.viewPager.setOffscreenPageLimit(3);

	        // show guidance once
	        boolean showGuidance = true;
	        final Context context = this.getContext();
	        if (context != null) {
	            showGuidance = context.getSharedPreferences("settings", Context.MODE_PRIVATE).getBoolean("KEY_GUIDANCE_TYPE_PAIN_HISTORY", true);
	        }
	        if (showGuidance && this.getActivity() != null) {
				RootActivity mainActivity = (RootActivity) this.getActivity();
				mainActivity.showFullScreenGuidance(AppUtils.Level.LEVEL_4);
				// save shown guidance
				if(mainActivity != null) {
					SharedPreferences.Editor editor = mainActivity.getSharedPreferences("settings", Context.MODE_PRIVATE).edit();
					editor.putBoolean("KEY_GUIDANCE_TYPE_PAIN_HISTORY", false);
					editor.apply();
				}
			}

	        // mode selection
	        this.bodyContainer.findViewById(R.id.bodyViewButton).setEnabled(false);
	        // Body mode is current, so its button is disabled and only the list button switches
	        // views.
	        this.bodyContainer.findViewById(R.id.listViewButton).setOnClickListener(new View.OnClickListener() {
				@Override
	            public void onClick(final View v) {
	        		if (PainHistoryBodyViewFragment.this.getActivity() != null) {
	            		((RootActivity)PainHistoryBodyViewFragment.this.getActivity()).switchHistoryView(HistoryListFragment.TAG);
	        		}
	            }
			});

	        return this.bodyContainer;
	    }

		@Override
		public void onPause() {
			super.onPause();
			// Dismisses whichever dialog deleteDialog holds so it does not stay open while the
			// fragment is paused.
			DialogUtils.dismissDialog(this.deleteDialog);
		}

		@Override
	    public void onDestroyView() {
			super.onDestroyView();
			// Pairs with the addOnPageChangeListener call in onCreateView; a recreated view
			// registers a new listener.
			this.viewPager.removeOnPageChangeListener(this.pageChangeListener);
	    }

		@Override
		public void onDestroy() {
			super.onDestroy();
		}

		@Override
		public void onHiddenChanged(boolean hidden) {
			super.onHiddenChanged(hidden);
			// Fragment's user-visible hint starts true, so the first hidden-state change in either
			// direction takes this branch, clears the hint, and does a full reload. Clearing
			// records also empties the list mode's cache. Setting the adapter again rebuilds the
			// pages, and the pager returns to the first, newest page.
			if(this.getUserVisibleHint()){
				this.setUserVisibleHint(false);
				this.records.clear();
				final ArrayList<PainRecord> list = PainHistoryStore.getInstance().loadPainData(this.getContext(), System.currentTimeMillis());
                this.records.addAll(list);
				this.pagerAdapter.setPainRecords(this.records, this.bodyListener);
				this.viewPager.setAdapter(this.pagerAdapter);
				this.viewPager.setCurrentItem(0);
				this.refreshHeader();
			}else if(!hidden){
                // On later shows, the kept records are rebound and the pages refreshed without
                // another store query.
                this.pagerAdapter.setPainRecords(this.records, this.bodyListener);
				this.pagerAdapter.notifyDataSetChanged();
				this.refreshHeader();
			}
		}

		/**
		 * Shows the header info button by calling sendMessage(true) on the outer fragment, if it
		 * is found.
		 */
		private void refreshHeader() {
			if(this.getActivity() != null){
				final HistoryFragment fragment = (HistoryFragment) this.getActivity().getSupportFragmentManager().findFragmentByTag(HistoryFragment.TAG);
				if (fragment != null) { fragment.sendMessage(true); }
			}
		} 

		// body view pager change listener
		@SuppressWarnings("synthetic-access")
		private ViewPager.SimpleOnPageChangeListener pageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
	        @Override
	        public final void onPageSelected(final int position) {
	        }
	        @Override
	        public final void onPageScrollStateChanged(final int state) {
	            // Acts when scrolling stops or settles. Loads more only when the current page is
	            // second-to-last. Example: with 10 records, page 8 qualifies; if the store holds
	            // 10 or fewer, 10 <= 8 + 2 means all records are cached and nothing loads.
	            // Otherwise the next batch starts at the timestamp of record 9, the last one
	            // cached.
	            if ((state == androidx.viewpager.widget.ViewPager.SCROLL_STATE_IDLE) || (state == androidx.viewpager.widget.ViewPager.SCROLL_STATE_SETTLING)) {
	                final int currentItem = PainHistoryBodyViewFragment.this.viewPager.getCurrentItem();
	                if (currentItem == (PainHistoryBodyViewFragment.this.records.size() - 2)) {
	                    // load the next page
	                    final int totalCount = PainHistoryStore.getInstance().countPainData(PainHistoryBodyViewFragment.this.getContext());
	                    if (totalCount <= (currentItem + 2)) {
	                        return;
	                    }
	                    final ArrayList<PainRecord> list = PainHistoryStore.getInstance().loadPainData(PainHistoryBodyViewFragment.this.getContext(), PainHistoryBodyViewFragment.this.records.get(currentItem + 1).timestamp);
	                    PainHistoryBodyViewFragment.this.records.addAll(list);
	                    PainHistoryBodyViewFragment.this.pagerAdapter.setPainRecords(PainHistoryBodyViewFragment.this.records, PainHistoryBodyViewFragment.this.bodyListener);
	                    // Setting the adapter again makes the ViewPager rebuild its pages with the
	                    // added records, and the next line restores the page the user was on.
	                    PainHistoryBodyViewFragment.this.viewPager.setAdapter(PainHistoryBodyViewFragment.this.pagerAdapter);
	                    PainHistoryBodyViewFragment.this.viewPager.setCurrentItem(currentItem);
	                }
	            }
	        }
	    };

	    // body view event listener
	    @SuppressWarnings("synthetic-access")
	    private PainBodyView.PainBodyListener bodyListener = new PainBodyView.PainBodyListener() {
	        @Override
	        public final void onLeftClick() {
	        	// ViewPager clamps out-of-range indexes, so this stays on the first page when
	        	// called there; onRightClick behaves the same way on the last page.
	        	PainHistoryBodyViewFragment.this.viewPager.setCurrentItem(PainHistoryBodyViewFragment.this.viewPager.getCurrentItem() - 1, true);
	        }
	        @Override
	        public final void onRightClick() {
	        	PainHistoryBodyViewFragment.this.viewPager.setCurrentItem(PainHistoryBodyViewFragment.this.viewPager.getCurrentItem() + 1, true);
	        }
	        // The date argument is matched against the PainHistory "date" field. Confirming
	        // deletes every row with that exact value, closes the realm on both branches, and then
	        // shows a confirmation. Dismissing the confirmation removes the adapter item at the
	        // current page rather than searching by date.
	        @Override
	        public final boolean onBodyLongPress(final long date) {
	            // show alert
	        	PainHistoryBodyViewFragment.this.deleteDialog = DialogUtils.showOkCancelDialog(PainHistoryBodyViewFragment.this.getContext(), R.string.delete_record_message, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

						// remove from database
						final PainHistoryStore store = PainHistoryStore.getInstance();
						final Context context = PainHistoryBodyViewFragment.this.getContext();
						Logger.logStart();
						if (context == null) {
							Logger.logError("no context");
						} else {
							final Realm realm = store.openRealm(context);
							if (realm == null) {
								Logger.logError("realm instance is null");
							} else {
								// Every stored row with this timestamp matches, so records that
								// share a timestamp are all deleted together.
								final RealmResults<PainHistory> results = realm.where(PainHistory.class).equalTo("date", Long.valueOf(date)).findAll();
								if (results != null && results.size() != 0) {
									// Realm writes must run inside a transaction, so the delete is
									// wrapped in begin and commit before the realm is closed.
									realm.beginTransaction();
									results.deleteAllFromRealm();
									realm.commitTransaction();
									realm.close();
									Logger.logEnd();
								} else {
									realm.close();
									Logger.logError("no data date:".concat(String.valueOf(date)));
								}
							}
						}

                        // Reassigns deleteDialog so that onPause also dismisses this confirmation.
                        PainHistoryBodyViewFragment.this.deleteDialog = DialogUtils.showOkDialog(PainHistoryBodyViewFragment.this.getContext(), R.string.pain_deleted_message, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int index) {
	                            // remove item
	                            final int currentItem = PainHistoryBodyViewFragment.this.viewPager.getCurrentItem();
	                            final PainBodyPagerAdapter adapter = PainHistoryBodyViewFragment.this.pagerAdapter;
	                            // Bounds check so removing at the current index cannot throw when
	                            // the pager is empty or out of step with the items.
	                            if (currentItem >= 0 && currentItem < adapter.items.size()) {
	                                adapter.items.remove(currentItem);
	                            }
                                // Setting the adapter again rebuilds the pages after the removal.
                                // The pager then tries to keep the same index, which falls onto
                                // the next record.
                                PainHistoryBodyViewFragment.this.viewPager.setAdapter(PainHistoryBodyViewFragment.this.pagerAdapter);
	                            PainHistoryBodyViewFragment.this.viewPager.setCurrentItem(currentItem);
	                        }
	                    });
					}
				});
	            return true;
	        }
	    };
	}

	/**
	 * Lets the user pick a pain level for each body part button, saves all levels as one record,
	 * and then switches the outer fragment to the history tab.
	 */
	public static class AddPainFragment extends Fragment {

		public static final String TAG = AddPainFragment.class.getName();

		private Button registerButton;

		// pain level selection
		private PainLevelView painPicker;

		/**
		 * The inflated layout. The picker overlay is not added here but to the activity's content
		 * view.
		 */
		private ViewGroup contentView;

		// levels of pain per body part
		private byte painLevels[] = new byte[painPartIds.length];

		// body part buttons
		private ImageButton painButtons[] = new ImageButton[painPartIds.length];

		// alpha value for grey out register button
		private float disabledAlpha, enabledAlpha;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			AnalyticsScreenTracker.sendFragmentScreenEvent(this);
		}

		@Override
	    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			super.onCreateView(inflater, container, savedInstanceState);
			
			// The alpha values for the register button come from dimen resources read as floats.
			// The same TypedValue is reused for both reads.
			TypedValue outValue = new TypedValue();
			this.getResources().getValue(R.dimen.disable_button_alpha, outValue, true);
			this.disabledAlpha = outValue.getFloat();
			this.getResources().getValue(R.dimen.enable_alpha, outValue, true);
			this.enabledAlpha = outValue.getFloat();

	        // create view
	        this.contentView = (ViewGroup)inflater.inflate(R.layout.pain_body_layout, container, false);
	        registerButton = (Button)this.contentView.findViewById(R.id.registrationButton);

	        // set up body part buttons
	        for (int i = 0; i < painPartIds.length; ++i) {
	            // Each button's tag stores its index into painPartIds and painLevels, which is how
	            // the shared click logic finds the body part.
	            this.painButtons[i] = (ImageButton)this.contentView.findViewById(painPartIds[i]);
	            this.painButtons[i].setTag(Integer.valueOf(i));
	            this.painButtons[i].setOnClickListener(new View.OnClickListener() {
	                @SuppressWarnings("synthetic-access")
					@Override
	                public final void onClick(final View v) {
	                    final int a = (Integer) v.getTag();
	                    // Tapping a part that already has a level clears it back to -1 and resets
	                    // its icon. The register button is disabled only when no part still has a
	                    // level; otherwise the method returns early and leaves it enabled.
	                    if (AddPainFragment.this.painLevels[a] != -1 ) {
	                        AddPainFragment.this.painLevels[a] = -1;
	                        ((ImageButton) AddPainFragment.this.contentView.findViewById(painPartIds[a])).setImageResource(R.drawable.pain_icon_base_off);
	                        for (int i = 0; i < AddPainFragment.this.painLevels.length; ++i) {
	                            if (AddPainFragment.this.painLevels[i] != -1 ) {
	                                return;
	                            }
	                        }
	                        AddPainFragment.this.registerButton.setEnabled(false);
	                        AddPainFragment.this.registerButton.setAlpha(AddPainFragment.this.disabledAlpha);
	                        return;
	                    }

	                    // A true guard result prevents the picker from opening.
	                    if(AppUtils.tryGuard(false)) return;

	                    // The picker is added as an overlay on the activity's content view. A
	                    // selected level is stored as 0–4, which indexes both levelIconIds here
	                    // and levelTable in list mode. Levels at or above five are ignored. The
	                    // first valid selection enables the register button.
	                    AddPainFragment.this.painPicker = new PainLevelView(AddPainFragment.this.getContext(), new PainLevelView.PainLevelListener() {
	                        @Override
	                        public final void onPainLevelSelected(final byte level) {
	                            if (level < levelIconIds.length) {
	                                AddPainFragment.this.painLevels[a] = level;
	                                ((ImageButton)AddPainFragment.this.contentView.findViewById(painPartIds[a])).setImageResource(levelIconIds[level]);
	                                if (!AddPainFragment.this.registerButton.isEnabled()) {
	                                    AddPainFragment.this.registerButton.setEnabled(true);
	                                    AddPainFragment.this.registerButton.setAlpha(AddPainFragment.this.enabledAlpha);
	                                }
	                            }
	                        }
	                    });
	                    ((ViewGroup)AddPainFragment.this.getActivity().getWindow().getDecorView().findViewById(android.R.id.content)).addView(AddPainFragment.this.painPicker);
	                }
	            });
	            // Assigned on every loop pass; each assignment replaces the previous one with an
	            // identical listener.
	            this.registerButton.setOnClickListener(new View.OnClickListener() {
	                @Override
	                public void onClick(final View v) {
	                    // save body part and levels
	                    PainHistoryStore.getInstance().savePainData(AddPainFragment.this.getContext(), AddPainFragment.this.painLevels);

	                    // update history and switch to body view fragment
	                    final HistoryFragment fragment = (HistoryFragment)((RootActivity)AddPainFragment.this.getActivity()).getSupportFragmentManager().findFragmentByTag(HistoryFragment.TAG);
	                    if (fragment != null) {
	                        EventLogger.logPainAreas(fragment, AddPainFragment.this.painLevels);
	                        // Switching to the history tab with animation shows the body-view
	                        // fragment.
	                        fragment.switchTab(false, true);
	                    }

	                    // reset selections
	                    AddPainFragment.this.resetSelection();
	                }
	            });

	            // Resets every part on each pass. After the loop, all levels are -1 and the
	            // register button is disabled and dimmed.
	            this.resetSelection();
	        }
	        return this.contentView;
	    }

		@Override
		public void onHiddenChanged(boolean hidden) {
			super.onHiddenChanged(hidden);
			if(!hidden && this.getActivity() != null) {
				final HistoryFragment fragment = (HistoryFragment)this.getActivity().getSupportFragmentManager().findFragmentByTag(HistoryFragment.TAG);
				// The add tab hides the header info button when it is shown.
				if (fragment != null) { fragment.sendMessage(false); }
			}
		}

		@Override 
		public void onDestroyView() { 
			super.onDestroyView(); 
			// The picker was added to the activity's content view rather than this fragment's
			// view, so it is removed from there when this view is destroyed.
			if(this.getActivity() != null) 
				((ViewGroup)this.getActivity().getWindow().getDecorView().findViewById(android.R.id.content)).removeView(AddPainFragment.this.painPicker);
			} 

		// reset registration view
	    private void resetSelection() {
	        // set body parts to none
	        for (int i = 0; i < this.painLevels.length; ++i) {
	            // -1 marks a part with no level. The tap handler and the saved data both rely on
	            // this value.
	            this.painLevels[i] = -1;
	            ((ImageButton)this.contentView.findViewById(painPartIds[i])).setImageResource(R.drawable.pain_icon_base_off);
	        }
	        // reset button
	        this.registerButton.setEnabled(false);
	        // The button is dimmed to the disabled alpha read in onCreateView, so its look matches
	        // its disabled state.
	        this.registerButton.setAlpha(this.disabledAlpha);
	    }

	    // body part button ids
	    private static final int painPartIds[] = {
	        R.id.shoulderLeft, R.id.shoulderRight, R.id.elbowLeft, R.id.elbowRight, R.id.lowerBack, R.id.kneeLeft, R.id.kneeRight, R.id.legLeft, R.id.legRight
	    };

	    // icons per pain level
	    private static final int levelIconIds[] = {
	        R.drawable.pain_icon_level_1_on, R.drawable.pain_icon_level_2_on, R.drawable.pain_icon_level_3_on, R.drawable.pain_icon_level_4_on, R.drawable.pain_icon_level_5_on
	    };
	}
}
