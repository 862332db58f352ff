/*
 * Caches one GATT service and, at construction, builds a CharacteristicInfo for each of its
 * characteristics, which in turn cache their descriptors, so the whole service tree is captured in
 * one pass. Later lookups use only these cached wrappers and match UUIDs regardless of case.
 * getUuid reports a configured canonical UUID in place of an alias service UUID, so callers see
 * both forms as one service.
 */
package jp.co.ixdadex.healthcare.communicationlibrary.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import jp.co.ixdadex.healthcare.communicationlibrary.ble.common.BleUuids.DefaultUuids;

/**
 * serviceキャッシュクラス.
 */
public class GattServiceInfo {
    //	1.ローカル変数(private)
    //  ----------------------------
    private static final String TAG = "f";
    /** キャッシュとして保持するservice. */
    private BluetoothGattService service = null;
    /** service内に存在するCharacteristicリスト. */
    private ArrayList<CharacteristicInfo> characteristics = null;
    /** description. */
    private String description;



    //  2.コンストラクター(protected)
    //  ----------------------------
    /*******************************************************************************
     * 機能: コンストラクタ<p>
     * <p>
     *
     * @param vService  セットするService
     *******************************************************************************/
    protected GattServiceInfo(BluetoothGattService vService) {
        String connectedServcieUuid;
        // A null service gives a wrapper with no characteristics. getUuid dereferences the
        // service, so it still needs a non-null one.
        if (vService == null) {
            connectedServcieUuid = "null";
        } else {
            connectedServcieUuid = String.valueOf(vService.getUuid());
        }
        BleLogger.debug(TAG, "init", connectedServcieUuid);
        description = TAG + '(' + connectedServcieUuid + ')';
        service = vService;
        characteristics = new ArrayList<>();

        if (service != null) {
            for (BluetoothGattCharacteristic bluetoothGattCharacteristic : service.getCharacteristics()) {
                // A null entry is only logged and is still wrapped below, so the list keeps one
                // element for each platform entry.
                if (bluetoothGattCharacteristic == null) {
                    BleLogger.warning(TAG, "init", "characteristic is null.");
                }

                // Passing this gives each characteristic its getService back-reference.
                characteristics.add(new CharacteristicInfo(bluetoothGattCharacteristic, this));
            }
        }

    }



    //	3.ローカルメソッド
    //	----------------------------
    /*******************************************************************************
     * 機能: service UUIDを返す<p>
     * 置き換え対象のUUIDの場合は対応するUUIDを返す.
     *
     * @return String uuid
     *******************************************************************************/
    public final String getUuid() {
        UUID uuid = service.getUuid();
        // A compareTo result of zero means the same UUID value. Only ALIAS_SERVICE is remapped;
        // every other UUID is returned unchanged.
        if (uuid.compareTo(DefaultUuids.ALIAS_SERVICE) == 0) {
            uuid = DefaultUuids.CANONICAL_SERVICE;
        }
        return uuid.toString();

    }


    /*******************************************************************************
     * 機能: キャッシュに保持中のCharacteristicリストから指定のCharacteristicを取得して返す<p>
     * コールバック中でデータを取得する際にコールバックのパラメータとして渡されるcharacteristicオブジェクトは
     * characteristicのUUIDしかセットされていないため、こちらによりキャッシュ済の本当のcharacteristicオブジェクトが
     * 取得できる.<br>
     *
     * @param  vUuids  キャッシュ済characteristicから取得したいcharacteristicのUUIDリスト<br>
     *
     * @return キャッシュ済characteristicに存在する該当のcharacteristic(UUID未指定の場合は全characteristic)<br>
     *******************************************************************************/
    public final CharacteristicInfo[] findCharacteristics(UUID[] vUuids) {

        CharacteristicInfo[] foundCharacteristics;
        // With no filter, the result is a new array of every cached characteristic in cache order,
        // so editing the array leaves the cache intact.
        if (vUuids == null || vUuids.length == 0) {
            foundCharacteristics = new CharacteristicInfo[characteristics.size()];
            int idx = 0;
            for (CharacteristicInfo chara : characteristics) {
                foundCharacteristics[idx] = chara;
                idx++;
            }

        } else {
            // 一致するcharacteristicを見つけて返すループ
            List<CharacteristicInfo> foundCharacteristicList = new ArrayList<>();
            // Results follow the request order, then cache order. A repeated UUID repeats its
            // matches, and no match gives an empty array, never null.
            for (UUID uuid : vUuids) {
                for (CharacteristicInfo characteristic : characteristics) {
                    if (uuid.toString().equalsIgnoreCase(characteristic.getUuid())) {
                        foundCharacteristicList.add(characteristic);
                    }
                }
            }
            foundCharacteristics = foundCharacteristicList.toArray(new CharacteristicInfo[0]);
        }

        return foundCharacteristics;
    }




}
