/*
 * A transition built without a guard; its constructor throws IllegalArgumentException for a
 * SimpleState target and accepts a null or any other target.
 */
package jp.co.ixdadex.healthcare.communicationlibrary.statemachine;

import jp.co.ixdadex.healthcare.communicationlibrary.statemachine.callback.Action;

public final class TransactionWithoutGuard extends Transaction {

	protected TransactionWithoutGuard(State fromState, State toState, Action action) {
		super(fromState, toState, action);
		
		if (toState != null) {
			if (toState instanceof SimpleState) {
				throw new IllegalArgumentException("TransactionWithoutGuard can not have next state of JunctionPseudoState.");
			}
		}
	}
}
