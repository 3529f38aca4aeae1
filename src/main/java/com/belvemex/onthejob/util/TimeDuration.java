package com.belvemex.onthejob.util;

import android.text.TextUtils;
import android.text.format.Time;

import com.belvemex.onthejob.AppUtils;

import java.text.DecimalFormat;
import java.text.NumberFormat;

/**
 * This is an extension to Time class that provides methods to calculate seconds in the range of 1 day
 * and various ways to format and display.
 */
public class TimeDuration extends Time {

	/**
	 * A shorter way to call parseDuration with no syntactic precedents.
	 */
	public static long parseDuration(String s) {
		// Epoch times count as not specified, so short numbers are judged against 24 hours.
		return parseDuration(s, null, new Time(), new Time());
	}
	
	/**
	 * Parses a duration string to a number of seconds.
	 * Formats accepted are:
	 * HH:MM:SS
	 * HH:MM
	 * N.m (decimal hours)
	 * HMM (three or more digits, the last two are minutes)
	 * N (one or two digits, hours or minutes depending on the interval length)
	 * 
	 * Durations over 24:0:0 give 0.
	 * 
	 * Assumptions:
	 * 1. The current locale uses dot or comma as decimal separator.
	 */
	public static long parseDuration(String duration, Integer probableIntervalH, Time syntacticStart, Time syntacticEnd) {
		if (TextUtils.isEmpty(duration)) {
			return 0;
		}
		// allowed characters are only digits, the decimal separator and colons
		long result = 0;
		
		// The separator comes from the default locale's currency format, so "1,5" is decimal where
		// the comma is the separator.
		char decimalSeparator = ((DecimalFormat)NumberFormat.getCurrencyInstance()).
                getDecimalFormatSymbols().getDecimalSeparator();
		
		int colonsCount = 0;
		int decimalsCount = 0;
		boolean hasSomethingElse = false;
		for (int i=0; i<duration.length(); i++) {
			char c = duration.charAt(i);
			if (c>='0' && c<='9') {
				continue;// most common case
			} else if (c == decimalSeparator) {
				decimalsCount++;
				continue;
			} else if (c == ':') {
				colonsCount++;
				continue;
			} else {
				hasSomethingElse = true;
				break;
			}
		}
		// Colons and a decimal separator can't be mixed. At most 2 colons or 1 separator are
		// allowed, otherwise 0 is returned.
		if (hasSomethingElse==true || (colonsCount>0 && decimalsCount>0) ||
				colonsCount>2 || decimalsCount>1) {
			return 0;
		}
		
		if (colonsCount>0) {
			// split by colons and parse each
			String[] array = duration.split(":");
			// Empty parts count as 0, so ":30" gives 1800 seconds.
			for (int i=0; i<3 && i<array.length; i++) {
				array[i] = array[i].trim();
				if (TextUtils.isEmpty(array[i])) {
					array[i] = "0";
				}
				if (!AppUtils.isNumeric(array[i])) {// not a valid number
					return 0;
				}
			}
			if (array.length>0) {
				result = result + 3600 * Long.valueOf(array[0]);
			}
			if (array.length>1) {
				result = result + 60 * Long.valueOf(array[1]);
			}
			if (array.length>2) {
				result = result + Long.valueOf(array[2]);				
			}
		} else if (decimalsCount>0) {
			// 1.5 -> 1h 30m; Float.valueOf only understands a dot
			result = (long) (Float.valueOf(duration.replace(decimalSeparator, '.')) * 3600);
		} else {
			// last two digits are minutes, the rest hours
			if (duration.length()>2) {
				// "130" gives 1h 30m, which is 5400 seconds. Minutes are not checked against 59.
				result = 60 * Long.valueOf(duration.substring(duration.length()-2)) +
				3600 * Long.valueOf(duration.substring(0, duration.length()-2));
			} else {
				// Short number... Determine if it is hours or minutes. Interval length is needed.
				// use only hours... ignores minutes
				int syntacticIntervalLengthH = 
						probableIntervalH!=null ? probableIntervalH.intValue(): 24;
				// When both ends are given, the interval length replaces the hint. For 9:00 to
				// 17:00 it is 8 hours.
				if (!Time.isEpoch(syntacticStart) && !Time.isEpoch(syntacticEnd)) {
					// Override syntacticIntervalLengthH if start-end time are specified
					syntacticIntervalLengthH = (int)(secondsBetween(syntacticStart, syntacticEnd)/3600);
				}
				long val = Long.valueOf(duration);
				// With a 24-hour interval, "8" is 8 hours (28800) and "30" is 30 minutes (1800).
				if (val > syntacticIntervalLengthH) {
					result = result + 60 * val;
				} else {
					result = result + 3600 * val;
				}
			}
		}
		
		// Cannot accept more than 1 day
		if (result > 86400) {
			result = 0;
		}
		return result;
	}
	// seconds from start to end time of day, wrapping past midnight
    public static long secondsBetween(Time start, Time end) {
    	// Only time of day is used and dates are ignored.
    	long startTime = start.second + start.minute * 60 + start.hour * 3600;
    	long endTime = end.second + end.minute * 60 + end.hour * 3600;
    	if (endTime < startTime) {
    		// A time past midnight wraps: 23:00 to 01:00 gives 7200 seconds.
    		endTime = endTime + 86400;
    	}
    	long res = (endTime - startTime);
    	return res;
    }
	
	// format number of seconds as H:MM or H:MM:SS, hours wrapped at 24
	public static String formatDuration(long duration) {
		
		// Zero gives null, not "0:00", so callers must handle null.
		if (duration == 0) {
			return null;
		}
		
		// Hours wrap, so 90000 seconds shows as "1:00".
		int hours = (int) ((duration / 3600) % 24);
		int minutes = (int) ((duration / 60) % 60);
		int seconds = (int) duration % 60;
		
		if (seconds == 0) {
			return String.format("%d:%02d", hours, minutes);
		}
		
		return String.format("%d:%02d:%02d", hours, minutes, seconds);
	}
	
	// render elapsed duration without wrap at <24h
	// 0:06 0:25
	// 3:05:15 2:01
	// etc.
	public static String formatDurationUnwrapped(long duration) {
		
		if (duration == 0) {
			return null;
		}
		
		// Hours do not wrap, so 90000 seconds shows as "25:00".
		int hours = (int) (duration / 3600);
		int minutes = (int) ((duration / 60) % 60);
		int seconds = (int) duration % 60;
		
		if (seconds == 0) {
			return String.format("%d:%02d", hours, minutes);
		}
		
		return String.format("%d:%02d:%02d", hours, minutes, seconds);
	}
}
