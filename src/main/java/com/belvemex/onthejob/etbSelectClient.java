/*
 * Shows one row per distinct client display name from the contacts-with-job view and returns the
 * tapped name to the caller as the result extra etb_extra_name. The query reruns on every resume
 * and whenever etbApplication invokes the release callback this activity registers in onResume.
 * Each reload detaches the adapter and closes the previous cursor before opening a new one, and
 * onDestroy closes the last cursor.
 */
package com.belvemex.onthejob;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SimpleCursorAdapter;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

public class etbSelectClient extends BaseListActivity {
    private Context context;
    private SQLiteDatabase database = null;
	private Cursor cursor = null;
    private ClientListAdapter adapter;
	private ListView listView;

    /**
     * Cursor column and view id pairs: the display name column fills text1 of each row.
     */
    static final String[] displayColumns = {"tbcnAndroidDisplayName"};
    static final int[] displayIds = {android.R.id.text1};

	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );

		setContentView( R.layout.etb_simple_list );
        context = this;
        database = JobQueries.getDatabase(context);
        listView = (ListView) findViewById( android.R.id.list );
        listView.setOnItemClickListener( itemClickListener );
        final Toolbar toolbar = (Toolbar) findViewById(R.id.headerToolbar);
        toolbar.setTitle( "Select Client" );
	}
	
	@Override
	public void onResume() {
		super.onResume();
        subscribeUpdates();
        loadClients();
	}

    @Override
    public void onDestroy() {
        // Closes the cursor left open by the last loadClients call.
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        super.onDestroy();
    }

    final Handler handler = new Handler();

    private void subscribeUpdates() {
        etbApplication.setShutdownCallback(new com.belvemex.onthejob.etbApplication.ShutdownCallback() {
            @Override
            public void onRelease() {
                // The release callback is posted to this handler, created with the activity on the
                // main thread, so the reload and adapter swap run on the UI thread.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            loadClients();
                        } catch (Exception exc) {
                            exc.printStackTrace();
                        }
                    }
                });
            }
        });
    }

    private class ClientListAdapter extends SimpleCursorAdapter {

        public ClientListAdapter(Context context, Cursor cursor) {
            super(context, R.layout.etb_1line_list_item, cursor, displayColumns, displayIds);
        }
    }

    private void loadClients() {
        if (cursor != null && !cursor.isClosed()) {
            // The adapter is detached before the cursor closes so the list never reads from a
            // closed cursor.
            setListAdapter((ListAdapter) null);
            adapter = null;
            stopManagingCursor(cursor);
            cursor.close();
        }

        // GROUP BY collapses rows sharing a display name into one, and _id is still selected
        // because SimpleCursorAdapter requires a _id column.
        String query = "SELECT _id, tbcnAndroidDisplayName FROM tbvContactsWithJobId GROUP BY tbcnAndroidDisplayName ORDER BY tbcnAndroidDisplayName";

        // The database handle is fetched again on each load rather than reusing the one from
        // onCreate.
        database = JobQueries.getDatabase(context);
        cursor = database.rawQuery(query, null);
        adapter = new ClientListAdapter(this, cursor);
        setListAdapter(adapter);
    }

    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            Intent intent = new Intent();
            // The name is read from the tapped row's text view, so the result carries the
            // displayed text rather than a database id.
            intent.putExtra("etb_extra_name", ((TextView) view.findViewById(android.R.id.text1)).getText());
            setResult(RESULT_OK, intent);
            etbSelectClient.this.finish();
        }
    };
}
