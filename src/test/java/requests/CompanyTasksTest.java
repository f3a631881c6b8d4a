package requests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import app.model.AppConfig;
import app.protocol.message.Ack;
import app.protocol.message.BatchResponse;
import app.protocol.message.ErrorReply;
import app.protocol.message.IntMessage;
import app.protocol.message.Schedule;
import app.protocol.message.SimulateReplayMessage;
import app.protocol.message.TimeSync;
import app.protocol.message.TransferResult;
import app.protocol.model.BillDetails;
import app.protocol.model.Order;
import app.protocol.model.StatusCode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import net.melroro.ConnectionInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.company.CompanyServer;

/** Each task the app runs against the company server, over TCP, answered by the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CompanyTasksTest {
	static final ConnectionInfo TCP = new ConnectionInfo("", "127.0.0.1", CompanyServer.TCP_PORT);

	private CompanyServer server;
	private Object reply;

	@Before
	public void start() {
		server = CompanyServer.startDefault();
		server.forgetOrders();
	}

	/** An immediate order from Marszałkowska 10 to the central station, as the order screens build it. */
	static Order order(String user) {
		Order order = new Order();
		order.userLogin = user;
		order.latitude = 52.2231;
		order.longitude = 21.0137;
		order.dropoffLatitude = 52.2287;
		order.dropoffLongitude = 21.0031;
		order.endTime = order.startTime;
		return order;
	}

	@Test
	public void orderGoesFromEstimateToCancel() {
		Order order = order("anna");
		new PagedSearchTask(order, null, TCP) {
			@Override public void onSuccess(SimulateReplayMessage m) { reply = m; }
			@Override public void onFailure(int status) { fail("estimate: " + status); }
		}.run();
		SimulateReplayMessage estimate = (SimulateReplayMessage) reply;
		assertEquals(1, estimate.status);
		assertTrue(estimate.price > 8 && estimate.distance > 0);
		assertTrue(estimate.detail.id != 0);

		new SearchTask(order, "anna", false, "+48 600 000 001", null, TCP) {
			@Override public void onSuccess(Ack a) { reply = a; }
			@Override public void onFailure(int status) { fail("add: " + status); }
		}.run();
		Ack ack = (Ack) reply;
		long id = ack.orderId;
		assertEquals(1, ack.status);
		assertEquals("+48 600 000 001", server.lastReceived(41).body.get("clientPhone"));

		new LongIdTask(id, null, TCP) {
			@Override public void onSuccess(Schedule s) { reply = s; }
		}.run();
		Schedule status = (Schedule) reply;
		assertEquals(1, status.count);
		assertEquals(2, status.status.code);
		assertEquals(estimate.detail.name, status.info.name);

		new ObjectTask(order, null, TCP) {
			@Override public void onSuccess(TimeSync t) { reply = t; }
			@Override public void onFailure(int s) { fail("last order: " + s); }
		}.run();
		assertEquals(2, ((TimeSync) reply).code);
		assertEquals(id, ((TimeSync) reply).orderId);

		new NameTask("anna", null, TCP) {
			@Override public void onSuccess(BatchResponse b) { reply = b; }
			@Override public void onFailure(int s) { fail("orders: " + s); }
		}.run();
		assertEquals(id, ((BatchResponse) reply).items.get(0).id);

		new IdTask(id, null, TCP) {
			@Override public void onSuccess(ErrorReply e) { reply = e; }
			@Override public void onFailure(int s) { fail("details: " + s); }
		}.run();
		assertEquals(1, ((ErrorReply) reply).code);
		assertEquals(2, ((ErrorReply) reply).details.status.code);

		for (int expected : new int[] {1, 2}) {
			new RangeTask(id, new StatusCode(9), null, TCP) {
				@Override public void onSuccess(IntMessage m) { reply = m; }
			}.run();
			assertEquals(expected, ((IntMessage) reply).value);
			assertEquals(9, server.stateOf(id));
		}
	}

	@Test
	public void discountKeysAndBills() {
		for (String key : new String[] {"SPRING10", "NOPE"}) {
			new ItemTask(key, null, TCP) {
				@Override public void onSuccess(TransferResult t) { reply = t; }
				@Override public void onFailure(int s) { fail("discount: " + s); }
			}.run();
			TransferResult result = (TransferResult) reply;
			assertEquals(key.equals("NOPE") ? 2 : 1, result.code);
			assertEquals(key.equals("NOPE") ? 0 : 10, result.detail.amount, 0);
		}

		long id = server.seedOrder("bea", 52.23, 21.01, 14);
		new LongIdTask(id, null, TCP) {
			@Override public void onSuccess(Schedule s) { reply = s; }
		}.run();
		assertEquals(6, ((Schedule) reply).status.code);
		AppConfig tcp = new AppConfig();
		tcp.message = "127.0.0.1";
		tcp.paymentMode = CompanyServer.TCP_PORT;
		AppConfig ws = new AppConfig();
		ws.message = "ws://127.0.0.1:" + CompanyServer.WS_PORT + "/";
		new ItemsBatchTask(new ArrayList<>(Arrays.asList(tcp, ws)), "bea", new Date(0), new Date(System.currentTimeMillis() + 86400000L), null) {
			@Override public void onComplete(ArrayList<BillDetails> bills) { reply = bills; }
		}.run();
		@SuppressWarnings("unchecked")
		ArrayList<BillDetails> bills = (ArrayList<BillDetails>) reply;
		assertEquals(1, bills.size());
		assertTrue(bills.get(0).billNumber.endsWith("/" + id));
		assertEquals("pln", bills.get(0).currency);
	}
}
