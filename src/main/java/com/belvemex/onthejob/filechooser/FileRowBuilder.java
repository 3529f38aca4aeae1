/*
 * List adapter that turns Files into rows. The icon comes from a folder image, an APK's own icon
 * or the MIME type, and image files get an asynchronous thumbnail that replaces the icon when it
 * is ready. Checked state is kept by list position and reported to FileChooserActivity when that
 * activity hosts the list. Each ThumbnailTask is stored as the thumbnail view's tag, which lets a
 * recycled row cancel its stale load and lets the fragment start postponed loads after a fling.
 */
package com.belvemex.onthejob.filechooser;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.format.DateUtils;
import android.text.format.Formatter;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvemex.onthejob.R;
import com.belvemex.onthejob.AppUtils;
import com.belvemex.onthejob.JobQueries;
import com.belvemex.onthejob.view.etbFiles;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.RejectedExecutionException;

public class FileRowBuilder extends BaseAdapter {
	private final LayoutInflater inflater;
	private final Context context;
	private List<File> files = new ArrayList<File>();
	/**
	 * Static, and reloaded by every constructor call.
	 */
	private static Drawable folderIcon;
	/**
	 * Checked rows by position in the files list, restored whenever a row is bound.
	 */
	private Set<Integer> checkedPositions = new HashSet<Integer>();

	/**
	 * Set by FileListFragment while the list flings; while true, bindView creates thumbnail tasks
	 * but does not run them.
	 */
	public boolean isScrolling;
	private Point thumbSize;

	public FileRowBuilder(Context context) {
		inflater = LayoutInflater.from(context);
		this.context = context;
		folderIcon = context.getResources().getDrawable(
				R.drawable.ic_root_folder);
		// Thumbnails are decoded at 32dp square, converted to pixels.
		int thumbDimension = AppUtils.dpToPx(this.context, 32);
		thumbSize = new Point(thumbDimension, thumbDimension);
	}

	public void clear() {
		files.clear();
		notifyDataSetChanged();
	}

	public File getFile(int index) {
		return files.get(index);
	}

	@Override
	public int getCount() {
		return files.size();
	}

	@Override
	public Object getItem(int position) {
		return getFile(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Keeps the given list itself rather than a copy.
	 */
	public void setFiles(List<File> files) {
		this.files = files;
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return bindView(getFile(position), convertView, parent, null, 0, true,
				position);
	}

	/**
	 * When attachToTable and a positive attachToId are given, the date comes from the database.
	 * badgeIcon picks the chooser row layout, which getView always uses.
	 */
	public View bindView(File file, View row, ViewGroup container,
			String attachToTable, long attachToId, boolean badgeIcon,
			final int position) {
		// A recycled row still holds the previous file's icon, thumbnail task and checkbox
		// listener, so every one of them is reset below.
		if (row == null) {// We recycle when able
			row = inflater.inflate(badgeIcon ? R.layout.etb_file_chooser_item
					: R.layout.etb_file_item, container, false);
		}

		Drawable fileSpecificIcon = null;
		if (file.isDirectory())
			fileSpecificIcon = folderIcon;
		else if (".apk".equalsIgnoreCase(FileNameUtils.getExtension(file
				.getName()))) {
			PackageManager pm = ((Activity) context).getPackageManager();
			PackageInfo info = pm.getPackageArchiveInfo(file.getAbsolutePath(),
					0);
			if (info != null) {
				final ApplicationInfo appInfo = info.applicationInfo;
				appInfo.sourceDir = file.getAbsolutePath();
				appInfo.publicSourceDir = file.getAbsolutePath();
				fileSpecificIcon = appInfo.loadIcon(pm);
			}
		}

		String mime = null;
		// The MIME type is looked up only when no folder or APK icon applies, so only such files
		// can get a thumbnail.
		if (fileSpecificIcon == null) {
			mime = FileNameUtils.getMimeType(file);
			fileSpecificIcon = IconUtils.getMimeIcon(context, mime);
		}
		ImageView icon = (ImageView) row.findViewById(R.id.icon_mime);
		icon.setVisibility(View.VISIBLE);
		icon.setImageDrawable(fileSpecificIcon);

		// Remove thumbnail, load if needed
		ImageView miniThumb = (ImageView) row.findViewById(R.id.icon_thumb);
		miniThumb.setImageDrawable(null);
		miniThumb.setVisibility(View.GONE);

		// Load thumbnail of a specific media item.
		ThumbnailTask thumbnailLoad = (ThumbnailTask) miniThumb.getTag();
		// Cancels the row's previous load, so that a late result cannot show up in this reused
		// row.
		if (thumbnailLoad != null) {
			thumbnailLoad.cancelLoading();
			miniThumb.setTag(null);
		}
		if (mime != null && matchesAnyMime(new String[] { "image/*" }, mime)) {
			thumbnailLoad = new ThumbnailTask(context, file, icon, miniThumb,
					thumbSize);
			miniThumb.setTag(thumbnailLoad);
			if (!isScrolling) {
				try {
					// If the executor rejects the task, the row simply keeps its MIME icon.
					thumbnailLoad.execute();
				} catch (RejectedExecutionException e) {
					// No need to load
				}
			}
		}

		// Load name (line 1)
		TextView nameView = (TextView) row.findViewById(R.id.fileName);
		nameView.setText(file.getName());

		// Clear line 2
		View line2 = row.findViewById(R.id.line2);
		if (file.isDirectory()) {
			line2.setVisibility(View.GONE);
		} else {
			line2.setVisibility(View.VISIBLE);

			// Load file date (line 2)
			TextView dateView = (TextView) row.findViewById(R.id.date);
			// For rows attached to a record, the date is queried from tbtFiles using the file
			// name. Otherwise the file's modification time is shown.
			if (attachToTable != null && attachToId > 0) {
				long fileDate = JobQueries
						.queryLongArgs(
								JobQueries.getDatabase(context),
								"tbtFiles",
								"tbflFileDate",
								etbFiles.buildFileWhereClause(attachToTable,
										attachToId),
								new String[] { file.getName() },
								file.lastModified());
				dateView.setText(formatDate(context, fileDate));
			} else {
				dateView.setText(formatDate(context, file.lastModified()));
			}

			// Load the file length (line 2)
			TextView sizeView = (TextView) row.findViewById(R.id.size);
			sizeView.setText(Formatter.formatFileSize(context, file.length()));

		}

		// Maintain multi-select
		if (context instanceof FileChooserActivity) {
			CheckBox selectCheckBox = (CheckBox) row
					.findViewById(R.id.selected);
			// The listener reads the position from this tag when the box changes.
			selectCheckBox.setTag(position);
			// Detach the listener of a recycled row before restoring the state
			selectCheckBox.setOnCheckedChangeListener(null);
			// The listener was detached first, so restoring the checked state here does not report
			// a selection.
			selectCheckBox.setChecked(checkedPositions.contains(position));
			// The checkbox is hidden for directories and whenever multi-select mode is off.
			if (file.isDirectory()
					|| !((FileChooserActivity) context).multiSelectMode)
				selectCheckBox.setVisibility(View.GONE);
			else
				selectCheckBox.setVisibility(View.VISIBLE);

			selectCheckBox
					.setOnCheckedChangeListener(new OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							int position = (Integer) buttonView.getTag();
							if (isChecked) {
								checkedPositions.add(position);
							} else
								checkedPositions.remove(position);
							((FileChooserActivity) context).onFileSelected(
									getFile(position), isChecked);
						}
					});
		}
		return row;
	}

	public static boolean matchesAnyMime(String[] mimeTypes,
			String childMimeType) {
		// A null list matches every type, and an empty list matches none.
		if (mimeTypes == null)
			return true;
		for (String mimeType : mimeTypes) {
			if (mimeMatches(mimeType, childMimeType)) {
				return true;
			}
		}
		return false;
	}

	public static boolean mimeMatches(String mimeType, String childMimeType) {
		if (childMimeType == null)
			return false;
		if (mimeType == null || "*/*".equals(mimeType)) {
			return true;
		} else if (mimeType.equals(childMimeType)) {
			return true;
		} else if (mimeType.endsWith("/*")) {
			int slashIndex = mimeType.indexOf('/');
			return mimeType.regionMatches(0, childMimeType, 0, slashIndex);
		} else {
			return false;
		}
	}

	/**
	 * The time is always shown. A day earlier in this year adds the date, and a different year
	 * adds the date and the year.
	 */
	private static String formatDate(Context context, long when) {
		Time then = new Time();
		then.set(when);
		Time now = new Time();
		now.setToNow();

		int formatFlags = DateUtils.FORMAT_NO_NOON_MIDNIGHT
				| DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_TIME;

		if (then.year != now.year) {
			formatFlags |= DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE;
		} else if (then.yearDay != now.yearDay) {
			formatFlags |= DateUtils.FORMAT_SHOW_DATE;
		}

		return DateUtils.formatDateTime(context, when, formatFlags);
	}

	/**
	 * Decodes a scaled bitmap in the background and shows it on the UI thread, but only if the row
	 * is still tagged with this task.
	 */
	public static class ThumbnailTask extends AsyncTask<Uri, Void, Bitmap> {
		private final File file;
		private final ImageView thumbView;
		private final ImageView iconView;
		private final Point size;
		private final Context context;

		public ThumbnailTask(Context context, File file, ImageView iconView,
				ImageView thumbView, Point size) {
			this.context = context;
			this.file = file;
			this.iconView = iconView;
			this.thumbView = thumbView;
			this.size = size;
		}

		public void cancelLoading() {
			// Once cancelled, an AsyncTask skips onPostExecute, so no thumbnail is shown.
			this.cancel(true);
		}

		@Override
		protected Bitmap doInBackground(Uri... params) {
			return loadThumbnail(params);
		}

		protected Bitmap loadThumbnail(Uri... params) {
			// Covers a task that was cancelled before its background work began.
			if (isCancelled()) {
				return null;
			}

			AppUtils.ImageInfo imageInfo = AppUtils.loadScaledImage(context,
					file.getAbsolutePath(), size.x, size.y);
			if (imageInfo != null)
				return imageInfo.bitmap;
			else
				return null;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			showThumbnail(result);
		}

		protected void showThumbnail(Bitmap thumbnail) {
			// The identity check drops results for a row that has since been rebound, and a null
			// bitmap leaves the MIME icon in place.
			if (thumbView.getTag() == ThumbnailTask.this && thumbnail != null) {
				thumbView.setTag(null);
				thumbView.setImageBitmap(thumbnail);
				thumbView.setVisibility(View.VISIBLE);
				iconView.setVisibility(View.GONE);
			}
		}
	}

}
