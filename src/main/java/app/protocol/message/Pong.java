package app.protocol.message;

/**
 * Outbound message of type 44 carrying one order id, like Ping.
 */
public class Pong extends Message {
  public long orderId = 0;

  public Pong() {
    type = 44;
  }

  @Override
  public PacketBuffer encode() {
    PacketBuffer packetBuffer = new PacketBuffer();
    packetBuffer.append(Message.writeLong(orderId));
    return packetBuffer;
  }
}
