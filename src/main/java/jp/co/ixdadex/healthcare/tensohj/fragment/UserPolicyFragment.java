/*
 * Shows the region's terms-of-use page in a WebView and records the user's agreement. A header
 * back button carries a Boolean tag that decides whether back leaves the fragment or steps back
 * through WebView history. onCreateView reads the footer mode into policyType, shows an
 * agree-again dialog when arguments are present, and loads the user policy URL. For each page
 * started, the listener resets the button's visibility and tag. Agree stores
 * KEY_USER_POLICY_AGREEMENT and an "area/version" list, then either hands off to the activity's
 * privacy policy screen or navigates by transitionFrom. The hardware back key and the header
 * button share getFragmentType.
 */
package jp.co.ixdadex.healthcare.tensohj.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;

import java.util.HashMap;
import java.util.Map;

import jp.co.ixdadex.healthcare.tensohj.R;
import jp.co.ixdadex.healthcare.tensohj.activity.RootActivity;
import jp.co.ixdadex.healthcare.tensohj.analytics.EventLogger;
import jp.co.ixdadex.healthcare.tensohj.dialog.DialogUtils;
import jp.co.ixdadex.healthcare.tensohj.dialog.ExternalLinkWebViewClient;
import jp.co.ixdadex.healthcare.tensohj.settings.AppPreferences;
import jp.co.ixdadex.healthcare.tensohj.settings.RegionSettings;

/**
 * Describe a class to provide User Policy Screen display function.
 *
 *
 * @see BaseFragment
 */
public class UserPolicyFragment extends BaseFragment
{
    /** Name of this class. */
    public static final String TAG = UserPolicyFragment.class.getName();

    /** WebView object. */
    private WebView webView = null;
    /** Client to handle external link WebViewClient. */
    private ExternalLinkWebViewClient webViewClient = null;

    /** Agree button */
    private Button agreementButton;

    /**
     * The tag is Boolean.TRUE only while the policy page is shown and a fragment can be popped.
     * getFragmentType reads it.
     */
    View headerBackButton;

    /** Fragment class name of transition source. */
    private String transitionFrom;

    /** Type of terms of use */
    private int policyType = 0;

    /** Create class instance. */
    public UserPolicyFragment()
    {
        fragmentName = TAG;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(
        LayoutInflater inflater,
        ViewGroup container,
        Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);

        RootActivity activity = (RootActivity)getActivity();
        if(activity != null)
        {
            // getFooterMode is static, so the activity serves only as a guard. With no activity,
            // policyType stays 0. A nonzero value sends agree to the privacy policy screen. The
            // value 1 also selects the combined dialog text and calls notifyActivity.
            this.policyType = RootActivity.getFooterMode();
        }

        Bundle arguments = getArguments();
        // Any arguments bundle, even one without a "transition" key, triggers one of the two
        // agree-again dialogs.
        if (arguments != null)
        {
            transitionFrom = arguments.getString("transition");

            if (this.policyType == 1)
            {
                // Show warning dialog.
                DialogUtils.showOkDialog(getContext(), getResources().getString(R.string.dialog_to_inform_of_agreement_again_detail), null);
                notifyActivity();
            }
            else
            {
                // Show warning dialog.
                DialogUtils.showOkDialog(getContext(), getResources().getString(R.string.dialog_to_inform_of_agreement_again_only_user_policy_detail), null);
            }
        }
        else
        {
            transitionFrom = "";
        }

        View view = inflater.inflate(R.layout.user_policy, container, false);

        agreementButton = (Button) view.findViewById(R.id.btn_agreement);
        agreementButton.setOnClickListener(this.agreementClickListener);

        headerBackButton = view.findViewById(R.id.headerBackButton);
        headerBackButton.setOnClickListener(backClickListener);
        // INVISIBLE keeps the button's layout space. No tag is set here, so back takes the
        // WebView-history path until the first page start sets one.
        if (getFragmentStack() != null && getFragmentStack().size() > 1)
        {
            headerBackButton.setVisibility(View.VISIBLE);
        }
        else
        {
            headerBackButton.setVisibility(View.INVISIBLE);
        }

        webView = view.findViewById(R.id.webView);

        webViewClient = new ExternalLinkWebViewClient(this.getActivity());
        // Listener when launching a page.
        webViewClient.listener =
                new ExternalLinkWebViewClient.PageStartedListener()
                {
                    @Override
                    public void onPageStarted2(String url)
                    {
                        // A prefix match counts sub-pages and query variants of the policy URL as
                        // the policy page. Any other page, such as a followed link, gets a visible
                        // button tagged FALSE, so back steps through WebView history. A null url
                        // or context is handled the same way.
                        if (url == null || getContext() == null || !url.startsWith(RegionSettings.getInstance().getUserPolicyUrl(getContext())))
                        {
                            // Show the back button for pages other than the policy page.
                            headerBackButton.setTag(Boolean.FALSE);
                            headerBackButton.setVisibility(View.VISIBLE);
                        }
                        else
                        {
                            // On the policy page, the back button leaves the fragment only when there is one to go back to.
                            if (getFragmentStack() != null && getFragmentStack().size() > 1 && getArguments() == null)
                            {
                                // Requiring null arguments means a screen opened with arguments,
                                // the case that shows the agree-again dialog, cannot be left from
                                // the policy page by back.
                                headerBackButton.setVisibility(View.VISIBLE);
                                headerBackButton.setTag(Boolean.TRUE);
                            }
                            else
                            {
                                headerBackButton.setVisibility(View.INVISIBLE);
                                headerBackButton.setTag(Boolean.FALSE);
                            }
                        }
                    }
                };
        webView.setWebViewClient(webViewClient);
        // JavaScript is switched on right after loading starts, on the same settings object the
        // WebView uses.
        webView.loadUrl(RegionSettings.getInstance().getUserPolicyUrl(getContext()));
        webView.getSettings().setJavaScriptEnabled(true);

        return view;
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();

        // Same release order as onCreateView in reverse. Nulling the fields makes repeated calls
        // harmless.
        if (null != webViewClient)
        {
            webViewClient.dismissErrorDialog();
            webViewClient = null;
        }

        if (null != webView)
        {
            webView.stopLoading();
            webView.setWebViewClient(null);
            webView.destroy();
            webView = null;
        }
    }

    @Override
    public final void onBackPressed()
    {
        // This delegates to the header button's logic and does not call super.onBackPressed, so
        // the base fragment's default back handling is skipped here.
        this.getFragmentType();
    }

    /**
     * Method that controls the return behavior of the back button
     */
    private void getFragmentType()
    {
        // On the policy page itself, leave the fragment.
        if (Boolean.TRUE.equals(headerBackButton.getTag()))
        {
            // TRUE is set only on the policy page with a poppable stack and no arguments.
            popFragment();
        }
        else
        {
            // When the WebView has no history, back does nothing and the user stays on this
            // screen.
            if (webView != null && webView.canGoBack())
            {
                webView.goBack();
            }
        }
    }

    /** OnClickListener to agree to agreementButton. */
    private View.OnClickListener agreementClickListener = new View.OnClickListener()
    {
        public void onClick(View view)
        {
            // Save agree
            Context context = getContext();
            if (null != context)
            {
                // Save agree about Agreement
                SharedPreferences sharedPreferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                // The plain agreement flag goes to "settings". The per-area version list is stored
                // separately in "user_policy" below.
                editor.putBoolean("KEY_USER_POLICY_AGREEMENT", true);
                editor.apply();

                // Recording user policy agreement version
                sharedPreferences = context.getSharedPreferences("user_policy", Context.MODE_PRIVATE);
                editor = sharedPreferences.edit();
                String nowArea = AppPreferences.getSelectedArea(context).code;

                Map<String, String> agreeVersionMap = new HashMap<>();
                String stringNative = sharedPreferences.getString("KEY_USER_POLICY_VERSION", null);
                if (stringNative != null)
                {
                    // The format and parsing match the privacy policy screen. "JP/2,TW/1," yields
                    // {JP=2, TW=1}, because limit 0 drops the trailing empty part.
                    String[] strList1 = stringNative.split(",", 0);
                    for (String strList : strList1)
                    {
                        String[] versionStr = strList.split("/", 0);
                        agreeVersionMap.put(versionStr[0], versionStr[1]);
                    }
                }
                // Any area code not listed keeps the default "2". So CN and TW record "1", while
                // JP and all other areas record "2".
                String agreeVersion = "2";
                switch (nowArea)
                {
                    case "CN":
                        agreeVersion = "1";
                        break;
                    case "TW":
                        agreeVersion = "1";
                        break;
                    case "JP":
                        agreeVersion = "2";
                        break;
                    default:
                        break;
                }
                // This replaces only the current area's entry. For example, stored "JP/2," plus
                // area "TW" gives {JP=2, TW=1}, written back as "JP/2,TW/1," in HashMap order.
                agreeVersionMap.put(nowArea, agreeVersion);

                StringBuilder stringBuilder = new StringBuilder();
                for (Map.Entry<String, String> pair: agreeVersionMap.entrySet())
                {
                    stringBuilder.append(pair.getKey()).append("/").append(pair.getValue()).append(",");
                }
                editor.putString("KEY_USER_POLICY_VERSION", stringBuilder.toString());
                editor.apply();
            }

            // For any policy type other than 0, show the privacy policy next.
            if(policyType != 0)
            {
                // If the active Activity exists
                RootActivity activity = (RootActivity)(UserPolicyFragment.this.getActivity());
                // transitionFrom is handed to the activity, so the next screen receives the
                // original source name.
                if(activity != null)
                {
                    // Privacy Policy display process
                    activity.showPrivacyPolicy(transitionFrom);
                }
            }
            else
            {
                // Fragment class name of transition source.
                if (transitionFrom.equals("ConnectDeviceFragment"))
                {
                    showInitialRegistration();
                }
                else if (transitionFrom.equals("DeviceSearchFragment"))
                {
                    showDeviceSearchFragment();
                }
                else
                {
                    // Start ConnectDeviceFragment.
                    if (AppPreferences.isUserPolicyAgreed(getContext())) {
                        // The retention event and flags are recorded only when AppPreferences
                        // reports agreement, and only on this default route.
                        EventLogger.logActivityEvent(getActivity(), "Retention_turms", null);
                        AppPreferences.markRetentionTurms(getContext());
                        AppPreferences.setRetentionRairing(getContext(), true);
                    }
                    // The initial-registration step runs whether or not the retention event was
                    // logged.
                    showConnectStep(ConnectDeviceFragment.ModeType.InitialRegistration, false);
                }
            }
        }
    };

    /** OnClickListener to headerBackButton. */
    private View.OnClickListener backClickListener = new View.OnClickListener()
    {
        public void onClick(View view)
        {
            // The on-screen back button and the hardware back key share this one path.
            getFragmentType();
        }
    };
}
