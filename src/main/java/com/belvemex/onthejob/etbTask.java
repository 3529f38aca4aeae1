package com.belvemex.onthejob;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.belvemex.onthejob.util.EtbDateTimeHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Reminder (to-do) and action note editor: a new task, or the one named by etb_extra_task_id.
 * Task types: 0 reminder, 1 and 2 call-back reminders (with a contact / with a number only),
 * 100 action note of a job item. Done or Back saves the task to tbtTasks (its people through
 * tbtXref "TaskWho"), sets or cancels its alarm, and returns the task, job and job item ids.
 * Cancel leaves without saving.
 */
public class etbTask extends BaseDrawerActivity {
	private Context context;
	private SQLiteDatabase database;
	private Long taskId = 0L;
	private Long jobId = 0L;
	private Long jobItemId = 0L;
	private Long ownerId = 0L;
	private int taskType = 0;
	private int completedState = 0;
	private boolean createJob;
	private boolean hasPermission = true;
	private Long callContactId = 0L;
	private String callNumber = null;
	private EditText descriptionView;
	private EditText notesView;
	private EtbDateTimeHelper dueDate = new EtbDateTimeHelper();
	private CheckBox alarmView;
	private Spinner priorityView;
	private TextView whoView;
	private CheckBox doneView;
	private WorkerPickerDialog whoPicker;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		database = JobQueries.getDatabase(context);

		Intent intent = getIntent();
		taskId = intent.getLongExtra("etb_extra_task_id", 0L);
		jobId = intent.getLongExtra("etb_extra_job_id", 0L);
		jobItemId = intent.getLongExtra("etb_extra_job_item_id", 0L);
		ownerId = intent.getLongExtra("etb_extra_owner_id", 0L);
		createJob = intent.getBooleanExtra("etb_extra_create_job", false);
		taskType = intent.getIntExtra("etb_extra_task_type", 0);
		if (savedInstanceState != null) {
			taskId = savedInstanceState.getLong("mTaskId");
			jobId = savedInstanceState.getLong("mJobId");
			jobItemId = savedInstanceState.getLong("mJobItemId");
		}

		Cursor cursor = null;
		if (taskId > 0) {
			cursor = JobQueries.queryTask(database, taskId);
			if (!cursor.moveToFirst()) {
				cursor.close();
				Toast.makeText(context, "Reminder cannot be found", Toast.LENGTH_LONG).show();
				finish();
				return;
			}
			taskType = cursor.getInt(cursor.getColumnIndexOrThrow("tbtsType"));
		}

		setContentView(R.layout.etb_simple_list);
		buildForm();
		Toolbar toolbar = (Toolbar) findViewById(R.id.headerToolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setTitle(taskType >= 100 ? "Action Note" : "Reminder");
		initDrawer(toolbar);

		if (cursor != null) {
			loadFromCursor(cursor);
			cursor.close();
		} else {
			// A new task takes its owner from its job, and a call-back reminder its caller.
			if (jobId > 0) {
				ownerId = JobQueries.getSyncOwnerContactId(database, "tbtJobs", jobId);
			}
			if (intent.getBooleanExtra("etb_extra_task_call", false)) {
				callContactId = intent.getLongExtra("etb_extra_task_call_contact_id", 0L);
				callNumber = AppUtils.nullIfBlank(intent.getStringExtra("etb_extra_task_call_number"));
				taskType = callContactId != 0 ? 1 : 2;
				descriptionView.setText(intent.getStringExtra("etb_extra_task_call_description"));
			}
			// null ids select the owner's "<Me>" worker row
			WorkerPickerDialog.updateWhoView(context, database, whoView, null,
					WorkerPickerDialog.findOrCreateWorkerRow(context, database, "JobItemWho", ownerId), false);
		}
		if (savedInstanceState != null && savedInstanceState.containsKey("mDueMillis")) {
			dueDate.setMillis(savedInstanceState.getLong("mDueMillis"), savedInstanceState.getBoolean("mDueAllDay"));
		}

		hasPermission = AppUtils.canEditOwnedData(context, ownerId);
		if (!hasPermission) {
			AppUtils.disableEditing(findViewById(android.R.id.content));
		}
	}

	@Override
	protected void onStop() {
		historyEditedRecordId = taskId;
		super.onStop();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putLong("mTaskId", taskId);
		outState.putLong("mJobId", jobId);
		outState.putLong("mJobItemId", jobItemId);
		outState.putLong("mDueMillis", dueDate.toMillis(false));
		outState.putBoolean("mDueAllDay", dueDate.allDay);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onBackPressed() {
		if (hasPermission) {
			saveTask();
		}
		putResult();
		super.onBackPressed();
	}

	/**
	 * Results 60001 to 60003 come from the contact screens that the worker picker starts.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode >= 60001 && requestCode <= 60003 && whoPicker != null) {
			whoPicker.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Replaces the list of the layout with the form. Due date, alarm, priority and people belong to
	 * reminders only, so action notes hide them.
	 */
	private void buildForm() {
		LinearLayout form = new LinearLayout(context);
		form.setOrientation(LinearLayout.VERTICAL);
		int pad = AppUtils.dpToPx(context, 12);
		form.setPadding(pad, pad, pad, pad);

		descriptionView = new EditText(context);
		descriptionView.setId(R.id.etbTaskTitle);
		descriptionView.setHint(taskType >= 100 ? "Note" : "Reminder");
		descriptionView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE
				| InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
		form.addView(descriptionView);

		LinearLayout reminderFields = new LinearLayout(context);
		reminderFields.setOrientation(LinearLayout.VERTICAL);
		reminderFields.setVisibility(taskType >= 100 ? View.GONE : View.VISIBLE);
		form.addView(reminderFields);

		// the views that EtbDateTimeHelper looks up by id
		LinearLayout dueGroup = new LinearLayout(context);
		dueGroup.setOrientation(LinearLayout.HORIZONTAL);
		TextView header = new TextView(context);
		header.setId(R.id.etbDateTimeHeader);
		dueGroup.addView(header, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 2));
		TextView dateButton = new TextView(context);
		dateButton.setId(R.id.etbDateButton);
		dateButton.setHint("Date");
		dateButton.setPadding(pad, pad, pad, pad);
		dueGroup.addView(dateButton, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 3));
		TextView timeButton = new TextView(context);
		timeButton.setId(R.id.etbTimeButton);
		timeButton.setHint("Time");
		timeButton.setPadding(pad, pad, pad, pad);
		dueGroup.addView(timeButton, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 2));
		ImageView clearButton = new ImageView(context);
		clearButton.setId(R.id.etbDateTimeClear);
		clearButton.setImageResource(R.drawable.ic_clear_grey600_18dp);
		clearButton.setContentDescription("Clear");
		dueGroup.addView(clearButton);
		reminderFields.addView(dueGroup);
		dueDate.setup(this, dueGroup, "Due", null, false, false);

		alarmView = new CheckBox(context);
		alarmView.setId(R.id.checkBox);
		alarmView.setText("Alarm at the due time");
		reminderFields.addView(alarmView);

		TextView priorityLabel = new TextView(context);
		priorityLabel.setText("Priority");
		reminderFields.addView(priorityLabel);
		priorityView = new Spinner(context);
		priorityView.setId(R.id.etbTaskPriority);
		ArrayAdapter<CharSequence> priorities = ArrayAdapter.createFromResource(context,
				R.array.priority_labels, android.R.layout.simple_spinner_item);
		priorities.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		priorityView.setAdapter(priorities);
		reminderFields.addView(priorityView);

		TextView whoLabel = new TextView(context);
		whoLabel.setText("Who");
		reminderFields.addView(whoLabel);
		whoView = new TextView(context);
		whoView.setHint("Nobody");
		whoView.setPadding(pad, pad, pad, pad);
		whoView.setOnClickListener(whoClickListener);
		reminderFields.addView(whoView);

		notesView = new EditText(context);
		notesView.setId(R.id.description);
		notesView.setHint("Notes");
		notesView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE
				| InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
		reminderFields.addView(notesView);

		doneView = new CheckBox(context);
		doneView.setId(R.id.completed);
		doneView.setText("Done");
		form.addView(doneView);

		AppUtils.showFormInPlaceOfList(this, form, new String[] {"Cancel", "Done"},
				new View.OnClickListener[] {cancelClickListener, doneClickListener});
	}

	private void loadFromCursor(Cursor cursor) {
		ownerId = cursor.getLong(cursor.getColumnIndexOrThrow("_syncOwnerContactId"));
		jobId = cursor.getLong(cursor.getColumnIndexOrThrow("tbtsJobId"));
		jobItemId = cursor.getLong(cursor.getColumnIndexOrThrow("tbtsJobItemId"));
		descriptionView.setText(cursor.getString(cursor.getColumnIndexOrThrow("tbtsDescription")));
		notesView.setText(cursor.getString(cursor.getColumnIndexOrThrow("tbtsNotes")));
		dueDate.setMillis(cursor.getLong(cursor.getColumnIndexOrThrow("tbtsDueDate")),
				cursor.getInt(cursor.getColumnIndexOrThrow("tbtsDueAllDay")) == 1);
		alarmView.setChecked(cursor.getLong(cursor.getColumnIndexOrThrow("tbtsReminderDate")) > 0);
		int priority = cursor.getInt(cursor.getColumnIndexOrThrow("tbtsPriority"));
		if (priority >= 0 && priority < priorityView.getCount()) {
			priorityView.setSelection(priority);
		}
		completedState = cursor.getInt(cursor.getColumnIndexOrThrow("tbtsCompleted"));
		doneView.setChecked(completedState == 1);

		// the people of the task are its "TaskWho" links to worker rows
		List<Long> ids = new ArrayList<Long>();
		Cursor c = database.query("tbvTablesWithXref", new String[] {"_id"},
				"tbxrMasterName = 'tbtTasks' AND tbxrMasterId = ? AND tbxrMasterSubName = 'TaskWho' AND tbxrSlaveSubName = 'JobItemWho'",
				new String[] {taskId.toString()}, null, null, null);
		while (c.moveToNext()) {
			ids.add(c.getLong(0));
		}
		c.close();
		WorkerPickerDialog.updateWhoView(context, database, whoView, ids,
				WorkerPickerDialog.findOrCreateWorkerRow(context, database, "JobItemWho", ownerId), false);
	}

	/**
	 * Writes the form; a new task without text is not saved. A job that does not exist yet is
	 * created first when the caller asks for it (etb_extra_create_job). The alarm is set only for
	 * open reminders of the user, as on re-arming after a reboot.
	 */
	private void saveTask() {
		String description = descriptionView.getText().toString();
		if (taskId == 0L && TextUtils.isEmpty(description.trim())) {
			return;
		}
		long due = dueDate.toMillis(false);
		database.beginTransaction();
		try {
			if (jobId == 0L && createJob) {
				JobQueries.SaveJobResult result = JobQueries.saveJob(context, database, ownerId, 0L, 0L);
				jobId = result.jobId;
				if (jobItemId == 0L) jobItemId = result.itemId;
			}
			if (jobId > 0 && jobItemId == 0L) {
				jobItemId = JobQueries.getFirstSeqItemId(database, jobId);
			}

			ContentValues values = new ContentValues();
			values.put("tbtsDescription", description);
			values.put("tbtsJobId", jobId);
			values.put("tbtsJobItemId", jobItemId);
			values.put("tbtsCompleted", doneView.isChecked() ? 1 : (completedState == 2 ? 2 : 0));
			if (taskType < 100) {
				values.put("tbtsNotes", AppUtils.nullIfBlank(notesView.getText().toString()));
				values.put("tbtsDueDate", due);
				values.put("tbtsDueAllDay", dueDate.allDay ? 1 : 0);
				values.put("tbscDueTimezone", dueDate.time.timezone);
				values.put("tbtsReminderMinutes", 0);
				values.put("tbtsReminderDate", alarmView.isChecked() ? due : 0L);
				values.put("tbtsPriority", priorityView.getSelectedItemPosition());
				String who = whoView.getText().toString();
				values.put("tbtsWho", TextUtils.isEmpty(who.trim()) ? null : who);
			}
			if (taskId == 0L) {
				values.put("tbtsType", taskType);
				values.put("tbtsCallContactId", callContactId == 0 ? null : callContactId);
				values.put("tbtsCallNumber", callNumber);
				values.put("_syncOwnerContactId", ownerId);
				taskId = SyncDatabase.insertSynced(context, database, "tbtTasks", null, values);
			} else {
				SyncDatabase.updateSynced(context, database, "tbtTasks", values, "_id = ?", new String[] {taskId.toString()});
			}
			if (taskType < 100) {
				@SuppressWarnings("unchecked")
				List<Long> ids = (List<Long>) whoView.getTag();
				JobQueries.syncXrefSlaves(context, database, ids, "tbtTasks", taskId, "TaskWho", "JobItemWho");
			}
			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}

		if (taskType < 100 && taskId > 0) {
			boolean setAlarm = alarmView.isChecked() && !doneView.isChecked()
					&& JobQueries.hasTaskWhoNoItem(context, database, taskId);
			AppUtils.setTaskReminder(context, database, taskId, setAlarm, false, due);
		}
	}

	private void putResult() {
		Intent intent = new Intent();
		intent.putExtra("etb_extra_task_id", taskId);
		intent.putExtra("etb_extra_job_id", jobId);
		intent.putExtra("etb_extra_job_item_id", jobItemId);
		setResult(RESULT_OK, intent);
	}

	private View.OnClickListener doneClickListener = new View.OnClickListener() {
		public void onClick(View view) {
			if (hasPermission) {
				saveTask();
			}
			putResult();
			finish();
		}
	};

	private View.OnClickListener cancelClickListener = new View.OnClickListener() {
		public void onClick(View view) {
			finish();
		}
	};

	private View.OnClickListener whoClickListener = new View.OnClickListener() {
		public void onClick(View view) {
			if (!hasPermission) {
				AppUtils.showNoChangesToast(context);
			} else {
				whoPicker = new WorkerPickerDialog(context, (TextView) view, "JobItemWho", false, ownerId);
				whoPicker.show();
			}
		}
	};
}
