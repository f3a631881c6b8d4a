/*
 * Robolectric tests of two order dialogs: the payment-method list and the pickup-date picker. Each
 * test signs in through the shared setup, builds a dialog on a bare Activity, shows it, drives its
 * views and reads what the listeners put into one-element arrays. The payment test waits for the
 * list to fill, because saved cards load in the background. The pickup test picks dates outside
 * the allowed range to check clamping, then hides the ASAP button through a corporate setting.
 */
package app.taxi.mobile.ui.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TimePicker;

import com.quanenor.tma.application.App;
import com.quanenor.tma.lomzampt.R;
import com.quanenor.tma.ui.activity.ScreenSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.model.CardInfo;
import app.model.NameValue;
import app.voucher.api.VoucherApiConnection.AccountVerification;
import stubs.backend.BackendServer;

import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class NewOrderDialogsTest {

    private Activity activity;
    /**
     * One-element array so the anonymous listener can store the date the dialog reports; it is
     * never reset, so each pick overwrites the previous value.
     */
    private final Date[] chosenDate = new Date[1];
    /**
     * Filled only by onCardSelected, so it stays null until a card row is clicked.
     */
    private final CardInfo[] chosenCard = new CardInfo[1];

    /**
     * Logs in the stand-in's user: company 1001 takes saved cards and vouchers and has a default
     * option for card payment in the taxi; the user has one saved Visa card.
     */
    @Before
    public void logIn() {
        BackendServer.startDefault();
        ScreenSupport.signIn("48500100200", "4321");
        // Built after sign-in; every dialog the helpers create is owned by this activity.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Shows a payment dialog for the given pickup date and fixy mode, and returns its list once it
     * holds at least rows entries. Only a card choice is recorded, in chosenCard; the other
     * listener callbacks are ignored.
     */
    private ListView showPaymentMethods(Date pickupDate, int fixyMode, int rows) throws InterruptedException {
        PaymentMethodDialog dialog = new PaymentMethodDialog(activity, 1, pickupDate, fixyMode);
        dialog.setListener(new PaymentMethodDialog.PaymentMethodListener() {
            public void onCardInTaxiSelected() {}
            public void onCashSelected() {}
            public void onCardSelected(CardInfo info) { chosenCard[0] = info; }
            public void onVoucherSelected(AccountVerification verification) {}
        });
        dialog.show();
        ListView list = (ListView) dialog.findViewById(R.id.dialog_lv);
        // the saved cards come from the backend in the background
        ScreenSupport.waitFor(() -> list.getCount() >= rows);
        return list;
    }

    @Test
    public void paymentMethodsFollowFixyModeAndPickupDate() throws Exception {
        // With no pickup date and mode 1, all three methods are listed and cash in row 0 starts
        // checked.
        ListView list = showPaymentMethods(null, 1, 3);
        assertEquals(3, list.getCount());
        assertEquals("Cash", list.getItemAtPosition(0).toString());
        assertEquals("Card in the taxi", list.getItemAtPosition(1).toString());
        assertEquals("Visa **** 4242", list.getItemAtPosition(2).toString());
        assertTrue(list.isItemChecked(0));

        // a fixed fixy price is not paid in cash, and a booked order not by card in the taxi
        list = showPaymentMethods(new Date(System.currentTimeMillis() + 3600000), 2, 1);
        assertEquals(1, list.getCount());
        // Clicking the only row reports the saved card, and the app is then expected to remember
        // that card's client id as its last one.
        list.performItemClick(null, 0, 0);
        assertEquals("cli_48500100200_1", chosenCard[0].name);
        assertEquals("cli_48500100200_1", App.getInstance().getLastEspagoClientId());
    }

    private PickupDateDialog showPickupDate() {
        PickupDateDialog dialog = new PickupDateDialog(activity, 0);
        dialog.setDateSetListener(new PickupDateDialog.DateSetListener() {
            public void onDateSet(Date date) { chosenDate[0] = date; }
        });
        dialog.show();
        return dialog;
    }

    /**
     * Moves the date picker's year by yearOffset, keeping month and day, sets the time, then
     * confirms with OK. The dialog is expected to clamp the chosen moment into its limits before
     * reporting it.
     */
    private void pick(PickupDateDialog dialog, int yearOffset, int hour, int minute) {
        DatePicker datePicker = (DatePicker) dialog.findViewById(R.id.pickup_date_dp);
        datePicker.updateDate(datePicker.getYear() + yearOffset, datePicker.getMonth(), datePicker.getDayOfMonth());
        TimePicker timePicker = (TimePicker) dialog.findViewById(R.id.pickup_time_tp);
        timePicker.setHour(hour);
        timePicker.setMinute(minute);
        dialog.findViewById(R.id.dialog_ok_btn).performClick();
    }

    @Test
    public void pickupTimeStaysWithinTheAdvanceLimits() {
        // defaults: at least 900 s and at most 1209600 s ahead
        long now = System.currentTimeMillis();
        pick(showPickupDate(), -1, 0, 0);
        // A year back at midnight is below the minimum, so it becomes now + 900000 ms (900 s). The
        // 60000 ms tolerance covers the time between reading now and clicking.
        assertEquals(now + 900000, chosenDate[0].getTime(), 60000);
        pick(showPickupDate(), 1, 23, 59);
        // A year ahead at 23:59 is above the maximum, so it is capped at now + 1209600000 ms
        // (1209600 s, 14 days).
        assertEquals(now + 1209600000L, chosenDate[0].getTime(), 60000);

        showPickupDate().findViewById(R.id.pickup_date_asap_btn).performClick();
        // chosenDate still held the capped date from the previous pick, so null proves the ASAP
        // button reported null rather than leaving the value unchanged.
        assertNull(chosenDate[0]);

        NameValue asap = new NameValue();
        asap.key = "asap_order_enabled";
        asap.value = "0";
        // Adds asap_order_enabled=0 to the first corporate's settings and reapplies its overrides;
        // only dialogs built after this hide the ASAP button.
        App.getInstance().getCorporateList().get(0).addresses.add(asap);
        App.getInstance().getCorporateList().get(0).applyOverrides();
        assertEquals(View.GONE, showPickupDate().findViewById(R.id.pickup_date_asap_btn).getVisibility());
    }
}
