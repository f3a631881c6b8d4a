/*
 * Encodes type 254 as a timestamp, a full eight-byte counter, a short status, a whole order and a
 * place including its note. With all strings empty the body is 110 bytes: 8+8+2, then 72 for the
 * order and 20 for the place.
 */
package app.protocol.message;

import app.protocol.model.Order;
import app.protocol.model.StatusCode;
import app.protocol.model.TripInfo;
import java.util.Date;

public class StatusReport extends Message {
  public Date timestamp = new Date();
  public long counter = 0;
  public StatusCode flags = new StatusCode();
  public Order payload = new Order();
  public TripInfo location = new TripInfo();

  public StatusReport() {
    type = 254;
  }

  @Override
  public PacketBuffer encode() {
    PacketBuffer packetBuffer = new PacketBuffer();
    // Date, long, status, order, place: this order must match the SyncResponse decode
    // sequence.
    packetBuffer.append(Message.writeDate(timestamp));
    packetBuffer.append(Message.writeLong(counter));
    packetBuffer.append(Message.writeStatus(flags));
    packetBuffer.append(Message.writeOrder(payload));
    packetBuffer.append(Message.writePlace(location));
    return packetBuffer;
  }
}
