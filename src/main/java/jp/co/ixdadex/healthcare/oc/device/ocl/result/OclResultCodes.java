/*
 * Gathers the numeric result codes a caller may get back from the library, grouped by domain so
 * that the domain part of a code tells which layer raised it. The OHQ, Equipment and Platform
 * groups only alias constants defined in CommandCodes and BitFlags, while the BLE group is
 * computed here from a base value plus the small code the BLE layer passes to BleResults.create.
 */
package jp.co.ixdadex.healthcare.oc.device.ocl.result;

import jp.co.ixdadex.healthcare.communicationlibrary.ohq.common.CommandCodes;
import jp.co.ixdadex.healthcare.communicationlibrary.util.BitFlags;

/**
 * Result codes of the communication library by domain: OHQ codes are CommandCodes (bit 32), BLE
 * codes are 0x200000000 plus the code the BLE layer reports, Equipment codes are
 * 0x3000000xx and Platform codes are 0x1000000000 plus the android.bluetooth.BluetoothGatt status.
 */
public final class OclResultCodes {
    /**
     * OHQ_DATA_SIZE_TOO_LONG and OHQ_INVALID_BCC come from CommandCodes' RESULT_CODE_* constants
     * and the nine below from COMMAND_CODE_1 to 9, so renumbering CommandCodes changes these
     * values too.
     */
    public static final long OHQ_DATA_SIZE_TOO_LONG = CommandCodes.RESULT_CODE_1;
    public static final long OHQ_INVALID_BCC = CommandCodes.RESULT_CODE_2;
    public static final long OHQ_FRAME_LENGTH = CommandCodes.COMMAND_CODE_1;
    public static final long OHQ_COMMUNICATION_BUSY = CommandCodes.COMMAND_CODE_2;
    public static final long OHQ_ILLEGAL_ARGUMENT = CommandCodes.COMMAND_CODE_3;
    public static final long OHQ_EQUIPMENT_FAULT = CommandCodes.COMMAND_CODE_4;
    public static final long OHQ_COMMUNICATION_FAULT = CommandCodes.COMMAND_CODE_5;
    public static final long OHQ_INTERNAL_ERROR_1 = CommandCodes.COMMAND_CODE_6;
    public static final long OHQ_INTERNAL_ERROR_2 = CommandCodes.COMMAND_CODE_7;
    public static final long OHQ_INTERNAL_ERROR_3 = CommandCodes.COMMAND_CODE_8;
    public static final long OHQ_INTERNAL_ERROR_4 = CommandCodes.COMMAND_CODE_9;

    /**
     * Must stay equal to BleResults.BLE_DOMAIN, because the constants below line up with
     * BleResults.create(n) only while the two bases agree; for example, ScanSession reports a scan
     * timeout with create(17), and 0x200000000 + 17 = 0x200000011 = BLE_SCAN_TIMEOUT.
     */
    private static final long BLE = 0x200000000L;
    public static final long BLE_NONE_BLUETOOTH = BLE + 1;
    public static final long BLE_BLUETOOTH_OFF = BLE + 2;
    public static final long BLE_ILLEGAL_CALL = BLE + 3;
    public static final long BLE_ILLEGAL_ARGUMENT = BLE + 4;
    /**
     * Offsets 5 and 6 both name a disconnect; BleResults lists 5 as the one made by the unit.
     */
    public static final long BLE_DISCONNECTED_1 = BLE + 5;
    public static final long BLE_DISCONNECTED_2 = BLE + 6;
    public static final long BLE_CONNECT_DUPLICATION = BLE + 7;
    public static final long BLE_WL_AUTHENTICATION_FAILED = BLE + 8;
    public static final long BLE_WL_AUTHENTICATION_REJECTED = BLE + 9;
    public static final long BLE_WL_AUTHENTICATION_HARD_ERROR = BLE + 10;
    public static final long BLE_WL_ENCRYPTION_USER_CANCELLED = BLE + 12;
    public static final long BLE_WL_PLAIN_DATA_COMMUNICATION = BLE + 13;
    /**
     * Offsets 14, 15, 17 and 18 are the scan stop, internal error, scan timeout and connect
     * timeout codes that BleResults names; offsets 11 and 16 have no constant here.
     */
    public static final long BLE_STOP_SCAN = BLE + 14;
    public static final long BLE_INTERNAL_ERROR_1 = BLE + 15;
    public static final long BLE_SCAN_TIMEOUT = BLE + 17;
    public static final long BLE_CONNECT_TIMEOUT = BLE + 18;
    /**
     * Offsets 19 to 24 lie past the codes that BleResults lists for the BLE layer.
     */
    public static final long BLE_PREPARE_COMMUNICATION_TIMEOUT = BLE + 19;
    public static final long BLE_SYSTEM_COMMUNICATION_TIMEOUT = BLE + 20;
    public static final long BLE_INTERNAL_ERROR_2 = BLE + 21;
    public static final long BLE_INTERNAL_ERROR_3 = BLE + 22;
    public static final long BLE_INTERNAL_ERROR_4 = BLE + 23;
    public static final long BLE_INTERNAL_ERROR_5 = BLE + 24;

    /**
     * Every Equipment value is taken from BitFlags rather than computed, so the range stated above
     * holds only as long as those constants keep it.
     */
    public static final long EQUIPMENT_BCC_ERROR = BitFlags.CODE_3000000A0;
    public static final long EQUIPMENT_PROTOCOL_ERROR = BitFlags.CODE_3000000A1;
    public static final long EQUIPMENT_COMMAND_CODE_ERROR = BitFlags.CODE_3000000A2;
    public static final long EQUIPMENT_COMMAND_FORMAT_ERROR = BitFlags.CODE_3000000A3;
    public static final long EQUIPMENT_MEMORY_ACCESS_ERROR = BitFlags.CODE_3000000A4;
    public static final long EQUIPMENT_DATA_MISMATCH_ERROR = BitFlags.CODE_3000000B0;
    public static final long EQUIPMENT_GET_PRODUCT_INDEX_NO_RECEIVED_ERROR = BitFlags.CODE_3000000B1;
    public static final long EQUIPMENT_FIRMWARE_ADDRESSING_ERROR = BitFlags.CODE_3000000B2;
    public static final long EQUIPMENT_BLOCK_SIZE_ERROR = BitFlags.CODE_3000000B3;
    public static final long EQUIPMENT_FIRMWARE_WRITE_ERROR = BitFlags.CODE_3000000B4;
    public static final long EQUIPMENT_FIRMWARE_WRITE_BLOCK_SIZE_ERROR = BitFlags.CODE_3000000B5;
    public static final long EQUIPMENT_FIRMWARE_WRITE_BLOCK_NO_ERROR = BitFlags.CODE_3000000B6;
    public static final long EQUIPMENT_TASK_RUNNING_ERROR = BitFlags.CODE_3000000E0;
    public static final long EQUIPMENT_TASK_NO_REQUEST_WAITING_WHEN_FINISHED_ERROR = BitFlags.CODE_3000000E1;
    public static final long EQUIPMENT_TASK_NO_REQUEST_WAITING_WHEN_CANCEL_ERROR = BitFlags.CODE_3000000E2;
    public static final long EQUIPMENT_TASK_CAN_NOT_RUN_WITH_DATA_TRANSFER_ERROR = BitFlags.CODE_3000000E3;
    public static final long EQUIPMENT_TASK_CANCEL_ERROR = BitFlags.CODE_3000000E4;
    public static final long EQUIPMENT_INVALID_TASK_CODE_ERROR = BitFlags.CODE_3000000E5;
    public static final long EQUIPMENT_TASK_IS_ALREADY_RUNNING_ERROR = BitFlags.CODE_3000000E7;

    /**
     * These nine share their BitFlags constants with BleDataIds, so each is a platform result that
     * BigQueryCommunicator uploads unchanged; BleDataIds.BIG_QUERY_DATA_ID_07 is the one ID there
     * with no name here.
     */
    public static final long PLATFORM_GATT_CONNECTION_CONGESTED = BitFlags.CODE_100000008F;
    public static final long PLATFORM_GATT_FAILURE = BitFlags.CODE_1000000101;
    public static final long PLATFORM_GATT_INSUFFICIENT_AUTHENTICATION = BitFlags.CODE_1000000005;
    public static final long PLATFORM_GATT_INSUFFICIENT_ENCRYPTION = BitFlags.CODE_100000000F;
    public static final long PLATFORM_GATT_INVALID_ATTRIBUTE_LENGTH = BitFlags.CODE_100000000D;
    public static final long PLATFORM_GATT_INVALID_OFFSET = BitFlags.CODE_1000000007;
    public static final long PLATFORM_GATT_READ_NOT_PERMITTED = BitFlags.CODE_1000000002;
    public static final long PLATFORM_GATT_REQUEST_NOT_SUPPORTED = BitFlags.CODE_1000000006;
    public static final long PLATFORM_GATT_WRITE_NOT_PERMITTED = BitFlags.CODE_1000000003;
}
