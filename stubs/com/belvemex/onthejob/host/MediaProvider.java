// Stand-in for Android's media provider (authority media, android.provider.MediaStore), which Robolectric lacks:
// the scan_file call that Android makes when an app hands a file:// picture output to a camera app, and the file
// behind each content URI that call hands out. Registered by the tests' HostParts.
package com.belvemex.onthejob.host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Scanned files get content://media/external/file/&lt;n&gt; URIs; {@link #fileOf} gives the file again (a camera
 * app on the host writes its picture there).
 */
public class MediaProvider extends ContentProvider {
	private static final List<String> paths = new ArrayList<>();

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Bundle call(String method, String arg, Bundle extras) {
		if (!"scan_file".equals(method))
			return null;
		paths.add(arg);
		Bundle out = new Bundle();
		out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://" + MediaStore.AUTHORITY + "/external/file/" + paths.size()));
		return out;
	}

	public static File fileOf(Uri uri) {
		return new File(paths.get(Integer.parseInt(uri.getLastPathSegment()) - 1));
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
		// Every query gives null here, while Android's media provider answers a cursor for its
		// media URIs.
		return null;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Inserts store nothing and give null here, while Android's media provider gives the new
		// item's content URI.
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return 0;
	}
}
