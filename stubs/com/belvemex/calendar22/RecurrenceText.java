// Stand-in for the maker's library class com.belvemex.calendar22.RecurrenceText (not published
// anywhere): a repeat rule in plain English words.
package com.belvemex.calendar22;

import android.content.res.Resources;

import com.belvemex.android.calendarcommon.EventRecurrence;

import java.util.ArrayList;
import java.util.List;

/**
 * Words for a repeat rule, e.g. "Every 2 weeks on Mon, Thu; 10 times".
 */
public class RecurrenceText {
	private static final String[] DAY_CODES = { "SU", "MO", "TU", "WE", "TH", "FR", "SA" };
	private static final String[] DAY_NAMES = { "Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat" };

	public static String format(Resources resources, EventRecurrence rule) {
		if (rule.freq == null)
			return null;
		String[] units = { "DAILY", "day", "WEEKLY", "week", "MONTHLY", "month", "YEARLY", "year", "HOURLY", "hour", "MINUTELY", "minute" };
		String unit = rule.freq.toLowerCase();
		for (int i = 0; i < units.length; i += 2)
			if (units[i].equals(rule.freq))
				unit = units[i + 1];
		String text = rule.interval > 1 ? "Every " + rule.interval + " " + unit + "s"
				: unit.equals("day") ? "Daily" : Character.toUpperCase(unit.charAt(0)) + unit.substring(1) + "ly";
		List<String> days = new ArrayList<String>();
		for (String day : rule.byDay) {
			String prefix = day.substring(0, day.length() - 2);
			String code = day.substring(day.length() - 2);
			for (int i = 0; i < DAY_CODES.length; i++)
				if (DAY_CODES[i].equals(code))
					days.add((prefix.length() > 0 ? prefix + " " : "") + DAY_NAMES[i]);
		}
		if (!days.isEmpty())
			text += " on " + android.text.TextUtils.join(", ", days);
		if (rule.count > 0)
			text += "; " + rule.count + (rule.count == 1 ? " time" : " times");
		else if (rule.until != null && rule.until.length() >= 8)
			text += "; until " + rule.until.substring(0, 4) + "-" + rule.until.substring(4, 6) + "-" + rule.until.substring(6, 8);
		return text;
	}
}
