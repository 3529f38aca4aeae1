// Part of the stand-in for the maker's calendar module com.belvemex.calendar22 (not published
// anywhere): the calendar's entry, which opens the view chosen in its settings.
package com.belvemex.calendar22;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Opens the start view of the calendar settings (preferences_etb_start_view) and closes.
 */
public class LaunchActivity extends Activity {
	private static final Class<?>[] VIEWS = { MonthActivity.class, WeekActivity.class, DayActivity.class, AgendaActivity.class };

	/** An intent for the start view; index 3 (agenda) when the setting is unset. */
	static Intent startViewIntent(Context context) {
		int index = Integer.parseInt(CalendarPreferenceActivity.getCalendarPreferences(context)
				.getString("preferences_etb_start_view", "3"));
		return new Intent(context, VIEWS[index]);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		startActivity(startViewIntent(this));
		finish();
	}
}
