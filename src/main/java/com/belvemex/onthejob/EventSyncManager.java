/*
 * Keeps the app's tbtEvents table in step with the Android calendar provider. Calendar rows are
 * copied by eventValues and found again by findAndroidEvent: first the stored id, checked against
 * the sync key, then a sync-key search. Bulk matching runs from syncAndroidEventsFull into
 * matchEvents, either directly or from CalendarChangeObserver through the background processor.
 * refreshEventDisplay gathers the contacts, places and descriptions of an event's jobs through
 * matchJobs, stores them in tbtEvents, and writes them to the calendar event where it lacks them.
 * All members are static and share only the database and the content resolver.
 */
package com.belvemex.onthejob;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Events;
import android.text.TextUtils;
import android.util.Log;

import com.belvemex.onthejob.permissions.Permissions;
import com.belvemex.onthejob.sync.etbSyncService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.TimeZone;

/**
 * Links Android calendar events with jobs. Each linked calendar event has a copy in tbtEvents
 * (tbtXref joins it to jobs, tbtSchedule.tbscEventId to schedule slots); this class creates those
 * rows, matches them back to the calendar (by event id, else by sync key), keeps their display
 * texts, removes links, and formats events for the job screens and reports.
 */
public class EventSyncManager {
	private static final String LOG_TAG = "EventSyncManager";

	/** Calendar event columns that are copied into tbtEvents. */
	private static final String[] EVENT_PROJECTION = new String[] {
		Events._ID, Events.TITLE, Events.DTSTART, Events.DTEND, Events.DURATION, Events.ALL_DAY,
		Events.RRULE, Events.EVENT_TIMEZONE, Events.EVENT_LOCATION, Events.DESCRIPTION,
		Events.ORGANIZER, Events._SYNC_ID, Events.ACCOUNT_NAME, Events.ACCOUNT_TYPE
	};

	/** Events of the given jobs: linked through tbtXref or through a schedule slot. */
	private static final String JOB_EVENTS_SQL =
		"SELECT tbxrSlaveId FROM tbtXref WHERE tbxrMasterName = 'tbtJobs' AND tbxrSlaveName = 'tbtEvents'" +
		" AND tbxrMasterId IN (%1$s)" +
		" UNION SELECT tbscEventId FROM tbtSchedule WHERE tbscEventId > 0 AND tbscJobId IN (%1$s)";

	/** Jobs linked to one row of the given slave table. */
	private static final String JOBS_OF_SLAVE_SQL =
		"SELECT tbxrMasterId FROM tbtXref WHERE tbxrMasterName = 'tbtJobs' AND tbxrSlaveName = '%s' AND tbxrSlaveId = ?";

	/** What a refresh is for: one event, or the events of a job, job item, location or contact. */
	public enum EntityType { EVENT, JOB, JOB_ITEM, LOCATION, CONTACT }

	/** The same kinds, as etbAsyncTaskProcessor receives them by ordinal. */
	public enum UpdateType { EVENT, JOB, JOB_ITEM, LOCATION, CONTACT }

	/** The type etbApplication keeps as its settings listener; no caller uses members of it. */
	public interface SyncKeyColumns {
	}

	/** Texts that describe an event through the jobs it is linked to. */
	public static class EventMatch {
		/**
		 * Every text starts empty rather than null, so callers can join or compare them without
		 * null checks.
		 */
		public String displayTitle = "";
		public String displayWhere = "";
		public String contactNames = "";
		public String descriptions = "";
	}

	/** Starts a background match when the calendar changes outside a sync. */
	public static class CalendarChangeObserver extends ContentObserver {
		Context ctx = null;

		public CalendarChangeObserver(Handler handler, Context ctx) {
			super(handler);
			this.ctx = ctx;
		}

		@Override
		public void onChange(boolean selfChange) {
			// The older callback forwards to the Uri form, so both take the same path; the uri is
			// never read.
			onChange(selfChange, null);
		}

		@Override
		public void onChange(boolean selfChange, Uri uri) {
			// While etbApplication reports a sync as active, the change is ignored, so calendar
			// writes made during a sync start no extra match.
			if (!etbApplication.isSyncActive()) {
				EventSyncManager.startEventMatchingInBackground(ctx);
			}
		}
	}

	// ==================================================================================================
	// Calendar events and their tbtEvents rows
	// ==================================================================================================

	/** The calendar event with this id (not deleted), with the columns tbtEvents copies. */
	public static Cursor queryEventById(Context ctx, Long androidEventId) {
		// Rows the provider flags as deleted are left out, so an empty cursor means no live event.
		// The caller must close the cursor.
		return ctx.getContentResolver().query(ContentUris.withAppendedId(Events.CONTENT_URI, androidEventId),
				EVENT_PROJECTION, Events.DELETED + " = 0", null, null);
	}

	/** The tbtEvents rows that copy the calendar event with this id. */
	public static Cursor queryEventRowsById(SQLiteDatabase db, Long androidEventId) {
		// Several tbtEvents rows may copy one calendar event, which is why matchEventDetails walks
		// the whole cursor.
		return db.query("tbtEvents", null, "tbevAndroidId = ?", new String[] { String.valueOf(androidEventId) }, null, null, null);
	}

	/** Saves the calendar event under the cursor as a new tbtEvents row; returns its id. */
	public static Long saveEventFromCursor(Context ctx, Cursor eventCursor, Long syncOwnerId) {
		// withDetails is true, so this path needs the organizer, description and guest columns to
		// exist in tbtEvents.
		ContentValues values = eventValues(ctx, eventCursor, true);
		values.put("_syncOwnerContactId", syncOwnerId);
		return SyncDatabase.insertSynced(ctx, JobQueries.getDatabase(ctx), "tbtEvents", null, values);
	}

	/** Whether a schedule slot holds this event. */
	public static boolean hasScheduleEntries(Context ctx, SQLiteDatabase db, Long eventId) {
		// Only the count matters: any slot pointing at this event id makes the result true.
		return DatabaseUtils.queryNumEntries(db, "tbtSchedule", "tbscEventId = ?", new String[] { String.valueOf(eventId) }) > 0;
	}

	/** The calendar event id stored on a tbtEvents row; null without such a row. */
	public static Long lookupEventId(SQLiteDatabase db, Long eventId) {
		Cursor c = db.query("tbtEvents", new String[] { "tbevAndroidId" }, "_id = ?", new String[] { String.valueOf(eventId) }, null, null, null);
		// The result is null only when no tbtEvents row has this _id.
		Long result = c.moveToFirst() ? c.getLong(0) : null;
		c.close();
		return result;
	}

	/**
	 * The id of the calendar event that a tbtEvents row copies, matched again if the stored id no
	 * longer holds it; 0 when the event is not in this device's calendar.
	 */
	public static Long resolveEventId(Context ctx, SQLiteDatabase db, Long eventId) {
		// Stays 0 when the row is missing, full calendar permission is absent, or no calendar
		// event matches.
		Long androidId = 0L;
		Cursor row = db.query("tbtEvents", null, "_id = ?", new String[] { String.valueOf(eventId) }, null, null, null);
		// Without the permission the calendar is never queried.
		if (row.moveToFirst() && Permissions.hasTopicPermissions(ctx, "perm_topic_full_calendar")) {
			Cursor ev = findAndroidEvent(ctx, row);
			if (ev != null) {
				androidId = ev.getLong(ev.getColumnIndexOrThrow(Events._ID));
				// A calendar id that differs from the stored one means the match came through the
				// sync key. The row is then rewritten with the event's current values, new id
				// included; an unchanged id writes nothing.
				if (androidId != row.getLong(row.getColumnIndexOrThrow("tbevAndroidId")))
					SyncDatabase.updateSynced(ctx, db, "tbtEvents", eventValues(ctx, ev, true), "_id = ?", new String[] { String.valueOf(eventId) });
				// findAndroidEvent hands over an open cursor, so it is closed here.
				ev.close();
			}
		}
		row.close();
		return androidId;
	}

	/**
	 * Adds an event to a calendar and saves its tbtEvents row; returns the row id, 0 if the event
	 * could not be added. The title is filled later from the linked job.
	 */
	public static Long createCalendarEvent(Context ctx, Long syncOwnerId, Long calendarId, String timezone, Long startAt, Long endAt, String account) {
		// A null, zero or negative calendar id returns 0 before anything is written.
		if (calendarId == null || calendarId <= 0)
			return 0L;
		ContentValues values = new ContentValues();
		values.put(Events.CALENDAR_ID, calendarId);
		values.put(Events.DTSTART, startAt);
		values.put(Events.DTEND, endAt);
		// A null or empty timezone falls back to the device's default zone id.
		values.put(Events.EVENT_TIMEZONE, TextUtils.isEmpty(timezone) ? TimeZone.getDefault().getID() : timezone);
		// When given, the account is stored as the event's organizer.
		if (account != null)
			values.put(Events.ORGANIZER, account);
		Uri uri = ctx.getContentResolver().insert(Events.CONTENT_URI, values);
		// A null uri means the provider did not insert the event; nothing is saved and 0 is
		// returned.
		if (uri == null)
			return 0L;

		Long eventId = 0L;
		// The new event is read back from the provider, so tbtEvents stores the values as the
		// calendar filled them, not just the few set above.
		Cursor c = queryEventById(ctx, ContentUris.parseId(uri));
		// If the read-back finds no row, 0 is returned even though the calendar event was created.
		if (c != null && c.moveToFirst())
			eventId = saveEventFromCursor(ctx, c, syncOwnerId);
		if (c != null)
			c.close();
		return eventId;
	}

	/** The tbtEvents values for the calendar event under the cursor. */
	private static ContentValues eventValues(Context ctx, Cursor c, boolean withDetails) {
		ContentValues values = new ContentValues();
		long androidId = c.getLong(c.getColumnIndexOrThrow(Events._ID));
		values.put("tbevAndroidId", androidId);
		// The local key is the same calendar id, stored as text.
		values.put("tbevAndroidLocalKey", String.valueOf(androidId));
		values.put("tbevAndroidTitle", c.getString(c.getColumnIndexOrThrow(Events.TITLE)));
		values.put("tbevAndroidDtstart", c.getLong(c.getColumnIndexOrThrow(Events.DTSTART)));
		values.put("tbevAndroidDtend", c.getLong(c.getColumnIndexOrThrow(Events.DTEND)));
		values.put("tbevAndroidDuration", c.getString(c.getColumnIndexOrThrow(Events.DURATION)));
		values.put("tbevAndroidAllDay", c.getInt(c.getColumnIndexOrThrow(Events.ALL_DAY)));
		values.put("tbevAndroidRrule", c.getString(c.getColumnIndexOrThrow(Events.RRULE)));
		values.put("tbevAndroidTimezone", c.getString(c.getColumnIndexOrThrow(Events.EVENT_TIMEZONE)));
		values.put("tbevAndroidLocation", c.getString(c.getColumnIndexOrThrow(Events.EVENT_LOCATION)));
		values.put("tbevAndroidSyncKey", c.getString(c.getColumnIndexOrThrow(Events._SYNC_ID)));
		values.put("tbevAndroidAccount", c.getString(c.getColumnIndexOrThrow(Events.ACCOUNT_NAME)));
		values.put("tbevAndroidAccountType", c.getString(c.getColumnIndexOrThrow(Events.ACCOUNT_TYPE)));
		// Every event found in the calendar marks its row active again, undoing a deactivation by
		// matchEvents.
		values.put("tbevActive", 1);
		// The organizer, description and guest columns came with DB version 29.
		if (withDetails) {
			values.put("tbevAndroidOrganizer", c.getString(c.getColumnIndexOrThrow(Events.ORGANIZER)));
			values.put("tbevAndroidDescription", c.getString(c.getColumnIndexOrThrow(Events.DESCRIPTION)));
			ArrayList<String> guests = new ArrayList<String>();
			// Guests are read from the attendees of the same event. Blank emails are skipped and
			// the rest joined by a comma with no space, so two attendees give two addresses joined
			// by ",". No attendees, or a null cursor, store an empty string.
			Cursor a = ctx.getContentResolver().query(CalendarContract.Attendees.CONTENT_URI,
					new String[] { CalendarContract.Attendees.ATTENDEE_EMAIL },
					CalendarContract.Attendees.EVENT_ID + " = ?", new String[] { String.valueOf(androidId) }, null);
			if (a != null) {
				while (a.moveToNext())
					if (!TextUtils.isEmpty(a.getString(0)))
						guests.add(a.getString(0));
				a.close();
			}
			values.put("tbevAndroidGuests", TextUtils.join(",", guests));
		}
		return values;
	}

	/**
	 * The calendar event that a tbtEvents row copies: the stored id if its sync key still agrees,
	 * else the event with the same sync key (only the part after the last '/' counts); null if none.
	 */
	private static Cursor findAndroidEvent(Context ctx, Cursor row) {
		long androidId = row.getLong(row.getColumnIndexOrThrow("tbevAndroidId"));
		String syncKey = row.getString(row.getColumnIndexOrThrow("tbevAndroidSyncKey"));
		// An id of 0, which matchEvents stores when an event vanishes, goes straight to the
		// sync-key search.
		if (androidId > 0) {
			Cursor c = queryEventById(ctx, androidId);
			// The stored id counts only if the row has no sync key or the key tails agree. An id
			// now held by another event fails this check and falls through to the key search.
			if (c != null && c.moveToFirst()
					&& (syncKey == null || TextUtils.equals(keyTail(syncKey), keyTail(c.getString(c.getColumnIndexOrThrow(Events._SYNC_ID))))))
				return c;
			if (c != null)
				c.close();
		}
		// A blank sync key ends the search with null.
		if (!TextUtils.isEmpty(syncKey)) {
			Cursor c = ctx.getContentResolver().query(Events.CONTENT_URI, EVENT_PROJECTION,
					Events._SYNC_ID + " LIKE ? AND " + Events.DELETED + " = 0", new String[] { "%" + keyTail(syncKey) }, null);
			// On success the cursor is returned open and positioned on its first row, and the
			// caller must close it.
			if (c != null && c.moveToFirst())
				return c;
			if (c != null)
				c.close();
		}
		return null;
	}

	private static String keyTail(String key) {
		// A key without '/' is kept whole because lastIndexOf gives -1 and substring starts at 0;
		// "x/y" gives "y".
		return key == null ? null : key.substring(key.lastIndexOf('/') + 1);
	}

	public static boolean hasTbtEvents(SQLiteDatabase db) {
		// Only rows still tied to a calendar event count; rows whose id was zeroed are left out.
		return DatabaseUtils.queryNumEntries(db, "tbtEvents", "tbevAndroidId > 0") > 0;
	}

	public static boolean hasTbtEventsUnfiltered(SQLiteDatabase db) {
		// Counts every row, including rows whose calendar event is gone.
		return DatabaseUtils.queryNumEntries(db, "tbtEvents") > 0;
	}

	// ==================================================================================================
	// Matching tbtEvents with the calendar
	// ==================================================================================================

	public static void startEventMatchingInBackground(Context ctx) {
		// Only the application context goes into the thread, so an activity passed as ctx is not
		// kept alive by it.
		final Context appContext = ctx.getApplicationContext();
		Thread t = new Thread() {
			@Override
			public void run() {
				try {
					// From API 26 background services cannot be started freely, so the work goes
					// through the dispatcher there.
					if (Build.VERSION.SDK_INT >= 26) {
						etbAsyncTaskDispatcher.enqueueJob(appContext, 300);
					} else {
						Intent svc = new Intent(appContext, etbAsyncTaskProcessor.class);
						svc.putExtra("etb_extra_when_service_type", "etb_extra_when_service_type_match_android_events");
						appContext.startService(svc);
					}
				} catch (Exception ex) {
					Log.e(LOG_TAG, "startEventMatchingInBackground: failed to start the event match");
					ex.printStackTrace();
				}
			}
		};
		// The thread only hands the work off at minimum priority; the matching itself runs in the
		// started component.
		t.setPriority(Thread.MIN_PRIORITY);
		t.start();
	}

	public static void syncAndroidEvents(Context ctx, SQLiteDatabase db) {
		// The shorthand waits first, refreshes display texts and lets changed rows start a sync.
		syncAndroidEventsFull(ctx, db, true, true, true);
	}

	public static void syncAndroidEventsWithOptions(Context ctx, SQLiteDatabase db, boolean waitBefore, boolean refreshDisplay) {
		syncAndroidEventsFull(ctx, db, waitBefore, refreshDisplay, true);
	}

	/**
	 * Matches every tbtEvents row with the calendar and copies the event's current values into it.
	 * A row whose event is gone gets calendar id 0, and is marked inactive if it was made here.
	 * @param refreshDisplay also rebuild the display texts of the matched events
	 * @param syncRefresh let the changed rows start a sync
	 */
	public static synchronized void syncAndroidEventsFull(Context ctx, SQLiteDatabase db, boolean waitBefore, boolean refreshDisplay, boolean syncRefresh) {
		// The method is synchronized on the class, so two full matches never overlap.
		// matchEventsForUpgrade takes no lock and can run beside one.
		if (!Permissions.hasTopicPermissions(ctx, "perm_topic_full_calendar"))
			return;
		// With no database passed in and none available, the method returns without matching.
		if (db == null)
			db = JobQueries.getDatabase(ctx);
		if (db == null)
			return;
		// The optional pause delays the match by 1500 ms. An interruption only ends the wait
		// early; the match still runs.
		if (waitBefore) {
			try {
				Thread.sleep(1500);
			} catch (InterruptedException ex) {
			}
		}
		// withDetails is true here, but matchEvents still checks per table that the detail columns
		// exist.
		matchEvents(ctx, db, true, refreshDisplay, syncRefresh);
	}

	/** The match of DB version 29, which runs before tbtEvents has its organizer, description and guest columns. */
	public static void matchEventsForUpgrade(Context ctx, SQLiteDatabase db) {
		if (Permissions.hasTopicPermissions(ctx, "perm_topic_full_calendar"))
			matchEvents(ctx, db, false, false, false);
	}

	private static void matchEvents(Context ctx, SQLiteDatabase db, boolean withDetails, boolean refreshDisplay, boolean syncRefresh) {
		// Every row is visited, inactive ones too, so a row whose event reappears becomes active
		// again.
		Cursor rows = db.query("tbtEvents", null, null, null, null, null, null);
		while (rows.moveToNext()) {
			String[] idArg = new String[] { rows.getString(rows.getColumnIndexOrThrow("_id")) };
			Cursor ev = findAndroidEvent(ctx, rows);
			ContentValues values;
			if (ev != null) {
				// tbtEvents has the detail columns from the DB version 29 step on (an upgrade writes the version last).
				values = eventValues(ctx, ev, withDetails && rows.getColumnIndex("tbevAndroidOrganizer") >= 0);
				ev.close();
			} else {
				values = new ContentValues();
				// The calendar id is zeroed for a row whose event is gone, so later lookups go by
				// sync key alone.
				values.put("tbevAndroidId", 0);
				// A row with a non-zero _syncCreatorContactId keeps its active flag even though
				// its event is gone.
				if (rows.getLong(rows.getColumnIndexOrThrow("_syncCreatorContactId")) == 0)
					values.put("tbevActive", 0);
			}
			// Every row is written once per match, even when the values hold only the zeroed id.
			SyncDatabase.updateSynced(ctx, db, "tbtEvents", values, "_id = ?", idArg, true, syncRefresh);
			// Display texts are rebuilt only for matched rows. androidToEtc is false because the
			// calendar values were copied just above.
			if (refreshDisplay && ev != null)
				refreshEventDisplay(ctx, db, rows.getLong(rows.getColumnIndexOrThrow("_id")), false);
		}
		rows.close();
	}

	/** Deletes the tbtEvents rows that no job link and no schedule slot holds. */
	public static void removeOrphanEvents(Context ctx, SQLiteDatabase db, boolean recordEvent) {
		// NULL slot ids are filtered out of the second subquery because a NOT IN list containing
		// NULL matches no row at all. Links from any master table keep a row, not only job links.
		SyncDatabase.deleteSynced(ctx, db, "tbtEvents",
				"_id NOT IN (SELECT tbxrSlaveId FROM tbtXref WHERE tbxrSlaveName = 'tbtEvents')" +
				" AND _id NOT IN (SELECT tbscEventId FROM tbtSchedule WHERE tbscEventId IS NOT NULL)",
				(String[]) null, recordEvent);
	}

	// ==================================================================================================
	// Display texts
	// ==================================================================================================

	/** Refreshes the events of a job, job item, location, contact or the one event, here or in the background. */
	public static void refreshEntityEvents(Context ctx, EntityType type, Long id, boolean asynchronous) {
		// The synchronous path runs on the caller's thread against the app database, with
		// androidToEtc true.
		if (!asynchronous) {
			refreshEntityEventsWithOptions(ctx, null, type, id, true);
			return;
		}
		final Context appContext = ctx.getApplicationContext();
		Intent svc = new Intent(appContext, etbAsyncTaskProcessor.class);
		svc.putExtra("etb_extra_when_service_type", "etb_extra_when_service_type_verify_event_data");
		// The type travels as an ordinal, so EntityType and UpdateType must declare the same
		// constants in the same order.
		svc.putExtra("etb_extra_when_service_data_update_type", type.ordinal());
		// The id is unboxed here, so the asynchronous path needs a non-null id.
		svc.putExtra("etb_extra_when_service_data_id", id.longValue());
		try {
			appContext.startService(svc);
		} catch (IllegalStateException ex) {
			// API 26+ refuses background service starts: refresh on a thread instead.
			new Thread() {
				@Override
				public void run() {
					refreshEntityEventsWithOptions(appContext, null, type, id, true);
				}
			}.start();
		}
	}

	public static void refreshEntityEventsNow(Context ctx, SQLiteDatabase db, UpdateType type, Long id) {
		// Maps by position: UpdateType.JOB_ITEM has ordinal 2 and becomes EntityType.values()[2],
		// which is JOB_ITEM only while both enums keep the same order.
		refreshEntityEventsWithOptions(ctx, db, EntityType.values()[type.ordinal()], id, true);
	}

	/**
	 * Rebuilds the display texts of the entity's events.
	 * @param androidToEtc first copy the calendar's current values of each event into tbtEvents
	 */
	public static void refreshEntityEventsWithOptions(Context ctx, SQLiteDatabase db, EntityType type, Long id, boolean androidToEtc) {
		// A null db is replaced by the app database, as in the other public entry points.
		if (db == null)
			db = JobQueries.getDatabase(ctx);
		String[] args = new String[] { String.valueOf(id) };
		String sql;
		switch (type) {
		case EVENT:
			sql = "SELECT _id FROM tbtEvents WHERE _id = ?";
			break;
		case JOB:
			// The one "?" fills both IN lists, so the id is passed twice. For job 7 the query
			// keeps events with tbxrMasterId IN (7) together with slots where tbscJobId IN (7).
			sql = String.format(JOB_EVENTS_SQL, "?");
			args = new String[] { args[0], args[0] };
			break;
		case JOB_ITEM:
			// Only schedule slots link events to job items, and tbscEventId > 0 drops slots
			// without an event.
			sql = "SELECT tbscEventId FROM tbtSchedule WHERE tbscEventId > 0 AND tbscJobItemId = ?";
			break;
		default:
			// For a location or contact, each IN list becomes the subquery of jobs linked to it.
			// Events are found through those jobs, not through a direct link, and each subquery
			// carries one "?", so the id is passed twice.
			sql = String.format(JOB_EVENTS_SQL, String.format(JOBS_OF_SLAVE_SQL, type == EntityType.LOCATION ? "tbtLocations" : "tbtContacts"));
			args = new String[] { args[0], args[0] };
			break;
		}
		// The ids are collected and the cursor closed before refreshEventDisplay starts writing to
		// the tables it reads.
		List<Long> eventIds = new ArrayList<Long>();
		Cursor c = db.rawQuery(sql, args);
		while (c.moveToNext())
			eventIds.add(c.getLong(0));
		c.close();
		for (Long eventId : eventIds)
			refreshEventDisplay(ctx, db, eventId, androidToEtc);
	}

	/**
	 * Stores the display title and place of one event, from its jobs; a calendar event with no
	 * title or place of its own gets them too.
	 */
	private static void refreshEventDisplay(Context ctx, SQLiteDatabase db, long eventId, boolean androidToEtc) {
		String[] idArg = new String[] { String.valueOf(eventId) };
		// Without full calendar permission only the tbtEvents display columns are written; the
		// calendar is neither read nor changed.
		boolean calendarAccess = Permissions.hasTopicPermissions(ctx, "perm_topic_full_calendar");
		Cursor row = db.query("tbtEvents", null, "_id = ?", idArg, null, null, null);
		if (!row.moveToFirst()) {
			row.close();
			return;
		}
		Cursor ev = calendarAccess ? findAndroidEvent(ctx, row) : null;
		// The row cursor can close early because findAndroidEvent has already read the id and sync
		// key from it.
		row.close();
		if (ev != null && androidToEtc)
			SyncDatabase.updateSynced(ctx, db, "tbtEvents", eventValues(ctx, ev, true), "_id = ?", idArg);

		// With no linked jobs both texts come out empty and overwrite the stored ones.
		EventMatch match = matchJobs(db, jobsOfEvent(db, eventId), true, true, true);
		ContentValues values = new ContentValues();
		values.put("tbevDisplayTitle", match.displayTitle);
		values.put("tbevDisplayWhere", match.displayWhere);
		// Written with a plain update, unlike the calendar copy above, which goes through
		// SyncDatabase.
		db.update("tbtEvents", values, "_id = ?", idArg);

		if (ev != null) {
			String title = ev.getString(ev.getColumnIndexOrThrow(Events.TITLE));
			String where = ev.getString(ev.getColumnIndexOrThrow(Events.EVENT_LOCATION));
			String defaultTitle = ctx.getResources().getString(R.string.default_event_title);
			ContentValues androidValues = new ContentValues();
			// The calendar title is replaced only when it is empty or still the default title, and
			// only by a non-empty, different text. A title the user typed is kept, while the
			// default title with jobs giving "A, B - Fix roof" becomes that text.
			if ((TextUtils.isEmpty(title) || title.equals(defaultTitle)) && !TextUtils.isEmpty(match.displayTitle)
					&& !match.displayTitle.equals(title))
				androidValues.put(Events.TITLE, match.displayTitle);
			// The location is filled only when it is empty; an existing place is never
			// overwritten.
			if (TextUtils.isEmpty(where) && !TextUtils.isEmpty(match.displayWhere))
				androidValues.put(Events.EVENT_LOCATION, match.displayWhere);
			// The provider is written only when at least one value changed, so an unchanged event
			// causes no calendar write.
			if (androidValues.size() > 0)
				ctx.getContentResolver().update(ContentUris.withAppendedId(Events.CONTENT_URI,
						ev.getLong(ev.getColumnIndexOrThrow(Events._ID))), androidValues, null, null);
			ev.close();
		}
	}

	/**
	 * The contacts, places and descriptions of a job, or of the jobs linked to a calendar event.
	 * @param androidEventId used when jobId is null
	 */
	public static EventMatch matchEventDetails(Context ctx, SQLiteDatabase db, Long androidEventId, Long jobId,
			boolean includeDescriptions, boolean includeContacts, boolean includeLocations) {
		if (db == null)
			db = JobQueries.getDatabase(ctx);
		List<Long> jobIds = new ArrayList<Long>();
		// An explicit jobId wins, and the calendar event id is then ignored.
		if (jobId != null) {
			jobIds.add(jobId);
		} else if (androidEventId != null) {
			// Every tbtEvents row copying the calendar event is followed, and a job reached
			// through several rows is listed once.
			Cursor c = queryEventRowsById(db, androidEventId);
			while (c.moveToNext())
				for (Long id : jobsOfEvent(db, c.getLong(c.getColumnIndexOrThrow("_id"))))
					if (!jobIds.contains(id))
						jobIds.add(id);
			c.close();
		}
		return matchJobs(db, jobIds, includeDescriptions, includeContacts, includeLocations);
	}

	private static List<Long> jobsOfEvent(SQLiteDatabase db, long eventId) {
		List<Long> jobIds = new ArrayList<Long>();
		String id = String.valueOf(eventId);
		// UNION removes duplicates, so a job linked both through tbtXref and through a slot
		// appears once.
		Cursor c = db.rawQuery("SELECT tbxrMasterId FROM tbtXref WHERE tbxrMasterName = 'tbtJobs' AND tbxrSlaveName = 'tbtEvents' AND tbxrSlaveId = ?" +
				" UNION SELECT tbscJobId FROM tbtSchedule WHERE tbscEventId = ?", new String[] { id, id });
		while (c.moveToNext())
			jobIds.add(c.getLong(0));
		c.close();
		return jobIds;
	}

	/** Display title: the contact names and the first line of the first description, joined by " - ". */
	private static EventMatch matchJobs(SQLiteDatabase db, List<Long> jobIds,
			boolean includeDescriptions, boolean includeContacts, boolean includeLocations) {
		// LinkedHashSets drop repeated texts but keep first-seen order, which decides the first
		// place and the first description.
		LinkedHashSet<String> names = new LinkedHashSet<String>();
		LinkedHashSet<String> wheres = new LinkedHashSet<String>();
		LinkedHashSet<String> descriptions = new LinkedHashSet<String>();
		for (Long jobId : jobIds) {
			String[] args = new String[] { String.valueOf(jobId) };
			Cursor c;
			if (includeContacts) {
				// Before the DB version 29 step the name is tbcnDisplayName (and before v28 the view has no lead flag).
				if (etbSyncService.getTableColumns(db, "tbvContactsWithJobId", true).contains("tbcnAndroidDisplayName"))
					c = db.rawQuery("SELECT tbcnAndroidDisplayName FROM tbvContactsWithJobId" +
							" WHERE tbcnJobId = ? ORDER BY tbcnIsLeadContact DESC", args);
				else
					c = db.rawQuery("SELECT tbcnDisplayName FROM tbvContactsWithJobId WHERE tbcnJobId = ?", args);
				while (c.moveToNext())
					if (!TextUtils.isEmpty(c.getString(0)))
						names.add(c.getString(0));
				c.close();
			}
			if (includeLocations) {
				// Each job's locations come newest _id first, so displayWhere is the newest
				// non-empty address of the first job that has one.
				c = db.query("tbvLocationsWithJobId", null, "tblcJobId = ?", args, null, null, "_id DESC");
				while (c.moveToNext()) {
					String address = JobQueries.formatAddress(c);
					if (!TextUtils.isEmpty(address))
						wheres.add(address);
				}
				c.close();
			}
			if (includeDescriptions) {
				c = db.rawQuery("SELECT tbjbDescription FROM tbtJobs WHERE _id = ?", args);
				// Only the job's own description is used, trimmed; an empty one adds nothing.
				if (c.moveToFirst() && !TextUtils.isEmpty(c.getString(0)))
					descriptions.add(c.getString(0).trim());
				c.close();
			}
		}
		EventMatch match = new EventMatch();
		match.contactNames = TextUtils.join(", ", names);
		// Only the first collected address becomes the place; the rest are dropped.
		match.displayWhere = wheres.isEmpty() ? "" : wheres.iterator().next();
		match.descriptions = TextUtils.join("\n", descriptions);
		match.displayTitle = match.contactNames;
		if (!descriptions.isEmpty()) {
			// Only the first line of the first description joins the title. Names "A", "B" and the
			// description "Fix roof\nBring ladder" give "A, B - Fix roof". With no names the title
			// is "Fix roof"; with no description it is "A, B".
			String first = descriptions.iterator().next().split("\n")[0];
			match.displayTitle = TextUtils.isEmpty(match.displayTitle) ? first : match.displayTitle + " - " + first;
		}
		return match;
	}

	// ==================================================================================================
	// Removing links
	// ==================================================================================================

	public static void refreshEventLinks(Context ctx, SQLiteDatabase db, String contextName, Long jobId, Long contactId, Long eventId, boolean deleteFromCalendar) {
		// The shorthand always records the deletions for sync.
		refreshEventLinksFull(ctx, db, contextName, jobId, contactId, eventId, deleteFromCalendar, true);
	}

	/**
	 * Unlinks an event: with no context from everything, in the contact context from the contact
	 * and the contact's jobs, else from the one job. An event left without links goes from tbtEvents.
	 * @param deleteFromCalendar also delete the calendar event
	 * @param recordEvent record the deletions for sync
	 */
	public static void refreshEventLinksFull(Context ctx, SQLiteDatabase db, String contextName, Long jobId, Long contactId, Long eventId,
			boolean deleteFromCalendar, boolean recordEvent) {
		if (db == null)
			db = JobQueries.getDatabase(ctx);
		String id = String.valueOf(eventId);
		// With no context every link of the event goes, whatever its master table. The row is then
		// deleted below even if a schedule slot still holds it.
		if (contextName == null) {
			SyncDatabase.deleteSynced(ctx, db, "tbtXref", "tbxrSlaveName = 'tbtEvents' AND tbxrSlaveId = ?",
					new String[] { id }, recordEvent);
		} else if ("etb_extra_context_contact".equals(contextName)) {
			// The arguments follow the order of the "?" marks: the event id first, then the
			// contact id inside the job subquery. Only links from jobs that are themselves linked
			// to this contact go.
			SyncDatabase.deleteSynced(ctx, db, "tbtXref", "tbxrMasterName = 'tbtJobs' AND tbxrSlaveName = 'tbtEvents' AND tbxrSlaveId = ?" +
					" AND tbxrMasterId IN (" + String.format(JOBS_OF_SLAVE_SQL, "tbtContacts") + ")",
					new String[] { id, String.valueOf(contactId) }, recordEvent);
			SyncDatabase.deleteSynced(ctx, db, "tbtXref", "tbxrMasterName = 'tbtContacts' AND tbxrMasterId = ? AND tbxrSlaveName = 'tbtEvents' AND tbxrSlaveId = ?",
					new String[] { String.valueOf(contactId), id }, recordEvent);
		} else {
			// Any other context name is handled as a job context and needs jobId.
			SyncDatabase.deleteSynced(ctx, db, "tbtXref", "tbxrMasterName = 'tbtJobs' AND tbxrMasterId = ? AND tbxrSlaveName = 'tbtEvents' AND tbxrSlaveId = ?",
					new String[] { String.valueOf(jobId), id }, recordEvent);
		}

		// The calendar id is read before the row can be deleted below, since afterwards it could
		// no longer be looked up.
		Long androidId = lookupEventId(db, eventId);
		// A null or zero calendar id, such as that of a row whose event already vanished, skips
		// the calendar delete.
		if (deleteFromCalendar && androidId != null && androidId > 0)
			ctx.getContentResolver().delete(ContentUris.withAppendedId(Events.CONTENT_URI, androidId), null, null);

		// Schedule slots count as links, so in a job or contact context an event still on a slot
		// keeps its row.
		boolean linked = DatabaseUtils.queryNumEntries(db, "tbtXref", "tbxrSlaveName = 'tbtEvents' AND tbxrSlaveId = ?", new String[] { id }) > 0
				|| hasScheduleEntries(ctx, db, eventId);
		if (contextName == null || !linked)
			SyncDatabase.deleteSynced(ctx, db, "tbtEvents", "_id = ?", new String[] { id }, recordEvent);
	}

	// ==================================================================================================
	// Formatting
	// ==================================================================================================

	/** The date range of a tbtEvents row (or a view over it). */
	public static String formatEventTime(Context ctx, Cursor c) {
		// The cursor must carry all four tbev columns; getColumnIndexOrThrow fails otherwise.
		// All-day means the stored flag equals 1.
		return AppUtils.formatDateRange(ctx, c.getLong(c.getColumnIndexOrThrow("tbevAndroidDtstart")),
				c.getLong(c.getColumnIndexOrThrow("tbevAndroidDtend")),
				c.getString(c.getColumnIndexOrThrow("tbevAndroidDuration")),
				c.getInt(c.getColumnIndexOrThrow("tbevAndroidAllDay")) == 1);
	}

	/** The repeat rule of a tbtEvents row in words; empty for a one-off event. */
	public static String formatRecurrence(Context ctx, Cursor c) {
		String text = AppUtils.formatRecurrence(ctx, c.getLong(c.getColumnIndexOrThrow("tbevAndroidDtstart")),
				c.getString(c.getColumnIndexOrThrow("tbevAndroidRrule")),
				c.getInt(c.getColumnIndexOrThrow("tbevAndroidAllDay")) == 1);
		// A null text from AppUtils becomes an empty string.
		return text == null ? "" : text;
	}

	/** Title, place and description of a tbtEvents row, the non-empty ones joined by the separator. */
	public static String buildEventDescription(Cursor c, String separator) {
		List<String> parts = new ArrayList<String>();
		// Each group lists its columns in order of preference: the calendar's own title before the
		// display title, the calendar location before the display place. The first non-blank value
		// of a group is taken.
		String[][] columns = new String[][] {
			{ "tbevAndroidTitle", "tbevDisplayTitle" }, { "tbevAndroidLocation", "tbevDisplayWhere" }, { "tbevAndroidDescription" } };
		for (String[] names : columns) {
			for (String name : names) {
				// A column missing from the cursor counts as empty instead of throwing, so views
				// that lack some columns still work.
				int index = c.getColumnIndex(name);
				String value = index < 0 ? null : c.getString(index);
				// Blank values are skipped and kept values trimmed. The title "  Visit ", no place
				// and the description "Bring keys", with the separator "\n", give "Visit\nBring
				// keys".
				if (!TextUtils.isEmpty(value) && !TextUtils.isEmpty(value.trim())) {
					parts.add(value.trim());
					break;
				}
			}
		}
		return TextUtils.join(separator, parts);
	}

	// ==================================================================================================
	// Event dates for the job list
	// ==================================================================================================

	/** tbtInstances holds, per tbtEvents row, the date the job list sorts by (its _id is the rows' id there). */
	public static void createInstancesTable(SQLiteDatabase db) {
		// IF NOT EXISTS lets fillInstancesTable call this on every fill.
		db.execSQL("CREATE TABLE IF NOT EXISTS tbtInstances (_id INTEGER PRIMARY KEY, etbEventId INTEGER, begin INTEGER)");
	}

	/** Fills tbtInstances: each event's next occurrence within a year, else its start. */
	public static void fillInstancesTable(Context ctx, SQLiteDatabase db) {
		long now = System.currentTimeMillis();
		// Instances arrive in ascending begin order and only the first per event is kept, so each
		// event maps to its earliest occurrence from now on.
		HashMap<Long, Long> nextBegin = new HashMap<Long, Long>();
		Uri.Builder builder = CalendarContract.Instances.CONTENT_URI.buildUpon();
		ContentUris.appendId(builder, now);
		// The window runs 366 days from now. A recurring event gets its next date inside it; an
		// event with no instance in the window gets no entry and falls back below.
		ContentUris.appendId(builder, now + 366L * 24 * 3600 * 1000);
		Cursor c = ctx.getContentResolver().query(builder.build(),
				new String[] { CalendarContract.Instances.EVENT_ID, CalendarContract.Instances.BEGIN }, null, null,
				CalendarContract.Instances.BEGIN + " ASC");
		// A null cursor leaves the map empty, and every row then falls back to its stored start.
		if (c != null) {
			while (c.moveToNext())
				if (!nextBegin.containsKey(c.getLong(0)))
					nextBegin.put(c.getLong(0), c.getLong(1));
			c.close();
		}

		createInstancesTable(db);
		// Clearing and refilling run in one transaction. An exception skips
		// setTransactionSuccessful, so the table is either fully replaced or left as it was.
		db.beginTransaction();
		try {
			db.delete("tbtInstances", null, null);
			Cursor rows = db.query("tbtEvents", new String[] { "_id", "tbevAndroidId", "tbevAndroidDtstart" }, null, null, null, null, null);
			// One ContentValues is reused, and both keys are overwritten on every row, so nothing
			// carries over from the previous row.
			ContentValues values = new ContentValues();
			while (rows.moveToNext()) {
				Long begin = nextBegin.get(rows.getLong(1));
				values.put("etbEventId", rows.getLong(0));
				// A row with calendar id 0 finds no instance and sorts by its stored
				// tbevAndroidDtstart.
				values.put("begin", begin != null ? begin : rows.getLong(2));
				db.insert("tbtInstances", null, values);
			}
			rows.close();
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}
}
