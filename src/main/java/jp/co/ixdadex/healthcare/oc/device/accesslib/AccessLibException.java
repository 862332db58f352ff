/*
 * Builds the library's one unchecked error type from two sources: operation errors of the WLAPI
 * layer, and numeric result codes carried by a FlagNode from the communication library.
 * fromOclError picks a domain string from high bits of the code. The private constructor then maps
 * the whole code to an enum through that domain's table, keeping GenericError.Unknown when the
 * table has no entry. createWlapi and createWlapiWithMessage attach text from a fixed table or a
 * default sentence. Five static tables are shared by all instances and filled once by initTables,
 * which each constructor and factory calls before reading them.
 */
package jp.co.ixdadex.healthcare.oc.device.accesslib;

import java.util.HashMap;

import jp.co.ixdadex.healthcare.communicationlibrary.util.FlagNode;
import jp.co.ixdadex.healthcare.oc.device.ocl.result.OclResultCodes;

/**
 * Carries a domain string, a code object and its own message text; the code's enum type depends on
 * the domain, so reading it needs a cast chosen by domain.
 */
public final class AccessLibException extends RuntimeException {
    /**
     * Returned by getMessage. No constructor passes text to RuntimeException, so the inherited
     * message stays null and this field holds the only text.
     */
    private String message;
    public final String domain;
    /**
     * The constructors set this to an OperationError, TransferError, ConnectionError,
     * ProtocolError or GattError value, or to GenericError.Unknown when an OCL value has no table
     * entry.
     */
    public Object code;

    /**
     * Default text per OperationError, used when the caller gives no message.
     */
    private static HashMap<ErrorCodes.OperationError, String> wlapiMessages;
    /**
     * The four tables below key on the full result value, domain bits included, and map it to the
     * enum of one domain; several values may share one enum, such as Internal.
     */
    private static HashMap<Long, ErrorCodes.TransferError> ohqCodes;
    private static HashMap<Long, ErrorCodes.ConnectionError> bleCodes;
    private static HashMap<Long, ErrorCodes.ProtocolError> equipmentCodes;
    private static HashMap<Long, ErrorCodes.GattError> platformCodes;

    /**
     * Looks up code in the table chosen by domain. A value missing from that table, or a domain
     * with no table, keeps GenericError.Unknown; for example, domain OHQ with a value absent from
     * ohqCodes gives an OHQ-domain exception whose code is Unknown.
     */
    private AccessLibException(final String domain, final long code, final String msg) {
        message = "";
        initTables();
        this.domain = domain;
        this.code = ErrorCodes.GenericError.Unknown;
        this.message = msg;

        if (0 == domain.length()) {
            throw new IllegalArgumentException("aDomain cannot be empty");
        }

        switch (domain) {
            case "jp.co.ixdadex.healthcare.OCL.OHQ":
                // containsKey guards get so that an unlisted value leaves Unknown in place instead
                // of storing null.
                if (ohqCodes.containsKey(code)) {
                    this.code = ohqCodes.get(code);
                }
                ConnectLog.debug("OCLOHQErrorDomain " + this.message);
                break;
            case"jp.co.ixdadex.healthcare.OCL.BLE":
                if (bleCodes.containsKey(code)) {
                    this.code = bleCodes.get(code);
                }
                ConnectLog.debug("OCLBLEErrorDomain " + this.message);
                break;
            case "jp.co.ixdadex.healthcare.OCL.Equipment":
                if (equipmentCodes.containsKey(code)) {
                    this.code = equipmentCodes.get(code);
                }
                ConnectLog.debug("OCLEquipmentErrorDomain " + this.message);
                break;
            case "jp.co.ixdadex.healthcare.OCL.Platform":
                if (platformCodes.containsKey(code)) {
                    this.code = platformCodes.get(code);
                }
                ConnectLog.debug("OCLPlatformErrorDomain " + this.message);
                break;
            // This branch also receives the plain "jp.co.ixdadex.healthcare.OCL" domain that
            // fromOclError uses when no bit test matches. Such errors are logged at error level
            // and keep the Unknown code.
            default:
                ConnectLog.error("Unknown domain " + domain);
                break;
        }
    }

    /**
     * The domain is fixed and code is stored as given. Text comes from a non-empty msg, then from
     * wlapiMessages, else stays empty; through createWlapiWithMessage, msg already arrives
     * resolved and non-empty.
     */
    private AccessLibException(final ErrorCodes.OperationError code, final String msg) {
        this.message = "";
        this.initTables();
        this.domain = "jp.co.ixdadex.healthcare.WLAPI";
        this.code = code;

        if ((null != msg) && (0 != msg.length())) {
            this.message = msg;
        }
        else if (this.wlapiMessages.containsKey(code)) {
            this.message = this.wlapiMessages.get(code);
        }
        else {
            this.message = "";
        }

        ConnectLog.debug("WLAPIErrorDomain " + this.message);

        return;
    }

    /**
     * synchronized so that two threads creating their first exceptions cannot both fill a table.
     * Each table is built only while still null and is never reset, so later calls only run the
     * null checks.
     */
    private static synchronized void initTables() {
        if (wlapiMessages == null) {
            wlapiMessages = new HashMap<>();
            wlapiMessages.put(ErrorCodes.OperationError.Timeout, "Timeout.");
            wlapiMessages.put(ErrorCodes.OperationError.Canceled, "Canceled.");
            wlapiMessages.put(ErrorCodes.OperationError.InvalidParameter, "Invalid parameter.");
            wlapiMessages.put(ErrorCodes.OperationError.InvalidOperation, "Operation already in progress.");
            wlapiMessages.put(ErrorCodes.OperationError.BluetoothNotWork, "Bluetooth is not available.");
            wlapiMessages.put(ErrorCodes.OperationError.PeripheralNotFound, "Peripheral not found.");
            wlapiMessages.put(ErrorCodes.OperationError.PeripheralDisconnected, "Peripheral is not connected.");
            wlapiMessages.put(ErrorCodes.OperationError.CommunicationBusy, "Communication is busy.");
        }

        // Four internal-error values share TransferError.Internal, so an enum value does not
        // identify one result code.
        if (ohqCodes == null) {
            ohqCodes = new HashMap<>();
            ohqCodes.put(OclResultCodes.OHQ_DATA_SIZE_TOO_LONG, ErrorCodes.TransferError.DataSizeTooLong);
            ohqCodes.put(OclResultCodes.OHQ_INVALID_BCC, ErrorCodes.TransferError.InvalidBcc);
            ohqCodes.put(OclResultCodes.OHQ_FRAME_LENGTH, ErrorCodes.TransferError.FrameLength);
            ohqCodes.put(OclResultCodes.OHQ_COMMUNICATION_BUSY, ErrorCodes.TransferError.CommunicationBusy);
            ohqCodes.put(OclResultCodes.OHQ_ILLEGAL_ARGUMENT, ErrorCodes.TransferError.IllegalArgument);
            ohqCodes.put(OclResultCodes.OHQ_EQUIPMENT_FAULT, ErrorCodes.TransferError.EquipmentFault);
            ohqCodes.put(OclResultCodes.OHQ_COMMUNICATION_FAULT, ErrorCodes.TransferError.CommunicationFault);
            ohqCodes.put(OclResultCodes.OHQ_INTERNAL_ERROR_1, ErrorCodes.TransferError.Internal);
            ohqCodes.put(OclResultCodes.OHQ_INTERNAL_ERROR_2, ErrorCodes.TransferError.Internal);
            ohqCodes.put(OclResultCodes.OHQ_INTERNAL_ERROR_3, ErrorCodes.TransferError.Internal);
            ohqCodes.put(OclResultCodes.OHQ_INTERNAL_ERROR_4, ErrorCodes.TransferError.Internal);
        }

        // As with OHQ, five internal-error values and both disconnect values collapse onto one
        // ConnectionError each.
        if (bleCodes == null) {
            bleCodes = new HashMap<>();
            bleCodes.put(OclResultCodes.BLE_NONE_BLUETOOTH, ErrorCodes.ConnectionError.NoneBluetooth);
            bleCodes.put(OclResultCodes.BLE_BLUETOOTH_OFF, ErrorCodes.ConnectionError.BluetoothOff);
            bleCodes.put(OclResultCodes.BLE_ILLEGAL_CALL, ErrorCodes.ConnectionError.IllegalCall);
            bleCodes.put(OclResultCodes.BLE_ILLEGAL_ARGUMENT, ErrorCodes.ConnectionError.IllegalArgument);
            bleCodes.put(OclResultCodes.BLE_DISCONNECTED_1, ErrorCodes.ConnectionError.Disconnected);
            bleCodes.put(OclResultCodes.BLE_DISCONNECTED_2, ErrorCodes.ConnectionError.Disconnected);
            bleCodes.put(OclResultCodes.BLE_CONNECT_DUPLICATION, ErrorCodes.ConnectionError.ConnectDuplication);
            bleCodes.put(OclResultCodes.BLE_WL_AUTHENTICATION_FAILED, ErrorCodes.ConnectionError.WLAuthenticationFailed);
            bleCodes.put(OclResultCodes.BLE_WL_AUTHENTICATION_REJECTED, ErrorCodes.ConnectionError.WLAuthenticationRejected);
            bleCodes.put(OclResultCodes.BLE_WL_AUTHENTICATION_HARD_ERROR, ErrorCodes.ConnectionError.WLAuthenticationHardError);
            bleCodes.put(OclResultCodes.BLE_WL_ENCRYPTION_USER_CANCELLED, ErrorCodes.ConnectionError.WLEncryptionUserCancelled);
            bleCodes.put(OclResultCodes.BLE_WL_PLAIN_DATA_COMMUNICATION, ErrorCodes.ConnectionError.WLPlainDataCommunication);
            bleCodes.put(OclResultCodes.BLE_STOP_SCAN, ErrorCodes.ConnectionError.StopScan);
            bleCodes.put(OclResultCodes.BLE_INTERNAL_ERROR_1, ErrorCodes.ConnectionError.Internal);
            bleCodes.put(OclResultCodes.BLE_SCAN_TIMEOUT, ErrorCodes.ConnectionError.ScanTimeout);
            bleCodes.put(OclResultCodes.BLE_CONNECT_TIMEOUT, ErrorCodes.ConnectionError.ConnectTimeout);
            bleCodes.put(OclResultCodes.BLE_PREPARE_COMMUNICATION_TIMEOUT, ErrorCodes.ConnectionError.PrepareCommunicationTimeout);
            bleCodes.put(OclResultCodes.BLE_SYSTEM_COMMUNICATION_TIMEOUT, ErrorCodes.ConnectionError.SystemCommunicationTimeout);
            bleCodes.put(OclResultCodes.BLE_INTERNAL_ERROR_2, ErrorCodes.ConnectionError.Internal);
            bleCodes.put(OclResultCodes.BLE_INTERNAL_ERROR_3, ErrorCodes.ConnectionError.Internal);
            bleCodes.put(OclResultCodes.BLE_INTERNAL_ERROR_4, ErrorCodes.ConnectionError.Internal);
            bleCodes.put(OclResultCodes.BLE_INTERNAL_ERROR_5, ErrorCodes.ConnectionError.Internal);
        }

        if (equipmentCodes == null) {
            equipmentCodes = new HashMap<>();
            equipmentCodes.put(OclResultCodes.EQUIPMENT_BCC_ERROR, ErrorCodes.ProtocolError.BccError);
            equipmentCodes.put(OclResultCodes.EQUIPMENT_PROTOCOL_ERROR, ErrorCodes.ProtocolError.ProtocolError);
            equipmentCodes.put(OclResultCodes.EQUIPMENT_COMMAND_CODE_ERROR, ErrorCodes.ProtocolError.CommandCodeError);
            equipmentCodes.put(OclResultCodes.EQUIPMENT_COMMAND_FORMAT_ERROR, ErrorCodes.ProtocolError.CommandFormatError);
            equipmentCodes.put(OclResultCodes.EQUIPMENT_MEMORY_ACCESS_ERROR, ErrorCodes.ProtocolError.MemoryAccessError);
            equipmentCodes.put(OclResultCodes.EQUIPMENT_DATA_MISMATCH_ERROR, ErrorCodes.ProtocolError.DataMismatchError);
            equipmentCodes.put(OclResultCodes.EQUIPMENT_GET_PRODUCT_INDEX_NO_RECEIVED_ERROR, ErrorCodes.ProtocolError.GetProductIndexNoReceivedError);
            equipmentCodes.put(OclResultCodes.EQUIPMENT_FIRMWARE_ADDRESSING_ERROR, ErrorCodes.ProtocolError.FirmWareAddressingError);
            equipmentCodes.put(OclResultCodes.EQUIPMENT_BLOCK_SIZE_ERROR, ErrorCodes.ProtocolError.BlockSizeError);
            equipmentCodes.put(OclResultCodes.EQUIPMENT_FIRMWARE_WRITE_ERROR, ErrorCodes.ProtocolError.FirmWareWriteError);
            equipmentCodes.put(OclResultCodes.EQUIPMENT_FIRMWARE_WRITE_BLOCK_SIZE_ERROR, ErrorCodes.ProtocolError.FirmWareWriteBlockSizeError);
            equipmentCodes.put(OclResultCodes.EQUIPMENT_FIRMWARE_WRITE_BLOCK_NO_ERROR, ErrorCodes.ProtocolError.FirmWareWriteBlockNoError);
            equipmentCodes.put(OclResultCodes.EQUIPMENT_TASK_RUNNING_ERROR, ErrorCodes.ProtocolError.TaskRunningError);
            equipmentCodes.put(OclResultCodes.EQUIPMENT_TASK_NO_REQUEST_WAITING_WHEN_FINISHED_ERROR, ErrorCodes.ProtocolError.TaskNoRequestWaitingWhenFinishedError);
            equipmentCodes.put(OclResultCodes.EQUIPMENT_TASK_NO_REQUEST_WAITING_WHEN_CANCEL_ERROR, ErrorCodes.ProtocolError.TaskNoRequestWaitingWhenCancelError);
            equipmentCodes.put(OclResultCodes.EQUIPMENT_TASK_CAN_NOT_RUN_WITH_DATA_TRANSFER_ERROR, ErrorCodes.ProtocolError.TaskCanNotRunWithDataTransferError);
            equipmentCodes.put(OclResultCodes.EQUIPMENT_TASK_CANCEL_ERROR, ErrorCodes.ProtocolError.TaskCancelError);
            equipmentCodes.put(OclResultCodes.EQUIPMENT_INVALID_TASK_CODE_ERROR, ErrorCodes.ProtocolError.InvalidTaskCodeError);
            equipmentCodes.put(OclResultCodes.EQUIPMENT_TASK_IS_ALREADY_RUNNING_ERROR, ErrorCodes.ProtocolError.TaskIsAlreadyRunningError);
        }

        // GATT-level results from the platform; the literal entry maps one more value to
        // GattUndefined.
        if (platformCodes == null) {
            platformCodes = new HashMap<>();
            platformCodes.put(OclResultCodes.PLATFORM_GATT_CONNECTION_CONGESTED, ErrorCodes.GattError.GattConnectionCongested);
            platformCodes.put(OclResultCodes.PLATFORM_GATT_FAILURE, ErrorCodes.GattError.GattFailure);
            platformCodes.put(OclResultCodes.PLATFORM_GATT_INSUFFICIENT_AUTHENTICATION, ErrorCodes.GattError.GattInsufficientAuthentication);
            platformCodes.put(OclResultCodes.PLATFORM_GATT_INSUFFICIENT_ENCRYPTION, ErrorCodes.GattError.GattInsufficientEncryption);
            platformCodes.put(OclResultCodes.PLATFORM_GATT_INVALID_ATTRIBUTE_LENGTH, ErrorCodes.GattError.GattInvalidAttributeLength);
            platformCodes.put(OclResultCodes.PLATFORM_GATT_INVALID_OFFSET, ErrorCodes.GattError.GattInvalidOffset);
            platformCodes.put(OclResultCodes.PLATFORM_GATT_READ_NOT_PERMITTED, ErrorCodes.GattError.GattReadNotPermitted);
            platformCodes.put(OclResultCodes.PLATFORM_GATT_REQUEST_NOT_SUPPORTED, ErrorCodes.GattError.GattRequestNotSupported);
            platformCodes.put(OclResultCodes.PLATFORM_GATT_WRITE_NOT_PERMITTED, ErrorCodes.GattError.GattWriteNotPermitted);
            platformCodes.put(73014444031L, ErrorCodes.GattError.GattUndefined);
        }
    }

    /**
     * Public entry point for WLAPI errors; passing a null message lets the table or the default
     * sentence supply the text.
     */
    public static AccessLibException createWlapi(final ErrorCodes.OperationError code) {
        return AccessLibException.createWlapiWithMessage(code, null);
    }

    /**
     * Picks text in order: non-empty msg, then the wlapiMessages entry, then a generic WLAPI-layer
     * sentence. Example: Timeout with a null msg gives message "Timeout."; an OperationError
     * missing from the table gets the generic sentence.
     */
    static AccessLibException createWlapiWithMessage(final ErrorCodes.OperationError code, final String msg) {
        AccessLibException result = null;

        // The tables must exist here because wlapiMessages is read before any constructor has run.
        initTables();
        if ((msg != null) && (msg.length() != 0)) {
            result = new AccessLibException(code, msg);
        } else if (wlapiMessages.containsKey(code)) {
            result = new AccessLibException(code, wlapiMessages.get(code));
        } else {
            result = new AccessLibException(code, "Error occurred at BLEAccessLib WLAPI layer.");
        }

        return result;
    }

    /**
     * Converts a communication-library result into an exception, or returns null when there is
     * nothing to convert, so callers need a null check before throwing.
     */
    static AccessLibException fromOclError(final FlagNode anError) {
        AccessLibException result = null;
        String domain = "";
        String enMessage = "";

        initTables();
        // A null FlagNode or one that reports isEmpty means no error, and domain selection is
        // skipped.
        if ((anError == null) || anError.isEmpty()) {
            return null;
        }

        // The upper bits of the result code select the error domain.
        do {
            // Each test masks the code and compares with the mask itself, so every bit of the mask
            // must be set. Tests run in order and the first hit wins. Equipment codes have both
            // bit 32 and bit 33 set (0x300000000 = 12884901888), so they are tested first.
            domain = "jp.co.ixdadex.healthcare.OCL.Equipment";
            enMessage = "Error occurred at remote device.";
            if (12884901888L == (anError.getValue() & 0x300000000L)) {
                break;
            }
            // Reached only when bits 32 and 33 are not both set, so bit 32 alone selects OHQ; a
            // value with bits 32 and 36 also ends here, since this test comes before Platform.
            domain = "jp.co.ixdadex.healthcare.OCL.OHQ";
            enMessage = "Error occurred at Ixdadex Communication Library OHQ layer.";
            if (4294967296L == (anError.getValue() & 0x100000000L)) {
                break;
            }
            // Bit 32 is clear here, so bit 33 alone selects BLE.
            domain = "jp.co.ixdadex.healthcare.OCL.BLE";
            enMessage = "Error occurred at Ixdadex Communication Library BLE layer.";
            if (8589934592L == (anError.getValue() & 0x200000000L)) {
                break;
            }
            // Bit 36 selects Platform only when bits 32 and 33 are both clear. Example:
            // 0x1000000002 fails the three earlier tests and matches here.
            domain = "jp.co.ixdadex.healthcare.OCL.Platform";
            enMessage = "Error occurred at Platform.";
            if (68719476736L == (anError.getValue() & 0x1000000000L)) {
                break;
            }
            // Reached when none of bits 32, 33 or 36 is set.
            domain = "jp.co.ixdadex.healthcare.OCL";
            enMessage = "Unknown error occurred.";
        } while (false);

        // The do-while(false) exit leaves domain and enMessage holding the pair set just before
        // the matching break.
        result = new AccessLibException(domain, anError.getValue(), enMessage);

        return result;
    }

    /**
     * Returns the resolved text. Through the shown factories it may be empty but is never null.
     */
    @Override
    public final String getMessage() {
        return this.message;
    }
}
