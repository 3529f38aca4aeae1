/*
 * Drives the time-entry form and the timesheet list through Robolectric, and checks what lands in
 * tbtNumbers and in the exported files. Entries are saved with the form's Done and Save+ buttons
 * and then read back with raw SQL. The export tests confirm the list's export dialog and then poll
 * the main looper, because the result, a chooser intent or an error dialog, arrives only after the
 * export work has run.
 */
package com.belvemex.onthejob;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceActivity;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import java.io.File;
import java.nio.file.Files;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** A time & mileage entry from the Timesheet tile's "+", then the timesheet's CSV export; rates, Save+, export failure. */
@RunWith(RobolectricTestRunner.class)
public class TimeSheetTest {
	private Context ctx;

	@Before
	public void setUp() {
		HostParts.install();
		// the form reads the epoch (Robolectric's clock starts there) as "no date": use today
		SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
		ctx = RuntimeEnvironment.getApplication();
	}

	@Test
	public void entryIsSavedAndExported() throws Exception {
		// The form is opened with ACTION_INSERT, as a new entry rather than an existing row.
		Activity form = AppRun.followStarts(ctx, new Intent(ctx, etbTimeActivity.class).setAction(Intent.ACTION_INSERT), 3);
		((EditText) form.findViewById(R.id.etbQuantity)).setText("1:30");
		((EditText) form.findViewById(R.id.etbMiles)).setText("12");
		((EditText) form.findViewById(R.id.etbDescription)).setText("Fixed sink");
		form.findViewById(R.id.btnDone).performClick();
		Cursor c = JobQueries.getDatabase(ctx).rawQuery("SELECT tbnmDuration, tbnmUnits FROM tbtNumbers WHERE tbnmDescription = 'Fixed sink'", null);
		assertTrue(c.moveToFirst());
		// "1:30" is hours and minutes, stored as seconds: 1×3600 + 30×60 = 5400.
		assertEquals(5400, c.getLong(0));
		// The miles field is stored in tbnmUnits unchanged.
		assertEquals(12, c.getLong(1));
		c.close();

		Activity list = AppRun.followStarts(ctx, new Intent(ctx, etbTimeListActivity.class), 3);
		shadowOf(list).clickMenuItem(R.id.etbMenuExport);
		// Idling the main looper lets the export confirmation dialog be built and shown before it
		// is fetched.
		shadowOf(Looper.getMainLooper()).idle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The export does not finish at once, so the test waits up to 50 × 100 ms = 5 s for the
		// chooser to be started, idling the looper each round so posted work is delivered.
		for (int i = 0; i < 50 && shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() == null; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps a send intent whose EXTRA_STREAM list holds the timesheet CSV first
		// and the mileage file second.
		java.util.List<Uri> files = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		String csv = new String(Files.readAllBytes(new File(files.get(0).getPath()).toPath()));
		// The duration is exported in h:mm form, so 5400 seconds appears as the field ",1:30,".
		assertTrue(csv, csv.contains(",1:30,") && csv.contains("Fixed sink"));
		String miles = new String(Files.readAllBytes(new File(files.get(1).getPath()).toPath()));
		assertTrue(miles, miles.contains(",12,") && miles.contains("Fixed sink"));
	}

	@Test
	public void ratesFromSettingsAndOdometerCarryOver() throws Exception {
		ActivityController<etbTimeActivity> c = Robolectric.buildActivity(etbTimeActivity.class, new Intent(ctx, etbTimeActivity.class).setAction(Intent.ACTION_INSERT)).setup();
		Activity form = c.get();
		// The rate fields stay hidden until the finance options are switched on in settings.
		assertEquals(View.GONE, form.findViewById(R.id.timeWhoRatesContainer).getVisibility());
		shadowOf(form).clickMenuItem(R.id.etbMenuFormSettings);
		PreferenceActivity settings = (PreferenceActivity) AppRun.followStarts(ctx, shadowOf(form).getNextStartedActivity(), 1);
		SettingsTest.tap(settings, "preferences_time_use_time_finance");
		SettingsTest.tap(settings, "preferences_time_use_car_finance");
		// Pausing and resuming makes the form pick up the changed preferences without being
		// recreated.
		c.pause().resume();
		assertEquals(View.VISIBLE, form.findViewById(R.id.timeWhoRatesContainer).getVisibility());
		assertEquals(View.VISIBLE, form.findViewById(R.id.timeCarRatesContainer).getVisibility());
		type(form, R.id.etbQuantity, "1:30");
		type(form, R.id.etbDurationUnitCost, "20");
		type(form, R.id.etbDurationUnitCharge, "35");
		// With an odometer range, the miles come from end minus start: 1040 − 1000 = 40.
		form.findViewById(R.id.etbUseOdometerRange).performClick();
		type(form, R.id.etbOdometerStart, "1000");
		type(form, R.id.etbOdometerEnd, "1040");
		type(form, R.id.etbMilesUnitCost, "0.50");
		type(form, R.id.etbMilesUnitCharge, "0.80");
		// Save+ stores the entry and keeps the form open for another one, and the new odometer
		// start takes the previous end.
		form.findViewById(R.id.btnSavePlus).performClick();
		assertEquals("1040", ((EditText) form.findViewById(R.id.etbOdometerStart)).getText().toString());
		// The second entry gives its miles directly: its end reading becomes 1040 + 10 = 1050, the
		// mile rates 0.50 and 0.80 carry over, and no time is entered.
		type(form, R.id.etbMiles, "10");
		form.findViewById(R.id.btnDone).performClick();

		Cursor n = JobQueries.getDatabase(ctx).rawQuery("SELECT tbnmDurationCostTotal, tbnmDurationChargeTotal, tbnmCostTotal, tbnmChargeTotal,"
				+ " tbnmStartCount, tbnmFinishCount FROM tbtNumbers ORDER BY _id", null);
		assertTrue(n.moveToFirst());
		// Money is stored in whole ten-thousandths: 1.5 h × 20 = 30.00 → 300000, 1.5 × 35 = 52.50
		// → 525000, 40 mi × 0.50 = 20.00 → 200000, 40 × 0.80 = 32.00 → 320000.
		assertEquals("300000 525000 200000 320000 1000 1040", row(n));
		assertTrue(n.moveToNext());
		// The second row has no time, so both duration totals are 0; 10 mi × 0.50 = 5.00 → 50000
		// and 10 × 0.80 = 8.00 → 80000.
		assertEquals("0 0 50000 80000 1040 1050", row(n));
		n.close();
		Thread.sleep(1100); // the form's "Starting new record..." note closes after a second
		// Idling after the wait lets the note's closing run before the test ends.
		Screens.idle();
	}

	@Test
	public void exportFailureIsReported() throws Exception {
		// Reading the private static field by reflection gives the exact path the export writes
		// to.
		java.lang.reflect.Field path = etbTimeListFragment.class.getDeclaredField("mileageFile"); // the path it shares
		path.setAccessible(true);
		File blocked = new File((String) path.get(null));
		// A directory at that path cannot be opened as a file, which sends the export down its
		// error branch.
		blocked.mkdirs();
		Activity list = AppRun.followStarts(ctx, new Intent(ctx, etbTimeListActivity.class), 3);
		shadowOf(list).clickMenuItem(R.id.etbMenuExport);
		Screens.idle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Screens.idle();
		// Waits up to 5 s for an alert to be showing, idling between checks so the failure report
		// can reach the screen.
		for (int i = 0; i < 50 && !(ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()); i++) {
			Thread.sleep(100);
			Screens.idle();
		}
		// No chooser is started when the export fails.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		assertEquals("Failed to export timesheet/mileage data.", ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
		// The directory is empty, so delete removes it and frees the path.
		blocked.delete();
	}

	private static void type(Activity form, int id, String text) {
		((EditText) form.findViewById(id)).setText(text);
	}

	/**
	 * Joins every column of the current row as a long, separated by spaces, so a whole row is
	 * checked in one assertion, e.g. "0 0 50000 80000 1040 1050".
	 */
	private static String row(Cursor c) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < c.getColumnCount(); i++) sb.append(i > 0 ? " " : "").append(c.getLong(i));
		return sb.toString();
	}
}
