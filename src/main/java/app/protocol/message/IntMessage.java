/*
 * Holds one integer decoded from a buffer by Message.readShort; the constructor sets wire type 4,
 * the code MessageFactory maps to this class.
 */
package app.protocol.message;

import app.protocol.errors.MalformedDataException;

public class IntMessage extends Message
{
    public int value;

    public IntMessage() {
        value = 0;
        type = 4;
    }

    @Override
    public void decode(PacketBuffer buffer) throws MalformedDataException {
        value = Message.readShort(buffer);
    }
}
