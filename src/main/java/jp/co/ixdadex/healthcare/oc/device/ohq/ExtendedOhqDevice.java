/*
 * Adds no methods to OhqDevice; OhqBleDevice implements it.
 */
package jp.co.ixdadex.healthcare.oc.device.ohq;

public interface ExtendedOhqDevice extends OhqDevice {
}
