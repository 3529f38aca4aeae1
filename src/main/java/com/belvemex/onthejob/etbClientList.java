/*
 * Lists clients from the local job database with one row per active contact linked to jobs.
 * loadClients runs on every onResume and swaps in a fresh raw-query cursor, closing the old one
 * afterwards. Tapping a row opens the contact screen for editing, keyed by the row's _id.
 */
package com.belvemex.onthejob;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.widget.SimpleCursorAdapter;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.belvemex.onthejob.items.etbContactActivity;

/**
 * Client list (drawer "Clients", startup screen 1): the contacts linked to jobs, each with the
 * number and names of its jobs. A row opens the client's activity screen.
 */
public class etbClientList extends BaseDrawerActivity {
	/**
	 * The activity owns this cursor: it is closed either when replaced in loadClients or in
	 * onDestroy.
	 */
	private SQLiteDatabase database;
	private Cursor cursor;
	private SimpleCursorAdapter adapter;

	/**
	 * Names the column aliases from the query, shown in the two text lines of etb_2line_list_item.
	 */
	static final String[] fromColumns = {"name", "jobs"};
	static final int[] toViews = {android.R.id.text1, android.R.id.text2};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.etb_simple_list);

		Toolbar toolbar = (Toolbar) findViewById(R.id.headerToolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setTitle("Clients");
		initDrawerWithId(10, toolbar);

		database = JobQueries.getDatabase(this);
		adapter = new SimpleCursorAdapter(this, R.layout.etb_2line_list_item, null, fromColumns, toViews, 0);
		ListView listView = (ListView) findViewById(android.R.id.list);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(itemClickListener);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Re-queries on every resume so changes made on the contact screen appear when returning.
		loadClients();
	}

	@Override
	protected void onDestroy() {
		// Detaches the cursor from the adapter before closing it, so the list never reads a closed
		// cursor.
		adapter.swapCursor(null);
		if (cursor != null) cursor.close();
		super.onDestroy();
	}

	/**
	 * One row per active contact linked to a job (tbvContactsWithJobId), with its job count and job
	 * descriptions; a deleted client (made inactive) is left out.
	 */
	private void loadClients() {
		// Builds the second line as the count plus a singular or plural label plus the joined
		// descriptions. Example: two jobs gives "2 jobs: Roof, Fence". The LEFT JOIN keeps
		// contacts whose job id matches no job. For such a contact group_concat is null, and
		// ifnull turns the row into "0 jobs: ". GROUP BY c._id folds several view rows of one
		// contact into one.
		String query = "SELECT c._id AS _id, c.tbcnAndroidDisplayName AS name, "
				+ "count(j._id) || CASE WHEN count(j._id) = 1 THEN ' job: ' ELSE ' jobs: ' END "
				+ "|| ifnull(group_concat(j.tbjbDescription, ', '), '') AS jobs "
				+ "FROM tbvContactsWithJobId c LEFT JOIN tbtJobs j ON j._id = c.tbcnJobId "
				+ "WHERE c.tbcnActive = 1 GROUP BY c._id ORDER BY c.tbcnAndroidDisplayName COLLATE NOCASE";
		// The new cursor goes into the adapter before the old one is closed, so the list is never
		// left bound to a closed cursor.
		Cursor old = cursor;
		cursor = database.rawQuery(query, null);
		adapter.swapCursor(cursor);
		if (old != null) old.close();
	}

	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Intent intent = new Intent(etbClientList.this, etbContactActivity.class);
			intent.setAction(Intent.ACTION_EDIT);
			// The id comes from the cursor's _id column, which here is the contact's id.
			intent.putExtra("etb_extra_contact_id", id);
			startActivity(intent);
		}
	};
}
