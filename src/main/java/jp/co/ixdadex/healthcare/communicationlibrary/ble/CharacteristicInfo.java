/*
 * Caches one GATT characteristic together with the service that owns it and DescriptorInfo
 * wrappers for its descriptors, all built once at construction. GattServiceInfo builds these
 * objects and passes itself as the owner, and each DescriptorInfo receives this object as its
 * parent. The result is a service → characteristic → descriptor tree with back-references. Lookups
 * run against the cached descriptor list, which is never modified after construction, and values
 * are returned as cloned byte arrays.
 */
package jp.co.ixdadex.healthcare.communicationlibrary.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import java.util.ArrayList;
import java.util.UUID;

/**
 * characteristicキャッシュクラス.
 */
public class CharacteristicInfo {
    //	1.ローカル変数(private)
    //  ----------------------------
    private static final String TAG = "a";
    /**
     * May be null. getValue, getUuid and getProperties dereference it, so they need an instance
     * built from a non-null characteristic.
     */
    private BluetoothGattCharacteristic characteristic = null;
    /** 本characteristicを所持するservice. */
    private GattServiceInfo service = null;
    /** characteristic内に存在するdescriptorリスト. */
    private ArrayList<DescriptorInfo> descriptors = null;
    private String description;

    //  2.コンストラクター(protected)
    //  ----------------------------
    /*******************************************************************************
     * 機能: コンストラクタ<p>
     * <p>
     * キャッシュオブジェクト生成時に入力パラメータをクラス変数にセットし、
     * characteristicを所持するdescriptor一覧を取得して本クラス内に保持する.<br>
     *
     * @param vCharacteristic  characteristicオブジェクト
     * @param vService         本characteristicを持つservice
     *******************************************************************************/
    protected CharacteristicInfo(BluetoothGattCharacteristic vCharacteristic, GattServiceInfo vService) {
        String conectedCharacteristicUuid;
        // A null characteristic is accepted: it is logged as "null" and gets an empty descriptor
        // list.
        if (vCharacteristic == null) {
            conectedCharacteristicUuid = "null";
        } else {
            conectedCharacteristicUuid = String.valueOf(vCharacteristic.getUuid());
        }
        BleLogger.debug(TAG, "init", conectedCharacteristicUuid);
        description = TAG + '(' + conectedCharacteristicUuid + ')';

        characteristic = vCharacteristic;
        service = vService;
        descriptors = new ArrayList<>();
        BluetoothGattDescriptor descriptor;
        if (characteristic != null) {
            for (BluetoothGattDescriptor bluetoothGattDescriptor : characteristic.getDescriptors()) {
                descriptor = bluetoothGattDescriptor;
                // Null entries are skipped, so the cache can hold fewer descriptors than the
                // platform list.
                if (descriptor == null) {
                    BleLogger.warning(TAG, "init", "descriptor is null.");
                    continue;
                }

                // Passing this lets each descriptor reach back to its characteristic through
                // getCharacteristic.
                descriptors.add(new DescriptorInfo(descriptor, this));
            }
        }

    }



    //	3.ローカルメソッド
    //	----------------------------
    /** 本characteristicを所持するserviceを返す.<p>
     *
     * @return GattServiceInfo		本characteristicを所持するservice
     */
    public final GattServiceInfo getService() {
        return service;
    }

    /*******************************************************************************
     * 機能: キャッシュ保持済のDescriptorリストから特定のDescriptorを取得して返す<p>
     *
     * @param vDescriptorUuids 検索するDescriptorのUUIDリスト
     *
     * @return 一致したDescriptorの配列(UUID未指定の場合は全Descriptor)<br>
     *******************************************************************************/
    public final DescriptorInfo[] findDescriptors(UUID[] vDescriptorUuids) {

        ArrayList<DescriptorInfo> foundDescriptors = new ArrayList<>();
        // With no filter, every cached descriptor is returned in cache order.
        if (vDescriptorUuids == null || vDescriptorUuids.length == 0) {
            foundDescriptors = descriptors;
        } else {
            // 一致するdescriptorを見つけて返すループ
            for (UUID uuid : vDescriptorUuids) {
                for (DescriptorInfo descriptor : descriptors) {
                    // The text comparison ignores case, so descriptor UUID strings in either case
                    // match.
                    if (uuid.toString().equalsIgnoreCase(descriptor.getUuid())) {
                        foundDescriptors.add(descriptor);
                    }
                }
            }
        }

        // Copying into a new array means callers cannot alter the internal list through the
        // result.
        DescriptorInfo[] descriptorsArray = foundDescriptors.toArray(new DescriptorInfo[0]);

        return descriptorsArray;
    }

    /*******************************************************************************
     * 機能: 指定characteristicの保持値を取得して返す<p>
     *
     * @return byte[]		byte値の配列を返す<br>
     *******************************************************************************/
    public final byte[] getValue() {
        // 値の参照
        byte[] data = characteristic.getValue();
        // The clone stops callers from changing the platform object's stored bytes through the
        // returned array; a missing value stays null.
        return (data != null) ? data.clone() : null;
    }

    /*******************************************************************************
     * 機能: characteristicのUUID文字列を返す<p>
     *
     * @return String		uuid
     *******************************************************************************/
    public final String getUuid() {
        UUID uuid = characteristic.getUuid();

        // UUID.toString gives the lowercase hyphenated form.
        return uuid.toString();
    }

    /*******************************************************************************
     * 機能: characteristicのpropertyを返す<p>
     *
     * @return int		property
     *******************************************************************************/
    public final int getProperties() {
        int properties =  characteristic.getProperties();
        return properties;
    }

    /*******************************************************************************
     * 機能: 保持しているBluetoothGattCharacteristicを返す<p>
     *
     * @return BluetoothGattCharacteristic		characteristic
     *******************************************************************************/
    public final BluetoothGattCharacteristic getCharacteristic() {
        return characteristic;
    }


}
