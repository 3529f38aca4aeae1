/*
 * Drives the job screen and the client screens in Robolectric, playing the system's part whenever
 * a screen starts another for a result. open builds the requested activity and pauses the caller,
 * and back returns the finished screen's result and resumes the caller; the pair must be used in
 * that order. tap finds a visible text inside the job screen's pager and clicks its nearest
 * clickable ancestor. addContact writes a device contact through the contacts provider. The tests
 * check their outcome mostly in the database through JobQueries, and partly on screen.
 */
package com.belvemex.onthejob.items;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import java.util.List;
import com.belvemex.onthejob.AppUtils;
import com.belvemex.onthejob.ContactSync;
import com.belvemex.onthejob.HostParts;
import com.belvemex.onthejob.JobListTest;
import com.belvemex.onthejob.JobQueries;
import com.belvemex.onthejob.R;
import com.belvemex.onthejob.etbClientList;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** The job screen (etbItemsStripJob) creating, editing, staging, cloning and deleting a job; clients. */
@RunWith(RobolectricTestRunner.class)
public class JobScreenTest {
    private Context ctx;
    private SQLiteDatabase db;

    @Before
    public void setUp() {
        HostParts.install();
        ctx = RuntimeEnvironment.getApplication();
        db = JobQueries.getDatabase(ctx);
    }

    @Test
    public void createJobWithClientLocationAndDetails() throws Exception {
        addContact(ctx, "Dana Client");
        ActivityController<etbItemsStripJob> job = Robolectric.buildActivity(etbItemsStripJob.class,
                AppUtils.getItemsStripIntent(ctx).setAction(Intent.ACTION_INSERT)).setup();
        Activity screen = job.get();
        JobListTest.shownTexts(screen, 0);
        ((EditText) screen.findViewById(R.id.etbJobItemDescription)).setText("Paint the fence");

        tap(screen, "Who");
        // Picking this popup entry makes the job screen start a contact picker for a result, which
        // open then builds.
        JobListTest.clickPopupItem("Select Existing Contact");
        ActivityController<?> picker = open(job);
        // The picker's list is the first child of its content view; row 0 is the only contact this
        // test added.
        ListView contacts = (ListView) ((android.view.ViewGroup) picker.get().findViewById(android.R.id.content)).getChildAt(0);
        contacts.performItemClick(null, 0, 0);
        // The picker's result must reach the job screen before Done, or the job is saved without
        // its client.
        back(job, picker);

        tap(screen, "Where");
        JobListTest.clickPopupItem("Create New Location");
        ActivityController<?> where = open(job);
        ((EditText) where.get().findViewById(R.id.txtLocationName)).setText("Back yard");
        ((EditText) where.get().findViewById(R.id.txtLocationCity)).setText("Springfield");
        where.get().findViewById(R.id.btnDone).performClick();
        // Same round trip as for the contact: the location screen's Done sets its result, and back
        // hands it to the job screen.
        back(job, where);

        screen.findViewById(R.id.btnDone).performClick();
        idle();
        // "1=1" takes whichever job row comes first; the count check at the end proves there is
        // only one.
        long jobId = JobQueries.queryLong(db, "tbtJobs", "_id", "1=1", 0);
        // The job's own description is read from its item row with tbjiSeqNum 0.
        assertEquals("Paint the fence", JobQueries.queryString(db, "tbtJobItems", "tbjiDescription", "tbjiSeqNum = 0 AND tbjiJobId = " + jobId));
        assertEquals("Dana Client", JobQueries.getLeadContactName(ctx, jobId));
        assertEquals("Back yard", JobQueries.queryString(db, "tbvLocationsWithJobId", "tblcName", "tblcJobId = " + jobId));
        assertEquals(1, JobQueries.queryLong(db, "tbtJobs", "count(*)", "1=1", 0));
    }

    @Test
    public void editStageCloneAndDeleteJob() throws Exception {
        long jobId = JobQueries.saveJob(ctx, db, 0L, 0L, 0L, "Fix the roof").jobId;
        Activity screen = Robolectric.buildActivity(etbItemsStripJob.class, AppUtils.getItemsStripIntent(ctx)
                .setAction(Intent.ACTION_EDIT).putExtra("etb_extra_job_id", jobId)).setup().get();
        JobListTest.shownTexts(screen, 0);
        // fab_edit puts the screen into editing, so the description field can be changed and saved
        // with Done.
        screen.findViewById(R.id.fab_edit).performClick();
        idle();
        JobListTest.shownTexts(screen, 0);
        ((EditText) screen.findViewById(R.id.etbJobItemDescription)).setText("Fix the roof and gutters");
        screen.findViewById(R.id.btnDone).performClick();
        idle();
        assertEquals("Fix the roof and gutters", JobQueries.getJobDisplayName(ctx, jobId));

        shadowOf(screen).clickMenuItem(R.id.etbMenuSetStage);
        JobListTest.clickPopupItem("Completed");
        // Picking Completed is expected to store 3 in tbjbStatusMajor.
        assertEquals(3, JobQueries.queryLong(db, "tbtJobs", "tbjbStatusMajor", "_id = " + jobId, -1));

        shadowOf(screen).clickMenuItem(R.id.etbMenuClone);
        clickYes();
        Intent cloned = null;
        // Cloning runs in the background, so this polls up to 100 times at 50 ms for the screen it
        // starts. If none starts, cloned stays null and the next line throws.
        for (int i = 0; i < 100 && cloned == null; i++) {
            Thread.sleep(50);
            idle();
            cloned = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        long cloneId = cloned.getLongExtra("etb_extra_job_id", 0);
        assertEquals("Fix the roof and gutters", JobQueries.getJobDisplayName(ctx, cloneId));

        // the clone replaces the screen; deleting it there leaves the original
        assertEquals(true, screen.isFinishing());
        // The clone's intent is built into a screen of its own, as the system would do after the
        // original finished.
        Activity clone = Robolectric.buildActivity(etbItemsStripJob.class, cloned).setup().get();
        shadowOf(clone).clickMenuItem(R.id.etbMenuDelete);
        clickYes();
        assertEquals(false, JobQueries.jobExists(db, cloneId));
        // Deleting the clone must leave the original job in place.
        assertEquals(true, JobQueries.jobExists(db, jobId));
        assertEquals(true, clone.isFinishing());
    }

    @Test
    public void clientListAndClientActivity() throws Exception {
        // The device contact's URI is linked into the app's contacts, and the returned id is what
        // the job screen's etb_extra_contact_id takes.
        long contactId = ContactSync.linkAndroidContact(ctx, db, ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI,
                addContact(ctx, "Dana Client")), true, 0L);
        // a new job for the client, as the client activity's Add starts it
        Activity job = Robolectric.buildActivity(etbItemsStripJob.class, AppUtils.getItemsStripIntent(ctx)
                .setAction(Intent.ACTION_INSERT).putExtra("etb_extra_contact_id", contactId)).setup().get();
        JobListTest.shownTexts(job, 0);
        ((EditText) job.findViewById(R.id.etbJobItemDescription)).setText("Paint the fence");
        job.findViewById(R.id.btnDone).performClick();
        idle();

        ActivityController<etbClientList> list = Robolectric.buildActivity(etbClientList.class,
                new Intent(ctx, etbClientList.class)).setup();
        // The client list's row sums up the client's jobs as a count and the job's description.
        assertEquals(true, JobListTest.shownTexts(list.get(), 0).contains("1 job: Paint the fence"));
        ListView rows = (ListView) list.get().findViewById(android.R.id.list);
        // The click passes the adapter's row id, and the list then starts the client screen, which
        // is taken from the started activities.
        rows.performItemClick(null, 0, rows.getAdapter().getItemId(0));
        Activity client = Robolectric.buildActivity(etbContactActivity.class,
                shadowOf(list.get()).getNextStartedActivity()).setup().get();
        List<String> shown = JobListTest.shownTexts(client, 0);
        assertEquals(true, shown.contains("Dana Client"));
        assertEquals(true, shown.contains("Paint the fence"));

        // deleting the client there takes it off the client list
        shadowOf(client).clickMenuItem(R.id.etbMenuDelete);
        clickYes();
        assertEquals(true, client.isFinishing());
        // The list is taken through stop and restart, as when coming back to it from the closed
        // client screen; only after that must the deleted client be gone.
        list.pause().stop().restart().start().resume();
        assertEquals(false, JobListTest.shownTexts(list.get(), 0).contains("Dana Client"));
    }

    /** A client of a job, opened from the client list, offers Delete. */
    @Test
    public void clientOfAJobOffersDelete() throws Exception {
        long contactId = ContactSync.linkAndroidContact(ctx, db, ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI,
                addContact(ctx, "Dana Client")), true, 0L);
        long jobId = JobQueries.saveJob(ctx, db, 0L, 0L, 0L, "Paint the fence").jobId;
        // The job and client are linked directly with insertXref, so the client screen opens on a
        // client that already has a job.
        JobQueries.insertXref(ctx, db, "tbtJobs", jobId, "tbtContacts", contactId, false, false);
        Activity client = Robolectric.buildActivity(etbContactActivity.class, new Intent(ctx, etbContactActivity.class)
                .setAction(Intent.ACTION_EDIT).putExtra("etb_extra_contact_id", contactId)).setup().visible().get();
        // The menu is read after the screen is made visible; Delete must be enabled even though
        // the client has a job.
        assertEquals(true, shadowOf(client).getOptionsMenu().findItem(R.id.etbMenuDelete).isEnabled());
    }

    /**
     * Confirms the most recent dialog with its positive button, then runs whatever that posted to
     * the main thread.
     */
    static void clickYes() {
        ((android.support.v7.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog())
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Runs every task that is due on the main looper, so posted UI work finishes before the next
     * step.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the section header or row of the job screen that shows this text. */
    static void tap(Activity screen, String text) {
        JobListTest.shownTexts(screen, 0);
        View v = findText(screen.findViewById(R.id.pager), text);
        // The matched text view may not be clickable itself, so this climbs to the first ancestor
        // with a click listener. If no shown view has the text, findText gives null and this line
        // throws.
        while (!v.hasOnClickListeners())
            v = (View) v.getParent();
        v.performClick();
        idle();
    }

    /**
     * Depth-first search that matches only a TextView with exactly this text that is also shown,
     * so text on hidden pages of the pager is skipped.
     */
    private static View findText(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString()) && v.isShown())
            return v;
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                View found = findText(((android.view.ViewGroup) v).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    /** The system's part when from asks for a screen for a result: from pauses and the screen starts. */
    static ActivityController<?> open(ActivityController<?> from) throws Exception {
        // Peeked rather than taken, because back takes the same entry later to route the result.
        ShadowActivity.IntentForResult next = shadowOf(from.get()).peekNextStartedActivityForResult();
        // An explicit intent names its class; an implicit one is resolved through the package
        // manager to the activity that handles it.
        String name = next.intent.getComponent() != null ? next.intent.getComponent().getClassName()
                : RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(next.intent, 0).activityInfo.name;
        // The caller pauses before the new screen starts, in the order the system uses.
        from.pause();
        ActivityController<?> c = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), new Intent(next.intent)).setup();
        idle();
        return c;
    }

    /** The system's part when the screen opened from from has finished: its result goes back and from resumes. */
    static void back(ActivityController<?> from, ActivityController<?> screen) {
        // Takes the entry that open peeked, which gives the request code and intent the result
        // belongs to.
        ShadowActivity.IntentForResult next = shadowOf(from.get()).getNextStartedActivityForResult();
        // The finished screen's result code and data are delivered to the caller as its activity
        // result.
        shadowOf(from.get()).receiveResult(next.intent, shadowOf(screen.get()).getResultCode(), shadowOf(screen.get()).getResultIntent());
        from.resume();
        idle();
    }

    /** A contact in the device's contacts, as its contacts app stores it; returns its (raw) id. */
    static long addContact(Context ctx, String name) {
        // An empty raw contact is inserted only to get an id; the name then goes in as its
        // StructuredName data row, whose data1 is the display name.
        long raw = ContentUris.parseId(ctx.getContentResolver().insert(ContactsContract.RawContacts.CONTENT_URI, new ContentValues()));
        ContentValues v = new ContentValues();
        v.put("raw_contact_id", raw);
        v.put("mimetype", ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
        v.put("data1", name);
        ctx.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, v);
        // The raw id is returned, and the tests append it to the Contacts URI.
        return raw;
    }
}
