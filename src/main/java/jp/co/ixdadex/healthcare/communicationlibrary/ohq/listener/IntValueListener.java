/*
 * Callback for a single int value; StateListenerAdapter implements it to pass state changes on.
 */
package jp.co.ixdadex.healthcare.communicationlibrary.ohq.listener;

public interface IntValueListener {
    public void onValue(int value);
}
