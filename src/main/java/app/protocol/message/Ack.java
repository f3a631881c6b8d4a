/*
 * Decodes inbound type 2 as an unsigned short status and an eight-byte order id, then reads a
 * trailing string only to consume it.
 */
package app.protocol.message;

import app.protocol.errors.MalformedDataException;

public class Ack extends Message {
  public int status = 0;
  public long orderId = 0;

  public Ack() {
    type = 2;
  }

  @Override
  public void decode(PacketBuffer packetBuffer) throws MalformedDataException {
    status = Message.readShort(packetBuffer);
    orderId = Message.readLong(packetBuffer);
    Message.readString(packetBuffer);
  }
}
