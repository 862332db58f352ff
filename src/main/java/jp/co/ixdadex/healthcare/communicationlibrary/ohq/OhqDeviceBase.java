package jp.co.ixdadex.healthcare.communicationlibrary.ohq;

/**
 * Common type of OHQ device objects.
 */
public interface OhqDeviceBase {

}
