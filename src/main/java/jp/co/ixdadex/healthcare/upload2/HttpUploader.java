/*
 * Uploads queued JSON records to an HTTP endpoint one at a time, draining a TankingStore area
 * keyed by host, path and query. Each pass of run takes the oldest cache entry first, and only
 * when none exists the oldest plain store entry, wrapping it in a SyncItem whose primary flag
 * records which side it came from. The body is POSTed with up to three attempts. A 200 removes the
 * entry from its side, and repeated failure flushes a cache entry and reports the last status
 * through the callback. The finished flag, set on failure and in some success cases, ends the
 * loop.
 */
package jp.co.ixdadex.healthcare.upload2;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

import jp.co.ixdadex.healthcare.upload.BigQueryCallback;
import jp.co.ixdadex.healthcare.analytics.RequestJsonUtil;
import jp.co.ixdadex.healthcare.upload.cache.TankingStore;
import jp.co.ixdadex.healthcare.sync.SyncItem;

public final class HttpUploader implements Runnable {
    /**
     * Attempts made for one item per pass before it counts as failed; network IOExceptions and
     * non-200 responses each use up an attempt.
     */
    private static final int TANKING_RETRY_COUNT = 3;
    public BigQueryCallback callback;
    public Context context;
    public String host;
    public String password;
    public String path;
    public String query;
    public String storeKey;
    public String userName;
    /**
     * Ends the outer loop in run when true; it is never reset, so a later run on the same instance
     * stops after one pass.
     */
    public boolean finished = false;

    @Override // java.lang.Runnable
    public final void run() {
        do {
            // Cache entries take priority: a non-null cache key yields a primary item, otherwise
            // the plain store's oldest key yields a non-primary one.
            String oldestCacheKey = TankingStore.getOldestCacheKey(this.context, this.storeKey);
            SyncItem syncItem;
            if (oldestCacheKey != null) {
                syncItem = new SyncItem(oldestCacheKey, TankingStore.getCachedValue(this.context, this.storeKey, oldestCacheKey), true);
            } else {
                String oldestKey = TankingStore.getOldestKey(this.context, this.storeKey);
                syncItem = oldestKey != null ? new SyncItem(oldestKey, TankingStore.getValue(this.context, this.storeKey, oldestKey), false) : null;
            }
            // Nothing is left on either side, so run stops without touching finished or the
            // callback.
            if (syncItem == null) {
                return;
            }
            // responseCode stays 0 if no attempt got as far as reading a status, and that 0 is
            // then what onError receives.
            int retryCount = 0;
            int responseCode = 0;
            boolean succeeded = false;
            while (retryCount < TANKING_RETRY_COUNT) {
                StringBuilder sb = new StringBuilder();
                HttpURLConnection httpURLConnection = null;
                OutputStream outputStream = null;
                PrintStream printStream = null;
                InputStream inputStream = null;
                InputStreamReader inputStreamReader = null;
                BufferedReader bufferedReader = null;
                try {
                    String buildTargetUrl = RequestJsonUtil.buildTargetUrl(this.host, this.path, this.query);
                    httpURLConnection = (HttpURLConnection) new URL(buildTargetUrl).openConnection();
                    // Both timeouts are 30 seconds, so one attempt can wait about a minute in all
                    // before an IOException.
                    httpURLConnection.setConnectTimeout(30000);
                    httpURLConnection.setReadTimeout(30000);
                    httpURLConnection.setRequestMethod("POST");
                    httpURLConnection.setUseCaches(false);
                    httpURLConnection.setDoOutput(true);
                    httpURLConnection.setDoInput(true);
                    httpURLConnection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                    // Basic auth is added only when both credentials are set; for user "a" and
                    // password "b" the encoded text is "a:b".
                    if (this.userName != null && this.password != null) {
                        StringBuilder sb2 = new StringBuilder();
                        sb2.append(this.userName);
                        sb2.append(":");
                        sb2.append(this.password);
                        httpURLConnection.setRequestProperty("Authorization", String.format("Basic %s", RequestJsonUtil.base64Encode(sb2.toString())));
                    }
                    outputStream = httpURLConnection.getOutputStream();
                    printStream = new PrintStream(outputStream);
                    // The whole JSON body is written before connect; closing the print stream
                    // flushes it to the connection.
                    printStream.print(syncItem.body.toString());
                    printStream.close();
                    outputStream.close();
                    httpURLConnection.connect();
                    // The status is read before getInputStream. For error statuses getInputStream
                    // throws, so the IOException branch runs, but responseCode still holds the
                    // status later passed to onError.
                    responseCode = httpURLConnection.getResponseCode();
                    inputStream = httpURLConnection.getInputStream();
                    inputStreamReader = new InputStreamReader(inputStream, "UTF-8");
                    bufferedReader = new BufferedReader(inputStreamReader);
                    // The response is read line by line, with line breaks dropped.
                    while (true) {
                        String readLine = bufferedReader.readLine();
                        if (readLine == null) {
                            break;
                        }
                        sb.append(readLine);
                    }
                    bufferedReader.close();
                    inputStreamReader.close();
                    inputStream.close();
                    StringBuilder sb3 = new StringBuilder();
                    sb3.append("[onResponse] Response code : ");
                    sb3.append(responseCode);
                    StringBuilder sb4 = new StringBuilder();
                    sb4.append("[onResponse] Response body : ");
                    sb4.append(sb.toString());
                    // Only exactly 200 counts as success; another 2xx status such as 204 reads
                    // without error but is retried as a failure.
                    if (responseCode == 200) {
                        succeeded = true;
                        // A primary item is removed from the cache and reported through onSuccess;
                        // a non-primary one is only removed from the plain store, with no
                        // callback.
                        if (syncItem.primary) {
                            TankingStore.removeCachedValue(this.context, this.storeKey, syncItem.key);
                            if (this.callback != null) {
                                this.callback.onSuccess();
                            }
                        } else {
                            TankingStore.removeValue(this.context, this.storeKey, syncItem.key);
                        }
                        // If another cache entry is still waiting, finished is set, so the outer
                        // loop stops after this item instead of taking the next one.
                        if (TankingStore.getOldestCacheKey(this.context, this.storeKey) != null) {
                            this.finished = true;
                        }
                    }
                } catch (MalformedURLException | ProtocolException | UnsupportedEncodingException e) {
                    // Not recoverable by retrying: give up on this item.
                    this.finished = true;
                    if (httpURLConnection != null) {
                        httpURLConnection.disconnect();
                    }
                    if (!closeStreams(printStream, outputStream, bufferedReader, inputStreamReader, inputStream)) {
                        this.finished = true;
                    }
                    // break skips the remaining attempts, so the failure handling below runs at
                    // once.
                    break;
                } catch (IOException e) {
                    if (httpURLConnection != null) {
                        httpURLConnection.disconnect();
                    }
                    if (!closeStreams(printStream, outputStream, bufferedReader, inputStreamReader, inputStream)) {
                        this.finished = true;
                    }
                    // Network failures, including error statuses that make getInputStream throw,
                    // use one attempt and go straight to the next.
                    retryCount++;
                    continue;
                } catch (Throwable th) {
                    if (httpURLConnection != null) {
                        httpURLConnection.disconnect();
                    }
                    if (!closeStreams(printStream, outputStream, bufferedReader, inputStreamReader, inputStream)) {
                        this.finished = true;
                    }
                    // Any other throwable is rethrown after cleanup, ending run without the
                    // failure handling below or the callback.
                    throw th;
                }
                // Reached only when the try block finished without an exception, whether or not
                // the status was 200.
                httpURLConnection.disconnect();
                if (!closeStreams(printStream, outputStream, bufferedReader, inputStreamReader, inputStream)) {
                    this.finished = true;
                }
                if (succeeded) {
                    break;
                }
                retryCount++;
            }
            // After three failed attempts or a non-retryable error, a cache entry goes to
            // flushCacheEntry and the last status goes to onError, while a plain store entry is
            // left in place; either way the loop ends.
            if (!succeeded) {
                if (syncItem.primary) {
                    TankingStore.flushCacheEntry(this.context, this.storeKey, syncItem.key);
                    BigQueryCallback bigQueryCallback = this.callback;
                    if (bigQueryCallback != null) {
                        bigQueryCallback.onError(responseCode);
                    }
                }
                this.finished = true;
            }
        } while (!this.finished);
    }

    // Closes the opened streams in order; returns false as soon as one fails to close.
    private static boolean closeStreams(PrintStream printStream, OutputStream outputStream, BufferedReader bufferedReader, InputStreamReader inputStreamReader, InputStream inputStream) {
        try {
            // Each argument may be null when the attempt failed before that stream was opened.
            if (printStream != null) {
                printStream.close();
            }
            if (outputStream != null) {
                outputStream.close();
            }
            if (bufferedReader != null) {
                bufferedReader.close();
            }
            if (inputStreamReader != null) {
                inputStreamReader.close();
            }
            if (inputStream != null) {
                inputStream.close();
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Either credential may be null, which leaves out the Authorization header.
     */
    public HttpUploader(Context context, String host, String path, String query, BigQueryCallback callback, String userName, String password) {
        this.context = context;
        this.host = host;
        this.path = path;
        this.query = query;
        this.callback = callback;
        this.userName = userName;
        this.password = password;
        // The store area name comes from the same host, path and query used to build the target
        // URL, so each endpoint drains its own queue.
        this.storeKey = TankingStore.getTankingFileName(host, path, query);
    }
}
