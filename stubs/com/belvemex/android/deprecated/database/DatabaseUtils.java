// Stand-in for the maker's library class com.belvemex.android.deprecated.database.DatabaseUtils
// (not published anywhere): its InsertHelper hands every call on to Android's own
// android.database.DatabaseUtils.InsertHelper.
package com.belvemex.android.deprecated.database;

import android.database.sqlite.SQLiteDatabase;

/**
 * Holds the bulk-insert helper that ContactSync uses to fill its temporary match tables.
 */
public class DatabaseUtils {

	/**
	 * Prepared INSERT into one table; columns are bound by 1-based index in table order.
	 */
	@SuppressWarnings("deprecation")
	public static class InsertHelper {
		private final android.database.DatabaseUtils.InsertHelper helper;

		public InsertHelper(SQLiteDatabase db, String tableName) {
			helper = new android.database.DatabaseUtils.InsertHelper(db, tableName);
		}

		public void prepareForInsert() {
			helper.prepareForInsert();
		}

		public void bind(int index, long value) {
			helper.bind(index, value);
		}

		public void bind(int index, String value) {
			helper.bind(index, value);
		}

		/** Returns the new row id, or -1 on failure. */
		public long execute() {
			return helper.execute();
		}

		public void close() {
			helper.close();
		}
	}
}
