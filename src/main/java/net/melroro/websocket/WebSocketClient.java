/*
 * Turns library callbacks into latch releases so that a caller thread can wait synchronously. The
 * latch given at construction is released on open. sendRequest swaps in a second latch, which the
 * first binary reply or an error releases. The reply bytes are kept for getResponse.
 */
package net.melroro.websocket;

import android.os.Build;
import android.util.Log;

import com.quanenor.tma.application.App;

import app.protocol.message.Message;
import app.protocol.message.PacketBuffer;

import org.java_websocket.handshake.ServerHandshake;

import java.net.URI;
import java.nio.ByteBuffer;
import java.util.concurrent.CountDownLatch;

import javax.net.ssl.SSLParameters;

public class WebSocketClient extends org.java_websocket.client.WebSocketClient
{
    private PacketBuffer response;
    private CountDownLatch latch;

    public WebSocketClient(URI serverUri, org.java_websocket.drafts.Draft draft, CountDownLatch latch) {
        super(serverUri, draft);
        Log.i("WSClient","URI: " + serverUri.toString());

        this.latch = latch;
    }

    public WebSocketClient(URI serverUri, CountDownLatch latch) {
        this(serverUri, new org.java_websocket.drafts.Draft_6455(), latch);
    }

    @Override
    public void onOpen(ServerHandshake handshakedata)
    {
        Log.i("WSClient", "onOpen: " + getURI().toString());
        latch.countDown();
    }

    /**
     * Text frames are only logged and release no latch, so a caller waiting for a text reply times
     * out.
     */
    @Override
    public void onMessage(final String message)
    {
        Log.w("WSClient", "TEXT message: " + message);
    }

    /**
     * Uses the same framing as SocketConnection: length, version 4, type and app ID ahead of the
     * payload. The length is prepended last so that it covers the header and itself.
     */
    private static void writeHeader(PacketBuffer data, int msgType)
    {
        // To jest nagłówek
        PacketBuffer b = new PacketBuffer();
        b.append(Message.writeShort(4)); // wersja = 4 protokołu nagłówka
        b.append(Message.writeByte(msgType)); // typ wiadomości
        b.append(Message.writeShort(App.getInstance().getAppId())); // ID programu

        // doklejam nagłówek
        data.prepend(b);

        // długość (i prepend _to_ musi być ostatnie !)
        data.prepend(Message.writeInt(data.size() + 4));
    }

    /**
     * Wraps the whole backing array of the buffer, not just the bytes between position and limit,
     * then releases the latch.
     */
    @Override
    public void onMessage(ByteBuffer blob)
    {
        response = new PacketBuffer(blob.array());
        latch.countDown();
    }

    @Override
    public void onError(final Exception e)
    {
        Log.e("WSClient", "onError:" + e.toString());
        latch.countDown();
    }

    @Override
    public void onClose(final int code, final String reason, final boolean remote)
    {
        Log.w("WSClient", "onClose with exit code " + code + " additional info: " + reason);
    }

    /**
     * From API level N (24), the handshake also checks the server hostname against the
     * certificate, the same way HTTPS does.
     */
    @Override
    public void onSetSSLParameters(SSLParameters sslParameters)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        {
            // Set the SSLParameters endpoint identification algorithm
            sslParameters.setEndpointIdentificationAlgorithm("HTTPS");
        }
    }

    public PacketBuffer getResponse() {
        return response;
    }

    /**
     * Installs the new latch before sending, so that the reply's countDown releases this caller.
     * Always returns true.
     */
    public boolean sendRequest(Message request, CountDownLatch latch)
    {
        this.latch = latch;
        PacketBuffer data = request.encode();
        writeHeader(data, request.getType());
        send(data.toByteArray());
        return true;
    }
}
