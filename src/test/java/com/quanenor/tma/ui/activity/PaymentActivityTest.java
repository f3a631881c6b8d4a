/*
 * Drives the end-of-ride payment screen under Robolectric against the backend and the card gateway
 * servers that setUp starts before each test. A test logs a user in, usually saves a card with
 * PaymentsTestSupport.addCard, seeds a payment on the backend with payment and opens the screen
 * with open, as the notification would. pay types a CVV, taps pay, calls confirm and waits for the
 * screen's state to reach 3 or 4. stateOf then reads the payment's state back from the backend.
 * What the gateway was told before paying, through markPaid or enrolSecure, decides the outcome,
 * so those calls come first.
 */
package com.quanenor.tma.ui.activity;

import static com.quanenor.tma.ui.activity.PaymentsTestSupport.addCard;
import static com.quanenor.tma.ui.activity.PaymentsTestSupport.await;
import static com.quanenor.tma.ui.activity.PaymentsTestSupport.logIn;
import static com.quanenor.tma.ui.activity.ScreenSupport.confirm;
import static com.quanenor.tma.ui.activity.ScreenSupport.dialogText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.google.gson.Gson;
import com.quanenor.tma.lomzampt.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import app.api.ServerApi;
import app.model.Address2;
import app.model.Estimate;
import app.model.Trip;
import stubs.backend.BackendServer;
import stubs.card.CardGateway;

@RunWith(RobolectricTestRunner.class)
public class PaymentActivityTest {
    /**
     * Started before each test and used to seed payments and read their state back.
     */
    private BackendServer backend;
    /**
     * Steers how charges end: markPaid lets them succeed and enrolSecure sends them through the
     * browser check.
     */
    private CardGateway gateway;

    @Before
    public void setUp() {
        backend = BackendServer.startDefault();
        gateway = CardGateway.startDefault();
    }

    /** The payment the backend asks for at the end of a ride, with the card saved as the user's first. */
    private Estimate payment(String phone, long id, int state) {
        // The payment's state travels in currencyCode and the card to use in vehicleName; stateOf
        // reads the state from that same field.
        Estimate payment = new Estimate();
        payment.id = id;
        payment.price = 42.5;
        payment.currencyCode = state;
        // cli_<phone>_1 names the user's first saved card; a name that matches no card, such as
        // cli_unknown below, leaves the screen unable to pay.
        payment.vehicleName = "cli_" + phone + "_1";
        payment.trip = new Trip();
        payment.trip.from = new Address2();
        payment.trip.from.label = "Warszawa";
        payment.trip.from.street = "Marszalkowska";
        payment.trip.from.houseNumber = "10";
        // The backend keeps a JSON copy taken here, so changing the returned object later changes
        // only what the screen is opened with.
        backend.addPayment(phone, new Gson().toJsonTree(payment).getAsJsonObject());
        return payment;
    }

    /** Opens the screen as the payment notification does. */
    private static PaymentActivity open(Estimate payment) throws InterruptedException {
        PaymentActivity activity = Robolectric.buildActivity(PaymentActivity.class,
                new Intent().putExtra("payment", payment)).setup().get();
        // In these tests the ok button shows for a payment seeded in state 1 and the pay button
        // for state 2; waiting for either means loading is done.
        await(() -> activity.okButton.isShown() || activity.payButton.isShown());
        return activity;
    }

    private static void pay(PaymentActivity activity, String cvv) throws InterruptedException {
        ((EditText) activity.findViewById(R.id.payment_cvv_et)).setText(cvv);
        activity.payButton.performClick();
        confirm();
        // The tests later read success, refusal or cancel text at state 3, and state 4 only with
        // the browser check; a charge that reaches neither keeps await waiting.
        await(() -> activity.state == 3 || activity.state == 4);
    }

    private int stateOf(String phone, long id) {
        // Looks the payment up by id; findFirst().get() throws if that id was never seeded for the
        // user.
        return backend.user(phone).getAsJsonArray("payments").asList().stream()
                .filter(p -> p.getAsJsonObject().get("id").getAsLong() == id)
                .findFirst().get().getAsJsonObject().get("currencyCode").getAsInt();
    }

    @Test
    public void aRideIsPaidByTheSavedCardOnceTheGatewayCharges() throws Exception {
        // logIn returns the api that addCard uses to save the card for this user.
        addCard(logIn("48501000001"), "4111111111111111", "123");
        PaymentActivity activity = open(payment("48501000001", 9101, 1));
        // The address text joins street, house number and label from the seeded trip.
        assertEquals("Marszalkowska 10, Warszawa", activity.continueAddressText.getText().toString());

        // For a state-1 payment, ok moves it to state 2 on the backend and brings up the pay
        // button with the card masked to its last four digits.
        activity.okButton.performClick();
        await(() -> activity.payButton.isShown());
        assertEquals("**** 1111", activity.cardNumberText.getText().toString());
        assertEquals(2, stateOf("48501000001", 9101));

        // Marked paid before paying, so the charge succeeds and the backend ends at state 3.
        gateway.markPaid(9101);
        pay(activity, "123");
        assertEquals(activity.getString(R.string.payment_client_info_payment_success), activity.errorText.getText().toString());
        assertEquals(3, stateOf("48501000001", 9101));
    }

    @Test
    public void cvvAndPolicyAreCheckedAndAnUnpaidOrWronglyCodedChargeIsRefused() throws Exception {
        // the backend's seeded card, whose code (737) the gateway knows from its own data
        ScreenSupport.signIn("48500100200", "4321");
        // This user's card comes from the backend's own data, not from addCard.
        Estimate payment = payment("48500100200", 9102, 2);
        PaymentActivity activity = open(payment);
        ((EditText) activity.findViewById(R.id.payment_cvv_et)).setText("12");
        // A two-digit CVV is refused with a dialog.
        activity.payButton.performClick();
        assertEquals(activity.getString(R.string.card_cvv_incorrect), dialogText());
        ((EditText) activity.findViewById(R.id.payment_cvv_et)).setText("737");
        // acceptItem is tapped twice here: after the first tap paying is refused over the policy,
        // and after the second the payments below get past that check.
        activity.acceptItem.performClick();
        activity.payButton.performClick();
        assertEquals(activity.getString(R.string.card_policy_not_accepted), dialogText());
        activity.acceptItem.performClick();

        // a wrong code, then the right one while the gateway hasn't charged: both refused
        pay(activity, "999");
        assertEquals("The CVV code was not accepted", activity.errorText.getText().toString());
        // Each further attempt opens a fresh screen on the same payment object.
        pay(activity = open(payment), "737");
        // The gateway was never marked paid for 9102, so even the right code is declined.
        assertEquals("The card was declined", activity.errorText.getText().toString());
        // a code the gateway won't tokenize
        activity = open(payment);
        ((EditText) activity.findViewById(R.id.payment_cvv_et)).setText("12a");
        activity.payButton.performClick();
        confirm();
        String unknown = activity.getString(R.string.payment_client_info_unknown_reason);
        // The refusal text comes back after the gateway call, so it is awaited rather than read at
        // once.
        await(() -> unknown.equals(dialogText()));
        // None of the failed attempts moved the payment off state 2.
        assertEquals(2, stateOf("48500100200", 9102));
    }

    @Test
    public void anExpiredCardNeedsNoCvvAndAMissingCardCannotPay() throws Exception {
        addCard(logIn("48501000003"), "5555555555554444", "321");
        // The card is marked expired in the backend record before the screen opens; the screen
        // then hides the CVV field and pays with an empty code.
        backend.user("48501000003").getAsJsonArray("cards").get(0).getAsJsonObject().addProperty("expired", true);
        PaymentActivity activity = open(payment("48501000003", 9103, 2));
        assertFalse(activity.cvvEdit.isShown());
        gateway.markPaid(9103);
        pay(activity, "");
        assertEquals(activity.getString(R.string.payment_client_info_payment_success), activity.errorText.getText().toString());

        Estimate unknownCard = payment("48501000003", 9104, 2);
        // Changed after seeding, so only the screen gets cli_unknown while the backend copy keeps
        // the first card.
        unknownCard.vehicleName = "cli_unknown";
        activity = open(unknownCard);
        assertEquals(activity.getString(R.string.payment_client_info_no_espago_client), activity.cardNumberText.getText().toString());
        assertFalse(activity.payButton.isEnabled());
    }

    @Test
    public void threeDSecureOpensInTheBrowserAndThePaymentIsPolledUntilPaid() throws Exception {
        ServerApi api = logIn("48501000004");
        // enrolSecure takes the card addCard saved, so charges on it need the browser check.
        gateway.enrolSecure(addCard(api, "4111111111111111", "123"));
        PaymentActivity activity = open(payment("48501000004", 9105, 2));
        pay(activity, "123");
        // State 4 with the confirm button shown means the payment is waiting on the bank.
        assertEquals(4, activity.state);
        assertTrue(activity.secureConfirmButton.isShown());
        // The browser intent starts after a delay, so the test waits for it before taking it.
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://127.0.0.1:8476/secure?payment=9105", browser.getDataString());
        assertEquals(7, stateOf("48501000004", 9105));
        // the confirm button opens the check again
        activity.secureConfirmButton.performClick();
        // The confirm button starts the same check address again.
        assertEquals(browser.getDataString(), shadowOf(activity).getNextStartedActivity().getDataString());

        // the bank confirms; the next poll (every 10 s) sees the payment paid
        gateway.markPaid(9105);
        await(() -> activity.state == 3);
        assertEquals(activity.getString(R.string.payment_client_info_payment_success), activity.errorText.getText().toString());

        // a screen left before the browser opens doesn't open it
        ActivityController<PaymentActivity> leaving = Robolectric.buildActivity(PaymentActivity.class,
                new Intent().putExtra("payment", payment("48501000004", 9109, 2))).setup();
        await(() -> leaving.get().payButton.isShown());
        pay(leaving.get(), "123");
        // The screen is destroyed right after paying, and the sleep outlasts the browser delay, so
        // no intent may be recorded.
        leaving.pause().stop().destroy();
        Thread.sleep(3500);
        assertNull(shadowOf(leaving.get()).peekNextStartedActivity());
    }

    @Test
    public void cancelAndBackCancelThePaymentAndAClosedOneIsNotOffered() throws Exception {
        addCard(logIn("48501000005"), "4111111111111111", "123");
        PaymentActivity activity = open(payment("48501000005", 9106, 1));
        activity.cancelButton.performClick();
        confirm();
        await(() -> activity.state == 3);
        assertEquals(activity.getString(R.string.payment_client_info_payment_canceled), activity.errorText.getText().toString());
        // A confirmed cancel leaves the screen at state 3 with the cancel text and the backend at
        // 6.
        assertEquals(6, stateOf("48501000005", 9106));

        PaymentActivity leaving = open(payment("48501000005", 9107, 2));
        // Back also asks for confirmation; after it the screen finishes and the payment ends at 6,
        // the same as a cancel.
        leaving.onBackPressed();
        confirm();
        await(leaving::isFinishing);
        assertEquals(6, stateOf("48501000005", 9107));

        // Built directly rather than through open, so no ok or pay button is awaited for a payment
        // seeded in state 3.
        PaymentActivity closed = Robolectric.buildActivity(PaymentActivity.class,
                new Intent().putExtra("payment", payment("48501000005", 9108, 3))).setup().get();
        assertEquals(View.VISIBLE, closed.errorBlock.getVisibility());
        assertEquals(closed.getString(R.string.payment_client_info_unknown_reason), closed.errorText.getText().toString());
    }
}
