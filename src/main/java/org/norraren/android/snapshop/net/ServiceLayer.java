/*
 * Performs blocking HTTP requests with the Apache HttpClient and returns the response body as a
 * String, or null on failure. makeRequest dispatches on METHOD_GET or METHOD_POST to
 * makeGetRequest, which encodes the pairs into the URL, or to makePostRequest, which sends them as
 * a form body. Each call creates its own client and shuts its connection manager down in finally,
 * so no connection state is shared between calls. ServiceLayerAsync calls it from doInBackground,
 * off the UI thread.
 */
package org.norraren.android.snapshop.net;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class ServiceLayer {

	/**
	 * Constant Variable will have to indicate the GET method is to be called
	 * for the Service Layer for Collecting the Response data from the Server.
	 * 
	 */
	public static final int METHOD_GET = 1;
	/**
	 * Constant Variable will have to indicate the POST method is to be called
	 * for the Service Layer for Collecting the Response data from the Server.
	 * 
	 */

	public static final int METHOD_POST = 2;

	public String makeRequest(int methodType, String url,
			List<BasicNameValuePair> parameterslist)
			throws NullPointerException {
		String result = null;
		// Any other methodType matches no case, and result stays null.
		switch (methodType) {
		case METHOD_GET:
			result = makeGetRequest(url, parameterslist);
			break;
		case METHOD_POST:
			result = makePostRequest(url, parameterslist);
			break;
		}

		return result;
	}

	public String makeGetRequest(String url,
			List<BasicNameValuePair> parameterslist) {

		HttpClient httpClient = new DefaultHttpClient();
		// Joins the pairs as name=value&name=value, percent-encoded in UTF-8.
		String param = URLEncodedUtils.format(parameterslist, "UTF-8");

		String getUrl = url + param;

		HttpGet getRequest = new HttpGet(getUrl);

		HttpResponse response;
		String responseData = null;

		try {
			response = httpClient.execute(getRequest);

			// The body is read whatever the status code, so an error page also comes back as the
			// result.
			responseData = EntityUtils.toString(response.getEntity());
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Runs after the body is read, releasing the connections of this client.
			httpClient.getConnectionManager().shutdown();
		}

		return responseData;
	}

	public String makePostRequest(String url,
			List<BasicNameValuePair> parameterslist) {
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost postRequest = new HttpPost(url);

		HttpResponse response;
		String responseData = null;

		try {

			// The form entity constructor throws UnsupportedEncodingException for an unknown
			// charset.
			postRequest.setEntity(new UrlEncodedFormEntity(parameterslist, "UTF-8"));

			response = httpClient.execute(postRequest);

			responseData = EntityUtils.toString(response.getEntity());

			// Returning inside try still runs finally, so the client is shut down before the
			// caller gets the value.
			return responseData;
		} catch (UnsupportedEncodingException e) {

			e.printStackTrace();
		} catch (IOException e) {

			e.printStackTrace();
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
		// Reached only after a caught exception.
		return null;

	}

}
