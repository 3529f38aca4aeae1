/*
 * Backs up the app's database to external storage after the user confirms. The Backup button first
 * checks synced calendars for events that have no sync id and warns about them. Confirming either
 * dialog relaunches the main activity with the start-backup extra, and when this screen is created
 * with that extra it runs BackupTask. The task clears the shutdown callback, locks the database,
 * syncs events and contacts, releases the database and exports it. It then shows the result in a
 * dialog whose button returns to the main screen.
 */
package com.belvemex.onthejob;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.belvemex.android.provider.Calendar;

public class etbBackup extends BaseActivity
{
    private Button backupButton;
    private Button cancelButton;

    private Context context;
    BackupTask backupTask;
    ProgressDialog progressDialog;

    View.OnClickListener backupClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            startBackupCheck();
        }
    };

    View.OnClickListener cancelClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            finish();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = this;
        setContentView(R.layout.etb_backup);

        backupButton = (Button)findViewById(R.id.btnBackup);
        cancelButton = (Button)findViewById(R.id.btnCancel);

        TextView textView = (TextView) findViewById(R.id.etbBackupHeader);
        String header = textView.getText() + "";
        textView.setText(Html.fromHtml("<u>" + header + "</u>"));

        textView = (TextView) findViewById(R.id.etbBackupText);
        textView.setText("\nUse this procedure to back up your 4W Job Manager data and settings to the SD of your device.\n" +
                "To back up to the cloud, use 4W Sync (see Sync Settings).\n\n" +
                "\nIt does not back up your calendar events and contacts; this is done automatically via Google.");

        backupButton.setOnClickListener(backupClickListener);
        cancelButton.setOnClickListener(cancelClickListener);

        Toolbar toolbar = (Toolbar) findViewById(R.id.headerToolbar);
        toolbar.setTitle("Backup");

        Intent intent = getIntent();
        if (intent.getBooleanExtra("etb_extra_start_backup", false))
            startBackupTask();
    }

    private void startBackupCheck()
    {
        String calendarsStr = "";
        boolean allSynced = true;
        try
        {
            // The calendar name falls back to the raw name column when the display name is null.
            String[] _PROJECTION = new String[] {
                    "_id",                           // 0
                    "ifnull("+Calendar.Calendars.DISPLAY_NAME+", name) AS name"
            };

            Cursor calsCursor = getContentResolver().query(Calendar.Calendars.CONTENT_URI,
                    _PROJECTION,
                    "sync_events = 1",
                    null,
                    "_id"
            );

            while (calsCursor.moveToNext())
            {
                int calId = calsCursor.getInt(calsCursor.getColumnIndexOrThrow("_id"));
                Cursor evtCursor;
                try
                {
                    // Only whether any event in this calendar lacks a sync id matters, not how
                    // many.
                    evtCursor = getContentResolver().query(AppUtils.getCalendarEventsUri(),
                            null,
                            "calendar_id = " + calId + " AND " + "_sync_id is null",
                            null,
                            null);
                }
                catch (Exception ex)
                {
                    // Retried with the column qualified by the Events table when the unqualified
                    // query throws.
                    evtCursor = getContentResolver().query(AppUtils.getCalendarEventsUri(),
                            null,
                            "calendar_id = " + calId + " AND Events._sync_id is null",
                            null,
                            null);
                }

                if (evtCursor.moveToFirst())
                {
                    // When the event cursor has an iCalGUID column, the scan stops here and leaves
                    // allSynced as it was, so neither this calendar nor any later one is reported.
                    if( evtCursor.getColumnIndex("iCalGUID")>=0 )
                    {
                        evtCursor.close();
                        break;
                    }
                    allSynced = false;
                    if (calendarsStr.length() > 0)
                        calendarsStr += "\n";
                    calendarsStr += "- " + calsCursor.getString(calsCursor.getColumnIndexOrThrow("name"));
                }
                evtCursor.close();
            }

            calsCursor.close();
        } catch (Exception e) {
            // a failed check does not stop the backup
        }

        // A failure part way through keeps whatever the scan found so far, so a check that throws
        // on its first query proceeds as if all events were synced.
        if (allSynced)
        {
            confirmBackup();
            return;
        }

        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int whichButton)
            {
                if (whichButton == DialogInterface.BUTTON_POSITIVE)
                    restartApp();
            }
        };

        // Choosing to proceed goes straight to restartApp, without the second confirmation dialog.
        AppUtils.showMessageDialog(this, "Unsynced events found",
                "Backup has found unsynced calendar events in the following calendar(s):\n"+calendarsStr+"\n\n"+
                "We recommend that all events are synced before backing up 4W Job Manager data.\n\n"+
        "Calendar events may be synced manually from Phone/Tablet Settings -> Accounts.\n\n"
                +"Would you like to proceed with the backup anyway?",
                clickListener);
    }

    private void confirmBackup()
    {
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int whichButton)
            {
                if (whichButton == DialogInterface.BUTTON_POSITIVE)
                 restartApp();
            }
        };

        AppUtils.showMessageDialog(this, "4W Job Manager Backup", "Proceed with backup?", clickListener);
    }

    private void restartApp()
    {
        Intent intent = new Intent(this, etbMain.class);
        intent.putExtra("etb_extra_start_backup", true);
        // CLEAR_TOP returns to an existing main activity instead of stacking another, and the
        // extra is the same one onCreate checks before starting the task.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        startActivity(intent);
        overridePendingTransition(0, 0);
    }

    private void startBackupTask()
    {
        // The task runs only when external storage is mounted.
        if( AppUtils.isExternalStorageMounted(context, true) )
            this.backupTask = (BackupTask) new BackupTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private class BackupTask extends AsyncTask
    {
        @Override
        protected Object doInBackground(Object[] objects) {
            return runBackup(objects);
        }

        @Override
        protected void onPostExecute(Object o) {
            showResult((Boolean) o);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog = new ProgressDialog(context);

            progressDialog.setIndeterminate(true);
            progressDialog.setMessage("Backup in progress..");
            progressDialog.setCancelable(true);
            progressDialog.show();
        }

        protected Boolean runBackup(Object... obj) {
            etbApplication.setShutdownCallback(null);
            // The callback is cleared and the database locked before the event and contact syncs.
            // The database version is read before releaseDatabase and then passed to the export.
            etbApplication.setDbLocked(true, true);

            EventSyncManager.syncAndroidEventsWithOptions(context, null, false, false);
            ContactSync.matchContacts(context, null, false, false, false);

            boolean success = false;
            if( AppUtils.isExternalStorageMounted(context, false))
            {
                SQLiteDatabase db = JobQueries.getDatabase(context);
                int version = db.getVersion();
                JobQueries.releaseDatabase(context);

                success = AppUtils.exportDatabase(context, version);
            }

            // Unlocked whether or not the export ran, and success stays false if storage was not
            // mounted.
            etbApplication.setDbLocked(false);

            return success;
        }

        protected void showResult(Boolean success)
        {
            // The progress dialog may already be gone, for example after the user cancels it, so
            // it is dismissed only if it is still showing.
            if(progressDialog!=null && progressDialog.isShowing())
            {
                progressDialog.dismiss();
                progressDialog = null;
            }

            DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    Intent intent = new Intent(context, etbMain.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                    startActivity(intent);
                    overridePendingTransition(0, 0);
                }
            };
            String resultMsg = (success)?"Backup completed":"Backup FAILED!";

            AppUtils.showMessageDialog(context, "4W Job Manager Backup", resultMsg, clickListener);
        }
    }
}
