/*
 * Synchronous WebSocket transport. Each send builds a new client, waits for it to open, sends one
 * framed request, waits for one binary reply and closes. connect, dispatch and receive share the
 * webSocket field and must run in that order, and send's finally block always disconnects. Each
 * wait is limited to 10 s. Timeouts and interrupts become protocol exceptions, which
 * ServerConnection reports through its listener.
 */
package net.melroro.websocket;

import android.util.Log;

import app.protocol.errors.ChecksumException;
import app.protocol.errors.MalformedDataException;
import app.protocol.errors.ProtocolException;
import app.protocol.errors.ShortBufferException;
import app.protocol.errors.TruncatedMessageException;
import app.protocol.errors.VersionException;
import app.protocol.message.Message;
import app.protocol.message.MessageFactory;
import app.protocol.message.PacketBuffer;
import net.melroro.Connection;
import net.melroro.ConnectionInfo;
import net.melroro.ssl.SslContextFactory;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;

public class WebSocketConnection implements Connection
{
    private WebSocketClient webSocket = null;
    private ConnectionInfo info = null;

    public WebSocketConnection(ConnectionInfo info) {
        this.info = info;
    }

    /**
     * A connect timeout or interrupt throws ShortBufferException, and a reply timeout or interrupt
     * throws VersionException. Because onError also releases the connect latch, a failed open can
     * still reach dispatch. The finally block closes the client on every path, including
     * exceptions thrown by receive.
     */
    public Message send(Message message) throws ShortBufferException, ChecksumException, VersionException, TruncatedMessageException, ProtocolException, MalformedDataException
    {
        Message response;

        CountDownLatch connectLatch = new CountDownLatch(1);
        try
        {
            connect(connectLatch);
            if (!connectLatch.await(10000, TimeUnit.MILLISECONDS))
            {
                throw new ShortBufferException();
            }

            try
            {
                CountDownLatch sendLatch = new CountDownLatch(1);
                boolean result = dispatch(message, sendLatch);

                if (!result)
                {
                    throw new ChecksumException();
                }
                else
                {
                    if (!sendLatch.await(10000, TimeUnit.MILLISECONDS))
                    {
                        throw new VersionException();
                    }
                    response =  receive();
                }
            }
            catch (InterruptedException e)
            {
                Log.e("WSSynchronousConnection","DoSend failed !");
                e.printStackTrace();
                throw new VersionException(); // błąd z połączeniem
            }
        }
        catch (InterruptedException e)
        {
            Log.e("WSSynchronousConnection","DoSend failed to connect!");
            e.printStackTrace();
            throw new ShortBufferException();
        }
        finally
        {
            disconnect();
        }

        return response;
    }

    public void connect(CountDownLatch latch)
    {
        Log.i("WSSynchronousConnection", "connect: " + info.toUri());
        webSocket = new WebSocketClient(info.toUri(), latch);

        if (!info.toUri().toString().startsWith("ws://"))
        {
            Log.i("WSSynchronousConnection", "connect: " + info.toUri() + " using SSL");

            SSLContext sslContext = SslContextFactory.getContext(2);
            if (sslContext != null)
            {
                webSocket.setSocketFactory(sslContext.getSocketFactory());
            }
        }

        webSocket.connect();
    }

    /**
     * Closes the client if one was created. send calls this in its finally block.
     */
    public void disconnect()
    {
        Log.i("WSSynchronousConnection", "disconnect");
        if (webSocket != null)
        {
            webSocket.close();
        }
    }

    /**
     * Zwraca odpowiedź serwera.
     * @return odpowiedź serwera
     */
    public Message receive() throws TruncatedMessageException, ProtocolException, MalformedDataException
    {
        // The response is null when an error released the latch without a reply. The first
        // pollByte then throws, and the catch turns that into MalformedDataException. The 4 length
        // bytes are skipped without being checked against the real size.
        PacketBuffer message = webSocket.getResponse(); // u nas tylko binarny Message

        try
        {
            // najpierw pomiń 4 bajty długości
            message.pollByte();
            message.pollByte();
            message.pollByte();
            message.pollByte();
        }
        catch (Exception e)
        {
            Log.e("WSSynchronousConnection", "onMessage failed to read data!");
            e.printStackTrace();
            throw new MalformedDataException();
        }

        // wiadomość powinna się zaczynać 2 bajtami "4", potem 1 bajtem typu.
        int version;
        int messageType;
        try {
            version = Message.readShort(message);
            messageType = message.pollByte();
        } catch (MalformedDataException e) {
            throw new TruncatedMessageException(); // za krótka, nie ma wersji + typu
        }

        // As in SocketConnection, a too-short header or any version other than 4 gives
        // TruncatedMessageException, and the bytes after the type go to MessageFactory. Nothing is
        // closed here, because send disconnects.
        if (version != 4) {
            throw new TruncatedMessageException();
        }

        try {
            return MessageFactory.getInstance().createMessage(messageType, message);
        } catch (ProtocolException e1) {
            // propaguj !
            throw e1;
        } catch (MalformedDataException e2) {
            // propaguj !
            throw e2;
        }
    }

    /**
     * Passes the fresh latch to the client, which installs it before sending.
     */
    public boolean dispatch(Message request, CountDownLatch latch)
    {
        return webSocket.sendRequest(request, latch);
    }
}
