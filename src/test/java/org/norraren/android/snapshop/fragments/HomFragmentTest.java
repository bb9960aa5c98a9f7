/*
 * Puts HomFragment into a signed-in MainActivity and clicks its three buttons. The photo button
 * opens MediaStoreFragment, whose camera result stores the photo path and starts
 * MetaDataActiivity. The snapshots button shows WebViewCtrlFragment loading the snapshots URL. The
 * logout button clears the login flag and shows the sign-in screen.
 */
package org.norraren.android.snapshop.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.File;

import org.junit.Test;
import org.norraren.android.snapshop.AppTest;
import org.norraren.android.snapshop.MainActivity;
import org.norraren.android.snapshop.MetaDataActiivity;
import org.norraren.android.snapshop.R;
import org.norraren.android.snapshop.storage.AppPreferences;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** HomFragment, which no path of the app opens, shown in MainActivity through changeFragmentScreen. */
public class HomFragmentTest extends AppTest {

    private MainActivity main;

    private void openHome() {
        signIn(System.currentTimeMillis());
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.changeFragmentScreen(new HomFragment(), false);
        // Runs the transaction now so HomFragment's views exist before they are clicked.
        main.getSupportFragmentManager().executePendingTransactions();
    }

    private Fragment screen() {
        return main.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    @Test
    public void aPhotoTakenThroughMediaStoreGoesToTheMetadataScreen() throws Exception {
        // The camera feature is turned on before the screen opens, so the photo button has a
        // camera to use.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        openHome();
        main.findViewById(R.id.iv_takeaphoto).performClick();
        main.getSupportFragmentManager().executePendingTransactions();
        assertTrue(screen() instanceof MediaStoreFragment);
        // A fragment's startActivityForResult goes through its host activity, so the camera intent
        // is recorded on main.
        IntentForResult camera = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Writes a 640x640 JPEG where the camera would have, at the path given in EXTRA_OUTPUT.
        writePicture(new File(output.getPath()), 640, 640);
        // Clears the camera start so the next started activity read below is the one triggered by
        // the result.
        shadowOf(main).clearNextStartedActivities();
        // The result is matched by the camera intent, so it reaches the fragment's
        // onActivityResult without decoding request codes.
        shadowOf(main).receiveResult(camera.intent, Activity.RESULT_OK, new Intent());
        assertEquals(output.getPath(), new AppPreferences(main).getImagecontextpath());
        assertEquals(MetaDataActiivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void viewSnapshotsShowsTheirPage() {
        openHome();
        main.findViewById(R.id.iv_viewsnapShot).performClick();
        main.getSupportFragmentManager().executePendingTransactions();
        assertTrue(screen() instanceof WebViewCtrlFragment);
        // The fragment's view is a ViewGroup wrapping the WebView that onCreateView returned,
        // hence child 0.
        assertEquals(main.getString(R.string.view_snapshop_weburl),
                shadowOf((WebView) ((ViewGroup) screen().getView()).getChildAt(0)).getLastLoadedUrl());
    }

    @Test
    public void logOutShowsTheSignInScreen() {
        openHome();
        main.findViewById(R.id.tv_logout).performClick();
        main.getSupportFragmentManager().executePendingTransactions();
        assertFalse(new AppPreferences(main).isLogin());
        assertTrue(screen() instanceof LoginFragment);
    }
}
