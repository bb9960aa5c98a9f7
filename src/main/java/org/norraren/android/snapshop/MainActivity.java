/*
 * Hosts the login or landing screen and turns pictures from the camera or gallery into a saved
 * path that opens MetaDataActiivity. onCreate picks a temp photo file: external storage when it is
 * mounted, otherwise the app's files directory. It then starts SessionService and checks how long
 * ago the stored login happened, which decides between LandingFragment and LoginFragment.
 * onActivityResult handles three LandingFragment request codes. A crop result saves the cropped
 * path and opens the metadata screen, a camera capture asks the fragment to crop, and a gallery
 * pick is copied into the temp file and then routed by its pixel size. Expiry checks in onCreate
 * and onResume, plus the "action_password_expired" broadcast, all clear the login flag and show
 * LoginFragment.
 */
package org.norraren.android.snapshop;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.norraren.android.snapshop.fragments.LandingFragment;
import org.norraren.android.snapshop.fragments.LoginFragment;
import org.norraren.android.snapshop.interfaces.OnFragmentHandler;
import org.norraren.android.snapshop.services.SessionService;
import org.norraren.android.snapshop.storage.AppPreferences;
import org.norraren.android.snapshop.storage.Preference;
import org.norraren.android.snapshop.util.ImageHandler;

public class MainActivity extends FragmentActivity implements
        OnFragmentHandler {
    /**
     * Set once in onCreate and reused for every gallery pick, so each pick overwrites the same
     * file; its path goes to LandingFragment and to the size check.
     */
    private File mFileTemp;
    Preference mPreference;
    AppPreferences mAppPreferences;
    public static final String TEMP_PHOTO_FILE_NAME = "temp_photo.jpg";
    private static final String TAG = "MainActivity";
    /**
     * Holds whichever fragment attached most recently, not necessarily the visible one; the result
     * handlers only act on it when it is a LandingFragment.
     */
    Fragment mCurrentFragment;
    /**
     * Created in the gallery task's onPreExecute; dismissed in onPostExecute, onPause or
     * onDestroy, whichever comes first.
     */
    ProgressDialog progressDialog;
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms; the long suffixes keep the later product with the
     * session expiry in long arithmetic. MetaDataActiivity uses it too.
     */
    public static final long DAY_TO_MILLI = 24l * 60l * 60l * 1000l;
    /**
     * Kept so showLoginExpiredDialog can tell whether a dialog is already on screen and not stack
     * a second one.
     */
    private AlertDialog loginExpiredDialog;
    ImageHandler imageHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // We can read and write the media
            mFileTemp = new File(Environment.getExternalStorageDirectory(), TEMP_PHOTO_FILE_NAME);
            Log.e(TAG + ": onCreate method: ", "External Memory: " + mFileTemp.getAbsolutePath());
        } else {
            // Load another directory, probably local memory
            mFileTemp = new File(getFilesDir(), TEMP_PHOTO_FILE_NAME);
            Log.e(TAG + ": onCreate method: ", "Internal Memory: " + mFileTemp.getAbsolutePath());
        }
        // Both preference objects must exist before isSessionExpired runs below, since it reads
        // the login timestamp from one and the expiry length from the other.
        mAppPreferences = new AppPreferences(getApplicationContext());
        mPreference = Preference.initialize(getApplicationContext());
        setContentView(R.layout.activity_main);
        // Runs on every create; if the service is already running, Android hands the start request
        // to that same instance instead of creating another.
        startService(new Intent(getApplicationContext(), SessionService.class));
        imageHandler = new ImageHandler(this);
        // A null bundle means a fresh start. After recreation the fragment manager restores the
        // existing fragment, and adding another would stack a second one in the container.
        if (savedInstanceState == null) {
            // The flag is cleared before the check below, so an expired session always lands on
            // LoginFragment even if the stored flag said logged in.
            if (isSessionExpired()) {
                mAppPreferences.setLogin(false);
                showLoginExpiredDialog();
            }
            if (mAppPreferences.isLogin()) {
                getSupportFragmentManager().beginTransaction()
                        .add(R.id.container, new LandingFragment()).commit();
            } else {
                getSupportFragmentManager().beginTransaction()
                        .add(R.id.container, new LoginFragment()).commit();
            }
        }
        // The "action_password_expired" broadcast logs the user out while this activity is alive;
        // see logoutReceiver. onDestroy unregisters it.
        IntentFilter intentFilter = new IntentFilter("action_password_expired");
        registerReceiver(logoutReceiver, intentFilter);
    }

    private void showLoginExpiredDialog() {
        // A missing dialog or a dismissed one both lead to a new dialog; one that is still showing
        // is left alone.
        if (loginExpiredDialog == null || !loginExpiredDialog.isShowing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // Inflated with no parent because the dialog provides the container once setView
            // attaches it.
            final View layout = LayoutInflater.from(this).inflate(R.layout.login_expired, null, false);
            TextView textView = (TextView) layout.findViewById(R.id.tv_message);
            textView.setTextColor(getResources().getColor(R.color.orange_color));
            builder.setView(layout);
            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            // show() builds and displays the dialog in one step; the returned instance is kept for
            // the isShowing guard above.
            loginExpiredDialog = builder.show();
        }
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        // Each attach overwrites the previous value, so a fragment added later replaces
        // LandingFragment here.
        mCurrentFragment = fragment;
    }

    @Override
    protected void onResume() {
        traceD("session Expired onResume: " + isSessionExpired());
        // Repeats the expiry check because the activity can come back from the background after
        // the session limit has passed. replace removes the landing screen instead of stacking the
        // login screen over it.
        if (isSessionExpired()) {
            showLoginExpiredDialog();
            mAppPreferences.setLogin(false);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, new LoginFragment()).commit();
        }
        super.onResume();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        // Hands a fragment's own request back to that fragment (MediaStoreFragment).
        super.onActivityResult(requestCode, resultCode, data);
        traceD("onActivity called with " + requestCode);
        switch (requestCode) {
            case LandingFragment.CROP_FROM_CAMERA:
                // A cancelled crop, or a result without an "image-path" extra, leaves the
                // preferences untouched and stays on this screen.
                if (resultCode == RESULT_OK) {
                    Log.d(TAG, " LandingFragment.CROP_FROM_CAMERA:: data.getStringExtra(CropImage.IMAGE_PATH): " + data.getStringExtra("image-path"));
                    String path = data.getStringExtra("image-path");
                    if (path != null) {
                        mAppPreferences.setImagecontextpath(data.getStringExtra("image-path"));
                        Log.d(TAG, " mAppPreferences.setImagecontextpath: " + mAppPreferences.getImagecontextpath());
                        startActivity(new Intent(MainActivity.this, MetaDataActiivity.class));
                    }
                }
                break;
            case LandingFragment.CAMERA_CAPTURE_IMAGE_REQUEST_CODE:
                try {
                    // Only a LandingFragment knows how to crop; any other current fragment ignores
                    // the capture.
                    if (resultCode == RESULT_OK && mCurrentFragment instanceof LandingFragment) {
                        traceD("CAMERA_CAPTURE_IMAGE_REQUEST_CODE 100");
                        ((LandingFragment) mCurrentFragment).doCrop();
                    }
                } catch (NullPointerException ex) {
                    ex.printStackTrace();
                }
                break;
            case LandingFragment.PICK_FROM_FILE: {
                traceD(" pick from the file");
                // On a gallery pick, a background query and a main-thread copy both run before the
                // size check decides whether to crop, open metadata or show a toast.
                if (resultCode == RESULT_OK) {
                    Log.d(TAG, "Pick Image from gallery: mImageCaptureUri: " + data.getData());
                    try {
                        if (mCurrentFragment instanceof LandingFragment) {
                            // Try capturing image path from gallery
                            AsyncTask<Void, Void, String> asyncTask = new AsyncTask<Void, Void, String>() {
                                @Override
                                protected void onPostExecute(String picturePath) {
                                    if (progressDialog != null && progressDialog.isShowing()) {
                                        progressDialog.dismiss();
                                    }
                                    ((LandingFragment) mCurrentFragment).setImageCaptureURI(data.getData());
                                    try {
                                        // Reading through the content resolver works from the URI
                                        // alone, whether or not a file-system path was found in
                                        // the background.
                                        InputStream in = getContentResolver().openInputStream(data.getData());
                                        FileOutputStream fout = null;
                                        try {
                                            // Opening the stream truncates the temp file, so no
                                            // bytes from an earlier, larger pick remain after it.
                                            fout = new FileOutputStream(mFileTemp);
                                            copyStream(in, fout);
                                        } finally {
                                            // closed on an error too
                                            if (fout != null) fout.close();
                                            in.close();
                                        }
                                        ((LandingFragment) mCurrentFragment).setImagePath(mFileTemp.getPath());
                                        passImagewithoutCropToMetadata(data);
                                    } catch (Exception e) {
                                        Log.e(TAG, "Error while creating temp file", e);
                                    }

                                    super.onPostExecute(picturePath);
                                }

                                @Override
                                protected String doInBackground(Void... params) {
                                    Uri selectedImage = data.getData();
                                    String[] filePathColumn = {MediaStore.Images.Media.DATA};

                                    Cursor cursor = getContentResolver().query(selectedImage,
                                            filePathColumn, null, null, null);
                                    // The path is only logged: a provider that gives no cursor, no
                                    // row or no file-path column leaves it null, and the picture is
                                    // still copied through its URI.
                                    if (cursor == null) {
                                        return null;
                                    }

                                    int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                                    // moveToFirst is false for an empty cursor and getColumnIndex
                                    // gives -1 for a missing column; either case gives null.
                                    String picturePath = cursor.moveToFirst() && columnIndex >= 0 ? cursor.getString(columnIndex) : null;

                                    cursor.close();
                                    return picturePath;
                                }

                                @Override
                                protected void onPreExecute() {
                                    // Built on the main thread before the background step, tied to
                                    // this activity so it can be dismissed in onPause.
                                    progressDialog = new ProgressDialog(MainActivity.this);
                                    progressDialog.setIndeterminate(true);
                                    progressDialog.setMessage("Fetching image location");
                                    progressDialog.show();
                                }
                            };
                            asyncTask.execute();
                        }
                    } catch (NullPointerException ex) {
                        ex.printStackTrace();
                    }
                }
            }
            break;
        }
    }

    /**
     * Reads at most 1024 bytes per call until read returns -1, and writes only the bytes actually
     * read. A 2500-byte input goes out as 1024, 1024 and 452. Neither stream is flushed or closed;
     * the caller owns both.
     */
    public static void copyStream(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[1024];
        int bytesRead;
        while ((bytesRead = input.read(buffer)) != -1) {
            output.write(buffer, 0, bytesRead);
        }
    }

    /**
     * Opens the file, decodes from its descriptor with the options below and closes it in finally.
     * Returns null when the file can't be opened or the decoder can't read the data.
     */
    public static Bitmap convertBitmap(String path) {

        Bitmap bitmap = null;
        BitmapFactory.Options bfOptions = new BitmapFactory.Options();
        bfOptions.inDither = false;                     //Disable Dithering mode
        bfOptions.inPurgeable = true;                   //Tell to gc that whether it needs free memory, the Bitmap can be cleared
        bfOptions.inInputShareable = true;              //Which kind of reference will be used to recover the Bitmap data after being clear, when it will be used in the future
        // 32 * 1024 = 32,768-byte scratch buffer the decoder uses while it reads.
        bfOptions.inTempStorage = new byte[32 * 1024];

        File file = new File(path);
        FileInputStream fs = null;
        try {
            fs = new FileInputStream(file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        try {
            // A null stream means the open failed above, and decoding is skipped so null is
            // returned.
            if (fs != null) bitmap = BitmapFactory.decodeFileDescriptor(fs.getFD(), null, bfOptions);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fs != null) {
                try {
                    fs.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return bitmap;
    }

    /**
     * Routing by size: 300x300 shows a toast, 640x640 goes straight to metadata, 800x900 is
     * cropped, 640x800 is cropped by the >= branch, and 500x800 falls through to the toast. A
     * picture that can't be decoded shows a toast too.
     */
    public void passImagewithoutCropToMetadata(final Intent data) {
        try {
            // A null result from convertBitmap makes getWidth throw, which the catch below turns
            // into the toast.
            Bitmap photo = convertBitmap(mFileTemp.getPath());
            if (photo.getWidth() < 640 && photo.getHeight() < 640) {
                Log.d(TAG, "Selected Bitmap resolution is <640 Width: " + photo.getWidth() + " Height:" + photo.getHeight());
                showToast("Selected image dimensions are too small. We recommend uploading images with dimensions greater than 640x640 pixels.");
            } else if (photo.getWidth() == 640 && photo.getHeight() == 640) {
                Log.d(TAG, "Selected Bitmap resolution is equal to =640  Width: " + photo.getWidth() + " Height: " + photo.getHeight());
                // An exactly 640x640 picture skips cropping: the temp file's path is saved as the
                // image path before the metadata screen starts.
                mAppPreferences.setImagecontextpath(mFileTemp.getPath());
                Log.d(TAG, " mAppPreferences.setImagecontextpath: " + mAppPreferences.getImagecontextpath());
                startActivity(new Intent(MainActivity.this, MetaDataActiivity.class));
            } else if (photo.getWidth() > 640 && photo.getHeight() > 640) {
                Log.d(TAG, "Selected Bitmap resolution is >640 Width: " + photo.getWidth() + " Height: " + photo.getHeight());
                ((LandingFragment) mCurrentFragment).doCrop();
            } else if ((photo.getWidth() >= 640 && photo.getHeight() > 640) || (photo.getWidth() > 640 && photo.getHeight() >= 640)) {
                Log.d(TAG, "Selected Bitmap resolution is >=640 Width: " + photo.getWidth() + " Height: " + photo.getHeight());
                ((LandingFragment) mCurrentFragment).doCrop();
            } else {
                showToast("Selected image dimensions are too small. We recommend uploading images with dimensions greater than 640x640 pixels.");
            }
        } catch (NullPointerException ex) {
            ex.printStackTrace();
            showToast("Could not read the selected image.");
        }

    }

    public void getFileSize(long bytes) {

    }

    /**
     * Asks the provider for the DATA column of the given URI and returns the first row's value.
     * getColumnIndexOrThrow throws IllegalArgumentException when that column is absent. The
     * finally closes the cursor on the return path too.
     */
    public String getRealPathFromURI(Context context, Uri contentUri) {
        Cursor cursor = null;
        try {
            String[] proj = {MediaStore.Images.Media.DATA};
            cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            return cursor.getString(column_index);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Uses the Bitmap under the "data" extra when the intent carries extras. Otherwise it looks up
     * the file path through the media store and decodes that file. Either way the bitmap goes to
     * hadleBitmap.
     */
    private void handleImageAndNavigateToMetadata(Intent data) {
        Bundle extras = data.getExtras();
        if (extras != null) {
            final Bitmap photo = (Bitmap) extras.getParcelable("data");
            hadleBitmap(photo);
        } else {
            Uri selectedImage = data.getData();
            String[] filePathColumn = {MediaStore.Images.Media.DATA};

            Cursor cursor = getContentResolver().query(selectedImage,
                    filePathColumn, null, null, null);
            cursor.moveToFirst();

            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
            String picturePath = cursor.getString(columnIndex);
            cursor.close();

            Bitmap bitMap = BitmapFactory.decodeFile(picturePath);
            hadleBitmap(bitMap);
        }
    }

    /**
     * Writes the bitmap as JPEG at quality 90 (on 0 to 100) to a path built by joining the new
     * file's absolute path and its name. It stores that same string as the image path and opens
     * the metadata screen.
     */
    private void hadleBitmap(final Bitmap photo) {
        FileOutputStream fout = null;
        try {
            File file = imageHandler.createImageFile();
            try {
                fout = new FileOutputStream(file.getAbsoluteFile() + file.getName());
                photo.compress(Bitmap.CompressFormat.JPEG, 90, fout);
                mAppPreferences.setImagecontextpath(file.getAbsolutePath() + file.getName());
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    // The catch of Throwable also absorbs the failure when the stream was never
                    // opened and fout is still null.
                    fout.close();
                } catch (Throwable ignore) {
                }
            }
            // Set again after the finally, so the path is stored and the metadata screen opens
            // even when compressing threw above.
            mAppPreferences.setImagecontextpath(file.getAbsolutePath() + file.getName());
            startActivity(new Intent(MainActivity.this, MetaDataActiivity.class));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean changeFragmentScreen(Fragment target_fragment, boolean isAddTostack) {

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


    BroadcastReceiver logoutReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The flag is cleared before the transaction, so even if the commit throws, the next
            // launch or expiry check still shows the login screen.
            mAppPreferences.setLogin(false);
            try {
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.container, new LoginFragment()).commit();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };

    private void traceD(String msg) {
        Log.d(MainActivity.class.getSimpleName(), msg);
    }

    private void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate; each create registers once and each destroy
        // unregisters once.
        unregisterReceiver(logoutReceiver);
        super.onDestroy();
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    protected void onPause() {
        // Dismissed here so the dialog doesn't stay tied to an activity that is leaving the
        // foreground while the task is still running.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        super.onPause();
    }

    /**
     * Elapsed time is now minus the stored login timestamp, and a missing timestamp defaults to
     * now, giving 0 and never expiring. The expiry is multiplied by DAY_TO_MILLI, so it is read as
     * days. With 7, the limit is 604,800,000 ms, and a login 8 days ago (691,200,000 ms) counts as
     * expired. The traced value uses its own expression; only the return decides.
     */
    public boolean isSessionExpired() {
        traceD(" Session Expired : " + (Math.abs(System.currentTimeMillis() - mPreference.getLong("login_activation_timestamp")) > mAppPreferences.getSessionExpiry() * DAY_TO_MILLI));
        return (System.currentTimeMillis() - mPreference.getLong("login_activation_timestamp", System.currentTimeMillis()) > mAppPreferences.getSessionExpiry() * DAY_TO_MILLI);
    }
}
