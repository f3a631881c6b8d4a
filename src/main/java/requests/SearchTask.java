/*
 * Builds an AccountInfo message from an order plus user, price, discount, phone and service
 * fields, and sends it over a new connection. An Ack goes to onSuccess, or the connection status
 * goes to onFailure when send returns null. The short constructor leaves order type 1, taxi id 0,
 * price 0.0 and a fresh discount in place, while the long one sets those from its arguments.
 */
package requests;

import android.text.TextUtils;

import net.melroro.ConnectionInfo;
import net.melroro.ServerConnection;
import app.protocol.message.AccountInfo;
import app.protocol.message.Ack;
import app.protocol.model.Amount;
import app.protocol.model.Order;

public class SearchTask implements java.lang.Runnable {
    /**
     * Never null after either constructor, since both turn a null user into "".
     */
    private String user;
    private final Order order;
    private int orderType = 1;
    private int taxiId = 0;
    private double price = 0.0;
    private boolean airportFlag = false;
    private Amount discount = new Amount();
    private String clientPhone = "";
    private String serviceType;
    private String serviceDetails;
    private ServerConnection.Listener callback;
    private ConnectionInfo endpoint;

    /**
     * Null user and clientPhone become empty strings; serviceType and serviceDetails stay unset and
     * are sent as empty.
     */
    public SearchTask(Order order, String user, boolean airportFlag, String clientPhone, ServerConnection.Listener listener, ConnectionInfo endpoint) {
        this.order = order;
        this.user = user == null? "" : user;
        this.airportFlag = airportFlag;
        this.endpoint = endpoint;
        this.callback = listener;
        this.clientPhone = clientPhone == null? "" : clientPhone;
    }

    @Override
    public void run() {
        ServerConnection server = new ServerConnection(endpoint, callback);
        AccountInfo message = new AccountInfo();
        message.order = order;
        message.user = user;
        message.orderType = orderType;
        message.taxiId = taxiId;
        message.price = price;
        message.airportFlag = airportFlag;
        message.discount = discount;
        message.clientPhone = clientPhone;
        // TextUtils.isEmpty covers both null and "", so either one reaches the server as "".
        message.serviceType = TextUtils.isEmpty(serviceType)? "" : serviceType;
        message.serviceDetails = TextUtils.isEmpty(serviceDetails)? "" : serviceDetails;
        // The cast throws a ClassCastException if the reply is not an Ack.
        Ack answer = (Ack)server.send(message);
        if (answer != null)
            onSuccess(answer);
        else
            onFailure(server.getStatus());
    }

    /**
     * A null discount becomes a fresh Amount; clientPhone is not set here and stays empty.
     */
    public SearchTask(Order order, String user, int orderType, int taxiId, double price, boolean airportFlag, Amount discount, String serviceType, String serviceDetails, ServerConnection.Listener listener, ConnectionInfo endpoint) {
        this.order = order;
        this.user = user == null? "" : user;
        this.airportFlag = airportFlag;
        this.orderType = orderType;
        this.taxiId = taxiId;
        this.price = price;
        this.endpoint = endpoint;
        this.callback = listener;
        this.discount = discount == null? new Amount() : discount;
        this.serviceType = serviceType;
        this.serviceDetails = serviceDetails;
    }

    /**
     * Both callbacks throw a NullPointerException unless a subclass overrides them.
     */
    public void onSuccess(Ack ob) {
        throw null;
    }

    public void onFailure(int res) {
        throw null;
    }
}
