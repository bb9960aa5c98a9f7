/*
 * Lets the user take a photo with the system camera app, pick one from the gallery, open the
 * snapshot site in a browser, or log out. Camera, gallery and crop requests start through the host
 * activity's startActivityForResult, so their results reach the activity. handleGallery and the
 * public setters store the image location before doCrop reads it. A camera shot sets both the file
 * path and its URI, while a gallery pick keeps only the URI and clears the path.
 */
package org.norraren.android.snapshop.fragments;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.norraren.android.snapshop.CropImage;
import org.norraren.android.snapshop.R;
import org.norraren.android.snapshop.interfaces.OnFragmentHandler;
import org.norraren.android.snapshop.storage.AppPreferences;
import org.norraren.android.snapshop.util.ImageHandler;

public class LandingFragment extends Fragment implements View.OnClickListener {
	AppPreferences mAppPreferences;
	/**
	 * The request codes are public so the activity can tell results apart; this class itself
	 * starts requests with 100, 400 and 700.
	 */
	public static final int CAMERA_CAPTURE_IMAGE_REQUEST_CODE = 100;
	private static final int MEDIA_TYPE_IMAGE = 1;
	private static final int MEDIA_TYPE_VIDEO = 2;
	public static final int UPLOAD_AN_IMAGE = 300;
	public static final int CROP_FROM_CAMERA = 400;
	private static final String TAG = LandingFragment.class.getSimpleName();
	private static final int FIRST_POSTION = 0;
	private View rootView;
	private OnFragmentHandler mOnFragmentHandler;
	public static final int GALLERY_INTENT_CALLED = 500;
	public static final int GALLERY_KITKAT_INTENT_CALLED = 600;
	/**
	 * File path of a camera picture, or null when the picture can only be reached through
	 * mImageCaptureUri; doCrop picks how to measure the image by this null check.
	 */
	private String mCurrentPhotoPath;
	private Uri mURI;
	public static final int PICK_FROM_FILE = 700;

	private Uri mImageCaptureUri;

	private static final String IMAGE_DIRECTORY_NAME = "snapshopcaptureImages";

	private Uri fileUri;

	private ImageHandler imageHandler;

	private void intiView() {
		rootView.findViewById(R.id.iv_takeaphoto).setOnClickListener(this);
		rootView.findViewById(R.id.iv_uploadaphoto).setOnClickListener(this);
		rootView.findViewById(R.id.iv_viewsnapShot).setOnClickListener(this);
		rootView.findViewById(R.id.tv_logout).setOnClickListener(this);
	}

	/**
	 * Lists the activities that answer ACTION_PICK on external images and targets the first one
	 * explicitly, so no chooser appears; when none is found, nothing happens and no message is
	 * shown.
	 */
	private void openGallery() {
		final Intent intent = new Intent(
				Intent.ACTION_PICK,
				android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

		final PackageManager packageManager = getActivity()
				.getPackageManager();
		List<ResolveInfo> list = packageManager.queryIntentActivities(intent,
				0);
		int size = list.size();
		if (size == 0) {
			// avoiding crash
		} else {
			if (size >= 1) {
				final Intent i = new Intent(intent);
				final ResolveInfo res = list.get(FIRST_POSTION);
				i.setComponent(new ComponentName(res.activityInfo.packageName,
						res.activityInfo.name));
				getActivity().startActivityForResult(i, PICK_FROM_FILE);
			}
		}
		
	}

	public LandingFragment() {
	}
	
	/** On attaching, keep the activity as the fragment handler; it must implement OnFragmentHandler. */
	@Override
	public void onAttach(Activity activity) { 
		if(!(activity instanceof OnFragmentHandler)){
			throw new NoSuchMethodError();
		}
		mOnFragmentHandler = (OnFragmentHandler)activity;
		super.onAttach(activity);
	}
	boolean isGallery = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		mAppPreferences = new AppPreferences(getActivity());
		imageHandler = new ImageHandler(getActivity());
		super.onCreate(savedInstanceState);
	}
	/**
	 * Keeps the URI of an image picked from the gallery.
	 * 
	 * @param data
	 * @param dataData
	 * @param dataUri
	 */

	public void handleGallery(Intent data, Uri dataData, Uri dataUri) {
			// The URI replaces the camera's file path, so doCrop reads and crops the picked picture
			// through it.
			mImageCaptureUri = dataUri;
			mCurrentPhotoPath = null;
		    showToast("Saved in the local directory");
	}

	public void takeAPhoto() {
		if(!isIntentAvailable(getActivity(),MediaStore.ACTION_IMAGE_CAPTURE)){
         showToast("Sorry, Can not open camera app ");
		}else{
		Intent takePictureIntent = new Intent(
				MediaStore.ACTION_IMAGE_CAPTURE);
		// The camera app writes the full picture to the file passed as EXTRA_OUTPUT. If creating
		// the file fails, the path becomes null and the camera still starts, without an output
		// file and with mImageCaptureUri unchanged.
		try {
			File f = setUpPhotoFile();
			mCurrentPhotoPath = f.getAbsolutePath();
			mURI = Uri.fromFile(f);
			mImageCaptureUri = mURI;
			takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, mURI);
		} catch (IOException e) {
			e.printStackTrace();
			mCurrentPhotoPath = null;
		}
		// Started from the activity, so the result goes to the activity's onActivityResult with
		// code 100.
		getActivity().startActivityForResult(takePictureIntent, CAMERA_CAPTURE_IMAGE_REQUEST_CODE);
	 }
	}
	public File setUpPhotoFile() throws IOException {

		File f = imageHandler.createImageFile();
		mCurrentPhotoPath = f.getAbsolutePath();

		return f;
	}

	public void setImageCaptureURI(Uri selectedImageURI) {
		mImageCaptureUri = selectedImageURI;
		
	}

	public void setImagePath(String path) {
		mCurrentPhotoPath = path;

	}

	public void doCrop() {
		try {
			BitmapFactory.Options bmOptions = new BitmapFactory.Options();
			// With inJustDecodeBounds set, decodeFile fills only outWidth and outHeight and
			// allocates no pixels.
			bmOptions.inJustDecodeBounds = true;
			int photoW = 0;
			int photoH = 0;
			BitmapFactory.decodeFile(mCurrentPhotoPath, bmOptions);
			photoW = bmOptions.outWidth;
			photoH = bmOptions.outHeight;
			// A null mImageCaptureUri throws here. The catch below shows a toast, and no crop
			// starts.
			traceD(" image size is " + photoH + " " + photoW + " current path"
					+ mCurrentPhotoPath + " " + mImageCaptureUri.getPath());
			// Without a file path the picture is fully decoded from the content resolver to learn
			// its size, which holds the whole bitmap in memory.
			if (mCurrentPhotoPath == null) {
				BitmapFactory.decodeFile(mImageCaptureUri.getPath(), bmOptions);
				InputStream in = getActivity()
						.getContentResolver().openInputStream(
								mImageCaptureUri);
				Bitmap bm = BitmapFactory.decodeStream(in);
				in.close();
				traceD(" image size is" + bm.getWidth() + " " + bm.getHeight());
				photoH = bm.getHeight();
				photoW = bm.getWidth();
			}

			// Both sides must reach 640: an image 1024 wide and 768 high opens the cropper, while
			// one 800 wide and 600 high fails on its height and only shows a toast.
			if (photoH >= 640 && photoW >= 640) {
				Log.e("devuser:Landing fragment: ", "mImageCaptureUri: " + mImageCaptureUri);
				Log.e("devuser:Landing fragment: ", "mCurrentPhotoPath: " + mCurrentPhotoPath);
				Intent cropIntent = new Intent(getActivity(), CropImage.class);
				cropIntent.putExtra("image-path", mCurrentPhotoPath);
				// CropImage reads the picture through this URI when there is no path.
				cropIntent.setData(mImageCaptureUri);
				cropIntent.putExtra("scale", true);
				cropIntent.putExtra("aspectX", 0);
				cropIntent.putExtra("aspectY", 0);
				cropIntent.putExtra("outputX", 640);
				cropIntent.putExtra("outputY", 640);
				getActivity().startActivityForResult(cropIntent, CROP_FROM_CAMERA);

			} else {
				showToast("Selected image dimensions are too small. We recommend uploading images with dimensions greater than 640x640 pixels.");
			}

		} catch (Exception ex) {
			ex.printStackTrace();
			showToast("Could not read the picture to crop it.");
		}
	}

	private static void traceD(String string) {
		Log.d(TAG,string);
	}

	/**
	 * MATCH_DEFAULT_ONLY counts only activities in CATEGORY_DEFAULT, the ones an implicit
	 * startActivity can reach; one match is enough to return true.
	 */
	public static boolean isIntentAvailable(Context context, String action) {
		final PackageManager packageManager = context.getPackageManager();
		final Intent intent = new Intent(action);
		List<ResolveInfo> list =
		packageManager.queryIntentActivities(intent,
		PackageManager.MATCH_DEFAULT_ONLY);
		return list.size() > 0;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Runs each time the view is built, so the two preference flags below are reset to false
		// whenever this screen is shown.
		mAppPreferences  = new AppPreferences(getActivity());
			rootView = inflater.inflate(R.layout.fragment_landing, container,
					false);
			mAppPreferences.setOSIon(false);
			mAppPreferences.setSkipChannel(false);
			intiView();

		return rootView;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_takeaphoto:
			takeAPhoto();
			break;
		case R.id.iv_uploadaphoto:
			openGallery();
			break;
		case R.id.iv_viewsnapShot:
			Intent webIntent = new Intent(
					Intent.ACTION_VIEW,
					Uri.parse(getString(R.string.view_snapshop_weburl)));
			// Wrapping the view intent in a chooser asks the user to pick a browser each time
			// instead of using a saved default.
			Intent chooserWebIntent = Intent.createChooser(webIntent,
					"Open with");
			startActivity(chooserWebIntent);
			break;
		case R.id.tv_logout:
			mAppPreferences.setLogin(false);
			mOnFragmentHandler.changeFragmentScreen(new LoginFragment(), false);
			break;
		}
	}

	private void capturePhoto() {
        if(!checkCameraHardware(getActivity())){
        	Toast.makeText(getActivity(), "Sorry! Your device doesn't support camera", Toast.LENGTH_LONG).show();
        }
	
	}

	/**
	 * FEATURE_CAMERA reports a camera facing away from the screen, so a device with only a front
	 * camera returns false.
	 */
	private boolean checkCameraHardware(Context context){
		return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA); 
	}
	private void showToast(String toast) {
		Toast.makeText(getActivity(), toast,
				Toast.LENGTH_SHORT).show();
	}
	private void traceI(String arg) {
		Log.i(TAG, arg);
	}
}
