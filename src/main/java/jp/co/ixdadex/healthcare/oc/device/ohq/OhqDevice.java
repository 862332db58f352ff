/*
 * Device contract used by callers: connect with a service-discovery mode and app data, cancel a
 * connect, register a measurement listener and read a status number.
 */
package jp.co.ixdadex.healthcare.oc.device.ohq;

import jp.co.ixdadex.healthcare.oc.device.core.ble.ForwardingCallback;

public interface OhqDevice {
    ForwardingCallback connect(int discoverServiceMode, byte[] appData);
    ForwardingCallback cancelConnect(ForwardingCallback result);
    void setMeasureListener(OnMeasurementListener listener);

    int getStatus();
}
