/*
 * Reports whether any network is connected or connecting, either as an instance method using a
 * stored Context or as a static method taking one. Both ask the system ConnectivityManager for the
 * active NetworkInfo.
 */
package org.norraren.android.snapshop.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * This is a simple utility Class to check the whether the device is connected
 * to network or not.
 * 
 */
public class ConnectionDetector {

	/**
	 * Kept for the instance check; each call uses this same object.
	 */
	private Context _context;

	/**
	 * Constructor of the {@code ConnectionDetector} Class.
	 * 
	 * @param context
	 *            - The Context of the current Application to be Access for the
	 *            Service.
	 */
	public ConnectionDetector(Context context) {
		this._context = context;
	}

	/**
	 * This Method {@code isConnectedToInternet} used to check whether the
	 * Internet service is available or not.<br/>
	 * if the internet services are available this method returns true or it
	 * returns false. <br />
	 * Make sure you have included the Permission Names
	 * ACCESS_NETWORK_STATE(android.permission)<br/>
	 * to the AndroidManifest.xml file.
	 * 
	 * @return : Whether the Internet is Enable or not.
	 */
	public boolean isConnectedToInternet() {
		ConnectivityManager connectivityManager = (ConnectivityManager) _context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo returns null when no network is active, which the null check turns
		// into false.
		NetworkInfo info = connectivityManager.getActiveNetworkInfo();
		// Connecting counts as connected, so true can come before traffic can flow.
		return (info != null && info.isConnectedOrConnecting());
	}

	/**
	 * This Method isConnectedToInternet is a Static Method used to check
	 * whether the Internet service is available or not. <br />
	 * If the internet service are available this method will return TRUE or it
	 * will return FALSE.<br />
	 * Make sure you have included the android.permission to the
	 * AndroidManifest.xml file. ACCESS_NETWORK_STATE(android.permission)<br/>
	 * 
	 * @param context
	 *            : The Context of the current Application to be Access for the
	 *            Service.
	 * @return : whether the Internet is Enable or not.
	 * @throws NullPointerException
	 */
	public static boolean isConnectedToInternet(Context context)
			throws NullPointerException {
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Same check as the instance method; a null context makes the getSystemService call throw
		// NullPointerException.
		NetworkInfo info = connectivityManager.getActiveNetworkInfo();
		return (info != null && info.isConnectedOrConnecting());
	}

}
