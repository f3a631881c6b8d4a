package app.protocol.message;

import app.protocol.errors.MalformedDataException;

/**
 * Inbound message of type 15: a short code, then a 64-bit time.
 */
public class TimeSync extends Message {
  public int code = 0;
  public long time = 0;

  public TimeSync() {
    type = 15;
  }

  @Override
  public void decode(PacketBuffer packetBuffer) throws MalformedDataException {
    code = Message.readShort(packetBuffer);
    time = Message.readLong(packetBuffer);
  }
}
