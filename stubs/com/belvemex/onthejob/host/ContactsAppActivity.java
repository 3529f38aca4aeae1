// Stand-in for the device's contacts app (Android's Contacts / People app), which Robolectric lacks: it answers
// ACTION_PICK, ACTION_INSERT, ACTION_EDIT and ACTION_VIEW on content://com.android.contacts URIs over the
// ContactsProvider stand-in, with a plain list or form built in code. Registered by the tests' HostParts.
package com.belvemex.onthejob.host;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.text.TextUtils;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * PICK on the contacts returns content://com.android.contacts/contacts/&lt;id&gt;; PICK on the phones, emails
 * or postal addresses returns the data row's URI. INSERT (with the Intents.Insert extras name, phone, email,
 * company and postal filled in) and EDIT show a form and return the contact's URI once saved. VIEW shows a
 * contact's details, or the list of contacts.
 */
public class ContactsAppActivity extends Activity {
	/** The form's fields: kind of data row, its column, label, and the Intents.Insert extra that fills it. */
	private static final String[][] FIELDS = {
			{StructuredName.CONTENT_ITEM_TYPE, "data1", "Name", ContactsContract.Intents.Insert.NAME},
			{Phone.CONTENT_ITEM_TYPE, "data1", "Phone", ContactsContract.Intents.Insert.PHONE},
			{Email.CONTENT_ITEM_TYPE, "data1", "Email", ContactsContract.Intents.Insert.EMAIL},
			{Organization.CONTENT_ITEM_TYPE, "data1", "Company", ContactsContract.Intents.Insert.COMPANY},
			{StructuredPostal.CONTENT_ITEM_TYPE, "data4", "Street", ContactsContract.Intents.Insert.POSTAL},
			{StructuredPostal.CONTENT_ITEM_TYPE, "data7", "City", null},
			{StructuredPostal.CONTENT_ITEM_TYPE, "data8", "Region", null},
			{StructuredPostal.CONTENT_ITEM_TYPE, "data9", "Postcode", null},
			{StructuredPostal.CONTENT_ITEM_TYPE, "data10", "Country", null}};

	private final List<Uri> rowUris = new ArrayList<>();
	private final EditText[] edits = new EditText[FIELDS.length];
	private long contactId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		Uri uri = intent.getData() != null ? intent.getData() : ContactsContract.Contacts.CONTENT_URI;
		String action = intent.getAction();
		boolean oneContact = uri.getPathSegments().size() >= 2 && uri.getPathSegments().get(0).equals("contacts");
		if (Intent.ACTION_INSERT.equals(action)) {
			showForm("New contact");
		} else if (Intent.ACTION_EDIT.equals(action) && oneContact) {
			contactId = idOf(uri);
			showForm("Edit contact");
		} else if (Intent.ACTION_VIEW.equals(action) && oneContact) {
			showContact(idOf(uri));
		} else {
			showList(uri, Intent.ACTION_PICK.equals(action) || Intent.ACTION_GET_CONTENT.equals(action));
		}
	}

	/** The contacts (or, under data/..., the data rows) to pick from or to open. */
	private void showList(Uri uri, final boolean pick) {
		setTitle(pick ? "Choose a contact" : "Contacts");
		final boolean data = uri.getPathSegments().size() > 0 && uri.getPathSegments().get(0).equals("data");
		List<String> labels = new ArrayList<>();
		Cursor c = getContentResolver().query(data ? uri : ContactsContract.Contacts.CONTENT_URI,
				data ? new String[] {"_id", "display_name", "data1"} : new String[] {"_id", "display_name"},
				null, null, "display_name");
		while (c.moveToNext()) {
			labels.add(data ? c.getString(1) + ": " + c.getString(2) : c.getString(1));
			rowUris.add(ContentUris.withAppendedId(data ? ContactsContract.Data.CONTENT_URI : ContactsContract.Contacts.CONTENT_URI, c.getLong(0)));
		}
		c.close();
		ListView list = new ListView(this);
		list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, labels));
		list.setOnItemClickListener((parent, view, position, id) -> {
			if (pick) {
				setResult(RESULT_OK, new Intent().setData(rowUris.get(position)));
				finish();
			} else {
				startActivity(new Intent(Intent.ACTION_VIEW, rowUris.get(position)));
			}
		});
		setContentView(list);
	}

	/** One contact's name and data rows. */
	private void showContact(long id) {
		StringBuilder text = new StringBuilder();
		Cursor c = getContentResolver().query(ContactsContract.Data.CONTENT_URI, new String[] {"display_name", "data1"},
				"contact_id = ? AND data1 IS NOT NULL", new String[] {"" + id}, "_id");
		while (c.moveToNext()) {
			if (text.length() == 0)
				setTitle(c.getString(0));
			text.append(c.getString(1)).append('\n');
		}
		c.close();
		TextView view = new TextView(this);
		view.setText(text);
		setContentView(view);
	}

	/** The form of a new contact (filled from the Intents.Insert extras) or of contactId. */
	private void showForm(String title) {
		setTitle(title);
		LinearLayout form = new LinearLayout(this);
		form.setOrientation(LinearLayout.VERTICAL);
		// Extras other than name, phone, email, company and postal, such as
		// Intents.Insert.SECONDARY_PHONE, JOB_TITLE or NOTES, are ignored here, though Android's
		// contacts app fills them in; the postal extra goes into the Street field rather than in
		// as the formatted address.
		for (int i = 0; i < FIELDS.length; i++) {
			edits[i] = new EditText(this);
			edits[i].setHint(FIELDS[i][2]);
			// Only the first row of each kind fills a field, so a contact's second phone or email
			// is neither shown nor kept in step, where Android's contacts editor lists every row.
			edits[i].setText(contactId > 0 ? valueOf(FIELDS[i][0], FIELDS[i][1])
					: FIELDS[i][3] == null ? null : getIntent().getStringExtra(FIELDS[i][3]));
			form.addView(edits[i]);
		}
		Button save = new Button(this);
		save.setText("Save");
		save.setOnClickListener(v -> {
			save();
			setResult(RESULT_OK, new Intent().setData(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId)));
			finish();
		});
		form.addView(save);
		ScrollView scroll = new ScrollView(this);
		scroll.addView(form);
		setContentView(scroll);
	}

	/** Stores the form: a new local raw contact, or the first row of each kind of contactId's first raw contact. */
	private void save() {
		long rawId;
		if (contactId == 0) {
			rawId = ContentUris.parseId(getContentResolver().insert(ContactsContract.RawContacts.CONTENT_URI, new ContentValues()));
			Cursor c = getContentResolver().query(ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, rawId),
					new String[] {"contact_id"}, null, null, null);
			c.moveToFirst();
			contactId = c.getLong(0);
			c.close();
		} else {
			Cursor c = getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI, new String[] {"_id"},
					"contact_id = ?", new String[] {"" + contactId}, "_id");
			c.moveToFirst();
			rawId = c.getLong(0);
			c.close();
		}
		for (int i = 0; i < FIELDS.length; i++) {
			if (i > 0 && FIELDS[i][0].equals(FIELDS[i - 1][0]))
				continue;
			String kind = FIELDS[i][0];
			ContentValues values = new ContentValues();
			boolean empty = true;
			for (int j = i; j < FIELDS.length && FIELDS[j][0].equals(kind); j++) {
				String text = edits[j].getText().toString().trim();
				values.put(FIELDS[j][1], text.isEmpty() ? null : text);
				empty &= text.isEmpty();
			}
			if (kind.equals(StructuredName.CONTENT_ITEM_TYPE) && !empty) {
				// The name is split only at its first space, so "Mary Ann Lee" gives given name
				// "Mary" and family name "Ann Lee"; Android's contacts provider also picks out
				// prefix, middle name and suffix.
				String[] names = values.getAsString("data1").split(" ", 2);
				values.put("data2", names[0]);
				values.put("data3", names.length > 1 ? names[1] : null);
			} else if (kind.equals(StructuredPostal.CONTENT_ITEM_TYPE)) {
				values.put("data1", ContactsProvider.formatted(kind, values));
			}
			Cursor c = getContentResolver().query(ContactsContract.Data.CONTENT_URI, new String[] {"_id"},
					"raw_contact_id = ? AND mimetype = ?", new String[] {"" + rawId, kind}, "_id");
			Uri row = c.moveToFirst() ? ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, c.getLong(0)) : null;
			c.close();
			if (row != null && empty) {
				getContentResolver().delete(row, null, null);
			} else if (row != null) {
				getContentResolver().update(row, values, null, null);
			} else if (!empty) {
				values.put("raw_contact_id", rawId);
				values.put("mimetype", kind);
				// the type a new phone, email, company or address takes: mobile, home, work, home
				if (!kind.equals(StructuredName.CONTENT_ITEM_TYPE))
					values.put("data2", kind.equals(Phone.CONTENT_ITEM_TYPE) ? Phone.TYPE_MOBILE : kind.equals(Email.CONTENT_ITEM_TYPE)
							? Email.TYPE_HOME : kind.equals(Organization.CONTENT_ITEM_TYPE) ? Organization.TYPE_WORK : StructuredPostal.TYPE_HOME);
				getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
			}
		}
	}

	/** The column of contactId's first data row of this kind. */
	private String valueOf(String kind, String column) {
		Cursor c = getContentResolver().query(ContactsContract.Data.CONTENT_URI, new String[] {column},
				"contact_id = ? AND mimetype = ?", new String[] {"" + contactId, kind}, "_id");
		String value = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		return value;
	}

	/** The contact id of contacts/&lt;id&gt; or contacts/lookup/&lt;key&gt;[/&lt;id&gt;]. */
	private long idOf(Uri uri) {
		Cursor c = getContentResolver().query(uri, new String[] {"_id"}, null, null, null);
		long id = c.moveToFirst() ? c.getLong(0) : 0;
		c.close();
		return id;
	}
}
