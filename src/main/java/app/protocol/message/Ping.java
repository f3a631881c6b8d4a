package app.protocol.message;

/**
 * Outbound message of type 5 carrying one 64-bit time.
 */
public class Ping extends Message {
  public long time = 0;

  public Ping() {
    type = 5;
  }

  @Override
  public PacketBuffer encode() {
    PacketBuffer packetBuffer = new PacketBuffer();
    packetBuffer.append(Message.writeLong(time));
    return packetBuffer;
  }
}
