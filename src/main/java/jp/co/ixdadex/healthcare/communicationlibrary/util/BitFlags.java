/*
 * Holds named 64-bit codes in two families, one sharing the high bits 0x1000000000 and the other
 * sharing 0x300000000, plus a helper that ORs extra low bits into a code. FlagNode uses combine in
 * its two-argument constructor. FlagNode treats a value whose lower 32 bits are zero as empty, so
 * CODE_1000000000 and CODE_300000000 on their own count as empty there.
 */
package jp.co.ixdadex.healthcare.communicationlibrary.util;

public class BitFlags {

    public static final long CODE_1000000101 = 0x1000000101L;
    public static final long CODE_1000000002 = 0x1000000002L;
    public static final long CODE_1000000003 = 0x1000000003L;
    public static final long CODE_1000000005 = 0x1000000005L;
    public static final long CODE_1000000006 = 0x1000000006L;
    public static final long CODE_1000000007 = 0x1000000007L;

    public static final long CODE_1000000000 = 0x1000000000L;
    public static final long CODE_100000008F = 0x100000008FL;
    public static final long CODE_100000000F = 0x100000000FL;
    public static final long CODE_100000000D = 0x100000000DL;

    public static final long CODE_3000000A0 = 0x3000000A0L;
    public static final long CODE_3000000A1 = 0x3000000A1L;
    public static final long CODE_3000000A2 = 0x3000000A2L;
    public static final long CODE_3000000A3 = 0x3000000A3L;
    public static final long CODE_3000000A4 = 0x3000000A4L;

    public static final long CODE_3000000B0 = 0x3000000B0L;
    public static final long CODE_3000000B1 = 0x3000000B1L;
    public static final long CODE_3000000B2 = 0x3000000B2L;
    public static final long CODE_3000000B3 = 0x3000000B3L;
    public static final long CODE_3000000B4 = 0x3000000B4L;

    public static final long CODE_3000000E0 = 0x3000000E0L;
    public static final long CODE_3000000E1 = 0x3000000E1L;
    public static final long CODE_3000000E2 = 0x3000000E2L;
    public static final long CODE_3000000E3 = 0x3000000E3L;
    public static final long CODE_3000000E4 = 0x3000000E4L;
    public static final long CODE_3000000E5 = 0x3000000E5L;

    public static final long CODE_3000000E8 = 0x3000000E8L;

    public static final long CODE_3000000E7 = 0x3000000E7L;

    public static final long CODE_300000000 = 0x300000000L;

    public static final long CODE_3000000B5 = 0x3000000B5L;
    public static final long CODE_3000000B6 = 0x3000000B6L;

    /**
     * The int is widened to long with sign extension before the OR, so combine(CODE_300000000,
     * 0xA0) yields 0x3000000A0, equal to CODE_3000000A0, while a negative int would set all of the
     * upper 32 bits.
     */
    public static long combine(long value, int combine) {
        return value | combine;
    }

}
