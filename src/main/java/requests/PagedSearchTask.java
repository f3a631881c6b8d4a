/*
 * Sends a LoginRequest over a new connection, carrying an order with selection type, taxi id,
 * discount and service fields. A SimulateReplayMessage reply goes to onSuccess; otherwise the
 * connection status goes to onFailure. The short constructor keeps the field defaults, while the
 * long one sets every field as given.
 */
package requests;

import android.text.TextUtils;

import net.melroro.ConnectionInfo;
import net.melroro.ServerConnection;
import app.protocol.message.LoginRequest;
import app.protocol.message.SimulateReplayMessage;
import app.protocol.model.Amount;
import app.protocol.model.Order;

public class PagedSearchTask implements java.lang.Runnable {
    private String serviceType;
    private final Order order;
    private int selectionType = 1;
    private int taxiId = 0;
    private String serviceDetails;
    /**
     * Starts as a fresh Amount, so the short constructor always sends a non-null discount.
     */
    private Amount discount = new Amount();
    private ServerConnection.Listener listener;
    private ConnectionInfo endpoint;

    /**
     * Leaves serviceType and serviceDetails null, so they are sent as empty strings, with
     * selectionType 1 and taxiId 0.
     */
    public PagedSearchTask(Order order, ServerConnection.Listener listener, ConnectionInfo endpoint) {
        this.order = order;
        this.endpoint = endpoint;
        this.listener = listener;
    }

    @Override
    public void run() {
        ServerConnection connection = new ServerConnection(endpoint, listener);
        LoginRequest message = new LoginRequest();
        message.order = order;
        message.selectionType = selectionType;
        message.taxiId = taxiId;
        // The discount may be null when set through the second constructor, which does not replace
        // null.
        message.discount = discount;
        // TextUtils.isEmpty treats null and "" alike, so in both cases these two fields go out as
        // "" and never as null.
        message.serviceType = TextUtils.isEmpty(serviceType)? "" : serviceType;
        message.serviceDetails = TextUtils.isEmpty(serviceDetails)? "" : serviceDetails;
        SimulateReplayMessage answer = (SimulateReplayMessage)connection.send(message);
        if (answer != null)
            onSuccess(answer);
        else
            onFailure(connection.getStatus());
    }

    public PagedSearchTask(Order order, int selectionType, int taxiId, Amount discount, String serviceType, String serviceDetails, ServerConnection.Listener listener, ConnectionInfo endpoint) {
        this.order = order;
        this.selectionType = selectionType;
        this.taxiId = taxiId;
        this.discount = discount;
        this.serviceType = serviceType;
        this.serviceDetails = serviceDetails;
        this.endpoint = endpoint;
        this.listener = listener;
    }

    /**
     * Unless overridden, both callbacks throw a NullPointerException when run reaches them.
     */
    public void onSuccess(SimulateReplayMessage ob) {
        throw null;
    }

    public void onFailure(int res) {
        throw null;
    }

}
