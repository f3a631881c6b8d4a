/*
 * Tests voucher verification across several corporates against a local voucher service. Each
 * corporate is built with a licence and voucher_api_url, with overrides applied.
 * verifyMultipleAccounts returns one verification per corporate, looked up either by voucher code
 * or by card number. An error code of -1 means success, both on the whole result and on each
 * verification, while an unreachable service gives null.
 */
package app.voucher.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.model.AppConfig;
import app.model.NameValue;
import app.voucher.api.VoucherApiConnection.AccountVerification;
import app.voucher.api.VoucherApiConnection.VerificationsResult;

import com.quanenor.tma.lomzampt.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import stubs.voucher.VoucherService;

@RunWith(RobolectricTestRunner.class)
public class VoucherApiConnectionTest {

    /**
     * The licence goes into mode and comes back as corporateId. applyOverrides is called so the
     * URL entry takes effect before the config is used.
     */
    private static AppConfig corporate(int licence, String voucherApiUrl) {
        AppConfig config = new AppConfig();
        config.mode = licence;
        NameValue url = new NameValue();
        url.key = "voucher_api_url";
        url.value = voucherApiUrl;
        config.addresses.add(url);
        config.applyOverrides();
        return config;
    }

    @Test
    public void verifiesKnownAndUnknownVouchersInEachCity() {
        VoucherService.startDefault();
        ArrayList<AppConfig> corporates = new ArrayList<>();
        corporates.add(corporate(1001, "http://127.0.0.1:8475/"));
        corporates.add(corporate(1002, "http://127.0.0.1:8475/"));
        VoucherApiConnection api = new VoucherApiConnection();

        // The second argument is the voucher code and the third the card number; this call looks
        // up by code only.
        VerificationsResult known = api.verifyMultipleAccounts(corporates, "1000200030004000", null);
        assertEquals(-1, known.errorCode);
        AccountVerification usable = known.verifications.get(0);
        assertEquals(-1, usable.errorCode);
        assertEquals(1001, usable.corporateId);
        assertEquals("Northwind Trading", usable.companyName);
        assertEquals(250.0, usable.acceptableAmount, 0.001);
        // the limit in the second city is used up: the account is still worth keeping
        assertTrue(VoucherApiConnection.isRecoverableError(known.verifications.get(1).errorCode));

        // A lookup by card number gives back the voucher code linked to that card, in qrCodeValue.
        VerificationsResult byCard = api.verifyMultipleAccounts(corporates, null, "5000111122223333");
        assertEquals("1000200030004000", byCard.verifications.get(0).qrCodeValue);

        VerificationsResult unknown = api.verifyMultipleAccounts(corporates, "999", null);
        assertEquals(-1, unknown.errorCode);
        // An unknown code fails in every city with a code that isRecoverableError rejects, and the
        // first of them maps to the not-found message.
        for (AccountVerification verification : unknown.verifications) {
            assertFalse(VoucherApiConnection.isRecoverableError(verification.errorCode));
        }
        assertEquals(R.string.voucher_error_not_found,
                VoucherApiConnection.getErrorMessageResId(unknown.verifications.get(0).errorCode));
    }

    @Test
    public void unreachableServiceGivesNoResult() {
        ArrayList<AppConfig> corporates = new ArrayList<>();
        corporates.add(corporate(1001, "http://127.0.0.1:1/"));
        assertNull(new VoucherApiConnection().verifyMultipleAccounts(corporates, "1000200030004000", null));
    }
}
