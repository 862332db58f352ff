/*
 * Shows per-channel information notices one at a time. enqueueMessage builds an InformationView
 * with a channel-specific message and appends it, and startQueue shows the entry at the current
 * index. Each view reports its dismissal back through onDismiss, which advances to the next entry.
 * After the last one, onDismiss clears the queue and stops. Entries added while the queue is
 * running are appended and reached in turn.
 */
package jp.co.ixdadex.healthcare.tensohj.analytics;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.ViewGroup;

import java.util.ArrayList;

import jp.co.ixdadex.healthcare.tensohj.R;
import jp.co.ixdadex.healthcare.tensohj.dialog.Logger;
import jp.co.ixdadex.healthcare.tensohj.fragment.view.InformationView;

/**
 * 汎用情報通知メッセージキュークラス。
 */
public final class InfoMessageQueue implements InformationView.DismissListener {

    /**
     * インスタンス.
     */
    public static InfoMessageQueue instance;

    /**
     * 情報通知メッセージのキュー.
     */
    public ArrayList<QueueEntry> messageQueue;

    /**
     * 表示中の情報通知のインデックス.
     */
    private int currentIndex;

    /**
     * メッセージキュー中フラグ.
     */
    private boolean running;

    ////////////////////////////////////////////////////////////////
    // Public static method.
    ////////////////////////////////////////////////////////////////

    /**
     * コンストラクタ.
     */
    public InfoMessageQueue() {
        messageQueue = new ArrayList<>();
        currentIndex = 0;
        running = false;
    }

    /**
     * インスタンスを取得する.
     *
     * @return this instance
     */
    public static InfoMessageQueue getInstance() {
        // Created on the first call; the constructor is public, so queues built directly do not
        // share this one's state.
        if (instance == null) {
            instance = new InfoMessageQueue();
        }
        return instance;
    }

    ////////////////////////////////////////////////////////////////
    // Public method.
    ////////////////////////////////////////////////////////////////

    /**
     * 情報通知メッセージをキューに登録する.
     *
     * @param context     Context object.
     * @param messageType メッセージ種類(MessageTypeの内部エンティティ).
     * @param parent      親となるView.
     * @param channelNo   表示先チャンネル番号.
     * @param margin      余白.
     */
    public void enqueueMessage(final Context context, final MessageType messageType,
                               final ViewGroup parent, final int channelNo, final int margin) {

        Logger.logStart("channelNo:" + channelNo + " messageType:" + messageType);

        // Without a context nothing is queued.
        if (context == null) {
            Logger.logEnd("context == null");
            return;
        }

        String message = "";
        InformationView infoView;

        String channelName = "";

        TypedArray entryData = context.getResources().obtainTypedArray(R.array.entries_channel_name);
        // Indexes the channel-name array resource; an out-of-range number, such as -1 or the array
        // length, leaves the name empty.
        if (0 <= channelNo && channelNo < entryData.length()) {
            channelName = entryData.getString(channelNo);
        }
        // A TypedArray from obtainTypedArray must be recycled after use.
        entryData.recycle();

        // Each type selects its own string resource, formatted with the channel name as its
        // argument.
        switch (messageType) {
            case TreatmentFinished:
                message = context.getString(R.string.treatment_message_finished, channelName);
                break;
            case PadFitted:
                message = context.getString(R.string.treatment_message_pad_fitted, channelName);
                break;
            case DisconnectedAndScanTimeout:
                message = context.getString(R.string.treatment_message_disconnected_and_scan_timeout, channelName);
                break;
            case DisconnectedAndScanTimeoutInTreatment:
                message = context.getString(R.string.treatment_message_disconnected_and_scan_timeout_in_treatment, channelName);
                break;
            case DisconnectedAndConnectTimeout:
                message = context.getString(R.string.treatment_message_disconnected_and_connect_timeout, channelName);
                break;
            case RunSingleTaskTimeout:
                message = context.getString(R.string.treatment_message_run_singletask_timeout, channelName);
                break;
            // Reached only by a MessageType constant with no case here; the view is then built
            // with a null message.
            default:
                Logger.logError("illegal message type:" + messageType);
                message = null;
                break;
        }
        // The queue passes itself as the view's DismissListener, and that dismissal is what drives
        // onDismiss.
        infoView = new InformationView(context, channelNo, margin, message, this);
        QueueEntry entry = new QueueEntry();
        // Entries queued here never carry a listener.
        entry.listener = null;
        entry.container = parent;
        entry.view = infoView;
        messageQueue.add(entry);

        Logger.logEnd();
    }

    /**
     * キューに入っている情報通知メッセージを表示する.
     */
    public void startQueue() {
        // A second call while running does nothing; the entry on screen leads to later ones
        // through onDismiss.
        if (!running) {
            running = true;
            showCurrent();
        }
    }

    /**
     * キューの現在位置にある通知を表示する.
     */
    private void showCurrent() {
        // 次のメッセージを表示する.
        if (messageQueue.size() == 0) {
            // 終了.
            running = false;
            // An empty queue stops and resets the index, so the next start begins at entry 0.
            currentIndex = 0;
            Logger.logError("no information message");
            return;
        }

        // 表示メッセージ準備.
        InformationView infoView = messageQueue.get(currentIndex).view;
        if (infoView != null) {
            // The view is attached to the container given at enqueue time before it is shown.
            messageQueue.get(currentIndex).container.addView(infoView);
            infoView.show();
        }
    }

    /**
     * 画面から情報通知が消えたときのリスナ.
     */
    @Override
    public void onDismiss() {
        // 次のメッセージを表示する.
        if (messageQueue.size() == 0) {
            // 終了.
            running = false;
            currentIndex = 0;
            Logger.logError("no information message");
            return;
        }

        if (messageQueue.get(currentIndex).listener != null) {
            messageQueue.get(currentIndex);
        }

        // 全部表示したか確認.
        if (currentIndex == messageQueue.size() - 1) {
            // 終了.
            running = false;
            messageQueue.clear();
            currentIndex = 0;
            return;
        }

        // Otherwise the next entry is shown; entries appended meanwhile raise the size, so they
        // are shown before the queue clears.
        currentIndex++;

        // 次の情報通知を起動.
        showCurrent();
    }

    ////////////////////////////////////////////////////////////////
    // QueueEntry class.
    ////////////////////////////////////////////////////////////////

    /**
     * メッセージキューのエントリ.
     */
    static final class QueueEntry {
        /**
         * 表示するメッセージ.
         */
        public InformationView view;

        /**
         * メッセージリスナ.
         */
        public MessageListener listener;

        /**
         * 親コンテナのView.
         */
        public ViewGroup container;
    }

    /**
     * 情報通知メッセージの種類.
     */
    public enum MessageType {
        /**
         * Each constant has one message string in enqueueMessage's switch.
         */
        TreatmentFinished,
        PadFitted,
        DisconnectedAndScanTimeout,
        DisconnectedAndScanTimeoutInTreatment,
        DisconnectedAndConnectTimeout,
        RunSingleTaskTimeout
    }

    /**
     * メッセージリスナ.
     */
    public interface MessageListener {
    }
}
