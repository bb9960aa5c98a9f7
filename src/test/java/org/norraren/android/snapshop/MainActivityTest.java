package org.norraren.android.snapshop;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.norraren.android.snapshop.fragments.LoginFragment;
import org.robolectric.Robolectric;

public class MainActivityTest extends AppTest {

    @Test
    public void withNoLoginTheSignInScreenShows() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof LoginFragment);
    }
}
