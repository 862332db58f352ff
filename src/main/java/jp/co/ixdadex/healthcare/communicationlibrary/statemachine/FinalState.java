package jp.co.ixdadex.healthcare.communicationlibrary.statemachine;

/**
 * The final state. A region that has a final state is terminated when its current state is the final state.
 */
public final class FinalState extends State {

    /**
     * Constructor
     * 
     * @param region
     *            the parent region
     */
    public FinalState(Region region, String _name) {
        // Registration sets hasFinalState on the region, so isTerminated then requires reaching
        // this state.
        super(region, _name);
    }
}
