package jp.co.ixdadex.healthcare.communicationlibrary.ble.listener;

import android.os.Bundle;

import jp.co.ixdadex.healthcare.communicationlibrary.ble.GattCommunicator;
import jp.co.ixdadex.healthcare.communicationlibrary.util.FlagNode;

/**
 * スキャン結果通知インタフェース.
 */
public interface ScanCallback {
    /**
     * A found unit comes with an empty result; the end of the scan comes with a null communicator
     * and the reason as result.
     */
    void onScanResult(GattCommunicator communicator, int rssi, Bundle advertisementData, FlagNode result);
}
