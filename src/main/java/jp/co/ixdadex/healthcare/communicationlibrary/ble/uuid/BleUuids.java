package jp.co.ixdadex.healthcare.communicationlibrary.ble.uuid;

/**
 * The UUID constants of {@link jp.co.ixdadex.healthcare.communicationlibrary.ble.common.BleUuids}
 * under the name OhqBleManager imports.
 */
public final class BleUuids extends jp.co.ixdadex.healthcare.communicationlibrary.ble.common.BleUuids {
}
