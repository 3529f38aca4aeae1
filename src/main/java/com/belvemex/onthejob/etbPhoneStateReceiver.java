/*
 * Forwards each received broadcast to etbPhoneService, copying the dialed number into the service
 * intent when the broadcast is an outgoing call. On Android O and later the service is started in
 * the foreground only when the phone widget or missed-calls preference is on and the permissions
 * for the matching topic are granted; if they are not granted, a notification is posted that opens
 * PermissionsActivity for that topic instead. Below O the service is always started with no
 * preference or permission check.
 */
package com.belvemex.onthejob;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import com.belvemex.onthejob.permissions.PermissionsActivity;
import com.belvemex.onthejob.permissions.Permissions;

public class etbPhoneStateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        final Intent serviceIntent = new Intent(context, etbPhoneService.class);
        if (Intent.ACTION_NEW_OUTGOING_CALL.equals(intent.getAction())) {
            serviceIntent.putExtra(Intent.EXTRA_PHONE_NUMBER, intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER));
        }
        // On O and later, when both preferences are off, nothing is started and no notification is
        // shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            final boolean showWidget = prefs.getBoolean("preferences_phone_show_widget", false);
            final boolean showMissedCalls = prefs.getBoolean("preferences_phone_show_missed_calls", false);
            if (showWidget || showMissedCalls) {
                // The widget topic wins when both features are enabled, so only the widget's
                // permissions are checked in that case.
                final String topic = showWidget ? "perm_topic_phone_widget" : "perm_topic_missed_calls";
                if (Permissions.hasTopicPermissions(context, topic)) {
                    context.startForegroundService(serviceIntent);
                } else {
                    final String featureName = showWidget ? "Phone call widget" : "Missed calls";
                    showPermissionNotification(context, topic, featureName);
                }
            }
        } else {
            context.startService(serviceIntent);
        }
    }

    public static void showPermissionNotification(final Context context, final String topic, final String featureName) {
        final Intent intent = new Intent();
        intent.setClass(context, PermissionsActivity.class);
        // Needed because the activity is launched from a notification, outside any existing task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("permissions_topic", topic);
        // "Other" is the notification channel id the builder posts under on O and later.
        final Notification notification = new NotificationCompat.Builder(context, "Other")
                .setSmallIcon(R.drawable.tower_stat)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.tower))
                .setContentTitle(featureName + " permissions required")
                .setContentText("Tap to open dialog or disable feature in settings")
                .setWhen(System.currentTimeMillis())
                .setContentIntent(PendingIntent.getActivity(context, 0, intent, 0))
                .setAutoCancel(true)
                .build();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The fixed id 101 makes a new permission notice replace an earlier one instead of
        // stacking a second one.
        manager.notify(101, notification);
    }
}
