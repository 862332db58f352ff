/*
 * Pins down ByteUtil's byte-order reads and writes and its hex and string printing, as well as how
 * FlagNode and BitFlags treat a result code as an upper word plus a lower error code.
 */
package jp.co.ixdadex.healthcare.communicationlibrary.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ByteUtilTest {
    private static final int LITTLE = ByteUtil.Endianness.ORDER_LITTLE;
    private static final int BIG = ByteUtil.Endianness.ORDER_BIG;

    @Test
    public void readsSignedAndUnsignedWordsInBothByteOrders() {
        // 0xFE, 0xFF read little-endian is 0xFFFE, which is -2 signed and 65534 unsigned; read
        // big-endian it is 0xFEFF, which is -257.
        byte[] value = {(byte) 0xFE, (byte) 0xFF};
        assertEquals(-2, ByteUtil.readShort(value, LITTLE));
        assertEquals(65534, ByteUtil.readWord(value, LITTLE));
        assertEquals(-257, ByteUtil.readShort(value, BIG));
        assertEquals(256, ByteUtil.readShort(new byte[] {1, 0}, BIG));
        assertEquals(255, ByteUtil.byteToInt((byte) 0xFF));
    }

    @Test
    public void writesTheLow24BitsInTheAskedOrderAndPrintsHex() {
        // Only the low 24 bits are written. 0xAB123456 loses 0xAB and gives 12 34 56 big-endian,
        // while 0x123456 little-endian gives 56 34 12.
        assertArrayEquals(new byte[] {0x12, 0x34, 0x56}, ByteUtil.longToBytes(0xAB123456L, BIG));
        assertArrayEquals(new byte[] {0x56, 0x34, 0x12}, ByteUtil.longToBytes(0x123456L, LITTLE));
        assertEquals("0aff", ByteUtil.toHex(new byte[] {0x0A, (byte) 0xFF}));
        assertEquals("0aff", ByteUtil.bytesToHex(new byte[] {0x0A, (byte) 0xFF}));
        // bytesToString stops at the first zero byte, so the trailing 'c' is dropped.
        assertEquals("ab", ByteUtil.bytesToString(new byte[] {'a', 'b', 0, 'c'}));
    }

    @Test
    public void resultCodesAreSuccessOnlyWithoutALowerWordAndChainOnPrinting() {
        // A node built from 0x300000000 alone has a zero lower word and counts as empty, meaning
        // success. Adding 0xA2 gives 0x3000000A2 and makes the node non-empty.
        FlagNode success = new FlagNode(0x300000000L);
        FlagNode equipment = new FlagNode(0x300000000L, 0xA2);
        assertTrue(success.isEmpty());
        assertFalse(equipment.isEmpty());
        assertEquals(BitFlags.CODE_3000000A2, equipment.getValue());
        // Combining with -1 sets all 64 bits, so the int code is sign-extended before it is merged
        // with the upper word.
        assertEquals(0xFFFFFFFFFFFFFFFFL, BitFlags.combine(0x300000000L, -1));
        equipment.linked = success;
        // toString prints a node's value in lower-case hex, then " < " and the linked node.
        assertEquals("0x3000000a2 < 0x300000000", equipment.toString());
    }
}
