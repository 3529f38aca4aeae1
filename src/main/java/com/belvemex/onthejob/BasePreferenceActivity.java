/*
 * Sends every activity start from the settings screens through PermissionGate. Only an intent that
 * carries the marker extra goes straight to the framework.
 */
package com.belvemex.onthejob;

import android.content.Intent;
import android.preference.PreferenceActivity;

import com.belvemex.onthejob.permissions.PermissionGate;

/**
 * PreferenceActivity of the settings screens (prefs.etbPrefs, etbFeaturesPrefs, etbTaskPrefs,
 * etbSyncAlertPrefs). Like BaseActivity, every start of another screen goes through PermissionGate
 * first, which starts it again marked with "etb_extra_start_super".
 */
public class BasePreferenceActivity extends PreferenceActivity {

	@Override
	public void startActivity(Intent intent) {
		if (intent.getBooleanExtra("etb_extra_start_super", false)) {
			// The marker is removed before the real start, so the started screen never sees it.
			// Reusing the intent later goes through the gate again.
			intent.removeExtra("etb_extra_start_super");
			super.startActivity(intent);
		}
		else {
			PermissionGate.launchActivity(this, intent);
		}
	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		if (intent.getBooleanExtra("etb_extra_start_super", false)) {
			intent.removeExtra("etb_extra_start_super");
			// Same marker rule as startActivity, with the request code passed through unchanged.
			super.startActivityForResult(intent, requestCode);
		}
		else {
			PermissionGate.launchActivityForResult(this, intent, requestCode);
		}
	}
}
