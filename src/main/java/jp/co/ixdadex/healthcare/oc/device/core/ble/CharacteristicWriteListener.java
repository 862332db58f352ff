package jp.co.ixdadex.healthcare.oc.device.core.ble;

import java.util.EventListener;

/**
 * キャラクタリスティック送信処理完了時のリスナーです。<br>
 * 
 *
 */
public interface CharacteristicWriteListener extends EventListener {
}
