/*
 * Receives BLE command events: connect, disconnect and notify carry characteristic info, while
 * read and write carry descriptor info, each with a FlagNode result. OhqBleDevice installs an
 * implementation as commandCallback.
 */
package jp.co.ixdadex.healthcare.communicationlibrary.ohq.listener;

import jp.co.ixdadex.healthcare.communicationlibrary.ble.CharacteristicInfo;
import jp.co.ixdadex.healthcare.communicationlibrary.ble.DescriptorInfo;
import jp.co.ixdadex.healthcare.communicationlibrary.util.FlagNode;

/** BLEコマンド処理イベントリスナーインタフェース. */
public interface CommandResultListener {
    void onConnect(CharacteristicInfo chInfo, FlagNode inFlag);

    void onDisconnect(CharacteristicInfo chInfo, FlagNode inFlag);

    void onNotify(CharacteristicInfo chInfo, FlagNode inFlag);

    void onRead(DescriptorInfo dInfo, FlagNode inFlag);

    void onWrite(DescriptorInfo dInfo, FlagNode inFlag);
}
