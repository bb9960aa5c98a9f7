/*
 * Keeps per-user settings in a private preferences file separate from the default one used by
 * Preference, with one getter and setter per setting. Each setter commits synchronously, so the
 * value is on disk when it returns. Getters fall back to null, false or, for the session expiry, 7
 * when nothing was stored.
 */
package org.norraren.android.snapshop.storage;

import android.content.Context;
import android.content.SharedPreferences;

public class AppPreferences {

	private final String APPPREFERENCES_NAME="org.norraren.android.snapshop";

	private SharedPreferences sharedPreferences;
	private SharedPreferences.Editor editor;

	private static final String PRE_LOGIN_EXPIRY_LIMIT = Preference.PRE_LOIGN_EXPIRY_IN_DAYS;

	public AppPreferences(Context context) {

		sharedPreferences=context.getSharedPreferences(APPPREFERENCES_NAME, Context.MODE_PRIVATE);
		// One editor is created here and reused by every setter for the object's life.
		editor=sharedPreferences.edit();
	}

	public String getImagecontextpath() {
		return sharedPreferences.getString("imagecontextpath", null);
	}


	public void setImagecontextpath(String imagecontextpath) {

		editor.putString("imagecontextpath", imagecontextpath);
		editor.commit();
	}

	public boolean isLogin() {

		return sharedPreferences.getBoolean("isLogin", false);
	}
	public void setLogin(boolean isLogin)
	{
		editor.putBoolean("isLogin", isLogin);
		editor.commit();
	}

	public String getLoggedInUserID() {

		return sharedPreferences.getString("user_id", null);
	}
	public void setLoggedInUserID(String loggedInUserID)
	{
		editor.putString("user_id", loggedInUserID);
		editor.commit();
	}
	public boolean isOSIon(){
		return sharedPreferences.getBoolean("osion", false);
	}

	public void setOSIon(boolean isOSIon)
	{
		editor.putBoolean("osion", isOSIon);
		editor.commit();
	}

	public boolean isSkipChannel(){
		return sharedPreferences.getBoolean("isSkipChannel", false);
	}
	public void setSkipChannel(boolean isSkipChannel){
		editor.putBoolean("isSkipChannel", isSkipChannel);
		editor.commit();
	}
	public int getSessionExpiry(){
		return sharedPreferences.getInt(PRE_LOGIN_EXPIRY_LIMIT, 7);
	}
	/**
	 * The parameter shadows the class constant, so the value lands under whatever key the caller
	 * passes. getSessionExpiry reads it back only when that key is
	 * Preference.PRE_LOIGN_EXPIRY_IN_DAYS, which is what SessionService passes.
	 */
	public void setSessionExpiry(String PRE_LOGIN_EXPIRY_LIMIT, int sessionExpiry){
		editor.putInt(PRE_LOGIN_EXPIRY_LIMIT, sessionExpiry);
		editor.commit();
	}
}
