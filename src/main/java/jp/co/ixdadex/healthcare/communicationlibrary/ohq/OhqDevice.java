/*
 * Marker interface that adds no members to OhqDeviceBase.
 */
package jp.co.ixdadex.healthcare.communicationlibrary.ohq;

public interface OhqDevice extends OhqDeviceBase {
}
