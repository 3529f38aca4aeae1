/*
 * Wraps SQLite inserts, updates and deletes so that changes to synced tables are tracked: rows get
 * change times and dirty flags, deleted rows already on the server leave entries in
 * tbtSyncDeleted, and a sync is started through AppUtils when something relevant changed. Each
 * public overload chain ends in one method that opens a transaction only if the caller has none,
 * so the write and its side effects commit or roll back together. Before or after each write,
 * recordSyncChange applies custom-field effects. Custom field definitions stored in tbtTables add
 * F-numbered columns to tbtCustomData, and tbtJobItems writes keep a matching tbtCustomData row
 * per job item.
 */
package com.belvemex.onthejob;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import com.belvemex.onthejob.items.etbPrefsJobSectionFields;
import com.belvemex.onthejob.schema.ColumnRules;
import com.belvemex.onthejob.schema.SchemaConstants;
import com.belvemex.onthejob.sync.etbSyncService;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/*
 * Routines for database access that need to track synced records.
 *
 */

public class SyncDatabase
{
    /*
     * This are list of the base public routines to call
     * 
     */
    
    
    /*
     * insertSynced - insert a record
     * 
     */
    public static long insertSynced(Context context, SQLiteDatabase db, String table, String nullColumnHack, ContentValues values)
    {
        // Shorter overloads default to a sync record that triggers a refresh without forcing it.
        return insertSynced(context, db, table, nullColumnHack, values, true, true, false);
    }

    public static long insertSynced(Context context, SQLiteDatabase db, String table, String nullColumnHack, ContentValues values, boolean isSyncRecord)
    {
        return insertSynced(context, db, table, nullColumnHack, values, isSyncRecord, true, false);
    }

    public static long insertSynced(Context context, SQLiteDatabase db, String table, String nullColumnHack, ContentValues values, boolean isSyncRecord, boolean syncRefresh)
    {
        return insertSynced(context, db, table, nullColumnHack, values, isSyncRecord, syncRefresh, false);
    }
    
    public static long insertSynced(Context context, SQLiteDatabase db, String table, String nullColumnHack, ContentValues values, boolean isSyncRecord, boolean syncRefresh, boolean syncForce)
    {
        // True when no transaction is open yet, so this call begins, commits and ends its own;
        // inside a caller's transaction the commit is left to the caller.
        boolean inTransaction = !db.inTransaction();
        long newId;
        try
        {
            if(inTransaction)
                db.beginTransaction();
            if(isSyncRecord)
                newId = insertAndNotify(context, db, table, nullColumnHack, values, syncRefresh, syncForce);
            else
            {
                // Records outside sync are stored as not dirty unless the caller set the flag
                // itself.
                if(!values.containsKey("_syncDirty"))
                    values.put("_syncDirty", 0);
                newId = db.insert(table, nullColumnHack, values);
            }

            // db.insert returns -1 on failure, so custom-field side effects run only for a row
            // that exists; the owner comes from the caller's values and may be null, which later
            // code treats as 0.
            if(newId > 0)
                recordSyncChange(db, values.getAsLong("_syncOwnerContactId"), table, newId, null, null, values, null, WriteAction.INSERT);

            // Reached only if nothing above threw; otherwise endTransaction rolls the insert back.
            if(inTransaction)
                db.setTransactionSuccessful();
        }
        finally
        {
            if(inTransaction)
                db.endTransaction();
        }
        return newId;
    }

    public static long insertAndNotify(Context context, SQLiteDatabase db, String table, String nullColumnHack, ContentValues values, boolean refresh, boolean syncForce)
    {
        // Stamps the change time directly on the caller's ContentValues object before inserting.
        values.put("_syncTimeChanged", System.currentTimeMillis());
        long newId = db.insert(table, nullColumnHack, values);
        // Sync starts only when requested and the row was actually inserted.
        if(refresh && newId > 0)
            AppUtils.startSync(context, syncForce);
        return newId;
    }

    
    /*
     * updateSynced - update a record
     * 
     */
    public static int updateSynced(Context context, SQLiteDatabase db, String table, ContentValues values, String whereClause, String[] whereArgs)
    {
        return updateSynced(context, db, table, values, whereClause, whereArgs, true, true, false);
    }

    public static int updateSynced(Context context, SQLiteDatabase db, String table, ContentValues values, String whereClause, String[] whereArgs, boolean isSyncRecord)
    {
        return updateSynced(context, db, table, values, whereClause, whereArgs, isSyncRecord, true, false);
    }

    public static int updateSynced(Context context, SQLiteDatabase db, String table, ContentValues values, String whereClause, String[] whereArgs, boolean isSyncRecord,  boolean syncRefresh)
    {
        return updateSynced(context, db, table, values, whereClause, whereArgs, isSyncRecord, syncRefresh, false);
    }

    public static int updateSynced(Context context, SQLiteDatabase db, String table, ContentValues values, String whereClause, String[] whereArgs, boolean isSyncRecord, boolean syncRefresh,boolean syncForce)
    {
        int result;
        // Same transaction ownership rule as insertSynced.
        boolean inTransaction = !db.inTransaction();
        try
        {
            if(inTransaction)
                db.beginTransaction();
            if(isSyncRecord)
                result = updateChangedRecords(context, db, table, values, whereClause, whereArgs, syncRefresh, syncForce);
            else
            {
                // Side effects run before the update with owner and id -1, so the helpers find the
                // affected rows and owner through the where clause while the rows still hold their
                // old values.
                recordSyncChange(db, -1L, table, -1L, whereClause, whereArgs, values, null, WriteAction.UPDATE);
                result = db.update(table, values, whereClause, whereArgs);
            }
            if(inTransaction)
                db.setTransactionSuccessful();
        }
        finally
        {
            if(inTransaction)
                db.endTransaction();
        }
        return result;
    }

    /**
     * Updates matching rows one at a time, comparing each new value with the stored one so that
     * only real changes are written. A changed read-only column sets _syncDirty to 1, and a
     * changed sync column sets _syncTimeChanged. Returns the rows written when refresh is set,
     * otherwise 1 if any tracked column changed and 0 if not.
     */
    private static int updateChangedRecords(Context context, SQLiteDatabase db, String table, ContentValues values, String whereClause, String[] whereArgs, boolean refresh, boolean syncForce)
    {
        boolean anyFieldsChanged = false;
        int recordsAltered = 0;

        // Get the sync columns
        List<String> listSyncColumns = ColumnRules.syncColumns.get(table);

        // Get records to be updated
        Cursor cursor = db.query(table, null, whereClause, whereArgs, null, null, null);
        // The caller's owner entry is saved so it can be restored after each row, because rows
        // without an owner put an assigned owner into the same shared values.
        boolean callerHasOwner = values.containsKey("_syncOwnerContactId");
        Long callerOwnerId = values.getAsLong("_syncOwnerContactId");
        while(cursor.moveToNext())
        {
            boolean isAboutMe;
            boolean isCreatedByMe;
            boolean isReadOnly;
            boolean isSyncChange;

            Long ownerId;
            int colIdx = cursor.getColumnIndex("_syncOwnerContactId");
            // A row with no owner gets one assigned, and the owner is added to the shared values,
            // which get the caller's owner value back before the next row.
            if(cursor.getString(colIdx) == null)
            {
                // Automatically assign an owner
                ownerId = etbSyncService.findOwnerContactId(db, cursor, table);
                values.put("_syncOwnerContactId", ownerId);
            }
            else
            {
                ownerId = cursor.getLong(colIdx);
            }
            // Column 0 of an all-columns query is taken as the row's id; the custom-field side
            // effects get this row's cursor before it is changed.
            long recordId = cursor.getLong(0);
            if(recordId > 0)
                recordSyncChange(db, ownerId, table, recordId, null, null, values, cursor, WriteAction.UPDATE);

            // Is the data mine?
            isAboutMe = ownerId == 0;
            colIdx = cursor.getColumnIndex("_syncCreatorContactId");
            isCreatedByMe = cursor.getLong(colIdx) == 0;

            // Creating record?
            colIdx = cursor.getColumnIndex("_syncServerId");
            // A row with no server id yet counts as still being created, which the read-only rules
            // take into account.
            ColumnRules.Answer isCreating = (cursor.getLong(colIdx) == 0 ? ColumnRules.Answer.YES : ColumnRules.Answer.NO);

            boolean isChangeReadOnly = false;
            boolean isChangeSyncable = false;
            boolean wasChanged = false;

            // Compare each new value with the stored one.
            Set<Map.Entry<String, Object>> valueSet = values.valueSet();
            for(Map.Entry<String, Object> entry : valueSet)
            {
                isReadOnly = false;
                isSyncChange = false;

                String columnName = entry.getKey();
                // New values are compared as strings against the stored text, so a Long 5 matches
                // a stored "5" and counts as unchanged.
                String value = entry.getValue() == null ? null : String.valueOf(entry.getValue());
                // Every key in values must be a column of this table, or the lookup throws.
                int iColumn = cursor.getColumnIndexOrThrow(columnName);
                String oldValue = cursor.getString(iColumn);

                if(TextUtils.equals(oldValue, value))
                    continue;
                // Set before the special cases below, so a change they ignore is still written and
                // date-stamped; it only stops the dirty and time-changed flags.
                wasChanged = true;

                if(columnName.equals("tbcnAndroidData"))
                {
                    // Contact data that is effectively the same does not count as a change.
                    if(ContactSync.sameContactData(oldValue, value))
                        continue;
                }
                else if(columnName.equals("tbcnAndroidSourceId"))
                {
                    // Source id changes only count for Google accounts.
                    String accountNameNew = values.getAsString("tbcnAndroidAccountType");
                    String accountNameOld = cursor.getString(cursor.getColumnIndexOrThrow("tbcnAndroidAccountType"));
                    // The empty branch lets a Google account change fall through to the read-only
                    // and sync checks.
                    if("com.google".equals(accountNameNew) || "com.google".equals(accountNameOld))
                    {
                    }
                    else
                        continue;
                }
                else if(columnName.equals("tbevAndroidSyncKey"))
                {
                    // Ignore sync key changes that keep the last path segment; otherwise only Google accounts count.
                    if(!(oldValue == null || value == null))
                    {
                        // Only the text after the last '/' is compared, so "a/b/123" and "x/123"
                        // match; a key with no '/' is compared whole.
                        String keyNew = value.substring(value.lastIndexOf('/') + 1);
                        String keyOld = oldValue.substring(oldValue.lastIndexOf('/') + 1);
                        if(TextUtils.equals(keyOld, keyNew))
                            continue;
                    }

                    String accountNameNew = values.getAsString("tbevAndroidAccountType");
                    String accountNameOld = cursor.getString(cursor.getColumnIndexOrThrow("tbevAndroidAccountType"));
                    if("com.google".equals(accountNameNew) || "com.google".equals(accountNameOld))
                    {
                    }
                    else
                        continue;
                }

                // Check if read-only or syncable fields have been changed.
                isReadOnly = ColumnRules.isReadOnly(columnName, isCreating, isAboutMe, isCreatedByMe);
                if(isReadOnly)
                {
                    isChangeReadOnly = true;
                    anyFieldsChanged = true;
                }

                // The table's sync column list comes from ColumnRules; a table with no list never
                // counts as a syncable change.
                isSyncChange = listSyncColumns != null && listSyncColumns.contains(columnName);
                if(isSyncChange)
                {
                    isChangeSyncable = true;
                    anyFieldsChanged = true;
                }

                // Both kinds of change found; no need to check further.
                if(isChangeReadOnly && isChangeSyncable)
                    break;
            }

            if(wasChanged)
            {
                // Stamp the record's change date.
                String colNameRecDateChange = SchemaConstants.tableAbbreviations.get(table) + "RecDateChanged";
                // The date column goes into the shared values only for this row and is removed
                // after the update, so it is not compared or written for the next row.
                values.put(colNameRecDateChange, System.currentTimeMillis());

                // Check owner ids.
                if(values.containsKey("_syncOwnerContactId"))
                {
                    String sOldContactId = cursor.getString(cursor.getColumnIndexOrThrow("_syncOwnerContactId"));
                    // A row whose owner was null got an owner assigned above, so only a stored
                    // owner is checked against the new one.
                    if(sOldContactId != null)
                    {
                        long oldOwnerId = Long.valueOf(sOldContactId);
                        long newOwnerId = values.getAsLong("_syncOwnerContactId");
                        if(newOwnerId != oldOwnerId)
                        {
                            String syncRecordUuid = cursor.getString(cursor.getColumnIndexOrThrow("_syncRecordUuid"));
                            Log.e("etbDbUpdate", "Updating record: Attempt to change record owner. table: " + table + "   oldOwnerId: " + oldOwnerId + "   newOwnerId: " + newOwnerId + "   _id: " + cursor.getLong(0) + "   syncRecordUuid: " + syncRecordUuid);
                            // The cursor is closed before throwing; the exception skips
                            // setTransactionSuccessful in updateSynced, so any rows already
                            // written by this loop are rolled back.
                            cursor.close();
                            throw new IllegalStateException("Attempt to change record owner");
                        }
                    }
                }

                // Update the record.
                String primaryKeyName;
                // tbtXref is keyed by tbxrId and every other table by _id; each update touches
                // only this row, not the caller's whole where clause.
                if(table.equals("tbtXref"))
                    primaryKeyName = "tbxrId";
                else
                    primaryKeyName = "_id";
                Long localRecordId = cursor.getLong(cursor.getColumnIndex(primaryKeyName));
                String whereClauseItem = primaryKeyName + "=?";
                String[] whereArgsItem = new String[] { localRecordId.toString() };
                if(isChangeReadOnly || isChangeSyncable)
                {
                    // if one or more sync columns changed, then set sync dirty flag and/or time-changed (note that these are independent)
                    ContentValues newValues = new ContentValues();
                    newValues.putAll(values);
                    if(isChangeReadOnly)
                        newValues.put("_syncDirty", 1);
                    if(isChangeSyncable)
                        newValues.put("_syncTimeChanged", System.currentTimeMillis());
                    recordsAltered += db.update(table, newValues, whereClauseItem, whereArgsItem);
                }
                else
                    recordsAltered += db.update(table, values, whereClauseItem, whereArgsItem);

                // Clean up
                values.remove(colNameRecDateChange);
            }
            // Restores the caller's owner entry, or removes the one assigned for this row, before
            // the next row is read.
            if(callerHasOwner)
                values.put("_syncOwnerContactId", callerOwnerId);
            else
                values.remove("_syncOwnerContactId");
        }
        cursor.close();

        // Sync starts only if some row was written and at least one read-only or sync column
        // changed.
        if(recordsAltered > 0 && anyFieldsChanged && refresh)
            AppUtils.startSync(context, syncForce);
        if(refresh)
            return recordsAltered;
        // Without refresh the result is an indicator: three rows that changed only untracked
        // columns give 0.
        return (recordsAltered > 0 && anyFieldsChanged ? 1 : 0);
    }


    /*
     * deleteSynced - to delete a record
     * 
     */
    public static int deleteSynced(Context context, SQLiteDatabase db, String table, String whereClause, String[] whereArgs)
    {
        return deleteSynced(context, db, table, whereClause, whereArgs, true, true, false);
    }

    public static int deleteSynced(Context context, SQLiteDatabase db, String table, String whereClause, String[] whereArgs, boolean isSyncRecord)
    {
        return deleteSynced(context, db, table, whereClause, whereArgs, isSyncRecord, true, false);
    }

    public static int deleteSynced(Context context, SQLiteDatabase db, String table, String whereClause, String[] whereArgs, boolean isSyncRecord, boolean syncRefresh)
    {
        return deleteSynced(context, db, table, whereClause, whereArgs, isSyncRecord, syncRefresh, false);
    }

    public static int deleteSynced(Context context, SQLiteDatabase db, String table, String whereClause, String[] whereArgs, boolean isSyncRecord, boolean syncRefresh, boolean syncForce)
    {
        int result;
        // Same transaction ownership rule as insertSynced.
        boolean inTransaction = !db.inTransaction();
        try
        {
            if(inTransaction)
                db.beginTransaction();
            // Runs before the delete so that tbtJobItems rows can still be found by the where
            // clause and their tbtCustomData rows removed.
            recordSyncChange(db, -1L, table, -1L, whereClause, whereArgs, null, null, WriteAction.DELETE);
            if(isSyncRecord)
                result = deleteAndLogTombstones(context, db, table, whereClause, whereArgs, syncRefresh, syncForce);
            else
                result = db.delete(table, whereClause, whereArgs);
            if(inTransaction)
                db.setTransactionSuccessful();
        }
        finally
        {
            if(inTransaction)
                db.endTransaction();
        }
        return result;
    }

    /**
     * Writes one tbtSyncDeleted entry per matching row that has a server id, then deletes all
     * matching rows. Entries carry the record uuid, creator and owner, plus per-table key columns.
     * Sync starts only when at least one entry was written.
     */
    public static int deleteAndLogTombstones(Context context, SQLiteDatabase db, String table, String whereClause, String[] whereArgs, boolean refresh, boolean syncForce)
    {
        // Build the query
        List<String> listItems = new ArrayList<String>();
        listItems.add("_syncRecordUuid");
        listItems.add("_syncCreatorContactId");
        listItems.add("_syncOwnerContactId");
        if(table.equals("tbtJobItems"))
            listItems.add("tbjiJobId");
        else if(table.equals("tbtSchedule"))
            listItems.add("tbscJobId");
        else if(table.equals("tbtChatMessages"))
        {
            listItems.add("tbcmPartyType");
            listItems.add("tbcmPartyId");
        }
        else if(table.equals("tbtXref"))
        {
            listItems.add("tbxrMasterName");
            listItems.add("tbxrMasterId");
            listItems.add("tbxrMasterSubName");
            listItems.add("tbxrSlaveName");
            listItems.add("tbxrSlaveId");
            listItems.add("tbxrSlaveSubName");
        }
        else if(table.equals("tbtFiles"))
        {
            listItems.add("tbflCloudType");
            listItems.add("tbflCloudKey");
            listItems.add("tbflChatPartyType");
            listItems.add("tbflChatGroupUuid");
        }
        // Columns 0 to 2 are always uuid, creator and owner; the table-specific extras start at
        // index 3 and are read back by position in the loop.
        String[] columns = listItems.toArray(new String[0]);
        // Only records already known to the server need a deletion entry
        String whereClauseSynced = (TextUtils.isEmpty(whereClause) ? "" : "(" + whereClause + ") AND ") + "(ifnull(_syncServerId,0) > 0)";
        Cursor cursor = db.query(table, columns, whereClauseSynced, whereArgs, null, null, null);
        // Counts only rows that get an entry, not all rows deleted below.
        int recCnt = cursor.getCount();
        while(cursor.moveToNext())
        {
            ContentValues values = new ContentValues();
            values.put("tbdlDeleteTable", table);
            values.put("tbdlDeleteRecordUuid", cursor.getString(0));
            values.put("_syncCreatorContactId", cursor.getLong(1));
            values.put("_syncOwnerContactId", cursor.getLong(2));

            if(table.equals("tbtJobItems") || table.equals("tbtSchedule"))
                values.put("tbdlJobId", cursor.getLong(3));
            else if(table.equals("tbtChatMessages"))
            {
                int partyType = cursor.getInt(3);
                // Party type is stored as text in the entry.
                values.put("tbdlChatPartyType", "" + partyType);
                if(partyType == SchemaConstants.listKindGroupOrdinal)
                {
                    // A group chat's party id is resolved to the group's uuid from tbtChatGroups.
                    String groupUuid = JobQueries.queryString(db, "tbtChatGroups", "tbcgUuid", "_id=" + cursor.getLong(4));
                    values.put("tbdlChatGroupUuid", groupUuid);
                }
            }
            else if(table.equals("tbtXref"))
            {
                values.put("tbdlXrefMasterName", cursor.getString(3));
                values.put("tbdlXrefMasterId", cursor.getLong(4));
                values.put("tbdlXrefMasterSubName", cursor.getString(5));
                values.put("tbdlXrefSlaveName", cursor.getString(6));
                values.put("tbdlXrefSlaveId", cursor.getLong(7));
                values.put("tbdlXrefSlaveSubName", cursor.getString(8));
            }
            else if(table.equals("tbtFiles"))
            {
                values.put("tbdlFilesCloudType", cursor.getString(3));
                values.put("tbdlFilesCloudKey", cursor.getString(4));
                values.put("tbdlChatPartyType", cursor.getString(5));
                values.put("tbdlChatGroupUuid", cursor.getString(6));
            }
            values.put("_syncTimeChanged", System.currentTimeMillis());
            db.insert("tbtSyncDeleted", null, values);
        }
        cursor.close();

        // Deletes with the caller's original where clause, so rows without a server id are removed
        // too.
        int result = db.delete(table, whereClause, whereArgs);

        // Refresh sync state
        if(recCnt > 0 && refresh)
            AppUtils.startSync(context, syncForce);

        return result;
    }

    /**
     * Delegates to AppUtils.autoSendSync.
     */
    public static void refreshSyncState(Context context)
    {
        AppUtils.autoSendSync(context);
    }


    /***************************************************************************************************************/
    /*
     * Special handling for custom data
     * 
     */

	private static void recordSyncChange(SQLiteDatabase db, Long ownerIdParam, String table, long id, String whereClause, String[] whereArgs, ContentValues values, Cursor cursor, WriteAction writeAction)
	{
        // Each helper checks the table itself, so for a given table at most one of them does any
        // work.
        applyCustomFieldSchema(db, ownerIdParam, table, whereClause, whereArgs, values, writeAction);
        recordJobItemChange(db, ownerIdParam, table, id, whereClause, whereArgs, values, cursor, writeAction);
	}

	/**
	 * Keeps tbtCustomData columns in step with custom field definitions. An insert or update of a
	 * tbtTables row named "CF." plus a name saves the option text. Any field it describes that has
	 * no column yet is added as column F plus the field id. Columns are only ever added here.
	 */
	private static void applyCustomFieldSchema(SQLiteDatabase db, Long ownerIdParam, String table, String whereClause, String[] whereArgs, ContentValues values, WriteAction writeAction)
	{
        // Deletes of definitions leave the schema and stored options untouched.
        if(writeAction == WriteAction.DELETE)
            return;

        // Only tbtTables records define custom fields
        if(!table.equals("tbtTables"))
            return;

        // Is it a custom field?
        String tableName = values.getAsString("tbtbTableName");
        if(tableName == null || !tableName.startsWith("CF."))
            return;

        // Option name
        String textValue = values.getAsString("tbtbTextValue");
        if(textValue == null)
            return;
        // For a table name "CF.Colors" the custom name is "Colors".
        String customName = tableName.substring("CF.".length());

        // Owner
        Long ownerId = ownerIdParam == null ? 0 : ownerIdParam;
        if(ownerId < 0L)
        {
            ownerId = JobQueries.queryLongArgs(db, table, "_syncOwnerContactId", whereClause, whereArgs, -1L);
            if(ownerId < 0L)
                return;
        }

        // Save as string options
        etbPrefsJobSectionFields.writeValueOptions(db, ownerId, customName, textValue, (writeAction == WriteAction.DELETE));

        // Get the custom fields described by the text value
        List<com.belvemex.onthejob.items.CustomField> listItems = etbPrefsJobSectionFields.getSelectableFields(customName, textValue);

        // What fields are currently in the data array?
        Set<String> customFields = new HashSet<String>();
        Cursor cursorCustomData = db.rawQuery("pragma table_info(tbtCustomData)", null);
        while(cursorCustomData.moveToNext())
            customFields.add(cursorCustomData.getString(cursorCustomData.getColumnIndex("name")));
        cursorCustomData.close();

        // Add new items from the value
        for(com.belvemex.onthejob.items.CustomField item : listItems)
        {
            String columnName = "F" + item.id;    // Column names are F1, F2...
            if(!customFields.contains(columnName))
            {
                // Text fields get a TEXT column and all other field types an INTEGER column.
                if(item.type == com.belvemex.onthejob.items.FieldType.TEXT.ordinal())
                    db.execSQL("ALTER TABLE tbtCustomData ADD COLUMN " + columnName + " TEXT");
                else
                    db.execSQL("ALTER TABLE tbtCustomData ADD COLUMN " + columnName + " INTEGER");
            }
        }
	}

    /**
     * For tbtJobItems writes that set a title, builds one value per F column from the custom field
     * settings for that title and stores them in the item's tbtCustomData row. Deletes remove that
     * row instead.
     */
    private static void recordJobItemChange(SQLiteDatabase db, Long ownerIdParam, String table, long id, String whereClause, String[] whereArgs, ContentValues values, Cursor cursor, WriteAction writeAction)
    {
        // If it's not a jobs table, then return
        if(!table.equals("tbtJobItems"))
            return;

        ContentValues values2 = null;

        // If updating or insert, then...
        if(writeAction != WriteAction.DELETE)
        {
            // Return if the title is not being set.
            String jobName = values.getAsString("tbjiTitle");
            // Writes that do not set the title, including updates of other columns, leave the
            // custom data alone.
            if(jobName == null)
                return;

            // Get all of the fields, each of which will be in a field, F1, F2, and so on...
            values2 = new ContentValues();
            Cursor cursorCustomData = db.rawQuery("pragma table_info(tbtCustomData)", null);
            while(cursorCustomData.moveToNext())
            {
                String fieldName = cursorCustomData.getString(cursorCustomData.getColumnIndex("name"));
                String columnValue = null;
                // Only F columns hold field values; the tbcd key columns are skipped.
                if(fieldName.startsWith("F"))
                {
                    String columnNumber = fieldName.substring(1);
                    columnValue = etbPrefsJobSectionFields.getFieldValue(jobName, Integer.valueOf(columnNumber));
                    // Blank or whitespace-only values are stored as null.
                    if(columnValue != null && columnValue.trim().equals(""))
                        columnValue = null;
                    values2.put(fieldName, columnValue);
                }
            }
            cursorCustomData.close();
        }

        // Move through the records and update the data/values....
        if(id > 0)
        {
            Long itemSeq;
            // The sequence number comes from the inserted values, the row's cursor during a
            // per-row update, or a query; a missing row yields -1 and stops the write.
            if(writeAction == WriteAction.INSERT)
                itemSeq = values.getAsLong("tbjiSeqNum");
            else if(cursor != null)
                itemSeq = cursor.getLong(cursor.getColumnIndexOrThrow("tbjiSeqNum"));
            else
                itemSeq = JobQueries.queryLong(db, "tbtJobItems", "tbjiSeqNum", "_id = " + id, -1L);

            if(itemSeq == null)
                return;
            if(itemSeq == -1L)
                return;

            // Sequence 0 is the job itself and is stored under "JobDetails"; any other sequence is
            // a job item under "JobItemDetails".
            writeCustomData(db, ownerIdParam, table, id, (itemSeq == 0 ? "JobDetails" : "JobItemDetails"), values2, writeAction);
        }
        else
        {
            // With no single id, every row matching the where clause is handled with its own owner
            // and sequence; on delete values2 stays null.
            Cursor cursorItems = db.query(table, null, whereClause, whereArgs, null, null, null);
            while(cursorItems.moveToNext())
            {
                long jobId = cursorItems.getLong(0);
                if(jobId <= 0L)
                    continue;
                Long ownerId = cursorItems.getLong(cursorItems.getColumnIndexOrThrow("_syncOwnerContactId"));
                Long itemSeq = cursorItems.getLong(cursorItems.getColumnIndexOrThrow("tbjiSeqNum"));
                writeCustomData(db, ownerId, table, jobId, (itemSeq == 0 ? "JobDetails" : "JobItemDetails"), values2, writeAction);
            }
            cursorItems.close();
        }
    }

    /**
     * Keys a tbtCustomData row by owner, custom name, table and record id, as strings for the
     * where arguments. Deletes remove that row; other writes update it if present and insert it
     * otherwise.
     */
    private static void writeCustomData(SQLiteDatabase db, Long ownerIdParam, String table, long jobId, String customName, ContentValues values, WriteAction writeAction)
    {
        // Update the custom data record if it exists, otherwise insert it.
        Long ownerId = ownerIdParam == null ? 0 : ownerIdParam;
        String[] keyValues = { ownerId+"", customName, table, jobId+"" };
        if(writeAction == WriteAction.DELETE)
            db.delete("tbtCustomData", "tbcdOwnerId=? AND tbcdCustomName=? AND tbcdTableName=? AND tbcdTableId=?", keyValues);
        else
        {
            Cursor cursor2 = db.query("tbtCustomData", null, "tbcdOwnerId=? AND tbcdCustomName=? AND tbcdTableName=? AND tbcdTableId=?", keyValues, null, null, null);
            // An existing row gets only the F column values; its key columns stay as they are.
            if(cursor2.moveToFirst())
                db.update("tbtCustomData", values, "tbcdOwnerId=? AND tbcdCustomName=? AND tbcdTableName=? AND tbcdTableId=?", keyValues);
            else
            {
                // The key columns are added to a copy of the passed values, so that object is not
                // changed by this call.
                values = new ContentValues(values);
                values.put("tbcdOwnerId", ownerId);
                values.put("tbcdCustomName", customName);
                values.put("tbcdTableName", table);
                values.put("tbcdTableId", jobId);
                db.insert("tbtCustomData", null, values);
            }
            cursor2.close();
        }
    }


    /*******************************************************************************************************************/
    /*
     * Enumerators
     * 
     */
    public enum WriteAction { INSERT, UPDATE, DELETE }
}
