package jp.co.ixdadex.healthcare.oc.device.core.ble;

import java.util.EventListener;

/**
 * デスクリプタ送信処理完了時のリスナーです。<br>
 *
 */
public interface DescriptorWriteListener extends EventListener {
}
