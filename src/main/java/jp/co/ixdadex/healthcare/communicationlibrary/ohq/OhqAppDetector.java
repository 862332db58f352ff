/*
 * Counts, for each Bluetooth device address, how often the system broadcasts a UUID event or an
 * ACL-connected event for it, and keeps the counts in SharedPreferences as one JSON string per
 * address. A lazily created singleton registers the receiver in its constructor. Each received
 * event goes to incrementDetectionCount unless the address is in that event type's set managed by
 * addDetection and removeDetection. Counting happens only for addresses that already have a stored
 * record, because getDeviceInfo returns null for unknown ones; such a record is written by
 * saveDeviceInfo.
 */
package jp.co.ixdadex.healthcare.communicationlibrary.ohq;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public final class OhqAppDetector {
    /**
     * The constant names double as JSON keys in the stored records, so renaming them makes saved
     * counts unreadable.
     */
    protected static enum DetectionType {
        BROADCAST_ACTION_UUID,
        BROADCAST_ACL_CONNECTED
    }

    /**
     * Preferences file "OHQAppDetector", holding one JSON string entry per device address.
     */
    SharedPreferences prefs = null;
    /**
     * Created on the first getInstance call; later calls ignore their Context argument.
     */
    private static OhqAppDetector instance;
    /**
     * Addresses listed here have their UUID events skipped by the receiver; aclDetected does the
     * same for ACL-connected events.
     */
    private Set<String> uuidDetected = new HashSet();
    private Set<String> aclDetected = new HashSet();
    private BroadcastReceiver detectionReceiver = new BroadcastReceiver() {
        public final void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            BluetoothDevice bd = (BluetoothDevice)intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE");
            // Broadcasts without a device extra are ignored.
            if (bd == null) {
            } else {
                String address = bd.getAddress();
                byte actionIndex = -1;
                // The hashCode switch followed by equals maps the action to 0 (UUID) or 1 (ACL
                // connected). Any other action leaves -1, and neither case below runs.
                switch(action.hashCode()) {
                case -377527494:
                    if (action.equals("android.bluetooth.device.action.UUID")) {
                        actionIndex = 0;
                    }
                    break;
                case -301431627:
                    if (action.equals("android.bluetooth.device.action.ACL_CONNECTED")) {
                        actionIndex = 1;
                    }
                }

                OhqAppDetector detector;
                DetectionType detectionType;
                switch(actionIndex) {
                case 0:
                    if (!OhqAppDetector.this.uuidDetected.contains(address)) {
                        OhqLog.info("OHQAppDetector", "mDetectionReceiver", "ACTION_UUID ", address);
                        detector = OhqAppDetector.this;
                        detectionType = DetectionType.BROADCAST_ACTION_UUID;
                        detector.incrementDetectionCount(address, detectionType);
                    }
                    break;
                case 1:
                    if (!OhqAppDetector.this.aclDetected.contains(address)) {
                        OhqLog.info("OHQAppDetector", "mDetectionReceiver", "ACTION_ACL_CONNECTED ", address);
                        detector = OhqAppDetector.this;
                        detectionType = DetectionType.BROADCAST_ACL_CONNECTED;
                        detector.incrementDetectionCount(address, detectionType);
                    }
                }
            }
        }
    };

    public static OhqAppDetector getInstance(Context context) {
        if (instance == null) {
            instance = new OhqAppDetector(context);
        }

        return instance;
    }

    private OhqAppDetector(Context context) {
        // Mode 0 opens a private preferences file. The receiver is registered here once, when the
        // singleton is created.
        this.prefs = context.getSharedPreferences("OHQAppDetector", 0);
        this.registerDetectionReceiver(context);
    }

    /**
     * A null type throws. An address without a stored record is a no-op. Otherwise it reads the
     * record, bumps one counter and writes the whole record back.
     */
    final void incrementDetectionCount(String address, DetectionType detectionType) {
        if (detectionType == null) {
            throw new IllegalArgumentException("DetectionType is illegal.");
        }
        DeviceInfo info = this.getDeviceInfo(address);
        if (info == null) {
        } else {
            switch(detectionType) {
            case BROADCAST_ACTION_UUID:
                ++info.actionUuidCount;
                break;
            case BROADCAST_ACL_CONNECTED:
                ++info.aclConnectedCount;
            }

            this.saveDeviceInfo(info);
        }
    }

    /**
     * Adding an address here makes the receiver stop counting that event type for it until
     * removeDetection takes it out.
     */
    public final void addDetection(String address, DetectionType detectionType) {
        if (detectionType == null) {
            throw new IllegalArgumentException("DetectionType is illegal.");
        } else {
            switch(detectionType) {
            case BROADCAST_ACTION_UUID:
                this.uuidDetected.add(address);
                break;
            case BROADCAST_ACL_CONNECTED:
                this.aclDetected.add(address);
            }
        }
    }

    public final void removeDetection(String address, DetectionType detectionType) {
        if (detectionType == null) {
            throw new IllegalArgumentException("DetectionType is illegal.");
        } else {
            switch(detectionType) {
            case BROADCAST_ACTION_UUID:
                this.uuidDetected.remove(address);
                break;
            case BROADCAST_ACL_CONNECTED:
                this.aclDetected.remove(address);
            }
        }
    }

    private void registerDetectionReceiver(Context context) {
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.bluetooth.device.action.ACL_CONNECTED");
        filter.addAction("android.bluetooth.device.action.UUID");
        context.registerReceiver(this.detectionReceiver, filter);
    }

    /**
     * Returns null when there is no entry for the address. If parsing fails, the record is still
     * returned with counts left at 0, or with only the UUID count filled when just the ACL key is
     * missing. saveDeviceInfo stores the counts as strings, and JSONObject.getInt converts numeric
     * strings, so the two methods round-trip.
     */
    public final DeviceInfo getDeviceInfo(String address) {
        DeviceInfo ret;
        if (!this.prefs.contains(address)) {
            ret = null;
        } else {
            ret = new DeviceInfo(address);

            try {
                JSONObject json = new JSONObject(this.prefs.getString(address, ""));
                ret.actionUuidCount = json.getInt(DetectionType.BROADCAST_ACTION_UUID.name());
                ret.aclConnectedCount = json.getInt(DetectionType.BROADCAST_ACL_CONNECTED.name());
            } catch (JSONException e) {
                OhqLog.warn("OHQAppDetector", String.format("%s : %s, %s", e.getClass().getSimpleName(), e.getCause(), e.getMessage()));
            }
        }

        return ret;
    }

    /**
     * apply() writes asynchronously. On a JSONException nothing is written.
     */
    final void saveDeviceInfo(DeviceInfo info) {
        SharedPreferences.Editor editor = this.prefs.edit();
        JSONObject json = new JSONObject();

        try {
            json.put(DetectionType.BROADCAST_ACTION_UUID.name(), String.valueOf(info.actionUuidCount));
            json.put(DetectionType.BROADCAST_ACL_CONNECTED.name(), String.valueOf(info.aclConnectedCount));
        } catch (JSONException e) {
            OhqLog.warn("OHQAppDetector", String.format("save End %s : %s, %s", e.getClass().getSimpleName(), e.getCause(), e.getMessage()));
            return;
        }

        editor.putString(info.address, json.toString());
        editor.apply();
    }

    /**
     * Mutable holder for one address's two counters, filled from the JSON entry by getDeviceInfo.
     */
    public static final class DeviceInfo {
        public String address = null;
        public int actionUuidCount = 0;
        public int aclConnectedCount = 0;

        public DeviceInfo(String address) {
            this.address = address;
        }

        @Override
        public final String toString() {
            return "DeviceInfo{address='" + this.address + "', actionUuidCnt=" + this.actionUuidCount + ", aclConnectedCnt=" + this.aclConnectedCount + "}";
        }
    }
}
