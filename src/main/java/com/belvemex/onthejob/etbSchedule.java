/*
 * Edits one schedule row in tbtSchedule, which holds planned and actual start and finish times,
 * the assigned workers, and an optional device calendar to mirror the schedule into. onCreate
 * reads ids from the intent, or from saved state after recreation, and wires the four date
 * pickers. onResume reloads the row when it has changed and rebuilds the calendar choices. Done,
 * Back and, from a job item context, the go-to-job action run rebuildDrawerItems, which deletes a
 * schedule with no dates or calls openJobList to save. openJobList first calls openJobItemList to
 * pick the display range and openClientList to bring the calendar event in line, then writes the
 * job, job item and schedule in one transaction, while the keep* fields hold the last loaded
 * values that the calendar sync treats as the old state.
 */
package com.belvemex.onthejob;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.text.format.Time;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.belvemex.android.provider.Calendar;
import com.belvemex.calendar22.WeekSettings;
import com.belvemex.onthejob.items.etbItemsStripJob;
import com.belvemex.onthejob.items.etbItemsStripJobItem;
import com.belvemex.onthejob.permissions.PermissionCallback;
import com.belvemex.onthejob.permissions.Permissions;
import com.belvemex.onthejob.util.EtbDateTimeHelper;
import com.belvemex.onthejob.util.EtbDateTimeHelper.DateTimeChangeListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class etbSchedule extends BaseDrawerActivity {
	private Context context;
	private LayoutInflater inflater2;
	/**
	 * When true (passed by the caller through the intent), the toolbar navigation is not
	 * redirected to the job item screen.
	 */
	private boolean calledByParent = false;
	private SQLiteDatabase database = null;
	/**
	 * Ids of the parent job, job item and this schedule; 0 means the record does not exist yet,
	 * and openJobList replaces them with new row ids when it inserts.
	 */
	private Long jobId = Long.valueOf(0);
	private Long jobItemId = Long.valueOf(0);
	private Long scheduleId = Long.valueOf(0);
	/**
	 * Stored as tbjiSeqNum when a job item is created here; a nonzero value also makes the menu
	 * read "Go to job item" instead of "Go to job".
	 */
	private long jobItemSeqNum = 0;
	private int jobItemIndent = 0;
	private Long ownerId = Long.valueOf(0);
	/**
	 * tbscRecDateChanged of the last loaded row; onResume reloads whenever the stored value
	 * differs, and -1 makes that first comparison trigger a load.
	 */
	private Long recDateChanged = Long.valueOf(0);
	/**
	 * _syncTimeChanged of the last loaded row, compared by the shutdown callback to detect edits
	 * that arrived through sync.
	 */
	private Long syncTimeChanged = Long.valueOf(0);
	/**
	 * Result of AppUtils.canEditOwnedData for ownerId; when false the form is disabled and the
	 * delete and who actions only show a toast.
	 */
	private boolean hasPermission = true;
	/**
	 * Calendar owner account stored on the row (null when blank); it picks the spinner's initial
	 * entry for an existing schedule and is the old account in the calendar sync.
	 */
	private String keepCalendarAccount = null;
	/**
	 * Set by openStartupScreen only when keepCalendarAccount matched an offered calendar; false
	 * makes onResume show the account warning and lets syncCalendarEvent leave the original event
	 * alone.
	 */
	private boolean accountFound = false;
	/**
	 * Display range and event id stored on the row; together with keepCalendarAccount they form
	 * the old state that openClientList passes to syncCalendarEvent.
	 */
	private long keepDisplayStart = 0;
	private long keepDisplayEnd = 0;
	private long keepEventId = 0;  
	/**
	 * Comma-joined worker ids as loaded; openJobList compares it with the current list to decide
	 * whether to write a fresh _syncValue.
	 */
	private String initialWho = null;
	private EtbDateTimeHelper plannedStart = new EtbDateTimeHelper();
	private EtbDateTimeHelper plannedFinish = new EtbDateTimeHelper();
	private EtbDateTimeHelper actualStart = new EtbDateTimeHelper();
	private EtbDateTimeHelper actualFinish = new EtbDateTimeHelper();
	/**
	 * Spinner entries; index 0 is always an entry without an account or calendar id, and any real
	 * calendars follow from index 1.
	 */
	private ArrayList<CalendarOption> calendarOptions = new ArrayList<CalendarOption>();
	private TextView whoView;
	private boolean fromJobItemContext;
	private Spinner calendarSpinner;
	/**
	 * Becomes true when the spinner reports a selection after openStartupScreen attached its
	 * listener; openJobList writes the chosen account only then or when an event exists.
	 */
	private boolean accountSelected;
	private WorkerPickerDialog whoPicker;
	/**
	 * Chosen by openJobItemList before each save; each points at one of the four pickers, not at a
	 * copy.
	 */
	private DisplayRange displayStart = new DisplayRange();
	private DisplayRange displayFinish = new DisplayRange();
	private boolean createJob;
	private int jobItemType;
	/**
	 * Created with the activity, so runnables posted from the shutdown callback run on the main
	 * thread, where the dialogs and views are handled.
	 */
	final Handler handler = new Handler();
	private Button doneButton;
	private Button cancelButton;
	private boolean inJobItemList;
	private boolean asDialog;

	//***** superclass overrides *************************************

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		
		// True when the running class is etbScheduleAsDialog, compared by simple name; the dialog
		// variant then hides the go-to-job menu item and keeps the default navigation.
		asDialog = getClass().getSimpleName().equals(etbScheduleAsDialog.class.getSimpleName());
		setContentView(R.layout.etb_schedule);
		
		inflater2 = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		fromJobItemContext = getIntent().getBooleanExtra("etb_extra_context_job_what", false);
		inJobItemList = getIntent().getBooleanExtra("etb_extra_context_job_what_list", false);
		calledByParent = getIntent().getBooleanExtra("etb_extra_called_by_parent", false);	
		scheduleId = getIntent().getLongExtra("etb_extra_schedule_id", Long.valueOf(0));
		ownerId = getIntent().getLongExtra("etb_extra_owner_id", Long.valueOf(0));
		jobItemId = getIntent().getLongExtra("etb_extra_job_item_id", Long.valueOf(0));
		jobId = getIntent().getLongExtra("etb_extra_job_id", Long.valueOf(0));
		createJob = getIntent().getBooleanExtra("etb_extra_create_job", false);
		jobItemType = getIntent().getIntExtra("etb_extra_job_item_type", 0);
		jobItemSeqNum = getIntent().getLongExtra("etb_extra_job_item_seq_num", 0);
		jobItemIndent = getIntent().getIntExtra("etb_extra_job_item_indent", 0);
		// Calendar bookkeeping starts empty; for an existing schedule, loadFromCursor or the saved
		// state below fills it.
		keepCalendarAccount = null;
		keepDisplayStart = 0;
		keepDisplayEnd = 0;
		keepEventId = 0;
		accountSelected = false;
		
		// After recreation the saved ids override the intent, so a row inserted before a rotation
		// is updated rather than inserted a second time.
		if (savedInstanceState != null) {
			jobId = savedInstanceState.getLong("mJobId");
			jobItemId = savedInstanceState.getLong("mJobItemId");
			scheduleId = savedInstanceState.getLong("mScheduleId");
			keepCalendarAccount = savedInstanceState.getString("mKeepCalendarAccount");
			keepDisplayStart = savedInstanceState.getLong("mKeepDisplayStartDate");
			keepDisplayEnd = savedInstanceState.getLong("mKeepDisplayEndDate");
			keepEventId = savedInstanceState.getLong("mKeepEventId");
			accountSelected = savedInstanceState.getBoolean("mAccountSelected");
		}

        Toolbar toolbar = (Toolbar) findViewById(R.id.headerToolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Work Schedule");
        // The navigation click opens the job item only for a saved schedule shown as a full screen
        // that was not opened by a parent.
        if (!asDialog && !calledByParent && scheduleId > 0) {
            setNavigationClickListener(jobItemClickListener);
        }
        initDrawer(toolbar);
		
		whoView = (TextView)findViewById(R.id.etbWho);
		calendarSpinner = (Spinner)findViewById(R.id.etbCalendar);
		doneButton = ((Button)findViewById(R.id.btnDone));
		cancelButton = ((Button)findViewById(R.id.btnCancel));

		whoView.setOnClickListener(whoClickListener);
		doneButton.setOnClickListener(doneClickListener);
		cancelButton.setOnClickListener(cancelClickListener);
		
		// Each start picker has a listener that keeps its finish in step, and each finish picker's
		// listener keeps the finish from falling before its start.
		plannedStart.setupWithId(this, R.id.etbPlannedStartDate, "Planned Start", plannedStartListener, false);
		plannedFinish.setupWithId(this, R.id.etbPlannedFinishDate, "Finish", plannedFinishListener, true);
		
		actualStart.setupWithId(this, R.id.etbActualStartDate, "Actual Start", actualStartListener, false);
		actualFinish.setupWithId(this, R.id.etbActualFinishDate, "Finish", actualFinishListener, true);
		
		database = JobQueries.getDatabase(context);
		
		// For a new schedule the owner comes from the parent job when there is one, and the who
		// list is filled with no existing links because scheduleId is 0, giving the baseline
		// initialWho.
		if (scheduleId <= 0) {
			if (jobId > 0) {
				ownerId = JobQueries.getSyncOwnerContactId(database, 
						"tbtJobs", jobId);
			}
			fillWho(context, database, whoView, Long.valueOf(0),
					"ScheduleWho", "JobItemWho", ownerId);
			initialWho = TextUtils.join(",",(List)whoView.getTag());
		}
		else {
			// An existing schedule must still be in the database; otherwise the form closes with a
			// toast.
			Cursor cursor = JobQueries.querySchedule(database, scheduleId);
			if (cursor.moveToFirst() == false) {
				cursor.close();
				Toast.makeText(context, "Schedule cannot be found", 
						Toast.LENGTH_LONG).show();
				finish();
				return;
			}
			// On a fresh start the row is read only in onResume, because -1 differs from the
			// stored tbscRecDateChanged; after recreation it is read now, so onResume skips
			// reloading unless the row changed meanwhile.
			if (savedInstanceState != null)
				loadFromCursor(cursor);
			else
				recDateChanged = -1L;
			cursor.close();
		}
		
		// Checked once the owner is known: the intent value on a fresh start of an existing
		// schedule, the row's owner after recreation, the job's owner for a new schedule.
		hasPermission = AppUtils.canEditOwnedData(context, ownerId);
		if (hasPermission == false)
			AppUtils.disableEditing(findViewById(android.R.id.content));
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// Picks up changes made while the form was paused (tbscRecDateChanged differs) and closes
		// the form if the row was deleted.
		if (scheduleId > 0) {
			Cursor cursor = JobQueries.querySchedule(database, scheduleId);
			if (cursor.moveToFirst() == false) {
				cursor.close();
				finish();  //gone for good
				return;
			}
			if (cursor.getLong(cursor.getColumnIndexOrThrow("tbscRecDateChanged")) != recDateChanged) 
				loadFromCursor(cursor);
			cursor.close();
		}
		
		// Calendar choices are rebuilt on every resume, so a calendar permission granted meanwhile
		// takes effect.
		openStartupScreen();
		
		// The warning appears when the row names an account that no offered calendar belongs to.
		if (keepCalendarAccount != null && accountFound == false) {
	        String msg = "Original account '" + keepCalendarAccount +
					"' cannot be found on this device, " +
		            "or is no longer editable.\n" +
		            "This calendar cannot be updated."; 
	        ((TextView)findViewById(R.id.etbCalendarMsg)).setText(msg);
		}
		// Registers the sync shutdown callback again on each resume.
		isStartupActivity();
	}
	
	@Override
	protected void onStop() {
		// Hands the edited schedule id to historyEditedRecordId from the base activity before
		// stopping.
		historyEditedRecordId = scheduleId;
		super.onStop();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Keys must match those read in onCreate; the picker values themselves are not put into
		// the bundle here.
		outState.putLong("mJobId", jobId);
		outState.putLong("mJobItemId", jobItemId);
		outState.putLong("mScheduleId", scheduleId);
		outState.putString("mKeepCalendarAccount", keepCalendarAccount);
		outState.putLong("mKeepDisplayStartDate", keepDisplayStart);
		outState.putLong("mKeepDisplayEndDate", keepDisplayEnd);
		outState.putLong("mKeepEventId", keepEventId);
		outState.putBoolean("mAccountSelected", accountSelected);
		super.onSaveInstanceState(outState);
	}

    @Override
    public void onBackPressed() {
		// Back saves first; if the save is rolled back the press is swallowed and the form stays
		// open.
		if (!rebuildDrawerItems()) return;
		putResult();
		super.onBackPressed();
    }
    
	@Override  
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only these three request codes are forwarded, and only once a worker picker has been
		// opened.
		switch (requestCode) {
		case 60001:
		case 60002:
		case 60003:
			if (whoPicker != null) 
				whoPicker.onActivityResult(requestCode, resultCode, data);
			break;
		}
	}

	//***** callbacks and listeners ***************************
	private void isStartupActivity() {
		// The callback posts its work to handler so the check runs on the main thread. It re-reads
		// the row: if sync deleted it, the user is told and the form closes; if _syncTimeChanged
		// moved, the user is offered a reload.
		etbApplication.setShutdownCallback(new com.belvemex.onthejob.etbApplication.ShutdownCallback() {
			public void onRelease() {
				handler.post(new Runnable() {
					public void run() {
						try {
							// An unsaved schedule has no row to compare against.
							if (scheduleId <= 0) return;
				    		Cursor cursor = JobQueries.querySchedule(database, scheduleId);
				    		if (cursor.moveToFirst() == false) {
								cursor.close();
								AppUtils.showMessageDialog(context, "Schedule Deleted", 
										"This schedule has been deleted via sync.\n\nThe form will now close.", 
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int which) {
												finish();  
											}
										});
								return;
				    		}
							long newSyncTimeChanged = cursor.getLong(cursor.getColumnIndexOrThrow("_syncTimeChanged"));
							cursor.close();
				    		// Recorded before the dialog appears, so another callback for the same
				    		// sync change does not prompt again.
				    		if (newSyncTimeChanged != syncTimeChanged) {
				    			syncTimeChanged = newSyncTimeChanged;
					    		AppUtils.showMessageDialog(context, "Schedule Updated", 
					    				"This schedule has changed via sync.\n\nThe form will now reload with synced data.", 
					    				new DialogInterface.OnClickListener() {
	
					    					public void onClick(DialogInterface dialog, int which) {
												// Queried again on confirmation because the row may
												// have changed while the dialog was open.
												Cursor cursor = JobQueries.querySchedule(database, scheduleId);
							    				if (cursor.moveToFirst()) 
							    					loadFromCursor(cursor);
							    				cursor.close();
					    					}
					    				});
				    		}
						}
						catch (Exception ex) {
							// Any failure is only logged, and the form stays as it is.
							ex.printStackTrace();
						}
					}
				});
			}
		});
	}

	//***** utility methods ***************************

	private void loadFromCursor(Cursor cursor) {
		// Fills the fields and pickers from one tbtSchedule row; the cursor must already be
		// positioned on it. An all-day column counts as true only when it holds 1.
		ownerId = cursor.getLong(cursor.getColumnIndexOrThrow("_syncOwnerContactId"));
		jobId = cursor.getLong(cursor.getColumnIndexOrThrow("tbscJobId"));
		jobItemId = cursor.getLong(cursor.getColumnIndexOrThrow("tbscJobItemId"));
		long epochMs = cursor.getLong(cursor.getColumnIndexOrThrow("tbscPlannedStartDate"));
		long dateLong = cursor.getLong(cursor.getColumnIndexOrThrow("tbscPlannedStartAllDay"));
		boolean dateBool = (dateLong == 1L);
		plannedStart.setMillis(epochMs, dateBool);
		epochMs = cursor.getLong(cursor.getColumnIndexOrThrow("tbscPlannedFinishDate"));
		dateLong = cursor.getLong(cursor.getColumnIndexOrThrow("tbscPlannedFinishAllDay"));
		dateBool = (dateLong == 1L);
		plannedFinish.setMillis(epochMs, dateBool);
		epochMs = cursor.getLong(cursor.getColumnIndexOrThrow("tbscActualStartDate"));
		dateLong = cursor.getLong(cursor.getColumnIndexOrThrow("tbscActualStartAllDay"));
		dateBool = (dateLong == 1L);
		actualStart.setMillis(epochMs, dateBool);
		epochMs = cursor.getLong(cursor.getColumnIndexOrThrow("tbscActualFinishDate"));
		dateLong = cursor.getLong(cursor.getColumnIndexOrThrow("tbscActualFinishAllDay"));
		dateBool = (dateLong == 1L);
		actualFinish.setMillis(epochMs, dateBool);	
		// The stored display range is kept as the old state for the next calendar sync.
		keepDisplayStart = cursor.getLong(cursor.getColumnIndexOrThrow("tbscDisplayStartDate"));
		keepDisplayEnd = cursor.getLong(cursor.getColumnIndexOrThrow("tbscDisplayFinishDate"));
		
		// Refills the who view from the schedule's links, which also sets the job-item who tag
		// that openClientList reads later.
		fillWho(context, database, whoView, scheduleId, 
			    "ScheduleWho", "JobItemWho", ownerId);
				
		keepEventId = cursor.getLong(cursor.getColumnIndexOrThrow("tbscEventId"));
		
		keepCalendarAccount = AppUtils.nullIfBlank(cursor.getString(cursor.getColumnIndexOrThrow("tbscAndroidOwnerAccount")));
				
		// Version markers that onResume and the shutdown callback compare against.
		recDateChanged = cursor.getLong(cursor.getColumnIndexOrThrow("tbscRecDateChanged"));
		
		syncTimeChanged = cursor.getLong(cursor.getColumnIndexOrThrow("_syncTimeChanged"));

		// Taken after fillWho so the baseline matches the ids now shown.
		initialWho = TextUtils.join(",",(List)whoView.getTag());
	}
	
	/**
	 * Recomputes tbscWho and tbscWhoHasMe for a stored schedule without the form, rendering into a
	 * throwaway TextView; it does nothing when no row has that id.
	 */
	public static void updateWho(Context context, SQLiteDatabase db, 
			Long scheduleId, String parentType, String sourceType) {
		String where = "_id = " + scheduleId;
		Cursor cursor = db.query(
				"tbtSchedule", null, where, null, null, null, null);
		if (cursor.moveToFirst()) {
			Long ownerId = cursor.getLong(cursor.getColumnIndexOrThrow("_syncOwnerContactId"));
			TextView whoView = new TextView(context);
			fillWho(context, db, whoView, scheduleId,
					parentType, sourceType, ownerId);
			ContentValues values = new ContentValues();
			String who = whoView.getText().toString();
			// Blank text is stored as null, and a missing who-has-me tag as 0.
			values.put("tbscWho", (TextUtils.isEmpty(who.trim()) ? null : who));
			values.put("tbscWhoHasMe", 
					(whoView.getTag(R.id.etbWho) == null ? 0 : (Integer)whoView.getTag(R.id.etbWho)));
			db.update("tbtSchedule", values, where, null);
		}
		cursor.close();		
	}
	
	private static void fillWho(Context context, SQLiteDatabase db, 
			TextView whoView, Long scheduleId, 
			String parentType, String sourceType, Long ownerId) {
		// A new schedule (id 0) has no links, so the list stays empty and updateWhoView gets only
		// the owner's worker row.
		List<Long> ids = new ArrayList<Long>();
		if (scheduleId != 0L) 
			ids = JobQueries.listScheduleXrefIds(context, db, scheduleId, parentType, sourceType);
		WorkerPickerDialog.updateWhoView(context, db, whoView,
			    ids, WorkerPickerDialog.findOrCreateWorkerRow(context, db, sourceType, ownerId), false);
		// Copies the who-has-me value into the etbJobItemWho tag as the baseline that
		// openClientList reads; the etbWho tag must hold an Integer here, since unboxing null
		// throws.
		whoView.setTag(R.id.etbJobItemWho, (int) (Integer) whoView.getTag(R.id.etbWho));
	}

	private void openStartupScreen() {
        // Without calendar permission the only entry is the placeholder. With it, calendars at
        // access level 500 or more with sync_events set are listed by _id after the placeholder,
        // and any with a blank owner account are skipped.
        calendarOptions.clear();
        accountFound = false;
        if (Permissions.hasTopicPermissions(
        		context, "perm_topic_full_calendar") == false) {
        	CalendarOption calendarOption = new CalendarOption();
        	calendarOption.displayName = "Do not add to calendar";
        	calendarOptions.add(calendarOption);
        }
        else {
        	final String[] COLUMNS = new String[] {
        			"_id",
        			Calendar.Calendars.DISPLAY_NAME,
        			"ownerAccount",
        			Calendar.Calendars.COLOR
    		};
        	final String WHERE = Calendar.Calendars.ACCESS_LEVEL + ">=500 AND sync_events=1";
        	final String SORT = "_id";
        	Cursor cursor = getContentResolver().query(
        			Calendar.Calendars.CONTENT_URI, COLUMNS, WHERE, null, SORT);
            // With no matching calendars the single entry says so, and index 0 remains the only
            // choice.
            if (cursor.getCount() == 0) {
            	CalendarOption calendarOption = new CalendarOption();
            	calendarOption.displayName = "No editable calendars found";
            	calendarOptions.add(calendarOption);
            }
            else {
	        	CalendarOption calendarOption = new CalendarOption();
	        	calendarOption.displayName = "Do not add to calendar";
	        	calendarOptions.add(calendarOption);
	        	while (cursor.moveToNext()) {
	        		String ownerAccount = AppUtils.nullIfBlank(
	        				cursor.getString(cursor.getColumnIndexOrThrow("ownerAccount")));
	        		if (ownerAccount == null) continue;
	        		calendarOption = new CalendarOption();
	        		calendarOption.calendarId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
	        		calendarOption.displayName = cursor.getString(cursor.getColumnIndexOrThrow(Calendar.Calendars.DISPLAY_NAME));
	        		calendarOption.ownerAccount = ownerAccount;
	        		calendarOption.color = cursor.getInt(cursor.getColumnIndexOrThrow(Calendar.Calendars.COLOR));
	        		// The raw provider color is converted by WeekSettings.displayColor for the
	        		// dropdown swatch.
	        		calendarOption.color = WeekSettings.displayColor(calendarOption.color);
	        		calendarOptions.add(calendarOption);
	        	}
	        }
            cursor.close();
        }
        // The initial selection is the stored account for an existing schedule and the saved
        // preference for a new one. The first calendar from index 1 whose account matches wins:
        // with options [placeholder, Work (account A), Home (account B)] and stored B, position
        // becomes 2 and accountFound is set; with no match it stays 0.
        int position = 0;
        if (calendarOptions.size() > 1) {
        	String defaultAccount = null;
        	if (scheduleId > 0)
        		defaultAccount = keepCalendarAccount;
        	else {
	        	SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(
	        			this);
	        	defaultAccount = sp.getString(
	        			"preferences_schedule_default_calendar", null);
        	}
            if (defaultAccount != null) {
            	for (int i = 1; i < calendarOptions.size(); i += 1) {
            		CalendarOption calendarOption = calendarOptions.get(i);
            		if (defaultAccount.equals(calendarOption.ownerAccount)) {
            			position = i;
            			// accountFound concerns only a stored account, so a preference match for a
            			// new schedule leaves it false.
            			if (keepCalendarAccount != null)
            				accountFound = true;
            			break;
            		}
            	}
            }
        }
        
        CalendarAdapter adapter = new CalendarAdapter();
        calendarSpinner.setAdapter(adapter);
        calendarSpinner.setSelection( position ); 
        // Cleared before the listener is attached, so accountSelected reflects only selections
        // reported from here on.
        accountSelected = false;
        calendarSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
        	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        		accountSelected = true;
        	}
        
        	public void onNothingSelected(AdapterView<?> parent) {
        		return;
        	}
        });
        // Without permission, touching the spinner or pressing center on it requests the
        // permission instead of opening the list.
        if (Permissions.hasTopicPermissions(
        		context, "perm_topic_full_calendar") == false) {
	        calendarSpinner.setOnTouchListener(touchListener);
	        calendarSpinner.setOnKeyListener(keyListener);
        }
	}
	
	private boolean initViews() {
		
		// Requests the calendar permission, and on grant rebuilds the spinner with real calendars.
		// It returns true to consume the event so the placeholder list does not open, or false
		// once permission exists so the spinner behaves normally.
		if (Permissions.hasTopicPermissions(context, 
				"perm_topic_full_calendar") == false) {
			Permissions.checkTopic(context, "perm_topic_full_calendar", 
					null, new PermissionCallback() {
				public void onGranted() {
					openStartupScreen();
				}
			});
			return true;
		}
		
		return false;
	}
	
	private View.OnTouchListener touchListener = new View.OnTouchListener() {
		public boolean onTouch(View view, MotionEvent event) {
			// Only the initial press triggers the request; other touch actions pass through.
			if (event.getAction() == MotionEvent.ACTION_DOWN) 
				return initViews(); 
			else
				return false; 
		}
	};
	
	private View.OnKeyListener keyListener = new View.OnKeyListener() {
		public boolean onKey(View view, int keyCode, KeyEvent event) {
			// D-pad center is the key counterpart of a tap.
			if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) 
				return initViews();
			else 	
				return false; 
		}
	};

	/**
	 * Saves when any of the four dates is set; when all are empty, an existing schedule row is
	 * deleted and scheduleId reset to 0, so a schedule with no dates is never kept. Returns false
	 * when the write failed and was rolled back.
	 */
	private boolean rebuildDrawerItems() {

		// A picker with no value holds the epoch Time, so the schedule counts as dated when any of
		// the four is not at epoch.
		boolean hasDates = (! Time.isEpoch(plannedStart.time));
		if ( ! hasDates)
			hasDates = (! Time.isEpoch(plannedFinish.time));
		if ( ! hasDates)
			hasDates = (! Time.isEpoch(actualStart.time));
		if ( ! hasDates)
			hasDates = (! Time.isEpoch(actualFinish.time));

		if (hasDates)
			return openJobList();
		else {
			if (scheduleId > 0) {
				JobQueries.deleteSchedule(context, scheduleId);
				scheduleId = 0L;
			}
		}
		return true;
	}

	/**
	 * Writes the schedule, and any job and job item it needs, in one transaction, then refreshes
	 * the linked calendar event afterwards. Returns false when the write was rolled back.
	 */
	private boolean openJobList() {
		//remember selected account as the default 
		if (scheduleId == 0L && Permissions.hasTopicPermissions(context, 
				"perm_topic_full_calendar")) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			String oldValue = prefs.getString("preferences_schedule_default_calendar", null);
			String newValue = calendarOptions.get(calendarSpinner.getSelectedItemPosition()).ownerAccount;
			if (! TextUtils.equals(oldValue, newValue)) {
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString("preferences_schedule_default_calendar", newValue);
				editor.commit();
			}
		}

		// Must run first, because both openClientList and the values below read displayStart and
		// displayFinish.
		openJobItemList();
		// Runs before beginTransaction, so its calendar and database changes are outside the
		// transaction below.
		Long eventId = openClientList();
		Long oldJobId = jobId, oldJobItemId = jobItemId, oldScheduleId = scheduleId;
		boolean saved = true;

		database.beginTransaction();
		
		try {
			// Set when saveJob reports a change; that job item id is then updated in place instead
			// of a new job item being inserted.
			Long jobIdSave = 0L;
			if (jobId == 0L && createJob) {
				JobQueries.SaveJobResult result = JobQueries.saveJob(
						context, database, ownerId, 0L, 0L);
				jobId = result.jobId;
				if (result.changed)
					jobIdSave = result.itemId;
			}
			
			// A job item is created only when createJob is set and none exists, using the type,
			// sequence and indentation from the intent.
			if (jobId > 0 && jobItemId == 0L && createJob) {
				ContentValues values = new ContentValues();
				values.put("tbjiJobId", jobId);
				values.put("tbjiItemType", jobItemType);
				values.put("tbjiSeqNum", jobItemSeqNum);
				values.put("tbjiIndentation", jobItemIndent);
				if (jobIdSave == 0L) 
					jobItemId = SyncDatabase.insertSynced(
							context, database, "tbtJobItems", null, values);
				else {
					String where = "_id = " + jobIdSave.toString();
					SyncDatabase.updateSynced(
							context, database, "tbtJobItems", values, where, null);
					jobItemId = jobIdSave;
				}
			}
			
			// The transaction is marked successful only inside this branch; when either id is
			// still 0, endTransaction discards what saveJob wrote.
			if (jobId > 0 && jobItemId > 0) {
				ContentValues values = new ContentValues();
				
				values.put("tbscPlannedStartDate", plannedStart.toMillis(false));
				values.put("tbscPlannedStartAllDay", (plannedStart.allDay ? 1 : 0));

				values.put("tbscPlannedFinishDate", plannedFinish.toMillis(false));
				values.put("tbscPlannedFinishAllDay", (plannedFinish.allDay ? 1 : 0));

				values.put("tbscActualStartDate", actualStart.toMillis(false));
				values.put("tbscActualStartAllDay", (actualStart.allDay ? 1 : 0));

				values.put("tbscActualFinishDate", actualFinish.toMillis(false));
				values.put("tbscActualFinishAllDay", (actualFinish.allDay ? 1 : 0));

				// These are the same adjusted values openClientList used for the event, so the
				// next sync sees them as the old range.
				values.put("tbscDisplayStartDate", displayStart.picker.toMillisAdjusted(false, 1));
				values.put("tbscDisplayStartAllDay", (displayStart.picker.allDay ? 1 : 0));
				values.put("tbscDisplayStartIsActual", (displayStart.isActual ? 1 : 0));

				values.put("tbscDisplayFinishDate", displayFinish.picker.toMillisAdjusted(false, 2));
				values.put("tbscDisplayFinishAllDay", (displayFinish.picker.allDay ? 1 : 0));
				values.put("tbscDisplayFinishIsActual", (displayFinish.isActual ? 1 : 0));
				
				// A single timezone, the planned start's, is stored for all dates of the row.
				values.put("tbscTimezone", plannedStart.time.timezone);
				String who = whoView.getText().toString();
				values.put("tbscWho", (TextUtils.isEmpty(who.trim()) ? null : who));
				values.put("tbscWhoHasMe", (whoView.getTag(R.id.etbWho) == null ? 0 : (Integer)whoView.getTag(R.id.etbWho)));
				
				values.put("tbscEventId", eventId);
				// The account is written only with an event or an explicit spinner selection;
				// otherwise an update leaves the stored account as it was.
				if ((eventId > 0 || accountSelected == true) && 
						Permissions.hasTopicPermissions(context, "perm_topic_full_calendar")) 
					values.put("tbscAndroidOwnerAccount", calendarOptions.get(calendarSpinner.getSelectedItemPosition()).ownerAccount);

				// The lists are compared as comma-joined strings, so the same ids in another order
				// also count as a change and get a new random _syncValue.
				if (! TextUtils.equals(initialWho, TextUtils.join(",",(List)whoView.getTag()))) {
					Random random = new Random();
					values.put("_syncValue", String.valueOf(random.nextLong()));
				}
	
				// Parent links and owner are set only on insert; updates keep them.
				if (scheduleId == 0L) {
					values.put("tbscJobId", jobId);
					values.put("tbscJobItemId", jobItemId);
					values.put("_syncOwnerContactId", ownerId);
					scheduleId = SyncDatabase.insertSynced(
							context, database, "tbtSchedule", null, values);
				}
				else {
					String where = "_id = " + scheduleId.toString();
					SyncDatabase.updateSynced(
							context, database, "tbtSchedule", values, where, null);
				}
				
				// Link rows are brought in line with the id list held as the who view's plain tag.
				List<Long> ids = (List<Long>)whoView.getTag();
				JobQueries.syncXrefSlaves(context, database, ids, 
						"tbtSchedule", scheduleId, 
						"ScheduleWho", "JobItemWho");
				
				database.setTransactionSuccessful();
			}
		} 
		catch (Exception ex) {
			ex.printStackTrace();
			// The rollback removed any rows inserted above, so the next try must not reuse their ids.
			jobId = oldJobId;
			jobItemId = oldJobItemId;
			scheduleId = oldScheduleId;
			saved = false;
			Toast.makeText(context, "Schedule could not be saved", 
					Toast.LENGTH_LONG).show();
		}
		finally {
			database.endTransaction();
		}

		// Runs after endTransaction whether or not the write committed.
		if (eventId > 0)
			EventSyncManager.refreshEntityEvents(context, EventSyncManager.EntityType.EVENT, eventId, true);
		return saved;
	}

	private void openJobItemList() {
		
		// Chooses the range shown in the calendar: actual start over planned start and actual
		// finish over planned finish. An empty start borrows the finish, and an empty or earlier
		// finish collapses onto the start. Planned 9:00–17:00 with an actual start of 10:00 gives
		// 10:00–17:00; an actual start of 18:00 with planned finish 17:00 gives 18:00–18:00.
		DisplayRange displayPlannedStart = new DisplayRange();
		displayPlannedStart.picker = plannedStart;
		
		DisplayRange displayPlannedFinish = new DisplayRange();
		displayPlannedFinish.picker = plannedFinish;
		
		DisplayRange displayActualStart = new DisplayRange();
		displayActualStart.picker = actualStart;
		displayActualStart.isActual = true;

		DisplayRange displayActualFinish = new DisplayRange();
		displayActualFinish.picker = actualFinish;
		displayActualFinish.isActual = true;
		
		displayStart = Time.isEpoch(displayActualStart.picker.time) ? 
				displayPlannedStart : displayActualStart;
		displayFinish = Time.isEpoch(displayActualFinish.picker.time) ? 
				displayPlannedFinish : displayActualFinish;
				
		if (Time.isEpoch(displayStart.picker.time))
			displayStart = displayFinish;
		
		if (Time.isEpoch(displayFinish.picker.time) || 
				(displayStart.picker.toMillis(false) > displayFinish.picker.toMillis(false))) 
			displayFinish = displayStart;
	}

	private Long openClientList() { 

		// Without calendar permission no event is kept, and the id written is 0.
		if (Permissions.hasTopicPermissions(context, 
				"perm_topic_full_calendar") == false) 
			return 0L;

		// who-has-me value used for the new state; -1 until looked up
		int effectiveWhoHasMeInt = -1;
		Long oldEventId = 0L;
		boolean oldWhoHasMe;
		String oldCalendarAccount;
		long oldStart;
		long oldEnd;
		
		// For a saved schedule, the old state is what was loaded: the job-item who-has-me tag set
		// by fillWho (or the job item row when that tag is 0), plus the kept account, range and
		// event id.
		if (scheduleId != 0L) {
			int jobItemWhoHasMeInt = (whoView.getTag(R.id.etbJobItemWho) == null ? 0 : (Integer)whoView.getTag(R.id.etbJobItemWho));
			if (jobItemWhoHasMeInt == 0) {
				String where = "_id = " + jobItemId;
				jobItemWhoHasMeInt = JobQueries.queryInt(
						database, "tbtJobItems", "tbjiWhoHasMe", where, 0L);
				effectiveWhoHasMeInt = jobItemWhoHasMeInt;
			}
			// Values 0 and 1 both count as true and anything else as false; the same rule gives
			// newWhoHasMe.
			oldWhoHasMe = (jobItemWhoHasMeInt == 0 || jobItemWhoHasMeInt == 1);
			oldCalendarAccount = keepCalendarAccount;
			oldStart = keepDisplayStart;
			oldEnd = keepDisplayEnd;
			oldEventId = keepEventId;
		}
		else {
			oldStart = 0;
			oldEnd = 0;
			oldCalendarAccount = null;
			oldWhoHasMe = false;
		}
		
		int whoHasMeInt = (whoView.getTag(R.id.etbWho) == null ? 0 : (Integer)whoView.getTag(R.id.etbWho));
		// The job item row is read at most once, because a lookup already done above is reused
		// when the schedule's own value is also 0.
		if (whoHasMeInt == 0 && scheduleId != 0L) {
			// no value on the schedule: fall back to the job item's stored value
			if (effectiveWhoHasMeInt < 0) {
				String where = "_id = " + jobItemId;
				effectiveWhoHasMeInt = JobQueries.queryInt(
						database, "tbtJobItems", "tbjiWhoHasMe", where, 0L);
			}
		}
		else
			effectiveWhoHasMeInt = whoHasMeInt;
		boolean newWhoHasMe = (effectiveWhoHasMeInt == 0 || effectiveWhoHasMeInt == 1);
		
		// The placeholder at index 0 yields a null account and calendar id 0.
		String newCalendarAccount = calendarOptions.get(calendarSpinner.getSelectedItemPosition()).ownerAccount;
		Long calendarId = calendarOptions.get(calendarSpinner.getSelectedItemPosition()).calendarId;
		String tzid = plannedStart.time.timezone;
		Long newStart = displayStart.picker.toMillisAdjusted(false, 1);
		Long newEnd = displayFinish.picker.toMillisAdjusted(false, 2);

		Long result = etbSchedule.syncCalendarEvent(context, database, 
				ownerId, oldEventId, accountFound, 
				calendarId, tzid,
				oldCalendarAccount, newCalendarAccount, oldWhoHasMe, newWhoHasMe, 
				oldStart, newStart, oldEnd, newEnd);
		// -1 asks for a new event, which is created here from the new account, calendar, timezone
		// and range.
		if (result != -1L)
			return result;
		else {
			return EventSyncManager.createCalendarEvent(context,
					0L, calendarId, tzid, newStart, newEnd, newCalendarAccount);
		}
	}
	
	public static Long syncCalendarEvent(Context context, SQLiteDatabase database,
			Long ownerId, Long oldEventId, boolean accountFound,
			Long calendarId, String tzid,
			String oldCalendarAccount, String newCalendarAccount, 
			boolean oldWhoHasMe, boolean newWhoHasMe,
			long oldStart, long newStart, long oldEnd, long newEnd) {
		// Returns the event id to store: the old id when nothing needs changing, 0 for no event,
		// or -1 when the caller must create one. With the same account, the who flag true both
		// times and only the start moved, the old id is kept and its dtstart and dtend are
		// updated. Moving from account A to B with old event 5 sends event 5 to refreshEventLinks
		// and returns -1.
		Long resultEventId = 0L;
		// Nothing changes when no account is involved at all, or when the account is the same (or
		// the original is missing and none is chosen) and the who flag and both times match.
		if ((oldCalendarAccount == null && newCalendarAccount == null)
				|| (((accountFound == false && newCalendarAccount == null) 
						|| TextUtils.equals(oldCalendarAccount, newCalendarAccount))
						&& oldWhoHasMe == newWhoHasMe
						&& oldStart == newStart && oldEnd == newEnd)) {
			return oldEventId; // no changes
		}
		else if (oldCalendarAccount == null) {
			// one or more dates added: fall through to create
		}
		else if (accountFound == false && newCalendarAccount == null) {
			return oldEventId; // account cleared: don't touch the original event!
		}
		else if (oldEventId > 0 && oldWhoHasMe && (newWhoHasMe == false
				|| TextUtils.equals(oldCalendarAccount, newCalendarAccount) == false )) {
			// user has ME switched OFF or calendar selection switched to a different one:
			// the original event no longer applies
			EventSyncManager.refreshEventLinks(context, database, null, 
					null, null, oldEventId, true);
		}
		else {
			resultEventId = oldEventId;
		}
		
		if (newCalendarAccount == null || newWhoHasMe == false) {
			// no calendar selected or user has us switched off: no event
			resultEventId = 0L;
		}
		else if (resultEventId > 0 && oldWhoHasMe 
				&& TextUtils.equals(oldCalendarAccount, newCalendarAccount)) {
			ContentValues values = new ContentValues();
			values.put("dtstart", newStart);	
			values.put("dtend", newEnd);
			// The stored id is mapped to the provider event through
			// EventSyncManager.lookupEventId; with no mapping, the event must be created again.
			Long syncEventId = EventSyncManager.lookupEventId(database, resultEventId);
			if (syncEventId != null && syncEventId != 0L) {
				try {
					Uri uri = Uri.withAppendedPath(AppUtils.getCalendarEventsUri(), 
							Uri.encode(syncEventId.toString()));
					context.getContentResolver().update( uri, 
												values, null, null );
				}
				catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			else
				resultEventId = -1L;  //flag as "creation needed" (done by caller)
		}
		else
			resultEventId = -1L;  //flag as "creation needed" (done by caller)
		return resultEventId;
	}
		
	private void openTaskList() {
		// Only the positive button deletes the schedule, sets the result and closes the form.
		DialogInterface.OnClickListener dialogClickListener = 
				new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int which) {
				if (which == DialogInterface.BUTTON_POSITIVE) {
					JobQueries.deleteSchedule(context, scheduleId);
					putResult();
					finish();
				}
			}
		};
		
		AppUtils.showYesNoDialog(
				context, "Delete This Schedule",
		        "Are you sure?",
		        dialogClickListener);
	}
	
	private void openCalendar() {
		// From a job item context the form saves and returns to the caller, staying open if the
		// save fails. Otherwise it opens the job screen or job item screen, chosen by
		// AppUtils.isJobItemLocal, at its Schedule section, and closes without saving first.
		if (fromJobItemContext) {
			if (!rebuildDrawerItems()) return;
			putResult();
			finish();
		}
		else {
			Intent intent;
			if (AppUtils.isJobItemLocal(
					database, jobItemId)) {
				intent = new Intent(context, etbItemsStripJob.class);
				intent.putExtra("etb_extra_context", 
						"etb_extra_context_job");
			}
			else {
				intent = new Intent(context, etbItemsStripJobItem.class);
				intent.putExtra("etb_extra_context", 
						"etb_extra_context_job_item");
			}
			intent.setAction(Intent.ACTION_EDIT);
			intent.putExtra("etb_extra_job_id", jobId);
			intent.putExtra("etb_extra_job_item_id", jobItemId);
			intent.putExtra("etb_extra_job_item_goto_section", "Schedule");
			AppUtils.launchActivityAlt(
					(Activity)context, intent);
			finish();
		}
	}
	
	private void putResult() {
		// Returns the current ids, with 0 for any record that does not exist, such as a schedule
		// deleted for having no dates.
		Intent intent = new Intent();
		intent.putExtra("etb_extra_schedule_id", scheduleId);
		intent.putExtra("etb_extra_job_item_id", jobItemId);
		intent.putExtra("etb_extra_job_id", jobId);
		this.setResult(RESULT_OK, intent);
	}

	//****** menu overrides and supporting methods  *******************************

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.etb_schedule, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Go-to is hidden in the dialog variant and disabled until a job item exists; delete
		// requires a saved schedule.
		menu.findItem(R.id.etbMenuGotoJobItem).setVisible(! asDialog);
		menu.findItem(R.id.etbMenuGotoJobItem).setEnabled(jobItemId > 0);
		menu.findItem(R.id.etbMenuGotoJobItem).setTitle("Go to job" + (jobItemSeqNum == 0 ? "" :  " item"));
		menu.findItem(R.id.etbMenuDelSchedule).setEnabled(scheduleId > 0);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The base class sees every item first, and this method reports every item as handled.
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
		case R.id.etbMenuDelSchedule:
			// Without edit rights, delete shows a toast instead of the confirmation.
			if (hasPermission == false) 
				AppUtils.showNoChangesToast(context);
			else
				openTaskList();
			break;
		case R.id.etbMenuGotoJobItem:
			openCalendar();
			break;
		}
		return true;
	}

	//***** dialogs and adapters ***************************
	
	private View.OnClickListener jobItemClickListener = new View.OnClickListener() {
		public void onClick(View view) {
			// A schedule without a job item has nothing to navigate to.
			if (jobItemId == 0L)
				Toast.makeText(context, "Job Item does not exist yet", 
						Toast.LENGTH_LONG).show();
			else
				openCalendar();
		}
	};

	private View.OnClickListener doneClickListener = new View.OnClickListener() {
		public void onClick(View view) {
			try {
				// A rolled-back save keeps the form open, and openJobList has already shown its
				// toast; the keyboard is hidden before finishing.
				if (!rebuildDrawerItems()) return;
				putResult();
				InputMethodManager imm = (InputMethodManager)getSystemService(
					      Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

				finish();
			}
			catch (Exception ex) {
				// Unexpected errors are logged and the form stays open.
				ex.printStackTrace();
			}
		}
	};

	private View.OnClickListener cancelClickListener = new View.OnClickListener() {
		public void onClick(View view) {
			// Closes without saving and without setting a result.
			try {
				InputMethodManager imm = (InputMethodManager)getSystemService(
					      Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

				finish();
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	};

	private DateTimeChangeListener plannedStartListener = new DateTimeChangeListener() {
		public boolean isBlocked(Time time) {
			// No planned start value is refused.
			return false;
		}
		// Moves the finish by the same field deltas as the start, keeping the duration: moving the
		// start from 9:00 to 10:30 moves a 17:00 finish to 18:30. normalize carries overflow, so a
		// minute of 75 becomes the next hour plus 15. Nothing moves if the finish, the old start
		// or the new start is empty.
		public void onDateTimeChanged(Time originalTime, Time newTime) {
			
			// allow finish date/time to track with start date/time changes
			Time myTime = plannedFinish.time;
			if (Time.isEpoch(myTime) || Time.isEpoch(originalTime) || Time.isEpoch(newTime)) 
				return;
			
			myTime.year += newTime.year - originalTime.year;
			myTime.month += newTime.month - originalTime.month;
			myTime.monthDay += newTime.monthDay - originalTime.monthDay;
			myTime.hour += newTime.hour - originalTime.hour;
			myTime.minute += newTime.minute - originalTime.minute;
			myTime.normalize(true);
			
			plannedFinish.updateButtons();
		}
	};

	private DateTimeChangeListener plannedFinishListener = new DateTimeChangeListener() {
		public boolean isBlocked(Time time) {
			return false;
		}
		// A finish chosen before the start is replaced in newTime by the start: with a start of
		// 9:00, a picked 8:00 becomes 9:00. There is no clamp when either value is empty.
		public void onDateTimeChanged(Time originalTime, Time newTime) {
			
			// prevent finish date/time from before start date/time
			Time myTime = plannedStart.time;
			if (Time.isEpoch(myTime) || Time.isEpoch(newTime)) 
				return;
			if (newTime.before(myTime))
				newTime.set(myTime);
		}
	};

	private DateTimeChangeListener actualStartListener = new DateTimeChangeListener() {
		public boolean isBlocked(Time time) {
			return false;
		}
		// Same tracking as plannedStartListener, applied to the actual pair.
		public void onDateTimeChanged(Time originalTime, Time newTime) {
			
			// allow finish date/time to track with start date/time changes
			Time myTime = actualFinish.time;
			if (Time.isEpoch(myTime) || Time.isEpoch(originalTime) || Time.isEpoch(newTime)) 
				return;
			
			myTime.year += newTime.year - originalTime.year;
			myTime.month += newTime.month - originalTime.month;
			myTime.monthDay += newTime.monthDay - originalTime.monthDay;
			myTime.hour += newTime.hour - originalTime.hour;
			myTime.minute += newTime.minute - originalTime.minute;
			myTime.normalize(true);
			
			actualFinish.updateButtons();
		}
	};

	private DateTimeChangeListener actualFinishListener = new DateTimeChangeListener() {
		public boolean isBlocked(Time time) {
			return false;
		}
		// Same clamp as plannedFinishListener, applied to the actual pair.
		public void onDateTimeChanged(Time originalTime, Time newTime) {
			
			// prevent finish date/time from before start date/time
			Time myTime = actualStart.time;
			if (Time.isEpoch(myTime) || Time.isEpoch(newTime)) 
				return;
			if (newTime.before(myTime))
				newTime.set(myTime);
		}
	};

	private View.OnClickListener whoClickListener = new View.OnClickListener() {
		public void onClick(View view) {
			if (hasPermission == false) 
				AppUtils.showNoChangesToast(context);
			else {
				// Kept in whoPicker so onActivityResult can forward the picker's activity results.
				whoPicker = new WorkerPickerDialog(
					context, (TextView)view, "JobItemWho", false, ownerId);
				whoPicker.show();
			}
		}
	};

	/**
	 * One spinner entry; the placeholder keeps the defaults of calendar id 0 and a null account.
	 */
	private class CalendarOption {
		Long calendarId = 0L;
		String displayName = null;
		String ownerAccount = null;
		int color = 0;
	}
	
	/**
	 * Reads calendarOptions directly, so the list must be rebuilt before a new adapter is set, as
	 * openStartupScreen does.
	 */
	private class CalendarAdapter extends BaseAdapter {
	
		@Override
		public int getCount() {
			return calendarOptions.size();
		}
	
		@Override
		public Object getItem(int position) {
			return getOption(position);
		}
	
		@Override
		public long getItemId(int position) {
			// Returns 0 for the placeholder, since it has no calendar.
			return calendarOptions.get(position).calendarId;
		}
	
		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent) {
	    	// Dropdown rows show the calendar's color swatch and its account beneath the name; a
	    	// given convertView is reused instead of inflated.
	    	CalendarOption calendarOption = getOption(position);
	    	if (convertView == null) {
	    		convertView = inflater2.inflate(
	    				R.layout.calendars_dropdown_item, parent, false);
			}
	    	View colorView = convertView.findViewById(R.id.color);
	    	if (colorView != null) {
	    		colorView.setBackgroundDrawable(
	    				WeekSettings.colorDrawable(calendarOption.color));
	    	}
			TextView text = (TextView) convertView.findViewById(R.id.calendar_name);
			if (text != null) {
				text.setText(calendarOption.displayName);
				text.setTextColor(Color.BLACK);
				TextView accountText = (TextView) convertView.findViewById(R.id.account_name);
				if (accountText != null) {
					accountText.setVisibility( position == 0 ? View.GONE : View.VISIBLE );
					accountText.setText(calendarOption.ownerAccount);
					accountText.setVisibility(View.VISIBLE );
				}
			}
			return convertView;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
	
			// The closed spinner shows only the calendar name.
			CalendarOption calendarOption = getOption(position);
			if (convertView == null) {
				convertView = inflater2.inflate(
						R.layout.calendars_item, parent, false);
			}
			TextView text = (TextView) convertView.findViewById(R.id.calendar_name);
			if (text != null) {
				text.setText(calendarOption.displayName);
				text.setTextColor(Color.BLACK);
			}
			return convertView;
		}	
	
		public CalendarOption getOption(int position) {
			return (CalendarOption) calendarOptions.get(position);
		}	
		
	}

	/**
	 * One end of the display range: the picker it reads and whether that is an actual rather than
	 * a planned time, stored as tbscDisplayStartIsActual or tbscDisplayFinishIsActual.
	 */
	private class DisplayRange {
		EtbDateTimeHelper picker;
		boolean isActual = false;
	}
	
}
