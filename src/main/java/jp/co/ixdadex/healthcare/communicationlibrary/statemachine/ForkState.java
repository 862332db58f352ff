package jp.co.ixdadex.healthcare.communicationlibrary.statemachine;

import java.util.ArrayList;

import jp.co.ixdadex.healthcare.communicationlibrary.statemachine.callback.Action;
import jp.co.ixdadex.healthcare.communicationlibrary.statemachine.callback.Condition;

/**
 * The fork pseudo state. One of two transitions is taken, chosen by a condition.
 */
public final class ForkState extends State {

    /**
     * The transition taken when the condition is true.
     */
    TransactionWithoutGuard trueTransaction = null;

    /**
     * The transition taken when the condition is false.
     */
    TransactionWithoutGuard falseTransaction = null;

    /**
     * A condition
     */
    Condition event = null;

    /**
     * Constructor
     * 
     * @param region
     *            the parent region
     */
    public ForkState(Region region, String _name) {
        // The fork is usable only after addTransactions has set the condition and both branches.
        super(region, _name);
    }

    /**
     * Return the current state of the transaction held by this.
     */
    @Override
    protected final ArrayList<Transaction> getTransactions() {
        // The condition is evaluated again on every call against the machine's current eventArgs,
        // so the chosen branch can differ between calls.
        TransactionWithoutGuard tx = this.event.check(this.context.eventArgs) ? this.trueTransaction : this.falseTransaction;
        return tx.collectPath();
    }

    /**
     * Return the transaction list for the event.
     * 
     * @param event
     *            the event
     * @return the transaction list for the event.
     */
    @Override
    protected final ArrayList<Transaction> getTransactionsFor(Object event) {
        // The event argument is not used here. The branch depends only on the condition and
        // eventArgs.
        TransactionWithoutGuard tx = this.event.check(this.context.eventArgs) ? this.trueTransaction : this.falseTransaction;
        return tx.collectPath();
    }

    /**
     * Set the pair of transitions. One is taken when the condition is true, the other when it is false. These transactions
     * have no guard.
     * 
     * @param event
     *            a condition
     * @param transactionT
     *            The destination when the condition is true.
     * @param actionT
     *            An action of the transition taken when the condition is true.
     * @param transactionF
     *            The destination when the condition is false.
     * @param actionF
     *            An action of the transition taken when the condition is false.
     * @exception IllegalArgumentException
     *                IllegalArgumentException is thrown if the arguments are illegal.
     */
    public final Transaction[] addTransactions(Condition event, State transactionT, Action actionT, State transactionF,
            Action actionF) {
        // Both destinations are required. The condition is stored as given.
        if ((transactionT == null) || (transactionF == null)) {
            throw new IllegalArgumentException("setTransaction's argument is illegal");
        }

        // Calling this again replaces both branches and the condition.
        this.trueTransaction = new TransactionWithoutGuard(this, transactionT, actionT);
        this.falseTransaction = new TransactionWithoutGuard(this, transactionF, actionF);
        this.event = event;

        // The returned array is ordered true branch, then false branch.
        Transaction[] transactions = { this.trueTransaction, this.falseTransaction };
        return transactions;
    }
}
