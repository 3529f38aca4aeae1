/*
 * Checks the app's SQLite schema two ways: a database created fresh through JobQueries, and a
 * version 1 database written from a test resource that the launch upgrades. Both end in
 * assertAllAnswer, which takes every CREATE TABLE and CREATE VIEW name from the raw full script
 * and selects from each, so a table or view the upgrade leaves missing fails the test. setUp
 * installs the device parts and runs AsyncTask work inline on the calling thread, so the upgrade
 * and the queries finish before each assertion. The upgrade test also walks the permission screens
 * the upgrade raises, then reads the migrated rows back.
 */
package com.belvemex.onthejob;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.provider.CalendarContract.Events;
import android.widget.TextView;
import com.belvemex.onthejob.dashboard.etbDash;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The database OnTheJobDbHelper creates, and an old one that the start (runUpgrade) brings to version 36. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {
    private Context ctx;

    @Before
    public void setUp() {
        HostParts.install();
        ctx = RuntimeEnvironment.getApplication();
        // Runnable::run as the executor runs each AsyncTask's background work at once on the
        // caller, so its results are in place when the next line runs.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** A fresh database answers for every table and view of the raw script; a saved job reads back and counts. */
    @Test
    public void freshDatabaseSavesAndCountsJob() throws Exception {
        SQLiteDatabase db = JobQueries.getDatabase(ctx);
        // 36 is the schema version a current database carries.
        assertEquals(36, db.getVersion());
        assertAllAnswer(db);

        // saveJob returns both the new job's id and the id of the job item it made for the
        // description.
        JobQueries.SaveJobResult saved = JobQueries.saveJob(ctx, db, null, 0L, 0L, "Fix the roof");
        assertEquals("Fix the roof", JobQueries.queryString(db, "tbtJobs", "tbjbDescription", "_id=" + saved.jobId));
        // The description's item has sequence number 0 and points back to its job through
        // tbjiJobId.
        assertEquals((long) saved.jobId, JobQueries.queryLong(db, "tbtJobItems", "tbjiJobId", "tbjiSeqNum=0 AND _id=" + saved.itemId, 0));
        // the dashboard's job-count query (etbDashJobs over its stage filter)
        Activity dash = AppRun.followStarts(ctx, new Intent(ctx, etbDash.class), 0);
        // The count text carries a leading space, so one job reads " 1".
        assertEquals(" 1", ((TextView) dash.findViewById(R.id.etbDashJobCount)).getText().toString());
    }

    /** A version 1 database with a job's client and a calendar event linked to the job upgrades at start to 36
     *  once etbDbUpgradePermissions has the contacts and calendar permissions granted; every view works and the job
     *  still shows its event. */
    @Test
    @Config(qualifiers = "w360dp-h1600dp") // the whole job screen, as a user scrolls to its events
    public void oldDatabaseUpgradesTo36() throws Exception {
        ContentValues event = new ContentValues();
        event.put(Events.CALENDAR_ID, 1);
        event.put(Events.TITLE, "Roof inspection");
        // The event starts one day ahead (86,400,000 ms) and ends at 90,000,000 ms, giving an
        // event of 3,600,000 ms, one hour.
        event.put(Events.DTSTART, System.currentTimeMillis() + 86400000L);
        event.put(Events.DTEND, System.currentTimeMillis() + 90000000L);
        event.put(Events.EVENT_TIMEZONE, "UTC");
        // A real calendar event is made first so the old tbtEvents row can hold its Android id.
        long androidId = ContentUris.parseId(ctx.getContentResolver().insert(Events.CONTENT_URI, event));
        // Written under the name the app opens, so the start finds this file instead of creating a
        // new one.
        SQLiteDatabase old = ctx.openOrCreateDatabase("OnTheJob.db", Context.MODE_PRIVATE, null);
        String script = new String(getClass().getResourceAsStream("/v1_schema.sql").readAllBytes(), StandardCharsets.UTF_8);
        // Drops the script's first line and splits on a semicolon that ends a line, since execSQL
        // runs one statement per call.
        for (String statement : script.substring(script.indexOf('\n') + 1).split(";\n"))
            old.execSQL(statement);
        old.execSQL("INSERT INTO tbtJobs (tbjbDescription) VALUES ('Old job')");
        old.execSQL("INSERT INTO tbtJobs (tbjbDescription) VALUES ('Other job')");
        old.execSQL("INSERT INTO tbtContacts (tbcnDisplayName) VALUES ('Ann')");
        // tbtXref links rows by table name and id: here job 1 to contact 1, and below job 1 to
        // event 1.
        old.execSQL("INSERT INTO tbtXref (tbxrMasterName, tbxrMasterId, tbxrSlaveName, tbxrSlaveId) VALUES ('tbtJobs', 1, 'tbtContacts', 1)");
        old.execSQL("INSERT INTO tbtEvents (tbevAndroidId, tbevAndroidTitle) VALUES (?, ?)", new Object[] {androidId, "Roof inspection"});
        old.execSQL("INSERT INTO tbtXref (tbxrMasterName, tbxrMasterId, tbxrSlaveName, tbxrSlaveId) VALUES ('tbtJobs', 1, 'tbtEvents', 1)");
        // Version 1 marks the file as needing every upgrade step up to 36.
        old.setVersion(1);
        old.close();

        assertTrue(OnTheJobDbHelper.needsUpgrade(ctx));
        Application app = RuntimeEnvironment.getApplication();
        // Denying contacts and calendar makes the upgrade stop and ask for them through
        // etbDbUpgradePermissions.
        shadowOf(app).denyPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS,
                Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
        AppRun.followStarts(ctx, ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName()), 0);
        // The launch hands off to the permission screen, which is taken from the application's
        // started intents.
        Activity ask = AppRun.followStarts(ctx, shadowOf(app).getNextStartedActivity(), 0);
        Screens.yes();
        Screens.grant(ask);   // contacts
        Screens.grant(ask);   // calendar
        Screens.yes();        // "Database upgrade will now continue."
        // After the last answer the permission screen starts the dashboard, so the upgrade has
        // completed.
        assertEquals(etbDash.class, AppRun.followStarts(ctx, shadowOf(ask).getNextStartedActivity(), 1).getClass());

        SQLiteDatabase db = JobQueries.getDatabase(ctx);
        assertEquals(36, db.getVersion());
        assertAllAnswer(db);
        // The contact linked through tbtXref is found through the view keyed by job id.
        assertEquals("Ann", JobQueries.queryString(db, "tbvContactsWithJobId", "tbcnAndroidDisplayName", "tbcnJobId=1"));
        // After the upgrade, the job's description is also stored as its job item.
        assertEquals("Old job", JobQueries.queryString(db, "tbtJobItems", "tbjiDescription", "tbjiJobId=1"));
        Activity job = AppRun.followStarts(ctx, AppUtils.getItemsStripIntent(ctx).setAction(Intent.ACTION_EDIT).putExtra("etb_extra_job_id", 1L), 0);
        // The migrated event link still shows on the job screen; the tall qualifier lays out the
        // section that lists events.
        assertTrue(Screens.texts(job.findViewById(R.id.pager)).contains("Roof inspection"));
    }


    /** Every table and view that the raw full script creates exists in db and can be read. */
    private void assertAllAnswer(SQLiteDatabase db) {
        // Group 2 captures the object's name; matching ignores case, so the keywords count in any
        // case.
        Matcher m = Pattern.compile("CREATE\\s+(TABLE|VIEW)\\s+(\\w+)", Pattern.CASE_INSENSITIVE)
                .matcher(JobQueries.readRawResource(ctx, R.raw.full_db_script));
        int count = 0;
        for (; m.find(); count++)
            db.rawQuery("SELECT * FROM " + m.group(2) + " LIMIT 1", null).close();
        // More than 40 matches shows the script was read and parsed; with no matches the loop
        // would check nothing.
        assertTrue(count > 40);
    }
}
