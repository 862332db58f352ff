package jp.co.ixdadex.healthcare.communicationlibrary.statemachine;

import java.util.ArrayList;

import jp.co.ixdadex.healthcare.communicationlibrary.statemachine.exception.StateMachineException;

/**
 * A region of a composite state.
 */
public class Region {
    private static final String logTag = "l";

    /**
     * The current state
     */
    protected State currentState = null;

    /**
     * The active composite state in this region.
     */
    protected State activeComposite = null;

    /**
     * A state
     */
    ArrayList<State> states = new ArrayList<State>();

    /**
     * An exit states
     */
    ArrayList<ExitState> exitStates = new ArrayList<ExitState>();

    /**
     * The parent Composite state
     */
    protected CompositeState owner = null;

    /**
     * The history pseudo state
     */
    HistoryState historyState = null;

    /**
     * The initial state pseudo state
     */
    DefaultState initialState = null;

    /**
     * whether this state has the final state
     */
    boolean hasFinalState = false;

    /**
     * Constructor
     * 
     * @param _owner
     *            the parent Composite state
     */
    public Region(CompositeState _owner) {
        this.owner = _owner;
        // The DefaultState registers itself as states[0]. The next state added is connected from
        // it.
        this.initialState = new DefaultState(this);
    }

    /**
     * Change my state to the target state.
     * 
     * @param transaction
     *            the transaction
     * @return the destination(actual)
     */
    private final State changeState(Transaction transaction) {
        // The target may be nested deeper. findStateInRegion climbs to the ancestor that sits in
        // this region. Null means the target lies outside this region, and the caller then holds
        // the list for an outer region.
        State destinationState = this.findStateInRegion(transaction.toState);
        if (destinationState == null) {
            return null;
        }

        // Do the transition.
        if (this.currentState != null) {
            // The order is: exit action of the source, then the transition's action, then the
            // entry action of the destination. When no state is current, no exit happens and the
            // transition's action is skipped.
            this.currentState.onExit();
            transaction.doTransaction();
        }

        this.currentState = destinationState;
        if (this.currentState instanceof CompositeState) {
            // This is set for each composite entered and is not cleared when the composite is
            // exited.
            activeComposite = this.currentState;
        }
        this.currentState.onEntry();
        return this.currentState;
    }

    /**
     * Route the transitions from a choice.
     * 
     * @param choice
     *            the choice pseudo state
     */
    protected final void routeChoice(ChoiceState choice, ArrayList<ArrayList<Transaction>> holdTransactionLists) {
        CompositeState composite = choice.compositeState;

        // This is a synthetic transition from the current state into the choice's composite, with
        // no guard and no action.
        Transaction t = new Transaction(this.currentState, composite, null, null, null);
        this.changeState(t);
        // After entry, each region of the composite starts at a choice state it contains, or at
        // its initial state otherwise.
        this.currentState.distributeTransactions(choice.choices, holdTransactionLists);
        this.finishTransactions(holdTransactionLists);
    }

    /**
     * Find the state in this region.
     * 
     * @param state
     *            the target state
     * 
     * @return the state in this region
     */
    private final State findStateInRegion(State state) {
        State target = state;

        // Walks outward through the owner composites and returns the first ancestor whose region
        // is this one. Example: for a state two composites deep, this returns the outer composite
        // that belongs here.
        while (target != null) {
            if (target.region == this) {
                return target;
            }
            target = target.region.owner;
        }
        return null;
    }

    /**
     * Process all enqueued transactions.
     * 
     * @param holdTransactionLists
     *            transactions
     */
    private final void finishTransactions(ArrayList<ArrayList<Transaction>> holdTransactionLists) {
        // Callers must always pass a list, even an empty one.
        if (holdTransactionLists == null) {
            throw new StateMachineException("holdTransactionLists is null");
        }

        // At most one list may be held. It is taken out and the holder cleared before processing,
        // so new holds from that run land in an empty list.
        if (holdTransactionLists.size() > 1) {
            throw new StateMachineException("StateMachine is illegal");
        } else if (holdTransactionLists.size() == 1) {
            ArrayList<Transaction> holdTransactionList = holdTransactionLists.get(0);
            holdTransactionLists.clear();
            this.processTransactionList(holdTransactionList, holdTransactionLists);
        }
        if (this.currentState != null) {
            // The current state then gets to continue. This is how entering the DefaultState moves
            // straight on to the first real state.
            this.currentState.processTransactions(holdTransactionLists);
        }
    }

    /**
     * Enter the state.
     * 
     * @param state
     *            the state to which enters
     * @param holdTransactionLists
     *            transactions
     * @return if the state is activated, or not
     */
    private boolean enterState(State state, ArrayList<ArrayList<Transaction>> holdTransactionLists) {
        // Wraps the target in a one-element list with no guard or action. The source is the
        // current state, which may be null.
        Transaction t = new Transaction(this.currentState, state, null, null, null);
        ArrayList<Transaction> transactionList = new ArrayList<Transaction>();
        transactionList.add(t);
        return this.processTransactionList(transactionList, holdTransactionLists);
    }

    /**
     * Whether the state is a direct member of this region, or not.
     * 
     * @param state
     *            the target state
     * @return if the state is a direct member of this region, or not
     */
    private final boolean isActiveState(State state) {
        if (state == null) {
            return false;
        }
        // True only when the state sits directly in this region, not inside a nested composite.
        return (findStateInRegion(state) == state) ? true : false;
    }

    /**
     * Enter a pseudo state for initial.
     */
    protected final void processTransactions(ArrayList<ArrayList<Transaction>> holdTransactionLists) {
        // The initial state is entered only when nothing is current. A region that is already in a
        // state is left alone.
        if ((this.currentState == null) && (this.initialState != null)) {
            this.enterState(this.initialState, holdTransactionLists);
        }
    }

    /**
     * Return whether the state machine is active.
     */
    protected synchronized boolean isActive() {
        return getContext().isActive();
    }

    /**
     * Dispatch an event.
     * 
     * @param event
     *            an event
     * @param holdTransactionLists
     *            transactions
     * @return if this region processed the event, or not
     */
    protected final boolean dispatchEvent(Object event, ArrayList<ArrayList<Transaction>> holdTransactionLists) {
        // A region with no current state never handles events.
        if (this.currentState == null) {
            return false;
        } else if (this.currentState.dispatchEvent(event, holdTransactionLists)) {
            this.finishTransactions(holdTransactionLists);
            return true;
        }
        // A null or empty list gives false.
        return this.processTransactionList(this.currentState.getTransactionsFor(event), holdTransactionLists);
    }

    /**
     * Analyze the transactionList, and change current state.
     * 
     * @param transactionList
     *            the transactionList
     * @param holdTransactionLists
     *            transactions
     * @return if this region processed the transactionList, or not
     */
    protected final boolean processTransactionList(ArrayList<Transaction> transactionList,
            ArrayList<ArrayList<Transaction>> holdTransactionLists) {
        if ((transactionList == null) || (transactionList.size() == 0)) {
            return false;
        }

        Transaction transaction = transactionList.get(0);
        // A null destination is an internal transition. Only its action runs, with no exit or
        // entry, and the rest of the list is left untouched.
        if (transaction.toState == null) {
            // No transition
            transaction.doTransaction();
            transactionList.remove(0);
            return true;
        }

        // Now, transaction.toState is not null.
        State destination = this.changeState(transaction);
        if (destination != null) {
            // 状態遷移
            if (this.currentState == transaction.toState) {
                // 目的の状態に到達したので、その状態の処理を実行する。
                this.currentState.doTransactions(null, holdTransactionLists);
                // The step just reached is dropped. Any remaining steps continue from
                // finishTransactions.
                transactionList.remove(0);
                if (transactionList.size() != 0) {
                    // This list is held for the next finishTransactions pass, which accepts at
                    // most one held list.
                    holdTransactionLists.add(transactionList);
                }
            } else {
                // コンポジット状態である。
                this.currentState.doTransactions(transactionList, holdTransactionLists);
            }
            this.finishTransactions(holdTransactionLists);
        } else {
            // The destination lies outside this region. The whole list goes back through
            // holdTransactionLists for an outer region.
            holdTransactionLists.add(transactionList);
        }

        // True even when the list was only held, not applied.
        return true;
    }

    /**
     * Check whether the state is a member of this region.
     * 
     * @param state
     *            target state
     * @return the state is a member of this region, or not.
     */
    protected final boolean containsState(State state) {
        if (state == null) {
            return false;
        }
        // True for direct members and for anything nested inside them.
        return findStateInRegion(state) != null;

    }

    /**
     * Enter the state if it is a direct member of this region and no state is current.
     * 
     * @param state
     *            the destination state
     * @param holdTransactionLists
     *            transactions
     * @return whether the state was entered.
     */
    protected final boolean tryEnterState(State state, ArrayList<ArrayList<Transaction>> holdTransactionLists) {
        if (state == null) {
            return false;
        }

        // Only direct members can be entered here. A deeper state is reached through its own
        // region.
        if (!this.isActiveState(state)) {
            return false;
        }

        // Only a region with no current state is entered.
        if ((this.currentState == null) && this.isActiveState(state)) {
            return this.enterState(state, holdTransactionLists);
        } else {
            return false;
        }
    }

    /**
     * Return the state machine of the owner.
     */
    protected StateMachine getContext() {
        // The state machine is found through the owning composite.
        return this.owner.getContext();
    }

    /**
     * Connect the exit states to the first state of this region.
     */
    void activateExitPoints() {
        // Size 1 holds only right after the DefaultState registers itself, so existing exit states
        // are pointed at it.
        if (this.states.size() == 1) {
            for (ExitState s : this.exitStates) {
                s.setTransaction(this.states.get(0), null);
            }
        }
    }

    /**
     * Check whether the current state is terminated, or not.
     * 
     * @return true: if the current state is terminated. false: if the current state is not terminated.
     */
    protected final boolean isTerminated() {
        // A region never entered, or already exited, counts as terminated.
        if (this.currentState == null) {
            return true;
        }

        // With a final state, only reaching that state terminates the region. Otherwise the
        // current state's isEnabled decides; for a composite, that means its activity has stopped
        // and its regions have terminated.
        if (this.hasFinalState) {
            return this.currentState instanceof FinalState;
        }

        return this.currentState.isEnabled();
    }

    /**
     * Process the entry action of the current state.
     */
    protected final void enterCurrentState() {
        if (this.currentState != null) {
            this.currentState.onEntry();
        }
    }

    /**
     * Process the exit action of the current state.
     */
    protected final void exitCurrentState() {
        if (this.currentState != null) {
            this.currentState.onExit();
            // Clearing currentState makes the next processTransactions start again from the
            // initial state.
            this.currentState = null;
        }
    }

    /**
     * Return the current state path.
     */
    public final String getStatePath() {
        if (this.states.size() == 0) {
            return "";
        }

        // Empty when nothing is current.
        if (this.currentState == null) {
            return "";
        }

        // A composite's getName appends its regions' paths. Example: composite A with regions in B
        // and C gives "[A[B][C]]".
        return "[" + this.currentState.getName() + "]";
    }
}
