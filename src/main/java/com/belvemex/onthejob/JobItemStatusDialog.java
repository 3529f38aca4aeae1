package com.belvemex.onthejob;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.TextView;

import com.belvemex.onthejob.items.StripJobTreeAdapter.JobItem;
import com.belvemex.onthejob.items.etbPrefsJobSectionFields;

import java.util.ArrayList;
import java.util.List;

/**
 * Single-choice dialog that sets a job item's status, stored as field 0 of its tbjiTitle data,
 * optionally for the whole sub-tree below it.
 */
public class JobItemStatusDialog implements android.content.DialogInterface.OnClickListener {


	private static final Boolean DEBUG = false;

	public interface OnStatusSetListener {
		void onStatusSet(int oldStatus, int newStatus);
	}
	protected OnStatusSetListener listener;

	/** The context the dialog was created in. */
	private Context context;
	private LayoutInflater inflater;


	/**
	 * Constructs a dialog for setting job item status<br>
	 * 
	 * @param context - The Activity context that constructs this dialog
	 * @param itemId - The Long _id primary key value of the item to alter the status for
	 */
	public JobItemStatusDialog(Context context, 
			Long itemId, ArrayList<JobItem> itemList, int itemListPosition
			, OnStatusSetListener listener) {

		this.context = context;
		this.jobItemId = itemId;
		// itemList and current itemList position are used for quick access to handle the "all sub-items" check.
		this.jobItems = itemList;
		this.position = itemListPosition;
		
		this.listener = listener;

		inflater = (LayoutInflater)context.getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);		

		resources = context.getResources();
		statusAdapter = new StatusAdapter();

		title = "Set job item status as";

		// Get current status value and other attributes of this specific jobItem.
		hasJobItem = false;
		// -1 means no numeric status was found; the first value option then becomes the current
		// one.
		currentStatus = -1;
		List<com.belvemex.onthejob.items.ValueOption> values = null;

		SQLiteDatabase database = JobQueries.getDatabase(context);

		Cursor jobCursor = database.query("tbtJobItems", null, "_id = " + itemId.toString(), null, null, null, null);
		if (jobCursor.moveToFirst()) {
			ownerContactId = jobCursor.getLong(jobCursor.getColumnIndex("_syncOwnerContactId"));

			// The status is field 0 of the user data string
			String userData = jobCursor.getString(jobCursor.getColumnIndexOrThrow("tbjiTitle"));
			if (userData != null) {
				String fieldValue = etbPrefsJobSectionFields.getFieldValue(userData, 0);
				if (fieldValue != null && AppUtils.isDecimal(fieldValue)) {
					currentStatus = Integer.valueOf(fieldValue);
					if (DEBUG) Log.e("etbSetJobStatus", "JI status has been retrieved OK ====================");
				}
			}

			hasJobItem = true;
		}
		jobCursor.close();

		if (hasJobItem) {
			// Get all the status options for this owner
			values = etbPrefsJobSectionFields.getValueOptions(context, "JobItemDetails", ownerContactId, 0, (int) currentStatus);
			if (DEBUG) Log.d("etbSetJobStatus", "values.size(): "+values.size());

			// No current status: values.get(0) is the default.
			if (currentStatus < 0) {
				currentStatus = values.get(0).id;
			}

			// Stays -1 when the current status matches no option, so the list opens with nothing
			// checked.
			selectedIndex = -1;
			for (int i = 0; i < values.size(); i++) {
				com.belvemex.onthejob.items.ValueOption vo = values.get(i);
				this.statusItems.add(new StatusItem(vo.id, vo.label));

				if (vo.id == currentStatus) {
					selectedIndex = i;
				}
			}

			selectedStatus = currentStatus;

		}

	} // end of constructor




	public boolean isReady() { 
		return hasJobItem;
	}



	public void show() {
		AlertDialog alert = createDialog();
		alert.show();
	}


	AlertDialog createDialog() {
		if (DEBUG) Log.d("etbSetJobStatus", "createDialog() starting");

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setPositiveButton("OK", this);
		builder.setNegativeButton("Cancel", this);

		// Mark the current status as the initial item
		builder.setSingleChoiceItems(statusAdapter, selectedIndex, this);

		// Add optional checkbox to the dialog if this item has children
		if (jobItems != null && jobItems.get(position).hasChildren) {
			View checkboxView = inflater.inflate(R.layout.etb_dialog_checkbox, null);
			((TextView)checkboxView.findViewById(R.id.etbDialogCheckboxText))
				.setText("Apply new status to all sub-items");
			builder.setView(checkboxView);
		}

		dialog = builder.create();
		window = dialog.getWindow();
		WindowManager.LayoutParams wm = window.getAttributes();
		wm.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
		// Places the dialog 25 pixels below the top edge, centred horizontally.
		wm.y = 25;

		if (DEBUG) Log.d("etbSetJobStatus", "createDialog() ending");

		return dialog;
	}



	// -------------------------------------
	//    onClick() implementation
	// ---- for DialogInterface.OnClickListener

	@Override
	public void onClick(DialogInterface dialog, int which) {

		switch (which) { // button clicks
		case Dialog.BUTTON_NEGATIVE:
			this.dialog.dismiss();
			break;

		case Dialog.BUTTON_POSITIVE:
			// "OK"
			if (selectedStatus >= 0) {

				String jobItemIdStr = jobItemId.toString();

				// Checkbox to apply the new status to all sub-items. Check the sub-tree
				if (jobItems != null && jobItems.get(position).hasChildren) {
					if ( ((CheckBox)this.dialog.findViewById(R.id.etbDialogCheckbox)).isChecked() ) {
						int indent = jobItems.get(position).indent;
						int offset = 1;

						// Sub-items are the consecutive entries after position with a greater
						// indent; the first entry at the same or lower indent ends the sub-tree.
						// E.g. indents 1,2,3,2,1 from position 0 collect offsets 1 to 3.
						while ( position+offset < jobItems.size() && jobItems.get(position+offset).indent > indent ) {
							jobItemIdStr += "," + jobItems.get(position+offset).itemId;
							offset++;
						}
					}
				}

				SQLiteDatabase database = JobQueries.getDatabase(context);
				// All rows change in one transaction, so a failure part way leaves none of them
				// altered.
				database.beginTransaction();
				try {

					// getFieldValue returns a string, so the comparison below must be string
					// against string; "3" and 3 would never match.
					String fieldValue = "" + selectedStatus;  // important to make sure this is string for comparison below.

					// Must loop through all specified items and alter the status value.
					ContentValues itemValues = new ContentValues();

					String where_clause = "_id IN ("+jobItemIdStr+")";
					Cursor cursor = database.query("tbtJobItems", null, where_clause, null, null, null, null);
					while (cursor.moveToNext()) {
						String userData = cursor.getString(cursor.getColumnIndexOrThrow("tbjiTitle"));

						// Only modify data when the status has truly changed.
						if (userData == null || !fieldValue.equals( etbPrefsJobSectionFields.getFieldValue(userData, 0) )) {

							Log.e("etbSetJobStatus", "onClick(): userData before: "+userData);

							userData = etbPrefsJobSectionFields.replaceFieldValue(database, ownerContactId, "JobDetails", userData, 0, fieldValue);

							Log.e("etbSetJobStatus", "onClick(): userData after:  "+userData);

							itemValues.clear();
							itemValues.put("tbjiTitle", userData);
							String item_clause = "_id = " + cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
							SyncDatabase.updateSynced(context, database, "tbtJobItems", itemValues, item_clause, null);
						}
					}
					cursor.close();

					database.setTransactionSuccessful();
				} finally {
					database.endTransaction();
				}


				if (listener != null) {
					// Called even when no row changed, with the status read at construction as the
					// old value.
					listener.onStatusSet(currentStatus, selectedStatus);
				}

			}
			this.dialog.dismiss();
			break;

		default:
			// A status was picked from the list
			if (which >= 0) {
				StatusItem statusItem = statusItems.get(which);
				selectedStatus = statusItem.status;
			}
			break;
		}
	} // end onClick()



	private Window window;

	/**
	 * The dialog shown for choosing the status.
	 */
	private AlertDialog dialog;

	private String title = "Select";
	private StatusAdapter statusAdapter;
	private final ArrayList<StatusItem> statusItems = new ArrayList<StatusItem>();
	private int currentStatus, selectedIndex, selectedStatus;
	private Resources resources;
	private Long ownerContactId;

	private ArrayList<JobItem> jobItems;
	private int position;
	private Long jobItemId;
	private boolean hasJobItem;


	public class StatusAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return statusItems.size();
		}

		public StatusItem getStatusItem(final int position) {
			return statusItems.get(position);
		}

		@Override
		public Object getItem(final int position) {
			return getStatusItem(position);
		}

		@Override
		public long getItemId(final int position) {
			// Positions double as ids because status items have no stable key of their own.
			return position;
		}

		@Override
		public View getView(final int position, final View convertView, final ViewGroup parent) {

			if (DEBUG) Log.d("etbSetJobStatus", "Adapter-->getView() starting");

			final StatusItem statusItem = getStatusItem(position);
			CheckedTextView dateTextView = null;

			// Inflate a new text-view if required
			if (convertView != null) {
				dateTextView = (CheckedTextView) convertView;
			} else {
				dateTextView =
						(CheckedTextView) inflater.inflate(
								R.layout.etb_set_job_status_list_item, parent, false);
			}
			// Then set the status label
			dateTextView.setText(statusItem.label);

			if (DEBUG) Log.d("etbSetJobStatus", "Adapter-->getView() ending");

			return dateTextView;
		}
	}





	public class StatusItem {

		public String label = null;
		public int status;

		public StatusItem(final int status, String label) {
			this.status = status;
			this.label = label;
		}
	}

}
