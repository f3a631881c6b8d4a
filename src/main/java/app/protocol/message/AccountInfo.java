package app.protocol.message;

import app.protocol.model.Amount;
import app.protocol.model.Order;

/**
 * Outbound message of type 41; ten fields are written in declaration order.
 */
public class AccountInfo extends Message {
  public Order summary = new Order();
  public String token = "";
  public int level = 0;
  public int score = 0;
  public double balance = 0.0;
  public boolean active = false;
  public Amount address = new Amount();
  public String phone = "";
  public String nickname = "";
  public String email = "";

  public AccountInfo() {
    type = 41;
  }

  @Override
  public PacketBuffer encode() {
    PacketBuffer packetBuffer = new PacketBuffer();
    packetBuffer.append(Message.writeOrder(summary));
    packetBuffer.append(Message.writeString(token));
    // Shorts keep only the low 16 bits, so level or score above 65535 wrap.
    packetBuffer.append(Message.writeShort(level));
    packetBuffer.append(Message.writeShort(score));
    // Balance goes through writeDouble's fixed-point scaling, keeping six decimal places.
    packetBuffer.append(Message.writeDouble(balance));
    packetBuffer.append(Message.writeBoolean(active));
    packetBuffer.append(Message.writeAmount(address));
    packetBuffer.append(Message.writeString(phone));
    packetBuffer.append(Message.writeString(nickname));
    packetBuffer.append(Message.writeString(email));
    return packetBuffer;
  }
}
