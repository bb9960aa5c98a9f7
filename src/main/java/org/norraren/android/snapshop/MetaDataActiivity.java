/*
 * Shows MetaDataFragment in the shared activity_main container and closes itself when the login
 * session ends. onCreate adds the fragment under the "metadatafragment" tag on a fresh start,
 * starts SessionService and registers for the "action_password_expired" broadcast. That broadcast
 * closes this screen and opens MainActivity. onResume closes the screen once the time since the
 * stored login timestamp passes the allowed number of days. Back first pops fragments pushed
 * through changeFragmentScreen.
 */
package org.norraren.android.snapshop;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;

import com.android.volley.toolbox.StringRequest;

import org.norraren.android.snapshop.fragments.MetaDataFragment;
import org.norraren.android.snapshop.interfaces.OnFragmentHandler;
import org.norraren.android.snapshop.services.SessionService;
import org.norraren.android.snapshop.storage.AppPreferences;
import org.norraren.android.snapshop.storage.Preference;

public class MetaDataActiivity extends FragmentActivity implements
        OnFragmentHandler {

    StringRequest requestForPasswordExpire;
    Preference mPreference;
    /**
     * Checked before building a new dialog and dismissed in onStop, so a showing dialog isn't left
     * over a stopped screen.
     */
    private AlertDialog sessionExpiredDialog;
    AppPreferences mAppPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPreference = Preference.initialize(getApplicationContext());
        mAppPreferences = new AppPreferences(getApplicationContext());
        setContentView(R.layout.activity_main);
        // Only a fresh start adds the fragment; after recreation the fragment manager restores the
        // tagged one.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.container, new MetaDataFragment(), "metadatafragment")
                    .commit();
        }
        startService(new Intent(this, SessionService.class));
        // Same broadcast as MainActivity. Here it closes this screen and reopens MainActivity,
        // which then shows the login flow. onDestroy unregisters it.
        IntentFilter intentFilter = new IntentFilter("action_password_expired");
        registerReceiver(logoutReceiver, intentFilter);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Each push made through changeFragmentScreen with a back-stack entry is popped one at a
        // time; only when none remain does the default behaviour close the activity.
        FragmentManager fm = getSupportFragmentManager();
        if (fm.getBackStackEntryCount() > 0) {
            Log.i("MainActivity", "popping backstack");
            fm.popBackStack();
        } else {
            Log.i("MainActivity", "nothing on backstack, calling super");
            super.onBackPressed();
        }
    }

    @Override
    public boolean changeFragmentScreen(Fragment target_fragment, boolean isAddTostack) {
        traceD("meta data screen called");
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().
                beginTransaction();
        if (isAddTostack) {
            fragmentTransaction.add(R.id.container, target_fragment);
            fragmentTransaction.addToBackStack(null);
        } else {
            fragmentTransaction.replace(R.id.container, target_fragment);
        }
        fragmentTransaction.commit();
        return false;
    }

    private void traceD(String msg) {
        Log.d(MetaDataActiivity.class.getSimpleName(), msg);
    }

    BroadcastReceiver logoutReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finishAndStartLoginActivity();
        }
    };

    public void finishAndStartLoginActivity() {
        // finish only schedules this activity's removal, so starting MainActivity right after it
        // still works from this context.
        finish();
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
    }

    @Override
    protected void onResume() {
        if (isSessionExpired()){
            // Only closes this screen, with no dialog and no new activity; super.onResume still
            // runs because finish doesn't stop the current callback.
            finish();
        }
        super.onResume();
    }

    /**
     * Takes the absolute difference between now and the stored timestamp, so a timestamp in the
     * future expires too. With an expiry of 1, the limit is 86,400,000 ms, and a timestamp 2 days
     * ahead (172,800,000 ms away) counts as expired.
     */
    public boolean isSessionExpired() {
        traceD(" Session Expired : " + (Math.abs(System.currentTimeMillis() - mPreference.getLong("login_activation_timestamp")) > mAppPreferences.getSessionExpiry() * MainActivity.DAY_TO_MILLI));
        return (Math.abs(System.currentTimeMillis() - mPreference.getLong("login_activation_timestamp")) > mAppPreferences.getSessionExpiry() * MainActivity.DAY_TO_MILLI);
    }

    private void showSessionExpiredDialog() {
        // Pressing Ok closes this activity; title and message come from string resources.
        if (sessionExpiredDialog == null || !sessionExpiredDialog.isShowing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.title_session_expired);
            builder.setMessage(R.string.msg_session_expired);
            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
            sessionExpiredDialog = builder.create();
            builder.show();
        }
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate.
        unregisterReceiver(logoutReceiver);
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        if (sessionExpiredDialog != null && sessionExpiredDialog.isShowing()) {
            sessionExpiredDialog.dismiss();
        }
        super.onStop();
    }
}
