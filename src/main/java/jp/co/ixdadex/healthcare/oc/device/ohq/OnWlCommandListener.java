/*
 * Caller-side scan data listener that receives the wrapped OhqDevice, the category, the Bundle and
 * the result; OhqDeviceManager caches one library adapter for each listener.
 */
package jp.co.ixdadex.healthcare.oc.device.ohq;

import android.os.Bundle;

import java.util.EventListener;

import jp.co.ixdadex.healthcare.oc.device.core.ble.ForwardingCallback;

public interface OnWlCommandListener extends EventListener {
    void onWlCommandResult(OhqDevice device, int category, Bundle bundle, ForwardingCallback inFlag);
}
