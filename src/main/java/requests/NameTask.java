/*
 * Wraps the given string in a TextMessage and sends it over a new connection to the endpoint. A
 * BatchResponse goes to onSuccess; when send returns null, the connection status goes to
 * onFailure.
 */
package requests;

import net.melroro.ConnectionInfo;
import net.melroro.ServerConnection;
import app.protocol.message.BatchResponse;
import app.protocol.message.TextMessage;

public class NameTask implements java.lang.Runnable {
    private final String name;
    private ServerConnection.Listener listener;
    private ConnectionInfo endpoint;

    public NameTask(String _string, ServerConnection.Listener _callback, ConnectionInfo _endpoint) {
        this.name = _string;
        this.endpoint = _endpoint;
        this.listener = _callback;
    }

    @Override
    public void run() {
        ServerConnection connection = new ServerConnection(endpoint, listener);
        TextMessage command = new TextMessage();
        command.text = name;
        BatchResponse reply = (BatchResponse)connection.send(command);
        if (reply != null)
            onSuccess(reply);
        else
            onFailure(connection.getStatus());
    }

    /**
     * Both callbacks throw a NullPointerException unless a subclass overrides them.
     */
    public void onSuccess(BatchResponse message) {
        throw null;
    }

    public void onFailure(int reason) {
        throw null;
    }
}
