/*
 * Receives an issued event together with its EventResult once handled.
 */
package jp.co.ixdadex.healthcare.communicationlibrary.statemachine.callback;

import jp.co.ixdadex.healthcare.communicationlibrary.statemachine.result.EventResult;

public interface ResultCallback {
	void onResult(Object event, EventResult result);
}
