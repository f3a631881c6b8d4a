/*
 * Sends one Reminder, built from the query and the two dates, to every configured endpoint in
 * turn. All returned orders are gathered into a single list for onComplete.
 */
package requests;

import java.util.ArrayList;

import net.melroro.ServerConnection;
import app.protocol.message.DetailList;
import app.protocol.message.Reminder;
import app.protocol.model.Order;
import app.model.AppConfig;

public class EntriesBatchTask implements java.lang.Runnable {

    private ArrayList<AppConfig> items = new ArrayList<AppConfig>();
    private Reminder request;
    private ServerConnection.Listener callback;

    public EntriesBatchTask(ArrayList<AppConfig> _items, String _query, java.util.Date _date, java.util.Date _due, ServerConnection.Listener _listener) {
        this.items = _items;
        this.request = new Reminder();
        request.title = _query;
        request.date = _date;
        request.due = _due;
        callback = _listener;
    }

    @Override
    public void run() {
        ArrayList<Order> result = new ArrayList<Order>();
        // Each config gets its own connection, and a null response is skipped. onComplete still
        // runs, with an empty list if every endpoint fails or items is empty.
        for (AppConfig config : items) {
            ServerConnection connection = new ServerConnection(config.getEndpoint(), callback);
            DetailList response = (DetailList)connection.send(request);
            if (response != null) {
                result.addAll(response.items);
            }
        }
        onComplete(result);
    }

    /**
     * Unless overridden, throw null raises a NullPointerException on the thread running run.
     */
    public void onComplete(ArrayList<Order> orders) {
        throw null;
    }
}
