/*
 * Decides when to ask the user to rate the app and records the answer, keeping all state in the
 * default shared preferences. showRatingsIfDue is the entry point: it throttles itself, fetches a
 * control string from the ratings server, and runs an SQL condition from that string against the
 * job database to mark a rating as pending. Once the user has chosen Later, it instead posts a
 * reminder notification after a configured wait. The dialog and notification report choices back
 * through the choice methods, which move the status between 0 (none), 1 (pending), 2 (rated), 3
 * (later), 4 (no thanks) and 5 (too many dismissals).
 */
package com.belvemex.onthejob.ratings;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.google.web.bindery.requestfactory.shared.Receiver;
import com.google.web.bindery.requestfactory.shared.Request;
import com.google.web.bindery.requestfactory.shared.ServerFailure;
import com.belvemex.onthejob.AppUtils;
import com.belvemex.onthejob.FlurryLogger;
import com.belvemex.onthejob.JobQueries;
import com.belvemex.onthejob.R;
import com.belvemex.onthejob.etbAsyncTaskDispatcher;
import com.belvemex.onthejob.etbAsyncTaskProcessor;
import com.belvemex.onthejob.sync.SyncUtil;
import com.belvemex.onthejob.sync.shared.DataProxy;
import com.belvemex.onthejob.sync.shared.RatingsRequestFactory;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

public class RatingsHelper {
	private static String TAG = "RatingsHelper";
	
	/**
	 * Hands ratings processing to the background task processor from a low-priority thread, so the
	 * caller never blocks and any failure to start is dropped silently. Android O and later use
	 * the dispatcher's job queue. Earlier versions start the processor as a service, with an extra
	 * selecting the ratings request.
	 */
	public static final void startRatingsService(Context context) {
		final Context appContext = context.getApplicationContext();
		Thread t = new Thread() {
			public void run() {
				try {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
						etbAsyncTaskDispatcher.enqueueJob(appContext, 400);
					} else {
						Intent aIntent = new Intent(appContext, etbAsyncTaskProcessor.class);
						aIntent.putExtra("etb_extra_when_service_type", "etb_extra_when_service_type_process_ratings_request");
						appContext.startService(aIntent);
					}
				} catch(Exception e) {
				}
			}
		};
		t.setPriority(Thread.MIN_PRIORITY);
		t.start();		
	}
	
	public static void showRatingsIfDue(Context context) {
		try {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			
			// After a recorded crash, no prompt is shown or prepared.
			if (prefs.getBoolean("preferences_app_crashed", false)) return;
	    	
			int ratingsStatus = prefs.getInt("preferences_ratings_status", 0);
			// Rated, declined and too-many-dismissals are final: nothing in this method leaves
			// those states.
			if (ratingsStatus == 2 || ratingsStatus == 4 || ratingsStatus == 5) return;
			
			if (ratingsStatus == 3) {  // ratingStatus == "LATER"
				long lastUIShowTime = prefs.getLong("preferences_ratings_last_ui_show_time", 0);
				// Without a recorded show time the wait cannot be measured, so no reminder is
				// sent.
				if (lastUIShowTime == 0) return;
				
				Map<String, String> control = parseControlValues(context, prefs);
				String laterMinHoursWait = control.get("LaterMinHoursWait");
				if (laterMinHoursWait == null || !AppUtils.isNumeric(laterMinHoursWait)) return;
				
				// Example: a LaterMinHoursWait of 48 with the prompt last shown at noon keeps
				// returning until noon two days later. A missing or non-numeric value stops
				// reminders entirely.
				if (lastUIShowTime + (Long.valueOf(laterMinHoursWait) * 3600L * 1000L) > System.currentTimeMillis()) {
					return;
				}

				String notificationTitle = control.get("NotificationTitle");
				String notificationText = control.get("NotificationText");
				
				// An empty title means no reminder; the show time is then not refreshed, so the
				// check repeats on the next call.
				if (!TextUtils.isEmpty(notificationTitle)) {
					NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
					Intent toLaunch = new Intent(context.getApplicationContext(), RatingsDialog.class);
					toLaunch.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

					Intent deleteIntent = new Intent(context.getApplicationContext(), RatingsDialog.class);
					// The action lets RatingsDialog tell a swiped-away notification from a tap and
					// count it as a dismissal.
					deleteIntent.setAction("ratings_notification_delete_action");
					
					NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "Other");
							
					builder.setSmallIcon(R.drawable.tower_stat)
						   .setLargeIcon(BitmapFactory.decodeResource(context.getResources(),R.drawable.tower))
						   .setContentTitle(notificationTitle)
						   .setContentText(notificationText)
						   .setTicker(notificationText)
						   .setWhen(System.currentTimeMillis())
						   .setContentIntent(PendingIntent.getActivity(context, 0, toLaunch, PendingIntent.FLAG_CANCEL_CURRENT))
						   .setDeleteIntent(PendingIntent.getActivity(context, 0, deleteIntent, 0))
						   .setAutoCancel(true);

					Notification n = builder.build();
					
					// Reposting with the same id replaces any earlier reminder. Recording the show
					// time restarts the LaterMinHoursWait timer, so reminders are spaced at least
					// that many hours apart.
					notificationManager.notify(1078, n);
					recordUiShowTime(context);
				}
				
				return;
			} else {
				boolean unset = prefs.contains("preferences_ratings_first_access") && !prefs.contains("preferences_ratings_version");
				if (unset) {  // First access is saved but version is not: restart tracking
					prefs.edit().putInt("preferences_ratings_version", 2)
				    		.putLong("preferences_ratings_first_access", System.currentTimeMillis())
				    		.putInt("preferences_ratings_status", 0)
				    		.commit();
					// The local copy must match what was written so that resetRatingStatus below
					// compares against the new state.
					ratingsStatus = 0;					
				}

				int ratingsVersion = prefs.getInt("preferences_ratings_version", 0);
			    
			    if (ratingsVersion != 2) {  // Upgrade if needed
			    	prefs.edit().putInt("preferences_ratings_version", 2).commit();
			    }
				
		    	// First access anchors the MinHoursUsing check below and is written only once.
		    	if (!prefs.contains("preferences_ratings_first_access")) {
		    		prefs.edit().putLong("preferences_ratings_first_access", System.currentTimeMillis()).commit();
		    	}
		    	
		    	long lastCheck = prefs.getLong("preferences_ratings_last_check", 0);
		    	// Both values are in hours. The interval defaults to 1 and is later replaced by
		    	// the second column of the SQL result, so the condition query decides how long
		    	// until it runs again.
		    	long waitInterval = prefs.getLong("preferences_ratings_wait_interval", 1);
		    	if (lastCheck + (waitInterval * 3600L * 1000L) > System.currentTimeMillis()) {
		    		return;
		    	}
		    	// Stamped before the server call and the query, so a failed query still waits out
		    	// the interval rather than retrying on every call.
		    	prefs.edit().putLong("preferences_ratings_last_check", System.currentTimeMillis()).commit();
		    	
		    	// The request completes through a callback, so the parse below may still read the
		    	// control string stored by an earlier fetch.
		    	syncPrefsFromServer(context, prefs);
		    	
		    	Map<String, String> control = parseControlValues(context, prefs);
				String active = control.get("Active");
				// No Active key means there is no control data yet; the status is left untouched.
				if (active == null) return;
				
				// Any value other than "1" turns the feature off and clears a pending status.
				if (!active.equals("1")) {
					resetRatingStatus(ratingsStatus, prefs);
					return;
				}
				
				long firstAccess = prefs.getLong("preferences_ratings_first_access", 0);
				if (firstAccess == 0) return;

				String minHoursUsing = control.get("MinHoursUsing");
				if (minHoursUsing == null || !AppUtils.isNumeric(minHoursUsing)) return;
							
				// Until MinHoursUsing hours have passed since first access, no prompt is marked
				// pending.
				if (firstAccess + (Long.valueOf(minHoursUsing) * 3600L * 1000L) > System.currentTimeMillis()) {
					resetRatingStatus(ratingsStatus, prefs);
					return;
				}
				
				String sql = control.get("SQL");
				if (sql == null) return;

				// Preference tags in the server SQL are replaced by local values before the query
				// runs.
				sql = expandPrefTags(context, sql);
				Cursor c = null;
				
				// Mark the rating as pending if the condition is met
				try {
					c = JobQueries.getDatabase(context).rawQuery(sql, null);
					if (c.moveToFirst()) {
						// The first column must be 1 to mark the rating pending (status 1), and
						// the second column is the next wait interval in hours. No row leaves both
						// the status and the interval unchanged, and any query error is ignored.
						if (c.getLong(0) == 1) {
							prefs.edit().putInt("preferences_ratings_status", 1).commit();
						} else {
							resetRatingStatus(ratingsStatus, prefs);
						}
						
						prefs.edit().putLong("preferences_ratings_wait_interval", c.getLong(1)).commit();
					}
				} catch (Exception e) {
				} finally {
					if (c != null && !c.isClosed()) c.close();
				}
					
			}
			
		} finally {
		}
	}
	
	/**
	 * Writes 0 only when the status is not already 0, avoiding a needless commit.
	 */
	private static void resetRatingStatus(int oldStatus, SharedPreferences prefs) {
		if (oldStatus != 0) {
			prefs.edit().putInt("preferences_ratings_status", 0).commit();
		}
	}
	
	private static void syncPrefsFromServer(Context context, final SharedPreferences prefs) {
    	if (!SyncUtil.isNetworkConnected(context)) return;
    	
    	// If it has been less than GetEveryXxHours since last access, do not do anything
    	long lastServerAccess = prefs.getLong("preferences_ratings_last_server_access_millis", 0);
    	// A zero timestamp means the server has never answered, so the fetch always goes ahead.
    	if (lastServerAccess > 0) {
    		Map<String, String> control = parseControlValues(context, prefs);
    		String getEveryHours = control.get("GetEveryXxHours");
    		long hours = 0;
    		
    		// A missing or non-numeric GetEveryXxHours leaves hours at 0, which allows a fetch on
    		// every call.
    		if (getEveryHours != null && AppUtils.isNumeric(getEveryHours)) {
    			hours = Long.valueOf(getEveryHours);
    		}
    		
    		if (lastServerAccess + hours * 3600L * 1000L > System.currentTimeMillis()) {
    			return;
    		}
    	}
    	
    	RatingsRequestFactory f = SyncUtil.createRatingsFactory(context, RatingsRequestFactory.class);
    	Request<DataProxy> r = f.ratingsRequest().getPrefs(SyncUtil.getAppVersion(context), SyncUtil.getDbVersion(context), SyncUtil.getDeviceId(context), SyncUtil.getDeviceDescription(context));
    	
    	r.fire(new Receiver<DataProxy>() {
			@Override
			public void onSuccess(DataProxy response) {
				saveControlPrefs(response);
			}
			
			public void saveControlPrefs(DataProxy response) {
				if (response == null) return;
				List<String> cols = response.getCols();
				List<String> values = response.getValues();
				String control = response.getKeyName();
				for (int i = 0; i < cols.size(); i++) {
					// Example: key name K with cols [Active, SQL] and values [1, q] gives
					// "K^~^Active=1^~^SQL=q". The key name is the first segment, which
					// parseControlValues skips, and columns and values are paired by index.
					control = control + "^~^" + cols.get(i) + "=" + values.get(i);
				}
				
		    	// Store the control string together with the time of this server access
				prefs.edit().putString("preferences_ratings_control", control)
					   .putLong("preferences_ratings_last_server_access_millis", System.currentTimeMillis())
				       .commit();
			}

			// A failed request stores nothing, so the previous control string and access time stay
			// in force and the next call tries again.
			@Override
			public void onFailure(ServerFailure error){
			}
    	});

	}
	
	/**
	 * Returns an empty map, never null, when nothing has been stored.
	 */
	public static Map<String, String> getControlValues(Context context) {
		return parseControlValues(context, PreferenceManager.getDefaultSharedPreferences(context));
	}
	
	private static Map<String, String> parseControlValues(Context context, SharedPreferences prefs) {
		Map<String, String> result = new HashMap<String, String>();
		
		String control = prefs.getString("preferences_ratings_control", null);
		if (control != null) {
			// Pattern.quote makes the separator literal; otherwise ^ would act as a regex anchor.
			String[] parts = control.split(Pattern.quote("^~^"));
			for (int i = 1; i < parts.length; i++) {
				int ind = parts[i].indexOf("=");
				// Segment 0 is the key name. Segments without "=" or with an empty name are
				// skipped, and only the first "=" splits, so values may themselves contain "=".
				if (ind <= 0) continue;
				result.put(parts[i].substring(0, ind), parts[i].substring(ind + 1));
			}
		}
		
		return result;
	}

	// Replaces <pref type=... default=...>key</pref> tags with the stored preference values
	private static String expandPrefTags(Context context, String sql) {
		// Scans left to right, copying the text between tags and appending each tag's stored
		// value. Example: "x=<pref type=int default=3>n</pref>" yields "x=" followed by the stored
		// int n, or 3 if unset. Spaces are removed from the key and the type.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		int pos = 0;
		StringBuilder sb = new StringBuilder();
		while (true) {
			int tagStart = sql.indexOf("<pref", pos);
			if (tagStart < 0) break;

			int tagHeaderEnd = sql.indexOf(">", tagStart);
			// An incomplete or malformed tag stops the scan; that tag and all text after it are
			// copied unchanged by the final append.
			if (tagHeaderEnd < 0) break;
			
			int tagEnd = sql.indexOf("</pref>", tagHeaderEnd);
			if (tagEnd < 0) break;
			
			String key = sql.substring(tagHeaderEnd + 1, tagEnd).trim().replace(" ", "");
			String propertySection = sql.substring(tagStart + 5, tagEnd);
			
			int typeInd = propertySection.indexOf("type=");
			if (typeInd < 0) break;
			int defaultInd = propertySection.indexOf("default=");
			if (defaultInd < 0) break;
			int endOfType = propertySection.indexOf(">");
			if (endOfType < 0) break;
			
			String type = propertySection.substring(typeInd + 5, defaultInd).trim().replace(" ", "").toLowerCase(Locale.ENGLISH);
			// The default runs from after "default=" up to the header's closing ">", so it keeps
			// any spaces or quotes written there.
			String defaultValue = propertySection.substring(defaultInd + 8, endOfType);
			
			sb.append(sql.substring(pos, tagStart));
			
			// An unknown type drops the tag from the output without a value.
			if (type.equals("long")) {
				sb.append(prefs.getLong(key, Long.valueOf(defaultValue)));
			} else if (type.equals("int")) {
				sb.append(prefs.getInt(key, Integer.valueOf(defaultValue)));
			} else if (type.equals("string")) {
				sb.append(prefs.getString(key, defaultValue));
			} else if (type.equals("boolean")) {
				sb.append(prefs.getBoolean(key, defaultValue.trim().replace(" ", "").toLowerCase(Locale.ENGLISH).equals("true")));
			}
			
			// Seven is the length of "</pref>", so scanning resumes just after the closing tag.
			pos = tagEnd + 7;
		}
		
		sb.append(sql.substring(pos));
		
		return sb.toString();
	}
	
    public static boolean isRatingPending(Context context) {
    	// Status 1 is set only by the SQL condition in showRatingsIfDue.
    	return PreferenceManager.getDefaultSharedPreferences(context).getInt("preferences_ratings_status", 0) == 1;
    }
	
	public static int countUserRecords(Context context) {
		android.database.sqlite.SQLiteDatabase database = JobQueries.getDatabase(context);
		return countRows(database, "SELECT count(*) FROM tbtJobItems") + 
			   countRows(database, "SELECT count(*) FROM tbtTasks");
	}
	
	private static int countRows(android.database.sqlite.SQLiteDatabase database, String sql) {
		Cursor cursor = database.rawQuery(sql, null);
		int count = 0;
		// A query that returns no rows counts as 0.
		if (cursor.moveToFirst()) {
			count = cursor.getInt(0);
		}
		
		cursor.close();
		return count;
	}
	
	public static void showRatingsDialogDelayed(final Context context) {
		(new Handler()).postDelayed(new Runnable() {
			public void run() {
				context.startActivity(new Intent(context, RatingsDialog.class));
			}			
		}, 400);
	}
	
	public static void recordUiShowTime(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		prefs.edit().putLong("preferences_ratings_last_ui_show_time", System.currentTimeMillis()).commit();
	}
	
	public static void recordLaterDismiss(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		
		// Each swipe-away of the reminder adds one. Once the count reaches LaterMaxDismissCount,
		// the status becomes 5 and reminders stop; for example, with a limit of 3 the third
		// dismissal ends them.
		int dismissCount = prefs.getInt("preferences_ratings_later_dismiss_count", 0);
    	prefs.edit().putInt("preferences_ratings_later_dismiss_count", ++dismissCount).commit();
    	
    	FlurryLogger.logEvent("Ratings-LaterNotificationDismissed");

    	
		Map<String, String> control = parseControlValues(context, prefs);
		String laterMaxDismissCount = control.get("LaterMaxDismissCount");
		if (laterMaxDismissCount == null || !AppUtils.isNumeric(laterMaxDismissCount)) return;
		
		if (dismissCount >= Long.valueOf(laterMaxDismissCount)) {
			// Logged before the status changes, so the response is classified against the old
			// status.
			logRatingResponse(prefs, "TooManyLaterDismiss (" + dismissCount + ")");
			prefs.edit().putInt("preferences_ratings_status", 5).commit();
		}
	}
	
	public static void openMarketRating(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		logRatingResponse(prefs, "Rated");
    	// The choice is committed before the store activity is launched, so it persists even if
    	// that launch fails.
    	prefs.edit().putInt("preferences_ratings_status", 2).commit();
		context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName())));
	}
	
	public static void onLaterChosen(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		logRatingResponse(prefs, "Later");
		prefs.edit().putInt("preferences_ratings_status", 3).commit();  // Later
		
		// Each Later choice cancels one counted dismissal, never going below zero, which pushes
		// back the LaterMaxDismissCount cutoff.
		int dismissCount = prefs.getInt("preferences_ratings_later_dismiss_count", 0);
		if (dismissCount > 0) {
			dismissCount--;
			prefs.edit().putInt("preferences_ratings_later_dismiss_count", dismissCount).commit();
		}
	}
	
	public static void onNoThanksChosen(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		logRatingResponse(prefs, "NoThanks");
		prefs.edit().putInt("preferences_ratings_status", 4).commit();
	}
	
	private static void logRatingResponse(SharedPreferences prefs, String response) {
    	// Callers invoke this before writing the new status, so this is the status at which the
    	// prompt was shown.
    	int ratingsStatus = prefs.getInt("preferences_ratings_status", 0);
    	
		Map<String, String> params = new HashMap<String, String>();
		params.put("User Response", response);
    	
		if (ratingsStatus == 1) {  // First prompt
			FlurryLogger.logEventWithParams("Ratings-First", params);
		} else {
			// For repeat prompts only final answers are logged; a repeated Later is not.
			if (!response.equals("Later")) {
				FlurryLogger.logEventWithParams("Ratings-FinalRepeat", params);
			}
		}
	}
	
}
