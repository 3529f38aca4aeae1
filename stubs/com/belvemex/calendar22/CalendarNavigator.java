// Stand-in for the maker's library interface com.belvemex.calendar22.CalendarNavigator (not
// published anywhere): the methods its implementer (the dashboard's agenda tile) overrides.
package com.belvemex.calendar22;

import android.text.format.Time;

/**
 * A view that shows the calendar from a selected time on.
 */
public interface CalendarNavigator {
	void refresh();

	void refreshToNow();

	void onUnload();

	void setTime(Time time, boolean force);

	boolean getAllDay();

	long getSelectedTime();
}
