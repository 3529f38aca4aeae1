/*
 * Tests a job item's work schedule and the device calendar event that follows it. A new job opens
 * its schedule screen from the More menu; the planned start is set to the pickers' preset values
 * and the device calendar is selected. The schedule row must then store that start, and the app's
 * event row must point to calendar event 1 with the same start. calendar() lists every calendar
 * start time, one per line, so one event gives one line. The schedule is then reopened from its
 * row on the job and moved half an hour, and the single calendar event must follow.
 */
package com.belvemex.onthejob;

import static org.junit.Assert.*;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.CalendarContract.Events;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Spinner;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The work schedule of a job item. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class ScheduleTest {
    Context ctx;

    @Before
    public void setUp() {
        HostParts.install();
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());   // the device's clock shows the date the app reads
        ctx = RuntimeEnvironment.getApplication();
    }

    /** The calendar's events as "start" lines. */
    String calendar() {
        // Only DTSTART is read; each start is written as epoch milliseconds on its own line, and
        // the cursor is closed.
        Cursor c = ctx.getContentResolver().query(Events.CONTENT_URI, new String[] {Events.DTSTART}, null, null, null);
        StringBuilder sb = new StringBuilder();
        while (c.moveToNext()) sb.append(c.getLong(0)).append('\n');
        c.close();
        return sb.toString();
    }

    /** The first text under v that shows a date such as "12/14 11:00 AM". */
    static View dated(View v) {
        // The search is depth-first and returns the first text that starts with digits, a slash,
        // digits and a space, or null if none does.
        if (v instanceof TextView && ((TextView) v).getText().toString().matches("\\d+/\\d+ .*")) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = dated(((ViewGroup) v).getChildAt(i));
                if (found != null) return found;
            }
        return null;
    }

    @Test
    public void scheduleGoesToCalendarAndMovesItsEvent() throws Exception {
        Activity job = Screens.start(AppUtils.getItemsStripIntent(ctx).setAction(Intent.ACTION_INSERT));
        job.findViewById(R.id.btnMore).performClick();
        Screens.idle();
        Screens.pickMenu("Work Schedule");
        Activity schedule = Screens.follow(job);
        View planned = schedule.findViewById(R.id.etbPlannedStartDate);
        RemindersTest.okOnPicker(planned, R.id.etbDateButton);   // the next hour
        RemindersTest.okOnPicker(planned, R.id.etbTimeButton);
        ((Spinner) schedule.findViewById(R.id.etbCalendar)).setSelection(1);   // the device's calendar
        schedule.findViewById(R.id.btnDone).performClick();
        assertSame(job, Screens.back(schedule));

        SQLiteDatabase db = JobQueries.getDatabase(ctx);
        long start = JobQueries.queryLong(db, "tbtSchedule", "tbscPlannedStartDate", "tbscJobId IN (SELECT _id FROM tbtJobs)", 0L);
        // The condition 1=1 matches any row, so the first schedule row's event id is taken.
        long eventId = JobQueries.queryLong(db, "tbtSchedule", "tbscEventId", "1=1", 0L);
        assertTrue(start > System.currentTimeMillis());
        // A single line equal to the start means exactly one calendar event was written, and at
        // that time.
        assertEquals(start + "\n", calendar());
        // A tbevAndroidId of 1 links the app's event row to the calendar event with id 1.
        assertEquals(1, JobQueries.queryLong(db, "tbtEvents", "tbevAndroidId", "_id = " + eventId, 0L));

        // reopened from the job's schedule row and moved half an hour on (the same day), the schedule moves its event
        View item = dated(job.findViewById(R.id.pager));
        while (!item.hasOnClickListeners()) item = (View) item.getParent();
        item.performClick();
        schedule = Screens.follow(job);
        schedule.findViewById(R.id.etbPlannedStartDate).findViewById(R.id.etbTimeButton).performClick();
        Screens.idle();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        android.text.format.Time t = new android.text.format.Time();
        // Time.set splits the new start into local hour and minute; 1,800,000 ms is half an hour.
        t.set(start + 1800000L);
        picker.updateTime(t.hour, t.minute);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.idle();
        schedule.findViewById(R.id.btnDone).performClick();
        assertSame(job, Screens.back(schedule));
        // Still exactly one event, now half an hour later, shows the schedule moved its event
        // rather than adding a new one.
        assertEquals((start + 1800000L) + "\n", calendar());
    }
}
