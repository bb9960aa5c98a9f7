/*
 * Drives SessionService and MainActivity under Robolectric to check how a login ages out. The
 * limits the service stores replace the default expiry. A login older than the limit ends in a
 * single alert dialog and the login screen. The same check runs again on resume. When the
 * service's password check reports expiry, the user is logged out and another open activity is
 * closed in favour of MainActivity. Tests that rely on the service's limits call runService first;
 * without it the activity judges the login by the default limit.
 */
package org.norraren.android.snapshop.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.norraren.android.snapshop.AppTest;
import org.norraren.android.snapshop.MainActivity;
import org.norraren.android.snapshop.MetaDataActiivity;
import org.norraren.android.snapshop.R;
import org.norraren.android.snapshop.fragments.LandingFragment;
import org.norraren.android.snapshop.fragments.LoginFragment;
import org.norraren.android.snapshop.storage.AppPreferences;
import org.norraren.android.snapshop.storage.Preference;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class SessionServiceTest extends AppTest {

    /**
     * One day in milliseconds, as MainActivity reckons it, so ages such as 10 * DAY match the
     * app's own arithmetic.
     */
    private static final long DAY = MainActivity.DAY_TO_MILLI;

    private final Application app = RuntimeEnvironment.getApplication();

    /** Runs the service that MainActivity starts, as the host would, until the limits are stored. */
    private void runService() throws Exception {
        Robolectric.buildService(SessionService.class, new Intent(app, SessionService.class)).create().startCommand(0, 1);
        // The helper polls until both preferences are non-zero, treating 0 as not yet stored, so
        // the tests read the service's limits and not whatever was there before.
        waitUntil(() -> Preference.initialize(app).getInt(Preference.PRE_LOIGN_EXPIRY_IN_DAYS) != 0
                && Preference.initialize(app).getInt(Preference.PRE_DESC_TEXT_LIMIT) != 0);
    }

    /**
     * The tests check the fragment now in R.id.container to tell the landing screen from the login
     * screen.
     */
    private Object screenOf(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    @Test
    public void theServicesLimitsAreStoredAndTheLogoutLimitIsChecked() throws Exception {
        runService();
        assertEquals(150, Preference.initialize(app).getInt(Preference.PRE_DESC_TEXT_LIMIT));
        // getSessionExpiry is expected to give the service's 30, not the default, once runService
        // has finished.
        assertEquals(30, new AppPreferences(app).getSessionExpiry());
        // older than the default of 7 days, within the service's 30
        signIn(System.currentTimeMillis() - 10 * DAY);
        // A 10-day-old login is inside the 30-day limit, so setup keeps the landing screen and
        // raises no dialog.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(screenOf(activity) instanceof LandingFragment);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() == null);
    }

    @Test
    public void aLoginOlderThanTheLimitShowsLoginExpired() throws Exception {
        runService();
        // 31 days is one past the 30-day limit, so setup must log out, with exactly one dialog,
        // the login screen and isLogin false.
        signIn(System.currentTimeMillis() - 31 * DAY);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals(1, ShadowAlertDialog.getShownDialogs().size());
        assertTrue(screenOf(activity) instanceof LoginFragment);
        assertFalse(new AppPreferences(app).isLogin());
    }

    @Test
    public void aLoginThatExpiresWhileAwayIsCaughtOnResume() throws Exception {
        // runService is not called here, so the default limit applies, and the login is fresh when
        // setup runs.
        signIn(System.currentTimeMillis());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(screenOf(controller.get()) instanceof LandingFragment);
        controller.pause();
        // Backdating the activation by 8 days while paused puts it past the default 7, so only the
        // check on resume can catch it.
        Preference.initialize(app).putLong(Preference.PRE_LOGIN_ACTIVATION_TIMESTAMP, System.currentTimeMillis() - 8 * DAY);
        controller.resume();
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(screenOf(controller.get()) instanceof LoginFragment);
    }

    @Test
    public void anExpiredPasswordLogsOut() throws Exception {
        signIn(System.currentTimeMillis());
        // This is set before runService, because the logout this test expects follows from the
        // service's password check for the signed-in user.
        Preference.initialize(app).putString(Preference.PRE_EMAIL_ID, "carl@shelfsnaps.example");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A second activity is opened so the test can see that logout finishes it and starts
        // MainActivity in its place.
        MetaDataActiivity metaData = Robolectric.buildActivity(MetaDataActiivity.class).setup().get();
        runService();
        // The logout reaches MainActivity only after the service answers, so the test waits for
        // the login screen instead of asserting at once.
        waitUntil(() -> screenOf(main) instanceof LoginFragment);
        assertFalse(new AppPreferences(app).isLogin());
        assertTrue(metaData.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(metaData).getNextStartedActivity().getComponent().getClassName());
    }
}
