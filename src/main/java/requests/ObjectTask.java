/*
 * Sends the order as the payload of a RawPayload message. The TimeSync reply goes to onSuccess, or
 * the connection status goes to onFailure if send returns null.
 */
package requests;

import net.melroro.ConnectionInfo;
import net.melroro.ServerConnection;
import app.protocol.message.RawPayload;
import app.protocol.message.TimeSync;
import app.protocol.model.Order;

public class ObjectTask implements java.lang.Runnable {
    protected Order item;
    private ServerConnection.Listener listener;
    private ConnectionInfo endpoint;

    public ObjectTask(Order _object, ServerConnection.Listener _callback, ConnectionInfo _endpoint) {
        this.item = _object;
        this.endpoint = _endpoint;
        this.listener = _callback;
    }

    @Override
    public void run() {
        ServerConnection connection = new ServerConnection(endpoint, listener);
        RawPayload payload = new RawPayload();
        payload.payload = item;
        TimeSync reply = (TimeSync)connection.send(payload);
        if (reply != null)
            onSuccess(reply);
        else
            onFailure(connection.getStatus());
    }

    /**
     * Each callback throws a NullPointerException unless overridden, and both run on the thread
     * that calls run.
     */
    public void onSuccess(TimeSync message) {
        throw null;
    }

    public void onFailure(int reason) {
        throw null;
    }
}
