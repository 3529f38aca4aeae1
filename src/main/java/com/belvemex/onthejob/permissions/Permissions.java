/*
 * Checks and requests Android runtime permissions, either as raw permission strings or as named
 * topics looked up in TopicPermissions. Every single check goes through hasPermission, which sends
 * the overlay and write-settings permissions to Settings queries and all others to
 * PermissionChecker. When something is missing, requestPermissions parks the callback and granted
 * action in static fields of PermissionsActivity and starts that activity with the list, rationale
 * and options as extras; when everything is held it calls the callback at once. Below API 23 the
 * checks answer true and requests succeed immediately.
 */
package com.belvemex.onthejob.permissions;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.content.PermissionChecker;
import android.util.Log;

import com.belvemex.onthejob.AppUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Simple runtime permissions helper for Android,
 * Using this utility you may request multiple permissions at once.
 */
public class Permissions {


    static void log(String s) {
        Log.d("Permissions", s);
    }

    static boolean isXiaomi = "Xiaomi".equalsIgnoreCase(Build.MANUFACTURER);

    public static void checkTopic(Context c, String topic,  String message,  PermissionCallback callback) {

        // An unknown topic does nothing, so the callback is never called. A null message falls
        // back to the topic's own message, and the topic's onGranted runnable becomes the granted
        // action.
        TopicPermissions.TopicData td = TopicPermissions.getTopicData(topic);
        if (td!=null) {
            Log.e("Permissions", "checkTopic(): topicData.permissions: " + Arrays.asList(td.permissions));
            if (message==null) message = td.message;
            Permissions.requestPermissions(c, td.permissions, message, null, callback, td.onGranted);
        }
    }



    public static boolean hasTopicPermissions(Context c, String topic) {
        // Stops at the first missing permission, and an unregistered topic counts as not granted.
        // A granted WRITE_EXTERNAL_STORAGE met before that point triggers
        // AppUtils.clearExternalDataIfRequested, so perm_topic_record_audio with RECORD_AUDIO
        // denied returns false before its storage entries are reached.
        if (Build.VERSION.SDK_INT < 23)  return true;

        TopicPermissions.TopicData td = TopicPermissions.getTopicData(topic);
        if (td==null) return false;
        Log.e("Permissions", "hasTopicPermissions(): topicData.permissions: " + Arrays.asList(td.permissions));
        for (String permission : td.permissions) {
            if (!hasPermission(c, permission)) {
                Log.e("Permissions", "hasTopicPermissions(): No Permission: " + permission);
                return false;
            }
            else
                if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permission))
                    AppUtils.clearExternalDataIfRequested(c);
        }
        return true;
    }

    public static boolean hasPermissions(Context c, String[] permissions) {
        if (Build.VERSION.SDK_INT < 23)
            return true;

        // Each entry is passed to hasTopicPermissions as a topic key, and the loop returns false
        // at the first one that fails.
        for (String permission : permissions)
            if (!hasTopicPermissions(c,permission)) return false;
        return true;
    }



    public static boolean isSpecialPermission(String permission) {
        return (Manifest.permission.SYSTEM_ALERT_WINDOW.equals(permission) ||
                Manifest.permission.WRITE_SETTINGS.equals(permission));
    }

    @SuppressLint("NewApi")
    public static boolean hasPermission(Context c, String permission) {
        // Overlay and write-settings access are granted by the user in system settings, so their
        // state is read from Settings. These calls need API 23, which the topic and request paths
        // here check first.
        if (Manifest.permission.SYSTEM_ALERT_WINDOW .equals(permission)) {
            return  Settings.canDrawOverlays(c);
        }
        if (Manifest.permission.WRITE_SETTINGS.equals(permission)) {
            return  Settings.System.canWrite(c);
        }
        return (PermissionChecker.checkSelfPermission(c, permission) == android.content.pm.PackageManager.PERMISSION_GRANTED);
    }





    /**
     * Request some runtime permissions.
     * This method prevents requesting the same permission multiple times.
     *
     * @param c Context
     * @param rationale The rationale is explaining why your app needs this permission, shown prior to the permission request dialog.
     * @param options Texts and flags for the permission dialogs, may be null.
     * @param callback Callback with success and failure events.
     */
    public static void requestPermissions(Context c, String[] permissions, String rationale,  PermissionDialogOptions options, PermissionCallback callback, Runnable ifGranted) {
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {
            // The LinkedHashSet drops duplicates but keeps the caller's order, which is also the
            // order handed to PermissionsActivity. Once one permission is missing, ok stays false
            // and the rest are skipped, storage clean-up included.
            Set<String> PERMISSIONS_SET = new LinkedHashSet<String>();
            Collections.addAll(PERMISSIONS_SET, permissions);
            boolean ok = true;
            for (String permission : PERMISSIONS_SET) {
                if (ok) {
                    if (!hasPermission(c, permission))
                        ok = false;
                    else
                        if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permission))
                            AppUtils.clearExternalDataIfRequested(c);
                }
            }

            if (ok) {
                callback.onGranted();
                callback.onComplete();
                // A callback still left in PermissionsActivity means an earlier request went
                // there, so this pass is logged as a grant from settings; clearing it lets the
                // next call log the first case. ifGranted is not run on this path.
                log("Permission(s) " + (PermissionsActivity.callback==null ?"already granted.":"just granted from settings."));
                PermissionsActivity.callback = null;
                return;
            }

            // Callback and granted action travel through static fields, not the Intent, so a
            // second request started before the first finishes replaces them.
            PermissionsActivity.callback = callback;
            PermissionsActivity.grantedAction = ifGranted;
            final ArrayList<String> list = new ArrayList<String>(PERMISSIONS_SET);

            c.startActivity(new Intent(c, PermissionsActivity.class).putExtra("permissions", list).putExtra("rationale", rationale).putExtra("options", options));
        }
        else {
            callback.onGranted();
            callback.onComplete();
            log("Android version < 23");
        }
    }

    public static void requestPermissions(Context c, String[] permissions, String rationale,  PermissionDialogOptions options, PermissionCallback callback) {
        requestPermissions(c, permissions, rationale, options, callback, null);
    }



    /**
     * Returns, in the set's iteration order, each entry whose hasTopicPermissions check fails; an
     * empty set gives an empty list.
     */
    public static ArrayList<String> getMissingPermissions(Context c, HashSet<String> permissions) {
        ArrayList<String> missingPermissions = new ArrayList<String>();

        for (String permission : permissions) {
            if (!Permissions.hasTopicPermissions(c, permission)) {
                missingPermissions.add(permission);
            }
        }
        return missingPermissions;
    }


    /**
     * This class may be used to localize or change the general dialogs shown while requesting permissions.
     */
    public static class PermissionDialogOptions implements Serializable {
        /**
         * Serializable so it can be put into the Intent as the options extra; requestPermissions
         * also accepts null here.
         */
        String settingsLabel = "Settings";
        String title = "Permissions Required";
        String rationaleTitle = "Permissions Required";
        String deniedMessage = "The required permissions have been denied and set to 'Never ask again'.\n\nYou may still grant the permissions in Settings.";
        boolean showSettings = true;
    }
}
