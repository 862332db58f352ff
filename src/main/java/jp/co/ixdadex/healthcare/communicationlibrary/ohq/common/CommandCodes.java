/*
 * Declares result and command codes as long constants, each an offset from one base value, and
 * extends BleDataIds so whatever BleDataIds declares is also reachable through this class.
 */
package jp.co.ixdadex.healthcare.communicationlibrary.ohq.common;

import jp.co.ixdadex.healthcare.communicationlibrary.ble.common.BleDataIds;

/* Codes given as offsets from the common base code. */
public class CommandCodes extends BleDataIds {
    /**
     * The base is above Integer.MAX_VALUE, so every code here needs a long; for example
     * COMMAND_CODE_1 is 4294967296 + 4 = 4294967300.
     */
    public static final long RESULT_BASE_CODE    = 4294967296L;

    public static final long RESULT_CODE_1 = RESULT_BASE_CODE + 1;

    public static final long RESULT_CODE_2 = RESULT_BASE_CODE + 2;

    /**
     * The offsets are not one contiguous run: 3, 5 and 7 are skipped here and COMMAND_CODE_22
     * jumps to 255, so a code cannot be found by counting from its neighbours.
     */
    public static final long COMMAND_CODE_1 = RESULT_BASE_CODE + 4;

    public static final long COMMAND_CODE_2 = RESULT_BASE_CODE + 6;

    public static final long COMMAND_CODE_3 = RESULT_BASE_CODE + 8;

    public static final long COMMAND_CODE_4 = RESULT_BASE_CODE + 9;

    public static final long COMMAND_CODE_5 = RESULT_BASE_CODE + 10;

    public static final long COMMAND_CODE_6 = RESULT_BASE_CODE + 11;

    public static final long COMMAND_CODE_7 = RESULT_BASE_CODE + 12;

    public static final long COMMAND_CODE_8 = RESULT_BASE_CODE + 13;

    public static final long COMMAND_CODE_9 = RESULT_BASE_CODE + 14;

    public static final long COMMAND_CODE_10 = RESULT_BASE_CODE + 15;

    public static final long COMMAND_CODE_11 = RESULT_BASE_CODE + 16;

    public static final long COMMAND_CODE_12 = RESULT_BASE_CODE + 17;

    public static final long COMMAND_CODE_13 = RESULT_BASE_CODE + 18;

    public static final long COMMAND_CODE_14 = RESULT_BASE_CODE + 19;

    public static final long COMMAND_CODE_15 = RESULT_BASE_CODE + 20;

    public static final long COMMAND_CODE_16 = RESULT_BASE_CODE + 21;

    public static final long COMMAND_CODE_17 = RESULT_BASE_CODE + 22;

    public static final long COMMAND_CODE_18 = RESULT_BASE_CODE + 23;

    public static final long COMMAND_CODE_19 = RESULT_BASE_CODE + 24;

    public static final long COMMAND_CODE_20 = RESULT_BASE_CODE + 25;

    public static final long COMMAND_CODE_21 = RESULT_BASE_CODE + 26;

    public static final long COMMAND_CODE_22 = RESULT_BASE_CODE + 255;
}
