/*
 * Builds a vertical stack of job summary cards for one calendar event, all inside the constructor.
 * It first queries tbvEventsWithJobId for rows matching the Android event id or the sync key's
 * suffix, adding one JobSummaryView per job, newest job id first. Only when nothing matched does
 * it join tbtEvents to tbtSchedule and add a single card for the scheduled job or job item. In
 * that case it sets the flag that hasScheduled reports.
 */
package com.belvemex.onthejob;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.LinearLayout;

public class JobEventsLayout extends LinearLayout
{	
	Context context;
	boolean scheduled = false;
	
	public JobEventsLayout ( 
		Context context, Long androidEventId, String androidSyncKey)
	{
		super (context);
		this.context = context;
		populateEvents (context, androidEventId, androidSyncKey);
	}	
	
	private void populateEvents (
		Context context, Long androidId, String androidSyncKey)
	{
		setOrientation (VERTICAL);
		Cursor cursor = null;
		JobSummaryView view = null;
		boolean hasLinked = false;
		
		SQLiteDatabase db = JobQueries.getDatabase (context);
		try {			
			// Match by the Android event id, or by the last part of the sync key.

			String where = "tbevAndroidId = " + androidId.toString();
			String[] whereArgs = null;
			if (androidSyncKey != null) {
				// Only the text after the last '/' is kept and matched as a LIKE suffix, so a key
				// ending in "cal/abc123" becomes %abc123. A key without '/' is used whole, since
				// lastIndexOf returns -1.
				String syncKey = androidSyncKey.substring (androidSyncKey.lastIndexOf ('/') + 1);
				where += " OR tbevAndroidSyncKey LIKE ?";
				whereArgs = new String[] { "%" + syncKey };
			}
			cursor = db.query ( 
				"tbvEventsWithJobId", null, where, 
				whereArgs, null, null, "tbevJobId DESC" );
			// hasLinked is set from the row count before iterating, so any match skips the
			// schedule lookup.
			if (cursor.getCount () > 0)
				hasLinked = true;
			while (cursor.moveToNext ()) {
				Long jobId = cursor.getLong (cursor.getColumnIndexOrThrow ("tbevJobId"));
				view = new JobSummaryView (context, jobId, null, null, null);
				addView (view);
			}
			cursor.close ();
		}
		catch (Exception e) {
			e.printStackTrace ();	
			// A failure is logged, and any cards added before it remain.
			if (cursor != null && !cursor.isClosed ())
				cursor.close ();
			cursor = null;
		}
		finally {
			if (cursor != null && !cursor.isClosed ())
				cursor.close ();
		}
		
		// this may be a scheduled event. If this is a schedule event then it should have a
		// row on tbtEvents and tbtSchedule.

		if (!hasLinked) {
			String where = "tbevAndroidId = " + androidId.toString();
			cursor = db.rawQuery (
				"SELECT tbtEvents.*, tbtSchedule._id AS scheduleId, tbtSchedule.tbscJobItemId " +
				"FROM tbtEvents " +
				"INNER JOIN tbtSchedule ON tbtSchedule.tbscEventId = tbtEvents._id " +
				"WHERE " + where, null);
			if (cursor.moveToFirst ()) {
				Long jobItemId = cursor.getLong (cursor.getColumnIndexOrThrow ("tbscJobItemId"));
				Cursor c2 = db.query (
					"tbtJobItems", null, "_id = " + jobItemId, null, null, null, null);
				if (c2.moveToFirst ()) {
					Long scheduleId = cursor.getLong (cursor.getColumnIndexOrThrow ("scheduleId"));
					// A job item with sequence number 0 is shown as its whole job. Any other item
					// gets its own card, matched by the Android event id.
					if (c2.getLong (c2.getColumnIndexOrThrow ("tbjiSeqNum")) == 0) {
						Long jobId = c2.getLong (c2.getColumnIndexOrThrow ("tbjiJobId"));
						view = new JobSummaryView (context, jobId, null, scheduleId, null);
					}
					else {
						view = new JobSummaryView (context, null, jobItemId, scheduleId, androidId);
					}
					addView (view);
					scheduled = true;
				}
				c2.close ();
			}
			cursor.close ();
		}
	}
	
	public boolean hasScheduled ()
	{
		return scheduled;
	}
}
