/*
 * Base of a permission request's listener: only onGranted must be written, while onDenied and
 * onComplete do nothing unless overridden.
 */
package com.belvemex.onthejob.permissions;

import android.content.Context;

import java.util.ArrayList;

/**
 * What a permission request reports back: onGranted when every asked permission is held,
 * onDenied with the ones still refused, and onComplete last, whatever the outcome.
 */
public abstract class PermissionCallback {

	public abstract void onGranted();

	public void onDenied(Context context, ArrayList<String> deniedPermissions) {
	}

	public void onComplete() {
	}
}
