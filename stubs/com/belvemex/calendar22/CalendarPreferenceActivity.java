// Stand-in for the maker's library class com.belvemex.calendar22.CalendarPreferenceActivity (not
// published anywhere): the calendar's settings screen and the preferences file its callers read.
package com.belvemex.calendar22;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;

/**
 * Calendar settings: the view the calendar opens with (preferences_etb_start_view, an index into
 * etbApplication.activityClassNames: 0 month, 1 week, 2 day, 3 agenda) and whether declined
 * events are hidden (preferences_hide_declined).
 */
@SuppressWarnings("deprecation")
public class CalendarPreferenceActivity extends PreferenceActivity {
	static final String PREFS_NAME = "com.belvemex.calendar22_preferences";

	public static SharedPreferences getCalendarPreferences(Context context) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	/** Writes the defaults of the settings that are not set yet. */
	public static void initDefaults(Context context) {
		SharedPreferences prefs = getCalendarPreferences(context);
		SharedPreferences.Editor edit = prefs.edit();
		if (!prefs.contains("preferences_etb_start_view"))
			edit.putString("preferences_etb_start_view", "3");
		if (!prefs.contains("preferences_hide_declined"))
			edit.putBoolean("preferences_hide_declined", false);
		edit.apply();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getPreferenceManager().setSharedPreferencesName(PREFS_NAME);
		PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(this);

		ListPreference startView = new ListPreference(this);
		startView.setKey("preferences_etb_start_view");
		startView.setTitle("Start view");
		startView.setEntries(new String[] { "Month", "Week", "Day", "Agenda" });
		startView.setEntryValues(new String[] { "0", "1", "2", "3" });
		startView.setDefaultValue("3");
		startView.setSummary("%s");
		screen.addPreference(startView);

		CheckBoxPreference hideDeclined = new CheckBoxPreference(this);
		hideDeclined.setKey("preferences_hide_declined");
		hideDeclined.setTitle("Hide declined events");
		hideDeclined.setDefaultValue(false);
		screen.addPreference(hideDeclined);

		setPreferenceScreen(screen);
	}
}
