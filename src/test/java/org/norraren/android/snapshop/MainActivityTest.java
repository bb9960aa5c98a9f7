package org.norraren.android.snapshop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.norraren.android.snapshop.fragments.LoginFragment;
import org.norraren.android.snapshop.services.SessionService;
import org.robolectric.Robolectric;

public class MainActivityTest extends AppTest {

    @Test
    public void withNoLoginTheSignInScreenShowsAndTheSessionServiceStarts() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof LoginFragment);
        assertEquals(SessionService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());
    }
}
