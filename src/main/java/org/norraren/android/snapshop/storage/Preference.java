/*
 * Wraps the app's default shared preferences as a lazily created singleton with typed getters and
 * committing setters. The preferences and editor live in static fields, so all callers share one
 * editor, and initialize must be called before any getter or setter. Missing keys read as null for
 * strings and 0 for numbers, unless a default is passed.
 */
package org.norraren.android.snapshop.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.norraren.android.snapshop.util.Log;

public class Preference  {
	public static final String PRE_DESC_TEXT_LIMIT = "desc_text_limit";
	public static final String PRE_LOGIN_ACTIVATION_TIMESTAMP = "login_activation_timestamp";
	public static final String PRE_LOIGN_EXPIRY_IN_DAYS ="loign_expiry_in_days";
	public static final String PRE_EMAIL_ID = "email_id";
	static SharedPreferences myPreference;
	static SharedPreferences.Editor myPreferenceEditor;
	static Preference instance = null;

	protected Preference (Context context)
	{
		myPreference = PreferenceManager
				.getDefaultSharedPreferences(context);
		myPreferenceEditor = myPreference.edit();
	}
	/**
	 * Creates the instance only on the first call. Later calls ignore their context and return the
	 * same object.
	 */
	public static Preference initialize(Context context)
	{
		if(instance == null)
		{
			instance = new Preference(context);
		}
		return instance;
	}

	public String getString(String key)
	{
		String value = myPreference.getString(key, null);
		return value;
	}


	public Long getLong(String key)
	{
		Long value = myPreference.getLong(key, 0);
		return value;
	}

	public int getInt(String key)
	{
		int value = myPreference.getInt(key, 0);
		return value;
	}

	public String getString(String key, String defaultString)
	{
		String value = myPreference.getString(key, defaultString);
		return value;
	}


	public Long getLong(String key, Long defaultValue)
	{
		Long value = myPreference.getLong(key, defaultValue);
		return value;
	}

	public int getInt(String key, int defaultValue)
	{
		int value = myPreference.getInt(key, defaultValue);
		return value;
	}

	public void putString(String key, String val)
	{
		myPreferenceEditor.putString(key, val);
		myPreferenceEditor.commit();
	}

	/**
	 * Logs the key and value before committing, and the commit is synchronous like the other
	 * setters.
	 */
	public void putLong(String key, Long longValue)
	{
		myPreferenceEditor.putLong(key, longValue);
		Log.d(key, longValue+"");
		myPreferenceEditor.commit();
	}

	public void putInt(String key, int intValue)
	{
		myPreferenceEditor.putInt(key, intValue);
		myPreferenceEditor.commit();
	}

}
