/*
 * Lets the user copy or move one job item, together with the items nested under it, into a new job
 * or an existing one. The copy can go at the end of the job, before or after a chosen item, or as
 * that item's child. onCreate reads the source job and item ids from the intent. The radio groups
 * and picker results then fill the target fields and enum choices, and updateViews redraws the
 * form from that state whenever it changes. The Done button asks for confirmation, then
 * MoveCopyTask runs performMoveCopy on a background thread, which computes a sequence-number gap
 * and a base indentation and hands them to copyJobItems. copyJobItems inserts the copies with
 * their tasks, schedule and number rows in one transaction and, for a move, deletes the source
 * tree afterwards; the returned id of the first copy drives the result dialog.
 */
package com.belvemex.onthejob;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.belvemex.onthejob.items.AbstractJobItemsActivity;
import com.belvemex.onthejob.items.etbItemsStripJobAsDialog;
import com.belvemex.onthejob.items.etbItemsStripJobItem;
import com.belvemex.onthejob.permissions.Permissions;

import java.util.ArrayList;

public class etbMoveJobItem extends BaseActivity {

	private static final Boolean alwaysFalse = false; // Used to turn on/off certain diagnostic messages

	/**
	 * COPY keeps the source rows, while MOVE deletes the source item tree once the copy has been
	 * committed.
	 */
	private enum ActionType {
		COPY,
		MOVE
	};

	/**
	 * NEW creates a job during the copy from the typed description; EXISTING uses the targetJobId
	 * picked through the job picker.
	 */
	private enum TargetJobType {
		NEW,
		EXISTING
	};

	/**
	 * Where the copied tree lands among the target job's items: LAST needs no target item, while
	 * AFTER, BEFORE and CHILD are placed relative to targetJobItemId.
	 */
	private enum TargetPosition {
		LAST,
		AFTER,
		BEFORE,
		CHILD
	};

	/**
	 * Reference to this activity so the anonymous listeners and MoveCopyTask can use it as a
	 * Context and can finish it.
	 */
	private etbMoveJobItem activity;

	private RadioGroup     actionGroup;
	private RadioGroup     targetJobGroup;
	private RadioGroup     targetJobItemGroup;

	private TextView       jobDescriptionTitle;
	private EditText       newJobDescriptionInput;
	private TextView       targetJobView;
	private TextView       targetJobItemView;
	private View           jobItemsContainer;
	private View           jobItemsEmptyHeader;

	Button                 doneButton;
	Button                 cancelButton;

	protected SQLiteDatabase db = null;

	/**
	 * Source ids come from the intent on every onCreate and are not written to the saved instance
	 * state.
	 */
	private Long sourceJobId;
	private Long sourceJobItemId;
	private Long sourceOwnerId;
	/**
	 * Target ids use 0 for nothing chosen, and updateViews, the load methods and confirmMoveCopy
	 * test against 0. targetOwnerId starts as the source job's owner and is written onto every
	 * copied row.
	 */
	private Long targetOwnerId    = 0L;
	private Long targetJobId      = 0L;
	private Long targetJobItemId  = 0L;
	/**
	 * Set from JobQueries.hasJobItems when a job is picked; it decides whether the item picker is
	 * shown and whether a target item is required.
	 */
	private boolean targetJobHasItems = false;

	private ActionType      currentAction  = ActionType.COPY;
	private TargetJobType   currentTargetJobType = TargetJobType.NEW;
	private TargetPosition  currentTargetPosition = TargetPosition.LAST;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		activity = this;
		db = JobQueries.getDatabase(activity);

		setContentView(R.layout.etb_move_job_item);

		// Try to go full-screen
		WindowManager.LayoutParams params = this.getWindow().getAttributes();
		params.height = WindowManager.LayoutParams.MATCH_PARENT;

		sourceJobId     = getIntent().getLongExtra("etb_extra_job_id",0);
		sourceJobItemId = getIntent().getLongExtra("etb_extra_job_item_id",0);
		String description = getIntent().getStringExtra("etb_extra_description");
		// The source job's owner is also the target owner, since onActivityResult refuses any job
		// with a different owner.
		sourceOwnerId = targetOwnerId = JobQueries.getSyncOwnerContactId(db, "tbtJobs", sourceJobId);

		// After a recreate, the chosen target and option enums come back from the keys written in
		// onSaveInstanceState, overriding the defaults and the owner set just above.
		if (savedInstanceState != null) {
			targetJobId      = savedInstanceState.getLong("mTargetJobId");
			targetJobItemId  = savedInstanceState.getLong("mTargetJobItemId");
			targetOwnerId    = savedInstanceState.getLong("mTargetOwnerId");
			targetJobHasItems = savedInstanceState.getBoolean("mTargetJobHasItems");

			currentAction  = (ActionType)savedInstanceState.getSerializable("mCurrentAction");
			currentTargetJobType  = (TargetJobType)savedInstanceState.getSerializable("mCurrentTargetJob");
			currentTargetPosition = (TargetPosition)savedInstanceState.getSerializable("mCurrentTargetJobItem");
		}

		actionGroup         = (RadioGroup)findViewById(R.id.action);
		targetJobGroup      = (RadioGroup)findViewById(R.id.targetJob);
		targetJobItemGroup  = (RadioGroup)findViewById(R.id.targetJobItem);
		jobDescriptionTitle = (TextView)findViewById(R.id.etbJobDescriptionTitle);
		newJobDescriptionInput = (EditText)findViewById(R.id.etbJobDescription);
		targetJobView       = (TextView)findViewById(R.id.etbJob);
		targetJobItemView   = (TextView)findViewById(R.id.etbJobItem);
		jobItemsContainer   = findViewById(R.id.etbJobItemContainer);
		jobItemsEmptyHeader = findViewById(R.id.etbJobItemsEmptyHeader);
		doneButton          = (Button)findViewById(R.id.btnDone);
		cancelButton        = (Button)findViewById(R.id.btnCancel);

		// All three radio groups share one listener, which tells the choices apart by the checked
		// button id alone.
		actionGroup.setOnCheckedChangeListener(checkedChangeListener);
		targetJobGroup.setOnCheckedChangeListener(checkedChangeListener);
		targetJobItemGroup.setOnCheckedChangeListener(checkedChangeListener);
		targetJobView.setOnClickListener(pickJobListener);
		targetJobItemView.setOnClickListener(pickJobItemListener);
		doneButton.setOnClickListener(doneListener);
		cancelButton.setOnClickListener(cancelListener);

		if (!TextUtils.isEmpty(description)) {
			TextView descView = (TextView)findViewById(R.id.description);
			descView.setVisibility(View.VISIBLE);
			descView.setText(description);
		}

		// Runs after the listeners and any restored state are in place, so the first drawing
		// matches the restored choices.
		updateViews();
	}

	@Override
	public void onSaveInstanceState(Bundle saveState) {
		// These keys must match the ones read in onCreate; the enums are stored as Serializable
		// values.
		saveState.putLong("mTargetJobId", targetJobId);
		saveState.putLong("mTargetJobItemId", targetJobItemId);
		saveState.putLong("mTargetOwnerId", targetOwnerId);
		saveState.putBoolean("mTargetJobHasItems", targetJobHasItems);

		saveState.putSerializable("mCurrentAction", currentAction);
		saveState.putSerializable("mCurrentTargetJob", currentTargetJobType);
		saveState.putSerializable("mCurrentTargetJobItem", currentTargetPosition);

		super.onSaveInstanceState(saveState);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 62001 and 62002 are the request codes passed by pickJobListener and pickJobItemListener;
		// a null data intent leaves the current choice unchanged.
		switch (requestCode) {
			case 62001: {
				// Picked a job
				if (data != null) {
					long jobId = data.getLongExtra("etb_extra_job_id", 0);
					// Picking the job that is already chosen does nothing, so a chosen target item
					// survives re-picking the same job.
					if (jobId != targetJobId) {
						// Make sure that the company is the same
						long ownerId = JobQueries.getSyncOwnerContactId(db, "tbtJobs", jobId);
						// The break keeps the previous target in place after the message is shown.
						if (ownerId != sourceOwnerId) {
							AppUtils.showMessageDialog(activity, "Select Target Job", "Cannot move/copy job item to the selected job since the job company/account is different", null);
							break;
						}

						targetJobId = jobId;
						// The old target item belongs to the previous job, so it is cleared and
						// must be picked again.
						targetJobItemId = 0L;
						targetJobHasItems = JobQueries.hasJobItems(activity, targetJobId);

						updateViews();
					}
				}
				break;
			}
			case 62002: {
				// Picked a job item
				if (data != null) {
					// A result without a job item id yields 0, which clears the item label.
					targetJobItemId = data.getLongExtra("etb_extra_job_item_id", 0);
					loadJobItemDescription(targetJobItemId);
				}
				break;
			}
		}
	}

	/**
	 * Rebuilds the form from the current state. NEW shows the description input and hides all
	 * target pickers. EXISTING shows the job picker and, once a job is chosen, either the item
	 * picker when the job has items or an empty-job header when it has none.
	 */
	private void updateViews() {
		doneButton.setText((currentAction == ActionType.MOVE) ? "Move" : "Copy");

		if (currentTargetJobType == TargetJobType.NEW) {
			jobDescriptionTitle.setVisibility(View.VISIBLE);
			newJobDescriptionInput.setVisibility(View.VISIBLE);
			targetJobView.setVisibility(View.GONE);
			jobItemsContainer.setVisibility(View.GONE);
			jobItemsEmptyHeader.setVisibility(View.GONE);
			targetJobItemView.setVisibility(View.GONE);

		} else {
			jobDescriptionTitle.setVisibility(View.GONE);
			newJobDescriptionInput.setVisibility(View.GONE);
			targetJobView.setVisibility(View.VISIBLE);
			jobItemsEmptyHeader.setVisibility(((targetJobId > 0L) && !targetJobHasItems) ? View.VISIBLE : View.GONE);
			jobItemsContainer.setVisibility(((targetJobId > 0L) && targetJobHasItems) ? View.VISIBLE : View.GONE);
			targetJobItemView.setVisibility(((targetJobId > 0L) && targetJobHasItems) ? View.VISIBLE : View.GONE);
			// With LAST the target item is not used, so its picker is disabled.
			targetJobItemView.setEnabled(currentTargetPosition == TargetPosition.LAST ? false : true);
		}

		// Labels are reloaded from the ids on every call, which also restores them after a
		// recreate.
		loadJobDescription(targetJobId);
		loadJobItemDescription(targetJobItemId);

		final ScrollView scrollView = (ScrollView)findViewById(R.id.scrollView);
		// After the next layout pass the scroll view scrolls to its bottom, so newly shown
		// controls come into view.
		scrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				scrollView.post(new Runnable() {
					public void run() {
						scrollView.smoothScrollTo(0, scrollView.getBottom());
					}
				});
			}
		});
	}

	/**
	 * Shows the description of the given job, a placeholder when the description is empty, or
	 * nothing for id 0.
	 */
	private void loadJobDescription(long jobId) {
		if (jobId == 0) {
			targetJobView.setText(null);
		} else {
			String sel = "_id = "+jobId;
			String desc = JobQueries.queryString(db, "tbtJobs", "tbjbDescription", sel);
			if (TextUtils.isEmpty(desc)) desc = "(A job without description)";
			targetJobView.setText(desc);
		}
	}

	/**
	 * Works like loadJobDescription but for a job item, and shows no placeholder when the
	 * description is empty.
	 */
	private void loadJobItemDescription(long jobItemId) {
		if (jobItemId == 0) {
			targetJobItemView.setText(null);
		} else {
			String sel = "_id = "+jobItemId;
			String desc = JobQueries.queryString(db, "tbtJobItems", "tbjiDescription", sel);
			targetJobItemView.setText(desc);
		}
	}



	/**
	 * Each check updates one of the three enum choices and redraws the form; an id not in the
	 * switch only triggers the redraw.
	 */
	RadioGroup.OnCheckedChangeListener checkedChangeListener = new RadioGroup.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			switch (checkedId) {
				case R.id.actionCopy:         currentAction = ActionType.COPY; break;
				case R.id.actionMove:         currentAction = ActionType.MOVE; break;
				case R.id.targetNewJob:       currentTargetJobType = TargetJobType.NEW; break;
				case R.id.targetExistingJob:  currentTargetJobType = TargetJobType.EXISTING; break;
				case R.id.jobItemMoveLast:    currentTargetPosition = TargetPosition.LAST; break;
				case R.id.jobItemMoveAfter:   currentTargetPosition = TargetPosition.AFTER; break;
				case R.id.jobItemMoveBefore:  currentTargetPosition = TargetPosition.BEFORE; break;
				case R.id.jobItemMoveAsChild: currentTargetPosition = TargetPosition.CHILD; break;
			}

			updateViews();
		}
	};

	View.OnClickListener pickJobListener = new View.OnClickListener() {
		public void onClick(View v) {
			// Opens the job picker; its result arrives in onActivityResult under request code
			// 62001.
			Intent intent = new Intent(activity, etbTimePickJobActivity.class);
			intent.putExtra("etb_extra_context", "etb_extra_context_event");

			activity.startActivityForResult(intent, 62001);
		}
	};

	View.OnClickListener pickJobItemListener = new View.OnClickListener() {
		public void onClick(View v) {
			// Opens the item list of the chosen target job as a read-only picker; the chosen id
			// comes back under request code 62002.
			Intent intent = new Intent(activity, etbItemsStripJobAsDialog.class);
			intent.putExtra("etb_extra_job_id", targetJobId);
			intent.putExtra("etb_extra_context", "etb_extra_context_job");
			intent.putExtra("etb_extra_context_action_pick_job_item", true);
			intent.putExtra("etb_extra_context_action_pick_read_only", true);

			activity.startActivityForResult(intent, 62002);
		}
	};

	View.OnClickListener doneListener = new View.OnClickListener() {
		public void onClick(View v) {
			confirmMoveCopy();
		}
	};

	View.OnClickListener cancelListener = new View.OnClickListener() {
		public void onClick(View v) {
			activity.finish();
		}
	};

	/**
	 * Checks that the form names a complete target before asking for confirmation; only a Yes
	 * answer starts MoveCopyTask.
	 */
	private void confirmMoveCopy() {
		String title = ((currentAction == ActionType.MOVE) ? "Move" : "Copy")+" Job Item";

		// Confirm and perform the move/copy.  Starting with some sanity checks
		if ((currentTargetJobType == TargetJobType.EXISTING) && (targetJobId == 0L)) {
			// An existing job must be chosen before anything else can be checked.
			AppUtils.showMessageDialog(activity,
					                   title, "Please select a target job",
					                   null);
			return;

		} else if ((currentTargetJobType == TargetJobType.EXISTING) && targetJobHasItems && (currentTargetPosition != TargetPosition.LAST) &&
				   (targetJobItemId == 0L)) {
			// A target item is required only when the chosen job has items and the position is
			// relative to an item; an empty job or LAST needs none.
			AppUtils.showMessageDialog(activity,
					                   title, "Please select a target job item",
					                   null);
			return;

		} else {
			DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (which == DialogInterface.BUTTON_POSITIVE) {
						// Runs on the thread pool executor so the database work stays off the UI
						// thread.
						new MoveCopyTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}
				}
			};

			AppUtils.showYesNoDialog(activity, title, "Are you sure?", clickListener);
		}
	}

	/**
	 * Raw AsyncTask whose background step returns the id of the first copied item as a Long, or 0
	 * when the copy failed.
	 */
	private class MoveCopyTask extends AsyncTask {
		ProgressDialog progressDialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// A dialog that is already showing is reused rather than stacking a second one.
			if ((progressDialog == null) || !progressDialog.isShowing()) {
				progressDialog = new ProgressDialog(activity);
				progressDialog.setIndeterminate(true);

				progressDialog.setMessage(((currentAction == ActionType.MOVE) ? "Moving" : "Copying")+" job item...");
				progressDialog.setCancelable(true);
				progressDialog.show();
			}
		}

		@Override
		protected Object doInBackground(Object[] objects) {
			return runMoveCopy(objects);
		}

		@Override
		protected void onPostExecute(Object object) {
			// The Object result is the boxed long returned by performMoveCopy.
			showResultDialog((Long)object);
		}

		protected Long runMoveCopy(Object... params) {
			return performMoveCopy();
		}

		/**
		 * Dismisses the progress dialog, then reports success only when resultId is positive; for
		 * 0 nothing more is shown and the activity stays open.
		 */
		protected void showResultDialog(final Long resultId) {
			if ((progressDialog != null) && progressDialog.isShowing()) {
				try {
					progressDialog.dismiss();
					progressDialog = null;
				} catch (Exception e) {}
			}

			// Show message
			if (resultId > 0L) {
				// The checkbox is read when the task ends, so a change made while the copy runs
				// still counts.
				final boolean gotoNewLocation = ((CheckBox)findViewById(R.id.etbGotoNewLocaion)).isChecked();
				String title = ((currentAction == ActionType.MOVE) ? "Move" : "Copy")+" Job Item";
				String message = "The job item was "+((currentAction == ActionType.MOVE) ? "moved" : "copied")+" successfully";
				if (gotoNewLocation) message += ".\n\nYou will be viewing the job item in its new location.";

				AppUtils.showMessageDialog(activity, title, message, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (gotoNewLocation) {
							// Start jobItem in view mode with new location
							Intent intent = new Intent(activity, etbItemsStripJobItem.class);
							intent.setAction(Intent.ACTION_EDIT);
							intent.putExtra("etb_extra_context", "etb_extra_context_job_item");
							intent.putExtra("etb_extra_job_id",  JobQueries.getJobIdForItem(db, resultId));
							intent.putExtra("etb_extra_job_item_id", resultId);

							AppUtils.launchActivity(activity, intent);
						}

						// The activity finishes after the message whether or not the new location
						// is opened.
						activity.finish();
					}
				});
			}
		}
	}

	/**
	 * Positions are computed on the background thread just before the copy; the target item's
	 * indentation sets the base for the whole copied tree.
	 */
	private long performMoveCopy() {
		return copyJobItems(computeInsertPosition(), computeIndentation(targetJobItemId));
	}

	/**
	 * Copies the source item and each directly following item deeper than it, along with their
	 * tasks, schedule entries and numbers, into the target job. insertPos.first and
	 * insertPos.second are the sequence numbers the copies must fall strictly between. Returns the
	 * new id of the first copy, or 0 if any step failed.
	 */
	private long copyJobItems(Pair<Long,Long> insertPos, int newIndent) {
		ArrayList<Long>  newItems = new ArrayList<Long>();
		long sourceFirstSeqNum = 0;
		int  sourceFirstIndent = 0;

		long insertBeforeSeqNum = insertPos.first;
		long insertAfterSeqNum  = insertPos.second;

		// Local copy of the target job id that is replaced by the new job's id below, so the field
		// keeps 0 for a new job.
		long   targetJobId       = this.targetJobId;
		long   targetFirstJobItemId  = 0;
		// Column lists of the target tables, read once and rewound by copyRowValues for each row;
		// the finally block closes them.
		Cursor targetJobItemFields   = db.rawQuery("pragma table_info(tbtJobItems)", null);
		Cursor targetTaskFields      = db.rawQuery("pragma table_info(tbtTasks)", null);
		Cursor targetScheduleFields  = db.rawQuery("pragma table_info(tbtSchedule)", null);
		Cursor targetNumbersFields   = db.rawQuery("pragma table_info(tbtNumbers)", null);

		// Do all data updates in a single transaction
		db.beginTransaction();
		try {
			if (currentTargetJobType == TargetJobType.NEW) {
				// Create a new job
				String description = newJobDescriptionInput.getText().toString().trim();
				if (TextUtils.isEmpty(description)) description = "New job for "+((currentAction == ActionType.MOVE) ? "moved" : "copied")+" job item";

				// The job is created inside the transaction, so a later failure also drops the new
				// job.
				targetJobId = JobQueries.saveJob(this.activity, db, targetOwnerId, 0L, 0L, description).jobId;
			}

			// Get the source first job item's (which is just the one chosen) fields
			// so we can compute delta offsets
			Cursor firstJobItem = JobQueries.queryJobItems(db, sourceJobItemId);
			// Only the chosen item's sequence number and indentation are needed; they anchor the
			// scan and the indentation shift.
			if (firstJobItem.moveToFirst()) {
				sourceFirstSeqNum = firstJobItem.getLong(firstJobItem.getColumnIndexOrThrow("tbjiSeqNum"));
				sourceFirstIndent = firstJobItem.getInt(firstJobItem.getColumnIndexOrThrow("tbjiIndentation"));
			} else {
				firstJobItem.close();
				throw new RuntimeException("Could not find source job item");
			}
			firstJobItem.close();

			// Loop over all source job items
			{
				StringBuilder str = new StringBuilder();
				str.append("tbjiJobId = "+sourceJobId);
				str.append(" AND tbjiSeqNum >= "+sourceFirstSeqNum);

				// Ordering by sequence number and then id gives the item order within the source
				// job, starting at the chosen item's sequence number.
				Cursor jobItems = db.query("tbtJobItems", null, str.toString(), null, null, null, "tbjiSeqNum, _id");

				if (alwaysFalse) {
					StringBuilder str2 = new StringBuilder();
					str2.append("moveItemCopy(): About to start move/copy...");
					str2.append("  jiCursor.getCount(): "+jobItems.getCount());
					str2.append("   targetJobId: "+targetJobId);
					Log.e("etbMoveJobItem", str2.toString());
				}

				while (jobItems.moveToNext()) {
					long sourceJobItemId = jobItems.getLong(jobItems.getColumnIndexOrThrow("_id"));
					long sourceItemSeqNum = jobItems.getLong(firstJobItem.getColumnIndexOrThrow("tbjiSeqNum"));
					int indent = jobItems.getInt(jobItems.getColumnIndexOrThrow("tbjiIndentation"));

					if (alwaysFalse) {
						StringBuilder str2 = new StringBuilder();
						str2.append("moveItemCopy(): ");
						str2.append("sourceFirstIndent: "+sourceFirstIndent);
						str2.append("   sourceIndent: "+indent);
						str2.append("   mJobItemId: "+this.sourceJobItemId);
						str2.append("   sourceJobItemId: "+sourceJobItemId);
						Log.e("etbMoveJobItem", str2.toString());
					}

					// Items sharing the first seq num may come before the chosen one,
					// so skip those until the chosen one has been copied.
					if ((sourceJobItemId != this.sourceJobItemId) && (sourceItemSeqNum == sourceFirstSeqNum) && (targetFirstJobItemId == 0)) {
						continue;
					}

					// Done once we've gone past a node that's at the same or a lower
					// indentation (not just child nodes).
					if ((sourceJobItemId != this.sourceJobItemId) && (indent <= sourceFirstIndent)) {
						// Example: for a chosen item at indent 2 followed by items at indents 3, 3
						// and 2, the two indent-3 items are copied and the loop stops at the next
						// indent-2 item.
						break;
					}

					ContentValues values = copyRowValues(jobItems, targetJobItemFields);
					values.put("_syncOwnerContactId", targetOwnerId);
					values.put("tbjiJobId", targetJobId);
					// Each copy moves one sixteenth of the way from the previous sequence number
					// toward insertAfterSeqNum, so the copies stay in order and inside the gap.
					// Example: bounds 100 and 1700 give 200 for the first copy, then 200 + 1500/16
					// = 293, then 293 + 1407/16 = 380.
					insertBeforeSeqNum = insertBeforeSeqNum + ((insertAfterSeqNum - insertBeforeSeqNum) / 16);

					values.put("tbjiSeqNum", insertBeforeSeqNum);
					// The copied tree keeps its shape relative to the chosen item: with newIndent
					// 1 and a chosen indent of 2, a child at indent 3 lands at indent 2.
					values.put("tbjiIndentation", (newIndent + indent - sourceFirstIndent));

					// This local shadows the field and holds the new row id for this copy.
					long targetJobItemId = SyncDatabase.insertSynced(this.activity, db, "tbtJobItems", null, values, true, false);

					// A negative id means the insert failed; throwing skips
					// setTransactionSuccessful, so the whole transaction is rolled back.
					if (targetJobItemId < 0) throw new RuntimeException("Could not write target job item");

					newItems.add(targetJobItemId);

					// This is the first job item that was copied.
					if (targetFirstJobItemId == 0) {
						targetFirstJobItemId = targetJobItemId;
					}

					// Move master id references
					JobQueries.updateXrefMasterId(this.activity, db, "tbtJobItems", sourceJobItemId, targetJobItemId, null);
					JobQueries.notifyRecordChanged(this.activity, "tbtJobItems", sourceJobItemId, targetJobItemId);

					// Copy over all tasks for this item as well
					{
						// Child rows are re-pointed at the target job and the new item id, and
						// take the target owner.
						Cursor taskItems = db.query("tbtTasks", null, "tbtsJobItemId = "+sourceJobItemId, null, null, null, "_id");

						while (taskItems.moveToNext()) {
							long sourceTaskId = taskItems.getLong(taskItems.getColumnIndexOrThrow("_id"));

							values = copyRowValues(taskItems, targetTaskFields);
							values.put("_syncOwnerContactId", targetOwnerId);
							values.put("tbtsJobId", targetJobId);
							values.put("tbtsJobItemId", targetJobItemId);
							long targetTaskId = SyncDatabase.insertSynced(this.activity, db, "tbtTasks", null, values, true, false);
							if (targetTaskId < 0) throw new RuntimeException("Could not write target task");

							// Move master id references
							JobQueries.updateXrefMasterId(this.activity, db, "tbtTasks", sourceTaskId, targetTaskId, null);
						}
						taskItems.close();
					}

					// Copy over all schedule entries for this item as well
					{
						Cursor scheduleItems = db.query("tbtSchedule", null, "tbscJobItemId = "+sourceJobItemId, null, null, null, "_id");

						while (scheduleItems.moveToNext()) {
							long   sourceScheduleId = scheduleItems.getLong(scheduleItems.getColumnIndexOrThrow("_id"));
							// Whether the source entry had a calendar event is recorded before the
							// event id is nulled on the copy.
							long   sourceEventId    = scheduleItems.getLong(scheduleItems.getColumnIndexOrThrow("tbscEventId"));
							boolean hasEvent        = (sourceEventId > 0);

							values = copyRowValues(scheduleItems, targetScheduleFields);
							values.put("_syncOwnerContactId", targetOwnerId);
							values.put("tbscJobId", targetJobId);
							values.put("tbscJobItemId", targetJobItemId);
							values.put("tbscJobItemId", targetJobItemId);
							values.putNull("tbscEventId");  // Don't share the source's calendar event
							long targetScheduleId = SyncDatabase.insertSynced(this.activity, db, "tbtSchedule", null, values, true, false);
							if (targetScheduleId < 0) throw new RuntimeException("Could not write target schedule");

							// Move master id references
							JobQueries.updateXrefMasterId(this.activity, db, "tbtSchedule", sourceScheduleId, targetScheduleId, null);

							if (hasEvent) JobQueries.deleteScheduleById(this.activity, targetScheduleId);
						}
						scheduleItems.close();
					}

					// Copy over all numbers entries for this item as well
					{
						Cursor numbersItems = db.query("tbtNumbers", null, "tbnmJobItemId = "+sourceJobItemId, null, null, null, "_id");

						while (numbersItems.moveToNext()) {
							long sourceNumberId = numbersItems.getLong(numbersItems.getColumnIndexOrThrow("_id"));

							values = copyRowValues(numbersItems, targetNumbersFields);
							values.put("_syncOwnerContactId", targetOwnerId);
							values.put("tbnmJobId", targetJobId);
							values.put("tbnmJobItemId", targetJobItemId);
							long targetNumberId = SyncDatabase.insertSynced(this.activity, db, "tbtNumbers", null, values, true, false);
							if (targetNumberId < 0) throw new RuntimeException("Could not write target number");

							// Move master id references
							JobQueries.updateXrefMasterId(this.activity, db, "tbtNumbers", sourceNumberId, targetNumberId, null);
						}
						numbersItems.close();
					}
				}
				jobItems.close();
			}
			// Reached only when every insert succeeded; otherwise endTransaction rolls back all
			// rows, including a newly created job.
			db.setTransactionSuccessful();
		} catch (Exception e) {
			// Returning 0 tells the caller the copy failed and stops the move step below from
			// deleting the source.
			targetFirstJobItemId = 0;
			// Attempt to remove any new files if we got an exception partially through the ops
			e.printStackTrace();
			// Rows are rolled back, but directories on external storage for the new item ids lie
			// outside the transaction, so they are removed here when storage permission is held.
			if (Permissions.hasTopicPermissions(this.activity, "perm_topic_external_storage")) {
				for (long newItemId: newItems) {
					String dirName = AppUtils.getRecordDirPath(AbstractJobItemsActivity.VOICE_DIR, newItemId);
					AppUtils.deleteExternalFileForced(this.activity, dirName, false, true);
					dirName = AppUtils.getRecordDirPath(AbstractJobItemsActivity.PICTURES_DIR, newItemId);
					AppUtils.deleteExternalFileForced(this.activity, dirName, false, true);
					dirName = AppUtils.getRecordDirPath(AbstractJobItemsActivity.FILES_DIR, newItemId);
					AppUtils.deleteExternalFileForced(this.activity, dirName, false, true);
				}
			}
		} finally {
			if (!targetJobItemFields.isClosed()) targetJobItemFields.close();
			if (!targetTaskFields.isClosed()) targetTaskFields.close();
			if (!targetScheduleFields.isClosed()) targetScheduleFields.close();
			if (!targetNumbersFields.isClosed()) targetNumbersFields.close();

			// The field cursors are closed and the transaction is ended on success and failure
			// alike.
			db.endTransaction();
		}

		// If were moving, delete all the source items
		if ((currentAction == ActionType.MOVE) && (targetFirstJobItemId > 0)) {
			// The source tree is deleted outside the transaction, and only after the copy has been
			// committed.
			JobQueries.deleteJobItemTree(this.activity, db, sourceJobItemId);
		}

		return targetFirstJobItemId;
	}

	/**
	 * Builds insert values for one row from the target table's column list. Columns whose names
	 * begin with an underscore, tbxrId, and columns whose name after the first four characters
	 * starts with RecDate are left out. Every other column is copied and read as a string.
	 */
	private ContentValues copyRowValues(Cursor rowCursor, Cursor fieldsCursor) {
		ContentValues values = new ContentValues();
		// The field cursor is shared across rows, so it is rewound before each pass.
		fieldsCursor.moveToPosition(-1);
		while (fieldsCursor.moveToNext()) {
			String field = fieldsCursor.getString(fieldsCursor.getColumnIndex("name"));
			if (!field.startsWith("_") && !field.equals("tbxrId") && !field.substring(4).startsWith("RecDate")) {
				values.put(field, rowCursor.getString(rowCursor.getColumnIndexOrThrow(field)));
			}
		}

		return values;
	}

	/**
	 * Returns the sequence numbers the copies must fall strictly between, as (lower, upper); the
	 * defaults 0 and Long.MAX_VALUE cover a new job.
	 */
	private Pair<Long,Long> computeInsertPosition() {
		String simpleSel = "SELECT tbjiSeqNum FROM tbtJobItems WHERE tbjiJobId = "+targetJobId;

		long insertBefore = 0;
		long insertAfter  = Long.MAX_VALUE;

		if (currentTargetJobType != TargetJobType.NEW) {
			if (currentTargetPosition == TargetPosition.LAST) {
				// For LAST, the lower bound is the highest existing sequence number, or 0 in an
				// empty job, and there is no upper bound.
				insertBefore = queryLong(simpleSel+" ORDER BY tbjiSeqNum DESC LIMIT 1", 0L);

			} else if ((currentTargetPosition == TargetPosition.AFTER) ||
					   (currentTargetPosition == TargetPosition.CHILD)) {
				// AFTER and CHILD both insert directly after the target item and before the next
				// row; CHILD differs only in the indentation from computeIndentation.
				insertBefore = getSeqNum(targetJobItemId);
				insertAfter  = queryLong(simpleSel+" AND tbjiSeqNum > "+insertBefore+" ORDER BY tbjiSeqNum LIMIT 1", Long.MAX_VALUE);

			} else if (currentTargetPosition == TargetPosition.BEFORE) {
				// For BEFORE, the copies go between the previous row (or 0 when the target is
				// first) and the target item.
				insertAfter  = getSeqNum(targetJobItemId);
				insertBefore = queryLong(simpleSel+" AND tbjiSeqNum < "+insertAfter+" ORDER BY tbjiSeqNum DESC LIMIT 1", 0L);

			} else {
				insertAfter = 0;
			}
		}

		return new Pair<Long, Long>(insertBefore, insertAfter);
	}

	/**
	 * Sequence number of one job item, or 0 when the row is not found.
	 */
	private long getSeqNum(long jobItemId) {
		String selection = "_id = "+jobItemId;
		long seqNum = JobQueries.queryLong(db, "tbtJobItems", "tbjiSeqNum", selection, 0);
		return seqNum;
	}

	/**
	 * First column of the first row of a raw query, or defVal when the query returns no rows.
	 */
	private long queryLong(String sql, long defVal) {
		Cursor cursor = db.rawQuery(sql, null);
		long val = (cursor.moveToFirst() ? cursor.getLong(0) : defVal);
		cursor.close();

		return val;
	}

	/**
	 * Base indentation for the copied item at the target: 1 for a new job or the last
	 * position, otherwise the target item's indentation (one more for a child).
	 */
	private int computeIndentation(long jobItemId) {
		int indent = 1;

		// A missing target row gives an indentation of 0, so a child then gets 1.
		if ((currentTargetJobType != TargetJobType.NEW) && (currentTargetPosition != TargetPosition.LAST)) {
			String selection = "_id = "+jobItemId;
			indent = JobQueries.queryInt(db, "tbtJobItems", "tbjiIndentation", selection, 0);

			if (currentTargetPosition == TargetPosition.CHILD) indent = indent + 1;
		}

		return indent;
	}
}
