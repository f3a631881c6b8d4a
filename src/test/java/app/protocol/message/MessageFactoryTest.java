/*
 * Pairs the app's message classes with the Wire codec and the per-type layouts in CompanyServer.
 * Requests go out through encode and are parsed with the CompanyServer.REQUESTS layout for their
 * type number. Replies are built with Wire.write from a layout string and values, then parsed by
 * MessageFactory.createMessage. Both directions check that every byte is consumed, and a reply
 * body cut short by one byte must raise MalformedDataException.
 */
package app.protocol.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import app.protocol.errors.MalformedDataException;
import app.protocol.model.Amount;
import app.protocol.model.Order;
import app.protocol.model.StatusCode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import stubs.company.CompanyServer;
import stubs.company.Wire;

/**
 * The app's codec against the company stand-in's own one: each request the tasks send reads back
 * there field for field, each reply the tasks read decodes through MessageFactory.
 */
public class MessageFactoryTest {
	/**
	 * A fixed instant, so that date fields compare equal after a round trip.
	 */
	private static final Date WHEN = new Date(1700000000000L);

	private static Order order() {
		Order order = new Order();
		order.id = 77;
		order.userLogin = "jan";
		order.latitude = 54.3495;
		order.dropoffLatitude = 54.4;
		order.endTime = WHEN;
		order.options = "1 3 ";
		order.corporateLicence = 3;
		order.card = "card-1";
		return order;
	}

	@Test
	public void requestsEncodeAsTheServerReadsThem() throws Exception {
		LoginRequest estimate = new LoginRequest();
		estimate.order = order();
		estimate.taxiId = 12;
		estimate.serviceType = "4";
		estimate.serviceDetails = "";
		AccountInfo add = new AccountInfo();
		add.order = order();
		add.price = 23.5;
		add.serviceType = "";
		add.serviceDetails = "";
		Pong poll = new Pong();
		poll.orderId = 1001;
		TimeMessage state = new TimeMessage();
		state.orderId = 1001;
		state.state = new StatusCode(9);
		Ping details = new Ping();
		details.orderId = 1002;
		RawPayload last = new RawPayload();
		last.payload = order();
		TextMessage orders = new TextMessage();
		orders.text = "jan";
		Notice discount = new Notice();
		discount.text = "SPRING10";
		ScheduledEvent bills = new ScheduledEvent();
		bills.title = "jan";
		bills.endTime = WHEN;

		// Each row holds a message, the field name under which the server layout reads the checked
		// value, and the expected value in the server's types. For example, orderId 1001 reads
		// back as the long 1001L under "id". A null expected value skips the field check.
		Object[][] rows = {
				{estimate, "taxiId", 12}, {add, "price", 23.5}, {poll, "id", 1001L}, {state, "state", 9},
				{details, "id", 1002L}, {last, "order", null}, {orders, "login", "jan"},
				{discount, "key", "SPRING10"}, {bills, "to", WHEN},
		};
		for (Object[] row : rows) {
			Message message = (Message) row[0];
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(message.encode().toByteArray()));
			Map<String, Object> read = Wire.read(in, CompanyServer.REQUESTS.get(message.getType()));
			// A leftover byte means encode and the server layout disagree on the message's length.
			assertEquals("bytes left in type " + message.getType(), 0, in.available());
			if (row[2] != null)
				assertEquals(row[2], read.get(row[1]));
			// Any layout that reads an order field also gets the nested order checked against the
			// values set in order().
			if (read.get("order") != null) {
				@SuppressWarnings("unchecked")
				Map<String, Object> sent = (Map<String, Object>) read.get("order");
				assertEquals(54.3495, sent.get("lat"));
				assertEquals(54.4, sent.get("toLat"));
				assertEquals(WHEN, sent.get("end"));
				assertEquals("card-1", sent.get("card"));
			}
		}
	}

	@Test
	public void anAccountInfoLeftAtItsDefaultsEncodesEveryField() throws Exception {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(new AccountInfo().encode().toByteArray()));
		// An AccountInfo fresh from its constructor must still encode in full under layout 41,
		// with serviceDetails reading back as an empty string.
		assertEquals("", Wire.read(in, CompanyServer.REQUESTS.get(41)).get("serviceDetails"));
	}

	@Test
	public void repliesDecodeThroughTheFactory() throws Exception {
		Map<String, Object> order = new HashMap<>();
		// Fills each Wire.ORDER field by the type letter its "name:type" token ends with: t gets
		// the text "x", D the fixed date, l 5L, d 1.5, and anything else the int 2.
		for (String token : Wire.ORDER.split(" "))
			order.put(token.split(":")[0], token.endsWith("t") ? "x" : token.endsWith("D") ? WHEN : token.endsWith("l") ? (Object) 5L : token.endsWith("d") ? (Object) 1.5 : 2);
		Map<String, Object> place = new HashMap<>();
		// PLACE tokens get "taxi" for text, 54.35 for doubles and 11 otherwise, which is why
		// status.info.note is "taxi" and simulated.detail.id is 11.
		for (String token : Wire.PLACE.split(" "))
			place.put(token.split(":")[0], token.endsWith("t") ? "taxi" : token.endsWith("d") ? (Object) 54.35 : 11);
		Map<String, Object> amount = new HashMap<>();
		amount.put("label", "Spring");
		amount.put("unitType", 1);
		amount.put("amount", 10.0);
		String bill = "{\"type\":1,\"billNumber\":\"FV/1\",\"created\":\"2024-05-01\",\"pickupDate\":\"2024-05-01\",\"price\":23.5,\"hash\":\"ab\",\"currency\":\"PLN\"}";

		// Each layout gives one letter per value, in order: "s Q d D d s d d" takes these eight
		// values, and 17.6 is read back as price.
		byte[] estimate = bytes("s Q d D d s d d", 1, place, 3.2, WHEN, 17.6, 7, 1.08, 1.2);
		SimulateReplayMessage simulated = (SimulateReplayMessage) decode(39, estimate);
		assertEquals(17.6, simulated.price, 0);
		assertEquals(11, simulated.detail.id);
		assertEquals(WHEN, simulated.arrivalTime);
		assertEquals(1.2, simulated.priceMultiplierMax, 0);
		assertEquals(1001, ((Ack) decode(2, bytes("s l t", 1, 1001L, ""))).orderId);
		// Twelve letters take twelve values; the second value, 4, is checked as status.status.code
		// and the final date as status.end.
		Schedule status = (Schedule) decode(45, bytes("s s P d D s s d d d d D", 1, 4, place, 1.0, WHEN, 2, 2, 54.3, 18.6, 54.4, 18.7, new Date(5)));
		assertEquals(4, status.status.code);
		assertEquals("taxi", status.info.note);
		assertEquals(2, status.entries.size());
		assertEquals(new Date(5), status.end);
		assertEquals(1, ((IntMessage) decode(4, bytes("s", 1))).value);
		assertEquals(2, ((ErrorReply) decode(6, bytes("s O", 1, order))).details.status.code);
		assertEquals(5, ((TimeSync) decode(15, bytes("s l", 2, 5L))).orderId);
		assertEquals(2, ((BatchResponse) decode(21, bytes("s s O O", 1, 2, order, order))).items.size());
		assertEquals(10.0, ((TransferResult) decode(36, bytes("s A t", 1, amount, "Spring"))).detail.amount, 0);
		// The bill travels as JSON text in a t field, and the leading text "Taxi" ends up as the
		// entry's tag.
		EntryList bills = (EntryList) decode(23, bytes("t s t", "Taxi", 1, bill));
		assertEquals("FV/1", bills.entries.get(0).billNumber);
		assertEquals("Taxi", bills.entries.get(0).tag);

		try {
			// Dropping the last byte of a body that decodes fully must raise
			// MalformedDataException rather than yield a partial message.
			MessageFactory.getInstance().createMessage(39, new PacketBuffer(java.util.Arrays.copyOf(estimate, estimate.length - 1)));
			fail("a truncated body decodes");
		} catch (MalformedDataException expected) {
		}
	}

	/**
	 * Serializes the values with Wire.write in the given layout to produce a reply body.
	 */
	private static byte[] bytes(String layout, Object... values) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		Wire.write(new DataOutputStream(bytes), layout, values);
		return bytes.toByteArray();
	}

	/**
	 * Decodes a body as the given type, then asserts that the message reports that type and that
	 * the buffer is fully drained.
	 */
	private static Message decode(int type, byte[] body) throws Exception {
		PacketBuffer buffer = new PacketBuffer(body);
		Message message = MessageFactory.getInstance().createMessage(type, buffer);
		assertEquals(type, message.getType());
		assertTrue("bytes left in type " + type, buffer.size() == 0);
		return message;
	}
}
