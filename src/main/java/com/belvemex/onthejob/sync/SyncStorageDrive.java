/*
 * Stores app files in the user's Google Drive and reads them back through public download links.
 * Uploads pass a local file through deflate compression and DES encryption into a temporary file.
 * That file is created under a folder pair whose ids are kept in the sync SharedPreferences, then
 * given anyone-reader access so downloadFile can fetch it by id over plain HTTP and reverse both
 * steps. Every Drive call goes through a client built per call from the account name, with
 * 90-second timeouts. Sign-in should be confirmed with checkDriveSignIn, and the folders must
 * exist (createStorageFolders, or writeFileToDrive when needed) before the folder-based listing
 * and move methods find anything.
 */
package com.belvemex.onthejob.sync;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAuthIOException;
import com.google.api.client.googleapis.extensions.android.gms.auth.GooglePlayServicesAvailabilityIOException;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.http.FileContent;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpStatusCodes;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.InputStreamContent;
import com.google.api.client.util.ExponentialBackOff;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.google.api.services.drive.model.GeneratedIds;
import com.google.api.services.drive.model.Permission;
import com.belvemex.onthejob.R;
import com.belvemex.onthejob.AppUtils;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.zip.DeflaterInputStream;
import java.util.zip.InflaterInputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.SecretKeySpec;

/**
 * Holds only static methods and no instance state; the shared state is the preference keys for the
 * two folder ids and the readme id, plus the single temp file path.
 */
public class SyncStorageDrive {
    /**
     * Status codes returned by downloadFile: RESULT_OK after a full decode, RESULT_NOT_FOUND for
     * an HTTP 404, RESULT_ERROR for any other response code or any exception.
     */
    public static int RESULT_OK = 0;
    public static int RESULT_ERROR = 1;
    public static int RESULT_NOT_FOUND = 2;
    /**
     * One fixed path reused by every upload: writeFileToDrive overwrites it, uploads it, then
     * deletes it in its finally block.
     */
    private static final String tempFilePath = AppUtils.getAppDataDirectory() + "/temp/sync/file_upload.tmp";

    /**
     * Probes Drive with the given account and returns true when sign-in works. From an Activity,
     * recoverable failures start the matching UI; from any other context a failed probe posts a
     * notification that opens the sync setup screen instead.
     */
    public static boolean checkDriveSignIn(Context c, String accountName) {
        boolean present = false;
        Activity activity = null;
        if (c instanceof Activity) activity = (Activity) c;
        if (isPlayServicesAvailable(c)) {
            Drive mDriveService = buildDriveService(c, accountName);
            try {
                // Fetching only the root folder's name is a minimal authenticated request;
                // reaching the next line means the credential was accepted.
                mDriveService.files().get("root").setFields("name").execute();
                present = true;
            } catch (GooglePlayServicesAvailabilityIOException e) {
                if (activity != null) {
                    int statusCode = e.getConnectionStatusCode();
                    showPlayServicesDialog(activity, statusCode);
                }
            } catch (UserRecoverableAuthIOException e) {
                if (activity != null) {
                    Intent authIntent = e.getIntent();
                    // The consent screen's result returns to the calling Activity's
                    // onActivityResult under request code 59101; present stays false for this
                    // call.
                    activity.startActivityForResult(authIntent, 59101);
                }
            } catch (GoogleAuthIOException e) {
            } catch (IOException e) {
                if (e instanceof GoogleJsonResponseException) {
                    int statusCode = ((GoogleJsonResponseException) e).getStatusCode();
                    // A 404 means the request got past authentication, so the account still counts
                    // as signed in.
                    if (404 == statusCode) present = true;
                    else e.printStackTrace();
                }
                else e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            if (activity != null) checkPlayServices(activity);
            // Returns before the notification block, so no notification is posted or cancelled
            // when Play Services is missing.
            return false;
        }

        // Set up a notification if not present
        Context appC = c.getApplicationContext();
        NotificationManager notificationManager = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification id 21 is used both to post and to cancel, so a later successful check, or
        // any check made from an Activity, clears an earlier sign-in request.
        if (!present && activity == null) { // not called from an activity, so notify instead
            // Tapping opens etbSyncSetup with etb_extra_start_sync_login set and dismisses the
            // notification; FLAG_CANCEL_CURRENT replaces any earlier PendingIntent so the extra is
            // current, and SyncMsg is the channel id.
            Notification notification =
                    new android.support.v4.app.NotificationCompat.Builder(appC, "SyncMsg")
                    .setSmallIcon(android.R.drawable.stat_notify_error)
                    .setLargeIcon(BitmapFactory.decodeResource(c.getResources(), R.drawable.tower))
                    .setContentTitle("Sync Sign-in Request")
                    .setContentText(accountName)
                    .setWhen(System.currentTimeMillis())
                    .setContentIntent(
                            PendingIntent.getActivity(c, 0, new Intent(appC, etbSyncSetup.class)
                                    .putExtra("etb_extra_start_sync_login", true),
                                    PendingIntent.FLAG_CANCEL_CURRENT)
                    )
                    .setAutoCancel(true)
                    .build();
            notificationManager.notify(21, notification);
        } else { // signed in, or called from an activity: remove notification
            notificationManager.cancel(21);
        }

        return present;
    }

    /**
     * Only ConnectionResult.SUCCESS counts; any other status, resolvable or not, gives false.
     */
    private static boolean isPlayServicesAvailable(Context context) {
        int status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
        if (status == ConnectionResult.SUCCESS) return true;
        return false;
    }

    // shows the Play Services error dialog if the user can resolve the error
    private static void checkPlayServices(Activity activity) {
        GoogleApiAvailability api = GoogleApiAvailability.getInstance();
        int status = api.isGooglePlayServicesAvailable(activity);
        // Non-resolvable statuses show nothing, so the caller only sees the false result.
        if (api.isUserResolvableError(status)) {
            showPlayServicesDialog(activity, status);
        }
    }

    private static void showPlayServicesDialog(final Activity activity, final int status) {
        int resKey = 59102;
        GoogleApiAvailability api = GoogleApiAvailability.getInstance();
        // The dialog uses request code 59102, so its outcome reaches the Activity's
        // onActivityResult under that code.
        api.getErrorDialog(activity, status, resKey).show();
    }

    /**
     * Builds a new Drive client on every call; nothing is cached, so each public method always
     * uses the account name it was given.
     */
    private static Drive buildDriveService(Context c, String accountName) {
        // Build credential
        Collection<String> driveScopes = Collections.singletonList("https://www.googleapis.com/auth/drive.file");
        // The drive.file scope limits access to files this app creates or opens, which is why
        // every method here works on its own folders and uploads.
        GoogleAccountCredential credential =
                GoogleAccountCredential.usingOAuth2(c, driveScopes)
                .setBackOff(new ExponentialBackOff())
                .setSelectedAccountName(accountName);

        // Build and return the service
        HttpTransport httpTransport = AndroidHttp.newCompatibleTransport();
        com.google.api.client.json.gson.GsonFactory jsonFactory = com.google.api.client.json.gson.GsonFactory.getDefaultInstance();
        // The credential is wrapped rather than passed directly so every request also gets the
        // longer timeouts.
        return new Drive.Builder(httpTransport, jsonFactory, createTimeoutInitializer(credential))
                .setApplicationName("4W Job Manager")
                .build();
    }

    /**
     * Decorates an initializer with 90-second connect and read timeouts.
     */
    private static HttpRequestInitializer createTimeoutInitializer(final HttpRequestInitializer requestInitializer) {
        return new HttpRequestInitializer() {
            @Override
            public void initialize(HttpRequest httpRequest) throws IOException {
                requestInitializer.initialize(httpRequest); // first: delegate to the wrapped initializer
                // Timeouts are set after delegation so these 90000 ms values are the ones in
                // effect, whatever the wrapped initializer sets.
                int timeoutMillis = 90000;
                httpRequest.setConnectTimeout(timeoutMillis);
                httpRequest.setReadTimeout(timeoutMillis);
            }
        };
    }

    /**
     * Ensures the top folder, the My Files folder inside it and the readme exist, reusing stored
     * ids while those folders are still usable. Returns false only when a folder could not be
     * found or created; a failed readme upload is just logged.
     */
    public static boolean createStorageFolders(Context c, String accountName) {
        SharedPreferences p = SyncUtil.getPreferences(c);
        Drive mDriveService = buildDriveService(c, accountName);
        String topFolderId = p.getString("key_storage_drive_top_folder", null);
        // Create top folder if missing
        topFolderId = getOrCreateFolder(mDriveService, topFolderId, "Z+ { 4W Space }", null);
        if (topFolderId == null) return false;
        // Saved with commit() before the child folder is handled, so the top id is kept even if
        // the next step fails.
        p.edit().putString("key_storage_drive_top_folder", topFolderId).commit();
        // Create my files folder if missing
        String myFilesFolderId = p.getString("key_storage_drive_my_files_folder", null);
        // The top folder's id is the parent here, so the top folder has to be resolved first.
        myFilesFolderId = getOrCreateFolder(mDriveService, myFilesFolderId, "My 4W Files", topFolderId);
        if (myFilesFolderId == null) return false;
        p.edit().putString("key_storage_drive_my_files_folder", myFilesFolderId).commit();
        // create readme file
        if (p.getString("key_storage_drive_readme", null) == null) {
            try {
                InputStream in = c.getResources().openRawResource(R.raw.storage_do_not_delete);
                File metadata = new File()
                        .setName("4W Synced Files - Do not Delete - Read me.txt")
                        .setParents(Collections.singletonList(topFolderId));
                // The raw resource is uploaded as-is with a generic binary type, unlike the
                // compressed, encrypted sync uploads.
                File file = mDriveService.files().create(metadata,
                        new InputStreamContent("application/octet-stream", in))
                        .execute();
                if (file != null)
                    p.edit().putString("key_storage_drive_readme", file.getId()).commit();
            } catch (Exception e) { e.printStackTrace(); }
        }
        return true;
    }

    /**
     * Returns folderId when it names an owned, untrashed folder, restoring it from trash if
     * needed; otherwise creates a folder with the given name under parentId, or at the root when
     * parentId is null, and returns the new id. Any exception, including a non-404 error from the
     * availability check, yields null.
     */
    public static String getOrCreateFolder(Drive d, String folderId, String folderName, String parentId) {
        try {
            if (folderId == null || !isFolderAvailable(d, folderId)) { // create folder
                File folderMetadata = new File()
                        .setName(folderName)
                        .setMimeType("application/vnd.google-apps.folder");
                if (parentId != null) folderMetadata.setParents(Collections.singletonList(parentId));

                File folder = d.files().create(folderMetadata)
                        .setFields("id")
                        .execute();
                if (folder != null) folderId = folder.getId();
            }
            return folderId;
        } catch (Exception e) { folderId = null; e.printStackTrace(); }
        return folderId;
    }

    /**
     * True only for an existing, untrashed folder owned by this account. A trashed owned folder is
     * restored and fetched again, so true can also mean it was just un-trashed. A 404 gives false;
     * other API errors are rethrown as IOException.
     */
    public static boolean isFolderAvailable(Drive d, String folderId) throws IOException {
        File f = null;
        boolean v = false;
        try {
            f = d.files().get(folderId).setFields("id, name, mimeType, trashed, ownedByMe").execute();
            if (f != null && f.getTrashed() && "application/vnd.google-apps.folder".equals(f.getMimeType()) && f.getOwnedByMe()) {
                File file = new File().setTrashed(false);
                d.files().update(folderId, file).execute(); // attempt to un-trash
                f = d.files().get(folderId).setFields("id, name, mimeType, trashed, ownedByMe").execute(); // recheck
            }
            if (f != null && !f.getTrashed() && "application/vnd.google-apps.folder".equals(f.getMimeType()) && f.getOwnedByMe()) v = true;
        } catch (GoogleJsonResponseException e) {
            if (404 == e.getStatusCode()) v = false;
            else {
                e.printStackTrace();
                throw new IOException(e);
            }
        }
        return v;
    }

    /**
     * Moves every untrashed child of oldFolderId into newFolderId, then deletes the old folder's
     * parent, taking the old folder with it. Both ids must pass isFolderAvailable first, which may
     * restore them from trash.
     */
    public static boolean moveFolderContents(Context c, String accountName, String oldFolderId, String newFolderId) {
        Drive d = buildDriveService(c, accountName);
        try {
            if (isFolderAvailable(d, oldFolderId) && isFolderAvailable(d, newFolderId)) { // can't drain source folder until target exists
                // shift all
                List<String> fileIds = listFileIds(d, oldFolderId, false, false);
                for (String fileId : fileIds) {
                    // A null metadata body changes only the parents: the new one is added and the
                    // old one dropped in the same request.
                    d.files().update(fileId, null)
                            .setAddParents(newFolderId)
                            .setRemoveParents(oldFolderId)
                            .setFields("id")
                            .execute();
                }

                // delete the parent folder of the old folder
                File f = d.files().get(oldFolderId).setFields("parents").execute();
                // True is returned only when the old folder has exactly one parent; with several
                // parents the files have still moved but nothing is deleted and the result is
                // false.
                if (f.getParents().size() == 1) {
                    String topFolderId = f.getParents().get(0);
                    deleteDriveFile(d, topFolderId);
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    // selects a fileId
    public static String generateFileIdFor(Context c, String accountName) {
        // Builds a client for the account only to reserve one id through generateDriveFileId; null
        // on failure.
        Drive d = buildDriveService(c, accountName);
        return generateDriveFileId(d);
    }

    /**
     * Asks Drive to reserve one file id in the drive space so an upload can be keyed before it
     * exists; that id also seeds the encryption key. Returns null on any failure or an empty id
     * list.
     */
    public static String generateDriveFileId(Drive d) {
        try {
            GeneratedIds genIds = d.files().generateIds()
                    .setSpace("drive")
                    .setCount(1)
                    .execute();
            if (genIds != null && genIds.getIds() != null && genIds.getIds().size() > 0) {
                return genIds.getIds().get(0);
            }
        } catch (Exception e) { e.printStackTrace(); }
        return null;
    }

    /**
     * Uploads fullFileName compressed and encrypted under the My Files folder and returns its
     * Drive id, or null on any failure. An existing fileId overwrites that Drive file; null
     * reserves a new id. The returned id is both the public download id and the key seed, so
     * callers must keep it to read the file back.
     */
    public static String writeFileToDrive(Context c, String accountName, String fullFileName, String fileId) {
        // The temp file's parent directory must exist before anything is written to it.
        if (!AppUtils.ensureParentDirectory(c, tempFilePath, false)) return null;
        File f = null;
        try {
            String folderId = SyncUtil.getPreferences(c).getString("key_storage_drive_my_files_folder", null);
            if (folderId == null) {
                // create missing folder(s) if possible
                if (!createStorageFolders(c, accountName)) return null;
                // Re-read because createStorageFolders commits the new ids to these same
                // preferences.
                folderId = SyncUtil.getPreferences(c).getString("key_storage_drive_my_files_folder", null);
            }

            Drive mDriveService = buildDriveService(c, accountName); // returns a Drive service
            if (fileId == null) fileId = generateDriveFileId(mDriveService);
            if (fileId == null) return null; // no id available, so nothing to key the upload with

            String relFileName = fullFileName + ".4ws";
            // Example: /sdcard/OnTheJob/jobs/a.txt becomes /sdcard/OnTheJob/jobs/a.txt.4ws and
            // then jobs/a.txt.4ws, which is the Drive name inside the flat My Files folder.
            relFileName = relativeFolderPath(relFileName);
            // Setting the id makes Drive create the file under the reserved id instead of
            // assigning a fresh one.
            File metadata = new File()
                    .setName(relFileName)
                    .setId(fileId)
                    .setParents(Collections.singletonList(folderId));

            // write, compress and encrypt the file
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(new java.io.File(tempFilePath), false);
                FileInputStream fis = new FileInputStream(fullFileName);
                // Stream order is read, deflate, encrypt; downloadFile must undo it in reverse,
                // decrypting and then inflating.
                DeflaterInputStream dos = new DeflaterInputStream(fis);
                Cipher cipher = Cipher.getInstance("DES"); // encrypt
                // The key is derived from fileId, so the same id has to reach downloadFile for
                // decryption to work.
                cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(deriveKey(fileId), "DES"));
                CipherInputStream cis = new CipherInputStream(dos, cipher);
                byte[] b = new byte[4096];
                int i;
                while ((i = cis.read(b)) != -1) fos.write(b, 0, i);
                // The read loop has already drained the final padded block; closing releases the
                // deflater and source file, and fos is closed before the upload so every byte is
                // on disk.
                cis.close();
                fos.flush();
                fos.close();

                f = mDriveService.files().create(
                        metadata,
                        new FileContent("application/octet-stream", new java.io.File(tempFilePath)))
                        .setFields("id")
                        .execute();
            } catch (GoogleJsonResponseException fe) {
                // A 409 means the id is already in use, as when an existing file is uploaded
                // again; the content is then replaced in place, keeping the name and parents from
                // the first upload.
                if (fe.getStatusCode() == HttpStatusCodes.STATUS_CODE_CONFLICT) {  // 409 - file exists
                    f = mDriveService.files().update(
                            fileId,
                            null,
                            new FileContent("application/octet-stream", new java.io.File(tempFilePath)))
                            .setFields("id")
                            .execute();
                } else fe.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Closes fos again in case an exception struck before the explicit close, and
                // always removes the temp file, whether or not the upload succeeded.
                if (fos != null) {
                    try { fos.close(); } catch (Exception e2) {}
                }
                // delete the temp file
                try { new java.io.File(tempFilePath).delete(); } catch (Exception e2) {}
            }

            if (f == null) return null; // didn't write

            String retFileId = f.getId(); // confirm writing, and set public access
            // fileId is never null here, so this only catches Drive returning an id other than the
            // key seed; such a file could not be decrypted with that id.
            if (fileId != null && !fileId.equals(retFileId)) {
                Log.w("etbSyncStorageDrive", "writeFile(): Uploaded fileId differs from requested fileId. fullFileName: " + fullFileName);
                deleteDriveFile(mDriveService, retFileId); // discard the unexpected upload
                return null;
            }

            // The anyone/reader permission is what lets downloadFile fetch by id without
            // credentials, so an unshared upload would be unreadable.
            if (!makeFilePublic(mDriveService, retFileId)) {
                Log.w("etbSyncStorageDrive", "writeFile(): Failed to change file permissions. fullFileName: " + fullFileName);
                deleteDriveFile(mDriveService, retFileId); // can't make public, so needs delete
                return null;
            }

            return retFileId;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Fetches the publicly shared file shareId without Drive credentials and writes its decrypted,
     * inflated content to out, returning a RESULT_ code. shareId must be the id writeFileToDrive
     * returned, since it also rebuilds the key. out is written but not closed, and a mid-stream
     * failure leaves partial output with RESULT_ERROR.
     */
    public static int downloadFile(String shareId, OutputStream out) {
        int status = RESULT_OK;
        try {
            URL uc = buildDownloadUrl(shareId);
            HttpURLConnection con = (HttpURLConnection) uc.openConnection();
            con.connect();
            if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
                InputStream is = con.getInputStream();
                int i;
                byte[] b;
                // compressed / encrypted
                Cipher cipher = Cipher.getInstance("DES"); // decrypt
                cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(deriveKey(shareId), "DES"));
                CipherInputStream decIn = new CipherInputStream(is, cipher);
                InflaterInputStream infIn = new InflaterInputStream(decIn);
                b = new byte[1024];
                while ((i = infIn.read(b)) != -1) out.write(b, 0, i);
                // Closing the inflater also closes the decrypting stream and the connection's
                // input stream beneath it.
                infIn.close();
            } else if (con.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND) {
                status = RESULT_NOT_FOUND;
            } else {
                status = RESULT_ERROR;
            }
        } catch (Exception e) { e.printStackTrace(); status = RESULT_ERROR; }
        return status;
    }

    private static URL buildDownloadUrl(String fileId) throws MalformedURLException {
        // fileId is appended as-is, without URL encoding.
        String url = "https://drive.google.com/uc?authuser=0&id=" + fileId + "&export=download";
        return new URL(url);
    }

    /**
     * With ownedByMe true only files this account owns count, otherwise any visible file; trashed
     * files still count because trashed is not read. A 404 gives false; other API errors are
     * rethrown as IOException.
     */
    public static boolean fileExists(Drive d, String fileId, boolean ownedByMe) throws IOException {
        File f = null;
        boolean v = false;
        try {
            f = d.files().get(fileId).setFields("id, ownedByMe").execute();
            if (f != null) {
                if (ownedByMe) {
                    if (f.getOwnedByMe()) v = true;
                } else v = true;
            }
        } catch (GoogleJsonResponseException e) {
            if (404 == e.getStatusCode()) v = false;
            else {
                e.printStackTrace();
                throw new IOException(e);
            }
        }
        return v;
    }

    // returns true if the file was deleted, is missing or may not be deleted by this account
    public static boolean deleteFile(Context c, String accountName, String fileId) {
        return deleteDriveFile(buildDriveService(c, accountName), fileId);
    }

    /**
     * Deletes the file outright without a trash step. Returns true also on 404 and 403, so callers
     * treat missing or undeletable files as done; auth failures and other errors give false.
     */
    private static boolean deleteDriveFile(Drive d, String fileId) {
        try {
            d.files().delete(fileId).execute();
            return true;
        } catch (GoogleAuthIOException ignored) {
        } catch (GoogleJsonResponseException e) {
            if (404 == e.getStatusCode()) {
                return true;
            }
            else if (403 == e.getStatusCode()) {
                return true;
            }
            else {
                e.printStackTrace();
            }
        } catch (Exception e) { e.printStackTrace(); }
        return false;
    }

    /**
     * Deletes the whole top folder and clears all three stored ids only when that delete reports
     * success, which includes the 404 and 403 cases; otherwise the ids stay so a later call can
     * try again.
     */
    public static boolean removeStorageFolders(Context c, String accountName) {
        SharedPreferences p = SyncUtil.getPreferences(c);
        String topFolder = p.getString("key_storage_drive_top_folder", null);
        if (topFolder == null) return true; // already empty
        if (deleteFile(c, accountName, topFolder)) {
            p.edit().remove("key_storage_drive_top_folder").remove("key_storage_drive_my_files_folder").remove("key_storage_drive_readme").commit();
            return true;
        }
        return false;
    }

    /**
     * Lists ids of files directly inside parentId, or across the drive space when parentId is
     * null, following nextPageToken until the last page. Returns null on any listing error, never
     * a partial list. With includeInTrash and unTrashed both true, each trashed file is also
     * restored, ignoring failures.
     */
    public static List<String> listFileIds(Drive d, String parentId, boolean includeInTrash, boolean unTrashed) {
        ArrayList<String> result = new ArrayList<String>();
        try {
            String query = "";
            // Example: includeInTrash false with parent abc gives trashed=false and 'abc' in
            // parents; includeInTrash true with a parent gives only the parent clause.
            if (!includeInTrash) query += "trashed=false";
            if (!includeInTrash && parentId != null) query += " and ";
            if (parentId != null) query += "'" + parentId + "' in parents"; // filter by parent folder
            String pageToken = null;
            Drive.Files.List request;
            do {
                request = d.files().list()
                        .setQ(query)
                        .setSpaces("drive")
                        .setFields("nextPageToken, files(id, trashed)")
                        .setPageSize(1000) // up to 1000
                        .setPageToken(pageToken);

                FileList fileList = request.execute();
                for (File f : fileList.getFiles()) {
                    // Ids are collected whether or not the restore below succeeds.
                    result.add(f.getId());
                    if (includeInTrash && unTrashed && f.getTrashed()) {
                        try {
                            File fup = new File().setTrashed(false);
                            d.files().update(f.getId(), fup).execute();
                        } catch (Exception e) {
                        }
                    }
                }
                pageToken = fileList.getNextPageToken();
            } while (pageToken != null);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return result;
    }

    /**
     * Adds a reader permission for anyone; returns true only if Drive accepted it.
     */
    private static boolean makeFilePublic(Drive d, String fileId) {
        try {
            Permission p = new Permission()
                    .setType("anyone")
                    .setRole("reader");
            d.permissions().create(fileId, p).setFields("id").execute();
            return true;
        } catch (Exception e) { e.printStackTrace(); }
        return false;
    }

    public static List<String> listNewFiles(Context c, String accountName, final List<String> fileIds) {
        // Both folder ids are taken from the stored preferences.
        return listNewFilesIn(c, accountName, fileIds, null, null);
    }

    /**
     * Returns the ids in fileIds not yet in the My Files folder; trashed files there count as
     * present since the listing restores them. Returns null for null or empty input or a listing
     * error, and fileIds itself, not a copy, when the folder is unknown or empty. Example: fileIds
     * [a, b, c] against contents [b, x] gives [a, c].
     */
    public static List<String> listNewFilesIn(Context c, String accountName, final List<String> fileIds, String topFolderId, String myFilesFolderId) {
        SharedPreferences p = SyncUtil.getPreferences(c);
        final Drive mDriveService = buildDriveService(c, accountName);
        if (fileIds == null || fileIds.size() == 0) return null;
        if (topFolderId == null) topFolderId = p.getString("key_storage_drive_top_folder", null);
        if (myFilesFolderId == null) myFilesFolderId = p.getString("key_storage_drive_my_files_folder", null);
        if (myFilesFolderId == null) return fileIds; // folder missing, so nothing is yet in it
        // Restores both folders first so the listing below still works when a folder was trashed.
        untrashFolders(c, mDriveService, topFolderId, myFilesFolderId);
        List<String> fileIdsRestricted = listFileIds(mDriveService, myFilesFolderId, true, true);
        if (fileIdsRestricted == null) return null; // error listing files

        if (fileIdsRestricted.size() == 0) {
            return fileIds; // none present yet, thus all are new
        } else { // figure out which are missing from this folder
            HashSet<String> existingSet = new HashSet<String>(fileIdsRestricted);
            ArrayList<String> newFiles = new ArrayList<String>();
            // The HashSet keeps each lookup constant-time; order is preserved and duplicates in
            // fileIds are kept.
            for (String fIdS : fileIds) if (!existingSet.contains(fIdS)) newFiles.add(fIdS);
            return newFiles;
        }
    }

    public static int countNewFiles(Context c, String accountName, final List<String> fileIds, String topFolderId, String myFilesFolderId) {
        List<String> newFiles = listNewFilesIn(c, accountName, fileIds, topFolderId, myFilesFolderId);
        // Returns 0 both when nothing is new and when listing failed or fileIds was empty, so
        // callers cannot tell these apart.
        if (newFiles == null) return 0;
        else return newFiles.size();
    }

    /**
     * Restores the top and My Files folders from trash when they are owned folders, checking
     * nothing else. Each folder has its own try, so a failure on the top folder still lets the
     * child be tried; all errors are swallowed.
     */
    private static void untrashFolders(Context c, Drive mDriveService, String topFolderId, String myFilesFolderId) {
        SharedPreferences p = SyncUtil.getPreferences(c);
        if (topFolderId == null) topFolderId = p.getString("key_storage_drive_top_folder", null);
        if (myFilesFolderId == null) myFilesFolderId = p.getString("key_storage_drive_my_files_folder", null);
        if (topFolderId == null || myFilesFolderId == null) return;
        // try to unTrash folders if needed
        File folder;
        try {
            folder = mDriveService.files().get(topFolderId).setFields("id, mimeType, trashed, ownedByMe").execute();
            if (folder != null && folder.getTrashed() && "application/vnd.google-apps.folder".equals(folder.getMimeType()) && folder.getOwnedByMe()) {
                File file = new File().setTrashed(false);
                mDriveService.files().update(topFolderId, file).execute(); // attempt to un-trash
            }
        } catch (Exception ignore) { }
        try {
            folder = mDriveService.files().get(myFilesFolderId).setFields("id, mimeType, trashed, ownedByMe").execute();
            if (folder != null && folder.getTrashed() && "application/vnd.google-apps.folder".equals(folder.getMimeType()) && folder.getOwnedByMe()) {
                File file = new File().setTrashed(false);
                mDriveService.files().update(myFilesFolderId, file).execute(); // attempt to un-trash
            }
        } catch (Exception ignore) { }
    }

    // moves an owned file into the 'my files' folder, un-trashing it
    public static boolean moveFileToMyFiles(Context c, String accountName, String fileId) throws Exception {
        // Returns false when the file is not owned by this account or no My Files id is stored;
        // errors are wrapped and rethrown rather than returned as false.
        Drive d = buildDriveService(c, accountName);
        try {
            if (fileExists(d, fileId, true)) { // move to 'my files' folder
                SharedPreferences p = SyncUtil.getPreferences(c);
                String myFilesFolderId = p.getString("key_storage_drive_my_files_folder", null);
                if (myFilesFolderId != null) {
                    // removeParents takes a comma-separated list, so every current parent is
                    // dropped and My Files becomes the only one.
                    String previousParents = (TextUtils.join(",", d.files().get(fileId).setFields("parents").execute().getParents()));
                    File metadata = new File().setTrashed(false);
                    d.files().update(fileId, metadata)
                            .setAddParents(myFilesFolderId)
                            .setRemoveParents(previousParents)
                            .setFields("id")
                            .execute();
                    return true;
                }
            }
            return false;
        } catch (Exception e) { e.printStackTrace(); throw new Exception(e); }
    }

    /**
     * Builds the 8-byte DES key: bytes 0-3 hold the hash of a fixed prefix plus fileId, bytes 4-7
     * the hash of fileId plus a fixed suffix. String.hashCode is fixed by the Java spec, so the
     * same id always yields the same key on upload and download.
     */
    private static byte[] deriveKey(String fileId) {
        byte[] b = new byte[8];
        ByteBuffer buf = ByteBuffer.allocate(b.length);
        buf.putInt((("SALT_PREFIX_PLACEHOLDER" + fileId).hashCode()));
        // The relative putInt above wrote bytes 0-3 and advanced to 4; this absolute write fills
        // bytes 4-7.
        buf.putInt(4, ((fileId + "SALT_SUFFIX_PLACEHOLDER").hashCode()));
        return buf.array();
    }

    // strip the path up to and including the OnTheJob folder from a file name
    private static String relativeFolderPath(String fullFileName) {
        if (fullFileName == null) return null;
        // Example: /sdcard/OnTheJob/jobs/a.txt.4ws has idx 7; adding 9 for /OnTheJob and 1 for the
        // slash gives 17, leaving jobs/a.txt.4ws. Names without the marker come back unchanged.
        int idx = fullFileName.indexOf("/OnTheJob");
        if (idx >= 0) {
            idx += "/OnTheJob".length() + 1;
            // When nothing follows the marker and its slash, the name is kept whole instead of
            // being cut down to nothing.
            if (idx < fullFileName.length()) fullFileName = fullFileName.substring(idx);
        }
        return fullFileName;
    }
}
