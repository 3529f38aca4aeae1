package com.belvemex.onthejob.items;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.util.LruCache;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.belvemex.onthejob.AppUtils;
import com.belvemex.onthejob.BaseActivity;
import com.belvemex.onthejob.ContactSync;
import com.belvemex.onthejob.CurrencyFormat;
import com.belvemex.onthejob.JobQueries;
import com.belvemex.onthejob.R;
import com.belvemex.onthejob.dashboard.etbDashTasks;
import com.belvemex.onthejob.etbApplication;
import com.belvemex.onthejob.etbTaskList;
import com.belvemex.onthejob.sync.chat.EtbChatView;
import com.belvemex.onthejob.view.etbCamera;
import com.belvemex.onthejob.view.etbFiles;
import com.belvemex.onthejob.view.etbRecorder;
import com.viewpagerindicator.TabPageIndicator;
import java.util.HashMap;
import java.util.Map;

public abstract class AbstractJobItemsActivity extends JobItemActivity {

    public final static String VOICE_DIR = AppUtils.getAppDataDirectory() + "/data/media/voice/jobitems/";
    public final static String PICTURES_DIR = AppUtils.getAppDataDirectory() + "/data/media/pictures/jobitems/";
    public final static String FILES_DIR = AppUtils.getAppDataDirectory() + "/data/files/jobitems/";

    protected Map<String,Adapter> adapters = new HashMap<String,Adapter>();

    StripJobTreeAdapter changeListener = null;
    private boolean atBottom = true;
    protected TabPagerAdapter pagerAdapter2;
    protected Long lastItemId = 0L;
    protected String descriptionText = "";
    private boolean attachPublic = false;
    protected boolean hasJobContext = false;
    protected boolean hasOpenTasks = false;
    protected int taskCount;
    protected int openTaskCount;
    protected boolean autoSave = true;
    protected HashMap<Long,Boolean> priceByItem = new HashMap<Long,Boolean>();
    protected boolean expandLongText = false;
    protected TabPageIndicator tabIndicator;
    protected ViewPager pager;
    protected View buttonBar;
    protected com.belvemex.onthejob.items.FieldSection fieldDefs;
    protected LruCache<String, Bitmap> bitmapCache = new LruCache<String, Bitmap>(512);
    protected EtbChatView chatView;
    protected LayoutInflater inflater3;
    private ViewSwitcher editSwitcher;
    final Handler handler = new Handler();

    private long[] expandedIds;
    private long[] childIds;
    private boolean editHeaderShown = false;
    private int lastOffset = 0;
    private int lastPosition = 0;
    ViewGroup financeView = null;
    ViewGroup jobView = null;
    ViewGroup manageView = null;
    private boolean financeHintShown = false;

    static private class CursorState {
        long date;
        boolean allDay;
        boolean actual;

        public CursorState () {
            this.date = 0;
            this.allDay = false;
            this.actual = false;
        }
    }

    protected static class ItemViewHolder {
        Long itemId;

        boolean expanded;

        View headerView;
        ImageView actionIcon;
        CheckBox checkBox;
        TextView textView;
        TextView subtitleView;
        TextView costLabel;
        TextView priorityView;
        TextView amountText;
        TextView dateView;
        TextView noteText;
        TextView countView;
        TextView costView;
        TextView amountView;
        TextView addressText;
        TextView badgeView;
        TextView label1;
        TextView label2;
        TextView label3;
        TextView label4;
        TextView label5;
        TextView label6;
        TextView label7;
        TextView label8;

        View topDivider;
        TextView amountView2;
        TextView value2;
        TextView value3;
        TextView value4;
        View footerView;
        View divider2;
        ViewGroup bodyGroup;
        ViewGroup extraGroup;
        ViewGroup detailsContainer;
        ViewGroup rightContainer;
        ImageView leftIcon;
        ImageView rightIcon;
        ViewGroup actionsContainer;
        ViewGroup alarmContainer;
        ViewGroup chargeRow;
        ViewGroup buttonGroup;
        View bottomDivider;

        TextView valueView;
        ViewGroup attachmentContainer;
        ViewGroup cameraContainer;
        ViewGroup recorderContainer;
        ViewGroup fileContainer;

        String itemType;
    }

    protected void openStartupScreen () {
        etbApplication.setShutdownCallback(new etbApplication.ReadyCallback() {
            @Override
            public void onRelease() {
                // The chat view is told about the sync only while the activity is post-resumed.
                // The reload below is posted to handler in every case.
                if (chatView != null && lifecycleState == BaseActivity.LifecycleState.POST_RESUMED) {
                    chatView.onSyncCompleted();
                }
                // The reload is posted through handler, so the database checks and view updates
                // run on the thread that created this activity rather than on the one that called
                // onRelease.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            boolean needsRefresh = false;
                            // A job or item deleted by sync closes the form once the dialog is
                            // dismissed. Nothing is reloaded in that branch.
                            if (jobId > 0 && !JobQueries.jobExists(database, jobId)) {
                                AppUtils.showMessageDialog(context5, "Job Deleted", (CharSequence) "The entire job has been deleted via sync.\n\nThe form will now close.", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        finish();
                                    }
                                });
                            } else if (jobItemId > 0 && !JobQueries.hasJobItem(database, jobItemId)) {
                                AppUtils.showMessageDialog(context5, "Job Item Deleted", (CharSequence) "The entire job item has been deleted via sync.\n\nThe form will now close.", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        finish();
                                    }
                                });
                            } else {
                                if (hasUnsavedChanges) {
                                    String idSelection = "_id = " + jobItemId;
                                    // The item's _syncTimeChanged is compared with lastItemId to
                                    // tell whether sync touched the item while it was being
                                    // edited. A missing row yields 0.
                                    long itemChanged = JobQueries.queryLong(database, "tbtJobItems", "_syncTimeChanged", idSelection, 0L);
                                    // When the form has unsaved edits and the item changed, the
                                    // user is warned before the reload. If nothing changed, the
                                    // edits are left in place and no reload happens.
                                    if (itemChanged != lastItemId || openJobList()) {
                                        lastItemId = itemChanged;
                                        rebuildDrawerItems();
                                        AppUtils.showMessageDialog(context5, "Form Data Updated", (CharSequence) "This form data has changed via sync.\n\nThe form will now reload with synced data.", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                etbTaskList.loadCompletionStates(database, priceByItem);
                                                isStartupActivity();
                                                refreshLayout(false);
                                                releaseMedia();
                                            }
                                        });
                                        // The reload runs only from the dialog's OK button, so the
                                        // code below must not run again right away.
                                        return;
                                    }
                                } else {
                                    needsRefresh = true;
                                }

                                if (needsRefresh) {
                                    etbTaskList.loadCompletionStates(database, priceByItem);
                                    isStartupActivity();
                                    refreshLayout(false);
                                    releaseMedia();
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        });
    }

    private void registerChatRefresh () {
        etbApplication.setExitListener(new com.belvemex.onthejob.ExitListener() {
            @Override
            public void onExit() {
                // The chat refresh is posted to handler so it runs on the thread that created this
                // activity. Errors are printed and ignored.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (chatView != null) {
                                chatView.refresh();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        });
    }

    protected void initViews () {
        // With no saved item (jobItemId 0 or below) the filter uses -1, so the cursor opens empty
        // rather than matching rows with a zero item id.
        String where = "tbscJobItemId = "+(jobItemId>0?jobItemId:-1);
        // Schedule rows are read in display-start order, with _id breaking ties so rows sharing a
        // start keep a stable order.
        Cursor scheduleCursor = database.query("tbtSchedule", null, where, null,
                                            null, null, "tbscDisplayStartDate, _id");
        adapters.put("Schedule", new ScheduleItemAdapter(this, scheduleCursor));

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context5);
        String taskWhere = "tbtsJobItemId = "+(jobItemId>0?jobItemId:-1);
        where = taskWhere;
        // With autoSave on, completed tasks are hidden except those whose ids are keys of
        // priceByItem, so a task ticked off during this session stays in the list.
        if (autoSave) {
            where += " AND (tbtsCompleted=0" + (priceByItem.size() > 0 ? " OR _id IN (" + TextUtils.join(",", priceByItem.keySet()) + ")" : "") + ")";
        }
        String orderBy = etbDashTasks.getSortOrder(prefs);

        Cursor taskCursor = database.query("tbvTasksTasks", null, where, null,
                null, null, orderBy);

        adapters.put("Task", new TaskItemAdapter(this, taskCursor));

        hasOpenTasks = false;
        openTaskCount = 0;
        taskCount = 0;

        if (jobItemId > 0) {
            // counts all tasks of the item, completed ones included
            String query = "SELECT tbtsJobItemId, COUNT(_id), SUM(tbtsCompleted) FROM tbvTasksTasks WHERE "+taskWhere+" GROUP BY tbtsJobItemId";
            Cursor completedCursor = database.rawQuery(query, null);
            // No row comes back when the item has no tasks, and then all three counters keep the
            // zero values set above.
            if (completedCursor.moveToFirst()) {
                taskCount = completedCursor.getInt(1);
                // SUM(tbtsCompleted) is the number of completed tasks, assuming completed is
                // stored as 0 or 1. Example: 5 tasks with 2 done give openTaskCount 3.
                openTaskCount = taskCount - completedCursor.getInt(2);
                // This is true when at least one task is completed. So despite its name,
                // hasOpenTasks is false for an item whose tasks are all still open.
                hasOpenTasks = taskCount > openTaskCount;
            }
            completedCursor.close();
        }
    }

    private void bindRowSeparators(View view, ItemViewHolder holder, Cursor cursor, Long itemId) {
        holder.itemId = itemId;
        // Only the last row of the cursor shows the footer. Every other row shows the bottom
        // divider instead.
        boolean isEnd = cursor.isLast();
        holder.bottomDivider.setVisibility(isEnd ? View.INVISIBLE : View.VISIBLE);
        holder.footerView.setVisibility(isEnd ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Most tags save pending edits before opening another screen, so that screen sees the current
     * data.
     */
    private void onTagClicked(View view, String tag) {
        if (tag.equals("Manage")) {
            gotoEditableSection(view, "Manage");
        }
        else if (tag.equals("Contact")) {
            onScheduleRemoved(0L);
        }
        else if (tag.equals("Job")) {
            gotoEditableSection(view, "Job");
        }
        else if (tag.equals("Location")) {
            if (hasUnsavedChanges) {
                saveIfNeeded();
            }
            showWhereMenu(0L);
        }
        else if (tag.equals("Event")) {
            if (hasUnsavedChanges) {
                saveIfNeeded();
            }
            showWhenMenu(0L);
        }
        else if (tag.equals("Note")) {
            if (hasUnsavedChanges) {
                saveIfNeeded();
            }
            createNote();
        }
        else if (tag.equals("Time")) {
            if (hasUnsavedChanges) {
                saveIfNeeded();
            }
            openTimeActivity(jobItemId);
        }
        else if (tag.equals("Schedule")) {
            if (hasUnsavedChanges) {
                saveIfNeeded();
            }
            openSchedule(jobItemId);
        }
        else if (tag.equals("Task")) {
            if (hasUnsavedChanges) {
                saveIfNeeded();
            }
            createTask(jobItemId);
        }
        else if (tag.equals("ActionNote")) {
            if (hasUnsavedChanges) {
                saveIfNeeded();
            }
            createReminder(jobItemId);
        }
        else if (tag.equals("Finance")) {
            // While editing, the Finance tag only toggles financeHintShown and redraws the current
            // page instead of switching sections.
            if (hasUnsavedChanges) {
                financeHintShown = !financeHintShown;
                pagerAdapter2.refreshCurrent();
            }
            else {
                gotoEditableSection(view, "Finance");
            }
        }
        else if (tag.equals("Items")) {
            // Items can be added only when a tree adapter is attached. Otherwise the tag does
            // nothing.
            if (changeListener != null) {
                if (hasUnsavedChanges) {
                    saveIfNeeded();
                }
                changeListener.addNewItem();
            }
        }
        else if (tag.equals("sms")) {
            sendSmsTo(descriptionText);
        }
    }

    /**
     * Field rows are added to bodyGroup in this order: who, labels, the configured section fields,
     * the company contact, which is inserted at index 0, and then the creator. The method returns
     * true if any row was added.
     */
    private boolean bindUserFields(Context context, Cursor c, ItemViewHolder holder) {
        boolean hasFields = false;
        holder.bodyGroup.setVisibility(View.VISIBLE);

        String who = c.getString(c.getColumnIndexOrThrow("tbjiWho"));

        if (who != null) {
            who = who.trim();
        }

        // An empty or "<Me>" value adds no who row.
        if (!TextUtils.isEmpty(who) && !"<Me>".equals(who)) {

            hasFields = true;

            //add who as first field
            ViewGroup container = (ViewGroup)inflater3.inflate(R.layout.etb_items_strip_list_item_user_field, holder.bodyGroup, false);

            container.setId(context.getResources().getIdentifier("etbJobItemLaborContainer", "id", context.getPackageName()));

            ((TextView)container.findViewById(R.id.label)).setText(hasJobContext ? "Job owner:" : "Assigned To:");
            TextView valueView = (TextView)container.findViewById(R.id.text);

            if (expandLongText) {
                // The line limit of 10000 effectively lifts the cap on lines, so long values are
                // shown in full.
                valueView.setMaxLines(10000);
            }

            valueView.setText(who);

            holder.bodyGroup.addView(container);
        }

        String tag = c.getString(c.getColumnIndexOrThrow("tbjiTags"));

        if (tag != null) {
            tag = tag.trim();
        }

        if (!TextUtils.isEmpty(tag)) {

            hasFields = true;

            ViewGroup container = (ViewGroup)inflater3.inflate(R.layout.etb_items_strip_list_item_user_field, holder.bodyGroup, false);

            container.setId(context.getResources().getIdentifier("etbJobItemTagsContainer", "id", context.getPackageName()));

            ((TextView)container.findViewById(R.id.label)).setText("Labels:");
            TextView valueView = (TextView)container.findViewById(R.id.text);

            if (expandLongText) {
                valueView.setMaxLines(10000);
            }

            valueView.setText(tag);

            holder.bodyGroup.addView(container);
        }

        String title = c.getString(c.getColumnIndex("tbjiTitle"));

        etbPrefsJobSectionFields.displayFieldValues(context5, fieldDefs, holder.bodyGroup, title, expandLongText);

        // This also picks up rows that displayFieldValues added, even when neither the who nor the
        // labels row was shown.
        hasFields |= (holder.bodyGroup.getChildCount() > 0);

        if (hasJobContext) {
            long contactId = c.getLong(c.getColumnIndexOrThrow("_syncOwnerContactId"));
            if (contactId > 0) {
                String contactName = ContactSync.getContactNameForSetup(database, Long.valueOf(contactId));
                if (!TextUtils.isEmpty(contactName)) {
                    ViewGroup container = (ViewGroup) inflater3.inflate(R.layout.etb_items_strip_list_item_user_field, holder.bodyGroup, false);

                    TextView labelView = (TextView)container.findViewById(R.id.label);
                    labelView.setText("Company/Account:");
                    labelView.setTypeface(null, Typeface.BOLD);
                    TextView valueView = (TextView)container.findViewById(R.id.text);
                    valueView.setText(contactName);
                    valueView.setTypeface(null, Typeface.BOLD);
                    valueView.setTextColor(context.getResources().getColor(R.color.etbColorPrimary));

                    holder.bodyGroup.addView(container, 0);
                }
            }

            long creatorId = c.getLong(c.getColumnIndexOrThrow("_syncCreatorContactId"));
            // The creator row is skipped when the creator is also the owner contact, so the same
            // name is not shown twice.
            if (creatorId > 0 && creatorId != contactId) {
                String contactName = ContactSync.getContactNameForSetup(database, Long.valueOf(creatorId));
                if (!TextUtils.isEmpty(contactName)) {
                    ViewGroup container = (ViewGroup) inflater3.inflate(R.layout.etb_items_strip_list_item_user_field, holder.bodyGroup, false);

                    ((TextView)container.findViewById(R.id.label)).setText("Job created by:");
                    TextView valueView = (TextView)container.findViewById(R.id.text);
                    valueView.setText(contactName);
                    valueView.setTextColor(context.getResources().getColor(R.color.etbColorPrimary));
                    holder.bodyGroup.addView(container);
                }
            }
        }

        return hasFields;
    }

    private boolean bindDescriptionAndAttachments (Context context, Cursor c, ItemViewHolder holder) {
        boolean attached = false;
        Long itemId = c.getLong(c.getColumnIndex("_id"));

        String description = c.getString(c.getColumnIndexOrThrow("tbjiDescription"));

        if (description != null) {
            holder.label5.setText(description);
            holder.label5.setVisibility(View.VISIBLE);
            attached = true;
        }

        // Each attachment kind is added only when its flag column equals 1 and the matching files
        // are found on disk.
        if (c.getInt(c.getColumnIndexOrThrow("tbjiHasPictures")) == 1) {
            etbCamera camera = new etbCamera((Activity) context5, true, 65);

            if (camera.loadPictures(PICTURES_DIR, itemId, bitmapCache, false)) {

                // When atBottom is false, the view is only tagged with this activity and the
                // gallery is not filled here.
                if (atBottom) {
                    camera.updateGallery();
                }
                else {
                    camera.setTag(this);
                }

                holder.cameraContainer.addView(camera);
                holder.cameraContainer.setVisibility(View.VISIBLE);

                attached = true;
            }
        }

        if (c.getInt(c.getColumnIndexOrThrow("tbjiHasVoice")) == 1) {
            if (etbRecorder.hasFilesFor(VOICE_DIR, itemId, context5)) {
                etbRecorder ter = new etbRecorder((Activity) context5, true);

                if (atBottom) {
                    ter.setRecordingPath(VOICE_DIR, itemId, false);
                }
                else {
                    ter.setTag(this);
                }

                holder.recorderContainer.addView(ter);
                holder.recorderContainer.setVisibility(View.VISIBLE);

                attached = true;
            }
        }

        // This file check reads tbjiHasPictures again rather than a separate files flag, so
        // external files appear only for items that have the pictures flag set.
        if (c.getInt(c.getColumnIndexOrThrow("tbjiHasPictures")) == 1) {
            if (etbFiles.hasExternalFiles(FILES_DIR, itemId, context5)) {
                etbFiles fv = new etbFiles((Activity) context5);
                fv.bindWithFlags(FILES_DIR, "tbtJobItems", itemId, attachPublic, true);

                fv.setOnAttachFileListener(new com.belvemex.onthejob.view.FileAttachListener() {
                    @Override
                    public void onExpandedChanged(long tag, boolean expanded) {
                        // The expanded state is kept in attachPublic, so the next file view bound
                        // keeps the same expansion.
                        attachPublic = expanded;
                    }

                    @Override
                    public boolean canAttachFiles() {
                        return false;
                    }

                    @Override
                    public void onAttachRequested() {
                    }

                    @Override
                    public void onFilesUpdated() {
                    }
                });

                holder.fileContainer.addView(fv);
                holder.fileContainer.setVisibility(View.VISIBLE);

                attached = true;
            }
        }

        return attached;
    }

    private static void bindDateRange (View view, Context context, Cursor c, TextView dateView, TextView countView) {

        CursorState displayStart = new CursorState();
        CursorState displayFinish = new CursorState();

        displayStart.date = c.getLong(c.getColumnIndexOrThrow("tbscDisplayStartDate"));
        long allDay = c.getLong(c.getColumnIndexOrThrow("tbscDisplayStartAllDay"));
        displayStart.allDay = (allDay == 1);
        displayStart.actual = c.getLong(c.getColumnIndexOrThrow("tbscDisplayStartIsActual")) == 1;

        displayFinish.date = c.getLong(c.getColumnIndexOrThrow("tbscDisplayFinishDate"));
        allDay = c.getLong(c.getColumnIndexOrThrow("tbscDisplayFinishAllDay"));
        displayFinish.allDay = (allDay == 1);
        displayFinish.actual = c.getLong(c.getColumnIndexOrThrow("tbscDisplayFinishIsActual")) == 1;

        // An all-day finish date is moved back by one unit through addToDate before display. With
        // an end stored as exclusive, this makes the shown date the last included day.
        if (displayFinish.allDay) {
            displayFinish.date = AppUtils.addToDate(displayFinish.date, -1,0,0, null);
        }

        String startText = DateUtils.formatDateTime(context,
                displayStart.date,
                DateUtils.FORMAT_SHOW_DATE |
                        DateUtils.FORMAT_NUMERIC_DATE);

        if (!displayStart.allDay) {
            startText += " " + DateUtils.formatDateTime(context,
                    displayStart.date,
                    DateUtils.FORMAT_SHOW_TIME);
        }

        // A date value of 0 hides the text instead of showing the formatted epoch date.
        dateView.setText(displayStart.date == 0 ? null : startText);
        // Actual dates use the header text colour, and planned dates use the smaller text colour.
        dateView.setTextColor(context.getResources().getColor(displayStart.actual ? R.color.etbScreenHeaderTextColor : R.color.etbSmallText));

        String finishText = DateUtils.formatDateTime(context,
                displayFinish.date,
                DateUtils.FORMAT_SHOW_DATE |
                        DateUtils.FORMAT_NUMERIC_DATE);

        if (!displayFinish.allDay) {
            finishText += " " + DateUtils.formatDateTime(context,
                    displayFinish.date,
                    DateUtils.FORMAT_SHOW_TIME);
        }

        countView.setText(displayFinish.date == 0 ? null : finishText);
        countView.setTextColor(context.getResources().getColor(displayFinish.actual ? R.color.etbScreenHeaderTextColor : R.color.etbSmallText));
    }


    private boolean bindCostTotals(Context context, Cursor c, ItemViewHolder holder) {
        long numUnits = !hasJobContext ? c.getLong(c.getColumnIndex("tbjiUnits")) : 0;
        long costTotal = c.getLong(c.getColumnIndex("tbjiCostTotal"));
        long chargeTotal = c.getLong(c.getColumnIndex("tbjiChargeTotal"));
        long jobCostTotal = hasJobContext ? c.getLong(c.getColumnIndex("jobCost")) : 0;
        long jobChargeTotal = hasJobContext ? c.getLong(c.getColumnIndex("jobCharge")) : 0;

        // The cost block is shown only if some total is non-zero. Units count toward this only
        // outside a job context, since numUnits is forced to 0 there.
        boolean needsCharge = (costTotal != 0 || chargeTotal != 0 || jobCostTotal != 0 || jobChargeTotal != 0 || (!hasJobContext && numUnits != 0));

        if (needsCharge) {

            holder.extraGroup.setVisibility(View.VISIBLE);
            holder.attachmentContainer.setVisibility(View.VISIBLE);

            holder.costLabel.setText("Cost:");
            holder.detailsContainer.setVisibility(View.VISIBLE);
            holder.amountText.setText("Sell:");

            if (hasJobContext) {
                holder.amountView2.setText(null);

                holder.value2.setText("Job-level");
                holder.value3.setText("Items");
                holder.value4.setText("Total");

                holder.dateView.setText(CurrencyFormat.formatMoney(jobCostTotal));
                // The item share is the total minus the job-level part. Example: total 500 with
                // job-level 200 shows 300 for items.
                holder.noteText.setText(CurrencyFormat.formatMoney(costTotal - jobCostTotal));
                holder.countView.setText(CurrencyFormat.formatMoney(costTotal));

                holder.costView.setText(CurrencyFormat.formatMoney(jobChargeTotal));
                holder.amountView.setText(CurrencyFormat.formatMoney(chargeTotal - jobChargeTotal));
                holder.addressText.setText(CurrencyFormat.formatMoney(chargeTotal));

                if (chargeTotal != 0) {
                    holder.chargeRow.setVisibility(View.VISIBLE);
                    holder.alarmContainer.setVisibility(View.VISIBLE);
                    // The margin shown is sell minus cost. Example: charge 800 and cost 500 show
                    // 300.
                    holder.badgeView.setText(CurrencyFormat.formatMoney(chargeTotal - costTotal));
                }
            }
            else {
                holder.amountView2.setText("Qty:");
                holder.value2.setText(CurrencyFormat.formatMoney(numUnits));
                holder.value3.setText(null);
                holder.value4.setText(null);

                holder.dateView.setText(CurrencyFormat.formatMoney(costTotal));
                holder.noteText.setText(null);
                holder.countView.setText(null);

                holder.costView.setText(CurrencyFormat.formatMoney(chargeTotal));
                holder.amountView.setText(null);
                holder.addressText.setText(null);
            }
        }

        return needsCharge;
    }


    /**
     * Cached section views and the saved scroll and expansion state are dropped, so the next
     * layout rebuilds them from scratch.
     */
    private void resetState () {
        rebuildDrawerItems();
        editHeaderShown = false;
        manageView = null;
        jobView = null;
        financeView = null;

        lastPosition = 0;
        lastOffset = 0;
        expandedIds = null;
        childIds = null;
    }

    private void setEditMode(boolean active) {
        // The edit flag is set before resetState and the view switch so that both see the new
        // mode.
        hasUnsavedChanges = active;

        resetState();
        updateViewSwitch(active);
        tabIndicator.setTabColors(active ? R.color.etbColorEdit : R.color.etbColorPrimary);
        buttonBar.setVisibility(active ? View.VISIBLE : View.GONE);

        isStartupActivity();
    }

    private void updateViewSwitch(boolean showFormView) {
        // the second child is shown while editing or while the chat tab is current
        int viewIndex = (!showFormView && pagerAdapter2.chatTabIndex != pager.getCurrentItem()) ? 0 : 1;
        // The switch happens only when the child actually changes, so the switcher's transition
        // does not replay.
        if (editSwitcher.getDisplayedChild() != viewIndex) {
            editSwitcher.setDisplayedChild(viewIndex);
        }

        if (showFormView) {
            applyEditTheme();
            AppUtils.fadeInFromBottom(buttonBar, null);
        } else {
            applyPrimaryTheme();
            AppUtils.fadeOutToBottom(buttonBar, null);
        }
    }
}
