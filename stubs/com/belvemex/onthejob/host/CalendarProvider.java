// Stand-in for Android's Calendar provider (authority com.android.calendar, android.provider.CalendarContract),
// which Robolectric lacks: the calendars, events, instances, reminders and attendees tables, SQLite-backed, with
// one local calendar that events can be added to. Registered by the tests' HostParts.
package com.belvemex.onthejob.host;

import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CalendarContract;
import android.text.TextUtils;
import android.text.format.Time;

import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * The device's calendar store. Instances are worked out from the events for the range each query asks for:
 * one per plain event, and for a repeating event one per occurrence of its RRULE (FREQ, INTERVAL, COUNT,
 * UNTIL, and BYDAY of weekly rules).
 */
@SuppressWarnings("deprecation")
public class CalendarProvider extends HostDbProvider {
	private static final String[] CALENDAR_COLUMNS = {"account_name TEXT", "account_type TEXT", "_sync_id TEXT",
			"dirty INTEGER DEFAULT 0", "mutators TEXT", "name TEXT", "calendar_displayName TEXT", "calendar_color INTEGER",
			"calendar_color_index TEXT", "calendar_access_level INTEGER", "visible INTEGER DEFAULT 1",
			"sync_events INTEGER DEFAULT 0", "calendar_location TEXT", "calendar_timezone TEXT", "ownerAccount TEXT",
			"isPrimary INTEGER", "canOrganizerRespond INTEGER DEFAULT 1", "canModifyTimeZone INTEGER DEFAULT 1",
			"canPartiallyUpdate INTEGER DEFAULT 0", "maxReminders INTEGER DEFAULT 5", "allowedReminders TEXT DEFAULT '0,1'",
			"allowedAvailability TEXT DEFAULT '0,1'", "allowedAttendeeTypes TEXT DEFAULT '0,1,2'", "deleted INTEGER DEFAULT 0",
			"cal_sync1 TEXT", "cal_sync2 TEXT", "cal_sync3 TEXT", "cal_sync4 TEXT", "cal_sync5 TEXT", "cal_sync6 TEXT",
			"cal_sync7 TEXT", "cal_sync8 TEXT", "cal_sync9 TEXT", "cal_sync10 TEXT"};
	private static final String[] EVENT_COLUMNS = {"_sync_id TEXT", "dirty INTEGER DEFAULT 0", "mutators TEXT",
			"lastSynced INTEGER DEFAULT 0", "calendar_id INTEGER", "title TEXT", "eventLocation TEXT", "description TEXT",
			"eventColor INTEGER", "eventColor_index TEXT", "eventStatus INTEGER", "selfAttendeeStatus INTEGER DEFAULT 0",
			"dtstart INTEGER", "dtend INTEGER", "eventTimezone TEXT", "eventEndTimezone TEXT", "duration TEXT",
			"allDay INTEGER DEFAULT 0", "accessLevel INTEGER DEFAULT 0", "availability INTEGER DEFAULT 0",
			"hasAlarm INTEGER DEFAULT 0", "hasExtendedProperties INTEGER DEFAULT 0", "rrule TEXT", "rdate TEXT", "exrule TEXT",
			"exdate TEXT", "original_id INTEGER", "original_sync_id TEXT", "originalInstanceTime INTEGER",
			"originalAllDay INTEGER", "lastDate INTEGER", "hasAttendeeData INTEGER DEFAULT 0", "guestsCanModify INTEGER DEFAULT 0",
			"guestsCanInviteOthers INTEGER DEFAULT 1", "guestsCanSeeGuests INTEGER DEFAULT 1", "organizer TEXT",
			"isOrganizer INTEGER", "deleted INTEGER DEFAULT 0", "customAppPackage TEXT", "customAppUri TEXT", "uid2445 TEXT",
			"sync_data1 TEXT", "sync_data2 TEXT", "sync_data3 TEXT", "sync_data4 TEXT", "sync_data5 TEXT", "sync_data6 TEXT",
			"sync_data7 TEXT", "sync_data8 TEXT", "sync_data9 TEXT", "sync_data10 TEXT"};
	/** Calendar columns that the events and instances carry along. */
	private static final String[] EVENT_CALENDAR_COLUMNS = {"account_name", "account_type", "calendar_displayName",
			"calendar_color", "calendar_access_level", "visible", "sync_events", "ownerAccount", "calendar_timezone",
			"canOrganizerRespond", "canModifyTimeZone", "maxReminders", "allowedReminders", "allowedAttendeeTypes",
			"allowedAvailability", "isPrimary"};

	private static final int CALENDARS = 1, EVENTS = 3, REMINDERS = 5, ATTENDEES = 7, INSTANCES = 9,
			INSTANCES_BY_DAY = 10, INSTANCES_SEARCH = 11;
	/** By match code: the table written, and the table or view read; an even code is one row by id. */
	private static final String[] TABLES = {null, "Calendars", "Calendars", "Events", "Events", "Reminders", "Reminders",
			"Attendees", "Attendees"};
	private static final String[] VIEWS = {null, "Calendars", "Calendars", "view_events", "view_events",
			"Reminders", "Reminders", "Attendees", "Attendees"};
	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		String a = CalendarContract.AUTHORITY;
		MATCHER.addURI(a, "calendars", CALENDARS);
		MATCHER.addURI(a, "calendars/#", CALENDARS + 1);
		MATCHER.addURI(a, "events", EVENTS);
		MATCHER.addURI(a, "events/#", EVENTS + 1);
		MATCHER.addURI(a, "reminders", REMINDERS);
		MATCHER.addURI(a, "reminders/#", REMINDERS + 1);
		MATCHER.addURI(a, "attendees", ATTENDEES);
		MATCHER.addURI(a, "attendees/#", ATTENDEES + 1);
		// Only these instance paths are matched; Android's provider also serves other paths, among
		// them instances/searchbyday, instances/groupbyday, colors, extendedproperties and
		// calendar_alerts, which throw here as an unknown calendar URI.
		MATCHER.addURI(a, "instances/when/#/#", INSTANCES);
		MATCHER.addURI(a, "instances/whenbyday/#/#", INSTANCES_BY_DAY);
		MATCHER.addURI(a, "instances/search/#/#/*", INSTANCES_SEARCH);
	}

	@Override
	protected String[] schema() {
		StringBuilder eventView = new StringBuilder("CREATE VIEW view_events AS SELECT Events.*");
		StringBuilder instanceView = new StringBuilder("CREATE VIEW view_instances AS SELECT Instances._id AS _id,"
				+ " Instances.event_id AS event_id, begin, end, startDay, endDay, startMinute, endMinute, v.displayColor");
		for (String column : EVENT_CALENDAR_COLUMNS) {
			eventView.append(", Calendars.").append(column);
			instanceView.append(", v.").append(column);
		}
		for (String column : EVENT_COLUMNS)
			instanceView.append(", v.").append(column.split(" ")[0]);
		return new String[] {
				"CREATE TABLE Calendars (_id INTEGER PRIMARY KEY AUTOINCREMENT, " + TextUtils.join(", ", CALENDAR_COLUMNS) + ")",
				"CREATE TABLE Events (_id INTEGER PRIMARY KEY AUTOINCREMENT, " + TextUtils.join(", ", EVENT_COLUMNS) + ")",
				"CREATE TABLE Instances (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER, begin INTEGER, end INTEGER,"
						+ " startDay INTEGER, endDay INTEGER, startMinute INTEGER, endMinute INTEGER)",
				"CREATE TABLE Reminders (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER, minutes INTEGER,"
						+ " method INTEGER DEFAULT 0)",
				"CREATE TABLE Attendees (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER, attendeeName TEXT,"
						+ " attendeeEmail TEXT, attendeeStatus INTEGER DEFAULT 0, attendeeRelationship INTEGER DEFAULT 0,"
						+ " attendeeType INTEGER DEFAULT 0, attendeeIdentity TEXT, attendeeIdNamespace TEXT)",
				eventView.append(", ifnull(eventColor, calendar_color) AS displayColor"
						+ " FROM Events JOIN Calendars ON Events.calendar_id = Calendars._id").toString(),
				instanceView.append(" FROM Instances JOIN view_events v ON v._id = Instances.event_id").toString(),
				"CREATE TRIGGER calendar_deleted AFTER DELETE ON Calendars BEGIN"
						+ " DELETE FROM Events WHERE calendar_id = OLD._id; END",
				"CREATE TRIGGER event_deleted AFTER DELETE ON Events BEGIN"
						+ " DELETE FROM Reminders WHERE event_id = OLD._id; DELETE FROM Attendees WHERE event_id = OLD._id;"
						+ " DELETE FROM Instances WHERE event_id = OLD._id; END",
				"CREATE TRIGGER reminder_added AFTER INSERT ON Reminders BEGIN"
						+ " UPDATE Events SET hasAlarm = 1 WHERE _id = NEW.event_id; END",
				"CREATE TRIGGER reminder_deleted AFTER DELETE ON Reminders BEGIN UPDATE Events SET hasAlarm ="
						+ " EXISTS (SELECT 1 FROM Reminders WHERE event_id = OLD.event_id) WHERE _id = OLD.event_id; END"};
	}

	@Override
	protected void seed(SQLiteDatabase db) {
		ContentValues local = new ContentValues();
		local.put("account_name", "local");
		local.put("account_type", CalendarContract.ACCOUNT_TYPE_LOCAL);
		local.put("name", "local");
		local.put("calendar_displayName", "Calendar");
		local.put("calendar_color", 0xFF3F51B5);
		local.put("calendar_access_level", CalendarContract.Calendars.CAL_ACCESS_OWNER);
		local.put("sync_events", 1);
		local.put("ownerAccount", "local");
		local.put("calendar_timezone", TimeZone.getDefault().getID());
		local.put("isPrimary", 1);
		db.insert("Calendars", null, local);
	}

	@Override
	public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
		int match = MATCHER.match(uri);
		List<String> segments = uri.getPathSegments();
		switch (match) {
			case INSTANCES:
				fillInstances(Long.parseLong(segments.get(2)), Long.parseLong(segments.get(3)));
				break;
			case INSTANCES_BY_DAY:
				Time day = new Time();
				long begin = day.setJulianDay(Integer.parseInt(segments.get(2)));
				fillInstances(begin, day.setJulianDay(Integer.parseInt(segments.get(3)) + 1));
				break;
			case INSTANCES_SEARCH:
				fillInstances(Long.parseLong(segments.get(2)), Long.parseLong(segments.get(3)));
				String like = "%" + segments.get(4) + "%";
				// The whole search text is matched as one string against title, description and
				// place. Android's provider splits the text into words that must each match, and
				// it also searches attendee names and emails.
				selection = and(selection, "title LIKE ? OR description LIKE ? OR eventLocation LIKE ?");
				args = plus(args, like, like, like);
				break;
			case UriMatcher.NO_MATCH:
				throw new IllegalArgumentException("Unknown calendar URI " + uri);
			default:
				if (match % 2 == 0) {
					selection = and(selection, "_id = ?");
					args = plus(args, uri.getLastPathSegment());
				}
				return select(uri, VIEWS[match], projection, selection, args, sort);
		}
		return select(uri, "view_instances", projection, selection, args, sort == null ? "begin ASC" : sort);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		int match = MATCHER.match(uri);
		if (match < 0 || match >= TABLES.length || match % 2 == 0)
			throw new IllegalArgumentException("Cannot insert into " + uri);
		return insertRow(uri, TABLES[match], values);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		int match = MATCHER.match(uri);
		if (match < 0 || match >= TABLES.length)
			throw new IllegalArgumentException("Cannot update " + uri);
		if (match % 2 == 0) {
			selection = and(selection, "_id = ?");
			args = plus(args, uri.getLastPathSegment());
		}
		// An update here writes only the given values and leaves dirty and mutators as they are.
		// Android's provider sets an event's dirty flag when the caller is not a sync adapter.
		int n = db().update(TABLES[match], values, selection, args);
		if (n > 0)
			notifyChange(uri);
		return n;
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		int match = MATCHER.match(uri);
		if (match < 0 || match >= TABLES.length)
			throw new IllegalArgumentException("Cannot delete " + uri);
		if (match % 2 == 0) {
			selection = and(selection, "_id = ?");
			args = plus(args, uri.getLastPathSegment());
		}
		// Rows are always removed at once. For a caller that is not a sync adapter, Android's
		// provider does not remove an event that has a _sync_id: it marks that event deleted and
		// dirty instead.
		int n = db().delete(TABLES[match], selection, args);
		if (n > 0)
			notifyChange(uri);
		return n;
	}

	/** Rewrites the Instances table with the occurrences of every event that overlap [begin, end). */
	private void fillInstances(long begin, long end) {
		SQLiteDatabase db = db();
		db.beginTransaction();
		try {
			db.delete("Instances", null, null);
			Cursor c = db.query("Events", new String[] {"_id", "dtstart", "dtend", "duration", "rrule", "allDay",
					"eventTimezone"}, null, null, null, null, null);
			while (c.moveToNext()) {
				long start = c.getLong(1);
				boolean allDay = c.getInt(5) != 0;
				long length = c.isNull(2) ? durationMillis(c.getString(3)) : c.getLong(2) - start;
				ZoneId zone = allDay ? ZoneOffset.UTC : TextUtils.isEmpty(c.getString(6)) ? ZoneId.systemDefault() : ZoneId.of(c.getString(6));
				for (long at : occurrences(start, length, c.getString(4), zone, begin, end)) {
					TimeZone tz = allDay ? TimeZone.getTimeZone("UTC") : TimeZone.getDefault();
					ContentValues v = new ContentValues();
					v.put("event_id", c.getLong(0));
					v.put("begin", at);
					v.put("end", at + length);
					v.put("startDay", Time.getJulianDay(at, tz.getOffset(at) / 1000));
					v.put("endDay", Time.getJulianDay(at + length, tz.getOffset(at + length) / 1000));
					v.put("startMinute", (int) (((at + tz.getOffset(at)) % 86400000L + 86400000L) % 86400000L / 60000));
					v.put("endMinute", (int) (((at + length + tz.getOffset(at + length)) % 86400000L + 86400000L) % 86400000L / 60000));
					db.insert("Instances", null, v);
				}
			}
			c.close();
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/** Start times of the occurrences of an event that overlap [begin, end). */
	private static List<Long> occurrences(long start, long length, String rrule, ZoneId zone, long begin, long end) {
		List<Long> out = new ArrayList<>();
		if (TextUtils.isEmpty(rrule)) {
			if (start < end && (start + length > begin || (length == 0 && start >= begin)))
				out.add(start);
			return out;
		}
		// Unlike Android's provider, this expansion ignores RDATE, EXRULE and EXDATE. It reads
		// BYDAY only for weekly rules and ignores every other BY part. It also still lists an
		// occurrence that an exception event, one with original_id set, replaces.
		Map<String, String> rule = new HashMap<>();
		for (String part : rrule.split(";")) {
			String[] kv = part.split("=", 2);
			if (kv.length == 2)
				rule.put(kv[0].trim().toUpperCase(), kv[1].trim());
		}
		String freq = rule.containsKey("FREQ") ? rule.get("FREQ").toUpperCase() : "DAILY";
		int interval = rule.containsKey("INTERVAL") ? Integer.parseInt(rule.get("INTERVAL")) : 1;
		int count = rule.containsKey("COUNT") ? Integer.parseInt(rule.get("COUNT")) : Integer.MAX_VALUE;
		long until = rule.containsKey("UNTIL") ? untilMillis(rule.get("UNTIL"), zone) : Long.MAX_VALUE;
		List<DayOfWeek> byDay = new ArrayList<>();
		if ("WEEKLY".equals(freq) && rule.containsKey("BYDAY"))
			for (String d : rule.get("BYDAY").split(","))
				for (DayOfWeek w : DayOfWeek.values())
					if (w.name().startsWith(d.replaceAll("[^A-Za-z]", "").toUpperCase()))
						byDay.add(w);
		java.util.Collections.sort(byDay);
		ZonedDateTime first = Instant.ofEpochMilli(start).atZone(zone);
		int n = 0;
		for (int period = 0; period < 100000; period++) {
			ZonedDateTime base;
			if ("WEEKLY".equals(freq))
				base = first.plusWeeks((long) period * interval);
			else if ("MONTHLY".equals(freq))
				base = first.plusMonths((long) period * interval);
			else if ("YEARLY".equals(freq))
				base = first.plusYears((long) period * interval);
			else
				base = first.plusDays((long) period * interval);
			List<ZonedDateTime> candidates = new ArrayList<>();
			if (byDay.isEmpty())
				candidates.add(base);
			else
				for (DayOfWeek w : byDay)
					candidates.add(base.plusDays(w.getValue() - base.getDayOfWeek().getValue()));
			for (ZonedDateTime candidate : candidates) {
				long at = candidate.toInstant().toEpochMilli();
				if (at < start)
					continue;
				if (at > until || n >= count || at >= end)
					return out;
				n++;
				if (at + length > begin || (length == 0 && at >= begin))
					out.add(at);
			}
		}
		return out;
	}

	/** An RFC 2445 UNTIL value (a UTC date-time, a floating date-time or a date) in milliseconds. */
	private static long untilMillis(String value, ZoneId zone) {
		if (value.length() == 8)
			return LocalDate.parse(value, DateTimeFormatter.BASIC_ISO_DATE).plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli() - 1;
		LocalDateTime at = LocalDateTime.parse(value.substring(0, 15), DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss"));
		return (value.endsWith("Z") ? at.atZone(ZoneOffset.UTC) : at.atZone(zone)).toInstant().toEpochMilli();
	}

	/** An RFC 2445 duration ("P3600S", "PT1H30M", "P1D", "-P1W") in milliseconds; 0 when there is none. */
	private static long durationMillis(String duration) {
		if (TextUtils.isEmpty(duration))
			return 0;
		long total = 0, number = 0;
		for (char ch : duration.toUpperCase().toCharArray()) {
			if (Character.isDigit(ch)) {
				number = number * 10 + (ch - '0');
				continue;
			}
			long unit = ch == 'W' ? 604800000L : ch == 'D' ? 86400000L : ch == 'H' ? 3600000L : ch == 'M' ? 60000L : ch == 'S' ? 1000L : 0;
			total += number * unit;
			if (unit != 0)
				number = 0;
		}
		return duration.startsWith("-") ? -total : total;
	}
}
