/*
 * Exercises PaymentApi against a local CardGateway. It creates a card token and a CVV token and
 * checks their fields, then covers the failure paths, where a refused card or a wrong secret makes
 * the call return null rather than throw.
 */
package app.payment.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.payment.model.CardData;
import app.payment.result.CvvResult;
import app.payment.result.TokenResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

import stubs.card.CardGateway;

@RunWith(RobolectricTestRunner.class)
public class PaymentApiTest {
    private static final String BASE = "http://127.0.0.1:8476/";

    @Test
    public void createsCardAndCvvTokensForTheMerchant() {
        CardGateway gateway = CardGateway.startDefault();
        PaymentApi api = new PaymentApi(BASE, "card_key_local", "card_secret_local");
        CardData card = new CardData();
        card.number = "4111111111111111";
        card.month = "12";
        // The expiry year is computed as next year from today, so the card is not expired on any
        // day the test runs.
        card.year = Integer.toString(Calendar.getInstance().get(Calendar.YEAR) + 1);
        card.verificationValue = "123";
        card.firstName = "Jan";
        card.lastName = "Nowak";

        TokenResult token = api.createToken(card);
        assertEquals("1111", token.card.last4);
        assertEquals("VI", token.card.company);
        assertEquals(12, token.card.expiryMonth);
        // A fresh token carries no authorization flag yet.
        assertNull(token.card.authorized);

        CvvResult cvv = api.createCvvToken("123");
        // The CVV token's validity must end after its creation time, and it must start out unused.
        assertTrue(cvv.cvv.validTo > cvv.cvv.createdAt);
        assertEquals(Boolean.FALSE, cvv.cvv.used);
        // billing: nothing is paid unless a test says so
        assertFalse(gateway.isPaid(1));

        card.number = "4111111111111112";
        // Changing only the last digit is enough for the gateway to refuse the card, and
        // createToken returns null.
        assertNull(api.createToken(card));
        // Same key with a different secret: the CVV call returns null.
        assertNull(new PaymentApi(BASE, "card_key_local", "wrong").createCvvToken("123"));
    }
}
