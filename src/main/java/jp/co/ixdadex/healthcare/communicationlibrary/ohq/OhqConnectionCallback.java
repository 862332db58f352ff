package jp.co.ixdadex.healthcare.communicationlibrary.ohq;

import jp.co.ixdadex.healthcare.communicationlibrary.util.FlagNode;

/**
 * Connection state of an OHQ device: 16 disconnected, 32 connecting, 48 connected, 64
 * disconnecting, with the result that caused the change.
 */
public interface OhqConnectionCallback {
    void onConnectionStateChanged(int oldState, int newState, FlagNode result);
}
