/*
 * Synchronous TCP transport that opens a new socket for each request, writes one framed message,
 * reads one framed reply and closes. send runs open, writeMessage and readMessage in that order.
 * The socket and its streams are shared fields, set by open and released by close. A connect
 * failure maps to ShortBufferException and a write failure to ChecksumException. A read failure or
 * timeout maps to VersionException, and a bad reply header to TruncatedMessageException.
 */
package net.melroro.socket;

import com.quanenor.tma.application.App;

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

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Klient komunikuje się z serwerem korzystając z gniazda. Oferuje połączenie synchroniczne !
 */

public class SocketConnection implements Connection {

    private Socket socket;
    private ConnectionInfo info;
    private InputStream input;
    private OutputStream output;

    public SocketConnection(ConnectionInfo i) {
        info = i;
    }

    /**
     * Builds the frame as a length int, then version 4, type, app ID and the payload. The length
     * is prepended last, so data.size() already counts the header, and the +4 counts the length
     * field itself. For example, a 10-byte payload grows to 15 bytes and gets a length of 19,
     * which matches the 19 bytes written.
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
     * Closes input, output and socket in that order. An IOException skips whatever is left and
     * returns false.
     */
    private boolean close()
    {
        boolean result = true;

        try
        {
            if (input != null)
                input.close();

            if (output != null)
                output.close();

            if (socket != null)
                socket.close();
        }
        catch (IOException e)
        {
            result = false;
        }

        return result;
    }

    /**
     * Gives up on connect after 10 s. Every blocking read in readMessage is limited to 15 s. A
     * lookup or connect failure returns false.
     */
    private boolean open()
    {
        boolean result = true;

        try
        {
            InetAddress serverAddr = InetAddress.getByName(info.getHost());
            InetSocketAddress sockaddr = new InetSocketAddress(serverAddr, info.getPort());
            socket = new Socket();
            socket.setSoTimeout(15000);
            socket.connect(sockaddr, 10000);
            output = socket.getOutputStream();
            input = socket.getInputStream();
        }
        catch (IOException e)
        {
            result = false;
        }

        return result;
    }

    /**
     * Reads the 4-byte length, then exactly length minus 4 bytes, one at a time. End of stream, or
     * the 15 s read timeout, closes the socket and throws VersionException. The first 2 bytes read
     * must be version 4 and the next byte the type; anything shorter, or any other version, throws
     * TruncatedMessageException.
     */
    private Message readMessage() throws ProtocolException, MalformedDataException, VersionException, TruncatedMessageException
    {
        if (input == null)
            return null;

        PacketBuffer message = new PacketBuffer();

        try
        {
            // najpierw przeczytaj 4 bajty
            PacketBuffer chunk = new PacketBuffer();
            chunk.writeByte(input.read());
            chunk.writeByte(input.read());
            chunk.writeByte(input.read());
            chunk.writeByte(input.read());
            // i z tego wyliczy ilość bajtów
            int remaining = Message.readInt(chunk) - 4;

            int byteRead = 0;
            while (byteRead < remaining) {
                int b = input.read();
                if (b == -1)
                    throw new EOFException();
                message.writeByte(b);
                byteRead++;
            }
        }
        catch (IOException e)
        {
            close();
            throw new VersionException();
        }

        // wiadomość powinna się zaczynać 2 bajtami "4", potem 1 bajtem typu.
        int version;
        int messageType;
        try {
            version = Message.readShort(message);
            messageType = message.pollByte();
        } catch (MalformedDataException e) {
            close();
            throw new TruncatedMessageException(); // za krótka, nie ma wersji + typu
        }

        if (version != 4) {
            close();
            throw new TruncatedMessageException();
        }

        Message msg = null;
        // Factory errors close the socket before being rethrown, because send only closes after
        // readMessage returns normally. The rest of the buffer, after the type byte, is handed to
        // the factory.
        try {
            msg = MessageFactory.getInstance().createMessage(messageType, message);
        } catch (ProtocolException e1) {
            // propaguj ! będzie złapane niżej
            close();
            throw e1;
        } catch (MalformedDataException e1) {
            // propaguj ! będzie złapane niżej
            close();
            throw e1;
        }

        return msg;
    }

    /**
     * Frames the message before checking the stream. Returns false instead of throwing when there
     * is no stream or the write fails.
     */
    private boolean writeMessage(Message message) {
        PacketBuffer data = message.encode();
        writeHeader(data, message.getType());

        if(output == null)
            return false;

        try {
            output.write(data.toByteArray());
            output.flush();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Each call is a full cycle of connect, write, read and close, and exceptions from readMessage
     * arrive with the socket already closed.
     */
    public Message send(Message message) throws ShortBufferException, ChecksumException, VersionException, TruncatedMessageException, ProtocolException, MalformedDataException
    {
        Message response;

        if (!open()) {
            close();
            throw new ShortBufferException();
        }

        if (!writeMessage(message)) {
            close();
            throw new ChecksumException();
        }

        response = readMessage();

        close();

        return response;
    }
}
