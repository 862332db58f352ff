/*
 * Looks up a peripheral whose advertised local name equals localName. On the first match that
 * passes the optional bundle filters, it stops the scan and connects through a DeviceConnector,
 * then reports the connector or an error to a RetrieveCallback. The scanner, connector and
 * scanCallback fields carry state between retrieve, its asynchronous callbacks and
 * cancelRetrieving. retrieve refuses to start while the held scanner is scanning or the held
 * connector is connecting. cancelRetrieving stops whichever part is active and waits up to 15
 * seconds for each before notifying. RetrieveHandler lets both calls be requested as messages on a
 * looper, holding the retriever only weakly.
 */
package jp.co.ixdadex.healthcare.oc.device.accesslib;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

/**
 * ペリフェラルがペアリング済みかどうかを確認するクラス
 */
final class DeviceRetriever {
    /**
     * Must be set before retrieve, together with looper; ScanController.create returns null when
     * either is null, and retrieve reports that as Unknown.
     */
    Context context;
    Looper looper;
    Handler handler;
    /**
     * Replaced by each retrieve and set back to null when the scan ends with an error, when a stop
     * completes, or when cancelRetrieving's stop completes.
     */
    ScanController scanner;
    /**
     * The connector being connected; it is cleared when the connect result arrives or when
     * cancelConnect reports back.
     */
    DeviceConnector connector;
    /**
     * Continuation run after the scan has stopped on a match; cancelRetrieving nulls it so that a
     * stop already under way reports Canceled instead of connecting.
     */
    ScanCallback scanCallback;

    /**
     * Matched literally against advertised local names, because retrieve quotes it before building
     * the scan filter.
     */
    String localName = "";

    /**
     * ペア済みのペリフェラルにWL経由で接続する
     * @param type 接続タイプ
     * @param bundle オプション<br>
     *               <ul><li>"PeripheralUUID":ペリフェラルのUUID
     *                   </li><li>"MinimumRSSIThreshold":ペリフェラル検出時のRSSIが設定値以上のペリフェラルに接続する
     *                </li></ul>
     * @param aTimeoutInterval タイムアウト秒数
     * @param callback 取得結果通知コールバック
     */
    final void retrieve(String type, Bundle bundle, long aTimeoutInterval,
                        RetrieveCallback callback) {
        ConnectLog.logEntry("localName:" + localName + " aTimeoutInterval:" + aTimeoutInterval);

        // Only one retrieval runs at a time: a scan or connect still held from an earlier call
        // fails this one with InvalidOperation through the callback rather than by throwing.
        if (scanner != null && scanner.isScanning()) {
            ConnectLog.logWarning("retrieval scan processing.");
            callback.onRetrieved(null, AccessLibException.
                    createWlapiWithMessage(ErrorCodes.OperationError.InvalidOperation,
                                           "Retrieve scan processing."));
            return;
        }
        if (connector != null && connector.isConnecting()) {
            ConnectLog.logWarning("retrieval connect processing.");
            callback.onRetrieved(null, AccessLibException.
                    createWlapiWithMessage(ErrorCodes.OperationError.InvalidOperation,
                                           "Retrieve connect processing."));
            return;
        }

        // A fresh scanner is created on every call and replaces any idle one left in the field.
        scanner = ScanController.create(context, looper);
        if (scanner == null) {
            ConnectLog.logWarning("cannot init scanner");
            callback.onRetrieved(null, AccessLibException.
                    createWlapiWithMessage(ErrorCodes.OperationError.Unknown, "cannot init scanner"));
            return;
        }

        // LocalNameのみでフィルタ
        ArrayList<String> localNameFilter = new ArrayList<>();
        // Pattern.quote makes characters such as '.' or '(' in the name match themselves, so only
        // that exact name passes the scanner's regex filter.
        localNameFilter.add(Pattern.quote(localName));

        // The start time lets the connect step get only what is left of the same overall timeout.
        final long startTime = SystemClock.elapsedRealtime();
        scanCallback = new ScanCallback() {
            @Override
            final public void onScanResult(final PeripheralDevice device) {
                ConnectLog.logEntry(device.uuid);

                // Whole seconds elapsed, rounded down: with aTimeoutInterval 30 and a match after
                // 12.7 s, scanTime is 12 and connectTimeout is 18; at 30 s or later the result is
                // 0 or less and Timeout is reported.
                long scanTime = (SystemClock.elapsedRealtime() - startTime) / 1000;
                final long connectTimeout = aTimeoutInterval - scanTime;
                if (0 >= connectTimeout) {
                    ConnectLog.logError("retrieval scan timeout.");
                    callback.onRetrieved(null, AccessLibException.createWlapi(
                            ErrorCodes.OperationError.Timeout));
                    return;
                }

                DeviceConnector conn;
                // A connector already registered for this uuid is reused, and its local name, RSSI
                // and driver are refreshed from the latest advertisement.
                if (null != (conn = ConnectorRegistry.getInstance().getConnector(device.uuid))) {
                    conn.setLocalName(device.localName);
                    conn.rssi = device.rssi;
                    conn.setDriver(device.driver);
                } else {
                    DeviceConnector tmpConnector = DeviceConnector.create(device, looper);
                    if (tmpConnector == null) {
                        ConnectLog.logError("Initialize connector failed.");
                        return;
                    }
                    // conn takes whatever addConnector returns, so the registry decides which
                    // instance is used; a null return is reported as Unknown.
                    conn = ConnectorRegistry.getInstance().addConnector(tmpConnector);
                    if (conn == null) {
                        ConnectLog.logWarning("Add connector failed.");
                        callback.onRetrieved(null, AccessLibException.
                                createWlapiWithMessage(ErrorCodes.OperationError.Unknown,
                                                       "Add connector failed."));
                        return;
                    }
                }

                // Stored before connecting so that cancelRetrieving can find it and cancel the
                // connection.
                connector = conn;

                // 接続処理実行
                if (connector.isConnecting()) {
                    ConnectLog.logWarning("Connect processing.");
                    callback.onRetrieved(null, AccessLibException.createWlapiWithMessage(
                            ErrorCodes.OperationError.InvalidOperation, "Connect processing."));
                } else if (2 != connector.getState()) { // 2: 未接続状態
                    ConnectLog.logWarning("Already connected.");
                    callback.onRetrieved(null, AccessLibException.createWlapiWithMessage(
                            ErrorCodes.OperationError.InvalidOperation, "Already connected."));
                } else {
                    // The connect gets the remaining budget, not the full timeout. Success hands
                    // back the connector and a failure passes its exception through. The field is
                    // cleared either way, so the next retrieve is not refused.
                    connector.connect2(ErrorCodes.AuthenticationType.Authentication, type,
                                       connectTimeout, new DeviceConnector.ConnectCallback() {
                        @Override
                        final public void onResult(AccessLibException exception) {
                            ConnectLog.logEntry();

                            if (exception == null) {
                                callback.onRetrieved(connector, null);
                            } else {
                                callback.onRetrieved(null, exception);
                            }
                            connector = null;
                        }
                    });
                }
            }
        };

        // The full timeout is passed on, and ScanController splits it into scans of at most 10
        // seconds. This callback runs once per discovered device and once with an exception when
        // the scan ends.
        scanner.start(localNameFilter, aTimeoutInterval, new ScanController.ScanCompletionCallback() {
            @Override
            final public void onCompleted(final PeripheralDevice device,
                                          AccessLibException exception) {
                ConnectLog.logEntry();
                // An exception means the scan ended without a usable match (timeout, cancellation
                // or stop failure), so the scanner is released and the error is passed on.
                if (exception != null) {
                    ConnectLog.logInfo("retrieval scan stopped.");
                    callback.onRetrieved(null, exception);
                    scanner = null;
                    return;
                }

                // オプションチェック
                if (null != bundle) {
                    // A device failing an option is skipped by returning early, which leaves the
                    // scan running for the next advertisement.
                    if (bundle.containsKey("PeripheralUUID")) {
                        String uuid = bundle.getString("PeripheralUUID");
                        if (uuid != null && !uuid.equals(device.uuid)) {
                            ConnectLog.logInfo("retrieval option uuid unmatched.");
                            return;
                        }
                    }
                    if (bundle.containsKey("MinimumRSSIThreshold")) {
                        int thres = bundle.getInt("MinimumRSSIThreshold");
                        // With a threshold of -70, an RSSI of -65 passes and -80 is skipped; any
                        // positive RSSI is skipped whatever the threshold.
                        if (device.rssi > 0 || thres > device.rssi) {
                            ConnectLog.logInfo("retrieval option rssi unmatched.");
                            return;
                        }
                    }
                }

                // The scan is stopped before connecting, and the connect starts only in the stop
                // callback. The null reason means this completion callback gets no further call,
                // and stop sets the restart count to its maximum, so no rescan follows.
                scanner.stop(null, new BleDeviceManager.CancelCallback() {
                    @Override
                    final public void onCancelled() {
                        ConnectLog.logEntry();
                        scanner = null;
                        // cancelRetrieving nulls scanCallback, so a cancel that ran between the
                        // match and this stop drops the match and reports Canceled.
                        if (scanCallback == null) {
                            ConnectLog.logError("Retrieve canceled.");
                            callback.onRetrieved(null, AccessLibException.createWlapi(ErrorCodes.OperationError.Canceled));
                        } else {
                            scanCallback.onScanResult(device);
                        }
                    }
                });
            }
        });
    }

    /**
     * ペア済みのペリフェラルへの接続処理取消
     * @param callback 取消し通知コールバック（非同期）
     */
    final void cancelRetrieving(CancelCallback callback) {
        ConnectLog.logEntry();

        // Counted down once for the scan part and once for the connect part. Each count happens at
        // once when nothing is held, or from a watcher thread when that part finishes or its own
        // 15-second wait runs out.
        final CountDownLatch latch = new CountDownLatch(2);
        final CancelCallback finalCallback = callback;

        // 終了待ちタイムアウトスレッド
        new Thread(new Runnable() {
            @Override
            final public void run() {
                // Runs on its own thread, so onCancelled is delivered off the caller's thread once
                // both parts finish or after 15 s, whichever is first. An interrupt counts as not
                // reached, and both outcomes call onCancelled, so the callback alone does not tell
                // them apart.
                boolean reached;
                try {
                    reached = latch.await(15L, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    reached = false;
                }
                if (reached) {
                    ConnectLog.logInfo("cancelRetrieving completed.");
                    finalCallback.onCancelled();
                    return;
                }
                ConnectLog.logWarning("cancelRetrieving timeout.");
                AccessLibException.createWlapi(ErrorCodes.OperationError.Timeout);
                finalCallback.onCancelled();
            }
        }).start();

        // No scanner held means there is no scan to stop, so the scan part counts as done at once.
        if (scanner == null) {
            latch.countDown();
        } else {
            final CountDownLatch scanLatch = new CountDownLatch(1);
            // 終了待ちタイムアウトスレッド
            new Thread(new Runnable() {
                @Override
                final public void run() {
                    boolean timeout;
                    try {
                        timeout = scanLatch.await(
                                15L, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        timeout = false;
                    }
                    // await returns true when the stop finished within 15 s. The outer latch is
                    // counted down in both cases, so a stop that never reports still lets
                    // cancellation complete.
                    if (timeout) {
                        ConnectLog.logInfo("Retrieval scan cancellation completed.");
                    } else {
                        ConnectLog.logWarning("Retrieval scan cancellation timeout.");
                    }
                    latch.countDown();
                }
            }).start();

            // スキャン停止依頼
            scanCallback = null;
            // scanCallback was cleared just before, so a stop already pending from a match reports
            // Canceled rather than connecting. The Canceled reason makes the scanner hand a
            // Canceled error to retrieve's completion callback, which forwards it to the
            // RetrieveCallback.
            scanner.stop(ErrorCodes.OperationError.Canceled,
                         new BleDeviceManager.CancelCallback() {
                public void onCancelled() {
                    ConnectLog.logInfo("Retrieval scanning cancellation completed.");
                    scanner = null;
                    scanLatch.countDown();
                }
            });
        }

        // The connect part mirrors the scan part: no connector means it is done at once; otherwise
        // cancelConnect is requested and its callback releases connectLatch and clears the field.
        if (connector == null) {
            latch.countDown();
        } else {
            final CountDownLatch connectLatch = new CountDownLatch(1);
            // 終了待ちタイムアウトスレッド
            new Thread(new Runnable() {
                @Override
                final public void run() {
                    boolean timeout;
                    try {
                        timeout = connectLatch.await(
                                15L, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        timeout = false;
                    }
                    if (timeout) {
                        ConnectLog.logInfo("Retrieval connecting cancellation completed.");
                    } else {
                        ConnectLog.logWarning("Retrieval connecting cancellation timeout.");
                    }
                    latch.countDown();
                }
            }).start();

            // 切断依頼
            connector.cancelConnect(new DeviceConnector.CancelCallback() {
                @Override
                final public void onResult(AccessLibException exception) {
                    ConnectLog.logInfo("Retrieval connecting cancellation completed.");
                    connector = null;
                    connectLatch.countDown();
                }
            });
        }
    }

    /**
     * Runs retrieve and cancel requests on the handler's looper thread. The weak reference lets
     * the retriever be collected while messages are queued, and such messages are then dropped.
     */
    static final class RetrieveHandler extends Handler {
        private final WeakReference<DeviceRetriever> ref;
        public RetrieveHandler(final DeviceRetriever instance, final Looper looper) {
            super(looper);
            ref = new WeakReference<>(instance);
        }
        @Override
        final public void handleMessage(final Message msg) {
            final DeviceRetriever instance = ref.get();
            if (instance == null) {
                return;
            }

            switch (msg.what) {
                case 0: { // 取得要求
                    // obj must be {type, Bundle, Integer timeout, RetrieveCallback}; the int cast
                    // unboxes the timeout, which is then widened to retrieve's long parameter.
                    Object[] objects = (Object[])msg.obj;
                    instance.retrieve((String)objects[0], (Bundle)objects[1],
                                      (int)objects[2], (RetrieveCallback)objects[3]);
                    break;
                }
                case 1: { // 取得取消要求
                    // obj must be a one-element array holding the CancelCallback.
                    Object[] objects = (Object[])msg.obj;
                    instance.cancelRetrieving((CancelCallback)objects[0]);
                    break;
                }
                // Accepted and ignored, unlike unknown codes, which are logged.
                case 2: {
                    break;
                }
                default:
                    ConnectLog.logInfo("unknown msg " + msg.what);
                    break;
            }
        }
    }

    /**
     * Continuation that receives the matched device once the scan has fully stopped.
     */
    interface ScanCallback {
        void onScanResult(final PeripheralDevice aPeripheral);
    }

    /**
     * 情報取得通知コールバックIF
     */
    public interface RetrieveCallback {
        /**
         * 情報取得通知コールバック
         * @param conn デバイスコネクタ(正常完了時)
         * @param exp 異常時AccessLibException(異常完了時)
         */
        void onRetrieved(final DeviceConnector conn, final AccessLibException exp);
    }

    /**
     * ペア済みペリフェラル取得キャンセル完了通知コールバックIF
     */
    public interface CancelCallback {
        /**
         * ペア済みペリフェラル取得キャンセル完了通知コールバック
         */
        void onCancelled();
    }
}
