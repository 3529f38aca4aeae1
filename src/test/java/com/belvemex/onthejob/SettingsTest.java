/*
 * Tests the settings screens by tapping preference rows through tap, reaching the features screen
 * from the main settings through openFeatures. One test turns on the widget switch without the
 * overlay permission. The other links a job to a client contact, builds the "4W Clients" group
 * from the features screen and checks the contact became a member.
 */
package com.belvemex.onthejob;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.support.v7.app.AlertDialog;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import com.belvemex.onthejob.permissions.PermissionsActivity;
import com.belvemex.onthejob.prefs.etbFeaturesPrefs;
import com.belvemex.onthejob.prefs.etbPrefs;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Settings and feature switches; the "4W Clients" group made from the features screen. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	private Context ctx;

	@Before
	public void setUp() {
		HostParts.install();
		ctx = RuntimeEnvironment.getApplication();
	}

	@Test
	public void widgetSwitchWaitsForOverlayPermission() throws Exception {
		PreferenceActivity features = openFeatures();
		tap(features, "preferences_phone_show_widget");
		// The default true means false here can only come from a stored false: the switch stays
		// off until the permission is given.
		assertFalse(PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("preferences_phone_show_widget", true));
		assertEquals(PermissionsActivity.class.getName(), shadowOf(features).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void clientsGroupHoldsJobClients() throws Exception {
		SQLiteDatabase db = JobQueries.getDatabase(ctx);
		// Runs matching once on the empty contacts, as at app start, before the test contact
		// exists.
		ContactSync.matchContacts(ctx, db, false); // the app's start-up match (etbMain)
		ContentValues raw = new ContentValues();
		// The group is expected under this same account, as the later query checks.
		raw.put("account_name", "me@example.com");
		raw.put("account_type", "com.google");
		long rawId = ContentUris.parseId(ctx.getContentResolver().insert(ContactsContract.RawContacts.CONTENT_URI, raw));
		ContentValues name = new ContentValues();
		name.put("raw_contact_id", rawId);
		name.put("mimetype", ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
		name.put("data1", "Gail Client");
		ctx.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, name);
		// Turns the new contact into the app's client row, whose id is used for the
		// cross-reference.
		long client = ContactSync.linkAndroidContact(ctx, db, ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, rawId), true, 0L);
		long job = JobQueries.saveJob(ctx, db, 0L, 0L, 0L, "Hedge").jobId;
		// Cross-references the job to the client, which makes it a job client for the group.
		JobQueries.insertXref(ctx, db, "tbtJobs", job, "tbtContacts", client, false, false);

		PreferenceActivity features = openFeatures();
		tap(features, "group4w_preference");
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Screens.idle();
		// Polls up to 100 × 100 ms until a showing support AlertDialog is the latest one. The
		// confirmed dialog is no longer showing, so this waits for the new one.
		for (int i = 0; i < 100 && !(ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()); i++) {
			Thread.sleep(100);
			Screens.idle();
		}
		Dialog done = ShadowDialog.getLatestDialog();
		assertTrue(((TextView) done.findViewById(android.R.id.message)).getText().toString().startsWith("All done!"));
		// The group must exist under the contact's account with exactly this title.
		Cursor group = ctx.getContentResolver().query(ContactsContract.Groups.CONTENT_URI, new String[] {"_id"},
				"title = '4W Clients' AND account_name = 'me@example.com' AND account_type = 'com.google'", null, null);
		assertTrue(group.moveToFirst());
		// A group membership row keeps the group id in data1, so this finds the contact's
		// membership in that group.
		Cursor member = ctx.getContentResolver().query(ContactsContract.Data.CONTENT_URI, null, "mimetype = ? AND data1 = ? AND raw_contact_id = ?",
				new String[] {ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE, group.getString(0), "" + rawId}, null);
		// Exactly one membership, so adding the group twice would fail here.
		assertEquals(1, member.getCount());
	}

	/** Settings (the drawer's entry) → Features. */
	private PreferenceActivity openFeatures() throws Exception {
		PreferenceActivity settings = (PreferenceActivity) AppRun.followStarts(ctx, new Intent(ctx, etbPrefs.class), 1);
		tap(settings, "features_preferences");
		// Follows the intent the tapped row started, expecting the features screen.
		PreferenceActivity features = (PreferenceActivity) AppRun.followStarts(ctx, shadowOf(settings).getNextStartedActivity(), 1);
		assertTrue(features instanceof etbFeaturesPrefs);
		return features;
	}

	/** Taps the row of the preference with this key. */
	static void tap(PreferenceActivity screen, String key) {
		ListView list = screen.getListView();
		ListAdapter rows = list.getAdapter();
		for (int i = 0; i < rows.getCount(); i++)
			if (rows.getItem(i) == screen.findPreference(key)) {
				// Goes through the list's item click listener, as a real tap on the row would.
				list.performItemClick(rows.getView(i, null, list), i, rows.getItemId(i));
				Screens.idle();
				return;
			}
		throw new AssertionError("no preference " + key);
	}
}
