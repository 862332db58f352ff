/*
 * Holds the platform result IDs that keep their own value in the upload, each taken from the same
 * BitFlags constants that OclResultCodes uses for its Platform codes.
 */
package jp.co.ixdadex.healthcare.communicationlibrary.ble.common;

import jp.co.ixdadex.healthcare.communicationlibrary.util.BitFlags;

/**
 * Platform (GATT status) result IDs that BigQueryCommunicator uploads as they are; any other
 * platform ID is sent as 0x10FFFFFFFF.
 */
public class BleDataIds {
    /**
     * IDs 01 to 06 and 08 to 10 match OclResultCodes' PLATFORM_GATT_* constants one for one; 01
     * here is PLATFORM_GATT_FAILURE.
     */
    public static final long BIG_QUERY_DATA_ID_01 = BitFlags.CODE_1000000101;
    public static final long BIG_QUERY_DATA_ID_02 = BitFlags.CODE_1000000002;
    public static final long BIG_QUERY_DATA_ID_03 = BitFlags.CODE_1000000003;
    public static final long BIG_QUERY_DATA_ID_04 = BitFlags.CODE_1000000005;
    public static final long BIG_QUERY_DATA_ID_05 = BitFlags.CODE_1000000006;
    public static final long BIG_QUERY_DATA_ID_06 = BitFlags.CODE_1000000007;
    /**
     * Unlike the other nine IDs, this constant has no PLATFORM_GATT_ name in OclResultCodes.
     */
    public static final long BIG_QUERY_DATA_ID_07 = BitFlags.CODE_1000000000;
    public static final long BIG_QUERY_DATA_ID_08 = BitFlags.CODE_100000008F;
    public static final long BIG_QUERY_DATA_ID_09 = BitFlags.CODE_100000000F;
    public static final long BIG_QUERY_DATA_ID_10 = BitFlags.CODE_100000000D;
}
