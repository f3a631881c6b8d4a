/*
 * Drives the advanced home screen and the advanced new-order screen against stub backend, company
 * and voucher servers through the OrderScreens helpers. The first test follows one order from the
 * home screen: addresses, tariff, confirmation and the extras passed on, then a discount key,
 * payment method and comment. It goes on to the request the company receives and the order states
 * up to watching the ride. The second test checks the order in which the questions about an active
 * order and an inaccurate route are asked.
 */
package com.quanenor.tma.ui.activity;

import static com.quanenor.tma.ui.activity.OrderScreens.PHONE;
import static com.quanenor.tma.ui.activity.OrderScreens.address;
import static com.quanenor.tma.ui.activity.OrderScreens.dialog;
import static com.quanenor.tma.ui.activity.OrderScreens.enter;
import static com.quanenor.tma.ui.activity.OrderScreens.later;
import static com.quanenor.tma.ui.activity.OrderScreens.logIn;
import static com.quanenor.tma.ui.activity.OrderScreens.message;
import static com.quanenor.tma.ui.activity.OrderScreens.pick;
import static com.quanenor.tma.ui.activity.OrderScreens.shows;
import static com.quanenor.tma.ui.activity.OrderScreens.state;
import static com.quanenor.tma.ui.activity.OrderScreens.text;
import static com.quanenor.tma.ui.activity.ScreenSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.quanenor.tma.application.App;
import com.quanenor.tma.lomzampt.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import app.model.Address2;
import app.model.GeoPoint;
import app.model.SavedItem;
import app.taxi.mobile.ui.dialog.OrderStatusDialog;
import app.ui.dialog.MessageDialog;
import stubs.backend.BackendServer;
import stubs.company.CompanyServer;
import stubs.voucher.VoucherService;

@RunWith(RobolectricTestRunner.class)
public class MainAdvancedActivityTest {
    /**
     * JUnit builds a new instance for each test method, so this initializer gives every test a
     * company stub freshly reset for PHONE.
     */
    private final CompanyServer company = OrderScreens.reset(PHONE);

    @Test
    public void anOrderGoesFromTheHomeScreenToTheCompanyWithTariffDiscountAndVoucher() throws Exception {
        VoucherService.startDefault();
        logIn(PHONE, 2, "discount_enabled", "1");
        SavedItem voucher = new SavedItem();
        // The saved item's title is the voucher code that the sent order carries later.
        voucher.title = "1000200030004000";
        App.getInstance().getSavedItems().add(voucher);

        MainAdvancedActivity home = Robolectric.buildActivity(MainAdvancedActivity.class).setup().get();
        Address2 from = address("Marszałkowska", "10", 52.2231, 21.0137);
        Address2 to = address("Aleje Jerozolimskie", "54", 52.2287, 21.0031);
        pick(home, R.id.address_from_tv, from);
        pick(home, R.id.address_to_tv, to);
        // A price other than "-" shows that the fixed price for the route has arrived.
        waitFor(() -> !"-".equals(text(home, R.id.view_fixy_fixy_price_tv)));
        // the ordinary tariff is an estimated price
        home.findViewById(R.id.view_fixy_tariff_btn).performClick();
        // Ordering at the ordinary tariff asks for acceptance of an estimated price, and the right
        // button accepts it.
        home.findViewById(R.id.order_btn).performClick();
        assertEquals(home.getString(R.string.new_order_acceptance_estimated), message());
        dialog().findViewById(R.id.right_bottom_btn).performClick();

        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(from, next.getParcelableExtra("address_from"));
        assertEquals(to, next.getParcelableExtra("address_to"));
        // fixy_mode 1 is what the tariff choice puts into the intent.
        assertEquals(1, next.getIntExtra("fixy_mode", 0));
        NewOrderAdvancedActivity activity = Robolectric.buildActivity(NewOrderAdvancedActivity.class, next).setup().get();
        // The payment method shows the saved card ending in 4242 once it has loaded.
        waitFor(() -> text(activity, R.id.payment_method_tv).endsWith("4242"));

        // a mistyped discount key, then the right one
        activity.findViewById(R.id.discount_key_btn).performClick();
        // The key "SPRING1O" ends in the letter O and is refused; "SPRING10" is accepted, and its
        // label begins "Spring -10%".
        enter("SPRING1O");
        waitFor(() -> dialog() instanceof MessageDialog);
        assertEquals(activity.getString(R.string.discount_key_not_set), message());
        activity.findViewById(R.id.discount_key_btn).performClick();
        enter("SPRING10");
        waitFor(() -> text(activity, R.id.discount_key_tv).startsWith("Spring -10%"));

        // cash, card in the taxi, the saved card, the voucher
        activity.findViewById(R.id.payment_method_btn).performClick();
        ListView methods = dialog().findViewById(R.id.dialog_lv);
        // The list is waited on until it has more than three rows; the last row is the voucher, so
        // the sent order has the voucher code and an empty card.
        waitFor(() -> methods.getCount() > 3);
        shadowOf(methods).performItemClick(methods.getCount() - 1);
        activity.findViewById(R.id.comment_btn).performClick();
        enter("Ring twice");
        waitFor(() -> shows(activity, R.id.price_tv));
        // The bottom bar submits the order. The status dialog appearing means the company has
        // replied, so request 41 can be read.
        activity.findViewById(R.id.bottom_bar_layout).performClick();
        waitFor(() -> dialog() instanceof OrderStatusDialog);
        Map<String, Object> sent = company.lastReceived(41).body;
        Map<?, ?> order = (Map<?, ?>) sent.get("order");
        assertEquals("1000200030004000", order.get("voucher"));
        assertEquals("", order.get("card"));
        assertEquals("Ring twice", order.get("comment"));
        assertEquals("Spring -10%", ((Map<?, ?>) sent.get("discount")).get("label"));

        // a taxi comes, the ride starts and can be watched on the map
        later(3);
        waitFor(() -> activity.getString(R.string.current_order_state_waiting_on_taxi).equals(state()));
        later(3);
        waitFor(() -> activity.getString(R.string.current_order_state_in_progress).equals(state()));
        dialog().findViewById(R.id.order_status_watch_btn).performClick();
        Intent watch = shadowOf(activity).getNextStartedActivity();
        assertEquals(WatchOrderActivity.class.getName(), watch.getComponent().getClassName());
        // The watch intent's GeoPoint keeps the company order id in latitude and 1001 in
        // longitude; the same id is the latitude of the backend's first stored key.
        GeoPoint key = watch.getParcelableExtra("order");
        assertEquals(4, company.stateOf(key.latitude));
        assertEquals(1001, key.longitude);
        assertEquals(key.latitude, BackendServer.startDefault().user(PHONE).getAsJsonArray("orderKeys").get(0).getAsJsonObject().get("latitude").getAsLong());
    }

    @Test
    public void activeOrdersAndAnInaccurateRouteAreAskedAboutFirst() throws Exception {
        // The seeded order is registered for PHONE, so the home screen finds one order in
        // progress, which the test waits for below.
        OrderScreens.register(PHONE, company.seedOrder(PHONE, 52.1702, 20.9733, 2));
        logIn(PHONE, 2, "price_guaranteed_when_addresses_are_accurate", "1");
        MainAdvancedActivity home = Robolectric.buildActivity(MainAdvancedActivity.class).setup().get();
        waitFor(() -> App.getInstance().countOrdersInProgress() == 1);
        pick(home, R.id.address_from_tv, address("Marszałkowska", "10", 52.2231, 21.0137));

        // beside the active order, and the fixed price with no destination
        home.findViewById(R.id.order_btn).performClick();
        // Three dialogs come in turn: the active-order notice, then the check about accurate
        // addresses (there is no destination), then acceptance of a guaranteed price, which the
        // left button declines.
        assertEquals(home.getString(R.string.active_orders_info), message());
        dialog().findViewById(R.id.right_bottom_btn).performClick();
        assertEquals(home.getString(R.string.check_price_guaranteed_when_addresses_are_accurate), message());
        dialog().findViewById(R.id.right_bottom_btn).performClick();
        assertEquals(home.getString(R.string.new_order_acceptance_guaranted), message());
        dialog().findViewById(R.id.left_bottom_btn).performClick();

        // not beside the active order: the orders list is offered
        home.findViewById(R.id.order_btn).performClick();
        // The left button on the active-order notice leads to the question about showing the
        // orders, and its right button opens CurrentOrdersActivity.
        dialog().findViewById(R.id.left_bottom_btn).performClick();
        assertEquals(home.getString(R.string.active_orders_show_question), message());
        dialog().findViewById(R.id.right_bottom_btn).performClick();
        assertEquals(CurrentOrdersActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }
}
