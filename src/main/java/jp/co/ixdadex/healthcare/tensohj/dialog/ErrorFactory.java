/*
 * Builds the ErrorInfo records that describe a failure for an error dialog, from four kinds of
 * input: Bluetooth scan and connect exceptions from the access library, result bytes returned by
 * the device, cloud backup and restore results, and fixed application cases. Scan and connect
 * failures are first reduced to an OperationType, and then resolveErrorCode turns the exception's
 * domain and code into a short code wrapped in parentheses, an ErrorKind and a message resource.
 * applyTimeoutState replaces the kind and message with timeout-specific ones that depend on the
 * operation. The ErrorInfo passed along these helpers is changed in place and starts with kind
 * None. resolveErrorCode fills in the generic library kind and message only while kind is still
 * None, so a more specific value set earlier is kept. Several factories return null when no code
 * is resolved, so callers must check for null.
 */
package jp.co.ixdadex.healthcare.tensohj.dialog;

import jp.co.ixdadex.healthcare.oc.device.accesslib.AccessLibException;
import jp.co.ixdadex.healthcare.oc.device.accesslib.ErrorCodes;
import jp.co.ixdadex.healthcare.tensohj.R;

public final class ErrorFactory {

    /**
     * Joins the phase (scan, connect or single device task) with its purpose, and selects the kind
     * and message in applyTimeoutState and toLibraryKind. createScanError produces the Scan values
     * from a ConnectionState, toOperationType produces the SingleTask values, and the Connect
     * values are recognised by those two helpers.
     */
    public enum OperationType{

        ScanRegistration,
        ScanAuthentication,
        ScanDeviceSearch,
        ScanAutoReconnect,

        ConnectRegistration,
        ConnectAuthentication,
        ConnectDeviceSearch,
        ConnectAutoReconnect,

        SingleTaskSetTensDeviceStart,
        SingleTaskSetTensDeviceStop,
        SingleTaskGetTensDeviceLogData,
        SingleTaskSetTensDeviceTreatmentStatus,
        SingleTaskGetTensDeviceStatus,
        SingleTaskSetTensDevicePause,
        SingleTaskSetTensDeviceRestart,
        SingleTaskSetTensDeviceLedFlash
    }


    /**
     * Fixed record with code -1 (no channel) and command Unknown. Its code string is already in
     * parentheses, matching the "(XXX)" form that the other factories build.
     */
    public static ErrorInfo createBluetoothOffError() {
        return new ErrorInfo(-1,
                ErrorInfo.ErrorKind.BluetoothOff,
                R.string.error_dialog_switch_on_bluetooth,
                "(EWL06)",
                AppUtils.DeviceCommand.Unknown);
                }

    /**
     * The code argument is stored as the message resource ID, not as ErrorInfo.code, which is set
     * to -1. errCode is stored exactly as given, so the caller supplies any parentheses.
     */
    public static ErrorInfo createApplicationError(int code, String errCode) {
        return new ErrorInfo(-1,
                ErrorInfo.ErrorKind.Application,
                code,
                errCode,
                AppUtils.DeviceCommand.Unknown);
    }

    /**
     * code is stored in ErrorInfo.code, and resolveErrorCode compares it with -1 to pick the
     * no-channel message. Only WLAPI Timeout or Canceled and BLE Internal errors are resolved from
     * the exception itself. Every other failure falls through to the generic "(EWL02)" timeout
     * result at the end.
     */
    public static ErrorInfo createScanError(final AppUtils.ConnectionState state, int code, AccessLibException errorParam) {

        // Every handled case below overwrites this value, and unhandled states return before it is
        // read.
        OperationType scanoperation = OperationType.ScanRegistration;
        switch (state) {
            case DeviceSearch:
                scanoperation = OperationType.ScanDeviceSearch;
                break;
            case Registration:
                scanoperation = OperationType.ScanRegistration;
                break;
            case Authentication:
            case AuthenticationAdd:
                scanoperation = OperationType.ScanAuthentication;
                break;
            case AutoReConnecting:
                scanoperation = OperationType.ScanAutoReconnect;
                break;
            // Any other ConnectionState gives null, so callers must check for null.
            default:
                Logger.logError("Invalid status");
                return null;
        }
        // kind starts as None so that resolveErrorCode's "still None" checks can fill in the
        // generic kind and message.
        ErrorInfo error = new ErrorInfo();
        error.kind = ErrorInfo.ErrorKind.None;
        error.code = code;

        // WLAPIかBLEのエラー
        if ("jp.co.ixdadex.healthcare.WLAPI".equals(errorParam.domain)) {
            // タイムアウトかキャンセルの場合はエラーコードを解決して返す
            if ((ErrorCodes.OperationError) errorParam.code == ErrorCodes.OperationError.Timeout
                    || (ErrorCodes.OperationError) errorParam.code == ErrorCodes.OperationError.Canceled) {

                // lib error
                String errCode = resolveErrorCode(scanoperation, errorParam, error);
                // Both cases always resolve a code. Timeout gives "(EWL02)" and runs
                // applyTimeoutState, and Canceled gives "(EWL03)" with kind ScanTimeOut. Example:
                // state Registration with Timeout maps to ScanRegistration, which gives kind
                // ScanTimeOut and the device_not_found message.
                if (errCode != null) {
                    Logger.logError("errCode=" + errCode);
                    return error;
                }
            }
        } else if ("jp.co.ixdadex.healthcare.OCL.BLE".equals(errorParam.domain)) {
            // BLE内部エラー(EBL18)
            if ((ErrorCodes.ConnectionError.Internal).equals(errorParam.code)) {
                // lib error
                String errCode = resolveErrorCode(scanoperation, errorParam, error);
                // resolveErrorCode has already set "(EBL18)", the generic Library kind and the
                // registration or communication message. Only the kind is replaced next, so that
                // message is kept.
                if (errCode != null) {
                    Logger.logError("errCode=" + errCode);
                    error.kind = ErrorInfo.ErrorKind.ScanErrorEBL18;
                    return error;
                }
            }
        }

        // タイムアウト利用
        error.errCode = "(EWL02)";
        // Any other scan failure is reported as "(EWL02)" whatever its real domain code, with kind
        // and message taken from the scan operation. Example: DeviceSearch with a BLE Disconnected
        // error gives kind ScanTimeOut. Its messageResId stays 0, because the device search branch
        // sets only the kind.
        applyTimeoutState(scanoperation, error);
        return error;
    }

    /**
     * Maps a device result byte to a code string. step is checked first, so at STEP_3 the result
     * byte is ignored. The method returns null only for DeviceLedFlash with B0 or B7. All other
     * inputs return a record whose code field holds the channel.
     */
    public static ErrorInfo createLibraryError(AppUtils.DeviceCommand command, int channel, byte resultCode, int step) {

        ErrorInfo.ErrorKind kind = ErrorInfo.ErrorKind.Library;
        String errCode = "";

        // ステップ3ではB0等のエラーチェックは行わない
        if (step == AppUtils.Step.STEP_3) {
            // Step 3 always gives ESR11 with kind Library, whatever resultCode holds.
            errCode = "ESR11";
        } else if (resultCode == (byte) 0xB0 || resultCode == (byte) 0xB7) { // B0,B7はエラーにする
            // LEDリクエストの場合はB0,B7を許容する
            if (command == AppUtils.DeviceCommand.DeviceLedFlash) {
                // A null errCode skips the block below, so B0 or B7 from an LED request produces
                // no error at all.
                errCode = null;
            } else {
                // For other commands, B0 and B7 only change the kind. errCode stays the empty
                // string, so the returned errCode is just "()".
                if (resultCode == (byte) 0xB0) {
                    kind = ErrorInfo.ErrorKind.DeviceB0;
                } else {
                    kind = ErrorInfo.ErrorKind.DeviceB7;
                }
            }
        } else if (resultCode == (byte) 0xB5) {
            errCode = "ESR06";
        } else if (resultCode == (byte) 0xB3) {
            errCode = "ESR04";
        } else if (resultCode == -72) {
            errCode = "ESR09";
        } else if (resultCode == -71) {
            errCode = "ESR10";
        } else {
            // An unlisted result byte still returns a Library error, with errCode "()", because
            // errCode stays empty rather than null.
            Logger.logError("Invalid resultCode!");
        }

        if (errCode != null) {
            int code = R.string.error_dialog_library_communication;
            // 接続先チャンネル無し
            if (channel == -1) {
                code = R.string.error_dialog_library_communication_no_channel;
            } else {
                code = R.string.error_dialog_library_communication;
            }
            ErrorInfo error = new ErrorInfo(channel, kind, code, errCode, command);

            Logger.logError("errCode" + errCode);
            // Wraps the code for display, for example "ESR06" becomes "(ESR06)".
            error.errCode = "(" + errCode + ")";
            return error;
        }
        return null;
    }


    /**
     * The command is turned into a SingleTask operation and stored as the record's operation, and
     * code is kept for the -1 no-channel check. Returns null when resolveErrorCode finds no code.
     * This happens for WLAPI BluetoothNotWork or BLE BluetoothOff, which set kind NotNotified, and
     * for unlisted codes or unknown domains.
     */
    public static ErrorInfo createConnectError(AppUtils.DeviceCommand command,
                                               int code,
                                               AccessLibException errorParam) {
        // create error info
        final ErrorFactory.OperationType operation = toOperationType(command);
        ErrorInfo error = new ErrorInfo();
        error.kind = ErrorInfo.ErrorKind.None;
        error.operation = command;
        error.code = code;

        // lib error
        String errCode = resolveErrorCode(operation, errorParam, error);
        // Only a resolved code makes the record worth returning. Kind and message have been filled
        // in by then.
        if (errCode != null) {
            Logger.logError("errCode = " + errCode);
            return error;
        }
        return null;
    }

    /**
     * Same lookup as createRestoreError, with only the kind differing. The returned errCode is not
     * wrapped in parentheses and may be null when the result or status code is not in the table.
     */
    public static ErrorInfo createBackupError(AppUtils.CloudResult result, int code) {

        final ErrorInfo error = new ErrorInfo();
        error.kind = ErrorInfo.ErrorKind.Backup;
        error.errCode = resolveBackupCode(result, code, error);
        return error;
    }


    /**
     * Restore failures share the backup code table, so the same result gives the same BAK code
     * under kind Restore.
     */
    public static ErrorInfo createRestoreError(AppUtils.CloudResult result, int code) {

        final ErrorInfo error = new ErrorInfo();
        error.kind = ErrorInfo.ErrorKind.Restore;
        error.errCode = resolveBackupCode(result, code, error);
        return error;
    }

    /**
     * Sets error.messageResId as a side effect and returns the code string. It starts from the m16
     * message, which is kept where a case below sets no message. result must be non-null because
     * of the equals call.
     */
    private static String resolveBackupCode(AppUtils.CloudResult result,
                                            int code,
                                            ErrorInfo error) {

        int messageResId = R.string.backup_error_m16;
        String errorCodeStr = null;

        // サインイン失敗時はステータスコードからエラーコードを決める
        if (result.equals(AppUtils.CloudResult.SignInFailed)) {
            switch (code) {
                case 10:
                    errorCodeStr = "BAK05";
                    break;
                case 12500:
                    errorCodeStr = "BAK01";
                    break;
                case 12502:
                    errorCodeStr = "BAK02";
                    break;
                case -1:
                    errorCodeStr = "BAK14";
                    break;
                case 0:
                    errorCodeStr = "BAK13";
                    break;
                case 4:
                    errorCodeStr = "BAK12";
                    break;
                case 5:
                    errorCodeStr = "BAK09";
                    break;
                case 6:
                    errorCodeStr = "BAK11";
                    break;
                case 7:
                    errorCodeStr = "BAK10";
                    break;
                case 8:
                    errorCodeStr = "BAK07";
                    break;
                case 13:
                    errorCodeStr = "BAK06";
                    break;
                case 14:
                    errorCodeStr = "BAK08";
                    break;
                case 15:
                    errorCodeStr = "BAK15";
                    break;
                case 16:
                    errorCodeStr = "BAK04";
                    break;
                case 17:
                    errorCodeStr = "BAK03";
                    break;
                default:
                    Logger.logError("unknown error signInError:" + code);
                    break;
            }
            messageResId = R.string.backup_error_m13;
        } else {
            // Each Drive-side result has its own BAK code. Media I/O failures share one message,
            // and some results keep the default m16.
            switch (result) {
                case CreateFolderFailed:
                    errorCodeStr = "BAK22";
                    messageResId = R.string.error_dialog_media_io_error;
                    break;
                case newContentsFailed:
                    errorCodeStr = "BAK23";
                    messageResId = R.string.error_dialog_media_io_error;
                    break;
                case CreateFileFailed:
                    errorCodeStr = "BAK24";
                    messageResId = R.string.error_dialog_media_io_error;
                    break;
                // SearchFileFailed, and DownloadFailed below, set no message, so they keep m16.
                case SearchFileFailed:
                    errorCodeStr = "BAK25";
                    break;
                case FileNotFound:
                    errorCodeStr = "BAK26";
                    messageResId = R.string.backup_error_m14;
                    break;
                case InvalidRetrieveFile:
                    errorCodeStr = "BAK27";
                    messageResId = R.string.backup_error_m15;
                    break;
                case InternalFileError:
                    errorCodeStr = "BAK28";
                    messageResId = R.string.error_dialog_media_io_error;
                    break;
                case DownloadFailed:
                    errorCodeStr = "BAK29";
                    break;
                case UnknownError:
                    errorCodeStr = "BAK30";
                    messageResId = R.string.backup_error_m1;
                    break;
                case FileIllegalArea:
                    errorCodeStr = "BAK31";
                    messageResId = R.string.backup_error_m17;
                    break;
                // Includes SignInFailed never reaching here and any unlisted result. The code
                // stays null and the message becomes m1.
                default:
                    Logger.logError("unknown error driveApiResult:" + result);
                    messageResId = R.string.backup_error_m1;
                    break;
            }
        }
        error.messageResId = messageResId;
        return errorCodeStr;
    }

    // ライブラリのコマンドから操作種別へ変換
    private static OperationType toOperationType(AppUtils.DeviceCommand device) {
        OperationType operation = OperationType.SingleTaskGetTensDeviceStatus;
        switch (device) {
            case StartTreatment:
                operation = OperationType.SingleTaskSetTensDeviceStart;
                break;
            case StopTreatment:
                operation = OperationType.SingleTaskSetTensDeviceStop;
                break;
            case PauseTreatment:
                operation = OperationType.SingleTaskSetTensDevicePause;
                break;
            case ChangeTensTreatment:
                operation = OperationType.SingleTaskSetTensDeviceTreatmentStatus;
                break;
            case GetDeviceStatus:
                operation = OperationType.SingleTaskGetTensDeviceStatus;
                break;
            case GetLogData:
                operation = OperationType.SingleTaskGetTensDeviceLogData;
                break;
            case RestartTreatment:
                operation = OperationType.SingleTaskSetTensDeviceRestart;
                break;
            case DeviceLedFlash:
                operation = OperationType.SingleTaskSetTensDeviceLedFlash;
                break;
            default:
                Logger.logError("Invalid status");
                break;
        }
        return operation;
    }

    // コードからエラーコードと表示文字列へ変換
    public static String resolveErrorCode(OperationType operation,
                                           AccessLibException errorParam, ErrorInfo error) {
        String errCode = null;

        // WLAPI error
        if ("jp.co.ixdadex.healthcare.WLAPI".equals(errorParam.domain)) {
            // In this domain, code is assumed to be an OperationError, and each domain below casts
            // to its own enum in the same way.
            switch ((ErrorCodes.OperationError) errorParam.code) {
                case Unknown:
                    errCode = "EWL01";
                    break;
                case Timeout:
                    errCode = "EWL02";
                    // applyTimeoutState matches every OperationType and so always sets a kind,
                    // which makes the generic block below skip timeouts.
                    applyTimeoutState(operation, error);
                    break;
                case Canceled:
                    errCode = "EWL03";
                    // Canceled is treated as a scan timeout for any operation, and no message is
                    // set here.
                    error.kind = ErrorInfo.ErrorKind.ScanTimeOut;
                    break;
                case InvalidParameter:
                    errCode = "EWL04";
                    break;
                case InvalidOperation:
                    errCode = "EWL05";
                    break;
                // No code is set, so the method returns null. Kind NotNotified also keeps the
                // generic block from running.
                case BluetoothNotWork:
                    error.kind = ErrorInfo.ErrorKind.NotNotified;
                    break;
                case PeripheralNotFound:
                    errCode = "EWL07";
                    break;
                case PeripheralDisconnected:
                    errCode = "EWL08";
                    break;
                case InvalidPeripheral:
                    errCode = "EWL09";
                    break;
                case CommunicationBusy:
                    errCode = "EWL10";
                    break;
                case InvalidDataReceived:
                    errCode = "EWL11";
                    break;
                default:
                    Logger.logError("unknown error type:"+(ErrorCodes.OperationError) errorParam.code);
                    break;
            }
            // Same fill-in rule as in every domain: only errors whose kind no case has set get the
            // generic library kind and message.
            if (error.kind == ErrorInfo.ErrorKind.None) {
                error.kind = toLibraryKind(operation);
                switch (operation) {
                    case ScanRegistration:
                    case ConnectRegistration:
                        error.messageResId = R.string.error_dialog_registration;
                        break;
                    default:
                        // -1 in ErrorInfo.code means no channel. The scan and connect factories
                        // store their code argument here.
                        if (error.code == -1) {
                            error.messageResId = R.string.error_dialog_library_communication_no_channel;
                        } else {
                            error.messageResId = R.string.error_dialog_library_communication;
                        }
                }
            }
        }
        // OHQ error
        else if ("jp.co.ixdadex.healthcare.OCL.OHQ".equals(errorParam.domain)) {
            // Transfer errors only set a code and always go through the generic fill-in below.
            switch ((ErrorCodes.TransferError) errorParam.code) {
                case Unknown:
                    errCode = "EOH01";
                    break;
                case DataSizeTooLong:
                    errCode = "EOH02";
                    break;
                case InvalidBcc:
                    errCode = "EOH03";
                    break;
                case FrameLength:
                    errCode = "EOH04";
                    break;
                case CommunicationBusy:
                    errCode = "EOH05";
                    break;
                case IllegalArgument:
                    errCode = "EOH06";
                    break;
                case EquipmentFault:
                    errCode = "EOH07";
                    break;
                case CommunicationFault:
                    errCode = "EOH08";
                    break;
                case Internal:
                    errCode = "EOH09";
                    break;
                default:
                    Logger.logError("unknown error type:"+(ErrorCodes.TransferError) errorParam.code);
                    break;
            }
            if (error.kind == ErrorInfo.ErrorKind.None) {
                error.kind = toLibraryKind(operation);
                switch (operation) {
                    case ScanRegistration:
                    case ConnectRegistration:
                        error.messageResId = R.string.error_dialog_registration;
                        break;
                    default:
                        if (error.code == -1) {
                            error.messageResId = R.string.error_dialog_library_communication_no_channel;
                        } else {
                            error.messageResId = R.string.error_dialog_library_communication;
                        }
                }
            }
        }
        // BLE error
        else if ("jp.co.ixdadex.healthcare.OCL.BLE".equals(errorParam.domain)) {

            // Some connection errors set their own kind first, and that kind survives the fill-in
            // check.
            switch ((ErrorCodes.ConnectionError) errorParam.code) {
                case Unknown:
                    errCode = "EBL01";
                    break;
                case NoneBluetooth:
                    errCode = "EBL02";
                    break;
                case BluetoothOff:
                    error.kind = ErrorInfo.ErrorKind.NotNotified;
                    break;
                case IllegalCall:
                    errCode = "EBL04";
                    break;
                case IllegalArgument:
                    errCode = "EBL05";
                    break;
                case Disconnected:
                    errCode = "EBL06";
                    break;
                case ConnectDuplication:
                    errCode = "EBL07";
                    break;
                case WLAuthenticationFailed:
                    errCode = "EBL08";
                    // An authentication failure asks the user to register again. Because kind is
                    // no longer None, this message is not replaced.
                    error.kind = ErrorInfo.ErrorKind.ConnectPlainData;
                    error.messageResId = R.string.error_dialog_regist_again;
                    break;
                case WLAuthenticationRejected:
                    errCode = "EBL09";
                    break;
                case WLAuthenticationHardError:
                    errCode = "EBL10";
                    break;
                case WLEncryptionUserCancelled:
                    errCode = "EBL11";
                    break;
                case WLPlainDataCommunication:
                    errCode = "EBL12";
                    error.kind = ErrorInfo.ErrorKind.ConnectPlainData;
                    error.messageResId = R.string.error_dialog_regist_again;
                    break;
                case StopScan:
                    errCode = "EBL13";
                    break;
                // All four BLE timeouts take their kind and message from the operation, as WLAPI
                // Timeout does.
                case ScanTimeout:
                    errCode = "EBL14";
                    applyTimeoutState(operation, error);
                    break;
                case ConnectTimeout:
                    errCode = "EBL15";
                    applyTimeoutState(operation, error);
                    break;
                case PrepareCommunicationTimeout:
                    errCode = "EBL16";
                    applyTimeoutState(operation, error);
                    break;
                case SystemCommunicationTimeout:
                    errCode = "EBL17";
                    applyTimeoutState(operation, error);
                    break;
                case Internal:
                    // Gets the generic kind here. createScanError later replaces it with
                    // ScanErrorEBL18 for scans.
                    errCode = "EBL18";
                    break;
                default:
                    Logger.logError("unknown error type:"+(ErrorCodes.ConnectionError) errorParam.code);
                    break;

            }
            if (error.kind == ErrorInfo.ErrorKind.None) {
                error.kind = toLibraryKind(operation);
                switch (operation) {
                    case ScanRegistration:
                    case ConnectRegistration:
                        error.messageResId = R.string.error_dialog_registration;
                        break;
                    default:
                        if (error.code == -1) {
                            error.messageResId = R.string.error_dialog_library_communication_no_channel;
                        } else {
                            error.messageResId = R.string.error_dialog_library_communication;
                        }
                }
            }
        } else if ("jp.co.ixdadex.healthcare.OCL.Equipment".equals(errorParam.domain)) {
            // Protocol errors from the device only set a code and then get the generic kind and
            // message.
            switch ((ErrorCodes.ProtocolError) errorParam.code) {
                case Unknown:
                    errCode = "EEQ01";
                    break;
                case BccError:
                    errCode = "EEQ02";
                    break;
                case ProtocolError:
                    errCode = "EEQ03";
                    break;
                case CommandCodeError:
                    errCode = "EEQ04";
                    break;
                case CommandFormatError:
                    errCode = "EEQ05";
                    break;
                case MemoryAccessError:
                    errCode = "EEQ06";
                    break;
                case DataMismatchError:
                    errCode = "EEQ07";
                    break;
                case GetProductIndexNoReceivedError:
                    errCode = "EEQ08";
                    break;
                case FirmWareAddressingError:
                    errCode = "EEQ09";
                    break;
                case BlockSizeError:
                    errCode = "EEQ10";
                    break;
                case FirmWareWriteError:
                    errCode = "EEQ11";
                    break;
                case FirmWareWriteBlockSizeError:
                    errCode = "EEQ12";
                    break;
                case FirmWareWriteBlockNoError:
                    errCode = "EEQ13";
                    break;
                case TaskRunningError:
                    errCode = "EEQ14";
                    break;
                case TaskNoRequestWaitingWhenFinishedError:
                    errCode = "EEQ15";
                    break;
                case TaskNoRequestWaitingWhenCancelError:
                    errCode = "EEQ16";
                    break;
                case TaskCanNotRunWithDataTransferError:
                    errCode = "EEQ17";
                    break;
                case TaskCancelError:
                    errCode = "EEQ18";
                    break;
                case InvalidTaskCodeError:
                    errCode = "EEQ19";
                    break;
                case TaskIsAlreadyRunningError:
                    errCode = "EEQ20";
                    break;
                default:
                    Logger.logError("unknown error type:"+(ErrorCodes.ProtocolError) errorParam.code);
                    break;
            }
            if (error.kind == ErrorInfo.ErrorKind.None) {
                error.kind = toLibraryKind(operation);
                switch (operation) {
                    case ScanRegistration:
                    case ConnectRegistration:
                        error.messageResId = R.string.error_dialog_registration;
                        break;
                    default:
                        if (error.code == -1) {
                            error.messageResId = R.string.error_dialog_library_communication_no_channel;
                        } else {
                            error.messageResId = R.string.error_dialog_library_communication;
                        }
                }
            }
        } else if ("jp.co.ixdadex.healthcare.OCL.Platform".equals(errorParam.domain)) {

            // A GattError outside this list gets no code, so the method returns null for it even
            // though kind and message are still filled in below.
            switch ((ErrorCodes.GattError) errorParam.code) {
                case GattConnectionCongested:
                    errCode = "EPL01";
                    break;
                case GattFailure:
                    errCode = "EPL02";
                    break;
                case GattInsufficientAuthentication:
                    errCode = "EPL03";
                    break;
                case GattInsufficientEncryption:
                    errCode = "EPL04";
                    break;
                case GattInvalidAttributeLength:
                    errCode = "EPL05";
                    break;
                case GattInvalidOffset:
                    errCode = "EPL06";
                    break;
                case GattReadNotPermitted:
                    errCode = "EPL07";
                    break;
                case GattRequestNotSupported:
                    errCode = "EPL08";
                    break;
                case GattWriteNotPermitted:
                    errCode = "EPL09";
                    break;
                case GattUndefined:
                    errCode = "EPL10";
                    break;
                default:
                    if (error.code == -1) {
                        error.messageResId = R.string.error_dialog_library_communication_no_channel;
                    } else {
                        error.messageResId = R.string.error_dialog_library_communication;
                    }
                    break;
            }
            if (error.kind == ErrorInfo.ErrorKind.None) {
                error.kind = toLibraryKind(operation);
                switch (operation) {
                    case ScanRegistration:
                    case ConnectRegistration:
                        error.messageResId = R.string.error_dialog_registration;
                        break;
                    default:
                        if (error.code == -1) {
                            error.messageResId = R.string.error_dialog_library_communication_no_channel;
                        } else {
                            error.messageResId = R.string.error_dialog_library_communication;
                        }
                }
            }
        } else if ("jp.co.ixdadex.healthcare.OCL".equals(errorParam.domain)) {
            switch ((ErrorCodes.GenericError) errorParam.code) {
                case Unknown:
                    errCode = "EOC01";
                    break;
                default:
                    Logger.logError("unknown error type:"+(ErrorCodes.GenericError)errorParam.code);
                    break;
            }
            // Unlike the other domains, kind and message are set without checking for None, so
            // they replace whatever the caller's ErrorInfo held.
            error.kind = toLibraryKind(operation);
            switch (operation) {
                case ScanRegistration:
                case ConnectRegistration:
                    error.messageResId = R.string.error_dialog_registration;
                    break;
                default:
                    if (error.code == -1) {
                        error.messageResId = R.string.error_dialog_library_communication_no_channel;
                    } else {
                        error.messageResId = R.string.error_dialog_library_communication;
                    }
            }
        }
        // Example: "EBL15" is stored and returned as "(EBL15)". A null code leaves error.errCode
        // as it was.
        if (errCode != null) {
            errCode = "(" + errCode + ")";
            error.errCode = errCode;
        }
        return errCode;
    }

    /**
     * The checks run in order and each one returns, and together they cover every OperationType
     * value, so kind is always set. Device search sets only the kind and leaves messageResId
     * unchanged. Example: ScanAutoReconnect gives ScanTimeOutAutoConnect with the disconnected
     * message.
     */
    private static void applyTimeoutState(OperationType operation, ErrorInfo error) {
        if (operation == OperationType.ScanDeviceSearch
                || operation == OperationType.ConnectDeviceSearch) {
            // 機器検索はタイムアウトにする
            error.kind = ErrorInfo.ErrorKind.ScanTimeOut;
            return;
        }
        if (operation == OperationType.ScanRegistration
                || operation == OperationType.ScanAuthentication) {
            error.kind = ErrorInfo.ErrorKind.ScanTimeOut;
            error.messageResId = R.string.error_dialog_device_not_found;
            return;
        }
        if (operation == OperationType.ScanAutoReconnect) {
            error.kind = ErrorInfo.ErrorKind.ScanTimeOutAutoConnect;
            error.messageResId = R.string.error_dialog_disconnected;
            return;
        }
        if (operation == OperationType.ConnectRegistration) {
            error.kind = ErrorInfo.ErrorKind.ConnectTimeOutRegistration;
            error.messageResId = R.string.error_dialog_reoot_device;
            return;
        }
        if (operation == OperationType.ConnectAuthentication) {
            error.kind = ErrorInfo.ErrorKind.ConnectTimeOutAuthentication;
            error.messageResId = R.string.error_dialog_reoot_device;
            return;
        }
        if (operation == OperationType.ConnectAutoReconnect) {
            error.kind = ErrorInfo.ErrorKind.ConnectTimeOutAutoConnect;
            error.messageResId = R.string.error_dialog_cannot_connect_device;
            return;
        }
        // Timeouts of any device command share one kind and the cannot-connect message.
        if (isSingleTaskOperation(operation)) {
            error.kind = ErrorInfo.ErrorKind.RunSingleTaskTimeOut;
            error.messageResId = R.string.error_dialog_cannot_connect_device;
            return;
        }
    }

    /**
     * True for exactly the eight SingleTask values. Any other value is logged and gives false.
     */
    private static boolean isSingleTaskOperation(OperationType status) {

        boolean ret = false;
        switch (status) {
            case SingleTaskSetTensDeviceStart:
            case SingleTaskSetTensDeviceStop:
            case SingleTaskGetTensDeviceLogData:
            case SingleTaskSetTensDeviceTreatmentStatus:
            case SingleTaskGetTensDeviceStatus:
            case SingleTaskSetTensDevicePause:
            case SingleTaskSetTensDeviceRestart:
            case SingleTaskSetTensDeviceLedFlash:
                ret = true;
                break;
            default:
                ret = false;
                Logger.logError("Invalid status status=" + status);
                break;
        }
        return ret;
    }

    /**
     * Connect operations map to ConnectLibrary. Every other value, including ScanDeviceSearch and
     * all SingleTask values, maps to Library.
     */
    private static ErrorInfo.ErrorKind toLibraryKind(OperationType operation) {
        ErrorInfo.ErrorKind kind = ErrorInfo.ErrorKind.Library;
        switch (operation) {
            case ScanRegistration:
            case ScanAuthentication:
            case ScanAutoReconnect:
                kind = ErrorInfo.ErrorKind.Library;
                break;
            case ConnectRegistration:
            case ConnectAuthentication:
            case ConnectDeviceSearch:
            case ConnectAutoReconnect:
                kind = ErrorInfo.ErrorKind.ConnectLibrary;
                break;
            default:
                break;
        }
        return kind;
    }
}
