/*
 * Shows the user's tasks from the SQLite database as a list that can be flat or grouped into
 * expandable headers by priority, assignee, tag or job. The list can be filtered, sorted and
 * searched, and the choices can be saved as the default view in shared preferences. An alerts mode
 * lists tasks whose reminder alert state is 2, with swipe-to-dismiss and snooze-all or dismiss-all
 * buttons. The path runs from the fields groupMode, sortMode, showCompleted, myItemsOnly and
 * searchWords, through openTaskList (WHERE), openCalendar (ORDER BY) and appendSearchColumns
 * (extra search columns), into openClientList, which opens the top-level cursor;
 * TaskListAdapter.getChildCursor reuses the same pieces for each group's tasks. Group changes need
 * openJobItemList, which builds a new adapter, while sort, filter and search changes only need
 * openJobList, which swaps the cursor. completedStates holds checkbox states that override the
 * cursor until the next rebuild.
 */
package com.belvemex.onthejob;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.Html;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvemex.onthejob.dashboard.etbDash;
import com.belvemex.onthejob.view.CursorRecyclerAdapter2;
import com.belvemex.onthejob.view.EtbExpandableRecyclerView;
import com.belvemex.onthejob.view.checklistview.models.CheckListView;

import java.util.HashMap;
import java.util.List;

public class etbTaskList extends BaseDrawerActivity {

    /**
     * Maps a task id to the completed state shown in its checkbox, which overrides the
     * tbtsCompleted column when a row is bound. It is filled by checkbox clicks and by onResume,
     * refreshed from the database by loadCompletionStates, and emptied when the adapter is rebuilt
     * or a task is deleted.
     */
    private HashMap<Long, Boolean> completedStates = new HashMap<>();
    private AppCompatActivity activity;
    private SQLiteDatabase database;
    private Cursor cursor;
    private TaskListAdapter adapter;
    /**
     * Left padding of a group header's text, captured whenever a header is bound and applied to
     * task rows in grouped mode, so tasks line up under the header text. It survives rotation
     * under "mAdapterDetailsIndent".
     */
    private int rowIndent;
    /**
     * The one quick-action popup that is currently or was last open; onStop hides its dialog and
     * onStart shows it again.
     */
    private QuickActionPopup popup;
    /**
     * The view that opened the popup; onSaveInstanceState maps it to 1, 2 or 3, and showGroupPopup
     * compares against it so that tapping the same view a second time only closes the popup.
     */
    private View popupAnchor;
    private boolean expandedAll;
    /**
     * Set by rebuildDrawerItems from the current cursor's row count; in grouped mode that count is
     * the number of groups, not tasks.
     */
    private boolean hasTasks;
    private EtbExpandableRecyclerView recyclerView;
    private View addButton;
    private SearchView searchView;
    /**
     * True while the search action view is expanded; refreshOptionsMenu then updates menu items in
     * place instead of invalidating the menu.
     */
    private boolean searchExpanded;
    private Menu optionsMenu;
    private View saveReportView;
    private View selectReportView;
    private View groupView;
    private View sortView;
    private View filterView;
    /**
     * Indexed directly by a group's _id, which is the tbtsPriority value in priority grouping, so
     * every stored priority must be a valid index.
     */
    private String[] priorityLabels;
    protected View filterPanel;
    protected boolean myItemsOnly;
    AlertDialog saveViewDialog;
    private boolean alertsMode = false;
    /**
     * Lets the first onPrepareOptionsMenu pass skip dismissing the popup; later passes close any
     * open popup.
     */
    protected boolean firstMenuPass = true;
    private boolean showCompleted= false;
    /**
     * groupMode and groupName are kept in step because showSaveViewDialog stores the name and
     * onCreate parses it back into the mode.
     */
    private GroupMode groupMode = GroupMode.PRIORITY;
    private String groupName = "PRIORITY";
    private SortMode sortMode = SortMode.DUE;
    private String sortName = "DUE";
    /**
     * Trimmed query text, or null when the search box is blank; searchWords holds its tokens, and
     * hasSearchWords() decides whether the search columns and WHERE terms are added.
     */
    private String searchText = null;
    List<String> searchWords = null;
    /**
     * Created with the activity, so the runnables posted through it run on the thread that owns
     * the views.
     */
    final Handler handler = new Handler();

    /**
     * onCreate maps any stored group name it does not recognise to NONE.
     */
    private enum GroupMode
    {
        NONE,
        PRIORITY,
        WHO,
        TAG,
        JOB
    }

    /**
     * onCreate maps any stored sort name other than PRIORITY or CHANGED to DUE.
     */
    private enum SortMode
    {
        DUE,
        PRIORITY,
        CHANGED
    }


    /**
     * The setup order matters: database and priorityLabels must be set before openJobItemList,
     * because binding group headers indexes priorityLabels, and the alerts-mode override of
     * groupMode must come before the query is opened.
     */
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;
        setContentView(R.layout.etb_task_list);

        // from an intent, determine if it is in alerts mode
        alertsMode = activity.getIntent().getBooleanExtra("etb_extra_task_list_alerts", false);

        // restore instance state, if it exists
        if (savedInstanceState != null) {
          // Restored early so task rows get their indent even before a header has been bound
          // again.
          rowIndent = savedInstanceState.getInt("mAdapterDetailsIndent");
        }

        recyclerView = (EtbExpandableRecyclerView)findViewById(R.id.etbTaskList);
        filterPanel = findViewById(R.id.listFilter);
        saveReportView = findViewById(R.id.etbSaveReport);
        selectReportView = findViewById(R.id.etbSelectReport);
        groupView = findViewById(R.id.etbReportGroup);
        sortView = findViewById(R.id.etbReportSort);
        filterView = findViewById(R.id.etbReportFilter);

        // add a listener to each of the clickable view items
        saveReportView.setOnClickListener(saveViewClickListener);
        selectReportView.setOnClickListener(selectReportClickListener);
        groupView.setOnClickListener(groupClickListener);
        sortView.setOnClickListener(sortClickListener);
        filterView.setOnClickListener(filterClickListener);

      // add listeners to the snooze and dismiss buttons
      findViewById(R.id.btnSnoozeAll).setOnClickListener(snoozeAllListener);
      findViewById(R.id.btnDismissAll).setOnClickListener(dismissAllListener);

        // enable the nav drawer
        Toolbar toolbar = (Toolbar) findViewById(R.id.headerToolbar);
        setSupportActionBar(toolbar);
        if (alertsMode) {
            initDrawer(toolbar);
        } else {
          initDrawerWithId(3, toolbar);
        }

        // permit adding a new task
        if (!alertsMode) {
            // The add button is only looked up outside alerts mode, so addButton stays null there;
            // setupSearch uses it only through the options menu, which onCreateOptionsMenu
            // suppresses in alerts mode.
            addButton = findViewById(R.id.fab_add);
            addButton.setVisibility(View.VISIBLE);
            addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                  // Passes no activity, so openTaskScreen starts the task editor without finishing
                  // this list.
                  etbTaskList.openTaskScreen(activity, "preferences_show_orphan_task_msg", null, null);
                }
            });
        }

        // enable context menu on the recycler view
        recyclerView.setOnCreateContextMenuListener(this);
        recyclerView.setHasFixedSize(true);

        // add padding at the end of the list to make room for the fabs
        int fabBottom = AppUtils.dpToPx(activity, 110);
        // Leaves 110dp of space below the last row so the floating buttons do not cover it.
        recyclerView.setListEndMargin(fabBottom);

        // restore saved preferences
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // Defaults when nothing is saved: only my items, grouped by priority, sorted by due date,
        // completed tasks hidden, groups collapsed, and the filter panel shown.
        myItemsOnly = prefs.getBoolean("preferences_task_list_list_my_items", true);
        groupName = prefs.getString("preferences_task_list_view_group", "PRIORITY");
        if ("TAG".equals(groupName)) {
          groupMode = GroupMode.TAG;
        } else if ("WHO".equals(groupName)) {
          groupMode = GroupMode.WHO;
        } else if ("PRIORITY".equals(groupName)) {
          groupMode = GroupMode.PRIORITY;
        } else if ("JOB".equals(groupName)) {
          groupMode = GroupMode.JOB;
        } else {
          groupMode = GroupMode.NONE;
        }
        sortName = prefs.getString("preferences_task_list_view_sort", "DUE");
        if ("PRIORITY".equals(sortName)) {
          sortMode = SortMode.PRIORITY;
        } else if ("CHANGED".equals(sortName)) {
          sortMode = SortMode.CHANGED;
        } else {
          sortMode = SortMode.DUE;
        }
        String filterName = prefs.getString("preferences_task_list_view_filter", "0");
        // Only the exact string "1" shows completed tasks, matching what showSaveViewDialog
        // writes.
        showCompleted = filterName.equals("1");
        expandedAll = prefs.getBoolean("preferences_show_tasks_expanded_onstart", false);
        boolean showFilter = prefs.getBoolean("preferences_show_task_filter_onstart", true);

        // hide the filter panel if it is hidden
        if (!showFilter) {
            filterPanel.setVisibility(View.GONE);
        }

        // in alert mode, force group to none and hide filter panel
        if (alertsMode) {
            // Alerts mode ignores the saved grouping, so openJobItemList builds a flat adapter and
            // the expand/contract menu logic treats the list as ungrouped.
            groupMode = GroupMode.NONE;
            filterPanel.setVisibility(View.GONE);
            findViewById(R.id.etbAlertCommands).setVisibility(View.VISIBLE);
        }

        // open a query to select all tasks
        database = JobQueries.getDatabase(activity);
        priorityLabels = getResources().getStringArray(R.array.priority_labels);
        openJobItemList();

        // in alerts mode, if only one item is due, open that item
        if (alertsMode && cursor.getCount() == 1) {
          cursor.moveToFirst();
          openTaskItem(cursor.getLong(cursor.getColumnIndex("_id")));
          etbAlertService.showDueAlerts(activity);
          cursor.close();
        }

        // on a rotation, if the filter popup was open, reopen it in the new context
        if (savedInstanceState != null && savedInstanceState.containsKey("mPopupMenuCallingView")) {
            // Waits for the first layout pass so the anchor views have real positions before the
            // popup is reopened by a simulated click. The codes 1, 2 and 3 match those written in
            // onSaveInstanceState, and the listener removes itself so it runs once.
            filterPanel.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override public void onGlobalLayout() {
                    switch (savedInstanceState.getInt("mPopupMenuCallingView"))
                    {
                        case 1:
                        {
                            groupView.performClick();
                            break;
                        }
                        case 2:
                        {
                            sortView.performClick();
                            break;
                        }
                        case 3:
                        {
                            filterView.performClick();
                            break;
                        }
                    }
                    AppUtils.removeLayoutListener(filterPanel, this);
            }});
        }
    }

    /**
     * Shows again the popup dialog that onStop hid, rather than building a new one.
     */
    @Override public void onStart() {
      super.onStart();
      if (popup != null && popup.mMenuDialog != null) {
        popup.mMenuDialog.show();
      }
    }

    /**
     * Returning from another screen refreshes the list, because tasks may have been edited there.
     */
    @Override
    public void onRestart() {
        super.onRestart();
        // refresh the list
        isStartupActivity();
    }

    /**
     * pendingTaskId is set when the missed-call screen was opened for a task. Putting it in the
     * map as false makes its id part of the set that loadCompletionStates queries, which then
     * replaces that placeholder with the database value; for example, id 42 gives the query "_id
     * IN (42)". The adapter is notified before the id is cleared.
     */
    @Override public void onResume() {
        super.onResume();
        if (pendingTaskId != null)
        {
          // mark this task not completed
          completedStates.put(pendingTaskId, false);
          loadCompletionStates(database, completedStates);
          notifyAdapter();
          pendingTaskId = null;
        }
        else
        {
          // reset adapter data from the database
          loadCompletionStates(database, completedStates);
        }
        // reload the list when notified by the application
        openStartupScreen();
    }

    /**
     * An empty cursor gets a full rebuild through openJobItemList; otherwise the existing adapter
     * just receives a fresh cursor. In both cases the empty-list header is then updated to match.
     */
    private void isStartupActivity() {

      // with an empty cursor rebuild the adapter, otherwise just refresh it
      if (cursor.getCount() == 0) {
        openJobItemList();
      } else {
        openJobList();
      }
      rebuildDrawerItems();
    }

    /**
     * Only a popup that is showing at save time is recorded, so onCreate reopens it after rotation
     * by clicking the same anchor again.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // determine which menu is showing
        if (popup != null && popup.mMenuDialog != null && popup.mMenuDialog.isShowing()) {
            if (popupAnchor.equals(groupView)) {
                savedInstanceState.putInt("mPopupMenuCallingView", 1);
            } else if (popupAnchor.equals(sortView)) {
                savedInstanceState.putInt("mPopupMenuCallingView", 2);
            } else if (popupAnchor.equals(filterView)) {
                savedInstanceState.putInt("mPopupMenuCallingView", 3);
            }
        }

        savedInstanceState.putInt("mAdapterDetailsIndent", rowIndent);
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * While a popup is open, the first back press only closes the popup.
     */
    @Override
    public void onBackPressed() {
        if (!dismissPopupIfShowing()) {
            super.onBackPressed();
        }
    }

    /**
     * The popup is hidden rather than dismissed so that onStart can show it again; the adapter is
     * closed only when the activity is really finishing.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // hide any popup menu still showing
        if (popup != null && popup.mMenuDialog != null && popup.mMenuDialog.isShowing()) {
            popup.mMenuDialog.hide();
        }

        // in alert mode, any alerts should re-display
        if (alertsMode) {
            etbAlertService.showDueAlerts(activity);
        }

        // release memory
        if (isFinishing() && adapter != null) {
            adapter.close();
        }
    }

    /**
     * The registered callback re-runs isStartupActivity and reloads completion states on the
     * handler's thread. Exceptions are printed and swallowed, so a failed refresh does not end the
     * activity.
     */
    private void openStartupScreen()
    {
        // register a callback so that the list reloads when the application requests it
        etbApplication.setShutdownCallback(new com.belvemex.onthejob.etbApplication.ShutdownCallback() {
            @Override public void onRelease() {
                // post a runnable to the handler because callback might originate in another thread
                handler.post(new Runnable() {
                    @Override public void run() {
                        try {
                            isStartupActivity();
                            loadCompletionStates(database, completedStates);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                });
            }
        });
    }

    /**
     * Adapter over a task cursor with one level (flat tasks) or two levels (group rows from
     * openClientList, with child task cursors from getChildCursor). Binding is delegated to the
     * activity so that rows can read its filter and search state.
     */
    public class TaskListAdapter extends CursorRecyclerAdapter2 {

        private Context context;
        private int groupLevels;

        @Override protected void bindCursorItem(RecyclerView.ViewHolder holder, int itemPosition, Cursor cursor) {
            bindRowViewHolder((RowViewHolder) holder, itemPosition, cursor);
        }

        @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createRowViewHolder(parent, viewType);
        }


        public TaskListAdapter(Context context, Cursor cursor) {
            this(context, cursor, 1);
        }

        public TaskListAdapter(Context context, Cursor cursor, int groupLevels) {
            super(cursor, groupLevels);
            this.context = context;
            this.groupLevels = groupLevels;
        }

        /**
         * Maps the position value against groupLevels. With 1 level, 0 gives 0 (task row) and
         * anything else gives -1. With 2 levels, 0 gives 1 (group header), 1 gives 0 (task row),
         * and anything else, including negative values, gives -1.
         */
        @Override protected int getItemViewType(int itemPosition, Cursor cursor) {
            if (itemPosition == groupLevels-1) {
                return 0;
            } else if (itemPosition < 0 || itemPosition >= groupLevels-1) {
                return -1;
            } else {
                return 1;
            }
        }

        /**
         * Type 0 inflates the task row layout and type 1 the group header layout; any other type
         * inflates nothing.
         */
        public RowViewHolder createRowViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View itemView = null;

            switch (viewType) {
                case 0:
                    itemView = inflater.inflate(R.layout.etb_task_list_item, parent, false);
                    break;

                case 1:
                    itemView = inflater.inflate(R.layout.etb_simple_expandable_list_item_1, parent, false);
                    break;

                default:
                    break;
            }
            return new RowViewHolder(itemView);
        }

        /**
         * The _id stored under R.id.id is what the click and long-click listeners read. For a
         * group header it is the group key, not a task id.
         */
        protected void bindRowViewHolder(final RowViewHolder holder, int itemPosition, Cursor cursor) {
            long taskId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
            holder.itemView.setTag(R.id.id, taskId);

            switch (getItemViewType(itemPosition, cursor)) {
                case 0:  // item
                    etbTaskList.this.bindTaskRow(holder, context, database, cursor, completedStates);
                    if (groupLevels > 1) {
                        holder.itemView.setPadding(rowIndent, 0, 0, 0);
                    }
                    break;
                case 1: // group
                    etbTaskList.this.bindGroupHeader(holder, cursor);
                    // The indent for task rows comes from the header layout's own text padding, so
                    // it is 0 until a header has been bound, unless it was restored from saved
                    // state.
                    rowIndent = holder.itemView.findViewById(android.R.id.text1).getPaddingLeft();
                    break;
            }
        }

        /**
         * Builds the child query from the same filter as the top level, plus a match on the parent
         * row's _id. For example, with priority grouping, completed tasks hidden, "my items" off,
         * no search and a parent _id of 2, the WHERE is "(tbtsType < 100) AND (tbtsCompleted = 0)
         * AND  tbtsPriority = 2", ordered by openCalendar().
         */
        @Override protected Cursor getChildCursor(int itemPosition, Cursor cursor) {
            // add any to the where clause of this group
            String where = openTaskList();
            String appendedWhere = (where == null) ? "" : where + "  AND  ";

            // Jobs are grouped over a subquery that left-joins jobs, so tasks with no matching job
            // get textId 0 and land in the "(No Job)" group, which openClientList builds the same
            // way.
            if (groupMode == GroupMode.JOB) {
                String[] qualifiedColumns = appendSearchColumns(null);

                // jobs is more complicated because there may be tasks with no valid job
                appendedWhere += "ifnull(textId, 0) = " + cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
                // Without a search the column list is "*"; with a search,
                // appendSearchColumns(null) gives "*" plus the job-description and searchData
                // columns, so the WHERE can filter on searchData.
                String sql = "SELECT " + (qualifiedColumns == null ? "*" : TextUtils.join(", ", appendSearchColumns(null))) + " FROM ("
                  + "SELECT tbtTasks.*, ifnull(tbtJobs._id, 0) AS textId"
                  + ", substr( (CASE WHEN tbtJobs._id IS NULL THEN '(No Job)' ELSE ifnull(tbjbDescription, '(No Job Description)') END), 1, 64) AS textValue"
                  + " FROM tbtTasks LEFT JOIN tbtJobs ON tbtJobs._id = tbtTasks.tbtsJobId"
                  + ") WHERE " + appendedWhere + " ORDER BY "  + openCalendar();
                return database.rawQuery(sql, null);
            }
            else {
                String table;
                String column;
                if (groupMode == GroupMode.PRIORITY) {
                    table = "tbtTasks";
                    column = "tbtsPriority";
                    appendedWhere += column + " = " + cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
                }
                else {
                    // Assignee and tag groups read from the tbvTasksByWho and tbvTasksByTag views,
                    // where a missing textId counts as 0, matching how the group rows are keyed.
                    table = groupMode == GroupMode.WHO ? "tbvTasksByWho" : "tbvTasksByTag";
                    appendedWhere += "ifnull(textId, 0) = " + cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
                }

                // A null column list from appendSearchColumns, which happens when there is no
                // search, makes SQLiteDatabase.query return all columns.
                return database.query(table, appendSearchColumns(null), appendedWhere, null, null, null, openCalendar());
            }
        }

        public class RowViewHolder extends RecyclerView.ViewHolder {

            public RowViewHolder(View itemView) {
                super(itemView);
            }
        }

    }

    /**
     * Headers are fixed at 50dp high. Job names from the query can be up to 64 characters, so they
     * get smaller text over two lines, while other headers use one larger line. Priority headers
     * show priorityLabels[_id]; the others show the textValue column. The count shows the
     * taskCount column from the grouped query.
     */
    public void bindGroupHeader(TaskListAdapter.RowViewHolder holder, Cursor cursor) {
        final View itemView = holder.itemView;
        itemView.getLayoutParams().height = AppUtils.dpToPx(activity, 50);
        TextView text1 = (TextView)itemView.findViewById(android.R.id.text1);
        if (groupMode == GroupMode.JOB) {
            text1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            text1.setSingleLine(false);
            text1.setMaxLines(2);
        } else {
            text1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
            text1.setSingleLine(true);
            text1.setMaxLines(1);
        }
        if (groupMode == GroupMode.PRIORITY) {
            text1.setText(priorityLabels[cursor.getInt(cursor.getColumnIndex("_id"))]);
        } else {
            text1.setText(cursor.getString(cursor.getColumnIndex("textValue")));
        }

        // update count
        TextView count1 = (TextView)itemView.findViewById(R.id.count1);
        Long value = cursor.getLong(cursor.getColumnIndex("taskCount"));
        count1.setText(value.toString());
    }

    /**
     * Every visual property is set both ways (struck through or not, visible or gone) because
     * recycled views keep whatever state the previous task gave them.
     */
    public void bindTaskRow(final TaskListAdapter.RowViewHolder holder, Context context, SQLiteDatabase database, Cursor cursor, HashMap<Long, Boolean> completedStates) {
        final View itemView = holder.itemView;
        CheckBox completed;

        // update completion status
        Long rowId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
        itemView.setTag(rowId);
        // The stored value counts as completed only when it is exactly 1, unless the in-memory map
        // holds a newer state for this id.
        boolean state = cursor.getLong(cursor.getColumnIndexOrThrow("tbtsCompleted")) == 1;
        if (completedStates.containsKey(rowId)) {
            state = completedStates.get(rowId);
        }
        completed = (CheckBox) itemView.findViewById(R.id.completed);
        completed.setChecked(state);
        completed.setTag(rowId);

        // update description... show ImageSpans for binary data
        TextView description = (TextView) itemView.findViewById(R.id.etbLine1Text);
        String text = cursor.getString(cursor.getColumnIndexOrThrow("tbtsDescription"));
        text = CheckListView.formatData(text, true, CheckListView.ExportFormat.CODE);
        String formattedText = etbJobSearch.highlightOrDefault(text, searchWords, text);

        // For type 1 tasks with a contact, the contact name is put in front of the description
        // unless the raw text already contains it. If the text is "Call back" and the name is not
        // in it, the row shows the name, ": ", then the highlighted text. If the description is
        // null, the name alone is shown.
        int notificationType = cursor.getInt(cursor.getColumnIndexOrThrow("tbtsType"));
        if (notificationType == 1) {
            long contactId = cursor.getLong(cursor.getColumnIndexOrThrow("tbtsCallContactId"));
            String contactName = (contactId == 0) ? null : ContactSync.getContactName(database, contactId);
            if (contactName != null) {
                if (text == null) {
                    formattedText = contactName;
                } else if (!text.contains(contactName)) {
                    formattedText = contactName + ": " + formattedText;
                }
            }
        }
        // The text is parsed as HTML so that search highlights render, and is then passed through
        // toImageSpans so that any embedded image data is drawn.
        if (formattedText != null) {
            Spanned formattedDescription = Html.fromHtml(formattedText);
            Spannable descriptionSpan = CheckListView.toImageSpans(formattedDescription);
            description.setText(descriptionSpan, TextView.BufferType.SPANNABLE);
        }
        else {
            description.setText(null);
        }
        if (state) {
            description.setPaintFlags(description.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            description.setTextColor(context.getResources().getColor(android.R.color.tertiary_text_dark));
        } else {
            description.setPaintFlags(description.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
            description.setTextColor(context.getResources().getColor(android.R.color.black));
        }

        // get the job description for the label
        TextView jobLabel = (TextView) itemView.findViewById(R.id.etbLine1aText);
        long jobId = cursor.getLong(cursor.getColumnIndexOrThrow("tbtsJobId"));
        String jobText = JobQueries.getJobDisplayName(context, jobId);
        if (jobText != null) {
            // if searching, highlight any terms in the label
            if (hasSearchWords()) {
                String jobDescription = cursor.getString(cursor.getColumnIndexOrThrow("tbjbDescription"));
                if (jobDescription != null && jobDescription.length() > 0) {
                    String formattedJobDescription = etbJobSearch.highlightOrDefault(jobDescription, searchWords, jobDescription);
                    String lastMatch = "";
                    int i = 0;
                    do {
                        i = jobText.indexOf(jobDescription, i + 1);
                        if (i > 0) {
                            lastMatch = jobText.substring(0, i);
                        }
                    } while (i > 0);
                    jobText = lastMatch + formattedJobDescription;
                }
            }
            jobLabel.setText(Html.fromHtml(jobText), TextView.BufferType.SPANNABLE);
            jobLabel.setVisibility(View.VISIBLE);
            if (state) {
                jobLabel.setPaintFlags(jobLabel.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            } else {
                jobLabel.setPaintFlags(jobLabel.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
            }
        } else {
            jobLabel.setText(null);
            jobLabel.setVisibility(View.GONE);
        }

        // update due date
        long dueDateMillis = cursor.getLong(cursor.getColumnIndexOrThrow("tbtsDueDate"));
        TextView dueDate = (TextView) itemView.findViewById(R.id.etbLine2Text);
        // A due date of 0 or less counts as no date and hides the line; otherwise the line shows a
        // relative span such as "in 2 days".
        if (dueDateMillis > 0) {
            dueDate.setText(DateUtils.getRelativeTimeSpanString(dueDateMillis));
            dueDate.setVisibility(View.VISIBLE);
            if (state) {
                dueDate.setPaintFlags(dueDate.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            } else {
                dueDate.setPaintFlags(dueDate.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
            }
        } else {
            dueDate.setText(null);
            dueDate.setVisibility(View.GONE);
        }

        // update who and tags
        TextView whoLabel = (TextView) itemView.findViewById(R.id.etbLine3Text);
        String who = cursor.getString(cursor.getColumnIndexOrThrow("tbtsWho"));
        String tags = cursor.getString(cursor.getColumnIndexOrThrow("tbtsTags"));
        // The line is shown when the assignee is set and is not exactly "<Me>", or when tags are
        // set; the parts are joined as "who | tags". Assignee empty and tags "urgent" gives just
        // "urgent".
        if (!(TextUtils.isEmpty(who) || who.equals("<Me>")) || !TextUtils.isEmpty(tags)) {
            whoLabel.setVisibility(View.VISIBLE);
            StringBuilder stringBuilder = new StringBuilder();
            if (!TextUtils.isEmpty(who)) stringBuilder.append(who);
            if (!TextUtils.isEmpty(who) && !TextUtils.isEmpty(tags)) stringBuilder.append(" | ");
            if (!TextUtils.isEmpty(tags)) stringBuilder.append(tags);
            who = stringBuilder.toString();
            who = etbJobSearch.highlightOrDefault(who, searchWords, who);
            whoLabel.setText(Html.fromHtml(who), TextView.BufferType.SPANNABLE);
            if (state) {
                whoLabel.setPaintFlags(whoLabel.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            } else {
                whoLabel.setPaintFlags(whoLabel.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
            }
        } else {
            whoLabel.setVisibility(View.GONE);
        }

        // update a potentially matching note
        TextView noteLabel = (TextView) itemView.findViewById(R.id.etbLine4Text);
        noteLabel.setVisibility(View.GONE);

        // if there are search words, find any notes
        if (hasSearchWords()) {
            String notes = cursor.getString(cursor.getColumnIndexOrThrow("tbtsNotes"));
            if (notes != null && notes.trim().length() > 0) {
                String matchedNotes = etbJobSearch.highlightOrDefault(notes, searchWords, notes);
                if (!TextUtils.equals(notes, matchedNotes)) {
                    noteLabel.setVisibility(View.VISIBLE);
                    noteLabel.setText(Html.fromHtml(matchedNotes), TextView.BufferType.SPANNABLE);
                }
            }
        }

        // update call icon
        View phoneIcon = itemView.findViewById(R.id.icon_call);
        // Types 1 and 2 get the call icon; the same two types open the missed-call screen in
        // openTaskEditor.
        phoneIcon.setVisibility(notificationType == 1 || notificationType == 2 ? View.VISIBLE : View.GONE);

        // update priority icon
        ImageView priority = (ImageView) itemView.findViewById(R.id.icon_priority);
        int priorityType = cursor.getInt(cursor.getColumnIndexOrThrow("tbtsPriority"));
        // A priority of 0 or less shows no flag, 1 shows yellow, and any higher value shows red.
        priority.setVisibility(priorityType > 0 ? View.VISIBLE : View.GONE);
        if (priorityType > 0) {
            priority.setImageResource(priorityType == 1 ? R.drawable.flag_yellow_16 : R.drawable.flag_red_16);
        }

        // update owner initials
        TextView txtOwnerInitials = (TextView) itemView.findViewById(R.id.txtOwnerInitials);
        // A positive owner contact id shows that contact's initials looked up from
        // tbtSyncContactSetup; 0 or less hides the field.
        long ownerContactId = cursor.getLong(cursor.getColumnIndex("_syncOwnerContactId"));
        if (ownerContactId > 0) {
            txtOwnerInitials.setVisibility(View.VISIBLE);
            txtOwnerInitials.setText(JobQueries.queryString(database, "tbtSyncContactSetup", "tbssContactInitials",
                    "_id = " + ownerContactId));
        } else {
            txtOwnerInitials.setText(null);
            txtOwnerInitials.setVisibility(View.GONE);
        }

        // add listeners
        itemView.findViewById(R.id.completed).setOnClickListener(completedClickListener);
        // set the click listener
        itemView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The position and id are read when the click happens, not when the row is bound,
                // so they stay correct after rows move.
                int position = holder.getAdapterPosition();
                long id = (Long) view.getTag(R.id.id);
                etbTaskList.this.onItemClick(view, position, id);
            }
        });

        // set the long click
        itemView.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View view) {
                int position = holder.getAdapterPosition();
                long id = (Long) view.getTag(R.id.id);
                return etbTaskList.this.onItemLongClick(view, position, id);
            }
        });
    }

    /**
     * The checkbox's tag is the task id set in bindTaskRow. The click has already toggled the box,
     * so a refused edit toggles it back. An accepted edit is written through SyncDatabase and
     * recorded in completedStates; the cursor is not requeried, so the row stays in view, redrawn
     * with the new state, until the next query.
     */
    View.OnClickListener completedClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (!AppUtils.canEditRecord(activity, "tbtTasks", (Long) v.getTag())) {
                AppUtils.showNoChangesToast(activity);
                CheckBox cb = (CheckBox) v;
                cb.setChecked(!cb.isChecked());
                return;
            }

            String where = "_id = " + ((Long) v.getTag());
            ContentValues values = new ContentValues();
            CheckBox completed = (CheckBox) v;
            values.put("tbtsCompleted",
                    completed.isChecked() ? 1 : 0);
            SyncDatabase.updateSynced(activity, database, "tbtTasks", values, where, null);

            // save the new completion state
            completedStates.put((Long) v.getTag(), completed.isChecked());
            notifyAdapter();
        }
    };

    private void initViews() {
        // The title follows the mode: alerts mode first, then whether only my items are listed.
        String title = alertsMode ? "Reminder Notifications" : myItemsOnly ? "My Reminders" : "Reminder List";
        activity.getSupportActionBar().setTitle(title);
    }

    /**
     * Switches between the list and the empty-list header according to the current cursor's row
     * count.
     */
    private void rebuildDrawerItems() {

        hasTasks = cursor.getCount() > 0;

        if (hasTasks) {
            // show the list
            recyclerView.setVisibility(View.VISIBLE);
            findViewById(R.id.jobEmptyHeader).setVisibility(View.GONE);
        }
        else {
            // show the empty header
            recyclerView.setVisibility(View.GONE);
            findViewById(R.id.jobEmptyHeader).setVisibility(View.VISIBLE);
        }
    }

    // open a cursor and refresh the list
    private void openJobList() {

        initViews();
        openClientList();
        adapter.swapCursor(cursor);
    }

    // open a cursor and rebuild the adapter
    private void openJobItemList() {

        initViews();
        if (adapter != null) {
            adapter.close();
            adapter = null;
        }
        // clear the completion states
        completedStates.clear();
        openClientList();

        // create a new adapter
        if (alertsMode || groupMode == GroupMode.NONE) {
            adapter = new TaskListAdapter(this, cursor);
            recyclerView.setAdapter(adapter);

            // in alerts mode, add swipe capability
            if (alertsMode) {
                // Drag flags of 0 together with onMove returning false allow swiping only. A swipe
                // either way dismisses the alert for the task at that position.
                ItemTouchHelper itemTouchHelper = new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {
                    @Override
                    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                        return false;
                    }
                    @Override
                    public void onSwiped(RecyclerView.ViewHolder viewHolder, int swipeDir) {
                        // The position is captured before posting, so the removal is reported for
                        // the slot that was swiped even though the requery runs later.
                        final int position = viewHolder.getAdapterPosition();
                        etbAlertService.dismissAlert(activity, adapter.getItemIdAt(position));
                        // requery the cursor and notify the adapter on the next cycle
                        new Handler().post(new Runnable() {
                            @Override
                            public void run() {
                                cursor.requery();
                                adapter.notifyItemRemoved(position);
                            }
                        });
                    }
                });
                itemTouchHelper.attachToRecyclerView(recyclerView);
            }
        }
        else {
            adapter = new TaskListAdapter(this, cursor, 2);
            recyclerView.setAdapter(adapter);
            // Restores the saved expand or collapse choice on the new two-level adapter and brings
            // the menu into line with it.
            applyExpanded(expandedAll);
        }
        rebuildDrawerItems();
    }

    /**
     * Also refreshes the menu, because the expand and contract items are shown according to
     * expandedAll.
     */
    protected void applyExpanded(boolean expand) {

        adapter.expandAll(expand);
        expandedAll = expand;
        // update menu items
        refreshOptionsMenu();
    }

    /**
     * Opens the top-level cursor. Alerts mode ignores every filter and lists reminder alert state
     * 2, newest reminder first. Flat mode lists tasks directly. Grouped modes return one row per
     * group, with the key aliased as _id and a taskCount, and getChildCursor later matches that
     * _id.
     */
    private void openClientList()
    {
        // if in alerts mode, override the query
        if (alertsMode) {
            String where = "tbtsReminderAlertState = 2";
            cursor = database.query("tbtTasks", null, where, null, null, null, "tbtsReminderDate DESC, tbtsDueDate DESC");
        }
        else if (groupMode == GroupMode.NONE) {
            String where = openTaskList();
            String sort = openCalendar();
            cursor = database.query("tbtTasks", appendSearchColumns(null), where, null, null, null, sort);
        }
        else {
            // add any to the where clause of this group
            String where = openTaskList();
            if (groupMode == GroupMode.PRIORITY) {
                // Priority groups are ordered highest first; the search columns are appended so
                // the WHERE from openTaskList can refer to searchData.
                String[] columns = appendSearchColumns(new String[]{"tbtsPriority AS _id"
                        , "Count(*) AS taskCount"});
                String sort = "tbtsPriority DESC";
                cursor = database.query("tbtTasks", columns, where, null, "tbtsPriority", null, sort);
            }
            else if (groupMode == GroupMode.WHO) {
                String[] columns = appendSearchColumns(new String[]{"textId AS _id"
                        , "textValue"
                        , "Count(*) AS taskCount"});
                cursor = database.query("tbvTasksByWho", columns, where, null, "textId", null, "textValue");
            }
            else if (groupMode == GroupMode.TAG) {
                String[] columns = appendSearchColumns(new String[]{"textId AS _id"
                        , "textValue"
                        , "Count(*) AS taskCount"});
                cursor = database.query("tbvTasksByTag", columns, where, null, "textId", null, "textValue");
            }
            else if (groupMode == GroupMode.JOB) {
                String[] columns = appendSearchColumns(new String[]{"textId AS _id"
                        , "textValue"
                        , "Count(*) AS taskCount"});
                // Uses the same left-join subquery as getChildCursor, so the group keys and the
                // child matches agree, including key 0 for tasks without a job.
                String sql = "SELECT " + TextUtils.join(", ", columns) + " FROM ("
                    + "SELECT tbtTasks.*, ifnull(tbtJobs._id, 0) AS textId"
                    + ", substr( (CASE WHEN tbtJobs._id IS NULL THEN '(No Job)' ELSE ifnull(tbjbDescription, '(No Job Description)') END), 1, 64) AS textValue"
                    + " FROM tbtTasks LEFT JOIN tbtJobs ON tbtJobs._id = tbtTasks.tbtsJobId"
                    + ") WHERE " + where + " GROUP BY textId ORDER BY textValue";
                cursor = database.rawQuery(sql, null);
            }
        }
    }

    /**
     * With no search, the columns come back unchanged, even if null. Otherwise two columns are
     * added: the job description, and searchData, which joins description, notes, assignee, tags
     * and job description with a separator. A null or empty list becomes "*" plus those two; for
     * example, two given columns grow to four slots.
     */
    private String[] appendSearchColumns(String[] columns) {
      if (!hasSearchWords()) {
        return columns;
      }

      String[] appendedColumns;
      int currentColumnCount = columns == null ? 0 : columns.length;
      if (currentColumnCount == 0) {
        appendedColumns = new String[3];
        currentColumnCount = 1;
        appendedColumns[0] = "*";
      } else {
        appendedColumns = new String[currentColumnCount + 2];
        for (int i = 0; i < currentColumnCount; i++) {
          appendedColumns[i] = columns[i];
        }
      }

      // add the job description column
      appendedColumns[currentColumnCount++] = "(SELECT tbjbDescription FROM tbtJobs WHERE tbtJobs._id = tbtsJobId)"
        + " AS " + "tbjbDescription";

      // add the joined search data column
      String searchDataColumn = " ifnull(tbtsDescription, '') || X'01' || ifnull(tbtsNotes, '') || X'01' || ifnull(tbtsWho, '') || X'01' || ifnull(tbtsTags, '') || X'01' || ifnull("
        + "(SELECT tbjbDescription FROM tbtJobs WHERE tbtJobs._id = tbtsJobId)"
        + ", '') AS searchData";

      appendedColumns[currentColumnCount] = searchDataColumn;

      return appendedColumns;
    }

    /**
     * Builds the shared WHERE clause. With completed tasks hidden, only my items and no search, it
     * is "(tbtsType < 100) AND (tbtsCompleted = 0) AND ( trim(ifnull(tbtsWho,'')) = ''   OR
     * tbtsWho LIKE '%<Me>%' )". It never returns null.
     */
    private String openTaskList() {

        // add any to the where clause of this group
        String where = "(tbtsType < 100)";
        if (!showCompleted) {
            where = "(tbtsType < 100)" + " AND (tbtsCompleted = 0)";
        }
        if (myItemsOnly) {
            where += " AND ( trim(ifnull(tbtsWho,'')) = ''   OR tbtsWho LIKE '%<Me>%' )";
        }

        if (hasSearchWords()) {
          where += etbJobSearch.buildWhereClause(searchWords, "searchData").replaceFirst(" WHERE ", " AND (") + ")";
        }
        return where;
    }

    /**
     * The CASE gives 1 to rows with no due date (null or 0) and 0 to the others, so undated tasks
     * sort after dated ones. Due sorting is then earliest first, higher priority first, newest
     * created first; priority sorting puts priority first and then uses the same due rule. Changed
     * sorting is most recently changed first.
     */
    private String openCalendar() {

        String sort = "";
        if (sortMode == SortMode.PRIORITY) {
            sort = "tbtsPriority DESC, " +
                    "(CASE WHEN ifnull(tbtsDueDate,0) = 0 THEN 1 ELSE 0 END), tbtsDueDate" + "," +
                    "tbtsRecDateCreated" + " DESC";
        }
        else if (sortMode == SortMode.CHANGED) {
            sort = "tbtsRecDateChanged DESC";
        }
        else {
            sort = "(CASE WHEN ifnull(tbtsDueDate,0) = 0 THEN 1 ELSE 0 END), tbtsDueDate" + "," +
                    "tbtsPriority" + " DESC," +
                    "tbtsRecDateCreated" + " DESC";
        }
        return sort;
    }

    /**
     * Both modes rebind every row, which picks up the completedStates changes without requerying.
     */
    private void notifyAdapter() {
        if (groupMode == GroupMode.NONE) {
            adapter.notifyDataSetChanged();
        }
        else {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Refreshes only ids already in the map, and skips the query when the map is empty. For keys
     * {3, 7} it runs "_id IN (3,7)"; an id with no matching row keeps its old value.
     */
    public static void loadCompletionStates(SQLiteDatabase database, HashMap<Long, Boolean> completedStates) {

        // refresh the completed states from the database
        if (completedStates.size() == 0) return;
        String where = "_id IN (" + TextUtils.join(",", completedStates.keySet()) + ")";
        Cursor changeCompletedCursor = database.query("tbtTasks"
                , new String[]{"_id", "tbtsCompleted"}
                , where, null, null, null, null);
        while (changeCompletedCursor.moveToNext()) {
            completedStates.put(changeCompletedCursor.getLong(0), changeCompletedCursor.getLong(1) == 1);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
      // Alerts mode shows no options menu.
      if (alertsMode) return false;

      // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.etb_task_list, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (firstMenuPass) {
            firstMenuPass = false;
        } else {
            // close popup menu if left open
            dismissPopupIfShowing();
        }
        // Kept so that refreshOptionsMenu can update items in place while the search is expanded.
        optionsMenu = menu;
        updateMenuItems(menu);
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The expand and contract items appear only for a grouped, non-empty list and never both at
     * once; the filter and hide-filter items follow the panel's current visibility. Each call
     * fetches the SearchView again and re-registers its listeners.
     */
    private void updateMenuItems(Menu menu) {
        menu.findItem(R.id.etbMenuGlobalSearch).setVisible(searchExpanded);
        menu.findItem(R.id.etbMenuExpand).setVisible(hasTasks && groupMode != GroupMode.NONE && !expandedAll);
        menu.findItem(R.id.etbMenuContract).setVisible(hasTasks && groupMode != GroupMode.NONE && expandedAll);
        menu.findItem(R.id.etbMenuJobFilter).setVisible(hasTasks && filterPanel.getVisibility() != View.VISIBLE);
        menu.findItem(R.id.etbMenuJobHideFilter).setVisible(hasTasks && filterPanel.getVisibility() == View.VISIBLE);

        // set up the search view
        MenuItem searchMenu = menu.findItem(R.id.etbMenuSearch);
        searchView = (SearchView) MenuItemCompat.getActionView(searchMenu);
        searchView.setQueryHint("Search reminders...");
        setupSearch(menu, searchMenu, searchView);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        // if drawer item, consume, otherwise continue
        if (super.onOptionsItemSelected(item)) {
            return true;
        }
        switch (item.getItemId()) {

            case R.id.etbMenuContract:
                expandedAll = false;
                applyExpanded(expandedAll);
                saveExpandedState(expandedAll);
                break;

            case R.id.etbMenuExpand:
                expandedAll = true;
                applyExpanded(expandedAll);
                saveExpandedState(expandedAll);
                break;

              // When nothing was typed, the local search is abandoned and the menu is rebuilt
              // after 300ms, after the transition to the search screen has started.
              case R.id.etbMenuGlobalSearch:
                  // invoke a global search
                  activity.startActivity(new Intent(activity, etbJobSearch.class));
                  activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                  if (searchText == null) {
                      searchExpanded = false;
                      searchWords = null;
                      // leave the current screen, then switch modes
                       new Handler().postDelayed(new Runnable() {
                           @Override
                           public void run() {
                               activity.invalidateOptionsMenu();
                           }
                       }, 300);
                  }
                  break;

            case R.id.etbMenuJobFilter:
                showFilterPanel();
                saveFilterVisibility(true);
                break;

            case R.id.etbMenuJobHideFilter:
                hideFilterPanel();
                saveFilterVisibility(false);
                break;

            default: break;
        }
        // Items that are not handled here are still reported as handled.
        return true;
    }

    /**
     * commit() writes synchronously, so the choice is stored before the next onCreate reads it.
     */
    private void saveFilterVisibility(boolean isVisible) {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
    prefs.edit().putBoolean("preferences_show_task_filter_onstart", isVisible).commit();
  }

    private void saveExpandedState(boolean expanded) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        prefs.edit().putBoolean("preferences_show_tasks_expanded_onstart", expanded).commit();
    }

    /**
     * Returns true only when a popup dialog was actually showing and has now been dismissed.
     */
    private boolean dismissPopupIfShowing() {

        // unhighlight the control
        selectReportView.setBackgroundResource(0);

        if (popup != null && popup.mMenuDialog != null && popup.mMenuDialog.isShowing()) {
            popup.mMenuDialog.dismiss();
            return true;
        }
        return false;
    }

    /**
     * Writes the current group, sort, completed filter and "my items" choices under the keys that
     * onCreate reads at startup; expansion and filter-panel visibility are saved separately at the
     * moment they change.
     */
    private void showSaveViewDialog() {
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
                if (which != DialogInterface.BUTTON_POSITIVE) return;
                try {
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("preferences_task_list_view_group", groupName);
                    editor.putString("preferences_task_list_view_sort", sortName);
                    editor.putString("preferences_task_list_view_filter", showCompleted ? "1" : "0");
                    editor.putBoolean("preferences_task_list_list_my_items", myItemsOnly);
                    editor.commit();
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        };
        saveViewDialog = AppUtils.showYesNoDialog(activity, "Save Current View", "Save current view as default?", listener);
        if (Build.VERSION.SDK_INT >= 21) {
            saveViewDialog.getWindow().setBackgroundDrawableResource(android.R.drawable.dialog_holo_light_frame);
        }
    }

    /**
     * After a confirmed delete, the same cursor is requeried, the overrides are dropped and the
     * empty-list header is updated.
     */
    private void confirmDeleteReminder(final Long id) {
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
                if (which != DialogInterface.BUTTON_POSITIVE) return;
                JobQueries.deleteTask(activity, id);
                cursor.requery();
                completedStates.clear();
                rebuildDrawerItems();
            }
        };
        AppUtils.showYesNoDialog(activity, "Delete This Reminder", "Are you sure?", listener);
    }

    /**
     * The runnable refreshes the menu after the animation, so the filter and hide-filter items
     * match the panel's new visibility.
     */
    private void showFilterPanel() {
        AppUtils.expandView(filterPanel, createRefreshRunnable());
    }

    private void hideFilterPanel() {
        AppUtils.collapseView(filterPanel, createRefreshRunnable());
    }

    /**
     * optionsMenu is always set on the in-place branch: searchExpanded can only become true
     * through a listener registered from updateMenuItems, which is called only after
     * onPrepareOptionsMenu has stored the menu.
     */
    private void refreshOptionsMenu() {
        // while the search view is expanded, update the menu items directly
        if (searchExpanded) {
            updateMenuItems(optionsMenu);
        }
        else {
            activity.invalidateOptionsMenu();
        }
    }

    private Runnable createRefreshRunnable() {
        return new Runnable() {
            @Override
            public void run() {
                refreshOptionsMenu();
            }
        };
    }

    /**
     * Expanding the search hides the add button and clears any old query, and a second expand is
     * ignored. Collapsing restores the button and requeries only if a query had been typed. Each
     * text change is trimmed, with blank text becoming null, then tokenized and applied at once
     * through openJobList.
     */
    private void setupSearch(final Menu menu, MenuItem menuItem, SearchView searchView) {

        // set expand / collapse
        MenuItemCompat.setOnActionExpandListener(menuItem, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem menuItem) {
                if (searchExpanded) {
                    return true;
                }

                // hide the fab
                addButton.setVisibility(View.GONE);

                // fixup search words
                searchExpanded = true;
                searchText = null;
                searchWords = null;

                // show the global search item, blank its icon and title after a delay,
                // then restore them after another delay
                final MenuItem item = menu.findItem(R.id.etbMenuGlobalSearch);
                final Drawable icon = item.getIcon();
                final CharSequence title = item.getTitle();
                item.setVisible(true);
                new Handler().postDelayed(new Runnable() {
                    @Override public void run() {
                        item.setIcon(null);
                        item.setTitle("");
                        new Handler().postDelayed(new Runnable() {
                            @Override public void run() {
                                item.setIcon(icon);
                                item.setTitle(title);
                            }
                        }, 500);
                    }
                }, 500);

                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem menuItem) {
                addButton.setVisibility(View.VISIBLE);

                searchExpanded = false;
                activity.invalidateOptionsMenu();
                if (searchText != null) {
                    searchText = null;
                    searchWords = null;
                    openJobList();
                }
                return true;
            }
        });

        // handle an enter press
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // do not clear the searching flag on submit
                return false;
            }

            @Override
            public boolean onQueryTextChange(String query) {
                searchText = query == null || query.trim().length() == 0 ? null : query.trim();
                searchWords = etbJobSearch.tokenize(searchText);
                openJobList();
                return true;
            }
        });
    }

    public void onItemClick(View view, int position, long itemId) {
        // edit the task
        openTaskItem(itemId);
    }

    private boolean hasSearchWords() {
      return searchWords != null && searchWords.size() > 0;
    }

    /**
     * In alerts mode the alert is dismissed before the editor opens. A list that held a single row
     * is finished, judged by the cursor's count before any requery.
     */
    private void openTaskItem(long taskId) {
        // edit the task
        if (alertsMode) {
            etbAlertService.dismissAlert(activity, taskId);
            openTaskEditor(taskId);
            if (cursor.getCount() == 1) {
                finish();
            }
        } else {
          openTaskEditor(taskId);
        }
    }

    /**
     * Types 1 and 2 open the missed-call screen and set pendingTaskId, so onResume reloads that
     * task's completion state. Any other type, including the -1 returned when no row matches,
     * opens the task editor.
     */
    private void openTaskEditor(long taskId) {
        String where = "_id = " + taskId;
        int type = JobQueries.queryInt(database, "tbtTasks", "tbtsType", where, -1L);
        if (type != 1
                && type != 2) {
            Intent intent = new Intent(activity, etbTask.class);
            intent.putExtra("etb_extra_task_id", taskId);
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            startActivity(intent);
        } else {
          // pop up the missed call dialog to record call notes
            Intent intent = new Intent(activity, etbMissedCalls.class);
            intent.putExtra("etb_extra_task_id", taskId);
            pendingTaskId = taskId;
            startActivity(intent);
        }
    }

    public boolean onItemLongClick(View view, int position, long itemId) {
        // show delete context menu
        showContextMenu(itemId);
        return true;
    }

    /**
     * Set by openTaskEditor for types 1 and 2, consumed and cleared in onResume.
     */
    private Long pendingTaskId;

    View.OnClickListener saveViewClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            dismissPopupIfShowing();
            showSaveViewDialog();
        }
    };

    /**
     * All four panel buttons call the same method; showGroupPopup decides which items to show by
     * comparing the anchor with groupView, sortView and filterView.
     */
    View.OnClickListener selectReportClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            showGroupPopup(0, "", view);
        }
    };

    View.OnClickListener groupClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            showGroupPopup(0, "", view);
        }
    };

    View.OnClickListener sortClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            showGroupPopup(0, "", view);
        }
    };

    View.OnClickListener filterClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            showGroupPopup(0, "", view);
        }
    };



  private View.OnClickListener snoozeAllListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {

      // hide all notifications and snooze them for 5 minutes
      long snoozeTime = System.currentTimeMillis() + 300000L;

      // hide any notification that is showing
      final NotificationManager notificationManager =
          (NotificationManager)etbTaskList.this.getSystemService(Context.NOTIFICATION_SERVICE);
      notificationManager.cancel(1);

      // snooze all that are displayed
      ContentValues values = new ContentValues();
      values.put("tbtsReminderAlertState", 1);
      values.put("tbtsReminderDate", snoozeTime);
      // Every row in alert state 2, which is exactly the set alerts mode lists, moves to state 1
      // with the snooze time as its reminder date.
      database.update("tbtTasks", values, "tbtsReminderAlertState = 2", null);

      // set the reminder for the first task that is not completed
      {
        // Starts before the first row and stops at the first task that is not completed, whether
        // or not a reminder is set for it. The reminder is set only when hasTaskWhoNoItem returns
        // true.
        cursor.moveToPosition(-1);
        while (cursor.moveToNext()) {
          boolean completed = cursor.getInt(cursor.getColumnIndexOrThrow("tbtsCompleted")) == 1;
          if (completed) {
            continue;
          }
          long taskId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
          boolean hasWho = JobQueries.hasTaskWhoNoItem(activity, database, taskId);
          if (hasWho) {
            AppUtils.setTaskReminder(activity, database, taskId, hasWho, completed, snoozeTime);
          }
          break;
        }
      }
      etbTaskList.this.finish();
    }
  };

  private View.OnClickListener dismissAllListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {

      // hide any notification that is showing
      final NotificationManager notificationManager =
          (NotificationManager)etbTaskList.this.getSystemService(Context.NOTIFICATION_SERVICE);
      notificationManager.cancel(1);

      etbAlertService.dismissAllAlerts(activity);

      etbTaskList.this.finish();
    }
  };

    /**
     * Tapping the anchor of the open popup only closes it. Tapping another anchor closes the
     * current popup and opens a new one. If nothing is showing, the check short-circuits and
     * popupAnchor is not read. Item ids are the action codes handled in onPopupAction, and each
     * check mark shows the current mode.
     */
    public void showGroupPopup(long taskId, String description, View anchor) {

        // if already showing, dismiss and leave
        if (dismissPopupIfShowing() && popupAnchor.equals(anchor)) {
            return;
        }

        popup = new QuickActionPopup(activity, anchor, popupActionListener, false);
        popup.setStartTime(taskId);

        if (anchor.equals(groupView)) {
            popup.addItem(10100, 0, "None", R.drawable.anchor, groupMode == GroupMode.NONE, true);
            popup.addItem(10101, 0, "Priority", R.drawable.flag_red, groupMode == GroupMode.PRIORITY, true);
            popup.addItem(10102, 0, "Who", R.drawable.group, groupMode == GroupMode.WHO, true);
            popup.addItem(10103, 0, "Label", R.drawable.tag_blue, groupMode == GroupMode.TAG, true);
            popup.addItem(10104, 0, "Job", R.drawable.lorry, groupMode == GroupMode.JOB, true);
        }
        else if (anchor.equals(sortView)) {
            popup.addItem(10201, 0, "Due Date", R.drawable.date, sortMode == SortMode.DUE, true);
            popup.addItem(10202, 0, "Priority", R.drawable.flag_red, sortMode == SortMode.PRIORITY, true);
            popup.addItem(10203, 0, "Changed", R.drawable.pencil, sortMode == SortMode.CHANGED, true);
        }
        else if (anchor.equals(filterView)) {
            popup.addItem(10301, 0, "Show Completed", R.drawable.bag, showCompleted, true);
            // Id 0 with no label or icon is a non-selectable spacer between the two filter
            // toggles.
            popup.addItem(0, 0, "", -1, false, false);
            popup.addItem(10302, 0, "My Reminders", R.drawable.me, myItemsOnly, true);
        }

        popup.show();

        // set a background on the calling view to emphasize which button opened the popup
        anchor.setBackgroundColor(getResources().getColor(R.color.etbColorAccentLight));
        popupAnchor = anchor;
    }

    public QuickActionPopup.ActionListener popupActionListener = new QuickActionPopup.ActionListener() {
        @Override
        public void onMenuAction(int action, long startDays, long table, long commandId, String text) {
            onPopupAction(action, startDays, table, commandId, text);
        }
    };

    /**
     * Changing the grouping rebuilds the adapter, because the number of levels changes; sort and
     * filter changes only swap the cursor. Choosing the mode already in effect does nothing but is
     * still reported as handled. The two filters toggle on each tap. None of these changes are
     * persisted until the view is saved.
     */
    public boolean onPopupAction(int action, long startDays, long table, long commandId, String text) {

        switch (action) {

            case 10100: // group none
                if (groupMode != GroupMode.NONE) {
                    groupMode = GroupMode.NONE;
                    groupName = "NONE";
                    openJobItemList();
                    refreshOptionsMenu();
                }
                return true;

            case 10101: // group by priority
                if (groupMode != GroupMode.PRIORITY) {
                  groupMode = GroupMode.PRIORITY;
                  groupName = "PRIORITY";
                  openJobItemList();
                  refreshOptionsMenu();
                }
                return true;
            case 10102: // group by who
                if (groupMode != GroupMode.WHO) {
                  groupMode = GroupMode.WHO;
                  groupName = "WHO";
                  openJobItemList();
                  refreshOptionsMenu();
                }
                return true;
            case 10103: // group by tag
                if (groupMode != GroupMode.TAG) {
                  groupMode = GroupMode.TAG;
                  groupName = "TAG";
                  openJobItemList();
                  refreshOptionsMenu();
                }
                return true;
            case 10104: // group by job
                if (groupMode != GroupMode.JOB) {
                  groupMode = GroupMode.JOB;
                  groupName = "JOB";
                  openJobItemList();
                  refreshOptionsMenu();
                }
                return true;

            case 10201: // sort by due date
                if (sortMode != SortMode.DUE) {
                  sortMode = SortMode.DUE;
                  sortName = "DUE";
                  openJobList();
                }
                    return true;
            case 10202: // sort by priority
                if (sortMode != SortMode.PRIORITY) {
                  sortMode = SortMode.PRIORITY;
                  sortName = "PRIORITY";
                  openJobList();
                }
                    return true;
            case 10203: // sort by changed
                if (sortMode != SortMode.CHANGED) {
                  sortMode = SortMode.CHANGED;
                  sortName = "CHANGED";
                  openJobList();
                }
                    return true;

            case 10301: // show completed
                showCompleted = !showCompleted;
                openJobList();
                return true;

            case 10302: // my items
                myItemsOnly = !myItemsOnly;
                openJobList();
                return true;

            default: break;
        }
        return false;
    }

    /**
     * The task id given to setFirstId is what onContextAction receives back as param1. Alerts mode
     * offers only Dismiss, and the normal list offers only Delete.
     */
    private void showContextMenu(final long taskId) {

        dismissPopupIfShowing();
        ContextMenu2 menu = new ContextMenu2(activity, contextActionListener);
        menu.setTitle("Action");
        menu.setFirstId(taskId);
        if (alertsMode) {
            menu.addItem(11002, 0, "Dismiss", R.drawable.delete);
        } else {
            menu.addItem(11001, 0, "Delete Reminder", R.drawable.delete);
        }
        menu.show();
    }

    ContextMenu2.ActionListener contextActionListener = new ContextMenu2.ActionListener() {
        @Override
        public void onItemSelected(Context context, int action, long param1, long id, long checkValue, String text) {
            onContextAction(action, param1, id, checkValue, text);
        }
    };

    public boolean onContextAction(int action, long param1, long id, long checkValue, String text) {

        switch (action) {

            // Edit rights are checked before the confirmation dialog, so a refused task never
            // shows it.
            case 11001:
                // check to see if record can be edited
                if (!AppUtils.canEditRecord(activity, "tbtTasks", param1)) {
                    AppUtils.showNoChangesToast(activity);
                    return true;
                }
                confirmDeleteReminder(param1);
                return true;

            // Dismissing from the context menu requeries the current cursor so the dismissed alert
            // leaves the list.
            case 11002: // dismiss
              long itemId = param1;
              etbAlertService.dismissAlert(activity, itemId);
              cursor.requery();
              return true;

        }
        return false;
    }

    /**
     * Starts the task editor with no task id extra, and finishes the given activity when one is
     * passed; the list passes null, so it stays open.
     */
    public static void openTaskScreen(Context context, String key, Activity activity, etbDash dashboard) {
        Intent intent = new Intent(context, etbTask.class);
        context.startActivity(intent);
        if (activity != null) {
            activity.finish();
        }
    }

}
