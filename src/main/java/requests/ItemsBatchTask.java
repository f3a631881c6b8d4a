/*
 * Sends the same ScheduledEvent, titled with the query and spanning the two dates, to every
 * configured endpoint. All returned BillDetails entries are collected for onComplete.
 */
package requests;

import java.util.ArrayList;

import net.melroro.ServerConnection;
import app.protocol.message.EntryList;
import app.protocol.message.ScheduledEvent;
import app.protocol.model.BillDetails;
import app.model.AppConfig;

public class ItemsBatchTask implements java.lang.Runnable {

    /**
     * The constructor replaces this with the caller's list, so run iterates that list itself.
     */
    private ArrayList<AppConfig> items = new ArrayList<AppConfig>();
    private ScheduledEvent request;
    private ServerConnection.Listener callback;

    public ItemsBatchTask(ArrayList<AppConfig> _items, String _query, java.util.Date _date, java.util.Date _due, ServerConnection.Listener _listener) {
        this.items = _items;
        this.request = new ScheduledEvent();
        request.title = _query;
        request.startTime = _date;
        request.endTime = _due;
        callback = _listener;
    }

    @Override
    public void run() {
        ArrayList<BillDetails> result = new ArrayList<BillDetails>();
        for (AppConfig config : items) {
            ServerConnection connection = new ServerConnection(config.getEndpoint(), callback);
            EntryList response = (EntryList)connection.send(request);
            // Endpoints that return null add nothing. Results keep config order, and onComplete
            // gets an empty list when no endpoint answers.
            if (response != null) {
                result.addAll(response.entries);
            }
        }
        onComplete(result);
    }

    public void onComplete(ArrayList<BillDetails> orders) {
        throw null;
    }
}
