/*
 * Receives the response to a WL command as an OhqCommand plus a FlagNode result; OhqBleDevice
 * installs one as wlCommandCallback.
 */
package jp.co.ixdadex.healthcare.communicationlibrary.ohq.listener;

import jp.co.ixdadex.healthcare.communicationlibrary.ohq.OhqCommand;
import jp.co.ixdadex.healthcare.communicationlibrary.util.FlagNode;

public interface OnWlResponseListener {
    void onWlResponse(OhqCommand ohqWlCommand, FlagNode inFlag);
}
