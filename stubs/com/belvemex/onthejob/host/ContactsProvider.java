// Stand-in for Android's Contacts provider (authority com.android.contacts, android.provider.ContactsContract),
// which Robolectric lacks: contacts, raw contacts, data (names, phones, emails, postal addresses, ...), groups,
// lookup URIs and phone lookup, SQLite-backed. Registered by the tests' HostParts.
package com.belvemex.onthejob.host;

import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The device's contact store. Each raw contact makes its own contact (no joining of raw contacts); a
 * contact's display name comes from its name row, else its company, email or phone. A change to a raw
 * contact's data raises its version, and an update of a data row raises that row's data_version.
 */
public class ContactsProvider extends HostDbProvider {
	private static final String NAME = StructuredName.CONTENT_ITEM_TYPE, PHONE = Phone.CONTENT_ITEM_TYPE,
			EMAIL = Email.CONTENT_ITEM_TYPE, POSTAL = StructuredPostal.CONTENT_ITEM_TYPE,
			ORGANIZATION = ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE;

	private static final int CONTACTS = 1, CONTACT_ID = 2, CONTACT_LOOKUP = 3, CONTACT_LOOKUP_ID = 4, CONTACT_PHOTO = 5,
			RAW_CONTACTS = 6, RAW_CONTACT_ID = 7, DATA = 8, DATA_ID = 9, PHONES = 10, PHONE_ID = 11, EMAILS = 12,
			EMAIL_ID = 13, POSTALS = 14, POSTAL_ID = 15, PHONES_FILTER = 16, EMAIL_LOOKUP = 17, EMAILS_FILTER = 18,
			GROUPS = 19, GROUP_ID = 20, PHONE_LOOKUP = 21;
	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		String a = ContactsContract.AUTHORITY;
		MATCHER.addURI(a, "contacts", CONTACTS);
		MATCHER.addURI(a, "contacts/#", CONTACT_ID);
		MATCHER.addURI(a, "contacts/lookup/*", CONTACT_LOOKUP);
		MATCHER.addURI(a, "contacts/lookup/*/#", CONTACT_LOOKUP_ID);
		MATCHER.addURI(a, "contacts/#/photo", CONTACT_PHOTO);
		MATCHER.addURI(a, "raw_contacts", RAW_CONTACTS);
		MATCHER.addURI(a, "raw_contacts/#", RAW_CONTACT_ID);
		MATCHER.addURI(a, "data", DATA);
		MATCHER.addURI(a, "data/#", DATA_ID);
		MATCHER.addURI(a, "data/phones", PHONES);
		MATCHER.addURI(a, "data/phones/#", PHONE_ID);
		MATCHER.addURI(a, "data/emails", EMAILS);
		MATCHER.addURI(a, "data/emails/#", EMAIL_ID);
		MATCHER.addURI(a, "data/postals", POSTALS);
		MATCHER.addURI(a, "data/postals/#", POSTAL_ID);
		MATCHER.addURI(a, "data/phones/filter/*", PHONES_FILTER);
		MATCHER.addURI(a, "data/emails/lookup/*", EMAIL_LOOKUP);
		MATCHER.addURI(a, "data/emails/filter/*", EMAILS_FILTER);
		MATCHER.addURI(a, "groups", GROUPS);
		MATCHER.addURI(a, "groups/#", GROUP_ID);
		MATCHER.addURI(a, "phone_lookup/*", PHONE_LOOKUP);
	}

	@Override
	protected String[] schema() {
		StringBuilder data = new StringBuilder("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ " raw_contact_id INTEGER, mimetype TEXT, is_primary INTEGER DEFAULT 0, is_super_primary INTEGER DEFAULT 0,"
				+ " is_read_only INTEGER DEFAULT 0, data_version INTEGER DEFAULT 0, data_sync1 TEXT, data_sync2 TEXT,"
				+ " data_sync3 TEXT, data_sync4 TEXT");
		for (int i = 1; i <= 15; i++)
			data.append(", data").append(i).append(i == 15 ? " BLOB" : " TEXT");
		// In view_contacts the display name ranks a name row, then company, then email, then
		// phone, lowest _id breaking ties, so a contact with only a phone and an email shows the
		// email; Android prefers phone over email and also uses nicknames. display_name_alt copies
		// display_name instead of putting the family name first, the photo columns are always null
		// and in_visible_group is always 1.
		String contactRows = "SELECT r._id FROM raw_contacts r WHERE r.contact_id = c._id";
		// The triggers mark a raw contact dirty on every data change, even when the caller passes
		// caller_is_syncadapter, which Android's provider honours by leaving dirty alone.
		return new String[] {
				"CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, name_raw_contact_id INTEGER,"
						+ " starred INTEGER DEFAULT 0, custom_ringtone TEXT, send_to_voicemail INTEGER DEFAULT 0,"
						+ " times_contacted INTEGER DEFAULT 0, last_time_contacted INTEGER, contact_last_updated_timestamp INTEGER)",
				"CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER, account_name TEXT,"
						+ " account_type TEXT, data_set TEXT, sourceid TEXT, version INTEGER DEFAULT 1, dirty INTEGER DEFAULT 0,"
						+ " deleted INTEGER DEFAULT 0, starred INTEGER DEFAULT 0, custom_ringtone TEXT,"
						+ " send_to_voicemail INTEGER DEFAULT 0, aggregation_mode INTEGER DEFAULT 0, raw_contact_is_read_only"
						+ " INTEGER DEFAULT 0, sync1 TEXT, sync2 TEXT, sync3 TEXT, sync4 TEXT)",
				data.append(")").toString(),
				"CREATE TABLE groups (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT, account_type TEXT,"
						+ " data_set TEXT, sourceid TEXT, version INTEGER DEFAULT 1, dirty INTEGER DEFAULT 0, title TEXT,"
						+ " title_res INTEGER, res_package TEXT, notes TEXT, system_id TEXT, deleted INTEGER DEFAULT 0,"
						+ " group_visible INTEGER DEFAULT 0, should_sync INTEGER DEFAULT 1, auto_add INTEGER DEFAULT 0,"
						+ " favorites INTEGER DEFAULT 0, group_is_read_only INTEGER DEFAULT 0,"
						+ " sync1 TEXT, sync2 TEXT, sync3 TEXT, sync4 TEXT)",
				"CREATE VIEW view_contacts AS SELECT c.*, 'h' || c._id AS lookup,"
						+ " (SELECT d.data1 FROM data d WHERE d.raw_contact_id IN (" + contactRows + ") AND d.data1 IS NOT NULL"
						+ " AND d.mimetype IN ('" + NAME + "', '" + ORGANIZATION + "', '" + EMAIL + "', '" + PHONE + "')"
						+ " ORDER BY d.mimetype <> '" + NAME + "', d.mimetype <> '" + ORGANIZATION + "', d.mimetype <> '" + EMAIL
						+ "', d._id LIMIT 1) AS display_name,"
						+ " EXISTS (SELECT 1 FROM data d WHERE d.raw_contact_id IN (" + contactRows + ") AND d.mimetype = '"
						+ PHONE + "') AS has_phone_number,"
						+ " 1 AS in_visible_group, NULL AS photo_id, NULL AS photo_uri, NULL AS photo_thumb_uri FROM contacts c",
				"CREATE VIEW view_raw_contacts AS SELECT r.*, c.display_name AS display_name"
						+ " FROM raw_contacts r LEFT JOIN view_contacts c ON c._id = r.contact_id",
				"CREATE VIEW view_data AS SELECT d.*, r.contact_id AS contact_id, r.account_name AS account_name,"
						+ " r.account_type AS account_type, r.sourceid AS sourceid, r.version AS version, r.dirty AS dirty,"
						+ " r.deleted AS deleted, c.display_name AS display_name, c.display_name AS display_name_alt,"
						+ " c.lookup AS lookup, c.name_raw_contact_id AS name_raw_contact_id, c.starred AS starred,"
						+ " c.has_phone_number AS has_phone_number, c.in_visible_group AS in_visible_group,"
						+ " c.photo_id AS photo_id, c.photo_uri AS photo_uri, c.photo_thumb_uri AS photo_thumb_uri"
						+ " FROM data d JOIN raw_contacts r ON r._id = d.raw_contact_id JOIN view_contacts c ON c._id = r.contact_id",
				"CREATE VIEW view_phone_lookup AS SELECT contact_id AS _id, contact_id, display_name, lookup,"
						+ " data1 AS number, data2 AS type, data3 AS label, data4 AS normalized_number, has_phone_number,"
						+ " in_visible_group, starred, photo_id, photo_uri, photo_thumb_uri FROM view_data WHERE mimetype = '"
						+ PHONE + "'",
				"CREATE TRIGGER raw_contact_added AFTER INSERT ON raw_contacts WHEN NEW.contact_id IS NULL BEGIN"
						+ " INSERT INTO contacts (name_raw_contact_id) VALUES (NEW._id);"
						+ " UPDATE raw_contacts SET contact_id = last_insert_rowid() WHERE _id = NEW._id; END",
				"CREATE TRIGGER raw_contact_deleted AFTER DELETE ON raw_contacts BEGIN"
						+ " DELETE FROM data WHERE raw_contact_id = OLD._id;"
						+ " DELETE FROM contacts WHERE _id = OLD.contact_id"
						+ " AND NOT EXISTS (SELECT 1 FROM raw_contacts WHERE contact_id = OLD.contact_id); END",
				"CREATE TRIGGER data_added AFTER INSERT ON data BEGIN"
						+ " UPDATE raw_contacts SET version = version + 1, dirty = 1 WHERE _id = NEW.raw_contact_id; END",
				"CREATE TRIGGER data_updated AFTER UPDATE ON data BEGIN"
						+ " UPDATE data SET data_version = OLD.data_version + 1 WHERE _id = NEW._id;"
						+ " UPDATE raw_contacts SET version = version + 1, dirty = 1 WHERE _id = NEW.raw_contact_id; END",
				"CREATE TRIGGER data_deleted AFTER DELETE ON data BEGIN"
						+ " UPDATE raw_contacts SET version = version + 1, dirty = 1 WHERE _id = OLD.raw_contact_id; END"};
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
		List<String> segments = uri.getPathSegments();
		String view = "view_data";
		switch (MATCHER.match(uri)) {
			case CONTACTS:
				return select(uri, "view_contacts", projection, selection, args, sort);
			case CONTACT_ID:
			case CONTACT_LOOKUP_ID:
				return select(uri, "view_contacts", projection, and(selection, "_id = ?"), plus(args, uri.getLastPathSegment()), sort);
			case CONTACT_LOOKUP:
				return select(uri, "view_contacts", projection, and(selection, "lookup = ?"), plus(args, segments.get(2)), sort);
			case CONTACT_PHOTO:
				selection = and(selection, "contact_id = ? AND mimetype = ?");
				args = plus(args, segments.get(1), Photo.CONTENT_ITEM_TYPE);
				break;
			case RAW_CONTACTS:
				return select(uri, "view_raw_contacts", projection, selection, args, sort);
			case RAW_CONTACT_ID:
				return select(uri, "view_raw_contacts", projection, and(selection, "_id = ?"), plus(args, uri.getLastPathSegment()), sort);
			case DATA:
				break;
			case DATA_ID:
			case PHONE_ID:
			case EMAIL_ID:
			case POSTAL_ID:
				selection = and(selection, "_id = ?");
				args = plus(args, uri.getLastPathSegment());
				break;
			case PHONES:
			case EMAILS:
			case POSTALS:
				selection = and(selection, "mimetype = ?");
				args = plus(args, kindOf(uri));
				break;
			case PHONES_FILTER:
				// A name matches only from the start of the whole display name, and a number only
				// when it is equal as a whole, so filter/Smith misses "John Smith", which
				// Android's phone filter finds by any word of the name.
				selection = and(selection, "mimetype = ? AND (display_name LIKE ? OR PHONE_NUMBERS_EQUAL(data1, ?, 0))");
				args = plus(args, PHONE, segments.get(3) + "%", segments.get(3));
				break;
			case EMAIL_LOOKUP:
				selection = and(selection, "mimetype = ? AND data1 = ? COLLATE NOCASE");
				args = plus(args, EMAIL, segments.get(3));
				break;
			case EMAILS_FILTER:
				selection = and(selection, "mimetype = ? AND (display_name LIKE ? OR data1 LIKE ?)");
				args = plus(args, EMAIL, segments.get(3) + "%", segments.get(3) + "%");
				break;
			case GROUPS:
				return select(uri, "groups", projection, selection, args, sort);
			case GROUP_ID:
				return select(uri, "groups", projection, and(selection, "_id = ?"), plus(args, uri.getLastPathSegment()), sort);
			case PHONE_LOOKUP:
				view = "view_phone_lookup";
				selection = and(selection, "PHONE_NUMBERS_EQUAL(number, ?, 0)");
				args = plus(args, segments.get(1));
				break;
			default:
				throw new IllegalArgumentException("Unknown contacts URI " + uri);
		}
		return select(uri, view, projection, selection, args, sort);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		switch (MATCHER.match(uri)) {
			case RAW_CONTACTS:
				return changed(insertRow(uri, "raw_contacts", values));
			case DATA:
				// A data row goes in with no check that mimetype and raw_contact_id are given,
				// where Android's provider rejects such a row; a missing data1 is built from the
				// parts, but a name given only as data1 keeps empty parts, while Android splits it
				// into given, family and other names.
				if (values.get("data1") == null)
					values.put("data1", formatted(values.getAsString("mimetype"), values));
				return changed(insertRow(uri, "data", values));
			case GROUPS:
				return changed(insertRow(uri, "groups", values));
			default:
				throw new IllegalArgumentException("Cannot insert into " + uri);
		}
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		String table = tableOf(uri);
		if (uri.getLastPathSegment().matches("\\d+")) {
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
		String table = tableOf(uri);
		if (uri.getLastPathSegment().matches("\\d+")) {
			selection = and(selection, "_id = ?");
			args = plus(args, uri.getLastPathSegment());
		}
		int n;
		if (table.equals("contacts")) {
			// a contact goes with all its raw contacts
			n = 0;
			Cursor c = db().query("view_contacts", new String[] {"_id"}, selection, args, null, null, null);
			while (c.moveToNext())
				n += db().delete("raw_contacts", "contact_id = ?", new String[] {c.getString(0)}) > 0 ? 1 : 0;
			c.close();
		} else {
			n = db().delete(table, selection, args);
		}
		if (n > 0)
			changed(uri);
		return n;
	}

	/** Notifies uri and the contacts list (observers of Contacts.CONTENT_URI hear every change). */
	private Uri changed(Uri uri) {
		// Only Contacts.CONTENT_URI is notified, never uri itself, so an observer of a data,
		// raw_contacts or groups URI hears nothing; Android's contacts provider notifies its whole
		// authority, which reaches every such observer.
		if (uri != null && !uri.equals(ContactsContract.Contacts.CONTENT_URI))
			notifyChange(ContactsContract.Contacts.CONTENT_URI);
		return uri;
	}

	private static String tableOf(Uri uri) {
		switch (MATCHER.match(uri)) {
			case CONTACTS:
			case CONTACT_ID:
				return "contacts";
			case RAW_CONTACTS:
			case RAW_CONTACT_ID:
				return "raw_contacts";
			case DATA:
			case DATA_ID:
				return "data";
			case GROUPS:
			case GROUP_ID:
				return "groups";
			default:
				throw new IllegalArgumentException("Cannot change " + uri);
		}
	}

	private static String kindOf(Uri uri) {
		String kind = uri.getPathSegments().get(1);
		return kind.equals("phones") ? PHONE : kind.equals("emails") ? EMAIL : POSTAL;
	}

	/**
	 * The data1 a row of this kind shows when its parts alone are given: a name from prefix, given, middle,
	 * family name and suffix; a postal address from street, PO box, neighbourhood, city, region, postcode
	 * and country; null for other kinds.
	 */
	static String formatted(String mimetype, ContentValues values) {
		String[] parts;
		if (NAME.equals(mimetype))
			parts = new String[] {"data4", "data2", "data5", "data3", "data6"};
		else if (POSTAL.equals(mimetype))
			parts = new String[] {"data4", "data5", "data6", "data7", "data8", "data9", "data10"};
		else
			return null;
		List<String> given = new ArrayList<>();
		for (String part : parts)
			if (!TextUtils.isEmpty(values.getAsString(part)))
				given.add(values.getAsString(part));
		return given.isEmpty() ? null : TextUtils.join(NAME.equals(mimetype) ? " " : ", ", given);
	}
}
