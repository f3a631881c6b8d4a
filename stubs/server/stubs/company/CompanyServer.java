/*
 * Stand-in for the taxi company's order server, which the app reaches through its binary protocol
 * (net.melroro: plain TCP on 127.0.0.1:8471, or WebSocket on ws://127.0.0.1:8472/). It keeps an
 * in-memory order table whose orders move one state further at each status poll, prices trips
 * from the tariff in company/company.json, picks the nearest free taxi from the taxis there (one
 * waiting at a rank by the pickup takes an immediate order at once, "on stock"), keeps scheduled
 * pickups within its booking window, refuses orders from disabled app ids and checks discount keys
 * against that file. Finished orders become bills; a user's orders placed within a range make up
 * the order history. Each endpoint stands for a company of its own (TCP for corporate 1001, WebSocket
 * for 1002, each with its own copy of the taxis): it sees only the orders and bills that came in on it.
 */
package stubs.company;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class CompanyServer {
	public static final int TCP_PORT = 8471;
	public static final int WS_PORT = 8472;
	static final int VERSION = 4;

	/** Request bodies by type, as the app's request classes encode them. */
	public static final Map<Integer, String> REQUESTS = new HashMap<>();
	static {
		REQUESTS.put(40, "order:O selectionType:s taxiId:s discount:A serviceType:t serviceDetails:t");
		REQUESTS.put(41, "order:O user:t orderType:s taxiId:s price:d flag:z discount:A clientPhone:t serviceType:t serviceDetails:t");
		REQUESTS.put(44, "id:l");
		REQUESTS.put(3, "id:l state:s");
		REQUESTS.put(5, "id:l");
		REQUESTS.put(14, "order:O");
		REQUESTS.put(20, "login:t");
		REQUESTS.put(22, "login:t from:D to:D");
		REQUESTS.put(25, "login:t from:D to:D");
		REQUESTS.put(35, "key:t");
	}
	// Order states: 1 scheduled, 16 scheduled with a taxi reserved, 3 awaiting approval, 2 taxi on
	// its way, 4 in progress, 14 customer in the car; 6 closed, 7-10 and 13 ended otherwise.
	private static final List<Integer> FINISHED = Arrays.asList(6, 7, 8, 9, 10, 13);
	private static final long DUE_MS = 15 * 60000L;

	/** One request as the stand-in decoded it. */
	public static class Received {
		public final int type;
		public final int appId;
		public final Map<String, Object> body;

		Received(int type, int appId, Map<String, Object> body) {
			this.type = type;
			this.appId = appId;
			this.body = body;
		}
	}

	private static CompanyServer running;

	private final JsonObject data;
	private final Map<Long, Map<String, Object>> orders = new LinkedHashMap<>();
	/** Each bill as {endpoint, user, JSON}. */
	private final List<String[]> bills = new ArrayList<>();
	private final List<Received> received = new CopyOnWriteArrayList<>();
	private long nextId = 1000;
	private volatile int nextReplyVersion = VERSION;
	private WebSocketServer webSockets;

	private CompanyServer() {
		data = JsonParser.parseReader(new InputStreamReader(
				CompanyServer.class.getResourceAsStream("/company/company.json"), StandardCharsets.UTF_8)).getAsJsonObject();
	}

	public static synchronized CompanyServer startDefault() {
		if (running == null) {
			CompanyServer server = new CompanyServer();
			try {
				server.startTcp();
				server.startWebSocket();
			} catch (Exception e) {
				throw new IllegalStateException("company stand-in failed to start", e);
			}
			running = server;
		}
		return running;
	}

	// ---- test hooks ----

	/**
	 * Adds an order of the given user at a pickup point, in the given state, at the TCP company;
	 * returns its id. In states 2, 4 and 14 the nearest free taxi is on it.
	 */
	public synchronized long seedOrder(String user, double lat, double lng, int state) {
		Map<String, Object> order = emptyOrder();
		order.put("endpoint", TCP_PORT);
		order.put("user", user);
		order.put("lat", lat);
		order.put("lng", lng);
		order.put("price", 0.0);
		JsonObject taxi = nearestFreeTaxi(order);
		if ((state == 2 || state == 4 || state == 14) && taxi != null)
			assign(order, taxi);
		return store(order, state);
	}

	/** Forgets every order, freeing every taxi. */
	public synchronized void forgetOrders() {
		orders.clear();
	}

	public synchronized void setState(long orderId, int state) {
		orders.get(orderId).put("state", state);
	}

	/** Orders sent by the app with this id are refused (or taken again). */
	public synchronized void setAppDisabled(int appId, boolean disabled) {
		JsonArray apps = data.getAsJsonArray("disabledApps");
		apps.remove(new JsonPrimitive(appId));
		if (disabled)
			apps.add(appId);
	}

	public synchronized int stateOf(long orderId) {
		Map<String, Object> order = orders.get(orderId);
		return order == null ? -1 : (Integer) order.get("state");
	}

	/** The stored order, its fields named as in Wire.ORDER plus "taxi"; a test may change them. */
	public synchronized Map<String, Object> order(long orderId) {
		return orders.get(orderId);
	}

	/** Adds a bill, a JSON object as the app's BillDetails reads it, for the user at the TCP company. */
	public synchronized void seedBill(String user, String json) {
		bills.add(new String[] {String.valueOf(TCP_PORT), user, json});
	}

	public List<Received> received() {
		return received;
	}

	public Received lastReceived(int type) {
		for (int k = received.size() - 1; k >= 0; k--)
			if (received.get(k).type == type)
				return received.get(k);
		return null;
	}

	/** How many WebSocket connections the app has left open. */
	public int openWebSockets() {
		return webSockets.getConnections().size();
	}

	/** The next reply goes out with this header version instead of 4. */
	public void replyNextWithVersion(int version) {
		nextReplyVersion = version;
	}

	// ---- transport ----

	private void startTcp() throws IOException {
		ServerSocket serverSocket = new ServerSocket();
		serverSocket.setReuseAddress(true);
		serverSocket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), TCP_PORT));
		Thread acceptor = new Thread(() -> {
			while (true) {
				try {
					Socket socket = serverSocket.accept();
					Thread worker = new Thread(() -> serve(socket), "company-tcp-client");
					worker.setDaemon(true);
					worker.start();
				} catch (IOException e) {
					return;
				}
			}
		}, "company-tcp");
		acceptor.setDaemon(true);
		acceptor.start();
	}

	/** Answers frames on one connection until the client closes it or sends what can't be read. */
	private void serve(Socket socket) {
		try (Socket s = socket) {
			DataInputStream in = new DataInputStream(s.getInputStream());
			while (true) {
				int length = in.readInt();
				byte[] frame = new byte[length];
				ByteBuffer.wrap(frame).putInt(length);
				in.readFully(frame, 4, length - 4);
				byte[] reply = handle(frame, TCP_PORT);
				if (reply == null)
					return;
				s.getOutputStream().write(reply);
				s.getOutputStream().flush();
			}
		} catch (IOException e) {
			// the client closed the connection
		}
	}

	private void startWebSocket() throws InterruptedException {
		CountDownLatch started = new CountDownLatch(1);
		WebSocketServer server = new WebSocketServer(new InetSocketAddress(InetAddress.getLoopbackAddress(), WS_PORT)) {
			@Override
			public void onOpen(WebSocket conn, ClientHandshake handshake) {
			}

			@Override
			public void onClose(WebSocket conn, int code, String reason, boolean remote) {
			}

			@Override
			public void onMessage(WebSocket conn, String message) {
			}

			@Override
			public void onMessage(WebSocket conn, ByteBuffer message) {
				byte[] frame = new byte[message.remaining()];
				message.get(frame);
				byte[] reply = handle(frame, WS_PORT);
				if (reply == null)
					conn.close();
				else
					conn.send(reply);
			}

			@Override
			public void onError(WebSocket conn, Exception ex) {
				if (conn == null)
					started.countDown();
			}

			@Override
			public void onStart() {
				started.countDown();
			}
		};
		server.setReuseAddr(true);
		server.setDaemon(true);
		server.start();
		webSockets = server;
		started.await(10, TimeUnit.SECONDS);
	}

	/**
	 * One client frame (int32 length counting itself, u16 version, u8 type, u16 app id, body) in,
	 * one reply frame (int32 length, u16 version, u8 type, body) out; null for a frame that can't
	 * be read or a type that has no handler. The endpoint is the port the frame came in on.
	 */
	byte[] handle(byte[] frame, int endpoint) {
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(frame));
			in.readInt();
			int version = in.readUnsignedShort();
			int type = in.readUnsignedByte();
			int appId = in.readUnsignedShort();
			String layout = REQUESTS.get(type);
			if (version != VERSION || layout == null)
				return null;
			Map<String, Object> request = Wire.read(in, layout);
			received.add(new Received(type, appId, request));

			ByteArrayOutputStream body = new ByteArrayOutputStream();
			int replyType = answer(endpoint, type, appId, request, new DataOutputStream(body));
			ByteArrayOutputStream reply = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(reply);
			out.writeInt(7 + body.size());
			out.writeShort(nextReplyVersion);
			out.writeByte(replyType);
			body.writeTo(out);
			nextReplyVersion = VERSION;
			return reply.toByteArray();
		} catch (IOException e) {
			return null;
		}
	}

	// ---- the company's logic ----

	@SuppressWarnings("unchecked")
	private synchronized int answer(int endpoint, int type, int appId, Map<String, Object> request, DataOutputStream out) throws IOException {
		Map<String, Object> order = (Map<String, Object>) request.get("order");
		if (order != null)
			order.put("endpoint", endpoint);
		switch (type) {
			case 40:
				estimate(order, (Integer) request.get("taxiId"), out);
				return 39;
			case 41:
				addOrder(order, appId, request, out);
				return 2;
			case 44:
				status(orderAt(request.get("id"), endpoint), out);
				return 45;
			case 3: {
				Map<String, Object> known = orderAt(request.get("id"), endpoint);
				boolean accepted = known != null && !FINISHED.contains((Integer) known.get("state"));
				if (accepted)
					known.put("state", request.get("state"));
				Wire.write(out, "s", accepted ? 1 : 2);
				return 4;
			}
			case 5: {
				Map<String, Object> known = orderAt(request.get("id"), endpoint);
				Wire.write(out, "s O", known != null ? 1 : 2, known != null ? known : emptyOrder());
				return 6;
			}
			case 14: {
				Map<String, Object> found = findSame(order);
				int code = found == null ? 0 : (Integer) found.get("state") == 2 ? 2 : 1;
				Wire.write(out, "s l", code, found == null ? 0L : found.get("id"));
				return 15;
			}
			case 20: {
				List<Map<String, Object>> mine = new ArrayList<>();
				for (Map<String, Object> o : ordersAt(endpoint))
					if (o.get("user").equals(request.get("login")) && !FINISHED.contains((Integer) o.get("state")))
						mine.add(o);
				Wire.write(out, "s s", 1, mine.size());
				for (Map<String, Object> o : mine)
					Wire.write(out, "O", o);
				return 21;
			}
			case 35: {
				JsonObject discount = null;
				for (JsonElement e : data.getAsJsonArray("discounts"))
					if (e.getAsJsonObject().get("key").getAsString().equals(request.get("key")))
						discount = e.getAsJsonObject();
				Map<String, Object> amount = new LinkedHashMap<>();
				amount.put("label", discount == null ? "" : discount.get("label").getAsString());
				amount.put("unitType", discount == null ? 0 : discount.get("unitType").getAsInt());
				amount.put("amount", discount == null ? 0.0 : discount.get("amount").getAsDouble());
				Wire.write(out, "s A t", discount == null ? 2 : 1, amount, amount.get("label"));
				return 36;
			}
			case 22: {
				String from = day((Date) request.get("from")), to = day((Date) request.get("to"));
				List<String> found = new ArrayList<>();
				for (String[] bill : bills) {
					String created = JsonParser.parseString(bill[2]).getAsJsonObject().get("created").getAsString();
					if (bill[0].equals(String.valueOf(endpoint)) && bill[1].equals(request.get("login"))
							&& created.compareTo(from) >= 0 && created.compareTo(to) <= 0)
						found.add(bill[2]);
				}
				Wire.write(out, "t s", data.get("name").getAsString(), found.size());
				for (String json : found)
					Wire.write(out, "t", json);
				return 23;
			}
			case 25: {
				long from = ((Date) request.get("from")).getTime(), to = ((Date) request.get("to")).getTime();
				List<Map<String, Object>> found = new ArrayList<>();
				for (Map<String, Object> o : ordersAt(endpoint)) {
					long start = ((Date) o.get("start")).getTime();
					if (o.get("user").equals(request.get("login")) && start >= from && start <= to)
						found.add(o);
				}
				Wire.write(out, "s", found.size());
				for (Map<String, Object> o : found)
					Wire.write(out, "O", o);
				return 26;
			}
			default:
				throw new IOException("no handler for type " + type);
		}
	}

	private void estimate(Map<String, Object> order, int taxiId, DataOutputStream out) throws IOException {
		JsonObject taxi = taxiId != 0 ? freeTaxi(taxiId, order) : nearestFreeTaxi(order);
		int status = !optionsKnown(order) ? 4 : taxiId != 0 && taxi == null ? 5 : taxi == null ? 3 : 1;
		double distance = tripKm(order);
		boolean immediate = order.get("start").equals(order.get("end"));
		Date arrival = immediate && taxi != null
				? new Date(System.currentTimeMillis() + minutes(km(taxi, order)) * 60000L) : (Date) order.get("end");
		JsonObject tariff = data.getAsJsonObject("tariff");
		Wire.write(out, "s Q d D d s d d", status, place(status == 1 ? taxi : null), distance, arrival,
				fare(order), minutes(distance), tariff.get("priceMultiplierMin").getAsDouble(), tariff.get("priceMultiplierMax").getAsDouble());
	}

	private void addOrder(Map<String, Object> order, int appId, Map<String, Object> request, DataOutputStream out) throws IOException {
		int taxiId = (Integer) request.get("taxiId");
		boolean immediate = order.get("start").equals(order.get("end"));
		Map<String, Object> same = findSame(order);
		JsonObject taxi = taxiId != 0 ? freeTaxi(taxiId, order) : nearestFreeTaxi(order);
		JsonArray window = data.getAsJsonArray("pickupAdvanceMinutes");
		long ahead = ((Date) order.get("end")).getTime() - System.currentTimeMillis();
		int status;
		long id = 0;
		if (data.getAsJsonArray("disabledApps").contains(new JsonPrimitive(appId)))
			status = 6;
		else if (!optionsKnown(order))
			status = 4;
		else if (!immediate && (ahead < window.get(0).getAsLong() * 60000 || ahead > window.get(1).getAsLong() * 60000))
			status = 5;
		else if (same != null) {
			status = 8;
			id = (Long) same.get("id");
		} else if (taxiId != 0 && taxi == null)
			status = 9;
		else if (immediate && taxi == null)
			status = 7;
		else {
			double price = (Double) request.get("price");
			order.put("price", price > 0 ? price : fare(order));
			order.put("clientPhone", request.get("clientPhone"));
			// a chosen taxi, or one waiting at a rank by the pickup, is on its way at once
			boolean onStock = taxiId != 0 || immediate && taxi != null && km(taxi, order) <= data.get("rankKm").getAsDouble();
			if (onStock)
				assign(order, taxi);
			status = onStock ? 3 : 1;
			id = store(order, onStock ? 2 : immediate ? 3 : 1);
		}
		Wire.write(out, "s l t", status, id, "");
	}

	private void status(Map<String, Object> order, DataOutputStream out) throws IOException {
		if (order == null) {
			Wire.write(out, "s s P d D s s D", 2, 10, place(null), 0.0, new Date(), 0, 0, new Date());
			return;
		}
		advance(order);
		JsonObject taxi = taxi((Integer) order.get("taxi"));
		int state = (Integer) order.get("state");
		boolean driving = taxi != null && !FINISHED.contains(state);
		Wire.write(out, "s s P d D s s", 1, state, place(taxi), driving ? km(taxi, order) : 0.0, order.get("start"),
				driving ? minutes(km(taxi, order)) : 0, driving ? 2 : 0);
		if (driving)
			Wire.write(out, "d d d d", taxi.get("lat").getAsDouble(), taxi.get("lng").getAsDouble(), order.get("lat"), order.get("lng"));
		Wire.write(out, "D", order.get("end"));
	}

	/** One step along 1 → 16 → (when due) 3 → 2 → 4 → 14 → 6; a finished order stays as it is. */
	private void advance(Map<String, Object> order) {
		int state = (Integer) order.get("state");
		boolean due = ((Date) order.get("end")).getTime() - System.currentTimeMillis() <= DUE_MS;
		int next = state;
		if (state == 1)
			next = 16;
		else if (state == 16 && due || state == 3) {
			JsonObject taxi = nearestFreeTaxi(order);
			next = taxi == null ? 13 : 2;
			if (taxi != null)
				assign(order, taxi);
		} else if (state == 2)
			next = 4;
		else if (state == 4)
			next = 14;
		else if (state == 14) {
			next = 6;
			issueBill(order);
		}
		order.put("state", next);
	}

	private void issueBill(Map<String, Object> order) {
		String number = "FV/" + Calendar.getInstance().get(Calendar.YEAR) + "/" + order.get("id");
		JsonObject bill = new JsonObject();
		bill.addProperty("type", 1);
		bill.addProperty("billNumber", number);
		bill.addProperty("created", day(new Date()));
		bill.addProperty("pickupDate", day((Date) order.get("end")));
		bill.addProperty("price", (Double) order.get("price"));
		try {
			StringBuilder hash = new StringBuilder();
			for (byte b : MessageDigest.getInstance("SHA-1").digest(number.getBytes(StandardCharsets.UTF_8)))
				hash.append(String.format("%02x", b));
			bill.addProperty("hash", hash.toString());
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		bill.addProperty("currency", data.get("currency").getAsString());
		bills.add(new String[] {String.valueOf(order.get("endpoint")), (String) order.get("user"), bill.toString()});
	}

	private long store(Map<String, Object> order, int state) {
		long id = ++nextId;
		order.put("id", id);
		order.put("state", state);
		orders.put(id, order);
		return id;
	}

	private void assign(Map<String, Object> order, JsonObject taxi) {
		order.put("taxi", taxi.get("id").getAsInt());
		order.put("driver", taxi.get("name").getAsString());
	}

	/** The orders that came in on this endpoint (or were seeded there). */
	private List<Map<String, Object>> ordersAt(Object endpoint) {
		List<Map<String, Object>> found = new ArrayList<>();
		for (Map<String, Object> o : orders.values())
			if (o.get("endpoint").equals(endpoint))
				found.add(o);
		return found;
	}

	private Map<String, Object> orderAt(Object id, int endpoint) {
		Map<String, Object> order = orders.get(id);
		return order != null && order.get("endpoint").equals(endpoint) ? order : null;
	}

	/** An active order of the same user from the same pickup point for the same time. */
	private Map<String, Object> findSame(Map<String, Object> order) {
		Map<String, Object> found = null;
		for (Map<String, Object> o : ordersAt(order.get("endpoint")))
			if (o.get("user").equals(order.get("user")) && o.get("lat").equals(order.get("lat"))
					&& o.get("lng").equals(order.get("lng")) && o.get("end").equals(order.get("end"))
					&& !FINISHED.contains((Integer) o.get("state")))
				found = o;
		return found;
	}

	private boolean optionsKnown(Map<String, Object> order) {
		List<String> known = new ArrayList<>();
		for (JsonElement e : data.getAsJsonArray("options"))
			known.add(e.getAsString());
		for (String option : ((String) order.get("options")).trim().split("\\s+"))
			if (!option.isEmpty() && !known.contains(option))
				return false;
		return true;
	}

	private JsonObject taxi(Integer id) {
		if (id != null)
			for (JsonElement e : data.getAsJsonArray("taxis"))
				if (e.getAsJsonObject().get("id").getAsInt() == id)
					return e.getAsJsonObject();
		return null;
	}

	/** The taxi, unless an active order of the same company has it. */
	private JsonObject freeTaxi(int id, Map<String, Object> order) {
		for (Map<String, Object> o : ordersAt(order.get("endpoint")))
			if (Integer.valueOf(id).equals(o.get("taxi")) && !FINISHED.contains((Integer) o.get("state")))
				return null;
		return taxi(id);
	}

	private JsonObject nearestFreeTaxi(Map<String, Object> order) {
		JsonObject best = null;
		for (JsonElement e : data.getAsJsonArray("taxis")) {
			JsonObject taxi = freeTaxi(e.getAsJsonObject().get("id").getAsInt(), order);
			if (taxi != null && (best == null || km(taxi, order) < km(best, order)))
				best = taxi;
		}
		return best;
	}

	/** The taxi as a place (TripInfo: its number, car, stand, phone, position, class, plate), or an empty one. */
	private static Map<String, Object> place(JsonObject taxi) {
		Map<String, Object> place = defaults(Wire.PLACE);
		if (taxi != null)
			for (String name : place.keySet())
				place.put(name, place.get(name) instanceof String ? taxi.get(name).getAsString()
						: place.get(name) instanceof Double ? (Object) taxi.get(name).getAsDouble() : taxi.get(name).getAsInt());
		return place;
	}

	private static Map<String, Object> emptyOrder() {
		return defaults(Wire.ORDER);
	}

	/** Each field of a layout with its zero value: 0, 0.0, 0L, "", now. */
	private static Map<String, Object> defaults(String layout) {
		Map<String, Object> values = new LinkedHashMap<>();
		for (String token : layout.split(" ")) {
			char c = token.charAt(token.length() - 1);
			values.put(token.split(":")[0], c == 't' ? "" : c == 'D' ? new Date() : c == 'l' ? (Object) 0L : c == 'd' ? (Object) 0.0 : 0);
		}
		return values;
	}

	/** The trip's length in km, 0 while the drop-off has no position. */
	private static double tripKm(Map<String, Object> order) {
		double toLat = (Double) order.get("toLat"), toLng = (Double) order.get("toLng");
		return toLat == 0 && toLng == 0 ? 0 : km((Double) order.get("lat"), (Double) order.get("lng"), toLat, toLng);
	}

	/** Start fee plus the day or night rate per km, by the pickup hour; 0 without a drop-off. */
	private double fare(Map<String, Object> order) {
		double distance = tripKm(order);
		if (distance == 0)
			return 0;
		JsonObject tariff = data.getAsJsonObject("tariff");
		Calendar pickup = Calendar.getInstance();
		pickup.setTime((Date) order.get("end"));
		int hour = pickup.get(Calendar.HOUR_OF_DAY);
		boolean night = hour >= tariff.get("nightFrom").getAsInt() || hour < tariff.get("nightTo").getAsInt();
		double perKm = tariff.get(night ? "perKmNight" : "perKmDay").getAsDouble();
		return Math.round((tariff.get("start").getAsDouble() + perKm * distance) * 100) / 100.0;
	}

	private int minutes(double km) {
		return (int) Math.ceil(km / data.getAsJsonObject("tariff").get("speedKmh").getAsDouble() * 60);
	}

	private static double km(JsonObject taxi, Map<String, Object> order) {
		return km(taxi.get("lat").getAsDouble(), taxi.get("lng").getAsDouble(), (Double) order.get("lat"), (Double) order.get("lng"));
	}

	private static double km(double lat1, double lng1, double lat2, double lng2) {
		double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
		double a = Math.pow(Math.sin(dLat / 2), 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
		return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	private static String day(Date date) {
		return new SimpleDateFormat("yyyy-MM-dd").format(date);
	}
}
