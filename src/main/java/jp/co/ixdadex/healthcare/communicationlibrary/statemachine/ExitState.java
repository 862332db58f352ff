package jp.co.ixdadex.healthcare.communicationlibrary.statemachine;

/**
 * The exit pseudo state. It is used with ChoiceState. Its transaction initially leads to the first state of its region.
 */
public final class ExitState extends TransactionState {

    /**
     * Constructor
     * 
     * @param region
     *            the parent region
     */
    protected ExitState(Region region) {
        // Registration adds this state to the region's exit states and points it at the region's
        // first entry.
        super(region, null);

    }
}
