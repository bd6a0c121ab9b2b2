package com.dornenex.bluetoothauotpair;

/**
 * Hex conversions for the frames exchanged with the scale.
 */
public class StringUtils {

	/** Two hex digits, in either case, make one byte. */
	public static byte[] hexStringToByteArray(String s) {
		// An odd last digit is dropped: "abc" gives one byte, 0xab.
		byte[] data = new byte[s.length() / 2];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		}
		return data;
	}

	/** Each byte as two lower-case hex digits. */
	public static String bytes2HexString(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (byte x : b) {
			sb.append(String.format("%02x", x & 0xff));
		}
		return sb.toString();
	}

	/** The XOR of all bytes, as two hex digits. */
	public static String getBCC(byte[] data) {
		int bcc = 0;
		for (byte x : data) {
			// Bytes widen with their sign; the mask below keeps the low eight bits. For example
			// 0x12 ^ 0xab gives "b9".
			bcc ^= x;
		}
		return String.format("%02x", bcc & 0xff);
	}
}
