/*
 * Launches the app as the home screen would and checks that the start lands on the dashboard with
 * its tiles, and that the navigation drawer leads on to the job list and the time list. setUp
 * registers the device parts through HostParts.install before any activity starts and keeps the
 * landed activity in screen. The drawer tests and the helpers tapDrawer and frames all read
 * screen, and they replace it as new screens open. Robolectric draws no frames on its own, so
 * frames renders the decor view and advances the main looper so the drawer's slide can finish
 * before rows are tapped or started intents are read.
 */
package com.belvemex.onthejob;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import com.belvemex.onthejob.dashboard.etbDash;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The start lands on the dashboard with its tiles; the drawer leads on to the other screens. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class DashboardTest {
    private Context ctx;
    /**
     * The activity under test: setUp sets it to where the launch lands, and
     * historyEntryReopensJobList moves it forward as screens open, so tapDrawer and frames always
     * act on the latest one.
     */
    private Activity screen;

    @Before
    public void setUp() throws Exception {
        // Has to run before the launch, so the start finds the providers, features and granted
        // permissions it looks for.
        HostParts.install();
        ctx = RuntimeEnvironment.getApplication();
        // Goes through the package's own launch intent rather than naming etbMain, so the
        // manifest's launcher entry is what gets tested.
        screen = AppRun.followStarts(ctx, ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName()), 10);
    }

    /** etbMain → etbDash, which shows the tiles of its tileOrder (SyncLog only with sync on). */
    @Test
    public void startLandsOnDashboardTiles() {
        assertTrue(screen instanceof etbDash);
        List<String> tiles = new ArrayList<>();
        // Tiles sit in rows inside etbDashContent, so the loop walks two levels and records each
        // tile's class name in display order.
        ViewGroup content = screen.findViewById(R.id.etbDashContent);
        for (int r = 0; r < content.getChildCount(); r++) {
            ViewGroup row = (ViewGroup) content.getChildAt(r);
            for (int t = 0; t < row.getChildCount(); t++)
                tiles.add(row.getChildAt(t).getClass().getSimpleName());
        }
        // SyncLog is absent because a fresh install has sync off; the order listed is the
        // dashboard's tileOrder.
        assertEquals("[etbDashJobs, etbDashMissedCalls, etbDashAgenda, etbDashTasks, etbDashTimesheet]", tiles.toString());
        // The start also leaves a .nomedia marker in the app data directory.
        assertTrue(new File(AppUtils.getAppDataDirectory(), ".nomedia").exists());
    }

    /** A plain file in the old pictures' jobs folder is left alone; the start still lands on the dashboard. */
    @Test
    public void startWithFileInOldJobsFolder() throws Exception {
        // A non-picture file at the old jobs pictures path; the start only has to get past it and
        // still reach the dashboard.
        File file = new File(AppUtils.getAppDataDirectory() + "/data/media/pictures/jobs/notes.txt");
        file.getParentFile().mkdirs();
        file.createNewFile();
        assertTrue(AppRun.followStarts(ctx, ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName()), 10) instanceof etbDash);
    }

    /** After an upgrade with the old calendar app installed, back on its message still goes on to the dashboard. */
    @Test
    public void backOnOldCalendarMessageGoesOn() throws Exception {
        // An installed package under the old calendar app's name, together with the stored
        // version-message setting below, makes the start show the release notes and then the
        // old-calendar message.
        PackageInfo old = new PackageInfo();
        old.packageName = "com.belvemex.onthejob.android.calendar22";
        shadowOf(ctx.getPackageManager()).installPackage(old);
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putInt("preferences_show_new_version_msg", 29100072).commit();
        // With 0, the returned activity is the launched one itself, whose next started intent is
        // read at the end.
        Activity main = AppRun.followStarts(ctx, ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName()), 0);
        Screens.yes();  // the release notes
        // Back on the old-calendar dialog, not one of its buttons, is the path under test.
        ShadowDialog.getLatestDialog().onBackPressed();
        // Idling runs the work posted by the dismissal, which starts the next activity, before
        // that intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(etbDash.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    /** A new window with a start screen this version lacks opens no screen and resets the setting. */
    @Test
    public void newWindowWithUnknownStartScreen() throws Exception {
        // "9" names a start screen this version does not know.
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("preferences_startup_screen", "9").commit();
        // The new-window extra takes the path that opens the configured start screen instead of
        // the dashboard.
        AppRun.followStarts(ctx, new Intent(ctx, etbMain.class).putExtra("etb_extra_start_new_window", true), 0);
        assertEquals("6", PreferenceManager.getDefaultSharedPreferences(ctx).getString("preferences_startup_screen", null));
    }

    /** The drawer row "Job List" opens the job list once the drawer has closed. */
    @Test
    public void drawerOpensJobList() throws Exception {
        DrawerLayout drawer = screen.findViewById(R.id.etbDrawerLayout);
        // Opening is animated: frames gives the slide its second of frames, and the next assert
        // shows it completed.
        drawer.openDrawer(Gravity.LEFT);
        frames();
        assertTrue(drawer.isDrawerOpen(Gravity.LEFT));
        ListView list = screen.findViewById(R.id.drawerListView);
        // Only rows that are laid out are children of the ListView, so the target row has to be
        // visible without scrolling.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.title);
            // Rows whose layout has no R.id.title give null and are skipped.
            if (title != null && "Job List".contentEquals(title.getText()))
                list.getChildAt(i).performClick();
        }
        // The click only starts closing the drawer; the job list starts after the close animation,
        // so frames has to run before the intent is read.
        frames();
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(etbJobListActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(AppRun.followStarts(ctx, next, 5) instanceof etbJobListActivity);
    }

    /** The job list, stopped when its drawer opens Time & Mileage, shows in "Recent history"; tapping it reopens the job list. */
    @Test
    public void historyEntryReopensJobList() throws Exception {
        // tapDrawer works on screen, so screen is reassigned after each start; otherwise the next
        // tap would hit the old drawer.
        tapDrawer("Job List");
        // The dashboard starts the job list for a result, so it is read through
        // getNextStartedActivityForResult, not getNextStartedActivity.
        screen = Screens.start(shadowOf(screen).getNextStartedActivityForResult().intent);
        // Leaving the job list for Time & Mileage stops it, and that stop is what puts it into the
        // recent history.
        tapDrawer("Time & Mileage");
        screen = Screens.follow(screen);
        assertEquals(etbTimeListActivity.class, screen.getClass());
        ((DrawerLayout) screen.findViewById(R.id.etbDrawerLayout)).openDrawer(Gravity.LEFT);
        frames();
        ListView list = screen.findViewById(R.id.drawerListView);
        list.setSelection(list.getCount() - 2);  // the last history row (the version line below it is not selectable)
        frames();
        // Keeps the last history image that is shown; rows whose image is hidden are passed over.
        View image = null;
        for (int i = 0; i < list.getChildCount(); i++)
            if (list.getChildAt(i).findViewById(R.id.historyImage) != null && list.getChildAt(i).findViewById(R.id.historyImage).isShown())
                image = list.getChildAt(i).findViewById(R.id.historyImage);
        image.performClick();
        frames();
        screen = Screens.follow(screen);
        assertEquals(etbJobListActivity.class, screen.getClass());
        // The extra marks a start that came from the history entry rather than from a drawer row.
        assertTrue(screen.getIntent().getBooleanExtra("etb_extra_called_by_history", false));
    }

    /** Opens the drawer of the screen, taps the row with this title and lets the drawer close. */
    private void tapDrawer(String title) {
        ((DrawerLayout) screen.findViewById(R.id.etbDrawerLayout)).openDrawer(Gravity.LEFT);
        frames();
        ListView list = screen.findViewById(R.id.drawerListView);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView row = list.getChildAt(i).findViewById(R.id.title);
            if (row != null && title.contentEquals(row.getText()))
                list.getChildAt(i).performClick();
        }
        // As in drawerOpensJobList, the chosen screen starts only once these frames have let the
        // drawer close.
        frames();
    }

    /** Draws a second of frames, as the device's display would (Robolectric draws none; the drawer slides in them). */
    private void frames() {
        // 720 by 1280 pixels matches the configured 360dp by 640dp at xhdpi (2x), so the drawing
        // covers the whole window.
        Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        // 60 frames at 16 ms each advance the looper by 960 ms, about one second of display time.
        for (int i = 0; i < 60; i++) {
            screen.getWindow().getDecorView().draw(new Canvas(bitmap));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
    }
}
