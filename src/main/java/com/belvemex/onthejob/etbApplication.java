/*
 * Holds process-wide state for the app and the locks that guard it. onCreate stores the
 * application context in a static field, then sets up StrictMode, notification channels, calendar
 * defaults and the drawer bitmap, so the static helpers that read appContext work only after it
 * has run. getDatabase and closeDatabase share dbLock around a lazily built helper. setDbLocked,
 * queueSyncTopic and setSyncActive share syncLock so that a DB lock waits for sync to finish, and
 * sync topics requested while locked are queued and passed to the sync service on unlock. A stack
 * of activity-name sets drives applyActivityFlags, and a static listener map fans UI events out to
 * registered screens, ignoring any listener's exception.
 */
package com.belvemex.onthejob;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.StrictMode;
import android.provider.ContactsContract;
import android.support.multidex.MultiDexApplication;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;

import com.belvemex.calendar22.AgendaActivity;
import com.belvemex.calendar22.CalendarPreferenceActivity;
import com.belvemex.calendar22.DayActivity;
import com.belvemex.calendar22.MonthActivity;
import com.belvemex.calendar22.WeekActivity;
import com.belvemex.onthejob.permissions.Permissions;
import com.belvemex.onthejob.sync.etbSyncService;
import com.belvemex.onthejob.view.etbRecorderService;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Application class holding process-wide state: the database helper, the DB lock used
 * against sync, content observers, tracking of started activities and the listener registry.
 */
public class etbApplication extends MultiDexApplication {

    /**
     * Set in onCreate. refreshDrawerPictures checks it for null, but the observer, permission and
     * sync helpers use it unchecked, so they need onCreate to have run.
     */
    private static Context appContext = null;
    /**
     * Built lazily by getDatabase and cleared by closeDatabase, both under dbLock.
     */
    private OnTheJobDbHelper dbHelper = null;
    private etbRecorderService recorderService = null;
    private String currentTag = null;

    public com.belvemex.calendar22.CalendarData calendarData = null;

    /**
     * Plain per-instance values behind the getters and setters below; nothing in this class reads
     * them itself.
     */
    private boolean syncPending = false;
    private Long lastSyncTime = 0L;
    private Long lastSyncTimeAlt = 0L;
    private boolean pendingActive = false;
    private Long pendingTime = 0L;
    private boolean pendingHandled = false;
    private String primaryLabel = null;
    private String secondaryLabel = null;
    private boolean enabledFlag = true;
    private EventSyncManager.SyncKeyColumns settingsListener = null;
    private Activity currentActivity = null;
    /**
     * Both flags are read and written only under syncLock. dbLocked changes only in setDbLocked
     * and syncActive only in setSyncActive; locking waits until both are false.
     */
    private static boolean dbLocked = false;
    private static boolean syncActive = false;
    /**
     * dbLock serialises creating, using and closing dbHelper; syncLock guards dbLocked, syncActive
     * and pendingSyncTopics.
     */
    private static final Object dbLock = new Object();
    private static final Object syncLock = new Object();
    /**
     * Kept static so the unregister methods can find the observer from an earlier registration.
     */
    private static EventSyncManager.CalendarChangeObserver calendarObserver = null;
    private static ContactSync.ContactsObserver contactObserver = null;
    /**
     * Filled by queueSyncTopic only while the DB is locked; copied and emptied when the lock is
     * cleared.
     */
    private static ArrayList<String> pendingSyncTopics = new ArrayList<String>();

    /**
     * activityStack holds one set of class names per level, and activityDepth is the index of the
     * current level. The static block seeds index 0, so depth 0 always has a set; one push gives
     * size 2 and depth 1.
     */
    private static final Object activityLock = new Object();
    private static int activityDepth = 0;
    private static ArrayList<HashSet<String>> activityStack = new ArrayList<HashSet<String>>();
    static { activityStack.add(new HashSet<String>()); }

    /**
     * Four color resource ids, so valid indexes are 0 to 3.
     */
    static int[] themeColors = new int[] {
            R.color.etbColorBlue, R.color.etbColorGreen,
            R.color.etbColorOrange, R.color.etbColorRed
    };

    /**
     * Fully qualified names of the four calendar screen classes.
     */
    public static final String[] activityClassNames = {
            MonthActivity.class.getName(), WeekActivity.class.getName(),
            DayActivity.class.getName(), AgendaActivity.class.getName()};

    /**
     * Guards drawerPictures, which loadDrawerPictures writes and getDrawerPictures reads.
     */
    private static final Object drawerLock = new Object();
    private static Bitmap drawerPictures = null;
    /**
     * Keyed by whatever object registerListener receives; a plain HashMap with no locking.
     */
    private static HashMap<Object, ActivityListener> listeners = new HashMap<Object, ActivityListener>();
    private static com.belvemex.onthejob.etbApplication.ShutdownCallback shutdownCallback = null;
    private static ExitListener exitListener;
    /**
     * -1 means no measurement yet, and getStatusBarOffset then returns a default.
     */
    private static int statusBarOffset = -1;

    @Override
    public void onCreate() {
        super.onCreate();
        // Must come before refreshDrawerPictures, which returns without loading anything while
        // appContext is null.
        etbApplication.appContext = this;
        disableFileUriExposure();
        createNotificationChannels();
        CalendarPreferenceActivity.initDefaults(this);
        refreshDrawerPictures();
    }

    /**
     * Disables the ability to throw run time exceptions when exposing a file URI
     */
    private void disableFileUriExposure() {
        // Only from API 24 on; the method is found by reflection, and any failure, such as the
        // method not being found, is printed and ignored so startup goes on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
                m.invoke(null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Creates the app's notification channels.
     */
    private void createNotificationChannels() {
        // Channels exist only from API 26. The ids are what builders pass, e.g. "Reminders" in the
        // alert notification, so renaming an id here means changing those callers too.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
            nm.createNotificationChannel(
                new NotificationChannel("Calendar", "4W Calendar", NotificationManager.IMPORTANCE_HIGH));
            nm.createNotificationChannel(
                new NotificationChannel("Reminders", "4W Reminders", NotificationManager.IMPORTANCE_DEFAULT));
            nm.createNotificationChannel(
                new NotificationChannel("SyncData", "4W Sync Data", NotificationManager.IMPORTANCE_DEFAULT));
            nm.createNotificationChannel(
                new NotificationChannel("SyncMsg", "4W Sync Message", NotificationManager.IMPORTANCE_LOW));
            nm.createNotificationChannel(
                new NotificationChannel("Other", "4W Status Messages", NotificationManager.IMPORTANCE_LOW));
        }
    }

    /**
     * Convenience method to update the drawer pictures from anywhere outside this class.
     */
    public static void refreshDrawerPictures() {
        // Guards against calls that come before onCreate has stored the context.
        if (etbApplication.appContext == null) return;
        etbApplication.reloadDrawerPictures(etbApplication.appContext);
    }

    public static Context getAppContext() {
        return etbApplication.appContext;
    }

    /**
     * Only loads this class, so its static state is set up before the caller's.
     */
    public static void initialize() {
    }

    /**
     * Holds dbLock throughout, so concurrent callers and closeDatabase wait. On first use, a
     * needed upgrade that returns nonzero ends with null and no helper, so the next call checks
     * the upgrade again. A null writable database is retried once after 1.2 s; a second null sends
     * an error report, finishes the caller if it is an Activity and returns null, so callers must
     * handle null.
     */
    public SQLiteDatabase getDatabase(Context context) {

        synchronized (etbApplication.dbLock) {

            if (dbHelper == null) {
                // Never assigned, so a failed upgrade returns null.
                SQLiteDatabase admission = null;
                if (OnTheJobDbHelper.needsUpgrade(context))
                    if(OnTheJobDbHelper.runUpgrade(context, true) != 0) {
                        return admission;
                    }
                // Gets both the application context and the caller's context.
                dbHelper = new OnTheJobDbHelper(getApplicationContext(), context);
            }
            SQLiteDatabase retVal = dbHelper.getWritableDatabase();

            // --- if no database was returned, sleep for a bit and try again

            if (retVal != null) return retVal;

            // Sleeps while still holding dbLock, so every other database caller waits out this
            // pause as well.
            try { Thread.sleep(1200L); } catch (Exception e) { }
            retVal = dbHelper.getWritableDatabase();
            if (retVal != null) return retVal;

            AppUtils.sendErrorReport(context, "getDb() got null", (DialogInterface.OnClickListener) null, (Exception) null);
            if (context instanceof Activity) {
                ((Activity) context).finish();
            }
            return retVal;

        }

    }

    /**
     * Taking dbLock keeps this from closing the helper while getDatabase is building or opening
     * it. Nulling the helper makes the next getDatabase build a new one and check for an upgrade
     * again.
     */
    public void closeDatabase() {
        synchronized (etbApplication.dbLock) {
            if (dbHelper != null) {
                dbHelper.close();
                dbHelper = null;
            }
        }
    }

    /**
     * Sets or clears the DB lock without stopping a running sync.
     *
     * @param b true to wait until syncing has finished and set the lock,
     *          false to clear the lock
     */
    public static void setDbLocked(boolean b) {
        // Never asks a running sync to stop; locking still blocks until that sync ends.
        etbApplication.setDbLocked(b, false);
    }

    /**
     * When locking, waits until no sync is active and the DB is not locked, then sets
     * the DB lock. When unlocking, clears the lock and hands the sync topics queued
     * meanwhile to the sync service.
     *
     * @param b         true to wait and set the lock, false to clear the lock
     * @param stopSync  true to ask an active sync to stop
     */
    public static void setDbLocked(boolean b, boolean stopSync) {

        // Locking blocks the calling thread with no timeout.
        if (b) {

            boolean doLock = true;
            // Read once at entry; it only picks the log lines and whether a stop request is sent.
            boolean syncWasActive = etbApplication.isSyncActive();

            if (syncWasActive) {

                Log.d("etbApplication", "setDbLocked(): Sync is active. setStopSync(true).");

                // The stop request goes out only when both the caller asked and a sync was already
                // active at entry.
                if (stopSync)
                    etbSyncService.sendAction(etbApplication.appContext, "etb_extra_sync_action_stop");
            }

            // Polls every 2 s. The check and the set happen in one synchronized block, so no other
            // locker or sync start can slip in between. For example, a sync that ends 5 s in is
            // seen at the 6 s check. An interrupt is swallowed and polling goes on.
            do {
                synchronized (etbApplication.syncLock) {
                    if (!etbApplication.dbLocked && !etbApplication.syncActive) {
                        // doLock is always true at this point.
                        etbApplication.dbLocked = doLock;
                        if (syncWasActive) Log.d("etbApplication", "setDbLocked(): Sync has finished.");
                        return;
                    }
                }
                try {
                    Thread.sleep(2000L);
                } catch (InterruptedException e) { }
            } while (true);

        } else {

            // The size is read without the lock; the copy, clear and unlock happen together under
            // syncLock.
            if (etbApplication.pendingSyncTopics.size() > 0) {
                ArrayList<String> pending;
                synchronized (etbApplication.syncLock) {
                    // Copied so that requestSync runs after syncLock is released. Clearing
                    // dbLocked in the same block makes any later queueSyncTopic return false
                    // instead of queueing into a list already handed off.
                    pending = new ArrayList<String>(etbApplication.pendingSyncTopics);
                    etbApplication.pendingSyncTopics.clear();
                    etbApplication.dbLocked = false;
                }
                etbSyncService.requestSync(etbApplication.appContext, pending);
            } else {
                synchronized (etbApplication.syncLock) {
                    etbApplication.dbLocked = false;
                }
            }

        }

    }

    /**
     * While the DB is locked, adds the topic to the queue of pending sync requests.
     *
     * @return whether the DB is locked
     */
    public static boolean queueSyncTopic(String topic) {
        // Returns the lock state even for a null topic, which is never queued; topics go in only
        // while locked.
        synchronized (etbApplication.syncLock) {
            if (etbApplication.dbLocked && topic != null) {
                etbSyncService.addSyncTopic(etbApplication.pendingSyncTopics, topic);
            }
            return  etbApplication.dbLocked;
        }

    }

    /**
     * Updated under syncLock so that setDbLocked's wait loop sees a consistent value.
     */
    public static void setSyncActive(boolean b) {
        synchronized (etbApplication.syncLock) {
            etbApplication.syncActive = b;
        }
    }

    public static boolean isSyncActive() {
        synchronized (etbApplication.syncLock) {
            return syncActive;
        }
    }

    /**
     * (Re)registers the calendar and contact content observers, where permitted.
     */
    public void registerObservers() {
        registerCalendarObserver();
        registerContactObserver();
    }

    /**
     * Unregisters first so repeated calls do not stack observers. Only the full calendar
     * permission registers a new one, watching the events URI and its descendants.
     */
    public static void registerCalendarObserver() {
        unregisterCalendarObserver();
        if (Permissions.hasTopicPermissions(etbApplication.appContext, "perm_topic_full_calendar")) {

            // --- register the calendar observer
            Log.e("etbApplication", "----- registerAndroidCalendarObservers()");
            // new Handler() binds to the calling thread's Looper, so this must run on a thread
            // that has one, and observer callbacks arrive on that thread.
            etbApplication.calendarObserver = new EventSyncManager.CalendarChangeObserver(new Handler(), etbApplication.appContext);
            etbApplication.appContext.getContentResolver().registerContentObserver(AppUtils.getCalendarEventsUri(), true, calendarObserver);
        }
    }

    /**
     * The field keeps the old observer after unregistering; it is replaced only by the next
     * permitted registration.
     */
    public static void unregisterCalendarObserver() {
        if (etbApplication.calendarObserver != null) {
            etbApplication.appContext.getContentResolver().unregisterContentObserver(calendarObserver);
        }
    }

    /**
     * Same pattern as the calendar observer: unregister, then re-register only with the full
     * contacts permission.
     */
    public static void registerContactObserver() {
        unregisterContactObserver();
        if (Permissions.hasTopicPermissions(etbApplication.appContext, "perm_topic_full_contacts")) {
            Log.e("etbApplication", "----- registerAndroidContactObservers()");
            etbApplication.contactObserver = new ContactSync.ContactsObserver(new Handler(), etbApplication.appContext);
            etbApplication.appContext.getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, etbApplication.contactObserver);
        }
    }

    /**
     * As with the calendar observer, the field still references the old observer after this call.
     */
    public static void unregisterContactObserver() {
        if (etbApplication.contactObserver != null) {
            etbApplication.appContext.getContentResolver().unregisterContentObserver(etbApplication.contactObserver);
        }
    }

    // --- After a calendar or contacts permission was granted, start matching in the background
    //     and register the matching observer, 15 seconds later.
    public static void onPermissionGranted(final String topic) {

        // A read-only grant also starts matching, but the register call inside checks for full
        // permission, so no observer is added in that case.
        if ("perm_topic_full_calendar".equals(topic) ||
            "perm_topic_read_calendar".equals(topic)) {


            // The delayed task runs on the caller's Looper 15000 ms later, so the caller must be
            // on a Looper thread.
            Handler h = new Handler();
            h.postDelayed(new Runnable() { public void run() {
                EventSyncManager.startEventMatchingInBackground(etbApplication.appContext);
                registerCalendarObserver();
            } }, 15000L);

        } else if ("perm_topic_full_contacts".equals(topic) ||
            "perm_topic_read_contacts".equals(topic)) {

            Handler h = new Handler();
            h.postDelayed(new Runnable() { public void run() {
                ContactSync.startMatchInBackground(etbApplication.appContext);
                registerContactObserver();
            } }, 15000L);

        }

    }

    // functions to track started activities in its stack
    public void pushActivityStack() {
        // A new empty level is added, so later trackActivityStart calls record into it until it is
        // popped.
        synchronized (etbApplication.activityLock) {
            etbApplication.activityStack.add(new HashSet<String>());
            ++etbApplication.activityDepth;
        }
    }

    /**
     * At depth 0 the base set is only cleared, so the list never becomes empty. Otherwise the top
     * level is removed: from depth 2, index 2 goes and depth becomes 1.
     */
    public void popActivityStack() {
        synchronized (etbApplication.activityLock) {
            if (etbApplication.activityDepth == 0) {
                etbApplication.activityStack.get(etbApplication.activityDepth).clear();
            } else {
                etbApplication.activityStack.remove(etbApplication.activityDepth);
                --etbApplication.activityDepth;
            }
        }
    }

    /**
     * Adds to the current level's set, so two started instances of one class are recorded once.
     */
    public void trackActivityStart(Activity activity) {
        synchronized (etbApplication.activityLock) {
            String activityName = activity.getClass().getName();
            etbApplication.activityStack.get(etbApplication.activityDepth).add(activityName);
        }
    }

    /**
     * Removing a name also forgets other started instances of the same class. When a level
     * empties, it is popped; at depth 0 that just clears an empty set.
     */
    public void trackActivityStop(Activity activity) {
        synchronized (etbApplication.activityLock) {
            String activityName = activity.getClass().getName();
            etbApplication.activityStack.get(etbApplication.activityDepth).remove(activityName);
            if (etbApplication.activityStack.get(etbApplication.activityDepth).isEmpty()) {
                // --- no tracked activity left at this level, pop the activity stack
                popActivityStack();
            }
        }
    }

    /**
     * The intent must name an explicit component, since getComponent() is dereferenced. A class
     * already recorded at the current level gets REORDER_TO_FRONT and SINGLE_TOP, so its existing
     * instance is brought forward instead of a new one stacking.
     */
    public void applyActivityFlags(Intent intent) {
        synchronized (etbApplication.activityLock) {
            String name = intent.getComponent().getClassName();
            if (etbApplication.activityStack.get(etbApplication.activityDepth).contains(name)) {
                intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            }
        }
    }

    /**
     * Read without activityLock, so the value may be stale for threads other than the one that
     * last changed it.
     */
    public int getActivityDepth() {
        return etbApplication.activityDepth;
    }

    /**
     * Reloads the drawer pictures.
     */
    public static void reloadDrawerPictures(Context context) {
        // Delegates to loadDrawerPictures, which does the locking.
        etbApplication.loadDrawerPictures(context);
    }

    /**
     * The old reference is dropped before the new bitmap is loaded; readers blocked on drawerLock
     * meanwhile then see the new result.
     */
    public static void loadDrawerPictures(Context context) {
        synchronized (etbApplication.drawerLock) {
            if (etbApplication.drawerPictures != null) {
                etbApplication.drawerPictures = null;
            }
            etbApplication.drawerPictures = etbCustomDrawerPictures.getMenuBitmap(context);
        }
    }

    public static Bitmap getDrawerPictures() {
        synchronized (etbApplication.drawerLock) {
            return etbApplication.drawerPictures;
        }
    }

    /**
     * Registers a one-time layout listener that records the screen y offset of the
     * activity's content view.
     */
    public static void watchStatusBarOffset(final Activity activity) {
        // Content view is the android.R.id.content container of the given activity.
        final View contentView= activity.findViewById(android.R.id.content);
        ViewTreeObserver vto= contentView.getViewTreeObserver();
        // --- Use a ViewTreeObserver to determine the offset once the content view is laid out.
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                // Removing itself on the first layout pass makes each call record the offset once.
                AppUtils.removeLayoutListener(contentView, this);
                int contentLocation[] = {0,0};
                contentView.getLocationOnScreen(contentLocation);
                // The y of the content view's top edge on screen, in pixels.
                etbApplication.statusBarOffset = contentLocation[1];
            }
        });
    }

    /**
     * Returns the recorded status bar offset, or 25 dp converted to pixels if none was recorded
     */
    public static int getStatusBarOffset(Context context) {
        // Falls back to 25 dp converted with appContext rather than the context argument.
        if (etbApplication.statusBarOffset < 0) return AppUtils.dpToPx(etbApplication.appContext, 25);
        return etbApplication.statusBarOffset;
    }
    public void setRecorderService(etbRecorderService recorderService) {
        this.recorderService = recorderService;
    }
    public etbRecorderService getRecorderService() {
        return recorderService;
    }
    public void setCurrentTag(String currentTag) {
        this.currentTag = currentTag;
    }
    public String getCurrentTag() {
        return currentTag;
    }
    public void setSyncPending(boolean syncPending) {
        this.syncPending = syncPending;
    }
    public boolean isSyncPending() {
        return syncPending;
    }
    public void setLastSyncTime(Long lastSyncTime) {
        this.lastSyncTime = lastSyncTime;
    }
    public Long getLastSyncTime() {
        return lastSyncTime;
    }
    public void setLastSyncTimeAlt(Long lastSyncTimeAlt) {
        this.lastSyncTimeAlt = lastSyncTimeAlt;
    }
    public Long getLastSyncTimeAlt() {
        return lastSyncTimeAlt;
    }
    public void setPendingActive(boolean pendingActive) {
        this.pendingActive = pendingActive;
    }
    public boolean isPendingActive() {
        return pendingActive;
    }
    public void setPendingTime(Long pendingTime) {
        this.pendingTime = pendingTime;
    }
    public Long getPendingTime() {
        return pendingTime;
    }
    public void setPendingHandled(boolean pendingHandled) {
        this.pendingHandled = pendingHandled;
    }
    public boolean isPendingHandled() {
        return pendingHandled;
    }
    public void setPrimaryLabel(String primaryLabel) {
        this.primaryLabel = primaryLabel;
    }
    public String getPrimaryLabel() {
        return primaryLabel;
    }
    public void setSecondaryLabel(String secondaryLabel) {
        this.secondaryLabel = secondaryLabel;
    }
    public String getSecondaryLabel() {
        return secondaryLabel;
    }
    public void setEnabledFlag(boolean enabledFlag) {
        this.enabledFlag = enabledFlag;
    }
    public boolean isEnabledFlag() {
        return enabledFlag;
    }
    public void setSettingsListener(EventSyncManager.SyncKeyColumns settingsListener) {
        this.settingsListener = settingsListener;
    }
    public EventSyncManager.SyncKeyColumns getSettingsListener() {
        return settingsListener;
    }
    /**
     * Synchronized on this instance, unlike the other instance accessors.
     */
    public synchronized void setCurrentActivity(Activity currentActivity) {
        this.currentActivity = currentActivity;
    }
    public synchronized Activity getCurrentActivity() {
        return currentActivity;
    }

    /**
     * Set under the class lock, but shutdownListeners reads it without that lock.
     */
    public static synchronized void setShutdownCallback(ShutdownCallback shutdownCallback) {
        etbApplication.shutdownCallback = shutdownCallback;
    }
    /**
     * Runs the shutdown callback first, ignoring its exceptions, then sends onStop to every
     * listener.
     */
    public static void shutdownListeners() {
        if (etbApplication.shutdownCallback != null) {
            try { etbApplication.shutdownCallback.onRelease(); } catch (Exception ignore) { }
        }
        stopListeners();
    }

    public interface ShutdownCallback {
        void onRelease();
    }
    public interface ActivityListener {
        void onResume();
        void onFontChanged(String font, boolean useThemeFontSize, float size);
        void onThemeChanged(boolean bounce);
        void onDateChanged(int view);
        void onStop();
        void onLockChanged(boolean locked);
        void onRefresh();
    }
    public static void registerListener(Object activity, ActivityListener listener) {
        // Keyed by the passed object, so registering again replaces the listener and registering
        // null (as each screen does at destroy) removes the entry; the map is not synchronized.
        if (listener == null) etbApplication.listeners.remove(activity);
        else etbApplication.listeners.put(activity, listener);
    }
    /**
     * Each fan-out method below walks the unsynchronised map in no set order. One listener's
     * exception is ignored so the rest still run. Callbacks must not register or unregister
     * listeners, because changing the map mid-loop makes the iterator throw outside the
     * per-listener try.
     */
    public static void resumeListeners() {
        for (ActivityListener listener : etbApplication.listeners.values()) {
            try {
                listener.onResume();
            } catch (Exception ignore) { }
        }
    }
    public static void stopListeners() {
        for (ActivityListener listener : etbApplication.listeners.values()) {
            try {
                listener.onStop();
            } catch (Exception ignore) { }
        }
    }
    public static void notifyFontChange(String font, boolean useThemeFontSize, float size) {
        for (ActivityListener listener : etbApplication.listeners.values()) {
            try {
                listener.onFontChanged(font, useThemeFontSize, size);
            } catch (Exception ignore) { }
        }
    }
    public static void notifyThemeChange(boolean bounce) {
        for (ActivityListener listener : etbApplication.listeners.values()) {
            try {
                listener.onThemeChanged(bounce);
            } catch (Exception ignore) { }
        }
    }
    public static void notifyDateChange(int view) {
        for (ActivityListener listener : etbApplication.listeners.values()) {
            try {
                listener.onDateChanged(view);
            } catch (Exception ignore) { }
        }
    }
    public static void notifyLockChange(boolean locked) {
        for (ActivityListener listener : etbApplication.listeners.values()) {
            try {
                listener.onLockChanged(locked);
            } catch (Exception ignore) { }
        }
    }
    public static  void refreshListeners() {
        for (ActivityListener listener : etbApplication.listeners.values()) {
            try {
                listener.onRefresh();
            } catch (Exception ignore) { }
        }
    }
    public interface ExitListener {
        void onExit();
    }
    /**
     * Only one exit listener is kept, so a later call replaces an earlier one.
     */
    public static synchronized void setExitListener(ExitListener exitListener) {
        etbApplication.exitListener = exitListener;
    }
    /**
     * Does nothing without a listener, and ignores any exception the listener throws.
     */
    public static void runExit() {
        if (etbApplication.exitListener != null) {
            try { etbApplication.exitListener.onExit(); } catch (Exception ignore) { }
        }
    }
}
