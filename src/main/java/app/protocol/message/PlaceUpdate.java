package app.protocol.message;

import app.protocol.errors.MalformedDataException;
import app.protocol.model.TripInfo;

/**
 * Inbound message of type 28; every value is read and discarded.
 */
public class PlaceUpdate extends Message {
  public PlaceUpdate() {
    new TripInfo();
    type = 28;
  }

  @Override
  public void decode(PacketBuffer packetBuffer) throws MalformedDataException {
    Message.readShort(packetBuffer);
    Message.readPlace(packetBuffer);
    Message.readBalance(packetBuffer);
  }
}
