/*
 * Keeps a local contacts table (tbtContacts) linked to the Android contacts provider and carries
 * contact data both ways. matchContacts copies the provider's contacts, raw contacts and data rows
 * into temporary SQLite tables. From those it relinks local rows by source id or by an MD5 of
 * their normalized data, unlinks rows whose raw contact is gone, and refreshes the copied fields
 * and the compressed data blob when a version string changes. refreshTestAccounts runs first and
 * may reset links when the stub rows it planted in each account have vanished. Contact data
 * travels as a ContactData tree that is serialized with separator characters, deflated and
 * Base64-encoded, and parseContactData reverses this. Other helpers link an Android contact to a
 * local row, create raw contacts from stored data, apply data differences by Levenshtein distance,
 * manage the sync and client groups, and delete raw contacts the sync wrote once no local row
 * needs them.
 */
package com.belvemex.onthejob;

import android.app.ProgressDialog;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.belvemex.android.deprecated.database.DatabaseUtils;
import com.belvemex.onthejob.permissions.Permissions;
import com.belvemex.onthejob.schema.IdGenerator;
import com.belvemex.onthejob.schema.SchemaConstants;
import com.belvemex.onthejob.sync.FcmDeviceRegistrar;
import com.belvemex.onthejob.sync.SyncUtil;
import com.belvemex.onthejob.sync.shared.ServerConsts;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

public class ContactSync {

    private static String LOG_TAG = "etbContactsHelper";
    
    /**
     * Separators for the serialized formats, nested from coarse to fine: RECORD_SEPARATOR splits
     * the ContactData header and its raw contacts, PART_SEPARATOR splits a raw contact's fields
     * and data items, and VALUE_SEPARATOR splits one data item's fields. FIELD_SEPARATOR joins
     * version strings and comparison keys. NULL_MARKER stands in for a null column, so null stays
     * distinct from an empty string after a round trip. Column text must not contain these
     * characters, because parseContactData splits on them.
     */
    private static String NULL_MARKER = "\001";
    private static String FIELD_SEPARATOR = "\002";
    private static String VALUE_SEPARATOR = "\003";
    private static String PART_SEPARATOR = "\004";
    private static String RECORD_SEPARATOR = "\005";
    
    /**
     * These are the leading fields of every version string and serialized body. parseContactData
     * returns null when the first two records differ from these values. Changing either one
     * therefore makes stored blobs unreadable and makes every stored version string unequal to a
     * freshly built one, so matchContacts would regenerate the data of every linked row.
     */
    private static  String SYNC_TYPE = "4W_Contact";
    private static  String SYNC_VERSION = "V2.2";
    
    private static String INDENT = "    ";
    private static String DOUBLE_INDENT = "        ";
    private static String NEWLINE = "\n";
    
    
    /**
     * The data kinds this class copies, keeps and recreates. Any other mimetype, group membership
     * included, is filtered out when the provider is read.
     */
    protected static String[] DATA_MIMETYPES = new String[]{
            Email.CONTENT_ITEM_TYPE,
            Nickname.CONTENT_ITEM_TYPE,
            Note.CONTENT_ITEM_TYPE,
            Organization.CONTENT_ITEM_TYPE,
            Phone.CONTENT_ITEM_TYPE,
            StructuredName.CONTENT_ITEM_TYPE,
            StructuredPostal.CONTENT_ITEM_TYPE
    };
    protected static List<String> DATA_MIMETYPE_LIST = Arrays.asList(DATA_MIMETYPES);
    
    /**
     * The fifteen generic data columns, in order. A DataItem's values array is indexed by position
     * in this list, so index 0 is data1 and index 14 is data15. Kind-specific constants such as
     * Phone.NUMBER or StructuredPostal.CITY are aliases of these names, which is why columnIndex
     * can find them here.
     */
    public static List<String> DATA_COLUMNS = Arrays.asList("data1","data2","data3","data4","data5","data6","data7","data8","data9","data10","data11","data12","data13","data14","data15");
    
    /**
     * For one data kind, holds the columns that feed the match hash and the order in which they
     * are joined.
     */
    static private class MimeColumns {
    	String mimetype;
    	String[] columnNames;
    	
    	public MimeColumns(String mimetype, String[] columns) {
    		this.mimetype = mimetype;
    		this.columnNames = columns;
    	}
    }
    /**
     * Only these four kinds contribute to the match hash; nickname, note and organization rows are
     * left out. The SQL in matchContacts and RawContactData.computeHash both iterate this list, so
     * reordering kinds or columns changes every computed hash and no longer matches any hash key
     * already stored.
     */
    private static ArrayList<MimeColumns> MIME_COLUMN_MAPS = new ArrayList<MimeColumns>(); 
    static {
    	MIME_COLUMN_MAPS.add(new MimeColumns(StructuredName.CONTENT_ITEM_TYPE,new String[]{StructuredName.GIVEN_NAME,StructuredName.FAMILY_NAME,StructuredName.PREFIX,StructuredName.MIDDLE_NAME, StructuredName.SUFFIX}));
    	MIME_COLUMN_MAPS.add(new MimeColumns(Phone.CONTENT_ITEM_TYPE,new String[]{Phone.NUMBER}));
    	MIME_COLUMN_MAPS.add(new MimeColumns(Email.CONTENT_ITEM_TYPE,new String[]{Email.DATA}));
    	MIME_COLUMN_MAPS.add(new MimeColumns(StructuredPostal.CONTENT_ITEM_TYPE,new String[]{StructuredPostal.STREET, StructuredPostal.POBOX, StructuredPostal.NEIGHBORHOOD, StructuredPostal.CITY, StructuredPostal.REGION, StructuredPostal.POSTCODE, StructuredPostal.COUNTRY}));
    }

    /**
     * Pairs a tbtContacts column with the column holding the same value in the matchContacts
     * result set. The pairs are used both to find rows that differ and to copy the new values.
     */
    private static class FieldMapping {
        String localColumn=null;
        String androidColumn=null;

        FieldMapping(String local, String android){
            this.localColumn = local;
            this.androidColumn = android;
       }
    }

    static String getNullMarker() {
        return NULL_MARKER;
    }

    // Starts the contact matching from a separate thread
    public static final void startMatchInBackground(Context ctx) {
        // The application context is captured so the worker thread does not keep a passed-in
        // activity reachable.
        final Context appContext = ctx.getApplicationContext();
        Thread t = new Thread() {
            @Override
            public void run() {
                try {
                    // From API 26 on, background service starts are restricted, so the work is
                    // enqueued as a job. Older versions start the processor service directly, with
                    // an extra that names the match task. Any failure is only logged.
                    if (Build.VERSION.SDK_INT>=26) {
                        etbAsyncTaskDispatcher.enqueueJob(appContext, 310);
                    } else {
                        Intent svc = new Intent(appContext, etbAsyncTaskProcessor.class);
                        svc.putExtra("etb_extra_when_service_type", "etb_extra_when_service_type_match_android_contacts");
                        appContext.startService(svc);
                    }
                } catch (Exception ex) {
                    Log.e(LOG_TAG,"4W: matchContactsToAndroidContactsInBackground: Failed to start match Contacts");
                    ex.printStackTrace();
                }
            }
        };
        // Runs at minimum priority because the match reads the whole contacts provider.
        t.setPriority(Thread.MIN_PRIORITY);
        t.start();
    }

    // ==================================================================================================
    // ==== MATCH Contacts  =============================================================================
    // ==================================================================================================

    public static final void matchContacts(Context ctx, SQLiteDatabase db) {
        // Default run: pause first, no dev-testing mode, and a live sync is allowed afterwards.
        matchContacts(ctx,db,true,false,true,true);
    }

    public static final void matchContacts(Context ctx, SQLiteDatabase db, boolean waitBefore){
        matchContacts(ctx,db,waitBefore,false,true,true);
    }

    public static final void matchContacts(Context ctx, SQLiteDatabase db, boolean waitBefore, boolean devTesting, boolean livesSync) {
        matchContacts(ctx,db,waitBefore,devTesting,livesSync,true);
    }

    /**
     * Core match. Being static synchronized, runs are serialized on the class lock, so a second
     * caller blocks until the first finishes. The steps keep a fixed order because each later
     * query reads temp tables or links written earlier: stub check, snapshot tables, link by
     * source id, hash table, link by hash, unlink vanished rows, version table, field refresh,
     * cleanup, then the optional sync. The method returns early, without an error, when
     * permission, the database or any provider cursor is missing.
     */
    public static final synchronized void matchContacts(Context ctx, SQLiteDatabase db, boolean waitBefore, boolean devTesting, boolean livesSync, boolean dropOldCode) {
      if (!Permissions.hasTopicPermissions(ctx,"perm_topic_full_contacts")) { return; }

            // A null db falls back to the shared database; if that is null too, the run ends.
            if (db==null) {
                db = JobQueries.getDatabase(ctx);
            }
            if (db==null){
                return;
            }
            // When waitBefore is set, the snapshot is delayed by 1.5 seconds; an interrupted sleep
            // simply continues.
            if (waitBefore) {
                try {
                    Thread.sleep(1500);
                } catch (Exception ex) {}
            }
            long startNanoTime = System.currentTimeMillis();

            // The stub check comes first because it may zero tbcnAndroidId on many rows, and the
            // matching below then relinks them. A false result means the provider could not be
            // read, and nothing else is done.
            if (!refreshTestAccounts(ctx,db,devTesting)) { return; }

        // =============================================================
        // HELPER TABLES: AndroidContacts, AndroidRawContacts, AndroidData, AndroidConcatData, AndroidVersions
        // =============================================================

            // ===========================
            // == AndroidContacts
            // ===========================
            db.execSQL("DROP TABLE IF EXISTS AndroidContacts");
            // Each snapshot is a TEMP table, so it exists only on this connection. It is dropped
            // first in case an earlier run stopped before its cleanup.
            db.execSQL("CREATE TEMP TABLE AndroidContacts (_id INTEGER, display_name TEXT)");
            DatabaseUtils.InsertHelper acWh = new DatabaseUtils.InsertHelper(db,"AndroidContacts");
            String[] acCols = new String[]{ContactsContract.Contacts._ID,ContactsContract.Contacts.DISPLAY_NAME};

            Cursor ac = ctx.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,acCols, ContactsContract.Contacts._ID+">0", null, ContactsContract.Contacts._ID);
            if (ac==null) { return;}
            int acI = 0;
            // Walks the cursor to its end and back before any transaction opens. A cursor that
            // fails while being filled therefore ends the run here, with the cursor closed and
            // nothing written.
            try {
                ac.getCount();
                ac.moveToLast();
                ac.moveToPosition(-1);
            } catch (Exception ex) { ac.close(); return; }
            // Rows are committed in batches of 100: every hundredth insert ends the transaction
            // and opens a new one, which keeps each transaction small. A row whose read or insert
            // throws is skipped silently, so the snapshot can lack rows without any sign of it.
            db.beginTransaction();
            while (true) {
                try {
                    if (!ac.moveToNext()) { break; }
                    acWh.prepareForInsert();
                    acWh.bind(1, ac.getLong(0));
                    acWh.bind(2, ac.getString(1));
                    acWh.execute();
                    acI++;
                    if ((acI % 100) == 0) {
                        db.setTransactionSuccessful();
                        db.endTransaction();
                        db.beginTransaction();
                    }
                } catch (Exception ex) {}
            }
            db.setTransactionSuccessful();
            db.endTransaction();
            ac.close(); acWh.close();

            // ============================================
            // == AndroidRawContacts
            //   version_key - type, version, raw id and raw version
            // ============================================
            db.execSQL("DROP TABLE IF EXISTS AndroidRawContacts");
            // version_key has the buildSyncVersion layout for a single raw contact: SYNC_TYPE,
            // SYNC_VERSION, raw id and version, joined by FIELD_SEPARATOR. It is the data version
            // compared for local rows with a non-zero _syncCreatorContactId.
            db.execSQL("CREATE TEMP TABLE AndroidRawContacts (_id INTEGER, contact_id INTEGER, account_name TEXT, account_type TEXT, source_id TEXT, version INTEGER, version_key TEXT)");
            DatabaseUtils.InsertHelper arWh = new DatabaseUtils.InsertHelper(db,"AndroidRawContacts");
            String[] arCols = new String[]{ContactsContract.RawContacts._ID, ContactsContract.RawContacts.CONTACT_ID,ContactsContract.RawContacts.ACCOUNT_NAME,
                ContactsContract.RawContacts.ACCOUNT_TYPE,ContactsContract.RawContacts.SOURCE_ID,ContactsContract.RawContacts.VERSION};
            // Deleted raw contacts are excluded, so a link to one counts as gone in the unlink
            // step further down.
            Cursor ar = ctx.getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI,arCols,ContactsContract.RawContacts.DELETED+"=0 AND "+ContactsContract.RawContacts._ID+">0",null,ContactsContract.RawContacts._ID);
            if (ar==null) { return;}
            int arI = 0;
            try {
                ar.getCount();
                ar.moveToLast();
                ar.moveToPosition(-1);
            } catch (Exception ex) { ar.close(); return; }
            db.beginTransaction();
            while (true) {
                try {
                    if (!ar.moveToNext()) { break; }
                    arWh.prepareForInsert();
                    long rawId = ar.getLong(0);
                    long ver = ar.getLong(5);
                    String accType = ar.getString(3);
                    arWh.bind(1, rawId);
                    arWh.bind(2, ar.getLong(1));
                    arWh.bind(3, ar.getString(2));
                    arWh.bind(4, accType);
                    arWh.bind(5, ar.getString(4));
                    arWh.bind(6, ver);
                    // Example: raw id 12 at version 3 gives SYNC_TYPE, SYNC_VERSION, 12 and 3,
                    // with FIELD_SEPARATOR between each pair.
                    arWh.bind(7,SYNC_TYPE+FIELD_SEPARATOR+SYNC_VERSION+FIELD_SEPARATOR+rawId+FIELD_SEPARATOR+ver);
                    arWh.execute();
                    arI++;
                    if ((arI % 100) == 0) {
                        db.setTransactionSuccessful();
                        db.endTransaction();
                        db.beginTransaction();
                    }
                } catch (Exception ex) {}
            }
            db.setTransactionSuccessful();
            db.endTransaction();
            ar.close(); arWh.close();

            // ============================================
            // == AndroidData
            // ============================================
            String dataCols = TextUtils.join(",",DATA_COLUMNS);
            db.execSQL("DROP TABLE IF EXISTS AndroidData");
            // Columns are _id, raw_contact_id, mimetype, data_version, then data1 to data15, so
            // bind position 5 holds data1 and position 19 would hold data15.
            db.execSQL("CREATE TEMP TABLE AndroidData (_id INTEGER, raw_contact_id INTEGER, mimetype TEXT, data_version INTEGER, " +
                dataCols + ")");
            DatabaseUtils.InsertHelper adWh = new DatabaseUtils.InsertHelper(db,"AndroidData");
            // The projection has 4 + 14 entries. Only data1 through data14 are requested and
            // bound, so data15 is never filled in the snapshot.
            String[] adCols = new String[DATA_COLUMNS.size()+4-1];
            adCols[0] = ContactsContract.Data._ID;
            adCols[1] = ContactsContract.Data.RAW_CONTACT_ID;
            adCols[2] = ContactsContract.Data.MIMETYPE;
            adCols[3] = ContactsContract.Data.DATA_VERSION;
            for (int ci=0;ci<DATA_COLUMNS.size()-1;ci++) {
                adCols[4+ci] = DATA_COLUMNS.get(ci);
            }
            // Only the seven kinds of DATA_MIMETYPES are copied. The IN list is assembled from the
            // constant mimetype strings.
            String whereClause = ContactsContract.Data._ID+">0 AND "+ContactsContract.Data.MIMETYPE+" IN ('"+TextUtils.join("','",DATA_MIMETYPE_LIST)+"')";
            Cursor ad = ctx.getContentResolver().query(ContactsContract.Data.CONTENT_URI, adCols, whereClause, null, ContactsContract.Data._ID);
            if (ad==null) { return;}
            int adI = 0;
            try {
                ad.getCount();
                ad.moveToLast();
                ad.moveToPosition(-1);
            } catch (Exception ex) { ad.close(); return; }
            db.beginTransaction();
            while (true) {
                try {
                    if (!ad.moveToNext()) { break; }
                    adWh.prepareForInsert();
                    adWh.bind(1, ad.getLong(0));
                    adWh.bind(2, ad.getLong(1));
                    adWh.bind(3, ad.getString(2));
                    adWh.bind(4, ad.getLong(3));
                    for (int ci=0;ci<DATA_COLUMNS.size()-1;ci++) {
                        String val = null;
                        // A column that cannot be read as text is stored as null instead of losing
                        // the whole row.
                        try { val = ad.getString(4+ci); } catch (Exception ex) {}
                        adWh.bind(4 + ci + 1, val);
                    }
                    adWh.execute();
                    adI++;
                    if ((adI % 100) == 0) {
                        db.setTransactionSuccessful();
                        db.endTransaction();
                        db.beginTransaction();
                    }
                } catch (Exception ex) {}
            }
            db.setTransactionSuccessful();
            db.endTransaction();
            ad.close(); adWh.close();

            long endNanoTime = System.currentTimeMillis();

            boolean anyUpdates = false;
            ContentValues cv = new ContentValues();
            Cursor ids;

            // ===================================================================
            // == MATCH by source id   ================================================
            // ===================================================================
            ids = db.rawQuery(
                "SELECT tbtContacts._id"
                +", AndroidRawContacts._id FROM tbtContacts"
                +"    INNER JOIN AndroidRawContacts ON AndroidRawContacts.source_id = tbtContacts.tbcnAndroidSourceId"
                +"      AND AndroidRawContacts.account_type = 'com.google'"
                +"      AND (tbtContacts.tbcnAndroidAccountType IS NULL "
                +" OR tbtContacts.tbcnAndroidAccountType = 'com.google')"
                +"      AND AndroidRawContacts._id != tbtContacts.tbcnAndroidId"
            ,null);
            // Each row here pairs a local contact with a Google raw contact that has the same
            // source id but a different _id. The local row is relinked and activated, and
            // tbcnAndroidDataVersion is cleared so the field-refresh step sees a version change
            // and rebuilds tbcnAndroidData.
            while (ids.moveToNext()) {
                cv.clear();
                cv.put("tbcnAndroidId", ids.getString(1));
                cv.put("tbcnAndroidDataVersion", (String) null);
                cv.put("tbcnActive", 1L);
                // An update counts only when updateSynced reports a positive count. Any counted
                // update later triggers the listener shutdown and the optional sync.
                boolean didChange = SyncDatabase.updateSynced(ctx,db,"tbtContacts",cv, "_id = "+ids.getLong(0),null,true,false) > 0;
                anyUpdates |= didChange;
            }
            ids.close();

            // ===========================================================================
            // == AndroidConcatData - hash of the concatenated data of each raw contact
            // ===========================================================================
            db.execSQL("DROP TABLE IF EXISTS AndroidConcatData");
            db.execSQL("CREATE TEMP TABLE AndroidConcatData (raw_contact_id INTEGER, raw_data_hash TEXT)");
            String mimeTypesToProcess = "";
            // Builds a CASE expression that yields, per mimetype, that kind's hash columns from
            // MIME_COLUMN_MAPS, trimmed and joined with the blob literal X'03'. This is the same
            // character as VALUE_SEPARATOR, so SQL and computeHash join fields alike. Each null
            // becomes '' first so one null column does not null the whole concatenation; a phone
            // row, for example, gives trim(ifnull(data1,'')). mimeTypesToProcess collects the four
            // quoted mimetypes for the IN filter.
            StringBuilder sbCaseData = new StringBuilder(1024);
            sbCaseData.append("CASE ");
            sbCaseData.append(ContactsContract.Data.MIMETYPE);
            for (MimeColumns mc : MIME_COLUMN_MAPS) {
                sbCaseData.append(" WHEN '").append(mc.mimetype).append("' THEN ");
                boolean isFirstColumn = true;
                for (String columnName : mc.columnNames) {
                    if (!isFirstColumn) { sbCaseData.append(" || X'03' || "); }
                    sbCaseData.append("trim(ifnull(").append(columnName).append(",''))");
                    isFirstColumn = false;
                }
                if (mimeTypesToProcess.length() > 0) {
                    mimeTypesToProcess = mimeTypesToProcess + ",";
                }
                mimeTypesToProcess = mimeTypesToProcess + "'"+mc.mimetype+"'";
            }
            sbCaseData.append(" END");
            String fldConcatData = sbCaseData.toString();

            // Rows whose fields are all blank are skipped
            StringBuilder sbWhereNotNull = new StringBuilder(1024);
            sbWhereNotNull.append("CASE ");
            sbWhereNotNull.append(ContactsContract.Data.MIMETYPE);
            for (MimeColumns mc : MIME_COLUMN_MAPS) {
                sbWhereNotNull.append(" WHEN '").append(mc.mimetype).append("' THEN ");
                boolean isFirstColumn = true;
                for (String columnName : mc.columnNames) {
                    if (!isFirstColumn) { sbWhereNotNull.append(" || "); }
                    sbWhereNotNull.append("trim(ifnull(").append(columnName).append(",''))");
                    isFirstColumn = false;
                }
            }
            sbWhereNotNull.append(" END");
            String fldWhereNotNull = sbWhereNotNull.toString();

            // DISTINCT drops duplicate rows of one raw contact. The ORDER BY groups rows by raw
            // contact for the loop below and puts each group's entries in a fixed order, so equal
            // data gives an equal hash whatever the data row ids are.
            String qrySql =
                    "SELECT DISTINCT raw_contact_id"
                            + ", " + ContactsContract.Data.MIMETYPE
                            + ", " + fldConcatData + " AS concat_data"
                            + " FROM AndroidData"
                            + " WHERE " + fldWhereNotNull + " != ''"
                            +"  AND "
                            + " "+ContactsContract.Data.MIMETYPE+" IN(" + mimeTypesToProcess  + ")"
                            + " ORDER BY raw_contact_id, " + ContactsContract.Data.MIMETYPE + ", concat_data"
                    ;
            Cursor adCon = db.rawQuery(qrySql, null);
            if (adCon==null) { return;}
            int acdI=0;
            try {
                adCon.getCount();
                adCon.moveToLast();
                adCon.moveToPosition(-1);
            } catch (Exception ex) { adCon.close(); return; }
            adWh = new DatabaseUtils.InsertHelper(db,"AndroidConcatData");
            db.beginTransaction();

            // activeContactId holds the raw contact being accumulated, and 0 means none yet. When
            // the raw id changes, the finished group is hashed and inserted, and accumulation
            // starts over for the new raw contact.
            long activeContactId=0;
            long contactId = 0;
            String concatData = "";
            String mimetype;
            String concatRow;
            while (adCon.moveToNext()) {
                contactId = adCon.getLong(0);
                mimetype = adCon.getString(1);
                concatRow = adCon.getString(2);
                if (activeContactId==0) {
                    activeContactId = contactId;
                }
                if (contactId!=activeContactId) {
                    if (concatData.length()>0) {
                        adWh.prepareForInsert();
                        adWh.bind(1,activeContactId);
                        adWh.bind(2,md5Hex(concatData));
                        adWh.execute();
                        acdI++;
                        if ((acdI%100)==0) {
                            db.setTransactionSuccessful();
                            db.endTransaction();
                            db.beginTransaction();
                        }
                    }
                    concatData = "";
                    activeContactId = contactId;
                }
                // Each entry is the mimetype, PART_SEPARATOR, then the joined columns, and entries
                // are joined with RECORD_SEPARATOR. Example: a raw contact with one email and one
                // phone gives the email entry, RECORD_SEPARATOR, then the phone entry (email_v2
                // sorts before phone_v2), and the MD5 hex of that string is stored.
                if (!TextUtils.isEmpty(concatRow)) {
                    if (concatData.length()>0) {
                        concatData = concatData +  RECORD_SEPARATOR;
                    }
                    concatData = concatData + mimetype + PART_SEPARATOR + concatRow;
                }
            }
            // The last group has no following row to trigger its insert, so it is written after
            // the loop.
            if (concatData.length()>0) {
                adWh.prepareForInsert();
                adWh.bind(1,activeContactId);
                adWh.bind(2,md5Hex(concatData));
                adWh.execute();
            }

            db.setTransactionSuccessful();
            db.endTransaction();
            adCon.close(); adWh.close();

        // ===================================================================
        // == MATCH by Data Hash   ================================================
        // ===================================================================
            ids = db.rawQuery(
                "SELECT tbtContacts._id"
                + ", tbtContacts.tbcnAndroidId"
                + ", tbtContacts.tbcnAndroidDataHashKey"
                + ", acdOnHash.raw_contact_id AS raw_contact_id_by_hash,"
                + "       acdOnHash.raw_data_hash AS raw_data_hash_by_hash"
                + ", acdOnId.raw_data_hash AS raw_data_hash_by_id"
                +" FROM tbtContacts"
                +"    INNER JOIN AndroidConcatData acdOnHash ON raw_data_hash_by_hash = tbtContacts.tbcnAndroidDataHashKey"
                +"    LEFT JOIN AndroidConcatData acdOnId ON acdOnId.raw_contact_id = tbtContacts.tbcnAndroidId"
                +" WHERE tbtContacts.tbcnAndroidId = 0 "
                +" OR  ifnull(raw_data_hash_by_id,'aa') != ifnull(tbtContacts.tbcnAndroidDataHashKey,'bb')"
            ,null);
            // Rows link a local contact to the raw contact whose data hash equals its stored
            // tbcnAndroidDataHashKey. This happens only when the row is unlinked or when its
            // current raw contact's hash differs from the stored key; the two different ifnull
            // defaults make a null hash count as unequal. Each pair yields one update, so if
            // several raw contacts share the hash, the row ends up linked to whichever pair is
            // processed last.
            while (ids.moveToNext()) {
                cv.clear();
                cv.put("tbcnAndroidId", ids.getString(3));
                cv.put("tbcnAndroidDataVersion", (String) null);
                cv.put("tbcnActive", 1L);
                anyUpdates |= SyncDatabase.updateSynced(ctx,db,"tbtContacts",cv, "_id = "+ids.getLong(0),null,true,false) > 0;
            }
            ids.close();

            // All tbtContacts that are linked, but whose Android raw contact is gone
            ids = db.rawQuery(
                "SELECT tbtContacts._id"
                        +", tbtContacts.tbcnAndroidId AS etbAndroidRawId"
                        +", AndroidRawContacts._id AS androidRawId"
                        +", _syncCreatorContactId"
                        +" FROM tbtContacts"
                        +" LEFT JOIN AndroidRawContacts "
                        + "    ON AndroidRawContacts._id = tbtContacts.tbcnAndroidId"
                        +" WHERE etbAndroidRawId != 0 "
                        +" AND  androidRawId IS NULL"
                ,null);
            // The link is cleared on every such row. Rows with _syncCreatorContactId 0 are also
            // deactivated, while rows that have a creator keep their active flag.
            while (ids.moveToNext()) {
                cv.clear();
                cv.put("tbcnAndroidId", 0L);
                long contactRawCreatorId = ids.getLong(ids.getColumnIndexOrThrow("_syncCreatorContactId"));
                if (contactRawCreatorId==0) {
                    cv.put("tbcnActive", 0L);
                }
                anyUpdates |= SyncDatabase.updateSynced(ctx,db,"tbtContacts",cv, "_id = "+ids.getLong(0),null,true,false) > 0;
            }
            ids.close();

        // ========================================================================
        // ==== AndroidVersions - aggregated raw contact versions per contact =====
        // ========================================================================
            db.execSQL("DROP TABLE IF EXISTS AndroidVersions");
            // aggr_version has the buildSyncVersion layout over all raw contacts of one aggregate
            // contact, ordered by raw _id. Example: contact 7 with raw 12 at version 3 and raw 15
            // at version 1 gives SYNC_TYPE, SYNC_VERSION, 12, 3, 15, 1, joined by FIELD_SEPARATOR.
            // A version bump on any raw contact of the aggregate changes the string.
            db.execSQL("CREATE TEMP TABLE AndroidVersions (contact_id INTEGER, aggr_version TEXT)");
            Cursor cc = db.rawQuery("SELECT _id, contact_id, version FROM AndroidRawContacts ORDER BY contact_id, _id", null);
            if (cc==null) { return;}
            try {
                cc.moveToLast();
                cc.moveToPosition(-1);
            } catch (Exception ex) { cc.close(); return; }
            adWh = new DatabaseUtils.InsertHelper(db, "AndroidVersions");
            activeContactId = 0;
            contactId = 0;
            int version = 0;
            long rawContactId;
            concatData = "";

            int ccI=0;
            db.beginTransaction();
            while (cc.moveToNext()){
                rawContactId = cc.getLong(0);
                contactId = cc.getLong(1);
                version = cc.getInt(2);

                // Uses the same grouping pattern as the hash loop. 0 means no contact yet, a
                // finished group is written when contact_id changes, and the last group is written
                // after the loop.
                if (activeContactId==0) {
                    activeContactId=contactId;
                }
                if (contactId!=activeContactId) {
                    if (concatData.length()>0) {
                        adWh.prepareForInsert();
                        adWh.bind(1, activeContactId);
                        adWh.bind(2, SYNC_TYPE+FIELD_SEPARATOR+SYNC_VERSION+concatData);
                        adWh.execute();
                        ccI++;
                        if ((ccI%100)==0) {
                            db.setTransactionSuccessful();
                            db.endTransaction();
                            db.beginTransaction();
                        }
                    }
                    concatData = "";
                    activeContactId=contactId;
                }
                concatData += FIELD_SEPARATOR+rawContactId+FIELD_SEPARATOR+version;
            }
            if (concatData.length()>0) {
                adWh.prepareForInsert();
                adWh.bind(1,activeContactId);
                adWh.bind(2,SYNC_TYPE+FIELD_SEPARATOR+SYNC_VERSION+concatData);
                adWh.execute();
            }
            db.setTransactionSuccessful();
            db.endTransaction();
            cc.close(); adWh.close();

        // These six fields are kept in step with the snapshot. A row is selected below when any of
        // them differs after trimming, with null treated as ''.
        ArrayList<FieldMapping> mappings = new ArrayList<FieldMapping>();
        mappings.add(new FieldMapping("tbcnAndroidDisplayName", "display_name"));
        mappings.add(new FieldMapping("tbcnAndroidSourceId", "source_id"));
        mappings.add(new FieldMapping("tbcnAndroidAccountName", "account_name"));
        mappings.add(new FieldMapping("tbcnAndroidAccountType", "account_type"));
        mappings.add(new FieldMapping("tbcnAndroidDataVersion", "data_version"));
        mappings.add(new FieldMapping("tbcnAndroidDataHashKey", "raw_data_hash"));

        String where = "";
        for (FieldMapping fm : mappings) {
            if (where.length() > 0) { where += " OR "; }
            where += "trim(ifnull(" + fm.androidColumn + ",''))" + " != trim(ifnull(tbtContacts." + fm.localColumn + ",''))";
        }

        // The INNER JOINs limit this to linked rows whose raw contact, aggregate contact and
        // version row all exist. The hash join is LEFT because a raw contact without hashable data
        // has no AndroidConcatData row. data_version takes the aggregate version for rows with
        // _syncCreatorContactId 0 and the single raw contact's key otherwise, which matches the
        // includeAllRawContacts choice below.
        String cmdSQL = "SELECT tbtContacts._id AS etbId"
            + ", tbcnAndroidDataVersion"
            + ",tbcnAndroidDisplayName"
            + ",_syncCreatorContactId"
            + ",tbcnAndroidId"
            + ", AndroidContacts.display_name"
            + ", AndroidRawContacts.source_id"
            + ", AndroidRawContacts.account_name"
            + ", AndroidRawContacts.account_type"
            + ", AndroidConcatData.raw_data_hash"
            + ", CASE WHEN _syncCreatorContactId==0 "
                + "      THEN AndroidVersions.aggr_version ELSE AndroidRawContacts.version_key END AS data_version "
            + " FROM tbtContacts"
            + "    INNER JOIN AndroidRawContacts ON AndroidRawContacts._id = tbtContacts.tbcnAndroidId"
            + "    INNER JOIN AndroidContacts ON AndroidContacts._id = AndroidRawContacts.contact_id"
            + "    INNER JOIN AndroidVersions ON AndroidVersions.contact_id = AndroidRawContacts.contact_id"
            + "    LEFT  JOIN AndroidConcatData ON AndroidConcatData.raw_contact_id = AndroidRawContacts._id"
            + "  WHERE " +     where
        ;

        cc = db.rawQuery(cmdSQL, null);
        while (cc.moveToNext()) {

            cv.clear();
            String existingVersion = cc.getString(cc.getColumnIndexOrThrow("tbcnAndroidDataVersion"));
            String newVersion = cc.getString(cc.getColumnIndexOrThrow("data_version"));

            // tbcnAndroidData is rebuilt only when the version string changed. A change limited to
            // the name, account or hash copies those fields without reloading the data rows.
            if (!TextUtils.equals(existingVersion,newVersion)) {

                // Regenerate the compressed (base64) data
                boolean includeAllRawContacts = cc.getInt(cc.getColumnIndex("_syncCreatorContactId")) == 0;
                // Rows with creator 0 gather data from every raw contact of the aggregate, while
                // the others read only their own raw contact. A null result stores null.
                ContactData contactData = loadContactData(ctx,cc.getLong(cc.getColumnIndexOrThrow("tbcnAndroidId")),includeAllRawContacts);
                String android64 = contactData == null? null : contactData.toBase64();
                cv.put("tbcnAndroidData", android64);
            }

            // All six mapped fields are copied whether they changed or not, the new data_version
            // included.
            for (FieldMapping fm : mappings) {
                cv.put(fm.localColumn, cc.getString(cc.getColumnIndexOrThrow(fm.androidColumn)));
            }
            String localContactWhere = "_id = " + cc.getLong(0);

            // Each row gets its own transaction, so its update and the event refresh commit
            // together or not at all.
            db.beginTransaction();
            try {
                anyUpdates |= SyncDatabase.updateSynced(ctx,db,"tbtContacts",cv, localContactWhere, null, true, false) > 0;

                // A changed display name also refreshes the events tied to this local contact,
                // inside the same transaction.
                if (!TextUtils.equals(cc.getString(cc.getColumnIndexOrThrow("tbcnAndroidDisplayName")),
                        cc.getString(cc.getColumnIndexOrThrow("display_name")))) {
                    long etbId = cc.getLong(cc.getColumnIndexOrThrow("etbId"));
                    boolean androidToEtc = false;
                    EventSyncManager.refreshEntityEventsWithOptions(ctx, db, EventSyncManager.EntityType.CONTACT, Long.valueOf(etbId), androidToEtc);
                }

                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
        cc.close();

        // ========================================================================
        // ==== CLEANUP:  TABLES =====================================
        // ========================================================================
            db.execSQL("DROP TABLE AndroidContacts");
            // The snapshot tables are dropped here instead of waiting for the connection to close,
            // since together they hold a copy of the device's contact data.
            db.execSQL("DROP TABLE AndroidRawContacts");
            db.execSQL("DROP TABLE AndroidData");
            db.execSQL("DROP TABLE AndroidConcatData");
            db.execSQL("DROP TABLE AndroidVersions");

            // This runs only when a link or field actually changed. Listeners are shut down and,
            // if livesSync is set and at least one tbtContacts row has _syncDirty=1, a send sync
            // is started.
            if (anyUpdates) {

                etbApplication.shutdownListeners();

                if (livesSync) {
                    boolean needSync = false;
                    ids = db.query("tbtContacts", null, "_syncDirty=1",null,null,null,null,"1");
                    needSync = ids.getCount()>0;
                    ids.close();
                    if (needSync) {
                        AppUtils.autoSendSync(ctx);
                    }
                }
            }
    }

    // Checks the stub data records of each Android account to find out whether the links to Android contacts must be reset
    private static boolean refreshTestAccounts(Context ctx, SQLiteDatabase db, boolean devTesting) {

        // Stub rows are data rows of a private mimetype, planted on the first and last raw contact
        // of each account. Their data ids are saved in the match_contacts_control preference as
        // deviceId::type^name;id^id::type^name;id. If none of an account's saved ids can be found
        // now, that account's links are reset. Returns false only when one of the provider queries
        // returns null.
        ContentResolver cr = ctx.getContentResolver();
        ArrayList<AccountEntry> accounts = new ArrayList<AccountEntry>();
        ArrayList<String> debugAccounts = new ArrayList<String>();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        String matchControl = prefs.getString("match_contacts_control",null);
        debugAccounts.add("matchControl: "+matchControl);
        String[] accountNames;
        boolean fromScratch;
        // No preference at all, or a stored device id that differs from the current one, sets
        // fromScratch, and fromScratch resets every link.
        if (matchControl==null) {
            accountNames = null;
            fromScratch = true;
        }  else {
            String currentDevice = FcmDeviceRegistrar.getDeviceId(ctx);
            debugAccounts.add("getDeviceId(): "+currentDevice);
            accountNames = matchControl.split("::");
            if (accountNames[0].equals(currentDevice)) {
                fromScratch=false;
            } else {
                debugAccounts.add("New Android!!!!");
                fromScratch=true;
            }
        }
        HashMap<String,List<Long>> newPrefs = new HashMap<String,List<Long>>();
        if (!fromScratch){
            // Index 0 is the device id; each following entry is key;ids. Example: the entry
            // type^name;101^205 maps key type^name to [101, 205]. Entries without exactly one ';'
            // are skipped, and a non-numeric id throws NumberFormatException to the caller.
            for (int ai=1;ai<accountNames.length;ai++)  {
                String nameData = accountNames[ai].trim();
                if (nameData.length()>0) {
                    String[] data = nameData.split(";");
                    if (data.length==2) {
                        String[] accountIds = data[1].split("\\^");
                        List<Long> idList = new ArrayList<Long>();
                        for (String idString : accountIds) {
                            idList.add(Long.valueOf(idString));
                        }
                        newPrefs.put(data[0],idList);
                    }
                }
            }
        }

        // Sorting by account type, name, then _id makes each account's raw contacts contiguous, so
        // the first and last rows of a run give its lowest and highest raw id.
        Cursor rawConts = cr.query(ContactsContract.RawContacts.CONTENT_URI, new String[]{ContactsContract.RawContacts._ID, ContactsContract.RawContacts.ACCOUNT_TYPE, ContactsContract.RawContacts.ACCOUNT_NAME},
                ContactsContract.RawContacts.ACCOUNT_TYPE + " IS NOT NULL "
                + " AND " + ContactsContract.RawContacts.ACCOUNT_NAME + " IS NOT NULL "
                + " AND " + ContactsContract.RawContacts.DELETED + "=0 "
                + " AND " + ContactsContract.RawContacts.CONTACT_ID + " IS NOT NULL"
                , null, ContactsContract.RawContacts.ACCOUNT_TYPE + "," + ContactsContract.RawContacts.ACCOUNT_NAME + "," + ContactsContract.RawContacts._ID
        );
        if (rawConts==null) {
            Log.w(LOG_TAG, "matchContactsToAndroidContactsTestAccounts(): Failed to read Android raw contacts");
            return false;
        }
        debugAccounts.add("rawCursor.getCount(): "+rawConts.getCount());

        long androidRawIdFirst = 0;
        long androidRawIdLast = 0;
        String androidRawgroup = null;
        // Detects runs: androidRawgroup is the key of the current run and androidRawGroup the key
        // of this row. When they differ, the finished account is stored with its first and last id
        // and a new run begins; the last run is added after the loop.
        while (rawConts.moveToNext()) {
            long androidRawId = rawConts.getLong(0);
            String androidRawGroup = rawConts.getString(1) + "^" + rawConts.getString(2);
            if (androidRawgroup == null) {
                androidRawIdFirst = androidRawId;
                androidRawgroup = androidRawGroup;
            }
            if (!TextUtils.equals(androidRawGroup, androidRawgroup)) {
                accounts.add(new AccountEntry(androidRawgroup,androidRawIdFirst,androidRawIdLast));
                androidRawIdFirst = androidRawId;
                androidRawgroup = androidRawGroup;
            }
            androidRawIdLast = androidRawId;
        }
        if (androidRawgroup!=null) {
            accounts.add(new AccountEntry(androidRawgroup,androidRawIdFirst,androidRawIdLast));
        }
        rawConts.close();

        ArrayList<String> rawContactPairs = new ArrayList<String>();
        for (AccountEntry ae : accounts) {
            rawContactPairs.add(ae.accountKey+"^"+ae.firstRawId+"^"+ae.lastRawId);
        }
        debugAccounts.add("debugAccounts: "+rawContactPairs);

        // ========================================================
        // READ: stub data records
        // ========================================================
        Uri dataURI = ContactsContract.Data.CONTENT_URI;
        String mimeWhere = ContactsContract.Data.MIMETYPE+"=?";
        String[] mimeArgs = new String[] {"com.belvemex.stub/stub"};
        String sortBy = null;
        // Finds every stub row on the device, in any account, and attaches its data id to the
        // account that owns its raw contact. An account known only through a stub is added with
        // raw ids 0.
        Cursor mimeData = cr.query(dataURI,new String[]{ContactsContract.Data._ID,ContactsContract.Data.RAW_CONTACT_ID},mimeWhere,mimeArgs,sortBy);
        if (mimeData==null) {
            Log.w(LOG_TAG, "matchContactsToAndroidContactsTestAccounts(): Failed to read Android data");
            return false;
        }
        while (mimeData.moveToNext()) {
            long dataId = mimeData.getLong(0);
            long rawId = mimeData.getLong(1);
            debugAccounts.add("ETB_STUB_CONTACT_MIMETYPE data record. _id: "+dataId+"   rawId: "+rawId);
            Cursor accountRaw = cr.query(ContactsContract.RawContacts.CONTENT_URI,new String[]{ContactsContract.RawContacts.ACCOUNT_TYPE,ContactsContract.RawContacts.ACCOUNT_NAME}, ContactsContract.RawContacts._ID+"=?",new String[]{""+rawId},null);
            if (accountRaw.moveToFirst()) {
                String accountKey = accountRaw.getString(0)+"^"+accountRaw.getString(1);
                // A key-only entry serves as a probe: AccountEntry.equals compares keys only, so
                // indexOf finds the scanned entry for the same account.
                AccountEntry searchKey = new AccountEntry(accountKey, 0,0);
                int index = accounts.indexOf(searchKey);
                debugAccounts.add("account: "+accountKey+"   index: "+index);
                if (index>=0){
                    searchKey = accounts.get(index);
                } else {
                    accounts.add(searchKey);
                }
                searchKey.rawIds.add(dataId);
            }
            accountRaw.close();
        }
        mimeData.close();

        // An account whose saved stub is still present needs no reset; a missing stub needs to be rewritten
        for (AccountEntry ae : accounts){
            // With saved ids, a single id still present clears needsReset, and any missing id sets
            // needsStub. When none is present, needsReset keeps its default of true. Each handled
            // key is removed from newPrefs, so what remains are saved accounts that were not seen
            // now.
            List<Long> lstOfract = newPrefs.get(ae.accountKey);
            if (lstOfract!=null) {
                for (long rawId : lstOfract) {
                    if (ae.rawIds.contains(rawId)) {
                        ae.needsReset = false;
                    } else {
                        ae.needsStub = true;
                    }
                }
            } else {
                // An account first seen now has no saved stub to miss: its stubs are written and its
                // links stay.
                ae.needsReset = false;
                ae.needsStub = true;
            }
            newPrefs.remove(ae.accountKey);
        }
        // Saved accounts that no longer exist on the device
        for (Map.Entry<String,List<Long>> me : newPrefs.entrySet()) {
            // These entries keep needsReset true and have no ids. Their links are reset, no stub
            // is written for them, and they drop out of the saved preference.
            accounts.add(new AccountEntry(me.getKey(),0L,0L));
        }
        ArrayList<String> outAccounts = new ArrayList<String>();
        ArrayList<String> newAccounts = new ArrayList<String>();
        ArrayList<String> resetAccounts = new ArrayList<String>();
        ArrayList<String> stubAccounts = new ArrayList<String>();
        for (AccountEntry ae : accounts){
            outAccounts.add(ae.accountKey+"^"+ TextUtils.join("^",ae.rawIds));
            if (ae.rawIds.size()>0) {
                newAccounts.add(ae.accountKey);
            }
            if (ae.needsReset) {
                resetAccounts.add(ae.accountKey);
            }
            if (ae.needsStub) {
                stubAccounts.add(ae.accountKey);
            }
        }
        debugAccounts.add("allAccounts: "+outAccounts);
        debugAccounts.add("resetAccounts: "+resetAccounts);
        debugAccounts.add("stubRewriteAccounts: "+stubAccounts);
        debugAccounts.add("currentAccounts  : "+newAccounts);

        // A reset sets tbcnAndroidId to 0 and keeps tbcnAndroidSourceId only for Google accounts,
        // so the source-id match in matchContacts can relink those rows while other accounts
        // depend on the hash match. Without fromScratch, only rows whose type^name is in
        // resetAccounts change. devTesting skips the reset but still rewrites the stubs.
        if (!devTesting && (fromScratch || resetAccounts.size()>0)) {
            String sqlUpdate = fromScratch
                ? "UPDATE tbtContacts SET tbcnAndroidId = 0"
                    +", tbcnAndroidSourceId = CASE WHEN tbcnAndroidAccountType='com.google' "
                    +"THEN tbcnAndroidSourceId ELSE null END"
                : "UPDATE tbtContacts SET tbcnAndroidId = 0"
                    +", tbcnAndroidSourceId = CASE WHEN tbcnAndroidAccountType='com.google' "
                    +"THEN tbcnAndroidSourceId ELSE null END"
                    +" WHERE tbcnAndroidAccountType || '^' || tbcnAndroidAccountName IN('"+ TextUtils.join("','",resetAccounts)+"')"
            ;
            db.execSQL(sqlUpdate);
        }
        // Debug lines are logged only when something is reset and a preference existed before.
        if ((fromScratch || resetAccounts.size()>0) && matchControl!=null) {
            for (String msg : debugAccounts) {
                Log.d(LOG_TAG, "matchContactsToAndroidContactsTestAccounts(): "+msg);
            }
        }
        // Stubs are rewritten when anything changed. Each selected account loses its old stub rows
        // and gets new ones on its first and last raw contact, or a single one when both ids are
        // the same. All writes use that account's sync-adapter URI.
        if (fromScratch || resetAccounts.size()>0 || stubAccounts.size()>0) {
            for (AccountEntry ae : accounts) {
                if (fromScratch || ae.needsReset || ae.needsStub) {
                    String[] parts = ae.accountKey.split("\\^");
                    String acctType = parts[0];
                    String acctName = parts[1];
                    Uri updateDataUri = buildAccountUri(ContactsContract.Data.CONTENT_URI, acctName, acctType);

                    if (fromScratch || ae.needsReset) {
                        Log.d(LOG_TAG, "matchContactsToAndroidContactsTestAccounts(): stamp.account: " + ae.accountKey + "   accountType: " + acctType + "   accountName: " + acctName);
                    }

                    if (ae.rawIds.size() > 0) {
                        cr.delete(updateDataUri, ContactsContract.Data._ID + " IN(" + TextUtils.join(",",ae.rawIds) + ")", null);
                        ae.rawIds.clear();
                    }
                    // firstRawId 0 marks an account without current raw contacts, and such an
                    // account gets no stub.
                    if (ae.firstRawId>0) {
                        ContentValues values = new ContentValues();
                        values.put(ContactsContract.Data.RAW_CONTACT_ID,ae.firstRawId);
                        values.put(ContactsContract.Data.MIMETYPE, "com.belvemex.stub/stub");
                        values.put(ContactsContract.Data.DATA1, "com.belvemex.stub");
                        Uri uri = cr.insert(updateDataUri,values);
                        if (uri!=null) {
                            ae.rawIds.add(ContentUris.parseId(uri));
                        }
                        if (ae.lastRawId!=ae.firstRawId){
                            values.put(ContactsContract.Data.RAW_CONTACT_ID,ae.lastRawId);
                            uri = cr.insert(updateDataUri,values);
                            if (uri!=null) {
                                ae.rawIds.add(ContentUris.parseId(uri));
                            }
                        }
                    }
                }

            }

            // ======================================
            // Save it back
            // ======================================
            String prefString = FcmDeviceRegistrar.getDeviceId(ctx)+"::";
            // Only accounts that hold at least one stub id are saved. Example: device D with one
            // account gives D::type^name;301^302. commit writes synchronously, so the preference
            // is stored before the match continues.
            boolean isFirstAccount = true;
            for (AccountEntry ae : accounts) {
                if (ae.rawIds.size()>0) {
                    if (!isFirstAccount) {
                        prefString+="::";
                    }
                    prefString += ae.accountKey + ";" + TextUtils.join("^",ae.rawIds);
                    isFirstAccount = false;
                }
            }
            prefs.edit().putString("match_contacts_control",prefString).commit();
            Log.d(LOG_TAG, "matchContactsToAndroidContactsTestAccounts(): New Prefs: " + prefString);
        }
        // True whenever both provider queries succeeded, whether or not anything was reset.
        return true;
    }


    /**
     * Per-account state for the stub check. accountKey is type^name, and firstRawId and lastRawId
     * come from the raw contact scan. rawIds holds stub data row ids, not raw contact ids. equals
     * and hashCode use the key alone.
     */
    private static class AccountEntry implements  Comparable {
        String accountKey = null;
        long firstRawId=0;
        long lastRawId=0;
        boolean needsReset=true;
        boolean needsStub=false;
        ArrayList<Long> rawIds= new ArrayList<Long>();

        @Override
        public int compareTo(Object o) {
            return this.compareByKey((AccountEntry)o);
        }
        AccountEntry(String accountKey_, long firstRawId_, long lastRawId_) {
            this.accountKey = accountKey_;
            this.firstRawId=firstRawId_;
            this.lastRawId=lastRawId_;
        }

        public int compareByKey(AccountEntry ot) { return this.accountKey.compareTo(ot.accountKey);}
        @Override
        public boolean equals(Object ot) {
            if (ot==null||!(ot instanceof AccountEntry)){return false;}
            return TextUtils.equals(this.accountKey,((AccountEntry)ot).accountKey);
        }
        @Override
        public int hashCode() { return this.accountKey == null ? 0 : this.accountKey.hashCode();}
    }

    /**
     * Adds the sync-adapter flag and the account name and type as query parameters. This is the
     * form the contacts provider expects for writes made on behalf of an account's sync adapter.
     */
    private static Uri buildAccountUri(Uri uri, String acctName, String acctType) {
        return uri.buildUpon()
                .appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true")
                .appendQueryParameter(ContactsContract.RawContacts.ACCOUNT_NAME, acctName)
                .appendQueryParameter(ContactsContract.RawContacts.ACCOUNT_TYPE, acctType).build();
    }

    // ============================================================
    // ==== Public Static methods ================================
    // ============================================================

    public static Cursor queryRawContact(Context ctx, long androidRawId, String[] fields) {
        // The caller owns the returned cursor and must close it. As with any ContentResolver
        // query, it can be null.
        String where = ContactsContract.RawContacts._ID+" = "+androidRawId;
        Cursor cc = ctx.getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI, fields, where, null,null);
        return cc;
    }

    /**
     * Maps a raw contact to all raw contacts of its aggregate: it first reads the contact_id, then
     * calls findContactRawIds with the filter on. Returns null when the raw contact does not exist
     * or no raw contact is found.
     */
    private static List<Long> findRawContactIds(Context ctx, long androidRawId) {

        String where = ContactsContract.RawContacts._ID+" = "+androidRawId;
        Cursor cc = ctx.getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI, new String[]{ContactsContract.RawContacts.CONTACT_ID}, where,null,null);
        List<Long> ids = null;
        if (cc.moveToFirst()) {
            ids = findContactRawIds(ctx, cc.getLong(cc.getColumnIndexOrThrow(ContactsContract.RawContacts.CONTACT_ID)),true);
        }
        cc.close();
        return ids;
    }

    /**
     * Splits the aggregate's raw contacts into ordinary ones and those whose account type contains
     * the checked substring, case-insensitively. Ordinary ids are returned when there are any,
     * otherwise the filtered ones, and null when there are none at all. With removeWhatsapp false,
     * every raw contact counts as ordinary.
     */
    private static List<Long> findContactRawIds(Context ctx, long androidContactId, boolean removeWhatsapp) {

        List<Long> idList = new ArrayList<Long>();
        List<Long> whatsappList = new ArrayList<Long>();
        String where = ContactsContract.RawContacts.CONTACT_ID+" = "+androidContactId;
        Cursor cc = ctx.getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI, new String[]{ContactsContract.RawContacts._ID,ContactsContract.RawContacts.ACCOUNT_TYPE}, where,null,null);
        while (cc.moveToNext()) {
            long idVal = cc.getLong(cc.getColumnIndexOrThrow(ContactsContract.RawContacts._ID));
            String acctType = cc.getString(cc.getColumnIndexOrThrow(ContactsContract.RawContacts.ACCOUNT_TYPE));
            if (removeWhatsapp && acctType!=null && acctType.toLowerCase(Locale.ENGLISH).contains("whatsapp")) {
                whatsappList.add(idVal);
            } else {
                idList.add(idVal);
            }
        }
        cc.close();

        // whatsapp as last resort
        if (idList.size()==0 && whatsappList.size()>0) {
            return whatsappList;
        }

        return idList.size() == 0 ? null : idList;
    }

    /**
     * Builds the IN list for raw contact queries; the parameter is used as a raw contact id. By
     * default the list is just that id. With includeAllRawContacts it becomes every raw id of the
     * aggregate from findRawContactIds, falling back to the single id when that finds nothing.
     * Example: raw 12 in an aggregate of raws 12 and 15 gives 12,15.
     */
    private static String getRawContactIdList(Context ctx, long androidContactId, boolean includeAllRawContacts) {
        String idList = "" + androidContactId;
        if (includeAllRawContacts) {
            List<Long> rawIds = findRawContactIds(ctx,androidContactId);
            if (rawIds!=null && rawIds.size()>0) {
                idList = TextUtils.join(",",rawIds);
            }
        }
        return idList;
    }

    // ======================================
    // ==== RETRIEVE AndroidData  ==========
    // ======================================

    public static final ContactInfo loadContactInfo(SQLiteDatabase db, Long contactId, boolean needAddress, boolean needEmails) {

        // Reads one tbtContacts row. ContactInfo fields stay null when the row is missing, the
        // blob is absent or unparseable, or nothing matches. The blob is parsed only when an
        // address or emails are requested.
        ContactInfo ci = new ContactInfo();

        Cursor cc = db.query("tbtContacts", null, "_id = " + contactId.toString(), null, null, null, null);
        if (cc.moveToFirst()) {

            ContactData cd = null;
            if (needAddress||needEmails) {
                cd = ContactSync.parseContactData(cc.getString(cc.getColumnIndex("tbcnAndroidData")));
            }
            ci.displayName = cc.getString(cc.getColumnIndexOrThrow("tbcnAndroidDisplayName"));

            if (needAddress && cd!=null) {
                // Uses the first postal item in list order, even if its street and city are blank.
                // Item lists are filled from hash sets, so which item comes first does not follow
                // provider order. Street and city are trimmed and joined by two spaces only when
                // both are non-empty; for example, ' Main St ' and 'Springfield' give 'Main St
                // Springfield'.
                dataLoop: for (RawContactData rc : cd.rawContacts){
                    for (DataItem di : rc.dataItems){
                        if (!StructuredPostal.CONTENT_ITEM_TYPE.equals(di.mimetype)) { continue; }

                        String street = di.values[columnIndex(StructuredPostal.STREET)];
                        String city = di.values[columnIndex(StructuredPostal.CITY)];
                        if (street==null) { street = ""; } else { street = street.trim(); }
                        if (city==null) { city = ""; } else { city = city.trim(); }

                        if (street.length()>0 && city.length()>0) {
                            street += "  ";
                        }
                        ci.address = street+city;
                        break dataLoop;
                    }
                }
            }

            if (needEmails && cd!=null) {
                // Non-empty email values (data1) from all raw contacts are joined with '; '.
                // Splitting that same text gives the emails array, so the text and the array
                // always hold the same addresses.
                String emailText = "";
                for (RawContactData rc : cd.rawContacts){
                    for (DataItem di : rc.dataItems){
                        if (!Email.CONTENT_ITEM_TYPE.equals(di.mimetype)) { continue; }
                        String email = di.values[columnIndex("data1")];
                        if (!TextUtils.isEmpty(email)) {
                            if (!TextUtils.isEmpty(emailText)) {
                                emailText += "; ";
                            }
                            emailText += email;
                        }
                    }
                }
                if (!TextUtils.isEmpty(emailText)) {
                    ci.emailText = emailText;
                    ci.emails = TextUtils.split(emailText,"; ");
                }
            }
        }
        cc.close();
        return ci;
    }

    public static final String getContactName(SQLiteDatabase db, Long contactId) {
        ContactInfo ci = loadContactInfo(db, contactId,false,false);
        // The placeholder covers both a missing row and a row without a display name.
        return ci.displayName==null? "(No Name)" : ci.displayName;
    }

    public static String getContactNameForSetup(SQLiteDatabase db, Long tbssId) {
        // A missing setup row yields contact id 0, which in turn yields the placeholder name.
        long contactId = JobQueries.queryLong(db,"tbtSyncContactSetup","tbssContactId","_id = "+tbssId,0L);
        return ContactSync.getContactName(db, Long.valueOf(contactId));
    }


    // ======================================
    // ==== LINKING in Android Contacts =====
    // ======================================

    public static final Long linkAndroidContact(Context ctx, SQLiteDatabase db, Uri androidContactUri, boolean onEtbContactCreate, Long finalOwnerId) {
        // Links an Android contact to the best-scoring local row, or creates one. A finalOwnerId
        // below 0 accepts any owner, while 0 or more limits candidates to that owner, with a null
        // owner counted as 0. Returns the local id, or 0 when the URI is null, the contact cannot
        // be read, or no row matches and creation is off or fails.
        long noOwner = 0L;
        Long etbContactId = 0L;

        if (androidContactUri==null) { return 0L; }
        if (db==null) {
            db = JobQueries.getDatabase(ctx);
        }

        Cursor cc = ctx.getContentResolver().query(androidContactUri, null, null, null, null);
        if (cc!=null && cc.moveToFirst()) {

            // Lookup results (e.g. PhoneLookup) carry a contact_id; re-query the contact itself
            Long androidContactId;
            // When several contacts match a lookup, the first row of the cursor decides which
            // contact is used.
            int rc = cc.getColumnIndex(ContactsContract.Data.CONTACT_ID);
            if (rc>=0) {
                androidContactId = cc.getLong(rc);
                cc.close();
                String where = ContactsContract.Contacts._ID+" = "+ androidContactId;
                cc = ctx.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,null,where,null,null);
                if (cc==null||!cc.moveToFirst()) {return 0L;}
            } else {
                androidContactId = cc.getLong(cc.getColumnIndexOrThrow(ContactsContract.Contacts._ID));
            }

            // Every raw contact of the aggregate is a candidate here, and none is filtered by
            // account type.
            List<Long> androidRawIds = findContactRawIds(ctx,androidContactId.longValue(),false);

            Long ownerIdOut;
            if (androidRawIds!=null&&androidRawIds.size()>0) {
                // Scores each local row linked to one of these raw contacts. Example: a row with a
                // setup row (1000), a setup email (500) and active sync (400) scores 1900, beating
                // a row that only appears in an extra-field table and is active (10 + 5 = 15).
                // Rows sort by owner first, so without an owner filter the lowest owner id wins
                // before score, and the oldest creation date breaks remaining ties.
                StringBuilder sql = new StringBuilder()
                        .append("SELECT cn.*, (CASE WHEN ss._id IS NOT NULL THEN 1000 ELSE 0 END)")
                        .append(" + (CASE WHEN tbssContactEmail IS NOT NULL THEN 500 ELSE 0 END)")
                        .append(" + (CASE WHEN tbssActive = 1 AND tbssSyncActive = 1 THEN 400 ELSE 0 END)")
                        .append(" + (CASE WHEN tb._id IS NOT NULL THEN 10 ELSE 0 END)")
                        .append(" + (CASE WHEN tbtbActive = 1 THEN 5 ELSE 0 END) AS score")
                        .append(" FROM tbtContacts cn")
                        .append(" LEFT JOIN tbtSyncContactSetup ss ON ss.tbssContactId = cn._id")
                        .append("           AND ifnull(ss._syncOwnerContactId, 0) = ifnull(cn._syncOwnerContactId, 0)")
                        .append(" LEFT JOIN tbtTables tb ON tb.tbtbIntValue = cn._id")
                        .append("           AND ifnull(tb._syncOwnerContactId, 0) = ifnull(cn._syncOwnerContactId, 0)")
                        .append("           AND tbtbTableName IN('").append(TextUtils.join("','", SchemaConstants.extraFieldNames)).append("')")
                        .append(" WHERE tbcnAndroidId IN(").append(TextUtils.join(",",androidRawIds)).append(")");
                String ownerFilter;
                if (finalOwnerId < 0L) {
                    ownerFilter = "";
                    ownerIdOut = finalOwnerId;
                } else {
                    ownerIdOut = finalOwnerId;
                    ownerFilter = " AND ifnull(cn._syncOwnerContactId, 0) = " + finalOwnerId;
                }

                Cursor syncQry = db.rawQuery(sql.append(ownerFilter)
                        .append(" ORDER BY ifnull(cn._syncOwnerContactId, 0), score DESC, tbcnRecDateCreated  LIMIT 1")
                        .toString(),null);
                // ownerIdOut becomes the chosen row's owner, and that owner decides below whether
                // the update may also reactivate the row.
                if (syncQry.moveToFirst()) {
                    etbContactId = syncQry.getLong(syncQry.getColumnIndexOrThrow("_id"));
                    ownerIdOut = syncQry.getLong(syncQry.getColumnIndex("_syncOwnerContactId"));
                }
                syncQry.close();
            } else {
                ownerIdOut = finalOwnerId;
            }

            // An existing link only refreshes the display name, and for owner 0 also sets
            // tbcnActive to 1. The WHERE limits the update to rows where something differs, so an
            // unchanged row is not rewritten. A null name uses IS NOT NULL, because an SQL
            // comparison with null is never true.
            if (etbContactId>0L) {
                String displayName = cc.getString(cc.getColumnIndexOrThrow(ContactsContract.Contacts.DISPLAY_NAME));
                ContentValues cv = new ContentValues();
                cv.put("tbcnAndroidDisplayName",displayName);
                String where = "_id=? AND (";
                if (ownerIdOut.longValue()==0L){
                    cv.put("tbcnActive", 1);
                    where = "_id=? AND (" + "tbcnActive != 1  OR  ";
                }
                String[] whereArgs;
                if (displayName==null) {
                    where += "tbcnAndroidDisplayName IS NOT NULL)";
                    whereArgs = new String[] { etbContactId.toString() };
                } else {
                    where += "tbcnAndroidDisplayName != ?)";
                    whereArgs = new String[] { etbContactId.toString(),displayName };
                }
                SyncDatabase.updateSynced(ctx,db,"tbtContacts",cv,where,whereArgs,true,false);

            } else if (etbContactId.longValue()==0L && onEtbContactCreate) {

                // With no match, the primary raw contact becomes the new row's link and its
                // account fields are copied. Data and version are gathered from all raw contacts
                // of the aggregate, and a negative owner is stored as 0.
                long androidRawId = pickPrimaryRawContact(ctx,androidContactId);

                Cursor rawCc = queryRawContact(ctx,androidRawId,new String[]{ContactsContract.RawContacts.ACCOUNT_NAME,ContactsContract.RawContacts.ACCOUNT_TYPE,ContactsContract.RawContacts.SOURCE_ID});
                if (rawCc.moveToFirst()) {
                    ContentValues cv = new ContentValues();
                    cv.put("_syncOwnerContactId", ownerIdOut.longValue() >= 0L ? ownerIdOut.longValue() : noOwner);
                    cv.put("tbcnAndroidDisplayName",cc.getString(cc.getColumnIndexOrThrow(ContactsContract.Contacts.DISPLAY_NAME)));
                    cv.put("tbcnAndroidId", androidRawId);
                    cv.put("tbcnAndroidSourceId", rawCc.getString(rawCc.getColumnIndexOrThrow(ContactsContract.RawContacts.SOURCE_ID)));
                    cv.put("tbcnAndroidAccountName", rawCc.getString(rawCc.getColumnIndexOrThrow(ContactsContract.RawContacts.ACCOUNT_NAME)));
                    cv.put("tbcnAndroidAccountType", rawCc.getString(rawCc.getColumnIndexOrThrow(ContactsContract.RawContacts.ACCOUNT_TYPE)));

                    ContactData contactData = ContactSync.loadContactData(ctx, androidRawId, true);
                    cv.put("tbcnAndroidData", contactData == null?null:contactData.toBase64());
                    cv.put("tbcnAndroidDataVersion", ContactSync.buildSyncVersion(ctx, androidRawId, true));

                    etbContactId = SyncDatabase.insertSynced(ctx,db,"tbtContacts",null,cv);
                    // A negative id from insertSynced counts as failure and is reported as 0.
                    if (etbContactId<0L) {
                        etbContactId = 0L;
                    }
                }
                rawCc.close();
            }
        }

        if (cc!=null) {
            cc.close();
        }

        return etbContactId;
    }

    /**
     * Returns etbContactId itself when the row already belongs to ownerId. Otherwise it finds the
     * Android contact behind the row's raw contact and links or creates that owner's own row for
     * it. Returns null when the row is missing, the raw contact is gone, or no owner row results.
     */
    public static Long findOwnerRawContact(Context ctx, SQLiteDatabase db, long etbContactId, Long ownerId) {

        Cursor cc = db.query("tbtContacts",null,"_id = "+etbContactId, null,null,null,null);
        Long etbContactIdOut = null;

        if (cc.moveToFirst()) {

            if (cc.getLong(cc.getColumnIndexOrThrow("_syncOwnerContactId"))==ownerId.longValue()) {
                etbContactIdOut = etbContactId;
            } else {
                // Link the owner's own contact for the same Android contact
                String where = ContactsContract.RawContacts._ID+" = "+cc.getLong(cc.getColumnIndexOrThrow("tbcnAndroidId"));
                Cursor rawCc = ctx.getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI,new String[]{ContactsContract.RawContacts.CONTACT_ID},where,null,null);
                if (rawCc!=null) {
                    if (rawCc.moveToFirst()) {
                        Long fromContactId = rawCc.getLong(0);
                        Uri androidContactUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI,
                                Uri.encode(fromContactId.toString()));
                        Long linkedId = linkAndroidContact(ctx, db, androidContactUri,true,ownerId);
                        if (linkedId == null || linkedId > 0L) {
                            etbContactIdOut = linkedId;
                        }
                    }
                    rawCc.close();
                }
            }
        }
        cc.close();

        return  etbContactIdOut;
    }

    /**
     * Chooses which raw contact of an aggregate a new local row links to. With zero or one raw
     * contact, its id or 0 is returned without scoring. Otherwise each raw contact scores +2 if it
     * supplies the aggregate's name, +2 for a Google account, +3 if its account name equals
     * sync_account_name, and -1000 if its type contains the checked substring. Each DATA_MIMETYPES
     * row adds +1, except sync organization rows, which subtract 4 instead.
     */
    public static Long pickPrimaryRawContact(Context ctx, Long androidContactId) {

          ContentResolver cr = ctx.getContentResolver();
          Long bestId = 0L;
          String where = ContactsContract.RawContacts.CONTACT_ID + " = " + androidContactId;
          String fields[] = new String[]{ContactsContract.RawContacts._ID, ContactsContract.RawContacts.ACCOUNT_NAME, ContactsContract.RawContacts.ACCOUNT_TYPE};
          Cursor rc = cr.query(ContactsContract.RawContacts.CONTENT_URI, fields, where, null,ContactsContract.RawContacts._ID);

          if (rc.getCount() <= 1) {
              Long androidRawId = rc.moveToFirst() ? Long.valueOf(rc.getLong(rc.getColumnIndexOrThrow(ContactsContract.RawContacts._ID))) : bestId;
              rc.close();
              return androidRawId;
          }

          String syncAccountName = SyncUtil.getPreferences(ctx).getString("sync_account_name", null);

          // The raw contact that supplies the contact's name
          String qry = ContactsContract.Data.CONTACT_ID + '=' + androidContactId;
          // NAME_RAW_CONTACT_ID is read from the aggregate's first data row. When the projection
          // lacks that column, no raw contact gets the name bonus.
          Cursor prefNameCc =  cr.query(ContactsContract.Data.CONTENT_URI, null, qry, null, ContactsContract.Data._ID + " LIMIT 1");
          long prefNameRawId;
          int nameColumn;
          if (prefNameCc.moveToFirst() && (nameColumn = prefNameCc.getColumnIndex(ContactsContract.Data.NAME_RAW_CONTACT_ID))>=0) {
              prefNameRawId = prefNameCc.getLong(nameColumn);
          } else {
              prefNameRawId = 0;
          }
          prefNameCc.close();

          int bestScore = 0;
          while (rc.moveToNext()) {
              long androidRawId = rc.getLong(rc.getColumnIndexOrThrow(ContactsContract.RawContacts._ID));
              String rcAcctName = rc.getString(rc.getColumnIndexOrThrow(ContactsContract.RawContacts.ACCOUNT_NAME));
              String rcAcctType = rc.getString(rc.getColumnIndexOrThrow(ContactsContract.RawContacts.ACCOUNT_TYPE));

              int score;
              // Example: a Google raw contact in the sync account that supplies the name and has
              // three data rows scores 2 + 2 + 3 + 3 = 10, which beats a local raw contact with
              // five rows at 5.
              if (androidRawId==prefNameRawId) {
                  score = 2;
              } else {
                  score = 0;
              }
              if (rcAcctType!=null && rcAcctType.equals("com.google")) {
                  score += 2;
              }

              if (rcAcctType!=null && rcAcctType.toLowerCase(Locale.ENGLISH).contains("whatsapp")) {
                  score -= 1000;
              }

              if (rcAcctName != null && rcAcctName.equals(syncAccountName)) {
                  score += 3;
              }

              where = ContactsContract.Data.RAW_CONTACT_ID + "=" + androidRawId + " AND " + ContactsContract.Data.MIMETYPE + " IN('"+TextUtils.join("','",DATA_MIMETYPE_LIST)+"')";
              Cursor cc = ctx.getContentResolver().query(ContactsContract.Data.CONTENT_URI, null, where, null, null);
              while (cc.moveToNext()) {
                  String mimeType = cc.getString(cc.getColumnIndexOrThrow(ContactsContract.Data.MIMETYPE));
                  if (Organization.CONTENT_ITEM_TYPE.equals(mimeType)) {
                      // Organization rows written by the sync do not count
                      if ("4W".equals(cc.getString(cc.getColumnIndexOrThrow(Organization.LABEL)))) {
                          score -= 4;
                          continue;
                      }
                      String company = cc.getString(cc.getColumnIndexOrThrow(Organization.COMPANY));
                      if (company != null && company.startsWith("4W Sync: ".trim())) {
                          score -= 4;
                          continue;
                      }
                  }
                  score++; // one point for each data row
              }
              cc.close();

              // The bestId 0 test makes the first raw contact the initial choice even when its
              // score is negative. Later ones must score strictly higher, so a tie keeps the
              // earlier raw contact, which has the lower _id.
              if (!(bestId==0L || score > bestScore)) {
                  continue;
              }
              bestId = androidRawId;
              bestScore = score;
          }
          rc.close();

          return bestId;

    }

    /**
     * Follows tbtContacts._id to its raw contact and from there to the aggregate contact id.
     * Returns 0 when either step finds nothing; a null db opens the shared database.
     */
    public static final Long getAndroidContactId(Context ctx, SQLiteDatabase db, Long etbContactIdIn) {
        Long androidContactIdOut = 0L;

        Cursor cc = (db==null ? JobQueries.getDatabase(ctx) : db)
                .query("tbtContacts",null,"_id = "+etbContactIdIn.toString(),null,null,null,null);
        if (cc.moveToFirst()) {

            long androidRawId = cc.getLong(cc.getColumnIndexOrThrow("tbcnAndroidId"));

            String carbonWhere = ContactsContract.RawContacts._ID + " = " + androidRawId;
            String carbonFields[] = {ContactsContract.RawContacts.CONTACT_ID};
            Cursor carbonRC = ctx.getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI, carbonFields, carbonWhere, null, null);
            if (carbonRC.moveToFirst()) {
                androidContactIdOut = carbonRC.getLong(carbonRC.getColumnIndex(ContactsContract.RawContacts.CONTACT_ID));
            }
            carbonRC.close();
        }
        cc.close();
        return androidContactIdOut;
    }

    public static final Uri getAndroidContactUri(Context ctx, SQLiteDatabase db, Long etbContactId){
        Long androidContactId = getAndroidContactId(ctx, db, etbContactId);
        // Null when the row is not linked or its raw contact no longer exists.
        if (androidContactId>0L) {
            return Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, Uri.encode(androidContactId.toString()));
        }
        return null;
    }

    // ===============================================================
    // ==== Phone number lookups ====================================
    // ===============================================================

    public static final Long findContactByPhone(Context ctx, String phoneNumber, Long finalOwnerId) {

        // Returns null for an empty number. Otherwise returns whatever linkAndroidContact gives
        // for the phone lookup, creating a local row when none matches.
        if (TextUtils.isEmpty(phoneNumber)) { return null; }

        SQLiteDatabase db = JobQueries.getDatabase(ctx);
        Uri androidContactUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,Uri.encode(phoneNumber));
        return linkAndroidContact(ctx, db, androidContactUri,true, finalOwnerId);
    }

    public static final String lookupDisplayName(Context ctx, String phoneNumber) {
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,Uri.encode(phoneNumber));
        Cursor cc = ctx.getContentResolver().query(uri,null,null,null,null);
        // Falls back to the number itself when no contact matches.
        String displayName = cc.moveToFirst() ? cc.getString( cc.getColumnIndexOrThrow(ContactsContract.PhoneLookup.DISPLAY_NAME)) : phoneNumber;
        cc.close();
        return displayName;
    }

    public static final Uri lookupContactUri(Context ctx, String phoneNumber) {
        Uri contactUri = null;
        Uri lookupUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,Uri.encode(phoneNumber));
        Cursor ac = ctx.getContentResolver().query(lookupUri,null,null,null,null);
        if (ac.moveToFirst()) {
            // When several contacts share the number, the first lookup row decides.
            Long contactId = ac.getLong(ac.getColumnIndexOrThrow(ContactsContract.PhoneLookup._ID));
            contactUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI,Uri.encode(contactId.toString()));
        }
        ac.close();
        return contactUri;
    }

    // ===========================================
    // ==== CLEANUP   ===========================
    // ===========================================
    //   Updates the shadow contact create status and removes Android contacts
    //   created by the sync that are no longer needed
    // ===========================================
    public static void cleanupSyncStatus(Context ctx, SQLiteDatabase db){
        ContentResolver cr = ctx.getContentResolver();

      if (!Permissions.hasTopicPermissions(ctx,"perm_topic_full_contacts")) { return; }

        // A row at status 1 that is already linked is first set back to 0.
        db.execSQL("UPDATE tbtContacts SET _syncResourceCreateStatus = 0"
            +" WHERE _syncResourceCreateStatus = 1"
            +"      AND tbcnAndroidId != 0");

        // Shared FROM clause. Each LEFT JOIN can multiply the rows of one contact, which is why
        // the queries below GROUP BY contact id or raw id. contactOwnerSs joins the setup rows of
        // the contact's owner in order to read tbssCanView.
        String rawSql = " FROM tbtContacts"
            +" LEFT JOIN tbtXref"
                +" ON tbtXref.tbxrSlaveId = tbtContacts._id"
                +" AND tbtXref.tbxrSlaveName = 'tbtContacts'"
            +" LEFT JOIN tbtTables"
            +" ON tbtTables.tbtbIntValue = tbtContacts._id"
                + "           AND tbtbTableName IN('" + TextUtils.join("','", SchemaConstants.extraFieldNames) + "')"
            +" LEFT JOIN tbtXref workerXref"
                +" ON workerXref.tbxrSlaveId = tbtTables._id"
                +" AND workerXref.tbxrSlaveName = 'tbtTables'"
            +" LEFT JOIN tbtSyncContactSetup contactOwnerSs ON contactOwnerSs._syncOwnerContactId = tbtContacts._syncOwnerContactId"
        ;

        // Own contact, OR xref'ed, OR xref'ed worker, OR worker visible to the owner
        String viewClause = "(CASE"
                +" WHEN ifnull(tbtContacts._syncOwnerContactId,0) = 0 "
                +" OR  tbtXref.tbxrId IS NOT NULL "
                +" OR  workerXref.tbxrId IS NOT NULL"
                +" OR  (tbtTables._id IS NOT NULL  AND  contactOwnerSs.tbssCanView = "+ServerConsts.CAN_VIEW_ALL+")"
                +" THEN 1 ELSE 0 END)"
        ;

        // Rows from another creator that are at status 1 but no longer visible go back to status
        // 0.
        String cmdSql = "SELECT tbtContacts._id" +rawSql
                +" WHERE tbtContacts._syncCreatorContactId > 0 "
                +"   AND  _syncResourceCreateStatus = 1"
                +"    AND " + viewClause + " = 0"
                +" GROUP BY tbtContacts._id"
        ;
        Cursor cc = db.rawQuery(cmdSql,null);
        while (cc.moveToNext()) {
            long localId = cc.getLong(cc.getColumnIndexOrThrow("_id"));
            ContentValues cv = new ContentValues();
            cv.put("_syncResourceCreateStatus", 0);
            SyncDatabase.updateSynced(ctx, db, "tbtContacts", cv, "_id = " + localId, null, false);
        }
        cc.close();

        // ==============================================================================
        // Request a shadow contact for visible contacts that are not linked yet
        // ==============================================================================
        cmdSql = "SELECT tbtContacts._id" +rawSql
            +" WHERE tbtContacts._syncCreatorContactId > 0 "
            +" AND tbcnAndroidId = 0 "
            +" AND  tbcnAndroidData IS NOT NULL "
            +"   AND  _syncResourceCreateStatus != 3 "
            +"   AND "+ viewClause + " = 1"
            +" GROUP BY tbtContacts._id"
        ;
        // Rows from another creator that are visible, unlinked, carry stored data and are not at
        // status 3 are set to status 1.
        cc = db.rawQuery(cmdSql,null);
        while (cc.moveToNext()) {
            long localId = cc.getLong(cc.getColumnIndexOrThrow("_id"));
            ContentValues cv = new ContentValues();
            cv.put("_syncResourceCreateStatus", 1);
            SyncDatabase.updateSynced(ctx,db,"tbtContacts",cv, "_id = "+localId,null,false);
        }
        cc.close();

        // ====================================
        // ==== Delete synced Android contacts that are no longer visible ==========
        // ====================================
        String cmdSqlGoogle = "SELECT tbcnAndroidId" +rawSql
            +" WHERE tbcnAndroidId > 0"
            +" GROUP BY tbcnAndroidId"
            +" HAVING MAX("+viewClause+") = 0"
            +"    AND MIN(tbtContacts._syncCreatorContactId) > 0"
            +"    AND MIN(tbtContacts.tbcnIsSyncedContact) = 1"
            +"    AND MAX(tbtContacts.tbcnSyncActive) = 0"
        ;

        // Grouping by raw id means a raw contact is removed only when every local row linked to it
        // is invisible, comes from another creator, is marked synced and is not sync-active.
        cc = db.rawQuery(cmdSqlGoogle,null);
        while (cc.moveToNext()) {
            long rawContactId = cc.getLong(0);

            // The raw contact is deleted only if it carries the sync's own organization row,
            // matched on the company prefix with its trailing space trimmed. A raw contact without
            // that row is left in place.
            String where = ContactsContract.Data.RAW_CONTACT_ID+" = "+rawContactId
                +" AND "+ ContactsContract.Data.MIMETYPE+" = '"+Organization.CONTENT_ITEM_TYPE+ '\''
                +" AND "+ Organization.COMPANY+" LIKE '"+ "4W Sync: ".trim()+ "%'";

            Cursor gmQry = cr.query(ContactsContract.Data.CONTENT_URI,new String[]{ContactsContract.Data.CONTACT_ID}, where, null,null);
            if (gmQry.getCount()>0){
                where = ContactsContract.RawContacts._ID+" = "+rawContactId;
                cr.delete(ContactsContract.RawContacts.CONTENT_URI, where, null);

                // Every local row pointing at this raw id is then unlinked, its source id cleared
                // and its status set to 0.
                ContentValues cv = new ContentValues();
                cv.put("tbcnAndroidId",0L);
                cv.put("tbcnAndroidSourceId",(String)null);
                cv.put("_syncResourceCreateStatus",0);
                SyncDatabase.updateSynced(ctx,db,"tbtContacts",cv, "tbcnAndroidId = "+rawContactId,null,false);

            }
            gmQry.close();
        }
        cc.close();
    }

    /**
     * True only when the row exists and has no job xref, no JobItemWho worker row and no setup
     * row; the last two are matched on the same owner. A missing row also gives false.
     */
    public static boolean isUnlinked (SQLiteDatabase db, long contactId) {
        boolean noLinks = false;
        String Sql = "SELECT tbtContacts._id, tbtContacts._syncOwnerContactId AS ownerId"
            +" FROM tbtContacts"
            +"    LEFT JOIN tbtXref xrefJobs ON xrefJobs.tbxrSlaveId = "+contactId
            +"        AND xrefJobs.tbxrMasterName = 'tbtJobs'"
            +" AND xrefJobs.tbxrSlaveName = 'tbtContacts'"
            +"    LEFT JOIN tbtTables tbtWorkers ON tbtWorkers.tbtbIntValue = tbtContacts._id"
            +"        AND tbtWorkers.tbtbTableName = 'JobItemWho'"
            +"        AND ifnull(tbtWorkers._syncOwnerContactId,0) = ownerId"
            +"    LEFT JOIN tbtSyncContactSetup tbtSyncSS ON tbtSyncSS.tbssContactId = tbtContacts._id"
            +"        AND ifnull(tbtSyncSS._syncOwnerContactId,0) = ownerId"
            + " WHERE tbtContacts._id = "+contactId
            + "  AND "
            +" xrefJobs.tbxrMasterId IS NULL "
            +" AND  tbtWorkers._id IS NULL "
            +" AND  tbtSyncSS._id IS NULL"
        ;
        Cursor cc = db.rawQuery(Sql,null);
        noLinks = cc.getCount()>0;
        cc.close();

        return noLinks;
    }

    public static void setContactActive (Context ctx, SQLiteDatabase db, long etbContactId, boolean activate) {
        String where = "_id = " + etbContactId;
        ContentValues cv = new ContentValues();
        cv.put("tbcnActive", activate?1l:0l);
        SyncDatabase.updateSynced(ctx,db,"tbtContacts",cv,where,null,false);
    }

    /**
     * True only when the row is linked and no other local row holds the same raw id. Always false
     * for an unlinked row.
     */
    public static boolean hasSingleAndroidLink(SQLiteDatabase db, long etbId) {
        boolean onlyOne = false;

        long androidId = JobQueries.queryLong(db, "tbtContacts", "tbcnAndroidId", "_id = " + etbId, 0L);
        if (androidId == 0) { return onlyOne;}

        String where = "tbcnAndroidId = " + androidId;
        Cursor cc = db.query("tbtContacts",new String[]{"_id"},where,null,null,null,null);
        onlyOne = cc.getCount()==1;
        cc.close();

        return onlyOne;
    }

    /**
     * Deletes the linked raw contact from the provider but leaves the local row's link fields as
     * they are. Nothing happens when the row is unlinked or permission is missing.
     */
    public static void deleteAndroidContact(Context ctx, SQLiteDatabase db, Long etbContactId) {
      if (!Permissions.hasTopicPermissions(ctx,"perm_topic_full_contacts")) { return; }

        long androidId = JobQueries.queryLong(db, "tbtContacts", "tbcnAndroidId", "_id = " + etbContactId, 0L);
        if (androidId > 0L) {
            ContentResolver cr = ctx.getContentResolver();
            String where = ContactsContract.RawContacts._ID + " = " + androidId;
            cr.delete(ContactsContract.RawContacts.CONTENT_URI, where, null);
        }
    }

    public static boolean hasContacts(SQLiteDatabase db) {
        boolean hasContacts = false;
        Cursor cc = db.query("tbtContacts", new String[]{"_id"}, null, null, null, null, null, "1");
        hasContacts = cc.getCount() > 0;
        cc.close();

        return hasContacts;
    }

    // ============================================================
    // ==== INNER CLASSES =========================================
    // ============================================================

    public static final class ContactInfo {
        /**
         * Result of loadContactInfo; each field stays null when it was not requested or nothing
         * was found.
         */
        public String displayName = null;
        public String address = null;
        public String[] emails = null;
        public String emailText = null;
    }

    /**
     * One phone entry for display: the contact's name, the number and an optional type label.
     */
    public static class ContactPhone {
        public String displayName;
        public String phoneNumber;
        public String typeLabel;
        ContactPhone(String displayNameIn, String phoneNumberIn, String typeLabelIn) {
            displayName = displayNameIn; phoneNumber = phoneNumberIn; typeLabel = typeLabelIn;
        }
    }

    /**
     * Lists the phone numbers of every contact tied to a job through tbvContactsWithJobId, in
     * display name order. Rows without a name or stored data, or whose data cannot be parsed, are
     * skipped.
     */
    public static ArrayList<ContactPhone> getContactPhones(Context ctx, SQLiteDatabase db, long jobId) {

        ArrayList<ContactPhone> contacts = new ArrayList<ContactPhone>();
        String sql = "SELECT tbcnAndroidDisplayName, tbcnAndroidData"
            +" FROM tbvContactsWithJobId"
            +" WHERE tbcnJobId = "+jobId
            +" ORDER BY tbcnAndroidDisplayName"
        ;
        Cursor cc = db.rawQuery(sql,null);
        while (cc.moveToNext()) {
            String displayName = cc.getString(0);
            String androidData = cc.getString(1);
            if (displayName==null||displayName.trim().length()==0){continue;}
            if (androidData==null||androidData.trim().length()==0) {continue;}

            ContactData data = parseContactData(androidData);
            if (data==null) { continue; }

            for (RawContactData rcd : data.rawContacts) {
                for (DataItem di : rcd.dataItems) {
                    if (!di.mimetype.equals(Phone.CONTENT_ITEM_TYPE)) { continue; }
                    // Phone items hold the number in data1 (index 0), the type in data2 (index 1)
                    // and the custom label in data3 (index 2). A numeric type is turned into the
                    // platform's label text, which uses the custom label for the custom type. A
                    // non-numeric or missing type leaves typeLabel null.
                    String si = di.values[0];
                    if (si==null || si.trim().length()<=0) { continue;}
                    String typeStr = null;
                    String typeVal = di.values[1];
                    if (typeVal!=null && AppUtils.isDecimal(typeVal)) {
                        typeStr= (String) ContactsContract.CommonDataKinds.Phone.getTypeLabel(ctx.getResources(),
                                Integer.valueOf(typeVal),
                                di.values[2]);
                    }
                    contacts.add(new ContactPhone(displayName,si,typeStr));

                }
            }
        }
        return contacts;
    }

    // =================================================================================
    // ==== Sync data =================================================================
    // =================================================================================

    public static String buildSyncVersion(Context ctx, long androidContactId, boolean inclAllRawContacts) {

        // Builds a version string over the selected raw contacts: SYNC_TYPE and SYNC_VERSION, then
        // each raw contact's id and version in _id order, all joined by FIELD_SEPARATOR. Example:
        // raws 12 at version 3 and 15 at version 1 give SYNC_TYPE, SYNC_VERSION, 12, 3, 15, 1. An
        // edit that bumps any raw contact's version changes the string.
        String android64 = SYNC_TYPE
                +FIELD_SEPARATOR+SYNC_VERSION;
        String where = ContactsContract.RawContacts._ID+" IN("+getRawContactIdList(ctx, androidContactId,inclAllRawContacts)+')';
        String fields[] = new String[]{ContactsContract.RawContacts._ID, ContactsContract.RawContacts.VERSION};
        Cursor rc = ctx.getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI, fields, where, null,ContactsContract.RawContacts._ID);

        while (rc.moveToNext()) {
            android64 += FIELD_SEPARATOR + rc.getString(0) + FIELD_SEPARATOR + rc.getString(1);
        }
        rc.close();
        return android64;
    }

    /**
     * Returns null when the raw id is 0 or no usable data row exists.
     */
    public static ContactData loadContactData(Context ctx, long androidRawId, boolean includeAllRawContacts) {
        ContactData contactData = new ContactData();
        if (!fillContactData(ctx, contactData, androidRawId, includeAllRawContacts)) {
            return null;
        }
        return contactData;
    }

    /**
     * Collects the data rows of the selected raw contacts into a single RawContactData, whatever
     * raw contact each row came from; its id, account and version fields keep their defaults. Only
     * DATA_MIMETYPES rows with a non-blank value that are not the sync organization row are kept.
     * The HashSet drops rows equal in mimetype and all fifteen values.
     */
    private static boolean fillContactData(Context ctx, ContactData contactData, long androidRawId, boolean includeAllRawContacts) {
        if (androidRawId == 0L) {
            return false;
        }
        Set<DataItem> dataItemSet = new HashSet<DataItem>();
        String where = ContactsContract.Data.RAW_CONTACT_ID + " IN(" + getRawContactIdList(ctx, androidRawId, includeAllRawContacts) + ")";
        Cursor cc = ctx.getContentResolver().query(ContactsContract.Data.CONTENT_URI, null, where, null, ContactsContract.Data._ID);
        while (cc.moveToNext()) {
            String mimeType = cc.getString(cc.getColumnIndexOrThrow(ContactsContract.Data.MIMETYPE));
            if (DATA_MIMETYPE_LIST.contains(mimeType)) {
                DataItem dataItem = new DataItem();
                dataItem.dataId = cc.getLong(cc.getColumnIndexOrThrow(ContactsContract.Data._ID));
                dataItem.mimetype = mimeType;
                dataItem.rawContactId = cc.getLong(cc.getColumnIndexOrThrow(ContactsContract.Data.RAW_CONTACT_ID));
                dataItem.dataVersion = cc.getInt(cc.getColumnIndexOrThrow(ContactsContract.Data.DATA_VERSION));
                for (int x = 0; x < dataItem.values.length; x++) {
                    // All fifteen data columns are read, and a value that cannot be read as text
                    // becomes null.
                    int column = cc.getColumnIndexOrThrow(columnName(x));
                    String value = null;
                    try {
                        value = cc.getString(column);
                    } catch (Exception ex) {}
                    dataItem.values[x] = value;
                }
                if (hasAnyValue(dataItem) && !isSyncOrganization(dataItem)) {
                    dataItemSet.add(dataItem);
                }
            }
        }
        cc.close();
        if (dataItemSet.size() > 0) {
            RawContactData rawContactData = new RawContactData();
            rawContactData.dataItems.addAll(dataItemSet);
            contactData.rawContacts.add(rawContactData);
        }
        return contactData.rawContacts.size() > 0;
    }

    /**
     * Holds the header of a serialized blob plus its raw contacts. Parsing checks only syncType
     * and syncVersion; the timestamp, device id and data version are carried through a round trip
     * unchanged.
     */
    public static class ContactData {

        public String syncType = SYNC_TYPE;
        public String syncVersion = SYNC_VERSION;
        public long syncTimestamp=0L;
        public String deviceId="";
        public int dataVersion=0;
        public List<RawContactData> rawContacts;

        public ContactData() {
            rawContacts = new ArrayList<RawContactData>();
        }

        /**
         * Serializes, deflates, then Base64-encodes with the URL-safe alphabet. Without NO_WRAP
         * the encoder inserts line breaks, which Base64.decode accepts. Returns null if UTF-8 is
         * unsupported.
         */
        public String toBase64() {
            try {
                return new String(Base64.encode(deflate(serializeBody()), Base64.URL_SAFE),"UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                return null;
            }
        }

        /**
         * Layout: five header fields, each followed by RECORD_SEPARATOR, then the raw contact
         * entries separated by RECORD_SEPARATOR, so parseContactData finds raw contacts from
         * record 5 on. Returns null when there are no raw contacts.
         */
        private String serializeBody() {
            if (rawContacts.size()==0) { return null; }
            StringBuilder sb = new StringBuilder(2048);

            sb.append(syncType).append(RECORD_SEPARATOR);
            sb.append(syncVersion).append(RECORD_SEPARATOR);
            sb.append(syncTimestamp).append(RECORD_SEPARATOR);
            sb.append(deviceId).append(RECORD_SEPARATOR);
            sb.append(dataVersion).append(RECORD_SEPARATOR);

            for (int x=0;x<rawContacts.size();x++){
                RawContactData rawContactData = rawContacts.get(x);
                sb.append(rawContactData.serializeEntry());
                if (x< rawContacts.size()-1) {
                    sb.append(RECORD_SEPARATOR);
                }
            }
            return sb.toString();
        }
    }

    /**
     * One raw contact's metadata and its data items. Items arrive from hash sets, so their order
     * carries no meaning.
     */
    public static class RawContactData {
        long rawContactId = 0L;
        String accountType = "";
        String accountName = "";
        String sourceId = "";
        int syncVersion = 0;
        long timestamp=0l;

        List<DataItem> dataItems = new ArrayList<DataItem>();

        private String serializeEntry() {
            return serializeFields();
        }

        /**
         * Writes six metadata fields, each followed by PART_SEPARATOR, then each item's key
         * string, with PART_SEPARATOR between items. An item without any value produces no key and
         * is skipped.
         */
        private String serializeFields() {
            StringBuilder sb = new StringBuilder(1024);
            sb.append(rawContactId).append(PART_SEPARATOR);
            sb.append(accountType).append(PART_SEPARATOR);
            sb.append(accountName).append(PART_SEPARATOR);
            sb.append(sourceId).append(PART_SEPARATOR);
            sb.append(syncVersion).append(PART_SEPARATOR);
            sb.append(timestamp).append(PART_SEPARATOR);

            for (int x=0;x<dataItems.size();x++){
                DataItem di = dataItems.get(x);
                String diString = di.toKeyString();
                if (diString == null) { continue; }
                sb.append(diString);
                if (x< dataItems.size()-1) {
                    sb.append(PART_SEPARATOR);
                }
            }
            return  sb.toString();
        }


        // Same hash as built in SQL for AndroidConcatData
        public String computeHash() {

            // For each item, builds the mimetype, PART_SEPARATOR, then its hash columns joined by
            // VALUE_SEPARATOR, trimming only leading and trailing spaces; kinds outside
            // MIME_COLUMN_MAPS add nothing. Entries are deduplicated, sorted, joined by
            // RECORD_SEPARATOR and hashed with MD5. Returns null when no item has a hashed kind.
            ArrayList<String> cc = new ArrayList<String>();
            for (DataItem di : dataItems) {
                StringBuilder sbRaw = new StringBuilder(1024);
                for (MimeColumns mc : MIME_COLUMN_MAPS) {
                    if (!mc.mimetype.equals(di.mimetype)) { continue; }
                    boolean isFirstColumn = true;
                    for (String columnName : mc.columnNames) {
                        String val = di.values[columnIndex(columnName)];
                        if (val==null) { val = ""; }
                        val = val.replaceAll("^ +| +$", "");
                        if (isFirstColumn) {
                            sbRaw.append(di.mimetype).append(PART_SEPARATOR);
                        } else {
                            sbRaw.append(VALUE_SEPARATOR);
                        }
                        sbRaw.append(val);

                        isFirstColumn = false;
                    }
                    break;
                }

                // avoids the same record being added more than once
                if (sbRaw.length()>0){
                    String toAdd = sbRaw.toString();
                    if (!cc.contains(toAdd))  {
                        cc.add(toAdd);
                    }
                }
            }
            // Every entry starts with its mimetype, so sorting whole entries orders by mimetype
            // first, much like the SQL ORDER BY mimetype, concat_data.
            Collections.sort(cc);

            StringBuilder sbPlain = new StringBuilder(1024);
            for (String nextRawContact : cc) {
                if (sbPlain.length()>0) {
                    sbPlain.append(RECORD_SEPARATOR);
                }
                sbPlain.append(nextRawContact);
            }

            if (sbPlain.length()>0) {
                return md5Hex(sbPlain.toString());
            }
            return null;
        }
    }

    /**
     * One provider data row: ids, kind, version and the fifteen column values. equals, hashCode
     * and compareTo use only the mimetype and values, so copies of the same content from different
     * rows or raw contacts collapse in a HashSet. Items with no non-blank value all share a null
     * key and therefore count as equal.
     */
    public static class DataItem implements Comparable{

        long dataId;
        public String mimetype;
        long rawContactId;
        int dataVersion;
        public String[] values = new String[DATA_COLUMNS.size()];


        @Override
        public int compareTo(Object o) {
            return this.compareKeys((DataItem)o);
        }

        @Override
        public boolean equals(Object o) {
            if (o==null || !(o instanceof DataItem)) { return false; }
            return TextUtils.equals(  this.buildKey(true),((DataItem)o).buildKey(true) );
        }
        @Override
        public int hashCode()                {
            String hmm = this.buildKey(true);
            return hmm==null?0:hmm.hashCode();
        }
        public int compareKeys(DataItem otherDataItem) {
            return this.buildKey(true).compareTo(otherDataItem.buildKey(true));
        }

        private String toKeyString() {
            return buildKey(false);
        }

        /**
         * With forCompare false it gives the stored form: dataId, mimetype, rawContactId,
         * dataVersion, then the fifteen values, with VALUE_SEPARATOR between all of them and null
         * values written as NULL_MARKER. With forCompare true only the mimetype and values remain.
         * Example stored key for phone row 40 of raw 12 at version 0: 40, mimetype, 12, 0, the
         * number, then fourteen more values.
         */
        private String buildKey(boolean forCompare) {

            if (!hasAnyValue(this)) {
                return null;
            }

            StringBuilder sb = new StringBuilder(1024);
            if (!forCompare) {
                sb.append(dataId).append(VALUE_SEPARATOR);
            }
            sb.append(mimetype).append(VALUE_SEPARATOR);
            if (!forCompare) {
                sb.append(rawContactId).append(VALUE_SEPARATOR);
            }
            if (!forCompare) {
                sb.append(dataVersion).append(VALUE_SEPARATOR);
            }

            for (int x=0;x<values.length;x++) {
                sb.append(values[x] == null ? getNullMarker() : values[x]);
                if (x<values.length-1) {
                    sb.append(VALUE_SEPARATOR);
                }
            }
            return sb.toString();
        }
    }

    /**
     * Reverses toBase64. Returns null for an empty string or when the first two records differ
     * from SYNC_TYPE and SYNC_VERSION. Records 2 to 4 are read as timestamp, device id and data
     * version, and malformed numbers throw NumberFormatException to the caller.
     */
    public static ContactData parseContactData(String base64) {
        if (TextUtils.isEmpty(base64)) { return null; }

        // A split without a limit drops trailing empty records, which can only be empty raw
        // contact entries; empty entries in the middle are skipped in the loop.
        String[] recs = inflate( Base64.decode(base64, Base64.URL_SAFE)).split(RECORD_SEPARATOR);
        if (recs.length < 3) { return null; }

        if (!recs[0].equals(SYNC_TYPE) || !recs[1].equals(SYNC_VERSION)) { return null; }

        ContactData contactData = new ContactData();

        contactData.syncType = recs[0];
        contactData.syncVersion = recs[1];

        contactData.syncTimestamp = Long.valueOf(recs[2]);
        contactData.deviceId = recs[3];
        contactData.dataVersion = Integer.valueOf(recs[4]);

        for (int x=5;x<recs.length;x++) {
            String rcEntry = recs[x];
            if (TextUtils.isEmpty(rcEntry)){continue;}

            String[] rcAr = rcEntry.split(PART_SEPARATOR);
            RawContactData rawContactData = new RawContactData();
            Set<DataItem> dataItemSet = new HashSet<DataItem>();

            rawContactData.rawContactId = Long.valueOf(rcAr[0]);
            rawContactData.accountType = rcAr[1];
            rawContactData.accountName = rcAr[2];
            rawContactData.sourceId = rcAr[3];
            rawContactData.syncVersion = Integer.valueOf(rcAr[4]);
            rawContactData.timestamp = Long.valueOf(rcAr[5]);

            for (int y=6;y<rcAr.length;y++) {
                // The -1 limit keeps trailing empty strings, so an item whose last columns are
                // empty still yields all 19 fields: 4 metadata fields and 15 values.
                String[] dataItemAr = rcAr[y].split(VALUE_SEPARATOR,-1);

                DataItem dataItem = new DataItem();

                dataItem.dataId = Long.valueOf(dataItemAr[0]);
                dataItem.mimetype = dataItemAr[1];
                dataItem.rawContactId = Long.valueOf(dataItemAr[2]);
                dataItem.dataVersion = Integer.valueOf(dataItemAr[3]);

                for (int z=0, p=4; z<DATA_COLUMNS.size(); z++,p++){
                    String extractedItem = dataItemAr[p];
                    // NULL_MARKER turns back into null, while an empty string stays empty.
                    dataItem.values[z] = NULL_MARKER.equals(extractedItem)?null:extractedItem;
                }
                // Items equal in mimetype and values collapse here as well.
                dataItemSet.add(dataItem);
            }
            if (dataItemSet.size()>0) {
                rawContactData.dataItems.addAll(dataItemSet);
                contactData.rawContacts.add(rawContactData);
            }
        }
        return  contactData;
    }

    /**
     * Null equals null; otherwise both blobs are parsed and compared by contactDataKey. A blob
     * that fails to parse counts as null, so two unreadable blobs compare equal.
     */
    public static boolean sameContactData(String base64A, String base64B) {
        if (base64A==null && base64B==null){return true;}
        if (base64A==null || base64B==null){return false;}
        return sameContactDataObjects(parseContactData(base64A),parseContactData(base64B));
    }

    public static boolean sameContactDataObjects(ContactData contactDataA, ContactData contactDataB) {
        if (contactDataA==null &&  contactDataB==null){return true;}
        if (contactDataA==null ||  contactDataB==null){return false;}
        return TextUtils.equals(contactDataKey(contactDataA),contactDataKey(contactDataB));
    }

    /**
     * Builds a content key that does not depend on raw contact grouping, row ids or item order.
     * Each unique non-blank item becomes its mimetype and values, with some columns masked; the
     * keys are deduplicated, sorted, and each followed by FIELD_SEPARATOR. Null when there is no
     * non-blank item, so two empty ContactData objects compare equal.
     */
    private static String contactDataKey(ContactData contactData) {
        if (contactData == null) {return null;}
        Set<DataItem> dataItemSet = uniqueDataItems(contactData);
        if (dataItemSet.size()==0){return null;}

        ArrayList<String> keys = new ArrayList<String>();
        for (DataItem dataItem : dataItemSet) {
            StringBuilder sb = new StringBuilder(256);
            sb.append(dataItem.mimetype).append(VALUE_SEPARATOR);

            for (int x=0;x<dataItem.values.length;x++) {
                // phone type/label and name extras are ignored in the comparison
                if (((x==3||x>=11) && dataItem.mimetype.equals(Phone.CONTENT_ITEM_TYPE))
                    || ((x==0||x>=9) && dataItem.mimetype.equals(StructuredName.CONTENT_ITEM_TYPE))
                ) {
                    // Masked columns are, for phones, index 3 (data4, the platform's normalized
                    // number) and data12 to data15; for structured names, index 0 (data1, the
                    // display name) and data10 to data15. They are always written as NULL_MARKER,
                    // so they never cause a difference.
                    sb.append(getNullMarker());
                } else {
                    sb.append(dataItem.values[x] == null ? getNullMarker() : dataItem.values[x]);
                }
                if (x<dataItem.values.length-1) {
                    sb.append(VALUE_SEPARATOR);
                }
            }
            String key = sb.toString();
            if (!keys.contains(key)) {
                keys.add(key);
            }
        }
        Collections.sort(keys);

        StringBuilder sb = new StringBuilder(1024);
        for (String key : keys){
            sb.append(key).append(FIELD_SEPARATOR);
        }
        return sb.toString();
    }

    /**
     * Union of the non-blank items of all raw contacts; equality on mimetype and values removes
     * duplicates across raw contacts.
     */
    public static Set<DataItem> uniqueDataItems(ContactSync.ContactData contactData) {
        HashSet<DataItem> dataItemSet = new HashSet<DataItem>();
        if (contactData!=null) {
            for (ContactSync.RawContactData rcd : contactData.rawContacts){
                for (DataItem dataItem : rcd.dataItems){
                    if (hasAnyValue(dataItem)) {
                        dataItemSet.add(dataItem);
                    }
                }
            }
        }
        return dataItemSet;
    }

    // Organization row written by the sync itself
    public static boolean isSyncOrganization(DataItem dataItem) {
        // Matches either a label (data3) equal to the sync's label or a company (data1) starting
        // with the company prefix with its trailing space trimmed. Either one marks the
        // organization row that createAndroidContact writes.
        if (Organization.CONTENT_ITEM_TYPE.equals(dataItem.mimetype)) {
            if ("4W".equals(dataItem.values[columnIndex(Organization.LABEL)])) {
                return true;
            }
            String company = dataItem.values[columnIndex(Organization.COMPANY)];
            if (company != null && company.startsWith("4W Sync: ".trim())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whitespace-only values count as empty.
     */
    private static boolean hasAnyValue(DataItem dataItem) {
        for (int x=0;x<dataItem.values.length;x++){
            if (dataItem.values[x]!=null && !TextUtils.isEmpty(dataItem.values[x].trim())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only data1 to data15 or their kind-specific aliases are found; any other name returns -1.
     */
    private static int columnIndex(String name) {
        return DATA_COLUMNS.indexOf(name);
    }

    public static String columnName(int dataIndex) {
        return DATA_COLUMNS.get(dataIndex);
    }

    /**
     * Returns computeHash of the first parsed raw contact. Returns null when the blob is empty,
     * cannot be parsed, or has no raw contacts.
     */
    public static String getFirstDisplayValue(String base64) {
        if (base64==null || base64.trim().length()==0) { return null; }
        ContactData cd = ContactSync.parseContactData(base64);
        if (cd == null || cd.rawContacts == null || cd.rawContacts.size()==0 ) {return null;}
        RawContactData rcd = cd.rawContacts.get(0);
        if (rcd == null) { return null; }
        return  rcd.computeHash();
    }

    // ============================================================
    // ==== PUBLIC METHODS ========================================
    // ============================================================
    public static void syncAndroidContact(Context ctx, String remoteSyncRecordUuid) {

        // Creates an Android raw contact from a local row's stored data and links the row to it.
        // Nothing happens without a sync account, for an unknown uuid, or when the data cannot be
        // parsed. After creation the data is read back from the new raw contact alone, so the
        // stored blob and version describe what the provider holds.
        ContentResolver cr = ctx.getContentResolver();
        ContentValues cv = new ContentValues();
        SQLiteDatabase db = JobQueries.getDatabase(ctx);

        SharedPreferences settings = SyncUtil.getPreferences(ctx);
        if (settings.getString("sync_account_name", null) == null) {return;}

        Cursor cc = db.query("tbtContacts", null, "_syncRecordUuid = ?", new String[]{String.valueOf(remoteSyncRecordUuid)}, null, null, null);
        if (!cc.moveToFirst()) {
            cc.close();
            return;
        }
        // _syncCreatorContactId is passed to createAndroidContact as the local id used for the
        // company name, and tbcnSyncEmail as the value compared with the sync account name.
        Long creatorContactId = cc.getLong(cc.getColumnIndex("_syncCreatorContactId"));
        String contactSyncEmail = cc.getString(cc.getColumnIndex("tbcnSyncEmail"));

        ContactData contactData = parseContactData(cc.getString(cc.getColumnIndexOrThrow("tbcnAndroidData")));
        if (contactData==null) {
            Log.w(LOG_TAG,"==== syncAndroidContact =========   Could not get data from DBF_CN_ANDROID_DATA");
            cc.close();
            return;
        }

        long androidContactId = createAndroidContact(ctx, db, creatorContactId,contactData,contactSyncEmail);

        String where = ContactsContract.RawContacts._ID+" = "+androidContactId;
        String[] fields = new String[]{ContactsContract.RawContacts.ACCOUNT_NAME,ContactsContract.RawContacts.ACCOUNT_TYPE,ContactsContract.RawContacts.SOURCE_ID};
        Cursor rawCc = cr.query(ContactsContract.RawContacts.CONTENT_URI, fields, where, null,null);
        // A failed creation returns id 0, so this lookup finds nothing and the method ends without
        // touching the row.
        if (!rawCc.moveToFirst()) {
            return;
        }

        ContactData newContactData = loadContactData(ctx, androidContactId,false);
        cv.put("tbcnAndroidId", androidContactId);
        cv.put("tbcnAndroidSourceId", rawCc.getString(rawCc.getColumnIndex(ContactsContract.RawContacts.SOURCE_ID)));
        cv.put("tbcnAndroidAccountName", rawCc.getString(rawCc.getColumnIndex(ContactsContract.RawContacts.ACCOUNT_NAME)));
        cv.put("tbcnAndroidAccountType", rawCc.getString(rawCc.getColumnIndex(ContactsContract.RawContacts.ACCOUNT_TYPE)));

        cv.put("tbcnAndroidData", newContactData == null?null:newContactData.toBase64());

        String androidVersion = buildSyncVersion(ctx, androidContactId, false);
        cv.put("tbcnAndroidDataVersion", androidVersion);

        cv.put("tbcnIsSyncedContact",1);
        cv.put("tbcnActive",1);
        cv.put("_syncResourceCreateStatus", 2);
        cv.put("_syncResourceCreateMyId",FcmDeviceRegistrar.getDeviceId(ctx));
        // This row is written with db.update directly, unlike the other changes in this class,
        // which go through SyncDatabase.updateSynced. Status 2 and this device's id are stored
        // together with the link.
        db.update("tbtContacts",cv, "_id = "+cc.getLong(cc.getColumnIndex("_id")),null);

        cc.close();
        rawCc.close();

    }

    public static long createAndroidContact(Context ctx, SQLiteDatabase db, Long etbContactId, ContactData contactData, String dDeb) {

        // Builds one batch. It inserts the raw contact in the sync account under the Google type,
        // deletes its group memberships, inserts each unique data item, optionally adds the sync
        // group membership, and adds the sync organization row. Back references point every row at
        // the raw contact of operation 0. Returns the new raw id, or 0 when no item was added or
        // the batch failed.
        ContentResolver cr = ctx.getContentResolver();

        ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();
        ContentProviderOperation.Builder builder;

        SharedPreferences settings = SyncUtil.getPreferences(ctx);
        Integer noReadOnly = null;

        String syncAccountName = settings.getString("sync_account_name", null);

        builder = ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI);
        builder.withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, "com.google");
        builder.withValue(ContactsContract.RawContacts.ACCOUNT_NAME, syncAccountName);
        operationList.add(builder.build());

        // The literal "0" in the first selection argument is only a placeholder, which the back
        // reference overwrites. This restricts the delete to the group membership rows of the new
        // raw contact.
        builder = ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI)
                .withSelection(ContactsContract.Data.RAW_CONTACT_ID + "=? AND " + ContactsContract.Data.MIMETYPE + "=?", new String[]{"0", GroupMembership.CONTENT_ITEM_TYPE});
        // the raw contact id comes from the first operation
        builder.withSelectionBackReference(0, 0);
        operationList.add(builder.build());

        Boolean setStructuredName = false;
        boolean hasAddedDataRecords = false;
        for (DataItem dataItem : uniqueDataItems(contactData)) {

            // The sync organization row is written separately below
            if (isSyncOrganization(dataItem)) { continue; }

            // Only the first structured name item is written; later ones are skipped.
            if (dataItem.mimetype.equals(StructuredName.CONTENT_ITEM_TYPE)) {
                if (setStructuredName) { continue; }
                setStructuredName = true;
            }
            builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
            builder.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID,0);
            builder.withValue(ContactsContract.Data.MIMETYPE, dataItem.mimetype);
            // All fifteen columns are written, nulls included, so the new row carries exactly the
            // stored values.
            for (int x=0;x<DATA_COLUMNS.size();x++) {
                builder.withValue(columnName(x), dataItem.values[x]);
            }

            operationList.add(builder.build());
            hasAddedDataRecords = true;
        }
        long androidContactId = 0L;
        // Without a single data row, no batch is applied and 0 is returned.
        if (!hasAddedDataRecords) { return 0L; }

        boolean isSyncVisible = SyncUtil.getPreferences(ctx).getBoolean("preferences_sync_visible_contact_group", false);
        // Group membership is added only when the visible-group preference is on and dDeb differs
        // from the sync account name. data5 is set to 1 when the group needsSync and left null
        // otherwise.
        boolean isGoogleAccount = TextUtils.equals(syncAccountName,dDeb);
        if (isSyncVisible && !isGoogleAccount) {
            SyncGroup syncGroup = getSyncGroup(cr, syncAccountName);
            boolean etbSyncNeeded = syncGroup.needsSync;

            if (syncGroup.groupId != null) {
                builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
                builder.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0);
                builder.withValue(ContactsContract.Data.MIMETYPE, GroupMembership.CONTENT_ITEM_TYPE);
                builder.withValue(GroupMembership.GROUP_ROW_ID, syncGroup.groupId);
                builder.withValue("data5", etbSyncNeeded ? Integer.valueOf(1) : noReadOnly);

                operationList.add(builder.build());
            }
        }

        // The company text is the prefix followed by the local contact's name, or followed by the
        // placeholder when that name is missing.
        String contactDisplayName = getContactName(db,etbContactId);
        builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
        builder.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0);
        builder.withValue(ContactsContract.Data.MIMETYPE, Organization.CONTENT_ITEM_TYPE);
        builder.withValue(Organization.TYPE, Organization.TYPE_CUSTOM);
        builder.withValue(Organization.LABEL, "4W");
        builder.withValue(Organization.COMPANY, "4W Sync: "+contactDisplayName);
        operationList.add(builder.build());

        try {
            ContentProviderResult[] results = cr.applyBatch("com.android.contacts", operationList);
            for (int x=0;x<results.length;x++){
            }
            // The first result belongs to the raw contact insert, and the last segment of its URI
            // is the raw id.
            if (results != null && results.length > 0 && results[0].uri != null) {
                androidContactId = ContentUris.parseId(results[0].uri);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return androidContactId;
    }

    // Makes the Android data rows of localRawContactId match localCD; foreignCD holds the rows currently there
    public static void applyDataDiff(Context ctx, ContactData foreignCD, ContactData localCD,Long localRawContactId, boolean isCalledBySender) {
      if (!Permissions.hasTopicPermissions(ctx,"perm_topic_full_contacts")) { return; }

        // The caller's foreignCD is consumed: matched items are removed from it while the diff
        // proceeds.
        ContentResolver cr = ctx.getContentResolver();
        Uri uri = ContactsContract.Data.CONTENT_URI;
        Cursor rc;

        // Unless called by the sender, writes use the sync-adapter URI of the raw contact's
        // account. A missing raw contact ends the method before any change is made.
        if (!isCalledBySender) {
            rc = cr.query(ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, localRawContactId.longValue()), null, null, null, null);
            if (!rc.moveToFirst()) { return; }

            String foreignAccountName = rc.getString(rc.getColumnIndexOrThrow(ContactsContract.RawContacts.ACCOUNT_NAME));
            String foreignAccountType = rc.getString(rc.getColumnIndexOrThrow(ContactsContract.RawContacts.ACCOUNT_TYPE));
            rc.close();
            uri = buildAccountUri(ContactsContract.Data.CONTENT_URI, foreignAccountName, foreignAccountType);
        }

        ContentValues cv;

        for (RawContactData rcFrom : localCD.rawContacts) {
            for (DataItem diFrom : rcFrom.dataItems) {
                // For each local item, the nearest foreign item of the same kind is the one with
                // the smallest Levenshtein distance summed over all fifteen columns, with nulls
                // counting as empty; the first of equal distances wins. Example: local number
                // 555-0100 against foreign 555-0101 and 555-9999, other columns equal, gives
                // distances 1 and 4, so the first is updated.
                int bestLevenshtein = Integer.MAX_VALUE;
                int bestRawIndex = 0;
                int bestItemIndex = 0;

                search:
                for (int r = 0; r < foreignCD.rawContacts.size(); r++) {
                    RawContactData rcTo = foreignCD.rawContacts.get(r);
                    for (int d = 0; d < rcTo.dataItems.size(); d++) {
                        DataItem diTo = rcTo.dataItems.get(d);
                        if (!diFrom.mimetype.equals(diTo.mimetype)) { continue; }

                        int currentLevenshtein = 0;
                        for (int x=0;x<DATA_COLUMNS.size();x++) {
                            currentLevenshtein += levenshteinDistance(diFrom.values[x], diTo.values[x]);
                        }

                        if (currentLevenshtein < bestLevenshtein) {
                            bestLevenshtein = currentLevenshtein;
                            bestRawIndex = r;
                            bestItemIndex = d;
                        }

                        // an exact match cannot be improved
                        if (bestLevenshtein == 0) {
                            break search;
                        }
                    }
                }

                // With no foreign item of this kind left, a new row is inserted. A distance above
                // 0 overwrites the nearest row's columns, and a distance of 0 needs no write.
                if (bestLevenshtein==Integer.MAX_VALUE){
                    cv = new ContentValues();
                    cv.put(ContactsContract.Data.RAW_CONTACT_ID, localRawContactId);
                    cv.put(ContactsContract.Data.MIMETYPE, diFrom.mimetype);
                    for (int x=0;x<DATA_COLUMNS.size();x++){
                        cv.put(columnName(x), diFrom.values[x]);
                    }
                    cr.insert(uri,cv);

                } else if (bestLevenshtein>0 && bestLevenshtein<Integer.MAX_VALUE) {
                    cv = new ContentValues();
                    for (int x=0;x<DATA_COLUMNS.size();x++){
                        cv.put(columnName(x), diFrom.values[x]);
                    }
                    String updWhere = ContactsContract.Data._ID+" = "+foreignCD.rawContacts.get(bestRawIndex).dataItems.get(bestItemIndex).dataId;
                    cr.update(uri,cv,updWhere,null);
                }
                // The matched item is removed so no other local item can claim it; whatever
                // remains at the end is deleted.
                if (bestLevenshtein < Integer.MAX_VALUE) {
                    foreignCD.rawContacts.get(bestRawIndex).dataItems.remove(bestItemIndex);
                }
            }
        }
        // Rows left over have no counterpart any more
        for (RawContactData rcTo : foreignCD.rawContacts) {
            for (DataItem diTo : rcTo.dataItems) {
                cr.delete(uri, ContactsContract.Data._ID+" = "+diTo.dataId,null);
            }
        }
    }

    /**
     * Acts only on a synced, not sync-active, linked row, and the cursor must be positioned on
     * that tbtContacts row. If some row linked to the same raw contact has an owner other than
     * etbContactId, the raw contact is kept. Otherwise the raw contact is deleted and this row is
     * unlinked with status 0.
     */
    public static void removeStaleAndroidLink(Context ctx, SQLiteDatabase db, Cursor localCc, Long etbContactId) {
      if (!Permissions.hasTopicPermissions(ctx,"perm_topic_full_contacts")) { return; }

        long androidRawId;

        boolean isSyncedContact = localCc.getInt(localCc.getColumnIndexOrThrow("tbcnIsSyncedContact")) == 1;
        if (!isSyncedContact) { return; }
        boolean isActive = localCc.getLong(localCc.getColumnIndexOrThrow("tbcnSyncActive")) != 0;
        if (isActive) { return; }

        androidRawId = localCc.getLong(localCc.getColumnIndexOrThrow("tbcnAndroidId"));
        if (androidRawId==0){return;}

        String where = "tbcnAndroidId = "+androidRawId;
        Cursor ac = db.query("tbtContacts",null,"tbcnAndroidId = "+androidRawId+" AND ifnull(_syncOwnerContactId,0) != "+etbContactId,null,null,null,null,"1");
        boolean collide = ac.getCount() > 0;
        ac.close();

        if (!collide) {
            ContentResolver cr = ctx.getContentResolver();
            String delWhere = ContactsContract.RawContacts._ID+" = "+androidRawId;
            cr.delete(ContactsContract.RawContacts.CONTENT_URI,delWhere,null);

            Long localId = localCc.getLong(localCc.getColumnIndexOrThrow("_id"));
            ContentValues cv = new ContentValues();
            cv.put("tbcnAndroidId", 0L);
            cv.put("tbcnAndroidSourceId", (String)null);
            cv.put("_syncResourceCreateStatus",0);
            SyncDatabase.updateSynced(ctx, db, "tbtContacts", cv, "_id = " + localId, null, false);
        }
    }

    // ***************************************************************************
    // ********************** CONTACT GROUP STUFF ********************************
    // ***************************************************************************

    public static void syncGroupMembership(Context ctx, boolean add){
        // Adds (add true) or removes the sync group membership of synced contacts in the
        // background. Nothing happens without a sync account or when the group can be neither
        // found nor created. The group's needsSync is passed on as the data5 flag.
        ContentResolver cr = ctx.getContentResolver();

        String syncAccountName = SyncUtil.getPreferences(ctx).getString("sync_account_name", null);
        if (syncAccountName==null) {return;}

        SyncGroup syncGroup = getSyncGroup(cr,syncAccountName);
        if (syncGroup.groupId==null) { return; }
        new UpdateTask(ctx,add,syncGroup.groupId,syncGroup.needsSync).executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * The sync group lives in the Google account named by the setting, and it is made visible each
     * time it is fetched.
     */
    private static SyncGroup getSyncGroup(ContentResolver cr, String acctName) {
        return findOrCreateGroup(cr,"com.google",acctName,"4W Synced",true,true);
    }

    /**
     * Looks a group up by account and title; if several match, the lowest _id wins. An existing
     * group reports needsSync when it has no source id and, with doMove, gets GROUP_VISIBLE 1 or 0
     * from isReadOnly. A missing group is created with notes and that visibility and reports
     * needsSync true. groupId stays null when the insert fails.
     */
    private static SyncGroup findOrCreateGroup(ContentResolver cr, String acctType, String acctName, String groupName, boolean isReadOnly, boolean doMove) {
        ContentValues cv = new ContentValues();

        SyncGroup syncGroup = new SyncGroup();

        String whereClause = ContactsContract.Groups.ACCOUNT_NAME  +" = ? AND "+ContactsContract.Groups.ACCOUNT_TYPE  +" = ? AND "+ContactsContract.Groups.TITLE+" = ?";
        String[] whereArgs = new String[]{String.valueOf(acctName), String.valueOf(acctType), String.valueOf(groupName)};

        Cursor gro = cr.query(ContactsContract.Groups.CONTENT_URI,  new String[]{ContactsContract.Groups._ID, ContactsContract.Groups.SOURCE_ID}, whereClause, whereArgs,ContactsContract.Groups._ID);

        if (gro.moveToFirst()) {
            syncGroup.groupId = gro.getLong(0);
            syncGroup.needsSync = gro.getString(1)==null;

            if (doMove) {
                cv.put(ContactsContract.Groups.GROUP_VISIBLE, isReadOnly ? 1 : 0);
                String gvWhere = ContactsContract.Groups._ID + '=' + gro.getLong(0);
                cr.update(ContactsContract.Groups.CONTENT_URI, cv, gvWhere, null);
            }
        } else {
            cv.put(ContactsContract.Groups.ACCOUNT_NAME, acctName);
            cv.put(ContactsContract.Groups.ACCOUNT_TYPE, acctType);
            cv.put(ContactsContract.Groups.TITLE, groupName);
            cv.put(ContactsContract.Groups.NOTES, "Created by 4w Sync\nPlease do not change group name");
            cv.put(ContactsContract.Groups.GROUP_VISIBLE, isReadOnly ? 1 : 0);

            Uri newGroupUri = cr.insert(ContactsContract.Groups.CONTENT_URI, cv);

            if (newGroupUri!=null && newGroupUri.getLastPathSegment()!=null) {
                syncGroup.groupId = Long.valueOf(newGroupUri.getLastPathSegment());
                syncGroup.needsSync = true;
            }
        }

        gro.close();

        return syncGroup;
    }

    /**
     * Runs the full match plus client-group assignment behind a progress dialog, then runs
     * afterOnClick on the main thread. AsyncTask requires this call to come from the main thread,
     * and ctx must be able to show a dialog.
     */
    public static void runAfterSync(Context ctx, Runnable afterOnClick) {
        new MatchContactsTask(ctx, afterOnClick).executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR);
    }


    // =======================
    // ==== Compression   ====
    // =======================
    public static byte[] deflate(String s) {

        // Deflates the UTF-8 bytes in zlib format at the default level, draining output in 8 KiB
        // chunks until the deflater reports finished; end() frees the native state.
        Deflater d = new Deflater();
        try{
            d.setInput(s.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException ex){ex.printStackTrace();}
        d.finish();
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        while (!d.finished()) {
            int count = d.deflate(buf);
            bos.write(buf, 0, count);
        }
        d.end();
        return bos.toByteArray();
    }

    /**
     * Inverse of deflate. Returns null on malformed input (DataFormatException) and decodes the
     * output as UTF-8.
     */
    public static String inflate(byte[] bytes) {
        Inflater decompresser = new Inflater();
        decompresser.setInput(bytes, 0, bytes.length);
        decompresser.finished();
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int resultLength = 0;
        while (!decompresser.finished()){
            int count;
            try {
                count = decompresser.inflate(buf);
            } catch (DataFormatException ex) {
                ex.printStackTrace();
                return null;
            }
            resultLength += count;
            bos.write(buf,0,count);
        }
        decompresser.end();
        String decompressedStr;
        try {
            decompressedStr = new String(bos.toByteArray(), 0, resultLength, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            decompressedStr = null;
        }
        return decompressedStr;
    }

    // ===============
    // Hashing
    // ===============
    public static String md5Hex(String in) {
        // MD5 of the UTF-8 bytes, hex-encoded by IdGenerator.toHex. Returns null for null input or
        // when MD5 or UTF-8 is unavailable.
        if (in==null) {return null;}
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(in.getBytes("UTF-8"));
            return IdGenerator.toHex(digest.digest());
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return null;
    }

    // =============================
    // ==== Fuzzy Matching  ========
    // =============================

    public static int levenshteinDistance(String lhs, String rhs) {
        // Edit distance counting single-character insertions, deletions and substitutions. Null
        // counts as the empty string, so null against 'abc' is 3. Example: kitten to sitting is 3,
        // from two substitutions and one insertion.
        if (lhs==null&&rhs==null) { return 0; }
        if (lhs==null) { return rhs.length(); }
        if (rhs==null) { return lhs.length(); }

        if (lhs.equals(rhs)) {
            return 0;
        }
        int lhsLength = lhs.length();
        int rhsLength = rhs.length();

        if (lhsLength == 0) {
            return rhsLength;
        }
        if (rhsLength == 0) {
            return lhsLength;
        }

        String tempCs;
        if (lhsLength > rhsLength) {
            // swap the two strings to consume less memory
            tempCs = lhs;
            lhs = rhs;
            rhs = tempCs;
            lhsLength = lhs.length();
            rhsLength = rhs.length();
        }

        // Two rolling rows sized by the shorter string: oldCost is the row of the previous rhs
        // prefix and newCost the current one, swapped after each character, so memory grows with
        // the shorter length only.
        int[] oldCost = new int[lhsLength + 1];
        int[] newCost = new int[lhsLength + 1];
        int[] tempInt;

        int i; // iterates through lhs
        int j; // iterates through rhs

        char rhsJ;

        int m; // distance to diagonal

        for (i = 0; i <= lhsLength; ++i) {
            oldCost[i] = i;
        }

        for (j = 1; j <= rhsLength; ++j) {
            rhsJ = rhs.charAt(j - 1);
            newCost[0] = j;

            for (i = 1; i <= lhsLength; ++i) {
                // m is the substitution path; the other two terms are deletion and insertion, each
                // adding 1.
                m = oldCost[i - 1] + (lhs.charAt(i - 1) == rhsJ ? 0 : 1);
                newCost[i] = Math.min(Math.min(newCost[i - 1] + 1, oldCost[i] + 1), m);
            }
            // swap cost arrays
            tempInt = oldCost;
            oldCost = newCost;
            newCost = tempInt;
        }

        // After the last swap, oldCost holds the final row, and its last cell is the full
        // distance.
        return oldCost[lhsLength];
    }

    /**
     * Background task behind runAfterSync: the dialog is shown on the main thread, the match and
     * group work run off it, and the dismissal and callback run back on the main thread.
     */
    private static class MatchContactsTask extends AsyncTask<Object, Void, Void> {
        ProgressDialog progressDialog;
        SyncGroup group = null;
        Runnable afterOnClick = null;
        Context ctx;

        public MatchContactsTask(Context ctx, Runnable afterOnClick) {
            this.ctx = ctx;
            this.afterOnClick = afterOnClick;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(this.ctx);
            progressDialog.setIndeterminate(true);
            progressDialog.setMessage("Action in progress...");
            progressDialog.setCancelable(true);
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Object... args) {
            SQLiteDatabase db = JobQueries.getDatabase(ctx);
            ContentResolver cr = ctx.getContentResolver();
            ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();

            // Runs the match without the initial pause.
            matchContacts(ctx, db, false);

            // ======================================================
            // ==== Add linked contacts to the client group of their account ====
            // ======================================================
            Cursor rc = db.query("tbvContactsWithJobId", null,
                "ifnull(tbcnAndroidId, 0) > 0"
                + " AND ifnull(tbcnAndroidAccountType, '') != ''"
                + " AND ifnull(tbcnAndroidAccountName, '') != ''"
                , null, "tbcnAndroidId", null, "tbcnAndroidAccountType, tbcnAndroidAccountName");
            // Rows come grouped by raw id and ordered by account, so the client group is looked up
            // or created only when the account changes, and '~' forces the lookup on the first
            // row. A new group is created hidden, and an existing group keeps its visibility.
            String acctType = "~";
            String acctName = "~";
            int batchCount = 0;
            while (rc.moveToNext()) {
                Long rawId = rc.getLong(rc.getColumnIndexOrThrow("tbcnAndroidId"));
                String acctTypeActual = rc.getString(rc.getColumnIndexOrThrow("tbcnAndroidAccountType"));
                String acctNameActual = rc.getString(rc.getColumnIndexOrThrow("tbcnAndroidAccountName"));
                rc.getString(rc.getColumnIndexOrThrow("tbcnAndroidDisplayName"));
                if (!acctTypeActual.equals(acctType)  || !acctNameActual.equals(acctName)) {
                    acctType = acctTypeActual;
                    acctName = acctNameActual;
                    group = findOrCreateGroup(cr, acctType, acctName, "4W Clients", false, false);
                }
                if (group.groupId.longValue() == 0L) {continue; }

                // Membership is checked for each raw contact, so only missing ones are queued.
                String where = "mimetype = '" + GroupMembership.CONTENT_ITEM_TYPE
                    + "' AND data1 = " + group.groupId
                    + " AND raw_contact_id = " + rawId
                ;
                Cursor gm = cr.query(ContactsContract.Data.CONTENT_URI, null, where, null, null);
                boolean hasGm = gm.getCount() > 0;
                gm.close();

                if (!hasGm) {
                    ++batchCount;

                    ContentProviderOperation.Builder ub = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
                    ub.withValue(ContactsContract.Data.RAW_CONTACT_ID, rawId);
                    ub.withValue(ContactsContract.Data.MIMETYPE, GroupMembership.CONTENT_ITEM_TYPE);
                    ub.withValue(GroupMembership.GROUP_ROW_ID, group.groupId);
                    ub.withValue("data5", group.needsSync ? Integer.valueOf(1) : null);
                    operationList.add(ub.build());
                }
                // Every 50 queued inserts, the batch is applied and cleared. A failing batch is
                // dropped and the loop goes on, and whatever remains is applied after the loop.
                if (batchCount < 50) {
                    continue;
                }
                try {
                    cr.applyBatch("com.android.contacts", operationList);
                } catch (Exception ex) { }
                operationList.clear();
                batchCount = 0;
            }
            rc.close();

            if (batchCount > 0) {
                try {
                    cr.applyBatch("com.android.contacts", operationList);
                } catch (Exception ex) { }
            }
            return null;
        }
        @Override
        protected void onPostExecute(Void v) {

            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }

            if (afterOnClick != null) {
                afterOnClick.run();
            }
        }
    }

    /**
     * Result of findOrCreateGroup: groupId is null when no group could be found or created, and
     * needsSync decides whether new memberships get data5 = 1.
     */
    private static class SyncGroup {
        public Long groupId = null;
        public boolean needsSync = false;
    }

    /**
     * Background task behind syncGroupMembership, with the same dialog handling as
     * MatchContactsTask.
     */
    private static class UpdateTask extends AsyncTask<Object, Void, Void> {

        ProgressDialog progressDialog;
        Context ctx;
        boolean add;
        Long groupId;
        boolean setReadOnly;

        public UpdateTask(Context ctx_, boolean add_, Long groupId_, boolean setReadOnly_) {
            this.ctx = ctx_;
            this.add = add_;
            this.groupId = groupId_;
            this.setReadOnly = setReadOnly_;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(this.ctx);
            progressDialog.setIndeterminate(true);
            progressDialog.setMessage("Action in progress...");
            progressDialog.setCancelable(true);
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Object... args) {
            SQLiteDatabase db = JobQueries.getDatabase(ctx);
            ContentResolver cr = ctx.getContentResolver();
            ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();

            String where = "tbcnAndroidSourceId IS NOT NULL"
                    + " AND tbcnIsSyncedContact = 1"
                    + " AND ifnull(tbcnSyncEmail, '~') != ?";
            String[] whereArgs = new String[]{SyncUtil.getPreferences(ctx).getString("sync_account_name", "")};
            // Targets synced contacts with a source id whose tbcnSyncEmail, read as '~' when null,
            // differs from the sync account name.
            Cursor id = db.query("tbtContacts", null, where, whereArgs, null, null, null);

            int batchCount = 0;
            while (id.moveToNext()) {
                Long aid = id.getLong(id.getColumnIndexOrThrow("tbcnAndroidId"));

                String memberWhere = "mimetype = '" + GroupMembership.CONTENT_ITEM_TYPE
                        + "' AND data1 = " + this.groupId
                        + " AND raw_contact_id = " + aid
                        ;
                // Adding queues only memberships that are not already present. Removing queues a
                // delete for every target, present or not. Batches of 50 are applied as in
                // MatchContactsTask.
                if (add) {
                    Cursor gm = cr.query(ContactsContract.Data.CONTENT_URI, null, memberWhere, null, null);
                    boolean exists = gm.getCount() > 0;
                    gm.close();
                    if (!exists) {
                        ++batchCount;
                        ContentProviderOperation.Builder ub = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
                        ub.withValue(ContactsContract.Data.RAW_CONTACT_ID, aid);
                        ub.withValue(ContactsContract.Data.MIMETYPE, GroupMembership.CONTENT_ITEM_TYPE);
                        ub.withValue(GroupMembership.GROUP_ROW_ID, this.groupId);
                        ub.withValue("data5", this.setReadOnly ? Integer.valueOf(1) : null);
                        operationList.add(ub.build());
                    }
                } else {
                    ++batchCount;
                    ContentProviderOperation.Builder ub = ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI);
                    ub.withSelection(memberWhere, null);
                    operationList.add(ub.build());
                }

                if (batchCount < 50) {
                    continue;
                }
                try {
                    cr.applyBatch("com.android.contacts", operationList);
                } catch (Exception ex) { }
                operationList.clear();
                batchCount = 0;
            }
            id.close();
            if (batchCount > 0) {
                try {
                    cr.applyBatch("com.android.contacts", operationList);
                } catch (Exception ex) { }

            }
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {

            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        }
    }

    /**
     * Reacts to any contacts change, with or without a URI, by starting a background match, except
     * while etbApplication reports a sync in progress.
     */
    public static class ContactsObserver extends ContentObserver {
        Context ctx = null;

        public ContactsObserver(Handler handler, Context ctx) {
            super(handler);
            this.ctx = ctx;
        }

        @Override
        public void onChange(boolean selfChange) {
            onChange(selfChange, null);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            if (!etbApplication.isSyncActive()) {
                ContactSync.startMatchInBackground(ctx);
            }
        }
    }
}
