package com.easefun.polyvsdk.rtmp.core.video;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

class HashUtils {

	/**
	 * The returned string will be 32 long.
	 *
	 * @param input String to encode.
	 */
	static String md5Hex(String input) {
		try {
			// getBytes uses the platform default charset, so non-ASCII input hashes according to
			// that charset. Null input throws NullPointerException.
			byte[] digested = MessageDigest.getInstance("MD5").digest(input.getBytes());
			StringBuilder ret = new StringBuilder();
			// Adding 0x100 forces three hex digits, and substring(1, 3) keeps the low two. For
			// example, byte 0x0A becomes "10a", then "0a".
			for (byte d : digested) {
				// and with 0xff to fix negative numbers
				ret.append(Integer.toHexString(0x0100 + (d & 0x00FF)).substring(1, 3));
			}
			return ret.toString();
		} catch (NoSuchAlgorithmException e) {
			// An unavailable algorithm yields an empty string, not an exception.
			return "";
		}
	}

	/**
	 * The returned string will be 64 long.
	 *
	 * @param input String to encode.
	 */
	static String sha256Hex(String input) {
		try {
			byte[] digested = MessageDigest.getInstance("SHA-256").digest(input.getBytes());
			StringBuilder ret = new StringBuilder();

			for (byte d : digested) {
				// and with 0xff to fix negative numbers
				ret.append(Integer.toHexString(0x0100 + (d & 0x00FF)).substring(1, 3));
			}
			return ret.toString();
		} catch (NoSuchAlgorithmException e) {
			return "";
		}
	}

}
