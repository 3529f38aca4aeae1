// Stand-in for Android's SMS/MMS provider (authorities sms, mms and mms-sms, android.provider.Telephony), which
// Robolectric lacks: text messages, multimedia messages (headers only, no parts), the conversation threads,
// the canonical addresses, and the complete conversations that join SMS and MMS. SQLite-backed; registered by
// the tests' HostParts under all three authorities.
package com.belvemex.onthejob.host;

import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * The device's message store. An SMS stored with an address and no thread_id joins the thread of that
 * address (made when there is none), as on a device; a thread's date, snippet and count follow its messages.
 */
public class SmsProvider extends HostDbProvider {
	private static final int SMS = 1, SMS_ID = 2, SMS_BOX = 3, MMS = 4, MMS_ID = 5, CONVERSATIONS = 6,
			CONVERSATION_ID = 7, COMPLETE_CONVERSATIONS = 8, CANONICAL_ADDRESSES = 9, CANONICAL_ADDRESS_ID = 10;
	/** The box names of content://sms/&lt;box&gt; by message type (Telephony.Sms.MESSAGE_TYPE_*). */
	private static final String[] BOXES = {"", "inbox", "sent", "draft", "outbox"};
	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		MATCHER.addURI("sms", null, SMS);
		MATCHER.addURI("sms", "#", SMS_ID);
		MATCHER.addURI("sms", "*", SMS_BOX);
		MATCHER.addURI("mms", null, MMS);
		MATCHER.addURI("mms", "#", MMS_ID);
		MATCHER.addURI("mms-sms", "conversations", CONVERSATIONS);
		MATCHER.addURI("mms-sms", "conversations/#", CONVERSATION_ID);
		MATCHER.addURI("mms-sms", "complete-conversations", COMPLETE_CONVERSATIONS);
		MATCHER.addURI("mms-sms", "canonical-addresses", CANONICAL_ADDRESSES);
		MATCHER.addURI("mms-sms", "canonical-address/#", CANONICAL_ADDRESS_ID);
	}

	@Override
	protected String[] schema() {
		// Deleting a message here only lowers its thread's message_count: the thread keeps the
		// date and snippet of the last message added and stays when it is empty, while Android
		// recomputes them from the messages left and drops empty threads.
		return new String[] {
				"CREATE TABLE sms (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER, address TEXT, person INTEGER,"
						+ " date INTEGER, date_sent INTEGER DEFAULT 0, protocol INTEGER, read INTEGER DEFAULT 0,"
						+ " status INTEGER DEFAULT -1, type INTEGER, reply_path_present INTEGER, subject TEXT, body TEXT,"
						+ " service_center TEXT, locked INTEGER DEFAULT 0, sub_id INTEGER DEFAULT -1,"
						+ " error_code INTEGER DEFAULT 0, creator TEXT, seen INTEGER DEFAULT 0)",
				"CREATE TABLE pdu (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER, date INTEGER,"
						+ " date_sent INTEGER DEFAULT 0, msg_box INTEGER, read INTEGER DEFAULT 0, m_id TEXT, sub TEXT,"
						+ " sub_cs INTEGER, ct_t TEXT, ct_l TEXT, exp INTEGER, m_cls TEXT, m_type INTEGER, v INTEGER,"
						+ " m_size INTEGER, pri INTEGER, rr INTEGER, rpt_a INTEGER, resp_st INTEGER, st INTEGER, tr_id TEXT,"
						+ " retr_st INTEGER, retr_txt TEXT, retr_txt_cs INTEGER, read_status INTEGER, ct_cls INTEGER,"
						+ " resp_txt TEXT, d_tm INTEGER, d_rpt INTEGER, locked INTEGER DEFAULT 0, sub_id INTEGER DEFAULT -1,"
						+ " seen INTEGER DEFAULT 0, creator TEXT, text_only INTEGER DEFAULT 0)",
				"CREATE TABLE threads (_id INTEGER PRIMARY KEY AUTOINCREMENT, date INTEGER DEFAULT 0,"
						+ " message_count INTEGER DEFAULT 0, recipient_ids TEXT, snippet TEXT, snippet_cs INTEGER DEFAULT 0,"
						+ " read INTEGER DEFAULT 1, archived INTEGER DEFAULT 0, type INTEGER DEFAULT 0, error INTEGER DEFAULT 0,"
						+ " has_attachment INTEGER DEFAULT 0)",
				"CREATE TABLE canonical_addresses (_id INTEGER PRIMARY KEY AUTOINCREMENT, address TEXT)",
				// MMS dates are in seconds; normalized_date is milliseconds for both
				"CREATE VIEW complete_conversations AS SELECT _id, thread_id, address, body, NULL AS sub, date,"
						+ " date AS normalized_date, date_sent, read, type, NULL AS msg_box, 'sms' AS transport_type, locked,"
						+ " seen, status, sub_id FROM sms UNION ALL SELECT _id, thread_id, NULL, NULL, sub, date, date * 1000,"
						+ " date_sent, read, NULL, msg_box, 'mms', locked, seen, NULL, sub_id FROM pdu",
				"CREATE TRIGGER sms_added AFTER INSERT ON sms BEGIN UPDATE threads SET date = NEW.date, snippet = NEW.body,"
						+ " read = NEW.read, message_count = message_count + 1 WHERE _id = NEW.thread_id; END",
				"CREATE TRIGGER sms_deleted AFTER DELETE ON sms BEGIN"
						+ " UPDATE threads SET message_count = message_count - 1 WHERE _id = OLD.thread_id; END",
				"CREATE TRIGGER mms_added AFTER INSERT ON pdu BEGIN UPDATE threads SET date = NEW.date * 1000,"
						+ " snippet = NEW.sub, read = NEW.read, message_count = message_count + 1 WHERE _id = NEW.thread_id; END",
				"CREATE TRIGGER mms_deleted AFTER DELETE ON pdu BEGIN"
						+ " UPDATE threads SET message_count = message_count - 1 WHERE _id = OLD.thread_id; END"};
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
		String table;
		int match = MATCHER.match(uri);
		switch (match) {
			case SMS:
				return select(uri, "sms", projection, selection, args, sort == null ? "date DESC" : sort);
			case SMS_BOX:
				return select(uri, "sms", projection, and(selection, "type = ?"), plus(args, "" + box(uri)),
						sort == null ? "date DESC" : sort);
			case MMS:
				return select(uri, "pdu", projection, selection, args, sort == null ? "date DESC" : sort);
			case CONVERSATIONS:
				return select(uri, "threads", projection, selection, args, sort == null ? "date DESC" : sort);
			case CONVERSATION_ID:
				return select(uri, "complete_conversations", projection, and(selection, "thread_id = ?"),
						plus(args, uri.getLastPathSegment()), sort == null ? "normalized_date ASC" : sort);
			case COMPLETE_CONVERSATIONS:
				return select(uri, "complete_conversations", projection, selection, args, sort);
			case CANONICAL_ADDRESSES:
				return select(uri, "canonical_addresses", projection, selection, args, sort);
			case SMS_ID:
				table = "sms";
				break;
			case MMS_ID:
				table = "pdu";
				break;
			case CANONICAL_ADDRESS_ID:
				table = "canonical_addresses";
				break;
			default:
				throw new IllegalArgumentException("Unknown message URI " + uri);
		}
		return select(uri, table, projection, and(selection, "_id = ?"), plus(args, uri.getLastPathSegment()), sort);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Any caller's insert is stored here, while on Android writes from an app that is not the
		// default SMS app are not stored.
		int match = MATCHER.match(uri);
		if (match == SMS || match == SMS_BOX) {
			if (match == SMS_BOX)
				values.put("type", box(uri));
			if (values.get("thread_id") == null && values.getAsString("address") != null)
				values.put("thread_id", threadOf(values.getAsString("address")));
			return changed(insertRow(Uri.parse("content://sms"), "sms", values));
		}
		if (match == MMS)
			return changed(insertRow(uri, "pdu", values));
		throw new IllegalArgumentException("Cannot insert into " + uri);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		int match = MATCHER.match(uri);
		String table = match == SMS || match == SMS_ID ? "sms" : match == MMS || match == MMS_ID ? "pdu" : null;
		if (table == null)
			throw new IllegalArgumentException("Cannot update " + uri);
		if (match == SMS_ID || match == MMS_ID) {
			selection = and(selection, "_id = ?");
			args = plus(args, uri.getLastPathSegment());
		}
		int n = db().update(table, values, selection, args);
		if (n > 0)
			changed(uri);
		return n;
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		int n;
		switch (MATCHER.match(uri)) {
			case SMS:
				n = db().delete("sms", selection, args);
				break;
			case SMS_ID:
				n = db().delete("sms", and(selection, "_id = ?"), plus(args, uri.getLastPathSegment()));
				break;
			case MMS:
				n = db().delete("pdu", selection, args);
				break;
			case MMS_ID:
				n = db().delete("pdu", and(selection, "_id = ?"), plus(args, uri.getLastPathSegment()));
				break;
			case CONVERSATION_ID:
				n = db().delete("sms", and(selection, "thread_id = ?"), plus(args, uri.getLastPathSegment()))
						+ db().delete("pdu", and(selection, "thread_id = ?"), plus(args, uri.getLastPathSegment()));
				db().delete("threads", "_id = ?", new String[] {uri.getLastPathSegment()});
				break;
			default:
				throw new IllegalArgumentException("Cannot delete " + uri);
		}
		if (n > 0)
			changed(uri);
		return n;
	}

	/** Notifies uri and the joined conversations. */
	private Uri changed(Uri uri) {
		if (uri != null)
			notifyChange(Uri.parse("content://mms-sms/"));
		return uri;
	}

	private static int box(Uri uri) {
		for (int type = 1; type < BOXES.length; type++)
			if (BOXES[type].equals(uri.getLastPathSegment()))
				return type;
		throw new IllegalArgumentException("Unknown message box " + uri);
	}

	/** The thread of messages with this one address, made (with its canonical address) when new. */
	private long threadOf(String address) {
		SQLiteDatabase db = db();
		String match = address.contains("@") ? "address = ? COLLATE NOCASE" : "PHONE_NUMBERS_EQUAL(address, ?, 0)";
		Cursor c = db.query("canonical_addresses", new String[] {"_id"}, match, new String[] {address}, null, null, "_id");
		long addressId;
		if (c.moveToFirst()) {
			addressId = c.getLong(0);
		} else {
			ContentValues v = new ContentValues();
			v.put("address", address);
			addressId = db.insert("canonical_addresses", null, v);
		}
		c.close();
		c = db.query("threads", new String[] {"_id"}, "recipient_ids = ?", new String[] {"" + addressId}, null, null, "_id");
		long threadId;
		if (c.moveToFirst()) {
			threadId = c.getLong(0);
		} else {
			ContentValues v = new ContentValues();
			v.put("recipient_ids", "" + addressId);
			threadId = db.insert("threads", null, v);
		}
		c.close();
		return threadId;
	}
}
