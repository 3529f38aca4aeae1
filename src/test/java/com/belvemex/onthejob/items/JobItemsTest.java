/*
 * Tests job items on the job screen and on a job item's screen, reading the results back from
 * tbtJobItems and tbtFiles. Every test starts from one job saved in setUp, whose key the open
 * helper puts on an edit intent. Some tests insert item rows directly, with seq numbers 100, 200,
 * 300 and an indentation level, then check what the job screen shows or does with them. Others
 * walk the user's path through edit mode and menus. Camera and file-picker results are faked by
 * writing a real file where the outgoing intent asks, then delivering the result to the activity.
 */
package com.belvemex.onthejob.items;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import com.belvemex.onthejob.AppRun;
import com.belvemex.onthejob.CurrencyFormat;
import com.belvemex.onthejob.HostParts;
import com.belvemex.onthejob.JobQueries;
import com.belvemex.onthejob.R;
import com.belvemex.onthejob.Screens;
import com.belvemex.onthejob.host.MediaProvider;
import com.belvemex.onthejob.schema.CheckListText.CheckItem;
import com.belvemex.onthejob.schema.CheckListText.CheckList;
import com.belvemex.onthejob.view.checklistview.models.CheckListItemView;
import com.belvemex.onthejob.view.etbCamera;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

/** Job items added from the job screen; a job item's check list, photos and files. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp") // the whole edit form on one screen, as a user scrolls to it
public class JobItemsTest {
    private Context ctx;
    private SQLiteDatabase db;
    /**
     * Key of the job saved fresh for each test, which every item row and intent refers to.
     */
    private long jobId;

    @Before
    public void setUp() {
        HostParts.install();
        ctx = RuntimeEnvironment.getApplication();
        db = JobQueries.getDatabase(ctx);
        jobId = JobQueries.saveJob(ctx, db, 0L, 0L, 0L, "Fix the roof").jobId;
    }

    private Activity open(Intent intent) throws Exception {
        // Sets the action and the job key on the intent it is given, so a caller that reuses an
        // intent must pass a copy.
        return AppRun.followStarts(ctx, intent.setAction(Intent.ACTION_EDIT).putExtra("etb_extra_job_id", jobId), 3);
    }

    /** The photo strip shown under v. */
    private static etbCamera camera(View v) {
        // Depth-first search: the first etbCamera found in child order under v is returned, or
        // null if there is none.
        if (v instanceof etbCamera) return (etbCamera) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            etbCamera found = camera(((ViewGroup) v).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    /** The job screen in edit mode, More → Items: a new job item's screen. */
    private Activity newItem() throws Exception {
        Activity job = open(new Intent(ctx, etbItemsStripJob.class));
        // The edit button switches the job screen to edit mode before More is used.
        job.findViewById(R.id.fab_edit).performClick();
        Screens.idle();
        job.findViewById(R.id.btnMore).performClick();
        // Choosing Items from the More menu starts the new item's screen, which follow returns.
        Screens.pickMenu("Items");
        return Screens.follow(job);
    }

    @Test
    public void itemAddedFromTheJobScreen() throws Exception {
        Activity item = newItem();
        ((EditText) item.findViewById(R.id.etbJobItemDescription)).setText("Replace gutter");
        item.findViewById(R.id.btnDone).performClick();
        Screens.idle();
        Screens.back(item);

        // An item added this way is stored with type 3.
        assertEquals(3L, JobQueries.queryLong(db, "tbtJobItems", "tbjiItemType",
                "tbjiJobId = " + jobId + " AND tbjiDescription = 'Replace gutter'", 0));
    }

    @Test
    public void typeChangedWhileAddingAnItemIsSavedWithIt() throws Exception {
        Activity item = newItem();
        ((EditText) item.findViewById(R.id.etbJobItemDescription)).setText("Buy tiles");
        // the item type band on top of the screen
        View band = item.findViewById(R.id.textEditMode);
        while (!band.hasOnClickListeners()) band = (View) band.getParent();
        band.performClick();
        Screens.pickMenu("Material item");
        String where = "tbjiJobId = " + jobId + " AND tbjiDescription = 'Buy tiles'";
        // Changing the type already writes the row, before Done, with Material item stored as 4.
        assertEquals(4L, JobQueries.queryLong(db, "tbtJobItems", "tbjiItemType", where, 0));
        item.findViewById(R.id.btnDone).performClick();
        Screens.idle();

        // Done must update that row and not insert a second one with the same description.
        assertEquals(1L, JobQueries.queryLong(db, "tbtJobItems", "count(*)", where, 0));
        assertEquals(4L, JobQueries.queryLong(db, "tbtJobItems", "tbjiItemType", where, 0));
        // the job's own row keeps its type
        assertEquals(1L, JobQueries.queryLong(db, "tbtJobItems", "tbjiItemType", "tbjiJobId = " + jobId + " AND tbjiSeqNum = 0", 0));
    }

    @Test
    public void photoTakenWhileAddingAnItemIsShownAndSaved() throws Exception {
        Activity item = newItem();
        ((EditText) item.findViewById(R.id.etbJobItemDescription)).setText("Replace gutter");
        // the camera icon of the description section; the camera app writes its picture where it is asked to
        item.findViewById(R.id.stripList).findViewWithTag("Job").performClick();
        ShadowActivity.IntentForResult camera = shadowOf(item).getNextStartedActivityForResult();
        // The camera intent names its output through EXTRA_OUTPUT, and MediaProvider.fileOf maps
        // that URI to the file the test fills with a 4×3 JPEG.
        Uri out = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream photo = new FileOutputStream(MediaProvider.fileOf(out))) {
            Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, photo);
        }
        // The result carries no data intent, since the picture is already at the output URI.
        shadowOf(item).receiveResult(camera.intent, Activity.RESULT_OK, null);
        Screens.idle();
        etbCamera photos = camera(item.findViewById(R.id.stripList));
        // The photo strip must be visible and hold the picture before the item is saved.
        assertTrue(photos != null && photos.isShown() && photos.hasPictures());
        item.findViewById(R.id.btnDone).performClick();
        Screens.idle();

        // Saving records the picture by setting tbjiHasPictures to 1.
        assertEquals(1L, JobQueries.queryLong(db, "tbtJobItems", "tbjiHasPictures",
                "tbjiJobId = " + jobId + " AND tbjiDescription = 'Replace gutter'", 0));
    }

    @Test
    public void groupTotalsInTheFinanceViewStopAtTheGroupsEnd() throws Exception {
        // a group holding a group with one priced item, then a priced item on the top level
        String[][] rows = {{"Roof", "1", "0"}, {"Gutters", "2", "0"}, {"New gutter", "3", "10.00"}, {"Paint", "1", "5.00"}};
        // Each row holds a name, a level and a price, and a price of "0" makes a group (type 2).
        // Roof at level 1 holds Gutters at level 2, which holds New gutter at level 3, and Paint
        // returns to level 1.
        for (int i = 0; i < rows.length; i++) {
            ContentValues v = new ContentValues();
            v.put("tbjiJobId", jobId);
            v.put("tbjiSeqNum", 100 * (i + 1));
            v.put("tbjiIndentation", Integer.parseInt(rows[i][1]));
            v.put("tbjiItemType", rows[i][2].equals("0") ? 2 : 4);
            v.put("tbjiDescription", rows[i][0]);
            v.put("tbjiCostTotal", CurrencyFormat.parseMoney(rows[i][2]));
            db.insert("tbtJobItems", null, v);
        }
        // the user chose the Qty/Price view of the items before
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putInt("preferences_job_items_list_view_info", 4).commit();
        Activity job = open(new Intent(ctx, etbItemsStripJob.class));
        View row = find(job.getWindow().getDecorView(), "Roof");
        while (row.findViewById(R.id.etbItemFinanceCostTotal) == null) row = (View) row.getParent();
        // Roof's total is the 10.00 from New gutter alone. Paint, back at level 1, lies outside
        // the group, so 15.00 would mean the sum ran past the group's end.
        assertEquals(CurrencyFormat.formatMoney(CurrencyFormat.parseMoney("10.00")),
                ((TextView) row.findViewById(R.id.etbItemFinanceCostTotal)).getText().toString());
    }

    @Test
    public void itemDraggedByItsHandleMovesBelowTheNextOne() throws Exception {
        // Three plain items at the same level, with seq 100, 200 and 300, so Lay tiles follows
        // Tear off.
        String[] names = {"Tear off", "Lay tiles", "Clean up"};
        for (int i = 0; i < names.length; i++) {
            ContentValues v = new ContentValues();
            v.put("tbjiJobId", jobId);
            v.put("tbjiSeqNum", 100 * (i + 1));
            v.put("tbjiIndentation", 1);
            v.put("tbjiItemType", 3);
            v.put("tbjiDescription", names[i]);
            db.insert("tbtJobItems", null, v);
        }
        Activity job = open(new Intent(ctx, etbItemsStripJob.class));
        ((ViewPager) job.findViewById(R.id.pager)).setCurrentItem(1); // the Items tab
        Screens.idle();
        View row = find(job.getWindow().getDecorView(), "Tear off");
        while (row.findViewById(R.id.overflowContextMenu) == null) row = (View) row.getParent();
        row.findViewById(R.id.overflowContextMenu).performClick();
        // Move/Indent Items makes rows show drag handles, and the row is looked up again
        // afterwards.
        Screens.pickMenu("Move/Indent Items");
        row = find(job.getWindow().getDecorView(), "Tear off");
        while (row.findViewById(R.id.singleDragHandle) == null) row = (View) row.getParent();
        View handle = row.findViewById(R.id.singleDragHandle);
        View list = row;
        while (!(list instanceof RecyclerView)) list = (View) list.getParent();
        // Window locations are subtracted because events sent to the RecyclerView use its own
        // coordinates.
        int[] at = new int[2], origin = new int[2];
        handle.getLocationInWindow(at);
        list.getLocationInWindow(origin);
        // pressed on the handle's top, the drag starts once the finger has moved a little down
        float x = at[0] - origin[0] + handle.getWidth() / 2f, y = at[1] - origin[1] + 2;
        // The touch slop is how far a finger must move before a drag starts.
        int slop = ViewConfiguration.get(job).getScaledTouchSlop();
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        float dy = 0;
        // The 20 moves run from slop + 2 px to slop + 2 px + 1.5 row heights, since step/19 goes
        // from 0 to 1, with 20 ms between them, so the dragged row travels over the next one.
        for (int step = 0; step < 20; step++) {
            dy = slop + 2 + row.getHeight() * 1.5f * step / 19;
            list.dispatchTouchEvent(MotionEvent.obtain(down, down + 20 * step, MotionEvent.ACTION_MOVE, x, y + dy, 0));
        }
        // Lifting 500 ms after the press ends the drag at the last position.
        list.dispatchTouchEvent(MotionEvent.obtain(down, down + 500, MotionEvent.ACTION_UP, x, y + dy, 0));
        Screens.idle();
        // After the drop, Lay tiles must have a smaller seq number than Tear off.
        assertTrue(JobQueries.queryLong(db, "tbtJobItems", "tbjiSeqNum", "tbjiDescription = 'Lay tiles'", 0)
                < JobQueries.queryLong(db, "tbtJobItems", "tbjiSeqNum", "tbjiDescription = 'Tear off'", 0));
    }

    /** The text view under v that shows text. */
    private static View find(View v, String text) {
        // Depth-first exact match on the whole text: the first match in child order is returned,
        // or null when there is none.
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void checkListItemPhotoAndFileStayWithTheItem() throws Exception {
        // A check-list item's description holds a serialized CheckList; this one starts with a
        // single entry, Buy tiles.
        CheckList list = new CheckList();
        list.checkListMode = true;
        CheckItem first = new CheckItem();
        first.text = "Buy tiles";
        list.addItem(first);
        ContentValues v = new ContentValues();
        v.put("tbjiJobId", jobId);
        v.put("tbjiSeqNum", 100);
        v.put("tbjiIndentation", 1);
        v.put("tbjiItemType", 4);
        v.put("tbjiDescription", list.serialize());
        long itemId = db.insert("tbtJobItems", null, v);
        // Kept as a template: each open call gets a copy, because open changes the intent it is
        // given.
        Intent edit = new Intent(ctx, etbItemsStripJobItem.class).putExtra("etb_extra_job_item_id", itemId);

        Activity item = open(new Intent(edit));
        item.findViewById(R.id.fab_edit).performClick();
        Screens.idle();
        // the check list's last row is the one for a new entry
        RecyclerView rows = item.findViewById(R.id.checkListList);
        ((CheckListItemView) rows.getChildAt(rows.getChildCount() - 1)).getEditText().setText("Fix flashing");
        // Idling lets the typed text reach the check list before the photo is taken.
        Screens.idle();
        // the camera icon of the description section; the camera app writes its picture where it is asked to
        item.findViewById(R.id.stripList).findViewWithTag("Job").performClick();
        ShadowActivity.IntentForResult camera = shadowOf(item).getNextStartedActivityForResult();
        // The icon must start the camera with the image-capture action.
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri out = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream photo = new FileOutputStream(MediaProvider.fileOf(out))) {
            Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, photo);
        }
        shadowOf(item).receiveResult(camera.intent, Activity.RESULT_OK, null);
        Screens.idle();
        // the file icon; the file chooser hands back the picked file
        File quote = new File(ctx.getExternalFilesDir(null), "quote.pdf");
        Files.write(quote.toPath(), "%PDF-1.4".getBytes());
        ((ViewGroup) item.findViewById(R.id.stripList).findViewWithTag("Job").getParent()).findViewById(R.id.icon_3).performClick();
        ShadowActivity.IntentForResult chooser = shadowOf(item).getNextStartedActivityForResult();
        // The picker's result carries the file's URI as its data.
        shadowOf(item).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(quote)));
        // Attaching is not immediate, so the test waits up to 100 × 20 ms = 2 s for a tbtFiles row
        // that points at the item.
        for (int i = 0; i < 100 && JobQueries.queryLong(db, "tbtFiles", "_id", "tbflTableId = " + itemId, 0) == 0; i++) {
            Thread.sleep(20);
            Screens.idle();
        }
        item.findViewById(R.id.btnDone).performClick();
        Screens.idle();

        // A fresh copy of the template reopens the same item after it is saved.
        Activity again = open(new Intent(edit));
        String shown = Screens.texts(again.getWindow().getDecorView());
        // Both entries, the inserted one and the typed one, must be in the saved check list.
        assertTrue(shown, shown.contains("Buy tiles") && shown.contains("Fix flashing"));
        assertEquals(1L, JobQueries.queryLong(db, "tbtJobItems", "tbjiHasPictures", "_id = " + itemId, 0));
        // The attachment line counts the files linked to the item.
        assertTrue(shown, shown.contains("1 File attached"));
        etbCamera photos = camera(again.findViewById(R.id.stripList));
        assertTrue(photos != null && photos.isShown() && photos.hasPictures());
    }
}
