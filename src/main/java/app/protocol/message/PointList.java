/*
 * Decodes type 12 as an unsigned count of points, each 11 bytes: short code, fixed-point latitude
 * and longitude, and one unsigned accuracy byte.
 */
package app.protocol.message;

import app.protocol.errors.MalformedDataException;
import app.protocol.model.PositionInfo;
import java.util.ArrayList;

public class PointList extends Message {
  public ArrayList<PositionInfo> points = new ArrayList<>();

  public PointList() {
    type = 12;
  }

  @Override
  public void decode(PacketBuffer packetBuffer) throws MalformedDataException {
    int readShort = Message.readShort(packetBuffer);
    for (int i = 0; i < readShort; i++) {
      points.add(Message.readPoint(packetBuffer));
    }
  }
}
