/*
 * Handles a launch through a custom URL scheme: it reads the custom_param query value from the
 * launching URI, logs it as an analytics event when non-empty, starts RootActivity with the same
 * value as an extra, and closes itself at once.
 */
package jp.co.ixdadex.healthcare.tensohj.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.FragmentActivity;

import jp.co.ixdadex.healthcare.tensohj.R;
import jp.co.ixdadex.healthcare.tensohj.analytics.EventLogger;
import jp.co.ixdadex.healthcare.tensohj.dialog.Logger;

/**
 * 独自スキームによる遷移時を処理するアクティビティ
 */
public class CustomUrlActivity extends FragmentActivity {

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.logStart();

        // レイアウト設定
        setContentView(R.layout.custom_url_layout);

        // 独自パラメータの取得
        String customParam = "";
        if (null != getIntent()) {
            Uri uri = getIntent().getData();
            if (null != uri) {
                // getQueryParameter yields null when the parameter is absent, so customParam can
                // be null here; TextUtils.isEmpty below treats null and "" alike.
                customParam = uri.getQueryParameter("custom_param");

                // 取得した独自パラメータのログ記録
                if (!TextUtils.isEmpty(customParam)) {
                    EventLogger.logActivityEvent(this, customParam, null);
                }
            }
        }

        // 画面を起動
        Intent bootIntent = new Intent(this, RootActivity.class);
        // 取得した独自パラメータを通知
        if (!TextUtils.isEmpty(customParam)) {
            bootIntent.putExtra("custom_param", customParam);
        }
        startActivity(bootIntent);
        // Finishing right after startActivity keeps this screen off the back stack.
        finish();

        Logger.logEnd();
    }

    @Override
    public void onResume() {
        super.onResume();

    }
}
