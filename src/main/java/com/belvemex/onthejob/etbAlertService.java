package com.belvemex.onthejob;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.belvemex.onthejob.view.checklistview.models.CheckListView;

/**
 * This service is started by etbAlertReceiver to re-arm, show and dismiss task reminder alerts.
 */
public class etbAlertService extends Service {
    private volatile Looper possiblyWorksLooper;
    private volatile AlertServiceHandler possiblyWorksHandler;

    // --- Handler that receives messages from the thread
    private final class AlertServiceHandler extends Handler {

        public AlertServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Jobs run one at a time on the handler thread in the order they were started.
            handleAlertMessage(msg);

            // --- Stop the service using the startId, so that we don't stop
            //     the service in the middle of handling another job
            etbAlertReceiver.stopServiceAndRelease(etbAlertService.this, msg.arg1);
        }
    }

    @Override
    public void onCreate() {
        // --- Start up the thread running the service. Note that we create a
        //     separate thread because the service normally runs in the process's
        //     main thread, which we don't want to block.  We also make it
        //     background priority so CPU-intensive work will not disrupt our UI.
        HandlerThread thread = new HandlerThread("AlertService", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();

        possiblyWorksLooper = thread.getLooper();
        possiblyWorksHandler = new AlertServiceHandler(possiblyWorksLooper);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // --- For each start request, send a message to start a job and deliver the
        //     start ID so we know which request we're stopping when we finish the job
        if (intent != null) {
            Message msg = possiblyWorksHandler.obtainMessage();
            msg.arg1 = startId;
            // The worker reads only the extras; etbAlertReceiver puts the broadcast action into
            // the "action" extra.
            msg.obj = intent.getExtras();
            possiblyWorksHandler.sendMessage(msg);
        }
        // If the process is killed before the job is done, the system redelivers the intent, so
        // the job runs again and the service is not left stopped with alerts unshown.
        return START_REDELIVER_INTENT;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // --- We don't provide binding, so return null
        return null;
    }

    @Override
    public void onDestroy() {
        possiblyWorksLooper.quit();
    }

    synchronized void handleAlertMessage(Message msg) {
        Bundle bundle = (Bundle)msg.obj;
        // A redelivered or foreign intent without an "action" extra makes action null and the
        // equals call throws.
        String action = bundle.getString("action");

        if (action.equals("etb_extra_task_reminder_dismiss_all_action")) {

            dismissAllAlerts(this);

        } else if (action.equals("android.intent.action.BOOT_COMPLETED") || action.equals("android.intent.action.TIME_SET")) {

            // Re-arming comes before showing, so reminders whose time passed while the device was
            // off or the clock was changed are posted in the same pass.
            rearmAlerts(this);
            showDueAlerts(this);

        } else if (action.equals("com.belvemex.onthejob.intent.action.TASK_REMINDER") || action.equals("android.intent.action.LOCALE_CHANGED")) {

            showDueAlerts(this);

        } else {
            Log.w("etbAlertService", "Invalid action: " + action);
        }

    }

    /**
     * Re-arms the reminders of open tasks that are armed and whose reminder date is still
     * in the future.
     */
    public static final void rearmAlerts(Context context) {

        SQLiteDatabase db = null;
        try {
            db = JobQueries.getDatabase(context);
        } catch (Exception e) {
        }
        // Any failure to open the database ends the method without doing anything.
        if (db == null) return;

        String where = "tbtsReminderAlertState = " + 1
                + " AND tbtsReminderDate > " + System.currentTimeMillis()
                + " AND tbtsCompleted = 0";

        Cursor c = db.query("tbtTasks", null, where, null, null, null, null);
        while (c.moveToNext()) {
            long taskId = c.getLong(c.getColumnIndexOrThrow("_id"));
            // Only tasks for which hasTaskWhoNoItem returns true are re-armed; the others keep
            // their state.
            if (JobQueries.hasTaskWhoNoItem(context, db, taskId)) {
                long reminder = c.getLong(c.getColumnIndexOrThrow("tbtsReminderDate"));
                AppUtils.setTaskReminder(context, db, taskId, true, false, reminder);
            }
        }
        c.close();
    }

    /**
     * Queries the tbtTasks table for due alerts in the armed or fired state,
     * marks armed ones as fired and posts them to the notification manager
     */
    public static boolean showDueAlerts(Context context) {

        // --- Get the time of this method invocation.
        long now = System.currentTimeMillis();

        SQLiteDatabase db = null;
        try {
            db = JobQueries.getDatabase(context);
        } catch (Exception e) {
        }
        if (db == null) return false;

        // Alert states used here: 1 armed, 2 fired, 3 dismissed. Fired alerts are included so a
        // notification that was already shown is rebuilt with the current count.
        String where = "tbtsReminderAlertState IN(" + 1 + "," + 2 + ")" + " AND tbtsReminderDate<=" + now + " AND tbtsCompleted=0";
        // Newest reminder first, so the first row supplies the summary used as the notification
        // title.
        String sortOrder = "tbtsReminderDate DESC, tbtsDueDate DESC";
        Cursor cursor = db.query("tbtTasks", null, where, null, null, null, sortOrder);
        if (cursor == null || cursor.getCount() == 0) {
            if (cursor != null) cursor.close();
            // No notifications to show: cancel any old notification still around.
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Id 1 is the single reminder notification shared by postAlertNotification.
            nm.cancel(1);
            return false;
        } else {

            int numAlerts = cursor.getCount();
            int upgradeAlerts = 0;
            String summary = null;
            try {
                while (cursor.moveToNext()) {

                    final long tid = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
                    String ss = cursor.getString(cursor.getColumnIndexOrThrow("tbtsDescription"));
                    String description = CheckListView.formatData(ss, true, CheckListView.ExportFormat.CODE);
                    final long reminderDate = cursor.getLong(cursor.getColumnIndexOrThrow("tbtsReminderDate"));
                    final int alertState = cursor.getInt(cursor.getColumnIndexOrThrow("tbtsReminderAlertState"));
                    final int reminderMinutes = cursor.getInt(cursor.getColumnIndexOrThrow("tbtsReminderMinutes"));

                    if (alertState == 1) {
                        ContentValues cv = new ContentValues();
                        cv.put("tbtsReminderAlertState", 2);
                        SyncDatabase.updateSynced(context, db, "tbtTasks", cv, "_id = " + tid, null);
                        // Counts alerts newly moved from armed to fired; when none moved, the
                        // repost is quiet, without ticker, sound or vibration.
                        ++upgradeAlerts;
                    }

                    if (summary == null) summary = description;

                }
            } finally {
                if (cursor != null) cursor.close();
            }

            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            String notifyType = sharedPreferences.getString("preferences_task_alerts_type", "1");
            // Type "2" leaves the alerts marked as fired but posts nothing. A missing preference
            // defaults to "1".
            if (notifyType.equals("2")) {
                // nothing to do
            } else {
                postAlertNotification(context, sharedPreferences, summary, numAlerts, (upgradeAlerts == 0));
            }

            return true;

        }

    }

    private static void postAlertNotification(Context context, SharedPreferences sharedPreferences, String summary, int numAlerts, boolean quietUpdate) {

        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // --- if there are no alerts, cancel any inflight notification
        if (numAlerts == 0) {
            nm.cancel(1);
            return;
        }

        Notification notification = etbAlertReceiver.buildAlertNotification(context, summary, numAlerts);

        // --- flashing lights
        notification.defaults |= Notification.DEFAULT_LIGHTS;

        // --- unless this is a quiet update, set the ticker, sound and vibration.
        if (!quietUpdate) {
            notification.tickerText = summary;

            // --- these properties can be changed by the user
            String vibrateWhen;
            if (sharedPreferences.contains("preferences_task_alerts_vibrateWhen")) {
                vibrateWhen = sharedPreferences.getString("preferences_task_alerts_vibrateWhen", null);
            } else {
                vibrateWhen = context.getString(R.string.prefDefault_task_alerts_vibrateWhen);
            }
            // With no stored value, the string resource default is used, so vibrateWhen is not
            // null here.
            boolean vibrateAlways = vibrateWhen.equals("always");
            boolean vibrateSilent = vibrateWhen.equals("silent");

            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            // Only the vibrate ringer mode counts as silent for the "silent" setting; a fully
            // silent ringer mode does not.
            boolean nowSilent = audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE;

            if (vibrateAlways || (vibrateSilent && nowSilent)) {
                notification.defaults |= Notification.DEFAULT_VIBRATE;
            }
            String ringtoneString = sharedPreferences.getString("preferences_task_alerts_ringtone", null);
            // An empty or missing ringtone preference leaves the notification without a sound.
            Uri ringtone = TextUtils.isEmpty(ringtoneString) ? null : Uri.parse(ringtoneString);
            notification.sound = ringtone;
        }
        nm.notify(1, notification);
    }

    /**
     * Dismisses all fired reminders. Reminders that are in the armed state are left untouched.
     */
    public static void dismissAllAlerts(Context context) {

        SQLiteDatabase db = null;
        try {
            db = JobQueries.getDatabase(context);
        } catch (Exception e) {
        }
        if (db == null) return;

        ContentValues cv = new ContentValues();
        cv.put("tbtsReminderAlertState", 3);
        // Only fired alerts (state 2) become dismissed (3); armed alerts (1) still fire later.
        SyncDatabase.updateSynced(context, db, "tbtTasks", cv, "tbtsReminderAlertState = " + 2, null);
    }

    /**
     * Dismisses the reminder of a single item.
     *
     * @param itemId  The DB id of the item.
     */
    public static void dismissAlert(Context context, long itemId) {

        SQLiteDatabase db = null;
        try {
            db = JobQueries.getDatabase(context);
        } catch (Exception e) {
        }
        if (db == null) return;

        ContentValues cv = new ContentValues();
        cv.put("tbtsReminderAlertState", 3);
        // Sets the state to dismissed whatever the current state, including armed reminders that
        // have not fired yet.
        SyncDatabase.updateSynced(context, db, "tbtTasks", cv, "_id = " + itemId, null);
    }
}
