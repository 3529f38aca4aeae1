// Part of the stand-in for the maker's calendar module com.belvemex.calendar22 (not published
// anywhere): chooses the calendars whose events the views show (the calendars' visible column).
package com.belvemex.calendar22;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.CalendarContract.Calendars;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * One checked row per calendar; a tap shows or hides that calendar.
 */
public class SelectCalendarsActivity extends Activity {
	private final List<Long> calendarIds = new ArrayList<Long>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final ListView list = new ListView(this);
		list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		List<String> names = new ArrayList<String>();
		List<Boolean> visible = new ArrayList<Boolean>();
		Cursor c = getContentResolver().query(Calendars.CONTENT_URI,
				new String[] { Calendars._ID, Calendars.CALENDAR_DISPLAY_NAME, Calendars.VISIBLE }, null, null, Calendars._ID);
		if (c != null) {
			while (c.moveToNext()) {
				calendarIds.add(c.getLong(0));
				names.add(c.getString(1));
				visible.add(c.getInt(2) == 1);
			}
			c.close();
		}
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice, names));
		for (int i = 0; i < visible.size(); i++)
			list.setItemChecked(i, visible.get(i));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ContentValues values = new ContentValues();
				values.put(Calendars.VISIBLE, list.isItemChecked(position) ? 1 : 0);
				getContentResolver().update(ContentUris.withAppendedId(Calendars.CONTENT_URI, calendarIds.get(position)), values, null, null);
			}
		});
		setContentView(list);
	}
}
