/*
 * Shows a full-screen dialog that lists the tbtTables rows for one tag category and owner contact,
 * and lets the user tick one or several of them, add new ones, rename them and take them off the
 * list. configure reads the caller TextView's plain tag as the current list of ids, keeps a copy
 * under the R.id.btnCancel tag key, queries the active rows plus the already selected ones, and
 * binds them through TagCursorAdapter. The adapter's checkmarks mirror selectedIds, which every
 * click edits in place. Done writes the texts and ids back through bindSelection and tells the
 * listener when the sorted lists differ; Cancel puts the saved copy back.
 */
package com.belvemex.onthejob;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.widget.SimpleCursorAdapter;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.belvemex.onthejob.schema.SchemaConstants;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TagSelectDialog extends ThemedDialog {
    	
	// Contact values, config, state
	private SQLiteDatabase database = null;
    private Context dialogContext;
    private String tableName;		 // type of tag ( tag category )
    private String itemLabel;
    /**
     * Formatted into the owner filter of the list query and stored as the owner of added rows;
     * ifnull maps a null owner column to 0, so 0 matches unowned rows.
     */
    private Long contactId;
    private boolean addDefault;
    private boolean singleChoice;

    // report changes to caller
    public interface OnTagsChangedListener {
        void onTagsChanged(List<Long> oldIds, List<Long> newIds);
    }
    /**
     * Public, and also set through setChangeListener; Done is the only place it is called.
     */
    public OnTagsChangedListener listener = null;

    // id of the default tag, if requested
    private Long defaultTagId;
    
    // View members
    private ListView listView;
    private Button doneButton;
    private Button cancelButton;

    // Tag view
    private TextView tagView;

    // associated with View
    private Cursor cursor;
    private TagCursorAdapter adapter;
    /**
     * When the caller's TextView already has a list as its tag, this is that same list object, so
     * ticks change the caller's list before Done or Cancel runs; the copy under R.id.btnCancel is
     * what Cancel restores.
     */
    private List<Long> selectedIds;

    /**
     * Uses the label "Label", creates no default tag and allows several selections.
     */
    public TagSelectDialog(Context context, TextView textView, String tableName, Long contactId) {
    	super(context, R.style.etbDefaultDialog);
    	configure(context, textView, tableName, contactId, "Label", false,false);
    }
    
    protected TagSelectDialog(Context context, TextView textView, String tableName, Long contactId, String itemLabel,boolean addDefault,boolean singleChoice) {
    	super(context, R.style.etbDefaultDialog);
    	configure(context, textView, tableName, contactId, itemLabel,addDefault,singleChoice);
    }
    
    protected void configure(Context context, TextView tagView, String tableName, Long contactId,String itemLabel,boolean addDefault,boolean singleChoice) {

    	this.dialogContext = context;
        this.tagView = tagView;
        this.tableName = tableName;
        this.contactId = contactId;
        this.itemLabel = itemLabel;
        this.addDefault = addDefault;
        this.singleChoice = singleChoice;
        
        this.database = JobQueries.getDatabase(context);

        // if needed, get the default tag id, adding it if required
        if (addDefault) {
            // Can return null when no default row exists and contactId is not 0, which the check
            // before adding the default allows for.
            defaultTagId = findOrCreateTag(dialogContext, database, tableName, contactId);
        }

        // existing selection? keep a copy for cancel
        selectedIds = (List<Long>) tagView.getTag();
        // The key-less tag must hold a List of Long ids or null; any other object type fails the
        // cast.
        if ( selectedIds == null ) {
            selectedIds = new ArrayList<Long>();
            // With no prior selection the backup key is cleared, so done compares against an
            // empty list and cancel just writes null back.
            tagView.setTag(R.id.btnCancel, null);
        }  else {
            // A separate copy is needed because selectedIds aliases the tag list and is about to
            // be edited.
            List<Long> selectedBackup = new ArrayList<Long>();
            selectedBackup .addAll(selectedIds);
            tagView.setTag(R.id.btnCancel, selectedBackup);
        }
        
        // if nothing is selected yet, default to the default tag
        if (selectedIds.size() == 0 && addDefault && defaultTagId != null && defaultTagId > 0) {
            // Only the working list gets the default, and the backup stays empty, so pressing Done
            // straight away reports a change from [] to [default id].
            selectedIds.add(defaultTagId);
        }
    	
        // The view - header, list, buttons.
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View layout = inflater.inflate(R.layout.etb_select_tags, null);
        
        // For example, itemLabel "Worker" gives "Select Workers" for multiple choice and "Select
        // Worker" for single choice.
        String titleText = "Select " + itemLabel + (singleChoice ? "" : "s");
        Toolbar headerToolbar = (Toolbar) layout.findViewById(R.id.headerToolbar);
        headerToolbar.setTitle(titleText);

        // <<< etb FAB
        View fab_add = layout.findViewById(R.id.fab_add);
        fab_add.setVisibility(View.VISIBLE);
        fab_add.setOnClickListener(addClickListener);
        // etb FAB >>>  

        // Set dialog content and layout
        setContentView(layout);
        this.getWindow().setLayout(WindowManager.LayoutParams.FILL_PARENT, WindowManager.LayoutParams.FILL_PARENT);

        listView = (ListView) layout.findViewById(android.R.id.list);
        doneButton = (Button) layout.findViewById(R.id.btnDone);
        cancelButton = (Button) layout.findViewById(R.id.btnCancel);
        
        // Prepare the list view
        listView.setItemsCanFocus(false);
        // The visible checkmarks come from selectedIds in TagCursorAdapter.bindView, not from the
        // ListView's own checked state.
        listView.setChoiceMode(singleChoice ?  ListView.CHOICE_MODE_SINGLE : ListView.CHOICE_MODE_MULTIPLE );
        listView.setOnItemClickListener(itemClickListener);
        listView.setOnItemLongClickListener(itemLongClickListener);

        // Add some listeners
        doneButton.setOnClickListener(doneClickListener);
        cancelButton.setOnClickListener(cancelClickListener);

        // Query for active items in the table, plus any already assigned ones
        String assignedIds = TextUtils.join(",", selectedIds);
        // %% yields a literal % after formatting. With selectedIds [3,7], the text ',3,7,' is
        // tested against '%,' || _id || ',%', so row 7 matches through ',7,' but row 37 does not,
        // because commas bracket each id. An empty list gives ',,', which matches no row, so only
        // active rows show.
        String whereClause = String.format("tbtbTableName = '%s' AND ifnull(tbtTables._syncOwnerContactId,0) = %s AND (tbtbActive=1 OR '," + "%s" + ",' LIKE '%%,' || _id || ',%%') ", tableName, contactId,assignedIds);
        // Rows come back sorted by their text, and the id list above is fixed at this point, so
        // later requery calls reuse the selection as it was when the dialog opened.
        cursor = database.query("tbtTables", null, whereClause, null, null, null, "tbtbTextValue ASC");

        // Now create and set an adapter for the list view
        adapter = new TagCursorAdapter(
        		dialogContext,
                cursor);
        listView.setAdapter(adapter);

    }

    /**
     * Maps the text column to text1 in each row layout; TagCursorAdapter passes both to
     * SimpleCursorAdapter.
     */
    static final String[] fromColumns = {"tbtbTextValue"};
    static final int[] toIds = {android.R.id.text1};

    @Override
    protected void onStop() {
        // The cursor belongs to this dialog and is closed here once the dialog stops.
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        super.onStop();
    }

    public void setTagView(TextView tagView) {
        this.tagView = tagView;
    }

    public void setChangeListener(OnTagsChangedListener listener) {
        this.listener = listener;
    }

    /**
     * A null tagId inserts a new row in this category, owned by contactId. Otherwise the row's
     * text is replaced and the row is reactivated, but only if a row with that id is found. A new
     * row's id joins the selection.
     */
    private void saveTag(Long tagId, String text) {
    	Long newTagId = null;
    	
    	// Save tag
        if ( tagId != null ) {
        	// edit existing
            String whereClause = "_id = " + tagId;
            Cursor tagCursor = database.query("tbtTables", null, whereClause, null, null, null, null);
            if (tagCursor.moveToFirst()) {
                ContentValues values = new ContentValues();
                values.put("tbtbTextValue", text);
                values.put("tbtbActive",1); // in case we are re-activating if disabled by removal from list
                SyncDatabase.updateSynced(dialogContext, database, "tbtTables", values, whereClause, null);
            }
            tagCursor.close();
        } else {
        	// add new
            ContentValues values = new ContentValues();
            values.put("tbtbTableName", tableName);
            values.put("tbtbTextValue", text);
            values.put("_syncOwnerContactId", contactId);
            // insertSynced's return value is taken as the new row's id and added to selectedIds
            // below.
            newTagId = SyncDatabase.insertSynced(dialogContext, database, "tbtTables", "_id", values);
        }

        // If add, mark new tag selected, as the only one for single choice
        if ( tagId == null ) {
            if (singleChoice) {
                // In single choice the new tag replaces any earlier pick, so at most one id stays
                // selected.
                selectedIds.clear();
            }
            selectedIds.add(newTagId);
        }

        // Refresh the view
        cursor.requery();
        // Without the requery and notify, the renamed or added row would not appear until the
        // dialog reopened.
        adapter.notifyDataSetChanged();
    }

    private View.OnClickListener editClickListener = new View.OnClickListener()  {
        @Override
        public void onClick(View v) {
            // The edit button's parent is the row view, whose tag bindView set to the row's _id.
            Long tagId = (Long )((View)v.getParent()).getTag();
            TextView valueText = (TextView) ((View)v.getParent()).findViewById(android.R.id.text1);
            String text = valueText.getText().toString();
            showTagMenu(tagId,text);
        }
    } ;

    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        // For a cursor adapter, id is the row's _id. Passing it to contains and remove boxes it to
        // a Long, so remove(Object) runs, not remove(int). The loop strips every duplicate of that
        // id.
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            CheckedTextView checkMark = (CheckedTextView) view.findViewById(R.id.checkMark);
            checkMark.setChecked(!checkMark.isChecked());
            if ( checkMark.isChecked() ) {
                // selected
                if ( !selectedIds.contains(id)) {
                    // clear selection for single selection lists
                    if (singleChoice) {
                        selectedIds.clear();
                    }
                    selectedIds.add(id);
                }
            } else {
                // remove any matching ids from selected list
                while ( selectedIds.remove( id ) );
            }
            // if single selection - refresh so the previous selection is unchecked
            if ( singleChoice ) {
                // Rebinding lets bindView clear the checkmark of the row that was picked before.
                adapter.notifyDataSetChanged();
            }
        }
    };

    AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() {

        public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
            TextView valueText = (TextView) view.findViewById(android.R.id.text1);
            String text = valueText.getText().toString();
            showTagMenu(id, text);
            // Returning true consumes the long press, so it does not also toggle the row.
            return true;
        }
    };

    View.OnClickListener addClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Null id and text open the editor in add mode.
            showTagEditor(null,null);
        }
    };

    /**
     * bindSelection sorts selectedIds in place, so the comparison below sees it sorted.
     */
    View.OnClickListener doneClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        	// set fields and tag for calling form
            TagSelectDialog.bindSelection(database,tagView,selectedIds);
            
            // notify caller if the selection changed
            if ( listener != null ) {
	            // get the original value
	            List<Long> oldSelectedIds = (List<Long>) tagView.getTag(R.id.btnCancel);
	            // No saved copy means the caller had no selection, which counts as an empty list.
	            if ( oldSelectedIds == null ) {
	                oldSelectedIds = new ArrayList<Long>();
	            }
	            if ( oldSelectedIds != null  && selectedIds != null ) {
	                // sort both lists and compare and call once if different
	                Collections.sort(oldSelectedIds);
	                Collections.sort(selectedIds);
	                // Compares joined strings after sorting, so [7,3] and [3,7] both give "3,7"
	                // and cause no callback, while [3] against [3,7] does.
	                if (!TextUtils.equals(TextUtils.join(",",oldSelectedIds),TextUtils.join(",",selectedIds ))) {
	                	listener.onTagsChanged(oldSelectedIds,selectedIds);;
	                }
	            }
    		}

  	        // Logs a usage event named from the plural label, such as "Workers Used".
  	        FlurryLogger.logEvent(itemLabel + "s Used");
        	
        	// exit
            dismiss();
        }
    };

    View.OnClickListener cancelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The saved copy is the selection from before the dialog opened. A non-empty copy is
            // rebound, which restores both text and tag.
            List<Long>  selection = (List<Long> ) tagView.getTag(R.id.btnCancel);
            if ( selection != null && selection.size() >  0) {
            	TagSelectDialog.bindSelection(database,tagView,selection);
            } else {
                // With null or an empty list, only the tag is reset and the displayed text is left
                // as it was.
                tagView.setTag(selection);
            }
            dismiss();
        }
    };

    /**
     * Runs one text lookup per id, then sorts ids and texts separately, so the text shows
     * alphabetically and not in id order. For example, texts "Van" and "Car" show as "Car, Van".
     * An empty list sets the text to null and the tag to that empty list. The passed list is
     * sorted in place and stored as the tag.
     */
    public static void bindSelection(SQLiteDatabase database,TextView fieldID, List<Long> selectedIds ) {
        // update the specified View display and tag with current selection
        String displayText = null;
        if (selectedIds.size() > 0) {
            List<String> selectedTexts = new ArrayList<String>();
            for (Long id : selectedIds) {
                String s = JobQueries.queryString(database, "tbtTables", "tbtbTextValue", "_id = " + id);
                selectedTexts.add(s);
            }
            // sort ids and strings so always in same order
            Collections.sort(selectedIds);
            Collections.sort(selectedTexts);
            displayText = TextUtils.join(", ", selectedTexts);
        }
        fieldID.setText(displayText);
        fieldID.setTag(selectedIds);
    }

    /**
     * Forwards menu picks to onMenuAction, which treats the first id as the tag id and the text as
     * the tag's current text.
     */
    ContextMenu2.ActionListener menuListener = new ContextMenu2.ActionListener() {
        @Override
        public void onItemSelected(Context context, int menuId, long  id, long  id2, long id3, String text) {
            onMenuAction(menuId, id, id2, id3, text);
        }
    } ;

    /**
     * Item ids that onMenuAction switches on; they only need to differ from each other.
     */
    private static final int MENU_EDIT_TAG		    = 10001;
    private static final int MENU_DELETE_TAG  	    = 10002;

    /**
     * A null tagId means add, and anything else edits that row. Done trims the input and saves it
     * through saveTag; Cancel closes without saving.
     */
    private void showTagEditor(final Long tagId, String text) {
        AlertDialog.Builder schemeDialog = new AlertDialog.Builder(dialogContext);

        schemeDialog.setTitle((tagId == null ? "Add" : "Edit") + " " + itemLabel );
        LayoutInflater li = (LayoutInflater) dialogContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final EditText input = (EditText) li.inflate(R.layout.etb_select_tags_edit_tag, null);
        input.setText(text);
        schemeDialog.setView(input);

        schemeDialog.setPositiveButton("Done", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int whichButton)
            {
                String text = input.getText().toString().trim();
                saveTag(tagId, text) ;
            }
        });

        schemeDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            	dialog.cancel();
            }
        });
        schemeDialog.show();
    }
    
    /**
     * Looks for the row in this category and owner that is marked by SchemaConstants.unsetIdCopy
     * in tbtbIntValue. A new one is created only when contactId is 0; otherwise null comes back.
     * contactId must not be null, since comparing it with 0 unboxes it.
     */
    public static Long findOrCreateTag(Context context, SQLiteDatabase database, String tableName, Long contactId) {

    	// Search for a tag to use
        Long tagId = null;
    	
    	// -----------------------------------------------
        // Check for an existing tag
        // -----------------------------------------------
        String whereClause = "tbtbTableName = '" + tableName + "' "
        				+ " AND  tbtbIntValue = " + SchemaConstants.unsetIdCopy // marks the default entry
        				+ " AND ifnull(_syncOwnerContactId,0) = " + contactId ;

        Cursor cursor = database.query("tbtTables", null, whereClause, null, null, null, null);

        boolean tagsFound = cursor.moveToFirst();

        if (tagsFound) {
            // -----------------------------------------------
            // We have an existing tag we can use
            // -----------------------------------------------
            tagId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
            
        } else if (contactId == 0) {
            // -----------------------------------------------
            // No owner contact, so add a default car
            // -----------------------------------------------
            ContentValues values = new ContentValues();
            values.put("tbtbTableName", tableName);
            values.put("tbtbTextValue", "My car");
            values.put("tbtbIntValue", SchemaConstants.unsetIdCopy);
            values.put("_syncOwnerContactId", contactId);
            // The inserted row carries the same marker value, so later calls find it instead of
            // adding another.
            tagId = SyncDatabase.insertSynced(context, database, "tbtTables", null, values);
        }
        
        // -----------------------------------------------
        // Finished
        // -----------------------------------------------
        cursor.close();
        return tagId;    	
    }

    /**
     * Offers edit and remove actions for one row; onMenuAction reads the row id and text back from
     * the listener's id and text arguments.
     */
    private void showTagMenu(long tagId, String text) {
        ContextMenu2 menu = new ContextMenu2(dialogContext, menuListener);
        menu.setTitle("Action");
        menu.setFirstId(tagId);
        menu.setActionData(text);

        menu.addItem(MENU_EDIT_TAG,0, "Edit " + itemLabel,R.drawable.tag_blue_edit);
        menu.addItem(MENU_DELETE_TAG,0,"Remove " + itemLabel + " from List",R.drawable.delete);
        menu.show();
    }

    /**
     * Returns true for the two known items and false for anything else. Removing only sets
     * tbtbActive to 0. A row that is already inactive or cannot be found gets a toast and stays
     * unchanged.
     */
    public boolean onMenuAction(int menuItem,long tagId, long argId1, long argId2, String argValue ) {

        switch (menuItem) {
        	
            case MENU_EDIT_TAG: {
                showTagEditor(tagId ,argValue);
                return true;
            }

            case MENU_DELETE_TAG: {
                boolean isActive = false;
                String whereClause = "_id = " + tagId;
                Cursor tagCursor = database.query("tbtTables", null, whereClause, null, null, null, null);
                if (tagCursor.moveToFirst()) {
                    // A missing row leaves isActive false, so it gets the same toast as an
                    // inactive one.
                    isActive = tagCursor.getInt(tagCursor.getColumnIndexOrThrow("tbtbActive")) == 1;
                } 
                tagCursor.close();
                if ( ! isActive ) {
                    Toast.makeText(dialogContext,"Item is already off the list.\nIt will not show next time unless ticked.",Toast.LENGTH_LONG).show();
                } else {
                    ContentValues values = new ContentValues();
                    values.put("tbtbActive",0);
                    SyncDatabase.updateSynced(dialogContext, database, "tbtTables", values, whereClause, null);
                    // Refresh the view
                    cursor.requery();
                    // After the requery the row drops out of the list, unless its id was in the
                    // selection used to build the query.
                    adapter.notifyDataSetChanged();
    			}
                return true;
            }
        }
        return false;
    }

    
    /**
     * Rows are drawn from the etb_select_workers_item layout, which must provide text1, checkMark
     * and etbItemUpdate.
     */
    protected class TagCursorAdapter extends SimpleCursorAdapter {

        public TagCursorAdapter(Context context, Cursor c) {
            super(context, R.layout.etb_select_workers_item, c, fromColumns, toIds);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            super.bindView(view, context, cursor);
            // The row tag holds the _id so editClickListener can find which row's edit button was
            // pressed.
            Long tagId  = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
            view.setTag(tagId);
            CheckedTextView checkMark = (CheckedTextView) view.findViewById(R.id.checkMark);
            // Views are recycled, so every bind has to set the checkmark from selectedIds, both on
            // and off.
            checkMark.setChecked(selectedIds.contains(tagId));
    		
            View updateButton = view.findViewById(R.id.etbItemUpdate);
            updateButton.setOnClickListener(editClickListener);            

        }
    }
}
