/*
 * Sends an empty request over a new connection. The returned PointList goes to onSuccess, or the
 * connection status goes to onFailure when send yields null.
 */
package requests;

import net.melroro.ConnectionInfo;
import net.melroro.ServerConnection;
import app.protocol.message.EmptyResponse;
import app.protocol.message.PointList;

public class QueryTask implements java.lang.Runnable {

    /**
     * Protected, so subclasses can read or replace the listener and endpoint before run.
     */
    protected ServerConnection.Listener listener;
    protected ConnectionInfo endpoint;

    public QueryTask(ServerConnection.Listener _callback, ConnectionInfo _endpoint) {
        this.endpoint = _endpoint;
        this.listener = _callback;
    }

    @Override 
    public void run() {
        ServerConnection connection = new ServerConnection(endpoint, listener);
        EmptyResponse request = new EmptyResponse();
        PointList reply = (PointList)connection.send(request);
        if (reply != null)
            onSuccess(reply);
        else 
            onFailure(connection.getStatus());
    }

    /**
     * Both callbacks throw a NullPointerException unless overridden.
     */
    public void onSuccess(PointList list) {
        throw null;
    }

    public void onFailure(int reason) {
        throw null;
    }
}
