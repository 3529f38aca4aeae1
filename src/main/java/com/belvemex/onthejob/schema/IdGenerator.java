/*
 * Makes random UUID strings for new record keys and turns byte arrays into lower-case hex text.
 */
package com.belvemex.onthejob.schema;

import java.util.UUID;

/**
 * Makes the unique string ids of check-list items and chat groups, and the hex text of digests.
 */
public class IdGenerator {

	/** A new random id, e.g. "1b4e28ba-2fa1-11d2-883f-0016d3cca427". */
	public static String newId() {
		return UUID.randomUUID().toString();
	}

	/** Two lower-case hex digits per byte. */
	public static String toHex(byte[] bytes) {
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			// High nibble first: the byte 0xA5 gives "a5". Masking with 0xf drops the sign bits
			// that a negative byte carries after the shift.
			sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
		}
		return sb.toString();
	}
}
