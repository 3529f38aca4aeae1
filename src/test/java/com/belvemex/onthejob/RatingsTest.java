/*
 * Tests the rating prompt from start to end. setUp starts a local sync server, points the app at
 * it, loads the server's rating settings, then launches the app. openPrompt saves a job, lets the
 * launch's delayed rating check run, then stops and restarts the dashboard after adding a second
 * job, expecting the restart to open RatingsDialog. The tests then tap Rate, which opens the
 * store, or Later, after which the next rating check posts a notification.
 */
package com.belvemex.onthejob;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.belvemex.onthejob.dashboard.etbDash;
import com.belvemex.onthejob.ratings.RatingsDialog;
import com.belvemex.onthejob.ratings.RatingsHelper;
import com.belvemex.onthejob.sync.SyncServerStart;
import com.belvemex.onthejob.sync.server.SyncServer;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The rating prompt: control values from the server's /ratingsPrefs, the check run after the start, the dialog. */
@RunWith(RobolectricTestRunner.class)
public class RatingsTest {
    Context ctx;

    @Before
    public void setUp() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        SyncServer server = SyncServerStart.startAndPointApp(ctx);
        // Active and zero waits make the prompt eligible right away; the SQL's first column is
        // true as soon as tbtJobs has a row.
        String[][] prefs = {{"Active", "1"}, {"MinHoursUsing", "0"}, {"SQL", "SELECT count(*) > 0, 24 FROM tbtJobs"},
                {"DialogTitle", "Enjoying 4W?"}, {"DialogText", "Rate us"}, {"DialogNoThanks", "No thanks"},
                {"DialogLater", "Later"}, {"DialogRate", "Rate"}, {"LaterMinHoursWait", "0"},
                {"NotificationTitle", "Rate 4W"}, {"NotificationText", "Tell us what you think"}};
        for (String[] pref : prefs) server.setRatingsPref(pref[0], pref[1]);
        // HostParts.install runs after the server settings are loaded and before the app is
        // launched.
        HostParts.install();
        AppRun.followStarts(ctx, ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName()), 30);
    }

    @Test
    public void promptAfterTheStartOffersTheStore() throws Exception {
        Activity dialog = openPrompt();
        assertEquals("Enjoying 4W?", ((TextView) dialog.findViewById(R.id.title)).getText().toString());
        dialog.findViewById(R.id.btnRight).performClick();
        Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("market://details?id=" + ctx.getPackageName(), store.getDataString());
        assertEquals(2, PreferenceManager.getDefaultSharedPreferences(ctx).getInt("preferences_ratings_status", 0));
    }

    @Test
    public void laterBringsANotificationOnTheNextCheck() throws Exception {
        openPrompt().findViewById(R.id.btnMiddle).performClick();
        RatingsHelper.startRatingsService(ctx); // as the next start does, 15 s in
        BackgroundTest.runScheduledJobs(ctx);
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        // The rating notification is posted under id 1078, and its title comes from the server's
        // NotificationTitle setting.
        assertEquals("Rate 4W", shadowOf(shadowOf(nm).getNotification(1078)).getContentTitle());
    }

    /** The start's delayed work checks the rating; the user adds a job while away from the dashboard. */
    private Activity openPrompt() throws Exception {
        JobQueries.saveJob(ctx, JobQueries.getDatabase(ctx), 0L, 0L, 0L, "First job");
        // The launch schedules its rating check 15 seconds later, so the looper is advanced that
        // far before the scheduled jobs run.
        shadowOf(Looper.getMainLooper()).idleFor(15, TimeUnit.SECONDS);
        BackgroundTest.runScheduledJobs(ctx);
        assertTrue(RatingsHelper.isRatingPending(ctx));

        ActivityController<etbDash> dash = Robolectric.buildActivity(etbDash.class).setup();
        // The dashboard is stopped while the second job is saved, so the restart is where it
        // reacts.
        dash.pause().stop();
        JobQueries.saveJob(ctx, JobQueries.getDatabase(ctx), 0L, 0L, 0L, "Second job");
        dash.restart();
        // The dialog start is expected within a second of the restart.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(RatingsDialog.class.getName(), next.getComponent().getClassName());
        return AppRun.followStarts(ctx, next, 0);
    }
}
