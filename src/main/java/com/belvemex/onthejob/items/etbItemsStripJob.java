/*
 * Shows one job as a set of pager sections, each backed by an adapter stored in the adapters map
 * under its section name, and exports the job's data to CSV files. onResume calls refreshLayout,
 * which calls attachWatchers to rebuild every adapter from database queries, then initViews, then
 * registerChatRefresh. registerChatRefresh may start SmsLoadTask, which loads SMS rows off the UI
 * thread and can turn the sms section back on. The state these steps share includes jobId,
 * jobItemId, hasUnsavedChanges, ownerId, jobSectionConfigs and showSmsSection. From the menu, the
 * export path is confirmExport, then saveJobItem, then ExportJobTask, which writes three files and
 * offers them to a share chooser.
 */
package com.belvemex.onthejob.items;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.widget.SimpleCursorAdapter;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.Toast;

import com.belvemex.util.csv.CsvWriter;
import com.belvemex.onthejob.AppUtils;
import com.belvemex.onthejob.ContactSync;
import com.belvemex.onthejob.CurrencyFormat;
import com.belvemex.onthejob.JobQueries;
import com.belvemex.onthejob.R;
import com.belvemex.onthejob.SetJobStatusDialog;
import com.belvemex.onthejob.docs.JobActivity;
import com.belvemex.onthejob.etbCall;
import com.belvemex.onthejob.etbTaskList;
import com.belvemex.onthejob.permissions.PermissionCallback;
import com.belvemex.onthejob.permissions.Permissions;
import com.belvemex.onthejob.view.checklistview.models.CheckListView;

import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class etbItemsStripJob extends AbstractJobItemsActivity {

    private static final Boolean DEBUG_RESUME = false;
    private static final Boolean DEBUG_DISPLAY = false;

    /**
     * Three export targets in the same temp/export directory under the app data directory, built
     * once when the class loads. Because they share a directory, saveJobItem checks only the
     * parent of EXPORT_JOB_FILE before writing all three.
     */
    private static final String EXPORT_JOB_FILE = AppUtils.getAppDataDirectory() +"/temp/export/job_finance.csv";
    private static final String EXPORT_TODO_FILE = AppUtils.getAppDataDirectory() +"/temp/export/job_todo.csv";
    private static final String EXPORT_SCHEDULE_FILE = AppUtils.getAppDataDirectory() +"/temp/export/job_schedule.csv";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // These fields are assigned before super.onCreate, so they already hold these values while
        // the base class runs its setup.
        showJobItemBand = false;
        hasJobContext = true;
        contextName = "etb_extra_context_job";

        super.onCreate(savedInstanceState);
        // The base class sets isRecreated and setupAborted during super.onCreate, and either flag
        // skips the rest of this activity's setup.
        if ( isRecreated )
            return;

        if ( setupAborted )
            return;

        if ( pickMode )
            getWindow().getAttributes().height = ViewGroup.LayoutParams.MATCH_PARENT;

        toolbar = (Toolbar)this.findViewById(R.id.headerToolbar);
        setSupportActionBar(toolbar);

        initDrawer(toolbar);

        if ( !pickMode )
            AppUtils.addHelpButton(this, toolbar, "help::help_job_header_title:help_job_header_text");

        // When a job is given but no job item, jobItemId falls back to the id that
        // JobQueries.getFirstSeqItemId returns for the job. attachWatchers uses that id for the
        // Manage, Job and Finance rows.
        if ( jobItemId == 0 && jobId != 0 )
            jobItemId = JobQueries.getFirstSeqItemId(database, jobId);

        itemType = 1;

        // An existing job takes its owner from the job's sync owner contact, and a new job takes
        // the default owner. ownerId selects the field definitions in attachWatchers and is passed
        // on to JobActivity.
        if ( jobId > 0 )
            ownerId = JobQueries.getSyncOwnerContactId(database, "tbtJobs", jobId);
        else
            ownerId = AppUtils.getDefaultOwnerId(context5);

        // changeListener is the adapter whose state onSaveInstanceState writes into the saved
        // bundle.
        changeListener = new StripJobTreeAdapter(this, inflater3, jobExists, false, pickMode, pickFlag, hasSingleItemType, null);

        isStartupActivity();

        setupPager(hasJobContext);

    }



    @Override
    public void onResume() {
        super.onResume();
        if ( isRecreated )
            return;

        long start = DEBUG_RESUME ? System.currentTimeMillis() : 0;

        if ( setupAborted )
            return;

        // If the job has been deleted since this screen was opened, the activity closes instead of
        // refreshing against a missing row.
        if ( jobId > 0 && !JobQueries.jobExists(database, jobId) )
            finish();
        else {
            if ( jobId > 0 && addingItem ) {
                addingItem = false;
            }

            etbTaskList.loadCompletionStates(database, priceByItem);

            // remove sms section
            int ix = etbPrefsJobSections.indexOfEntry(jobSectionConfigs, "sms");
            if ( ix >= 0 )
                jobSectionConfigs.get(ix).defaultChecked = false;

            refreshLayout(true);
            openStartupScreen();
        }

        if (DEBUG_RESUME) {
            long finish = System.currentTimeMillis();
            Log.e("ItemsStripJob.onResume", "************************************  : " + (finish - start));
        }
    }


    @Override
    protected void onStop() {
        // historyEditedRecordId is set before super.onStop, so it already holds this job's id
        // while the base class runs its stop handling.
        historyEditedRecordId = jobId;
        super.onStop();
        if ( isRecreated )
            return;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if ( changeListener != null )
            changeListener.saveState(outState);
        super.onSaveInstanceState(outState);
    }


    @Override
    public void onBackPressed() {

        // Back first closes the drawer or help. If neither is open, a later page returns to the
        // first page. Only from the first page does back leave the activity.
        if ( !closeDrawerOrHelp() ) {
            if ( pager != null && pager.getCurrentItem() > 0 )
                pager.setCurrentItem(0);

            else if ( !pickMode ) {
                // hasAnyData puts jobItemId and jobId into a RESULT_OK result before
                // super.onBackPressed finishes the activity, so the caller receives them. If jobId
                // is still 0, the job was never saved, and a toast says it was discarded.
                hasAnyData();

                super.onBackPressed();
                if ( jobId == 0 )
                    Toast.makeText(context5, "Job discarded", Toast.LENGTH_SHORT).show();
            }
            else
                super.onBackPressed();
        }

    }

    @Override
    protected void isStartupActivity() {
        // Four title cases: pick mode, a new job, an existing job with unsaved edits, and a saved
        // job. For a new job the subtitle names the contact when contactId > 0, otherwise the
        // phone number. For example, contactId 0 and a non-empty phoneNumber "555" give "For 555".
        String title, subtitle = "";
        if ( pickMode ) {
            title = "Select/Add Job Item";
            AppUtils.setToolbarSubtitleFromId((Activity) context5, jobId);
        }
        else {
            if ( isNewItem ) {
                title = "New Job";
                if ( contactId > 0 )
                    subtitle = "For " + ContactSync.getContactName(database, contactId);
                else if ( !TextUtils.isEmpty(phoneNumber) )
                    subtitle = "For " + phoneNumber;
            }
            else {
                if ( hasUnsavedChanges ) {
                    title = "Edit Job";
                    toolbar.setSubtitle(null);
                }
                else {
                    title = "Job";
                    AppUtils.setToolbarSubtitleFromId((Activity) context5, jobId);
                }
            }

        }
        getSupportActionBar().setTitle(title);
        // The title turns the edit color while there are unsaved changes and white otherwise, so
        // the edit state is visible in the toolbar.
        toolbar.setTitleTextColor(getResources().getColor(hasUnsavedChanges ? R.color.etbColorEditTitle : android.R.color.white));

        // The subtitle is applied only when non-empty. This keeps the subtitle that
        // setToolbarSubtitleFromId set in the pick-mode and saved-job cases.
        if ( subtitle.length() > 0 )
            toolbar.setSubtitle(subtitle);
    }


    @Override
    protected void openJobItemList() {
        refreshLayout(true);
    }


    // section layout and navigation

    @Override
    protected void refreshLayout(boolean sync) {
        // Order matters here: the base refresh runs first, then the adapters are rebuilt, the chat
        // is refreshed, the tab titles are loaded, and finally refreshView redraws the pager with
        // those titles and adapters.
        super.refreshLayout(sync);

        if (DEBUG_DISPLAY)
            Log.e("displayStrip", "mJobId: " + jobId + "   mJobItemId: " + jobItemId + "   mIsJobLevelItem: " + hasJobContext);

        attachWatchers();

        if ( chatView != null && chatReady )
            chatView.refreshChat();

        sectionNames = etbPrefsJobSections.loadTabTitles(context5, hasJobContext);

        refreshView(sync);
    }


    @Override
    protected void refreshView(boolean sync) {
        // Reloads the section configuration and notifies both the pager adapter and the tab
        // indicator, so pages and tabs stay in step.
        loadSections(context5, hasJobContext, itemType, sync);
        pagerAdapter2.notifyDataSetChanged();
        tabIndicator.notifyDataSetChanged();
        AppUtils.showHelpButtons(context5, findViewById(android.R.id.content), pendingHistory);
    }


    /**
     * Rebuilds every section adapter, keyed by section name, after clearSectionAdapters. An
     * unsaved job (jobId <= 0) gets empty Manage, Job and Finance adapters plus the Items tree. A
     * saved job gets the Items tree and, outside pick mode, cursors for Manage, Job, Finance,
     * Contact, Location, Event, Note and Time, and then the views are initialised.
     */
    private void attachWatchers() {
        final String SECT_SORTORDER = "preferences_job_section_sort_order";

        clearSectionAdapters();

        // attach simple adapter for data rows
        if ( jobId <= 0 ) {
            adapters.put("Manage", new ManageAdapter(this, null));
            fieldDefs = etbPrefsJobSectionFields.loadSection(context5, "JobDetails", ownerId);
            adapters.put("Job", new JobAdapter(this, null));
            adapters.put("Finance", new FinanceItemAdapter(this, null));
            adapters.put("Items", new JobTreeAdapter());
        }
        else {
            adapters.put("Items", new JobTreeAdapter());
            if ( pickMode )
                return;

            // A sort-order preference of "0" means ascending. The order applies to both the event
            // and the note queries.
            boolean asc = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context5).getString(SECT_SORTORDER, "0")) == 0;

            String sql, where;
            Cursor jobCsr, finCsr;

            sql = "_id = " + jobItemId.toString();
            jobCsr = database.query("tbtJobItems", null, sql, null, null, null, null);
            adapters.put("Manage", new ManageAdapter(this, jobCsr));
            fieldDefs = etbPrefsJobSectionFields.loadSection(context5, "JobDetails", ownerId);

            boolean hasJobData;
            // lastItemId takes the _syncTimeChanged value of the current job item row.
            if ( jobCsr.moveToFirst() ) {
                lastItemId = jobCsr.getLong(jobCsr.getColumnIndexOrThrow("_syncTimeChanged"));
            }
            // The Job section appears only if the item has a description, pictures or voice, or if
            // there are unsaved edits. For example, an empty description with tbjiHasPictures 0
            // and tbjiHasVoice 1 still gives hasJobData true.
            if ( jobCsr.moveToFirst() ) {
                // check for misc fields
                hasJobData = !TextUtils.isEmpty(jobCsr.getString(jobCsr.getColumnIndexOrThrow("tbjiDescription")));
                if ( !hasJobData )
                    hasJobData = (jobCsr.getInt(jobCsr.getColumnIndexOrThrow("tbjiHasPictures"))==1);
                if ( !hasJobData )
                    hasJobData = (jobCsr.getInt(jobCsr.getColumnIndexOrThrow("tbjiHasVoice"))==1);
            }
            else
                hasJobData = false;
            if ( hasJobData || hasUnsavedChanges )
                adapters.put("Job", new JobAdapter(this, jobCsr));

            String jiWhere;
            // While editing, Finance shows the current item row alone. Otherwise it shows one
            // aggregate row for the whole job.
            if ( hasUnsavedChanges ) {
                jiWhere = "_id = " + jobItemId.toString();
                sql = "SELECT * FROM tbtJobItems WHERE " + jiWhere;
            }
            else {
                // Only items with a non-zero cost or charge are summed. jobCost and jobCharge
                // count only the tbjiSeqNum 0 row. For example, a seq-0 cost of 100 and a seq-1
                // cost of 50 give tbjiCostTotal 150 and jobCost 100. The constant "1 as _id" gives
                // the aggregate row an _id column, which Android cursor adapters expect.
                jiWhere = "tbjiJobId = " + jobId + " AND ( ifnull(tbjiCostTotal,0) != 0  OR  ifnull(tbjiChargeTotal,0) != 0 )";
                sql = "SELECT 1 as _id, sum(tbjiCostTotal) AS tbjiCostTotal" +
                        ",  sum(tbjiChargeTotal) AS tbjiChargeTotal" +
                        ",  sum(CASE WHEN tbjiSeqNum=0 THEN tbjiCostTotal ELSE 0 END) AS jobCost" +
                        ",  sum(CASE WHEN tbjiSeqNum=0 THEN tbjiChargeTotal ELSE 0 END) AS jobCharge" +
                        " FROM tbtJobItems" +
                        " WHERE " + jiWhere;
            }
            finCsr = database.rawQuery(sql, null);
            adapters.put("Finance", new FinanceItemAdapter(this, finCsr));

            // ensure lead field displayed first and not affected by any sort order
            where = "tbcnJobId = " + jobId.toString();
            // Sorting tbcnIsLeadContact in descending order puts the lead contact first, ahead of
            // the Android id and _id ordering.
            Cursor csr = database.query("tbvContactsWithJobId", null, where, null, null, null, "tbcnIsLeadContact DESC, " +
                    "tbcnAndroidId ASC, _id ASC");
            adapters.put("Contact", new ContactAdapter(this, csr));

            where = "tblcJobId = " + jobId.toString();
            csr = database.query("tbvLocationsWithJobId", null, where, null, null, null, "_id DESC");
            adapters.put("Location", new LocationAdapter(this, csr));

            // hasEventData is true when at least one non-recurring event has already ended. The
            // query's limit of "1" stops after the first such row. For example, with now at 1000,
            // an event without an rrule and with dtend 900 counts as past.
            super.hasEventData = false;
            where = "tbevJobId = " + jobId.toString();
            if ( jobId > 0 ) {
                Time now = new Time();
                now.setToNow();
                long millis = now.toMillis(false);

                String where2 = where + " AND tbevAndroidRrule IS NULL AND tbevAndroidDtend<" + millis;
                Cursor csr2 = database.query("tbvEventsWithJobId", null, where2, null, null, null, null, "1");
                super.hasEventData = csr2.getCount() > 0;
                csr2.close();

                // When past events exist and the event filter is on, the main query keeps only
                // recurring events and those ending now or later.
                if ( hasEventData && eventFilterActive )
                    where += " AND (tbevAndroidRrule IS NOT NULL OR tbevAndroidDtend>=" + millis + ")";
            }

            csr = database.query("tbvEventsWithJobId", null, where, null, null, null, "tbevAndroidDtstart" + (asc ? " ASC" : " DESC"));
            adapters.put("Event", new EventAdapter(this, csr));

            where = "tbntJobId = " + jobId.toString();
            csr = database.query("tbvNotesWithJobId", null, where, null, null, null, "tbntRecDateCreated" + (asc ? " ASC" : " DESC"));
            adapters.put("Note", new NoteAdapter(this, csr));

            // One summary row per job from tbtNumbers rows of type 0. duration is whoCount ×
            // duration, and miles is the sum of units. profit is whoCount × (duration charge −
            // duration cost) plus charge − cost. For example, whoCount 2, duration charge 30,
            // duration cost 20, charge 5 and cost 3 give 2×10+2 = 22. GROUP BY returns no row when
            // the job has no such numbers.
            sql = "SELECT min(_id) AS _id, SUM(tbnmWhoCount*tbnmDuration) AS duration" +
                    ", SUM(tbnmUnits) AS miles" +
                    ", SUM(tbnmWhoCount*(tbnmDurationChargeTotal-tbnmDurationCostTotal)" +
                    "+tbnmChargeTotal-tbnmCostTotal) AS profit " +
                    " FROM tbtNumbers WHERE " +
                    "tbnmJobId = " + (jobId > 0 ? jobId : -1) + " AND tbnmType = " + 0 +
            " GROUP BY tbnmJobId";
            csr = database.rawQuery(sql, null);
            adapters.put("Time", new TimeItemAdapter(this, csr));
        }

        // initViews runs only after every adapter for this refresh has been put into the map.
        super.initViews();

        registerChatRefresh();

    }

    public void registerChatRefresh() {
        // SMS rows load only when the SMS read permission topic is granted. Otherwise the sms
        // adapter stays as it was.
        if ( Permissions.hasTopicPermissions(context5, "perm_topic_read_sms") )
            new SmsLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * onPreExecute closes the current sms cursor on the UI thread, doInBackground queries the new
     * one, and onPostExecute either hands it to a new SmsItemAdapter or closes it.
     */
    private class SmsLoadTask extends AsyncTask<Object, Void, Cursor> {
        @Override
        protected void onPreExecute () {
            super.onPreExecute();

            // close cursor to free up resources
            SimpleCursorAdapter adapter = (SimpleCursorAdapter) adapters.get("sms");
            if ( adapter != null ) {
                Cursor prevCursor = adapter.getCursor();
                if ( prevCursor != null && !prevCursor.isClosed() )
                    prevCursor.close();
            }
        }

        @Override
        protected Cursor doInBackground(Object... data) {
            return querySmsCursor();
        }

        @Override
        protected void onPostExecute(Cursor cursor) {
            try {
                // If the activity is finishing, no adapter will own the new cursor, so it is
                // closed here.
                if ( etbItemsStripJob.this.isFinishing() ) {
                    if ( cursor != null )
                        cursor.close();
                }
                else {
                    adapters.put("sms", new SmsItemAdapter(context5, cursor));

                    if (DEBUG_DISPLAY)
                        for (Map.Entry<String, ?> entry : adapters.entrySet())
                            Log.e("onPostExecute", "Type: " + entry.getKey() + " adapter getCount(): " + ((Adapter) entry.getValue()).getCount());

                    if ( showSmsSection ) {
                        // After 100 ms the sms section is checked again and the view is redrawn,
                        // but only when the user has chosen to show SMS.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                int ix = etbPrefsJobSections.indexOfEntry(jobSectionConfigs, "sms");
                                jobSectionConfigs.get(ix).defaultChecked = true;
                                refreshView(true);
                            }
                        }, 100);
                    }
                }
            }
            catch (Exception e) { }
        }
    }


    /**
     * Returns null when the query throws, and any failure is swallowed. Messages are limited to
     * the 100 newest from the threads linked to the job's contacts. descriptionText (the sms
     * addresses) is set as a side effect before the query runs.
     */
    private Cursor querySmsCursor() {
        if (DEBUG_DISPLAY)
            Log.e("sms time", "starts: " + System.currentTimeMillis());

        Cursor csr = null;
        try {
            ContentValues values = new ContentValues();
            // collectJobSmsAddresses returns the thread id list used in the IN clause and fills
            // values. The address entry in values becomes descriptionText.
            String threadids = JobQueries.collectJobSmsAddresses(context5, database, jobId, values);

            descriptionText = values.getAsString("cpd_cn_sms_address");

            Uri uri = Uri.parse("content://mms-sms/complete-conversations");

            String[] projection = { "_id"
                    ,"type"
                    ,"thread_id"
                    ,"normalized_date"
                    ,"body"
                    ,"sub"
                    ,"transport_type"
                    ,"msg_box"
            };
            String where = "( thread_id IN (" + threadids + ") )";
            // The limit of 100 is applied by appending LIMIT to the sort order string that is
            // passed to the content provider.
            String sortOrder = "normalized_date DESC LIMIT 100";
            csr = context5.getContentResolver().query(uri, projection, where, null, sortOrder);
        } catch (Exception e) {
        }

        if (DEBUG_DISPLAY)
            Log.e("sms time", "  ends: " + System.currentTimeMillis());

        return csr;
    }


    @Override
    protected void reloadData() {
        // A data reload rebuilds the layout with sync set to false, unlike the resume path.
        refreshLayout(false);
    }

    @Override
    protected void onJobDeleted(Long jobId) {
        finish();
    }

    @Override
    protected void onMessageDeleted(Long messageId, String address) {
        // After a message is deleted, the job's SMS are copied again through copySmsForJob before
        // the screen reloads, so the sections reflect the change.
        JobQueries.copySmsForJob(context5, database, jobId);
        reloadData();
    }

    /**
     * Opens SetJobStatusDialog for the job. Once the status changes, the listener rebuilds the
     * layout. The Set Stage menu item calls this.
     */
    protected void confirmDeleteReminder(final Long jobId) {
        SetJobStatusDialog.StatusListener listener = new SetJobStatusDialog.StatusListener() {
            @Override
            public void onStatusChanged(int majorStatus, int minorStatus) {
                refreshLayout(true);
            }
        };

        final SetJobStatusDialog dlg = new SetJobStatusDialog(context5, jobId, listener);
        dlg.show();
    }


    // actions

    private void tagFinanceValues() {
        // Opens etbCall with the job id. The menu's Call item calls this.
        Intent intent = new Intent(context5, etbCall.class);
        intent.putExtra("etb_extra_job_id", jobId);
        AppUtils.launchActivity((Activity) context5, intent);
    }

    /**
     * Returns the current job item id and job id to the caller as a RESULT_OK result.
     */
    private void hasAnyData() {
        Intent intent = new Intent();
        intent.putExtra("etb_extra_job_item_id", jobItemId);
        intent.putExtra("etb_extra_job_id", jobId);
        setResult(Activity.RESULT_OK, intent);
    }

    /**
     * Writes finance, task and schedule CSV files one after another on a background thread. Each
     * file has its own writer and cursor, and both are closed in finally. A progress dialog covers
     * the task from onPreExecute to onPostExecute.
     */
    @SuppressWarnings("deprecation")
    private class ExportJobTask extends AsyncTask<Object, Void, Boolean> {

        ProgressDialog progressDialog = null;
        @Override
        protected void onPreExecute () {
            super.onPreExecute();
            progressDialog = new ProgressDialog(context5);
            progressDialog.setIndeterminate(true);
            progressDialog.setMessage("Export in progress..");
            progressDialog.show();
        }

        @Override
        protected Boolean doInBackground(Object... data) {

            SQLiteDatabase db = JobQueries.getDatabase(context5);

            // The lead contact's name fills the Client column of every row in all three files.
            String clientName = JobQueries.getLeadContactName(context5, jobId.longValue());

            String[] dataSet;
            Boolean success = true;


            // finance export
            String[] headers = new String[] { "Client", "Description", "Workers", "Labels", "Quantity", "Cost", "Sell", "Profit" };
            Cursor csr=null;
            CsvWriter csvWriter = null;
            try {
                csvWriter = new CsvWriter(new FileWriter(EXPORT_JOB_FILE));
                csvWriter.writeRow(headers);
                csr = db.rawQuery("SELECT * FROM tbtJobItems WHERE tbjiJobId=" + jobId + " ORDER BY tbjiSeqNum", null);

                List<String> row = new ArrayList<String>();
                // description,who,tags,units,cost,price
                while ( csr.moveToNext() ) {
                    row.clear();
                    row.add(clientName);
                    row.add(csr.getString(csr.getColumnIndexOrThrow("tbjiDescription")));
                    row.add(csr.getString(csr.getColumnIndexOrThrow("tbjiWho")));
                    row.add(csr.getString(csr.getColumnIndexOrThrow("tbjiTags")));
                    // Units, cost, charge and profit are long values formatted with formatMoney.
                    // Profit is charge − cost, so charge 1500 and cost 1000 give formatMoney(500).
                    row.add(CurrencyFormat.formatMoney(csr.getLong(csr.getColumnIndexOrThrow("tbjiUnits"))));
                    long cost = csr.getLong(csr.getColumnIndexOrThrow("tbjiCostTotal"));
                    row.add(CurrencyFormat.formatMoney(cost));
                    long charge = csr.getLong(csr.getColumnIndexOrThrow("tbjiChargeTotal"));
                    row.add(CurrencyFormat.formatMoney(charge));
                    row.add(CurrencyFormat.formatMoney(charge-cost));
                    dataSet = row.toArray(new String[row.size()]);
                    csvWriter.writeRow(dataSet);
                }
            } catch (IOException e) {
                e.printStackTrace();
                // If the finance file fails, the task returns false, skips the task and schedule
                // files, and onPostExecute shows the failure dialog.
                return false;
            } finally {
                if ( csr != null && !csr.isClosed() )
                    csr.close();
                try {
                    if ( csvWriter != null )
                        csvWriter.close();
                } catch (IOException e) {}
            }

            // todo export

            headers = new String[] { "Client", "Description", "What", "Due Date", "Due Time", "Who", "Labels", "Priority", "Notes", "Completed" };
            csr=null;
            csvWriter = null;
            try {
                csvWriter = new CsvWriter(new FileWriter(EXPORT_TODO_FILE));
                Resources res = getResources();
                String[] priorityLabels = res.getStringArray(R.array.priority_labels);
                csvWriter.writeRow(headers);
                // Tasks are joined to their job items and ordered by item sequence, then due date,
                // then task id.
                csr = db.rawQuery("SELECT * FROM tbtJobItems INNER JOIN tbtTasks ON tbtsJobItemId = tbtJobItems._id WHERE tbjiJobId=" + jobId + " ORDER BY tbjiSeqNum, tbtsDueDate, tbtTasks._id", null);

                List<String> row = new ArrayList<>();
                while ( csr.moveToNext() ) {
                    row.clear();
                    row.add(clientName);
                    row.add(csr.getString(csr.getColumnIndexOrThrow("tbjiDescription")));
                    // The task description passes through CheckListView.formatData with the TEXT
                    // export format before it is written.
                    row.add(CheckListView.formatData(csr.getString(csr.getColumnIndexOrThrow("tbtsDescription")), true, CheckListView.ExportFormat.TEXT));
                    Time time = new Time();
                    // The due timestamp fills a date column in day-month-year form. The time
                    // column stays blank for all-day tasks.
                    time.set(csr.getLong(csr.getColumnIndex("tbtsDueDate")));
                    row.add(time.format("%d-%b-%Y"));
                    row.add((csr.getLong(csr.getColumnIndexOrThrow("tbtsDueAllDay")) == 1) ? "" : time.format("%T"));
                    row.add(csr.getString(csr.getColumnIndexOrThrow("tbtsWho")));
                    row.add(csr.getString(csr.getColumnIndexOrThrow("tbtsTags")));
                    // The stored priority is used directly as an index into the priority_labels
                    // string array.
                    row.add(priorityLabels[(int)csr.getLong(csr.getColumnIndexOrThrow("tbtsPriority"))]);
                    row.add(csr.getString(csr.getColumnIndexOrThrow("tbtsNotes")));
                    row.add((csr.getLong(csr.getColumnIndexOrThrow("tbtsCompleted")) == 1) ? "Yes" : "");
                    dataSet = row.toArray(new String[row.size()]);
                    csvWriter.writeRow(dataSet);
                }
            } catch (IOException e) {
                e.printStackTrace();
                return success;
            } finally {
                if ( csr != null && !csr.isClosed() )
                    csr.close();
                try {
                    if ( csvWriter != null )
                        csvWriter.close();
                } catch (IOException e) {}
            }

            // schedule export

            headers = new String[] { "Client", "Description", "Who", "Start Date", "Start Time", "Finish Date", "Finish Time" };
            csr=null;
            csvWriter = null;
            try {
                csvWriter = new CsvWriter(new FileWriter(EXPORT_SCHEDULE_FILE));
                Resources res = getResources();
                String[] priorityLabels = res.getStringArray(R.array.priority_labels);
                csvWriter.writeRow(headers);
                csr = db.rawQuery("SELECT * FROM tbtJobItems INNER JOIN tbtSchedule ON tbscJobItemId = tbtJobItems._id WHERE tbjiJobId=" + jobId + " ORDER BY tbjiSeqNum, tbscDisplayStartDate, tbtSchedule._id", null);

                List<String> row = new ArrayList<>();
                while ( csr.moveToNext() ) {
                    row.clear();
                    row.add(clientName);
                    row.add(csr.getString(csr.getColumnIndexOrThrow("tbjiDescription")));
                    row.add(csr.getString(csr.getColumnIndexOrThrow("tbscWho")));
                    Time time = new Time();
                    time.set(csr.getLong(csr.getColumnIndex("tbscDisplayStartDate")));
                    row.add(time.format("%d-%b-%Y"));
                    // As with tasks, the time column is blank when the start is all-day.
                    row.add((csr.getLong(csr.getColumnIndexOrThrow("tbscDisplayStartAllDay")) == 1) ? "" : time.format("%T"));
                    Time time2 = new Time();
                    long finish = csr.getLong(csr.getColumnIndex("tbscDisplayFinishDate"));
                    boolean isFinishAllDay = csr.getLong(csr.getColumnIndexOrThrow("tbscDisplayFinishAllDay")) == 1;
                    // An all-day finish date is passed through AppUtils.addToDate with -1 before
                    // it is formatted, and its time column is left blank.
                    if ( isFinishAllDay )
                        finish = AppUtils.addToDate(finish, -1, 0, 0, null);
                    time2.set(finish);
                    row.add(time2.format("%d-%b-%Y"));
                    row.add(isFinishAllDay ? "" : time2.format("%T"));
                    dataSet = row.toArray(new String[row.size()]);
                    csvWriter.writeRow(dataSet);
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if ( csr != null && !csr.isClosed() )
                    csr.close();
                try {
                    if ( csvWriter != null )
                        csvWriter.close();
                } catch (IOException e) {}
            }


            return success;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // The progress dialog is dismissed before the share chooser or error dialog appears.
            if ( progressDialog != null && progressDialog.isShowing() ) {
                progressDialog.dismiss();
                progressDialog = null;
            }

            // On success, the three file URIs are sent together with ACTION_SEND_MULTIPLE as
            // text/csv through a chooser. Otherwise a failure message is shown.
            if ( success ) {
                Intent email = new Intent();
                email.setAction(Intent.ACTION_SEND_MULTIPLE);
                email.setType("text/csv");
                ArrayList<Uri> uris = new ArrayList<>();
                uris.add(Uri.parse("file://" + EXPORT_JOB_FILE));
                uris.add(Uri.parse("file://" + EXPORT_TODO_FILE));
                uris.add(Uri.parse("file://" + EXPORT_SCHEDULE_FILE));
                email.putExtra(Intent.EXTRA_STREAM, uris);
                email.putExtra(Intent.EXTRA_SUBJECT, "4W job export");
                context5.startActivity(Intent.createChooser(email, "Share with"));
            } else {
                AppUtils.showMessageDialog(context5, "Export", "Failed to export job data.", null);
            }
        }
    }


    /**
     * Asks for confirmation first. Only the positive button starts the export, through
     * saveJobItem.
     */
    private void confirmExport(final long jobId) {
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE)
                    saveJobItem();
            }
        };
        AppUtils.showYesNoDialog(context5, "Job Export", "Export job?", clickListener);
    }


    private void saveJobItem() {
        // The export directory must exist before the background task opens its FileWriters. If it
        // can't be created, a message is shown and no task starts.
        if ( !AppUtils.ensureParentDirectory(context5, EXPORT_JOB_FILE, false) ) {
            AppUtils.showMessageDialog(context5, "Export", "Failed to open output directory on SD card.", null);
            return;
        }

        new ExportJobTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    // menu handling

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Pick mode shows no options menu.
        if ( pickMode )
            return false;
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.etb_items_job_entry, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Help and hide-help, and expand and contract, are shown as mutually exclusive pairs.
        // Actions that need a stored job are enabled or shown only when jobId > 0. Set Stage is
        // also hidden while there are unsaved edits.
        menu.findItem(R.id.etbMenuHelp).setVisible(!pendingHistory);
        menu.findItem(R.id.etbMenuHideHelp).setVisible(pendingHistory);
        menu.findItem(R.id.etbMenuCall).setVisible(jobId > 0);
        menu.findItem(R.id.etbMenuExpand).setVisible(!expandLongText);
        menu.findItem(R.id.etbMenuContract).setVisible(expandLongText);
        menu.findItem(R.id.etbMenuShowSms).setEnabled(jobId > 0);
        menu.findItem(R.id.etbMenuPdf).setEnabled(jobId > 0);
        menu.findItem(R.id.etbMenuExport).setEnabled(jobId > 0);
        menu.findItem(R.id.etbMenuSetStage).setVisible(!hasUnsavedChanges && jobId > 0);
        menu.findItem(R.id.etbMenuClone).setEnabled(jobId > 0);
        menu.findItem(R.id.etbMenuDelete).setEnabled(jobId > 0);
        menu.findItem(R.id.etbMenuShowSms).setTitle((showSmsSection ? "Hide" : "Show") + " client SMS");
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The base class handles the item first. This method then returns true for every item,
        // including ones it does not handle.
        super.onOptionsItemSelected(item);

        switch (item.getItemId()) {
            case R.id.etbMenuCall:
                tagFinanceValues();
                break;

            case R.id.etbMenuContract:
                expandLongText = false;
                toggleExpandText();
                break;

            case R.id.etbMenuExpand:
                expandLongText = true;
                toggleExpandText();
                break;

            case R.id.etbMenuShowSms:
                // onGranted restarts the SMS load. onComplete flips showSmsSection together with
                // the sms section's defaultChecked, then scrolls to the section when it is shown
                // or redraws the view when it is hidden.
                Permissions.checkTopic(context5, "perm_topic_read_sms", null, new PermissionCallback() {
                    @Override
                    public void onGranted() {
                        registerChatRefresh();
                    }
                    @Override
                    public void onComplete() {
                        int ix = etbPrefsJobSections.indexOfEntry(jobSectionConfigs, "sms");
                        jobSectionConfigs.get(ix).defaultChecked = (showSmsSection = !showSmsSection);
                        if ( showSmsSection )
                            scrollToSection("sms");
                        else
                            refreshView(true);
                    }
                });
                break;
            case R.id.etbMenuPdf:
                // Unsaved edits are saved before JobActivity opens with the owner and job ids.
                // Export and Clone below follow the same save-first rule.
                if (hasUnsavedChanges)
                    saveIfNeeded();

                Intent intent = new Intent(this, JobActivity.class);
                intent.putExtra("etb_extra_owner_id", ownerId);
                intent.putExtra("etb_extra_job_id", jobId);

                startActivity(intent);
                break;
            case R.id.etbMenuExport:
                if (hasUnsavedChanges)
                    saveIfNeeded();
                confirmExport(jobId);
                break;

            case R.id.etbMenuSetStage:
                // For a job that does not exist yet, Set Stage and Delete show the no-changes
                // toast instead of acting.
                if ( !jobExists )
                    AppUtils.showNoChangesToast(context5);
                else
                    confirmDeleteReminder(jobId);
                break;


            case R.id.etbMenuClone:
                if (hasUnsavedChanges)
                    saveIfNeeded();
                AppUtils.confirmCloneJob(context5, jobId, this);
                break;
            case R.id.etbMenuDelete:
                if ( !jobExists )
                    AppUtils.showNoChangesToast(context5);
                else
                    confirmDeleteJob(jobId);
                break;


            case R.id.etbMenuHelp:
                showHelp();
                break;
            case R.id.etbMenuHideHelp:
                hideHelp();
                break;

            case R.id.etbMenuJobSettings:
                openPreferences();
                break;
        }
        return true;
    }



}
