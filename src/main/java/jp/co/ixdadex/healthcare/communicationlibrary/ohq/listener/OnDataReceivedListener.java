/*
 * Delivers data received from a device: the source device, a category number, a Bundle of values
 * and a FlagNode result. OhqDeviceManager adapts it to OnWlCommandListener.
 */
package jp.co.ixdadex.healthcare.communicationlibrary.ohq.listener;

import android.os.Bundle;

import jp.co.ixdadex.healthcare.communicationlibrary.ohq.OhqDeviceBase;
import jp.co.ixdadex.healthcare.communicationlibrary.util.FlagNode;

/**
 * BLEコマンド処理イベントリスナーインタフェース.
 */

public interface OnDataReceivedListener {
    void onDataReceived(OhqDeviceBase ohqDeviceBase, int category, Bundle bundle, FlagNode inFlag);
}
