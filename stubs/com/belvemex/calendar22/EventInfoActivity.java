// Part of the stand-in for the maker's calendar module com.belvemex.calendar22 (not published
// anywhere): shows one event, with the app's JobEventsLayout listing the jobs it is linked to.
package com.belvemex.calendar22;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.CalendarContract.Events;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.belvemex.onthejob.JobEventsLayout;

/**
 * The event of etb_extra_android_event_id: title, time, place, description, its jobs, and Edit.
 */
public class EventInfoActivity extends Activity {
	private long eventId;
	private LinearLayout content;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		eventId = getIntent().getLongExtra("etb_extra_android_event_id", 0);
		content = new LinearLayout(this);
		content.setOrientation(LinearLayout.VERTICAL);
		content.setPadding(16, 16, 16, 16);
		ScrollView scroll = new ScrollView(this);
		scroll.addView(content);
		setContentView(scroll);
	}

	@Override
	protected void onResume() {
		super.onResume();
		content.removeAllViews();
		Cursor c = getContentResolver().query(ContentUris.withAppendedId(Events.CONTENT_URI, eventId),
				new String[] { Events.TITLE, Events.DTSTART, Events.DTEND, Events.ALL_DAY, Events.EVENT_LOCATION,
						Events.DESCRIPTION, Events._SYNC_ID }, null, null, null);
		if (c == null || !c.moveToFirst()) {
			addText("This event is not in the calendar.", 16);
			if (c != null)
				c.close();
			return;
		}
		addText(EventListActivity.describe(this, c.getString(0), c.getLong(1), c.getLong(2), c.getInt(3) == 1, c.getString(4)), 18);
		if (c.getString(5) != null)
			addText(c.getString(5), 14);
		String syncId = c.getString(6);
		c.close();

		Button edit = new Button(this);
		edit.setText("Edit");
		edit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(EventInfoActivity.this, EditEvent.class);
				intent.putExtra("etb_extra_android_event_id", eventId);
				startActivity(intent);
			}
		});
		content.addView(edit);
		content.addView(new JobEventsLayout(this, eventId, syncId));
	}

	private void addText(String text, int size) {
		TextView view = new TextView(this);
		view.setText(text);
		view.setTextSize(size);
		content.addView(view);
	}
}
