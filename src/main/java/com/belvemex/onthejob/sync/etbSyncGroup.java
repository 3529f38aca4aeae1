/*
 * Edits one sync role, a row of tbtSyncContactGroups holding a name and three permission levels
 * that are picked with spinners. The row id comes from the intent, or from saved state after the
 * activity is recreated; 0 means a new role, and an existing role is loaded into the fields.
 * saveGroup runs when Done or Back is pressed, while Cancel closes the screen without saving.
 * Inside one transaction it inserts or updates the role. For an existing role it also pushes the
 * new levels to matching rows in tbtSyncContactSetup.
 */
package com.belvemex.onthejob.sync;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.belvemex.onthejob.BaseActivity;
import com.belvemex.onthejob.JobQueries;
import com.belvemex.onthejob.R;
import com.belvemex.onthejob.SyncDatabase;
import com.belvemex.onthejob.sync.shared.ServerConsts;

public class etbSyncGroup extends BaseActivity {

    private EditText groupName;
    private Spinner canViewSpinner;
    private Spinner canEditSpinner;
    private Spinner canFinancialsSpinner;
    private Button doneButton;
    private Button cancelButton;
    private Context context;
    private SQLiteDatabase database = null;
    /**
     * Cursor used to load the role's row; onCreate closes it once the fields are filled.
     */
    private Cursor r;
    /**
     * 0 means the role has no row yet, so the next save inserts one.
     */
    private Long syncGroupId = 0l;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.etb_sync_group);
        context = this;

        groupName = (EditText)findViewById(R.id.etbGroupName);
        canViewSpinner = (Spinner)findViewById(R.id.etbCanView);
        canEditSpinner = (Spinner)findViewById(R.id.etbCanEdit);
        canFinancialsSpinner = (Spinner)findViewById(R.id.etbCanFinancials);
        doneButton = (Button)findViewById(R.id.btnDone);
        cancelButton = (Button)findViewById(R.id.btnCancel);
        doneButton.setOnClickListener(onDoneClick);
        cancelButton.setOnClickListener(onCancelClick);

        syncGroupId = getIntent().getLongExtra("etb_extra_sync_group_id", 0l);
        if (savedInstanceState != null) {
            // The saved id wins over the intent's id. A role inserted before the activity was
            // recreated keeps its new id instead of being inserted a second time.
            syncGroupId = savedInstanceState.getLong("mSyncGroupId");
        }

        Toolbar toolbar = (Toolbar)findViewById(R.id.headerToolbar);
        toolbar.setTitle("Sync Role");

        // A spinner position is stored as the column value itself, so the order of entries in each
        // label array must match the stored permission levels.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.can_view_labels, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        canViewSpinner.setAdapter(adapter);

        adapter = ArrayAdapter.createFromResource(this, R.array.can_edit_labels, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        canEditSpinner.setAdapter(adapter);

        adapter = ArrayAdapter.createFromResource(this, R.array.financials_labels, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        canFinancialsSpinner.setAdapter(adapter);

        database = JobQueries.getDatabase(context);

        // Defaults for a new role. For an existing role they are overwritten when its row is
        // found.
        groupName.setText(null);
        canViewSpinner.setSelection(0);
        canEditSpinner.setSelection(0);
        canFinancialsSpinner.setSelection(0);


        if (syncGroupId != 0) {
            String selection = "_id = " + syncGroupId.toString();
            r = database.query("tbtSyncContactGroups", null, selection, null, null, null, null);
            // If no row has this id, the fields keep their defaults.
            if (r.moveToFirst()) {
                groupName.setText(r.getString(r.getColumnIndexOrThrow("tbsgName")));
                canViewSpinner.setSelection(r.getInt(r.getColumnIndexOrThrow("tbsgCanView")));
                canEditSpinner.setSelection(r.getInt(r.getColumnIndexOrThrow("tbsgCanEdit")));
                canFinancialsSpinner.setSelection(r.getInt(r.getColumnIndexOrThrow("tbsgCanFinancials")));
            }
            r.close();
        }

    }

    @Override
    public void onRestart() {
        super.onRestart();
        if (syncGroupId != 0 && r != null) {
            r.requery();
            if (r.getCount() == 0) finish();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Keeps an id assigned by an insert, so a recreated screen updates that row instead of
        // adding another.
        outState.putLong("mSyncGroupId", syncGroupId);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        if (r!= null && !r.isClosed()) r.close();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back saves the role, unlike Cancel, which just closes the screen.
        saveGroup();
        super.onBackPressed();
    }

    View.OnClickListener onDoneClick = new View.OnClickListener() {

        public void onClick(View arg0) {
            try {
                // If saveGroup throws, finish is skipped and the screen stays open.
                saveGroup();
                finish();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    };

    View.OnClickListener onCancelClick = new View.OnClickListener() {

        public void onClick(View arg0) {
            finish();
        }

    };

    /**
     * A blank name makes this return without writing anything. A new role with no name is never
     * created, and an existing role is left as it was.
     */
    private void saveGroup() {
        if (TextUtils.isEmpty(groupName.getText().toString())) {
            return;
        }
        // The role update and the per-contact updates commit together. An exception is caught
        // before setTransactionSuccessful, so endTransaction rolls all of them back.
        database.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            values.put("tbsgName", groupName.getText().toString());
            values.put("tbsgCanView", canViewSpinner.getSelectedItemPosition());
            values.put("tbsgCanEdit", canEditSpinner.getSelectedItemPosition());
            values.put("tbsgCanFinancials", canFinancialsSpinner.getSelectedItemPosition());
            String selection = "_id = " + syncGroupId.toString();
            if (syncGroupId != 0l) {
                SyncDatabase.updateSynced(context, database, "tbtSyncContactGroups", values, selection, null);
                //  check for contact group settings rows that must have their sync can props updated
                selection = "tbssContactGroupId = " + syncGroupId.toString() + " AND _syncOwnerContactId = 0";
                // Only setup rows of this role whose _syncOwnerContactId is 0 are checked.
                Cursor r2 = database.query("tbtSyncContactSetup", null, selection, null, null, null, null);
                while (r2.moveToNext()) {
                    int active = r2.getInt(r2.getColumnIndexOrThrow("tbssActive"));
                    int syncActive = r2.getInt(r2.getColumnIndexOrThrow("tbssSyncActive"));
                    int sendActive = r2.getInt(r2.getColumnIndexOrThrow("tbssSendActive"));
                    long existingContactId = r2.getLong(r2.getColumnIndexOrThrow("tbssContactId"));
                    String existingContactEmail = r2.getString(r2.getColumnIndexOrThrow("tbssContactEmail"));
                    long existingCanView = r2.getLong(r2.getColumnIndexOrThrow("tbssCanView"));
                    long existingCanEdit = r2.getLong(r2.getColumnIndexOrThrow("tbssCanEdit"));
                    long existingCanFinancials = r2.getLong(r2.getColumnIndexOrThrow("tbssCanFinancials"));
                    // A row gets the role's spinner levels only when it is active, sync-active and
                    // send-active (each 1), has a positive contact id and has an email. Every
                    // other row is set to the NONE levels.
                    boolean existingContactNotInvited = active == 1 && syncActive == 1 && sendActive == 1 && existingContactId > 0 && existingContactEmail != null;
                    long canView = existingContactNotInvited ? (long)canViewSpinner.getSelectedItemPosition() : ServerConsts.CAN_VIEW_NONE;
                    long canEdit = existingContactNotInvited ? (long)canEditSpinner.getSelectedItemPosition() : ServerConsts.CAN_EDIT_NONE;
                    long canFinancials = existingContactNotInvited ? (long)canFinancialsSpinner.getSelectedItemPosition() : ServerConsts.CAN_FINANCIALS_NONE;
                    // Rows whose stored levels already match are skipped, so they produce no sync
                    // update.
                    if (canView != existingCanView || canEdit != existingCanEdit || canFinancials != existingCanFinancials) {
                        // The values object is reused, so it is cleared to drop the role columns
                        // before the setup columns are added.
                        values.clear();
                        values.put("tbssCanView", canView);
                        values.put("tbssCanEdit", canEdit);
                        values.put("tbssCanFinancials", canFinancials);
                        // Joins the three flags and canView with SEPARATOR1. With flags 1, 1, 1
                        // and canView 2, the value is 1, 1, 1 and 2 joined by that separator.
                        values.put("_syncValue", "" + active + ServerConsts.SEPARATOR1 + syncActive + ServerConsts.SEPARATOR1 + sendActive + ServerConsts.SEPARATOR1 + canView);
                        selection = "_id = " + r2.getLong(r2.getColumnIndexOrThrow("_id"));
                        SyncDatabase.updateSynced(context, database, "tbtSyncContactSetup", values, selection, null);
                    }

                }
            } else {
                // The id returned by the insert is stored, so any later save updates this row
                // instead of inserting again.
                syncGroupId = SyncDatabase.insertSynced(context, database, "tbtSyncContactGroups", "_id", values);
            }
            database.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            database.endTransaction();
        }
    }

}
