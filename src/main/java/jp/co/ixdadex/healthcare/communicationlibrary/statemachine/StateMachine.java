/*
 * Runs a state machine whose events are handled on its own HandlerThread. issueEventAsync and
 * issueEventSync post work to that thread's Handler. Both end in the synchronized issueEvent,
 * which stores the event and its arguments for transitions to read, dispatches the event, then
 * repeats null dispatches until none fires, and finally clears the stored values. start must come
 * first, since it creates the thread and the handler.
 */
package jp.co.ixdadex.healthcare.communicationlibrary.statemachine;

import android.os.Handler;
import android.os.HandlerThread;

import java.util.ArrayList;

import jp.co.ixdadex.healthcare.communicationlibrary.statemachine.callback.ResultCallback;
import jp.co.ixdadex.healthcare.communicationlibrary.statemachine.exception.StateMachineException;
import jp.co.ixdadex.healthcare.communicationlibrary.statemachine.result.EventResult;
import jp.co.ixdadex.healthcare.communicationlibrary.util.UtilLogger;

public class StateMachine extends Region {

	
	/**
	 * Copied into serial by the constructor and then incremented, giving each machine a distinct
	 * number for its thread names.
	 */
	private static int instanceCount = 0;
	HandlerThread thread = null;
	Handler handler = null;
	private boolean started = false;
	private String threadName = null;
	private int serial = 0;
	
	/**
	 * Set only while issueEvent runs; transitions read eventArgs through getContext().
	 */
	protected Object event = null;
	protected Object[] eventArgs = null;
	public String stateText = null;
	
	private ResultCallback resultListener = null;
	private final static String tag = "o";
	
	/**
	 * Filled by the handler thread for issueEventSync; a null value means the event has not
	 * finished, and issueEvent never returns null.
	 */
	static final class ResultHolder<E> {
		public ResultHolder() {
		}
		public E value;
	}
	
	
	public StateMachine() {
		this("STATE_MACHINE_THREAD_");
	}
	
	
	/**
	 * Example: the first machine made with the default prefix gets the thread name
	 * STATE_MACHINE_THREAD_(0).
	 */
	public StateMachine(String prefix) {
		super(null);
		this.serial = StateMachine.instanceCount;
		this.threadName = prefix + "(" + StateMachine.instanceCount + ")";
		++StateMachine.instanceCount;
	}
	
	/**
	 * Fails on null eventArgs, a length mismatch or a null class entry. Example: classes {String,
	 * Integer} accept ("a", null) but reject ("a", "b").
	 */
	public static Boolean checkEventArgs(Class<?>[] argsClass, Object... eventArgs) {
		boolean result = true;

		if (eventArgs == null) {
			UtilLogger.logWarn(tag, "checkEventArgs", "eventArgs is null.");
			return false;
		}
		if (eventArgs.length != argsClass.length) {
			UtilLogger.logWarn(tag, "checkEventArgs", "eventArgs length is not match.");
			return false;
		}
		// null の引数はどの型にも一致するものとして扱う
		for (int i = 0; i < argsClass.length; i++) {
			if (argsClass[i] == null) {
				result = false;
				break;
			}
			if (eventArgs[i] != null) {
				if (argsClass[i].isInstance(eventArgs[i]) != true) {
					result = false;
					break;
				}
			}
		}
		
		return result;
	}

	
	/**
	 * SUCCESS or IGNORE comes from the first dispatch only. StateMachineException or
	 * IllegalThreadStateException gives ABNORMAL_STATE, and the event fields are cleared either
	 * way.
	 */
	protected final synchronized EventResult issueEvent(Object event, Object... eventArgs) {
		EventResult rtn = EventResult.UNKNOWN;

		this.event = event;
		this.eventArgs = eventArgs;
		this.stateText = this.toString();
		
		try {
			ArrayList<ArrayList<Transaction>> pathList = new ArrayList<ArrayList<Transaction>>();
			
			boolean dispatched = dispatchEvent(event, pathList);
			if (dispatched) {
				rtn = EventResult.SUCCESS;
			} else {
				rtn = EventResult.IGNORE;
			}
			
			// イベントなしで成立する遷移（ガードチェック等）がなくなるまで評価を繰り返す。
			while (dispatchEvent(null, pathList) == true) {
			}
			
			// Only a null event, such as the one start issues, reaches the result listener.
			if (event == null) {
				if (this.resultListener != null) {
					this.resultListener.onResult(event, rtn);
				}
			}
			
		} catch (StateMachineException | IllegalThreadStateException e) {
			UtilLogger.logError(tag, "issueEvent", e, "StateMachine is abnormal. ", e.getMessage());
			rtn = EventResult.ABNORMAL_STATE;
		}
		
		this.eventArgs = null;
		this.event = null;
		
		return rtn;
	}

	
	/**
	 * Returns at once; the event, and then the callback if one is given, run later on the machine
	 * thread in posting order.
	 */
	public final void issueEventAsync(final Object event, final ResultCallback setResultCallback, final Object... args) {
		if (this.handler == null) {
			UtilLogger.logWarn(tag, "issueEventAsync", "Handler is null");
			return;
		}
		this.handler.post(
			new Runnable() {
				@Override
				public final void run() {
					EventResult result = issueEvent(event, args);
					
					if (setResultCallback != null) {
						setResultCallback.onResult(event, result);
					}
				}
			}
		);	
	}

	@Override
	public final synchronized boolean isActive() {
		return started;
	}
	
	
	/**
	 * Refuses to run on the machine thread, where waiting would keep the posted work from ever
	 * running, and on the thread named by getDoThreadName.
	 */
	public final EventResult issueEventSync(final Object event, final Object... args) {
		
		if (Thread.currentThread().getName().compareTo(this.getDoThreadName()) == 0) {
			throw new IllegalThreadStateException("Cannot call method(issueEventSync) in do callback thread.");
		}
		if (Thread.currentThread().getName().compareTo(this.threadName) == 0) {
			throw new IllegalThreadStateException("Cannot call method(issueEventSync) in " + this.threadName);
		}
		
		// The wait loop checks this call's own result, so it cannot miss a completion that happens
		// first; the loop also absorbs spurious wakeups.
		final ResultHolder<EventResult> holder = new ResultHolder<>();
		
		Runnable runnable = new Runnable() {
			@Override
			public final void run() {
				EventResult result = issueEvent(event, args);
				synchronized (holder) {
					holder.value = result;
					holder.notify();
				}
			}
		};
		
		// Before start there is no handler, so the caller gets ABNORMAL_STATE.
		if (this.handler == null) {
			UtilLogger.logWarn(tag, "issueEventSync", "Handler is null");
			return EventResult.ABNORMAL_STATE;
		}
		this.handler.post(runnable);	//同期実行する

		try {
			synchronized(holder) {
				while (holder.value == null) {
					holder.wait();
				}
			}
		} catch (InterruptedException e) {
			// Removes the work if it has not run yet; if it already ran, the event took effect
			// even though UNKNOWN is returned.
			UtilLogger.logError(tag, "issueEventSync", e, e.getMessage());
			this.handler.removeCallbacks(runnable);
			return EventResult.UNKNOWN;
		}
		
		return holder.value;
	}

	
	@Override
	protected final StateMachine getContext() {
		return this;
	}
	
	@Override
	protected void finalize() throws Throwable {
		try {
			if (thread != null) {
				thread.quitSafely();
			}
		} finally {
			super.finalize();
		}
	}
	
	
	protected final String getDoThreadName() {
		return "DO_THREAD_"+this.serial;
	}

	/**
	 * started is set only after the initial transactions, so isActive is false while they run. The
	 * closing null event settles transitions that need no event before start returns.
	 */
	public final void start() {
		this.thread = new HandlerThread(this.threadName);
		this.thread.start();
		this.handler = new Handler(thread.getLooper());
		
		super.processTransactions(new ArrayList<ArrayList<Transaction>>());

		this.started  = true;
		
		this.issueEventSync(null);
	}
	
	
	/**
	 * Returns ERROR if getStatePath throws, so the snapshot issueEvent takes cannot fail here.
	 */
	@Override
	public String toString() {
		
		String rtn = "ERROR";
	
		try {
			rtn = this.getStatePath();
		} catch (Exception e) {
			UtilLogger.logError(tag, "toString", e, e.getMessage());
		}
		
		return rtn;
	}
}
