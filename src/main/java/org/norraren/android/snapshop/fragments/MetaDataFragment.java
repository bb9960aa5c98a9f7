/*
 * Collects the metadata for one shot. It asks the server for brands, venues, industries and zones,
 * caches each raw answer in Preference, and turns answers and the picks returned by child picker
 * screens into small string maps. These maps live in the static resultSparseArray, keyed by Config
 * request codes. Every change (a server answer, a pick, a typed brand or venue, a slider move)
 * ends in refreshViews, which fills the labels and enables Save only when the weighted count of
 * filled items matches the total for the mode the switch shows. An industry answer or pick starts
 * follow-up requests for categories, channels and touch points.
 */
package org.norraren.android.snapshop.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.util.SparseArrayCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CompoundButton;
import android.widget.RatingBar;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.message.BasicNameValuePair;
import org.norraren.android.snapshop.R;
import org.norraren.android.snapshop.interfaces.OnFragmentHandler;
import org.norraren.android.snapshop.net.ConnectionDetector;
import org.norraren.android.snapshop.net.ServiceLayer;
import org.norraren.android.snapshop.net.ServiceLayerAsync;
import org.norraren.android.snapshop.storage.AppPreferences;
import org.norraren.android.snapshop.storage.Preference;
import org.norraren.android.snapshop.util.Helper;
import org.norraren.android.snapshop.util.Config;

/**
 * Fragment that collects the metadata of a shot: it requests the selectable lists from the server,
 * stores the selected values and sets the views accordingly.
 */
public class MetaDataFragment extends Fragment implements View.OnClickListener, ServiceLayerAsync.IServiceLayerAsync,
        RatingBar.OnRatingBarChangeListener, SeekBar.OnSeekBarChangeListener {
    private static final String TAG = MetaDataFragment.class.getSimpleName();
    /**
     * Host activity, set in onAttach. Every screen change started from onClick goes through it, so
     * the fragment cannot work unattached.
     */
    private OnFragmentHandler mOnFragmentHandler;

    /**
     * Value labels for the picked items. The _osi_off labels are the copies shown in the layout
     * used while the switch is off, and refreshViews writes location, industry and channel names
     * only into the copy for the current mode.
     */
    private TextView tv_metadata_value_location, tv_metadata_value_industry,
            tv_metadata_value_touchpoint,
            tv_metadata_value_zone,
            tv_metadata_value_category,
            tv_metadata_value_channel, tv_save, tv_metadata_value_channel_osi_off, tv_metadata_value_industry_osi_off, tv_metadata_value_location_osi_off,
            tv_description;
    /**
     * Free-text brand and venue fields with suggestion dropdowns. Their text is copied into
     * resultSparseArray on every edit, and the save check needs the venue in the on mode and the
     * brand in the off mode.
     */
    private AutoCompleteTextView auto_complete_brand, auto_complete_venue;

    private HashMap<String, String> hm_metadata = new HashMap<String, String>();
    /**
     * Four sliders whose progress is stored under the rating keys of resultSparseArray.
     * refreshViews treats the form as rated once any of them is above zero.
     */
    private SeekBar ratingBarAttract, ratingBarEngage, ratingBarSell,
            ratingBarRetain;
    /**
     * Written only by refreshViews and read by onClick, so the Save click does nothing until the
     * last refresh found the form complete.
     */
    private boolean isSave;
    /**
     * Request code given to the preview screen when it is opened as this fragment's target.
     */
    private final static int SINGLE_SELECCTION = 100;
    private ArrayAdapter<String> venueAdapter, brandAdapter;

    /**
     * Shared state of the whole form, keyed by Config codes. Each value is a map with at least
     * "name" and usually "id"; location maps also carry city, country and region, and ratings
     * carry "rating_value". It is static, so every instance sees the same object, and each
     * onCreate replaces it with an empty one.
     */
    public static SparseArrayCompat<HashMap<String, String>> resultSparseArray;
    private TableLayout ratingtable;

    private final static int REQUEST_CODE_SINGLE_SELECTED = 100;
    /**
     * Chooses between the two layouts. Its state is persisted through AppPreferences, and
     * refreshViews and onClick read it to decide which labels and which total apply.
     */
    private Switch toggleButton;
    private View rootView;
    /**
     * String store holding the raw server answers under "pre_..." keys and the picked ids, which
     * refreshAdapters and the category click read back.
     */
    private Preference mPreferences;
    /**
     * Backing lists of the brand and venue adapters. They are created in onCreate, before initView
     * builds the adapters on them.
     */
    private ArrayList<String> mBrandData;
    private ArrayList<String> mVenueData;
    private String responsedata;
    /**
     * The only dialog opened by showProgress. Keeping one reference lets dismissProgress close it
     * from onPostCalled or onStop.
     */
    private ProgressDialog progressDialog;
    /**
     * Holds the persisted switch state, the skip-channel flag that the zone id sets, and the
     * logged-in user id sent with the industry request.
     */
    private AppPreferences mAppPreferences;

    /**
     * Persists the new state before toogleView runs, so that the refresh it triggers reads the
     * same mode the switch now shows. CompoundButton calls this only when the state actually
     * changes.
     */
    private CompoundButton.OnCheckedChangeListener toggleListner = new CompoundButton.OnCheckedChangeListener() {
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            mAppPreferences.setOSIon(isChecked);
            traceD(" toggleListner :" + mAppPreferences.isOSIon() + " iccheked " + isChecked);
            toogleView();
        }
    };

    /**
     * Swaps the on and off layouts, then refreshes so the visible mode's labels are filled and
     * Save is re-evaluated against that mode's total. Once an industry id is known, it also asks
     * again for that industry's categories, channels and touch points.
     */
    private void toogleView() {
        if (toggleButton.isChecked()) {
            rootView.findViewById(R.id.ll_osi_off).setVisibility(View.GONE);
            rootView.findViewById(R.id.ll_osi_on).setVisibility(View.VISIBLE);
            // In the on mode the venue field is a required entry, so it receives focus.
            auto_complete_venue.requestFocus();
            // This call is not wrapped in a try block, so a NullPointerException from refreshViews
            // reaches the caller. During onCreateView that caller catches it.
            refreshViews();
        } else {
            rootView.findViewById(R.id.ll_osi_on).setVisibility(View.GONE);
            rootView.findViewById(R.id.ll_osi_off).setVisibility(View.VISIBLE);
            refreshViews();
        }
        // Only an industry entry with a non-empty id passes, because
        // requestForRemainingDataWithIndus reads that id without a null check of its own.
        if (checkForIndusAndZoneListAvailable()) {
            requestForRemainingDataWithIndus();
        }
    }

    private HashMap<Integer, String> hashMap = new HashMap<Integer, String>();

    /**
     * Method to bind the views from layout
     */
    private void initView() {
        // Must run before refreshAdapters and the first toogleView in onCreateView, because both
        // use the adapters, fields and switch bound here.
        ratingBarAttract = (SeekBar) rootView.findViewById(R.id.rb_attract);
        ratingBarEngage = (SeekBar) rootView.findViewById(R.id.rb_engage);
        ratingBarSell = (SeekBar) rootView.findViewById(R.id.rb_sell);
        ratingBarRetain = (SeekBar) rootView.findViewById(R.id.rb_retain);

        tv_metadata_value_category = (TextView) rootView
                .findViewById(R.id.tv_metadata_value_category);
        tv_metadata_value_channel = (TextView) rootView
                .findViewById(R.id.tv_metadata_value_channel);
        tv_metadata_value_channel_osi_off = (TextView) rootView.findViewById(R.id.tv_metadata_value_channel_osi_off);
        tv_metadata_value_industry = (TextView) rootView
                .findViewById(R.id.tv_metadata_value_industry);

        tv_metadata_value_industry_osi_off = (TextView) rootView
                .findViewById(R.id.tv_metadata_value_industry_osi_off);
        tv_metadata_value_location = (TextView) rootView.findViewById(R.id.tv_metadata_value_location);
        tv_metadata_value_location_osi_off = (TextView) rootView.findViewById(R.id.tv_metadata_value_location_osi_ff);
        tv_metadata_value_touchpoint = (TextView) rootView.findViewById(R.id.tv_metadata_value_touchpoint);

        tv_metadata_value_zone = (TextView) rootView.findViewById(R.id.tv_metadata_value_zone);
        tv_description = (TextView)
                rootView.findViewById(R.id.tv_description);
        auto_complete_venue = (AutoCompleteTextView) rootView.findViewById(R.id.ev_lv_item_metada_venue);
        auto_complete_brand = (AutoCompleteTextView) rootView.findViewById(R.id.ev_lv_item_metada_brand);
        toggleButton = (Switch) rootView.findViewById(R.id.toggleButton_metadata);

        // Each row routes its click to onClick, which tells them apart by view id.
        rootView.findViewById(R.id.rv_metadata_cat).setOnClickListener(this);
        rootView.findViewById(R.id.rv_metadata_channel).setOnClickListener(this);
        rootView.findViewById(R.id.rv_metadata_channel_osi_off).setOnClickListener(this);
        rootView.findViewById(R.id.rv_metadata_industry).setOnClickListener(this);
        rootView.findViewById(R.id.rv_metadata_industry_odi_off).setOnClickListener(this);
        rootView.findViewById(R.id.rv_metadata_location).setOnClickListener(this);
        rootView.findViewById(R.id.rv_metadata_location_osi_off).setOnClickListener(this);
        rootView.findViewById(R.id.rv_metadata_touchpoint).setOnClickListener(this);
        rootView.findViewById(R.id.rv_metadata_zone).setOnClickListener(this);

        rootView.findViewById(R.id.tv_cancel).setOnClickListener(this);
        tv_save = (TextView) rootView.findViewById(R.id.tv_save);

        rootView.findViewById(R.id.lyt_descrption).setOnClickListener(this);
        // Registered before onCreateView sets the saved switch state, so a restored state that
        // differs from the layout default is persisted and shown through the same path as a user
        // toggle.
        toggleButton.setOnCheckedChangeListener(toggleListner);
        tv_save.setOnClickListener(this);
        ratingBarAttract.setOnSeekBarChangeListener(this);
        ratingBarEngage.setOnSeekBarChangeListener(this);
        ratingBarRetain.setOnSeekBarChangeListener(this);
        ratingBarSell.setOnSeekBarChangeListener(this);
        // The adapters are built on mBrandData and mVenueData, which onCreate must already have
        // created. refreshAdapters later fills these same lists and notifies the adapters.
        brandAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_dropdown_item_1line, android.R.id.text1, mBrandData);
        venueAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_dropdown_item_1line, android.R.id.text1, mVenueData);
        auto_complete_brand.setAdapter(brandAdapter);
        auto_complete_venue.setAdapter(venueAdapter);
        auto_complete_brand.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            // Every edit, including a choice from the dropdown since that replaces the text,
            // replaces the BRAND entry with a fresh map holding only the current text as its name.
            // A NullPointerException from the refresh is logged and not passed on.
            @Override
            public void afterTextChanged(Editable s) {
                HashMap<String, String> hashMap = new HashMap<String, String>();
                hashMap.put("name", Helper.checkNullAndReturn("", auto_complete_brand.getText().toString()));
                resultSparseArray.put(Config.BRAND, hashMap);

                try {
                    refreshViews();
                } catch (NullPointerException npe) {
                    npe.printStackTrace();
                }

            }
        });
        auto_complete_brand.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only hides the keyboard. The text watcher above has already stored the chosen
                // text.
                hideSoftKeypad();

            }
        });
        auto_complete_brand.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // On Done, the typed brand is stored and the form refreshed. This repeats the
                // watcher's work, so the entry is current even if focus leaves here.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    hideSoftKeypad();
                    handled = true;

                    HashMap<String, String> hashMap = new HashMap<String, String>();
                    hashMap.put("name", Helper.checkNullAndReturn("", auto_complete_brand.getText().toString()));
                    resultSparseArray.put(Config.BRAND, hashMap);

                    try {
                        refreshViews();
                    } catch (NullPointerException npe) {
                        npe.printStackTrace();
                    }
                }
                // Only Done is reported as handled; any other action falls back to the default
                // editor handling.
                return handled;
            }
        });

        auto_complete_venue.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Same as the brand watcher but under the VENUE key, which the save check requires
                // in the on mode.
                HashMap<String, String> hashMap = new HashMap<String, String>();
                hashMap.put("name", Helper.checkNullAndReturn("", auto_complete_venue.getText().toString()));
                resultSparseArray.put(Config.VENUE, hashMap);
                try {
                    refreshViews();
                } catch (NullPointerException npe) {
                    npe.printStackTrace();
                }
            }
        });

        auto_complete_venue.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Unlike the brand field, a venue choice stores its text explicitly and refreshes
                // without a try block, so a NullPointerException here is not caught.
                hideSoftKeypad();
                HashMap<String, String> hashMap = new HashMap<String, String>();
                hashMap.put("name", Helper.checkNullAndReturn("", auto_complete_venue.getText().toString()));
                resultSparseArray.put(Config.VENUE, hashMap);
                refreshViews();


            }
        });

        auto_complete_venue.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Done on the venue field stores the typed venue and refreshes, just like the
                // brand field's Done handler.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    hideSoftKeypad();
                    handled = true;

                    HashMap<String, String> hashMap = new HashMap<String, String>();
                    hashMap.put("name", Helper.checkNullAndReturn("", auto_complete_venue.getText().toString()));
                    resultSparseArray.put(Config.VENUE, hashMap);
                    try {
                        refreshViews();
                    } catch (NullPointerException npe) {
                        npe.printStackTrace();
                    }
                }
                return handled;
            }
        });
    }

    /**
     * Hands out the static map itself, so callers see later changes and their own changes show up
     * here too, until the next onCreate replaces it.
     */
    public SparseArrayCompat<HashMap<String, String>> getResultSparseArray() {
        return resultSparseArray;
    }

    /**
     * Method to request the categories, channels and touch points for the selected industry
     */
    private void requestForRemainingDataWithIndus() {
        // Read outside the try block, so the INDUSTRY entry must exist. Two callers check it
        // first, and onPostCalled calls this only after formatResponseAndAssignValues has stored a
        // map under INDUSTRY.
        String industryId = resultSparseArray.get(Config.INDUSTRY).get("id");

        try {
            ArrayList<BasicNameValuePair> paramList = new ArrayList<BasicNameValuePair>();
            paramList.add(new BasicNameValuePair("industry_id", industryId));
            // Category and channel requests carry only industry_id and show no dialog of their
            // own. Their answers come back through onPostCalled under the CATEGORY and CHANNEL
            // codes.
            if (ConnectionDetector.isConnectedToInternet(getActivity())) {
                ServiceLayerAsync serviceLayerAsync = new ServiceLayerAsync(getActivity(), Config.CATEGORY, this,
                        Config.URL_CATEGORY, ServiceLayer.METHOD_POST, paramList);
                serviceLayerAsync.setProgressShown(false);
                serviceLayerAsync.execute();
                ServiceLayerAsync serviceLayerAsync1 = new ServiceLayerAsync(getActivity(), Config.CHANNEL, this,
                        Config.URL_CHANNEL, ServiceLayer.METHOD_POST, paramList);
                serviceLayerAsync1.setProgressShown(false);
                serviceLayerAsync1.execute();

                // This dialog is replaced at once, because requestForTouchPointsOnIndusAndZone
                // calls showProgress again. Since onPostCalled dismisses the dialog on any answer,
                // the first of the three answers to arrive closes it.
                showProgress();
                requestForTouchPointsOnIndusAndZone();
            } else {
                showToast(getString(R.string.no_internet_connection));
            }
        } catch (NullPointerException npe) {
            npe.printStackTrace();
            showToast(getString(R.string.error_received_response));
        }

    }

    /**
     * Method to request touch points from the server using industry and zone id
     */
    public void requestForTouchPointsOnIndusAndZone() {
        // Without an industry (a zone answer or pick that comes first) nothing is asked: the
        // industry's answer asks for the touch points with the zone then stored.
        if (!checkForIndusAndZoneListAvailable()) {
            return;
        }
        // Safe to dereference here, because the check above has proved that the INDUSTRY entry
        // exists with a non-empty id.
        String industryId = resultSparseArray.get(Config.INDUSTRY)
                .get("id");
        ArrayList<BasicNameValuePair> paramList = new ArrayList<BasicNameValuePair>();
        paramList.add(new BasicNameValuePair("industry_id",
                industryId));
        // With no ZONE entry yet, the request goes out with industry_id alone. The zone answer or
        // pick later calls this method again with both ids.
        try {
            paramList
                    .add(new BasicNameValuePair("zone_id",
                            resultSparseArray.get(Config.ZONE)
                                    .get("id")));
        } catch (NullPointerException npe) {
            npe.printStackTrace();
        }

        // showProgress runs before the request, so an earlier dialog from
        // requestForRemainingDataWithIndus is closed and replaced.
        if (ConnectionDetector.isConnectedToInternet(getActivity())) {
            showProgress();
            ServiceLayerAsync serviceLayerAsync = new ServiceLayerAsync(
                    getActivity(), Config.TOUCHPOINT, this,
                    Config.URL_TOUCHPOINTS, ServiceLayer.METHOD_POST, paramList);
            serviceLayerAsync.setProgressShown(true);
            serviceLayerAsync.execute();
        } else {
            showToast(getString(R.string.no_internet_connection));
        }
    }

    /**
     * Method to reset the views after receiving the response from single request sent
     */
    private synchronized void refreshViews() throws NullPointerException {
        // Each required item adds a fixed weight to the counter of the modes it belongs to. For
        // example, in the on mode location 1 + industry 2 + channel 7 make 10. Because every
        // weight is used once, only a full set reaches the total checked below.
        int totalosion = 0;
        int totalosioff = 0;
        int i;
        TextView textView = null;
        HashMap<String, String> hashMap;
        traceD(" spare array size " + resultSparseArray.size());
        // SparseArrayCompat walks its keys in ascending order, so a CHANNEL entry reads the
        // skip-channel flag after the ZONE entry has updated it only if ZONE has the smaller code.
        for (i = 0; i < resultSparseArray.size(); i++) {
            int requestCode = resultSparseArray.keyAt(i);
            hashMap = resultSparseArray.valueAt(i);
            String value = "";
            traceD(" spare array " + requestCode);
            // A missing name leaves the value empty instead of throwing, so a label is cleared
            // rather than left stale.
            if (hashMap.get("name") != null) {
                value = value + hashMap.get("name");
            }
            switch (requestCode) {
                // The sub-category, not the category, counts toward the off total. The CATEGORY
                // entry itself falls to default and changes no label.
                case Config.SUB_CATEGORY:
                    textView = tv_metadata_value_category;
                    totalosioff = totalosioff + 4;
                    mPreferences.putString("category_id",
                            hashMap.get("id"));
                    break;
                case Config.LOCATION:
                    // When the location map has both city and country, the label shows city,
                    // country and region joined with commas. Otherwise it shows the plain name,
                    // and the location counts only if that text is not empty.
                    try {
                        HashMap<String, String> hashMapForLocation = resultSparseArray.get(Config.LOCATION);
                        if (TextUtils.isEmpty(hashMapForLocation.get("city"))
                                || TextUtils.isEmpty(hashMapForLocation.get("country"))) {
                            Log.d(TAG, "Either City name/ Country name is null");
                        } else {
                            Log.d(TAG, "Passed City name: " + value  + "Passes Country/region name with City: "+ value);
                            value = hashMapForLocation.get("city") + ", " + hashMapForLocation.get("country")
                                    + ", " + hashMapForLocation.get("region");
                        }
                        if(!TextUtils.isEmpty(value)){
                            totalosioff = totalosioff + 1;
                            totalosion = totalosion + 1;
                        }
                    } catch (NullPointerException npe) {
                        npe.printStackTrace();
                    }

                    // Location is shown in both layouts, so the label is chosen by the switch.
                    if (toggleButton.isChecked())
                        textView = tv_metadata_value_location;
                    else
                        textView = tv_metadata_value_location_osi_off;
                    break;

                case Config.INDUSTRY:
                    // Industry adds 2 in both modes once its key exists, even if the map came back
                    // empty.
                    totalosioff = totalosioff + 2;
                    totalosion = totalosion + 2;


                    if (toggleButton.isChecked())
                        textView = tv_metadata_value_industry;
                    else
                        textView = tv_metadata_value_industry_osi_off;
                    mPreferences.putString("induustry_id", hashMap.get("id"));
                    break;

                // The zone counts only toward the off total. Its id also decides the skip-channel
                // flag, which in turn changes the off total below.
                case Config.ZONE:
                    totalosioff = totalosioff + 3;
                    mPreferences.putString("zone_id", hashMap.get("id"));
                    HashMap<String, String> hashMapZone = hashMap;
                    try {
                        // A missing id also ends here, since Integer.parseInt(null) throws
                        // NumberFormatException. In that case the row visibility and the flag keep
                        // their previous state.
                        int switchId = Integer.parseInt(hashMapZone.get("id"));
                        rootView.findViewById(R.id.rv_metadata_channel_osi_off)
                                .setVisibility(View.VISIBLE);
                        // the zone id decides whether the channel can be skipped
                        switch (switchId) {
                            // Ids 1 and 3 hide the off-mode channel row and set the skip flag, id
                            // 2 shows the row and clears the flag, and any other number leaves the
                            // row visible and the flag unchanged.
                            case 1: {
                                rootView.findViewById(R.id.rv_metadata_channel_osi_off)
                                        .setVisibility(View.GONE);
                                mAppPreferences.setSkipChannel(true);
                            }
                            break;
                            case 2: {
                                rootView.findViewById(R.id.rv_metadata_channel_osi_off)
                                        .setVisibility(View.VISIBLE);
                                mAppPreferences.setSkipChannel(false);

                            }
                            break;
                            case 3: {
                                rootView.findViewById(R.id.rv_metadata_channel_osi_off)
                                        .setVisibility(View.GONE);
                                mAppPreferences.setSkipChannel(true);

                            }
                            break;
                            default:
                                traceD(" No id geting from the zone");
                                break;
                        }

                    } catch (NumberFormatException nfe) {
                        nfe.printStackTrace();
                    }
                    textView = tv_metadata_value_zone;
                    break;

                // A touch point adds 8, and only to the off total.
                case Config.TOUCHPOINT:
                    mPreferences.putString("touch_point_id", hashMap.get("id"));
                    totalosioff = totalosioff + 8;
                    textView = tv_metadata_value_touchpoint;
                    break;
                // A channel always adds 7 to the on total, but adds to the off total only while
                // channels are not skipped. This matches the 7 taken off the off total further
                // down.
                case Config.CHANNEL:
                    mPreferences.putString("channel_id", hashMap.get("id"));
                    if (!mAppPreferences.isSkipChannel()) {
                        totalosioff = totalosioff + 7;
                    }
                    totalosion = totalosion + 7;
                    if (toggleButton.isChecked())
                        textView = tv_metadata_value_channel;
                    else
                        textView = tv_metadata_value_channel_osi_off;
                    break;
                // The description label shows the name, while the preference stores the map's
                // "id".
                case Config.DESCPTION:

                    mPreferences.putString("description_name", hashMap.get("id"));
                    textView = tv_description;
                    break;
                // Brand and venue change no label and add no weight. Their texts are checked
                // straight from the fields when the save state is decided.
                case Config.BRAND:
                    textView = null;
                    break;
                case Config.VENUE:
                    textView = null;
                    break;
                default:
                    textView = null;
                    break;

            }
            // A null textView means the key has no label to update.
            if (textView != null) {
                textView.setText("" + value);
            }

        }

        // The first slider that rounds above zero ends the search; it does not need every rating
        // set.
        boolean isSaveRating = false;
        int value = 0;
        try {
            // the ratings are stored under the keys 11 to 14
            for (i = Config.ATTRACT; i <= Config.ENGAGE; i++) {
                // An unrated key returns null here, and the inner catch treats it as not rated.
                HashMap<String, String> progress = resultSparseArray.get(i);
                isSaveRating = false;
                try {
                    // A missing key throws NullPointerException and text that is not a number
                    // throws NumberFormatException. Both are skipped, so that key counts as not
                    // rated. A decimal counts rounded, as the preview shows and sends it.
                    if ((value = Math.round(Float.parseFloat(progress.get("name")))) > 0) {
                        isSaveRating = true;
                        // One rated slider is enough, so the remaining keys are not checked.
                        break;
                    }
                } catch (NullPointerException e) {
                } catch (NumberFormatException nfe) {
                }
            }
        } catch (NullPointerException npe) {
        }

        // Worked totals: the off total is subcategory 4 + location 1 + industry 2 + zone 3 +
        // channel 7 + touch point 8 = 25, or 18 when the zone lets the channel be skipped.
        int sumForOSION = 10;
        int sumForOSIOFF = 25;
        if (mAppPreferences.isSkipChannel()) {

            sumForOSIOFF = sumForOSIOFF - 7;
        }

        // Save stays off unless the mode shown now is complete.
        isSave = false;
        try {
            // In the on mode, Save also needs a rating, a description and a venue. In the off mode
            // it needs a rating, a description and a brand.
            if (toggleButton.isChecked()) {

                if (totalosion == sumForOSION) {
                    isSave = true;
                    isSave = isSave && isSaveRating && !TextUtils.isEmpty(tv_description.getText().toString()) && !TextUtils.isEmpty(auto_complete_venue.getText().toString());
                }

            } else {

                if (totalosioff == sumForOSIOFF) {
                    isSave = true;
                    isSave = isSave && isSaveRating && !TextUtils.isEmpty(tv_description.getText().toString())
                            && !TextUtils.isEmpty(auto_complete_brand.getText().toString());


                }
            }
        } catch (NullPointerException npe) {
            npe.printStackTrace();
            isSave = false;
        }


        traceD(" sum is osion  " + sumForOSION + " osioff" + sumForOSIOFF + " totalosioff" + totalosioff + " totalosion " + totalosion + "save is" + isSave);

        // Enabled and clickable are set together with the colour, so the button's look always
        // matches whether onClick will act.
        if (isSave) {
            rootView.findViewById(R.id.tv_save).setEnabled(true);
            rootView.findViewById(R.id.tv_save).setClickable(true);
            // Reading colours needs an attached activity. Without one, only the enabled state
            // changes.
            if (getActivity() != null)
                tv_save.setTextColor(getActivity().getResources()
                        .getColor(R.color.orange));
        } else {
            rootView.findViewById(R.id.tv_save).setEnabled(false);
            rootView.findViewById(R.id.tv_save).setClickable(false);
            if (getActivity() != null)
                tv_save.setTextColor(getActivity().getResources()
                        .getColor(R.color.gray));

        }
    }

    /**
     * Method which checks proper responses received from the server by using industry values
     */
    private boolean checkForIndusAndZoneListAvailable() {
        // Despite the zone in its name, only the INDUSTRY entry is checked. A missing entry
        // (NullPointerException) or an empty id both give false.
        boolean isAvailable = true;
        try {
            HashMap<String, String> industryHashMap = resultSparseArray
                    .get(Config.INDUSTRY);
            if (TextUtils.isEmpty(industryHashMap.get("id"))) {
                isAvailable = false;
            }
        } catch (NullPointerException npe) {
            npe.printStackTrace();
            isAvailable = false;
        }

        return isAvailable;
    }

    /**
     * Method to format the response and add it into SparseArray using request code as index
     * <p/>
     * and call refresh views based on the array contains values corresponding to the requests
     */
    private void formatResponseAndAssignValues(String responseData,
                                               String arrayKey, int requestKey) {
        // Turns one server answer into a map and stores it, then refreshes. Any later answer for
        // the same key overwrites a choice already stored there.
        traceD("formatResponseAndAssignValues : responseData" + responseData + " arrayKey " + arrayKey + "requestKey " + requestKey);
        Helper helper = new Helper();
        HashMap<String, String> tempHashMap = null;
        switch (requestKey) {
            // Industry, touch point and zone answers are parsed with formatResponseData using the
            // array name given by onPostCalled, and they keep their own key.
            case Config.INDUSTRY: {
                tempHashMap = helper.formatResponseData(responseData, arrayKey);
                requestKey = Config.INDUSTRY;
            }
            break;

            case Config.TOUCHPOINT: {

                tempHashMap = helper.formatResponseData(responseData, arrayKey);
                requestKey = Config.TOUCHPOINT;

            }
            break;

            case Config.ZONE: {
                tempHashMap = helper.formatResponseData(responseData, arrayKey);
                requestKey = Config.ZONE;
            }
            break;
            // A category answer fills two keys. CATEGORY gets the map parsed from the categories
            // array, and SUB_CATEGORY gets the "subcategories" element of the string
            // formatDataForFirstSuccess returns. Only SUB_CATEGORY counts in refreshViews.
            case Config.CATEGORY: {
                String resultJsonArrayString = Helper.formatDataForFirstSuccess(
                        responseData, arrayKey);

                tempHashMap = helper.formatResponseData(responseData,
                        "categories");
                resultSparseArray.put(requestKey, tempHashMap);
                tempHashMap = helper.fetchSubElement(resultJsonArrayString,
                        "subcategories");
                requestKey = Config.SUB_CATEGORY;

            }
            break;
            // For channels, the stored map is the "sub" element of the string
            // formatDataForFirstSuccess returns for the channels array.
            case Config.CHANNEL:

                final String resultJsonArrayString = Helper
                        .formatDataForFirstSuccess(responseData, arrayKey);
                tempHashMap = helper.fetchSubElement(resultJsonArrayString, "sub");
                requestKey = Config.CHANNEL;
                break;
            // An unknown key leaves the map null, so the else branch below stores an empty map
            // under it.
            default: {

            }
        }

        // Either branch stores something under the key. Because refreshViews adds a weight for the
        // key's presence, an empty map still counts, for every key except location.
        if (tempHashMap != null) {
            resultSparseArray.put(requestKey, tempHashMap);
            try {
                refreshViews();
            } catch (NullPointerException npe) {
                npe.printStackTrace();
            }

        } else {
            resultSparseArray.put(requestKey, new HashMap<String, String>());
            try {
                refreshViews();
            } catch (NullPointerException npe) {
                npe.printStackTrace();
            }
        }
    }

    /**
     * Method to set values to AutoComplete adapters Brand and Venue
     */
    private void refreshAdapters() {
        // Fills the dropdown lists from the cached raw answers. A key with no cached answer is
        // skipped, and an answer that formatAdapterData rejects shows an error toast. Each call
        // handles both lists, whichever answer just arrived.
        if (mPreferences.getString("pre_venue") != null) {
            // formatAdapterData receives mVenueData, the list venueAdapter was built on, and
            // notifyDataSetChanged runs only when it reports success.
            if (Helper.formatAdapterData(mPreferences.getString("pre_venue"), "venues", mVenueData)) {
                venueAdapter.notifyDataSetChanged();
            } else {
                showToast(getString(R.string.error_received_response));
            }
        }

        if (mPreferences.getString("pre_brand") != null) {
            if (Helper.formatAdapterData(mPreferences.getString("pre_brand"), "brands", mBrandData)) {
                brandAdapter.notifyDataSetChanged();
            } else {
                showToast(getString(R.string.error_received_response));
            }
        }

    }


    /**
     * Method to request brands, venues, industries and zones from the server
     */
    private void requestServerData() {
        // Starts the four independent requests. Their answers arrive in onPostCalled in any order,
        // and the first one to arrive closes the dialog shown here.
        traceD("requestServerData");
        if (ConnectionDetector.isConnectedToInternet(getActivity())) {
            showProgress();
            ServiceLayerAsync serviceLayerAsync = new ServiceLayerAsync(getActivity(), Config.BRAND, this,
                    Config.URL_BRAND, ServiceLayer.METHOD_POST, new ArrayList<BasicNameValuePair>());
            serviceLayerAsync.execute();
            ServiceLayerAsync serviceLayerAsync1 = new ServiceLayerAsync(getActivity(), Config.VENUE, this,
                    Config.URL_VENUE, ServiceLayer.METHOD_POST, new ArrayList<BasicNameValuePair>());
            serviceLayerAsync1.execute();


            // Only the industry request carries the logged-in user id. Brand, venue and zone go
            // with empty parameter lists.
            ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
            params.add(new BasicNameValuePair("user_id", mAppPreferences.getLoggedInUserID()));

            ServiceLayerAsync serviceLayerAsync2 = new ServiceLayerAsync(getActivity(), Config.INDUSTRY, this,
                    Config.URL_INDUSTRY, ServiceLayer.METHOD_POST, params);
            serviceLayerAsync2.execute();
            ServiceLayerAsync serviceLayerAsync3 = new ServiceLayerAsync(getActivity(), Config.ZONE, this,
                    Config.URL_ZONE, ServiceLayer.METHOD_POST, new ArrayList<BasicNameValuePair>());
            serviceLayerAsync3.execute();

        } else {
            showToast(getString(R.string.no_internet_connection));
        }
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A new empty form for every created fragment. Because the field is static, this also
        // clears whatever an earlier instance left behind.
        resultSparseArray = new SparseArrayCompat<HashMap<String, String>>();
        mBrandData = new ArrayList<String>();
        mVenueData = new ArrayList<String>();
        // Both stores are created before onCreateView, which relies on them for cached lists and
        // the saved switch state.
        mPreferences = Preference.initialize(getActivity());
        mAppPreferences = new AppPreferences(getActivity());
      }
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_meta_data, container, false);
        try {
            // Order matters: initView binds views and adapters, refreshAdapters shows cached lists
            // at once, then the requests start. The explicit toogleView runs even when setChecked
            // changed nothing and so did not fire the listener.
            initView();
            refreshAdapters();
            requestServerData();
            toggleButton.setChecked(mAppPreferences.isOSIon());
            toogleView();
        } catch (NullPointerException npe) {
            npe.printStackTrace();
        }
        return rootView;
    }

    public void onResume() {
        super.onResume();

    }
    public void onAttach(Activity activity) {
        // The host must implement OnFragmentHandler. Otherwise attaching fails at once with a
        // ClassCastException that has no message.
        if (!(activity instanceof OnFragmentHandler)) {
            throw new ClassCastException();
        } else {
            mOnFragmentHandler = (OnFragmentHandler) activity;
        }
        super.onAttach(activity);

    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // data is read before any try block, so a result without an Intent throws here.
        Bundle dataBundle = data.getBundleExtra("result");

        traceD(" request code in activity result is " + requestCode);
        HashMap<String, String> hashMap = null;
        try {
            hashMap = (HashMap<String, String>) dataBundle
                    .getSerializable("result_hashmap");
            // Each picker was opened with its Config code as request code, so the returned map is
            // stored under that same key. A bad cast or a missing bundle is logged, and nothing is
            // stored.
            resultSparseArray.put(requestCode, hashMap);
            traceD("request code is" + hashMap.get("id"));
        } catch (ClassCastException cce) {
            cce.printStackTrace();
        } catch (NullPointerException npe) {
            npe.printStackTrace();
        }

        HashMap<String, String> categoryHashMap;
        switch (requestCode) {
            // The category picker returns two maps. The sub-category stored here is what
            // refreshViews counts.
            case Config.CATEGORY:
                categoryHashMap = (HashMap<String, String>) dataBundle
                        .getSerializable("result_hashmap");
                resultSparseArray.put(Config.CATEGORY,
                        categoryHashMap);
                traceD("CATEGORY id is " + categoryHashMap.get("id")
                        + " category name " + categoryHashMap.get("name"));

                categoryHashMap = (HashMap<String, String>) dataBundle
                        .getSerializable("sub_category");
                resultSparseArray.put(Config.SUB_CATEGORY,
                        categoryHashMap);

                traceD("SUBCATEGORY id is " + categoryHashMap.get("id")
                        + " subcategory name " + categoryHashMap.get("name"));

                break;
            // A newly picked industry with an id asks again for its categories, channels and touch
            // points.
            case Config.INDUSTRY:
                if (checkForIndusAndZoneListAvailable()) {
                    requestForRemainingDataWithIndus();
                }
                break;
            case Config.ZONE:
                HashMap<String, String> hashMapZone = (HashMap<String, String>) dataBundle.getSerializable("result_hashmap");
                // Asks for touch points with the new zone. This returns at once if no industry has
                // been stored yet.
                requestForTouchPointsOnIndusAndZone();


                // Same id rule as in refreshViews, applied right away. The refresh below repeats
                // it and sets the same values.
                try {
                    int switchId = Integer.parseInt(hashMapZone.get("id"));
                    rootView.findViewById(R.id.rv_metadata_channel_osi_off)
                            .setVisibility(View.VISIBLE);
                    switch (switchId) {
                        case 1: {
                            rootView.findViewById(R.id.rv_metadata_channel_osi_off)
                                    .setVisibility(View.GONE);
                            mAppPreferences.setSkipChannel(true);
                        }
                        break;
                        case 2: {
                            rootView.findViewById(R.id.rv_metadata_channel_osi_off)
                                    .setVisibility(View.VISIBLE);
                            mAppPreferences.setSkipChannel(false);

                        }
                        break;
                        case 3: {
                            rootView.findViewById(R.id.rv_metadata_channel_osi_off)
                                    .setVisibility(View.GONE);
                            mAppPreferences.setSkipChannel(true);

                        }
                        break;
                        default:
                            traceD(" No id geting from the zone");
                            break;
                    }

                } catch (NumberFormatException nfe) {
                    nfe.printStackTrace();
                }
                break;
            default:
                break;
        }
        // Every result ends in a refresh, so labels and Save reflect the new pick even for codes
        // the switch above ignores.
        try {
            refreshViews();
        } catch (NullPointerException npe) {
            npe.printStackTrace();
        }

    }

    /**
     * Method to show network progress
     */
    private void showProgress() {
        // only one dialog at a time, so that dismissProgress closes it
        dismissProgress();
        // An indeterminate, cancelable-by-default dialog tied to the current activity, so
        // getActivity must be non-null here.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage("Loading..");
        progressDialog.show();

    }

    /**
     * Method to dismiss network progress
     */
    private void dismissProgress() {
        // Safe to call when no dialog was ever shown or it is already closed.
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }

    }

    /**
     * Closes the dialog before the fragment stops, so it does not outlive the screen that opened
     * it.
     */
    public void onStop() {
        dismissProgress();
        super.onStop();
    }

    /**
     * Receives the result of a server request with its request code and result status
     */
    public void onPostCalled(String responseData, int request_code,
                             int result_code) {
        // request_code is one of the Config codes the requests in this class are created with.
        traceD(" request _code " + request_code);
        // Answers that arrive after the fragment has left its activity are dropped entirely, so
        // nothing below has to handle a missing activity.
        if (getActivity() != null) {
            // Any answer closes the dialog, even when other requests are still running.
            dismissProgress();
            // Only RESULT_OK is handled. Every other result code is ignored without a message.
            switch (result_code) {
                case ServiceLayerAsync.RESULT_OK:
                    traceD(" success response");
                    switch (request_code) {
                        case Config.BRAND:
                            // The raw answer is cached before parsing, so refreshAdapters can
                            // rebuild the list from it later.
                            mPreferences.putString("pre_brand", responseData);
                            refreshAdapters();
                            break;
                        case Config.VENUE:
                            mPreferences.putString("pre_venue", responseData);
                            refreshAdapters();
                            break;
                        case Config.INDUSTRY:
                            mPreferences.putString("pre_industry", responseData);
                            // The parse always stores a map under INDUSTRY, which the follow-up
                            // request below needs before it reads the id.
                            formatResponseAndAssignValues(responseData,
                                    "industries",
                                    Config.INDUSTRY);
                            requestForRemainingDataWithIndus();
                            break;
                        case Config.CATEGORY:
                            // This cached raw answer is what the category row click later reads to
                            // build the picker data.
                            mPreferences.putString("pre_category", responseData);
                            formatResponseAndAssignValues(responseData,
                                    "categories",
                                    Config.CATEGORY);
                            break;

                        case Config.ZONE:
                            mPreferences.putString("pre_zone", responseData);
                            formatResponseAndAssignValues(responseData,
                                    "zones",
                                    Config.ZONE);

                            // This returns at once if the industry answer has not been stored yet.
                            // The industry's own follow-up then includes the zone.
                            requestForTouchPointsOnIndusAndZone();
                            break;

                        case Config.TOUCHPOINT:

                            mPreferences.putString("pre_touch_point", responseData);
                            formatResponseAndAssignValues(responseData,
                                    "touchpoints",
                                    Config.TOUCHPOINT);
                            break;
                        case Config.CHANNEL:
                            mPreferences.putString("pre_channel", responseData);
                            formatResponseAndAssignValues(responseData,
                                    "channels",
                                    Config.CHANNEL);
                            break;
                    }
                    break;
            }
        }
    }

    /**
     * Overrided to get seekbar hashmap updated values
     */
    public void onProgressChanged(SeekBar seekBar, int progress,
                                  boolean fromUser) {
        // Stores progress as text under both "name" and "rating_value". For example, progress 3
        // stores "3", which refreshViews reads as a rating. A slider with an unknown id stores
        // nothing, but the refresh still runs.
        HashMap<String, String> hashMap = new HashMap<String, String>();
        hashMap.put("rating_value", progress + "");

        switch (seekBar.getId()) {
            case R.id.rb_attract:
                hashMap.put("name", progress + "");
                resultSparseArray.put(Config.ATTRACT,
                        hashMap);
                ((TextView) rootView.findViewById(R.id.tv_proggresss_attract))
                        .setText(progress + "");
                break;
            case R.id.rb_engage:
                hashMap.put("name", progress + "");
                resultSparseArray
                        .put(Config.ENGAGE,
                                hashMap);
                ((TextView) rootView.findViewById(R.id.tv_proggresss_engage))
                        .setText(progress + "");
                break;

            case R.id.rb_sell:
                hashMap.put("name", progress + "");
                resultSparseArray.put(Config.SELL,
                        hashMap);
                ((TextView) rootView.findViewById(R.id.tv_proggresss_sell)).setText(progress
                        + "");
                break;

            case R.id.rb_retain:
                hashMap.put("name", progress + "");
                resultSparseArray.put(Config.RETAIN,
                        hashMap);
                ((TextView) rootView.findViewById(R.id.tv_proggresss_retain)).setText(progress
                        + "");
                break;
        }
        // Not wrapped in a try block, so a NullPointerException from refreshViews propagates from
        // the slider callback.
        refreshViews();

    }

    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    /**
     * Overrided to get Ratingbar updated values
     */
    public void onRatingChanged(RatingBar ratingBar, float rating,
                                boolean fromUser) {
        // Like onProgressChanged, but it stores the float text, such as "2.5", which refreshViews
        // rounds to 3. It neither updates a label nor refreshes.
        HashMap<String, String> hashMap = new HashMap<String, String>();
        hashMap.put("rating_value", rating + "");
        switch (ratingBar.getId()) {
            case R.id.rb_attract:
                hashMap.put("name", rating + "");
                resultSparseArray.put(Config.ATTRACT,
                        hashMap);
                break;
            case R.id.rb_engage:
                hashMap.put("name", rating + "");
                resultSparseArray
                        .put(Config.ENGAGE,
                                hashMap);
                break;

            case R.id.rb_sell:
                hashMap.put("name", rating + "");
                resultSparseArray.put(Config.SELL,
                        hashMap);
                break;

            case R.id.rb_retain:
                hashMap.put("name", rating + "");
                resultSparseArray.put(Config.RETAIN,
                        hashMap);

                break;
        }

    }

    /**
     * Override to listen to views click and call respective fragments using request codes.
     */
    public void onClick(View v) {
        // The keyboard is hidden on every click before the id is handled.
        boolean isContinue;
        Fragment fragment;
        String industry_name;
        hideSoftKeypad();
        traceD(" onclick called");
        TextView textView;
        // The industry label of the mode now shown decides whether industry-dependent pickers may
        // open.
        if (toggleButton.isChecked()) {
            textView = tv_metadata_value_industry;
        } else {
            textView = tv_metadata_value_industry_osi_off;
        }
        industry_name = textView.getText().toString();
        // isContinue is true when that label is empty. Channel, category and touch point clicks
        // then show the choose-industry toast instead of opening.
        isContinue = TextUtils.isEmpty(industry_name);

        switch (v.getId()) {
            case R.id.tv_cancel:
                // Cancel closes the whole host activity, not only this fragment.
                getActivity().finish();
                break;
            case R.id.tv_save:
                // Does nothing unless the last refresh marked the form complete.
                if (isSave) {
                    // Brand and venue are stored again from the fields just before the preview
                    // opens, so it gets the final texts.
                    HashMap<String, String> hashMap = new HashMap<String, String>();
                    hashMap.put("name", Helper.checkNullAndReturn("", auto_complete_brand.getText().toString()));
                    traceD("brand ha " + Helper.checkNullAndReturn("", auto_complete_brand.getText().toString()));
                    resultSparseArray.put(Config.BRAND, hashMap);
                    hashMap = new HashMap<String, String>();
                    traceD("venue ha " + Helper.checkNullAndReturn("", auto_complete_venue.getText().toString()));
                    hashMap.put("name", Helper.checkNullAndReturn("", auto_complete_venue.getText().toString()));
                    resultSparseArray.put(Config.VENUE, hashMap);

                    // The preview receives only the switch state and this fragment as its target.
                    PreviewFragment previewFragment = new PreviewFragment();
                    previewFragment.setTargetFragment(this, SINGLE_SELECCTION);
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("osi_button", toggleButton.isChecked());
                    previewFragment.setArguments(bundle);
                    mOnFragmentHandler.changeFragmentScreen(previewFragment, true);
                }
                break;

            // Industry and zone pickers open without any precondition.
            case R.id.rv_metadata_industry_odi_off:
            case R.id.rv_metadata_industry:
                fragment = SingleSelectionFragment.newInstance(true, Config.INDUSTRY);
                fragment.setTargetFragment(this, Config.INDUSTRY);
                mOnFragmentHandler.changeFragmentScreen(fragment, true);
                break;
            // Channels need an industry: its id is passed to the multi-selection picker.
            case R.id.rv_metadata_channel_osi_off:
            case R.id.rv_metadata_channel:
                if (isContinue) {
                    String message = getString(R.string.choose_industry);
                    showToast(message);
                } else {
                    if (isContinue) {
                        String message = getString(R.string.choose_industry);
                        showToast(message);
                    } else {
                        //instance of multiselectionfragment
                        fragment = MultiSelectionFragment.newInstance(
                                false,
                                true,
                                Config.CHANNEL,
                                resultSparseArray.get(Config.INDUSTRY).get("id"),
                                resultSparseArray.get(Config.INDUSTRY).get("id"));
                        fragment.setTargetFragment(this, Config.CHANNEL);
                        mOnFragmentHandler.changeFragmentScreen(fragment, true);
                    }
                }
                break;
            case R.id.rv_metadata_cat:
                if (isContinue) {
                    String message = getString(R.string.choose_industry);
                    showToast(message);
                } else {
                    // The category data comes from the cached raw category answer. If there is no
                    // usable data, a toast is shown and the method returns before any picker
                    // opens.
                    String resultJsonArrayString = Helper
                            .formatDataForFirstSuccess(mPreferences.getString("pre_category"),
                                    "categories");

                    if (resultJsonArrayString == null) {
                        String message = getString(R.string.error_data_has_no_request_key_or_may_be_null);
                        traceD(message);
                        showToast(getString(R.string.error_data_has_no_request_key_or_may_be_null));
                        return;
                    } else {
                        // The category array is stored under category_resjosnarray before the
                        // picker opens, since the picker itself gets only newInstance(false,
                        // null).
                        mPreferences.putString("category_resjosnarray",
                                resultJsonArrayString);
                        fragment = CategorySelectionFragment.newInstance(false, null);
                        fragment.setTargetFragment(this, Config.CATEGORY);
                        mOnFragmentHandler.changeFragmentScreen(fragment, true);
                    }
                }
                break;
            case R.id.rv_metadata_zone:
                fragment = SingleSelectionFragment.newInstance(true, Config.ZONE);
                fragment.setTargetFragment(this, Config.ZONE);
                mOnFragmentHandler.changeFragmentScreen(fragment, true);
                break;
            case R.id.rv_metadata_location:
            case R.id.rv_metadata_location_osi_off:
                fragment = LocationFragment.newInstance();
                HashMap<String, String> hashMapForLocation = resultSparseArray.get(Config.LOCATION);
                // The current location is passed on only when all five fields are non-empty;
                // otherwise the picker opens with no arguments.
                if (hashMapForLocation != null) {
                    if (!TextUtils.isEmpty(hashMapForLocation.get("region_id"))
                            && !TextUtils.isEmpty(hashMapForLocation.get("region"))
                            && !TextUtils.isEmpty(hashMapForLocation.get("country"))
                            && !TextUtils.isEmpty(hashMapForLocation.get("country_id"))
                            && !TextUtils.isEmpty(hashMapForLocation.get("city"))
                            ) {
                        Log.d(TAG, hashMapForLocation.get("region_id"));
                        Log.d(TAG, hashMapForLocation.get("region"));
                        Log.d(TAG, hashMapForLocation.get("country_id"));
                        Log.d(TAG, hashMapForLocation.get("country"));
                        Log.d(TAG, hashMapForLocation.get("city"));

                        Bundle locationBundle = new Bundle();
                        locationBundle.putString("region_id", hashMapForLocation.get("region_id"));
                        locationBundle.putString("region", hashMapForLocation.get("region"));
                        locationBundle.putString("country_id", hashMapForLocation.get("country_id"));
                        locationBundle.putString("country", hashMapForLocation.get("country"));
                        locationBundle.putString("city", hashMapForLocation.get("city"));
                        fragment.setArguments(locationBundle);
                    }
                }
                fragment.setTargetFragment(this, Config.LOCATION);
                mOnFragmentHandler.changeFragmentScreen(fragment, true);
                break;
            // Touch points need an industry, whose id is passed to the picker.
            case R.id.rv_metadata_touchpoint:
                if (isContinue) {
                    String message = getString(R.string.choose_industry);
                    showToast(message);
                } else {
                    fragment = SingleSelectionFragment.newInstance(true, Config.TOUCHPOINT,
                            resultSparseArray.get(Config.INDUSTRY).get("id"),
                            resultSparseArray.get(Config.INDUSTRY).get("id")

                    );
                    fragment.setTargetFragment(this, Config.TOUCHPOINT);
                    mOnFragmentHandler.changeFragmentScreen(fragment, true);
                }
                break;
            // The description editor starts from the trimmed current description.
            case R.id.lyt_descrption:
                Bundle bundle = new Bundle();
                bundle.putString("desc", tv_description.getText().toString().trim());
                fragment = new DescriptionFragment();
                fragment.setArguments(bundle);
                fragment.setTargetFragment(this, Config.DESCPTION);
                mOnFragmentHandler
                        .changeFragmentScreen(fragment, true);
                break;
            default:
                break;
        }
    }

    /**
     * Method to log a debug message
     */
    public void traceD(String msg) {
        Log.d(TAG, msg);
    }

    /**
     * Method to show a short toast message
     */
    private void showToast(String string) {
        // Needs an attached activity for the toast's context.
        Toast.makeText(getActivity(), string, Toast.LENGTH_SHORT).show();
    }


    /**
     * Hides the keyboard for both text fields, since either one may hold focus. It needs an
     * attached activity.
     */
    private void hideSoftKeypad() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(auto_complete_brand.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(auto_complete_venue.getWindowToken(), 0);
    }


}
