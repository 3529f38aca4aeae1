package com.belvemex.onthejob;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import com.belvemex.onthejob.items.etbItemsStripJob;
import com.belvemex.onthejob.items.etbItemsStripJobItem;
import com.belvemex.onthejob.prefs.etbPrefs;
import com.belvemex.onthejob.sync.SyncUtil;

/**
 * etbTimeActivity: editor for a time & mileage entry
 */
public class etbTimeActivity extends ThemedActivity {

	static String LOG_TAG = "etbTimeActivity";

	protected boolean calledByParent; // When false, gotoJobItem menu may be present

	private Context context;
	private SQLiteDatabase database;

	private etbTimeView timeView;

	private View doneButton;
	private View savePlusButton;
	private View cancelButton;

	/**
	 * onCreate
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		context = this;
		database = JobQueries.getDatabase(context);

		setContentView(R.layout.etb_time_activity);

		// Set flags if none of the time preferences exist yet
		SharedPreferences prefs = SyncUtil.getPreferences(context);
		// Runs only while none of the four flags exist. initTimeFlagPreferences writes all four,
		// so after one run this check stays false and the flags are never recomputed here.
		if (!prefs.contains("preferences_time_multiple_who") &&
				!prefs.contains("preferences_time_use_time_finance") &&
				!prefs.contains("preferences_time_multiple_cars") &&
				!prefs.contains("preferences_time_use_car_finance")) {
			initTimeFlagPreferences(prefs);
		}

		// Defaults to false, so a launch without this extra shows the go-to-job menu item and may
		// get the back-button handler.
		calledByParent = getIntent().getBooleanExtra("etb_extra_called_by_parent", false);

		// Init Header
		timeView = (etbTimeView) findViewById(R.id.etbNumbersTime); // header
		timeView.init(this, true, false);

		Toolbar toolbar = (Toolbar)findViewById(R.id.headerToolbar);
		setSupportActionBar(toolbar);

		getSupportActionBar().setTitle("Time & Mileage Entry");


		// If not called by parent and a number id was passed, set clickListener for back button
		if (!calledByParent && getIntent().getLongExtra("etb_extra_number_id", 0L) > 0) {
			// Only without a parent and with a positive number id does the toolbar back button
			// leave through isStartupActivity instead of the default navigation.
			setNavigationClickListener(gotoJobItemListener);
		}
		initDrawer(toolbar);

		// Init buttons
		doneButton = findViewById(R.id.btnDone);
		savePlusButton = findViewById(R.id.btnSavePlus);
		cancelButton = findViewById(R.id.btnCancel);

		doneButton.setOnClickListener(doneListener);
		savePlusButton.setOnClickListener(saveListener);
		cancelButton.setOnClickListener(cancelListener);
	}






	// gotoJobItemListener: clickListener for toolbar back button
	View.OnClickListener gotoJobItemListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// check item id
			if (timeView.jobItemId == 0) {
				Toast.makeText(context, "There is no Job Item for this time entry.",
						Toast.LENGTH_LONG).show();
			} else {
				isStartupActivity();
			}
		}
	};

	// doneListener: clickHandler for Done button
	View.OnClickListener doneListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			// Saves and sets the result before finish(), so the caller receives the edited record.
			openStartupScreen();
			finish();
		}
	};


	// saveListener: clickHandler for Save button
	View.OnClickListener saveListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {

			// Read-only entries are neither saved nor reset; the user only sees the no-changes
			// toast.
			if (!timeView.canEdit) {
				AppUtils.showNoChangesToast(context);
				return;
			}

			// The current entry is saved first; only then is the form cleared, so the save never
			// sees the blank record.
			openStartupScreen();

			// Reset to a new blank Time
			timeView.newRecord();
		}		
	};


	// cancelListener: clickHandler for Cancel button
	View.OnClickListener cancelListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {

			try {
				InputMethodManager imm = (InputMethodManager) getSystemService(
						Context.INPUT_METHOD_SERVICE);
				// The keypad is hidden before finish() so it does not stay on screen over the
				// previous activity. Nothing is saved on cancel.
				imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

				finish();
			} catch (Exception ex) {
				// Any failure here, including in finish(), is only printed and the activity may
				// stay open.
				ex.printStackTrace();
			}
		}		
	};


	/**
	 * onResume
	 */
	@Override
    public void onResume() {
        super.onResume();

        // Reloads on every resume, so changes made in other activities show up when returning.
        timeView.loadRecord();
	}



	@Override
	protected void onStop() {
		// Remember current time record
		historyEditedRecordId = timeView.timeId;

        // The current time id is recorded before super.onStop(), so a later screen can reopen the
        // same record.
        super.onStop();
    }

	// onBackPressed - save and close the time view first
	@Override
	public void onBackPressed() {
		// Must run before super.onBackPressed(), which finishes the activity; otherwise unsaved
		// edits would be lost.
		timeView.saveAndClose();
		super.onBackPressed();
	}


	/**
	 * onActivityResult: pass the result on to the time view
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

        // Results are passed to the time view unfiltered; it decides which request codes matter.
        timeView.onActivityResult(requestCode, resultCode, intent);
	}


	/**
	 * initTimeFlagPreferences: sets the who, time finance, cars and car finance flags
	 * from the time records already in the database
	 */
	private void initTimeFlagPreferences(SharedPreferences prefs) {

		SQLiteDatabase db = JobQueries.getDatabase(context);
		Cursor cursor;
		String rawQuery;
		boolean b;

		// Only existence matters, so LIMIT 1 stops at the first matching tbnmType 0 row. A who of
		// '<Me>' or NULL does not count as another person.
		rawQuery = "SELECT _id FROM tbtNumbers " +
				"WHERE tbnmType = 0 " +
				"   AND tbnmWho IS NOT NULL " +
				"   AND tbnmWho != '<Me>' " +
				"LIMIT 1";

		cursor = db.rawQuery(rawQuery, null);
		b = (cursor.getCount() > 0);
		cursor.close();
		// commit() writes synchronously, so the flag is stored before the next query runs.
		prefs.edit().putBoolean("preferences_time_multiple_who", b).commit();

		// Check for time financial info
		rawQuery = "SELECT _id FROM tbtNumbers " +
				"WHERE tbnmType = 0 " +
				"   AND (ifnull(tbnmDurationCostUnit,0) != 0 " +
				" OR  ifnull(tbnmDurationChargeUnit,0) != 0) " +
				"LIMIT 1";

		cursor = db.rawQuery(rawQuery, null);
		b = (cursor.getCount() > 0);
		cursor.close();
		prefs.edit().putBoolean("preferences_time_use_time_finance", b).commit();

		// Tags other than NULL or 'My car' mean more than one vehicle is in use.
		rawQuery = "SELECT _id FROM tbtNumbers " +
				"WHERE tbnmType = 0 " +
				"   AND tbnmTags IS NOT NULL " +
				"   AND tbnmTags != 'My car' " +
				"LIMIT 1";

		cursor = db.rawQuery(rawQuery, null);
		b = (cursor.getCount() > 0);
		cursor.close();
		prefs.edit().putBoolean("preferences_time_multiple_cars", b).commit();

		// Check for car financial info
		rawQuery = "SELECT _id FROM tbtNumbers " +
				"WHERE tbnmType = 0 " +
				"   AND (ifnull(tbnmCostUnit,0) != 0 " +
				" OR  ifnull(tbnmChargeUnit,0) != 0) " +
				"LIMIT 1";

		cursor = db.rawQuery(rawQuery, null);
		b = (cursor.getCount() > 0);
		cursor.close();
		prefs.edit().putBoolean("preferences_time_use_car_finance", b).commit();
	}






	/**
	 * updateContactField: updates the who or vehicles field of a time record, depending on jobFieldName
	 */

	public static void updateContactField(final Context context, SQLiteDatabase database, Long rowId, String cursorCatType, String jobFieldName) {

		// Any other jobFieldName is ignored and nothing is written.
		if (jobFieldName.equals("JobItemWho")) {
			updateWhoField(context, database, rowId, cursorCatType, jobFieldName);
		} else if (jobFieldName.equals("Vehicles")) {
			updateTagsField(context, database, rowId, cursorCatType, jobFieldName);
		}
	}

	/**
	 * updateWhoField: updates the who field of a time record
	 */
	public static void updateWhoField(final Context context, SQLiteDatabase database, Long rowId, String cursorCatType, String jobFieldName) {

		// If rowId is null this builds "_id = null", which matches no row, so nothing is updated.
		String whereTime = "_id = " + rowId;

		Cursor cursor = database.query("tbtNumbers", null, whereTime, null, null, null, null);
		if (cursor.moveToFirst()) {

			// Lookup owner
			int index = cursor.getColumnIndexOrThrow("_syncOwnerContactId");
			// A NULL owner column reads as 0 through getLong.
			Long ownerId = cursor.getLong(index);

			// Let the time view fill a temporary view with the new who value
			TextView editFldView = new TextView(context);

			etbTimeView.setupWhoField(context, database, editFldView, rowId, cursorCatType, jobFieldName, ownerId);

			// Write new field value to database
			ContentValues values = new ContentValues();
			String s = editFldView.getText().toString();

			// A blank or whitespace-only value is stored as NULL so the IS NOT NULL checks in
			// initTimeFlagPreferences skip it; other text is stored untrimmed.
			values.put("tbnmWho", TextUtils.isEmpty(s.trim())? null: s);
			database.update("tbtNumbers", values, whereTime, null);
		}

		cursor.close();
	}


	/**
	 * updateTagsField: updates the tags (vehicles) field of a time record
	 */
	public static void updateTagsField(final Context context, SQLiteDatabase database, Long rowId, String cursorCatType, String jobFieldName) {

		String whereTime = "_id = " + rowId;

		Cursor cursor = database.query("tbtNumbers", null, whereTime, null, null, null, null);
		if (cursor.moveToFirst()) {

			// Lookup owner
			int index = cursor.getColumnIndexOrThrow("_syncOwnerContactId");
			Long ownerId = cursor.getLong(index);

			// Let the time view fill a temporary view with the new vehicle value
			TextView editFldView = new TextView(context);

			etbTimeView.setupVehicleField(context, database, editFldView, rowId, cursorCatType, jobFieldName, ownerId);

			// Write new field value to database
			ContentValues values = new ContentValues();
			String s = editFldView.getText().toString();

			// Blank vehicle text becomes NULL for the same reason as in updateWhoField.
			values.put("tbnmTags", TextUtils.isEmpty(s.trim())? null: s);
			database.update("tbtNumbers", values, whereTime, null);
		}

		cursor.close();
	}


	// isStartupActivity: opens the job or job item of this time entry
	private void isStartupActivity() {

		Intent intent;

		// Saves before either branch, so the entry is kept whether the activity just closes or
		// opens the job.
		openStartupScreen();

		// If called by parent and time unchanged, just close
		if (calledByParent && timeView.isUnchanged()) {
			// The parent activity is still below this one, so closing is enough to return to it.
			finish();
			return;
		}

		// Open etbItemsStripJob or etbItemsStripJobItem depending on the job item
		if (AppUtils.isJobItemLocal(database, timeView.jobItemId)) {
			intent = new Intent(context, etbItemsStripJob.class);
			intent.putExtra("etb_extra_context", "etb_extra_context_job");

		} else {
			intent = new Intent(context, etbItemsStripJobItem.class);
			intent.putExtra("etb_extra_context", "etb_extra_context_job_item");
		}

		intent.setAction(Intent.ACTION_EDIT);
		intent.putExtra("etb_extra_job_id", timeView.jobId);
		intent.putExtra("etb_extra_job_item_id", timeView.jobItemId);
		intent.putExtra("etb_extra_job_item_goto_section", "Time");

		// finish() follows the launch, so back from the job screen does not return to this editor.
		AppUtils.launchActivityAlt((Activity) context, intent);

		finish();
	}

	/**
	 * openStartupScreen: save editable changes and hide keypad
	 */
	private void openStartupScreen() {
		
		try {
			// Read-only entries skip saving and do not set a result, but the keypad is still
			// hidden.
			if (timeView.canEdit) {
				timeView.saveIfChanged();

				timeView.setResultAndReturn(); // Set result before doing finish()
			}

			// Hide soft keypad
			InputMethodManager imm = (InputMethodManager)getSystemService(
					Context.INPUT_METHOD_SERVICE);
			// Any view in the window works here; doneButton is used because it always exists after
			// onCreate.
			imm.hideSoftInputFromWindow(doneButton.getWindowToken(), 0);

		} catch (Exception ex) {
			// Save errors are only printed; callers still go on to finish().
			ex.printStackTrace();
		}
	}






	/**
	 * onCreateOptionsMenu
	 */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.etb_time, menu);

        return super.onCreateOptionsMenu(menu);
    }

	/**
	 * onPrepareOptionsMenu
	 */
    @Override
	public boolean onPrepareOptionsMenu(Menu menu) {
        String title;

    	if (calledByParent) {
        	// Hide the gotoJobItem menu option when called by parent
    		menu.findItem(R.id.etbMenuGotoJobItem).setVisible(false);
    	}
    	else {
            // Menu: gotoJobItem enabled, unless no jobItem 
    		menu.findItem(R.id.etbMenuGotoJobItem).setEnabled(timeView.jobItemId > 0);
    		
    		if (timeView.jobItemId == 0) {
        		menu.findItem(R.id.etbMenuGotoJobItem).setTitle("There is no Job for this time entry.");    			
    		}

    		// Menu: Go to job or job item
    		else {
    			title = "Go to Job" + (AppUtils.isJobItemLocal(database, timeView.jobItemId) ? "" : " Item");

    			menu.findItem(R.id.etbMenuGotoJobItem).setTitle(title);	
    		}
    	}

		// Menu: show or hide job fields
		menu.findItem(R.id.etbMenuJobFields).setTitle((timeView.getShowJobFields())?
		"Hide job fields": "Show job fields");
		
		// Menu: delete is enabled for saved time entries
		menu.findItem(R.id.etbMenuDelTime).setEnabled(timeView.timeId > 0);

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * onOptionsItemSelected
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// The result of super is ignored, and true is always returned, even for ids not handled
		// below.
		super.onOptionsItemSelected(item);
		
		switch (item.getItemId()) {

		// gotoJobItem: open item edit form with tab on time fields
		case R.id.etbMenuGotoJobItem:
			isStartupActivity();
			break;

		// jobFields: toggle show/hide job fields
		case R.id.etbMenuJobFields:
			timeView.toggleJobFields();
			break;
			
		// settings: open preferences activity
		case R.id.etbMenuFormSettings:
			Intent intent = new Intent(context, etbPrefs.class);
			intent.putExtra("etb_extra_time_form", true);
			context.startActivity(intent);
			break;
			
		// delete time
		case R.id.etbMenuDelTime:
			
			// Read-only entries cannot be deleted; only the toast is shown.
			if (!timeView.canEdit) {
				AppUtils.showNoChangesToast(context);
				// Ignore changes to ReadOnly data
			}
			else {
				// Prompt for delete
				timeView.confirmDelete();
			}
			break;
		}
		
		return true;
	}

}
