/*
 * Caller-side measurement callback: the event code and id arrive unchanged from the library, with
 * the result wrapped as ForwardingCallback.
 */
package jp.co.ixdadex.healthcare.oc.device.ohq;

import java.util.EventListener;

import jp.co.ixdadex.healthcare.oc.device.core.ble.ForwardingCallback;

public interface OnMeasurementListener extends EventListener {
    void onMeasurement(int eventCode, int measurementId, ForwardingCallback result);
}
