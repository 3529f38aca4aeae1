/*
 * Shows a form for creating or editing one location record and writes it back through JobQueries
 * and SyncDatabase when the user leaves. The extras read in onCreate decide whether the form edits
 * an existing row (locationId > 0) or creates a new one, optionally together with a job. The
 * recDateChanged and syncTimeChanged fields hold the row's change stamps as last loaded by
 * populateFields. onResume compares them against the database to refresh the fields, and the sync
 * callback compares them to warn the user and reload. On Done or Back, saveOrDiscard saves the
 * fields, or deactivates an existing location whose fields were all cleared.
 */
package com.belvemex.onthejob;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

public class etbLocation extends BaseActivity {

	/**
	 * Set to this activity in onCreate and used for database helpers, dialogs and toasts.
	 */
	private android.content.Context context;
	private SQLiteDatabase database = null;
	private Button doneButton;
	private Button cancelButton;
	/**
	 * Extras default to 0 when absent, so 0 means "none" throughout; locationId 0 marks a new
	 * location.
	 */
	private Long ownerId = 0L;
	private Long jobId = 0L;
	private Long locationId = 0L;
	private boolean createJob;
	/**
	 * Change stamp of the row as shown on screen; -1 forces onResume to reload, because a stored
	 * stamp will not equal it.
	 */
	private Long recDateChanged = 0L;
    private Long syncTimeChanged = 0L;
    /**
     * Created on the UI thread, so runnables posted by the sync callback run where views may be
     * touched.
     */
    final Handler handler = new Handler();

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		context = this;
		
		setContentView(R.layout.etb_location);
		
		// Get intent value
        Intent intent = getIntent();
        ownerId= intent.getLongExtra("etb_extra_owner_id", 0);
        jobId= intent.getLongExtra("etb_extra_job_id", 0);
        createJob = intent.getBooleanExtra("etb_extra_create_job",false);
        locationId = intent.getLongExtra("etb_extra_location_id",0);
        
        // Set Title
        Toolbar toolbar = (Toolbar)findViewById(R.id.headerToolbar);
        // The title is chosen only by whether an existing location id was passed.
        String title = locationId==0?"Where: New Location":"Edit Location";
        toolbar.setTitle(title);
        
        //Button handlers
        doneButton = (Button)findViewById(R.id.btnDone);
        cancelButton = (Button)findViewById(R.id.btnCancel);
        doneButton.setOnClickListener(doneClickListener);
        cancelButton.setOnClickListener(cancelClickListener);

        // The database is opened before any query below and is reused by every later method in the
        // form.
        database = JobQueries.getDatabase(context);

        if (locationId > 0) {
            // Get cursor on location
            Cursor c = JobQueries.queryLocation(database, locationId);

            // On a fresh start the fields are not filled here; the -1 stamp below makes onResume
            // do it. After a restart, populateFields runs here, and onResume then reloads only if
            // the stored stamp changed.
            if (c.moveToFirst()) {
                // Populate fields on screen
                if (savedInstanceState != null) {
                    populateFields(c);
                } else {
                    // Force onResume to load the fields from the database
                    recDateChanged = -1L;
                }
            } else {
                // Location cannot be found
               c.close();
               // An id that no longer matches a row closes the form at once instead of showing
               // empty fields.
               Toast.makeText(context,"Location cannot be found",Toast.LENGTH_LONG).show();
               finish();
               return;
           }

            c.close();
        }

	}

    @Override
    public void onResume() {
        super.onResume();
        if (locationId > 0) {
            // Check if data was changed via sync (in another screen)
            Cursor c = JobQueries.queryLocation(database, locationId);
            if (!c.moveToFirst()) {
                c.close();
                finish();
                return;
            } else {
                // Reloads the fields only when the row's stamp differs from the one last loaded,
                // e.g. -1 on first show, or a newer stamp written while another screen was in
                // front.
                if (c.getLong(c.getColumnIndexOrThrow("tblcRecDateChanged")) != recDateChanged) {
                    // The record changed after it was loaded here, update the fields
                    populateFields(c);
                }
            }
            c.close();
        }
        // Listen to sync callback
        registerSyncListener();
    }

    @Override
    protected void onStop() {
        // Records which location this form last worked on; after a blank existing location is
        // deactivated, saveOrDiscard has already reset the id to 0.
        historyEditedRecordId = locationId;
        super.onStop();
    }

    @Override
    public void onBackPressed() {

        // Save record
        saveOrDiscard();

        // Now go back to previous activity
        super.onBackPressed();
    }

    private void registerSyncListener() {
        // The callback may fire off the UI thread, so all work is posted to the handler.
        etbApplication.setShutdownCallback(new com.belvemex.onthejob.etbApplication.ShutdownCallback() {
            @Override
            public void onRelease() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // If this form is for an existing location
                            if (locationId>0) {
                                // Query location again for fresh data
                                Cursor c = JobQueries.queryLocation(database, locationId);

                                // If no longer found (it was deleted via a sync), notify and close
                                if (!c.moveToFirst()) {
                                    // A missing row means a sync deleted it; the form stays until
                                    // the user dismisses the dialog, and then it finishes.
                                    c.close();
                                    AppUtils.showMessageDialog(context, "Location Deleted",
                                            "This location has been deleted via sync.\n\nThe form will now close.", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    finish();
                                                }
                                            });
                                    return;
                                }

                                // A sync change is detected by the _syncTimeChanged column,
                                // separate from the record date used in onResume.
                                long syncTimeChanged_fromSQL = c.getLong(c.getColumnIndexOrThrow("_syncTimeChanged"));
                                c.close();

                                // Refresh fields if location was changed remotely
                                if (syncTimeChanged_fromSQL != syncTimeChanged) {
                                        // Stored before the dialog is shown, so a second callback
                                        // with the same stamp does not raise the dialog again.
                                        syncTimeChanged = syncTimeChanged_fromSQL;
                                        AppUtils.showMessageDialog(context, "Location Updated",
                                                "This location has changed via sync.\n\nThe form will now reload with synced data.", new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        // refresh fields
                                                        Cursor c = JobQueries.queryLocation(database, locationId);
                                                        if (c.moveToFirst()) {
                                                            // Fields are reloaded only when the user taps the
                                                            // dialog button, from a fresh query, since the row
                                                            // may have changed again in the meantime.
                                                            populateFields(c);
                                                        }
                                                        c.close();
                                                    }
                                                });
                                }
                            }
                        } catch (Exception ex) {
                            // Errors in the callback are printed and swallowed so a failed refresh
                            // does not crash the form.
                            ex.printStackTrace();
                        }
                    }
                });
            }
        });
    }

    private void populateFields(Cursor c) {

        // Populate fields on form
        EditText e = (EditText) findViewById(R.id.txtLocationName);
        // Column values are copied straight into the fields; the layout ids and column names must
        // stay paired one to one.
        e.setText(c.getString(c.getColumnIndexOrThrow("tblcName")));

        e = (EditText) findViewById(R.id.txtLocationStreet);
        e.setText(c.getString(c.getColumnIndexOrThrow("tblcStreet")));

        e = (EditText) findViewById(R.id.txtLocationNeighborhood);
        e.setText(c.getString(c.getColumnIndexOrThrow("tblcNeighborhood")));

        e = (EditText) findViewById(R.id.txtLocationCity);
        e.setText(c.getString(c.getColumnIndexOrThrow("tblcCity")));

        e = (EditText) findViewById(R.id.txtLocationCountry);
        e.setText(c.getString(c.getColumnIndexOrThrow("tblcCountry")));

        e = (EditText) findViewById(R.id.txtLocationPhone);
        e.setText(c.getString(c.getColumnIndexOrThrow("tblcPhone")));

        // Save to detect later changes to the record
        recDateChanged = c.getLong(c.getColumnIndexOrThrow("tblcRecDateChanged"));
        // Both stamps are taken from the same row read, so later comparisons in onResume and the
        // sync callback start from what is on screen.
        syncTimeChanged = c.getLong(c.getColumnIndexOrThrow("_syncTimeChanged"));
    }

	View.OnClickListener doneClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			// Saves first, then closes; for a new location saveLocation also sets the result and
			// finishes.
			saveOrDiscard();
			finish();
		}
	};

	View.OnClickListener cancelClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Leaves without saving any edits.
			finish();
		}
	};

    /**
     * Decides between saving, deactivating or doing nothing. A new location with every field blank
     * writes nothing. An existing one with every field blank is saved blank and then made
     * inactive.
     */
    private void saveOrDiscard() {
        // Save record
        if (hasAnyText()) {
            // Save location
            saveLocation();
        } else {
            // All fields are blank on an existing location: save it and make it inactive
            if (locationId >0) {
                // The blank values are written before deactivation so the stored row matches what
                // the user cleared.
                saveLocation();
                JobQueries.deactivateLocation(context, database, locationId);
                // Reset so later saves or onStop no longer refer to the deactivated row.
                locationId = 0L;
            }
        }
    }

    /**
     * Checks the six fields in order and stops at the first non-blank one; text made only of
     * spaces counts as blank. Example: name "  " and all others empty gives false.
     */
    private boolean hasAnyText() {
        boolean anyText = false;
        EditText e = (EditText)findViewById(R.id.txtLocationName);
        anyText = (e.getText().toString().trim().length()>0);
        if (!anyText) {
            e = (EditText)findViewById(R.id.txtLocationStreet);
            anyText = (e.getText().toString().trim().length()>0);
        }
        if (!anyText) {
            e = (EditText)findViewById(R.id.txtLocationNeighborhood);
            anyText = (e.getText().toString().trim().length()>0);
        }
        if (!anyText) {
            e = (EditText)findViewById(R.id.txtLocationCity);
            anyText = (e.getText().toString().trim().length()>0);
        }
        if (!anyText) {
            e = (EditText)findViewById(R.id.txtLocationCountry);
            anyText = (e.getText().toString().trim().length()>0);
        }
        if (!anyText) {
            e = (EditText)findViewById(R.id.txtLocationPhone);
            anyText = (e.getText().toString().trim().length()>0);
        }
        return anyText;
    }

    private void saveLocation() {
		// Create location record
		EditText e;
        
        // Every save writes the whole record, not only the fields that changed.
        ContentValues updateValues = new ContentValues();
        // The record is marked active on each save, which also reactivates it if it was inactive.
        updateValues.put("tblcActive", 1);

        // Type: location
        updateValues.put("tblcType", 0);
        updateValues.put("tblcSourceName","Location");

        e = (EditText)findViewById(R.id.txtLocationName);
        updateValues.put("tblcName", e.getText().toString());
        
        e = (EditText)findViewById(R.id.txtLocationStreet);
        updateValues.put("tblcStreet", e.getText().toString());
        
        e = (EditText)findViewById(R.id.txtLocationNeighborhood);
        updateValues.put("tblcNeighborhood", e.getText().toString());
        
        e = (EditText)findViewById(R.id.txtLocationCity);
        updateValues.put("tblcCity", e.getText().toString());
        
        e = (EditText)findViewById(R.id.txtLocationCountry);
        updateValues.put("tblcCountry", e.getText().toString());
        
        e = (EditText)findViewById(R.id.txtLocationPhone);
        updateValues.put("tblcPhone", e.getText().toString());

        // Owner id to know to which owner this location belongs
        updateValues.put("_syncOwnerContactId", ownerId);

		JobQueries.SaveLocationResult result;
		// Existing rows are updated in place; rows without an id go through
		// JobQueries.saveLocation, which may also create a job when createJob is true.
		if (locationId>0) {
            // update existing location
		    String selection = "_id = " + locationId;
            // The update goes through SyncDatabase rather than the database directly, and the
            // location's linked events are refreshed afterwards.
            SyncDatabase.updateSynced(context, database, "tbtLocations", updateValues, selection, null);

            // Refresh events associated with this location
            EventSyncManager.refreshEntityEvents(context, EventSyncManager.EntityType.LOCATION, locationId,true);
        } else {
            // Create new Location with optional new Job
            result = JobQueries.saveLocation("New",context, ownerId, jobId, createJob, updateValues, 0L, 0L);

			jobId = result.locationId;
			locationId = result.jobId;

			// Return values to calling activity
	        Intent intent = new Intent();
	        // The ids from the save result are returned to the caller in the intent; the form then
	        // finishes, since the record now exists.
	        intent.putExtra("etb_extra_location_id", result.jobId);
	        intent.putExtra("etb_extra_job_id", result.locationId);
			setResult(Activity.RESULT_OK, intent);
			finish();
		}
	}
	
}
