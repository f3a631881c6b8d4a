package requests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import app.protocol.message.Ack;
import app.protocol.message.ErrorReply;
import app.protocol.message.IntMessage;
import app.protocol.model.StatusCode;

import com.quanenor.tma.application.App;

import java.io.DataInputStream;
import java.net.ServerSocket;
import java.net.Socket;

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
		assertEquals(1, ((Ack) reply).status);
		assertEquals(App.getInstance().getAppId(), server.lastReceived(41).appId);
	}

	@Test
	public void aReplyCutShortAfterItsHeaderIsAFailure() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			new Thread(() -> {
				try (Socket s = socket.accept()) {
					DataInputStream in = new DataInputStream(s.getInputStream());
					in.readFully(new byte[in.readInt() - 4]);
					s.getOutputStream().write(new byte[] {0, 0, 0, 9, 0, 4, 4}); // type 4, its 2 bytes never come
				} catch (Exception e) {
				}
			}).start();
			new RangeTask(1, new StatusCode(9), listener, new ConnectionInfo("", "127.0.0.1", socket.getLocalPort())) {
				@Override public void onSuccess(IntMessage m) { fail("read as " + m.value); }
				@Override public void onFailure(int s) { status = s; }
			}.run();
		}
		assertEquals(2, status);
	}

	@Test
	public void aWebSocketIsClosedWhenItsReplyIsRefused() throws Exception {
		server.replyNextWithVersion(5);
		new IdTask(1, listener, WS) {
			@Override public void onSuccess(ErrorReply e) { fail("reply accepted"); }
			@Override public void onFailure(int s) { status = s; }
		}.run();
		for (int k = 0; k < 50 && server.openWebSockets() > 0; k++)
			Thread.sleep(100);
		assertEquals(0, server.openWebSockets());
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
