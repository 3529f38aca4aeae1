/*
 * Runs one permission request from start to answer. onCreate reads the request from a notification
 * topic or from the intent extras, then grants at once, shows the rationale, or goes to
 * requestNormal. The system dialog's answer arrives in onRequestPermissionsResult, which passes on
 * to requestSpecial. requestSpecial opens one settings screen at a time, and onActivityResult
 * comes back to it until nothing is missing. Every path ends in grant or deny; each reads and
 * clears the shared static callback and grantedAction, then finishes the activity.
 */
package com.belvemex.onthejob.permissions;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.Manifest;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Asks the user for the permissions of one request and reports back through the static callback.
 * Started by Permissions.requestPermissions (extras "permissions", "rationale", "options") or by
 * the notification of etbPhoneStateReceiver (extra "permissions_topic": the topic's permissions,
 * message and granted action). The rationale, when there is one, is shown before the system
 * dialog; refused permissions marked "never ask again" lead to the settings offer of the options;
 * SYSTEM_ALERT_WINDOW and WRITE_SETTINGS are granted on their own settings screens.
 */
@TargetApi(Build.VERSION_CODES.M)
public class PermissionsActivity extends Activity {
	/** Set by Permissions before the start; cleared when the request ends. */
	static PermissionCallback callback;
	/** The topic's action run on grant; cleared when the request ends. */
	static Runnable grantedAction;

	/**
	 * Request codes that tell onActivityResult which screen returned; the system dialog answer
	 * uses REQUEST_PERMISSIONS.
	 */
	private static final int REQUEST_PERMISSIONS = 1, REQUEST_SETTINGS = 2, REQUEST_SPECIAL = 3;

	private ArrayList<String> permissions;
	private Permissions.PermissionDialogOptions options;
	/** The special permission whose settings screen was opened last. */
	private String special;

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		String rationale;
		// A topic extra wins over any "permissions", "rationale" or "options" extras, and an
		// unknown topic closes the activity without any callback.
		String topic = intent.getStringExtra("permissions_topic");
		if (topic != null) {
			TopicPermissions.TopicData td = TopicPermissions.getTopicData(topic);
			if (td == null) {
				finish();
				return;
			}
			permissions = new ArrayList<String>(Arrays.asList(td.permissions));
			rationale = td.message;
			options = new Permissions.PermissionDialogOptions();
			if (td.title != null) options.rationaleTitle = td.title;
			// Opened from the notification: nobody waits for the answer but the topic itself.
			callback = null;
			grantedAction = td.onGranted;
		}
		else {
			// The list is read again on every onCreate, recreation included; missingPermissions
			// iterates it, so a request started without this extra cannot run.
			permissions = (ArrayList<String>) intent.getSerializableExtra("permissions");
			rationale = intent.getStringExtra("rationale");
			options = (Permissions.PermissionDialogOptions) intent.getSerializableExtra("options");
			if (options == null) options = new Permissions.PermissionDialogOptions();
		}
		// A recreated instance waits for the results of the request already running.
		if (savedInstanceState != null) {
			// Restoring special lets onActivityResult, after recreation, check the screen that was
			// opened last; no dialog or request is started again.
			special = savedInstanceState.getString("special");
			return;
		}

		// When everything is already held, the callback gets onGranted without any dialog being
		// shown.
		if (missingPermissions().isEmpty()) {
			grant();
		}
		else if (rationale != null && rationale.trim().length() > 0) {
			showDialog(options.rationaleTitle, rationale.trim(), "OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (which == DialogInterface.BUTTON_POSITIVE) requestNormal();
					else deny();
				}
			});
		}
		else {
			requestNormal();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("special", special);
	}

	/**
	 * Rebuilt from the live permission state on each call, so every step sees what the user has
	 * granted so far.
	 */
	private ArrayList<String> missingPermissions() {
		ArrayList<String> missing = new ArrayList<String>();
		for (String permission : permissions) {
			if (!Permissions.hasPermission(this, permission)) missing.add(permission);
		}
		return missing;
	}

	/** Asks the system dialog for the missing runtime permissions, then goes on to the special ones. */
	private void requestNormal() {
		ArrayList<String> normal = new ArrayList<String>();
		for (String permission : missingPermissions()) {
			if (!Permissions.isSpecialPermission(permission)) normal.add(permission);
		}
		// With only special permissions left, the system dialog is skipped entirely.
		if (normal.isEmpty()) requestSpecial();
		else requestPermissions(normal.toArray(new String[normal.size()]), REQUEST_PERMISSIONS);
	}

	/** Opens the settings screen of the first missing special permission; grants when none is left. */
	private void requestSpecial() {
		for (String permission : missingPermissions()) {
			if (Permissions.isSpecialPermission(permission)) {
				// Every special permission other than SYSTEM_ALERT_WINDOW is sent to the
				// write-settings screen.
				String action = Manifest.permission.SYSTEM_ALERT_WINDOW.equals(permission)
						? Settings.ACTION_MANAGE_OVERLAY_PERMISSION : Settings.ACTION_MANAGE_WRITE_SETTINGS;
				special = permission;
				startActivityForResult(new Intent(action, Uri.parse("package:" + getPackageName())), REQUEST_SPECIAL);
				return;
			}
		}
		grant();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] names, int[] results) {
		// Worked from the permissions still missing, not from the result arrays: for CAMERA plus
		// SYSTEM_ALERT_WINDOW with CAMERA allowed, refused stays false and the overlay screen
		// opens next.
		boolean refused = false, blocked = false;
		for (String permission : missingPermissions()) {
			if (!Permissions.isSpecialPermission(permission)) {
				refused = true;
				// No rationale after a refusal means "never ask again": only settings can grant it.
				if (!shouldShowRequestPermissionRationale(permission)) blocked = true;
			}
		}
		if (!refused) {
			requestSpecial();
		}
		else if (blocked && options.showSettings) {
			showDialog(options.title, options.deniedMessage, options.settingsLabel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (which == DialogInterface.BUTTON_POSITIVE) {
						startActivityForResult(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
								Uri.parse("package:" + getPackageName())), REQUEST_SETTINGS);
					}
					else deny();
				}
			});
		}
		else {
			deny();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// For two special permissions, granting the first makes special held, so requestSpecial
		// opens the second screen; leaving the first ungranted denies.
		boolean normalMissing = false, specialMissing = false;
		for (String permission : missingPermissions()) {
			if (Permissions.isSpecialPermission(permission)) specialMissing = true;
			else normalMissing = true;
		}
		// Back from a settings screen: go on only if what it was opened for is now granted.
		if (requestCode == REQUEST_SETTINGS && !normalMissing) requestSpecial();
		else if (requestCode == REQUEST_SPECIAL && !normalMissing
				&& (!specialMissing || special != null && Permissions.hasPermission(this, special))) requestSpecial();
		else deny();
	}

	/** A two-button dialog; cancelling it counts as the negative button. */
	private void showDialog(String title, String message, String positive, final DialogInterface.OnClickListener listener) {
		new AlertDialog.Builder(this)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton(positive, listener)
				.setNegativeButton("Cancel", listener)
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						listener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
					}
				})
				.show();
	}

	private void grant() {
		// The statics are cleared before anything runs, so a new request started from inside the
		// action or callback keeps its own callback.
		PermissionCallback cb = callback;
		Runnable action = grantedAction;
		callback = null;
		grantedAction = null;
		// The topic action runs before onGranted and onComplete.
		if (action != null) action.run();
		if (cb != null) {
			cb.onGranted();
			cb.onComplete();
		}
		finish();
	}

	private void deny() {
		PermissionCallback cb = callback;
		callback = null;
		grantedAction = null;
		if (cb != null) {
			// onDenied receives every permission still missing at this moment, special ones
			// included, not only those refused in the last step.
			cb.onDenied(this, missingPermissions());
			cb.onComplete();
		}
		finish();
	}
}
