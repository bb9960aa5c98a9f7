/*
 * Logs when the application is created and offers traceD, which writes debug messages under the
 * "Application" tag through the app's Log class.
 */
package org.norraren.android.snapshop;

import android.app.Application;

import org.norraren.android.snapshop.util.Log;

public class MyApplication extends Application {
    @Override
    public void onCreate() {
        Log.d("Application ", "onCreate method");
        super.onCreate();
    }

    public void traceD(String message) {
        Log.d("Application", message);
    }
}
