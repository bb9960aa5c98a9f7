/*
 * Starts MainActivity with no stored login. It checks that the container holds LoginFragment and
 * that the first service it started is SessionService. It also checks that once the activity is
 * destroyed, no receiver remains for SessionService.ACTION_LOGOUT.
 */
package org.norraren.android.snapshop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.norraren.android.snapshop.fragments.LoginFragment;
import org.norraren.android.snapshop.services.SessionService;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class MainActivityTest extends AppTest {

    @Test
    public void withNoLoginTheSignInScreenShowsAndTheSessionServiceStarts() {
        // setup() carries the activity through create, start and resume, so the first fragment is
        // already attached.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof LoginFragment);
        assertEquals(SessionService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void aClosedMainActivityNoLongerListensForTheLogout() {
        Robolectric.buildActivity(MainActivity.class).setup().destroy();
        // An empty list means nothing registered for the logout action survives the activity's
        // destruction.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication())
                .getReceiversForIntent(new Intent(SessionService.ACTION_LOGOUT)).isEmpty());
    }
}
