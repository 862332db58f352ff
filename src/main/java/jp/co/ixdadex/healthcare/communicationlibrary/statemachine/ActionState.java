package jp.co.ixdadex.healthcare.communicationlibrary.statemachine;

/**
 * The action pseudo state. It holds a single transaction with no guard.
 */
public final class ActionState extends TransactionState {

    /**
     * Constructor
     * 
     * @param region
     *            the parent region
     */
    public ActionState(Region region, String _name) {
        // The single unguarded transaction must be set with setTransaction before the machine
        // runs.
        super(region, _name);
    }
}
