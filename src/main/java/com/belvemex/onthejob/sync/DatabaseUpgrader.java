/*
 * Upgrades synced data in two ways: upgradeSyncData rewrites one incoming row held by a DataProxy,
 * and upgradeDatabase runs local schema steps through OnTheJobDbHelper. The row's parallel column
 * and value lists are edited in place by the getValue, putValue, removeValue and renameColumn
 * helpers. In both entry points each step is gated by a version threshold, so one call applies
 * every step newer than the given version, in ascending order. Row steps that need device access
 * add their permission topic to the caller's set before checking it, so the caller learns which
 * topics were needed even when a check fails and the step is skipped.
 */
package com.belvemex.onthejob.sync;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;

import com.belvemex.onthejob.AppUtils;
import com.belvemex.onthejob.ContactSync;
import com.belvemex.onthejob.OnTheJobDbHelper;
import com.belvemex.onthejob.permissions.Permissions;
import com.belvemex.onthejob.sync.shared.DataProxy;
import com.belvemex.onthejob.sync.shared.ServerConsts;

import java.util.HashSet;
import java.util.List;


public class DatabaseUpgrader {
    /**
     * Gates the Log.i output in upgradeContacts; while it is false nothing is logged.
     */
    private static boolean logEnabled = false;


    //==============================
    //===    upgradeSyncData()   ===

    public static final boolean upgradeSyncData(Context context, SQLiteDatabase db, DataProxy proxy, boolean isSyncSetupComplete, HashSet<String> topicPermissions) {

        // Stays true unless upgradeContacts runs and reports no Google match; for a version below
        // 29 that includes every row that is not a contact row, since upgradeContacts returns
        // false for those.
        boolean upgraded = true;
        Long version     = proxy.getSqliteDataVersion();

        // A row with no data version is passed through unchanged and counts as upgraded.
        if (version == null) return true;

        // Thresholds are cumulative: a row at version 30 skips the contact conversion and has its
        // retired contact columns stripped, then runs the job item, property and file steps.
        // clearContactFields checks no row kind; it only removes whichever of those columns are
        // present.
        if (version < 29) upgraded = upgradeContacts(context, db, proxy, topicPermissions);
        else              clearContactFields(proxy);

        if (version < 31) upgradeJobItems(context, db, proxy, topicPermissions);

        if (version < 32) upgradeProperties(context, db, proxy, isSyncSetupComplete, topicPermissions);

        if (version < 33) upgradeFiles(context, db, proxy, topicPermissions);

        return upgraded;
    }


    //=============================
    //===    upgradeContacts    ===

    // Converts a pre-29 tbtContacts row to the newer column layout:
    //    Add Columns
    //        tbcnAndroidDataHashKey
    //        tbcnIsSyncedContact
    //        tbcnAndroidSourceId (only when a Google raw contact is found)
    //
    //     Rename Column
    //        tbcnDisplayName => tbcnAndroidDisplayName
    //
    //     Remove Columns
    //         tbcnAndroidId
    //         tbcnAndroidLookupKey
    //         tbcnSyncReceiveActive
    //         tbcnSyncSendActive
    //         tbcnSyncContactRawId
    //         tbcnSyncContactRawSourceId
    //         tbcnEtbId
    //
    //     Returns true if a Google raw contact was matched to the row.


    private static boolean upgradeContacts(Context context, SQLiteDatabase db, DataProxy proxy, HashSet<String> topicPermissions) {
        boolean contactsUpgraded = false;
        ContentResolver resolver = context.getContentResolver();
        String rowKeyColumn      = proxy.getKeyKind();
        List<String> columns     = proxy.getCols();
        List<String> values      = proxy.getValues();

        if (!rowKeyColumn.equals("tbtContacts")) return false;

        topicPermissions.add("perm_topic_full_contacts");
        // Without contact access the row is left in its old layout and the method reports no
        // match.
        if (!Permissions.hasTopicPermissions(context, "perm_topic_full_contacts")) return false;

        Cursor rawContacts       = null;
        String syncRawSourceId   = null;

        String [] rawContactCols = new String[] {ContactsContract.RawContacts._ID
                                                ,ContactsContract.RawContacts.ACCOUNT_NAME
                                                ,ContactsContract.RawContacts.ACCOUNT_TYPE
                                                ,ContactsContract.RawContacts.SOURCE_ID};
        // All old values are read here and in the lookup branch before the removals below; reading
        // them after those removals would give null.
        syncRawSourceId = getValue(columns, values, "tbcnSyncContactRawSourceId");
        if (logEnabled) Log.i("upgradeToVersion29", "syncContactRawSourceId: " + syncRawSourceId);

        // There are two ways to find the raw contacts: a row that was synced carries a raw source
        // id and is matched on SOURCE_ID, otherwise the stored Android contact id and lookup key
        // are used.
        if (syncRawSourceId !=  null) {
            String selection;

            selection    = ContactsContract.RawContacts.SOURCE_ID + " = ?";
            rawContacts  = context.getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI, rawContactCols, selection, new String[] {syncRawSourceId}, null);

        } else {

            // getLongValue gives 0 for a missing or non-numeric id, so such a row relies on its
            // lookup key alone.
            Long uniqueAndroidId = Long.valueOf(getLongValue(columns, values, "tbcnAndroidId"));
            String lookupKey     = getValue(columns, values, "tbcnAndroidLookupKey");

            if (uniqueAndroidId > 0 || !TextUtils.isEmpty(lookupKey)) {
                long contactId = 0;

                // Only the lookup key path resolves a contact; a row with an id but an empty key
                // leaves contactId at 0 and gets no raw contact query.
                if (!TextUtils.isEmpty(lookupKey)) {
                    String [] contactIdCols = new String[] {ContactsContract.Contacts._ID};
                    // The lookup URI combines the stored id and the lookup key, so the contact can
                    // still be found through the key if its id has changed.
                    Uri specificContactUri  = ContactsContract.Contacts.getLookupUri(uniqueAndroidId, lookupKey);
                    Cursor cursor           = resolver.query(specificContactUri, contactIdCols, null, null, null);

                    if (cursor.moveToFirst()) {
                        contactId = cursor.getLong(cursor.getColumnIndexOrThrow(ContactsContract.Contacts._ID));
                    }
                    cursor.close();
                }

                // ContactSync picks one raw contact of the matched contact and only that one is
                // queried, whereas the source id path may return several rows.
                if (contactId > 0) {
                    long rawContactId = ContactSync.pickPrimaryRawContact(context, contactId);

                    rawContacts = ContactSync.queryRawContact(context, rawContactId, rawContactCols);
                }
            }
        }

        removeValue(columns, values, "tbcnAndroidId");
        // renameColumn keeps the value where it is and skips the rename if the new name already
        // exists.
        renameColumn(columns, "tbcnDisplayName", "tbcnAndroidDisplayName");

        String dataValues = getValue(columns, values, "tbcnAndroidData");
        String dataHash   = ContactSync.getFirstDisplayValue(dataValues);
        // The hash key is derived from the stored data values through ContactSync; when there is
        // no tbcnAndroidData column its input is null.
        putValue(columns, values, "tbcnAndroidDataHashKey", dataHash);

        // Marked as synced exactly when the old row carried a raw source id, whether or not a raw
        // contact was found.
        putValue(columns, values, "tbcnIsSyncedContact", syncRawSourceId != null ? "1" : "0");

        removeValue(columns, values, "tbcnAndroidLookupKey");
        removeValue(columns, values, "tbcnSyncReceiveActive");
        removeValue(columns, values, "tbcnSyncSendActive");
        removeValue(columns, values, "tbcnSyncContactRawId");
        removeValue(columns, values, "tbcnSyncContactRawSourceId");
        removeValue(columns, values, "tbcnEtbId");

        if (rawContacts != null) {
            // putValue overwrites, so if several Google raw contacts are returned the last one's
            // source id is kept; raw contacts of other account types are ignored.
            while (rawContacts.moveToNext()) {
                String accountType = rawContacts.getString(rawContacts.getColumnIndexOrThrow(ContactsContract.RawContacts.ACCOUNT_TYPE));
                if ("com.google".equals(accountType)) {
                    putValue(columns, values, "tbcnAndroidSourceId", rawContacts.getString(rawContacts.getColumnIndexOrThrow(ContactsContract.RawContacts.SOURCE_ID)));

                    contactsUpgraded = true;
                    if (logEnabled) {
                        Log.i("upgradeToVersion29", "raw values set. "
                                + "tbcnAndroidId: "          + rawContacts.getString(rawContacts.getColumnIndexOrThrow(ContactsContract.RawContacts._ID))
                                + "   tbcnAndroidSourceId: "       + rawContacts.getString(rawContacts.getColumnIndexOrThrow(ContactsContract.RawContacts.SOURCE_ID))
                                + "   tbcnAndroidAccountName: "    + rawContacts.getString(rawContacts.getColumnIndexOrThrow(ContactsContract.RawContacts.ACCOUNT_NAME))
                                + "   tbcnAndroidAccountType: "    + rawContacts.getString(rawContacts.getColumnIndexOrThrow(ContactsContract.RawContacts.ACCOUNT_TYPE)));
                    }
                }
            }
            rawContacts.close();
        }

        return contactsUpgraded;
    }


    //==============================
    //===    clearContactFields  ===

    private static void clearContactFields(DataProxy proxy) {
        List<String> columns     = proxy.getCols();
        List<String> values      = proxy.getValues();

        // These are the columns upgradeContacts removes, plus tbcnDisplayName, which is dropped
        // here rather than renamed.
        removeValue(columns, values, "tbcnAndroidId");
        removeValue(columns, values, "tbcnDisplayName");
        removeValue(columns, values, "tbcnAndroidLookupKey");
        removeValue(columns, values, "tbcnSyncReceiveActive");
        removeValue(columns, values, "tbcnSyncSendActive");
        removeValue(columns, values, "tbcnSyncContactRawId");
        removeValue(columns, values, "tbcnSyncContactRawSourceId");
        removeValue(columns, values, "tbcnEtbId");

    }

    //============================
    //===    upgradeJobItems   ===

    private static void upgradeJobItems(Context context, SQLiteDatabase db, DataProxy proxy, HashSet<String> topicPermissions) {
        String rowKeyColumn      = proxy.getKeyKind();

        if (rowKeyColumn.equals("tbtJobItems")) {
            List<String> columns = proxy.getCols();
            List<String> values  = proxy.getValues();

            // Missing or non-numeric values read as 0, so a row that lacks both columns also
            // qualifies.
            long itemType        = getLongValue(columns, values, "tbjiItemType");
            long seqNum          = getLongValue(columns, values, "tbjiSeqNum");

            // A row whose type and sequence number are both 0 gets type "1"; if tbjiItemType was
            // absent it is appended as a new column.
            if (itemType == 0 && seqNum == 0) {
                putValue(columns, values, "tbjiItemType", "1");
            }
        }
    }

    //============================
    //===    upgradeProperties ===

    private static void upgradeProperties(Context context, SQLiteDatabase db, DataProxy proxy, boolean isSyncSetupComplete, HashSet<String> topicPermissions) {

        // Runs only before sync setup has completed; after that, property rows pass through
        // unchanged.
        if (isSyncSetupComplete)   return;

        String rowKeyColumn      = proxy.getKeyKind();
        List<String> columns     = proxy.getCols();
        List<String> values      = proxy.getValues();

        if (rowKeyColumn.equals("tbtProperties")) {
            String key     = getValue(columns, values, "tbprKey");
            // Keys are split into colon-separated parts:
            // "com.belvemex.onthejob_preferences:preferences_nav_bar_jobs:x" gives prefName
            // "preferences_nav_bar_jobs", while a key with two or four parts leaves prefName null.
            String[] parts = key != null ? key.split(":") : null;
            String prefName = null;

            if (parts != null && parts.length == 3) {
                if (TextUtils.equals(parts[0],"com.belvemex.onthejob_preferences")) {
                    prefName = parts[1];
                }
            }

            if ("preferences_nav_bar_jobs".equals(prefName) || "preferences_nav_bar_job_items".equals(prefName)) {
                // The two nav bar preferences are not applied from the row; instead the proxy is
                // marked with the single-fail result.
                proxy.setResult(ServerConsts.RESULT_SINGLE_FAIL);
            }
        }
    }


    //============================
    //===    upgradeFiles      ===


    private static void upgradeFiles(Context context, SQLiteDatabase db, DataProxy proxy, HashSet<String> topicPermissions) {
        String rowKeyColumn      = proxy.getKeyKind();

        if (rowKeyColumn.equals("tbtFiles")) {
            topicPermissions.add("perm_topic_external_storage");
            // Without storage access the file row keeps its cloud fields.
            if (!Permissions.hasTopicPermissions(context, "perm_topic_external_storage")) return;

            List<String> columns = proxy.getCols();
            List<String> values  = proxy.getValues();

            // Both cloud fields are set to null, and they are appended as new columns when the row
            // lacks them.
            putValue(columns, values, "tbflCloudType", null);
            putValue(columns, values, "tbflCloudKey",  null);
        }
    }


    //  ============================
    //  ===   upgradeDatabase    ===

    // Upgrades the local database tables from the given old version.
    public static final void upgradeDatabase(Context context, SQLiteDatabase db, long oldVersion) {

        // Thresholds are cumulative: oldVersion 31 runs all three steps, 34 runs the last two, and
        // 35 only adds the chat nav item.
        if (oldVersion < 32) {
            upgradeLegacyTables(context, db);
        }

        if (oldVersion < 35) {
            OnTheJobDbHelper.seedSyncContactGroups(context, db);
        }

        if (oldVersion < 36) {
            OnTheJobDbHelper.addChatNavItem(context,db);
        }

    }

    private static void upgradeLegacyTables(Context context, SQLiteDatabase db) {
        // The three helper updates run in this order on the same database.
        OnTheJobDbHelper.updateJobItemDetails(context, db);
        OnTheJobDbHelper.renameNavBarItems(context,db);
        OnTheJobDbHelper.updateTaskOptionalFields(context, db);
    }



    //  ============================
    //  ===   getValue           ===

    private static String getValue(List<String> columns, List<String> values, String name) {
        // The lists are index-aligned, so the value of column i is values.get(i). A missing column
        // gives null, as does a present column holding null, and only the first match of a
        // duplicated name is used.
        int index = columns.indexOf(name);

        return index >= 0 ? values.get(index) : null;
    }


    private static long getLongValue(List<String> columns, List<String> values, String name) {
        String value    = getValue(columns, values, name);
        // Missing or non-numeric text gives 0, so callers cannot tell a stored 0 from an absent
        // column.
        return AppUtils.isNumeric(value) ? Long.valueOf(value) : 0;
    }


    //  ============================
    //  ===   putValue           ===

    public static void putValue(List<String> columns, List<String> values, String name, String value) {

        // Replacing in place, or appending to both lists together, keeps the two lists aligned.
        int index = columns.indexOf(name);

        if (index >= 0) {
            values.set(index, value);
        } else {
            columns.add(name);
            values.add(value);
       }
    }


    //  ============================
    //  ===   removeValue        ===

    public static void removeValue(List<String> columns, List<String> values, String name) {
        int index = columns.indexOf(name);

        // The same position is removed from both lists to keep them aligned; a name that isn't
        // present leaves both lists unchanged.
        if (index >= 0) {
            columns.remove(index);
            values.remove(index);
        }
    }


    //  ============================
    //  ===   renameColumn       ===

    private static void renameColumn(List<String> columns, String oldName, String newName) {
        int oldIndex = columns.indexOf(oldName);
        int newIndex = columns.indexOf(newName);

        // Renames only when the old name exists and the new one doesn't, so a rename never
        // produces two columns with the same name; the value list is untouched.
        if (oldIndex >= 0 && newIndex < 0) {
            columns.set(oldIndex, newName);
        }
    }

}
