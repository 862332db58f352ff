/*
 * A transition between two states that carries lists of guards and actions, skipping null entries
 * in both. collectPath checks every guard against the owning machine's current event arguments
 * and, if all pass, returns the path to follow. doTransaction passes the same arguments to each
 * action, logging and continuing past any action that throws.
 */
package jp.co.ixdadex.healthcare.communicationlibrary.statemachine;

import java.util.ArrayList;

import jp.co.ixdadex.healthcare.communicationlibrary.statemachine.callback.Action;
import jp.co.ixdadex.healthcare.communicationlibrary.statemachine.callback.Condition;
import jp.co.ixdadex.healthcare.communicationlibrary.util.UtilLogger;

public class Transaction {

	private String label = null;
	
	private State fromState = null;
	State toState = null;
	private ArrayList<Action> actions = new ArrayList<Action>();
	private ArrayList<Condition> guards = new ArrayList<Condition>();
	
	
	
	/**
	 * Adds a null guard, which collectPath treats as passing.
	 */
	protected Transaction(State fromState, State toState, Action action) {
		this(fromState, toState, action, null, null);
	}
	
	/**
	 * A null action or null guard argument is still stored in its list.
	 */
	protected Transaction(State fromState, State toState, Action action, Condition guard, String label) {
		this.fromState = fromState;
		this.toState = toState;
		this.actions.add(action);
		this.guards.add(guard);
		this.label = label;
	}
	
	
	public final Transaction addAction(Action action) {
		this.actions.add(action);
		return this;
	}
	
	
	public final Transaction addGuard(Condition guard) {
		this.guards.add(guard);
		return this;
	}

	
	protected final void doTransaction() {

		for(Action action : actions) {
			if (action != null) {
				try {
					action.execute(this.fromState.getContext().eventArgs);
				} catch (Exception e) {
					String toName = null;
					String fromName = null;
					if (this.toState != null) {
						toName = this.toState.name;
					}
					if (this.fromState != null) {
						fromName = this.fromState.name;
					}
					
					UtilLogger.logError("Transaction", "action", e, fromName, " -> ", toName, " transaction action occur Exception.", e.getMessage());
				}
			}
		}
	}

	
	/**
	 * Returns null if a guard fails or the target's transaction list is null. Example: for A to B,
	 * where B is not composite, final, choice or fork, the result is A to B followed by B's
	 * transitions, whose guards are not checked here.
	 */
	protected final ArrayList<Transaction> collectPath() {
		boolean canTransaction = true;
		
		for(Condition guard : guards) {
			if (guard != null) {
				if (guard.check(this.fromState.getContext().eventArgs) != true) {
					canTransaction = false; 
					break;
				}
			}
		}
		
		if (canTransaction) {
			if (this.toState == null || this.toState instanceof CompositeState || 
			this.toState instanceof FinalState || this.toState instanceof ChoiceState ||
			this.toState instanceof ForkState) {		//遷移先の遷移はたどらない
				ArrayList<Transaction> chosenPath = new ArrayList<Transaction>();
				chosenPath.add(this);
				return chosenPath;
			} else {
				ArrayList<Transaction> nextCandidate = this.toState.getTransactions();
				if (nextCandidate == null) {
					return null;
				}
				ArrayList<Transaction> last = new ArrayList<Transaction>();
				last.add(this);
				last.addAll(nextCandidate);
				return last;
			}
		}
		return null;
	}
	
	
	/**
	 * Null when the transition was built without a label.
	 */
	@Override
	public String toString() {
		return label;
	}
}
