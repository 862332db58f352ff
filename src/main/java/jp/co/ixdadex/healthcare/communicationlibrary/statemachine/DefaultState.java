package jp.co.ixdadex.healthcare.communicationlibrary.statemachine;

import java.util.ArrayList;

/**
 * The default (initial) pseudo state. The first state added to its region is connected from this state by a transition with
 * no guard and no action.
 */
public final class DefaultState extends MultiTransactionState {

    /**
     * Constructor
     */
    protected DefaultState(Region region) {
        super(region, null);
    }

    /**
     * Process the current state of the transaction.
     * 
     * @param holdTransactionLists
     *            transactions
     */
    @Override
    protected final void processTransactions(ArrayList<ArrayList<Transaction>> holdTransactionLists) {
        // This is the single unguarded transition to the first state added. While no such state
        // exists it is null and nothing happens.
        ArrayList<Transaction> transactions = getTransactions();
        if (transactions != null) {
            this.region.processTransactionList(transactions, holdTransactionLists);
        }
    }
}
