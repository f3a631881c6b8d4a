/*
 * Drives the advanced new-order screen under Robolectric against the backend and company servers.
 * Each test clears both order lists with OrderScreens.reset, logs in with the company settings it
 * needs and opens the screen with open, in that order. It then acts as the user does, tapping the
 * bottom bar or the payment button, and polls with waitFor until the screen or the latest dialog
 * shows the expected result. Asserts check the screen's text, the body the company server last
 * received of a given kind, or the backend user's orderKeys list.
 */
package com.quanenor.tma.ui.activity;

import static com.quanenor.tma.ui.activity.OrderScreens.PHONE;
import static com.quanenor.tma.ui.activity.OrderScreens.address;
import static com.quanenor.tma.ui.activity.OrderScreens.dialog;
import static com.quanenor.tma.ui.activity.OrderScreens.later;
import static com.quanenor.tma.ui.activity.OrderScreens.logIn;
import static com.quanenor.tma.ui.activity.OrderScreens.message;
import static com.quanenor.tma.ui.activity.OrderScreens.shows;
import static com.quanenor.tma.ui.activity.OrderScreens.state;
import static com.quanenor.tma.ui.activity.OrderScreens.text;
import static com.quanenor.tma.ui.activity.ScreenSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.google.gson.JsonArray;
import com.quanenor.tma.application.App;
import com.quanenor.tma.lomzampt.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import app.taxi.mobile.ui.dialog.OrderStatusDialog;
import app.ui.dialog.MessageDialog;
import stubs.backend.BackendServer;
import stubs.company.CompanyServer;

@RunWith(RobolectricTestRunner.class)
public class NewOrderAdvancedActivityTest {

    /** The screen as the home screen opens it, from Hoża 51 to the Palace of Culture, the nearest taxi asked for. */
    private static NewOrderAdvancedActivity open(int fixyMode) {
        // Carries both addresses, the fixy_mode the caller passes (the tests use 1 and 2) and
        // selection_type 1 as extras the screen reads on start.
        Intent intent = new Intent(App.getInstance(), NewOrderAdvancedActivity.class)
                .putExtra("address_from", address("Hoża", "51", 52.2270, 21.0120))
                .putExtra("address_to", address("Plac Defilad", "1", 52.2318, 21.0060))
                .putExtra("fixy_mode", fixyMode)
                .putExtra("selection_type", 1);
        // setup() takes the activity through create, start and resume, so any loading it begins
        // there is already under way when the test gets it.
        return Robolectric.buildActivity(NewOrderAdvancedActivity.class, intent).setup().get();
    }

    @Test
    public void aChosenTaxiThatIsGoneIsReportedAndALostReplyIsRecovered() throws Exception {
        String cardless = "48600700800";
        BackendServer.startDefault().addUser(cardless, "1111");
        CompanyServer company = OrderScreens.reset(cardless);
        // logIn adds the uber_enabled, 1 pair to the first corporate's settings and sets the home
        // screen mode to 2.
        logIn(cardless, 2, "uber_enabled", "1");
        NewOrderAdvancedActivity activity = open(2);
        // the fixed price is paid by card, and no card is saved
        waitFor(() -> activity.getString(R.string.none).equals(text(activity, R.id.payment_method_tv)));
        // With no method chosen yet, tapping the bottom bar must stop at the warning dialog
        // instead of placing an order.
        activity.findViewById(R.id.bottom_bar_layout).performClick();
        assertEquals(activity.getString(R.string.select_payment_method_warning), message());
        activity.findViewById(R.id.payment_method_btn).performClick();
        // Picks the first entry of the payment list dialog; the next assert shows that entry is
        // payment by card in the taxi.
        shadowOf((ListView) dialog().findViewById(R.id.dialog_lv)).performItemClick(0);
        assertEquals(activity.getString(R.string.payment_by_card_in_taxi), text(activity, R.id.payment_method_tv));
        waitFor(() -> shows(activity, R.id.price_tv));

        // the taxi the estimate proposed, at the station, takes another order meanwhile
        long taken = company.seedOrder(PHONE, 52.2290, 21.0040, 2);
        activity.findViewById(R.id.bottom_bar_layout).performClick();
        waitFor(() -> dialog() instanceof MessageDialog);
        assertEquals(activity.getString(R.string.selected_taxi_not_available_warning), message());
        // lastReceived(41) is the latest request of that kind the company got; it must name taxi
        // 11, order type 4 and options "4 ".
        Map<String, Object> sent = company.lastReceived(41).body;
        assertEquals(11, sent.get("taxiId"));
        assertEquals(4, sent.get("orderType"));
        assertEquals("4 ", ((Map<?, ?>) sent.get("order")).get("options"));

        // free again: the company takes the order, but its reply is lost on the way
        company.setState(taken, 6);
        // Set up before the tap, so the lost reply applies to the order placed next.
        company.replyNextWithVersion(5);
        activity.findViewById(R.id.bottom_bar_layout).performClick();
        waitFor(() -> dialog() instanceof OrderStatusDialog);
        assertEquals(activity.getString(R.string.current_order_state_waiting_on_taxi), state());
        // A request of another kind (14) carries the logged-in user for the recovered order.
        assertEquals(cardless, ((Map<?, ?>) company.lastReceived(14).body.get("order")).get("user"));
        // keys is the array held in the backend's user record, so waitFor sees the entry the app
        // adds once the order is recovered; exactly one entry is expected.
        JsonArray keys = BackendServer.startDefault().user(cardless).getAsJsonArray("orderKeys");
        waitFor(() -> keys.size() == 1);
    }

    @Test
    public void cardsThatDoNotLoadInFiveSecondsLeaveCashAndTheChoiceOpen() throws Exception {
        BackendServer backend = BackendServer.startDefault();
        OrderScreens.reset(PHONE);
        logIn(PHONE, 2);
        // the backend answers nothing while the test holds it
        synchronized (backend) {
            NewOrderAdvancedActivity activity = open(2);
            // later(5) advances the main looper by five seconds while the backend still answers
            // nothing.
            later(5);
            assertEquals(activity.getString(R.string.cash), text(activity, R.id.payment_method_tv));
            // After the wait the button stays enabled, so the user can still pick another method.
            assertTrue(activity.findViewById(R.id.payment_method_btn).isEnabled());
        }
    }

    @Test
    public void theUsersOrdersAreSyncedOnResumeAndTheOrderIsPlacedByItself() throws Exception {
        CompanyServer company = OrderScreens.reset(PHONE);
        // booked by phone: the company knows it, the backend's list doesn't
        long booked = company.seedOrder(PHONE, 52.2231, 21.0137, 1);
        // With these two settings the payment button is hidden, as the next assert shows.
        logIn(PHONE, 2, "paterson_taxi_enabled", "1", "payment_method_espago_enabled", "0");
        App.getInstance().setReady(true);
        NewOrderAdvancedActivity activity = open(1);
        assertFalse(shows(activity, R.id.payment_method_btn));
        waitFor(() -> dialog() instanceof OrderStatusDialog);
        // The order went out with no tap, and its start street is the address_from that open
        // passes.
        assertEquals("Hoża", ((Map<?, ?>) company.lastReceived(41).body.get("order")).get("fromStreet"));

        JsonArray keys = BackendServer.startDefault().user(PHONE).getAsJsonArray("orderKeys");
        // OrderScreens.register stores an order id in the latitude field, so finding
        // "latitude":<booked>, shows the phone-booked order was synced.
        waitFor(() -> keys.toString().contains("\"latitude\":" + booked + ","));
        // getNextStartedActivity takes the next intent Robolectric recorded; once the order is
        // placed the screen starts CurrentOrdersActivity.
        assertEquals(CurrentOrdersActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
