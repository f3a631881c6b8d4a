package app.protocol.message;

import app.protocol.model.StatusCode;

/**
 * Outgoing message, wire type 3: an order id followed by its new state.
 */
public class TimeMessage extends Message
{
    public long orderId;
    public StatusCode state;

    public TimeMessage() {
        orderId = 0;
        state = new StatusCode();
        type = 3;
    }

    @Override
    public PacketBuffer encode() {
        PacketBuffer buf = new PacketBuffer();
        buf.append(Message.writeLong(orderId));
        buf.append(Message.writeStatus(state));
        return buf;
    }
}
