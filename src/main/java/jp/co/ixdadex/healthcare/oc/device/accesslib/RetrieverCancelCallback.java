/*
 * Counts down the latch shared with CancelRetrieveTask once one retriever confirms its
 * cancellation; one instance is made per retriever, matching the latch's starting count.
 */
package jp.co.ixdadex.healthcare.oc.device.accesslib;

import java.util.concurrent.CountDownLatch;

final class RetrieverCancelCallback implements DeviceRetriever.CancelCallback {
    final BleDeviceManager manager;
    final DeviceRetriever retriever;
    final CountDownLatch latch;

    RetrieverCancelCallback(BleDeviceManager aManager, DeviceRetriever aRetriever, CountDownLatch aLatch) {
        manager = aManager;
        retriever = aRetriever;
        latch = aLatch;
    }

    @Override
    public void onCancelled() {
        ConnectLog.logInfo("Retrieving " + retriever.localName + " cancellation completed.");
        latch.countDown();
    }
}
