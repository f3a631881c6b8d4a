/*
 * Decodes type 36 as an unsigned short code, an amount of label, unit type and fixed-point value,
 * then a discarded trailing string.
 */
package app.protocol.message;

import app.protocol.errors.MalformedDataException;
import app.protocol.model.Amount;

public class TransferResult extends Message {
  public int code = 0;
  public Amount detail = new Amount();

  public TransferResult() {
    type = 36;
  }

  @Override
  public void decode(PacketBuffer packetBuffer) throws MalformedDataException {
    code = Message.readShort(packetBuffer);
    detail = Message.readAmount(packetBuffer);
    Message.readString(packetBuffer);
  }
}
