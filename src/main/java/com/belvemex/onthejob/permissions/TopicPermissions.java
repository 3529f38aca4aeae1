/*
 * Holds the fixed table mapping topic keys to the permissions, dialog text and granted action for
 * one app feature. The static block fills the map once when the class loads, choosing some
 * permission lists by SDK level, and getTopicData is the only read access. Permissions uses these
 * entries to check and request a whole topic at a time.
 */
package com.belvemex.onthejob.permissions;

import android.Manifest;
import android.os.Build;

import com.belvemex.onthejob.etbApplication;

import java.util.HashMap;
import java.util.Map;

public class TopicPermissions {
    private static final Boolean DEBUG = false;
    private static Map<String, TopicData> topics = new HashMap<>();

    static {
        // On API 26 and above this topic gets an empty list, so hasTopicPermissions returns true
        // without checking anything and requestPermissions reports success at once; below 26 it
        // needs GET_ACCOUNTS.
        TopicData td = new TopicData();
        if (Build.VERSION.SDK_INT>=26) {
            td.permissions = new String[]{};
        } else {
            td.permissions = new String[]{Manifest.permission.GET_ACCOUNTS};
        }
        topics.put("perm_topic_read_accounts", td);

        td = new TopicData();
        td.permissions = new String[]{Manifest.permission.READ_CALENDAR};
        // Each onGranted runnable reports its own topic key to etbApplication.onPermissionGranted;
        // checkTopic hands it to requestPermissions as the granted action. Topics without one pass
        // null.
        td.onGranted = new Runnable() {@Override public void run() {etbApplication.onPermissionGranted("perm_topic_read_calendar");}};
        topics.put("perm_topic_read_calendar", td);

        td = new TopicData();
        td.permissions = new String[]{Manifest.permission.READ_CALENDAR,Manifest.permission.WRITE_CALENDAR};
        td.onGranted = new Runnable() {@Override public void run() {etbApplication.onPermissionGranted("perm_topic_full_calendar");}};
        topics.put("perm_topic_full_calendar", td);

        td = new TopicData();
        // The contacts topics put GET_ACCOUNTS in front only below API 26, so
        // perm_topic_full_contacts asks for three permissions on API 25 and two on API 26.
        if (Build.VERSION.SDK_INT>=26) {
            td.permissions = new String[]{Manifest.permission.READ_CONTACTS};
        } else {
            td.permissions = new String[]{Manifest.permission.GET_ACCOUNTS, Manifest.permission.READ_CONTACTS};
        }
        td.onGranted = new Runnable() {@Override public void run() {etbApplication.onPermissionGranted("perm_topic_read_contacts");}};
        topics.put("perm_topic_read_contacts", td);

        td = new TopicData();
        if (Build.VERSION.SDK_INT>=26) {
            td.permissions = new String[]{Manifest.permission.READ_CONTACTS,Manifest.permission.WRITE_CONTACTS};
        } else {
            td.permissions = new String[]{Manifest.permission.GET_ACCOUNTS, Manifest.permission.READ_CONTACTS,Manifest.permission.WRITE_CONTACTS};
        }
        td.onGranted = new Runnable() {@Override public void run() {etbApplication.onPermissionGranted("perm_topic_full_contacts");}};
        topics.put("perm_topic_full_contacts", td);

        td = new TopicData();
        td.permissions = new String[]{Manifest.permission.READ_CALL_LOG};
        // title is set only here; checkTopic reads the permissions, message and onGranted fields.
        td.title = "Call Log permissions";
        // The leading newline is part of the rationale text that checkTopic passes on when it
        // receives a null message.
        td.message = "\n" +
                "To enable this option, 4W requires permission to access the phone call log.\n" +
                "\n" +
                "Note that 4W does not make phone calls.";
        topics.put("perm_topic_full_call_log", td);

        td = new TopicData();
        td.permissions = new String[]{Manifest.permission.READ_PHONE_STATE};
        topics.put("perm_topic_read_phone_state", td);

        td = new TopicData();
        td.permissions = new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.READ_PHONE_STATE};
        td.message = "\n" +
                "To enable this option, 4W requires permissions to access the phone so it can identify calls and find the client by phone number.\n" +
                "\n" +
                "Note that 4W does not make phone calls.";
        topics.put("perm_topic_missed_calls", td);

        td = new TopicData();
        // SYSTEM_ALERT_WINDOW is one of the two permissions hasPermission checks through Settings
        // instead of PermissionChecker.
        td.permissions = new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.READ_PHONE_STATE, Manifest.permission.PROCESS_OUTGOING_CALLS, Manifest.permission.SYSTEM_ALERT_WINDOW};
        td.message = "\n" +
                "To enable this option, 4W requires permissions to access the phone so it can identify calls and find the client by phone number.\n" +
                "\n" +
                "A permission is also required to show a widget on the screen for active calls.\n" +
                "\n" +
                "Note that 4W does not make phone calls.";
        topics.put("perm_topic_phone_widget", td);

        td = new TopicData();
        td.permissions = new String[]{Manifest.permission.READ_SMS};
        topics.put("perm_topic_read_sms", td);

        td = new TopicData();
        td.permissions = new String[]{Manifest.permission.READ_SMS, Manifest.permission.RECEIVE_SMS, Manifest.permission.SEND_SMS};
        topics.put("perm_topic_full_sms", td);

        td = new TopicData();
        // Lists WRITE_EXTERNAL_STORAGE, so checking this topic can trigger
        // AppUtils.clearExternalDataIfRequested once that permission is found granted.
        td.permissions = new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        td.message = "\n" +
                "4W requires permissions to record audio and store the audio file";
        topics.put("perm_topic_record_audio", td);


        td = new TopicData();
        td.permissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        topics.put("perm_topic_external_storage", td);
    }

    /**
     * Returns null for any key not registered above; checkTopic then does nothing and
     * hasTopicPermissions answers false.
     */
    public static TopicData getTopicData(String topic) {
        return topics.get(topic);
    }
    /**
     * Plain holder filled only by the static block; its fields are package-private, so only this
     * package reads them.
     */
    public static class TopicData{
        String[] permissions;
        String title;
        String message;
        Runnable onGranted  = null;
    }
}
