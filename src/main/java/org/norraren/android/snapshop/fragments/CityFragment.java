/*
 * Loads the cities of one country from a web service and lets the user pick one or type a new one.
 * onCreateView reads the "country" map from the arguments and starts CityAsyncTask. The task posts
 * that map's id in the background, and its result goes back on the main thread to
 * parseCityJSONResponse. That method refills mCityHashMap, the list behind the SimpleAdapter.
 * Typing filters the list. Tapping a row, or tapping the empty view to use the typed text, passes
 * a name to the target fragment when it is a LocationFragment, then pops the back stack.
 */
package org.norraren.android.snapshop.fragments;

import android.app.ProgressDialog;
import android.content.Context;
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
import android.widget.Filter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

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
import org.norraren.android.snapshop.util.Log;

public class CityFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener {

	/**
	 * Also used by the nested task's log calls.
	 */
	static String TAG=CityFragment.class.getSimpleName();
	private TextView buttonAdd=null;
	private Button cancelButton=null;
	EditText cityInputSearch=null;
	ListView mCityListView=null;
	private SimpleAdapter simpleAdapterForCity;
	/**
	 * Holds the adapter's rows and is filled in place by parseCityJSONResponse, so its identity
	 * must stay the same. Each map has the keys "id", "code" and the upper-cased "name".
	 */
	private List<HashMap<String, String>> mCityHashMap=new ArrayList<HashMap<String, String>>();
	private LinearLayout linearLayoutEmptyViewHolder=null;


	public CityFragment() {
		// Empty constructor required for fragment subclasses
	}


	@Override
	public void onCreate(Bundle savedInstanceState){

		super.onCreate(savedInstanceState);

	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_city, container, false);

		Bundle bundleForCity = getArguments();
		// The request goes out only when the map's "id" is neither null nor empty, since
		// TextUtils.isEmpty counts null as empty.
		if (getArguments() != null) {
			HashMap<String, String> iCountryMap = (HashMap<String, String>) bundleForCity.getSerializable("country");
			if(!TextUtils.isEmpty(iCountryMap.get("id"))){
				getCityListFromService(iCountryMap.get("id"));
			}
		}


	    cancelButton=(Button)view.findViewById( R.id.cancelButton );
		cancelButton.setOnClickListener( this );

		linearLayoutEmptyViewHolder=(LinearLayout)view.findViewById(R.id.emptyView);
		linearLayoutEmptyViewHolder.setOnClickListener(this);
		buttonAdd=(TextView)view.findViewById( R.id.buttonAdd );

		cityInputSearch=(EditText)view.findViewById(R.id.cityInputSearch);
		cityInputSearch.requestFocus();
		cityInputSearch.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(final CharSequence cs, int start, int before, int count) {
				// When user changed the Text
				Log.d(TAG, "onTextChanged: mCityHashMap.size:: "+
						mCityHashMap.size()+", simpleAdapterForCity.getCount:: "+simpleAdapterForCity.getCount());

				// Filtering runs on the adapter's own filtered copy, so list positions stop
				// matching mCityHashMap once text is typed. It runs in the background: the rows
				// are counted once it is done.
				simpleAdapterForCity.getFilter().filter(cs, new Filter.FilterListener() {
					@Override
					public void onFilterComplete(int count) {

						// With no text, a zero count means there are no cities at all, for example
						// before the response arrives, so the list stays visible. With text and no
						// match the empty view shows instead: typing "XYZ" hides the list and
						// labels the button "Add XYZ".
						if(count==0) {
							if (cs.length() == 0) {
								mCityListView.setVisibility(View.VISIBLE);
								linearLayoutEmptyViewHolder.setVisibility(View.GONE);
							} else {
								mCityListView.setVisibility(View.GONE);
								linearLayoutEmptyViewHolder.setVisibility(View.VISIBLE);
								buttonAdd.setText("Add "+cs);
							}
						}else{
							linearLayoutEmptyViewHolder.setVisibility(View.GONE);
							mCityListView.setVisibility(View.VISIBLE);
						}
					}
				});
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
										  int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		// Only the Done action is consumed. Any other action returns false and keeps its default
		// handling.
		cityInputSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;

				if (actionId == EditorInfo.IME_ACTION_DONE) {

					hideSoftKeypad();
					handled = true;
				}

				return handled;
			}
		});

		// Shows each map's "name" value in the row layout's text1 view.
		String[] from={"name"};
		int[] to= {android.R.id.text1};

		mCityListView=(ListView)view.findViewById(android.R.id.list);

		// The request was started earlier in this method, but onPostExecute runs later on the main
		// thread, after this method returns, so the adapter exists by the time it is notified.
		simpleAdapterForCity=new SimpleAdapter(getActivity(), mCityHashMap, R.layout.simple_list_item_checked, from, to);
		mCityListView.setAdapter(simpleAdapterForCity);
		mCityListView.setOnItemClickListener(this);


		return view;
	}


	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		Log.d(TAG,"Entered AdapterView onItemClick");
		Log.d(TAG,"Selected City adapter position: "+mCityListView.getItemAtPosition(position));

		// getItemAtPosition reads through the adapter, so it returns the filtered row the user
		// tapped. An index into mCityHashMap would give the wrong city once a filter is active.
		HashMap<String,String> selectedCity=(HashMap<String,String>) mCityListView.getItemAtPosition(position);


		Log.d(TAG,"Selected City id: "+selectedCity.get("id")
				+" , Code: "+selectedCity.get("code")
				+" , Name: "+selectedCity.get("name"));

		// instanceof is false for a null target, so nothing is sent when no target fragment was
		// set, yet the screen still closes.
		if (getTargetFragment() instanceof LocationFragment) {
			LocationFragment fragment = (LocationFragment) getTargetFragment();
			fragment.onCitySelected(selectedCity.get("name"));
		}

		hideSoftKeypad();
		getActivity().getSupportFragmentManager().popBackStack();

	}


	@Override
	public void onClick(View v) {

		switch (v.getId()) {
			case R.id.cancelButton:

				hideSoftKeypad();
				getActivity().getSupportFragmentManager().popBackStack();
				break;
			// The typed text is trimmed and upper-cased to match the form of the names in the
			// list: " oslo " is sent as "OSLO".
			case R.id.emptyView:
				Log.d(TAG, cityInputSearch.getText().toString());
				if (getTargetFragment() instanceof LocationFragment) {
					LocationFragment fragment = (LocationFragment) getTargetFragment();
					fragment.onCitySelected(cityInputSearch.getText().toString().trim().toUpperCase());
				}
				hideSoftKeypad();
				getActivity().getSupportFragmentManager().popBackStack();
				break;

			default:
				break;
		}
	}


	private void getCityListFromService(String country_id){

		Log.d(TAG,"Entered getCityListFromService");

		//check the status of network connectivity before hitting the server
		if(isNetworkAvailable()) {

			// The task reads the country id from params[0].
			new CityAsyncTask().execute(new String[]{country_id});
		}else{
			Toast.makeText(getActivity(),getString(R.string.no_internet_connection),Toast.LENGTH_SHORT).show();
		}

		Log.d(TAG,"Exited getCityListFromService");

	}


	/**
	 * A null response means the request failed, a non-200 status was returned or the body was
	 * empty, and it gets the same toast as a parse error.
	 */
	private void parseCityJSONResponse(String response) {

		if(response!=null){

			JSONArray jsonArrayCities;
			// Clearing before parsing replaces any earlier result rather than appending to it.
			mCityHashMap.clear();

			try{
				JSONObject jsonObjectCityResponse=new JSONObject(response);
				// Expects a body shaped like
				// {"result":{"cities":[{"id":..,"code":..,"name":..}]}}. A missing key makes
				// getJSONObject or getString throw, which ends the loop and goes to the toast.
				jsonArrayCities=jsonObjectCityResponse.getJSONObject("result").getJSONArray("cities");

				for(int index=0;index<jsonArrayCities.length();index++){

					JSONObject jsonObjectCity=jsonArrayCities.getJSONObject(index);

					HashMap<String,String> cityHashMap=new HashMap<String,String>();
					cityHashMap.put("id",jsonObjectCity.getString("id"));
					cityHashMap.put("code",jsonObjectCity.getString("code"));
					// Names are stored in upper case, so list rows and typed entries sent from the
					// empty view share one form.
					cityHashMap.put("name",jsonObjectCity.getString("name").toUpperCase());
					Log.d(TAG,"City Id: "+jsonObjectCity.getString("id")
							+", City Name: "+jsonObjectCity.getString("name"));
					mCityHashMap.add(cityHashMap);

				}
				// Needed because the list was changed in place and the adapter would not otherwise
				// redraw.
				simpleAdapterForCity.notifyDataSetChanged();

			}catch(JSONException je){
				je.printStackTrace();
				Toast.makeText(getActivity(),getString(R.string.error_received_response),Toast.LENGTH_SHORT).show();

			}
		}else{

			//Toast the error message when no response was received
			Toast.makeText(getActivity(),getString(R.string.error_received_response),Toast.LENGTH_SHORT).show();
		}

	}


	/**
	 * A network that is still connecting also counts as available.
	 */
	private boolean isNetworkAvailable() {

		//first check network connectivity
		ConnectivityManager cm =
				(ConnectivityManager)getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);

		// getActiveNetworkInfo returns null when there is no active network, and the null check
		// turns that into false.
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		return activeNetwork != null &&
				activeNetwork.isConnectedOrConnecting();

	}


	/**
	 * As an inner class, the task uses the fragment's getActivity and getString. The dialog is
	 * built when the task is constructed, so the fragment must be attached at that moment.
	 */
	private class CityAsyncTask extends AsyncTask<String, Void, String> {

		private ProgressDialog dialog = new ProgressDialog(getActivity());
		ArrayList<NameValuePair> nameValuePairs=new ArrayList<NameValuePair>();
		/**
		 * Stays null unless the server answers 200 with a body.
		 */
		String responseBody=null;

		@Override
		protected void onPreExecute() {

			super.onPreExecute();

			Log.d(TAG,"Entered getCityListFromService");

			dialog.setMessage("loading...");
			dialog.show();

		}

		@Override
		protected String doInBackground(String... params) {

			Log.d(TAG, "Entered doInBackground with params[0]: "+params[0]);
			// The country id is sent as the form field "country_id" in the POST body.
			nameValuePairs.add(new BasicNameValuePair("country_id",params[0]));

			HttpClient httpClient = new DefaultHttpClient();

			// The URL is the base_url resource followed by a query that names the method and asks
			// for JSON.
			HttpPost httpPost = new HttpPost(getString(R.string.base_url) + "?method=pwg.snapshop.city&format=json");
			//add request parameters or form parameters
			try {

				httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			// Making HTTP Request
			try {
				HttpResponse response = httpClient.execute(httpPost);

				int responseCode = response.getStatusLine().getStatusCode();
				// Only 200 is read. Any other status leaves responseBody null.
				switch (responseCode) {
					case HttpURLConnection.HTTP_OK:
						HttpEntity entity = response.getEntity();
						if (entity != null) {
							responseBody = EntityUtils.toString(entity);
							Log.d("Http Response(City):", responseBody);
						}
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

			// Network errors are printed and swallowed, so the caller sees null instead of an
			// exception.
			return responseBody;
		}

		@Override
		protected void onPostExecute(String response) {

			Log.d(TAG, "Entered onPostExecute");


			// Dismissed before parsing so that the dialog also closes when the response is null or
			// fails to parse. An answer that comes after the screen has closed is dropped.
			if (dialog.isShowing()) {
				dialog.dismiss();
			}

			// getActivity is null once the fragment is detached, and parsing would need it for
			// toasts.
			if (getActivity() != null)
				parseCityJSONResponse(response);

		}
	}

	/**
	 * Uses the search field's window token, so cityInputSearch must already be set by
	 * onCreateView.
	 */
	private void hideSoftKeypad(){

		InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
				Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(cityInputSearch.getWindowToken(),
				0);


	}
}
