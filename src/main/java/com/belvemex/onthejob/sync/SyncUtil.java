/*
 * Gathers the sync client's helpers. It builds RequestFactory clients whose URL points at the sync
 * server, where a url= line in the debugging_prefs.properties asset overrides the built-in
 * default, and whose transport carries the auth cookie and account name kept in the shared
 * preferences. Account registration finds the chosen Google account, gets an "ah" auth token
 * through AccountManager, trades it for a SACSID session cookie with fetchAuthCookie and stores it
 * under sync_auth_cookie, which later createFactory calls read. Registration results arrive
 * asynchronously, as etbSyncService actions or a posted Runnable. The remaining methods report
 * network state and describe the device for the server.
 */
package com.belvemex.onthejob.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.net.ConnectivityManagerCompat;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.google.web.bindery.event.shared.SimpleEventBus;
import com.google.web.bindery.requestfactory.shared.RequestFactory;
import com.google.web.bindery.requestfactory.vm.RequestFactorySource;
import com.belvemex.onthejob.AppUtils;
import com.belvemex.onthejob.JobQueries;
import com.belvemex.onthejob.R;
import com.belvemex.onthejob.etbApplication;
import com.belvemex.onthejob.permissions.Permissions;
import com.belvemex.onthejob.sync.shared.ServerConsts;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;

public class SyncUtil {
	// Default sync server
	private static final String BASE_URL = "https://sync-server.example";
	/**
	 * Returns the URL read by loadDebugServerUrl when it is non-null, else BASE_URL; the asset
	 * lookup is cached inside loadDebugServerUrl.
	 */
	static public String getServerUrl(Context appContext, boolean forceDefault) {
		// A debug server URL in the assets overrides the default server
		String serverUrl = loadDebugServerUrl(appContext);

		if (serverUrl == null) {
			serverUrl = BASE_URL;
		}
		return serverUrl;
	}

	public static <T extends RequestFactory> T createProductFactory(Context appContext, final Class<T> factoryClass) {
		return createFactory(appContext, factoryClass, false, "/productList", null);
	}

	public static <T extends RequestFactory> T createRatingsFactory(Context appContext, final Class<T> factoryClass) {
		return createFactory(appContext, factoryClass, true, "/ratingsPrefs", null);
	}

	/**
	 * Entry point for the /gwtRequest servlet; a non-null action is appended as a second query
	 * parameter.
	 */
	public static <T extends RequestFactory> T createRequestFactory(Context appContext, final Class<T> factoryClass,
			boolean forceDefaultServer, String action) {
		return createFactory(appContext, factoryClass, forceDefaultServer, "/gwtRequest", action);
	}

	/**
	 * Builds the proxy, reads the stored cookie and account name, composes the endpoint URL and
	 * wires both into an HttpRequestTransport; returns null when the URL cannot be parsed.
	 */
	private static <T extends RequestFactory> T createFactory(Context appContext, final Class<T> factoryClass, boolean forceDefaultServer,
			String servlet, String action) {
		// Sets the thread's context class loader to the app's loader, so that class lookups made
		// through the context loader while creating the proxy find the app's classes.
		Thread.currentThread().setContextClassLoader(appContext.getClassLoader());
		T requestFactory = (T) RequestFactorySource.create(factoryClass);

		SharedPreferences sPrefs = SyncUtil.getPreferences(appContext);
		// Either value may be null before registration; a null account name is concatenated as the
		// text "null" into the query.
		String cookie = sPrefs.getString("sync_auth_cookie", null);
		String accountName = sPrefs.getString("sync_account_name", null);

		String url = getServerUrl(appContext, forceDefaultServer) + servlet + "?account=" + accountName;
		if (action != null) {
			url += "&action=" + action;
		}
		URI uri;
		try {
			uri = new URI(url);
		} catch (URISyntaxException e) {
			// The account name and action are not URL-encoded, so a character such as a space
			// makes parsing fail and callers receive null.
			Log.w("sync/Util", "Bad URI: " + url, e);
			return null;
		}
		// The cookie is read once above and handed to the transport, so a cookie stored later by
		// registration only reaches factories created after it.
		requestFactory.initialize(new SimpleEventBus(), new HttpRequestTransport(uri, cookie));
		return requestFactory;
	}

	public static SharedPreferences getPreferences(Context context) {
		// MODE_MULTI_PROCESS makes the preferences reload from disk, so values written by another
		// process become visible.
		return context.getSharedPreferences("com.belvemex.onthejob_preferences", Context.MODE_MULTI_PROCESS);
	}

	public static String getSyncAccountName(Context appContext) {
		SharedPreferences sPrefs = SyncUtil.getPreferences(appContext);
		return sPrefs.getString("sync_account_name", null);
	}


	/**
	 * commit() writes synchronously, so isSyncEnabled called right after sees the new value.
	 */
	public static void enableSync(Context appContext) {
		getPreferences(appContext).edit().putBoolean("preferences_sync_active", true).commit();
	}

	public static void disableSync(Context appContext) {
		getPreferences(appContext).edit().putBoolean("preferences_sync_active", false).commit();
	}

	public static boolean isSyncEnabled(Context appContext) {
		SharedPreferences settings = getPreferences(appContext);
		boolean syncActive = settings.getBoolean("preferences_sync_active", false);
		String accountName = settings.getString("sync_account_name", null);
		boolean autoSyncActive = settings.getBoolean("preferences_auto_sync_active", false);
		// All three must hold: sync switched on, an account chosen and auto sync switched on; e.g.
		// a chosen account with auto sync off yields false.
		return syncActive && accountName != null && autoSyncActive;
	}

	public static boolean isCustomServer(Context context) {
		// True only when a debug URL different from BASE_URL was loaded; registration then skips
		// the Google token exchange and builds a dev_appserver_login cookie.
		return !BASE_URL.equals(getServerUrl(context, false));
	}

	/**
	 * The empty string marks "not looked up yet"; after the first lookup the field holds the URL
	 * found or null, and null counts as cached because the check compares against the empty
	 * string.
	 */
	static private String debugServerUrl = "";
	static private String loadDebugServerUrl(Context appContext) {
		if (!"".equals(debugServerUrl)) return debugServerUrl;   // Cached after the first lookup.
		String serverUrl = null;
		BufferedReader in = null;
		try {
			InputStream fh = appContext.getAssets().open("debugging_prefs.properties");
			in = new BufferedReader(new InputStreamReader(fh));

			// Only the first line starting with this prefix is used, and the rest of it is
			// trimmed, so "url=  value " yields "value".
			String debugLine = "url=";
			String line;
			while ((line = in.readLine()) != null) {
				if (line.startsWith(debugLine)) {
					serverUrl = line.substring(debugLine.length()).trim();
					break;
				}
			}
		} catch (FileNotFoundException e) {
			// No debugging prefs: the default server is used
		} catch (Exception e) {
			Log.w("sync/Util", "Got exception " + e);
			Log.w("sync/Util", Log.getStackTraceString(e));
		} finally {
			// The reader is closed even when reading fails; a close failure is only logged and
			// does not change the result.
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					Log.w("sync/Util", "Got exception " + e);
					Log.w("sync/Util", Log.getStackTraceString(e));
				}
			}
		}
		// The result is cached even when it is null, so a missing asset is not opened again.
		debugServerUrl = serverUrl;
		return serverUrl;
	}

	private static String getPackagePrefix() {
		return  SyncUtil.class.getPackage().getName();
	}
	/**
	 * Evaluates to "com.belvemex.onthejob.sync.UPDATE_UI", the package name plus the suffix.
	 */
	public static final String updateUiAction = getPackagePrefix() + ".UPDATE_UI";

	/**
	 * Registers accountName for sync and reports the outcome asynchronously as an etbSyncService
	 * action: login_done, failed or stop; signIn does not affect the flow.
	 */
	public static void registerSyncAccount(final Context appContext, final String accountName,
										   boolean signIn) {
		final SharedPreferences sPrefs = SyncUtil.getPreferences(appContext);
		// The old cookie is cleared first, so any failed path leaves no stale cookie behind.
		sPrefs.edit().putString("sync_auth_cookie", null).commit();

		final AccountManager am = AccountManager.get(appContext);
		Account[] accounts = am.getAccountsByType("com.google");
		final AccountManagerCallback<Bundle> callback = new AccountManagerCallback<Bundle>() {
			@Override
			public void run(AccountManagerFuture<Bundle> future) {
				// AccountManager delivers the callback on the main thread when no handler is
				// given; a worker thread is started because getResult blocks and fetchAuthCookie
				// does network I/O.
				new Thread() {
					@Override
					public void run() {
						Bundle bundle = null;
						// AuthenticatorException and IOException leave bundle null, which leads to
						// the failed branch below; only cancellation reports stop.
						try {
							bundle = future.getResult();
						} catch (AuthenticatorException e) {
							Log.w("sync/Util", "register(): Got AuthenticatorException " + e);
							Log.w("sync/Util", Log.getStackTraceString(e));
						} catch (IOException e) {
							Log.w("sync/Util", "register(): Got IOException " + e);
							Log.w("sync/Util", Log.getStackTraceString(e));
						} catch (OperationCanceledException e) {
							Log.w("sync/Util", "register(): Got OperationCanceledException " + e);
							Log.w("sync/Util", Log.getStackTraceString(e));
							Log.w("sync/Util", "register(): Could not get authToken. User denied Access Request. " +
									"authCookie invalidated.");
							etbApplication.notifyDateChange(0);
							etbSyncService.sendSyncAction(appContext, "etb_extra_sync_action_stop");
							return;
						}

						if (bundle != null && bundle.containsKey("authtoken")) {
							String authToken = bundle.get("authtoken").toString();
							String authCookie = fetchAuthCookie(authToken);
							// Invalidating the token makes the next attempt fetch a fresh one
							// instead of reusing the one the server rejected.
							if (authCookie == null) {
								Log.w("sync/Util", "register(): Got null authCookie. Invalidating authToken.");
								am.invalidateAuthToken("com.google", authToken);
								etbApplication.notifyDateChange(R.string.sync_error_server_login);
								etbSyncService.sendSyncAction(appContext, "etb_extra_sync_action_failed");
							} else {
								sPrefs.edit().putString("sync_auth_cookie", authCookie).commit();
								etbSyncService.sendSyncAction(appContext, "etb_extra_sync_action_login_done");
							}
							return;
						} else {
							Log.w("sync/Util", "register(): Could not get authToken. authCookie invalidated.");
							etbApplication.notifyDateChange(0);
							etbSyncService.sendSyncAction(appContext, "etb_extra_sync_action_failed");
						}
					}
				}.start();
			}
		};

		boolean found = false;
		for (Account account : accounts) {
			if (account.name.equals(accountName)) {
				found = true;
				// A custom server gets a dev_appserver_login cookie built from the account name,
				// with no token exchange; e.g. "a@b" becomes "dev_appserver_login=a@b:false:a@b".
				if (isCustomServer(appContext)) {
					// Local dev server
					String authCookie1 = "dev_appserver_login=" + accountName + ":false:" + accountName;
					sPrefs.edit().putString("sync_auth_cookie", authCookie1).commit();
					etbSyncService.sendSyncAction(appContext, "etb_extra_sync_action_login_done");
				} else {
					// Set once the interactive path, with an activity, has been tried without
					// throwing; it stays false when there is no current activity or when the
					// sign-in check or token request throws.
					boolean got_sync_user = false;

					Activity activity = ((etbApplication) appContext.getApplicationContext()).getCurrentActivity();
					if (activity != null) {
						try {
							if (SyncStorageDrive.checkDriveSignIn(activity, accountName)) {
								// Passing the activity lets the account manager show its access
								// prompt in that activity.
								am.getAuthToken(account, "ah", null, activity, callback, null);
							} else {
								etbSyncService.sendSyncAction(appContext, "etb_extra_sync_action_stop");
							}
							// A failed Drive sign-in check also sets the flag, so the
							// non-interactive fallback below is not tried after stop.
							got_sync_user = true;
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}

					if (!got_sync_user) {
						if (SyncStorageDrive.checkDriveSignIn(appContext, accountName)) {
							// Without an activity, notifyAuthFailure true makes the account
							// manager post a notification instead of prompting when user action is
							// required.
							am.getAuthToken(account, "ah", null, true, callback, null);
						} else {
							etbSyncService.sendSyncAction(appContext, "etb_extra_sync_action_failed");
						}
					}
				}
				break;
			}
		}
		// Reached when no Google account on the device has exactly this name; the failure is
		// reported synchronously.
		if (!found) {
			Log.w("sync/Util", "register(): Sync account could not be found in device's account list");
			etbApplication.notifyDateChange(R.string.sync_error_invalid_account);
			etbSyncService.sendSyncAction(appContext, "etb_extra_sync_action_failed");
		}
	}

	/**
	 * Exchanges a Google auth token for the server's session cookie and returns it as
	 * "SACSID=<value>", or null on any failure.
	 */
	public static String fetchAuthCookie(String authToken) {
		try {
			DefaultHttpClient client = new DefaultHttpClient();
			URI uri = new URI(BASE_URL + "/_ah/login?continue=" +
					URLEncoder.encode(BASE_URL, "UTF-8") + "&auth=" + authToken);
			HttpGet method = new HttpGet(uri);
			BasicHttpParams getParams = new BasicHttpParams();
			// Redirects are off, so the 302 reply carrying the Set-Cookie header is seen directly.
			HttpClientParams.setRedirecting(getParams, false); // continue is not used
			method.setParams(getParams);

			HttpResponse res = client.execute(method);
			Header[] headers = res.getHeaders("Set-Cookie");
			// Anything other than a 302 with at least one Set-Cookie header counts as a failed
			// login.
			if (res.getStatusLine().getStatusCode() != 302 || headers.length == 0) {
				return null;
			}
			// The client's cookie store has collected cookies from the response; only the one
			// named SACSID is returned, and when it is absent the method falls through to null.
			for (Cookie cookie : client.getCookieStore().getCookies()) {
				if ("SACSID".equals(cookie.getName())) {
					return "SACSID=" + cookie.getValue();
				}
			}
		} catch (IOException e) {
			Log.w("sync/Util", "getAuthCookie() - Got IOException " + e);
			Log.w("sync/Util", Log.getStackTraceString(e));
		} catch (URISyntaxException e) {
			Log.w("sync/Util", "getAuthCookie() - Got URISyntaxException " + e);
			Log.w("sync/Util", Log.getStackTraceString(e));
		}
		return null;
	}

	/**
	 * Refreshes the stored cookie for the saved account, then posts c on handler so the caller can
	 * retry its request; if the saved name matches no device account, nothing is posted.
	 */
	public static void registerSyncAccountAndRun(final Activity activity, final Handler handler,
												  final Runnable c) {
		final SharedPreferences sPrefs = SyncUtil.getPreferences(activity);
		final String accountName = sPrefs.getString("sync_account_name", null);
		Log.v("sync/Util", "syncAccount: " + accountName);

		sPrefs.edit().putString("sync_auth_cookie", null).commit();

		final AccountManager am = AccountManager.get(activity);
		final AccountManagerCallback<Bundle> callback = new AccountManagerCallback<Bundle>() {
			@Override
			public void run(AccountManagerFuture<Bundle> future) {
				new Thread() {
					@Override
					public void run() {
						Bundle bundle = null;
						try {
							bundle = future.getResult();
						} catch (AuthenticatorException e) {
							Log.w("sync/Util", "registerSyncAccountAndRun(): Got AuthenticatorException " + e);
							Log.w("sync/Util", Log.getStackTraceString(e));
						} catch (IOException e) {
							Log.w("sync/Util", "registerSyncAccountAndRun(): Got IOException " + e);
							Log.w("sync/Util", Log.getStackTraceString(e));
						} catch (OperationCanceledException e) {
							Log.w("sync/Util", "registerSyncAccountAndRun(): Got OperationCanceledException " + e);
							Log.w("sync/Util", Log.getStackTraceString(e));
							// A cancelled access prompt closes the activity and c is never run.
							activity.finish();
							return;
						}

						if (bundle != null && bundle.containsKey("authtoken")) {
							String authToken = bundle.get("authtoken").toString();
							String authCookie = fetchAuthCookie(authToken);
							// The cookie is stored even when it is null, so c always sees the
							// result of this attempt.
							sPrefs.edit().putString("sync_auth_cookie", authCookie).commit();
							if (authCookie == null) {
								Log.w("sync/Util", "registerSyncAccountAndRun(): Got null authCookie. Invalidating authToken.");
								am.invalidateAuthToken("com.google", authToken);
							} else {
								Log.w("sync/Util",
										"registerSyncAccountAndRun(): Got authCookie. Trying again to get list.");
							}
							// c is posted whether or not a cookie was obtained; it must check
							// sync_auth_cookie itself.
							handler.post(c);
							return;
						} else {
							Log.w("sync/Util", "registerSyncAccountAndRun(): Could not get authToken. authCookie invalidated.");
							handler.post(c);
						}
					}
				}.start();
			}
		};

		Account[] accounts = am.getAccountsByType("com.google");
		for (Account account : accounts) {
			if (account.name.equals(accountName)) {
				if (isCustomServer(activity)) {
					String authCookie = "dev_appserver_login=" + accountName + ":false:" + accountName;
					sPrefs.edit().putString("sync_auth_cookie", authCookie).commit();
					handler.post(c);
				} else {
					// Unlike registerSyncAccount, there is no Drive sign-in check and no fallback
					// without an activity.
					am.getAuthToken(account, "ah", null, activity, callback, null);
				}
				break;
			}
		}
	}


	/**
	 * Fetches the current "ah" token without prompting and invalidates it, so the next token
	 * request goes back to the authenticator.
	 */
	public static void invalidateAuthToken(Context context, String accountName) {
		AccountManager am = AccountManager.get(context);
		Account[] accounts = am.getAccountsByType("com.google");
		for (Account account : accounts) {
			if (account.name.equals(accountName)) {
				try
				{
					AccountManagerFuture<Bundle> bundleF = am.getAuthToken(account, "ah", null, false, null, null);
					// getResult blocks until the account manager answers, so this method should
					// run off the main thread; any exception is swallowed and nothing is
					// invalidated.
					Bundle bundle = bundleF.getResult();
					if (bundle != null) {
						String authToken = bundle.get("authtoken").toString();
						if (authToken != null) {
							Log.i("sync/Util", "invalidateAuthToken(): AuthToken invalidated. " +
									"Account: " + accountName);
							am.invalidateAuthToken("com.google", authToken);
						}
					}
				} catch (Exception e) { }

				break;
			}
		}
	}


	//------------------------------------------------------------------------------

	public static Account findAccount(Context context, String accountName) {
		// A null name returns null without querying; names must match exactly, with no case
		// folding or trimming.
		if (accountName != null) {
			final AccountManager am = AccountManager.get(context);
			Account[] accounts = am.getAccountsByType("com.google");
			for (Account account : accounts) {
				if (accountName.equals(account.name)) {
					return account;
				}
			}
		}
		return null;
	}

	public static boolean hasAccount(Context context, String accountName) {
		// A null or blank name gives false without touching the account manager.
		if (accountName != null && accountName.trim().length() != 0) {
			Account account = findAccount(context, accountName);
			return account != null;
		}
		return false;
	}

	/**
	 * Returns a list of the Google accounts on the device
	 */
	public static List<String> getDeviceAccounts(Context context) {
		List<String> accountNames = new ArrayList<String>();

		// Without the accounts permission, return empty. Otherwise, we cannot read Account List
		if (Permissions.hasTopicPermissions(context, "perm_topic_read_accounts")) {
			final AccountManager am = AccountManager.get(context);
			Account[] accounts = am.getAccounts();
			for (Account account : accounts) {
				if (account.type.equals("com.google")) {
					accountNames.add(account.name);
				}
			}
		}
		return accountNames;
	}

	//------------------------------------------------------------------------------
	// Device and App utils
	public static boolean isNetworkConnected(Context context) {
		ConnectivityManager connMgr =
				(ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		// getActiveNetworkInfo returns null when there is no default network, and that counts as
		// disconnected.
		return (networkInfo != null) && networkInfo.isConnected();
	}

	public static boolean isUnmeteredNetwork(Context context) {
		ConnectivityManager cm =
				(ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		// A missing or disconnected network counts as not unmetered, so metered-only sync stays
		// off offline.
		if (activeNetwork == null || !activeNetwork.isConnected()) {
			return false;
		}

		boolean isMetered = ConnectivityManagerCompat.isActiveNetworkMetered(cm);
		return !isMetered;
	}

	/**
	 * A phone needs telephony hardware and a screen smaller than xlarge; e.g. a large tablet with
	 * a SIM slot yields false.
	 */
	public static boolean isPhoneDevice(Context ctx) {
		boolean hasTelephony = ctx.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
		boolean isLargeScreen = ctx.getResources().getConfiguration().isLayoutSizeAtLeast(
				Configuration.SCREENLAYOUT_SIZE_XLARGE);
		return  hasTelephony && !isLargeScreen;
	}

	public static String getDeviceId(Context context) {
		return FcmDeviceRegistrar.getDeviceId(context);
	}

	/**
	 * Prefers the serial number, falls back to the IMEI, and shows only its last 8 characters;
	 * e.g. serial "ABC123456789" gives MANUFACTURER - MODEL (S/N ends with 23456789).
	 */
	public static String getDeviceName(Context context) {
		String devName = "";
		String value = "";
		value = getDeviceSerial(context);
		if (value != null) {
			devName = "S/N";
		} else {
			value = getDeviceImei(context);
			if (value != null) {
				devName = "IMEI";
			} else {
				// With neither identifier the suffix below becomes empty and only manufacturer and
				// model remain.
				value = "";
			}
		}
		if (value.length() > 8) value = value.substring(value.length() - 8);
		value = (value.length() > 0) ? " (" + devName + " ends with " + value + ")" : "";
		devName = Build.MANUFACTURER + " - " + Build.MODEL + value;
		return devName;
	}

	public static String getDeviceModelName() {
		return Build.MANUFACTURER + " - " + Build.MODEL;
	}

	@SuppressLint("Assert")
	@SuppressWarnings("deprecation")
	private static String getDeviceSerial(Context context) {
		if (!Permissions.hasTopicPermissions(context, "perm_topic_read_phone_state")) {
 			return null;
		}

		// API 26 and later require getSerial(); older releases expose the static SERIAL field.
		@SuppressLint("HardwareIds") String serialNumber = android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? android.os.Build.getSerial() : android.os.Build.SERIAL;
		// A blank serial is turned into null, so getDeviceName falls back to the IMEI.
		if (serialNumber == null || serialNumber.trim().length() == 0) serialNumber = null;
		return serialNumber;
	}

	private static String getDeviceImei(Context context) {
		if (!Permissions.hasTopicPermissions(context, "perm_topic_read_phone_state")) {
			return null;
		}

		TelephonyManager mTelephonyMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		@SuppressLint("MissingPermission") String devId = mTelephonyMgr.getDeviceId();
		// A blank device ID is normalised to null, matching getDeviceSerial.
		if (devId == null || devId.trim().length() == 0) devId = null;

		return devId;
	}

	public static String getDeviceDescription(Context context) {
		// Build a description from the standard Android build fields and the app version
		String devDescr = "";
		// Fields are joined in a fixed order, e.g. MANUFACTURER:MODEL:::33:13:INCREMENTAL:::4W
		// followed by the version name.
		devDescr = Build.MANUFACTURER + ":" + Build.MODEL + ":::" + Build.VERSION.SDK_INT + ":" +
				Build.VERSION.RELEASE + ":" + Build.VERSION.INCREMENTAL + ":::4W" + AppUtils.getAppVersionName(context);
		return devDescr;
	}

	public static int getAppVersion(Context context) {
		return AppUtils.getAppVersionCode(context);
	}

	public static int getDbVersion(Context context) {
		// Reads the version of the database object returned by JobQueries.getDatabase.
		return JobQueries.getDatabase(context).getVersion();
	}

	/**
	 * Collects every device field into a DeviceInfoParam and returns its packed string; serial and
	 * IMEI are null when the phone-state permission is missing.
	 */
	public static String buildDeviceInfo(Context context) {
		ServerConsts.DeviceInfoParam devInfo = new ServerConsts.DeviceInfoParam();
		devInfo.deviceId = SyncUtil.getDeviceId(context);
		devInfo.deviceSn = SyncUtil.getDeviceSerial(context);
		devInfo.deviceImei = SyncUtil.getDeviceImei(context);
		devInfo.deviceName = SyncUtil.getDeviceName(context);
		devInfo.deviceDescription = SyncUtil.getDeviceDescription(context);
		devInfo.isPhoneDevice = SyncUtil.isPhoneDevice(context);
		devInfo.appVersion = SyncUtil.getAppVersion(context);
		devInfo.dbVersion = SyncUtil.getDbVersion(context);
		return devInfo.pack();
	}
}
