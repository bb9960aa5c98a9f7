/*
 * Shows a read-only summary of the metadata chosen for a captured photo, then uploads the photo
 * and that metadata as one multipart POST. onCreateView takes a key-indexed map of selections from
 * the target MetaDataFragment. refreshList writes each entry into a label or a disabled seek bar,
 * and refreshView hides table rows according to the OSI argument. The upload button calls
 * attemptUpload, which checks preferences and connectivity before starting ImageUploader. Its
 * background step builds the request from the same static map, and its UI-thread step passes the
 * reply to parseUploadImageServerJSONResponse, which shows an error or, on success, clears the
 * labels and reopens MainActivity.
 */
package org.norraren.android.snapshop.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.util.SparseArrayCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;
import org.norraren.android.snapshop.MainActivity;
import org.norraren.android.snapshop.R;
import org.norraren.android.snapshop.storage.AppPreferences;
import org.norraren.android.snapshop.util.Helper;
import org.norraren.android.snapshop.util.Config;

public class PreviewFragment extends Fragment implements View.OnClickListener {

    /**
     * Argument key read by refreshView: true hides the brand, category, touchpoint and zone rows;
     * false or absent keeps them and hides the venue row instead.
     */
    public static final  String ARG_IS_OSI = "osi_button";
    /**
     * Static, so one map is shared by every instance of this fragment. onCreateView replaces it
     * with the target fragment's map, and the background upload thread reads it later. Keys are
     * Config constants; each value map holds fields such as "name", "id", "city" or "region_id".
     */
    private static SparseArrayCompat<HashMap<String, String>> mResultSparseArray;

final String TAG = "PreviewFragment";
	
	private TextView tv_location = null, tv_brand = null, tv_industry = null,
			tv_category = null, tv_channel = null, tv_zone = null,
			tv_touchpoint = null,tv_venue, tv_description = null;

	private RatingBar attractRatingBar = null, engageRatingBar = null,sellRatingBar = null, retainRatingBar = null;
    SeekBar mSeekBarAttract, mSeekBarEngage, mSeekBarSell, mSeekBarRetain;


    String industry_id;

	private View rootView;

	private ImageView iv_preview_image;
    private AppPreferences mAppPreferences;

    @Override
	public void onCreate(Bundle savedInstanceState) {
        // AppPreferences is built from the host activity, which is already attached when onCreate
        // runs. It supplies the image path, user id, OSI and skip-channel flags read throughout
        // this class.
        mAppPreferences = new AppPreferences(getActivity());
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_preview,container, false);
		// initView must run first: it fills the label and seek bar fields that refreshList writes
		// into.
		initView();
        // Precondition: whoever adds this fragment must set a MetaDataFragment as its target. A
        // different type fails the cast, and no target makes the next call throw outside the try
        // below.
        MetaDataFragment fragment = (MetaDataFragment) getTargetFragment();
        mResultSparseArray = fragment.getResultSparseArray();
        // A null map only shows a toast; refreshList then does nothing, so the screen appears with
        // empty labels.
        if(mResultSparseArray==null){
            Toast.makeText(getActivity(),"Please try again",Toast.LENGTH_SHORT).show();
        }
        try {
        refreshList();
        }catch (NullPointerException npe){
            npe.printStackTrace();
            // The toast needs a Context, so a detached fragment returns without it.
            if(getActivity()==null){
                return null;
            }
            Toast.makeText(getActivity(),"Please try again",Toast.LENGTH_SHORT).show();
            return null;
        }

        // Row hiding runs after the labels are filled; it changes only visibility, not text.
        refreshView();
        return rootView;
	}

    private void refreshView() {
        traceD(" osi is "+(getArguments()!=null && getArguments().getBoolean(ARG_IS_OSI)));
        // Without arguments no row is hidden. Note that the upload decides OSI fields from
        // mAppPreferences.isOSIon(), not from this argument, so the rows shown and the fields sent
        // come from separate sources.
        if(getArguments()!=null){
           if(!getArguments().getBoolean(ARG_IS_OSI)){
               rootView.findViewById(R.id.tr_venue).setVisibility(View.GONE);
               traceD(" refreshView "+mAppPreferences.isSkipChannel());
               // The channel row is hidden only in non-OSI mode; in OSI mode it stays visible
               // whatever the skip-channel flag says.
               if(mAppPreferences.isSkipChannel()) {
                   rootView.findViewById(R.id.tr_channel).setVisibility(View.GONE);

               }

            }else{
               rootView.findViewById(R.id.tr_brand).setVisibility(View.GONE);
               rootView.findViewById(R.id.tr_category).setVisibility(View.GONE);
               rootView.findViewById(R.id.tr_tocuhpoint).setVisibility(View.GONE);
               rootView.findViewById(R.id.tr_zone).setVisibility(View.GONE);
           }
        }
    }

    /**
     * Walks every entry of the shared map, works out the display text from its "name" field, and
     * picks the view for it by key. Label keys end with a setText on the chosen TextView; score
     * keys set a seek bar and its number label and leave textView null; unknown keys are ignored.
     */
    private void refreshList() throws NullPointerException{

        if(mResultSparseArray!=null) {
            // SparseArrayCompat returns keys in ascending order, so entries are handled in the
            // numeric order of the Config constants, not the order they were picked.
            for (int i = 0; i < mResultSparseArray.size(); i++) {
                int key = mResultSparseArray.keyAt(i);
                // get the object by the key.
                HashMap<String, String> resultMap = mResultSparseArray.valueAt(i);
                // value starts as an empty string, so a missing "name" leaves it empty rather than
                // null.
                String value = "";
                traceD("" +
                        " spare array " + key);
                if (resultMap.get("name") != null) {
                    value = value + resultMap.get("name");
                }
                value = Helper.checkNullAndReturn("", value);
                TextView textView = null;
                switch (key) {
                    case Config.LOCATION:
                        try {
                            // The location label is built from city, country and region only when
                            // both city and country are non-empty. Example: city "A", country "B",
                            // region "C" gives "A, B, C". Otherwise the label keeps the plain
                            // "name" value.
                            HashMap<String, String> cityMap = mResultSparseArray.get(Config.LOCATION);
                            if (((cityMap.get("city") != null && !TextUtils.isEmpty(cityMap.get("city"))) && (cityMap.get("country") != null && !TextUtils.isEmpty(cityMap.get("country"))))) {
                                Log.d(TAG, "Passed City name: " + value + "Passes Country/region name with City: " + value);

                                value = cityMap.get("city") + ", " + cityMap.get("country") + ", " + cityMap.get("region");
                            } else {
                                Log.d(TAG, "Either City name/ Country name is null");
                            }
                        } catch (NullPointerException npe) {
                            npe.printStackTrace();
                        }
                        textView = tv_location;
                        break;
                    case Config.INDUSTRY:
                        textView = tv_industry;
                        break;
                    case Config.ZONE:
                        textView = tv_zone;
                        break;
                    case Config.CATEGORY:
                        textView = tv_category;
                        break;
                    case Config.BRAND:
                        textView = tv_brand;
                        if (textView == null) {
                            traceD(" brand text has null");
                        } else {
                            traceD(" brand text has not null");
                        }
                        break;
                    case Config.VENUE:
                        textView = tv_venue;
                        if (textView == null) {
                            traceD(" brand text has null");
                        } else {
                            traceD(" brand text has not null");
                        }
                        break;
                    case Config.CHANNEL:
                        textView = tv_channel;
                        break;
                    case Config.TOUCHPOINT:
                        textView = tv_touchpoint;
                        break;
                    case Config.DESCPTION:
                        textView = tv_description;
                        break;
                    case Config.SUB_CATEGORY:
                        // The subcategory is appended to whatever the category label holds at this
                        // moment. Given the ascending key order, it holds the category name only
                        // if CATEGORY's key is lower. Example: "Food" plus "Snacks" gives "Food,
                        // Snacks".
                        String current = tv_category.getText().toString();
                        current = current + ", " + value;
                        value = current;
                        textView = tv_category;
                        break;
                    case Config.ATTRACT:
                        try {
                            // Scores are parsed as floats and rounded to the nearest int, for
                            // example "3.5" gives 4 and "3.4" gives 3. An empty or non-numeric
                            // value throws NumberFormatException, which leaves the bar and its
                            // label unchanged.
                            mSeekBarAttract.setProgress(Math.round(Float.parseFloat(value)));
                            TextView tv_seekbar_attract = (TextView) rootView.findViewById(R.id.tv_proggresss_attract);
                            tv_seekbar_attract.setText("" + Math.round(Float.parseFloat(value)));
                        } catch (NumberFormatException nfe) {
                            nfe.printStackTrace();
                        }
                        break;
                    case Config.SELL:
                        try {
                            mSeekBarSell.setProgress(Math.round(Float.parseFloat(value)));
                            TextView tv_seekbar_sell = (TextView) rootView.findViewById(R.id.tv_proggresss_sell);
                            tv_seekbar_sell.setText("" + Math.round(Float.parseFloat(value)));
                        } catch (NumberFormatException nfe) {
                            nfe.printStackTrace();
                        }
                        break;
                    case Config.RETAIN:
                        try {
                            mSeekBarRetain.setProgress(Math.round(Float.parseFloat(value)));
                            TextView tv_seekbar_retain = (TextView) rootView.findViewById(R.id.tv_proggresss_retain);
                            tv_seekbar_retain.setText("" + Math.round(Float.parseFloat(value)));
                        } catch (NumberFormatException nfe) {
                            nfe.printStackTrace();
                        }
                        break;
                    case Config.ENGAGE:
                        try {
                            org.norraren.android.snapshop.util.Log.d(TAG, "Rating Bar: " + Math.round(Float.parseFloat(value)));
                            mSeekBarEngage.setProgress(Math.round(Float.parseFloat(value)));
                            TextView tv_seekbar_engage = (TextView) rootView.findViewById(R.id.tv_proggresss_engage);
                            tv_seekbar_engage.setText("" + Math.round(Float.parseFloat(value)));
                        } catch (NumberFormatException nfe) {
                            nfe.printStackTrace();
                        }
                        break;
                    default:
                        break;
                }
                // Score cases leave textView null, so only label keys reach this setText.
                if (textView != null) {
                    textView.setText("" + value);
                }
            }
        }
    }


    /**
     * Wires both buttons to this fragment's onClick and stores every view that refreshList and
     * clearAllFields use.
     */
    private void initView() {
        rootView.findViewById(R.id.editButton).setOnClickListener(this);
        rootView.findViewById(R.id.uploadButton).setOnClickListener(this);

		iv_preview_image = (ImageView) rootView.findViewById(R.id.iv_preview_image);
		
		tv_location = (TextView) rootView.findViewById(R.id.tv_location);
		tv_brand = (TextView) rootView.findViewById(R.id.tv_brand);
		tv_industry = (TextView) rootView.findViewById(R.id.tv_industry);
		tv_category = (TextView) rootView.findViewById(R.id.tv_category);
		tv_channel = (TextView) rootView.findViewById(R.id.tv_channel);
		tv_zone = (TextView) rootView.findViewById(R.id.tv_zone);
		tv_touchpoint = (TextView) rootView.findViewById(R.id.tv_touchpoint);
        tv_venue = (TextView) rootView.findViewById(R.id.tv_venue);
        tv_description = (TextView) rootView.findViewById(R.id.tv_description);
		
		mSeekBarAttract = (SeekBar) rootView.findViewById(R.id.seekbarAttract);
		// The seek bars are disabled so the preview shows the scores but the user cannot change
		// them here.
		mSeekBarAttract.setEnabled(false);

		
		mSeekBarEngage = (SeekBar) rootView.findViewById(R.id.seekbarEngage);
		mSeekBarEngage.setEnabled(false);

		
		mSeekBarSell = (SeekBar) rootView.findViewById(R.id.seekbarSell);
		mSeekBarSell.setEnabled(false);

		
		mSeekBarRetain = (SeekBar) rootView.findViewById(R.id.seekbarRetain);
		mSeekBarRetain.setEnabled(false);
		
		setImagetoimageView();
	}


	/**
	 * Shows the saved photo when its path is set and the file exists. Otherwise it shows the
	 * no_image drawable. The file is decoded at its full size.
	 */
	private void setImagetoimageView() {
        if(mAppPreferences.getImagecontextpath() != null){
			File photo = new File(mAppPreferences.getImagecontextpath());
			if(photo.exists()){
				Bitmap myBitmap = BitmapFactory.decodeFile(photo.getAbsolutePath());
				iv_preview_image.setImageBitmap(myBitmap);
			} else {
				org.norraren.android.snapshop.util.Log.d(TAG, "Sorry unable to fetch the image");
				iv_preview_image.setImageResource(R.drawable.no_image);
			}
		} else {
			org.norraren.android.snapshop.util.Log.d(TAG, "Sorry unable to fetch the image");
			iv_preview_image.setImageResource(R.drawable.no_image);
		}
	}

    @Override
    public void onClick(View v) {
        switch(v.getId()){

            case R.id.editButton:
                // pressing the edit button takes to the previous screen
                org.norraren.android.snapshop.util.Log.d(TAG, "tapped edit button");
                // Popping the back stack removes this preview and returns to the screen that added
                // it.
                getActivity().getSupportFragmentManager().popBackStack();
                break;
            case R.id.uploadButton:
                org.norraren.android.snapshop.util.Log.d(TAG, "tapped upload button");
                attemptUpload();
                break;
        }
    }

    /**
     * Starts an upload only when both the image path and the logged-in user id are set. If either
     * is missing it only logs, with no message to the user. Each tap with a network starts a new
     * ImageUploader.
     */
    private void attemptUpload() {
        if(mAppPreferences.getImagecontextpath() != null && (mAppPreferences.getLoggedInUserID() != null)) {
            if (isNetworkAvailable()){
                new ImageUploader().execute();
            } else {
                Toast.makeText(getActivity(), getString(R.string.no_internet_connection), Toast.LENGTH_SHORT).show();
            }
        } else {
            org.norraren.android.snapshop.util.Log.d(TAG, "Either image path or logged in user id or industry contains null value.");
        }
    }

    private boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // With no active network, getActiveNetworkInfo returns null, which reads as offline. A
        // connection still being set up counts as available.
        return (activeNetwork != null) && activeNetwork.isConnectedOrConnecting();
    }

    /**
     * Runs the upload off the UI thread. onPreExecute shows the dialog, doInBackground builds and
     * sends the request and returns the body text or null, and onPostExecute closes the dialog and
     * passes the text on.
     */
    private class ImageUploader extends AsyncTask<Void, Void, String> {
		/**
		 * The dialog is bound to the activity that is current when the task object is created,
		 * which is on the upload tap.
		 */
		private ProgressDialog dialog = new ProgressDialog(getActivity());

		@Override
		protected String doInBackground(Void... params) {
			HttpClient httpClient = new DefaultHttpClient();
			HttpPost httpPostRequest = new HttpPost(
					Config.URL_UPLOAD);
			String result;

			try {
                org.norraren.android.snapshop.util.Log.d("PreviewFragment::ImageUploader", "uploading image path: \n"
                                + mAppPreferences.getImagecontextpath());
				File imageFile = new File(mAppPreferences.getImagecontextpath());
				FileBody bin = new FileBody(imageFile);
                MultipartEntityBuilder multiPartEntityBuilder = MultipartEntityBuilder.create();
				// The photo goes in the "image" part; every other field below is a text part.
				multiPartEntityBuilder.addPart("image", bin);

				// Each field has its own try block. A missing key makes mResultSparseArray.get
				// return null, and the chained get throws a NullPointerException; the block then
				// skips only that field and the request is still sent.
				try{
                    multiPartEntityBuilder.addTextBody("user_id", mAppPreferences.getLoggedInUserID());
					traceD("user id "+ mAppPreferences.getLoggedInUserID());
				}catch (NullPointerException npe){
					npe.printStackTrace();
				}

				try{
					multiPartEntityBuilder.addTextBody("region_id", mResultSparseArray.get(Config.LOCATION).get("region_id"));
					traceD("region_id "+ mResultSparseArray.get(Config.LOCATION).get("region_id"));
				}catch (NullPointerException npe){
					npe.printStackTrace();
				}

				try{
					multiPartEntityBuilder.addTextBody("country_id", mResultSparseArray.get(Config.LOCATION).get("country_id"));
					traceD("country_id "+ mResultSparseArray.get(Config.LOCATION).get("country_id"));
				}catch (NullPointerException npe){
					npe.printStackTrace();
				}

				try{
					multiPartEntityBuilder.addTextBody("city", mResultSparseArray.get(Config.LOCATION).get("city"));
					traceD("city "+ mResultSparseArray.get(Config.LOCATION).get("city"));
				}catch (NullPointerException npe){
					npe.printStackTrace();
				}
				traceD(" osion " + mAppPreferences.isOSIon());

				// The OSI flag from preferences picks the field set. OSI uploads send venue,
				// channel and the store_image marker. Other uploads send brand, zone, category,
				// subcategory, touchpoint and, unless skip-channel is set, channel.
				if (mAppPreferences.isOSIon()) {

					try{
						multiPartEntityBuilder.addTextBody("venue", mResultSparseArray.get(Config.VENUE).get("name"));
						traceD("venue "+ mResultSparseArray.get(Config.VENUE).get("name"));
					}catch (NullPointerException npe){
						npe.printStackTrace();
					}

					try{
						multiPartEntityBuilder.addTextBody("channel_id", mResultSparseArray.get(Config.CHANNEL).get("id"));
						traceD("channel_id "+ mResultSparseArray.get(Config.CHANNEL).get("id"));
					}catch (NullPointerException npe){
						npe.printStackTrace();
					}

					try{
						//to indicate the image is OSI supplied
						multiPartEntityBuilder.addTextBody("store_image", "1");
					}catch (NullPointerException npe){
						npe.printStackTrace();
					}

				}else {
					try{
						multiPartEntityBuilder.addTextBody("brand", mResultSparseArray.get(Config.BRAND).get("name"));
						traceD("brand "+ mResultSparseArray.get(Config.BRAND).get("name"));
					}catch (NullPointerException npe){
						npe.printStackTrace();
					}


					try{
						multiPartEntityBuilder.addTextBody("zone_id", mResultSparseArray.get(Config.ZONE).get("id"));
						traceD("zone_id "+ mResultSparseArray.get(Config.ZONE).get("id"));
					}catch (NullPointerException npe){
						npe.printStackTrace();
					}

					try{
						multiPartEntityBuilder.addTextBody("category_id", mResultSparseArray.get(Config.CATEGORY).get("id"));
						traceD("category_id "+ mResultSparseArray.get(Config.CATEGORY).get("id"));
					}catch (NullPointerException npe){
						npe.printStackTrace();
					}

					try{
						multiPartEntityBuilder.addTextBody("subcategory_id", mResultSparseArray.get(Config.SUB_CATEGORY).get("id"));
						traceD("subcategory_id "+ mResultSparseArray.get(Config.SUB_CATEGORY).get("id"));
					}catch (NullPointerException npe){
						npe.printStackTrace();
					}

					try{
						multiPartEntityBuilder.addTextBody("touchpoint_id", mResultSparseArray.get(Config.TOUCHPOINT).get("id"));
						traceD("touchpoint_id "+ mResultSparseArray.get(Config.TOUCHPOINT).get("id"));
					}catch (NullPointerException npe){
						npe.printStackTrace();
					}


					// Matches refreshView, which hides the channel row under the same flag in
					// non-OSI mode.
					if(!mAppPreferences.isSkipChannel()){
						try{
							multiPartEntityBuilder.addTextBody("channel_id", mResultSparseArray.get(Config.CHANNEL).get("id"));
							traceD("channel_id "+ mResultSparseArray.get(Config.CHANNEL).get("id"));
						}catch (NullPointerException npe){
							npe.printStackTrace();
						}

					}
				}

				try{
					// The description entry's "name" value is sent as the comment field.
					multiPartEntityBuilder.addTextBody("comment", mResultSparseArray.get(Config.DESCPTION).get("name"));
					traceD("comment "+ mResultSparseArray.get(Config.DESCPTION).get("name"));
				}catch (NullPointerException npe){
					npe.printStackTrace();
				}
				try{

					// The server gets whole numbers only. A decimal such as "3.5" is rounded, as the
					// preview shows it.
					multiPartEntityBuilder.addTextBody("attract", "" + Math.round(Float.parseFloat((mResultSparseArray.get(Config.ATTRACT).get("name")))));
					traceD("attract "+ mResultSparseArray.get(Config.DESCPTION).get("name"));
				}catch (NullPointerException npe){
					npe.printStackTrace();
				}catch (NumberFormatException nfe){
					nfe.printStackTrace();
				}
				try{
					multiPartEntityBuilder.addTextBody("engage", "" + Math.round(Float.parseFloat(mResultSparseArray.get(Config.ENGAGE).get("name"))));
					traceD("engage "+ mResultSparseArray.get(Config.DESCPTION).get("name"));
				}catch (NullPointerException npe){
					npe.printStackTrace();
				}catch (NumberFormatException nfe){
					nfe.printStackTrace();
				}
				try{
					multiPartEntityBuilder.addTextBody("sell", "" + Math.round(Float.parseFloat(mResultSparseArray.get(Config.SELL).get("name"))));
					traceD("attract "+ mResultSparseArray.get(Config.DESCPTION).get("name"));
				}catch (NullPointerException npe){
					npe.printStackTrace();
				}catch (NumberFormatException nfe){
					nfe.printStackTrace();
				}
				try{
					multiPartEntityBuilder.addTextBody("retain", "" + (Math.round(Float.parseFloat(mResultSparseArray.get(Config.RETAIN).get("name")))));
				}catch (NullPointerException npe){
					npe.printStackTrace();
				}catch (NumberFormatException nfe){
					nfe.printStackTrace();
				}
				try{
					multiPartEntityBuilder.addTextBody("industry_id", mResultSparseArray.get(Config.INDUSTRY).get("id"));
					traceD("industry_id "+ mResultSparseArray.get(Config.INDUSTRY).get("id"));
				}catch (NullPointerException npe){
					npe.printStackTrace();
				}
                org.norraren.android.snapshop.util.Log.d("PreviewFragment::ImageUploader",
						"industry_id: \n" + industry_id +
								" multiPartEntityBuilder" + multiPartEntityBuilder.toString()
                );
				// The entity is built only after every part has been added; parts added after
				// build would not be part of this request.
				httpPostRequest.setEntity(multiPartEntityBuilder.build());
				HttpResponse response = httpClient.execute(httpPostRequest);

				HttpEntity entity = response.getEntity();
				InputStream inputStream = entity.getContent();

				// The "Did not work!" text is not JSON. The parser catches the error and shows a
				// message.
				if (inputStream != null)
					result = convertInputStreamToString(inputStream);
				else
					result = "Did not work!";

			} catch (Exception e) {
				result = null;
			}

			return result;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			dialog.setMessage("Uploading...");
			dialog.show();
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			// The dialog is closed before parsing, so it is gone even when parsing shows an error
			// toast.
			if (dialog.isShowing())
				dialog.dismiss();

			org.norraren.android.snapshop.util.Log.d(TAG, "Received response\n" + result);

            // An answer that comes after the screen has closed is dropped.
            if (getActivity() != null)
                parseUploadImageServerJSONResponse(result);
		}
	}

	/**
	 * Reads the whole body with the platform's default charset. readLine drops line breaks, so
	 * lines are joined with nothing in between: "{\"a\":" and "1}" become "{\"a\":1}", which is
	 * still valid JSON.
	 */
	private static String convertInputStreamToString(InputStream inputStream)
			throws IOException {
		BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(
				inputStream));
		String result = "";
		String line = "";

		while ((line = bufferedReader.readLine()) != null)
			result += line;

		// The stream is closed only after the last line is read.
		inputStream.close();
		return result;
	}

    /**
     * Runs on the UI thread and only while the fragment is attached, as checked in onPostExecute.
     * Every outcome ends with a toast: the server's message, the success string, or the generic
     * error.
     */
    private void parseUploadImageServerJSONResponse(String response) {
        if (response != null) {
            try {
                JSONObject jsonObj = new JSONObject(response);
                // The response is treated as a failure only when "stat" is "fail" and an "err" key
                // is present. Anything else is read as success and must carry result.url. If
                // either is missing, the JSONException shows the generic error.
                if (jsonObj.getString("stat").equals("fail") && jsonObj.has("err")) {
                    // A failure reply also needs a "message" key; without it a JSONException shows
                    // the generic error instead.
                    String errMessage = jsonObj.getString("message");
                    // Any character other than a letter, digit, dot or hyphen becomes a space
                    // before display, for example "Bad_file!" becomes "Bad file ".
                    errMessage = errMessage.replaceAll("[^a-zA-Z0-9.-]", " ");
                    Toast.makeText(getActivity(), errMessage, Toast.LENGTH_SHORT).show();
                } else {
                    String imageUploadedURL = jsonObj.getJSONObject("result").getString("url");
                    org.norraren.android.snapshop.util.Log.d(TAG, "Image uploaded to " + imageUploadedURL);
                    Toast.makeText(getActivity(), getString(R.string.image_uploaded_successful), Toast.LENGTH_SHORT).show();
					// The labels are cleared before the activity closes. The venue label is not
					// part of this list.
					clearAllFields();
					//uploaded. now finish.
					getActivity().finish();
					//start the main activity
					getActivity().startActivity(new Intent(getActivity(),MainActivity.class));
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(getActivity(), "Oops! Something went wrong.", Toast.LENGTH_SHORT).show();
            }
        } else {
            org.norraren.android.snapshop.util.Log.e(TAG, "Received response is null.");
            Toast.makeText(getActivity(), "Oops! Something went wrong.", Toast.LENGTH_SHORT).show();
        }
    }

	/**
	 * Blanks the text labels; seek bars and the preview image are left as they are.
	 */
	private void clearAllFields() {
		tv_location.setText("");
		tv_brand.setText("");
		tv_industry.setText("");
		tv_category.setText("");
		tv_channel.setText("");
		tv_zone.setText("");
		tv_touchpoint.setText("");
		tv_description.setText("");
	}

	/**
	 * Sends debug lines under this fragment's tag through the app's own Log helper.
	 */
	private void traceD(String s){
        org.norraren.android.snapshop.util.Log.d(TAG,s);
    }
}
