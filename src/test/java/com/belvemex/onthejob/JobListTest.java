/*
 * Drives the job list screen the way a user does, through its group, sort, filter and save-view
 * popups, and checks which job descriptions end up shown. Jobs and events are written straight
 * into the app database before the list opens, so each test controls what there is to sort.
 * clickPopupItem finds and taps a row in whichever dialog opened last, and shownTexts lays the
 * screen out at a fixed size before reading the visible texts. The calendar-permission test checks
 * that refusing the permission starts no second request after the list refreshes.
 */
package com.belvemex.onthejob;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The job list (etbJobListActivity / etbJobListFragment) grouped, sorted and filtered as a user does it. */
@RunWith(RobolectricTestRunner.class)
public class JobListTest {
    private Context ctx;

    @Before
    public void setUp() {
        HostParts.install();
        ctx = RuntimeEnvironment.getApplication();
    }

    @Test
    public void groupSortAndFilterTheJobList() throws Exception {
        SQLiteDatabase db = JobQueries.getDatabase(ctx);
        // Roof repair is saved before Attic insulation, so an alphabetical order of descriptions
        // differs from the order the jobs were inserted.
        JobQueries.saveJob(ctx, db, 0L, 0L, 0L, "Roof repair");
        JobQueries.saveJob(ctx, db, 0L, 0L, 0L, "Attic insulation");

        Activity list = AppRun.followStarts(ctx, new Intent(ctx, etbJobListActivity.class), 5);
        assertEquals(etbJobListActivity.class, list.getClass());

        // Grouping is set to None first, so the descriptions come out in one run and the chosen
        // sort alone decides their order.
        list.findViewById(R.id.etbReportGroup).performClick();
        clickPopupItem("None");
        list.findViewById(R.id.etbReportSort).performClick();
        clickPopupItem("Description");
        // Sorting by Description reverses the insertion order: "Attic" comes before "Roof".
        assertEquals("[Attic insulation, Roof repair]", shownTexts(list, R.id.txtJobWhatDesc).toString());

        // hiding the only stage in the filter leaves no job shown
        list.findViewById(R.id.etbReportFilter).performClick();
        // The status text is read from the list window, not from the popup, so it names the stage
        // both jobs share; tapping that entry in the filter popup hides it.
        clickPopupItem(shownTexts(list, R.id.txtStatus).get(0));
        assertEquals("[]", shownTexts(list, R.id.txtJobWhatDesc).toString());
    }

    @Test
    public void eventSortAndSavedView() throws Exception {
        SQLiteDatabase db = JobQueries.getDatabase(ctx);
        JobQueries.saveJob(ctx, db, 0L, 0L, 0L, "Roof repair");
        long attic = JobQueries.saveJob(ctx, db, 0L, 0L, 0L, "Attic insulation").jobId;
        // the attic job has an event tomorrow; the roof job has none and sorts by its creation date
        ContentValues event = new ContentValues();
        // The multiplication ends in a long literal, so 24 * 3600 * 1000L gives 86,400,000 ms, one
        // day after now.
        event.put("tbevAndroidDtstart", System.currentTimeMillis() + 24 * 3600 * 1000L);
        // db.insert returns the new event row id, which insertXref links to the attic job.
        JobQueries.insertXref(ctx, db, "tbtJobs", attic, "tbtEvents", db.insert("tbtEvents", null, event), false, false);

        Activity list = AppRun.followStarts(ctx, new Intent(ctx, etbJobListActivity.class), 5);
        list.findViewById(R.id.etbReportGroup).performClick();
        clickPopupItem("None");
        list.findViewById(R.id.etbReportSort).performClick();
        clickPopupItem("Event Date");
        // The roof job falls back to its creation time, which is now, and that is earlier than the
        // attic event tomorrow, so it is listed first.
        assertEquals("[Roof repair, Attic insulation]", shownTexts(list, R.id.txtJobWhatDesc).toString());

        // the saved view is the one a new job list opens with
        list.findViewById(R.id.etbSaveReport).performClick();
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets the work the save posts finish before a new list is started.
        shadowOf(Looper.getMainLooper()).idle();
        Activity again = AppRun.followStarts(ctx, new Intent(ctx, etbJobListActivity.class), 5);
        assertEquals("[Roof repair, Attic insulation]", shownTexts(again, R.id.txtJobWhatDesc).toString());
        // The reopened list's toolbar subtitle shows that the event sort was restored along with
        // the order.
        assertEquals("By Event", ((android.support.v7.widget.Toolbar) again.findViewById(R.id.headerToolbar)).getSubtitle());
    }

    /** Sorting by event date with the calendar permission refused asks once, not again after each refresh. */
    @Test
    public void eventSortAsksForTheCalendarOnce() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
        Activity list = AppRun.followStarts(ctx, new Intent(ctx, etbJobListActivity.class), 5);
        list.findViewById(R.id.etbReportGroup).performClick();
        clickPopupItem("None");
        list.findViewById(R.id.etbReportSort).performClick();
        clickPopupItem("Event Date");
        // Choosing the event sort without the permission starts an activity that asks for it; that
        // activity is followed so its request can be answered.
        Activity ask = AppRun.followStarts(ctx, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity(), 0);
        org.robolectric.shadows.ShadowActivity.PermissionsRequest request = shadowOf(ask).getLastRequestedPermission();
        // -1 is PackageManager.PERMISSION_DENIED, given once for each of the two calendar
        // permissions requested.
        ask.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {-1, -1});
        // Clearing the queued starts makes the final check see only starts that happen after this
        // point.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // null means nothing was started after the refusal, so the refresh did not ask again.
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    /** Taps the row of the open popup/dialog list whose text is label. */
    public static void clickPopupItem(String label) {
        // Screens use both framework and support AlertDialogs; the branch picks the matching
        // getListView so the cast cannot fail.
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        ListView lv = dialog instanceof android.app.AlertDialog ? ((android.app.AlertDialog) dialog).getListView()
                : ((android.support.v7.app.AlertDialog) dialog).getListView();
        ListAdapter adapter = lv.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Every visible text in the row is collected and compared whole, so the label must
            // equal one row text exactly.
            if (texts(adapter.getView(i, null, lv), 0).contains(label)) {
                // The click is followed by an idle, so the popup's handler and any refresh it
                // posts have run before the caller looks at the screen.
                lv.performItemClick(null, i, adapter.getItemId(i));
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // The test fails here when no row carries the label.
        throw new AssertionError("no item " + label);
    }

    /** The texts of the shown views with this id (0: of every TextView) under screen, after a layout pass. */
    public static List<String> shownTexts(Activity screen, int id) {
        View root = screen.getWindow().getDecorView();
        // A ListView only creates its row views during layout, so without this exact 720 by 1280
        // pass the list would have no children to read.
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        return texts(root, id);
    }

    private static List<String> texts(View v, int id) {
        List<String> out = new ArrayList<>();
        // An invisible or gone view ends the walk for its whole subtree, so texts in hidden
        // parents are never collected.
        if (v.getVisibility() != View.VISIBLE)
            return out;
        // An id of 0 matches every TextView, including Buttons, which are TextViews.
        if (v instanceof TextView && (id == 0 || v.getId() == id))
            out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                out.addAll(texts(((ViewGroup) v).getChildAt(i), id));
        return out;
    }
}
