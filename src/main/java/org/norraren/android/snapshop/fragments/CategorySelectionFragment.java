/*
 * Shows one level of a category list and lets the user drill into subcategories or pick a leaf.
 * The list comes from a JSON string stored in preferences under "category_resjosnarray". At the
 * top level, where there is no selected map, the whole array is listed; a level created with a
 * parent map lists that parent's "subcategories". Rows are string maps shared with
 * MultiSelectionAdapter through mMultiSelectionBeanArrayList and filled in
 * fetchListAndPopulatesListView. Tapping a row with subcategories pushes another instance; tapping
 * a leaf pops the whole back stack and hands parent and leaf to the fragment tagged
 * "metadatafragment" through onActivityResult.
 */
package org.norraren.android.snapshop.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.norraren.android.snapshop.MetaDataActiivity;
import org.norraren.android.snapshop.R;
import org.norraren.android.snapshop.adapter.MultiSelectionAdapter;
import org.norraren.android.snapshop.storage.Preference;
import org.norraren.android.snapshop.util.Config;
import org.norraren.android.snapshop.util.Log;

public class CategorySelectionFragment extends Fragment implements AdapterView.OnItemClickListener,View.OnClickListener {
    /**
     * Also the row map key that MultiSelectionAdapter and onItemClick read, stored as the text
     * "true" or "false".
     */
    public static final String ARG_IS_SUBCATEGORY = "isSubCategory";
    private static final String ARG_CATEGORY_RES_JSON_ARRAY = "cat_res_json_array";

    private static final String ARG_CATEGORY_SELECTED_HASH_MAP ="selected_hashmap" ;
    private static final String TAG = CategorySelectionFragment.class.getSimpleName();
    private View rootView;
    private ListView mListView;
    private Preference mPreference;
    private boolean isSubCategory;
    private MultiSelectionAdapter mMultiSelectionAdapter;
    private ArrayList<HashMap<String, String>> mMultiSelectionBeanArrayList;
    private TextView tv_heading, tv_cancel;
    /**
     * Parent row map from the arguments; it is null at the top level, which makes onCreateView
     * list the whole array.
     */
    private HashMap<String,Object> selectedHashMap;
    private JSONArray resJSONArray;
    private String resjsonStringArray;
    /**
     * Index into mMultiSelectionBeanArrayList that fetchListAndPopulatesListView marks checked
     * once filling ends.
     */
    private int selectedItemPostion;

    /**
     * Each object needs an int "id" and a string "name". An object missing either throws, is
     * logged and left out, so later rows shift up. Names are uppercased here, and a
     * "subcategories" key with any content marks the row as drillable. An empty array shows a
     * toast but still refreshes the list.
     */
    private void fetchListAndPopulatesListView(JSONArray resJsonArray) {
        int noOfJSonObj = resJsonArray.length();
        if (noOfJSonObj > 0) {
            for (int i = 0; i < noOfJSonObj; i++) {
                try {
                    JSONObject tempJSonObject = resJsonArray.getJSONObject(i);
                    HashMap<String,String> hm = new HashMap<String, String>();
                    hm.put("id", "" + tempJSonObject.getInt("id"));
                    hm.put("name",tempJSonObject.getString("name").toUpperCase());
                    // remember the row of the previously chosen category (skipped objects have none)
                    if(hm.get("id").equals(mPreference.getString("category_id"))) {
                        // The size before the add is the index this row is about to take, e.g. 2
                        // for the third row kept.
                        selectedItemPostion = mMultiSelectionBeanArrayList.size();
                    }
                    if (tempJSonObject.has("subcategories")) {
                        hm.put(ARG_IS_SUBCATEGORY,"true");
                    } else {
                        hm.put(ARG_IS_SUBCATEGORY,"false");
                    }
                    mMultiSelectionBeanArrayList.add(hm);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else {
            showToast(getString(R.string.error_data_has_no_request_key_or_may_be_null));
        }
        // Requires initView to have built the adapter, which it does only while attached to an
        // activity.
        mMultiSelectionAdapter.notifyDataSetChanged();
        // With the CHOICE_MODE_SINGLE set in initView, checking this row unchecks any other.
        mListView.setItemChecked(selectedItemPostion,true);
    }

    private void initView() {
        mListView = (ListView) rootView.findViewById(R.id.lv_selection);
        tv_heading = (TextView) rootView.findViewById(R.id.tv_heading);
        tv_cancel = (TextView) rootView.findViewById(R.id.tv_cancel);
        mListView.setOnItemClickListener(this);
        rootView.findViewById(R.id.tv_cancel).setOnClickListener(this);
        // Default heading; on a subcategory level onCreateView replaces it with the parent's name.
        tv_heading.setText("CATEGORY");
        if(getActivity()!=null) {
            mMultiSelectionAdapter = new MultiSelectionAdapter(getActivity(), mMultiSelectionBeanArrayList);
            mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            mListView.setAdapter(mMultiSelectionAdapter);
        }
    }
    /**
     * The top level passes false and null, while onItemClick passes true and the tapped row map.
     * Both are read back in onCreate, before onCreateView uses them.
     */
    public static CategorySelectionFragment newInstance(boolean isSubCategory,HashMap<String,String> selectedHashMap) {
        CategorySelectionFragment categorySelectionFragment = new CategorySelectionFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean(ARG_IS_SUBCATEGORY, isSubCategory);
        bundle.putSerializable(ARG_CATEGORY_SELECTED_HASH_MAP, selectedHashMap);
        categorySelectionFragment.setArguments(bundle);
        return categorySelectionFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPreference = Preference.initialize(getActivity());
        mMultiSelectionBeanArrayList = new ArrayList<HashMap<String,String>>();

        if (getArguments() != null) {
            isSubCategory = getArguments().getBoolean(ARG_IS_SUBCATEGORY);
            selectedHashMap = (HashMap) getArguments().getSerializable(ARG_CATEGORY_SELECTED_HASH_MAP);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_selection, container, false);
        initView();
        resjsonStringArray = mPreference.getString("category_resjosnarray");
        // If isSubCategory is set but the map is null or its name is not a String, the exception
        // is logged and the heading stays "CATEGORY".
        try {
            if(isSubCategory) {
                tv_heading.setText((String) selectedHashMap.get("name"));
                tv_cancel.setText("CATEGORY");
                traceD("isSubCategory " + isSubCategory + selectedHashMap.get("id"));
            }
        } catch(NullPointerException npe) {
            npe.printStackTrace();
        } catch(ClassCastException ccse) {
            ccse.printStackTrace();
        }
        try {
            // Malformed stored JSON, or a matched parent without "subcategories", lands in the
            // catch below and shows a toast.
            resJSONArray = new JSONArray(resjsonStringArray);
            if(selectedHashMap!= null) {
                // show the subcategories of the selected parent category
                String id = (String) selectedHashMap.get("id");
                if(id!= null) {
                // Ids are compared as strings: the int "id" is concatenated to text to match the
                // map's string id. The first match wins; with no match the list stays empty and no
                // toast is shown.
                for (int i = 0; i < resJSONArray.length(); i++) {
                    JSONObject jsonObject = resJSONArray.getJSONObject(i);
                    if (("" + jsonObject.getInt("id")).equals(id)) {
                        fetchListAndPopulatesListView(jsonObject.getJSONArray("subcategories"));
                        break;
                    }
                }
            }
            } else {
                traceD(" OncreateView : "+resjsonStringArray);
                fetchListAndPopulatesListView(resJSONArray);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            showToast(getString(R.string.Unable_to_fetch_the_data));
        }
        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onClick(View view) {
        traceD("onclick called ");
        switch(view.getId()) {
            case R.id.tv_cancel :
                // Cancel pops only the top back stack entry, whereas a leaf tap clears them all.
                getActivity().getSupportFragmentManager().popBackStack();
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        HashMap<String,String> multiSelectionBean = mMultiSelectionBeanArrayList.get(position);
        traceD(" onItemClick:  "+Boolean.parseBoolean(multiSelectionBean.get("isSubCategory"))+" id is "+multiSelectionBean.get("id"));
        if(Boolean.parseBoolean(multiSelectionBean.get("isSubCategory"))) {
            CategorySelectionFragment categorySelectionFragment = CategorySelectionFragment.newInstance(true, multiSelectionBean);
            try {
                ((MetaDataActiivity)getActivity()).changeFragmentScreen(categorySelectionFragment,true);
            } catch(ClassCastException cce) {
                cce.printStackTrace();
            } catch(NullPointerException npe) {
                npe.printStackTrace();
            }

        } else {
            // Pops back to and including the first back stack entry, closing every selection level
            // at once. The pop is queued rather than run at once, so getActivity still works for
            // the lines below. At least one back stack entry must exist.
            getActivity().getSupportFragmentManager().popBackStack(getActivity().getSupportFragmentManager().getBackStackEntryAt(0).getId(),FragmentManager.POP_BACK_STACK_INCLUSIVE);
            Intent data = new Intent();
            HashMap<String, String> hmCategory = new HashMap<String, String>();
            // hmCategory carries the parent from the arguments, and hmsubCategory carries the
            // tapped leaf. A top-level category without subcategories is its own parent.
            HashMap<String, ?> parentHashMap = selectedHashMap != null ? selectedHashMap : multiSelectionBean;
            // (String) casts the stored value, and concatenation turns a null into "null". E.g.
            // leaf {12, DRINKS} under parent {3, FOOD} yields result_hashmap {3, FOOD} and
            // sub_category {12, DRINKS}; a top-level leaf puts its own id and name in both.
            hmCategory.put("id", ""+(String) parentHashMap.get("id"));
            hmCategory.put("name",""+(String) parentHashMap.get("name"));
            HashMap<String, String> hmsubCategory = new HashMap<String, String>();
            hmsubCategory.put("id", ""+multiSelectionBean.get("id"));
            hmsubCategory.put("name",""+multiSelectionBean.get("name"));
            Bundle args = new Bundle();
            args.putSerializable("result_hashmap", hmCategory);
            args.putSerializable("sub_category",hmsubCategory);
            data.putExtra("result", args);
            // The result goes straight to the fragment tagged "metadatafragment" with request code
            // Config.CATEGORY, so that fragment must be present in the manager.
            Fragment meta_data_fragment = getActivity().getSupportFragmentManager().findFragmentByTag("metadatafragment");
            meta_data_fragment.onActivityResult(Config.CATEGORY, Activity.RESULT_OK, data);
        }
    }

    private void traceD(String msg) {
        Log.d(TAG,msg);
    }
    /**
     * Skips the toast when getActivity is null.
     */
    private void showToast(String message){
        if(getActivity()!=null)
            Toast.makeText(getActivity(),message,Toast.LENGTH_SHORT).show();
    }
}
