/*
 * Sends a Pong carrying the id and hands a Schedule reply to onSuccess. When send returns null,
 * the connection status goes to onFailure.
 */
package requests;

import net.melroro.ConnectionInfo;
import net.melroro.ServerConnection;
import app.protocol.message.Pong;
import app.protocol.message.Schedule;

public class LongIdTask implements java.lang.Runnable {
    protected long id;
    private ServerConnection.Listener listener;
    private ConnectionInfo endpoint;

    public LongIdTask(long _id, ServerConnection.Listener _callback, ConnectionInfo _endpoint) {
        this.id = _id;
        this.endpoint = _endpoint;
        this.listener = _callback;
    }

    @Override
    public void run() {
        ServerConnection connection = new ServerConnection(endpoint, listener);
        Pong pong = new Pong();
        pong.orderId = id;
        Schedule reply = (Schedule)connection.send(pong);
        if (reply != null)
            onSuccess(reply);
        else
            onFailure(connection.getStatus());
    }

    public void onSuccess(Schedule message) {
        throw null;
    }

    /**
     * Empty, so failures are ignored unless a subclass overrides this. onSuccess, by contrast,
     * throws a NullPointerException if not overridden.
     */
    public void onFailure(int reason) {}
}
