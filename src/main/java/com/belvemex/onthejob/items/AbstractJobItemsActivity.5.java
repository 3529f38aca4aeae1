package com.belvemex.onthejob.items;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.support.v4.util.LruCache;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SimpleCursorAdapter;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.belvemex.onthejob.AppUtils;
import com.belvemex.onthejob.ContextMenu2;
import com.belvemex.onthejob.FlurryLogger;
import com.belvemex.onthejob.JobQueries;
import com.belvemex.onthejob.R;
import com.belvemex.onthejob.WorkerPickerDialog;
import com.belvemex.onthejob.etbNote;
import com.belvemex.onthejob.sync.chat.EtbChatView;
import com.belvemex.onthejob.view.etbAutoCompleteTextView;
import com.belvemex.onthejob.view.etbCamera;
import com.belvemex.onthejob.view.etbFiles;
import com.belvemex.onthejob.view.etbRecorder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// Base activity for the job items strip: builds the visible sections, stops media in list rows
// and handles activity results.
public abstract class AbstractJobItemsActivity extends JobItemActivity {
    private static final Boolean DEBUG2 = false;
    private static final Boolean DEBUG_FLAG_B = false;

    public static final String VOICE_DIR    = AppUtils.getAppDataDirectory() + "/data/media/voice/jobitems/";
    public static final String PICTURES_DIR = AppUtils.getAppDataDirectory() + "/data/media/pictures/jobitems/";

    protected List<com.belvemex.onthejob.items.NavEntry> jobSectionConfigs = new ArrayList<>();
    protected Map<String, com.belvemex.onthejob.items.SectionInfo> sectionConfigs;
    protected List<Section> sections = new ArrayList<>();
    protected Map<String, Adapter> adapters = new HashMap<>();
    protected TabPagerAdapter pagerAdapter2;

    StripJobTreeAdapter changeListener = null;

    private boolean pendingCameraReload = false;

    protected ViewPager pager;
    protected EtbChatView chatView;
    protected boolean hasJobContext;

    private etbCamera        mEtbCamera;
    private etbRecorder      mEtbRecorder;
    private etbFiles         mEtbFiles;

    protected com.belvemex.onthejob.items.FieldSection fieldDefs;

    protected long seqNum = 0;
    protected int indent = 0;


    private boolean expandAllText = false;


    protected boolean hasEventData = false;
    protected boolean hasOpenTasks = false;
    protected boolean hasNoteData = false;
    protected boolean actionNoteFilterActive = false;
    protected boolean expandLongText = false;

    /**
     * The limit 512 counts entries, since sizeOf is not overridden here.
     */
    protected LruCache<String, Bitmap> bitmapCache = new LruCache<>(512);

    protected void applyThemeColors(int i, int idx) {
        com.belvemex.onthejob.items.NavEntry nav = jobSectionConfigs.get(i);
        Adapter adapter = adapters.get(nav.name);

        boolean hasData = sectionHasData(nav.name, adapter);
        // In the edit view with a job context, a Finance section that is not checked and has no
        // adapter data is still checked if any item of the job has a nonzero cost or charge total.
        // The query is capped at one row because only existence matters.
        if (hasUnsavedChanges && hasJobContext && !nav.defaultChecked && !hasData){
            if (nav.name.equals("Finance")) {
                String whereClause = "tbjiJobId = " + jobId + " AND ( ifnull(tbjiCostTotal,0) != 0  OR  ifnull(tbjiChargeTotal,0) != 0 )";
                Cursor cursor = database.query("tbtJobItems", new String[]{"_id"}, whereClause, null, null, null, null, "1");
                nav.defaultChecked = (cursor.getCount() > 0);
                cursor.close();
            }
        }
        // Chat is never shown without a job (jobId 0). An unchecked section is skipped when it has
        // no data, and an unchecked sms section is skipped even when it has data.
        if ((jobId == 0 && nav.name.equals("Chat")) ||
                (!nav.defaultChecked && (!hasData || nav.name.equals("sms")) ) ){
            return;
        }
        Section section = new Section();
        com.belvemex.onthejob.items.SectionInfo sInfo = sectionConfigs.get(nav.name);

        section.title = nav.name;
        section.subtitle = nav.subtitle;
        section.count = i;
        section.position =nav.tabIndex;
        section.headerRes = nav.color;
        section.adapter = adapter;

        // Outside the edit view, a section without data reports zero items even if its adapter has
        // rows.
        section.itemCount = hasUnsavedChanges || hasData ? (adapter == null ? 0 : adapter.getCount()) : 0;
        // The Items section starts with no visible rows until the user has turned on expanded text
        // at least once.
        section.visibleCount = section.title.equals("Items") && !expandAllText ? 0 : section.itemCount;

        section.footerCount = sInfo.iconRes;
        section.title2 = sInfo.title;
        section.visible = hasData;
        section.collapsed = sInfo.multiInstance;
        // Only a checked sms section is marked enabled. Every other section gets false here.
        section.enabled = nav.defaultChecked && (nav.name.equals("sms")) ;

        // A negative idx appends the section. Otherwise it is inserted at idx, which must be
        // between 0 and the current size.
        if (idx < 0 )
            sections.add(section);
        else
            sections.add(idx,section);

        if (DEBUG_FLAG_B) Log.e("loadStripSection", "section.type: " + section.title + "   section.hasData: " + section.visible + "   section.size: " + section.itemCount);
    }

    /**
     * A section counts as having data when its adapter has rows. Task, ActionNote and Event also
     * count as having data through their flags with an empty adapter. Items counts its rows
     * through changeListener instead of the adapter.
     */
    private boolean sectionHasData(String  type, Adapter adapter) {
        if (DEBUG_FLAG_B) Log.e("sectionHasData", "type: " + type + "   adapter.getCount(): " + ((adapter == null) ? "null adapter" : adapter.getCount()));

        if (type.equals("Task")) {
            if (adapter == null || (adapter.getCount()== 0 && !hasOpenTasks))
                return false;

        } else if (type.equals("ActionNote")) {
            if (adapter == null || (adapter.getCount()== 0 && !hasNoteData && !actionNoteFilterActive))
                return false;

        } else if (type.equals("Event")) {
            if (adapter == null || (adapter.getCount()== 0 && !hasEventData))
                return false;

        } else if (type.equals("Items")) {
            if (changeListener == null || (changeListener.getAllItemCount() == 0))
                return false;

        } else {

            if (adapter == null || adapter.getCount() == 0)
                return false;

            // Without a job context, the Manage adapter is assumed to be a SimpleCursorAdapter
            // with at least one row. A Who other than blank or "<Me>", any tags, or any custom
            // field value for the title counts as data.
            if (!hasJobContext && type.equals("Manage")) {
                Cursor c = ((SimpleCursorAdapter) adapter).getCursor();
                // The moveToFirst result is not checked here, so an empty cursor would make the
                // following reads throw.
                c.moveToFirst();
                String who = c.getString(c.getColumnIndexOrThrow("tbjiWho"));
                if (who != null) who = who.trim();
                if (!TextUtils.isEmpty(who) && !"<Me>".equals(who))
                    return true;
                String tags = c.getString(c.getColumnIndexOrThrow("tbjiTags"));
                if (tags != null)tags = tags.trim();
                if (!TextUtils.isEmpty(tags))
                    return true;
                String title = c.getString(c.getColumnIndex("tbjiTitle"));
                return etbPrefsJobSectionFields.hasAnyValue(fieldDefs, title);
            } else if (type.equals("Finance")) {
                Cursor c = ((SimpleCursorAdapter) adapter).getCursor();

                // An empty Finance cursor means no data. Only the first row is inspected.
                if (!c.moveToFirst()) return false;

                // Values are read as longs, so fractional amounts below 1 count as zero.
                if (hasJobContext) {
                    if (c.getLong(c.getColumnIndexOrThrow("tbjiCostTotal")) == 0 &&
                            c.getLong(c.getColumnIndexOrThrow("tbjiChargeTotal")) == 0)
                        return false;
                } else {
                    if (c.getLong(c.getColumnIndexOrThrow("tbjiUnits")) == 0 &&
                            c.getLong(c.getColumnIndexOrThrow("tbjiCostUnit")) == 0 &&
                            c.getLong(c.getColumnIndexOrThrow("tbjiCostTotal")) == 0 &&
                            c.getLong(c.getColumnIndexOrThrow("tbjiChargeUnit")) == 0 &&
                            c.getLong(c.getColumnIndexOrThrow("tbjiChargeTotal")) == 0)
                        return false;
                }
            }
        }

        return true;
    }

    private void stopListMedia(AbsListView listView) {
        // The edit view owns single camera and recorder widgets. The list view instead holds one
        // of each per row.
        if (hasUnsavedChanges)
            stopEditMedia(listView);
        else {
            stopChildMedia(listView);
        }
    }

    private void stopEditMedia(AbsListView listView) {
        if (mEtbCamera != null){
            // A non-null tag marks pending changes. The gallery is saved once and the mark cleared
            // before refreshing.
            if (mEtbCamera.getTag() != null) {
                mEtbCamera.updateGallery();
                mEtbCamera.setTag(null);
            }
            mEtbCamera.refreshGallery();
        }
        if (mEtbRecorder != null && mEtbRecorder.getTag() != null) {
            mEtbRecorder.setRecordingPath(VOICE_DIR, jobItemId, true);
            mEtbRecorder.setTag(null);
        }
    }

    private void stopChildMedia(AbsListView listView) {
        for (int i = 0; i < listView.getChildCount(); i++){
            View v = listView.getChildAt(i);
            ItemViewHolder holder = (ItemViewHolder) v.getTag();
            // Expanded rows are skipped, so their media is left untouched.
            if (holder == null || holder.expanded) continue;
            // A container is used only when it holds exactly one child, which is cast directly to
            // the widget type.
            if (holder.cameraContainer != null && holder.cameraContainer.getChildCount() == 1){
                etbCamera etbCamera = (etbCamera) holder.cameraContainer.getChildAt(0);
                if (etbCamera.getTag() != null) {
                    etbCamera.updateGallery();
                    etbCamera.setTag(null);
                }
                etbCamera.refreshGallery();
            }
            if (holder.recorderContainer != null && holder.recorderContainer.getChildCount() == 1) {
                etbRecorder etbRecorder = (etbRecorder) holder.recorderContainer.getChildAt(0);
                if (etbRecorder.getTag() != null) {
                    // The recording path depends on the row's item type. Rows of any other type
                    // just have their tag cleared.
                    if ("Note".equals(holder.itemType))
                        etbRecorder.setRecordingPath(etbNote.voiceNotesDir, holder.itemId, true);
                    else if ("Job".equals(holder.itemType))
                        etbRecorder.setRecordingPath(VOICE_DIR, holder.itemId, true);
                    etbRecorder.setTag(null);
                }
            }
        }
    }

    protected void startJobItemTree(Long itemId) {
        if (DEBUG2) Log.e("startJobItemTree()", "mJobId: " + jobId + "   mJobItemId: " + jobItemId);
        Intent intent = new Intent(context, etbItemsStripJobItem.class);
        intent.setAction("android.intent.action.EDIT");
        // Extras from this activity are forwarded, minus the goto-section and pick-item keys, so
        // the child opens on its own item. It does not jump to a section or go into pick mode.
        if (getIntent().getExtras() != null) {
            intent.putExtras(getIntent().getExtras());
            intent.removeExtra("etb_extra_job_item_goto_section");
        }
        intent.removeExtra("etb_extra_context_action_pick_job_item");
        intent.putExtra("etb_extra_owner_id", ownerId);
        intent.putExtra("etb_extra_job_id", jobId);
        intent.putExtra("etb_extra_job_item_id", itemId);
        intent.putExtra("etb_extra_called_by_parent", true);
        intent.putExtra("etb_extra_edit_view", hasUnsavedChanges);
        // Request code 15 is one of the codes whose result in onResultReceived may adopt a picked
        // job or item.
        AppUtils.startActivityForResult((Activity) context, intent, 15);
        ((Activity) context).overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
    }

    private void showAddMenu() {
        ContextMenu2 menu = new ContextMenu2(context, jobItemListener, true, helpVisible);

        menu.setTitle("Add data");

        for (int i = 0; i < jobSectionConfigs.size(); i++) {
            com.belvemex.onthejob.items.NavEntry nav = jobSectionConfigs.get(i);
            String type = nav.name;
            // Sections already on screen and the Chat, Prefs and Help entries are left out of the
            // add menu. Menu ids are the config index plus 1.
            if (type.equals("Chat") || type.equals("Prefs") || type.equals("Help") || indexOfSection(type) >= 0) continue;
            com.belvemex.onthejob.items.SectionInfo section =  sectionConfigs.get(nav.name);
            menu.addItem(i + 1, 0, section.title, section.iconRes, section.helpKey);
        }
        // Id 0 with an empty title and icon -1 goes between the section entries and Customize,
        // whose id is 10001.
        menu.addItem(0,0,"",-1);
        menu.addItem(10001,0,"Customize", R.drawable.ic_btn_round_settings_v233);
        menu.show2();
    }
    private void scheduleNavigation(int index) {
        String type = jobSectionConfigs.get(index).name;

        if (type.equals("Prefs")) {
            final Intent preferences = new Intent(context, etbPrefsJobSections.class);
            preferences.putExtra("etb_extra_context_job", hasJobContext);
            preferences.putExtra("etb_extra_owner_id", ownerId);

            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

            startActivityForResult(preferences, 1001);
            return;
        }

        if (sections == null) return;

        // These four section types are only scrolled to. All others go through onTagClicked first.
        if (!type.equals("sms") && !type.equals("Manage") && !type.equals("Job") && !type.equals("Finance")){
            onTagClicked((View) null, type);
        }
        // Marking the entry checked keeps the section visible after refreshView rebuilds the list.
        jobSectionConfigs.get(index).defaultChecked = true;
        scrollToSection(type);
    }

    protected void scrollToSection(final String type) {
        // The tab is selected in a second post, so the pager has the rebuilt sections before
        // selectTab runs.
        pager.post(new Runnable() {
            public void run() {
                refreshView(true);
                pager.post(new Runnable() {
                    public void run() {
                        pagerAdapter2.selectTab(type);
                    }
                });
            }
        });
    }

    protected void clearSectionAdapters(){
        // Open cursors behind cursor adapters are closed before the map is emptied. Other adapter
        // types are only dropped.
        for (Map.Entry<String, Adapter> entry : adapters.entrySet()) {
            if (DEBUG2) Log.e("onPostExecute", "Type: " + entry.getKey() + " adapter getCount(): " + entry.getValue().getCount());
            Adapter adapter = entry.getValue();
            if (adapter instanceof  SimpleCursorAdapter){
                Cursor cursor = ((SimpleCursorAdapter) adapter).getCursor();
                if (cursor != null  && ! cursor.isClosed())
                    cursor.close();
            }
        }
        adapters.clear();
    }

    @Override
    protected void onContactSelected(Long pickContactId) {
        // Detaching a contact needs a job screen, meaning no job item band and a nonzero job id,
        // and a nonzero contact id.
        if (!showJobItemBand && jobId != 0 && pickContactId != 0) {
            removeContactLink(pickContactId, jobId);
            reloadData();
        }else
            Toast.makeText(context, "Please Select Detach Action from a Job Screen", Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onLocationDetached(Long locationId) {
        reloadData();
    }

    protected abstract void  reloadData();

    @Override
    protected void onEventDeleted(Long eventId, boolean isEmpty) {
        reloadData();
    }

    @Override
    protected abstract void onMessageDeleted(Long eventId, String title);

    @Override
    protected void onEventRemoved(Long eventId) {
        reloadData();
    }

    @Override
    protected void onScheduleRemoved(Long id) {
        reloadData();
    }

    @Override
    protected void onContactPrimaryChanged(Long newPrimaryContactId) {
        reloadData();
    }

    @Override
    protected void onJobItemRemoved(Long jobItemId) {
        reloadData();
    }

    @Override
    protected void onNoteDeleted(Long id) {
        reloadData();
    }

    protected void onSetupHook() {

    }

    protected abstract void loadSections();

    protected int indexOfSection(String sectionName){
        for (int i = 0; i < sections.size(); i++) {
            if (sections.get(i).title.equals(sectionName)) return i;
        }
        return -1;
    }

    /**
     * A position counts as visible only if fully shown. This assumes a LinearLayoutManager.
     */
    private static boolean isPositionVisible(RecyclerView recyclerView, int position) {
        LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (position < firstVisible) return false;
        if (position == firstVisible) return true;
        return position <= layoutManager.findLastCompletelyVisibleItemPosition();
    }

    private void returnJobItemResult() {
        Intent intent = new Intent();

        intent.putExtra("etb_extra_job_item_id", jobItemId);
        intent.putExtra("etb_extra_job_id", jobId);

        setResult(Activity.RESULT_OK, intent);
    }

    public static void updateJobItemField(Context context, SQLiteDatabase database, Long jobItemId, String value, String fieldType) {
        if (fieldType.equals("JobItemWho")) {
            updateJobItemWho(context, database, jobItemId, value, fieldType);
        } else if (fieldType.equals("JobItemTags")) {
            updateJobItemTags(context, database, jobItemId, value, fieldType);
        }
    }

    public static void updateJobItemWho(Context context, SQLiteDatabase database, Long jobItemId, String value, String fieldType) {
        String whereClause = "_id = " + jobItemId;
        Cursor cursor = database.query("tbtJobItems", null, whereClause, null, null, null, null);
        if (cursor.moveToFirst()) {
            Long contactId = cursor.getLong(cursor.getColumnIndexOrThrow("_syncOwnerContactId"));
            TextView view = new TextView(context);
            // The Who text is built by binding it into a throwaway TextView. The stored value is
            // read back from that view's text, and the "has me" flag from its R.id.etbWho tag. A
            // missing tag stores 0.
            bindWhoField(context, database, view, jobItemId, value, fieldType, contactId);
            ContentValues values = new ContentValues();
            String who = view.getText().toString();
            // Whitespace-only text is stored as NULL, but non-blank text is stored untrimmed.
            values.put("tbjiWho", TextUtils.isEmpty(who.trim()) ? null : who);
            values.put("tbjiWhoHasMe", Integer.valueOf(view.getTag(R.id.etbWho) == null ? 0
                    : ((Integer) view.getTag(R.id.etbWho)).intValue()));
            database.update("tbtJobItems", values, whereClause, null);
            // the first item of a job mirrors its owners onto the job row
            if (cursor.getInt(cursor.getColumnIndexOrThrow("tbjiSeqNum")) == 0) {
                values.clear();
                values.put("tbjbOwners", who);
                database.update("tbtJobs", values,
                        "_id = " + Long.valueOf(cursor.getLong(cursor.getColumnIndexOrThrow("tbjiJobId"))).toString(),
                        null);
            }
        }
        cursor.close();
    }

    public static void updateJobItemTags(Context context, SQLiteDatabase database, Long jobItemId, String value, String fieldType) {
        String whereClause = "_id = " + jobItemId;
        Cursor cursor = database.query("tbtJobItems", null, whereClause, null, null, null, null);
        if (cursor.moveToFirst()) {
            TextView view = new TextView(context);
            bindTagsField(database, view, jobItemId, value, fieldType);
            ContentValues values = new ContentValues();
            String tags = view.getText().toString();
            values.put("tbjiTags", TextUtils.isEmpty(tags.trim()) ? null : tags);
            database.update("tbtJobItems", values, whereClause, null);
            // the first item of a job mirrors its tags onto the job row
            if (cursor.getInt(cursor.getColumnIndexOrThrow("tbjiSeqNum")) == 0) {
                values.clear();
                values.put("tbjbTags", tags);
                database.update("tbtJobs", values,
                        "_id = " + Long.valueOf(cursor.getLong(cursor.getColumnIndexOrThrow("tbjiJobId"))).toString(),
                        null);
            }
        }
        cursor.close();
    }

    @Override
    protected void onResultReceived(int requestCode, final int resultCode, Intent intent, Long pickedContactId, Long pickedJobId, Long pickedJobItemId) {
        switch (requestCode) {
            case 1:
            case 2:
                if (pickedContactId > 0)
                    linkContact(pickedContactId);
                break;

            case 4:
            case 5:
            case 7:
            case 8:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
                if (DEBUG2) Log.e("processActivityResult()", "mJobId: " + jobId + "   mJobItemId: " + jobItemId + "   mIsJobItemContext: " + showJobItemBand + "   selectedJobItemId: " + pickedJobItemId + "   getJobItemIdForJob(mJobId): " + JobQueries.getFirstSeqItemId(database, jobId));
                long prevJobId = jobId;
                long prevJobItemId = jobItemId;
                // A picked job or item is adopted only while none is set yet. In job context, the
                // item becomes the job's first-sequence item.
                if (jobId == 0) jobId = pickedJobId;
                if (jobItemId == 0)
                    if (showJobItemBand) jobItemId = pickedJobItemId;
                    else jobItemId = JobQueries.getFirstSeqItemId(database, jobId);
                // The tree adapter is re-pointed only when the job changed, or, in item context,
                // when the item changed.
                if (jobId != prevJobId || (showJobItemBand && jobItemId != prevJobItemId)) {
                    if (changeListener != null)
                        changeListener.setContext(ownerId, jobId, jobItemId, seqNum, indent);
                }
                break;

            case 60001:
            case 60002:
            case 60003:
                if (whoDialog != null)
                    whoDialog.onActivityResult(requestCode, resultCode, intent);
                break;

            case 62100:
                // Without the description editor there is nothing to host the camera yet. The
                // reload is remembered in pendingCameraReload instead.
                if (descriptionEdit == null) {
                    pendingCameraReload = true;
                    break;
                }
                ensureCameraReady();

                mEtbCamera.loadPictures(PICTURES_DIR, jobItemId, bitmapCache, true);
                // The camera is hidden when the directory holds no pictures for this item.
                mEtbCamera.setVisibility(mEtbCamera.hasPictures() ? View.VISIBLE : View.GONE);
                break;
            case 62101:
                if (this.mEtbFiles != null) {
                    this.mEtbFiles.attachFromIntent(intent);
                    break;
                }
                // A file result with no files widget is logged with the intent URI and dropped.
                FlurryLogger.logEventWithParam("Debug-AttachFile-NullmEtbFiles", "data", intent == null ? "null" : intent.toUri(0));
                break;
            case 62102:
            case 62103:
                if (this.chatView != null) {
                    this.chatView.onActivityResult(requestCode, resultCode, intent);
                    break;
                }
                break;
            case 1001:
                // Code 1001 returns from section preferences, which may have changed which
                // sections are shown.
                refreshLayout(false);

        }
        // Runs for every request code, including ones not handled above.
        invalidateOptionsMenu();
    }

    @Override
    protected void showHelp() {
        helpVisible = true;
        AppUtils.setHelpVisible(this, findViewById(android.R.id.content), helpVisible);
        invalidateOptionsMenu();
    }

    @Override
    protected void hideHelp() {
        helpVisible = false;
        AppUtils.setHelpVisible(this, findViewById(android.R.id.content), helpVisible);
        invalidateOptionsMenu();
    }

    public boolean isExpandLongText() {
        return expandLongText;
    }

    private int maxTextLines() {
        // 10000 lines works as no limit. Collapsed text shows 5 lines.
        return expandLongText ? 10000 : 5;
    }

    protected void toggleExpandText() {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The current state is saved before the dialog, so it also applies at next start whether
        // or not the dialog is shown.
        prefs.edit().putBoolean("preferences_show_job_text_expanded_onstart", expandLongText).commit();

        if (expandLongText && prefs.getBoolean("preferences_show_job_text_expanded_onstart_msg", true)) {

            CheckBox checkBox = (CheckBox) AppUtils.showCheckboxMessageDialog(context, "Expand Long Text", "Normally, only the first few lines of very long text fields are showing.\n\nUse this menu option to expand or contract the entire text.", "Show this message again?",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            CheckBox cb = (CheckBox) ((AlertDialog) dialog).findViewById(R.id.etbDialogCheckbox);
                            boolean showAgain = cb.isChecked();
                            // Unticking the box turns the explanation off for good. It is shown
                            // only when expanding.
                            if (!showAgain)
                                prefs.edit().putBoolean("preferences_show_job_text_expanded_onstart_msg", false).commit();
                        }
                    }).findViewById(R.id.etbDialogCheckbox);
            // The box starts ticked, so just closing the dialog keeps the message on.
            checkBox.setChecked(true);

        }
        if (expandLongText) {
            // expandAllText is never reset here, so collapsing text later leaves Items rows
            // visible.
            expandAllText = true;
        }

        invalidateOptionsMenu();
        refreshView(true);
    }
    protected void openPreferences() {

        final Intent preferences = new Intent(context, etbPrefsJobSections.class);
        preferences.putExtra("etb_extra_context_job", hasJobContext);
        preferences.putExtra("etb_extra_owner_id", ownerId);

        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

        startActivityForResult(preferences, 1001);

    }

    protected abstract void refreshView(boolean refresh);

    protected static class Section {
        int position;
        int count;
        String title = null;
        String subtitle = null;
        String title2 = null;
        int headerRes;
        int itemCount;
        int visibleCount;
        int footerCount;
        Adapter adapter = null;
        boolean visible = false;
        boolean collapsed = false;
        boolean enabled = false;
    }
    protected static class ItemViewHolder {
        TextView alignView;
        CheckBox label1;
        TextView label2;
        TextView label3;
        TextView label4;
        TextView label5;
        TextView label6;
        TextView label7;
        TextView label8;
        TextView  labelView;
        TextView labelSub;
        ImageView statusIcon;
        ImageView actionIcon;
        TextView amountView;
        TextView amountName;
        ViewGroup alarmContainer;
        ViewGroup cameraContainer;
        ViewGroup recorderContainer;
        TextView pdfInfo;
        ViewGroup fileContainer;

        TextView addressText;
        ImageView rightActionIcon;
        ViewGroup detailsContainer;
        ViewGroup actionsContainer;
        ViewGroup rightActionsContainer;
        Long    itemId;
        String  itemType;
        boolean expanded = false;
        ViewGroup buttonsContainer;
        View headerDivider;
        TextView costView;
        TextView priceView;
        TextView dateView;
        View topDivider;
        View bottomDivider;
        ViewGroup chargeRow;
        TextView counterTV;
        TextView subjectView;
        TextView amountText;
        TextView noteText;
        View footer;
        TextView titleView;
        TextView timeView;
        TextView whoView;
        TextView tagsView;
        ViewGroup headerContainer;
        ViewGroup whoContainer;
        ViewGroup tagsContainer;
        View separator;
    }

    private WorkerPickerDialog whoDialog = null;
    private etbAutoCompleteTextView  descriptionEdit = null;

}
