/*
 * Tests the basic new-order screen, opened from the home screen, against stub company and backend
 * servers. Each test instance resets the company stub for PHONE and keeps the backend's orderKeys
 * array for that user; the tests wait on its size, so it reflects the stub's later changes. The
 * first test follows one order until it is cancelled. The second refines a destination that has no
 * house number. The third triggers each refusal the company can send. submit expects the
 * active-order question, so the tests that call it first register an order in progress.
 */
package com.quanenor.tma.ui.activity;

import static com.quanenor.tma.ui.activity.OrderScreens.PHONE;
import static com.quanenor.tma.ui.activity.OrderScreens.address;
import static com.quanenor.tma.ui.activity.OrderScreens.dialog;
import static com.quanenor.tma.ui.activity.OrderScreens.later;
import static com.quanenor.tma.ui.activity.OrderScreens.logIn;
import static com.quanenor.tma.ui.activity.OrderScreens.message;
import static com.quanenor.tma.ui.activity.OrderScreens.pick;
import static com.quanenor.tma.ui.activity.OrderScreens.shows;
import static com.quanenor.tma.ui.activity.OrderScreens.state;
import static com.quanenor.tma.ui.activity.OrderScreens.text;
import static com.quanenor.tma.ui.activity.ScreenSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.DatePicker;
import android.widget.ListView;

import com.google.gson.JsonArray;
import com.quanenor.tma.application.App;
import com.quanenor.tma.lomzampt.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.Map;

import app.model.Address2;
import app.model.ServiceOption;
import app.taxi.mobile.ui.dialog.CorporateListDialog;
import app.taxi.mobile.ui.dialog.OrderStatusDialog;
import app.ui.dialog.ProgressDialog;
import stubs.backend.BackendServer;
import stubs.company.CompanyServer;

@RunWith(RobolectricTestRunner.class)
public class NewOrderActivityTest {
    private static final Address2 NOWY_SWIAT = address("Nowy Świat", "15", 52.2328, 21.0192);
    private static final Address2 STATION = address("Aleje Jerozolimskie", "54", 52.2287, 21.0031);
    /** By the taxi rank at the castle. */
    private static final Address2 CASTLE = address("Plac Zamkowy", "4", 52.2477, 21.0137);

    private final CompanyServer company = OrderScreens.reset(PHONE);
    private final JsonArray orderKeys = BackendServer.startDefault().user(PHONE).getAsJsonArray("orderKeys");

    /**
     * Re-enables app 1 after every test, because one test disables it and may stop before turning
     * it back on.
     */
    @After
    public void enableTheApp() {
        company.setAppDisabled(1, false);
    }

    /** The home screen's new order button opens the screen. */
    private static NewOrderActivity open() {
        // Builds a new home screen each time and builds the order screen from the intent its
        // button started.
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        home.findViewById(R.id.new_order_btn).performClick();
        return Robolectric.buildActivity(NewOrderActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> sentOrder() {
        return (Map<String, Object>) company.lastReceived(41).body.get("order");
    }

    @Test
    public void anOrderGoesToTheCompanyAndIsFollowedUntilCancelled() throws Exception {
        logIn(PHONE, 1);
        NewOrderActivity activity = open();
        waitFor(() -> text(activity, R.id.payment_method_tv).endsWith("4242"));
        // the pickup is still empty
        activity.findViewById(R.id.order_btn).performClick();
        // With no pickup address, ordering is refused with start_address_is_incorrect.
        assertEquals(activity.getString(R.string.start_address_is_incorrect), message());

        pick(activity, R.id.address_from_tv, NOWY_SWIAT);
        pick(activity, R.id.address_to_tv, STATION);
        // Ticking row 1 shows "Pet friendly", and the sent options field is "2 ".
        choosePreference(activity, 1);
        assertEquals("Pet friendly", text(activity, R.id.preferences_tv));
        activity.findViewById(R.id.comment_btn).performClick();
        OrderScreens.enter("Gate 2");
        waitFor(() -> shows(activity, R.id.price_tv));
        assertTrue(text(activity, R.id.arrival_time_tv).startsWith(activity.getString(R.string.arrival_time)));

        activity.findViewById(R.id.order_btn).performClick();
        waitFor(() -> dialog() instanceof OrderStatusDialog);
        Map<String, Object> order = sentOrder();
        assertEquals("Nowy Świat", order.get("fromStreet"));
        assertEquals("Aleje Jerozolimskie", order.get("toStreet"));
        assertEquals("2 ", order.get("options"));
        assertEquals("Gate 2", order.get("comment"));
        // The card field carries the saved card's id.
        assertEquals("cli_48500100200_1", order.get("card"));
        assertEquals(activity.getString(R.string.current_order_state_waiting_for_approval), state());
        // The backend gets one order key, whose latitude is the company's order id.
        waitFor(() -> orderKeys.size() == 1);
        long id = orderKeys.get(0).getAsJsonObject().get("latitude").getAsLong();

        // the status is asked for every 3 s: a taxi is found
        later(3);
        waitFor(() -> activity.getString(R.string.current_order_state_waiting_on_taxi).equals(state()));
        // Cancelling sets the order to state 13 at the company. The next status check then drops
        // the key and shows no_taxi.
        dialog().findViewById(R.id.order_status_cancel_btn).performClick();
        waitFor(() -> company.stateOf(id) == 13);
        later(3);
        waitFor(() -> orderKeys.size() == 0);
        assertEquals(activity.getString(R.string.current_order_state_no_taxi), state());
    }

    @Test
    public void aDestinationWithoutHouseNumberIsFlaggedUntilRefined() throws Exception {
        logIn(PHONE, 1, "price_guaranteed_when_addresses_are_accurate", "1", "payment_method_espago_enabled", "0");
        NewOrderActivity activity = open();
        pick(activity, R.id.address_from_tv, NOWY_SWIAT);
        // A destination with an empty house number keeps the price labelled as estimated, not
        // guaranteed.
        pick(activity, R.id.address_to_tv, address("Świętokrzyska", "", 52.2357, 21.0053));
        waitFor(() -> shows(activity, R.id.estimated_price_tv));
        assertEquals(activity.getString(R.string.estimated_price), text(activity, R.id.estimated_price_tv));

        activity.findViewById(R.id.refine_address_to_tv).performClick();
        ListView nearby = dialog().findViewById(R.id.dialog_lv);
        waitFor(() -> nearby.getCount() > 0);
        // Picking the first nearby address fills in house number 31. The price then turns
        // guaranteed, and the sent order has toHouse "31" and a flag of true.
        shadowOf(nearby).performItemClick(0);
        assertEquals("Świętokrzyska 31, Warszawa", text(activity, R.id.address_to_tv));
        waitFor(() -> activity.getString(R.string.price_guaranteed).equals(text(activity, R.id.estimated_price_tv)));
        activity.findViewById(R.id.order_btn).performClick();
        waitFor(() -> dialog() instanceof OrderStatusDialog);
        assertEquals("31", sentOrder().get("toHouse"));
        assertEquals(true, company.lastReceived(41).body.get("flag"));
    }

    /** Sets a pickup day from today with the pickup date dialog, at noon. */
    private static void pickupInDays(NewOrderActivity activity, int days) {
        activity.findViewById(R.id.pickup_date_btn).performClick();
        // Calendar.add rolls over month and year ends, for example 10 days from the 25th lands in
        // the next month. Calendar.MONTH is zero-based, which is what updateDate takes.
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, days);
        ((DatePicker) dialog().findViewById(R.id.pickup_date_dp)).updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DATE));
        dialog().findViewById(R.id.dialog_ok_btn).performClick();
    }

    /** Ticks or unticks a row of the preferences dialog. */
    private static void choosePreference(NewOrderActivity activity, int row) {
        activity.findViewById(R.id.preferences_btn).performClick();
        // Clicking a row that is already ticked unticks it, which is how the child seat is dropped
        // later.
        shadowOf((ListView) dialog().findViewById(R.id.dialog_lv)).performItemClick(row);
        dialog().findViewById(R.id.dialog_ok_btn).performClick();
    }

    /** Orders once the user confirms ordering beside their active order; returns the reply's dialog. */
    private static Dialog submit(NewOrderActivity activity) throws InterruptedException {
        activity.findViewById(R.id.order_btn).performClick();
        Dialog question = dialog();
        // Asserting the active-order question on every call means the caller must already have an
        // order in progress.
        assertEquals(activity.getString(R.string.active_orders_info), message());
        question.findViewById(R.id.right_bottom_btn).performClick();
        // The wait goes past the question and any progress dialog, so the dialog returned is the
        // company's reply.
        waitFor(() -> dialog() != question && !(dialog() instanceof ProgressDialog));
        return dialog();
    }

    @Test
    public void eachReplyOfTheCompanyIsShown() throws Exception {
        // the user's taxi is on its way to the airport; the home screen learns it from the company
        long mine = company.seedOrder(PHONE, 52.1702, 20.9733, 2);
        OrderScreens.register(PHONE, mine);
        logIn(PHONE, 1, "payment_method_espago_enabled", "0");
        NewOrderActivity activity = open();
        // The wait makes sure the in-progress order is known before ordering, so submit meets the
        // question it expects.
        waitFor(() -> App.getInstance().countOrdersInProgress() == 1);

        // a trip to Kraków: its price is to be determined, and it is longer than the company drives
        pick(activity, R.id.address_from_tv, CASTLE);
        pick(activity, R.id.address_to_tv, address("Rynek Główny", "1", 50.0617, 19.9373));
        waitFor(() -> shows(activity, R.id.price_tv));
        // A trip to Kraków gets a price to_determine. Ordering is refused at once with
        // max_order_len_exc, before any question, so no submit is used.
        assertEquals(activity.getString(R.string.to_determine), text(activity, R.id.price_tv));
        activity.findViewById(R.id.order_btn).performClick();
        assertEquals(activity.getString(R.string.max_order_len_exc), message());

        // every other taxi is busy too
        long[] busy = {company.seedOrder("48600700800", 52.2475, 21.0140, 2), company.seedOrder("48600700800", 52.2290, 21.0040, 2)};
        pick(activity, R.id.address_to_tv, address("Krakowskie Przedmieście", "5", 52.2410, 21.0150));
        waitFor(() -> shows(activity, R.id.arrival_time_tv));
        assertEquals(activity.getString(R.string.missing_taxi), text(activity, R.id.arrival_time_tv));
        submit(activity);
        assertEquals(activity.getString(R.string.add_order_replay_missing_taxi), message());
        // Setting both seeded orders to state 6 lets the next submit be taken at once, as the
        // state then shows.
        for (long id : busy)
            company.setState(id, 6);

        // the taxi at the rank takes it at once
        submit(activity);
        assertEquals(activity.getString(R.string.current_order_state_waiting_on_taxi), state());

        // With app 1 disabled the reply is application_disabled, and its right button opens the
        // company list. The app is re-enabled straight after, and again in @After.
        company.setAppDisabled(1, true);
        submit(activity);
        assertEquals(activity.getString(R.string.add_order_replay_application_disabled), message());
        dialog().findViewById(R.id.right_bottom_btn).performClick();
        assertTrue(dialog() instanceof CorporateListDialog);
        company.setAppDisabled(1, false);

        // an option the company doesn't know
        ServiceOption seat = new ServiceOption();
        // Option 6 is added to the first company's services. Ticking it in row 2 shows
        // wrong_preference_error, the reply is wrong_preference, and ticking the row again removes
        // it.
        seat.id = 6;
        seat.label = "Child seat";
        App.getInstance().getCorporateList().get(0).services.add(seat);
        choosePreference(activity, 2);
        waitFor(() -> activity.getString(R.string.wrong_preference_error).equals(text(activity, R.id.arrival_time_tv)));
        submit(activity);
        assertEquals(activity.getString(R.string.add_order_replay_wrong_preference), message());
        choosePreference(activity, 2);

        // the company books at most a week ahead
        pickupInDays(activity, 10);
        // A pickup 10 days ahead is refused, with "15" filled into the wrong_pickup_date message.
        submit(activity);
        assertEquals(activity.getString(R.string.add_order_replay_wrong_pickup_date, "15"), message());

        pickupInDays(activity, 2);
        // Two days ahead makes it a term order; the first submit adds it and the identical second
        // one is answered as existing, whose right button opens CurrentOrdersActivity.
        waitFor(() -> activity.getString(R.string.term_order).equals(text(activity, R.id.arrival_time_tv)));
        submit(activity);
        assertEquals(activity.getString(R.string.add_order_replay_term_order_added), message());
        submit(activity);
        assertEquals(activity.getString(R.string.add_order_replay_existing), message());
        dialog().findViewById(R.id.right_bottom_btn).performClick();
        assertEquals(CurrentOrdersActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
