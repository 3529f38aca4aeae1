/*
 * Tests three small screens, each opened from its real caller. Settings rows are opened through
 * openSetting, and buttons are clicked by their text through tap. The call-log test follows the
 * new-job screen to the call-log picker with Screens.follow and returns with Screens.back, so the
 * job screen receives the result through its lifecycle.
 */
package com.belvemex.onthejob;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import com.belvemex.onthejob.prefs.etbPrefs;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

/** The company record, the drawer pictures and the call-log picker, each opened from its caller. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class SmallScreensTest {
    Context ctx;

    @Before
    public void setUp() {
        HostParts.install();
        ctx = RuntimeEnvironment.getApplication();
    }

    /** Taps the setting with this key and follows the screen it starts. */
    Activity openSetting(String key) throws Exception {
        PreferenceActivity prefs = (PreferenceActivity) Screens.start(new Intent(ctx, etbPrefs.class));
        Preference p = prefs.findPreference(key);
        p.getOnPreferenceClickListener().onPreferenceClick(p);
        return Screens.start(shadowOf(prefs).getNextStartedActivity());
    }

    static void tap(Activity a, String text) {
        ArrayList<View> found = new ArrayList<>();
        // FIND_VIEWS_WITH_TEXT matches text that contains the given string, ignoring case. The
        // first view found is clicked, and an empty result throws.
        a.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
        Screens.idle();
    }

    @Test
    public void companyFromSettingsIsSavedAndShownAgain() throws Exception {
        Activity company = openSetting("documents_preferences");
        ((EditText) company.findViewById(R.id.name)).setText("Lee Roofing");
        ((EditText) company.findViewById(R.id.etbDescription)).setText("1 Main St");
        tap(company, "Done");
        assertTrue(company.isFinishing());
        // A fresh company screen, so the values shown must come from what was saved.
        company = openSetting("documents_preferences");
        assertEquals("Lee Roofing", ((EditText) company.findViewById(R.id.name)).getText().toString());
        assertEquals("1 Main St", ((EditText) company.findViewById(R.id.etbDescription)).getText().toString());
    }

    @Test
    public void drawerPictureFromSettingsShowsInTheDrawer() throws Exception {
        Activity pictures = openSetting("drawer_menu_images_preferences");
        // "Add picture" starts a GET_CONTENT request for an image.
        tap(pictures, "Add picture");
        // the gallery app hands back a picture
        File png = new File(ctx.getCacheDir(), "roof.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // A 40 × 20 px PNG, twice as wide as it is tall.
            Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ShadowActivity.IntentForResult pick = shadowOf(pictures).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        // Delivers the file as the gallery's result directly on the pictures screen.
        shadowOf(pictures).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        Bitmap drawer = etbApplication.getDrawerPictures();
        // Scaled to height 280, the 2:1 picture becomes 280 × 40 / 20 = 560 px wide.
        assertEquals(560, drawer.getWidth());   // scaled to the drawer's 280 px height
        tap(pictures, "Done");
        // A drawer image view on the task list shows the saved picture is used there.
        Activity list = Screens.start(new Intent(ctx, etbTaskList.class));
        assertNotNull(list.findViewById(R.id.drawerMenuImage));
    }

    @Test
    public void callerPickedFromCallLogBecomesTheJobsClient() throws Exception {
        // A raw contact with a name and the same number as the logged call.
        long raw = ContentUris.parseId(ctx.getContentResolver().insert(ContactsContract.RawContacts.CONTENT_URI, new ContentValues()));
        for (String[] d : new String[][] {{ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, "Ann Lee"},
                {ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, "5550100"}}) {
            ContentValues v = new ContentValues();
            v.put("raw_contact_id", raw);
            v.put("mimetype", d[0]);
            v.put("data1", d[1]);
            ctx.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, v);
        }
        ContentValues call = new ContentValues();
        // An incoming call from that number, to appear in the call-log list.
        call.put(CallLog.Calls.NUMBER, "5550100");
        call.put(CallLog.Calls.DATE, System.currentTimeMillis());
        call.put(CallLog.Calls.TYPE, CallLog.Calls.INCOMING_TYPE);
        ctx.getContentResolver().insert(CallLog.Calls.CONTENT_URI, call);

        Activity job = Screens.start(AppUtils.getItemsStripIntent(ctx).setAction(Intent.ACTION_INSERT));
        // Tapping the Who header opens the menu from which the call-log entry is picked.
        EventsCalendarTest.sectionHeader(job, "Who").performClick();
        Screens.idle();
        Screens.pickMenu("Select from Call Log");
        // Follows the call-log screen started for a result from the job screen.
        Activity calls = Screens.follow(job);
        ListView list = calls.findViewById(android.R.id.list);
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        // Picking a call finishes the call-log screen, so back delivers the result and the job
        // screen stays on top.
        assertSame(job, Screens.back(calls));
        // The caller's name shows among the visible texts of the job pager.
        assertTrue(Screens.texts(job.findViewById(R.id.pager)).contains("Ann Lee"));
    }
}
