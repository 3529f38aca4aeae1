/*
 * Shows one job item as a set of paged sections and lets the user edit, move, delete or retype it.
 * onCreate reads the item's type, sequence number and indentation from its row, resolves the job's
 * sync owner, and sets up the pager. onResume closes the screen if the item no longer exists;
 * otherwise refreshLayout rebuilds every section adapter in registerChatRefresh and then reloads
 * the pager in refreshView. Menu actions launch other activities, delete the item tree after
 * confirmation, or open a type menu whose choice reaches scheduleNavigation, which stores the new
 * type and refreshes. Before leaving by back or navigation to a parent, attachWatchers returns the
 * job and job item ids as the result.
 */
package com.belvemex.onthejob.items;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.belvemex.onthejob.AppUtils;
import com.belvemex.onthejob.ContextMenu2;
import com.belvemex.onthejob.JobQueries;
import com.belvemex.onthejob.R;
import com.belvemex.onthejob.SyncDatabase;
import com.belvemex.onthejob.etbCall;
import com.belvemex.onthejob.etbMoveJobItem;

public class etbItemsStripJobItem extends AbstractJobItemsActivity {

    /**
     * Gates the Log.e calls in onCreate and refreshLayout; while false they are skipped.
     */
    private static final Boolean debugLog = false;

    /**
     * Receives the choice from the ContextMenu2 built in onSetupHook and passes the button id and
     * extra ids unchanged to onChangeTypeSelected.
     */
    ContextMenu2.ActionListener changeTypeListener = new ContextMenu2.ActionListener(){
        @Override
        public void onItemSelected(Context context, int menuButtonId, long id1, long id2,
                                   long id3, String idString) {
            onChangeTypeSelected(menuButtonId, id1, id2, id3, idString);
        }
    };
    /**
     * The toolbar navigation icon either returns to the calling parent or opens the job screen,
     * through resetState.
     */
    View.OnClickListener navigateClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            resetState();
        }
    };

    @Override
    protected void onCreate(Bundle icicle){
        // These flags are assigned before super.onCreate, so the base class's setup already sees
        // them.
        showJobItemBand = true;
        hasJobContext = false;
        contextName = "etb_extra_context_job_item";
        super.onCreate(icicle);

        // On recreation the rest of setup is skipped; onResume, onPause and onStop use the same
        // early return.
        if( isRecreated )
            return;

        toolbar = (Toolbar) findViewById(R.id.headerToolbar);
        setSupportActionBar(toolbar);
        // setup navigation icon & listener
        if( !pickMode && !calledByParent
                && jobItemId > 0 )   // no arrow for back button on new item screen
            setNavigationClickListener( navigateClickListener );

        // Called from onCreate
        initDrawer( toolbar );

        createJob = true;

        // Only a saved item reads its row; if the row is gone itemType becomes -1, and for
        // jobItemId 0 nothing is queried at all.
        if( jobItemId > 0 ) {
            Cursor query = JobQueries.queryJobItems(database, jobItemId);
            if (query.moveToFirst()) {
                itemType = query.getInt(query.getColumnIndexOrThrow("tbjiItemType"));
                seqNum = query.getLong(query.getColumnIndexOrThrow("tbjiSeqNum"));
                indent = query.getInt(query.getColumnIndexOrThrow("tbjiIndentation"));
            } else {
                itemType = -1;
            }
            query.close();
        }

        // ownerId later selects which field definitions loadSection returns for the JobItemDetails
        // section.
        if( jobId > 0 )
            ownerId = JobQueries.getSyncOwnerContactId(database, "tbtJobs", jobId);

        changeListener = new StripJobTreeAdapter(this, inflater3, jobExists, true, false, false,
                false, null);

        // A new item opens straight in edit mode; onResume clears addingItem once the item has a
        // positive id.
        if( isNewItem ) {
            hasUnsavedChanges = true;
            addingItem = true;
        }
        this.isStartupActivity();
        setupPager( hasJobContext );

        if( debugLog )
            Log.e("etbItemsStripJobItem", "onCreate()  mIsEditMode: " + hasUnsavedChanges +
                    "   mIsNewRecord: " + addingItem + "   mJobId: " + jobId + "   mJobItemId: " + jobItemId);
    }

    @Override
    public void onResume(){
        super.onResume();
        if( isRecreated )
            return;

        // The item may have been deleted while this screen was in the background, so the activity
        // closes instead of showing a missing row.
        if( jobItemId > 0 && ! JobQueries.hasJobItem(database, jobItemId) ){
            finish();
            return;
        }

        if( (jobItemId > 0) && addingItem )
            addingItem = false;

        refreshLayout(true);
        openStartupScreen();
    }

    @Override
    public void onPause(){
        super.onPause();
        if( isRecreated )
            return;

        // The slide-right animation runs only when the activity is actually finishing and was not
        // opened from history.
        if( isFinishing() && !calledByHistory )
            overridePendingTransition( R.anim.slide_right_in, R.anim.slide_right_out );
    }

    @Override
    protected void onStop(){
        // Recorded before super.onStop and before the recreation guard, so it is set on every
        // stop.
        historyEditedRecordId = jobItemId;
        super.onStop();
        if( isRecreated )
            return;
    }

    @Override
    public void onBackPressed(){
        // Back is handled in order: close the drawer or help, then return the pager to section 0,
        // and only then set the result and let the system finish the activity.
        if( closeDrawerOrHelp() ) {
        } else if (pager != null && pager.getCurrentItem() > 0) {
            // If the user is currently looking at a section other than the first one, make it show the first section
            pager.setCurrentItem(0);
        } else {
            // If the user is currently looking at the first section, allow the system to handle the
            // Back button.  This calls finish() on this activity and pops the back stack.
            this.attachWatchers();
            // attachWatchers runs first so the result extras are in place before the default back
            // handling finishes the activity.
            super.onBackPressed();
        }
    }

    @Override
    protected void isStartupActivity(){

        // Example titles: jobItemId 0 gives "New Job Item", an existing item with unsaved changes
        // gives "Edit Job Item", and one without gives "Job Item".
        if( pickMode )
            this.getSupportActionBar().setTitle("Select Job Item" );
        else
            this.getSupportActionBar().setTitle((jobItemId == 0 ? "New " : hasUnsavedChanges ? "Edit " : "") + "Job Item");

        // set title (color if editing)
        toolbar.setTitleTextColor( getResources().getColor(
                hasUnsavedChanges ? R.color.etbJobItemColor : android.R.color.white ));

        // set job name in subtitle for existing records
        if( jobItemId == 0 )
            toolbar.setSubtitle(null );
        else
            AppUtils.setToolbarSubtitleFromId((Activity)context5, jobId);
    }

    @Override
    protected void openJobItemList(){
        // Returning to the item list here only rebuilds this screen's sections.
        refreshLayout(true);
    }

    @Override
    protected void refreshLayout(boolean animate){
        // The order matters: adapters are rebuilt first, then tab titles loaded, then refreshView
        // loads sections that use both.
        super.refreshLayout( animate );
        if( debugLog )
            Log.e("displayStrip", "mJobId: " + jobId + "   mJobItemId: " + jobItemId );

        registerChatRefresh();
        sectionNames = etbPrefsJobSections.loadTabTitles( context5, hasJobContext );
        refreshView(animate);
    }

    @Override
    protected void refreshView( boolean animate ){
        loadSections( context5, ! showJobItemBand, itemType, animate );
        // Both the pager adapter and the tab indicator are notified so tabs and pages stay in step
        // after loadSections.
        pagerAdapter2.notifyDataSetChanged();
        tabIndicator.notifyDataSetChanged();
    }

    private void registerChatRefresh(){

        // Old adapters are cleared first, so each refresh replaces the entries under the same
        // keys.
        clearSectionAdapters();

        // For an unsaved item, the adapters get null cursors, no ActionNote or Time adapters are
        // added, and the method returns without querying or calling initViews.
        if( jobItemId <= 0 ){
            adapters.put( "Manage", new ManageAdapter( this, null) );
            fieldDefs = etbPrefsJobSectionFields.loadSection( context5, "JobItemDetails", ownerId );
            adapters.put( "Job", new JobAdapter(this, null));
            adapters.put( "Finance", new FinanceItemAdapter(this, null));
            adapters.put( "Items", new JobTreeAdapter() );
            return;
        }

        adapters.put( "Items", new JobTreeAdapter() );

        String jobItemWhere =  "_id = " + jobItemId.toString() ;
        // This single cursor on the item's row is shared by the Manage, Job and Finance adapters.
        Cursor query = database.query("tbtJobItems", null, jobItemWhere, null, null, null, null);

        adapters.put( "Manage", new ManageAdapter(this, query));
        fieldDefs = etbPrefsJobSectionFields.loadSection( context5, "JobItemDetails", ownerId );
        adapters.put( "Job", new JobAdapter(this, query));
        // lastItemId holds the row's _syncTimeChanged value, read only when the row exists.
        if( query.moveToFirst() )
            lastItemId = query.getLong(query.getColumnIndexOrThrow("_syncTimeChanged"));
        adapters.put("Finance", new FinanceItemAdapter( this, query ));

        PreferenceManager.getDefaultSharedPreferences(context5);
        // action notes of this job item
        String actionNoteWhere = "tbtsType = 100 AND tbtsJobItemId = " + (jobItemId > 0 ? jobItemId : -1);
        String filteredWhere = actionNoteWhere;
        // With the filter on, only uncompleted notes are shown, plus any whose ids are keys of
        // actionChecked. Example: checked ids 7 and 9 give "... AND (tbtsCompleted=0 OR _id IN
        // (7,9))", and with none checked only "(tbtsCompleted=0)" is added.
        if( actionNoteFilterFlag ) {
            filteredWhere += " AND (tbtsCompleted=0";
            if( actionChecked.size() > 0 )
                filteredWhere += " OR _id IN (" + TextUtils.join(",", actionChecked.keySet()) + ")";
            filteredWhere += ")";
        }
        // Notes are listed newest first.
        query = database.query("tbtTasks", null, filteredWhere, null, null, null, "tbtsRecDateCreated DESC" );
        adapters.put( "ActionNote", new ActionNoteAdapter(this, query));
        // Counters are reset before recounting, so they read zero or false when the item has no
        // notes and the count query returns no row.
        hasNoteData = false;
        actionNoteFilterActive = false;
        actionNoteDoneCount = 0;
        actionNoteCount = 0;
        if( jobItemId > 0 ){
            // counts are taken over all action notes, ignoring the completed filter
            String getCount = "SELECT tbtsJobItemId, COUNT(_id), " +
                    "    SUM(CASE WHEN tbtsCompleted=0 THEN 1 ELSE 0 END) AS uncompleted, " +
                    "    SUM(CASE WHEN tbtsCompleted=1 THEN 1 ELSE 0 END) AS completed, " +
                    "    SUM(CASE WHEN tbtsCompleted=2 THEN 1 ELSE 0 END) AS untracked " +
                    "FROM tbtTasks WHERE " + actionNoteWhere + " GROUP BY tbtsJobItemId";
            // The grouped query yields one row: column 1 is the total, then the uncompleted,
            // completed and status-2 sums. actionNoteCount, actionNoteDoneCount, hasNoteData and
            // actionNoteFilterActive take columns 1 to 4 in that order, the last two as non-zero
            // tests.
            Cursor actionNoteCountCursor = database.rawQuery(getCount, null );
            if( actionNoteCountCursor.moveToFirst() ) {
                actionNoteCount = actionNoteCountCursor.getInt(1);
                actionNoteDoneCount = actionNoteCountCursor.getInt(2);
                hasNoteData = actionNoteCountCursor.getInt(3) > 0;
                actionNoteFilterActive = actionNoteCountCursor.getInt(4) > 0;
            }
            actionNoteCountCursor.close();
        }

        // Totals over this item's type 0 number rows: duration is the sum of whoCount times
        // duration, and profit adds whoCount times the duration margin to the plain margin.
        // Example: whoCount 2, duration 3, durationCharge 100, durationCost 60, charge 50, cost 20
        // gives duration 6 and profit 2*40+30=110. min(_id) supplies an _id column.
        String timeItemWhere = "SELECT min(_id) AS _id, SUM(tbnmWhoCount*tbnmDuration" +
            ") AS duration, SUM(tbnmUnits) AS miles, SUM(tbnmWhoCount*(" +
            "tbnmDurationChargeTotal-" +
            "tbnmDurationCostTotal)+" +
            "tbnmChargeTotal-tbnmCostTotal) AS profit " +
            " FROM tbtNumbers WHERE " +
                "tbnmJobItemId = " + (jobItemId > 0 ? jobItemId : -1) + " AND tbnmType = " + 0 +
                " GROUP BY tbnmJobItemId";
        query = database.rawQuery(timeItemWhere, null);

        adapters.put( "Time", new TimeItemAdapter(this, query));

        // Views are initialized only after every section adapter has been put in place.
        super.initViews();
    }

    @Override
    protected void reloadData(){
        // A data reload rebuilds the layout without animation.
        refreshLayout(false);
    }

    @Override
    protected void onJobDeleted(Long jobId) {
        finish();
    }

    @Override
    protected void onMessageDeleted(Long jobItemId, String displayText ) {
        reloadData();
    }

    private void resetState(){
        // When opened by a parent, the ids are returned as the result. Otherwise the job screen is
        // opened on its Items section. Either way this activity then finishes.
        if( calledByParent ) {
            attachWatchers();
            finish();
        } else {
            Intent items = new Intent( context5, etbItemsStripJob.class);
            items.setAction( Intent.ACTION_EDIT );
            items.putExtra( "etb_extra_job_id", jobId );
            items.putExtra( "etb_extra_job_item_goto_section", "Items" );
            AppUtils.launchActivityAlt( (Activity)context5, items);
            finish();
        }
    }

    // asks for confirmation, then deletes this job item
    private void loadDescriptionSuggestions(){
        DialogInterface.OnClickListener deleteListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // -1 is DialogInterface.BUTTON_POSITIVE; only a yes deletes the item with its
                // subtree and closes the screen.
                if( which == -1 ) {
                    JobQueries.deleteJobItemTree(context5, database, jobItemId);
                    finish();
                }
            }
        };
        // The dialog appears only for saved items, and it warns about children only when
        // hasChildItems reports some.
        if( jobItemId > 0 )
            AppUtils.showYesNoDialog(this, "Delete This Item",
                    (JobQueries.hasChildItems(database, jobItemId) ? "NOTE: Delete this item and all of its children?\n\n" : "")
                    + "This will delete job item timesheet data as well.\n\nAre you sure?", deleteListener);
    }

    private void scheduleNavigation(int requestItemType) {
        // With unsaved edits the type is set before saveIfNeeded so the save writes it. A saved
        // item without edits is updated directly through updateSynced. An unsaved new item only
        // changes local state. In every case the layout is then rebuilt for the new type.
        if( hasUnsavedChanges ){
            itemType = requestItemType;
            jobId = saveIfNeeded();
        } else if( jobItemId > 0 ) {
            ContentValues values = new ContentValues();
            values.put("tbjiItemType", requestItemType);
            String where = "_id = " + jobItemId;
            SyncDatabase.updateSynced(context5, database, "tbtJobItems", values, where, null );
        }
        itemType = requestItemType;
        refreshLayout(true);
    }

    private void initNewItemId() {
        // Opens etbCall for the current job.
        Intent item = new Intent( context5, etbCall.class );
        item.putExtra("etb_extra_job_id", jobId );
        AppUtils.launchActivity( (Activity)context5, item );
    }

    private void ensureCameraReady(){
        // Opens etbMoveJobItem with both ids, so the move screen knows the job and the item.
        Intent item = new Intent( context5, etbMoveJobItem.class );
        item.putExtra("etb_extra_job_id", jobId );
        item.putExtra("etb_extra_job_item_id", jobItemId );
        AppUtils.launchActivity( (Activity)context5, item );

    }

    private void attachWatchers(){

        Intent resultIntent = new Intent();
        resultIntent.putExtra( "etb_extra_job_item_id", jobItemId );
        resultIntent.putExtra( "etb_extra_job_id", jobId );

        // RESULT_OK carries the item and job ids back to the caller.
        setResult( RESULT_OK, resultIntent );
    }

    @Override
    public boolean onCreateOptionsMenu( Menu menu ){
        // In pick mode no options menu is shown.
        if( pickMode )
            return false;
        getMenuInflater().inflate(R.menu.etb_items_job_item_entry, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu( Menu menu){
        // Call needs a job. Move and delete need a saved item, since both act on jobItemId.
        MenuItem item = menu.findItem( R.id.etbMenuCall );
        item.setEnabled( jobId > 0 );

        menu.findItem( R.id.etbMenuExpand ).setVisible( ! expandLongText );
        menu.findItem( R.id.etbMenuContract ).setVisible( expandLongText );
        menu.findItem( R.id.etbMenuMove).setEnabled( jobItemId > 0 );
        menu.findItem( R.id.etbMenuDelete).setEnabled( jobItemId > 0 );

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem mi){
        // The base class handles the item first; this method then returns true for any id,
        // including ones it does not match.
        super.onOptionsItemSelected( mi );

        switch(mi.getItemId()){
            case R.id.etbMenuCall:
                initNewItemId();
                break;
            case R.id.etbMenuDelete:
                if( ! jobExists )
                    AppUtils.showNoChangesToast( context5 );
                else
                    loadDescriptionSuggestions();
                break;
            case R.id.etbMenuMove:
                if( ! jobExists )
                    AppUtils.showNoChangesToast( context5 );
                else {
                    // Pending edits are saved before the move screen is launched.
                    if (hasUnsavedChanges)
                        saveIfNeeded();
                    ensureCameraReady();
                }
                break;
            case R.id.etbMenuExpand:
                // Expand and contract each set the flag and retoggle the text;
                // onPrepareOptionsMenu then shows only the opposite entry.
                expandLongText = true;
                toggleExpandText();
                break;
            case R.id.etbMenuContract:
                expandLongText = false;
                toggleExpandText();
                break;
            case R.id.etbMenuJobItemSettings:
                openPreferences();
                break;
        }
        return true;
    }

    @Override
    protected void onSetupHook(){
        // Nothing happens for a new item that is not being edited.
        if( ! hasUnsavedChanges && jobItemId <= 0 )
            return;

        if(  ! jobExists )
            AppUtils.showNoChangesToast( context5 );
        else {
            ContextMenu2 menu = new ContextMenu2(context5, changeTypeListener );
            menu.setTitle("Change Item Type");

            // Ids 14001 to 14004 must match the cases in onChangeTypeSelected, which maps them to
            // item types 2 to 5.
            menu.addItem(14001, 0, "Item Group", R.drawable.ic_file_tree_grey600_24dp, R.color.etbColorAccent);
            menu.addItem(14002, 0, "Labor item", R.drawable.ic_build_grey600_24dp);
            menu.addItem(14003, 0, "Material item", R.drawable.ic_shopping_cart_grey600_24dp);
            menu.addItem(14004, 0, "Other item", R.drawable.ic_local_atm_grey600_24dp);
            menu.show();
        }
    }

    // maps the change-type menu entries to item types: group 2, labor 3, material 4, other 5
    public boolean onChangeTypeSelected(int id, long id1, long id2, long id3, String idstring) {
        switch( id ){
            case 14001:
                scheduleNavigation(2);
                break;
            case 14002:
                scheduleNavigation(3);
                break;
            case 14003:
                scheduleNavigation(4);
                break;
            case 14004:
                scheduleNavigation(5);
                break;
            default:
                // Unknown ids return false so the caller sees the selection as unhandled.
                return false;
        }
        return true;
    }
}
