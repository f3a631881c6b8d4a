package app.protocol.message;

/**
 * Outbound message of type 5 carrying one order id.
 */
public class Ping extends Message {
  public long orderId = 0;

  public Ping() {
    type = 5;
  }

  @Override
  public PacketBuffer encode() {
    PacketBuffer packetBuffer = new PacketBuffer();
    packetBuffer.append(Message.writeLong(orderId));
    return packetBuffer;
  }
}
