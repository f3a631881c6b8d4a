/*
 * Encodes type 25 as a title string followed by date and due, each as eight bytes of epoch
 * milliseconds.
 */
package app.protocol.message;

import java.util.Date;

public class Reminder extends Message {
  public String title = "";
  public Date date = new Date();
  public Date due = new Date();

  public Reminder() {
    type = 25;
  }

  @Override
  public PacketBuffer encode() {
    PacketBuffer packetBuffer = new PacketBuffer();
    packetBuffer.append(Message.writeString(title));
    packetBuffer.append(Message.writeDate(date));
    packetBuffer.append(Message.writeDate(due));
    return packetBuffer;
  }
}
