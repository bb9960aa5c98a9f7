/*
 * On a fresh create with action code 1, creates an empty image file, remembers its path and asks
 * the camera app to write the picture there. When the camera answers OK, stores that remembered
 * path in AppPreferences and starts MetaDataActiivity. The path travels only through the field and
 * the preference, never as an intent extra.
 */
package org.norraren.android.snapshop.fragments;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

import org.norraren.android.snapshop.MetaDataActiivity;
import org.norraren.android.snapshop.storage.AppPreferences;
import org.norraren.android.snapshop.util.ImageHandler;
import org.norraren.android.snapshop.util.Log;

/**
 * Takes a photo with the camera app ("actionCode" 1) into a new image file and hands it on to
 * MetaDataActiivity.
 */
public class MediaStoreFragment extends Fragment {

	private static final String TAG = MediaStoreFragment.class.getSimpleName();
	private static final int ACTION_TAKE_PHOTO = 1;

	private String mCurrentPhotoPath;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only on a fresh create, so a recreated fragment does not open the camera a second time.
		// The arguments bundle must be set, since it is read directly.
		if (savedInstanceState == null && getArguments().getInt("actionCode") == ACTION_TAKE_PHOTO) {
			try {
				File f = new ImageHandler(getActivity()).createImageFile();
				// Kept because the camera writes to the file it is given and does not report the
				// path back.
				mCurrentPhotoPath = f.getAbsolutePath();
				Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(f));
				startActivityForResult(takePictureIntent, ACTION_TAKE_PHOTO);
			} catch (IOException | ActivityNotFoundException e) {
				Log.e(TAG, "Could not take a photo: " + e);
				Toast.makeText(getActivity(), "Sorry, Can not open camera app ", Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any other request code, or a cancelled capture, is ignored.
		if (requestCode == ACTION_TAKE_PHOTO && resultCode == Activity.RESULT_OK) {
			new AppPreferences(getActivity()).setImagecontextpath(mCurrentPhotoPath);
			startActivity(new Intent(getActivity(), MetaDataActiivity.class));
		}
	}
}
