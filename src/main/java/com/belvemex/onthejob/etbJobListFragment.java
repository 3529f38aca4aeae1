/*
 * Shows the jobs in a RecyclerView, either as a flat list or as expandable group headings with
 * their jobs beneath, using SQL that the fragment builds at run time from the chosen grouping,
 * sort and stage filter. onCreateView reads the launch intent, saved state and default shared
 * preferences to set the mode and the group and sort choices, then loadSections builds the stage
 * filter items and rebuildAdapter runs the query and installs a JobListAdapter. The group, sort
 * and filter buttons open a QuickActionPopup whose picks reach onPopupItemSelected, which either
 * rebuilds the adapter (grouping changes) or swaps the cursor (sort and filter changes).
 * queryGroupedJobs leaves groupQuery and eventQuery in fields that the adapter's getChildCursor
 * reuses for each heading's jobs, so a grouped query must run before any group expands. A long
 * press opens a context menu whose job actions are handled by onJobActionSelected.
 */
package com.belvemex.onthejob;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.CheckBox;
import android.widget.TextView;

import com.belvemex.onthejob.items.etbPrefsJobSectionFields;
import com.belvemex.onthejob.permissions.PermissionCallback;
import com.belvemex.onthejob.permissions.Permissions;
import com.belvemex.onthejob.view.CursorRecyclerAdapter2;
import com.belvemex.onthejob.view.EtbExpandableRecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class etbJobListFragment extends Fragment {


    /**
     * One entry of the stage filter popup: a stage label and whether jobs in that stage are
     * hidden; queryGroupedJobs puts into its IN list only the names whose hidden flag is false.
     */
    static public class JobFilterItem  {
        public String name;
        public boolean hidden;

        public JobFilterItem(String name, boolean hidden) {
            this.name = name;
            this.hidden = hidden;
        }
    }

    /**
     * Grouping choices, stored in the "preferences_job_list_view_group" preference by name, with
     * CUSTOM written as "CUSTOM:" followed by a custom field id.
     */
    protected enum GroupBy  { NONE, OWNER, TAG, STAGE, FINANCE, CUSTOM }
    /**
     * Sort choices, stored in "preferences_job_list_view_sort" the same way; CUSTOM carries the
     * custom field id after "CUSTOM:".
     */
    protected enum SortBy { CREATED, EVENT, DESCRIPTION, CUSTOM }
    /**
     * Map key pairing an owner contact id with a stage value id; buildFilterItems uses it to match
     * stage options against the owner/stage pairs found in tbtJobs and in the saved filter. equals
     * compares both fields and hashCode XORs them, so equal keys always hash alike.
     */
    private static class OwnerStageKey {
        long ownerId;
        int stage;

        public OwnerStageKey(long ownerId, int stage) {
            this.ownerId = ownerId;
            this.stage = stage;
        }

        @Override
        public int hashCode() {
            return (int)ownerId ^ stage;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            OwnerStageKey other = (OwnerStageKey) obj;
            if (ownerId != other.ownerId)
                return false;
            if (stage != other.stage)
                return false;
            return true;
        }



    }

    /**
     * Current list adapter; rebuildAdapter closes and replaces it, and onDestroyView closes and
     * clears it.
     */
    protected JobListAdapter adapter;
    /**
     * Last dialog opened by confirmDeleteJob or showSaveViewDialog; the delete confirmation reads
     * its calendar checkbox through this field.
     */
    AlertDialog dialog;

    public AppCompatActivity activity;
    protected ViewGroup formHeader;
    protected Toolbar toolbar;
    protected EtbExpandableRecyclerView jobList;
    protected View saveViewButton;
    protected View selectViewButton;
    protected View groupButton;
    protected View sortButton;
    protected View filterButton;
    protected View filterPanel;
    private ViewGroup fragmentView;
    protected SQLiteDatabase database;
    /**
     * Top-level rows of the list: heading rows when grouped, job rows otherwise. loadJobs replaces
     * it on every reload, and refreshJobList checks its count to decide between a rebuild and a
     * cursor swap.
     */
    protected Cursor cursor;
    /**
     * True when tbtJobs holds any row at all, whatever the filter; set by checkHasJobs and used to
     * hide the empty list and the search and list-action menu items.
     */
    protected boolean hasJobs;
    protected QuickActionPopup menuPopup;
    /**
     * The first onPrepareOptionsMenu call leaves the popup alone; later calls dismiss it, because
     * a menu refresh closes any open popup.
     */
    protected boolean firstMenuPrepare = true;
    /**
     * Saved hidden stages, each entry "ownerId:stageId" as buildFilterItems splits them; empty in
     * contact mode.
     */
    protected List<String> stageFilter;
    protected List<com.belvemex.onthejob.items.ValueOption> jobSections;
    protected List<JobFilterItem> filterItems;
    /**
     * Whether group headings are expanded; rebuildAdapter forces it true when there is only one
     * heading.
     */
    protected boolean expanded;
    /**
     * Set once requestCalendarAccess has completed; onResume and the shutdown callback clear it so
     * the next event-sorted query asks for calendar data again.
     */
    protected boolean calendarSynced;
    /**
     * True only when neither pick mode is on; computed in onCreateView after the pick flags are
     * restored.
     */
    protected boolean normalMode = false;
    private boolean pickJobMode = false;
    private boolean pickRecentJobMode = false;

    /**
     * Left padding of a heading's text view, taken when a heading binds and given to job rows
     * under headings so they line up with the heading text; saved and restored with instance
     * state.
     */
    private int adapterDetailsIndent;
    protected boolean returnFromSearch;
    protected boolean sectionsLoaded;
    protected boolean showMyActionsOnly;
    protected boolean showPickActions = false;
    protected GroupBy groupBy = GroupBy.STAGE;
    protected int customGroupField = 0;
    protected String groupPref = "STAGE";
    protected SortBy sortBy = SortBy.CREATED;
    protected int customSortField = 0;
    /**
     * FieldType ordinal of the custom sort field. updateTitle resets it to SYSTEM and then sets it
     * from the matching field, and queryGroupedJobs reads it to pick how the sort value is
     * selected and joined, so updateTitle has to run first.
     */
    protected int sortValueType = com.belvemex.onthejob.items.FieldType.SYSTEM.ordinal();
    protected String sortPref = "CREATED";
    /**
     * Created with the fragment; the shutdown callback posts list refreshes through it.
     */
    final Handler handler = new Handler();
    protected boolean contactMode = false;
    protected String extraContext;
    boolean hasCalendarEntries = false;
    /**
     * Job-level SQL of the current grouping (each row carries a textValue heading label);
     * getChildCursor wraps it to fetch one heading's jobs.
     */
    protected String groupQuery;
    /**
     * Grouped job SQL with event instances joined and a dateSort column; getChildCursor uses it
     * when the sort is EVENT.
     */
    protected String eventQuery;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // Without this the fragment would not receive onCreateOptionsMenu, onPrepareOptionsMenu or
        // onOptionsItemSelected.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        activity = (AppCompatActivity) super.getActivity();
        fragmentView = (ViewGroup) inflater.inflate(R.layout.etb_job_list, container, false);

        // The context extra turns on contact mode; contactId defaults to 0, and every contact
        // filter later checks contactId > 0, so a missing id lists all jobs.
        Intent intent = activity.getIntent();
        extraContext = intent.getStringExtra("etb_extra_context");
        contactMode = "etb_extra_context_contact".equals(extraContext);
        contactId = intent.getLongExtra("etb_extra_contact_id", 0L);

        // The pick flags come back from saved state here; on a fresh start they hold whatever
        // enablePickJobMode or enablePickRecentJobMode set before the view was created.
        if (savedInstanceState != null) {
            pickJobMode = savedInstanceState.getBoolean("mActionPickJob");
            pickRecentJobMode = savedInstanceState.getBoolean("mActionPickRecentJob");
            adapterDetailsIndent = savedInstanceState.getInt("mAdapterDetailsIndent");
        }

        normalMode = !pickJobMode && !pickRecentJobMode;

        jobList = (EtbExpandableRecyclerView) fragmentView.findViewById(R.id.etbReportList);
        filterPanel = fragmentView.findViewById(R.id.listFilter);
        saveViewButton = fragmentView.findViewById(R.id.etbSaveReport);
        selectViewButton = fragmentView.findViewById(R.id.etbSelectReport);
        groupButton = fragmentView.findViewById(R.id.etbReportGroup);
        sortButton = fragmentView.findViewById(R.id.etbReportSort);
        filterButton = fragmentView.findViewById(R.id.etbReportFilter);

        jobList.setHasFixedSize(true);
        // Leaves a 110dp margin after the last row, as set through EtbExpandableRecyclerView.
        jobList.setListEndMargin(AppUtils.dpToPx(activity, 110));

        saveViewButton.setOnClickListener(saveViewListener);
        selectViewButton.setOnClickListener(selectReportListener);
        groupButton.setOnClickListener(groupListener);
        sortButton.setOnClickListener(sortListener);
        filterButton.setOnClickListener(filterListener);

        formHeader = (ViewGroup) fragmentView.findViewById(R.id.etbFormHeader);
        toolbar = (Toolbar) fragmentView.findViewById(R.id.headerToolbar);

        // Recent-job picking does not set the action bar here; the pick branch below sets it to
        // the activity's header toolbar.
        if (normalMode || pickJobMode)
            activity.setSupportActionBar(toolbar);

        // In normal, non-contact mode the hosting activity is cast to ToolbarHost, so any other
        // host throws ClassCastException here.
        if (normalMode && !contactMode)
            ((ToolbarHost) activity).attachToolbar(1, toolbar);

        if (pickRecentJobMode)
            formHeader.setVisibility(View.GONE);

        if (pickJobMode || pickRecentJobMode) {
            // Picking uses the hosting activity's header instead of the fragment's own
            toolbar.setVisibility(View.GONE);
            saveViewButton.setVisibility(View.GONE);
            selectViewButton.setVisibility(View.GONE);

            // From here formHeader and toolbar point into the activity's pickHeader, so
            // updateTitle's subtitle and the action bar title land there.
            formHeader = (ViewGroup) activity.findViewById(R.id.pickHeader);
            toolbar = (Toolbar) formHeader.findViewById(R.id.headerToolbar);
            activity.setSupportActionBar(toolbar);
        }

        if (pickRecentJobMode)
            filterPanel.setVisibility(View.GONE);

        // Any of the three modes shows the add button, which opens a new job form, carrying the
        // contact when in contact mode.
        if (normalMode || pickJobMode || pickRecentJobMode) {
            View addButton = fragmentView.findViewById(R.id.fab_add);
            addButton.setVisibility(View.VISIBLE);
            addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openNewJob();
                }
            });
        }

        // Contact mode starts with no hidden stages and expanded headings; otherwise both come
        // from the saved preferences.
        if (contactMode) {
            stageFilter = new ArrayList<>();
            expanded = true;
        } else {
            stageFilter = AppUtils.getStageFilters(activity);
            expanded = AppUtils.isJobsExpandedOnStart(activity);
        }

        if (!AppUtils.isFilterShownOnStart(activity))
            filterPanel.setVisibility(View.GONE);

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
        showMyActionsOnly = sp.getBoolean("preferences_job_item_list_my_actions", true);

        // Known names map straight to GroupBy; for "CUSTOM:<id>" the text from the colon onward is
        // passed to AppUtils.parseDigitsToLong for the field id; anything else, such as "NONE",
        // falls to GroupBy.NONE.
        groupPref = sp.getString("preferences_job_list_view_group", "STAGE");
        if ("TAG".equals(groupPref)) {
            groupBy = GroupBy.TAG;
        } else if ("OWNER".equals(groupPref)) {
            groupBy = GroupBy.OWNER;
        } else if ("STAGE".equals(groupPref)) {
            groupBy = GroupBy.STAGE;
        } else if ("FINANCE".equals(groupPref)) {
            groupBy = GroupBy.FINANCE;
        } else if (groupPref != null && groupPref.startsWith("CUSTOM:")) {
            groupBy = GroupBy.CUSTOM;
            // substring starts at the colon, so for "CUSTOM:5" the parser receives ":5".
            customGroupField = (int) AppUtils.parseDigitsToLong(groupPref.substring(groupPref.indexOf(":")));
        } else {
            groupBy = GroupBy.NONE;
        }

        // Same parsing as the grouping preference; unknown names fall back to CREATED.
        sortPref = sp.getString("preferences_job_list_view_sort", "CREATED");
        if ("EVENT".equals(sortPref)) {
            sortBy = SortBy.EVENT;
        } else if ("DESCRIPTION".equals(sortPref)) {
            sortBy = SortBy.DESCRIPTION;
        } else if (sortPref != null && sortPref.startsWith("CUSTOM:")) {
            sortBy = SortBy.CUSTOM;
            // substring starts at the colon, so for "CUSTOM:3" the parser receives ":3".
            customSortField = (int) AppUtils.parseDigitsToLong(sortPref.substring(sortPref.indexOf(":")));
        } else {
            sortBy = SortBy.CREATED;
        }

        // Recent-job picking ignores the saved view: no grouping gives a flat single-level
        // adapter, and CREATED makes each row show its creation date.
        if (pickRecentJobMode) {
            groupBy = GroupBy.NONE;
            sortBy = SortBy.CREATED;
        }

        database = JobQueries.getDatabase(activity);

        // firstLoad lets queryRecentJobs switch pages only on this first load. loadSections must
        // run before rebuildAdapter, because queryGroupedJobs iterates filterItems, which
        // loadSections fills.
        firstLoad = true;
        sectionsLoaded = false;
        loadSections();
        rebuildAdapter();

        // Reopen the popup menu that was showing before the state was saved
        if (savedInstanceState != null && savedInstanceState.containsKey("mPopupMenuCallingView")) {
            // The popup is reopened from a global layout listener so the anchor buttons are laid
            // out before performClick opens it; the codes 1 to 3 match those written by
            // onSaveInstanceState, and the listener removes itself after its first call so the
            // popup reopens once.
            fragmentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    switch (savedInstanceState.getInt("mPopupMenuCallingView")) {
                        case 1:
                            groupButton.performClick();
                            break;
                        case 2:
                            sortButton.performClick();
                            break;
                        case 3:
                            filterButton.performClick();
                            break;
                        default:
                            break;
                    }
                    AppUtils.removeLayoutListener(fragmentView, this);
                }
            });
        }

        return fragmentView;
    }
    
    @Override
    public void onStart() {
        super.onStart();

        // Shows a popup dialog again after onStop hid it.
        if (menuPopup != null && menuPopup.mMenuDialog != null) {
            menuPopup.mMenuDialog.show();
        }
    }



    protected boolean firstLoad = true;

    /**
     * Public entry for reloading filter items and rows after outside changes.
     */
    public void refresh() {
        refreshJobList();
    }
    
    @Override
    public void onResume() {
        super.onResume();

        // Set by openSearch, so coming back from search uses the same fade transition as going
        // there.
        if (returnFromSearch) {
            activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

            returnFromSearch = false;
        }

        // Clearing the flag makes the next event-sorted query ask for calendar data again, and the
        // shutdown callback is registered again on each resume.
        calendarSynced = false;
        listenForDataChanges();
    }

    /**
     * Needs cursor to be non-null, which rebuildAdapter in onCreateView ensures. An empty cursor
     * gets a full rebuild, which also reapplies expansion; otherwise the existing adapter only
     * gets a new cursor.
     */
    private void refreshJobList() {
        loadSections();

        if (cursor.getCount() == 0) {
            rebuildAdapter();
        } else {
            refreshList();
        }

        updateEmptyState();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("mActionPickJob", pickJobMode);
        outState.putBoolean("mActionPickRecentJob", pickRecentJobMode);

        // Records which button owns an open popup (1 group, 2 sort, 3 filter) so onCreateView can
        // reopen it; popupAnchor is set whenever a popup has been shown.
        if (menuPopup != null) {
            if (menuPopup.mMenuDialog != null && menuPopup.mMenuDialog.isShowing()) {
                if (popupAnchor.equals(groupButton))
                    outState.putInt("mPopupMenuCallingView", 1);
                else if (popupAnchor.equals(sortButton))
                    outState.putInt("mPopupMenuCallingView", 2);
                else if (popupAnchor.equals(filterButton))
                    outState.putInt("mPopupMenuCallingView", 3);
            }
        }
        outState.putInt("mAdapterDetailsIndent", adapterDetailsIndent);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onPause() {
        // Forces loadSections to reread the stage options from the database on the next refresh
        // after returning.
        sectionsLoaded = false;
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();

        if (menuPopup != null && menuPopup.mMenuDialog != null && menuPopup.mMenuDialog.isShowing())
            menuPopup.mMenuDialog.hide();

        // When the activity is finishing the adapter is closed here; onDestroyView also closes it
        // and clears the field.
        if (activity.isFinishing() && (adapter != null)) {
            adapter.close();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (adapter != null) {
            adapter.close();
            adapter = null;
        }
    }

    /**
     * Registers shutdownCallback with etbApplication so a release notice reloads this list.
     */
    private void listenForDataChanges() {
        etbApplication.setShutdownCallback(shutdownCallback);
    }
    /**
     * onRelease posts the refresh through handler so the list and adapter work runs on that
     * handler's looper thread; any exception is printed and the callback goes on.
     */
    com.belvemex.onthejob.etbApplication.ShutdownCallback shutdownCallback = new com.belvemex.onthejob.etbApplication.ShutdownCallback() {
        @Override
        public void onRelease() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        refreshJobList();

                        calendarSynced = false;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    };

    /**
     * Must be called before onCreateView, where normalMode is computed from the pick flags and the
     * toolbar and buttons are set up.
     */
    public void enablePickJobMode() {
        pickJobMode = true;

    }

    public void enablePickRecentJobMode() {
        pickRecentJobMode = true;
    }

    /**
     * Stores the flag and rebuilds the menu, since onPrepareOptionsMenu shows the list actions in
     * job-pick mode only when this is true.
     */
    public void setShowPickActions(boolean showPickActions) {
        this.showPickActions = showPickActions;

        invalidateMenu();
    }

    /**
     * RecyclerView adapter over cursor: with span count 1 every row is a job; with 2, the first
     * level is the heading rows of cursor and the second level is each heading's jobs, fetched
     * through getChildCursor.
     */
    private class JobListAdapter extends CursorRecyclerAdapter2 {
        protected final static int VIEW_TYPE_JOB = 0;
        protected final static int VIEW_TYPE_GROUP = 1;
        protected final static int VIEW_TYPE_NONE = -1;

        private Context context;
        private int spanCount = 1;

        @Override
        protected void bindCursorItem(RecyclerView.ViewHolder holder, int position, Cursor cursor) {
            bindItem((ItemViewHolder) holder, position, cursor);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createItemViewHolder(parent, viewType);
        }

        public JobListAdapter(Context context, Cursor c) {
            this(context, c, 1);
        }

        public JobListAdapter(Context context, Cursor c, int spanCount) {
            super(c, spanCount);
            this.context = context;
            this.spanCount = spanCount;
        }

        /**
         * Example: with spanCount 2, level 0 gives VIEW_TYPE_GROUP and level 1 gives
         * VIEW_TYPE_JOB; with spanCount 1, level 0 is already a job.
         */
        @Override
        protected int getItemViewType(int flPos, Cursor cursor) {
            // The last span level holds the jobs, earlier levels are group headings
            if (flPos == spanCount-1)
                return VIEW_TYPE_JOB;
            if (flPos >= 0 && flPos < spanCount-1)
                return VIEW_TYPE_GROUP;
            return VIEW_TYPE_NONE;
        }

        public ItemViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View view;

            switch (viewType) {
                case VIEW_TYPE_JOB:
                    view = inflater.inflate(R.layout.etb_job_list_item, parent, false);
                    break;
                case VIEW_TYPE_GROUP:
                    view = inflater.inflate(R.layout.etb_simple_expandable_list_item_1, parent, false);
                    break;
                default:
                    view = null;
                    break;
            }
            return new ItemViewHolder(view);
        }

        /**
         * Stores each row's _id under R.id.id, which the click handlers read back as the id; job
         * rows return tbjbId as _id from their queries.
         */
        protected void bindItem(ItemViewHolder holder, int position, Cursor cursor) {
            long id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
            holder.itemView.setTag(R.id.id, id);

            int viewType = getItemViewType(position, cursor);

            switch(viewType) {
                case VIEW_TYPE_JOB:
                    bindJobItem(holder, context, cursor);
                    // Job rows under headings take the indent last captured from a heading's text
                    // padding, or the restored value if none has bound yet.
                    if (spanCount > 1)
                        holder.itemView.setPadding(adapterDetailsIndent, 0, 0, 0);
                    break;
                case VIEW_TYPE_GROUP:
                    bindHeaderItem(holder, cursor);
                    adapterDetailsIndent = holder.itemView.findViewById(android.R.id.text1).getPaddingLeft();
                    break;
            }

        }

        /**
         * Builds one heading's job query: the grouped job SQL (or eventQuery when sorting by
         * event) filtered to rows whose textValue equals this heading's label, ordered the same
         * way as the flat list for the current sort. eventQuery is built whenever sortBy is EVENT,
         * so it is set on that branch.
         */
        @Override
        protected Cursor getChildCursor(int flPos, Cursor data) {
            String sql;
            if (sortBy == SortBy.EVENT)
                sql = eventQuery;
            else
                sql = "SELECT tbjbId AS _id, * FROM (" + groupQuery + ")";

            // textValue is bound as a parameter, so a heading label such as "Won't do" needs no
            // quoting.
            sql += " WHERE  textValue=?  ORDER BY ";

            if (sortBy == SortBy.CREATED)
                sql += "tbjbCreatedDate DESC";
            else if (sortBy == SortBy.DESCRIPTION)
                sql += "substr(description,1,50)";
            else if (sortBy == SortBy.CUSTOM)
                sql += "tbjbSortByCustomValueOrder, tbjbCreatedDate DESC";
            else
                sql += "dateSort";

            // Example: a heading labelled "Quoted" gives args {"Quoted"}, so only that heading's
            // jobs come back.
            String[] args = {data.getString(data.getColumnIndexOrThrow("textValue"))};

            // Fills the calendar instance data that eventQuery joins; after the first completed
            // sync the call returns at once.
            if (sortBy == SortBy.EVENT)
                requestCalendarAccess(false);

            return database.rawQuery(sql, args);
        }

        public class ItemViewHolder extends RecyclerView.ViewHolder {
            public ItemViewHolder(View view) {
                super(view);
            }
        }
    }

    /**
     * Passes context menu choices on to onJobActionSelected.
     */
    ContextMenu2.ItemActionListener actionListener = new ContextMenu2.ItemActionListener() {
        @Override
        public void onItemSelectedWithData(Context context, int itemId, long firstId, long secondId, long thirdId, String text, Object data) {
            onJobActionSelected(itemId, firstId, secondId, thirdId, text, data);
        }
    };

    /**
     * Fixes heading rows at 50dp, shows "(No Name)" for an empty label, and shows the distinct job
     * count computed by the heading query.
     */
    public void bindHeaderItem(JobListAdapter.ItemViewHolder holder, Cursor cursor) {
        View view = holder.itemView;

        int h = AppUtils.dpToPx(activity, 50);
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        layoutParams.height = h;

        TextView tv = (TextView) view.findViewById(android.R.id.text1);
        String text = cursor.getString(cursor.getColumnIndex("textValue"));
        if (TextUtils.isEmpty(text))
            text = "(No Name)";
        tv.setText(text);

        TextView count = (TextView) view.findViewById(R.id.count1);
        count.setText(Long.valueOf(cursor.getLong(cursor.getColumnIndex("count"))).toString());
    }

    /**
     * Fills one job row. The row gets a plain tag with the job id, which openJob reads, in
     * addition to the R.id.id tag set by bindItem.
     */
    private void bindJobItem(final JobListAdapter.ItemViewHolder holder, Context context, Cursor cursor) {


        View v = holder.itemView;
        long jobId = cursor
                .getLong(cursor.getColumnIndexOrThrow("tbjbId"));
        v.setTag(jobId);

        v.findViewById(R.id.iconContainer).setVisibility(View.GONE);
        View threeLineContainer = v.findViewById(R.id.thirdLineContainer);
        threeLineContainer.setVisibility(View.VISIBLE);

        int statusIndex = cursor
                .getColumnIndex("tbjbStatusMajorName");

        String statusName = cursor.getString(statusIndex);
        TextView statusTextView = (TextView) v.findViewById(R.id.txtStatus);
        statusTextView.setText(statusName);

        // A NULL owner reads as 0, so initials are looked up only for owned jobs; otherwise both
        // initials views get null text.
        long ownerId = cursor.getLong(cursor.getColumnIndex("_syncOwnerContactId"));
        String ownerInitials = null;
        if (ownerId != 0)
            ownerInitials = JobQueries.queryString(database, "tbtSyncContactSetup", "tbssContactInitials",
                    "_id = " + ownerId);

        TextView ownerInitialsTextView = (TextView) v
                .findViewById(R.id.txtOwnerInitials);
        ownerInitialsTextView.setText(ownerInitials);

        TextView ownerInitialsTextView3 = (TextView) v
                .findViewById(R.id.txtOwnerInitials3);
        ownerInitialsTextView3.setText(ownerInitials);

        TextView contactTextView = (TextView) v
                .findViewById(R.id.txtContactName);
        contactTextView.setText("");

        // The lead contact name is queried from the database each time a row binds.
        String leadContactName = JobQueries.getLeadContactName(context,
                jobId);

        contactTextView.setText(leadContactName);

        TextView dateTextView = (TextView) v.findViewById(R.id.txtJobCreatedDate);
        String s = null;
        long date = 0;

        // The date line follows the sort: created and description sorts show the creation date as
        // relative time; event sort shows dateSort; custom sort shows the custom value formatted
        // for sortValueType, which updateTitle set.
        if ((sortBy == SortBy.CREATED) || (sortBy == SortBy.DESCRIPTION)) {
            date = cursor
                    .getLong(cursor.getColumnIndex("tbjbCreatedDate"));
            s = (String) DateUtils.getRelativeTimeSpanString(date);
        } else if (sortBy == SortBy.EVENT) {
            date = cursor.getLong(cursor.getColumnIndex("dateSort"));
            s = (String) DateUtils.getRelativeTimeSpanString(date);

            // dateSort is begin when the job has an event instance, else its creation date, so an
            // empty begin marks the fallback.
            String start = cursor.getString(cursor.getColumnIndex("begin"));

            // Jobs without an event fall back to their creation date
            if (TextUtils.isEmpty(start))
                s = "Created: " + s;

        } else if (sortBy == SortBy.CUSTOM) {
            int fieldIndex = cursor.getColumnIndexOrThrow("tbjbSortByCustomValueName");
            String value = cursor.getString(fieldIndex);

            s = etbPrefsJobSectionFields.formatValue(context, value, com.belvemex.onthejob.items.FieldType.values()[sortValueType]);
        }

        dateTextView.setText(s);

        TextView descTextView = (TextView) v
                .findViewById(R.id.txtJobWhatDesc);
        descTextView.setText(cursor.getString(cursor
                .getColumnIndexOrThrow("description")));

        // Position is read when the tap happens, so a recycled holder reports its current row.
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                int position = holder.getAdapterPosition();
                long id = (Long) view.getTag(R.id.id);

                onItemClick(view, position, id);
            }
        });


        v.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                int position = holder.getAdapterPosition();
                long id = (Long) view.getTag(R.id.id);

                return onItemLongClick(view, position, id);
            }
        });
    }

    /**
     * Sets the title and builds the subtitle from grouping, sort and contact. Example: STAGE with
     * EVENT gives "By Stage/Event"; STAGE with CREATED gives "By Stage"; NONE with CREATED gives
     * no subtitle, or "For <name>" in contact mode. It also resets and sets sortValueType, so it
     * must run before loadJobs.
     */
    private void updateTitle() {
        if (pickJobMode || pickRecentJobMode) {
            activity.getSupportActionBar().setTitle(" Select Job");
        } else {
            sortValueType = com.belvemex.onthejob.items.FieldType.SYSTEM.ordinal();

            com.belvemex.onthejob.items.FieldSection section = null;
            // The field section is loaded only for custom grouping or sorting, the only branches
            // that read section.fields.
            if ((groupBy == GroupBy.CUSTOM) || (sortBy == SortBy.CUSTOM))
                section = etbPrefsJobSectionFields.loadSection(activity, "JobDetails", 0L);

            String subTitle = null;

            if ((groupBy != GroupBy.NONE) || (sortBy != SortBy.CREATED))
                subTitle = "By ";
            if (groupBy == GroupBy.OWNER)
                subTitle = subTitle + "Owner";
            else if (groupBy == GroupBy.TAG)
                subTitle = subTitle + "Label";
            else if (groupBy == GroupBy.STAGE)
                subTitle = subTitle + "Stage";
            else if (groupBy == GroupBy.FINANCE)
                subTitle = subTitle + "Finance";
            else if (groupBy == GroupBy.CUSTOM) {
                // Uses the prompt of the field whose id matches; if none matches the subtitle ends
                // with "By ".
                for(com.belvemex.onthejob.items.CustomField f : section.fields) {
                    if (customGroupField == f.id) {
                        subTitle = subTitle + f.prompt;
                        break;
                    }
                }

            }

            if ((groupBy != GroupBy.NONE) && (sortBy != SortBy.CREATED))
                subTitle = subTitle + "/";
            if (sortBy == SortBy.EVENT)
                subTitle = subTitle + "Event";
            else if (sortBy == SortBy.DESCRIPTION)
                subTitle = subTitle + "Desc";
            else if (sortBy == SortBy.CUSTOM) {
                // The matching field also sets sortValueType, which decides the SQL shape for the
                // custom sort and how bindJobItem formats the value.
                for(com.belvemex.onthejob.items.CustomField f : section.fields) {
                    if (customSortField == f.id) {
                        subTitle = subTitle + f.prompt;
                        sortValueType = f.type;
                        break;
                    }
                }
            }

            if (contactMode && (contactId > 0)) {
                if (subTitle == null)
                    subTitle = "For ";
                else
                    subTitle = subTitle + " for ";

                String contactName = ContactSync.getContactName(database, contactId);

                subTitle +=  contactName;
            }

            activity.getSupportActionBar().setTitle("Job List");
            toolbar.setSubtitle(subTitle);
        }
    }

    /**
     * Looks for any job in tbtJobs, ignoring filters and contact mode, so a fully filtered list
     * still counts as having jobs.
     */
    private void checkHasJobs() {
        Cursor c = database.rawQuery("SELECT _id FROM tbtJobs LIMIT 1", null);
        hasJobs = c.getCount() > 0;
        c.close();
    }

    private void updateEmptyState() {
        checkHasJobs();

        if (hasJobs) {
            jobList.setVisibility(View.VISIBLE);
            fragmentView.findViewById(R.id.jobEmptyHeader).setVisibility(View.GONE);
        } else {
            jobList.setVisibility(View.GONE);
            fragmentView.findViewById(R.id.jobEmptyHeader).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Keeps the adapter and its level structure and swaps in a new top-level cursor; used where
     * the grouping does not change.
     */
    private void refreshList() {
        updateTitle();

        loadJobs();

        adapter.changeCursor(cursor);

        scrollToCurrentEvent(cursor, jobList);
    }

    /**
     * Used when the level structure can change: closes the old adapter, reloads rows, then builds
     * a one-level adapter for flat lists or a two-level one for grouped lists.
     */
    private void rebuildAdapter() {
        updateTitle();

        if (adapter != null) {
            adapter.close();
            adapter = null;
        }

        loadJobs();

        if (groupBy == GroupBy.NONE) {
            adapter = new JobListAdapter(activity, cursor);
            jobList.setAdapter(adapter);

            scrollToCurrentEvent(cursor, jobList);
        } else {
            // With a single heading the list opens expanded, and the field keeps that value.
            if (cursor.getCount() == 1)
                expanded = true;
            adapter = new JobListAdapter(activity, cursor, 2);
            jobList.setAdapter(adapter);


            setExpanded(expanded);
        }

        updateEmptyState();
    }

    /**
     * Expands or collapses every heading and rebuilds the menu so only the matching expand or
     * contract item shows.
     */
    protected void setExpanded(boolean shouldExpand) {
        adapter.expandAll(shouldExpand);
        expanded = shouldExpand;
        invalidateMenu();
    }

    /**
     * Recent-job picking uses its own query; every other mode runs the grouped or sorted job
     * query.
     */
    protected void loadJobs() {
        if (pickRecentJobMode) {
            queryRecentJobs();
        } else {
            queryGroupedJobs();
        }
    }

    /**
     * Lists the 15 jobs changed most recently: each job's last-change times are gathered from
     * jobs, job items, schedule, tasks, numbers and job cross-references, grouped per job id,
     * ordered by the latest one and joined to tbtJobs, with the stage name added from
     * tbtCustomValues.
     */
    protected void queryRecentJobs() {
        String majorStatusSelect = "SELECT Jobs1.*"
                // the status descriptive name (not raw id)
                + ", majorValues.tbcvValueValue AS tbjbStatusMajorName ";

        String jobs2 = majorStatusSelect + "FROM ("
                + "SELECT jobId AS tbjbId, lastChanged, _syncOwnerContactId, tbjbDescription AS description, tbjbCreatedDate, tbjbStatusMajor, tbjbStatusMinor FROM ("
                // find the 15 most recently edited jobs
                + "SELECT * FROM ( "
                // get last changed date from each table, using the master id
                + "SELECT _id AS jobId, tbjbRecDateChanged AS lastChanged FROM tbtJobs UNION ALL SELECT tbjiJobId AS jobId, tbjiRecDateChanged AS lastChanged FROM tbtJobItems UNION ALL SELECT tbscJobId AS jobId, tbscRecDateChanged AS lastChanged FROM tbtSchedule UNION ALL SELECT tbtsJobId AS jobId, tbtsRecDateChanged AS lastChanged FROM tbtTasks UNION ALL SELECT tbnmJobId AS jobId, tbnmRecDateChanged AS lastChanged FROM tbtNumbers UNION ALL "
                // xref
                + "SELECT * FROM (SELECT tbxrMasterId AS jobId, tbxrRecDateChanged AS lastChanged FROM tbtXref WHERE tbxrMasterName = 'tbtJobs') "
                + ") "
                // group by master id to get most recent date for each
                + " GROUP BY jobId HAVING jobId > 0 ORDER BY MAX(lastChanged) DESC LIMIT 15"
                + ") AS recentJobs "
                // join to tbtJobs to get job description
                + "  INNER JOIN tbtJobs ON tbtJobs._id = recentJobs.jobId"

                + ") AS Jobs1 "

                // now add owner stage/status name from tbtCustomValues
                + "  LEFT JOIN tbtCustomValues AS majorValues "
                + "   ON ifnull(Jobs1._syncOwnerContactId, 0) = majorValues.tbcvOwnerId "
                + "      AND tbjbStatusMajor = majorValues.tbcvValueId "
                + "      AND majorValues.tbcvCustomName = 'JobDetails' "
                + "     AND majorValues.tbcvFieldId = '0'";

        // Orders by the lastChanged column carried out of the grouping and exposes tbjbId as _id
        // for the adapter.
        String sql = "SELECT tbjbId AS _id, * FROM (" + jobs2 + ") ORDER BY lastChanged DESC";

        cursor = database.rawQuery(sql, null);

        // Only on the first load: with no recent jobs, an etbTimePickJobActivity host is moved to
        // pager page 1, posted so the switch happens after the current work.
        if (firstLoad) {
            firstLoad = false;

            if ((cursor.getCount() == 0) && (activity instanceof etbTimePickJobActivity)) {
                // No recent jobs, switch to the main job page
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        ((etbTimePickJobActivity) activity).viewPager.setCurrentItem(1);
                    }
                });
            }
        }
    }


    /**
     * Builds and runs the main job query. A base job select is wrapped with stage names and order
     * keys, optional finance and custom-field columns, and the stage filter; the grouping then
     * adds a textValue label per row, and the final query returns either heading rows with counts
     * or sorted job rows.
     */
    protected void queryGroupedJobs() {
        String currentJobs;
        // The list starts with '~' so IN(...) is never empty when every stage is hidden; quotes
        // are doubled for SQL. Example: visible "Lead" and "Won't do" give IN('~','Lead','Won''t
        // do'). A job whose stage name is NULL does not satisfy IN, so it is left out.
        String stages = "'~'";
        for(JobFilterItem item : filterItems) {
            if (!item.hidden) {
                if (item.name != null) {
                    String name = item.name.replace("'", "''");
                    stages += ",'" + name + "'";
                }
            }
        }

        String jobStageFilter = "tbjbStatusMajorName IN(" + stages  + ")";

        // Contact mode with a positive contactId reads tbvJobsWithContactId restricted to that
        // contact; otherwise all of tbtJobs.
        currentJobs = "SELECT _id AS tbjbId, _syncOwnerContactId, tbjbDescription AS description, tbjbCreatedDate, tbjbStatusMajor, tbjbStatusMinor ";

        if (contactMode && (contactId > 0))
            currentJobs += "FROM tbvJobsWithContactId WHERE tbjbContactId = " + contactId;
        else
            currentJobs += "FROM " + "tbtJobs";
        // add in stage/status descriptive name from tbtCustomValues
        String majorStatusSelect = "SELECT Jobs1.*"
                // the status descriptive name (not raw id)
                + ", majorValues.tbcvValueValue AS tbjbStatusMajorName"
                // the status sort order uses owner and value order
                + ", (majorValues.tbcvOwnerId<<16) + majorValues.tbcvValueOrder AS tbjbStatusMajorOrder ";


        // Order keys are owner shifted left 16 bits plus the value order. Example: owner 2, order
        // 3 gives 2 × 65536 + 3 = 131075, so one owner's values sort together ahead of a higher
        // owner's while orders stay below 65536. Finance reads tbcvFieldId '1', as the stage reads
        // '0'.
        if (groupBy == GroupBy.FINANCE) {
            majorStatusSelect += ", minorValues.tbcvValueValue AS tbjbStatusMinorName"
                    // the status sort order uses owner and value order
                    + ", (minorValues.tbcvOwnerId<<16) + minorValues.tbcvValueOrder AS tbjbStatusMinorOrder ";
        }

        if (groupBy == GroupBy.CUSTOM) {
            // the value descriptive name (not raw id)
            majorStatusSelect += ", customValues.tbcvValueValue AS tbjbCustomValueName"
                    // the value sort order uses owner and value order
                    + ", (customValues.tbcvOwnerId<<16) + customValues.tbcvValueOrder AS tbjbCustomValueOrder ";
        }

        // A VALUE_LIST sort field takes name and order from the sortCustomValues join; other types
        // use the raw F<id> column of customData as the value.
        if (sortBy == SortBy.CUSTOM) {
            if (sortValueType == com.belvemex.onthejob.items.FieldType.VALUE_LIST.ordinal()) {
                // the value descriptive name (not raw id)
                majorStatusSelect += ", sortCustomValues.tbcvValueValue AS tbjbSortByCustomValueName"
                        // the value sort order uses owner and value order
                        + ", (sortCustomValues.tbcvOwnerId<<16) + sortCustomValues.tbcvValueOrder AS tbjbSortByCustomValueOrder ";
            } else {
                majorStatusSelect += ", customData.F" + customSortField + " AS tbjbSortByCustomValueName, ";

                if (sortValueType == com.belvemex.onthejob.items.FieldType.TEXT.ordinal()) {
                    // For TEXT the order is a string with '0' for owner 0 and '1' otherwise in
                    // front of the value. Example: owner 0 and "abc" give "0abc", so owner 0 rows
                    // sort first as text.
                    majorStatusSelect += "(CASE WHEN customData.tbcdOwnerId=0 THEN '0' ELSE '1' END) || ";
                } else {
                    // Non-text values get the owner shifted left 16 bits added, as with the stage
                    // order keys.
                    majorStatusSelect += "(customData.tbcdOwnerId<<16) + ";
                }

                majorStatusSelect += "customData.F" + customSortField + " AS tbjbSortByCustomValueOrder ";
            }
        }

        // The NULL owner is read as 0 in every join, so jobs with no owner match values stored for
        // owner 0.
        majorStatusSelect += "FROM (" + currentJobs
                + ") AS Jobs1 "
                + "LEFT JOIN tbtCustomValues AS majorValues "
                + "ON ifnull(Jobs1._syncOwnerContactId, 0) = majorValues.tbcvOwnerId "
                + "   AND tbjbStatusMajor = majorValues.tbcvValueId "
                + "   AND majorValues.tbcvCustomName = 'JobDetails' "
                + "  AND majorValues.tbcvFieldId = '0' ";
        if (groupBy == GroupBy.FINANCE) {
            majorStatusSelect += "LEFT JOIN tbtCustomValues AS minorValues "
                    + "ON ifnull(Jobs1._syncOwnerContactId, 0) = minorValues.tbcvOwnerId "
                    + "   AND tbjbStatusMinor = minorValues.tbcvValueId "
                    + "   AND minorValues.tbcvCustomName = 'JobDetails' "
                    + "  AND minorValues.tbcvFieldId = '1' ";
        }

        // Custom values come from the job's item with sequence 0 and its 'JobDetails' custom data,
        // joined only for jobs whose owner is 0 or NULL; other jobs get NULL custom columns.
        if ((groupBy == GroupBy.CUSTOM) || (sortBy == SortBy.CUSTOM)) {
            majorStatusSelect += "LEFT JOIN " + "tbtJobItems" + " ON ifnull(Jobs1._syncOwnerContactId, 0) = 0 " +
                    "AND tbjiJobId = tbjbId AND tbjiSeqNum = 0 " +
                    "LEFT JOIN " +
                    "tbtCustomData AS customData " +
                    "ON tbcdTableId = tbtJobItems._id " +
                    "AND tbcdCustomName = 'JobDetails'" +
                    "AND tbcdTableName = 'tbtJobItems'";
        }

        // Turns the raw F<id> value of the grouping field into its descriptive value and order.
        if (groupBy == GroupBy.CUSTOM) {
            majorStatusSelect += " LEFT JOIN tbtCustomValues AS customValues "
                    + "ON ifnull(Jobs1._syncOwnerContactId, 0) = customValues.tbcvOwnerId "
                    + "AND F" + customGroupField + " = customValues.tbcvValueId "
                    + "AND customValues.tbcvCustomName = 'JobDetails'"
                    + "AND customValues.tbcvFieldId = " + customGroupField;
        }

        // sortValueType leaves SYSTEM only when updateTitle finds the custom sort field, so this
        // join goes with the VALUE_LIST sort columns selected earlier.
        if (sortValueType == com.belvemex.onthejob.items.FieldType.VALUE_LIST.ordinal()) {
            majorStatusSelect += " LEFT JOIN tbtCustomValues AS sortCustomValues "
                    + "ON ifnull(Jobs1._syncOwnerContactId, 0) = sortCustomValues.tbcvOwnerId "
                    + "AND F" + customSortField + " = sortCustomValues.tbcvValueId "
                    + "AND sortCustomValues.tbcvCustomName = 'JobDetails'" +
                    "AND sortCustomValues.tbcvFieldId = " + customSortField;
        }

        // jobStageFilter is always set, so the stage filter always applies.
        if (jobStageFilter != null)
            majorStatusSelect += " WHERE " + jobStageFilter;

        // Build group by SQL from above status select
        String jobSelect = null;

        // Owner grouping follows the job's 'JobItemWho' cross-reference to tbtTables and then
        // tbtContacts. Jobs with no linked contact are labelled '<Me>', and a contact without a
        // display name '(No Name)'. A job linked to several contacts yields one row per contact
        // and so appears under each.
        if (groupBy == GroupBy.OWNER) {
            jobSelect = "SELECT Jobs.*, tbtContacts._id AS textId, CASE WHEN tbtContacts._id IS NULL THEN '<Me>' ELSE ifnull(tbcnAndroidDisplayName, '(No Name)') END AS textValue FROM ("
                    + majorStatusSelect
                    + ") AS Jobs "
                    + "LEFT JOIN "
                    + "tbtXref "
                    + "ON "
                    + "tbtXref.tbxrMasterId = tbjbId "
                    + "AND tbtXref.tbxrMasterName = 'tbtJobs' "
                    + "AND tbtXref.tbxrSlaveName = 'tbtTables' "
                    + "AND tbtXref.tbxrMasterSubName = 'JobItemWho' "
                    + "LEFT JOIN tbtTables ON tbtTables._id = tbtXref.tbxrSlaveId "
                    + "LEFT JOIN tbtContacts ON tbtContacts._id = tbtTables.tbtbIntValue ";

        } else if (groupBy == GroupBy.TAG) {
            // Label grouping follows 'JobItemTags' cross-references; a job with several labels
            // yields a row under each, and an unlabelled job falls under 'No Label'.
            jobSelect = "SELECT Jobs.*, tbtTables._id AS textId, ifnull(tbtbTextValue, 'No Label') AS textValue "
                    + "FROM ("
                    + majorStatusSelect
                    + ") AS Jobs "
                    + "LEFT JOIN "
                    + "tbtXref "
                    + "ON "
                    + "tbtXref.tbxrMasterId = tbjbId "
                    + "AND tbtXref.tbxrMasterName = 'tbtJobs' "
                    + "AND tbtXref.tbxrSlaveName = 'tbtTables' "
                    + "AND tbtXref.tbxrMasterSubName = 'JobItemTags' "
                    + "LEFT JOIN tbtTables ON tbtTables._id = tbtXref.tbxrSlaveId ";

        } else if (groupBy == GroupBy.STAGE) {
            // Build job summary SQL from above request
            jobSelect = "SELECT Jobs.*, tbjbStatusMajorOrder AS textId, ifnull(tbjbStatusMajorName,'No Stage') AS textValue FROM ("
                    + majorStatusSelect + ") AS Jobs";
        }  else if (groupBy == GroupBy.FINANCE) {
            // Finance grouping labels rows with the minor status name, or 'No Status', keyed by
            // the minor order key.
            jobSelect = "SELECT Jobs.*, tbjbStatusMinorOrder AS textId, ifnull(tbjbStatusMinorName,'No Status') AS textValue FROM ("
                    + majorStatusSelect + ") AS Jobs";
        }  else if (groupBy == GroupBy.CUSTOM) {
            // Custom grouping labels rows with the field's descriptive value, or '(No Value)'.
            jobSelect = "SELECT Jobs.*, tbjbCustomValueOrder AS textId, ifnull(tbjbCustomValueName,'(No Value)') AS textValue FROM ("
                    + majorStatusSelect + ") AS Jobs";
        }

        // Built for the event sort, and for grouped lists sorted by creation date or description.
        // It joins every event instance linked to the job, so a job with several instances yields
        // several rows, and dateSort falls back to the creation date when there is no instance.
        String eventSelect = null;
        if ((sortBy == SortBy.EVENT) || ((sortBy != SortBy.CUSTOM) && (groupBy != GroupBy.NONE))) {
            // Select all events associated with the jobs,
            // nested to get status from list above
            eventSelect = "SELECT *, ifnull(begin, tbjbCreatedDate) AS dateSort FROM ("
                    + (((groupBy == GroupBy.NONE)) ? majorStatusSelect
                    : jobSelect)
                    + ") "
                    + "LEFT JOIN "
                    + "tbtXref "
                    + "ON "
                    + "tbtXref.tbxrMasterId = tbjbId "
                    + "AND tbtXref.tbxrMasterName = 'tbtJobs' "
                    + "AND tbtXref.tbxrSlaveName = 'tbtEvents' "
                    + "LEFT JOIN tbtInstances ON tbtInstances.etbEventId = tbtXref.tbxrSlaveId ";
        }


        String sortSelect = null;

        // Grouped lists return one row per label: _id is the smallest textId, count holds the
        // number of distinct jobs, so a job on several rows counts once.
        if (groupBy != GroupBy.NONE) {
            sortSelect = "SELECT MIN(textId) AS _id, count(DISTINCT tbjbId) AS count, textValue FROM ("
                    + jobSelect
                    + ") "
                    + "GROUP BY textValue ";

            // Stage and finance headings follow their order keys; the other groupings sort
            // alphabetically by label.
            sortSelect += "ORDER BY "
                    + ((groupBy == GroupBy.STAGE || groupBy == GroupBy.FINANCE) ? "textId"
                    : "textValue");

            // Kept for getChildCursor, which builds each heading's job query from these.
            groupQuery = jobSelect;
            eventQuery = eventSelect;
        } else if (sortBy == SortBy.CREATED) {
            sortSelect = "SELECT tbjbId AS _id, * FROM (" + majorStatusSelect
                    + ") ORDER BY tbjbCreatedDate DESC";
        } else if (sortBy == SortBy.DESCRIPTION) {
            sortSelect = "SELECT tbjbId AS _id, * FROM (" + majorStatusSelect
                    + ") ORDER BY substr(description,1,50)";
        } else if (sortBy == SortBy.CUSTOM) {
            sortSelect = "SELECT tbjbId AS _id, * FROM (" + majorStatusSelect
                    + ") ORDER BY tbjbSortByCustomValueOrder, tbjbCreatedDate DESC";
        } else {
            // sort by date
            sortSelect = eventSelect +  " ORDER BY " + "dateSort";
        }

        // Only the flat event list asks for calendar data here; grouped lists ask in
        // getChildCursor.
        if (sortBy == SortBy.EVENT && groupBy == GroupBy.NONE)
            requestCalendarAccess(false);

        cursor = database.rawQuery(sortSelect, null);
    }

    /**
     * Returns at once once a sync has completed, unless refresh is true. Without the full-calendar
     * permission topic, the instances table is created so the event joins still run. onComplete
     * marks the sync done before posting refreshList; the reload calls back into here and returns
     * early, so the refresh does not repeat.
     */
    public void requestCalendarAccess(boolean refresh) {
        if (calendarSynced && !refresh) return;

        if (!Permissions.hasTopicPermissions(activity, "perm_topic_full_calendar")) {
            EventSyncManager.createInstancesTable(database);
        }

        Permissions.checkTopic(activity, "perm_topic_full_calendar", null,
                new PermissionCallback() {
                    @Override
                    public void onGranted() {
                        EventSyncManager.fillInstancesTable(activity, database);
                        calendarSynced = true;
                    }

                    @Override
                    public void onComplete() {
                        calendarSynced = true;
                        final Handler handler = new Handler();
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                refreshList();
                            }
                        });
                    }
                });
    }

    /**
     * Only the flat event list has a dateSort column at the top level, so grouped and other sorts
     * return early.
     */
    private void scrollToCurrentEvent(Cursor cursor, EtbExpandableRecyclerView listView) {

        if (sortBy != SortBy.EVENT)
            return;

        int dateSortColumn = cursor.getColumnIndex("dateSort");
        if (dateSortColumn < 0)
            return;

        long currentTime = System.currentTimeMillis();
        int flPos = 0;

        // Starts before the first row so moveToNext visits row 0; the cursor is left at the row
        // where the scan stopped.
        cursor.moveToPosition(-1);

        while (cursor.moveToNext()) {

            long rowTime = cursor.getLong(dateSortColumn);
            // The first row at or after now marks the current event, and the target is the row
            // before it. Example: first future row at position 7 gives flPos 6. When no row is in
            // the future flPos stays 0, and the list only scrolls when flPos is above 4.
            if (rowTime >= currentTime) {
                // found our date

                flPos = cursor.getPosition()-1;

                break;
            }
        }
        if (flPos > 4)
            ((LinearLayoutManager) jobList.getLayoutManager()).scrollToPositionWithOffset(flPos, AppUtils.dpToPx(activity, 10));
    }


    /**
     * Stage options are read once and kept until onPause clears sectionsLoaded; filter items are
     * rebuilt on every call, keeping the hidden flags of items with the same names.
     */
    private void loadSections() {
        if (!sectionsLoaded) {
            jobSections = etbPrefsJobSectionFields.readValueOptions(database, "JobDetails", 0);

            sectionsLoaded = true;
        }

        filterItems = buildFilterItems(database, jobSections, stageFilter, filterItems);
    }

    /**
     * Builds the stage filter items: one per distinct label among stages that jobs use or that are
     * marked always visible, with hidden taken from the saved filter and then from any matching
     * existing item. It sets alwaysVisible and extraFlag on the passed ValueOption objects.
     */
    public static List<JobFilterItem> buildFilterItems(SQLiteDatabase db, List<com.belvemex.onthejob.items.ValueOption> jobSections,
                                                       List<String> stageFilter,
                                                       List<JobFilterItem> existingItems) {
        // Sized so the default 0.75 load factor holds every option without rehashing: 9 options
        // give 9 × 4 / 3 + 1 = 13. Options sharing owner and id replace earlier ones.
        Map<OwnerStageKey, com.belvemex.onthejob.items.ValueOption> map = new HashMap<OwnerStageKey, com.belvemex.onthejob.items.ValueOption>(jobSections.size() * 4 / 3 + 1);

        for(com.belvemex.onthejob.items.ValueOption valueOption : jobSections) {
            map.put(new OwnerStageKey(valueOption.ownerId, valueOption.id), valueOption);
        }

        // Mark the stages actually used by jobs
        Cursor c = db.rawQuery("SELECT ifnull(_syncOwnerContactId,0) AS ownerId, tbjbStatusMajor AS stage FROM "
                        + "tbtJobs GROUP By ownerId, stage",
                null);
        // Any owner/stage pair used by a job marks its option always visible, so stages in use
        // always get a filter item.
        while (c.moveToNext()) {
            long ownerId = c.getLong(0);
            int stageId = c.getInt(1);

            com.belvemex.onthejob.items.ValueOption option = map.get(new OwnerStageKey(ownerId, stageId));
            if (option != null) {
                if (!option.alwaysVisible)
                    option.alwaysVisible = true;
            }
        }
        c.close();


        // Each saved entry must be "owner:stage" with numeric parts, otherwise parsing throws.
        // Example: "3:2" marks owner 3, stage 2 as hidden when that option is visible.
        for(String item : stageFilter) {
            String[] tokens = item.split(":");
            long ownerId = Long.valueOf(tokens[0]);
            int stageId = Integer.valueOf(tokens[1]);

            com.belvemex.onthejob.items.ValueOption option = map.get(new OwnerStageKey(ownerId, stageId));
            if (option != null) {
                if (option.alwaysVisible)
                    option.extraFlag = true;
            }
        }

        List<com.belvemex.onthejob.items.ValueOption> sections = new ArrayList<com.belvemex.onthejob.items.ValueOption>(map.size());
        for(Map.Entry<OwnerStageKey, com.belvemex.onthejob.items.ValueOption> entry : map.entrySet()) {
            sections.add(entry.getValue());
        }
        // Sorted with ValueOption's own ordering, which sets the order of the filter popup items.
        Collections.sort(sections);

        // Consolidate by label in case of duplicates
        List<JobFilterItem> labels = new ArrayList<JobFilterItem>();

        // Options from different owners can share a label; the first labelled visible option in
        // sorted order creates the item and sets its hidden flag.
        for(com.belvemex.onthejob.items.ValueOption option : sections) {

            if (!option.alwaysVisible)
                continue;

            if (option.label == null)
                continue;

            boolean found = false;
            for(JobFilterItem item : labels) {
                if (option.label.equals(item.name)) {
                    found = true;
                    break;
                }
            }

            if (!found) {
                labels.add(new JobFilterItem(option.label, option.extraFlag));
            }
        }

        // Look for pre-selected items
        if (existingItems != null) {
            // Hidden flags the user toggled in the running list carry over to items with the same
            // name.
            for(JobFilterItem label : labels) {
                for (JobFilterItem   existingItem : existingItems) {
                    if (label.name.equals(existingItem.name)) {
                        label.hidden = existingItem.hidden;
                        break;
                    }
                }
            }
        }

        return labels;
    } // buildFilterItems

    /**
     * Turns the hidden filter items back into the saved string: every option whose label matches a
     * hidden item contributes "owner:id", joined with ';'. Example: hidden "Lost" matching owner 0
     * id 4 and owner 7 id 4 gives "0:4;7:4"; nothing hidden gives "".
     */
    private String buildStageFilterString() {
        // Rebuild filter
        for(com.belvemex.onthejob.items.ValueOption option : jobSections) {
            // Clear extra flag, which we set true for hidden items
            option.extraFlag = false;
        }

        // One label can cover several owners' options, so each hidden label flags every option
        // with that label.
        for(JobFilterItem item : filterItems) {
            if (item.hidden) {
                for (com.belvemex.onthejob.items.ValueOption option : jobSections) {
                    // Collect all job section options whose labels match this one
                    // Set their extra flags true
                    if (item.name.equals(option.label))
                        option.extraFlag = true;
                }
            }
        }

        String filter = "";
        for(com.belvemex.onthejob.items.ValueOption option : jobSections) {
            // Turn flags true back into owner/stage pair
            if (option.extraFlag) {
                if (filter.length() > 0)
                    filter += ";";
                filter += option.ownerId + ":" + option.id;
            }
        }
        return filter;
    }



    /**
     * Offers a calendar checkbox only when the job has calendar events, and the positive handler
     * reads the checkbox only then. After deleting, the current cursor is requeried and the empty
     * state updated.
     */
    private void confirmDeleteJob(final Long jobId) {
        DialogInterface.OnClickListener onOKListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    boolean deleteFromCalendar = false;

                    if (hasCalendarEntries) {
                        CheckBox checkBox = (CheckBox) dialog.findViewById(R.id.etbDialogCheckbox);

                        deleteFromCalendar = checkBox.isChecked();
                    }


                    JobQueries.deleteJob(activity, jobId, deleteFromCalendar);
                    cursor.requery();
                    updateEmptyState();
                }
            }
        };

        hasCalendarEntries = JobQueries.hasJobEvent(activity, jobId);

        if (hasCalendarEntries) {
            dialog =  AppUtils.showCheckboxDialog(activity, "Delete Entire Job", "This will delete job timesheet data as well.\n\nAre you sure?", "Delete also from Calendar?", false, onOKListener);
        } else {
            AppUtils.showYesNoDialog(activity, "Delete Entire Job", "This will delete job timesheet data as well.\n\nAre you sure?", onOKListener);
        }
    }

    /**
     * After a stage change the cursor is requeried, and only the flat list notifies its adapter;
     * the dialog shows only when it finds the job.
     */
    public void setJobStage(Long jobId) {

        SetJobStatusDialog.StatusListener listener = new SetJobStatusDialog.StatusListener() {
            @Override
            public void onStatusChanged(int statusMajor, int statusMinor) {
                cursor.requery();

                if (groupBy == GroupBy.NONE) {
                    adapter.notifyDataSetChanged();
                }


            }
        };

        SetJobStatusDialog statusDialog = new SetJobStatusDialog(activity, jobId, listener);
        if (statusDialog.isJobFound())
            statusDialog.show();
    }

    /**
     * Saves the current filter, grouping, sort and show-mine choice as the defaults read by
     * onCreateView, then reloads stageFilter so later filter rebuilds start from what was saved.
     */
    private void showSaveViewDialog() {
        DialogInterface.OnClickListener yes = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    try {

                        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
                        SharedPreferences.Editor editor = sp.edit();

                        editor.putString("preferences_job_stages_filter_v2", buildStageFilterString());
                        editor.putString("preferences_job_list_view_group", groupPref);
                        editor.putString("preferences_job_list_view_sort", sortPref);
                        editor.putBoolean("preferences_job_item_list_my_actions", showMyActionsOnly);
                        editor.commit();


                        stageFilter = AppUtils.getStageFilters(activity);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        };

        dialog =  AppUtils.showYesNoDialog(activity, "Save Current View", "Save current view as default?", yes);
        // On API 21 and later the dialog window gets the holo light frame as background.
        if (Build.VERSION.SDK_INT >= 21)
            dialog.getWindow().setBackgroundDrawableResource(android.R.drawable.dialog_holo_light_frame);
    }



    /**
     * Saves whether the filter panel starts shown, as read by AppUtils.isFilterShownOnStart.
     */
    private void setFilterVisibility(boolean shouldShow) {
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putBoolean("preferences_show_job_filter_onstart", shouldShow).commit();
    }

    /**
     * Saves whether headings start expanded, as read by AppUtils.isJobsExpandedOnStart.
     */
    private void saveExpandedState(boolean shouldExpand) {
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putBoolean("preferences_show_jobs_expanded_onstart", shouldExpand).commit();
    }



    /**
     * Opens the item strip as an insert; in contact mode with a contact id, the contact context
     * goes along.
     */
    private void openNewJob() {
        Intent i = AppUtils.getItemsStripIntent(activity);
        i.setAction(Intent.ACTION_INSERT);

        if (contactMode && (contactId > 0)) {
            i.putExtra("etb_extra_context", "etb_extra_context_contact");
            i.putExtra("etb_extra_contact_id", contactId);
        }
        activity.startActivity(i);
    }

    /**
     * returnFromSearch makes onResume use the same fade transition when search closes.
     */
    private void openSearch() {
        Intent searchIntent = new Intent(activity, etbJobSearch.class);
        returnFromSearch = true;
        activity.startActivity(searchIntent);
        activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }


    /**
     * Both panel animations hand AppUtils a task that rebuilds the menu, so the show and hide
     * filter items follow the panel's visibility.
     */
    private void showFilterPanel() {
        AppUtils.expandView(filterPanel, invalidateMenuTask());
    }

    private void hideFilterPanel() {
        AppUtils.collapseView(filterPanel, invalidateMenuTask());
    }

    private void invalidateMenu() {
        activity.invalidateOptionsMenu();
    }

    /**
     * Captures the activity when the task is made, so the task does not read the activity field
     * when it runs.
     */
    private Runnable invalidateMenuTask() {
        final Activity target = activity;
        return new Runnable() {
            @Override
            public void run() {
                target.invalidateOptionsMenu();
            }
        };
    }

    public void onItemClick(View view, int position, long id) {
        openJob(view);
    }

    /**
     * Reads the plain tag set by bindJobItem. Normal mode opens the job for editing; either pick
     * mode returns the job id as RESULT_OK and finishes the activity.
     */
    protected void openJob(View view) {
        Long jobId = (Long) view.getTag();

        if (!pickJobMode && !pickRecentJobMode) {
            Intent i = AppUtils.getItemsStripIntent(activity);
            i.setAction(Intent.ACTION_EDIT);
            i.putExtra("etb_extra_job_id", jobId);
            activity.startActivity(i);
        } else {
            // Return the picked job to the caller
            Intent result = new Intent();
            result.putExtra("etb_extra_job_id", jobId);
            activity.setResult(Activity.RESULT_OK, result);
            activity.finish();
        }
    }

    /**
     * id is the R.id.id tag, the job id for job rows; the long press is always consumed.
     */
    public boolean onItemLongClick(View view, int position, long id) {
        showJobActionMenu(id);
        return true;
    }

    View.OnClickListener saveViewListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            dismissPopup();

            showSaveViewDialog();
            FlurryLogger.logEvent("JobList SAVE_VIEW_CLICK");
        }
    };

    View.OnClickListener selectReportListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            showPopupMenu(0, "", v);
        }
    };

    /**
     * The group, sort and filter buttons share showPopupMenu, which picks the popup contents from
     * the anchor view.
     */
    View.OnClickListener groupListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            showPopupMenu(0, "", v);
        }
    };

    View.OnClickListener sortListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            showPopupMenu(0, "", v);
        }
    };

    View.OnClickListener filterListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            showPopupMenu(0, "", v);
        }
    };

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.etb_job_list, menu);

        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Search needs jobs and normal mode. The list actions need jobs and either normal mode or
     * job-pick mode with showPickActions, since && binds tighter than ||. Expand and contract show
     * only for grouped lists, one at a time, and the filter pair toggles with the panel's
     * visibility.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {

        if (firstMenuPrepare) {
            firstMenuPrepare = false;
        } else {
            dismissPopup();
        }

        menu.findItem(R.id.etbMenuSearch).setVisible(hasJobs && normalMode);

        boolean actionsInUse = hasJobs && (normalMode || pickJobMode && showPickActions);

        menu.findItem(R.id.etbMenuExpand).setVisible(actionsInUse && groupBy != GroupBy.NONE && !expanded);
        menu.findItem(R.id.etbMenuContract).setVisible(actionsInUse && groupBy != GroupBy.NONE &&  expanded);

        menu.findItem(R.id.etbMenuJobFilter).setVisible(actionsInUse && (filterPanel.getVisibility() != View.VISIBLE));
        menu.findItem(R.id.etbMenuJobHideFilter).setVisible(actionsInUse && (filterPanel.getVisibility() == View.VISIBLE));
    }

    /**
     * Once the superclass declines, the item is handled here, and true is returned for every item.
     * Expand and collapse also save the choice as the start-up default.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (super.onOptionsItemSelected(item))
            return true;

        switch (item.getItemId()) {
            case R.id.etbMenuSearch:
                openSearch();
                break;

            case R.id.etbMenuJobFilter:
                showFilterPanel();
                setFilterVisibility(true);
                break;

            case R.id.etbMenuJobHideFilter:
                hideFilterPanel();
                setFilterVisibility(false);
                break;

            case R.id.etbMenuExpand:
                expanded = true;
                setExpanded(expanded);
                saveExpandedState(expanded);
                break;

            case R.id.etbMenuContract:
                expanded = false;
                setExpanded(expanded);
                saveExpandedState(expanded);
                break;
        }


        return true;
    }
    /**
     * Passes popup choices on to onPopupItemSelected.
     */
    public QuickActionPopup.ActionListener popupListener = new QuickActionPopup.ActionListener() {
        @Override
        public void onMenuAction(int itemId, long firstId, long secondId, long thirdId, String text) {

            onPopupItemSelected(itemId, firstId, secondId, thirdId, text);
        }
    };

    /**
     * Button that opened the latest popup; showPopupMenu uses it to close on a second tap, and
     * onSaveInstanceState uses it to record which popup was open.
     */
    protected View popupAnchor;

    /**
     * Set from the intent in onCreateView, so it is non-null from then on; 0 means no contact.
     */
    protected Long contactId;

    /**
     * Returns true only when a popup dialog was showing and got dismissed, which showPopupMenu
     * uses to detect a second tap.
     */
    public boolean dismissPopup() {
        selectViewButton.setBackgroundResource(0);

        if (menuPopup != null && menuPopup.mMenuDialog != null &&
                menuPopup.mMenuDialog.isShowing()) {
            menuPopup.mMenuDialog.dismiss();
            return true;
        }
        return false;

    }

    /**
     * Popup item ids: 10100 to 10105 grouping, 12000 plus field id custom grouping, 10201 to 10203
     * sort, 1000000 plus field id custom sort, 11001 plus index filter toggles, 10302 Done, and 0
     * for separators; onPopupItemSelected decodes the same ranges.
     */
    public void showPopupMenu(long activeId, String data, View anchor) {

        // A tap on the button whose popup was open only closes it; a tap on another button closes
        // the old popup and opens the new one.
        if (dismissPopup()) {
            // A second tap on the same button just closes its popup
            if (popupAnchor.equals(anchor))
                return;
        }

        if (anchor.equals(filterButton)) {
            menuPopup = new QuickActionPopup(activity, anchor, popupListener, true);
        } else {
            menuPopup = new QuickActionPopup(activity, anchor, popupListener, false);
        }

        menuPopup.setStartTime(activeId);

        if (anchor.equals(groupButton)) {
            menuPopup.addItem(10100, 0, "None",
                    R.drawable.anchor, (groupBy == GroupBy.NONE), true);

            menuPopup.addItem(10102, 0, "Job Owner",
                    R.drawable.group, (groupBy == GroupBy.OWNER), true);

            menuPopup.addItem(10103, 0, "Label",
                    R.drawable.tag_blue,
                    (groupBy == GroupBy.TAG), true);

            menuPopup.addItem(10104, 0, "Job Stage",
                    R.drawable.lorry,
                    (groupBy == GroupBy.STAGE), true);

            menuPopup.addItem(10105, 0, "Financial Status",
                    R.drawable.coins,
                    (groupBy == GroupBy.FINANCE), true);

            boolean needSeparator = true;
            com.belvemex.onthejob.items.FieldSection section = etbPrefsJobSectionFields.loadSection(activity, "JobDetails", 0L);
            for(com.belvemex.onthejob.items.CustomField field : section.fields) {
                // Only visible VALUE_LIST fields with id above 1 are offered; ids 0 and 1 are the
                // field ids the stage and finance joins read. A single separator goes before the
                // first custom entry.
                if (field.id > 1 && field.visible  && field.type == com.belvemex.onthejob.items.FieldType.VALUE_LIST.ordinal()) {
                    if (needSeparator) {
                        menuPopup.addItem(0, 0, "", -1, false, false);
                        needSeparator = false;
                    }
                    boolean selected = (groupBy == GroupBy.CUSTOM) && customGroupField == field.id;
                    menuPopup.addItem(12000 + field.id, 0, field.prompt, -1, selected, true);
                }
            }



        } else if (anchor.equals(sortButton)) {

            menuPopup.addItem(10201, 0, "Date Created",
                    R.drawable.date,
                    (sortBy == SortBy.CREATED), true);
            menuPopup.addItem(10202, 0, "Event Date",
                    R.drawable.flag_red,
                    (sortBy == SortBy.EVENT), true);
            menuPopup.addItem(10203, 0, "Description",
                    R.drawable.application_view_list,
                    (sortBy == SortBy.DESCRIPTION), true);

            boolean needSeparator = true;
            com.belvemex.onthejob.items.FieldSection section = etbPrefsJobSectionFields.loadSection(activity, "JobDetails", 0L);
            for(com.belvemex.onthejob.items.CustomField field : section.fields) {
                // Any visible field with id 0 or more can be a custom sort; its id is offset by
                // 1000000.
                if (field.id >= 0 && field.visible) {
                    if (needSeparator) {
                        menuPopup.addItem(0, 0, "", -1, false, false);
                        needSeparator = false;
                    }
                    boolean selected = (sortBy == SortBy.CUSTOM) && customSortField == field.id;
                    menuPopup.addItem(1000000 + field.id, 0, field.prompt, -1, selected, true);
                }
            }

        } else if (anchor.equals(filterButton)) {

            for(int i=0; i < filterItems.size(); i++) {
                JobFilterItem item = filterItems.get(i);

                // Checked means shown, so an item is checked when it is not hidden; the index in
                // filterItems is encoded as 11001 + i.
                menuPopup.addItem(11001 + i, 0, item.name, -1, item.hidden == false, false);
            }

            menuPopup.addItem(0, 0, "", -1, false, false);
            menuPopup.addItem(0, 0, "", -1, false, false);
            menuPopup.addItem(10302, 0, "Done", R.drawable.door_in, false, true);

        }

        menuPopup.show();

        // The opening button is highlighted while its popup is up.
        anchor.setBackgroundColor(getResources().getColor(R.color.etbColorAccentLight));

        popupAnchor = anchor;
    }





    /**
     * Grouping changes rebuild the adapter, because the number of levels can change, and refresh
     * the menu for the expand items; sort and filter changes only swap the cursor. Picking the
     * current choice changes nothing but still counts as handled.
     */
    public boolean onPopupItemSelected(int itemId, long firstId, long secondId, long thirdId, String extra) {

        switch(itemId) {
            case 10100:
                // GROUP_NONE
                if (groupBy != GroupBy.NONE) {
                    groupBy = GroupBy.NONE;
                    groupPref = "NONE";
                    FlurryLogger.logEvent("JobList GROUP_NONE");

                    rebuildAdapter();
                    invalidateMenu();
                }

                return true;

            case 10102:
                // GROUP_OWNER
                if (groupBy != GroupBy.OWNER) {
                    groupBy = GroupBy.OWNER;
                    groupPref = "OWNER";
                    FlurryLogger.logEvent("JobList GROUP_OWNER");

                    rebuildAdapter();
                    invalidateMenu();
                }
                return true;

            case 10103:
                // GROUP_TAG
                if (groupBy != GroupBy.TAG) {
                    groupBy = GroupBy.TAG;
                    groupPref = "TAG";
                    FlurryLogger.logEvent("JobList GROUP_TAG");

                    rebuildAdapter();
                    invalidateMenu();
                }

                return true;

            case 10104:
                // GROUP_STAGE
                if (groupBy != GroupBy.STAGE) {
                    groupBy = GroupBy.STAGE;
                    groupPref = "STAGE";
                    FlurryLogger.logEvent("JobList GROUP_STAGE");
                    rebuildAdapter();
                    invalidateMenu();
                }

                return true;

            case 10105:
                // GROUP_FINANCE
                if (groupBy != GroupBy.FINANCE) {
                    groupBy = GroupBy.FINANCE;
                    groupPref = "FINANCE";
                    FlurryLogger.logEvent("JobList GROUP_FINANCE");
                    rebuildAdapter();
                    invalidateMenu();
                }

                return true;

            case 10201:
                // SORT_CREATED
                if (sortBy != SortBy.CREATED) {
                    sortBy = SortBy.CREATED;
                    sortPref = "CREATED";
                    FlurryLogger.logEvent("JobList SORT_CREATED");
                    refreshList();
                }
                return true;

            case 10202:
                // SORT_EVENT
                if (sortBy != SortBy.EVENT) {
                    sortBy = SortBy.EVENT;
                    sortPref = "EVENT";
                    FlurryLogger.logEvent("JobList SORT_EVENT");
                    refreshList();
                }
                return true;

            case 10203:
                // SORT_DESCRIPTION
                if (sortBy != SortBy.DESCRIPTION) {
                    sortBy = SortBy.DESCRIPTION;
                    sortPref = "DESCRIPTION";
                    FlurryLogger.logEvent("JobList SORT_DESCRIPTION");
                    refreshList();
                }
                return true;

            // Flips the show-mine preference value that showSaveViewDialog saves.
            case 10301:
                // SHOW_MINE
                showMyActionsOnly = !showMyActionsOnly;
                refreshList();
                return true;


        }

        // Example: id 11003 toggles filterItems.get(2).
        if (itemId >= 11001 && itemId < 12000) {
            // Toggle the visibility of a stage in the filter
            filterItems.get(itemId-11001).hidden =  !filterItems.get(itemId-11001).hidden;

            refreshList();
            return true;
        }

        // Example: id 12005 groups by field 5 and saves "CUSTOM:5"; the menu only offers fields
        // above 1, so 12000 itself never arrives.
        if (itemId > 12000 && itemId < 1000000) {
            if (groupBy != GroupBy.CUSTOM || customGroupField != itemId - 12000) {
                groupBy = GroupBy.CUSTOM;
                customGroupField = itemId - 12000;
                groupPref = "CUSTOM:" + customGroupField;
                FlurryLogger.logEvent("JobList GROUP_CUSTOM");
                rebuildAdapter();
                invalidateMenu();
            }
            return true;
        }

        // Example: id 1000007 sorts by field 7 and saves "CUSTOM:7"; updateTitle then finds that
        // field and sets sortValueType.
        if (itemId >= 1000000) {

            if (sortBy != SortBy.CUSTOM || customSortField != itemId - 1000000) {
                sortBy = SortBy.CUSTOM;
                customSortField = itemId - 1000000;
                sortPref = "CUSTOM:" + customSortField;
                FlurryLogger.logEvent("JobList SORT_CUSTOM");
                refreshList();
            }
            return true;
        }

        // Unmatched ids, such as the filter popup's Done item, return false.
        return false;
    }


    /**
     * Builds the long-press menu for a job: set stage, a Call item, one dial entry per contact
     * phone carrying the number as data, then clone and delete; separators frame the phone entries
     * only when there are any.
     */
    private void showJobActionMenu(long jobId) {
        dismissPopup();
        ContextMenu2 contextMenu = new ContextMenu2(activity, actionListener);
        contextMenu.setTitle("Action");
        contextMenu.setFirstId(jobId);

        contextMenu.addItem(11001, 0, "Set Job Stage", R.drawable.lorry);

        ArrayList<ContactSync.ContactPhone> phones = ContactSync.getContactPhones(activity, database, jobId);

        if (phones.size() > 0)
            contextMenu.addItem(0, 0, "", -1);

        contextMenu.addItem(11002, 0, "Call", R.drawable.badge_action_call);

        for (ContactSync.ContactPhone phone : phones) {
            String displayPhone = phone.phoneNumber;

            if ((phone.typeLabel != null) && (phone.typeLabel.trim().length() > 0))
                displayPhone += " (" + phone.typeLabel + ")";

            contextMenu.addItem(11003, 0, phone.displayName, displayPhone, R.drawable.badge_action_call, phone.phoneNumber);
        }

        if (phones.size() > 0)
            contextMenu.addItem(0, 0, "", -1);

        contextMenu.addItem(11004, 0, "Clone Job", R.drawable.page_copy);
        contextMenu.addItem(11005, 0, "Delete Job", R.drawable.delete);


        contextMenu.show();
    }

    /**
     * Stage changes and deletes first check that the job record can be edited and show a
     * no-changes toast otherwise. The dial entry builds a tel: URI from the phone number passed as
     * callerData; Call opens etbCall for the job.
     */
    public boolean onJobActionSelected(int itemId, long firstId, long secondId, long thirdId, String extra, Object callerData) {
        switch(itemId) {
            case 11001:
                if (!AppUtils.canEditRecord(activity, "tbtJobs", Long.valueOf(firstId))) {
                    AppUtils.showNoChangesToast(activity);
                    return true;
                }

                setJobStage(Long.valueOf(firstId));
                return true;

            case 11002:
                Intent callIntent = new Intent(activity, etbCall.class);
                callIntent.putExtra("etb_extra_job_id", firstId);
                AppUtils.launchActivity(activity, callIntent);
                return true;

            case 11003:
                Intent dialerIntent = new Intent(Intent.ACTION_DIAL);

                dialerIntent.setData(Uri.parse("tel:" + callerData));
                startActivity(dialerIntent);
                return true;

            case 11004:
                AppUtils.confirmCloneJob(activity, Long.valueOf(firstId), null);
                return true;

            case 11005:
                if (!AppUtils.canEditRecord(activity, "tbtJobs", Long.valueOf(firstId))) {
                    AppUtils.showNoChangesToast(activity);
                    return true;
                }

                confirmDeleteJob(Long.valueOf(firstId));
                return true;


        }

        return false;
    }

}
