/*
 * Drives LandingFragment inside a signed-in MainActivity through the camera, the gallery,
 * cropping, the snapshots link and logout. Camera and gallery apps are registered as resolve
 * infos, and their results are delivered by hand. Pictures are JPEGs written at chosen sizes:
 * Gallery serves them by their file name, and the camera gets one written to its EXTRA_OUTPUT
 * path. Each test asserts which activity comes next and with what path or size.
 */
package org.norraren.android.snapshop.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.widget.ImageView;

import java.io.File;
import java.io.IOException;

import org.junit.Test;
import org.norraren.android.snapshop.AppTest;
import org.norraren.android.snapshop.CropImage;
import org.norraren.android.snapshop.MainActivity;
import org.norraren.android.snapshop.MetaDataActiivity;
import org.norraren.android.snapshop.R;
import org.norraren.android.snapshop.storage.AppPreferences;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

/** The camera and the gallery are stood in for: a resolving activity, and pictures of given sizes. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LandingFragmentTest extends AppTest {

    /**
     * Toast text for both a small photo and a small picked picture; the tests compare it exactly.
     */
    private static final String TOO_SMALL = "Selected image dimensions are too small. We recommend uploading images with dimensions greater than 640x640 pixels.";

    /** The gallery's content provider: serves the picture files of the test's folder. */
    public static class Gallery extends ContentProvider {
        static File dir() {
            // The cache folder is where pick writes its pictures and where Gallery reads them
            // from, so both sides must use this method.
            return RuntimeEnvironment.getApplication().getCacheDir();
        }

        @Override public boolean onCreate() { return true; }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // A name starting with "nopath" gets a cursor with no DATA column and no rows, so the
            // picture can only be reached through openFile.
            if (uri.getLastPathSegment().startsWith("nopath")) {
                return new MatrixCursor(new String[] {MediaStore.Images.Media.DISPLAY_NAME});
            }
            MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
            // Every other URI gets one row whose DATA is the file's path in dir(), whether or not
            // the file exists.
            cursor.addRow(new Object[] {new File(dir(), uri.getLastPathSegment()).getPath()});
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            // Opens the file named by the URI's last segment, read only.
            return ParcelFileDescriptor.open(new File(dir(), uri.getLastPathSegment()), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override public String getType(Uri uri) { return "image/jpeg"; }
        /**
         * Writes are no-ops; the tests only read from the gallery.
         */
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /**
     * Without a registered resolve info the intent matches no activity, which is how the no-camera
     * case arises.
     */
    private static void install(Intent intent, String app) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = app;
        info.activityInfo.name = app + ".Main";
        // Registered on the package manager of the test's application, so it lasts only for that
        // test.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    static MainActivity signedInMain() {
        signIn(System.currentTimeMillis());
        // Signed in, MainActivity shows LandingFragment in its container.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Takes a photo of the given size with the camera app, as MainActivity hears back from it. */
    static IntentForResult takePhoto(MainActivity main, int width, int height) throws IOException {
        // Registered before the click, so this time the camera intent resolves.
        install(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), "com.example.camera");
        main.findViewById(R.id.iv_takeaphoto).performClick();
        IntentForResult camera = shadowOf(main).getNextStartedActivityForResult();
        // Cleared so the value returned below is what the result triggered, not the camera start
        // again.
        shadowOf(main).clearNextStartedActivities();
        // The camera must be started with CAMERA_CAPTURE_IMAGE_REQUEST_CODE, or the result would
        // be routed elsewhere.
        assertEquals(LandingFragment.CAMERA_CAPTURE_IMAGE_REQUEST_CODE, camera.requestCode);
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Writes the picture where the camera would have, at the path given in EXTRA_OUTPUT.
        writePicture(new File(output.getPath()), width, height);
        shadowOf(main).receiveResult(camera.intent, Activity.RESULT_OK, new Intent());
        // Null when the result started nothing for a result, as with a photo that is too small.
        return shadowOf(main).getNextStartedActivityForResult();
    }

    @Test
    public void aPhotoIsCroppedAndHandedOnToTheMetadataScreen() throws Exception {
        MainActivity main = signedInMain();
        // A 1000x800 photo is large enough to go to cropping rather than straight to the form.
        IntentForResult crop = takePhoto(main, 1000, 800);
        assertEquals(LandingFragment.CROP_FROM_CAMERA, crop.requestCode);
        assertEquals(CropImage.class.getName(), crop.intent.getComponent().getClassName());

        // CropImage is built with the intent LandingFragment prepared, so it reads the same path
        // and output extras.
        CropImage cropImage = Robolectric.buildActivity(CropImage.class, crop.intent).setup().get();
        cropImage.findViewById(R.id.btn_crop_save).performClick();
        Intent cropped = shadowOf(cropImage).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(cropImage).getResultCode());
        String path = cropped.getStringExtra("image-path");
        Bitmap picture = BitmapFactory.decodeFile(path);
        // The saved picture is exactly outputX by outputY, so 640x640 means the crop asked for
        // that size. From 1000x800, CropImage cuts the centred 800x800 at x 100 and scales it
        // down.
        assertEquals(640, picture.getWidth());
        assertEquals(640, picture.getHeight());

        // Handing CropImage's result back makes MainActivity store the cropped path and start the
        // form.
        shadowOf(main).receiveResult(crop.intent, Activity.RESULT_OK, cropped);
        assertEquals(path, new AppPreferences(main).getImagecontextpath());
        assertEquals(MetaDataActiivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aSmallPhotoOrNoCameraGivesAToast() throws Exception {
        MainActivity main = signedInMain();
        // No camera is registered yet, so the click only gives the toast.
        main.findViewById(R.id.iv_takeaphoto).performClick();
        assertEquals("Sorry, Can not open camera app ", ShadowToast.getTextOfLatestToast());
        // 639 wide is one pixel under the 640 that a later pick accepts, so no crop starts (null)
        // and the size toast shows.
        assertNull(takePhoto(main, 639, 800));
        assertEquals(TOO_SMALL, ShadowToast.getTextOfLatestToast());
    }

    /** Picks a picture of the given size from the gallery and waits until MainActivity routed it. */
    private static Intent pick(MainActivity main, String name, int width, int height) throws Exception {
        writePicture(new File(Gallery.dir(), name), width, height);
        install(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), "com.example.gallery");
        // Resetting the toasts lets shownToastCount below count only toasts from this pick.
        ShadowToast.reset();
        main.findViewById(R.id.iv_uploadaphoto).performClick();
        IntentForResult gallery = shadowOf(main).getNextStartedActivityForResult();
        shadowOf(main).clearNextStartedActivities();
        assertEquals(LandingFragment.PICK_FROM_FILE, gallery.requestCode);
        // The authority gallery.test is where the test registers Gallery, so this URI is served by
        // it.
        shadowOf(main).receiveResult(gallery.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://gallery.test/" + name)));
        // An array lets the lambda keep the intent it found.
        Intent[] next = new Intent[1];
        // Routing answers through the main looper, so this polls until either an activity start or
        // a toast appears.
        waitUntil(() -> (next[0] = shadowOf(main).getNextStartedActivity()) != null || ShadowToast.shownToastCount() > 0);
        // Null when a toast ended the pick instead.
        return next[0];
    }

    @Test
    public void aPickedPictureIsRoutedBySize() throws Exception {
        // Registers Gallery under the authority the picked URIs use.
        Robolectric.setupContentProvider(Gallery.class, "gallery.test");
        MainActivity main = signedInMain();
        // 640x640 meets the minimum without cropping and goes straight to the form.
        Intent next = pick(main, "square.jpg", 640, 640);
        assertEquals(MetaDataActiivity.class.getName(), next.getComponent().getClassName());
        String copy = new AppPreferences(main).getImagecontextpath();
        // The picked picture is copied to a file named TEMP_PHOTO_FILE_NAME, and that copy's path
        // is what gets stored.
        assertEquals(MainActivity.TEMP_PHOTO_FILE_NAME, new File(copy).getName());
        assertEquals(640, BitmapFactory.decodeFile(copy).getWidth());
        // a gallery that gives no file path
        next = pick(main, "nopath.jpg", 640, 640);
        // Without a DATA path, the picture is still read through the provider and routed the same
        // way.
        assertEquals(MetaDataActiivity.class.getName(), next.getComponent().getClassName());

        next = pick(main, "large.jpg", 800, 900);
        // 800x900 needs cropping; CropImage is started with the copy's path, the same file as the
        // earlier copy, so it loads by path.
        assertEquals(CropImage.class.getName(), next.getComponent().getClassName());
        assertEquals(copy, next.getStringExtra("image-path"));

        // 300x300 is below the minimum, so nothing starts and only the toast shows.
        assertNull(pick(main, "small.jpg", 300, 300));
        assertEquals(TOO_SMALL, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aPictureKeptByItsUriAfterAPhotoIsTheOneCropped() throws Exception {
        Robolectric.setupContentProvider(Gallery.class, "gallery.test");
        MainActivity main = signedInMain();
        // Leaves a photo from the camera behind, so the test can show that the URI given
        // afterwards is what gets cropped.
        takePhoto(main, 1000, 800);
        writePicture(new File(Gallery.dir(), "kept.jpg"), 700, 900);
        Uri picked = Uri.parse("content://gallery.test/kept.jpg");
        LandingFragment landing = (LandingFragment) main.getSupportFragmentManager().findFragmentById(R.id.container);
        // The picked URI is handed in directly, without a gallery result.
        landing.handleGallery(null, picked, picked);
        landing.doCrop();
        IntentForResult crop = shadowOf(main).getNextStartedActivityForResult();
        CropImage cropImage = Robolectric.buildActivity(CropImage.class, crop.intent).setup().get();
        Bitmap shown = ((BitmapDrawable) ((ImageView) cropImage.findViewById(R.id.iv_crop_image)).getDrawable()).getBitmap();
        // A height of 900 proves CropImage loaded the 700x900 picked picture, not the 1000x800
        // photo.
        assertEquals(900, shown.getHeight());
        cropImage.findViewById(R.id.btn_crop_save).performClick();
        // With a square output, CropImage cuts the centred 700x700 at y 100 and scales it to 640.
        assertEquals(640, BitmapFactory.decodeFile(shadowOf(cropImage).getResultIntent().getStringExtra("image-path")).getHeight());
    }

    @Test
    public void viewSnapshotsOffersABrowser() {
        MainActivity main = signedInMain();
        main.findViewById(R.id.iv_viewsnapShot).performClick();
        // The snapshots button offers a choice of browser rather than opening the page in the app.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The wrapped intent views the configured snapshots URL.
        Intent web = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals(main.getString(R.string.view_snapshop_weburl), web.getDataString());
    }

    @Test
    public void logOutShowsTheSignInScreen() {
        MainActivity main = signedInMain();
        main.findViewById(R.id.tv_logout).performClick();
        // Runs the pending transaction so the sign-in screen is already in the container when it
        // is checked.
        main.getSupportFragmentManager().executePendingTransactions();
        assertFalse(new AppPreferences(main).isLogin());
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof LoginFragment);
    }
}
