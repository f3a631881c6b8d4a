/*
 * Decodes type 21 by reading an unsigned batch id and an unsigned count, then calling readOrder
 * that many times. Orders are appended to items without clearing it, so decoding twice into one
 * instance accumulates both batches.
 */
package app.protocol.message;

import app.protocol.errors.MalformedDataException;
import app.protocol.model.Order;
import java.util.ArrayList;

/**
 * Inbound message of type 21: batch id, count, then that many orders.
 */
public class BatchResponse extends Message {
  public int batchId = 0;
  public ArrayList<Order> items = new ArrayList<>();

  public BatchResponse() {
    type = 21;
  }

  @Override
  public void decode(PacketBuffer packetBuffer) throws MalformedDataException {
    batchId = Message.readShort(packetBuffer);
    int readShort = Message.readShort(packetBuffer);
    for (int i = 0; i < readShort; i++) {
      items.add(Message.readOrder(packetBuffer));
    }
  }
}
