package app.protocol.message;

import app.protocol.model.Order;

/**
 * Outbound message of type 14 holding a single order.
 */
public class RawPayload extends Message {
  public Order payload = new Order();

  public RawPayload() {
    type = 14;
  }

  @Override
  public PacketBuffer encode() {
    PacketBuffer packetBuffer = new PacketBuffer();
    packetBuffer.append(Message.writeOrder(payload));
    return packetBuffer;
  }
}
