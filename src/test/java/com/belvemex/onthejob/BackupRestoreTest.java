/*
 * Drives the backup and restore screens through their buttons and dialogs, then checks the
 * database by counting tbtJobItems rows. Each action asks for confirmation. yes confirms and
 * follows the app restart that the confirmation starts, and answer polls for the result dialog by
 * its title. Two tests set up the restore list by writing files straight into the backup folder
 * under the app data directory.
 */
package com.belvemex.onthejob;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Back up from the Backup screen, change the data, then restore the backup from the Restore screen; a bad backup. */
@RunWith(RobolectricTestRunner.class)
public class BackupRestoreTest {
	private Context ctx;

	@Before
	public void setUp() {
		HostParts.install();
		ctx = RuntimeEnvironment.getApplication();
	}

	@Test
	public void backupThenRestore() throws Exception {
		JobQueries.saveJob(ctx, JobQueries.getDatabase(ctx), 0L, 0L, 0L, "Kept job");
		// A max of 1 opens the screen and follows at most one start it makes.
		Activity backup = AppRun.followStarts(ctx, new Intent(ctx, etbBackup.class), 1);
		backup.findViewById(R.id.btnBackup).performClick();
		Screens.idle();
		assertEquals("Backup completed", answer(yes(), "4W Job Manager Backup"));
		String[] zips = new File(AppUtils.getAppDataDirectory() + "/backup").list();
		assertEquals(1, zips.length);

		// Saved after the backup, so the two counts below show that the restore replaced the data
		// with what was backed up.
		JobQueries.saveJob(ctx, JobQueries.getDatabase(ctx), 0L, 0L, 0L, "Later job");
		Activity restore = AppRun.followStarts(ctx, new Intent(ctx, etbRestore.class), 1);
		ListView list = restore.findViewById(android.R.id.list);
		assertEquals(1, list.getAdapter().getCount());
		// Checks the only backup set; Restore with nothing checked asks for a set instead, as the
		// last test shows.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		restore.findViewById(R.id.btnRestore).performClick();
		Screens.idle();
		assertEquals("Restore completed successfully", answer(yes(), "4W Job Manager Restore"));
		assertEquals(1, JobQueries.queryLong(JobQueries.getDatabase(ctx), "tbtJobItems", "count(*)", "tbjiDescription = 'Kept job'", -1));
		assertEquals(0, JobQueries.queryLong(JobQueries.getDatabase(ctx), "tbtJobItems", "count(*)", "tbjiDescription = 'Later job'", -1));
	}

	@Test
	public void restoreWithoutKeyFilesKeepsData() throws Exception {
		JobQueries.saveJob(ctx, JobQueries.getDatabase(ctx), 0L, 0L, 0L, "Kept job");
		// The name follows the backup naming, but the zip holds a single text entry, so the
		// restore must refuse it and the saved job must remain.
		File zip = new File(AppUtils.getAppDataDirectory() + "/backup/OTJ_BU_20200101_120000.zip");
		zip.getParentFile().mkdirs();
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			out.putNextEntry(new ZipEntry("otj-external/note.txt"));
			out.write('x');
		}
		Activity restore = AppRun.followStarts(ctx, new Intent(ctx, etbRestore.class), 1);
		ListView list = restore.findViewById(android.R.id.list);
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		restore.findViewById(R.id.btnRestore).performClick();
		Screens.idle();
		assertTrue(answer(yes(), "4W Job Manager Restore").startsWith("Error: Backup file does not contain key application files"));
		assertEquals(1, JobQueries.queryLong(JobQueries.getDatabase(ctx), "tbtJobItems", "count(*)", "tbjiDescription = 'Kept job'", -1));
	}

	/** Deleting the newer backup above the checked one clears the check, so Restore asks for a backup again. */
	@Test
	public void deleteAboveCheckedBackupClearsCheck() throws Exception {
		File dir = new File(AppUtils.getAppDataDirectory() + "/backup");
		dir.mkdirs();
		// Empty files are enough to be listed. Per this test's name, the newer set is at index 0,
		// and the older one at index 1 is the one checked.
		new File(dir, "OTJ_BU_20200101_120000.zip").createNewFile();
		new File(dir, "OTJ_BU_20200102_120000.zip").createNewFile();
		Activity restore = AppRun.followStarts(ctx, new Intent(ctx, etbRestore.class), 1);
		ListView list = restore.findViewById(android.R.id.list);
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		// Calls the list's long-click listener directly for row 0, the newer set above the checked
		// one.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(0, null, list), 0, 0);
		Screens.pickMenu("Delete Backup Set");
		Screens.yes();
		restore.findViewById(R.id.btnRestore).performClick();
		Screens.idle();
		assertEquals("Please select a backup set", String.valueOf(((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText()));
	}

	/** Taps Yes/OK on the dialog on top; the screen then restarts the app (etbMain), which runs the task. */
	private Activity yes() throws Exception {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Screens.idle();
		// Takes the restart intent from the application's list and follows at most two starts from
		// it.
		return AppRun.followStarts(ctx, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity(), 2);
	}

	/** Waits for the task's result dialog with this title and returns its message. */
	private String answer(Activity screen, String title) throws Exception {
		// Polls up to 300 times at 100 ms, about 30 s, idling between tries so the task can post
		// its dialog. A showing dialog with another title doesn't count.
		for (int i = 0; i < 300; i++) {
			Dialog d = ShadowDialog.getLatestDialog();
			if (d instanceof AlertDialog && d.isShowing() && title.equals(String.valueOf(((TextView) d.findViewById(R.id.alertTitle)).getText())))
				return String.valueOf(((TextView) d.findViewById(android.R.id.message)).getText());
			Thread.sleep(100);
			Screens.idle();
		}
		// The screen is used only in this message.
		throw new AssertionError("no result on " + screen);
	}
}
