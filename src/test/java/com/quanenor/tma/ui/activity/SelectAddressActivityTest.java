/*
 * Tests the address screen opened for choosing a pickup address. It covers typed search against
 * the city geocoder, the history tab of saved addresses with removal, the my-location button with
 * and without a known position, and a restricted area that offers a suggested address instead.
 * Before each test a user with one saved address is logged in. After each test the helper's last
 * location is cleared so a fix set in one test does not carry into the next. A pick comes back as
 * the activity's result, an Address2 under "address".
 */
package com.quanenor.tma.ui.activity;

import static com.quanenor.tma.ui.activity.ScreenSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.JsonParser;
import com.quanenor.tma.application.App;
import com.quanenor.tma.lomzampt.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.locationtech.jts.geom.Coordinate;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

import app.address.lookup.AddressService;
import app.address.validation.polygon.RestrictedPolygon;
import app.address.validation.polygon.SuggestedAddress;
import app.core.client.service.geocode.model.RawAddress;
import app.geo.LocationHelper;
import app.model.Address2;
import stubs.backend.BackendServer;
import stubs.geocoder.GeocoderServer;

@RunWith(RobolectricTestRunner.class)
public class SelectAddressActivityTest {

    @Before
    public void logIn() {
        GeocoderServer.startDefault();
        BackendServer.startDefault().addUser("48600700800", "1111");
        // The saved address is put into the backend's user record before login; the history tab
        // lists it as "Hoża 51, Warszawa".
        BackendServer.startDefault().user("48600700800").getAsJsonArray("hotelAddresses").add(JsonParser.parseString(
                "{label:'Warszawa',street:'Hoża',houseNumber:'51',latitude:52.227,longitude:21.012}"));
        OrderScreens.logIn("48600700800", 1);
    }

    @After
    public void forgetLocation() {
        // LocationHelper is reached through getInstance and outlives each test, so the fix set by
        // the restricted-area test is reset here.
        LocationHelper.getInstance().setLastLocation(null);
    }

    private SelectAddressActivity open() {
        // The "ActionAddressFrom" action opens the screen for the pickup address.
        Intent intent = new Intent(App.getInstance(), SelectAddressActivity.class).setAction("ActionAddressFrom");
        return Robolectric.buildActivity(SelectAddressActivity.class, intent).setup().get();
    }

    private static Address2 result(Activity activity) {
        // The parcel is read only after the result code is checked to be RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        return shadowOf(activity).getResultIntent().getParcelableExtra("address");
    }

    /** Types into the search field and lets the typing pause pass, so the search starts. */
    private static void search(Activity activity, String text) {
        ((EditText) activity.findViewById(R.id.search_act_search_et)).setText(text);
        // The search starts only after the typing pause, so the looper clock is moved 900 ms on
        // instead of just running what is due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
    }

    @Test
    public void typedTextListsTheCityGeocoderMatchesAndAPickReturnsIt() throws Exception {
        SelectAddressActivity activity = open();
        search(activity, "Marsz 12");
        final ListView list = (ListView) activity.findViewById(R.id.search_autocomplete_list);
        // waitFor keeps the clock still and only runs due work, so the list fills from the
        // geocoder's reply, not from a timer.
        waitFor(() -> list.getAdapter().getCount() > 0);
        // "Marsz 12" matches "Marszałkowska 126": the typed number is treated as a prefix of the
        // house number.
        assertEquals("Marszałkowska 126", ((Address2) list.getItemAtPosition(0)).getDisplayText());
        // text that matches nothing leaves the list empty and no taller than that
        search(activity, "Qqq");
        waitFor(() -> list.getAdapter().getCount() == 0);
        // The list's height follows its rows, so zero rows leave a height of 0.
        assertEquals(0, list.getLayoutParams().height);
        // Searching again refills the list so that a row can be picked.
        search(activity, "Marsz 12");
        waitFor(() -> list.getAdapter().getCount() > 0);

        // The click goes to the address view inside a freshly built row, not to the list item,
        // because that view carries the pick handler.
        list.getAdapter().getView(0, null, list).findViewById(R.id.autocomplete_address_view).performClick();
        // Idling lets the pick set the result before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        Address2 picked = result(activity);
        assertEquals("Marszałkowska", picked.street);
        assertEquals("126", picked.houseNumber);
    }

    @Test
    public void aLoneHouseNumberFromTheCityGeocoderStaysWhole() {
        RawAddress raw = new RawAddress();
        raw.houseNumber = "126";
        // An address holding only a house number displays just "126", with no street or separator
        // around it.
        assertEquals("126", new Address2(raw).getDisplayText());
    }

    @Test
    public void theHistoryTabListsPastAddressesAndALongPressRemovesOne() throws Exception {
        SelectAddressActivity activity = open();
        // no position is known yet
        activity.findViewById(R.id.my_location_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // With no last location known, the button shows the could_not_find_address toast instead
        // of searching.
        assertEquals(activity.getString(R.string.could_not_find_address), ShadowToast.getTextOfLatestToast());

        activity.findViewById(R.id.history_addresses_iv).performClick();
        ListView history = (ListView) activity.findViewById(R.id.history_addresses_lv);
        assertEquals("Hoża 51, Warszawa", history.getItemAtPosition(0).toString());
        // The long-press listener is called directly on row 0; it opens a confirmation dialog
        // whose right button confirms the removal.
        history.getOnItemLongClickListener().onItemLongClick(history, null, 0, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.right_bottom_btn).performClick();
        // The removal reaches the backend, so both the list and the user's server record end up
        // empty.
        waitFor(() -> history.getCount() == 0);
        assertEquals(0, BackendServer.startDefault().user("48600700800").getAsJsonArray("hotelAddresses").size());
    }

    @Test
    public void myLocationInARestrictedAreaOffersTheSuggestedAddress() throws Exception {
        // the fused client stand-in is bound to the first test's app, so the fix is set on the helper
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(52.1702);
        fix.setLongitude(20.9733);
        // The fix at 52.1702, 20.9733 falls inside the polygon below, whose latitudes run from
        // 52.168 to 52.172 and longitudes from 20.970 to 20.976.
        LocationHelper.getInstance().setLastLocation(fix);
        SuggestedAddress rank = new SuggestedAddress();
        rank.setName("Taxi rank");
        rank.setStreet("Żwirki i Wigury");
        rank.setHouseNumber("1A");
        rank.setLatitude(52.1665);
        rank.setLongitude(20.9745);
        // Each Coordinate takes latitude first, and the ring is closed by repeating its first
        // corner as the fifth.
        App.getInstance().setCityPolygons(Collections.singletonList(new RestrictedPolygon("Airport",
                Arrays.asList(new Coordinate(52.172, 20.970), new Coordinate(52.172, 20.976), new Coordinate(52.168, 20.976),
                        new Coordinate(52.168, 20.970), new Coordinate(52.172, 20.970)), Collections.singletonList(rank))));

        SelectAddressActivity activity = open();
        // Idling lets the screen finish its setup work before the button is pressed.
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.my_location_btn).performClick();
        // the nearest address, Żwirki i Wigury 1, lies in the area: its suggestion is offered
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog lists the area's suggestion by its name.
        assertEquals("Taxi rank", shadowOf(dialog).getItems()[0]);
        shadowOf(dialog).clickOnItem(0);
        Address2 picked = result(activity);
        // The returned address is the suggestion's, with house number 1A, not the nearest address
        // found for the fix.
        assertEquals("1A", picked.houseNumber);
        assertEquals(5, picked.source);
    }

    @Test
    public void peliasGeocoderOfTheOtherSearchModesFindsAddressesToo() {
        // A service built with 1 is queried directly, without the screen, for both a name search
        // and a nearby search.
        AddressService pelias = new AddressService(1);
        assertEquals("Nowy Świat 64", pelias.findByName("Nowy Świat 6", 52.2297, 21.0122).get(0).getDisplayText());
        assertEquals("Plac Zamkowy 4", pelias.findNearby(52.2476, 21.0138).get(0).getDisplayText());
    }
}
