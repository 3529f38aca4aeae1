/*
 * Drives the app on the host: launch brings up the launcher activity through followStarts, prints
 * the visible texts of the screen that stays and renders that screen into a PNG. Other tests also
 * call followStarts to open a screen and follow the chain of activities it starts. It uses start
 * to build each activity through Robolectric's lifecycle and drain the main looper. Each start is
 * taken from both Robolectric's per-activity log and its application-wide log, so the two stay in
 * step.
 */
package com.belvemex.onthejob;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

/**
 * The host's part of the start (not a test: no *Test name; run by AppLauncher). Installs the device's system parts
 * (HostParts), starts the stand-in sync server and points the app at it (SyncServerStart.startAndPointApp), starts the manifest's launcher activity under Robolectric, then starts each activity the app asks for, in turn, as the Android system would
 * (results go back where startActivityForResult was used), and prints the texts of the screen that stays and
 * saves it as a PNG.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppRun {
    @Test
    public void launch() throws Exception {
        HostParts.install();
        Context ctx = RuntimeEnvironment.getApplication();
        // Done before the launch intent is resolved, so every activity started below runs with the
        // app already pointed at the server.
        System.out.println("Sync server: " + com.belvemex.onthejob.sync.SyncServerStart.startAndPointApp(ctx).getUrl());
        Intent intent = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        // At most 30 starts after the launcher are followed, which bounds a chain of screens that
        // keep starting each other.
        Activity screen = followStarts(ctx, intent, 30);
        View root = screen.getWindow().getDecorView();
        System.out.println("Screen: " + screen.getClass().getName() + " (" + root.getWidth() + "x" + root.getHeight() + " px)");
        printTexts(root, 0);

        // The path can be set with -Dapp.screenshot; otherwise screenshot.png is written to the
        // working directory.
        String out = System.getProperty("app.screenshot", "screenshot.png");
        // The size is the laid-out decor view under the @Config qualifiers: 360x640 dp at xhdpi's
        // factor 2 gives 720x1280 px when the window fills the screen. A zero width or height
        // makes createBitmap throw.
        Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        try (FileOutputStream fos = new FileOutputStream(out)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
        }
        System.out.println("Screenshot: " + new File(out).getAbsolutePath());
    }

    /** Starts intent, then every activity started after it (at most max), and returns the last screen that stays. */
    public static Activity followStarts(Context ctx, Intent intent, int max) throws Exception {
        // the caller hands over the start it took: drop what Robolectric still lists of earlier starts
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        Activity current = start(ctx, intent);
        Activity screen = current;
        // Each round takes one start recorded on the current activity and stops early when none is
        // left, so max counts starts followed, not screens shown.
        for (int i = 0; i < max; i++) {
            // Robolectric logs every start in both lists (plain starts with requestCode -1): take it from both
            ShadowActivity.IntentForResult forResult = shadowOf(current).getNextStartedActivityForResult();
            if (forResult == null) break;
            Intent next = forResult.intent;
            // Drops the same start from the application's list so a later reader of that list,
            // such as BackupRestoreTest.yes, doesn't see it again.
            shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            Activity started = start(ctx, next);
            // A result is delivered only for a start made for a result (requestCode 0 or more)
            // whose target already finished during setup. Idling afterwards lets the starter's
            // onActivityResult work run.
            if (forResult.requestCode >= 0 && started.isFinishing()) {
                shadowOf(current).receiveResult(next, shadowOf(started).getResultCode(), shadowOf(started).getResultIntent());
                shadowOf(Looper.getMainLooper()).idle();
            }
            if (!started.isFinishing()) screen = started;
            // A finished activity is skipped. For example, if the launcher starts a screen that
            // calls finish() in onCreate, the launcher stays both the screen and the activity
            // whose next start is read.
            current = started.isFinishing() ? current : started;
        }
        return screen;
    }

    private static Activity start(Context ctx, Intent intent) throws Exception {
        String name;
        // An explicit component names the class directly; otherwise the package manager resolves
        // the implicit intent, and nothing matching is an error.
        if (intent.getComponent() != null) {
            name = intent.getComponent().getClassName();
        } else {
            ResolveInfo info = ctx.getPackageManager().resolveActivity(intent, 0);
            if (info == null) throw new IllegalStateException("No activity answers " + intent);
            name = info.activityInfo.name;
        }
        Class<? extends Activity> cls;
        try {
            cls = Class.forName(name).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(name + " is not in the build yet (see README: files still out of the build)", e);
        }
        System.out.println("Starting " + name);
        // setup() runs create, start, resume and visible; the idle runs whatever those steps
        // posted to the main looper.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // the system gives the window focus to the screen on top (one that starts no other screen)
        if (!controller.get().isFinishing() && shadowOf(controller.get()).peekNextStartedActivityForResult() == null) {
            controller.windowFocusChanged(true);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return controller.get();
    }

    private static void printTexts(View v, int depth) {
        // isShown is false when this view or any ancestor is not visible, so a hidden branch is
        // skipped whole.
        if (!v.isShown()) return;
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t != null && t.length() > 0) {
                // Each depth level indents two spaces; a TextView three levels below the decor
                // view prints after six spaces.
                System.out.println("  ".repeat(depth) + v.getClass().getSimpleName() + ": " + t);
            }
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) printTexts(g.getChildAt(i), depth + 1);
        }
    }
}
