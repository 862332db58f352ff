package jp.co.ixdadex.healthcare.oc.device.accesslib;

import android.os.Bundle;

import jp.co.ixdadex.healthcare.oc.device.ohq.OhqDevice;
import jp.co.ixdadex.healthcare.oc.device.ohq.OnMeasurementListener;
import jp.co.ixdadex.healthcare.oc.device.ohq.OnWlCommandListener;
import jp.co.ixdadex.healthcare.oc.device.core.ble.ForwardingCallback;

/**
 * デバイスイベントアダプター<br>
 * 各イベントを受け取り、何もしない空の実装です。<br>
 *
 */
class DeviceEventAdapter implements OnMeasurementListener, OnWlCommandListener {

    /**
     * 計測データ受信時に呼び出されます。<br>
     * 
     * @param deviceAddress 機器識別情報
     * @param command       コマンド
     * @param finder        コールバック
     */
    @Override
    public final void onMeasurement(int deviceAddress, int command, ForwardingCallback finder) {
        // NOTHING
    }

    /**
     * コマンドの通信結果を通知します<br>
     * 
     * @param device    機器
     * @param result    結果
     * @param params    パラメータ
     * @param finder    コールバック
     */
    @Override
    public void onWlCommandResult(OhqDevice device, int result, Bundle params, ForwardingCallback finder) {
        // NOTHING
    }
}
