/*
 * Shows a help page in an embedded WebView with JavaScript off. It loads the URL passed in the
 * "help_contents" argument or, when there is none, the region's default help URL. onCreateView
 * builds the view, installs an ExternalLinkWebViewClient and starts the load. The back key and the
 * close button share one handler, which steps back through the WebView's history before popping
 * the fragment. onDestroyView releases the client's error dialog and destroys the WebView, nulling
 * both fields so the shared handler then does nothing.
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

public class HelpDirectWebViewFragment extends BaseFragment {
    public static final String TAG = HelpDirectWebViewFragment.class.getName();

    private WebView webView = null;
    ExternalLinkWebViewClient webViewClient = null;

    public HelpDirectWebViewFragment() {
        // Sets the inherited fragmentName to this class's full name, the same string as TAG.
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
        webView = result.findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(false);

        // Set external link exception handling for link
        webViewClient = new ExternalLinkWebViewClient(getActivity());
        webView.setWebViewClient(webViewClient);

        // Load the help page
        Bundle bundle = this.getArguments();
        String errorCode = null;
        if (bundle != null) {
            // Despite the variable's name, the value is loaded unchanged as a complete URL; an
            // absent key gives null, which selects the default help page below.
            errorCode = bundle.getString("help_contents", null);
        }

        if(errorCode != null) {
            //load the help url passed in the arguments
            webView.loadUrl(errorCode);
        } else {
            //load the default help URL
            webView.loadUrl(RegionSettings.getInstance().getHelpContentUrl(getContext()));
        }

        // The close button reuses the back-key handler, so it also walks web history first rather
        // than closing the screen at once.
        result.findViewById(R.id.helpWebViewClose).setOnClickListener(this.closeClickListener);

        return result;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (this.webViewClient != null) {
            // The client's error dialog is dismissed before the view goes away, and the field is
            // nulled so a second call skips this block.
            this.webViewClient.dismissErrorDialog();
            this.webViewClient = null;
        }

        if (this.webView != null) {
            // Loading is stopped and the client detached before destroy(), and nulling webView
            // turns getFragmentType into a no-op for any later back press or click.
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
            // Example: after opening the help page and following two links, two presses return to
            // the help page and a third pops this fragment from the fragment manager's back stack.
            if (webView.canGoBack()) {
                webView.goBack();            
            } else {
                this.getFragmentManager().popBackStack();
            }
        }
    }
}
