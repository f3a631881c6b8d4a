package requests;

import android.text.TextUtils;

import net.melroro.ConnectionInfo;
import net.melroro.ServerConnection;
import app.protocol.message.LoginRequest;
import app.protocol.message.SimulateReplayMessage;
import app.protocol.model.Amount;
import app.protocol.model.Order;

/**
 * Sends a paged request built from the stored fields and passes the reply on; both callbacks throw
 * unless overridden.
 */
public class PagedSearchTask implements java.lang.Runnable {
    private String term;
    private final Order item;
    private int page = 1;
    private int limit = 0;
    private String language;
    private Amount options = new Amount();
    private ServerConnection.Listener listener;
    private ConnectionInfo loader;

    /**
     * Leaves term and language null, so they are sent as empty strings, with page 1 and limit 0.
     */
    public PagedSearchTask(Order _item, ServerConnection.Listener _callback, ConnectionInfo _loader) {
        this.item = _item;
        this.loader = _loader;
        this.listener = _callback;
    }

    @Override
    public void run() {
        ServerConnection connection = new ServerConnection(loader, listener);
        LoginRequest message = new LoginRequest();
        message.device = item;
        message.clientVersion = page;
        message.protocolVersion = limit;
        // Options may be null when set through the second constructor, which does not replace
        // null.
        message.credentials = options;
        message.userName = TextUtils.isEmpty(term)? "" : term;
        message.password = TextUtils.isEmpty(language)? "" : language;
        SimulateReplayMessage answer = (SimulateReplayMessage)connection.send(message);
        if (answer != null)
            onSuccess(answer);
        else
            onFailure(connection.getStatus());
    }

    public PagedSearchTask(Order _item, int _page, int _limit, Amount _options, String _query, String _language, ServerConnection.Listener _callback, ConnectionInfo _loader) {
        this.item = _item;
        this.page = _page;
        this.limit = _limit;
        this.options = _options;
        this.term = _query;
        this.language = _language;
        this.loader = _loader;
        this.listener = _callback;
    }

    public void onSuccess(SimulateReplayMessage ob) {
        throw null;
    }

    public void onFailure(int res) {
        throw null;
    }

}
