/*
 * Gates and routes the app's launch. onCreate first checks that a content provider with the
 * calendar authority exists and that some activity can pick contacts, then installs a process-wide
 * crash handler, then branches on intent extras to backup, restore, dashboard or startup-screen
 * launches. A plain launch runs a fixed chain: new-version dialog, then old-calendar dialog, then
 * an async database upgrade if needed, then startMainScreen. Each dialog's OK handler clears the
 * shared dialog field and posts the next step on the handler. startMainScreen migrates media
 * folders, schedules background matching and ratings, and starts the calendar or the chosen
 * startup screen. Every child is started for a result, and any result finishes this activity.
 */
package com.belvemex.onthejob;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.support.v7.app.AlertDialog;
import android.util.TypedValue;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.belvemex.calendar22.CalendarAuthority;
import com.belvemex.onthejob.dashboard.etbDash;
import com.belvemex.onthejob.dashboard.etbDashSyncLog;
import com.belvemex.onthejob.items.etbTimeline;
import com.belvemex.onthejob.ratings.RatingsHelper;
import com.belvemex.onthejob.sync.SyncUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;

/**
 * Each launch path ends by starting a child for a result or by finishing, and onActivityResult
 * finishes this activity whenever a child returns.
 */
public class etbMain extends BaseActivity {
	
	/**
	 * It is static, so the crash handler is installed once per process even when this activity is
	 * created again. It holds the handler that was in place before, which is used when the restart
	 * path itself throws.
	 */
	static private Thread.UncaughtExceptionHandler defaultExceptionHandler = null; 

	private Context context;
	private ProgressDialog progressDialog;
	/**
	 * The checkbox dialog now on screen. The OK listeners read its checkbox through this field,
	 * and it is set to null before the next step of the startup chain runs.
	 */
	private AlertDialog dialog;
	/**
	 * Set only in the plain-launch branch. It is written to preferences on first run, or when the
	 * user unchecks "show again", and compared with the stored value to decide whether to show the
	 * version dialog.
	 */
	private int versionCode;
	/**
	 * Created when the activity is constructed, so its posts and delayed runnables run on the main
	 * thread.
	 */
	private Handler handler = new Handler();
	/**
	 * Set just before showNewVersionDialog. It keeps the version dialog hidden when no version
	 * code has been stored yet, so a fresh install sees no release notes.
	 */
	private boolean startupPending;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    
	    context = etbMain.this;
		
	    // The two compatibility checks run before the crash handler is installed. If either fails,
	    // it shows a message whose OK finishes the activity, and onCreate returns early.
	    etbApplication.loadDrawerPictures(this);
	    if(!checkCalendarProvider())
	    	return;
	    if(!checkContactsSupport())
	    	return;
	    
		// Override uncaught exception handler to send error reports
		if(defaultExceptionHandler == null){
			defaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
			Thread.setDefaultUncaughtExceptionHandler(
				new Thread.UncaughtExceptionHandler() {
					@Override
					public void uncaughtException(Thread thread, Throwable exception) {
						try {
							exception.printStackTrace();
							// commit writes synchronously, so the crash flag is stored before the
							// process is killed a few lines below.
							SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(etbMain.this);
							p.edit().putBoolean("preferences_app_crashed", true).commit();
							FlurryLogger.logEvent("uncaughtException");
							
							// Restart the app
							{
							// The relaunch carries the after-crash extra, which the routing below
							// handles by finishing at once. CLEAR_TOP with NEW_TASK clears
							// whatever sits above an existing instance of this activity.
							Intent ttt = new Intent(context, etbMain.class);
							ttt.putExtra("etb_extra_start_after_crash", true);
							ttt.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
							etbMain.this.startActivity(ttt);
							}
							
							// Send error report
							AppUtils.sendErrorReport(context, "UncaughtExceptionHandler", null, null);
							
						    // On the success path the process ends here, so nothing after the
						    // report request runs.
						    android.os.Process.killProcess(android.os.Process.myPid());
						    System.exit(10);
						} catch (Exception e) {
							e.printStackTrace();
							FlurryLogger.logEvent("uncaughtExceptionException");
							// If the flag write, relaunch or report throws, the original exception
							// is passed to the handler that was installed before this one.
							defaultExceptionHandler.uncaughtException(thread, exception);
						}
					}
				}
			);

		}
		
		// The extras are tested in a fixed order and only the first true one acts. For example, an
		// intent carrying both the backup and restore extras starts only the backup.
		Intent intent = getIntent();
		if (intent.getBooleanExtra("etb_extra_start_backup", false)) {
			Intent backupIntent = new Intent(this, etbBackup.class);
			backupIntent.putExtra("etb_extra_start_backup", true);
			// The request codes 1, 2 and 3 are not told apart: onActivityResult finishes this
			// activity for any of them.
			startActivityForResult(backupIntent, 2);
			this.overridePendingTransition(0, 0);
		}
		else if (getIntent().getBooleanExtra("etb_extra_start_restore", false)) {
			String backupFilePath = getIntent().getStringExtra("etb_extra_backup_file_path");
			Intent restoreIntent = new Intent(this, etbRestore.class);
			restoreIntent.putExtra("etb_extra_start_restore", true);
			restoreIntent.putExtra("etb_extra_backup_file_path", backupFilePath);
			startActivityForResult(restoreIntent, 3);
			this.overridePendingTransition(0, 0);
		}
		else if(getIntent().getBooleanExtra("etb_extra_start_after_crash", false))
		{
			// A relaunch after a crash closes straight away without repeating the startup chain.
			finish();
		}
		else if(getIntent().getBooleanExtra("etb_extra_start_finish_app", false))
		{
			finish();
		}
		else if(getIntent().getBooleanExtra("etb_extra_start_new_window", false))
		{
		    	startStartupScreen();
		}
		else if(getIntent().getBooleanExtra("etb_extra_start_new_dashboard", false))
		{
			startActivityForResult(new Intent(context, etbDash.class), 1);
		}
		else
		{
			// The code that showNewVersionDialog compares with the value stored in preferences.
			versionCode = 29100073;
			startupPending = true;
			// Runs before the dialog chain starts, so later steps read preferences already cleaned
			// by this call.
			AppUtils.removeIllegalCharsFromPrefs(context);
			showNewVersionDialog();
			
			// Show the pending sync count as the launcher icon badge
		    try {		    	
		    	int syncTaskCount = 0;
				// The badge shows the pending sync count only while sync is active, otherwise 0.
				// Any exception from the badge call is swallowed, so it never stops startup.
				if (SyncUtil.getPreferences(context).getBoolean("preferences_sync_active", false)) {
					syncTaskCount = etbDashSyncLog.getPendingSyncCount(context);					
				}
		        me.leolin.shortcutbadger.ShortcutBadger.applyCount(context, syncTaskCount);
		    }
		    catch (Exception e){
		    }
		}
	}

	/**
	 * Builds "Version " plus the package versionName, for example "Version 1.0". If the package
	 * lookup fails it returns the fallback text instead.
	 */
	public static String getVersionText(Context context) {
		String newVerNum = "";
		String newVersionText = "New version information";
		try {
			newVerNum = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			newVersionText = "Version " + newVerNum;
		}
		catch (PackageManager.NameNotFoundException e) {
		}
		return newVersionText;
	}

	/**
	 * First step of the plain-launch chain. It shows the release notes when needed; otherwise it
	 * goes straight to startUpgradeOrMain, skipping the old-calendar dialog.
	 */
	private void showNewVersionDialog() {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogif, int which) {
				if (which == DialogInterface.BUTTON_POSITIVE) {
					CheckBox checkbox = (CheckBox)dialog.findViewById(R.id.etbDialogCheckbox);
					// Unchecking stores the current code, so the dialog stays hidden until
					// versionCode rises. Leaving the box checked keeps the lower stored value, so
					// the notes show again on the next launch.
					if (!checkbox.isChecked()) {
						prefs.edit().putInt("preferences_show_new_version_msg", versionCode).commit();
					}
					// Posting defers the next dialog until this click callback has returned.
					handler.post(new Runnable() {
						@Override
						public void run() {
							dialog = null;
							showOldCalendarDialog();
						}
					});
				}
			}
		};
		
		// Worked cases: stored 0 means less than versionCode, but startupPending requires a stored
		// value above 0, so no dialog appears. Stored 1 shows the dialog. A stored value equal to
		// versionCode shows nothing.
		int lastVersionCode = prefs.getInt("preferences_show_new_version_msg", 0);
		boolean showDialog = lastVersionCode < versionCode;
		if (showDialog  &&  startupPending)
			showDialog = lastVersionCode > 0;
		// Without this write, a first run would leave 0 stored and the notes would never show
		// after later upgrades.
		if (lastVersionCode == 0) // First run: store the current version without showing the notes
			prefs.edit().putInt("preferences_show_new_version_msg", versionCode).commit();
		if (showDialog) {
			String newVersionText = getVersionText(this);
			String releaseNotes = getReleaseNotes();
			
			// The dialog is not cancelable, so OK is the only way forward, and only OK continues
			// the startup chain. The checkbox starts checked, so by default the notes show again.
			dialog = AppUtils.showCheckboxMessageDialog(context, newVersionText, releaseNotes, "Show this message again?", okListener);
			dialog.setCancelable(false);
			CheckBox checkbox = (CheckBox)dialog.findViewById(R.id.etbDialogCheckbox);
			checkbox.setChecked(true);
			TextView txv = (TextView)dialog.findViewById(R.id.etbDialogCheckboxText);
			txv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			txv = (TextView)dialog.findViewById(R.id.etbDialogText);
			txv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		}
		else {
			startUpgradeOrMain();
		}
	}
	
	/**
	 * Second step of the chain. It shows a notice when either of two package names is installed
	 * and the preference still allows it; otherwise it moves on to startUpgradeOrMain.
	 */
	private void showOldCalendarDialog() {
		DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (which == DialogInterface.BUTTON_POSITIVE) {
					// The click parameter is also called dialog, so the field is reached through
					// etbMain.this.
					CheckBox checkbox = (CheckBox)etbMain.this.dialog.findViewById(R.id.etbDialogCheckbox);
					if (!checkbox.isChecked()) {
						try {
							SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
							SharedPreferences.Editor edit = prefs.edit();
							edit.putBoolean("preferences_show_old_calendar_msg", false);
							edit.commit();							
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					handler.post(new Runnable() {
						@Override
						public void run() {
							etbMain.this.dialog = null;
							startUpgradeOrMain();								
						}
					});
				}
			}
		};
		
		boolean detected = false;
		boolean showDialog = false;
		String oldTitle = null;
		String oldText = null;
		try {
			// Each package is looked up separately, and finding either one sets detected.
			getPackageManager().getPackageInfo("com.belvemex.onthejob.android.calendar21", 0);
			detected = true;
		}
		catch (PackageManager.NameNotFoundException e) {
		}
		try {
			getPackageManager().getPackageInfo("com.belvemex.onthejob.android.calendar22", 0);
			detected = true;
		}
		catch (PackageManager.NameNotFoundException e) {
		}
		if (detected) {
			try {
				// The title needs this app's own versionName. If that lookup throws, showDialog
				// stays false and the chain goes on without the notice.
				PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
				showDialog = prefs.getBoolean("preferences_show_old_calendar_msg", true);
				oldTitle = "Version " + packageInfo.versionName;
				oldText = "New version information:\n\notj Calendar is now included as part of this application.\n" +
					"You should uninstall the old otj Calendar app that you previously downloaded.\n\n" +
					"NOTE: Make sure you do not uninstall this application.\n\n" +
					"To uninstall the old otj Calendar, go to Phone Settings > Applications > Manage Application. " +
					"Select otj Calendar and choose Uninstall.";
			}
			catch (PackageManager.NameNotFoundException e) {
			}
		}
		if (showDialog) {
			// Unlike the version dialog this one stays cancelable. Cancelling it skips the OK
			// path, which stores the checkbox, but still goes on to startUpgradeOrMain.
			dialog = AppUtils.showCheckboxMessageDialog(context, oldTitle, oldText, "Show this message again?", onClickListener);
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialogif) {
					etbMain.this.dialog = null;
					startUpgradeOrMain();
				}
			});
			CheckBox checkbox = (CheckBox)dialog.findViewById(R.id.etbDialogCheckbox);
			// Checked by default, so the notice keeps appearing until the user unchecks it and
			// taps OK.
			checkbox.setChecked(true);
		}
		else {
			startUpgradeOrMain();
		}
	}
	
	/**
	 * Third step of the chain. It runs the database upgrade off the main thread when one is
	 * needed; otherwise it starts the main screen directly.
	 */
	private void startUpgradeOrMain() {
		if (OnTheJobDbHelper.needsUpgrade(context)) {
			DatabaseUpgradeTask upgradeTask = new DatabaseUpgradeTask();
			upgradeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
		else {
			startMainScreen();
		}
	}
	
	/**
	 * Runs the upgrade on the thread pool with a progress dialog. In onUpgradeResult, 0 opens the
	 * main screen, 2 finishes, 1 shows a backup-failure message and any other value shows an
	 * upgrade-failure message; OK on either message finishes the activity.
	 */
	private class DatabaseUpgradeTask extends AsyncTask<Object, Void, Integer> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = new ProgressDialog(context);
			progressDialog.setIndeterminate(true);
			progressDialog.setMessage("New version database upgrade is in progress.\n\nThis may take a few minutes.");
			// Cancelling only closes the progress dialog; the task keeps running, which is why
			// onUpgradeResult checks for null and isShowing before dismissing.
			progressDialog.setCancelable(true);
			progressDialog.show();
		}

		@Override
		protected Integer doInBackground(Object... params) {
			return runUpgrade(params);
		}

		@Override
		protected void onPostExecute(Integer result) {
			onUpgradeResult(result);
		}

		protected Integer runUpgrade(Object... params) {
			return OnTheJobDbHelper.runUpgrade(context, true);
		}
		
		protected void onUpgradeResult(Integer result) {
			if (progressDialog != null  &&  progressDialog.isShowing()) {
				progressDialog.dismiss();
				progressDialog = null;
			}
			// Examples: 0 opens the main screen, 2 closes this activity, 1 picks the backup
			// message and 5 picks the generic failure message.
			if (result == 0)
				startMainScreen();
			else if (result == 2) {
				etbMain.this.finish();
			}
			else {
				String message = (result == 1) ? "Backup before database upgrade FAILED!\n\nPlease check SD card" : "Database upgrade FAILED!\n\nPlease contact 4W support";
				AppUtils.showMessageDialog(context, "4W Job Manager", message, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						etbMain.this.finish();
					}
				});
			}
		}
	}
	
	/**
	 * Final step of the chain, also reached directly when no upgrade is needed. Media folders are
	 * migrated before any screen is started.
	 */
	private void startMainScreen() {
		
		// media folder migration
		migrateMediaFolders();

		// Start background matching and ratings after a delay
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				EventSyncManager.startEventMatchingInBackground(context);
				ContactSync.startMatchInBackground(context);
				RatingsHelper.startRatingsService(context);
			}
		}, 15000);
		
		((etbApplication)getApplication()).registerObservers();
		 
		// Keep the app directory out of the media gallery
		String nomediaFilePath = AppUtils.getAppDataDirectory() + "/.nomedia";
		// An empty file named .nomedia tells Android media scanners to skip the app data
		// directory. Failures are only printed.
		File file = new File(nomediaFilePath);
		if (!file.exists()) {
			try {
				file.getParentFile().mkdirs();
				FileOutputStream out = new FileOutputStream(file);
				out.close();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}

		// The calendar extra sends the user to the calendar launch activity instead of the startup
		// screen.
		if (getIntent().getBooleanExtra("etb_extra_start_calendar", false)) {
			Intent intent = new Intent(this, com.belvemex.calendar22.LaunchActivity.class);
			intent.putExtra("etb_extra_start_calendar", true);
			this.startActivityForResult(intent, 1);
		}
		else {
			startStartupScreen();
		}
	}

	/** Starts the screen the startup preference names. */
	private void startStartupScreen() {
		// A null intent means the stored choice matched no case. The user sees a toast and the
		// preference is reset to the default, so the next launch uses the default screen.
		Intent intent = createStartupIntent(this);
		if (intent == null) {
			Toast.makeText(this, "Screen selection not supported", Toast.LENGTH_SHORT).show();
			resetStartupScreen();
		}
		else
	    this.startActivityForResult(intent, 1);
	}

	/**
	 * Parses the startup-screen preference as an int and maps 0 to 6 to a screen. Cases 3 and 4
	 * open the same calendar class and differ only in the action, VIEW or TIME_TICK. For example,
	 * "2" gives the timeline; any other number leaves the intent null.
	 */
	public static Intent createStartupIntent(Activity activity) {
		Intent intent = null;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
			String iconLayoutValue = prefs.getString("preferences_startup_screen", activity.getResources().getString(R.string.preferences_startup_screen_default));
	    	int icon = Integer.parseInt(iconLayoutValue);
	    	switch (icon) {
	    		case 0 :
			    	intent = new Intent(activity, etbJobListActivity.class);
			    	break;
	    		case 1 :
			    	intent = new Intent(activity, etbClientList.class);
					break;
	    		case 2 :
			    	intent = new Intent(activity, etbTimeline.class);
					break;
	    		case 3 :
	    			intent = new Intent(Intent.ACTION_VIEW);
			    	intent.setClass(activity, com.belvemex.calendar22.etbCalMain.class);
					break;
	    		case 4 :
			    	intent = new Intent(Intent.ACTION_TIME_TICK);
			    	intent.setClass(activity, com.belvemex.calendar22.etbCalMain.class);
					break;
	    		case 5 :
			    	intent = new Intent(activity, etbTaskList.class);
					break;
	    		case 6 :
			    	intent = new Intent(activity, etbDash.class);
					break;
		    }
	    	return intent;
	}

	private void resetStartupScreen() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(etbMain.this);
		SharedPreferences.Editor edit = prefs.edit();
		// Writes the resource default back, so createStartupIntent finds a known value on the next
		// launch.
		edit.putString("preferences_startup_screen", getResources().getString(R.string.preferences_startup_screen_default));
		edit.commit();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    	// Every request and result code ends here, so closing the child screen also closes
	    	// this launcher.
	    	this.finish();
	}

	/**
	 * Looks for a content provider whose authority matches CalendarAuthority. A null list gives
	 * false; an exception during the scan leaves result at its initial true.
	 */
	private boolean checkCalendarProvider() {
		String authority = CalendarAuthority.getAuthority();
		boolean result = true;
		try {
			List<ProviderInfo> list = getPackageManager().queryContentProviders(null, 0, 0);
			boolean found = false;
			if (list != null) {
				for (ProviderInfo pi: list) {
					if (authority.equals(pi.authority)) {
						found = true;
						break;
					}
				}
			}
			result = found;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		if (!result) {
			AppUtils.showMessageDialog(context, "Device Not Compatible", "4W Job Manager cannot run.\n\n" +
					"A Google Calendar must be present on this device.", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					etbMain.this.finish();
				}
			});
		}

		return result;
	}

	/**
	 * Compatible only if some activity resolves a contacts ACTION_PICK intent; otherwise it shows
	 * the incompatibility message.
	 */
	private boolean checkContactsSupport() {
		boolean result = false;
		Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
		PackageManager packageManager = context.getPackageManager();
		ResolveInfo resolveInfo = packageManager.resolveActivity(intent, 0);
		if (resolveInfo != null)
			result = true;
		if (!result) {
			// No Google Contacts support
			AppUtils.showMessageDialog(context, "Device Not Compatible", "4W Job Manager cannot run.\n\n" +
					"A standard Google Contacts support must be present on this device.", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					etbMain.this.finish();
				}
			});
		}
		return result;
	}

	/**
	 * Voice notes move first, then job pictures. Each may finish the activity on failure.
	 */
	private void migrateMediaFolders() {
		migrateVoiceNotes();
		migrateJobPictures();
	}
	
	/**
	 * Moves the notes directory under the voice directory, giving voice/notes. It runs only when
	 * the old directory exists and the new one is missing or empty.
	 */
	private void migrateVoiceNotes() {
		String oldDirName = AppUtils.getAppDataDirectory() + "/data/media/notes";
		File oldDir = new File(oldDirName);
		String newDirName = AppUtils.getAppDataDirectory() + "/data/media/voice";
		File newDir = new File(newDirName);

		// Rename old directory only if new one is empty or does not exist
		if (oldDir.exists() &&
			(! newDir.exists()  ||  newDir.list().length == 0)) {

			try {

				// Check that new root exists or can be created
				if (!AppUtils.ensureParentDirectory(etbMain.this, newDirName + "/a.a", true)) {
					finish();
					return;
				}

				// Move old directory into the new one
				if (! oldDir.renameTo(new File(newDir, oldDir.getName()))) {
					AppUtils.showError(etbMain.this, "Could not rename voice notes to new locaion");
					finish();
					return;  
				}

				// Delete old root if it is empty
				oldDir = new File(oldDirName);
				if (oldDir.exists()  &&  oldDir.list().length == 0) {
					oldDir.delete();
				}
			}
			catch (Exception e) {
				AppUtils.showError(etbMain.this, "Could not move voice notes to new locaion");
				finish();
				return;  
			}
		}
	}

	/**
	 * Walks jobs/<name>/<name> picture directories. For each non-empty, numeric-named item
	 * directory it finds or inserts a job item row, then moves the directory to
	 * jobitems/<id/1000>/<id>. Empty job and root directories are deleted afterwards.
	 */
	private void migrateJobPictures() {
		String oldDirName = AppUtils.getAppDataDirectory() + "/data/media/pictures/jobs";
		File oldDir = new File(oldDirName);
		String oldSubDirName;
		if (! oldDir.exists()  ||
			! oldDir.isDirectory())
			return;
		String newDirName = AppUtils.getAppDataDirectory() + "/data/media/pictures/jobitems";
		
		SQLiteDatabase db = JobQueries.getDatabase(context);
		for (String jobIdString : Arrays.asList(oldDir.list())) {
			oldSubDirName = oldDirName + "/" + jobIdString;
			File oldSubDir = new File(oldSubDirName);
			if (oldSubDir.exists()  &&
				oldSubDir.isDirectory()) {
				for (String jobItemIdString : Arrays.asList(oldSubDir.list())) {
					File oldJobItemDir = new File(oldDirName + "/" + jobIdString + "/" + jobItemIdString);
					if (! oldJobItemDir.exists()  ||
						! oldJobItemDir.isDirectory())
						continue;
					// Skip empty directories
					if (oldJobItemDir.list().length == 0)
						continue; 
					// Only numeric ids may be used in the query
					if (! jobItemIdString.matches("-?\\d+"))
						continue;
					Long jobItemId = null;
					// Selects the row whose tbjiJobId equals the directory name and whose
					// tbjiSeqNum is 0. The same clause is reused for the update.
					String where = "tbjiJobId = " + jobItemIdString + "  AND  tbjiSeqNum = 0";
					Cursor cursor = db.query("tbtJobItems", null, where, null, null, null, null);
					// If a row exists, its id is used and its picture flag is set to 1 when it is
					// not already 1. Otherwise a row of item type 1 is inserted with the flag set,
					// and insert returns its row id.
					if (cursor.moveToFirst()) {
						jobItemId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
						Long hasPictures = cursor.getLong(cursor.getColumnIndexOrThrow("tbjiHasPictures"));
						if (hasPictures != 1) {
							ContentValues values = new ContentValues();
							values.put("tbjiHasPictures", 1L);
							db.update("tbtJobItems", values, where, null);
						}
					}
					else {
						ContentValues values = new ContentValues();
						values.put("tbjiJobId", Long.valueOf(jobItemIdString));
						values.put("tbjiItemType", 1);
						values.put("tbjiHasPictures", 1L);
						jobItemId = db.insert("tbtJobItems", null, values);
					}
					oldSubDirName = oldDirName + "/" + jobIdString + "/" + jobItemIdString;
					File oldPicturesDir = new File(oldSubDirName);
					// Long division buckets items by thousands: an id of 12345 gives 12, so the
					// target is jobitems/12/12345.
					Long dirNumInt = jobItemId / 1000;
					String dirNumStr = dirNumInt.toString(); 
					String newItemDirName = newDirName + "/" + dirNumStr + "/" + jobItemId.toString();
					File newDir = new File(newItemDirName);

					try {

						// Check that new root exists or can be created
						if (!AppUtils.ensureParentDirectory(etbMain.this, newItemDirName + "/a.a", true)) {
							finish();
							return;
						}

						// Move pictures to the new job item directory
						if (! oldPicturesDir.renameTo(newDir)) {
							AppUtils.showError(etbMain.this, "Could not rename voice notes to new locaion");
							finish();
							return;  
						}

						// Delete old directory if it is empty
						if (oldPicturesDir.exists()  &&  oldPicturesDir.list().length == 0) {
							oldPicturesDir.delete();
						}
					}
					catch (Exception e) {
						AppUtils.showError(etbMain.this, "Could not move voice notes to new locaion");
						finish();
						return;  
					}
				} // for job item dirs
			}

			// Delete job sub directory if it is empty
			if (oldSubDir.exists()  &&  oldSubDir.isDirectory()  &&  oldSubDir.list().length == 0) {
				oldSubDir.delete();
			}
		} // for job folders

		// Delete old jobs directory if it is empty
		oldDir = new File(oldDirName);
		if (oldDir.exists()  &&  oldDir.list().length == 0) {
			oldDir.delete();
		}
	}

	/**
	 * Static text shown in the new-version dialog, with the newest release first.
	 */
	public static String getReleaseNotes() {
		return			"New version information:\n\n" +
				"R2.9.2:\n" +
				"1. Allow to change the sync account to a previously used one.\n\n\n" +

				"R2.9.1:\n" + 
				"1. Updated to meet the recent Google development platform requirements.\n\n" +
				"2. Added drag-and-drop to job items list.\n\n" +
				"3. Added option to check or uncheck all check list items in a reminder.\n\n\n" +

				"R2.9:\n" + 
				"1. Added job, contact and group chat.\n\n\n" +

				"R2.8.5:\n" +
				"1. Added an option to include pictures in a job PDF.\n\n" +
				"2. Added an icon in job form: Allows you to fully expand (and contract) long text fields, e.g. show more than 5 lines for each note.\n\n" +
				"3. Added more default sync roles and expanded the help documentation.\n\n\n" +

				"R2.8.4:\n" + 
				"1. Enabled Checklist for Reminder. Checklist can also be added as a Custom Field. For example, you can use this as a job or job item Punch List.\n\n\n" + 

				"R2.8.3:\n" + 
				"1. Added web, phone and email automated hyperlinks to many text fields including custom text fields.\n" + 
				"e.g. type a web address in a text field, when clicked, opens the internet site in your browser.\n\n" +
				"2. Enhanced reminder list, e.g. Group by job option.\n\n" +
				"3. Call client or workers directly from the job or job item list - just long-press on a list item.\n\n\n" + 

				"R2.8.2:\n" +
				"1. Added Recent History in main menu.\n\n" +
				"2. Incorporated the app settings menu into the main menu.\n\n\n" +

				"R2.8.1:\n" +
				"1. Added search to Reminder List.\n\n" +
				"2. Minor bug fixes.\n\n\n" +

				"R2.8:\n\n" +
				"New:\n" +
				"1. Sync is now free for users. Go to Sync-> Getting Started for information on terms and conditions.\n\n" +
				"2. Sync: You can now upload an encrypted version of synced pictures, file attachments etc. to the user's Google Drive. " +
				"This allows up to 15GB free storage.\n\n" +
				"3. Job Items - You can now:\n" +
				"     - add own custom fields.\n" +
				"     - add notes.\n" +
				"     - change job item type.\n\n" +
				"Changed:\n" +
				"1. Improved job item tree UI. You can also show job item sub-items under the job item itself.\n\n" +
				"2. Now you have the option to convert a reminder to a job item (Note: The reminder must already be part of a job).\n\n" +
				"3. 'To Dos' have been renamed 'Reminders' and some fields are now optional, e.g. Who.\n\n" +
				"4. 'Tags' have been renamed 'Labels'.\n\n\n" +

				"R2.7.2:\n" +
				"1. Support for new Android version.\n\n" +
				"2. Minor bug fixes.\n\n\n" +

				"R2.7.1:\n" +
				"1. Added an option to move a To Do task to a job item.\n\n" +
				"2. Support for Android 6.0.\n\n" +
				"3. Upgraded Android development platform and added a 4W account. New permissions required: READ/WRITE CALL_LOG and AUTHENTICATE_ACCOUNTS.\n\n" + 
				"4. More changes to improve user experience.\n\n\n" +

				"R2.7.0.2:\n" +
				"1. Resolved a sync server issue introduced by Google on July 18th, 2015.\n\n\n" +

				"R2.7:\n" +
				"1. Added distinct view and edit modes for job screen.\n\n" +
				"2. Added an option to move/copy job item and its children to another job.\n\n" +
				"3. Added an option to sort job list by description.\n\n" +
				"4. Added an option to add To Do/Schedule/Time to job items directly from a job's item list.\n\n\n" +

				"R2.6.1:\n" +
				"1. Allow access to main menu from entry forms.\n\n\n" +

				"R2.6:\n" +
				"1. Aligned UI with latest Android style.\n\n" +
				"2. Support for Android 5.1.\n\n" +
				"3. Improved performance.\n\n\n" +

				"R2.5.5:\n" +
				"1. Job List: Added an option to sort by custom fields.\n\n" +
				"2. Time and Mileage entry:\n" +
				"   - Added a field to enter 'Break' time.\n" +
				"   - Added 'Today' and 'Now' buttons to date/time selection. (Android 4.0 or higher)\n\n" +
				"3. Included event description in job PDF.\n\n\n" +

				"R2.5.4:\n" +
				"1. New feature: From the job menu, you can now create a PDF showing the details of a job.\n\n" +
				"2. New feature: Use 4W to create a client group in your email/contacts account from which you can export your client list, email a group of clients and more.\n" +
				"To create your client group: from the 4W main screen menu->Enable More Features->Create 4W Clients Group.\n\n" +
				"3. Some changes to improve user experience.\n\n\n" +

				"R2.5.3:\n" +
				"This is a maintenance release which includes Google libraries update and bug fixes.\n\n\n" +

				"R2.5.2:\n" +
				"1. New feature for Sync setup: You can query user's sync status.\n\n" +
				"2. Sync performance improvement.\n\n\n" + 

				"R2.5.1:\n" +
				"1. New Autocomplete feature for Job and Job Item description, To do description and Notes.\n\n\n" + 

				"R2.5.0.x:\n" + 
				"1. From a calendar event, you can add it to a job or create a new job for it.\n\n" + 
				"2. From a To Do task, you can add it to or detach it from a job.\n\n" + 
				"3. Improved handling of non-Google accounts in sync.\n\n" + 
				"4. Many enhancements to To Do tasks plus a new preference setting for the default task reminder time.\n\n" + 
				"5. Many more smaller improvements and bug fixes.\n\n\n" + 

				"R2.4.1:\n" + 
				"1. New job export feature.\n" + 
				"To export, open a job, tap the menu button and select 'Export Job'.\n\n" + 
				"2. Job list: Group jobs by custom fields (Custom fields of type 'List').\n\n" + 
				"3. If you have more than one 'Who' for a job, a primary 'Who' can now be set. This primary 'Who' shows in the job list.\n\n\n" + 

				"R2.4.0:\n" + 
				"NOTE: The 4W Calendar launcher icon has been removed. As a result, you may need to recreate the Home Screen's 4W shortcut icon.\n\n" + 
				"New and changed in this version:\n" + 
				"1. Streamlined job items handling.\n\n" + 
				"2. In preferences, option added to set mileage unit as mile/km.\n\n" + 
				"3. In preferences, option added to sort job notes and events ascending or descending.\n\n" + 
				"4. Dashboard: Removed Contacts, Job Items list and Entry Log reports. You can add these again from Preferences (Not recommended).\n\n\n" + 

				"R2.3.9:\n" + 
				"1. New file attachment feature\n\n" + 
				"2. New Mileage entry feature with data export to csv, Excel, etc.\n\n" + 
				"3. Zoom and pan pictures using phone's Gallery. Tap a picture for view options.\n\n\n" + 

				"R2.3.8:\n" + 
				"New timesheet feature with data export to csv, Excel, etc.\n\n\n" + 

				"R2.3.7:\n" + 
				"Improved usability of the Job Planner.\n\n\n" + 

				"R2.3.6:\n" + 
				"1. New job clone option.\n" + 
				"    To clone a job, either:\n" + 
				"    - Go to the job list, long-press a job line and select Clone Job.\n" + 
				"    - Go to the job itself, open the menu and select Clone Job.\n\n" + 
				"2. New advanced calendar recurrence entry (Android 4.0.3 and higher only)\n\n\n" + 

				"R2.3.5:\n" + 
				"New job search by text. To search, go to the Job List and tap the Search icon on the form header.\n\n\n" + 

				"R2.3.4:\n" + 
				"Job stages can be changed and new user fields added to the Details section.\n\n" + 
				"To do this, go to a job and tap the Settings icon on the form header.";
	}
}
