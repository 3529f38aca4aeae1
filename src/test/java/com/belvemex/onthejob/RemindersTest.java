/*
 * Tests reminders, which the app stores as tasks in tbtTasks, from creation to the alert they
 * raise. okOnPicker and clickButton are shared helpers, also used by ScheduleTest, that accept a
 * date or time picker's preset value and tap a labelled button. The first test saves a reminder
 * from the task list and finds it listed. It then removes the alarm, checks that the boot
 * broadcast schedules it again, moves the task's times back and fires the alarm. Finally it checks
 * the notification and the state left after it is swiped away. The second test adds a reminder
 * from a job's menu.
 */
package com.belvemex.onthejob;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import java.util.ArrayList;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

/** Reminders (to-dos), their alarms and alerts. */
@RunWith(RobolectricTestRunner.class)
public class RemindersTest {
    Context ctx;

    @Before
    public void setUp() {
        HostParts.install();
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());   // the device's clock shows the date the app reads
        ctx = RuntimeEnvironment.getApplication();
    }

    /** Opens the picker of a date or time button under a and takes the value it offers. */
    static void okOnPicker(View a, int button) {
        // The first idle lets the picker dialog open; the positive button then keeps the value the
        // picker was opened with.
        a.findViewById(button).performClick();
        Screens.idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.idle();
    }

    static void clickButton(Activity a, String text) {
        ArrayList<View> found = new ArrayList<>();
        a.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        // A CheckBox can carry the same text as the button, so check boxes are skipped and only
        // the first other match is tapped.
        for (View v : found) if (!(v instanceof CheckBox)) { v.performClick(); Screens.idle(); return; }
        throw new AssertionError("No button " + text);
    }

    @Test
    public void reminderSavedFromListIsListedAndAlerts() throws Exception {
        Activity list = Screens.start(new Intent(ctx, etbTaskList.class));
        list.findViewById(R.id.fab_add).performClick();
        Activity task = Screens.follow(list);
        assertTrue(task instanceof etbTask);
        ((EditText) task.findViewById(R.id.etbTaskTitle)).setText("Call the roofer");
        okOnPicker(task.getWindow().getDecorView(), R.id.etbDateButton);   // the pickers open at the next hour
        okOnPicker(task.getWindow().getDecorView(), R.id.etbTimeButton);
        ((CheckBox) task.findViewById(R.id.checkBox)).setChecked(true);
        clickButton(task, "Done");
        assertSame(list, Screens.back(task));
        ((ViewGroup) list.findViewById(R.id.etbTaskList)).getChildAt(0).performClick();   // opens the priority group
        Screens.idle();
        // The first argument lists all screen texts as the failure message.
        assertTrue(Screens.texts(list.getWindow().getDecorView()), Screens.texts(list.getWindow().getDecorView()).contains("Call the roofer"));

        ShadowAlarmManager alarms = shadowOf((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertNotNull(alarm);
        // a restart of the device clears the alarms; the boot broadcast sets the reminder's alarm again
        alarms.getNextScheduledAlarm();
        assertNull(alarms.peekNextScheduledAlarm());
        // setPackage limits delivery to this app's receivers.
        ctx.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(ctx.getPackageName()));
        Screens.idle();
        Screens.runJobs(ctx);
        alarm = alarms.peekNextScheduledAlarm();
        assertNotNull(alarm);
        // the app reads the machine's own clock: instead of waiting for the alarm, the reminder's times move back to it
        long early = alarm.getTriggerAtMs() - System.currentTimeMillis() + 1000;
        JobQueries.getDatabase(ctx).execSQL("UPDATE tbtTasks SET tbtsDueDate = tbtsDueDate - ?, tbtsReminderDate = tbtsReminderDate - ?", new Object[] {early, early});
        alarms.fireAlarm(alarm);
        Screens.idle();
        Screens.runJobs(ctx);
        Notification n = shadowOf((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
        assertEquals("Call the roofer", String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)));
        // swiping the notification away dismisses the fired reminder
        n.deleteIntent.send();
        Screens.idle();
        Screens.runJobs(ctx);
        // After the dismissal, task 1 has a reminder alert state of 3.
        assertEquals(3, JobQueries.queryLong(JobQueries.getDatabase(ctx), "tbtTasks", "tbtsReminderAlertState", "_id = 1", 0L));
    }

    /** A reminder added from a job's Reminders section belongs to the job and shows there. */
    @Test
    public void reminderFromJobShowsOnTheJob() throws Exception {
        Activity job = Screens.start(AppUtils.getItemsStripIntent(ctx).setAction(Intent.ACTION_INSERT));
        job.findViewById(R.id.btnMore).performClick();
        Screens.idle();
        Screens.pickMenu("Reminders");
        Activity task = Screens.follow(job);
        ((EditText) task.findViewById(R.id.etbTaskTitle)).setText("Order shingles");
        clickButton(task, "Done");
        assertSame(job, Screens.back(task));
        assertTrue(Screens.texts(job.findViewById(R.id.pager)).contains("Reminders\n\nOrder shingles"));
        // The reminder's tbtsJobId points at an existing job, so it was saved as belonging to the
        // job.
        assertEquals(1, JobQueries.queryLong(JobQueries.getDatabase(ctx), "tbtTasks", "count(*)", "tbtsJobId IN (SELECT _id FROM tbtJobs)", 0L));
    }
}
