// Stand-in for the maker's library class com.belvemex.android.calendarcommon.Duration (not
// published anywhere): parses an RFC 2445 duration such as "P3600S", "PT1H30M", "P1D" or "-P2W".
package com.belvemex.android.calendarcommon;

/**
 * An RFC 2445 duration and its length in milliseconds.
 */
public class Duration {
	private long millis;

	/** Parses the duration; throws IllegalArgumentException when it is not one. */
	public void parse(String text) {
		String s = text.trim().toUpperCase();
		int sign = 1;
		if (s.startsWith("-") || s.startsWith("+")) {
			sign = s.startsWith("-") ? -1 : 1;
			s = s.substring(1);
		}
		if (!s.startsWith("P"))
			throw new IllegalArgumentException("Not a duration: " + text);
		long total = 0;
		long number = -1;
		for (int i = 1; i < s.length(); i++) {
			char c = s.charAt(i);
			if (Character.isDigit(c)) {
				number = (number < 0 ? 0 : number * 10) + (c - '0');
				continue;
			}
			if (c == 'T')
				continue;
			if (number < 0)
				throw new IllegalArgumentException("Not a duration: " + text);
			switch (c) {
			case 'W': total += number * 7 * 86400; break;
			case 'D': total += number * 86400; break;
			case 'H': total += number * 3600; break;
			case 'M': total += number * 60; break;
			case 'S': total += number; break;
			default: throw new IllegalArgumentException("Not a duration: " + text);
			}
			number = -1;
		}
		millis = sign * total * 1000;
	}

	public long getMillis() {
		return millis;
	}
}
