package jp.co.ixdadex.healthcare.communicationlibrary.statemachine;

import java.util.ArrayList;

import jp.co.ixdadex.healthcare.communicationlibrary.statemachine.exception.StateMachineException;

/**
 * Define a state.
 */
public abstract class State {
    /**
     * The parent state machine
     */
    protected StateMachine context = null;

    /**
     * The parent region
     */
    protected Region region = null;

    /**
     * The name of this state.
     */
    protected String name = null;

    /**
     * Constructor
     * 
     * @param region
     *            the parent region
     * @param _name
     *            the name of this state
     */
    protected State(Region region, String _name) {

        // A state cannot exist outside a region. The region supplies the context and the state
        // list.
        if (region == null) {
            throw new NullPointerException("parentRegion is null.");
        }

        // States can only be added while the machine is not running.
        if (region.isActive()) {
            throw new IllegalStateException("State Machine is active");
        }

        this.name = _name;
        this.region = region;
        this.context = region.getContext();

        if (this instanceof FinalState) {
            region.hasFinalState = true;
        } else if (this instanceof HistoryState) {
            // A region may hold at most one history state. The second one throws before it is
            // added to the region's states.
            if (region.historyState != null) {
                throw new StateMachineException("State has already history pseudo state");
            }
            region.historyState = (HistoryState) this;

        } else if (this instanceof ExitState) {
            // Index 0 is the region's DefaultState, which the Region constructor adds first. A new
            // exit state therefore starts by pointing at the initial pseudo state.
            region.exitStates.add((ExitState) this);
            ((ExitState) this).setTransaction(region.states.get(0), null);
        }

        // The first state after the initial pseudo state is connected from it.
        if (region.states.size() == 1) {
            // Size 1 means only the DefaultState is present, so the state being built is the first
            // real one. The DefaultState itself sees size 0 and skips this step, because
            // initialState is not yet assigned at that point.
            region.initialState.addTransaction(null, this, null);
        }

        region.states.add(this);
        // This runs after the add, so its size-1 case happens only right after the DefaultState
        // registers itself.
        region.activateExitPoints();
    }

    /**
     * Return the current state of the transaction held by this. The default implementation returns null.
     * 
     * @return the current state of the transaction held by this
     */
    protected ArrayList<Transaction> getTransactions() {
        return null;
    }

    /**
     * Get the transaction list for the event. The default implementation returns null.
     * 
     * @param event
     *            the event
     * @return the transaction list for the event.
     */
    protected ArrayList<Transaction> getTransactionsFor(Object event) {
        // Null means this state has no transition for the event.
        return null;
    }

    /**
     * Process the current state of the transaction. The default implementation nop.
     * 
     * @param holdTransactionLists
     *            transactions
     */
    protected void processTransactions(ArrayList<ArrayList<Transaction>> holdTransactionLists) {
    }

    /**
     * Give control to a state inside this state. The default implementation nop.
     * 
     * @param choices
     *            the state list in the choice pseudo state
     */
    protected void distributeTransactions(ArrayList<State> choices, ArrayList<ArrayList<Transaction>> holdTransactionLists) {
    }

    /**
     * Dispatch an event. The default implementation nop.
     * 
     * @param event
     *            an event
     * @return true: if this state processed the event. false: if this state has not processed the event.
     */
    protected boolean dispatchEvent(Object event, ArrayList<ArrayList<Transaction>> holdTransactionLists) {
        // Returning false makes Region fall back to getTransactionsFor.
        return false;
    }

    /**
     * Do transactions. The default implementation nop.
     * 
     * @param transactionList
     *            the passed transactions
     * @param holdTransactionLists
     *            transactions
     */
    protected void doTransactions(ArrayList<Transaction> transactionList, ArrayList<ArrayList<Transaction>> holdTransactionLists) {
    }

    /**
     * Return whether this state is enabled, or not.
     * 
     * @return true if this state is enabled
     */
    protected boolean isEnabled() {
        // Base states always count as enabled. Region.isTerminated and
        // MultiTransactionState.getTransactions both read this.
        return true;
    }

    /**
     * Entry action. The default implementation does nothing.
     */
    protected void onEntry() {
    }

    /**
     * Exit action. The default implementation does nothing.
     */
    protected void onExit() {
    }

    protected final StateMachine getContext() {
        return this.context;
    }

    protected String getName() {
        return this.name;

    }
}
