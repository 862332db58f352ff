package jp.co.ixdadex.healthcare.communicationlibrary.ble.common;

import java.util.UUID;

/**
 * UUID定数クラス. Bluetooth SIG attributes carry their assigned numbers; the unit's own
 * (vendor) attributes are fixed 128-bit values of this library.
 */
public class BleUuids {

    private static UUID sig(int assignedNumber) {
        return UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", assignedNumber));
    }

    private static UUID vendor(int id) {
        return UUID.fromString(String.format("6e4a%04x-3b1c-4f6d-9a2e-5c7d8b0f1a24", id));
    }

    /** サービスUUID. */
    public static class DefaultUuids {
        public static final UUID SERVICE_OHQ = vendor(0x0001);
        /** Generic Access. */
        public static final UUID SERVICE_DEVICE_NAME = sig(0x1800);
        /** Device Information. */
        public static final UUID SERVICE_DEVICE_INFO = sig(0x180A);
        /** Alert Notification (served by BleGattServer). */
        public static final UUID SERVICE_NOTIFY = sig(0x1811);
        /** Current Time (served by BleGattServer). */
        public static final UUID SERVICE_CURRENT_TIME = sig(0x1805);
        /** Service UUIDs a unit advertises; scans are filtered by them. */
        public static final UUID FIRST_FILTER_SERVICE = vendor(0x0101);
        public static final UUID SECOND_FILTER_SERVICE = vendor(0x0102);
        public static final UUID THIRD_FILTER_SERVICE = vendor(0x0103);
        public static final UUID FOURTH_FILTER_SERVICE = vendor(0x0104);
        public static final UUID FIFTH_FILTER_SERVICE = vendor(0x0105);
        /** A unit may expose the OHQ service under ALIAS_SERVICE; it is read as CANONICAL_SERVICE. */
        public static final UUID ALIAS_SERVICE = vendor(0x0002);
        public static final UUID CANONICAL_SERVICE = SERVICE_OHQ;
    }

    /** キャラクタリスティックUUID. */
    public static class CharacteristicUuids {
        public static final UUID SYS_COM = vendor(0x0010);
        public static final UUID COM_OUT_1 = vendor(0x0021);
        public static final UUID COM_OUT_2 = vendor(0x0022);
        public static final UUID COM_OUT_3 = vendor(0x0023);
        public static final UUID COM_OUT_4 = vendor(0x0024);
        public static final UUID COM_IN_1 = vendor(0x0031);
        public static final UUID COM_IN_2 = vendor(0x0032);
        public static final UUID COM_IN_3 = vendor(0x0033);
        public static final UUID COM_IN_4 = vendor(0x0034);
        public static final UUID SKIP_A = vendor(0x0041);
        public static final UUID SKIP_B = vendor(0x0042);
        public static final UUID SKIP_C = vendor(0x0043);
        public static final UUID SKIP_D = vendor(0x0044);
        public static final UUID DEVICE_NAME = sig(0x2A00);
        public static final UUID SYSTEM_ID = sig(0x2A23);
        public static final UUID FIRMWARE_REVISION = sig(0x2A26);
        public static final UUID SOFTWARE_REVISION = sig(0x2A28);
        /** New Alert. */
        public static final UUID SEND_NOTIFICATION = sig(0x2A46);
        public static final UUID CURRENT_TIME = sig(0x2A2B);
    }

    /** ディスクリプタUUID. */
    public static class DescriptorUuids {
        /** Client Characteristic Configuration. */
        public static final UUID NOTIFICATION_VALUE = sig(0x2902);
    }
}
