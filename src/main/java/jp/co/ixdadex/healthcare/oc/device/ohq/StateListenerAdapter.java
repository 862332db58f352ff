/*
 * Adapts the library's IntValueListener to an OnStateChangeListener: each int value is passed on
 * unchanged as the new status. A null listener makes onValue do nothing, and the stored manager is
 * not consulted in onValue.
 */
package jp.co.ixdadex.healthcare.oc.device.ohq;

import jp.co.ixdadex.healthcare.communicationlibrary.ohq.listener.IntValueListener;

public final class StateListenerAdapter implements IntValueListener {
    final OhqDeviceManager manager;
    final OnStateChangeListener listener;

    public StateListenerAdapter(OhqDeviceManager in, OnStateChangeListener listener) {
        this.manager = in;
        this.listener = listener;
    }

    @Override public final void onValue(int value) {
        if (listener != null) {
            listener.onStateChanged(value);
        }
    }
}
