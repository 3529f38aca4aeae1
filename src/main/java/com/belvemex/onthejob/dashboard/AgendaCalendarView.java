/*
 * A ListView that queries the calendar provider's Instances table for a window of a fixed number
 * of hours starting at selectedTime. Rows are ordered by start time and bound by AgendaAdapter.
 * goTo, refreshList and reload all build a new cursor and hand it to the adapter, which closes the
 * old one. release must be called to close the last cursor.
 */
package com.belvemex.onthejob.dashboard;

import android.app.Activity;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract.Attendees;
import android.provider.CalendarContract.Instances;
import android.text.format.Time;
import android.widget.ListView;

/**
 * The list of the dashboard's Agenda tile: the calendar's event instances from the selected time
 * on, for the given number of hours, read from the Android calendar provider.
 */
public class AgendaCalendarView extends ListView {

	private final Activity activity;
	private final int hours;
	private final AgendaAdapter adapter;
	/**
	 * Until goTo is called the window starts at the moment of construction.
	 */
	private long selectedTime = System.currentTimeMillis();
	private boolean hideDeclined = false;

	public AgendaCalendarView(Activity activity, int hours) {
		super(activity);
		this.activity = activity;
		this.hours = hours;
		adapter = new AgendaAdapter(activity);
		setAdapter(adapter);
	}

	public void setHideDeclinedEvents(boolean hideDeclined) {
		this.hideDeclined = hideDeclined;
	}

	/** Moves the agenda to the given time; reloads when forced or when the time changed. */
	public void goTo(Time time, boolean force) {
		long millis = time.toMillis(false);
		// Example: goTo on the same millisecond without force does nothing; a later time, or
		// force, moves the window and queries again.
		if (force || millis != selectedTime) {
			selectedTime = millis;
			reload(true);
		}
	}

	public long getSelectedTime() {
		return selectedTime;
	}

	public void refreshList() {
		reload(true);
	}

	/** Reads the instances again. */
	public void reload(boolean force) {
		Uri.Builder builder = Instances.CONTENT_URI.buildUpon();
		ContentUris.appendId(builder, selectedTime);
		// The end of the window is in long arithmetic, so large hour counts do not overflow.
		// Example: 24 hours adds 86,400,000 ms.
		ContentUris.appendId(builder, selectedTime + hours * 3600000L);
		// When hiding, a bound argument excludes rows whose status is declined. A change to
		// hideDeclined only takes effect on the next reload.
		String selection = hideDeclined ? Instances.SELF_ATTENDEE_STATUS + " <> ?" : null;
		String[] args = hideDeclined ? new String[] { String.valueOf(Attendees.ATTENDEE_STATUS_DECLINED) } : null;
		// Runs on the calling thread.
		Cursor cursor = activity.getContentResolver().query(builder.build(), AgendaAdapter.PROJECTION,
				selection, args, Instances.BEGIN + " ASC");
		// changeCursor closes the previous cursor, so each reload releases the last one.
		adapter.changeCursor(cursor);
	}

	/** Closes the cursor. */
	public void release() {
		// Swapping in null closes the current cursor and empties the list.
		adapter.changeCursor(null);
	}
}
