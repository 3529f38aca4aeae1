/*
 * Drives the job item screens: it holds the current owner, contact, job and job item ids, opens
 * the shared SQLite database, and gives subclasses list adapters, context menus and launchers for
 * the screens and system apps that edit contacts, locations, events, notes, messages, schedules
 * and tasks. A context menu choice goes from ContextMenu2 through menuListener into
 * handleMenuItem, which checks edit rights and then launches another activity or shows a
 * confirmation dialog. Launched activities report back through onActivityResult, which pulls the
 * returned ids out of the result and passes them to the abstract onResultReceived. Confirmed
 * deletions change the database through JobQueries and then call an abstract hook so the subclass
 * can refresh its views. Contact and calendar content observers, registered from onResume to
 * onPause, re-notify the list and pager adapters on the UI thread, and onDestroy closes any
 * subclass cursor that is still open.
 */
package com.belvemex.onthejob.items;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.widget.SimpleCursorAdapter;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.belvemex.android.provider.Calendar;
import com.belvemex.onthejob.AppUtils;
import com.belvemex.onthejob.BaseDrawerActivity;
import com.belvemex.onthejob.ContactSync;
import com.belvemex.onthejob.ContextMenu2;
import com.belvemex.onthejob.EventSyncManager;
import com.belvemex.onthejob.FlurryLogger;
import com.belvemex.onthejob.JobQueries;
import com.belvemex.onthejob.R;
import com.belvemex.onthejob.SyncDatabase;
import com.belvemex.onthejob.etbJobListActivity;
import com.belvemex.onthejob.etbLocation;
import com.belvemex.onthejob.etbLocationList;
import com.belvemex.onthejob.etbMissedCalls;
import com.belvemex.onthejob.etbNote;
import com.belvemex.onthejob.etbNoteList;
import com.belvemex.onthejob.etbSchedule;
import com.belvemex.onthejob.etbTask;
import com.belvemex.onthejob.etbTimeActivity;
import com.belvemex.onthejob.etbWhen;
import com.belvemex.onthejob.etbWhoAddressList;
import com.belvemex.onthejob.permissions.PermissionCallback;
import com.belvemex.onthejob.permissions.Permissions;
import com.belvemex.onthejob.recents.etzRecentCallsListActivity;

/**
 * Subclasses must implement the result and deletion hooks below, and they fill the cursor and
 * adapter fields that the refresh logic and onDestroy use.
 */
public abstract class JobItemActivity extends BaseDrawerActivity {
	/**
	 * When true, refreshRunnable logs each refresh and whether it runs on the main thread.
	 */
	private static final Boolean DEBUG_REFRESH = false;

	//empty arrays for list adapters
	static final String[] EMPTY_FROM_COLUMNS = new String[0];
	static final int[] EMPTY_TO_IDS = new int[0];

	//contacts
	static final String[] CONTACT_FROM_COLUMNS = {"tbjbCreatedDate", "tbjbDescription"};
	/**
	 * Used by ContactListAdapter: the created date goes to text1 and the description to text2, but
	 * bindView then overwrites text1 with a relative time.
	 */
	static final int[] CONTACT_TO_IDS = {android.R.id.text1, android.R.id.text2};

	//job description
	static final String[] DESCRIPTION_FROM_COLUMNS = {"tbjbDescription"};
	static final int[] DESCRIPTION_TO_IDS = {android.R.id.text2};

	//locations
	static final String[] LOCATION_FROM_COLUMNS = {"tblcName", "tblcStreet"};
	static final int[] LOCATION_TO_IDS = {android.R.id.text1, android.R.id.text2};

	//events
	static final String[] EMPTY_EVENT_COLUMNS = new String[0];
	static final int[] EMPTY_EVENT_IDS = new int[0];

	//notes
	static final String[] NOTE_FROM_COLUMNS = {"tbntTextNote"};
	/**
	 * Used by NoteListAdapter; bindView replaces an empty note text with a placeholder string.
	 */
	static final int[] NOTE_TO_IDS = {R.id.txtJobWhatDesc};

	//timeline
	private final String[] HOLD_FROM_COLUMNS = {"tbtlText"};
	/**
	 * Used by JobTimelineAdapter to bind the timeline text before bindView adjusts style and
	 * content per item type.
	 */
	private final int[] HOLD_TO_IDS = {R.id.txtHoldText};

	//row heights
	protected int compactRowHeight;
	protected int defaultRowHeight;
	/**
	 * Starts equal to defaultRowHeight as an "unset" marker; the first bindView of the thread,
	 * note, event or contact adapter copies the row's layout height into it, and later binds leave
	 * it alone because the values no longer match.
	 */
	protected int currentRowHeight;

	//program context
	protected Context context5;

	//adapters
	protected PagerAdapter pagerAdapter;
	protected BaseAdapter listAdapter;

	//cursors
	protected Cursor timelineCursor;
	protected Cursor jobCursor;
	protected Cursor contactCursor;
	protected Cursor locationCursor;
	protected Cursor eventCursor;
	protected Cursor noteCursor;
	protected Cursor smsCursor;
	protected Cursor scheduleCursor;

	/**
	 * Compared in ContactListAdapter: text2 is rewritten only when the lead contact name differs
	 * from this value.
	 */
	protected String lastDisplayName;

	//messages
	static final String[] SMS_FROM_COLUMNS = {"normalized_date", "body"};
	static final int[] SMS_TO_IDS = {android.R.id.text1, android.R.id.text2};

	/**
	 * Reset to 0 when a ThreadListAdapter is built and then set to the thread id of the first row
	 * it binds.
	 */
	protected Long lastThreadId = 0L;
	/**
	 * Controls the "Cloned Job" dialog shown on focus; it is kept across recreation under
	 * "mShowClonedMessage" and cleared when the dialog's button is pressed.
	 */
	protected boolean jobCloned;

	//content observers
	private ChangeObserver contactsObserver = new ChangeObserver();
	/**
	 * Registered and unregistered only when the matching permission topic is granted, in onResume
	 * and onPause.
	 */
	private ChangeObserver calendarObserver = new ChangeObserver();

	//database
	protected SQLiteDatabase database = null;

	//program context
	public String contextName = null;
	/**
	 * Passed to every launched screen by launchIntent as "etb_extra_create_job".
	 */
	protected boolean createJob = false;

	//current values
	protected Long ownerId = 0L;
	/**
	 * These ids describe the record the screen shows; 0 means none, and launchIntent forwards
	 * owner, contact and job ids to child screens.
	 */
	protected Long contactId = 0L;
	protected Long jobId = 0L;
	protected Long jobItemId = 0L;
	protected String phoneNumber = null;
	protected String pendingValue = null;

	//state
	protected boolean jobExists = true;
	/**
	 * jobExists, set in onCreate, blocks the create and select actions in handleMenuItem when the
	 * job record cannot be edited.
	 */
	protected boolean hasUnsavedChanges = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Order matters in onCreate: extras are read first, then the parent context may cancel the
		// cloned message, then saved state overrides both, and only then is edit permission
		// checked against the final jobId.
		super.onCreate(savedInstanceState);

		context5 = this;

		// Compact and default heights differ by 1 dp; currentRowHeight begins at the default so
		// the adapters can tell it has not been measured yet.
		compactRowHeight = AppUtils.dpToPx(this, 50);
		defaultRowHeight = AppUtils.dpToPx(this, 51);
		currentRowHeight = defaultRowHeight;

		//open database
		database = JobQueries.getDatabase(context5);

		//extract inputs
		jobId = getIntent().getLongExtra("etb_extra_job_id", 0L);
		jobCloned = getIntent().getBooleanExtra("etb_extra_cloned_job", false);

		//when coming from a job item, do not show the cloned message
		String parentContext = getIntent().getStringExtra("etb_extra_context");
		// A job opened from another job item screen never shows the cloned message, even if the
		// extra says the job was cloned.
		if ("etb_extra_context_job_item".equals(parentContext)) {
			jobCloned = false;
		}

		//restore state
		if (savedInstanceState != null) {
			// After recreation the saved job id and cloned flag win over the intent extras, so a
			// job created or deleted on this screen is not lost on rotation.
			jobId = savedInstanceState.getLong("mJobId");
			jobCloned = savedInstanceState.getBoolean("mShowClonedMessage");
		}

		//is the job editable?
		jobExists = AppUtils.canEditRecord(context5, "tbtJobs", jobId);

		//log the cloned job
		if (jobCloned && savedInstanceState == null) {
			// Logged only on a fresh start, so a configuration change does not log the same clone
			// twice.
			FlurryLogger.logEvent("Job Cloned");
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		//show cloned job message
		if (jobCloned && hasFocus) {
			// The dialog is shown each time the window gains focus while jobCloned is still true;
			// only the dialog's button clears the flag.
			AppUtils.showMessageDialog(context5, "Cloned Job", "The job was cloned successfully.\n\nYou can now edit the details including the When and Work Schedule.", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					jobCloned = false;
				}
			});
		}
	}

	/**
	 * Saves contact, job and job item ids plus the cloned flag; onCreate restores only the job id
	 * and the cloned flag.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		//save state
		outState.putLong("mContactId", contactId);
		outState.putLong("mJobId", jobId);
		outState.putLong("mJobItemId", jobItemId);
		outState.putBoolean("mShowClonedMessage", jobCloned);

		super.onSaveInstanceState(outState);
	}


	@Override
	public void onDestroy() {
		// Closes each cursor that a subclass assigned and left open; a null or already closed
		// cursor is skipped.
		super.onDestroy();

		// close cursors
		if (timelineCursor != null && !timelineCursor.isClosed()) timelineCursor.close();
		if (jobCursor != null && !jobCursor.isClosed()) jobCursor.close();
		if (contactCursor != null && !contactCursor.isClosed()) contactCursor.close();
		if (locationCursor != null && !locationCursor.isClosed()) locationCursor.close();
		if (eventCursor != null && !eventCursor.isClosed()) eventCursor.close();
		if (noteCursor != null && !noteCursor.isClosed()) noteCursor.close();
		if (smsCursor != null && !smsCursor.isClosed()) smsCursor.close();
		if (scheduleCursor != null && !scheduleCursor.isClosed()) scheduleCursor.close();
	}

	@Override
	public void onResume() {
		super.onResume();

		//register contacts observer
		if (Permissions.hasTopicPermissions(context5, "perm_topic_read_contacts")) {
			// Watches the contacts provider including descendant URIs, so any contact change
			// triggers an adapter refresh.
			getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, contactsObserver);
		}

		//register calendar observer
		if (Permissions.hasTopicPermissions(context5, "perm_topic_read_calendar")) {
			getContentResolver().registerContentObserver(Calendar.CONTENT_URI, true, calendarObserver);
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		//unregister contacts observer
		if (Permissions.hasTopicPermissions(context5, "perm_topic_read_contacts")) {
			// Uses the same permission check as onResume so only observers that were registered
			// get unregistered.
			getContentResolver().unregisterContentObserver(contactsObserver);
		}

		//unregister calendar observer
		if (Permissions.hasTopicPermissions(context5, "perm_topic_read_calendar")) {
			getContentResolver().unregisterContentObserver(calendarObserver);
		}
	}

	//content observer: refreshes the adapters on the UI thread
	private class ChangeObserver extends ContentObserver {
		/**
		 * A null Handler makes ContentObserver deliver onChange on a binder thread, which is why
		 * onChange posts the refresh to the UI thread.
		 */
		public ChangeObserver() {
			super(null);
		}

		/**
		 * Both observers share refreshRunnable, so contact and calendar changes cause the same
		 * full adapter refresh.
		 */
		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			((Activity) context5).runOnUiThread(refreshRunnable);
		}
	}

	private Runnable refreshRunnable = new Runnable() {
		@Override
		public void run() {
			// Either adapter may still be null if the subclass has not built it; any exception
			// during the refresh is swallowed so an observer callback cannot crash the screen.
			try {
				if (DEBUG_REFRESH) {
					Log.e("refreshAdapter", "About to refresh. Running in " + (AppUtils.isMainThread() ? "*UI*" : "BG"));
				}
				if (listAdapter != null) listAdapter.notifyDataSetChanged();
				if (pagerAdapter != null) pagerAdapter.notifyDataSetChanged();
			} catch (Exception e) {
				//ignore refresh failures
			}
		}
	};


	//helper functions
	protected String getMessageText(Cursor cursor, View view) {
		// Returns the SMS body for "sms" rows; for any other transport type it uses the "sub"
		// column and falls back to a fixed MMS text when that is empty. When a view is given, the
		// transport type is stored in its etbItemsCount tag for later long-click handling.
		String body = cursor.getString(cursor.getColumnIndex("body"));

		String transportType = cursor.getString(cursor.getColumnIndex("transport_type"));
		// A null transport_type is not "sms", so such a row is treated like an MMS and shows its
		// subject.
		if (!"sms".equals(transportType)) {
			body = cursor.getString(cursor.getColumnIndex("sub"));
			if (TextUtils.isEmpty(body)) {
				body = "(Multi media message with no text)";
			}
		}

		// ThreadListAdapter passes its row view here; callers that only need the text pass null
		// and no tag is set.
		if (view != null) {
			view.setTag(R.id.etbItemsCount, transportType);
		}

		return body;
	}

	/**
	 * SMS rows read the "type" column and MMS rows read "msg_box"; a value of "1" in either marks
	 * an inbox message, so every other value returns false.
	 */
	protected boolean isIncomingMessage(Cursor cursor) {
		boolean incoming = false;

		String transportType = cursor.getString(cursor.getColumnIndex("transport_type"));
		if ("sms".equals(transportType)) {
			String msgType = cursor.getString(cursor.getColumnIndex("type"));
			//type 1: inbox
			incoming = msgType.equalsIgnoreCase("1");
		} else {
			//msg_box 1: inbox
			String msgBox = cursor.getString(cursor.getColumnIndex("msg_box"));
			incoming = msgBox.equalsIgnoreCase("1");
		}

		return incoming;
	}

	/**
	 * Returns an " IN(...)" clause of job ids linked to the contact. The Android id of the
	 * activity's contact widens the search to all local contact rows sharing it. Example: contacts
	 * 7 and 9 share Android id 42 and are linked to jobs 3 and 5, so the contact list becomes
	 * "7,9" and the result is " IN(3,5)"; with no linked jobs it is " IN(-1)".
	 */
	protected String buildContactIdFilter(Long contactId) {
		//select contact ids and then job ids :: use android connection to capture all instances of the same contact
		String jobIds = "-1";
		String contactIds = "" + contactId;
		String contactIdFilter;

		// A zero Android id means the contact is not tied to a device contact, so only the id
		// passed in is used.
		Long androidId = JobQueries.queryLong(database, "tbtContacts", "tbcnAndroidId", "_id = " + this.contactId.toString(), 0L);
		if (androidId > 0) {
			contactIdFilter = "tbcnAndroidId = " + androidId.toString();

			//get all contact ids with the above android id
			String sql = "SELECT group_concat(_id, ',') FROM tbtContacts WHERE " + contactIdFilter;
			Cursor c = database.rawQuery(sql, null);
			// SQLite group_concat yields a comma list such as "7,9" that drops directly into the
			// IN clause below.
			if (c.moveToFirst()) contactIds = c.getString(0);
			c.close();
		}

		//get all job ids with the contact ids
		contactIdFilter = "_id IN (" + contactIds + ")";
		String jobIdFilter = "SELECT group_concat(tbcnJobId, ',') FROM tbvContactsWithJobId WHERE " + contactIdFilter;
		Cursor c = database.rawQuery(jobIdFilter, null);
		if (c.moveToFirst()) {
			String val = c.getString(0);
			// group_concat returns NULL when no rows match, so jobIds keeps "-1" and the clause
			// stays valid SQL.
			if (val != null) jobIds = val;
		}
		c.close();

		//the filter to return:
		contactIdFilter = " IN(" + jobIds + ")";

		return contactIdFilter;
	}


	//add the common extras to the intent
	protected void launchIntent(Intent intent) {
		// Only adds the shared extras; each caller launches the intent itself afterwards, so this
		// must run before that launch call.
		intent.putExtra("etb_extra_context", contextName);
		intent.putExtra("etb_extra_owner_id", ownerId);
		intent.putExtra("etb_extra_contact_id", contactId);
		intent.putExtra("etb_extra_job_id", jobId);
		intent.putExtra("etb_extra_create_job", createJob);
		intent.putExtra("etb_extra_called_by_parent", true);
	}


	//abstract methods

	protected void openJobItemList() {
	}

	//message callbacks
	protected abstract void onResultReceived(int requestCode, int resultCode, Intent data, Long contactId, Long jobId, Long jobItemId);

	/**
	 * Called by editLocationAddress, which handleMenuItem runs for item 10007.
	 */
	protected abstract void onContactSelected(Long contactId);

	/**
	 * Called after confirmDeleteMessage deletes the record, with the id and transport type the
	 * menu carried.
	 */
	protected abstract void onMessageDeleted(Long threadId, String type);

	/**
	 * confirmDeleteEvent always passes false here; the checkbox choice is passed to
	 * EventSyncManager.refreshEventLinks instead.
	 */
	protected abstract void onEventDeleted(Long eventId, boolean deleteFromCalendar);

	/**
	 * Called by confirmDeleteJobWhat with the job item id whose items were just deleted.
	 */
	protected abstract void onNoteDeleted(Long noteId);

	/**
	 * confirmDeleteJob calls this before it sets the jobId field to 0, so the field still holds
	 * the deleted job's id during the call.
	 */
	protected abstract void onJobDeleted(Long jobId);

	/**
	 * Called after the job to location xref is removed and before the job's event links are
	 * refreshed.
	 */
	protected abstract void onLocationDetached(Long locationId);

	/**
	 * Called by confirmDeleteNote with the id of the deleted note.
	 */
	protected abstract void onEventRemoved(Long eventId);

	/**
	 * Called by confirmDeleteSchedule after JobQueries.deleteSchedule.
	 */
	protected abstract void onScheduleRemoved(Long scheduleId);

	/**
	 * Empty default so subclasses override it only if they need it.
	 */
	protected void onPrimaryContactSet(long contactId) {
	}

	/**
	 * Called by confirmDeleteReminder with the id of the deleted task.
	 */
	protected abstract void onContactPrimaryChanged(Long contactId);

	/**
	 * Called by confirmDeleteActionNote with the id of the deleted task.
	 */
	protected abstract void onJobItemRemoved(Long taskId);


	//contact actions
	protected void openClientList() {
		// The insert screen opens only after the full contacts permission topic is granted,
		// prefilled with phoneNumber when set.
		Permissions.checkTopic(context5, "perm_topic_full_contacts", null, new PermissionCallback() {
			@Override
			public void onGranted() {
				insertContact(JobItemActivity.this, null, phoneNumber);
			}
		});
	}

	/**
	 * Launches with request code 1 on the activity or on the fragment when one is given, so the
	 * result comes back into the code 1 branch of onActivityResult.
	 */
	public static void insertContact(Activity activity, Fragment fragment, String phoneNumber) {
		Intent intent = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);
		if (phoneNumber != null) {
			intent.putExtra(ContactsContract.Intents.Insert.PHONE, phoneNumber);
		}
		// This extra asks the contacts app to finish after saving instead of staying on the saved
		// contact.
		intent.putExtra("finishActivityOnSaveCompleted", true); //return to etb

		if (fragment == null) {
			AppUtils.launchActivityForResult(activity, intent, 1);
		} else {
			AppUtils.launchFragmentForResult(activity, fragment, intent, 1);
		}
	}

	protected void editContact(Long contactId) {
		// Runs the shared static editor with this activity and no fragment.
		editContactById(this, null, database, contactId);
	}

	public static void editContactById(final Activity activity, final Fragment fragment, final SQLiteDatabase database, final Long contactId) {
		Permissions.checkTopic(activity, "perm_topic_full_contacts", null, new PermissionCallback() {
			@Override
			public void onGranted() {
				// The local contact is mapped to a device contact URI; null means there is no
				// matching device contact, and the user gets a note instead of an editor.
				Uri contactUri = ContactSync.getAndroidContactUri(activity, database, contactId);
				if (contactUri != null) {
					Intent intent = new Intent(Intent.ACTION_EDIT, contactUri);
					intent.putExtra("finishActivityOnSaveCompleted", true); //back to etb

					if (fragment == null) {
						AppUtils.launchActivityForResult(activity, intent, 1);
					} else {
						AppUtils.launchFragmentForResult(activity, fragment, intent, 1);
					}
				} else {
					AppUtils.showMessageDialog(activity, "Note", "This contact is not in your contact list.\n\nThe device contact may still be on the way via Google Contact sync. Please try again later.", null);
				}
			}
		});
	}

	protected void openTaskList() {
		Permissions.checkTopic(context5, "perm_topic_full_contacts", null, new PermissionCallback() {
			@Override
			public void onGranted() {
				// Picks a device contact; request code 1 makes onActivityResult link the picked
				// contact through ContactSync.linkAndroidContact.
				Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
				AppUtils.launchActivityForResult(JobItemActivity.this, intent, 1);
			}
		});
	}

	protected void openCalendar() {
		Permissions.checkTopic(context5, "perm_topic_full_contacts", null, new PermissionCallback() {
			@Override
			public void onGranted() {
				// Opens the recent calls list; request code 2 makes onActivityResult turn the
				// returned number into a linked contact.
				Intent intent = new Intent(context5, etzRecentCallsListActivity.class);
				AppUtils.launchActivityForResult(JobItemActivity.this, intent, 2);
			}
		});
	}

	protected void viewContact(final Long contactId) {
		Permissions.checkTopic(context5, "perm_topic_full_contacts", null, new PermissionCallback() {
			@Override
			public void onGranted() {
				// Opens the device contact viewer with plain startActivity, so no result comes
				// back.
				Uri contactUri = ContactSync.getAndroidContactUri(context5, database, contactId);
				if (contactUri != null) {
					Intent intent = new Intent(Intent.ACTION_VIEW, contactUri);
					startActivity(intent);
				} else {
					AppUtils.showMessageDialog(context5, "Note", "This contact is not in your contact list.\n\nThe device contact may still be on the way via Google Contact sync. Please try again later.", null);
				}
			}
		});
	}

	protected void openContactActivity(Long contactId) {
		// Opens the app's own contact screen in edit mode for the local contact id.
		Intent intent = new Intent(context5, etbContactActivity.class);
		intent.setAction(Intent.ACTION_EDIT);
		intent.putExtra("etb_extra_contact_id", contactId);
		startActivity(intent);
	}


	//location actions
	protected void editLocationAddress(Long contactId) {
		// Only forwards to the subclass hook.
		onContactSelected(contactId);
	}

	//item actions (job)
	protected void createJob() {
		// Opens the items strip screen in edit mode with the shared extras; request code 3 lands
		// in the default branch of onActivityResult.
		Intent intent = AppUtils.getItemsStripIntent(context5);
		intent.setAction(Intent.ACTION_EDIT);
		launchIntent(intent);
		AppUtils.launchActivityForResult(this, intent, 3);
	}

	protected void openJobList2() {
		Intent intent = new Intent(context5, etbJobListActivity.class);
		launchIntent(intent);

		// When a contact or job is already in scope, the job list opens without its drawer menu.
		if (contactId > 0 || jobId > 0) {
			intent.putExtra("etb_extra_start_no_drawer_menu", true);
		}

		AppUtils.launchActivityForResult(this, intent, 3);
	}

	/**
	 * On the positive button it deletes the job items through JobQueries and then calls
	 * onNoteDeleted with the same id; any other button does nothing.
	 */
	protected void confirmDeleteJobWhat(Long jobItemId) {
		DialogInterface.OnClickListener yes = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						JobQueries.deleteJobItemsOfJob(context5, database, jobItemId);

						//execute code defined by derived classes
						onNoteDeleted(jobItemId);
				}
			}
		};

		String title = "Delete Job What";
		String message = "This will delete all of the Job What data.\n\nAre you sure?";
		AppUtils.showYesNoDialog(context5, title, message, yes);
	}

	/**
	 * Holds the last checkbox dialog so the positive button listener can read its checkbox;
	 * confirmDeleteJob and confirmDeleteEvent both overwrite it.
	 */
	private AlertDialog dialog;
	/**
	 * Set by confirmDeleteJob before its dialog is shown; the listener reads it to decide whether
	 * a checkbox exists.
	 */
	boolean hasCalendarEntry =  false;

	/**
	 * Two dialog forms share one listener: if the job has a calendar event, a checkbox dialog asks
	 * whether to remove it from the calendar too; otherwise a plain yes/no dialog is shown and
	 * calendar deletion stays false.
	 */
	protected void confirmDeleteJob(Long jobId) {
		DialogInterface.OnClickListener yes = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						// The checkbox is read only when hasCalendarEntry is true, because the
						// yes/no dialog has no checkbox view.
						boolean deleteFromCalendar = hasCalendarEntry ?
								((CheckBox) JobItemActivity.this.dialog.findViewById(R.id.etbDialogCheckbox)).isChecked() : false;

						JobQueries.deleteJob(context5, jobId, deleteFromCalendar);

						//switch to add a new job mode
						onJobDeleted(jobId);
						// Resetting the field after the hook puts the screen into "new job" mode;
						// subclasses that need the old id should use the hook argument.
						JobItemActivity.this.jobId = 0L;
				}
			}
		};

		// Must be computed before the dialog is built, because it chooses the dialog form and
		// guards the checkbox lookup in the listener.
		hasCalendarEntry = JobQueries.hasJobEvent(context5, jobId);
		if (hasCalendarEntry) {
			String title = "Delete Entire Job";
			String message = "This will delete job timesheet data as well.\n\nAre you sure?";
			dialog = AppUtils.showCheckboxDialog(context5, title, message, "Delete also from Calendar?", false, yes);
		} else {	
			String title = "Delete Entire Job";
			String message = "This will delete job timesheet data as well.\n\nAre you sure?";
			AppUtils.showYesNoDialog(context5, title, message, yes);
		}
	}

	/**
	 * Maps the three "where" extras to the contact address list, location list or new location
	 * screens, all in insert mode with request code 5; any other value returns without launching.
	 */
	protected void addWhereItem(String extraName) {
		Intent intent = null;

		if (extraName.equals("etb_extra_where_sel_contact")) {
			intent = new Intent(context5, etbWhoAddressList.class);
		} else {
			if (extraName.equals("etb_extra_where_sel_location")) {
				intent = new Intent(context5, etbLocationList.class);
			} else {
				if (extraName.equals("etb_extra_where_add_location")) {
					intent = new Intent(context5, etbLocation.class);
				} else {
					return;
				}
			}
		}

		intent.setAction(Intent.ACTION_INSERT);
		launchIntent(intent);

		AppUtils.launchActivityForResult(this, intent, 5);
	}

	/**
	 * Opens the device contact editor with request code 6; if no device contact matches, nothing
	 * happens. handleMenuItem sets sourceId1, sourceId2 and locationId before calling this so the
	 * code 6 result can update the right location.
	 */
	protected void editClientContact(Long contactId) {
		//launch contact information
		Uri contactUri = ContactSync.getAndroidContactUri(this, database, contactId);
		if (contactUri != null) {
			Intent intent = new Intent(Intent.ACTION_EDIT, contactUri);
			if (Build.VERSION.SDK_INT >= 14) {
				// ICE_CREAM_SANDWICH
				intent.putExtra("finishActivityOnSaveCompleted", true); //back to etb
			}
			AppUtils.launchActivityForResult(this, intent, 6);
		}
	}

	/**
	 * Set by menu item 10304 just before editClientContact and read in the code 6 branch of
	 * onActivityResult; they live only in this activity instance and are not saved in the instance
	 * state.
	 */
	private long sourceId1;
	private long sourceId2;
	private long locationId;

	/**
	 * Opens the location screen in edit mode with request code 5; the location id extra is added
	 * after the shared extras.
	 */
	protected void editLocation(long locationId) {
		Intent intent = new Intent(context5, etbLocation.class);
		intent.setAction(Intent.ACTION_EDIT);
		launchIntent(intent);
		intent.putExtra("etb_extra_location_id", locationId);
		AppUtils.launchActivityForResult(this, intent, 5);
	}

	protected void showLocationOnMap(Long locationId) {
		// A null id returns at once without a query or a map launch.
		if (locationId == null) return;

		//build address string
		String where = "_id = " + locationId.toString();
		String address = "";

		//use the stored database
		Cursor c = database.query("tbtLocations", null, where, null, null, null, null);
		if (c.moveToFirst()) {
			String street = c.getString(c.getColumnIndex("tblcStreet"));
			String city = c.getString(c.getColumnIndex("tblcCity"));
			String country = c.getString(c.getColumnIndex("tblcCountry"));

			// Missing parts become empty strings but the separators stay, so street "1 Main St",
			// no city and country "NZ" gives "1 Main St, , NZ".
			address = ((street == null) ? "" : street) + ", " +
					((city == null) ? "" : city) + ", " +
					((country == null) ? "" : country);
			address = address.trim();
		}
		c.close();

		// The geo URI with 0,0 and a q parameter asks a map app to search for the address; when no
		// location row is found, the query is empty.
		Uri uri = Uri.parse("geo:0,0?q=" + address);
		Intent i = new Intent(Intent.ACTION_VIEW, uri);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		// When no app can handle the geo URI, ActivityNotFoundException is caught and a toast is
		// shown instead.
		try {
			AppUtils.launchActivityForResult(this, i, 0);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(context5, "No Map app is available (e.g. Google Maps)", Toast.LENGTH_LONG).show();
		}
	}

	protected void confirmDetachLocation(Long locationId) {
		DialogInterface.OnClickListener yes = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						// After unlinking, the subclass is told, and the job's event links are
						// refreshed because the location change can affect which events belong to
						// the job.
						JobQueries.unlinkLocation(context5, database, jobId, locationId);

						//execute code defined by derived classes
						onLocationDetached(locationId);

						//refresh the event links
						EventSyncManager.refreshEntityEvents(context5, EventSyncManager.EntityType.JOB, jobId, true);
				}
			}
		};

		// Detaching needs a job screen with a saved job; anywhere else only a toast is shown.
		if ("etb_extra_context_job".equals(contextName) && jobId != 0L) {
			AppUtils.showYesNoDialog(context5, "Detach Location", "Are you sure?", yes);
		} else {
			Toast.makeText(context5, "Please Select this Action from a Job Screen", Toast.LENGTH_LONG).show();
		}
	}

	//events (when)
	protected void createWhen() {
		// createWhen, searchWhen, pickWhen and viewWhen all open etbWhen with request code 7 and
		// differ only in the intent action and, for viewWhen, the filter extra.
		Intent intent = new Intent(context5, etbWhen.class);
		intent.setAction(Intent.ACTION_INSERT);
		launchIntent(intent);
		AppUtils.launchActivityForResult(this, intent, 7);
	}

	protected void searchWhen() {
		Intent intent = new Intent(context5, etbWhen.class);
		intent.setAction(Intent.ACTION_SEARCH);
		launchIntent(intent);
		AppUtils.launchActivityForResult(this, intent, 7);
	}

	/**
	 * A positive resolved calendar event id opens the event editor with both ids. Otherwise the
	 * local event row picks the message: an active event with a resolved creator gets the longer
	 * explanation about sync or guest details, and every other case gets only the short line.
	 */
	protected void editEvent(Long eventId) {
		Long android_event_id = EventSyncManager.resolveEventId(context5, database, eventId);

		if (android_event_id > 0) {
			Intent intent = new Intent(context5, etbWhen.class);
			intent.setAction(Intent.ACTION_EDIT);

			intent.putExtra("etb_extra_event_id", eventId);
			intent.putExtra("etb_extra_android_event_id", android_event_id);

			launchIntent(intent);
			AppUtils.launchActivityForResult(this, intent, 7);
		} else {
			// Both lookups default to 0 when the row or value is missing, which gives the short
			// message.
			String whereEvent = "_id = " + eventId;
			long active = JobQueries.queryLong(database, "tbtEvents", "tbevActive", whereEvent, 0L);
			boolean eventActive = active != 0L;

			long creator = JobQueries.queryLong(database, "tbtEvents", "_syncCreatorContactId", whereEvent, 0L);
			boolean creatorNotResolved = creator == 0L;

			String specificReason = "";
			if (eventActive && !creatorNotResolved) {
				specificReason = "This event is not in your calendar.";
				specificReason += "\n\nThe invitation may still be on the way via Google Calendar sync or";
				specificReason += " the event organizer has not yet entered your details in the event's Guests field.";
			} else {
				specificReason = "This event is not in your calendar.";
			}

			AppUtils.showMessageDialog(context5, "Note", specificReason, null);
		}
	}

	protected void pickWhen() {
		Intent intent = new Intent(context5, etbWhen.class);
		intent.setAction(Intent.ACTION_PICK);
		launchIntent(intent);
		AppUtils.launchActivityForResult(this, intent, 7);
	}

	public void viewWhen(boolean filterOn) {
		Intent intent = new Intent(context5, etbWhen.class);
		intent.setAction(Intent.ACTION_VIEW);
		intent.putExtra("etb_extra_filter_on", filterOn);
		launchIntent(intent);
		AppUtils.launchActivityForResult(this, intent, 7);
	}

	/**
	 * The positive button passes the checkbox state to refreshEventLinks, then calls
	 * onEventDeleted.
	 */
	protected void confirmDeleteEvent(Long eventId) {
		DialogInterface.OnClickListener yes = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						//delete from calendar optional
						CheckBox cb = (CheckBox) JobItemActivity.this.dialog.findViewById(R.id.etbDialogCheckbox);
						// The checkbox comes from the dialog field, which must still hold the
						// dialog created at the end of this method.
						EventSyncManager.refreshEventLinks(context5, database, contextName, jobId, contactId, eventId, cb.isChecked());

						//execute code defined by derived classes
						onEventDeleted(eventId, false);
				}
			}
		};

		String message = "";
		// A null context warns the event goes for all jobs, the contact context limits it to this
		// contact, and any other context shows only the question.
		if (contextName == null) {
			message = "This will delete the event for all jobs\r\n\r\n";
		} else {
			if ("etb_extra_context_contact".equals(contextName)) {
				message = "This will delete the event for all jobs for this contact\r\n\r\n";
			}
		}
		message += "Are you sure?";
		dialog = AppUtils.showCheckboxDialog(context5, "Delete Event", message, "Delete also from Calendar?", false, yes);
	}


	//note (notes)
	protected void createNote() {
		// createNote, editNote and openNoteList use request code 8, whose result extras carry the
		// job and job item ids.
		Intent intent = new Intent(this, etbNote.class);
		intent.setAction(Intent.ACTION_INSERT);
		launchIntent(intent);
		AppUtils.launchActivityForResult(this, intent, 8);
	}

	protected void editNote(long noteId) {
		Intent intent = new Intent(context5, etbNote.class);
		intent.setAction(Intent.ACTION_EDIT);
		intent.putExtra("etb_extra_note_id", noteId);
		launchIntent(intent);

		AppUtils.launchActivityForResult(this, intent, 8);
	}

	protected void openNoteList() {
		Intent intent = new Intent(context5, etbNoteList.class);
		launchIntent(intent);
		AppUtils.launchActivityForResult(this, intent, 8);
	}

	protected void confirmDeleteNote(final Long noteId) {
		DialogInterface.OnClickListener yes = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						// The note is deleted with false as the third argument, then
						// onEventRemoved is called with the note id.
						JobQueries.deleteNote(context5, noteId, false);

						//execute code defined per Activity
						onEventRemoved(noteId);
				}
			}
		};

		AppUtils.showYesNoDialog(context5, "Delete Note", "Are you sure?", yes);
	}


	//messages (message)
	protected void openSmsThread(long threadId) {
		Intent intent = new Intent(Intent.ACTION_SENDTO);
		intent.setData(Uri.parse("sms:"));
		// The thread id extra is sent with an empty "sms:" URI; any launch failure is caught and
		// shown as a toast.
		intent.putExtra("thread_id", threadId);  //open the saved thread
		try {
			AppUtils.launchActivityForResult(this, intent, 10);
		} catch (Exception e) {
			Toast.makeText(this, "SMS is not supported on this device", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Opens a compose screen for the given number with request code 10; a launch failure shows the
	 * same toast as openSmsThread.
	 */
	protected void sendSmsTo(String phoneNumber) {
		Intent intent = new Intent(Intent.ACTION_SENDTO);
		intent.setData(Uri.parse("sms:" + phoneNumber));
		try {
			AppUtils.launchActivityForResult(this, intent, 10);
		} catch (Exception e) {
			Toast.makeText(this, "SMS is not supported on this device", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * On the positive button the SMS or MMS record is deleted and the subclass is told; the dialog
	 * title depends only on whether the type equals "mms".
	 */
	protected void confirmDeleteMessage(final Long messageId, final String transportType) {
		DialogInterface.OnClickListener yes = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						JobQueries.deleteSmsRecord(context5, messageId, transportType);
						onMessageDeleted(messageId, transportType);
				}
			}
		};

		if ("mms".equals(transportType)) {
			AppUtils.showYesNoDialog(context5, "Delete MMS", "Are you sure?", yes);
		} else {
			AppUtils.showYesNoDialog(context5, "Delete SMS", "Are you sure?", yes);
		}
	}


	//schedules and tasks
	protected void openSchedule(Long jobItemId) {
		// Starts the schedule screen with startActivityForResult directly, request code 12,
		// instead of the AppUtils launcher used elsewhere.
		Intent intent = new Intent(context5, etbSchedule.class);
		intent.putExtra("etb_extra_job_item_id", jobItemId);
		launchIntent(intent);
		startActivityForResult(intent, 12);
	}

	/**
	 * On the positive button the schedule is deleted through JobQueries, then onScheduleRemoved is
	 * called.
	 */
	private void confirmDeleteSchedule(final Long scheduleId) {
		DialogInterface.OnClickListener yes = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						JobQueries.deleteSchedule(context5, scheduleId);

						//execute code defined per Activity
						onScheduleRemoved(scheduleId);
				}
			}
		};

		AppUtils.showYesNoDialog(context5, "Delete This Schedule", "Are you sure?", yes);
	}

	/**
	 * Opens the task screen for a job item with request code 13.
	 */
	protected void createTask(Long jobItemId) {
		Intent intent = new Intent(this, etbTask.class);
		intent.putExtra("etb_extra_job_item_id", jobItemId);
		launchIntent(intent);
		AppUtils.launchActivityForResult(this, intent, 13);
	}

	//reminders
	private void confirmDeleteReminder(final Long taskId) {
		// On the positive button the task is deleted, then onContactPrimaryChanged is called with
		// its id.
		DialogInterface.OnClickListener yes = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						JobQueries.deleteTask(context5, taskId);

						//execute code defined per Activity
						onContactPrimaryChanged(taskId);
				}
			}
		};

		AppUtils.showYesNoDialog(context5, "Delete This Reminder", "Are you sure?", yes);
	}

	/**
	 * Uses the same task screen as createTask, with task type 100 and request code 18; code 18 is
	 * not in the id extracting case list, so its result reaches onResultReceived with zero ids.
	 */
	protected void createReminder(Long jobItemId) {
		Intent intent = new Intent(this, etbTask.class);
		intent.putExtra("etb_extra_job_item_id", jobItemId);
		intent.putExtra("etb_extra_task_type", 100);
		launchIntent(intent);
		AppUtils.launchActivityForResult(this, intent, 18);
	}

	//action notes
	private void confirmDeleteActionNote(final Long taskId) {
		// On the positive button the task is deleted, then onJobItemRemoved is called with its id.
		DialogInterface.OnClickListener yes = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						JobQueries.deleteTask(context5, taskId);

						//execute code defined per Activity
						onJobItemRemoved(taskId);
				}
			}
		};

		AppUtils.showYesNoDialog(context5, "Delete This Note", "Are you sure?", yes);
	}


	//time activity
	protected void openTimeActivity(Long jobItemId) {
		// Opens the time screen for a job item with request code 17, whose result extras carry the
		// job and job item ids.
		Intent intent = new Intent(this, etbTimeActivity.class);
		intent.putExtra("etb_extra_job_item_id", jobItemId);
		launchIntent(intent);
		AppUtils.launchActivityForResult(this, intent, 17);
	}


	//handle activity results
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// These locals shadow the fields of the same names; they collect the ids found in this
		// result and stay 0 when a branch does not set them.
		Long contactId = 0L;
		Long jobId = 0L;
		Long jobItemId = 0L;

		// These three request codes go to the subclass whatever the result code and even with a
		// null intent, and always with zero ids.
		if (requestCode == 1001 || requestCode == 62100 || requestCode == 62102) {
			//let derived activity handle the action
			onResultReceived(requestCode, resultCode, intent, contactId, jobId, jobItemId);
			return;
		}

		// Any cancelled or failed result for other request codes is dropped here, so
		// onResultReceived is not called for it.
		if (resultCode != RESULT_OK) return;

		switch (requestCode) {
			// Code 1 covers contact pick, insert and edit; the returned contact URI is linked to a
			// local contact row, allowing a new one, under the current owner.
			case 1:
				if (intent != null) {
					//return the contact Id
					Uri contactUri = intent.getData();
					boolean createNew = true;
					contactId = ContactSync.linkAndroidContact(this, database, contactUri, createNew, ownerId);
				}
				break;

			// Code 2 comes from the recent calls list, which returns the number in "extra_number".
			case 2:
				//selected from the call log
				if (intent != null) {
					//list returns -1 for entries without a number
					String contactNumber = intent.getStringExtra("extra_number");
					// The list returns "-1" for a call without a number, which only shows a toast.
					if (contactNumber.equals("-1")) {
						Toast.makeText(this, "No Contact/Number available", Toast.LENGTH_LONG).show();
					} else {
						// The number is looked up through PhoneLookup; a result of 0 means no
						// device contact matched, so the insert screen opens prefilled with the
						// number.
						Uri lookupUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(contactNumber));
						boolean createNew = true;
						contactId = ContactSync.linkAndroidContact(this, database, lookupUri, createNew, ownerId);
						if (contactId == 0L) {
							//add contact by phone
							Intent addContactIntent = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);
							addContactIntent.putExtra(ContactsContract.Intents.Insert.PHONE, contactNumber);

							if (Build.VERSION.SDK_INT >= 14) {
								// ICE_CREAM_SANDWICH
								addContactIntent.putExtra("finishActivityOnSaveCompleted", true); //return to etb
							}

							// Request code 1 means the new contact, once saved, is linked in the
							// code 1 branch.
							AppUtils.launchActivityForResult(this, addContactIntent, 1);
						}
					}
				}
				break;

			// These screens return the job id and job item id they worked on, which
			// onResultReceived then receives.
			case 4:
			case 5:
			case 7:
			case 8:
			case 9:
			case 10:
			case 11:
			case 12:
			case 13:
			case 14:
			case 15:
			case 16:
			case 17:
				//expect jobId and jobItemId
				if (intent != null) {
					jobId = intent.getLongExtra("etb_extra_job_id", 0L);
					jobItemId = intent.getLongExtra("etb_extra_job_item_id", 0L);
				}
				break;

			// Code 6 follows editClientContact: the contact's postal address is read again using
			// sourceId2 and copied into the matching contact sourced location row.
			case 6:
				//extract the location address values
				ContentValues values = JobQueries.contactPostalAddressValues(context5, database, sourceId2, -1L, false);

				//update the address
				int updateCount = 0;
				long locationId = 0L;

				// An empty set of values skips the update, so updateCount stays 0.
				if (values.size() > 0) {
					// The location row is found by its contact source ids, for example source ids
					// 12 and 34 give tblcSourceName = 'Contact' AND tblcSourceId1 = 12 AND
					// tblcSourceId2 = 34.
					String whereAddr = "tblcSourceName = 'Contact' AND tblcSourceId1 = " + sourceId1;
					whereAddr += " AND tblcSourceId2 = " + sourceId2;

					locationId = JobQueries.queryLong(database, "tbtLocations", "_id", whereAddr, 0L);
					updateCount = SyncDatabase.updateSynced(context5, database, "tbtLocations", values, whereAddr, null);
				}

				// A successful update refreshes location event links; when nothing was updated and
				// no matching location row exists, the user is told the link was lost.
				if (updateCount > 0) {
					//completed successfully
					EventSyncManager.refreshEntityEvents(context5, EventSyncManager.EntityType.LOCATION, this.locationId, true);
				} else {
					//location data lost?
					if (locationId == 0L) {
						String title = "Address Link Lost";
						String message = "Sorry.\n";
						message += "The internal link to this contact's address was lost due to phone contact syncing.\n";
						message += "To update the address for this job, you must first detach it and then add it again.";
						AppUtils.showMessageDialog(context5, title, message, null);
					}
				}
				break;

			default:
				break;
		}

		// Every request code that reaches here, including ones with no case, gets the callback as
		// long as an intent came back.
		if (intent != null) {
			onResultReceived(requestCode, resultCode, intent, contactId, jobId, jobItemId);
		}
	}

	//contacts (xref: job contacts)
	protected void linkContact(Long contactId) {
		//create the job first if it does not exist yet
		if (jobId == 0L) {
			// A contact cannot be linked to an unsaved job, so the job is saved first; the ids
			// change only when the save reports a change.
			JobQueries.SaveJobResult result = JobQueries.saveJob(context5, database, ownerId, jobId, jobItemId);
			if (result.changed) {
				jobId = result.jobId;
				jobItemId = result.itemId;
			}
		}

		//insert contact for the current job
		insertContactXref(contactId);
	}

	/**
	 * Builds a job to contact xref row and hands it to JobQueries.insertXrefIfMissing, then
	 * refreshes the job's event links because linked contacts affect them.
	 */
	private void insertContactXref(Long contactId) {
		ContentValues values = new ContentValues();

		//save xrefs
		values.put("tbxrMasterName", "tbtJobs");
		values.put("tbxrMasterId", jobId);
		values.put("tbxrSlaveName", "tbtContacts");
		values.put("tbxrSlaveId", contactId);

		JobQueries.insertXrefIfMissing(context5, database, values);

		//refresh the event links
		EventSyncManager.refreshEntityEvents(context5, EventSyncManager.EntityType.JOB, jobId, true);
	}

	/**
	 * Instance shortcut for removeContactLinkIn with this activity and its database.
	 */
	protected void removeContactLink(Long contactId, Long jobId) {
		removeContactLinkIn(this, database, contactId, jobId);
	}

	/**
	 * Deletes the job to contact xref through SyncDatabase.deleteSynced and refreshes the job's
	 * event links; a zero job or contact id returns without any change.
	 */
	public static void removeContactLinkIn(Activity activity, SQLiteDatabase database, Long contactId, Long jobId) {
		//defensive - invalid inputs
		if (jobId == 0L || contactId == 0L) return;

		// The where clause matches master table, master id, slave table and slave id, so only this
		// one contact link of this job is removed.
		String where = "tbxrMasterName = 'tbtJobs' AND tbxrMasterId = " + jobId.toString();
		where += " AND tbxrSlaveName = 'tbtContacts'";
		where += " AND tbxrSlaveId = " + contactId.toString();

		SyncDatabase.deleteSynced(activity, database, "tbtXref", where, null);

		//refresh the event links
		EventSyncManager.refreshEntityEvents(activity, EventSyncManager.EntityType.JOB, jobId, true);
	}


	//action menu
	protected void showContactMenu(long contactId) {
		// The package manager decides whether the call entry is labelled for calling or only for
		// viewing.
		PackageManager pm = context5.getPackageManager();

		// Each menu builder passes menuListener, so every choice ends in handleMenuItem with the
		// ids set on the menu.
		ContextMenu2 menu = new ContextMenu2(context5, menuListener);
		menu.setTitle("Who");
		menu.setFirstId(contactId);
		menu.addItem(10004, 0, "Go to Client Activity", R.drawable.group_gear);
		menu.addItem(10005, 0, "Edit Contact", R.drawable.group_edit);
		menu.addItem(10006, 0, "Set as Primary Contact", R.drawable.group_up);
		menu.addItem(10007, 0, "Detach Contact", R.drawable.group_delete);

		// Item id 0 with an empty label and icon -1 is used as a separator row.
		menu.addItem(0, 0, "", -1);

		//call/view
		if (pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
			menu.addItem(10008, 0, "Call / View Contact", R.drawable.badge_action_call);
		} else {
			menu.addItem(10008, 0, "View Contact", R.drawable.group_go);
		}

		menu.addItem(10009, 0, "Call Later", R.drawable.clock);

		menu.show();
	}

	/**
	 * Shows only edit, call or view, and call later for a client, without the job link actions of
	 * showContactMenu.
	 */
	protected void showClientMenu(long contactId) {
		PackageManager pm = context5.getPackageManager();

		ContextMenu2 menu = new ContextMenu2(context5, menuListener);
		menu.setTitle("Client");
		menu.setFirstId(contactId);

		menu.addItem(10005, 0, "Edit Contact", R.drawable.group_edit);

		menu.addItem(0, 0, "", -1);

		//call/view
		if (pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
			menu.addItem(10008, 0, "Call / View Contact", R.drawable.badge_action_call);
		} else {
			menu.addItem(10008, 0, "View Contact", R.drawable.group_go);
		}

		menu.addItem(10009, 0, "Call Later", R.drawable.clock);

		menu.show();
	}

	/**
	 * The items come from addContactMenuItems, which subclasses can override to offer fewer
	 * choices.
	 */
	protected void showWhoMenu(long contactId) {
		ContextMenu2 menu = new ContextMenu2(context5, menuListener);
		menu.setTitle("Who");
		menu.setFirstId(contactId);

		//add items specific to derived class usage
		addContactMenuItems(menu);

		menu.show();
	}

	/**
	 * Item ids 10001 to 10003 open the create, pick and recent calls paths in handleMenuItem.
	 */
	protected void addContactMenuItems(ContextMenu2 menu) {
		//default implementation shows all items
		menu.addItem(10002, 0, "Select Existing Contact", R.drawable.group_go);
		menu.addItem(10003, 0, "Select from Call Log", R.drawable.application_view_list);
		menu.addItem(10001, 0, "Create New Contact", R.drawable.group_add);
	}

	/**
	 * The job id is given as the menu's first id so item 10101 can check edit rights and confirm
	 * deletion for that job.
	 */
	protected void showJobMenu(long jobId) {
		ContextMenu2 menu = new ContextMenu2(context5, menuListener);
		menu.setTitle("Job");
		menu.setFirstId(jobId);

		menu.addItem(10101, 0, "Delete Entire Job", R.drawable.lorry_delete);

		menu.show();
	}


	/**
	 * Item ids 10301 to 10303 map to the three addWhereItem choices.
	 */
	protected void showWhereMenu(long jobId) {
		ContextMenu2 menu = new ContextMenu2(context5, menuListener);
		menu.setTitle("Where");
		menu.setFirstId(jobId);

		menu.addItem(10301, 0, "Select Client Contact Address", R.drawable.group_go);
		menu.addItem(10302, 0, "Select Existing Location", R.drawable.cup);
		menu.addItem(10303, 0, "Create New Location", R.drawable.cup_add);

		menu.show();
	}

	/**
	 * Always offers map and detach; a contact sourced location with both source ids positive also
	 * gets the contact address edit, while any other source gets the location editor.
	 */
	protected void showLocationMenu(long locationId, String sourceName, Long sourceId1, Long sourceId2) {
		ContextMenu2 menu = new ContextMenu2(context5, menuListener);
		menu.setTitle("Where");
		menu.setFirstId(locationId);
		// The source ids travel with the menu so item 10304 can store them for the code 6 result.
		menu.setSecondId(sourceId1);
		menu.setThirdId(sourceId2);

		menu.addItem(10306, 0, "Show on Map", R.drawable.map);
		if ("Contact".equals(sourceName)) {
			//activate edit contact
			if (sourceId1 > 0 && sourceId2 > 0) {
				menu.addItem(10304, 0, "Edit Client Contact Address", R.drawable.group_go);
			}
		} else {
			//add edit location
			menu.addItem(10305, 0, "Edit Location", R.drawable.cup);
		}

		//remove location link
		menu.addItem(10307, 0, "Detach Location", R.drawable.map_delete);

		menu.show();
	}

	/**
	 * Item 10401 creates, 10402 searches and 10403 picks an event, each through etbWhen.
	 */
	protected void showWhenMenu(long jobId) {
		ContextMenu2 menu = new ContextMenu2(context5, menuListener);
		menu.setTitle("When");
		menu.setFirstId(jobId);

		menu.addItem(10401, 0, "Create New Event", R.drawable.date_add);
		menu.addItem(10402, 0, "Open Calendar and Create", R.drawable.date_add);

		menu.addItem(0, 0, "", -1);

		menu.addItem(10403, 0, "Select Existing Event", R.drawable.date_link);

		menu.show();
	}

	/**
	 * showEventMenu and showEventDeleteMenu use different item ids, 10404 and 10501, but both lead
	 * to confirmDeleteEvent.
	 */
	protected void showEventMenu(long eventId) {
		ContextMenu2 menu = new ContextMenu2(context5, menuListener);
		menu.setTitle("When");
		menu.setFirstId(eventId);

		//delete event
		menu.addItem(10404, 0, "Delete Event", R.drawable.date_delete);

		menu.show();
	}

	protected void showEventDeleteMenu(long eventId) {
		ContextMenu2 menu = new ContextMenu2(context5, menuListener);
		menu.setTitle("When");
		menu.setFirstId(eventId);

		//delete event
		menu.addItem(10501, 0, "Delete Event", R.drawable.date_delete);

		menu.show();
	}

	/**
	 * Item 10601 checks edit rights on tbtNotes before confirming deletion.
	 */
	protected void showNoteMenu(long noteId) {
		ContextMenu2 menu = new ContextMenu2(context5, menuListener);
		menu.setTitle("Note");
		menu.setFirstId(noteId);

		//delete note
		menu.addItem(10601, 0, "Delete Note", R.drawable.note_delete);

		menu.show();
	}

	protected void showMessageMenu(long messageId, String transportType) {
		//no message menu on API 19 and later
		if (Build.VERSION.SDK_INT >= 19) return;

		// From API 19 on, the method returns before this point and no message menu is shown.
		ContextMenu2 menu = new ContextMenu2(context5, menuListener);

		menu.setFirstId(messageId);
		// The transport type rides along as action data so item 10701 can delete the right kind of
		// message.
		menu.setActionData(transportType);

		if ("mms".equals(transportType)) {
			menu.setTitle("MMS");
			menu.addItem(10701, 0, "Delete MMS", R.drawable.email_delete);
		} else {
			menu.setTitle("SMS");
			menu.addItem(10701, 0, "Delete SMS", R.drawable.email_delete);
		}
		menu.show();
	}

	/**
	 * Item 10801 needs an editable job before confirming the schedule deletion.
	 */
	protected void showScheduleMenu(long jobItemId) {
		ContextMenu2 menu = new ContextMenu2(context5, menuListener);
		menu.setTitle("Action");
		menu.setFirstId(jobItemId);

		//delete schedule
		menu.addItem(10801, 0, "Delete Schedule", R.drawable.delete);

		menu.show();
	}

	/**
	 * Item 10901 checks edit rights on tbtTasks before confirming the reminder deletion.
	 */
	protected void showReminderMenu(long taskId) {
		ContextMenu2 menu = new ContextMenu2(context5, menuListener);
		menu.setTitle("Action");
		menu.setFirstId(taskId);

		//delete reminder
		menu.addItem(10901, 0, "Delete Reminder", R.drawable.delete);

		menu.show();
	}

	/**
	 * Item 10951 checks edit rights on tbtTasks before confirming the action note deletion.
	 */
	protected void showActionNoteMenu(long taskId) {
		ContextMenu2 menu = new ContextMenu2(context5, menuListener);
		menu.setTitle("Action");
		menu.setFirstId(taskId);

		//delete note
		menu.addItem(10951, 0, "Delete Action Note", R.drawable.delete);

		menu.show();
	}

	/**
	 * Forwards the three menu ids and the action data unchanged, so handleMenuItem's contactId
	 * holds id1 whatever record the menu was built for.
	 */
	ContextMenu2.ActionListener menuListener = new ContextMenu2.ActionListener() {
		@Override
		public void onItemSelected(Context context, int menuItemId, long id1, long id2, long id3, String data) {
			handleMenuItem(menuItemId, id1, id2, id3, data);
		}
	};

	/**
	 * Returns true for every item id it knows, even when the action is blocked with a "no changes"
	 * toast, and false otherwise so a caller can try its own handling. Creating or selecting
	 * requires jobExists; changing an existing record requires canEditRecord on that record's
	 * table.
	 */
	public boolean handleMenuItem(int menuItemId, long contactId, long firstId, long secondId, String data) {
		switch (menuItemId) {
			//Contact
			case 10001:
				// The job itself must be editable before anything can be attached to it.
				if (!jobExists) {
					AppUtils.showNoChangesToast(context5);
					return true;
				}
				openClientList();
				return true;

			case 10002:
				if (!jobExists) {
					AppUtils.showNoChangesToast(context5);
					return true;
				}
				openTaskList();
				return true;

			case 10003:
				if (!jobExists) {
					AppUtils.showNoChangesToast(context5);
					return true;
				}
				openCalendar();
				return true;

			case 10004:
				openContactActivity(contactId);
				return true;

			case 10005:
				// Editing checks the contact record itself rather than the job.
				if (!AppUtils.canEditRecord(context5, "tbtContacts", contactId)) {
					AppUtils.showNoChangesToast(context5);
					return true;
				}
				editContact(contactId);
				return true;

			case 10006:
				// Marks this contact as the job's lead contact, then calls openJobItemList, which
				// is empty unless a subclass overrides it.
				JobQueries.updateXrefLeadContact(context5, jobId, contactId);
				openJobItemList();
				return true;

			case 10007:
				if (!AppUtils.canEditRecord(context5, "tbtContacts", contactId)) {
					AppUtils.showNoChangesToast(context5);
					return true;
				}
				// Uses the same contact edit check as item 10005, then passes the contact to the
				// subclass through editLocationAddress.
				editLocationAddress(contactId);
				return true;

			case 10008:
				viewContact(contactId);
				return true;

			case 10009:
				try {
					// Blocks the calling thread for 150 ms before posting the call notification;
					// an interruption is ignored.
					Thread.sleep(150);
				} catch (Exception e) {
				}
				etbMissedCalls.showCallNotification(context5, 0L, contactId, null, false);
				return true;

			//Location
			case 10301:
				if (!jobExists) {
					AppUtils.showNoChangesToast(context5);
					return true;
				}
				addWhereItem("etb_extra_where_sel_contact");
				return true;

			case 10302:
				if (!jobExists) {
					AppUtils.showNoChangesToast(context5);
					return true;
				}
				addWhereItem("etb_extra_where_sel_location");
				return true;

			case 10303:
				if (!jobExists) {
					AppUtils.showNoChangesToast(context5);
					return true;
				}
				addWhereItem("etb_extra_where_add_location");
				return true;

			case 10304:
				// Here the first id is the location id, so edit rights are checked on
				// tbtLocations.
				if (!AppUtils.canEditRecord(context5, "tbtLocations", contactId)) {
					AppUtils.showNoChangesToast(context5);
					return true;
				}

				//set both source ids
				this.sourceId1 = firstId;
				this.sourceId2 = secondId;

				//save the location id for updates
				this.locationId = contactId;        //actually location id

				//edit using contact id
				editClientContact(firstId);
				// The menu's second id is the contact source id and is used to open the device
				// contact editor.
				return true;

			case 10305:
				if (!AppUtils.canEditRecord(context5, "tbtLocations", contactId)) {
					AppUtils.showNoChangesToast(context5);
					return true;
				}
				editLocation(contactId);
				return true;

			case 10306:
				showLocationOnMap(contactId);
				return true;

			case 10307:
				if (!AppUtils.canEditRecord(context5, "tbtLocations", contactId)) {
					AppUtils.showNoChangesToast(context5);
					return true;
				}
				confirmDetachLocation(contactId);
				return true;

			//Event
			case 10401:
				if (!jobExists) {
					AppUtils.showNoChangesToast(context5);
					return true;
				}
				createWhen();
				return true;

			case 10402:
				if (!jobExists) {
					AppUtils.showNoChangesToast(context5);
					return true;
				}
				searchWhen();
				return true;

			case 10403:
				if (!jobExists) {
					AppUtils.showNoChangesToast(context5);
					return true;
				}
				pickWhen();
				return true;

			case 10404:
				if (!AppUtils.canEditRecord(context5, "tbtEvents", contactId)) {
					AppUtils.showNoChangesToast(context5);
					return true;
				}
				confirmDeleteEvent(contactId);
				return true;

			//Job
			case 10101:
				if (!AppUtils.canEditRecord(context5, "tbtJobs", contactId)) {
					AppUtils.showNoChangesToast(context5);
					return true;
				}
				confirmDeleteJob(contactId);
				return true;

			case 10201:
				if (!AppUtils.canEditRecord(context5, "tbtJobs", contactId)) {
					AppUtils.showNoChangesToast(context5);
					return true;
				}
				confirmDeleteJobWhat(contactId);
				return true;

			//Event delete
			case 10501:
				if (!AppUtils.canEditRecord(context5, "tbtEvents", contactId)) {
					AppUtils.showNoChangesToast(context5);
					return true;
				}
				confirmDeleteEvent(contactId);
				return true;

			//Note
			case 10601:
				if (!AppUtils.canEditRecord(context5, "tbtNotes", contactId)) {
					AppUtils.showNoChangesToast(context5);
					return true;
				}
				confirmDeleteNote(contactId);
				return true;

			//Message
			case 10701:
				confirmDeleteMessage(contactId, data);
				return true;

			//Schedule
			case 10801:
				if (!jobExists) {
					AppUtils.showNoChangesToast(context5);
					return true;
				}
				confirmDeleteSchedule(contactId);
				return true;

			//Reminder
			case 10901:
				if (!AppUtils.canEditRecord(context5, "tbtTasks", contactId)) {
					AppUtils.showNoChangesToast(context5);
					return true;
				}
				confirmDeleteReminder(contactId);
				return true;

			//Action note
			case 10951:
				if (!AppUtils.canEditRecord(context5, "tbtTasks", contactId)) {
					AppUtils.showNoChangesToast(context5);
					return true;
				}
				confirmDeleteActionNote(contactId);
				return true;
		}

		// Unknown item ids, and 0 from separator rows, fall through to false.
		return false;
	}

	//list adapters
	protected class JobTimelineAdapter extends SimpleCursorAdapter {
		/**
		 * Timeline rows mix contacts, jobs, locations, events, notes and messages; the type column
		 * chooses the icon and the extra text built for each row.
		 */
		protected SQLiteDatabase database;

		/**
		 * The adapter keeps its own database reference for the per-row contact and event lookups
		 * in bindView.
		 */
		public JobTimelineAdapter(Context context, Cursor cursor, SQLiteDatabase database) {
			super(context, R.layout.etb_timeline_item, cursor, HOLD_FROM_COLUMNS, HOLD_TO_IDS);
			this.adapterContext = context;
			this.database = database;
		}

		private Context adapterContext;

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			super.bindView(view, context, cursor);

			//configure row
			view.getLayoutParams().height = AppUtils.dpToPx(context, 62);
			// Rows are recycled, and a row hidden for a deleted event has visibility GONE and
			// height 1, so both are restored before binding.
			view.setVisibility(View.VISIBLE);

			// The type string is the view's default tag, while the two ids and the id text go
			// under separate keys for click handling.
			String itemType = cursor.getString(cursor.getColumnIndex("tbtlType"));
			view.setTag(itemType);

			long id = cursor.getLong(cursor.getColumnIndexOrThrow("tbtlId1"));
			view.setTag(R.id.etbItemsCount, Long.valueOf(id));

			id = cursor.getLong(cursor.getColumnIndex("tbtlId2"));
			view.setTag(R.id.etbItemsEmail, Long.valueOf(id));

			view.setTag(R.id.etbItemsGoto, cursor.getString(cursor.getColumnIndex("tbtlIdText")));


			// Find fields to populate in inflated template
			ImageView imageType = (ImageView) view.findViewById(R.id.imgHoldType);
			TextView textJob = (TextView) view.findViewById(R.id.txtHoldText);

			// Strike-through, text colour and the repeat icon are reset on each bind because a
			// recycled view may carry the style of an earlier event row.
			textJob.setPaintFlags(textJob.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
			textJob.setTextColor(getResources().getColor(android.R.color.black));
			textJob.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);

			if (itemType.equals("Contact")) {
				imageType.setImageResource(R.drawable.group);

				//compose detail information
				long contactId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
				// The contact row's _id loads its display name and address; text is the name, the
				// address, or both joined by a newline when both exist.
				ContactSync.ContactInfo info = ContactSync.loadContactInfo(database, contactId, true, false);

				String text = "";

				if (!TextUtils.isEmpty(info.displayName)) text += info.displayName;
				if (!TextUtils.isEmpty(info.displayName) && !TextUtils.isEmpty(info.address)) text += "\n";
				if (!TextUtils.isEmpty(info.address)) text += info.address;

				textJob.setText(text);
			} else {
				if (itemType.equals("Job")) {
					imageType.setImageResource(R.drawable.lorry);

					// For a job row, tbtlId2 is read as a count; an empty text with a count of
					// exactly 1 shows the "has pictures" string.
					long itemCount = cursor.getInt(cursor.getColumnIndexOrThrow("tbtlId2"));
					if (TextUtils.isEmpty(textJob.getText()) && itemCount == 1) {
						textJob.setText(R.string.etbHasPictures);
					}
				} else {
					if (itemType.equals("Location")) {
						imageType.setImageResource(R.drawable.map);
					} else {
						if (itemType.equals("Event")) {
							imageType.setImageResource(R.drawable.date);

							// Each event row runs its own query on tbtEvents by _id to get the
							// calendar fields.
							String where = "_id=" + cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
							Cursor cEvent = database.query("tbtEvents", null, where, null, null, null, null);
							if (cEvent.moveToFirst()) {
								//compose the text item
								String title = cEvent.getString(cEvent.getColumnIndexOrThrow("tbevAndroidTitle"));
								long dtStart = cEvent.getLong(cEvent.getColumnIndexOrThrow("tbevAndroidDtstart"));
								long dtEnd = cEvent.getLong(cEvent.getColumnIndexOrThrow("tbevAndroidDtend"));
								String duration = cEvent.getString(cEvent.getColumnIndexOrThrow("tbevAndroidDuration"));
								boolean allDay = cEvent.getInt(cEvent.getColumnIndexOrThrow("tbevAndroidAllDay")) == 1;

								//not linked to an android event: grey text
								long androidId = cEvent.getLong(cEvent.getColumnIndexOrThrow("tbevAndroidId"));
								// An event with no calendar id is greyed, and an inactive event
								// gets strike-through; both can apply together.
								if (androidId == 0) {
									textJob.setTextColor(getResources().getColor(android.R.color.tertiary_text_dark));
								}

								//show active / inactive
								boolean active = cEvent.getLong(cEvent.getColumnIndexOrThrow("tbevActive")) != 0;
								if (!active) {
									textJob.setPaintFlags(textJob.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
								}

								// In the job context, a title equal to the display title is
								// dropped, so only the date range shows.
								String alternativeTitle = cEvent.getString(cEvent.getColumnIndexOrThrow("tbevDisplayTitle"));

								//duplicate title for job context
								if (TextUtils.equals(contextName, "etb_extra_context_job") && TextUtils.equals(alternativeTitle, title)) {
									//do not show the duplicate title
									title = null;
								}

								//show date range
								String dateRange = AppUtils.formatDateRange(context, dtStart, dtEnd, duration, allDay);

								//format final text
								String text;
								// With no title the row shows only the formatted date range;
								// otherwise the title and date range go on two lines.
								if (TextUtils.isEmpty(title)) {
									if (dateRange.charAt(0) >= '0') {
										dateRange.charAt(0);
									}
									text = dateRange;
								} else {
									text = title + "\n" + dateRange;
								}

								textJob.setText(text);

								//add repeat drawable
								if (dtEnd == 0) {
									// A zero end time is taken as a repeating event and gets the
									// repeat icon on the right, with 5 px padding.
									textJob.setCompoundDrawablesWithIntrinsicBounds(null, null, context.getResources().getDrawable(R.drawable.ic_repeat_dark), null);
									textJob.setCompoundDrawablePadding(5);
								}
							} else {
								//remove row from view (it was already deleted)
								view.setVisibility(View.GONE);
								// The event row no longer exists, so the timeline row is hidden
								// and shrunk to 1 px rather than removed from the cursor.
								view.getLayoutParams().height = 1;
							}
							cEvent.close();
						} else {
							// An empty note text is replaced with the voice note string.
							if (itemType.equals("Note")) {
								imageType.setImageResource(R.drawable.note);

								if (TextUtils.isEmpty(textJob.getText())) {
									textJob.setText(R.string.etbNoteHasVoice);
								}
							} else {
								if (itemType.equals("sms") || itemType.equals("mms")) {
									imageType.setImageResource(R.drawable.email);
								}
							}
						}
					}
				}
			}
		}
	}

	protected class ThreadListAdapter extends SimpleCursorAdapter {
		/**
		 * Building the adapter resets lastThreadId so that the first row bound afterwards sets it
		 * again.
		 */
		public ThreadListAdapter(Context context, Cursor cursor) {
			super(context, R.layout.etb_2line_list_item, cursor, SMS_FROM_COLUMNS, SMS_TO_IDS);
			lastThreadId = 0L;
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			super.bindView(view, context, cursor);

			//set row height (side-effect)
			if (currentRowHeight == defaultRowHeight) {
				// Records the real row height the first time any row is bound while
				// currentRowHeight still holds the default.
				currentRowHeight = view.getLayoutParams().height;
			}

			//format time (first line)
			long date = cursor.getLong(cursor.getColumnIndex("normalized_date"));
			// The first line is rewritten as relative time, for example "5 minutes ago", based on
			// normalized_date in milliseconds.
			TextView textView = (TextView) view.findViewById(android.R.id.text1);
			textView.setText(DateUtils.getRelativeTimeSpanString(date));

			//update the second line for text messages (handle picture messages)
			textView = (TextView) view.findViewById(android.R.id.text2);
			// Overwrites the raw body bound by the superclass, so MMS rows show their subject or
			// the placeholder text.
			String text = getMessageText(cursor, view);
			textView.setText(text);

			//keep the thread id for long click processing
			long threadId = cursor.getLong(cursor.getColumnIndex("thread_id"));
			// The thread id goes under the etbItems tag for long click handling.
			view.setTag(R.id.etbItems, Long.valueOf(threadId));

			//capture attributes
			if (lastThreadId == 0L) {
				// Only the first bound row sets the value, since later rows see it is already
				// non-zero.
				lastThreadId = threadId;
			}
		}
	}

	/**
	 * The voice image is always hidden; an empty note text instead shows "no text" when
	 * tbntHasVoiceNotes is 0 and the voice string otherwise.
	 */
	protected class NoteListAdapter extends SimpleCursorAdapter {
		public NoteListAdapter(Context context, Cursor cursor) {
			super(context, R.layout.etb_items_note_list_item, cursor, NOTE_FROM_COLUMNS, NOTE_TO_IDS);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			super.bindView(view, context, cursor);

			//configure row
			if (currentRowHeight == defaultRowHeight) {
				// Same first bind height capture as the other list adapters.
				currentRowHeight = view.getLayoutParams().height;
			}

			//default the note text if it is empty
			int hasVoiceNotes = cursor.getInt(cursor.getColumnIndexOrThrow("tbntHasVoiceNotes"));
			// The voice note flag is read from the row before the text check below.
			ImageView img = (ImageView) view.findViewById(R.id.imgNoteVoice);
			img.setVisibility(View.INVISIBLE);

			TextView txtNote = (TextView) view.findViewById(R.id.txtJobWhatDesc);
			if (TextUtils.isEmpty(txtNote.getText())) {
				txtNote.setText(hasVoiceNotes == 0 ? R.string.etbNoteNoText : R.string.etbNoteHasVoice);
			}
		}
	}

	protected class EventListAdapter extends SimpleCursorAdapter {
		protected Context listContext;

		public EventListAdapter(Context context, Cursor cursor) {
			// Empty column and id arrays mean the superclass binds nothing; every field of the row
			// is set by hand in bindView.
			super(context, R.layout.etb_2line_list_item, cursor, EMPTY_EVENT_COLUMNS, EMPTY_EVENT_IDS);
			listContext = context;
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			super.bindView(view, context, cursor);

			//set row height (side-effect for delayed initialization)
			if (currentRowHeight == defaultRowHeight) {
				// Same first bind height capture as the other list adapters.
				currentRowHeight = view.getLayoutParams().height;
			}

			int paintFlags = 0;
			int paintColor = 0;

			TextView titleText = (TextView) view.findViewById(android.R.id.text1);
			TextView detailText = (TextView) view.findViewById(android.R.id.text2);

			//reset the style
			paintFlags = titleText.getPaintFlags();
			// Strike-through is cleared and the colour set to black first, because the view may be
			// recycled from an inactive or unlinked event.
			paintFlags = paintFlags & ~Paint.STRIKE_THRU_TEXT_FLAG;
			titleText.setPaintFlags(paintFlags);
			paintColor = getResources().getColor(android.R.color.black);
			titleText.setTextColor(paintColor);

			//default display
			String title = cursor.getString(cursor.getColumnIndexOrThrow("tbevAndroidTitle"));
			long dtStart = cursor.getLong(cursor.getColumnIndexOrThrow("tbevAndroidDtstart"));
			long dtEnd = cursor.getLong(cursor.getColumnIndexOrThrow("tbevAndroidDtend"));
			String duration = cursor.getString(cursor.getColumnIndexOrThrow("tbevAndroidDuration"));
			boolean allDay = cursor.getInt(cursor.getColumnIndexOrThrow("tbevAndroidAllDay")) == 1;

			//not linked to an android event: grey text
			long id = cursor.getLong(cursor.getColumnIndexOrThrow("tbevAndroidId"));
			// A zero calendar id greys both lines.
			if (id == 0) {
				paintColor = getResources().getColor(android.R.color.tertiary_text_dark);
			}

			//show active / inactive
			boolean active = cursor.getLong(cursor.getColumnIndexOrThrow("tbevActive")) != 0;
			if (!active) {
				// Inactive events get strike-through on both lines; the flags are built from the
				// title's already reset flags.
				paintFlags = titleText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG;
			}

			String alternativeTitle = cursor.getString(cursor.getColumnIndexOrThrow("tbevDisplayTitle"));

			//duplicate title for job context
			if (TextUtils.equals(contextName, "etb_extra_context_job") && TextUtils.equals(alternativeTitle, title)) {
				//do not show the duplicate title
				titleText.setVisibility(View.GONE);
			} else {
				// The title is shown and styled only when it is not a duplicate; a hidden title
				// skips its styling, while the detail line below always gets it.
				titleText.setVisibility(View.VISIBLE);
				titleText.setText(title);
				titleText.setPaintFlags(paintFlags);
				titleText.setTextColor(paintColor);
			}

			//show date range
			String dateText = AppUtils.formatDateRange(listContext, dtStart, dtEnd, duration, allDay);
			// formatDateRange receives start, end, duration and the all-day flag from the row;
			// listContext is the context given to the constructor.
			detailText.setText(dateText);

			//add repeat drawable
			if (dtEnd == 0) {
				detailText.setCompoundDrawablesWithIntrinsicBounds(null, null, context.getResources().getDrawable(R.drawable.ic_repeat_dark), null);
				detailText.setCompoundDrawablePadding(5);
			} else {
				// Rows with an end time clear any repeat icon left by recycling.
				detailText.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
			}

			// The detail line always gets the computed flags and colour, even when the title is
			// hidden.
			detailText.setPaintFlags(paintFlags);
			detailText.setTextColor(paintColor);
		}
	}

	protected class ContactListAdapter extends SimpleCursorAdapter {
		public ContactListAdapter(Context context, Cursor cursor) {
			// Each row is one job linked to a contact: text1 shows the job's created date and
			// text2 its description, optionally prefixed by the lead contact name.
			super(context, R.layout.etb_2line_list_item, cursor, CONTACT_FROM_COLUMNS, CONTACT_TO_IDS);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			super.bindView(view, context, cursor);

			//set row height (side-effect for delayed initialization)
			if (currentRowHeight == defaultRowHeight) {
				// Same first bind height capture as the other list adapters.
				currentRowHeight = view.getLayoutParams().height;
			}

			//format time (first line)
			long date = cursor.getLong(cursor.getColumnIndex("tbjbCreatedDate"));
			// The bound created date is replaced with a relative time span computed from
			// tbjbCreatedDate.
			TextView textView = (TextView) view.findViewById(android.R.id.text1);
			textView.setText(DateUtils.getRelativeTimeSpanString(date));

			//load the lead contact and update job description (second line)
			if ("etb_extra_context_contact".equals(contextName) && contactId > 0) {
				// The _id is read from contactCursor at its current position, not from the cursor
				// being bound, and mContext is the adapter's own context.
				long rowId = contactCursor.getLong(contactCursor.getColumnIndex("_id"));
				String contactName = JobQueries.getLeadContactName(mContext, rowId);

				// When the name is null or equals lastDisplayName, text2 keeps the description
				// bound by the superclass; otherwise it becomes "name - description", or just the
				// name when the description is empty.
				if (contactName != null && !contactName.equals(lastDisplayName)) {
					String description = cursor.getString(cursor.getColumnIndex("tbjbDescription"));
					String details = contactName;
					if (!TextUtils.isEmpty(description)) {
						details += " - " + description;
					}
					textView = (TextView) view.findViewById(android.R.id.text2);
					textView.setText(details);
				}
			}
		}
	}
}
