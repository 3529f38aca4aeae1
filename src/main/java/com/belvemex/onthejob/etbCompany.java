/*
 * Edits the single company record of owner 0 on a form built in code. The form replaces the
 * layout's list and offers Cancel and Done. onCreate loads the existing row or, if there is none,
 * reserves an id up front, because the logo folder is named after the id before the row exists.
 * Saving inserts the row the first time and updates it afterwards, through SyncDatabase. The logo
 * buttons act at once on the file, so Cancel discards field edits but not logo changes.
 */
package com.belvemex.onthejob;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.belvemex.onthejob.permissions.PermissionCallback;
import com.belvemex.onthejob.permissions.Permissions;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/**
 * The user's company record (tbtCompanies row of owner 0) printed at the top of job documents:
 * name, details, paper size and logo. The logo is kept as the file "a.a" in the company's folder
 * under COMPANY_DATA_DIR, the name the document loader looks for. Done or Back saves, Cancel
 * leaves without saving.
 */
public class etbCompany extends BaseActivity {
	public static final String COMPANY_DATA_DIR = AppUtils.getAppDataDirectory() + "/data/company/";
	/** iText page size names; the position is stored in tbcoPaperSize (default 1, LETTER). */
	public static final List<String> PAPER_SIZE_NAMES = Arrays.asList("A4", "LETTER", "LEGAL", "A3", "A5");

	private Context context;
	private SQLiteDatabase database;
	/**
	 * Stays 0 until onCreate sets it from the row, saved state or a newly reserved id. Both
	 * getLogoPath and saveCompany depend on it.
	 */
	private Long companyId = 0L;
	/**
	 * True until the first save inserts the row, so a second save updates instead of inserting
	 * again.
	 */
	private boolean isNew;
	private EditText nameView;
	private EditText detailsView;
	private Spinner paperSizeView;
	private ImageView logoView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		database = JobQueries.getDatabase(context);

		setContentView(R.layout.etb_simple_list);
		Toolbar toolbar = (Toolbar) findViewById(R.id.headerToolbar);
		toolbar.setTitle("Company Details");
		buildForm();

		Cursor cursor = JobQueries.queryCompany(database, 0L, 0L);
		// No row found means the company record has never been saved.
		isNew = !cursor.moveToFirst();
		if (isNew) {
			// Reuses the id saved before recreation, so a logo already copied under it stays
			// linked. A new id is reserved only when none was saved.
			companyId = savedInstanceState != null ? savedInstanceState.getLong("mCompanyId") : 0L;
			if (companyId == 0L) {
				companyId = JobQueries.reserveCompanyId(database);
			}
			// A new record starts at index 1, LETTER.
			paperSizeView.setSelection(1);
		} else {
			companyId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
			// Fields are filled only on a fresh start. After recreation the views restore their
			// own text and selection through the ids set in buildForm.
			if (savedInstanceState == null) {
				nameView.setText(cursor.getString(cursor.getColumnIndexOrThrow("tbcoName")));
				detailsView.setText(cursor.getString(cursor.getColumnIndexOrThrow("tbcoDocDetails")));
				int paperSize = cursor.getInt(cursor.getColumnIndexOrThrow("tbcoPaperSize"));
				// A stored index outside PAPER_SIZE_NAMES is ignored, so the spinner keeps its
				// default position.
				if (paperSize >= 0 && paperSize < PAPER_SIZE_NAMES.size()) {
					paperSizeView.setSelection(paperSize);
				}
			}
		}
		cursor.close();
		// Runs last because the logo path needs the final companyId.
		showLogo();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Keeps a reserved but unsaved id across recreation.
		outState.putLong("mCompanyId", companyId);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onBackPressed() {
		// Back saves like Done, before the inherited handling leaves the screen.
		saveCompany();
		super.onBackPressed();
	}

	/**
	 * Request 1: the picture chosen as logo, copied into the company folder.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Handles only request 1 with a picked content Uri. A cancelled pick or a missing Uri
		// changes nothing.
		if (requestCode != 1 || resultCode != RESULT_OK || data == null || data.getData() == null) return;
		String path = getLogoPath();
		// The logo is not copied when its folder cannot be made.
		if (!AppUtils.ensureParentDirectory(context, path, true)) return;
		// A failed copy shows an error, but showLogo still runs to reflect whatever file is there.
		if (!AppUtils.copyUriToFile(context, data.getData(), path, 0))
			AppUtils.showError(context, "Logo could not be copied");
		showLogo();
	}

	private String getLogoPath() {
		return AppUtils.getRecordDirPath(COMPANY_DATA_DIR, companyId) + "/a.a";
	}

	private void showLogo() {
		File logo = new File(getLogoPath());
		// A missing file clears the image. A file that cannot be decoded also shows nothing,
		// because decodeFile returns null.
		logoView.setImageBitmap(logo.exists() ? BitmapFactory.decodeFile(logo.getPath()) : null);
	}

	/**
	 * Replaces the list of the layout with the form.
	 */
	private void buildForm() {
		LinearLayout form = new LinearLayout(context);
		form.setOrientation(LinearLayout.VERTICAL);
		// 12 dp converted to pixels for this screen's density.
		int pad = AppUtils.dpToPx(context, 12);
		form.setPadding(pad, pad, pad, pad);

		TextView label = new TextView(context);
		label.setText("Company name");
		form.addView(label);
		nameView = new EditText(context);
		// Each field gets a fixed id so its contents survive recreation; onCreate relies on this
		// when it skips refilling.
		nameView.setId(R.id.name);
		nameView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
		form.addView(nameView);

		label = new TextView(context);
		label.setText("Details (address, phone, email) shown on documents");
		form.addView(label);
		detailsView = new EditText(context);
		detailsView.setId(R.id.etbDescription);
		detailsView.setMinLines(3);
		detailsView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
		form.addView(detailsView);

		label = new TextView(context);
		label.setText("Paper size");
		form.addView(label);
		paperSizeView = new Spinner(context);
		paperSizeView.setId(R.id.etbCompanySpinner);
		ArrayAdapter<String> sizes = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, PAPER_SIZE_NAMES);
		sizes.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		paperSizeView.setAdapter(sizes);
		form.addView(paperSizeView);

		label = new TextView(context);
		label.setText("Logo");
		form.addView(label);
		logoView = new ImageView(context);
		logoView.setAdjustViewBounds(true);
		logoView.setMaxHeight(AppUtils.dpToPx(context, 96));
		form.addView(logoView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		LinearLayout logoButtons = new LinearLayout(context);
		Button chooseButton = new Button(context);
		chooseButton.setText("Choose logo");
		chooseButton.setOnClickListener(chooseLogoClickListener);
		logoButtons.addView(chooseButton);
		Button removeButton = new Button(context);
		removeButton.setText("Remove logo");
		removeButton.setOnClickListener(removeLogoClickListener);
		logoButtons.addView(removeButton);
		form.addView(logoButtons);

		// Labels and listeners pair by position: Cancel goes to cancelClickListener, Done to
		// doneClickListener.
		AppUtils.showFormInPlaceOfList(this, form, new String[] {"Cancel", "Done"},
				new View.OnClickListener[] {cancelClickListener, doneClickListener});
	}

	private void saveCompany() {
		ContentValues values = new ContentValues();
		values.put("tbcoName", nameView.getText().toString());
		values.put("tbcoDocDetails", detailsView.getText().toString());
		// Stores the position in PAPER_SIZE_NAMES, not the name. Example: LEGAL is saved as 2.
		values.put("tbcoPaperSize", paperSizeView.getSelectedItemPosition());
		if (isNew) {
			// Inserts under the id reserved in onCreate, so the row matches the logo folder
			// already in use.
			values.put("_id", companyId);
			values.put("_syncOwnerContactId", 0L);
			SyncDatabase.insertSynced(context, database, "tbtCompanies", null, values);
			isNew = false;
		} else {
			// Updates the row by the id read in onCreate.
			SyncDatabase.updateSynced(context, database, "tbtCompanies", values, "_id = ?", new String[] {companyId.toString()});
		}
	}

	private View.OnClickListener chooseLogoClickListener = new View.OnClickListener() {
		public void onClick(View view) {
			// The picker opens only once the storage permission topic is granted, and the result
			// returns as request 1.
			Permissions.checkTopic(context, "perm_topic_external_storage", null, new PermissionCallback() {
				@Override
				public void onGranted() {
					Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
					intent.setType("image/*");
					startActivityForResult(intent, 1);
				}
			});
		}
	};

	private View.OnClickListener removeLogoClickListener = new View.OnClickListener() {
		public void onClick(View view) {
			// The logo is removed at once, without a save. Cancel does not bring it back.
			new File(getLogoPath()).delete();
			showLogo();
		}
	};

	private View.OnClickListener doneClickListener = new View.OnClickListener() {
		public void onClick(View view) {
			saveCompany();
			finish();
		}
	};

	/**
	 * Leaves without saving the fields. Logo changes already made on disk remain.
	 */
	private View.OnClickListener cancelClickListener = new View.OnClickListener() {
		public void onClick(View view) {
			finish();
		}
	};
}
