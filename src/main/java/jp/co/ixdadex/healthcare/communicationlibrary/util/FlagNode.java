/*
 * Wraps a 64-bit code that can link to another node to form a chain. The value-taking constructors
 * and setValue pass the value through the protected encode hook, which returns it unchanged here.
 * The upload-related methods log, do nothing or return false here, and subclasses can override
 * them. isEmpty looks only at the low 32 bits.
 */
package jp.co.ixdadex.healthcare.communicationlibrary.util;

import android.content.Context;

import jp.co.ixdadex.healthcare.upload.RequestParams;

import java.util.ArrayList;
import java.util.Locale;

public class FlagNode {
    public static  String logTag = "d";
    protected long value = 0L;
    protected Object attachment = null;
    public FlagNode linked = null;
    protected Context mContext = null;
    public static ArrayList<Long> uploadedIds = new ArrayList<Long>();


    public FlagNode() {
        value = 0L;
    }

    public FlagNode(long value) {
        this.value = encode(value);
    }

    public void sendBigQuery(String client_id, String category, String action, String label, String deviceName) {
        // Only logs a warning through UtilLogger; nothing is sent.
        UtilLogger.logWarn(logTag,"sendBigQuery","not support");
    };
    public void attach(RequestParams params, String deviceName) {
    };

    public boolean canHandle(String certInfoText, String deviceModel , String category, int code) {
        return false;
    };

    public FlagNode(long value, int combine) {
        this.value = encode(BitFlags.combine(value, combine));
    }

    protected long encode(long input) {
        return input;
    }

    public final void setContext(Context context){
        mContext = context;
    }

    public final void setValue(long value) {
        this.value = encode(value);
    }

    public final long getValue() {
        return this.value;
    }

    /**
     * For example 0x300000000 counts as empty and 0x3000000A0 does not, because the upper bits are
     * ignored.
     */
    public final boolean isEmpty() {
        boolean result;

        // True when the lower 32 bits are all zero
        result = (this.value & 0xFFFFFFFFL) == 0L ? true : false;
        return result;
    }


    public String toString() {
        // Prints lowercase hex and appends the linked node's text recursively, for example
        // "0x3000000a0 < 0x1000000000".
        String valstr = String.format(Locale.US,"0x%x", value);
        if(linked != null) {
            valstr += " < " + linked;
        }
        return valstr;
    }
}
