package com.belvemex.onthejob;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import com.belvemex.onthejob.filechooser.FileChooserActivity;
import com.belvemex.onthejob.items.AbstractJobItemsActivity;
import com.belvemex.onthejob.items.etbItemsStripJobItem;
import java.io.File;
import java.nio.file.Files;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** Screens on the jobs' paths that no area owns, started as their callers start them: moving a job item, a job picked
 *  for a time entry, the file chooser, the picture gallery, the permissions asked before a database upgrade. */
@RunWith(RobolectricTestRunner.class)
public class SideScreensTest {
    private Context ctx;
    private SQLiteDatabase db;

    @Before
    public void setUp() {
        HostParts.install();
        ctx = RuntimeEnvironment.getApplication();
        db = JobQueries.getDatabase(ctx);
    }

    /** Move (job item menu) after an item of another job; the job and the position are picked on their screens. */
    @Test
    public void moveJobItemAfterAnItemOfAnotherJob() throws Exception {
        long roof = JobQueries.saveJob(ctx, db, 0L, 0L, 0L, "Roof").jobId;
        long kitchen = JobQueries.saveJob(ctx, db, 0L, 0L, 0L, "Kitchen").jobId;
        long paint = item(roof, "Paint door", 100);
        item(kitchen, "Fit sink", 100);
        item(kitchen, "Tile wall", 200);
        Activity itemScreen = AppRun.followStarts(ctx, new Intent(ctx, etbItemsStripJobItem.class).setAction(Intent.ACTION_EDIT)
                .putExtra("etb_extra_job_id", roof).putExtra("etb_extra_job_item_id", paint), 0);
        shadowOf(itemScreen).clickMenuItem(R.id.etbMenuMove);
        Activity move = AppRun.followStarts(ctx, shadowOf(itemScreen).getNextStartedActivity(), 0);
        move.findViewById(R.id.actionMove).performClick();
        move.findViewById(R.id.targetExistingJob).performClick();
        pick(move, R.id.etbJob, "Kitchen");
        move.findViewById(R.id.jobItemMoveAfter).performClick();
        pick(move, R.id.etbJobItem, "Fit sink");
        move.findViewById(R.id.btnDone).performClick();
        Screens.yes();
        for (int i = 0; i < 50 && JobQueries.hasJobItem(db, paint); i++) {
            Thread.sleep(100);
            idle();
        }
        assertFalse(JobQueries.hasJobItem(db, paint));
        long seq = JobQueries.queryLong(db, "tbtJobItems", "tbjiSeqNum", "tbjiJobId=" + kitchen + " AND tbjiDescription='Paint door'", 0);
        assertTrue("" + seq, seq > 100 && seq < 200);
    }

    /** A time entry whose job is picked on etbTimePickJobActivity (recent jobs page) is saved for that job. */
    @Test
    public void timeEntryIsSavedForThePickedJob() throws Exception {
        long job = JobQueries.saveJob(ctx, db, 0L, 0L, 0L, "Kitchen").jobId;
        Activity form = AppRun.followStarts(ctx, new Intent(ctx, etbTimeActivity.class).setAction(Intent.ACTION_INSERT), 3);
        pick(form, R.id.etbJob, "Kitchen");
        ((EditText) form.findViewById(R.id.etbQuantity)).setText("2:00");
        form.findViewById(R.id.btnDone).performClick();
        assertEquals(job, JobQueries.queryLong(db, "tbtNumbers", "tbnmJobId", "tbnmDuration=7200", 0));
    }

    /** The recent jobs page (15 jobs) takes each job's own last edit in the jobs table, not only the latest one's. */
    @Test
    public void recentJobsPageTakesEachJobsOwnEdit() throws Exception {
        for (int i = 0; i < 14; i++)
            JobQueries.saveJob(ctx, db, 0L, 0L, 0L, "Job " + i);
        long roof = JobQueries.saveJob(ctx, db, 0L, 0L, 0L, "Roof").jobId;
        long kitchen = JobQueries.saveJob(ctx, db, 0L, 0L, 0L, "Kitchen").jobId;
        ContentValues edited = new ContentValues();
        edited.put("tbjiRecDateChanged", 1000L);
        db.update("tbtJobItems", edited, "tbjiJobId = " + roof, null);
        edited = new ContentValues();
        edited.put("tbjbRecDateChanged", System.currentTimeMillis() + 60000);
        db.update("tbtJobs", edited, "_id = " + roof, null);
        edited.put("tbjbRecDateChanged", System.currentTimeMillis() + 120000);
        db.update("tbtJobs", edited, "_id = " + kitchen, null);
        Activity picker = AppRun.followStarts(ctx, new Intent(ctx, etbTimePickJobActivity.class), 0);
        etbJobListFragment recent = (etbJobListFragment) ((android.support.v4.app.FragmentActivity) picker).getSupportFragmentManager().getFragments().get(0);
        boolean listed = false;
        for (recent.cursor.moveToFirst(); !recent.cursor.isAfterLast(); recent.cursor.moveToNext())
            listed |= recent.cursor.getLong(recent.cursor.getColumnIndex("_id")) == roof;
        assertTrue(listed);
    }

    /** Attachments: the file chooser, started as view.etbFiles starts it, opens a folder, takes the menu key and
     *  returns the tapped file. */
    @Test
    public void fileChooserReturnsTheTappedFile() throws Exception {
        File plan = new File(FileChooserActivity.sdcardPath, "Docs/plan.pdf");
        plan.getParentFile().mkdirs();
        Files.write(plan.toPath(), new byte[] {1});
        Activity chooser = AppRun.followStarts(ctx, new Intent(ctx, FileChooserActivity.class).putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true), 0);
        tapFile(chooser, "Docs");
        View decor = chooser.getWindow().getDecorView();
        decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        tapFile(chooser, "plan.pdf");
        assertEquals(Uri.fromFile(plan), shadowOf(chooser).getResultIntent().getData());
    }

    /** The chooser's list follows its folder: files saved into it one after another while it is open each show. */
    @Test
    public void fileChooserShowsFilesSavedWhileOpen() throws Exception {
        File docs = new File(FileChooserActivity.sdcardPath, "Docs");
        docs.mkdirs();
        Activity chooser = AppRun.followStarts(ctx, new Intent(ctx, FileChooserActivity.class).putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true), 0);
        tapFile(chooser, "Docs");
        Files.write(new File(docs, "first.pdf").toPath(), new byte[] {1});
        tapFile(chooser, "first.pdf");
        Files.write(new File(docs, "second.pdf").toPath(), new byte[] {1});
        tapFile(chooser, "second.pdf");
    }

    /** An old database with clients needs the contacts permission; etbDbUpgradePermissions asks for it through
     *  PermissionsActivity and, once granted, lets etbMain go on. */
    @Test
    public void upgradeAsksForTheContactsPermission() throws Exception {
        db.execSQL("INSERT INTO tbtContacts (tbcnAndroidDisplayName) VALUES ('Ann')");
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        assertFalse(OnTheJobDbHelper.checkPermissionsForUpgrade(ctx, db, 28));
        Activity ask = AppRun.followStarts(ctx, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity(), 0);
        Screens.yes();
        Screens.grant(ask);
        Screens.yes();
        assertEquals(etbMain.class.getName(), shadowOf(ask).getNextStartedActivity().getComponent().getClassName());
    }

    private long item(long jobId, String description, int seqNum) {
        ContentValues v = new ContentValues();
        v.put("tbjiJobId", jobId);
        v.put("tbjiSeqNum", seqNum);
        v.put("tbjiIndentation", 1);
        v.put("tbjiItemType", 3);
        v.put("tbjiDescription", description);
        v.put("tbjiHasPictures", 1);
        v.put("_syncOwnerContactId", 0);
        return db.insert("tbtJobItems", null, v);
    }

    /** Taps the view triggerId of caller, taps the row showing text on the picker it starts, hands the pick back. */
    private void pick(Activity caller, int triggerId, String text) throws Exception {
        caller.findViewById(triggerId).performClick();
        idle();
        ShadowActivity.IntentForResult started = shadowOf(caller).getNextStartedActivityForResult();
        Activity picker = AppRun.followStarts(ctx, started.intent, 0);
        View row = find(picker.getWindow().getDecorView(), text);
        while (!row.hasOnClickListeners())
            row = (View) row.getParent();
        row.performClick();
        idle();
        assertTrue(picker.isFinishing());
        shadowOf(caller).receiveResult(started.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        idle();
    }

    /** Taps the row of name in the chooser's list, once its loader has filled it. */
    private void tapFile(Activity chooser, String name) throws Exception {
        ListView list = chooser.findViewById(android.R.id.list);
        for (int i = 0; i < 50 && find(layout(list), name) == null; i++) {
            Thread.sleep(100);
            idle();
        }
        View row = find(list, name);
        while (row.getParent() != list)
            row = (View) row.getParent();
        list.performItemClick(row, list.indexOfChild(row), 0);
        idle();
    }

    private static <T extends View> T layout(T v) {
        v.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 720, 1280);
        return v;
    }

    private static View find(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString()))
            return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), text);
            if (found != null)
                return found;
        }
        return null;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
