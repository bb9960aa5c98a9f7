/*
 * Turns server responses into maps, lists or JSON strings, where each response holds a status
 * field plus a "result" object of named arrays of id/name items. It also reads text files from the
 * app's assets. Each formatter checks that "stat" equals "ok", then that "result" holds the
 * requested array and that the array is non-empty. Any failed check or JSONException gives null or
 * false rather than an exception. The two fetch methods walk an array string, such as one from
 * formatDataForFirstSuccess, by following a named child array.
 */
package org.norraren.android.snapshop.util;

import static org.norraren.android.snapshop.util.Config.KEY_RESULT;
import static org.norraren.android.snapshop.util.Config.KEY_RESULT_ID;
import static org.norraren.android.snapshop.util.Config.KEY_RESULT_NAME;
import static org.norraren.android.snapshop.util.Config.KEY_STATUS;
import static org.norraren.android.snapshop.util.Config.KEY_STATUS_OK;

import android.content.Context;
import android.content.res.AssetManager;
import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Helper {

	private static final String TAG = Helper.class.getSimpleName();

	public static String jsonToStringFromAssetFolder(String fileName, Context con) throws IOException
	{
		AssetManager am=con.getAssets();
		InputStream inputStream;

		inputStream = am.open(fileName);
		// Takes available() as the whole file size and fills the buffer with one read. The bytes
		// decode with the platform default charset.
		byte[] b=new byte[inputStream.available()];
		inputStream.read(b);
		inputStream.close();
		String json=new String(b);

		return json;
	}


	/**
	 * Unlike jsonToStringFromAssetFolder, decodes as UTF-8 and returns null instead of throwing
	 * when the asset cannot be opened or read.
	 */
	public static String loadJSONFromAsset(Context con,String fileName) throws IOException {
		String json = null;
		InputStream is;
		try {
			is = con.getAssets().open(fileName);
			int size = is.available();
			byte[] buffer = new byte[size];
			is.read(buffer);
			is.close();
			json = new String(buffer, "UTF-8");
		}catch (IOException ex) {
			ex.printStackTrace();

		}
		return json;

	}



	/**
	 * Returns checkString unless it is null or empty, so ("N/A", "") gives "N/A" and ("N/A", "x")
	 * gives "x".
	 */
	public static String checkNullAndReturn(String returnString, String checkString) {
		return TextUtils.isEmpty(checkString) ? returnString : checkString;
	}

	/**
	 * Keeps only the first item of the array. For
	 * {"stat":"ok","result":{"zones":[{"id":4,"name":"north"}]}} and key "zones" it gives id "4"
	 * and name "NORTH", with the name upper-cased.
	 */
	public HashMap<String, String> formatResponseData (String response_data, String requestJsonArrayKey)
	{
		traceD("formatResponseData : response data " + response_data + "response key " + requestJsonArrayKey);

		if(response_data == null)
		{
			return null;
		}
		HashMap<String,String> temphm = null;

		try {
			JSONObject jsonObject=new JSONObject(response_data);

			if(jsonObject.getString(KEY_STATUS).equals(KEY_STATUS_OK))
			{
				JSONObject resultJsonObject = jsonObject.getJSONObject(
						KEY_RESULT);

				if(resultJsonObject.has(requestJsonArrayKey))
				{
					JSONArray resJsonArray = resultJsonObject.getJSONArray(
							requestJsonArrayKey);

					if(resJsonArray.length() > 0)
					{
						JSONObject tempJsonObject = resJsonArray.getJSONObject(0);
						temphm = new HashMap<String, String>();
						temphm.put(KEY_RESULT_ID,""+
								tempJsonObject.getInt(KEY_RESULT_ID));
						temphm.put(KEY_RESULT_NAME,""+
								tempJsonObject.getString(KEY_RESULT_NAME).toUpperCase());


						traceD(" succesfully took the data");
						return temphm;
					}
					else
					{
						traceD("response data is lessthan 1 ");
					}
				}
				else
				{
					traceD("has not requestkey ");
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return temphm;

	}
	/**
	 * Synchronized on the Helper class. Returns the whole requested array serialised back to a
	 * JSON string, or null when the status, key or non-empty check fails.
	 */
	public static synchronized String formatDataForFirstSuccess(String response_data,String requestJsonArrayKey) {

		String resJsonArray=null;

		traceD("formatResponseData : response data " + response_data + "response key " + requestJsonArrayKey);

		if (response_data != null) {
			JSONObject jsonObject;
			try {
				jsonObject = new JSONObject(response_data);

				if (jsonObject.getString(KEY_STATUS).equals(KEY_STATUS_OK))
				{
					JSONObject resultJsonObject = jsonObject.getJSONObject(KEY_RESULT);
					if (resultJsonObject.has(requestJsonArrayKey))
					{
						JSONArray resultArray = resultJsonObject.getJSONArray(requestJsonArrayKey);
						if (resultArray.length() > 0)
						{
							traceD(" succesfully took the data");
							resJsonArray = resultArray.toString();
						}
						else
						{
							traceD("response data is lessthan 1 ");
						}
					}
					else
					{
						traceD("has not requestkey ");
					}
				}
			} 
			catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return resJsonArray;
	}

	public static boolean formatAdapterData(String responsedata,
			String requestJsonArrayKey, ArrayList<String> stringArrayList) throws NullPointerException{


		boolean isSuccess = false;

		traceD("response data " + responsedata + "response key " + requestJsonArrayKey);

		// Cleared first, so on any failure the list is empty. A JSONException partway through the
		// loop is the exception: the names added so far stay and the result is false.
		stringArrayList.clear();

		if(responsedata != null)
		{
			try {
				JSONObject jsonObject=new JSONObject(responsedata);

				if(jsonObject.getString(KEY_STATUS).equals(KEY_STATUS_OK))
				{
					JSONObject resultJsonObject = jsonObject.getJSONObject(
							KEY_RESULT);

					if(resultJsonObject.has(requestJsonArrayKey))
					{
						JSONArray resJsonArray = resultJsonObject.getJSONArray(requestJsonArrayKey);

						if(resJsonArray.length() > 0)
						{
							for(int i=0; i<resJsonArray.length(); i++)
							{
								JSONObject tempJsonObject = resJsonArray.getJSONObject(i);
								HashMap<String, String> temphm = new HashMap<String, String>();
								temphm.put(KEY_RESULT_ID,""+
										tempJsonObject.getInt(KEY_RESULT_ID));
								temphm.put(KEY_RESULT_NAME,""+
										tempJsonObject.getString(KEY_RESULT_NAME));
								stringArrayList.add(tempJsonObject.getString(KEY_RESULT_NAME));
							}
							isSuccess = true;

						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return isSuccess;


	}

	private static void traceD(String msg)
	{
		Log.d(TAG, msg);
	}

	/**
	 * Succeeds only when the first array element has a non-empty array under sub_category_name.
	 * The returned id and name belong to that first element itself, not to its child.
	 */
	public HashMap<String, String> fetchSubCategoryElement(String responseData,
			String sub_category_name) {

		HashMap<String, String> temphm=null;

	
			try {
				JSONArray tempJsonArray = new JSONArray(responseData);
				if(tempJsonArray.length()>0)
				{
				JSONObject firstJsonObject =tempJsonArray.getJSONObject(0);
				if(firstJsonObject.has(sub_category_name)&&firstJsonObject.getJSONArray(sub_category_name).length()>0)
				{
				 temphm = new HashMap<String,String>();
				temphm.put(KEY_RESULT_ID, ""+firstJsonObject.getInt(KEY_RESULT_ID));
				temphm.put(KEY_RESULT_NAME, ""+firstJsonObject.getString(KEY_RESULT_NAME));
				}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}


		
		return temphm;
	}

	/**
	 * Returns the id and name of the deepest first element. With key "sub" and
	 * [{"id":1,"name":"A","sub":[{"id":2,"name":"B"}]}], the second level has no "sub", so
	 * getJSONArray throws; the exception is caught and the map keeps id "2" and name "B". An empty
	 * nested array ends the loop the same way, without an exception.
	 */
	public HashMap<String, String> fetchSubElement(String responseData,
			String sub_category_name) {
		JSONArray tempJsonArray;
		HashMap<String,String> temphm=new HashMap<String, String>();
			
		if(responseData == null)
		{
			return null;
		}
		
			try {
				tempJsonArray = new JSONArray(responseData);
				// descend through the first element of each nested array, keeping the deepest id and name
				 while(tempJsonArray!=null&&tempJsonArray.length()>0)
				{
					  JSONObject tempJsonObject = tempJsonArray.getJSONObject(0);
						if(tempJsonObject!=null)
						{
						temphm.put(KEY_RESULT_ID,""+
								tempJsonObject.getInt(KEY_RESULT_ID));
						temphm.put(KEY_RESULT_NAME,""+
								tempJsonObject.getString(KEY_RESULT_NAME));

					tempJsonArray=tempJsonObject.getJSONArray(sub_category_name);
					
					
				}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Both keys are present only if at least one element was read, so an unparsable or
			// empty top-level array yields null rather than an empty map.
			if(temphm.containsKey(KEY_RESULT_ID)&&temphm.containsKey(KEY_RESULT_NAME))
			return temphm;
			else {
				return null;
			}
		
		
	}

}
