/*
 * Opens, creates and upgrades the app's SQLite database "OnTheJob.db" at schema version 36. A new
 * file is built by onCreate from the full schema and default scripts. An older file must be
 * brought up to date through needsUpgrade and runUpgrade before the helper opens it, because
 * onUpgrade throws. runUpgrade can export the database first and checks for missing permissions,
 * then runs doUpgrade in one transaction, where each numbered step applies only when the stored
 * version is below its target. Many steps also rewrite shared preferences and the calendar and
 * contacts providers, and those changes stay even if the transaction rolls back.
 */
package com.belvemex.onthejob;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;

import com.belvemex.calendar22.CalendarPreferenceActivity;
import com.belvemex.onthejob.items.etbPrefsJobSectionFields;
import com.belvemex.onthejob.items.etbPrefsJobSections;
import com.belvemex.onthejob.permissions.Permissions;
import com.belvemex.onthejob.sync.SyncUtil;
import com.belvemex.onthejob.sync.etbSyncService;
import com.belvemex.onthejob.sync.shared.ServerConsts;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

public class OnTheJobDbHelper extends SQLiteOpenHelper {

	/**
	 * Context handed to the base helper and used in onCreate for the SQL scripts, the
	 * external-data calls and the section field setup.
	 */
	private Context appContext;
	/**
	 * Context used only when opening fails: it receives the error report and, when it is an
	 * Activity, it is finished.
	 */
	private Context hostContext;
	
	
	public OnTheJobDbHelper(Context context, Context hostContext) {
		// The 36 given to the base class must match the 36 checked by needsUpgrade, runUpgrade and
		// doUpgrade. The base class calls onUpgrade whenever the stored version is lower, so
		// runUpgrade has to run before this helper opens an older file.
		super(context, "OnTheJob.db", null, 36);
		appContext = context;
		this.hostContext = hostContext;
	}
	
	/**
	 * Returns null instead of throwing when the base open fails, for example when onUpgrade throws
	 * on an outdated file. After the report is sent, the host Activity, if there is one, is
	 * finished, so callers must check for null.
	 */
	@Override 
	public synchronized SQLiteDatabase getWritableDatabase() { 
		SQLiteDatabase database = null; 
		try { 
			database = super.getWritableDatabase(); 
		} 
		catch (Exception ex) { 
			ex.printStackTrace(); 
			AppUtils.sendErrorReport(hostContext, "etbDbOpenHelper.getWritableDatabase()", null, ex);
			if (hostContext instanceof Activity) {
				((Activity)hostContext).finish();
			}
		} 
		return database; 
	}

	/**
	 * Called when the database is created for the first time. This is where the
	 * creation of tables and the initial population of the tables should happen.
	 *
	 * @param db The database.
	 */
	@Override
	public void onCreate(final SQLiteDatabase db) {
		
		// The helper stamps version 36 after onCreate returns, so no doUpgrade step runs for a
		// database built here. The two scripts must therefore already hold the full current schema
		// and defaults.
		JobQueries.executeSqlScript(appContext, db, R.raw.full_db_script, true);
		JobQueries.executeSqlScript(appContext, db, R.raw.full_db_defaults_script, true);

		// clear external data
		AppUtils.requestClearExternalData(appContext);
		// Both external-data calls run only when the database file is first built, not on later
		// opens or upgrades.
		AppUtils.clearExternalData(appContext);
		
		// add the default custom fields
		etbPrefsJobSectionFields.saveSections(appContext, db);

	}
	
	
	/**
	 * Called when the database is opened.
	 *
	 * @param db The database.
	 */
	@Override
	public void onOpen(final SQLiteDatabase db) {
		super.onOpen(db);
	}
	
	
    /**
     * Because this throws, any open through this helper on a file older than 36 fails, and
     * getWritableDatabase turns that failure into a null result plus an error report.
     */
    @Override
	public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
        // Upgrades are run through runUpgrade() instead.
        throw new RuntimeException("etbDbOpenHelper.onUpgrade should never be called.");
    }
	
    /*
	* checks if one of the upgrades is needed to get to the latest version
	* @context:context of the app to check the DB version with
	* @returns:true if an upgrade is needed, false otherwise
	*/
	public final static boolean needsUpgrade(Context context) {
		// No database files at all means a fresh install that onCreate will build, so no upgrade
		// is reported. If other databases exist but this one does not, openOrCreateDatabase
		// creates it empty with version 0, and the result is true.
		if (context.databaseList().length ==0) return false;
		SQLiteDatabase db = context.openOrCreateDatabase("OnTheJob.db", Context.MODE_PRIVATE, null);
		//get the version of the DB
		int oldVersion = db.getVersion();
		db.close();
		// Example: a stored version of 31 gives true, and 36 gives false.
		return (oldVersion < 36);
	}

	/*
	 * Runs the upgrade in one transaction.
	 * Returns 0 on success, 1 if the export failed, 2 if permissions are missing, 3 on an error.
	 */
	public static int runUpgrade(Context context, boolean smartSnapshot){
		// Result codes follow the order of the checks. An export failure (1) is tested before
		// permissions (2), and an exception thrown at any step sets 3.
		int result = 0;
		SQLiteDatabase dbCur = context.openOrCreateDatabase("OnTheJob.db", Context.MODE_PRIVATE, null);
		//get the version of the DB
		int oldVersion = dbCur.getVersion();
		// A database already at 36 or above skips everything and returns 0.
		if (oldVersion < 36) {
			dbCur.beginTransaction();  //to rollback all the changes to DB if there is an exception
			try{
				// The export is attempted only when smartSnapshot is true. Without it, result
				// starts at 0 and the permission check runs directly.
				result = smartSnapshot && !isSafeToUpgrade(context, oldVersion) ? 1 : 0;
				// When permissions are missing, checkPermissionsForUpgrade has already started the
				// permission screen. Returning 2 leaves the stored version unchanged, so
				// needsUpgrade keeps reporting true and the upgrade can be run again later.
				if (result == 0 && !checkPermissionsForUpgrade(context, dbCur, oldVersion)) {
					result = 2;
				}
				if (result == 0) {
					doUpgrade(context, dbCur, oldVersion, 36);
					// The new version is written inside the same transaction, so it rolls back
					// together with the schema changes if any step throws.
					dbCur.setVersion(36);
					dbCur.setTransactionSuccessful();
					// finishRestore runs after setTransactionSuccessful but before endTransaction,
					// so its database writes commit together with the upgrade.
					if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("preferences_requires_restore_post_process", false)) {
						etbRestore.finishRestore(context, dbCur);
					}
				}
			}catch (Exception ex) {
				// An exception rolls back every database change made since beginTransaction.
				// Preference edits and provider updates made by the steps were committed as they
				// happened and are not undone.
				ex.printStackTrace();
				result = 3;
			}
			finally{
				dbCur.endTransaction();
			}
		}
		dbCur.close();  //close the database
		return result;
	}
	
	/**
	 * Returns whether exporting the database at its current version succeeded. False makes
	 * runUpgrade stop with code 1 before anything is changed.
	 */
	private static boolean isSafeToUpgrade(Context context, int oldVersion){
		// export a copy of the database before upgrading
		return AppUtils.exportDatabase(context, oldVersion);
	}

	public final static boolean checkPermissionsForUpgrade(Context context, SQLiteDatabase db, int oldVersion){
		// Topics are collected in a set, so a topic asked for by more than one version step
		// appears only once. The full calendar topic, for example, can come from both collectors.
		HashSet<String> pSet = new HashSet<String>();
	    ArrayList<String> permissions;
	    Log.i("etbDbOpenHelper", "checkPermissionsForUpgrade(): oldVersion: " + oldVersion + "   DB_VERSION: 36");

		// Databases older than 4 also satisfy oldVersion < 29, so both collectors run for them.
		if (oldVersion < 4){
			//get the permissions we are missing, ask for them
			collectCalendarPermission(context, db, pSet);
		}

		if (oldVersion < 29){
			//get the permissions we are missing, ask for them
			collectContactsAndCalendarPermissions(context, db, pSet);
		}

		// Only topics the app does not already hold are returned. An empty list lets the upgrade
		// continue at once.
		permissions = Permissions.getMissingPermissions(context, pSet);			

		if (permissions.size() == 0) {
			//no permissions needed, we are good
			return true;
		}
		
		// NEW_TASK is set because context need not be an Activity. The missing topics travel as an
		// extra so the permission screen knows what to request, and returning false ends this
		// upgrade run with code 2.
		Intent startDbUpgradePermissions = new Intent();
		startDbUpgradePermissions.setClass(context.getApplicationContext(), etbDbUpgradePermissions.class);
	   	startDbUpgradePermissions.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
       	startDbUpgradePermissions.putExtra("etb_extra_required_permissions", permissions);
	 	context.startActivity(startDbUpgradePermissions);
        return false;
	}
	
	public final static void doUpgrade(Context context, SQLiteDatabase db, int oldVersion, int newVersion){

	    // Each block runs when the stored version is below its target, so steps apply in ascending
	    // order, starting with the first one the database lacks. Example: oldVersion 30 runs the
	    // blocks for 31 through 36 in that order and nothing earlier. There are no blocks for 10,
	    // 13, 21 or 27. Later steps use tables, columns and views created by earlier ones, so the
	    // blocks must keep this order.
	    Log.i("etbDbOpenHelper", "doUpgrade(): oldVersion: " + oldVersion + "   DB_VERSION: 36");

	     //*** Version 2
	     if(oldVersion < 2){
	    	 JobQueries.executeSqlScript(context, db, R.raw.v1_to_v2, true);
	     }
	     //*** Version 3
	     if(oldVersion < 3){
	    	 JobQueries.executeSqlScript(context, db, R.raw.v2_to_v3, true);
	     }
	     //*** Version 4
	     if(oldVersion < 4){
	    	 JobQueries.executeSqlScript(context, db, R.raw.v3_to_v4, true);
	    	 placeholderV4Step(context, db);
	    	 //update events to new event fields
			 updateEventDisplayFields(context, db, oldVersion);
			 //load the old job descriptions into tbtJobItems
			 migrateJobDescriptions(context, db);
	     }
	     //*** Version 5
	     if(oldVersion < 5){
			 SharedPreferences appSharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
			 // Only fills in a missing value, so a widget choice already stored is kept.
			 if (!appSharedPrefs.contains("preferences_phone_show_widget")){
				 appSharedPrefs.edit().putBoolean("preferences_phone_show_widget", true).commit();
			 }
	     }
	     //*** Version 6
	     if(oldVersion < 6){
	    	 JobQueries.executeSqlScript(context, db, R.raw.v5_to_v6, true);
	    	 placeholderV6Step(context, db);
			 SharedPreferences appSharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
			 SharedPreferences.Editor prefsEditor = appSharedPrefs.edit();
	         // Unlike the version 5 step, this overwrites any stored startup screen with the
	         // resource default.
	         prefsEditor.putString("preferences_startup_screen", context.getResources().getString(R.string.preferences_startup_screen_default));
	         prefsEditor.commit();
	         // A stored new-version message counter of 6 or more also switches off the old
	         // calendar message.
	         if (appSharedPrefs.getInt("preferences_show_new_version_msg", 0) >= 6) {
	        	 //turn off the old calendar msg
	        	 appSharedPrefs.edit().putBoolean("preferences_show_old_calendar_msg", false).commit();
	         }
	     }
	     //*** Version 7
	     if(oldVersion < 7){
	    	 JobQueries.executeSqlScript(context, db, R.raw.v6_to_v7, true);
	     }
	     //*** Version 8
	     if(oldVersion < 8){
	    	 JobQueries.executeSqlScript(context, db, R.raw.v7_to_v8, true);
	     }
	     //*** Version 9
	     if(oldVersion< 9){
	    	 // Besides enabling navigation sections, this step inserts the first two sync contact
	    	 // groups. The version 35 step later deletes unused groups and renames every remaining
	    	 // one.
	    	 setupDefaultJobSections(context, db);
	     }
	     //*** Version 11
        if (oldVersion < 11){
			 addSyncResourceColumns(context, db);
		 }
	     //*** Version 12
        if (oldVersion < 12){
			 addTaskCallColumns(context, db);
		 }

	     //*** Version 14
		 if (oldVersion < 14) {
			data2tbtCallLog(context, db);
		 }
	     //*** Version 15
	     if (oldVersion < 15) {
	    	 markFirstUploadDone(context, db);
	     }
	     //*** Version 16
	     if (oldVersion < 16) {
	    	placeholderV16Step(context, db);
	     }
	     //*** Version 17
	     if (oldVersion < 17) {
            cleanUpContactsAndViews(context, db);
	     }
	    //*** Version 18
	    if (oldVersion < 18) {
	    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
	    	// As with the widget flag, the missed-calls flag is written only when absent, so an
	    	// existing choice survives.
	    	if (!prefs.contains("preferences_phone_show_missed_calls")) prefs.edit().putBoolean("preferences_phone_show_missed_calls", true).commit();
	    }
	    //*** Version 19
	    if (oldVersion < 19) {
	    	//carefull to not overwrite stuff
	        SharedPreferences prefs = CalendarPreferenceActivity.getCalendarPreferences(context);
	    	// Alert settings are copied from the calendar preferences file into the default
	    	// preferences under task-specific keys. Each key is written only when its calendar
	    	// value exists, and nothing is committed when all three are missing.
	    	String st = prefs.getString("preferences_alerts_type", null);  
	    	String vw = prefs.getString("preferences_alerts_vibrateWhen", null);
	    	String rt = prefs.getString("preferences_alerts_ringtone", null);
	    	if (st != null || vw != null || rt != null) {
    	    	SharedPreferences.Editor defEdit = PreferenceManager.getDefaultSharedPreferences(context).edit();
	    		if (st != null) defEdit.putString("preferences_task_alerts_type", st);
	    		if (vw != null) defEdit.putString("preferences_task_alerts_vibrateWhen", vw);
	    		if (rt != null) defEdit.putString("preferences_task_alerts_ringtone", rt);
	    		defEdit.commit();
	    	}
	    }
	     //*** Version 20
	     if (oldVersion < 20) {
	    	createCustomDataTables(context, db);
	     }
	     // Runs only for a database stored at exactly version 20, which already has
	     // tbtCustomValues. Databases below 20 received a fresh table from createCustomDataTables
	     // just above and skip this block.
	     if (oldVersion == 20) {
	    	rebuildCustomValues(context, db);
	     }
	     //*** Version 22
	     if (oldVersion < 22) {
	    	sortNavBarJobs(context, db);
	     }
	     //*** Version 23
	     if (oldVersion < 23) {
	    	 // Needed before later steps read job item titles, since only the characters 0 through
	    	 // 4 are rewritten here.
	    	 replaceControlCharsInTitles(context, db);
	     }
	     //*** Version 24
	     if (oldVersion < 24) {
	    	 createNumbersTable(context, db);
	     }
	     //*** Version 25
	     if (oldVersion < 25) {
	    	 addDurationColumns(context, db);
	     }
	     //*** Version 26
	     if (oldVersion < 26) {
	    	updateNavBarSections(context, db);
	     }
	     //*** Version 28
	     if (oldVersion < 28) {
	    	addContactLeadColumn(context, db);
		}
	     //*** Version 29
	     if (oldVersion < 29) {
	    	 // Queries the contacts provider and re-syncs events, which is why databases below 29
	    	 // collect the contacts and calendar permission topics first.
	    	 rebuildContactsTable(context, db);
	     }
	     //*** Version 30
	     if (oldVersion < 30) {
	    	 createCompaniesTable(context, db);
	     }
	     //*** Version 31
	     if (oldVersion < 31) {
	    	 // Runs after the contacts table rebuild of version 29, since its scoring checks
	    	 // tbtContacts rows by id and its views join tbtContacts.
	    	 migrateSyncSetupAndJobItems(context, db);
	     }
	     //*** Version 32
	     if (oldVersion < 32) {
	    	 migrateTimelineViews(context, db);
	     }
	     //*** Version 33
	     if (oldVersion < 33) {
	    	 addFileCloudColumns(context, db);
	     }
	     //*** Version 34
	     if (oldVersion < 34) {
	    	 createHistoryTable(context, db);
	     }
	     //*** Version 35
	     if (oldVersion < 35) {
	    	 seedSyncContactGroups(context, db);
	     }
	     //*** Version 36
	     if (oldVersion < 36) {
	    	 // Besides creating tables, this step rewrites the job navigation preference, which is
	    	 // not part of the transaction.
	    	 createChatTables(context, db);
	     }
	}	
	
	
	//***********
	//********* Upgrade Steps
	//*********** 
	
	private final static void collectCalendarPermission(Context context, SQLiteDatabase db, HashSet<String> pSet){
		// The calendar topic is requested only when tbtEvents holds rows, as reported by
		// EventSyncManager.hasTbtEventsUnfiltered.
		if (EventSyncManager.hasTbtEventsUnfiltered(db)) pSet.add("perm_topic_full_calendar");
	}

	/*
	 * updateEventDisplayFields - fills empty title/location of the android events and
	 * stores the display fields in tbtEvents
	 * */
	private final static void updateEventDisplayFields(Context context, SQLiteDatabase db, int oldVersion) {
		// Syncing runs first, so the loop below reads tbtEvents as this sync call leaves it.
		EventSyncManager.syncAndroidEvents(context, db);
		
		//get default event title
		String defEventTitle = context.getResources().getString(R.string.default_event_title);

		//cycle through tbtEvents and update the display fields
		Cursor cur = db.query("tbtEvents", null, null, null, null, null, null);
		// Each tbtEvents row is looked up in the calendar provider by its stored Android id. Rows
		// whose event is no longer returned are skipped and keep their old display fields.
		while (cur.moveToNext()) {
			Long androidId = cur.getLong(cur.getColumnIndexOrThrow("tbevAndroidId"));
			Uri eventUri = Uri.withAppendedPath(AppUtils.getCalendarEventsUri(), Uri.encode(androidId.toString()));
	        Cursor eCur = context.getContentResolver().query(eventUri, null, null, null, null);
	        if (eCur.moveToFirst()) {
	        	EventSyncManager.EventMatch evtMatch = 
	        			EventSyncManager.matchEventDetails(context, db, androidId, null, false, true, true);
	        	
	        	//if android title is empty or the default, or android location is empty: update android fields
				String androidTitle = eCur.getString(eCur.getColumnIndexOrThrow("title"));
				String androidLoc = eCur.getString(eCur.getColumnIndexOrThrow("eventLocation"));

				// The Android title is replaced when it is empty or equals the app's default event
				// title, and the location only when it is empty. Example: an event with the
				// default title and a set location gets only its title rewritten.
				boolean updateAndroidTitle = TextUtils.isEmpty(androidTitle) || TextUtils.equals(defEventTitle, androidTitle) ? true : false;
				boolean updateAndroidWhere = TextUtils.isEmpty(androidLoc) ? true : false;  

	        	if (updateAndroidTitle  || updateAndroidWhere) {
					ContentValues values = new ContentValues();
					if (updateAndroidTitle) values.put("title", evtMatch.displayTitle);
					if (updateAndroidWhere) values.put("eventLocation", evtMatch.displayWhere);
					// This writes to the calendar provider, outside the upgrade transaction, so
					// the edit stays even if the upgrade later rolls back.
					context.getContentResolver().update(eventUri, values, null, null);
				}

	        	//store the display fields in my database
	        	Long _ID = cur.getLong(cur.getColumnIndexOrThrow("_id"));
		        ContentValues values = new ContentValues();
		        values.put("tbevDisplayTitle", evtMatch.displayTitle);
		        values.put("tbevDisplayWhere", evtMatch.displayWhere);
		        // The display fields are stored for every matched event, even when the Android
		        // event itself was left unchanged.
		        db.update("tbtEvents", values, "_id = " + _ID.toString(), null); 
	        }
	        eCur.close();
		}
		cur.close();
		return;
	}

	
	
	/*
	 * migrateJobDescriptions - inserts legacy job descriptions into tbtJobItems
	 * */
	private final static void migrateJobDescriptions(Context context, SQLiteDatabase db) {
		//add a job item for each job with a description or voice notes
		Cursor cur = db.query("tbtJobs", null, null, null, null, null, null);
		// Each job with a non-empty description or a voice flag of 1 gets one new item of type 1.
		// Other jobs get none. The voice flag goes into tbjiHasPictures, so a job with only voice
		// notes produces an item with a null description and that column set to 1.
		while (cur.moveToNext()) {
			String jobDescription = cur.getString(cur.getColumnIndexOrThrow("tbjbDescription"));
			Long voiceRecordingFlag = cur.getLong(cur.getColumnIndexOrThrow("tbjbHasVoiceNotes")); 
			if (!TextUtils.isEmpty(jobDescription) || voiceRecordingFlag == 1){
				ContentValues values = new ContentValues();
				values.put("tbjiJobId", cur.getLong(cur.getColumnIndexOrThrow("_id")));
				values.put("tbjiItemType", 1);
				values.put("tbjiDescription", jobDescription);
				values.put("tbjiHasPictures", voiceRecordingFlag);
				db.insert("tbtJobItems", null, values);
			}	
		}
		cur.close();
		return;
	}
	
	/*
	 * setupDefaultJobSections
	 * */
	private final static void setupDefaultJobSections(Context context, SQLiteDatabase db) {
		//default sync contact groups
		db.execSQL("INSERT INTO tbtSyncContactGroups(tbsgName, tbsgReceiveActive, tbsgSendActive, tbsgCanView, tbsgCanEdit, tbsgCanFinancials, _syncTimeChanged) VALUES ("
				 + "'Full', 1, 1, " +  2 + ", " +  1 + ", " +  2
				 + ", (strftime('%s', CURRENT_TIMESTAMP)*1000) );");

		// Two groups are inserted, 'Full' and 'Partial', which differ only in tbsgCanView (2
		// versus 1). The timestamp expression gives milliseconds since the epoch.
		db.execSQL("INSERT INTO tbtSyncContactGroups(tbsgName, tbsgReceiveActive, tbsgSendActive, tbsgCanView, tbsgCanEdit, tbsgCanFinancials, _syncTimeChanged) VALUES ("
				 + "'Partial', 1, 1, " +  1 + ", " +  1 + ", " +  2
				 + ", (strftime('%s', CURRENT_TIMESTAMP)*1000) );");
		
		SharedPreferences appSharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		
		// true loads the job navigation entries and false the job-item ones. Both lists are edited
		// and saved separately.
		List<com.belvemex.onthejob.items.etbPrefsJobSections.NavEntry> nEntriesJ = etbPrefsJobSections.loadNavEntries(context, true);
		List<com.belvemex.onthejob.items.etbPrefsJobSections.NavEntry> nEntriesJI = etbPrefsJobSections.loadNavEntries(context, false);

		//activate preference controled sections
		if (appSharedPrefs.getBoolean("preferences_job_items_schedule_active", false)) {
			// The index is used directly, so each section name must exist in both lists. Otherwise
			// get(-1) throws and the whole upgrade rolls back.
			int entryIndex = etbPrefsJobSections.indexOfEntry(nEntriesJ, "Schedule");
			nEntriesJ.get(entryIndex).available = true;
			entryIndex = etbPrefsJobSections.indexOfEntry(nEntriesJI, "Schedule");
			nEntriesJI.get(entryIndex).available = true;
		}
		if (appSharedPrefs.getBoolean("preferences_job_items_task_active", false)) {
			int entryIndex = etbPrefsJobSections.indexOfEntry(nEntriesJ, "Task");
			nEntriesJ.get(entryIndex).available = true;
			entryIndex = etbPrefsJobSections.indexOfEntry(nEntriesJI, "Task");
			nEntriesJI.get(entryIndex).available = true;
		}
		if (appSharedPrefs.getBoolean("preferences_job_items_finance_active", false)) {
			int entryIndex = etbPrefsJobSections.indexOfEntry(nEntriesJ, "Finance");
			nEntriesJ.get(entryIndex).available = true;
			entryIndex = etbPrefsJobSections.indexOfEntry(nEntriesJI, "Finance");
			nEntriesJI.get(entryIndex).available = true;
		}

		// Sections whose preference is false or missing keep the availability loadNavEntries gave
		// them.
		etbPrefsJobSections.saveNavPrefs(context, nEntriesJ, null, true);
		etbPrefsJobSections.saveNavPrefs(context, nEntriesJI, null, false);
		return;
	}	

	private final static void placeholderV4Step(Context context, SQLiteDatabase db) {
	}

	private final static void placeholderV6Step(Context context, SQLiteDatabase db) {
	}

	private final static void addSyncResourceColumns(Context context, SQLiteDatabase db) {
		// Existing rows get 0 in every new column through the NOT NULL default, which SQLite
		// requires when ALTER TABLE adds a NOT NULL column.
		db.execSQL("ALTER TABLE tbtSchedule ADD COLUMN _syncResourceCreateStatus INTEGER NOT NULL DEFAULT 0");
		db.execSQL("ALTER TABLE tbtSchedule ADD COLUMN _syncResourceCreateMyId INTEGER NOT NULL DEFAULT 0");
		db.execSQL("ALTER TABLE tbtContacts ADD COLUMN _syncResourceCreateStatus INTEGER NOT NULL DEFAULT 0");
		db.execSQL("ALTER TABLE tbtContacts ADD COLUMN _syncResourceCreateMyId INTEGER NOT NULL DEFAULT 0");
		
		//force primary device clearing
		SyncUtil.getPreferences(context).edit().remove("preferences_primary_device").commit();
	}

	private final static void addTaskCallColumns(Context context, SQLiteDatabase db) {
		// tbtsType defaults to 0. The version 32 task views later split tasks from notes on this
		// column: below 100 versus 100 to 199.
		db.execSQL("ALTER TABLE tbtTasks ADD COLUMN tbtsType INTEGER NOT NULL DEFAULT 0");
		db.execSQL("ALTER TABLE tbtTasks ADD COLUMN tbtsCallContactId INTEGER");
		db.execSQL("ALTER TABLE tbtTasks ADD COLUMN tbtsCallNumber TEXT");
	}
	
	private final static void data2tbtCallLog(Context context, SQLiteDatabase db) {
		// Only creates an empty tbtCallLog. No rows are copied into it here.
		db.execSQL("CREATE TABLE tbtCallLog (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," +
				"tbclContactId INTEGER," +
				"tbclNumber TEXT," +
				"tbclCallTime INTEGER," +
				"tbclCallCount INTEGER)");
	}  

	private final static void markFirstUploadDone(Context context, SQLiteDatabase db) {
		// The flag is set only when a last transaction id above 0 is stored. Installs that never
		// recorded one are left without it.
		if (SyncUtil.getPreferences(context).getLong("sync_last_trans_id", 0) > 0) {
			SyncUtil.getPreferences(context).edit().putBoolean("sync_first_upload_done", true).commit();
		}
	}

	private final static void placeholderV16Step(Context context, SQLiteDatabase db) {
	}
			
    private static void cleanUpContactsAndViews(Context context, SQLiteDatabase db) {
    	//clear the sync raw contact links of my contacts
    	ContentValues values = new ContentValues();
        // The casts select the Long overload of ContentValues.put, so both link columns are
        // written as NULL.
        values.put("tbcnSyncContactRawId", (Long)null);
        values.put("tbcnSyncContactRawSourceId", (Long)null);
        values.put("_syncResourceCreateStatus", 0l); 
        values.put("_syncResourceCreateMyId", 0l); 
        // Only rows with creator id 0 are reset. Each one is updated through
        // SyncDatabase.updateSynced by its own id rather than in a single update.
        Cursor mCur = db.query("tbtContacts", null, "_syncCreatorContactId = 0", null, null, null, null);
        while (mCur.moveToNext()) {
        	SyncDatabase.updateSynced(context, db, "tbtContacts", values, "_id = " + Long.valueOf(mCur.getLong(mCur.getColumnIndexOrThrow("_id"))).toString(), null, false);
        }
        mCur.close();

        // Both views list only setup records with no owner (null or 0). The inner joins drop
        // records whose contact is missing, and the first view also drops records whose contact
        // group is missing.
        db.execSQL("CREATE VIEW tbvMyValidSyncContactSetupRecords AS SELECT * FROM tbtSyncContactSetup INNER JOIN tbtContacts ON tbtContacts._id = tbtSyncContactSetup.tbssContactId INNER JOIN tbtSyncContactGroups ON tbtSyncContactGroups._id = tbtSyncContactSetup.tbssContactGroupId WHERE ifnull(tbtSyncContactSetup._syncOwnerContactId, 0) = 0;");
        db.execSQL("CREATE VIEW tbvMyValidReceiveSyncContactSetupRecords AS SELECT * FROM tbtSyncContactSetup INNER JOIN tbtContacts ON tbtContacts._id = tbtSyncContactSetup.tbssContactId WHERE ifnull(tbtSyncContactSetup._syncOwnerContactId, 0) = 0;");

        //remove my sync setup records whose contact is gone
        Cursor orphanCur = db.rawQuery("SELECT tbtSyncContactSetup._id FROM tbtSyncContactSetup LEFT JOIN tbtContacts ON tbtContacts._id = tbtSyncContactSetup.tbssContactId WHERE ifnull(tbtSyncContactSetup._syncOwnerContactId, 0) = 0   AND tbtContacts._id IS null", null);
        // The LEFT JOIN leaves tbtContacts._id null exactly when no contact matches tbssContactId,
        // so only own setup records that point at a missing contact are deleted.
        while (orphanCur.moveToNext()) {
        	db.delete("tbtSyncContactSetup", "_id = " + orphanCur.getLong(0), null);
        }
        orphanCur.close();
        // Removes contacts that have no Android id, an empty lookup key and no creator or owner. A
        // NULL lookup key does not equal '' in SQL, so such rows are kept.
        db.execSQL("DELETE FROM tbtContacts WHERE tbcnAndroidId = 0  AND  tbcnAndroidLookupKey = '' AND  _syncCreatorContactId = 0  AND  _syncOwnerContactId = 0");
    }

    
	private final static void createCustomDataTables(Context context, SQLiteDatabase db) {
		ContentValues values = new ContentValues();

		db.execSQL("CREATE TABLE tbtCustomData (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," +
				"tbcdOwnerId INTEGER NOT NULL DEFAULT 0," +
				"tbcdCustomName TEXT NOT NULL," +
				"tbcdTableName TEXT NOT NULL," +
				"tbcdTableId INTEGER NOT NULL)");  
		// The index leads with owner id and custom name, which are the columns the CF.JobDetails
		// conversion below writes under.
		db.execSQL("CREATE INDEX tbcdOwnerName on tbtCustomData (tbcdOwnerId, tbcdCustomName, tbcdTableName, tbcdTableId)");
		
		db.execSQL("CREATE TABLE tbtCustomValues (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," +
				"tbcvOwnerId INTEGER NOT NULL DEFAULT 0," +
				"tbcvCustomName TEXT NOT NULL," +
				"tbcvFieldId INTEGER NOT NULL," +
				"tbcvValueId INTEGER NOT NULL," +
				"tbcvValueOrder INTEGER NOT NULL," +
				"tbcvValueValue TEXT NOT NULL)");  
		db.execSQL("CREATE INDEX tbcvOwnerName on tbtCustomValues (tbcvOwnerId, tbcvCustomName, tbcvFieldId)");
		
		//load job details
		String whereClause = "ifnull(_syncOwnerContactId,0) = 0 AND tbtbTableName = '" + "CF.JobDetails" + "'";
		// queryLong returns -1 when no local CF.JobDetails row exists. Only then are the job
		// detail definitions written and given a derived record uuid.
		long tableRecordId = JobQueries.queryLong(db, "tbtTables", "_id", whereClause, -1L);
		if (tableRecordId < 0) {
			etbPrefsJobSectionFields.saveJobDetails(context, db);
			//move over xref
			String jdUuid = JobQueries.queryString(db, "tbtTables", "_syncRecordUuid", 
					"ifnull(_syncOwnerContactId,0) = 0 AND tbtbTableName = 'JobItemWho' AND tbtbIntValue = 0");
			if (jdUuid != null) {
				values.clear();
				// The new uuid is the local JobItemWho uuid (tbtbIntValue 0) with a fixed suffix.
				// When that row is missing, the uuid stays as saveJobDetails wrote it.
				values.put("_syncRecordUuid", jdUuid + "xDB20x");
				db.update("tbtTables", values, whereClause, null);
			}
		}
		
		//convert preinstalled details
		whereClause = "ifnull(_syncOwnerContactId,0) != 0 AND tbtbTableName = '" + "CF.JobDetails" + "'";
		// Rows owned by other contacts have their stored text written out as value options under
		// that owner id. Rows with null text are skipped.
		Cursor cur = db.query("tbtTables", null, whereClause, null, null, null, null);
		while (cur.moveToNext()) {
			String strVal = cur.getString(cur.getColumnIndexOrThrow("tbtbTextValue"));
			if (strVal != null) {
				long ownerId = cur.getLong(cur.getColumnIndexOrThrow("_syncOwnerContactId"));
				etbPrefsJobSectionFields.writeValueOptions(db, ownerId, "JobDetails", strVal, false);  
			}
		}
		cur.close();
		
		//store the job status as custom field values in the first job item
		cur = db.query("tbtJobs", null, "ifnull(_syncOwnerContactId,0) = 0", null, null, null, null);
		// Only local jobs (owner null or 0) are converted. Each gets its status packed as custom
		// field 0 (major) and custom field 1 (minor).
		while (cur.moveToNext()) {
			long jobId = cur.getLong(cur.getColumnIndexOrThrow("_id"));
			int statusMajor = cur.getInt(cur.getColumnIndex("tbjbStatusMajor"));	
			int statusMinor = cur.getInt(cur.getColumnIndex("tbjbStatusMinor"));	
			
			List<com.belvemex.onthejob.items.CustomField> customFields = new ArrayList<com.belvemex.onthejob.items.CustomField>(2);
			customFields.add(new com.belvemex.onthejob.items.CustomField());
			customFields.add(new com.belvemex.onthejob.items.CustomField());
			customFields.get(0).id = 0;
			customFields.get(0).value = "" + statusMajor;
			customFields.get(1).id = 1;
			customFields.get(1).value = "" + statusMinor;
			// Example: major 2 and minor 5 give two fields with values "2" and "5".
			// packFieldValues turns them into the title string stored on the job's first item.
			String title = etbPrefsJobSectionFields.packFieldValues(customFields);
			
			// values is cleared for each job, so fields from the previous job, including the
			// insert-only ones below, never carry over.
			values.clear();
			values.put("tbjiTitle", title);
			values.put("_syncDirty", 1L);
			values.put("_syncTimeChanged", System.currentTimeMillis());
			
			Cursor jobItemCur = db.query("tbtJobItems", null, "tbjiJobId = " + jobId + "  AND  tbjiSeqNum = 0", null, null, null, null);
			// An existing first item (tbjiSeqNum 0) is updated only when its title is null, so a
			// title already in use is never overwritten. A job without a first item gets a new
			// type 1 item holding the packed status.
			if (jobItemCur.moveToFirst()) {
				String currTitle = jobItemCur.getString(jobItemCur.getColumnIndexOrThrow("tbjiTitle"));
				if (currTitle == null) {
					SyncDatabase.updateSynced(context, db, "tbtJobItems", values, "_id = " + jobItemCur.getLong(jobItemCur.getColumnIndexOrThrow("_id")), null, false);
				}
			} else {
				values.put("tbjiJobId", jobId);
				values.put("tbjiItemType", 1);
				SyncDatabase.insertSynced(context, db, "tbtJobItems", "_id", values, false);
			}
			jobItemCur.close();                  			
		}
		cur.close();

	}

	private final static void rebuildCustomValues(Context context, SQLiteDatabase db) {
		//update the table schema
		db.execSQL("DROP INDEX tbcvOwnerName");
		db.execSQL("DROP TABLE tbtCustomValues");

		db.execSQL("CREATE TABLE tbtCustomValues (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," +
				"tbcvOwnerId INTEGER NOT NULL DEFAULT 0," +
				"tbcvCustomName TEXT NOT NULL," +
				"tbcvFieldId INTEGER NOT NULL," +
				"tbcvValueId INTEGER NOT NULL," +
				"tbcvValueOrder INTEGER NOT NULL," +
				"tbcvValueValue TEXT NOT NULL)");  
		db.execSQL("CREATE INDEX tbcvOwnerName on tbtCustomValues (tbcvOwnerId, tbcvCustomName, tbcvFieldId)");
		
		//load current details
		String whereClause = "tbtbTableName = '" + "CF.JobDetails" + "'";
		// Unlike the version 20 conversion, this reloads CF.JobDetails rows for every owner,
		// including local ones (owner 0), from their stored text.
		Cursor cur = db.query("tbtTables", null, whereClause, null, null, null, null);
		while (cur.moveToNext()) {
			String strVal = cur.getString(cur.getColumnIndexOrThrow("tbtbTextValue"));
			if (strVal != null) {
				long ownerId = cur.getLong(cur.getColumnIndexOrThrow("_syncOwnerContactId"));
				etbPrefsJobSectionFields.writeValueOptions(db, ownerId, "JobDetails", strVal, false);  
			}
		}
		cur.close();
	}

	private final static void sortNavBarJobs(Context context, SQLiteDatabase db) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		String navBarJobs = sp.getString("preferences_nav_bar_jobs", null);
		// Nothing changes when no job navigation layout has been saved.
		if (navBarJobs != null) {
			List<com.belvemex.onthejob.items.etbPrefsJobSections.NavEntry> nEntries = etbPrefsJobSections.loadNavEntries(context, true);
			Collections.sort(nEntries);
			// After the first sort, every entry ahead of "Manage" moves one position later and
			// "Manage" takes position 0, while entries after it keep theirs. Example: entries at
			// 0, 1 and 2 before Manage at 3 become 1, 2 and 3, and Manage becomes 0. If no entry
			// is named Manage, every position is incremented.
			for (int i=0; i<nEntries.size(); i++) {
				com.belvemex.onthejob.items.etbPrefsJobSections.NavEntry entry = nEntries.get(i);
				if (entry.name.equals("Manage")) {
					entry.position = 0;
					break;
				}
				entry.position++;
			}
			// Sorting again applies NavEntry's ordering to the changed positions before the list
			// is saved.
			Collections.sort(nEntries);
			etbPrefsJobSections.saveNavPrefs(context, nEntries, null, true);
		}
	}

	
	//Update job titles to disable control characters
	private final static void replaceControlCharsInTitles(Context context, SQLiteDatabase db) {
		ContentValues values = new ContentValues();

		// Null titles are excluded by the query, so replace never runs on null.
		Cursor cur = db.query("tbtJobItems" , null, "tbjiTitle" + " IS NOT NULL", null, null, null, null);
		while (cur.moveToNext()) {
			Long id = cur.getLong(cur.getColumnIndexOrThrow("_id"));
			String title = cur.getString(cur.getColumnIndexOrThrow("tbjiTitle"));
			// Characters 0 through 4 are each replaced by the character 9000 above them. Example:
			// char 1 in a title becomes char 9001, and all other characters are unchanged.
			for (int i=0; i<5; i++) {
				title = title.replace("" + (char)i, "" + (char)(i + 9000));
			}
			values.clear();
			values.put("tbjiTitle", title);
			// Every non-null title is written back whether or not anything was replaced, and the
			// update goes straight to the table rather than through SyncDatabase.
			db.update("tbtJobItems" , values, "_id = " + id, null);
		}
		cur.close();
	}
	
	//create table tbtNumbers
	private final static void createNumbersTable(Context context, SQLiteDatabase db) {
		// The trailing sync columns follow the same layout as the other synced tables created in
		// this file. _syncDirty defaults to 1, so new rows start out dirty.
		db.execSQL("CREATE TABLE tbtNumbers (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," +

				"tbnmJobId INTEGER," +
				"tbnmJobItemId INTEGER," +
				"tbnmTaskId INTEGER," +

				"tbnmType INTEGER NOT NULL DEFAULT 0," +
				"tbnmDescription TEXT," +
				"tbnmStartDayJulian INTEGER," +
				"tbnmStartDate INTEGER," +
				"tbnmStartAllDay INTEGER," +
				"tbnmFinishDate INTEGER," +  

				"tbnmFinishAllDay INTEGER," +
				"tbnmTimezone TEXT," +
				"tbnmStartCount INTEGER," +
				"tbnmFinishCount INTEGER," +
				"tbnmUnits INTEGER DEFAULT 0," +

				"tbnmCostUnit INTEGER DEFAULT 0," +
				"tbnmCostTotal INTEGER DEFAULT 0," +
				"tbnmChargeUnit INTEGER DEFAULT 0," +
				"tbnmChargeTotal INTEGER DEFAULT 0," +  
				
				"tbnmWho TEXT," +   
				"tbnmWhoCount INTEGER," +  
				"tbnmWhoHasMe INTEGER," +  

				"tbnmTags TEXT," +  
				"tbnmEventId INTEGER," +
				"tbnmTimerIsActive INTEGER NOT NULL DEFAULT 0," +


				"tbnmActive INTEGER NOT NULL DEFAULT 1," +
				"tbnmRecDateCreated INTEGER DEFAULT  (strftime('%s', CURRENT_TIMESTAMP)*1000)," +
				"tbnmRecDateChanged INTEGER DEFAULT  (strftime('%s', CURRENT_TIMESTAMP)*1000),"+
				
				
				//SYNC fields added to tbl
				"_syncOrigCreator TEXT," +
				"_syncCreatorContactId INTEGER NOT NULL DEFAULT 0," +
				"_syncOwnerContactId INTEGER," + 
				"_syncServerId INTEGER," +
				"_syncRecordUuid TEXT," +

				"_syncDirty INTEGER NOT NULL DEFAULT 1," +
	            "_syncTimeChanged INTEGER NOT NULL DEFAULT 0," +
				"_syncTimeChangedSynced INTEGER NOT NULL DEFAULT 0," +
				"_syncValue TEXT," +					
				"_syncValueSynced TEXT)" );  
		// Each index pairs one lookup column (job, job item or timer flag) with tbnmType.
		db.execSQL("CREATE INDEX tbnmiJobId on tbtNumbers (tbnmJobId, tbnmType)");
		db.execSQL("CREATE INDEX tbnmiJobItemId on tbtNumbers (tbnmJobItemId, tbnmType)");
		db.execSQL("CREATE INDEX tbnmiTimerType on tbtNumbers (tbnmTimerIsActive, tbnmType)");
		return;

	}		
	
	//move the unit values to the new duration columns
	private final static void addDurationColumns(Context context, SQLiteDatabase db) {
		
		// The external files directory is force-deleted only when the external storage topic is
		// already granted. Without it, the files are left and the schema changes still run.
		if (Permissions.hasTopicPermissions(context, "perm_topic_external_storage")) {
			AppUtils.deleteExternalFileForced(context, AppUtils.getAppDataDirectory() + "/files", false, false);
		}
		db.execSQL("ALTER TABLE tbtNumbers ADD COLUMN tbnmDuration INTEGER DEFAULT 0");
		db.execSQL("ALTER TABLE tbtNumbers ADD COLUMN tbnmDurationCostUnit INTEGER DEFAULT 0");
		db.execSQL("ALTER TABLE tbtNumbers ADD COLUMN tbnmDurationCostTotal INTEGER DEFAULT 0");
		db.execSQL("ALTER TABLE tbtNumbers ADD COLUMN tbnmDurationChargeUnit INTEGER DEFAULT 0");
		db.execSQL("ALTER TABLE tbtNumbers ADD COLUMN tbnmDurationChargeTotal INTEGER DEFAULT 0");
		
		// SQLite evaluates every right-hand side of an UPDATE against the row's old values, so
		// each duration column gets the old amount even though the same statement zeroes it.
		// Example: tbnmUnits 90 becomes tbnmDuration 90 and tbnmUnits 0. Every row is marked dirty
		// with one timestamp, taken when the SQL string is built.
		db.execSQL("UPDATE tbtNumbers SET " +
				"tbnmDuration = tbnmUnits, tbnmUnits = 0," + 
				"tbnmDurationCostUnit = tbnmCostUnit, tbnmCostUnit = 0," +
				"tbnmDurationCostTotal = tbnmCostTotal, tbnmCostTotal = 0," +
				"tbnmDurationChargeUnit = tbnmChargeUnit, tbnmChargeUnit = 0," +
				"tbnmDurationChargeTotal = tbnmChargeTotal, tbnmChargeTotal = 0," +
				"_syncDirty = 1, _syncTimeChanged = " + System.currentTimeMillis());
		
		db.execSQL("ALTER TABLE tbtFiles ADD COLUMN tbflFileDate INTEGER");
		db.execSQL("ALTER TABLE tbtFiles ADD COLUMN tbflFileFsDate INTEGER");
		db.execSQL("CREATE INDEX tbflFileKeys on tbtFiles (tbflTableName, tbflTableId, tbflDataType, tbflFileName)");
		
		// The unique cross-reference index is replaced by a non-unique index on master name,
		// master id, slave name and slave id.
		db.execSQL("DROP INDEX tbxriUniqueXref");
		db.execSQL("CREATE INDEX tbxriXrefBasic on tbtXref (tbxrMasterName ASC, tbxrMasterId ASC, tbxrSlaveName ASC, tbxrSlaveId ASC)");
		
		return;

	}		

	//
	private final static void updateNavBarSections(Context context, SQLiteDatabase db) {
		// Runs once for job sections and once for job-item sections. Each pass reads its own
		// preference key.
		updateNavBarPrefs(context, true);
		updateNavBarPrefs(context, false);
		return;

	}		
	//
	private final static void updateNavBarPrefs(Context context, boolean isJobSections) {
		String parentPrefKey = "preferences_nav_bar_job_items";
		if (isJobSections) parentPrefKey = "preferences_nav_bar_jobs";
		String navSections = PreferenceManager.getDefaultSharedPreferences(context).getString(parentPrefKey, null);
		if (navSections != null) {
			// The -1 limit keeps trailing empty parts, so the token count reflects every ':::'
			// separator. Example: "a::b:::c::d" gives the left side "a::b" and the right side
			// "c::d", which becomes the list [c, d].
			String[] token = navSections.split(":::", -1);  
			// With exactly one separator, the right-side names are handed to saveNavPrefs together
			// with freshly loaded entries.
			if (token.length == 2) {
				//split out the right side list
				String[] rightSide = token[1].split("::", -1);
				ArrayList<String> nList = new ArrayList<String>(Arrays.asList(rightSide));
				etbPrefsJobSections.saveNavPrefs(context, etbPrefsJobSections.loadNavEntries(context, isJobSections), nList, isJobSections);
			} else if (token.length > 2) {
				List<com.belvemex.onthejob.items.etbPrefsJobSections.NavEntry> nEntries = etbPrefsJobSections.loadNavEntries(context, isJobSections);
				List<com.belvemex.onthejob.items.etbPrefsJobSections.NavEntry> nEntriesOld = etbPrefsJobSections.defaultNavEntries(isJobSections);
				for (com.belvemex.onthejob.items.etbPrefsJobSections.NavEntry e: nEntries) {
					int index = etbPrefsJobSections.indexOfEntry(nEntriesOld, e.name); 
					if (index >= 0) {
						e.tabIndex = nEntriesOld.get(index).tabIndex;
					} else {
						e.tabIndex = 0;
					}
				}
				etbPrefsJobSections.saveNavPrefs(context, nEntries, null, isJobSections);
				
			}
		}
	}		
	
	//
	private final static void addContactLeadColumn(Context context, SQLiteDatabase db) {
		// Existing links get 0 in the new column. The view below reports a contact as the lead
		// only when it is 1.
		db.execSQL("ALTER TABLE tbtXref ADD COLUMN tbxrSlaveType INTEGER NOT NULL DEFAULT 0");
		
		db.execSQL("DROP VIEW tbvContactsWithJobId");
		db.execSQL("CREATE VIEW tbvContactsWithJobId AS SELECT tbtContacts.*, tbtXref.tbxrMasterId AS tbcnJobId, tbtXref.tbxrId AS tbcnXrefId,        CASE WHEN tbtXref.tbxrSlaveType = 1 THEN 1 ELSE 0 END AS tbcnIsLeadContact FROM tbtContacts INNER JOIN tbtXref ON tbtXref.tbxrSlaveId = tbtContacts._id          AND tbtXref.tbxrMasterName = 'tbtJobs' AND tbtXref.tbxrSlaveName = 'tbtContacts';");
		
		return;
	}		

//DB version 29
	private final static void collectContactsAndCalendarPermissions(Context context, SQLiteDatabase db, HashSet<String> pSet){
		// The contacts topic depends on ContactSync.hasContacts and the calendar topic on
		// EventSyncManager.hasTbtEvents; either may be added alone.
		if (ContactSync.hasContacts(db)) pSet.add("perm_topic_full_contacts");
		if (EventSyncManager.hasTbtEvents(db)) pSet.add("perm_topic_full_calendar");
	}

	private final static void rebuildContactsTable(Context context, SQLiteDatabase db) {
		ContentResolver cr = context.getContentResolver();

		// Event matching and the three new event columns come first, while tbtContacts still has
		// its old layout.
		EventSyncManager.matchEventsForUpgrade(context, db);
		db.execSQL("ALTER TABLE tbtEvents ADD COLUMN tbevAndroidOrganizer TEXT");
		db.execSQL("ALTER TABLE tbtEvents ADD COLUMN tbevAndroidDescription TEXT");
		db.execSQL("ALTER TABLE tbtEvents ADD COLUMN tbevAndroidGuests TEXT");

		// IF EXISTS keeps the step from failing on databases that lack these indexes.
		db.execSQL("DROP INDEX IF EXISTS tbcniAndroidId");
		db.execSQL("DROP INDEX IF EXISTS tbcniAndroidLookupKey");

		// The old table is kept under a backup name, gains four working columns and is filled in
		// below. It is then copied into a newly created tbtContacts and dropped.
		db.execSQL("ALTER TABLE tbtContacts RENAME TO tbtContacts_Backup;");
		db.execSQL("ALTER TABLE tbtContacts_Backup ADD COLUMN tbcnAndroidAccountName TEXT");
		db.execSQL("ALTER TABLE tbtContacts_Backup ADD COLUMN tbcnAndroidAccountType TEXT");
		db.execSQL("ALTER TABLE tbtContacts_Backup ADD COLUMN tbcnIsSyncedContact TEXT");
		db.execSQL("ALTER TABLE tbtContacts_Backup ADD COLUMN tbcnAndroidDataHashKey TEXT");
		//find the raw contact for each contact:
		// synced contacts by their source id, others through the lookup key and the primary raw contact
		String[] rawProjection = {ContactsContract.RawContacts._ID, ContactsContract.RawContacts.ACCOUNT_NAME, ContactsContract.RawContacts.ACCOUNT_TYPE,
				ContactsContract.RawContacts.SOURCE_ID};

		 Cursor cur = db.query("tbtContacts_Backup", null, null, null, null, null, null);
		 ContentValues values = new ContentValues();
			 while (cur.moveToNext()) {  
               values.clear();
               // A positive raw id marks the contact as already linked, and tbcnIsSyncedContact
               // stores this as 1 or 0.
               long syncRawId = cur.getLong(cur.getColumnIndexOrThrow("tbcnSyncContactRawId"));
               values.put("tbcnIsSyncedContact", syncRawId>0 ? 1 : 0);  //we have sync connection
               
               // The hash key comes from ContactSync.getFirstDisplayValue applied to the stored
               // Android data text.
               values.put("tbcnAndroidDataHashKey", ContactSync.getFirstDisplayValue(cur.getString(cur.getColumnIndexOrThrow("tbcnAndroidData"))));
	           Cursor mCur = null;
               // Linked contacts are found again by the raw contact SOURCE_ID stored earlier,
               // passed as a bound argument.
               if (syncRawId > 0) {
	           		String whereClauseRaw = ContactsContract.RawContacts.SOURCE_ID + " = ?";
	           		String[] whereArgsRaw = {String.valueOf(cur.getString(cur.getColumnIndexOrThrow("tbcnSyncContactRawSourceId")))};
		           	mCur = cr.query(ContactsContract.RawContacts.CONTENT_URI, rawProjection, whereClauseRaw, whereArgsRaw, null);
               } else {
					long cAndId = cur.getLong(cur.getColumnIndexOrThrow("tbcnAndroidId"));
					String lookupKey = cur.getString(cur.getColumnIndexOrThrow("tbcnAndroidLookupKey"));
		        	// Unlinked contacts are resolved only through a non-empty lookup key. The
		        	// lookup URI gives the aggregate contact id, and the primary raw contact is
		        	// picked from it. A contact with an Android id but no lookup key gets no raw
		        	// contact here.
		        	if (cAndId > 0 || !TextUtils.isEmpty(lookupKey)) {
							long androidLookupId = 0;
    						if (!TextUtils.isEmpty(lookupKey)) {
								Cursor tCur = cr.query(ContactsContract.Contacts.getLookupUri(cAndId, lookupKey), null, null, null, null);
								if (tCur.moveToFirst()) {
									androidLookupId = tCur.getLong(tCur.getColumnIndexOrThrow(ContactsContract.Contacts._ID));
								}
								tCur.close();
			        		}
		        			if (androidLookupId > 0) {
								syncRawId = ContactSync.pickPrimaryRawContact(context, androidLookupId);
		        			
			        			mCur = ContactSync.queryRawContact(context, syncRawId, rawProjection);
							}
		
		        		}
	   		
	           		}
	           		
	        	// When a raw contact row is found, its id, source id, account name and account
	        	// type replace the stored values. Otherwise the row keeps its previous link
	        	// columns, and only the two computed values are written.
	        	if (mCur != null) {
	        		if (mCur.moveToFirst()) {
               			values.put("tbcnSyncContactRawId", mCur.getString(mCur.getColumnIndexOrThrow(ContactsContract.RawContacts._ID)));
               			values.put("tbcnSyncContactRawSourceId", mCur.getString(mCur.getColumnIndexOrThrow(ContactsContract.RawContacts.SOURCE_ID)));
                		values.put("tbcnAndroidAccountName", mCur.getString(mCur.getColumnIndexOrThrow(ContactsContract.RawContacts.ACCOUNT_NAME)));
                		values.put("tbcnAndroidAccountType", mCur.getString(mCur.getColumnIndexOrThrow(ContactsContract.RawContacts.ACCOUNT_TYPE)));
	        		}
	        		mCur.close();
            	}
            	
               //update entry
		       db.update("tbtContacts_Backup", values, "_id" + "=?", new String[]{Long.valueOf(cur.getLong(cur.getColumnIndexOrThrow("_id"))) + ""});
	        }
			cur.close();
		 
		//rebuild the table
        db.execSQL("CREATE TABLE tbtContacts (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," +
				"tbcnAndroidId INTEGER NOT NULL DEFAULT 0," +
				"tbcnAndroidSourceId TEXT," +
				"tbcnAndroidAccountName TEXT," +
				"tbcnAndroidAccountType TEXT," +
				"tbcnAndroidDataHashKey TEXT," +
				"tbcnAndroidDisplayName TEXT," +
				"tbcnAndroidData TEXT," +
				"tbcnAndroidDataVersion TEXT," +
				"tbcnInitials TEXT," +
					
				"tbcnSyncActive INTEGER NOT NULL DEFAULT 0," +
				"tbcnSyncEmail TEXT," +   
				"tbcnSyncContactGroupId INTEGER," +   
				
				"tbcnIsSyncedContact INTEGER NOT NULL DEFAULT 0," +
				
				
				"tbcnActive INTEGER NOT NULL DEFAULT 1," +
				"tbcnRecDateCreated INTEGER DEFAULT  (strftime('%s', CURRENT_TIMESTAMP)*1000)," +
	            "tbcnRecDateChanged INTEGER DEFAULT  (strftime('%s', CURRENT_TIMESTAMP)*1000)," +
				
				//SYNC fields added to tbl
				"_syncOrigCreator TEXT," +
				"_syncCreatorContactId INTEGER NOT NULL DEFAULT 0," +
				"_syncOwnerContactId INTEGER," +
				"_syncServerId INTEGER," +
				"_syncRecordUuid TEXT," +

				"_syncDirty INTEGER NOT NULL DEFAULT 1," +
	            "_syncTimeChanged INTEGER NOT NULL DEFAULT 0," +
				"_syncTimeChangedSynced INTEGER NOT NULL DEFAULT 0," +
				
				"_syncResourceCreateStatus INTEGER NOT NULL DEFAULT 0," +
				"_syncResourceCreateMyId TEXT);" );
		// The INSERT ... SELECT that follows maps columns by position, so its 27 values must stay
		// in the same order as this CREATE TABLE. The new tbcnAndroidId receives the raw contact
		// id (0 when null) and tbcnAndroidSourceId the raw source id. The old Android id and
		// lookup key columns are not carried over.
		db.execSQL("CREATE INDEX tbcniAndroidId on tbtContacts (tbcnAndroidId)");

        //copy data to new tables
		db.execSQL("INSERT INTO tbtContacts SELECT _id,ifnull(tbcnSyncContactRawId,0),tbcnSyncContactRawSourceId,tbcnAndroidAccountName,tbcnAndroidAccountType,tbcnAndroidDataHashKey,tbcnDisplayName,tbcnAndroidData,tbcnAndroidDataVersion,tbcnInitials,tbcnSyncActive,tbcnSyncEmail,tbcnSyncContactGroupId,tbcnIsSyncedContact,tbcnActive,tbcnRecDateCreated,tbcnRecDateChanged,_syncOrigCreator,_syncCreatorContactId,_syncOwnerContactId,_syncServerId,_syncRecordUuid,_syncDirty,_syncTimeChanged,_syncTimeChangedSynced,_syncResourceCreateStatus,_syncResourceCreateMyId FROM tbtContacts_Backup;");

		// The backup is dropped only after its rows have been copied.
		db.execSQL("DROP TABLE tbtContacts_Backup;");

		//update views
		db.execSQL("DROP VIEW tbvContactsWithJobIdAggr");
		// The views are recreated so they read the new columns, such as tbcnAndroidDisplayName.
		// The aggregate view now lists tbcnAndroidId values, which hold raw contact ids after the
		// copy.
		db.execSQL("CREATE VIEW tbvContactsWithJobIdAggr AS SELECT tbcnJobId, count(*) AS contactCount, group_concat(tbcnAndroidId) AS contactIdList FROM tbvContactsWithJobId GROUP BY tbcnJobId;");

		db.execSQL("DROP VIEW tbvTasksByWho");
		db.execSQL("CREATE VIEW tbvTasksByWho AS SELECT tbtTasks.*, tbtContacts._id AS textId, ifnull(tbcnAndroidDisplayName, '<Me>') AS textValue FROM tbtTasks      LEFT JOIN tbtXref ON tbtXref.tbxrMasterId = tbtTasks._id             AND tbtXref.tbxrMasterName = 'tbtTasks' AND tbtXref.tbxrSlaveName = 'tbtTables' AND tbtXref.tbxrMasterSubName = 'TaskWho'      LEFT JOIN tbtTables ON tbtTables._id = tbtXref.tbxrSlaveId      LEFT JOIN tbtContacts ON tbtContacts._id = tbtTables.tbtbIntValue;");

		//match events, contacts and xref
		EventSyncManager.syncAndroidEventsFull(context, db, false, false, false);
		ContactSync.matchContacts(context, db, false, true, false, false);

		//remove orphans
		EventSyncManager.removeOrphanEvents(context, db, false);
		return;
	}		
	
//DB version 30
	private final static void createCompaniesTable(Context context, SQLiteDatabase db) {
		// Same trailing sync columns as the other synced tables. tbcoPaperSize defaults to 1 and
		// tbcoActive to 1.
		db.execSQL("CREATE TABLE tbtCompanies (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," +
				"tbcoName TEXT," +   		
				"tbcoDocDetails TEXT," +
				"tbcoPaperSize INTEGER NOT NULL DEFAULT 1," +

				"tbcoActive INTEGER NOT NULL DEFAULT 1," +
				"tbcoRecDateCreated INTEGER DEFAULT  (strftime('%s', CURRENT_TIMESTAMP)*1000)," +
	            "tbcoRecDateChanged INTEGER DEFAULT  (strftime('%s', CURRENT_TIMESTAMP)*1000),"+

				//SYNC fields added to TBL
				"_syncOrigCreator TEXT," +
				"_syncCreatorContactId INTEGER NOT NULL DEFAULT 0," +
				"_syncOwnerContactId INTEGER," + 
				"_syncServerId INTEGER," +
				"_syncRecordUuid TEXT," +

				"_syncDirty INTEGER NOT NULL DEFAULT 1," +
	            "_syncTimeChanged INTEGER NOT NULL DEFAULT 0," +
				"_syncTimeChangedSynced INTEGER NOT NULL DEFAULT 0);" );  

		return;
	}	
	
//DB version 31
	private final static void migrateSyncSetupAndJobItems(Context context, SQLiteDatabase db) {
		ArrayList<Long> oldIdList = new ArrayList<Long>();  //owner/creator contact ids found in tbtTables
		ArrayList<Long> newIdList = new ArrayList<Long>();
		
		// The order matters. dedupeSyncSetupRecords fills oldIdList and newIdList as parallel
		// lists, where index i maps old id i to new id i. updateTrackingUuids then maps the stage
		// filter against the deduplicated setup records, and remapOwnerContactIds finally applies
		// the pairs to every table.
		fixJobItemTypes(context, db);
		addSyncSetupColumnsAndViews(context, db);
		resetSyncAccountIfInvalid(context, db);
		dedupeSyncSetupRecords(context, db, oldIdList, newIdList);
		updateTrackingUuids(context, db);
		remapOwnerContactIds(context, db, oldIdList, newIdList);
		return;
	}

	private final static void fixJobItemTypes(Context context, SQLiteDatabase db) {
		ContentValues values = new ContentValues();
		values.put("tbjiItemType", 1);
		// Only first items (seq 0) still typed 0 become type 1. The flag passed after the null
		// argument is whether the row has owner id 0.
		Cursor cur = db.query("tbtJobItems", null, "tbjiItemType=0 AND tbjiSeqNum=0", null, null, null, null);
		while (cur.moveToNext()) {
			SyncDatabase.updateSynced(context, db, "tbtJobItems", values, "_id = " + cur.getLong(cur.getColumnIndexOrThrow("_id")), null, cur.getLong(cur.getColumnIndexOrThrow("_syncOwnerContactId")) == 0, false);
		}
		cur.close();
	}
	
	private final static void addSyncSetupColumnsAndViews(Context context, SQLiteDatabase db) {
		db.execSQL("ALTER TABLE tbtSyncContactSetup ADD COLUMN " + "tbssContactInitials" + " TEXT");
		db.execSQL("ALTER TABLE tbtSyncContactSetup ADD COLUMN " + "tbssSubsOnMe" + " INTEGER NOT NULL DEFAULT 0");
		db.execSQL("ALTER TABLE tbtSyncContactSetup ADD COLUMN " + "tbssSyncReadControl" + " TEXT");
		db.execSQL("ALTER TABLE tbtSyncContactSetup ADD COLUMN " + "_syncOwnerEmail" + " TEXT");
		// The old view is dropped and its query is recreated as
		// tbvMyValidSendSyncContactSetupRecords. The two other new views split setup records into
		// own ones (owner null or 0) and ones with a positive owner.
		db.execSQL("DROP VIEW tbvMyValidSyncContactSetupRecords");
		db.execSQL("CREATE VIEW tbvMyValidSendSyncContactSetupRecords AS SELECT * FROM tbtSyncContactSetup" + 
				" INNER JOIN tbtContacts ON tbtContacts._id = tbtSyncContactSetup.tbssContactId" + 
				" INNER JOIN tbtSyncContactGroups ON tbtSyncContactGroups._id = tbtSyncContactSetup.tbssContactGroupId" +
				" WHERE ifnull(tbtSyncContactSetup._syncOwnerContactId, 0) = 0;");
		db.execSQL("CREATE VIEW tbvMySyncContactSetupRecords AS SELECT * FROM tbtSyncContactSetup" + 
				" WHERE ifnull(tbtSyncContactSetup._syncOwnerContactId, 0) = 0;");
		db.execSQL("CREATE VIEW tbvSenderSyncContactSetupRecords AS SELECT * FROM tbtSyncContactSetup" + 
				" WHERE ifnull(tbtSyncContactSetup._syncOwnerContactId, 0) > 0;");
	}
	
	private final static void resetSyncAccountIfInvalid(Context context, SQLiteDatabase db) {
		//clear any synced saved stuff
		SharedPreferences prefs = SyncUtil.getPreferences(context);
		String accountEmail = prefs.getString("sync_account_name", null );
		// Any stored account name that AppUtils.isCommonEmailDomain rejects clears the account,
		// the sync switches, the cookie, the registration id and the pending sync flags, and then
		// its auth token is invalidated.
		if (! AppUtils.isCommonEmailDomain(accountEmail)) {
			prefs.edit().remove("sync_account_name")
				.remove("preferences_auto_sync_active")
				.remove("preferences_sync_active")
				.remove("sync_auth_cookie")
				.remove("sync_device_registration_id")
				.remove("sync_forced")
				.remove("sync_actions").commit();
			SyncUtil.invalidateAuthToken(context, accountEmail);
		}
	}
	
	private final static void dedupeSyncSetupRecords(Context context, SQLiteDatabase db, ArrayList<Long> oldIdList, ArrayList<Long> newIdList) {
		Cursor cur = db.query("tbtSyncContactSetup", null, null, null, null, null, null);
		// An empty tbtSyncContactSetup returns before the id lists are filled.
		// remapOwnerContactIds then maps only 0 to 0 and sends every other positive owner id to
		// its ELSE value.
		int rowCount = cur.getCount();
		cur.close();
		if (rowCount == 0) return; 
		
		String where;
		
		//keep the record with the highest confidence in each group
		ArrayList<Long> delIds = new ArrayList<Long>();
		// Rows arrive ordered by contact id, so each contact's records form one consecutive group.
		// A group is flushed when the contact id changes: its highest-scoring row is kept and the
		// rest are deleted.
		long maxConfidence = -1;
		long maxConfidenceId = 0;
		long curContactId = -1;
		cur = db.query("tbvMySyncContactSetupRecords", null, null, null, null, null, "tbssContactId");
		while (cur.moveToNext()) {
			long rowId = cur.getLong(cur.getColumnIndexOrThrow("_id"));
			long contactId = cur.getLong(cur.getColumnIndexOrThrow("tbssContactId"));
			if (contactId != curContactId) {
				// Groups with a single record have nothing to delete.
				if (delIds.size() > 1) {
					where = "_id" + " IN (" + TextUtils.join(",", delIds) + ")" + " AND " + "_id" + " != " + maxConfidenceId;
					SyncDatabase.deleteSynced(context, db, "tbtSyncContactSetup", where, (String[])null, true, false);
				}
				delIds.clear();
				maxConfidence = -1;
				maxConfidenceId = 0;
				curContactId = contactId;
			}
			delIds.add(rowId);
			int confidence = 0;
			String email = cur.getString(cur.getColumnIndexOrThrow("tbssContactEmail"));
			// Scores are 5000 for a common email domain, 1000 for active, 1000 for sync active, 50
			// for receive active and 10 for send active. Example: a record with all five scores
			// 7060, and one with only a common domain and receive active scores 5050. On equal
			// scores the first row seen wins, because the test is strictly greater.
			confidence += AppUtils.isCommonEmailDomain(email) ? 5000 : 0;
			confidence += cur.getInt(cur.getColumnIndexOrThrow("tbssActive")) == 1 ? 1000 : 0;
			confidence += cur.getInt(cur.getColumnIndexOrThrow("tbssSyncActive")) == 1 ? 1000 : 0;
			confidence += cur.getInt(cur.getColumnIndexOrThrow("tbssReceiveActive")) == 1 ? 50 : 0;
			confidence += cur.getInt(cur.getColumnIndexOrThrow("tbssSendActive")) == 1 ? 10 : 0;
			if (confidence > maxConfidence) {
				maxConfidence = confidence;
				maxConfidenceId = cur.getLong(cur.getColumnIndexOrThrow("_id"));
			}
			
		}
		cur.close();
		
		//get final delete opperation
		if (delIds.size() > 1) {
        	where = "_id" + " IN (" + TextUtils.join(",", delIds) + ") AND " + "_id" + " != " + maxConfidenceId;
			// The last group never sees a contact id change, so it is flushed here after the loop.
			SyncDatabase.deleteSynced(context, db, "tbtSyncContactSetup", where, (String[])null, true, false);
		}
		
		//collect the owner and creator contact ids in use
		cur = db.rawQuery("SELECT _syncOwnerContactId, _syncCreatorContactId FROM tbtTables GROUP BY _syncOwnerContactId, _syncCreatorContactId", null);
		while (cur.moveToNext()) {
			Long ownerCid = cur.getLong(0);
			if (ownerCid != null && ownerCid > 0 && ! oldIdList.contains(ownerCid)) oldIdList.add(ownerCid);
			ownerCid = cur.getLong(1);
			if (ownerCid != null && ownerCid > 0 && ! oldIdList.contains(ownerCid)) oldIdList.add(ownerCid);
		}
		cur.close();
		
		
		// When a contact id has no setup record, queryLong returns this fixed value as its new id.
		// The same value also seeds the kept id in the email pass below.
		long selfId = 888888L;

		newIdList.clear();
		
		//map each contact id to its sync setup record id
		for (long contactId: oldIdList) {
			// newIdList[i] is the setup record _id for oldIdList[i]. Example: old ids [12, 40],
			// where only contact 12 has a setup record (record 3), give new ids [3, 888888].
			long cur_id = JobQueries.queryLong(db, "tbtSyncContactSetup", "_id", "tbssContactId = " + contactId, selfId);
			newIdList.add(cur_id);
		}
		
		//delete the records without a valid email that are not in use
		cur = db.query("tbtSyncContactSetup", null, null, null, null, null, null);
		while (cur.moveToNext()) {
			long rowId = cur.getLong(cur.getColumnIndexOrThrow("_id"));
			String email = cur.getString(cur.getColumnIndexOrThrow("tbssContactEmail"));
			// A record survives if its email has a common domain or if it is the mapped target of
			// an owner id. The flag passed on delete is whether the record has owner id 0.
			if (! AppUtils.isCommonEmailDomain(email) && ! newIdList.contains(rowId)) {
				where = "_id" + " = " + rowId;
				SyncDatabase.deleteSynced(context, db, "tbtSyncContactSetup", where, (String[])null, cur.getLong(cur.getColumnIndexOrThrow("_syncOwnerContactId")) == 0, false);
			}
		}
		cur.close();
		
		//now clean out the duplicates by email
		cur = db.query("tbvMySyncContactSetupRecords", null, null, null, null, null, "tbssContactEmail");
		// The start value only forces a new group on the first row. Rows ordered by email group
		// identical addresses, and rows with a null email form one group, because TextUtils.equals
		// treats two nulls as equal.
		String curEmail = "^^^";
		delIds.clear();
		maxConfidence = -1;
		maxConfidenceId = selfId;
		while (cur.moveToNext()) {
			String email = cur.getString(cur.getColumnIndexOrThrow("tbssContactEmail"));
			if (! TextUtils.equals(email, curEmail)) {
				if (delIds.size() > 1) {
					where = "_id" + " IN (" + TextUtils.join(",", delIds) + ")" + " AND " + "_id" + " != " + maxConfidenceId;
					SyncDatabase.deleteSynced(context, db, "tbtSyncContactSetup", where, (String[])null, true, false);
				}
				delIds.clear();
				maxConfidence = -1;
				maxConfidenceId = selfId;
				curEmail = email;
				
			}
			delIds.add(cur.getLong(cur.getColumnIndexOrThrow("_id")));
			// Scores in the email pass are 10000 for being referenced in newIdList, 1000 for
			// active, 1000 for sync active, 300 for an existing linked contact, 50 for receive
			// active and 10 for send active. Example: a referenced but inactive record with an
			// existing contact scores 10300. It beats an unreferenced record with every other flag
			// set, which scores 2360.
			int confidence = 0;
			// The lookup passes a Long, matching the Long values held in newIdList.
			confidence += newIdList.contains(cur.getLong(cur.getColumnIndexOrThrow("_id"))) ? 10000 : 0;
			confidence += cur.getInt(cur.getColumnIndexOrThrow("tbssActive")) == 1 ? 1000 : 0;
			confidence += cur.getInt(cur.getColumnIndexOrThrow("tbssSyncActive")) == 1 ? 1000 : 0;
			confidence += JobQueries.queryLong(db, "tbtContacts", "_id", "_id" + "=" + cur.getLong(cur.getColumnIndexOrThrow("tbssContactId")), 0) > 0 ? 300 : 0;  	 //the contact exists
			confidence += cur.getInt(cur.getColumnIndexOrThrow("tbssReceiveActive")) == 1 ? 50 : 0;
			confidence += cur.getInt(cur.getColumnIndexOrThrow("tbssSendActive")) == 1 ? 10 : 0;
			if (confidence > maxConfidence) {
				maxConfidence = confidence;
				maxConfidenceId = cur.getLong(cur.getColumnIndexOrThrow("_id"));
			}
		}
		cur.close();

		//get final delete opperation
		if (delIds.size() > 1) {
        	where = "_id" + " IN (" + TextUtils.join(",", delIds) + ") AND " + "_id" + " != " + maxConfidenceId;
			// Final flush for the last email group, as in the contact pass.
			SyncDatabase.deleteSynced(context, db, "tbtSyncContactSetup", where, (String[])null, true, false);
		}
		
		//prefix the sync values with the active flags
		ContentValues values = new ContentValues();
		cur = db.query("tbvMySyncContactSetupRecords", null, null, null, null, null, null);
		while (cur.moveToNext()) {
			values.clear();
			int groupActive = cur.getInt(cur.getColumnIndexOrThrow("tbssActive"));
			int syncActive = cur.getInt(cur.getColumnIndexOrThrow("tbssSyncActive"));
			int sendActive = cur.getInt(cur.getColumnIndexOrThrow("tbssSendActive"));
			String syncValue = cur.getString(cur.getColumnIndexOrThrow("_syncValue"));
			String syncValueSynced = cur.getString(cur.getColumnIndexOrThrow("_syncValueSynced"));
		
			// Both sync values get the three active flags put in front, each followed by
			// ServerConsts.SEPARATOR1. Null values are left alone, and a row is written only if at
			// least one value changed. Example: active 1, sync 1, send 0 and value V give 1, 1, 0
			// and V joined by the separator.
			if (syncValue != null) values.put("_syncValue", groupActive + ServerConsts.SEPARATOR1 + syncActive + ServerConsts.SEPARATOR1 + 
					sendActive + ServerConsts.SEPARATOR1 + syncValue);
			if (syncValueSynced != null) values.put("_syncValueSynced", groupActive + ServerConsts.SEPARATOR1 + syncActive + ServerConsts.SEPARATOR1 + 
					sendActive + ServerConsts.SEPARATOR1 + syncValueSynced);
			if (values.size() > 0) {	
				SyncDatabase.updateSynced(context, db, "tbtSyncContactSetup", values, "_id" + " = " + cur.getLong(cur.getColumnIndexOrThrow("_id")), null, false, false);
			}
		}
		
		cur.close();
		
		//set the owner email and record uuid
		String myAccountEmail = SyncUtil.getPreferences(context).getString("sync_account_name", null);
		// Own records get the account name as owner email and the account name, a dash and the
		// contact email as uuid. Records with a positive owner use their original creator instead,
		// with the account name after the dash. String.valueOf turns a missing account name into
		// the text "null".
		db.execSQL("UPDATE tbtSyncContactSetup SET _syncOwnerEmail = ?,      _syncRecordUuid = ? || '-' || tbssContactEmail" +
				" WHERE ifnull(_syncOwnerContactId, 0) = 0", new Object[]{String.valueOf(myAccountEmail), String.valueOf(myAccountEmail)});
		db.execSQL("UPDATE tbtSyncContactSetup SET _syncOwnerEmail = _syncOrigCreator,      _syncRecordUuid = _syncOrigCreator || '-' || ?" +
				" WHERE ifnull(_syncOwnerContactId, 0) > 0", new Object[]{String.valueOf(myAccountEmail)});
		
		//get initials for each contact
		cur = db.query("tbtSyncContactSetup", null, null, null, null, null, null);
		while (cur.moveToNext()) {
			values.clear();
			long contactId = cur.getLong(cur.getColumnIndexOrThrow("tbssContactId"));
			// Initials are copied from the contact each setup record points to, one record at a
			// time. The owner-0 flag is passed on the update.
			String initials = JobQueries.queryStringArgs(db, "tbtContacts", "tbcnInitials", "_id = " + contactId, null);
			values.put("tbssContactInitials", initials);
			SyncDatabase.updateSynced(context, db, "tbtSyncContactSetup", values, "_id" + " = " + cur.getLong(cur.getColumnIndexOrThrow("_id")), null, cur.getLong(cur.getColumnIndexOrThrow("_syncOwnerContactId")) == 0, false);
		}
		cur.close();
		
		//update server marker for the records already on the server
		cur = db.query("tbvMySyncContactSetupRecords", null, null, null, null, null, null);
		while (cur.moveToNext()) {
			long clientLastTransId = cur.getLong(cur.getColumnIndex("tbssSyncedTransId"));
			String syncedEmail = cur.getString(cur.getColumnIndex("tbssContactEmailSynced"));
			// Only own records with a synced transaction id above 0 get a packed Sender in
			// tbssSyncReadControl. The contact id serves as both the current and the synced
			// contact id.
			if (clientLastTransId > 0) { 		
				values.clear();
				ServerConsts.Sender sender = new ServerConsts.Sender();
				sender.email = cur.getString(cur.getColumnIndex("tbssContactEmail"));
				sender.clientSetupId = cur.getLong(cur.getColumnIndex("_id"));
				sender.clientSetupUuid = cur.getString(cur.getColumnIndex("_syncRecordUuid"));
				sender.clientContactId = cur.getLong(cur.getColumnIndex("tbssContactId"));
				sender.clientLastTransId = clientLastTransId;
				sender.clientSyncedType = cur.getLong(cur.getColumnIndex("tbssCanView"));
				sender.clientSyncedEmail = syncedEmail;
				sender.clientSyncedContactId = sender.clientContactId;
				sender.initServerData();
				
				values.put("tbssSyncReadControl", sender.pack());
				SyncDatabase.updateSynced(context, db, "tbtSyncContactSetup", values, "_id" + " = " + cur.getLong(cur.getColumnIndexOrThrow("_id")), null, false, false);
			}			
		}
		cur.close();

	}
	
	private final static void updateTrackingUuids(Context context, SQLiteDatabase db) {
		ContentValues values = new ContentValues();
		String myAccountEmail = SyncUtil.getPreferences(context).getString("sync_account_name", null);
		
		// Every property uuid becomes the account name, a dash and the key with ':' replaced by
		// '-'. Example: account "acct" and key "a:b" give "acct-a-b". The loop below writes the
		// same value again for each row through SyncDatabase.updateSynced.
		db.execSQL("UPDATE tbtProperties SET _syncRecordUuid = ? || '-' || replace(tbprKey, ':', '-')", new Object[]{String.valueOf(myAccountEmail)});

		Cursor cur = db.query("tbtProperties", null, null, null, null, null, null);
		while (cur.moveToNext()) {
			values.clear();
			values.put("_syncRecordUuid", myAccountEmail + "-" + cur.getString(cur.getColumnIndex("tbprKey")).replace(":", "-"));
			SyncDatabase.updateSynced(context, db, "tbtProperties", values, "_id" + " = " + cur.getLong(cur.getColumnIndexOrThrow("_id")), null, false, false);
		}
		cur.close();

		//replace the contact ids in the stages filter with the sync setup ids
		SharedPreferences appSharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Entries are 'id:value' pairs separated by ';'. Entries with id 0 are kept as they are,
		// and others get the setup record _id for that contact. Malformed entries, and entries
		// whose contact has no setup record, are dropped. Example: "0:5;42:7", with contact 42 at
		// setup record 3, becomes "0:5;3:7".
		String jobItemsFilterV1 = appSharedPrefs.getString("preferences_job_stages_filter_v2", null);
		if (jobItemsFilterV1 != null && jobItemsFilterV1.trim().length() > 0) {
			String[] stages = jobItemsFilterV1.split(";");
			String jobItemsFilterV2 = "";
			for (String s: stages) {
				String[] s1 = s.split(":");
				if (s1.length == 2 && AppUtils.isDecimal(s1[0])) {
					long contactId = Long.valueOf(s1[0]);
					if (contactId == 0) {
						if (jobItemsFilterV2.length() > 0) jobItemsFilterV2 += ";";
						jobItemsFilterV2 += s;
					} else {
						long id = JobQueries.queryLong(db, "tbtSyncContactSetup", "_id", "tbssContactId = " + contactId, -1);
						if (id >= 0) {
							if (jobItemsFilterV2.length() > 0) jobItemsFilterV2 += ";";
							jobItemsFilterV2 += id + ":" + s1[1]; 
						}
					}
				}
			}
			// The value is written back even when every entry was dropped, which leaves an empty
			// string.
			appSharedPrefs.edit().putString("preferences_job_stages_filter_v2", jobItemsFilterV2).commit();
		}
	}

	private final static void remapOwnerContactIds(Context context, SQLiteDatabase db, ArrayList<Long> oldIdList, ArrayList<Long> newIdList) {
		//now remap all owner ids to the new ones
		ArrayList<String> ownerCids = new ArrayList<String>();
		// The CASE keeps 0 as 0, maps each old id to the new id at the same index and sends any
		// other value to the ELSE value. Example: old [12, 40] and new [3, 888888] give "WHEN 0
		// THEN 0 WHEN 12 THEN 3 WHEN 40 THEN 888888 ELSE 7777777 END".
		String caseString = " WHEN 0 THEN 0";
		for (int i=0; i<oldIdList.size(); i++) {
			caseString += " WHEN " + String.valueOf(oldIdList.get(i)) + " THEN " + String.valueOf(newIdList.get(i));
		}
		caseString += " ELSE " + 7777777 + " END ";  //value when the lookup fails
		
		//update ownerids
		Cursor cur1 = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table'", null);
		while (cur1.moveToNext()) {
			String tableName = cur1.getString(0);
			List<String> columnNames = etbSyncService.getTableColumns(db, tableName, true);
			ownerCids.clear();

			if (columnNames.contains("_syncCreatorContactId")) ownerCids.add("_syncCreatorContactId");
			if (columnNames.contains("_syncOwnerContactId"))   ownerCids.add("_syncOwnerContactId");
			if (columnNames.contains("tbcdOwnerId"))   ownerCids.add("tbcdOwnerId");
			if (columnNames.contains("tbcvOwnerId"))   ownerCids.add("tbcvOwnerId");
			if (columnNames.contains("tbslChangedByContactId"))   ownerCids.add("tbslChangedByContactId");
			if (columnNames.contains("tbsdChangedByContactId"))   ownerCids.add("tbsdChangedByContactId");
			
			if (ownerCids.size() > 0) {
				String where = "";
				String updateSet = "";
				for (int i=0; i<ownerCids.size(); i++) {
					String ownerCid = ownerCids.get(i);
					if (updateSet.length() > 0) { 
						updateSet += ", ";
						where += " OR ";
					}
					// Each matching column gets the same CASE over ifnull(column, 0), so a NULL in
					// a row that qualifies through another column becomes 0. All assignments in
					// one UPDATE read old values, so no id is mapped twice. Rows whose listed
					// columns are all null or 0 are not touched.
					updateSet += ownerCid + " = CASE ifnull(" + ownerCid + ",0) " + caseString;
					where += "ifnull(" + ownerCid + ",0)>0";
				}
				db.execSQL("UPDATE " + tableName + " SET " + updateSet +
						" WHERE " + where);
			}
		} 
		cur1.close();
		
	}
//DB version 32
	private final static void migrateTimelineViews(Context context, SQLiteDatabase db) {
		db.execSQL("DROP VIEW tbvContactTimeLine");
		db.execSQL("ALTER TABLE tbtSyncLogDisplay ADD COLUMN " + "tbsdTableSubName" + " TEXT");
		// Task types below 100 count as tasks and types 100 to 199 as notes. Types of 200 and
		// above appear in neither view.
		db.execSQL("CREATE VIEW tbvTasksTasks AS SELECT * FROM tbtTasks WHERE tbtsType < 100;");
		db.execSQL("CREATE VIEW tbvTasksNotes AS SELECT * FROM tbtTasks WHERE tbtsType BETWEEN 100 AND 199;");
		// The three steps after the schema changes rework CF.JobItemDetails, the navigation
		// preferences and the task optional-field setting.
		updateJobItemDetails(context, db);
		renameNavBarItems(context, db);
		updateTaskOptionalFields(context, db);
	}

//DB 32
	public static void updateJobItemDetails(Context context, SQLiteDatabase db) {
		ContentValues values = new ContentValues();
		// This follows the pattern of the job details conversion, for CF.JobItemDetails. The local
		// definition is created only when queryLong finds none (-1), and its uuid is derived from
		// the local JobItemWho row with its own suffix.
		String whereClause = "ifnull(_syncOwnerContactId,0) = 0 AND tbtbTableName = '" + "CF.JobItemDetails" + "'";
		long tableRecordId = JobQueries.queryLong(db, "tbtTables", "_id", whereClause, -1L);
		if (tableRecordId < 0) {
			etbPrefsJobSectionFields.saveJobItemDetails(context, db);
			//move over xref
			String taskWhoUuid = JobQueries.queryString(db, "tbtTables", "_syncRecordUuid", 
					"ifnull(_syncOwnerContactId,0) = 0 AND tbtbTableName = 'JobItemWho' AND tbtbIntValue = 0");
			if (taskWhoUuid != null) {
				values.clear();
				values.put("_syncRecordUuid", taskWhoUuid + "xDB32x");
				db.update("tbtTables", values, whereClause, null);
			}
		}
		
		//convert preinstalled details
		whereClause = "ifnull(_syncOwnerContactId,0) != 0 AND tbtbTableName = '" + "CF.JobItemDetails" + "'";
		// Rows owned by other contacts have their text written as value options under the custom
		// name JobItemDetails. Rows with null text are skipped.
		Cursor cur = db.query("tbtTables", null, whereClause, null, null, null, null);
		while (cur.moveToNext()) {
			String strVal = cur.getString(cur.getColumnIndexOrThrow("tbtbTextValue"));
			if (strVal != null) {
				long ownerId = cur.getLong(cur.getColumnIndexOrThrow("_syncOwnerContactId"));
				etbPrefsJobSectionFields.writeValueOptions(db, ownerId, "JobItemDetails", strVal, false);  
			}
		}
		cur.close();
	}

//DB 32
	public static void renameNavBarItems(Context context, SQLiteDatabase db) {
		// This opens the package's default preferences file by name with MODE_MULTI_PROCESS, the
		// same file that PreferenceManager's default preferences use.
		SharedPreferences appSharedPrefs = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_MULTI_PROCESS); 

		// Three separators replace the older ':', '::' and ':::' levels, in that order: field
		// level, entry level and side level. None of them contains a regex metacharacter, so split
		// matches each one literally.
		String SECTIONS_SEPARATION =":L~:2:~R:";
		String SECTIONS_SEPARATION2 =":L~:3:~R:";
		String SECTIONS_SEPARATION3 =":L~:4:~R:";
		
		String navPref = "preferences_nav_bar_jobs";  
		String items;
		String itemsSection = null;
		String noteSection = null;
		String navBarJobs = appSharedPrefs.getString(navPref, null);
		if (navBarJobs != null && navBarJobs.trim().length() > 0) {
			// A value already in the new format splits on the side separator. A one-token value
			// containing ':::' is treated as the old format. Nothing is rewritten unless there are
			// at least two sides and the left side contains '::'.
			String[] token = navBarJobs.split(SECTIONS_SEPARATION3);
			if (token.length == 1 && navBarJobs.contains(":::")) token = navBarJobs.split(":::") ;  //older separator
			if (token.length > 1 && token[0].contains("::")) {
				//update Right hand side of section rule
				StringBuilder builder = new StringBuilder(1000);
				String[] token2 = token[1].split(SECTIONS_SEPARATION2, -1); //2nd level sections split, right side
				for (int i=0; i<token2.length; i++) {
					// Right-side names equal to "to do", ignoring case and outer spaces, become
					// "Reminders".
					if (token2[i] != null && "to do".equals(token2[i].trim().toLowerCase(Locale.ENGLISH))) token2[i] = "Reminders";
					if (i>0) builder.append(SECTIONS_SEPARATION2);
					builder.append(token2[i]);
				}
				items = builder.toString();
				//update Left side of section rule, remember the Items and Note tabs
				builder = new StringBuilder(1000);
				String[] token3 = token[0].split("::");   
				for (int i=0; i<token3.length; i++) {
					if (i>0) builder.append(SECTIONS_SEPARATION2);
					// Left entries are converted by turning each ':' into the field separator.
					// Example: "Items:1:2" becomes "Items:L~:2:~R:1:L~:2:~R:2". The converted
					// Items and Note entries are kept for the job-items pass below.
					builder.append(token3[i].replaceAll(":", SECTIONS_SEPARATION));
					String[] tab = token3[i].split(":", -1);
					if (tab[0] != null) {
						 if (tab[0].equals("Items")) itemsSection = token3[i].replaceAll(":", SECTIONS_SEPARATION);
						 else if (tab[0].equals("Note")) noteSection = token3[i].replaceAll(":", SECTIONS_SEPARATION);
							 
					}
				}
				// The value is rebuilt from the left and right sides only, so any further side
				// after the right one is dropped.
				items = builder.toString() + SECTIONS_SEPARATION3 + items; //new token is left:right 
				appSharedPrefs.edit().putString(navPref, items).commit();
			}
		}

		navPref = "preferences_nav_bar_job_items";  
		items = null;
		navBarJobs = appSharedPrefs.getString(navPref, null);
		if (navBarJobs != null && navBarJobs.trim().length() > 0) {
			String[] token = navBarJobs.split(SECTIONS_SEPARATION3);
			if (token.length == 1 && navBarJobs.contains(":::")) token = navBarJobs.split(":::") ;  //older separator
			if (token.length > 1 && token[0].contains("::")) {
				//update Right hand side of section rule
				StringBuilder builder = new StringBuilder(1000);
				String[] token2 = token[1].split(SECTIONS_SEPARATION2, -1); //2nd level sections split, right side
				for (int i=0; i<token2.length; i++) {
					if (token2[i] != null && "to do".equals(token2[i].trim().toLowerCase(Locale.ENGLISH))) token2[i] = "Reminders";
					if (i>0) builder.append(SECTIONS_SEPARATION2);
					builder.append(token2[i]);
					
					// "Sub Items" and "Notes" are inserted right after the first right-side name.
					if (i==0) {
						builder.append(SECTIONS_SEPARATION2);
						builder.append("Sub Items");
						builder.append(SECTIONS_SEPARATION2);
						builder.append("Notes");
					}
				}
				items = builder.toString();
				
				//update Left side of section rule, insert the Items and Note tabs
				builder = new StringBuilder(1000);
				String[] token3 = token[0].split("::");   
				for (int i=0; i<token3.length; i++) {
					if (i>0) builder.append(SECTIONS_SEPARATION2);
					String[] tab = token3[i].split(":", -1);
					// The fifth field is a tab index. Before the first entry whose index is above
					// 0, the Items and Note entries saved by the job pass are inserted once each.
					// That entry's index, and every later positive one, is raised by 2. Example:
					// index 1 becomes 3. If the job pass found neither entry, only the indexes
					// shift. A non-numeric fifth field throws and aborts the upgrade.
					if (tab.length > 4) {
						int tabIndex = Integer.valueOf(tab[4]);
						if (tabIndex > 0) {
							if (itemsSection != null) {
								builder.append(itemsSection);
								builder.append(SECTIONS_SEPARATION2);
								itemsSection = null;
							}
							if (noteSection != null) {
								builder.append(noteSection);
								builder.append(SECTIONS_SEPARATION2);
								noteSection = null;
							}
							tabIndex += 2;
							tab[4] = "" + tabIndex;
						}
					}
					for (int j=0; j<tab.length; j++) {
						if (j>0) builder.append(SECTIONS_SEPARATION);
						builder.append(tab[j]);
					}
					
				}
				// The rebuilt left side and right side are joined with the side separator, as in
				// the job pass.
				builder.append(SECTIONS_SEPARATION3);
				builder.append(items);
				items = builder.toString(); //new token is left:right 
				appSharedPrefs.edit().putString(navPref, items).commit();
			}
		}		
        
	}

//DB 32
	public static void updateTaskOptionalFields(Context context, SQLiteDatabase db) {
		 //check which optional fields the last 25 tasks use and write to the settings
		Cursor cur = db.rawQuery("SELECT Max(tbtsWho) AS tbtsWho, Max(tbtsTags) AS tbtsTags, Max(tbtsPriority) AS tbtsPriority, Max(tbtsNotes) AS tbtsNotes" +
				" FROM (SELECT CASE WHEN tbtsWho is null THEN 0 ELSE 1 END AS tbtsWho," +
	        "         CASE WHEN tbtsTags is null THEN 0 ELSE 1 END AS tbtsTags," +
	        "         CASE WHEN tbtsPriority = 0 THEN 0 ELSE 1 END AS tbtsPriority," +
	        "         CASE WHEN tbtsNotes is null THEN 0 ELSE 1 END AS tbtsNotes" +
		        " FROM tbtTasks WHERE ifnull(_syncCreatorContactId,0) = 0 ORDER BY tbtsRecDateCreated DESC LIMIT 25)", null);
		// The inner query turns each of the 25 newest own tasks into 0/1 flags. Priority counts
		// when it is non-zero, and the other fields count when they are non-null. The outer Max
		// reports whether any of those tasks uses each field, and the result has four characters
		// in the order who, tags, priority, notes. Example: tasks using only who and priority give
		// "1010".
		if (cur.moveToFirst()) {
			String optionalFields = (cur.getInt(0) == 1 ? "1" : "0") + (cur.getInt(1) == 1 ? "1" : "0") + (cur.getInt(2) == 1 ? "1" : "0") + (cur.getInt(3) == 1 ? "1" : "0");
			PreferenceManager.getDefaultSharedPreferences(context).edit().putString("preferences_task_optional_fields", optionalFields).commit();
		}
		cur.close();

	}
	
//DB 33
	private final static void addFileCloudColumns(Context context, SQLiteDatabase db) {
		// All new file columns are nullable and have no default, so existing rows read NULL in
		// each of them.
		db.execSQL("ALTER TABLE tbtFiles ADD COLUMN tbflFileMd5 TEXT");
		db.execSQL("ALTER TABLE tbtFiles ADD COLUMN tbflCloudType TEXT");
		db.execSQL("ALTER TABLE tbtFiles ADD COLUMN tbflCloudKey TEXT");
		db.execSQL("ALTER TABLE tbtFiles ADD COLUMN tbflCloudStatus TEXT");
		db.execSQL("ALTER TABLE tbtFiles ADD COLUMN tbflCloudLocalStatus TEXT");
		db.execSQL("ALTER TABLE tbtFiles ADD COLUMN tbflThumbnail BLOB");
		db.execSQL("ALTER TABLE tbtFiles ADD COLUMN tbflSearchableText TEXT");
		
		db.execSQL("ALTER TABLE tbtSyncDeleted ADD COLUMN tbdlFilesCloudType TEXT");
		db.execSQL("ALTER TABLE tbtSyncDeleted ADD COLUMN tbdlFilesCloudKey TEXT");
		return;
	}
	
//DB 34
	private final static void createHistoryTable(Context context, SQLiteDatabase db) {
		// Dropping first lets this step run even when tbtHistory already exists.
		db.execSQL("DROP TABLE IF EXISTS tbtHistory");
		db.execSQL("CREATE TABLE tbtHistory (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," +
				"tbhsClassName TEXT," +
				"tbhsRecordId INTEGER," +
				"tbhsInstanceId INTEGER," +
				"tbhsTabPosition INTEGER," +
				"tbhsIsFinished INTEGER," +  
				
				"tbhsIntent TEXT," +  
				"tbhsInstanceState TEXT," +  
				"tbhsScreenshot BLOB," +  
				"tbhsAppVersionCode INTEGER DEFAULT 0)");  
		return;
	}

//DB 35
	public static void seedSyncContactGroups(Context context, SQLiteDatabase db) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		//move the task optional fields to separate settings
		if (! prefs.contains("preferences_task_use_who")) {
			// Runs only once, because after the split the who flag exists and this block is
			// skipped. A value shorter than four characters falls back to "0000", so every
			// substring below stays in range. Example: "1010" sets who and priority to true and
			// tags and notes to false, and then the combined key is removed.
			String optionsFromPrefs = prefs.getString("preferences_task_optional_fields", "0000");
			if (optionsFromPrefs.length() < 4) optionsFromPrefs = "0000";
			prefs.edit()
				.putBoolean("preferences_task_use_who", "1".equals(optionsFromPrefs.substring(0, 1)))
				.putBoolean("preferences_task_use_tags", "1".equals(optionsFromPrefs.substring(1, 2)))
				.putBoolean("preferences_task_use_priority", "1".equals(optionsFromPrefs.substring(2, 3)))
				.putBoolean("preferences_task_use_notes", "1".equals(optionsFromPrefs.substring(3, 4)))
				.remove("preferences_task_optional_fields")
				.commit();
		}
		//delete the groups not in use
		db.execSQL("DELETE FROM " + "tbtSyncContactGroups" + " WHERE _id NOT IN(" +
                "SELECT " + "tbssContactGroupId" + " FROM " +	"tbtSyncContactSetup" + 
                  " WHERE " + "tbssContactGroupId" + " IS NOT NULL" +
                  " GROUP BY " + "tbssContactGroupId" +
           ");" );		
		//mark the old ones and add the new
		db.execSQL("UPDATE " + "tbtSyncContactGroups" + " SET " + "tbsgName" + " = " + "tbsgName" + " || ' (Old 4W Role)'");
		// The DELETE above removed groups that no setup record references. Its IS NOT NULL filter
		// matters because a NULL in a NOT IN list makes the test unknown for every row, which
		// would delete nothing. Every remaining group then got the ' (Old 4W Role)' suffix, and
		// these seven inserts add the new groups, each stamped in milliseconds.
		db.execSQL("INSERT INTO tbtSyncContactGroups(tbsgName, tbsgReceiveActive, tbsgSendActive, tbsgCanView, tbsgCanEdit, tbsgCanFinancials, _syncTimeChanged) VALUES (" +
						 "'Partner/Admin',                1, 1, " +  2 + ", " +  2 + ", " +  2 + 
						 ", (strftime('%s', CURRENT_TIMESTAMP)*1000) );");
		db.execSQL("INSERT INTO tbtSyncContactGroups(tbsgName, tbsgReceiveActive, tbsgSendActive, tbsgCanView, tbsgCanEdit, tbsgCanFinancials, _syncTimeChanged) VALUES (" +
						 "'Trusted Employee - All',       1, 1, " +  2 + ", " +  2 + ", " +  0 +
						 ", (strftime('%s', CURRENT_TIMESTAMP)*1000) );");
		db.execSQL("INSERT INTO tbtSyncContactGroups(tbsgName, tbsgReceiveActive, tbsgSendActive, tbsgCanView, tbsgCanEdit, tbsgCanFinancials, _syncTimeChanged) VALUES (" +
						 "'Trusted Employee - Relevant',  1, 1, " +  1 + ", " +  2 + ", " +  0 + 
						 ", (strftime('%s', CURRENT_TIMESTAMP)*1000) );");
		db.execSQL("INSERT INTO tbtSyncContactGroups(tbsgName, tbsgReceiveActive, tbsgSendActive, tbsgCanView, tbsgCanEdit, tbsgCanFinancials, _syncTimeChanged) VALUES (" +
						 "'Collaborator',                 1, 1, " +  1 + ", " +  1 + ", " +  2 + 
						 ", (strftime('%s', CURRENT_TIMESTAMP)*1000) );");
		db.execSQL("INSERT INTO tbtSyncContactGroups(tbsgName, tbsgReceiveActive, tbsgSendActive, tbsgCanView, tbsgCanEdit, tbsgCanFinancials, _syncTimeChanged) VALUES (" +
						 "'Collaborator (No Finances)',   1, 1, " +  1 + ", " +  1 + ", " +  0 + 
						 ", (strftime('%s', CURRENT_TIMESTAMP)*1000) );");
		db.execSQL("INSERT INTO tbtSyncContactGroups(tbsgName, tbsgReceiveActive, tbsgSendActive, tbsgCanView, tbsgCanEdit, tbsgCanFinancials, _syncTimeChanged) VALUES (" +
						 "'Client/Follower',              1, 1, " +  1 + ", " +  0 + ", " +  0 + 
						 ", (strftime('%s', CURRENT_TIMESTAMP)*1000) );");
		// 'Employer' is the only group inserted with send active 0, and the only one with all
		// three permission values at 0.
		db.execSQL("INSERT INTO tbtSyncContactGroups(tbsgName, tbsgReceiveActive, tbsgSendActive, tbsgCanView, tbsgCanEdit, tbsgCanFinancials, _syncTimeChanged) VALUES (" +
						 "'Employer',                     1, 0, " +  0 + ", " +  0 + ", " +  0 + 
						 ", (strftime('%s', CURRENT_TIMESTAMP)*1000) );");
	}

//DB 36
	public static void createChatTables(Context context, SQLiteDatabase db) {
		db.execSQL("CREATE TABLE tbtChatGroups (_id INTEGER  PRIMARY KEY AUTOINCREMENT NOT NULL," +
				"tbcgType INTEGER," +
				"tbcgUuid TEXT NOT NULL," +
				"tbcgName TEXT," +
				"tbcgMembers TEXT NOT NULL," +
				"tbcgAdmins TEXT NOT NULL," +   
				"tbcgAlertType INTEGER NOT NULL DEFAULT 0," +
				"tbcgActive INTEGER NOT NULL DEFAULT 1," +
				"tbcgRecDateCreated INTEGER DEFAULT  (strftime('%s', CURRENT_TIMESTAMP)*1000)," +
	            "tbcgRecDateChanged INTEGER DEFAULT  (strftime('%s', CURRENT_TIMESTAMP)*1000)," +
				//SYNC fields added to tbl
				"_syncOrigCreator TEXT," +
				"_syncCreatorContactId INTEGER NOT NULL DEFAULT 0," +
				"_syncOwnerContactId INTEGER," + 
				"_syncServerId INTEGER," +
				"_syncRecordUuid TEXT," +
	
				"_syncDirty INTEGER NOT NULL DEFAULT 1," +
	            "_syncTimeChanged INTEGER NOT NULL DEFAULT 0," +
				"_syncTimeChangedSynced INTEGER NOT NULL DEFAULT 0)" );
		
		db.execSQL("CREATE TABLE tbtChatMessages (_id INTEGER  PRIMARY KEY AUTOINCREMENT NOT NULL," +
				"tbcmPartyType INTEGER," +
				"tbcmPartyId INTEGER," +
				"tbcmMessageType INTEGER NOT NULL DEFAULT 0," +
				"tbcmContentType INTEGER NOT NULL DEFAULT 0," +
				
				"tbcmCreatorEmail TEXT NOT NULL," +
				"tbcmActOnEmail TEXT," +
				
				"tbcmText TEXT," +
				"tbcmTime INTEGER," +
				"tbcmExtraInfo TEXT," +
								
				"tbcmStatus TEXT," +
				
				"tbcmViewed INTEGER NOT NULL DEFAULT 0," +
				"tbcmViewedTime INTEGER NOT NULL DEFAULT 0," +

							
				"tbcmAlertState INTEGER NOT NULL DEFAULT 0," +

				"tbcmServerTime INTEGER NOT NULL DEFAULT 0," +
															
				"tbcmActive INTEGER NOT NULL DEFAULT 1," +
				"tbcmRecDateCreated INTEGER DEFAULT  (strftime('%s', CURRENT_TIMESTAMP)*1000)," +
				"tbcmRecDateChanged INTEGER DEFAULT  (strftime('%s', CURRENT_TIMESTAMP)*1000),"+
				
				
				//SYNC fields added to tbl
				"_syncOrigCreator TEXT," +
				"_syncCreatorContactId INTEGER NOT NULL DEFAULT 0," +
				"_syncOwnerContactId INTEGER," + 
				"_syncServerId INTEGER," +
				"_syncRecordUuid TEXT," +
	
				"_syncDirty INTEGER NOT NULL DEFAULT 1," +
	            "_syncTimeChanged INTEGER NOT NULL DEFAULT 0," +
				"_syncTimeChangedSynced INTEGER NOT NULL DEFAULT 0," +
				"_syncViewedSynced INTEGER NOT NULL DEFAULT 0)" );  
		// The view created next uses the party columns. Type 0 looks up a chat group and type 1 a
		// job item with the same id, and any other type yields 0. A missing party gives NULL, and
		// the partyId > 0 filter drops both NULL and 0, so only messages whose party exists are
		// left.
		db.execSQL("CREATE INDEX tbcmiPartyTypePartyId on tbtChatMessages (tbcmPartyType, tbcmPartyId)");
		
		//only messages whose party still exists
		db.execSQL("CREATE VIEW tbvValidChatMessages AS SELECT *,    (CASE tbcmPartyType        WHEN 0 THEN (SELECT tbtChatGroups._id FROM tbtChatGroups WHERE tbtChatGroups._id = tbtChatMessages.tbcmPartyId)        WHEN 1 THEN (SELECT tbtJobItems._id FROM tbtJobItems WHERE tbtJobItems._id = tbtChatMessages.tbcmPartyId)        ELSE 0    END) AS partyId FROM tbtChatMessages WHERE partyId > 0");

		db.execSQL("CREATE TABLE tbtChatC2dm (_id INTEGER  PRIMARY KEY AUTOINCREMENT NOT NULL," +
				"tbccSender TEXT," +   
				"tbccMessage TEXT)" );
		// The file and deleted-record tables get the chat party columns, and tbtSyncLog gets a
		// session id that defaults to 0.
		db.execSQL("ALTER TABLE tbtFiles ADD COLUMN tbflChatPartyType TEXT");  
		db.execSQL("ALTER TABLE tbtFiles ADD COLUMN tbflChatGroupUuid TEXT"); 
		db.execSQL("ALTER TABLE tbtSyncDeleted ADD COLUMN tbdlChatPartyType TEXT");  
		db.execSQL("ALTER TABLE tbtSyncDeleted ADD COLUMN tbdlChatGroupUuid TEXT");  
		db.execSQL("ALTER TABLE tbtSyncLog ADD COLUMN tbslSessionId INTEGER NOT NULL DEFAULT 0");
		
		// Adds the Chat tab to the saved job navigation layout. This writes preferences, which are
		// not part of the upgrade transaction.
		addChatNavItem(context, db);
		
	}

//DB 36
	public static void addChatNavItem(Context context, SQLiteDatabase db) {
		SharedPreferences appSharedPrefs = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_MULTI_PROCESS); 
		String navPref = "preferences_nav_bar_jobs";  
		String navBarJobs = appSharedPrefs.getString(navPref, null);
		if (navBarJobs != null && navBarJobs.trim().length() > 0) {
			// Only a value with exactly one side separator is changed. Once the trailing "36" part
			// is appended the value has three parts, so running this again leaves it alone.
			String[] token = navBarJobs.split(":L~:4:~R:");  
			if (token.length == 2) {
				//add the Chat tab
				String[] tabs = token[1].split(":L~:3:~R:", -1);
				String newNavBarJobs;
				// With six right-side tabs, "Chat" is simply appended to the right side. Otherwise
				// a new left entry for Chat is added after the existing left entries, with fixed
				// field values and its location set to the number of right-side tabs, and Chat is
				// appended on the right as well. Example: five tabs give location 5.
				if (tabs.length == 6) {
					newNavBarJobs = navBarJobs + ":L~:3:~R:" + "Chat";
				} else {
					int locationIndex = tabs.length; 
					StringBuilder builder = new StringBuilder(100);
					builder.append(":L~:3:~R:");
					builder.append("Chat");
					builder.append(":L~:2:~R:");
					builder.append("-12303292");
					builder.append(":L~:2:~R:");
					builder.append("1");
					builder.append(":L~:2:~R:");
					builder.append("1");
					builder.append(":L~:2:~R:");
					builder.append("" + locationIndex);
					newNavBarJobs = token[0] + builder.toString() + ":L~:4:~R:" + token[1] + ":L~:3:~R:" + "Chat";
				}
				newNavBarJobs += ":L~:4:~R:" + "36";   //DB upgrade count
				appSharedPrefs.edit().putString(navPref, newNavBarJobs).commit();
			}
		}
	}
}
