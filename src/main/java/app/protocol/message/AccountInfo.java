/*
 * Builds the outbound body of message type 41 by writing the order and the account fields in a
 * fixed sequence, each through a Message helper. Only encode is overridden, so decoding this type
 * falls to the base method, which always throws. With every string empty the body is 97 bytes: 72
 * for the order, then 2 for user, 2+2 for the shorts, 4 for price, 1 for the flag, 8 for the
 * amount and 2 for each of the last three strings.
 */
package app.protocol.message;

import app.protocol.model.Amount;
import app.protocol.model.Order;

public class AccountInfo extends Message {
  public Order order = new Order();
  public String user = "";
  public int orderType = 0;
  public int taxiId = 0;
  public double price = 0.0;
  public boolean airportFlag = false;
  public Amount discount = new Amount();
  public String clientPhone = "";
  public String serviceType = "";
  public String serviceDetails = "";

  public AccountInfo() {
    type = 41;
  }

  @Override
  public PacketBuffer encode() {
    PacketBuffer packetBuffer = new PacketBuffer();
    packetBuffer.append(Message.writeOrder(order));
    packetBuffer.append(Message.writeString(user));
    // Shorts keep only the low 16 bits, so orderType or taxiId above 65535 wrap.
    packetBuffer.append(Message.writeShort(orderType));
    packetBuffer.append(Message.writeShort(taxiId));
    // The price goes through writeDouble's fixed-point scaling, keeping six decimal places.
    packetBuffer.append(Message.writeDouble(price));
    // writeBoolean emits exactly one byte, 1 for true and 0 for false.
    packetBuffer.append(Message.writeBoolean(airportFlag));
    packetBuffer.append(Message.writeAmount(discount));
    packetBuffer.append(Message.writeString(clientPhone));
    packetBuffer.append(Message.writeString(serviceType));
    packetBuffer.append(Message.writeString(serviceDetails));
    return packetBuffer;
  }
}
