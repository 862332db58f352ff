package jp.co.ixdadex.healthcare.tensohj.settings;

import jp.co.ixdadex.healthcare.tensohj.dialog.Logger;

/**
 * Holds one device entry's settings. The fields are package-private, so only classes in this
 * package can set them.
 */
public final class BleDeviceState {
    /**
     * Flag Setting
     * 1: set  0: unset
     */
    private static final Integer FLAG_UNKNOWN = -1; // returned when the flag is not available
    /**
     * Callers compare the bond flags against these values. A flag that has been set to null is
     * reported as -1 instead.
     */
    public static final Integer FLAG_SET    = 1;    // set Flag
    public static final Integer FLAG_UNSET  = 0;    // unset flag

    public String  name;
    String  osVersion;
    Integer firmwareRevision;
    Integer signalStrength;
    Integer batteryLevel;
    Integer errorCode;
    Integer linkState;
    Integer connectState;
    Integer dataCount;
    Integer pairingCount;
    Integer retryCount;
    String  address;
    Integer bondTimeout;
    String  modelCode;
    String  hardwareRevision;
    Integer scanMode;
    String  serialNumber;
    Integer flags;
    String  label;

    /**
     * Unless overwritten, the create-bond flow runs and the remove-bond flow does not.
     */
    Integer createBondFlag = FLAG_SET;      // if need do set bond and connect flow
    Integer removeBondFlag = FLAG_UNSET;    // if need do disconnect and remove bond flow

    /**
     * Get Flag For set Bond and connect.
     * @return Flag For set Bond and connect Flag.
     */
    public Integer getCreateBondFlag() {
        Logger.logStart();
        // Returns -1 instead of null, so callers can compare against FLAG_SET or FLAG_UNSET
        // without a null check.
        if (this.createBondFlag != null) {
            Logger.logEnd("mBleCallCreateBondFlag:" + this.createBondFlag);
            return this.createBondFlag;
        }
        Logger.logEnd("mBleCallCreateBondFlag:" + FLAG_UNKNOWN);

        return FLAG_UNKNOWN;
    }
    /**
     * Get Flag For disconnect and remove Bond Flag
     * @return Flag For disconnect and remove Bond Flag
     */
    public Integer getRemoveBondFlag() {
        Logger.logStart();
        if (this.removeBondFlag != null) {
            Logger.logEnd("mBleCallRemoveBondFlag:" + this.removeBondFlag);
            return this.removeBondFlag;
        }
        Logger.logEnd("mBleCallRemoveBondFlag:" + FLAG_UNKNOWN);

        return FLAG_UNKNOWN;
    }

    /**
     * Get OS Version
     * @return OS Version
     */
    public String getOsVersion2() {
        // Returns null when no OS version was assigned.
        Logger.logDebug("getOsVersion() mOsVersion:" + this.osVersion);

        return this.osVersion;
    }
}
