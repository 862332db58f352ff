package jp.co.ixdadex.healthcare.communicationlibrary.statemachine;

import java.util.ArrayList;

import jp.co.ixdadex.healthcare.communicationlibrary.statemachine.callback.Action;
import jp.co.ixdadex.healthcare.communicationlibrary.statemachine.callback.Condition;

/**
 * Base class of SimpleState, DefaultState and CompositeState.
 */
public abstract class MultiTransactionState extends State {
    private static final String logTag = "b";

    /**
     * A transaction list
     */
    private ArrayList<Transaction> transactions = new ArrayList<Transaction>();

    /**
     * Constructor
     * 
     * @param region
     *            the parent region
     * @param _name
     *            the name of this state
     */
    protected MultiTransactionState(Region region, String _name) {
        super(region, _name);
    }

    /**
     * Return the path of the first transaction that yields one, while this state is enabled.
     * 
     * @return the current transaction path, or null.
     */
    @Override
    protected final ArrayList<Transaction> getTransactions() {
        // Transactions are tried in the order they were added. The first one with a non-null path
        // wins, so earlier additions take priority.
        for (Transaction t : this.transactions) {
            // For a CompositeState, isEnabled stays false until its do activity has stopped and
            // all its regions have terminated. Until then none of these transitions can fire.
            if ((t) != null && (this.isEnabled())) {
                ArrayList<Transaction> transactions = t.collectPath();
                if (transactions != null) {
                    return transactions;
                }
            }
        }
        return null;
    }

    /**
     * Add a transition with a guard and an action. If the guard holds, the transition occurs.
     * 
     * When a transition occurs: <br>
     * 1. An exit action is executed at a source state. <br>
     * 2. An action is executed. <br>
     * 3. An entry action is executed at a destination state. <br>
     * 4. A do activity is executed at a destination state.
     * 
     * @param guard
     *            A guard of the transaction. This argument may be null.
     * @param to
     *            Next state of the transaction.
     * @param action
     *            An action of the transaction. This argument may be null.
     * @return the added transaction instance.
     * @exception IllegalArgumentException
     *                IllegalArgumentException is thrown if the arguments are illegal.
     * @exception IllegalStateException
     *                IllegalStateException is thrown if this state machine is active.
     */
    public final Transaction addTransaction(Condition guard, State to, Action action) {
        if (to == null) {
            throw new IllegalArgumentException("setTransaction's argument is illegal");
        }

        // States can only be wired while the machine is not running.
        if (this.context.isActive()) {
            throw new IllegalStateException("State Machine is active");
        }

        Transaction transaction = new Transaction(this, to, action, guard, null);
        // Duplicates are kept. A later entry is reached only if every earlier one yields no path.
        this.transactions.add(transaction);
        return transaction;
    }
}
