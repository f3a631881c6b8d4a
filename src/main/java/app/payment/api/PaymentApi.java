/*
 * Exchanges raw card data, or a standalone CVV, for server-issued tokens by posting form fields
 * with the stored key and secret. The JSON reply is mapped onto a CardToken or CvvToken and
 * wrapped in a result object. Both calls return null when postForm yields no response, or when a
 * required JSON field is missing or of the wrong type.
 */
package app.payment.api;

import app.core.data.remote.net.http.HttpClient;
import app.core.data.remote.net.http.HttpClientImpl;

import app.payment.model.CardData;
import app.payment.model.CardToken;
import app.payment.model.CvvToken;
import app.payment.result.CvvResult;
import app.payment.result.TokenResult;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentApi {

    private HttpClient http = null;
    private String baseUrl;
    private String apiKey;
    private String apiSecret;

    public PaymentApi(String baseUrl, String apiKey, String apiSecret) {
        this.baseUrl = baseUrl;
        this.apiKey = apiKey;
        this.apiSecret = apiSecret;
        this.http = new HttpClientImpl();
    }

    public TokenResult createToken(CardData card) {

        String url = this.baseUrl + "tokens";

        // Form keys are sent exactly as written, with the card fields under bracketed card[...]
        // names.
        HashMap<String, String> params = new HashMap<>();
        params.put("card[number]", card.number);
        params.put("card[year]", card.year);
        params.put("card[month]", card.month);
        params.put("card[verification_value]", card.verificationValue);
        params.put("card[first_name]", card.firstName);
        params.put("card[last_name]", card.lastName);

        String response = http.postForm(url, params, apiKey, apiSecret);
        if (response != null) {

            try {

                JSONObject pkg = new JSONObject(response);
                TokenResult result = new TokenResult();
                result.card = new CardToken();

                result.card.id = pkg.getString("id");
                result.card.createdAt = pkg.getInt("created_at");
                // A JSON null for "used" becomes a Java null, so callers can tell it apart from
                // false; any other value must be a boolean or getBoolean throws.
                result.card.used = pkg.get("used").equals(JSONObject.NULL) ? null : Boolean.valueOf(pkg.getBoolean("used"));

                // Card details come from a nested "card" object, whose own created_at is kept
                // separately as cardCreatedAt.
                JSONObject pkg_card = pkg.getJSONObject("card");
                result.card.company = pkg_card.getString("company");
                result.card.last4 = pkg_card.getString("last4");
                result.card.expiryYear = pkg_card.getInt("year");
                result.card.expiryMonth = pkg_card.getInt("month");
                result.card.firstName = pkg_card.getString("first_name");
                result.card.lastName = pkg_card.getString("last_name");
                result.card.cardCreatedAt = pkg_card.getInt("created_at");
                result.card.authorized = pkg_card.get("authorized").equals(JSONObject.NULL) ? null : Boolean.valueOf(pkg_card.getBoolean("authorized"));

                return result;

            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }

        } else {
            return null;
        }

    }

    public CvvResult createCvvToken(String cvv) {

        String url = this.baseUrl + "cvv";

        HashMap<String, String> params = new HashMap<>();
        params.put("verification_value", cvv);

        String response = http.postForm(url, params, apiKey, apiSecret);
        if (response != null) {

            try {

                JSONObject pkg = new JSONObject(response);
                CvvResult result = new CvvResult();
                result.cvv = new CvvToken();

                result.cvv.id = pkg.getString("id");
                // Both timestamps are read with getInt and widened to the long fields of CvvToken.
                result.cvv.validTo = pkg.getInt("valid_to");
                result.cvv.createdAt = pkg.getInt("created_at");
                result.cvv.used = pkg.get("used").equals(JSONObject.NULL) ? null : Boolean.valueOf(pkg.getBoolean("used"));

                return result;

            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }

        } else {
            return null;
        }

    }
	
}
