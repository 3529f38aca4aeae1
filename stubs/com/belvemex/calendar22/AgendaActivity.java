// Part of the stand-in for the maker's calendar module com.belvemex.calendar22 (not published
// anywhere): the agenda view, as a plain list of the calendar's events.
package com.belvemex.calendar22;

/**
 * Upcoming events: today and the 30 days after it.
 */
public class AgendaActivity extends EventListActivity {
	@Override
	protected void load() {
		showRange("Agenda from ", startOfToday(), java.util.Calendar.DAY_OF_MONTH, 31);
	}
}
