package jp.co.ixdadex.healthcare.oc.device.ohq;

import java.util.EventListener;

/** BLEコマンド処理イベントリスナーインタフェース. */
public interface OnReadListener extends EventListener {
}
