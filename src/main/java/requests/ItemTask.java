/*
 * Sends a Notice whose text is the item id. The TransferResult goes to onSuccess, or the
 * connection status goes to onFailure when send returns null.
 */
package requests;

import net.melroro.ConnectionInfo;
import net.melroro.ServerConnection;
import app.protocol.message.Notice;
import app.protocol.message.TransferResult;

public class ItemTask implements java.lang.Runnable {
    protected String itemId;
    private ServerConnection.Listener listener;
    private ConnectionInfo endpoint;

    public ItemTask(String _id, ServerConnection.Listener _callback, ConnectionInfo _endpoint) {
        this.itemId = _id;
        this.endpoint = _endpoint;
        this.listener = _callback;
    }

    @Override
    public void run() {
        ServerConnection connection = new ServerConnection(endpoint, listener);
        Notice notification = new Notice();
        notification.text = itemId;
        // The cast throws a ClassCastException if the server answers with another message type.
        TransferResult result = (TransferResult)connection.send(notification);
        if (result != null)
            onSuccess(result);
        else
            onFailure(connection.getStatus());
    }

    /**
     * Unless overridden, each callback throws a NullPointerException.
     */
    public void onSuccess(TransferResult result) {
        throw null;
    }

    public void onFailure(int reason) {
        throw null;
    }
}
