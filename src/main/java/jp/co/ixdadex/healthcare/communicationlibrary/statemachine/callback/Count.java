/*
 * Callback that supplies one integer value on request.
 */
package jp.co.ixdadex.healthcare.communicationlibrary.statemachine.callback;

public interface Count {
	int getValue();
}
