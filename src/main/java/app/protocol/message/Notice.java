/*
 * Encodes type 35 as one length-prefixed string; an empty text yields the two bytes 00 00.
 */
package app.protocol.message;

public class Notice extends Message {
  public String text = "";

  public Notice() {
    type = 35;
  }

  @Override
  public PacketBuffer encode() {
    PacketBuffer packetBuffer = new PacketBuffer();
    packetBuffer.append(Message.writeString(text));
    return packetBuffer;
  }
}
