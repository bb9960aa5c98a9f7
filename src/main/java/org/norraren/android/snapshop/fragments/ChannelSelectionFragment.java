/*
 * Drives a drill-down picker for categories or channels. The first level posts industry_id and
 * zone_id through ServiceLayerAsync; onPostCalled then takes the array under "categories" or
 * "channels" from the response and fills the list. Deeper levels read their children from the JSON
 * of the item tapped one level up. Rows are MultiSelectionBean objects rendered by the inner
 * adapter, while taps read resJsonArray at the same position. Tapping an item with children pushes
 * a new instance; tapping a leaf pops the whole back stack and passes the choice to the fragment
 * tagged "metadatafragment" through onActivityResult.
 */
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
import java.util.HashMap;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.norraren.android.snapshop.MetaDataActiivity;
import org.norraren.android.snapshop.R;
import org.norraren.android.snapshop.beans.MultiSelectionBean;
import org.norraren.android.snapshop.net.ServiceLayer;
import org.norraren.android.snapshop.net.ServiceLayerAsync;
import org.norraren.android.snapshop.util.Config;

/**
 * Implements IServiceLayerAsync so that the first-level request reports back through onPostCalled.
 */
public class ChannelSelectionFragment extends Fragment implements AdapterView.OnItemClickListener, View.OnClickListener, ServiceLayerAsync.IServiceLayerAsync {
    private static final String ARG_IS_SINGLE_SELECTION = "isSingleSelection";
    private static final String ARG_IS_FIRST = "isFirst";
    private static final String ARG_META_TYPE = "metadatatype";
    private static final String ARG_SELECTED_JSON_DATA = "selectedjsondata";
    private static final String ARG_RESULT_DATA = "resultdata";
    private static final String ARG_SELETED_ITEM = "selectedNAme";
    public static final String ARG_RETURN_VALUE = "selectedvalue";
    private static final String TAG = ChannelSelectionFragment.class.getSimpleName();
    private View rootView;
    private ListView mListView;
    private MultiSelectionAdapter mMultiSelectionAdapter;
    /**
     * Rows the inner adapter reads directly; row i must match object i of resJsonArray, which
     * onItemClick indexes.
     */
    private ArrayList<MultiSelectionBean> mMultiSelectionBeanArrayList, tempBean;
    private TextView tv_heading;
    private JSONArray resJsonArray;
    /**
     * Config.CATEGORY or Config.CHANNEL; it picks the request, the child key tested when filling,
     * and the result format.
     */
    private int metadata_type;
    private boolean isFirst;
    private String selectedName;
    /**
     * Key of the array inside the response's "result" object, "categories" or "channels"; it is
     * set only on the first level.
     */
    private String requestJsonArrayKey;
    private static String responsedata;
    /**
     * JSON object string built by the parent level, e.g. {"categories":{"id":5,"name":"Food"}}; a
     * category leaf adds its own entry to it.
     */
    private String mResultData = "";


    private Boolean isSingleSelection;

    private ArrayList<BasicNameValuePair> paramList;// request param list
    /**
     * Static, so every instance shares it; getTheFirstResultArray writes it and onPostCalled
     * copies it into resJsonArray.
     */
    private static JSONArray mResJsonArray;
    private int stackCount = 0;

    @Override
    public void onPostCalled(String result, int request_code, int result_code) {
        traceD(" result " + result);
        // Fills the rows before pointing resJsonArray at the same array, so later taps index the
        // objects the rows came from. request_code and result_code are not checked.
        if (getTheFirstResultArray(result)) {
            fetchListAndPopulateinListView(mResJsonArray);
            resJsonArray = mResJsonArray;
        }
    }

    /**
     * Returns true only when the response is non-null, "stat" equals "ok", and "result" holds an
     * array under requestJsonArrayKey. A null response returns false with no toast. A missing
     * "stat" or "result" throws, is caught, shows a toast and also returns false.
     */
    public boolean getTheFirstResultArray(String response_data) {
        boolean isDataAvailable = false;
        traceD("response data " + response_data + "response key " + requestJsonArrayKey);
        if (response_data != null) {
            try {
                JSONObject jsonObject = new JSONObject(response_data);
                if (jsonObject.getString("stat").equals("ok")) {
                    JSONObject resultJsonObject = jsonObject.getJSONObject("result");
                    if (resultJsonObject.has(requestJsonArrayKey)) {
                        mResJsonArray = resultJsonObject.getJSONArray(requestJsonArrayKey);
                        isDataAvailable = true;
                    } else {
                        showToast(getActivity().getString(R.string.Unable_to_fetch_the_data));
                    }
                } else {
                    showToast("Sorry unable to get the industries");
                }
            } catch (JSONException e) {
                e.printStackTrace();
                showToast(getActivity().getString(R.string.Unable_to_fetch_the_data));
            }
        }
        return isDataAvailable;
    }

    /**
     * Builds one MultiSelectionBean per object, each needing an int "id" and a string "name". An
     * object missing either is logged and left out, which shifts later rows against resJsonArray
     * positions. For categories, hasSub comes from the presence of "subcategories"; for channels,
     * from a non-empty "sub" array; other types never set it. An empty array shows a toast but
     * still refreshes.
     */
    private void fetchListAndPopulateinListView(JSONArray resJsonArray) {
        int noOfJSonObj = resJsonArray.length();
        if (noOfJSonObj > 0) {
            for (int i = 0; i < noOfJSonObj; i++) {
                try {
                    JSONObject tempJSonObject = resJsonArray.getJSONObject(i);
                    MultiSelectionBean bean = new MultiSelectionBean();
                    bean.setItemId(tempJSonObject.getInt("id"));
                    bean.setName(tempJSonObject.getString("name"));
                    switch (metadata_type) {
                        case Config.CATEGORY:
                            if (tempJSonObject.has("subcategories")) {
                                bean.setHasSub(true);
                            }
                            break;
                        case Config.CHANNEL:
                            if (tempJSonObject.has("sub")) {
                                if (tempJSonObject.getJSONArray("sub").length() > 0) {
                                    bean.setHasSub(true);
                                }
                            }
                            break;
                    }
                    mMultiSelectionBeanArrayList.add(bean);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else {
            showToast("Sorry, no sub categories available");
        }
        mMultiSelectionAdapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        JSONObject jsonObjSelected;
        try {
            jsonObjSelected = resJsonArray.getJSONObject(position);
            selectedJsonObject = jsonObjSelected;
            boolean hasSubCategory = false;
            String selectedName = "id:" + jsonObjSelected.getInt("id") + ",name:" + jsonObjSelected.getString("name");
            // These keys are tested whatever metadata_type is. Any "subcategories" key drills
            // down, even an empty one, while "sub" drills down only when non-empty.
            if (jsonObjSelected.has("subcategories")) {
                JSONObject jsonObject = new JSONObject();
                // Only the tapped parent's id and name go to the child as its result data, so each
                // deeper level replaces the earlier parent rather than adding to it.
                jsonObject.put("id", jsonObjSelected.getInt("id"));
                jsonObject.put("name", jsonObjSelected.getString("name"));
                JSONObject returnJsonObject = new JSONObject();
                returnJsonObject.put("categories", jsonObject);
                hasSubCategory = true;
                ChannelSelectionFragment channelSelectionFragment = ChannelSelectionFragment.newInstance(jsonObjSelected.toString(), metadata_type, returnJsonObject.toString(), jsonObjSelected.getString("name"));
                ((MetaDataActiivity) getActivity()).changeFragmentScreen(channelSelectionFragment, true);
            } else if (jsonObjSelected.has("sub")) {
                if (jsonObjSelected.getJSONArray("sub").length() > 0) {
                    hasSubCategory = true;
                    // Channel children get an empty result object, because the channel result is
                    // built from the leaf alone.
                    ChannelSelectionFragment channelSelectionFragment = ChannelSelectionFragment.newInstance(jsonObjSelected.toString(), metadata_type, new JSONObject().toString(), jsonObjSelected.getString("name"));
                    ((MetaDataActiivity) getActivity()).changeFragmentScreen(channelSelectionFragment, true);
                }
            }

            // leaf item: close the selection screens and hand the result to the metadata fragment
            if (!hasSubCategory) {
                // Clears every selection level back through the first back stack entry. The pop is
                // queued, so getActivity keeps working for the lines below; at least one entry
                // must exist.
                getActivity().getSupportFragmentManager().popBackStack(getActivity().getSupportFragmentManager().getBackStackEntryAt(0).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
                Intent data = new Intent();
                HashMap<String, String> hmCategory = new HashMap<String, String>();
                // Channels return a Bundle under "result" whose "result_hashmap" holds the leaf's
                // id and name.
                if(metadata_type == Config.CHANNEL) {
                   hmCategory.put("id", "" + jsonObjSelected.getInt("id"));
                    hmCategory.put("name", jsonObjSelected.getString("name"));
                    Bundle args = new Bundle();
                    args.putSerializable("result_hashmap", hmCategory);
                    data.putExtra("result", args);
                } else {
                   // Categories return a JSON string under ARG_RETURN_VALUE. E.g. tapping leaf {9,
                   // "Snacks"} below parent 5 gives
                   // {"categories":{"id":5,"name":"Food"},"subcategories":{"id":9,"name":"Snacks"}}.
                   // On the first level mResultData is "{}", so only "subcategories" is present.
                   JSONObject leafJsonObject = new JSONObject();
                    leafJsonObject.put("id", jsonObjSelected.getInt("id"));
                    leafJsonObject.put("name", jsonObjSelected.getString("name"));
                    JSONObject returnJsonObject = new JSONObject(mResultData);
                    returnJsonObject.put("subcategories", leafJsonObject);
                    data.putExtra(ARG_RETURN_VALUE, returnJsonObject.toString());
                }
                Fragment meta_data_fragment = getActivity().getSupportFragmentManager().findFragmentByTag("metadatafragment");
                // Delivered directly, with metadata_type as the request code, so the fragment
                // tagged "metadatafragment" must exist.
                meta_data_fragment.onActivityResult(metadata_type, Activity.RESULT_OK, data);
                traceD("request code meta data is " + metadata_type);

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View view) {
        traceD("onclick called ");
        switch (view.getId()) {
            case R.id.tv_cancel:
                // Cancel pops only the top back stack entry.
                getActivity().getSupportFragmentManager().popBackStack();
                break;
        }
    }

    private void initView() {
        mListView = (ListView) rootView.findViewById(R.id.lv_selection);
        mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // The inner adapter reads mMultiSelectionBeanArrayList, so initView must run after that
        // list is created.
        mMultiSelectionAdapter = new MultiSelectionAdapter();

        mListView.setAdapter(mMultiSelectionAdapter);
        tv_heading = (TextView) rootView.findViewById(R.id.tv_heading);
        mListView.setOnItemClickListener(this);
        rootView.findViewById(R.id.tv_cancel).setOnClickListener(this);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        traceD("Oncreate view is created");
        rootView = inflater.inflate(R.layout.fragment_selection, container, false);
        // This runs on every view creation, so the rows are rebuilt each time and the first level
        // sends its request again.
        mMultiSelectionBeanArrayList = new ArrayList<MultiSelectionBean>();
        paramList = new ArrayList<BasicNameValuePair>();
        initView();

        if (getArguments() != null) {
            isFirst = getArguments().getBoolean(ARG_IS_FIRST);
            isSingleSelection = getArguments().getBoolean(ARG_IS_SINGLE_SELECTION);
            metadata_type = getArguments().getInt(ARG_META_TYPE);
            // The first-level factory sets no result data: a leaf there starts from an empty object.
            mResultData = getArguments().getString(ARG_RESULT_DATA, "{}");
            selectedName = getArguments().getString(ARG_SELETED_ITEM);
            // The first-level factory supplies these ids. Deeper levels lack them and add null
            // values, but the list is only sent when isFirst.
            paramList.add(new BasicNameValuePair("industry_id", getArguments().getString("industry_id")));
            paramList.add(new BasicNameValuePair("zone_id", getArguments().getString("zone_id")));
            if (isFirst) {
                switch (metadata_type) {
                    case Config.CATEGORY:
                        ServiceLayerAsync serviceLayerAsync = new ServiceLayerAsync(ChannelSelectionFragment.this.getActivity(), Config.CATEGORY, this, Config.URL_CATEGORY, ServiceLayer.METHOD_POST, paramList);
                        serviceLayerAsync.showProgress(true);
                        serviceLayerAsync.setProgressMessage("Loading categories list");
                        serviceLayerAsync.execute();
                        // requestJsonArrayKey must hold the matching key by the time onPostCalled
                        // runs getTheFirstResultArray.
                        requestJsonArrayKey = "categories";
                        tv_heading.setText("CATEGORY");
                        break;
                    case Config.CHANNEL:
                        serviceLayerAsync = new ServiceLayerAsync(ChannelSelectionFragment.this.getActivity(), 4, this, Config.URL_CHANNEL, ServiceLayer.METHOD_POST, paramList);
                        serviceLayerAsync.showProgress(true);
                        serviceLayerAsync.setProgressMessage("Loading channel list");
                        serviceLayerAsync.execute();
                        requestJsonArrayKey = "channels";
                        tv_heading.setText("CHANNEL");
                        break;
                }
            } else {
                try {
                    // Deeper levels receive the tapped item's full JSON here, because the second
                    // factory leaves isFirst false.
                    selectedJsonObject = new JSONObject(getArguments().getString(ARG_SELECTED_JSON_DATA));
                    if (!TextUtils.isEmpty(selectedName)) {
                        tv_heading.setText("" + selectedName);
                    }
                    if (selectedJsonObject.has("subcategories")) {
                        resJsonArray = selectedJsonObject.getJSONArray("subcategories");
                        fetchListAndPopulateinListView(resJsonArray);
                        ((TextView) rootView.findViewById(R.id.tv_cancel)).setText("CATEGORY");
                    } else if (selectedJsonObject.has("sub")) {
                        resJsonArray = selectedJsonObject.getJSONArray("sub");
                        // An empty "sub" array still becomes resJsonArray but adds no rows.
                        if (selectedJsonObject.getJSONArray("sub").length() > 0) {
                            fetchListAndPopulateinListView(selectedJsonObject.getJSONArray("sub"));
                        }
                    }
                } catch (JSONException jse) {
                    jse.printStackTrace();
                }
            }
        } else {
            traceD(" null arguments");
        }
        return rootView;
    }

    @Override
    public void onResume() {
        // Redraws the rows each time the fragment resumes.
        mMultiSelectionAdapter.notifyDataSetChanged();
        super.onResume();
    }

    /**
     * The last item opened: set from the arguments on deeper levels, and to the tapped object on
     * each click.
     */
    private JSONObject selectedJsonObject;

    /**
     * Deeper-level factory: it omits ARG_IS_FIRST, so onCreateView reads false and lists the
     * children of selectedJSONData.
     */
    public static ChannelSelectionFragment newInstance(String selectedJSONData, int matadata_type, String resultData, String selectedItemName) {
        ChannelSelectionFragment channelSelectionFragment = new ChannelSelectionFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(ARG_META_TYPE, matadata_type);
        bundle.putString(ARG_SELECTED_JSON_DATA, selectedJSONData);
        bundle.putString(ARG_RESULT_DATA, resultData);
        bundle.putString(ARG_SELETED_ITEM, selectedItemName);
        channelSelectionFragment.setArguments(bundle);
        return channelSelectionFragment;
    }

    /**
     * First-level factory: isFirst true makes onCreateView fetch from the server using industry_Id
     * and zone_id; no ARG_RESULT_DATA is stored.
     */
    public static ChannelSelectionFragment newInstance(boolean isSingleSelection, boolean isFirst, int metadata_type, String industry_Id, String zone_id) {
        ChannelSelectionFragment channelSelectionFragment = new ChannelSelectionFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean(ARG_IS_SINGLE_SELECTION, isSingleSelection);
        bundle.putBoolean(ARG_IS_FIRST, isFirst);
        bundle.putInt(ARG_META_TYPE, metadata_type);
        bundle.putString("industry_id", industry_Id);
        bundle.putString("zone_id", zone_id);
        channelSelectionFragment.setArguments(bundle);
        return channelSelectionFragment;
    }

    private void traceD(String msg) {
        Log.d(TAG, msg);
    }

    private void showToast(String msg) {
        Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Reads the outer fragment's row list directly and inflates a new view on each getView call
     * instead of reusing the recycled one.
     */
    private class MultiSelectionAdapter extends BaseAdapter {
        @Override

        public int getCount() {

            return mMultiSelectionBeanArrayList.size();
        }

        @Override
        public Integer getItem(int i) {

            // Returns the bean's server id, boxed, not the position.
            return mMultiSelectionBeanArrayList.get(i).getItemId();
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // Needs the fragment to be attached, since the inflater comes from getActivity.
            LayoutInflater layoutInflater = getActivity().getLayoutInflater();
            View rootViewAdapter;
            MultiSelectionBean bean = mMultiSelectionBeanArrayList.get(i);
            TextView tv_sel_name;
            // Names are uppercased only for display; the beans keep them as received.
            if (bean.isHasSub()) {
                rootViewAdapter = layoutInflater.inflate(R.layout.lv_item_metadata, viewGroup, false);

                tv_sel_name = (TextView) rootViewAdapter.findViewById(R.id.tv_lv_item_metada_name);
            } else {
                rootViewAdapter = layoutInflater.inflate(android.R.layout.simple_list_item_checked, viewGroup, false);
                tv_sel_name = (TextView) rootViewAdapter.findViewById(android.R.id.text1);
            }

            tv_sel_name.setText("" + bean.getName().toUpperCase());
            return rootViewAdapter;
        }
    }

}
