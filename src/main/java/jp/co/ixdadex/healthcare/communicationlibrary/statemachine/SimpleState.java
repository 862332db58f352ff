package jp.co.ixdadex.healthcare.communicationlibrary.statemachine;

import java.util.ArrayList;

/**
 * A simple state. It has no sub-states.
 */
public final class SimpleState extends MultiTransactionState {

    /**
     * Constructor
     * 
     * @param region
     *            the parent region
     */
    public SimpleState(Region region, String _name) {
        // A simple state has no regions, so processTransactions is empty. Entering this state
        // starts no further transition on its own.
        super(region, _name);
    }

    /**
     * Do nothing because this state is simple.
     * 
     * @param holdTransactionLists
     *            transactions
     */
    @Override
    protected final void processTransactions(ArrayList<ArrayList<Transaction>> holdTransactionLists) {
    }

}
