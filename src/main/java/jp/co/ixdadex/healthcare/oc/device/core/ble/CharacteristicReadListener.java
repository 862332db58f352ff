package jp.co.ixdadex.healthcare.oc.device.core.ble;

import java.util.EventListener;

/**
 * キャラクタリスティック値受信処理完了時のリスナーです。<br>
 * 
 */
public interface CharacteristicReadListener extends EventListener {
}
