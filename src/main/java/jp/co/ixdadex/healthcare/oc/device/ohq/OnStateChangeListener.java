/*
 * Receives a status number; StateListenerAdapter forwards library int values to it unchanged.
 */
package jp.co.ixdadex.healthcare.oc.device.ohq;

import java.util.EventListener;

public interface OnStateChangeListener extends EventListener {
    void onStateChanged(int status);
}
