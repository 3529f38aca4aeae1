// Part of the stand-in for the maker's calendar module com.belvemex.calendar22 (not published
// anywhere): the day view, as a plain list of the calendar's events.
package com.belvemex.calendar22;

/**
 * Today's events, midnight to midnight.
 */
public class DayActivity extends EventListActivity {
	@Override
	protected void load() {
		showRange("Day: ", startOfToday(), java.util.Calendar.DAY_OF_MONTH, 1);
	}
}
