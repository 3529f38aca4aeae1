/*
 * Shows a full-screen dialog for choosing a contact's role from the active sync contact groups
 * that have no owning contact, sorted by sharing level and then by name. Each row is tagged with
 * its group id, which the click, long-click and row-button listeners read back. A tap writes the
 * id and name to the TextView given to the constructor and dismisses the dialog, while the row
 * menu opens etbSyncGroup to edit a group or marks the group inactive. The add button opens the
 * same activity with id 0. Because edits happen in that activity, the cursor is requeried whenever
 * the dialog regains focus, and it is closed in onStop.
 */
package com.belvemex.onthejob.sync;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.widget.SimpleCursorAdapter;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.belvemex.onthejob.ContextMenu2;
import com.belvemex.onthejob.JobQueries;
import com.belvemex.onthejob.R;
import com.belvemex.onthejob.SyncDatabase;
import com.belvemex.onthejob.ThemedDialog;
import com.belvemex.onthejob.sync.shared.ServerConsts;

public class SyncGroupDialog extends ThemedDialog {

    private Context context;
    private SQLiteDatabase database = null;
    private ListView listView;
    private GroupAdapter adapter;
    private Cursor cursor;
    /**
     * Holds the group id preselected by the caller; bindView checks and highlights the row with
     * this id.
     */
    private Long     selectedId  = 0L;
    /**
     * Holds the name of the selected group, set when its row is bound or tapped.
     */
    private String   selectedName;
    private TextView roleTextView;

    /**
     * Tells SimpleCursorAdapter to put tbsgName into the first text line of each row; the other
     * row views are filled in bindView.
     */
    static final String   [] groupNameColumns = new String[] { "tbsgName" };
    static final int      [] groupTextIds     = new int[]    {R.id.etbLine1Text};


    protected SyncGroupDialog(Context activity, TextView selectedRole, Long selectedContactRoleId) {
        super(activity, R.style.etbDefaultDialog);
        context     = activity;
        roleTextView = selectedRole;
        selectedId   = selectedContactRoleId;

        LayoutInflater  inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View            layout   = inflater.inflate(R.layout.etb_sync_groups_dialog, null);

        Toolbar mToolbar = (Toolbar) layout.findViewById(R.id.headerToolbar);
        mToolbar.setTitle("Select the Contact's Role");

        View button = layout.findViewById(R.id.fab_add);
        button.setVisibility(View.VISIBLE);
        button.setOnClickListener(addClickListener);

        setContentView(layout);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        listView = (ListView) layout.findViewById(android.R.id.list);
        listView.setItemsCanFocus(false);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setOnItemClickListener(itemClickListener);
        listView.setOnItemLongClickListener(itemLongClickListener);

        database = JobQueries.getDatabase(context);
        // ifnull makes a null owner count as 0, so groups with no owning contact are listed;
        // sorting the three permission columns in descending order puts the widest sharing first.
        cursor = database.query("tbtSyncContactGroups", null, "tbsgActive = 1 AND "
                                                            + "ifnull(_syncOwnerContactId,0) = 0", null, null, null
                                                          , "tbsgCanView DESC, "
                                                          + "tbsgCanEdit DESC, "
                                                          + "tbsgCanFinancials DESC, "
                                                          + "tbsgName ASC");
        adapter = new GroupAdapter(context, cursor);
        listView.setAdapter(adapter);
     }


    @Override
    protected void onStop() {
        // The cursor stays open for the adapter while the dialog is shown and is released here.
        if (cursor != null) cursor.close();
        super.onStop();
    }


    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if(hasFocus) {
            // Focus comes back when the user returns from etbSyncGroup, so requerying here shows
            // groups added or edited there.
            cursor.requery();
            adapter.notifyDataSetChanged();
        }
    }

    //  =========================
    //  ===   describeSharing  ==

    public static String describeSharing(Cursor cursor) {

        int    canView        = cursor.getInt(cursor.getColumnIndexOrThrow("tbsgCanView"));
        int    canEdit        = cursor.getInt(cursor.getColumnIndexOrThrow("tbsgCanEdit"));
        int    canFinancials  = cursor.getInt(cursor.getColumnIndexOrThrow("tbsgCanFinancials"));
        // This default text is kept whenever canView is neither view constant, whatever the edit
        // and financial values are.
        String sharing        = "Do not share my own private data";

        if (canView == ServerConsts.CAN_VIEW_RELEVANT || canView == ServerConsts.CAN_VIEW_ALL) {
            if      (canView == ServerConsts.CAN_VIEW_RELEVANT)   sharing = "View <font color='#2196F3'>relevant data</font> only";
            else if (canView == ServerConsts.CAN_VIEW_ALL)        sharing = "View <font color='#2196F3'>all my data</font>";

            // For example, CAN_VIEW_ALL with CAN_EDIT_ADD_JOBS and any other financial value gives
            // the all-my-data line, then the add-new-items line, then "Financial data is not
            // shared", joined with <br> for Html.fromHtml.
            if      (canEdit == ServerConsts.CAN_EDIT_ALL)        sharing = sharing + "<br><font color='#2196F3'>Edit</font> shared data but cannot add new items";
            else if (canEdit == ServerConsts.CAN_EDIT_ADD_JOBS)   sharing = sharing + "<br><font color='#2196F3'>Edit</font> shared data and <font color='#2196F3'>add new items</font>";
            else                                                  sharing = sharing + "<br>Editing is not allowed";

            if      (canFinancials == ServerConsts.CAN_FINANCIALS_VIEW_ONLY)       sharing = sharing + "<br><font color='#2196F3'>View financial</font> data.";
            else if (canFinancials == ServerConsts.CAN_FINANCIALS_VIEW_AND_EDIT)   sharing = sharing + "<br><font color='#2196F3'>View and edit financial</font> data.";
            else                                                                   sharing = sharing + "<br>Financial data is not shared";
        }

        return sharing;
    }


    // ====================
    // === Row Menu Actions
    //
    // Removing a role only marks it inactive so that it drops off the list.

    private ContextMenu2.ActionListener menuListener = new ContextMenu2.ActionListener() {

        @Override
        public void onItemSelected(Context context, int resId, long key, long objectId, long category, String objectName) {
            // Forwards the chosen menu entry; the listener's key is treated as the group id.
            onMenuAction(resId,key,objectId,category,objectName);
        }
    };


    public void showItemMenu(long itemId) {
        ContextMenu2 dialog = new ContextMenu2(context,menuListener);

        dialog.setTitle("Action");
        dialog.setFirstId(itemId);
        // The ids 10001 and 10002 are the cases handled in onMenuAction.
        dialog.addItem(10001 , 0   ,                    "Edit Role"               , R.drawable.group_edit);
        // Removal is offered only for groups with a positive id.
        if (itemId > 0) dialog.addItem(10002 , 0   ,     "Remove Role from List"   , R.drawable.delete);

        dialog.show();
    }


    public boolean onMenuAction(int resId,long itemId,long objectId,long category, final String objectName) {

        Intent intent = null;
        boolean handled = true;

        switch(resId) {

            case 10001 :
                intent = new Intent();
                intent.setClass(context, etbSyncGroup.class);
                // Passes the chosen group id in the etb_extra_sync_group_id extra.
                intent.putExtra("etb_extra_sync_group_id", itemId);
                context.startActivity(intent);
                break;

            case 10002:

                String where = "_id = " + itemId;
                // This local cursor shadows the list cursor field, which is why the requery below
                // uses this.cursor.
                Cursor cursor = database.query("tbtSyncContactGroups", null, where, null, null, null, null);
                // A missing row and an inactive row are treated alike, as already off the list.
                boolean isActive = (cursor.moveToFirst() && cursor.getInt(cursor.getColumnIndexOrThrow("tbsgActive")) == 1);

                if (!isActive) {
                    Toast toast = Toast.makeText(context,"Group is already off the list.\nIt will not show next time unless already used.",Toast.LENGTH_LONG);
                    toast.show();

                } else {
                    ContentValues   values    = new ContentValues();
                    values.put("tbsgActive", 0);

                    // Writes through SyncDatabase.updateSynced; the row stays in the table with
                    // tbsgActive set to 0, so the list query drops it.
                    SyncDatabase.updateSynced(context, database, "tbtSyncContactGroups", values, where, null);
                    this.cursor.requery();
                    adapter.notifyDataSetChanged();
                }

                handled = true;
                break;

            default:
                // An unknown id returns false so the caller can tell that the action was not
                // handled.
                handled = false;
        }
        return handled;
    }

    // ====================
    // === Adapter For Rows

    protected class GroupAdapter extends SimpleCursorAdapter  {

        /**
         * Field initializers run after the superclass constructor, so mContext is already set
         * here.
         */
        int selectedColor = ContextCompat.getColor(mContext,R.color.etbListItemSelected);
        Drawable blankIcon;
        Drawable markedIcon;

        public GroupAdapter(Context context, Cursor cursor) {
            super(context, R.layout.etb_sync_groups_item,cursor,groupNameColumns,groupTextIds);

            // Each icon's bounds are set from its intrinsic size; the blank icon is drawn at alpha
            // 128 and the marked one at 160.
            blankIcon  = ResourcesCompat.getDrawable(mContext.getResources(),R.drawable.ic_checkbox_blank_outline_black_18dp, null);
            blankIcon.setBounds(0, 0, blankIcon.getIntrinsicWidth(), blankIcon.getIntrinsicHeight());
            blankIcon.setAlpha(128);

            markedIcon = ResourcesCompat.getDrawable(mContext.getResources(),R.drawable.ic_checkbox_marked_outline_black_18dp, null);
            markedIcon.setBounds(0, 0, markedIcon.getIntrinsicWidth(), markedIcon.getIntrinsicHeight());
            markedIcon.setAlpha(160);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            super.bindView(view, context, cursor);
            Long selectorId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
            // The tag carries the group id that itemMenuListener, itemClickListener and
            // itemLongClickListener read back.
            view.setTag(selectorId);

            TextView shortNameTextView = (TextView) view.findViewById(R.id.etbLine4Text);
            shortNameTextView.setText(Html.fromHtml(describeSharing(cursor)));

            CheckedTextView itemView = (CheckedTextView) view.findViewById(R.id.checkMark);
            // Long.equals compares values, so the preselected id matches even though it is a
            // separate boxed Long; a null selectedId matches no row.
            if (selectorId.equals(selectedId)) {
                itemView.setChecked(true);
                // Background and check state are set in both branches because recycled views keep
                // the previous row's color and check.
                view.setBackgroundColor(selectedColor);
                selectedName = cursor.getString(cursor.getColumnIndexOrThrow("tbsgName"));
            } else {
                view.setBackgroundColor(Color.TRANSPARENT);
                itemView.setChecked(false);
            }

            // itemMenuListener reads the id from the button's parent tag, so this button must sit
            // directly inside the tagged row view.
            view.findViewById(R.id.etbItemUpdate).setOnClickListener(itemMenuListener);
        }
    }


    //===========================
    //===   View Listeners   ===

    private View.OnClickListener itemMenuListener  =  new View.OnClickListener() {
        public void onClick(View view) {
            View parent = (View) view.getParent();
            Long itemId = (Long) parent.getTag();
            showItemMenu(itemId);
        }
    };


    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener()  {

        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            // v is a row view bound by GroupAdapter, so its tag is the group id.
            selectedId   = (Long) v.getTag();

            TextView shortNameTextView = (TextView) v.findViewById(R.id.etbLine1Text);
            selectedName = shortNameTextView.getText().toString();

            // The caller's TextView receives the id as its tag and the group name as its text.
            roleTextView.setTag(selectedId);
            roleTextView.setText(selectedName);
            dismiss();
        }
    };

    AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() {

        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            Long selectorId = (Long) view.getTag();

            // Ids of 0 or less get no menu; returning true consumes the long press.
            if (selectorId > 0) showItemMenu(selectorId);
            return true;
        }
    };


    View.OnClickListener addClickListener  =  new View.OnClickListener() {
        public void onClick(View view) {
            Intent intent = new Intent();
            intent.setClass(context, etbSyncGroup.class);
            // Opens etbSyncGroup with id 0 instead of an existing group's id.
            intent.putExtra("etb_extra_sync_group_id", 0L);
            context.startActivity(intent);
        }
    };

}
