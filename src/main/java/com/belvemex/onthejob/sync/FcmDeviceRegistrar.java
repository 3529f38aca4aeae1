package com.belvemex.onthejob.sync;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.web.bindery.requestfactory.shared.Receiver;
import com.google.web.bindery.requestfactory.shared.Request;
import com.google.web.bindery.requestfactory.shared.ServerFailure;
import com.belvemex.onthejob.R;
import com.belvemex.onthejob.etbApplication;
import com.belvemex.onthejob.schema.IdGenerator;
import com.belvemex.onthejob.sync.shared.DeviceProxy;
import com.belvemex.onthejob.sync.shared.DeviceRequest;
import com.belvemex.onthejob.sync.shared.DeviceRequestFactory;

/**
 * Utilities for device registration.
 */
public class FcmDeviceRegistrar {
	private static final String SENDER_ID = "YOUR_FCM_SENDER_ID";
	
	private static final String TAG = "FcmDeviceRegistrar";

	/**
	 * Obtains the FCM token and registers it with the sync server.
	 * Shows an error notification when registration does not succeed.
	 */
	public static boolean register(Context ctx) {
		Log.e(TAG , "FCM register()");
		boolean result = false;
		// Obtain IID:
		try {
			String token = FirebaseInstanceId.getInstance().getToken(SENDER_ID, "FCM");
			// A null or blank token skips the server call, leaving result false so the error
			// notification is shown.
			if (token != null && token.trim().length() > 0) {
				result = new DeviceRegistration().sendRegistration(ctx, token, true);
			}
		} catch (Exception ex) {
			Log.w(TAG , "register(): Error: " + ex.getMessage());
		}
		if (!result) {
			etbApplication.notifyDateChange(R.string.sync_error_c2dm);
		}
		return result;
	}

	public static boolean unregister(Context ctx ) {
		Log.e(TAG , "FCM unregister()");
		boolean result = false;

		// Send request to the server to invalidate the id
		try {
			SharedPreferences prefs = SyncUtil.getPreferences(ctx);
			// With no stored token, sendRegistration returns true at once, so the local FCM token
			// is still deleted.
			String token = prefs.getString("sync_device_registration_id", null);
			// The FCM token is deleted only after the server accepts the unregistration, so a
			// failed call leaves both sides unchanged.
			if (new DeviceRegistration().sendRegistration(ctx, token, false)) {
				// Invalidate token
				FirebaseInstanceId.getInstance().deleteToken(SENDER_ID, "FCM");
				FirebaseInstanceId.getInstance().deleteInstanceId();
				result = true;
			}
		} catch (Exception ex) {
			Log.w(TAG, "unregister(): Error: " + ex.getMessage());
		}
		if (!result) {
			etbApplication.notifyDateChange(R.string.sync_error_c2dm);
		}
		return result;
	}
	
	public static void handleNewToken(Context ctx, String token) {
		Log.e(TAG, "FCM onNewToken()");
		try {
			SharedPreferences prefs = SyncUtil.getPreferences(ctx);
			String existingToken = prefs.getString("sync_device_registration_id", null);

			// Only a token that differs from the stored one is sent; the stored value is updated
			// only on server success.
			if (!TextUtils.equals(existingToken, token)) {
				Log.e(TAG, "FCM onNewToken(): new registrationToken");

				// The token changed; register again only when sync and auto sync are on
				boolean syncActive = prefs.getBoolean("preferences_sync_active", false);
				String accountName = prefs.getString("sync_account_name", null);
				boolean autoSyncActive =  prefs.getBoolean("preferences_auto_sync_active", false);

				// All three conditions must hold; otherwise the new token is not sent and stays
				// unstored.
				if (syncActive && accountName != null && autoSyncActive) {
					Log.e(TAG , "FCM onNewToken(): Sync is active. Register.");
					new DeviceRegistration().sendRegistration(ctx,  token, token != null ? true : false);
				}
			}
		} catch (Exception ex) {
			Log.w(TAG , "onNewToken(): Error: " + ex.getMessage());
		}
	}

	/**
	 * Holds the outcome of one request in a field that the receiver callback writes.
	 */
	private static class DeviceRegistration {

		private boolean success;

		/**
		 * Sends the registration token to the sync server, or removes it there.
		 * 
		 * @param registrationId The FCM registration token.
		 * @param flag TRUE if user is registering; otherwise, unregistering
		 * @return false if the server reported a failure
		 */
		public boolean sendRegistration(final Context ctx, final String registrationId, boolean flag) {
			// Unregistering with no known id has nothing to remove on the server and counts as
			// success.
			if (!flag && registrationId == null) return true;

			// Starts true; only onFailure sets it false, so the return value reflects failure only
			// if the callback runs before fire() returns.
			success = true;
			String method = flag ? "register" : "unregister";
			DeviceRequestFactory requestFactory = SyncUtil
					.createRequestFactory(ctx, DeviceRequestFactory.class, true, method);
			final DeviceRequest request = requestFactory.deviceRequest();
			DeviceProxy proxy = request.create(DeviceProxy.class);
			proxy.setDeviceRegistrationId(registrationId);
			proxy.setDeviceDescription(SyncUtil.getDeviceDescription(ctx));
			proxy.setDeviceId(getDeviceId(ctx));

			Receiver<Void> receiver = new Receiver<Void>() {

				@Override
				public void onFailure(ServerFailure failure) {
					success = false;
					Log.w(TAG, "Registration failure, got :" + failure.getMessage());
					etbApplication.notifyDateChange(R.string.sync_error_server);
				}

				@Override
				public void onSuccess(Void response) {
					handleSuccess(response);
				}

				public void handleSuccess(Void response) {

					SharedPreferences prefs = SyncUtil.getPreferences(ctx);
					// put it in preferences
					if (flag) {
						prefs.edit()
								.putString("sync_device_registration_id",
										registrationId).commit();
					} else {
						prefs.edit()
						.remove("sync_device_registration_id").commit();
					}
				}
			};

			Request<Void> requestDone = flag ? request.register().using(proxy) : request.unregister().using(proxy);
			requestDone.fire(receiver);

			return success;
		}
	}

	public static String getDeviceId(Context ctx) {

		String result = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
		// Some devices report this same fixed ANDROID_ID, so fall back to another id: one made once
		// for this install and kept in the sync preferences
		if (result == null || "9774d56d682e549c".equals(result)) {
			SharedPreferences prefs = SyncUtil.getPreferences(ctx);
			String fallback = prefs.getString("sync_device_uuid", null);
			if (fallback == null) {
				fallback = IdGenerator.newId();
				prefs.edit().putString("sync_device_uuid", fallback).commit();
			}
			return fallback;
		}

		return result;
	}

}
