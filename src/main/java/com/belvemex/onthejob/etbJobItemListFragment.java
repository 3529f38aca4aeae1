/*
 * Shows job items as a grouped, expandable report list backed by SQLite cursors, with pop-ups to
 * change grouping, sorting and filters, and a long-press action menu for each item. onCreateView
 * reads the launching intent, loads or restores the report view and wires the header controls.
 * reload then rebuilds the report's SQL in queryItems, hands the top-level cursor to
 * JobItemAdapter, and refreshes the title and empty state. The adapter asks getChildCursor for
 * each deeper level and binds each row as a group header or a job item row according to its depth.
 * Pop-up choices write straight into the groupBy, sortBy and filter objects held by reportView, so
 * each change is followed by a reload and can be saved as the default view.
 */
package com.belvemex.onthejob;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvemex.onthejob.items.etbItemsStripJob;
import com.belvemex.onthejob.items.etbItemsStripJobItem;
import com.belvemex.onthejob.items.etbPrefsJobSectionFields;
import com.belvemex.onthejob.reports.FieldRegistry;
import com.belvemex.onthejob.reports.ReportFilter;
import com.belvemex.onthejob.reports.ReportSqlBuilder;
import com.belvemex.onthejob.reports.ReportViews;
import com.belvemex.onthejob.util.EtbMutableLong;
import com.belvemex.onthejob.view.CursorRecyclerAdapter2;
import com.belvemex.onthejob.view.EtbExpandableRecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Must be hosted by a BaseDrawerActivity; the cast in onCreateView throws ClassCastException under
 * any other activity.
 */
public class etbJobItemListFragment extends Fragment {

    public BaseDrawerActivity activity;
    protected String contextType;
    /**
     * True only when the intent's context extra is exactly "etb_extra_context_contact". Together
     * with a positive contactId, it adds the contact name to the subtitle.
     */
    protected boolean isContactContext = false;
    protected Long contactId;
    private Long jobId = 0L;
    protected Cursor cursor;
    protected JobItemAdapter adapter;
    protected EtbExpandableRecyclerView recyclerView;
    protected SQLiteDatabase database;
    private ViewGroup rootView;
    protected ViewGroup formHeader;
    protected Toolbar toolbar;
    protected View filterBar;

    protected View saveReportView;
    protected View selectReportView;
    protected View groupView;
    protected View sortView;
    protected View filterButton;

    /**
     * Also compared by showPopup, so a second tap on the same control closes its pop-up, and by
     * onSaveInstanceState to record which pop-up was open.
     */
    protected View lastAnchor;       // Last view to be highlighted
    /**
     * Left padding in pixels of the first bound group header's text. It is captured lazily in
     * bindItem and saved with the instance state, so leaf rows keep the same indent after a
     * restore; zero means it has not been captured yet.
     */
    private int treeLevelIndent;
    /**
     * Set by openSearch so that the next onResume, on returning, applies the fade animation once
     * and then clears the flag.
     */
    protected boolean pendingFadeTransition;
    /**
     * Loaded once per view creation; reload clears its cache on every call.
     */
    private JobItemListReportViews viewStore;
    /**
     * The active report definition. queryItems rewrites its source, columns and queries, and the
     * pop-up handlers change its grouping, sort and filters.
     */
    ReportViews.ReportView reportView;
    /**
     * groupBy and sortBy point at reportView's own objects after loadReportState, so changing them
     * changes the report view that is saved and queried.
     */
    private ArrayList<EtbMutableLong> groupBy;
    private com.belvemex.onthejob.util.MutableBoolean viewSettings;
    private EtbMutableLong sortBy;

    /**
     * True only between a restoring onCreateView and the following onResume.
     */
    private boolean restoredFromState;
    /**
     * Whether the job item table holds any row with a nonzero sequence number, regardless of
     * filters. It is recomputed on each reload and drives both the empty header and the menu
     * items.
     */
    protected boolean hasItems;
    protected boolean myItemsOnly;
    protected boolean expanded;
    private boolean showStatus;
    private String defaultStatus;
    protected PopupMenu2 actionPopup;
    /**
     * False means the next onPrepareOptionsMenu is one this fragment asked for and must not close
     * the open pop-up. Once true, later prepares dismiss it.
     */
    protected boolean menuPrepared = false;
    /**
     * Bound to the looper of the thread that constructs the fragment. refreshOnDataChange posts
     * reloads through it instead of reloading inside the shutdown callback.
     */
    final Handler handler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, the fragment's onCreateOptionsMenu and onPrepareOptionsMenu are not
        // called.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = (BaseDrawerActivity) super.getActivity();
        database = JobQueries.getDatabase(activity);
        rootView = (ViewGroup) inflater.inflate(R.layout.etb_job_item_list, container, false);

        Intent intent = activity.getIntent();
        // Missing extras give a null context type and 0 for both ids. A contact id of 0 keeps the
        // contact name out of the subtitle.
        contextType = intent.getStringExtra("etb_extra_context");
        isContactContext = "etb_extra_context_contact".equals(contextType);
        contactId = intent.getLongExtra("etb_extra_contact_id", 0L);
        jobId = intent.getLongExtra("etb_extra_job_id", 0L);

        // The store must be loaded before the restore below, because the saved JSON is decoded
        // against it.
        viewStore = JobItemListReportViews.load(activity);
        if (savedInstanceState != null) {    // Restoring
            reportView = ReportViews.fromJson(activity, viewStore, savedInstanceState.getString("mReportView"));
            treeLevelIndent = savedInstanceState.getInt("mTreeLevelIndent");
        }
        // Reached on a fresh start, and also on a restore when no view came back from the JSON.
        // The store's default view is used, and myItemsOnly is set only on this path.
        if (reportView == null) {
            reportView = viewStore.getDefaultView(activity);
            myItemsOnly = AppUtils.hasAssignedJobItems(activity);
        }
        // Must run after reportView is settled, because groupBy, sortBy and viewSettings are taken
        // from it and later pop-up changes write through them.
        loadReportState();

        recyclerView = (EtbExpandableRecyclerView) rootView.findViewById(R.id.etbReportList);
        filterBar = rootView.findViewById(R.id.listFilter);

        saveReportView = rootView.findViewById(R.id.etbSaveReport);
        selectReportView = rootView.findViewById(R.id.etbSelectReport);
        groupView = rootView.findViewById(R.id.etbReportGroup);
        sortView = rootView.findViewById(R.id.etbReportSort);
        filterButton = rootView.findViewById(R.id.etbReportFilter);

        // Tells the RecyclerView that adapter changes do not alter its own size, so it can skip
        // re-measuring itself.
        recyclerView.setHasFixedSize(true);
        recyclerView.setListEndMargin(AppUtils.dpToPx(activity, 110));
        saveReportView.setOnClickListener(onSaveReportClick);
        selectReportView.setOnClickListener(onSelectReportClick);
        groupView.setOnClickListener(onGroupClick);
        sortView.setOnClickListener(onSortClick);
        filterButton.setOnClickListener(onFilterClick);

        formHeader = (ViewGroup) rootView.findViewById(R.id.etbFormHeader);
        toolbar = (Toolbar) rootView.findViewById(R.id.headerToolbar);
        // This layout's toolbar becomes the activity's action bar, which updateTitle later sets
        // the title on.
        activity.setSupportActionBar(toolbar);
        activity.initDrawerWithId(2, toolbar);

        // When the preference is off, the filter bar is removed from the layout. expanded is only
        // stored here and is applied by reload when groups exist.
        boolean showFilter = AppUtils.isFilterShownOnStart(activity);
        expanded = AppUtils.isJobsExpandedOnStart(activity);

        if (!showFilter) {
            filterBar.setVisibility(View.GONE);
        }

        // Reopens the pop-up that was showing when state was saved, using the code written by
        // onSaveInstanceState: 1 for group, 2 for sort, 3 for filter. The click waits for the
        // first global layout so the anchors are laid out, and the listener removes itself so it
        // runs only once.
        if (savedInstanceState != null && savedInstanceState.containsKey("mPopupMenuCallingView")) {
            rootView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            switch (savedInstanceState.getInt("mPopupMenuCallingView")) {
                                case 1:
                                    groupView.performClick();
                                    break;
                                case 2:
                                    sortView.performClick();
                                    break;
                                case 3:
                                    filterButton.performClick();
                                    break;
                            }
                            AppUtils.removeLayoutListener(rootView, this);
                        }
                    });
        }

        // When restored, rebuild the list here so that onResume skips its reload
        if (savedInstanceState != null) {
            // force is true, so any adapter left from before is closed and rebuilt on the restored
            // report view.
            reload(true);
            restoredFromState = true;
        }

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // A pop-up that onStop hid, without dismissing it, is shown again here when the fragment
        // becomes visible.
        if (actionPopup != null && actionPopup.dialog != null) {
            actionPopup.dialog.show();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (pendingFadeTransition) {
            activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            pendingFadeTransition = false;
        }

        // The reload callback is registered again on every resume.
        refreshOnDataChange();
        // Skipped right after a restore because onCreateView already reloaded. The flag is then
        // cleared, so every later resume requeries the list.
        if (!restoredFromState) {
            reload(false);
        }
        restoredFromState = false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Records which anchor owns the open pop-up as a small code that onCreateView turns back
        // into a click.
        if (actionPopup != null && actionPopup.dialog != null && actionPopup.dialog.isShowing()) {
            if (lastAnchor.equals(groupView)) {
                outState.putInt("mPopupMenuCallingView", 1);
            } else if (lastAnchor.equals(sortView)) {
                outState.putInt("mPopupMenuCallingView", 2);
            } else if (lastAnchor.equals(filterButton)) {
                outState.putInt("mPopupMenuCallingView", 3);
            }
        }

        // The whole report view, including group, sort and filter choices, is saved as JSON. The
        // indent is saved too, so restored leaf rows keep their padding even before any header is
        // bound.
        outState.putString("mReportView", ReportViews.toJson(activity, reportView));
        outState.putInt("mTreeLevelIndent", treeLevelIndent);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStop() {
        super.onStop();
        // hide keeps the dialog object so onStart can show it again; only dismissPopup dismisses
        // it.
        if (actionPopup != null && actionPopup.dialog != null && actionPopup.dialog.isShowing()) {
            actionPopup.dialog.hide();
        }

        // The adapter is closed here only when the activity is finishing; otherwise onDestroyView
        // closes it.
        if (activity.isFinishing() && adapter != null) {
            adapter.close();
            adapter = null;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropping the adapter with the view means a recreated view always builds a new adapter in
        // reload.
        if (adapter != null) {
            adapter.close();
            adapter = null;
        }
    }

    /**
     * Registers an application-wide callback whose onRelease posts a reload to handler. Any
     * exception from that reload is printed rather than thrown out of the posted runnable.
     */
    private void refreshOnDataChange() {
        etbApplication.setShutdownCallback(new com.belvemex.onthejob.etbApplication.ShutdownCallback() {
            @Override
            public void onRelease() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            reload(false);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        });
    }

    /**
     * Cursor adapter for a tree of groupCount levels. Levels 0 to groupCount - 2 are group
     * headers, the last level holds job item rows, and every level below the top comes from
     * getChildCursor.
     */
    private class JobItemAdapter extends CursorRecyclerAdapter2 {

        private Context context;
        private int groupCount;

        public JobItemAdapter(Context context, Cursor cursor, int groupCount) {
            super(cursor, groupCount);
            this.context = context;
            this.groupCount = groupCount;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return inflateViewHolder(parent, viewType);
        }

        @Override
        protected void bindCursorItem(RecyclerView.ViewHolder viewHolder, int groupPosition, Cursor cursor) {
            bindItem((ItemViewHolder) viewHolder, groupPosition, cursor);
        }

        /**
         * With groupCount 3, positions 0 and 1 give header type 1 and position 2 gives item type
         * 0. With groupCount 1, the only level holds item rows. Any other position gives -1.
         */
        @Override
        protected int getItemViewType(int groupPosition, Cursor cursor) {
            if (groupPosition == groupCount - 1) {
                return 0;
            } else if (groupPosition >= 0 && groupPosition < groupCount - 1) {
                return 1;
            } else {
                return -1;
            }
        }

        public ItemViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
            View v = null;
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            switch (viewType) {
                case 0:
                    v = inflater.inflate(R.layout.etb_job_list_item, parent, false);
                    break;

                case 1:
                    v = inflater.inflate(R.layout.etb_simple_expandable_list_item_1, parent, false);
                    break;
            }
            return new ItemViewHolder(v);
        }

        protected void bindItem(final ItemViewHolder viewHolder, int groupPosition, Cursor cursor) {
            // The row id is tagged under R.id.id for the click listeners; bindJobItem also puts it
            // in the view's default tag.
            long id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
            viewHolder.itemView.setTag(R.id.id, id);

            switch (getItemViewType(groupPosition, cursor)) {
                case 0:
                    bindJobItem(viewHolder, context, cursor);
                    // Leaf rows are indented by the header text indent plus 12 dp for each level
                    // past the first. With a captured indent of 48 px, 12 dp equal to 36 px and
                    // groupPosition 2, the padding is 48 + 36 = 84 px.
                    viewHolder.itemView.setPadding(treeLevelIndent + (groupPosition - 1) *
                            AppUtils.dpToPx(activity, 12), 0, 0, 0);
                    break;

                case 1:
                    bindGroupHeader(viewHolder, cursor, groupPosition);
                    // The first header bound supplies the indent from its text1 padding. Later
                    // rows reuse it, and a value restored from state skips this step.
                    if (treeLevelIndent == 0) {
                        View v = viewHolder.itemView.findViewById(
                                android.R.id.text1);
                        treeLevelIndent = v.getPaddingLeft();
                    }
                    // Headers step right by 12 dp per level: level 0 has no padding and level 1
                    // has 12 dp.
                    viewHolder.itemView.setPadding(groupPosition
                            * AppUtils.dpToPx(activity, 12), 0, 0, 0);
                    break;
            }
        }

        @Override
        protected Cursor getChildCursor(int groupPosition, Cursor parent) {
            // Builds the next level's SQL from the report view, the level and the parent row, and
            // runs it on the fragment's database, giving a new cursor on every call.
            String sql = ReportSqlBuilder.buildChildQuery(reportView, groupPosition, parent);
            return database.rawQuery(sql, null);
        }

        public class ItemViewHolder extends RecyclerView.ViewHolder {

            public ItemViewHolder(View itemView) {
                super(itemView);
            }
        }
    }

    /**
     * Fixes the header height at 50 dp and picks the label column by grouping field. For 788 the
     * label comes from the column aliased for 533, in 18 sp text on up to two lines; otherwise it
     * comes from the first group name at 24 sp on one line. Every header row must also carry a
     * "count" column.
     */
    public void bindGroupHeader(JobItemAdapter.ItemViewHolder viewHolder, Cursor cursor, int groupPosition) {
        View view = viewHolder.itemView;
        view.getLayoutParams().height = AppUtils.dpToPx(activity, 50);
        String field = null;
        TextView textView = (TextView) view.findViewById(android.R.id.text1);

        long reportField = reportView.getGroupValue(groupPosition);
        if (reportField == 788L) {
            field = ReportSqlBuilder.aliasForId(533L);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18.0f);
            textView.setSingleLine(false);
            textView.setMaxLines(2);
        } else {
            field = (String) reportView.getGroupNames(groupPosition).get(0);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24.0f);
            textView.setSingleLine(true);
            textView.setMaxLines(1);
        }

        String headerText = cursor.getString(cursor.getColumnIndexOrThrow(field));
        // For grouping by 789, a numeric label is replaced by its type name; for example "3"
        // becomes AppUtils.getTypeName(3).
        if (reportField == 789L && AppUtils.isDecimal(headerText)) {
            headerText = AppUtils.getTypeName(Integer.valueOf(headerText));
        }
        textView.setText(TextUtils.isEmpty(headerText) ? "(No Name)" : headerText);
        // Headers for job item fields are blue; all others use the accent colour.
        int colorId = FieldRegistry.isJobItemField(reportField) ?
                R.color.etbColorBlue : R.color.etbColorAccent;
        textView.setTextColor(ContextCompat.getColor(activity, colorId));

        TextView countView = (TextView) view.findViewById(R.id.count1);
        Long count = cursor.getLong(cursor.getColumnIndexOrThrow("count"));
        countView.setText(count.toString());
    }

    /**
     * Recycled views keep state from their previous row, so the four visibilities are reset first.
     * The third line is shown again only when there is status or owner text.
     */
    private void bindJobItem(final JobItemAdapter.ItemViewHolder viewHolder, Context context, Cursor cursor) {
        View view = viewHolder.itemView;
        long id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
        // Set before id is reused for the lead contact below, so this default tag holds the row id
        // that openItem and onItemLongClick read.
        view.setTag(id);

        view.findViewById(R.id.iconContainer).setVisibility(View.VISIBLE);
        view.findViewById(R.id.txtOwnerInitials).setVisibility(View.GONE);
        view.findViewById(R.id.txtJobItemDesc).setVisibility(View.VISIBLE);
        view.findViewById(R.id.thirdLineContainer).setVisibility(View.GONE);

        ImageView iconView = null;
        String alias = ReportSqlBuilder.aliasForId(789L);
        int type = cursor.getInt(cursor.getColumnIndexOrThrow(alias));
        iconView = (ImageView) view.findViewById(R.id.imgJobStatus);
        // Each of item types 1 to 5 gets its own icon.
        switch (type) {
            case 1:
                iconView.setImageResource(R.drawable.lorry);
                break;
            case 2:
                iconView.setImageResource(R.drawable.ic_file_tree_grey600_18dp);
                break;
            case 3:
                iconView.setImageResource(R.drawable.ic_build_grey600_18dp);
                break;
            case 4:
                iconView.setImageResource(R.drawable.ic_shopping_cart_grey600_18dp);
                break;
            case 5:
                iconView.setImageResource(R.drawable.ic_local_atm_grey600_18dp);
                break;
        }

        String user = cursor.getString(cursor.getColumnIndexOrThrow(
                ReportSqlBuilder.aliasForId(1552L)));
        TextView textView = (TextView) view.findViewById(R.id.txtOwnerInitials3);
        textView.setText(user);

        textView = (TextView) view.findViewById(R.id.txtContactName);
        textView.setText("");
        // The column aliased for 788 supplies the id passed to getLeadContactName, so a name is
        // fetched for every bound row.
        alias = ReportSqlBuilder.aliasForId(788L);
        id = cursor.getLong(cursor.getColumnIndexOrThrow(alias));
        textView.setText(JobQueries.getLeadContactName(context, id));

        // Date
        textView = (TextView) view.findViewById(R.id.txtJobCreatedDate);
        // The date cell is formatted by the report view from fields 784 and 791.
        String fullDate = reportView.formatCell(context, reportView, cursor,
                784L, 791L, true);
        textView.setText(fullDate);

        // Job Details
        textView = (TextView) view.findViewById(R.id.txtJobWhatDesc);
        alias = ReportSqlBuilder.aliasForId(532L);
        textView.setText(cursor.getString(cursor.getColumnIndexOrThrow(alias)));
        textView.setTextColor(context.getResources().getColor(android.R.color.black));

        // Job Item Details
        String jobItemName = cursor.getString(cursor.getColumnIndexOrThrow(
                ReportSqlBuilder.aliasForId(790L)));
        textView = (TextView) view.findViewById(R.id.txtJobItemDesc);
        textView.setText(jobItemName);

        // Priority
        long key = FieldRegistry.makeKey(768, 4);
        String itemKey = ReportSqlBuilder.aliasForId(key);
        // The priority column is looked up with getColumnIndex. A value of 1 shows the high icon,
        // 2 shows the top icon, and anything else shows neither.
        int priority = cursor.getInt(cursor.getColumnIndex(itemKey));
        view.findViewById(R.id.iconPriorityHigh).setVisibility(priority == 1 ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.iconPriorityTop).setVisibility(priority == 2 ? View.VISIBLE : View.GONE);

        String status = null;
        // Status is read only when the section field is visible. A status equal to defaultStatus
        // is dropped, so only non-default statuses take space on the third line.
        if (showStatus) {
            long statusKey = FieldRegistry.makeKey(769, 0);
            String statusRef = ReportSqlBuilder.aliasForId(statusKey);
            status = cursor.getString(cursor.getColumnIndex(statusRef));
            if (status != null && status.equals(defaultStatus)) {
                status = null;
            }
        }

        textView = (TextView) view.findViewById(R.id.txtStatus);
        textView.setText(status);
        if (status != null || !TextUtils.isEmpty(user)) {
            view.findViewById(R.id.thirdLineContainer).setVisibility(View.VISIBLE);
        }

        // The listeners read the R.id.id tag and the adapter position at click time, so the
        // position reflects any moves since binding.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int position = viewHolder.getAdapterPosition();
                long id = (Long) view.getTag(R.id.id);
                onItemClick(view, position, id);
            }
        });
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                int position = viewHolder.getAdapterPosition();
                long id = (Long) view.getTag(R.id.id);
                return onItemLongClick(view, position, id);
            }
        });
    }

    /**
     * The subtitle lists the grouping labels, then "/" and the sort label when the sort is not
     * 791, then the contact name. For example, groupBy [674, 788] sorted by 532 gives "By Client,
     * Job/Desc". No grouping with sort 791 gives null, or "For " plus the name in a contact
     * context.
     */
    private void updateTitle() {
        // The title reads "My Job Items" only when myItemsOnly and the first value of type filter
        // 301 are both set.
        String title = myItemsOnly && viewSettings.value ?
                "My Job Items" : "Job Item List";
        String subtitle = null;

        boolean groupByGiven = groupBy.size() > 0;
        // True when the sort field differs from 791; it controls the sort part of the subtitle.
        boolean groupByChosen = sortBy.value != 791L;
        if (groupByGiven || groupByChosen) {

            subtitle = "By ";

            if (groupByGiven) {
                for (int i = 0; i < groupBy.size(); i++) {
                    if (i > 0) {
                        subtitle += ", ";
                    }
                    long fieldId = groupBy.get(i).value;

                    switch ((int) fieldId) {
                        case 674:
                            subtitle += "Client";
                            break;
                        case 672:
                            subtitle += "Owner";
                            break;
                        case 788:
                            subtitle += "Job";
                            break;
                        case 673:
                        case 929:
                            subtitle += "Labels";
                            break;
                        case 789:
                            subtitle += "Type";
                            break;
                        case 928:
                            subtitle += "Worker";
                            break;
                        default:
                            // Fields outside the switch add a label only when they are registered
                            // as custom; others add no text.
                            if (FieldRegistry.getField(fieldId).custom) {
                                subtitle += FieldRegistry.getCustomLabel(activity, reportView, fieldId);
                            }
                            break;
                    }
                }
            }

            if (groupByGiven && groupByChosen) {
                subtitle += "/";
            }

            if (groupByChosen) {
                long fieldId = sortBy.value;
                switch ((int) fieldId) {
                    case 790:
                        subtitle += "Desc";
                        break;
                    case 789:
                        subtitle += "Type";
                        break;
                    case 532:
                        subtitle += "Desc";
                        break;
                    case 528:
                        subtitle += "Created";
                        break;
                    default:
                        if (FieldRegistry.getField(fieldId).custom) {
                            subtitle += FieldRegistry.getCustomLabel(activity, reportView, fieldId);
                        }
                        break;
                }
            }
        }

        if (isContactContext && contactId > 0) {
            if (subtitle == null) {
                subtitle = "For ";
            } else {
                subtitle += " for ";
            }
            subtitle += ContactSync.getContactName(database, contactId);
        }

        activity.getSupportActionBar().setTitle(title);
        toolbar.setSubtitle(subtitle);
    }

    private void checkHasItems() {
        // Fast query to check whether any job item exists
        String sql = "SELECT _id FROM (SELECT * FROM tbtJobItems WHERE tbjiSeqNum != 0) LIMIT 1";
        Cursor cursor = database.rawQuery(sql, null);
        // The check ignores the report's filters, so a filter that matches nothing still shows the
        // list rather than the empty header.
        hasItems = cursor.getCount() > 0;
        cursor.close();
    }

    private void updateEmptyState() {
        checkHasItems();

        if (hasItems) {
            recyclerView.setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.jobEmptyHeader).setVisibility(View.GONE);
        } else {
            // Replace the list with "No Jobs" header, but leave the filter bar
            recyclerView.setVisibility(View.GONE);
            rootView.findViewById(R.id.jobEmptyHeader).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Rebuilds the queries from the current report view, then either creates an adapter or swaps
     * the new cursor into the existing one. force closes the existing adapter first, which is
     * needed when the number of group levels changes, because the adapter's groupCount is fixed at
     * construction.
     */
    private void reload(boolean force) {
        viewStore.clearCache();
        // Status visibility and the default status are refreshed before any binding, so
        // bindJobItem uses the current settings.
        showStatus = FieldRegistry.getSectionField(
                activity, reportView, "JobItemDetails", 0).visible;
        defaultStatus = JobQueries.getJobItemTitle(activity, 0L);
        cursor = queryItems();

        if (force && adapter != null) {
            adapter.close();
            adapter = null;
        }

        // Read only after queryItems has repopulated the queries, so it matches the new grouping.
        int groupCount = reportView.queries.size();
        if (adapter == null) {
            adapter = new JobItemAdapter(activity, cursor, groupCount);
            recyclerView.setAdapter(adapter);

            // If has groups and expand/contracted on start
            if (groupCount > 1) {
                // If there is only one item, expand anyway
                if (cursor.getCount() == 1) {
                    expanded = true;
                }
                if (expanded) {
                    setExpanded(true);
                }
            }
        } else {
            // The existing adapter keeps its groupCount and expansion; only the top-level cursor
            // changes.
            adapter.changeCursor(cursor);
        }

        // Title and empty state follow every reload, since grouping, sorting or data may have
        // changed.
        updateTitle();
        updateEmptyState();
    }

    protected Cursor queryItems() {
        // The source, default sort fields and columns are rewritten on every query, so anything stored in
        // the view is replaced. The columns must include every alias read in bindJobItem and
        // bindGroupHeader.
        reportView.fromClause = "(SELECT * FROM tbtJobItems WHERE tbjiSeqNum != 0)";
        reportView.tableName = "tbtJobItems";
        reportView.defaultSortIds = new long[] {-528L, 788L, 791L};
        ArrayList<Long> list = reportView.columnIds;
        list.clear();
        list.add(792L);
        list.add(789L);
        list.add(1552L);
        list.add(788L);
        list.add(532L);
        list.add(790L);
        list.add(784L);
        // These two keyed columns are the status and priority fields that bindJobItem reads.
        list.add(Long.valueOf(FieldRegistry.makeKey(769, 0)));
        list.add(Long.valueOf(FieldRegistry.makeKey(768, 4)));
        ReportSqlBuilder.populateQueries(activity, reportView);
        // Only the top-level query runs here; deeper levels are fetched through getChildCursor.
        return database.rawQuery(reportView.queries.get(0), null);
    }

    /**
     * Clearing menuPrepared lets the menu refresh that follows skip closing the pop-up while the
     * expand and contract items swap.
     */
    protected void setExpanded(boolean isExpanded) {
        adapter.expandAll(isExpanded);
        expanded = isExpanded;
        menuPrepared = false;
        invalidateMenu();
    }

    private void loadReportState() {
        // groupBy is the report view's own list and sortBy its first entry, so writes to either
        // change reportView directly.
        groupBy = reportView.groupBy;
        sortBy = reportView.sortBy.get(0);
        viewSettings = reportView.findTypeFilter(301).firstValue();
    }

    /**
     * The fade is applied now for the forward transition and again on return through
     * pendingFadeTransition.
     */
    private void openSearch() {
        Intent intent = new Intent(activity, etbJobSearch.class);
        pendingFadeTransition = true;
        activity.startActivity(intent);
        activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * The dialog is shown only if it reports itself ready; setting a status reloads the list.
     */
    public void showStatusPicker(final Long itemId) {
        final JobItemStatusDialog dialog = new JobItemStatusDialog(activity,
                itemId, null, 0, new JobItemStatusDialog.OnStatusSetListener() {
            @Override
            public void onStatusSet(int status, int position) {
                reload(false);
            }
        });
        if (dialog.isReady()) {
            dialog.show();
        }
    }

    /**
     * Looks up the item's job id and description and passes them with the item id to the move
     * screen. Nothing is launched when the item is not found.
     */
    private void moveItem(long itemId) {
        Cursor cursor = JobQueries.queryJobItems(database, itemId);
        if (cursor.moveToFirst()) {
            long jobId = cursor.getLong(cursor.getColumnIndexOrThrow("tbjiJobId"));
            String itemDesc = cursor.getString(cursor.getColumnIndexOrThrow("tbjiDescription"));
            cursor.close();

            Intent intent = new Intent(activity, etbMoveJobItem.class);
            intent.putExtra("etb_extra_job_id", jobId);
            intent.putExtra("etb_extra_job_item_id", itemId);
            intent.putExtra("etb_extra_description", itemDesc);
            AppUtils.launchActivity(activity, intent);
        }
    }

    /**
     * Ids of 0 or below are ignored. When the item has child items, the message warns that they
     * are deleted too. Only the positive button deletes the item tree and reloads.
     */
    private void confirmDelete(final long itemId) {
        if (itemId > 0) {
            String msgPrefix = "";
            boolean hasSubItems = JobQueries.hasChildItems(database, itemId);
            if (hasSubItems) {
                msgPrefix = "NOTE: Delete this item and all of its children?\n\n";
            }
            String msg = msgPrefix + "This will delete job item timesheet data as well.\n\n" +
                    "Are you sure?";
            AppUtils.showYesNoDialog(activity,
                    "Delete This Item", msg,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int button) {
                            if (button == AlertDialog.BUTTON_POSITIVE) {
                                JobQueries.deleteJobItemTree(activity, database, itemId);
                                reload(false);
                            }
                        }
                    });
        }
    }

    /**
     * Saving replaces the stored default view with reportView, including its grouping, sort and
     * filters.
     */
    private void showSaveViewDialog() {
        AlertDialog d = AppUtils.showYesNoDialog(activity,
                "Save Current View", "Save current view as default?",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int button) {
                        if (button == AlertDialog.BUTTON_POSITIVE) {
                            viewStore.saveView(activity, reportView);
                            FlurryLogger.logEvent("JobItemList SAVE_VIEW");
                        }   // else Cancel, do nothing
                    }
                });

        // On API 21 and later, the dialog window gets the holo light frame background.
        if (Build.VERSION.SDK_INT >= 21) {
            d.getWindow().setBackgroundDrawableResource(android.R.drawable.dialog_holo_light_frame);
        }
    }

    /**
     * commit writes the preference synchronously, so the value is stored before the call returns.
     */
    private void setShowFilterOnStart(boolean isOn) {
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean(
                "preferences_show_job_filter_onstart", isOn).commit();
    }

    private void setShowExpandedOnStart(boolean isOn) {
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean(
                "preferences_show_jobs_expanded_onstart", isOn).commit();
    }

    /**
     * The runnable invalidates the options menu, so the show and hide filter items, which depend
     * on filterBar's visibility, are recomputed.
     */
    private void showFilterBar() {
        AppUtils.expandView(filterBar, createMenuRefresher());
    }

    private void hideFilterBar() {
        AppUtils.collapseView(filterBar, createMenuRefresher());
    }

    private void invalidateMenu() {
        activity.invalidateOptionsMenu();
    }

    private Runnable createMenuRefresher() {
        return new Runnable() {
            @Override
            public void run() {
                activity.invalidateOptionsMenu();
            }
        };
    }

    /**
     * position and id are not used; openItem reads the default tag set in bindJobItem.
     */
    public void onItemClick(View view, int position, long id) {
        openItem(view);
    }

    /**
     * Rows with sequence number 0 open the job screen with job item id 0; others open the job item
     * screen for this id. Both screens get the job id and the edit action, and the cursor is
     * closed either way.
     */
    protected void openItem(View view) {
        Long id = (Long) view.getTag();
        Cursor cursor = JobQueries.queryJobItems(database, id);
        if (cursor.moveToFirst()) {
            Long jobId = cursor.getLong(cursor.getColumnIndexOrThrow("tbjiJobId"));
            Long seqNum = cursor.getLong(cursor.getColumnIndexOrThrow("tbjiSeqNum"));
            Intent intent = null;
            if (seqNum == 0) {
                intent = new Intent(activity, etbItemsStripJob.class);
                intent.putExtra("etb_extra_context", "etb_extra_context_job");
                intent.putExtra("etb_extra_job_item_id", 0L);
            } else {
                intent = new Intent(activity, etbItemsStripJobItem.class);
                intent.putExtra("etb_extra_context", "etb_extra_context_job_item");
                intent.putExtra("etb_extra_job_item_id", id);
            }
            intent.setAction(Intent.ACTION_EDIT);
            intent.putExtra("etb_extra_job_id", jobId);
            activity.startActivity(intent);
        }
        cursor.close();
    }

    /**
     * Always consumes the long press so no plain click follows.
     */
    public boolean onItemLongClick(View view, int position, long id) {
        showItemActions((Long) view.getTag());
        return true;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.etb_job_list, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu)
    {
        // Called after onCreate and invalidate
        if (menuPrepared) {
            dismissPopup();
        } else {
            menuPrepared = true;
        }

        // All five items are hidden when there are no job items. Expand and contract need grouping
        // and show opposite to expanded; the two filter items show opposite to the bar's
        // visibility.
        menu.findItem(R.id.etbMenuSearch).setVisible(hasItems);
        menu.findItem(R.id.etbMenuExpand).setVisible(hasItems && reportView.hasGroupBy() && !expanded);
        menu.findItem(R.id.etbMenuContract).setVisible(hasItems && reportView.hasGroupBy() && expanded);
        menu.findItem(R.id.etbMenuJobFilter).setVisible(hasItems && filterBar.getVisibility() != View.VISIBLE);
        menu.findItem(R.id.etbMenuJobHideFilter).setVisible(hasItems && filterBar.getVisibility() == View.VISIBLE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (super.onOptionsItemSelected(item)) {
            return true;
        }

        switch (item.getItemId()) {
            case R.id.etbMenuJobFilter:
                showFilterBar();
                setShowFilterOnStart(true);
                break;
            case R.id.etbMenuJobHideFilter:
                hideFilterBar();
                setShowFilterOnStart(false);
                break;
            // The new expansion is applied to the list and also saved as the start-up preference.
            case R.id.etbMenuContract:
                expanded = false;
                setExpanded(expanded);
                setShowExpandedOnStart(expanded);
                break;
            case R.id.etbMenuExpand:
                expanded = true;
                setExpanded(expanded);
                setShowExpandedOnStart(expanded);
                break;
            case R.id.etbMenuSearch:
                openSearch();
                break;
        }
        return true;
    }

    /**
     * Forwards the chosen action and its parameters to onItemAction; the context argument is not
     * passed on.
     */
    ContextMenu2.ActionListener itemActionListener = new ContextMenu2.ActionListener() {
        @Override
        public void onItemSelected(Context context, int actionId, long itemId,
                                   long param2, long param3, String param4) {
            onItemAction(actionId, itemId, param2, param3, param4);
        }
    };

    /**
     * Closes any open pop-up, then shows the action menu for itemId. The chosen id, 11001 to
     * 11004, comes back through itemActionListener to onItemAction.
     */
    private void showItemActions(long itemId) {
        dismissPopup();
        ContextMenu2 cm = new ContextMenu2(activity, itemActionListener);
        cm.setTitle("Action");
        cm.setFirstId(itemId);
        cm.addItem(11001, 0, "Set Job Item Status", R.drawable.lorry);
        cm.addItem(11002, 0, "Call", R.drawable.badge_action_call);
        cm.addItem(11003, 0, "Move/Copy to Another Job", R.drawable.page_copy);
        cm.addItem(11004, 0, "Delete Job Item", R.drawable.delete);
        cm.show();
    }

    /**
     * Status change and delete first check that the record may be edited and show a toast
     * otherwise. Call opens with the item's job id, and unknown ids return false.
     */
    public boolean onItemAction(int actionId, long itemId, long param2, long param3,
                                String param4) {
        switch (actionId) {
            case 11002:
                Intent intent = new Intent(activity, etbCall.class);
                intent.putExtra("etb_extra_job_id", JobQueries.getJobIdForItem(database, itemId).longValue());
                AppUtils.launchActivity(activity, intent);
                break;
            case 11001:
                if (!AppUtils.canEditRecord(activity, "tbtJobItems", itemId)) {
                    AppUtils.showNoChangesToast(activity);
                    break;
                }
                showStatusPicker(itemId);
                break;
            case 11003:
                moveItem(itemId);
                break;
            case 11004:
                if (!AppUtils.canEditRecord(activity, "tbtJobItems", itemId)) {
                    AppUtils.showNoChangesToast(activity);
                    break;
                }
                confirmDelete(itemId);
                break;
            default:
                return false;
        }
        return true;
    }

    // Pop-up menu for report filter & settings
    View.OnClickListener onSaveReportClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Closes any pop-up before the save dialog so the two are never shown together.
            dismissPopup();
            showSaveViewDialog();
        }
    };

    View.OnClickListener onSelectReportClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            showPopup(0, "", view);
        }
    };

    /**
     * All four anchors call showPopup the same way; the anchor view alone decides the pop-up's
     * content.
     */
    View.OnClickListener onGroupClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            showPopup(0, "", view);
        }
    };

    View.OnClickListener onSortClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            showPopup(0, "", view);
        }
    };

    View.OnClickListener onFilterClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            showPopup(0, "", view);
        }
    };

    /**
     * Returns true only when a visible pop-up was dismissed, which showPopup uses to toggle it.
     */
    public boolean dismissPopup() {
        selectReportView.setBackgroundResource(0);
        if (actionPopup != null && actionPopup.dialog != null && actionPopup.dialog.isShowing()) {
            actionPopup.dialog.dismiss();
            return true;
        }
        return false;
    }

    /**
     * A tap on the anchor whose pop-up is open only closes it; any other tap closes the open
     * pop-up and builds a new one. Entries use action 1 for group fields, 2 for sort fields, 10301
     * for filter values, 10302 for Done, 0 for separators and -1 for headings.
     */
    public void showPopup(long itemId, String param2, View view) {
        if (dismissPopup() && lastAnchor.equals(view)) {
            return;
        }

        // Only the filter anchor turns on filter mode, and only the group anchor gets the Done row
        // and the preselected group ids.
        boolean showFilters = view.equals(filterButton);
        boolean showDoneRow = view.equals(groupView);
        actionPopup = new PopupMenu2(activity, view, popupListener, showFilters, showDoneRow);
        actionPopup.setCallbackId(itemId);
        if (showDoneRow) {
            actionPopup.setSelectedIds(EtbMutableLong.copyArrayToLongs(groupBy));
            actionPopup.setLabel("GROUP BY:");
        }

        if (view.equals(groupView)) {
            actionPopup.addItem(1, 1L, 0L, "None", -1, false, true);
            actionPopup.addItem(1, 788L, 0L, "Job", -1, false, false);
            actionPopup.addItem(0, 0L, 0L, "", -1, false, false);
            actionPopup.addItem(-1, 0L, 0L, "JOB FIELDS:", -1, false, false);
            actionPopup.addItem(1, 674L, 0L, "Client", -1, false, false);
            // Group choices include only visible job fields of system or value-list type, keyed
            // with 513 and the field id. The job item loop below does the same with 769.
            for (com.belvemex.onthejob.items.CustomField f : etbPrefsJobSectionFields.loadSection(
                    activity, "JobDetails", 0L).fields) {
                if (f.visible &&
                        (f.type == com.belvemex.onthejob.items.FieldType.SYSTEM.ordinal() ||
                                f.type == com.belvemex.onthejob.items.FieldType.VALUE_LIST.ordinal())) {
                    long fieldId = FieldRegistry.makeKey(513, f.id);
                    actionPopup.addItem(1, fieldId, 0L, f.prompt, -1, false, false);
                }
            }
            actionPopup.addItem(0, 0L, 0L, "", -1, false, false);
            actionPopup.addItem(-1, 0L, 0L, "JOB ITEM FIELDS:", -1, false, false);
            actionPopup.addItem(1, 789L, 0L, "Item Type", -1, false, false);
            for (com.belvemex.onthejob.items.CustomField f : etbPrefsJobSectionFields.loadSection(
                    activity, "JobItemDetails", 0L).fields) {
                if (f.visible &&
                        (f.type == com.belvemex.onthejob.items.FieldType.SYSTEM.ordinal() ||
                                f.type == com.belvemex.onthejob.items.FieldType.VALUE_LIST.ordinal())) {
                    long fieldId = FieldRegistry.makeKey(769, f.id);
                    actionPopup.addItem(1, fieldId, 0L, f.prompt, -1, false, false);
                }
            }
            actionPopup.addItem(0, 0L, 0L, "", -1, false, false);
            actionPopup.addItem(10302, 0L, 0L, "Done", R.drawable.door_in, false, true);
        } else if (view.equals(sortView)) {
            // Each sort entry starts checked when it equals the current sort value.
            actionPopup.addItem(2, 791L, 0L, "Job Item Line Order", -1, sortBy.value == 791L, true);
            actionPopup.addItem(0, 0L, 0L, "", -1, false, false);
            actionPopup.addItem(-1, 0L, 0L, "JOB FIELDS:", -1, false, false);
            actionPopup.addItem(2, -528L, 0L, "Date Created", -1, sortBy.value == -528L, true);
            actionPopup.addItem(2, 532L, 0L, "Description", -1, sortBy.value == 532L, true);
            for (com.belvemex.onthejob.items.CustomField f : etbPrefsJobSectionFields.loadSection(
                    activity, "JobDetails", 0L).fields) {
                // Sort offers any visible field with an id of 0 or more. Value-list fields are
                // keyed with 513 (769 for job items), all others with 512 (768).
                if (f.id >= 0 && f.visible) {
                    long fieldId = FieldRegistry.makeKey(
                            f.type == com.belvemex.onthejob.items.FieldType.VALUE_LIST.ordinal() ?
                                    513 : 512,
                            f.id);
                    actionPopup.addItem(2, fieldId, 0L, f.prompt, -1, sortBy.value == fieldId, true);
                }
            }
            actionPopup.addItem(0, 0L, 0L, "", -1, false, false);
            actionPopup.addItem(-1, 0L, 0L, "JOB ITEM FIELDS:", -1, false, false);
            actionPopup.addItem(2, 790L, 0L, "Description", -1, sortBy.value == 790L, true);
            actionPopup.addItem(2, 789L, 0L, "Item Type", -1, sortBy.value == 789L, true);
            for (com.belvemex.onthejob.items.CustomField f : etbPrefsJobSectionFields.loadSection(
                    activity, "JobItemDetails", 0L).fields) {
                if (f.id >= 0 && f.visible) {
                    long fieldId = FieldRegistry.makeKey(
                            f.type == com.belvemex.onthejob.items.FieldType.VALUE_LIST.ordinal() ?
                                    769 : 768,
                            f.id);
                    actionPopup.addItem(2, fieldId, 0L, f.prompt, -1, sortBy.value == fieldId, true);
                }
            }
        } else if (view.equals(filterButton)) {
            // Each enabled type filter adds a heading, then one toggle per value carrying the
            // filter's itemId and the value's index, then an end-group entry. onPopupChange uses
            // those two numbers to find the value again.
            for (ReportFilter.TypeFilter typeFilter : reportView.filter.mTypeFilters.values()) {
                if (typeFilter.enabled) {
                    actionPopup.addItem(-1, typeFilter.title);
                    for (int i = 0; i < typeFilter.values.size(); i++) {
                        ReportFilter.ValueFilter valueFilter = typeFilter.values.get(i);
                        actionPopup.addItem(10301, typeFilter.itemId, i, valueFilter.name, -1, valueFilter.isYes.value, false);
                    }
                    actionPopup.addItem(0, "");  // Make end group
                }
            }
            actionPopup.addItem(10302, 0L, 0L, "Done", R.drawable.door_in, false, true);
        }
        actionPopup.show();
        // The anchor is highlighted and remembered for the toggle check and for saving state.
        view.setBackgroundColor(getResources().getColor(R.color.etbColorAccentLight));
        lastAnchor = view;
    }

    public boolean onPopupChange(int actionId, long param1, long param2, long param3, ArrayList<Long> selectedIds) {
        switch (actionId) {
            case 1:
                // Nothing happens when the selection equals the current grouping. Otherwise the
                // ids are logged as hex (for example, [674, 788] gives "[2a2][314]") and written
                // into groupBy, and the list is rebuilt with force because the level count may
                // change.
                if (!EtbMutableLong.arraysEqual(groupBy, selectedIds)) {
                    String groupByString = "";
                    for (long id : selectedIds) {
                        groupByString += "[" + Long.toHexString(id) + "]";
                    }
                    Map<String, String> params = new HashMap<>();
                    params.put("GroupBy", groupByString);
                    FlurryLogger.logEventWithParams("JobItemList GROUP BY", params);
                    EtbMutableLong.createArrayFromLongsWithLimit(groupBy, selectedIds, 1L);
                    reload(true);
                    // menuPrepared is cleared so the resulting menu refresh does not dismiss the
                    // pop-up.
                    menuPrepared = false;
                    invalidateMenu();
                }
                return true;
            case 2:
                // Sorting keeps the level count, so the adapter is kept and only its cursor
                // changes.
                if (sortBy.value != param1) {
                    Map<String, String> params = new HashMap<>();
                    params.put("SortBy", Long.toHexString(param1));
                    FlurryLogger.logEventWithParams("JobItemList SORT BY", params);
                    sortBy.value = param1;
                    reload(false);
                }
                return true;
            case 10301:
                // param1 is the type filter's itemId, used as the map key, and param2 is the
                // value's index, as set in showPopup. XOR with true flips the flag.
                ReportFilter.TypeFilter filter = reportView.filter.mTypeFilters.get((int) param1);
                ReportFilter.ValueFilter valueFilter = filter.values.get((int) param2);
                valueFilter.isYes.value ^= true;
                reload(false);
                return true;
        }
        return false;
    }

    /**
     * Arguments are passed by position, so the second and third reach onPopupChange as param1 and
     * param2 whatever their names here.
     */
    public PopupMenu2.OnActionListener popupListener = new PopupMenu2.OnActionListener() {
        @Override
        public void onItemSelected(int actionId, long fieldId, long textStyle,
                                   long itemId, ArrayList<Long> selectedIds) {
            onPopupChange(actionId, fieldId, textStyle, itemId, selectedIds);
        }
    };

    /**
     * Report views stored under "key_job_item_list"; load and saveView both use that key.
     */
    public static class JobItemListReportViews extends ReportViews {

        public static JobItemListReportViews load(Context context) {
            JobItemListReportViews views = (JobItemListReportViews) ReportViews.load(
                    context, JobItemListReportViews.class, "key_job_item_list");
            // When nothing is stored, a default set is built and stored instead.
            return views == null ? JobItemListReportViews.createDefault(context) : views;
        }

        /**
         * The default view groups by makeKey(513, 0) and then 788, sorts by 791, and carries type
         * filters 301, 202, 302, 303 and 304 before being stored.
         */
        public static JobItemListReportViews createDefault(Context context) {
            JobItemListReportViews views = new JobItemListReportViews();
            ReportView view = new ReportView(views);
            view.name = "Default view";
            view.order = 0;
            view.selectedView = 0;
            view.groupBy.add(new EtbMutableLong(FieldRegistry.makeKey(513, 0)));
            view.groupBy.add(new EtbMutableLong(788L));
            view.sortBy.add(new EtbMutableLong(791L));
            view.addTypeFilter(301);
            view.addTypeFilter(202);
            view.addTypeFilter(302);
            view.addTypeFilter(303);
            view.addTypeFilter(304);
            views.storeView(context, view, true);
            return views;
        }

        public void saveView(Context context, ReportView view) {
            super.saveView(context, view, false, "key_job_item_list");
        }
    }
}
