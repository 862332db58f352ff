/*
 * Decides where WebView links open. A URL loads in the WebView only if its scheme and host match
 * an entry in R.array.entries_browse_white_list and its path matches that entry exactly or by
 * parent segments. Any other URL is handed to another app with ACTION_VIEW. Main-frame load errors
 * show a registered application error dialog through DialogUtils, skipped while an equal-keyed one
 * is still registered. dismissErrorDialog takes that dialog out of the registry and closes it. If
 * listener is set, it receives the URL of each page start.
 */
package jp.co.ixdadex.healthcare.tensohj.dialog;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;

import jp.co.ixdadex.healthcare.tensohj.R;

/**
 * ホワイトリストにあるURLはWebViewで表示し、<br/>
 * それ以外のリンクは外部ブラウザで開くクライアントです。<br/>
 */
public final class ExternalLinkWebViewClient extends WebViewClient {
    /**
     * Used to read the whitelist, to start outside activities and as the error dialog's context.
     */
    private Context context;
    private ArrayList<Uri> allowedUris = new ArrayList<>();
    /**
     * The last dialog shown by onReceivedError. It stays null until one is shown, and
     * showErrorDialog itself may return null.
     */
    private Dialog errorDialog;
    public PageStartedListener listener;

    public interface PageStartedListener {
        void onPageStarted2(String url);
    }

    // コンストラクタ
    public ExternalLinkWebViewClient(Context context) {
        // Entries are parsed once here, so a change to the resource takes effect only for clients
        // created afterwards.
        this.context = context;
        // 「文字列配列のリソース」から「許可されたリンクURI」を抜き出して登録します。
        TypedArray stringArray = this.context.getResources().obtainTypedArray(R.array.entries_browse_white_list);
        for (int i = 0; i < stringArray.length(); ++i) {
            allowedUris.add(Uri.parse(stringArray.getString(i)));
        }
        stringArray.recycle();
    }

    /**
     * Removes the dialog from the registry before dismissing it. Both calls accept a null
     * errorDialog.
     */
    public void dismissErrorDialog() {
        DialogUtils.removeDialog(errorDialog);
        DialogUtils.dismissDialog(errorDialog);
    }

    @Override
    public void onPageFinished(final WebView view, final String url) {
        super.onPageFinished(view, url);
        Logger.logDebug("load complete " + url);
    }

    @SuppressWarnings("deprecation")
    @Override
    public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
        // Both overloads share handleUrl. Returning true stops the WebView from loading the URL,
        // and false lets it load.
        return handleUrl(Uri.parse(url));
    }

    @TargetApi(Build.VERSION_CODES.N)
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        Uri uri = request.getUrl();
        return handleUrl(uri);
    }

    @Override
    public void onPageStarted(final WebView view, final String url, final Bitmap favIcon) {
        super.onPageStarted(view, url, favIcon);

        if (listener != null) {
            listener.onPageStarted2(url);
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onReceivedError(final WebView view, final int errorCode, final String description, final String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);

        // Posting defers building the dialog until after this callback returns. new Handler()
        // needs a Looper on the calling thread.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                ErrorInfo errorInfo = ErrorFactory.createApplicationError(
                        R.string.error_dialog_media_webview, "(APL08)");
                // The duplicate check uses channel -1 and this ErrorInfo's errCode, so it only
                // finds an earlier dialog whose ErrorInfo.code is -1 and that is still registered.
                // Tapping OK ends that by calling removeDialog.
                if (!DialogUtils.containsDialog(-1, errorInfo.errCode, DialogUtils.DialogType.ApplicationError)) {
                    errorDialog = DialogUtils.showErrorDialog(context, errorInfo, DialogUtils.DialogType.ApplicationError
                            , R.string.ok, 0
                            , new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            DialogUtils.removeDialog((Dialog) dialog);
                        }
                    }
                            , null);
                }
            }
        });
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {

        // Only main-frame failures are forwarded, so a failed image or script shows no dialog.
        if (request.isForMainFrame()) {
            onReceivedError(view, error.getErrorCode(),
                    error.getDescription().toString(),
                    request.getUrl().toString());
        }
    }


    // URLとホワイトリストの一致種別
    static final class UrlMatch {
        /**
         * Only NO_MATCH changes what handleUrl does. The other three values all let the WebView
         * load.
         */
        public static final int NO_MATCH = 1;
        public static final int FRAGMENT_MATCH = 2;
        public static final int EXACT_MATCH = 3;
        public static final int PREFIX_MATCH = 4;

        private static final int[] VALUES = {NO_MATCH, FRAGMENT_MATCH, EXACT_MATCH, PREFIX_MATCH};

        protected UrlMatch() {
        }
    }

    /**
     * E.g. on the same scheme and host, entry path /a/b/c.html and uri path /a/b/d.html differ.
     * Dropping the last segment leaves [a, b] for both, rhs contains all of lhs, and the result is
     * PREFIX_MATCH. containsAll ignores order and extra segments, so /b/a/x also matches.
     */
    private boolean handleUrl(Uri uri) {
        // ホワイトリストと比較して、マッチするパスが無ければ、既定ブラウザを起動する。
        // SchemeとHostが一致するエントリのみ比較します。

        int urlMatch = UrlMatch.NO_MATCH;
        for (Uri entry : allowedUris) {
            if (uri.getScheme().equals(entry.getScheme()) && uri.getHost().equals(entry.getHost())) {
                if (uri.getPathSegments().equals(entry.getPathSegments())) {
                    // FRAGMENT_MATCH and EXACT_MATCH lead to the same result, since both return
                    // false.
                    urlMatch = (uri.getFragment() != null) ? UrlMatch.FRAGMENT_MATCH : UrlMatch.EXACT_MATCH;
                    break;
                } else {
                    // List.remove(Object) drops the first segment equal to the last one, e.g. path
                    // /x/y/x leaves [y, x].
                    ArrayList<String> lhs = new ArrayList<>(entry.getPathSegments());
                    lhs.remove(entry.getLastPathSegment());
                    ArrayList<String> rhs = new ArrayList<>(uri.getPathSegments());
                    rhs.remove(uri.getLastPathSegment());
                    if (rhs.containsAll(lhs)) {
                        urlMatch = UrlMatch.PREFIX_MATCH;
                        break;
                    }
                }
            }
        }
        // If no app can handle the intent, the exception is only printed and true is still
        // returned, so the WebView does not load the URL either.
        if (urlMatch == UrlMatch.NO_MATCH) {
            // これは外部URLなので既定ブラウザを開く
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            try {
                context.startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        }
        return false;
    }

}
