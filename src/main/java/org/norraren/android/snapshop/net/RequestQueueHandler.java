/*
 * Creates one process-wide instance on the first newInstance call, wrapping a Volley queue; later
 * calls return it whatever context they pass. Tests clear the field named instance by reflection,
 * so that name matters.
 */
package org.norraren.android.snapshop.net;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * Holds the app's one Volley request queue.
 */
public class RequestQueueHandler {

	private static RequestQueueHandler instance;

	private RequestQueue mRequestQueue;

	private RequestQueueHandler(Context context) {
		// The application context is used so the queue does not hold the calling activity.
		mRequestQueue = Volley.newRequestQueue(context.getApplicationContext());
	}

	public static synchronized RequestQueueHandler newInstance(Context context) {
		if (instance == null) {
			instance = new RequestQueueHandler(context);
		}
		return instance;
	}

	public RequestQueue getRequestQueue() {
		return mRequestQueue;
	}
}
