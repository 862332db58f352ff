package jp.co.ixdadex.healthcare.communicationlibrary.ble.listener;

import jp.co.ixdadex.healthcare.communicationlibrary.util.FlagNode;

/**
 * 接続状態通知インタフェース.
 */
public interface BleEventListener {
    /** States: 16 disconnected, 32 connecting, 48 connected, 64 disconnecting. */
    void onConnectionStateChanged(int oldState, int newState, FlagNode result);
}
