package jp.co.ixdadex.healthcare.communicationlibrary.statemachine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

import jp.co.ixdadex.healthcare.communicationlibrary.statemachine.callback.Action;

/**
 * The join pseudo state. Its transition is triggered by the pending event, if every composite state in the key set is the
 * current state of its region.
 */
public final class JoinState extends State {

    private Object pendingEvent;

    /**
     * The outgoing transaction.
     */
    private Transaction transaction;

    /**
     * The transactions done per composite state when the join is triggered.
     */
    HashMap<CompositeState, TransactionWithoutGuard> stateTransactions;

    /**
     * Constructor
     */
    protected JoinState() {
        super(null, null);
    }

    /**
     * Return the transaction list.
     * 
     * @return the transaction list.
     */
    @Override
    protected final ArrayList<Transaction> getTransactionsFor(Object event) {
        // This is an identity comparison: only the very same pending event object triggers the
        // join.
        if (event == this.pendingEvent) {
            /*
             * Only when every key state is the current state of its region do we take the transition.
             */

            Set<CompositeState> keySet = this.stateTransactions.keySet();
            ArrayList<Transaction> transactions = this.transaction.collectPath();
            // A null path means the outgoing transaction does not fire, so the loop below stops at
            // once.
            boolean stateCondition = transactions != null ? true : false;
            // Every key composite must be the current state of its region. A single mismatch
            // cancels the join.
            for (CompositeState state : keySet) {
                if (!stateCondition) {
                    break;
                }
                if ((state.region.currentState == state) && stateCondition) {
                    stateCondition = true;
                } else {
                    stateCondition = false;
                }
            }

            if (stateCondition) {

                // Prepend a transaction whose action does the stored transactions of all key states.
                transactions.add(0, new Transaction(this, this, new Action() {
                    @Override
                    public void execute(Object... args) {
                        for (CompositeState key : JoinState.this.stateTransactions.keySet()) {
                            JoinState.this.stateTransactions.get(key).doTransaction();
                        }
                    }
                }, null, null));
                return transactions;
            }
        }
        return null;
    }
}
