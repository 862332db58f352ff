/*
 * Checks that a string is non-empty hexadecimal and converts such a string to bytes, two
 * characters per byte with the high digit first. hexToBytes validates with isHex and returns an
 * empty array, not null, for null, empty or non-hex input.
 */
package jp.co.ixdadex.healthcare.oc.device.accesslib;

final class HexUtils {

    /**
     * 文字列がHEX形式かどうかを判定する。<br>
     * <ol>
     *     <li>NULLか長さが０の場合、false</li>
     *     <li>０～９、a～f、A～F以外の文字が含まれている場合、false</li>
     * </ol>
     * @param string 入力文字列
     * @return HEX形式かどうか
     */
    static boolean isHex(final String string) {
        if (string == null || 0 == string.length()) {
            return false;
        }

        for (int i = 0; i < string.length(); i++) {
            // matches() must cover the whole string, so a single non-hex character anywhere makes
            // the test fail.
            if (!string.matches("([0-9a-fA-F]*?)")) {
                return false;
            }
        }
        return true;
    }

    /**
     * HEX形式の文字列をbyte配列に変換する。<br>
     * @param hex HEX変換対象文字列
     * @return 変換したbyte配列
     */
    public static byte[] hexToBytes(final String hex) {
        if ((hex == null) || (0 == hex.length())) {
            return new byte[] {};
        }
        if (!isHex(hex)) {
            return new byte[] {};
        }

        // ２文字で１バイトになるので、文字列変換後の文字列の長さから２文字分の
        // バイトを確保する
        byte[] bytes = new byte[hex.length() / (Integer.toString(0xFF, 16).length())];

        // Integer.toString(0xff, 16) is "ff", so each unit is 2 characters: "0aFF" gives 2 bytes.
        int unitLength = Integer.toString(0xff, 16).length();
        for (int i = 0; i < bytes.length; i++) {
            // parseInt yields 0 to 255 and the cast keeps the low 8 bits, so "0a" becomes 10 and
            // "FF" becomes -1.
            bytes[i] = (byte)Integer.parseInt(hex.substring(i * unitLength,
                    (i + 1) * unitLength), 16);
        }
        return bytes;
    }
}
