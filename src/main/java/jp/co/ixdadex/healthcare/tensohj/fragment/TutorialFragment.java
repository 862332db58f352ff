package jp.co.ixdadex.healthcare.tensohj.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import jp.co.ixdadex.healthcare.tensohj.R;
import jp.co.ixdadex.healthcare.tensohj.activity.RootActivity;
import jp.co.ixdadex.healthcare.tensohj.analytics.EventLogger;
import jp.co.ixdadex.healthcare.tensohj.fragment.view.GuidanceViewPager;
import jp.co.ixdadex.healthcare.tensohj.fragment.view.ViewListPagerAdapter;
import jp.co.ixdadex.healthcare.tensohj.settings.AppPreferences;
import jp.co.ixdadex.healthcare.tensohj.settings.RegionSettings;

/**
 * Describe a class to provide Tutorial Screen display function.
 *
 *
 * @see BaseFragment
 */
public class TutorialFragment extends BaseFragment
{
    /** Name of this class. */
    public static final String TAG = TutorialFragment.class.getName();

    /** Is it display from the other screen? */
    private boolean inHelp = false;

    /** Inflater object. */
    private LayoutInflater layoutInflater = null;

    /** Indicator layout. */
    private LinearLayout indicatorLayout;

    /** Resource id of layout. */
    private int[] pageLayouts =
    {
        R.layout.tutorial_1_page_layout,
        R.layout.tutorial_2_page_layout,
        R.layout.tutorial_3_page_layout,
        R.layout.tutorial_4_page_layout
    };

    /** Create class instance. */
    public TutorialFragment()
    {
        fragmentName = TAG;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

    }

    @Override public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);

        layoutInflater = inflater;
        // Generate view of inflate from resources.
        View view = inflater.inflate(R.layout.tutorial, container, false);

        // Setup caller
        this.inHelp = false;
        Bundle arguments = getArguments();
        if (arguments != null)
        {
            // getBoolean defaults to false, so only an explicit "in_help" of true selects the
            // simplified help layout.
            if (arguments.getBoolean("in_help"))
            {
                this.inHelp = true;
            }
        }

        // If display from the other screen...
        if (inHelp)
        {
            // Display simplified
            ((ViewGroup.MarginLayoutParams) view.findViewById(R.id.tutorialFrame).getLayoutParams()).topMargin = 0;
            // In help mode the close button is GONE, so it cannot be tapped and the Continue
            // listener set below never runs from this screen.
            view.findViewById(R.id.tutorialClose).setVisibility(View.GONE);

            // Change background color
            view.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.tutorial_background));
        }
        else
        {
            // Configurations with scale_animation_height_adjust also get the tutorial background
            // color outside help mode.
            if (getResources().getBoolean(R.bool.scale_animation_height_adjust))
            {
                view.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.tutorial_background));
            }
            // Log the tutorial retention event and record it.
            if (AppPreferences.isRetentionTutorialShown(getContext()))
            {
                EventLogger.logActivityEvent(getActivity(), "Retention_tutorial", null);
                AppPreferences.markRetentionTutorialShown(getContext());
            }
        }

        // Assign a Continue button with listener.
        TextView textView = (TextView) view.findViewById(R.id.tutorialClose);
        textView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Save tutorial is complete.
                Context context = getContext();
                if (null != context)
                {
                    SharedPreferences sharedPreferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    // Mark that the app has been started.
                    editor.putBoolean("KEY_SETTING_FIRST_STARTED", true);
                    editor.apply();
                }
                // Policy not agreed yet: go back, or reset the area first.
                if (!AppPreferences.isUserPolicyAgreed(getContext()))
                {
                    // When the policy is not yet agreed and there is a screen underneath, the user
                    // is sent back to it. When this is the only screen, the selected area is reset
                    // to the default and RegionSettings is refreshed, in that order, before moving
                    // on.
                    if (getFragmentStack() != null && getFragmentStack().size() > 1)
                    {
                        popFragment();
                    }
                    else
                    {
                        // Set area to default.
                        AppPreferences.setSelectedArea(getContext(), RegionSettings.Area.getDefault());
                        // Refresh RegionSettings.
                        RegionSettings.getInstance().refreshArea(getContext());
                        showNextFragment();
                    }
                }
                else
                {
                    showNextFragment();
                }
            }
        });

        // Generate Adapter that view it makes view plural.
        FragmentActivity activity = this.getActivity();
        ViewListPagerAdapter adapter = new ViewListPagerAdapter();

        // Get the indicator layout.
        indicatorLayout = (LinearLayout) view.findViewById(R.id.tutorialIndicator);
        // Generate the view from resources and register Adapter.
        for (int i = 0; i < pageLayouts.length; i++)
        {
            // generate view
            View page = layoutInflater.inflate(pageLayouts[i], null, false);
            ImageView imageView = (ImageView) page.findViewById(R.id.back_image);
            // FIT_CENTER keeps the aspect ratio and shows the whole image. FIT_XY stretches it to
            // fill the view. The whole image is used in help mode and on
            // scale_animation_height_adjust configurations.
            if (inHelp || getResources().getBoolean(R.bool.scale_animation_height_adjust))
            {
                // Make the whole image by changing the SCALE_TYPE from FIT_XY to FIT_CENTER.
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            }
            else
            {
                imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            }
            // Each page gets one dot, created in the same loop, so the dot count always matches
            // pageLayouts.length.
            ImageView indicator = new ImageView(activity);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            // With weight 1, every dot takes an equal share of the spare space in indicatorLayout.
            layoutParams.weight = 1.0f;
            indicator.setLayoutParams(layoutParams);
            indicator.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // pageChangeListener finds each dot by this string tag, so the tag must equal the page
            // index.
            indicator.setTag(String.valueOf(i)); // Set the Tag of the indicator to know the index you see.
            indicator.setImageResource(R.drawable.progress_dot_white); // Unselected by default.
            indicatorLayout.addView(indicator);

            // Register the View.
            adapter.addView(page);
        }

        // Generate and allocate GuidanceViewPager.
        final GuidanceViewPager viewPager = (GuidanceViewPager)view.findViewById(R.id.tutorialViewPager);
        if (inHelp)
        {
            final FragmentActivity currentActivity = this.getActivity();
            // The host activity must be a RootActivity. A null or non-visible footer counts as no
            // footer.
            final RootActivity rootActivity = (RootActivity) getActivity();
            // If there is no footer,
            boolean hasFooter = rootActivity.footerLayout != null &&
                    (rootActivity.footerLayout.getVisibility() == View.VISIBLE);

            if (!hasFooter)
            {
                // Use a bottom margin equal to the footer height instead.
                ViewGroup.MarginLayoutParams layoutParam = (ViewGroup.MarginLayoutParams)
                        view.findViewById(R.id.tutorialFrame).getLayoutParams();
                // getDimension returns pixels as a float, and the cast truncates it. For example,
                // 56.7 becomes 56.
                layoutParam.bottomMargin = (int) currentActivity.getResources().
                        getDimension(R.dimen.footer_height);
            }

        }
        else
        {
            // The fixed pager height applies only to the full tutorial, not to help mode.
            viewPager.setPagerHeight(this.getActivity().getResources().getDimension(R.dimen.tutorial_image_height));
        }
        // Add listeners.
        viewPager.addOnPageChangeListener(pageChangeListener);
        // Allocate Adapter.
        viewPager.setAdapter(adapter);

        // Select an indicator at the beginning.
        pageChangeListener.onPageSelected(0);

        // Allocate view.
        return view;
    }


    /** EventListener when page is changed. */
    private ViewPager.SimpleOnPageChangeListener pageChangeListener = new ViewPager.SimpleOnPageChangeListener()
    {
        @Override
        public void onPageSelected(int state)
        {
            // Select indicator and laddering.
            for (int i = 0; i < pageLayouts.length; i++)
            {
                // Based on Tag, get an indicator.
                ImageView imageView = indicatorLayout.findViewWithTag(String.valueOf(i));
                // An index without a matching dot is skipped.
                if (null != imageView)
                {
                    if (i == state)
                    {
                        // Select those corresponding to the page chosen as black.
                        imageView.setImageResource(R.drawable.progress_dot_black);
                    }
                    else
                    {
                        // Others white.
                        imageView.setImageResource(R.drawable.progress_dot_white);
                    }
                }
            }
        }

        @Override
        public void onPageScrollStateChanged(int state)
        {
            // noop
        }
    };

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
    }

    @Override
    public final void onBackPressed()
    {
        super.onBackPressed();

        // Extra handling is done only in help mode. When HelpFragment is found, its back button is
        // visible only for the "Provisional" fragment type, and its title is reset to help_title.
        if (inHelp)
        {
            if (getActivity() != null)
            {
                RootActivity rootActivity = (RootActivity)(getActivity());

                if (rootActivity.getSupportFragmentManager().getBackStackEntryCount() != 0)
                {
                    HelpFragment f = (HelpFragment) getFragmentManager()
                            .findFragmentByTag(HelpFragment.TAG);
                    if (f != null)
                    {
                        String fragmentType = f.getFragmentType();
                        f.backButton.setVisibility(fragmentType.equals("Provisional") ? View.VISIBLE : View.GONE);
                        f.setTitleResId(R.string.help_title);

                    }
                    rootActivity.getSupportFragmentManager().popBackStack();
                }
            }
        }

    }
}
