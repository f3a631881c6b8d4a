package net.melroro.websocket;

import android.os.Build;
import android.util.Log;

import com.quanenor.tma.application.App;

import app.protocol.message.Message;
import app.protocol.message.PacketBuffer;

import i.a.l.h_2;

import java.net.URI;
import java.nio.ByteBuffer;
import java.util.concurrent.CountDownLatch;

import javax.net.ssl.SSLParameters;

public class WebSocketClient extends i.a.f.b_2
{
    private PacketBuffer response;
    private CountDownLatch latch;

    public WebSocketClient(URI serverUri, i.a.g.a draft, CountDownLatch latch) {
        super(serverUri, draft);
        Log.i("WSClient","URI: " + serverUri.toString());

        this.latch = latch;
    }

    public WebSocketClient(URI serverUri, CountDownLatch latch) {
        this(serverUri, new i.a.g.b_2(), latch);
    }

    @Override
    public void V(h_2 handshakedata)
    {
        Log.i("WSClient", "onOpen: " + K().c().toString());
        latch.countDown();
    }

    @Override
    public void T(final String message)
    {
        Log.w("WSClient", "TEXT message: " + message);
    }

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

    @Override
    public void U(ByteBuffer blob)
    {
        response = new PacketBuffer(blob.array());
        latch.countDown();
    }

    @Override
    public void S(final Exception e)
    {
        Log.e("WSClient", "onError:" + e.toString());
        latch.countDown();
    }

    @Override
    public void P(final int code, final String reason, final boolean remote)
    {
        Log.w("WSClient", "onClose with exit code " + code + " additional info: " + reason);
    }

    @Override
    public void W(SSLParameters sslParameters)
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

    public boolean sendRequest(Message request, CountDownLatch latch)
    {
        this.latch = latch;
        PacketBuffer data = request.encode();
        writeHeader(data, request.getType());
        X(data.toByteArray());
        return true;
    }
}
