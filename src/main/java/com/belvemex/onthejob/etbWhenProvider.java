package com.belvemex.onthejob;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

/******************************************************************************
  Content provider that records Android calendar events in the local database and links them to jobs.
 *****************************************************************************/
public class etbWhenProvider extends ContentProvider
{
	private static final Boolean debug = false;

	public static final Uri CONTENT_URI = Uri.parse("content://com.belvemex.onthejob.events/events");

	/**
	 * Match codes: 0 is the event collection and 1 a single event. insert accepts only 0, while
	 * getType answers for both.
	 */
	private static final UriMatcher uriMatcher;
	static
	{
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		uriMatcher.addURI("com.belvemex.onthejob.events", "events", 0);
		uriMatcher.addURI("com.belvemex.onthejob.events", "events/#", 1);
	}

/********************************************************
* Insert an Android calendar event into the local database. May create a job and link the event to it.
***********************************************************/
	@Override
	public Uri insert(Uri uri, ContentValues values)
	{
	Cursor eventRsCur = null, rsCur = null;
    long startTime = 0;
    // These are boxed Longs because ContentValues.getAsLong returns Long. They are read below and
    // compared with 0 through unboxing.
    Long syncOwnerId = 0L, eventId = 0L, eventAndroidId = 0L, jobId = 0L, contactId = 0L;
    boolean createJob = false;
    Uri result = null;
    Context ctx = getContext();
    SQLiteDatabase db = null;

        if(debug)		// Instrument accesses
        	startTime = System.currentTimeMillis();
        if(debug)		// Instrument accesses
        	Log.e("WhenProvider.insert()", "************************************  1: " + (System.currentTimeMillis() - startTime));

// Validate the requested uri
      if (uriMatcher.match(uri) != 0)
         throw new IllegalArgumentException("Unknown URI " + uri);

// Extract fields values from input
      eventAndroidId = values.getAsLong("cpd_ev_android_id");
      syncOwnerId = values.getAsLong("cpd_ev_owner_id");
      jobId = values.getAsLong("cpd_ev_job_id");
      createJob = values.getAsBoolean("cpd_create_job");
      contactId = values.getAsLong("cpd_ev_contact_id");

      db = JobQueries.getDatabase(ctx);
      if(debug)		// Instrument accesses
    	  Log.e("WhenProvider.insert()", "************************************  2: " + (System.currentTimeMillis() - startTime));
      // The lookup, optional job creation and link insert all run in one transaction. It is
      // committed only when setTransactionSuccessful is reached, and any other path is rolled back
      // by endTransaction in the finally block.
      db.beginTransaction();
      try{
// Read the Android event.
	      eventRsCur = EventSyncManager.queryEventById(ctx, eventAndroidId);
	      if(debug)		// Instrument accesses
	    	  Log.e("WhenProvider.insert()", "************************************  3: " + (System.currentTimeMillis() - startTime));

	      // A missing Android event skips all work, so result stays null and the SQLException
	      // below is thrown.
	      if(eventRsCur != null && eventRsCur.moveToFirst())
	      {
	    	  if(debug)		// Instrument accesses
	    		  Log.e("WhenProvider.insert()", "************************************  4: " + (System.currentTimeMillis() - startTime));
// See if the event is already in the database. Use the ID if found.
		      rsCur = EventSyncManager.queryEventRowsById(db, eventAndroidId);
		      if(debug)		// Instrument accesses
		    	  Log.e("WhenProvider.insert()", "************************************  5: " + (System.currentTimeMillis() - startTime));
		      // Reuse the existing local row so the same Android event is not stored twice.
		      if(rsCur.moveToFirst())
		    	  eventId = rsCur.getLong(rsCur.getColumnIndexOrThrow("_id"));
		      else
		      {
// Save the event data.
		    	  eventId = EventSyncManager.saveEventFromCursor(ctx, eventRsCur, syncOwnerId);
		      }
		      if(debug)		// Instrument accesses
		    	  Log.e("WhenProvider.insert()", "************************************  6: " + (System.currentTimeMillis() - startTime));

		      // A non-positive id means the save did not produce a row. The transaction is then
		      // left uncommitted.
		      if(eventId > 0)
		      {
		    	  values = new ContentValues();
		    	  // A new job is created only when the caller gave no job and asked for one.
		    	  // Otherwise jobId stays as passed in, possibly 0.
		    	  if(jobId == 0 && createJob)		// Create a new job and continue.
		    	  {
		    		  jobId = JobQueries.saveJob(ctx, db, syncOwnerId, 0L, 0L).jobId;
		    	  }
		    	  if(debug)		// Instrument accesses
		    		  Log.e("WhenProvider.insert()", "************************************  7: " + (System.currentTimeMillis() - startTime));
// Create the schedule entry if a job was found or created.  Don't add to the schedule if it already exists.
				  if(jobId > 0 && !EventSyncManager.hasScheduleEntries(ctx, db, eventId))
				  {
				    	values.put("tbxrMasterName", "tbtJobs");
						values.put("tbxrMasterId", jobId);
						values.put("tbxrSlaveName", "tbtEvents");
						values.put("tbxrSlaveId", eventId);
						values.put("_syncOwnerContactId", syncOwnerId);
// Insert the row.
						JobQueries.insertXrefIfMissing(ctx, db, values);
				  }
		    	  if(debug)		// Instrument accesses
		    		  Log.e("WhenProvider.insert()", "************************************  8: " + (System.currentTimeMillis() - startTime));
		    	  // Refresh runs inside the open transaction, before commit, so it works on the
		    	  // same connection's uncommitted rows.
		    	  EventSyncManager.refreshEntityEvents(ctx, EventSyncManager.EntityType.EVENT, eventId, true);
		    	  if(debug)		// Instrument accesses
		    		  Log.e("WhenProvider.insert()", "************************************  9: " + (System.currentTimeMillis() - startTime));
// Notify observers of the new event.
		    	  Uri eventUri = ContentUris.withAppendedId(CONTENT_URI, eventId);
		    	  getContext().getContentResolver().notifyChange(eventUri, null);
		    	  result = ContentUris.withAppendedId(ContentUris.withAppendedId(eventUri, jobId), contactId);
		    	  if(debug)		// Instrument accesses
		    		  Log.e("WhenProvider.insert()", "************************************  10: " + (System.currentTimeMillis() - startTime));
		    	  db.setTransactionSuccessful();
		      }
	      }
      }
      finally{
	      // This sits in finally so a thrown exception still ends the transaction and closes both
	      // cursors.
	      db.endTransaction();
// Close the android events cursor
	      if(eventRsCur != null && !eventRsCur.isClosed())
	    	  eventRsCur.close();
// Close the local database result set when done.
	      if(rsCur != null && !rsCur.isClosed())
	    	  rsCur.close();
	      if(debug)		// Instrument accesses
	    	  Log.e("WhenProvider.insert()", "************************************  11: " + (System.currentTimeMillis() - startTime));
      }

      // result is set only on the committed path, so null means nothing was saved.
      if (result == null)
         throw new SQLException("Failed to insert row into " + uri);	// If the event insert failed, so does the insert request.
      return result;
	}


	@Override
	public boolean onCreate()
	{
		return(true);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		// Queries are not served by this provider.
		return(null);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
	{
		// Updates are not applied, and zero rows are always reported.
		return(0);
	}

/*********************************************************************
*	Delete is not supported; nothing is deleted.
**********************************************************************/
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs)
	{
		return(0);
	}

	@Override
	public String getType(Uri uri) 
	{
		switch (uriMatcher.match(uri)) 
		{
		case 0:
			return "vnd.android.cursor.dir/vnd.com.belvemex.onthejob.events";
		case 1:
			return "vnd.android.cursor.item/vnd.com.belvemex.onthejob.events";
		default:
			throw new IllegalArgumentException("Unsupported URI: " + uri);
		}
	}
}
