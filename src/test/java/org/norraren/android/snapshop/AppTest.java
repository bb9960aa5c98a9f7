/*
 * Shared base for the app's Robolectric tests. The class-level hooks start the ServiceStub once
 * for all tests of a class and stop it afterwards. Before each test, the two singletons are
 * emptied. After each test, background AsyncTasks are drained and outstanding Volley requests are
 * cancelled. Subclasses use signIn, writePicture and waitUntil to set up state and to step the
 * main looper until asynchronous answers arrive.
 */
package org.norraren.android.snapshop;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.norraren.android.snapshop.net.RequestQueueHandler;
import org.norraren.android.snapshop.storage.AppPreferences;
import org.norraren.android.snapshop.storage.Preference;
import org.norraren.android.snapshop.stub.ServiceStub;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Runs the web service's stand-in on port 443 (the hosts file points the service's host name here)
 * and gives each test fresh app singletons.
 */
@RunWith(AppTest.Runner.class)
public abstract class AppTest {

    /**
     * Gives the app httpclient's own org.apache.http classes: android-all holds older copies of a
     * few (the SSL socket factory among them), which can't open the service's HTTPS connections.
     */
    public static class Runner extends RobolectricTestRunner {
        public Runner(Class<?> testClass) throws InitializationError {
            super(testClass);
        }

        @Override
        protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
            // Classes in this package are not loaded through Robolectric's instrumenting loader,
            // so the ones on the test classpath are used.
            return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                    .doNotAcquirePackage("org.apache.http.").build();
        }
    }

    /**
     * Folder under target where the stub keeps what it stores.
     */
    protected static final File STORE = new File("target/stub-store");
    private static ServiceStub service;

    @BeforeClass
    public static void startService() throws Exception {
        service = new ServiceStub(new File("stubs/service-data.txt"), STORE);
        service.start(443);
    }

    @AfterClass
    public static void stopService() {
        service.stop();
    }

    @Before
    public void resetSingletons() throws Exception {
        // Each singleton's static field named instance is set to null, so the next use builds a
        // new object for this test's application rather than one from an earlier test.
        for (Class<?> c : new Class<?>[] {Preference.class, RequestQueueHandler.class}) {
            Field instance = c.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    /**
     * Lets the test's AsyncTasks answer within it and drops its Volley requests: the next test
     * shares the main looper, where a late answer would act on this test's screens.
     */
    @After
    public void finishRequests() throws Exception {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // Counts consecutive rounds in which the pool has no active or queued task, and resets the
        // count on any activity. It stops after 5 quiet rounds, about 100 ms, or after 500 rounds
        // at most.
        for (int i = 0, quiet = 0; i < 500 && quiet < 5; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            quiet = pool.getActiveCount() == 0 && pool.getQueue().isEmpty() ? quiet + 1 : 0;
            Thread.sleep(20);
        }
        // Read through reflection rather than newInstance, so a test that never made a queue does
        // not get one created here.
        Field instance = RequestQueueHandler.class.getDeclaredField("instance");
        instance.setAccessible(true);
        RequestQueueHandler queue = (RequestQueueHandler) instance.get(null);
        if (queue != null) {
            // A filter that accepts every request cancels all requests still queued or in flight.
            queue.getRequestQueue().cancelAll(request -> true);
        }
    }

    /** Signs user 11 in as LoginFragment does, at the given login time. */
    protected static void signIn(long loginTime) {
        AppPreferences appPreferences = new AppPreferences(RuntimeEnvironment.getApplication());
        // The login flag, user id "11" and the login timestamp together make up the signed-in
        // state.
        appPreferences.setLogin(true);
        appPreferences.setLoggedInUserID("11");
        Preference.initialize(RuntimeEnvironment.getApplication())
                .putLong(Preference.PRE_LOGIN_ACTIVATION_TIMESTAMP, loginTime);
    }

    /** Writes a JPEG picture of the given size, as a camera or gallery would. */
    protected static void writePicture(File file, int width, int height) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // An opaque solid colour; only the size matters to the code under test.
        bitmap.eraseColor(0xFF336699);
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
    }

    /** Runs the main looper, where AsyncTask and Volley answer, until the condition holds. */
    protected static void waitUntil(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500; i++) {
            // The looper is idled before each check so the condition sees what queued callbacks
            // did. This is up to 500 rounds of 20 ms, then the test fails. With a condition of ()
            // -> true, it simply runs the looper once.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out");
    }
}
