package app.protocol.message;

import app.protocol.errors.MalformedDataException;

/**
 * Inbound message of type 255; every decoded value is read only to advance the buffer and is not
 * kept.
 */
public class SyncResponse extends Message {
  public SyncResponse() {
    type = 255;
  }

  @Override
  public void decode(PacketBuffer packetBuffer) throws MalformedDataException {
    // Order matters: date, long, status, order, place, matching StatusReport's encoding.
    Message.readDate(packetBuffer);
    Message.readLong(packetBuffer);
    Message.readStatus(packetBuffer);
    Message.readOrder(packetBuffer);
    Message.readPlace(packetBuffer);
  }
}
