/*
 * Builds MainActivity, takes the service intent it started, then creates that service and sends it
 * one start command. It idles the main looper so anything the service posted reaches the activity
 * before the container's fragment is read. The screen is named from that fragment's class, and the
 * window's decor view is drawn into a bitmap.
 */
package org.norraren.android.snapshop;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.norraren.android.snapshop.fragments.LandingFragment;
import org.norraren.android.snapshop.fragments.LoginFragment;
import org.norraren.android.snapshop.services.SessionService;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start here (README): opens the launcher activity, MainActivity, under Robolectric with
 * the web service's stand-in running, runs the service it starts, prints which screen shows and
 * leaves a screenshot in target/start.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start extends AppTest {

    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent started = shadowOf(activity).getNextStartedService();
        // Flags 0 and start id 1, as for a first plain start.
        Robolectric.buildService(SessionService.class, started).create().startCommand(0, 1);
        // Without this, work the service posted would not yet have run when the screen is read.
        shadowOf(Looper.getMainLooper()).idle();
        Fragment screen = activity.getSupportFragmentManager().findFragmentById(R.id.container);
        // Any fragment other than the two known screens prints an empty name, with its class name
        // still shown.
        String name = screen instanceof LoginFragment ? "the sign-in screen" : screen instanceof LandingFragment ? "the landing screen" : "";
        System.out.println("MainActivity shows " + name + " (" + screen.getClass().getSimpleName() + ")");
        View decor = activity.getWindow().getDecorView();
        // Uses the decor view's laid-out size; NATIVE graphics mode makes the drawing produce real
        // pixels.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        FileOutputStream out = new FileOutputStream("target/start.png");
        // PNG is lossless, so the quality argument has no effect here.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Screenshot: target/start.png");
    }
}
