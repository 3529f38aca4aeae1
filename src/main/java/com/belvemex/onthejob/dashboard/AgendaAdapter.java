/*
 * Binds calendar instance rows to agenda list rows. newView builds each row once: an
 * etbDashAgendaItemView holding one TextView and a Tag. bindView fills the text from the cursor
 * and updates the row's Tag colour in place. The adapter starts without a cursor;
 * AgendaCalendarView supplies and replaces it through changeCursor.
 */
package com.belvemex.onthejob.dashboard;

import android.content.Context;
import android.database.Cursor;
import android.provider.CalendarContract.Attendees;
import android.provider.CalendarContract.Instances;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

/**
 * Rows of the dashboard agenda: one etbDashAgendaItemView per calendar event instance, with its
 * time, title and place. A declined event is veiled by its tag colour.
 */
public class AgendaAdapter extends CursorAdapter {

	/** The instance columns the rows show. */
	static final String[] PROJECTION = new String[] {
		Instances._ID, Instances.TITLE, Instances.BEGIN, Instances.END, Instances.ALL_DAY,
		Instances.EVENT_LOCATION, Instances.SELF_ATTENDEE_STATUS
	};

	/** What etbDashAgendaItemView paints over a row; 0 paints nothing. */
	public static class Tag {
		public int color;
	}

	public AgendaAdapter(Context context) {
		// Starts with no cursor. Flags 0 registers no content observer, so the list changes only
		// when a new cursor is swapped in.
		super(context, null, 0);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		etbDashAgendaItemView row = new etbDashAgendaItemView(context);
		TextView text = new TextView(context);
		// Opaque dark grey text (alpha FF).
		text.setTextColor(0xFF212121);
		// The single-argument setTextSize is in sp, so the size follows the user's font scale.
		text.setTextSize(14);
		// Padding is in raw pixels, not dp.
		text.setPadding(0, 4, 0, 4);
		row.addView(text);
		// Each row gets its own Tag object, which bindView then mutates instead of replacing.
		row.setTag(new Tag());
		return row;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		// Columns are looked up by name, so the order of PROJECTION does not matter. A column
		// missing from the cursor throws.
		long begin = cursor.getLong(cursor.getColumnIndexOrThrow(Instances.BEGIN));
		long end = cursor.getLong(cursor.getColumnIndexOrThrow(Instances.END));
		// ALL_DAY equal to 1 replaces the time range with "All day".
		String when = cursor.getInt(cursor.getColumnIndexOrThrow(Instances.ALL_DAY)) == 1 ? "All day"
				: DateUtils.formatDateRange(context, begin, end, DateUtils.FORMAT_SHOW_TIME);
		String title = cursor.getString(cursor.getColumnIndexOrThrow(Instances.TITLE));
		String where = cursor.getString(cursor.getColumnIndexOrThrow(Instances.EVENT_LOCATION));
		// Example: an all-day event with no title and no location reads "All day  (No title)".
		String text = when + "  " + (title == null || title.length() == 0 ? "(No title)" : title);
		if (where != null && where.length() > 0)
			text += "\n" + where;
		((TextView) ((ViewGroup) view).getChildAt(0)).setText(text);

		// Declined rows get 0x99FFFFFF, white at alpha 0x99 (153 of 255); any other status gets 0,
		// which paints nothing.
		boolean declined = cursor.getInt(cursor.getColumnIndexOrThrow(Instances.SELF_ATTENDEE_STATUS)) == Attendees.ATTENDEE_STATUS_DECLINED;
		((Tag) view.getTag()).color = declined ? 0x99FFFFFF : 0;
		// Forces a redraw so a changed Tag colour shows even when the text stayed the same.
		view.invalidate();
	}
}
