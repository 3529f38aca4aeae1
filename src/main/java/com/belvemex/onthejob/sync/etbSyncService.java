/*
 * Actions enter through the public start and send methods, which add them to a comma-separated
 * pending list and schedule a run. runPending takes the whole list under runLock and hands it to
 * performSync, which checks the preferences, decides whether to sync, and reports the outcome
 * through etbApplication. syncSteps fixes the order of a run: sign-in if needed, the reader list,
 * then either the first upload or an upload followed by a download, and finally the viewed-message
 * receipts. Every step reports trouble by throwing SyncFailure. Its messageId picks the error
 * shown, and its loginRequest flag makes performSync sign in again and repeat the steps once.
 * stopRequested, loginWaiting and loginResult are shared between the calling threads and the sync
 * thread.
 */
package com.belvemex.onthejob.sync;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.job.JobParameters;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;

import com.google.web.bindery.requestfactory.shared.Receiver;
import com.google.web.bindery.requestfactory.shared.Request;
import com.google.web.bindery.requestfactory.shared.ServerFailure;
import com.belvemex.onthejob.AppUtils;
import com.belvemex.onthejob.JobQueries;
import com.belvemex.onthejob.R;
import com.belvemex.onthejob.SyncDatabase;
import com.belvemex.onthejob.etbApplication;
import com.belvemex.onthejob.etbAsyncTaskDispatcher;
import com.belvemex.onthejob.billing.ProductList;
import com.belvemex.onthejob.permissions.Permissions;
import com.belvemex.onthejob.schema.ChatMsgStatusModel;
import com.belvemex.onthejob.schema.IdGenerator;
import com.belvemex.onthejob.sync.chat.ChatUtils;
import com.belvemex.onthejob.sync.shared.DataProxy;
import com.belvemex.onthejob.sync.shared.DataRequest;
import com.belvemex.onthejob.sync.shared.DataRequestFactory;
import com.belvemex.onthejob.sync.shared.ServerConsts;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The sync engine. Sync actions (the "etb_extra_sync_action_*" names) are queued in the sync
 * preference "sync_actions" and run one sync at a time: from etbAsyncTaskDispatcher's job 500 on
 * Android O and later, on a thread (or through an etbSyncAlarmReceiver alarm when delayed) before.
 * A sync signs in (SyncUtil), does the first upload under the server's firstUploadLock, uploads the
 * changed rows of the synced tables and the tombstones of tbtSyncDeleted as DataProxy records,
 * downloads the records of the other accounts it syncs with and applies them, logs them in
 * tbtSyncLog / tbtSyncLogDisplay, and reports viewed chat messages. Foreign keys travel as the
 * referenced row's _syncRecordUuid (tbcgUuid for chat groups). The sync runs only while the DB is
 * not locked (etbApplication.queueSyncTopic) and keeps lockers out while it runs (setSyncActive);
 * screens learn of it through the etbApplication listeners.
 */
public class etbSyncService {
	private static final String TAG = "etbSyncService";

	/**
	 * Action names as stored in "sync_actions"; none may contain a comma, the separator that
	 * readPending splits on.
	 */
	private static final String AUTO_SEND = "etb_extra_sync_action_auto_send";
	private static final String SYNC_NOW = "etb_extra_sync_action_sync_now";
	private static final String STOP = "etb_extra_sync_action_stop";
	private static final String RESET = "etb_extra_sync_action_reset";
	private static final String KEEP_LOCAL = "etb_extra_sync_action_first_upload_keep_local";
	private static final String KEEP_SERVER = "etb_extra_sync_action_first_upload_keep_server";
	private static final String LOGIN_DONE = "etb_extra_sync_action_login_done";
	private static final String PREFS_ACTIVE_CHANGE = "etb_extra_sync_action_prefs_active_change";
	private static final String C2DM_RECEIVE = "etb_extra_sync_action_c2dm_receive";

	/** Local changes are gathered this long before they are sent. */
	private static final long AUTO_SEND_DELAY = 30000L;
	/**
	 * How long login waits for sendSyncAction to hand back the sign-in outcome before the run ends
	 * quietly.
	 */
	private static final long LOGIN_TIMEOUT = 90000L;
	/**
	 * Rows read per query, and records sent per updateTasks call, during upload.
	 */
	private static final int BATCH_SIZE = 200;
	/**
	 * Also compared with the results of reset and of downloaded records.
	 */
	private static final int RESULT_INVALID_SUBS = 1003;

	/** The synced tables, parents before the rows that point at them. */
	static final List<String> SYNC_TABLES = Arrays.asList("tbtSyncContactGroups", "tbtSyncContactSetup",
			"tbtProperties", "tbtCompanies", "tbtContacts", "tbtLocations", "tbtJobs", "tbtJobItems", "tbtEvents",
			"tbtTasks", "tbtSchedule", "tbtNumbers", "tbtNotes", "tbtTables", "tbtXref", "tbtChatGroups",
			"tbtChatMessages", "tbtFiles");
	/** Tables whose received changes are shown in the sync log. */
	private static final Map<String, String> LOG_TEXT_COLUMNS = new HashMap<String, String>();
	/** Columns that hold a local row id: the table they point at, or "=column" naming it. */
	private static final Map<String, String> LINKS = new HashMap<String, String>();
	/** The job id column of the tables whose rows belong to a job. */
	private static final Map<String, String> JOB_COLUMNS = new HashMap<String, String>();
	/** Columns that describe this device only and are neither sent nor taken. */
	private static final List<String> LOCAL_COLUMNS = Arrays.asList("tbcmViewed", "tbcmViewedTime",
			"tbcmAlertState", "tbcmServerTime", "tbcgAlertType", "tbcnAndroidId", "tbcnAndroidSourceId",
			"tbcnAndroidAccountName", "tbcnAndroidAccountType", "tbcnAndroidDataVersion", "tbevAndroidId",
			"tbevAndroidLocalKey", "tbevAndroidAccount", "tbevAndroidAccountType", "tbflCloudLocalStatus",
			"tbflThumbnail", "tbtsReminderAlertState", "tbssSyncedTransId", "tbssSyncReadControl",
			"tbssContactEmailSynced", "tbssSubsOnMe");
	static {
		// A plain value names the target table. "=tbxrMasterName" means the target's name is read
		// from that column of the same row. For example, tbxrMasterName "tbtJobs" with
		// tbxrMasterId 7 is sent as job 7's record uuid.
		LINKS.put("tbjiJobId", "tbtJobs");
		LINKS.put("tbscJobId", "tbtJobs");
		LINKS.put("tbscJobItemId", "tbtJobItems");
		LINKS.put("tbscEventId", "tbtEvents");
		LINKS.put("tbtsJobId", "tbtJobs");
		LINKS.put("tbtsJobItemId", "tbtJobItems");
		LINKS.put("tbtsCallContactId", "tbtContacts");
		LINKS.put("tbnmJobId", "tbtJobs");
		LINKS.put("tbnmJobItemId", "tbtJobItems");
		LINKS.put("tbnmTaskId", "tbtTasks");
		LINKS.put("tbnmEventId", "tbtEvents");
		LINKS.put("tbssContactId", "tbtContacts");
		LINKS.put("tbssContactGroupId", "tbtSyncContactGroups");
		LINKS.put("tbxrMasterId", "=tbxrMasterName");
		LINKS.put("tbxrSlaveId", "=tbxrSlaveName");
		LINKS.put("tbflTableId", "=tbflTableName");
		LINKS.put("tbcmPartyId", "=tbcmPartyType");

		// Used to fill tbsdJobId in the display log, and by findOwnerContactId to give a row its
		// job's owner.
		JOB_COLUMNS.put("tbtJobItems", "tbjiJobId");
		JOB_COLUMNS.put("tbtSchedule", "tbscJobId");
		JOB_COLUMNS.put("tbtTasks", "tbtsJobId");
		JOB_COLUMNS.put("tbtNumbers", "tbnmJobId");

		// Also decides whether writeLogDisplay runs: a table missing here gets a tbtSyncLog row
		// but no display row. For tbtSchedule only the entry's presence counts, since logText
		// shows "Schedule" for it.
		LOG_TEXT_COLUMNS.put("tbtJobs", "tbjbDescription");
		LOG_TEXT_COLUMNS.put("tbtJobItems", "tbjiTitle");
		LOG_TEXT_COLUMNS.put("tbtTasks", "tbtsDescription");
		LOG_TEXT_COLUMNS.put("tbtNotes", "tbntTextNote");
		LOG_TEXT_COLUMNS.put("tbtEvents", "tbevDisplayTitle");
		LOG_TEXT_COLUMNS.put("tbtLocations", "tblcName");
		LOG_TEXT_COLUMNS.put("tbtContacts", "tbcnAndroidDisplayName");
		LOG_TEXT_COLUMNS.put("tbtSchedule", "tbscPlannedStartDate");
		LOG_TEXT_COLUMNS.put("tbtNumbers", "tbnmDescription");
		LOG_TEXT_COLUMNS.put("tbtFiles", "tbflFileName");
	}

	/**
	 * Guards the read-modify-write of the "sync_actions" preference, so two threads adding at once
	 * cannot lose an action.
	 */
	private static final Object pendingLock = new Object();
	/**
	 * Held only by runPending while it drains the queue; requestStop uses isLocked to tell whether
	 * a sync is running.
	 */
	private static final ReentrantLock runLock = new ReentrantLock();
	/**
	 * Set by requestStop and read on the sync thread by checkStop and login. It is cleared at the
	 * start of each performSync and when checkStop throws.
	 */
	private static volatile boolean stopRequested;
	/**
	 * Read by subscriptionRequired, which then shows no prompt of its own.
	 */
	private static volatile boolean statusCheckActive;
	/**
	 * Monitor for the handshake in which login waits and sendSyncAction stores loginResult and
	 * wakes it. loginWaiting and loginResult are only touched while this monitor is held.
	 */
	private static final Object loginLock = new Object();
	private static boolean loginWaiting;
	private static String loginResult;

	//==========================================================================
	// Starting actions
	//==========================================================================

	/** Queues the action and runs a sync for it at once ("stop" stops the running sync). */
	public static void startSyncAction(Context context, String action) {
		// The application context is what the scheduled thread, job or alarm keep.
		Context ctx = appContext(context);
		// A stop is not queued. It clears the queue and then either flags the running sync or,
		// with none running, just refreshes the screens.
		if (STOP.equals(action)) {
			requestStop(ctx);
			return;
		}
		// The action is queued before scheduling because the runner reads the queue, not the
		// action itself; a duplicate action collapses into one entry.
		addPending(ctx, action);
		schedule(ctx, 0L);
	}

	/**
	 * Behaves exactly as startSyncAction.
	 */
	public static void startAction(Context context, String action) {
		startSyncAction(context, action);
	}

	/**
	 * Same path as startSyncAction; the activity only supplies the context.
	 */
	public static void startWithAction(Activity activity, String action) {
		startSyncAction(activity, action);
	}

	public static void requestSync(Context context, String action) {
		startSyncAction(context, action);
	}

	/** Runs the actions queued while the DB was locked. */
	public static void requestSync(Context context, ArrayList<String> actions) {
		// Each action is queued and scheduled on its own. Several schedules may start, but runLock
		// lets only one of them sync.
		for (String action : actions)
			startSyncAction(context, action);
	}

	/**
	 * An action from the app's own data changes: nothing unless sync is set up and on; local changes
	 * ("auto_send") are sent after AUTO_SEND_DELAY.
	 */
	public static void sendAction(Context context, String action) {
		Context ctx = appContext(context);
		if (STOP.equals(action)) {
			requestStop(ctx);
			return;
		}
		SharedPreferences prefs = SyncUtil.getPreferences(ctx);
		// Until sync_first_upload_done is set, data changes start nothing; the first upload marks
		// every own row dirty anyway.
		if (!SyncUtil.isSyncEnabled(ctx) || !prefs.getBoolean("sync_first_upload_done", false))
			return;
		// Local changes wait AUTO_SEND_DELAY so that several edits go in one sync; any other
		// action runs at once.
		if (AUTO_SEND.equals(action)) {
			addPending(ctx, action);
			schedule(ctx, AUTO_SEND_DELAY);
		} else
			startSyncAction(ctx, action);
	}

	/**
	 * The outcome of a sign-in (login_done / failed / stop), handed to the sync that waits for it;
	 * with none waiting, a done sign-in starts a sync.
	 */
	public static void sendSyncAction(Context context, String action) {
		// Checked under loginLock so that an outcome arriving while login waits goes only to that
		// waiter and never also starts a second sync.
		synchronized (loginLock) {
			if (loginWaiting) {
				loginResult = action;
				loginLock.notifyAll();
				return;
			}
		}
		// With no waiter, a failed sign-in is dropped; only a completed sign-in or a stop has any
		// effect here.
		if (LOGIN_DONE.equals(action))
			startSyncAction(context, SYNC_NOW);
		else if (STOP.equals(action))
			requestStop(appContext(context));
	}

	/** Adds the topic to the list unless it is there already. */
	public static void addSyncTopic(ArrayList<String> topics, String topic) {
		// Keeps the order of first arrival, e.g. adding "a" to [a, b] leaves [a, b].
		if (topic != null && !topics.contains(topic))
			topics.add(topic);
	}

	/** The wait before the sync job may run: none when anything but local changes waits. */
	public static long getSyncDelay(Context context) {
		// For example, a queue of [auto_send] gives 30000 ms, while [auto_send, sync_now] gives 0.
		for (String action : readPending(appContext(context)))
			if (!AUTO_SEND.equals(action))
				return 0L;
		return AUTO_SEND_DELAY;
	}

	/** While the status screen checks the subscription, it shows the prompt itself. */
	public static void setStatusCheckActive(Activity activity, boolean active) {
		// One flag for all activities; the activity argument is not used.
		statusCheckActive = active;
	}

	/**
	 * Runs the queued actions: in place without job parameters, else on a thread that finishes the
	 * job (etbAsyncTaskDispatcher's job 500).
	 */
	public static void runSync(Context context, final JobParameters params) {
		final Context ctx = appContext(context);
		// Without job parameters the work runs on the caller's thread. An empty queue is given
		// sync_now, so a direct call always syncs.
		if (params == null) {
			if (readPending(ctx).isEmpty())
				addPending(ctx, SYNC_NOW);
			runPending(ctx);
			return;
		}
		final Context jobContext = context;
		// The work runs on its own thread. finishJob in the finally block releases the job even
		// when the sync throws.
		new Thread(new Runnable() {
			public void run() {
				try {
					runPending(ctx);
				} catch (Exception e) {
					Log.w(TAG, "runSync()", e);
				} finally {
					// finishJob is only called on the dispatcher's job service, and only on
					// Android O and later.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
							&& jobContext instanceof etbAsyncTaskDispatcher.EtbJobService)
						((etbAsyncTaskDispatcher.EtbJobService) jobContext).finishJob(params);
				}
			}
		}).start();
	}

	private static Context appContext(Context context) {
		// Falls back to the given context when it has no application context.
		Context app = context.getApplicationContext();
		return app != null ? app : context;
	}

	private static void schedule(final Context ctx, long delay) {
		// On Android O and later the delay argument is not used here; getSyncDelay gives the wait
		// derived from the queue.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			etbAsyncTaskDispatcher.enqueueJob(ctx, 500);
		} else if (delay > 0) {
			// The alarm carries only auto_send; the queued actions stay in the preference for
			// whichever runner comes next. The same request code with FLAG_UPDATE_CURRENT means a
			// newer delayed send replaces the pending alarm and restarts the wait.
			Intent intent = new Intent(ctx, etbSyncAlarmReceiver.class).putExtra("etb_extra_sync_action", AUTO_SEND);
			PendingIntent pi = PendingIntent.getBroadcast(ctx, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
			// Elapsed time since boot is not moved by clock changes, and the WAKEUP type wakes the
			// device when the alarm is due.
			am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + delay, pi);
		} else {
			// An immediate run before Android O uses a plain thread. If a sync is already running,
			// runPending returns at once and the running sync takes the new action.
			new Thread(new Runnable() {
				public void run() {
					runPending(ctx);
				}
			}).start();
		}
	}

	private static void requestStop(Context ctx) {
		// Dropping the queue first means the stopped sync finds nothing more to take.
		synchronized (pendingLock) {
			SyncUtil.getPreferences(ctx).edit().remove("sync_actions").commit();
		}
		// A running sync sees the flag at its next checkStop or during login. With no sync
		// running, the screens are refreshed with no message.
		if (runLock.isLocked())
			stopRequested = true;
		else
			etbApplication.notifyDateChange(0);
	}

	private static ArrayList<String> readPending(Context ctx) {
		synchronized (pendingLock) {
			ArrayList<String> actions = new ArrayList<String>();
			// The list is one comma-joined string; null or empty means nothing waits.
			String s = SyncUtil.getPreferences(ctx).getString("sync_actions", null);
			if (!TextUtils.isEmpty(s))
				actions.addAll(Arrays.asList(s.split(",")));
			return actions;
		}
	}

	private static void addPending(Context ctx, String action) {
		synchronized (pendingLock) {
			// readPending takes pendingLock again; Java monitors are reentrant, so this nested
			// call does not block.
			ArrayList<String> actions = readPending(ctx);
			addSyncTopic(actions, action);
			// commit writes synchronously, so the list is stored before schedule can start a
			// reader on another thread.
			SyncUtil.getPreferences(ctx).edit().putString("sync_actions", TextUtils.join(",", actions)).commit();
		}
	}

	private static ArrayList<String> takePending(Context ctx) {
		synchronized (pendingLock) {
			// Read and clear happen under one lock, so an action added after this point stays
			// queued for the next pass.
			ArrayList<String> actions = readPending(ctx);
			SyncUtil.getPreferences(ctx).edit().remove("sync_actions").commit();
			return actions;
		}
	}

	/** One runner at a time; actions queued while it runs are taken by it or by the next one. */
	private static void runPending(Context ctx) {
		// tryLock never waits: a second runner returns at once and leaves the queue to the holder.
		while (runLock.tryLock()) {
			try {
				ArrayList<String> actions;
				// Loops until the queue stays empty, so actions added during a sync run as a
				// further performSync.
				while (!(actions = takePending(ctx)).isEmpty())
					performSync(ctx, actions);
			} finally {
				runLock.unlock();
			}
			// An action queued after the inner loop ended but before unlock would otherwise wait
			// for the next schedule, so the queue is checked again and the lock retried.
			if (readPending(ctx).isEmpty())
				break;
		}
	}

	//==========================================================================
	// One sync
	//==========================================================================

	private static class SyncFailure extends Exception {
		/**
		 * String resource of the message to show, or QUIET for none; performSync passes a positive
		 * value to notifyDateChange.
		 */
		final int messageId;
		/**
		 * True when the server asked for a new sign-in; performSync then repeats the steps with
		 * newLogin.
		 */
		final boolean loginRequest;

		SyncFailure(int messageId, String text, boolean loginRequest) {
			super(text);
			this.messageId = messageId;
			this.loginRequest = loginRequest;
		}
	}

	private static void performSync(Context ctx, List<String> actions) {
		SharedPreferences prefs = SyncUtil.getPreferences(ctx);
		// With no account set up, the screens are only refreshed.
		String account = prefs.getString("sync_account_name", null);
		boolean syncOn = prefs.getBoolean("preferences_sync_active", false);

		if (account == null) {
			etbApplication.notifyDateChange(0);
			return;
		}
		// With sync switched off only a reset still runs. The switch-off action itself also drops
		// the push registration.
		if (!syncOn && !actions.contains(RESET)) {
			if (actions.contains(PREFS_ACTIVE_CHANGE))
				FcmDeviceRegistrar.unregister(ctx);
			etbApplication.notifyDateChange(0);
			return;
		}
		// A queue holding only auto_send and c2dm_receive counts as automatic and needs
		// preferences_auto_sync_active. For example, [auto_send] with auto sync off returns
		// silently, while [auto_send, sync_now] syncs.
		boolean autoOnly = true;
		for (String action : actions)
			if (!AUTO_SEND.equals(action) && !C2DM_RECEIVE.equals(action))
				autoOnly = false;
		if (autoOnly && !prefs.getBoolean("preferences_auto_sync_active", false))
			return;

		// While the DB is locked the actions wait in etbApplication until it is unlocked.
		etbApplication.setSyncActive(true);
		boolean locked = false;
		// Every action is offered, not just the first, so each one is kept by etbApplication for
		// the run after the unlock.
		for (String action : actions)
			locked |= etbApplication.queueSyncTopic(action);
		if (locked) {
			etbApplication.setSyncActive(false);
			return;
		}

		// A stop requested before this run began must not end it.
		stopRequested = false;
		// Read before the steps set sync_first_upload_done, so the push registration below still
		// knows this run was the first upload.
		boolean firstUpload = !prefs.getBoolean("sync_first_upload_done", false);
		// Ends as 0 on success, a string id for a shown error, or QUIET (-2) for a quiet end.
		int messageId = -1;
		etbApplication.resumeListeners();
		try {
			// The inner try lets a server sign-in request retry once. A second request, or any
			// other failure, reaches the outer catch.
			try {
				syncSteps(ctx, account, actions, false);
			} catch (SyncFailure f) {
				if (!f.loginRequest)
					throw f;
				// The stored cookie has lapsed: sign in again and run the steps once more.
				syncSteps(ctx, account, actions, true);
			}
			messageId = 0;
		} catch (SyncFailure f) {
			Log.w(TAG, "sync failed: " + f.getMessage());
			messageId = f.messageId;
		} catch (Exception e) {
			Log.w(TAG, "sync failed", e);
			// Any other exception, such as a database error, is shown as a server error.
			messageId = R.string.sync_error_server;
		} finally {
			// Lowered in every case so the DB can be locked again.
			etbApplication.setSyncActive(false);
		}

		// On success the time is stored and notifyThemeChange tells the screens. On failure
		// notifyDateChange gets the message id, or 0 for a quiet end.
		if (messageId == 0) {
			prefs.edit().putLong("sync_last_success_date", System.currentTimeMillis()).commit();
			etbApplication.notifyThemeChange(true);
			// Push messages are asked for when sync is set up or switched on.
			if ((firstUpload || actions.contains(PREFS_ACTIVE_CHANGE))
					&& prefs.getString("sync_device_registration_id", null) == null)
				FcmDeviceRegistrar.register(ctx);
		} else
			etbApplication.notifyDateChange(messageId > 0 ? messageId : 0);
	}

	/** Thrown by checkStop and by steps that end the sync without an error message. */
	private static final int QUIET = -2;

	/**
	 * Called between steps and before each upload batch or download page, so a stop takes effect
	 * only there and never inside a download transaction.
	 */
	private static void checkStop() throws SyncFailure {
		if (stopRequested) {
			// Cleared when it fires, so one stop ends exactly one sync.
			stopRequested = false;
			throw new SyncFailure(QUIET, "stopped", false);
		}
	}

	private static void syncSteps(Context ctx, String account, List<String> actions, boolean newLogin) throws SyncFailure {
		SharedPreferences prefs = SyncUtil.getPreferences(ctx);
		// A missing cookie means no sign-in has happened yet; newLogin forces one after the server
		// refused the cookie.
		if (newLogin || prefs.getString("sync_auth_cookie", null) == null)
			login(ctx, account);
		checkStop();
		DataRequestFactory factory = SyncUtil.createRequestFactory(ctx, DataRequestFactory.class, false, "sync");
		// A null factory is reported as an unusable server address for this account.
		if (factory == null)
			throw new SyncFailure(R.string.sync_error_invalid_account, "bad server address", false);

		// A reset run does nothing else: no upload, download or receipts.
		if (actions.contains(RESET)) {
			resetServerData(ctx, factory, account);
			return;
		}
		// Runs on every sync, before any record moves.
		sendReaders(ctx, factory, account);
		// Every run is a first upload until one succeeds. The user's conflict choice from
		// etbSyncDbConflictDialog arrives in actions as keep_local or keep_server.
		if (!prefs.getBoolean("sync_first_upload_done", false)) {
			firstUpload(ctx, factory, account, actions);
		} else {
			// Local changes go up before the server's changes come down.
			upload(ctx, factory, account);
			checkStop();
			download(ctx, factory, account, false);
		}
		checkStop();
		// Runs after the record exchange in both branches.
		reportViewedMessages(ctx, factory, account);
	}

	private static void login(Context ctx, String account) throws SyncFailure {
		synchronized (loginLock) {
			// Set before registerSyncAccount starts the sign-in, so an outcome that comes back
			// quickly already finds a waiter.
			loginWaiting = true;
			loginResult = null;
		}
		// Called outside the lock; the outcome arrives later through sendSyncAction.
		SyncUtil.registerSyncAccount(ctx, account, true);
		synchronized (loginLock) {
			long end = System.currentTimeMillis() + LOGIN_TIMEOUT;
			// wait(500) releases loginLock and wakes at least every half second to check
			// stopRequested and the deadline, since requestStop does not notify.
			while (loginResult == null && !stopRequested && System.currentTimeMillis() < end) {
				try {
					loginLock.wait(500L);
				} catch (InterruptedException e) {
					// An interrupt ends the wait; loginResult is then still null and the sign-in
					// counts as failed.
					break;
				}
			}
			loginWaiting = false;
			// SyncUtil has already told the screens why a sign-in failed.
			if (!LOGIN_DONE.equals(loginResult))
				throw new SyncFailure(QUIET, "sign-in: " + loginResult, false);
		}
	}

	/** Fires the request (the transport answers in the calling thread) and returns its answer. */
	private static <T> T call(Request<T> request) throws SyncFailure {
		// Slot 0 holds the response. Slot 1 marks the outcome: TRUE for success, the ServerFailure
		// on failure, and null if neither callback ran.
		final Object[] answer = new Object[2];
		request.fire(new Receiver<T>() {
			@Override
			public void onSuccess(T response) {
				answer[0] = response;
				answer[1] = Boolean.TRUE;
			}

			@Override
			public void onFailure(ServerFailure error) {
				answer[1] = error;
			}
		});
		// The server message "sync_login_request" marks a lapsed sign-in, which performSync
		// retries once.
		if (answer[1] instanceof ServerFailure) {
			String message = ((ServerFailure) answer[1]).getMessage();
			throw new SyncFailure(R.string.sync_error_server, message, "sync_login_request".equals(message));
		}
		// If neither callback ran before fire returned, the call is treated as a server error
		// rather than returning null.
		if (answer[1] == null)
			throw new SyncFailure(R.string.sync_error_server, "no answer", false);
		@SuppressWarnings("unchecked")
		T response = (T) answer[0];
		return response;
	}

	/** A server answer of one record with result 1003 means the account has no valid subscription. */
	private static void checkSubscription(Context ctx, List<DataProxy> answer) throws SyncFailure {
		// Only a one-record answer is read this way; longer answers are per-record results left to
		// the caller.
		if (answer != null && answer.size() == 1 && answer.get(0).getResult() == RESULT_INVALID_SUBS)
			subscriptionRequired(ctx);
	}

	private static void subscriptionRequired(Context ctx) throws SyncFailure {
		// No prompt is shown while the status screen does its own check, or when the context is
		// not the application and so no current activity is known. The sync ends quietly either
		// way.
		if (!statusCheckActive && ctx instanceof etbApplication) {
			final Activity activity = ((etbApplication) ctx).getCurrentActivity();
			if (activity != null) {
				// Dialogs need the UI thread, and this code runs on the sync thread.
				activity.runOnUiThread(new Runnable() {
					public void run() {
						// The current activity is both the dialog's host and the launcher of the
						// product list.
						showSubscriptionPrompt(activity, activity, true, activity.getPackageName());
					}
				});
			}
		}
		throw new SyncFailure(QUIET, "subscription required", false);
	}

	/**
	 * Tells the user that sync needs a subscription; with canBuy it offers the product list,
	 * started from launcher. The package name is not needed for the plain list.
	 */
	public static void showSubscriptionPrompt(Activity activity, final Activity launcher, boolean canBuy,
			final String packageName) {
		// Returns when the activity is finishing, so no dialog is attached to an activity that is
		// going away.
		if (activity.isFinishing())
			return;
		AlertDialog.Builder builder = new AlertDialog.Builder(activity)
				.setTitle("4W Sync Subscription")
				.setMessage("Syncing with the 4W server needs a valid subscription for this account.")
				.setNegativeButton("Close", null);
		if (canBuy) {
			builder.setPositiveButton("Subscriptions", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Started from launcher, which may differ from the activity showing the
					// dialog.
					launcher.startActivity(new Intent(launcher, ProductList.class));
				}
			});
		}
		builder.show();
	}

	/** Who may read this account's records that carry no viewer list: the contacts it syncs with. */
	private static void sendReaders(Context ctx, DataRequestFactory factory, String account) throws SyncFailure {
		SQLiteDatabase db = JobQueries.getDatabase(ctx);
		// Requires tbssActive and tbssSyncActive; unlike dataViewers, no sending or viewing rights
		// are needed.
		List<String> readers = queryEmails(db, "tbssActive = 1 AND tbssSyncActive = 1", null);
		// Only a failure of the call matters; its answer is not read.
		call(factory.taskRequest().updateReaders(account, readers));
	}

	private static void firstUpload(Context ctx, DataRequestFactory factory, String account, List<String> actions)
			throws SyncFailure {
		SQLiteDatabase db = JobQueries.getDatabase(ctx);
		SharedPreferences prefs = SyncUtil.getPreferences(ctx);
		String deviceId = FcmDeviceRegistrar.getDeviceId(ctx);
		boolean keepLocal = actions.contains(KEEP_LOCAL);
		boolean keepServer = actions.contains(KEEP_SERVER);
		// Either conflict choice asks for FIRST_LOAD_ACTION_LOCK; with no choice yet the mode is
		// FIRST_LOAD_ACTION_LOCK_IF_NO_DATA, which the server may answer with a has-data result.
		int mode = keepLocal || keepServer ? ServerConsts.FIRST_LOAD_ACTION_LOCK : ServerConsts.FIRST_LOAD_ACTION_LOCK_IF_NO_DATA;
		// The transaction id as it was before this run, sent with both the lock and the release.
		String lastTrans = String.valueOf(prefs.getLong("sync_last_trans_id", 0));

		DataProxy lock = call(factory.taskRequest().firstUploadLock(deviceId, mode, lastTrans));
		int result = lock.getResult();
		if (result == ServerConsts.LOCK_FAIL_INVALID_SUBS)
			subscriptionRequired(ctx);
		// Either has-data answer means both sides may hold data. The dialog is told whether this
		// device has any jobs, and the run ends quietly until the choice returns.
		if (result == ServerConsts.LOCK_HAS_DATA || result == ServerConsts.LOCK_HAS_SETUP_DATA) {
			// The user chooses which side to keep; the choice comes back as a sync action.
			Intent intent = new Intent(ctx, etbSyncDbConflictDialog.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("etb_extra_sync_client_has_data", countRows(db, "tbtJobs") > 0);
			ctx.startActivity(intent);
			throw new SyncFailure(QUIET, "first upload conflict", false);
		}
		// Any other result is a failure, and the lock's sourceId goes only to the log text.
		if (result != ServerConsts.LOCK_OK && result != ServerConsts.LOCK_OK_AND_CONTINUE)
			throw new SyncFailure(R.string.sync_error_server, "first upload locked by " + lock.getSourceId(), false);

		// From here everything counts as unread on this device.
		prefs.edit().putLong("sync_last_trans_id", 0).commit();
		// keep_local first asks the server for a reset of this account; the answer is checked only
		// for the subscription code.
		if (keepLocal) {
			DataProxy answer = call(factory.taskRequest().reset(account, false));
			if (answer.getResult() == RESULT_INVALID_SUBS)
				subscriptionRequired(ctx);
		}
		// keep_server drops this account's own rows and pending tombstones locally and keeps rows
		// owned by others. The download below, run as a restore, then refills them from the
		// server.
		if (keepServer) {
			for (String table : SYNC_TABLES)
				db.delete(table, "ifnull(_syncOwnerContactId, 0) = 0", null);
			db.delete("tbtSyncDeleted", null, null);
		} else {
			// Otherwise every own row is marked dirty with no server id, so buildRecord sends each
			// one as NEW.
			for (String table : SYNC_TABLES)
				db.execSQL("UPDATE " + table + " SET _syncDirty = 1, _syncServerId = NULL WHERE ifnull(_syncOwnerContactId, 0) = 0");
		}
		// The release and the done flag come after upload and download. If either throws, the flag
		// stays false and the next run starts the first upload again.
		upload(ctx, factory, account);
		download(ctx, factory, account, keepServer);
		call(factory.taskRequest().firstUploadLock(deviceId, ServerConsts.FIRST_LOAD_ACTION_RELEASE, lastTrans));
		prefs.edit().putBoolean("sync_first_upload_done", true).commit();
	}

	/** Removes this account's data from the server and the other accounts' data from this device. */
	private static void resetServerData(Context ctx, DataRequestFactory factory, String account) throws SyncFailure {
		// The answer is checked only for the subscription code.
		DataProxy answer = call(factory.taskRequest().reset(account, true));
		if (answer.getResult() == RESULT_INVALID_SUBS)
			subscriptionRequired(ctx);
		SQLiteDatabase db = JobQueries.getDatabase(ctx);
		// Deletes and marks run in one transaction, so the device never keeps half-removed data.
		db.beginTransaction();
		try {
			for (String table : SYNC_TABLES) {
				// Rows of other accounts are deleted. Own rows stay and are marked to be sent
				// again as NEW.
				db.delete(table, "ifnull(_syncOwnerContactId, 0) > 0", null);
				db.execSQL("UPDATE " + table + " SET _syncDirty = 1, _syncServerId = NULL");
			}
			db.delete("tbtSyncDeleted", null, null);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		// The next download starts from the beginning.
		SyncUtil.getPreferences(ctx).edit().putLong("sync_last_trans_id", 0).commit();
		etbApplication.shutdownListeners();
	}

	/**
	 * After a restore: everything is read again from the server, and this account's rows are sent
	 * again.
	 */
	public static void resetSyncState(Context context, SQLiteDatabase db) {
		// Unlike resetServerData, the server ids are kept, so own rows go out again as UPDATE;
		// everything is read again because the transaction id is 0.
		SyncUtil.getPreferences(context).edit().putLong("sync_last_trans_id", 0).commit();
		for (String table : SYNC_TABLES)
			db.execSQL("UPDATE " + table + " SET _syncDirty = 1 WHERE ifnull(_syncOwnerContactId, 0) = 0");
	}

	//==========================================================================
	// Upload
	//==========================================================================

	private static void upload(Context ctx, DataRequestFactory factory, String account) throws SyncFailure {
		SQLiteDatabase db = JobQueries.getDatabase(ctx);
		String deviceId = FcmDeviceRegistrar.getDeviceId(ctx);
		// Computed once per upload and used for every record of the data tables.
		List<String> dataViewers = dataViewers(db, account);
		List<String> sent = new ArrayList<String>();
		// When the contacts that get this account's data change, its data goes again with the new
		// viewer list.
		SharedPreferences prefs = SyncUtil.getPreferences(ctx);
		String viewers = TextUtils.join(",", dataViewers);
		// For example, a newly allowed viewer turns "a@x" into "a@x,b@y", and all own rows of the
		// data tables are then sent again to reach them.
		if (!viewers.equals(prefs.getString("sync_data_viewers", ""))) {
			for (String table : SYNC_TABLES)
				if (isDataTable(table))
					db.execSQL("UPDATE " + table + " SET _syncDirty = 1 WHERE ifnull(_syncOwnerContactId, 0) = 0");
			prefs.edit().putString("sync_data_viewers", viewers).commit();
		}

		for (String table : SYNC_TABLES) {
			// Uuids are assigned first, so buildRecord finds a key for every row of this table.
			assignUuids(db, table);
			String pk = primaryKey(table);
			// The column list is fixed per table for the whole run, without the key and the
			// device-only columns.
			List<String> columns = uploadColumns(db, table);
			// Only some tables have _syncValueSynced; after a successful send it is copied from
			// _syncValue.
			boolean hasSyncValue = hasColumn(db, table, "_syncValueSynced");
			// A received invitation stays here until it is accepted in etbSyncWho.
			String notInvitation = "tbtSyncContactSetup".equals(table) ? " AND tbssSyncActive != 2" : "";
			// -1 starts below any row key.
			long lastId = -1;
			while (true) {
				checkStop();
				// Read in batches by key, so that rows the server refuses are passed over.
				Cursor c = db.rawQuery("SELECT * FROM " + table + " WHERE (_syncDirty = 1 OR _syncTimeChanged > _syncTimeChangedSynced)"
						+ notInvitation + " AND " + pk + " > ? ORDER BY " + pk + " LIMIT " + BATCH_SIZE, new String[] { String.valueOf(lastId) });
				// One request context per batch: the records built below are created in it and
				// sent by its updateTasks.
				DataRequest request = factory.taskRequest();
				List<DataProxy> batch = new ArrayList<DataProxy>();
				// Each entry holds the key and _syncTimeChanged as read, paired by index with
				// batch and with the server's answer.
				List<long[]> rows = new ArrayList<long[]>();
				try {
					while (c.moveToNext()) {
						batch.add(buildRecord(db, request, table, c, columns, account, deviceId, dataViewers));
						lastId = c.getLong(c.getColumnIndexOrThrow(pk));
						rows.add(new long[] { lastId, c.getLong(c.getColumnIndexOrThrow("_syncTimeChanged")) });
					}
				} finally {
					c.close();
				}
				if (batch.isEmpty())
					break;
				// The answer is matched to rows by position; extra entries on either side are
				// ignored.
				List<DataProxy> answer = call(request.updateTasks(account, batch, false));
				checkSubscription(ctx, answer);
				for (int i = 0; i < answer.size() && i < rows.size(); i++) {
					DataProxy result = answer.get(i);
					// A refused row keeps its dirty marks and is tried again in a later sync.
					if (result.getResult() != ServerConsts.RESULT_SUCCESS)
						continue;
					String[] args = { String.valueOf(rows.get(i)[0]), String.valueOf(rows.get(i)[1]) };
					ContentValues cv = new ContentValues();
					cv.put("_syncDirty", 0);
					cv.put("_syncServerId", result.getId());
					// The row is marked synced at the time it was read, not the current time.
					cv.put("_syncTimeChangedSynced", rows.get(i)[1]);
					// The status that buildRecord may have set is stored locally as well, so the
					// local row matches what was sent.
					if ("tbtChatMessages".equals(table))
						cv.put("tbcmStatus", value(batch.get(i), "tbcmStatus"));
					// Matching _syncTimeChanged skips the update when the row changed again while
					// the batch was out, so the newer change stays pending.
					db.update(table, cv, pk + " = ? AND _syncTimeChanged = ?", args);
					if (hasSyncValue)
						db.execSQL("UPDATE " + table + " SET _syncValueSynced = _syncValue WHERE " + pk + " = ?",
								new Object[] { rows.get(i)[0] });
					// The collected keys go out together in one sendC2dm call at the end.
					sent.add(result.getKeyName());
				}
			}
		}
		// Tombstones are sent after all tables, and their keys join the push list.
		uploadDeletions(ctx, factory, account, deviceId, sent);
		if (!sent.isEmpty())
			call(factory.taskRequest().sendC2dm(account, sent));
	}

	private static void uploadDeletions(Context ctx, DataRequestFactory factory, String account, String deviceId,
			List<String> sent) throws SyncFailure {
		SQLiteDatabase db = JobQueries.getDatabase(ctx);
		// These columns go with every tombstone, in this order, whatever table it came from.
		String[] extra = { "tbdlChatPartyType", "tbdlChatGroupUuid", "tbdlFilesCloudType", "tbdlFilesCloudKey" };
		// A tombstone without a record uuid is neither sent nor removed here.
		Cursor c = db.rawQuery("SELECT * FROM tbtSyncDeleted WHERE tbdlDeleteRecordUuid IS NOT NULL", null);
		try {
			// Returning inside try still closes the cursor in finally.
			if (c.getCount() == 0)
				return;
			// All tombstones go in one request, unlike the batched rows.
			DataRequest request = factory.taskRequest();
			List<DataProxy> batch = new ArrayList<DataProxy>();
			List<Long> ids = new ArrayList<Long>();
			while (c.moveToNext()) {
				DataProxy p = request.create(DataProxy.class);
				p.setKeyKind(c.getString(c.getColumnIndexOrThrow("tbdlDeleteTable")));
				p.setKeyName(c.getString(c.getColumnIndexOrThrow("tbdlDeleteRecordUuid")));
				p.setAction(ServerConsts.DELETE);
				p.setChangedBy(account);
				p.setSourceId(deviceId);
				long ownerId = c.getLong(c.getColumnIndexOrThrow("_syncOwnerContactId"));
				// A deleted row of another account is filed under that owner's email.
				if (ownerId > 0)
					p.setRemoteOwnerEmail(setupEmail(db, ownerId));
				List<String> cols = new ArrayList<String>();
				List<String> values = new ArrayList<String>();
				for (String col : extra) {
					cols.add(col);
					values.add(c.getString(c.getColumnIndexOrThrow(col)));
				}
				p.setCols(cols);
				p.setValues(values);
				batch.add(p);
				ids.add(c.getLong(c.getColumnIndexOrThrow("_id")));
			}
			List<DataProxy> answer = call(request.updateTasks(account, batch, false));
			checkSubscription(ctx, answer);
			for (int i = 0; i < answer.size() && i < ids.size(); i++) {
				// A row the server refuses (it may no longer be readable) is dropped too.
				db.delete("tbtSyncDeleted", "_id = ?", new String[] { String.valueOf(ids.get(i)) });
				if (answer.get(i).getResult() == ServerConsts.RESULT_SUCCESS)
					sent.add(answer.get(i).getKeyName());
			}
		} finally {
			c.close();
		}
	}

	private static DataProxy buildRecord(SQLiteDatabase db, DataRequest request, String table, Cursor c,
			List<String> columns, String account, String deviceId, List<String> dataViewers) {
		DataProxy p = request.create(DataProxy.class);
		p.setKeyKind(table);
		// The row's uuid is its key on the server; assignUuids has filled it in earlier.
		p.setKeyName(c.getString(c.getColumnIndexOrThrow("_syncRecordUuid")));
		// A row with a server id is sent as an update; a row never accepted, whose null id reads
		// as 0, is sent as new.
		p.setAction(c.getLong(c.getColumnIndexOrThrow("_syncServerId")) > 0 ? ServerConsts.UPDATE : ServerConsts.NEW);
		p.setChangedBy(account);
		p.setSourceId(deviceId);
		// The local schema version travels with each record.
		p.setSqliteDataVersion((long) db.getVersion());

		List<String> cols = new ArrayList<String>();
		List<String> values = new ArrayList<String>();
		for (String col : columns) {
			// getString returns every column as text whatever its SQLite type, so every value
			// travels as a string; null stays null.
			String value = c.getString(c.getColumnIndexOrThrow(col));
			// Local ids in link columns become the target row's uuid, e.g. tbjiJobId 7 is sent as
			// job 7's _syncRecordUuid.
			if (LINKS.containsKey(col))
				value = localIdToKey(db, linkTarget(col, c), value);
			cols.add(col);
			values.add(value);
		}
		p.setCols(cols);
		p.setValues(values);

		long ownerId = c.getLong(c.getColumnIndexOrThrow("_syncOwnerContactId"));
		if (ownerId > 0) {
			// Another account's row edited here goes back into that account's records.
			p.setRemoteOwnerEmail(setupEmail(db, ownerId));
			return p;
		}
		// Own rows: the viewer list starts with this account and grows by table.
		List<String> me = new ArrayList<String>();
		me.add(account);
		// A setup row is seen by this account and by the contact it is about.
		if ("tbtSyncContactSetup".equals(table)) {
			String email = c.getString(c.getColumnIndexOrThrow("tbssContactEmail"));
			if (email != null)
				me.add(email);
			p.setSysViewers(me);
		} else if ("tbtSyncContactGroups".equals(table) || ServerConsts.PRIVATE_TABLES.contains(table)) {
			p.setSysViewers(me);
		} else if ("tbtChatGroups".equals(table)) {
			// Members come from the "-"-separated tbcgMembers string, e.g. "a@x-b@y" gives a@x and
			// b@y.
			me.addAll(splitMembers(c.getString(c.getColumnIndexOrThrow("tbcgMembers"))));
			p.setSysViewers(me);
		} else if (isGroupChatRow(table, c)) {
			me.addAll(groupMembers(db, table, c));
			p.setSysViewers(me);
		} else {
			me.addAll(dataViewers);
			// A message on another account's job item goes to that account too.
			if ("tbtChatMessages".equals(table)) {
				long itemOwner = queryOwner(db, "tbtJobItems", c.getLong(c.getColumnIndexOrThrow("tbcmPartyId")));
				if (itemOwner > 0)
					addEmail(me, setupEmail(db, itemOwner));
			}
			// Data rows are sent as job viewers; the branches above set sys viewers.
			p.setJobViewers(me);
		}
		// A message of this account leaves as sent (1) to each other viewer; receipts raise it.
		if ("tbtChatMessages".equals(table) && c.isNull(c.getColumnIndexOrThrow("tbcmStatus"))
				&& sameEmail(c.getString(c.getColumnIndexOrThrow("tbcmCreatorEmail")), account)) {
			// For example, viewers [this account, a@x, b@y] give a summary with status 1 and
			// recipients a@x and b@y, each in state 1.
			ChatMsgStatusModel.StatusSummary status = new ChatMsgStatusModel.StatusSummary(null);
			status.status = 1;
			for (String viewer : me) {
				ChatMsgStatusModel.RecipientStatus recipient = new ChatMsgStatusModel.RecipientStatus(null);
				recipient.recipientId = viewer;
				recipient.state = 1;
				if (!sameEmail(viewer, account))
					status.recipients.put(viewer, recipient);
			}
			// The built status replaces the null value read from the row; upload later stores the
			// same value locally.
			values.set(cols.indexOf("tbcmStatus"), status.serialize());
			// The record gets a new list holding the changed values.
			p.setValues(new ArrayList<String>(values));
		}
		return p;
	}

	private static void addEmail(List<String> emails, String email) {
		// Keeps the order and drops null and exact duplicates; the comparison is case-sensitive,
		// unlike sameEmail.
		if (email != null && !emails.contains(email))
			emails.add(email);
	}

	/** Tables whose rows go to the contacts that get this account's data. */
	private static boolean isDataTable(String table) {
		// Setup rows, contact groups, private tables and chat groups get their own viewer lists in
		// buildRecord, so a change of data viewers does not resend them.
		return !"tbtSyncContactSetup".equals(table) && !"tbtSyncContactGroups".equals(table)
				&& !ServerConsts.PRIVATE_TABLES.contains(table) && !"tbtChatGroups".equals(table);
	}

	private static boolean isGroupChatRow(String table, Cursor c) {
		// A message is a group message when its party type equals the group ordinal; for a file,
		// ChatUtils decides.
		if ("tbtChatMessages".equals(table))
			return c.getInt(c.getColumnIndexOrThrow("tbcmPartyType")) == com.belvemex.onthejob.schema.SchemaConstants.listKindGroupOrdinal;
		if ("tbtFiles".equals(table))
			return ChatUtils.isChatRecord(table, c);
		return false;
	}

	private static List<String> groupMembers(SQLiteDatabase db, String table, Cursor c) {
		String members;
		// Messages point at their group by local _id in tbcmPartyId; files point at it by
		// tbflChatGroupUuid.
		if ("tbtChatMessages".equals(table))
			members = queryText(db, "SELECT tbcgMembers FROM tbtChatGroups WHERE _id = ?",
					c.getString(c.getColumnIndexOrThrow("tbcmPartyId")));
		else
			members = queryText(db, "SELECT tbcgMembers FROM tbtChatGroups WHERE tbcgUuid = ?",
					c.getString(c.getColumnIndexOrThrow("tbflChatGroupUuid")));
		// When no group is found the list is empty.
		return splitMembers(members);
	}

	private static List<String> splitMembers(String members) {
		List<String> list = new ArrayList<String>();
		if (members != null)
			for (String m : members.split("-"))
				if (m.length() > 0)
					list.add(m);
		return list;
	}

	/** The contacts that get this account's data: active, sending, and allowed to view. */
	private static List<String> dataViewers(SQLiteDatabase db, String account) {
		// tbssCanView must exceed CAN_VIEW_NONE, which is passed as a bound argument.
		return queryEmails(db, "tbssActive = 1 AND tbssSyncActive = 1 AND tbssSendActive = 1 AND tbssCanView > ?",
				String.valueOf(ServerConsts.CAN_VIEW_NONE));
	}

	private static List<String> queryEmails(SQLiteDatabase db, String where, String arg) {
		List<String> emails = new ArrayList<String>();
		// Reads the view tbvMySyncContactSetupRecords, not the table; addEmail drops duplicates.
		Cursor c = db.rawQuery("SELECT tbssContactEmail FROM tbvMySyncContactSetupRecords WHERE tbssContactEmail IS NOT NULL AND "
				+ where, arg == null ? null : new String[] { arg });
		while (c.moveToNext())
			addEmail(emails, c.getString(0));
		c.close();
		return emails;
	}

	private static void assignUuids(SQLiteDatabase db, String table) {
		String pk = primaryKey(table);
		// Each row without a uuid gets a fresh random one.
		Cursor c = db.rawQuery("SELECT " + pk + " FROM " + table + " WHERE _syncRecordUuid IS NULL", null);
		while (c.moveToNext())
			db.execSQL("UPDATE " + table + " SET _syncRecordUuid = ? WHERE " + pk + " = ?",
					new Object[] { IdGenerator.newId(), c.getLong(0) });
		c.close();
	}

	private static List<String> uploadColumns(SQLiteDatabase db, String table) {
		List<String> columns = new ArrayList<String>();
		// getTableColumns already drops names starting with "_"; the device-only columns and the
		// key are removed here.
		for (String col : getTableColumns(db, table, false))
			if (!LOCAL_COLUMNS.contains(col) && !col.equals(primaryKey(table)))
				columns.add(col);
		return columns;
	}

	//==========================================================================
	// Download
	//==========================================================================

	private static class ApplyState {
		/**
		 * changed marks received data rows and chatChanged received chat rows; they decide the
		 * follow-up work after the download.
		 */
		boolean changed, chatChanged;
		/**
		 * Seconds since the epoch, the same for every log row written in this download.
		 */
		long sessionId = System.currentTimeMillis() / 1000L;
		/**
		 * Permission topics gathered by DatabaseUpgrader from the records, checked before each
		 * page commits.
		 */
		HashSet<String> topics = new HashSet<String>();
	}

	/**
	 * Reads the records changed since sync_last_trans_id (all of them with restore, own uploads
	 * included) and applies them in one transaction.
	 */
	private static void download(Context ctx, DataRequestFactory factory, String account, boolean restore)
			throws SyncFailure {
		SQLiteDatabase db = JobQueries.getDatabase(ctx);
		SharedPreferences prefs = SyncUtil.getPreferences(ctx);
		String deviceId = FcmDeviceRegistrar.getDeviceId(ctx);
		ApplyState state = new ApplyState();
		// A restore reads from 0 and asks for the restore read type.
		long since = restore ? 0 : prefs.getLong("sync_last_trans_id", 0);
		int mode = restore ? ServerConsts.READ_TYPE_RESTORE : ServerConsts.READ_TYPE_NORMAL;

		List<DataProxy> records;
		do {
			checkStop();
			// since is sent both as text and as a number.
			records = call(factory.taskRequest().queryTasks(account, mode, String.valueOf(since), since, SYNC_TABLES, false));
			checkSubscription(ctx, records);
			// Sorting by SYNC_TABLES order inserts parents before the rows that link to them.
			// Unknown kinds rank -1 and come first, and the stable sort keeps the server's order
			// within a table.
			List<DataProxy> sorted = new ArrayList<DataProxy>(records);
			Collections.sort(sorted, new Comparator<DataProxy>() {
				public int compare(DataProxy a, DataProxy b) {
					return tableRank(a.getKeyKind()) - tableRank(b.getKeyKind());
				}
			});
			long maxTrans = since;
			// One editing context per page; applyRecord uses it to make received records
			// changeable.
			DataRequest editor = factory.taskRequest();
			// One transaction per page, so a quiet failure thrown inside it rolls back every row
			// of that page.
			db.beginTransaction();
			try {
				for (DataProxy p : sorted) {
					try {
						applyRecord(ctx, db, editor, account, deviceId, p, restore, state);
					} catch (RuntimeException e) {
						// A row this database cannot take is passed over; the others still apply.
						Log.w(TAG, "record " + p.getKeyKind() + " " + p.getKeyName() + " not applied", e);
					}
					// The highest transaction id seen becomes the next since, even for records
					// that were skipped; records without one leave it unchanged.
					if (p.getReadTransId() != null)
						maxTrans = Math.max(maxTrans, p.getReadTransId());
				}
				List<String> missing = new ArrayList<String>();
				// One topic without permission anywhere on the page blocks the whole page.
				for (String topic : state.topics)
					if (!Permissions.hasTopicPermissions(ctx, topic))
						missing.add(topic);
				if (!missing.isEmpty()) {
					// Nothing is kept: the records are read again once the permissions are given.
					Intent intent = new Intent(ctx, etbSyncPermissionsActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.putStringArrayListExtra("etb_extra_required_permissions", new ArrayList<String>(missing));
					ctx.startActivity(intent);
					throw new SyncFailure(QUIET, "permissions needed", false);
				}
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
			// Saved after each committed page, so a later failure does not re-read pages already
			// applied. Another page is read only when this one came back with MAX_QUERY_RECORDS or
			// more, and never for a restore.
			since = maxTrans;
			prefs.edit().putLong("sync_last_trans_id", since).commit();
		} while (records.size() >= ServerConsts.MAX_QUERY_RECORDS && !restore);

		// Runs after all pages are committed.
		if (state.chatChanged)
			ChatUtils.processC2dmQueue(ctx);
		// After any change the pending alerts are shown and etbApplication is told through
		// shutdownListeners and runExit.
		if (state.changed || state.chatChanged) {
			etbSyncNotifications.showPendingAlerts(ctx);
			etbApplication.shutdownListeners();
			etbApplication.runExit();
		}
	}

	private static int tableRank(String kind) {
		// For example, tbtSyncContactGroups ranks 0, tbtFiles 17, and an unknown or null kind -1.
		int i = kind == null ? -1 : SYNC_TABLES.indexOf(kind);
		return i < 0 ? -1 : i;
	}

	private static void applyRecord(Context ctx, SQLiteDatabase db, DataRequest editor, String account,
			String deviceId, DataProxy p, boolean restore, ApplyState state) throws SyncFailure {
		String table = p.getKeyKind();
		// A record without a table is a status answer; only the subscription code matters.
		if (table == null) {
			if (p.getResult() == RESULT_INVALID_SUBS)
				subscriptionRequired(ctx);
			return;
		}
		String owner = p.getRemoteOwnerEmail();
		boolean mine = sameEmail(owner, account);
		// A reset marker from another account removes what that account had shared; this account's
		// own marker is ignored.
		if (ServerConsts.DATA_RESET_LOG_KIND_NAME.equals(table)) {
			if (!mine)
				removeOwnerData(db, account, owner, state);
			return;
		}
		// Unknown tables and records without a key are ignored.
		if (!SYNC_TABLES.contains(table) || p.getKeyName() == null)
			return;
		// Own uploads come back from the server.
		if (!restore && mine && sameEmail(p.getChangedBy(), account) && TextUtils.equals(deviceId, p.getSourceId()))
			return;

		// Stays 0 for own records; for another account's, it becomes the id of this account's
		// setup row about that account.
		long ownerId = 0;
		if (!mine) {
			// Another account's contact groups and private rows are never taken.
			if ("tbtSyncContactGroups".equals(table) || ServerConsts.PRIVATE_TABLES.contains(table))
				return;
			// setup holds {id, tbssSyncActive, tbssReceiveActive}, as findSetup returns it.
			long[] setup = findSetup(db, owner);
			// An unknown account's setup row creates an invitation with tbssSyncActive 2. A known
			// account switched off (0) is dropped, and any other state takes the row.
			if ("tbtSyncContactSetup".equals(table)) {
				// Only the other account's setup row about this account matters here.
				if (!sameEmail(value(p, "tbssContactEmail"), account))
					return;
				if (setup == null)
					setup = addInvitation(db, owner);
				else if (setup[1] == 0)
					return;
			} else {
				// Data rows need sync active (1) and receiving on (1); chat rows need only sync
				// active. For example, setup {5, 1, 0} takes messages but not jobs.
				boolean chat = "tbtChatGroups".equals(table) || "tbtChatMessages".equals(table);
				if (setup == null || setup[1] != 1 || (!chat && setup[2] != 1))
					return;
			}
			// Every row taken from this account is owned by its setup row id.
			ownerId = setup[0];
			// Already applied: a record read again after a setup change.
			if (p.getReadTransId() != null && queryId(db, "SELECT _id FROM tbtSyncLog WHERE tbslRecordUuid = ? AND tbslServerTransId = ?",
					p.getKeyName(), String.valueOf(p.getReadTransId())) > 0)
				return;
		}

		// edit makes the received proxy changeable so DatabaseUpgrader can rewrite its columns for
		// this database; a RESULT_SINGLE_FAIL afterwards drops the record.
		DataProxy record = editor.edit(p);
		SharedPreferences prefs = SyncUtil.getPreferences(ctx);
		DatabaseUpgrader.upgradeSyncData(ctx, db, record, prefs.getBoolean("sync_first_upload_done", false), state.topics);
		if (record.getResult() == ServerConsts.RESULT_SINGLE_FAIL)
			return;

		String pk = primaryKey(table);
		// The uuid finds an existing row; 0 means there is none.
		long localId = queryId(db, "SELECT " + pk + " FROM " + table + " WHERE _syncRecordUuid = ?", p.getKeyName());
		if (localId == 0 && "tbtChatGroups".equals(table)) {
			// The two sides of a direct chat make a group each, with the same tbcgUuid.
			if (queryId(db, "SELECT _id FROM tbtChatGroups WHERE tbcgUuid = ?", value(p, "tbcgUuid")) > 0)
				return;
		}
		String[] idArg = { String.valueOf(localId) };
		String change;
		String logText = null;
		long jobId = 0;
		// A delete of a row that is not here is ignored. Otherwise the row's log text and job are
		// read before it goes.
		if (ServerConsts.DELETE.equals(p.getAction())) {
			if (localId == 0)
				return;
			Cursor old = db.rawQuery("SELECT * FROM " + table + " WHERE " + pk + " = ?", idArg);
			if (old.moveToFirst()) {
				logText = logText(old, table);
				jobId = jobIdOf(old, table, localId);
			}
			old.close();
			SyncDatabase.deleteSynced(ctx, db, table, pk + " = ?", idArg, false, false);
			change = ServerConsts.DELETE;
		} else {
			// Columns the table lacks, device-only columns and the key are dropped, and link
			// columns become local ids.
			ContentValues cv = takeValues(db, table, record.getCols(), record.getValues());
			cv.put("_syncServerId", p.getId());
			cv.put("_syncRecordUuid", p.getKeyName());
			cv.put("_syncDirty", 0);
			// Zeroed time marks keep the row clean, so a row just read from the server is not sent
			// back.
			cv.put("_syncTimeChanged", 0);
			cv.put("_syncTimeChangedSynced", 0);
			// Another account's setup row is about this account, so its email becomes this
			// account's and the owner's email is kept in _syncOwnerEmail.
			if ("tbtSyncContactSetup".equals(table) && !mine) {
				// Kept under the names that SyncStatusFragment joins on.
				cv.put("tbssContactEmail", account);
				cv.put("_syncOwnerEmail", setupEmail(db, ownerId));
			}
			// A new row takes the owner as both owner and creator; both are 0 for own rows.
			if (localId == 0) {
				cv.put("_syncOwnerContactId", ownerId);
				cv.put("_syncCreatorContactId", ownerId);
				// A message from someone else arrives unread with an alert pending; this account's
				// own messages from another device leave these columns unset.
				if ("tbtChatMessages".equals(table) && !sameEmail(cv.getAsString("tbcmCreatorEmail"), account)) {
					cv.put("tbcmViewed", 0);
					cv.put("tbcmAlertState", 1);
				}
				// The transaction id is also stored as the message's server time.
				if ("tbtChatMessages".equals(table) && p.getReadTransId() != null)
					cv.put("tbcmServerTime", p.getReadTransId());
				localId = SyncDatabase.insertSynced(ctx, db, table, null, cv, false, false);
				// The new id is needed for the log rows below.
				idArg[0] = String.valueOf(localId);
				change = ServerConsts.NEW;
			} else {
				// A change made here and not yet sent wins; it goes to the server next.
				if (queryId(db, "SELECT " + pk + " FROM " + table + " WHERE " + pk
						+ " = ? AND (_syncDirty = 1 OR _syncTimeChanged > _syncTimeChangedSynced)", idArg[0]) > 0)
					return;
				// Only the columns in cv change, so device-only columns keep their local values.
				SyncDatabase.updateSynced(ctx, db, table, cv, pk + " = ?", idArg, false, false);
				change = ServerConsts.UPDATE;
			}
			// Read back after writing, so the log text and the job come from the stored row.
			Cursor row = db.rawQuery("SELECT * FROM " + table + " WHERE " + pk + " = ?", idArg);
			if (row.moveToFirst()) {
				logText = logText(row, table);
				jobId = jobIdOf(row, table, localId);
				// A job item with tbjiSeqNum 0 gets no display row.
				if ("tbtJobItems".equals(table) && row.getLong(row.getColumnIndexOrThrow("tbjiSeqNum")) == 0)
					logText = null;
			}
			row.close();
		}

		// Chat rows are neither logged nor counted as data changes.
		if ("tbtChatGroups".equals(table) || "tbtChatMessages".equals(table)) {
			state.chatChanged = true;
			return;
		}
		state.changed = true;
		// Own rows changed by this account, e.g. from another device or a restore, count as
		// changes but write no log.
		if (mine && sameEmail(p.getChangedBy(), account))
			return;
		// 0 when this account made the change; otherwise the setup id of whoever did, or 0 if that
		// account is unknown.
		long changedById = sameEmail(p.getChangedBy(), account) ? 0 : setupId(db, p.getChangedBy());
		writeLog(db, table, p, change, changedById, ownerId, state.sessionId);
		// A deleted row links to id 0, since it no longer exists.
		if (LOG_TEXT_COLUMNS.containsKey(table) && logText != null)
			writeLogDisplay(db, table, p, change, changedById, ownerId, ServerConsts.DELETE.equals(change) ? 0 : localId,
					jobId, logText);
	}

	/** The values of a received record that this table holds, with record keys made local ids. */
	private static ContentValues takeValues(SQLiteDatabase db, String table, List<String> cols, List<String> values) {
		// Local column names without the "_" columns; the caller sets the received sync columns
		// itself.
		List<String> local = getTableColumns(db, table, false);
		// Keyed by name so a "=column" link can read the name column of the same record; a
		// repeated column keeps its last value.
		HashMap<String, String> row = new HashMap<String, String>();
		for (int i = 0; i < cols.size() && i < values.size(); i++)
			row.put(cols.get(i), values.get(i));
		ContentValues cv = new ContentValues();
		for (Map.Entry<String, String> e : row.entrySet()) {
			String col = e.getKey();
			if (!local.contains(col) || LOCAL_COLUMNS.contains(col) || col.equals(primaryKey(table)))
				continue;
			String value = e.getValue();
			if (LINKS.containsKey(col)) {
				String target = LINKS.get(col);
				if (target.startsWith("="))
					target = linkTable(target.substring(1), row.get(target.substring(1)));
				// A key with no local row yet becomes null, so the link is left empty.
				value = keyToLocalId(db, target, value);
			}
			cv.put(col, value);
		}
		return cv;
	}

	/** Drops what an account that reset its sync data had shared with this one. */
	private static void removeOwnerData(SQLiteDatabase db, String account, String owner, ApplyState state) {
		// An account with no setup row here shared nothing with this one.
		long[] setup = findSetup(db, owner);
		if (setup == null)
			return;
		String[] arg = { String.valueOf(setup[0]) };
		// The setup row itself is kept, so the link between the two accounts survives the reset.
		for (String table : SYNC_TABLES)
			if (!"tbtSyncContactSetup".equals(table))
				db.delete(table, "_syncOwnerContactId = ?", arg);
		state.changed = true;
	}

	/** A setup row for an account that invited this one: tbssSyncActive 2 until accepted in etbSyncWho. */
	private static long[] addInvitation(SQLiteDatabase db, String email) {
		ContentValues cv = new ContentValues();
		cv.put("tbssContactEmail", email);
		// Initials are the first two characters upper-cased, e.g. "ab@x" gives "AB".
		cv.put("tbssContactInitials", email.substring(0, Math.min(2, email.length())).toUpperCase(Locale.ENGLISH));
		cv.put("tbssSyncActive", 2);
		cv.put("tbssReceiveActive", 0);
		cv.put("tbssSendActive", 0);
		cv.put("_syncOwnerContactId", 0);
		cv.put("_syncDirty", 0);
		cv.put("_syncRecordUuid", IdGenerator.newId());
		// Inserted directly with _syncDirty 0; upload also skips setup rows with tbssSyncActive 2.
		long id = db.insert("tbtSyncContactSetup", null, cv);
		return new long[] { id, 2, 0 };
	}

	private static void writeLog(SQLiteDatabase db, String table, DataProxy p, String change, long changedById,
			long ownerId, long sessionId) {
		ContentValues cv = new ContentValues();
		// applyRecord checks tbslRecordUuid together with tbslServerTransId to skip a record it
		// has already applied.
		cv.put("tbslServerTransId", p.getReadTransId());
		cv.put("tbslTableName", table);
		cv.put("tbslRecordUuid", p.getKeyName());
		cv.put("tbslChangeType", change);
		cv.put("tbslChangedByContactId", changedById);
		cv.put("_syncOwnerContactId", ownerId);
		cv.put("tbslSessionId", sessionId);
		db.insert("tbtSyncLog", null, cv);
	}

	private static void writeLogDisplay(SQLiteDatabase db, String table, DataProxy p, String change,
			long changedById, long ownerId, long linkedId, long jobId, String text) {
		ContentValues cv = new ContentValues();
		// Without a transaction id, the current time in milliseconds is used.
		cv.put("tbsdServerTransId", p.getReadTransId() != null ? p.getReadTransId() : System.currentTimeMillis());
		cv.put("tbsdTableName", table);
		cv.put("tbsdLinkedTableName", table);
		cv.put("tbsdLinkedTableId", linkedId);
		cv.put("tbsdJobId", jobId);
		cv.put("tbsdChangeType", change);
		cv.put("tbsdChangedByContactId", changedById);
		cv.put("tbsdText1", text);
		// For rows under a job, the job's description becomes the second text.
		if (jobId > 0 && !"tbtJobs".equals(table))
			cv.put("tbsdText2", queryText(db, "SELECT tbjbDescription FROM tbtJobs WHERE _id = ?", String.valueOf(jobId)));
		String type = value(p, "tbtsType");
		// A task type of three digits starting with 1, e.g. "104", files the entry under
		// tbtActionNotes.
		if ("tbtTasks".equals(table) && type != null && type.matches("1[0-9][0-9]"))
			cv.put("tbsdTableSubName", "tbtActionNotes");
		cv.put("tbsdViewed", 0);
		cv.put("tbsdAlertState", 1);
		cv.put("_syncOwnerContactId", ownerId);
		db.insert("tbtSyncLogDisplay", null, cv);
	}

	private static String logText(Cursor row, String table) {
		String col = LOG_TEXT_COLUMNS.get(table);
		if (col == null)
			return null;
		// Schedule rows show a fixed text instead of their planned start date.
		if ("tbtSchedule".equals(table))
			return "Schedule";
		String text = row.getString(row.getColumnIndexOrThrow(col));
		// A table listed in LOG_TEXT_COLUMNS always gives a text, with "" for null, so a display
		// row is written.
		return text != null ? text : "";
	}

	private static long jobIdOf(Cursor row, String table, long localId) {
		if ("tbtJobs".equals(table))
			return localId;
		String col = JOB_COLUMNS.get(table);
		// A job row is its own job; tables without a job column give 0.
		return col == null ? 0 : row.getLong(row.getColumnIndexOrThrow(col));
	}

	/** Reports the chat messages of others viewed here, so that their senders see them as read. */
	private static void reportViewedMessages(Context ctx, DataRequestFactory factory, String account) throws SyncFailure {
		SQLiteDatabase db = JobQueries.getDatabase(ctx);
		// Selects messages of others that were viewed here and not yet reported; the creator match
		// ignores case.
		Cursor c = db.rawQuery("SELECT _id, _syncRecordUuid FROM tbtChatMessages WHERE tbcmViewed = 1"
				+ " AND _syncViewedSynced = 0 AND _syncRecordUuid IS NOT NULL AND lower(tbcmCreatorEmail) != lower(?)",
				new String[] { account });
		List<String> ids = new ArrayList<String>();
		List<String> uuids = new ArrayList<String>();
		while (c.moveToNext()) {
			ids.add(c.getString(0));
			uuids.add(c.getString(1));
		}
		c.close();
		if (uuids.isEmpty())
			return;
		// All uuids go in one comma-joined call. Rows are marked only after it succeeds, so a
		// failure reports them again next time.
		call(factory.taskRequest().reportChatMsgViewed(account, TextUtils.join(",", uuids)));
		for (String id : ids)
			db.execSQL("UPDATE tbtChatMessages SET _syncViewedSynced = 1 WHERE _id = ?", new Object[] { id });
	}

	//==========================================================================
	// Keys and lookups
	//==========================================================================

	/** The table a link column of this row points at. */
	private static String linkTarget(String col, Cursor c) {
		// For example, tbflTableId with tbflTableName "tbtNotes" points at tbtNotes.
		String target = LINKS.get(col);
		if (!target.startsWith("="))
			return target;
		String nameCol = target.substring(1);
		return linkTable(nameCol, c.getString(c.getColumnIndexOrThrow(nameCol)));
	}

	private static String linkTable(String nameCol, String name) {
		if ("tbcmPartyType".equals(nameCol)) {
			// The party type is a number that ChatUtils maps to a table; a non-number gives null,
			// and the value is then left as it is.
			if (!AppUtils.isNumeric(name))
				return null;
			return ChatUtils.getTableForPartyType(Integer.parseInt(name));
		}
		return name;
	}

	/** A local row id as the record key the other devices know it by; other values stay. */
	private static String localIdToKey(SQLiteDatabase db, String table, String value) {
		// Values that are not positive numbers, or that point outside the synced tables, pass
		// through unchanged.
		if (table == null || !SYNC_TABLES.contains(table) || !AppUtils.isNumeric(value) || Long.parseLong(value) <= 0)
			return value;
		String pk = primaryKey(table);
		String key;
		// Chat groups are keyed by tbcgUuid, which both sides of a direct chat share.
		if ("tbtChatGroups".equals(table))
			key = queryText(db, "SELECT tbcgUuid FROM tbtChatGroups WHERE _id = ?", value);
		else {
			key = queryText(db, "SELECT _syncRecordUuid FROM " + table + " WHERE " + pk + " = ?", value);
			// A target row that exists but has no uuid yet gets one now, so the link and that row
			// carry the same key once both are sent.
			if (key == null && queryId(db, "SELECT " + pk + " FROM " + table + " WHERE " + pk + " = ?", value) > 0) {
				key = IdGenerator.newId();
				db.execSQL("UPDATE " + table + " SET _syncRecordUuid = ? WHERE " + pk + " = ?", new Object[] { key, value });
			}
		}
		// When no target row exists, the local id itself is sent.
		return key != null ? key : value;
	}

	/** A record key as the local row id; a key with no local row gives null. */
	private static String keyToLocalId(SQLiteDatabase db, String table, String key) {
		// A numeric key is kept as it is.
		if (table == null || !SYNC_TABLES.contains(table) || key == null || AppUtils.isNumeric(key))
			return key;
		long id;
		if ("tbtChatGroups".equals(table))
			id = queryId(db, "SELECT _id FROM tbtChatGroups WHERE tbcgUuid = ?", key);
		else
			id = queryId(db, "SELECT " + primaryKey(table) + " FROM " + table + " WHERE _syncRecordUuid = ?", key);
		return id > 0 ? String.valueOf(id) : null;
	}

	private static String primaryKey(String table) {
		// tbtXref keys on tbxrId; every other table keys on _id.
		return "tbtXref".equals(table) ? "tbxrId" : "_id";
	}

	private static String value(DataProxy p, String col) {
		List<String> cols = p.getCols();
		int i = cols == null ? -1 : cols.indexOf(col);
		// null when the record lacks the column.
		return i < 0 ? null : p.getValues().get(i);
	}

	private static boolean sameEmail(String a, String b) {
		// Ignores case and surrounding spaces; a null on either side gives false.
		return a != null && b != null && a.trim().equalsIgnoreCase(b.trim());
	}

	/** This account's setup row for the email: {id, tbssSyncActive, tbssReceiveActive}, or null. */
	private static long[] findSetup(SQLiteDatabase db, String email) {
		if (email == null)
			return null;
		Cursor c = db.rawQuery("SELECT _id, tbssSyncActive, tbssReceiveActive FROM tbvMySyncContactSetupRecords"
				+ " WHERE lower(tbssContactEmail) = lower(?) ORDER BY tbssSyncActive = 1 DESC", new String[] { email });
		long[] setup = c.moveToFirst() ? new long[] { c.getLong(0), c.getLong(1), c.getLong(2) } : null;
		c.close();
		return setup;
	}

	private static long setupId(SQLiteDatabase db, String email) {
		long[] setup = findSetup(db, email);
		return setup == null ? 0 : setup[0];
	}

	private static String setupEmail(SQLiteDatabase db, long setupId) {
		return queryText(db, "SELECT tbssContactEmail FROM tbtSyncContactSetup WHERE _id = ?", String.valueOf(setupId));
	}

	private static long queryOwner(SQLiteDatabase db, String table, long id) {
		if (table == null || !SYNC_TABLES.contains(table))
			return 0;
		return queryId(db, "SELECT ifnull(_syncOwnerContactId, 0) FROM " + table + " WHERE " + primaryKey(table) + " = ?",
				String.valueOf(id));
	}

	private static long queryId(SQLiteDatabase db, String sql, String... args) {
		// A null argument cannot be bound, so it counts as no row.
		for (String arg : args)
			if (arg == null)
				return 0;
		Cursor c = db.rawQuery(sql, args);
		// 0 when nothing is found, which callers treat as none.
		long id = c.moveToFirst() ? c.getLong(0) : 0;
		c.close();
		return id;
	}

	private static String queryText(SQLiteDatabase db, String sql, String arg) {
		if (arg == null)
			return null;
		Cursor c = db.rawQuery(sql, new String[] { arg });
		String text = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		return text;
	}

	private static int countRows(SQLiteDatabase db, String table) {
		Cursor c = db.rawQuery("SELECT count(*) FROM " + table, null);
		int n = c.moveToFirst() ? c.getInt(0) : 0;
		c.close();
		return n;
	}

	private static boolean hasColumn(SQLiteDatabase db, String table, String col) {
		return getTableColumns(db, table, true).contains(col);
	}

	/** The table's column names; without withSyncColumns, "_id" and the "_sync" columns are left out. */
	public static List<String> getTableColumns(SQLiteDatabase db, String table, boolean withSyncColumns) {
		List<String> columns = new ArrayList<String>();
		Cursor c = db.rawQuery("PRAGMA table_info(" + table + ")", null);
		int nameIdx = c.getColumnIndex("name");
		while (c.moveToNext()) {
			String name = c.getString(nameIdx);
			// Every name starting with "_" is left out, not only _id and the _sync columns.
			if (withSyncColumns || !name.startsWith("_"))
				columns.add(name);
		}
		c.close();
		return columns;
	}

	/**
	 * The owner of a row that has none yet: the owner of its job, or of an xref's master row;
	 * otherwise this account (0).
	 */
	public static long findOwnerContactId(SQLiteDatabase db, Cursor cursor, String table) {
		// Rows under a job take their job's owner, e.g. a task in a job owned by setup 3 gets 3.
		String jobCol = JOB_COLUMNS.get(table);
		if (jobCol != null)
			return queryOwner(db, "tbtJobs", cursor.getLong(cursor.getColumnIndexOrThrow(jobCol)));
		if ("tbtXref".equals(table))
			return queryOwner(db, cursor.getString(cursor.getColumnIndexOrThrow("tbxrMasterName")),
					cursor.getLong(cursor.getColumnIndexOrThrow("tbxrMasterId")));
		return 0;
	}
}
