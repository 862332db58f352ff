package jp.co.ixdadex.healthcare.oc.device.accesslib;

/**
 * Result of {@link BleDeviceManager#execute}: the response parameters, or the error code.
 */
public interface ICompletionCallback {
    void onSuccess(byte[] value);

    void onError(int errorCode);
}
