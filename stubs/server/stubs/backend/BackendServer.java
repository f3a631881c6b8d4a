/*
 * Stand-in for the taxi app's backend, the server behind app.api.ServerApi
 * (http://127.0.0.1:8470/). Each call is POST /api/{name} with a JSON object holding the app's
 * licence and the user's phone and password; the reply is a JSON object whose code is -1 on
 * success. Users, their profiles, open orders, voucher accounts, address history, cards and payments live
 * in memory, seeded from backend/backend.json. The SMS gateway and the telephone line are not
 * rebuilt: an SMS code is printed to the console, and a verification call counts as made once it
 * is polled. Card charges go to the card gateway stand-in in-process (stubs.card.CardGateway):
 * the CVV token must be one it issued for the card's code, a card with 3-D Secure waits (state 7)
 * for the gateway to say it is paid, and any other charge is declined unless the gateway says so.
 */
package stubs.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import stubs.Http;
import stubs.card.CardGateway;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

public class BackendServer {
	public static final int PORT = 8470;

	private static BackendServer running;

	private final JsonObject data;
	private final Map<String, JsonObject> users = new HashMap<>();
	/** SMS codes and call passwords waiting to be used as a password, by phone. */
	private final Map<String, String> pendingPasswords = new HashMap<>();
	private final Map<String, Boolean> callsStarted = new HashMap<>();
	private final List<JsonObject> received = new CopyOnWriteArrayList<>();
	private final Random random = new Random();
	private volatile boolean down;

	private BackendServer() {
		data = JsonParser.parseReader(new InputStreamReader(
				BackendServer.class.getResourceAsStream("/backend/backend.json"), StandardCharsets.UTF_8)).getAsJsonObject();
		for (JsonElement user : data.getAsJsonArray("users")) {
			users.put(user.getAsJsonObject().get("phone").getAsString(), user.getAsJsonObject());
		}
	}

	public static synchronized BackendServer startDefault() {
		if (running == null) {
			BackendServer backend = new BackendServer();
			try {
				HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
				server.createContext("/api/", backend::handle);
				server.start();
			} catch (IOException e) {
				throw new IllegalStateException("backend stand-in failed to start", e);
			}
			running = backend;
		}
		return running;
	}

	/** Adds (or replaces) a user with an empty profile. */
	public synchronized void addUser(String phone, String password) {
		users.put(phone, newUser(phone, password));
	}

	/** Adds a payment the user is asked for at the end of a ride (an app.model.Estimate as JSON). */
	public synchronized void addPayment(String phone, JsonObject payment) {
		users.get(phone).getAsJsonArray("payments").add(payment);
	}

	/** The SMS code or call password last issued for the phone, or null. */
	public synchronized String pendingPassword(String phone) {
		return pendingPasswords.get(phone);
	}

	/** The user's stored state (orderKeys, savedItems, hotelAddresses, cards, payments...), or null. */
	public synchronized JsonObject user(String phone) {
		return users.get(phone);
	}

	/** While down, every call is answered 503, as by a backend that is out of service. */
	public void setDown(boolean down) {
		this.down = down;
	}

	/** Every request received, each {"name": call name, "body": request object}. */
	public List<JsonObject> received() {
		return received;
	}

	private void handle(HttpExchange exchange) throws IOException {
		if (down) {
			Http.json(exchange, 503, "");
			return;
		}
		String name = exchange.getRequestURI().getPath().substring("/api/".length());
		JsonObject body = Http.jsonBody(exchange);
		if (!exchange.getRequestMethod().equals("POST") || body == null) {
			Http.json(exchange, 400, "");
			return;
		}
		JsonObject request = new JsonObject();
		request.addProperty("name", name);
		request.add("body", body);
		received.add(request);
		JsonObject result;
		synchronized (this) {
			result = answer(name, body);
		}
		if (result == null) {
			Http.json(exchange, 404, "");
		} else {
			Http.json(exchange, 200, result.toString());
		}
	}

	private JsonObject answer(String name, JsonObject body) {
		String phone = text(body, "phone");
		switch (name) {
			case "corporate":
				JsonObject config = corporate(body.get("licence").getAsLong());
				if (config == null) {
					return error(3, "Unknown corporate licence");
				}
				JsonObject result = ok();
				result.add("config", config);
				return result;
			case "password":
				if (phone.isEmpty()) {
					return error(4, "Enter your phone number");
				}
				String code = newPassword(phone);
				System.out.println("[backend] SMS to " + phone + ": your password is " + code);
				return ok();
			case "phone-password":
				if (phone.isEmpty()) {
					return error(4, "Enter your phone number");
				}
				newPassword(phone);
				callsStarted.put(phone, true);
				JsonObject call = ok();
				call.add("phone", data.get("verificationPhone"));
				return call;
			case "verify-phone-password":
				if (!callsStarted.containsKey(phone) || !pendingPasswords.containsKey(phone)) {
					return error(5, "No verification call was requested for this number");
				}
				JsonObject verified = ok();
				verified.addProperty("password", pendingPasswords.get(phone));
				return verified;
			case "login":
				return login(phone, text(body, "password"));
		}
		JsonObject user = authenticate(phone, text(body, "password"));
		if (user == null) {
			return error(2, "Wrong phone number or password");
		}
		switch (name) {
			case "gcm":
				user.add("token", body.get("token"));
				return ok();
			case "profile":
				for (String key : new String[] {"userLogin", "userEmail", "userPassword"}) {
					user.addProperty(key, text(body, key));
				}
				return ok();
			case "log":
			case "location":
				return ok();
			case "order":
				return addRemove(user.getAsJsonArray("orderKeys"), body.get("orderKey"), body, null, "The order is not on your list");
			case "voucher-account":
				return addRemove(user.getAsJsonArray("savedItems"), body.get("item"), body, "title", "No such voucher account");
			case "history-address-remove":
				JsonObject address = body.getAsJsonObject("address");
				for (JsonElement entry : user.getAsJsonArray("hotelAddresses")) {
					if (describe(entry.getAsJsonObject()).equals(describe(address))) {
						user.getAsJsonArray("hotelAddresses").remove(entry);
						return ok();
					}
				}
				return error(6, "The address is not in your history");
			case "cards":
				JsonObject cards = ok();
				cards.add("cards", user.get("cards"));
				return cards;
			case "card":
				JsonObject card = find(user.getAsJsonArray("cards"), "name", text(body, "clientId"));
				if (card == null) {
					return error(6, "Unknown card");
				}
				JsonObject cardResult = ok();
				cardResult.add("cardInfo", card);
				return cardResult;
			case "card-add":
				JsonObject tokenCard = CardGateway.startDefault().cardOf(text(body, "cardToken"));
				if (tokenCard == null) {
					return error(6, "Unknown card token");
				}
				JsonArray userCards = user.getAsJsonArray("cards");
				JsonObject added = new JsonObject();
				added.addProperty("name", "cli_" + phone + "_" + (userCards.size() + 1));
				added.add("code", tokenCard.get("company"));
				added.add("pan", tokenCard.get("last4"));
				added.addProperty("expired", false);
				added.add("token", body.get("cardToken"));
				userCards.add(added);
				JsonObject addResult = ok();
				addResult.add("cardInfo", added);
				return addResult;
			case "payment":
			case "payment-state":
			case "charge":
				return payment(name, user, body);
		}
		return null;
	}

	private JsonObject login(String phone, String password) {
		String pending = pendingPasswords.get(phone);
		if (pending != null && pending.equals(password)) {
			pendingPasswords.remove(phone);
			callsStarted.remove(phone);
			JsonObject user = users.get(phone);
			if (user == null) {
				users.put(phone, newUser(phone, password));
			} else {
				user.addProperty("password", password);
			}
		}
		JsonObject user = authenticate(phone, password);
		if (user == null) {
			return error(2, "Wrong phone number or password");
		}
		JsonObject result = ok();
		JsonArray corporates = new JsonArray();
		for (JsonElement corporate : data.getAsJsonArray("corporates")) {
			corporates.add(corporate.deepCopy());
		}
		result.add("corporates", corporates);
		result.addProperty("serverTime", System.currentTimeMillis() / 1000);
		for (String key : new String[] {"orderKeys", "savedItems", "hotelAddresses", "userLogin", "userPassword", "userEmail", "status"}) {
			result.add(key, user.get(key).deepCopy());
		}
		result.add("sessionHash", data.get("sessionHash"));
		return result;
	}

	private JsonObject payment(String name, JsonObject user, JsonObject body) {
		JsonObject payment = find(user.getAsJsonArray("payments"), "id", text(body, "paymentId"));
		if (payment == null) {
			return error(6, "Unknown payment");
		}
		if (payment.get("currencyCode").getAsInt() == 7 && CardGateway.startDefault().isPaid(payment.get("id").getAsLong())) {
			payment.addProperty("currencyCode", 3);
		}
		int state = payment.get("currencyCode").getAsInt();
		if (name.equals("payment")) {
			JsonObject result = ok();
			result.add("estimate", payment);
			return result;
		}
		if (state == 3 || state == 6) {
			return error(9, "The payment is already closed");
		}
		if (name.equals("payment-state")) {
			payment.add("currencyCode", body.get("state"));
			return ok();
		}
		// a card that is not expired needs a CVV token the gateway issued for its code
		CardGateway gateway = CardGateway.startDefault();
		long id = payment.get("id").getAsLong();
		JsonObject card = find(user.getAsJsonArray("cards"), "name", text(payment, "vehicleName"));
		String cvvToken = text(body, "cvvToken");
		String holder = "";
		JsonObject cardData = new JsonObject();
		JsonObject result;
		if (card == null || (!card.get("expired").getAsBoolean() && !gateway.useCvvToken(cvvToken, text(card, "token")))) {
			result = error(8, "The card was not accepted");
			cardData.addProperty("valid", false);
			cardData.addProperty("number", "The CVV code was not accepted");
		} else if (gateway.isPaid(id) || gateway.secureUrl(text(card, "token"), id) != null) {
			// a card with 3-D Secure waits for the issuer's check, which the app opens in the browser
			holder = gateway.isPaid(id) ? "" : gateway.secureUrl(text(card, "token"), id);
			payment.addProperty("currencyCode", holder.isEmpty() ? 3 : 7);
			result = ok();
			cardData.addProperty("valid", true);
			cardData.addProperty("number", "");
		} else {
			result = error(8, "The payment was declined");
			cardData.addProperty("valid", false);
			cardData.addProperty("number", "The card was declined");
		}
		cardData.addProperty("holder", holder);
		result.add("cardData", cardData);
		return result;
	}

	/**
	 * Action 1 adds the entry unless one with the same key (or, without a key, an equal entry) is
	 * there, action 2 removes it.
	 */
	private JsonObject addRemove(JsonArray list, JsonElement entry, JsonObject body, String key, String missing) {
		JsonElement found = null;
		for (JsonElement existing : list) {
			boolean same = key != null
					? existing.getAsJsonObject().get(key).equals(entry.getAsJsonObject().get(key))
					: existing.equals(entry);
			if (same) {
				found = existing;
			}
		}
		int action = body.get("action").getAsInt();
		if (action == 1) {
			if (found != null) {
				return error(7, "Already on your list");
			}
			list.add(entry);
			return ok();
		}
		if (action == 2 && found != null) {
			list.remove(found);
			return ok();
		}
		return error(6, missing);
	}

	private JsonObject authenticate(String phone, String password) {
		JsonObject user = users.get(phone);
		return user != null && user.get("password").getAsString().equals(password) ? user : null;
	}

	private JsonObject corporate(long licence) {
		for (JsonElement corporate : data.getAsJsonArray("corporates")) {
			if (corporate.getAsJsonObject().get("mode").getAsLong() == licence) {
				return corporate.getAsJsonObject().deepCopy();
			}
		}
		return null;
	}

	private String newPassword(String phone) {
		String code = String.format("%04d", random.nextInt(10000));
		pendingPasswords.put(phone, code);
		return code;
	}

	private JsonObject newUser(String phone, String password) {
		JsonObject user = new JsonObject();
		user.addProperty("phone", phone);
		user.addProperty("password", password);
		user.addProperty("userLogin", phone);
		user.addProperty("userPassword", "");
		user.addProperty("userEmail", "");
		user.addProperty("status", 1);
		for (String list : new String[] {"orderKeys", "savedItems", "hotelAddresses", "cards", "payments"}) {
			user.add(list, new JsonArray());
		}
		return user;
	}

	private static JsonObject find(JsonArray list, String key, String value) {
		for (JsonElement entry : list) {
			if (entry.getAsJsonObject().get(key).getAsString().equals(value)) {
				return entry.getAsJsonObject();
			}
		}
		return null;
	}

	/** An address as the app compares them: street, house number and label. */
	private static String describe(JsonObject address) {
		return text(address, "street") + "|" + text(address, "houseNumber") + "|" + text(address, "label");
	}

	private static String text(JsonObject object, String key) {
		JsonElement value = object.get(key);
		return value == null || value instanceof JsonNull ? "" : value.getAsString();
	}

	private static JsonObject ok() {
		JsonObject result = new JsonObject();
		result.addProperty("code", -1);
		return result;
	}

	private static JsonObject error(int code, String message) {
		JsonObject result = new JsonObject();
		result.addProperty("code", code);
		result.addProperty("message", message);
		return result;
	}
}
