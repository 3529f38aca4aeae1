/*
 * Routes activity launches through a permission check: the intent is resolved to a component, its
 * class name is looked up in a static table of permission topics, and intents that resolve to
 * nothing or to an unlisted class start at once. For listed targets the first topic goes to
 * Permissions.checkTopic, whose onGranted callback continues to the extra-topic check, so the
 * launch may happen later or not at all. Every launch that proceeds gets the etb_extra_start_super
 * flag and is started either plainly or for a result.
 */
package com.belvemex.onthejob.permissions;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.belvemex.calendar22.AgendaActivity;
import com.belvemex.calendar22.AlertActivity;
import com.belvemex.calendar22.DayActivity;
import com.belvemex.calendar22.EditEvent;
import com.belvemex.calendar22.EventInfoActivity;
import com.belvemex.calendar22.LaunchActivity;
import com.belvemex.calendar22.MonthActivity;
import com.belvemex.calendar22.SelectCalendarsActivity;
import com.belvemex.calendar22.WeekActivity;
import com.belvemex.calendar22.etbCalMain;
import com.belvemex.onthejob.docs.JobActivity;
import com.belvemex.onthejob.etbBackup;
import com.belvemex.onthejob.etbGalleryActivity;
import com.belvemex.onthejob.etbRestore;
import com.belvemex.onthejob.etbWhen;
import com.belvemex.onthejob.etbWhoAddressList;
import com.belvemex.onthejob.recents.etzRecentCallsListActivity;
import com.belvemex.onthejob.sync.etbSyncWho;

import java.util.HashMap;
import java.util.Map;

public class PermissionGate {
    private final static Boolean DEBUG = false;

    /**
     * Keyed by fully qualified activity class name, matching ComponentName.getClassName; filled
     * once by the static block below.
     */
    private static Map<String, PermissionTopic> topicsByActivity = new HashMap<String, PermissionTopic>();

    static {
        // Every entry in this block passes one primary topic and a null extra topic, so topics is
        // a one-element array and extraTopics is null.
        topicsByActivity.put(etbWhen.class.getName(), new PermissionTopic("perm_topic_full_calendar", null));
        topicsByActivity.put(etbCalMain.class.getName(), new PermissionTopic("perm_topic_full_calendar", null));
        topicsByActivity.put(LaunchActivity.class.getName(), new PermissionTopic("perm_topic_full_calendar", null));
        topicsByActivity.put(DayActivity.class.getName(), new PermissionTopic("perm_topic_full_calendar", null));
        topicsByActivity.put(WeekActivity.class.getName(), new PermissionTopic("perm_topic_full_calendar", null));
        topicsByActivity.put(MonthActivity.class.getName(), new PermissionTopic("perm_topic_full_calendar", null));
        topicsByActivity.put(AgendaActivity.class.getName(), new PermissionTopic("perm_topic_full_calendar", null));
        topicsByActivity.put(EventInfoActivity.class.getName(), new PermissionTopic("perm_topic_full_calendar", null));
        topicsByActivity.put(EditEvent.class.getName(), new PermissionTopic("perm_topic_full_calendar", null));
        topicsByActivity.put(AlertActivity.class.getName(), new PermissionTopic("perm_topic_full_calendar", null));
        topicsByActivity.put(SelectCalendarsActivity.class.getName(), new PermissionTopic("perm_topic_full_calendar", null));

        topicsByActivity.put(etbSyncWho.class.getName(), new PermissionTopic("perm_topic_full_contacts", null));
        topicsByActivity.put(etbWhoAddressList.class.getName(), new PermissionTopic("perm_topic_read_contacts", null));

        topicsByActivity.put(etzRecentCallsListActivity.class.getName(), new PermissionTopic("perm_topic_full_call_log", null));

        topicsByActivity.put(etbBackup.class.getName(), new PermissionTopic("perm_topic_external_storage", null));
        topicsByActivity.put(etbRestore.class.getName(), new PermissionTopic("perm_topic_external_storage", null));
        topicsByActivity.put(JobActivity.class.getName(), new PermissionTopic("perm_topic_external_storage", null));
        topicsByActivity.put(etbGalleryActivity.class.getName(), new PermissionTopic("perm_topic_external_storage", null));
    }

    /**
     * The request id 0 is never used, since startForResult is false.
     */
    public static void launchActivity(Activity activity, Intent intent) {
        launchWithPermission(activity, intent, 0, false);
    }


    public static void launchActivityForResult(Activity activity, Intent intent, int requestId) {
        launchWithPermission(activity, intent, requestId, true);
    }

    /**
     * Worked case: an intent resolving to DayActivity maps to the full calendar topic; checkTopic
     * gets that topic, and once onGranted runs, launchWithTopics finds no extra topics and starts
     * the activity.
     */
    public static void launchWithPermission(final Activity activity, final Intent intent, final int requestId, final boolean startForResult) {

        PackageManager pm = activity.getPackageManager();

        // read Permission topic
        ComponentName comp = intent.resolveActivity(pm);
        // An intent that resolves to no activity still goes to the start methods, without any
        // permission step.
        if (comp == null) {
            startActivitySuper(activity, intent, requestId, startForResult);
            return;
        }
        PermissionTopic topic = topicsByActivity.get(comp.getClassName());
        if (topic == null) {
            // no permissions needed
            startActivitySuper(activity, intent, requestId, startForResult);
            return;
        }

        // A topic with no primary topics skips checkTopic and goes straight to the extra-topic
        // check.
        if (topic.topics == null) {
            launchWithTopics(topic, activity, intent, requestId, startForResult);
        } else {
            PermissionCallback cb = new PermissionCallback() {
                @Override
                public void onGranted() {
                    launchWithTopics(topic, activity, intent, requestId, startForResult);
                }
            };
            // checkTopic decides whether onGranted runs, so a launch may never happen if it is
            // not called.
            Permissions.checkTopic(activity, topic.topics[0], null, cb);
        }
    }

    /**
     * Extra topics are only tested with hasPermissions and never requested; if any is missing,
     * nothing starts and the caller is not told.
     */
    private static void launchWithTopics(PermissionTopic topic, Activity activity, Intent intent, int requestId, boolean startForResult) {
        if (topic.extraTopics == null) {
            startActivitySuper(activity, intent, requestId, startForResult);
            return;
        } else {
            boolean allGranted = Permissions.hasPermissions(activity, topic.extraTopics);
            if (allGranted) {
                startActivitySuper(activity, intent, requestId, startForResult);
            }
        }
    }

    private static void startActivitySuper(Activity activity, Intent intent, int requestId, boolean startForResult) {
        // The flag is written into the caller's own intent object before the start.
        intent.putExtra("etb_extra_start_super", true);
        if (startForResult) {
            // requestId matters only on this path.
            activity.startActivityForResult(intent, requestId);
        } else {
            activity.startActivity(intent);
        }
    }

    /**
     * Holds the primary topics, of which only the first is passed to checkTopic, and extra topics
     * that must already be granted for the launch to proceed.
     */
    public static class PermissionTopic {
        String[] topics;
        String[] extraTopics;

        public PermissionTopic(String[] topics, String[] extraTopics) {
            this.topics = topics;
            this.extraTopics = extraTopics;
        }

        /**
         * Wraps each non-null string in a one-element array and keeps null as null, so
         * ("perm_topic_full_calendar", null) gives topics {"perm_topic_full_calendar"} and
         * extraTopics null.
         */
        public PermissionTopic(String topic, String extraTopic) {
            this(
                    topic == null ? null : new String[]{topic},
                    extraTopic == null ? null : new String[]{extraTopic}
            );
        }
    }
}
