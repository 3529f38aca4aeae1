/*
 * Presents and edits one time-and-mileage entry row of the tbtNumbers table inside a host
 * FragmentActivity, either loading a stored entry by id or prefilling a new one from the owner's
 * latest entry. The host calls init first, which reads the intent extras, inflates and wires the
 * layout, loads the record and snapshots it; loadRecord, onActivityResult and saveAndClose or
 * saveIfChanged are then forwarded from the activity. Snapshot values and colors kept in view tags
 * let the view compare current field contents with what was loaded, both to color untouched fields
 * of a new entry and to decide whether anything needs saving. Text watchers keep break, quantity
 * and time range in step, and odometer start, end and miles in step, guarded by the shared
 * updating flag. Saving writes the entry, a new job and job item when needed, and the who and
 * vehicle cross references within one database transaction.
 */
package com.belvemex.onthejob;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.Time;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.TimePicker;

import com.belvemex.onthejob.items.etbItemsStripJobAsDialog;
import com.belvemex.onthejob.sync.SyncUtil;
import com.belvemex.onthejob.util.EtbDateTimeHelper;
import com.belvemex.onthejob.util.TimeDuration;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.TimeZone;

/**
 * CutPasteId is suppressed because the same child ids, such as the date and time buttons, are
 * looked up by design inside the separate date, start and end containers.
 */
@SuppressLint("CutPasteId")
public class etbTimeView extends LinearLayout
{

	/**
	 * Host activity set by init; every query, dialog, activity result and finish goes through it,
	 * so init must run before any other public method is called.
	 */
	private FragmentActivity activity;
	/**
	 * The two context flags come from the etb_extra_context extra. isNewJobAndItem holds when a
	 * new entry is opened from a job context with no job yet, in which case saveRecord creates the
	 * job and job item itself.
	 */
	private boolean fromJobContext, fromJobItemContext, createJob, isNewJobAndItem;
	private String TAG = "etbTimeView";
	private SQLiteDatabase db = null;
	/**
	 * Ids of the entry, its job, its job item and its owning contact. Zero means none, and a zero
	 * timeId means the entry has not been inserted yet, which makes saveRecord insert rather than
	 * update.
	 */
	public Long timeId = 0L, jobId = 0L, jobItemId = 0L, ownerId = 0L;
	/**
	 * originalJobId and originalJobItemId keep the ids passed in the intent for isUnchanged; the
	 * sequence number, together with the type and indent below, is only used to fill a job item
	 * that saveRecord creates.
	 */
	private long originalJobId=0, originalJobItemId=0, jobItemSeqNum=0;
	/**
	 * Change stamps of the loaded row. loadRecord reloads when tbnmRecDateChanged differs from
	 * recDateChanged, and the sync callback reloads when _syncTimeChanged differs from
	 * syncTimeChanged.
	 */
	private Long recDateChanged = 0L, syncTimeChanged = 0L;
	private int jobItemType=0, jobItemIndent=0;
	/**
	 * Highlight color for fields of a new entry that still hold their loaded value; it is read
	 * from resources when the view is constructed.
	 */
	private int greenColor = getResources().getColor(R.color.etbGreenText);
	/**
	 * jobItemCleared means the entry uses its job's first item by default rather than an
	 * explicitly picked one, so the item text stays blank and the use-item box stays unchecked.
	 */
	private boolean jobItemCleared = false, showJobFields = false;
	/**
	 * updating stops the text watchers from reacting to text set by updateTimeRangeFromDuration or
	 * updateOdometerFromMiles. canEdit is false when the owner does not allow editing, and makes
	 * the click listeners show a toast instead of acting.
	 */
	public boolean updating = false, canEdit = true;

	// optional julian day range passed by the caller, and the query used to inherit from the latest entry
	private int dateFrom, dateTo;
	/**
	 * selectionClause and sortOrder are built in init only for a new entry, then reused by
	 * loadFromCursor to look for older entries of the same owner that have a duration or miles.
	 */
	private String selectionClause, sortOrder;
	
	// companies listed in the company spinner
	List<JobQueries.CompanyEntry> companies;

	// time control vars
	private EtbDateTimeHelper dateControl, startTimeControl, endTimeControl;
	private TextView dateButton, startTimeButton, endTimeButton;
	private CheckBox useTimeRangeCheck;
	private ViewGroup startTimeContainer, endTimeContainer, breakContainer;
	private EditText breakEdit, quantityEdit;

	// cost, quantity display and compute
	private TextView durationText;
	private EditText durationCostEdit, durationChargeEdit;

	// odometer, quantity display and compute
	private CheckBox useOdometerCheck;
	private ViewGroup startOdometerContainer, endOdometerContainer;
	/**
	 * End reading equals start plus miles; updateOdometerFromMiles keeps the three fields
	 * consistent as any one of them is edited.
	 */
	private EditText odometerStartEdit, odometerEndEdit, milesEdit;
	private EditText milesCostEdit, milesChargeEdit;
	private EditText  descriptionEdit;
	
	// general use dialogs
	private WorkerPickerDialog whoDialog;
	private TagSelectDialog vehicleDialog;
	
	// job, job item and who views
	private ViewGroup jobContainer;
	private Spinner companySpinner;
	private TextView jobText, whoText;
	private TextView jobItemText, jobItemPrompt;
	private CheckBox useJobItemCheck;
	private View clearJobView, clearJobItemView;
	/**
	 * Field-group visibility flags: read from preferences, then switched on when the loaded entry
	 * already holds a value for that group, so stored data is never hidden.
	 */
	public boolean showWho=false, showTimeFinance=false, showCars=false, showCarFinance=false;
	
	//----------------------------------------------------------------------------------------------
	public etbTimeView(Context context)
	{
		super(context);
	}
	
	public etbTimeView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	//----------------------------------------------------------------------------------------------
	public void loadRecord()
	{
		// reload the time entry if it changed since it was loaded
		if (timeId > 0)
		{
			// Re-reads the stored row so that changes made elsewhere while the form was in the
			// background show up; a reload also refreshes the snapshot, so the reloaded values
			// count as unchanged.
			Cursor cursor = JobQueries.queryNumber(db, timeId);
			// if no longer present, perhaps deleted via sync
			if (!cursor.moveToFirst())
			{
				cursor.close();
				// Finishing here skips all the refresh steps below, since there is nothing left to
				// show.
				activity.finish();
				return;
			}
			
			// Only a differing change stamp triggers a reload, so unsaved edits survive when the
			// stored row is untouched.
			if (cursor.getLong(cursor.getColumnIndexOrThrow("tbnmRecDateChanged")) != recDateChanged)
			{
				loadFromCursor(cursor);
				saveOriginalValues();
			}
			cursor.close();
		}
		
		// remove reference to deleted items
		if (jobId > 0 && !JobQueries.jobExists(db, jobId))
		{
			// Both ids are dropped together because an item cannot belong to a job that no longer
			// exists.
			jobId = jobItemId = 0L;
			jobItemCleared = true;
		}
		else if (jobItemId > 0 && !JobQueries.hasJobItem(db, jobItemId))
		{
			// A missing item falls back to the job's first item, or to 0 without a job, the same
			// default loadFromCursor applies to a zero item.
			jobItemId = jobId != 0 ? JobQueries.getFirstSeqItemId(db, jobId) : 0;
			jobItemCleared = true;
		}
		// Visibility is recomputed because preferences may have changed while the form was hidden.
		getFinalFieldsVisibility();
		updateFieldVisibility();
		
		// at any point, update the display
		AppUtils.setToolbarSubtitleFromId(activity, jobId.longValue());
		setupCompanySpinner();
		setJobDescription(jobId);
		setJobItemDescription(jobItemId);
		
		// start sync watcher
		startSyncListener();
	}
	
	//----------------------------------------------------------------------------------------------
	public void saveAndClose()
	{
		// Writes only when something differs from the snapshot, then hands the ids back as the
		// activity result; neither call finishes the activity.
		saveIfChanged();
		setResultAndReturn();
	}
	
	//----------------------------------------------------------------------------------------------
	@Override
	public Parcelable onSaveInstanceState()
	{
	    // The ids are stored in a Bundle that wraps the superclass state; the keys must match
	    // those read in onRestoreInstanceState.
	    Bundle state = new Bundle();
	    state.putParcelable("superInstanceState", super.onSaveInstanceState());
	    state.putLong("mOwnerId", ownerId);
	    state.putLong("mJobId", jobId);
	    state.putLong("mJobItemId", jobItemId);
	    state.putLong("mTimeId", timeId);
	    
	    return state;	}

	//----------------------------------------------------------------------------------------------
	@Override
	public void onRestoreInstanceState(Parcelable state)
	{
	    // Only a Bundle written by onSaveInstanceState carries the ids; either way the superclass
	    // receives its own unwrapped state.
	    if (state instanceof Bundle)
	    {
	        Bundle bundle = (Bundle) state;
	        Parcelable superSavedState = bundle.getParcelable("superInstanceState");
	        ownerId = bundle.getLong("mOwnerId");
	        jobId = bundle.getLong("mJobId");
	        jobItemId = bundle.getLong("mJobItemId");
	        timeId = bundle.getLong("mTimeId");

	        state = superSavedState;
	    }
	    super.onRestoreInstanceState(state);
	}

	//----------------------------------------------------------------------------------------------
	// a callback when data (potentially this number) has been updated by way of sync
	private void startSyncListener()
    {
		// onRelease may be called off the UI thread, so the check is posted to handler, which was
		// created with the view on its own thread, before any cursor, dialog or view is touched.
		etbApplication.setShutdownCallback(new etbApplication.ShutdownCallback() {
			
			@Override
			public void onRelease()
			{
				handler.post(new Runnable() {
					
					@Override
					public void run()
					{
						try
						{
							// Only a stored entry can change via sync; for a new entry nothing is
							// checked.
							if (timeId > 0)
							{
								Cursor cursor = JobQueries.queryNumber(db, timeId);
								if (!cursor.moveToFirst())
								{
									cursor.close();	// record deleted via sync
									AppUtils.showMessageDialog(activity, "Time Entry Deleted",
											"This time entry has been deleted via sync.\n\nThe form will now close.",									    
											new DialogInterface.OnClickListener() {
										// OK (only) clicked
										public void onClick(DialogInterface dialog, int which)
										{
											// exit from the form
											activity.finish();
										}
									});
									return;
								}
								// get the applicable sync field and find out if any change
								long changed = cursor.getLong(cursor.getColumnIndexOrThrow("_syncTimeChanged"));
								cursor.close();

								// if changed by sync, reload overriding local changes
								if (changed != syncTimeChanged)
								{
									// The stamp is stored before the dialog is shown, so another
									// callback for the same change finds no difference and does
									// not stack a second dialog.
									syncTimeChanged = changed;
									AppUtils.showMessageDialog(activity, "Time Entry Updated",
											"This time entry has changed via sync.\n\nThe form will now reload with synced data.",									    
											new DialogInterface.OnClickListener() {
										// OK (only) clicked
										public void onClick(DialogInterface dialog, int which)
										{
											// The row is read again when OK is clicked rather than
											// reusing the cursor closed above, so the reload
											// reflects the row at that moment.
											Cursor cursor = JobQueries.queryNumber(db, timeId);
											if (cursor.moveToFirst())
											{
												loadFromCursor(cursor);
												saveOriginalValues();
											}
											cursor.close();
											AppUtils.setToolbarSubtitleFromId(activity, jobId.longValue());
										}
									});
								}
							}
						}
						catch (Exception ex)
						{
							// Any failure here, such as a missing column, is only logged, leaving
							// the form as it was.
							ex.printStackTrace();
						}
					}
				});
			}
		});
    }
	
	//----------------------------------------------------------------------------------------------
	// for host to forward activity results from the jobs, job items and the worker pickers 
	public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
		// Request codes match those used by jobClickListener (62001), jobItemClickListener (62002)
		// and the who picker dialog (60001 to 60003); any other code is ignored.
		switch (requestCode)
		{
		case 62001: // pick another job
			if (data != null)	// if job id returned, otherwise, no change made
			{
				// A missing extra yields 0, which is then compared with jobId like any other id.
				long newJobId = data.getLongExtra("etb_extra_job_id", 0);
				
				// if a job was chosen that's different than original, use it
				if (newJobId != jobId)
				{
					// Picking a job of another owner moves the entry to that owner, but only if
					// the user may edit that owner's data; otherwise the pick is discarded and
					// jobId stays as it was.
					long newOwnerId = JobQueries.getSyncOwnerContactId(db, "tbtJobs", newJobId);
					if (newOwnerId != ownerId)
					{
						if (!AppUtils.canEditOwnedData(activity, newOwnerId))
						{
							AppUtils.showMessageDialog(activity, "Select Job", "The owner of the job you have just selected does not allow time entry", null);
							return;
						}
						ownerId = newOwnerId;
						// Who rows belong to an owner, so the who selection is reset to the new
						// owner's default worker.
						setupWhoField(activity, db, whoText, 0L, "NumbersWho", "JobItemWho", ownerId);
					}
					
					setupCompanySpinner();
					jobId = newJobId;
					setJobDescription(jobId);
					// A newly picked job always starts on its first item, marked as cleared so the
					// item text stays blank until an item is chosen.
					jobItemId = JobQueries.getFirstSeqItemId(db, jobId);
					jobItemCleared = true;
					setJobItemDescription(jobItemId);
					updateTextColors();
				}
			}
			return;

		case 62002: // pick another job item
			if (data != null)
			{
				// An explicitly picked item is no longer the default, so jobItemCleared is reset
				// and the item description is shown.
				jobItemId = data.getLongExtra("etb_extra_job_item_id", 0);
				jobItemCleared = false;
				setJobItemDescription(jobItemId);
				updateTextColors();
			}
			return;

		case 60001:		// forwarded to the who picker
		case 60002:
		case 60003:
			if (whoDialog != null)
			{
				whoDialog.onActivityResult(requestCode, resultCode, data);
			}
			return;
		}
	}

	//----------------------------------------------------------------------------------------------
	public boolean getShowJobFields()
	{
		return showJobFields;
	}

	//----------------------------------------------------------------------------------------------
	public void toggleJobFields()
	{
		// XOR with true flips the flag; the container is then expanded or collapsed to match.
		showJobFields ^= true;
		if (showJobFields)
		{
			AppUtils.expandView(jobContainer, null);
		}
		else
		{
			AppUtils.collapseView(jobContainer, null);
		}
	}

	// --------------------------------------------------------------------------------------
	public void setResultAndReturn()
	{
		// Returns the current ids with RESULT_OK; for an entry never saved, etb_extra_number_id is
		// 0.
		Intent data = new Intent();
		data.putExtra("etb_extra_number_id", timeId);
		data.putExtra("etb_extra_job_item_id", jobItemId);
		data.putExtra("etb_extra_job_id", jobId);
		activity.setResult(FragmentActivity.RESULT_OK, data);
	}

	//----------------------------------------------------------------------------------------------
	public boolean isUnchanged()
	{
		// Compares only the job and job item with the ids passed in the intent; the other fields
		// are compared by hasUnsavedChanges.
		return jobId == originalJobId && jobItemId == originalJobItemId;
	}

	// ----------------------------------------------------------------------------------------------
	final Handler handler = new Handler();

	// ----------------------------------------------------------------------------------------------
	public void init(FragmentActivity activity, boolean fromJobAsDialog, boolean fromJobItemAsDialog)
	{
		// The steps below run in a fixed order: intent extras, access check, layout, listeners,
		// loading, snapshot, then watchers, since each relies on the one before.
		this.activity = activity;
		db = JobQueries.getDatabase(this.activity);
		Intent args = this.activity.getIntent();
		
		String context = args.getStringExtra("etb_extra_context");
		fromJobContext = "etb_extra_context_job".equals(context);
		fromJobItemContext = "etb_extra_context_job_item".equals(context);
		
		// resolve any key parameters
		timeId = args.getLongExtra("etb_extra_number_id", 0);
		// A missing owner extra becomes -1, so only a negative value, including that default,
		// falls back to the default owner.
		ownerId = args.getLongExtra("etb_extra_owner_id", -1);
		if (ownerId < 0)
		{
			ownerId = AppUtils.getDefaultOwnerId(this.activity);
		}
		// The originals keep the ids as passed so isUnchanged can tell later whether the job or
		// item changed.
		jobId = originalJobId = args.getLongExtra("etb_extra_job_id", 0);
		jobItemId = originalJobItemId = args.getLongExtra("etb_extra_job_item_id", 0);
		createJob = args.getBooleanExtra("etb_extra_create_job", false);
		jobItemType = args.getIntExtra("etb_extra_job_item_type", 0);
		jobItemSeqNum = args.getLongExtra("etb_extra_job_item_seq_num", 0);
		jobItemIndent = args.getIntExtra("etb_extra_job_item_indent", 0);
		
		// optional julian day range passed by the caller
		this.dateFrom = args.getIntExtra("etb_extra_date_from", 0);
		this.dateTo = args.getIntExtra("etb_extra_date_to", 0);
		
		// check ownership access right if new record
		if (this.timeId == 0 && this.jobId > 0)
		{
			// it's an existing job, if new time entry, check if user has rights in respect to this job
			Long jobOwnerId = JobQueries.getSyncOwnerContactId(this.db, "tbtJobs", this.jobId);
			// For a new entry on an existing job, the job's owner must allow editing; otherwise
			// the activity closes before the layout is even inflated.
			if (!AppUtils.canEditOwnedData(this.activity, jobOwnerId))
			{
				this.activity.finish();
				return;
			}
		}

		// determine if creating all from scratch (job, item, etc, from first choice as new record)
		isNewJobAndItem = timeId == 0 && jobId == 0 && fromJobContext;
		
		LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflates into this view itself, so every later findViewById lookup resolves within the
		// inflated layout.
		inflater.inflate(R.layout.etb_time_view, this);

		// resolve the views
		jobContainer = (ViewGroup)findViewById(R.id.etbJobContainer);
		companySpinner = (Spinner)findViewById(R.id.etbCompanySpinner);
		jobText = (TextView)findViewById(R.id.etbJob);
		clearJobView = findViewById(R.id.clearJob);
		useJobItemCheck = (CheckBox)findViewById(R.id.etbUseJobItem);
		jobItemPrompt = (TextView)findViewById(R.id.etbUseJobItemPrompt);
		jobItemText = (TextView)findViewById(R.id.etbJobItem);
		clearJobItemView = findViewById(R.id.clearJobItem);
		whoText = (TextView)findViewById(R.id.etbWho);
		useTimeRangeCheck = (CheckBox)findViewById(R.id.etbUseTimeRange);
		startTimeContainer = (ViewGroup)findViewById(R.id.etbStartTimeContainer);
		endTimeContainer = (ViewGroup)findViewById(R.id.etbEndTimeContainer);
		breakContainer = (ViewGroup)findViewById(R.id.etbBreakContainer);
		breakEdit = (EditText)findViewById(R.id.etbBreak);
		quantityEdit = (EditText)findViewById(R.id.etbQuantity);
		durationText = (TextView)findViewById(R.id.etbDuration);
		durationCostEdit = (EditText)findViewById(R.id.etbDurationUnitCost);
		durationChargeEdit = (EditText)findViewById(R.id.etbDurationUnitCharge);
		vehicleText = (TextView)findViewById(R.id.etbVehicle);
		useOdometerCheck = (CheckBox)findViewById(R.id.etbUseOdometerRange);
		startOdometerContainer = (ViewGroup)findViewById(R.id.etbStartOdometerContainer);
		endOdometerContainer = (ViewGroup)findViewById(R.id.etbEndOdometerContainer);
		odometerStartEdit = (EditText)findViewById(R.id.etbOdometerStart);
		odometerEndEdit = (EditText)findViewById(R.id.etbOdometerEnd);
		milesEdit = (EditText)findViewById(R.id.etbMiles);
		milesCostEdit = (EditText)findViewById(R.id.etbMilesUnitCost);
		milesChargeEdit = (EditText)findViewById(R.id.etbMilesUnitCharge);
		descriptionEdit = (EditText)findViewById(R.id.etbDescription);
		
		// read field visibility preferences
		getDefaultFieldsVisibility();
		
		// job fields are shown unless opened from a job or job item
		showJobFields = !(fromJobContext || fromJobItemContext);	// hide job fields if from job and job item
		jobContainer.setVisibility(showJobFields ? View.VISIBLE : View.GONE);

		// set date control (container layout)
		ViewGroup container = (ViewGroup)findViewById(R.id.etbDate);
		dateControl = new EtbDateTimeHelper();
		// Only the date part of this control is used; its time and clear buttons are hidden below.
		// The start and end controls set up next show only their time buttons.
		dateControl.setupWithIdInGroupFlags(activity, this, R.id.etbDate, "Date", dateListener, false, true);

		// hide clear button, etc
		container.findViewById(R.id.etbDateTimeHeader).setVisibility(View.GONE);
		container.findViewById(R.id.etbTimeButton).setVisibility(View.GONE);
		container.findViewById(R.id.etbDateTimeClear).setVisibility(View.GONE);
		dateButton = (TextView)container.findViewById(R.id.etbDateButton);
		
		// change date button color
		dateButton.setTextColor(getResources().getColor(R.color.etbScreenHeaderTextColor));

		// set start date/time control (container layout)
		container = (ViewGroup)findViewById(R.id.etbStartTime);
		startTimeControl = new EtbDateTimeHelper();
		startTimeControl.setupWithIdInGroupFlags(activity, this, R.id.etbStartTime, "Start", startTimeListener, false, true);

		// hide clear button, etc
		container.findViewById(R.id.etbDateButton).setVisibility(View.GONE);
		container.findViewById(R.id.etbDateTimeClear).setVisibility(View.GONE);
		startTimeButton = (TextView)container.findViewById(R.id.etbTimeButton);
		// Removing the hint lets an unset start time show as blank.
		startTimeButton.setHint(null);

		// initially invisible
		startTimeContainer.setVisibility(View.GONE);

		// set end date/time control (container layout)
		container = (ViewGroup)findViewById(R.id.etbEndTime);
		endTimeControl = new EtbDateTimeHelper();
		endTimeControl.setupWithIdInGroupFlags(activity, this, R.id.etbEndTime, "End", endTimeListener, false, true);

		// hide clear button, etc
		container.findViewById(R.id.etbDateButton).setVisibility(View.GONE);
		container.findViewById(R.id.etbDateTimeClear).setVisibility(View.GONE);
		endTimeButton = (TextView)container.findViewById(R.id.etbTimeButton);
		endTimeButton.setHint(null);

		// initially invisible
		endTimeContainer.setVisibility(View.GONE);
		// Break, start and end appear only when useTimeRangeCheck is on, which
		// rangeCheckedListener handles.
		breakContainer.setVisibility(View.GONE);

		// text sizes
		startTimeButton.setTextSize(15);
		endTimeButton.setTextSize(15);
		breakEdit.setTextSize(16);
		
		// initialize tab host
		TabHost tabHost = (TabHost)findViewById(R.id.tabhost);
		// setup() is required before adding tabs when the TabHost is found by id rather than
		// hosted by a TabActivity.
		tabHost.setup();
		
		TabHost.TabSpec spec = tabHost.newTabSpec("timeTag");
		spec.setContent(R.id.timeTab);
		spec.setIndicator("Time");
		tabHost.addTab(spec);

		spec = tabHost.newTabSpec("mileageTag");
		spec.setContent(R.id.mileageTab);
		spec.setIndicator("Mileage");
		tabHost.addTab(spec);
		
		// give the first child the initial focus
		this.getChildAt(0).requestFocus();
		
		// wire standard handlers
		whoText.setOnClickListener(whoClickListener);
		useTimeRangeCheck.setOnCheckedChangeListener(rangeCheckedListener);
		quantityEdit.setOnFocusChangeListener(quantityFocusListener);
		durationText.setOnClickListener(durationClickListener);
		breakEdit.setOnFocusChangeListener(breakFocusListener);
		durationCostEdit.setOnFocusChangeListener(durationCostFocusListener);
		durationChargeEdit.setOnFocusChangeListener(durationChargeFocusListener);
		vehicleText.setOnClickListener(vehicleClickListener);
		useOdometerCheck.setOnCheckedChangeListener(odometerCheckedListener);
		milesCostEdit.setOnFocusChangeListener(milesCostFocusListener);
		milesChargeEdit.setOnFocusChangeListener(milesChargeFocusListener);
		
		// available to pick job and job  item if not new job and  item 
		if (isNewJobAndItem)	// if record with time entry as first in stream, hide job picker, etc
		{
			// A brand new job has no items to pick, so the item controls are hidden and the job
			// and item listeners are never attached.
			useJobItemCheck.setVisibility(View.GONE);
			findViewById(R.id.etbJobItemContainer).setVisibility(View.GONE);
		}
		else	// not first in stream, let user pick job, etc
		{
			jobText.setOnClickListener(jobClickListener);
			clearJobView.setOnClickListener(clearJobListener);
			useJobItemCheck.setOnCheckedChangeListener(useJobItemListener);
			jobItemPrompt.setOnClickListener(jobItemPromptListener);
			jobItemText.setOnClickListener(jobItemClickListener);
			clearJobItemView.setOnClickListener(clearJobItemListener);
		}
		
		// load the entry, or the latest entry of the owner for a new one
		Cursor cursor;
		// For a new entry the query picks the newest entry created locally (no creator contact)
		// for this owner with tbnmType 0; loadFromCursor inherits from it and reuses
		// selectionClause for its fallback queries.
		if (timeId <= 0)
		{
			selectionClause = "ifnull(_syncCreatorContactId,0) = 0 AND ifnull(_syncOwnerContactId,0) = " + ownerId + " AND tbnmType = 0";
			sortOrder = "tbnmRecDateCreated DESC";
			// only the latest entry
			String limitClause = "1";
			cursor = db.query("tbtNumbers", null, selectionClause, null, null, null, sortOrder, limitClause);
		}
		else	// get the specific time entry record
		{
			String selection = "_id = " + timeId.toString();
			cursor = db.query("tbtNumbers", null, selection, null, null, null, null);
		}
		// A cursor with no row is valid here; loadFromCursor then starts a blank entry dated
		// today.
		loadFromCursor(cursor);
		cursor.close();
		
		// now save and apply the original field values to enable highlighting changed fields
		saveOriginalValues();
		// Colors are captured before updateTextColors recolors anything, so they hold the layout's
		// own colors.
		saveOriginalColors();
		updateTextColors();
		
		// set the continuous computation change monitors (duration limits, miles, etc)
		addTimeTextWatchers();
		// The watchers are attached only after loading, so text set during loading does not
		// trigger the recomputations.
		addOdometerTextWatchers();
		
		// check if can edit entry for given company
		canEdit = AppUtils.canEditOwnedData(this.activity, ownerId);
		if (!canEdit)
		{
			// Disables the whole activity content, not only this view, when the owner does not
			// allow editing.
			AppUtils.disableEditing(activity.findViewById(android.R.id.content));
		}
	}
	
	//----------------------------------------------------------------------------------------------
	private void getDefaultFieldsVisibility()
	{
		// resolve field visibility preferences
		SharedPreferences preferences = SyncUtil.getPreferences(activity);
		// All four groups default to hidden when the preference is unset.
		showWho = preferences.getBoolean("preferences_time_multiple_who", false);
		showTimeFinance = preferences.getBoolean("preferences_time_use_time_finance", false);
		showCars = preferences.getBoolean("preferences_time_multiple_cars", false);
		showCarFinance = preferences.getBoolean("preferences_time_use_car_finance", false);
	}

	//----------------------------------------------------------------------------------------------
	private void getFinalFieldsVisibility()
	{
		// re-check pref visibility as this can change anytime via preferences screen
		getDefaultFieldsVisibility();
		
		// show fields that hold a value in the loaded entry
		if (!showWho)
		{
			// The view_has_value tags are set by loadFromCursor only for a stored entry; for a new
			// entry the tag is null and firstNonNull yields false.
			showWho = AppUtils.firstNonNull((Boolean)whoText.getTag(R.id.view_has_value), false); 
		}
		if (!showTimeFinance)
		{
			showTimeFinance = AppUtils.firstNonNull((Boolean)durationCostEdit.getTag(R.id.view_has_value), false); 
		}
		if (!showCars)
		{
			showCars = AppUtils.firstNonNull((Boolean)vehicleText.getTag(R.id.view_has_value), false); 
		}
		if (!showCarFinance)
		{
			showCarFinance = AppUtils.firstNonNull((Boolean)milesCostEdit.getTag(R.id.view_has_value), false); 
		}		
	}

	//----------------------------------------------------------------------------------------------
	private void updateFieldVisibility()
	{
		// toggle time entry field view visibility
		findViewById(R.id.timeWhoContainer).setVisibility(showWho ? View.VISIBLE : View.GONE);
		findViewById(R.id.timeWhoRatesContainer).setVisibility(showTimeFinance ? View.VISIBLE : View.GONE);
		
		// toggle mileage field view visibility
		findViewById(R.id.timeCarContainer).setVisibility(showCars ? View.VISIBLE : View.GONE);
		findViewById(R.id.timeCarRatesContainer).setVisibility(showCarFinance ? View.VISIBLE : View.GONE);
	}
	
	//----------------------------------------------------------------------------------------------
	OnClickListener jobClickListener=new OnClickListener()
	{
		public void onClick(View v)
		{
			if (!canEdit)
			{
				AppUtils.showNoChangesToast(activity);
				return;
			}
			// The chosen job comes back through onActivityResult under request code 62001.
			activity.startActivityForResult(new Intent(activity, etbTimePickJobActivity.class), 62001);
		}
	};

	//----------------------------------------------------------------------------------------------
	OnClickListener clearJobListener=new OnClickListener()
	{
		public void onClick(View v)
		{
			if (!canEdit)
			{
				AppUtils.showNoChangesToast(activity);
				return;
			}
			// Clearing the job also clears the item; the spinner is set up again because it
			// depends on the context and the entry id.
			jobId = jobItemId = 0L;
			jobItemCleared = true;
			setupCompanySpinner();
			setJobDescription(jobId);
			setJobItemDescription(jobItemId);
		}
	};

	//----------------------------------------------------------------------------------------------
	CompoundButton.OnCheckedChangeListener useJobItemListener=new CompoundButton.OnCheckedChangeListener()
	{
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
		{
			// Only toggles the item text's visibility; the chosen jobItemId is kept either way.
			jobItemText.setVisibility(isChecked ? View.VISIBLE : View.GONE);
		}
	};

	//----------------------------------------------------------------------------------------------
	OnClickListener jobItemPromptListener=new OnClickListener()
	{
		public void onClick(View v)
		{
			// performClick toggles the box and fires useJobItemListener just as a tap on the box
			// would.
			useJobItemCheck.performClick();
		}
	};

	//----------------------------------------------------------------------------------------------
	OnClickListener jobItemClickListener=new OnClickListener()
	{
		public void onClick(View v)
		{
			if (!canEdit)
			{
				AppUtils.showNoChangesToast(activity);
				return;
			}
			// Items can be picked only within a job; the item strip activity returns the pick
			// under request code 62002.
			if (jobId > 0)
			{
				Intent intent = new Intent(activity, etbItemsStripJobAsDialog.class);
				intent.putExtra("etb_extra_job_id", jobId);
				intent.putExtra("etb_extra_context", "etb_extra_context_job");
				intent.putExtra("etb_extra_context_action_pick_job_item", true);
				activity.startActivityForResult(intent, 62002);
			}
			else
			{
				AppUtils.showMessageDialog(activity, "Select Job Item", "Please select a job first.", null);
			}
		}
	};

	//----------------------------------------------------------------------------------------------
	OnClickListener clearJobItemListener=new OnClickListener()
	{
		public void onClick(View v)
		{
			if (!canEdit)
			{
				AppUtils.showNoChangesToast(activity);
				return;
			}
			// Clearing the item falls back to the job's first item, as a newly picked job does, or
			// to 0 without a job.
			jobItemId = jobId != 0 ? JobQueries.getFirstSeqItemId(db, jobId) : 0L;
			jobItemCleared = true;
			setJobItemDescription(jobItemId);
		}
	};

	//----------------------------------------------------------------------------------------------
	OnClickListener whoClickListener=new OnClickListener()
	{
		public void onClick(View v)
		{
			if (!canEdit)
			{
				AppUtils.showNoChangesToast(activity);
				return;
			}
			// A new dialog is built on each click, bound to the tapped text view and the current
			// owner; on dismiss the colors are refreshed since the selection may have changed.
			whoDialog = new WorkerPickerDialog(activity, (TextView)v, "JobItemWho", true, ownerId);
			whoDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
			{
			    @Override
			    public void onDismiss(DialogInterface dialog)
			    {
			    	updateTextColors();
			    }
			});
			
			whoDialog.show();
		}
	};

	//----------------------------------------------------------------------------------------------
	CompoundButton.OnCheckedChangeListener rangeCheckedListener=new CompoundButton.OnCheckedChangeListener()
	{
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
		{
			startTimeContainer.setVisibility(isChecked ? View.VISIBLE : View.GONE);
			endTimeContainer.setVisibility(isChecked ? View.VISIBLE : View.GONE);
			breakContainer.setVisibility(isChecked ? View.VISIBLE : View.GONE);
			
			// quantity text size follows the range mode
			float size = isChecked ? 16 : durationCostEdit.getTextSize();
			int units = isChecked ? TypedValue.COMPLEX_UNIT_SP : TypedValue.COMPLEX_UNIT_PX;
			quantityEdit.setTextSize(units, size);
		}
	};

	//----------------------------------------------------------------------------------------------
	EtbDateTimeHelper.DateTimeChangeListener dateListener=new EtbDateTimeHelper.DateTimeChangeListener()
	{
		@Override
		public void onDateTimeChanged(Time before, Time after)
		{
			updateTextColors();
        }
        
		@Override
		public boolean isBlocked(Time to)
        {
	    	return false;
        }
	};

	//----------------------------------------------------------------------------------------------
	EtbDateTimeHelper.DateTimeChangeListener startTimeListener=new EtbDateTimeHelper.DateTimeChangeListener()
	{
		@Override
		public void onDateTimeChanged(Time before, Time after)
		{
			// Start changes recolor and recompute; the end listener only recomputes because
			// updateTextColors does not highlight the end button.
			updateTextColors();
			
			// update duration
			updateDurationFromRange();
        }
        
		@Override
		public boolean isBlocked(Time to)
        {
	    	return false;
        }
	};

	//----------------------------------------------------------------------------------------------
	EtbDateTimeHelper.DateTimeChangeListener endTimeListener=new EtbDateTimeHelper.DateTimeChangeListener()
	{
		@Override
		public void onDateTimeChanged(Time before, Time after)
		{
			// update duration
			updateDurationFromRange();
        }
        
		@Override
		public boolean isBlocked(Time to)
        {
	    	return false;
        }
	};
	
	//----------------------------------------------------------------------------------------------
	View.OnFocusChangeListener quantityFocusListener=new View.OnFocusChangeListener()
	{
		public void onFocusChange(View v, boolean hasFocus)
		{
			if (!hasFocus)
			{
				EditText editText = (EditText)v;
				// Round-trips the text through parseDuration and formatDuration so that whatever
				// was typed is shown in the standard duration format once focus leaves.
				editText.setText(TimeDuration.formatDuration(TimeDuration.parseDuration(editText.getText().toString())));
			}
		}
	};

	//----------------------------------------------------------------------------------------------
	View.OnFocusChangeListener breakFocusListener=new View.OnFocusChangeListener()
	{
		public void onFocusChange(View v, boolean hasFocus)
		{
			if (!hasFocus)
			{
				EditText editText = (EditText)v;
				// Same normalization for the break, so the stored text always parses back to the
				// same seconds.
				editText.setText(TimeDuration.formatDuration(TimeDuration.parseDuration(editText.getText().toString())));
			}
		}
	};

	//----------------------------------------------------------------------------------------------
	OnClickListener durationClickListener=new OnClickListener()
	{
		public void onClick(View v)
		{
			if (!canEdit)
			{
				AppUtils.showNoChangesToast(activity);
				return;
			}
			
			// start the picker at the current duration
			long seconds = TimeDuration.parseDuration(((Button)v).getText().toString());
			
			int durationHours = (int)(seconds / 3600);
			int durationMinutes = (int)((seconds - durationHours * 3600L) / 60);
			TimePickerDialog dialog = new TimePickerDialog(activity, durationTimeSetListener, durationHours, durationMinutes, true);
			dialog.setTitle("Duration");
			dialog.show();
		}
	};

	//----------------------------------------------------------------------------------------------
	TimePickerDialog.OnTimeSetListener durationTimeSetListener=new TimePickerDialog.OnTimeSetListener()
	{
		public void onTimeSet(TimePicker view, int hours, int minutes)
		{
			// Example: 2 hours 15 minutes gives 2 * 3600 + 15 * 60 = 8100 seconds. Only
			// durationText is updated, not quantityEdit.
			durationText.setText(TimeDuration.formatDuration(hours * 3600 + minutes * 60));
		}
	};

	//----------------------------------------------------------------------------------------------
	View.OnFocusChangeListener durationCostFocusListener=new View.OnFocusChangeListener()
	{
		public void onFocusChange(View v, boolean hasFocus)
		{
			if (!hasFocus)
			{
				// Colors are refreshed when focus leaves rather than on each keystroke.
				updateTextColors();
			}
		}
	};

	//----------------------------------------------------------------------------------------------
	View.OnFocusChangeListener durationChargeFocusListener=new View.OnFocusChangeListener()
	{
		public void onFocusChange(View v, boolean hasFocus)
		{
			if (!hasFocus)
			{
				updateTextColors();
			}
		}
	};

	// --------------------------------------------------------------------------------------
	private TextView vehicleText;
	
	OnClickListener vehicleClickListener=new OnClickListener()
	{
		public void onClick(View v)
		{
			if (!canEdit)
			{
				AppUtils.showNoChangesToast(activity);
				return;
			}

			// keep a copy of the selection before the dialog changes it
			List<Long> tagIds = new ArrayList<Long>();
			// The default tag holds the current vehicle id list set by setupVehicleField; a copy
			// is kept under view_temp_orig_value before the dialog edits the selection.
			tagIds.addAll((List<Long>)v.getTag());
			v.setTag(R.id.view_temp_orig_value, tagIds);
			vehicleDialog = new TagSelectDialog(activity, (TextView)v, "Vehicles", ownerId, "Vehicle", true, true);
			vehicleDialog.setChangeListener(new TagSelectDialog.OnTagsChangedListener () {

				@Override
				public void onTagsChanged(List<Long> newTagIds, List<Long> addedTagIds)
				{
					// Only the first newly added vehicle is used to prefill the odometer and
					// rates; removing vehicles changes nothing here.
					if (addedTagIds != null && addedTagIds.size() > 0)
					{
						// a vehicle was added: take its latest odometer reading and rates
						odometerStartEdit.setText(null);
						odometerEndEdit.setText(null);
						milesEdit.setText(null);
						
						// Finds the entry linked to that vehicle with the highest finish reading;
						// its finish becomes the new start reading, and its rates become the
						// mileage rates.
						String query = "SELECT tbnmFinishCount, tbnmCostUnit, tbnmChargeUnit FROM tbtNumbers " 
								+ " INNER JOIN tbtXref ON tbxrMasterId = tbtNumbers._id"
								+ "        AND tbxrMasterName = 'tbtNumbers' AND tbxrSlaveName = 'tbtTables' AND tbxrMasterSubName = 'NumbersVehicle'" 
								+ " WHERE tbtXref.tbxrSlaveId = " + String.valueOf(addedTagIds.get(0)) + " ORDER BY tbnmFinishCount DESC "
								+ " LIMIT 1";
						Cursor cursor = db.rawQuery(query, null);
						if (cursor.moveToFirst())
						{
							// If no entry uses the vehicle, the odometer fields stay cleared and
							// the rates unchanged.
							odometerStartEdit.setText("" + cursor.getLong(0));
							milesCostEdit.setText(CurrencyFormat.formatMoney(cursor.getLong(1)));
							milesChargeEdit.setText(CurrencyFormat.formatMoney(cursor.getLong(2)));
							updateTextColors();
						}
						cursor.close();
					}
				}
			});
			vehicleDialog.show();
		}
	};

	//----------------------------------------------------------------------------------------------
	CompoundButton.OnCheckedChangeListener odometerCheckedListener=new CompoundButton.OnCheckedChangeListener()
	{
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
		{
			startOdometerContainer.setVisibility(isChecked ? View.VISIBLE : View.GONE);
			endOdometerContainer.setVisibility(isChecked ? View.VISIBLE : View.GONE);
		}
	};

	//----------------------------------------------------------------------------------------------
	View.OnFocusChangeListener milesCostFocusListener=new View.OnFocusChangeListener()
	{
		public void onFocusChange(View v, boolean hasFocus)
		{
			if (!hasFocus)
			{
				updateTextColors();
			}
		}
	};

	//----------------------------------------------------------------------------------------------
	View.OnFocusChangeListener milesChargeFocusListener=new View.OnFocusChangeListener()
	{
		public void onFocusChange(View v, boolean hasFocus)
		{
			if (!hasFocus)
			{
				updateTextColors();
			}
		}
	};

	// --------------------------------------------------------------------------------------
	private void loadFromCursor(Cursor cursor)
	{
		// Fills every field from the cursor's first row. For a stored entry the row is shown as
		// is; for a new entry the row is the owner's latest entry and only selected parts are
		// inherited, with the date moved to today. Without a row, a blank entry dated today is
		// started.
		long startMillis;
		long finishMillis;
		// number records whose who and vehicle selections are shown (0 for none)
		long whoId = 0, vehicleId = 0;
		if (cursor != null && cursor.moveToFirst())
		{
			// start with unconditional values
			long cursorOwnerId = cursor.getLong(cursor.getColumnIndexOrThrow("_syncOwnerContactId"));
			long cursorJobId = cursor.getLong(cursor.getColumnIndexOrThrow("tbnmJobId"));
			long cursorJobItemId = cursor.getLong(cursor.getColumnIndexOrThrow("tbnmJobItemId"));
			
			// continue with special treatment values
			long cursorDuration = cursor.getLong(cursor.getColumnIndexOrThrow("tbnmDuration"));
			long cursorDurationCostUnit = cursor.getLong(cursor.getColumnIndexOrThrow("tbnmDurationCostUnit"));
			long cursorDurationChargeUnit = cursor.getLong(cursor.getColumnIndexOrThrow("tbnmDurationChargeUnit"));
			// Money columns hold long amounts formatted by CurrencyFormat; they are filled for
			// both cases here and blanked later for a new entry whose finance groups are hidden.
			durationCostEdit.setText(CurrencyFormat.formatMoney(cursorDurationCostUnit));
			durationChargeEdit.setText(CurrencyFormat.formatMoney(cursorDurationChargeUnit));

			// get start and finish as millis
			startMillis = cursor.getLong(cursor.getColumnIndexOrThrow("tbnmStartDate"));
			// Flag columns store 1 for true; any other value counts as false.
			boolean startAllDay = cursor.getLong(cursor.getColumnIndexOrThrow("tbnmStartAllDay")) == 1;
			finishMillis = cursor.getLong(cursor.getColumnIndexOrThrow("tbnmFinishDate"));
			boolean finishAllDay = cursor.getLong(cursor.getColumnIndexOrThrow("tbnmFinishAllDay")) == 1;
			
			// if all day, start and finish are the start of the julian day
			if (startAllDay)
			{
				// An all-day entry ignores its stored millis: start and finish both become the
				// local start of the stored julian day.
				int startDay = cursor.getInt(cursor.getColumnIndex("tbnmStartDayJulian"));
				Time startTime = new Time();
				AppUtils.setTimeFromJulianDay(startTime, startDay);
				startMillis = finishMillis = startTime.toMillis(false);
			}
			
			// use range only if start is not all day 
			useTimeRangeCheck.setChecked(!startAllDay);
			// Range mode is on exactly when the start is not all day.
			dateControl.setMillis(startMillis, startAllDay);
			
			long cursorStartCount = cursor.getLong(cursor.getColumnIndexOrThrow("tbnmStartCount"));
			long cursorFinishCount = cursor.getLong(cursor.getColumnIndexOrThrow("tbnmFinishCount"));
			long cursorUnits = cursor.getLong(cursor.getColumnIndexOrThrow("tbnmUnits"));
			// The odometer range box is checked only when a start reading was stored.
			useOdometerCheck.setChecked(cursorStartCount != 0);
			long cursorCostUnit = cursor.getLong(cursor.getColumnIndexOrThrow("tbnmCostUnit"));
			long cursorChargeUnit = cursor.getLong(cursor.getColumnIndexOrThrow("tbnmChargeUnit"));
			milesCostEdit.setText(CurrencyFormat.formatMoney(cursorCostUnit));
			milesChargeEdit.setText(CurrencyFormat.formatMoney(cursorChargeUnit));

			// if record is new, inherit values from the latest entry
			if (timeId == 0)
			{
				// whoId names the row whose who selection is copied; it starts as the latest entry
				// and is set to 0 wherever that entry's owner does not qualify.
				whoId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
				
				// if no job ID to match, if time entry job criteria, accept last one
				if (jobId == 0)
				{
					// if came from this context, only keep same if cursor matches ownerId
					if (fromJobContext || fromJobItemContext)
					{
						// Opened from a job context without a job: the owner stays as given, and
						// the latest entry's people are kept only if it has the same owner.
						if (cursorOwnerId != ownerId)
						{
							whoId = 0;
						}
					}
					else	// not from this context so correct data linked to time entry if can be edited right
					{
						// if no access rights on time entry's record, no last entry to be inherited
						if (AppUtils.canEditOwnedData(activity, cursorOwnerId))
						{
							// Outside a job context the new entry adopts the latest entry's owner,
							// job and item when that owner allows editing; otherwise it keeps its
							// own owner and inherits no people.
							ownerId = cursorOwnerId;
							jobId = cursorJobId;
							jobItemId = cursorJobItemId;
						}
						else
						{
							whoId = 0;
						}
					}
				}
				else
				{
					// the owner follows the job
					ownerId = JobQueries.getSyncOwnerContactId(db, "tbtJobs", jobId);
					if (cursorOwnerId != ownerId)
					{
						whoId = 0;
					}
				}
				
				// if duration zero, check if there was an older entry with values and accept such value as stated
				if (cursorDuration == 0)
				{
					// Example: if the latest entry has duration 0 but an older one with a duration
					// ended at 17:00, the new start time is taken as 17:00 from that older entry.
					String limitClause = "1";
					// add qualifier condition and overall sort order; first record is the latest
					String selection = selectionClause + " AND tbnmDuration > 0";					
					Cursor cursor2 = db.query("tbtNumbers", null, selection, null, null, null, sortOrder, limitClause);
					if (cursor2.moveToFirst())
					{
						startAllDay = cursor2.getLong(cursor2.getColumnIndexOrThrow("tbnmStartAllDay")) == 1;
						finishMillis = cursor2.getLong(cursor2.getColumnIndexOrThrow("tbnmFinishDate"));
					}
					cursor2.close();
				}

				// the new entry starts where the last one finished
				if (!startAllDay)
				{
					// In range mode the new entry starts where the previous one finished; an
					// all-day previous entry leaves the start unset.
					startTimeControl.setMillis(finishMillis, startAllDay);
				}

				// reset to today if the date is not today
				int dateJulian = AppUtils.getTodayJulianDay();
				// The date control holds the latest entry's date at this point; if it is not
				// today, the date moves to today and the inherited start is dropped, since it
				// belongs to another day.
				int dateInRangeJulian = Time.getJulianDay(dateControl.toMillis(false), dateControl.time.gmtoff);
				if (dateInRangeJulian != dateJulian) // default to current date 
				{
					dateControl.resetToNow(startAllDay);
					
					// reset other exceptionally dependent values
					startTimeControl.setMillis(0, false);
				}
				else
				{
					dateJulian = dateInRangeJulian;
				}
				// A caller's day range applies only when both ends are positive; a date outside it
				// moves to dateFrom. Example: range 100 to 106 with today at 110 moves the date to
				// 100 and drops the start.
				if (dateFrom > 0 && dateTo > 0 && (dateJulian < dateFrom || dateJulian > dateTo)) 
				{
					dateControl.time.setJulianDay(dateFrom); // default to from date
					dateControl.updateButtons();

					// reset other exceptionally dependent values
					startTimeControl.setMillis(0, false);
				}

				// if no units, inherit the odometer reading from the latest entry with units
				vehicleId = whoId;
				// Vehicles start from the same row as the people; when the latest entry has no
				// miles, the newest entry with miles supplies the odometer finish and, if it has
				// the same owner, the vehicles.
				if (cursorUnits == 0)
				{
					String limitClause = "1";
					// add qualifier condition and overall sort order; first record is the latest
					String selection = selectionClause + " AND tbnmUnits > 0";
					Cursor cursor2 = db.query("tbtNumbers", null, selection, null, null, null, sortOrder, limitClause);
					if (cursor2.moveToFirst())
					{
						cursorFinishCount = cursor2.getLong(cursor2.getColumnIndexOrThrow("tbnmFinishCount"));
						if (ownerId == cursor2.getLong(cursor2.getColumnIndexOrThrow("_syncOwnerContactId")))
						{
							vehicleId = cursor2.getLong(cursor2.getColumnIndexOrThrow("_id"));
						}
					}
					cursor2.close();
				}
				
				// always accept last finish odometer reading
				if (cursorFinishCount > 0)
				{
					// Example: a previous finish of 45210 becomes the new start reading; end and
					// miles stay empty for the user to fill.
					odometerStartEdit.setText("" + cursorFinishCount);
				}
				
				// only keep last person selection if the setting is on
				if (!showWho)
				{
					// Selections whose groups the preferences hide are not inherited, so hidden
					// fields never carry values the user cannot see.
					whoId = 0;
				}
				// only keep last duration cost stats
				if (!showTimeFinance)
				{
					durationCostEdit.setText(null);
					durationChargeEdit.setText(null);
				}
				// only keep last vehicle selection if the setting is on
				if (!showCars)
				{
					vehicleId = 0;
				}
				// only keep last odometer cost stats
				if (!showCarFinance)
				{
					milesCostEdit.setText(null);
					milesChargeEdit.setText(null);
				}
			}
			else
			{
				// get actual entry's date and time values
				recDateChanged = cursor.getLong(cursor.getColumnIndexOrThrow("tbnmRecDateChanged"));
				// The stored stamps are kept so loadRecord and the sync callback can detect later
				// changes to this row.
				syncTimeChanged = cursor.getLong(cursor.getColumnIndexOrThrow("_syncTimeChanged"));
				ownerId = cursorOwnerId;
				jobId = cursorJobId;
				jobItemId = cursorJobItemId;
				
				// this is the basis of multiple selections used 
				whoId = timeId;
				// People and vehicles are read back through this entry's own cross references.
				vehicleId = timeId;

				if (!startAllDay)
				{
					// set both start and end
					startTimeControl.setMillis(startMillis, startAllDay);
					endTimeControl.setMillis(finishMillis, finishAllDay);
				}
				
				// set saved duration
				if (cursorDuration > 0)
				{
					// A zero duration leaves both duration fields as they are.
					quantityEdit.setText(TimeDuration.formatDuration(cursorDuration));
				    durationText.setText(TimeDuration.formatDuration(cursorDuration));
				}
				
				// odometer and miles
				odometerStartEdit.setText(cursorStartCount == 0 ? null : "" + cursorStartCount);
				odometerEndEdit.setText(cursorFinishCount == 0 ? null : "" + cursorFinishCount);
				milesEdit.setText(cursorUnits == 0 ? null : "" + cursorUnits);
				
				// other values
				descriptionEdit.setText(cursor.getString(cursor.getColumnIndexOrThrow("tbnmDescription")));
				
				// determine field visibility from the record as well
				String who = cursor.getString(cursor.getColumnIndexOrThrow("tbnmWho"));
				// A who of <Me> or empty counts as no value, and likewise a tag text of My car or
				// empty; such entries do not force their groups visible.
				boolean hasWho = !(TextUtils.isEmpty(who) || "<Me>".equals(who));

				boolean hasTimeFinance = !(cursorDurationCostUnit == 0 && cursorDurationChargeUnit == 0);
				
				String tags = cursor.getString(cursor.getColumnIndexOrThrow("tbnmTags"));
				boolean hasTags = !(TextUtils.isEmpty(tags) || "My car".equals(tags));
				
				boolean hasCarFinance = !(cursorCostUnit == 0 && cursorChargeUnit == 0);

				// accept object field visibility reflecting overall capability (has global or local presence)
				if (!showWho)
				{
					showWho = hasWho;
				}
				if (!showTimeFinance)
				{
					showTimeFinance = hasTimeFinance;
				}
				if (!showCars)
				{
					showCars = hasTags;
				}
				if (!showCarFinance)
				{
					showCarFinance = hasCarFinance;
				}

				// save into tags for use on "as needed" basis
				whoText.setTag(R.id.view_has_value, hasWho);
				// Stored per view so getFinalFieldsVisibility can recombine them with the
				// preferences later without re-reading the row.
				durationCostEdit.setTag(R.id.view_has_value, hasTimeFinance);
				vehicleText.setTag(R.id.view_has_value, hasTags);
				milesCostEdit.setTag(R.id.view_has_value, hasCarFinance);
			}
		}
		else
		{
			// no entry: start from today without time range
			dateControl.resetToNow(true);
			
			useTimeRangeCheck.setChecked(false);
			useOdometerCheck.setChecked(false);
			
			// the owner follows the job
			if (jobId > 0)
			{
				ownerId = JobQueries.getSyncOwnerContactId(db, "tbtJobs", jobId);
			}
		}
		
		// for new or existing record, set and show these item values
		
		// default the job item to the job's first item
		if (jobId > 0)
		{
			// With a job, an item is always in effect: a zero item becomes the job's first item,
			// and an item equal to that first item also counts as cleared.
			if (jobItemId == 0)
			{
				jobItemId = JobQueries.getFirstSeqItemId(db, jobId);
				jobItemCleared  = true;
			}
			else
			{
				jobItemCleared = jobItemId == JobQueries.getFirstSeqItemId(db, jobId);
			}
		}
		else	// no job, so no job item
		{
			jobItemCleared = true;
		}
		// The box is checked only for an item other than the job's first.
		useJobItemCheck.setChecked(!jobItemCleared);
		
		// recompute the break from the quantity
		updateTimeRangeFromDuration(quantityEdit);

		// set the job description
		setJobDescription(jobId);
		setJobItemDescription(jobItemId);
		
		// set the who and vehicle fields here to inherit last entry all around
		setupWhoField(activity, db, whoText, whoId, "NumbersWho", "JobItemWho", ownerId);
		// A whoId or vehicleId of 0 reads no cross references, so the fields fall back to the
		// owner's default worker and vehicle.
		setupVehicleField(activity, db, vehicleText, vehicleId, "NumbersVehicle", "Vehicles", ownerId);

		// finally show and hide fields per current criteria
		updateFieldVisibility();
	}
	
	//----------------------------------------------------------------------------------------------
	// setup the company spinner with present/future ownership options
	private void setupCompanySpinner()
	{
		// company can be chosen only for a new entry outside a job context
		boolean editMode = !(fromJobContext || fromJobItemContext) && (timeId <= 0);
		companySpinner.setVisibility(editMode ? View.VISIBLE : View.GONE);

		// if not in edit mode, discontinue with routine
		if (!editMode)
		{
			return;
		}
		
		// The company list is fetched on each call; with one company or none there is nothing to
		// choose, so the spinner stays hidden.
		companies = JobQueries.listCompanies(activity);
		if (companies.size() <= 1)
		{
			companySpinner.setVisibility(View.GONE);
			return;
		}
		
		// spinner is visible, populate and set selection appropriately 
		AppUtils.populateSpinner(activity, companySpinner, companies, ownerId, null);
		companySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
			{
			    @Override
			    public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
			    {
					// The listener can fire for the owner already in effect; that selection does
					// nothing.
					final long ownerIdSelected = companies.get(position).ownerId;
					if (ownerIdSelected == ownerId)
					{
						return;
					}
					if (timeId > 0)
					{
						AppUtils.showMessageDialog(activity, "Change Company", "Cannot change company/account for existing record.\n", null);
						selectCompanyInSpinner();
						return;
					}
					
					// ask before discarding unsaved changes
					if (hasUnsavedChanges())
					{
						// Switching restarts the form and loses unsaved edits, so the user is
						// asked first; No puts the spinner back on the current owner.
						AppUtils.showYesNoDialog(activity, "Change Company",
							"You are changing the record's company/account.\nHowever, this action re-initializes all fields and all entered data will be lost.\n\nDo you want to proceed with the change?",
							// handle click event
							new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int which)
								{
									if (which == DialogInterface.BUTTON_NEGATIVE)
									{
										selectCompanyInSpinner();
									}
									else if (which == DialogInterface.BUTTON_POSITIVE)
									{
										switchCompany(ownerIdSelected);
									}
								}
							}
						);
					}
					else
					{
						switchCompany(ownerIdSelected);
					}
			    }

			    @Override
		        public void onNothingSelected(AdapterView<?> adapterView)
			    {
		        }
			}
		);
	}
	
	//----------------------------------------------------------------------------------------------
	// select the matching company in the spinner, silently
	private void selectCompanyInSpinner()
	{
		// set the spinner item
	    for (int ix=0; ix<companies.size(); ++ix)
	    {
	    	// Any onItemSelected this triggers sees the current owner and returns at once.
	    	if (companies.get(ix).ownerId == ownerId)
	    	{
	    		companySpinner.setSelection(ix);
	    		break;
	    	}
	    }
	}
	
	//----------------------------------------------------------------------------------------------
	// restart the form for a new owner
	private void switchCompany(Long ownId)
	{
		// Restarts the activity with a copy of its intent plus the new owner, without a transition
		// animation; init then loads that owner's latest entry.
		Intent intent = new Intent(activity.getIntent());
		intent.putExtra("etb_extra_owner_id", ownId);
		activity.startActivity(intent);
		activity.overridePendingTransition(0,0);
		activity.finish();
	}

	//----------------------------------------------------------------------------------------------
	// binds a job description into the UI text field for display
	private void setJobDescription(long jobId)
	{
		String description;
		// set label visuals only, not data
		if (jobId == 0  && fromJobContext)
		{
			// (New job) marks a job context without a job, where saveRecord will create one.
			jobText.setText("(New job)");
		}
		else if (jobId == 0)
		{
			jobText.setText(null);
		}
		else
		{
			String where = "_id = " + jobId;
			description = JobQueries.queryString(db, "tbtJobs", "tbjbDescription", where);
			// A job with an empty description still shows a placeholder, so the field never looks
			// unset.
			description = TextUtils.isEmpty(description) ? "(A job without description)" : description; 
			jobText.setText(description);
		}
	}
	
	//----------------------------------------------------------------------------------------------
	// binds a job item description into the UI text field for display
	private void setJobItemDescription(long jobItemId)
	{
		String description;
		// set label visuals only, not data
		if (jobItemId == 0 || jobItemCleared)
		{
			// A cleared item is shown blank even though jobItemId holds the job's first item.
			jobItemText.setText(null);
		}
		else
		{
	    	String where = "_id = " + jobItemId;
	    	description = JobQueries.queryString(db, "tbtJobItems", "tbjiDescription", where);
	    	jobItemText.setText(description);
		}
	}
	
	// --------------------------------------------------------------------------------------
	protected static void setupWhoField(Context context, SQLiteDatabase db, TextView whoText, Long numbersId, String sourceSubname, String targetSubname, Long ownerId)
	{
		List<Long> whoIds = null;
		// Reads this entry's cross references from NumbersWho to JobItemWho rows; without any,
		// whoIds stays null and updateWhoView receives the owner's worker row from
		// findOrCreateWorkerRow alongside it.
		if (numbersId != null && numbersId > 0)
		{
			// has a who value to restore
			Cursor whoCursor = db.query("tbvTablesWithXref",  // table view for partial names
				null, // select all columns
			   "tbxrMasterName = 'tbtNumbers' AND tbxrMasterId = " + numbersId.toString() 
			   + " AND tbxrMasterSubName = '" + sourceSubname
			   + "' AND tbxrSlaveSubName = '" + targetSubname + "'",
			   null, null, null, null);
			// getCount is checked first so an entry without links leaves whoIds null rather than
			// an empty list.
			if (whoCursor.getCount() > 0)
			{
				whoIds = new ArrayList<Long>();
				while (whoCursor.moveToNext())
				{
					whoIds.add(whoCursor.getLong(whoCursor.getColumnIndexOrThrow("_id")));
				}
			}
			whoCursor.close();
		}
		WorkerPickerDialog.updateWhoView(context, db, whoText, whoIds, WorkerPickerDialog.findOrCreateWorkerRow(context, db, targetSubname, ownerId), true);
	}

	// --------------------------------------------------------------------------------------
	public static void setupVehicleField(Context context, SQLiteDatabase db, TextView vehicleText, Long numbersId, String sourceSubname, String targetSubname, Long ownerId)
	{
		// Unlike the who list, this list is never null, since saveOriginalValues, saveRecord and
		// the vehicle click listener read it back from the view's default tag.
		List<Long> vehicleIds = new ArrayList<Long>();
		if (numbersId != null && numbersId > 0)
		{
			// has a vehicle to restore
			Cursor vehicleCursor = db.query("tbvTablesWithXref",  // table view for partial names
				null, // select all columns
			   "tbxrMasterName = 'tbtNumbers' AND tbxrMasterId = " + numbersId.toString() 
			   + " AND tbxrMasterSubName = '" + sourceSubname
			   + "' AND tbxrSlaveSubName = '" + targetSubname + "'",
			   null, null, null, null);
			while (vehicleCursor.moveToNext())
			{
				vehicleIds.add(vehicleCursor.getLong(vehicleCursor.getColumnIndexOrThrow("_id")));
			}
			vehicleCursor.close();
		}

		// default to the owner's vehicle when nothing is selected
		if (vehicleIds.size() == 0)
		{
			// With no linked vehicle the owner's default tag is used, created if needed; a null or
			// non-positive id leaves the list empty.
			Long meVehicleId = TagSelectDialog.findOrCreateTag(context, db, targetSubname, ownerId);
			if (meVehicleId != null && meVehicleId > 0)
			{
				vehicleIds.add(meVehicleId);
			}
		}
		// The default tag must hold the list before bindSelection and before any snapshot joins
		// it.
		vehicleText.setTag(vehicleIds);
		TagSelectDialog.bindSelection(db, vehicleText, vehicleIds);
	}

	//----------------------------------------------------------------------------------------------
	// monitor break and quantity text changes to update each other
	TextWatcher breakWatcher = new TextWatcher()
	{
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count)
		{
			// Typing a break recomputes the quantity from the range.
			updateTimeRangeFromDuration(breakEdit);
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after)
		{
		}

		@Override
		public void afterTextChanged(Editable s)
		{
		}
	};

	//----------------------------------------------------------------------------------------------
	TextWatcher quantityWatcher = new TextWatcher()
	{
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count)
		{
			// Typing a quantity recomputes the break from the range.
			updateTimeRangeFromDuration(quantityEdit);
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after)
		{
		}

		@Override
		public void afterTextChanged(Editable s)
		{
		}
	};

	//----------------------------------------------------------------------------------------------
	private void addTimeTextWatchers()
    {
		// attach changed listeners
		breakEdit.addTextChangedListener(breakWatcher);
		// Both watchers go through updateTimeRangeFromDuration, whose updating flag stops the text
		// it sets from looping back.
		quantityEdit.addTextChangedListener(quantityWatcher);
    }

	//----------------------------------------------------------------------------------------------
	private void updateTimeRangeFromDuration(View v)
    {
		// Re-entered when this method's own setText fires the other watcher; returning here breaks
		// the loop.
		if (updating)
		{
			return;
		}

		// check local times and if not properly solved, forget it
		if (Time.isEpoch(startTimeControl.time) || Time.isEpoch(endTimeControl.time))
		{
			// Without both a start and an end time there is no range to split.
			return;
		}
		
		updating = true;
		// Example: 9:00 to 17:00 is 28800 seconds; a break of 3600 gives a quantity of 25200 (7
		// hours), and a quantity of 27000 gives a break of 1800. A result of zero or less clears
		// the other field.
		if (v.equals(breakEdit))
		{
			// break yields new quantity
			long breakDuration = TimeDuration.parseDuration(breakEdit.getText().toString(), 16, startTimeControl.time, endTimeControl.time);
			long duration = getTimeRangeSeconds() - breakDuration;
			quantityEdit.setText(duration > 0 ? TimeDuration.formatDuration(duration) : null);
		}
		else if (v.equals(quantityEdit))
		{
			// quantity yields new break duration
			long duration = TimeDuration.parseDuration(quantityEdit.getText().toString(), 24, startTimeControl.time, endTimeControl.time);
			long breakDuration = getTimeRangeSeconds() - duration;
			breakEdit.setText(breakDuration > 0 ? TimeDuration.formatDuration(breakDuration) : null);
		}
		
		// after any work that changes values, update text colors
		updateTextColors();
		
		// Cleared last, after the colors, so no text set above re-enters this method.
		updating = false;
    }

	//----------------------------------------------------------------------------------------------
	private void addOdometerTextWatchers()
    {
		// attach changed listeners
		odometerStartEdit.addTextChangedListener(odometerStartWatcher);
		odometerEndEdit.addTextChangedListener(odometerEndWatcher);
		milesEdit.addTextChangedListener(milesWatcher);
    }
	
	//----------------------------------------------------------------------------------------------
	TextWatcher odometerStartWatcher = new TextWatcher()
	{
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count)
		{
			updateOdometerFromMiles(odometerStartEdit);
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after)
		{
		}

		@Override
		public void afterTextChanged(Editable s)
		{
		}
	};
	
	//----------------------------------------------------------------------------------------------
	TextWatcher odometerEndWatcher = new TextWatcher()
	{
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count)
		{
			updateOdometerFromMiles(odometerEndEdit);
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after)
		{
		}

		@Override
		public void afterTextChanged(Editable s)
		{
		}
	};
	
	//----------------------------------------------------------------------------------------------
	TextWatcher milesWatcher = new TextWatcher()
	{
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count)
		{
			updateOdometerFromMiles(milesEdit);
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after)
		{
		}

		@Override
		public void afterTextChanged(Editable s)
		{
		}
	};
	
	//----------------------------------------------------------------------------------------------
	private void updateOdometerFromMiles(View v)
    {
		// from the changed field, update the other odometer fields
		if (updating)
		{
			return;
		}

		// A value of 0 is treated as no reading in the rules below.
		long fromValue = AppUtils.parseDigitsToLong(odometerStartEdit.getText().toString());
		long toValue = AppUtils.parseDigitsToLong(odometerEndEdit.getText().toString());
		long milesValue = AppUtils.parseDigitsToLong(milesEdit.getText().toString());
		updating = true;
		// Editing the start: clearing it clears miles; otherwise miles, if set, move the end (1000
		// + 50 = 1050), or else a set end yields miles (1050 - 1000 = 50).
		if (v.equals(odometerStartEdit))
		{
			if (fromValue == 0)
			{
				milesEdit.setText(null);
			}
			else if (milesValue > 0)
			{
				odometerEndEdit.setText("" + (fromValue + milesValue));
			}
			else if (toValue > 0)
			{
				milesEdit.setText("" + (toValue - fromValue));
			}
		}
		else if (v.equals(odometerEndEdit))
		{
			// Editing the end: clearing it clears miles; a set start takes priority and yields
			// miles, otherwise miles yield the start (1050 - 50 = 1000).
			if (toValue == 0)
			{
				milesEdit.setText(null);
			}
			else if (fromValue > 0)
			{
				milesEdit.setText("" + (toValue - fromValue));
			}
			else if (milesValue > 0)
			{
				odometerStartEdit.setText("" + (toValue - milesValue));
			}
		}
		else if (v.equals(milesEdit))
		{
			// Editing miles: clearing them clears the end; start plus miles gives the end, or else
			// end minus miles gives the start.
			if (milesValue == 0)
			{
				odometerEndEdit.setText(null);
			}
			else if (fromValue > 0)
			{
				odometerEndEdit.setText("" + (fromValue + milesValue));
			}
			else if (toValue > 0)
			{
				odometerStartEdit.setText("" + (toValue - milesValue));
			}
		}
		
		// after any work that changes values, update text colors
		updateTextColors();
		
		updating = false;
    }

	//----------------------------------------------------------------------------------------------
	public void saveOriginalColors()
	{
		// Stores each highlighted view's layout color under view_orig_color_value;
		// updateTextColors restores it once the field's value differs from the snapshot, so this
		// must run before the first recoloring.
		jobText.setTag(R.id.view_orig_color_value, jobText.getCurrentTextColor());
		jobItemText.setTag(R.id.view_orig_color_value, jobItemText.getCurrentTextColor());
		dateButton.setTag(R.id.view_orig_color_value, dateButton.getCurrentTextColor());
		whoText.setTag(R.id.view_orig_color_value, whoText.getCurrentTextColor());
		startTimeButton.setTag(R.id.view_orig_color_value, startTimeButton.getCurrentTextColor());
		durationCostEdit.setTag(R.id.view_orig_color_value, durationCostEdit.getCurrentTextColor());
		durationChargeEdit.setTag(R.id.view_orig_color_value, durationChargeEdit.getCurrentTextColor());
		vehicleText.setTag(R.id.view_orig_color_value, vehicleText.getCurrentTextColor());
		odometerStartEdit.setTag(R.id.view_orig_color_value, odometerStartEdit.getCurrentTextColor());
		milesCostEdit.setTag(R.id.view_orig_color_value, milesCostEdit.getCurrentTextColor());
		milesChargeEdit.setTag(R.id.view_orig_color_value, milesChargeEdit.getCurrentTextColor());
	}
	
	//----------------------------------------------------------------------------------------------
	public void updateTextColors()
	{
		// only new entries are highlighted
		if (timeId > 0)
		{
			return;
		}
		
		// green while a field still holds its original value
		boolean breaks = AppUtils.objectsEqual((Long)jobText.getTag(R.id.view_orig_value), jobId);
		// Example: while jobId equals its snapshot the job shows green; after another job is
		// picked it reverts to the saved layout color.
		jobText.setTextColor(breaks ? greenColor : (Integer)jobText.getTag(R.id.view_orig_color_value));

		breaks = AppUtils.objectsEqual((Long)jobItemText.getTag(R.id.view_orig_value), jobItemId);
		jobItemText.setTextColor(breaks ? greenColor : (Integer)jobItemText.getTag(R.id.view_orig_color_value));
		
		breaks = AppUtils.objectsEqual((Long)dateControl.container.getTag(R.id.view_orig_value), Long.valueOf(Time.getJulianDay(dateControl.toMillis(false), dateControl.time.gmtoff)));
		breaks = !jobItemChanged();
		// The who color follows jobItemChanged, which compares the joined who id list with its
		// snapshot.
		whoText.setTextColor(breaks ? greenColor : (Integer)whoText.getTag(R.id.view_orig_color_value));

		breaks = AppUtils.objectsEqual((Long)startTimeControl.container.getTag(R.id.view_orig_value), startTimeControl.toMillis(false));
		startTimeButton.setTextColor(breaks ? greenColor : (Integer)startTimeButton.getTag(R.id.view_orig_color_value));

		breaks = AppUtils.objectsEqual((Long)durationCostEdit.getTag(R.id.view_orig_value), CurrencyFormat.parseMoney(durationCostEdit.getText().toString()));
		durationCostEdit.setTextColor(breaks ? greenColor : (Integer)durationCostEdit.getTag(R.id.view_orig_color_value));

		breaks = AppUtils.objectsEqual((Long)durationChargeEdit.getTag(R.id.view_orig_value), CurrencyFormat.parseMoney(durationChargeEdit.getText().toString()));
		durationChargeEdit.setTextColor(breaks ? greenColor : (Integer)durationChargeEdit.getTag(R.id.view_orig_color_value));

		// The vehicle color follows the same comparison for the joined vehicle id list.
		breaks = !vehiclesChanged();
		vehicleText.setTextColor(breaks ? greenColor : (Integer)vehicleText.getTag(R.id.view_orig_color_value));

		breaks = AppUtils.objectsEqual((Long)odometerStartEdit.getTag(R.id.view_orig_value), AppUtils.parseDigitsToLong(odometerStartEdit.getText().toString()));
		odometerStartEdit.setTextColor(breaks ? greenColor : (Integer)odometerStartEdit.getTag(R.id.view_orig_color_value));

		breaks = AppUtils.objectsEqual((Long)milesCostEdit.getTag(R.id.view_orig_value), CurrencyFormat.parseMoney(milesCostEdit.getText().toString()));
		milesCostEdit.setTextColor(breaks ? greenColor : (Integer)milesCostEdit.getTag(R.id.view_orig_color_value));

		breaks = AppUtils.objectsEqual((Long)milesChargeEdit.getTag(R.id.view_orig_value), CurrencyFormat.parseMoney(milesChargeEdit.getText().toString()));
		milesChargeEdit.setTextColor(breaks ? greenColor : (Integer)milesChargeEdit.getTag(R.id.view_orig_color_value));
	}
	
	//----------------------------------------------------------------------------------------------
	public void saveOriginalValues()
	{
		// Snapshots each editable value into its view's view_orig_value tag as a Long, Boolean or
		// String; updateTextColors and hasUnsavedChanges compare against these, so it runs after
		// each load and after newRecord.
		jobText.setTag(R.id.view_orig_value, jobId);
		jobItemText.setTag(R.id.view_orig_value, jobItemId);
		useJobItemCheck.setTag(R.id.view_orig_value, useJobItemCheck.isChecked());
		dateControl.container.setTag(R.id.view_orig_value, Long.valueOf(Time.getJulianDay(dateControl.toMillis(false), dateControl.time.gmtoff)));
		// Id lists are stored joined with commas, for example ids 4 and 9 as 4,9, so the same ids
		// in a different order compare as changed.
		whoText.setTag(R.id.view_orig_value, TextUtils.join(",", (List<Long>)whoText.getTag()));
		useTimeRangeCheck.setTag(R.id.view_orig_value, useTimeRangeCheck.isChecked());
		startTimeControl.container.setTag(R.id.view_orig_value, startTimeControl.toMillis(false));
		endTimeControl.container.setTag(R.id.view_orig_value, endTimeControl.toMillis(false));
		quantityEdit.setTag(R.id.view_orig_value, TimeDuration.parseDuration(quantityEdit.getText().toString()));
		durationText.setTag(R.id.view_orig_value, TimeDuration.parseDuration(durationText.getText().toString()));
		durationCostEdit.setTag(R.id.view_orig_value, CurrencyFormat.parseMoney(durationCostEdit.getText().toString()));
		durationChargeEdit.setTag(R.id.view_orig_value, CurrencyFormat.parseMoney(durationChargeEdit.getText().toString()));
		vehicleText.setTag(R.id.view_orig_value, TextUtils.join(",", (List<Long>)vehicleText.getTag()));
		useOdometerCheck.setTag(R.id.view_orig_value, useOdometerCheck.isChecked());
		odometerStartEdit.setTag(R.id.view_orig_value, AppUtils.parseDigitsToLong(odometerStartEdit.getText().toString()));
		odometerEndEdit.setTag(R.id.view_orig_value, AppUtils.parseDigitsToLong(odometerEndEdit.getText().toString()));
		milesEdit.setTag(R.id.view_orig_value, AppUtils.parseDigitsToLong(milesEdit.getText().toString()));
		milesCostEdit.setTag(R.id.view_orig_value, CurrencyFormat.parseMoney(milesCostEdit.getText().toString()));
		milesChargeEdit.setTag(R.id.view_orig_value, CurrencyFormat.parseMoney(milesChargeEdit.getText().toString()));
		// Description is compared trimmed, so edits that only add surrounding whitespace count as
		// unchanged.
		descriptionEdit.setTag(R.id.view_orig_value, descriptionEdit.getText().toString().trim());
	}
	
	//----------------------------------------------------------------------------------------------
	private boolean hasUnsavedChanges()
    {
		// Mirrors saveOriginalValues field by field; both sides must parse with the same method,
		// or equal text would compare unequal.
		boolean breaks = !AppUtils.objectsEqual((Long)jobText.getTag(R.id.view_orig_value), jobId);
		breaks = breaks || !AppUtils.objectsEqual((Long)jobItemText.getTag(R.id.view_orig_value), jobItemId);
		breaks = breaks || !AppUtils.objectsEqual((Boolean)useJobItemCheck.getTag(R.id.view_orig_value), useJobItemCheck.isChecked());
		breaks = breaks || !AppUtils.objectsEqual((Long)dateControl.container.getTag(R.id.view_orig_value), Long.valueOf(Time.getJulianDay(dateControl.toMillis(false), dateControl.time.gmtoff)));
		breaks = breaks || jobItemChanged();
		breaks = breaks || !AppUtils.objectsEqual((Boolean)useTimeRangeCheck.getTag(R.id.view_orig_value), useTimeRangeCheck.isChecked());
		breaks = breaks || !AppUtils.objectsEqual((Long)startTimeControl.container.getTag(R.id.view_orig_value), startTimeControl.toMillis(false));
		breaks = breaks || !AppUtils.objectsEqual((Long)endTimeControl.container.getTag(R.id.view_orig_value), endTimeControl.toMillis(false));
		breaks = breaks || !AppUtils.objectsEqual((Long)quantityEdit.getTag(R.id.view_orig_value), TimeDuration.parseDuration(quantityEdit.getText().toString()));
		breaks = breaks || !AppUtils.objectsEqual((Long)durationText.getTag(R.id.view_orig_value), TimeDuration.parseDuration(durationText.getText().toString()));
		breaks = breaks || !AppUtils.objectsEqual((Long)durationCostEdit.getTag(R.id.view_orig_value), CurrencyFormat.parseMoney(durationCostEdit.getText().toString()));
		breaks = breaks || !AppUtils.objectsEqual((Long)durationChargeEdit.getTag(R.id.view_orig_value), CurrencyFormat.parseMoney(durationChargeEdit.getText().toString()));
		breaks = breaks || vehiclesChanged();
		breaks = breaks || !AppUtils.objectsEqual((Boolean)useOdometerCheck.getTag(R.id.view_orig_value), useOdometerCheck.isChecked());
		breaks = breaks || !AppUtils.objectsEqual((Long)odometerStartEdit.getTag(R.id.view_orig_value), AppUtils.parseDigitsToLong(odometerStartEdit.getText().toString()));
		breaks = breaks || !AppUtils.objectsEqual((Long)odometerEndEdit.getTag(R.id.view_orig_value), AppUtils.parseDigitsToLong(odometerEndEdit.getText().toString()));
		breaks = breaks || !AppUtils.objectsEqual((Long)milesEdit.getTag(R.id.view_orig_value), AppUtils.parseDigitsToLong(milesEdit.getText().toString()));
		breaks = breaks || !AppUtils.objectsEqual((Long)milesCostEdit.getTag(R.id.view_orig_value), CurrencyFormat.parseMoney(milesCostEdit.getText().toString()));
		breaks = breaks || !AppUtils.objectsEqual((Long)milesChargeEdit.getTag(R.id.view_orig_value), CurrencyFormat.parseMoney(milesChargeEdit.getText().toString()));
		breaks = breaks || !AppUtils.objectsEqual((String)descriptionEdit.getTag(R.id.view_orig_value), descriptionEdit.getText().toString().trim());

		return breaks;
    }

	//----------------------------------------------------------------------------------------------
	private boolean jobItemChanged()
	{
		// Compares the joined who id list with its snapshot; used for the who color and to decide
		// whether saveRecord writes a new _syncValue.
		return !AppUtils.objectsEqual((String)whoText.getTag(R.id.view_orig_value), TextUtils.join(",", (List<Long>)whoText.getTag()));
	}
	
	//----------------------------------------------------------------------------------------------
	private boolean vehiclesChanged()
	{
		// Compares the joined vehicle id list with its snapshot, for the vehicle color and the
		// unsaved-changes check.
		return !AppUtils.objectsEqual((String)vehicleText.getTag(R.id.view_orig_value), TextUtils.join(",", (List<Long>)vehicleText.getTag()));
	}
	
	//----------------------------------------------------------------------------------------------
	private boolean hasContent()
    {
		// test for the following fields to determine if new record proceeds or not
		boolean result = jobId != null && jobId > 0;
		// An entry has content if any of these holds; a quantity or duration counts only with a
		// non-empty who text, which may be <Me>, while <Me> alone does not count.
		result = result || (jobItemId != null && jobItemId > 0);
		String whoName = whoText.getText().toString().trim();
		result = result || (!TextUtils.isEmpty(whoName) && !TextUtils.equals(whoName, "<Me>"));
		result = result || !Time.isEpoch(startTimeControl.time);
		result = result || (TimeDuration.parseDuration(quantityEdit.getText().toString()) != 0 && !TextUtils.isEmpty(whoName));
		result = result || (TimeDuration.parseDuration(durationText.getText().toString()) != 0 && !TextUtils.isEmpty(whoName));
		result = result || !TextUtils.isEmpty(vehicleText.getText().toString().trim());
		result = result || (AppUtils.parseDigitsToLong(odometerStartEdit.getText().toString()) != 0);
		result = result || (AppUtils.parseDigitsToLong(milesEdit.getText().toString()) != 0);
		result = result || !TextUtils.isEmpty(descriptionEdit.getText().toString().trim());
		
		return result;
    }
	
	//----------------------------------------------------------------------------------------------
	public void saveIfChanged()
    {
		// nothing to do without changes
		if (!hasUnsavedChanges())
		{
			return;
		}
		
		// save if there is content, otherwise delete an existing empty entry
		if (hasContent())
		{
			// A changed entry with content is saved; a changed but empty new entry is simply
			// dropped.
			saveRecord();
		}
		else if (timeId > 0)
		{
			// A stored entry that the user emptied is deleted and timeId reset, so the result
			// reports 0.
			JobQueries.deleteNumber(activity, timeId);
			timeId = 0L;
		}
    }

	//----------------------------------------------------------------------------------------------
	private void saveRecord()
	{
		// don't save this if no job data but start time, unless it's a general context
		if (!createJob && ((jobId == 0 && fromJobContext) || (jobItemId == 0 && fromJobItemContext)))
		{
			// In a job or item context without the needed id, nothing is saved unless the caller
			// asked for the job to be created.
			return;
		}
		
		// All writes below share one transaction; any return before setTransactionSuccessful makes
		// endTransaction in the finally block roll them back, including a job or item created
		// here.
		db.beginTransaction();
		try
		{
			// for a new job and item, create the job first
			Long jobItemTempId = 0L;
			if (isNewJobAndItem && jobId == 0)
			{
				// create a new job
				JobQueries.SaveJobResult result = JobQueries.saveJob(activity, db, ownerId, 0L, 0L);
				// When saveJob reports a change, its itemId is the item made along with the job
				// and is reused below rather than inserting a second item.
				jobId = result.jobId;
				// pick up the job item created along with the job
				if (result.changed)
				{
					jobItemTempId = result.itemId;
				}
			}
			// if job ID valid and no job item chosen, create a job item
			if (isNewJobAndItem && jobId > 0 && jobItemId == 0)
			{
				ContentValues values = new ContentValues();
				values.put("tbjiJobId", jobId);
				values.put("tbjiItemType", jobItemType);
				values.put("tbjiSeqNum", jobItemSeqNum);
				values.put("tbjiIndentation", jobItemIndent);
				if (jobItemTempId == 0)	// normal use case
				{
					jobItemId = SyncDatabase.insertSynced(activity, db, "tbtJobItems", null, values);
				}
				else	// reuse the job item created with the job
				{
					String itemWhere = "_id = " + jobItemTempId.toString();
					SyncDatabase.updateSynced(activity, db, "tbtJobItems", values, itemWhere, null);
					jobItemId = jobItemTempId;
				}
			}
			// job or job item could not be created
			if (isNewJobAndItem && (jobId == 0 || jobItemId == 0))
			{
				// Without both a job and an item nothing more is written, and the transaction is
				// rolled back.
				return;
			}

			ContentValues values = new ContentValues();
			
			// convenience values for format and easy updates
			List<Long> whoIds = (List<Long>)whoText.getTag();
			String who = whoText.getText().toString();
			List<Long> vehicleIds = (List<Long>)vehicleText.getTag();
			String vehicle = vehicleText.getText().toString();
			String description = descriptionEdit.getText().toString();
			
			int useTimeRange = useTimeRangeCheck.isChecked() ? 1 : 0;
			// Checked before the date is copied in, since the copy would move an unset end away
			// from the epoch.
			boolean hasEndTime = !Time.isEpoch(endTimeControl.time);
			// start and end take the day of the date control
			endTimeControl.time.monthDay = startTimeControl.time.monthDay = dateControl.time.monthDay;
			endTimeControl.time.month = startTimeControl.time.month = dateControl.time.month;
			endTimeControl.time.year = startTimeControl.time.year = dateControl.time.year;
			// gmt when no range (whole day effort), local time when a time range specified
			endTimeControl.time.timezone = startTimeControl.time.timezone = (useTimeRange == 1 ? TimeZone.getDefault().getID() : "UTC");
			// Range mode stores local times; without a range both times are all-day values in UTC.
			endTimeControl.allDay = startTimeControl.allDay = (useTimeRange == 0);
			
			// without a time range, start and end are midnight of the day
			if (useTimeRange == 0)
			{
				// Without a range, start becomes midnight of the chosen day and end is the same
				// instant.
				startTimeControl.time.hour = 0;
				startTimeControl.time.minute = 0;
				startTimeControl.time.second = 0;
				// After this line end holds its own copy of the start time, so later changes to
				// one are not seen by the other.
				endTimeControl.time = new Time(startTimeControl.time);
			}
			// normalize(true) recomputes the time fields after the direct edits above, ignoring
			// the daylight flag.
			startTimeControl.time.normalize(true);
			if (hasEndTime)
			{
				endTimeControl.time.normalize(true);
			}
			else
			{
				// An end that was never set is stored as 0 millis rather than on the chosen day.
				endTimeControl.setMillis(0, false);
			}
			
			// rounding factor from the currency's fraction digits (at most 4)
			int decimalPlaces = Math.min(4, NumberFormat.getCurrencyInstance().getMaximumFractionDigits());
			// Example: two fraction digits give a multiplier of 100; zero fraction digits give 1.
			long multiplier = 1; for (int ix=0; ix<decimalPlaces; ++ix)
				multiplier *= 10;
			
			// pick up numbers first
			long quantityVal = TimeDuration.parseDuration(quantityEdit.getText().toString());

			values.put("_syncOwnerContactId", ownerId);
			values.put("tbnmJobId", jobId);
			values.put("tbnmJobItemId", jobItemId);
			values.put("tbnmStartDayJulian", Time.getJulianDay(startTimeControl.toMillis(false), startTimeControl.time.gmtoff));
			values.put("tbnmStartDate", startTimeControl.toMillis(false));
			// 1 ^ 1 is 0 and 1 ^ 0 is 1, so the all-day flags are the inverse of range mode.
			values.put("tbnmStartAllDay", 1 ^ useTimeRange);
			values.put("tbnmFinishDate", endTimeControl.toMillis(false));
			values.put("tbnmFinishAllDay", 1 ^ useTimeRange);
			values.put("tbnmTimezone", startTimeControl.time.timezone);
			values.put("tbnmDuration", quantityVal);
			values.put("tbnmDescription", TextUtils.isEmpty(description) ? null : description);
			long costUnit = CurrencyFormat.parseMoney(durationCostEdit.getText().toString());
			values.put("tbnmDurationCostUnit", costUnit);
			// Example: 5400 seconds at a unit of 2000 gives 1.5 * 2000 * 100 = 300000 after
			// rounding, then 300000 / 100 = 3000; the final division is on longs.
			values.put("tbnmDurationCostTotal", Math.round(quantityVal/3600.0 * costUnit * multiplier) / multiplier);
			long chargeUnit = CurrencyFormat.parseMoney(durationChargeEdit.getText().toString());
			values.put("tbnmDurationChargeUnit", chargeUnit);
			values.put("tbnmDurationChargeTotal", Math.round(quantityVal/3600.0 * chargeUnit * multiplier) / multiplier);

			// get odometer values
			quantityVal = AppUtils.parseDigitsToLong(milesEdit.getText().toString());
			// Odometer readings are stored only in odometer mode; the miles field is stored either
			// way.
			values.put("tbnmStartCount", useOdometerCheck.isChecked() ? AppUtils.parseDigitsToLong(odometerStartEdit.getText().toString()) : 0);
			values.put("tbnmFinishCount", useOdometerCheck.isChecked() ? AppUtils.parseDigitsToLong(odometerEndEdit.getText().toString()) : 0);
			values.put("tbnmUnits", quantityVal);
			costUnit = CurrencyFormat.parseMoney(milesCostEdit.getText().toString());
			values.put("tbnmCostUnit", costUnit);
			// Mileage totals are unit times miles without rounding, for example a unit of 55 and
			// 120 miles give 6600.
			values.put("tbnmCostTotal", costUnit * quantityVal);
			chargeUnit = CurrencyFormat.parseMoney(milesChargeEdit.getText().toString());
			values.put("tbnmChargeUnit", chargeUnit);
			values.put("tbnmChargeTotal", chargeUnit * quantityVal);

			values.put("tbnmWho", TextUtils.isEmpty(who.trim()) ? null : who);
			values.put("tbnmWhoCount", whoIds.size());
			values.put("tbnmTags", TextUtils.isEmpty(vehicle.trim()) ? null : vehicle);
			
			// new sync value when the who selection changed
			if (jobItemChanged())
			{
				// A fresh random _syncValue marks the row whenever its who selection changed.
				values.put("_syncValue", String.valueOf(new Random().nextLong()));
			}
			
			if (timeId == 0)
			{
				// new number, then add new content 
				values.put("tbnmType", 0);
				timeId = SyncDatabase.insertSynced(activity, db, "tbtNumbers", null, values);
                // A negative id means the insert failed; returning here skips the cross references
                // and the commit.
                if (timeId < 0L)
                {
                        return;
                }
			}
			else
			{
				// existing number, then add new content
				String where = "_id = " + timeId.toString();
				// Zero rows updated ends the save without committing.
				if (SyncDatabase.updateSynced(activity, db, "tbtNumbers", values, where, null) == 0)
				{
					return;
				}
			}

			// save who and mileage transactions (cars)
			JobQueries.syncXrefSlaves(activity, db, whoIds, "tbtNumbers", timeId, "NumbersWho", "JobItemWho");
			JobQueries.syncXrefSlaves(activity, db, vehicleIds, "tbtNumbers", timeId, "NumbersVehicle", "Vehicles");
			
			// The commit is marked only after both cross reference lists are written for this
			// entry's id.
			db.setTransactionSuccessful();
		}
		catch(Exception ex)
		{
			// Exceptions are only logged and the transaction left uncommitted, so the caller sees
			// no error.
			ex.printStackTrace();
		}
		finally
		{
			db.endTransaction();
		}		
	}
	
	//----------------------------------------------------------------------------------------------
	public void newRecord()
	{
		// give visual cue of action and ensure ID is 0
		final ProgressDialog progress = ProgressDialog.show(activity, null, "Starting new record...",  true);
		// The thread only waits one second and then dismisses the progress dialog; the reset below
		// runs at once on the calling thread.
		Thread thread = new Thread(new Runnable()
		{
			public void run() {
				// wait for dialog
				try{Thread.sleep(1000);}catch(InterruptedException ie){};
				progress.dismiss();
			}
		});
		thread.start();
		// A zero id makes the next save insert a new row while the job, owner, people and vehicles
		// stay on screen.
		timeId = 0L;
		
		// the new entry starts where the last one ended
		startTimeControl.time = new Time(endTimeControl.time);
		startTimeControl.updateButtons();
		startTimeButton.setTextColor(greenColor);	// returns text to green
		
		// End is reset so range computations wait until a new end is picked.
		endTimeControl.setMillis(0, endTimeControl.allDay);
		quantityEdit.setText(null);
		durationText.setText(null);
		
		// try to inherit odometer reading 
		long odoEnd = AppUtils.parseDigitsToLong(odometerEndEdit.getText().toString());
		// Example: an end reading of 45260 becomes the new start reading; with no end reading the
		// start is cleared.
		odometerStartEdit.setText(odoEnd > 0 ? "" + odoEnd : null);

		// clear odometer end reading
		odometerEndEdit.setText(null);
		milesEdit.setText(null);
		descriptionEdit.setText(null);

		// store the new original values for highlighting
		saveOriginalValues();
	}
	
	//----------------------------------------------------------------------------------------------
	// create and confirm the prompt to delete the number record
	public void confirmDelete()
	{
		// display confirm for proceeding
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
		{
	        @Override
	        public void onClick(final DialogInterface dialog, final int id)
	        {
				// if yes selected,
	            if (id == DialogInterface.BUTTON_POSITIVE)
	    		{
					// then do operation
					JobQueries.deleteNumber(activity, timeId);
					// Deletes by the current timeId and closes the form; No or dismissing the
					// dialog does nothing.
					activity.finish();
	    		}
	        }
	    };
		AppUtils.showYesNoDialog(activity, "Delete This Record", "Are you sure?", listener);
	}

	//----------------------------------------------------------------------------------------------
	private void updateDurationFromRange()
    {
		// check local times and if not properly solved, forget it
		if (Time.isEpoch(startTimeControl.time) || Time.isEpoch(endTimeControl.time))
		{
			return;
		}

		// quantity and duration are the range less the break
		long breakDuration = TimeDuration.parseDuration(breakEdit.getText().toString());
		// Example: 8:00 to 12:30 is 16200 seconds; a 30 minute break leaves 14400 seconds, shown
		// in both duration fields.
		long duration = getTimeRangeSeconds() - breakDuration;
		// Setting quantityEdit fires quantityWatcher, which derives the break back as range minus
		// quantity, giving the same break.
		quantityEdit.setText(duration > 0 ? TimeDuration.formatDuration(duration) : null);
		durationText.setText(duration > 0 ? TimeDuration.formatDuration(duration) : null);
	}

	//----------------------------------------------------------------------------------------------
	// this returns total seconds between defined start and end ranges, thus whole duration, break
	// included
	private long getTimeRangeSeconds()
	{
		// Includes the break; callers subtract it themselves.
		return TimeDuration.secondsBetween(startTimeControl.time, endTimeControl.time);
	}
	
}
