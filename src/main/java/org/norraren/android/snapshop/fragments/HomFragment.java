/*
 * Shows the landing layout and turns taps on its buttons into screen changes through the attached
 * activity, which must implement OnFragmentHandler. Taking a photo first checks for camera
 * hardware, then opens a MediaStoreFragment carrying an action code. Viewing snapshots opens a
 * WebViewCtrlFragment with the snapshot web address in its arguments. Logging out clears the
 * stored login flag and shows a LoginFragment. The handler is set in onAttach and the preferences
 * in onCreate, both before any click can arrive.
 */
package org.norraren.android.snapshop.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import org.norraren.android.snapshop.R;
import org.norraren.android.snapshop.interfaces.OnFragmentHandler;
import org.norraren.android.snapshop.storage.AppPreferences;

public class HomFragment extends Fragment implements View.OnClickListener {
	
	private static final String TAG = HomFragment.class.getSimpleName();
	private OnFragmentHandler mOnFragmentHandler;
	private AppPreferences mAppPreferences;
	private View rootView;
	/**
	 * Sent to MediaStoreFragment under the key actionCode when a photo is requested.
	 */
	private final static int ACTION_TAKE_PHOTO = 1;
	private final static int ACTION_TAKE_VIDEO = 2;
	
	/** On attaching, keep the activity as the fragment handler; it must implement OnFragmentHandler. */
	@Override
	public void onAttach(Activity activity) { 
		if(!(activity instanceof OnFragmentHandler)){
			throw new NoSuchMethodError();
		}
		mOnFragmentHandler = (OnFragmentHandler)activity;
		super.onAttach(activity);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Built here because getActivity only returns the host after attaching; logout in onClick
		// depends on it.
		mAppPreferences = new AppPreferences(getActivity());
		super.onCreate(savedInstanceState);
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		rootView = inflater.inflate(R.layout.fragment_landing, container, false);
		intiView();
		return rootView;
	}

	/**
	 * Must run after rootView is inflated, since it looks the buttons up in that view.
	 */
	private void intiView() {
		rootView.findViewById(R.id.iv_takeaphoto).setOnClickListener(this);
		rootView.findViewById(R.id.iv_uploadaphoto).setOnClickListener(this);
		rootView.findViewById(R.id.iv_viewsnapShot).setOnClickListener(this);
		rootView.findViewById(R.id.tv_logout).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.iv_takeaphoto:
			capturePhoto();
			break;
		case R.id.iv_viewsnapShot:
			Bundle bundle  =  new Bundle() ;
			bundle.putString("weburl", getString(R.string.view_snapshop_weburl));
			WebViewCtrlFragment webViewFragment = new WebViewCtrlFragment();
			webViewFragment.setArguments(bundle);
			mOnFragmentHandler.changeFragmentScreen(webViewFragment, true);
			break;
		case R.id.tv_logout:
			// The flag is cleared before the login screen is shown, so the stored state already
			// reads logged out.
			mAppPreferences.setLogin(false);
			mOnFragmentHandler.changeFragmentScreen(new LoginFragment(), false);
			break;
		}
	}

	private void capturePhoto() {
		Log.e(TAG, "Entered capturePhoto");
        if(!checkCameraHardware(getActivity())){
        	Toast.makeText(getActivity(), "Sorry! Your device doesn't support camera", Toast.LENGTH_LONG).show();
        }
        else{
        	// device has a camera
        	Log.e(TAG, "device has a camera");
        	Bundle bundle = new Bundle();
			bundle.putInt("actionCode", ACTION_TAKE_PHOTO);
			MediaStoreFragment mediaStoreFragment = new MediaStoreFragment();
			mediaStoreFragment.setArguments(bundle);
        	mOnFragmentHandler.changeFragmentScreen(mediaStoreFragment, true);
        }
	
	}

	private boolean checkCameraHardware(Context context){
		return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA); 
	}
}
