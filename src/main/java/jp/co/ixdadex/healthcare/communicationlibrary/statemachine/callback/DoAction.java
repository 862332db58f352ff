/*
 * Work that receives one argument and a Stopper, a synchronized stop flag: stop sets the flag and
 * wakes waiters, and the work can poll isStopped or block in waitStop.
 */
package jp.co.ixdadex.healthcare.communicationlibrary.statemachine.callback;

import jp.co.ixdadex.healthcare.communicationlibrary.util.UtilLogger;

public interface DoAction {
	final class Stopper {
		private boolean stopped = false;
		
		public Stopper() {}
		
		/**
		 * Deducts each measured wait, so wakeups don't extend the total: 100 ms with a wakeup at
		 * 40 ms waits at most 60 ms more.
		 */
		public final synchronized void waitStop(long timeoutMillis) {
			try {
				long restOfWaitMillis = timeoutMillis;
				
				while (! stopped &&  restOfWaitMillis > 0) {
					long start = System.nanoTime();
					
					this.wait(restOfWaitMillis);
					
					long end = System.nanoTime();
					restOfWaitMillis -= ((end - start) / 1000000);
				}
			} catch (InterruptedException e) {
				UtilLogger.logError("IDoAction", "waitStop", e, e.getMessage());	
				Thread.currentThread().interrupt();
			}
		}
		
		public final synchronized boolean isStopped() {
			return this.stopped;
		}
		
		public final synchronized void stop() {
			this.stopped = true;
			this.notifyAll();
		}
	}
	
	void doAction(Stopper stopper, Object arg);
}
