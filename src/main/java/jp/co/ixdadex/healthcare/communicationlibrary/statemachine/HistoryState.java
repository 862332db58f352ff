package jp.co.ixdadex.healthcare.communicationlibrary.statemachine;

/**
 * A history pseudo state. A region holds at most one.
 */
public final class HistoryState extends State {

    /**
     * Constructor
     */
    protected HistoryState() {
        // The State constructor records this as the region's only history state. A second one
        // raises StateMachineException.
        super(null, null);
    }
}
