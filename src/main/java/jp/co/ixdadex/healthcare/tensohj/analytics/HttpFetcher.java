/*
 * Performs a plain HTTP GET and returns the response body as one string. fetchUrl does the
 * blocking work. FetchTask runs it on an AsyncTask background thread and passes the result, or
 * null on any failure, to the outer instance's resultCallback on the main thread.
 */
package jp.co.ixdadex.healthcare.tensohj.analytics;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 指定URLの要求と結果の取得を行う。
 */
public final class HttpFetcher {
    /**
     * 結果のコールバッククラス.
     */
    public static class ResultCallback {
        /**
         * 結果を返す処理(サブクラスにしてオーバーライドしてください).
         * @param result result string
         */
        public void onResult(final String result) {
        }
    }

    /**
     * コールバックオブジェクト.
     */
    public ResultCallback resultCallback = null;

    /**
     * url指定でダウンロードする.
     *
     * @param url URL
     * @return 結果
     * @throws IOException エラー発生時
     */
    static String fetchUrl(final URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // Both timeouts are 10000 ms, so a stalled connect or read fails after 10 seconds.
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        connection.setRequestMethod("GET");
        connection.connect();

        // Only status 200 reads the body; any other code, including other 2xx codes, returns null.
        if (HttpURLConnection.HTTP_OK == connection.getResponseCode()) {
            StringBuilder sb = new StringBuilder();
            InputStream is = connection.getInputStream();
            InputStreamReader isr = new InputStreamReader(is, "UTF-8");
            BufferedReader br = new BufferedReader(isr);
            try {
                String tmp;
                // readLine strips line terminators, so a body of two lines "a" and "b" comes back
                // as "ab".
                while ((tmp = br.readLine()) != null) {
                    sb.append(tmp);
                }
                // Each stream is closed and nulled in turn, so the finally block closes only what
                // is still open.
                br.close();
                br = null;
                isr.close();
                isr = null;
                is.close();
                is = null;

                return sb.toString();
            } catch (IOException e) {
            } finally {
                if (br != null) {
                    br.close();
                }
                if (isr != null) {
                    isr.close();
                }
                if (is != null) {
                    is.close();
                }
            }
        }
        // Reached for a non-200 response, or when reading the body threw an IOException that the
        // empty catch drops.
        return null;
    }

    ////////////////////////////////////////////////////////////////
    // Fetch task
    ////////////////////////////////////////////////////////////////

    /**
     * 取得タスク.
     */
    public final class FetchTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(final String[] url) {
            try {
                // Only the first argument is used; a malformed URL is an IOException too, so it
                // also ends in a null result.
                // The requested URL is used as given, including its scheme, host and port.
                return fetchUrl(new URL(url[0]));
            } catch (IOException e) {
                // The failure is only printed; the caller sees a null result.
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(final String result) {
            // Read when the task finishes, so the callback can be set after execute; with no
            // callback the result is discarded.
            if (resultCallback != null) {
                resultCallback.onResult(result);
            }
        }
    }
}
