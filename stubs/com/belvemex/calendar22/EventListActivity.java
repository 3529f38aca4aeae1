// Part of the stand-in for the maker's calendar module com.belvemex.calendar22 (not published
// anywhere): the plain event list that the stand-in's Day, Week, Month and Agenda views and
// etbCalMain share. Built in code; reads the Android calendar provider.
package com.belvemex.calendar22;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract.Instances;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * A header, a "New event" button and a list of events; a tap opens the event.
 */
public class EventListActivity extends Activity {
	protected LinearLayout root;
	protected TextView header;
	protected ListView list;
	protected final ArrayList<Long> eventIds = new ArrayList<Long>();
	protected final ArrayList<String> rows = new ArrayList<String>();
	protected ArrayAdapter<String> adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		header = new TextView(this);
		header.setTextSize(18);
		header.setPadding(16, 16, 16, 16);
		root.addView(header);
		Button add = new Button(this);
		add.setText("New event");
		add.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onNewEvent();
			}
		});
		root.addView(add);
		list = new ListView(this);
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				onEventClicked(eventIds.get(position));
			}
		});
		root.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		setContentView(root);
	}

	@Override
	protected void onResume() {
		super.onResume();
		load();
	}

	/** Lists the events; each view reads its own range. */
	protected void load() {
	}

	protected void onNewEvent() {
		startActivity(new Intent(this, EditEvent.class));
	}

	protected void onEventClicked(long eventId) {
		Intent intent = new Intent(this, EventInfoActivity.class);
		intent.putExtra("etb_extra_android_event_id", eventId);
		startActivity(intent);
	}

	/** Lists the event instances that start or run between begin and end. */
	protected void showInstances(String title, long begin, long end) {
		header.setText(title);
		Uri.Builder builder = Instances.CONTENT_URI.buildUpon();
		ContentUris.appendId(builder, begin);
		ContentUris.appendId(builder, end);
		Cursor c = getContentResolver().query(builder.build(), new String[] { Instances.EVENT_ID, Instances.TITLE,
				Instances.BEGIN, Instances.END, Instances.ALL_DAY, Instances.EVENT_LOCATION }, null, null, Instances.BEGIN + " ASC");
		fill(c, Instances.EVENT_ID, Instances.BEGIN, Instances.END);
	}

	/** Fills the list from a cursor with title, all-day and location columns and the named id, start and end columns. */
	protected void fill(Cursor c, String idColumn, String beginColumn, String endColumn) {
		eventIds.clear();
		rows.clear();
		if (c != null) {
			while (c.moveToNext()) {
				eventIds.add(c.getLong(c.getColumnIndexOrThrow(idColumn)));
				rows.add(describe(this, c.getString(c.getColumnIndexOrThrow("title")),
						c.getLong(c.getColumnIndexOrThrow(beginColumn)), c.getLong(c.getColumnIndexOrThrow(endColumn)),
						c.getInt(c.getColumnIndexOrThrow("allDay")) == 1, c.getString(c.getColumnIndexOrThrow("eventLocation"))));
			}
			c.close();
		}
		if (rows.isEmpty())
			header.append("\nNo events");
		adapter.notifyDataSetChanged();
	}

	/** "Title", then the date range and the place on a second line. */
	static String describe(Context context, String title, long begin, long end, boolean allDay, String location) {
		int flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_ABBREV_ALL
				| (allDay ? DateUtils.FORMAT_UTC : DateUtils.FORMAT_SHOW_TIME);
		String text = (TextUtils.isEmpty(title) ? "(No title)" : title) + "\n"
				+ DateUtils.formatDateRange(context, begin, Math.max(begin, end), flags);
		if (!TextUtils.isEmpty(location))
			text += " · " + location;
		return text;
	}

	/** Midnight at the start of today. */
	static java.util.Calendar startOfToday() {
		java.util.Calendar cal = java.util.Calendar.getInstance();
		cal.set(java.util.Calendar.HOUR_OF_DAY, 0);
		cal.set(java.util.Calendar.MINUTE, 0);
		cal.set(java.util.Calendar.SECOND, 0);
		cal.set(java.util.Calendar.MILLISECOND, 0);
		return cal;
	}

	/** Lists the instances from the start of the range for the given amount of the calendar field. */
	protected void showRange(String title, java.util.Calendar start, int field, int amount) {
		long begin = start.getTimeInMillis();
		start.add(field, amount);
		showInstances(title + DateUtils.formatDateTime(this, begin, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_WEEKDAY),
				begin, start.getTimeInMillis());
	}
}
