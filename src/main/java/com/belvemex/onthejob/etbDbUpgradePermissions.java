/*
 * Asks the user for the contacts and/or calendar permission topics named in the launching intent
 * before a database upgrade goes on. onCreate reads the list and closes at once if neither topic
 * is in it; otherwise it shows an explanation dialog whose button starts a chain that requests
 * contacts first, then calendar if that is also needed. Any denial relaunches etbMain with a
 * finish-app extra, while full grant shows a confirmation dialog whose button relaunches etbMain.
 * The two boolean fields set in onCreate steer every step of that chain.
 */
package com.belvemex.onthejob;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.belvemex.onthejob.permissions.PermissionCallback;

import java.util.ArrayList;

@TargetApi(Build.VERSION_CODES.M)
public class etbDbUpgradePermissions extends AppCompatActivity {

    private Activity activity;
    private boolean contactsRequired;
    private boolean calendarRequired;

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;

        // A touch outside the window cannot close the activity and skip the permission flow.
        setFinishOnTouchOutside(false);
        getWindow().setStatusBarColor(Color.TRANSPARENT);

        ArrayList<String> requiredPermissions = getIntent().getStringArrayListExtra(
                "etb_extra_required_permissions");

        // An empty list leaves nothing to ask, so the activity closes without showing a dialog.
        if (requiredPermissions.size() == 0) {
            finish();
            return;
        }

        contactsRequired = requiredPermissions.contains("perm_topic_full_contacts");
        calendarRequired = requiredPermissions.contains("perm_topic_full_calendar");
        // Any other entries in the list are ignored; only these two topics are handled here.
        if (!contactsRequired && !calendarRequired) {
            finish();
            return;
        }

        showPermissionExplanation();
    }

    private void showPermissionExplanation() {
        String message = "Database contains ";
        // With both flags set this builds "Database contains contacts and calendar events."; with
        // one flag only that noun appears.
        if (contactsRequired)
            message += "contacts" + (calendarRequired ? " and " : "");

        if (calendarRequired)
            message += "calendar events";

        message += ".\n\n4W requires permissions to upgrade this data.";

        AppUtils.showMessageDialog(activity, "4W Database Permissions", message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Contacts go first and their grant callback chains to calendar, so
                        // calendar is requested directly only when contacts are not needed.
                        if (contactsRequired)
                            requestContactsPermission();
                        else if (calendarRequired)
                            requestCalendarPermission();
                    }
                });
    }

    private void requestContactsPermission() {
        PermissionCallback callback = new PermissionCallback() {
            @Override
            public void onGranted() {
                // Once contacts are granted, calendar is asked next if needed; otherwise the flow
                // is complete.
                if (calendarRequired)
                    requestCalendarPermission();
                else
                    showGrantedAndContinue();
            }

            @Override
            public void onDenied(Context context, ArrayList<String> permissionsOfInterest) {
                // A denial ends the flow at once, without asking for any remaining topic.
                launchMainAndFinish();
            }
        };
        com.belvemex.onthejob.permissions.Permissions.checkTopic(activity, "perm_topic_full_contacts", null, callback);
    }

    private void requestCalendarPermission() {
        PermissionCallback callback = new PermissionCallback() {
            @Override
            public void onGranted() {
                showGrantedAndContinue();
            }

            @Override
            public void onDenied(Context context, ArrayList<String> permissionsOfInterest) {
                launchMainAndFinish();
            }
        };

        com.belvemex.onthejob.permissions.Permissions.checkTopic(activity, "perm_topic_full_calendar", null, callback);
    }

    private void showGrantedAndContinue() {
        AppUtils.showMessageDialog(activity, "4W Database Permissions",
                "Required permissions were granted.\n\nDatabase upgrade will now continue.",
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent i = new Intent(activity, etbMain.class);
                // If etbMain is already in the task, CLEAR_TOP removes the activities above it,
                // this one included, instead of stacking a new copy.
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                activity.startActivity(i);

                // Zero for both animations switches screens without a transition.
                activity.overridePendingTransition(0, 0);
            }
        });

    }

    private void launchMainAndFinish() {
        Intent i = new Intent(activity, etbMain.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Unlike the granted path, this launch carries etb_extra_start_finish_app set to true.
        i.putExtra("etb_extra_start_finish_app", true);
        startActivity(i);

        overridePendingTransition(0, 0);
    }
}
