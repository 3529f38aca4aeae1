// Stand-in for the maker's library class com.belvemex.android.provider.Calendar (not published
// anywhere): the calendar provider names the app uses, pointed at Android's own CalendarContract.
package com.belvemex.android.provider;

import android.net.Uri;
import android.provider.CalendarContract;

/**
 * Uris and column names of the Android calendar provider (authority com.android.calendar).
 */
public final class Calendar {
	public static final Uri CONTENT_URI = CalendarContract.CONTENT_URI;

	public static final class Calendars {
		public static final Uri CONTENT_URI = CalendarContract.Calendars.CONTENT_URI;
		public static final String ACCESS_LEVEL = CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL;
		public static final String COLOR = CalendarContract.Calendars.CALENDAR_COLOR;
		public static final String DISPLAY_NAME = CalendarContract.Calendars.CALENDAR_DISPLAY_NAME;
	}

	public static final class Events {
		public static final Uri CONTENT_URI = CalendarContract.Events.CONTENT_URI;
	}
}
