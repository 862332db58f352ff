package jp.co.ixdadex.healthcare.oc.device.core.ble;

import java.util.EventListener;

/**
 * キャラクタリスティックの値変化時のリスナー<br>
 * 
 */
public interface CharacteristicChangedListener extends EventListener {
}
