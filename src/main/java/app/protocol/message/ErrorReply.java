/*
 * Decodes type 6 as an unsigned short code followed by one full order, which replaces the default
 * order held in details.
 */
package app.protocol.message;

import app.protocol.errors.MalformedDataException;
import app.protocol.model.Order;

/**
 * Inbound message of type 6: short code plus an order.
 */
public class ErrorReply extends Message {
  public int code = 0;
  public Order details = new Order();

  public ErrorReply() {
    type = 6;
  }

  @Override
  public void decode(PacketBuffer packetBuffer) throws MalformedDataException {
    code = Message.readShort(packetBuffer);
    details = Message.readOrder(packetBuffer);
  }
}
