package com.belvemex.onthejob.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.media.ThumbnailUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.belvemex.onthejob.AppUtils;

/**
 * Adapter of an EtbGallery over the pictures of one folder: square thumbnails of a fixed size,
 * loaded (on EtbGallery's worker thread) through loadBitmap.
 */
public class ImageAdapter extends BaseAdapter {

    private final Context context;
    private final String folderPath;
    private final String[] names;
    private final int size;
    private final int gap;

    /**
     * @param size width and height of each thumbnail cell, in pixels
     */
    public ImageAdapter(Context context, String folderPath, String[] names, int size) {
        this.context = context;
        this.folderPath = folderPath;
        this.names = (names == null ? new String[0] : names);
        this.size = size;
        this.gap = AppUtils.dpToPx(context, 2);
    }

    @Override
    public int getCount() {
        return names.length;
    }

    @Override
    public Object getItem(int position) {
        return names[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getPictureView(position, convertView, parent, loadBitmap(position));
    }

    public String getPicturePath(int position) {
        return folderPath + "/" + names[position];
    }

    public Point getPictureSize(int position) {
        return new Point(size, size);
    }

    public View getPictureView(int position, View convertView, ViewGroup parent, Bitmap bitmap) {
        ImageView imageView = (convertView instanceof ImageView && convertView.getParent() == null)
                ? (ImageView) convertView : new ImageView(context);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(size - 2 * gap, size - 2 * gap);
        lp.setMargins(gap, gap, gap, gap);
        imageView.setLayoutParams(lp);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        if (bitmap != null)
            imageView.setImageBitmap(bitmap);
        else
            imageView.setImageResource(android.R.color.darker_gray);
        return imageView;
    }

    /**
     * Decodes the picture scaled down and turned by its EXIF orientation, cropped to a square
     * thumbnail; null when it can't be read.
     */
    public Bitmap loadBitmap(int position) {
        AppUtils.ImageInfo info = AppUtils.loadScaledImage(context, getPicturePath(position), size, size);
        if (info == null || info.bitmap == null) return null;
        return ThumbnailUtils.extractThumbnail(info.bitmap, size, size, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
    }
}
