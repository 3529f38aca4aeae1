/*
 * Lists the backup archives found in the BackupManager backup folder, lets the user pick one, and
 * restores it on a background task. A confirmed restore does not run in place: startRestore hands
 * the chosen path to etbMain, and the restore itself runs when this activity is created with the
 * start-restore extra and a backup path. RestoreTask locks the database, unzips the archive into
 * temp folders, swaps the unpacked database, preferences and external data into their live
 * folders, then runs the database upgrade, whose outcome selects success, failure or a deferred
 * post-process flag kept in shared preferences.
 */
package com.belvemex.onthejob;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.TextView;

import com.belvemex.onthejob.sync.etbSyncService;

import java.io.File;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

public class etbRestore extends BaseListActivity  {
    /**
     * Menu item id for deleting a backup, added to ContextMenu2 and matched again in onMenuAction.
     */
    private static final int MAIN_MENU_BACKUP_DELETE = 10001;

    private Context context;

    private LayoutInflater inflater;

    private ListView backupList;
    private Button restoreButton;
    private Button cancelButton;
    private BackupListAdapter adapter;

    /**
     * Backups shown by the list, indexed by list position and rebuilt by loadBackups.
     */
    private final ArrayList<RestoreEntry> backups = new ArrayList<RestoreEntry>();

    /**
     * Archive to restore; set only from the launching intent just before runRestoreTask.
     */
    private String backupPath;
    ProgressDialog progressDialog;
    RestoreTask restoreTask;

    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        context = this;
        setContentView(R.layout.etb_restore);
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        backupList = getListView();
        restoreButton = (Button)findViewById(R.id.btnRestore);
        cancelButton = (Button)findViewById(R.id.btnCancel);

        backupList.setItemsCanFocus(false);
        // Single choice mode keeps the selected row inside the ListView, which getView and the
        // restore button read through getCheckedItemPosition.
        backupList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        TextView label = (TextView)findViewById(R.id.etbRestoreHeader);
        label.setText(Html.fromHtml("<u>" + label.getText() + "</u>"));
        label = (TextView)findViewById(R.id.etbRestoreText);
        label.setText(
                "This procedure will restore a previously backed up 4W Job Manager data and settings\n\n" +
                        "" +
                        "To continue, select a backup from the list and tap the Restore button\n");

        backupList.setOnItemClickListener(itemClickListener);
        backupList.setOnItemLongClickListener(itemLongClickListener);
        restoreButton.setOnClickListener(restoreClickListener);
        cancelButton.setOnClickListener(cancelClickListener);

        Toolbar headerToolbar = (Toolbar) findViewById(R.id.headerToolbar);
        headerToolbar.setTitle("Restore");

        // Without mounted external storage the list stays empty and the empty header says why.
        if (AppUtils.isExternalStorageMounted(context, true)) {
            loadBackups();
        } else {
            label = (TextView)findViewById(R.id.etbEmptyHeader);
            label.setText("SD Card is not mounted");
        }
        // The adapter is created after loadBackups so its first count reflects the loaded list.
        adapter = new BackupListAdapter();
        setListAdapter(adapter);

        // With the start-restore extra the restore begins at once, with no selection or
        // confirmation in this instance.
        if (getIntent().getBooleanExtra("etb_extra_start_restore", false)) {
            backupPath = getIntent().getStringExtra("etb_extra_backup_file_path");
            runRestoreTask();
        }
    }

    private void loadBackups() {
        // Cleared first so repeated calls, such as after a delete, don't duplicate entries.
        backups.clear();

        BackupManager backupManager = new BackupManager(context);

        final File backupsFolder = new File(backupManager.backupDir);
        if (backupsFolder.isDirectory()) {
            final String[] backupFiles = backupsFolder.list();
            // Names are sorted ascending and then read from the end, so the names that sort last
            // are listed first.
            Arrays.sort(backupFiles);
            // newest backups first
            for (int i = 0; i < backupFiles.length; ++i) {
                final String file = backupFiles[backupFiles.length - i - 1];
                if (file.matches(backupManager.backupPattern)) {
                    try {
                        SimpleDateFormat formatter = new SimpleDateFormat(backupManager.dateFormat);
                        // The date is read from the characters right after the prefix, taking as
                        // many characters as the date pattern string has; this lines up only when
                        // each pattern field formats to the same width as its pattern letters.
                        // Names that fail to parse are skipped.
                        Date date = formatter.parse(file.substring(
                                backupManager.backupPrefix.length(),
                                backupManager.backupPrefix.length() + backupManager.dateFormat.length()));
                        String fullPath = backupManager.backupDir + "/" + file;
                        // Size is read from disk for the row label; a file removed since list()
                        // reports 0.
                        long size = new File(fullPath).length();
                        backups.add(new RestoreEntry(fullPath, date, size));
                    } catch (ParseException exc) {
                        // do not list
                    }
                }
            }
        }
    }

    private void showNoSelectionDialog() {
        AppUtils.showMessageDialog(this, "4W Job Manager Restore", "Please select a backup set",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                    }
                });
    }

    /**
     * The id is the long-clicked row's item id, which the adapter sets equal to its position, so
     * it indexes backups directly.
     */
    private void deleteBackup(final Long id) {
        final DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        final RestoreEntry entry = backups.get(id.intValue());
                        new File(entry.path).delete();
                        // After deleting, the list is reloaded from disk and the selection
                        // cleared, because positions after the deleted row shift up by one.
                        loadBackups();
                        backupList.clearChoices();
                        adapter.notifyDataSetChanged();
                        break;
                }
            }
        };

        AppUtils.showYesNoDialog(context, "Delete Backup Set", "Are you sure?", onClickListener);
    }

    private void confirmRestore() {
        AppUtils.showYesNoDialog(this, "4W Job Manager Restore", "\nNOTE: Restore will overwrite all current data.\n\nAre you sure?",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                startRestore();
                                break;
                        }
                    }
                });
    }

    /**
     * Sends the checked backup's path to etbMain under the same extras onCreate reads to start a
     * restore; CLEAR_TOP closes the activities above an existing etbMain.
     */
    private void startRestore() {
        final String path = backups.get(backupList.getCheckedItemPosition()).path;
        Intent intent = new Intent(this, etbMain.class);
        intent.putExtra("etb_extra_start_restore", true);
        intent.putExtra("etb_extra_backup_file_path", path);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        overridePendingTransition(0, 0);
    }

    private void runRestoreTask() {
        // Runs on the shared thread pool rather than the default serial executor, so it doesn't
        // queue behind other AsyncTasks.
        restoreTask = (RestoreTask) new RestoreTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private class RestoreTask extends AsyncTask {
        /**
         * Result codes returned by runRestore and read by onRestoreResult; applyRestore reaches
         * them through the restoreTask field.
         */
        Integer resultOk = 0;
        Integer resultMissingFiles = 1;
        Integer resultFailed = 2;
        Integer resultDeferred = 3;

        @Override
        protected Object doInBackground(Object[] objects) {
            return runRestore(objects);
        }

        @Override
        protected void onPostExecute(Object o) {
            onRestoreResult((Integer) o);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(context);
            progressDialog.setIndeterminate(true);
            progressDialog.setMessage("Restore in progress...");
            // Back can dismiss the dialog, but no cancel listener is set, so the task keeps
            // running.
            progressDialog.setCancelable(true);
            progressDialog.show();
        }

        protected Integer runRestore(Object... params) {
            // The database is locked, its sync state reset and the handle released before any file
            // is touched, because the database folder is deleted and replaced below.
            etbApplication.setShutdownCallback((com.belvemex.onthejob.etbApplication.ShutdownCallback) null);
            etbApplication.setDbLocked(true, true);
            etbSyncService.resetSyncState(context, JobQueries.getDatabase(context));
            JobQueries.releaseDatabase(context);
            Integer result = resultOk;

            try {
                // Temp folders are emptied before unpacking so leftovers from an earlier run can't
                // satisfy hasRestoreFiles, and again in finally so they go away whatever the
                // outcome.
                clearRestoreMarkers();
                restoreFiles();
                // The archive must yield both the database file and the preferences folder; if
                // either is missing, no live data is touched and the result is resultMissingFiles.
                if (hasRestoreFiles()) {
                    swapRestoredFiles();
                    AppUtils.removeIllegalCharsFromPrefs(context);
                    result = applyRestore();
                } else {
                    result = resultMissingFiles;
                }
            } catch (Exception exc) {
                exc.printStackTrace();
                result = resultFailed;
            } finally {
                clearRestoreMarkers();
            }

            // Only a full success resets sync state again and clears the post-process flag; the
            // database is unlocked on every path.
            if (result == resultOk) {
                finishRestore(context, JobQueries.getDatabase(context));
            }

            etbApplication.setDbLocked(false);
            return result;
        }

        protected void onRestoreResult(Integer result) {
            // The dialog may already be dismissed by the user, and dismiss can throw if its window
            // is gone, hence both guards.
            if (progressDialog != null && progressDialog.isShowing()) {
                try { progressDialog.dismiss(); } catch (Exception exc) {}
                progressDialog = null;
            }

            String message;
            // A deferred result stores a flag in shared preferences and returns without any dialog
            // or navigation.
            if (result == resultDeferred) {
                final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                prefs.edit().putBoolean("preferences_requires_restore_post_process", true).commit();
                return;
            }

            message = "Invalid Internal Result";
            if (result == resultOk) {
                message = "Restore completed successfully";
                // Tells the sync service that a local restore finished, only on success.
                etbSyncService.startSyncAction(context, "etb_extra_sync_action_local_restore_done");
            } else if (result == resultMissingFiles) {
                message = "Error: Backup file does not contain key application files\n\nRestore failed";
            } else if (result == resultFailed) {
                message = "Restore failed";
            }

            AppUtils.showMessageDialog(context, "4W Job Manager Restore", message,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Whatever the result, closing the message returns to etbMain.
                            Intent intent = new Intent(context, etbMain.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                            overridePendingTransition(0, 0);
                        }
                    });
        }
    }

    /**
     * Resets sync state on the given database and removes the deferred post-process flag; static,
     * so it needs only a context and an open database, not this activity.
     */
    public static void finishRestore(Context context, SQLiteDatabase database) {
        etbSyncService.resetSyncState(context, database);
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().remove("preferences_requires_restore_post_process").commit();
    }

    private void restoreFiles() {
        BackupManager backupManager = new BackupManager(context);
        backupManager.begin(backupPath);

        // The two replacements map the archive's internal and external names to the temp folders,
        // so the unzip writes into those folders rather than the live ones.
        backupManager.addReplacement(backupManager.internalName, backupManager.tempDir);
        backupManager.addReplacement(backupManager.externalName, backupManager.externalTempDir);
        backupManager.unzip(null);
    }

    private boolean hasRestoreFiles() {
        BackupManager backupManager = new BackupManager(context);
        return AppUtils.checkFileExists(context, backupManager.tempDbFile, false) &&
                AppUtils.checkFileExists(context, backupManager.tempPrefsDir, false);
    }

    private boolean swapRestoredFiles() {
        BackupManager backupManager = new BackupManager(context);

        // The live databases folder is deleted first because File.renameTo onto an existing
        // directory can fail.
        AppUtils.deleteExternalFileForced(context, backupManager.databasesDir, false, false);
        boolean result = new File(backupManager.tempDatabasesDir).renameTo(new File(backupManager.databasesDir));
        // Preferences and external data are moved as folder contents into the existing live
        // folders instead of replacing the folders.
        AppUtils.moveDirectoryContent(
                context, backupManager.tempPrefsDir, backupManager.sharedPrefsDir, false);
        AppUtils.moveDirectoryContent(
                context, backupManager.externalTempDir, backupManager.dataDir, false);
        return result;
    }

    private int applyRestore() {
        etbApplication.refreshDrawerPictures();

        // runUpgrade's 0 maps to resultOk and 2 to resultDeferred; any other value, such as 1,
        // maps to resultFailed.
        int result = OnTheJobDbHelper.runUpgrade(context, false);
        if (result == 0) {
            // Event and contact syncing run only after a successful upgrade.
            EventSyncManager.syncAndroidEventsWithOptions(this, null, false, true);
            ContactSync.matchContacts(this, null, false);
            return restoreTask.resultOk;
        } else if (result == 2) {
            return restoreTask.resultDeferred;
        }
        return restoreTask.resultFailed;
    }

    private void clearRestoreMarkers() {
        BackupManager backupManager = new BackupManager(context);
        // Removes both the internal and the external temp folder used by restoreFiles.
        AppUtils.deleteExternalFileForced(context, backupManager.tempDir, false, false);
        AppUtils.deleteExternalFileForced(context, backupManager.externalTempDir, false, false);
    }

    private void showItemMenu(long id) {
        ContextMenu2 contextMenu = new ContextMenu2(context, menuListener);
        contextMenu.setTitle("Action");
        // The long-clicked row id travels as the menu's first id and returns to onMenuAction as
        // firstId.
        contextMenu.setFirstId(id);
        contextMenu.addItem(MAIN_MENU_BACKUP_DELETE, 0, "Delete Backup Set", R.drawable.delete);
        contextMenu.show();
    }

    /**
     * Returns true only for the delete item; any other id is ignored and returns false.
     */
    public boolean onMenuAction(int itemId, long firstId, long secondId, long thirdId, String tag) {
        boolean result = false;
        switch (itemId) {
            case MAIN_MENU_BACKUP_DELETE:
                deleteBackup(firstId);
                result = true;
                break;
        }
        return result;
    }

    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            // Redraws the rows so getView moves the check mark to the newly checked position.
            adapter.notifyDataSetChanged();
        }
    };

    AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
            showItemMenu(l);
            // Returning true consumes the long press so it isn't also handled as a click.
            return true;
        }
    };

    ContextMenu2.ActionListener menuListener = new ContextMenu2.ActionListener() {
        @Override public void onItemSelected(Context context, int itemId, long firstId, long secondId, long thirdId, String tag) {
            onMenuAction(itemId, firstId, secondId, thirdId, tag);
        }
    };

    View.OnClickListener restoreClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // -1 is the ListView value meaning no row is checked.
            if (backupList.getCheckedItemPosition() == -1) {
                showNoSelectionDialog();
            } else {
                confirmRestore();
            }
        }
    };

    View.OnClickListener cancelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            finish();
        }
    };

    public class RestoreEntry {
        public String path = null;
        public Date date = null;
        public long sizeBytes = 0;

        public RestoreEntry(String path2, Date date2, long sizeBytes2) {
            path = path2;
            date = date2;
            sizeBytes = sizeBytes2;
        }
    }

    public class BackupListAdapter extends BaseAdapter {

        public Object getItem(int i) {
            return getEntry(i);
        }

        public long getItemId(int i) {
            return i;
        }

        /**
         * Rows are recycled: a non-null view is reused and every field is reset, so nothing
         * carries over from the row it showed before.
         */
        public View getView(int i, View view, ViewGroup viewGroup) {
            View v = view;
            if (v == null) {
                v = inflater.inflate(R.layout.etb_restore_item, viewGroup, false);
            }
            final RestoreEntry itemData = backups.get(i);
            TextView itemText;

            itemText = (TextView) v.findViewById(android.R.id.text1);
            itemText.setText(AppUtils.formatDate(context, itemData.date.getTime(), false));

            itemText = (TextView) v.findViewById(android.R.id.text2);
            // Bytes are truncated to whole KB, then shown as KB below 1000 KB, MB with two
            // decimals below 10240 KB, and whole MB above; e.g. 512000 bytes gives "500 KB",
            // 2097152 bytes is 2048 KB giving "2.00 MB", 1000 KB gives "0.98 MB", and 20480 KB
            // gives "20 MB".
            final long sizeKb = itemData.sizeBytes / 1024;
            if (sizeKb < 1000) {
                itemText.setText("" + sizeKb + " KB");
            } else if (sizeKb < 10240) {
                final DecimalFormat decimalFormat = new DecimalFormat("0.00");
                final double sizeMb = sizeKb / 1024.0;
                itemText.setText("" + decimalFormat.format(sizeMb) + " MB");
            } else {
                itemText.setText("" + (sizeKb / 1024) + " MB");
            }

            CheckedTextView checkMark = (CheckedTextView) v.findViewById(R.id.checkMark);
            // The check mark mirrors the ListView's single checked position.
            checkMark.setChecked(backupList.getCheckedItemPosition() == i);

            return v;
        }

        public int getCount() {
            return backups.size();
        }

        public RestoreEntry getEntry(int i) {
            return backups.get(i);
        }
    }


}
