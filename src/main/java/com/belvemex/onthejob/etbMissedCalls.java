/*
 * Records missed calls in the tbtCallLog table, then walks the user through them, through task
 * reminders and through "call again" prompts, using ContextMenu2 menus. handleIntent picks one of
 * three modes from the intent extras, and the menu for that mode carries the caller's ids. A
 * selection goes to the static handleAction, which creates, reschedules or completes call tasks in
 * tbtTasks and deletes log rows. When a menu closes, cancelCallback uses the mode to decide
 * whether to show the next missed call, reopen the list or finish.
 */
package com.belvemex.onthejob;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.Time;
import android.widget.Toast;

import com.belvemex.onthejob.prefs.etbPrefs;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class etbMissedCalls extends BaseActivity {

    static String TAG = "etbMissedCalls";

    /**
     * This listener is static, so it holds no reference to an activity instance. handleAction
     * works only through the Context passed in, and action 10003 casts that Context to Activity.
     */
    static private ContextMenu2.ActionListener actionListener = new ContextMenu2.ActionListener() {
        @Override
        public void onItemSelected(Context context, int actionId,
                                   long missedCallId, long taskId, long contactId, String callNumber) {
            handleAction(context, actionId, missedCallId, taskId, contactId, callNumber);
        }
    };

    /**
     * finishDelayed uses this handler to post finish() 150 ms later.
     */
    private Handler handler = new Handler();
    /**
     * Holds the whole call log, newest first. hasMissedCalls opens it and showNextMissedCall steps
     * through it. It is closed when the log is empty, when the rows run out, when the preference
     * is off, or in mode 0 when an action was handled.
     */
    private Cursor missedCallCursor;
    private Context context;
    /**
     * handleIntent sets the mode and cancelCallback reads it, so a menu's dismissal is handled
     * according to the intent that opened it.
     */
    private int mode; // 0: missed calls, 1: task reminder, 2: call ended
    private SQLiteDatabase database = null;
    /**
     * Holds the menu currently shown by this activity, so cancelNotification can dismiss it on a
     * new intent or on destroy. showCallNotification's menu is never stored here.
     */
    private ContextMenu2 notification = null;

    /**
     * This is true only in mode 0, and only when the call log has at least one row.
     */
    private boolean taskPending = false;

    /*** Set once the missed calls mode has been entered **/
    private boolean checkMissedCalls = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = this;

        // The database must be opened before handleIntent, because every mode queries it.
        database = JobQueries.getDatabase(context);

        Intent intent = getIntent();
        handleIntent(intent);
    }

    ////////////////////////
    // Intent Processing

    @Override
    protected void onNewIntent(Intent intent) {

        // Dismissing the old menu before reading the new intent keeps only one menu from this
        // activity on screen.
        cancelNotification();

        handleIntent(intent);
    }

    /**
     * handleIntent reloads all of these fields from each intent. Missing extras become 0L or
     * false, except callNumber, which becomes null.
     */
    private Long taskId = 0L;

    private boolean callEnded;
    private Long contactId;
    private String callNumber;

    private Long endTaskId;
    private Long endMissedCallId;

    /**
     * The order of the checks sets the priority. A positive task id wins over the call-ended flag,
     * and anything else means missed-call mode. For example, an intent with task id 5 and
     * call-ended true runs as mode 1.
     */
    private void handleIntent(Intent intent) {
        taskId = intent.getLongExtra("etb_extra_task_id", 0L);
        callEnded = intent.getBooleanExtra("etb_extra_task_call_end", false);
        contactId = intent.getLongExtra("etb_extra_task_call_contact_id", 0L);
        callNumber = intent.getStringExtra("etb_extra_task_call_number");
        endTaskId = intent.getLongExtra("etb_extra_task_call_end_task_id", 0L);
        endMissedCallId = intent.getLongExtra("etb_extra_task_call_end_missed_call_id", 0L);

        if (taskId > 0) {
            mode = 1;

            taskPending = false;

            // taskId is a long, so putting it straight into the clause gives a plain number and
            // needs no escaping.
            String where = "_id = " + taskId;
            Cursor task = database.query("tbtTasks", null, where, null, null, null, null);

            if (task.moveToFirst()) {
                // These locals hide the fields of the same name and are used only for this
                // reminder.
                Long contactId = task.getLong(task.getColumnIndexOrThrow("tbtsCallContactId"));
                String phoneNumber = task.getString(task.getColumnIndexOrThrow("tbtsCallNumber"));

                showReminderNotification(context, taskId, contactId, phoneNumber);
            } else {
                // If no task row has this id, the activity closes without showing any menu.
                finish();
            }

            task.close();
        }
        else if (callEnded) {
            mode = 2;
            taskPending = false;

            // The prompt reads contactId, callNumber, endTaskId and endMissedCallId from the
            // fields set just above.
            showCallAgainPrompt();
        }

        else  {
            mode = 0;

            // Nothing shown here resets this flag to false. It stays set across later intents, so
            // a call-ended prompt in this instance can reopen the missed-call list.
            checkMissedCalls = true;

            // When the log is empty, hasMissedCalls shows a dialog that finishes the activity, and
            // it returns false.
            taskPending = hasMissedCalls();

            if (taskPending) {
                showNextMissedCall();
            }
        }
    }

    @Override
    protected void onDestroy() {
        cancelNotification();
        super.onDestroy();
    }

    /**
     * Exceptions from dismiss are swallowed, so a menu whose window is already gone cannot stop
     * onNewIntent or onDestroy.
     */
    private void cancelNotification() {
        if (notification != null) {
            try {
                notification.dismiss();
            } catch (Exception e) {
            }
        }
    }

    /*******************/
    /**** Main Code ****/

    public static void recordMissedCall(Context mContext, String callNumber) {

        // Calls from the same contact or number are merged into one log row: its count goes up and
        // its time moves to now. The method returns quietly if the database can't be opened or the
        // number is empty. It can be called from any Context.
        ContentValues values = new ContentValues();
        SQLiteDatabase db = null;

        try {
            db = JobQueries.getDatabase(mContext);

        } catch (Exception e) {
        }
        if (db == null) return;

        if (TextUtils.isEmpty(callNumber)) return;

        // findContactId returns 0 rather than null when no contact matches, and buildCallLogWhere
        // relies on that.
        Long contactId = findContactId(mContext, db, callNumber);

        ///// Check for Existing CallLog

        String where = buildCallLogWhere(contactId, callNumber);

        Cursor log = db.query("tbtCallLog", null, where, null, null, null, null);

        int callCount = 0;
        long logId = 0;

        // Only the first matching row is updated. For example, a row with count 2 becomes 3 on the
        // next call.
        if (log.moveToFirst()) {
            logId = log.getLong(log.getColumnIndexOrThrow("_id"));
            callCount = log.getInt(log.getColumnIndexOrThrow("tbclCallCount"));
        }
        log.close();

        ///// Create/Update CallLog

        values.put("tbclContactId", contactId == 0 ? null : contactId);
        // The early return above means the number is non-empty here, so the number is always
        // stored.
        values.put("tbclNumber", TextUtils.isEmpty(callNumber) ? null : callNumber);
        values.put("tbclCallTime", System.currentTimeMillis());

        callCount += 1;
        values.put("tbclCallCount", callCount);

        if (logId == 0) {
            db.insert("tbtCallLog", null, values);
        } else {
            db.update("tbtCallLog", values, "_id = " + logId, null);
        }

        ///// Display 'missed call'

        Intent callIntent = new Intent(mContext, etbMissedCalls.class);
        // FLAG_ACTIVITY_NEW_TASK is needed because mContext may not be an Activity.
        callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(callIntent);
    }

    /**
     * Builds a PhoneLookup filter URI from the URI-encoded number and asks
     * ContactSync.linkAndroidContact to match it. A null or negative result becomes 0, so callers
     * can test against 0.
     */
    private static Long findContactId(Context context, SQLiteDatabase db, String callNumber) {

        Long contactId = null;

        Uri contactUri = Uri.withAppendedPath(
                ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(callNumber));

        contactId = ContactSync.linkAndroidContact(context, db, contactUri, false, -1L);
        if (contactId == null || contactId < 0) {
            contactId = 0L;
        }

        return contactId;
    }
    /**
     * Builds an OR of the contact id and the escaped number. For example, contact 42 and number
     * 555 give tbclContactId=42 OR tbclNumber='555'. With contact 0, only the number test remains.
     * recordMissedCall has already returned for an empty number, so the clause is never empty
     * there.
     */
    private static String buildCallLogWhere(Long contactId, String callNumber) {
        String where = "";

        if (contactId != 0) {
            where = "tbclContactId=" + contactId;
        }
        if (contactId != 0 && !TextUtils.isEmpty(callNumber)) {
            where += " OR ";
        }
        if (!TextUtils.isEmpty(callNumber)) {
            where += "tbclNumber=" + DatabaseUtils.sqlEscapeString(callNumber);
        }
        return where;
    }

    /**
     * The cursor is kept in the field for showNextMissedCall, and it is closed here only when it
     * has no rows.
     */
    public boolean hasMissedCalls() {

        /// Load the missed call log, newest first

        missedCallCursor = database.query("tbtCallLog", null, null, null, null, null, "_id DESC");

        if (missedCallCursor.getCount() == 0) {

            AppUtils.showMessageDialog(context, "Missed Calls",
                    "There are no missed calls",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            etbMissedCalls.this.finish();
                        }
                    });

            missedCallCursor.close();
            return false;
        }

        return true;
    }

    /**
     * The preference is checked on every step and defaults to false, so unless it is enabled the
     * activity closes without showing a call.
     */
    private void showNextMissedCall() {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        boolean showMissedCalls = prefs.getBoolean("preferences_phone_show_missed_calls", false);

        if (!showMissedCalls) {
            missedCallCursor.close();
            this.finish();
            return;
        }

        // The cursor is requeried before moving, so rows deleted by the last action (Ignore or
        // scheduling) are reflected.
        missedCallCursor.requery();

        if (missedCallCursor.moveToNext()) {

            Long missedCallId = missedCallCursor.getLong(missedCallCursor.getColumnIndexOrThrow("_id"));
            Long contactId = missedCallCursor.getLong(missedCallCursor.getColumnIndexOrThrow("tbclContactId"));
            String callNumber = missedCallCursor.getString(missedCallCursor.getColumnIndexOrThrow("tbclNumber"));
            long callTime = missedCallCursor.getLong(missedCallCursor.getColumnIndexOrThrow("tbclCallTime"));
            int callCount = missedCallCursor.getInt(missedCallCursor.getColumnIndexOrThrow("tbclCallCount"));

            String dateStr = DateFormat.getDateFormat(context).format(new Date(callTime));
            String timeStr = DateFormat.getTimeFormat(context).format(new Date(callTime));

            // A count of 3 gives "Last call (3): " followed by the locale's date and time. A
            // single call shows only the date and time.
            String dateTimeStr = (callCount > 1 ? "Last call (" + callCount + "): " : "")
                    + dateStr + " " + timeStr;

            // When this alert is dismissed without a handled action, cancelCallback calls this
            // method again for the next row.
            showMissedCallAlert(context, missedCallId, contactId, callNumber, dateTimeStr);

        } else {

            missedCallCursor.close();
            this.finish();
        }
    }

    ////////////////////
    // Create Reminder Task

    private static long createCallTask(Context context, long callId, long contactId, String callNumber, int actionId) {

        // Creates or updates one open call task for this caller and returns its id. It returns 0
        // when there is neither a contact id nor a number. If an open "<Me>" call task already
        // matches the caller, that task is updated, so repeated scheduling doesn't create
        // duplicates.
        SQLiteDatabase db = JobQueries.getDatabase(context);
        ContentValues values = new ContentValues();

        if (contactId == 0 && TextUtils.isEmpty(callNumber)) {
            return 0;  // nothing to identify the caller
        }

        ////////////////////////////////////
        // Find Pre-existing Task (by Contact/CallNumber)

        String where = buildTaskWhere(context, db, contactId, callNumber);

        // Passes 0L as the default, so a result of 0 below means a new task is inserted.
        Long taskId = JobQueries.queryLong(db, "tbtTasks", "_id", where, 0L);

        values.put("tbtsJobId", 0L);
        values.put("tbtsJobItemId", 0L);
        // Type 1 marks a task tied to a contact, and type 2 a task with only a number.
        // buildTaskWhere searches only these two types.
        values.put("tbtsType", contactId != 0 ? 1 : 2);
        // A non-zero callId means the task comes from a missed call, so the description reads
        // "Call back <name>". Otherwise it reads "Call <name>".
        values.put("tbtsDescription", "Call " + (callId == 0 ? "" : "back ")
                + getCallerLabel(context, contactId, callNumber));

        values.put("tbtsCallContactId", contactId == 0 ? null : contactId);
        values.put("tbtsCallNumber", TextUtils.isEmpty(callNumber) ? null : callNumber);

        values.put("tbtsWho", "<Me>");

        // Writes the due date and reminder columns for the chosen action and returns the due time,
        // which the reminder below uses.
        long dueDate = putDueDate(actionId, values);

        if (taskId == 0) {
            taskId = SyncDatabase.insertSynced(context, db, "tbtTasks", null, values);
        } else {
            SyncDatabase.updateSynced(context, db, "tbtTasks", values, "_id = " + taskId, null);
        }

        // The worker link and reminder are set only when the id is positive.
        if (taskId > 0) { // update worker

            Long workerId = WorkerPickerDialog.findOrCreateWorkerRow(context, db, "JobItemWho",
                    0L);

            List<Long> workerIds = new ArrayList<Long>();
            workerIds.add(workerId);

            JobQueries.syncXrefSlaves(context, db, workerIds, "tbtTasks", taskId,
                    "TaskWho", "JobItemWho");

            AppUtils.setTaskReminder(context, db, taskId, true, false, dueDate);
        }

        return taskId;
    }

    /**
     * Action 10005 gives now plus 600000 ms, and 10006 gives now plus 3600000 ms. Action 10007
     * gives the next local day at hour 0, minute 0. Any other id leaves the due date 0. The
     * reminder date is the same as the due date, and reminder minutes are -1.
     */
    private static long putDueDate(int actionId, ContentValues values) {

        long dueDate = 0;

        long currentTime = System.currentTimeMillis();

        switch (actionId) {

            case 10005: // in 10 minutes
                dueDate = currentTime + (10 * 60 * 1000);
                break;

            case 10006: // in 1 hour
                dueDate = currentTime + (60 * 60 * 1000);
                break;

            case 10007: // tomorrow at midnight
                Time time = new Time();
                time.setToNow();
                time.monthDay += 1;
                // Normalizing before zeroing the hour carries day overflow into the month. For
                // example, the 31st of a 31-day month plus one day becomes the 1st of the next
                // month.
                time.normalize(true);

                time.hour = 0;
                time.minute = 0;
                time.normalize(true);

                dueDate = time.toMillis(false);
                break;
        }

        values.put("tbtsDueDate", dueDate);
        values.put("tbtsDueAllDay", 0);
        values.put("tbscDueTimezone", TimeZone.getDefault().getID());

        values.put("tbtsReminderMinutes", -1);
        values.put("tbtsReminderDate", dueDate);

        return dueDate;
    }

    /**
     * Matches only open tasks that have no job, are of call type 1 or 2, and belong to "<Me>". The
     * caller test is OR'ed inside parentheses so the ANDs apply to both parts. For example,
     * contact 7 and number 555 give "... AND (tbtsCallContactId=7 OR tbtsCallNumber='555')".
     */
    public static String buildTaskWhere(Context context, SQLiteDatabase db, long contactId, String callNumber) {

        ///// Build Where

        String where = "";

        if (contactId != 0) {
            where = "tbtsCallContactId=" + contactId;
        }
        if (contactId != 0 && !TextUtils.isEmpty(callNumber)) {
            where += " OR ";
        }
        if (!TextUtils.isEmpty(callNumber)) {
            where += "tbtsCallNumber=" + DatabaseUtils.sqlEscapeString(callNumber);
        }

        String callTaskWhere = "tbtsCompleted=0 AND tbtsJobId=0 AND " +
                "tbtsType IN(1,2) AND " +
                "tbtsWho='<Me>'" +
                " AND (" + where + ")";

        return callTaskWhere;
    }

    /**
     * With no contact id, the name is looked up by phone number. Otherwise it is read from the
     * local contact row by id.
     */
    private static String getCallerLabel(Context context, long contactId, String callNumber) {

        SQLiteDatabase db = JobQueries.getDatabase(context);

        ///// Build Label

        String label;

        if (contactId == 0) {
            label = ContactSync.lookupDisplayName(context, callNumber);
        } else {
            label = ContactSync.getContactName(db, contactId);
        }

        return label;
    }

    ////////////////////
    // Task Reminder Edit/Update methods

    private static void rescheduleTask(Context mContext, long taskId, int actionId) {
        // Marks the task open again and gives it a new due date and reminder. This way a task that
        // was already completed can be rescheduled from its reminder.
        SQLiteDatabase db = JobQueries.getDatabase(mContext);

        ContentValues values = new ContentValues();
        values.put("tbtsCompleted", 0);
        long dueDate = putDueDate(actionId, values);

        SyncDatabase.updateSynced(mContext, db, "tbtTasks", values, "_id = " + taskId, null);
        AppUtils.setTaskReminder(mContext, db, taskId, true, false, dueDate);
    }

    private static void completeTaskById(Context mContext, long taskId) {
        String where = "_id = " + taskId;
        completeTasksWhere(mContext, where);
    }
    /**
     * Completes every open call task for the caller, whatever its due date.
     */
    private static void completeTasksForCall(Context mContext, Long contactId, String callNumber) {
        SQLiteDatabase db = JobQueries.getDatabase(mContext);
        String where = buildTaskWhere(mContext, db, contactId, callNumber);

        completeTasksWhere(mContext, where);
    }
    /**
     * Completes only the caller's tasks whose reminder time has already passed, and leaves future
     * reminders alone.
     */
    private static void completeOverdueTasks(Context mContext, Long contactId, String callNumber) {
        SQLiteDatabase db = JobQueries.getDatabase(mContext);
        String where = buildTaskWhere(mContext, db, contactId, callNumber);

        // 'And', not 'Or' (which is what is being built above)
        where = "(" + where + ") AND tbtsReminderDate < " + System.currentTimeMillis();

        completeTasksWhere(mContext, where);
    }

    /**
     * Reminders are cancelled before the tasks are marked completed. A where clause from
     * buildTaskWhere requires tbtsCompleted=0, so after the update the query would match nothing
     * and no reminder would be cancelled.
     */
    private static void completeTasksWhere(Context mContext, String where) {
        SQLiteDatabase db = JobQueries.getDatabase(mContext);

        Cursor tasks = db.query("tbtTasks", new String[]{ "_id" }, where, null,null,null,null);
        while(tasks.moveToNext()) {
            AppUtils.setTaskReminder(mContext, db, tasks.getLong(0), false, true /* cancel */, 0);
        }
        tasks.close();

        ContentValues values = new ContentValues();
        values.put("tbtsCompleted", 1);
        SyncDatabase.updateSynced(mContext, db, "tbtTasks", values, where, null);
    }

    /******************************************************/
    /**** Call Notifications *****/

    public static void deleteCallLog(Context mContext, Long callId) {
        // A callId of 0 means there is no log row, for example in a task reminder, so nothing is
        // deleted.
        SQLiteDatabase db = JobQueries.getDatabase(mContext);
        if (callId == 0) return;
        db.delete("tbtCallLog", "_id = " + callId, null);
    }

    /**
     * Builds a menu without a cancel callback and without a Call Now item. It is not stored in the
     * notification field, so this activity does not track it.
     */
    public static void showCallNotification(Context mContext, Long missedCallId, Long contactId, String callNumber,
                                            boolean overdue) {

        ContextMenu2 notification = new ContextMenu2(mContext, actionListener);
        notification.setSubtitle("Call " + getCallerLabel(mContext,contactId,callNumber));

        addNotificationActions(mContext, notification, missedCallId, 0L, contactId, callNumber,
                false /* showCallAction */);

        notification.addItem(10003,
                0, "Custom", R.drawable.task_blue);

        notification.show();
    }




    /**
     * The missed call's log id, contact and number are attached to the menu with the items, so
     * whichever action is chosen acts on this call.
     */
    private void showMissedCallAlert(Context mContext, Long missedCallId, Long contactId, String callNumber,
                                     String missedText) {

        ContextMenu2 notification = new ContextMenu2(mContext, actionListener, cancelCallback);

        notification.showTowerIcon();

        notification.setSubtitle( "From " +
                getCallerLabel(mContext, contactId, callNumber));
        notification.setHelpText(missedText);

        addNotificationActions(mContext, notification, missedCallId, 0L, contactId, callNumber,
                true /* showCallAction */);

        notification.addItem(10003,
                0, "Custom", R.drawable.task_blue);

        // Item id 0 matches no case in handleAction, so choosing the spacer does nothing and
        // returns false.
        notification.addItem(0, 0, "", -1); // spacer

        notification.addItem(10001, 0, "Ignore", R.drawable.icon_delete_bw);

        notification.show();

        this.notification = notification;
    }

    /**** Alarm Reminders *****/

    private void showReminderNotification(Context mContext, Long taskId, Long contactId, String callNumber) {

        // The missed-call id is 0 here, so Custom and the scheduling actions never delete a log
        // row for a reminder. The scheduling actions reschedule the existing task instead.
        ContextMenu2 notification = new ContextMenu2(mContext, actionListener, cancelCallback);

        notification.setSubtitle("Call " + getCallerLabel(mContext,contactId,callNumber));

        addNotificationActions(mContext, notification, 0L, taskId, contactId, callNumber,
                true /* showCallAction */);

        notification.addItem(10003, 0, "Custom/View reminder", R.drawable.task_blue);

        notification.addItem(0, 0, "", -1); // spacer

        notification.addItem(10008, 0,
                "Cancel this call reminder", R.drawable.icon_delete_bw);

        notification.show();

        this.notification = notification;
    }

    private void showCallAgainPrompt() {

        ContextMenu2 notification = new ContextMenu2(context, actionListener, cancelCallback);

        notification.setSubtitle("Call " + getCallerLabel(context, contactId, callNumber) + " again?");

        // Passes both end ids. A positive endTaskId makes the scheduling actions reschedule that
        // task, and endMissedCallId lets Do not call delete that log row.
        addNotificationActions(context, notification, endMissedCallId, endTaskId, contactId, callNumber,
                true /* showCallAction */);

        notification.addItem(10003,
                0, "Custom", R.drawable.task_blue);

        notification.addItem(0, 0, "", -1); // spacer

        notification.addItem(10010, 0, "Do not call",
                R.drawable.btn_check_on_focused_holo_light);

        /////////////////////////////////////
        // Don't allow user to cancel listing... (default is cancelable)

        notification.setCancelable(false);

        /////////////////////////////////////

        notification.show();

        this.notification = notification;
    }

    /**
     * Stores the log id, task id, contact id and number on the menu next to the items. It also
     * adds the optional Call Now item and the three quick scheduling items, which all callers
     * share.
     */
    private static void addNotificationActions(Context mContext, ContextMenu2 notification, Long missedCallId,
                                               Long taskId, Long contactId, String callNumber,
                                               boolean showCallAction) {

        ////////////////////////////////////////////////
        // Store CallLog/Task info related to reminder

        notification.setFirstId(missedCallId);
        notification.setSecondId(taskId);
        notification.setThirdId(contactId);
        notification.setActionData(callNumber);

        notification.showMissedCallTitle();

        ////////////////////////////////////////////////
        // Optional 'Call Now' action

        if (showCallAction) {
            notification.addItem(10004,
                    0, "Call Now", R.drawable.badge_action_call, false);
        }

        /////////////////////////////////////////////
        // Quick reminder actions

        notification.addItem(10005,
                0, "In 10 Minutes", R.drawable.clock);
        notification.addItem(10006,
                0, "In 1 Hour", R.drawable.clock);
        notification.addItem(10007,
                0, "Tomorrow", R.drawable.clock);
    }

    //////////////////////////////////////////////

    private ContextMenu2.CancelCallback cancelCallback = new ContextMenu2.CancelCallback() {
        // actionHandled tells whether the menu closed because of a handled action. The meaning of
        // each branch depends on the mode set by handleIntent.
        @Override
        public void onDismissed(Boolean actionHandled) {
            switch (mode) {

                // Missed Call mode
                case 0:
                    if (actionHandled) {
                        // The cursor may already have been closed by showNextMissedCall or
                        // hasMissedCalls, so it is checked before closing.
                        if (missedCallCursor != null && !missedCallCursor.isClosed()) {
                            missedCallCursor.close();
                        }

                        finishDelayed();
                    }
                    else if (!etbMissedCalls.this.isFinishing()) {
                        // Showing the next row is skipped if the activity is already finishing,
                        // for example after the preference turned out to be off.
                        showNextMissedCall();
                    }
                    break;

                // Task reminder mode, just end
                case 1:
                    finishDelayed();
                    break;

                // Call Ended mode
                case 2:
                    if (!actionHandled) {
                        // find more missed calls...
                        if (checkMissedCalls && JobQueries.queryLong(database, "tbtCallLog", "_id", null, 0L) > 0) {
                            // The intent has no extras, so the reopened activity runs in
                            // missed-call mode. This happens only when this instance entered that
                            // mode before and the call log still has a row.
                            context.startActivity(new Intent(context, etbMissedCalls.class));
                        }
                    }
                    // finish either way...
                    finishDelayed();


            }
        }
    };

    /**
     * The short delay lets the menu finish closing before the activity ends.
     */
    private void finishDelayed() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, 150);
    }

    /**
     * Returns true for every action id it knows and false for any other, such as spacer id 0.
     * callLogId and taskId are 0 when the menu has no log row or task.
     */
    private static boolean handleAction(final Context context, int actionId, long callLogId, long taskId, long contactId, String callNumber) {

        switch (actionId) {
            case 10001: // Ignore
                deleteCallLog(context, callLogId);
                return true;

            case 10002: { // Preferences
                context.startActivity(new Intent(context, etbPrefs.class));
            }
            return true;

            // Call Custom
            case 10003: {
                // An existing task is opened by its id. Otherwise etbTask gets the caller details
                // and a "Call back" description so it can start a new call task.
                Intent intent = new Intent(context, etbTask.class);

                if (taskId > 0) {
                    intent.putExtra("etb_extra_task_id", taskId);
                } else {
                    intent.putExtra("etb_extra_task_call", true);
                    intent.putExtra("etb_extra_task_call_contact_id", contactId);
                    intent.putExtra("etb_extra_task_call_number", callNumber);
                    intent.putExtra("etb_extra_task_call_description", "Call back " + getCallerLabel(context, contactId, callNumber));
                }

                // This cast needs the Context to be an Activity. It passes the job-context flag
                // from this screen's intent on to etbTask.
                if (((Activity) context).getIntent().getBooleanExtra("etb_extra_context_job_what", false)) {
                    intent.putExtra("etb_extra_context_job_what", true);
                }

                context.startActivity(intent);

                // delete missed call
                if (callLogId != 0) {  // may be a scheduled reminder (not from a missed call)
                    deleteCallLog(context, callLogId);
                }
            }
            return true;

            case 10004: { // Call Now

                // The contact is opened first. If that fails, the method tries a contact found by
                // number, and then the dialer, but only on devices with telephony. Any exception
                // in the number path is swallowed.
                if (contactId != 0) {

                    // If we have contactId, we should be able to do a lookup (unless deleted)
                    Uri mURI = ContactSync.getAndroidContactUri(context, null, contactId);

                    if (mURI != null) {
                        context.startActivity(new Intent(Intent.ACTION_VIEW, mURI));
                        return true;
                    }
                }
                if (callNumber != null) {
                    try {
                        Uri uri = ContactSync.lookupContactUri(context, callNumber);
                        if (uri != null) {
                            context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
                        } else if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY))
                        {
                            Intent i = new Intent(Intent.ACTION_DIAL);
                            i.setData(Uri.parse("tel:" + callNumber));
                            context.startActivity(i);
                        }
                    }
                    catch (Exception e) {
                    }
                }
            }
            return true;

            case 10005: // in 10 minutes
            case 10006: // in 1 hour
            case 10007: { // tomorrow

                // A reminder with a task is moved to its new time. A missed call gets a new or
                // merged task, and its log row is then deleted.
                if (taskId > 0) {
                    rescheduleTask(context, taskId, actionId);
                    Toast.makeText(context, "Call has been rescheduled", Toast.LENGTH_LONG).show();
                }
                else {
                    createCallTask(context, callLogId, contactId, callNumber, actionId);
                    deleteCallLog(context, callLogId);
                    Toast.makeText(context, "Call has been scheduled", Toast.LENGTH_LONG).show();
                }
            }
            return true;

            case 10008: // cancel this call reminder
                // Marks only this task completed and cancels its reminder. The call log is left
                // unchanged.
                completeTaskById(context, taskId);
                return true;

            case 10009: // complete all call tasks for this caller
                // Deletes the log row and completes every open call task for this caller.
                deleteCallLog(context, callLogId);
                completeTasksForCall(context, contactId, callNumber);
                return true;

            case 10010: { // do not call
                // Deletes the log row but completes only overdue tasks, so reminders set for later
                // stay active.
                deleteCallLog(context, callLogId);
                completeOverdueTasks(context, contactId, callNumber);
                return true;
            }
        }
        return false;
    }

}
