/*
 * Tests the metadata form of MetaDataActiivity and the picker screens it opens. Each test opens
 * the form through openForm, clicks a row to push a selection screen, and taps rows in that
 * screen's list. It then reads back the form labels, the entries kept in
 * MetaDataFragment.resultSparseArray and the flags kept in AppPreferences. Pickers cover the form
 * and return to it once a final row is tapped, so many checks assert which fragment is on top and
 * that the back stack is empty again. Network and service outages are switched on around single
 * steps and always switched back.
 */
package org.norraren.android.snapshop.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.norraren.android.snapshop.MetaDataActiivity;
import org.norraren.android.snapshop.R;
import org.norraren.android.snapshop.services.SessionService;
import org.norraren.android.snapshop.storage.AppPreferences;
import org.norraren.android.snapshop.storage.Preference;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The metadata form and its pickers, against the web service's stand-in (user 11's data). */
public class MetaDataFragmentTest extends FormTest {

    /**
     * Each label shows the first item of the list the service returned for it. The brand field
     * offers three suggestions with Zest first, and the venue field's suggestions start with their
     * own first entry.
     */
    @Test
    public void theFormLoadsTheServicesListsAndTakesTheirFirstItems() throws Exception {
        openForm();
        assertEquals("RETAIL", text(R.id.tv_metadata_value_industry_osi_off));
        assertEquals("SHOP FLOOR", text(R.id.tv_metadata_value_zone));
        assertEquals("Puzzles", text(R.id.tv_metadata_value_category));
        assertEquals("Out of town", text(R.id.tv_metadata_value_channel_osi_off));
        assertEquals("SHELF", text(R.id.tv_metadata_value_touchpoint));
        AutoCompleteTextView brand = form.findViewById(R.id.ev_lv_item_metada_brand);
        assertEquals(3, brand.getAdapter().getCount());
        assertEquals("Zest", brand.getAdapter().getItem(0));
        assertEquals("Orchard Mall", ((AutoCompleteTextView) form.findViewById(R.id.ev_lv_item_metada_venue)).getAdapter().getItem(0));
        // one "Loading.." dialog at a time, closed when the lists are in
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
    }

    /**
     * The toggle shows the OSI-on panel, hides the OSI-off one and writes the mode to
     * AppPreferences immediately, without waiting for a save. The OSI-on industry label repeats
     * the OSI-off value, and a second click restores both the panels and the flag.
     */
    @Test
    public void theOsiSwitchSwapsThePanelsAndStoresTheMode() throws Exception {
        openForm();
        click(R.id.toggleButton_metadata);
        assertEquals(View.VISIBLE, form.findViewById(R.id.ll_osi_on).getVisibility());
        assertEquals(View.GONE, form.findViewById(R.id.ll_osi_off).getVisibility());
        assertTrue(new AppPreferences(form).isOSIon());
        assertEquals("RETAIL", text(R.id.tv_metadata_value_industry));
        click(R.id.toggleButton_metadata);
        assertEquals(View.VISIBLE, form.findViewById(R.id.ll_osi_off).getVisibility());
        assertFalse(new AppPreferences(form).isOSIon());
    }

    /**
     * The industry rows come sorted, with the current value checked: RETAIL at position 1 of 2.
     * Tapping another industry returns to the form and reloads the dependent lists, whose first
     * items replace the category, channel and touchpoint labels.
     */
    @Test
    public void aNewIndustryReloadsItsLists() throws Exception {
        openForm();
        click(R.id.rv_metadata_industry_odi_off);
        assertEquals(List.of("FOOD AND BEVERAGES", "RETAIL"), rows(R.id.lv_selection));
        assertEquals(1, ((ListView) inTop(R.id.lv_selection)).getCheckedItemPosition());
        tap(R.id.lv_selection, 0);
        assertTrue(top() instanceof MetaDataFragment);
        assertEquals("FOOD AND BEVERAGES", text(R.id.tv_metadata_value_industry_osi_off));
        assertEquals("Crisps", text(R.id.tv_metadata_value_category));
        assertEquals("Convenience store", text(R.id.tv_metadata_value_channel_osi_off));
        assertEquals("FRIDGE", text(R.id.tv_metadata_value_touchpoint));
    }

    /**
     * WINDOW, the third zone, hides the channel row, sets the skip-channel flag and narrows the
     * touchpoints to POSTER alone. Picking SHOP FLOOR afterwards shows the row and clears the flag
     * again, so the flag always follows the latest zone.
     */
    @Test
    public void theZoneDecidesTheChannelRowAndTheTouchPoints() throws Exception {
        openForm();
        click(R.id.rv_metadata_zone);
        assertEquals(List.of("CHECKOUT", "SHOP FLOOR", "WINDOW"), rows(R.id.lv_selection));
        tap(R.id.lv_selection, 2);
        assertEquals("WINDOW", text(R.id.tv_metadata_value_zone));
        assertEquals(View.GONE, form.findViewById(R.id.rv_metadata_channel_osi_off).getVisibility());
        assertTrue(new AppPreferences(form).isSkipChannel());
        click(R.id.rv_metadata_touchpoint);
        assertEquals(List.of("POSTER"), rows(R.id.lv_selection));
        tap(R.id.lv_selection, 0);
        assertEquals("POSTER", text(R.id.tv_metadata_value_touchpoint));

        click(R.id.rv_metadata_zone);
        tap(R.id.lv_selection, 1);
        assertEquals(View.VISIBLE, form.findViewById(R.id.rv_metadata_channel_osi_off).getVisibility());
        assertFalse(new AppPreferences(form).isSkipChannel());
    }

    /**
     * The channel picker is walked three levels deep, and each level's rows are asserted in sorted
     * order. Only the final tap closes the picker and clears every level from the back stack. The
     * label then reads "City centre" although the row read "CITY CENTRE", and the chosen id lands
     * at key 7 of resultSparseArray.
     */
    @Test
    public void theChannelPickerReturnsTheTappedLeafOfItsSortedRows() throws Exception {
        openForm();
        click(R.id.rv_metadata_channel_osi_off);
        assertEquals(List.of("DEPARTMENT STORE", "SUPERMARKET"), rows(R.id.lv_selection));
        tap(R.id.lv_selection, 1);
        assertEquals(List.of("HYPERMARKET", "NEIGHBOURHOOD MARKET"), rows(R.id.lv_selection));
        tap(R.id.lv_selection, 0);
        assertEquals(List.of("CITY CENTRE", "OUT OF TOWN"), rows(R.id.lv_selection));
        tap(R.id.lv_selection, 0);
        assertTrue(top() instanceof MetaDataFragment);
        assertEquals(0, form.getSupportFragmentManager().getBackStackEntryCount());
        assertEquals("City centre", text(R.id.tv_metadata_value_channel_osi_off));
        assertEquals("4121", MetaDataFragment.resultSparseArray.get(7).get("id"));
    }

    /**
     * Categories keep the service's order (TOYS before ELECTRONICS) instead of being sorted, and
     * the second level lists the subcategories of the tapped one. The label shows only the
     * subcategory, but both ids are stored: the category at key 4 and the subcategory at key 10.
     */
    @Test
    public void theCategoryPickerSetsCategoryAndSubcategory() throws Exception {
        openForm();
        click(R.id.rv_metadata_cat);
        assertEquals(List.of("TOYS", "ELECTRONICS"), rows(R.id.lv_selection));
        tap(R.id.lv_selection, 1);
        assertEquals(List.of("PHONES"), rows(R.id.lv_selection));
        tap(R.id.lv_selection, 0);
        assertEquals(0, form.getSupportFragmentManager().getBackStackEntryCount());
        assertEquals("PHONES", text(R.id.tv_metadata_value_category));
        assertEquals("30", MetaDataFragment.resultSparseArray.get(4).get("id"));
        assertEquals("301", MetaDataFragment.resultSparseArray.get(10).get("id"));
    }

    /**
     * pickLocation takes a row position, a country position and a city. The label upper-cases the
     * city whether it is entered as OSLO or as Ipoh. The stored location entry keeps the country
     * and region ids as strings.
     */
    @Test
    public void theLocationIsAListedOrATypedCityOfTheChosenCountry() throws Exception {
        openForm();
        pickLocation(R.id.rv_metadata_location_osi_off, 1, 1, "OSLO");
        assertEquals("OSLO, NORWAY, EUROPE", text(R.id.tv_metadata_value_location_osi_ff));
        HashMap<String, String> location = MetaDataFragment.resultSparseArray.get(1);
        assertEquals("61", location.get("country_id"));
        assertEquals("1", location.get("region_id"));
        pickLocation(R.id.rv_metadata_location_osi_off, 0, 1, "Ipoh");
        assertEquals("IPOH, MALAYSIA, ASIA", text(R.id.tv_metadata_value_location_osi_ff));
    }

    /**
     * Leaving location screens while a load is pending must not crash. First, a new region empties
     * the country list, which is scrolled and then closed with done before its countries arrive.
     * Second, the city screen is opened and cancelled while the service is stopped. Both times the
     * location screen must be on top once transactions and callbacks have run.
     */
    @Test
    public void locationScreensLeftWhileLoadingCrashNothing() throws Exception {
        openForm();
        click(R.id.rv_metadata_location_osi_off);
        inTop(R.id.linearLayoutCountryHolder).performClick();
        waitUntil(() -> top() instanceof CountryFragment);
        settle();
        ListView countries = inTop(R.id.countriesListView);
        assertEquals(2, countries.getCount());
        // another region: the list empties while its countries load, and is scrolled meanwhile
        ((CountryFragment) top()).onItemSelected(null, null, 1, 1);
        // The down, move and up events drag from y 10 to y 80, so the list's scroll handling runs
        // while it may hold no rows.
        countries.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        countries.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_MOVE, 10, 80, 0));
        countries.dispatchTouchEvent(MotionEvent.obtain(0, 60, MotionEvent.ACTION_UP, 10, 80, 0));
        inTop(R.id.doneButton).performClick();
        form.getSupportFragmentManager().executePendingTransactions();
        settle();
        assertTrue(top() instanceof LocationFragment);

        inTop(R.id.linearLayoutCountryHolder).performClick();
        waitUntil(() -> top() instanceof CountryFragment);
        settle();
        tap(R.id.countriesListView, 0);
        // Restarted in finally so that later tests reach the service even if an assertion above
        // fails.
        stopService();
        try {
            inTop(R.id.linearLayoutCityHolder).performClick();
            form.getSupportFragmentManager().executePendingTransactions();
            assertTrue(top() instanceof CityFragment);
            inTop(R.id.cancelButton).performClick();
            form.getSupportFragmentManager().executePendingTransactions();
            settle();
        } finally {
            startService();
        }
        assertTrue(top() instanceof LocationFragment);
    }

    /**
     * The form first opens offline, so loading the industries fails with the no-connection toast.
     * The network comes back before the zone is picked, so the industries can arrive after that
     * pick, and the chosen WINDOW must survive their arrival.
     */
    @Test
    public void aZonePickedBeforeTheIndustriesCameIsKept() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // The current network info is kept first so that it can be restored once openForm has seen
        // the offline state.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        openForm();
        assertEquals(form.getString(R.string.no_internet_connection), ShadowToast.getTextOfLatestToast());
        shadowOf(connectivity).setActiveNetworkInfo(network);
        click(R.id.rv_metadata_zone);
        settle();
        tap(R.id.lv_selection, 2);
        assertTrue(top() instanceof MetaDataFragment);
        assertEquals("WINDOW", text(R.id.tv_metadata_value_zone));
    }

    /**
     * A LocationFragment given empty arguments has no country. Tapping the city row must then only
     * toast the select-country message and stay on the same screen.
     */
    @Test
    public void theCityScreenNeedsACountry() throws Exception {
        openForm();
        LocationFragment location = LocationFragment.newInstance();
        location.setArguments(new android.os.Bundle());
        form.changeFragmentScreen(location, true);
        waitUntil(() -> top() == location);
        inTop(R.id.linearLayoutCityHolder).performClick();
        assertEquals(form.getString(R.string.select_country), ShadowToast.getTextOfLatestToast());
        assertTrue(top() == location);
    }

    /**
     * Starting SessionService fetches the description limit into Preference. The test waits for
     * 150 before opening the form, so the description screen uses 150 rather than the 200 seen
     * when no limit was fetched. Typing 151 characters is cut to 150 and shows a dialog naming the
     * limit, and saving copies the cut text to the form.
     */
    @Test
    public void theDescriptionKeepsToTheServicesLimit() throws Exception {
        Robolectric.buildService(SessionService.class, new Intent(RuntimeEnvironment.getApplication(), SessionService.class))
                .create().startCommand(0, 1);
        waitUntil(() -> Preference.initialize(RuntimeEnvironment.getApplication()).getInt(Preference.PRE_DESC_TEXT_LIMIT) == 150);
        openForm();
        click(R.id.lyt_descrption);
        EditText description = inTop(R.id.ev_descrption);
        description.setText("x".repeat(151));
        assertEquals(150, description.getText().length());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals(form.getString(R.string.msg_desc_text_limit, "150"),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        inTop(R.id.tv_save).performClick();
        waitUntil(() -> true);
        assertEquals("x".repeat(150), text(R.id.tv_description));
    }

    /**
     * With no fetched limit the counter starts at 200 characters. Saving empty text sets the
     * required error on the field and keeps the description screen on top.
     */
    @Test
    public void anEmptyDescriptionIsRefused() throws Exception {
        openForm();
        click(R.id.lyt_descrption);
        assertEquals("200 characters remaining", ((TextView) inTop(R.id.tv_char_remaining)).getText().toString());
        inTop(R.id.tv_save).performClick();
        assertEquals(form.getString(R.string.error_field_required), ((EditText) inTop(R.id.ev_descrption)).getError().toString());
        assertTrue(top() instanceof DescriptionFragment);
    }

    /**
     * After fillOsiOffButBrand only the brand is missing from the OSI-off set, so entering one
     * must complete it.
     */
    @Test
    public void saveTurnsOnWhenTheOsiOffSetIsComplete() throws Exception {
        fillOsiOffButBrand();
        completeAndSave(R.id.ev_lv_item_metada_brand, "Zest");
    }

    /**
     * After the switch to OSI-on, the venue is the value left to enter for that set.
     */
    @Test
    public void saveTurnsOnWhenTheOsiOnSetIsComplete() throws Exception {
        fillOsiOffButBrand();
        click(R.id.toggleButton_metadata);
        completeAndSave(R.id.ev_lv_item_metada_venue, "Harbour Point");
    }

    /**
     * Save must follow the panel on screen. Completing the OSI-on set enables it, but switching
     * back to OSI-off, whose zone was never set, disables it again.
     */
    @Test
    public void saveFollowsTheModeShownNotOneCompletedBefore() throws Exception {
        openForm();
        // opened again offline: its lists are cached, none loads, and the network comes back
        ConnectivityManager connectivity = (ConnectivityManager) form.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // Reassigning form makes every later helper act on this second activity.
        form = Robolectric.buildActivity(MetaDataActiivity.class).setup().get();
        shadowOf(connectivity).setActiveNetworkInfo(network);
        click(R.id.rv_metadata_industry_odi_off);
        tap(R.id.lv_selection, 1);
        pickLocation(R.id.rv_metadata_location_osi_off, 0, 0, "JURONG");
        describe("Snacks at the checkout");
        ((SeekBar) form.findViewById(R.id.rb_attract)).setProgress(4);
        click(R.id.toggleButton_metadata);
        settle();
        ((EditText) form.findViewById(R.id.ev_lv_item_metada_venue)).setText("Harbour Point");
        assertTrue(form.findViewById(R.id.tv_save).isEnabled());
        // OSI off lacks its zone
        click(R.id.toggleButton_metadata);
        settle();
        assertFalse(form.findViewById(R.id.tv_save).isEnabled());
    }

    /**
     * Cancel must finish the activity that hosts the form.
     */
    @Test
    public void cancelClosesTheForm() throws Exception {
        openForm();
        click(R.id.tv_cancel);
        assertTrue(form.isFinishing());
    }
}
