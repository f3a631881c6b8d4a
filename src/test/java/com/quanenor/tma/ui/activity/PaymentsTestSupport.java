package com.quanenor.tma.ui.activity;

import static org.junit.Assert.assertTrue;

import com.quanenor.tma.application.App;

import java.util.Calendar;
import java.util.function.BooleanSupplier;

import app.api.ServerApi;
import app.model.SavedItem;
import app.payment.api.PaymentApi;
import app.payment.model.CardData;
import app.tma.client.api.session.Session;
import stubs.backend.BackendServer;
import stubs.card.CardGateway;
import stubs.voucher.VoucherService;

/** Users, cards and waiting shared by the card, payment and voucher screen tests. */
final class PaymentsTestSupport {
    /**
     * Static helpers only; never instantiated.
     */
    private PaymentsTestSupport() {
    }

    /** A new user of the backend stand-in with these saved voucher ids, logged in as the app does it. */
    static ServerApi logIn(String phone, String... vouchers) {
        // The password must match the one used in the session below and in signIn.
        BackendServer.startDefault().addUser(phone, "1111");
        VoucherService.startDefault();
        Session session = new Session();
        session.phone = phone;
        session.password = "1111";
        ServerApi api = new ServerApi(session, App.getInstance().getCorporateLicence());
        for (String voucher : vouchers) {
            SavedItem item = new SavedItem();
            item.title = voucher;
            // Vouchers are saved before sign-in, so the app finds them when it loads the user.
            api.addRemoveVoucherAccount(1, item);
        }
        ScreenSupport.signIn(phone, "1111");
        return api;
    }

    /** A card tokenized at the gateway and saved for the user; returns the card token. */
    static String addCard(ServerApi api, String number, String cvv) {
        CardData card = new CardData();
        card.number = number;
        card.month = "12";
        // An expiry two years ahead of the current year keeps the card valid whatever the date of
        // the run.
        card.year = Integer.toString(Calendar.getInstance().get(Calendar.YEAR) + 2);
        card.verificationValue = cvv;
        card.firstName = "Jan";
        card.lastName = "Nowak";
        CardGateway.startDefault();
        String token = new PaymentApi("http://127.0.0.1:8476/", "card_key_local", "card_secret_local").createToken(card).card.id;
        // A refused card fails the test here, not later on a payment screen.
        assertTrue(api.addEspagoClient(token).isSuccess());
        return token;
    }

    /** As ScreenSupport.await, for 20 s at least: long enough for the payment screen's 10 s polls, which run on a Timer. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // 1000 rounds give at least 1000 × 20 ms = 20 s of real time and 1000 × 100 ms = 100 s on
        // the looper clock, which covers several 10 s polls.
        ScreenSupport.await(condition, 1000);
    }
}
