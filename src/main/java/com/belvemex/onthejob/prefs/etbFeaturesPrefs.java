/*
 * Runs the features preference screen: it loads the preferences from XML, wires click handlers
 * that open the sync status and custom-field editors or start client-group creation, and keeps the
 * hide-widget list's summary in step with its value. While resumed it listens for preference
 * changes, and when the user turns on the phone widget or missed-call switch without the needed
 * topic permissions, it turns the switch back off, starts the permission request and re-checks the
 * switch from the grant callback. Turning the widget off cancels its notification.
 */
package com.belvemex.onthejob.prefs;

import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.SwitchPreference;
import android.support.v7.widget.Toolbar;

import com.belvemex.onthejob.R;
import com.belvemex.onthejob.AppUtils;
import com.belvemex.onthejob.items.etbPrefsJobSectionFields;
import com.belvemex.onthejob.BasePreferenceActivity;
import com.belvemex.onthejob.ContactSync;
import com.belvemex.onthejob.permissions.PermissionCallback;
import com.belvemex.onthejob.permissions.Permissions;
import com.belvemex.onthejob.sync.etbSyncStatus;

public class etbFeaturesPrefs extends BasePreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
	/**
	 * Set when the sync status screen is opened and cleared on the next onResume; nothing else
	 * here reads it.
	 */
	private boolean returningFromSync = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.etbfeaturesprefs);

		setContentView(R.layout.etb_preferences_layout);
		// The toolbar can only be found after setContentView has installed the layout that holds
		// it.
		Toolbar toolbar = (Toolbar) findViewById(R.id.headerToolbar);
		toolbar.setTitle(R.string.preferences_features_screen_title);

        // findPreference returns null for a key absent from the XML, so each of these keys must
        // exist there or the listener setup throws.
        final Preference syncPref = findPreference("sync_preference");
        syncPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent i = new Intent(etbFeaturesPrefs.this, etbSyncStatus.class);
                // SINGLE_TOP with REORDER_TO_FRONT brings an existing sync status activity forward
                // instead of stacking a second copy.
                i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                AppUtils.launchActivity(etbFeaturesPrefs.this, i);
                returningFromSync = true;
                return true;
            }

        });

        final Preference customPref = findPreference("custom_fields_preference");
        customPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent i = new Intent(etbFeaturesPrefs.this, etbPrefsJobSectionFields.class);
                // Both custom-field entries open the same editor and differ only in the name
                // extra, JobDetails here and JobItemDetails below.
                i.putExtra("etb_extra_custom_name", "JobDetails");
                i.putExtra("etb_extra_custom_title", "Details");
                AppUtils.launchActivity(etbFeaturesPrefs.this, i);
                return true;
            }

        });

        final Preference itemCustomPref = findPreference("item_custom_fields_preference");
        itemCustomPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent i = new Intent(etbFeaturesPrefs.this, etbPrefsJobSectionFields.class);
                i.putExtra("etb_extra_custom_name", "JobItemDetails");
                i.putExtra("etb_extra_custom_title", "Details");
                AppUtils.launchActivity(etbFeaturesPrefs.this, i);
                return true;
            }

        });

        final Preference group4wPref = findPreference("group4w_preference");
        group4wPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                createClientGroup();
                return true;
            }

        });

        updateHideWidgetSummary();

	}



	@Override
	public void onResume() {
	    super.onResume();

	    // Registered here and removed in onPause, so changes made while the screen is hidden are
	    // not handled by this activity.
	    getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        if (returningFromSync) {
            returningFromSync = false;
        }
	}

	@Override
	protected void onPause() {
        super.onPause();
	    getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }


	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // Runs for every key, so the summary follows the list even when another preference
        // changed.
        updateHideWidgetSummary();
        if ("preferences_phone_show_widget".equals(key)) {
            NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            final SwitchPreference myph = (SwitchPreference) findPreference("preferences_phone_show_widget");
            if (myph.isChecked()) {
                if (!Permissions.hasTopicPermissions(this,"perm_topic_phone_widget")) {
                    // Unchecking writes the preference, so this listener runs again for the same
                    // key and takes the off branch, cancelling the notification. When the grant
                    // arrives, setChecked(true) fires it once more; the topic check then passes
                    // and the switch stays on.
                    myph.setChecked(false);
                    Permissions.checkTopic(this, "perm_topic_phone_widget",null, new PermissionCallback() {
                        @Override
                        public void onGranted() {
                            myph.setChecked(true);
                        }

                    });
                }
            } else
                try {
                    // Cancels the notification posted under the id R.string.Service_started; any
                    // exception from the call is ignored.
                    mNotificationManager.cancel(R.string.Service_started);
                } catch (Exception e) {
                }
        }
        else
            if ("preferences_phone_show_missed_calls".equals(key)) {
                final SwitchPreference myph = (SwitchPreference) findPreference("preferences_phone_show_missed_calls");
                // Same pattern as the widget switch, checked against perm_topic_missed_calls;
                // turning this switch off does nothing further.
                if (myph.isChecked()) {
                    if (!Permissions.hasTopicPermissions(this,"perm_topic_missed_calls")) {
                        myph.setChecked(false);
                        Permissions.checkTopic(this, "perm_topic_missed_calls",null, new PermissionCallback() {
                            @Override
                            public void onGranted() {
                                myph.setChecked(true);
                            }

                        });
                    }
                }
            }

    }

    private void updateHideWidgetSummary() {
        ListPreference lp = (ListPreference) findPreference("preferences_hide_widget_after_call");
        // Shows the label of the selected entry; getEntry gives null when the stored value matches
        // no entry.
        lp.setSummary(lp.getEntry());
    }

    private void createClientGroup() {
        AppUtils.showYesNoDialog(this, "4W Clients Group", "This creates a client group in your email/contacts account.\n\nAny client that you have entered as a 'Who' in a job will be added to your '4W Clients' group.\n\nAccess this group from your usual email account contact's list to export your client list, bulk email etc.\n\nWould you like to proceed?",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dlg, int btn) {
                        // Only the positive button proceeds; the done dialog is handed to
                        // ContactSync.runAfterSync to show.
                        if (btn== DialogInterface.BUTTON_POSITIVE)
                            ContactSync.runAfterSync(etbFeaturesPrefs.this, showGroupDoneDialog);
                    }
                });

    }

    Runnable showGroupDoneDialog = new Runnable() {
        @Override
        public void run() {
            // Passes a null listener, so dismissing the closing message triggers nothing else.
            AppUtils.showMessageDialog(etbFeaturesPrefs.this, "4W Clients Group",
                    "All done!\n\n" +
                            "You can now export your client list, email a group of clients and more.\n\n" +
                            "Just open your email account (e.g. gmail), and from the Contacts, select the '4W Clients' group " +
                            "and choose from the available options.",null);
        }
    };
}
