/*
 * Helpers that drive MetaDataActiivity the way a user would. openForm signs in, builds the
 * activity and waits for its loads. It must run first, because every other helper reads form. Each
 * action steps the main looper at least once and, where requests may start, waits until no dialog
 * is showing. The fill helpers compose the smaller ones into the sets of fields Save needs.
 */
package org.norraren.android.snapshop.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.norraren.android.snapshop.AppTest;
import org.norraren.android.snapshop.MetaDataActiivity;
import org.norraren.android.snapshop.R;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** Opens and fills the metadata form against the web service's stand-in (user 11's data). */
public abstract class FormTest extends AppTest {

    protected MetaDataActiivity form;

    /** Opens the form as MainActivity does, signed in, and waits until its lists have loaded. */
    protected void openForm() throws Exception {
        // The login time is now, the same moment the form is built.
        signIn(System.currentTimeMillis());
        form = Robolectric.buildActivity(MetaDataActiivity.class).setup().get();
        settle();
    }

    /** Waits until every request that shows a progress dialog has answered. */
    protected static void settle() throws Exception {
        // Checks every dialog shown so far in the test, not only the latest one. A dialog that
        // never closes makes waitUntil fail after its limit.
        waitUntil(() -> ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
    }

    protected Fragment top() {
        return form.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    protected <T extends View> T inTop(int id) {
        // Only the top fragment's view is searched, so an id also present in fragments underneath
        // is not matched.
        return top().getView().findViewById(id);
    }

    protected String text(int id) {
        // Searches the whole activity, unlike inTop.
        return ((TextView) form.findViewById(id)).getText().toString();
    }

    protected void click(int id) throws Exception {
        form.findViewById(id).performClick();
        // Idles the main looper once so work posted by the click runs.
        waitUntil(() -> true);
    }

    /** Taps a row of the list shown on top, then waits for what it sets off. */
    protected void tap(int listId, int position) throws Exception {
        // Triggers the list's item click listener for that position.
        shadowOf((ListView) inTop(listId)).performItemClick(position);
        waitUntil(() -> true);
        settle();
    }

    protected List<String> rows(int listId) {
        ListView list = inTop(listId);
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < list.getCount(); i++) {
            // Each row's view is built through the adapter with no recycled view. Rows must be
            // TextViews, or the cast fails.
            TextView row = (TextView) list.getAdapter().getView(i, null, list);
            names.add(row.getText().toString());
        }
        return names;
    }

    /** Picks a location through the country and city screens: a region's country and a city. */
    protected void pickLocation(int row, int region, int country, String city) throws Exception {
        click(row);
        inTop(R.id.linearLayoutCountryHolder).performClick();
        // Clicking the holder replaces the top fragment; the country list loads only once it is on
        // top.
        waitUntil(() -> top() instanceof CountryFragment);
        settle();
        ((Spinner) inTop(R.id.spinnerRegions)).setSelection(region);
        waitUntil(() -> true);
        settle();
        tap(R.id.countriesListView, country);
        inTop(R.id.linearLayoutCityHolder).performClick();
        waitUntil(() -> top() instanceof CityFragment);
        settle();
        EditText search = inTop(R.id.cityInputSearch);
        List<String> cities = rows(android.R.id.list);
        // A listed city is tapped directly; otherwise it is typed and added.
        if (cities.contains(city)) {
            tap(android.R.id.list, cities.indexOf(city));
        } else {
            // typed as a user types: the list empties, then "Add ..." is offered
            search.setText(city.substring(0, 1));
            // Waits until the one-letter filter has emptied the list before typing the full name.
            waitUntil(() -> ((ListView) inTop(android.R.id.list)).getCount() == 0);
            search.setText(city);
            View add = inTop(R.id.emptyView);
            assertEquals(View.VISIBLE, add.getVisibility());
            assertEquals("Add " + city, ((TextView) inTop(R.id.buttonAdd)).getText().toString());
            add.performClick();
            waitUntil(() -> true);
        }
        // Returns from the location screens to the form.
        inTop(R.id.backButton).performClick();
        waitUntil(() -> true);
    }

    protected void describe(String description) throws Exception {
        click(R.id.lyt_descrption);
        ((EditText) inTop(R.id.ev_descrption)).setText(description);
        // Saving the description screen returns to the form.
        inTop(R.id.tv_save).performClick();
        waitUntil(() -> true);
    }

    /** Fills the OSI-off set but the brand: all Save needs in that mode, less one. */
    protected void fillOsiOffButBrand() throws Exception {
        openForm();
        // First region, first country, then the city "JURONG".
        pickLocation(R.id.rv_metadata_location_osi_off, 0, 0, "JURONG");
        describe("Snacks at the checkout");
        ((SeekBar) form.findViewById(R.id.rb_attract)).setProgress(4);
    }

    /** Completes the mode's set with the given brand or venue field; Save then opens the preview. */
    protected void completeAndSave(int field, String text) throws Exception {
        // Save must be disabled before the last field and enabled after it, which shows that this
        // field completes the set.
        assertFalse(form.findViewById(R.id.tv_save).isEnabled());
        ((EditText) form.findViewById(field)).setText(text);
        assertTrue(form.findViewById(R.id.tv_save).isEnabled());
        click(R.id.tv_save);
        assertTrue(top() instanceof PreviewFragment);
    }
}
