/*
 * A clickable card that summarises a job, a job item or a schedule. It inflates its layout into
 * itself, fills the who, where and what text from EventSyncManager.matchEventDetails, and opens
 * the matching editor when its content is clicked. The click target follows from the ids given at
 * construction: a schedule id wins over a job item id, which wins over the job id.
 */
package com.belvemex.onthejob;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belvemex.onthejob.items.etbItemsStripJobItem;

public class JobSummaryView extends LinearLayout implements View.OnClickListener, View.OnTouchListener
{
	private Context context;
	private Long jobId;
	private Long jobItemId;
	private Long scheduleId;
	
	public JobSummaryView (
		Context context, Long jobId, Long jobItemId, Long scheduleId, Long androidEventId)
	{
		super (context);
		this.context = context;
		this.jobId = jobId;
		this.jobItemId = jobItemId;
		this.scheduleId = scheduleId;
		bindSummary (context, jobId, androidEventId);
	}
		
	private void bindSummary (Context context, Long jobId, Long androidEventId)
	{
		LayoutInflater inflater = (LayoutInflater) context.getSystemService
				(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.etb_job_summary, this);
		
		EventSyncManager.EventMatch match = null;
		// Details are matched by job id when one is given, otherwise by the Android event id.
		// jobItemId plays no part in the text shown.
		if (jobId != null)
			match = EventSyncManager.matchEventDetails (
				context, null, null, jobId, true, true, true);
		else
			match = EventSyncManager.matchEventDetails (
				context, null, androidEventId, null, true, true, true);
		
		TextView w;
		
		w = (TextView) findViewById (R.id.etbJobSummaryWho);
		w.setText (match.contactNames);

		w = (TextView) findViewById (R.id.etbJobSummaryWhere);
		w.setText (match.displayWhere);

		w = (TextView) findViewById (R.id.etbJobSummaryWhat);
		w.setText (match.descriptions);
				
		findViewById (R.id.etbJobSummaryContent).setOnClickListener (this);
	}
	
	public void onClick (View view)
	{
		Intent i = null;
		if (scheduleId != null) {
			i = new Intent (context, etbSchedule.class);
			i.putExtra ("etb_extra_schedule_id", scheduleId);
		}
		else if (jobItemId != null) {
			// The item's parent job id is looked up so the editor receives both ids. It falls back
			// to 0 when the item row is missing.
			SQLiteDatabase db = JobQueries.getDatabase (context);
			Long itemJob = JobQueries.queryLong (
				db, "tbtJobItems", "tbjiJobId", "_id = " + jobItemId, 0L);
			i = new Intent (context, etbItemsStripJobItem.class);
			i.setAction (Intent.ACTION_EDIT);
			i.putExtra ("etb_extra_context", "etb_extra_context_job_item");
			i.putExtra ("etb_extra_job_id", itemJob);
			i.putExtra ("etb_extra_job_item_id", jobItemId);
		}
		else {
			i = AppUtils.getItemsStripIntent (context);
			i.setAction (Intent.ACTION_EDIT);
			i.putExtra ("etb_extra_job_id", jobId);
		}
		context.startActivity (i);
	}

	/**
	 * Never consumes a touch event.
	 */
	public boolean onTouch (View view, MotionEvent event) 
	{
	  	return false;
	}
}
