// Part of the stand-in for the maker's calendar module com.belvemex.calendar22 (not published
// anywhere): the calendar's entry for the app. It serves the actions the app sends with the
// extras of etbWhen.launchCalendar (etb_extra_etb_call, etb_extra_owner_id,
// etb_extra_android_event_id, etb_extra_contact_id, etb_extra_create_job, etb_extra_job_id,
// etb_extra_filter_on, etb_extra_where_clause, etb_extra_where_for_repeats_clause) and returns
// etb_extra_job_id.
package com.belvemex.calendar22;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.CalendarContract.Events;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

/**
 * INSERT and EDIT open EditEvent and pass its result on; PICK and SEARCH list the calendar's
 * events (with a search box) and link the tapped one to the caller's job; VIEW with a where
 * clause lists those events; CHOOSER offers the views; TIME_TICK opens the day view; any other
 * start opens the start view of the calendar settings.
 */
public class etbCalMain extends EventListActivity {
	private static final String[] CHOICES = { "Month", "Week", "Day", "Agenda", "Calendars to show", "Calendar settings" };
	private static final Class<?>[] CHOICE_CLASSES = { MonthActivity.class, WeekActivity.class, DayActivity.class,
			AgendaActivity.class, SelectCalendarsActivity.class, CalendarPreferenceActivity.class };

	private String action;
	private String where;
	private EditText search;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent in = getIntent();
		action = in.getAction() == null ? Intent.ACTION_VIEW : in.getAction();
		if (in.getBooleanExtra("etb_extra_filter_on", true))
			where = in.getStringExtra("etb_extra_where_clause");

		if (Intent.ACTION_INSERT.equals(action) || Intent.ACTION_EDIT.equals(action)) {
			Intent edit = new Intent(in);
			edit.setClass(this, EditEvent.class);
			if (Intent.ACTION_INSERT.equals(action))
				edit.putExtra("etb_extra_android_event_id", 0L);
			startActivityForResult(edit, 1);
		} else if (Intent.ACTION_PICK.equals(action) || Intent.ACTION_SEARCH.equals(action)) {
			search = new EditText(this);
			search.setHint("Search events");
			search.addTextChangedListener(new TextWatcher() {
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}

				public void afterTextChanged(Editable s) {
					load();
				}
			});
			root.addView(search, 1);
		} else if (Intent.ACTION_CHOOSER.equals(action)) {
			header.setText("Calendar");
			for (int i = 0; i < CHOICES.length; i++) {
				rows.add(CHOICES[i]);
				eventIds.add((long) i);
			}
			adapter.notifyDataSetChanged();
		} else if (!(Intent.ACTION_VIEW.equals(action) && where != null)) {
			startActivity(Intent.ACTION_TIME_TICK.equals(action) ? new Intent(this, DayActivity.class) : LaunchActivity.startViewIntent(this));
			finish();
		}
	}

	@Override
	protected void load() {
		String selection;
		List<String> args = new ArrayList<String>();
		if (search != null) {
			header.setText(Intent.ACTION_PICK.equals(action) ? "Pick an event" : "Search events");
			selection = Events.DELETED + " = 0";
			if (search.getText().length() > 0) {
				selection += " AND " + Events.TITLE + " LIKE ?";
				args.add("%" + search.getText() + "%");
			}
		} else if (Intent.ACTION_VIEW.equals(action) && where != null) {
			// The where clause is a list of event ids; the repeats clause a list of quoted sync ids
			// whose exceptions (events with that original sync id) belong to the list too.
			header.setText("Events");
			List<String> marks = new ArrayList<String>();
			for (String id : where.split(","))
				if (TextUtils.isDigitsOnly(id.trim()) && id.trim().length() > 0) {
					marks.add("?");
					args.add(id.trim());
				}
			selection = Events._ID + " IN (" + TextUtils.join(",", marks) + ")";
			String repeats = getIntent().getStringExtra("etb_extra_where_for_repeats_clause");
			if (!TextUtils.isEmpty(repeats)) {
				marks.clear();
				for (String syncId : repeats.split(",")) {
					// The app's view lists them as SQL quoted strings: 'key'.
					syncId = syncId.trim();
					if (syncId.length() >= 2 && syncId.startsWith("'") && syncId.endsWith("'"))
						syncId = syncId.substring(1, syncId.length() - 1).replace("''", "'");
					marks.add("?");
					args.add(syncId);
				}
				selection += " OR " + Events.ORIGINAL_SYNC_ID + " IN (" + TextUtils.join(",", marks) + ")";
			}
			selection = Events.DELETED + " = 0 AND (" + selection + ")";
		} else {
			return;
		}
		Cursor c = getContentResolver().query(Events.CONTENT_URI, new String[] { Events._ID, Events.TITLE, Events.DTSTART,
				Events.DTEND, Events.ALL_DAY, Events.EVENT_LOCATION }, selection, args.toArray(new String[0]), Events.DTSTART + " DESC");
		fill(c, Events._ID, Events.DTSTART, Events.DTEND);
	}

	@Override
	protected void onNewEvent() {
		Intent edit = new Intent(getIntent());
		edit.setAction(Intent.ACTION_INSERT);
		edit.setClass(this, EditEvent.class);
		edit.putExtra("etb_extra_android_event_id", 0L);
		startActivityForResult(edit, 1);
	}

	@Override
	protected void onEventClicked(long eventId) {
		if (Intent.ACTION_CHOOSER.equals(action)) {
			startActivity(new Intent(this, CHOICE_CLASSES[(int) eventId]));
		} else if (search != null) {
			EditEvent.linkToJob(this, eventId);
			finish();
		} else {
			super.onEventClicked(eventId);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 1) {
			if (resultCode == RESULT_OK || Intent.ACTION_INSERT.equals(action) || Intent.ACTION_EDIT.equals(action)) {
				setResult(resultCode, data);
				finish();
			}
		}
	}
}
