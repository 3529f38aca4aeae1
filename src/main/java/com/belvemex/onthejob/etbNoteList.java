/*
 * Lists notes from the local database, either those of one contact, those of one job or all notes,
 * with the choice made once in onCreate from intent extras. Each row is bound by
 * NoteCursorAdapter. If the bound recorder service reports an active session whose path matches a
 * row's note, the adapter attaches recorderListener so that row's time text and icon show live
 * progress. onResume refreshes the cursor and registers a shutdown callback that refreshes the
 * list again, or closes the screen if the job is gone. The add option and the delete context item
 * are both gated by jobSaved.
 */
package com.belvemex.onthejob;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.widget.SimpleCursorAdapter;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belvemex.onthejob.view.etbRecorderService;

public class etbNoteList extends BaseActivity {

    private Context context;
    private String contextType;

    private Cursor cursor;
    private NoteCursorAdapter adapter;
    private ListView listView;

    private SQLiteDatabase database = null;
    /**
     * Only jobId gets 0L here; contactId is assigned from the intent in onCreate, where a missing
     * extra yields 0.
     */
    private Long contactId, jobId = 0L;
    private boolean contactContext = false;
    private boolean jobContext = false;

    /**
     * Result of AppUtils.canEditRecord for the job. When false, both adding and deleting show a
     * toast instead of acting.
     */
    private boolean jobSaved = true;

    private etbRecorderService recorderService = null;

    /**
     * recorderTimeView and recorderIconView belong to the row currently matched to the active
     * recording. They are written in bindView before the listener is attached, and
     * recorderListener reads them.
     */
    private TextView recorderTimeView;
    private ImageView recorderIconView;
    /**
     * Non-null once bindView has attached recorderListener to a session; onDestroy uses this to
     * decide whether to detach.
     */
    private com.belvemex.onthejob.view.etbRecorderService.RecordingSession recordingHandle = null;

    /**
     * Note id of the row showing the active recording, kept so onDestroy can rebuild the same
     * session path for detaching.
     */
    private Long noteId = 0L;

    // used to post notifications from the shutdown callback to the UI thread
    final Handler handler = new Handler();

    /**
     * Only the text note column is mapped automatically; the voice flag and the recorder views are
     * handled by hand in bindView.
     */
    static final String[] fromColumns = new String[]{"tbntTextNote"};
    static final int[] toViews = new int[]{R.id.txtJobWhatDesc};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);        
        context = this;

        setContentView(R.layout.etb_note_list);

        listView = (ListView) findViewById(R.id.etbNoteList);
        listView.setOnItemClickListener(itemClickListener);
        Toolbar toolbar = (Toolbar)findViewById(R.id.headerToolbar);
        toolbar.setTitle("Note List");

        listView.setOnCreateContextMenuListener(this);

        // The context extra tells whether the list is for
        // a contact, for a job or for all notes.
        Intent intent = getIntent();
        contextType = intent.getStringExtra("etb_extra_context");
        // Calling equals on the constant tolerates a missing extra: both flags stay false and the
        // all-notes branch is used.
        contactContext = "etb_extra_context_contact".equals(contextType);
        jobContext = "etb_extra_context_job".equals(contextType);

        // Zero is the "none given" value for both ids; later checks use jobId > 0 to mean a job is
        // known.
        contactId = intent.getLongExtra("etb_extra_contact_id", 0);
        jobId = intent.getLongExtra("etb_extra_job_id", 0);

        database = JobQueries.getDatabase(context);        

        // Either the notes of one contact, the notes of one job
        // or all notes
        if (contactContext) {
            String contactName = ContactSync.getContactName(database, contactId);
            toolbar.setTitle("Note List for " + contactName);
            // The numeric id is concatenated into the WHERE text, so the clause becomes, for
            // example, "tbntContactId = 42".
            String WHERE_EXPR = "tbntContactId = " + contactId.toString();
            cursor = database.query("tbvNotesWithContactId", null, WHERE_EXPR, null, null, null, "tbntRecDateCreated ASC");
        } else if (jobContext) {
            String WHERE_EXPR = "tbntJobId = " + jobId.toString();
            cursor = database.query("tbvNotesWithJobId", null, WHERE_EXPR, null, null, null, "tbntRecDateCreated ASC");
        } else {
            // The unfiltered list is sorted newest first, while the contact and job lists are
            // sorted oldest first.
            cursor = database.query("tbtNotes", null, null, null, null, null, "tbntRecDateCreated DESC");
        }

        // Ties the cursor to the activity lifecycle; onDestroy still closes it explicitly if it is
        // open.
        startManagingCursor(cursor);
        adapter = new NoteCursorAdapter(this, cursor);
        listView.setAdapter(adapter);

        // Binding is asynchronous, so recorderService stays null until onServiceConnected. Rows
        // bound before then show no recording state.
        bindRecorderService();

        updateEmptyState();

        // In the contact and all-notes contexts this is called with jobId 0.
        jobSaved = AppUtils.canEditRecord(context, "tbtJobs", jobId);
    }

    @Override
    public void onResume() {
        super.onResume();

        // if the parent job has been deleted close the activity.

        if (jobId > 0 && !JobQueries.jobExists(database, jobId)){
            finish();
        } else {
            // Requery picks up notes added or changed in the note editor opened from this list.
            cursor.requery();
            updateEmptyState();

            watchJobDeletion();
        }
    }

    @Override
    public void onDestroy() {
        if (recorderService != null) {
            if (recordingHandle != null) {
                // Detaches using the same path bindView attached with, so the service stops
                // writing to this activity's row views.
                recorderService.detachListener(AppUtils.getRecordDirPath(etbNote.voiceNotesDir, noteId), recorderListener);
            }
            unbindService(serviceConnection);
        }

        if (cursor != null && ! cursor.isClosed()) cursor.close();
        super.onDestroy();
    }

    private void watchJobDeletion() {

        etbApplication.setShutdownCallback(new com.belvemex.onthejob.etbApplication.ShutdownCallback() {

            public void onRelease() {

                // The dialog is shown from the UI thread, so the
                // work is posted to the handler.

                handler.post(new Runnable() {
                    public void run() {
                        try {
                            // With no job id the callback does nothing, so contact and all-notes
                            // lists are not refreshed by it.
                            if (jobId > 0) {
                                if (JobQueries.jobExists(database, jobId)){
                                    cursor.requery();
                                    updateEmptyState();
                                } else {
                                    AppUtils.showMessageDialog(context, "Job Deleted", "The entire job has been deleted via sync.\n\nThe form will now close.", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            finish();
                                        }
                                    });
                                }
                            }
                        } catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                });
            }
        });
    }

    private void bindRecorderService(){

        // Start the recorder service and then bind to it.

        Context appContext = getApplicationContext();

        try {
            // Starting the service as well as binding keeps it running after this activity
            // unbinds. A failure to start is ignored, and bindService with BIND_AUTO_CREATE still
            // creates it for the binding.
            appContext.startService(new Intent(appContext, etbRecorderService.class));
        } catch (Exception e){
        }

        bindService(new Intent(appContext, etbRecorderService.class), serviceConnection, Context.BIND_AUTO_CREATE);

    }

    public void updateEmptyState(){
        // Shows the list when there is at least one note, and otherwise hides it and shows the
        // empty header.
        if (cursor.getCount() > 0){
            findViewById(R.id.etbNoteList).setVisibility(View.VISIBLE);
            findViewById(R.id.llyNoteEmptyHeader).setVisibility(View.GONE);
        } else {
            findViewById(R.id.etbNoteList).setVisibility(View.GONE);
            findViewById(R.id.llyNoteEmptyHeader).setVisibility(View.VISIBLE);
        }
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className, IBinder service) {
            // The service runs in our own process, so its IBinder
            // can be cast to the local binder to get the service.
            recorderService = ((com.belvemex.onthejob.view.etbRecorderService.LocalBinder)service).getService();

            // Share the recorder service with the application.
            ((etbApplication)getApplication()).setRecorderService(recorderService);
        }

        public void onServiceDisconnected(ComponentName className) {
            recorderService = null;
        }
    };

    private com.belvemex.onthejob.view.etbRecorderService.RecorderListener recorderListener = new com.belvemex.onthejob.view.etbRecorderService.RecorderListener() {

        public void onProgress(int duration, int minutes, boolean outOfSpace) {

            TextView txtTime = recorderTimeView;
            txtTime.setVisibility(View.VISIBLE);
            // Shows the two reported values as "duration / minutes", both through
            // AppUtils.formatDuration. It relies on bindView having set recorderTimeView before
            // attaching.
            String text = AppUtils.formatDuration(duration) + " / " + AppUtils.formatDuration(minutes);
            txtTime.setText(text);
        }

        public void onAmplitude(int amplitude, int min, int elapsed, int colorIndex) {
            TextView txtTime = recorderTimeView;
            txtTime.setVisibility(View.VISIBLE);
            String text = AppUtils.formatDuration(elapsed);
            txtTime.setText(text);

            // colorIndex 1 shows the record icon and 2 hides it; any other value leaves it as it
            // was.
            if (colorIndex == 1){
                recorderIconView.setVisibility(View.VISIBLE);
            } else if (colorIndex == 2){
                recorderIconView.setVisibility(View.INVISIBLE);
            }
        }
    };

    private class NoteCursorAdapter extends SimpleCursorAdapter {

        public NoteCursorAdapter(Context context, Cursor cursor) {
            super(context, R.layout.etb_note_list_item, cursor, fromColumns, toViews);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // The superclass fills txtJobWhatDesc from tbntTextNote before the extra per-row work
            // below.
            super.bindView(view, context, cursor);

            int hasVoiceNotes = cursor.getInt(cursor.getColumnIndexOrThrow("tbntHasVoiceNotes"));

            ImageView audioIconImageView = (ImageView) view.findViewById(R.id.imgNoteVoice);
            // Rows are recycled, so the voice icon and the recorder views are reset on every bind.
            // Otherwise a reused row could keep another note's recording display.
            audioIconImageView.setVisibility(View.INVISIBLE);

            TextView txtJobWhatDesc = (TextView) view.findViewById(R.id.txtJobWhatDesc);

            // A note with empty text gets a placeholder instead: tbntHasVoiceNotes 0 gives
            // etbNoteNoText, and any other value gives etbNoteHasVoice.
            if (TextUtils.isEmpty(txtJobWhatDesc.getText())) {
                txtJobWhatDesc.setText(hasVoiceNotes == 0 ? R.string.etbNoteNoText : R.string.etbNoteHasVoice);
            }

            // This local shadows the field; the field is only written through etbNoteList.this
            // below.
            Long noteId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));

            TextView txtTime = (TextView) view.findViewById(R.id.txtRecorderTime);
            txtTime.setVisibility(View.GONE);

            ImageView imgRec = (ImageView) view.findViewById(R.id.imgRecorderRec);
            imgRec.setVisibility(View.GONE);

            if (recorderService != null) {

                String path = AppUtils.getRecordDirPath(etbNote.voiceNotesDir, noteId);
                String activePath = recorderService.getActiveSessionPath();

                // The row's directory path is compared with the service's active session path. A
                // null active path never matches, so no row is attached.
                if (path.equals(activePath)) {
                    recorderTimeView = txtTime;
                    recorderIconView = imgRec;
                    etbNoteList.this.noteId  = noteId;

                    // Attach to the running recording so this row shows its progress.
                    recordingHandle = recorderService.attachListener(path, recorderListener);
                    // Pushes the current state at once, so the row does not wait for the next
                    // progress callback.
                    recordingHandle.notifyProgress();
                }
            }
        }
    }

    private void confirmDelete(final Long id) {

        DialogInterface.OnClickListener dialogOnClickListener = new DialogInterface.OnClickListener() {
            
            public void onClick(DialogInterface dialog, int which) {
                // Button clicks are DialogInterface.BUTTON_POSITIVE, BUTTON_NEGATIVE or BUTTON_NEUTRAL
                if(which == DialogInterface.BUTTON_POSITIVE) {
                    JobQueries.deleteNote(context, id, false);
                    cursor.requery();
                    updateEmptyState();
                }
            }
        };

        AppUtils.showYesNoDialog(context, "Delete Note", "Are you sure?", dialogOnClickListener);
    }    
    
    private void openNewNote() {
    	
    	Intent newIntent = new Intent(this, etbNote.class);
        newIntent.setAction(Intent.ACTION_INSERT);
        newIntent.putExtra("etb_extra_context", contextType);
        newIntent.putExtra("etb_extra_contact_id", contactId);
        newIntent.putExtra("etb_extra_job_id", jobId);

        if (jobContext) {
            // In job context the editor is also told to create the job link.
            newIntent.putExtra("etb_extra_create_job", true);
        }

        startActivity(newIntent);    
    }
    
    private void openNote(long id) {
    	
    	Intent intent = new Intent(this, etbNote.class);
    	intent.setAction(Intent.ACTION_EDIT);
    	intent.putExtra("etb_extra_context", contextType);
    	intent.putExtra("etb_extra_note_id", id);
        intent.putExtra("etb_extra_contact_id", contactId);
        intent.putExtra("etb_extra_job_id", jobId);
    	startActivity(intent);
    	
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.etb_note_list, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItemAdd = menu.findItem(R.id.etbMenuAdd);
        // Add is enabled only when a job id was passed, so contact and all-notes lists opened
        // without one cannot add notes.
        menuItemAdd.setEnabled(jobId > 0);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The superclass result is ignored and every item is reported as handled.
        super.onOptionsItemSelected(item);

        if (item.getItemId() == R.id.etbMenuAdd) {
            if (!jobSaved) {
                AppUtils.showNoChangesToast(context);
            } else {
                openNewNote();
            }
        }

        return true;
    }
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {  
        menu.setHeaderTitle("Select action");  
        // The single item uses id 0, which onContextItemSelected switches on.
        menu.add(0, 0, 0, "Delete Note");            
    }   

    
    @Override  
    public boolean onContextItemSelected(MenuItem item) {
        boolean rtn = false;

        // In AdapterView.AdapterContextMenuInfo there is
        // a public member "id".  In ListView this is the
        // id of list item that was long pressed.
        AdapterView.AdapterContextMenuInfo info
        = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

        // For a SimpleCursorAdapter the row id is the cursor's _id column, so this is the note's
        // database id.
        Long noteId = info.id;

        switch (item.getItemId()) {
            case 0: {
                if (!jobSaved) {
                    AppUtils.showNoChangesToast(context);
                    // Returns true to consume the selection even though nothing is deleted.
                    return true;
                }

                confirmDelete(noteId);
                rtn = true;
                break;
            }
        }
        
        return rtn;
    }

    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // id is the note's _id, passed on as etb_extra_note_id for editing.
            openNote(id);
        }

    };
}
