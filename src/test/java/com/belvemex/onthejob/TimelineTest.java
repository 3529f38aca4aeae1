/*
 * Checks the entry log across all jobs and for one client. The test writes two jobs, plus a note
 * and a contact that are both cross-referenced to the first job. It then opens the app from its
 * launcher intent with the start-screen preference set to the timeline. It clicks the first job's
 * row and reads the started intent, then opens the client's timeline and checks that only the
 * entries of jobs linked to that contact appear.
 */
package com.belvemex.onthejob;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.widget.ListView;
import com.belvemex.onthejob.items.etbItemsStripJob;
import com.belvemex.onthejob.items.etbTimeline;
import com.belvemex.onthejob.items.etbTimelineContact;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The timeline (entry log) of all jobs and of one client. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class TimelineTest {
    Context ctx;

    @Before
    public void setUp() {
        HostParts.install();
        ctx = RuntimeEnvironment.getApplication();
    }

    @Test
    public void timelineListsEntriesAndOpensTheirJob() throws Exception {
        SQLiteDatabase db = JobQueries.getDatabase(ctx);
        // saveJob's result carries the new row's key as jobId; the second job gets no links, so it
        // must show on the full timeline only.
        long roof = JobQueries.saveJob(ctx, db, 0L, 0L, 0L, "Fix the roof").jobId;
        JobQueries.saveJob(ctx, db, 0L, 0L, 0L, "Paint the fence");
        ContentValues v = new ContentValues();
        v.put("tbntTextNote", "Gutter is loose");
        long note = SyncDatabase.insertSynced(ctx, db, "tbtNotes", null, v);
        // The note is tied to the roof job through a cross-reference row, which is how it joins
        // that job's entries.
        JobQueries.insertXref(ctx, db, "tbtJobs", roof, "tbtNotes", note, true, true);
        v = new ContentValues();
        v.put("tbcnAndroidDisplayName", "Ann Lee");
        long ann = SyncDatabase.insertSynced(ctx, db, "tbtContacts", null, v);
        JobQueries.insertXref(ctx, db, "tbtJobs", roof, "tbtContacts", ann, true, true);

        // the start screen "2" is the timeline
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("preferences_startup_screen", "2").commit();
        // The launcher intent goes through the app's startup, and followStarts may follow up to 30
        // starts to reach the chosen start screen.
        Activity timeline = AppRun.followStarts(ctx, ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName()), 30);
        assertTrue(timeline instanceof etbTimeline);
        String shown = Screens.texts(timeline.findViewById(R.id.etbHoldList));
        assertTrue(shown, shown.contains("Fix the roof") && shown.contains("Gutter is loose") && shown.contains("Paint the fence"));
        // a job's entry opens the job
        ListView list = timeline.findViewById(R.id.etbHoldList);
        // Only the row whose whole text is the job's name plus the trailing newline from
        // Screens.texts is clicked, so the note's row is passed over.
        for (int i = 0; i < list.getChildCount(); i++)
            if (Screens.texts(list.getChildAt(i)).equals("Fix the roof\n")) list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
        Intent opened = shadowOf(timeline).getNextStartedActivity();
        assertEquals(etbItemsStripJob.class.getName(), opened.getComponent().getClassName());
        // The job screen receives the job's key in the etb_extra_job_id extra, and 0 is what comes
        // back when the extra is missing.
        assertEquals(roof, opened.getLongExtra("etb_extra_job_id", 0));

        // the client's timeline holds the entries of the client's jobs alone
        Activity client = Screens.start(new Intent(ctx, etbTimelineContact.class).putExtra("etb_extra_contact_id", ann));
        shown = Screens.texts(client.findViewById(R.id.etbHoldList));
        assertTrue(shown, shown.contains("Fix the roof") && shown.contains("Gutter is loose") && !shown.contains("Paint the fence"));
    }
}
