// Part of the stand-in for the maker's calendar module com.belvemex.calendar22 (not published
// anywhere): the month view, as a plain list of the calendar's events.
package com.belvemex.calendar22;

/**
 * This month's events.
 */
public class MonthActivity extends EventListActivity {
	@Override
	protected void load() {
		java.util.Calendar start = startOfToday();
		start.set(java.util.Calendar.DAY_OF_MONTH, 1);
		showRange("Month from ", start, java.util.Calendar.MONTH, 1);
	}
}
