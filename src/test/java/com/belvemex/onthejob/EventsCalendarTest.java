/*
 * Tests a job's "When" section from start to finish: creating an event from a job through the
 * calendar editor, and linking an existing untitled event. Each test opens the job screen with an
 * items-strip intent, opens the When section through sectionHeader and picks from its popup menu.
 * Each then checks three places: the calendar provider's events, the app's tbvEventsWithJobId view
 * or tbtEvents table, and the text shown on the job screen and the dashboard. The tall screen
 * qualifier keeps the job screen's sections laid out without scrolling.
 */
package com.belvemex.onthejob;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.provider.CalendarContract.Events;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import com.belvemex.onthejob.dashboard.etbDash;
import java.util.ArrayList;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Job events ("When") and the calendar. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class EventsCalendarTest {
    Context ctx;

    @Before
    public void setUp() {
        // Provides the calendar provider that these tests insert into and query.
        HostParts.install();
        ctx = RuntimeEnvironment.getApplication();
    }

    /** The header row of a section of the job screen, found by its title. */
    static View sectionHeader(Activity job, String title) {
        ArrayList<View> found = new ArrayList<>();
        // Any view whose text contains the title is collected; the id check below keeps only a
        // section title.
        job.findViewById(R.id.pager).findViewsWithText(found, title, View.FIND_VIEWS_WITH_TEXT);
        for (View v : found)
            if (v.getId() == R.id.title) return (View) v.getParent().getParent().getParent();
        // Fails the test instead of returning null when no section has this title.
        throw new AssertionError("No section " + title);
    }

    @Test
    public void eventFromJobReachesCalendarJobAndAgenda() throws Exception {
        // ACTION_INSERT opens the job screen for a new job.
        Activity job = Screens.start(AppUtils.getItemsStripIntent(ctx).setAction(Intent.ACTION_INSERT));
        sectionHeader(job, "When").performClick();
        // Lets the popup menu appear before an entry is picked from it.
        Screens.idle();
        Screens.pickMenu("Create New Event");
        Activity edit = Screens.follow(job);   // etbWhen -> the calendar -> its event editor
        ArrayList<View> save = new ArrayList<>();
        edit.getWindow().getDecorView().findViewsWithText(save, "Save", View.FIND_VIEWS_WITH_TEXT);
        ((EditText) ((LinearLayout) save.get(0).getParent().getParent()).getChildAt(2)).setText("Roof inspection");
        save.get(0).performClick();
        // Saving returns to the same job screen instance, not a new one.
        assertSame(job, Screens.back(edit));

        // stored in the calendar, linked to the job, shown on the job
        Cursor c = ctx.getContentResolver().query(Events.CONTENT_URI, new String[] {Events._ID}, Events.TITLE + " = 'Roof inspection'", null, null);
        assertTrue(c.moveToFirst());
        // The IN clause also requires the linked job to exist in tbtJobs, so a link to a job that
        // was never saved does not count.
        assertEquals(1, DatabaseUtils.queryNumEntries(JobQueries.getDatabase(ctx), "tbvEventsWithJobId",
                "tbevAndroidId = " + c.getLong(0) + " AND tbevJobId IN (SELECT _id FROM tbtJobs)"));
        c.close();
        assertTrue(Screens.texts(job.findViewById(R.id.pager)).contains("Roof inspection"));

        // the dashboard's agenda lists it
        Activity dash = Screens.start(new Intent(ctx, etbDash.class));
        assertTrue(Screens.texts(dash.findViewById(R.id.etbDashAgendaListFrame)).contains("Roof inspection"));
    }

    /** An untitled calendar event picked for a job takes "client - first line of the job" as its title (EventSyncManager.matchJobs). */
    @Test
    public void pickedUntitledEventTakesClientAndJobAsTitle() throws Exception {
        SQLiteDatabase db = JobQueries.getDatabase(ctx);
        // A two-line description; only its first line goes into the event title.
        long jobId = JobQueries.saveJob(ctx, db, 0L, 0L, 0L, "Fix the roof\nbring the ladder").jobId;
        ContentValues v = new ContentValues();
        v.put("tbcnAndroidDisplayName", "Ann Lee");
        // Links a contact named Ann Lee to the job; its display name becomes the first part of the
        // title.
        JobQueries.insertXref(ctx, db, "tbtJobs", jobId, "tbtContacts", db.insert("tbtContacts", null, v), true, true);
        v = new ContentValues();   // made in another calendar app
        // No TITLE is put, so the event is untitled and is listed as "(No title)".
        v.put(Events.CALENDAR_ID, 1);
        v.put(Events.DTSTART, System.currentTimeMillis());
        v.put(Events.DTEND, System.currentTimeMillis() + 3600000L);
        v.put(Events.EVENT_TIMEZONE, "UTC");
        long androidId = ContentUris.parseId(ctx.getContentResolver().insert(Events.CONTENT_URI, v));

        Activity job = Screens.start(AppUtils.getItemsStripIntent(ctx).setAction(Intent.ACTION_EDIT).putExtra("etb_extra_job_id", jobId));
        // Switches the job screen to editing before the When section is used.
        job.findViewById(R.id.fab_edit).performClick();
        Screens.idle();
        sectionHeader(job, "When").performClick();
        Screens.idle();
        Screens.pickMenu("Select Existing Event");
        Activity pick = Screens.follow(job);
        ArrayList<View> rows = new ArrayList<>();
        // Finds the untitled event by its placeholder text, then walks up to the list row that
        // holds it.
        pick.getWindow().getDecorView().findViewsWithText(rows, "(No title)", View.FIND_VIEWS_WITH_TEXT);
        View row = rows.get(0);
        while (!(row.getParent() instanceof ListView)) row = (View) row.getParent();
        ListView events = (ListView) row.getParent();
        // performItemClick takes the row, its index among the list's children and an item id, here
        // 0.
        events.performItemClick(row, events.indexOfChild(row), 0);
        assertSame(job, Screens.back(pick));
        // what etbAsyncTaskProcessor runs for the refresh that etbWhenProvider asks for
        EventSyncManager.refreshEntityEventsNow(ctx, db, EventSyncManager.UpdateType.JOB, jobId);

        // Contact "Ann Lee", the separator " - " and the first line "Fix the roof" give "Ann Lee -
        // Fix the roof".
        assertEquals("Ann Lee - Fix the roof", JobQueries.queryString(db, "tbtEvents", "tbevDisplayTitle", "tbevAndroidId = " + androidId));
        // The same title is written back to the calendar event itself, not only to the app's
        // table.
        Cursor c = ctx.getContentResolver().query(ContentUris.withAppendedId(Events.CONTENT_URI, androidId), new String[] {Events.TITLE}, null, null, null);
        assertTrue(c.moveToFirst());
        assertEquals("Ann Lee - Fix the roof", c.getString(0));
        c.close();
    }
}
