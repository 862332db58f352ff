package jp.co.ixdadex.healthcare.communicationlibrary.ble.listener;

/**
 * Bluetooth ON/OFF通知インタフェース.
 */
public interface BluetoothStateListener {
    /** 1 = off, 2 = on. */
    void onBluetoothStateChanged(int state);
}
