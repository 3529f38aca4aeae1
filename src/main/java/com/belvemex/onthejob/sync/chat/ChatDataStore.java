/*
 * Reads and writes chat groups and chat messages in the local sync database, and deletes the media
 * files stored for a chat record. Group rows hold their members and admins as single dash-joined
 * strings, which getChatGroupAdmins splits back into a list. Most writes go through SyncDatabase's
 * synced insert, update and delete helpers, but markChatViewedAsync and clearPendingAlerts change
 * message rows directly. markChatViewedAsync updates rows on a low-priority background thread and
 * then posts alert and sync work to the caller's Handler. deleteChatData removes a record's files
 * before its message row.
 */
package com.belvemex.onthejob.sync.chat;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.text.TextUtils;

import com.belvemex.onthejob.JobQueries;
import com.belvemex.onthejob.SyncDatabase;
import com.belvemex.onthejob.AppUtils;
import com.belvemex.onthejob.permissions.Permissions;
import com.belvemex.onthejob.schema.SchemaConstants;
import com.belvemex.onthejob.sync.SyncUtil;
import com.belvemex.onthejob.sync.etbSyncNotifications;
import com.belvemex.onthejob.sync.etbSyncService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ChatDataStore {
	private static String logTag = "EtbChatDbHandler";

	/**
	 * Each record gets its own subfolder under these roots, resolved with
	 * AppUtils.getRecordDirPath. deleteChatFiles picks the job-item roots or the chat roots.
	 */
	public static final String jobItemsVoiceDir = AppUtils.getAppDataDirectory() + "/data/media/voice/jobitemschat/";
	public static final String chatVoiceDir = AppUtils.getAppDataDirectory() + "/data/media/voice/chat/";

	public static final String jobItemsPictureDir =
			AppUtils.getAppDataDirectory() + "/data/media/pictures/jobitemschat/";
	public static final String chatPictureDir = AppUtils.getAppDataDirectory() + "/data/media/pictures/chat/";

	public static final String jobItemsFileDir = AppUtils.getAppDataDirectory() + "/data/files/jobitemschat/";

	public static final String chatFileDir = AppUtils.getAppDataDirectory() + "/data/files/chat/";

	/**
	 * A null admins column gives an empty list. "a-b" gives ["a", "b"].
	 */
	public static ArrayList<String> getChatGroupAdmins(Context context, long chatGroupId) {
		SQLiteDatabase db = JobQueries.getDatabase(context);
		String admins = JobQueries.queryStringById(db, "tbtChatGroups",
				"tbcgAdmins", chatGroupId);
		// Copies into a new ArrayList because Arrays.asList is fixed-size, so callers can add or
		// remove admins.
		return admins == null ? new ArrayList<String>() : new ArrayList<>(
				Arrays.asList(admins.split("-")));
	}

	public static long createChatGroup(Context context, int kind, String name, List<String> members,
									   List<String> admins) {
		// Passes null for both keys, so the uuid is whatever ChatUtils.buildDirectChatKey builds
		// for this kind with no keys.
		return createChatGroupWithUuid(context, kind, name, members, admins, null, null);
	}

	public static long createChatGroupWithUuid(Context context, int kind, String name, List<String> members,
											   List<String> admins,
											   String key1, String key2) {
		SQLiteDatabase db = JobQueries.getDatabase(context);

		ContentValues cv = new ContentValues();
		cv.put("tbcgType", kind);
		cv.put("tbcgUuid", ChatUtils.buildDirectChatKey(kind, key1, key2));

		// Only group chats store a name. Direct chats leave tbcgName unset.
		if (kind == SchemaConstants.contactKindGroupOrdinal) {
			cv.put("tbcgName", name);
		}
		// The separator must stay "-" to match the split in getChatGroupAdmins.
		cv.put("tbcgMembers", TextUtils.join("-", members));
		cv.put("tbcgAdmins", TextUtils.join("-", admins));

		return SyncDatabase.insertSynced(context, db, "tbtChatGroups", null, cv, true, false, false);
	}

	/**
	 * Both strings must already be dash-joined, because they are stored exactly as given.
	 */
	public static long updateChatGroupMembersAndAdmins(Context context, long id, String members,
													   String admins) {
		SQLiteDatabase db = JobQueries.getDatabase(context);
		ContentValues cv = new ContentValues();
		cv.put("tbcgMembers", members);
		cv.put("tbcgAdmins", admins);
		String where = "_id=" + id;
		return SyncDatabase.updateSynced(context, db, "tbtChatGroups", cv, where, null, true, false, false);
	}

	public static long updateChatGroupAdmins(Context context, long id, String admins) {
		SQLiteDatabase db = JobQueries.getDatabase(context);
		ContentValues cv = new ContentValues();
		cv.put("tbcgAdmins", admins);
		String where = "_id=" + id;
		return SyncDatabase.updateSynced(context, db, "tbtChatGroups", cv, where, null, true, false, false);
	}

	public static long renameChatGroup(Context context, long id, String name) {
		SQLiteDatabase db = JobQueries.getDatabase(context);
		ContentValues cv = new ContentValues();
		cv.put("tbcgName", name);
		String where = "_id=" + id;
		return SyncDatabase.updateSynced(context, db, "tbtChatGroups", cv, where, null, true, false, false);
	}

	/**
	 * Logs a group event as a message row with content type 0, created by the sync account. It is
	 * stored already viewed and with alert state 3, the value clearPendingAlerts gives cleared
	 * alerts, so it raises no pending alert.
	 */
	public static void insertChatEvent(Context context, int eventType, SchemaConstants.ListKind listKind, long id,
			String onEmail) {
		SQLiteDatabase db = JobQueries.getDatabase(context);
		ContentValues cv = new ContentValues();
		cv.put("tbcmPartyType", listKind.ordinal());
		cv.put("tbcmPartyId", id);
		cv.put("tbcmMessageType", eventType);
		cv.put("tbcmContentType", 0);
		cv.put("tbcmCreatorEmail", SyncUtil.getSyncAccountName(context));
		cv.put("tbcmActOnEmail", onEmail);
		cv.put("tbcmTime", System.currentTimeMillis());
		cv.put("tbcmViewed", 1);
		cv.put("tbcmAlertState", 3);
		SyncDatabase.insertSynced(context, db, "tbtChatMessages", null, cv, true, false, false);
	}

	public static void markChatViewedAsync(final Context context, final Handler h,
										   final SchemaConstants.ListKind listKind, final long id) {
		Thread t = new Thread() {
			@Override
			public void run() {
				SQLiteDatabase db = JobQueries.getDatabase(context);
				// The WHERE clause only touches rows that are not yet viewed or that still have an
				// alert state. Calling this again for an already-read chat therefore changes
				// nothing.
				String partyClause = "tbcmPartyType = " + listKind.ordinal() + " AND "
						+ "tbcmPartyId = " + id;

			// The viewed time is only set on the first transition to viewed.
			db.execSQL("UPDATE tbtChatMessages SET " +
					"tbcmViewed = 1, " +
					"tbcmAlertState = 0, " +
					"tbcmViewedTime = (CASE WHEN " +
						"tbcmViewedTime=0 THEN " + System.currentTimeMillis() +
						" ELSE tbcmViewedTime END) " +
					"WHERE " + partyClause + " AND (" +
						"tbcmViewed != 1 OR " +
						"tbcmAlertState != 0" +
					")");

				// Runs on the Handler's thread only after the update has finished, so the alert
				// refresh and the viewed report see the new state.
				h.post(new Runnable() {
					public void run() {
						etbSyncNotifications.showPendingAlerts(context);
						etbSyncService.startSyncAction(context, "etb_extra_sync_action_chat_report_viewed");
					}
				});
			}
		};

		// Low priority keeps this bookkeeping from competing with foreground work.
		t.setPriority(Thread.MIN_PRIORITY);
		t.start();
	}

	/**
	 * Moves only alerts in state 1 or 2 to 3. It writes directly, bypassing the synced helpers,
	 * and returns true when at least one row changed.
	 */
	public static boolean clearPendingAlerts(Context context, SchemaConstants.ListKind listKind, long id) {
		SQLiteDatabase db = JobQueries.getDatabase(context);
		ContentValues cv = new ContentValues();
		cv.put("tbcmAlertState", 3);
		String where = "tbcmPartyType = " + listKind.ordinal() + " AND " +
			"tbcmPartyId = " + id + " AND " +
			"tbcmAlertState IN(1,2)";
		int num = db.update("tbtChatMessages", cv, where, null);
		return num > 0;
	}

	/**
	 * The same id names both the file folders and the message row's _id. Files go first, and the
	 * row is deleted even if file deletion was skipped.
	 */
	public static void deleteChatData(Context context, int listKind, long id, boolean byUser) {
		deleteChatFiles(context, listKind, id);
		deleteChatMessage(context, id, byUser);
	}

	private static void deleteChatMessage(Context context, long id, boolean byUser) {
		SQLiteDatabase db = JobQueries.getDatabase(context);
		SyncDatabase.deleteSynced(context, db, "tbtChatMessages",
				"_id = " + id, (String[]) null, byUser);
	}

	/**
	 * Without external-storage permission nothing is deleted and no error is reported.
	 */
	public static void deleteChatFiles(Context context, int listKind, long id) {
		if (Permissions.hasTopicPermissions(context, "perm_topic_external_storage")) {
			// Job-item records use the jobitemschat folders. Every other list kind uses the chat
			// folders.
			boolean isJobItem = listKind == SchemaConstants.listKindJobItemOrdinal;
			AppUtils.deleteExternalFileForced(context, AppUtils.getRecordDirPath(isJobItem ? jobItemsVoiceDir : chatVoiceDir,
					id), false, true);
			AppUtils.deleteExternalFileForced(context, AppUtils.getRecordDirPath(isJobItem ? jobItemsPictureDir : chatPictureDir,
					id), false, true);
			AppUtils.deleteExternalFileForced(context, AppUtils.getRecordDirPath(isJobItem ? jobItemsFileDir : chatFileDir,
					id), false, true);
		}
	}
}
