/*
 * Builds the drawer header image from user-picked pictures stored as files in DRAWER_PICTURES_DIR.
 * This screen adds pictures (copied under timestamp names) and removes them all. After each change
 * it asks etbApplication to reload its cached bitmap, which getMenuBitmap produces, and then
 * previews that cache. getMenuBitmap decodes every file in name order, scales each to
 * MENU_BITMAP_HEIGHT, and draws them left to right into one bitmap. The show checkbox writes its
 * preference immediately, and Done only closes.
 */
package com.belvemex.onthejob;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.belvemex.onthejob.permissions.PermissionCallback;
import com.belvemex.onthejob.permissions.Permissions;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The pictures the user chose for the top of the drawer menu (from the menu picture itself and
 * from Settings). They are kept as files in DRAWER_PICTURES_DIR, so that backups carry them, and
 * shown side by side in one bitmap (getMenuBitmap, loaded by etbApplication).
 */
public class etbCustomDrawerPictures extends BaseActivity {
	private static final String DRAWER_PICTURES_DIR = AppUtils.getAppDataDirectory() + "/data/drawer/";
	/** Height in pixels of the drawer bitmap. */
	private static final int MENU_BITMAP_HEIGHT = 280;

	private Context context;
	private ImageView previewView;

	/**
	 * True when the user shows the pictures and there are pictures to show.
	 */
	public static boolean isShowImageEnabled(Context context) {
		// The show preference defaults to true. The result also needs the cached bitmap from
		// etbApplication, so it is false when no pictures could be loaded.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean("preferences_drawer_show_pictures", true)
				&& etbApplication.getDrawerPictures() != null;
	}

	/**
	 * The chosen pictures side by side, each scaled to the same height; null when there are none
	 * or they cannot be read.
	 */
	public static Bitmap getMenuBitmap(Context context) {
		// Without the storage permission topic nothing is read and there is no bitmap.
		if (!Permissions.hasTopicPermissions(context, "perm_topic_external_storage")) return null;
		String[] names = new File(DRAWER_PICTURES_DIR).list();
		// list returns null when the folder is missing or cannot be read.
		if (names == null) return null;
		// Sorting by name makes the order stable. Timestamp names of equal length sort in the
		// order they were added.
		Arrays.sort(names);
		List<Bitmap> pictures = new ArrayList<Bitmap>();
		int width = 0;
		for (String name : names) {
			String path = DRAWER_PICTURES_DIR + name;
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			// Reads only the dimensions, so an unreadable or non-image file is skipped without
			// decoding pixels.
			BitmapFactory.decodeFile(path, options);
			if (options.outHeight <= 0) continue;
			options.inJustDecodeBounds = false;
			// Subsamples large pictures to about the target height. Example: 1200 px tall gives
			// 1200/280 = 4, decoding at 300 px. Anything 559 px or shorter stays at 1.
			options.inSampleSize = Math.max(1, options.outHeight / MENU_BITMAP_HEIGHT);
			Bitmap picture = BitmapFactory.decodeFile(path, options);
			if (picture == null || picture.getHeight() == 0) continue;
			pictures.add(picture);
			// The scaled width at 280 px height, using integer division. Example: a 400x300
			// picture adds 400*280/300 = 373.
			width += picture.getWidth() * MENU_BITMAP_HEIGHT / picture.getHeight();
		}
		// No decodable pictures, or all of them scaled to zero width, gives null instead of an
		// empty bitmap.
		if (pictures.isEmpty() || width == 0) return null;

		Bitmap result = Bitmap.createBitmap(width, MENU_BITMAP_HEIGHT, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(result);
		int left = 0;
		for (Bitmap picture : pictures) {
			// Uses the same formula as the first loop, so the rectangles fill exactly the computed
			// width.
			int w = picture.getWidth() * MENU_BITMAP_HEIGHT / picture.getHeight();
			// A null source rectangle scales the whole picture into the target rectangle.
			canvas.drawBitmap(picture, null, new Rect(left, 0, left + w, MENU_BITMAP_HEIGHT), null);
			left += w;
			// Each decoded picture is freed once drawn, because only the combined bitmap is kept.
			picture.recycle();
		}
		return result;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		setContentView(R.layout.etb_simple_list);
		Toolbar toolbar = (Toolbar) findViewById(R.id.headerToolbar);
		toolbar.setTitle("Menu Pictures");

		LinearLayout form = new LinearLayout(context);
		form.setOrientation(LinearLayout.VERTICAL);
		int pad = AppUtils.dpToPx(context, 12);
		form.setPadding(pad, pad, pad, pad);

		CheckBox showView = new CheckBox(context);
		showView.setText("Show the pictures at the top of the menu");
		showView.setChecked(PreferenceManager.getDefaultSharedPreferences(context)
				.getBoolean("preferences_drawer_show_pictures", true));
		showView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Saved at once with apply, so Done does not need to write anything.
				PreferenceManager.getDefaultSharedPreferences(context).edit()
						.putBoolean("preferences_drawer_show_pictures", isChecked).apply();
			}
		});
		form.addView(showView);

		previewView = new ImageView(context);
		previewView.setAdjustViewBounds(true);
		form.addView(previewView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		AppUtils.showFormInPlaceOfList(this, form, new String[] {"Add picture", "Remove all", "Done"},
				new View.OnClickListener[] {addClickListener, removeClickListener, doneClickListener});

		// Previews etbApplication's cached bitmap rather than decoding the files again.
		previewView.setImageBitmap(etbApplication.getDrawerPictures());
	}

	/**
	 * Request 1: a picture to add, copied into the pictures folder.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only request 1 with a picked Uri adds a picture.
		if (requestCode != 1 || resultCode != RESULT_OK || data == null || data.getData() == null) return;
		// Named by the current millisecond, so each added picture gets its own file and sorts
		// after earlier ones.
		String path = DRAWER_PICTURES_DIR + System.currentTimeMillis() + ".jpg";
		if (!AppUtils.ensureParentDirectory(context, path, true)) return;
		// A failed copy shows an error, but the preview is still refreshed.
		if (!AppUtils.copyUriToFile(context, data.getData(), path, 0))
			AppUtils.showError(context, "Picture could not be copied");
		refreshPictures();
	}

	private void refreshPictures() {
		// Reloads the application's cache first, so both the drawer and the preview show the
		// folder's current files.
		etbApplication.loadDrawerPictures(getApplicationContext());
		previewView.setImageBitmap(etbApplication.getDrawerPictures());
	}

	private View.OnClickListener addClickListener = new View.OnClickListener() {
		public void onClick(View view) {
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

	private View.OnClickListener removeClickListener = new View.OnClickListener() {
		public void onClick(View view) {
			// Deletes every file in the folder. A missing folder gives null and nothing is
			// deleted.
			File[] files = new File(DRAWER_PICTURES_DIR).listFiles();
			if (files != null) {
				for (File file : files) {
					file.delete();
				}
			}
			refreshPictures();
		}
	};

	private View.OnClickListener doneClickListener = new View.OnClickListener() {
		public void onClick(View view) {
			finish();
		}
	};
}
