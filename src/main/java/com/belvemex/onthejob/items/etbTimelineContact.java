/*
 * Shows one contact's activity timeline: the contact id comes from the launching intent, that
 * contact's messages are copied into the database, and a grouped query on the timeline view fills
 * the inherited list through JobTimelineAdapter. The header shows the contact's name and address,
 * and tapping it opens the client menu. Refreshes requery the same cursor and rerun the base
 * visibility check, whether triggered by a delete callback, a returned result or the application
 * shutdown callback that each resume registers.
 */
package com.belvemex.onthejob.items;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.belvemex.onthejob.AppUtils;
import com.belvemex.onthejob.ContactSync;
import com.belvemex.onthejob.JobQueries;
import com.belvemex.onthejob.R;
import com.belvemex.onthejob.etbApplication;
import com.belvemex.onthejob.etbMain;

public class etbTimelineContact extends ItemsTimelineActivity {
	/**
	 * True when the intent's context extra marks a phone call; the navigation button then opens
	 * the main screen in a new window, and the flag is passed on when switching views.
	 */
	private boolean launchedFromPhoneCall = false;
	/**
	 * Refers to the same view as the inherited listView, since both look up etbHoldList.
	 */
	private ListView listView2;
	private JobTimelineAdapter timelineAdapter;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * there.
     */
    final Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		contextName = "etb_extra_context_contact";
		createJob = false;

		Intent i = getIntent();
		// A missing extra gives 0, which openJobList still uses to build its filter; the shutdown
		// refresh skips ids that are not positive.
		long xcontactId = i.getLongExtra("etb_extra_contact_id", 0);
		contactId = xcontactId;
		String cx = i.getStringExtra("etb_extra_context");
		launchedFromPhoneCall = "etb_extra_context_phonecall".equals(cx);

        Toolbar toolbar = (Toolbar) findViewById(R.id.headerToolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Client Activity Timeline");
        if (launchedFromPhoneCall) setNavigationClickListener(newWindowClickListener);
        initDrawer(toolbar);

        listView2 = (ListView) findViewById(R.id.etbHoldList);
        findViewById(R.id.etbJobFooterMenu).setVisibility(View.GONE); // hide menu

		findViewById(R.id.etbHoldWho).setVisibility(View.VISIBLE);
		findViewById(R.id.etbHoldTimelineLine).setVisibility(View.VISIBLE);
		rebuildDrawerItems();
		findViewById(R.id.etbHoldWho).setOnClickListener(contactClickListener);

		// Must run here, before the base onResume reads timelineCursor to pick the list or the
		// empty header.
		openJobList();
        listAdapter = timelineAdapter;
	}

    @Override
    public void onResume() {
        super.onResume();
        initViews();
    }

    private void initViews() {
        // Replaces whatever callback the application held; the refresh is posted to the handler
        // instead of running inside onRelease.
        com.belvemex.onthejob.etbApplication.ShutdownCallback cb = new com.belvemex.onthejob.etbApplication.ShutdownCallback() {
            public void onRelease() {
               handler.post(new Runnable() {
                    public void run() {
                        try {
                            if( contactId > 0 ) {
                                // requery reruns the existing query in place, so the adapter keeps
                                // its cursor; any exception during the refresh is only logged.
                                timelineCursor.requery();
                                timelineAdapter.notifyDataSetChanged();
                                isStartupActivity();
                            }
                        }
                        catch(Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        };
        etbApplication.setShutdownCallback(cb);
    }

    private void rebuildDrawerItems() {
        boolean defaultType = true;
        ContactSync.ContactInfo info = ContactSync.loadContactInfo(database, contactId, defaultType, false);

        ((TextView) findViewById(R.id.etbHoldWhoName)).setText(info.displayName);
        ((TextView) findViewById(R.id.etbHoldWhoAddress)).setText(info.address);
    }

	private View.OnClickListener contactClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			showClientMenu(contactId);
		}
	};
	/**
	 * Pushes the application's activity stack, starts the main screen flagged as a new window,
	 * then finishes this timeline.
	 */
	private View.OnClickListener newWindowClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			etbApplication app = (etbApplication) getApplicationContext();
			app.pushActivityStack();

			// open new window
			Intent myIntent = new Intent(context5, etbMain.class);
			myIntent.putExtra("etb_extra_start_new_window", true);

			AppUtils.launchActivityAlt((Activity)context5, myIntent);
			finish();
		}
	};	
	private void openJobList() {
		// pendingValue supplies the rest of the WHERE clause after the column name, so the filter
		// reads tbtlJobId followed by whatever buildContactIdFilter returns.
		pendingValue = buildContactIdFilter(contactId);
		String jobFilter = "tbtlJobId" + pendingValue;

		// Copies this contact's messages into the database first so the query below can include
		// them.
		JobQueries.copySmsForContact(context5, database, contactId);
		// Grouping by type, date and text folds matching rows into one: two copies of a message
		// with the same date and text show once. Rows are ordered by tbtlSort2, highest first.
		timelineCursor = database.query("tbvJobTimeLine", null, jobFilter, null, "tbtlType,tbtlDate,tbtlText", null, "tbtlSort2 DESC" );
		// The activity manages this cursor across its lifecycle, so it is not closed here.
		startManagingCursor(timelineCursor);
		timelineAdapter = new JobTimelineAdapter(this, timelineCursor, database);
		listView2.setAdapter(timelineAdapter);
	}
	@Override
	protected void openStartupScreen() {
		timelineCursor.requery();
		isStartupActivity();
	}
	@Override
	protected void onJobDeleted(Long rowId) {
		openStartupScreen();
	}
	protected void onMessageDeleted(Long smsId, String smsType) {
		// Messages are copied again before the requery, in the same order as openJobList.
		JobQueries.copySmsForContact(context5, database, contactId);
		openStartupScreen();
	}
	@Override
	protected void onResultReceived(int requestCode, int resultCode, Intent data, 
			Long xcontactId, Long jobId, Long itemId) {
		// Request codes 1 and 2 reload the list when the returned contact differs from the current
		// one, otherwise only the header is refreshed; other codes are ignored.
		switch(requestCode) {
		case 1:
		case 2:
			if( xcontactId != contactId ) {
				contactId = xcontactId;
				rebuildDrawerItems();
				openJobList();
			}
			else {
				rebuildDrawerItems();
			}
			break;
		}
	}
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.etb_items_contact, menu);

		return super.onCreateOptionsMenu(menu);
	}
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item1 = menu.findItem(R.id.etbMenuExpand);
		// The expand entry is disabled on every preparation, and the view-switch entry is retitled
		// to point at the categorized screen.
		item1.setEnabled(false);
		String title = "View categorized";
		MenuItem item2 = menu.findItem(R.id.etbMenuTimelineView);
		item2.setTitle(title);
		return super.onPrepareOptionsMenu(menu);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The superclass sees the item first; this method returns true for every item, including
		// ones it does not match.
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
		case R.id.etbMenuTimelineView:{
			// Replaces this screen with the categorized contact view without a transition,
			// carrying the contact id and the phone call context.
			Intent intent = new Intent(context5, etbContactActivity.class);
			intent.putExtra("etb_extra_contact_id", contactId);
			if( launchedFromPhoneCall )
				intent.putExtra("etb_extra_context", "etb_extra_context_phonecall");
			startActivity(intent);
			finish();
			overridePendingTransition( 0, 0 );
		} break;
		case R.id.etbMenuAdd:{
			// Opens the item strip in insert mode with this contact preset.
			Intent intent = AppUtils.getItemsStripIntent(context5);
			intent.setAction(Intent.ACTION_INSERT);
			intent.putExtra("etb_extra_contact_id", contactId);
			startActivity(intent);
		} break;
		}
		return true;
	}
}
