package com.belvemex.onthejob;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.support.v4.widget.SimpleCursorAdapter;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.belvemex.onthejob.permissions.PermissionCallback;
import com.belvemex.onthejob.permissions.Permissions;
import com.belvemex.onthejob.recents.etzRecentCallsListActivity;
import com.belvemex.onthejob.schema.SchemaConstants;
import com.belvemex.onthejob.sync.etbSyncWho;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Multi-select dialog for the tbtTables rows of one table and owner, each row linking a contact to
 * that table; the result is written back into whoView's text and tags.
 */
public class WorkerPickerDialog extends ThemedDialog {

	private Context context9;
	private boolean dataLoaded = false;
	private SQLiteDatabase database = null;
	private Long ownerContactId;

	private TextView whoView;
	private ListView listView;
	private Button doneButton, cancelButton;
	private Cursor cursor;
	private WorkerCursorAdapter adapter;
	private String tableName;
	private boolean includeSelf;
	private Long meId;
	private List<Long> checkedIds;
	private Long editContactId = 0l;


	private View.OnClickListener itemMenuClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			View liv = (View) view.getParent();
			Long workerDataId = (Long)liv.getTag();
			showContactMenu(workerDataId);
		}
	};

	// List item select/deselect
	AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			CheckedTextView ctv = (CheckedTextView)v.findViewById(R.id.checkMark);
			ctv.setChecked(!ctv.isChecked());
			if (ctv.isChecked()) {
				// The id from the adapter is the tbtTables _id, the same key bindView uses to
				// restore the tick, so checkedIds and the check marks stay in step.
				if (!checkedIds.contains(id)) {
					checkedIds.add(id);
				}
			} else {
				// Removes every occurrence of the id, so a duplicate added elsewhere cannot leave
				// the row counted as selected.
				while(checkedIds.remove(id)) {}
			}
		}
	};

	// List item long click > menu
	AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() {
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			showContactMenu(id);
			return true;
		}
	};

	// Add button
	View.OnClickListener addClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			showAddMenu(0l);
		}
	};

	// Done button
	View.OnClickListener doneClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			// If none selected and self is included, select yourself
			if (includeSelf && checkedIds.size() == 0 && meId != null) {
				checkedIds.add(meId);
			}
			updateWhoView(context9, database, whoView, checkedIds, meId, includeSelf);
			FlurryLogger.logEvent("WHO Used");
			dismiss();
		}
	};

	// Cancel button
	View.OnClickListener cancelClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			@SuppressWarnings("unchecked")
			List<Long> prevCheckedIds = (List<Long>) whoView.getTag();
			// Cancel rewrites the view from its own tag, the list saved by the last Done or by the
			// caller; an empty or absent tag leaves the view untouched.
			if (prevCheckedIds != null && prevCheckedIds.size() > 0) {
				updateWhoView(context9, database, whoView, prevCheckedIds, meId, includeSelf);
			}
			dismiss();
		}
	};

	static final String[] NO_FROM_COLUMNS = new String[]{};
	static final int[] NO_TO_IDS = new int[]{};

	// ContextMenu
	ContextMenu2.ActionListener menuResultListener = new ContextMenu2.ActionListener() {
		@Override
		public void onItemSelected(Context context, int menuId, long resultId, long extra1, long extra2, String extraStr) {
    		handleMenuItem(menuId, resultId, extra1, extra2, extraStr);
		}
	};


	public WorkerPickerDialog(Context context, TextView whoView, String tableName, boolean includesSelf, Long ownerContactId) {
		super(context, R.style.etbDefaultDialog);
		context9 = context;
		this.whoView = whoView;
		this.tableName = tableName;
		this.includeSelf = includesSelf;
		this.ownerContactId = ownerContactId;


		// The list is only built once contacts access has been granted
		Permissions.checkTopic(context, "perm_topic_full_contacts", null , new PermissionCallback() {

			@Override
			public void onGranted() {
				dataLoaded = true;
				initView();
			}

		});

	}


	private void initView() {

		database = JobQueries.getDatabase(context9);

		// Resolved before the query so the "<Me>" row can be preselected and included by id even
		// when it is inactive.
		meId = findOrCreateWorkerRow(context9, database, tableName, ownerContactId);

		// Get list of current worker ids in whoView
		@SuppressWarnings("unchecked")
		List<Long> prevCheckedIds = (List<Long>) whoView.getTag();

		// Makes sure meId is preselected if no existing selection
		checkedIds = new ArrayList<Long>();
		// A selection already held by whoView wins over the default; "<Me>" is only preselected
		// when nothing was chosen before.
		if (prevCheckedIds != null && prevCheckedIds.size() > 0) {
			checkedIds.addAll(prevCheckedIds);
		} else if (includeSelf && meId != null) {
			checkedIds.add(meId);
		}

		// Add stuff to standard people list layout
		LayoutInflater inflater = (LayoutInflater) context9.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View vg = inflater.inflate(R.layout.etb_select_workers, null);

		// Fix toolbar title, add button
		Toolbar tb = (Toolbar)vg.findViewById(R.id.headerToolbar);
		tb.setTitle("Who");
		View vf = vg.findViewById(R.id.fab_add);
		vf.setVisibility( View.VISIBLE );
		vf.setOnClickListener(addClickListener);


		setContentView(vg);
		// -1 is MATCH_PARENT for both width and height, making the dialog full screen.
		getWindow().setLayout(-1, -1);

		// UI initialization
		listView = (ListView)vg.findViewById(android.R.id.list);
		doneButton = (Button)vg.findViewById(R.id.btnDone);
		cancelButton = (Button)vg.findViewById(R.id.btnCancel);


		listView.setItemsCanFocus(false);
		listView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
		listView.setOnItemClickListener(itemClickListener);
		listView.setOnItemLongClickListener(itemLongClickListener);
		doneButton.setOnClickListener(doneClickListener);
		cancelButton.setOnClickListener(cancelClickListener);

		// Database

		String query =  
				"SELECT tbtTables.*, tbtContacts.tbcnAndroidDisplayName"
				+ " FROM tbtTables"
				+ " LEFT JOIN tbtContacts ON tbtContacts._id = tbtTables.tbtbIntValue"
				+ " WHERE tbtbTableName = '" + tableName + "' "
				+ "      AND ifnull(tbtTables._syncOwnerContactId,0) = " + ownerContactId
				+ "       AND ( tbtbActive = 1 "
				+ " OR  tbtTables._id IN(" + TextUtils.join(",", checkedIds) + ") )"
				+ " ORDER BY tbcnAndroidDisplayName"
				; 

		cursor = database.rawQuery(query, null);
		adapter = new WorkerCursorAdapter(context9, cursor);
		listView.setAdapter(adapter);

	}


	@Override
	public void show() {
		// Without granted permission no content view exists, so showing is suppressed rather than
		// displaying an empty dialog.
		if (dataLoaded) {
			super.show(); 
		}
	}


	@Override
	protected void onStop() {
		// The cursor is owned by this dialog and is closed here; requery elsewhere assumes it is
		// still open.
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
		super.onStop();
	}

	public void setWhoView(TextView whoView) {
		this.whoView = whoView;
	}


	/**
	 * Handles the results of the contact activities started from this dialog.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {

			// Contact picked or created via "Contacts" app
			case 60001: {
				if (resultCode == Activity.RESULT_OK && data != null) {
					Uri contactUri = data.getData();
					Long contactKey = ContactSync.linkAndroidContact(context9, database, contactUri, true, ownerContactId);
					addWorkerRecord(contactKey, requestCode, true);
				}
				break;
			}
			

			// Phone number picked from the call log
			case 60002: {
				if (resultCode == Activity.RESULT_OK && data != null) {
					String phoneNumber = data.getStringExtra("extra_number");
					// "-1" is the call log's marker for an entry with no number, checked before
					// any lookup.
					if (phoneNumber.equals("-1")) {
						Toast.makeText(context9, "No Contact/Number available", Toast.LENGTH_LONG).show();
						return;
					}
					Uri contactUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
					Long contactKey = ContactSync.linkAndroidContact(context9, database, contactUri, true, ownerContactId);
					// A non-positive key means no contact matched the number, so the contacts app
					// is opened to create one with it prefilled, and its result returns as 60001.
					if (contactKey > 0) {
						addWorkerRecord(contactKey, requestCode, true);
					} else {
						// no existing contact found for this number.
						Intent intent = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);
						intent.putExtra(ContactsContract.Intents.Insert.PHONE, phoneNumber);
						if (Build.VERSION.SDK_INT >= 14) {
							intent.putExtra("finishActivityOnSaveCompleted", true);
						}
						AppUtils.launchActivityForResult((Activity) context9, intent, 60001);
					}
				}
				break;
			}
			

			// Returned from editing an existing contact
			case 60003: {
				if (resultCode == Activity.RESULT_OK) {
					addWorkerRecord(this.editContactId, requestCode, true);
				} 
				break;
			}
		}
	}


	/**
	 * Add this contact to this Table
	 * @param contactId local or Android contact id
	 * @param requestCode request that delivered the contact
	 * @param refresh whether to refresh the list
	 */
	private void addWorkerRecord(Long contactId, int requestCode, boolean refresh) {
		// Create taskTable if required. Didn't exist for this contactId. (or set active if it already exists)
		Long taskTableId; // tbtTables row id
		String where = "tbtbTableName"
				+ " = '" + tableName + "'";
		where += " AND tbtbIntValue = " + contactId
				+ " AND ifnull(_syncOwnerContactId,0) = " + ownerContactId ;
		Cursor c = database.query("tbtTables", null, where, null, null, null, null);
		ContentValues values = new ContentValues();

		// Doesn't exist yet!
		if (!c.moveToFirst()) {
			values.put("tbtbTableName", tableName);
			values.put("tbtbIntValue", contactId);
			values.put("_syncOwnerContactId", ownerContactId);
			taskTableId = SyncDatabase.insertSynced(context9, database, "tbtTables", "TaskWho", values);
		} else {
			// Exists but needs to be reactivated
			values.put("tbtbActive", 1);
			SyncDatabase.updateSynced(context9, database, "tbtTables", values, where, null);
			taskTableId = c.getLong( c.getColumnIndexOrThrow("_id") );
		}
		c.close();

		// add to the list
		if (requestCode != 60003) {
			checkedIds.add(taskTableId);
		}

		// Refresh the list
		if (refresh) {
			// requery re-runs the SQL built in initView, whose IN list is fixed then, so a newly
			// added row shows only if active.
			cursor.requery();
			adapter.notifyDataSetChanged();
		}
	}
	

	/**
	 * The user has changed the people linked to the current Task (add/remove).
	 * Update the display "who" control to reflect these changes.
	 * The newly selected workerIds are stored in view.tag.
	 */
	public static void updateWhoView(Context context, SQLiteDatabase database, TextView whoView, List<Long> checkedIds, Long meId, boolean includeSelf) {

		if (checkedIds == null) {
			checkedIds = new ArrayList<Long>(); // Makes this optional
			if (meId != null) {
				checkedIds.add(meId);
			}
		}

		// convert workerIds into proper whoIds and names (don't assume "Me" already there)
		List<String> whoNames = new ArrayList<String>();
		// whoId: 0 for nobody, 2 for other people, set to 1 when "<Me>" is among them; stored
		// under R.id.etbWho.
		int whoId = (checkedIds.size() == 0) ? 0 : 2;
		String whoStr = null;

		if (checkedIds.size() > 0) {
			for (Long taskTableRowId : checkedIds) {
				// get contact_id, may be unsetId.
				Long contactId = getContactIdForRow(database, taskTableRowId);
				// Row ids with no tbtTables row are skipped, so they add no name but stay in the
				// stored id list.
				if (contactId == null) continue;

				if (contactId.equals(SchemaConstants.unsetId)) {
					whoNames.add("<Me>");
					whoId = 1;
					continue;
				}

				// normal android contact id (>0)
				String contactName = ContactSync.getContactName(database, contactId);
				whoNames.add(contactName);
			}

			// Ids and names are sorted separately; the tag list and the displayed text are not
			// positionally matched.
			Collections.sort(checkedIds);
			Collections.sort(whoNames);

			whoStr = TextUtils.join(", ", whoNames);
			// Only "<Me>" alone is blanked; e.g. "<Me>, Ann" still shows in full.
			if (includeSelf && "<Me>".equals(whoStr)) {
				whoStr = null; // not worth showing by default.
			}
		}

		whoView.setText( whoStr );

		// The tag holds the selected row ids and is read back by the next dialog and by Cancel.
		whoView.setTag(checkedIds);

		whoView.setTag(R.id.etbWho, whoId);

	}


	/**
	 * Given a taskTables_id, find the contact_id (which may be unsetId for "Me")
	 * @param database
	 * @param rowId
	 * @return the contact id, or null if the row has none
	 */
	private static Long getContactIdForRow(SQLiteDatabase database, Long rowId) {

		String iStr = JobQueries.queryString(
				database, "tbtTables", "tbtbIntValue", "_id = " + rowId);
		if (iStr == null) return null;
		return Long.valueOf(iStr);
	}


	/**
	 * Finds the "<Me>" row of the given table for the owner.
	 * The row is created if it doesn't exist and the owner is 0.
	 * 
	 * @param database
	 * @param tableName
	 * @return the row id, or null if none was found or created
	 */
	public static Long findOrCreateWorkerRow(Context context, SQLiteDatabase database, String tableName, Long ownerContactId) {

		Long rowId = null;
		// unsetId in tbtbIntValue marks the "<Me>" row.
		long dataContactId = SchemaConstants.unsetId;

		String where = "tbtbTableName = '" + tableName + "' " 
				+ " AND  tbtbIntValue =?"
				+ " AND ifnull(_syncOwnerContactId,0) = " + ownerContactId
				;

		Cursor cursor = database.query("tbtTables", null, where,
				new String[] { ""+dataContactId }, null, null, null);

		// Not found: try again with the owner's contact id from the sync setup
		if (!cursor.moveToFirst() && ownerContactId != 0l) {
			cursor.close();
			String contactIdStr = 
					JobQueries.queryLong(database, 
							"tbtSyncContactSetup", "tbssContactId", "_id = " + ownerContactId, -1l)
					+ "";	
			cursor = database.query("tbtTables", null, where,
					new String[] { contactIdStr }, null, null, null);
		}


		if (cursor.moveToFirst()) {
			// Exists, always maintain this as the single, universal <Me> entry
			rowId = cursor.getLong( cursor.getColumnIndexOrThrow("_id") );
		} else if (ownerContactId == 0l) {
			// If there's no such row, we can create if simple case of the "0"
			ContentValues values = new ContentValues();
			values.put("tbtbTableName", tableName);
			values.put("tbtbTextValue", "<Me>");
			values.put("tbtbIntValue", dataContactId);
			values.put("_syncOwnerContactId", ownerContactId);

			rowId = SyncDatabase.insertSynced(context, database, "tbtTables", null, values);
		}

		cursor.close();
		return rowId;
	}


	/**
	 * Show the actions for a listed contact
	 * @param key tbtTables row id
	 */
	private void showContactMenu(long key) {
		ContextMenu2 menu2 = new ContextMenu2(context9, menuResultListener);
		menu2.setTitle("Action");
		menu2.setFirstId(key);

		// Basic menu options
		menu2.addItem(10001, 0, "Edit Contact Role", R.drawable.group_edit);
		// Rows keyed 0 or below only offer role editing.
		if (key > 0) {
			menu2.addItem(10002, 0, "Edit Contact", R.drawable.group_edit);
			menu2.addItem(10003, 0, "Remove Contact from List", R.drawable.delete);
		}

		menu2.show();
	}

	/**
	 * Show options for importing/creating contacts
	 */
	protected void showAddMenu(long resultId) {
		// Show a contact action menu
		ContextMenu2 menu2 = new ContextMenu2(context9, menuResultListener);
		menu2.setTitle("More Contacts");
		menu2.setFirstId(resultId);

		menu2.addItem(11002, 0, "Get Existing Contact", R.drawable.group_go);
		menu2.addItem(11003, 0, "Get from Call Log", R.drawable.application_view_list);
		menu2.addItem(11001, 0, "Create New Contact", R.drawable.group_add);

		menu2.show();
	}


	public boolean handleMenuItem(int menuId, long keyId, long extraId1, long extraId2, String extraStr) {
		switch (menuId) {
			// Edit contact role
			case 10001: {
				Intent viewWorkerIntent = new Intent();
				viewWorkerIntent.setClass(context9, etbSyncWho.class);
				// key is the tbtTables row
				Long contactId = getContactIdForRow(database, keyId);
				viewWorkerIntent.putExtra("etb_extra_contact_id", contactId);
				context9.startActivity(viewWorkerIntent);					
				return true;
			}


			// Edit contact
			case 10002: {
				// Kept in a field because the result for 60003 arrives later in onActivityResult
				// and needs this id.
				editContactId = getContactIdForRow(database, keyId); 
				Uri uri 
				= ContactSync.getAndroidContactUri(context9, database, this.editContactId);

				if (uri == null) {
					Toast.makeText(context9
							, "Cannot edit.\nPhone contact could not be found.", Toast.LENGTH_LONG).show();
				} else {
					Intent intent = new Intent(Intent.ACTION_EDIT, uri);
					if (Build.VERSION.SDK_INT >= 14) {
						intent.putExtra("finishActivityOnSaveCompleted", true);
					}
					AppUtils.launchActivityForResult((Activity)context9, intent, 60003);	
				}
				return true;
			}


			// Remove contact from list
			case 10003: {
				// Mark link to this table as inactive
				String where = "_id = " + keyId;
				Cursor cursor = database.query("tbtTables", null, where, null, null, null, null);
				// A missing row counts as inactive, so only the toast is shown.
				boolean isActive = (cursor.moveToFirst()) ? 
						(cursor.getInt(cursor.getColumnIndexOrThrow("tbtbActive")) == 1) : false;
						if (!isActive) {
							Toast.makeText(context9
									, "Contact is already off the list.\nIt will not show next time unless ticked.", Toast.LENGTH_LONG).show();
						} else {
							ContentValues newValues = new ContentValues();
							newValues.put("tbtbActive", 0);
							SyncDatabase.updateSynced(context9, database, "tbtTables", newValues, where, null);

							// Refresh display
							this.cursor.requery();
							adapter.notifyDataSetChanged();
						}				

						return true;
			}


			// Create new contact
			case 11001:
				Intent intent = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);
				if (Build.VERSION.SDK_INT >= 14) {
					intent.putExtra("finishActivityOnSaveCompleted", true);
				}
				AppUtils.launchActivityForResult((Activity) context9, intent, 60001);
				return true;

			// Pick existing contact
			case 11002:
				intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
				AppUtils.launchActivityForResult((Activity) context9, intent, 60001);
				return true;

				// View call log
			case 11003:
				intent = new Intent(context9, etzRecentCallsListActivity.class);
				AppUtils.launchActivityForResult((Activity) context9, intent, 60002);
				return true;

		}

		return false;
	}


	protected class WorkerCursorAdapter extends SimpleCursorAdapter {

		public WorkerCursorAdapter(Context context, Cursor c) {
			super(context, R.layout.etb_select_workers_item, c, NO_FROM_COLUMNS, NO_TO_IDS);
		}

		// bindView is where the row link id becomes the view key.
		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			super.bindView(view, context, cursor);
			// Row id of the link table tbtTables
			Long rowId = cursor.getLong(
					cursor.getColumnIndexOrThrow("_id") );
			view.setTag(rowId);

			Long contactId 
			= cursor.getLong(cursor.getColumnIndexOrThrow("tbtbIntValue"));
			// A compare of boxed Long with a long unboxes, so this is a value comparison.
			String displayName = (contactId == SchemaConstants.unsetId) ? "<Me>" : ContactSync.getContactName(database, contactId);
			TextView tv = (TextView) view.findViewById(android.R.id.text1);
			tv.setText(displayName);

			CheckedTextView ctv = (CheckedTextView) view.findViewById(R.id.checkMark);
			ctv.setChecked(checkedIds.contains(rowId));

			// don't allow editing of my own self
			View uv = view.findViewById(R.id.etbItemUpdate);
			// The "<Me>" row hides its action button and drops the listener, so it cannot be
			// edited from its row.
			if (rowId.equals(meId)) {
				uv.setVisibility(View.INVISIBLE);
				uv.setOnClickListener(null);
			} else {
				uv.setVisibility(View.VISIBLE);
				uv.setOnClickListener(itemMenuClickListener);
			}

		}

	}

}
