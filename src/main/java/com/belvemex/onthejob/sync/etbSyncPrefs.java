/*
 * Shows the sync settings screen with four rows: user roles, showing synced contacts, adding
 * schedules to the calendar, and alert settings. onCreate binds each row's shared sub-views
 * (text1, text2, checkBox, lineIndent) and attaches the click listeners. The two checkbox rows
 * flip their box and commit the new value to the sync preferences. The roles and alerts rows open
 * other screens. onResume reloads both boxes from preferences and refreshes the toolbar subtitle
 * through the static updateSyncSubtitle, which other screens can call with their own toolbar.
 */
package com.belvemex.onthejob.sync;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.belvemex.onthejob.AppUtils;
import com.belvemex.onthejob.BaseActivity;
import com.belvemex.onthejob.ContactSync;
import com.belvemex.onthejob.R;
import com.belvemex.onthejob.prefs.etbSyncAlertPrefs;

import java.util.Date;

public class etbSyncPrefs extends BaseActivity {

    /**
     * Set to this activity in onCreate; the listener fields below read it only on a click, which
     * happens after that.
     */
    private Context context;
    private Toolbar toolbar;
    private View rolesRow;
    private TextView rolesTitle;
    private TextView rolesSubtitle;
    private View contactsRow;
    private TextView contactsTitle;
    private TextView contactsSubtitle;
    private CheckBox contactsCheckBox;
    private View scheduleRow;
    private TextView scheduleTitle;
    private TextView scheduleSubtitle;
    private CheckBox scheduleCheckBox;
    private View alertsRow;
    private TextView alertsTitle;
    private TextView alertsSubtitle;

    private void refreshToolbarSubtitle() {
        etbSyncPrefs.updateSyncSubtitle(context, toolbar);
    }

    /**
     * REORDER_TO_FRONT with SINGLE_TOP brings an existing etbSyncGroupList forward instead of
     * stacking a new copy.
     */
    View.OnClickListener rolesClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent intent;
            intent = new Intent(context, com.belvemex.onthejob.sync.etbSyncGroupList.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT|Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
        }
    };

    View.OnClickListener contactsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The box is toggled first, and its new state is then both saved and passed to
            // ContactSync, so the preference and contact group membership follow the same value.
            // commit writes synchronously, so the value is stored before the sync call runs.
            contactsCheckBox.setChecked( !contactsCheckBox.isChecked() );
            SyncUtil.getPreferences(context).edit().putBoolean("preferences_sync_visible_contact_group", contactsCheckBox.isChecked()).commit();
            ContactSync.syncGroupMembership(context, contactsCheckBox.isChecked());
        }
    };

    View.OnClickListener scheduleClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Same toggle-then-save pattern as contacts, with no further side effect.
            scheduleCheckBox.setChecked( !scheduleCheckBox.isChecked() );
            SyncUtil.getPreferences(context).edit().putBoolean("preferences_sync_schedule_in_calendar", scheduleCheckBox.isChecked()).commit();
        }
    };

    View.OnClickListener alertsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent intent;
            intent = new Intent(context, etbSyncAlertPrefs.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT|Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.etb_sync_prefs);

        context = this;

        toolbar = (Toolbar) findViewById(R.id.headerToolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Sync Settings");

        rolesRow = findViewById(R.id.etbSyncRoles);
        rolesTitle = (TextView) rolesRow.findViewById(R.id.text1);
        rolesSubtitle = (TextView) rolesRow.findViewById(R.id.text2);

        contactsRow = findViewById(R.id.etbShowSyncedContacts);
        contactsTitle = (TextView) contactsRow.findViewById(R.id.text1);
        contactsSubtitle = (TextView) contactsRow.findViewById(R.id.text2);
        contactsCheckBox = (CheckBox) contactsRow.findViewById(R.id.checkBox);
        // The contacts row shows only once the preference key exists; a missing key hides the row,
        // while a stored false still shows it.
        if ( !SyncUtil.getPreferences(context).contains("preferences_sync_visible_contact_group") ) {
            contactsRow.setVisibility(View.GONE);
        }

        scheduleRow = findViewById(R.id.etbSyncedScheduleInCalendar);
        scheduleTitle = (TextView) scheduleRow.findViewById(R.id.text1);
        scheduleSubtitle = (TextView) scheduleRow.findViewById(R.id.text2);
        scheduleCheckBox = (CheckBox) scheduleRow.findViewById(R.id.checkBox);

        alertsRow = findViewById(R.id.etbSyncAlerts);
        alertsTitle = (TextView) alertsRow.findViewById(R.id.text1);
        alertsSubtitle = (TextView) alertsRow.findViewById(R.id.text2);

        rolesRow.setOnClickListener(rolesClickListener);
        contactsRow.setOnClickListener(contactsClickListener);
        scheduleRow.setOnClickListener(scheduleClickListener);
        alertsRow.setOnClickListener(alertsClickListener);

        SyncUtil.getPreferences(context).getBoolean("preferences_sync_active", false);

        rolesTitle.setText("User roles");
        rolesSubtitle.setText("Set rules for groups of users you want to share information with");
        rolesSubtitle.setVisibility(View.VISIBLE);
        View lineIndentLabel = rolesRow.findViewById(R.id.lineIndent);
        // Each row's lineIndent is widened to 15 dp, converted to pixels, before the first layout
        // pass.
        lineIndentLabel.getLayoutParams().width = AppUtils.dpToPx(context, 15);

        contactsTitle.setText("Show synced contacts");
        contactsSubtitle.setText("Shows contacts received from other users in your contacts list");
        contactsSubtitle.setVisibility(View.VISIBLE);
        // These defaults (false for contacts, true for schedule) match reloadCheckBoxes, so a
        // missing key shows the same state on create and on resume.
        contactsCheckBox.setChecked(SyncUtil.getPreferences(context).getBoolean("preferences_sync_visible_contact_group", false));
        contactsCheckBox.setVisibility(View.VISIBLE);
        lineIndentLabel = contactsRow.findViewById(R.id.lineIndent);
        lineIndentLabel.getLayoutParams().width = AppUtils.dpToPx(context, 15);

        scheduleTitle.setText("Schedule in calendar");
        scheduleSubtitle.setText("Adds schedules received from other users to your calendar");
        scheduleSubtitle.setVisibility(View.VISIBLE);
        scheduleCheckBox.setChecked(SyncUtil.getPreferences(context).getBoolean("preferences_sync_schedule_in_calendar", true));
        scheduleCheckBox.setVisibility(View.VISIBLE);
        lineIndentLabel = scheduleRow.findViewById(R.id.lineIndent);
        lineIndentLabel.getLayoutParams().width = AppUtils.dpToPx(context, 15);

        alertsTitle.setText("Sync and chat alert");
        alertsSubtitle.setText("Set alert when information and messages are received from other users");
        alertsSubtitle.setVisibility(View.VISIBLE);
        lineIndentLabel = alertsRow.findViewById(R.id.lineIndent);
        lineIndentLabel.getLayoutParams().width = AppUtils.dpToPx(context, 15);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on resume picks up values changed while another screen was in front.
        reloadCheckBoxes();
        refreshToolbarSubtitle();
    }

    private void reloadCheckBoxes() {
        contactsCheckBox.setChecked( SyncUtil.getPreferences(context).getBoolean("preferences_sync_visible_contact_group", false) );
        scheduleCheckBox.setChecked( SyncUtil.getPreferences(context).getBoolean("preferences_sync_schedule_in_calendar", true) );
    }

    /**
     * Picks one of four subtitles from the stored sync state. Example: sync active with an account
     * name and no recorded success gives "Sync is ON" if auto sync is set, otherwise "Sync in
     * MANUAL Mode". A success time above 0 takes priority and is shown in the device's date and
     * time formats.
     */
    public static void updateSyncSubtitle(Context context, Toolbar toolbar) {
        SharedPreferences prefs = SyncUtil.getPreferences(context);
        boolean syncing = prefs.getBoolean("preferences_sync_active", false);
        String accountName = prefs.getString("sync_account_name", null);
        boolean autoSync = prefs.getBoolean("preferences_auto_sync_active", false);

        long lastSuccessDate = prefs.getLong("sync_last_success_date", 0);
        // When sync is inactive or there is no account name, the subtitle is "Sync is OFF"
        // whatever the other settings are.
        if (syncing && accountName != null) {
            if (lastSuccessDate > 0) {
                toolbar.setSubtitle("Last synced " + DateFormat.getDateFormat(context).format(new Date(lastSuccessDate)) + " " + DateFormat.getTimeFormat(context).format(new Date(lastSuccessDate)));
            }
            else if (autoSync) {
                toolbar.setSubtitle("Sync is ON");
            }
            else {
                toolbar.setSubtitle("Sync in MANUAL Mode");
            }
        }
        else {
            toolbar.setSubtitle("Sync is OFF");
        }
    }
}
