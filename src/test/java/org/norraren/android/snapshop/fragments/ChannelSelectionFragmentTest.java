/*
 * Opens the form, pushes ChannelSelectionFragment for type 7 over it and steps through two levels
 * of the channel list. It checks the loading dialog, each level's rows, and that a leaf returns to
 * MetaDataFragment with the channel shown.
 */
package org.norraren.android.snapshop.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;

import java.util.List;

import org.junit.Test;
import org.norraren.android.snapshop.R;
import org.robolectric.shadows.ShadowDialog;

/** ChannelSelectionFragment, which no path of the app opens, shown for channels (type 7) over the form. */
public class ChannelSelectionFragmentTest extends FormTest {

    @Test
    public void itLoadsTheIndustrysChannelsAndALeafSetsTheFormsChannel() throws Exception {
        openForm();
        form.changeFragmentScreen(ChannelSelectionFragment.newInstance(false, true, 7, "3", "2"), true);
        // Runs the transaction now, so the fragment starts its request and its dialog appears
        // before the assertion.
        form.getSupportFragmentManager().executePendingTransactions();
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        assertEquals("Loading channel list", shadowOf(progress).getMessage().toString());
        // Waits for the dialog to be dismissed, which happens once the list's request answers.
        settle();
        assertEquals(List.of("SUPERMARKET", "DEPARTMENT STORE"), rows(R.id.lv_selection));
        // A row with a lower level opens that level in the same list.
        tap(R.id.lv_selection, 0);
        assertEquals(List.of("HYPERMARKET", "NEIGHBOURHOOD MARKET"), rows(R.id.lv_selection));
        tap(R.id.lv_selection, 1);
        assertTrue(top() instanceof MetaDataFragment);
        // The form shows the chosen channel with different casing from the list row.
        assertEquals("Neighbourhood market", text(R.id.tv_metadata_value_channel_osi_off));
    }
}
