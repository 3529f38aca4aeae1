/*
 * Static wrappers around FlurryAgent for analytics sessions and events. startSession() configures
 * the agent, opens a session, logs an event named after the given class, and for the etbMain
 * activity on a plain launch also calls logStartupSettings(); endSession() closes the session for
 * that context. logStartupSettings() reads sync and calendar preferences and sends them as two
 * parameter maps, under eventName plus "_1" and eventName plus "_2".
 */
package com.belvemex.onthejob;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.belvemex.calendar22.CalendarPreferenceActivity;
import com.belvemex.onthejob.sync.SyncUtil;

import java.util.HashMap;
import java.util.Map;

public class FlurryLogger {
    
    public static void startSession(Activity activity, Class cls){
    	FlurryAgent.setLogEnabled(false);
    	FlurryAgent.setLogLevel(Log.ERROR);
    	// Session continuation window of 20 000 ms, so a new start within 20 seconds of an end
    	// resumes the same session.
    	FlurryAgent.setContinueSessionMillis(1000 * 20);
    	FlurryAgent.setCaptureUncaughtExceptions(false);
    	FlurryAgent.onStartSession(activity, "YOUR_FLURRY_API_KEY");
    	
    	logEvent(cls.getSimpleName());
    	
    	if(cls.getName().equals("com.belvemex.onthejob.etbMain")) {
    		// Both extras default to false, so only a launch that is neither a new window nor a
    		// new dashboard is logged as an app startup.
    		if(!activity.getIntent().getBooleanExtra("etb_extra_start_new_window", false) &&
    				!activity.getIntent().getBooleanExtra("etb_extra_start_new_dashboard", false)) {
    			logStartupSettings(activity, "AppStartup");
    		}
    	}
    }

    public static void endSession(Context context){
        FlurryAgent.onEndSession(context);
    }
    
    public static void logEvent(String eventName) {
    	FlurryAgent.logEvent(eventName);
    }
    
    public static void logEventWithParams(String eventName, Map<String, String> params) {
        FlurryAgent.logEvent(eventName, params);
    }
    
    public static void logEventWithParam(String eventName, String paramName, String paramValue) {
        Map<String, String> params = new HashMap<String, String>();
        params.put(paramName, paramValue);
        FlurryAgent.logEvent(eventName, params);
    }
    
    public static void logStartupSettings(Context context, String eventName){
    	SharedPreferences sharedPreferences = SyncUtil.getPreferences(context);
    	SharedPreferences calendarPreferences = CalendarPreferenceActivity.getCalendarPreferences(context.getApplicationContext());
    	
    	Map<String, String> params = new HashMap<String, String>();
        params.put("SDK Version", Build.VERSION.SDK_INT + "");
        // Booleans are reported as "Yes" or "No" because the parameter map holds only strings.
        params.put("Sync_Active", sharedPreferences.getBoolean("preferences_sync_active", false) == true ? "Yes" : "No");
        params.put("Sync_Auto", sharedPreferences.getBoolean("preferences_auto_sync_active", false) == true ? "Yes" : "No");
        params.put("Sync_ViewContacts", sharedPreferences.getBoolean("preferences_sync_visible_contact_group", false) == true ? "Yes" : "No");
        // The stored string is an index into etbApplication.activityClassNames; the default "3"
        // picks the fourth name.
        int i = Integer.valueOf(calendarPreferences.getString("preferences_etb_start_view",
				"3"));
        params.put("Calendar_EtbStartView", etbApplication.activityClassNames[i]);
    	FlurryAgent.logEvent(eventName + "_1", params);
    	
    	params = new HashMap<String, String>();
    	params.put("4W_ShowWidget", sharedPreferences.getBoolean("preferences_phone_show_widget", false) == true ? "Yes" : "No");
    	params.put("4W_MissedCalls", sharedPreferences.getBoolean("preferences_phone_show_missed_calls", false) == true ? "Yes" : "No");
    	// Stored as a string index from 0 to 6; the default "6" reports "Dashboard", and any value
    	// outside 0 to 6 leaves "Error".
    	i = Integer.parseInt(sharedPreferences.getString("preferences_startup_screen", "6"));
    	String startScreenValue = "Error";
    	switch(i) {
    		case 0:
    			startScreenValue = "Jobs";
    			break;
    		case 1:
    			startScreenValue = "Contacts";
    			break;
    		case 2:
    			startScreenValue = "Timeline";
    			break;
    		case 3:
    			startScreenValue = "Agenda";
    			break;
    		case 4:
    			startScreenValue = "Day View";
    			break;
    		case 5:
    			startScreenValue = "Tasks";
    			break;
    		case 6:
    			startScreenValue = "Dashboard";
    			break;
    	}
    	params.put("4W_StartView", startScreenValue);
    	params.put("4W_JobListGroup", sharedPreferences.getString("preferences_job_list_view_group", "NONE"));
    	params.put("4W_JobListSort", sharedPreferences.getString("preferences_job_list_view_sort", "CREATED"));
    	// Sent as a second event with its own map, after the "_1" event above.
    	FlurryAgent.logEvent(eventName + "_2", params);
    }
}
