/*
 * Starts one sync server for the whole test JVM and makes the app read that server's URL from a
 * properties asset added at run time. Tests call it in setUp before any sync runs.
 */
package com.belvemex.onthejob.sync;

import android.content.Context;
import android.content.res.AssetManager;

import com.belvemex.onthejob.sync.server.SyncServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Start step (not a test): the stand-in sync server (stubs/), and the app pointed at it. */
public class SyncServerStart {
    private static SyncServer server;

    /**
     * Starts the stand-in once per test JVM and points the app at it through its own setting: an
     * assets/debugging_prefs.properties with the url= line, added to the app's assets at run time (the shipped
     * assets have none). SyncUtil keeps the url it read first, so its cache is cleared as a new process has it.
     */
    public static synchronized SyncServer startAndPointApp(Context context) throws IOException {
        if (server == null) server = SyncServer.start(0);
        // The zip is rewritten and added to the context's assets on every call, while the server
        // started on the first call is reused.
        File prefs = new File(context.getCacheDir(), "debugging_prefs.zip");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(prefs))) {
            // The entry sits under assets/ so that the added path is read like an app package's
            // assets.
            zip.putNextEntry(new ZipEntry("assets/debugging_prefs.properties"));
            zip.write(("url=" + server.getUrl() + "\n").getBytes(StandardCharsets.UTF_8));
        }
        ReflectionHelpers.callInstanceMethod(AssetManager.class, context.getAssets(), "addAssetPath",
                ClassParameter.from(String.class, prefs.getPath()));
        // Clearing the cached url makes SyncUtil read the new asset on its next use.
        ReflectionHelpers.setStaticField(SyncUtil.class, "debugServerUrl", "");
        return server;
    }
}
