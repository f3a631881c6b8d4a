package requests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import app.protocol.message.Ack;
import app.protocol.message.ErrorReply;

import com.quanenor.tma.application.App;

import java.net.ServerSocket;

import net.melroro.ConnectionInfo;
import net.melroro.ServerConnection;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.company.CompanyServer;

/** The WebSocket transport, and the statuses a task gets when the reply is wrong or missing. */
@RunWith(RobolectricTestRunner.class)
public class CompanyConnectionTest {
	private static final ConnectionInfo WS = new ConnectionInfo("ws://127.0.0.1:" + CompanyServer.WS_PORT + "/", "", 0);

	private CompanyServer server;
	private Object reply;
	private int status;
	private final StringBuilder heard = new StringBuilder();
	private final ServerConnection.Listener listener = new ServerConnection.Listener() {
		@Override public void onProtocolError() { heard.append("protocol "); }
		@Override public void onFailure() { heard.append("failure "); }
	};

	@Before
	public void start() {
		server = CompanyServer.startDefault();
	}

	@Test
	public void orderIsAddedOverWebSocket() {
		new SearchTask(CompanyTasksTest.order("carl"), "carl", false, "", listener, WS) {
			@Override public void onSuccess(Ack a) { reply = a; }
			@Override public void onFailure(int s) { fail("add over ws: " + s); }
		}.run();
		assertEquals(1, ((Ack) reply).sequence);
		assertEquals(App.getInstance().getAppId(), server.lastReceived(41).appId);
	}

	@Test
	public void anotherHeaderVersionGivesStatus1AndAClosedPortStatus2() throws Exception {
		int closed;
		try (ServerSocket socket = new ServerSocket(0)) {
			closed = socket.getLocalPort();
		}
		Object[][] cases = {
				{CompanyTasksTest.TCP, 3, 1, "protocol "}, {WS, 5, 1, "protocol "},
				{new ConnectionInfo("", "127.0.0.1", closed), 4, 2, "failure "},
				{new ConnectionInfo("ws://127.0.0.1:" + closed + "/", "", 0), 4, 2, "failure "},
		};
		for (Object[] c : cases) {
			server.replyNextWithVersion((Integer) c[1]);
			heard.setLength(0);
			status = 0;
			new IdTask(1, listener, (ConnectionInfo) c[0]) {
				@Override public void onSuccess(ErrorReply e) { fail("reply accepted from " + c[0]); }
				@Override public void onFailure(int s) { status = s; }
			}.run();
			server.replyNextWithVersion(4);
			assertEquals(c[0].toString(), c[2], status);
			assertEquals(c[3], heard.toString());
		}
	}
}
