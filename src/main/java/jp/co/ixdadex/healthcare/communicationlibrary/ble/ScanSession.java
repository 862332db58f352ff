package jp.co.ixdadex.healthcare.communicationlibrary.ble;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import jp.co.ixdadex.healthcare.communicationlibrary.ble.common.BleResults;
import jp.co.ixdadex.healthcare.communicationlibrary.ble.listener.ScanCallback;

/**
 * 1件のスキャン要求. BleManager's state machine runs every method on its own thread.
 */
final class ScanSession {
    private static final String TAG = "l";

    /** Sessions still scanning, in start order. */
    private static final ArrayList<ScanSession> sessions = new ArrayList<>();

    interface TimeoutListener {
        void onScanTimeout(ScanCallback callback, ScanSession result);
    }

    private final ScanCallback callback;
    private final String[] services;
    private final Pattern[] devices;
    private final Handler handler;
    private final Runnable timeoutTask;

    private ScanSession(final ScanCallback callback, String[] services, String[] devices, int timeout,
                        final TimeoutListener timeoutListener) {
        this.callback = callback;
        this.services = services == null ? new String[0] : services;
        this.devices = new Pattern[devices == null ? 0 : devices.length];
        for (int i = 0; i < this.devices.length; i++) {
            // Each entry is a local-name pattern; one that is not a valid pattern is taken literally.
            try {
                this.devices[i] = Pattern.compile(devices[i]);
            } catch (PatternSyntaxException e) {
                this.devices[i] = Pattern.compile(Pattern.quote(devices[i]));
            }
        }
        this.handler = new Handler(Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper());
        this.timeoutTask = new Runnable() {
            @Override
            public final void run() {
                timeoutListener.onScanTimeout(callback, ScanSession.this);
            }
        };
        // A timeout of 0 or less scans until the session is stopped.
        if (timeout > 0 && timeoutListener != null) {
            handler.postDelayed(timeoutTask, timeout);
        }
    }

    /**
     * A listener that is already scanning gets its session replaced.
     *
     * @param services service UUIDs one of which a unit must advertise (none: any)
     * @param devices  local-name patterns (or addresses) a unit must match (none: any)
     * @param timeout  ms until timeoutListener is told; 0 for none
     */
    static void start(ScanCallback callback, String[] services, String[] devices, int timeout,
                      TimeoutListener timeoutListener) {
        synchronized (sessions) {
            remove(find(callback));
            sessions.add(new ScanSession(callback, services, devices, timeout, timeoutListener));
        }
        BleLogger.debug(TAG, "start", "sessions:", sessions.size());
    }

    /**
     * Ends the listener's session, or every session for a null listener, and reports the reason to
     * each. A listener without a session is told as well.
     */
    static void stop(ScanCallback callback, int reason) {
        ArrayList<ScanSession> stopped = new ArrayList<>();
        synchronized (sessions) {
            for (ScanSession session : new ArrayList<>(sessions)) {
                if (callback == null || session.callback == callback) {
                    remove(session);
                    stopped.add(session);
                }
            }
        }
        for (ScanSession session : stopped) {
            session.callback.onScanResult(null, 0, null, BleResults.create(reason));
        }
        if (callback != null && stopped.isEmpty()) {
            callback.onScanResult(null, 0, null, BleResults.create(reason));
        }
    }

    /** Ends every session as timed out. */
    static void stopAll() {
        stop(null, 17);
    }

    static boolean isScanning() {
        synchronized (sessions) {
            return !sessions.isEmpty();
        }
    }

    static void handleTimeout(ScanCallback callback, ScanSession session) {
        boolean active;
        synchronized (sessions) {
            active = sessions.contains(session);
            remove(session);
        }
        if (active) {
            callback.onScanResult(null, 0, null, BleResults.create(17));
        }
    }

    /**
     * Reports the unit to every session it matches, each with its own Bundle: "uuid" (address),
     * "localName", "parseDatas" (parsed advertisement) and "datas" (raw record).
     */
    static void onDeviceFound(BluetoothDevice device, int rssi, byte[] scanRecord, Bundle advData,
                              Context context) {
        String localName = advData.getString("localName");
        if (localName == null) {
            localName = device.getName();
        }
        ArrayList<ScanSession> matched = new ArrayList<>();
        synchronized (sessions) {
            for (ScanSession session : sessions) {
                if (session.matches(device.getAddress(), localName, advData.getStringArrayList("serviceUuids"))) {
                    matched.add(session);
                }
            }
        }
        if (matched.isEmpty()) {
            return;
        }
        GattCommunicator communicator = GattCommunicator.create(device, localName, SystemClock.elapsedRealtime(), context);
        for (ScanSession session : matched) {
            Bundle result = new Bundle();
            result.putString("uuid", device.getAddress());
            result.putString("localName", localName);
            result.putBundle("parseDatas", new Bundle(advData));
            result.putByteArray("datas", scanRecord);
            session.callback.onScanResult(communicator, rssi, result, BleResults.create(0));
        }
    }

    private boolean matches(String address, String localName, ArrayList<String> advertised) {
        boolean serviceMatched = services.length == 0;
        for (String service : services) {
            serviceMatched |= advertised != null && advertised.contains(service.toLowerCase());
        }
        boolean deviceMatched = devices.length == 0;
        for (Pattern device : devices) {
            deviceMatched |= device.pattern().equalsIgnoreCase(address)
                    || (localName != null && device.matcher(localName).matches());
        }
        return serviceMatched && deviceMatched;
    }

    private static ScanSession find(ScanCallback callback) {
        for (ScanSession session : sessions) {
            if (session.callback == callback) {
                return session;
            }
        }
        return null;
    }

    private static void remove(ScanSession session) {
        if (session != null) {
            session.handler.removeCallbacks(session.timeoutTask);
            sessions.remove(session);
        }
    }
}
