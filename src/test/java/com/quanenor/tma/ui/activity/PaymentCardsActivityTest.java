/*
 * Drives the saved-cards screen under Robolectric. Each test logs a user in, builds the screen,
 * waits until its list has loaded, fills the six card fields with fill and taps add. The screen's
 * toasts and list rows are checked together with the backend user's cards array, so a card counts
 * as added only when both show it.
 */
package com.quanenor.tma.ui.activity;

import static com.quanenor.tma.ui.activity.PaymentsTestSupport.addCard;
import static com.quanenor.tma.ui.activity.PaymentsTestSupport.await;
import static com.quanenor.tma.ui.activity.PaymentsTestSupport.logIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.quanenor.tma.lomzampt.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

import stubs.backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class PaymentCardsActivityTest {

    private static void fill(PaymentCardsActivity activity, String number, String cvv) {
        int[] ids = {R.id.card_number_et, R.id.card_month_et, R.id.card_year_et, R.id.card_cvv_et, R.id.card_first_name_et, R.id.card_last_name_et};
        // The month is fixed at 7 and the year is always the next one, so the expiry is in the
        // future whenever the test runs.
        String[] values = {number, "7", Integer.toString(Calendar.getInstance().get(Calendar.YEAR) + 1), cvv, "Anna", "Nowak"};
        for (int i = 0; i < ids.length; i++) {
            ((EditText) activity.findViewById(ids[i])).setText(values[i]);
        }
    }

    private static String toast() {
        // Runs queued main-looper work first, so a toast posted from a callback exists before its
        // text is read.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void savedCardsAreListedAndANewCardIsAddedThroughTheGateway() throws Exception {
        addCard(logIn("48502000001"), "4111111111111111", "123");
        PaymentCardsActivity activity = Robolectric.buildActivity(PaymentCardsActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.payment_cards_lv);
        // addCard saved one card, so the list must reach one row before the second goes in.
        await(() -> list.getCount() == 1);

        // The number is typed with spaces, and this add succeeds, so spaces are accepted.
        fill(activity, "5555 5555 5555 4444", "321");
        activity.findViewById(R.id.card_accept_pi).performClick();
        activity.findViewById(R.id.card_add_btn).performClick();
        await(() -> list.getCount() == 2);
        assertEquals(activity.getString(R.string.card_added), toast());
        // Row 1 is the card just added, drawn straight from the adapter.
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("**** 4444", ((TextView) row.findViewById(R.id.card_number_tv)).getText().toString());
        JsonArray cards = BackendServer.startDefault().user("48502000001").getAsJsonArray("cards");
        // The backend records this number's card with code MC.
        assertEquals("MC", cards.get(1).getAsJsonObject().get("code").getAsString());
        // A successful add clears the number field.
        assertEquals("", ((EditText) activity.findViewById(R.id.card_number_et)).getText().toString());
    }

    @Test
    public void aCardIsCheckedBeforeAndAtTheGateway() throws Exception {
        logIn("48502000002");
        PaymentCardsActivity activity = Robolectric.buildActivity(PaymentCardsActivity.class).setup().get();
        // The empty-list text shows once loading has finished with no cards.
        await(() -> activity.findViewById(R.id.payment_cards_empty_tv).isShown());

        // Twelve digits fail the number check with a toast.
        fill(activity, "4111 1111 1111", "123");
        activity.findViewById(R.id.card_add_btn).performClick();
        assertEquals(activity.getString(R.string.card_number_incorrect), toast());
        fill(activity, "4111111111111111", "123");
        activity.findViewById(R.id.card_add_btn).performClick();
        // With a valid number the policy check comes next, still before the gateway is called.
        assertEquals(activity.getString(R.string.card_policy_not_accepted), toast());

        // sixteen digits that are no card number: the gateway makes no token
        activity.findViewById(R.id.card_accept_pi).performClick();
        fill(activity, "4111111111111112", "123");
        activity.findViewById(R.id.card_add_btn).performClick();
        // The gateway's refusal shows as a message dialog, and no card reaches the backend.
        await(() -> ShadowDialog.getLatestDialog().findViewById(R.id.message_dialog_text_tv) != null);
        assertTrue(BackendServer.startDefault().user("48502000002").getAsJsonArray("cards").isEmpty());
    }
}
