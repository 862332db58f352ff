/*
 * Holds three string keys for device information entries, each equal to its own field name.
 */
package jp.co.ixdadex.healthcare.communicationlibrary.ohq.common;

public final class DeviceInfoKeys {
    /* Device information keys */
    public static String SYSTEM_ID = "SYSTEM_ID";
    public static String FIRMWARE_REVISION = "FIRMWARE_REVISION";
    public static String SOFTWARE_REVISION = "SOFTWARE_REVISION";
}
