/*
 * Shows the region's privacy policy page in a WebView, with a marketing consent checkbox and an
 * agree button. onCreateView reads the optional "transition" and "isShowDialog" arguments, links
 * the checkbox to the marketing-info preference and loads the policy URL taken from
 * RegionSettings. Pressing agree merges the current area into a comma-separated "area/version"
 * string kept under KEY_PRIVACY_POLICY_VERSION in the "user_policy" preferences, then picks the
 * next screen from transitionFrom. onDestroyView releases the error dialog and the WebView that
 * onCreateView built.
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
import android.widget.CheckBox;

import java.util.HashMap;
import java.util.Map;

import jp.co.ixdadex.healthcare.tensohj.R;
import jp.co.ixdadex.healthcare.tensohj.dialog.DialogUtils;
import jp.co.ixdadex.healthcare.tensohj.dialog.ExternalLinkWebViewClient;
import jp.co.ixdadex.healthcare.tensohj.settings.AppPreferences;
import jp.co.ixdadex.healthcare.tensohj.settings.RegionSettings;

/**
 * Describe a class to provide Privacy Policy Screen display function.
 *
 *
 * @see BaseFragment
 */
public class PrivacyPolicyFragment extends BaseFragment
{
    /** Name of this class. */
    public static final String TAG = PrivacyPolicyFragment.class.getName();

    /** WebView object. */
    private WebView webView = null;
    /** Client to handle external link WebViewClient. */
    private ExternalLinkWebViewClient webViewClient = null;
    /** CheckBox object to agree to receive information. */
    private CheckBox consentCheckBox;
    /** Fragment class name of transition source. */
    private String transitionFrom;
    /** Agree button */
    private Button agreementButton;

    /** Create class instance. */
    public PrivacyPolicyFragment()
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

        Bundle arguments = getArguments();
        if (arguments != null)
        {
            // The "" default keeps transitionFrom non-null, because the agree listener calls
            // equals on it.
            transitionFrom = arguments.getString("transition", "");
            // getBoolean returns false when the key is absent, so the dialog appears only when the
            // caller sets the flag.
            boolean isShowDialog = arguments.getBoolean("isShowDialog");

            if (isShowDialog)
            {
                // Show warning dialog.
                DialogUtils.showOkDialog(getContext(), getResources().getString(R.string.dialog_to_inform_of_agreement_again_only_privacy_policy_detail), null);
                notifyActivity();
            }
        }
        else
        {
            // Without arguments the agree button always falls through to showConnectStep.
            transitionFrom = "";
        }

        View view = inflater.inflate(R.layout.privacy_policy, container, false);

        consentCheckBox = (CheckBox) view.findViewById(R.id.check_consent);
        // An OnClickListener fires only on user taps. The programmatic setChecked below therefore
        // does not write the initial state back to the preference.
        consentCheckBox.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (v instanceof CheckBox)
                {
                    boolean isChecked = ((CheckBox) v).isChecked();
                    AppPreferences.setMarketingInfoChecked(getContext(), isChecked);
                }
            }
        });
        // Pre-checked where the area does not ask for marketing consent.
        Context context = getContext();
        // A pre-checked box for regions without the consent requirement is not saved until the
        // user taps it. Where consent is required, the stored KEY_MARKETING_INFO_CHECK value is
        // shown, defaulting to unchecked. A null context also leaves the box unchecked.
        consentCheckBox.setChecked(context != null
                ? !RegionSettings.getInstance().flags.marketingConsentRequired
                        ? true
                        : context.getSharedPreferences("settings", Context.MODE_PRIVATE).getBoolean("KEY_MARKETING_INFO_CHECK", false)
                : false);

        agreementButton = (Button) view.findViewById(R.id.btn_agreement);
        agreementButton.setOnClickListener(this.agreementClickListener);

        webView = view.findViewById(R.id.webView);
        webViewClient = new ExternalLinkWebViewClient(this.getActivity());
        webView.setWebViewClient(webViewClient);
        webView.loadUrl(RegionSettings.getInstance().getPrivacyPolicyUrl(getContext()));
        webView.getSettings().setJavaScriptEnabled(true);

        return view;
    }


    @Override
    public void onDestroyView()
    {
        // Stop loading, detach the client, destroy, then null each field. A second call then finds
        // nulls and does nothing.
        super.onDestroyView();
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

    /** OnClickListener to agree to agreementButton. */
    private View.OnClickListener agreementClickListener = new View.OnClickListener()
    {
        public void onClick(View v)
        {
            // Context
            Context context = getContext();
            if (null != context)
            {
                // Recording privacy policy agreement version
                SharedPreferences sharedPreferences = context.getSharedPreferences("user_policy", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                // The area code is the map key, so each area keeps its own agreed version.
                String nowArea = AppPreferences.getSelectedArea(context).code;

                Map<String, String> agreeVersionMap = new HashMap<>();
                // The stored string is parsed back into the map. For example, "JP/1,TW/1," splits
                // on "," with limit 0, which drops the trailing empty entry. Each part then splits
                // on "/" into key "JP" and value "1".
                String stringNative = sharedPreferences.getString("KEY_PRIVACY_POLICY_VERSION", null);
                if (stringNative != null)
                {
                    String[] strList1 = stringNative.split(",", 0);
                    for (String strList : strList1)
                    {
                        String[] versionStr = strList.split("/", 0);
                        agreeVersionMap.put(versionStr[0], versionStr[1]);
                    }
                }
                // Every branch stores "1" for the current area. This replaces any earlier value
                // for that area and leaves other areas' entries as they were.
                switch (nowArea)
                {
                    case "CN":
                        agreeVersionMap.put(nowArea, "1");
                        break;
                    case "TW":
                        agreeVersionMap.put(nowArea, "1");
                        break;
                    case "JP":
                        agreeVersionMap.put(nowArea, "1");
                        break;
                    default:
                        agreeVersionMap.put(nowArea, "1");
                        break;
                }

                // The string is rebuilt with a trailing comma after every entry, e.g. {JP=1, CN=1}
                // becomes "JP/1,CN/1,". HashMap order is not fixed, so entry order can vary, and
                // the parser above does not depend on it.
                StringBuilder stringBuilder = new StringBuilder();
                for (Map.Entry<String, String> pair: agreeVersionMap.entrySet())
                {
                    stringBuilder.append(pair.getKey()).append("/").append(pair.getValue()).append(",");
                }
                editor.putString("KEY_PRIVACY_POLICY_VERSION", stringBuilder.toString());
                editor.apply();
            }

            // Fragment class name of transition source.
            if (transitionFrom.equals("ConnectDeviceFragment"))
            {
                // transitionFrom holds the name passed in the "transition" argument. Only these
                // two exact names pick special routes.
                showInitialRegistration();
            }
            else if (transitionFrom.equals("DeviceSearchFragment"))
            {
                showDeviceSearchFragment();
            }
            else
            {
                // Start ConnectDeviceFragment.
                showConnectStep(ConnectDeviceFragment.ModeType.InitialRegistration, false);
            }
        }
    };
}
