/*
 * Shows the user's contact sync setups as an expandable list with two fixed group rows, each
 * expanding into the contacts that match it. queryGroupCursor picks the group rows from listType.
 * For each group, SyncStatusAdapter runs the SQL from buildContactQuery for that group's
 * groupType, and bindContactView fills each child row. The cursor, adapter, database and
 * expandableList fields are shared: onCreateView must set database and expandableList before
 * rebuildAdapter runs, and refresh reads cursor, so it relies on onCreateView having built it
 * first. Tapping a child opens etbSyncWho for that contact's setup row.
 */
package com.belvemex.onthejob.sync;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.SimpleCursorTreeAdapter;
import android.widget.TextView;

import com.belvemex.onthejob.AppUtils;
import com.belvemex.onthejob.JobQueries;
import com.belvemex.onthejob.R;
import com.belvemex.onthejob.etbAlertService;

public class SyncStatusFragment extends Fragment {

    /**
     * Starts false, so groups begin collapsed; rebuildAdapter reapplies this to each new adapter.
     */
    private boolean groupsExpanded;

    private AppCompatActivity activity;
    private SyncStatusAdapter adapter;
    private ViewGroup rootView;
    private ExpandableListView expandableList;
    /**
     * 0 gives the Received/Sent groups (group types 0 and 1); 1 gives Connections/Blocked (group
     * types 2 and 3).
     */
    private int listType = 0;
    private SQLiteDatabase database;
    private Cursor cursor;
    /**
     * Set from the launching intent; when true, onStop shows due alerts.
     */
    private boolean taskListAlerts = false;

    /**
     * Empty mappings, so SimpleCursorTreeAdapter binds no columns itself; bindGroupView and
     * bindChildView fill every view by hand.
     */
    static final String[] groupFrom = new String[] {};
    static final int[] groupTo = new int[] {};
    static final String[] childFrom = new String[] {};
    static final int[] childTo = new int[] {};

    ExpandableListView.OnChildClickListener childClickListener = new ExpandableListView.OnChildClickListener() {

        public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {

            // The tag is the contact setup row _id that bindContactView stores as a boxed long.
            long contactSetupId = (Long) v.getTag();
            openSyncWho(contactSetupId);
            return true;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The cast needs the host activity to be etbSyncStatus, or it throws ClassCastException.
        activity = (etbSyncStatus) super.getActivity();

        rootView = (ViewGroup) inflater.inflate(R.layout.etb_sync_status_list_fragment, container, false);

        Intent i = activity.getIntent();
        taskListAlerts = i.getBooleanExtra("etb_extra_task_list_alerts", false);

        expandableList = (ExpandableListView) rootView.findViewById(R.id.etbTaskExpandableList);
        expandableList.setOnChildClickListener(childClickListener);
        // Registers the fragment to build the context menu on long-press of list items.
        expandableList.setOnCreateContextMenuListener(this);
        database = JobQueries.getDatabase(activity);

        // Must come after expandableList and database are assigned, since rebuildAdapter uses
        // both.
        rebuildAdapter();

        return rootView;
    }

    @Override
    public void onResume() {

        super.onResume();
        // Re-runs the group query on every resume, so counts and child lists show changes made
        // while another screen was on top.
        refresh();
    }

    public void refresh() {

        // The group cursor comes from a constant UNION, so it is normally non-empty. If it is
        // empty, the whole adapter is rebuilt; otherwise only the cursor is swapped.
        if (cursor.getCount() == 0) {
            rebuildAdapter();
        } else {
            refreshAdapterCursor();
        }

        updateEmptyView();
    }

    @Override
    public void onStop() {

        super.onStop();
        if (taskListAlerts) etbAlertService.showDueAlerts(activity);
    }

    @Override
    public void onDestroy() {

        // The group cursor is owned by this fragment until it is handed to changeCursor.
        if (cursor != null && !cursor.isClosed()) cursor.close();

        if (adapter != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            adapter.notifyDataSetInvalidated();
        }

        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        // The key must match the one read in onActivityCreated.
        outState.putInt("mListType", listType);
        super.onSaveInstanceState(outState);
    }

    /**
     * Restores the list type saved by {@link #onSaveInstanceState(Bundle)}.
     *
     * @param savedInstanceState If the fragment is being re-created from
     *                           a previous saved state, this is the state.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState != null) {
            // This runs after onCreateView has already queried the groups, so the restored type
            // takes effect on the next query, such as the refresh in onResume.
            listType = savedInstanceState.getInt("mListType");
        }
    }

    /**
     * Only stores the value; the list changes on the next refresh or rebuild.
     */
    public void setListType(int listType) {

        this.listType = listType;
    }

    /**
     * Groups come from the fragment's group cursor. Each group's children come from a fresh query
     * in getChildrenCursor, keyed by the group's groupType column.
     */
    public class SyncStatusAdapter extends SimpleCursorTreeAdapter {

        /**
         * Copied from the most recently bound group text view and used to indent child rows; it
         * stays 0 until a group is bound.
         */
        int textPaddingLeft;

        public SyncStatusAdapter(Context context, Cursor cursor) {

            super(
                    context,
                    cursor,
                    R.layout.etb_simple_expandable_list_item_1,
                    groupFrom,
                    groupTo,
                    R.layout.etb_sync_status_list_item,
                    childFrom,
                    childTo);
        }

        @Override
        protected void bindGroupView(View view, Context context, Cursor cursor, boolean isExpanded) {

            super.bindGroupView(view, context, cursor, isExpanded);

            // Forces each group row to 50dp, converted to pixels for this activity.
            view.getLayoutParams().height = AppUtils.dpToPx(activity, 50);
            TextView textView = (TextView) view.findViewById(android.R.id.text1);
            textView.setText(cursor.getString(cursor.getColumnIndex("groupName")));
            textPaddingLeft = textView.getPaddingLeft();
            textView = (TextView) view.findViewById(R.id.count1);
            // Runs a separate COUNT query every time a group row is bound.
            int count = countContacts(context, cursor.getInt(cursor.getColumnIndex("groupType")));
            textView.setText(count + "");
        }

        @Override
        protected void bindChildView(View view, Context context, Cursor cursor, boolean isLastChild) {

            super.bindChildView(view, context, cursor, isLastChild);

            bindContactView(view, cursor);

            // Indents the child six pixels less than the group text, so both line up roughly.
            view.setPadding(textPaddingLeft - 6, 0, 0, 0);
        }

        @Override
        protected Cursor getChildrenCursor(Cursor groupCursor) {

            String query = buildContactQuery(
                    groupCursor.getInt(groupCursor.getColumnIndex("groupType")), activity);
            // The returned cursor is held by the adapter for that group's children.
            Cursor cursor = database.rawQuery(query, null);
            return cursor;
        }
    }

    /**
     * The inner query joins my setup records to the contact's records that point back at me: the
     * contact owns them, and their contact email equals the sync_account_name preference. The
     * outer query wraps that result so its WHERE can use the sss_ aliases. It also adds groupType
     * as a constant column, email, and a name from tbtContacts.
     */
    public static String buildContactQuery(int groupType, Context context) {

        // The account name is embedded as an SQL literal, so single quotes are doubled
        String sql =
                new StringBuilder().append("SELECT mss.*,")
                                   .append(" sss._id AS sss_id,")
                                   .append(" sss.tbssSyncActive AS sss_tbssSyncActive,")
                                   .append(" sss.tbssReceiveActive AS sss_tbssReceiveActive,")
                                   .append(" sss.tbssSendActive AS sss_tbssSendActive,")
                                   .append(" sss._syncOwnerContactId AS sss_syncOwnerId,")
                                   .append(" sss.tbssCanEdit AS sss_tbssCanEdit")
                                   .append(" FROM tbvMySyncContactSetupRecords mss")
                                   .append(" LEFT JOIN tbvSenderSyncContactSetupRecords sss")
                                   .append("       ON sss._syncOwnerEmail = mss.tbssContactEmail AND")
                                   .append(" sss.tbssContactEmail = '" +
                                           String.valueOf(SyncUtil.getPreferences(context).getString("sync_account_name", null))
                                                 .replace("'", "''") +
                                           "'").toString();

        // The constant groupType column lets bindContactView tell which group a child row belongs
        // to.
        sql = new StringBuilder().append("SELECT ")
                                 .append(groupType)
                                 .append(" AS groupType, ss.*, ")
                                 .append("tbssContactEmail AS email, tbtContacts.tbcnAndroidDisplayName AS name")
                                 .append(" FROM (")
                                 .append(sql)
                                 .append(") ss")
                                 .append(" LEFT JOIN tbtContacts ON tbtContacts._id = ss.tbssContactId").toString();

        // Group 0 needs a matching record from the contact and my status 2. Group 1 needs no
        // matching record and status 1. Group 2 needs a matching record and status 1. Group 3
        // needs status 0, with or without a match. Group 4 is group 2 plus receive active. Any
        // other groupType adds no WHERE and returns every row.
        switch (groupType) {
            case 0 -> {
                sql = sql + " WHERE sss_id > 0 AND tbssSyncActive = 2";
            }
            case 1 -> {
                sql = sql + " WHERE sss_id is null AND tbssSyncActive = 1";
            }
            case 2 -> {
                sql = sql + " WHERE sss_id > 0 AND tbssSyncActive = 1";
            }
            case 3 -> {
                sql = sql + " WHERE tbssSyncActive = 0";
            }
            case 4 -> {
                sql = sql + " WHERE sss_id > 0 AND tbssSyncActive = 1 AND tbssReceiveActive = 1";
            }
        }

        return sql;
    }

    public static int countContacts(Context context, int groupType) {

        SQLiteDatabase db = JobQueries.getDatabase(context);
        String query = buildContactQuery(groupType, context);
        // Wrapping the contact query as a subquery counts exactly the rows the group would list.
        query = "SELECT COUNT(*) FROM (" + query + ")";
        Cursor cursor = db.rawQuery(query, null);
        int count = 0;
        // An empty result leaves count at 0; the cursor is closed before returning in both cases.
        if (cursor.moveToFirst()) {
            count = cursor.getInt(0);
        }
        cursor.close();
        return count;
    }

    public static void bindContactView(View view, Cursor cursor) {

        // Read back by childClickListener to know which setup row to open.
        view.setTag(cursor.getLong(cursor.getColumnIndexOrThrow("_id")));
        int groupType = cursor.getInt(cursor.getColumnIndex("groupType"));

        TextView line2Text = (TextView) view.findViewById(R.id.etbLine2Text);
        String email = cursor.getString(cursor.getColumnIndexOrThrow("email"));
        line2Text.setText(email);

        TextView line1Text = (TextView) view.findViewById(R.id.etbLine1Text);
        String name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
        // The name is null when the LEFT JOIN found no tbtContacts row or that row has no display
        // name. The code then looks the email up in the device contacts and keeps the first
        // match's display name, falling back to the email itself.
        if (name == null) {
            Uri lookupUri = Uri.withAppendedPath(
                    ContactsContract.CommonDataKinds.Email.CONTENT_LOOKUP_URI,
                    Uri.encode(email));
            ContentResolver contentResolver = view.getContext().getContentResolver();
            Cursor cursor1 = contentResolver.query(
                    lookupUri,
                    new String[]{ContactsContract.Data.DISPLAY_NAME},
                    null, null, null
            );
            if (cursor1.moveToFirst()) name = cursor1.getString(0);
            cursor1.close();
        }
        if (name == null) name = email;
        line1Text.setText(name);

        if (groupType == 0) {
            view.findViewById(R.id.etbLine3Text).setVisibility(View.GONE);
        } else {
            TextView line3Text = (TextView) view.findViewById(R.id.etbLine3Text);
            line3Text.setVisibility(View.VISIBLE);
            // Each flag is true only for a stored value of exactly 1; any other value, including
            // 2, counts as off.
            boolean chat = cursor.getInt(cursor.getColumnIndexOrThrow("tbssSyncActive")) ==
                           1;
            boolean rcv = cursor.getInt(cursor.getColumnIndexOrThrow("tbssReceiveActive")) ==
                          1;
            boolean snd = cursor.getInt(cursor.getColumnIndexOrThrow("tbssSendActive")) == 1;
            boolean subsBand = cursor.getInt(cursor.getColumnIndexOrThrow("tbssSubsOnMe")) == 1;

            String htmlText = "";
            // For example, sync 1, receive 1, send 0 gives the Chat-and-Receive text. Any row with
            // chat off, even with receive or send on, falls to the final else text.
            if (chat && rcv && !snd)
                htmlText = "<font color='#2196F3'>Chat</font> with and <font color='#2196F3'>Receive</font> only from this contact";
            else if (chat && ! rcv && snd)
                htmlText = "<font color='#2196F3'>Chat</font> with and <font color='#2196F3'>Send</font> only to this contact";
            else if (chat && rcv && snd)
                htmlText = "<font color='#2196F3'>Chat</font> with, <font color='#2196F3'>Send</font> to and <font color='#2196F3'>Receive</font> from this contact";
            else if (chat && ! rcv && ! snd)
                htmlText = "<font color='#2196F3'>Chat</font> only with this contact";
            else
                htmlText = "I do not chat nor sync data with contact";

            // tbssSubsOnMe comes from my own record through mss.* and only appends a suffix to
            // whichever line-3 text was chosen.
            if (subsBand) {
                htmlText += " + " + "<font color='#2196F3'>Pay</font> for subscription";
            }
            line3Text.setText(Html.fromHtml(htmlText));
        }

        // Group 1 rows have no matching record from the contact (sss_id is null), so there are no
        // contact-side settings to describe.
        if (groupType == 1) {
            view.findViewById(R.id.etbLine4Text).setVisibility(View.GONE);
        } else {
            TextView line4Text = (TextView) view.findViewById(R.id.etbLine4Text);
            line4Text.setVisibility(View.VISIBLE);
            boolean chat = cursor.getInt(cursor.getColumnIndexOrThrow("sss_tbssSyncActive")) ==
                           1;
            boolean rcv = cursor.getInt(cursor.getColumnIndexOrThrow("sss_tbssReceiveActive")) ==
                          1;
            boolean snd = cursor.getInt(cursor.getColumnIndexOrThrow("sss_tbssSendActive")) == 1;
            String htmlText = "";
            if (chat && rcv && ! snd)
                htmlText = new StringBuilder().append("Contact wants to ")
                                              .append(
                                            "<font color='#2196F3'>Chat</font> and <font color='#2196F3'>Receive</font> only").toString();
            else if (chat && ! rcv && snd)
                htmlText = new StringBuilder().append("Contact wants to ")
                                              .append(
                                            "<font color='#2196F3'>Chat</font> and <font color='#2196F3'>Send</font> only").toString();
            else if (chat && rcv && snd)
                htmlText = new StringBuilder().append("Contact wants to ")
                                              .append(
                                            "<font color='#2196F3'>Chat</font>, <font color='#2196F3'>Send</font> and <font color='#2196F3'>Receive</font>").toString();
            else if (chat && ! rcv && ! snd)
                htmlText = new StringBuilder().append("Contact wants to ")
                                              .append(
                                            "<font color='#2196F3'>Chat</font> only").toString();
            else
                htmlText = "Contact does not wish to sync with me";
            line4Text.setText(Html.fromHtml(htmlText));
        }

    }

    /**
     * Uses the group count, not the number of contacts, to choose between showing the list and the
     * jobEmptyHeader view.
     */
    private void updateEmptyView() {

        if (cursor.getCount() > 0) {
            expandableList.setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.jobEmptyHeader).setVisibility(View.GONE);
        } else {
            expandableList.setVisibility(View.GONE);
            rootView.findViewById(R.id.jobEmptyHeader).setVisibility(View.VISIBLE);
        }
    }

    /**
     * The cursor field is reassigned before changeCursor, so the previous group cursor is
     * reachable only through the adapter, which closes it when it is replaced.
     */
    private void refreshAdapterCursor() {

        queryGroupCursor();
        adapter.changeCursor(cursor);
    }

    /**
     * Rebuilds the adapter.  This function will notify the adapter that it's invalidated
     */
    private void rebuildAdapter() {

        // Tells views bound to the old adapter that its data is gone before the adapter is
        // dropped.
        if (adapter != null &&
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            adapter.notifyDataSetInvalidated();

        adapter = null;
        // The cast picks the ExpandableListAdapter overload, since a bare null would match both
        // setAdapter methods.
        expandableList.setAdapter((ExpandableListAdapter) null);

        // The old cursor is closed here because queryGroupCursor overwrites the field without
        // closing it.
        if (cursor != null && !cursor.isClosed()) cursor.close();
        queryGroupCursor();
        adapter = new SyncStatusAdapter(activity, cursor);

        expandableList.setAdapter(adapter);
        // A new adapter starts with every group collapsed, so the stored expansion state is
        // applied again.
        setGroupsExpanded(groupsExpanded);

        updateEmptyView();
    }

    /**
     * Expands or collapses each current group, stores the flag for later rebuilds, and asks the
     * activity to rebuild its options menu.
     */
    protected void setGroupsExpanded(boolean expand) {

        int groupCount = adapter.getGroupCount();
        for (int pos = 0; pos < groupCount; pos++) {
            if (expand) expandableList.expandGroup(pos);
            else expandableList.collapseGroup(pos);
        }
        groupsExpanded = expand;
        invalidateMenu();
    }

    private void queryGroupCursor() {

        String queryString = null;
        if (listType == 0) {
            // The group rows come from constant SELECTs, not a table. _id is 0 and 1 while
            // groupType carries the value that buildContactQuery filters on, sorted ascending.
            queryString =
                    "SELECT 0 as _id, 0 AS groupType, 'Received' AS groupName " +
                    "UNION " +
                    "SELECT 1 as _id, 1 AS groupType, 'Sent' AS groupName " +
                    "ORDER BY groupType";
        } else if (listType == 1) {
            queryString =
                    "SELECT 0 as _id, 2 AS groupType, 'Connections' AS groupName " +
                    "UNION " +
                    "SELECT 1 as _id, 3 AS groupType, 'Blocked' AS groupName " +
                    "ORDER BY groupType";
        }
        // Overwrites the field without closing the previous cursor; rebuildAdapter closes it
        // first, and refreshAdapterCursor hands it to changeCursor.
        cursor = database.rawQuery(queryString, null);
    }

    private void invalidateMenu() {

        activity.invalidateOptionsMenu();
    }

    /**
     * Passes the setup row id as an extra and starts etbSyncWho with request code 0.
     */
    private void openSyncWho (long contactSetupId) {

        Intent i = new Intent(activity, etbSyncWho.class);
        i.putExtra("etb_extra_sync_contact_setup_id", contactSetupId);
        AppUtils.launchActivityForResult(activity, i, 0);
    }
}
