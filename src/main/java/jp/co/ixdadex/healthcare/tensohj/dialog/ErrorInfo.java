/*
 * Holds one error for a dialog: the kind selects the handling, messageResId the text, and errCode
 * the short code shown in parentheses. ErrorFactory fills it in.
 */
package jp.co.ixdadex.healthcare.tensohj.dialog;

public final class ErrorInfo {

    public enum ErrorKind {
        None,
        ScanTimeOut,
        ScanTimeOutAutoConnect,
        ScanFoundPairingMode,
        ConnectTimeOutRegistration,
        ConnectTimeOutAuthentication,
        ConnectTimeOutAutoConnect,
        RunSingleTaskTimeOut,
        BluetoothOff,
        ConnectPlainData,
        ConnectLibrary,
        Library,
        DeviceB0,
        DeviceB7,
        ScanErrorEBL18,
        Backup,
        Restore,
        Application,
        NotNotified,
    }

    /**
     * The channel, or the caller's code, where -1 means no channel. The no-argument constructor
     * leaves kind null until a factory sets it.
     */
    public int code;
    public ErrorKind kind;
    public int messageResId;
    public String errCode;
    public AppUtils.DeviceCommand operation;

    public ErrorInfo(int code, ErrorKind kind, int messageResId, String errCode,
                     AppUtils.DeviceCommand operation) {
        this.code = code;
        this.kind = kind;
        this.messageResId = messageResId;
        this.errCode = errCode;
        this.operation = operation;
    }

    public ErrorInfo() {
    }
}
