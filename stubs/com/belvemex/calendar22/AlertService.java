// Part of the stand-in for the maker's calendar module com.belvemex.calendar22 (not published
// anywhere): the calendar's reminder alerts, from the Android calendar provider's instances and
// reminders. The app's job dispatcher calls the static methods (work ids 101 and 102).
package com.belvemex.calendar22;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.IBinder;
import android.provider.CalendarContract.Instances;
import android.provider.CalendarContract.Reminders;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * An event instance is due from its earliest reminder until it ends, unless the alerts were
 * dismissed after that reminder time. Due alerts show as one notification on the "Calendar"
 * channel; an alarm wakes this service at the next reminder time.
 */
public class AlertService extends Service {
	static final int NOTIFICATION_ID = 22;
	private static final long DAY = 24 * 3600 * 1000L;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		showAllPendingNotifications(this);
		rearmAllNotifications(this);
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Fills due with the texts of the due alerts and ids with their event ids; returns the next
	 * reminder time after now (Long.MAX_VALUE if none).
	 */
	static long scanAlerts(Context context, List<String> due, List<Long> ids) {
		long now = System.currentTimeMillis();
		long dismissedUntil = CalendarPreferenceActivity.getCalendarPreferences(context).getLong("preferences_alerts_dismissed_until", 0);
		long next = Long.MAX_VALUE;
		Uri.Builder builder = Instances.CONTENT_URI.buildUpon();
		ContentUris.appendId(builder, now - DAY);
		ContentUris.appendId(builder, now + 7 * DAY);
		Cursor c = context.getContentResolver().query(builder.build(), new String[] { Instances.EVENT_ID, Instances.TITLE,
				Instances.BEGIN, Instances.END, Instances.ALL_DAY, Instances.EVENT_LOCATION }, null, null, Instances.BEGIN + " ASC");
		if (c == null)
			return next;
		while (c.moveToNext()) {
			long minutes = -1;
			Cursor r = context.getContentResolver().query(Reminders.CONTENT_URI, new String[] { Reminders.MINUTES },
					Reminders.EVENT_ID + " = ?", new String[] { c.getString(0) }, null);
			if (r != null) {
				while (r.moveToNext())
					minutes = Math.max(minutes, r.getLong(0));
				r.close();
			}
			if (minutes < 0)
				continue;
			long alertTime = c.getLong(2) - minutes * 60000L;
			if (alertTime <= now && now < c.getLong(3) && alertTime > dismissedUntil) {
				due.add(EventListActivity.describe(context, c.getString(1), c.getLong(2), c.getLong(3), c.getInt(4) == 1, c.getString(5)));
				ids.add(c.getLong(0));
			} else if (alertTime > now && alertTime < next)
				next = alertTime;
		}
		c.close();
		return next;
	}

	/** Shows the due alerts, or removes the notification when none is due. */
	public static void showAllPendingNotifications(Context context) {
		List<String> due = new ArrayList<String>();
		scanAlerts(context, due, new ArrayList<Long>());
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (due.isEmpty()) {
			nm.cancel(NOTIFICATION_ID);
			return;
		}
		int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "Calendar")
				.setSmallIcon(android.R.drawable.ic_popup_reminder)
				.setContentTitle(due.size() == 1 ? "Calendar reminder" : due.size() + " calendar reminders")
				.setContentText(due.get(0).replace('\n', ' '))
				.setStyle(new NotificationCompat.BigTextStyle().bigText(TextUtils.join("\n\n", due)))
				.setContentIntent(PendingIntent.getActivity(context, 0, new Intent(context, AlertActivity.class), flags))
				.setDeleteIntent(PendingIntent.getService(context, 0, new Intent(context, DismissAllAlarmsService.class), flags));
		nm.notify(NOTIFICATION_ID, builder.build());
	}

	/** Sets the alarm for the next reminder time, or clears it when there is none. */
	public static void rearmAllNotifications(Context context) {
		long next = scanAlerts(context, new ArrayList<String>(), new ArrayList<Long>());
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		PendingIntent pi = PendingIntent.getService(context, 0, new Intent(context, AlertService.class),
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		if (next == Long.MAX_VALUE)
			am.cancel(pi);
		else
			am.set(AlarmManager.RTC_WAKEUP, next, pi);
	}
}
