/*
 * Caches one GATT descriptor with a back-reference to the CharacteristicInfo that created it. Code
 * holding a descriptor can therefore reach its characteristic and, through that, its service.
 * Values are handed out as copies and the UUID as a string.
 */
package jp.co.ixdadex.healthcare.communicationlibrary.ble;

import android.bluetooth.BluetoothGattDescriptor;

/**
 * Descriptorキャッシュクラス.
 */
public class DescriptorInfo {

    //	1.ローカル変数(private)
    //  ----------------------------
    /** log tag. */
    private static final String TAG = "b";
    /** descriptor. */
    private BluetoothGattDescriptor descriptor = null;
    /** 本descriptorを所持するcharacteristic. */
    private CharacteristicInfo characteristic = null;
    /** description. */
    private String description;

    //  2.コンストラクター(protected)
    //  ----------------------------
    /*******************************************************************************
     * 機能: コンストラクタ<p>
     * <p>
     *
     * @param vDescriptor      descriptorオブジェクト
     * @param vCharacteristic  本descriptorを持つcharacteristic
     *******************************************************************************/
    protected DescriptorInfo(BluetoothGattDescriptor vDescriptor, CharacteristicInfo vCharacteristic) {
        String conectedDescriptorUuid;
        // A null descriptor is accepted here and affects only the logged and stored text. getValue
        // and getUuid later dereference the field, so they need a non-null descriptor.
        if (vDescriptor == null) {
            conectedDescriptorUuid = "null";
        } else {
            conectedDescriptorUuid = String.valueOf(vDescriptor.getUuid());
        }
        BleLogger.debug(TAG, "init", conectedDescriptorUuid);

        description = TAG + '(' + conectedDescriptorUuid + ')';
        descriptor = vDescriptor;
        // Both fields are set once; nothing in this class reassigns them after construction.
        characteristic = vCharacteristic;
    }



    //	3.ローカルメソッド
    //	----------------------------
    /*******************************************************************************
     * 機能: BluetoothGattDescriptorを取得して返す.<p>
     *
     * @return BluetoothGattDescriptor  descriptor
     *******************************************************************************/
    protected final BluetoothGattDescriptor getDescriptor() {
        // Being protected, the raw platform object is available only to this package and
        // subclasses; other callers use getValue and getUuid.
        return descriptor;
    }

    /*******************************************************************************
     * 機能: 本descriptorを所持するcharacteristicを返す<p>
     *
     * @return CharacteristicInfo  characteristic
     *******************************************************************************/
    public final CharacteristicInfo getCharacteristic() {
        return characteristic;
    }

    /*******************************************************************************
     * 機能: 指定descriptorの保持値を取得して返す<p>
     *
     * @return byte[]		byte値の配列を返す<br>
     *******************************************************************************/
    public final byte[] getValue() {
        // 値の参照
        byte[] data = descriptor.getValue();
        // Returning a clone keeps the platform descriptor's bytes unchanged by callers; null
        // passes through as null.
        return (data != null) ? data.clone() : null;
    }

    /***************************************************************************************************
     * 機能: descriptorのUUID文字列を返す<p>
     *
     * @return String	uuid
     ***************************************************************************************************/
    public final String getUuid() {
        // This is the lowercase hyphenated form from UUID.toString, which
        // CharacteristicInfo.findDescriptors compares against while ignoring case.
        return descriptor.getUuid().toString();
    }
    
}
