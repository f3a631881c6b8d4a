/*
 * Sends one request per call over a transport chosen at that moment and reports failures through
 * an optional listener. Each send first replaces the connection: a socket connection when the
 * WebSocket address is empty, otherwise a WebSocket connection. The NullConnection default is
 * therefore replaced before any send uses it. status keeps the outcome of the last send for
 * getStatus.
 */
package net.melroro;

import android.util.Log;

import app.protocol.errors.TruncatedMessageException;
import app.protocol.message.Message;
import net.melroro.socket.SocketConnection;
import net.melroro.websocket.WebSocketConnection;

public class ServerConnection
{
    private Connection connection = new NullConnection();
    ConnectionInfo info;
    private Listener listener;
    private int status;

    public ServerConnection(ConnectionInfo info, Listener listener) {
        this.info = info;
        this.listener = listener;
    }

    private void chooseConnection()
    {
        Log.d("ServerConnection", "connectToServer");

        if (info.getWsAddress().isEmpty())
        {
            connection = new SocketConnection(info);
        }
        else
        {
            connection = new WebSocketConnection(info);
        }
    }

    /**
     * Returns the reply, or null after any exception. Status is 0 on success and 1 for
     * TruncatedMessageException, which also calls onProtocolError. It is 2 for any other
     * exception, which calls onFailure. The truncated catch has to come before the general one, or
     * that case would be lost.
     */
    public Message send(Message request)
    {
        chooseConnection();
        Message response = null;

        try
        {
            response = connection.send(request);
            status = 0;
        }
        catch (TruncatedMessageException e)
        {
            e.printStackTrace();
            status = 1;
            if (listener != null)
            {
                listener.onProtocolError();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            status = 2;
            if (listener != null)
            {
                listener.onFailure();
            }
        }

        return response;
    }

    public interface Listener
    {
        void onProtocolError();
        void onFailure();
    }

    public int getStatus() {
        return status;
    }
}
