/*
 * Encodes type 20 as a single length-prefixed string, the same body layout Notice uses.
 */
package app.protocol.message;

public class TextMessage extends Message {
  public String text = "";

  public TextMessage() {
    type = 20;
  }

  @Override
  public PacketBuffer encode() {
    PacketBuffer packetBuffer = new PacketBuffer();
    packetBuffer.append(Message.writeString(text));
    return packetBuffer;
  }
}
