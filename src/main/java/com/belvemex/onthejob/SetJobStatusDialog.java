/*
 * Lets the user pick a new major stage for one job from a list dialog and writes the choice back
 * to the database. The constructor reads the job's current status and owner from tbtJobs, loads
 * the allowed stage options and fills the shared items list that StatusAdapter renders; show then
 * builds and displays an AlertDialog with this object as click handler. A list tap updates the job
 * row and its sequence-0 job item inside one transaction, then tells the StatusListener the old
 * and new stage. isJobFound reports whether the job row existed; when it did not, the list stays
 * empty.
 */
package com.belvemex.onthejob;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

import com.belvemex.onthejob.items.etbPrefsJobSectionFields;

import java.util.ArrayList;
import java.util.List;

public class SetJobStatusDialog
        implements DialogInterface.OnClickListener {

    private static final Boolean debugEnabled = false;

    public static interface StatusListener {
        public void onStatusChanged(int oldStatus, int newStatus);
    }

    /**
     * Stage read from the job row at construction; onClick compares taps against it, and nothing
     * in this class updates it after a change.
     */
    private int majorStatus;
    private Long   jobId;
    private Long   ownerContactId;

    private Context   context;
    private LayoutInflater inflater;
    private Resources resources;
    protected StatusListener  listener;
    private StatusAdapter      adapter;

    private String title = "Select";
    private Window window;
    private boolean jobFound;
    /**
     * Position in items of the option whose id equals majorStatus, counting divider entries; stays
     * -1 when no option matches, so no row shows as checked.
     */
    private int checkedIndex;


    /**
     * One list row: type 0 is a stage with its id and label, type 1 a divider. Only type 0 sets
     * stageId and text, so a divider keeps the field defaults whatever is passed in.
     */
    public class StatusItem {
        public int type;
        public int stageId;
        public String text = null;
        public Drawable icon = null;

        public StatusItem(int type, int stageId, String text) {
            this.type = type;

            if (type == 0) {
                this.stageId = stageId;
                this.text = text;
            }
        }
    }

    /**
     * Shared by addItem, the adapter and onClick, so a list position is used directly as an index
     * here.
     */
    private final ArrayList<StatusItem> items = new ArrayList<StatusItem>();

    /**
     * Because a divider goes before every stage except the first, stage n (counting from 0) lands
     * at position 2n; three options give stage, divider, stage, divider, stage at positions 0 to
     * 4.
     */
    public void addItem(int stageId, String contentText) {
        // Separate consecutive stages with a divider entry
        if (items.size() > 0) {
            items.add(new StatusItem(1, -1, null));
        }
        items.add(new StatusItem(0,stageId,contentText));
    }

    /**
     * jobId must be non-null because it is turned into the WHERE clause with toString; all
     * database reads run synchronously in the constructor.
     */
    public SetJobStatusDialog(Context context, Long jobId, StatusListener listener) {
        this.context = context;
        this.jobId = jobId;
        this.listener = listener;
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        resources = context.getResources();

        adapter = new StatusAdapter();

        title = "Set job stage as";
        SQLiteDatabase db = JobQueries.getDatabase(context);

        String sqlWhere = "_id = " + jobId.toString();
        Cursor cursor = db.query("tbtJobs", null, sqlWhere, null, null, null, null);

        if (cursor.moveToFirst()) {
            majorStatus = cursor.getInt(cursor.getColumnIndex("tbjbStatusMajor"));
            ownerContactId = cursor.getLong(cursor.getColumnIndex("_syncOwnerContactId"));
            jobFound = true;
        } else {
            jobFound = false;
        }
        cursor.close();

        // Options are fetched for the job's owner and current status. checkedIndex is read right
        // after addItem, so it points at the stage row just added rather than at a divider.
        if (jobFound) {
            List<com.belvemex.onthejob.items.ValueOption> values = etbPrefsJobSectionFields.getValueOptions(
                    context, "JobDetails", ownerContactId, 0, majorStatus);

            if (debugEnabled) Log.d("etbSetJobStatus", "values.size(): " + values.size());
            checkedIndex = -1;
            for(int rlIndex=0; rlIndex<values.size(); rlIndex++) {
                com.belvemex.onthejob.items.ValueOption item = values.get(rlIndex);
                addItem(item.id, item.label);
                if (item.id == majorStatus) {
                    checkedIndex = items.size() - 1;
                }
            }
        }
    }

    public boolean isJobFound() {
        return jobFound;
    }

    /**
     * Builds a fresh dialog on each call, replacing the dialog field that onClick dismisses.
     */
    public void show() {
        AlertDialog dlg = createDialog();
        dlg.show();
        return;
    }

    private AlertDialog dialog;

    /**
     * Passing the adapter with this as listener makes each row tap call onClick with the row's
     * position. The window's layout attributes are edited to pin it to the top centre, 25 pixels
     * down.
     */
    AlertDialog createDialog() {
        if (debugEnabled) Log.d("etbSetJobStatus", "createDialog() starting");
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setAdapter(adapter, this);
        builder.setNegativeButton("Cancel", this);

        dialog = builder.create();

        window = dialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
        wlp.y = 25;

        if (debugEnabled) Log.d("etbSetJobStatus", "createDialog() ending");
        return dialog;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // List taps report a position of zero or more, while the Cancel button reports a negative
        // constant, so Cancel writes nothing.
        if (which >= 0) {
            int newMajorStatus = items.get(which).stageId;
            // Tapping the current stage skips every write and the listener but still closes the
            // dialog.
            if (newMajorStatus != majorStatus) {
                SQLiteDatabase db = JobQueries.getDatabase(context);
                // Both updates share one transaction: if anything throws before
                // setTransactionSuccessful, endTransaction in the finally block rolls both back.
                db.beginTransaction();
                try {
                    // update job major status
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("tbjbStatusMajor", newMajorStatus);
                    String sqlWhere = "_id = " + jobId.toString();
                    SyncDatabase.updateSynced(context, db, "tbtJobs", contentValues, sqlWhere, null);

                    // update user data field
                    sqlWhere = "tbjiJobId = " + jobId + "  AND  tbjiSeqNum = 0";
                    Cursor cursor = db.query("tbtJobItems", null, sqlWhere, null, null, null, null);
                    if (debugEnabled) Log.e("etbSetJobStatus", "sqlWhere: " + sqlWhere + "   RecordCount: " + cursor.getCount());
                    if (cursor.moveToFirst()) {
                        long recordId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
                        String orgUserData = cursor.getString(cursor.getColumnIndexOrThrow("tbjiTitle"));
                        if (debugEnabled) Log.e("etbSetJobStatus", "userData: " + orgUserData);
                        if (orgUserData != null) {
                            String modUserData = etbPrefsJobSectionFields.setFieldValue(orgUserData, 0, newMajorStatus+"");
                            contentValues.clear();
                            contentValues.put("tbjiTitle", modUserData);
                            sqlWhere = "_id = " + recordId;
                            SyncDatabase.updateSynced(context, db, "tbtJobItems", contentValues, sqlWhere, null);
                        }
                    }
                    cursor.close();

                    db.setTransactionSuccessful();

                } finally {
                    db.endTransaction();
                }

                // Called only after the transaction has ended, with the stored stage as the old
                // value and the tapped row's stageId as the new one.
                if (listener != null) {
                    listener.onStatusChanged(majorStatus, adapter.getItemAt(which).stageId);
                }
            }
            // Dismisses the dialog built in createDialog, not the onClick parameter.
            this.dialog.dismiss();
        }
    }

    /**
     * Two view types let the list recycle stage rows and divider rows separately, so a recycled
     * convertView always comes from the layout matching its item type and the CheckedTextView cast
     * holds.
     */
    public class StatusAdapter extends BaseAdapter {

        private boolean enabled = true;

        public boolean areAllItemsEnabled() {
            return false;
        }

        public int getCount() {
            return items.size();
        }

        public Object getItem(int position) {
            return getItemAt(position);
        }

        public StatusItem getItemAt(int position) {
            return items.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public int getItemViewType(int position) {
            return getItemAt(position).type;
        }

        public int getViewTypeCount() {
            return 2;
        }

        public boolean isEnabled(int position) {
            return getItemAt(position).stageId != -1;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            if (debugEnabled) Log.d("etbSetJobStatus", "Adapter-->getView() starting");
            StatusItem item = getItemAt(position);

            boolean showDivider = (item.type == 1);


            // Layout and visibility are set only when a view is inflated; divider views are hidden
            // with GONE, so they take up no height.
            if (convertView == null) {
                if (item.type == 0)
                    convertView = inflater.inflate(R.layout.etb_set_job_status_list_item, parent, false);
                else
                    convertView = inflater.inflate(R.layout.etb_set_job_status_list_divider, parent, false);

                if (showDivider) {
                    convertView.setVisibility(View.GONE);
                } else {
                    convertView.setVisibility(View.VISIBLE);

                }
            }

            // Text, style and check mark are reapplied on every bind because a recycled row may
            // have shown another stage; only the row at checkedIndex ends up checked.
            if (item.type == 0) {
                CheckedTextView ctv = ((CheckedTextView) convertView);
                ctv.setTag(item);
                ctv.setText(item.text);

                ctv.setTextAppearance(context, android.R.style.TextAppearance_Medium);
                ctv.setTextColor(resources.getColor(android.R.color.black));

                ctv.setChecked(checkedIndex==position);
            }

            if (debugEnabled) Log.d("etbSetJobStatus", "Adapter-->getView() ending");
            return convertView;
        }
    }

}
