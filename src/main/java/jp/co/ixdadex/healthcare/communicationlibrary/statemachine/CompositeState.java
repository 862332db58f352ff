package jp.co.ixdadex.healthcare.communicationlibrary.statemachine;

import java.util.ArrayList;
import java.util.HashMap;

import jp.co.ixdadex.healthcare.communicationlibrary.statemachine.result.EventResult;
import jp.co.ixdadex.healthcare.communicationlibrary.statemachine.callback.Action;
import jp.co.ixdadex.healthcare.communicationlibrary.statemachine.callback.Condition;
import jp.co.ixdadex.healthcare.communicationlibrary.statemachine.callback.Count;
import jp.co.ixdadex.healthcare.communicationlibrary.statemachine.callback.DoAction;
import jp.co.ixdadex.healthcare.communicationlibrary.statemachine.callback.ResultCallback;
import jp.co.ixdadex.healthcare.communicationlibrary.util.UtilLogger;

/**
 * A composite state. It holds regions, entry and exit actions, do activities run on their own thread, event transitions and
 * timed transitions. When the do activities end, the completion event is issued.
 */
public final class CompositeState extends MultiTransactionState {

    private ArrayList<ChoiceState> choiceStates = new ArrayList<ChoiceState>();
    ArrayList<JoinState> joinStates = new ArrayList<JoinState>();
    /**
     * Keyed by event object; timed transactions use the transaction itself as the key. A second
     * put for an equal key replaces the first.
     */
    private HashMap<Object, Transaction> eventTransactions = new HashMap<Object, Transaction>();
    protected ArrayList<Region> regions = new ArrayList<Region>();
    private ArrayList<Action> entryActions = new ArrayList<Action>();
    ArrayList<DoAction> doActivities = new ArrayList<DoAction>();
    private ArrayList<Action> exitActions = new ArrayList<Action>();

    private ArrayList<TimedEvent> timedEvents = new ArrayList<TimedEvent>();

    DoAction.Stopper activity = null;
    private Thread activityThread = null;

    /**
     * issueEvent(null) is the completion event. getTransactionsFor answers a null event with the
     * completion transitions from getTransactions.
     */
    Runnable completionTask = new Runnable() {
        @Override
        public final void run() {
            CompositeState.this.context.issueEvent(null);
        }
    };

    /**
     * Constructor
     * 
     * @param region
     *            the parent region
     */
    public CompositeState(Region region, Action entryAction, DoAction activity, Action exitAction, String _name) {
        super(region, _name);
        // Null actions are stored, and entry and exit skip them.
        this.entryActions.add(entryAction);
        this.doActivities.add(activity);
        this.exitActions.add(exitAction);
    }

    /**
     * Return the transaction list.
     * 
     * @return the transaction list.
     */
    @Override
    protected final ArrayList<Transaction> getTransactionsFor(Object event) {
        // Explicit event transitions come first. Next come completion transitions, for the null
        // event only. Then come the joins, in the order added.
        Transaction t = this.eventTransactions.get(event);
        if (t != null) {
            ArrayList<Transaction> transactions = t.collectPath();
            // A matching key returns this path even when it is null, so joins are not tried.
            return transactions;
        }

        ArrayList<Transaction> tls = this.getTransactions();
        // Completion transitions answer only the null event.
        if ((event == null) && (tls != null)) {
            return tls;
        }

        for (JoinState state : this.joinStates) {
            ArrayList<Transaction> transactions = state.getTransactionsFor(event);
            if (transactions != null) {
                return transactions;
            }
        }
        return null;
    }

    /**
     * The action done after entry into this state.
     * 
     * @param action
     *            the action
     * @return this instance
     */
    public final CompositeState addEntryAction(Action action) {
        this.entryActions.add(action);
        return this;
    }

    /**
     * Add a transition with a destination and an action, taken when the argument event is issued.
     * 
     * @param event
     *            an event
     * @param to
     *            next state of the transaction.
     * @param action
     *            an action of the transaction. This argument may be null.
     * @return the added transaction instance.
     */
    public final Transaction addEventTransaction(Object event, Condition guard, State to, Action action) {
        Transaction transaction = new Transaction(this, to, action, guard, null);
        // HashMap accepts a null event key, and such an entry is found before the completion
        // transitions.
        this.eventTransactions.put(event, transaction);
        return transaction;
    }

    /**
     * Timed transaction with an event.
     * 
     * @param to
     *            the state in which the transition ends
     * @param action
     *            the action on the transition
     * @param initialDelay
     *            the delay until the first time this event occurred
     * @param repeatDelay
     *            the delay between events for events other than the first time this event occurred
     * @param name
     *            the name of the transaction
     * @return the new transaction
     */
    public final Transaction addTimedTransaction(Condition guard, State to, Action action, Count initialDelay, Count repeatDelay,
            String name) {
        // Same as the full overload, with no result callback.
        return addTimedTransaction(guard, to, action, initialDelay, repeatDelay, null, name);
    }

    public final Transaction addTimedTransaction(Condition guard, State to, Action action, Count initialDelay, Count repeatDelay,
            ResultCallback callback, String name) {
        Transaction transaction = new Transaction(this, to, action, guard, name);
        // The transaction is its own event key, so the TimedEvent issues exactly this transition.
        this.eventTransactions.put(transaction, transaction);
        this.timedEvents.add(new TimedEvent(transaction, initialDelay, repeatDelay, callback));
        return transaction;
    }

    /**
     * Process the current state of the transaction.
     * 
     * @param holdTransactionLists
     *            transactions
     */
    @Override
    protected final void processTransactions(ArrayList<ArrayList<Transaction>> holdTransactionLists) {
        // This fires only once isEnabled holds, that is, once the activity has stopped and every
        // region has terminated. The move happens in the parent region.
        ArrayList<Transaction> transactions = this.getTransactions();
        if (transactions != null) {
            this.region.processTransactionList(transactions, holdTransactionLists);
        }
    }

    /**
     * Give control to a state inside this region.
     * 
     * @param choices
     *            the state list in the choice pseudo state
     */
    @Override
    protected final void distributeTransactions(ArrayList<State> choices, ArrayList<ArrayList<Transaction>> holdTransactionLists) {
        // With no choices, no region is entered here.
        if (choices == null) {
            return;
        }

        for (Region region : this.regions) {
            boolean entered = false;
            for (State state : choices) {
                // Every choice is offered to every region. tryEnterState refuses once a region has
                // a current state, so the first choice that is a direct member wins.
                if (region.tryEnterState(state, holdTransactionLists) || entered) {
                    entered = true;
                }
            }
            if (entered == false) {
                // Regions with no matching choice start from their initial state.
                region.processTransactions(holdTransactionLists);
            }
        }
    }

    /**
     * Dispatch an event.
     * 
     * @param event
     *            an event
     * @return true: if a region processed the event. false: if no region has processed the event.
     */
    @Override
    protected final boolean dispatchEvent(Object event, ArrayList<ArrayList<Transaction>> holdTransactionLists) {
        boolean wait = false;
        for (Region region : this.regions) {
            // Each region gets its own hold list, so one region's held transitions never reach
            // another region's finishTransactions. The lists are merged for the caller afterwards.
            ArrayList<ArrayList<Transaction>> subHoldTransactionsList = new ArrayList<ArrayList<Transaction>>();
            // All regions see the event even after one has handled it. wait only records whether
            // any region did.
            if (region.dispatchEvent(event, subHoldTransactionsList) || wait) {
                wait = true;
            }
            holdTransactionLists.addAll(subHoldTransactionsList);
        }
        return wait;
    }

    /**
     * The action done before exit from this state.
     * 
     * @param action
     *            the action
     * @return this instance
     */
    public final CompositeState addExitAction(Action action) {
        this.exitActions.add(action);
        return this;
    }

    /**
     * Do a transaction.
     * 
     * @param holdTransactionLists
     *            transactions
     */
    @Override
    protected final void doTransactions(ArrayList<Transaction> transactionList,
            ArrayList<ArrayList<Transaction>> holdTransactionLists) {
        Transaction destinationTransaction = null;
        // A null or empty list means plain entry, where every region starts from its initial
        // state.
        if ((transactionList != null) && (transactionList.size() > 0)) {
            destinationTransaction = transactionList.get(0);
        }
        for (Region region : this.regions) {
            ArrayList<ArrayList<Transaction>> subHoldTransactionsList = new ArrayList<ArrayList<Transaction>>();
            // Only the region that contains the next target continues the list. The other regions
            // enter their initial states.
            if ((destinationTransaction != null) && region.containsState(destinationTransaction.toState)) {
                region.processTransactionList(transactionList, subHoldTransactionsList);
            } else {
                region.processTransactions(subHoldTransactionsList);
            }
            holdTransactionLists.addAll(subHoldTransactionsList);
        }
    }

    /**
     * Check whether all do activities and regions have completed, or not.
     * 
     * @return true if all do activity and regions have completed, or not.
     */
    @Override
    protected final boolean isEnabled() {
        // The activity counts as running while a stopper exists and has not been stopped.
        if ((this.activity != null) && !this.activity.isStopped()) {
            return false;
        }

        boolean stopped = true;
        for (Region region : this.regions) {
            // Every region is checked. One unterminated region makes the result false, and no
            // regions at all gives true.
            stopped &= region.isTerminated();
        }
        return stopped;
    }

    /**
     * Do action done when this state is entered.
     */
    @Override
    protected final void onEntry() {
        // Entry order is: entry actions, the do activity thread, the regions' current states, then
        // timed events. An exception from one action is logged and the next action still runs.
        for (Action a : this.entryActions) {
            if (a == null) {
                continue;
            }
            try {
                a.execute(this.context.eventArgs);
            } catch (Exception e) {
                UtilLogger.logError("State", "entryAction", e, name);
            }
        }

        // One thread runs all do activities in order. This loop only finds the first non-null
        // entry and then breaks.
        for (DoAction a : this.doActivities) {
            if (a == null) {
                continue;
            }

            // A fresh stopper is made on each entry. onExit stops it and isEnabled reads it.
            this.activity = new DoAction.Stopper();

            // The do activities run on their own thread.
            final Object event = this.context.event;
            // The event and arguments are captured now, so the thread keeps those of the event
            // that caused this entry.
            final Object[] eventArgs = this.context.eventArgs;
            this.activityThread = new Thread(this.context.getDoThreadName()) {
                @Override
                public final void run() {
                    for (DoAction d : CompositeState.this.doActivities) {
                        try {
                            d.doAction(CompositeState.this.activity, event);
                        } catch (Exception e) {
                            UtilLogger.logError("State", "startDoAction", e, CompositeState.this.name);
                        }
                    }
                    // If onExit already stopped the activity, no completion is posted. Otherwise
                    // the activity is marked stopped and completion is posted to the handler, not
                    // run on this thread.
                    if (!CompositeState.this.activity.isStopped()) {
                        CompositeState.this.activity.stop();
                        CompositeState.this.context.handler.post(CompositeState.this.completionTask);
                    }
                }

            };
            this.activityThread.start();
            break; // break for
        }

        for (Region region : this.regions) {
            region.enterCurrentState();
        }

        for (TimedEvent timedEvent : this.timedEvents) {
            timedEvent.schedule();
        }
    }

    /**
     * Exit action done when this state is exited.
     */
    @Override
    protected final void onExit() {
        // Exit order is: cancel timers, exit the regions, stop and wait for the do thread, drop
        // any pending completion, then run the exit actions.
        for (TimedEvent timedEvent : this.timedEvents) {
            timedEvent.cancel();
        }

        for (Region region : this.regions) {
            region.exitCurrentState();
        }

        if (this.activityThread != null) {
            // Stopping before join lets the activity see the stop request. join blocks until the
            // thread returns, so a do activity that ignores the stopper holds up exit.
            this.activity.stop();
            try {
                this.activityThread.join();
            } catch (InterruptedException e) {
                UtilLogger.logError("State", "finishDoAction", e);
            }
            this.activityThread = null;
        }

        // Removes a completion posted just before the thread ended, so it cannot fire after exit.
        this.context.handler.removeCallbacks(this.completionTask);

        for (Action a : this.exitActions) {
            if (a == null) {
                continue;
            }
            try {
                a.execute(this.context.eventArgs);
            } catch (Exception e) {
                UtilLogger.logError("State", "exitAction", e, this.name);
            }
        }
    }

    /**
     * Return the state path in this composite state.
     * 
     * @return the state path in this composite state.
     */
    @Override
    protected final String getName() {
        // Example: name A with regions currently in B and C gives "A[B][C]".
        StringBuffer state = new StringBuffer();
        state.append(this.name);
        for (Region region : this.regions) {
            state.append(region.getStatePath());
        }
        return state.toString();
    }

    /**
     * Return whether this state is an active state, or not.
     * 
     * @return true if this state is an active state, or not
     */
    public final boolean isActive() {
        // True only while this is its parent region's current state. This is separate from whether
        // the machine is running.
        return this.region.currentState == this ? true : false;
    }

    /**
     * Add a region to this composite state for parallel execution. Each choice state gets an exit state in the new region.
     */
    public final Region addRegion() {
        Region region = new Region(this);
        this.regions.add(region);
        // Each choice gets a new ExitState in this region. The choice's exit state whose region
        // contains it is rewired to lead to it.
        for (ChoiceState choice : this.choiceStates) {
            choice.transitionTo(new ExitState(region));
        }
        return region;
    }

    /**
     * 
     * TransitionのTimer対応
     */
    final class TimedEvent {
        Object event = null;
        private Count initialDelay = null;
        Count repeatDelay = null;
        ResultCallback callback = null;

        final Runnable task = new Runnable() {
            @Override
            public final void run() {
                // The next run is posted before the event is issued, so repeats keep their
                // interval however long handling takes. A zero or negative value stops repeating.
                // The value is read on every run.
                if (TimedEvent.this.repeatDelay != null) {
                    int interval = TimedEvent.this.repeatDelay.getValue();
                    if (interval > 0) {
                        CompositeState.this.context.handler.postDelayed(TimedEvent.this.task, interval);
                    }
                }

                EventResult result = CompositeState.this.context.issueEvent(TimedEvent.this.event, Boolean.TRUE);
                if (TimedEvent.this.callback != null) {
                    // The callback receives the result of each issued timed event.
                    TimedEvent.this.callback.onResult(TimedEvent.this.event, result);
                }
            }
        };

        protected TimedEvent(Object event, Count initialDelay, Count repeatDelay, ResultCallback callback) {
            this.event = event;
            this.initialDelay = initialDelay;
            this.repeatDelay = repeatDelay;
            this.callback = callback;
        }

        protected final void schedule() {
            // The default -1 means a null initial delay, like any negative one, never schedules.
            // Zero posts at once; any other value posts after that delay.
            int delay = -1;
            if (this.initialDelay != null) {
                delay = this.initialDelay.getValue();
            }
            if (delay < 0) {
                return;
            }
            if (delay == 0) {
                CompositeState.this.context.handler.post(this.task);
            } else {
                CompositeState.this.context.handler.postDelayed(this.task, delay);
            }
        }

        protected final void cancel() {
            // Removes both a pending first run and a pending repeat, because both post the same
            // task.
            CompositeState.this.context.handler.removeCallbacks(this.task);
        }
    }
}
