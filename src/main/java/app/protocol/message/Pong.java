package app.protocol.message;

/**
 * Outbound message of type 44 carrying one 64-bit time, like Ping.
 */
public class Pong extends Message {
  public long time = 0;

  public Pong() {
    type = 44;
  }

  @Override
  public PacketBuffer encode() {
    PacketBuffer packetBuffer = new PacketBuffer();
    packetBuffer.append(Message.writeLong(time));
    return packetBuffer;
  }
}
