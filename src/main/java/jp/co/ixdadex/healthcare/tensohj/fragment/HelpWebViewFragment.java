/*
 * Shows the region's help page in an embedded WebView with JavaScript off, optionally jumping to
 * the anchor named by an "error_code" argument. The view is built and the load started in
 * onCreateView, with an ExternalLinkWebViewClient attached. The back key and the close button both
 * call getFragmentType, which moves back in the WebView's history and pops the fragment only when
 * no history is left. onDestroyView dismisses the client's error dialog, destroys the WebView and
 * clears both fields.
 */
package jp.co.ixdadex.healthcare.tensohj.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import jp.co.ixdadex.healthcare.tensohj.R;
import jp.co.ixdadex.healthcare.tensohj.analytics.AnalyticsScreenTracker;
import jp.co.ixdadex.healthcare.tensohj.dialog.ExternalLinkWebViewClient;
import jp.co.ixdadex.healthcare.tensohj.settings.RegionSettings;

public class HelpWebViewFragment extends BaseFragment {
    public static final String TAG = HelpWebViewFragment.class.getName();

    WebView webView = null;
    ExternalLinkWebViewClient webViewClient = null;

    public HelpWebViewFragment() {
        // Sets the inherited fragmentName to this class's full name, matching TAG.
        fragmentName = TAG;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fire screen event
        AnalyticsScreenTracker.sendFragmentScreenEvent(this);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        // Inflate view
        final View result = inflater.inflate(R.layout.help_webview_layout, container, false);

        // Setup webview
        this.webView = (WebView) result.findViewById(R.id.webview);
        this.webView.getSettings().setJavaScriptEnabled(false);

        // Set external link exception handling for link
        webViewClient = new ExternalLinkWebViewClient(getActivity());
        webView.setWebViewClient(webViewClient);

        // Load the help page
        Bundle bundle = this.getArguments();
        String errorCode = null;
        if (bundle != null) {
            // The one-argument getString returns null when the key is absent, which leads to the
            // plain help URL.
            errorCode = bundle.getString("error_code");
        }

        // The base URL always comes from RegionSettings; the argument only appends a fragment
        // identifier. Example: an error code of E12 loads the help URL followed by "#E12", so the
        // page opens at the element with that id.
        String url = RegionSettings.getInstance().getHelpContentUrl(getContext());
        if(errorCode != null) {
            //jump to the section for the error code
            webView.loadUrl(url + "#" + errorCode);
        } else {
            //load the default help URL
            webView.loadUrl(url);
        }

        // The close button goes through the same history-first handler as the back key.
        result.findViewById(R.id.helpWebViewClose).setOnClickListener(this.closeClickListener);

        return result;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (this.webViewClient != null) {
            // Dismisses any error dialog the client is showing and drops the reference so this
            // runs once.
            this.webViewClient.dismissErrorDialog();
            this.webViewClient = null;
        }

        if (this.webView != null) {
            // The load is stopped and the client detached before the WebView is destroyed; webView
            // is then nulled, so getFragmentType does nothing if called afterwards.
            this.webView.stopLoading();
            // Cleanup WebView
            this.webView.setWebViewClient(null);
            this.webView.destroy();
            this.webView = null;
        }

    }

    @Override
    public final void onBackPressed() {
        getFragmentType();
    }


    // /////////////////////////////////////////////////////////////////////
    //
    // Privates
    //
    // /////////////////////////////////////////////////////////////////////
    private View.OnClickListener closeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            getFragmentType();
        }
    };

    // Goes back in the web history, or pops the fragment when there is none
    private void getFragmentType() {
        if (webView != null) {
            // Example: with the help page and one followed link in history, the first press
            // returns to the help page and the second pops this fragment.
            if (webView.canGoBack()) {
                webView.goBack();            
            } else {
                this.getFragmentManager().popBackStack();
            }
        }
    }
}
