package jp.co.ixdadex.healthcare.communicationlibrary.ohq;

import android.os.Bundle;

/**
 * Counts of one connection of an OhqBleDevice. They are attached to the cancel reason when the
 * device disconnects, and a new set is made on each connect.
 */
final class DeviceStatistics {
    /** Version of this record's layout. */
    long version = 1L;
    Bundle defaultBundle = null;
    Bundle parameters = null;
    /** Use-check notifications of another app seen while connected. */
    long interferenceCount = 0L;
    ConnectionCounts connectionCounts = new ConnectionCounts();
    CommandCounts commandCounts = new CommandCounts();

    /** Broadcasts seen for the device, taken from OhqAppDetector. */
    static final class ConnectionCounts {
        long aclConnected = 0L;
        long actionUuid = 0L;
    }

    /** Block commands of the connection. */
    static final class CommandCounts {
        long requestCount = 0L;
        long responseCount = 0L;
        long timeoutCount = 0L;
        long rspLossCount = 0L;
        /** No MTU exchange is made, so the default ATT MTU is kept. */
        long mtu = 23L;
    }
}
