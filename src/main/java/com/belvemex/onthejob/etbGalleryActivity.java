/*
 * Shows the pictures of one picture set in a horizontal Gallery, starting at a position given by
 * the intent. Intent extras supply the folder, file names, set id and an editable flag;
 * PictureAdapter decodes each file on demand from picSetPath plus its name and rotates it by its
 * EXIF data. A tap opens the file through etbFiles, and a long press shows a one-item action menu
 * whose delete, allowed only when editable, asks for confirmation, removes the file and reloads
 * the names from disk. picNames is the shared list, and since an item's id equals its array index,
 * ids passed through the menu index it directly.
 */
package com.belvemex.onthejob;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.media.ExifInterface;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.belvemex.onthejob.view.etbFiles;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

public class etbGalleryActivity extends BaseActivity {

    /**
     * While false, getView skips its timing and log lines.
     */
    private final static Boolean debugTiming = false;
    private Context context;

    private Gallery gallery;
    private String[] picNames;
    private String picSetPath;
    private int initialPosition;
    private Long picSetId;
    private String basePath;
    private boolean editable;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;

        setContentView(R.layout.etb_gallery_activity);
        basePath = getIntent().getStringExtra("etb_extra_pic_set_base_path");
        // Falls back to 0 when the extra is absent.
        picSetId = getIntent().getLongExtra("etb_extra_pic_set_id", 0);
        picSetPath = getIntent().getStringExtra("etb_extra_pic_set_path");
        picNames = getIntent().getStringArrayExtra("etb_extra_pic_name_list");
        initialPosition = getIntent().getIntExtra("etb_extra_pic_position", 0);
        editable = getIntent().getBooleanExtra("etb_extra_pic_editable", false);

        gallery = (Gallery) findViewById(R.id.etbGallery);
        gallery.setOnItemClickListener(itemClickListener);
        gallery.setOnItemLongClickListener(itemLongClickListener);

        gallery.setAdapter(new PictureAdapter());
        gallery.setSelection(initialPosition);
    }

    /**
     * Replaces picNames with the image files now in picSetPath, sorted by name; the result can be
     * null or empty, which confirmDelete checks after a delete.
     */
    public void reloadPicNames() {
        picNames = AppUtils.listImageFiles(new File(picSetPath), context);
        if (picNames != null && picNames.length > 0)
            Arrays.sort(picNames);
    }

    public class PictureAdapter extends BaseAdapter {

        @Override
        public Object getItem(int position) {
            return getPicName(position);
        }

        @Override
        public int getCount() {
            // The count follows whatever array picNames holds at the time, so it changes after
            // reloadPicNames.
            return picNames.length;
        }

        public String getPicName(int position) {
            return picNames[position];
        }

        @Override
        public long getItemId(int position) {
            // The id is just the position, so the id handed to click listeners is the picNames
            // index used by openPicture and confirmDelete.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            long startTime = 0;
            if (debugTiming)
                startTime = System.currentTimeMillis();

            ImageView imageView;

            // A recycled view from the Gallery is reused instead of creating a new ImageView.
            if (convertView == null) {
                imageView = new ImageView(context);
            } else {
                imageView = (ImageView) convertView;
            }

            imageView.setTag(getItemId(position));

            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
	        // Horizontal padding of 20 dp on each side, converted to pixels by AppUtils.dpToPx for
	        // the screen density.
	        int dp = AppUtils.dpToPx(context, 20);
            imageView.setPadding(dp, 0, dp, 0);
            imageView.setLayoutParams(new Gallery.LayoutParams(Gallery.LayoutParams.MATCH_PARENT, Gallery.LayoutParams.MATCH_PARENT));

	        String path = picSetPath + "/" + picNames[position];

            BitmapFactory.Options options = new BitmapFactory.Options();
            // These options let older Android versions reclaim the decoded pixel memory; newer
            // versions ignore them.
            options.inPurgeable = true;
            options.inInputShareable = true;
            // The file is decoded at full size, and decodeFile returns null if it cannot be read
            // as an image.
            Bitmap bitmap = BitmapFactory.decodeFile(path, options);
            // If EXIF data cannot be read, the IOException is swallowed and the bitmap is shown
            // unrotated.
            try {
	            ExifInterface exif = new ExifInterface(path);
                bitmap = AppUtils.rotateBitmapByExif(bitmap, exif);
            } catch (IOException ex) {
            }

            // A failed decode shows a dark gray placeholder instead of an empty view.
            if (bitmap != null)
                imageView.setImageBitmap(bitmap);
            else
                imageView.setImageResource(android.R.color.darker_gray);

            if (debugTiming)
            Log.e("Camera.getView()", "************************************ " + picNames[position] + "  Total time: " +
                    (System.currentTimeMillis() - startTime));

            return imageView;
        }

    }

    /**
     * position is the gallery item id carried through the action menu, i.e. an index into
     * picNames.
     */
    private void confirmDelete(final Long position) {

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int buttonIndex) {
                if (buttonIndex == DialogInterface.BUTTON_POSITIVE) {
                    // The index is resolved when the user confirms, against picNames as it is at
                    // that moment.
                    String path = picSetPath + "/" + picNames[position.intValue()];
                    File pic = new File(path);

                    AppUtils.deleteFileAndAttachment(context, pic, true);
                    reloadPicNames();
                    // When the last picture is gone, the set's attachment flags are updated
                    // instead of refreshing the adapter, and the activity closes below.
                    if (picNames == null || picNames.length == 0)
                        JobQueries.updateAttachmentFlags(context, basePath, picSetId);
                    else
    	                ((PictureAdapter) gallery.getAdapter()).notifyDataSetChanged();

                    // A sync is triggered after the delete whichever branch ran.
                    AppUtils.autoSendSync(context);

                    if (picNames == null || picNames.length == 0)
                        finish();
	            }
	        }
        };

	    AppUtils.showYesNoDialog(context, "Delete Picture", "Are you sure?", listener);
    }

    private void openPicture(long position) {
        String path = picSetPath + "/" + picNames[(int) position];
        etbFiles.openFile(new File(path), context);
    }

	private void showActionMenu(long position) {
		ContextMenu2 menu = new ContextMenu2(context, menuListener);
		menu.setTitle("Action");
		// The item position travels as the menu's first id and comes back as firstId in
		// onMenuAction.
		menu.setFirstId(position);
		// 10001 is the action id that onMenuAction matches to start a delete.
		menu.addItem(10001, 0, "Delete Picture", R.drawable.camera_delete);
		menu.show();
	}

    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> arg0, View view, int position, long id) {
            openPicture(id);
        }
    };

    AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> arg0, View view, int position, long id) {
            showActionMenu(id);
            return true;
        }
    };

	ContextMenu2.ActionListener menuListener = new ContextMenu2.ActionListener() {
		@Override
		public void onItemSelected(Context context, int action, long firstId, long secondId, long thirdId, String options) {
			onMenuAction(action, firstId, secondId, thirdId, options);
		}
	};

	/**
	 * Returns true when the action was handled, false for any unknown action id.
	 */
	public boolean onMenuAction(int action, long firstId, long secondId, long thirdId, String options) {
		switch (action) {
			case 10001:
                // For a read-only set a toast is shown instead of the delete confirmation.
                if (!editable)
                    AppUtils.showNoChangesToast(context);
                else
                    confirmDelete(Long.valueOf(firstId));
                return true;
			default:
				return false;
		}
	}
}
