/*
 * Lets the user pick a country and a city and hands the chosen location back to the fragment that
 * opened it. Region and country are held as id/name maps, seeded from the arguments or fixed
 * defaults and replaced through onCountrySelected. Tapping the country or city row opens another
 * fragment through the host activity's OnFragmentHandler, with this fragment as target. An inline
 * search list filters an in-memory list of city maps, which parseCityJSONResponse fills from the
 * JSON reply that CityAsyncTask fetches. The back button packs the current selection into a
 * serializable map, passes it straight to the target fragment's onActivityResult and pops the back
 * stack. Most methods read the view fields, so they only work after onCreateView has run.
 */
package org.norraren.android.snapshop.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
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
import org.norraren.android.snapshop.interfaces.OnFragmentHandler;
import org.norraren.android.snapshop.util.Log;

public class LocationFragment extends Fragment implements View.OnClickListener,AdapterView.OnItemClickListener{

	private Button cancelButton = null;	
	static final String TAG = LocationFragment.class.getSimpleName();
	private TextView txtViewCountry = null;
	private TextView txtViewCity = null;
	private RelativeLayout relayLocationHolder = null;
	private RelativeLayout relayCityHolder = null;
	private LinearLayout linearLayoutCountryHolder = null; 
	private LinearLayout linearLayoutCityHolder = null;	
	
	//Default values for Singapore 
	private static final String DEFAULT_REGION_ID = "3";
	private static final String DEFAULT_REGION_NAME = "Asia";
	private static final String DEFAULT_COUNTY_ID = "198";
	private static final String DEFAULT_COUNTY_NAME = "Singapore";
	private static final String DEFAULT_CITY_NAME = "";
	/**
	 * Passed with this fragment as target when opening either the country or the city picker; both
	 * use this same value.
	 */
	private static final int REQUEST_CODE_LOCATION = 100;

	EditText cityInputSearch = null;
	ListView mCityListView = null;	
	private SimpleAdapter simpleAdapterForCity;
	/**
	 * Backing list for simpleAdapterForCity. The adapter wraps this exact list object, so it is
	 * changed in place with clear and add, never reassigned, and notifyDataSetChanged must follow
	 * each change. Each entry has the keys "id", "code" and "name", and "name" is what a row
	 * shows.
	 */
	private List<HashMap<String, String>> mCityHashMap = new ArrayList<HashMap<String,String>>();

	/**
	 * Current region and country, each as a map with keys "id" and "name". Both start empty, may
	 * be replaced wholesale by onCountrySelected, and are sent by reference to the pickers.
	 */
	private HashMap<String,String> mRegionHm = new HashMap<String, String>();
	private HashMap<String,String> mCountryHm = new HashMap<String, String>();

	private OnFragmentHandler mOnFragmentHandler;

	public static LocationFragment newInstance() {
		return new LocationFragment();
	}

	@Override
	public void onAttach(Activity activity) {
		// The host activity must implement OnFragmentHandler because the country and city rows
		// navigate through it; any other activity makes attach fail at once with an error.
		if (!(activity instanceof OnFragmentHandler)) {
			// Both activities must implement this interface
			throw new java.lang.NoSuchMethodError();
		}
		mOnFragmentHandler = (OnFragmentHandler)activity;
		super.onAttach(activity);
	}

	@Override
	public View onCreateView(LayoutInflater inflator, ViewGroup container, Bundle savedInstanceState) {
		// Every lookup here must succeed before setUpViews runs, since it sets text on these views
		// and attaches listeners to them.
		View v = inflator.inflate(R.layout.fragment_location, container, false);
		relayCityHolder = (RelativeLayout) v.findViewById(R.id.cityLayoutHolder);
		relayLocationHolder = (RelativeLayout) v.findViewById(R.id.locationLayoutHolder);
		linearLayoutCountryHolder = (LinearLayout) v.findViewById(R.id.linearLayoutCountryHolder);		
		linearLayoutCityHolder = (LinearLayout) v.findViewById(R.id.linearLayoutCityHolder);			
		linearLayoutCountryHolder.setOnClickListener(this);
		linearLayoutCityHolder.setOnClickListener(this);
		txtViewCountry = (TextView) v.findViewById(R.id.txtViewCountry);
		txtViewCity = (TextView) v.findViewById(R.id.txtViewCity);		
		backButton = (Button) v.findViewById(R.id.backButton);
		cancelButton = (Button)v.findViewById(R.id.cancelButton);
		backButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);		
		linearLayoutEmptyViewHolder = (LinearLayout) v.findViewById(R.id.emptyView);
		linearLayoutEmptyViewHolder.setOnClickListener(this);
		buttonAdd = (TextView) v.findViewById(R.id.buttonAdd);
		// The adapter binds each map's "name" value into the row's text1 view.
		String[] from = {"name"};
		int[] to = {android.R.id.text1};	
		cityInputSearch = (EditText) v.findViewById(R.id.cityInputSearch);	
		mCityListView = (ListView) v.findViewById(android.R.id.list);
		simpleAdapterForCity = new SimpleAdapter(getActivity(), mCityHashMap, R.layout.simple_list_item_checked, from, to);
		mCityListView.setAdapter(simpleAdapterForCity);
		mCityListView.setOnItemClickListener(this);	
		setUpViews();		
		return v;
	}	
	
	/**
	 * Fills the location from the arguments first, then attaches the search field's listeners.
	 */
	private void setUpViews() {
		Log.d(TAG, "Entered setUpViews");
		populatedBundleData();
		simpleAdapterForCity.notifyDataSetChanged();		
		cityInputSearch.requestFocus();

		cityInputSearch.addTextChangedListener(new TextWatcher() {
			// When cities are loaded and the adapter shows at least one row, the text filters the
			// list. When no rows are shown and the text is non-empty, the list is swapped for the
			// empty view offering "Add <text>". Because getCount counts filtered rows, once a
			// filter such as "XQ" matches nothing, later keystrokes take the second branch without
			// refiltering; clearing the text reaches the third branch, whose empty filter brings
			// back every row.
			public void onTextChanged(CharSequence s, int start, int before, int count) 
			{
				Log.d(TAG, "onTextChanged: mCityHashMap.size:: "+mCityHashMap.size()+", simpleAdapterForCity.getCount:: "+simpleAdapterForCity.getCount());
				if(mCityHashMap.size()>0 && simpleAdapterForCity.getCount()>0){
					Log.d(TAG, "onTextChanged if loop: "+s);
					linearLayoutEmptyViewHolder.setVisibility(View.GONE);
					mCityListView.setVisibility(View.VISIBLE);
					simpleAdapterForCity.getFilter().filter(s);
				}
				else if(!TextUtils.isEmpty(s)){
					Log.d(TAG, "onTextChanged else loop: "+s);
					mCityListView.setVisibility(View.GONE);
					linearLayoutEmptyViewHolder.setVisibility(View.VISIBLE);
					buttonAdd.setText("Add "+s);
				}
				else{
					linearLayoutEmptyViewHolder.setVisibility(View.GONE);
					mCityListView.setVisibility(View.VISIBLE);
					simpleAdapterForCity.getFilter().filter(s);					
				}			
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,int count, int after) 
			{		
			}

			@Override
			public void afterTextChanged(Editable s) 
			{

			}
		});

		// Losing focus empties the search field, which fires onTextChanged with empty text and so
		// resets the filter.
		cityInputSearch.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				Log.d("onFocusChange:", "hasFocus:: "+hasFocus);
				if(!hasFocus){
					cityInputSearch.setText("");
				}	
			}
		});

		cityInputSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction( TextView v, int actionId, KeyEvent event) {

				// Only the Done action is consumed: the keyboard is hidden and the default editor
				// action is skipped. Other actions return false and keep their default handling.
				boolean handled = false;
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					hideSoftKeypad();
					handled = true;
				}
				else {
					handled = false;
				}
				return handled;
			}
		});
	}

	/**
	 * Reads the keys region_id, region, country_id, country and city from the arguments. All five
	 * must be non-empty to be used; if arguments exist but any of them is missing or empty,
	 * nothing is set and both maps stay as they were. Only when there are no arguments at all are
	 * the default ids and names applied, with an empty city.
	 */
	private void populatedBundleData() {
		Log.d(TAG, "Entered populatedBundleData");
		Bundle bundleForLocation = getArguments();
		if(getArguments()!=null){
			if(!TextUtils.isEmpty(bundleForLocation.getString("region_id")) && !TextUtils.isEmpty(bundleForLocation.getString("region")) && !TextUtils.isEmpty(bundleForLocation.getString("country")) && !TextUtils.isEmpty(bundleForLocation.getString("country_id")) && !TextUtils.isEmpty(bundleForLocation.getString("city"))){
				Log.d(TAG, bundleForLocation.getString("region_id"));
				Log.d(TAG, bundleForLocation.getString("region"));
				Log.d(TAG, bundleForLocation.getString("country_id"));
				Log.d(TAG, bundleForLocation.getString("country"));
				Log.d(TAG, bundleForLocation.getString("city"));
				mRegionHm.clear();
				mCountryHm.clear();
				mRegionHm.put("id", bundleForLocation.getString("region_id"));
				mRegionHm.put("name", bundleForLocation.getString("region"));
				mCountryHm.put("id", bundleForLocation.getString("country_id"));
				mCountryHm.put("name", bundleForLocation.getString("country"));

				txtViewCountry.setText(bundleForLocation.getString("country"));
				txtViewCity.setText(bundleForLocation.getString("city"));
			}
		}
		else{
			//populating default values for Singapore
			mRegionHm.clear();
			mCountryHm.clear();
			mRegionHm.put("id", DEFAULT_REGION_ID);
			mRegionHm.put("name",DEFAULT_REGION_NAME);
			mCountryHm.put("id", DEFAULT_COUNTY_ID);
			mCountryHm.put("name", DEFAULT_COUNTY_NAME);
			txtViewCountry.setText(DEFAULT_COUNTY_NAME);
			txtViewCity.setText(DEFAULT_CITY_NAME);
		}	
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
		Log.d(TAG, "Entered AdapterView onItemClick");
		Log.d(TAG, "Selected City adapter position: "+mCityListView.getItemAtPosition(position));
		// getItemAtPosition reads the adapter's current rows, so while a filter is active the
		// position refers to the filtered entry, not to an index in mCityHashMap. The row is kept
		// in selectedCity for the back button.
		selectedCity = (HashMap<String, String>) mCityListView.getItemAtPosition(position);
		Log.d(TAG, "Selected City id: "+selectedCity.get("id")+" , Code: "+selectedCity.get("code")+" , Name: "+selectedCity.get("name"));
		hideSoftKeypad();
		// Closes the city search panel and re-enables the country and city rows, the same steps
		// cancel takes.
		relayCityHolder.setVisibility(View.GONE);
		linearLayoutCountryHolder.setEnabled(true);
		linearLayoutCityHolder.setEnabled(true);
		if(!TextUtils.isEmpty(selectedCity.get("name"))){
			txtViewCity.setText(selectedCity.get("name"));
			// Putting the name into the search field fires onTextChanged, which filters the list
			// down to that name.
			cityInputSearch.setText(selectedCity.get("name"));
		}
		Log.d(TAG, "Exited AdapterView onItemClick");
	}

	/**
	 * Takes the caller's maps by reference rather than copying them. The city text is blanked
	 * because it belonged to the previous country.
	 */
	public void onCountrySelected(String id,String code,String name,HashMap<String, String> countryHm, HashMap<String, String> regionHm){
		Log.d(TAG, "Entered onCountrySelected");
		txtViewCountry.setText(name);
		txtViewCity.setText("");
		mCountryHm = countryHm;
		mRegionHm = regionHm;
		Log.d(TAG, "Exited onCountrySelected");
	}

	/**
	 * A null or empty name leaves the current city text unchanged.
	 */
	public void onCitySelected(String name){
		Log.d(TAG, "Entered onCitySelected");
		if(!TextUtils.isEmpty(name))
			txtViewCity.setText(name);
		Log.d(TAG, "Exited onCitySelected");
	}

	/**
	 * Last row picked from the inline city list. It stays null until onItemClick runs, and the
	 * back button handles that case.
	 */
	private HashMap<String,String> selectedCity;
	private Button backButton = null;
	private LinearLayout linearLayoutEmptyViewHolder= null;
	private TextView buttonAdd = null;

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.backButton:
			Log.d(TAG, "Tapped Back button");
			// Uses the same keys that populatedBundleData reads, plus city_id.
			HashMap<String,String> hashMap = new HashMap<String,String>();
			if(mCountryHm!=null){
				hashMap.put("country_id", mCountryHm.get("id"));
				hashMap.put("country", mCountryHm.get("name"));
			}
			if(mRegionHm!=null){
				hashMap.put("region_id", mRegionHm.get("id"));
				hashMap.put("region", mRegionHm.get("name"));
			}
			try
			{
				// If no city was picked from the list, selectedCity is null and the exception is
				// caught, so city_id is left out; the finally block still records the city text.
				hashMap.put("city_id", selectedCity.get("id"));
			}
			catch (NullPointerException npe)
			{
				npe.printStackTrace();
			}
			finally
			{
				// The city comes from the text view, not from selectedCity, so a name typed
				// through the empty view or set by onCitySelected is returned as well.
				hashMap.put("city", txtViewCity.getText().toString().trim());
			}
			Bundle bundle = new Bundle();
			bundle.putSerializable("result_hashmap", hashMap);			
			Intent data = new Intent();
			data.putExtra("result", bundle);
			// The result is delivered by calling the target fragment directly with RESULT_OK, and
			// only then is this fragment popped off the back stack.
			getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, data);
			getActivity().getSupportFragmentManager().popBackStack();
			break;
		case R.id.cancelButton:
			hideSoftKeypad();
			relayCityHolder.setVisibility(View.GONE);
			linearLayoutCountryHolder.setEnabled(true);
			linearLayoutCityHolder.setEnabled(true);
			break;
		// The empty view's "Add" row accepts the typed text as the city name, provided it is not
		// blank.
		case R.id.emptyView:
			hideSoftKeypad();
			relayCityHolder.setVisibility(View.GONE);
			linearLayoutCountryHolder.setEnabled(true);
			linearLayoutCityHolder.setEnabled(true);
			if(!TextUtils.isEmpty(cityInputSearch.getText().toString().trim()))
				txtViewCity.setText(cityInputSearch.getText());
			break;

		case R.id.linearLayoutCountryHolder:
			Log.d(TAG, "Tapped Country");
			// The country picker gets the current region and country maps, and this fragment as
			// its target with REQUEST_CODE_LOCATION.
			CountryFragment countryFragment = new CountryFragment();
			Bundle bundleCountry = new Bundle();
			bundleCountry.putSerializable("region", mRegionHm);
			bundleCountry.putSerializable("country", mCountryHm);
			countryFragment.setTargetFragment(this, REQUEST_CODE_LOCATION);
			countryFragment.setArguments(bundleCountry);
			mOnFragmentHandler.changeFragmentScreen(countryFragment,true);
			break;
		case R.id.linearLayoutCityHolder:
			Log.d(TAG, "Tapped City");
			// A city can only be chosen once a country map exists and a country name is shown;
			// otherwise a toast asks for a country.
			if(mCountryHm!=null && !TextUtils.isEmpty(txtViewCountry.getText().toString().trim())){
				CityFragment cityFragment = new CityFragment();
				Bundle bundleCity = new Bundle();
				bundleCity.putSerializable("country", mCountryHm);
				cityFragment.setTargetFragment(this, REQUEST_CODE_LOCATION);
				cityFragment.setArguments(bundleCity);
				mOnFragmentHandler.changeFragmentScreen(cityFragment,true);
			}
			else{
				Log.d(TAG, "mCountryHm is null");
				Toast.makeText(getActivity(), getString(R.string.select_country), Toast.LENGTH_SHORT).show();
			}
			break;
		default:
			Log.d(TAG, "Tapped on some other control");
			break;
		}	
	}

	/**
	 * Parses a query string into a map, URL-decoding both names and values as UTF-8. For
	 * "a=1&b&c=x%20y=z" the result is a→"1", b→"" because b has no '=', and c→"x y" because
	 * splitting on '=' drops "z". When a name appears twice, the later value overwrites the
	 * earlier one.
	 */
	public static Map<String, String> stringToMap(String input) {
		Map<String, String> map = new HashMap<String, String>();
		String[] nameValuePairs = input.split("&");
		for (String nameValuePair : nameValuePairs) {
			String[] nameValue = nameValuePair.split("=");
			try {
				map.put(URLDecoder.decode(nameValue[0], "UTF-8"), nameValue.length > 1 ? URLDecoder.decode(
						nameValue[1], "UTF-8") : "");
			} catch (UnsupportedEncodingException e) {
				throw new RuntimeException("This method requires UTF-8 encoding support", e);
			}
		}
		return map;
	}


	/**
	 * Posts a country id to the city service on a worker thread, then hands the raw reply to
	 * parseCityJSONResponse on the UI thread. The progress dialog is built with getActivity() when
	 * the task is constructed, so the task must be created while the fragment is attached.
	 */
	private class CityAsyncTask extends AsyncTask<String, Void, String>{
		ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		String responseBody = null;
		private ProgressDialog dialog = new ProgressDialog(getActivity());	

		@Override
		protected void onPreExecute() {		
			super.onPreExecute();
			Log.d(TAG, "Entered getCityListFromService");
			//Show loader
			dialog.setMessage("loading...");
			dialog.show();			
		}

		@Override
		protected String doInBackground(String... params) {
			
			Log.d(TAG, "Entered doInBackground with params[0]: "+params[0]);
			// params[0] is the country id, sent as the form field country_id; the method name and
			// format go in the URL query string.
			nameValuePairs.add(new BasicNameValuePair("country_id", params[0]));
			HttpClient httpClient = new DefaultHttpClient();
			HttpPost httpPost = new HttpPost(getString(R.string.base_url)+"?method=pwg.snapshop.city&format=json");
			try{		
				httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));				
			}catch(UnsupportedEncodingException e){e.printStackTrace();}

			try{
				HttpResponse response = httpClient.execute(httpPost);
				// responseBody is set only for status 200 with a body. Any other status, or an I/O
				// or protocol error, leaves it null.
				int responseCode = response.getStatusLine().getStatusCode();
				switch(responseCode){
				case HttpURLConnection.HTTP_OK:
					HttpEntity entity = response.getEntity();
					if(entity != null){
						responseBody = EntityUtils.toString(entity);
						Log.d("Http Response(City):", responseBody);
					}
					break;
				}
			}
			catch(ClientProtocolException e){e.printStackTrace();}
			catch(IOException e){e.printStackTrace();}
			return responseBody;
		}

		@Override
		protected void onPostExecute(String response) {		
			Log.d(TAG, "Entered onPostExecute");
			dialog.dismiss();
			// A null reply still reaches the parser, which then shows an error toast and leaves
			// the list untouched.
			parseCityJSONResponse(response);
		}
	}

	/**
	 * Starts the fetch only when a network is up; otherwise it shows a toast and leaves the list
	 * as it is.
	 */
	private void getCityListFromService(String country_id) {
		Log.d(TAG, "Entered getCityListFromService");
		if(isNetworkAvailable()){
			new CityAsyncTask().execute(country_id);	
		}
		else{
			Toast.makeText(getActivity(), getString(R.string.no_internet_connection), Toast.LENGTH_SHORT).show();
		}
		Log.d(TAG, "Exited getCityListFromService");
	}

	private boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager
		= (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		// Having no active network at all counts as unavailable.
		return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
	}

	/**
	 * Expects {"result":{"cities":[{"id","code","name"}, ...]}} and upper-cases each name for
	 * display. The list is cleared before parsing, so a JSONException partway through leaves only
	 * the cities read so far and skips notifyDataSetChanged.
	 */
	private void parseCityJSONResponse(String response) {
		if(response!=null){				
			mCityHashMap.clear();			
			try {
				JSONObject jsonObjectForResponse = new JSONObject(response);
				JSONObject resultJSONObject = jsonObjectForResponse.getJSONObject("result");
				Log.d(TAG, "result json: "+resultJSONObject);
				JSONArray jsonArrayCities = resultJSONObject.getJSONArray("cities");
				for(int k=0; k<jsonArrayCities.length(); k++){
					JSONObject jsonObjectCity = jsonArrayCities.getJSONObject(k);
					HashMap<String, String> cityHashMap = new HashMap<String, String>();
					cityHashMap.put("id", jsonObjectCity.getString("id"));
					cityHashMap.put("code", jsonObjectCity.getString("code"));							
					cityHashMap.put("name", jsonObjectCity.getString("name").toUpperCase());
					Log.d(TAG, "City Id: "+jsonObjectCity.getString("id")+", City Name: "+jsonObjectCity.getString("name"));
					mCityHashMap.add(cityHashMap);
				}
				simpleAdapterForCity.notifyDataSetChanged();
			} 
			catch (JSONException e) {e.printStackTrace();}
		}
		else
			Toast.makeText(getActivity(), getString(R.string.error_received_response), Toast.LENGTH_SHORT).show();
	}

	private void hideSoftKeypad() {
		InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		// Uses the search field's window token to identify the window whose keyboard is hidden.
		imm.hideSoftInputFromWindow(cityInputSearch.getWindowToken(), 0);
	}
}
