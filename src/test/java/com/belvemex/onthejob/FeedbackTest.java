/*
 * Checks the two ways the app composes a mail to support: the drawer's Feedback entry, whose menu
 * choice with the log builds a mail intent, and sendErrorReport, which wraps its mail in a
 * chooser. Both tests read the resulting intent from the application's started activities without
 * following it, so no mail app is needed.
 */
package com.belvemex.onthejob;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Feedback and error reports: the drawer's Feedback menu and the error report both end in a mail to support. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {

    @Test
    public void drawerFeedbackWithLogOpensAMailToSupport() throws Exception {
        // Only the drawer test needs the device parts; the error report uses no provider.
        HostParts.install();
        Context ctx = RuntimeEnvironment.getApplication();
        Activity dash = AppRun.followStarts(ctx, ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName()), 30);
        DrawerLayout drawer = dash.findViewById(R.id.etbDrawerLayout);
        // false opens the drawer without animation, so one looper idle settles it and no frames
        // need drawing.
        drawer.openDrawer(GravityCompat.START, false);
        shadowOf(Looper.getMainLooper()).idle();
        ListView items = dash.findViewById(R.id.drawerListView);
        // Each row is built fresh from the adapter, so rows beyond the visible area are checked
        // too.
        for (int i = 0; i < items.getCount(); i++) {
            View row = items.getAdapter().getView(i, null, items);
            TextView title = row.findViewById(R.id.title);
            if (title != null && "Feedback".contentEquals(title.getText())) row.performClick();
        }
        drawer.closeDrawer(GravityCompat.START, false); // the drawer has slid shut
        // Idling runs what the Feedback row posted, which brings up its menu dialog.
        shadowOf(Looper.getMainLooper()).idle();

        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Position 1 of the dialog's list is the choice with the log; performItemClick runs the
        // list's listener as a tap would.
        View withLog = menu.getAdapter().getView(1, null, menu);
        menu.performItemClick(withLog, 1, menu.getAdapter().getItemId(1));
        Intent mail = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // ACTION_SENDTO with a bare mailto: URI leaves only mail apps to handle it, and the
        // recipient comes from EXTRA_EMAIL.
        assertEquals("mailto:", mail.getDataString());
        assertArrayEquals(new String[] {"support@vendor.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("4W Job Manager Feedback", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // The body carries the app's version name.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Version: " + AppUtils.getAppVersionName(ctx)));
    }

    @Test
    public void errorReportOffersTheMailWithTheCallStack() {
        Context ctx = RuntimeEnvironment.getApplication();
        // Passes null in place of extra details, together with an exception whose message should
        // appear in the report.
        AppUtils.sendErrorReport(ctx, "etbDbOpenHelper.getWritableDatabase()", null, new IllegalStateException("disk full"));
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The mail is wrapped in a chooser; the inner intent is carried in EXTRA_INTENT.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("4W Job Manager Error", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // The body holds the exception's toString, its class name and message, as the first line
        // of its stack trace.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("java.lang.IllegalStateException: disk full"));
    }
}
