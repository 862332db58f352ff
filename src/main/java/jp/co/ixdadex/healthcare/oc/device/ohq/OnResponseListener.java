/*
 * Receives WL command responses as a CommandWrapper plus a ForwardingCallback result; registered
 * through OhqBleDevice.setResponseListener.
 */
package jp.co.ixdadex.healthcare.oc.device.ohq;

import java.util.EventListener;

import jp.co.ixdadex.healthcare.oc.device.core.ble.ForwardingCallback;

/** BLEコマンド処理イベントリスナーインタフェース. */
public interface OnResponseListener extends EventListener {
    void onResponse(CommandWrapper ohqWlCommand, ForwardingCallback result);

}
