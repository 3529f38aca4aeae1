/*
 * Edits one note's text and voice recordings on a form built in place of the layout's list.
 * onCreate reads intent extras (overridden by saved state), reserves an id for a new note or loads
 * an existing one, points the recorder at the note's folder, and locks editing when the owner's
 * data may not be changed. Done and Back go through saveOrDiscard. That method inserts or updates
 * the note inside a transaction, creating and linking a job when asked, and returns the ids as the
 * result. Cancel deletes a new note's recordings and row data but leaves an existing note's text
 * alone.
 */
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
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.belvemex.onthejob.view.etbRecorder;

/**
 * Note editor with voice notes: ACTION_INSERT makes a new note for the job (etb_extra_job_id,
 * created first when etb_extra_create_job is set) or, without a job, for the contact
 * (etb_extra_contact_id); ACTION_EDIT opens etb_extra_note_id. A new note gets its id reserved up
 * front, so that its recordings have their folder before the row exists. Done or Back saves and
 * returns the note, job and job item ids; Cancel drops a new note with its recordings.
 */
public class etbNote extends BaseActivity {
	public static final String voiceNotesDir = AppUtils.getAppDataDirectory() + "/data/media/voice/notes/";
	public static final String pictureNotesDir = AppUtils.getAppDataDirectory() + "/data/media/pictures/notes/";
	public static final String noteFilesDir = AppUtils.getAppDataDirectory() + "/data/files/notes/";

	private Context context;
	private SQLiteDatabase database;
	/**
	 * 0 means no note yet. onCreate replaces it with the edited id or a reserved one before the
	 * recorder needs it.
	 */
	private Long noteId = 0L;
	private Long jobId = 0L;
	private Long jobItemId = 0L;
	private Long contactId = 0L;
	/**
	 * Owner contact of the note. It decides hasPermission and is written into a new note's row.
	 */
	private Long ownerId = 0L;
	private boolean createJob;
	/**
	 * True until saveNote inserts the row. After that, later saves update and the result reports
	 * the real id.
	 */
	private boolean isNew;
	private boolean hasPermission = true;
	private EditText textView;
	private etbRecorder recorderView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		database = JobQueries.getDatabase(context);

		Intent intent = getIntent();
		noteId = intent.getLongExtra("etb_extra_note_id", 0L);
		jobId = intent.getLongExtra("etb_extra_job_id", 0L);
		contactId = intent.getLongExtra("etb_extra_contact_id", 0L);
		ownerId = intent.getLongExtra("etb_extra_owner_id", 0L);
		createJob = intent.getBooleanExtra("etb_extra_create_job", false);
		// A note counts as new for ACTION_INSERT or when no note id was passed.
		isNew = Intent.ACTION_INSERT.equals(intent.getAction()) || noteId == 0L;
		// After recreation, the reserved id, a job created during save, and isNew come from the
		// saved state, so a reserved id is not reserved twice and a saved note is not inserted
		// again.
		if (savedInstanceState != null) {
			noteId = savedInstanceState.getLong("mNoteId");
			jobId = savedInstanceState.getLong("mJobId");
			isNew = savedInstanceState.getBoolean("mIsNew");
		}

		setContentView(R.layout.etb_simple_list);
		Toolbar toolbar = (Toolbar) findViewById(R.id.headerToolbar);
		toolbar.setTitle(isNew ? "New Note" : "Note");
		buildForm();

		if (isNew) {
			// Reserves once. A restored id is reused so recordings already made stay with the
			// note.
			if (noteId == 0L) {
				noteId = JobQueries.reserveNoteId(database);
			}
			// A new note under a job takes the job's owner. Otherwise the owner stays as passed in
			// the intent.
			if (jobId > 0) {
				ownerId = JobQueries.getSyncOwnerContactId(database, "tbtJobs", jobId);
			}
		} else {
			Cursor cursor = JobQueries.queryNote(database, noteId);
			// A note that no longer exists closes the screen. The return skips recorder setup and
			// the permission check.
			if (!cursor.moveToFirst()) {
				cursor.close();
				Toast.makeText(context, "Note cannot be found", Toast.LENGTH_LONG).show();
				finish();
				return;
			}
			ownerId = cursor.getLong(cursor.getColumnIndexOrThrow("_syncOwnerContactId"));
			// Text is set only on a fresh start. After recreation the EditText restores its own
			// text through its id.
			if (savedInstanceState == null) {
				textView.setText(cursor.getString(cursor.getColumnIndexOrThrow("tbntTextNote")));
			}
			cursor.close();
			// Finds the job when the caller did not pass one, so the result can report it.
			if (jobId == 0L) {
				jobId = JobQueries.getJobIdForNote(database, noteId);
			}
		}
		// Needs the final noteId: recordings are kept per note id under voiceNotesDir.
		recorderView.setRecordingPath(voiceNotesDir, noteId, false);

		// Without permission the text and recorder become read-only, and saveOrDiscard writes
		// nothing.
		hasPermission = AppUtils.canEditOwnedData(context, ownerId);
		if (!hasPermission) {
			AppUtils.disableEditing(textView);
			recorderView.setEditable(false);
		}
	}

	@Override
	protected void onStop() {
		// A note that is still unsaved reports 0 instead of its reserved id.
		historyEditedRecordId = isNew ? 0L : noteId;
		super.onStop();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putLong("mNoteId", noteId);
		outState.putLong("mJobId", jobId);
		outState.putBoolean("mIsNew", isNew);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onBackPressed() {
		// Back saves or discards and sets the result before the inherited handling finishes the
		// screen.
		saveOrDiscard();
		super.onBackPressed();
	}

	/**
	 * Replaces the list of the layout with the text, the recorder and the buttons.
	 */
	private void buildForm() {
		LinearLayout form = new LinearLayout(context);
		form.setOrientation(LinearLayout.VERTICAL);
		int pad = AppUtils.dpToPx(context, 12);
		form.setPadding(pad, pad, pad, pad);

		textView = new EditText(context);
		textView.setId(R.id.etbDescription);
		textView.setHint("Note");
		textView.setMinLines(3);
		textView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE
				| InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
		form.addView(textView);

		// Built before onCreate sets its path, so setRecordingPath must run before any recording
		// is made.
		recorderView = new etbRecorder(context, false);
		form.addView(recorderView);

		AppUtils.showFormInPlaceOfList(this, form, new String[] {"Cancel", "Done"},
				new View.OnClickListener[] {cancelClickListener, doneClickListener});
	}

	/**
	 * Saves the note and sets the result; a new note with neither text nor recordings is dropped.
	 */
	private void saveOrDiscard() {
		String text = textView.getText().toString();
		// Without permission nothing is written, but the result is still set below.
		if (!hasPermission) {
			// nothing to write
		} else if (isNew && TextUtils.isEmpty(text.trim()) && !etbRecorder.hasFilesFor(voiceNotesDir, noteId, context)) {
			JobQueries.deleteNote(context, noteId, true);
		} else {
			saveNote(text);
		}
		Intent intent = new Intent();
		// A new note that was dropped reports 0. A saved one reports its id, because saveNote
		// cleared isNew.
		intent.putExtra("etb_extra_note_id", isNew ? 0L : noteId);
		intent.putExtra("etb_extra_job_id", jobId);
		intent.putExtra("etb_extra_job_item_id", jobItemId);
		setResult(RESULT_OK, intent);
	}

	private void saveNote(String text) {
		// Job creation, note insert and link commit together. If any step throws, none of them is
		// kept.
		database.beginTransaction();
		try {
			ContentValues values = new ContentValues();
			values.put("tbntTextNote", text);
			if (isNew) {
				// A job is created only when asked for and when none is known. The new job and
				// item ids are then reported in the result.
				if (jobId == 0L && createJob) {
					JobQueries.SaveJobResult result = JobQueries.saveJob(context, database, ownerId, 0L, 0L);
					jobId = result.jobId;
					jobItemId = result.itemId;
				}
				values.put("_id", noteId);
				values.put("_syncOwnerContactId", ownerId);
				SyncDatabase.insertSynced(context, database, "tbtNotes", null, values);
				// A job link takes precedence: the contact link is used only when there is no job.
				if (jobId > 0) {
					JobQueries.insertXref(context, database, "tbtJobs", jobId, "tbtNotes", noteId, true, true);
				} else if (contactId > 0) {
					JobQueries.insertXref(context, database, "tbtContacts", contactId, "tbtNotes", noteId, true, true);
				}
				isNew = false;
			} else {
				SyncDatabase.updateSynced(context, database, "tbtNotes", values, "_id = ?", new String[] {noteId.toString()});
			}
			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}
		// Runs after the transaction has ended, for new and existing notes alike.
		JobQueries.updateNoteVoiceFlag(context, database, noteId);
	}

	private View.OnClickListener doneClickListener = new View.OnClickListener() {
		public void onClick(View view) {
			saveOrDiscard();
			finish();
		}
	};

	private View.OnClickListener cancelClickListener = new View.OnClickListener() {
		public void onClick(View view) {
			// A new note's reserved id and recordings are removed. For an existing note the typed
			// text is dropped, and only updateNoteVoiceFlag runs, the same step that ends
			// saveNote.
			if (isNew) {
				// drops the recordings made for the unsaved note
				JobQueries.deleteNote(context, noteId, true);
			} else {
				JobQueries.updateNoteVoiceFlag(context, database, noteId);
			}
			finish();
		}
	};
}
