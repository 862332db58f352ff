/*
 * Builds the pad management screen, an outer fragment with a header title and back button. In its
 * child fragment manager it hosts a preference list that shows the pad's first-use date and use
 * count and offers maintenance info, a count reset and a store link. Choosing maintenance or
 * use-count help pushes a MaintenanceViewFragment WebView onto the child back stack and reveals
 * the header back button. Back then walks that WebView's history, then pops the child stack and
 * restores the title and hidden button. Both inner fragments reach the outer one by looking up TAG
 * in the activity's fragment manager.
 */
package jp.co.ixdadex.healthcare.tensohj.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import java.text.SimpleDateFormat;

import jp.co.ixdadex.healthcare.tensohj.R;
import jp.co.ixdadex.healthcare.tensohj.activity.RootActivity;
import jp.co.ixdadex.healthcare.tensohj.analytics.EventLogger;
import jp.co.ixdadex.healthcare.tensohj.dialog.AppUtils;
import jp.co.ixdadex.healthcare.tensohj.dialog.DialogUtils;
import jp.co.ixdadex.healthcare.tensohj.dialog.ExternalLinkWebViewClient;
import jp.co.ixdadex.healthcare.tensohj.dialog.Logger;
import jp.co.ixdadex.healthcare.tensohj.fragment.view.BlindHoleView;
import jp.co.ixdadex.healthcare.tensohj.fragment.view.CautionPreference;
import jp.co.ixdadex.healthcare.tensohj.settings.PadUsage;
import jp.co.ixdadex.healthcare.tensohj.settings.RegionSettings;

public class PadManagementFragment extends BaseFragment implements View.OnClickListener {
    public static final String TAG = PadManagementFragment.class.getName();

    //save instance for DeleteDialog
    private static PadManagementFragment instance;

    private TextView headerTitle;
    private ImageButton headerBackButton;

    /**
     * Factory for the variant that shows the highlight overlay. It sets "isShowBlind" to true,
     * which onCreateView also forwards to the preference list as "isShowPromotionDialog". A
     * fragment built with the plain constructor has no arguments, so both flags stay false.
     */
    public static PadManagementFragment getFragmentType() {
        Bundle args = new Bundle();
        args.putBoolean("isShowBlind", true);
        PadManagementFragment fragment = new PadManagementFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public PadManagementFragment() {
        fragmentName = TAG;

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Check for required restart
        if (restartPending) {
            return;
        }

        // Connect to service and wait for response
        this.connectService(false);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Inflate view
        final View result = inflater.inflate(R.layout.pad_management_layout, container, false);

        headerTitle = (TextView) result.findViewById(R.id.pad_header_title);

        boolean isShowBlind = false;
        Bundle bundle = this.getArguments();
        if (bundle != null) {
            isShowBlind = bundle.getBoolean("isShowBlind", false);
        }

        headerBackButton = (ImageButton) result.findViewById(R.id.headerBackButton);
        headerBackButton.setOnClickListener(this);
        // The header back button starts hidden; openInnerContent shows it when an inner page is
        // pushed and handleBackPress hides it again.
        sendMessage(false);

        // loadPreferences
        if (getActivity() != null) {
            RootActivity temp = (RootActivity) getActivity();

            FragmentManager childFragmentManager = getChildFragmentManager();
            Bundle temp_args = new Bundle();
            temp_args.putBoolean("isShowBlind", isShowBlind);
            // One value is passed under two keys: isShowBlind drives the one-time overlay, and
            // isShowPromotionDialog makes store visits log as coming from the dialog until
            // onHiddenChanged clears it.
            temp_args.putBoolean("isShowPromotionDialog", isShowBlind);

            PadManagePreferenceFragment padMemoryFragment = new PadManagePreferenceFragment();
            padMemoryFragment.setArguments(temp_args);

            // The tag "PadManagePreferenceFragment" is the one onHiddenChanged uses to find the
            // list again.
            temp.addPadManageFragment(childFragmentManager, padMemoryFragment, "PadManagePreferenceFragment");

        }

        return result;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onClick(View v) {
        if (v == headerBackButton) {
            handleBackPress();
        }
    }

    @Override
    public final void onBackPressed() {
        handleBackPress();
    }

    private void handleBackPress() {
        if (getActivity() != null) {
            // Looks up the inner page by the tag openInnerContent used; while it is visible and
            // has earlier pages, back only moves within its web history and the header stays as it
            // is.
            MaintenanceViewFragment fragment = (MaintenanceViewFragment) getChildFragmentManager().findFragmentByTag("MaintenanceViewInnerFragment");
            if (fragment != null && fragment.isVisible() && fragment.canGoBack3()) {
                fragment.goBack3();
                return;
            }
            // Otherwise the top child back-stack entry is popped synchronously and the header
            // returns to its list state, with the back button hidden and the pad management title
            // shown.
            getChildFragmentManager().popBackStackImmediate();
            sendMessage(false);
            setTitle(R.string.pad_management_title);
        }
    }

    // Shows or hides the header back button
    private void sendMessage(boolean bool) {
        // true makes the header back button visible, false sets it to GONE so it takes no layout
        // space.
        if (bool) {
            headerBackButton.setVisibility(View.VISIBLE);
        } else {
            headerBackButton.setVisibility(View.GONE);
        }
    }

    private void setTitle(int id) {
        headerTitle.setText(id);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        // Each time the outer screen is shown or hidden, the list's date and count summaries are
        // recomputed; if the list has not been added yet, nothing happens.
        PadManagePreferenceFragment fragment = (PadManagePreferenceFragment) getChildFragmentManager().findFragmentByTag("PadManagePreferenceFragment");
        if (fragment == null) {
            return;
        }
        fragment.refreshSummaries();

        if (hidden) {
            // when screen transition, flag is set to false
            Bundle bundle = fragment.getArguments();
            if (bundle == null) {
                bundle = new Bundle();
            }
            bundle.putBoolean("isShowPromotionDialog", false);
            fragment.setArguments(bundle);
        }
    }

    public static final class PadManagePreferenceFragment
            extends PreferenceFragmentCompat implements PreferenceManager.OnPreferenceTreeClickListener {

        /**
         * Whether the one-time overlay is still to be shown; read from the arguments when the
         * preferences are built and cleared once the overlay is added.
         */
        private boolean showBlind;


        // Builds the preference screen
        @Override
        public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            addPreferencesFromResource(R.xml.pad_management);

            Bundle bundle = this.getArguments();
            if (bundle != null) {
                showBlind = bundle.getBoolean("isShowBlind", false);
            } else {
                showBlind = false;
            }

            if (getActivity() != null) {

                // Set listener
                CautionPreference padUseCount = (CautionPreference) this.findPreference("pad_use_count");

                padUseCount.listener = new CautionPreference.Listener() {
                    @Override
                    public final void onReady(CautionPreference preference) {
                        updateUseCountSummary(preference);

                        if (getActivity() == null || !showBlind) {
                            return;
                        }
                        CautionPreference padUse = (CautionPreference) PadManagePreferenceFragment.this.findPreference("pad_use_count");
                        Context context = PadManagePreferenceFragment.this.getContext();

                        // The row's view may be missing, in which case top and height stay 0.
                        // Example: a row drawn 400 px from the screen top and 120 px high yields a
                        // BlindHoleView built with 400 and 120.
                        int posTop = 0;
                        if (padUse.preferenceView != null) {
                            int position[] = new int[2];
                            padUse.preferenceView.getLocationOnScreen(position);
                            posTop = position[1];
                        }

                        int height = 0;
                        if(padUse.preferenceView != null ){
                            height = padUse.preferenceView.getHeight();
                        }

                        BlindHoleView blindView = new BlindHoleView(context,posTop, height);
                        ViewGroup decor = (ViewGroup) PadManagePreferenceFragment.this.getActivity().getWindow().getDecorView().findViewById(android.R.id.content);
                        // The overlay is added to the activity's content view with -1, -1, which
                        // is MATCH_PARENT for width and height, so it covers the whole content
                        // area.
                        decor.addView(blindView, -1, -1);
                        Handler mHandler = new Handler();
                        // After 3000 ms ViewRemovalTask removes the overlay from the same content
                        // view; clearing showBlind means later onReady calls only update the
                        // summary.
                        mHandler.postDelayed(new ViewRemovalTask(PadManagePreferenceFragment.this, decor, blindView), 3000L);
                        showBlind = false;
                    }
                };
            }
        }

        @Override
        public final void onResume() {
            super.onResume();

            // Summaries are refreshed both on resume and on pause, so the date and count follow
            // changes made elsewhere, such as a reset from the dialog.
            this.refreshSummaries();
        }

        @Override
        public final void onPause() {
            super.onPause();

            this.refreshSummaries();
        }

        @Override
        public final void onHiddenChanged(boolean hidden) {
            super.onHiddenChanged(hidden);
        }

        /**
         * Type 0 opens the cleaning and storing page, 1 the use-count help, anything else the
         * store page. Does nothing if the outer fragment is not found under TAG.
         */
        private void openInnerContent(int type) {
            if (getActivity() != null) {
                PadManagementFragment fragment
                        = (PadManagementFragment) getActivity().getSupportFragmentManager().findFragmentByTag(PadManagementFragment.TAG);
                if (fragment != null) {
                    RootActivity temp = (RootActivity) this.getActivity();

                    MaintenanceViewFragment maintenanceViewFragment = new MaintenanceViewFragment();
                    Bundle temp_args = new Bundle();
                    temp_args.putInt("content_type", type);
                    maintenanceViewFragment.setArguments(temp_args);

                    // The page goes onto the outer fragment's child back stack under
                    // "MaintenanceViewInnerFragment", the tag handleBackPress searches for, and
                    // the header back button is then shown.
                    temp.addPadManageFragmentToBackStack(fragment.getChildFragmentManager(), maintenanceViewFragment, "MaintenanceViewInnerFragment");
                    fragment.sendMessage(true);
                }
            }
        }

        // Handles preference clicks
        @Override
        public final boolean onPreferenceTreeClick(Preference preference) {

            // The outer fragment is looked up by TAG; the branches that open an inner page set its
            // header title through it after the page is pushed.
            PadManagementFragment fragment = (PadManagementFragment) ((RootActivity) getActivity()).getSupportFragmentManager().findFragmentByTag(TAG);

            String p = preference.getKey();
            if ("pad_maintenance".equals(p)) {

                // When tryGuard returns true the click is dropped; the maintenance, use-count and
                // store rows pass true, and only the reset row passes false.
                if (AppUtils.tryGuard(true)) {
                    return false;
                }
                // to open the maintenance information
                openInnerContent(0);
                fragment.setTitle(R.string.pad_maintenance);

            } else if ("pad_use_count".equals(p)) {

                if (AppUtils.tryGuard(true)) {
                    return false;
                }
                // to open the pad use count
                openInnerContent(1);
                fragment.setTitle(R.string.pad_use_count_help_title);

            } else if ("pad_use_count_reset".equals(p)) {

                if (AppUtils.tryGuard(false)) {
                    return false;
                }

                // The outer fragment is stored in the static field so the dialog's click callback
                // can hand it to the event logger.
                instance = fragment;
                DialogUtils.showDeletePadDialog(getContext(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // get count before its deleted, for log;
                        int padUseCount = PadUsage.getPadUsageCount(getContext());

                        // Reset date
                        Context context = getContext();
                        if (context != null) {
                            SharedPreferences prefs = context.getSharedPreferences("pad_used", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = prefs.edit();
                            // Writes 0 as the first-use date in the "pad_used" preferences; 0 is
                            // the value refreshSummaries treats as having no start date.
                            editor.putLong("KEY_PAD_FIRST_USE_DATE", 0);
                            editor.apply();
                        }

                        PadUsage.resetPadUsage(getContext());

                        // Log event analytics
                        EventLogger.logPadCountReset(instance, padUseCount);

                        //clear pad warning setting
                        EventLogger.setPadExpireDialog(getContext(), false);

                        // Remove warning(!) UI
                        RootActivity rootActivity = (RootActivity) getActivity();  // get RootActivity
                        if (rootActivity != null) {
                            rootActivity.setWarningVisible(false);
                        }

                        // Redraws the date and count so the list shows the reset state at once.
                        PadManagePreferenceFragment.this.refreshSummaries();
                    }
                });

            } else if ("pad_store".equals(p)) {

                if (AppUtils.tryGuard(true)) {
                    return false;
                }
                // A non-negative day count is added to the event parameters and the stored expire
                // date is then cleared; a negative count adds no day parameter and leaves the date
                // alone.
                int store_access_difference_days = EventLogger.daysSincePadExpireDate(getContext());

                Bundle params = new Bundle();
                if (store_access_difference_days >= 0) {
                    params.putString("store_access_difference_days", String.valueOf(store_access_difference_days));
                    // reset = store_access_difference_days
                    EventLogger.clearPadExpireDate(getContext());
                }
                // calculate Country
                RegionSettings settings = RegionSettings.getInstance();
                String region = settings.area.code;

                params.putString("Country", region);

                Bundle bundle = this.getArguments();

                // The event name follows the promotion flag: store_access_from_dialog while it is
                // set, store_access otherwise. Both events carry the Country parameter from the
                // current area code.
                boolean isShowDialog = false;
                if (bundle != null) {
                    isShowDialog = bundle.getBoolean("isShowPromotionDialog", false);
                }

                if (isShowDialog) {
                    EventLogger.logActivityEvent(getActivity(), "store_access_from_dialog", params);
                } else {
                    EventLogger.logActivityEvent(getActivity(), "store_access", params);
                }

                // In the China area the action-scheme URI from resources is tried first. If
                // starting it throws, for example because no activity can handle it, control falls
                // through to the region's store web URL.
                Uri builtUri = Uri.parse(getContext().getString(R.string.tmall_actionscheme));

                // China only
                if (settings.area.code.equals(RegionSettings.Area.China.code)) {
                    // try opening deeplinking intent
                    boolean isCallSuccess = false;

                    try {
                        Logger.logDebug("Store load URL=" + builtUri);
                        openUri(builtUri);
                        isCallSuccess = true;
                    } catch (Exception e) {
                        isCallSuccess = false;
                    }
                    if (isCallSuccess) {
                        // A successful launch ends the click here, skipping the browser fallback.
                        return false;
                    }
                    //if cannot open then open browser
                }

                //other areas path
                builtUri = Uri.parse(RegionSettings.getInstance().getPadPurchaseStoreUrl(getContext()));

                Logger.logDebug("Browser load URL=" + builtUri);
                openUri(builtUri);
            }

            // Each branch returns false, reporting the click as not handled to the preference
            // framework.
            return false;
        }

        final void refreshSummaries() {
            // First use date
            long firstUseDate = PadUsage.getFirstUseDate(getContext());

            Preference padUseStart = this.findPreference("pad_use_start");

            // A stored first-use date of 0 means no pad is in use, so the placeholder summary is
            // shown and the usage count is reset as well. Otherwise the millisecond timestamp is
            // formatted with the date-format string resource in the region's locale.
            if (firstUseDate == 0) {
                padUseStart.setSummary(getString(R.string.pad_use_start_summary));
                PadUsage.resetPadUsage(getContext());
            } else {
                padUseStart.setSummary(new SimpleDateFormat(getString(R.string.pad_use_start_date_format), RegionSettings.getInstance().locale).format(firstUseDate));
            }

            updateUseCountSummary((CautionPreference) this.findPreference("pad_use_count"));
        }

        private void openUri(Uri uri) {
            //load URL on browser
            if (uri != null) {
                startActivity(new Intent(Intent.ACTION_VIEW, uri));
            }
        }

        private void updateUseCountSummary(CautionPreference preference) {
            // Use count summary
            SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();

            // Insert amount of uses
            String text = String.valueOf(PadUsage.getPadUsageCount(getContext()));
            // At the usage limit the bold span covers only the count, since it is set before the
            // newline and region text are appended. Example: 31 uses at the limit gives a bold
            // "31" followed by a line break and the region's note.
            if (PadUsage.isPadUsageLimitReached(getContext())) {
                StyleSpan bold = new StyleSpan(android.graphics.Typeface.BOLD);
                spannableStringBuilder.append(text);
                spannableStringBuilder.setSpan(bold, 0, spannableStringBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else {
                spannableStringBuilder.append(text);
            }

            spannableStringBuilder.append("\n");

            // Change summary for Japan and China
            // Japan
            if (RegionSettings.getInstance().area.equals(RegionSettings.Area.Japan)) {
                spannableStringBuilder.append(getString(R.string.pad_use_count_summary));
            } else if (RegionSettings.getInstance().area.equals(RegionSettings.Area.China)) {
                spannableStringBuilder.append(getString(R.string.pad_use_count_summary_OHC));
            }

            // Update summary
            preference.setSummary(spannableStringBuilder);

            //set (!) invisible
            RootActivity activity = (RootActivity) getActivity();
            if (activity != null && activity.isWarningVisible()) {
                activity.setWarningVisible(false);
            }
        }
    }

    public static final class MaintenanceViewFragment
            extends Fragment {

        /**
         * Kept so onDestroyView can dismiss its error dialog; the WebView itself is this
         * fragment's root view and is reached through getView().
         */
        ExternalLinkWebViewClient webViewClient = null;

        @Override
        public final void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
        }

        @Override
        public final View onCreateView(LayoutInflater inflater,
                                       @Nullable ViewGroup container,
                                       Bundle savedInstanceState) {

            super.onCreateView(inflater, container, savedInstanceState);

            Bundle bundle = getArguments();
            // The arguments are read without a null check, so this fragment is created with a
            // content_type argument, as openInnerContent does; a missing key falls back to 0, the
            // maintenance page.
            int type = bundle.getInt("content_type", 0);

            // Set url
            String url;
            switch (type) {
                case 0: //MAINTENANCE
                    url = RegionSettings.getInstance().getCleaningAndStoringUrl(getContext());
                    break;
                case 1: //PAD COUNT
                    {
                        RegionSettings settings = RegionSettings.getInstance();
                        Context context = getContext();
                        // The use-count help URL is a string resource picked from urlSets by the
                        // area tier index; with no context the URL stays null.
                        url = context == null ? null : context.getString(RegionSettings.urlSets[settings.flags.areaTier].padManagementNaviUrl);
                        break;
                    }
                default: //otherwise open the store page
                    url = RegionSettings.getInstance().getPadPurchaseStoreUrl(getContext());
                    break;
            }

            // Set external link exception handling for link
            webViewClient = new ExternalLinkWebViewClient(getActivity());

            // WebView setting
            WebView webView = new WebView(getContext());
            webView.setWebViewClient(webViewClient);
            // Unlike the help fragments, this WebView runs JavaScript.
            webView.getSettings().setJavaScriptEnabled(true);
            webView.loadUrl(url);

            // The WebView is built in code and returned as the root view, which is why the other
            // methods cast getView() to WebView.
            return webView;
        }

        @Override
        public final void onPause() {
            super.onPause();

            // Pauses the WebView and its timers along with the fragment; pauseTimers applies to
            // every WebView in the process, and onResume undoes both calls.
            if (getView() != null) {
                ((WebView) getView()).onPause();
                ((WebView) getView()).pauseTimers();
            }
        }

        @Override
        public final void onResume() {
            super.onResume();

            if (getView() != null) {
                ((WebView) getView()).onResume();
                ((WebView) getView()).resumeTimers();
            }
        }

        @Override
        public final void onDestroyView() {
            super.onDestroyView();

            if (webViewClient != null) {
                webViewClient.dismissErrorDialog();
                webViewClient = null;

                if (getView() != null) {
                    ((WebView) getView()).stopLoading();
                    // Cleanup WebView
                    ((WebView) getView()).setWebViewClient(null);
                    ((WebView) getView()).destroy();
                }
            }
        }


        /**
         * True only while the view exists and the WebView has an earlier page; handleBackPress
         * checks this before calling goBack3.
         */
        public final boolean canGoBack3() {
            return (getView() != null && ((WebView) getView()).canGoBack());
        }

        public final void goBack3() {
            if (getView() != null) {
                ((WebView) getView()).goBack();
            }
        }
    }
}
