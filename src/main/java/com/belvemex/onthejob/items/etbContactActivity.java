/*
 * Shows one client's jobs, events, notes, SMS threads and emails, reusing the sections of
 * ItemsByTypeActivity and hiding the parts that don't apply. onCreate takes the contact id from
 * the intent, or from saved state, then looks up its sync owner. onResume stores a contact-id
 * filter in pendingValue and calls refreshAll. refreshAll updates the header and then runs the
 * five section loaders in a fixed order, and every loader appends pendingValue to its column name.
 * Callbacks from sub-activities rerun only the loaders they affect. A shutdown callback posts a
 * full reload through the activity's handler.
 */
package com.belvemex.onthejob.items;

import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.belvemex.onthejob.AppUtils;
import com.belvemex.onthejob.ContactSync;
import com.belvemex.onthejob.JobQueries;
import com.belvemex.onthejob.R;
import com.belvemex.onthejob.etbApplication;
import com.belvemex.onthejob.etbMain;
import com.belvemex.onthejob.permissions.PermissionCallback;
import com.belvemex.onthejob.permissions.Permissions;

public class etbContactActivity extends ItemsByTypeActivity {

	/**
	 * Set when the intent's context extra marks a phone call; it swaps in mainClickListener and is
	 * passed on to the timeline screen.
	 */
	boolean fromPhoneCall = false;

	/**
	 * Pushes the activity stack, opens etbMain as a new window and finishes, so this screen is
	 * removed rather than kept beneath it.
	 */
	View.OnClickListener mainClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			((etbApplication) getApplicationContext()).pushActivityStack();
			Intent intent = new Intent(context, etbMain.class);
			intent.putExtra("etb_extra_start_new_window", true);
			AppUtils.launchActivity((Activity) context, intent);
			finish();
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		contextName = "etb_extra_context_contact";
		createJob = false;
		
		final Intent intent = getIntent();
		// Defaults to 0 when the extra is absent; the code treats 0 as no contact, giving a blank
		// header and no reload on release.
		contactId = intent.getLongExtra("etb_extra_contact_id", 0);
		fromPhoneCall = "etb_extra_context_phonecall".equals(intent.getStringExtra("etb_extra_context"));

		Toolbar toolbar = (Toolbar) findViewById(R.id.headerToolbar);
		setSupportActionBar(toolbar);
    	getSupportActionBar().setTitle("Client Activity");
    	if (fromPhoneCall) { 	// opened from a phone call: navigation leads to the main window
    		setNavigationClickListener(mainClickListener);
    	}
    	initDrawer(toolbar);
    	
		// A saved id takes precedence over the intent extra.
		if (savedInstanceState != null) {
			contactId = savedInstanceState.getLong("mContactId");
		}
		
		// A positive ownerId shows the account row, blocks Delete and makes Add depend on
		// isEditableOwner.
		ownerId = JobQueries.getSyncOwnerContactId(database, "tbtContacts", contactId);
		
		// hide unneeded components
		findViewById(R.id.etbJobFooterMenu).setVisibility(View.GONE);
		findViewById(R.id.etbItemsWho).setVisibility(View.GONE);
		findViewById(R.id.etbItemsWhat).setVisibility(View.GONE);
		findViewById(R.id.etbItemsWhere).setVisibility(View.GONE);
		findViewById(R.id.etbItemsEmail).setVisibility(View.GONE);

		((TextView)jobSection.findViewById(R.id.etbItemsTitle)).setText("Jobs");
		((TextView)whenSection.findViewById(R.id.etbItemsTitle)).setText("Events");
		((TextView)noteSection.findViewById(R.id.etbItemsTitle)).setText("Notes");
		((TextView)smsSection.findViewById(R.id.etbItemsTitle)).setText("SMS");
		((TextView)emailSection.findViewById(R.id.etbItemsTitle)).setText("Emails");
		
		// This first fill runs before any filter is set; onResume reloads the sections with the
		// contact filter.
		updateJobSection();
		updateWhenSection();
		updateNoteSection();
		updateSmsSection();
		refreshSmsSection();
	}

	@Override
	public void onResume() {
		super.onResume();
		// The loaders append this suffix to a column name, e.g. "_id" + pendingValue for jobs.
		pendingValue = buildContactIdFilter(contactId);
		registerContactReload();
		refreshAll();
	}
	
	@Override
	protected void onStop() {
		// Hands the contact id to the inherited field before the base onStop runs.
		historyEditedRecordId = contactId;
		super.onStop();
	}

    final Handler handler = new Handler();

	/**
	 * onRelease may not run on the UI thread, so the reload is posted to the handler. It is
	 * skipped for contactId 0 or less, and any exception is printed rather than thrown.
	 */
	private void registerContactReload() {
    	etbApplication.setShutdownCallback(new com.belvemex.onthejob.etbApplication.ShutdownCallback() {
    		@Override
    		public void onRelease() { 
    			handler.post(new Runnable() {
	    			@Override
	    			public void run() {
	    				try {
	    					if (contactId > 0) {
								pendingValue = buildContactIdFilter(contactId);
	    						refreshAll();
	    					}
	    				}
	    				catch (Exception e) {
	    					e.printStackTrace();
	    				}
	    			}
	    		});
    		}
    	});
    }

	/**
	 * The header goes first, then jobs, events, notes, SMS and email. The loaders read
	 * pendingValue, so callers set it before calling this.
	 */
	private void refreshAll() {
		updateHeader();
		isStartupActivity();
		openStartupScreen();
		initViews();
		rebuildDrawerItems();
		openJobList();
	}

	/**
	 * The account row needs both ids positive. A null or whitespace-only name, such as "  " (empty
	 * after trim), shows as "(No Name)".
	 */
	private void updateHeader() {
		account.setVisibility(contactId > 0 && ownerId > 0 ? View.VISIBLE : View.GONE);
		if (contactId > 0) {
			ContactSync.ContactInfo contactInfo = ContactSync.loadContactInfo(database, contactId, true, false);
			lastDisplayName = contactInfo.displayName;
			
			headerWhoName.setText(contactInfo.displayName == null || contactInfo.displayName.trim().length() == 0 ? "(No Name)" : contactInfo.displayName);
			headerWhoAddress.setText(contactInfo.address);
			if (ownerId > 0) {
				accountText.setText(ContactSync.getContactNameForSetup(database, ownerId));
			}
		}
		else {
			headerWhoName.setText("");
			headerWhoAddress.setText("");
		}
	}

	protected void isStartupActivity() {
		// INVISIBLE rather than GONE keeps the goto button's space in the layout when the count is
		// 0.
		super.loadJobs("_id" + pendingValue, "tbtJobs");
		jobGoto.setVisibility(jobCount > 0 ? View.VISIBLE : View.INVISIBLE);
	}
	
	protected void openStartupScreen() {
		super.loadEvents("tbevJobId"+pendingValue, "tbvEventsWithJobId");
		whenGoto.setVisibility(whenCount > 0 ? View.VISIBLE : View.INVISIBLE);
	}
	
	protected void initViews() {
		super.loadNotes("tbntJobId"+pendingValue, "tbvNotesWithJobId");
		noteGoto.setVisibility(noteCount > 0 ? View.VISIBLE : View.INVISIBLE);
	}

	/**
	 * Without SMS read permission, or on any exception, addresses stays null and filterText keeps
	 * its old value; loadSmsThreads still runs.
	 */
	protected void rebuildDrawerItems() {
		String addresses = null;
		ContentValues contactValues;
		try {
			if (Permissions.hasTopicPermissions(context, "perm_topic_read_sms")) {
				contactValues = new ContentValues();
				addresses = JobQueries.collectContactSmsAddresses(context, database, contactId, contactValues);	
				filterText = contactValues.getAsString("cpd_cn_sms_address");
			}
		} catch (Exception e1) {
		}
		
		super.loadSmsThreads(addresses);
	}
	
	protected void openJobList() {
		initEmailSection();
	}
	
	/***************************/
	/* 	CALLBACKS				*/
	/***************************/
	
	private AlertDialog deleteDialog;
	
	/**
	 * The delete deactivates the contact. The checkbox dialog appears only when the contact has a
	 * single Android link. Its listener reads the checkbox through deleteDialog, so that field
	 * must hold the dialog returned here.
	 */
	private void confirmDelete() {
		if (ContactSync.hasSingleAndroidLink(database, contactId)) {
			deleteDialog = AppUtils.showCheckboxDialog(context,
					"Delete Client",
					"Are you sure?",
					"Delete also from Android Contacts?",
					false,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (which == DialogInterface.BUTTON_POSITIVE) { 
								ContactSync.setContactActive(context, database, contactId, false);
								if (((CheckBox)deleteDialog.findViewById(R.id.etbDialogCheckbox)).isChecked()) {
									ContactSync.deleteAndroidContact(context, database, contactId);
								}
								finish();
							}
						}
					});
		}
		else {
			AppUtils.showYesNoDialog(context, "Delete Client", "Are you sure?", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (which == DialogInterface.BUTTON_POSITIVE) { 
						ContactSync.setContactActive(context, database, contactId, false);
						finish();
					}
				}
			});
		}
	}
	
	
	@Override
	protected void onContactSelected(Long contactId) {
		// stay in current context
	}

	
	@Override
	protected void onResultReceived(int requestCode, int resultCode, Intent data, Long resultId, Long jobId, Long locationId) {
		switch (requestCode) {
			case 1:
			case 2:
				// Request codes 1 and 2 both switch the screen to the returned contact. Only the
				// owner, header and menu are refreshed here; the sections reload on the next
				// refreshAll.
				if (resultId != contactId) {
					contactId = resultId;
					ownerId = JobQueries.getSyncOwnerContactId(database, "tbtContacts", contactId);
					updateHeader();
					invalidateOptionsMenu();
				}
				break;
		}
	}

	@Override
	protected void onJobDeleted(Long jobId) {
		// The filter is rebuilt from contactId before the full reload.
		pendingValue = buildContactIdFilter(contactId);
		refreshAll();
	}

	@Override
	protected void onLocationDetached(Long locationId) {
		// not used here
	}

	@Override
	protected void onContactPrimaryChanged(Long jobId) {
		// Only the jobs and notes loaders rerun.
		isStartupActivity();
		initViews();
	}


    /*** Options menu ***/
    
  	@Override
  	public boolean onCreateOptionsMenu(Menu menu) {
  		getMenuInflater().inflate(R.menu.etb_items_contact, menu);
  		return super.onCreateOptionsMenu(menu);
  	}
  	
  	@Override
  	public boolean onPrepareOptionsMenu(Menu menu) {
  		// The timeline item is always hidden. Expand and Contract are never visible together. Show
  		// SMS is offered only while the read permission is missing.
  		menu.findItem(R.id.etbMenuTimelineView).setVisible(false);
  		menu.findItem(R.id.etbMenuExpand).setVisible(!accountExpanded);
  		menu.findItem(R.id.etbMenuContract).setVisible(accountExpanded);
  		menu.findItem(R.id.etbMenuShowSms).setVisible(!Permissions.hasTopicPermissions(context, "perm_topic_read_sms"));
  		menu.findItem(R.id.etbMenuAdd).setEnabled(ownerId == 0 || JobQueries.isEditableOwner(context, database, ownerId));
  		// Delete is enabled only for a contact with no sync owner that ContactSync does not report
  		// as unlinked.
  		menu.findItem(R.id.etbMenuDelete).setEnabled(ownerId == 0 && !ContactSync.isUnlinked(database, contactId));
  		
  		return super.onPrepareOptionsMenu(menu);
  	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The base result is ignored, and this method returns true for every item.
		super.onOptionsItemSelected(item);
		Intent intent;
		switch (item.getItemId()) {
			case R.id.etbMenuExpand: 
				// Each collapsed section is expanded by clicking its count view. The email section
				// is not toggled.
				if (!jobExpanded) {
					jobCountView.performClick();
				}
				if (!whenExpanded) {
					whenCountView.performClick();
				}
				if (!noteExpanded) {
					noteCountView.performClick();
				}
				if (!smsExpanded) {
					smsCountView.performClick();
				}
				accountExpanded = true;
				invalidateOptionsMenu();
				break;

			case R.id.etbMenuShowSms: 
				// Once permission is granted, refreshAll loads the SMS threads, and the next
				// prepare hides this item.
				Permissions.checkTopic(context, "perm_topic_read_sms", null,
						new PermissionCallback() {
							@Override
							public void onGranted() {
								refreshAll();
							}
						});
				
				break;

			case R.id.etbMenuContract: 
				if (jobExpanded) {
					jobCountView.performClick();
				}
				if (whenExpanded) {
					whenCountView.performClick();
				}
				if (noteExpanded) {
					noteCountView.performClick();
				}
				if (smsExpanded) {
					smsCountView.performClick();
				}
				accountExpanded = false;
				invalidateOptionsMenu();
				break;
				
			case R.id.etbMenuAdd: 
				// An insert action preset with this contact id.
				intent = AppUtils.getItemsStripIntent(context);
				intent.setAction(Intent.ACTION_INSERT);
				intent.putExtra("etb_extra_contact_id", contactId);
				startActivity(intent);
				break;	
				
			case R.id.etbMenuTimelineView: 
				// The phone-call context is passed on. This screen then finishes with no
				// transition animation, so the timeline replaces it in place.
				intent = new Intent(context, etbTimelineContact.class);
    			intent.putExtra("etb_extra_contact_id", contactId);
    			if (fromPhoneCall) {
    				intent.putExtra("etb_extra_context", "etb_extra_context_phonecall");
    			}
				startActivity(intent);
				finish();
    			overridePendingTransition(0, 0);
				break;
				
			case R.id.etbMenuDelete: 
				confirmDelete();
				break;
		}
		return true;
	}
	
	/*** callbacks from sub-activities ***/

	@Override
	protected void onJobItemRemoved(Long jobId) {
		// Reloads jobs and notes.
		isStartupActivity();
		initViews();
	}

	@Override
	protected void onEventDeleted(Long eventId, boolean jobEvent) {
		// Reloads jobs and events.
		isStartupActivity();
		openStartupScreen();
	}

	@Override
	protected void onScheduleRemoved(Long eventId) {
		isStartupActivity();
		initViews();
	}

	@Override
	protected void onNoteDeleted(Long jobId) {
		// Only the jobs loader reruns; the notes section is not reloaded.
		isStartupActivity();
	}

	@Override
	protected void onMessageDeleted(Long jobId, String sendToString) {
		// Reloads only the SMS section, rereading the permission and addresses.
		rebuildDrawerItems();
	}

	@Override
	protected void onEventRemoved(Long eventId) {
		isStartupActivity();
		initViews();
	}
	
}
