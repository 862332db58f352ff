/*
 * Transition step run with the machine's current event arguments.
 */
package jp.co.ixdadex.healthcare.communicationlibrary.statemachine.callback;

public interface Action {

	void execute(Object... args);
	
}
