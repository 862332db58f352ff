package jp.co.ixdadex.healthcare.communicationlibrary.statemachine.result;

/**
 * Outcome of one event; UNKNOWN is also returned when a synchronous wait is interrupted.
 */
public enum EventResult {

	// Unknown Something is wrong.
	UNKNOWN,
	// Success Event is issued successfully.
	SUCCESS,
	// Ignore This Event is issued but this event ignored.
	IGNORE,
	// The event could not be processed because the state machine is abnormal.
	ABNORMAL_STATE
}
