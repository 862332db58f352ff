package jp.co.ixdadex.healthcare.oc.device.ohq;

import jp.co.ixdadex.healthcare.oc.device.core.ble.ForwardingCallback;

/**
 * 微力ライブラリのコマンド送信コントロール<br>
 *
 */
public interface CommandSender extends OhqDevice {
    
    /**
     * コマンド応答イベントのリスナーを登録します。<br>
     * 
     * @param com リスナー
     */
    public void setResponseListener(OnResponseListener com);

    /**
     * コマンドを送信します。
     * 
     * @param command コマンド
     * @return コールバックオブジェクト
     */
    public ForwardingCallback sendWlCommand(CommandWrapper command);

}
