package org.norraren.android.snapshop.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.norraren.android.snapshop.MetaDataActiivity;
import org.norraren.android.snapshop.R;
import org.norraren.android.snapshop.beans.MultiSelectionBean;
import org.norraren.android.snapshop.net.ServiceLayerAsync;
import org.norraren.android.snapshop.storage.Preference;
import org.norraren.android.snapshop.util.Config;

/**
 * Selection Fragment with a single choice list. Items that have sub items open a further selection screen,
 * the others return the selection to the "metadatafragment".
 */
public class MultiSelectionFragment extends Fragment implements AdapterView.OnItemClickListener ,View.OnClickListener,ServiceLayerAsync.IServiceLayerAsync{

	private static final String TAG = MultiSelectionFragment.class.getSimpleName();

	private static final String ARG_META_TYPE = "metadatatype";

	private static final String ARG_RESULT_DATA = "resultdata";
	private static final String ARG_SELECTED_JSON_DATA = "selectedjsondata";
	private static final String ARG_SELETED_ITEM = "selectedNAme";
	/**
	 * boolean to differentiate single and multiple selection.
	 */
	private static final String ARG_IS_SINGLE_SELECTION = "isSingleSelection";
	/**
	 * insert is first key is for inserting the identification of whether the fragment is a first one.For eg : if its category field then
	 * this is true.if its sub caterogry then this is false.
	 */
	private static final String ARG_IS_FIRST = "isFirst";
	public static final String ARG_RETURN_VALUE = "selectedvalue";

	private ListView mListView;

	private View rootView;

	private MultiSelectionAdapter mMultiSelectionAdapter;

	private ArrayList<MultiSelectionBean> mMultiSelectionBeanArrayList;

	private ArrayList<MultiSelectionBean> tempBean;

	private Boolean isSingleSelection;

	private boolean isFirst;

	private int metadata_type;

	/**
	 * This one is for the resulf of each category.which will act as the result for sub category.so for meta data activity will pass its entire result data
	 * which will be passed to sub category as result data.and then its corresponding(current sub or cat) result data will be added into that result data
	 * of sub,and will return the whole thing to the meta data activity and the same procedure repeats.
	 */
	private String mResultData= "";
	private int stackCount = 0;

	private Preference mPreference;
	/**
	 * its the entire meta data.in which both category or sub category and also inseides channel data will reside.
	 */
	private JSONArray resJsonArray; 
	//json array tag like channels,categories.
	private String requestJsonArrayKey;
	private JSONObject selectedJsonObject;
	private int selectedItemPostion;
	private ArrayList<BasicNameValuePair> paramList;
	private String selectedName;


	//new instance with the selected json data.
	public static MultiSelectionFragment newInstance(String selectedJSONData,int metadatatype ,String resultData,String selectedItem){
		// This form sets no ARG_IS_FIRST, so it reads as false and the screen shows the sub array
		// of the passed object.
		MultiSelectionFragment multiSelectionFragment = new MultiSelectionFragment();
		Bundle bundle = new Bundle();
		bundle.putInt(ARG_META_TYPE, metadatatype);
		bundle.putString(ARG_SELECTED_JSON_DATA, selectedJSONData);
		bundle.putString(ARG_RESULT_DATA, resultData);
		bundle.putString(ARG_SELETED_ITEM, selectedItem);
		multiSelectionFragment.setArguments(bundle);
		return multiSelectionFragment;
	}

	//This new instance is for the very first time.and that too when the meta data activty  is launched.because this the time industry,zone is need.and also 
	// the the first array should be displayed.
	public static MultiSelectionFragment newInstance(boolean isSingleSelection,boolean isFirst,int metadata_type, String industry_ID , String zone_id) {
		// The industry and zone ids are stored under plain keys, which onCreateView reads into
		// paramList.
		MultiSelectionFragment multiSelectionFragment = new MultiSelectionFragment();       
		Bundle bundle = new Bundle();
		bundle.putBoolean(ARG_IS_SINGLE_SELECTION, isSingleSelection);
		bundle.putBoolean(ARG_IS_FIRST, isFirst);
		bundle.putInt(ARG_META_TYPE, metadata_type);
		bundle.putString("industry_id", industry_ID);
		bundle.putString("zone_id", zone_id);
		multiSelectionFragment.setArguments(bundle);
		return multiSelectionFragment;
	}

	private static String responsedata;
	private static JSONArray mResJsonArray;

	//get the result json array.
	public boolean getTheFirstResultArray(String response_data){
		boolean isValid=false;
		traceD("getTheFirstResultArray : response data "+response_data  +"response key "+requestJsonArrayKey);
		if(response_data!=null){
			try {
				JSONObject jsonObject = new JSONObject(response_data);
				// Only a response with "stat" equal to "ok" and a "result" object holding
				// requestJsonArrayKey is accepted. A null response, malformed JSON or a missing
				// "stat" or "result" returns false without a toast. The parsed array goes into the
				// static mResJsonArray, which callers read right after a true return.
				if(jsonObject.getString("stat").equals("ok")){
					JSONObject resultJsonObject = jsonObject.getJSONObject("result");
					if(resultJsonObject.has(requestJsonArrayKey)){
						mResJsonArray = resultJsonObject.getJSONArray(requestJsonArrayKey);
						isValid = true;
					}else{
						showToast(getActivity().getString(R.string.Unable_to_fetch_the_data));
					}
				}else{
					showToast("Sorry unable to get the industries");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return isValid;
	}

	//initially set the category name,channels.then sub category,then sub sub category,then sub sub sub subcategory name.
	private void fetchListAndPopulateinListView(JSONArray resJsonArray) {
		// Beans are appended and never cleared, so calling this twice on one list shows every item
		// twice. Items that fail to parse are skipped one at a time.
		int resArraylength =resJsonArray.length();
		JSONObject tempJSonObject;
		if(resArraylength > 0){
			for (int i = 0; i < resArraylength; i++) {
				try {
					tempJSonObject = resJsonArray.getJSONObject(i);
					MultiSelectionBean multiSelectionBean = new MultiSelectionBean();
					multiSelectionBean.setItemId(tempJSonObject.getInt("id"));
					multiSelectionBean.setName(tempJSonObject.getString("name"));
					//remember the position of the channel which is of user perferred.
					if((multiSelectionBean.getItemId()+"").equals(mPreference.getString("channel_id"))){
						selectedItemPostion=i;
					}

					// Only type 7 marks items with a non-empty "sub" array as having sub items,
					// which picks the row layout in getView.
					switch(metadata_type){
						case Config.CHANNEL:
							if(tempJSonObject.has("sub")&&tempJSonObject.getJSONArray("sub").length() > 0){
								multiSelectionBean.setHasSub(true);
							}
							break;
						default:
							break;
					}

					mMultiSelectionBeanArrayList.add(multiSelectionBean);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}else{
			showToast("Sorry, no sub categories available");
		}

		// Sorting by name reorders only the beans, not resJsonArray. A bean with a null name
		// throws here.
		Collections.sort(mMultiSelectionBeanArrayList , new Comparator<MultiSelectionBean>() {				
			@Override
			public int compare(MultiSelectionBean bean_one, MultiSelectionBean bean_two) {
				return bean_one.getName().compareTo(bean_two.getName());
			}
		});

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		try {
			boolean hasSub = false;
			// The adapter shows the beans sorted by name, so the tapped row's item is looked up by
			// its id in resJsonArray, which keeps the server's order.
			for (int i = 0; i < resJsonArray.length(); i++) {
				if (resJsonArray.getJSONObject(i).getInt("id") == mMultiSelectionBeanArrayList.get(position).getItemId()) {
					selectedJsonObject = resJsonArray.getJSONObject(i);
				}
			}
			String resultEachData = "id:" + selectedJsonObject.getInt("id") + "," + "name:" + selectedJsonObject.getString("name");
			// "subcategories" is checked before "sub", so an object that has both opens its
			// subcategories.
			if(selectedJsonObject.has("subcategories")){
				JSONObject sel_JSONObject = new JSONObject();
				sel_JSONObject.put("id", selectedJsonObject.getInt("id"));
				sel_JSONObject.put("name", selectedJsonObject.getString("name"));
				JSONObject resJsonObject = new JSONObject();
				resJsonObject.put("categories", sel_JSONObject);
				MultiSelectionFragment multiSelectionFragment = MultiSelectionFragment.newInstance(selectedJsonObject.toString(),metadata_type,resJsonObject.toString(),selectedJsonObject.getString("name"));

				((MetaDataActiivity)getActivity()).changeFragmentScreen(multiSelectionFragment, true);
				hasSub = true;
			}else if(selectedJsonObject.has("sub")&&selectedJsonObject.getJSONArray("sub").length()>0){
				MultiSelectionFragment multiSelectionFragment = MultiSelectionFragment.newInstance(selectedJsonObject.toString(),metadata_type,new JSONObject().toString(),selectedJsonObject.getString("name"));

				((MetaDataActiivity)getActivity()).changeFragmentScreen(multiSelectionFragment, true);
				hasSub = true;
			}
			if(!hasSub){
				// A leaf was picked, so every selection screen is popped at once, down to and
				// including the first back stack entry. At least one entry must exist here, or
				// getBackStackEntryAt(0) throws.
				getActivity().getSupportFragmentManager().popBackStack(getActivity().getSupportFragmentManager().getBackStackEntryAt(0).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
				Intent data = new Intent();
				HashMap<String, String> selectedhm = new HashMap<String, String>();
				// Type 7 returns an id/name map inside a Bundle under "result", while other types
				// return a JSON string under ARG_RETURN_VALUE. The receiver has to read the key
				// that matches the request code.
				if(metadata_type == Config.CHANNEL){
					selectedhm.put("id", selectedJsonObject.getInt("id")+"");
					selectedhm.put("name", selectedJsonObject.getString("name"));
					Bundle bundle = new Bundle();
					bundle.putSerializable("result_hashmap", selectedhm);
					data.putExtra("result", bundle);
				}
				else{
					JSONObject sel_JSONObject = new JSONObject();
					sel_JSONObject.put("id", selectedJsonObject.getInt("id"));
					sel_JSONObject.put("name", selectedJsonObject.getString("name"));
					// mResultData already holds the parent choice, so the leaf is added next to
					// it. For example, picking category 3 "Food" and then sub item 9 "Snacks"
					// returns
					// {"categories":{"id":3,"name":"Food"},"subcategories":{"id":9,"name":"Snacks"}}.
					// Via the "sub" branch the parent passes "{}", so only "subcategories" is set.
					JSONObject resJsonObject = new JSONObject(mResultData);
					resJsonObject.put("subcategories", sel_JSONObject);
					data.putExtra(ARG_RETURN_VALUE, resJsonObject.toString());
				}
				// The result goes straight to the fragment tagged "metadatafragment", with
				// metadata_type as the request code. That fragment must still be attached, or this
				// throws a NullPointerException.
				Fragment fragment = getActivity().getSupportFragmentManager().findFragmentByTag("metadatafragment");
				fragment.onActivityResult(metadata_type, Activity.RESULT_OK, data);
				traceD("request code meta data is "+metadata_type);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	@Override
	public void onClick(View v) {
		traceD("onclick called ");
		switch (v.getId()) {
			case R.id.tv_cancel: //its a back action.					
				// This pops only the top back stack entry, one selection level.
				getActivity().getSupportFragmentManager().popBackStack();
				break;

			default:
				break;
		}
	}

	@Override
	public void onPostCalled(String result, int request_code, int result_code) {
		traceD(" result "+ result);

		if(getTheFirstResultArray(result)){
			// The list is filled before resJsonArray is replaced, and both use the same static
			// array.
			fetchListAndPopulateinListView(mResJsonArray);
			resJsonArray = mResJsonArray;
		}
	}

	private void initView() {
		mListView = (ListView) rootView.findViewById(R.id.lv_selection);		
		//select single selection 
		mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		mMultiSelectionAdapter = new MultiSelectionAdapter();
		mListView.setAdapter(mMultiSelectionAdapter);
		tv_heading = (TextView) rootView.findViewById(R.id.tv_heading);
		tv_cancel = (TextView) rootView.findViewById(R.id.tv_cancel);
		mListView.setOnItemClickListener(this);
		rootView.findViewById(R.id.tv_cancel).setOnClickListener(this);
	}
	private TextView tv_heading,tv_cancel;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		traceD("Oncreate view is created");
		rootView = inflater.inflate(R.layout.fragment_selection, container,false);
		mMultiSelectionBeanArrayList = new ArrayList<MultiSelectionBean>();
		paramList = new ArrayList<BasicNameValuePair>();
		mPreference = Preference.initialize(getActivity());
		// The adapter is bound before the arguments fill the list, so an empty list shows until
		// notifyDataSetChanged.
		initView();
		if(getArguments()!=null){
			isFirst = getArguments().getBoolean(ARG_IS_FIRST);
			isSingleSelection = getArguments().getBoolean(ARG_IS_SINGLE_SELECTION);
			metadata_type = getArguments().getInt(ARG_META_TYPE);
			mResultData = getArguments().getString(ARG_RESULT_DATA );
			selectedName = getArguments().getString(ARG_SELETED_ITEM );
			paramList.add(new BasicNameValuePair("industry_id", getArguments().getString("industry_id")));
			paramList.add(new BasicNameValuePair("zone_id", getArguments().getString("zone_id")));

			if(isFirst){
				//the first list is read from the stored channel data.
				switch(metadata_type){
					case Config.CHANNEL:
						requestJsonArrayKey="channels";
						tv_heading.setText("CHANNEL");						
						// The first channel list comes from the stored "pre_channel" response, not
						// from a request. Types other than 7 show nothing on the first screen.
						if(getTheFirstResultArray(mPreference.getString("pre_channel"))){
							resJsonArray = mResJsonArray;
							fetchListAndPopulateinListView(mResJsonArray);
						}
						break;
					default:
						break;
				}
			}else{

				//the selected json data holds the sub json array to show.
				try {
					selectedJsonObject =	new JSONObject(getArguments().getString(ARG_SELECTED_JSON_DATA ));
					if(!TextUtils.isEmpty(selectedName)){
						tv_heading.setText(""+selectedName);
						// When "subcategories" is present, this label is overwritten with
						// "CATEGORY" below.
						tv_cancel.setText("CHANNEL");
					}
					if(selectedJsonObject.has("subcategories")){
						resJsonArray = selectedJsonObject.getJSONArray("subcategories");
						fetchListAndPopulateinListView(resJsonArray);
						((TextView)rootView.findViewById(R.id.tv_cancel)).setText("CATEGORY");
					}else if(selectedJsonObject.has("sub")){
						resJsonArray = selectedJsonObject.getJSONArray("sub");
						if(selectedJsonObject.getJSONArray("sub").length() > 0){
							fetchListAndPopulateinListView(selectedJsonObject.getJSONArray("sub"));
						}
					}
				} catch (JSONException jse) {
					jse.printStackTrace();
				}
			}
		}else {
			traceD(" null arguments");
		}
		return rootView;
	}

	@Override
	public void onResume() {
		// This refreshes rows added in onCreateView after the adapter was set.
		mMultiSelectionAdapter.notifyDataSetChanged();
		super.onResume();
	}

	private class MultiSelectionAdapter extends BaseAdapter{

		@Override
		public int getCount() {			
			return mMultiSelectionBeanArrayList.size();
		}

		@Override
		public Integer getItem(int position) {
			// This returns the item's server id, not the bean, while getItemId returns the row
			// position.
			return mMultiSelectionBeanArrayList.get(position).getItemId();
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// convertView is never reused, and each row is inflated again so its layout can follow
			// hasSub.
			LayoutInflater layoutInflater = getActivity().getLayoutInflater();
			View rootView = null;
			MultiSelectionBean multiSelectionBean = mMultiSelectionBeanArrayList.get(position);
			TextView tv_name =null;
			if(multiSelectionBean.isHasSub()){
				/*items with sub items use the metadata view.*/
				rootView = layoutInflater.inflate(R.layout.lv_item_metadata, parent,false);
				tv_name = (TextView) rootView.findViewById(R.id.tv_lv_item_metada_name);
			}else{
				rootView = layoutInflater.inflate(R.layout.simple_list_item_checked, parent,false);
				tv_name = (TextView) rootView.findViewById(android.R.id.text1);
			}
			tv_name.setText(""+multiSelectionBean.getName().toUpperCase()); 
			return rootView;
		}

	}

	private void traceD(String mssg){
		Log.d(TAG, mssg);
	}

	private void showToast(String mssg){
		Toast.makeText(getActivity(), mssg, Toast.LENGTH_SHORT).show();
	}
}
