/*
 * Thumbnail strip for the pictures in one item's media folder, with optional adding by camera or
 * gallery and deleting by long press. initPictures, which loadPictures calls, records the base
 * directory, id and folder, and lists the image files in name order. When asked, it also fills the
 * EtbGallery with an ImageAdapter; reload repeats the listing and refill after any change. Taking
 * a picture sends the camera app a file created here, and the host activity gets the result
 * through requestCode. Picking goes through GalleryPickFragment, which receives its own result and
 * copies the picture in. Deleting removes the file, reloads, and leaves attachment flags and sync
 * to the OnTakePictureListener when one is set.
 */
package com.belvemex.onthejob.view;

import android.app.Activity;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.util.LruCache;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SpinnerAdapter;
import android.widget.Toast;

import com.belvemex.onthejob.AppUtils;
import com.belvemex.onthejob.ContextMenu2;
import com.belvemex.onthejob.JobQueries;
import com.belvemex.onthejob.R;
import com.belvemex.onthejob.etbGalleryActivity;
import com.belvemex.onthejob.permissions.PermissionCallback;
import com.belvemex.onthejob.permissions.Permissions;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

/**
 * Photo strip of a job item, note or chat message: thumbnails of the pictures in one media folder
 * (AppUtils.getRecordDirPath(baseDir, id)). A picture is taken through the camera app straight
 * into that folder (the host gets the request code back and reloads the strip) or picked from the
 * gallery through the strip's add button; a tap opens etbGalleryActivity, a long press offers
 * delete.
 */
public class etbCamera extends FrameLayout {

    private static final String TAG = "etbCamera";
    /** Pictures one item may hold; isFull() reports when it is reached. */
    public static final int MAX_PICTURES = 20;
    /** Longest side of a picture copied in from the gallery. */
    private static final int PICKED_PICTURE_SIZE = 1600;

    private Context context;
    private boolean viewOnly;
    /**
     * Thumbnail size in pixels; it is also the gallery's height.
     */
    private int thumbSize;
    private boolean galleryEditable = true;
    /**
     * Gates taking, picking and deleting here; the opened gallery may delete only when this and
     * galleryEditable are both true.
     */
    private boolean editable = true;
    private boolean confirmDelete = true;
    /**
     * Default code for the camera result; initPictures replaces it with the caller's code.
     */
    private int requestCode = 62100;
    private OnTakePictureListener takePictureListener;
    /**
     * When set, long presses are passed to this view instead of opening the strip's own picture
     * menu.
     */
    private View itemActionsView = null;

    private String baseDir;
    /**
     * 0 or less means there is no item yet; newPicturePath and pickPicture then add nothing.
     */
    private Long itemId = 0L;
    private String folderPath;
    /**
     * File names sorted by name, never null; index i is the gallery's position i.
     */
    private String[] pictureNames = new String[0];
    private LruCache<String, Bitmap> cache;
    /**
     * Whether the gallery holds an adapter for the current listing; rebinding and release() clear
     * it.
     */
    private boolean galleryFilled = false;

    private EtbGallery gallery;
    private ImageView addButton;

    public etbCamera(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Inflated from layout: an editable strip with 80 dp thumbnails whose gallery may delete.
        initViews(context, false, 80, true);
    }

    /**
     * @param viewOnly thumbnails only, without the add button (list rows, sent messages)
     * @param thumbSizeDp thumbnail size in dp
     */
    public etbCamera(Context context, boolean viewOnly, int thumbSizeDp) {
        super(context);
        initViews(context, viewOnly, thumbSizeDp, true);
    }

    /**
     * @param galleryEditable whether the gallery opened from this strip may delete pictures
     */
    public etbCamera(Context context, boolean viewOnly, int thumbSizeDp, boolean galleryEditable) {
        super(context);
        initViews(context, viewOnly, thumbSizeDp, galleryEditable);
    }

    private void initViews(Context context, boolean viewOnly, int thumbSizeDp, boolean galleryEditable) {
        this.context = context;
        this.viewOnly = viewOnly;
        this.galleryEditable = galleryEditable;
        this.thumbSize = AppUtils.dpToPx(context, thumbSizeDp);

        LinearLayout strip = new LinearLayout(context);
        strip.setOrientation(LinearLayout.HORIZONTAL);
        strip.setGravity(Gravity.CENTER_VERTICAL);
        addView(strip, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        gallery = new EtbGallery(context);
        gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openGallery(position);
            }
        });
        gallery.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // The pressed position is not passed on when an item-actions view takes the long
                // press.
                if (itemActionsView != null) itemActionsView.performLongClick();
                else showPictureMenu(position);
                return true;
            }
        });
        // Width 0 with weight 1 gives the gallery all the width beside the add button.
        strip.addView(gallery, new LinearLayout.LayoutParams(0, thumbSize, 1f));

        if (!viewOnly) {
            addButton = new ImageView(context);
            addButton.setImageResource(R.drawable.ic_camera_alt_grey600_24dp);
            int pad = AppUtils.dpToPx(context, 12);
            addButton.setPadding(pad, pad, pad, pad);
            addButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    showAddMenu();
                }
            });
            strip.addView(addButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    public void setOnTakePictureListener(OnTakePictureListener listener) {
        this.takePictureListener = listener;
    }

    public void setItemActionsView(View view) {
        itemActionsView = view;
        // Passing null clears the long-click handlers set by an earlier call.
        AppUtils.setLongClickListenerRecursive(this, (itemActionsView == null ? null : new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (itemActionsView != null) {
                    itemActionsView.performLongClick();
                    return true;
                }
                return false;
            }
        }));
    }

    public void setConfirmItemDelete(boolean confirmDelete) {
        this.confirmDelete = confirmDelete;
    }

    public final void setEditable(boolean editable) {
        this.editable = editable;
    }

    /* Folder and loading */

    /**
     * Binds the strip to the item's folder with the host's default request code (62100).
     * @param update fill the thumbnails now; otherwise updateGallery() does it later
     * @return whether the folder holds pictures
     */
    public boolean loadPictures(String baseDir, Long id, LruCache<String, Bitmap> cache, boolean update) {
        // A null id is treated as 0, meaning no item.
        return initPictures(baseDir, id == null ? 0L : id, cache, update, requestCode);
    }

    /**
     * As above; showAsap lets the thumbnails show while they load instead of after.
     */
    public boolean loadPictures(String baseDir, long id, LruCache<String, Bitmap> cache, boolean update, boolean showAsap) {
        // Set before initPictures so it already applies to an adapter that updateGallery may set
        // there.
        gallery.setShowAsap(showAsap);
        return initPictures(baseDir, id, cache, update, requestCode);
    }

    /**
     * @param requestCode the code the camera app's result comes back to the host activity with
     */
    public boolean initPictures(String baseDir, long id, LruCache<String, Bitmap> cache, boolean update, int requestCode) {
        this.baseDir = baseDir;
        this.itemId = id;
        this.cache = cache;
        this.requestCode = requestCode;
        this.folderPath = AppUtils.getRecordDirPath(baseDir, id);
        // The names are listed even when update is false, so hasPictures(), openGallery and the
        // picture menu work before any thumbnails exist.
        this.pictureNames = listPictureNames(folderPath, context);
        gallery.setImageCache(cache);
        // Marks the gallery stale, so scrollToLast fills it later if update is false.
        galleryFilled = false;
        if (update) updateGallery();
        return hasPictures();
    }

    /**
     * Lists the folder again and refills the thumbnails.
     */
    public void reload() {
        // Does nothing before the first initPictures.
        if (folderPath == null) return;
        pictureNames = listPictureNames(folderPath, context);
        updateGallery();
    }

    public void updateGallery() {
        // A fresh adapter each time, built from the current names and size.
        gallery.setAdapter(new ImageAdapter(context, folderPath, pictureNames, thumbSize));
        galleryFilled = true;
    }

    /**
     * Starts the loads of thumbnails that waited while the strip was hidden.
     */
    public void refreshGallery() {
        if (galleryFilled) gallery.dispatchShowPendingImagesNow();
    }

    public void scrollToLast() {
        // The gallery has to be filled first, or there is no item to select.
        if (!galleryFilled) updateGallery();
        // With 5 pictures this selects position 4.
        if (pictureNames.length > 0) gallery.setSelection(pictureNames.length - 1);
    }

    public boolean hasPictures() {
        return pictureNames.length > 0;
    }

    /**
     * The strip opens no views of its own that stay open, so there is never one to close.
     */
    public boolean closeOpenViews() {
        return false;
    }

    public void release() {
        // The cast picks the SpinnerAdapter overload for the null argument.
        gallery.setAdapter((SpinnerAdapter) null);
        gallery.setImageCache(null);
        galleryFilled = false;
        cache = null;
    }

    /* Static folder queries */

    private static String[] listPictureNames(String folderPath, Context context) {
        String[] names = AppUtils.listImageFiles(new File(folderPath), context);
        // A null result, for example from a missing folder, becomes an empty list.
        if (names == null) return new String[0];
        // Name order fixes gallery positions. Names made by newPicturePath begin with date and
        // time, so pictures taken in different seconds also sort by time.
        Arrays.sort(names);
        return names;
    }

    public static boolean hasPictureFiles(String baseDir, Long id, Context context) {
        return listPictureNames(AppUtils.getRecordDirPath(baseDir, id), context).length > 0;
    }

    public static boolean hasPictures(String baseDir, Long id, Context context) {
        return hasPictureFiles(baseDir, id, context);
    }

    /**
     * Full paths of the item's pictures in name order; empty when there are none.
     */
    public static String[] getPicturePaths(String baseDir, long id, Context context) {
        String folder = AppUtils.getRecordDirPath(baseDir, id);
        String[] names = listPictureNames(folder, context);
        for (int i = 0; i < names.length; i++)
            names[i] = folder + "/" + names[i];
        return names;
    }

    public static boolean isFull(String baseDir, Long id, Context context) {
        // True from exactly MAX_PICTURES pictures onward.
        return listPictureNames(AppUtils.getRecordDirPath(baseDir, id), context).length >= MAX_PICTURES;
    }

    /* Adding pictures */

    /**
     * Starts the camera app with the output going to a new file in the item's folder. The host
     * activity gets the request code back and reloads the strip.
     */
    public void takePicture() {
        if (!editable) {
            AppUtils.showNoChangesToast(context);
            return;
        }
        // Without storage permission, the request is made and takePicture runs again once it is
        // granted, repeating every check.
        if (!Permissions.hasTopicPermissions(context, "perm_topic_external_storage")) {
            Permissions.checkTopic(context, "perm_topic_external_storage", null, new PermissionCallback() {
                @Override
                public void onGranted() {
                    takePicture();
                }
            });
            return;
        }
        // The host may create the item (and so its id) here, rebinding this strip to it.
        if (takePictureListener != null) takePictureListener.onBeforeTakePicture();
        String path = newPicturePath();
        // Null means no item id or no usable folder; onBeforeTakePicture has run anyway by this
        // point.
        if (path == null) return;
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera app writes the picture to this not-yet-existing file itself.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(path)));
        try {
            ((Activity) context).startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(context, "No camera app found", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Lets the user choose a picture in a gallery app; it is copied, scaled down, into the folder.
     */
    public void pickPicture() {
        if (!editable) {
            AppUtils.showNoChangesToast(context);
            return;
        }
        if (!Permissions.hasTopicPermissions(context, "perm_topic_external_storage")) {
            Permissions.checkTopic(context, "perm_topic_external_storage", null, new PermissionCallback() {
                @Override
                public void onGranted() {
                    pickPicture();
                }
            });
            return;
        }
        if (takePictureListener != null) takePictureListener.onBeforeTakePicture();
        // The id is checked only after the listener, so the host can create the item first.
        if (itemId == null || itemId <= 0) return;
        // The hosts hand camera results back without their data, so the pick's result goes to a
        // fragment of our own.
        GalleryPickFragment.camera = this;
        ((Activity) context).getFragmentManager().beginTransaction()
                .add(new GalleryPickFragment(), "etbCameraGalleryPick").commitAllowingStateLoss();
    }

    /**
     * A free file name in the folder for a new picture, with the folder created; null when the
     * item has no id yet or storage isn't usable.
     */
    private String newPicturePath() {
        if (itemId == null || itemId <= 0 || folderPath == null) {
            Log.e(TAG, "newPicturePath: no item id");
            return null;
        }
        // A child path inside the folder makes the folder the parent directory to be created.
        if (!AppUtils.ensureParentDirectory(context, folderPath + "/a.a", true)) return null;
        // Locale.US keeps the time stamp in ASCII digits whatever the device language.
        String name = "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        String path = folderPath + "/" + name + ".jpg";
        // If IMG_<stamp>.jpg exists, IMG_<stamp>_1.jpg is tried, then _2, and so on until a free
        // name is found.
        for (int counter = 1; new File(path).exists(); counter++)
            path = folderPath + "/" + name + "_" + counter + ".jpg";
        return path;
    }

    private void addPickedPicture(Uri uri) {
        String path = newPicturePath();
        if (path == null) return;
        // The picture is saved scaled to at most 1600 pixels on each side; if that fails, the file
        // is copied unchanged.
        if (!AppUtils.saveScaledImage(context, uri, PICKED_PICTURE_SIZE, PICKED_PICTURE_SIZE, path))
            AppUtils.copyUriToFile(context, uri, path, 0L);
        reload();
        // The strip hides itself when the folder holds no pictures.
        setVisibility(hasPictures() ? VISIBLE : GONE);
        AppUtils.autoSendSync(context);
    }

    /**
     * Headless fragment that starts the gallery app and receives the picked picture.
     */
    public static class GalleryPickFragment extends Fragment {
        static etbCamera camera;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // After a re-creation the pick is still running; only the result is waited for.
            if (savedInstanceState == null) {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
                try {
                    // Request code 1 only needs to be unique within this fragment's own results.
                    startActivityForResult(intent, 1);
                } catch (ActivityNotFoundException ex) {
                    Toast.makeText(getActivity(), "No gallery app found", Toast.LENGTH_LONG).show();
                    getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
                }
            }
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null && camera != null)
                camera.addPickedPicture(data.getData());
            // On any result, including a cancel, the strip is cleared and the fragment removes
            // itself, so each pick starts fresh.
            camera = null;
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        }
    }

    private void showAddMenu() {
        ContextMenu2 menu = new ContextMenu2(context, menuListener);
        menu.setTitle("Add Picture");
        // These ids, and 10001 for delete, are matched in onMenuItemSelected.
        menu.addItem(10002, 0, "Take Picture", R.drawable.ic_camera_alt_grey600_24dp);
        menu.addItem(10003, 0, "Pick from Gallery", R.drawable.ic_root_folder);
        menu.show();
    }

    /* Viewing and deleting */

    private void openGallery(int position) {
        // Positions outside the current listing open nothing.
        if (position < 0 || position >= pictureNames.length) return;
        Intent intent = new Intent(context, etbGalleryActivity.class);
        intent.putExtra("etb_extra_pic_set_path", folderPath);
        intent.putExtra("etb_extra_pic_set_id", itemId);
        intent.putExtra("etb_extra_pic_set_base_path", baseDir);
        intent.putExtra("etb_extra_pic_position", position);
        intent.putExtra("etb_extra_pic_editable", editable && galleryEditable);
        // The names are passed so the gallery shows the same pictures in the same order.
        intent.putExtra("etb_extra_pic_name_list", pictureNames);
        context.startActivity(intent);
    }

    private void showPictureMenu(int position) {
        if (position < 0 || position >= pictureNames.length) return;
        ContextMenu2 menu = new ContextMenu2(context, menuListener);
        menu.setTitle(pictureNames[position]);
        // The position travels back as id1 in onMenuItemSelected.
        menu.setFirstId(position);
        menu.addItem(10001, 0, "Delete Picture", R.drawable.camera_delete);
        menu.show();
    }

    ContextMenu2.ActionListener menuListener = new ContextMenu2.ActionListener() {
        @Override
        public void onItemSelected(Context context, int itemId, long id1, long id2, long id3, String str) {
            onMenuItemSelected(itemId, id1);
        }
    };

    private void onMenuItemSelected(int action, long id1) {
        switch (action) {
            case 10001:
                if (!editable) AppUtils.showNoChangesToast(context);
                else confirmDelete(pictureNames[(int) id1]);
                break;
            case 10002:
                takePicture();
                break;
            case 10003:
                pickPicture();
                break;
        }
    }

    private void confirmDelete(final String name) {
        // With confirmation off, the picture is deleted at once.
        if (!confirmDelete) {
            deletePicture(name);
            return;
        }
        AppUtils.showYesNoDialog(context, "Delete Picture", "Are you sure?", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) deletePicture(name);
            }
        });
    }

    private void deletePicture(String name) {
        AppUtils.deleteFileAndAttachment(context, new File(folderPath, name), true);
        reload();
        // Flags and sync are left to the listener when there is one, as etbFiles does.
        if (takePictureListener != null) {
            takePictureListener.onPictureDeleted();
        } else {
            // Attachment flags are updated only when the last picture is gone; sync is started
            // after every delete.
            if (!hasPictures()) JobQueries.updateAttachmentFlags(context, baseDir, itemId);
            AppUtils.autoSendSync(context);
        }
    }
}
