// Part of the stand-in for the maker's calendar module com.belvemex.calendar22 (not published
// anywhere): dismisses the calendar's reminder alerts. The app's job dispatcher calls the static
// method (work id 100); the alert notification's delete intent starts the service.
package com.belvemex.calendar22;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

/**
 * Marks every alert due until now as dismissed and removes the alert notification.
 */
public class DismissAllAlarmsService extends Service {
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		dismissAllNotifications(this);
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	public static void dismissAllNotifications(Context context) {
		CalendarPreferenceActivity.getCalendarPreferences(context).edit()
				.putLong("preferences_alerts_dismissed_until", System.currentTimeMillis()).apply();
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(AlertService.NOTIFICATION_ID);
	}
}
