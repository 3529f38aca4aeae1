/*
 * Exercises etbJobSearch against two jobs saved in setUp, typing into its search box through the
 * search helper. The tests check word matching, the literal handling of % and quotes, opening a
 * result, refreshed results after an edit, and how a ticked check list item is shown.
 */
package com.belvemex.onthejob;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import com.belvemex.onthejob.items.etbItemsStripJob;
import com.belvemex.onthejob.schema.CheckListText.CheckItem;
import com.belvemex.onthejob.schema.CheckListText.CheckList;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The search screen over jobs, items, notes, reminders and clients. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {
	private Context ctx;
	/**
	 * Id of the boiler job, expected in the intent that opens a result.
	 */
	private long job;

	@Before
	public void setUp() {
		HostParts.install();
		ctx = RuntimeEnvironment.getApplication();
		// The two descriptions share "deposit" and differ in "50%" and "500", so the wildcard test
		// can tell a literal match from a pattern match.
		job = JobQueries.saveJob(ctx, JobQueries.getDatabase(ctx), 0L, 0L, 0L, "Replace boiler valve, 50% deposit").jobId;
		JobQueries.saveJob(ctx, JobQueries.getDatabase(ctx), 0L, 0L, 0L, "Paint fence, 500 deposit");
	}

	@Test
	public void searchOpensTheJob() throws Exception {
		Activity search = AppRun.followStarts(ctx, new Intent(ctx, etbJobSearch.class), 1);
		// Mixed case and a word prefix in a different order are expected to find the boiler job.
		ListView list = search(search, "BOIL valve");
		assertEquals(1, list.getAdapter().getCount());
		android.view.View row = list.getAdapter().getView(0, null, list);
		assertEquals("Replace boiler valve, 50% deposit", ((TextView) row.findViewById(R.id.text)).getText().toString());
		list.getOnItemClickListener().onItemClick(list, row, 0, 0);
		Intent open = shadowOf(search).getNextStartedActivity();
		assertEquals(etbItemsStripJob.class.getName(), open.getComponent().getClassName());
		assertEquals(Intent.ACTION_EDIT, open.getAction());
		// The default 0 differs from any saved job id, so a missing extra fails here.
		assertEquals(job, open.getLongExtra("etb_extra_job_id", 0));
	}

	@Test
	public void wildcardsAndQuotesAreLiteral() throws Exception {
		Activity search = AppRun.followStarts(ctx, new Intent(ctx, etbJobSearch.class), 1);
		// Treated as a pattern, "50%" would also match "500 deposit", so a count of 1 shows % is
		// matched literally. "fence's" must run without a quoting error and finds nothing. "a
		// deposit" matches both jobs, since both contain each word.
		assertEquals(1, search(search, "50%").getAdapter().getCount());
		assertEquals(0, search(search, "fence's").getAdapter().getCount());
		assertEquals(2, search(search, "a deposit").getAdapter().getCount());
	}

	/** A found job renamed while its screen is open shows its new name when the user comes back to the results. */
	@Test
	public void returningShowsTheEditedResult() throws Exception {
		// Started through Screens rather than AppRun so that follow and back can run the search
		// screen's lifecycle.
		Activity search = Screens.start(new Intent(ctx, etbJobSearch.class));
		ListView list = search(search, "boiler");
		list.getOnItemClickListener().onItemClick(list, list.getAdapter().getView(0, null, list), 0, 0);
		Activity jobScreen = Screens.follow(search);
		ContentValues renamed = new ContentValues();
		renamed.put("tbjiDescription", "Replace boiler pump");
		// The row with sequence number 0 holds the job's name (the final assert expects it). It is
		// written straight to the database behind the open job screen.
		JobQueries.getDatabase(ctx).update("tbtJobItems", renamed, "tbjiSeqNum = 0 AND tbjiJobId = " + job, null);
		// Restarts and resumes the search screen, then the search is run again on the edited data.
		Screens.back(jobScreen);
		list = search(search, "boiler");
		assertEquals("Replace boiler pump", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.text)).getText().toString());
	}

	/** A ticked item of a job item's check list shows ticked in the results. */
	@Test
	public void tickedCheckListItemShowsTicked() throws Exception {
		CheckList checkList = new CheckList();
		// A single ticked item in check list mode, stored serialized as a job item description.
		checkList.checkListMode = true;
		CheckItem tiles = new CheckItem();
		tiles.text = "Buy tiles";
		tiles.checked = true;
		checkList.addItem(tiles);
		ContentValues v = new ContentValues();
		v.put("tbjiJobId", job);
		v.put("tbjiSeqNum", 100);
		v.put("tbjiItemType", 4);
		v.put("tbjiDescription", checkList.serialize());
		JobQueries.getDatabase(ctx).insert("tbtJobItems", null, v);
		Activity search = AppRun.followStarts(ctx, new Intent(ctx, etbJobSearch.class), 1);
		ListView list = search(search, "tiles");
		assertEquals(1, list.getAdapter().getCount());
		android.view.View row = list.getAdapter().getView(0, null, list);
		// The ticked item is expected with U+2611 (ballot box with check) before its text.
		assertEquals("\u2611 Buy tiles", ((TextView) row.findViewById(R.id.text)).getText().toString());
	}

	/** Types text into the search box and waits for the results. */
	private ListView search(Activity search, String text) throws Exception {
		((EditText) search.findViewById(R.id.etbFormHeaderSearchBox)).setText(text);
		ListView list = search.findViewById(android.R.id.list);
		// Always waits 20 × 100 ms; the sleeps let background search work finish, and idle
		// delivers its results to the list.
		for (int i = 0; i < 20; i++) {
			Thread.sleep(100);
			Screens.idle();
		}
		return list;
	}
}
