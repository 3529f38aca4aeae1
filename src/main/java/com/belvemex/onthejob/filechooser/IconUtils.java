package com.belvemex.onthejob.filechooser;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

import com.belvemex.onthejob.R;

/**
 * The row icon of a file in the chooser, by its MIME type.
 */
public class IconUtils {

	/** Pictures and sounds get their own icon; any other or unknown type gets the attachment icon. */
	public static Drawable getMimeIcon(Context context, String mime) {
		int res = R.drawable.ic_attach_file_grey600_24dp;
		if (mime != null && mime.startsWith("image/")) {
			res = R.drawable.ic_camera_alt_grey600_24dp;
		} else if (mime != null && mime.startsWith("audio/")) {
			res = R.drawable.sound;
		}
		return ContextCompat.getDrawable(context, res);
	}
}
