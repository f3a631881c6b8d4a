/*
 * Stand-in for the card payment gateway that app.payment.api.PaymentApi calls (a billing service, not
 * rebuilt): for the merchants in card/merchants.json (HTTP basic auth key:secret) it checks card data
 * and issues card tokens (POST /tokens) and one-time CVV tokens (POST /cvv), kept in memory; a CVV
 * token fits a card only when its code is the one given with the card, or for the cards it already
 * knows (card/cards.json, token and code) the code listed there. It never takes money: a
 * payment stays unpaid unless a test's own call to markPaid says otherwise; the backend stand-in
 * asks isPaid, useCvvToken and secureUrl in-process. The card issuer's 3-D Secure page is not
 * rebuilt: GET /secure only says which payment waits for it.
 */
package stubs.card;

import com.google.gson.Gson;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import stubs.Http;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CardGateway {
    public static final int PORT = 8476;
    /** How long a CVV token may be used, in seconds. */
    public static final int CVV_TOKEN_LIFETIME = 600;

    private static CardGateway running;

    private final Set<String> merchants = new HashSet<>();
    private final Map<String, JsonObject> cardTokens = new HashMap<>();
    private final Map<String, Long> cvvTokenExpiry = new HashMap<>();
    private final Map<String, String> cvvTokenCode = new HashMap<>();
    private final Map<String, String> cardCvv = new HashMap<>();
    private final Set<String> secureCards = new HashSet<>();
    private final Set<Long> paidPayments = new HashSet<>();
    private int lastId;
    private final HttpServer server;

    public static synchronized CardGateway startDefault() {
        if (running == null) {
            try {
                running = new CardGateway(PORT);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return running;
    }

    private CardGateway(int port) throws IOException {
        for (Map<String, String> merchant : entries("/card/merchants.json")) {
            merchants.add(merchant.get("key") + ":" + merchant.get("secret"));
        }
        for (Map<String, String> card : entries("/card/cards.json")) {
            cardCvv.put(card.get("token"), card.get("cvv"));
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/tokens", exchange -> {
            Map<String, String> form = form(exchange);
            if (form == null) {
                return;
            }
            String error = checkCard(form);
            if (error != null) {
                replyError(exchange, 422, error);
                return;
            }
            Http.json(exchange, 200, createCardToken(form).toString());
        });
        server.createContext("/cvv", exchange -> {
            Map<String, String> form = form(exchange);
            if (form == null) {
                return;
            }
            if (!form.getOrDefault("verification_value", "").matches("\\d{3,4}")) {
                replyError(exchange, 422, "verification_value is invalid");
                return;
            }
            Http.json(exchange, 200, createCvvToken(form.get("verification_value")).toString());
        });
        server.createContext("/secure", exchange -> {
            Http.reply(exchange, 200, "text/plain; charset=utf-8", ("3-D Secure check of " + exchange.getRequestURI().getQuery()
                    + ": the card issuer's page is not rebuilt; the payment stays unpaid.").getBytes(StandardCharsets.UTF_8));
        });
        server.start();
    }

    /** A data file's list of flat objects. */
    private static List<Map<String, String>> entries(String resource) {
        return new Gson().fromJson(new InputStreamReader(
                CardGateway.class.getResourceAsStream(resource), StandardCharsets.UTF_8),
                new TypeToken<List<Map<String, String>>>() { }.getType());
    }

    /** Whether the payment was paid; false unless a test called markPaid for it. */
    public synchronized boolean isPaid(long paymentId) {
        return paidPayments.contains(paymentId);
    }

    /** Test hook: the payment counts as paid from now on. */
    public synchronized void markPaid(long paymentId) {
        paidPayments.add(paymentId);
    }

    /**
     * Spends a CVV token: true once for a token this gateway issued, that hasn't expired and whose
     * code is the one known for the card of cardToken; false for a card it doesn't know.
     */
    public synchronized boolean useCvvToken(String id, String cardToken) {
        Long validTo = cvvTokenExpiry.remove(id);
        String code = cvvTokenCode.remove(id);
        return validTo != null && validTo >= now() && code.equals(cardCvv.get(cardToken));
    }

    /** Test hook: the card of this token asks for 3-D Secure from now on. */
    public synchronized void enrolSecure(String cardToken) {
        secureCards.add(cardToken);
    }

    /** The 3-D Secure address a charge of the card must go through, or null when it needs none. */
    public synchronized String secureUrl(String cardToken, long paymentId) {
        return secureCards.contains(cardToken) ? "http://127.0.0.1:" + PORT + "/secure?payment=" + paymentId : null;
    }

    /** The card data of an issued card token (company, last4, year, month, names), or null. */
    public synchronized JsonObject cardOf(String tokenId) {
        JsonObject token = cardTokens.get(tokenId);
        return token == null ? null : token.getAsJsonObject("card");
    }

    private synchronized JsonObject createCardToken(Map<String, String> form) {
        String number = form.get("card[number]");
        JsonObject card = new JsonObject();
        card.addProperty("company", number.startsWith("4") ? "VI" : number.startsWith("5") ? "MC" : number.startsWith("3") ? "AX" : "OT");
        card.addProperty("last4", number.substring(number.length() - 4));
        card.addProperty("year", Integer.parseInt(form.get("card[year]")));
        card.addProperty("month", Integer.parseInt(form.get("card[month]")));
        card.addProperty("first_name", form.get("card[first_name]"));
        card.addProperty("last_name", form.get("card[last_name]"));
        card.addProperty("created_at", now());
        card.add("authorized", JsonNull.INSTANCE);

        JsonObject token = new JsonObject();
        token.addProperty("id", "tok_" + (++lastId));
        token.addProperty("created_at", now());
        token.addProperty("used", false);
        token.add("card", card);
        cardTokens.put(token.get("id").getAsString(), token);
        cardCvv.put(token.get("id").getAsString(), form.get("card[verification_value]"));
        return token;
    }

    private synchronized JsonObject createCvvToken(String code) {
        JsonObject token = new JsonObject();
        token.addProperty("id", "cv_" + (++lastId));
        token.addProperty("valid_to", now() + CVV_TOKEN_LIFETIME);
        token.addProperty("created_at", now());
        token.addProperty("used", false);
        cvvTokenExpiry.put(token.get("id").getAsString(), (long) now() + CVV_TOKEN_LIFETIME);
        cvvTokenCode.put(token.get("id").getAsString(), code);
        return token;
    }

    /** Null when the card may be tokenized, else what is wrong with it. */
    private static String checkCard(Map<String, String> form) {
        String number = form.getOrDefault("card[number]", "");
        if (!number.matches("\\d{12,19}") || !luhn(number)) {
            return "card[number] is invalid";
        }
        String year = form.getOrDefault("card[year]", "");
        String month = form.getOrDefault("card[month]", "");
        if (!year.matches("\\d{4}") || !month.matches("\\d{1,2}") || Integer.parseInt(month) < 1 || Integer.parseInt(month) > 12) {
            return "card expiry date is invalid";
        }
        Calendar today = Calendar.getInstance();
        if (Integer.parseInt(year) * 12 + Integer.parseInt(month) - 1 < today.get(Calendar.YEAR) * 12 + today.get(Calendar.MONTH)) {
            return "card is expired";
        }
        if (!form.getOrDefault("card[verification_value]", "").matches("\\d{3,4}")) {
            return "card[verification_value] is invalid";
        }
        if (form.getOrDefault("card[first_name]", "").isEmpty() || form.getOrDefault("card[last_name]", "").isEmpty()) {
            return "card holder name is missing";
        }
        return null;
    }

    private static boolean luhn(String number) {
        int sum = 0;
        for (int i = 0; i < number.length(); i++) {
            int digit = number.charAt(number.length() - 1 - i) - '0';
            if (i % 2 == 1) {
                digit *= 2;
                if (digit > 9) {
                    digit -= 9;
                }
            }
            sum += digit;
        }
        return sum % 10 == 0;
    }

    private static int now() {
        return (int) (System.currentTimeMillis() / 1000);
    }

    /** The posted form of an authorized merchant; null after answering a wrong method or key. */
    private Map<String, String> form(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            replyError(exchange, 405, "POST only");
            return null;
        }
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        String credentials = auth != null && auth.startsWith("Basic ")
                ? new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8) : "";
        if (!merchants.contains(credentials)) {
            replyError(exchange, 401, "unauthorized");
            return null;
        }
        return Http.form(exchange);
    }

    private static void replyError(HttpExchange exchange, int status, String message) throws IOException {
        JsonObject error = new JsonObject();
        error.addProperty("error", message);
        Http.json(exchange, status, error.toString());
    }
}
