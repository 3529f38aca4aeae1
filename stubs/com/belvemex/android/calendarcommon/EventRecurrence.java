// Stand-in for the maker's library class com.belvemex.android.calendarcommon.EventRecurrence (not
// published anywhere): the parts of an RFC 2445 repeat rule (RRULE) that the rule texts name.
package com.belvemex.android.calendarcommon;

import android.text.format.Time;

import java.util.ArrayList;
import java.util.List;

/**
 * A parsed repeat rule: FREQ, INTERVAL, COUNT, UNTIL and BYDAY; other parts are kept out.
 */
public class EventRecurrence {
	/** DAILY, WEEKLY, MONTHLY, YEARLY ... as written in the rule; null if none. */
	public String freq;
	public int interval = 1;
	public int count;
	public String until;
	/** Weekdays as written, e.g. "MO", "2TU". */
	public List<String> byDay = new ArrayList<String>();
	public Time startDate;

	public void parse(String rule) {
		freq = null;
		interval = 1;
		count = 0;
		until = null;
		byDay.clear();
		for (String part : rule.toUpperCase().split(";")) {
			int eq = part.indexOf('=');
			if (eq < 0)
				continue;
			String name = part.substring(0, eq).trim();
			String value = part.substring(eq + 1).trim();
			if (name.equals("FREQ"))
				freq = value;
			else if (name.equals("INTERVAL"))
				interval = Integer.parseInt(value);
			else if (name.equals("COUNT"))
				count = Integer.parseInt(value);
			else if (name.equals("UNTIL"))
				until = value;
			else if (name.equals("BYDAY"))
				for (String day : value.split(","))
					byDay.add(day);
		}
	}

	public void setStartDate(Time start) {
		startDate = start;
	}
}
