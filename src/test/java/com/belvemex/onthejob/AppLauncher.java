/*
 * Checks that two app classes can be loaded, then runs only AppRun.launch through JUnit. It prints
 * each failure's trace and exits with 0 or 1 from the result.
 */
package com.belvemex.onthejob;

import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/** Starts the app's launcher activity on the host (under Robolectric), prints what it shows, saves a PNG. */
public class AppLauncher {
    public static void main(String[] args) {
        // the manifest's application and launcher classes: without them there is nothing to start
        for (String name : new String[] {"com.belvemex.onthejob.etbApplication", "com.belvemex.onthejob.etbMain"}) {
            try {
                // Passing false loads the class without running its static initializers. The first
                // name that can't be found ends the process with status 1 before JUnit runs.
                Class.forName(name, false, AppLauncher.class.getClassLoader());
            } catch (ClassNotFoundException e) {
                System.err.println(name + " is not in the build yet (README: files still out of the build); nothing started.");
                System.exit(1);
            }
        }
        Result result = new JUnitCore().run(Request.method(AppRun.class, "launch"));
        for (Failure f : result.getFailures()) {
            System.err.println(f.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
