/*
 * Runs an OhqDeviceManager device scan. start registers a listener whose notifications are posted
 * to a looper-bound handler, and each found device or the end of the scan is reported to one
 * ScanCompletionCallback. A timeout is run as a series of scans of at most 10 seconds, with a
 * rescan after each timed stop until a count derived from the timeout is reached. That count and
 * the rescan arguments are static, so all instances share them. A non-null completionCallback
 * marks a running scan; stopScan swaps it for a wrapper that decides, when the end is reported,
 * whether to pass on an error, rescan or just confirm the stop.
 */
package jp.co.ixdadex.healthcare.oc.device.accesslib;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import jp.co.ixdadex.healthcare.oc.device.ohq.OhqDevice;
import jp.co.ixdadex.healthcare.oc.device.ohq.OhqDeviceManager;
import jp.co.ixdadex.healthcare.oc.device.core.ble.ForwardingCallback;

/**
 * BLEデバイススキャン処理実装クラス
 */
final class ScanController {

    /**
     * 内部スキャン用コールバック
     */
    private DeviceEventAdapter scanCallback = null;

    /**
     * スキャン完了通知コールバック
     */
    private ScanCompletionCallback completionCallback = null;

    /**
     * 再スキャン用の開始要求引数と再スキャン回数
     */
    private static Object[] pendingArgs;
    /**
     * Number of scans started for the current request. stop sets it to maxRestarts so that the
     * stop is final.
     */
    private static int restartCount;
    /**
     * The timeout divided by 10 seconds, but at least 1.
     */
    private static int maxRestarts;

    /**
     * All scan work, callbacks included, runs on this handler's looper thread.
     */
    private final Handler handler;
    private final OhqDeviceManager adapter;

    private ScanController(final Context context, final Looper looper) {
        this.handler = new ScanHandler(this, looper);
        this.adapter = OhqDeviceManager.getInstance(context);
        this.scanCallback = null;
    }

    /**
     * インスタンス作成関数
     * @param context コンテキスト
     * @param looper Looper
     * @return ScanControllerのインスタンス（nullの場合は作成失敗）
     */
    static ScanController create(final Context context, final Looper looper) {
        if (null == context) {
            ConnectLog.logFatal("context cannot be null");
            return null;
        }

        if (null == looper) {
            ConnectLog.logFatal("looper cannot get");
            return null;
        }

        return new ScanController(context, looper);
    }

    /**
     * スキャン開始要求
     * @param aFilteringList スキャン対象のLocalNameの正規表現
     * @param aTimeoutInterval タイムアウト秒数
     * @param callback スキャン完了通知コールバック
     */
    final void start(ArrayList<String> aFilteringList, long aTimeoutInterval,
                     ScanCompletionCallback callback) {
        ConnectLog.logEntry();

        // 引数チェック
        if (null == aFilteringList || 0 == aFilteringList.size()) {
            ConnectLog.logFatal("aFilteringList cannot be empty");
            throw new IllegalArgumentException("aFilteringList cannot be empty");
        }

        // Entries are compiled only to validate them. A null or empty list, a bad pattern or a
        // negative timeout throws IllegalArgumentException, while a scan already running is
        // reported through the callback.
        try {
            for (int i = 0; i < aFilteringList.size(); i++) {
                Pattern.compile(aFilteringList.get(i));
            }
        } catch (PatternSyntaxException e) {
            ConnectLog.logFatal("aFilteringList contains the wrong regular expression pattern");
            throw new IllegalArgumentException("aFilteringList contains the wrong regular expression pattern");
        }

        if (0 > aTimeoutInterval) {
            ConnectLog.logFatal("aTimeoutInterval cannot be negative value");
            throw new IllegalArgumentException("aTimeoutInterval cannot be negative value");
        }

        if (isScanning()) {
            ConnectLog.logWarning("Operation already in progress.");
            callback.onCompleted(null,  AccessLibException.
                    createWlapi(ErrorCodes.OperationError.InvalidOperation));
            return;
        }

        // With aTimeoutInterval 35, maxRestarts is 3 and each scan lasts 10 s, so Timeout is
        // reported after about 30 s. With 5, maxRestarts becomes 1 and a single 5-second scan
        // runs. With 0, no timeout is scheduled.
        ScanController.restartCount = 0;
        ScanController.maxRestarts = (int)(aTimeoutInterval / 10);
        if (ScanController.maxRestarts == 0) {
            ScanController.maxRestarts = 1;
        }
        if (aTimeoutInterval >= 10) {
            aTimeoutInterval = 10;
        }
        // Holds the capped per-scan timeout, so every rescan also lasts at most 10 seconds.
        ScanController.pendingArgs = new Object[] {aFilteringList, aTimeoutInterval, callback};

        // On the looper thread the scan starts directly; from any other thread the start is
        // posted, so startScan always runs on that thread.
        if (Thread.currentThread() ==  handler.getLooper().getThread()) {
            ScanController.restartCount++;
            startScan(aFilteringList, aTimeoutInterval, callback);
        } else {
            handler.sendMessage(handler.obtainMessage(1,
                                                      ScanController.pendingArgs));
        }
    }

    /**
     * スキャン停止要求
     * @param error 停止理由（エラー発生時に指定してください）
     * @param callback 停止完了通知コールバック（同期）
     */
    final void stop(ErrorCodes.OperationError error, BleDeviceManager.CancelCallback callback) {
        ConnectLog.logEntry();

        if (Thread.currentThread() ==  handler.getLooper().getThread()) {
            // Setting the count to its maximum stops the wrapper in stopScan from rescanning after
            // this stop.
            ScanController.restartCount = ScanController.maxRestarts;
            stopScan(error, callback);
        } else {
            Object[] objects = {error, callback};
            handler.sendMessage(handler.obtainMessage(2, objects));
        }
    }

    /**
     * スキャン中かどうかを取得
     * @return スキャン中の場合はtrue
     */
    final boolean isScanning() {
        ConnectLog.logEntry();
        boolean ret = false;
        // A queued start message counts as scanning, so a start posted from another thread, or a
        // rescan waiting in the queue, already blocks a second start.
        if (handler.hasMessages(1) || (completionCallback != null)) {
            ret = true;
        }
        ConnectLog.logInfo(String.valueOf(ret));
        return ret;
    }

    /**
     * スキャンハンドラ
     */
    static final class ScanHandler extends android.os.Handler {
        /**
         * A weak reference keeps the handler from holding the controller alive; messages for a
         * collected controller are dropped.
         */
        private final WeakReference<ScanController> ref;
        public ScanHandler(final ScanController instance, final Looper looper) {
            super(looper);
            ref = new WeakReference<>(instance);
        }

        @Override
        final public void handleMessage(Message msg) {
            ScanController instance = ref.get();
            if (instance == null) {
                return;
            }

            switch (msg.what) {
                case 1: { // スキャン開始
                    Object[] objects = (Object[])msg.obj;
                    ArrayList<String> filters = (ArrayList<String>)objects[0];
                    // start stores its long parameter in the array, so the element is a Long and
                    // this cast unboxes it.
                    long timeout = (long)objects[1];
                    ScanCompletionCallback scanCb = (ScanCompletionCallback)objects[2];
                    // Every start, first or rescan, counts toward maxRestarts.
                    ScanController.restartCount++;
                    instance.startScan(filters, timeout, scanCb);
                    break;
                }
                case 2: { // スキャン停止
                    Object[] objects = (Object[])msg.obj;
                    ScanController.restartCount = ScanController.maxRestarts;
                    instance.stopScan((ErrorCodes.OperationError)objects[0],
                            (BleDeviceManager.CancelCallback)objects[1]);
                    break;
                }
                case 3: { // デバイス検出通知
                    Object[] objects = (Object[])msg.obj;
                    OhqDevice device = (OhqDevice)objects[0];
                    int commandId = (int)objects[1];
                    Bundle result = (Bundle)objects[2];
                    ForwardingCallback callback = (ForwardingCallback)objects[3];

                    ConnectLog.logEntry();

                    // A null result means the listener reported a found device; a non-null
                    // exception means the notification ends the scan.
                    AccessLibException ixdadexException = AccessLibException.fromOclError(callback);
                    if (ixdadexException == null) {
                        // スキャン完了に到達し、コールバックが実行されているかどうか
                        if (instance.completionCallback == null) {
                            ConnectLog.logWarning("Scan completion callback is null.");
                            return;
                        }

                        // Non-negative command ids are replaced by Integer.MIN_VALUE before the
                        // PeripheralDevice is built; negative ids are passed as they are.
                        if (commandId >= 0) {
                            commandId = Integer.MIN_VALUE;
                        }
                        PeripheralDevice peripheral =
                                new PeripheralDevice().fromBundle(device, result, commandId);
                        // A device that cannot be built from the bundle is skipped without
                        // notifying anyone.
                        if (peripheral == null) {
                            return;
                        }

                        instance.completionCallback.onCompleted(peripheral, null);
                    } else {
                        ConnectLog.logInfo("ohq scan stopped.");
                        // The current callback, the caller's own or a stopScan wrapper, gets the
                        // exception before both fields are cleared. A rescan from the wrapper is
                        // only queued, so its startScan later finds completionCallback null and
                        // proceeds.
                        instance.handler.removeMessages(4);
                        instance.completionCallback.onCompleted(null, ixdadexException);

                        instance.completionCallback = null;
                        instance.scanCallback = null;
                    }
                    break;
                }
                case 4: { // スキャンタイムアウト
                    // When the last allowed scan times out, the stop carries Timeout to the
                    // caller; earlier timeouts stop with no reason, so the wrapper rescans.
                    if (ScanController.restartCount >= ScanController.maxRestarts) {
                        instance.stopScan(ErrorCodes.OperationError.Timeout, null);
                    } else {
                        instance.stopScan(null, null);
                    }
                    break;
                }
                default:
                    // ここには来ないはず
                    ConnectLog.logWarning("unknown msg : " + msg.what);
                    break;
            }
        }

    }

    /**
     * スキャン開始要求
     * @param aFilteringList スキャン対象のLocalNameの正規表現
     * @param aTimeoutInterval タイムアウト秒数
     * @param callback スキャン完了通知コールバック
     */
    private void startScan(ArrayList<String> aFilteringList,
                          long aTimeoutInterval, ScanCompletionCallback callback) {
        ConnectLog.logEntry();

        // Also catches a start message arriving while another scan, or its stop, is still pending.
        if (completionCallback != null) {
            ConnectLog.logWarning("Operation already in progress.");
            callback.onCompleted(null,  AccessLibException.
                    createWlapi(ErrorCodes.OperationError.InvalidOperation));
            return;
        }

        // The listener only posts each notification, so all result handling happens on the looper
        // thread.
        DeviceEventAdapter scanCb = new DeviceEventAdapter() {
            @Override
            public void onWlCommandResult(final OhqDevice ohqDevice, final int inCommandId,
                                          final Bundle result, final ForwardingCallback callback) {
                ConnectLog.logEntry();
                Object[] objects = {ohqDevice, inCommandId, result, callback};
                handler.sendMessage(handler.obtainMessage(3, objects));
            }
        };

        String[] localNameFilter = aFilteringList.toArray(new String[aFilteringList.size()]);
        ForwardingCallback cb = adapter.scanDevices(localNameFilter, scanCb);
        // A non-empty ForwardingCallback is treated as a refusal: the caller gets the converted
        // error and no state is kept, so isScanning stays false.
        if (!cb.isEmpty()) {
            ConnectLog.logWarning("Start ohq scan failed.");
            callback.onCompleted(null, AccessLibException.fromOclError(cb));
            return;
        }

        // スキャン要求承認
        scanCallback = scanCb;
        completionCallback = callback;

        // A zero timeout schedules nothing, so the scan runs until it is stopped.
        if (0 < aTimeoutInterval) {
            handler.sendMessageDelayed(handler.obtainMessage(4),
                                       aTimeoutInterval * 1000);
        }
    }

    /**
     * スキャン停止要求
     * @param error 停止理由（エラー発生時に指定してください）
     * @param callback 停止完了通知コールバック（同期）
     */
    private void stopScan(ErrorCodes.OperationError error, final BleDeviceManager.CancelCallback callback) {
        ConnectLog.logEntry();

        // Stopping an idle controller confirms at once through the callback.
        if (completionCallback == null) {
            ConnectLog.logDebug("Scan is already stopped.");
            if (null != callback) {
                callback.onCancelled();
            }
            return;
        }

        // Removing the pending timeout keeps it from firing a second stop during this one.
        handler.removeMessages(4);

        // 停止完了通知を受けるため、完了通知コールバックを差し替える
        final ScanCompletionCallback previous = completionCallback;
        final ErrorCodes.OperationError reason = error;

        completionCallback = new ScanCompletionCallback() {
            @Override
            final public void onCompleted(PeripheralDevice aPeripheral, AccessLibException aException) {
                ConnectLog.logEntry();

                if (aException == null) {
                    // 不正なコール
                    ConnectLog.logInfo("Not stopped notify.");
                } else {
                    // An explicit reason is always reported. Without one, a rescan is queued while
                    // restarts remain, and otherwise previous is not called. The stop callback
                    // runs in every case.
                    if (reason != null) {
                        previous.onCompleted(null, AccessLibException.createWlapi(reason));
                    } else if (ScanController.restartCount < ScanController.maxRestarts) {
                        ConnectLog.logInfo("rescan.");
                        handler.sendMessage(handler.obtainMessage(1, pendingArgs));
                    }
                    if (null != callback) {
                        callback.onCancelled();
                    }
                }
            }
        };

        // スキャンリスナを削除する
        adapter.removeListener(scanCallback);
    }

    /**
     * スキャン完了通知コールバックIF
     */
    interface ScanCompletionCallback {
        /**
         * スキャン完了通知コールバック
         * @param peripheral 発見したデバイス（成功時）
         * @param exception 失敗理由（失敗時）
         */
        void onCompleted(final PeripheralDevice peripheral, final AccessLibException exception);
    }
};
