/*
 * Checks a new job's locations, attached through its Where row: the client's postal address and a
 * saved location that has no job. The contact and its address go into the contacts provider, the
 * app's contact is linked to it, and the saved location is written with saveLocation. Each choice
 * opens a list screen, picks its first row and returns. The test then reads the view of locations
 * with job ids, detaches one location and checks the job's shown texts.
 */
package com.belvemex.onthejob.items;

import static org.junit.Assert.assertEquals;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.provider.ContactsContract;
import android.widget.ListView;
import java.util.List;
import com.belvemex.onthejob.AppUtils;
import com.belvemex.onthejob.ContactSync;
import com.belvemex.onthejob.HostParts;
import com.belvemex.onthejob.JobListTest;
import com.belvemex.onthejob.JobQueries;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** A job's locations ("Where"): a client's postal address, a saved location, detaching one. */
@RunWith(RobolectricTestRunner.class)
public class JobLocationTest {
    private Context ctx;
    private SQLiteDatabase db;

    @Before
    public void setUp() {
        HostParts.install();
        ctx = RuntimeEnvironment.getApplication();
        db = JobQueries.getDatabase(ctx);
    }

    @Test
    public void clientAddressAndSavedLocation() throws Exception {
        // addContact returns the raw contact's key, which the address row refers to.
        long raw = JobScreenTest.addContact(ctx, "Dana Client");
        ContentValues postal = new ContentValues();
        postal.put("raw_contact_id", raw);
        postal.put("mimetype", ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE);
        // In the postal data row, data2 is the address type, data4 the street and data7 the city,
        // following the StructuredPostal column layout.
        postal.put("data2", ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK);
        postal.put("data4", "12 Elm St");
        postal.put("data7", "Springfield");
        ctx.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, postal);
        long contactId = ContactSync.linkAndroidContact(ctx, db, ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, raw), true, 0L);
        // a saved location, as the location list's Add makes it (no job)
        ContentValues saved = new ContentValues();
        saved.put("tblcType", 0);
        saved.put("tblcName", "Coffee shop");
        JobQueries.saveLocation("New", ctx, 0L, 0L, false, saved, 0L, 0L);

        ActivityController<etbItemsStripJob> job = Robolectric.buildActivity(etbItemsStripJob.class, AppUtils.getItemsStripIntent(ctx)
                .setAction(Intent.ACTION_INSERT).putExtra("etb_extra_contact_id", contactId)).setup();
        JobScreenTest.tap(job.get(), "Where");
        JobListTest.clickPopupItem("Select Client Contact Address");
        // Opens the address list that the menu choice started, and row 0 is the only address.
        ActivityController<?> addresses = JobScreenTest.open(job);
        ((ListView) addresses.get().findViewById(android.R.id.list)).performItemClick(null, 0,
                ((ListView) addresses.get().findViewById(android.R.id.list)).getAdapter().getItemId(0));
        // back closes the list and returns to the job screen.
        JobScreenTest.back(job, addresses);

        JobScreenTest.tap(job.get(), "Where");
        JobListTest.clickPopupItem("Select Existing Location");
        ActivityController<?> locations = JobScreenTest.open(job);
        ListView list = (ListView) locations.get().findViewById(android.R.id.list);
        // Row 0 is the only saved location.
        list.performItemClick(null, 0, list.getAdapter().getItemId(0));
        JobScreenTest.back(job, locations);

        // The database holds one job, the one just built, so any row's key is its key.
        long jobId = JobQueries.queryLong(db, "tbtJobs", "_id", "1=1", 0);
        // The client address is saved under its type name, Work, and the saved location keeps an
        // empty street; the rows are joined with '|'.
        assertEquals("Coffee shop: |Work: 12 Elm St", JobQueries.queryString(db, "tbvLocationsWithJobId",
                "group_concat(tblcName || ': ' || ifnull(tblcStreet, ''), '|')", "tblcJobId = " + jobId));

        JobScreenTest.tap(job.get(), "Coffee shop");
        JobListTest.clickPopupItem("Detach Location");
        // Detaching asks for confirmation first.
        JobScreenTest.clickYes();
        List<String> shown = JobListTest.shownTexts(job.get(), 0);
        // After detaching, the client address remains, shown as street, city and type.
        assertEquals(true, shown.contains("12 Elm St, Springfield (Work)"));
        assertEquals(false, shown.contains("Coffee shop"));
    }
}
