/*
 * Each public method starts from a fresh request() object, adds its own fields and hands it to
 * call(), which posts it through the one HttpClientImpl and reads the reply with the one Gson
 * instance into the requested result class. The base URL is resolved once at construction, while
 * phone and password come from the Session on every request. Dates are sent as epoch milliseconds,
 * or JSON null when absent. Only getCorporate does more than one call: it also applies the config
 * overrides before returning.
 */
package app.api;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.quanenor.tma.application.App;
import com.quanenor.tma.lomzampt.R;

import app.api.response.GcmResult;
import app.core.client.service.api.result.CorporateResult;
import app.core.data.remote.api.result.ApiResult;
import app.core.data.remote.api.result.EspagoChargeResult;
import app.core.data.remote.api.result.EspagoClientResult;
import app.core.data.remote.api.result.PaymentResult;
import app.core.data.remote.api.result.SetPaymentStateResult;
import app.core.data.remote.net.http.HttpClient;
import app.core.data.remote.net.http.HttpClientImpl;
import app.model.Address2;
import app.model.GeoPoint;
import app.model.SavedItem;
import app.taxi.core.client.api.result.EspagoClientsResult;
import app.tma.client.api.session.Session;
import app.tma.client.api.session.login.LoginResult;
import base.core.client.logic.api.result.PasswordResult;
import base.core.client.logic.api.result.PhonePasswordResult;
import base.core.client.logic.api.result.VerifyPhonePasswordResult;
import lib.common.core.client.api.result.VoucherAccountResult;
import shared.app.core.client.api.result.RemoveHistoryAddressResult;

import java.util.Date;

/**
 * The backend client: each call posts a JSON object with the app's licence and the user's phone
 * and password to {server_api_url}api/{name} and maps the JSON reply onto its result class.
 * Calls block, so they run off the UI thread; a failed request or an unreadable reply gives null.
 */
public class ServerApi {

    /**
     * Not copied: its phone and password fields are read each time request() builds a body.
     */
    private final Session credentials;
    private final int licence;
    private final String baseUrl;
    private final HttpClient http = new HttpClientImpl();
    private final Gson gson = new Gson();

    public ServerApi(Session credentials, int licence) {
        this.credentials = credentials;
        this.licence = licence;
        // call() appends "api/" straight onto this value, so it must end with a slash; a base
        // ending in "/" gives ".../api/login" for login.
        this.baseUrl = App.getInstance().getString(R.string.server_api_url);
    }

    /**
     * A new object per call, so the fields one method adds never carry over into another request.
     */
    private JsonObject request() {
        JsonObject body = new JsonObject();
        body.addProperty("licence", licence);
        body.addProperty("phone", credentials.phone);
        body.addProperty("password", credentials.password);
        return body;
    }

    /**
     * Gives null in two cases: postJson returned null (a transport failure or a status other than
     * 200), or the reply could not be mapped onto the type.
     */
    private <T> T call(String name, JsonObject body, Class<T> type) {
        String reply = http.postJson(baseUrl + "api/" + name, body.toString());
        if (reply == null) {
            return null;
        }
        try {
            return gson.fromJson(reply, type);
        } catch (Exception e) {
            // Catching every exception turns malformed JSON and type mismatches into a plain null;
            // the endpoint name in the log tells which call failed.
            Log.e("ServerApi", name + ": unreadable reply", e);
            return null;
        }
    }

    /**
     * A null Date stays null, and addProperty then writes a JSON null rather than failing.
     */
    private static Long time(Date date) {
        return date == null ? null : date.getTime();
    }

    public LoginResult login(String deviceId) {
        JsonObject body = request();
        body.addProperty("deviceId", deviceId);
        return call("login", body, LoginResult.class);
    }

    /**
     * Registers the phone and has the server send a password by SMS.
     */
    public PasswordResult getPassword(String deviceId, Date now, int driverNumber) {
        JsonObject body = request();
        body.addProperty("deviceId", deviceId);
        // The caller's clock, sent as milliseconds since the epoch.
        body.addProperty("time", time(now));
        body.addProperty("driverNumber", driverNumber);
        return call("password", body, PasswordResult.class);
    }

    /**
     * Starts call verification; the reply holds the number the user calls.
     */
    public PhonePasswordResult getPhonePassword(String deviceId, Date now, int driverNumber) {
        JsonObject body = request();
        body.addProperty("deviceId", deviceId);
        body.addProperty("time", time(now));
        body.addProperty("driverNumber", driverNumber);
        return call("phone-password", body, PhonePasswordResult.class);
    }

    public VerifyPhonePasswordResult verifyPhonePassword(String deviceId) {
        JsonObject body = request();
        body.addProperty("deviceId", deviceId);
        return call("verify-phone-password", body, VerifyPhonePasswordResult.class);
    }

    /**
     * The public config of the app's corporate, with the server's settings applied.
     */
    public CorporateResult getCorporate() {
        // Needs only the licence and credentials, so the bare base body is sent.
        CorporateResult result = call("corporate", request(), CorporateResult.class);
        // Skipped when the call failed or the reply had no config; otherwise callers get the
        // config with the server's settings already applied.
        if (result != null && result.config != null) {
            result.config.applyOverrides();
        }
        return result;
    }

    public GcmResult gcmRegistration(String token, boolean notify) {
        JsonObject body = request();
        body.addProperty("token", token);
        body.addProperty("notify", notify);
        return call("gcm", body, GcmResult.class);
    }

    /**
     * Adds (action 1) or removes (action 2) an order in the user's list of open orders.
     */
    public ApiResult addRemoveOrder(GeoPoint key, int action, Address2 from, Address2 to, Date endTime, Date startTime) {
        JsonObject body = request();
        // Model objects are embedded as JSON trees built from their fields; a null argument
        // becomes JSON null.
        body.add("orderKey", gson.toJsonTree(key));
        body.addProperty("action", action);
        body.add("from", gson.toJsonTree(from));
        body.add("to", gson.toJsonTree(to));
        body.addProperty("endTime", time(endTime));
        body.addProperty("startTime", time(startTime));
        return call("order", body, ApiResult.class);
    }

    /**
     * Adds (action 1) or removes (action 2) a voucher account.
     */
    public VoucherAccountResult addRemoveVoucherAccount(int action, SavedItem item) {
        JsonObject body = request();
        body.addProperty("action", action);
        // The whole saved item goes as a nested object, whichever action is asked for.
        body.add("item", gson.toJsonTree(item));
        return call("voucher-account", body, VoucherAccountResult.class);
    }

    public RemoveHistoryAddressResult removeHistoryAddress(Address2 address) {
        JsonObject body = request();
        body.add("address", gson.toJsonTree(address));
        return call("history-address-remove", body, RemoveHistoryAddressResult.class);
    }

    public ApiResult addLog(String tag, String message, Date stamp) {
        JsonObject body = request();
        body.addProperty("tag", tag);
        body.addProperty("message", message);
        body.addProperty("time", time(stamp));
        return call("log", body, ApiResult.class);
    }

    /**
     * Coordinates go as JSON numbers in degrees, with nothing else added beyond the base fields.
     */
    public ApiResult updateUserLocation(double latitude, double longitude) {
        JsonObject body = request();
        body.addProperty("latitude", latitude);
        body.addProperty("longitude", longitude);
        return call("location", body, ApiResult.class);
    }

    /**
     * Stores the user's profile; the login reply gives it back as userLogin, userEmail and userPassword.
     */
    public ApiResult updateProfile(String login, String email, String password) {
        JsonObject body = request();
        body.addProperty("userLogin", login);
        body.addProperty("userEmail", email);
        body.addProperty("userPassword", password);
        return call("profile", body, ApiResult.class);
    }

    /**
     * The user's saved payment cards.
     */
    public EspagoClientsResult getEspagoClients() {
        // The base fields alone identify the user whose cards are listed.
        return call("cards", request(), EspagoClientsResult.class);
    }

    /**
     * Saves the card of a card-gateway token as one of the user's cards.
     */
    public EspagoClientResult addEspagoClient(String cardTokenId) {
        JsonObject body = request();
        // Only the token is sent; the card number itself never passes through this client.
        body.addProperty("cardToken", cardTokenId);
        return call("card-add", body, EspagoClientResult.class);
    }

    public EspagoClientResult getEspagoClient(String clientId) {
        JsonObject body = request();
        body.addProperty("clientId", clientId);
        return call("card", body, EspagoClientResult.class);
    }

    /**
     * Charges the payment's card; cvvToken is null for a card that needs no CVV.
     */
    public EspagoChargeResult espagoCharge(long paymentId, String cvvToken) {
        JsonObject body = request();
        body.addProperty("paymentId", paymentId);
        // A null token is written as JSON null, the form used for a card that needs no CVV.
        body.addProperty("cvvToken", cvvToken);
        return call("charge", body, EspagoChargeResult.class);
    }

    public SetPaymentStateResult setPaymentState(long paymentId, int state, String extra) {
        JsonObject body = request();
        body.addProperty("paymentId", paymentId);
        body.addProperty("state", state);
        // extra may be null and is then sent as JSON null.
        body.addProperty("extra", extra);
        return call("payment-state", body, SetPaymentStateResult.class);
    }

    public PaymentResult getPaymentById(long paymentId) {
        JsonObject body = request();
        body.addProperty("paymentId", paymentId);
        return call("payment", body, PaymentResult.class);
    }
}
