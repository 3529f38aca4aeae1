package com.belvemex.onthejob.items;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.util.LruCache;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SimpleCursorAdapter;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.belvemex.onthejob.AppUtils;
import com.belvemex.onthejob.JobQueries;
import com.belvemex.onthejob.R;
import com.belvemex.onthejob.TagSelectDialog;
import com.belvemex.onthejob.WorkerPickerDialog;
import com.belvemex.onthejob.common.ItemSections;
import com.belvemex.onthejob.view.RippleView;
import com.belvemex.onthejob.view.etbAutoCompleteTextView;
import com.belvemex.onthejob.view.etbCamera;
import com.belvemex.onthejob.view.etbFiles;
import com.belvemex.onthejob.view.etbRecorder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class AbstractJobItemsActivity extends JobItemActivity {

    private static final Boolean DEBUG2 = false;

    public static final String VOICE_DIR = AppUtils.getAppDataDirectory() + "/data/media/voice/jobitems/";
    public static final String PICTURES_DIR = AppUtils.getAppDataDirectory() + "/data/media/pictures/jobitems/";
    public static final String FILES_DIR = AppUtils.getAppDataDirectory() + "/data/files/jobitems/";

    protected StripPagerAdapter pagerAdapter2;
    protected int itemType;
    protected boolean hasJobContext;
    protected ViewPager pager;

    protected Map<String, Adapter> adapters = new HashMap<String, Adapter>();

    private boolean pendingCameraReload = false;
    private boolean attachPublic = false;
    private boolean editHeaderShown = false;
    /**
     * Tag and worker ids read from the saved state; they stay null when nothing was saved and are
     * cleared once applied.
     */
    private long[] expandedIds;      // Saved tag ids
    private long[] childIds;         // Saved worker ids
    ViewGroup editHeaderView = null;

    protected LayoutInflater inflater3;
    ViewGroup manageView = null;
    private etbCamera cameraView;
    private etbRecorder recorderView;
    private etbFiles filesView;

    private SparseArray<Parcelable> detailsState;
    private SparseArray<Parcelable> pagerStates;
    private SparseArray<Parcelable> financeState;

    private Long newItemId = 0L;
    /**
     * LruCache without a sizeOf override counts entries, so this holds up to 512 bitmaps.
     */
    protected LruCache<String, Bitmap> bitmapCache = new LruCache<String, Bitmap>(512);
    private int lastPosition = 0;
    private int lastOffset = 0;

    private String currentTag = null;
    private TextView whoView = null;
    private TextView tagsView = null;
    private ViewGroup detailsContainer = null;
    private WorkerPickerDialog whoDialog = null;
    private TagSelectDialog tagsDialog = null;

    View.OnClickListener whoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (canEdit) {
                whoDialog = new WorkerPickerDialog(activityContext, (TextView) view, "JobItemWho",
                        true, ownerId);
                whoDialog.show();
            } else {
                AppUtils.showNoChangesToast(activityContext);
            }
        }
    };

    View.OnClickListener tagsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (canEdit) {
                tagsDialog = new TagSelectDialog(activityContext, (TextView) view, "JobItemTags", ownerId);
                tagsDialog.show();
            } else {
                AppUtils.showNoChangesToast(activityContext);
            }
        }
    };

    ViewGroup jobView = null;
    private String descriptionText2 = null;
    private etbAutoCompleteTextView descriptionEdit = null;

    private boolean atBottom = true;

    com.belvemex.onthejob.view.OnTakePictureListener cameraListener = new com.belvemex.onthejob.view.OnTakePictureListener() {
        @Override
        public void onBeforeTakePicture() {
            initNewItemId();
        }

        @Override
        public void onPictureDeleted() {
            finishPictureCapture(cameraView.hasPictures());
        }
    };
    com.belvemex.onthejob.view.RecordListener recorderListener = new com.belvemex.onthejob.view.RecordListener() {
        @Override
        public void onRecordStarted() {
            initNewItemId();
        }

        @Override
        public void onRecordStopped() {
            ensureCameraReady();
        }

        @Override
        public void onSegmentDeleted() {
            finishPictureCapture(recorderView.hasRecordings());
        }
    };

    ViewGroup financeView = null;

    private ViewGroup ensureDetailsViewGroup() {
        return manageView;
    }

    /**
     * Binds the Manage section: the optional company picker for a new job, the worker and tag
     * fields, and the preference-driven custom fields. It may run again after every refreshLayout,
     * so dialogs left open are pointed at the newly bound views.
     */
    public void bindEditDetailsView(final View view, final Context context, Cursor cursor) {

        // A cursor that is null or positioned before its first row means a new item with nothing
        // to load.
        final boolean hasData = cursor != null && cursor.getPosition() >= 0;

        detailsContainer = (ViewGroup) view.findViewById(R.id.etbJobEditDetails);
        if (hasJobContext && jobId == 0L) {
            final List<JobQueries.CompanyEntry> companies = JobQueries.listCompanies(context);
            // With zero or one company there is no choice to offer, so ownerId is reset to 0 and
            // no spinner is added.
            if (companies.size() <= 1) {
                // No need to show for just one company
                ownerId = 0L;
            } else {
                // Add new job to a company spinner
                final TextView label = (TextView) inflater3.inflate(R.layout.etb_standard_field_prompt, detailsContainer, false);
                label.setText("Add this new job to Company/Account:");
                detailsContainer.addView(label);
                final Spinner companySpinner = (Spinner) inflater3.inflate(R.layout.etb_custom_spinner, detailsContainer, false);
                AppUtils.populateSpinner(context, companySpinner, companies, ownerId, "Add this new job to Company/Account:");
                companySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                        // Compare previous and selected companies
                        final long selectedOwnerId = companies.get(i).ownerId;
                        // Re-selecting the current company is ignored. This also makes the revert
                        // in the negative branch harmless, because setSelection back to the
                        // current owner fires this listener with an equal id.
                        if (selectedOwnerId != ownerId) {
                            if (hasAnyData()) {
                                // Ask before discarding entered data
                                AppUtils.showMessageDialog(activityContext, "Change Company", "You are changing the job's company/account.\nHowever, this action re-initializes the job fields and all entered data will be lost.\n\nDo you want to proceed with the change?", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        switch(i) {
                                            case DialogInterface.BUTTON_POSITIVE :
                                                // Reset owner, reinitialize
                                                ownerId = selectedOwnerId;
                                                // refreshLayout rebinds every section for the new
                                                // owner, which is why the user is warned that
                                                // entered data is lost.
                                                refreshLayout(false);
                                                break;
                                            case DialogInterface.BUTTON_NEGATIVE :
                                                // Revert spinner to original company
                                                for(int index = 0; index < companies.size(); index++) {
                                                    if (companies.get(index).ownerId == ownerId) {
                                                        companySpinner.setSelection(index);
                                                        break;
                                                    }
                                                }
                                                break;
                                        }

                                    }
                                });
                            } else {
                                ownerId = selectedOwnerId;      // Save changed company
                                refreshLayout(false);       // Reinitialize company fields
                            }
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {}

                });
                detailsContainer.addView(companySpinner);
            }
        }

        // Worker picker
        whoView = (TextView) view.findViewById(R.id.etbJobItemWho);
        whoView.setOnClickListener(whoClickListener);
        // Set worker tag
        bindWhoField(activityContext, database, whoView, jobItemId, "JobItemWho",
                "JobItemWho", ownerId);
        whoView.setHint(hasJobContext? "Add job owners" : "Add workers");
        // The worker list stored as the view's tag by bindWhoField is kept as a comma-joined
        // snapshot of the ids shown at bind time.
        currentTag = TextUtils.join(",", (List) whoView.getTag());
        // A picker opened before a relayout still points at the old TextView; it is redirected so
        // its result lands in the visible field.
        if (whoDialog != null) {
            whoDialog.setWhoView(whoView);
        }

        // Load tags from tbxr
        tagsView = (TextView) view.findViewById(R.id.etbJobItemTags);
        tagsView.setOnClickListener(tagsClickListener);
        loadLinkedIds(database, tagsView, jobItemId, "JobItemTags",
                "JobItemTags");
        if (tagsDialog != null) {
            tagsDialog.setTagView(tagsView);
        }

        // Init custom fields
        String titleText = null;
        if (hasData) {
            titleText = cursor.getString(cursor.getColumnIndexOrThrow("tbjiTitle"));
            if (DEBUG2)Log.e("bindEditDetailsView", "Custom data: " + titleText);
        }
        String prefSection = hasJobContext ? "JobDetails" : "JobItemDetails";

        RecyclerView managePager = pagerAdapter2.getStripList("Manage");

        etbPrefsJobSectionFields.attachFieldViews(this, prefSection, ownerId, detailsContainer, titleText, managePager);

    }

    /**
     * Shows the item's workers in whoView. A new item (jobItemId 0) passes null ids, so only the
     * default worker row found or created for the owner is shown.
     */
    private static void bindWhoField(Context context, SQLiteDatabase database, TextView whoView, Long jobItemId,
                                     String subMaster, String subSlave, Long ownerId) {
        // Load worker list from tbxr
        final List<Long> whoIds = jobItemId != 0 ?
                JobQueries.listJobItemXrefIds(context, database, jobItemId, subMaster, subSlave) : null;

        // Appends list of workers to whoView
        Long whatId = WorkerPickerDialog.findOrCreateWorkerRow(context, database,
                subSlave, ownerId);
        WorkerPickerDialog.updateWhoView(context, database, whoView, whoIds,
                whatId, true);
        // Copies the integer tag that updateWhoView stores under etbWho into the etbJobItemWho
        // slot. The cast unboxes, so that tag must be set by the call above.
        whoView.setTag(R.id.etbJobItemWho, (int) (Integer) whoView.getTag(R.id.etbWho));
    }

    /**
     * Collects the ids linked to the item under the given master and slave sub-names, stores the
     * list as the view's untyped tag (read back by saveViewState) and shows the selection.
     */
    private static void loadLinkedIds(SQLiteDatabase database, TextView view, Long jobItemId, String subMaster, String subSlave) {
        List<Long> linkedIds = new ArrayList<Long>();
        Cursor cursor = database.query("tbvTablesWithXref", null,
                "tbxrMasterName = 'tbtJobItems'" +
                        " AND tbxrMasterId = " + jobItemId.toString() +
                        " AND tbxrMasterSubName = '" + subMaster +
                        "' AND tbxrSlaveSubName = '" + subSlave + "'", null, null, null, null);
        while (cursor.moveToNext()) {
            linkedIds.add(cursor.getLong(cursor.getColumnIndexOrThrow("_id")));
        }
        cursor.close();
        view.setTag(linkedIds);
        TagSelectDialog.bindSelection(database, view, linkedIds);
    }

    private void bindWhatCursor(ViewGroup group) {

        // Load description from cursor
        Adapter adapter = adapters.get("Job");
        if (adapter != null) {
            Cursor cursor = ((SimpleCursorAdapter) adapter).getCursor();
            bindWhatView(ensureWhatView(0, null, group), activityContext, cursor);
        }
    }

    /**
     * The view is inflated once and reused for every later bind, so entered text and listeners
     * live as long as the activity. The view_type tag marks it (10 here, 9 for details, 11 for
     * finance).
     */
    private View ensureWhatView(int viewType, View convertView, ViewGroup container) {
        View view = convertView;
        if (convertView == null || jobView == null) {
            // Lazy inflate
            if (jobView == null) {
                jobView = (ViewGroup) inflater3.inflate(R.layout.etb_job_edit_what, editHeaderView, false);
                jobView.setTag(R.id.view_type, 10);
            }
            view = jobView;
        }
        return view;
    }

    /**
     * Binds the description, autocomplete and the three attachment strips. Each strip starts
     * hidden and is only shown when it has content for this item.
     */
    public void bindWhatView(final View view, final Context context, final Cursor cursor3) {
        // Load description from cursor
        final boolean hasData = cursor3 != null && cursor3.getPosition() >= 0;
        descriptionEdit =  (etbAutoCompleteTextView) view.findViewById(R.id.etbJobItemDescription);

        descriptionText2 = null;
        if (hasData) {
            descriptionText2 = cursor3.getString(cursor3.getColumnIndexOrThrow("tbjiDescription"));
        }
        descriptionEdit.setTextNoDropdown(descriptionText2);

        // Fill unique descriptions for autocomplete
        loadDescriptionSuggestions();

        // Show photos
        cameraView = (etbCamera) view.findViewById(R.id.etbCamera);
        cameraView.setOnTakePictureListener(cameraListener);
        cameraView.setVisibility(etbCamera.GONE);

        recorderView = (etbRecorder) view.findViewById(R.id.etbRecorder);
        recorderView.setOnRecordListener(recorderListener);
        recorderView.setVisibility(etbRecorder.GONE);

        filesView = (etbFiles) view.findViewById(R.id.etbFiles);
        filesView.setOnAttachFileListener(filesListener);
        filesView.setVisibility(View.GONE);

        // A new item has jobItemId 0 until its first attachment creates a row; newItemId then
        // supplies the id, so media already captured stays visible after a rebind.
        final Long justGeneratedId = jobItemId != 0 ? jobItemId : newItemId;
        if (justGeneratedId != 0) {
            // Existing or just generated id
            if (cameraView.loadPictures(PICTURES_DIR, justGeneratedId, bitmapCache, false)) {
                // Scrolling to the last picture only happens when the list is at the bottom;
                // otherwise a marker object is set as the tag instead, and the recorder follows
                // the same rule.
                if (atBottom) {
                    cameraView.scrollToLast();
                } else {
                    cameraView.setTag(new Object());
                }
            }
            cameraView.setVisibility(cameraView.hasPictures() ? etbCamera.VISIBLE : etbCamera.GONE);

            if (atBottom) {
                recorderView.loadRecordings(VOICE_DIR, justGeneratedId, false);
            } else {
                recorderView.setTag(new Object());
            }
            recorderView.setVisibility(etbRecorder.hasFilesFor(VOICE_DIR, justGeneratedId, activityContext) ? etbRecorder.VISIBLE : etbRecorder.GONE);

            filesView.loadFiles(FILES_DIR, "tbtJobItems", justGeneratedId, attachPublic, false);
            filesView.setVisibility(etbFiles.hasExternalFiles(FILES_DIR, justGeneratedId, activityContext) ? View.VISIBLE : View.GONE);
        }

    }

    /**
     * The inner query takes the 50 most recently changed descriptions of this item type, excluding
     * the item itself. The outer grouping keeps each distinct text once with its latest date, and
     * sectionClause limits the result to 10.
     */
    private void loadDescriptionSuggestions() {
        // Most recent descriptions of the same item type, excluding this item
        String fromClause = "(SELECT _id, tbjiDescription,tbjiRecDateChanged" +
                " FROM tbtJobItems WHERE tbjiItemType=" + itemType + " AND _id != " + jobItemId +
                " ORDER BY tbjiRecDateChanged DESC LIMIT 50)";
        String colClause = "SELECT MAX(_id) AS _id, tbjiDescription,";
        String colClause2 = "    MAX(tbjiRecDateChanged) AS tbjiRecDateChanged FROM ";
        final String sectionClause = " GROUP BY tbjiDescription ORDER BY tbjiRecDateChanged DESC LIMIT 10";

        final String autoCompleteSql = colClause + colClause2 + fromClause;
        // Posted so the autocomplete is set up after the current binding pass. The null check
        // covers a field that has gone before the runnable runs.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                if (descriptionEdit != null) {
                    descriptionEdit.initialize((Activity) activityContext, "tbjiDescription",
                            autoCompleteSql, sectionClause, jobView);
                }
            }
        });
    }

    protected void rebuildDrawerItems() {
        if (recorderView != null) {
            recorderView.stopPlaying();
            recorderView.stopRecording();
        }
    }

    /**
     * Returns true only if one of the media views had an open view to close. Because of
     * short-circuiting, at most one is closed per call, and false is returned while any view is
     * not yet bound.
     */
    protected boolean openJobList() {
        return cameraView != null && recorderView != null && filesView != null  &&
                (
                    cameraView.closeOpenViews() ||
                    recorderView.closeOpenViews() ||
                    filesView.closeOpenViews()
                );
    }

    protected void releaseMedia() {
        if (recorderView != null) {
            recorderView.release();
        }
        if (cameraView != null) {
            cameraView.release();
        }
        if (filesView != null) {
            filesView.release();
        }
    }

    /**
     * The item row is created at the first picture or recording of a new item, so the media files
     * have an id to be stored under. Once newItemId is set, later calls do nothing.
     */
    private void initNewItemId() {
        // Create the item row before the first attachment of a new item
        if (jobItemId == 0 && newItemId == 0) {
            newItemId = JobQueries.insertEmptyJobItem(database);
            cameraView.loadPictures(PICTURES_DIR, newItemId, bitmapCache, true);
            recorderView.loadRecordings(VOICE_DIR, newItemId, true);
            filesView.setItemId(FILES_DIR, "tbtJobItems", newItemId);
        }
    }

    private void ensureCameraReady() {
        updateMediaViews();
        AppUtils.autoSendSync(activityContext);
    }

    /**
     * When the last attachment is removed, the item is saved and the layout is rebuilt so the now
     * empty strip disappears. A sync is sent in every case.
     */
    private void finishPictureCapture(boolean hasAttachedFiles) {
        // Check if last attachment removed
        if (!hasAttachedFiles) {
            saveIfNeeded();
            refreshLayout(true);
        }
        AppUtils.autoSendSync(activityContext);

    }

    private void bindFinanceCursor(ViewGroup group) {
        // Load cost and amount
        Adapter adapter = adapters.get("Finance");
        if (adapter != null) {
            final Cursor cursor = ((SimpleCursorAdapter) adapter).getCursor();
            bindFinanceFields(ensureFinanceView(0, null, group), activityContext, cursor);
        }
    }

    private View ensureFinanceView(int viewType, View convertView, ViewGroup container) {
        View view = convertView;
        if (convertView == null || financeView == null) {
            // Lazy inflate
            if (financeView == null) {
                financeView = (ViewGroup) inflater3.inflate(R.layout.etb_job_edit_finance, editHeaderView, false);
                financeView.setTag(R.id.view_type, 11);
            }
            view = financeView;
        }
        return view;
    }

    protected static class ItemViewHolder {
        TextView label1;
        TextView label2;
        TextView label3;
        ViewGroup iconGroup;
        TextView label4;
        TextView label5;
        TextView label6;
        TextView label7;
        ViewGroup bodyGroup;
        ViewGroup cameraContainer;
        TextView label8;
        ViewGroup recorderContainer;
        ViewGroup fileContainer;
        ViewGroup attachmentContainer;
        ViewGroup alarmContainer;
        ImageView leftIcon;
        ImageView rightIcon;
        ViewGroup extraGroup;
        ImageView actionIcon;
        CheckBox checkBox;
        View topDivider;
        View bottomDivider;
        View divider2;
        String itemType;
        Long itemId;
        TextView dateView;
        TextView timeView;
        TextView value2;
        TextView value3;
        TextView value4;
        TextView value6;
        TextView value7;
        TextView value8;
        View headerView;
        ViewGroup actionsContainer;
        View footerView;
        ViewGroup buttonGroup;
        TextView priceView;
        TextView amountText;
        TextView noteText;
        TextView costLabel;
        ViewGroup chargeRow;
        TextView costView;
        TextView amountView;
        TextView badgeView;
        TextView priorityView;
        ViewGroup detailsContainer;
        TextView countView;
        boolean expanded = false;
    }

    /**
     * Binds all three sections from their cursors, then overlays any state saved across
     * recreation. Each saved piece is cleared after use, so it is applied only once.
     */
    private void restoreViewState(ViewGroup group) {
        // Refresh fields from cursor
        bindManageCursor(group);
        bindWhatCursor(group);
        bindFinanceCursor(group);

        if (detailsState != null) {
            manageView.restoreHierarchyState(detailsState);
            detailsState = null;
        }
        if (pagerStates != null) {
            jobView.restoreHierarchyState(pagerStates);
            pagerStates = null;
        }
        if (financeState != null) {
            financeView.restoreHierarchyState(financeState);
            financeState = null;
        }
        // Saved worker and tag ids are applied after binding, so the selection as edited wins over
        // the values stored in the database.
        if (childIds != null) {
            // Restore selected workers
            TextView whoView = (TextView) manageView.findViewById(R.id.etbJobItemWho);
            List<Long> childIds2 = new ArrayList<Long>();
            for(int i = 0; i < childIds.length; i++) {
                childIds2.add(childIds[i]);
            }
            Long whoId = WorkerPickerDialog.findOrCreateWorkerRow(activityContext, database,
                    "JobItemWho", ownerId);
            WorkerPickerDialog.updateWhoView(activityContext, database, whoView, childIds2, whoId, true);

            childIds = null;
        }
        if (expandedIds != null) {
            // Restore selected tags
            TextView tagsView = (TextView) manageView.findViewById(R.id.etbJobItemTags);
            List<Long> childIds2 = new ArrayList<Long>(expandedIds.length);
            for(int i = 0; i < expandedIds.length; i++) {
                childIds2.add(expandedIds[i]);
            }
            TagSelectDialog.bindSelection(database, tagsView, childIds2);
            expandedIds = null;
        }
        // A saved focus id of 0 means nothing was focused. The view is looked up in the details,
        // job and finance sections in turn.
        if (lastPosition != 0) {
            View focusedView = manageView.findViewById(lastPosition);
            if (focusedView == null) {
                focusedView = jobView.findViewById(lastPosition);
            }
            if (focusedView == null) {
                focusedView = financeView.findViewById(lastPosition);
            }
            if (focusedView != null) {
                // Restore input focus and cursor location
                focusedView.requestFocus();
                if (focusedView instanceof EditText) {
                    ((EditText) focusedView).setSelection(
                            Math.min(lastOffset, ((EditText) focusedView).getText().length()));
                }
            }
            lastPosition = 0;
            lastOffset = 0;
        }
        // A deferred picture reload runs only once, here, after the views exist.
        if (pendingCameraReload) {
            ensureCameraReady();
            cameraView.loadPictures(PICTURES_DIR, jobItemId, bitmapCache, true);
            cameraView.setVisibility(cameraView.hasPictures() ? etbCamera.VISIBLE : etbCamera.GONE);
            pendingCameraReload = false;
        }
        editHeaderShown = true;
    }

    /**
     * State is written only when there are unsaved changes and all three section views have been
     * inflated; otherwise the sections are rebuilt from the database.
     */
    private void saveViewState(Bundle bundle) {
        if (hasUnsavedChanges && manageView != null && jobView != null && financeView != null) {
            SparseArray<Parcelable> sa0, sa1, sa2;
            sa0 = new SparseArray<Parcelable>();
            manageView.saveHierarchyState(sa0);
            bundle.putSparseParcelableArray("mEditDetailsView", sa0);
            sa1 = new SparseArray<Parcelable>();
            jobView.saveHierarchyState(sa1);
            bundle.putSparseParcelableArray("mEditWhatView", sa1);
            sa2 = new SparseArray<Parcelable>();
            financeView.saveHierarchyState(sa2);
            bundle.putSparseParcelableArray("mEditFinanceView", sa2);

            TextView whoView = (TextView) manageView.findViewById(R.id.etbJobItemWho);
            // The tag holds the List<Long> set when the field was bound. It is converted to long[]
            // because a Bundle cannot store a List<Long> directly.
            List<Long> whoIds = (List<Long>) whoView.getTag();
            if (whoIds != null) {
                long[] ids = new long[whoIds.size()];
                for (int i = 0; i < whoIds.size(); i++) {
                    ids[i] = whoIds.get(i);
                }
                bundle.putLongArray("mWho", ids);
            }
            TextView tagsView = (TextView) manageView.findViewById(R.id.etbJobItemTags);
            List<Long> tagIds = (List<Long>) tagsView.getTag();
            if (tagIds != null) {
                long[] ids = new long[tagIds.size()];
                for (int i = 0; i < tagIds.size(); i++) {
                    ids[i] = tagIds.get(i);
                }
                bundle.putLongArray("mTags", ids);
            }
            // Save focused view and cursor position
            View view = getCurrentFocus();
            if (view != null) {
                int viewId = view.getId();
                int cursorPos = 0;
                if (view instanceof EditText) {
                    cursorPos = ((EditText) view).getSelectionStart();
                }
                bundle.putInt("mEditedFocusId", viewId);
                bundle.putInt("mEditedCursorLoc", cursorPos);
            }
        }
    }

    /**
     * A missing key leaves the matching field null, or 0 for the focus id and offset, and the
     * restore step treats those values as nothing to restore.
     */
    private void readSavedState(Bundle savedInstanceState) {
        Bundle bundle = savedInstanceState;
        // Read saved state
        if (bundle != null) {
            detailsState = bundle.getSparseParcelableArray("mEditDetailsView");
            pagerStates = bundle.getSparseParcelableArray("mEditWhatView");
            financeState = bundle.getSparseParcelableArray("mEditFinanceView");
            expandedIds = bundle.getLongArray("mTags");
            childIds = bundle.getLongArray("mWho");
            lastPosition = bundle.getInt("mEditedFocusId");
            lastOffset = bundle.getInt("mEditedCursorLoc");
        }
    }

    /**
     * Packs the section's index in ItemSections.tabNames into the top byte and adds 1, so for
     * index 2 the key is (2 << 56) + 1 = 0x0200000000000001. gotoEditableSection looks up this key
     * in the strip and falls back to key - 1 when it is absent.
     */
    private long makeSectionKey(String section) {
        // Section index in the top byte
        return ((long) ItemSections.tabNames.indexOf(section) << 56) + 1;
    }

    /**
     * Switches to edit mode and scrolls the section's strip so the editable row for the section
     * sits where the clicked row was, then plays a ripple on it.
     */
    private void gotoEditableSection(View clickedView, final String section) {
        // Find the list row that holds the clicked view
        View the_view = clickedView;
        while (the_view != null) {
            ViewParent parentView = the_view.getParent();
            if (parentView instanceof RecyclerView) {
                break;
            }
            the_view = (View) parentView;
        }
        if (the_view == null) {
            return;
        }
        ItemViewHolder holder = (ItemViewHolder) the_view.getTag();
        final long key = makeSectionKey(section);
        // An expanded row is anchored by its bottom edge, a collapsed one by its top edge, so the
        // edit row appears at the same screen offset.
        final int offset = holder.expanded ? the_view.getBottom() : the_view.getTop();

        // refreshLayout rebuilds the strips, so positions are only looked up in the posted
        // runnable, after that rebuild has been queued.
        setEditMode(true);
        refreshLayout(true);

        pager.post(new Runnable() {
            @Override
            public void run() {
                ViewGroup editableView = (section.equals("Manage") ? manageView :
                        section.equals("Job") ? jobView : financeView);
                int tabPos = pagerAdapter2.tabIndexOf(section);
                ItemStripAdapter itemAdapter =
                        pagerAdapter2.getStrip(tabPos);
                // Tries the exact section key first, then key - 1, because the strip may hold
                // either id for the section.
                int gotoPos = itemAdapter.getPositionForId(key);
                if (gotoPos < 0) {
                    gotoPos = itemAdapter.getPositionForId(key - 1);
                }
                if(DEBUG2)Log.e("etbItemsStrip", "gotoEditableSection(): tabPos: " + tabPos +
                        "   gotoPos: " + gotoPos + "   editableView: " + editableView);
                if (gotoPos >= 0) {
                    final RecyclerView recyclerView = pagerAdapter2.getStripList(tabPos);
                    if (recyclerView != null && !isPositionVisible(recyclerView, gotoPos)) {
                        LinearLayoutManager linearLayoutManager =
                                (LinearLayoutManager) recyclerView.getLayoutManager();
                        final int pos = gotoPos;
                        // A jump with offset is tried first; if the row is still off screen, a
                        // smooth scroll is posted for the next frame as a second attempt.
                        linearLayoutManager.scrollToPositionWithOffset(gotoPos, offset);
                        if (!isPositionVisible(recyclerView, gotoPos)) {
                            final RecyclerView view = recyclerView;
                            final ViewGroup internalView = editableView;
                            pager.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (internalView != null) {
                                        view.smoothScrollToPosition(pos);
                                    }
                                }
                            });
                        }
                    }
                }
                if (editableView != null) {
                    final RippleView ripple = (RippleView) editableView.findViewById(R.id.rippleView);
                    if (ripple != null) {
                        if (DEBUG2)Log.e("etbItemsStrip", "gotoEditableSection(): rippleView.animateRipple");
                        // The ripple is delayed 300 ms so it runs after the scroll has had time to
                        // settle.
                        pager.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                ripple.animateRipple(0.0F, 0.0F);
                            }
                        }, 300);
                    }
                }
            }
        });
    }

    private void bindManageCursor(ViewGroup group) {
        Adapter adapter = adapters.get("Manage");
        if (adapter != null) {
            Cursor cursor = ((SimpleCursorAdapter) adapter).getCursor();
            bindEditDetailsView(ensureDetailsView(0, null, group), activityContext, cursor);
        }
    }

    private View ensureDetailsView(int viewType, View convertView, ViewGroup container) {
        View view = convertView;
        if (convertView == null || manageView == null) {
            // Lazy inflate
            if (manageView == null) {
                manageView = (ViewGroup) inflater3.inflate(R.layout.etb_job_edit_details, editHeaderView, false);
                manageView.setTag(R.id.view_type, 9);
            }
            view = manageView;
        }
        return view;
    }

}
