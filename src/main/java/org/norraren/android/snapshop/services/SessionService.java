/*
 * Runs as a started background service that, on each start command, asks the web service for three
 * session settings and stores or acts on the answers. onStartCommand loads both preference stores,
 * builds the three requests and queues them together, so their responses may arrive in any order.
 * The text-limit and logout-limit answers are saved as ints. A password-expired answer sends the
 * ACTION_LOGOUT broadcast and clears the login flag. The requests are rebuilt on every start, so
 * each run uses new listeners and the email stored at that moment.
 */
package org.norraren.android.snapshop.services;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import org.json.JSONException;
import org.json.JSONObject;
import org.norraren.android.snapshop.net.RequestQueueHandler;
import org.norraren.android.snapshop.storage.AppPreferences;
import org.norraren.android.snapshop.storage.Preference;
import org.norraren.android.snapshop.util.Config;
import org.norraren.android.snapshop.util.Log;

public class SessionService extends Service {

	private static final String TAG = SessionService.class.getSimpleName();

	/**
	 * Action string of the broadcast sent when the password check reports expiry; receivers must
	 * register for this exact value.
	 */
	public static final String ACTION_LOGOUT = "action_password_expired";

	private AppPreferences mAppPreferences;
	private Preference mPreference;
	private StringRequest requestForTextLimit;
	private StringRequest requestForLogoutTimeLimit;
	private StringRequest requestForPasswordExpire;

	static Response.ErrorListener commonErrorListener = new Response.ErrorListener() {

		@Override
		public void onErrorResponse(VolleyError error) {
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		traceD("onStartCommand");
		// Preference is a process-wide singleton, so every start gets the same instance back.
		mPreference=Preference.initialize(getApplicationContext());
		mAppPreferences=new AppPreferences(getApplicationContext());
		RequestQueueHandler requestQueueHandler=RequestQueueHandler.newInstance(getApplicationContext());
		// Must run after mPreference is assigned, because building the password request reads the
		// stored email at construction time, and on the first start the field would still be null.
		initializeRequests();
		// The three requests are independent, and each listener writes only its own setting, so
		// completion order does not matter.
		requestQueueHandler.getRequestQueue().add(requestForTextLimit);
		requestQueueHandler.getRequestQueue().add(requestForLogoutTimeLimit);
		requestQueueHandler.getRequestQueue().add(requestForPasswordExpire);

		return super.onStartCommand(intent, flags, startId);
	}

	private void makeAnLogoutRequest() {
		traceD("makeAnLogutRequest");
		mAppPreferences.setLogin(false);
		Intent logoutIntent = new Intent(ACTION_LOGOUT);
		sendBroadcast(logoutIntent);
	}
	private boolean isLoginExpired()
	{
		long currentTime=System.currentTimeMillis();
		long loginActivationTime=mPreference.getLong(Preference.PRE_LOGIN_ACTIVATION_TIMESTAMP);
		long   timediff = mPreference.getInt(Preference.PRE_LOIGN_EXPIRY_IN_DAYS)*24L*60*60*1000;

		return Math.abs(currentTime-loginActivationTime)>timediff;
	}
	@Override
	public IBinder onBind(Intent intent) {
		throw new UnsupportedOperationException("Not yet implemented");
	}
	private void traceD(String message) {
		Log.d(TAG, message);
	}
	public void initializeRequests() {

		requestForTextLimit = new StringRequest(Request.Method.GET,
				Config.URL_DESC_TEXT_LIMIT,
				new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						traceD("onResponse success " + response);
						try {
							JSONObject resonseObject = new JSONObject(response);
							Preference mPreference = Preference.initialize(getApplicationContext());
							// A response without an int under "result" throws JSONException here,
							// which is caught, so the previously stored limit stays.
							mPreference.putInt(Preference.PRE_DESC_TEXT_LIMIT,
									resonseObject.getInt(Config.KEY_DESC_RESULT));
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

				},commonErrorListener);

		requestForLogoutTimeLimit=new StringRequest(Request.Method.GET,
				Config.URL_LOGOUT_TIME_LIMIT, new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {

						traceD("onResponse ForLogoutTimeLimit " + response);

						try {
							JSONObject responseObject = new JSONObject(response);
							Preference mPreference = Preference.initialize(getApplicationContext());
							// The same day count goes to both stores, the default preferences
							// through Preference and the private file through AppPreferences,
							// under one shared key name.
							mPreference.putInt(Preference.PRE_LOIGN_EXPIRY_IN_DAYS,
									responseObject.getInt(Config.KEY_RESULT));
							// the session checks of MainActivity and MetaDataActiivity read it here
							mAppPreferences.setSessionExpiry(Preference.PRE_LOIGN_EXPIRY_IN_DAYS,
									responseObject.getInt(Config.KEY_RESULT));
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}, commonErrorListener);

		// Although sent as POST, the email travels in the query string. Uri.encode escapes
		// characters such as '@' and '+', and '&' is used because the base URL already carries a
		// query.
		requestForPasswordExpire = new StringRequest(Request.Method.POST,
				Config.URL_PASSWORD_EXPIRARY_LIMIT + "&" + Config.KEY_EMAIL_ID + "="+Uri.encode(mPreference.getString(Preference.PRE_EMAIL_ID)),
				new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						traceD("onResponse PasswordExpire " + response);
						try {
							JSONObject responseObject = new JSONObject(response);
							// Only the exact string "false" logs the user out. Any other string
							// leaves the login flag alone, and a missing key throws and is caught
							// with no logout.
							if(TextUtils.equals(responseObject.getString(Config.KEY_RESULT), "false"))
							{
								// password expired: broadcast the logout and clear the login flag
								Intent logoutIntent = new Intent(ACTION_LOGOUT);
								sendBroadcast(logoutIntent);

								mAppPreferences.setLogin(false);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}, commonErrorListener);

	}

}
