package jp.co.ixdadex.healthcare.oc.device.core.ble;

import java.util.EventListener;

/**
 * デスクリプタ受信処理完了時のリスナーです。<br>
 *
 */
public interface DescriptorReadListener extends EventListener {
}
