package com.phaos.utils;

/**
 * Stand-in for the com.phaos SSL library (written for this project):
 * only the helper Db2PhaosSSL calls.
 */
public class Utils {

	private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

	/** The bytes as hex digits, two per byte, upper case, no separators. */
	public static String toHexString(byte[] bytes) {
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			sb.append(DIGITS[(b >> 4) & 0x0f]).append(DIGITS[b & 0x0f]);
		}
		return sb.toString();
	}
}
