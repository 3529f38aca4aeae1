/*
 * Shows a collapsible "files attached" header and, when expanded, one row per file in a record's
 * folder, while mirroring each listed or newly attached file into a tbtFiles row. bindFileSet must
 * run first, because it stores the table, field, set id and folder path that every later refresh,
 * attach and detach reads. Adding goes from the header button through a storage permission check
 * to FileChooserActivity. The host activity then hands the result to attachFromIntent, whose
 * AsyncTask copies the picked files into the folder and refreshes the list when it finishes.
 * Long-pressing a row opens a detach menu, unless an item actions view takes the long press
 * instead.
 */
package com.belvemex.onthejob.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belvemex.onthejob.AppUtils;
import com.belvemex.onthejob.ContextMenu2;
import com.belvemex.onthejob.JobQueries;
import com.belvemex.onthejob.R;
import com.belvemex.onthejob.SyncDatabase;
import com.belvemex.onthejob.filechooser.FileChooserActivity;
import com.belvemex.onthejob.filechooser.FileNameUtils;
import com.belvemex.onthejob.filechooser.FileRowBuilder;
import com.belvemex.onthejob.permissions.PermissionCallback;
import com.belvemex.onthejob.permissions.Permissions;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

public class etbFiles extends FrameLayout
{
    private String logTag = "etbFiles";
    private Context context;
    private boolean initialized = false;
    private LayoutInflater inflater;
    private boolean editable = true;
    protected FileAttachListener attachListener = null;
    private View itemActionsView = null;
    private boolean confirmDelete = true;
    /**
     * Static, so all instances share one builder, and each new instance's init replaces it with
     * one built on its own context.
     */
    private static FileRowBuilder fileRowBuilder;

    // These fields are set by bindFileSet()
    private String fileSetTable;
    /**
     * Holds the tableField argument of bindFileSet, the name written to and matched in tbtFiles
     * rows; fileSetTable holds the tableName argument, which is used for the folder path and the
     * attachment flags.
     */
    private String tableName;
    private String chatPartyType;
    private String chatGroupUuid;
    /**
     * Zero means no record yet: getFiles then lists nothing and chooseFile does not open the
     * chooser.
     */
    private Long fileSetId = 0L;
    private String folderPath;
    private boolean expanded = false;
    private boolean addHidden;
    private int requestCode;
    /**
     * Result of the last getFiles, sorted by name ignoring case; row tags and detach indexes are
     * positions in this array, and it is null without storage permission or while fileSetId is not
     * positive.
     */
    private File[] files;

    // Controls
    private View expandContainer, expandMinimizedIcon, expandMaximizedIcon, addButton, headerDivider;
    private TextView headerText;
    private LinearLayout listContainer;

    public etbFiles(Context context) {
        super(context);
        init(context);
    }

    public etbFiles(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public etbFiles(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * The initialized guard keeps a second call from inflating the layout twice and wiring the
     * listeners again.
     */
    private void init(Context context) {
        if (!initialized) {
            this.context = context;
            fileRowBuilder = new FileRowBuilder(context);
            this.inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            inflater.inflate(R.layout.etb_files, this);
            expandContainer = findViewById(R.id.expandContainer);
            expandMinimizedIcon = findViewById(R.id.imgExpanderMinimized);
            expandMaximizedIcon = findViewById(R.id.imgExpanderMaximized);
            addButton = findViewById(R.id.headerAdd);
            headerDivider = findViewById(R.id.headerDivider);
            headerText = (TextView)findViewById(R.id.headerText);
            listContainer = (LinearLayout) findViewById(R.id.listContainer);
            expandContainer.setOnClickListener(expandClickListener);
            headerText.setOnClickListener(expandClickListener);
            addButton.setOnClickListener(addClickListener);
            initialized = true;
        }
    }

    /**
     * A listener that is absent or returns false from canAttachFiles makes detach update
     * attachment flags and start a sync; onExpandedChanged reports both user toggles and the
     * automatic expand after the first files are attached.
     */
    public interface FileAttachListener {
        boolean canAttachFiles();
        void onAttachRequested();
        void onFilesUpdated();
        void onExpandedChanged(long fileSetId, boolean expanded);
    }

    public void setOnAttachFileListener(FileAttachListener listener) {
        this.attachListener = listener;
    }

    /**
     * Drops the attach listener, so a discarded view no longer calls back into its activity.
     */
    public void release() {
        this.attachListener = null;
    }
    /**
     * A non-null view receives every long press on this widget and its current children, and
     * passing null clears those long-click listeners again; rows built later get
     * fileLongClickListener, which forwards to the same view.
     */
    public void setItemActionsView(View view) {
        itemActionsView = view;
        AppUtils.setLongClickListenerRecursive(this,
                (itemActionsView == null ? null : new OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        if (itemActionsView != null) {
                            itemActionsView.performLongClick();
                            return true;
                        }
                        return false;
                    }
                }));
    }

    public void setConfirmItemDelete(boolean confirmDelete) {
        this.confirmDelete = confirmDelete;
    }

    public boolean hasFiles() {
        return (files != null && files.length > 0);
    }

    /**
     * Returns false both without storage permission and when the folder is missing or empty, since
     * File.list returns null for a directory that does not exist.
     */
    public static final boolean hasExternalFiles(String tableName, Long tableId, Context context) {
        if (!Permissions.hasTopicPermissions(context, "perm_topic_external_storage"))
            return false;
        String path = AppUtils.getRecordDirPath(tableName, tableId);
        String[] fileNames = new File(path).list();
        return fileNames != null && fileNames.length > 0;
    }

    /**
     * Returns null without permission or when the folder cannot be listed, and an empty array
     * comes back unchanged; names are sorted case-sensitively before the folder path is prefixed,
     * so "B.txt" comes before "a.txt".
     */
    public static final String[] listFilePaths(String tableName, Long tableId, Context context) {
        if (!Permissions.hasTopicPermissions(context, "perm_topic_external_storage"))
            return null;
        String path = AppUtils.getRecordDirPath(tableName, tableId);
        String[] fileNames = new File(path).list();
        if (fileNames != null && fileNames.length > 0) {
            Arrays.sort(fileNames);
            for (int i = 0; i < fileNames.length; i++)
                fileNames[i] = path + "/" + fileNames[i];
        }
        return fileNames;
    }

    public final void setEditable(boolean editable) {
        this.editable = editable;
    }

    /**
     * Not a plain list refresh: it runs the permission check, which on grant goes on to chooseFile
     * and opens the file chooser.
     */
    public void refreshIfInitialized() {
        if (initialized)
            requestStoragePermission();
    }

    public boolean bind(String tableName, String tableField, Long tableFieldId) {
        // 62101 is the request code the chooser result carries back to the host activity.
        return bindFileSet(tableName, tableField, null, tableFieldId, null, false, false, 62101);
    }

    public boolean bindWithFlags(String tableName, String tableField, Long tableFieldId, boolean expanded, boolean addHidden) {
        return bindFileSet(tableName, tableField, null, tableFieldId, null, expanded, addHidden, 62101);
    }

    /**
     * Clears the cached files before refreshing, so a failed listing never leaves the previous
     * record's files in place; returns whether the new folder holds any file.
     */
    public boolean bindFileSet(String tableName, String tableField, String chatPartyType, Long fileSetId, String chatGroupUuid, boolean fileSetExpanded, boolean addHidden, int requestCode) {
        this.fileSetTable = tableName;
        this.tableName = tableField;
        this.chatPartyType = chatPartyType;
        this.chatGroupUuid = chatGroupUuid;
        this.fileSetId = fileSetId;
        this.expanded = fileSetExpanded;
        this.addHidden = addHidden;
        this.requestCode = requestCode;
        this.files = null;
        // The folder is derived from the tableName argument and the set id, not from tableField.
        folderPath = AppUtils.getRecordDirPath(tableName, fileSetId);
        addButton.setVisibility(addHidden ? View.GONE : View.VISIBLE);
        return refreshFileList();
    }

    /**
     * Rebuilds the header, and the rows only when expanded; it still returns whether any file
     * exists while collapsed.
     */
    private boolean refreshFileList() {
        this.files = getFiles();
        boolean hasFiles = (this.files != null && this.files.length > 0);
        int fileCount = (hasFiles ? this.files.length : 0);
        // For example, null files or an empty folder keep "Attached files", one file gives "1 File
        // attached", and three give "3 Files attached".
        String headerTitle = "Attached files";
        if (this.files != null) {
            if (fileCount == 1) headerTitle = "1 File attached";
            else if (fileCount > 1) headerTitle = fileCount + " Files attached";
        }
        headerText.setText(headerTitle);
        headerDivider.setVisibility(fileCount != 0 && expanded ? View.VISIBLE : View.GONE);
        expandMinimizedIcon.setVisibility(expanded ? View.GONE : View.VISIBLE);
        expandMaximizedIcon.setVisibility(expanded ? View.VISIBLE : View.GONE);
        this.listContainer.removeAllViews();
        if (expanded && hasFiles) {
            int counter = 1;
            for (File f : files) {
                // Each expanded refresh re-syncs every file's tbtFiles row, so files placed in the
                // folder by other means get rows too.
                saveFileRecord(this.context, f, f.lastModified(), tableName, chatPartyType, fileSetId, chatGroupUuid);
                View fileRow = fileRowBuilder.bindView(f, null, listContainer, tableName, fileSetId, false, 0);
                fileRow.setTag(f);
                // The zero-based position is stored so the long-press handler can find the file in
                // files.
                fileRow.setTag(R.id.id, counter-1);
                fileRow.setOnClickListener(fileClickListener);
                fileRow.setOnLongClickListener(fileLongClickListener);
                this.listContainer.addView(fileRow);
                // Dividers go only between rows: with three files, one follows the first row and
                // one the second, and none follows the last.
                if (counter < fileCount) {
                    inflater.inflate(R.layout.etb_horizontal_divider, listContainer);
                }
                ++counter;
            }
        }
        return hasFiles;
    }

    /**
     * Returns null without storage permission, while fileSetId is not positive, and when the
     * folder does not exist.
     */
    private File[] getFiles() {
        if (!Permissions.hasTopicPermissions(context, "perm_topic_external_storage"))
            return null;
        File[] files = null;
        if (this.fileSetId > 0) {
            files = new File(folderPath).listFiles();
            if (files != null && files.length > 0) {
                Arrays.sort(files, new Comparator<File>() {
                    @Override
                    public int compare(File lhs, File rhs) {
                        return compareFileNames(lhs, rhs);
                    }
                    public int compareFileNames(File lhs, File rhs) {
                        // Lower-casing makes the order ignore case, so "b.txt" sorts after
                        // "A.txt".
                        return lhs.getName().toLowerCase().compareTo(rhs.getName().toLowerCase());
                    }
                });
            }
        }
        return files;
    }

    /**
     * Compares the cached array with a fresh listing element by element; two null results count as
     * unchanged.
     */
    public boolean filesChanged() {
        return !Arrays.equals(files, getFiles());
    }

    public void refresh() {
        refreshFileList();
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
        refreshFileList();
    }

    private void requestStoragePermission() {
        Permissions.checkTopic(this.context, "perm_topic_external_storage", null,
                new PermissionCallback() {
                    @Override
                    public void onGranted() {
                        chooseFile();
                    }
                });
    }

    /**
     * With no record yet, the listener gets a chance to act, but this call still stops with an
     * error log, because the chooser only opens once bindFileSet has supplied a nonzero set id.
     * The context is cast to Activity so the result can come back through startActivityForResult.
     */
    private void chooseFile() {
        if (this.fileSetId == 0L && attachListener != null)
            attachListener.onAttachRequested();
        if (this.fileSetId == 0L) {
            Log.e(logTag + "->chooseFile", "mFileSetId is zero");
            return;
        }
        Intent intent = new Intent(this.context, FileChooserActivity.class);
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        ((Activity)this.context).startActivityForResult(intent, requestCode);
    }

    /**
     * Copies the files named in an Intent into the folder on a background thread, behind a
     * non-cancelable progress dialog, then refreshes on the UI thread.
     */
    private class AttachFilesTask extends AsyncTask<Object, Void, Integer> {
        Integer successResult = Integer.valueOf(0);
        Integer failureResult = Integer.valueOf(1);
        Intent intent;
        private ProgressDialog progressDialog;

        public AttachFilesTask(Intent intent) { this.intent = intent; }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            this.progressDialog = new ProgressDialog(etbFiles.this.context);
            this.progressDialog.setIndeterminate(true);
            this.progressDialog.setMessage("Attaching...");
            this.progressDialog.setCancelable(false);
            this.progressDialog.show();
        }
        @Override
        protected Integer doInBackground(Object... params) { return attachInBackground(params); }

        @Override
        protected void onPostExecute(Integer result) { onAttachFinished(result); }

        protected Integer attachInBackground(Object... objects) {
            return (attachIntentFiles(this.intent) ? successResult : failureResult);
        }

        protected void onAttachFinished(Integer result) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            if (result == successResult) {
                // The count is taken before the refresh, so a change from no files to some files
                // can be spotted afterwards.
                int filesCount = etbFiles.this.hasFiles() ? etbFiles.this.files.length : 0;
                etbFiles.this.refreshFileList();
                if (etbFiles.this.attachListener != null) {
                    etbFiles.this.attachListener.onFilesUpdated();
                    // Expansion is set after refreshFileList has already run, and only when a
                    // listener exists, which is then told of the new state.
                    if (filesCount == 0 && etbFiles.this.hasFiles() && etbFiles.this.files.length > 0) {
                        etbFiles.this.expanded = true;
                        etbFiles.this.attachListener.onExpandedChanged(etbFiles.this.fileSetId, etbFiles.this.expanded);
                    }
                }
            }
        }

        @SuppressLint("NewApi")
        private boolean attachIntentFiles(Intent intent) {
            // URIs come from three places: the Intent's data URI, EXTRA_STREAM, and on API 16 and
            // later ClipData.
            Uri uri = intent.getData();
            ArrayList<Uri> uriList = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            // URIs delivered through ClipData take precedence over Intent.EXTRA_STREAM.
            try {
                // Any exception while reading ClipData is swallowed and leaves the EXTRA_STREAM
                // list in place.
                if (Build.VERSION.SDK_INT >= 16) {
                    ClipData clipData = intent.getClipData();
                    ArrayList<Uri> uriList2 = new ArrayList<Uri>();
                    if (clipData != null && clipData.getItemCount() > 0) {
                        for (int i = 0; i < clipData.getItemCount(); i++)
                            uriList2.add(clipData.getItemAt(i).getUri());
                    }
                    // For example, an Intent with two ClipData items and one EXTRA_STREAM URI
                    // attaches only the two ClipData files; an empty ClipData keeps EXTRA_STREAM.
                    if (uriList2.size() > 0) {
                        uriList = new ArrayList<Uri>(uriList2);
                    }
                }
            }
            catch (Exception ex) {}
            if (uri == null && (uriList == null || uriList.size() == 0))
                return false;
            // The data URI is used only when no list URI exists, and it is ignored when both are
            // present.
            if (uri != null && (uriList == null || uriList.size() == 0)) {
                uriList = new ArrayList<Uri>();
                uriList.add(uri);
            }
            // Ensuring the parent of a path inside the folder creates the folder itself; false
            // aborts before any copy.
            if (!AppUtils.ensureParentDirectory(etbFiles.this.context, etbFiles.this.folderPath + "/a.a", true))
                return false;
            boolean actionComplete = false;
            for (Uri currentUri : uriList) {
                AppUtils.FileDetails fd = AppUtils.getFileDetails(currentUri, etbFiles.this.context);
                // Only the last path component of the reported name is kept, and "." and ".." are
                // skipped, so the copy always lands directly in the folder.
                String fileName = (fd.name == null ? null : new File(fd.name).getName());
                if (".".equals(fileName) || "..".equals(fileName))
                    continue;
                String path = etbFiles.this.folderPath + "/" + fileName;
                // On a name clash with "report.pdf", name becomes ".../report" and ext ".pdf", and
                // the loop tries "report_1.pdf", "report_2.pdf" and so on until one is free;
                // "README" becomes "README_1".
                if (AppUtils.checkFileExists(etbFiles.this.context, path, false)) {
                    int dotPos = path.lastIndexOf('.');
                    // Only a dot within the file name itself can start an extension.
                    if (dotPos <= path.lastIndexOf('/'))
                        dotPos = -1;
                    String name = (dotPos > 0 ? path.substring(0, dotPos) : path);
                    String ext = (dotPos > 0 ? path.substring(dotPos) : "");
                    // A trailing lone dot is not treated as an extension, so "notes." becomes
                    // "notes._1".
                    if (ext.length() == 1 || name.replace(".", "").length() == 0) {
                        name = name + ext;
                        ext = "";
                    }
                    int counter = 1;
                    while (AppUtils.checkFileExists(etbFiles.this.context, name + "_" + counter + ext, false)) {
                        counter++;
                    }
                    path = name + "_" + counter + ext;
                }
                // URIs whose source is neither FILE nor CONTENT are skipped without a tbtFiles
                // row.
                if (fd.source == AppUtils.FileDetails.SourceType.FILE) {
                    // A file-sourced URI without a path or name ends the whole loop, returning
                    // whether any earlier URI was copied.
                    if (fd.path == null || fd.name == null)
                        return actionComplete;
                    AppUtils.copyFile(etbFiles.this.context, fd.path, path, true);
                }
                else if (fd.source == AppUtils.FileDetails.SourceType.CONTENT)
                    AppUtils.copyUriToFile(etbFiles.this.context, currentUri, path, fd.lastModified);
                else
                    continue;
                // True once at least one file is copied; the row is saved with the source's
                // modification time, which becomes tbflFileDate when it is positive.
                actionComplete = true;
                File f = new File(path);
                saveFileRecord(etbFiles.this.context, f, fd.lastModified, etbFiles.this.tableName,
                        etbFiles.this.chatPartyType, etbFiles.this.fileSetId, etbFiles.this.chatGroupUuid);
            }
            return actionComplete;
        }
    }

    /**
     * Null data, for example from a cancelled chooser, is ignored; the thread pool executor lets
     * this task run alongside other AsyncTasks instead of queueing behind them.
     */
    public void attachFromIntent(Intent data) {
        if (data != null) {
            AttachFilesTask task = new AttachFilesTask(data);
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Matches a file row by table field and set id written into the clause text, with the file
     * name bound as the single ? argument.
     */
    public static String buildFileWhereClause(String tableField, long fileSetId) {
        return "tbflTableName = '" + tableField + "' AND " +
                "tbflTableId = " + fileSetId + " AND " +
                "tbflDataType = 'file' AND " +
                "tbflFileName = ?";

    }

    /**
     * Updates or inserts the file's tbtFiles row through SyncDatabase. An existing row is updated
     * only when its stored filesystem date differs from the file's current lastModified, so
     * refreshes of unchanged files write nothing. New rows also get the identifying columns.
     */
    public static void saveFileRecord(Context context, File file, long modified, String tableName, String chatPartyType, Long fileSetId, String chatGroupUuid) {
        SQLiteDatabase db = JobQueries.getDatabase(context);
        ContentValues cv = new ContentValues();
        cv.put("tbflFileSize", file.length());
        // A positive modified value wins; zero or less falls back to the file's own timestamp.
        cv.put("tbflFileDate", (modified > 0 ? modified : file.lastModified()));
        cv.put("tbflFileFsDate", file.lastModified());
        String[] whereArgs = new String[] { file.getName() };
        Cursor c = db.query("tbtFiles", null,
                buildFileWhereClause(tableName, fileSetId), whereArgs, null, null, null);
        if (c.moveToFirst()) {
            long fileModDate = c.getLong(c.getColumnIndex("tbflFileFsDate"));
            if (file.lastModified() != fileModDate) {
                long recordId = c.getLong(c.getColumnIndex("_id"));
                String where = "_id = " + recordId;
                SyncDatabase.updateSynced(context, db, "tbtFiles", cv, where, null);
            }
        }
        else {
            cv.put("tbflTableName", tableName);
            cv.put("tbflChatPartyType", chatPartyType);
            cv.put("tbflTableId", fileSetId);
            cv.put("tbflChatGroupUuid", chatGroupUuid);
            cv.put("tbflDataType", "file");
            cv.put("tbflFileName", file.getName());
            SyncDatabase.insertSynced(context, db, "tbtFiles", null, cv);
        }
        c.close();
    }

    /**
     * With confirmDelete false the file is detached at once; otherwise only the dialog's positive
     * button detaches it.
     */
    private void confirmDetach(final Long index) {
        if (!confirmDelete)
            detachFile(index);
        else {
            AppUtils.showYesNoDialog(context, "Detach File", "Are you sure?",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == DialogInterface.BUTTON_POSITIVE)
                                detachFile(index);
                        }
                    });
        }
    }

    private void detachFile(Long index) {
        // index must be a position in files from the last refresh.
        File file = this.files[index.intValue()];
        AppUtils.deleteFileAndAttachment(this.context, file, true);
        refreshFileList();
        // When no listener can attach files, the record's attachment flags are updated once the
        // last file is gone, and a sync is started after any detach.
        if (attachListener == null || !attachListener.canAttachFiles()) {
            if (files == null || files.length == 0)
                JobQueries.updateAttachmentFlags(this.context, fileSetTable, this.fileSetId);
            AppUtils.autoSendSync(context);
        }
    }

    View.OnClickListener expandClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            expanded = ! expanded;
            refreshFileList();
            if (attachListener != null)
                attachListener.onExpandedChanged(fileSetId, expanded);
        }
    };

    private void onAddClicked() {
        if (!editable) AppUtils.showNoChangesToast(context);
        else requestStoragePermission();
    }

    View.OnClickListener addClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onAddClicked();
        }
    };

    View.OnClickListener fileClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The row tag holds the File set in refreshFileList.
            etbFiles.openFile((File)v.getTag(), etbFiles.this.context);
        }
    };

    View.OnLongClickListener fileLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            if (itemActionsView != null) {
                itemActionsView.performLongClick();
            }
            else {
                // The R.id.id tag holds the row position, used here to look up the name shown as
                // the menu title.
                int index = (Integer)v.getTag(R.id.id);
                String name = files[index].getName();
                showFileMenu(index, name);
            }
            return true;
        }
    };

    public static void openFile(File file, Context context) {
        String title = "Open using...";
        Intent i = new Intent(Intent.ACTION_VIEW);
        Uri uri = Uri.fromFile(file);
        String mimeType = FileNameUtils.getMimeType(file);
        if (mimeType == null) {
            i.setDataAndType(uri, "*/*");
            title = "Unknown type. Try using...";
        }
        else {
            i.setDataAndType(uri, mimeType);
            if (!AppUtils.hasActivityFor(context, i)) {
                i.setDataAndType(uri, "*/*");
                title = "Unknown type. Try using...";
            }
        }
        if (AppUtils.hasMultipleActivitiesFor(context, i))
            context.startActivity(Intent.createChooser(i, title));
        else {
            String appName = null;
            try {
                appName = AppUtils.getActivityLabel(context, i);
                context.startActivity(i);
            }
            catch (Exception ex) {
                String message = "Sorry, the app '" + appName + "' failed to open this file.";
                message += "\n\nNo other app is available on your device to handle this file.";
                AppUtils.showMessageDialog(context, "Open file", message, null);
            }
        }
    }

    private void showFileMenu(long index, String fileName) {
        ContextMenu2 menu = new ContextMenu2(context, menuListener);
        menu.setTitle(fileName);
        // The row index is handed to the menu, and onMenuItemSelected treats id1 as that index.
        menu.setFirstId(index);
        menu.addItem(10001, 0, "Detach File", R.drawable.page_delete);
        menu.show();
    }

    ContextMenu2.ActionListener menuListener = new ContextMenu2.ActionListener() {
        @Override
        public void onItemSelected(Context context, int itemId, long id1, long id2, long id3, String str) {
            onMenuItemSelected(itemId, id1, id2, id3, str);
        }
    };

    /**
     * Returns true only for 10001, the Detach File item added in showFileMenu; a widget that is
     * not editable shows a toast instead of detaching.
     */
    public boolean onMenuItemSelected(int itemId, long id1, long id2, long id3, String str) {
        if (itemId == 10001) {
            if (!editable)
                AppUtils.showNoChangesToast(context);
            else
                confirmDetach(id1);
            return true;
        }
        return false;
    }
}
