package app.voucher.api;

import android.net.Uri;
import android.util.Log;

import app.core.data.remote.net.http.HttpClient;
import app.core.data.remote.net.http.HttpClientImpl;
import app.model.AppConfig;

import com.quanenor.tma.application.App;
import com.quanenor.tma.lomzampt.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Client of the voucher service. A voucher account is checked against each corporate (city) with
 * its own request; the replies are JSON. The service address is the corporate setting
 * voucher_api_url, which ends in "/".
 */
public class VoucherApiConnection {

    // Error codes of a verification; -1 means the account is usable in that city.
    public static final int ERROR_NONE = -1;
    /**
     * Also the default of a new AccountVerification, so an entry nothing filled in reads as a
     * connection error.
     */
    public static final int ERROR_CONNECTION = 0;
    public static final int ERROR_LIMIT_EXHAUSTED = 1;
    public static final int ERROR_NOT_FOUND = 2;
    public static final int ERROR_BLOCKED = 3;
    public static final int ERROR_CITY_NOT_ALLOWED = 4;

    /**
     * One voucher account as seen by one corporate: its holder, its QR code and what is left of its
     * limit there.
     */
    public static class AccountVerification {
        public int errorCode = ERROR_CONNECTION;
        public long corporateId;
        public String qrCodeValue;
        public String qrCodeUrl;
        public String companyName;
        public String jobName;
        public double acceptableAmount;
    }

    public static class VerificationsResult {
        // -1 when every corporate answered
        public int errorCode = ERROR_NONE;
        public ArrayList<AccountVerification> verifications = new ArrayList<>();
    }

    public static class AccountLookupResult {
        public ArrayList<AccountVerification> accounts = new ArrayList<>();
    }

    private HttpClient http = new HttpClientImpl();

    /**
     * A connection failure, an exhausted limit and success leave the account worth keeping.
     */
    public static boolean isRecoverableError(int errorCode) {
        // Not found, blocked and city not allowed are not recoverable, and neither is any code
        // outside these three.
        return errorCode == ERROR_NONE || errorCode == ERROR_CONNECTION || errorCode == ERROR_LIMIT_EXHAUSTED;
    }

    /**
     * Codes other than these three, ERROR_NONE included, get the generic text.
     */
    public static int getErrorMessageResId(int errorCode) {
        switch (errorCode) {
            case ERROR_NOT_FOUND:
                return R.string.voucher_error_not_found;
            case ERROR_BLOCKED:
                return R.string.voucher_error_blocked;
            case ERROR_CITY_NOT_ALLOWED:
                return R.string.voucher_error_city_not_allowed;
            default:
                return R.string.voucher_error_unknown;
        }
    }

    /**
     * Checks the account given by its voucher id or, when that is null, by its card number, once
     * per corporate. A corporate that doesn't answer gets a connection error entry and marks the
     * whole result; null when none answered.
     */
    public VerificationsResult verifyMultipleAccounts(ArrayList<AppConfig> corporates, String voucherId, String cardNumber) {
        // Only one of the two is sent; voucherId wins when both are given.
        String query = voucherId != null ? "&voucherId=" + Uri.encode(voucherId) : "&cardNumber=" + Uri.encode(cardNumber);
        VerificationsResult result = new VerificationsResult();
        boolean answered = false;

        for (AppConfig corporate : corporates) {
            AccountVerification verification = null;
            try {
                // The service URL ends in "/", so the path is appended directly.
                String response = http.get(corporate.getVoucherApiUrl() + "verify?corporate=" + corporate.mode + query, "");
                // A null reply and a reply that fails to parse both end as the placeholder entry
                // below.
                if (response != null) {
                    verification = parseVerification(new JSONObject(response));
                    answered = true;
                }
            } catch (JSONException e) {
                Log.e("VoucherApiConnection", "verify: " + e.getMessage());
            }

            // The placeholder keeps one entry per corporate, in corporate order, with its id so
            // the caller can tell which city failed.
            if (verification == null) {
                verification = new AccountVerification();
                verification.corporateId = corporate.mode;
                // One silent corporate marks the whole result: with three corporates and one
                // silent, three entries come back and errorCode is ERROR_CONNECTION.
                result.errorCode = ERROR_CONNECTION;
            }
            result.verifications.add(verification);
        }

        // Null only when no corporate answered; an empty corporate list also gives null.
        return answered ? result : null;
    }

    /**
     * Finds the accounts registered to a phone number, each checked for the given corporate; null
     * when the corporate is unknown or the service doesn't answer.
     */
    public AccountLookupResult getAccountsByPhone(String phone, String corporateId) {
        String baseUrl = null;
        // The loop doesn't stop at a match, so with several matching corporates the last one's URL
        // is used.
        for (AppConfig corporate : App.getInstance().getCorporateList()) {
            // corporateId must be the decimal form of mode; "007" doesn't match 7.
            if (Long.toString(corporate.mode).equals(corporateId)) {
                baseUrl = corporate.getVoucherApiUrl();
            }
        }
        if (baseUrl == null) {
            return null;
        }

        try {
            String response = http.get(baseUrl + "accounts?corporate=" + Uri.encode(corporateId) + "&phone=" + Uri.encode(phone), "");
            if (response == null) {
                return null;
            }

            // A missing "accounts" key or one malformed entry throws, so the whole lookup returns
            // null rather than a partial list.
            JSONArray accounts = new JSONObject(response).getJSONArray("accounts");
            AccountLookupResult result = new AccountLookupResult();
            for (int i = 0; i < accounts.length(); i++) {
                result.accounts.add(parseVerification(accounts.getJSONObject(i)));
            }
            return result;
        } catch (JSONException e) {
            Log.e("VoucherApiConnection", "accounts: " + e.getMessage());
            return null;
        }
    }

    private static AccountVerification parseVerification(JSONObject jo) throws JSONException {
        AccountVerification verification = new AccountVerification();
        // errorCode and corporateId are required and throw when absent; the other fields are
        // optional, null when absent and 0.0 for the amount.
        verification.errorCode = jo.getInt("errorCode");
        verification.corporateId = jo.getLong("corporateId");
        verification.qrCodeValue = jo.optString("qrCodeValue", null);
        verification.qrCodeUrl = jo.optString("qrCodeUrl", null);
        verification.companyName = jo.optString("companyName", null);
        verification.jobName = jo.optString("jobName", null);
        verification.acceptableAmount = jo.optDouble("acceptableAmount", 0.0);
        return verification;
    }
}
