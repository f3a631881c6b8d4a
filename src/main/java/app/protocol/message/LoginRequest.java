package app.protocol.message;

import app.protocol.model.Amount;
import app.protocol.model.Order;

/**
 * Outbound message of type 40; field order in encode is the wire order.
 */
public class LoginRequest extends Message {
  public Order device = new Order();
  public int clientVersion = 0;
  public int protocolVersion = 0;
  public Amount credentials = new Amount();
  public String userName;
  public String password;

  public LoginRequest() {
    type = 40;
  }

  @Override
  public PacketBuffer encode() {
    PacketBuffer packetBuffer = new PacketBuffer();
    // Fields are written in this fixed order; the receiver must read them in the same sequence.
    packetBuffer.append(Message.writeOrder(device));
    packetBuffer.append(Message.writeShort(clientVersion));
    packetBuffer.append(Message.writeShort(protocolVersion));
    packetBuffer.append(Message.writeAmount(credentials));
    // A null userName or password fails inside writeUTF; the exception is printed and an empty
    // buffer is appended.
    packetBuffer.append(Message.writeString(userName));
    packetBuffer.append(Message.writeString(password));
    return packetBuffer;
  }
}
