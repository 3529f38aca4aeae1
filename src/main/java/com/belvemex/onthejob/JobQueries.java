/*
 * Static data-access helpers for the job-tracking SQLite database and the Android providers it
 * mirrors. They cover generic single-value lookups and the reads and writes of jobs, job items,
 * schedules, tasks, numbers, locations, notes, cross-references and a cached copy of SMS/MMS
 * threads. Most writes go through SyncDatabase's insertSynced, updateSynced and deleteSynced
 * rather than raw SQLiteDatabase calls. The tbtXref table ties rows together by master/slave table
 * name and ID, so every delete removes the record's cross-references along with the record.
 * Multi-step operations begin a transaction only when the caller is not already in one, so the
 * outermost caller decides commit or rollback. Attachment folders are keyed by record ID, so
 * deletes and copies also stop a matching voice recording and touch those folders, but only when
 * the storage permission topic is granted.
 */
package com.belvemex.onthejob;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;

import com.belvemex.android.provider.Calendar;
import com.belvemex.onthejob.items.AbstractJobItemsActivity;
import com.belvemex.onthejob.items.etbPrefsJobSectionFields;
import com.belvemex.onthejob.permissions.Permissions;
import com.belvemex.onthejob.schema.SchemaConstants;
import com.belvemex.onthejob.sync.SyncStatusFragment;
import com.belvemex.onthejob.sync.SyncUtil;
import com.belvemex.onthejob.sync.chat.ChatDataStore;
import com.belvemex.onthejob.sync.shared.ServerConsts;
import com.belvemex.onthejob.view.etbCamera;
import com.belvemex.onthejob.view.etbFiles;
import com.belvemex.onthejob.view.etbRecorder;
import com.belvemex.onthejob.view.etbRecorderService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class JobQueries {

	////////////////////////////////////////////////////////////////
	//// DATABASE
	////////////////////////////////////////////////////////////////
	
	public static SQLiteDatabase getDatabase(Context ctx) {
		// Delegates to the application object, so ctx must belong to an app whose Application is
		// etbApplication or the cast throws ClassCastException; every helper below that takes only
		// a Context obtains its handle through here.
		return ((etbApplication)ctx.getApplicationContext()).getDatabase(ctx);
	}
	
	/**
	 * Pairs with getDatabase and closes the database through the same application object.
	 */
	public static void releaseDatabase(Context ctx) {
		((etbApplication)ctx.getApplicationContext()).closeDatabase();
	}
	
	////////////////////////////////////////////////////////////////
	//// GENERAL UTILITIES
	////////////////////////////////////////////////////////////////

    public static String readRawResource(Context ctx, int raw_resource) {
        // Reads the raw resource one byte at a time into memory; on an IOException the stack trace
        // is printed and the bytes read so far are still returned, so a failed read yields a
        // partial or empty string rather than an exception.
        InputStream inputStream = ctx.getResources().openRawResource(raw_resource);
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        int i;
        try {
            i = inputStream.read();
            while (i != -1)
            {
                byteArrayOutputStream.write(i);
                i = inputStream.read();
            }
            inputStream.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        // Converts the collected bytes with the platform default charset.
        return byteArrayOutputStream.toString();
    }

    public static final void executeSqlScript(Context ctx, SQLiteDatabase db, int raw_resource, boolean use_transaction){
        // The whole script is loaded as one string and cut at every semicolon that ends a line,
        // because execSQL runs a single statement per call.
        String sql_script = readRawResource(ctx, raw_resource);
        // Example: "CREATE TABLE a(x);\nINSERT INTO a VALUES(1);" splits into "CREATE TABLE a(x)"
        // and "INSERT INTO a VALUES(1);"; a semicolon followed by anything other than a line
        // break, such as a space, does not split the text.
        String[] split_scripts = sql_script.split(";(\r\n|\n)");

        if (use_transaction)
            db.beginTransaction();

        try{

            for (String split_script : split_scripts){

                String script = split_script.trim();
                // The last piece keeps its semicolon when the file does not end with a line break,
                // so trailing semicolons and the whitespace around them are stripped repeatedly; a
                // piece made only of semicolons ends up empty and is skipped.
                while (!TextUtils.isEmpty(script) && script.substring(script.length()-1).equals(";")){
                    script = script.substring(0, script.length()-1).trim();
                }

                if (!TextUtils.isEmpty(script))
                    db.execSQL(script);
            }

            // Any statement failure jumps to the catch before this line, so with use_transaction
            // the endTransaction below rolls back every statement of the script; without it,
            // statements that ran before the failure stay applied.
            if (use_transaction)
                db.setTransactionSuccessful();
        }catch(Exception ex){
            // Errors are only printed, so callers cannot tell whether the script ran fully.
            ex.printStackTrace();
        }finally{
            if (use_transaction)
                db.endTransaction();
        }
    }

	////////////////////////////////////////////////////////////////
	//// SIMPLE QUERIES
	////////////////////////////////////////////////////////////////

    public static String queryStringById(SQLiteDatabase db, String table, String col, long id) {
        // The ID is concatenated into the WHERE clause as a number; queryStringArgs then reads the
        // first row only.
        String where = "_id=" + id;
        return queryStringArgs(db, table, col, where, null);
    }

	public static String queryString(SQLiteDatabase db, String table, String col, String where) {
		return queryStringArgs(db, table, col, where, null);
	}

    public static String queryStringArgs(SQLiteDatabase db, String table, String col, String where, String[] whereArgs) {
        // table, col and where are pasted into the SQL text, so they must be valid SQL fragments;
        // only whereArgs values are bound, filling ? placeholders in where.
        String sql = "SELECT " + col + " FROM " + table;
        if (where != null)
            sql += " WHERE " + where;
        // LIMIT 1 makes the result the first matching row in whatever order SQLite returns, so
        // callers rely on where selecting a single row.
        sql += " LIMIT 1";
        Cursor c = db.rawQuery(sql, whereArgs);
        String result = null;
        // Returns null both when no row matches and when the column value is NULL; getString also
        // turns numeric values into their text form, which queryLongArgs parses back.
        if (c.moveToFirst())
            result = c.getString(0);
        c.close();
        return result;
    }

	public static long queryLongById(SQLiteDatabase db, String table, String col, long id, long defVal) {
		String where = "_id=" + id;
		return queryLongArgs(db, table, col, where, null, defVal);
	}

	public static long queryLong(SQLiteDatabase db, String table, String col, String where, long defVal) {
		return queryLongArgs(db, table, col, where, null, defVal);
	}

	public static long queryLongArgs(SQLiteDatabase db, String table, String col, String where, String[] whereArgs, long defVal) {
		// Starts at defVal so it is returned when no row matches, the value is NULL, or the text
		// is not a whole number; for example "42" gives 42, while "4.5" or "abc" make Long.valueOf
		// throw NumberFormatException and leave defVal.
		Long result = defVal;
		String val = queryStringArgs(db, table, col, where, whereArgs);
		if (val != null) {
			try {
				result = Long.valueOf(val);
			} catch (NumberFormatException e) {}
		}
		return result;
	}

	/**
	 * Casts the long down, so values outside the int range keep only their low 32 bits; the
	 * default is passed through as a long.
	 */
	public static int queryInt(SQLiteDatabase db, String table, String col, String where, long defVal) {
		return (int)queryLong(db, table, col, where, defVal);
	}
	
	////////////////////////////////////////////////////////////////
	//// SPECIFIC QUERIES ON A TABLE
	////////////////////////////////////////////////////////////////
	
	///// EMPTY RECORDS

	private static long insertThenDelete(SQLiteDatabase db, String table, ContentValues values) {
		// reserve a row ID by inserting a row and deleting it straight away
		long id = db.insert(table, null, values);
		// insert returns -1 on failure, in which case this delete matches no row and -1 is
		// returned as the reserved ID.
		db.delete(table, "ROWID = " + id, null);
		return id;
	}

	/**
	 * Inserts a job item whose only value is a NULL description and deletes it straight away,
	 * handing back the row ID SQLite assigned to it.
	 */
	public static long reserveJobItemId(SQLiteDatabase db) {
		ContentValues values = new ContentValues();
		values.put("tbjiDescription", (String)null);
		return insertThenDelete(db, "tbtJobItems", values);
	}

	/**
	 * Same reservation for tbtNotes, using a NULL text note as the only value.
	 */
	public static long reserveNoteId(SQLiteDatabase db) {
		ContentValues values = new ContentValues();
		values.put("tbntTextNote", (String)null);
		return insertThenDelete(db, "tbtNotes", values);
	}

	/**
	 * Same reservation for tbtCompanies, using a NULL company name.
	 */
	public static long reserveCompanyId(SQLiteDatabase db) {
		ContentValues values = new ContentValues();
		values.put("tbcoName", (String)null);
		return insertThenDelete(db, "tbtCompanies", values);
	}
	
	///// TOUCH
	
	/**
	 * "Touch" a record by updating its change date to the current time
	 */
	public static void touchRecord(SQLiteDatabase db, String table, Long id) {
		// Writes directly with db.update, not through SyncDatabase, and the only column set is the
		// change date from markRecordChanged; a null id yields the clause "ROWID = null", which
		// matches no row.
		ContentValues values = new ContentValues();
		String where = "ROWID = " + id;
		markRecordChanged(values, table);
		db.update(table, values, where, null);
	}

	public static void markRecordChanged(ContentValues values, String table) {
		// The table must be a key of SchemaConstants.tableAbbreviations; otherwise the prefix is
		// null and the column name becomes "nullRecDateChanged". Example: a prefix of "tbjb" gives
		// "tbjbRecDateChanged", set to the current time in milliseconds.
		String prefix = (String)SchemaConstants.tableAbbreviations.get(table);
        values.put(prefix + "RecDateChanged", System.currentTimeMillis());
	}
	
	///// GENERIC QUERIES
	
	public static Cursor queryById(SQLiteDatabase db, String table, long id) {
		// Unlike the "_id=" helpers above, the ID is bound as a parameter; the caller owns and
		// must close the returned cursor, which selects every column.
		String where = "_id=?";
		String[] args = { "" + id };
		return db.query(table, null, where, args, null, null, null);
	}

	/**
	 * A thin wrapper selecting all columns; where may use ? placeholders filled from args.
	 */
	public static Cursor queryWhere(SQLiteDatabase db, String table, String where, String[] args) {
		return db.query(table, null, where, args, null, null, null);
	}
	
	///// COMPANY QUERIES

	/**
	 * Queries a company by ID, or by its sync owner when no company ID is given
	 * @param jobId sync owner contact ID, used when companyId is zero
	 * @param companyId ID of the company, or zero to look up by sync owner
	 * @return Cursor containing the results
	 */
	public static Cursor queryCompany(SQLiteDatabase db, Long jobId, Long companyId) {
        String table = "tbtCompanies";
		// companyId is unboxed, so a null companyId throws NullPointerException; with 0 the
		// company is found by the owner ID passed in jobId, otherwise by its own _id.
		String where = companyId == 0
                ? "_syncOwnerContactId = " + jobId
                : "_id = " + companyId;
		return db.query(table, null, where, null, null, null, null);
	}
	
	public static List<CompanyEntry> listCompanies(Context ctx) {
		List<CompanyEntry> companies = new ArrayList<CompanyEntry>();
        // The contact query from SyncStatusFragment supplies the sss_syncOwnerId, name and
        // sss_tbssCanEdit columns used below.
        String contactQuery = SyncStatusFragment.buildContactQuery(2, ctx);
        // The inner query lists candidate owners: a fixed row with owner 0 labelled '<Me>' plus
        // every contact whose edit right equals ServerConsts.CAN_EDIT_ADD_JOBS; UNION also drops
        // duplicate owner/name pairs.
        String sql =
            "SELECT 0 AS sss_syncOwnerId, '<Me>' AS name " +
            "UNION " +
            "SELECT sss_syncOwnerId, name " +
            "FROM (" + contactQuery + ") " +
            "WHERE sss_tbssCanEdit = " + ServerConsts.CAN_EDIT_ADD_JOBS;
        // The outer query left-joins each owner to its company rows, so the company name wins when
        // one exists and the contact name or '<Me>' is shown otherwise; the list is sorted by that
        // chosen name.
        sql =
            "SELECT sss_syncOwnerId, ifnull(tbcoName, name) AS companyName " +
            "FROM (" + sql + ") AS sss " +
            "     LEFT JOIN " +
            "(SELECT _syncOwnerContactId AS tbcoSyncOwnerId, tbcoName " +
            "FROM tbtCompanies) AS coy ON coy.tbcoSyncOwnerId = sss_syncOwnerId " +
            "ORDER BY companyName";
		// Column 0 is the owner ID and column 1 the display name; an owner with several company
		// rows appears once per row.
		Cursor c = getDatabase(ctx).rawQuery(sql, null);
		while (c.moveToNext()) {
			CompanyEntry entry = new CompanyEntry();
			entry.ownerId = c.getLong(0);
			entry.name = c.getString(1);
			companies.add(entry);
		}
		c.close();
		return companies;
	}

    public static boolean isEditableOwner(Context ctx, SQLiteDatabase db, long ownerId) {
        String contactQuery = SyncStatusFragment.buildContactQuery(2, ctx);
        // Uses the same contact query and edit-right filter as listCompanies, but the fixed '<Me>'
        // row with owner 0 is not added here.
        String sql =
            "SELECT sss_syncOwnerId " +
            "FROM (" + contactQuery + ") " +
            "WHERE " +
            "sss_syncOwnerId = " +  ownerId + " AND " +
            "sss_tbssCanEdit = " + ServerConsts.CAN_EDIT_ADD_JOBS;
        Cursor c = db.rawQuery(sql, null);
        // Any row at all counts as a match; the cursor is closed before returning.
        boolean ok = c.getCount() > 0;
        c.close();
        return ok;
    }

	///// JOB QUERIES
	
	/**
	 * Queries a job
	 * @param jobId ID of the job
	 * @return Cursor containing the results
	 */
	public static Cursor queryJob(SQLiteDatabase db, Long jobId) {
		// Unboxes jobId, so a null ID throws; the cursor holds all columns of the job row, if any.
		return queryById(db, "tbtJobs", jobId.longValue());
	}
	
	public static boolean jobExists(SQLiteDatabase db, Long jobId) {
		Cursor c = queryJob(db, jobId);
		// A job exists when the _id lookup returns at least one row.
		boolean found = c.getCount() > 0;
		c.close();
		return found;
	}

	public static List<com.belvemex.onthejob.items.ValueOption> getJobDetails(Context ctx, Long jobId) {
		// Reads the value options of the "JobDetails" section for the job through
		// etbPrefsJobSectionFields; the status helpers below take the first option's id.
		return etbPrefsJobSectionFields.getValueOptions(ctx, "JobDetails", jobId.longValue(), 0, -1);
	}

	public static int getJobStatusMajor(Context ctx, SQLiteDatabase db, Long jobId) {
		int result = 0;
		List<com.belvemex.onthejob.items.ValueOption> options = getJobDetails(ctx, jobId);
		// The first option's id is the major status, and an empty option list gives 0. saveJob and
		// copyRowFromCursor call this with job ID 0 to get the status a new or copied job starts
		// with.
		if (options.size() > 0)
			result = options.get(0).id;
		return result;
	}

	public static int getJobStatusMinor(Context ctx, SQLiteDatabase db, Long jobId) {
		int result = 0;
		// Same lookup as getJobStatusMajor but with 1 as the fourth argument, giving the minor
		// status; 0 when no option comes back.
		List<com.belvemex.onthejob.items.ValueOption> options = etbPrefsJobSectionFields.getValueOptions(ctx, "JobDetails", jobId.longValue(), 1, -1);
		if (options.size() > 0)
			result = options.get(0).id;
		return result;
	}
	
	/**
	 * Queries the email texts of contacts assigned to a job
	 * @param jobId ID of the job
	 * @return String[] containing the contacts' email texts, or null if there are none
	 */
	public static final String[] getContactNamesForJob(SQLiteDatabase db, Long jobId) {
		// Texts are first joined with "; " and then split on the same separator, so the result has
		// one entry per contact with a non-null email text, unless a text itself contains "; ".
		String list = "";
		// A job ID of 0 or less skips the query and yields null; a null jobId throws on unboxing.
		if (jobId > 0) {
			Cursor c = db.query("tbvContactsWithJobId", null, "tbcnJobId = " + jobId.toString(), null, null, null, null);
			while (c.moveToNext()) {
				// Each contact row is expanded through ContactSync.loadContactInfo, one lookup per
				// contact.
				ContactSync.ContactInfo contact = ContactSync.loadContactInfo(db, Long.valueOf(c.getLong(c.getColumnIndex("_id"))), false, true);
				if (contact.emailText != null) {
					if (!TextUtils.isEmpty(list))
						list += "; ";
					list += contact.emailText;
				}
			}
			c.close();
		}
		return TextUtils.isEmpty(list) ? null : TextUtils.split(list, "; ");
	}

	/**
	 * Returns whether a contact has at least one job assigned to it
	 */
	public static final boolean hasJobContact(Context ctx, Long contactId) {
		SQLiteDatabase db = getDatabase(ctx);
		Cursor c = db.query("tbvJobsWithContactId", null,
				"tbjbContactId = " + contactId.toString(), null, null, null, null, "1");
		int found = c.getCount();
		c.close();
		return found > 0;
	}
	
	/**
	 * Determines whether a job has any events assigned to it
	 */
	public static final boolean hasJobEvent(Context ctx, Long jobId) {
		SQLiteDatabase db = getDatabase(ctx);
		// Same single-row existence check as hasJobContact, against the events view filtered by
		// job.
		Cursor c = db.query("tbvEventsWithJobId", null,
            "tbevJobId = " + jobId.toString(), null, null, null, null, "1");
		int found = c.getCount();
		c.close();
		return found > 0;
	}
	
	/**
	 * Determines whether a job has any job items assigned to it other than the "header" one
	 */
	public static final boolean hasJobItems(Context ctx, Long jobId) {
		SQLiteDatabase db = getDatabase(ctx);
		// Sequence number 0 is the job's header item, so it is excluded; any other item of the job
		// makes this true.
		Cursor c = db.query("tbtJobItems", null,
            "tbjiJobId = " + jobId + "  AND  " + "tbjiSeqNum != 0",
            null, null, null, null, "1");
		int count = c.getCount();
		c.close();
		return count > 0;
	}
	
	/**
	 * Updates cross-references to ensure that the associated contact for a job is the "lead" contact
	 */
	public static final void updateXrefLeadContact(Context ctx, long jobId, long contactId) {
		// walk the job's contacts and set or clear their lead flags
		SQLiteDatabase db = getDatabase(ctx);
		// One ContentValues is reused for every contact; each update puts only tbxrSlaveType, so
		// the value from an earlier contact is always overwritten before it is written.
		ContentValues values = new ContentValues();
		Cursor c = db.query("tbvContactsWithJobId", null, "tbcnJobId = " + jobId, null, null, null, null);
		while (c.moveToNext()) {
			long id = c.getLong(c.getColumnIndex("_id"));
			// The lead flag comes from the view as tbcnIsLeadContact and is written back as
			// tbxrSlaveType on the contact's cross-reference row: 1 for the lead, 0 otherwise.
			long isLead = c.getLong(c.getColumnIndex("tbcnIsLeadContact"));
			boolean isCurrentLead = false;
			if (isLead == 1)
				isCurrentLead = true;
			
			// Only rows whose flag is wrong are touched. Example: contacts A (lead) and B with
			// contactId = B: A is set to 0 and B to 1; calling again with B changes nothing.
			boolean needUpdate = true;
			if (id == contactId && !isCurrentLead)
				values.put("tbxrSlaveType", 1);
			else if (id != contactId && isCurrentLead)
				values.put("tbxrSlaveType", 0);
			else
				needUpdate = false;
			
			if (needUpdate) {
				long xrefId = c.getLong(c.getColumnIndex("tbcnXrefId"));
				// Writes through SyncDatabase so the change is synced; tbcnXrefId from the view
				// identifies the cross-reference row.
				SyncDatabase.updateSynced(ctx, db, "tbtXref",
                        values, "tbxrId = " + xrefId, null);
			}
		}
		c.close();
	}
	
	/**
	 * Get name and description of a job as we want to display it to user
	 * @return the result of getJobNameAndDescription with the separator shown as " - ", or null
	 */
	public static final String getJobDisplayName(Context ctx, long jobId) {
		// The U+FFFF separator marks where the name ends; replacing it gives, for example, "<name>
		// - <description>".
		String name = getJobNameAndDescription(ctx, jobId);
		if (name != null)
			name = name.replace("\uffff", " - ");
		return name;
	}

	/**
	 * Get job name based on the lead contact's name and the job's description
	 * @return <contact name>\uffff<description> if both are non-blank, otherwise whichever of them is non-blank,
	 * 		null if jobId is not positive or both are blank
	 */
	public static final String getJobNameAndDescription(Context ctx, long jobId) {
		if (jobId <= 0)
			return null;
		SQLiteDatabase db = getDatabase(ctx);
		// Left joins keep a job that has no contacts, giving a row with a NULL name so the
		// description alone can still be returned.
		String JoinClauses = "tbtJobs   LEFT JOIN tbtXref ON tbtXref.tbxrMasterId = tbtJobs._id";
		JoinClauses += "         AND tbtXref.tbxrMasterName = 'tbtJobs' AND tbtXref.tbxrSlaveName = 'tbtContacts'";
		JoinClauses += "   LEFT JOIN tbtContacts ON tbtContacts._id = tbtXref.tbxrSlaveId";
		
		String SelectClause = "SELECT tbcnAndroidDisplayName, ";
		SelectClause += "tbjbDescription, ";
		// The lead flag is derived from the cross-reference's slave type so the ORDER BY can put
		// the lead contact first.
		SelectClause += " CASE WHEN tbtXref.tbxrSlaveType = 1 THEN 1 ELSE 0 END AS tbcnIsLeadContact, "; 
		SelectClause += "tbcnAndroidId ";

		// Sorting lead first and then by the lowest Android contact ID, with LIMIT 1, picks the
		// lead contact's name or, without a lead, the same fallback contact every time.
		String queryString = SelectClause + "FROM " + JoinClauses + " WHERE tbtJobs._id=?" +
				" ORDER BY tbcnIsLeadContact DESC, tbcnAndroidId ASC LIMIT 1";
		String[] args = { "" + jobId };
		Cursor c = db.rawQuery(queryString, args);
		String result = null;
		if (c.moveToFirst()) {
			String name = c.getString(0);
			if (name == null)
				name = "";
			String desc = c.getString(1);
			if (desc == null)
				desc = "";
			// The separator is added only when both parts are present; example: a blank name and
			// the description "Fix roof" give "Fix roof".
			if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(desc))
				name += "\uffff"; // separator between name and description
			result = name + desc;
		}
		c.close();
		// A missing job (no row) and a job whose name and description are both blank both end up
		// as null.
		if (TextUtils.isEmpty(result))
			result = null;
		return result;
	}

	public static final String getLeadContactName(Context ctx, long jobId) {
		if (jobId <= 0)
			return null;
		SQLiteDatabase db = getDatabase(ctx);
		// An inner join means a job with no linked contacts returns no row and therefore null,
		// unlike getJobNameAndDescription.
		String JoinClauses = "tbtXref   INNER JOIN tbtContacts ON tbtContacts._id = tbtXref.tbxrSlaveId";
		
		String SelectClause = "SELECT tbcnAndroidDisplayName, tbcnAndroidId, ";
		SelectClause += " CASE WHEN tbtXref.tbxrSlaveType = 1 THEN 1 ELSE 0 END AS tbcnIsLeadContact "; 

		// Same ordering as getJobNameAndDescription: lead contact first, then the lowest Android
		// contact ID, one row.
		String queryString = SelectClause + "FROM " + JoinClauses + 
			" WHERE tbtXref.tbxrMasterName = 'tbtJobs' AND tbtXref.tbxrMasterId=?" +
			" AND tbtXref.tbxrSlaveName = 'tbtContacts'" +
			" ORDER BY tbcnIsLeadContact DESC, tbcnAndroidId ASC LIMIT 1";
		String[] args = { "" + jobId };
		Cursor c = db.rawQuery(queryString, args);
		String result = null;
		if (c.moveToFirst()) {
			// A NULL display name for the chosen contact is also returned as null.
			result = c.getString(0);
		}
		c.close();
		return result;
	}

	public static final String buildJobContactsQuery(long jobId) {
		// A non-positive job ID is replaced by -1 so every WHERE clause still contains a number.
		if (jobId <= 0)
			jobId = -1;
		// Each branch takes the tbtTables rows that a schedule, task or job item of the job links
		// to through its 'ScheduleWho', 'TaskWho' or 'JobItemWho' cross-references, and reads
		// their tbtbIntValue as a contact ID; UNION removes IDs repeated across branches.
		String qryUnion =
			"SELECT tbtbIntValue as tbcnId" +
            " FROM tbtSchedule" +
			" INNER JOIN tbtXref ON tbxrMasterName = 'tbtSchedule'" +
			" AND tbxrMasterId = tbtSchedule._id" +
			"       AND tbxrMasterSubName = 'ScheduleWho'" +
			" AND tbxrSlaveName = 'tbtTables'" +
			" INNER JOIN tbtTables ON tbtTables._id = tbxrSlaveId" +
                        " WHERE tbscJobId = " + jobId +
			" UNION " +
			"SELECT tbtbIntValue as tbcnId" +
            " FROM tbtTasks" +
			" INNER JOIN tbtXref ON tbxrMasterName = 'tbtTasks'" +
			" AND tbxrMasterId = tbtTasks._id" +
			"       AND tbxrMasterSubName = 'TaskWho'" +
			" AND tbxrSlaveName = 'tbtTables'" +
			" INNER JOIN tbtTables ON tbtTables._id = tbxrSlaveId" +
                        " WHERE tbtsJobId = " + jobId +
			" UNION " +
			"SELECT tbtbIntValue as tbcnId" +
            " FROM tbtJobItems" +
			" INNER JOIN tbtXref ON tbxrMasterName = 'tbtJobItems'" +
			" AND tbxrMasterId = tbtJobItems._id" +
			"       AND tbxrMasterSubName = 'JobItemWho'" +
			" AND tbxrSlaveName = 'tbtTables'" +
			" INNER JOIN tbtTables ON tbtTables._id = tbxrSlaveId" +
                        " WHERE tbjiJobId = " + jobId;
		// The outer query resolves those IDs to contacts sorted by display name; IDs with no
		// matching contact row drop out.
		return
            "SELECT _id, tbcnAndroidDisplayName" +
            " FROM tbtContacts" +
            " WHERE _id IN" + "(" + qryUnion + ")" +
            " ORDER BY tbcnAndroidDisplayName";
	}
	
	/**
	 * Lists the contacts assigned as workers to a job's schedules, tasks and job items
	 * @param jobId ID of the job
	 * @return ArrayList of the contacts' IDs and display names
	 */
	public static final ArrayList<ContactEntry> listJobContacts(SQLiteDatabase db, long jobId) {
		ArrayList<ContactEntry> contacts = new ArrayList<ContactEntry>();
		// Rows are read by position: column 0 is _id and column 1 the display name, matching the
		// select list of buildJobContactsQuery.
		Cursor c = db.rawQuery(JobQueries.buildJobContactsQuery(jobId), null);
		while (c.moveToNext()) {
			ContactEntry entry = new ContactEntry(c.getLong(0), c.getString(1));
			contacts.add(entry);
		}
		c.close();
		return contacts;
	}
	
	public static final String buildContactsQuery(long jobId) {
		// Uses the view of contacts linked directly to the job, unlike buildJobContactsQuery,
		// which finds workers through schedules, tasks and items; non-positive IDs become -1.
		String qry =
            "SELECT _id, tbcnAndroidDisplayName" +
            " FROM tbvContactsWithJobId" +
            " WHERE tbcnJobId = " + (jobId <= 0 ? -1 : jobId) +
            " ORDER BY tbcnAndroidDisplayName";
		return qry;
	}
	
	/**
	 * Queries the contacts assigned to a job
	 * @param jobId ID of the job
	 * @return ArrayList of the contacts' IDs and display names
	 */
	public static final ArrayList<ContactEntry> listContacts(SQLiteDatabase db, long jobId) {
		ArrayList<ContactEntry> contacts = new ArrayList<ContactEntry>();
		// Same positional reading as listJobContacts, over buildContactsQuery.
		Cursor c = db.rawQuery(JobQueries.buildContactsQuery(jobId), null);
		while (c.moveToNext()) {
			ContactEntry entry = new ContactEntry(c.getLong(0), c.getString(1));
			contacts.add(entry);
		}
		c.close();
		return contacts;
	}
	
	///// JOB CRUD
	
	/**
	 * Save a job, including the header job item that is part of it
	 * @param jobId ID of the job to save, 0 to add a new one
	 * @param itemId ID of the item to create, 0 to add a new one
	 * @return result holding the job ID, the item ID and whether anything was created
	 */
	public static SaveJobResult saveJob(Context ctx, SQLiteDatabase db, Long syncOwnerId, Long jobId, Long itemId) {
		// Passes a null description, so a newly created job and header item store NULL
		// descriptions.
		return saveJob(ctx, db, syncOwnerId, jobId, itemId, null);
	}
	
	/**
	 * Save a job, including the header job item that is part of it
	 * @param jobId ID of the job to save, 0 to add a new one
	 * @param itemId ID of the item to create, 0 to add a new one
	 * @param description Initial description to store as part of the header
	 * @return result holding the job ID, the item ID and whether anything was created
	 */
	public static SaveJobResult saveJob(Context ctx, SQLiteDatabase db, Long syncOwnerId, Long jobId, Long itemId, String description) {
		SaveJobResult result = new SaveJobResult();
		
		// populate flags indicating whether data already exists
		boolean forceNew = jobId != null && jobId > 0;
		// A positive ID counts as existing only when the row is really there; a positive ID with
		// no row leads to an insert that keeps that ID.
		boolean jobExists = forceNew && queryLong(db, "tbtJobs", "_id", "_id=" + jobId, 0) > 0;
		forceNew = itemId != null && itemId > 0;
		boolean itemExists = forceNew && queryLong(db, "tbtJobItems", "_id", "_id=" + itemId, 0) > 0;
		
		// nothing to create if both already exist
		if (!jobExists || !itemExists) {
			// begin the transaction ourselves if our caller has not beaten us to it
			boolean nested = db.inTransaction();
			if (!nested)
				db.beginTransaction();
			
			// Default statuses are looked up with job ID 0 before any insert; they seed both the
			// job columns and the header item's packed title.
			int statusMajor = JobQueries.getJobStatusMajor(ctx, db, 0L);
			int statusMinor = JobQueries.getJobStatusMinor(ctx, db, 0L);
			try {
				if (!jobExists) {
					ContentValues values = new ContentValues();
					// Keeping the caller's positive ID makes the new row take that _id instead of
					// a generated one.
					if (jobId != null && jobId > 0)
						values.put("_id", jobId);
					values.put("tbjbStatusMajor", statusMajor);
					values.put("tbjbStatusMinor", statusMinor);
					values.put("tbjbDescription", description);
					values.put("_syncOwnerContactId", syncOwnerId);
					// jobId is replaced by the ID insertSynced returns, so the header item
					// inserted below links to the new job.
					jobId = SyncDatabase.insertSynced(ctx, db, "tbtJobs", "_id", values);
					result.changed = true;
				}
				if (!itemExists) {
					// The header's title packs two custom fields, field 0 holding the major status
					// and field 1 the minor status; copyRowFromCursor later rewrites the same two
					// fields with setFieldValue.
					List<com.belvemex.onthejob.items.CustomField> fields = new ArrayList<com.belvemex.onthejob.items.CustomField>(2);
					fields.add(new com.belvemex.onthejob.items.CustomField());
					fields.add(new com.belvemex.onthejob.items.CustomField());
					fields.get(0).id = 0;
					fields.get(0).value = "" + statusMajor;
					fields.get(1).id = 1;
					fields.get(1).value = "" + statusMinor;
					String itemSummary = etbPrefsJobSectionFields.packFieldValues(fields);
					ContentValues values = new ContentValues();
					if (itemId != null && itemId > 0)
						values.put("_id", itemId);
					values.put("tbjiJobId", jobId);
					values.put("tbjiItemType", 1);
					values.put("tbjiTitle", itemSummary);
					values.put("tbjiDescription", description);
					values.put("_syncOwnerContactId", syncOwnerId);
					itemId = SyncDatabase.insertSynced(ctx, db, "tbtJobItems", "_id", values);
					result.changed = true;
				}
				
				// success
				if (!nested)
					db.setTransactionSuccessful();
			}
			finally {
				// With no catch block, an exception skips setTransactionSuccessful, so this
				// endTransaction rolls back both inserts and the exception reaches the caller; in
				// a nested call the caller's transaction decides.
				if (!nested)
					db.endTransaction();
			}
		}

		// When both rows already existed, the IDs passed in are returned unchanged and changed
		// stays false.
		result.jobId = jobId;
		result.itemId = itemId;
		return result;
	}
	
	/**
	 * Delete a job and all of its associated items, tasks, notes, and so forth
	 * @param jobId ID of the job to delete
	 */
	public static final void deleteJob(Context ctx, Long jobId, boolean wantEvents) {
		// Passes true as recordEvent to every synced delete of the cascade in deleteJobRecord.
		JobQueries.deleteJobRecord(ctx, jobId, wantEvents, true);
	}

	public static final void deleteJobRecord(Context ctx, Long jobId, boolean wantEvents, boolean recordEvent) {
		SQLiteDatabase db = getDatabase(ctx);
		
		// begin the transaction ourselves if our caller has not beaten us to it
		boolean nested = db.inTransaction();
		if (!nested)
			db.beginTransaction();
		
		// Children are deleted first: notes, job items, events and the job's own locations; the
		// remaining cross-references and the job row go last.
		try {
			// delete the job's notes
			Cursor c = db.query("tbvNotesWithJobId", null,
					"tbntJobId = " + jobId.toString(), null, null, null, null);
			while (c.moveToNext())
				deleteNoteRecord(ctx, c.getLong(c.getColumnIndexOrThrow("_id")), false, recordEvent);
			c.close();

			// same for job items
			deleteJobItems(ctx, db, jobId, recordEvent);
 
			// same for events
			c = db.query("tbvEventsWithJobId", null, "tbevJobId = " + jobId.toString(), null, null, null, null);
			while (c.moveToNext()) {
                // Each event of the job has its links refreshed with the "delete_job_context"
                // context; wantEvents and recordEvent are passed through unchanged.
                EventSyncManager.refreshEventLinksFull(ctx, db, "delete_job_context", jobId, null, c.getLong(c.getColumnIndexOrThrow("_id")), wantEvents, recordEvent);
			}
			c.close();
			
			// job locations - these need to be deleted
			String join_where = "tblcJobId = " + jobId.toString();
			// Only locations of type 1 are passed on here, and unlinkLocationFromJob deletes that
			// location row and its cross-reference; other location types keep their row and lose
			// their link when deleteXrefsFor runs below.
			c = db.query("tbvLocationsWithJobId", null, join_where + " AND tblcType = 1", null, null, null, null);
			while (c.moveToNext())
				unlinkLocationFromJob(ctx, db, jobId, c.getLong(c.getColumnIndexOrThrow("_id")), recordEvent);
			c.close();

			// zap any remaining cross-references with this job
			deleteXrefsFor(ctx, db, "tbtJobs", jobId, recordEvent);
			
			// finally, delete the job itself
			String where = "_id = " + jobId.toString();
			SyncDatabase.deleteSynced(ctx, db, "tbtJobs", where, (String[])null, recordEvent);

			// success
			if (!nested)
				db.setTransactionSuccessful();
		}catch(Exception ex){
			// Errors are printed rather than thrown; outside a caller's transaction that means a
			// full rollback, while inside one the caller's transaction may still be committed with
			// only part of the job removed.
			ex.printStackTrace();
		}finally {
			if (!nested)
				db.endTransaction();
		}
	}

	public static final Long copyJob(Context ctx, Long oldJobId) {
		// -1 is the failure result, returned when the old job is missing or any step throws.
		Long newJobId = -1L;
		SQLiteDatabase db = getDatabase(ctx);

        // begin the transaction ourselves if our caller has not beaten us to it
        boolean nested = db.inTransaction();
        if (!nested)
            db.beginTransaction();

        try {
            // load the old job
            String where1 = "_id = " + oldJobId.toString();
            Cursor cJob = db.query("tbtJobs", null, where1, null, null, null, null);

            // A missing job returns -1 from inside the try; the finally block then ends the
            // transaction without marking it successful.
            if (!cJob.moveToFirst())
                return newJobId;

            // copyRowFromCursor gives the copy fresh default statuses and drops its created date
            // and voice flag.
            newJobId = copyRowFromCursor(ctx, db, "tbtJobs", cJob, null);
            String[] slaveNames = {"tbtTables", "tbtContacts"};
            // Only the job's cross-references to tbtTables and tbtContacts rows are duplicated
            // onto the new job; notes and locations get new cross-references below instead.
            updateXrefMasterId(ctx, db, "tbtJobs", oldJobId, newJobId, slaveNames);

            cJob.close();

            Cursor cNote = db.query("tbvNotesWithJobId", null,
                    "tbntJobId = " + oldJobId.toString(), null, null, null, null);
            while (cNote.moveToNext()) {
                // Notes are copied as new rows and linked to the new job, while the old note keeps
                // its link to the old job. The notes view must expose every column of tbtNotes,
                // since copyRowFromCursor reads each one by name.
                long newNoteId = copyRowFromCursor(ctx, db, "tbtNotes", cNote, null);
                insertXref(ctx, db, "tbtJobs", newJobId, "tbtNotes", newNoteId, true, false);
            }
            cNote.close();

            // These values override only the job ID of every copied item, so sequence numbers and
            // indentation are kept.
            ContentValues values = new ContentValues();
            values.put("tbjiJobId", newJobId);
            Cursor cItems = db.query("tbtJobItems", null,
                    "tbjiJobId = " + oldJobId.toString(), null, null, null, null);
            while (cItems.moveToNext()) {
                Long oldJiId = cItems.getLong(cItems.getColumnIndexOrThrow("_id"));
                Long newJiId = copyRowFromCursor(ctx, db, "tbtJobItems", cItems, values);
                // All of the old item's cross-references, of any slave type, are duplicated onto
                // the new item.
                updateXrefMasterId(ctx, db, "tbtJobItems", oldJiId, newJiId, null);

                // Tasks are found through the old item and copied with both the new job and new
                // item IDs, so tasks of the job that belong to no job item are not copied; each
                // task's cross-references are duplicated after its copy is inserted.
                ContentValues tsValues = new ContentValues();
                tsValues.put("tbtsJobId", newJobId);
                tsValues.put("tbtsJobItemId", newJiId);
                Cursor cTasks = db.query("tbtTasks", null,
                        "tbtsJobItemId = " + oldJiId.toString(), null, null, null, null);
                while (cTasks.moveToNext()) {
                    updateXrefMasterId(ctx, db, "tbtTasks",
                            cTasks.getLong(cTasks.getColumnIndexOrThrow("_id")),
                            copyRowFromCursor(ctx, db, "tbtTasks", cTasks, tsValues), null);
                }
                cTasks.close();
            }
            cItems.close();

            Cursor cLocation = db.query("tbvLocationsWithJobId", null, "tblcJobId = " + oldJobId.toString(), null, null, null, null);
            while (cLocation.moveToNext()) {
                Long oldLoc_Id = cLocation.getLong(cLocation.getColumnIndexOrThrow("_id"));
                int locType = cLocation.getInt(cLocation.getColumnIndexOrThrow("tblcType"));
                
                // Type 1 locations are copied so the new job owns its own row; other types are
                // shared, so the new job is only linked to the same location ID.
                if (locType == 1) {
                    long newLocId = copyRowFromCursor(ctx, db, "tbtLocations", cLocation, null);
                    insertXref(ctx, db, "tbtJobs", newJobId, "tbtLocations", newLocId, true, false);
                }
                else {
                    insertXref(ctx, db, "tbtJobs", newJobId, "tbtLocations", oldLoc_Id, true, false);
                }
            }
            cLocation.close();

            // success
            if (!nested)
                db.setTransactionSuccessful();

            // Runs before the finally block ends the transaction.
            SyncDatabase.refreshSyncState(ctx);

        } catch (Exception ex) {
            // Any failure resets the result to -1 and leaves the rollback to the finally block.
            newJobId = -1L;
            ex.printStackTrace();
            return newJobId;
        } finally {
            if (!nested)
                db.endTransaction();
        }
		return newJobId;
	}
	
	public static final long copyRowFromCursor(Context ctx, SQLiteDatabase db, String table, Cursor cOld, ContentValues addedValues) {
		// Builds the new row from the table's schema, not from the cursor, so the cursor must
		// contain every column of table; a missing one throws from getColumnIndexOrThrow.
		ContentValues values = new ContentValues();
        Cursor cursor = db.rawQuery("pragma table_info("+table+")", null);
        while(cursor.moveToNext()){
            String columnName = cursor.getString(cursor.getColumnIndex("name"));
            // Skipped columns are those starting with "_" such as _id and _syncOwnerContactId,
            // tbxrId, and those whose name after the four-character prefix starts with "RecDate",
            // e.g. "tbjbRecDateChanged"; any other column name must be at least four characters
            // long or substring throws.
            if (columnName.startsWith("_") || columnName.equals("tbxrId") || columnName.substring(4).startsWith("RecDate"))
                continue;
            // Every value is read as text; SQLite's column affinity turns numeric text back into
            // numbers on insert, and NULLs stay NULL.
            values.put(columnName, cOld.getString(cOld.getColumnIndexOrThrow(columnName)));
        }
        cursor.close();

		// Job copies drop the created date and voice flag, so these take the schema defaults, and
		// restart at the default statuses.
		if (table.equals("tbtJobs")) {
            values.remove("tbjbCreatedDate");
            values.remove("tbjbHasVoiceNotes");
			int id = JobQueries.getJobStatusMajor(ctx, db, 0L);
			values.put("tbjbStatusMajor", id);
			id = JobQueries.getJobStatusMinor(ctx, db, 0L);
			values.put("tbjbStatusMinor", id);
		}
		else if (table.equals("tbtJobItems")) {
            values.remove("tbjiHasVoice");
            values.remove("tbjiHasPictures");

            // The title carries the packed status fields: the header item (sequence 0) gets the
            // job's default statuses and every other item the job item defaults, both looked up
            // with ID 0.
            String itemTas = cOld.getString(cOld.getColumnIndexOrThrow("tbjiTitle"));
			if (itemTas != null) {
				int id;
				int seqNum = cOld.getInt(cOld.getColumnIndexOrThrow("tbjiSeqNum"));
				if (seqNum == 0) {
					id = JobQueries.getJobStatusMajor(ctx, db, 0L);
					itemTas = etbPrefsJobSectionFields.setFieldValue(itemTas, 0, "" + id);
					id = JobQueries.getJobStatusMinor(ctx, db, 0L);
					itemTas = etbPrefsJobSectionFields.setFieldValue(itemTas, 1, "" + id);
				}
				else {
					id = JobQueries.getJobItemStatusMajor(ctx, 0L);
					itemTas = etbPrefsJobSectionFields.setFieldValue(itemTas, 0, "" + id);
					id = JobQueries.getJobItemStatusMinor(ctx, db, 0L);
					itemTas = etbPrefsJobSectionFields.setFieldValue(itemTas, 1, "" + id);
				}
				values.put("tbjiTitle", itemTas);
			}
		}
		else if (table.equals("tbtNotes")) {
            values.remove("tbntHasVoiceNotes");
		}
		else if (table.equals("tbtTasks")) {
            values.remove("tbtsCompleted");
		}

		// Caller values are applied last so they override copied columns, for example the new job
		// ID on copied items.
		if (addedValues != null)
			values.putAll(addedValues);
		
		// The ID returned by insertSynced identifies the new copy.
		long rowId = SyncDatabase.insertSynced(ctx, db, table, null, values, true, false);

		return rowId;
	}
	
	public static final void updateXrefMasterId(Context ctx, SQLiteDatabase db, String masterName, Long masterId, Long newMasterId, String[] slaveNames) {
		// masterName is quoted straight into the SQL; with slaveNames {"tbtTables", "tbtContacts"}
		// the clause gains " AND tbxrSlaveName IN('tbtTables','tbtContacts')", and a null array
		// matches every slave type.
		String where = "tbxrMasterName = '" + masterName + "' AND tbxrMasterId = " + masterId;
		if (slaveNames != null) {
			where += " AND tbxrSlaveName IN(";
			for (int i = 0; i < slaveNames.length; i++) {
				if (i > 0)
					where += ",";
				where += "'" + slaveNames[i] + "'";
			}
			where += ")";
		}
		Cursor cXref = db.query("tbtXref", null, where, null, null, null, null);
		while (cXref.moveToNext()) {
			ContentValues xrefValues = new ContentValues();
			xrefValues.put("tbxrMasterId", newMasterId);
			// Each matching row is copied, not moved: the old cross-references stay on the old
			// master and the new ones point at newMasterId.
			copyRowFromCursor(ctx, db, "tbtXref", cXref, xrefValues);
		}
		cXref.close();
	}
	
	public static final void notifyRecordChanged(Context ctx, String table, Long id, Long context) {
		// stop the recorder on its current topic
		etbApplication app = (etbApplication)ctx.getApplicationContext();
		etbRecorderService recorder = app.getRecorderService();
		String topic = (recorder == null) ? null : recorder.getActiveSessionPath();
		if (recorder != null && topic != null) {
			try {
				recorder.stopIfActive(topic);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// move the record's attachment folders from the old ID to the new one
		if (table.equals("tbtJobItems")) {
			JobQueries.deleteTopicFiles(ctx, AbstractJobItemsActivity.VOICE_DIR, id, context);
			JobQueries.deleteTopicFiles(ctx, AbstractJobItemsActivity.PICTURES_DIR, id, context);
            JobQueries.deleteTopicFiles(ctx, AbstractJobItemsActivity.FILES_DIR, id, context);
		}
		else if (table.equals("tbtNotes")) {
			JobQueries.deleteTopicFiles(ctx, etbNote.voiceNotesDir, id, context);
			JobQueries.deleteTopicFiles(ctx, etbNote.pictureNotesDir, id, context);
            JobQueries.deleteTopicFiles(ctx, etbNote.noteFilesDir, id, context);
		}
	}

    public static final void deleteTopicFiles(Context ctx, String attachmentType, Long oldTopicId, Long newTopicId) {
        // Without the external-storage permission topic nothing is copied and no error is
        // reported.
        if (!Permissions.hasTopicPermissions(ctx, "perm_topic_external_storage"))
            return;

        // Both folder paths come from AppUtils.getRecordDirPath for the same attachment type, and
        // AppUtils.copyRecursive copies the old folder into the new one.
        String oldTopicName = AppUtils.getRecordDirPath(attachmentType, oldTopicId);
        String newTopicName = AppUtils.getRecordDirPath(attachmentType, newTopicId);
        AppUtils.copyRecursive(ctx, oldTopicName, newTopicName, true, false);
    }
	
	///// JOB ITEM QUERIES
	
	/**
	 * Queries a job item
	 * @param itemId ID of the job item
	 * @return Cursor containing the results
	 */
	public static Cursor queryJobItems(SQLiteDatabase db, Long itemId) {
		// Returns the single job item row whose _id equals itemId, if any; a null itemId throws on
		// unboxing.
		return queryById(db, "tbtJobItems", itemId.longValue());
	}
	
	/**
	 * Returns the job item header
	 * @param jobId ID of the job
	 * @return ID of the job's header item (sequence number 0), or 0
	 */
	public static long getFirstSeqItemId(SQLiteDatabase db, Long jobId) {
		long id = 0;
		// Non-positive job IDs return 0 without querying; 0 is also the result when the job has no
		// sequence-0 item.
		if (jobId > 0) {
			String where =
                "tbjiJobId = " + jobId + " AND " +
                "tbjiSeqNum = 0";
			id = queryLong(db, "tbtJobItems", "_id", where, 0);
		}
		return id;
	}
	
	public static Long getJobIdForItem(SQLiteDatabase db, Long itemId) {
		// 0 when the item does not exist or its job ID is NULL.
		Long jobId = queryLongById(db, "tbtJobItems", "tbjiJobId", itemId.longValue(), 0L);
		return jobId;
	}

	public static boolean hasJobItem(SQLiteDatabase db, Long itemId) {
		Cursor c = queryJobItems(db, itemId);
		boolean found = c.getCount() > 0;
		c.close();
		return found;
	}
	
	public static int getJobItemStatusMajor(Context ctx, Long itemId) {
		int result = 0;
		// Item statuses use the "JobItemDetails" section; field 0 gives the major status, or 0
		// when no option is returned.
		List<com.belvemex.onthejob.items.ValueOption> options = etbPrefsJobSectionFields.getValueOptions(ctx, "JobItemDetails", itemId.longValue(), 0, -1);
		if (options.size() > 0)
			result = options.get(0).id;
		return result;
	}

	public static String getJobItemTitle(Context ctx, Long itemId) {
		String result = null;
		// Same lookup as getJobItemStatusMajor but returns the first option's label, or null when
		// there is none.
		List<com.belvemex.onthejob.items.ValueOption> options = etbPrefsJobSectionFields.getValueOptions(ctx, "JobItemDetails", itemId.longValue(), 0, -1);
		if (options.size() > 0)
			result = options.get(0).label;
		return result;
	}

	public static int getJobItemStatusMinor(Context ctx, SQLiteDatabase db, Long itemId) {
		int result = 0;
		// Field 1 of the "JobItemDetails" section gives the minor status, or 0 when no option is
		// returned.
		List<com.belvemex.onthejob.items.ValueOption> options = etbPrefsJobSectionFields.getValueOptions(ctx, "JobItemDetails", itemId.longValue(), 1, -1);
		if (options.size() > 0)
			result = options.get(0).id;
		return result;
	}

	public static boolean hasChildItems(SQLiteDatabase db, Long itemId) {
		// Items form a tree stored as a flat list ordered by sequence number, with depth given by
		// indentation; an item has children exactly when the next item after it is indented
		// deeper.
		Cursor cItem = queryJobItems(db, itemId);
		boolean hasChildren = false;
		if (cItem.moveToFirst()) {
			Long jobId = cItem.getLong(cItem.getColumnIndexOrThrow("tbjiJobId"));
			long seqNum = cItem.getLong(cItem.getColumnIndexOrThrow("tbjiSeqNum"));
			int indentation = cItem.getInt(cItem.getColumnIndexOrThrow("tbjiIndentation"));
			// Ties on sequence number are broken by _id, and only the first following row is read.
			// Example: an item at sequence 3 with indentation 1 followed by indentation 2 gives
			// true; followed by indentation 1 or by nothing, it gives false.
			Cursor cCheck = db.query("tbtJobItems", null,
				"tbjiJobId = " + jobId + " AND tbjiSeqNum > " + seqNum, null, null, null, "tbjiSeqNum, _id", "1");
			if (cCheck.moveToFirst()) {
				int indentationNew = cCheck.getInt(cCheck.getColumnIndexOrThrow("tbjiIndentation"));
				if (indentationNew > indentation)
					hasChildren = true;
			}
			cCheck.close();
		}
		
		cItem.close();
		return hasChildren;

	}

	public static boolean deleteJobItemTree(Context ctx, SQLiteDatabase db, Long itemId) {
		Cursor cItem = JobQueries.queryJobItems(db, itemId);
		if (cItem.moveToFirst()) {
			Long jobId = cItem.getLong(cItem.getColumnIndexOrThrow("tbjiJobId"));
			long seqNum = cItem.getLong(cItem.getColumnIndexOrThrow("tbjiSeqNum"));
			int indentation = cItem.getInt(cItem.getColumnIndexOrThrow("tbjiIndentation"));
			// Walks the following items in sequence order and deletes each one indented deeper
			// than this item, stopping at the first at the same or a shallower level. Example: an
			// item at sequence 2 with indentation 0, then indentations 1, 2 and 0: the two deeper
			// items are deleted and the last is kept.
			Cursor cCheck = db.query("tbtJobItems", null,
				    "tbjiJobId = " + jobId + " AND tbjiSeqNum > " + seqNum, null, null, null, "tbjiSeqNum");
			while (cCheck.moveToNext()) {
				int indentationNew = cCheck.getInt(cCheck.getColumnIndexOrThrow("tbjiIndentation"));
				if (indentationNew > indentation) {
					Long childId = cCheck.getLong(cCheck.getColumnIndexOrThrow("_id"));
					// Each child goes through the full deleteJobItem cascade, attachment files
					// included.
					JobQueries.deleteJobItem(ctx, childId, false);
				}
				else
					break;
			}
			cCheck.close();
			// The item itself is deleted last, after its subtree.
			JobQueries.deleteJobItem(ctx, itemId, false);
		}
		cItem.close();
		return false;
	}

	public static List<Long> listJobItemXrefIds(Context ctx, SQLiteDatabase db, Long itemId, String masterSubName, String slaveSubName) {
		List<Long> ids = new ArrayList<Long>();
		// A null or non-positive item ID returns an empty list without querying.
		if (itemId != null && itemId > 0) {
			// Matches cross-references from this job item filtered by both sub names, which are
			// quoted into the SQL as given; the list holds the view's _id values.
			Cursor c = db.query("tbvTablesWithXref", null, 
					"tbxrMasterName = 'tbtJobItems' AND tbxrMasterId = " + itemId.toString() + " AND tbxrMasterSubName = '" + masterSubName + "' AND tbxrSlaveSubName = '" + slaveSubName + "'", null, null, null, null);
			while (c.moveToNext()) {
				ids.add(c.getLong(c.getColumnIndexOrThrow("_id")));
			}
			c.close();
		}
		return ids;
	}
	
	/**
	 * Updates the picture and voice flags of a job item from its attachment files
	 * @param itemId ID of the job item
	 * @return true if the row was updated
	 */
	public static boolean updateItemFlags(Context ctx, SQLiteDatabase db, Long itemId) {
		// determine whether there are any pictures or voice notes
		boolean hasImages = etbCamera.hasPictureFiles(AbstractJobItemsActivity.PICTURES_DIR, itemId, ctx);
        // The pictures flag is set when either pictures or other files exist, so files are checked
        // only when there are no pictures.
        boolean hasFiles = hasImages ? true : etbFiles.hasExternalFiles(AbstractJobItemsActivity.FILES_DIR, itemId, ctx);
		// Voice notes get their own flag from the recorder's folder check.
		boolean hasVoiceNotes = etbRecorder.hasFilesFor(AbstractJobItemsActivity.VOICE_DIR, itemId, ctx) ? true : false;
		
		// update the job item record
		ContentValues values = new ContentValues();
		values.put("tbjiHasPictures", hasFiles ? 1 : 0);
		values.put("tbjiHasVoice", hasVoiceNotes ? 1 : 0);
		// Success means at least one row matched the item ID.
		int updated = SyncDatabase.updateSynced(ctx, db, "tbtJobItems", values, "_id = " + itemId,
                null, false, false);
		boolean success = updated > 0;
		return success;
	}

	/**
	 * Delete all job items that a job uses
	 * @param jobId ID of the job for which to purge the job items
	 */
	public static final void deleteJobItemsOfJob(Context ctx, SQLiteDatabase db, Long jobId) {
        // Passes true as recordEvent to each item's cascade.
        deleteJobItems(ctx, db, jobId, true);
    }

    public static final void deleteJobItems(Context ctx, SQLiteDatabase db, Long jobId, boolean recordEvent) {
		// Every item of the job, the header included, goes through deleteJobItemCascade with
		// filesOnly false, so attachment folders and rows are both removed.
		Cursor c = db.query("tbtJobItems", null,
            "tbjiJobId = " + jobId.toString(), null, null, null, null);
		while (c.moveToNext())
			deleteJobItemCascade(ctx, c.getLong(c.getColumnIndexOrThrow("_id")), false, recordEvent);
		c.close();
	}

	/**
	 * Delete a job item and its numbers, schedules, tasks, chat messages and cross-references
	 * @param jobItemId ID of the job item to delete
	 * @param filesOnly true to delete only the attachment files
	 */
	public static final void deleteJobItem(Context ctx, Long jobItemId, boolean filesOnly) {
        // Passes true as recordEvent to every synced delete of the cascade.
        deleteJobItemCascade(ctx, jobItemId, filesOnly, true);
    }
    public static final void deleteJobItemCascade(Context ctx, Long jobItemId, boolean filesOnly, boolean recordEvent) {
		try {
            // ID 0 means nothing to delete; a null ID throws on this comparison, and the outer
            // handler catches and prints it.
            if (jobItemId == 0)
                return;

			// stop the recorder if it is on this item's voice notes
			etbApplication app = (etbApplication)ctx.getApplicationContext();
			etbRecorderService recorder = app.getRecorderService();
			if (recorder != null) {
				String topic = recorder.getActiveSessionPath();
				// Only a recording whose session path is this item's voice folder is stopped;
				// other recordings keep running.
				if (topic != null && topic.equals(AppUtils.getRecordDirPath(AbstractJobItemsActivity.VOICE_DIR, jobItemId))) {
					try {
						recorder.stopIfActive(topic);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
	
            SQLiteDatabase db = getDatabase(ctx);

            // Attachment folders are removed before and outside the database transaction, so they
            // are gone even if the row deletes below roll back; without the storage permission
            // topic they are left alone.
            if (Permissions.hasTopicPermissions(ctx, "perm_topic_external_storage")) {
                AppUtils.deleteExternalFileForced(ctx, AppUtils.getRecordDirPath(AbstractJobItemsActivity.VOICE_DIR, jobItemId), false, true);
                AppUtils.deleteExternalFileForced(ctx, AppUtils.getRecordDirPath(AbstractJobItemsActivity.PICTURES_DIR, jobItemId), false, true);
                AppUtils.deleteExternalFileForced(ctx, AppUtils.getRecordDirPath(AbstractJobItemsActivity.FILES_DIR, jobItemId), false, true);
            }

            // filesOnly stops here, leaving every database row in place.
            if (filesOnly)
                return;

            // Always begins a transaction, nested inside any caller's; each row delete below runs
            // in it.
            db.beginTransaction();

			try{
                // remove the item's associations
                Cursor c = db.query("tbtNumbers", null, "tbnmJobItemId = " + jobItemId.toString(), null, null, null,
                        null);
                while (c.moveToNext())
                    deleteNumberRecord(ctx, c.getLong(c.getColumnIndexOrThrow("_id")), recordEvent);
                c.close();

                c = db.query("tbtSchedule", null, "tbscJobItemId = " + jobItemId.toString(), null, null, null,
                        null);
                while (c.moveToNext())
                    deleteScheduleRecord(ctx, c.getLong(c.getColumnIndexOrThrow("_id")), recordEvent);
                c.close();

                c = db.query("tbtTasks", null, "tbtsJobItemId = " + jobItemId.toString(), null, null, null, null);
                while (c.moveToNext())
                    deleteTaskRecord(ctx, c.getLong(c.getColumnIndexOrThrow("_id")), recordEvent);
                c.close();

                // Chat messages are matched by party type and the item ID; each found message ID
                // is handed to ChatDataStore.deleteChatData.
                c = db.query("tbtChatMessages", null, "tbcmPartyType = " + SchemaConstants.listKindJobItemOrdinal + " AND tbcmPartyId = " + jobItemId.toString(), null, null, null, null);
                while (c.moveToNext()) {
                    long itemId = c.getLong(c.getColumnIndexOrThrow("_id"));
                    ChatDataStore.deleteChatData(ctx, SchemaConstants.listKindJobItemOrdinal, itemId, recordEvent);
                }
                c.close();

                deleteXrefsFor(ctx, db, "tbtJobItems", jobItemId, recordEvent);

                // The header flag and job ID must be read before the row is deleted, because the
                // job is cleaned up afterwards.
                boolean itemIsHeader = false;
                Long jobId = 0L;
                c = db.query("tbtJobItems", null, "_id = " + jobItemId.toString(), null, null, null, null);
                if (c.moveToFirst()) {
                    itemIsHeader = c.getLong(c.getColumnIndexOrThrow("tbjiSeqNum")) == 0;
                    jobId = c.getLong(c.getColumnIndexOrThrow("tbjiJobId"));
                }
                c.close();

                // finally, delete the job item itself
                SyncDatabase.deleteSynced(ctx, db, "tbtJobItems", "_id = " + jobItemId.toString(), (String[])null, recordEvent);

                // if we're deleting the header, we'll need to update the job with null values
                if (itemIsHeader) {
                    // Removing the header clears the job's description, voice flag, owners and
                    // tags, and also deletes the job's 'JobItemWho' and 'JobItemTags'
                    // cross-references to tbtTables.
                    ContentValues values = new ContentValues();
                    values.put("tbjbDescription", (String)null);
                    values.put("tbjbHasVoiceNotes", 0);
                    values.put("tbjbOwners", (String)null);
                    values.put("tbjbTags", (String)null);
                    SyncDatabase.updateSynced(ctx, db, "tbtJobs", values, "_id = " + jobId.toString(), null, recordEvent);
                    SyncDatabase.deleteSynced(ctx, db, "tbtXref",
                            "tbxrMasterName = 'tbtJobs' AND tbxrMasterId = " + jobId.toString() +
                                    " AND tbxrSlaveName = 'tbtTables' AND tbxrSlaveSubName" +
                                    " IN('JobItemWho', 'JobItemTags')", (String[])null, recordEvent);
                }

                db.setTransactionSuccessful();
            }
            catch(Exception e) {
                // A failure skips setTransactionSuccessful, so every row delete of this item is
                // rolled back while the deleted files stay gone.
                e.printStackTrace();
            }
            finally {
                db.endTransaction();
            }
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}

	
	////////////////////////////////////////////////////////////////
	//// SCHEDULE QUERIES
	////////////////////////////////////////////////////////////////

	public static Cursor querySchedule(SQLiteDatabase db, Long scheduleId) {
		return queryById(db, "tbtSchedule", scheduleId.longValue());
	}

    public static List<Long> listScheduleXrefIds(Context ctx, SQLiteDatabase db, Long scheduleId, String masterSub, String slaveSub) {
        List<Long> ids = new ArrayList<Long>();
        // Same filter as listJobItemXrefIds but with tbtSchedule as master; a null or non-positive
        // ID yields an empty list.
        if (scheduleId != null && scheduleId > 0) {
            String where =
                "tbxrMasterName = 'tbtSchedule' AND " +
                "tbxrMasterId = " + scheduleId.toString() + " AND " +
                "tbxrMasterSubName = '" + masterSub + "' AND " +
                "tbxrSlaveSubName = '" + slaveSub + "'";
            Cursor c = db.query("tbvTablesWithXref", null, where, null, null, null, null);
            while (c.moveToNext())
                ids.add(c.getLong(c.getColumnIndexOrThrow("_id")));
            c.close();
        }
        return ids;
    }

	/**
	 * Ensures a worker row exists when no primary worker is given, then creates or removes the
	 * calendar events of the job item's schedule entries
	 * @param ctx Current context
	 */
	public static void syncScheduleEvents(Context ctx, SQLiteDatabase db, Long jobItemId, Long primaryWorkerContactId, boolean forwards, Long userContactId) {
		// With no primary worker given, WorkerPickerDialog first makes sure a 'JobItemWho' worker
		// row exists for the user contact.
		if (primaryWorkerContactId == null)
			WorkerPickerDialog.findOrCreateWorkerRow(ctx, db, "JobItemWho", userContactId);

		Cursor c = db.query("tbtSchedule", null, "tbscJobItemId = " + jobItemId.toString(), null, null, null, null);
		while (c.moveToNext()) {
			Long id = c.getLong(c.getColumnIndexOrThrow("_id"));
			Long permissionsId = c.getLong(c.getColumnIndexOrThrow("_syncOwnerContactId"));
			
			Long eventId;
			// Forwards creates a calendar event for each schedule; backwards detaches the existing
			// event and clears the stored ID.
			if (forwards) {
				//// resolve the account name of the resource
				String selectedAccount = AppUtils.nullIfBlank(c.getString(c.getColumnIndexOrThrow("tbscAndroidOwnerAccount")));
				// Schedules without an owner account, or whose tbscWhoHasMe is neither 0 nor 1,
				// are skipped and keep their stored event ID.
				if (selectedAccount == null)
					continue;
				long whoHasMe = c.getLong(c.getColumnIndexOrThrow("tbscWhoHasMe"));
				boolean resourceIsAssociatedWithUser = whoHasMe == 0 || whoHasMe == 1;
				if (!resourceIsAssociatedWithUser)
					continue;

				// find a writable, synced calendar of the account
				String[] projection = new String[] { "_id" };
				// Selects calendars of the account with an access level of at least 500 and event
				// sync on; the first one found receives the event, and an account with none is
				// skipped.
				String CALE_SEL = "ownerAccount = ? AND " + Calendar.Calendars.ACCESS_LEVEL
						+ ">=500 AND sync_events=1";
				Cursor cCal = ctx.getContentResolver().query(Calendar.Calendars.CONTENT_URI, projection, CALE_SEL, new String[] { selectedAccount }, null);
				if (cCal.getCount() == 0) {
					continue;
				}
				cCal.moveToFirst();
				long selectedCalendarId = cCal.getLong(0);
				cCal.close();
				
				//// write the event to the calendar
				long startAt = c.getLong(c.getColumnIndexOrThrow("tbscDisplayStartDate"));
				long endAt = c.getLong(c.getColumnIndexOrThrow("tbscDisplayFinishDate"));
				String tz = c.getString(c.getColumnIndexOrThrow("tbscTimezone"));
				// The schedule's display start and finish and its time zone define the event, and
				// the schedule's sync owner is passed as the permissions ID.
				eventId = EventSyncManager.createCalendarEvent(ctx, permissionsId, selectedCalendarId, tz, startAt, endAt, selectedAccount);
			}
			else {
				// Backwards: an existing event's links are refreshed with the last flag true, then
				// the stored ID is reset to 0.
				eventId = c.getLong(c.getColumnIndexOrThrow("tbscEventId"));
				if (eventId > 0)
					EventSyncManager.refreshEventLinks(ctx, db, null, null, null, eventId, true);
				eventId = 0L;
			}
			
			//// write the event ID to the resource record
			ContentValues values = new ContentValues();
			values.put("tbscEventId", eventId);
			// The schedule row always gets the new event ID, which is 0 in the backwards case.
			SyncDatabase.updateSynced(ctx, db, "tbtSchedule", values, "_id = " + id, null);
			
			//// reload the event
			if (eventId > 0) {
                // The event refresh runs asynchronously when called on the main thread and
                // synchronously otherwise.
                boolean asynchronous = AppUtils.isMainThread();
                EventSyncManager.refreshEntityEvents(ctx, EventSyncManager.EntityType.EVENT, eventId, asynchronous);
			}
		}
		c.close();
	}

	public static void deleteScheduleEventByUuid(Context ctx, SQLiteDatabase db, Long syncOwnerId, String recordId) {
		// A NULL owner matches syncOwnerId 0 through ifnull; the record UUID is bound as a
		// parameter.
		String where = "ifnull(_syncOwnerContactId,0) = " + syncOwnerId + " AND _syncRecordUuid = ?";
		Cursor c = db.query("tbtSchedule", null, where, new String[] { recordId }, null, null, null);
		if (!c.moveToFirst()) {
			c.close();
			return;
		}
		Long eventId = c.getLong(c.getColumnIndexOrThrow("tbscEventId"));
		// Only the linked event's links are refreshed; the schedule row itself is left in place.
		if (eventId > 0) {
			EventSyncManager.refreshEventLinks(ctx, db, null, null, null, eventId, true);
		}
		c.close();
	}

	public static boolean updateScheduleEvent(Context ctx, SQLiteDatabase db, Long scheduleId) {
		// exit if we can't find the schedule
		String[] projection = new String[] { "_id" };
		// Same writable, synced calendar filter used by syncScheduleEvents and loadCalendarInfo.
		String CALE_SEL = "ownerAccount = ? AND " + Calendar.Calendars.ACCESS_LEVEL + ">=500 AND sync_events=1";
		Cursor c = querySchedule(db, scheduleId);
		if (!c.moveToFirst()) {
			c.close();
			return false;
		}
		// A schedule with creator contact 0 counts as added; for such rows only the create status
		// is reset below.
		boolean added = c.getLong(c.getColumnIndexOrThrow("_syncCreatorContactId")) == 0;
		
		// look up the linked event, if any
		Long eventId = c.getLong(c.getColumnIndexOrThrow("tbscEventId"));
		String selectedAccount = null;
		boolean eventExists = false;
		boolean ownerCanModify = false;
		long dtStart = 0;
		long dtEnd = 0;
		// A stored event ID that no longer exists in tbtEvents is treated as no event (ID 0).
		if (eventId > 0) {
			Cursor cEvent = db.query("tbtEvents", null, "_id = " + eventId, null, null, null, null);
			if (cEvent.moveToFirst()) {
				// the event exists
				selectedAccount = cEvent.getString(cEvent.getColumnIndexOrThrow("tbevAndroidAccount"));
				// The owner can modify the event when its account still has a writable, synced
				// calendar on the device.
				Cursor cCal = ctx.getContentResolver().query(Calendar.Calendars.CONTENT_URI, projection, CALE_SEL, new String[] {selectedAccount}, null);
				ownerCanModify = cCal.getCount() > 0;
				cCal.close();
				dtStart = cEvent.getLong(cEvent.getColumnIndexOrThrow("tbevAndroidDtstart"));
				dtEnd = cEvent.getLong(cEvent.getColumnIndexOrThrow("tbevAndroidDtend"));
				eventExists = true;
			}
			else
				eventId = 0L;
			cEvent.close();
		}
		
		// identify whether this is a forwards sync,
		// in other words, whether we need to write changes off to the calendar
		long whoHasMe = c.getLong(c.getColumnIndexOrThrow("tbscWhoHasMe"));
		boolean jobItemHasMe = true;
		if (whoHasMe == 0) {
			String where = "_id = " + c.getLong(c.getColumnIndexOrThrow("tbscJobItemId"));
			jobItemHasMe = queryLong(db, "tbtJobItems", "tbjiWhoHasMe", where, -1) == 1;
		}
		boolean forwards = whoHasMe == 1 || (whoHasMe == 0 && jobItemHasMe);
		
		// The sync account's calendar is passed as the target calendar; its calendarId is 0 when
		// the account has no usable calendar.
		CalendarAccount account = getSyncAccount(ctx, db);
		
		//// update an existing or create a new event
		String ownerAccount = AppUtils.nullIfBlank(c.getString(c.getColumnIndexOrThrow("tbscAndroidOwnerAccount")));
		long startAt = c.getLong(c.getColumnIndexOrThrow("tbscDisplayStartDate"));
		long endAt = c.getLong(c.getColumnIndexOrThrow("tbscDisplayFinishDate"));
		String tz = c.getString(c.getColumnIndexOrThrow("tbscTimezone"));
		c.close();
		// The returned event ID is compared with the current one, and -1 is handled below as no
		// event.
		Long newEventId = etbSchedule.syncCalendarEvent(ctx, db, 0L, eventId,
				ownerCanModify, account.calendarId, tz,
				selectedAccount, ownerAccount, eventExists,
				forwards, dtStart, startAt, dtEnd, endAt);

		// avoid updating anything if nothing has changed
		if (newEventId.equals(eventId))
			return false;

		// now link the schedule
		ContentValues values = new ContentValues();
		// Example: for a schedule that was not added, a result of -1 stores a NULL event ID with
		// create status 1, while a valid ID is stored with status 0.
		if (added)
			values.put("_syncResourceCreateStatus", 0);
		else {
			values.put("tbscEventId", newEventId.longValue() != -1L ? newEventId : null);
			values.put("_syncResourceCreateStatus", newEventId.longValue() == -1L ? 1 : 0);
		}
		SyncDatabase.updateSynced(ctx, db, "tbtSchedule", values, "_id = " + scheduleId, null);
		// true only when the event ID changed and the schedule row was updated.
		return true;
	}

	public static void deleteScheduleById(Context ctx, long scheduleId) {
		SQLiteDatabase db = getDatabase(ctx);
		Cursor c = db.query("tbtSchedule", null, "_id = " + scheduleId, null, null, null, null);
		// Hands the schedule cursor, which createCalendarEvents closes, on with syncAddedByUser
		// false.
		createCalendarEvents(ctx, c, false);
	}

	public static void deleteScheduleByUuid(Context ctx, String recordId) {
		SQLiteDatabase db = getDatabase(ctx);
		Cursor c = db.query("tbtSchedule", null, "_syncRecordUuid = ?",
                new String[] { recordId }, null, null, null);
		// Same hand-off as deleteScheduleById but by record UUID and with syncAddedByUser true, so
		// the stored create status becomes 2.
		createCalendarEvents(ctx, c, true);
	}

	public static void createCalendarEvents(Context ctx, Cursor c, boolean syncAddedByUser) {
		SQLiteDatabase db = getDatabase(ctx);

		// The method owns the cursor and closes it on both paths; only the first row is used.
		if (!c.moveToFirst()) {
			c.close();
			return;
		}

		Long scheduleId = c.getLong(c.getColumnIndexOrThrow("_id"));
		String ownerAccount = AppUtils.nullIfBlank(c.getString(c.getColumnIndexOrThrow("tbscAndroidOwnerAccount")));

		// The owner account's first writable, synced calendar is used; without one, the calendar
		// ID is 0.
		CalendarAccount account = JobQueries.loadCalendarInfo(ctx, db, ownerAccount);

		long startAt = c.getLong(c.getColumnIndexOrThrow("tbscDisplayStartDate"));
		long endAt = c.getLong(c.getColumnIndexOrThrow("tbscDisplayFinishDate"));
		String tz = c.getString(c.getColumnIndexOrThrow("tbscTimezone"));
		// Permissions ID 0 is passed, and only a positive event ID is written back.
		Long eventId = EventSyncManager.createCalendarEvent(ctx, 0L, account.calendarId,
                tz, startAt, endAt, ownerAccount);
		if (eventId > 0) {
			ContentValues values = new ContentValues();
			values.put("tbscEventId", eventId);
			// Create status 2 when syncAddedByUser is true, 0 otherwise.
			values.put("_syncResourceCreateStatus",
                syncAddedByUser ? 2 : 0);
			SyncDatabase.updateSynced(ctx, db, "tbtSchedule", values, "_id = " + scheduleId, null);
			// The refresh runs synchronously here (false), whatever thread this is called on.
			EventSyncManager.refreshEntityEvents(ctx, EventSyncManager.EntityType.EVENT, eventId, false);
		}
		c.close();
	}
	
	/**
	 * Get the calendar of the sync account
	 * @return CalendarAccount with the account name and calendar ID, the name null if no calendar was found
	 */
	public static CalendarAccount getSyncAccount(Context ctx, SQLiteDatabase db) {
		// The account name is read from the "sync_account_name" preference and is null when it was
		// never set.
		String dbAccount = SyncUtil.getPreferences(ctx).getString("sync_account_name", null);
		return loadCalendarInfo(ctx, db, dbAccount);
	}
	
	private static CalendarAccount loadCalendarInfo(Context ctx, SQLiteDatabase db, String sel_account) {
		// identify a writable, synced calendar of the account
		CalendarAccount account = new CalendarAccount();
		String[] projection = new String[] { "_id" };
		String CALE_SEL = "ownerAccount = ? AND " + Calendar.Calendars.ACCESS_LEVEL + ">=500 AND sync_events=1";
		// The name is kept only when a matching calendar exists; otherwise it becomes null and
		// calendarId stays 0.
		account.accountName = sel_account;
		Cursor c = ctx.getContentResolver().query(Calendar.Calendars.CONTENT_URI, projection, CALE_SEL,
				new String[]{account.accountName}, null);
		if (c.moveToFirst()) {
			account.calendarId = c.getLong(0);
		}
		else
			account.accountName = null;
		c.close();
		return account;
	}

	/**
	 * Delete the schedule item, its cross-references and its calendar event
	 * @param scheduleId ID of the schedule
	 */
	public static final void deleteSchedule(Context ctx, Long scheduleId) {
		// Passes true as recordEvent to every synced delete.
		JobQueries.deleteScheduleRecord(ctx, scheduleId, true);
	}

	public static final void deleteScheduleRecord(Context ctx, Long scheduleId, boolean recordEvent) {
		SQLiteDatabase db = getDatabase(ctx);

		// zap any cross-references which link this schedule to any other tables
		deleteXrefsFor(ctx, db, "tbtSchedule", scheduleId, recordEvent);
		
		// zap the calendar events
		String whereScheduleId = "_id = " + scheduleId.toString();
		// The event ID must be read before the schedule row is deleted below; a NULL or missing
		// value reads as 0 and skips the event step.
		Long eventId = queryLong(db, "tbtSchedule", "tbscEventId", whereScheduleId, 0);
		if (eventId > 0)
			EventSyncManager.refreshEventLinksFull(ctx, db, null, null, null, eventId, true, recordEvent);
		
		// delete the schedule slot record itself
		SyncDatabase.deleteSynced(ctx, db, "tbtSchedule", whereScheduleId, (String[])null, recordEvent);
	}

	
	////////////////////////////////////////////////////////////////
	//// TASK QUERIES
	////////////////////////////////////////////////////////////////
	
	/**
	 * Query a task
	 * @param taskId ID of the task
	 * @return Cursor containing the results
	 */
	public static Cursor queryTask(SQLiteDatabase db, Long taskId) {
		return queryById(db, "tbtTasks", taskId.longValue());
	}

	public static boolean hasTaskWhoNoItem(Context ctx, SQLiteDatabase db, Long taskId) {
		boolean result = false;
		// Looks for a 'TaskWho' cross-reference whose table row has the slave sub name
		// 'JobItemWho' and tbtbIntValue 0; a null or non-positive task ID gives false.
		if (taskId != null && taskId > 0) {
			Cursor c = db.query("tbvTablesWithXref", null, 
					"tbxrMasterName = 'tbtTasks' AND tbxrMasterId = " + taskId.toString() + " AND tbxrMasterSubName = 'TaskWho' AND tbxrSlaveSubName = 'JobItemWho' AND tbtbIntValue = 0", null, null, null, null);
			result = c.getCount() > 0;
			c.close();
		}
		return result;
	}

	/**
	 * Assign a task to a job and job item
	 * @param taskId ID of the task to save
	 * @param forJobId ID of the job
	 * @param itemId ID of the job item
	 * @return number of rows updated
	 */
	public static final int saveTask(Context ctx, Long taskId, long forJobId, long itemId) {
		SQLiteDatabase db = getDatabase(ctx);
		
		ContentValues values = new ContentValues();
		// Only the job and job item IDs change, through a synced update of the single task row.
		String where = "_id = " + taskId;
		
		values.put("tbtsJobId", forJobId);
		values.put("tbtsJobItemId", itemId);
		int updated = SyncDatabase.updateSynced(ctx, db, "tbtTasks", values, where, null);
		
		return updated;
	}
	
	/**
	 * Delete a task and its associated cross references
	 * @param taskId ID of the task
	 */
	public static final void deleteTask(Context ctx, Long taskId) {
		JobQueries.deleteTaskRecord(ctx, taskId, true);
	}

	public static final void deleteTaskRecord(Context ctx, Long taskId, boolean recordEvent) {
		SQLiteDatabase db = getDatabase(ctx);
		
		// zap any cross-references which link this task to any other tables
		deleteXrefsFor(ctx, db, "tbtTasks", taskId, recordEvent);
		
		// delete the task record itself
		SyncDatabase.deleteSynced(ctx, db, "tbtTasks", "_id = " + taskId.toString(), (String[])null, recordEvent);
	}

    public static Cursor queryNumber(SQLiteDatabase db, Long taskId) {
        return queryById(db, "tbtNumbers", taskId.longValue());
    }

    public static final void deleteNumber(Context ctx, Long taskId) {
		JobQueries.deleteNumberRecord(ctx, taskId, true);
	}

	public static final void deleteNumberRecord(Context ctx, Long numberId, boolean recordEvent) {
		SQLiteDatabase db = getDatabase(ctx);
		
		// zap any cross-references which link this number to any other tables
		deleteXrefsFor(ctx, db, "tbtNumbers", numberId, recordEvent);
		
		// delete the number record itself
		SyncDatabase.deleteSynced(ctx, db, "tbtNumbers", "_id = " + numberId.toString(), (String[])null, recordEvent);
	}

	
	///// LOCATION QUERIES

	/**
	 * Query a location
	 * @param locationId ID of the location
	 * @return Cursor containing the results
	 */
	public static Cursor queryLocation(SQLiteDatabase db, Long locationId) {
		return queryById(db, "tbtLocations", locationId.longValue());
	}
	
	
	///// LOCATION CRUD

	public static SaveLocationResult saveLocation(String openedFrom, Context ctx, Long syncOwnerId, Long jobId, boolean jobMustExist, ContentValues values, Long locationId, Long valuesId) {
		// A positive jobId whose job no longer exists returns right away; a positive locationId
		// with a positive job is unlinked first, which also deletes that location row if it is of
		// type 1.
		SQLiteDatabase db = JobQueries.getDatabase(ctx);
		SaveLocationResult result = new SaveLocationResult();
		result.locationId = jobId;
		result.jobId = locationId;
		
		// give up if the job no longer exists
		if (jobId > 0 && !JobQueries.jobExists(db, jobId))
			return result;
		
		// remove the association of old location if we're passing one in
		if (locationId > 0 && jobId > 0)
			unlinkLocation(ctx, db, jobId, locationId);
		
		// optionally create the job if there is none yet
		boolean jobIsAdded = false;
		// A job is created only when none is given and jobMustExist is true; saveJob also creates
		// its header item, and a job created here does not get its events refreshed at the end.
		if (jobId == 0 && jobMustExist) {
			jobId = saveJob(ctx, db, syncOwnerId, 0L, 0L).jobId;
			result.locationId = jobId;
			jobIsAdded = true;
		}
		
		// insert the location where it comes from a contact or is new
		if (openedFrom.equals("Contact")) {
			// "Contact" and "New" both insert values as a new location and switch valuesId to the
			// new row; "LocationList" links the existing valuesId, and any other openedFrom
			// inserts nothing.
			valuesId = SyncDatabase.insertSynced(ctx, db, "tbtLocations", "tblcName", values);
			result.jobId = valuesId;
		}
		else if (openedFrom.equals("LocationList")) {
			// an existing location is linked as it is
		}
		else if (openedFrom.equals("New")) {
			valuesId = SyncDatabase.insertSynced(ctx, db, "tbtLocations", "tblcName", values);
			result.jobId = valuesId;
		}
		
		// add a cross-reference to indicate that the location belongs to the selected job
		if (valuesId > 0 && jobId > 0) {
			// The link is made only when both the location and the job ID are positive, and
			// insertXrefIfMissing keeps it from being duplicated.
			ContentValues values2 = new ContentValues();
			values2.put("tbxrMasterName", "tbtJobs");
			values2.put("tbxrMasterId", jobId);
			values2.put("tbxrSlaveName", "tbtLocations");
			values2.put("tbxrSlaveId", valuesId);
			JobQueries.insertXrefIfMissing(ctx, db, values2);
		}
		
		// refresh the job's events unless the job was just created
		if (jobId > 0 && !jobIsAdded)
			EventSyncManager.refreshEntityEvents(ctx.getApplicationContext(), EventSyncManager.EntityType.JOB, jobId, true);

		return result;
	}

	/**
	 * Unlinks a location from a job, deleting the location if it is a job location
	 * @param ctx Activity context
	 * @param jobId ID of the job the location is unlinked from
	 * @param locationId ID of the location being unlinked
	 */
	public static final void unlinkLocation(Context ctx, SQLiteDatabase db, Long jobId, Long locationId) {
		unlinkLocationFromJob(ctx, db, jobId, locationId, true);
	}
	
	public static final void unlinkLocationFromJob(Context ctx, SQLiteDatabase db, Long jobId, Long locationId, boolean recordEvent) {
		// delete the location if it is a job location
		String where = "_id = " + locationId;
		// Only type 1 locations are deleted as rows; other locations stay and only lose this job's
		// link.
		SyncDatabase.deleteSynced(ctx, db, "tbtLocations", where + " AND tblcType = 1", (String[])null, recordEvent);
			
		// find this xref with this location ID and delete that too
		String where2, middle;
		where2 = "tbxrMasterName = 'tbtJobs' AND ";
		where2 += "tbxrMasterId = " + jobId.toString() + " AND ";
		where2 += "tbxrSlaveName = 'tbtLocations' AND ";
		middle = "tbxrSlaveId = " + locationId.toString();
		// The cross-reference is removed whether or not the location row was deleted.
		SyncDatabase.deleteSynced(ctx, db, "tbtXref", where2 + middle, (String[])null, recordEvent);
	}

	/**
	 * Retrieve a contact's postal address as a ContentValues
	 * @param contactId ID of the postal address row in the contacts data
	 * @return ContentValues containing the location data for the contact
	 */
	public static final ContentValues contactPostalAddressValues(Context ctx, SQLiteDatabase db, Long contactId, Long locationId, boolean setDefaultSource) {
		// The MIME type filter ensures that only a postal-address row matches; an unknown ID
		// leaves the returned values empty.
		String where = "mimetype = 'vnd.android.cursor.item/postal-address_v2' AND _id = " + contactId.toString();
		Cursor c = ctx.getContentResolver().query(ContactsContract.Data.CONTENT_URI, null, where, null, null);
		ContentValues locationCv = new ContentValues();
		if (c.moveToFirst()) {
			// optionally record the contact as the location's source
			if (setDefaultSource) {
				// Type 1 and source name "Contact" record where the location came from;
				// tblcSourceId1 holds the app's link to the Android contact found through the
				// row's contact_id, and tblcSourceId2 the data row ID.
				locationCv.put("tblcType", 1);
				locationCv.put("tblcSourceName", "Contact");
				Long androidRaw = c.getLong(c.getColumnIndex("contact_id"));
				Uri contactUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, Uri.encode(androidRaw.toString()));
				locationCv.put("tblcSourceId1", ContactSync.linkAndroidContact(ctx, db, contactUri, false, locationId));
				locationCv.put("tblcSourceId2", contactId);
			}

			// label
			Integer labelId = c.getInt(c.getColumnIndex("data2"));
			String userLabel = c.getString(c.getColumnIndex("data3"));
			String label = (String)ContactsContract.CommonDataKinds.StructuredPostal.getTypeLabel(ctx.getResources(), labelId.intValue(), userLabel);
			locationCv.put("tblcName", label);
			locationCv.put("tblcStreet", c.getString(c.getColumnIndex("data4")));
			locationCv.put("tblcNeighborhood", c.getString(c.getColumnIndex("data6")));
			locationCv.put("tblcCity", c.getString(c.getColumnIndex("data7")));
			locationCv.put("tblcCountry", c.getString(c.getColumnIndex("data10")));
		}
		
		return locationCv;
	}
	
	public static void createEventLocation(Context ctx, SQLiteDatabase db, long jobId, long locationId, String locationName) {
		ContentValues cv = new ContentValues();
		// Event locations are type 2 with source "Event", and the free-text event location goes
		// into the street column.
		cv.put("tblcType", 2);
		cv.put("tblcSourceName", "Event");
		cv.put("tblcStreet", locationName);
		long newLocationId = SyncDatabase.insertSynced(ctx, db, "tbtLocations", "tblcName", cv);
		
		// add a cross-reference to indicate that the location belongs to the selected job
		if (newLocationId > 0 && jobId > 0) {
			ContentValues values2 = new ContentValues();
			values2.put("tbxrMasterName", "tbtJobs");
			values2.put("tbxrMasterId", jobId);
			values2.put("tbxrSlaveName", "tbtLocations");
			values2.put("tbxrSlaveId", newLocationId);
			JobQueries.insertXrefIfMissing(ctx, db, values2);
		}
	}
	
	/**
	 * Format a location as we'd like it to appear in a list
	 */
	public static final String formatAddress(Cursor c) {
		// Blank parts are trimmed and skipped. Example: street "1 Main St", city "Springfield" and
		// label "Home" give "1 Main St, Springfield (Home)"; a label alone gives "Home"; nothing
		// at all gives an empty string.
		String text = "";
		String label = c.getString(c.getColumnIndex("tblcName"));
		String street = c.getString(c.getColumnIndex("tblcStreet"));
		String city = c.getString(c.getColumnIndex("tblcCity"));
		if (label != null)
			label = label.trim();
		if (street != null)
			street = street.trim();
		if (city != null)
			city = city.trim();

		// keep adding stuff that's been entered but make sure we don't have dangling separators
		if (!TextUtils.isEmpty(street))
			text = street;
		if (!TextUtils.isEmpty(street) && !TextUtils.isEmpty(city))
			text += ", ";
		if (!TextUtils.isEmpty(city))
			text += city;
		
		if (!TextUtils.isEmpty(label)) { 
			if (!TextUtils.isEmpty(text)) {
				text = text + " (" + label + ")";
			} else {
				text = label;
			}
		}

		return text.trim();
	}

	public static void deactivateLocation(Context ctx, SQLiteDatabase db, Long locationId) {
		// mark the location inactive instead of deleting it
		ContentValues values = new ContentValues();
		// Sets tblcActive to 0 through a synced update; the row and its cross-references remain.
		values.put("tblcActive", 0);
		SyncDatabase.updateSynced(ctx, db, "tbtLocations", values, "_id = " + locationId, (String[])null);
	}

	
	////////////////////////////////////////////////////////////////
	//// NOTE QUERIES
	////////////////////////////////////////////////////////////////
	
	/**
	 * Queries a note
	 * @param noteId ID of the job note
	 * @return Cursor containing the results
	 */
	public static Cursor queryNote(SQLiteDatabase db, Long noteId) {
		return queryById(db, "tbtNotes", noteId.longValue());
	}

	public static Long getJobIdForNote(SQLiteDatabase db, Long noteId) {
		String where = "_id = " + noteId.toString();
		// The job comes from the notes view, so 0 means the note is not linked to a job or does
		// not exist.
		Long jobId = queryLong(db, "tbvNotesWithJobId", "tbntJobId", where, 0L);
		return jobId;
	}
	
	/**
	 * Updates the attachment flag of a note from its picture, voice and other files
	 * @param noteId ID of the job note
	 * @return true if the row was updated
	 */
	public static boolean updateNoteVoiceFlag(Context ctx, SQLiteDatabase db, Long noteId) {
		// determine whether there are any pictures, voice notes or files
		boolean hasImages = etbCamera.hasPictureFiles(etbNote.pictureNotesDir, noteId, ctx);
        // One flag covers pictures, voice and files; each later check runs only while nothing has
        // been found.
        boolean found = hasImages;
        if (!found)
            found = etbRecorder.hasFilesFor(etbNote.voiceNotesDir, noteId, ctx);
        if (!found)
            found = etbFiles.hasExternalFiles(etbNote.noteFilesDir, noteId, ctx);

		ContentValues values = new ContentValues();
		values.put("tbntHasVoiceNotes", found ? 1 : 0);
		// Success means at least one note row matched the ID.
		int updated = SyncDatabase.updateSynced(ctx, db, "tbtNotes", values, "_id = " + noteId,
                null, false, false);
		boolean success = updated > 0;
		return success;
	}

	/**
	 * Delete job note and associated attachment files
	 * @param noteId ID of the job note to delete
	 * @param forEdit true to delete only the attachment files
	 */
	public static final void deleteNote(Context ctx, Long noteId, boolean forEdit) {
        // Passes true as recordEvent.
        deleteNoteRecord(ctx, noteId, forEdit, true);
		}

    public static final void deleteNoteRecord(Context ctx, Long noteId, boolean forEdit, boolean recordEvent) {
		// stop the recorder if it is on this note's voice notes
		etbApplication app = (etbApplication)ctx.getApplicationContext();
		etbRecorderService recorder = app.getRecorderService();
		if (recorder != null) {
			String topic = recorder.getActiveSessionPath();
			// Only a recording whose session path is this note's voice folder is stopped.
			if (topic != null && topic.equals(AppUtils.getRecordDirPath(etbNote.voiceNotesDir, noteId))) {
				try {
					recorder.stopIfActive(topic);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		try{
            SQLiteDatabase db = getDatabase(ctx);

            // Folders are deleted before the transaction and stay deleted even if the row deletes
            // roll back; they are skipped without the storage permission topic.
            if (Permissions.hasTopicPermissions(ctx, "perm_topic_external_storage")) {
                AppUtils.deleteExternalFileForced(ctx, AppUtils.getRecordDirPath(etbNote.voiceNotesDir, noteId), false, true);
                AppUtils.deleteExternalFileForced(ctx, AppUtils.getRecordDirPath(etbNote.pictureNotesDir, noteId), false, true);
                AppUtils.deleteExternalFileForced(ctx, AppUtils.getRecordDirPath(etbNote.noteFilesDir, noteId), false, true);
            }

            // forEdit stops after the files, keeping the note row and its links.
            if (forEdit)
                return;

            db.beginTransaction();
            try {
                // The note row and its cross-references in both directions are removed in one
                // transaction; any failure is printed and rolls all three back.
                SyncDatabase.deleteSynced(ctx, db, "tbtNotes",
                        "_id = " + noteId.toString(), (String[])null, recordEvent);
                SyncDatabase.deleteSynced(ctx, db, "tbtXref",
                                     "tbxrSlaveName = 'tbtNotes' AND tbxrSlaveId = " + noteId.toString(), (String[])null, recordEvent);
                SyncDatabase.deleteSynced(ctx, db, "tbtXref",
                        "tbxrMasterName = 'tbtNotes' AND tbxrMasterId = " + noteId.toString(),
                        (String[])null, recordEvent);
                db.setTransactionSuccessful();
            }catch(Exception e){
                e.printStackTrace();
            }finally{
                db.endTransaction();
            }
    	}catch(Exception e){
            e.printStackTrace();
        }
	}
	
	
	////////////////////////////////////////////////////////////////
	//// SMS QUERIES
	////////////////////////////////////////////////////////////////
	
	public static final String collectContactSmsAddresses(Context ctx, SQLiteDatabase db, Long contactId, ContentValues cv) {
		String threadIds = "";
		String smsAddresses = "";
		String displayAddress = "";
		// The display address key is reset first, so cv always holds a value, an empty one on
		// every early return.
		cv.put("cpd_cn_sms_address", "");
		if (contactId.longValue() == 0)
			return "";
		
		// check permissions
		if (!Permissions.hasTopicPermissions(ctx, "perm_topic_read_sms"))
			return "";

		// find the Android contact so that we can collect its SMS addresses
		Long contactDbKey = ContactSync.getAndroidContactId(ctx, db, contactId);
		// Returns empty when the app contact has no linked Android contact.
		if (contactDbKey.longValue() == 0)
			return "";

		// repeat for each phone number
		Uri phoneUri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
		String phoneWhere = "contact_id = " + contactDbKey.toString();
		// Every phone number of the Android contact is checked against the messaging provider's
		// canonical addresses.
		Cursor c = ctx.getContentResolver().query(phoneUri, null, phoneWhere, null, null);
		while (c.moveToNext()) {
			// data1 is the number and data2 its type; the first number of type 2 (mobile) becomes
			// the display address.
			String displayNumber = c.getString(c.getColumnIndex("data1"));
			
			// use the first mobile number as the display address
			if (displayAddress.equals("") && c.getInt(c.getColumnIndex("data2")) == 2)
				displayAddress = displayNumber;
			
			// get all the canonical addresses matching the phone number
			Uri msgUri = Uri.parse("content://mms-sms/canonical-addresses");
			// PHONE_NUMBERS_EQUAL with 0 compares numbers non-strictly, so differently formatted
			// forms of a number can still match; the number is quoted into the selection as it
			// stands.
			String msgWhere = "(PHONE_NUMBERS_EQUAL(address, '" + displayNumber + "', 0))";
			Cursor cCancon = ctx.getContentResolver().query(msgUri, null, msgWhere, null, null);
			while (cCancon.moveToNext()) {
				if (!smsAddresses.equals(""))
					smsAddresses += ",";
				// The canonical address IDs are collected as a comma-separated list.
				smsAddresses += cCancon.getString(cCancon.getColumnIndex("_id"));
			}
			cCancon.close();
		}
		c.close();

		// same for emails
		phoneUri = ContactsContract.CommonDataKinds.Email.CONTENT_URI;
		phoneWhere = "contact_id = " + contactDbKey.toString();
		Cursor cEmail = ctx.getContentResolver().query(phoneUri, null, phoneWhere, null, null);
		while (cEmail.moveToNext()) {
			String displayNumber = cEmail.getString(cEmail.getColumnIndex("data1"));
			// An email becomes the display address only when no mobile number was found; emails
			// are matched against canonical addresses the same way as numbers.
			if (displayAddress.equals(""))
				displayAddress = displayNumber;
			
			// get all the canonical addresses matching the email address
			Uri msgUri = Uri.parse("content://mms-sms/canonical-addresses");
			String msgWhere = "(PHONE_NUMBERS_EQUAL(address, '" + displayNumber + "', 0))";
			Cursor cCancon = ctx.getContentResolver().query(msgUri, null, msgWhere, null, null);
			while (cCancon.moveToNext()) {
				if (!smsAddresses.equals(""))
					smsAddresses += ",";
				smsAddresses += cCancon.getString(cCancon.getColumnIndex("_id"));
			}
			cCancon.close();
		}
		cEmail.close();

		// hand back the display address, if any
		cv.put("cpd_cn_sms_address", displayAddress);
		// No matching canonical address means no threads; the display address has already been
		// stored.
		if (smsAddresses.equals(""))
			return "";

		// get all the SMS/MMS conversations
		Uri smsUri = Uri.parse("content://mms-sms/conversations?simple=true");
		String conversationWhere = "";
		String[] addresses = smsAddresses.split(",");
		for (int i = 0; i < addresses.length; i++) {
			if (i > 0)
				conversationWhere += " OR ";
			// recipient_ids is a space-separated list, so both sides are padded with spaces.
			// Example: recipient_ids "3 15" with address 5 compares " 3 15 " with "% 5 %" and does
			// not match, while address 15 does.
			conversationWhere += "( ' ' || recipient_ids || ' '  LIKE  '% ' || " + addresses[i] + " || ' %' )";
		}
		conversationWhere = "( " + conversationWhere + " )";
		Cursor cConversations = ctx.getContentResolver().query(smsUri, null, conversationWhere, null, null);
		while (cConversations.moveToNext()) {
			if (!threadIds.equals(""))
				threadIds += ",";
			// The result is a comma-separated list of thread IDs, ready for an SQL IN clause.
			threadIds += cConversations.getString(cConversations.getColumnIndex("_id"));
		}
		cConversations.close();

		// return the thread IDs to the caller
		return threadIds;
		}

	public static final String collectJobSmsAddresses(Context ctx, SQLiteDatabase db, Long jobId, ContentValues cv) {
		String threadIds = "";
		String smsAddresses = "";
		if (Permissions.hasTopicPermissions(ctx, "perm_topic_read_sms")) {
			// cvTemp is reused for every contact; collectContactSmsAddresses resets its key first,
			// so no address carries over from an earlier contact.
			ContentValues cvTemp = new ContentValues();
			
			// iterate through all the job's contacts
			Cursor c = db.query("tbvContactsWithJobId", null, "tbcnJobId = " + jobId.toString(), null, null, null, null);
			while (c.moveToNext()) {
				// append the contact's threads to the overall list
				Long contactId = c.getLong(c.getColumnIndexOrThrow("_id"));
				String contactThreads = collectContactSmsAddresses(ctx, db, contactId, cvTemp);
				if (!contactThreads.equals("")) {
					if (!threadIds.equals(""))
						threadIds += ",";
					// Thread lists are concatenated, so a thread shared by two contacts appears
					// twice, which an IN list tolerates.
					threadIds += contactThreads;
				}

				// collect the contact's display address
				String contactAddresses = cvTemp.getAsString("cpd_cn_sms_address");
				if (!TextUtils.isEmpty(contactAddresses)) {
					if (!smsAddresses.equals(""))
						smsAddresses += ";";
					// Display addresses are joined with ";".
					smsAddresses += contactAddresses;
				}
			}
			c.close();
		}
		// Without the read-SMS permission topic both results are empty.
		cv.put("cpd_cn_sms_address", smsAddresses);
		
		// return the job's thread IDs to the caller
		return threadIds;
	}

	public static final void deleteSmsRecord(Context ctx, Long smsId, String msgType) {
		// Needs the full-SMS permission topic; without it nothing is deleted.
		if (!Permissions.hasTopicPermissions(ctx, "perm_topic_full_sms"))
			return;
		String className = "deleteSmsRecords";
		Uri uri;
		
        if (!"sms".equals(msgType) && !"mms".equals(msgType)) {
            Log.e(className, "Invalid mms/sms message type '" + msgType + "'");
            return;
        }
		
        if ("sms".equals(msgType))
        	uri = Uri.parse("content://sms/" + smsId);
		else
			uri = Uri.parse("content://mms/" + smsId);

        try {
            int n = ctx.getContentResolver().delete(uri, null, null);
            // More than one deleted row is only logged, and exceptions from the provider are
            // ignored.
            if (n > 1)
                Log.e(className, "Expected to delete a single row. " + n + " deleted. Uri is " + uri.toString());
        } catch (Exception e) {}
	}

	/**
	 * Wipes the SMS cache table
	 */
	public static final void clearSmsCache(Context ctx, SQLiteDatabase db) {
		// Removes every cached row, whatever contact or job it was copied for.
		db.execSQL("DELETE FROM tbtSms");
		}
	
	public static final void copySmsForEntity(Context ctx, SQLiteDatabase db, Long id, String context) {
		// The cache is cleared before the permission check, so without permission it ends up
		// empty.
		clearSmsCache(ctx, db);
		if (!Permissions.hasTopicPermissions(ctx, "perm_topic_read_sms"))
			return;
		
		// The context string picks the entity; any other value returns after clearing.
		boolean forContact = context.equals("etb_extra_contact_id");
		boolean forJob = context.equals("etb_extra_job_id");
		ContentValues values = new ContentValues();
		
		// query all the threads relating to the contact or job
		String sqlMatchThreadIds;
		Cursor c;
		try {
			if (forContact)
				sqlMatchThreadIds = collectContactSmsAddresses(ctx, db, id, values);
			else if (forJob)
				sqlMatchThreadIds = collectJobSmsAddresses(ctx, db, id, values);
			else
				return;
			
			// now dump all the SMS/MMS conversations for the threads
			Uri smsUri = Uri.parse("content://mms-sms/complete-conversations");
			String smsPrjs[] = { "_id", "thread_id", "normalized_date", "body", "sub", "transport_type" };
			// The comma-separated thread IDs go straight into an IN list; a failing query returns
			// without copying anything.
			String smsWhere = "( thread_id IN (" + sqlMatchThreadIds + ") )";
			c = ctx.getContentResolver().query(smsUri, smsPrjs, smsWhere, null, null);
		}catch(Exception ex){ return; }
		
		if(c == null)
			return;

		ContentValues cv = null;
		// All rows are inserted in one transaction, committed after the loop.
		db.beginTransaction();
		while (c.moveToNext()) {
			cv = new ContentValues();
			// tbmsType keeps the provider's raw transport_type; the normalised type below only
			// chooses which text is stored.
			cv.put("tbmsType", c.getString(c.getColumnIndex("transport_type")));
			cv.put("tbmsId", c.getLong(c.getColumnIndex("_id")));
			cv.put("tbmsThreadId", c.getLong(c.getColumnIndex("thread_id")));
			cv.put("tbmsDate", c.getLong(c.getColumnIndex("normalized_date")));
			String text = c.getString(c.getColumnIndex("body"));
			String type = c.getString(c.getColumnIndex("transport_type"));
			// A row without a recognised transport type counts as MMS when its body is empty and
			// as SMS otherwise.
			if (!"sms".equals(type) && !"mms".equals(type)) {
				if (TextUtils.isEmpty(text))
					type = "mms";
				else
					type = "sms";
			}
			if (!"sms".equals(type)) {
				text = c.getString(c.getColumnIndex("sub")); // MMS messages show their subject
				if (TextUtils.isEmpty(text))
					text = "(No MMS subject)";
			}
			cv.put("tbmsText", text);
			// Exactly one of job ID and contact ID is set, matching the entity the cache was
			// filled for.
			cv.put("tbmsJobId", forJob ? id : (Long)null);
			cv.put("tbmsContactId", forContact ? id : (Long)null);
			db.insert("tbtSms", null, cv);
		}
		db.setTransactionSuccessful();
		db.endTransaction();
		c.close();
	}

	public static final void copySmsForContact(Context ctx, SQLiteDatabase db, Long contactId) {
		copySmsForEntity(ctx, db, contactId, "etb_extra_contact_id");
	}

	public static final void copySmsForJob(Context ctx, SQLiteDatabase db, Long jobId) {
		copySmsForEntity(ctx, db, jobId, "etb_extra_job_id");
	}

	
	////////////////////////////////////////////////////////////////
	//// CROSS-REFERENCE QUERIES
	////////////////////////////////////////////////////////////////
	
	/**
	 * Save a row in the cross-reference table unless there's already one of those master/slave combinations in there
	 * @param db SQLiteDatabase handle
	 * @param xrefValues values of the cross-reference row
	 */
	public static final void insertXrefIfMissing(Context ctx, SQLiteDatabase db, ContentValues xrefValues) {
		String masterName = xrefValues.getAsString("tbxrMasterName");
		Long masterId = xrefValues.getAsLong("tbxrMasterId");
		String slaveName = xrefValues.getAsString("tbxrSlaveName");
		Long slaveId = xrefValues.getAsLong("tbxrSlaveId");
		// A null masterId or slaveId throws on unboxing unless an earlier check in the condition
		// has already failed; empty names or non-positive IDs are logged and nothing is inserted.
		if (TextUtils.isEmpty(masterName) || masterId <= 0 || TextUtils.isEmpty(slaveName) || slaveId <= 0) {
			String s = "masterName: " + masterName + "  masterId: " + masterId + "  slaveName: " + slaveName + "  slaveId: " + slaveId;
			Log.d("insertXrefAsRequired", "Invalid values. " + s);
			return;
		}
		
		// Duplicates are judged on master and slave name and ID only; sub names in xrefValues are
		// not compared.
		String where = "tbxrMasterName = '" + masterName + "'  AND  ";
		where += "tbxrMasterId = " + masterId + "  AND  ";
		where += "tbxrSlaveName = '" + slaveName + "'  AND  ";
		where += "tbxrSlaveId = " + slaveId;
		Cursor c = db.query("tbtXref", null, where, null, null, null, null);
		boolean exists = c.moveToFirst();
		c.close();
		if (!exists) {
			// xrefValues is inserted as given, sub names included.
			SyncDatabase.insertSynced(ctx, db, "tbtXref", null, xrefValues);
		}
	}
	
	public static void insertXref(Context ctx, SQLiteDatabase db, String masterName, Long masterId, String slaveName, Long slaveId, boolean recordEvent, boolean refreshRecord) {
		// Unlike insertXrefIfMissing, no duplicate check is made and no sub names are set.
		ContentValues values = new ContentValues();
		values.put("tbxrMasterName", masterName);
		values.put("tbxrMasterId", masterId);
		values.put("tbxrSlaveName", slaveName);
		values.put("tbxrSlaveId", slaveId);
		SyncDatabase.insertSynced(ctx, db, "tbtXref", null, values, recordEvent, refreshRecord);
	}

	/**
	 * Removes every link of the record in both directions, regardless of sub names.
	 */
	private static void deleteXrefsFor(Context ctx, SQLiteDatabase db, String table, Long id, boolean recordEvent) {
		// delete cross-references where the record is the master, then where it is the slave
		String where = "tbxrMasterName = '" + table + "'";
		SyncDatabase.deleteSynced(ctx, db, "tbtXref", where + " AND tbxrMasterId = " + id.toString(), (String[])null, recordEvent);
		
		where = "tbxrSlaveName = '" + table + "'";
		SyncDatabase.deleteSynced(ctx, db, "tbtXref", where + " AND tbxrSlaveId = " + id.toString(), (String[])null, recordEvent);
	}
	
	/**
	 * Alters the list of cross-references to the tables table to match an updated list, meaning that
	 * all items are either deleted or added as appropriate. Use this method to mirror a list of
	 * items that the user has just updated.
	 * @param slaveIds IDs of the table rows to store against the master record
	 * @param masterName Name of the table to which the cross-references link
	 * @param masterId ID of the record to which the cross-references link
	 * @param masterTableSubName master sub name of the cross-references
	 * @param slaveTableSubName slave sub name of the cross-references
	 */
	public static final void syncXrefSlaves(Context ctx, SQLiteDatabase db, List<Long> slaveIds, String masterName, Long masterId, String masterTableSubName, String slaveTableSubName) {
		// leadIds becomes the list of IDs still to insert: IDs already linked are removed from it
		// as they are found.
		List<Long> leadIds = new ArrayList<Long>();
		
		// start from the requested IDs
		if (slaveIds != null)
			leadIds.addAll(slaveIds);
		
		String xrefWhere = "tbxrMasterName = '" + masterName + "' AND tbxrMasterId = " + masterId.toString() + " AND tbxrMasterSubName = '" + masterTableSubName + "' AND tbxrSlaveSubName = '" + slaveTableSubName + "'";
		Cursor c = db.query("tbvTablesWithXref", null, xrefWhere, null, null, null, null);
		while (c.moveToNext()) {
			// Example: slaveIds [3, 5] with existing links to 5 and 7: 5 is removed from leadIds,
			// the link to 7 is deleted and 3 is inserted below; a null slaveIds deletes every
			// existing link.
			long slaveTableId = c.getLong(c.getColumnIndexOrThrow("tbxrSlaveId"));
			
			// already linked, so no new cross-reference is needed
			if (leadIds.contains(slaveTableId)) {
				// contains matches because the long is boxed to Long; only one occurrence is
				// removed, so an ID listed twice is inserted once more even though it is already
				// linked.
				int i = leadIds.indexOf(slaveTableId);
				leadIds.remove(i);
			}
			else {
				// no longer in the list, so remove the cross-reference
				SyncDatabase.deleteSynced(ctx, db, "tbtXref", "tbxrId = " + c.getLong(c.getColumnIndexOrThrow("tbxrId")), (String[])null);
			}
		}
		c.close();
		
		/////////////////////
		// PART 2 - Now insert any IDs in the new list that aren't linked yet
		/////////////////////
		
		ContentValues values = new ContentValues();
		for (Long slaveId2 : leadIds) {
			// values is cleared and refilled for each ID; new links always point at tbtTables rows
			// with both sub names set.
			values.clear();
			values.put("tbxrMasterName", masterName);
			values.put("tbxrMasterId", masterId);
			values.put("tbxrMasterSubName", masterTableSubName);
			values.put("tbxrSlaveName", "tbtTables");
			values.put("tbxrSlaveId", slaveId2);
			values.put("tbxrSlaveSubName", slaveTableSubName);
			SyncDatabase.insertSynced(ctx, db, "tbtXref", null, values);
		}
	}

    public static long getSyncOwnerContactId(SQLiteDatabase db, String table, Long rowId) {
        // Looks the row up by ROWID, returning 0 when the row is missing or its owner is NULL.
        String where = "ROWID = " + rowId.toString();
        return queryLong(db, table, "_syncOwnerContactId", where, 0L);
    }

    ////////////////////////////////////////////////////////////////
    //// ATTACHMENT FLAGS
    ////////////////////////////////////////////////////////////////

    public static boolean hasVoiceAttachment(Context ctx, SQLiteDatabase db, String attachmentType, Long id) {
        // Refreshes the stored flags of a job item or a note and returns whether a row was
        // updated; other types return false.
        if (attachmentType.equals("tbtJobItems"))
            return updateItemFlags(ctx, db, id);
        else if (attachmentType.equals("tbtNotes"))
            return updateNoteVoiceFlag(ctx, db, id);
        return false;
    }

    public static void updateAttachmentFlags(Context ctx, String attachmentType, Long id) {
        SQLiteDatabase db = getDatabase(ctx);
        // For a job item's pictures or files, the flag is cleared only when the pictures and files
        // folders both have nothing left.
        if (AbstractJobItemsActivity.PICTURES_DIR.equals(attachmentType) || AbstractJobItemsActivity.FILES_DIR.equals(attachmentType)) {
            // do not update if any files exist still
            if (etbRecorder.hasFilesFor(AbstractJobItemsActivity.PICTURES_DIR, id, ctx))
                return;
            if (etbFiles.hasExternalFiles(AbstractJobItemsActivity.FILES_DIR, id, ctx))
                return;
            // set the picture flag false ...
            ContentValues values = new ContentValues();
            // tbjiHasPictures covers files as well as pictures, matching updateItemFlags.
            values.put("tbjiHasPictures", 0);
            String where =  "_id = " + id;
            SyncDatabase.updateSynced(ctx, db, "tbtJobItems", values, where, null);
            // ... and also the job's voice flag if the item is the header and has no voice files
            Cursor c = db.query("tbtJobItems", null, where, null, null, null, null);
            if (c.moveToFirst()) {
                // For the header item (sequence 0) with no voice files, the job's voice flag is
                // cleared too.
                if (c.getLong(c.getColumnIndexOrThrow("tbjiSeqNum")) == 0 && !etbRecorder.hasFilesFor(AbstractJobItemsActivity.VOICE_DIR, id, ctx)) {
                    values.clear();
                    values.put("tbjbHasVoiceNotes", 0);
                    SyncDatabase.updateSynced(ctx, db, "tbtJobs", values,
                        "_id = " + Long.valueOf(c.getLong(c.getColumnIndexOrThrow("tbjiJobId"))),
                        null);
                }
            }
            c.close();
        }
        else if (etbNote.pictureNotesDir.equals(attachmentType) || etbNote.noteFilesDir.equals(attachmentType)) {
            // do not update if any voice, pictures or files exist still
            if (etbRecorder.hasFilesFor(etbNote.pictureNotesDir, id, ctx))
                return;
            if (etbRecorder.hasFilesFor(etbNote.voiceNotesDir, id, ctx))
                return;
            if (etbFiles.hasExternalFiles(etbNote.noteFilesDir, id, ctx))
                return;
            // set the voice notes flag false
            ContentValues values = new ContentValues();
            // The note's single flag covers voice, pictures and files, so it is cleared only when
            // all three folders are empty; other attachment types change nothing.
            values.put("tbntHasVoiceNotes", 0);
            String where =  "_id = " + id;
            SyncDatabase.updateSynced(ctx, db, "tbtNotes", values, where, null);
        }
    }

    /**
     * A contact ID with its display name, as read by listJobContacts and listContacts.
     */
    public static class ContactEntry {
		public long id = 0;
		public String name = null;
		
		public ContactEntry(long aId, String aName) {
			this.id = aId;
			this.name = aName;
		}
	}
	
	/**
	 * Outcome of saveJob: the job and header item IDs after any insert, and whether anything was
	 * inserted.
	 */
	public static class SaveJobResult {
		public Long jobId; 
		public Long itemId; 
		/**
		 * Stays false when both rows already existed.
		 */
		public boolean changed = false;
	}
	
	public static class SaveLocationResult {
		public Long locationId; 
		public Long jobId; 
	}
	
	/**
	 * One row of listCompanies; ownerId 0 stands for the '<Me>' entry.
	 */
	public static class CompanyEntry {
		public long ownerId = 0;
		public String name = null;
	}
	
	/**
	 * Result of loadCalendarInfo and getSyncAccount.
	 */
	public static class CalendarAccount {
		public String accountName = null;
		/**
		 * 0 when no writable, synced calendar of the account was found, in which case accountName
		 * is null.
		 */
		public long calendarId = 0;
	}
	
	public static String buildTimeFilter(String colName) {
		// Builds an SQL expression giving the trailing run of characters from the listed set:
		// rtrim strips that run, and replace removes the remaining prefix. Example: "Meet at 9am"
		// gives "9am", since a space is not in the set; a value made entirely of set characters,
		// and a NULL value, come back unchanged through replace and ifnull.
		return "ifnull(replace(" + colName + ", rtrim(" + colName + ", '1234567890qwertyuiopasdfghjklzxcvbnmQWERTYUIOPASDFGHJKLZXCVBNM!@#$%^&*()_+-=`~[]{}|;:,.<>?'), ''), " + colName + ")";
	}
}
