package jp.co.ixdadex.healthcare.communicationlibrary.statemachine;

import java.util.ArrayList;

import jp.co.ixdadex.healthcare.communicationlibrary.statemachine.callback.Action;

/**
 * A base class of ExitState and ActionState.
 */
public abstract class TransactionState extends State {

    /**
     * The current transaction
     */
    private TransactionWithoutGuard currentTransaction;

    /**
     * Constructor
     * 
     * @param region
     *            the parent region
     * @param name
     *            the name of this state
     */
    protected TransactionState(Region region, String name) {
        super(region, name);
    }

    /**
     * Return the current state of the transaction held by this.
     * 
     * @return the current state of the transaction held by this.
     */
    @Override
    protected final ArrayList<Transaction> getTransactions() {
        // Requires setTransaction to have run first. A null path means no transition is taken.
        return this.currentTransaction.collectPath();
    }

    /**
     * Process the current state of the transaction.
     */
    @Override
    protected final void processTransactions(ArrayList<ArrayList<Transaction>> holdTransactionLists) {
        ArrayList<Transaction> transactions = this.currentTransaction.collectPath();
        // A null path means no transition, so nothing is handed to the region.
        if (transactions != null) {
            this.region.processTransactionList(transactions, holdTransactionLists);
        }
    }

    /**
     * Set the transaction. This transaction has no guard.
     * 
     * @param to
     *            Next state of the transaction.
     * @param action
     *            An action of the transaction. This argument may be null.
     * @exception IllegalArgumentException
     *                IllegalArgumentException is thrown if the arguments are illegal.
     * @exception IllegalStateException
     *                IllegalStateException is thrown if this state machine is active.
     */
    public final void setTransaction(State to, Action action) {
        if (to == null) {
            throw new IllegalArgumentException("setNullTransaction's argument is illegal");
        }
        // The transition can only be rewired while the machine is not running.
        if (context.isActive()) {
            throw new IllegalStateException("State Machine is active");
        }
        // This replaces any earlier transaction, so a state of this kind holds at most one.
        this.currentTransaction = new TransactionWithoutGuard(this, to, action);
    }
}
