package jp.co.ixdadex.healthcare.oc.device.core.ble;

import jp.co.ixdadex.healthcare.communicationlibrary.ohq.common.CommandCodes;

/**
 * {@link CommandCodes}のラッパです。<br>
 *
 */
public final class OhqCharacteristic extends CommandCodes {
    
}
