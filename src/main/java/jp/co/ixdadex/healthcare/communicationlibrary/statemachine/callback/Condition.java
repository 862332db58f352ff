/*
 * Guard on a transition's arguments; false blocks that transition.
 */
package jp.co.ixdadex.healthcare.communicationlibrary.statemachine.callback;

public interface Condition {
	boolean check(Object... args);
}
