// Part of the stand-in for the maker's calendar module com.belvemex.calendar22 (not published
// anywhere): the week view, as a plain list of the calendar's events.
package com.belvemex.calendar22;

/**
 * This week's events, from the first day of the week (WeekSettings) on.
 */
public class WeekActivity extends EventListActivity {
	@Override
	protected void load() {
		java.util.Calendar start = startOfToday();
		while (start.get(java.util.Calendar.DAY_OF_WEEK) != WeekSettings.getFirstDayOfWeek() + 1)
			start.add(java.util.Calendar.DAY_OF_MONTH, -1);
		showRange("Week of ", start, java.util.Calendar.DAY_OF_MONTH, 7);
	}
}
