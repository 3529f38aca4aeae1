package com.belvemex.onthejob.filechooser;

import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileFilter;
import java.util.Comparator;
import java.util.Locale;

/**
 * File name helpers of the file chooser: folders are listed first (leadingFilter), then files
 * (trailingFilter), each group sorted by name without regard to case.
 */
public class FileNameUtils {

	public static final FileFilter leadingFilter = new FileFilter() {
		@Override
		public boolean accept(File file) {
			return file.isDirectory();
		}
	};

	public static final FileFilter trailingFilter = new FileFilter() {
		@Override
		public boolean accept(File file) {
			return file.isFile();
		}
	};

	public static final Comparator<File> comparator = new Comparator<File>() {
		@Override
		public int compare(File f1, File f2) {
			return f1.getName().compareToIgnoreCase(f2.getName());
		}
	};

	/** The extension with its dot, e.g. ".apk"; "" when the name has none. */
	public static String getExtension(String name) {
		int dot = name == null ? -1 : name.lastIndexOf('.');
		return dot >= 0 ? name.substring(dot) : "";
	}

	/** The MIME type known for the file's extension, or null. */
	public static String getMimeType(File file) {
		String ext = getExtension(file.getName());
		if (ext.length() < 2) return null;
		return MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.substring(1).toLowerCase(Locale.ENGLISH));
	}
}
