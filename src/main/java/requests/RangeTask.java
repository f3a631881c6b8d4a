/*
 * Sends a TimeMessage holding an order id and a StatusCode state. An IntMessage reply goes to
 * onSuccess, or the connection status goes to onFailure when send returns null.
 */
package requests;

import net.melroro.ConnectionInfo;
import net.melroro.ServerConnection;
import app.protocol.message.IntMessage;
import app.protocol.message.TimeMessage;
import app.protocol.model.StatusCode;

public class RangeTask implements java.lang.Runnable {
    protected long id;
    protected StatusCode item;
    private ServerConnection.Listener listener;
    private ConnectionInfo endpoint;

    public RangeTask(long _id, StatusCode _object, ServerConnection.Listener _callback, ConnectionInfo _endpoint) {
        this.item = _object;
        this.id = _id;
        this.endpoint = _endpoint;
        this.listener = _callback;
    }

    @Override
    public void run() {
        ServerConnection connection = new ServerConnection(endpoint, listener);
        TimeMessage request = new TimeMessage();
        request.orderId = id;
        request.state = item;
        IntMessage reply = (IntMessage)connection.send(request);
        if (reply != null)
            onSuccess(reply);
        else
            onFailure(connection.getStatus());
    }

    /**
     * onSuccess throws a NullPointerException unless overridden.
     */
    public void onSuccess(IntMessage message) {
        throw null;
    }

    /**
     * Empty, so a failed send is dropped silently unless a subclass overrides this.
     */
    public void onFailure(int reason) {}
}
