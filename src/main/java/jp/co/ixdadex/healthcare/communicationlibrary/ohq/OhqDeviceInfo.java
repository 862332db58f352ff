/*
 * Empty sub-interface of OhqDeviceBase, used only as a type.
 */
package jp.co.ixdadex.healthcare.communicationlibrary.ohq;

public interface OhqDeviceInfo extends OhqDeviceBase {

}
