/*
 * Runs on its own thread during a retrieve stop and waits for the retrievers' cancellations before
 * telling the caller, so the manager's worker thread is not blocked.
 */
package jp.co.ixdadex.healthcare.oc.device.accesslib;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

final class CancelRetrieveTask implements Runnable {
    final BleDeviceManager manager;
    final CountDownLatch latch;
    final BleDeviceManager.RetrieveStopCallback callback;

    CancelRetrieveTask(BleDeviceManager aManager, CountDownLatch aLatch,
                       BleDeviceManager.RetrieveStopCallback aCallback) {
        manager = aManager;
        latch = aLatch;
        callback = aCallback;
    }

    @Override
    public void run() {
        boolean result = false;

        try {
            // The latch starts at the number of retrievers; false here means some had not reported
            // within 15 seconds.
            result = latch.await(15L, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        if (result) {
            ConnectLog.logInfo("Retrieving cancellation completed.");
        } else {
            ConnectLog.logWarning("Retrieving cancellation timeout.");
        }

        // Reached on success, timeout or interruption alike, and on this background thread.
        callback.onStopped();
    }
}
