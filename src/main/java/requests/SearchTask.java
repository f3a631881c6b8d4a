package requests;

import android.text.TextUtils;

import net.melroro.ConnectionInfo;
import net.melroro.ServerConnection;
import app.protocol.message.AccountInfo;
import app.protocol.message.Ack;
import app.protocol.model.Amount;
import app.protocol.model.Order;

/**
 * Sends one search request and reports the reply through onSuccess or onFailure, which subclasses
 * must override because the defaults throw.
 */
public class SearchTask implements java.lang.Runnable {
    private String query;
    private final Order target;
    private int page = 1;
    private int offset = 0;
    private double radius = 0.0;
    private boolean nearby = false;
    private Amount options = new Amount();
    private String language = "";
    private String sortKey;
    private String filter;
    private ServerConnection.Listener callback;
    private ConnectionInfo loader;

    /**
     * Null query and language become empty strings; sort and filter stay unset and are sent as
     * empty.
     */
    public SearchTask(Order _item, String _query, boolean _nearby, String _language, ServerConnection.Listener _listener, ConnectionInfo _target) {
        this.target = _item;
        this.query = _query == null? "" : _query;
        this.nearby = _nearby;
        this.loader = _target;
        this.callback = _listener;
        this.language = _language == null? "" : _language;
    }

    @Override
    public void run() {
        ServerConnection server = new ServerConnection(loader, callback);
        AccountInfo message = new AccountInfo();
        message.summary = target;
        message.token = query;
        message.level = page;
        message.score = offset;
        message.balance = radius;
        message.active = nearby;
        message.address = options;
        message.phone = language;
        message.nickname = TextUtils.isEmpty(sortKey)? "" : sortKey;
        message.email = TextUtils.isEmpty(filter)? "" : filter;
        // A null reply, whether from failure or a different reply type, goes to onFailure with the
        // connection status.
        Ack answer = (Ack)server.send(message);
        if (answer != null)
            onSuccess(answer);
        else
            onFailure(server.getStatus());
    }

    /**
     * Null options become a fresh Amount; language is not set here and stays empty.
     */
    public SearchTask(Order _item, String _query, int _page, int _offset, double _radius, boolean _nearby, Amount _options, String _sort, String _filter, ServerConnection.Listener _listener, ConnectionInfo _target) {
        this.target = _item;
        this.query = _query == null? "" : _query;
        this.nearby = _nearby;
        this.page = _page;
        this.offset = _offset;
        this.radius = _radius;
        this.loader = _target;
        this.callback = _listener;
        this.options = _options == null? new Amount() : _options;
        this.sortKey = _sort;
        this.filter = _filter;
    }

    public void onSuccess(Ack ob) {
        throw null;
    }

    public void onFailure(int res) {
        throw null;
    }
}
