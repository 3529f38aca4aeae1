/*
 * Covers the app's phone features: calling a job's client, the floating widget shown while a call
 * rings, and missed calls. setUp puts one device contact, "Pat Caller" with number 5551234, into
 * the contacts provider, and the tests find it by that number. ring sends the phone-state
 * broadcast so the app's receiver starts its phone service, builds that service, and then sets the
 * telephony call state the service reacts to. openFromWidget turns the widget on, rings from Pat
 * and taps the widget's open button, returning the activity intent this starts.
 */
package com.belvemex.onthejob;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import com.belvemex.onthejob.items.etbContactActivity;
import com.belvemex.onthejob.items.etbItemsStripJob;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** Call from a job, phone-call widget → new job (or the client's screen), missed call → call-back reminder. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PhoneCallsTest {
	private Context ctx;
	private SQLiteDatabase db;

	@Before
	public void setUp() {
		HostParts.install();
		ctx = RuntimeEnvironment.getApplication();
		db = JobQueries.getDatabase(ctx);
		addContact("Pat Caller", "5551234");
	}

	@Test
	public void callClientOfJob() throws Exception {
		long client = ContactSync.findContactByPhone(ctx, "5551234", -1L);
		long job = JobQueries.saveJob(ctx, db, 0L, 0L, 0L, "Fix roof").jobId;
		JobQueries.insertXref(ctx, db, "tbtJobs", job, "tbtContacts", client, false, false);
		Activity call = AppRun.followStarts(ctx, new Intent(ctx, etbCall.class).putExtra("etb_extra_job_id", job), 1);
		ListView list = call.findViewById(R.id.callList);
		// Row 2 is Pat because two header rows, one for workers and one for clients, come first.
		View row = list.getAdapter().getView(2, null, list); // headers: workers (none), clients, then Pat
		assertEquals("Pat Caller", ((android.widget.TextView) row.findViewById(R.id.description)).getText().toString());
		row.performClick();
		// Tapping the client row starts a VIEW intent for the contact's URI in the system
		// contacts, and the call screen finishes itself.
		Intent view = shadowOf(call).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(ContactSync.getAndroidContactUri(ctx, db, client), view.getData());
		assertTrue(call.isFinishing());
	}

	@Test
	public void widgetCreatesJobForCaller() throws Exception {
		Activity jobScreen = AppRun.followStarts(ctx, openFromWidget(), 1);
		assertTrue(jobScreen instanceof etbItemsStripJob);
		((EditText) jobScreen.findViewById(R.id.etbJobItemDescription)).setText("Quote for deck");
		jobScreen.findViewById(R.id.btnDone).performClick();
		// queryLong returns the job id of the item saved with this description, or 0 when there is
		// none.
		long job = JobQueries.queryLong(db, "tbtJobItems", "tbjiJobId", "tbjiDescription = 'Quote for deck'", 0);
		assertEquals("Pat Caller", JobQueries.getLeadContactName(ctx, job));
	}

	@Test
	public void widgetOpensClientThatHasAJob() throws Exception {
		long client = ContactSync.findContactByPhone(ctx, "5551234", -1L);
		JobQueries.insertXref(ctx, db, "tbtJobs", JobQueries.saveJob(ctx, db, 0L, 0L, 0L, "Roof").jobId, "tbtContacts", client, false, false);
		Intent open = openFromWidget();
		// When the caller already has a job, the widget opens the contact screen for that client
		// instead of a new job.
		assertEquals(etbContactActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(client, open.getLongExtra("etb_extra_contact_id", 0));
	}

	/** With the widget switched on, a call from Pat rings; the user taps the widget's open button. */
	private Intent openFromWidget() {
		// commit() writes synchronously, so the setting is in place before the call rings.
		PreferenceManager.getDefaultSharedPreferences(ctx).edit().putBoolean("preferences_phone_show_widget", true).commit();
		// Overlay drawing is allowed so the widget can be added to the window manager.
		ShadowSettings.setCanDrawOverlays(true);
		ring("5551234", TelephonyManager.CALL_STATE_RINGING);
		java.util.List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(ctx.getSystemService(Context.WINDOW_SERVICE))).getViews();
		// The widget is the last view added to the window manager, so it is taken from the end of
		// the list.
		views.get(views.size() - 1).findViewById(R.id.flyOpenApp).performClick();
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	@Test
	public void missedCallBecomesReminder() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(ctx).edit().putBoolean("preferences_phone_show_missed_calls", true).commit();
		ring("5550000", TelephonyManager.CALL_STATE_RINGING);
		// The call goes from ringing to idle without being answered, so it counts as missed.
		shadowOf((TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(TelephonyManager.CALL_STATE_IDLE, null);
		assertEquals(1, JobQueries.queryLong(db, "tbtCallLog", "count(*)", "tbclNumber = '5550000'", 0));
		AppRun.followStarts(ctx, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity(), 1);
		// Choosing "In 1 Hour" on the missed-call screen moves the entry out of the call log into
		// an open task of type 2 for that number.
		Screens.pickMenu("In 1 Hour");
		assertEquals(0, JobQueries.queryLong(db, "tbtCallLog", "count(*)", null, 0));
		assertEquals(2, JobQueries.queryLong(db, "tbtTasks", "tbtsType", "tbtsCallNumber = '5550000' AND tbtsCompleted = 0", 0));
	}

	/** The system's phone broadcast reaches the app's receiver, which starts the phone service; then a call rings. */
	private void ring(String number, int state) {
		ctx.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
		Screens.idle();
		// Robolectric records started services but does not run them, so the intent is taken and
		// the service is built and started by hand.
		Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		Robolectric.buildService(etbPhoneService.class, service).create().startCommand(0, 1);
		// Setting the call state on the shadow reaches whatever listener the service has
		// registered; the idle then runs the work it posts.
		shadowOf((TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(state, number);
		Screens.idle();
	}

	private void addContact(String name, String phone) {
		// The raw contact is inserted with no values, and its id is parsed from the returned URI
		// so data rows can point to it.
		long raw = ContentUris.parseId(ctx.getContentResolver().insert(ContactsContract.RawContacts.CONTENT_URI, new ContentValues()));
		String[][] rows = {{ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, name}, {ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, phone}};
		for (String[] r : rows) {
			ContentValues v = new ContentValues();
			v.put("raw_contact_id", raw);
			v.put("mimetype", r[0]);
			// data1 holds the display name for the name row and the number for the phone row.
			v.put("data1", r[1]);
			ctx.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, v);
		}
	}
}
