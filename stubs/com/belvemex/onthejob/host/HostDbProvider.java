// Stand-in for the storage that Android's system providers (Calendar, Contacts, CallLog, Telephony) keep in
// their own databases: Robolectric has none of those providers, so the host's stand-ins share this base,
// each over its own in-memory SQLite database. Registered by the tests' HostParts, not by the app's manifest.
package com.belvemex.onthejob.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

/**
 * A provider over one in-memory SQLite database made from {@link #schema()}: plain table and view
 * queries with the caller's projection, selection, arguments and sort order, and change notices.
 */
abstract class HostDbProvider extends ContentProvider {
	private SQLiteOpenHelper helper;

	/** The CREATE statements of the provider's tables, views and triggers. */
	protected abstract String[] schema();

	/** Writes the rows a new device has (none unless a provider says so). */
	protected void seed(SQLiteDatabase db) {
	}

	@Override
	public boolean onCreate() {
		helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				for (String sql : schema())
					db.execSQL(sql);
				seed(db);
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	protected SQLiteDatabase db() {
		return helper.getWritableDatabase();
	}

	/** Queries table (or view); the rows are read at once and watch every change under uri's authority. */
	protected Cursor select(Uri uri, String table, String[] projection, String selection, String[] args, String sort) {
		Cursor c = db().query(table, projection, selection, args, null, null, sort);
		c.getCount();
		c.setNotificationUri(getContext().getContentResolver(), new Uri.Builder().scheme("content").authority(uri.getAuthority()).build());
		return c;
	}

	/** Inserts values into table and returns base/newId, or null when the row was not stored. */
	protected Uri insertRow(Uri base, String table, ContentValues values) {
		long id = db().insert(table, "_id", values);
		if (id < 0)
			return null;
		Uri row = ContentUris.withAppendedId(base, id);
		notifyChange(row);
		return row;
	}

	/** The caller's selection AND extra (either may be empty). */
	protected static String and(String selection, String extra) {
		if (TextUtils.isEmpty(selection))
			return extra;
		if (TextUtils.isEmpty(extra))
			return selection;
		return "(" + selection + ") AND (" + extra + ")";
	}

	/** The caller's arguments followed by more, for a selection made with {@link #and}. */
	protected static String[] plus(String[] args, String... more) {
		int n = args == null ? 0 : args.length;
		String[] all = new String[n + more.length];
		for (int i = 0; i < n; i++)
			all[i] = args[i];
		for (int i = 0; i < more.length; i++)
			all[n + i] = more[i];
		return all;
	}

	protected void notifyChange(Uri uri) {
		getContext().getContentResolver().notifyChange(uri, null);
	}

	@Override
	public String getType(Uri uri) {
		// Every URI's MIME type is null here, unlike Android's system providers, which answer a
		// vnd.android.cursor.dir or vnd.android.cursor.item type for the URIs they serve.
		return null;
	}
}
