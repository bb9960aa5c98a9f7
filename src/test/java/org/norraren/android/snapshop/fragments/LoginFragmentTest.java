/*
 * Tests the sign-in screen of MainActivity end to end. Each test builds a fresh activity, fills
 * and submits the sign-in form through submit, then waits for the answer to appear as a screen
 * change, a toast, a field error or a dialog. screen() reports which fragment is showing, and
 * AppPreferences and Preference reveal whether a login was stored. The tests therefore depend on
 * the same view ids and preference keys that the login code uses. When a test stops the service,
 * it restarts it in a finally block so that later tests find it running.
 */
package org.norraren.android.snapshop.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.app.Fragment;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;

import org.junit.Test;
import org.norraren.android.snapshop.AppTest;
import org.norraren.android.snapshop.MainActivity;
import org.norraren.android.snapshop.R;
import org.norraren.android.snapshop.storage.AppPreferences;
import org.norraren.android.snapshop.storage.Preference;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class LoginFragmentTest extends AppTest {

    /**
     * Replaced by every submit call and by forgotPasswordShowsItsPage, so each test reads the
     * views and preferences of the activity it built last.
     */
    private MainActivity activity;

    /**
     * Starts a new MainActivity, so nothing typed in an earlier call carries over. Sign-in is
     * clicked before the fields are looked up, because they are expected on the screen that click
     * opens. Done then submits, and any service answer arrives later, which is why callers wait
     * instead of asserting at once.
     */
    private void submit(String email, String password) {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.btn_sigIn).performClick();
        ((EditText) activity.findViewById(R.id.ev_email)).setText(email);
        ((EditText) activity.findViewById(R.id.ev_pwd)).setText(password);
        activity.findViewById(R.id.btn_done).performClick();
    }

    /**
     * Returns whichever fragment holds R.id.container, or null if there is none. The tests use its
     * type to tell the login, landing and web-view screens apart.
     */
    private Fragment screen() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    @Test
    public void signingInOpensTheLandingScreenAndStoresTheLogin() throws Exception {
        // the password's non-Latin letter reaches the service as typed (UTF-8)
        submit("anna@shelfsnaps.example", "anna-pässword");
        // The landing screen appears only after the service answers, so the test polls for it
        // before reading the stored login. The stored user ID 11 is what the service returns for
        // this account, and the activation timestamp must be positive.
        waitUntil(() -> screen() instanceof LandingFragment);
        AppPreferences appPreferences = new AppPreferences(activity);
        assertTrue(appPreferences.isLogin());
        assertEquals("11", appPreferences.getLoggedInUserID());
        assertTrue(Preference.initialize(activity).getLong(Preference.PRE_LOGIN_ACTIVATION_TIMESTAMP) > 0);
    }

    @Test
    public void aWrongPasswordShowsTheServicesMessage() throws Exception {
        submit("anna@shelfsnaps.example", "wrong");
        // The toast carries the service's own message text, not an app string. The login screen
        // stays and no login is stored.
        waitUntil(() -> "Invalid username or password".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(screen() instanceof LoginFragment);
        assertTrue(!new AppPreferences(activity).isLogin());
    }

    @Test
    public void anUnreachableServiceOrALostNetworkIsReportedOnce() throws Exception {
        // Restarting in finally keeps a failed wait from leaving the service down for later tests.
        stopService();
        try {
            submit("anna@shelfsnaps.example", "anna-pässword");
            waitUntil(() -> activity.getString(R.string.error_received_response).equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            startService();
        }
        // Clears the recorded toasts so that the count below sees only the toasts from the second
        // sign-in.
        ShadowToast.reset();
        // the network goes while the expiry check is under way: the sign-in says so, once
        submit("anna@shelfsnaps.example", "anna-pässword");
        // Dropping the network right after submit, while the request is in flight, must yield
        // exactly one no-connection toast, not one per failing step. The count of 1 pins that.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        waitUntil(() -> ShadowToast.shownToastCount() > 0);
        assertEquals(activity.getString(R.string.no_internet_connection), ShadowToast.getTextOfLatestToast());
        assertEquals(1, ShadowToast.shownToastCount());
        assertTrue(screen() instanceof LoginFragment);
    }

    @Test
    public void aRefusedFormSendsNoRequest() {
        // Every refusal below must stop before any request. An empty email gets the required
        // error, a malformed one gets the invalid-email error, and a valid one with no network
        // gets only the no-connection toast. Since no sign-in ran, no email is stored in
        // Preference.
        submit("", "anna-pass");
        EditText email = activity.findViewById(R.id.ev_email);
        assertEquals(activity.getString(R.string.error_field_required), email.getError().toString());
        email.setText("anna.shelfsnaps.example");
        activity.findViewById(R.id.btn_done).performClick();
        assertEquals(activity.getString(R.string.error_invalid_email), email.getError().toString());
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        email.setText("anna@shelfsnaps.example");
        activity.findViewById(R.id.btn_done).performClick();
        assertEquals(activity.getString(R.string.no_internet_connection), ShadowToast.getTextOfLatestToast());
        assertNull(Preference.initialize(activity).getString(Preference.PRE_EMAIL_ID));
    }

    @Test
    public void anExpiredPasswordShowsTheDialogWhoseLinkOpensTheBrowser() throws Exception {
        // The answer for this account reports an expired password, which opens a dialog instead of
        // signing in. Its reset link must start an ACTION_VIEW intent carrying the reset URL
        // string, and no login is stored.
        submit("carl@shelfsnaps.example", "carl-pass");
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.findViewById(R.id.tv_reset_password).performClick();
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(activity.getString(R.string.reset_password_url), browser.getDataString());
        assertTrue(!new AppPreferences(activity).isLogin());
    }

    @Test
    public void forgotPasswordShowsItsPage() {
        // No request is involved here, so the pending fragment transaction is run directly instead
        // of waited for. The new page's first child is the WebView, whose last loaded URL must be
        // the forgot-password address.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.btn_sigIn).performClick();
        activity.findViewById(R.id.forgot_pwd_button).performClick();
        activity.getSupportFragmentManager().executePendingTransactions();
        Fragment page = screen();
        assertTrue(page instanceof WebViewCtrlFragment);
        assertEquals(activity.getString(R.string.forgot_password_weburl),
                shadowOf((WebView) ((ViewGroup) page.getView()).getChildAt(0)).getLastLoadedUrl());
    }
}
