/*
 * Checks that a calendar event edited through the content provider is matched back into the app's
 * own event row by a scheduled job, and that no job is queued while sync is flagged active. setUp
 * launches the app, creates one event and drains the jobs that creation queued, so each test's job
 * count covers only its own edit. runScheduledJobs plays the system scheduler's part by running
 * each pending job on EtbJobService.
 */
package com.belvemex.onthejob;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.ClipData;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.net.Network;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.PersistableBundle;
import android.provider.CalendarContract.Events;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Background matching and observers: calendar changes reach the job's events through the job dispatcher. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {
    Context ctx;
    /**
     * eventId is the app's row in tbtEvents; androidId is the calendar provider's id taken from
     * that row's tbevAndroidId column, with 0 as the fallback.
     */
    long eventId, androidId;

    @Before
    public void setUp() throws Exception {
        HostParts.install();
        ctx = RuntimeEnvironment.getApplication();
        AppRun.followStarts(ctx, ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName()), 30);
        long now = System.currentTimeMillis();
        // A one-hour event (3600000 ms) starting now.
        eventId = EventSyncManager.createCalendarEvent(ctx, 0L, 1L, null, now, now + 3600000L, null);
        androidId = JobQueries.queryLongById(JobQueries.getDatabase(ctx), "tbtEvents", "tbevAndroidId", eventId, 0);
        // Clears out jobs queued by creating the event.
        runScheduledJobs(ctx);
    }

    @Test
    public void calendarChangeIsMatchedIntoTheEvent() throws Exception {
        renameEvent("Roof inspection");
        assertEquals(1, runScheduledJobs(ctx));
        assertEquals("Roof inspection", title());
    }

    @Test
    public void changesDuringASyncStartNoMatch() throws Exception {
        // setSyncActive is called on the class, so the flag is not tied to one instance; the
        // finally below resets it so it can't carry into later tests.
        etbApplication.setSyncActive(true);
        try {
            renameEvent("Roof inspection");
            assertEquals(0, runScheduledJobs(ctx));
        } finally {
            etbApplication.setSyncActive(false);
        }
    }

    private void renameEvent(String title) {
        ContentValues values = new ContentValues();
        values.put(Events.TITLE, title);
        ctx.getContentResolver().update(ContentUris.withAppendedId(Events.CONTENT_URI, androidId), values, null, null);
    }

    private String title() {
        return JobQueries.queryStringById(JobQueries.getDatabase(ctx), "tbtEvents", "tbevAndroidTitle", eventId);
    }

    /**
     * Runs the jobs the app has scheduled, as the system's job scheduler would, once the app's own threads had
     * time to queue them; returns how many ran.
     */
    public static int runScheduledJobs(Context ctx) throws Exception {
        JobScheduler scheduler = ctx.getSystemService(JobScheduler.class);
        // Twenty rounds of idle plus a 25 ms sleep give the app's threads about half a second to
        // queue jobs. Jobs scheduled after that are not seen.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        List<JobInfo> jobs = scheduler.getAllPendingJobs();
        for (JobInfo job : jobs) {
            // Cancelling first takes the job off the pending list, so a later call won't run it
            // again.
            scheduler.cancel(job.getId());
            etbAsyncTaskDispatcher.EtbJobService service = Robolectric.setupService(etbAsyncTaskDispatcher.EtbJobService.class);
            // JobParameters has no public constructor, so reflection builds one carrying only the
            // job id and extras, with nulls, 0 and false elsewhere. The parameter list must match
            // the constructor of the Android level Robolectric runs.
            service.onStartJob(ReflectionHelpers.callConstructor(JobParameters.class,
                    ClassParameter.from(IBinder.class, null), ClassParameter.from(String.class, null),
                    ClassParameter.from(int.class, job.getId()), ClassParameter.from(PersistableBundle.class, job.getExtras()),
                    ClassParameter.from(Bundle.class, null), ClassParameter.from(ClipData.class, null),
                    ClassParameter.from(int.class, 0), ClassParameter.from(boolean.class, false),
                    ClassParameter.from(boolean.class, false), ClassParameter.from(boolean.class, false),
                    ClassParameter.from(Uri[].class, null), ClassParameter.from(String[].class, null),
                    ClassParameter.from(Network.class, null)));
            // Waits up to 1200 × 25 ms, about 30 s, for the job to report finished, idling so the
            // job's main-thread callbacks can run.
            for (int i = 0; i < 1200 && !shadowOf(service).getIsJobFinished(); i++) {
                Thread.sleep(25);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertTrue("job " + job.getId() + " finished", shadowOf(service).getIsJobFinished());
        }
        // Every job counted here also ran, since one that doesn't finish fails the assertion
        // above.
        return jobs.size();
    }
}
