package com.belvemex.onthejob.sync.chat;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Rect;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.View;

import com.belvemex.onthejob.JobQueries;
import com.belvemex.onthejob.SyncDatabase;
import com.belvemex.onthejob.etbApplication;
import com.belvemex.onthejob.permissions.Permissions;
import com.belvemex.onthejob.schema.ChatMsgStatusModel;
import com.belvemex.onthejob.schema.IdGenerator;
import com.belvemex.onthejob.schema.SchemaConstants;
import com.belvemex.onthejob.sync.etbSyncNotifications;
import com.belvemex.onthejob.sync.etbSyncService;
import com.belvemex.onthejob.sync.SyncUtil;
import com.belvemex.onthejob.sync.shared.DataProxy;
import com.belvemex.onthejob.sync.shared.ServerConsts;
import com.belvemex.onthejob.sync.shared.ServerUtils;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class ChatUtils {
	private static String logTag = "EtbChatUtils";

	// Falls back to the file table's party type column when the message column is absent
	public static String getPartyTable(Cursor cAny) {
		int listKindCol = cAny.getColumnIndex("tbcmPartyType");

		if (listKindCol < 0) {
			listKindCol = cAny.getColumnIndex("tbflChatPartyType");
		}

		if (listKindCol < 0) {
			return null;
		}

		return ChatUtils.getTableForPartyType(cAny.getInt(listKindCol));
	}

	/**
	 * Only group and job item party types map to a table; every other value gives null.
	 */
	public static String getTableForPartyType(int partyType) {
		if (partyType == SchemaConstants.listKindGroupOrdinal) {
			return "tbtChatGroups";
		} else if (partyType == SchemaConstants.listKindJobItemOrdinal) {
			return "tbtJobItems";
		}

		return null;
	}

	public static String getGroupUuidForMessage(Context context, long id) {
		SQLiteDatabase db = JobQueries.getDatabase(context);
		String groupUuid = null;

		Cursor cMessage = JobQueries.queryById(db, "tbtChatMessages", id);

		// A missing message leaves the result null, as does a message whose party is not a group.
		if (cMessage.moveToFirst()) {
			int listKind = cMessage.getInt(cMessage.getColumnIndexOrThrow("tbcmPartyType"));
			if (listKind == SchemaConstants.listKindGroupOrdinal) {
				long partyId = cMessage.getLong(cMessage.getColumnIndexOrThrow("tbcmPartyId"));
				groupUuid = JobQueries.queryStringById(db, "tbtChatGroups", "tbcgUuid", partyId);
			}
		}

		cMessage.close();

		return groupUuid;
	}

	public static boolean isJobItemMessage(Cursor message) {
		int partyType =
			message.getInt(message.getColumnIndexOrThrow("tbcmPartyType"));

		return partyType == SchemaConstants.listKindJobItemOrdinal;
	}

	public static boolean isChatRecord(String table, Cursor record) {
		if ("tbtChatGroups".equals(table)) {
			return true;
		}

		if ("tbtChatMessages".equals(table)) {
			int col = record.getColumnIndexOrThrow("tbcmPartyType");
			return record.getInt(col) == SchemaConstants.listKindGroupOrdinal;
		}

		if ("tbtFiles".equals(table)) {
			int col = record.getColumnIndexOrThrow("tbflChatPartyType");
			// The file table's party type is compared as text, so the column is read as a string
			// rather than an int.
			return String.valueOf(SchemaConstants.listKindGroupOrdinal).equals(record.getString(col));
		}

		return false;
	}

	public static boolean isPureChatProxy(DataProxy proxy) {
		return ServerUtils.isPureChatRecord(proxy.getKeyKind(), proxy.getCols(), proxy.getValues());
	}

	/**
	 * True when the email is a whole entry of the dash-joined list (the list is not split, because
	 * an email may itself hold a dash). A null list contains nothing.
	 */
	public static boolean containsEntry(String email, String joinedList) {
		if (joinedList == null) return false;
		return ("-" + joinedList + "-").contains("-" + email + "-");
	}

	/**
	 * Builds the preview line for a message. Type 0 is plain text, prefixed with the sender name
	 * in groups. Types 2 to 4 describe group events, with "You" for the local account. Other types
	 * show the text only.
	 */
	public static String formatChatMessageText(Context context, String mySelf,
											   int msgType,
											   String msgCreator, String msgCreatorName, String text,
											   String msgActOn, boolean inGroup) {
		String result = "";
		String suffix = null;

		switch (msgType) {
			case 0 :
				if (inGroup && msgCreatorName != null) {
					result = msgCreatorName + ": " + text;
				} else {
					result = text;
				}
				break;

			case 2 :
				String creator = TextUtils.equals(mySelf, msgCreator) ? "You" : msgCreatorName;
				result = creator + " created this group";
				suffix = text;
				break;

			case 3 :
				{
					String addee = TextUtils.equals(mySelf, msgActOn) ? "You" :
						getContactDisplayName(context, msgActOn);

					String adder = TextUtils.equals(mySelf, msgCreator) ? "You" : msgCreatorName;
					result = adder + " added " + addee;
				}
				break;

			case 4 :
				{
					// When the creator and the acted-on address are the same, the member left;
					// otherwise someone removed them.
					if (TextUtils.equals(msgCreator, msgActOn)) {
						String whoLeft = TextUtils.equals(mySelf, msgActOn)? "You" : msgCreatorName;
						result = whoLeft + " left";
					} else {
						String removed = (TextUtils.equals(mySelf, msgActOn))? "You" :
							getContactDisplayName(context, msgActOn);

						String remover = TextUtils.equals(mySelf, msgCreator)? "You" :
							msgCreatorName;
						result = remover + " removed " + removed;
					}
				}
				break;

			default :
				suffix = text;
				break;
		}

		if (suffix != null) {
			// result is never null here, so a space always goes before the suffix; for the default
			// type this gives a leading space.
			result += (result != null ? " " : "") + suffix;
		}

		return result;
	}

	public static long getContactIdByEmail(SQLiteDatabase db, String userEmail) {
		// String.valueOf turns a null email into the text "null" before escaping, so the query
		// still runs; it returns 0 when no contact is found.
		String where = "tbssContactEmail = " + DatabaseUtils.sqlEscapeString(String.valueOf(userEmail));

		return JobQueries.queryLong(db, "tbvMySyncContactSetupRecords",
				"tbssContactId", where, 0L);
	}

	public static String getContactDisplayName(Context context, String userEmail) {
		if (userEmail == null || userEmail.trim().length() == 0) {
			return null;
		}

		SQLiteDatabase db = JobQueries.getDatabase(context);
		String userName = null;
		long contactId = getContactIdByEmail(db, userEmail);

		// The synced contact table is tried first; the device contacts provider is used only when
		// that gives no name.
		if (contactId > 0) {
			userName = JobQueries.queryStringById(db, "tbtContacts",
					"tbcnAndroidDisplayName", contactId);
		}

		if (userName == null) {
			userName = lookupContactNameByEmail(context, userEmail);
		}

		return userName;
	}

	public static String lookupContactNameByEmail(Context context, String userEmail) {
		if (userEmail == null || userEmail.trim().length() == 0) {
			return null;
		}

		String userName = null;

		if (Permissions.hasTopicPermissions(context, "perm_topic_read_contacts")) {
			Uri lookupUri = ContactsContract.CommonDataKinds.Email.CONTENT_URI;
			String[] projection = new String[] { ContactsContract.CommonDataKinds.Email.DISPLAY_NAME };
			String where = ContactsContract.CommonDataKinds.Email.DATA + "=?";

			Cursor cursor = context.getContentResolver()
					.query(lookupUri, projection, where, new String[] { userEmail }, null);

			if (cursor != null) {
				if (cursor.moveToFirst()) {
					userName = cursor.getString(0);
				}

				cursor.close();
			}
		}

		// Falls back to the email itself when no name is found or contacts permission is missing,
		// so the result is non-null for any non-blank input.
		return userName != null ? userName : userEmail;
	}

	public static CharSequence formatRelativeTime(long whenTime) {
		long now = System.currentTimeMillis();
		// Adding one day moves yesterday's timestamps into today, which marks them as yesterday.
		// Otherwise the result is a time for today and a date for earlier days.
		if (DateUtils.isToday(whenTime + DateUtils.DAY_IN_MILLIS)) {
			return "YESTERDAY";
		}

		return DateUtils.formatSameDayTime(whenTime, now, DateFormat.MEDIUM, DateFormat.SHORT);
	}

	public static CharSequence formatDateLabel(Context context, long whenTime) {
		if (DateUtils.isToday(whenTime)) {
			return "TODAY";
		}

		if (DateUtils.isToday(whenTime + DateUtils.DAY_IN_MILLIS)) {
			return "YESTERDAY";
		}

		return DateUtils.formatDateTime(context, whenTime, DateUtils.FORMAT_SHOW_DATE);
	}

	public static CharSequence formatDateTime(Context context, long whenTime) {
		return DateUtils.formatDateTime(context, whenTime, DateUtils.FORMAT_SHOW_TIME);
	}

	public static boolean isViewVisible(View rootContainer) {
		if (rootContainer == null) {
			return false;
		}

		if (!rootContainer.isShown()) {
			return false;
		}

		final Rect actualPosition = new Rect();
		if(!rootContainer.getGlobalVisibleRect(actualPosition)) {
			return false;
		}

		View rootView = rootContainer.getRootView();
		// The visible rect is also clipped against the root view's bounds, so a view placed off
		// the window counts as hidden.
		final Rect screen = new Rect(0, 0, rootView.getWidth(), rootView.getHeight());

		return actualPosition.intersect(screen);
	}

	public static int countUnviewed(Context context) {
		String where = "tbcmActive = 1  AND " +
				"tbcmViewed = 0";

		return countChatMessages(context, where);
	}

	public static int countUnviewedForParty(Context context, int partyType, long partyId) {
		String where = "tbcmActive = 1  AND " +
			"tbcmViewed = 0 AND " +
			"tbcmPartyType = " + partyType + " AND " +
			"tbcmPartyId = " + partyId;

		return countChatMessages(context, where);
	}

	/**
	 * Counts rows in the valid-messages view; an empty result gives 0.
	 */
	public static int countChatMessages(Context context, String where) {
		SQLiteDatabase db = JobQueries.getDatabase(context);
		Cursor cCount = db.query("tbvValidChatMessages",
				new String[] { "count(*) AS count" },
				where, null, null, null, null);

		int result = 0;
		if (cCount.moveToFirst()) {
			result = cCount.getInt(0);
		}

		cCount.close();
		return result;
	}

	/**
	 * The keys are lowercased and put in sorted order so the key does not depend on argument order
	 * or case. For example "Bob@x" and "alice@x" both give "alice@x-bob@x".
	 */
	public static String buildDirectChatKey(int chatKind, String key1, String key2) {
		if (chatKind != SchemaConstants.contactKindContactOrdinal || key1 == null || key2 == null) {
			return IdGenerator.newId();
		}

		key1 = key1.toLowerCase(Locale.ENGLISH);
		key2 = key2.toLowerCase(Locale.ENGLISH);

		return (key1.compareTo(key2) > 0) ? key2 + "-" + key1 : key1 + "-" + key2;
	}

	public static void deleteChatHistory(Context context, int listKind, long id) {
		SQLiteDatabase db = JobQueries.getDatabase(context);

		db.execSQL("DELETE FROM tbtChatMessages" +
				" WHERE tbcmPartyType=" + listKind +
				" AND tbcmPartyId=" + id);

		// A group's row is removed along with its messages; a job item's row is kept.
		if (listKind == SchemaConstants.listKindGroupOrdinal) {
			db.execSQL("DELETE FROM tbtChatGroups" +
					" WHERE _id=" + id);
		}
	}

	/**
	 * True only when the local account is the sole admin, despite the method's name.
	 */
	public static boolean isOnlyGroupMember(Context context, long groupId) {
		List<String> admins = ChatDataStore.getChatGroupAdmins(context, groupId);

		return admins.size() == 1 && admins.contains(SyncUtil.getSyncAccountName(context));
	}

	public static void removeSelfFromGroup(Context context, long groupId) {
		SQLiteDatabase db = JobQueries.getDatabase(context);

		String self = SyncUtil.getSyncAccountName(context);

		Cursor cSelfGroup = JobQueries.queryById(db, "tbtChatGroups", groupId);
		if (!cSelfGroup.moveToFirst()) {
			cSelfGroup.close();
			return;
		}

		String members = cSelfGroup.getString(cSelfGroup.getColumnIndexOrThrow(
				"tbcgMembers"));

		String admins = cSelfGroup.getString(cSelfGroup.getColumnIndexOrThrow(
						"tbcgAdmins"));

		cSelfGroup.close();

		// Removing self leaves a doubled separator, which is collapsed. For example "a-me-b"
		// becomes "a--b" and then "a-b". A leading or trailing '-' can remain, as with "me-a",
		// which becomes "-a".
		String separator = "-" + "-";
		String newMembers = (members == null) ? null :
				members.replace(self, "").replace(separator, "-");

		String newAdmins = (admins == null) ? null :
				admins.replace(self, "").replace(separator, "-");

		// The leave event and the send sync happen only when self was actually listed, so repeated
		// calls add no duplicate events.
		if (!TextUtils.equals(members, newMembers) || !TextUtils.equals(admins, newAdmins)) {
			ChatDataStore.updateChatGroupMembersAndAdmins(context, groupId, newMembers, newAdmins);
			ChatDataStore.insertChatEvent(context, 4,
					SchemaConstants.ListKind.GROUP, groupId, self);

			etbSyncService.startSyncAction(context, "etb_extra_sync_action_chat_send");
		}
	}

	private static void markMessageViewed(Context context, long id) {
		SQLiteDatabase db = JobQueries.getDatabase(context);
		ContentValues cv = new ContentValues();
		cv.put("tbcmViewed", 1L);
		cv.put("tbcmAlertState", 3);
		db.update("tbtChatMessages", cv, "_id = " + id, null);
	}

	/**
	 * Queues the raw push payload; processC2dmQueue parses it later.
	 */
	public static void storeC2dmMessage(Context context, String sender, String message) {
		SQLiteDatabase db = JobQueries.getDatabase(context);

		ContentValues cv = new ContentValues();
		cv.put("tbccSender", sender);
		cv.put("tbccMessage", message);

		db.insert("tbtChatC2dm", null, cv);
	}

	public static void processC2dmQueueInBackground(final Context context) {
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					processC2dmQueue(context);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		});

		t.start();
	}

	public static void processC2dmQueue(Context context) {
		SQLiteDatabase db = JobQueries.getDatabase(context);

		String self = SyncUtil.getSyncAccountName(context);
		String sender = null;
		long messageTime = 0;
		String type = null;
		long cautionId;
		List<String> groupIds = new ArrayList<>();
		List<String> ids;
		boolean processed = false;
		boolean viewed = false;
		boolean updated = false;

		ContentValues cv = new ContentValues();
		// Entries are handled oldest first, in _id order.
		Cursor cCautions = db.query("tbtChatC2dm",
				null, null, null, null, null, "_id");

		while (cCautions.moveToNext()) {
			processed = false;
			groupIds.clear();

			cautionId = cCautions.getLong(cCautions.getColumnIndexOrThrow("_id"));
			String message = cCautions.getString(cCautions.getColumnIndexOrThrow("tbccMessage"));

			if (message != null) {
				// type, sender, message uuids and time
				String[] messageFields = message.split(ServerConsts.SEPARATOR1);

				// Payload format: type, sender, message uuids joined by SEPARATOR0, and time, all
				// joined by SEPARATOR1. Any other field count is dropped as unusable.
				if (messageFields.length == 4) {
					int partPos = 0;
					type = messageFields[partPos++];
					sender = messageFields[partPos++];
					String messageGroups = messageFields[partPos++];
					// A non-numeric time throws NumberFormatException out of the loop; in the
					// background wrapper this is only printed, and the cursor is not closed.
					messageTime = Long.valueOf(messageFields[partPos]);

					if (type.length() > 0 && sender.length() > 0 &&
							messageGroups.length() > 0 && messageTime > 0) {
						ids = Arrays.asList(messageGroups.split(ServerConsts.SEPARATOR0));

						int messageType = 0;

						// Delivery maps to status 2 and read to status 3; other types stay at 0
						// and the entry is deleted.
						if (ServerConsts.CHAT_DELIVERY.equals(type)) {
							messageType = 2;
						} else if (ServerConsts.CHAT_READ.equals(type)) {
							messageType = 3;
						}

						if (messageType != 0) {
							processed = true;
							groupIds.addAll(ids);

							for (String id : ids) {
								String where = "_syncRecordUuid = " + DatabaseUtils.sqlEscapeString(id);
								Cursor cMessages = JobQueries.queryWhere(db,
										"tbtChatMessages", where, (String[]) null);

								if (cMessages.moveToFirst()) {
									// A receipt sent by our own account comes from another device.
									// A read receipt only marks the local copy viewed; the
									// recipient status is not changed.
									if (TextUtils.equals(self, sender)) {
										if ((messageType == 3) &&
												(cMessages.getInt(cMessages.getColumnIndexOrThrow(
														"tbcmViewed")) == 0)) {
											markMessageViewed(context, cMessages.getLong(
												cMessages.getColumnIndexOrThrow("_id")));

											viewed = true;
										}

										groupIds.remove(id);
									} else {
										// add/update status for the sender of the message and
										// re-serialize
										String status = cMessages.getString(cMessages.getColumnIndexOrThrow(
												"tbcmStatus"));

										// A message with a null status is not removed from the
										// pending ids, so its receipt is kept and retried.
										if (status != null) {
											String newStatus = new ChatMsgStatusModel.StatusSummary(status)
													.updateRecipient(sender, messageType, messageTime)
													.serialize();

											if (!status.equals(newStatus)) {
												cv.clear();
												cv.put("tbcmStatus", newStatus);
												SyncDatabase.updateSynced(context, db, "tbtChatMessages", cv, where, null,
														true, false, false);
												updated = true;
											}

											groupIds.remove(id);
										}
									}
								}

								cMessages.close();
							}
						}


					}
				}
			}

			// Delete the entry when it is unusable or fully handled; otherwise keep the ids whose
			// messages were not found yet
			if (!processed || groupIds.size() == 0) {
				// Ids whose messages have not arrived yet are written back, so the receipt is
				// applied once those messages sync.
				db.delete("tbtChatC2dm", "_id=" + cautionId, null);
			} else if (processed && groupIds.size() > 0) {
				String pending = type + ServerConsts.SEPARATOR1 + sender + ServerConsts.SEPARATOR1 +
						TextUtils.join(ServerConsts.SEPARATOR0, groupIds) +
						ServerConsts.SEPARATOR1 + messageTime;

				cv.clear();
				cv.put("tbccMessage", pending);
				db.update("tbtChatC2dm", cv, "_id=" + cautionId, null);
			}
		}

		cCautions.close();

		if (viewed) {
			etbSyncNotifications.showPendingAlerts(context);
			etbApplication.shutdownListeners();
		}

		if (updated) {
			etbApplication.runExit();
		}
	}
}
