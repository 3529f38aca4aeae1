/*
 * Lists the device's call log, one two-line row per call, and returns the tapped call's number to
 * the caller as the activity result. The cursor opened in onCreate backs the adapter for the whole
 * life of the activity and is closed in onDestroy. getNumber turns a blank or negative number into
 * "-1", and that value is used both for display and for the result.
 */
package com.belvemex.onthejob.recents;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.CallLog;
import android.support.v4.widget.SimpleCursorAdapter;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.belvemex.onthejob.BaseListActivity;
import com.belvemex.onthejob.R;

/**
 * Picks a number from the phone's call log, newest call first, and returns it as extra_number;
 * "-1" stands for a call without a number (private or unknown caller).
 */
public class etzRecentCallsListActivity extends BaseListActivity {
	/**
	 * Owned by this activity: the adapter is built with flags 0, so onDestroy is what closes it.
	 */
	private Cursor cursor;

	/**
	 * The binder below fills both views itself, so these pairs only decide which view is bound for
	 * which column.
	 */
	static final String[] fromColumns = {CallLog.Calls.NUMBER, CallLog.Calls.DATE};
	static final int[] toViews = {android.R.id.text1, android.R.id.text2};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.etb_simple_list);
		Toolbar toolbar = (Toolbar) findViewById(R.id.headerToolbar);
		toolbar.setTitle("Recent Calls");

		// _ID is selected because the cursor adapter needs it, and CACHED_NAME is selected for the
		// binder. DEFAULT_SORT_ORDER puts the newest call first, and with no selection every call
		// type is listed.
		cursor = getContentResolver().query(CallLog.Calls.CONTENT_URI,
				new String[] {CallLog.Calls._ID, CallLog.Calls.NUMBER, CallLog.Calls.CACHED_NAME, CallLog.Calls.DATE},
				null, null, CallLog.Calls.DEFAULT_SORT_ORDER);
		SimpleCursorAdapter adapter = new SimpleCursorAdapter(this, R.layout.etb_2line_list_item, cursor, fromColumns, toViews, 0);
		adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
			public boolean setViewValue(View view, Cursor c, int columnIndex) {
				if (view.getId() == android.R.id.text1) {
					// the contact's name where the call log knows it, else the number
					String name = c.getString(c.getColumnIndexOrThrow(CallLog.Calls.CACHED_NAME));
					// A stored name always wins; a hidden caller with no cached name shows
					// "Unknown".
					String number = getNumber(c);
					((TextView) view).setText(!TextUtils.isEmpty(name) ? name : number.equals("-1") ? "Unknown" : number);
				} else {
					// The second line shows the number only when it is real, e.g. "<number>  5
					// minutes ago", otherwise just the time.
					String number = getNumber(c);
					long date = c.getLong(c.getColumnIndexOrThrow(CallLog.Calls.DATE));
					((TextView) view).setText((number.equals("-1") ? "" : number + "  ")
							+ DateUtils.getRelativeTimeSpanString(date));
				}
				// Returning true marks the view as bound, so the adapter's default text binding
				// never runs.
				return true;
			}
		});
		setListAdapter(adapter);
	}

	@Override
	protected void onDestroy() {
		// A query can return null, for example when the call log cannot be read.
		if (cursor != null) cursor.close();
		super.onDestroy();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Intent intent = new Intent();
		// The list item at a position is the adapter's cursor moved to that row, so getNumber
		// reads the tapped call.
		intent.putExtra("extra_number", getNumber((Cursor) l.getItemAtPosition(position)));
		setResult(RESULT_OK, intent);
		finish();
	}

	/**
	 * The call's number, or "-1" when the call log has none (hidden numbers are stored as
	 * negative values).
	 */
	private static String getNumber(Cursor c) {
		String number = c.getString(c.getColumnIndexOrThrow(CallLog.Calls.NUMBER));
		return TextUtils.isEmpty(number) || number.startsWith("-") ? "-1" : number;
	}
}
