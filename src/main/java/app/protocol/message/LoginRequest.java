package app.protocol.message;

import app.protocol.model.Amount;
import app.protocol.model.Order;

/**
 * Outbound message of type 40; field order in encode is the wire order.
 */
public class LoginRequest extends Message {
  public Order order = new Order();
  public int selectionType = 0;
  public int taxiId = 0;
  public Amount discount = new Amount();
  public String serviceType;
  public String serviceDetails;

  public LoginRequest() {
    type = 40;
  }

  @Override
  public PacketBuffer encode() {
    PacketBuffer packetBuffer = new PacketBuffer();
    // Fields are written in this fixed order; the receiver must read them in the same sequence.
    packetBuffer.append(Message.writeOrder(order));
    packetBuffer.append(Message.writeShort(selectionType));
    packetBuffer.append(Message.writeShort(taxiId));
    packetBuffer.append(Message.writeAmount(discount));
    // A null serviceType or serviceDetails fails inside writeUTF; the exception is printed and an empty
    // buffer is appended.
    packetBuffer.append(Message.writeString(serviceType));
    packetBuffer.append(Message.writeString(serviceDetails));
    return packetBuffer;
  }
}
