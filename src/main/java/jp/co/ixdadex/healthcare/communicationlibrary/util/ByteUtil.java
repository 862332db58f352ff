/*
 * Static byte helpers: signed and unsigned 16-bit reads, writing the low three bytes of a long,
 * lowercase hex text, NUL-terminated UTF-8 decoding, and converting a Bundle into request
 * parameter items. Byte order is passed as an Endianness int, and any value other than
 * ORDER_LITTLE is handled as big endian.
 */
package jp.co.ixdadex.healthcare.communicationlibrary.util;

import android.os.Bundle;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;

import jp.co.ixdadex.healthcare.upload.RequestParams;

public class ByteUtil {
	/**
	 * エンディアン情報を定義するクラスです。
	 * 
	 */
	public static final class Endianness {
		public static final int ORDER_LITTLE = 1;
		public static final int ORDER_BIG = 2;
		private static final int VALUES[] = new int[] { ORDER_LITTLE, ORDER_BIG };
	}

	private final static String tag = "a";

	public ByteUtil() {
		super();
	}

	/**
	 * Returns a signed 16-bit value from the first two bytes. Example: little endian {0xFE, 0xFF}
	 * seeds -1 from the high byte 0xFF, gives -1 after shifting it in, and -2 after the low byte
	 * 0xFE.
	 */
	public static int readShort(byte[] value, int order) {
		if (value.length < 2) {
			throw new IllegalArgumentException("byte length is illegal");
		}
		// 最上位バイトの符号で初期値を決め、符号拡張する
		int sign = value[1] >= 0 ? 0 : -1;
		if (order == Endianness.ORDER_LITTLE) {
			for (int i = 1; i >= 0; i--) {
				sign <<= 8;
				sign += value[i] & 0xFF;
			}
		} else {
			// In big endian the high byte is value[0], so the seed is taken from it instead.
			sign = value[0] >= 0 ? 0 : -1;
			for (int i = 0; i < 2; i++) {
				sign <<= 8;
				sign += value[i] & 0xFF;
			}
		}
		return sign;
	}

	/**
	 * Unsigned counterpart of readShort: little endian {0xFE, 0xFF} gives 65534.
	 */
	public static int readWord(byte[] value, int order) {
		return bytesToInt(value, 2, order);
	}

	/**
	 * Two lowercase digits per byte, e.g. {0x0A, 0xFF} gives "0aff"; null gives null and an empty
	 * array an empty string.
	 */
	public static String toHex(byte[] bytes) {
		if (bytes == null) {
			return null;
		}
		StringBuffer result = new StringBuffer();
		for (int i = 0; i < bytes.length; i++) {
			StringBuffer hexValue = new StringBuffer();
			String temp = Integer.toHexString(0xff & bytes[i]);
			if (temp.length() == 1) {
				hexValue.append("0");
			}
			hexValue.append(temp);
			result.append(hexValue.toString());
		}
		return result.toString();
	}

	/**
	 * Keeps only the low 24 bits: 0x123456 gives {0x12, 0x34, 0x56} in big endian and the reverse
	 * in little endian.
	 */
	public static byte[] longToBytes(long value, int order) {
		byte writeBuffer[] = new byte[3];
		for (int i = 3; i > 0; i--) {
			int offset = 3 - i;
			writeBuffer[(i - 1)] = (byte) (int) ((value >>> (offset << 3)) & 255L);
		}

		if (order == Endianness.ORDER_LITTLE) {
			byte[] result = new byte[3];
			System.arraycopy(writeBuffer, 0, result, 0, 3);
			for (int i = 0; i < 3; i++) {
				result[i] = writeBuffer[2 - i];
			}
			writeBuffer = result;
		}
		return writeBuffer;
	}

	/**
	 * Decodes the bytes before the first zero as UTF-8, e.g. {0x41, 0x42, 0, 0x43} gives "AB".
	 * With no zero, the whole array is decoded with the platform default charset.
	 */
	public static String bytesToString(byte[] records) {

		int recsLen = records.length;
		int i;
		for (i = 0; i < recsLen; i++) {
			if (records[i] == 0) {
				byte[] buf = Arrays.copyOfRange(records, 0, i);
				try {
					return new String(buf, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					FileLogger.error("[UTIL]", tag, "convertByteToString", e.getMessage());
				}
				return new String(buf);
			}
		}

		return new String(records);
	}

	/**
	 * バイトから数字変換メソッド
	 * 
	 * @param _bytes
	 *            変換対象のバイト列
	 * @param _byteLength
	 *            変換対象のバイト長
	 * @param _order
	 *            バイトオーダー（Endianness の値）
	 * @return _bytesで指定されたバイト列の整数値
	 */
	private static int bytesToInt(byte[] _bytes, int _byteLength, int _order) {
		// Only the first _byteLength bytes are read; up to three give an unsigned result, and four
		// can set the int's sign bit.
		if (_bytes.length < _byteLength) {
			throw new IllegalArgumentException("byte length is illegal");
		}

		int returnValue = 0;
		if (_order == Endianness.ORDER_LITTLE) {
			for (int i = _byteLength - 1; i >= 0; i--) {
				returnValue <<= 8;
				returnValue += _bytes[i] & 0xFF;
			}
		} else {
			for (int i = 0; i < _byteLength; i++) {
				returnValue <<= 8;
				returnValue += _bytes[i] & 0xFF;
			}
		}
		return (returnValue);
	}

	/**
	 * バイトから数字変換メソッド
	 * <p>
	 * 本メソッドではLITTLE_ENDIANによる変換のみをサポートしている。
	 * 
	 * @param _byte
	 *            変換対象のバイト
	 * @return _byteで指定されたバイトの整数値
	 */
	public static int byteToInt(byte _byte) {
		// Unsigned value from 0 to 255, e.g. (byte) 0xFF gives 255.
		return (bytesToInt(new byte[] { _byte }, 1, Endianness.ORDER_LITTLE));
	}

	/**
	 * バイト列を16進数文字列に変換するメソッド
	 * 
	 * @param bytes
	 *            変換対象のバイト列
	 * @return 変換された文字列
	 */
	public static String bytesToHex(byte[] bytes) {
		String result = null;
		if (bytes == null) {
			result = null;
		} else {
			StringBuffer value = new StringBuffer();
			for (byte b : bytes) {
				String temp = Integer.toHexString(0xFF & b);
				if (temp.length() == 1) {
					value.append("0");
				}
				value.append(temp);
			}
			result = value.toString();
		}
		return result;
	}

	/**
	 * Skips null keys and null values. Each remaining entry becomes one item holding the value
	 * text with keyColumn and the key with formid, in keySet order.
	 */
	public static ArrayList<RequestParams> bundleToItems(Bundle bundle, String formid, String keyColumn) {
		ArrayList<RequestParams> lsit = new ArrayList<>();

		for (String index : bundle.keySet()) {
			if (index != null) {
				if (bundle.containsKey(index)) {
					if (bundle.get(index) != null) {
						String data = bundle.get(index).toString();
						RequestParams item = new RequestParams();
						item.putString(data, keyColumn);
						item.putString(index, formid);
						lsit.add(item);
					}
				}
			}
		}
		return lsit;
	}
}
