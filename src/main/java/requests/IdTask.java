/*
 * Sends a Ping carrying the id over a new connection. An ErrorReply goes to onSuccess; when send
 * returns null, the connection status goes to onFailure.
 */
package requests;

import net.melroro.ConnectionInfo;
import net.melroro.ServerConnection;
import app.protocol.message.ErrorReply;
import app.protocol.message.Ping;

public class IdTask implements java.lang.Runnable {
    private long id;
    private ServerConnection.Listener listener;
    private ConnectionInfo endpoint;

    public IdTask(long _value, ServerConnection.Listener _callback, ConnectionInfo _endpoint) {
        this.id = _value;
        this.endpoint = _endpoint;
        this.listener = _callback;
    }

    @Override
    public void run() {
        ServerConnection connection = new ServerConnection(endpoint, listener);
        Ping ping = new Ping();
        ping.orderId = id;
        ErrorReply reply = (ErrorReply)connection.send(ping);
        if (reply != null)
            onSuccess(reply);
        else
            onFailure(connection.getStatus());
    }

    /**
     * Both callbacks run on the thread that calls run, and each throws a NullPointerException
     * unless overridden.
     */
    public void onSuccess(ErrorReply message) {
        throw null;
    }

    public void onFailure(int reason) {
        throw null;
    }
}
