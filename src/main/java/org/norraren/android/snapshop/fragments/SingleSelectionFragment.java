/*
 * Shows a single-choice list of industries, touch points or zones and hands the tapped entry back
 * to the target fragment. onCreate prepares the preference store, an empty result list and the
 * request parameters, and onCreateView then builds the list, reads the arguments set by
 * newInstance and calls requestForData with the meta type. requestForData parses a cached JSON
 * response from the preferences when one exists, or else starts a ServiceLayerAsync POST whose
 * onPostCalled callback feeds the same parser. formatDataAndPopulateInList turns the JSON array
 * into id/name maps, sorts them by name and checks the row of the previously chosen id, and
 * onItemClick pops the back stack and delivers the chosen map through onActivityResult.
 */
package org.norraren.android.snapshop.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.norraren.android.snapshop.R;
import org.norraren.android.snapshop.net.ServiceLayer;
import org.norraren.android.snapshop.net.ServiceLayerAsync;
import org.norraren.android.snapshop.storage.Preference;
import org.norraren.android.snapshop.util.Helper;
import org.norraren.android.snapshop.util.Config;

public class SingleSelectionFragment extends Fragment implements AdapterView.OnItemClickListener, View.OnClickListener,
		ServiceLayerAsync.IServiceLayerAsync {
	private static final String TAG = SingleSelectionFragment.class
			.getSimpleName();

	/**
	 * Key of the Bundle extra in the result Intent; that Bundle holds the chosen map under
	 * ARG_RESULT_HASH_MAP.
	 */
	public static final String ARG_RESULT = "result";
	public static final String ARG_RESULT_HASH_MAP_SUB_CATEGORY = "sub_category";
	public static final String ARG_RETURN_VALUE = "selectedvalue";
	private static final String ARG_RETURN_ID = "resultId";
	public static final String ARG_RESULT_HASH_MAP = "result_hashmap";
	public static final String ARG_IS_SINGLE_SELECTION = "issingleselection";
	public static final String ARG_META_TYPE = "metatype";
	/**
	 * Read from the arguments in onCreateView; default false when the key is missing.
	 */
	public boolean isSingleSelection;
	/**
	 * Picks which list requestForData loads: Config.INDUSTRY, Config.TOUCHPOINT or Config.ZONE.
	 */
	public int metadatatype;
	private static final int REQUEST_CODE_SINGLE_SELECTION = 100;

	private static final String ARG_RESPONSE_DATA = "response_data";
	private ListView mListView;
	private TextView tv_heading;
	/**
	 * Rows shown by the adapter, each a map with "id" and "name" keys; the adapter holds this same
	 * list, so it is changed in place and then notified, never replaced.
	 */
	private ArrayList<HashMap<String, String>> mResultHashMapArrayList;
	private SimpleAdapter simpleAdapter;
	/**
	 * Row to check after loading; starts at 0 and keeps its last value when no id matches.
	 */
	private int selectedItemPostion;
	private String selectedId;
	private String responsedata;

	/**
	 * Name of the JSON array inside "result"; requestForData sets it before any parsing starts.
	 */
	private String requestJsonArrayKey;

	private Preference mPreference;
	/**
	 * POST parameters, filled in onCreateView before requestForData sends them.
	 */
	private ArrayList<BasicNameValuePair> paramList;
	private View rootView;

	/**
	 * Must run after rootView is inflated and before requestForData, which writes tv_heading and
	 * leads to the parser using mListView and simpleAdapter; each row shows the map's "name" in
	 * text1.
	 */
	private void intitView() {
		mListView = (ListView) rootView.findViewById(R.id.lv_selection);

		simpleAdapter = new SimpleAdapter(getActivity(),
				mResultHashMapArrayList, R.layout.simple_list_item_checked,
				new String[] { "name" }, new int[] { android.R.id.text1 });

		mListView.setAdapter(simpleAdapter);
		// Single choice mode lets setItemChecked mark exactly one row.
		mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		rootView.findViewById(R.id.tv_cancel).setOnClickListener(this);

		tv_heading = (TextView) rootView.findViewById(R.id.tv_heading);
		mListView.setOnItemClickListener(this);
	}

	/**
	 * Each case sets the heading, the stored id of the earlier choice and the JSON array key, then
	 * either parses the cached response at once or fetches it; the meta type doubles as the
	 * request code. Any other type loads nothing and the list stays empty.
	 */
	public void requestForData(int metadatatype) {
		switch (metadatatype) {
		case Config.INDUSTRY:
			tv_heading.setText("INDUSTRY");

			selectedId = mPreference.getString("induustry_id");
			requestJsonArrayKey = "industries";
			if (mPreference.getString("pre_industry") != null)
				formatDataAndPopulateInList(mPreference
						.getString("pre_industry"));
			else {
				// The task calls onPostCalled on the UI thread with the response body, or with
				// null.
				ServiceLayerAsync serviceLayerAsync = new ServiceLayerAsync(
						getActivity(),
						Config.INDUSTRY,
						this,
						Config.URL_INDUSTRY,
						ServiceLayer.METHOD_POST, paramList);
				serviceLayerAsync.execute();

			}
			break;

		case Config.TOUCHPOINT:
			selectedId = mPreference
					.getString("touch_point_id");
			tv_heading.setText("TOUCH POINT");
			requestJsonArrayKey = "touchpoints";
			if (mPreference.getString("pre_touch_point") != null)
				formatDataAndPopulateInList(mPreference
						.getString("pre_touch_point"));
			else {
				ServiceLayerAsync serviceLayerAsync = new ServiceLayerAsync(
						getActivity(),
						Config.TOUCHPOINT,
						this,
						Config.URL_TOUCHPOINTS,
						ServiceLayer.METHOD_POST, paramList);
				serviceLayerAsync.execute();

			}
			break;
		case Config.ZONE:
			selectedId = mPreference.getString("zone_id");
			tv_heading.setText("ZONE");
			requestJsonArrayKey = "zones";
			if (mPreference.getString("pre_zone") != null)
				formatDataAndPopulateInList(mPreference
						.getString("pre_zone"));
			else {
				ServiceLayerAsync serviceLayerAsync = new ServiceLayerAsync(
						getActivity(),
						Config.ZONE,
						this,
						Config.URL_ZONE,
						ServiceLayer.METHOD_POST, paramList);
				serviceLayerAsync.execute();

			}
			break;

		default:
			break;
		}
	}

	/**
	 * Expects {"stat":"ok","result":{"<key>":[{"id":int,"name":string},...]}}. A null input does
	 * nothing, and any JSONException, such as a missing "stat" or a non-integer id, shows a toast
	 * instead.
	 */
	private void formatDataAndPopulateInList(String responsedata) {
		traceD("response data " + responsedata + "response key "
				+ requestJsonArrayKey);
		if (responsedata != null) {

			try {
				JSONObject jsonObject = new JSONObject(responsedata);
				if (jsonObject.getString("stat").equals("ok")) {
					JSONObject resultJsonObject = jsonObject
							.getJSONObject("result");

					if (resultJsonObject.has(requestJsonArrayKey)) {
						JSONArray resJsonArray = resultJsonObject
								.getJSONArray(requestJsonArrayKey);

						for (int i = 0; i < resJsonArray.length(); i++) {
							JSONObject tempJsonObject = resJsonArray
									.getJSONObject(i);
							HashMap<String, String> temphm = new HashMap<String, String>();
							// The id is stored as a String so it can be compared with the String
							// selectedId.
							temphm.put("id", "" + tempJsonObject.getInt("id"));
							temphm.put("name", ""
									+ tempJsonObject.getString("name")
											.toUpperCase());

							// New rows are appended; the list is not cleared here first.
							mResultHashMapArrayList.add(temphm);
						}

					} else {
						showToast(getActivity().getString(
								R.string.Unable_to_fetch_the_data));
					}

					// Sorting before the id lookup keeps the found index equal to the shown row.
					// Names are already upper-cased, so "zeta" and "Alpha" sort as "ALPHA",
					// "ZETA".
					Collections.sort(mResultHashMapArrayList,
							new Comparator<HashMap<String, String>>() {
								@Override
								public int compare(
										HashMap<String, String> mapping1,
										HashMap<String, String> mapping2) {
									return mapping1.get("name").compareTo(
											mapping2.get("name"));
								}
							});

					// look up the selected id in the sorted list
					for (int i = 0; i < mResultHashMapArrayList.size(); i++) {
						// equals is called on the row's id, so a null selectedId simply never
						// matches; the loop has no break, so the last match wins.
						if (mResultHashMapArrayList.get(i).get("id").equals(selectedId))
							selectedItemPostion = i;
					}

					// Notify first so the row exists when setItemChecked marks it.
					simpleAdapter.notifyDataSetChanged();
					mListView.setItemChecked(selectedItemPostion, true);
				} else {
					showToast("Sorry unable to get the industries");
				}

			} catch (JSONException e) {
				e.printStackTrace();
				showToast(getActivity().getString(R.string.Unable_to_fetch_the_data));
			}
		}
	}

	/**
	 * Loads an asset file into the responsedata field and returns it; on IOException the field
	 * keeps its previous value.
	 */
	private String responseData(String filename) {
		try {
			responsedata = Helper.loadJSONFromAsset(getActivity(), filename);
		} catch (IOException e) {

			e.printStackTrace();
		}
		return responsedata;

	}

	/**
	 * Pops this fragment first, then takes the map at the tapped position, which matches the
	 * sorted display order, and passes it to the target fragment with its target request code and
	 * RESULT_OK; the caller sets that target.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		getActivity().getSupportFragmentManager().popBackStack();
		traceD("pop back");
		HashMap<String, String> selectedhm = mResultHashMapArrayList
				.get(position);

		try {
			Intent data = new Intent();
			Bundle bundle = new Bundle();
			// HashMap is Serializable, so it can go into the Bundle as is.
			bundle.putSerializable(SingleSelectionFragment.ARG_RESULT_HASH_MAP,
					selectedhm);
			data.putExtra(SingleSelectionFragment.ARG_RESULT, bundle);
			getTargetFragment().onActivityResult(getTargetRequestCode(),
					Activity.RESULT_OK, data);
		} catch (ClassCastException cce) {
			cce.printStackTrace();
		}

	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		// Cancel pops without calling the target, so no result is delivered.
		case R.id.tv_cancel:
			getActivity().getSupportFragmentManager().popBackStack();
			break;

		default:
			break;
		}

	}

	/**
	 * The result code is not read; a null result, as on no internet or a failed request, makes the
	 * parser do nothing.
	 */
	@Override
	public void onPostCalled(String result, int request_code, int result_code) {
		formatDataAndPopulateInList(result);
	}

	/**
	 * Runs before onCreateView, so these objects exist when the view is built and data is
	 * requested.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mPreference = Preference.initialize(getActivity());
		mResultHashMapArrayList = new ArrayList<HashMap<String, String>>();
		paramList = new ArrayList<BasicNameValuePair>();

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_selection, container,
				false);
		intitView();
		if (getArguments() != null) {
			isSingleSelection = getArguments().getBoolean(ARG_IS_SINGLE_SELECTION);
			metadatatype = getArguments()
					.getInt(SingleSelectionFragment.ARG_META_TYPE);
			// With the shorter newInstance these keys are absent, so getString returns null and
			// the pairs carry null values.
			paramList.add(new BasicNameValuePair("industry_id", getArguments()
					.getString("industry_id")));
			paramList.add(new BasicNameValuePair("zone_id", getArguments()
					.getString("zone_id")));
			requestForData(metadatatype);
		}
		return rootView;
	}

	/**
	 * Variant without ids; the request then carries no id values.
	 */
	public static SingleSelectionFragment newInstance(boolean isSingleSelection, int metadatatype) {
		SingleSelectionFragment singleSelectionFragment = new SingleSelectionFragment();
		Bundle bundle = new Bundle();
		
		bundle.putBoolean(ARG_IS_SINGLE_SELECTION, isSingleSelection);
		bundle.putInt(SingleSelectionFragment.ARG_META_TYPE, metadatatype);
		singleSelectionFragment.setArguments(bundle);
		return singleSelectionFragment;
	}

	/**
	 * The two ids are later sent as the "industry_id" and "zone_id" POST parameters.
	 */
	public static SingleSelectionFragment newInstance(boolean isSingleSelection,
			int metadatatype, String industry_ID, String zone_id) {
		SingleSelectionFragment singleSelectionFragment = new SingleSelectionFragment();
		Bundle bundle = new Bundle();
		bundle.putString("industry_id", industry_ID);
		bundle.putString("zone_id", zone_id);
		
		bundle.putBoolean(ARG_IS_SINGLE_SELECTION, isSingleSelection);
		bundle.putInt(SingleSelectionFragment.ARG_META_TYPE, metadatatype);
		singleSelectionFragment.setArguments(bundle);
		return singleSelectionFragment;
	}

	private void traceD(String msg) {
		Log.d(TAG, msg);
	}

	private void showToast(String msg) {
		Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
	}

}
