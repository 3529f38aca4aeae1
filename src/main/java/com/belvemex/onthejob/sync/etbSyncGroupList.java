/*
 * Lists the active roles owned on this device and leads to the screen that edits them. The query
 * keeps rows with tbsgActive 1 and a null or zero _syncOwnerContactId. A tap or the add button
 * opens etbSyncGroup with the row id, or with 0 for a new role. A long press opens a ContextMenu2
 * with Edit and Remove. Remove does not delete the row: it sets tbsgActive to 0 through
 * SyncDatabase.updateSynced and requeries the cursor so the row drops out of the list.
 */
package com.belvemex.onthejob.sync;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.widget.SimpleCursorAdapter;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.belvemex.onthejob.BaseListActivity;
import com.belvemex.onthejob.ContextMenu2;
import com.belvemex.onthejob.JobQueries;
import com.belvemex.onthejob.R;
import com.belvemex.onthejob.SyncDatabase;

public class etbSyncGroupList extends BaseListActivity {
    /**
     * Matched by index with toViews, so the name column fills the first text line of each row.
     */
    static final String[] fromColumns = { "tbsgName" };
    static final int[] toViews = { R.id.etbLine1Text };
    private Context context;
    private GroupListAdapter adapter;
    private ListView listView;
    private SQLiteDatabase database = null;
    private Cursor cursor = null;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.etb_sync_group_list);
        context = this;

        Toolbar toolbar = (Toolbar)findViewById(R.id.headerToolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("User Roles");

        View fabButton = findViewById(R.id.fab_add);
        fabButton.setVisibility(View.VISIBLE);
        fabButton.setOnClickListener(onAddClick);

        listView = (ListView)findViewById(android.R.id.list);
        listView.setOnItemClickListener(onItemClick);
        listView.setOnItemLongClickListener(onItemLongClick);

        database = JobQueries.getDatabase(this.context);
        // ifnull counts a NULL owner as 0, which means a local role. The sort puts higher view,
        // then edit, then financials levels first, and breaks ties by name.
        cursor = database.query("tbtSyncContactGroups", null, "tbsgActive = 1 AND ifnull(_syncOwnerContactId,0) = 0", null, null, null, "tbsgCanView DESC, tbsgCanEdit DESC, tbsgCanFinancials DESC, tbsgName ASC");
        // Because the activity manages the cursor, it is requeried when the activity restarts, so
        // changes made in etbSyncGroup show up on return.
        startManagingCursor(cursor);
        adapter = new GroupListAdapter(this, cursor);
        this.setListAdapter(adapter);

    }

    public void onDestroy() {
        if (cursor != null && !cursor.isClosed()) {
            // The activity stops managing the cursor before closing it, so the activity does not
            // handle it again.
            this.stopManagingCursor(cursor);
            cursor.close();
        }
        super.onDestroy();
    }

    AdapterView.OnItemClickListener onItemClick = new AdapterView.OnItemClickListener() {
        // The cursor adapter supplies the row's _id as rowId, and that id is the one etbSyncGroup
        // loads.
        public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {
            Intent intent = new Intent();
            intent.setClass(context, etbSyncGroup.class);
            intent.putExtra("etb_extra_sync_group_id", rowId);
            context.startActivity(intent);
        }
    };

    AdapterView.OnItemLongClickListener onItemLongClick = new AdapterView.OnItemLongClickListener() {
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long rowId) {
            showRowMenu(rowId);
            // Returning true consumes the long press, so no ordinary click follows it.
            return true;
        }
    };

    /**
     * Forwards the menu choice to onMenuAction; the context argument is not used.
     */
    ContextMenu2.ActionListener menuListener = new ContextMenu2.ActionListener() {
        public void onItemSelected(Context context, int action, long rowID, long nextRowID, long linkTypeId, String data) {
            onMenuAction(action, rowID, nextRowID, linkTypeId, data);
        }
    };

    View.OnClickListener onAddClick = new View.OnClickListener() {

        public void onClick(View arg0) {
            startNewGroup();
        }

    };

    private void startNewGroup() {
        Intent intent = new Intent();
        intent.setClass(context, etbSyncGroup.class);
        intent.putExtra("etb_extra_sync_group_id", 0L );
        context.startActivity(intent);
    }

    public void showRowMenu(long rowID) {
        ContextMenu2 menu2 = new ContextMenu2(this.context, menuListener);
        menu2.setTitle("Action");
        menu2.setFirstId(rowID);
        menu2.addItem(10001, 0, "Edit Role", R.drawable.group_edit);
        // Remove is offered only for a positive row id.
        if (rowID > 0) {
            menu2.addItem(10002, 0, "Remove Role from List", R.drawable.delete);
        }
        menu2.show();
    }

    /**
     * Returns true for the two known actions, 10001 (edit) and 10002 (remove), and false for any
     * other.
     */
    public boolean onMenuAction(int action, long rowID, long nextRowID, long linkTypeID, String data) {
        Cursor r;
        ContentValues values;
        switch (action) {
            case 10001:
                Intent intent = new Intent();
                intent.setClass(context, etbSyncGroup.class);
                intent.putExtra("etb_extra_sync_group_id", rowID);
                context.startActivity(intent);
                return true;
            case 10002:
                String selection = "_id = " + rowID;
                boolean active = false;
                r = database.query("tbtSyncContactGroups", null, selection, null, null, null, null);
                if (r.moveToFirst()) {
                    if (r.getInt(r.getColumnIndexOrThrow("tbsgActive")) == 1) active = true;
                }
                // A missing row or one that is already inactive only shows the toast, and nothing
                // is written.
                if (!active) {
                    Toast.makeText(context, "Role is already off the list.\nIt will not show next time unless already used.", Toast.LENGTH_LONG).show();
                } else {
                    values = new ContentValues();
                    values.put("tbsgActive", 0);
                    SyncDatabase.updateSynced(context, database, "tbtSyncContactGroups", values, selection, null);
                    // Requerying applies the tbsgActive = 1 filter again, so the removed role
                    // leaves the list.
                    cursor.requery();
                    adapter.notifyDataSetChanged();
                }
                return true;
        }
        return false;
    }

    private class GroupListAdapter extends SimpleCursorAdapter {

        public GroupListAdapter(Context context, Cursor cursor) {
            super(context, R.layout.etb_sync_group_list_item, cursor, fromColumns, toViews);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            super.bindView(view, context, cursor);
            TextView line4 = (TextView)view.findViewById(R.id.etbLine4Text);
            // describeSharing receives the cursor positioned on this row, and the HTML it returns
            // is rendered as the fourth line.
            line4.setText(Html.fromHtml(SyncGroupDialog.describeSharing(cursor)));
        }

    }
}
