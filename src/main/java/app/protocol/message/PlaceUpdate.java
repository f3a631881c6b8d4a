/*
 * Decodes type 28 by reading a short, a full place and a balance, all discarded, so only the
 * buffer's contents change.
 */
package app.protocol.message;

import app.protocol.errors.MalformedDataException;

public class PlaceUpdate extends Message {
  public PlaceUpdate() {
    type = 28;
  }

  @Override
  public void decode(PacketBuffer packetBuffer) throws MalformedDataException {
    Message.readShort(packetBuffer);
    Message.readPlace(packetBuffer);
    Message.readBalance(packetBuffer);
  }
}
