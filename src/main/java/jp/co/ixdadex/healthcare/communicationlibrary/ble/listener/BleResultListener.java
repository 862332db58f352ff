/*
 * Declares the callbacks through which GATT operations on a connected unit report back, each
 * pairing the characteristic or descriptor with a FlagNode result.
 */
package jp.co.ixdadex.healthcare.communicationlibrary.ble.listener;

import jp.co.ixdadex.healthcare.communicationlibrary.ble.CharacteristicInfo;
import jp.co.ixdadex.healthcare.communicationlibrary.ble.DescriptorInfo;
import jp.co.ixdadex.healthcare.communicationlibrary.util.FlagNode;

/**
 * GATT通信結果通知インタフェース. Read results and notifications both arrive as "changed".
 */
public interface BleResultListener {
    void onCharacteristicChanged(CharacteristicInfo characteristic, byte[] value, FlagNode result);

    void onWriteCharacteristicResult(CharacteristicInfo characteristic, FlagNode result);

    /**
     * Reports only the outcome of switching notifications; the notified values themselves later
     * arrive through onCharacteristicChanged.
     */
    void onSetNotificationResult(CharacteristicInfo characteristic, FlagNode result);

    void onDescriptorChanged(DescriptorInfo descriptor, byte[] value, FlagNode result);

    void onWriteDescriptorResult(DescriptorInfo descriptor, FlagNode result);
}
