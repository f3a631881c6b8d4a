package app.protocol.message;

import app.protocol.errors.MalformedDataException;

/**
 * Inbound message of type 15: a short code, then an order id.
 */
public class TimeSync extends Message {
  public int code = 0;
  public long orderId = 0;

  public TimeSync() {
    type = 15;
  }

  @Override
  public void decode(PacketBuffer packetBuffer) throws MalformedDataException {
    code = Message.readShort(packetBuffer);
    orderId = Message.readLong(packetBuffer);
  }
}
