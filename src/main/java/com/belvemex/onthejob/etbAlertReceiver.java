package com.belvemex.onthejob;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.support.annotation.RequiresApi;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.belvemex.onthejob.view.checklistview.models.CheckListView;

/**
 * Intent receiver for the broadcasts that drive task reminder alerts: BOOT_COMPLETED,
 * TIME_SET, LOCALE_CHANGED, TASK_REMINDER and the "delete" action sent when an alert
 * notification is dismissed.
 */
public class etbAlertReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {

        // --- handle the broadcast event
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            handleOreoBroadcast(context, intent);
        else
            handleLegacyBroadcast(context, intent);
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private void handleOreoBroadcast(final Context context, final Intent intent) {
        // --- Queue the event for processing by etbAsyncTaskDispatcher and return immediately.
        //     Task ids: 200 dismiss all alerts, 201 boot completed / time set,
        //     202 locale changed / task reminder.
        String action = intent.getAction();
        // The constant is compared first so a broadcast without an action does not throw here; the
        // later equals calls would throw on a null action.
        if ("delete".equals(action))
            etbAsyncTaskDispatcher.enqueueJob(context, 200);
        else if (action.equals("android.intent.action.BOOT_COMPLETED") || action.equals("android.intent.action.TIME_SET"))
            etbAsyncTaskDispatcher.enqueueJob(context, 201);
        else if (action.equals("android.intent.action.LOCALE_CHANGED") || action.equals("com.belvemex.onthejob.intent.action.TASK_REMINDER"))
            etbAsyncTaskDispatcher.enqueueJob(context, 202);
        else
            Log.w("etbAlertReceiver", "Invalid action: " + action);
    }

    private void handleLegacyBroadcast(final Context context, final Intent intent) {
        (new Thread(new Runnable() { @Override public void run() {
            try {
                startAlertServiceFromIntent(context, intent);
            } catch (Exception e) {
                Log.e("etbAlertReceiver","onReceive: a="+ intent.getAction() + " " + intent.toString());
                e.printStackTrace();
            }
        }})).start();
    }

    private void startAlertServiceFromIntent(Context context, Intent intent) {
        Intent newIntent = new Intent();
        newIntent.setClass(context, etbAlertService.class);

        // --- Set the action and copy over any extras. When an alert notification is dismissed, we
        //     receive the special intent having the "delete" action.
        if ("delete".equals(intent.getAction())) {
            // Extras from the delete intent are not copied; only the dismiss-all action is passed
            // to the service.
            newIntent.putExtra("action", "etb_extra_task_reminder_dismiss_all_action");
        } else {
            // Extras are copied before "action" is written, so the "action" extra always holds the
            // broadcast action, even if the incoming intent carried an "action" extra.
            newIntent.putExtras(intent);
            newIntent.putExtra("action", intent.getAction());
            Uri uri = intent.getData();
            if (uri != null)
                newIntent.putExtra("uri", uri.toString());
        }

        startAlertServiceWithWakeLock(context, newIntent);
    }

    static final Object wakeLockLock = new Object();
    static PowerManager.WakeLock wakeLock;

    /**
     * Convenience method that sends an intent to the AlertService after grabbing the WakeLock.
     */
    public static void startAlertServiceWithWakeLock(Context context, Intent newIntent) {
        // --- Start it with a wake lock so we don't go back to sleep
        synchronized (wakeLockLock) {
            // The lock is created once and shared by every start; it is not reference counted, so
            // one release drops it no matter how many acquires came before.
            if (wakeLock == null) {
                PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "StartingAlertService");
                wakeLock.setReferenceCounted(false);
            }

            // Acquired before startService so the device cannot sleep between this broadcast and
            // the service picking up the job; stopServiceAndRelease releases it.
            wakeLock.acquire();
            context.startService(newIntent);
        }
    }

    /**
     * Helper method called by the alert service to stop itself for the given start id and,
     * if it stopped, release the WakeLock.
     */
    public static void stopServiceAndRelease(Service service, int startId) {
        synchronized(wakeLockLock) {
            // stopSelfResult returns false when a newer start id has arrived, so the lock stays
            // held until the last queued job finishes.
            if (wakeLock != null && service.stopSelfResult(startId))
                wakeLock.release();
        }
    }

    /**
     * Creates the reminder Notification object for the given task description and number of
     * due alerts.
     */
    public static Notification buildAlertNotification(Context context, String taskDescription,
            int alertCount) {

        Resources res = context.getResources();

        // --- use the task description as the title
        Intent intent = new Intent();
        intent.putExtra("etb_extra_task_list_alerts", true);
        intent.setClass(context, etbTaskList.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Request code 0 with no flags: every call reuses the same PendingIntent for this target.
        PendingIntent pContentIntent = PendingIntent.getActivity(context, 0, intent, 0);
        String contentText = "";
        Intent deleteIntent = new Intent();
        deleteIntent.setClass(context, etbAlertReceiver.class);
        deleteIntent.setAction("delete");

        String title = taskDescription;
        if (title == null || title.length() == 0)
            title = res.getString(R.string.no_title_label);

        // alertCount counts the shown task too, so the text reports the others: 2 alerts give "1
        // missed" with the single form, 5 give 4 with the multiple form. With 0 or 1 alerts the
        // text stays empty.
        if (alertCount > 1) {
            if (alertCount == 2) {
                contentText = String.format(res.getString(R.string.alert_missed_events_single),
                        alertCount - 1);
            } else {
                contentText = String.format(res.getString(R.string.alert_missed_events_multiple),
                        alertCount - 1);
            }
        }
        PendingIntent pDeleteIntent = PendingIntent.getBroadcast(context, 0, deleteIntent, 0);

        // The channel id must match the "Reminders" channel created in
        // etbApplication.createNotificationChannels on Android O and later.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "Reminders");

        builder.setSmallIcon(R.drawable.tower_stat);
        builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.tower));
        builder.setContentTitle(CheckListView.formatData(title, true, CheckListView.ExportFormat.IMAGE));
        builder.setContentText(contentText);
        builder.setTicker(contentText);

        long when = System.currentTimeMillis();
        builder.setWhen(when);
        builder.setContentIntent(pContentIntent);
        builder.setDeleteIntent(pDeleteIntent);
        return builder.build();

    }
}
