/*
 * Abstract base for timeline screens that list a cursor of mixed rows (contacts, jobs, locations,
 * events, notes and sms or mms messages) and route taps by each row's type tag to menus and
 * editors inherited from JobItemActivity. Subclasses must assign timelineCursor before onResume,
 * because every resume runs isStartupActivity to choose between the list and the empty header. The
 * delete, detach and remove callbacks below only hand refreshing to the subclass's
 * openStartupScreen.
 */
package com.belvemex.onthejob.items;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.belvemex.onthejob.AppUtils;
import com.belvemex.onthejob.R;

public abstract class ItemsTimelineActivity extends JobItemActivity {
	protected ListView listView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		setContentView(R.layout.etb_items_timeline);

		listView = (ListView) findViewById(R.id.etbHoldList);
		listView.setOnItemClickListener(onItemClickListener);
	}
	@Override
	public void onResume() {
		super.onResume();
		isStartupActivity();
	}
	/**
	 * Shows the list when the cursor has rows and the empty header when it has none, so each
	 * requery should be followed by this call.
	 */
	public void isStartupActivity() {
		if(timelineCursor.getCount() > 0 ) {
			findViewById(R.id.etbHoldList).setVisibility(View.VISIBLE);
			findViewById(R.id.etbHoldEmptyHeader).setVisibility(View.GONE);
		}
		else {
			findViewById(R.id.etbHoldList).setVisibility(View.GONE);
			findViewById(R.id.etbHoldEmptyHeader).setVisibility(View.VISIBLE);
		}
	}
	AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
			// Each row view must carry its type string as its plain tag; matching is
			// case-sensitive and an unmatched type does nothing.
			String type = (String) view.getTag();
			if( type.equals( "Contact" )) {
				showContactMenu(id);
			}
			else if( type.equals( "Job" ) ) {
				// Jobs open the item strip in edit mode, with the row id as the job id and the job
				// context marked.
				Intent intent = AppUtils.getItemsStripIntent(context5);
				intent.setAction(Intent.ACTION_EDIT);
				intent.putExtra("etb_extra_job_id", id);
				intent.putExtra("etb_extra_context", "etb_extra_context_job");
				AppUtils.launchActivity((Activity)context5, intent);
			}
			else if( type.equals( "Location" ) ) {
				// Location rows keep two Long ids and the address string in keyed tags, which go
				// to the location menu along with the row id.
				Long smsId = (Long) view.getTag(R.id.etbItemsCount);
				Long zipId = (Long) view.getTag(R.id.etbItemsEmail);
				String addr = (String) view.getTag(R.id.etbItemsGoto);
				showLocationMenu(id, addr, smsId, zipId);
			}
			else if( type.equals( "Event" ) ) {
				editEvent(id);
			}
			else if( type.equals( "Note" ) ) {
				editNote(id);
			}
			else if( type.equals( "sms" ) || type.equals( "mms" )) {
				Long smsId = (Long) view.getTag(R.id.etbItemsCount);
				openSmsThread(smsId);
			}
		}
	};
	/**
	 * Long presses switch on the same tag but lead to action menus: a job row sets the primary
	 * contact, and events, notes and messages get their menus.
	 */
	AdapterView.OnItemLongClickListener onItemLongClickListener = new AdapterView.OnItemLongClickListener() {
		public boolean onItemLongClick(AdapterView<?> parent, View view, int pos, long id) {
			String type = (String) view.getTag();
			if( type.equals( "Contact" )) {
				showContactMenu(id);
			}
			else if( type.equals( "Job" ) ) {
				onPrimaryContactSet(id);
			}
			else if( type.equals( "Location" ) ) {
				Long smsId = (Long) view.getTag(R.id.etbItemsCount);
				Long zipId = (Long) view.getTag(R.id.etbItemsEmail);
				String addr = (String) view.getTag(R.id.etbItemsGoto);
				showLocationMenu(id, addr, smsId, zipId);
			}
			else if( type.equals( "Event" ) ) {
				showEventDeleteMenu(id);
			}
			else if( type.equals( "Note" ) ) {
				showNoteMenu(id);
			}
			else if( type.equals( "sms" ) || type.equals( "mms" )) {
				showMessageMenu(id, type);
			}
	    	// Returning true consumes the press, so no short tap follows it.
	    	return true;
		} 
	};
	/**
	 * Detaches the contact only in job context with nonzero job and contact ids, then refreshes;
	 * any other case shows a toast and changes nothing.
	 */
	@Override
	protected void onContactSelected(Long selectedById) {
		// only supported in Job item activity
		if( "etb_extra_context_job".equals( contextName ) && (jobId != 0) && (selectedById != 0)) {
			removeContactLink(selectedById, jobId);
			openStartupScreen( );
		}
		else {
			Toast.makeText(context5, "Please Select Detach Action from a Job Screen", Toast.LENGTH_LONG).show();
		}
	}
	@Override
	protected void onNoteDeleted(Long rowId) {
		openStartupScreen( );}
	@Override
	protected void onEventDeleted(Long rowId, boolean deletedOne) {
		openStartupScreen( );
	}
	@Override
	protected void onLocationDetached(Long locationId) {
		openStartupScreen( );
	}
	@Override
	protected void onEventRemoved(Long rowId) {
		openStartupScreen( );
	}
	@Override
	protected void onScheduleRemoved(Long rowId) {
		openStartupScreen( );
	}
	@Override
	protected void onContactPrimaryChanged(Long rowId) {
		openStartupScreen( );
	}
	@Override
	protected void onJobItemRemoved(Long rowId) {
		openStartupScreen( );
	}
	/**
	 * Redeclared abstract so each subclass decides how its data is rebuilt after a message is
	 * deleted.
	 */
	@Override
	protected abstract void onMessageDeleted(Long smsId, String smsType);

	protected abstract void openStartupScreen( );


}
