/*
 * Static pass-throughs to android.util.Log at debug and error level, with the same tag and message
 * arguments.
 */
package org.norraren.android.snapshop.util;

/**
 * The app's own log calls, handed on to android.util.Log.
 */
public class Log {

	public static void d(String tag, String msg) {
		android.util.Log.d(tag, msg);
	}

	public static void e(String tag, String msg) {
		android.util.Log.e(tag, msg);
	}
}
