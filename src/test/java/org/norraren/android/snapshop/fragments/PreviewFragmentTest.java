/*
 * Tests the preview shown after the metadata form is saved, and the upload it starts. Before each
 * test a picture file is written and registered as the image path in AppPreferences. The form is
 * filled and saved through the shared form helpers, and the preview is read through its views.
 * upload() presses the upload button and reads what the receiving side stored in STORE: a .txt of
 * fields and a matching .jpg that must be byte-identical to the picture.
 */
package org.norraren.android.snapshop.fragments;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.Before;
import org.junit.Test;
import org.norraren.android.snapshop.MainActivity;
import org.norraren.android.snapshop.R;
import org.norraren.android.snapshop.storage.AppPreferences;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * Native graphics lets the written picture decode into a real bitmap, so the preview image's width
 * of 640 can be checked.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PreviewFragmentTest extends FormTest {

    private File picture;

    /**
     * Runs before each test. It writes a 640 by 640 picture to the cache directory, points the
     * image path preference at it and empties STORE, so any file found there belongs to the
     * current test. listFiles returns null when STORE is not a readable directory, and the loop
     * treats that as empty.
     */
    @Before
    public void takePicture() throws Exception {
        picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "shelf.jpg");
        writePicture(picture, 640, 640);
        new AppPreferences(RuntimeEnvironment.getApplication()).setImagecontextpath(picture.getPath());
        for (File stored : STORE.listFiles() == null ? new File[0] : STORE.listFiles()) {
            stored.delete();
        }
    }

    private String shown(int id) {
        return ((TextView) inTop(id)).getText().toString();
    }

    private int visibility(int id) {
        return inTop(id).getVisibility();
    }

    /** Uploads and waits for the answer's toast; returns the fields the stand-in stored, if any. */
    private Properties upload() throws Exception {
        ShadowToast.reset();
        inTop(R.id.uploadButton).performClick();
        waitUntil(() -> ShadowToast.shownToastCount() > 0);
        // Only .txt files are listed. Finding none means nothing was stored, and the null return
        // tells callers the upload was refused or never sent. Otherwise the matching .jpg is found
        // by swapping the suffix of the first .txt.
        File[] stored = STORE.listFiles((dir, name) -> name.endsWith(".txt"));
        if (stored == null || stored.length == 0) {
            return null;
        }
        assertArrayEquals(Files.readAllBytes(picture.toPath()), Files.readAllBytes(new File(STORE, stored[0].getName().replace(".txt", ".jpg")).toPath()));
        Properties fields = new Properties();
        // Read as a Java properties file, one upload field per key.
        fields.load(new FileInputStream(stored[0]));
        return fields;
    }

    /**
     * The preview must repeat the saved form. Category and subcategory are joined, and the
     * location reads city, country, region. The attract score shows both on a disabled seek bar
     * and as text. In OSI-off mode the venue row is hidden and the channel row is shown, and edit
     * returns to the form.
     */
    @Test
    public void thePreviewShowsThePictureAndTheChosenValues() throws Exception {
        fillOsiOffButBrand();
        completeAndSave(R.id.ev_lv_item_metada_brand, "Zest");
        assertEquals(640, ((BitmapDrawable) ((ImageView) inTop(R.id.iv_preview_image)).getDrawable()).getBitmap().getWidth());
        assertEquals("JURONG, SINGAPORE, ASIA", shown(R.id.tv_location));
        assertEquals("RETAIL", shown(R.id.tv_industry));
        assertEquals("SHOP FLOOR", shown(R.id.tv_zone));
        assertEquals("TOYS, Puzzles", shown(R.id.tv_category));
        assertEquals("Out of town", shown(R.id.tv_channel));
        assertEquals("SHELF", shown(R.id.tv_touchpoint));
        assertEquals("Zest", shown(R.id.tv_brand));
        assertEquals("Snacks at the checkout", shown(R.id.tv_description));
        SeekBar attract = inTop(R.id.seekbarAttract);
        assertEquals(4, attract.getProgress());
        assertFalse(attract.isEnabled());
        assertEquals("4", shown(R.id.tv_proggresss_attract));
        assertEquals(View.GONE, visibility(R.id.tr_venue));
        assertEquals(View.VISIBLE, visibility(R.id.tr_channel));

        inTop(R.id.editButton).performClick();
        waitUntil(() -> top() instanceof MetaDataFragment);
    }

    /**
     * WINDOW hides the channel row. After editing and switching to OSI-on, the brand, category,
     * touchpoint and zone rows are hidden and the venue row shows the typed venue.
     */
    @Test
    public void rowsAreHiddenByMode() throws Exception {
        fillOsiOffButBrand();
        click(R.id.rv_metadata_zone);
        tap(R.id.lv_selection, 2); // WINDOW: the channel is skipped
        completeAndSave(R.id.ev_lv_item_metada_brand, "Zest");
        assertEquals(View.GONE, visibility(R.id.tr_channel));
        inTop(R.id.editButton).performClick();
        waitUntil(() -> top() instanceof MetaDataFragment);

        click(R.id.toggleButton_metadata);
        completeAndSave(R.id.ev_lv_item_metada_venue, "Harbour Point");
        for (int row : new int[] {R.id.tr_brand, R.id.tr_category, R.id.tr_tocuhpoint, R.id.tr_zone}) {
            assertEquals(View.GONE, visibility(row));
        }
        assertEquals(View.VISIBLE, visibility(R.id.tr_venue));
        assertEquals("Harbour Point", shown(R.id.tv_venue));
    }

    /**
     * An engage rating of 2.5 goes straight to onRatingChanged on a bar given the engage id, so
     * the callback treats it as that bar. The preview shows 3 and the upload must send 3. After
     * success the form finishes and MainActivity starts, every OSI-off field is checked by key,
     * and venue must be absent.
     */
    @Test
    public void anUploadStoresThePictureWithTheOsiOffFields() throws Exception {
        fillOsiOffButBrand();
        // a score given as a decimal is sent rounded, as the preview shows it
        RatingBar engage = new RatingBar(form);
        engage.setId(R.id.rb_engage);
        ((MetaDataFragment) top()).onRatingChanged(engage, 2.5f, true);
        completeAndSave(R.id.ev_lv_item_metada_brand, "Zest");
        assertEquals("3", shown(R.id.tv_proggresss_engage));
        Properties fields = upload();
        assertEquals(form.getString(R.string.image_uploaded_successful), ShadowToast.getTextOfLatestToast());
        assertTrue(form.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(form).getNextStartedActivity().getComponent().getClassName());
        String[][] expected = {{"user_id", "11"}, {"region_id", "3"}, {"country_id", "198"}, {"city", "JURONG"},
                {"industry_id", "3"}, {"brand", "Zest"}, {"zone_id", "2"}, {"category_id", "31"}, {"subcategory_id", "312"},
                {"touchpoint_id", "72"}, {"channel_id", "4122"}, {"comment", "Snacks at the checkout"}, {"attract", "4"}, {"engage", "3"}};
        for (String[] field : expected) {
            // The key serves as the assertion message, so a failure names the field that differs.
            assertEquals(field[0], field[1], fields.getProperty(field[0]));
        }
        assertNull(fields.getProperty("venue"));
    }

    /**
     * In OSI-on mode the upload sends the venue, the channel and store_image set to 1, and leaves
     * out brand and zone.
     */
    @Test
    public void anOsiOnUploadSendsTheVenueAndChannel() throws Exception {
        fillOsiOffButBrand();
        click(R.id.toggleButton_metadata);
        completeAndSave(R.id.ev_lv_item_metada_venue, "Harbour Point");
        Properties fields = upload();
        assertEquals("Harbour Point", fields.getProperty("venue"));
        assertEquals("4122", fields.getProperty("channel_id"));
        assertEquals("1", fields.getProperty("store_image"));
        assertNull(fields.getProperty("brand"));
        assertNull(fields.getProperty("zone_id"));
    }

    /**
     * Editing right after upload removes the preview before the answer comes. The test waits until
     * the .txt is stored and callbacks have run, then requires that the late answer neither
     * finishes the form nor moves it off the metadata screen.
     */
    @Test
    public void anAnswerAfterThePreviewClosedIsDropped() throws Exception {
        fillOsiOffButBrand();
        completeAndSave(R.id.ev_lv_item_metada_brand, "Zest");
        inTop(R.id.uploadButton).performClick();
        inTop(R.id.editButton).performClick();
        form.getSupportFragmentManager().executePendingTransactions();
        waitUntil(() -> STORE.list() != null && STORE.list((dir, name) -> name.endsWith(".txt")).length == 1);
        settle();
        assertTrue(top() instanceof MetaDataFragment);
        assertFalse(form.isFinishing());
    }

    @Test
    public void aRefusedUploadShowsWhy() throws Exception {
        fillOsiOffButBrand();
        completeAndSave(R.id.ev_lv_item_metada_brand, "Zest");
        // A user ID the service does not know makes it refuse the upload: nothing is stored, its
        // message is toasted and the form stays open. Then, with no network, upload() again
        // returns null with the no-connection toast, and the preview keeps its view.
        new AppPreferences(form).setLoggedInUserID("99");
        assertNull(upload());
        assertEquals("Unknown user", ShadowToast.getTextOfLatestToast());
        assertFalse(form.isFinishing());

        shadowOf((ConnectivityManager) form.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertNull(upload());
        assertEquals(form.getString(R.string.no_internet_connection), ShadowToast.getTextOfLatestToast());
        assertNotNull(top().getView());
    }
}
