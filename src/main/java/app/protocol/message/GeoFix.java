/*
 * Encodes type 27 as an unsigned short id, the time in epoch milliseconds, then latitude and
 * longitude as fixed-point ints, 18 bytes in total: 2+8+4+4.
 */
package app.protocol.message;

import java.util.Date;

public class GeoFix extends Message {
  public int id = 0;
  public Date time = new Date();
  public double latitude = 0.0;
  public double longitude = 0.0;

  public GeoFix() {
    type = 27;
  }

  @Override
  public PacketBuffer encode() {
    PacketBuffer packetBuffer = new PacketBuffer();
    packetBuffer.append(Message.writeShort(id));
    packetBuffer.append(Message.writeDate(time));
    packetBuffer.append(Message.writeDouble(latitude));
    packetBuffer.append(Message.writeDouble(longitude));
    return packetBuffer;
  }
}
