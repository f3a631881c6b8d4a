/*
 * Decodes type 45 in a fixed sequence: count, status, a full place, a discarded double, start
 * date, a discarded short, a counted list of coordinate pairs, and finally end. Each step consumes
 * exactly the bytes the next one expects, so the reads cannot be reordered.
 */
package app.protocol.message;

import app.protocol.errors.MalformedDataException;
import app.geo.Coordinates;
import app.protocol.model.StatusCode;
import app.protocol.model.TripInfo;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Schedule extends Message {
  public int count = 0;
  public StatusCode status = new StatusCode();
  public TripInfo info = new TripInfo();
  public Date start = new Date();
  public Date end = new Date();
  public List<Coordinates> entries = new ArrayList<>();

  public Schedule() {
    type = 45;
  }

  @Override
  public void decode(PacketBuffer packetBuffer) throws MalformedDataException {
    count = Message.readShort(packetBuffer);
    status = Message.readStatus(packetBuffer);
    info = Message.readPlace(packetBuffer);
    Message.readDouble(packetBuffer);
    start = Message.readDate(packetBuffer);
    Message.readShort(packetBuffer);
    int readShort = Message.readShort(packetBuffer);
    for (int i = 0; i < readShort; i++) {
      // Java evaluates arguments left to right, so the first double read becomes the first
      // Coordinates argument.
      entries.add(new Coordinates(Message.readDouble(packetBuffer), Message.readDouble(packetBuffer)));
    }
    end = Message.readDate(packetBuffer);
  }
}
