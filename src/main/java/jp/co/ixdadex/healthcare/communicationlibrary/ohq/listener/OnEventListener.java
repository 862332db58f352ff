/*
 * Event listener that receives an OhqFrame with its FlagNode result; OhqBleDevice installs one as
 * sysCommandCallback on the library device.
 */
package jp.co.ixdadex.healthcare.communicationlibrary.ohq.listener;

import java.util.EventListener;

import jp.co.ixdadex.healthcare.communicationlibrary.ohq.OhqFrame;
import jp.co.ixdadex.healthcare.communicationlibrary.util.FlagNode;

public interface OnEventListener extends EventListener {
    public void onEvent(OhqFrame frame, FlagNode inFlag);
}
