package com.belvemex.onthejob;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.widget.ListAdapter;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** J7: the job item list report, filtered by item type. */
@RunWith(RobolectricTestRunner.class)
public class ItemListTest {
    private SQLiteDatabase db;

    @Before
    public void setUp() {
        HostParts.install();
        db = JobQueries.getDatabase(RuntimeEnvironment.getApplication());
    }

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
        item(roof, 4, "Roof tiles");
        item(roof, 3, "Lay tiles");
        item(shed, 4, "Green paint");
        // as the drawer's "Job Item List" starts it
        Activity list = AppRun.followStarts(ctx, new Intent(ctx, etbJobItemListActivity.class)
                .putExtra("etb_extra_context_job_item", true), 3);
        assertTrue(Screens.texts(list.getWindow().getDecorView()).contains("Lay tiles"));

        list.findViewById(R.id.etbReportFilter).performClick();
        AlertDialog popup = (AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter rows = popup.getListView().getAdapter();
        for (int i = 0; i < rows.getCount(); i++)
            if ("Labor".equals(String.valueOf(((PopupMenu2.MenuItem2) rows.getItem(i)).text)))
                rows.getView(i, null, popup.getListView()).performClick();
        Screens.idle();

        String shown = Screens.texts(list.getWindow().getDecorView());
        assertFalse(shown, shown.contains("Lay tiles"));
        assertTrue(shown, shown.contains("Roof tiles") && shown.contains("Green paint"));
    }
}
