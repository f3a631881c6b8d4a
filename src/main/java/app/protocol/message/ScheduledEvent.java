/*
 * Encodes type 22 with the same layout as Reminder: title string, then start and end as
 * epoch-millisecond longs; an empty title gives 18 bytes.
 */
package app.protocol.message;

import java.util.Date;

public class ScheduledEvent extends Message {
  public String title = "";
  public Date startTime = new Date();
  public Date endTime = new Date();

  public ScheduledEvent() {
    type = 22;
  }

  @Override
  public PacketBuffer encode() {
    PacketBuffer packetBuffer = new PacketBuffer();
    packetBuffer.append(Message.writeString(title));
    packetBuffer.append(Message.writeDate(startTime));
    packetBuffer.append(Message.writeDate(endTime));
    return packetBuffer;
  }
}
