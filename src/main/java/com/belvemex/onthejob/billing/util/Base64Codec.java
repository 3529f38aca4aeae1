/*
 * Converts bytes to single-line Base64 text and back through android.util.Base64, with no state of
 * its own.
 */
package com.belvemex.onthejob.billing.util;

import android.util.Base64;

/**
 * Base64 text for the saved screen state of ActivityHistory; hands on to android.util.Base64.
 */
public class Base64Codec {

	public static String encode(byte[] bytes) {
		// NO_WRAP keeps the whole output on one line, with no line breaks added.
		return Base64.encodeToString(bytes, Base64.NO_WRAP);
	}

	/** Throws IllegalArgumentException on text that is not Base64. */
	public static byte[] decode(String text) {
		return Base64.decode(text, Base64.DEFAULT);
	}
}
