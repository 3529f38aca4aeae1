/*
 * Drives Robolectric screens the way the system would when one screen starts another for a result.
 * start builds and resumes a screen, follow starts what a screen asked for and keeps going to the
 * top of the chain, and back hands each finished screen's result down to its caller. The two
 * static maps hold this shared state across calls, so follow must run before back for that child.
 * Other helpers run pending JobScheduler jobs, click dialog buttons and menu entries, grant
 * requested permissions and collect the visible texts of a view tree.
 */
package com.belvemex.onthejob;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.util.HashMap;
import java.util.Map;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Test steps (not a test): follow screens started for a result and hand results back, as the system would. */
public class Screens {
    /**
     * Maps each child screen to {parent Activity, the IntentForResult that started it}. back
     * removes the entry, so a child hands its result back only once.
     */
    private static final Map<Activity, Object[]> callers = new HashMap<>();
    /**
     * Lifecycle controllers of the screens start built, keyed by screen. A screen started some
     * other way has no entry, and its pause, stop, restart and resume steps are skipped.
     */
    private static final Map<Activity, ActivityController<?>> controllers = new HashMap<>();

    public static void idle() {
        // Runs every task already queued on the main looper, so posted work and lifecycle
        // callbacks are done before the caller looks at state.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts a screen from intent (its class named there) through onResume. */
    public static Activity start(Intent intent) throws Exception {
        // The class comes from the intent's component name, so the intent must name an explicit
        // component. setup() runs create, start, postCreate, resume and visible.
        ActivityController<? extends Activity> c = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
        controllers.put(c.get(), c);
        idle();
        // the system gives the window focus to the screen on top (one that starts no other screen)
        if (!c.get().isFinishing() && shadowOf(c.get()).peekNextStartedActivityForResult() == null) {
            c.windowFocusChanged(true);
            idle();
        }
        return c.get();
    }

    /** Starts the screen that parent asked for (parent pauses and stops), and each screen that one asks for in turn; returns the top one. */
    public static Activity follow(Activity parent) throws Exception {
        ShadowActivity.IntentForResult next = shadowOf(parent).getNextStartedActivityForResult();
        if (next == null) return parent;
        // The parent pauses before the child starts and stops only after it, the order the system
        // uses.
        if (controllers.containsKey(parent)) controllers.get(parent).pause();
        Activity a = start(next.intent);
        if (controllers.containsKey(parent)) controllers.get(parent).stop();
        // Records the caller and its request so back can deliver the child's result to it.
        callers.put(a, new Object[] {parent, next});
        // A child that finished during its own start is unwound at once; otherwise following goes
        // on. For example, if A starts B and B starts C, follow(A) returns C.
        return a.isFinishing() ? back(a) : follow(a);
    }

    /** Hands the result of a finished screen back to its callers (each restarts), as far as they finish; returns the screen that stays. */
    public static Activity back(Activity child) {
        // A child with no record (never followed, or already handed back) is returned unchanged.
        Object[] c = callers.remove(child);
        if (c == null) return child;
        Activity parent = (Activity) c[0];
        ShadowActivity.IntentForResult started = (ShadowActivity.IntentForResult) c[1];
        // restart() brings the parent through onRestart and onStart before the result, and
        // resume() follows after it.
        if (controllers.containsKey(parent)) controllers.get(parent).restart();
        // A negative request code acts like a plain startActivity, so no result is delivered.
        if (started.requestCode >= 0)
            shadowOf(parent).receiveResult(started.intent, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        if (controllers.containsKey(parent)) controllers.get(parent).resume();
        idle();
        // Keeps unwinding while the caller finishes on receiving the result, and returns the first
        // screen that stays.
        return parent.isFinishing() ? back(parent) : parent;
    }

    /** Runs the jobs waiting in the JobScheduler, each on its JobService as the system would, and waits for them to finish. */
    public static void runJobs(Context ctx) throws Exception {
        JobScheduler scheduler = ctx.getSystemService(JobScheduler.class);
        for (JobInfo job : scheduler.getAllPendingJobs()) {
            // Cancels first so the job is no longer pending once it has been run here.
            scheduler.cancel(job.getId());
            // A fresh service is built and created for each job.
            JobService service = (JobService) Robolectric.buildService(Class.forName(job.getService().getClassName()).asSubclass(Service.class)).create().get();
            // Only the job id and extras carry real values; the other parameters are empty.
            service.onStartJob(new JobParameters(null, null, job.getId(), job.getExtras(), null, null, 0, false, false, false, null, null, null));
            // Waits up to 100 × 50 ms (about 5 s) for the service to call jobFinished. If it never
            // does, the loop ends without failing.
            for (int i = 0; i < 100 && !shadowOf(service).getIsJobFinished(); i++) Thread.sleep(50);
            idle();
        }
    }

    /** Clicks the entry with this title in the list dialog on top (ContextMenu2). */
    public static void pickMenu(String title) {
        // The list must come from ContextMenu2, otherwise the adapter cast throws.
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ContextMenu2.MenuAdapter adapter = (ContextMenu2.MenuAdapter) d.getListView().getAdapter();
        for (int i = 0; i < adapter.getCount(); i++)
            if (title.equals(String.valueOf(adapter.getItemAt(i).title))) {
                shadowOf(d).clickOnItem(i);
                idle();
                return;
            }
        throw new AssertionError("No menu entry " + title);
    }

    /** The positive button of the dialog shown last. */
    public static void yes() {
        Dialog d = ShadowDialog.getLatestDialog();
        // A support-library dialog is tried first; any other latest dialog must be a framework
        // AlertDialog, or the cast fails.
        if (d instanceof android.support.v7.app.AlertDialog)
            ((android.support.v7.app.AlertDialog) d).getButton(Dialog.BUTTON_POSITIVE).performClick();
        else
            ((AlertDialog) d).getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Grants what the permission screen that ask started last requests, as the user would. */
    public static void grant(Activity ask) throws Exception {
        Activity perms = AppRun.followStarts(RuntimeEnvironment.getApplication(), shadowOf(ask).getNextStartedActivity(), 0);
        ShadowActivity.PermissionsRequest request = shadowOf(perms).getLastRequestedPermission();
        // Grants in the shadow application before the callback, so permission checks made inside
        // it already see the grant.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        // new int[n] is all zeros, which is PackageManager.PERMISSION_GRANTED, so every permission
        // reads as granted.
        perms.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[request.requestedPermissions.length]);
        idle();
    }

    /** The texts shown under v, one a line. */
    public static String texts(View v) {
        StringBuilder sb = new StringBuilder();
        // isShown also checks the ancestors, so texts inside a hidden group are left out. Children
        // are visited depth-first in order.
        if (v.isShown() && v instanceof TextView) sb.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(texts(((ViewGroup) v).getChildAt(i)));
        return sb.toString();
    }
}
