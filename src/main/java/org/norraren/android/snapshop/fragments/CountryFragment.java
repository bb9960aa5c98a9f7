/*
 * Lets the user pick a region from a spinner and then a country from a filterable single-choice
 * list, hands both to a LocationFragment target and leaves by popping the back stack. onCreateView
 * starts a Volley request for regions, and its response fills mRegionsHashMap, refreshes the
 * spinner and reselects the region passed in the arguments under "region". Each region selection
 * runs CountryAsyncTask, which posts the region id off the UI thread; its result is parsed into
 * mCountriesHashMap and shown through a rebuilt adapter, which then rechecks the country passed
 * under "country". The search box filters whichever country adapter is current, and tapping a
 * country reports it together with the selected region.
 */
package org.norraren.android.snapshop.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request.Method;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.norraren.android.snapshop.R;
import org.norraren.android.snapshop.net.RequestQueueHandler;
import org.norraren.android.snapshop.util.Log;

/**
 * One object serves as listener for both widgets: country list taps arrive in onItemClick and
 * spinner changes in onItemSelected.
 */
public class CountryFragment extends Fragment implements
		AdapterView.OnItemClickListener, AdapterView.OnItemSelectedListener {

	static String TAG = CountryFragment.class.getSimpleName();

	/**
	 * Rows of the country list, each keyed "id", "code" and "name"; the adapters are built over
	 * this same list object, so clearing or adding here changes what they show once notified.
	 */
	private List<HashMap<String, String>> mCountriesHashMap = new ArrayList<HashMap<String, String>>();
	/**
	 * Rows of the spinner in the same key layout; a spinner position is used directly as an index
	 * into this list.
	 */
	private List<HashMap<String, String>> mRegionsHashMap = new ArrayList<HashMap<String, String>>();

	private ListView mCountryListView;

	private Spinner mSpinnerRegions;
	private SimpleAdapter simpleAdapterForCountries;
	private SimpleAdapter simpleAdapterForRegions;
	private EditText inputSearch = null;
	private Button doneButton = null;
	/**
	 * Set by onItemSelected and passed to LocationFragment with the tapped country; null until a
	 * region has been selected.
	 */
	private HashMap<String, String> selectedRegion;

	/**
	 * Copied into the request parameters by CountryAsyncTask.onPreExecute, so it must hold the new
	 * region before the task is executed.
	 */
	String regionID;
	int previousSelectedCountryIndex;

	public CountryFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_country, container, false);

			// The request starts before the adapters below exist; Volley delivers its answer on
			// the main thread after this method has returned, by which time
			// simpleAdapterForRegions is set.
			if (isNetworkAvailable()) {
				// Load the regions
				getRegionListFromService();
			} else {
				Toast.makeText(getActivity(),
						getString(R.string.no_internet_connection),
						Toast.LENGTH_SHORT).show();
			}

		inputSearch = (EditText) view.findViewById(R.id.inputSearch);
		inputSearch.requestFocus();

		inputSearch
				.addTextChangedListener(new TextWatcher() {
					@Override
					public void onTextChanged(CharSequence s, int start,
                                              int before, int count) {
						// When user changed the Text
						simpleAdapterForCountries.getFilter().filter(s);
						simpleAdapterForCountries.notifyDataSetChanged();
					}

					@Override
					public void beforeTextChanged(CharSequence s, int start,
                                                  int count, int after) {
					}

					@Override
					public void afterTextChanged(Editable editable) {
					}
				});
		inputSearch
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView v, int actionId,
                                                  KeyEvent event) {
						boolean handled = false;

						// Only the Done action is consumed, after hiding the keyboard; any other
						// action returns false and keeps its default handling.
						if (actionId == EditorInfo.IME_ACTION_DONE) {
							hideSoftKeypad();
							handled = true;
						}

						return handled;
					}
				});

		// DONE button click listener
		doneButton = (Button) view.findViewById(R.id.doneButton);
		// Done only closes the screen; a country is reported to LocationFragment only by tapping
		// it in onItemClick.
		doneButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d(TAG,
						"DoneButton onClick event::Country List:: getCheckedItemPosition: "
								+ mCountryListView.getCheckedItemPosition());
				hideSoftKeypad();
                getActivity().getSupportFragmentManager().popBackStack();
			}
		});

		// Each row map's "name" value is bound into text1 of the row layout; both adapters use
		// this mapping.
		String[] from = new String[] { "name" };
		int[] to = { android.R.id.text1 };

		// Initializing SpinnerAdapter and Spinner List items
		simpleAdapterForRegions = new SimpleAdapter(getActivity(),
				mRegionsHashMap,
				R.layout.simple_list_item_checked, from, to);
		// The open dropdown uses the platform spinner item layout, while the closed spinner uses
		// the checked row layout given above.
		simpleAdapterForRegions
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mSpinnerRegions = (Spinner) view.findViewById(R.id.spinnerRegions);
		mSpinnerRegions.setAdapter(simpleAdapterForRegions);
		// The spinner reports its initial selection once items arrive, and again after
		// setSelection when a saved region is restored; each report starts a country fetch.
		mSpinnerRegions.setOnItemSelectedListener(this);

		mCountryListView = (ListView) view.findViewById(R.id.countriesListView);

		// Initializing ListViewAdapter and ListView List items
		simpleAdapterForCountries = new SimpleAdapter(getActivity(),
				mCountriesHashMap,
				R.layout.simple_list_item_checked, from, to);
		mCountryListView.setAdapter(simpleAdapterForCountries);
		// Single choice makes getCheckedItemPosition in onItemClick return the row just tapped.
		mCountryListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		mCountryListView.setOnItemClickListener(this);

		return view;
	}

	/**
	 * True only when an active network exists and is connected or connecting; it does not show
	 * that the server answers.
	 */
	private boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager = (ConnectivityManager) getActivity()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager
				.getActiveNetworkInfo();
		return activeNetworkInfo != null
				&& activeNetworkInfo.isConnectedOrConnecting();
	}

	/**
	 * Function to populate the selected Region from Location Fragment
	 */
	private void populatePreviouslySelectedRegionFromBundleData() {
		// The caller's "region" argument is a serialized map whose "id" is compared with the
		// loaded regions.
		Bundle bundleForCountryAndRegion = getArguments();
		if (getArguments() != null) {
			HashMap<String, String> iRegionMap = (HashMap<String, String>) bundleForCountryAndRegion
					.getSerializable("region");
			if (iRegionMap != null) {
				if (mRegionsHashMap.size() > 0) {
					// Every value of a row is compared, not just "id", so a row also matches when
					// its code or name equals the saved id ignoring case; the first match ends the
					// search. Example: saved id "4" selects the row whose "id" is "4" unless an
					// earlier row has some value equal to "4".
					for (int index = 0; index < mRegionsHashMap.size(); index++) {

						HashMap<String, String> hashMap = mRegionsHashMap
								.get(index);
						Iterator<Map.Entry<String, String>> it = hashMap.entrySet()
								.iterator();
						while (it.hasNext()) {
							Map.Entry<String, String> entry = it.next();
							String sListName = entry.getKey();
							if (entry.getValue().equalsIgnoreCase(
									iRegionMap.get("id"))) {
								Log.d(TAG, "City Key Name: " + sListName
										+ ", and value: " + entry.getValue());
								// Passing true animates to the row, and the selection change fires
								// onItemSelected, which loads that region's countries.
								mSpinnerRegions.setSelection(index, true);
								return;
							}
						}
					}
				}
			}

		}
	}

	/**
	 * Function to populate the previously selected country for the corresponding Region from Location Fragment
	 */
	private void populatePreviouslySelectedCountryForRegionFromBundleData() {
		Bundle bundleForCountryAndRegion = getArguments();
		if (getArguments() != null) {
			// Same lookup as for the region, but against the "country" argument and the country
			// rows.
			HashMap<String, String> iCountryMap = (HashMap<String, String>) bundleForCountryAndRegion
					.getSerializable("country");

			if (iCountryMap != null) {
				if (mCountriesHashMap.size() > 0) {
					for (int index = 0; index < mCountriesHashMap.size(); index++) {

						HashMap<String, String> hashMap = mCountriesHashMap
								.get(index);
						Iterator<Map.Entry<String, String>> it = hashMap.entrySet()
								.iterator();
						while (it.hasNext()) {
							Map.Entry<String, String> entry = it.next();
							String sListName = entry.getKey();
							if (entry.getValue().equalsIgnoreCase(
									iCountryMap.get("id"))) {
								Log.d(TAG, "Country Key Name: " + sListName
										+ ", and value: " + entry.getValue());
								previousSelectedCountryIndex = index;
								// The index is valid for the list as shown because
								// parseCountriesJSONResponse clears the search text before calling
								// this, so no filter is narrowing the rows.
								mCountryListView.setItemChecked(index, true);
								return;
							}
						}
					}
				}
			}

		}
	}

	/**
	 * Function to make volley Service call to get the list of regions
	 */
	private void getRegionListFromService() {
		Log.d(TAG, "Entered getRegionListFromService");

		// Initialize Progress Dialog and display it
		final ProgressDialog dialog = new ProgressDialog(getActivity());
		dialog.setMessage("loading...");
		dialog.show();

		// The app's one request queue
		RequestQueue volleyQueue = RequestQueueHandler.newInstance(getActivity().getApplicationContext()).getRequestQueue();
		String regionRequestURL = getString(R.string.base_url)
				+ "?method=pwg.snapshop.region&format=json";
		// A null request object sends no JSON body; method and format travel in the query string.
		// The answer is expected to hold an object "result" with an array "regions".
		JsonObjectRequest jsonObjRequestForRegions = new JsonObjectRequest(
				Method.POST, regionRequestURL, null,
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						// Dismiss progress dialog
						if (dialog.isShowing())
							dialog.dismiss();

						try {
							// A missing "result" throws here, which ends up in the catch below and
							// shows the error toast.
							Log.d(TAG, response.getString("result"));
							parseRegionJSONResponse(response
									.getJSONObject("result"));
						} catch (JSONException e) {
							e.printStackTrace();
							Log.d(TAG, "JSONException");
							// only while the screen is still shown
							if (getActivity() != null)
								Toast.makeText(getActivity(),
										getString(R.string.error_received_response),
										Toast.LENGTH_SHORT).show();
						}

					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// Dismiss progress dialog
						if (dialog.isShowing())
							dialog.dismiss();
						error.printStackTrace();
						// only while the screen is still shown
						if (getActivity() != null)
							Toast.makeText(getActivity(),
									getString(R.string.error_received_response),
									Toast.LENGTH_SHORT).show();
					}
				});

		// Lets Volley store the response and reuse it under its cache rules.
		jsonObjRequestForRegions.setShouldCache(true);
		volleyQueue.add(jsonObjRequestForRegions);
	}

	/**
	 * Function to parse the JSON response and update the Spinner with the values
	 * 
	 * @param incomingJsonObject
	 */
	private void parseRegionJSONResponse(JSONObject incomingJsonObject) {

		// A null object shows the error toast and leaves the spinner as it was.
		if (incomingJsonObject != null) {
			// Clearing first makes a second response replace the rows instead of appending to
			// them.
			mRegionsHashMap.clear();
			JSONArray jsonArrayRegions;
			try {
				jsonArrayRegions = incomingJsonObject.getJSONArray("regions");
				JSONObject jsonObjectRegion = null;
				String id, code, name;
				// A region lacking "id", "code" or "name" throws and stops the loop, keeping the
				// rows added so far but skipping the notify and restore below.
				for (int index = 0; index < jsonArrayRegions.length(); index++) {
					jsonObjectRegion = jsonArrayRegions.getJSONObject(index);
					id = jsonObjectRegion.getString("id");
					code = jsonObjectRegion.getString("code");
					// Names are upper-cased for display, and the spinner shows them through the
					// "name" binding.
					name = jsonObjectRegion.getString("name").toUpperCase();
					HashMap<String, String> regionHashMap = new HashMap<String, String>();
					regionHashMap.put("id", id);
					regionHashMap.put("code", code);
					regionHashMap.put("name", name);
					mRegionsHashMap.add(regionHashMap);
				}
				// The spinner must know the new row count before setSelection in the restore step
				// can pick a row.
				simpleAdapterForRegions.notifyDataSetChanged();
				populatePreviouslySelectedRegionFromBundleData();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else
			Toast.makeText(getActivity(),
					getString(R.string.error_received_response),
					Toast.LENGTH_SHORT).show();
	}

	/**
	 * Function to make volley Service call to get the countries of a region
	 *
	 * @param incomingRegionId
	 */
	private void getCountryListFromService(final String incomingRegionId) {
		Log.d(TAG, "Entered getCountryListFromService");

		// Initialize Progress Dialog and display it
		final ProgressDialog dialog = new ProgressDialog(getActivity());
		dialog.setMessage("Loading...");
		dialog.show();

		// The app's one request queue
		RequestQueue volleyQueue = RequestQueueHandler.newInstance(getActivity().getApplicationContext()).getRequestQueue();
		String countryRequestURL = getString(R.string.base_url)
				+ "?method=pwg.snapshop.country&format=json";
		JsonObjectRequest jsonObjRequestForCountries = new JsonObjectRequest(
				Method.POST, countryRequestURL, null,
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						// Dismiss progress dialog
						if (dialog.isShowing())
							dialog.dismiss();

						try {
							Log.d(TAG, response.getString("result"));
						} catch (JSONException e) {
							e.printStackTrace();
							Log.d(TAG, "JSONException");
							Toast.makeText(getActivity(),
									getString(R.string.error_received_response),
									Toast.LENGTH_SHORT).show();
						}

					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// Dismiss progress dialog
						if (dialog.isShowing())
							dialog.dismiss();
						error.printStackTrace();
						Toast.makeText(getActivity(),
								getString(R.string.no_internet_connection),
								Toast.LENGTH_SHORT).show();
					}
				}) {
			@Override
			protected Map<String, String> getParams() {
				Map<String, String> params = new HashMap<String, String>();
				params.put("region_id", incomingRegionId);
				return params;
			}
		};

		jsonObjRequestForCountries.setShouldCache(true);
		volleyQueue.add(jsonObjRequestForCountries);
	}

	/**
	 * Takes the raw body from CountryAsyncTask, expected as
	 * {"result":{"countries":[{"id","code","name"}]}}; null, which the task returns after a failed
	 * or non-200 request, shows the no-connection toast.
	 */
	private void parseCountriesJSONResponse(String incomingResponse) {

		String id, code, name;

		if (incomingResponse != null) {
			// Rows are cleared and the search text reset before parsing, so a previous region's
			// countries or filter never remain.
			mCountriesHashMap.clear();
			// Clear the input Search field (filter text)
			inputSearch.setText("");
			// Reset adapter
			simpleAdapterForCountries = new SimpleAdapter(getActivity(),
					mCountriesHashMap,
					R.layout.simple_list_item_checked, new String[] { "name" },
					new int[] { android.R.id.text1 });
			// A fresh adapter drops any filtered state of the old one, and the list shows empty
			// even if parsing fails below.
			mCountryListView.setAdapter(simpleAdapterForCountries);

			JSONArray jsonArrayCountries = null;

			try {
				JSONObject jsonObjResponse = new JSONObject(incomingResponse);
				JSONObject jsonObjResult = jsonObjResponse
						.getJSONObject("result");
				Log.d(TAG, "Country result json: " + jsonObjResult);
				jsonArrayCountries = jsonObjResult.getJSONArray("countries");

				JSONObject jsonObjectCountry = null;
				for (int index = 0; index < jsonArrayCountries.length(); index++) {
					jsonObjectCountry = jsonArrayCountries.getJSONObject(index);
					id = jsonObjectCountry.getString("id");
					code = jsonObjectCountry.getString("code");
					name = jsonObjectCountry.getString("name").toUpperCase();
					HashMap<String, String> countryHashMap = new HashMap<String, String>();
					countryHashMap.put("id", id);
					countryHashMap.put("code", code);
					countryHashMap.put("name", name);
					mCountriesHashMap.add(countryHashMap);
				}
				// Recreate an adapter to populate the data
				simpleAdapterForCountries = new SimpleAdapter(getActivity(),
						mCountriesHashMap,
						R.layout.simple_list_item_checked, new String[] { "name" },
						new int[] { android.R.id.text1 });
				// Rebuilt over the now-filled list so its filter starts from the full set of
				// countries.
				mCountryListView.setAdapter(simpleAdapterForCountries);
				simpleAdapterForCountries.notifyDataSetChanged();
				// To repopulate the previously selected Country
				populatePreviouslySelectedCountryForRegionFromBundleData();
			} catch (JSONException e) {
				// On malformed JSON the list stays empty and no message is shown.
				e.printStackTrace();
			}
		} else
			Toast.makeText(getActivity(),
					getString(R.string.no_internet_connection),
					Toast.LENGTH_SHORT).show();

	}

	/**
	 * The row is read back through getCheckedItemPosition; with single choice that equals the
	 * tapped row, and under a filter getItemAtPosition returns the filtered row's map.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		Log.d(TAG,
				"Selected Country: "
						+ mCountryListView.getItemAtPosition(mCountryListView
								.getCheckedItemPosition()));

		// SimpleAdapter items are the row maps themselves, hence the cast.
		HashMap<String, String> selectedCountry = (HashMap<String, String>) mCountryListView
				.getItemAtPosition(mCountryListView.getCheckedItemPosition());
		Log.d(TAG,
				"Selected Country: "
						+ mCountryListView.getItemAtPosition(mCountryListView
								.getCheckedItemPosition()));
		Log.d(TAG, "Selected Country id: " + selectedCountry.get("id")
				+ " , Code: " + selectedCountry.get("code") + " , Name: "
				+ selectedCountry.get("name"));

		// Only a LocationFragment target is told about the choice; with any other target the
		// screen just closes.
		if (getTargetFragment() instanceof LocationFragment) {
			((LocationFragment) getTargetFragment()).onCountrySelected(
					selectedCountry.get("id"),
					selectedCountry.get("code"),
					selectedCountry.get("name"),
					selectedCountry,
					selectedRegion
					);
		}

		hideSoftKeypad();
		// Returns to the previous fragment after the keyboard is hidden.
		getActivity().getSupportFragmentManager().popBackStack();

	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {

		// Works because spinner positions and mRegionsHashMap indices are the same rows.
		selectedRegion = mRegionsHashMap.get(position);
		Log.e(TAG, "Selected Region: " + selectedRegion.get("name") + " ID: "
				+ selectedRegion.get("id"));
		regionID = selectedRegion.get("id");

		// Clear any previous selection made on click, and the rows, before the list is told
		mCountryListView.clearChoices();
		mCountriesHashMap.clear();
		simpleAdapterForCountries.notifyDataSetChanged();

		// A new task is needed for each selection, since an AsyncTask instance can be executed
		// only once.
		new CountryAsyncTask().execute();

	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {

	}

	/**
	 *	AsyncTask that fetches the countries of the selected region
	 */
	private class CountryAsyncTask extends AsyncTask<String, Void, String>{

		/**
		 * Built on the UI thread in onPreExecute with the regionID current at that moment, then
		 * read by doInBackground.
		 */
		ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		String responseBody = null;
		/**
		 * Created when the task is constructed in onItemSelected, which needs the fragment
		 * attached to an activity.
		 */
		private ProgressDialog dialog = new ProgressDialog(getActivity());

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			dialog.setMessage("Loading...");
			dialog.show();

			// Adding the request parameters to the nameValuePairs array
			nameValuePairs.add(new BasicNameValuePair("region_id", regionID));
		}

		/**
		 * Runs on a worker thread; the returned body, or null on any failure, is handed to
		 * onPostExecute.
		 */
		@Override
		protected String doInBackground(String... params) {
			HttpClient httpClient = new DefaultHttpClient();

			// Same endpoint as the region call, with region_id sent as a URL-encoded form body.
			HttpPost httpPost = new HttpPost(getString(R.string.base_url) + "?method=pwg.snapshop.country&format=json");

			// Setting the parameters to the post request
			try {   httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			} catch (UnsupportedEncodingException e) {  e.printStackTrace(); }

			// To fetch the response from the server
			try {
				// Blocks this worker thread until the server answers or an IOException is thrown.
				HttpResponse response = httpClient.execute(httpPost);
				StatusLine statusLine = response.getStatusLine();
				int responseCode = statusLine.getStatusCode();

				// Only HTTP 200 with an entity sets responseBody; any other status shows a toast
				// and returns null.
				switch (responseCode) {
					case HttpURLConnection.HTTP_OK:
						// In case of success
						HttpEntity httpEntity = response.getEntity();
						if (httpEntity != null) {
							// Reads the whole body as text, using the entity's charset or
							// ISO-8859-1 when none is declared.
							responseBody = EntityUtils.toString(httpEntity);
							Log.d("CountryFragment::Http Response:", responseBody);
						}

						break;

					default:
						// Toasts must be shown on the UI thread, of the activity that is there now:
						// none once the screen has closed
						final Activity activity = getActivity();
						if (activity != null)
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(activity,
											activity.getString(R.string.error_received_response),
											Toast.LENGTH_SHORT).show();
								}
							});
						break;
				}
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				// releases the connection, whatever the answer
				httpClient.getConnectionManager().shutdown();
			}

			// Still null after a protocol or I/O exception, as the catches only print the trace.
			return responseBody;
		}

		@Override
		protected void onPostExecute(String response) {
			// The dialog is dismissed before the activity check, so it closes even when the result
			// is dropped.
			dialog.dismiss();
			// Parse the response, unless the screen has closed meanwhile
			if (getActivity() != null)
				parseCountriesJSONResponse(response);
		}
	}


	/**
	 * Hides the keyboard using inputSearch's window token; requires an attached activity.
	 */
	private void hideSoftKeypad() {
		InputMethodManager imm = (InputMethodManager) getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(inputSearch.getWindowToken(), 0);

	}
}
