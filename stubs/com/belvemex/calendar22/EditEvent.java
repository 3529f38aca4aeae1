// Part of the stand-in for the maker's calendar module com.belvemex.calendar22 (not published
// anywhere): the event editor. It writes the Android calendar provider; when the app started it
// for a job (etb_extra_etb_call with etb_extra_job_id or etb_extra_create_job) it then links the
// event to the job through the app's provider content://com.belvemex.onthejob.events/events and
// returns etb_extra_job_id.
package com.belvemex.calendar22;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Creates an event (etb_extra_android_event_id 0) or edits one: title, start, end (as
 * "yyyy-MM-dd HH:mm"), place and description; a new event goes to the chosen writable calendar.
 */
public class EditEvent extends Activity {
	private static final Uri WHEN_PROVIDER_URI = Uri.parse("content://com.belvemex.onthejob.events/events");
	private final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);

	private long eventId;
	private EditText title, start, end, location, description;
	private Spinner calendarSpinner;
	private final List<Long> calendarIds = new ArrayList<Long>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		eventId = getIntent().getLongExtra("etb_extra_android_event_id", 0);

		LinearLayout form = new LinearLayout(this);
		form.setOrientation(LinearLayout.VERTICAL);
		form.setPadding(16, 16, 16, 16);
		TextView header = new TextView(this);
		header.setTextSize(18);
		header.setText(eventId > 0 ? "Edit event" : "New event");
		form.addView(header);
		title = field(form, "Title");
		start = field(form, "Start (yyyy-MM-dd HH:mm)");
		end = field(form, "End (yyyy-MM-dd HH:mm)");
		location = field(form, "Where");
		description = field(form, "Description");

		long startMillis = (System.currentTimeMillis() / 3600000L + 1) * 3600000L;
		long endMillis = startMillis + 3600000L;
		if (eventId > 0) {
			Cursor c = getContentResolver().query(ContentUris.withAppendedId(Events.CONTENT_URI, eventId),
					new String[] { Events.TITLE, Events.DTSTART, Events.DTEND, Events.EVENT_LOCATION, Events.DESCRIPTION }, null, null, null);
			if (c != null && c.moveToFirst()) {
				title.setText(c.getString(0));
				startMillis = c.getLong(1);
				endMillis = c.isNull(2) ? startMillis : c.getLong(2);
				location.setText(c.getString(3));
				description.setText(c.getString(4));
			}
			if (c != null)
				c.close();
		} else {
			calendarSpinner = new Spinner(this);
			List<String> names = new ArrayList<String>();
			Cursor c = getContentResolver().query(Calendars.CONTENT_URI,
					new String[] { Calendars._ID, Calendars.CALENDAR_DISPLAY_NAME },
					Calendars.CALENDAR_ACCESS_LEVEL + " >= ?", new String[] { String.valueOf(Calendars.CAL_ACCESS_CONTRIBUTOR) }, Calendars._ID);
			if (c != null) {
				while (c.moveToNext()) {
					calendarIds.add(c.getLong(0));
					names.add(c.getString(1));
				}
				c.close();
			}
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, names);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			calendarSpinner.setAdapter(adapter);
			label(form, "Calendar");
			form.addView(calendarSpinner);
		}
		start.setText(format.format(startMillis));
		end.setText(format.format(endMillis));

		LinearLayout buttons = new LinearLayout(this);
		Button save = new Button(this);
		save.setText("Save");
		save.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				save();
			}
		});
		Button cancel = new Button(this);
		cancel.setText("Cancel");
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		buttons.addView(save);
		buttons.addView(cancel);
		form.addView(buttons);
		ScrollView scroll = new ScrollView(this);
		scroll.addView(form);
		setContentView(scroll);
	}

	private void label(LinearLayout form, String text) {
		TextView label = new TextView(this);
		label.setText(text);
		form.addView(label);
	}

	private EditText field(LinearLayout form, String text) {
		label(form, text);
		EditText edit = new EditText(this);
		form.addView(edit);
		return edit;
	}

	/** Writes the event, links it to the job when asked, and closes. */
	void save() {
		long startMillis, endMillis;
		try {
			startMillis = format.parse(start.getText().toString().trim()).getTime();
			endMillis = format.parse(end.getText().toString().trim()).getTime();
		} catch (ParseException e) {
			Toast.makeText(this, "Enter dates as yyyy-MM-dd HH:mm", Toast.LENGTH_LONG).show();
			return;
		}
		if (endMillis < startMillis) {
			Toast.makeText(this, "The end is before the start", Toast.LENGTH_LONG).show();
			return;
		}
		ContentValues values = new ContentValues();
		values.put(Events.TITLE, title.getText().toString());
		values.put(Events.DTSTART, startMillis);
		values.put(Events.DTEND, endMillis);
		values.put(Events.EVENT_LOCATION, location.getText().toString());
		values.put(Events.DESCRIPTION, description.getText().toString());
		if (eventId > 0) {
			getContentResolver().update(ContentUris.withAppendedId(Events.CONTENT_URI, eventId), values, null, null);
		} else {
			if (calendarIds.isEmpty()) {
				Toast.makeText(this, "No editable calendar found", Toast.LENGTH_LONG).show();
				return;
			}
			values.put(Events.CALENDAR_ID, calendarIds.get(calendarSpinner.getSelectedItemPosition()));
			values.put(Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
			Uri uri = getContentResolver().insert(Events.CONTENT_URI, values);
			if (uri == null) {
				Toast.makeText(this, "The event could not be saved", Toast.LENGTH_LONG).show();
				return;
			}
			eventId = ContentUris.parseId(uri);
		}
		linkToJob(this, eventId);
		finish();
	}

	/**
	 * Sets the result etb_extra_job_id: the caller's job, or, when the app asked for a job
	 * (etb_extra_etb_call with a job id or etb_extra_create_job), the job the event was linked to
	 * through the app's events provider.
	 */
	static void linkToJob(Activity activity, long androidEventId) {
		Intent in = activity.getIntent();
		long jobId = in.getLongExtra("etb_extra_job_id", 0);
		boolean createJob = in.getBooleanExtra("etb_extra_create_job", false);
		if (in.getBooleanExtra("etb_extra_etb_call", false) && (jobId > 0 || createJob)) {
			ContentValues values = new ContentValues();
			values.put("cpd_ev_android_id", androidEventId);
			values.put("cpd_ev_owner_id", in.getLongExtra("etb_extra_owner_id", 0));
			values.put("cpd_ev_job_id", jobId);
			values.put("cpd_create_job", createJob);
			values.put("cpd_ev_contact_id", in.getLongExtra("etb_extra_contact_id", 0));
			try {
				// The answer is .../events/<eventId>/<jobId>/<contactId>.
				List<String> segments = activity.getContentResolver().insert(WHEN_PROVIDER_URI, values).getPathSegments();
				jobId = Long.parseLong(segments.get(segments.size() - 2));
			} catch (SQLException e) {
				Toast.makeText(activity, "The event could not be added to the job", Toast.LENGTH_LONG).show();
			}
		}
		Intent result = new Intent();
		result.putExtra("etb_extra_job_id", jobId);
		activity.setResult(RESULT_OK, result);
	}
}
