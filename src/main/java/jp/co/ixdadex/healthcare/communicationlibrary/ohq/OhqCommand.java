/*
 * Pairs a device command's request and response byte frames, identified by primary and secondary
 * ids. Static helpers build the fixed "use check" frame with a trailing XOR checksum, recognise
 * its response, verify checksums and test whether a response answers a request. setResponse stores
 * the response and reports whether it matches the stored request, so setRequest must come first to
 * get true.
 */
package jp.co.ixdadex.healthcare.communicationlibrary.ohq;

import java.util.Arrays;

public class OhqCommand implements Cloneable {
    private static final String TAG = "g";
    private static final byte[] USE_CHECK_REQUEST = {8, 1, 0, 0, 0, 0};
    /**
     * Differs from the request template only in byte 1, where the high bit is set: 1 | 128 = 0x81
     * = -127. matchesRequest applies the same rule.
     */
    private static final byte[] USE_CHECK_RESPONSE = {8, -127, 0, 0, 0, 0};
    /**
     * These defaults are always replaced by the only constructor.
     */
    int primaryId = 10;
    int secondaryId = 3;
    private byte[] request = null;
    public byte[] response = null;

    public OhqCommand(int primary, int secondary) {
        this.primaryId = primary;
        this.secondaryId = secondary;
    }

    public final byte[] getRequest() {
        return this.request;
    }

    @Override
    public Object clone() {
        return this.copy();
    }

    /**
     * The response is stored even when the method returns false. Both frames need at least 6
     * bytes.
     */
    public final boolean setResponse(byte[] response) {
        this.response = response;
        if (this.response == null) {
            return false;
        } else if (this.request == null) {
            return false;
        } else {
            boolean ret = this.request.length >= 6 && response.length >= 6 && true == matchesRequest(this.request, this.response);
            return ret;
        }
    }

    public final void setRequest(byte[] request) {
        this.request = request;
    }

    /**
     * The copy shares the same request and response arrays as the original; only the ids and
     * references are duplicated.
     */
    public final OhqCommand copy() {
        OhqCommand n = new OhqCommand(this.primaryId, this.secondaryId);
        n.setRequest(this.getRequest());
        n.setResponse(this.response);
        return n;
    }

    /**
     * Example: {1, 2, 3} gives 1 ^ 2 = 3, which equals the last byte, so the result is true.
     */
    protected static boolean verifyBcc(byte[] data) {
        if (data.length < 2) {
            OhqLog.error(TAG, "verifyBcc", "data size error");
            return false;
        } else {
            byte xor = 0;
            int length = data.length;

            // the last byte is the XOR checksum (BCC) of all preceding bytes
            for(int i = 0; i < length - 1; ++i) {
                xor ^= data[i];
            }

            return xor == data[length - 1];
        }
    }

    /**
     * Builds an 8-byte frame: 8, 1, argument[0], argument[1], argument[2], 0, 0, then the XOR of
     * bytes 0 to 6. A wrong argument length is only logged, and fewer than 3 bytes throws on
     * indexing. Example: {0, 5, 7} gives 8^1^5^7 = 11 as the final byte.
     */
    public static byte[] createUseCheckCommand(byte[] argument) {
        byte[] useCheckCommand;
        if (argument.length != 3) {
            OhqLog.error(TAG, "createUseCheckCommand", "End/Argument data was shorter or longer than expected");
        }

        useCheckCommand = new byte[]{USE_CHECK_REQUEST[0], USE_CHECK_REQUEST[1], (byte)(USE_CHECK_REQUEST[2] | argument[0]), argument[1], argument[2], USE_CHECK_REQUEST[5], 0, 0};
        byte bcc = 0;

        for(int i = 0; i < 7; ++i) {
            bcc = (byte)(bcc ^ useCheckCommand[i]);
        }

        useCheckCommand[useCheckCommand.length - 1] = bcc;
        return useCheckCommand;
    }

    public static int getUseCheckCode() {
        // Returns 8, the first byte shared by both use-check frames.
        return USE_CHECK_RESPONSE[0];
    }

    /**
     * When request byte 1 is 1 (the use-check request), response bytes 1 to 5 must equal the
     * request's, with byte 1 ORed with 0x80. For other requests only byte 1 is compared; for
     * example, request 0x02 expects response byte 1 of 0x82.
     */
    public static boolean matchesRequest(byte[] req, byte[] res) {
        if (req.length >= 6 && res.length >= 6) {
            byte[] checkReqCommand = new byte[]{(byte)(req[1] | 128), req[2], req[3], req[4], req[5]};
            byte[] checkResCommand = new byte[]{res[1], res[2], res[3], res[4], res[5]};
            if (req[1] == 1) {
                if (true == Arrays.equals(checkReqCommand, checkResCommand)) {
                    return true;
                } else {
                    return false;
                }
            } else if (checkReqCommand[0] == checkResCommand[0]) {
                return true;
            } else {
                return false;
            }
        } else {
            OhqLog.error(TAG, "checkReqCommandAndResCommand", "End/Invalid argument");
            return false;
        }
    }

    public static boolean isUseCheckCommand(byte[] data) {
        if (data != null && data.length >= USE_CHECK_RESPONSE.length) {
            // Byte 2 is compared only in its high nibble, bytes 3 and 4 are masked to 0 so any
            // value passes, and bytes 0, 1 and 5 must match exactly.
            byte[] temp = new byte[]{data[0], data[1], (byte)(data[2] & 240), (byte)(data[3] & 0), (byte)(data[4] & 0), (byte)(data[5] & 255)};
            if (true == Arrays.equals(temp, USE_CHECK_RESPONSE)) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }
}
