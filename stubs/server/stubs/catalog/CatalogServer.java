/*
 * Stand-in for the city and corporate catalog that app.tma.api.TmaApi reads
 * (http://127.0.0.1:8473): GET /tma/api/cities lists the cities of catalog/cities.json with
 * their taxi corporates; POST /tma/api/user-actions records a user action.
 */
package stubs.catalog;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import stubs.Http;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class CatalogServer {
	public static final int PORT = 8473;

	private static CatalogServer running;

	private final JsonArray cities;
	private final List<JsonObject> actions = new CopyOnWriteArrayList<>();

	private CatalogServer() {
		cities = JsonParser.parseReader(new InputStreamReader(
				CatalogServer.class.getResourceAsStream("/catalog/cities.json"), StandardCharsets.UTF_8)).getAsJsonArray();
	}

	public static synchronized CatalogServer startDefault() {
		if (running == null) {
			CatalogServer catalog = new CatalogServer();
			try {
				HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
				server.createContext("/tma/api/cities", catalog::cities);
				server.createContext("/tma/api/user-actions", catalog::userAction);
				server.start();
			} catch (IOException e) {
				throw new IllegalStateException("catalog stand-in failed to start", e);
			}
			running = catalog;
		}
		return running;
	}

	/** The user actions received, each {phoneNumber, corporateId, action}. */
	public List<JsonObject> actions() {
		return actions;
	}

	private void cities(HttpExchange exchange) throws IOException {
		if (!exchange.getRequestMethod().equals("GET")) {
			Http.json(exchange, 405, "");
			return;
		}
		Http.json(exchange, 200, cities.toString());
	}

	private void userAction(HttpExchange exchange) throws IOException {
		JsonObject action = Http.jsonBody(exchange);
		if (!exchange.getRequestMethod().equals("POST") || action == null
				|| !action.has("phoneNumber") || !action.has("corporateId") || !action.has("action")) {
			Http.json(exchange, 400, "");
			return;
		}
		actions.add(action);
		Http.json(exchange, 200, "{}");
	}
}
