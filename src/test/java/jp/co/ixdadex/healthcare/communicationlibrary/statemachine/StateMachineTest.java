/*
 * Exercises StateMachine with two top-level states, OFF and ON, where ON holds an inner region
 * that starts in WAIT and moves to RUN on a 1000 ms timed transition. Each entry, exit and action
 * lambda appends to log, so tests can check the order of steps as well as the state path printed
 * by toString. Events are sent with issueEventSync, which returns SUCCESS or IGNORE. Timed
 * transitions run on the machine's own thread looper, driven by the shadow clock and idle().
 */
package jp.co.ixdadex.healthcare.communicationlibrary.statemachine;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import jp.co.ixdadex.healthcare.communicationlibrary.statemachine.result.EventResult;

/** Builds a machine the way BleManager does: composite states, an inner region, guarded and timed transitions. */
@RunWith(RobolectricTestRunner.class)
public class StateMachineTest {
    private final List<String> log = new ArrayList<>();
    private StateMachine machine;
    /**
     * Read by the EVT_ON guard at the moment the event is handled, so a test can flip it between
     * events.
     */
    private boolean allowOn;

    @Before
    public void build() {
        machine = new StateMachine();
        CompositeState off = new CompositeState(machine, a -> log.add("enter OFF"), null, a -> log.add("exit OFF"), "OFF");
        CompositeState on = new CompositeState(machine, a -> log.add("enter ON"), null, a -> log.add("exit ON"), "ON");
        // States created with inner as their parent belong to ON's region; WAIT is created first
        // and is the state the region shows on entry.
        Region inner = on.addRegion();
        CompositeState waiting = new CompositeState(inner, null, null, null, "WAIT");
        CompositeState running = new CompositeState(inner, a -> log.add("run " + a[0]), null, null, "RUN");
        // The arguments are event name, guard, target and action. The action receives the event
        // arguments, so "x" shows up in the log as "action x".
        off.addEventTransaction("EVT_ON", args -> allowOn, on, args -> log.add("action " + args[0]));
        on.addEventTransaction("EVT_OFF", null, off, null);
        // A null target makes EVT_COUNT run its action while in ON, and the test sees the state
        // path unchanged.
        on.addEventTransaction("EVT_COUNT", null, null, args -> log.add("count"));
        // The supplier gives the delay in milliseconds, here 1000, and "TIMEOUT" names the
        // transition.
        waiting.addTimedTransaction(null, running, null, () -> 1000, null, "TIMEOUT");
        machine.start();
    }

    private void idle() {
        // Runs the messages that are due on the machine's thread looper, where timed transitions
        // are posted.
        shadowOf(machine.thread.getLooper()).idle();
    }

    @Test
    public void guardedEventEntersOnExitingOffAndInternalTransitionStays() {
        assertEquals("[OFF]", machine.toString());
        // With allowOn false the guard rejects EVT_ON, so the result is IGNORE and no state
        // changes.
        assertEquals(EventResult.IGNORE, machine.issueEventSync("EVT_ON", "x"));
        assertEquals("[OFF]", machine.toString());

        allowOn = true;
        log.clear();
        assertEquals(EventResult.SUCCESS, machine.issueEventSync("EVT_ON", "x"));
        // A guarded external transition runs its steps in this order: exit the source, run the
        // action, enter the target.
        assertEquals(List.of("exit OFF", "action x", "enter ON"), log);
        assertEquals("[ON[WAIT]]", machine.toString());

        assertEquals(EventResult.SUCCESS, machine.issueEventSync("EVT_COUNT"));
        assertEquals("[ON[WAIT]]", machine.toString());
        assertEquals(EventResult.IGNORE, machine.issueEventSync("EVT_UNKNOWN"));
    }

    @Test
    public void timedTransitionFiresAfterItsDelayAndIsCancelledOnExit() {
        allowOn = true;
        machine.issueEventSync("EVT_ON");
        ShadowSystemClock.advanceBy(Duration.ofMillis(999));
        idle();
        assertEquals("[ON[WAIT]]", machine.toString());
        // At 999 ms nothing has fired; the final millisecond reaches the 1000 ms delay, and WAIT
        // gives way to RUN.
        ShadowSystemClock.advanceBy(Duration.ofMillis(1));
        idle();
        assertEquals("[ON[RUN]]", machine.toString());
        // RUN's entry action receives true as its first argument on this timed path.
        assertEquals("run true", log.get(log.size() - 1));

        machine.issueEventSync("EVT_OFF");
        machine.issueEventSync("EVT_ON");
        machine.issueEventSync("EVT_OFF");
        // After ON is left twice, the machine is expected to stay [OFF] once 2000 ms pass, which
        // is past the 1000 ms delay of both WAIT entries.
        ShadowSystemClock.advanceBy(Duration.ofMillis(2000));
        idle();
        assertEquals("[OFF]", machine.toString());
    }

    @Test
    public void eventArgsAreCheckedByTypeWithNullMatchingAny() {
        Class<?>[] types = {String.class, Integer.class};
        // The argument count must equal the type count, and each value must be an instance of its
        // type, with null passing for any type. ("a", 1) passes, (1, "a") fails on order, and
        // ("a") fails on count.
        assertEquals(true, StateMachine.checkEventArgs(types, "a", 1));
        assertEquals(true, StateMachine.checkEventArgs(types, null, 1));
        assertEquals(false, StateMachine.checkEventArgs(types, 1, "a"));
        assertEquals(false, StateMachine.checkEventArgs(types, "a"));
    }
}
