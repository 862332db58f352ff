/*
 * Carries out a stop-all request off the worker thread: it cancels the scan, each connector that
 * was connecting, and all retrieves in parallel, waits a bounded time, then posts message 9 so the
 * worker thread runs the pending stop callbacks. Each cancel waits on its own one-count latch
 * inside a pool task, and the batch is bounded by one further wait, so with two connecting
 * connectors four tasks run at once and the stop ends about 15 seconds after they start even if
 * nothing answers.
 */
package jp.co.ixdadex.healthcare.oc.device.accesslib;

import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

final class ScanStopTask implements Runnable {
    final BleDeviceManager manager;
    /**
     * Built by the worker thread from connectors whose isConnecting was true when the stop was
     * handled; cast back to DeviceConnector below.
     */
    final ArrayList connectors;

    ScanStopTask(BleDeviceManager aManager, ArrayList aConnectors) {
        manager = aManager;
        connectors = aConnectors;
    }

    @Override
    public void run() {
        // A cached pool gives every task its own thread, so the per-task waits overlap instead of
        // adding up.
        ExecutorService executor = Executors.newCachedThreadPool();

        // Stopping normal scan request.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final CountDownLatch latch = new CountDownLatch(1);
                manager.peripheralScanner.stop(ErrorCodes.OperationError.Canceled,
                        new BleDeviceManager.CancelCallback() {
                            @Override
                            public void onCancelled() {
                                ConnectLog.logInfo("Normal scan cancellation completed.");
                                latch.countDown();
                            }
                        });

                try {
                    // Wait up to 15 seconds
                    latch.await(15L, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    ConnectLog.logWarning(e.getMessage());
                }
            }
        });

        // Stopping normal connecting request that currently is doing.
        for (final DeviceConnector connector : (ArrayList<DeviceConnector>) connectors) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    final CountDownLatch latch = new CountDownLatch(1);
                    connector.cancelConnect(new DeviceConnector.CancelCallback() {

                        @Override
                        public void onResult(AccessLibException aError) {
                            ConnectLog.logInfo("Normal connecting " + connector.localName + " cancellation completed.");
                            latch.countDown();
                        }
                    });

                    try {
                        // Wait up to 15 seconds
                        latch.await(15L, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        ConnectLog.logWarning(e.getMessage());
                    }
                }
            });
        }

        // Stopping retrieving request that currently is doing.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final CountDownLatch latch = new CountDownLatch(1);
                Object[] objs = new Object[1];
                objs[0] = new BleDeviceManager.RetrieveStopCallback() {
                    @Override
                    public void onStopped() {
                        ConnectLog.logInfo("Retrieve cancellation completed.");
                        latch.countDown();
                    }
                };
                // Message 7 is handled on the worker thread; waiting here in a pool thread keeps
                // that thread free to process it.
                manager.handler.sendMessage(manager.handler.obtainMessage(7, objs));

                try {
                    // Wait up to 15 seconds
                    latch.await(15L, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    ConnectLog.logWarning(e.getMessage());
                }

            }
        });

        try {
            // Tell the executor don't accept new task
            executor.shutdown();
            // Blocked until all the tasks are executed or the timeout occurs
            if (!executor.awaitTermination(15L, TimeUnit.SECONDS)) {
                // On timeout, shutdownNow interrupts the tasks still blocked on their latches;
                // their InterruptedException handlers only log and return.
                ConnectLog.logWarning("Stop scan and connecting timeout.");
                // Discard all the tasks.
                executor.shutdownNow();
            }
        } catch (InterruptedException e) {
            ConnectLog.logWarning(e.getMessage());
            executor.shutdownNow();
        }

        // Sent on every path, timed out or not; the worker thread then calls the pending stop
        // callback, which may be a chain, and clears it so new operations are accepted again.
        manager.handler.sendMessage(manager.handler.obtainMessage(9));
    }
}
