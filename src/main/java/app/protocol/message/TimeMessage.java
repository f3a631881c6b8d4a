package app.protocol.message;

import app.protocol.model.StatusCode;

/**
 * Outgoing message, wire type 3: a timestamp followed by options.
 */
public class TimeMessage extends Message
{
    public long timestamp;
    public StatusCode options;

    public TimeMessage() {
        timestamp = 0;
        options = new StatusCode();
        type = 3;
    }

    @Override
    public PacketBuffer encode() {
        PacketBuffer buf = new PacketBuffer();
        buf.append(Message.writeLong(timestamp));
        buf.append(Message.writeStatus(options));
        return buf;
    }
}
