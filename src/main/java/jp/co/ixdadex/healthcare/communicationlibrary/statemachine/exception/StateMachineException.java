/*
 * Unchecked failure that issueEvent reports as an ABNORMAL_STATE result.
 */
package jp.co.ixdadex.healthcare.communicationlibrary.statemachine.exception;

public final class StateMachineException extends RuntimeException {
	public StateMachineException(String message) {
		super(message);
	}
}
