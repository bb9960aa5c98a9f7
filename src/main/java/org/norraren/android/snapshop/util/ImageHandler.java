/*
 * Builds a unique, empty JPEG file in the app's pictures folder, or in internal storage when there
 * is none, for camera and crop output.
 */
package org.norraren.android.snapshop.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Makes the image files that the camera and the crop write into.
 */
public class ImageHandler {

	private static final String JPEG_FILE_PREFIX = "IMG_";
	private static final String JPEG_FILE_SUFFIX = ".jpg";

	private Context mContext;

	public ImageHandler(Context context) {
		mContext = context;
	}

	/**
	 * Returns a new, empty JPEG file in the app's pictures folder.
	 */
	public File createImageFile() throws IOException {
		// Second resolution only; createTempFile keeps files made within the same second distinct.
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
		File albumDir = mContext.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
		// getExternalFilesDir gives null when external storage is unavailable, so internal files
		// are used instead.
		if (albumDir == null) {
			albumDir = mContext.getFilesDir();
		}
		// Creates missing folders; if that fails and the folder still does not exist, callers get
		// an IOException.
		if (!albumDir.isDirectory() && !albumDir.mkdirs()) {
			throw new IOException("Could not create " + albumDir);
		}
		// createTempFile inserts random digits between prefix and suffix and creates the file, so
		// the file exists before anyone writes to it.
		return File.createTempFile(JPEG_FILE_PREFIX + timeStamp + "_", JPEG_FILE_SUFFIX, albumDir);
	}
}
