/*
 * Loads one bitmap when the activity is created and keeps it in mBitmap for the Save handler: by
 * file path if the intent carries one, otherwise through the content resolver. Save computes a
 * centred crop from that bitmap and the intent's outputX and outputY, writes it as a JPEG to a
 * file from ImageHandler, and finishes with the file's path. A failed write keeps the screen open.
 * Cancel, or Save with no bitmap, finishes with RESULT_CANCELED.
 */
package org.norraren.android.snapshop;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.norraren.android.snapshop.util.ImageHandler;
import org.norraren.android.snapshop.util.Log;

/**
 * Shows the picture at "image-path", or at the intent's URI when there is no path; Save crops its
 * centre to the aspect of outputX x outputY, scales it to that size, writes it to a new image file
 * and returns that file's path as "image-path".
 */
public class CropImage extends Activity implements View.OnClickListener {

	public static final String IMAGE_PATH = "image-path";
	private static final String TAG = CropImage.class.getSimpleName();

	/**
	 * Null when neither source could be decoded; Save then behaves as Cancel.
	 */
	private Bitmap mBitmap;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_crop_image);
		mBitmap = load();
		((ImageView) findViewById(R.id.iv_crop_image)).setImageBitmap(mBitmap);
		findViewById(R.id.btn_crop_save).setOnClickListener(this);
		findViewById(R.id.btn_crop_cancel).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_crop_save && mBitmap != null) {
			try {
				Intent data = new Intent();
				data.putExtra(IMAGE_PATH, saveCrop());
				setResult(RESULT_OK, data);
			} catch (IOException e) {
				Log.e(TAG, "Could not save the cropped image: " + e);
				Toast.makeText(this, "Could not save the cropped image", Toast.LENGTH_SHORT).show();
				// Returning skips finish(), so after the toast the user stays on the screen and
				// can retry or cancel.
				return;
			}
		} else {
			setResult(RESULT_CANCELED);
		}
		finish();
	}

	private Bitmap load() {
		String path = getIntent().getStringExtra(IMAGE_PATH);
		if (path != null) {
			// A path takes precedence over the intent's data; decodeFile gives null for an
			// unreadable file rather than throwing.
			return BitmapFactory.decodeFile(path);
		}
		try (InputStream in = getContentResolver().openInputStream(getIntent().getData())) {
			return BitmapFactory.decodeStream(in);
		} catch (IOException | RuntimeException e) {
			Log.e(TAG, "Could not read " + getIntent().getData() + ": " + e);
			return null;
		}
	}

	private String saveCrop() throws IOException {
		// Without these extras the output is the bitmap's own size, so nothing is cut away and the
		// scale is one to one.
		int outputX = getIntent().getIntExtra("outputX", mBitmap.getWidth());
		int outputY = getIntent().getIntExtra("outputY", mBitmap.getHeight());
		// the largest centred region with the output's aspect
		int width = Math.min(mBitmap.getWidth(), mBitmap.getHeight() * outputX / outputY);
		int height = Math.min(mBitmap.getHeight(), mBitmap.getWidth() * outputY / outputX);
		// For a 1000x800 bitmap and a 640x640 output, width is min(1000, 800) = 800 and height is
		// min(800, 1000) = 800, so the region starts at (100, 0). Multiplying before dividing
		// leaves a single integer truncation.
		Bitmap cropped = Bitmap.createBitmap(mBitmap, (mBitmap.getWidth() - width) / 2,
				(mBitmap.getHeight() - height) / 2, width, height);
		// Filtering smooths the resize; the result is always exactly outputX by outputY.
		Bitmap scaled = Bitmap.createScaledBitmap(cropped, outputX, outputY, true);
		File file = new ImageHandler(this).createImageFile();
		FileOutputStream out = new FileOutputStream(file);
		try {
			scaled.compress(Bitmap.CompressFormat.JPEG, 90, out);
		} finally {
			// The stream is closed even if compress throws, and an IOException from here reaches
			// onClick.
			out.close();
		}
		return file.getAbsolutePath();
	}
}
