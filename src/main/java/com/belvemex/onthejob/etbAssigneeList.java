/*
 * Shows a pick list of workers and returns the chosen name to the caller. Each onResume
 * re-registers an application shutdown callback and rebuilds the list, and that callback posts a
 * further rebuild to the main thread through the shared handler. refreshList owns the single open
 * cursor: it closes the old one before querying again, and onDestroy closes whatever is left. A
 * tap puts the row's text in the result intent and finishes the activity.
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
import android.widget.ListView;
import android.widget.TextView;

public class etbAssigneeList extends AssigneeBaseActivity {

    private Context context;
    private SQLiteDatabase database = null;

    private Cursor cursor = null;
    private AssigneeCursorAdapter adapter;
    private ListView listView;

    final Handler handler = new Handler();

    /**
     * The query's aliased display-name column feeds the text1 view of each row, so the alias must
     * match this name even though the value is wrapped in ifnull.
     */
    static final String[] FROM_COLUMNS = new String[]{
            "tbcnAndroidDisplayName"
    };
    static final int[] TO_IDS = new int[]{
            android.R.id.text1
    };


    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener()
    {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            Intent intent = new Intent();
            // The name is read from the tapped row's view rather than from the cursor, so the
            // caller gets exactly the text shown, including the '<Me>' placeholder.
            intent.putExtra("etb_extra_name", ((TextView)view.findViewById(android.R.id.text1)).getText() );

            setResult(RESULT_OK, intent);
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.etb_simple_list);

        this.context = this;
        this.database = JobQueries.getDatabase(this.context);

        this.listView = (ListView)findViewById(android.R.id.list);
        this.listView.setOnItemClickListener(this.itemClickListener);

        Toolbar toolbar = (Toolbar) findViewById(R.id.headerToolbar);
        toolbar.setTitle("Select Worker");
    }

    @Override
    public void onResume() {
        super.onResume();

        registerCallback();
        this.refreshList();
    }

    @Override
    public void onDestroy()
    {
        if(cursor!=null && !cursor.isClosed())
            cursor.close();

        super.onDestroy();
    }

    private void registerCallback()
    {
        etbApplication.setShutdownCallback(new etbApplication.ShutdownCallback() {
            @Override
            public void onRelease() {
                // Posted through the handler created with the activity, so the rebuild runs on the
                // activity's thread instead of the thread that fires onRelease.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            refreshList();
                        }catch(Exception ex)
                        {
                            ex.printStackTrace();
                        }
                    }
                });
            }
        });
    }

    private void refreshList()
    {
        // The adapter is detached before its cursor is closed, so the list never draws from a
        // closed cursor.
        if( this.cursor!=null && !this.cursor.isClosed() )
        {
            setListAdapter(null);
            this.adapter = null;
            stopManagingCursor(this.cursor);
            this.cursor.close();
        }

        // Active 'JobItemWho' rows are left-joined to contacts by tbtbIntValue, and a row with no
        // contact name shows as '<Me>'. Grouping by name folds duplicate names, and all nameless
        // rows, into one entry. _id is selected because the cursor adapter needs that column.
        String sql = "SELECT tbtContacts._id, ifnull(tbcnAndroidDisplayName, '<Me>') AS tbcnAndroidDisplayName " +
                "FROM tbtTables " +
                "LEFT JOIN tbtContacts ON tbtContacts._id = tbtTables.tbtbIntValue " +
                "WHERE tbtbTableName = 'JobItemWho'       AND tbtbActive = 1 " +
                "GROUP BY tbcnAndroidDisplayName " +
                "ORDER BY tbcnAndroidDisplayName";

        this.cursor = this.database.rawQuery(sql, null);
        this.adapter = new AssigneeCursorAdapter(this, this.cursor);
        setListAdapter(this.adapter);
    }

    private class AssigneeCursorAdapter extends SimpleCursorAdapter
    {
        public AssigneeCursorAdapter(Context context, Cursor c)
        {
            super(context, R.layout.etb_1line_list_item, c, FROM_COLUMNS, TO_IDS);
        }
    }
}
