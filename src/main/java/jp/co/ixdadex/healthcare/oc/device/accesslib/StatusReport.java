/*
 * Collects device status fields and a list of at most 100 task records, then turns them into
 * RequestParams for a status response. ResponseTracker fills the list through addTask; toPacket
 * serializes the current values, and reset returns every field to "undefined" and empties the
 * list.
 */
package jp.co.ixdadex.healthcare.oc.device.accesslib;

import jp.co.ixdadex.healthcare.upload.RequestParams;

import java.util.ArrayList;

/**
 * ステータス応答時に必要なデータを集計します<br>
 * 
 *
 */
final class StatusReport {

    /** 本体識別タグ */
    String deviceId = "undefined";
    /** TTTF */
    String tttf = "undefined";
    /** ステータス：デバイス状態 */
    String deviceState = "undefined";
    /** ステータス：接続形態 */
    String connectionMode = "undefined";
    /** ステータス：エラーコード */
    String errorCode = "undefined";
    
    /**
     * Field initializers, including tasks declared at the end of the class, run before this body,
     * so reset can clear the list here.
     */
    public StatusReport() {
        reset();
    }

    /**
     * 集計結果をパラメータに変換します。<br>
     * 
     * @return 集計結果のパラメータ
     */
    final RequestParams toPacket() {
        RequestParams data = new RequestParams();
        // putString takes the value first and the key second, so this stores "3.1.0" under the key
        // "version".
        data.putString("3.1.0", "version");
        data.putString(deviceId, "deviceID");
        data.putString(tttf, "tttf");
        data.putString(deviceState, "deviceState");
        data.putString(connectionMode, "ConnectionMode");
        data.putString(errorCode, "errorCode");
        // The SingleTask entry is left out entirely when no task has been recorded.
        if(tasks.size() > 0) {
            RequestParams[] pool = new RequestParams[tasks.size()];
            for(int i=0; i<tasks.size(); i++) {
                TaskRecord task = tasks.get(i);
                RequestParams p = new RequestParams();
                p.putString(task.code, "Code");
                p.putString(task.resp, "Resp");
                p.putString(task.respData, "RespData");
                pool[i] = p;
            }
            data.putParamsArray(pool, "SingleTask");
        }
        return data;
    }

    /**
     * 応答データを記録します。<br>
     * 
     * 記録できるのは100件までで、それ以降は無視されます。<br>
     * 
     * @param task 1 レコード分のデータ
     */
    final void addTask(TaskRecord task) {
        // Records beyond the hundredth are dropped; after reset empties the list, recording starts
        // again.
        if (this.tasks.size() < 100) {
            this.tasks.add(task);
        }
    }

    /**
     * いったん集計結果をリセットします。
     */
    final void reset() {
        deviceId = "undefined";
        tttf = "undefined";
        deviceState = "undefined";
        connectionMode = "undefined";
        errorCode = "undefined";
        this.tasks.clear();
    }

    /**
     * タスク履歴を保持します。<br>
     * 
     *
     */
    final class TaskRecord {
        /**
         * Hex strings such as 0x05; respData may be null. TaskRecord is an inner class, so each
         * instance is created through a StatusReport, as in status.new TaskRecord().
         */
        String code;
        String resp;
        String respData;
    }

    /** タスク実行情報のプール */
    private ArrayList<TaskRecord> tasks = new ArrayList<TaskRecord>();
}
