package jp.co.ixdadex.healthcare.communicationlibrary.statemachine;

import java.util.ArrayList;

/**
 * The choice pseudo state. It is used with ExitState: the next state is reached through the exit states held in the
 * regions of the composite state.
 */
public final class ChoiceState extends State {

    /**
     * the parent composite state
     */
    protected CompositeState compositeState;

    /**
     * the state list in the choice pseudo state
     */
    protected ArrayList<State> choices;

    /**
     * Constructor
     */
    protected ChoiceState() {
        super(null, null);
    }

    /**
     * Set the next state on the exit state whose region contains it.
     * 
     * @param nextState
     *            A state of the next destination.
     * @exception IllegalArgumentException
     *                IllegalArgumentException is thrown if the arguments are illegal.
     */
    public final void transitionTo(State nextState) {
        // Choices are searched in order. The first whose region contains nextState, directly or
        // through nested composites, is rewired. Every entry must be an ExitState, or the cast
        // fails.
        for (State choice : this.choices) {
            if (choice.region.containsState(nextState)) {
                ((ExitState) choice).setTransaction(nextState, null);
                return;
            }
        }
        // This is reached when no choice's region contains nextState, including when nextState is
        // null.
        throw new IllegalArgumentException("nextState is illegal");
    }

    /**
     * Process the current state of the transaction.
     */
    @Override
    protected final void processTransactions(ArrayList<ArrayList<Transaction>> holdTransactionLists) {
        // The parent region enters the composite and then offers the choices to its regions.
        this.region.routeChoice(this, holdTransactionLists);
    }
}
