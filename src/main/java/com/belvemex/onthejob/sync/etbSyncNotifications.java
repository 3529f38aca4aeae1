/*
 * Turns unseen sync-log entries and chat messages in alert state 1 or 2 into one status-bar
 * notification with id 2. It clears that notification when nothing is pending. showPendingAlerts
 * reads both tables, moves state 1 rows to state 2 and updates the launcher badge. It then passes
 * a subtitle, a count and a quiet flag to postAlertNotification, which builds the notification
 * through buildAlertNotification and adds ticker, vibration and sound only for alerts that are not
 * quiet. Swiping the notification away fires an intent back into this activity, whose onCreate
 * marks the alerts as seen and closes.
 */
package com.belvemex.onthejob.sync;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;

import com.belvemex.onthejob.R;
import com.belvemex.onthejob.JobQueries;
import com.belvemex.onthejob.dashboard.etbDashSyncLog;

/**
 * Never sets a content view; it only handles the intent it was started with.
 */
public class etbSyncNotifications extends AppCompatActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent intent = getIntent();
		final String action = intent.getAction();
		// The delete intent built in buildAlertNotification carries this action; a launch with any
		// other action does nothing but finish.
		if ("etb_sync_log_delete".equals(action)) {
			SyncLogFragment.markAlertsSeen(this, true);
			ChatListFragment.markAlertsViewed(this, true);
		}
		
		finish();
	}

	/**
	 * Returns true when any pending sync or chat alert exists, even if the alert type is "no
	 * alert". Returns false after cancelling notification 2 when none exist. Each call promotes
	 * state 1 rows to state 2, so a row counts as new only on the first call that sees it.
	 */
	public static boolean showPendingAlerts(Context context) {
		SQLiteDatabase db = JobQueries.getDatabase(context);
		
		// Sync rows are ordered by server transaction id and chat rows by _id; both queries keep
		// only unviewed rows in alert state 1 or 2.
		Cursor cSyncLog = ( db.query("tbtSyncLogDisplay", null, "tbsdViewed = 0 AND tbsdAlertState IN(1,2)", null, null, null, "tbsdServerTransId") );
		Cursor cChatMsgs = ( db.query("tbvValidChatMessages", null, "tbcmActive = 1  AND tbcmViewed = 0 AND tbcmAlertState IN(1,2)", null, null, null, "_id") );
		
		if ( (cSyncLog != null && cSyncLog.getCount() != 0) ||
			 (cChatMsgs != null && cChatMsgs.getCount() != 0) ) {
		
			// Example: two sync rows and one chat row give "4W Job Manager: Sync and Chat"; chat
			// rows alone give "4W Job Manager: Chat".
			String subtitle = "4W Job Manager: ";
			if (cSyncLog.getCount() > 0)
				subtitle += "Sync";
			if (cSyncLog.getCount() > 0 && cChatMsgs.getCount() > 0)
				subtitle += " and ";
			if (cChatMsgs.getCount() > 0)
				subtitle += "Chat";
			
			// Counted before the loops below, which consume and close both cursors.
			int total = cSyncLog.getCount() + cChatMsgs.getCount();
			int newItems = 0;
			boolean suppressSound = false;
			
			// A state 1 row counts as new and is written back as state 2, so later calls treat it
			// as already alerted. A single state 2 row sets suppressSound, which quiets the whole
			// notification.
			try {
				while (cSyncLog.moveToNext()) {
					long syncId = ( cSyncLog.getLong(cSyncLog.getColumnIndexOrThrow(BaseColumns._ID)) );
					int alertState = ( cSyncLog.getInt(cSyncLog.getColumnIndexOrThrow("tbsdAlertState")) );
					if (alertState == 1) {
						newItems++;
						ContentValues values = new ContentValues();
						values.put("tbsdAlertState", 2);
						db.update("tbtSyncLogDisplay", values, BaseColumns._ID + " = " + syncId, null);
					}
					else if (alertState == 2) {
						suppressSound = true;
					}
				}
			}
			finally {
				// Closing in finally frees the cursor even when getColumnIndexOrThrow throws on a
				// missing column.
				if (cSyncLog != null)
					cSyncLog.close();
			}
	
			try {
				while (cChatMsgs.moveToNext()) {
					long chatId = ( cChatMsgs.getLong(cChatMsgs.getColumnIndexOrThrow(BaseColumns._ID)) );
					int alertState = ( cChatMsgs.getInt(cChatMsgs.getColumnIndexOrThrow("tbcmAlertState")) );
					if (alertState == 1) {
						newItems++;
						ContentValues values = new ContentValues();
						values.put("tbcmAlertState", 2);
						// The write targets tbtChatMessages, while the read used
						// tbvValidChatMessages; both use the _id read here.
						db.update("tbtChatMessages", values, BaseColumns._ID + " = " + chatId, null);
					}
					else if (alertState == 2) {
						suppressSound = true;
					}
				}
			}
			finally {
				if (cChatMsgs != null)
					cChatMsgs.close();
			}
			
			// The badge number comes from etbDashSyncLog.getPendingSyncCount, not from total. Any
			// exception here is swallowed, so a badge failure never stops the alert.
			try {
				int totalPendingAlerts = etbDashSyncLog.getPendingSyncCount(context);
				me.leolin.shortcutbadger.ShortcutBadger.applyCount(context, totalPendingAlerts);
			} catch (Exception e) {}

			SharedPreferences prefs = SyncUtil.getPreferences(context);
			// Type "2" posts nothing but still reports pending alerts, the default "1" posts the
			// notification, and "0" also opens etbSyncStatus.
			String alertType = prefs.getString("preferences_sync_alerts_type", "1");
			if (alertType.equals("2")) {
				// no alert
				return true;
			}
			
			// Quiet when any row was already alerted or nothing was new. Example: sync states 1,
			// 1, 2 and no chat give total 3, newItems 2 and suppressSound true, so the
			// notification is posted quietly on channel SyncMsg.
			postAlertNotification(context, prefs, subtitle, total, suppressSound || newItems == 0);
			
			// Opens the status screen only when there are new items, so later calls for the same
			// rows don't reopen it. NEW_TASK is required because context need not be an activity.
			if (newItems > 0 && alertType.equals("0")) {
				Intent activityIntent = new Intent();
				activityIntent.setClass(context, com.belvemex.onthejob.sync.etbSyncStatus.class);
				activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
				context.startActivity(activityIntent);
			}
			
			return true;
		}
		else {
			if (cSyncLog != null)
				cSyncLog.close();
			if (cChatMsgs != null)
				cChatMsgs.close();
			((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(2);
			return false;
		}
	}
	
	private static void postAlertNotification(Context context, SharedPreferences prefs, String subtitle, int total, boolean isSuppressed) {
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // A zero total cancels notification 2 instead of posting an empty alert.
        if (total == 0) {
            nm.cancel(2);
            return;
        }

        // Nofication content
        Notification notification = buildAlertNotification(context, subtitle, total, isSuppressed);
        // Lights are requested even for quiet alerts.
        notification.defaults |= Notification.DEFAULT_LIGHTS;

		// Ticker text
		if ( !isSuppressed ) {
			notification.tickerText = subtitle;

            // A missing key falls back to the string resource default. "always" vibrates in any
            // ringer mode, "silent" vibrates only when the ringer is in vibrate mode, and any
            // other value never vibrates.
            String vibrateWhen = prefs.contains("preferences_sync_alerts_vibrate_when") ?
                    prefs.getString("preferences_sync_alerts_vibrate_when", null) : context.getString(R.string.prefDefault_task_alerts_vibrateWhen);
            boolean vibrateWhen_always = vibrateWhen.equals("always");
            boolean vibrateWhen_silent = vibrateWhen.equals("silent");

            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            boolean nowSilent = ( audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE );
            if ( (vibrateWhen_silent && nowSilent) || vibrateWhen_always ) {
                notification.defaults |= Notification.DEFAULT_VIBRATE;
            }

            // With no stored ringtone, the system default notification sound is used; an empty
            // stored value leaves sound null, so there is no sound.
            String ringtone = prefs.contains("preferences_sync_alerts_ringtone") ?
                    prefs.getString("preferences_sync_alerts_ringtone", null) : Settings.System.DEFAULT_NOTIFICATION_URI.toString();
            Uri ringtoneURI = TextUtils.isEmpty(ringtone) ? null : Uri.parse(ringtone);
            notification.sound = ringtoneURI;
		}

		// Send the notification
		nm.notify(2, notification);
	}

    /**
     * Tapping the notification opens etbSyncStatus; swiping it away starts this class with the
     * delete action.
     */
    private static Notification buildAlertNotification(Context context, String subtitle, int total, boolean isSuppressed) {
        // Explicit Intent
        Intent appIntent = new Intent();
        appIntent.setClass(context.getApplicationContext(), com.belvemex.onthejob.sync.etbSyncStatus.class);
        appIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // PendingIntent
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, appIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        Intent cancelIntent = new Intent();
        cancelIntent.setClass(context.getApplicationContext(), etbSyncNotifications.class);
        cancelIntent.setAction("etb_sync_log_delete");

        PendingIntent deletePendingIntent = PendingIntent.getActivity(context, 0, cancelIntent, 0);

        // On Android 8 and later, the chosen channel's settings, not the defaults set on the
        // notification, decide sound and vibration.
        String channelId = isSuppressed ? "SyncMsg" : "SyncData";
        NotificationCompat.Builder builder =  new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.drawable.tower_stat)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.tower))
                .setContentTitle(subtitle)
                .setContentText("New information has been received")
                .setTicker("New information has been received")
                .setWhen(System.currentTimeMillis())
                .setContentIntent(pendingIntent)
                .setDeleteIntent(deletePendingIntent);

        return builder.build();
    }


}
