/*
 * Asks the user, from a screen that cannot be closed by an outside tap, for the storage, contacts
 * and calendar permissions that incoming sync data needs, then resumes sync. onCreate reads the
 * required topics from an intent extra and shows one dialog that explains them. The dialog's
 * button starts a chain that requests each needed topic in the fixed order storage, contacts,
 * calendar, and each grant moves on to the next needed topic. A denial at any step finishes
 * without resuming sync; sync restarts only after the last needed topic is granted.
 */
package com.belvemex.onthejob.sync;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.belvemex.onthejob.AppUtils;
import com.belvemex.onthejob.permissions.PermissionCallback;
import com.belvemex.onthejob.permissions.Permissions;

import java.util.ArrayList;

@TargetApi(23)
public class etbSyncPermissionsActivity extends AppCompatActivity {
    /**
     * Holds this activity so the anonymous listeners and permission callbacks can pass it on.
     */
    private Activity activity;
    private boolean needsContacts;
    private boolean needsCalendar;
    private boolean needsStorage;

    @Override
    @TargetApi(23)
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.activity = this;
        // The user must answer the dialog, because touches outside the window don't close the
        // screen.
        setFinishOnTouchOutside(false);
        // Zero makes the status bar fully transparent.
        getWindow().setStatusBarColor(0);

        ArrayList<String> requiredPermissions = getIntent().getStringArrayListExtra("etb_extra_required_permissions");
        // An empty list leaves nothing to ask for, so the screen closes at once.
        if (requiredPermissions.size() == 0) {
            finish();
            return;
        }

        this.needsStorage = requiredPermissions.contains("perm_topic_external_storage");
        this.needsContacts = requiredPermissions.contains("perm_topic_full_contacts");
        this.needsCalendar = requiredPermissions.contains("perm_topic_full_calendar");
        // Other topic names are ignored; if none of these three is present, the screen closes
        // without asking.
        if (needsStorage || needsContacts || needsCalendar) {
            showPermissionDialog();
        }
        else {
            finish();
        }
    }

    private void showPermissionDialog() {
        // Example: all three topics give "files, contacts and calendar events", storage and
        // calendar give "files and calendar events", and contacts alone gives "contacts".
        String message = "Sync data received from the server contains ";
        if (needsStorage) {
            message += "files" + ((needsContacts && needsCalendar) ? ", " : ((needsContacts || needsCalendar) ? " and " : ""));
        }
        if (needsContacts) {
            message += "contacts" + (needsCalendar ? " and " : "");
        }
        if (needsCalendar) {
            message += "calendar events";
        }
        message += ".\n\n4W requires permissions to store this data.";

        AppUtils.showMessageDialog(activity, "4W Sync Permissions", message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Starts the chain at the first needed topic; each grant callback requests the
                // next needed one.
                if (needsStorage) {
                    requestStoragePermission();
                }
                else if (needsContacts) {
                    requestContactsPermission();
                }
                else if (needsCalendar) {
                    requestCalendarPermission();
                }
            }
        });
    }

    private void requestStoragePermission() {
        Permissions.checkTopic(activity, "perm_topic_external_storage", null, new PermissionCallback() {
            @Override
            public void onGranted() {
                if (needsContacts) {
                    requestContactsPermission();
                }
                else if (needsCalendar) {
                    requestCalendarPermission();
                }
                else {
                    continueSync();
                }
            }

            @Override
            public void onDenied(Context context, ArrayList<String> permissionGroupsNeeded) {
                // Finishing here skips any remaining topics and does not restart sync.
                finish();
            }
        });
    }

    private void requestContactsPermission() {
        Permissions.checkTopic(activity, "perm_topic_full_contacts", null, new PermissionCallback() {
            @Override
            public void onGranted() {
                if (needsCalendar) {
                    requestCalendarPermission();
                }
                else {
                    continueSync();
                }
            }

            @Override
            public void onDenied(Context context, ArrayList<String> permissionGroupsNeeded) {
                // A contacts denial also ends the chain before calendar is asked.
                finish();
            }
        });
    }

    private void requestCalendarPermission() {
        Permissions.checkTopic(activity, "perm_topic_full_calendar", null, new PermissionCallback() {
            @Override
            public void onGranted() {
                continueSync();
            }

            @Override
            public void onDenied(Context context, ArrayList<String> permissionGroupsNeeded) {
                finish();
            }
        });
    }

    /**
     * Shows a toast, starts the sync service with the start-now action, and closes this screen.
     */
    private void continueSync() {
        Toast.makeText(activity,"Sync will now continue", Toast.LENGTH_SHORT).show();
        etbSyncService.startWithAction(activity, "etb_extra_sync_action_start_sync_now");
        finish();
    }
}
