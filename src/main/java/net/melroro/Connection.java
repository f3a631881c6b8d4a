package net.melroro;

import app.protocol.errors.ChecksumException;
import app.protocol.errors.MalformedDataException;
import app.protocol.errors.ProtocolException;
import app.protocol.errors.ShortBufferException;
import app.protocol.errors.TruncatedMessageException;
import app.protocol.errors.VersionException;
import app.protocol.message.Message;

/**
 * Synchronous request and reply: each call sends one message and returns one reply or null.
 * Transport failures are reported through the declared protocol exceptions.
 */
public interface Connection
{
    /**
     * Wyślij żądanie do serwera korzystając z danego protokołu (gniazdo, websocket).
     * @param message - żądanie
     * @return odpowiedź serwera lub null
     * @throws ShortBufferException
     * @throws ChecksumException
     * @throws VersionException
     * @throws TruncatedMessageException
     * @throws ProtocolException
     * @throws MalformedDataException
     */
    Message send(Message message) throws ShortBufferException, ChecksumException, VersionException, TruncatedMessageException, ProtocolException, MalformedDataException;
}
