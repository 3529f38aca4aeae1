// Stand-in for Android's call log provider (authority call_log, android.provider.CallLog.Calls), which
// Robolectric lacks: the calls table (incoming, outgoing and missed calls), SQLite-backed, newest first.
// Registered by the tests' HostParts.
package com.belvemex.onthejob.host;

import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog;

/**
 * The device's call log: calls, one call by id, and calls/filter/&lt;number&gt;.
 */
public class CallLogProvider extends HostDbProvider {
	private static final int CALLS = 1, CALL_ID = 2, CALLS_FILTER = 3;
	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		MATCHER.addURI(CallLog.AUTHORITY, "calls", CALLS);
		MATCHER.addURI(CallLog.AUTHORITY, "calls/#", CALL_ID);
		MATCHER.addURI(CallLog.AUTHORITY, "calls/filter/*", CALLS_FILTER);
	}

	@Override
	protected String[] schema() {
		return new String[] {"CREATE TABLE calls (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT, presentation INTEGER"
				+ " DEFAULT 1, post_dial_digits TEXT DEFAULT '', via_number TEXT DEFAULT '', date INTEGER, duration INTEGER"
				+ " DEFAULT 0, data_usage INTEGER, type INTEGER, features INTEGER DEFAULT 0, subscription_component_name TEXT,"
				+ " subscription_id TEXT, new INTEGER DEFAULT 1, name TEXT, numbertype INTEGER, numberlabel TEXT,"
				+ " countryiso TEXT, voicemail_uri TEXT, is_read INTEGER DEFAULT 0, geocoded_location TEXT, lookup_uri TEXT,"
				+ " matched_number TEXT, normalized_number TEXT, photo_id INTEGER DEFAULT 0, photo_uri TEXT,"
				+ " formatted_number TEXT, last_modified INTEGER, missed_reason INTEGER DEFAULT 0, priority INTEGER DEFAULT 0,"
				+ " subject TEXT, location TEXT)"};
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
		switch (MATCHER.match(uri)) {
			case CALLS:
				break;
			case CALL_ID:
				selection = and(selection, "_id = ?");
				args = plus(args, uri.getLastPathSegment());
				break;
			case CALLS_FILTER:
				selection = and(selection, "PHONE_NUMBERS_EQUAL(number, ?, 0)");
				args = plus(args, uri.getLastPathSegment());
				break;
			default:
				throw new IllegalArgumentException("Unknown call log URI " + uri);
		}
		return select(uri, "calls", projection, selection, args, sort == null ? CallLog.Calls.DEFAULT_SORT_ORDER : sort);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		if (MATCHER.match(uri) != CALLS)
			throw new IllegalArgumentException("Cannot insert into " + uri);
		return insertRow(uri, "calls", values);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		if (MATCHER.match(uri) == CALL_ID) {
			selection = and(selection, "_id = ?");
			args = plus(args, uri.getLastPathSegment());
		}
		// Unlike Android's call log provider, which rejects an update to a URI it does not
		// support, any URI but calls/<id> is applied unnarrowed here, so calls/filter/<number> or
		// a foreign URI updates every row the selection allows.
		int n = db().update("calls", values, selection, args);
		if (n > 0)
			notifyChange(uri);
		return n;
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		if (MATCHER.match(uri) == CALL_ID) {
			selection = and(selection, "_id = ?");
			args = plus(args, uri.getLastPathSegment());
		}
		// Delete likewise ignores a calls/filter number.
		int n = db().delete("calls", selection, args);
		if (n > 0)
			notifyChange(uri);
		return n;
	}
}
