/*
 * Records command responses into a shared StatusReport and builds a device state string from the
 * connector registry. onResponse passes the last sent command, held in lastCommand, through
 * createTaskRecord, which decides whether the response is kept and, if so, appends the record to
 * status. formatPair reads every registered connector and reports the named device's state next to
 * that of the others.
 */
package jp.co.ixdadex.healthcare.oc.device.accesslib;

import jp.co.ixdadex.healthcare.oc.device.core.ble.ForwardingCallback;

import java.util.ArrayList;

/**
 * コマンド応答の結果を記録します
 * 
 *
 */
public final class ResponseTracker {

    String lastData = null;
    byte lastCommand = -1;
    StatusReport status = new StatusReport();

    ResponseTracker() {
    }

    /**
     * 応答受信イベントを受信します。<br>
     * 
     * 直前の送信コマンドについて、記録が必要な場合はタスク履歴に追加します<br>
     * 
     * @param callback 受信コールバック
     */
    public final void onResponse(ForwardingCallback callback) {
        if (callback == null) {
            ConnectLog.error("Parameter Error");
            return;
        }

        // The result is passed as -1, which prints as 0xFF and is non-zero, so even a command
        // outside 0 to 2 is kept; with lastCommand still at -1 the record reads code 0xFF and resp
        // 0xFF.
        StatusReport.TaskRecord task = createTaskRecord(lastCommand, (byte) -1, null);

        if (task == null) {
            ConnectLog.debug("not required.");
            return;
        }
        status.addTask(task);
    }

    /**
     * 応答データから必要な項目を作成します。<br>
     * 
     * @param command     送信コマンド
     * @param result      実行結果
     * @param participant 応答データ
     * @return ログに記録する項目（記録不要の場合はnull）
     */
    final StatusReport.TaskRecord createTaskRecord(byte command, byte result, byte[] participant) {
        StatusReport.TaskRecord task = status.new TaskRecord();
        // Formatting a byte with %02X treats it as unsigned, so command 5 gives "0x05" and -1
        // gives "0xFF".
        task.code = String.format("0x%02X", command);
        task.resp = String.format("0x%02X", result);
        task.respData = null;
        boolean passes = false;

        switch (command) {
        case 0:
        case 1:
            passes = true;
            break;

        case 2:
            // 応答データの14バイト目を記録する
            if (participant != null && 14 <= participant.length) {
                task.respData = String.format("0x%02X", participant[13]);
            }
            passes = true;
            break;

        default:
            // 結果が0以外の場合のみ記録する
            passes = result != 0;
        }

        return passes ? task : null;
    }

    /**
     * 指定した機器と、それ以外の機器の状態を連結した文字列を作成します。<br>
     * 
     * 形式: [指定した機器の状態],[それ以外の機器の状態]
     * 
     * @param localName 機器のローカル名
     * @return 状態の文字列
     */
    static String formatPair(String localName) {
        ArrayList<DeviceConnector> connectors = ConnectorRegistry.getInstance().getAllConnectors();
        String bp = String.format("0x%02X", 1);
        String ap = String.format("0x%02X", 1);



        for (DeviceConnector connector : connectors) {
            // Each connector overwrites bp or ap, so with several other devices ap ends with the
            // state of the last one in the list; either stays 0x01 when nothing matches. Example:
            // named device in state 3 and one other in state 2 give "0x03,0x02".
            if (connector.localName.equals(localName)) {
                bp = String.format("0x%02X", connector.getState());
            } else {
                ap = String.format("0x%02X", connector.getState());
            }
        }

        return bp + "," + ap;
    }
}
