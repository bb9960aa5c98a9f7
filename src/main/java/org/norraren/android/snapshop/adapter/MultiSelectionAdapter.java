/*
 * Adapts a list of string maps, each holding "id", "name" and "isSubCategory", to list rows.
 * getView picks a drill-down row layout when "isSubCategory" parses as true and a checked row
 * otherwise, then writes "name" into it. getItem parses "id" into an Integer. The list is kept by
 * reference, so the owner adds rows to that same list and then calls notifyDataSetChanged.
 */
package org.norraren.android.snapshop.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import org.norraren.android.snapshop.R;

public class MultiSelectionAdapter extends BaseAdapter {

    ArrayList<HashMap<String,String>> mMultiSelectionBeanArrayList;
    LayoutInflater layoutInflater;

    public MultiSelectionAdapter(Context context,ArrayList<HashMap<String,String>> multiSelectionBeanArrayList) {
        mMultiSelectionBeanArrayList = multiSelectionBeanArrayList;
        layoutInflater = LayoutInflater.from(context);

    }

    @Override
    public int getCount() {
        return mMultiSelectionBeanArrayList.size();
    }

    @Override
    public Integer getItem(int i) {
        // Throws NumberFormatException when "id" is missing or not numeric.
        return Integer.parseInt(mMultiSelectionBeanArrayList.get(i).get("id"));
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        View rootView;
        HashMap<String,String> bean = mMultiSelectionBeanArrayList.get(i);

        TextView tv_sel_name;
        if(Boolean.parseBoolean(bean.get("isSubCategory"))) {
            rootView = layoutInflater.inflate(R.layout.lv_item_metadata,viewGroup,false);
            tv_sel_name = (TextView)rootView.findViewById(R.id.tv_lv_item_metada_name);

        } else {
            rootView = layoutInflater.inflate(R.layout.simple_list_item_checked,viewGroup,false);
            tv_sel_name= (TextView)rootView.findViewById(android.R.id.text1);
        }
        // Concatenation turns a missing name into the text "null".
        tv_sel_name.setText(""+bean.get("name"));
        return rootView;
    }
}
