package jp.co.ixdadex.healthcare.communicationlibrary.ble.common;

import jp.co.ixdadex.healthcare.communicationlibrary.ble.BigQueryCommunicator;
import jp.co.ixdadex.healthcare.communicationlibrary.util.FlagNode;

/**
 * BLE層の結果コード生成クラス.
 * Codes used by this layer: 0 success, 1 no Bluetooth, 2 Bluetooth off, 3 illegal call (not
 * connected or busy), 4 illegal argument, 5 disconnected by the unit, 7 connect duplication,
 * 14 scan stopped, 15 internal error, 17 scan timeout, 18 connect timeout.
 */
public final class BleResults {
    /** BLE domain bit: fromOclError classes 0x200000000 codes as "OCL.BLE". */
    private static final long BLE_DOMAIN = 0x200000000L;

    /**
     * The node is a BigQueryCommunicator, so a result that ends a connection can carry the
     * connection telemetry once a context is set on it.
     */
    public static FlagNode create(int code) {
        return new BigQueryCommunicator(BLE_DOMAIN, code);
    }
}
