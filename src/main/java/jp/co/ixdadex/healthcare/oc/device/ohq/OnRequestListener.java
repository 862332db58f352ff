/*
 * Declares no methods; OhqBleDevice checks for a listener of this type before handling events.
 */
package jp.co.ixdadex.healthcare.oc.device.ohq;

import java.util.EventListener;

public interface OnRequestListener extends EventListener {
}
