/*
 * Wraps an AlertDialog that the back key and outside taps can't close, with
 * R.layout.custom_progress_layout as its content. It exposes that layout's message TextView and a
 * second progress line that is refreshed through handler.
 */
package jp.co.ixdadex.healthcare.tensohj.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import jp.co.ixdadex.healthcare.tensohj.R;

// プログレスダイアログ
// メッセージとプログレスメッセージを表示するカスタムレイアウトを使用する。
public final class ProgressDialogHolder {

    public AlertDialog dialog;
    public TextView messageView;
    TextView progressMessageView;
    String progressMessage;

    /**
     * Bound to the main Looper, so any message sent to it runs handleMessage on the UI thread
     * whatever thread sent it. The text shown is whatever progressMessage holds when the message
     * is handled.
     */
    private Handler handler; // スレッドハンドラ

    // コンストラクタ
    public ProgressDialogHolder(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setCancelable(false); // 戻るキーで終了不可にする

        dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);

        LayoutInflater inflater = dialog.getLayoutInflater();
        View layout = inflater.inflate(R.layout.custom_progress_layout, null);
        messageView = (TextView) layout.findViewById(R.id.message);
        progressMessageView = (TextView) layout.findViewById(R.id.progressMessage);
        // The view is set before the dialog is ever shown, so the custom layout is in place on the
        // first show().
        dialog.setView(layout);

        // スレッドハンドラ生成（UIスレッドのLooperを使った方法）
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                progressMessageView.setText(progressMessage);
            }
        };
    }
}
