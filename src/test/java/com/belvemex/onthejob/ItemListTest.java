/*
 * Tests the job item list report that the drawer's Job Item List opens: its item-type filter, its
 * reload after a rotation, and what tapping and long-pressing a row start. setUp installs the
 * device parts and keeps one database. Every test writes jobs into it through JobQueries.saveJob
 * and items through item. The helper row finds a row's clickable view from its shown text by
 * climbing to the nearest ancestor whose tag is a Long.
 */
package com.belvemex.onthejob;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;
import com.belvemex.onthejob.items.etbItemsStripJobItem;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The job item list report, filtered by item type; its rows open their items. */
@RunWith(RobolectricTestRunner.class)
public class ItemListTest {
    private SQLiteDatabase db;

    @Before
    public void setUp() {
        HostParts.install();
        db = JobQueries.getDatabase(RuntimeEnvironment.getApplication());
    }

    /**
     * Inserts a job item straight into tbtJobItems at indentation 1. The sequence number is 100
     * times the type, so type 3 gets 300 and type 4 gets 400; it stays unique only while a job has
     * one item of each type, as in these tests.
     */
    private void item(long jobId, int type, String description) {
        ContentValues v = new ContentValues();
        v.put("tbjiJobId", jobId);
        v.put("tbjiSeqNum", 100 * type);
        v.put("tbjiIndentation", 1);
        v.put("tbjiItemType", type);
        v.put("tbjiDescription", description);
        db.insert("tbtJobItems", null, v);
    }

    @Test
    public void typeFilterLeavesTheOtherTypes() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        long roof = JobQueries.saveJob(ctx, db, 0L, 0L, 0L, "Fix the roof").jobId;
        long shed = JobQueries.saveJob(ctx, db, 0L, 0L, 0L, "Paint the shed").jobId;
        // Two items under the roof job and one under the shed job, across types 3 and 4.
        item(roof, 4, "Roof tiles");
        item(roof, 3, "Lay tiles");
        item(shed, 4, "Green paint");
        // as the drawer's "Job Item List" starts it
        Activity list = AppRun.followStarts(ctx, new Intent(ctx, etbJobItemListActivity.class)
                .putExtra("etb_extra_context_job_item", true), 3);
        // Every type shows before filtering, so the later absence comes from the filter.
        assertTrue(Screens.texts(list.getWindow().getDecorView()).contains("Lay tiles"));

        list.findViewById(R.id.etbReportFilter).performClick();
        // The filter opens a dialog whose adapter holds PopupMenu2.MenuItem2 entries, matched here
        // by their text.
        AlertDialog popup = (AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter rows = popup.getListView().getAdapter();
        for (int i = 0; i < rows.getCount(); i++)
            if ("Labor".equals(String.valueOf(((PopupMenu2.MenuItem2) rows.getItem(i)).text)))
                rows.getView(i, null, popup.getListView()).performClick();
        // Lets the filtered reload finish before the screen is read.
        Screens.idle();

        String shown = Screens.texts(list.getWindow().getDecorView());
        // The shown text doubles as the failure message, so a failing assert prints what was on
        // screen. After Labor, the type 3 item is gone while both type 4 items, from two jobs,
        // still show.
        assertFalse(shown, shown.contains("Lay tiles"));
        assertTrue(shown, shown.contains("Roof tiles") && shown.contains("Green paint"));
    }

    /** After a rotation the list still reloads when the user comes back from editing. */
    @Test
    public void listReloadsOnReturnAfterRotation() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        long shed = JobQueries.saveJob(ctx, db, 0L, 0L, 0L, "Paint the shed").jobId;
        item(shed, 4, "Green paint");
        ActivityController<etbJobItemListActivity> list = Robolectric.buildActivity(etbJobItemListActivity.class,
                new Intent(ctx, etbJobItemListActivity.class).putExtra("etb_extra_context_job_item", true)).setup();
        // recreate replaces the activity as a rotation would; the item is added afterwards, so
        // only a reload can show it.
        list.recreate();
        Screens.idle();
        item(shed, 3, "Sand the door");
        // Runs the lifecycle of leaving and coming back, as returning from an editor would.
        list.pause().stop().restart().start().resume();
        Screens.idle();
        assertTrue(Screens.texts(list.get().getWindow().getDecorView()).contains("Sand the door"));
    }

    /** The row of the list that shows text, as bindJobItem tagged it. */
    private static View row(View v, String text) {
        // A TextView with exactly this text starts the climb up to the first ancestor whose tag is
        // a Long, the row.
        if (v instanceof TextView && text.equals(String.valueOf(((TextView) v).getText()))) {
            while (!(v.getTag() instanceof Long)) v = (View) v.getParent();
            return v;
        }
        // Depth-first over children in order: the first match wins, and null means no view shows
        // the text.
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = row(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    @Test
    public void tappingARowOpensItsItemAndLongPressMovesIt() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        long shed = JobQueries.saveJob(ctx, db, 0L, 0L, 0L, "Paint the shed").jobId;
        item(shed, 4, "Green paint");
        Activity list = AppRun.followStarts(ctx, new Intent(ctx, etbJobItemListActivity.class)
                .putExtra("etb_extra_context_job_item", true), 3);

        View paint = row(list.getWindow().getDecorView(), "Green paint");
        paint.performClick();
        Intent open = shadowOf(list).getNextStartedActivity();
        assertEquals(etbItemsStripJobItem.class.getName(), open.getComponent().getClassName());
        // The row carries its job's id, so the item screen opens within the right job.
        assertEquals(shed, open.getLongExtra("etb_extra_job_id", 0));
        assertTrue(Screens.texts(Screens.start(open).getWindow().getDecorView()).contains("Green paint"));

        // The long press offers a context menu; its move entry starts etbMoveJobItem with the
        // item's description.
        paint.performLongClick();
        Screens.pickMenu("Move/Copy to Another Job");
        Intent move = shadowOf(list).getNextStartedActivity();
        assertEquals(etbMoveJobItem.class.getName(), move.getComponent().getClassName());
        assertEquals("Green paint", move.getStringExtra("etb_extra_description"));
    }
}
