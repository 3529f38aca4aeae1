package com.belvemex.onthejob;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.belvemex.calendar22.etbCalMain;

/**
 * etbWhen launches the calendar (etbCalMain), depending on the action, context
 * and IDs passed on the intent, and returns the job id to the caller.
 */
public class etbWhen extends BaseActivity
	{

	private SQLiteDatabase database = null;
	private Cursor cursor;

	private String action;
	private String contextType;

	private Long ownerId = 0L;
	private Long jobId = 0L;
	private Long contactId = 0L;
	private Long eventId = 0L;
	private Long androidEventId = 0L;
	private boolean createJobFlag, createJobFlagCopy;
	private boolean filterOn = true;

	// onCreate: get intent values and call lookup/launch methods
	@Override
	public void onCreate(Bundle savedInstanceState)
		{
		super.onCreate(savedInstanceState);

		// Get intent values
		Intent intent = getIntent();

		// A missing action gives null, so only the context checks below can match.
		action = intent.getAction();
		contextType = intent.getStringExtra("etb_extra_context");

		ownerId = intent.getLongExtra("etb_extra_owner_id", 0);
		eventId = intent.getLongExtra("etb_extra_event_id", 0);
		androidEventId = intent.getLongExtra("etb_extra_android_event_id", 0);
		jobId = intent.getLongExtra("etb_extra_job_id", 0);
		createJobFlag = intent.getBooleanExtra("etb_extra_create_job", false);

		contactId = intent.getLongExtra("etb_extra_contact_id", 0);
		createJobFlagCopy = intent.getBooleanExtra("etb_extra_create_job", false);

		// Defaults to true; false sends job and contact lookups to the calendar view.
		filterOn = intent.getBooleanExtra("etb_extra_filter_on", true);

		database = JobQueries.getDatabase(this);

		// Forward to etbCalMain activity
		if (Intent.ACTION_INSERT.equals(action) && eventId == 0)
			{
			launchInsert();
		}

		else if (Intent.ACTION_SEARCH.equals(action) && eventId == 0)
			{
			launchSearch();
		}
		
		// PICK: select event for contact/job and return result
		else if (Intent.ACTION_PICK.equals(action))
			{
			launchPick();
		}
				
		// EDIT: launch form to edit specific event when there is one
		else if (Intent.ACTION_EDIT.equals(action) && (eventId > 0 || androidEventId > 0))
			{
			launchEdit();
		}

		// Lookup events by the tbvEventsWithJobIdAggr view
		else if ("etb_extra_context_job".equals(contextType))
			{
			launchForJob();
		}

		// Lookup events by the tbvEventsWithContactIdAggr view
		else if ("etb_extra_context_contact".equals(contextType))
			{
			launchForContact();
		}

		// VIEW: open calendar view
		else if (Intent.ACTION_VIEW.equals(action))
			{
			launchView();
		}
	}

	@Override
	public void onDestroy()
		{
		if (cursor != null) { cursor.close(); }
		super.onDestroy();
	}

	private void launchInsert()
		{
		launchCalendar(new Intent(Intent.ACTION_INSERT));
	}

	private void launchSearch()
		{
		launchCalendar(new Intent(Intent.ACTION_SEARCH));
	}
	
	private void launchPick()
		{
		launchCalendar(new Intent(Intent.ACTION_PICK));
	}

	private void launchEdit()
		{
		Intent intent = new Intent(Intent.ACTION_EDIT);

		// Lookup android event id if not passed on the intent
		if (androidEventId == 0)
			{
			// Runs only when just the local event id was passed.
			androidEventId = EventSyncManager.lookupEventId(database, eventId);

			// Can be null
			if (androidEventId == null) { androidEventId = 0L; }
		}

		launchCalendar(intent);
	}

	private void launchView()
		{
		launchCalendar(new Intent(Intent.ACTION_VIEW));
	}

	private void launchForJob()
		{
		Intent intent;
		int eventCount = 0;
		String cursorList = "0";
		String cursorWhereRepeats = null;

		androidEventId = 0L;
		// With no job id the counts stay 0, and the calendar opens for a new event.
		if (jobId > 0)
			{
			String whereId = "tbevJobId = " + jobId.toString();

			cursor = database.query("tbvEventsWithJobIdAggr", null, whereId, null, null, null, null);

			if (cursor.moveToFirst())
				{
				int index = cursor.getColumnIndexOrThrow("eventCount");
				eventCount = cursor.getInt(index);

				index = cursor.getColumnIndexOrThrow("_id");
				eventId = cursor.getLong(index);

				index = cursor.getColumnIndexOrThrow("tbevAndroidId");
				androidEventId = cursor.getLong(index);

				index = cursor.getColumnIndexOrThrow("androidIdList");
				// The "0," prefix keeps the list non-empty, for example "12,15" becomes "0,12,15".
				cursorList = "0," + cursor.getString(index);

				index = cursor.getColumnIndexOrThrow("androidRepeatSyncIdList");
				cursorWhereRepeats = cursor.getString(index);
			}

			cursor.close();
		}

		// If Calendar filter turned off, override eventCount
		if (!filterOn) { eventCount = 2; }

		switch (eventCount)
			{
		case 0: 
			intent = new Intent(Intent.ACTION_INSERT);
			break;
		case 1: 
			// If a linked android event exists, then launch it
			if (androidEventId > 0)
				{
				// The event id itself is sent by launchCalendar under etb_extra_android_event_id.
				intent = new Intent(Intent.ACTION_EDIT);
			}
			else
				{
				// No linked android event
				finish();
				return;
			}
			break;
		default: 
			intent = new Intent(Intent.ACTION_VIEW);
			intent.putExtra("etb_extra_where_clause", cursorList);
			intent.putExtra("etb_extra_where_for_repeats_clause", cursorWhereRepeats);
			break;
		}

		launchCalendar(intent);
	}

	private void launchForContact()
		{
		Intent intent;
		int eventCount = 0;
		String cursorList = "0";
		String cursorWhereRepeats = null;
		
		androidEventId = 0L;		
		// Same count rules as launchForJob, but the events are looked up by contact.
		if (contactId > 0)
		{
			String whereId = "tbevContactId = " + contactId.toString();
			
			cursor = database.query("tbvEventsWithContactIdAggr", null, whereId, null, null, null, null);
			
			if (cursor.moveToFirst())
				{
				int index = cursor.getColumnIndexOrThrow("eventCount");
				eventCount = cursor.getInt(index);

				index = cursor.getColumnIndexOrThrow("_id");
				eventId = cursor.getLong(index);

				index = cursor.getColumnIndexOrThrow("tbevAndroidId");
				androidEventId = cursor.getLong(index);

				index = cursor.getColumnIndexOrThrow("androidIdList");
				cursorList = "0," + cursor.getString(index);

				index = cursor.getColumnIndexOrThrow("androidRepeatSyncIdList");
				cursorWhereRepeats = cursor.getString(index);
			}

			cursor.close();
		}

		// If Calendar filter turned off, override eventCount
		if (!filterOn) { eventCount = 2; }

		switch (eventCount)
			{
		case 0: 
			intent = new Intent(Intent.ACTION_INSERT);
			break;
		case 1: 
			// If a linked android event exists, then launch it
			if (androidEventId > 0)
				{
				intent = new Intent(Intent.ACTION_EDIT);
			}
			else
				{
				// No linked android event
				finish();
				return;
			}
			break;
		default: 
			intent = new Intent(Intent.ACTION_VIEW);
			intent.putExtra("etb_extra_where_clause", cursorList);
			intent.putExtra("etb_extra_where_for_repeats_clause", cursorWhereRepeats);	
			break;
		}
		
		launchCalendar(intent);
	}

	private void launchCalendar(Intent intent)
		{
		intent.setClass(this, etbCalMain.class);

		// Always pass the etb_extra_etb_call flag to the calendar
		intent.putExtra("etb_extra_etb_call", true);

		intent.putExtra("etb_extra_owner_id", ownerId);
		intent.putExtra("etb_extra_android_event_id", androidEventId);
		intent.putExtra("etb_extra_contact_id", contactId);
		intent.putExtra("etb_extra_create_job", createJobFlagCopy);
		intent.putExtra("etb_extra_job_id", jobId);
		// This uses the same key as the put above, so this later value is the one sent.
		intent.putExtra("etb_extra_create_job", createJobFlag);
		intent.putExtra("etb_extra_filter_on", filterOn);

		// Request code 1 is matched in onActivityResult.
		startActivityForResult(intent, 1);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
		{
		if (requestCode == 1)
			{
			// Take the returned jobId only if none was passed in
			if (resultCode == RESULT_OK && jobId == 0)
				{
				jobId = intent.getLongExtra("etb_extra_job_id", 0);				
			}
			// Returns RESULT_OK even when the calendar was cancelled; jobId may then be 0.
			returnResult();
			finish();
		}
	}

	// returnResult: return the job id to the caller
	private void returnResult()
		{
		Intent intent = new Intent();
		
		intent.putExtra("etb_extra_job_id", jobId);
		
		setResult(RESULT_OK, intent);
	}

}
