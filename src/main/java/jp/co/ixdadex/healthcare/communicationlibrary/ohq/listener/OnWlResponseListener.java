package jp.co.ixdadex.healthcare.communicationlibrary.ohq.listener;

import jp.co.ixdadex.healthcare.communicationlibrary.ohq.WlCommand;
import jp.co.ixdadex.healthcare.communicationlibrary.util.FlagNode;

public interface OnWlResponseListener {
    /**
     * Delivers the wireless command together with its result flag.
     */
    void onWlResponse(WlCommand ohqWlCommand, FlagNode inFlag);
}
