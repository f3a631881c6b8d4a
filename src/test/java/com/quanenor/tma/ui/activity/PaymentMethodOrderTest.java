/*
 * Drives the new-order screen from payment choice to the order request. A user is logged in with
 * two saved voucher ids and two cards, and the order screen opens with fixed pickup and
 * destination addresses. The test then picks payment methods from the dialog and checks the order
 * map the company server receives. The helpers run in order, logIn before addCard and
 * OrderScreens.reset before the activity is built, so the user's cards and vouchers exist before
 * the screen asks for them. The second order reuses the same activity, so its payload is told
 * apart from the first by reference.
 */
package com.quanenor.tma.ui.activity;

import static com.quanenor.tma.ui.activity.OrderScreens.address;
import static com.quanenor.tma.ui.activity.OrderScreens.dialog;
import static com.quanenor.tma.ui.activity.OrderScreens.shows;
import static com.quanenor.tma.ui.activity.OrderScreens.text;
import static com.quanenor.tma.ui.activity.PaymentsTestSupport.addCard;
import static com.quanenor.tma.ui.activity.PaymentsTestSupport.await;
import static com.quanenor.tma.ui.activity.PaymentsTestSupport.logIn;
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

import app.api.ServerApi;
import app.taxi.mobile.ui.dialog.OrderStatusDialog;
import app.ui.dialog.MessageDialog;
import stubs.company.CompanyServer;

@RunWith(RobolectricTestRunner.class)
public class PaymentMethodOrderTest {

    /** Picks a row of the payment method dialog once cards and vouchers are loaded. */
    private static void choose(NewOrderActivity activity, int row) throws InterruptedException {
        activity.findViewById(R.id.payment_method_btn).performClick();
        // The list is read from whichever dialog is latest, which is the payment dialog just
        // opened by the click.
        ListView methods = dialog().findViewById(R.id.dialog_lv);
        // cash, card in the taxi, two cards, the usable voucher (the blocked one is not offered)
        await(() -> methods.getCount() == 5);
        shadowOf(methods).performItemClick(row);
    }

    @Test
    public void theChosenVoucherOrCardIsWhatTheOrderCarries() throws Exception {
        String phone = "48504000001";
        ServerApi api = logIn(phone, "3000400050006001", "3000400050006000");
        addCard(api, "4111111111111111", "123");
        addCard(api, "5555555555554444", "321");
        CompanyServer company = OrderScreens.reset(phone);
        NewOrderActivity activity = Robolectric.buildActivity(NewOrderActivity.class, new Intent(App.getInstance(), NewOrderActivity.class)
                .putExtra("address_from", address("Hoża", "51", 52.2270, 21.0120))
                .putExtra("address_to", address("Plac Defilad", "1", 52.2318, 21.0060))).setup().get();
        // The method shown after loading is the first card added, whose number ends in 1111;
        // waiting for it means the cards have arrived before the dialog is opened.
        await(() -> text(activity, R.id.payment_method_tv).endsWith("1111"));

        // Row 4 is the voucher, the last of the five rows counted in choose.
        choose(activity, 4);
        assertEquals("Voucher account\nFabrikam 3000-4000-5000-6000", text(activity, R.id.payment_method_tv));
        // Ordering waits until the price view is shown.
        await(() -> shows(activity, R.id.price_tv));
        activity.findViewById(R.id.order_btn).performClick();
        await(() -> dialog() instanceof OrderStatusDialog);
        // The order map is taken from the last request the company server got under 41; paying by
        // voucher sends the card field as an empty string rather than leaving it out.
        Map<?, ?> order = (Map<?, ?>) company.lastReceived(41).body.get("order");
        assertEquals("3000400050006000", order.get("voucher"));
        assertEquals("", order.get("card"));

        // Row 3 is the second card added, whose client id ends in _2 as asserted below.
        choose(activity, 3);
        activity.findViewById(R.id.order_btn).performClick();
        if (dialog() instanceof MessageDialog) {
            // another order while the first is under way
            dialog().findViewById(R.id.right_bottom_btn).performClick();
        }
        // The old map object stays the last received until a new request replaces it, so a
        // reference comparison waits for the second order to arrive.
        await(() -> company.lastReceived(41).body.get("order") != order);
        Map<?, ?> byCard = (Map<?, ?>) company.lastReceived(41).body.get("order");
        assertEquals("cli_" + phone + "_2", byCard.get("card"));
        assertEquals("", byCard.get("voucher"));
        // Paying by card also records that card's client id as the app's last used one.
        assertEquals("cli_" + phone + "_2", App.getInstance().getLastEspagoClientId());
    }
}
